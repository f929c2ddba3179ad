/*
 * Keeps a fixed pool of 254 unit sprites, with slot 0 holding the player, and maps unit ids onto
 * slots. A slot is in use while its visibleFlag is true: activate finds or claims a slot for an id
 * and applies position, state, appearance, label and packet-driven animation. The set methods
 * change the first visible slot whose id matches, and release or resetSlot hide a slot again so it
 * can be claimed. layout must run before activate can claim anything, because only non-null slots
 * are claimed and layout fills the empty ones. Each frame updateAll moves the visible sprites, and
 * render culls them to the view, orders them by y and draws them.
 */
package engine;

import javax.microedition.lcdui.Graphics;

public final class SpriteManager {
    /**
     * The player's sprite, also stored in sprites[0]; render centres the visible area on its pixel
     * position.
     */
    PlayScene player;
    /**
     * A slot is in use while its visibleFlag is set; null slots are never claimed.
     */
    UnitSprite[] sprites;
    GameCanvas stage;
    /**
     * Size of the visible grid in 16-pixel cells, set by layout and always odd after it.
     */
    int gridRows;
    /**
     * Pixel size of the view, read by layout and render; nothing in this class assigns it.
     */
    int viewWidth;
    int viewHeight;
    int gridCols;

    public SpriteManager(GameCanvas canvas) {
        this.stage = canvas;
        this.sprites = new UnitSprite[254];
        for (int i = 0; i < 254; i++) {
            this.sprites[i] = null;
        }
        this.player = new PlayScene(this.stage);
        // The player starts visible, so id lookups and render see it from the start, but its label
        // is hidden.
        this.player.visibleFlag = true;
        this.player.labelVisible = false;
        this.sprites[0] = this.player;
    }


    final void layout() {
        // For example, a view of 160 by 176 pixels gives 10 and 11 cells, and the even 10 is
        // raised to 11.
        this.gridCols = this.viewWidth / 16;
        this.gridRows = this.viewHeight / 16;
        if (this.gridCols % 2 == 0) {
            this.gridCols++;
        }
        if (this.gridRows % 2 == 0) {
            this.gridRows++;
        }
        // Fills each empty slot with a hidden sprite in state 255 and leaves existing slots,
        // including the player's, untouched.
        for (int i = 0; i < 254; i++) {
            if (this.sprites[i] == null) {
                this.sprites[i] = new UnitSprite(this.stage);
                this.sprites[i].visibleFlag = false;
                this.sprites[i].state = 255;
            }
        }
    }

