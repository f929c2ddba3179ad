/*
 * Game screen for a MIDP client that turns map taps and key codes into server requests and draws
 * the modal windows those requests open. A tap on a map tile scans the 254 sprite slots in
 * world.sprites, then either sends a move or attack through tryMoveOrAttack or opens a context
 * menu through buildMenu. NPC talk runs as a loop: interactTarget records the target and sends a
 * request, showMenuText or showPromptOptions shows the reply in the shared ScrollText overlay, and
 * handleDigitKey sends the chosen line back to the same tile. replyState, overlay and dialogOpen2
 * are shared by these steps, so the steps must run in that order; clearDialogState resets all
 * three. Teleport, emote and craft windows each pair a draw method with a key handler that edits a
 * cursor field.
 */
package engine;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import struct.MenuEntry;
import struct.Rect2;
import struct.StatusInfo;

/**
 * Graphics, screen size, fonts, painter and state are static, so every instance and every drawing
 * helper works through the same shared Graphics.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static int frameNo;

    /**
     * MIDP face 0, style 1 and size 0 give the system face in bold at medium size; smallFont asks
     * for size 8, the small size.
     */
    public static final Font boldFont = Font.getFont(0, 1, 0);
    public static final Font smallFont = Font.getFont(0, 0, 8);
    /**
     * defaultFont is the same object as smallFont, so fontHeight is the small font's line height,
     * computed once at class load, and all layout built on it follows that font.
     */
    public static final Font defaultFont = GameCanvas.smallFont;
    public static final int fontHeight = GameCanvas.defaultFont.getHeight();
    GameConnection connection;
    /**
     * Supplies mapWidth, mapHeight and the cells array used by tap and tooltip lookups.
     */
    MapData dialog;
    public static UiSprites painter;
    public static Graphics graphics;
    /**
     * drawStatusPanel draws slot 0 or slot 1, chosen by bit 0 of the shown entry's flags.
     */
    public static Image[] statusIcons = new Image[4];
    public static Image[] extraImages = new Image[2];
    public boolean statusVisible;
    public StatusInfo[] statusEntries;
    /**
     * indicators[2] picks which of the four statusEntries the status panel shows; zero hides the
     * panel.
     */
    public short[] indicators;
    public boolean needsRedraw;
    public int menuCursor;
    public int itemCount;
    /**
     * 36 inventory cells, shown in the craft window as three pages of 12; data[0] is the item type
     * and 0 marks an empty cell.
     */
    Item[] items;
    /**
     * applyMessage updates an entry here when its first 52 data bytes equal the inventory item
     * being replaced.
     */
    Item[] equipment;
    public int auxValue;
    public int auxLimit;
    public int auxStep;
    public byte statusMode;
    /**
     * Column 0 of row activeSlot - 1 gives the action id sent on a tap when a slot other than 0 is
     * active; slot 0 sends 254.
     */
    short[][] actionTable;
    boolean cursorVisible;
    public int activeSlot;
    public MessageList chatMenu;
    public int listOffset = 0;
    public CharString shortText = new CharString(16);
    public CharString longText = new CharString(32);
    /**
     * When the bit with value 4 is set, taps on sprites in state 0 or 1 act at once instead of
     * opening a menu.
     */
    public long flags;
    /**
     * Text drawn by drawTooltip; null means no tooltip is shown.
     */
    private String cursorLabel;
    private boolean autoAvailable;
    public boolean statusPanelOpen;
    public boolean ready;

    /**
     * Clearing cursorLabel here means that leaving edit mode also removes any tooltip.
     */
    private void setEditing(boolean flag) {
        cursorVisible = flag;
        cursorLabel = null;
    }

    FunDoMIDlet midlet;

    SpriteManager world;

    MenuHandler inputHandler;
    DialogBox dialog2;
    public static int screenWidth, screenHeight;

    static Image cellBackground;

    /**
     * Screen id: startCraft sets 12 and the craft exit keys set 5.
     */
    public static int state;

    public int mapIndex; public int amountIndex;
    public boolean recipeOpen;

    public static boolean paused2 = false;

    /**
     * Only in-bounds tiles are handled; an off-map tap returns with nothing changed. The first
     * visible sprite whose start tile matches decides the outcome by its state. States above 2
     * always get an immediate move or attack. States 0 and 1 do so only when flags has bit 4;
     * otherwise a sprite with flagO set is passed over, and any other opens the menu. State 2
     * always opens the menu. If no sprite matches, edit mode is left. drawOrLongPress is not read.
     */
    private void onTileTapped(int x, int y, boolean drawOrLongPress) {
        if (x >= 0 && y >= 0 && x < dialog.mapWidth && y < dialog.mapHeight) {
            for (int i = 0; i < 254; i++) {
                if (world.sprites[i] != null && world.sprites[i].visibleFlag
                        && world.sprites[i].startX == x && world.sprites[i].startY == y) {
                    switch (world.sprites[i].state) {
                        case 0:
                        case 1:
                            if ((flags & 4L) > 0L) {
                                autoAvailable = true;
                                lastAutoTime = System.currentTimeMillis();
                                lastTarget = world.sprites[i];
                                // lastTarget, lastAutoTime and autoAvailable are set before the
                                // request so that later code sees which sprite was targeted and
                                // when.
                                tryMoveOrAttack(activeSlot == 0 ? (short)254 : actionTable[activeSlot - 1][0], world.sprites[i].startX, world.sprites[i].startY, (short)0);
                                setEditing(false);
                                return;
                            }
                            if (world.sprites[i].flagO) {
                                // Skips to the next slot, so another sprite on the same tile can
                                // still take the tap.
                                continue;
                            }
                            break;
                        case 2:
                            break;
                        default:
                            autoAvailable = true;
                            lastAutoTime = System.currentTimeMillis();
                            lastTarget = world.sprites[i];
                            tryMoveOrAttack(activeSlot == 0 ? (short)254 : actionTable[activeSlot - 1][0], world.sprites[i].startX, world.sprites[i].startY, (short)0);
                            setEditing(false);
                            return;
                    }
                    // open the menu for this sprite
                    lastTarget = world.sprites[i];
                    if (world.sprites[i].state == 2) {
                        // The low three bits of flagN give phases 10 to 17: flagN 13 gives 13 & 7
                        // = 5, so battlePhase is 15.
                        battlePhase = 10 + (lastTarget.flagN & 7);
                    } else {
                        battlePhase = 0;
                    }
                    buildMenu(3);
                    needsRedraw = true;
                    return;
                }
            }
            setEditing(false);
            return;
        }
    }

    /**
     * Sprite last tapped or listed; interactTarget sends its talk request to this sprite's tile.
     */
    UnitSprite lastTarget = null;

    /**
     * tooltipKind comes from getTileText: 0 for a sprite label, 1 for a map cell name, and only
     * cell names are checked for a colour digit.
     */
    private void drawTooltip() {
        if (cursorLabel == null) {
            return;
        }
        int color = 0;
        if (tooltipKind == 1) {
            int lastChar = cursorLabel.length() - 1;
            char ch = cursorLabel.charAt(lastChar);
            // a trailing digit picks the label colour
            if (ch < 255 && ch >= '0') {
                if (ch < 58) {
                    color = colorTable[(ch - 48) % 10];
                }
            }
        }
        // The box is the label width plus 2 px and one line plus 2 px high, set 32 px above the
        // bottom edge; the text is drawn 1 px inside it.
        drawFramedRect(0, screenHeight - 32 - fontHeight, 2 + defaultFont.stringWidth(cursorLabel), fontHeight + 2, 16777215, 16711680);
        UiSprites.drawColoredString(graphics, cursorLabel, 1, screenHeight - 31 - fontHeight, color, defaultFont);
    }

    /**
     * name is a maximum length: a label longer than it gives null, not a cut string. Sprites are
     * checked before map cells, so a sprite hides a cell on the same tile. Each lookup stops at
     * the first match, even when that match is too long. tooltipKind and cursorLabel are reset on
     * every call.
     */
    private String getTileText(int x, int y, int name) {
        tooltipKind = 0;
        cursorLabel = null;
        if (x >= 0 && y >= 0 && x < dialog.mapWidth && y < dialog.mapHeight) {
            for (int unitCount = 0; unitCount < 254; unitCount++) {
                if (world.sprites[unitCount] != null && world.sprites[unitCount].visibleFlag
                        && world.sprites[unitCount].startX == x && world.sprites[unitCount].startY == y) {
                    String result = world.sprites[unitCount].label;
                    if (result.length() <= name) {
                        return result;
                    }
                    return null;
                }
            }
            for (int j = 0; j < 254; j++) {
                // All 254 cell entries are read directly, so every slot must hold an object.
                if (dialog.cells[j].x == x && dialog.cells[j].y == y) {
                    String result = dialog.cells[j].name;
                    if (result.length() <= name) {
                        tooltipKind = 1;
                        return result;
                    }
                    return null;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * True while a talk overlay from showMenuText or showPromptOptions is open.
     */
    private boolean dialogOpen2;
    /**
     * Replaces a stored inventory item when an incoming record matches it. The record is parsed
     * into a scratch Item, and its 12 formatted digit bytes are compared with those of each stored
     * item of the same type. Types 69 and 71 end the search at once. Types in the listed group are
     * replaced only on a digit match, together with any equipment entry that equals the old item.
     * Nothing changes when the inventory count is zero or fewer than 36 bytes remain.
     */
    final void applyMessage(byte[] data, int offset, int len) {
        int pos;
        if (data == null) {
            return;
        }
        pos = offset;
        byte[] priceKey = new byte[12];
        byte[] priceOther = new byte[12];
        if (itemCount > 0) {
            // pos still equals offset, so this needs 36 bytes between offset and len.
            if (pos + 36 > len) return;
            Item item = new Item();
            item.load(data, offset, len);
            item.formatDigits(priceKey, (byte)0);
            for (int i = 0; i < 36; ++i) {
                if (items[i].data[0] != data[pos]) continue;
                switch (data[pos]) {
                    case 65: case 66: case 67: case 68: case 72: case 78: case 82: {
                        boolean noAppraise = true;
                        items[i].formatDigits(priceOther, (byte)0);
                        for (int k = 0; k < 12; ++k) {
                            if (priceKey[k] != priceOther[k]) {
                                noAppraise = false;
                                break;
                            }
                        }
                        if (noAppraise) {
                            if (data[pos] != 71) {
                                for (int k = 0; k < 10; ++k) {
                                    // Equipment is matched before items[i] is overwritten, because
                                    // the match uses the old item's bytes.
                                    if (!Item.regionEquals(this.equipment[k].data, items[i].data, 0, 52)) continue;
                                    this.equipment[k].load(data, offset, len);
                                    break;
                                }
                            }
                            items[i].load(data, offset, len);
                            return;
                        }
                        // priceOther is zeroed so the next candidate's digits are compared from a
                        // clean buffer.
                        for (int k = 0; k < 12; ++k) {
                            priceOther[k] = 0;
                        }
                        break;
                    }
                    case 69:
                    case 71:
                        return;
                    default:
                        break;
                }
            }
        }
    }
    private int battlePhase;

    /**
     * Tile of the NPC that replies go to; interactTarget sets it and every handleDigitKey send
     * reuses it.
     */
    private int replyX; private int replyY;
    /**
     * 0 means no reply is pending, 1 means a numbered record list from showMenuText, and 2 or more
     * counts option rounds from showPromptOptions.
     */
    private byte replyState;
    private CharString[] optionLines;
    private ScrollText overlay;
    private long[] recordValues;

    /**
     * Builds the party-invitation question with saveName as the inviter's name, and asks only when
     * a name is set and dialog2 exists.
     */
    public final void askJoinParty() {
        if (saveName.length() > 0 && dialog2 != null) {
            StringBuffer buf;

            buf = new StringBuffer();
            buf.append(saveName);
            buf.append("邀请你加入队伍，是否应邀？");
            showDialog(buf.toString(), (byte)0, (byte)3, -1, screenWidth);
        }
    }

    public String saveName;

    public final void interactTarget() {
        // Only a visible sprite in state 2 can be talked to. Without a connection nothing is sent
        // and the reply tile stays unchanged.
        if (lastTarget != null && lastTarget.visibleFlag && lastTarget.state == 2) {
            if (connection != null) {
                connection.sendEvent(0, lastTarget.startX, lastTarget.startY, (byte)0, (byte)0, null, 0);
                replyX = lastTarget.startX;
                replyY = lastTarget.startY;
                replyState = 0;
            }
        }
    }

    public final void clearDialogState() {
        replyState = 0;

        dialogOpen2 = false;

        // Releasing and nulling the overlay makes the next talk screen build a new ScrollText.
        if (this.overlay != null) {
            this.overlay.hide();
            this.overlay.release();
        }
        this.overlay = null;
    }

    /**
     * The record is split on '/' (code 47). Each part gives a number via toLong and display text
     * from index 2 on. Numbers go into recordValues, where unused slots hold -1, and texts are
     * joined with spaces into the overlay. Setting replyState to 1 makes the digit keys send
     * recordValues[slot]. offset is not read. A NullPointerException is logged and leaves whatever
     * state was set before it.
     */
    public final void showMenuText(byte[] data, int offset) {
        int i;

        try {
            if (data == null) {
                return;
            }
            CharString record;
            CharString[] str2;

            record = new CharString(data);
            str2 = record.split(47);

            i = str2.length;
            recordValues = new long[10];

            for (int i2 = 0; i2 < 10; i2++) {
                recordValues[i2] = -1L;
            }

            StringBuffer sb = new StringBuffer();
            for (int i3 = 0; i3 < i; i3++) {
                recordValues[i3] = str2[i3].toLong();
                sb.append(str2[i3].toStringFrom(2));
                sb.append(" ");
            }

            if (overlay == null) {
                overlay = new ScrollText(null, 1, defaultFont);
            }
            overlay.show(sb.toString(), '|', true, 16777215);

            dialogOpen2 = true;
            replyState = 1;
            System.gc();
            return;
        } catch (NullPointerException e) {
            e.printStackTrace();
            System.out.println("NullPointer 001");
            return;
        }
    }

    /**
     * The first '/'-terminated segment is a prompt whose placeholders fillTemplate fills in; each
     * later segment becomes a numbered option. Scanning stops at (width >> 1) - 1 characters or
     * after 9 options. Each option's text is also kept in optionLines for handleDigitKey.
     * replyState goes from 0 to 2 and otherwise rises by 1, so repeated prompts count rounds.
     */
    public final void showPromptOptions(byte[] data, int width) {
        CharString str;
        CharString tmp1, tmp2, str3, str4;
        int i;
        int j;
        int k;
        int m;
        int n;

        try {
            if (data == null)
                return;
            str = new CharString(data);
            tmp1 = new CharString(16);
            tmp2 = new CharString(16);
            str3 = new CharString(256);
            str4 = new CharString(256);
            m = 0;
            k = 0;
            j = (width >> 1) - 1;
            if (this.overlay == null) {
                this.overlay = new ScrollText(null, 1, defaultFont);
            }

            if (this.overlay == null)
                return;
            StringBuffer buf = new StringBuffer();

            this.optionLines = new CharString[10];

            for (int line = 0; line < 10; line++) {
                this.optionLines[line] = new CharString(8);
            }

            // The loop leaves i just past the first '/', so the option loop starts from there; n
            // counts the prompt's characters.
            for (n = 0, i = 0; i < j; i++) {
                if (str.charAt(i) == '/') {
                    i++;
                    break;
                }
                str3.setChar(n, str.charAt(i));
                n++;
            }
            str3.setChar(n, '\0');

            fillTemplate(str3, n, str4, 256);
            buf.append(str4.toString());
            buf.append(" ");

            while (i < j) {
                int n2 = 0;

                for (; i < j; i++) {
                    if (str.charAt(i) == '/') {
                        i++;
                        break;
                    }
                    tmp1.setChar(n2, str.charAt(i));
                    n2++;
                }

                // tmp1 holds 16 characters, so the terminator goes at 15 at most and longer
                // options are cut to 15 characters.
                tmp1.setChar(n2 < 16 ? n2 : 15, '\0');

                // Builds the 1-based number, a space and the text; the third option (k = 2) starts
                // with "3 ". The line is then cut at 15 characters.
                tmp2.setFormatted(k + 1, " ", tmp1);

                this.optionLines[k].setText(tmp1.toString());

                tmp2.setChar(15, '\0');
                buf.append('|');

                buf.append(tmp2.toString());

                m = 1;

                k++;
                // Stops at 9 options, matching digit keys 1 to 9.
                if (k >= 9)
                    break;
            }

            // The digit-key hint is added only when at least one option was read.
            if (m != 0) {
                buf.append('|');

                buf.append("[按数字键选话题]");
            }

            this.overlay.show(buf.toString(), '|', true, 16777215);
            this.dialogOpen2 = true;
            this.replyState = (byte)((this.replyState == 0) ? 2 : (this.replyState + 1));
            System.gc();
            return;
        } catch (NullPointerException e) {
            e.printStackTrace();
            System.out.println("NullPointer 002");
            return;
        }
    }

    // Replaces %player%, %job% and %level% with the player's data.
    private void fillTemplate(CharString template, int templateLen, CharString target, int targetLen) {
        String s1;
        String temp2;
        String str3;

        try {
            if (template == null && templateLen < 2 && target == null && targetLen < 2 && targetLen < templateLen) {
                return;
            }
            s1 = template.toString();

            // The three replacements run in sequence, each on the previous output. The job word
            // depends on whether player.state is 0, the level is formatted as decimal text, and
            // copyText limits the result to targetLen.
            temp2 = CharString.replace(s1, "%player%", world.player.label);

            str3 = CharString.replace(temp2, "%job%", (world.player.state == 0) ? "武士" : "法师");

            target.copyText(CharString.replace(str3, "%level%", new StringBuffer().append("").append(world.player.profile.level).toString()), targetLen);
            System.gc();
            return;
        } catch (NullPointerException e) {
            e.printStackTrace();
            System.out.println("NullPointer 003");
            return;
        }
    }

    /**
     * Digit characters '1' to '9' (codes 49 to 57) map to slots 0 to 8. In replyState 1, a nonzero
     * record value for the slot is sent as decimal text. In later states the option text is sent,
     * with a length of twice its character count plus 2. Either way the overlay then closes. Other
     * codes scroll the overlay, advance the round with an empty reply, or close the dialog.
     */
    final void handleDigitKey(int button) {
        int slot;

        try {
            switch (button) {
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                    slot = button - 49;

                    if (replyState == 1) {
                        int i2;
                        if ((i2 = (int)this.recordValues[slot]) != 0 && this.connection != null) {
                            this.connection.sendEvent(0, this.replyX, this.replyY, (byte)1, (byte)0, Integer.toString(i2), 4);
                        }
                    } else if (this.replyState > 1 && this.optionLines != null && slot < this.optionLines.length
                            && this.optionLines[slot] != null && this.connection != null) {
                        this.connection.sendEvent(0, this.replyX, this.replyY, this.replyState, (byte)1, this.optionLines[slot].toString(), (this.optionLines[slot].length() << 1) + 2);
                    }
                    this.dialogOpen2 = false;
                    this.overlay.hide();
                    break;
                case 16776961:
                    if (overlay != null) {
                        overlay.scrollUp();
                    }
                    return;
                case 16776962:
                    if (overlay != null) {
                        overlay.scrollDown();
                    }
                    return;
                case 16776965:
                    // The increment comes first, so the request carries the new round number.
                    replyState++;
                    if (this.connection != null) {
                        this.connection.sendEvent(0, this.replyX, this.replyY, this.replyState, (byte)1, null, 0);
                    }
                    return;
                case 16776978:
                    this.replyState = 0;
                    this.dialogOpen2 = false;
                    if (this.overlay != null)
                        this.overlay.hide();
                    return;
                default:
                    this.replyState = 0;
                    this.dialogOpen2 = false;
                    if (this.overlay != null)
                        this.overlay.hide();
                    return;
            }
            return;
        } catch (NullPointerException e) {
            e.printStackTrace();
            System.out.println("NullPointer 004");
            return;
        }
    }

    /**
     * Indexed by the digit that ends a map cell's name in drawTooltip.
     */
    public static final int[] colorTable;

    private byte tooltipKind;

    public Image emoteImage;

    private boolean emoteVisible;
    private byte emoteIndex;
    /**
     * emote.png is loaded from the pak only on the first show; later shows reuse emoteImage.
     */
    private void setEmoteVisible(boolean show) {
        emoteVisible = show;
        if (emoteVisible && emoteImage == null) {
            UiSprites.pakFile.open();
            emoteImage = UiSprites.pakFile.loadImage("emote.png");
        }
    }
    /**
     * The emote sheet sits flush with the screen bottom in 16 px cells, six per row. Index 8 gives
     * cursorX = (8 % 6) << 4 = 32 and cursorY = holeY + 16.
     */
    private void drawEmote() {
        if (emoteImage != null) {
            int holeH = emoteImage.getHeight();
            int holeY = screenHeight - holeH;
            int cursorX = emoteIndex % 6 << 4;
            int cursorY = holeY + (emoteIndex / 6 << 4);
            UiSprites.drawClipped(graphics, emoteImage, 0, holeY, emoteImage.getWidth(), holeH, 0, 0);
            drawFramedRect(cursorX, cursorY, 16, 16, -1, 16777215);
            if (painter != null) {
                painter.drawArrowRight(graphics, cursorX + 8, cursorY + 12);
            }
        }
    }
    /**
     * 18 emotes in a six-wide grid: row keys move by 6 within 0 to 17, and column keys move by 1,
     * clamped to 0 and 17. Confirm sends the chosen emote with code 3009 and closes the grid; any
     * other key just closes it.
     */
    private boolean handleEmoteKey(int itemId) {
        switch (itemId) {
            case 16776961:
                emoteIndex = (byte)(emoteIndex > 5 ? emoteIndex - 6 : emoteIndex);
                return true;
            case 16776962:
                emoteIndex = (byte)(emoteIndex < 12 ? emoteIndex + 6 : emoteIndex);
                return true;
            case 16776963:
                emoteIndex = (byte)(emoteIndex > 1 ? emoteIndex - 1 : 0);
                return true;
            case 16776964:
                emoteIndex = (byte)(emoteIndex < 17 ? emoteIndex + 1 : 17);
                return true;
            case 16776965: {
                long now = System.currentTimeMillis();
                // one emote per ten seconds
                if (now - world.player.lastHitTime > 10000L) {
                    world.player.flashFrame = emoteIndex;
                    world.player.lastHitTime = now;
                    connection.sendCode((short)3009, emoteIndex);
                }
                setEmoteVisible(false);
                return true;
            }
            default:
                setEmoteVisible(false);
                return true;
        }
    }

    private MenuEntry[] teleportEntries;
    private int teleportCount;
    public boolean battleOpen;

    /**
     * A short at offset 0 gives a count capped at 10, then '/'-separated entries are read from
     * offset 2 for size - 4 bytes. Each entry gives a price via toLong and a name from index 2.
     * All 10 slots are rebuilt each time, with unused ones set to a null name and price 0. Setting
     * battleOpen shows the window.
     */
    public final void loadTeleportList(byte[] data, int size) {
        if (data == null) {
            return;
        }
        if (size <= 0) {
            return;
        }

        int n1 = GameConnection.readShort(data, 0);
        int maxEntries = n1 < 10 ? n1 : 10;
        CharString srcSubStr = new CharString(data, 2, size - 4);
        CharString[] parts = srcSubStr.split(47);
        int n = parts.length;

        this.teleportEntries = new MenuEntry[10];

        for (int i = 0; i < 10; i++) {
            this.teleportEntries[i] = new MenuEntry();
            if (i < n) {
                this.teleportEntries[i].price = (int)parts[i].toLong();
                this.teleportEntries[i].name = parts[i].toStringFrom(2);
            } else {
                this.teleportEntries[i].name = null;
                this.teleportEntries[i].price = 0;
            }
        }

        // Both branches give n, so the count is the number of parts read.
        this.teleportCount = (n == maxEntries) ? maxEntries : n;
        this.battleOpen = true;
        System.gc();
    }

    private byte teleportCursor;

    private void drawTeleportMenu() {
        Rect2 rect;

        int height = (fontHeight << 2) + 8;

        // Four rows plus 8 px, with 35 px more for header and margins, centred vertically at full
        // screen width.
        drawRectStyled(rect = new Rect2(0, screenHeight - (height + 35) >> 1, screenWidth, height + 35), 0, -1);

        if (painter != null) {
            painter.drawBorderedRect(graphics, rect);
            painter.drawFrame(graphics, 12, rect.x + 6, rect.y + 6);
            if (this.world.player != null) {
                painter.drawScore(graphics, rect.x + 16, rect.y + 8, (int)this.world.player.gold);
            }
        }
        UiSprites.drawBaselineString(graphics, "传送列表", screenWidth >> 1, rect.y + 2, 16777215, defaultFont);

        if (this.teleportCount > 0) {
            drawFramedRect(5, rect.y + 26, rect.width - 10, rect.height - 35, 16777215, 16711680);

            byte b1 = this.teleportCursor;
            // At most 4 rows are shown. With the cursor at 5 and 8 entries, rows 3 to 6 are drawn
            // and the cursor is on the third row; cursors 0 to 3 start at row 0.
            int startIdx = (this.teleportCursor > 3) ? (this.teleportCursor - 2) : 0;
            int endIdx = (startIdx + 4 > this.teleportCount) ? this.teleportCount : (startIdx + 4);

            // The clip keeps rows inside the list frame and is restored to the full screen
            // afterwards, so later drawing is not cut.
            graphics.setClip(5, rect.y + 26, rect.width - 10, rect.height - 35);

            for (int i = startIdx; i < endIdx; i++) {
                if (i == b1) {
                    drawFramedRect(6, rect.y + 28 + (i - startIdx) * fontHeight, rect.width - 12, fontHeight + 4, 255, 16711680);

                    // The up and down markers appear only when an entry exists above or below the
                    // cursor.
                    if (b1 > 0 && painter != null) {
                        painter.drawFrame(graphics, 15, rect.width - 17, rect.y + 30 + (i - startIdx) * fontHeight);
                    }
                    if (b1 < this.teleportCount - 1 && painter != null) {
                        painter.drawFrame(graphics, 16, rect.width - 17, rect.y + 25 + (i - startIdx) * fontHeight + fontHeight);
                    }
                }

                if (i < this.teleportCount) {
                    if (this.teleportEntries[i].name != null)
                        UiSprites.drawColoredString(graphics, this.teleportEntries[i].name, 8, rect.y + 30 + (i - startIdx) * fontHeight, 16711680, defaultFont);
                    if (painter != null) {
                        painter.drawScore(graphics, screenWidth >> 1, rect.y + 30 + (fontHeight - 8 >> 1) + (i - startIdx) * fontHeight, this.teleportEntries[i].price);
                    }
                }
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    private boolean handleTeleportKey(int button) {
        switch (button) {
            case 16776961:
                this.teleportCursor = (byte)((this.teleportCursor > 1) ? (this.teleportCursor - 1) : 0);
                return true;
            case 16776962:
                this.teleportCursor = (byte)((this.teleportCursor < this.teleportCount - 1) ? (this.teleportCursor + 1) : (this.teleportCount - 1));
                return true;
            case 16776965:
                if (this.teleportCursor < this.teleportCount) {
                    // The destination is requested by name only when its price is strictly below
                    // the player's gold; otherwise a not-enough-money message is shown.
                    if (this.teleportEntries[this.teleportCursor].price < this.world.player.gold) {
                        this.connection.sendText((short)3503, this.teleportEntries[this.teleportCursor].name);
                    } else {
                        showMessage("你的钱不够！");
                    }
                }
                this.battleOpen = false;
                return true;
            default:
                this.battleOpen = false;
                return true;
        }
    }

    /**
     * Each boundKeys value packs an inventory index in the low byte and a count in bits 8 to 15,
     * and 65535 (low byte 255) means an empty slot. For example, 0x0305 binds item 5 with count 3.
     * craftCursor indexes items 0 to 35.
     */
    public int[] boundKeys; public int craftCursor;

    public final void startCraft() {
        state = 12;
        craftCursor = 0;
        needsRedraw = false;
        // needsRedraw is false, so keys move the cursor instead of going to the menu built here.
        buildMenu(10);
        this.boundKeys = new int[6];
        for (int i = 0; i < 6; i++) this.boundKeys[i] = 65535;
    }

    final void drawCraftWindow() {
        int px = 0, py = 0;
        drawBackground();
        UiSprites.drawBaselineString(graphics, "合成", screenWidth >> 1, 4, 16777215, defaultFont);
        // Six 20 px cells make 120 px, so gx centres the grid.
        int gx = screenWidth - 120 >> 1;
        drawSlotGrid(gx, 46, GameUtil.packRgb(215, 157, 98), GameUtil.packRgb(176, 255, 14), craftCursor);
        drawSlots(gx, 22, 16777215, GameUtil.packRgb(195, 120, 50), 6, -1);
        int startPos; int page;
        // Pages of 12: cursor 17 falls in 12 to 23, so items 12 to 23 are drawn and the page shows
        // 2 of 3.
        if (craftCursor > 23) { startPos = 24; page = 3; }
        else if (craftCursor > 11) { startPos = 12; page = 2; }
        else { startPos = 0; page = 1; }
        if (painter != null) {
            painter.drawScore(graphics, (screenWidth >> 1) + 60 - 22, 90, page);
            painter.drawFrame(graphics, 3, (screenWidth >> 1) + 60 - 14, 90);
            painter.drawScore(graphics, (screenWidth >> 1) + 60 - 8, 90, 3);
        }
        for (int i = 0; i < 6; i++) {
            // Skips empty slots (low byte 255) and indices past 35; the count drawn comes from
            // bits 8 to 15.
            if ((boundKeys[i] & 255) < 255 && (boundKeys[i] & 255) < 36) {
                items[this.boundKeys[i] & 255].draw(graphics, cellBackground, gx + 2 + i % 6 * 20, 24);
                if (painter != null) painter.drawScore(graphics, gx + 1 + i % 6 * 20, 34, (this.boundKeys[i] & 65280) >> 8);
            }
        }
        for (int i = 0; i < 12; i++) {
            if (i + startPos < 36 && items[i + startPos].data[0] != 0) {
                items[i + startPos].draw(graphics, cellBackground, gx + 2 + i % 6 * 20, 48 + (i / 6 & 1) * 20);
                // Type 69 shows data[1] as a number; other types except 71 get 'E' when canEquip
                // allows.
                if (items[i + startPos].data[0] == 69) {
                    if (painter != null) painter.drawScore(graphics, gx + i % 6 * 20 - 1, 48 + (i / 6 & 3) * 20, items[i + startPos].data[1]);
                } else {
                    if ((items[i + startPos].data[0] != 71) && canEquip(i + startPos) && painter != null)
                        painter.drawLetter(graphics, gx + 14 + i % 6 * 20, 58 + (i / 6 & 1) * 20, 'E');
                }
                // 'U' marks a visible item that is bound to any of the six slots.
                for (int j = 0; j < 6; j++) {
                    if ((boundKeys[j] & 255) == i + startPos && painter != null)
                        painter.drawLetter(graphics, gx + 4 + i % 6 * 20, 58 + (i / 6 & 1) * 20, 'U');
                }
            }
        }
        if (craftCursor > 11 && painter != null) painter.drawFrame(graphics, 15, gx + 113, 46);
        if (craftCursor < 24 && painter != null) painter.drawFrame(graphics, 16, gx + 113, 81);
        // The arrow's row alternates between the two drawn rows: (craftCursor / 6) % 2.
        if (painter != null) painter.drawArrowRight(graphics, gx + craftCursor % 6 * 20 + 8, 58 + (craftCursor / 6 % 2) * 20);
        // While a confirmation is pending, full item info replaces the small icon view.
        if (this.confirmPending) {
            drawItemInfo(6, screenHeight - 41 - fontHeight, items[craftCursor], true, true);
            return;
        }
        drawItemIcon(4, 90, items[craftCursor]);
    }

    /**
     * Any key except the two exit codes first cancels a pending confirmation. While needsRedraw is
     * set and a handler exists, keys go to inputHandler. Otherwise the cursor moves within 0 to 35
     * on a six-wide grid, confirm opens the item menu at row 0, and the exit codes return to state
     * 5 and clear all bindings.
     */
    final boolean handleCraftKey(int key) {
        if (confirmPending && key != 16776977 && key != 16776978) {
            confirmPending = false;
        }
        if (needsRedraw && inputHandler != null) {
            return inputHandler.handleKey(key);
        }
        switch (key) {
            case 16776961:
                craftCursor = craftCursor > 5 ? craftCursor - 6 : craftCursor;
                break;
            case 16776962:
                craftCursor = craftCursor < 30 ? craftCursor + 6 : craftCursor;
                break;
            case 16776963:
                needsRedraw = false;
                craftCursor = craftCursor > 0 ? craftCursor - 1 : craftCursor;
                break;
            case 16776964:
                needsRedraw = false;
                craftCursor = craftCursor < 35 ? craftCursor + 1 : craftCursor;
                break;
            case 16776965:
                needsRedraw = true;
                menuCursor = 0;
                break;
            case 16776977:
            case 16776978:
                state = 5;
                for (int i = 0; i < 6; i++) {
                    boundKeys[i] = 65535;
                }
                break;
            default:
                needsRedraw = false;
                break;
        }
        return true;
    }

    /**
     * Draws only when visible, in mode 2, and with indicators[2] nonzero. Each path that draws
     * nothing, including an entry whose id is 0, sets statusPanelOpen to false.
     */
    final void drawStatusPanel() {
        if (statusVisible && statusMode == 2 && indicators[2] != 0) {
            drawFramedRect(0, screenHeight - 68, 120, 38, 3355443, 0);
            // indicators[2] counts from 1 and wraps over four entries: 6 gives (6 - 1) % 4 = 1.
            byte index = (byte)((indicators[2] - 1) % 4);
            if (statusEntries[index].id != 0) {
                int top = screenHeight - 63;
                // The bar is up to 14 px wide: value 5 of max 10 gives 5 * 14 / 10 = 7 px.
                // Math.max keeps a zero maximum from dividing by zero.
                drawFramedRect(12, top, statusEntries[index].value * 14 / Math.max(1, statusEntries[index].maxValue), 3, 16711680, -1);
                if ((statusEntries[index].flags & 1) == 0) {
                    UiSprites.drawClipped(graphics, statusIcons[0], 12, top + 3, 16, 16, 19, 1);
                } else {
                    UiSprites.drawClipped(graphics, statusIcons[1], 12, top + 3, 16, 16, 20, 3);
                }
                UiSprites.drawColoredString(graphics, statusEntries[index].title, 28, top, 16777215, smallFont);
                UiSprites.drawColoredString(graphics, statusEntries[index].description, 12, top + 19, 16777215, smallFont);
                drawFramedRect(63, top + 21, 36, 7, 0, -1);
                if (painter != null) {
                    painter.drawSmallNumber(graphics, 64, top + 22, statusEntries[index].leftCount);
                    painter.drawSmallNumber(graphics, 84, top + 22, statusEntries[index].rightCount);
                    return;
                }
            } else {
                statusPanelOpen = false;
            }
            return;
        }
        statusPanelOpen = false;
    }

    /**
     * The list is created once, and later calls only move its bounds. Labels of visible sprites in
     * state below 2 are added starting at slot 1, so slot 0 is never listed. Menu 3 opens in phase
     * 38 with needsRedraw cleared, and craftListTime records when.
     */
    public final void openChatMenu() {
        int i = 0;
        // A 96 px box centred vertically, with 8 px side margins.
        Rect2 menuRect = new Rect2(8, 0 + (screenHeight >> 1) - 48, screenWidth - 16, 96);
        if (this.chatMenu == null) this.chatMenu = new MessageList(menuRect, 0x20);
        else this.chatMenu.bounds = menuRect;
        for (i = 1; i < 254; i++) {
            if (this.world.sprites[i] != null && world.sprites[i].visibleFlag && this.world.sprites[i].state < 2) {
                this.chatMenu.addItem(this.world.sprites[i].label);
            }
        }
        this.ready = true;
        battlePhase = 38;
        buildMenu(3);
        this.needsRedraw = false;
        this.craftListTime = System.currentTimeMillis();
    } long lastAutoTime;

    /**
     * While true, drawCraftWindow shows full item info; handleCraftKey clears it on most keys.
     */
    public boolean confirmPending;
    private long craftListTime;
}
