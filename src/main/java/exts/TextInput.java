/*
 * Edits a text of at most maxLength chars with phone-keypad entry. pressKey places or cycles a
 * char in chars at cursor, and selectKey records the digit and time that decide whether the next
 * press of the same key cycles. After each key, updateCursor rebuilds text from chars and measures
 * the caret. paint draws the box, the mode label and a blinking caret. '*' deletes, and '#'
 * toggles between the two modes when showMode is set.
 */
package exts;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Input helper with multi-tap and numeric modes
public final class TextInput {

    /**
     * Indexed by mode, like CHAR_TABLES: 0 multi-tap, 1 numeric.
     */
    public static final String[] MODE_NAMES = {"Mult", "Num"};

    // [mode][key], cycled when the same key is pressed again quickly
    private static final String[][] CHAR_TABLES = {
        {"0", "1.,?!@'-_():;&/% ", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"},
        {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"},
    };

    private int mode;
    private int maxLength;
    private char[] chars;
    private int cursor;
    /**
     * Position within the current key's string in CHAR_TABLES.
     */
    private int charIndex;
    private long lastKeyTime;
    private long lastCommitTime;
    /**
     * Digit last recorded by selectKey. It and currentKey both start at 0xFFFFFF, which matches no
     * digit, so the first press never cycles.
     */
    private int pendingKey;
    private int currentKey;
    /**
     * 0 means nothing is entered, so the next digit writes at cursor. 1 means the char at cursor
     * is committed and the next digit goes after it. 2 means the char at cursor is still cycling.
     */
    private byte state;
    private Font defaultFont;
    private Font smallFont;
    private int lineHeight;
    private int smallLineHeight;
    private int cursorX;
    private boolean caretAfterChar;
    private StringBuffer text;
    private boolean focused;
    private boolean showMode;
    private String modeMark;

    public TextInput(int maxLen, String initialText, byte mode, boolean showMode) {
        maxLength = maxLen;
        this.mode = mode;
        this.showMode = showMode;
        defaultFont = Font.getDefaultFont();
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = defaultFont.getHeight();
        smallLineHeight = smallFont.getHeight();
        modeMark = "#";
        setText(initialText);
    }

    private void setText(String value) {
        chars = new char[maxLength];
        text = new StringBuffer();
        if (value == null || value.length() == 0) {
            cursor = 0;
            state = 0;
        } else {
            int min = Math.min(value.length(), maxLength);
            System.arraycopy(value.toCharArray(), 0, chars, 0, min);
            // Longer values are cut to maxLength; cursor rests on the last char with state 1, so
            // typing continues after it.
            cursor = min - 1;
            updateCursor();
            state = 1;
        }
        charIndex = 0;
        focused = false;
        lastKeyTime = lastCommitTime = System.currentTimeMillis();
        pendingKey = 0xFFFFFF;
        currentKey = 0xFFFFFF;
    }

    private void updateCursor() {
        if (cursor >= 0) {
            text = new StringBuffer();
            for (int idx = 0; idx <= cursor; idx++) {
                if (chars[idx] > 0) {
                    text.append(chars[idx]);
                }
            }
            // cursorX is the width of the chars before cursor, i.e. the left edge of the char at
            // cursor.
            cursorX = defaultFont.stringWidth(text.toString().substring(0, cursor));
        }
    }

    private void beginCycle() {
        charIndex = 0;
        chars[cursor] = CHAR_TABLES[mode][currentKey].charAt(charIndex);
        state = 2;
        charIndex = 0;
    }

    private void advance() {
        // Callers only advance when cursor < maxLength - 1, so the incremented cursor stays inside
        // chars.
        if (cursor < maxLength) {
            cursor++;
            charIndex = 0;
            chars[cursor] = CHAR_TABLES[mode][currentKey].charAt(charIndex);
            state = 2;
            charIndex = 0;
        }
    }

    private void cycleChar() {
        // The first test already requires equal keys, so this cycles only when the key matches the
        // last selectKey digit and the press comes within 2000 ms of it in mode 0. Mode 1's limit
        // of 0 makes every press advance. E.g. key 2 in mode 0 cycles a, b, c, 2, a.
        if (currentKey == pendingKey
                && (currentKey != pendingKey
                    || lastKeyTime - lastCommitTime < (mode == 1 ? 0 : 2000))) {
            charIndex = ++charIndex % CHAR_TABLES[mode][currentKey].length();
            chars[cursor] = CHAR_TABLES[mode][currentKey].charAt(charIndex);
            return;
        }
        // At the last slot, a press that does not cycle is ignored and the current char stays.
        if (cursor < maxLength - 1) {
            state = 1;
            advance();
        }
    }

    private int charWidth(char ch) {
        return defaultFont.charWidth(ch);
    }

    public final StringBuffer getText() {
        return text;
    }

    public final void setFocused(boolean value) {
        focused = value;
    }

    public final void deleteChar() {
        // Clears the character at cursor and steps back. The character now at cursor stays
        // committed (state 1), so the next digit goes after it; with none left, state 0 makes the
        // next digit write at index 0.
        chars[cursor] = 0;
        if (cursor > 0) {
            cursor--;
        }
        state = chars[cursor] == 0 ? (byte) 0 : (byte) 1;
        updateCursor();
    }

    public final void pressKey(int key) {
        switch (key) {
            case Canvas.KEY_STAR:
                deleteChar();
                break;
            case Canvas.KEY_POUND:
                if (showMode) {
                    mode = (mode == 0) ? 1 : 0;
                }
                break;
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
                if (cursor < maxLength) {
                    currentKey = key - Canvas.KEY_NUM0;
                    lastKeyTime = System.currentTimeMillis();
                    switch (state) {
                        case 0:
                            if (cursor < maxLength - 1) {
                                beginCycle();
                            }
                            break;
                        case 1:
                            if (cursor < maxLength - 1) {
                                advance();
                            }
                            break;
                        case 2:
                            cycleChar();
                            break;
                    }
                }
                break;
        }
        updateCursor();
    }

    public final void selectKey(int key) {
        switch (key) {
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
                lastCommitTime = System.currentTimeMillis();
                pendingKey = key - Canvas.KEY_NUM0;
                break;
        }
    }

    public final void paint(Graphics g, int x, int y, int w, int h) {
        // The box is at least lineHeight + 4 high, and textY centres one line of text in it.
        int boxH = h < lineHeight + 4 ? lineHeight + 4 : h;
        int textY = y + ((boxH - lineHeight) >> 1);
        if (focused) {
            g.setColor(0);
            g.drawRect(x, y, w + 1, boxH + 1);
        }
        g.setColor(0xFFFFFF);
        g.fillRect(x + 1, y + 1, w, boxH);
        if (showMode) {
            int labelWidth = smallFont.stringWidth(MODE_NAMES[mode]);
            int labelX = x + w - labelWidth - 4;
            int labelY = y - 1 - smallLineHeight;
            // The colour is still white from the box fill, so this clears a strip above the box's
            // right edge for the label; the red modeMark sits to its left.
            g.fillRect(labelX, labelY, labelWidth + 4, smallLineHeight);
            g.setColor(0xFF0000);
            g.setFont(smallFont);
            g.drawString(modeMark, labelX - smallFont.stringWidth(modeMark) - 4, labelY, 0);
            g.setColor(0xFF);
            g.drawString(MODE_NAMES[mode], labelX + 2, labelY + 2, Graphics.TOP | Graphics.LEFT);
        }
        if (text.length() > 0) {
            g.setFont(defaultFont);
            g.setColor(0);
            g.drawString(text.toString(), x + 2, textY, Graphics.TOP | Graphics.LEFT);
        }
        // No caret is drawn at the last slot. It blinks 200 ms on and 200 ms off. In mode 0 it
        // sits under the char at cursor until 2000 ms after the last selectKey, then moves past
        // it; at cursor 0 it never moves.
        if (focused && cursor < maxLength - 1) {
            long now = System.currentTimeMillis();
            caretAfterChar = now - lastCommitTime >= (mode == 1 ? 0 : 2000);
            if (now % 400L < 200L) {
                g.drawRect(
                        x + 1 + cursorX + (caretAfterChar ? (cursor == 0 ? 0 : charWidth(chars[cursor])) : 0),
                        textY + lineHeight + 1,
                        charWidth(chars[cursor]),
                        1);
            }
        }
    }
}