    /**
     * Compares grid cells (startX, startY), not pixel positions. It starts at 1, so the player
     * never blocks a cell, and a sprite still walking toward its cell already occupies it.
     */
    final boolean isCellFree(int cx, int cy) {
        for (int i = 1; i < 254; i++) {
            if (this.sprites[i] != null && this.sprites[i].visibleFlag && this.sprites[i].startX == cx && this.sprites[i].startY == cy) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true only when no label was passed and the slot has none yet. A value of -1 for
     * appearance or stateAndMenu, or 0 for badge, leaves that field unchanged. If no slot matches
     * and none is free, nothing happens and it returns false.
     */
    final boolean activate(long unitId, int px, int py, int facing, short packetId, long appearance, long nA, byte kind, long stateAndMenu, String label, int badge) {
        int slotIndex = -1;
        boolean needsLabel = false;
        // The last active sprite with this id wins
        for (int i = 0; i < 254; i++) {
            if (this.sprites[i] != null && this.sprites[i].visibleFlag && this.sprites[i].unitId == unitId) {
                slotIndex = i;
            }
        }
        if (slotIndex < 0) {
            // Claim the first free slot
            for (int i = 0; i < 254; i++) {
                if (this.sprites[i] != null && !this.sprites[i].visibleFlag) {
                    this.sprites[i].unitId = unitId;
                    this.sprites[i].visibleFlag = true;
                    // A newly claimed slot starts with hpMax 0 until setHp supplies one.
                    this.sprites[i].hpMax = 0;
                    slotIndex = i;
                    break;
                }
            }
        }
        if (slotIndex >= 0 && this.sprites[slotIndex] != null) {
            if (badge != 0) {
                this.sprites[slotIndex].badge = badge;
            }
            // The low byte of stateAndMenu becomes the state and the next byte becomes menuType.
            // This runs before the appearance block, whose branch depends on the new state.
            if (stateAndMenu != -1) {
                byte newState = (byte) stateAndMenu;
                // For example, 0x0302 gives state 2 and menuType 3, and state 2 also sets
                // labelColor to 65280.
                this.sprites[slotIndex].menuType = (byte) (stateAndMenu >> 8);
                this.sprites[slotIndex].setState(newState);
                if (newState == 2) {
                    this.sprites[slotIndex].labelColor = 65280;
                }
            }
            if (appearance != -1) {
                // For states below 2, bits 16-23 hold the level, bits 24-31 hold the slot and bit
                // 4 holds untargetable. For other states, bits 16-31 hold the variant.
                if (this.sprites[slotIndex].state < 2) {
                    // The byte casts make values above 127 negative. For example, 0x05030010 gives
                    // level 3, slot 5 and untargetable true.
                    this.sprites[slotIndex].level = (byte) (appearance >> 16);
                    this.sprites[slotIndex].slot = (byte) (appearance >> 24);
                    this.sprites[slotIndex].untargetable = (appearance & 16) > 0;
                } else {
                    this.sprites[slotIndex].variant = (short) (appearance >> 16);
                }
            }
            this.sprites[slotIndex].startX = px;
            this.sprites[slotIndex].startY = py;
            // The target is in pixels, at 16 per cell, so cell (5, 7) becomes (80, 112).
            this.sprites[slotIndex].targetX = px * 16;
            this.sprites[slotIndex].targetY = py * 16;
            // Jumps straight to the target only when a pixel coordinate is zero or below, as after
            // resetSlot. Otherwise the current position stays and only the target changes.
            if (this.sprites[slotIndex].x <= 0 || this.sprites[slotIndex].y <= 0) {
                this.sprites[slotIndex].x = px * 16;
                this.sprites[slotIndex].y = py * 16;
            }
            // This stays in 0..7 only for non-negative facing, since Java's % keeps the sign.
            this.sprites[slotIndex].facing = facing % 8;
            if (label != null) {
                this.sprites[slotIndex].setLabel(label);
            } else if (this.sprites[slotIndex].label == null) {
                // Caller must request the missing label
                needsLabel = true;
            }
            // Packets 8, 14, 18, 19 and 24 start animation 2 unless the state is 2, packets 11 and
            // 13 set speed 4 and 8, and any other id changes neither.
            switch (packetId) {
                case 8:
                case 14:
                case 18:
                case 19:
                case 24:
                    if (this.sprites[slotIndex].state != 2) {
                        this.sprites[slotIndex].setAnimation((byte) 2);
                        break;
                    }
                    break;
                case 11:
                    this.sprites[slotIndex].speed = 4;
                    break;
                case 13:
                    this.sprites[slotIndex].speed = 8;
                    break;
            }
        }
        return needsLabel;
    }


    /**
     * Only the first visible match is looked at, and it is changed only when its state is below 2.
     */
    final void setAppearance(long unitId, byte level, byte slot, byte menuType) {
        for (int i = 0; i < 254; i++) {
            if (this.sprites[i] != null && this.sprites[i].visibleFlag && this.sprites[i].unitId == unitId) {
                if (this.sprites[i].state < 2) {
                    this.sprites[i].level = level;
                    this.sprites[i].slot = slot;
                    this.sprites[i].menuType = menuType;
                    return;
                }
                return;
            }
        }
    }


    final void setEmote(long unitId, short emote) {
        for (int i = 0; i < 254; i++) {
            if (this.sprites[i] != null && this.sprites[i].visibleFlag && this.sprites[i].unitId == unitId) {
                this.sprites[i].emote = emote;
                return;
            }
        }
    }


    /**
     * A null label or a unit id of 0 makes this return without any change.
     */
    final void setLabel(long unitId, String label) {
        if (label == null) {
            return;
        }
        if (unitId != 0) {
            int i = 0;
            while (true) {
                if (i >= 254) {
                    break;
                } else if (this.sprites[i] == null || !this.sprites[i].visibleFlag || this.sprites[i].unitId != unitId) {
                    i++;
                } else {
                    this.sprites[i].setLabel(label);
                    return;
                }
            }
        }
    }


    final void setHp(long unitId, int hpCurrent, int hpMax) {
        for (int i = 0; i < 254; i++) {
            if (this.sprites[i] != null && this.sprites[i].visibleFlag && this.sprites[i].unitId == unitId) {
                this.sprites[i].hpCurrent = hpCurrent;
                this.sprites[i].hpMax = hpMax;
                return;
            }
        }
    }


    final void setColor(long unitId, int color) {
        for (int i = 0; i < 254; i++) {
            if (this.sprites[i] != null && this.sprites[i].visibleFlag && this.sprites[i].unitId == unitId) {
                this.sprites[i].labelColor = color;
                return;
            }
        }
    }


    /**
     * A negative index throws ArrayIndexOutOfBoundsException, and index 0 hides the player too.
     * unitId is left as it is, but lookups also require visibleFlag, so a hidden slot never
     * matches.
     */
    final void resetSlot(int i) {
        if (i < 254 && this.sprites[i] != null) {
            this.sprites[i].visibleFlag = false;
            this.sprites[i].clearLabel();
            this.sprites[i].labelColor = 16777215;
            this.sprites[i].hpCurrent = 0;
            this.sprites[i].mpCurrent = 0;
            this.sprites[i].hpMax = 0;
            this.sprites[i].state = 255;
            this.sprites[i].startX = 0;
            this.sprites[i].startY = 0;
            this.sprites[i].x = 0;
            this.sprites[i].y = 0;
            this.sprites[i].targetX = 0;
            this.sprites[i].targetY = 0;
            this.sprites[i].animator.reset();
            this.sprites[i].emote = 255;
        }
    }


    /**
     * For example, resetSlotsFrom(1) clears every slot except the player's.
     */
    final void resetSlotsFrom(int first) {
        for (int i = first; i < 254; i++) {
            resetSlot(i);
        }
    }

    final void release(long unitId) {
        for (int i = 0; i < 254; i++) {
            if (this.sprites[i] != null && this.sprites[i].visibleFlag && this.sprites[i].unitId == unitId) {
                resetSlot(i);
                return;
            }
        }
    }


    /**
     * Only visible slots have updatePosition called.
     */
    final void updateAll() {
        int i = 0;
        while (i < 254) {
            if (this.sprites[i] == null || !this.sprites[i].visibleFlag) {
                i++;
            } else {
                this.sprites[i].updatePosition();
                i++;
            }
        }
    }

    public final void render(Graphics g, int x, int y) {
        int i = 0;
        // Entries at count and beyond stay 255 and are never drawn.
        int[] order = new int[254];
        for (int k = 0; k < 254; k++) {
            order[k] = 255;
        }
        int count = 0;
        // The player and each sprite are converted the same way: pixel position minus half the
        // view, shifted right by 4 into cells. For example, player x 400 with viewWidth 176 gives
        // (400 - 88) >> 4 = 19, and subtracting 8 gives a left bound of 11.
        int viewLeft = ((this.player.x - (this.viewWidth >> 1)) >> 4) - 8;
        int viewTop = ((this.player.y - (this.viewHeight >> 1)) >> 4) - 8;
        // With gridCols 11, the width is 17, so inRect accepts sprite columns 12 to 27.
        int viewCols = this.gridCols + 6;
        int viewRows = this.gridRows + 6;
        // Collect the sprites inside the visible area
        for (int k = 0; k < 254; k++) {
            if (this.sprites[k] != null && this.sprites[k].visibleFlag && inRect((this.sprites[k].x - (this.viewWidth >> 1)) >> 4, (this.sprites[k].y - (this.viewHeight >> 1)) >> 4, viewLeft, viewTop, viewCols, viewRows)) {
                order[count] = k;
                count++;
            }
        }
        // Sort by y so lower sprites are drawn on top
        if (count > 1) {
            // This bubble sort swaps only on a strict less-than, so sprites with equal y keep
            // ascending slot order.
            boolean swapped = true;
            while (swapped) {
                swapped = false;
                for (int k = count - 1; k > 0; k--) {
                    if (this.sprites[order[k]].y < this.sprites[order[k - 1]].y) {
                        int tmp = order[k - 1];
                        order[k - 1] = order[k];
                        order[k] = tmp;
                        swapped = true;
                    }
                }
            }
        }
        // On a tie with the player's row, draw the player last in that row
        if (count > 1) {
            int sameRow = 0;
            int lastSameRow = 0;
            for (int k = 0; k < count; k++) {
                if (this.sprites[order[k]].y == this.player.y) {
                    sameRow++;
                    lastSameRow = k;
                }
            }
            // For example, if order is [3, 0, 7] and all three share the player's y, it becomes
            // [3, 7, 0]. If slot 0 is not in the list, the loop finds nothing and the order is
            // unchanged.
            if (sameRow > 1 && order[lastSameRow] != 0) {
                for (int k = 0; k < count; k++) {
                    if (order[k] == 0) {
                        order[k] = order[lastSameRow];
                        order[lastSameRow] = 0;
                        break;
                    }
                }
            }
        }
        while (i < count) {
            if (order[i] < 254 && this.sprites[order[i]] != null) {
                this.sprites[order[i]].render(g, x, y);
            }
            i++;
        }
    }


    /**
     * All four bounds are exclusive: a point on an edge is outside.
     */
    final boolean inRect(int px, int py, int left, int top, int width, int height) {
        if (px <= left || px >= left + width) {
            return false;
        }
        return py > top && py < top + height;
    }

}
