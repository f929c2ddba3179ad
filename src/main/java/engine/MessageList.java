package engine;

import javax.microedition.lcdui.Graphics;
import struct.Rect2;

public final class MessageList {

    public Rect2 bounds;
    public int selected;
    public int count;
    private String[] items;
    private byte[] flags;
    private int capacity;
    private int itemHeight;

    public MessageList(Rect2 rect, int maxItems) {
        bounds = rect;
        capacity = Math.min(64, maxItems);
        items = new String[capacity];
        flags = new byte[capacity];
        count = 0;
        selected = 0;
        itemHeight = GameCanvas.fontHeight;
    }

    public final void moveUp() {
        selected = selected > 1 ? selected - 1 : 0;
    }

    public final void moveDown() {
        if (count > 0) {
            selected = selected < count - 1 ? selected + 1 : count - 1;
        }
    }

    public final String getItemPart(int index, int start, String delimiter) {
        if (index < count && index > -1) {
            return items[index] == null ? null : items[index].substring(start, items[index].indexOf(delimiter));
        } else {
            return null;
        }
    }

    public final String getItemText(int index, int limit) {
        StringBuffer buf = new StringBuffer();
        if (index < count && index > -1) {
            char ch;
            int length = items[index].length();
            for (int k = 0; k < limit && k < length && (ch = items[index].charAt(k)) != '\u0000' && ch != -1;) {
                buf.append(ch);
                k++;
            }
            return buf.toString();
        } else {
            return null;
        }
    }

    public final void addItem(String item) {
        if (item == null || item.length() == 0) {
            return;
        }
        // When full, keep only the newer half of the items
        if (count >= capacity) {
            int dropped = capacity >> 1;
            String[] kept = new String[capacity - dropped];
            System.arraycopy(items, dropped, kept, 0, capacity - dropped);
            items = null;
            items = new String[capacity];
            System.arraycopy(kept, 0, items, 0, kept.length);
            System.arraycopy(flags, dropped, flags, 0, capacity - dropped);
            count = capacity - dropped;
            selected = 0;
            System.gc();
        }
        items[count] = item;
        flags[count] = 1;
        ++count;
    }

    public final boolean hasFlaggedItem() {
        for (int j = 0; j < count; j++) {
            if (flags[j] == 1) {
                return true;
            }
        }
        return false;
    }

    public final void clearFlag(int index) {
        if (index < capacity && flags != null) {
            flags[index] = 0;
        }
    }

    public final void paintPlain(Graphics g) {
        paintItems(g, 10, false);
    }

    public final void paint(Graphics g) {
        paintItems(g, 0, true);
    }

    public final void paintItems(Graphics g, int limit, boolean decorated) {
        int visibleItems = bounds.height / itemHeight;
        if (count > 0 && visibleItems > 0) {

            int start = (selected / visibleItems) * visibleItems;
            int end = start + visibleItems;
            for (int j = start; j < end; j++) {
                int color;
                if (j == selected) {
                    color = 0xff0000;
                    Rect2 highlight;
                    GameCanvas.drawRectStyled(highlight = new Rect2(bounds.x, bounds.y - 2 + (j - start) * itemHeight, bounds.width, itemHeight + 4), 255, 0);
                    if (selected > 0 && GameCanvas.painter != null) {
                        GameCanvas.painter.drawFrame(g, 15, highlight.x + highlight.width - 8, highlight.y + 1);
                    }
                    if (selected < count - 1 && GameCanvas.painter != null) {
                        GameCanvas.painter.drawFrame(g, 16, highlight.x + highlight.width - 8, highlight.y + highlight.height - 6);
                    }
                } else if (j < count && flags[j] == 1) {
                    color = 0;
                } else {
                    color = 0x333333;
                }
                if (j < count && items[j] != null) {
                    final int textLen = items[j].length();
                    if (limit > 0 && limit < textLen) {
                        UiSprites.drawColoredString(g, items[j].substring(0, limit), bounds.x + 1, bounds.y + (j - start) * itemHeight, color, GameCanvas.defaultFont);
                    } else {
                        UiSprites.drawColoredString(g, items[j], bounds.x + 1, bounds.y + (j - start) * itemHeight, color, GameCanvas.defaultFont);
                    }
                }
            }
        }
        if (decorated && GameCanvas.painter != null) {
            GameCanvas.painter.drawNumber(g, bounds.x + bounds.width - 40, bounds.y, selected + (count == 0 ? 0 : 1));
            GameCanvas.painter.drawNumber(g, bounds.x + bounds.width - 16, bounds.y, count);
            GameCanvas.painter.drawFrame(g, 3, bounds.x + bounds.width - 23, bounds.y + 1);
        }
    }
}
