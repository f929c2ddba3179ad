/*
 * Wraps one 52-byte item record whose first byte is a type letter ('A'–'D', 'E', 'G', 'H', 'N' or
 * 'R'), and that letter decides at which byte offsets each field sits. load copies the bytes in,
 * then reads and caches the id, name and amount, so those fields follow data only after load or
 * clear. The id's hundreds part drives getGroup, getColumn and the 16x16 cell that draw cuts from
 * a sheet image. formatDigits and sameItem work straight on the raw bytes.
 */
package engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Item {
    public static Image overlayImage;
    /**
     * Raw record of 52 bytes; byte 0 is the type letter and 0 there marks an empty item.
     */
    public byte[] data;
    public String name;
    public long amount;
    /**
     * Id cached by load; -1 when cleared or when the letter is unknown.
     */
    public int code;
    /**
     * Overlay animation step, cycling 0, 1, 2 across draw calls.
     */
    int frame;

    public Item() {
        this.data = new byte[52];
        this.clear();
    }

    public final void clear() {
        for (int i = 0; i < 52; ++i) {
            this.data[i] = 0;
        }
        this.code = -1;
        this.name = null;
        this.amount = 0L;
    }

    public final void load(byte[] src, int offset, int count) {
        // Clearing first means a rejected load (count above 52 or a null src) leaves an empty item
        // with code -1. src must hold offset + count bytes, or the copy throws
        // ArrayIndexOutOfBoundsException.
        this.clear();
        if (count > 52) {
            return;
        }
        if (src == null) {
            return;
        }
        for (int i = 0; i < count; ++i) {
            this.data[i] = src[offset + i];
        }
        this.code = this.parseId();
        this.name = this.parseName();
        this.amount = this.parseAmount();
    }

    /**
     * A null data array is replaced by a zeroed 52-byte one, so the item then counts as empty
     * instead of failing later reads.
     */
    public final boolean isValid() {
        if (this.data != null) {
            if (this.data[0] != 0) {
                return true;
            }
        } else {
            this.data = new byte[52];
            for (int i = 0; i < 52; ++i) {
                this.data[i] = 0;
            }
        }
        return false;
    }

    /**
     * Hundreds part of the id, e.g. code 1507 gives 15; code -1 gives 0.
     */
    public final int getGroup() {
        return this.code / 100;
    }

    /**
     * Reads a short at offset 38 for 'A'–'D', 'H', 'N' and 'R', 30 for 'E' and 34 for 'G'; a zero
     * or unknown letter gives -1.
     */
    public final int parseId() {
        if (this.data == null) {
            return -1;
        }
        switch (this.data[0]) {
            case 'A':
            case 'B':
            case 'C':
            case 'D':
                return GameConnection.readShort(this.data, 38);
            case 'E':
                return GameConnection.readShort(this.data, 30);
            case 'G':
                return GameConnection.readShort(this.data, 34);
            case 'H':
                return GameConnection.readShort(this.data, 38);
            case 'N':
                return GameConnection.readShort(this.data, 38);
            case 'R':
                return GameConnection.readShort(this.data, 38);
        }
        return -1;
    }

    /**
     * The group, wrapped into 0–39, indexes TileMap.frameTable; e.g. code 4512 gives group 45 and
     * index 5.
     */
    public final int getColumn() {
        return TileMap.frameTable[this.code / 100 % 40];
    }

    /**
     * Reads a 22-byte name at offset 4 for 'E' and offset 8 for the others; because it goes
     * through isValid, a zero letter returns null.
     */
    public final String parseName() {
        if (this.isValid()) {
            switch (this.data[0]) {
                case 'A':
                case 'B':
                case 'C':
                case 'D':
                    return GameConnection.readString(this.data, 8, 22);
                case 'E':
                    return GameConnection.readString(this.data, 4, 22);
                case 'G':
                    return GameConnection.readString(this.data, 8, 22);
                case 'H':
                    return GameConnection.readString(this.data, 8, 22);
                case 'N':
                    return GameConnection.readString(this.data, 8, 22);
                case 'R':
                    return GameConnection.readString(this.data, 8, 22);
            }
        }
        return null;
    }

    /**
     * Reads a long at offset 32 for 'E', 36 for 'G' and 48 for the rest; any other letter gives 0.
     */
    public final long parseAmount() {
        long n = 0L;
        if (this.data != null) {
            switch (this.data[0]) {
                case 'A':
                case 'B':
                case 'C':
                case 'D':
                    n = GameConnection.readLong(this.data, 48);
                    break;
                case 'E':
                    n = GameConnection.readLong(this.data, 32);
                    break;
                case 'G':
                    n = GameConnection.readLong(this.data, 36);
                    break;
                case 'N':
                    n = GameConnection.readLong(this.data, 48);
                    break;
                case 'H':
                    n = GameConnection.readLong(this.data, 48);
                    break;
                case 'R':
                    n = GameConnection.readLong(this.data, 48);
                    break;
            }
        }
        return n;
    }

    // Writes the type letter followed by 11 ASCII digits; out[0] is 0 when the item has no such form
    public final void formatDigits(byte[] out, byte limit) {
        // A null out is left alone; a buffer shorter than 12 or a null record gets only out[0] =
        // 0.
        if (out == null) {
            return;
        }
        if (out.length < 12) {
            out[0] = 0;
            return;
        }
        if (this.data == null) {
            out[0] = 0;
            return;
        }
        switch (this.data[0]) {
            // 65–68 are 'A'–'D', 72 is 'H', 78 'N' and 82 'R'. The digits are two of the short at
            // 4, two each of bytes 2 and 3, and five of the short at 6, with higher places
            // dropped: head 123 writes '2','3'.
            case 65:
            case 66:
            case 67:
            case 68:
            case 72:
            case 78:
            case 82: {
                final byte second = data[2];
                final byte third = data[3];
                final int head = GameConnection.readShort(data, 4);
                final int tail = GameConnection.readShort(data, 6);
                out[0] = data[0];
                out[1] = (byte)(48 + (byte)(head / 10 % 10));
                out[2] = (byte)(48 + (byte)(head % 10));
                out[3] = (byte)(48 + (byte)(second / 10 % 10));
                out[4] = (byte)(48 + (byte)(second % 10));
                out[5] = (byte)(48 + (byte)(third / 10 % 10));
                out[6] = (byte)(48 + (byte)(third % 10));
                out[7] = (byte)(48 + (byte)(tail / 10000 % 10));
                out[8] = (byte)(48 + (byte)(tail / 1000 % 10));
                out[9] = (byte)(48 + (byte)(tail / 100 % 10));
                out[10] = (byte)(48 + (byte)(tail / 10 % 10));
                out[11] = (byte)(48 + (byte)(tail % 10));
                return;
            }
            // 'E': three digits of the short at 2 fill out[1..3], and limit is clamped to data[1]
            // first; with data[1] = 20 and limit 50, out[5..7] read 020.
            case 69: {
                final byte cap = data[1];
                if (limit > cap) {
                    limit = cap;
                }
                final int number = GameConnection.readShort(data, 2);
                out[0] = data[0];
                out[1] = (byte)(48 + (byte)(number / 100 % 10));
                out[2] = (byte)(48 + (byte)(number / 10 % 10));
                out[3] = (byte)(48 + (byte)(number % 10));
                out[4] = 48;
                out[5] = (byte)(48 + (byte)(limit / 100 % 10));
                out[6] = (byte)(48 + (byte)(limit / 10 % 10));
                out[7] = (byte)(48 + (byte)(limit % 10));
                out[8] = 48;
                out[9] = 48;
                out[10] = 48;
                out[11] = 48;
                return;
            }
            // 'G': three digits of the short at 2, then four each of the shorts at 4 and 6; 12345
            // at offset 4 writes 2345.
            case 71: {
                final int first = GameConnection.readShort(data, 2);
                out[0] = data[0];
                out[1] = (byte)(48 + (byte)(first / 100 % 10));
                out[2] = (byte)(48 + (byte)(first / 10 % 10));
                out[3] = (byte)(48 + (byte)(first % 10));
                final int second = GameConnection.readShort(data, 4);
                out[4] = (byte)(48 + (byte)(second / 1000 % 10));
                out[5] = (byte)(48 + (byte)(second / 100 % 10));
                out[6] = (byte)(48 + (byte)(second / 10 % 10));
                out[7] = (byte)(48 + (byte)(second % 10));
                final int third = GameConnection.readShort(data, 6);
                out[8] = (byte)(48 + (byte)(third / 1000 % 10));
                out[9] = (byte)(48 + (byte)(third / 100 % 10));
                out[10] = (byte)(48 + (byte)(third / 10 % 10));
                out[11] = (byte)(48 + (byte)(third % 10));
                return;
            }
            default: {
                out[0] = 0;
                return;
            }
        }
    }

    /**
     * Checks indices start to start + length - 1 in both arrays, which must reach that far; a
     * length of 0 or less returns false, not true.
     */
    static final boolean regionEquals(final byte[] first, final byte[] second, int start, final int length) {
        if (length > 0) {
            for (int i = start; i < start + length; ++i) {
                if (first[i] != second[i]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    // Same type letter and equal identifying byte ranges for that type
    public static final boolean sameItem(final Item item, final Item other) {
        if (item == null || other == null) {
            return false;
        }
        if (item.data == null || other.data == null) {
            return false;
        }
        // Needs matching non-zero type letters. The ranges cover the id (38, 30 or 34 by type) but
        // end before the amount (48, 32, 36), so records that differ only in amount count as the
        // same item.
        if (item.data[0] == other.data[0] && item.data[0] != 0) {
            final byte[] data = item.data;
            final byte[] otherData = other.data;
            switch (data[0]) {
                case 65:
                case 66:
                case 67:
                case 68:
                case 72:
                case 78:
                case 82: {
                    return regionEquals(data, otherData, 1, 7) && regionEquals(data, otherData, 30, 14);
                }
                case 69: {
                    return regionEquals(data, otherData, 1, 3) && regionEquals(data, otherData, 26, 6);
                }
                case 71: {
                    return regionEquals(data, otherData, 1, 7) && regionEquals(data, otherData, 30, 6);
                }
            }
            return false;
        }
        return false;
    }

    public final void draw(final Graphics graphics, final Image image, final int x, final int y) {
        // The 16x16 clip plus a shift of 16 pixels per column shows one cell of the sheet: column
        // 3 draws the image at x - 48. The clip is then reset to the full screen.
        if (this.code >= 0 && graphics != null && image != null) {
            graphics.setClip(x, y, 16, 16);
            graphics.drawImage(image, x - (this.getColumn() << 4), y, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        // Only 'A'–'D', 'H', 'N' and 'R' carry a level, in data[1]; the overlay appears above
        // level 3.
        byte level = 0;
        switch (this.data[0]) {
            case 65:
            case 66:
            case 67:
            case 68:
            case 72:
            case 78:
            case 82: {
                level = this.data[1];
                break;
            }
        }
        if (level > 3) {
            if (Item.overlayImage == null) {
                Item.overlayImage = GameUtil.loadImage("/item02.png");
            }
            if (Item.overlayImage != null) {
                // Steps through three 8x8 frames laid side by side in the overlay image (source x
                // 0, 8, 16), drawn 4 pixels inside the cell.
                this.frame = ++this.frame % 3;
                UiSprites.drawClipped(GameCanvas.graphics, Item.overlayImage, x + 4, y + 4, 8, 8, 8 * this.frame, 0);
            }
        }
    }
}
