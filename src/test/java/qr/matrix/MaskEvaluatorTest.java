package qr.matrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MaskEvaluatorTest {

    private static BitMatrix row(String modules) {
        BitMatrix matrix = new BitMatrix(modules.length(), 1);
        for (int x = 0; x < modules.length(); x++) {
            matrix.set(x, 0, modules.charAt(x) == '1');
        }
        return matrix;
    }

    @Test
    public void rulesScoreTheirPatterns() {
        // runs: 3 for five alike, 1 more for each beyond; four alike score nothing
        assertEquals(5, MaskEvaluator.runPenalty(row("0000000")));
        // Above, seven alike score 3 + 2 = 5; here runs of 4, 1 and 2 score nothing.
        assertEquals(0, MaskEvaluator.runPenalty(row("0000100")));

        // 2x2 blocks overlap: a 3x3 area of one color holds four
        BitMatrix square = new BitMatrix(3, 3);
        // Four overlapping blocks at 3 each.
        assertEquals(12, MaskEvaluator.blockPenalty(square));
        // A dark centre lies in all four blocks.
        square.set(1, 1, 1);
        assertEquals(0, MaskEvaluator.blockPenalty(square));

        // 1011101 counts with four light modules on one side, not with dark ones on both
        assertEquals(40, MaskEvaluator.finderPenalty(row("00001011101")));
        // Above, one pattern after four light modules scores 40.
        assertEquals(0, MaskEvaluator.finderPenalty(row("111110111011111")));

        // 10 for each whole 5% away from half dark
        BitMatrix balance = new BitMatrix(21, 21);
        // 250 of 441 dark is 56.7%, one whole 5% step from half.
        for (int n = 0; n < 250; n++) {
            balance.set(n % 21, n / 21, 1);
        }
        assertEquals(10, MaskEvaluator.balancePenalty(balance));
        assertEquals(0, MaskEvaluator.balancePenalty(row("10")));

        // i is the row and j the column; 0 to 7 are the only patterns
        assertTrue(MaskEvaluator.isMaskCondition(0, 1, 1));
        assertFalse(MaskEvaluator.isMaskCondition(0, 1, 0));
        // Arguments go mask, column, row: mask 1 needs an even row, and row 0 is the third
        // argument.
        assertTrue(MaskEvaluator.isMaskCondition(1, 1, 0));
        assertFalse(MaskEvaluator.isMaskCondition(1, 0, 1));
        assertTrue(MaskEvaluator.isMaskCondition(2, 3, 1));
        assertFalse(MaskEvaluator.isMaskCondition(2, 1, 3));
        assertThrows(IllegalArgumentException.class, () -> MaskEvaluator.isMaskCondition(8, 0, 0));
    }
}
