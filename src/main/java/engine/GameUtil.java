/*
 * Small shared helpers: RGB packing, signed byte extraction from a short, a bounded random number,
 * and resource loading. Image and text loading turn any failure into a null result. Text resources
 * are read as UTF-16 little-endian after a two-byte mark.
 */
package engine;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class GameUtil {
	public static final int DEFAULT_COLOR = packRgb(0xF7, 0xCF, 0x7B);
	/**
	 * The light edge UiSprites draws beside the dark 0x5F3F10 fill in dividers and window frames.
	 */
	public static final int borderColor = packRgb(0xE1, 0xC0, 0x8E);

	/**
	 * Each component must be 0..255, or it spills into its neighbour. For example, packRgb(0xF7,
	 * 0xCF, 0x7B) is 0xF7CF7B.
	 */
	public static final int packRgb(final int r, final int g, final int b) {
		return ((r << 16) | (g << 8) | b);
	}

	public static final byte lowByte(final short src) {
		// Returns bits 0..7 as a signed byte, so 0x12AB gives 0xAB, which is -85.
		final short low = (short)(src & 0xFF);
		if(low > Byte.MAX_VALUE) {
			return (byte)((byte)(low & Byte.MAX_VALUE) | Byte.MIN_VALUE);
		} else {
			return (byte)low;
		}
	}
	public static final byte highByte(final short src) {
		// Returns bits 8..15 as a signed byte, so 0xAB12 gives -85.
		final short high = (short)(src & 0xFF00);
		if(high < 0) {
			return (byte)((byte)((high >> 8) & Byte.MAX_VALUE) | Byte.MIN_VALUE);
		} else {
			return (byte)(high >> 8);
		}
	}
	public static final int abs(final int i) {
		if(i < 0) {
			return -i;
		} else {
			return i;
		}
	}

	private static Random rng = new Random();
	public static final int randomRange(final int start, final int end) {
		int step = rng.nextInt();
		step = abs(step);
		// Both ends are included. For randomRange(3, 5), step % 3 is 0..2, giving 3..5. The clamps
		// below catch abs(Integer.MIN_VALUE), which stays negative.
		step = step % ((end - start) + 1);
		int random = step + start;
		if(random > end) {
			random = end;
		}
		if(random < start) {
			random = start;
		}
		return random;
	}
	public static final Image loadImage(final String filename) {
		Image img = null;
		try {
			img = Image.createImage(filename);
		} catch(Exception e) {
			// A missing or unreadable image gives null instead of an exception.
			img = null;
		}
		return img;
	}
	public static final String readResourceText(final String filename) {
		StringBuffer buf = new StringBuffer();
		InputStream is = FunDoMIDlet.instance.getClass().getResourceAsStream(filename);
		int low = 0;
		int high = 0;
		try {
			// skip the byte-order mark; the text is UTF-16 little-endian
			is.read();
			is.read();

			// Each char is a low byte followed by a high byte. A missing resource leaves is null,
			// and that exception is caught, so the method returns null.
			while((low = is.read()) >= 0) {
				high = is.read();
				buf.append((char)((high << 8) | low));
			}

			is.close();
		} catch (Exception e) {
			return null;
		}
		return buf.toString();
	}
	public static final char[] readResourceChars(final String filename){
		// A null from readResourceText makes this throw NullPointerException.
		return readResourceText(filename).toCharArray();
	}
}
