package b.c.a.a;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the obfuscated base64url encoder: gives the encoded text of bytes, or of a
 * String's UTF-8 bytes, as c_2 does.
 */
public class a_2 {
    public static String a(String text) {
        return a(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String a(byte[] bytes) {
        return c_2.a(bytes).toString();
    }
}
