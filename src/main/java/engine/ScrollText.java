/*
 * Shows word-wrapped text in a box and scrolls it one line at a time. The constructor fixes the
 * box and how many lines fit. show wraps the text, resets the scroll and centres any axis whose
 * position is -1. paint draws the window of lines starting at scrollOffset, and a scrollbar when
 * the text is longer than the box. scrollUp and scrollDown move that window, and hide blanks the
 * lines.
 */
package engine;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import struct.Rect2;

public final class ScrollText {

    private String[] lines;
    private Font font;
    private Rect2 bounds;
    private boolean showing;
    private int scrollOffset;
    private int lineCount;
    private int lineHeight;
    private int visibleLines;
    private boolean decorated;
    private int textColor;

    public ScrollText(Rect2 rect, int mode, Font textFont) {
        font = textFont;
        if (rect == null) {
            // Without a rect, the mode picks a preset size. The -1 position tells show to centre
            // the box on that axis.
            switch (mode) {
                case 0:
                    bounds = new Rect2(-1, -1, 80, 100);
                    break;
                case 1:
                    bounds = new Rect2(-1, -1, 128, 128);
                    break;
                case 2:
                    bounds = new Rect2(-1, -1, 150, 180);
                    break;
                default:
                    bounds = new Rect2(-1, -1, 128, 128);
                    break;
            }
        } else {
            bounds = rect;
        }
        lineHeight = font.getHeight();
        // The 8 pixels cover the 4-pixel margin at top and bottom. For example, height 128 with a
        // 16-pixel font gives 120 / 16 = 7 lines. Math.max guards against a zero font height.
        visibleLines = (bounds.height - 8) / Math.max(1, lineHeight);
    }

    public final void show(String text, char delim, boolean decorated, int color) {
        if (text == null) {
            return;
        }
        lines = null;
        System.gc();
        // The wrap width leaves the 4-pixel margins plus room for the scrollbar strip drawn near
        // the right edge.
        lines = CharString.wrapText(text, font, bounds.width - 8 - 5, delim);
        lineCount = lines.length;
        scrollOffset = 0;
        textColor = color;
        this.decorated = decorated;
        if (bounds.x == -1) {
            // `-` binds before `>>`, so this is (screenWidth - width) / 2. Once set, x is no
            // longer -1, so later show calls keep this position.
            bounds.x = GameCanvas.screenWidth - bounds.width >> 1;
        }
        if (bounds.y == -1) {
            bounds.y = GameCanvas.screenHeight - bounds.height >> 1;
        }
        showing = true;
    }

    public final void paint(Graphics g) {
        if (!showing) {
            return;
        }
        if (decorated && GameCanvas.painter != null) {
            GameCanvas.painter.fillTiledRect(g, bounds);
            GameCanvas.painter.drawBorderedRect(g, bounds);
        }
        if (lines != null) {
            g.setFont(font);
            g.setColor(textColor);
            // The last index drawn stays inside the array. If lineCount fits the box, scrollOffset
            // stays 0 and the end is lineCount - 1. Otherwise scrollDown keeps scrollOffset +
            // visibleLines <= lineCount.
            final int end = scrollOffset + Math.min(visibleLines, lineCount) - 1;
            for (int i = scrollOffset; i <= end; i++) {
                if (lines[i] != null) {
                    g.drawString(lines[i], bounds.x + 4, bounds.y + 4 + (i - scrollOffset) * lineHeight, g.LEFT | g.TOP);
                }
            }
        }
        if (lineCount > visibleLines) {
            // The thumb position and size are scaled to the track. For height 128, the track is
            // 116 pixels. With 20 lines, 7 visible and offset 7, indentY = 7 * 116 / 20 = 40 and
            // thumbHeight = 40.
            int indentY = scrollOffset * (bounds.height - 12) / Math.max(1, lineCount);
            int thumbHeight = visibleLines * (bounds.height - 12) / Math.max(1, lineCount);

            GameCanvas.drawFramedRect(bounds.x + bounds.width - 6, bounds.y + 6, 1, bounds.height - 12, 0x333300, -1);
            GameCanvas.drawFramedRect(bounds.x + bounds.width - 5, bounds.y + 7, 2, bounds.height - 12, 0xffffff, -1);
            GameCanvas.drawFramedRect(bounds.x + bounds.width - 5, bounds.y + 7 + indentY, 2, thumbHeight, 0x606060, -1);
        }
    }

    public final boolean isAtTop() {
        return scrollOffset == 0 ? true : false;
    }

    public final boolean isAtBottom() {
        return scrollOffset + visibleLines >= lineCount ? true : false;
    }

    public final void scrollUp() {
        // The offset is clamped at 0.
        scrollOffset = scrollOffset - 1 <= 0 ? 0 : scrollOffset - 1;
    }

    public final void scrollDown() {
        // Scrolling stops once the last line is visible.
        if (lineCount > visibleLines && scrollOffset + visibleLines < lineCount) {
            scrollOffset++;
        }
    }

    /**
     * The array and lineCount are kept, so paint only skips the nulled lines; showing is what
     * stops drawing.
     */
    public final void hide() {
        showing = false;
        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                if (lines[i] != null) {
                    lines[i] = null;
                }
            }
            System.gc();
        }
    }

    public final void release() {
        lines = null;
        if (bounds != null) {
            bounds = null;
        }
        if (font != null) {
            font = null;
        }
    }

    public final boolean isShowing() {
        return showing;
    }
}
