package engine;

/**
 * The text codec of the wire and of CharString: UTF-16 little-endian, two bytes per char with the
 * low byte first, ended by 00 00.
 */
public final class StringUtil {

    /**
     * Always (n+1)*2 bytes, the terminator included: "ab" gives 61 00 62 00 00 00.
     */
    public static final byte[] encode(final String s) {
        final int n = s.length();
        final byte[] out = new byte[(n + 1) << 1];
        for (int i = 0; i < n; i++) {
            final char ch = s.charAt(i);
            out[i << 1] = (byte) (ch & 0xFF);
            out[(i << 1) + 1] = (byte) (ch >> 8);
        }
        return out;
    }

    /**
     * Every char of the bytes, zeros included, so decode(encode(s)) ends with the '\0'.
     */
    public static final char[] decode(final byte[] bytes) {
        return decode(bytes, 0, bytes.length);
    }

    // lenBytes / 2 chars from offset
    public static final char[] decode(final byte[] bytes, final int offset, final int lenBytes) {
        final char[] chars = new char[lenBytes >> 1];
        for (int i = 0; i < chars.length; i++) {
            final int p = offset + (i << 1);
            chars[i] = (char) ((bytes[p] & 0xFF) | ((bytes[p + 1] & 0xFF) << 8));
        }
        return chars;
    }

    // the chars from offset to the end of the bytes
    public static final char[] decodeChars(final byte[] bytes, final int offset) {
        return decode(bytes, offset, bytes.length - offset);
    }
}
