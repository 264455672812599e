package qr.matrix;

final class MaskEvaluator {
  /**
   * <p>
   * Computes the penalty for runs of same-colored adjacent modules
   * </p>
   *
   * <p>
   * Every run of 5 or more equal modules in a row or column adds 3,
   * plus 1 for each module beyond the fifth.
   * </p>
   *
   * @return summed penalty over rows and columns
   */
  static int runPenalty(BitMatrix mat) {
    return runPenaltyDirection(mat, true) + runPenaltyDirection(mat, false);
  }

  private static int runPenaltyDirection(
      BitMatrix mat, boolean isVertical) {

    // Either flag keeps every index in bounds: true scans along rows, false along columns, and
    // runPenalty adds both.
    int majorDimensionCount = isVertical ? mat.getHeight() : mat.getWidth();
    int minorDimensionCount = isVertical ? mat.getWidth() : mat.getHeight();

    int sum = 0;

    byte[][] bytes = mat.getBytes();

    for(int mdc = 0; mdc < majorDimensionCount; ++mdc) {
      int consecutiveCount = 0;
      // -1 equals neither 0 nor 1, so the first module of each line always opens a new run.
      byte previousValue = -1;

      for(int mic = 0; mic < minorDimensionCount; ++mic) {
        byte value = isVertical ? bytes[mdc][mic] : bytes[mic][mdc];
        if(value == previousValue) {
          ++consecutiveCount;
        } else {
          if(consecutiveCount >= 5) {
            // A run of 7 adds 3 + 2 = 5.
            sum += 3 + (consecutiveCount - 5);
          }
          previousValue = value;
          consecutiveCount = 1;
        }
      }

      // A run that reaches the end of the line has no closing change of value, so it is scored
      // here.
      if(consecutiveCount >= 5) {
        sum += 3 + (consecutiveCount - 5);
      }
    }

    return sum;
  }

  /**
   * <p>
   * Compute matrix mask status
   * </p>
   *
   * @param maskTemplate masking pattern number (0-7)
   * @param j column
   * @param i row
   * @return true if i,j cell is masked by the mask template
   */
  static boolean isMaskCondition(int maskTemplate, int j, int i) {
    // i is the row and j the column. A mask value of 0 means the cell is masked, and pattern
    // numbers outside 0 to 7 throw.
    int value;
    switch (maskTemplate) {
      case 0:
        value = ((i + j) & 1);
        break;
      case 1:
        value = (i & 1);
        break;
      case 2:
        value = j % 3;
        break;
      case 3:
        value = (i + j) % 3;
        break;
      case 4:
        value = (((i / 2) + (j / 3)) & 1);
        break;
      case 5:
        value = (((i * j) & 1) + ((i * j) % 3));
        break;
      case 6:
        value = ((((i * j) & 1) + ((i * j) % 3)) & 1);
        break;
      case 7:
        value = ((((i * j) % 3) + ((i + j) & 1)) & 1);
        break;
      default:
        throw new IllegalArgumentException("Invalid mask pattern: " + maskTemplate);
    }
    return value == 0;
  }

  /*
   * Block rule
   * Adds 3 for every 2x2 block of same-colored modules
   */
  static int blockPenalty(BitMatrix matrix) {
    // Blocks overlap, so a 3x3 area of one color counts 4 blocks and scores 12. A matrix under 2
    // wide or high scores 0.
    int score = 0;
    byte aValue, bValue, cValue, dValue;
    byte[][] array = matrix.getBytes();
    int width = matrix.getWidth();
    int height = matrix.getHeight();

    //iterate block over matrix
    for(int yv = 0; yv < height - 1; ++yv) {
      for(int xv = 0; xv < width - 1; ++xv) {
        //get four values from block
        aValue = array[yv][xv];
        bValue = array[yv][xv + 1];
        cValue = array[yv + 1][xv];
        dValue = array[yv + 1][xv + 1];
        //check the condition
        if(aValue == bValue && aValue == cValue && aValue == dValue) {
          ++score;
        }
      }
    }
    return score * 3;
  }

  /*
   * Adds 40 for every 1-0-1-1-1-0-1 pattern in a row or column
   * that has four light modules before or after it
   */
  static int finderPenalty(BitMatrix matrix) {
    int score = 0;
    byte[][] array = matrix.getBytes();

    byte t0 = 1, t1 = 0, t2 = 1, t3 = 1, t4 = 1, t5 = 0, t6 = 1;
    int width = matrix.getWidth();
    int height = matrix.getHeight();

    for(int y = 0; y < height; ++y) {
      for(int x = 0; x < width; ++x) {
        byte[] row = array[y];

        //search for row pattern
        if(x + 6 < width
            && row[x + 0] == t0
            && row[x + 1] == t1
            && row[x + 2] == t2
            && row[x + 3] == t3
            && row[x + 4] == t4
            && row[x + 5] == t5
            && row[x + 6] == t6) {

          //add light spaces to score row pattern
          if(isRowRangeClear(row, x - 4, x)) {
            // Clear space on either side scores an occurrence once; the else-if never counts both
            // sides.
            ++score;
          } else if(isRowRangeClear(row, x + 7, x + 11)) {
            ++score;
          }
        }

        //search for column pattern
        if(y + 6 < height
            && array[y + 0][x] == t0
            && array[y + 1][x] == t1
            && array[y + 2][x] == t2
            && array[y + 3][x] == t3
            && array[y + 4][x] == t4
            && array[y + 5][x] == t5
            && array[y + 6][x] == t6) {

          //add light space to score column pattern
          if(isColumnRangeClear(array, x, y - 4, y)) {
            ++score;
          } else if(isColumnRangeClear(array, x, y + 7, y + 11)) {
            ++score;
          }
        }
      }
    }

    return score * 40;
  }

  private static boolean isRowRangeClear(byte[] row, int start, int stopEx) {
    // The range is clamped to the row, so area beyond the edge counts as light. At x = 0 the
    // before-range [-4, 0) becomes empty and returns true. Only the value 1 counts as dark.
    start = Math.max(start, 0);
    stopEx = Math.min(stopEx, row.length);

    for(; start < stopEx; ++start) {
      if(row[start] == 1) {
        return false;
      }
    }
    return true;
  }

  private static boolean isColumnRangeClear(byte[][] array, int x, int start, int stopEx) {
    // Applies the same clamping as isRowRangeClear to the rows of a single column.
    start = Math.max(start, 0);
    stopEx = Math.min(stopEx, array.length);

    for(; start < stopEx; ++start) {
      if(array[start][x] == 1) {
        return false;
      }
    }
    return true;
  }

  /*
   * Adds 10 for every 5% the share of dark modules deviates from half
   */
  static int balancePenalty(BitMatrix matrix) {
    byte[][] bytes = matrix.getBytes();
    int width = matrix.getWidth();
    int height = matrix.getHeight();

    int countDark = 0;

    for(int y = 0; y < height; ++y) {
      byte[] row = bytes[y];
      for(int x = 0; x < width; ++x) {
        if(row[x] == 1) {
          ++countDark;
        }
      }
    }

    int total = matrix.getHeight() * matrix.getWidth();
    // |2*dark - total| * 10 / total is the deviation from half in whole 5% steps, rounded down.
    // For 21x21 = 441 modules with 250 dark: 59 * 10 / 441 = 1, so the penalty is 10. An empty
    // matrix divides by zero.
    int k = Math.abs( (countDark << 1) - total) * 10 / total;

    return k * 10;
  }
}
