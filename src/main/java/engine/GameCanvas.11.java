/*
 * Draws and drives a player-to-player trade screen on a J2ME canvas, and also paints a chat-menu
 * focus overlay. A trade starts through requestTrade or resetTrade, which set state 24 and reset
 * both confirmation statuses in hero. drawTradeWindow paints the trade every frame, and
 * handleTradeKey turns key codes into cursor moves, popup menus or server codes sent through
 * connection. Server callbacks (onTradeEvent, onRemoteItemAdded, onRemoteItemRemoved,
 * handleTradeConfirm) update the shared hero offer arrays and the items bag, and the next paint
 * shows the change. Own offers are stored as bag indexes packed with counts, so they stay valid
 * only while those bag entries stay where they are.
 */
package engine;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import struct.Hero;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean paused2;
    public static int frameNo;
    /**
     * MIDP Font.getFont(face, style, size): system face, bold style, medium size.
     */
    public static final Font boldFont = Font.getFont(0, 1, 0);
    /**
     * System face, plain style, small size (Font.SIZE_SMALL is 8).
     */
    public static final Font smallFont = Font.getFont(0, 0, 8);
    /**
     * Same object as smallFont, so width measurements with either font agree.
     */
    public static final Font defaultFont = smallFont;
    GameConnection connection;
    SpriteManager world;
    public static UiSprites painter;
    /**
     * When needsRedraw is set, this popup receives every key before the trade or chat handlers see
     * it.
     */
    PopupMenu inputHandler;
    public static Graphics graphics;
    static Image cellBackground;
    /**
     * Screen mode shared by all code. resetTrade sets 24 for the trade screen, and leaving a trade
     * sets 5.
     */
    public static int state;
    public static int screenWidth;
    public static int screenHeight;
    public StringBuffer textBuffer;
    public Image background;
    /**
     * Despite its name, this acts as a "popup open" flag: when it is true and inputHandler exists,
     * key handling goes to the popup.
     */
    public boolean needsRedraw;
    /**
     * Records which trade row opened the popup: 91 for the offer row, 90 for the bag row.
     */
    private int battlePhase;
    /**
     * Number of occupied bag entries. handleTradeConfirm decrements it for each bag item it fully
     * removes.
     */
    public int itemCount;
    /**
     * Bag entries, each holding a byte record in data whose first byte is its type; type 0 means
     * empty.
     */
    Item[] items;
    public int cursor;
    public int bankCursor;
    public int coins;
    public MessageList chatMenu;
    public boolean autoMode;
    long lastAutoTime;
    /**
     * On the trade screen, set by the select key so that the hovered item shows full details
     * instead of only an icon. Most other keys clear it.
     */
    public boolean confirmPending;
    /**
     * Only bit 0 is read here: when set, requestTrade shows the accept prompt instead of sending a
     * request.
     */
    public long flags;
    public boolean ready;
    /**
     * Timestamp compared by drawFocus against the current time to trigger onIdleTimeout.
     */
    private long craftListTime;
    Hero hero;
    /**
     * 0 shows the partner's offer, 1 shows the player's own offer and bag.
     */
    byte tradePage;
    /**
     * On page 1, 0 puts the cursor on the four offer slots and 1 puts it on the bag row.
     */
    byte cursorPane;
    /**
     * Set when the partner's offer changes. It makes the page-0 tab blink while page 1 is shown,
     * and switching back to page 0 clears it.
     */
    boolean offerChanged;
    /**
     * While false, drawTradeWindow draws the waiting overlay. requestTrade and onTradeEvent code 0
     * set it to true.
     */
    boolean finished;

    /**
     * Checks the idle timer, then paints the chat menu inside a frame that extends 4 pixels past
     * its bounds on every side.
     */
    private void drawFocus() {
        long now;
        // 300000 ms is five minutes since craftListTime. The time is read once and reused.
        if ((now = System.currentTimeMillis()) - this.craftListTime > 300000L) {
            this.onIdleTimeout();
        }
        if (this.chatMenu != null) {
            drawFramedRect(this.chatMenu.bounds.x - 4, this.chatMenu.bounds.y - 4, this.chatMenu.bounds.width + 8, this.chatMenu.bounds.height + 8, 16777185, 0);
            this.chatMenu.paint(graphics);
        }
    }

    /**
     * Key handler for the chat menu. It always returns true, so every key counts as consumed.
     */
    private boolean handleGameKey(int key) {
        // An open popup takes the key first; the menu itself is left alone.
        if (this.needsRedraw && this.inputHandler != null) {
            this.inputHandler.handleKey(key);
            return true;
        }
        switch (key) {
            case 100:
            case 16776965: {
                // Selecting only opens the popup when the selection points at a real entry
                // (selected below count). Otherwise it falls through to return true with no
                // change.
                if (this.chatMenu.selected < this.chatMenu.count) {
                    this.needsRedraw = true;
                    return true;
                }
                break;
            }
            case 16776961: {
                this.chatMenu.moveUp();
                break;
            }
            case 16776962: {
                this.chatMenu.moveDown();
                break;
            }
            default: {
                // Any key not listed here closes the chat menu.
                this.closeChatMenu();
                break;
            }
        }
        return true;
    }

    /**
     * Enters the trade screen with a clean session: both sides back to status 1 (not confirmed),
     * partner page shown, cursor on the offer row, no blink, waiting overlay on.
     */
    final void resetTrade() {
        state = 24;
        if (this.hero == null) {
            // hero is created lazily. Later code assumes it exists, so the trade methods must run
            // after this or requestTrade.
            this.hero = new Hero();
        }
        this.hero.ownStatus = 1;
        this.hero.partnerStatus = 1;
        this.tradePage = 0;
        this.cursorPane = 0;
        this.offerChanged = false;
        this.finished = false;
    }

    /**
     * Paints the whole trade screen from hero and items. Three framed boxes make the title bar,
     * the bottom soft-key bar and the middle panel; the tab row, offer slots, bag row and item
     * info are placed relative to the font height.
     */
    private void drawTradeWindow() {
        this.drawBackground();
        int height = smallFont.getHeight();
        UiSprites.drawBoxEdges(graphics, 6, 6, screenWidth - 12, height + 4, 0xFFFFFF, 3881787, 0xFFFFFF, 3881787, -1);
        UiSprites.drawBoxEdges(graphics, 6, screenHeight - (height + 4) - 6, screenWidth - 12, height + 4, 0xFFFFFF, 3881787, 0xFFFFFF, 3881787, -1);
        // The middle panel starts below the title and tab rows. With a font height of 12 it starts
        // at y 42 and is screenHeight - 68 tall.
        UiSprites.drawBoxEdges(graphics, 6, (height << 1) + 18, screenWidth - 12, screenHeight - (height * 3 + 32), 0xFFFFFF, 3881787, 0xFFFFFF, 3881787, -1);
        UiSprites.drawColoredString(graphics, "\u786e\u5b9a\u4ea4\u6613", 8, screenHeight - (height + 2) - 6, 0, smallFont);
        UiSprites.drawColoredString(graphics, "C\u79bb\u5f00", screenWidth - smallFont.stringWidth("C\u79bb\u5f00") - 8, screenHeight - (height + 2) - 6, 0, smallFont);
        int white = 0xFFFFFF;
        UiSprites.drawColoredString(graphics, CharString.replace("\u4e0e[%s]\u4ea4\u6613", "%s", this.hero.partnerName), 8, 8, white, smallFont);
        UiSprites.drawColoredString(graphics, "*", 8, height + 12, white, defaultFont);
        int tabY = height + 14;
        int tabHeight = height + 4;
        // Info area sits 74 pixels plus one tab height above the bottom edge. This is where
        // drawItemInfo or drawItemIcon paints the hovered item.
        int infoY = screenHeight - 74 - tabHeight;
        int offerY = tabY + tabHeight + 4 + height;
        // Centres four 20-pixel cells placed 19 pixels apart, so neighbours share one border
        // pixel. With screenWidth 176 the cells start at x 58, 77, 96 and 115.
        int offerX = screenWidth - 60 >> 1;
        // Centres the six-cell bag row the same way: with width 176 it starts at x 38.
        int bagX = screenWidth - 100 >> 1;
        int bagY = offerY + 24;
        switch (this.tradePage) {
            case 0: {
                // The box at x 20 is the page-0 tab and the box at x 70 is the page-1 tab. The
                // active tab gets fill 32896.
                UiSprites.drawBoxEdges(graphics, 20, tabY, 50, tabHeight, 0xFFFFFF, 3881787, 0xFFFFFF, 3881787, 32896);
                UiSprites.drawBoxEdges(graphics, 70, tabY, 50, tabHeight, 0xFFFFFF, 3881787, 0xFFFFFF, 3881787, -1);
                UiSprites.drawColoredString(graphics, "\u4ef7\u94b1", 8, tabY + tabHeight + 4, white, smallFont);
                UiSprites.drawColoredString(graphics, "\u4ea4\u6613\u680f", 8, tabY + tabHeight + 4 + height, white, smallFont);
                painter.drawScore(graphics, smallFont.stringWidth("\u4ef7\u94b1") + 12, tabY + tabHeight + 8, this.hero.partnerMoney);
                for (int slot = 0; slot < 4; slot++) {
                    drawFramedRect(offerX + slot * 19, offerY, 20, 20, 8673800, 14064739);
                    // A slot is drawn only when its record exists and its type byte is non-zero,
                    // because removed partner items are left as all-zero records.
                    if (this.hero.partnerItems[slot] != null && this.hero.partnerItems[slot].data[0] != 0) {
                        this.hero.partnerItems[slot].draw(graphics, cellBackground, offerX + 2 + slot * 19, offerY + 2);
                        // Type 69 keeps a count in data[1], which is drawn over the icon's corner.
                        if (this.hero.partnerItems[slot].data[0] == 69) {
                            painter.drawScore(graphics, offerX + 2 + slot * 19 - 1, offerY + 1, this.hero.partnerItems[slot].data[1]);
                        }
                    }
                }
                painter.drawArrowRight(graphics, offerX + 12 + this.hero.partnerCursor * 19, offerY + 14);
                // The arrow is always drawn, but item details appear only when the slot under
                // partnerCursor holds an item.
                if (this.hero.partnerItems[this.hero.partnerCursor].data[0] != 0) {
                    if (this.confirmPending) {
                        this.drawItemInfo(12, infoY + 2, this.hero.partnerItems[this.hero.partnerCursor], false, true);
                        break;
                    }
                    this.drawItemIcon(12, infoY + 2, this.hero.partnerItems[this.hero.partnerCursor]);
                }
                break;
            }
            default: {
                this.tradePage = 1;
                // The page-0 tab blinks while offerChanged is set: within each 400 ms period it
                // shows 255 for the first 200 ms and 51400 for the rest. Otherwise it gets -1.
                int ownTabColor = this.offerChanged ? System.currentTimeMillis() % 400L < 200L ? 255 : 51400 : -1;
                UiSprites.drawBoxEdges(graphics, 20, tabY, 50, tabHeight, 0xFFFFFF, 3881787, 0xFFFFFF, 3881787, ownTabColor);
                UiSprites.drawBoxEdges(graphics, 70, tabY, 50, tabHeight, 0xFFFFFF, 3881787, 0xFFFFFF, 3881787, 32896);
                UiSprites.drawColoredString(graphics, "\u4ef7\u94b1", 8, tabY + tabHeight + 4, white, smallFont);
                UiSprites.drawColoredString(graphics, "\u4ea4\u6613\u680f", 8, offerY, white, smallFont);
                UiSprites.drawColoredString(graphics, "\u80cc\u5305", 8, bagY, white, smallFont);
                painter.drawScore(graphics, smallFont.stringWidth("\u4ef7\u94b1") + 12, tabY + tabHeight + 6, this.hero.ownMoney);
                for (int slot = 0; slot < 4; slot++) {
                    drawFramedRect(offerX + slot * 19, offerY, 20, 20, 8673800, 14064739);
                    // 65535 marks an empty own-offer slot.
                    if (this.hero.ownOffer[slot] != 65535) {
                        // low byte: bag index, next byte: count
                        byte index = (byte) (this.hero.ownOffer[slot] & 0xff);
                        byte count = (byte) (this.hero.ownOffer[slot] >> 8 & 0xff);
                        this.items[index].draw(graphics, cellBackground, offerX + 2 + slot * 19, offerY + 2);
                        if (this.items[index].data[0] == 69) {
                            painter.drawScore(graphics, offerX + 2 + slot * 19 - 1, offerY + 1, count);
                        } else if (this.items[index].data[0] != 71 && this.canEquip((int) index)) {
                            painter.drawLetter(graphics, offerX + 2 + 14 + slot * 19, offerY + 11, 'E');
                        }
                    }
                }
                // Rounds bagCursor down to the start of its six-item page. For example, cursor 14
                // gives pageStart 12, so columns show bag entries 12 to 17 and the arrow sits on
                // column 2.
                int pageStart = this.hero.bagCursor - this.hero.bagCursor % 6;
                for (int column = 0; column < 6; column++) {
                    drawFramedRect(bagX + column * 19, bagY, 20, 20, 8673800, 14064739);
                    // Columns past itemCount, missing records and empty records stay as bare
                    // frames.
                    if (column + pageStart < this.itemCount && this.items[column + pageStart] != null && this.items[column + pageStart].data[0] != 0) {
                        this.items[column + pageStart].draw(graphics, cellBackground, bagX + 2 + column * 19, bagY + 2);
                        if (this.items[column + pageStart].data[0] == 69) {
                            painter.drawScore(graphics, bagX + 2 + column * 19 - 1, bagY + 1, this.items[column + pageStart].data[1]);
                        } else if (this.items[column + pageStart].data[0] != 71 && this.canEquip(column + pageStart)) {
                            painter.drawLetter(graphics, bagX + 14 + column * 19, bagY + 11, 'E');
                        }
                        // mark bag items that are already offered
                        for (int offer = 0; offer < 4; offer++) {
                            // An empty offer slot has low byte 255, which no bag index below 36
                            // equals, so empty slots never produce a 'T'.
                            if (column + pageStart == (this.hero.ownOffer[offer] & 0xff)) {
                                painter.drawLetter(graphics, bagX + 1 + column * 19, bagY + 1, 'T');
                            }
                        }
                    }
                }
                // Frame 17 is drawn at the left of the row whenever the cursor is past the first
                // page (index 6 or more).
                if (this.hero.bagCursor > 5) {
                    painter.drawFrame(graphics, 17, bagX - 7, bagY + 6);
                }
                // Frame 18 is drawn at the right of the row while bagCursor is below 31.
                if (this.hero.bagCursor < 31) {
                    painter.drawFrame(graphics, 18, bagX + 117, bagY + 6);
                }
                // The hovered item comes from the pane the cursor is on: the bag entry an offer
                // slot points at, or the bag entry under bagCursor. It is null when that place is
                // empty.
                Item hoverItem = this.cursorPane == 0 ? (this.hero.ownOffer[this.hero.offerCursor] != 65535 ? this.items[this.hero.ownOffer[this.hero.offerCursor] & 0xff] : null)
                        : (this.items[this.hero.bagCursor].data[0] != 0 ? this.items[this.hero.bagCursor] : null);
                painter.drawArrowRight(graphics, this.cursorPane == 0 ? offerX + 12 + this.hero.offerCursor * 19 : bagX + 12 + this.hero.bagCursor % 6 * 19, this.cursorPane == 0 ? offerY + 14 : bagY + 14);
                if (hoverItem != null) {
                    if (this.confirmPending) {
                        this.drawItemInfo(12, infoY + 2, hoverItem, true, true);
                        break;
                    }
                    this.drawItemIcon(12, infoY + 2, hoverItem);
                }
                break;
            }
        }
        // The tab label at x 22 belongs to page 0 and the one at x 72 to page 1. The shown page's
        // label is drawn in 16711680, the other in white.
        UiSprites.drawColoredString(graphics, "\u5bf9\u65b9", 22, tabY + 2, this.tradePage == 0 ? 16711680 : 16777215, smallFont);
        // Status 2 means that side has confirmed; it is set by key 16776976 for the player and by
        // handleTradeConfirm result 1 for the partner.
        if (this.hero.partnerStatus == 2) {
            UiSprites.drawColoredString(graphics, "OK", 50, tabY + 2, 16711680, smallFont);
        }
        UiSprites.drawColoredString(graphics, "\u6211", 72, tabY + 2, this.tradePage == 1 ? 16711680 : 16777215, smallFont);
        if (this.hero.ownStatus == 2) {
            UiSprites.drawColoredString(graphics, "OK", 100, tabY + 2, 16711680, smallFont);
        }
        if (!this.finished) {
            int textWidth = defaultFont.stringWidth("\u6b63\u5728\u7b49\u5f85\u5bf9\u65b9\u63a5\u53d7\u4ea4\u6613");
            // Number of rows the text needs inside a width of screenWidth - 12. For example, a
            // text 200 pixels wide on a 176-pixel screen needs 200 / 164 + 1 = 2 rows, so the box
            // is 2 * height + 12 tall.
            int lines = textWidth / (screenWidth - 12) + 1;
            drawFramedRect(0, 30, screenWidth, lines * height + 12, 0, 16777215);
            int position = 0;
            int row = 0;
            int length = "\u6b63\u5728\u7b49\u5f85\u5bf9\u65b9\u63a5\u53d7\u4ea4\u6613".length();
            while (position < length - 1) {
                int partWidth = defaultFont.stringWidth("\u6b63\u5728\u7b49\u5f85\u5bf9\u65b9\u63a5\u53d7\u4ea4\u6613" + position);
                UiSprites.drawColoredString(graphics, "\u6b63\u5728\u7b49\u5f85\u5bf9\u65b9\u63a5\u53d7\u4ea4\u6613" + position, 6, 36 + row * height, 16777215, defaultFont);
                position += partWidth;
                ++row;
            }
        }
    }

    /**
     * Key handler for the trade screen. It returns the popup's result while a popup is open and
     * true otherwise, so the trade screen consumes all keys.
     */
    private boolean handleTradeKey(int key) {
        // Any key except 16776977 cancels the detail view. Key 16776978 is spent on that alone;
        // other keys go on to their normal action.
        if (this.confirmPending && key != 16776977) {
            this.confirmPending = false;
            if (key == 16776978) {
                return true;
            }
        }
        if (this.needsRedraw && this.inputHandler != null) {
            return this.inputHandler.handleKey(key);
        }
        switch (key) {
            // Key 42 flips between the two pages. Entering page 1 puts the cursor on the bag row,
            // and returning to page 0 stops the tab blink.
            case 42: {
                this.needsRedraw = false;
                if (this.tradePage == 1) {
                    this.offerChanged = false;
                    this.tradePage = 0;
                    this.cursorPane = 0;
                    return true;
                }
                this.tradePage = 1;
                this.cursorPane = 1;
                return true;
            }
            // Up and down only change panes on page 1, since page 0 has a single row.
            case 16776961: {
                if (this.tradePage == 1) {
                    this.cursorPane = 0;
                }
                return true;
            }
            case 16776962: {
                if (this.tradePage == 1) {
                    this.cursorPane = 1;
                }
                return true;
            }
            // Moves left on the current row, stopping at index 0. Each cursor is stored back into
            // a byte field.
            case 16776963: {
                this.needsRedraw = false;
                switch (this.tradePage) {
                    case 0: {
                        this.hero.partnerCursor = (byte) (this.hero.partnerCursor > 0 ? this.hero.partnerCursor - 1 : 0);
                        break;
                    }
                    case 1: {
                        switch (this.cursorPane) {
                            case 0: {
                                this.hero.offerCursor = (byte) (this.hero.offerCursor > 0 ? this.hero.offerCursor - 1 : 0);
                                return true;
                            }
                            case 1: {
                                this.hero.bagCursor = (byte) (this.hero.bagCursor > 0 ? this.hero.bagCursor - 1 : 0);
                                return true;
                            }
                        }
                        return true;
                    }
                }
                return true;
            }
            // Moves right, clamping the partner and offer cursors at slot 3 and the bag cursor at
            // index 35.
            case 16776964: {
                this.needsRedraw = false;
                switch (this.tradePage) {
                    case 0: {
                        this.hero.partnerCursor = (byte) (this.hero.partnerCursor < 3 ? this.hero.partnerCursor + 1 : 3);
                        break;
                    }
                    case 1: {
                        switch (this.cursorPane) {
                            case 0: {
                                this.hero.offerCursor = (byte) (this.hero.offerCursor < 3 ? this.hero.offerCursor + 1 : 3);
                                return true;
                            }
                            case 1: {
                                this.hero.bagCursor = (byte) (this.hero.bagCursor < 35 ? this.hero.bagCursor + 1 : 35);
                                return true;
                            }
                        }
                        return true;
                    }
                }
                return true;
            }
            // On page 0, select opens the detail view of the partner item. On page 1 it opens menu
            // 12 as a popup, recording in battlePhase whether the popup acts on an offer slot (91)
            // or a bag entry (90).
            case 16776965: {
                switch (this.tradePage) {
                    case 0: {
                        this.confirmPending = true;
                        return true;
                    }
                    case 1: {
                        switch (this.cursorPane) {
                            case 0: {
                                this.battlePhase = 91;
                                this.buildMenu(12);
                                this.needsRedraw = true;
                                return true;
                            }
                            case 1: {
                                this.battlePhase = 90;
                                this.buildMenu(12);
                                this.needsRedraw = true;
                                return true;
                            }
                        }
                        return true;
                    }
                }
                return true;
            }
            // Sends code 3625 and marks the player as confirmed, so "OK" appears next to the
            // page-1 tab label.
            case 16776976: {
                this.needsRedraw = false;
                this.connection.sendCode((short) 3625, (byte) 0);
                this.hero.ownStatus = 2;
                return true;
            }
            // These keys first just close an open detail view; otherwise they send code 3627 and
            // switch to state 5, leaving the trade screen.
            case 16776977:
            case 16776978: {
                if (this.confirmPending) {
                    this.confirmPending = false;
                    return true;
                }
                this.connection.sendCode((short) 3627, (byte) 0);
                GameCanvas.state = 5;
                return true;
            }
        }
        return true;
    }

    /**
     * Starts a trade with the named player. If bit 0 of flags is set and a name is given, or there
     * is no connection, it opens the accept prompt built from the name. Otherwise it sends the
     * stored partner name with code 20513 and then code 3627.
     */
    final void requestTrade(String name) {
        if (this.hero == null) {
            this.hero = new Hero();
        }
        if ((this.flags & 1L) != 0L && name != null || this.connection == null) {
            this.setTradeActive(true);
            this.hero.partnerName = name;
            // The "%s" placeholder in the prompt text is replaced with the partner name before the
            // dialog opens.
            this.showDialog(CharString.replace("[%s]\u8bf7\u6c42\u548c\u4f60\u8fdb\u884c\u4ea4\u6613\uff0c\u662f\u5426\u63a5\u53d7\uff1f", "%s", this.hero.partnerName), (byte) 0, (byte) 4, -1, screenWidth);
            // Hides the waiting overlay while the prompt is shown.
            this.finished = true;
            return;
        }
        this.connection.sendItemName(this.hero.partnerName, (short) 20513);
        this.connection.sendCode((short) 3627, (byte) 0);
    }

    /**
     * Handles a trade status code from the server. Code 0 shows a started-with message and hides
     * the waiting overlay. Any other code leaves the trade screen if it is open, shows the text
     * Messages gives for that code (if any), and sends code 3627 when a connection exists.
     */
    final void onTradeEvent(String name, short code) {
        switch (code) {
            case 0: {
                this.showMessage(CharString.replace("[%s]\u5f00\u59cb\u548c\u4f60\u8fdb\u884c\u4ea4\u6613\u3002", "%s", name));
                this.finished = true;
                return;
            }
        }
        if (GameCanvas.state == 24) {
            GameCanvas.state = 5;
        }
        String message;
        if ((message = Messages.forCode(code)) != null) {
            this.showMessage(message);
        }
        if (this.connection != null) {
            this.connection.sendCode((short) 3627, (byte) 0);
        }
    }

    /**
     * Adds an item to one side of the trade from a packet record starting at offset. Side 0 is the
     * partner's offer and side 1 is the player's own offer. markTradeReady runs even when packet
     * is null.
     */
    final void onRemoteItemAdded(byte[] packet, int offset, byte side) {
        // A partner-side change after either side has confirmed shows a notice so the player
        // checks the offer again.
        if (side == 0 && (this.hero.partnerStatus == 2 || this.hero.ownStatus == 2)) {
            this.showMessage("\u5bf9\u65b9\u66f4\u6539\u4e86\u4ea4\u6613\u7269\u54c1\uff0c\u8bf7\u67e5\u770b\u540e\uff0c\u91cd\u65b0\u786e\u8ba4\u4ea4\u6613\u3002");
        }
        this.markTradeReady();
        if (packet == null) {
            return;
        }
        int length = 0;
        switch (side) {
            case 0: {
                int slot = 0;
                // The record goes into the first empty partner slot only. If all four are full, it
                // is dropped.
                while (slot < 4) {
                    if (this.hero.partnerItems[slot].data[0] == 0) {
                        switch (packet[offset + 0]) {
                            case 65:
                            case 66:
                            case 67:
                            case 68:
                            case 72:
                            case 78:
                            case 82: {
                                // Record length depends on the type byte: 52 for this group, 36
                                // for type 69, 40 for type 71. Any other type returns without
                                // storing anything.
                                length = 52;
                                break;
                            }
                            case 69: {
                                length = 36;
                                break;
                            }
                            case 71: {
                                length = 40;
                                break;
                            }
                            default: {
                                return;
                            }
                        }
                        this.hero.partnerItems[slot].load(packet, offset, length);
                        this.offerChanged = true;
                        break;
                    }
                    ++slot;
                }
                break;
            }
            case 1: {
                int index = 0;
                // The player's own item is not copied. Instead the matching bag entry (indexes 0
                // to 35) is found and referenced by index.
                while (index < 36) {
                    // The type must match first, then selected byte ranges. An entry that fails to
                    // match moves the search on to the next index.
                    if (this.items[index].data[0] != 0 && packet[offset + 0] == this.items[index].data[0]) {
                        boolean matches = true;
                        switch (packet[offset + 0]) {
                            case 65:
                            case 66:
                            case 67:
                            case 68:
                            case 72:
                            case 78:
                            case 82: {
                                int pos = 1;
                                while (pos < 8) {
                                    if (packet[offset + pos] != this.items[index].data[pos]) {
                                        matches = false;
                                        break;
                                    }
                                    ++pos;
                                }
                                if (!matches) break;
                                pos = 30;
                                while (pos < 48) {
                                    if (packet[offset + pos] != this.items[index].data[pos]) {
                                        matches = false;
                                        break;
                                    }
                                    ++pos;
                                }
                                break;
                            }
                            case 69: {
                                // For type 69 the comparison skips byte 1, the count, so a stack
                                // matches whatever amount is offered.
                                int pos = 2;
                                while (pos < 4) {
                                    if (packet[offset + pos] != this.items[index].data[pos]) {
                                        matches = false;
                                        break;
                                    }
                                    ++pos;
                                }
                                if (!matches) break;
                                pos = 26;
                                while (pos < 32) {
                                    if (packet[offset + pos] != this.items[index].data[pos]) {
                                        matches = false;
                                        break;
                                    }
                                    ++pos;
                                }
                                break;
                            }
                            case 71: {
                                int pos = 1;
                                while (pos < 8) {
                                    if (packet[offset + pos] != this.items[index].data[pos]) {
                                        matches = false;
                                        break;
                                    }
                                    ++pos;
                                }
                                if (!matches) break;
                                pos = 30;
                                while (pos < 36) {
                                    if (packet[offset + pos] != this.items[index].data[pos]) {
                                        matches = false;
                                        break;
                                    }
                                    ++pos;
                                }
                                break;
                            }
                            default: {
                                return;
                            }
                        }
                        if (matches) {
                            int slot = 0;
                            while (slot < 4) {
                                if (this.hero.ownOffer[slot] == 0xFFFF) {
                                    if (packet[offset + 0] == 69) {
                                        // Packs the bag index with the packet's count byte. For
                                        // example, index 5 with count 3 gives 5 + 3 * 256 = 773.
                                        this.hero.ownOffer[slot] = (index & 0xff) + (packet[offset + 1] << 8);
                                        return;
                                    }
                                    // Non-69 items are always offered with a count of 1 (index +
                                    // 256).
                                    this.hero.ownOffer[slot] = (index & 0xff) + 256;
                                    return;
                                }
                                ++slot;
                            }
                            // The first matching bag entry ends the search, even when no free
                            // offer slot was found.
                            return;
                        }
                    }
                    ++index;
                }
                break;
            }
        }
    }

    /**
     * Reverses onRemoteItemAdded: it finds the offered item matching the packet record, using the
     * same type-specific byte ranges, and clears it. Only the first match is removed.
     */
    final void onRemoteItemRemoved(byte[] packet, int offset, byte side) {
        if (side == 0 && (this.hero.partnerStatus == 2 || this.hero.ownStatus == 2)) {
            this.showMessage("\u5bf9\u65b9\u66f4\u6539\u4e86\u4ea4\u6613\u7269\u54c1\uff0c\u8bf7\u67e5\u770b\u540e\uff0c\u91cd\u65b0\u786e\u8ba4\u4ea4\u6613\u3002");
        }
        this.markTradeReady();
        if (packet == null) {
            return;
        }
        switch (side) {
            case 0: {
                int slot = 0;
                while (slot < 4) {
                    // A removed slot keeps type 0, which never equals a real type, so emptied
                    // slots are not matched again.
                    if (packet[offset + 0] == this.hero.partnerItems[slot].data[0]) {
                        boolean matches = true;
                        switch (packet[offset + 0]) {
                            case 65:
                            case 66:
                            case 67:
                            case 68:
                            case 72:
                            case 78:
                            case 82: {
                                int pos = 1;
                                while (pos < 8) {
                                    if (packet[offset + pos] != this.hero.partnerItems[slot].data[pos]) {
                                        matches = false;
                                        break;
                                    }
                                    ++pos;
                                }
                                if (!matches) break;
                                pos = 30;
                                while (pos < 48) {
                                    if (packet[offset + pos] != this.hero.partnerItems[slot].data[pos]) {
                                        matches = false;
                                        break;
                                    }
                                    ++pos;
                                }
                                break;
                            }
                            case 69: {
                                int pos = 2;
                                while (pos < 4) {
                                    if (packet[offset + pos] != this.hero.partnerItems[slot].data[pos]) {
                                        matches = false;
                                        break;
                                    }
                                    ++pos;
                                }
                                if (!matches) break;
                                pos = 26;
                                while (pos < 32) {
                                    if (packet[offset + pos] != this.hero.partnerItems[slot].data[pos]) {
                                        matches = false;
                                        break;
                                    }
                                    ++pos;
                                }
                                break;
                            }
                            case 71: {
                                int pos = 1;
                                while (pos < 8) {
                                    if (packet[offset + pos] != this.hero.partnerItems[slot].data[pos]) {
                                        matches = false;
                                        break;
                                    }
                                    ++pos;
                                }
                                if (!matches) break;
                                pos = 30;
                                while (pos < 36) {
                                    if (packet[offset + pos] != this.hero.partnerItems[slot].data[pos]) {
                                        matches = false;
                                        break;
                                    }
                                    ++pos;
                                }
                                break;
                            }
                            default: {
                                return;
                            }
                        }
                        if (matches) {
                            int pos = 0;
                            // Clears all 52 bytes, the largest record length, so no bytes from a
                            // longer record stay behind.
                            while (pos < 52) {
                                this.hero.partnerItems[slot].data[pos] = 0;
                                ++pos;
                            }
                            this.offerChanged = true;
                            return;
                        }
                    }
                    ++slot;
                }
                break;
            }
            case 1: {
                int slot = 0;
                while (slot < 4) {
                    // Own offers are compared through the bag entry they point at, since the offer
                    // holds only an index and count.
                    if (this.hero.ownOffer[slot] != 0xFFFF) {
                        int index = this.hero.ownOffer[slot] & 0xff;
                        if (packet[offset + 0] == this.items[index].data[0]) {
                            boolean matches = true;
                            switch (packet[offset + 0]) {
                                case 65:
                                case 66:
                                case 67:
                                case 68:
                                case 72:
                                case 78:
                                case 82: {
                                    int pos = 1;
                                    while (pos < 8) {
                                        if (packet[offset + pos] != this.items[index].data[pos]) {
                                            matches = false;
                                            break;
                                        }
                                        ++pos;
                                    }
                                    if (!matches) break;
                                    pos = 30;
                                    while (pos < 48) {
                                        if (packet[offset + pos] != this.items[index].data[pos]) {
                                            matches = false;
                                            break;
                                        }
                                        ++pos;
                                    }
                                    break;
                                }
                                case 69: {
                                    int pos = 2;
                                    while (pos < 4) {
                                        if (packet[offset + pos] != this.items[index].data[pos]) {
                                            matches = false;
                                            break;
                                        }
                                        ++pos;
                                    }
                                    if (!matches) break;
                                    pos = 26;
                                    while (pos < 32) {
                                        if (packet[offset + pos] != this.items[index].data[pos]) {
                                            matches = false;
                                            break;
                                        }
                                        ++pos;
                                    }
                                    break;
                                }
                                case 71: {
                                    int pos = 1;
                                    while (pos < 8) {
                                        if (packet[offset + pos] != this.items[index].data[pos]) {
                                            matches = false;
                                            break;
                                        }
                                        ++pos;
                                    }
                                    if (!matches) break;
                                    pos = 30;
                                    while (pos < 36) {
                                        if (packet[offset + pos] != this.items[index].data[pos]) {
                                            matches = false;
                                            break;
                                        }
                                        ++pos;
                                    }
                                    break;
                                }
                                default: {
                                    return;
                                }
                            }
                            if (matches) {
                                // Resetting to 0xFFFF frees the offer slot; the bag entry itself
                                // is left unchanged.
                                this.hero.ownOffer[slot] = 0xFFFF;
                                return;
                            }
                        }
                    }
                    ++slot;
                }
                break;
            }
        }
    }

    /**
     * Applies the server's trade result. 0 completes the trade and 1 records that the partner has
     * confirmed. Any other result is ignored.
     */
    final void handleTradeConfirm(byte result) {
        switch (result) {
            case 0: {
                this.showMessage("\u4ea4\u6613\u6210\u529f\uff01");
                this.offerChanged = true;
                int slot = 0;
                while (slot < 4) {
                    // First removes everything the player gave from the bag, using each offer's
                    // packed index and count.
                    if (this.hero.ownOffer[slot] != 0xFFFF) {
                        int index = this.hero.ownOffer[slot] & 0xff;
                        if (this.items[index].data[0] == 69) {
                            byte owned = this.items[index].data[1];
                            byte given;
                            // A stack given in full is cleared. For example, owned 10 and given 10
                            // clears the entry, while owned 10 and given 3 leaves 7.
                            if ((given = (byte) (this.hero.ownOffer[slot] >> 8 & 0xff)) >= owned) {
                                int pos = 0;
                                while (pos < 52) {
                                    this.items[index].data[pos] = 0;
                                    ++pos;
                                }
                                --this.itemCount;
                            } else {
                                this.items[index].data[1] = (byte) (owned - given);
                            }
                        } else {
                            int pos = 0;
                            while (pos < 52) {
                                this.items[index].data[pos] = 0;
                                ++pos;
                            }
                            --this.itemCount;
                        }
                    }
                    ++slot;
                }
                slot = 0;
                // Then adds each non-empty partner item as a full 52-byte record through
                // onItemReceived.
                while (slot < 4) {
                    if (this.hero.partnerItems[slot].data[0] != 0) {
                        this.onItemReceived(1, this.hero.partnerItems[slot].data, 0, 52);
                    }
                    ++slot;
                }
                // Money moves both ways at once. For example, 500 held, 100 offered and 40
                // received leaves 440.
                this.world.player.money = this.world.player.money - this.hero.ownMoney + this.hero.partnerMoney;
                // Ends the trade only after the bag and money are updated.
                this.setTradeActive(false);
                return;
            }
            case 1: {
                this.showMessage("\u5bf9\u65b9\u5df2\u786e\u5b9a\u4ea4\u6613\uff0c\u7b49\u5f85\u4f60\u7684\u786e\u8ba4\u3002");
                // Shows "OK" beside the page-0 tab label until the trade completes or is reset.
                this.hero.partnerStatus = 2;
                return;
            }
        }
    }
}
