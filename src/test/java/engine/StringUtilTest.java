package engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilTest {

    @Test
    public void roundTripAndFixedWidthField() {
        byte[] ab = StringUtil.encode("ab");
        assertArrayEquals(new byte[] { 0x61, 0, 0x62, 0, 0, 0 }, ab);
        assertArrayEquals(new byte[] { 0x2d, 0x4e, 0, 0 }, StringUtil.encode("\u4e2d"));
        // decode keeps the terminator, so a CharString of n chars has length n + 1
        assertArrayEquals(new char[] { 'a', 'b', 0 }, StringUtil.decode(ab));
        assertEquals(3, new CharString("ab").length());
        assertEquals("\u4e2d\u6587", new CharString("\u4e2d\u6587").toString());

        // a zero-padded 8-byte field at offset 1: 4 chars, the text ends at the first 00 00
        byte[] packet = { 9, 0x61, 0, 0x2d, 0x4e, 0, 0, 0x7a, 0, 5 };
        assertArrayEquals(new char[] { 'a', '\u4e2d', 0, 'z' }, StringUtil.decode(packet, 1, 8));
        assertEquals("a\u4e2d", new CharString(packet, 1, 8).toString());
        assertArrayEquals(new char[] { 0, 'z' }, StringUtil.decodeChars(packet, 5));
    }
}
