/*
 * A fixed-length, mutable char buffer for game text. Its text comes from bytes, or from a String
 * sent through StringUtil's encode and then decode. Reads stop at the first '\0', and setChar
 * ignores writes past the end, so a copy into a short buffer is cut off quietly. Static helpers
 * replace substrings, wrap text by font width or by a separator, and split on "\r\n".
 */
package engine;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class CharString {
	private char[] chars;

	public CharString(int length) {
		// A negative length gives an empty buffer, not an exception.
		if(length < 0) {
			length = 0;
		}

		chars = new char[length];
	}

	public CharString(byte[] bytes) {
		if(bytes != null)
			chars = StringUtil.decode(bytes);
	}

	public CharString(byte[] bytes, int offset, int length) {
		if(bytes != null)
			chars = StringUtil.decode(bytes, offset, length);
	}

	public CharString(String s) {
		// Built through StringUtil's encode and then decode, the same path the byte constructors
		// use.
		chars = StringUtil.decode(StringUtil.encode(s));
	}
	public final char charAt(int index) {
		// Without a buffer this returns 0. An index outside the buffer still throws
		// ArrayIndexOutOfBoundsException.
		if (chars == null) return 0;

		return chars[index];
	}
	public final void setChar(int index, int val) {
		// Writes at or past the end are dropped. This lets copyFrom pass a count larger than the
		// buffer.
		if ((chars == null) || (length() <= index))
			return;

		chars[index] = (char)val;
	}

	/**
	 * Scans left to right. Where oldStr starts at i, it appends newStr and jumps past the match;
	 * otherwise it copies one char. Matches don't overlap: replace("aaa", "aa", "b") gives "ba".
	 */
	public static final String replace(String target, String oldStr, String newStr) {
		StringBuffer buf = new StringBuffer();

		final int targetLength = target.length();
		final int oldLength = oldStr.length();

		int i = 0;

		while(i < targetLength) {
			if(i == target.indexOf(oldStr, i)) {
				buf.append(newStr);
				i += oldLength;
			} else {
				buf.append(target.charAt(i));
				++i;
			}
		}

		return buf.toString();
	}

	// copies count chars of s, terminating with '\0' if s is shorter
	public final void copyFrom(String s, int count) {
		if (s == null)
			return;

		CharString cs = new CharString(s);
		int len = cs.length();

		// The '\0' is written at index len only when count is larger than len. Chars after it keep
		// their old values.
		for (int i = 0; i < count; ++i) {
			if (i >= len) {
				setChar(i, 0);
				break;
			}

			setChar(i, cs.charAt(i));
		}

		System.gc();
	}

	public final String toString() {
		return toStringFrom(0);
	}

	// text from offset up to the first '\0'
	public final String toStringFrom(int offset) {
		StringBuffer buf = new StringBuffer();
		int length = chars == null ? 0 : chars.length;
		// Returns "" when there is no buffer or the offset is past the end.
		if (chars == null || offset >= length) return buf.toString();

		char c = '\0';
		for (int i = offset; i < length && (c = chars[i]) != '\0'; ++i) {
			buf.append(c);
		}

		return buf.toString();
	}
	public final long toLong() {
		// chars[0] is the low 16 bits and chars[1] the next 16. For example, {0x0001, 0x0002}
		// gives 0x20001. The buffer needs at least two chars.
		return ((chars[1] << 16) | chars[0]);
	}
	public final int length() {
		return chars.length;
	}
	public final CharString[] split(int separator) {
		Vector v = new Vector();
		StringBuffer sb = new StringBuffer();
		int offset = 0;
		int length = chars.length;
		// A single trailing separator adds no empty last piece, but other empty pieces stay:
		// "a,,b," split on ',' gives "a", "", "b".
		boolean removeLast = length > 0 && (chars[length - 1] == separator);

		char c = '\0';
		while (offset < length) {
			if ((c = chars[offset]) == separator) {
				v.addElement(sb.toString());
				++offset;
				sb = new StringBuffer();
			} else {
				sb.append(c);
				++offset;
			}
		}

		if (removeLast == false) v.addElement(sb.toString());

		CharString[] cs = new CharString[v.size()];
		for (int i = 0; i < cs.length; ++i) {
			cs[i] = new CharString((String)v.elementAt(i));
		}

		System.gc();
		return cs;
	}
	public final void setText(String s) {
		CharString cs = new CharString(s);
		int len = cs.length();

		chars = null;
		// The buffer is replaced with one sized to s, so length() changes.
		chars = new char[len];

		for(int i = 0; i < len; i++)
			setChar(i, cs.charAt(i));

		System.gc();
	}
	/**
	 * Text is num, then separator, then cs up to its first '\0'. For example, 3, ". ", "Sword"
	 * gives "3. Sword".
	 */
	public final void setFormatted(int num, String separator, CharString cs) {
		StringBuffer sb = new StringBuffer();
		sb.append(num);
		sb.append(separator);
		sb.append(cs.toString());

		setText(sb.toString());

		System.gc();
	}

	// breaks text into lines at the separator or where the font width would exceed width
	public static final String[] wrapText(CharString s, Font f, int width, int separator) {
		// The separator and '\0' end a line and are dropped. A char that would push the width past
		// the limit starts the next line. With width 10 and 4-pixel chars, "abc" gives "ab" and
		// "c". At most 100 lines fit in result.
		if (s == null)
			return null;

		String[] result = new String[100];
		int length = s.length();
		int offset = 0;
		int lineCount = 0;
		int lineWidth = 0;
		int charWidth = 0;
		StringBuffer buf = new StringBuffer();
		char c = '\0';
		// Without a usable font or a positive width, lines break only at the separator or '\0'.
		// Text after the last break is then not returned.
		boolean noFont = (f == null || width <= 0);

		for (; offset < length; ++offset) {
			c = s.charAt(offset);

			if (noFont) {
				if ((separator != 0 && c == separator) || c == '\0') {
					lineWidth = 0;
					result[lineCount++] = buf.toString();
					buf = null;

					// Setting c to '\0' keeps the separator out of the next line.
					if (c == separator) c = '\0';
				}
			} else {
				charWidth = f.charWidth(c);

				if ((lineWidth + charWidth > width) || (separator != 0 && c == separator) || (c == '\0')) {
					lineWidth = 0;
					result[lineCount++] = buf.toString();
					buf = null;

					if (c == separator) c = '\0';
				}
			}

			if(buf == null)
				buf = new StringBuffer();

			if (c != '\0') {
				buf.append(c);
				if (noFont == false) lineWidth += charWidth;
			}
		}
		// With a font, the text after the last break is a line of its own.
		if (noFont == false && buf.length() > 0) result[lineCount++] = buf.toString();

		String[] lines = new String[lineCount];
		System.arraycopy(result, 0, lines, 0, lineCount);

		System.gc();

		return lines;
	}

	/**
	 * Converts the String to a CharString and wraps it with the rules above.
	 */
	public static final String[] wrapText(String data, Font font, int wrapWidth, int wrapChar) {
		if (data == null) return null;

		CharString cs = new CharString(data);

		return wrapText(cs, font, wrapWidth, wrapChar);
	}

	// splits at "\r\n"; text after the last line break is not returned
	public static final String[] splitLines(String data) {
		Vector vector = new Vector();
		if (data != null) {
			int length = data.length();
			int pos = 0;
			StringBuffer buf = new StringBuffer();

			char c = '\0';
			while (pos < length) {
				// A '\r' without a following '\n' stays in the line together with the char after
				// it. For example, "a\rb\r\n" gives one line, "a\rb".
				if ((c = data.charAt(pos)) == '\r') {
					char d = '\0';
					if (++pos < length && (d = data.charAt(pos)) == '\n') {
						vector.addElement(buf.toString());
						buf = new StringBuffer();
						++pos;
					} else {
						buf.append(c);
						buf.append(d);
						++pos;
					}
				} else {
					buf.append(c);
					pos++;
				}
			}
		}

		// Null or empty input gives an empty array.
		String[] strings = new String[vector.size()];
		for (int i = 0; i < strings.length; ++i) {
			strings[i] = (String)vector.elementAt(i);
		}

		return strings;
	}

}
