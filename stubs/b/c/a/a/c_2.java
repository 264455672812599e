package b.c.a.a;

import android.util.Base64;

/**
 * Stand-in for the obfuscated base64url helper (url-safe alphabet, no padding): new c_2(text).a()
 * decodes, c_2.a(bytes).toString() gives the encoded text.
 */
public class c_2 {
    private final String text;

    public c_2(String text) {
        this.text = text;
    }

    public byte[] a() {
        return Base64.decode(text, Base64.URL_SAFE);
    }

    public static c_2 a(byte[] bytes) {
        return new c_2(Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
    }

    @Override
    public String toString() {
        return text;
    }
}
