/*
 * Draws and handles the inventory-side screens of the game on a MIDP Canvas: a numeric amount
 * dialog, the item shop and black shop, popup action menus and a 2×6 item slot grid. Static fields
 * (state, width, height, graphics, painter) decide which screen is active and where it draws.
 * Instance fields hold the 36-slot bag, the equipment slots, 24 shop slots, several cursors and
 * the six quick-bar binds. Opening a shop clears the shop slots, builds a popup with buildMenu,
 * sends a request through sendCommand and switches state, and loadItems later fills the slots from
 * the reply packet. buyItem may open the amount dialog, whose confirm key in handleAmountKey sends
 * the typed amount to the server according to state. applyItemUpdate shrinks or clears bag slots
 * named in an incoming packet.
 */
package engine;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import struct.Hero;

/**
 * 游戏画布 - 主游戏类
 * 负责绘制界面与处理按键输入
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static boolean ready;
    public static int frameNo;

    // ========== 字体 ==========
    public static final Font bold = Font.getFont(0, 1, 0);
    public static final Font small = Font.getFont(0, 0, 8);
    /**
     * This must stay below small, because static fields initialise in text order; if it came first
     * it would copy a null reference and fontHeight would throw during class loading.
     */
    public static final Font defaultFont = GameCanvas.small;
    /**
     * This is computed once at class load. drawInputDialog uses it to place the footer line and
     * the input box under the title.
     */
    public static final int fontHeight = GameCanvas.defaultFont.getHeight();

    // 静态单例
    public static GameCanvas instance;

    /**
     * handleAmountKey sends trade, equip and bank amounts through this.
     */
    GameConnection connection;
    /**
     * drawShop and buyItem read world.player.gold from this, so it must be set before a shop is
     * shown.
     */
    SpriteManager world;
    /**
     * drawInputDialog checks this for null before each use, but drawShop does not, so the shop
     * screen needs it set first.
     */
    public static UiSprites painter;              // 高层UI绘图
    /**
     * buildMenu creates this on first use and resets it on every later build. Its selected index
     * picks the branch in handleAmountKey and the action code that handleMenuKey2 runs.
     */
    LinearLayout inputHandler;                    // 弹出菜单

    static Graphics graphics;              // 当前帧图形上下文

    // ========== 图像 ==========
    public static Image[] buttonImages = new Image[4];
    public static Image[] icons = new Image[6];
    /**
     * Item.draw receives this as the background of each shop cell.
     */
    static Image cellBackground;

    /**
     * trainSkill reads column 0 of a row and sends it only when it is below 255.
     */
    private short[][] pageItems;           // 多页菜单数据

    /**
     * handleAmountKey dispatches its confirm key on this value. The shops set 8 or 20, and the
     * back key in handleMenuKey2 sets 5.
     */
    public static int state;
    public static int width;
    public static int height;

    /**
     * While this is true, handleMenuKey2 moves the popup selection instead of the grid cursor.
     * Horizontal moves and unhandled keys clear it.
     */
    public boolean needsRedraw;             // 弹出菜单是否打开
    /**
     * buildMenu branches on this for menus 3 and 12, and sets it to -1 when it matches no known
     * sub-type.
     */
    private int battlePhase;                // 当前菜单的子类型 (NPC 类型, 90/91=交易面板)
    /**
     * applyItemUpdate removes nothing while this is 0, and lowers it by one for each slot it
     * clears.
     */
    public int itemCount;
    /**
     * Every loop walks indexes 0..35 and reads data[0] directly, so all 36 entries must be
     * non-null.
     */
    Item[] items;                           // 背包 36 格
    public int inventoryCursor;             // 选中的物品cursor
    Item[] equipment;                       // 装备格
    /**
     * Digit keys build this value. handleAmountKey always keeps it at or below amount.
     */
    public int amountIndex;                 // 输入框中的数量
    public boolean inputMode;               // 数量输入框是否打开
    /**
     * buyItem sets this to the smaller of the shop stack and the bag's free room, for example 4
     * when 96 are already held.
     */
    public int amount;                      // 可输入的最大数量
    /**
     * This ranges from 0 to 23. Values 0-11 are shop page one and 12-23 are page two.
     */
    public int cursor;                      // 商店选中格
    public int bankCursor;                  // 0=存钱, 1=取钱
    /**
     * loadItems caps this at 24, and drawShop shows it top right.
     */
    private int itemCount2;                 // 商店商品数量
    Item[] extraItems;                      // 商店商品列表
    long clock;
    long lastAnimTime;
    /**
     * consumeTimedItem refreshes this from getKeyLevel after it uses an item.
     */
    private int gold2 = 0;                  // 内丹数量缓存
    private boolean onBagTab;               // false=背包, true=仓库
    public int bagCursor;
    public int craftCursor;
    public int[] binds;                     // 快捷栏 6 格: 低 8 位=背包格, 高位=数量
    public boolean needsRedraw2;
    Hero hero;

    /**
     * Draws a 120×70 dialog with the typed amount, a blinking caret and, when small enough, the
     * allowed maximum beside the title. It only paints and reads amountIndex and amount; it
     * changes no state.
     */
    private void drawInputDialog() {
        int dialogW = 120;
        int dialogH = 70;
        // Centres the dialog horizontally; with a width of 176, x is 28.
        int x = (width - dialogW) >> 1;
        int y = 40;
        int unused = 0;

        drawFramedRect(x, y, dialogW, dialogH, 0, 16777215);
        UiSprites.drawBaselineString(graphics, "请输入数量", (width >> 1) - 16, y + 2, 16777215, defaultFont);

        UiSprites.drawBaselineString(graphics, "确定OK   取消C", width >> 1, (y + dialogH - 2) - fontHeight, 16777215, defaultFont);

        int inputH = fontHeight + 2;
        drawFramedRect(x + 14, y + 2 + inputH, dialogW - 28, 14, -1, 16777215);

        // The absolute value is shown so that the digit-width table below always gets a
        // non-negative number.
        int inputDigit = Math.abs(amountIndex);
        // 根据输入位数调整右边距
        int margin;
        // Each extra decimal digit lowers the margin by 4. The number is drawn from x+margin and
        // the caret sits at x+120-margin, so the span between them grows by 8 per digit and stays
        // centred on x+60. For 123, the margin is 48, the number starts at x+48 and the caret is
        // at x+72.
        if (inputDigit < 10) margin = 56;
        else if (inputDigit < 100) margin = 52;
        else if (inputDigit < 1000) margin = 48;
        else if (inputDigit < 10000) margin = 44;
        else if (inputDigit < 100000) margin = 40;
        else if (inputDigit < 1000000) margin = 36;
        else if (inputDigit < 10000000) margin = 32;
        else if (inputDigit < 100000000) margin = 28;
        else if (inputDigit < 1000000000) margin = 24;
        else margin = 20;

        // 光标闪烁
        if (System.currentTimeMillis() % 1000L < 500L && painter != null) {
            painter.drawFrame(graphics, 17, x + dialogW - margin, y + 2 + inputH + 3);
        }
        if (painter != null) {
            painter.drawScore(graphics, x + margin, y + 2 + inputH + 3, inputDigit);
        }

        // The maximum is drawn beside the title only when it is 100 or less.
        int num2 = Math.abs(this.amount);
        if (num2 < 101 && painter != null) {
            String label = "请输入数量";
            int labelW = defaultFont.stringWidth(label);
            // Title width plus 32 px for the two side frames is centred in the dialog. Frames 25
            // and 26 sit 27 px apart, with the number 8 px past the title.
            int extraOffset = (dialogW - (labelW + 32)) >> 1;
            int px = x + extraOffset + 2;

            painter.drawFrame(graphics, 25, px + labelW, y + 5);
            painter.drawFrame(graphics, 26, px + labelW + 27, y + 5);
            painter.drawScore(graphics, px + labelW + 8, y + 7, num2);
        }
    }

    /**
     * Handles keys while the amount dialog is open. It returns false only for keys it does not
     * handle, so the caller can route them elsewhere.
     */
    private boolean handleAmountKey(int key) {
        switch (key) {
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                // A digit is appended only while the value is below the maximum, then the result
                // is clamped. With amount 50, typing 4 then 7 gives 47, and typing 3 next gives
                // 473, which is clamped to 50.
                if (amountIndex < this.amount) {
                    amountIndex = key - 48 + amountIndex * 10;
                }
                if (amountIndex > this.amount) {
                    amountIndex = this.amount;
                }
                break;
            // These two codes are consumed with no effect, so they do not reach other handlers
            // while the dialog is open.
            case 16776961:
            case 16776962:
                break;
            // Drops the last digit, so 473 becomes 47.
            case 16776963:
                amountIndex /= 10;
                break;
            // Fills in the full maximum at once.
            case 16776964:
                amountIndex = this.amount;
                break;
            // Confirm key: acts on the current screen given by state, then always closes the
            // dialog below.
            case 16776965:
                switch (state) {
                    case 12:
                        if (items[craftCursor].data[0] != 0) {
                            // 255 serves as the "not yet bound" marker, because real slot indexes
                            // stay below 36.
                            int boundSlot = 255;
                            for (int j = 0; j < 6; j++) {
                                // The low 8 bits of a bind hold the bag slot, so an item already
                                // on the quick bar is not added a second time.
                                if (craftCursor == (binds[j] & 255)) {
                                    boundSlot = j;
                                    break;
                                }
                            }

                            if (boundSlot == 255) {
                                for (int j = 0; j < 6; j++) {
                                    // 65535 marks an empty quick-bar entry, and only the first
                                    // empty entry is considered. Only type-69 items are stored
                                    // there, with the amount above bit 8: slot 5 with amount 3 is
                                    // stored as 5 + 768 = 773.
                                    if (binds[j] == 65535) {
                                        if (items[craftCursor].data[0] == 69) {
                                            binds[j] = craftCursor + (amountIndex << 8);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    case 24:
                        // Sub-type 90 is the trade panel. Entry 0 offers the item at hero.slot and
                        // entry 1 sends a money amount.
                        if (battlePhase == 90) {
                            switch (inputHandler.selected) {
                                case 0:
                                    if (items[hero.slot].data[0] != 0) {
                                        byte[] usePacket = new byte[12];
                                        byte selectNum = (byte) amountIndex;
                                        if (items[hero.slot].data[0] == 69 && selectNum > 0) {
                                            // If hero.slot matches the low byte of any of the four
                                            // equipped entries, the dialog closes and nothing is
                                            // sent.
                                            for (int i = 0; i < 4; i++) {
                                                if (hero.slot == (hero.equipped[i] & 255)) {
                                                    inputMode = false;
                                                    return true;
                                                }
                                            }
                                            items[hero.slot].formatDigits(usePacket, selectNum);
                                        }

                                        // When formatDigits was skipped the buffer is still all
                                        // zero, so no empty packet goes to sendEquip.
                                        if (usePacket[0] != 0) {
                                            connection.sendEquip(usePacket);
                                        }
                                    }
                                    break;
                                case 1:
                                    // Unlike the other branches, this one also sends an amount of
                                    // zero.
                                    if (amountIndex >= 0) {
                                        connection.sendValue((short) 3628, amountIndex);
                                    }
                                    break;
                            }
                        }
                        break;
                    // This is the shop purchase. A positive amount calls useSkillSlot with the
                    // shop cursor, the same call buyItem makes for items that do not stack.
                    case 8:
                        switch (inputHandler.selected) {
                            case 0:
                                if (amountIndex > 0) {
                                    useSkillSlot((short) cursor);
                                }
                                break;
                        }
                        break;
                    // Bag screen: entries 0, 2 and 3 pass the bag cursor with flag 0. Entry 1 has
                    // no action here.
                    case 7:
                        switch (inputHandler.selected) {
                            case 0:
                                if (amountIndex > 0) {
                                    useItemAt((short) inventoryCursor, (byte) 0);
                                }
                                break;
                            case 2:
                                if (amountIndex > 0) {
                                    useItem((short) inventoryCursor, 0);
                                }
                                break;
                            case 3:
                                if (amountIndex > 0) {
                                    sendUseItem((short) inventoryCursor, 0);
                                }
                                break;
                        }
                        break;
                    // Storage screen: with onBagTab set, actions use bagCursor and flag 1;
                    // otherwise they use inventoryCursor and flag 0. Entry 0 calls sendBagItem or
                    // sendStoreItem to match.
                    case 21:
                        if (onBagTab) {
                            switch (inputHandler.selected) {
                                case 0:
                                    if (amountIndex > 0) {
                                        sendBagItem(bagCursor);
                                    }
                                    break;
                                case 1:
                                    if (amountIndex > 0) {
                                        useItemAt((short) bagCursor, (byte) 1);
                                    }
                                    break;
                                case 2:
                                    if (amountIndex > 0) {
                                        useItem((short) bagCursor, 1);
                                    }
                                    break;
                                case 3:
                                    if (amountIndex > 0) {
                                        sendUseItem((short) bagCursor, 1);
                                    }
                                    break;
                            }
                        } else {
                            switch (inputHandler.selected) {
                                case 0:
                                    if (amountIndex > 0) {
                                        sendStoreItem(inventoryCursor);
                                    }
                                    break;
                                case 1:
                                    if (amountIndex > 0) {
                                        useItemAt((short) inventoryCursor, (byte) 0);
                                    }
                                    break;
                                case 2:
                                    if (amountIndex > 0) {
                                        useItem((short) inventoryCursor, 0);
                                    }
                                    break;
                                case 3:
                                    if (amountIndex > 0) {
                                        sendUseItem((short) inventoryCursor, 0);
                                    }
                                    break;
                            }
                        }
                        break;
                    // Bank: bankCursor 0 sends message 1020 and 1 sends 1019. Any other cursor
                    // value, or a zero amount, sends nothing.
                    case 14:
                        if (amountIndex > 0) {
                            if (bankCursor == 0) {
                                connection.sendValue((short) 1020, amountIndex);
                            } else if (bankCursor == 1) {
                                connection.sendValue((short) 1019, amountIndex);
                            }
                        }
                        break;
                }
                // The dialog closes after every confirm, even when the checks above sent nothing.
                inputMode = false;
                break;
            // These keys delete digits until the value is 0, then the next press closes the
            // dialog: 47, then 4, then 0, then closed.
            case 16776977:
            case 16776978:
                if (amountIndex > 0) {
                    amountIndex /= 10;
                    break;
                } else {
                    inputMode = false;
                    break;
                }
            default:
                return false;
        }
        return true;
    }

    /**
     * Removes or shrinks the bag entry that matches an item record in a packet. It handles only
     * type 0 or 1, and at most one slot per call.
     */
    final void applyItemUpdate(int type, byte[] data, int offset, int end) {
        int base = offset;
        if (data != null) {
            if (type <= 1) {
                // These are two 12-byte signatures: a0 describes the packet item and a1 each bag
                // candidate. They are compared byte by byte below.
                byte[] a0 = new byte[12];
                byte[] a1 = new byte[12];
                for (int k = 0; k < 12; k++) {
                    a0[k] = 0;
                    a1[k] = 0;
                }

                Item cursorItem = new Item();
                // 从packet创建物品項目
                cursorItem.load(data, offset, end);

                if (itemCount > 0) {
                    // At least 36 bytes must follow the offset; otherwise the method leaves the
                    // bag unchanged. The item code is read as a short at offset+30.
                    if (base + 36 > end) return;
                    int code = GameConnection.readShort(data, offset + 30);

                    // Both signatures are built with the same second argument of 0, so packet and
                    // bag items are formatted alike before comparison.
                    cursorItem.formatDigits(a0, (byte) 0);
                    for (int i = 0; i < 36; i++) {
                        // Only bag slots whose type byte equals the packet's type byte are
                        // checked.
                        if (items[i].data[0] == data[base]) {
                            switch (data[base]) {
                                case 69: {
                                    // 可叠加物品: 扣除数量, 扣完则清空该格
                                    if (code == items[i].code) {
                                        int newNum2 = items[i].data[1];
                                        int newNum3 = data[base + 1];
                                        int remaining = newNum2 - newNum3;
                                        if (remaining <= 0) {
                                            for (int j = 0; j < 52; j++) {
                                                items[i].data[j] = 0;
                                            }
                                            itemCount--;
                                            return;
                                        }
                                        items[i].data[1] = (byte) remaining;
                                        return;
                                    }
                                    break;
                                }
                                case 65:
                                case 66:
                                case 67:
                                case 68:
                                case 71:
                                case 72:
                                case 78:
                                case 82:
                                    // Other types match when all 12 signature bytes are equal.
                                    boolean isSame = true;
                                    items[i].formatDigits(a1, (byte) 0);
                                    for (int k = 0; k < 12; k++) {
                                        if (a0[k] != a1[k]) {
                                            isSame = false;
                                            break;
                                        }
                                    }

                                    if (isSame) {
                                        // For types other than 71, the first of the 10 equipment
                                        // slots that sameItem pairs with this bag item is cleared
                                        // as well.
                                        if (data[base] != 71) {
                                            for (int k = 0; k < 10; k++) {
                                                if (Item.sameItem(equipment[k], items[i])) {
                                                    for (int j = 0; j < 52; j++) {
                                                        equipment[k].data[j] = 0;
                                                    }
                                                    break;
                                                }
                                            }
                                        }

                                        for (int j = 0; j < 52; j++) {
                                            items[i].data[j] = 0;
                                        }
                                        // The method returns after the first removal, so duplicate
                                        // matching slots stay until another packet arrives.
                                        itemCount--;
                                        return;
                                    } else {
                                        // a1 is zeroed again before the next candidate slot is
                                        // formatted into it.
                                        for (int j = 0; j < 12; j++) {
                                            a1[j] = 0;
                                        }
                                        break;
                                    }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the regular shop. It creates or clears the 24 shop slots, resets the count and cursor,
     * builds the buy/back popup (menu 6) and sends request 83. The list stays empty until
     * loadItems handles the reply.
     */
    public final void openItemShop() {
        if (extraItems == null) {
            extraItems = new Item[24];
            for (int i = 0; i < 24; i++) {
                extraItems[i] = new Item();
            }
        } else {
            for (int i = 0; i < 24; i++) {
                extraItems[i].clear();
            }
        }
        itemCount2 = 0;
        cursor = 0;
        buildMenu(6);
        sendCommand((short) 83, (byte) 0);
        state = 8;
    }

    /**
     * Does the same as openItemShop, but uses menu 16, request 87 and state 20. drawShop reads
     * state 20 to choose its title.
     */
    public final void openBlackShop() {
        if (extraItems == null) {
            extraItems = new Item[24];
            for (int i = 0; i < 24; i++) {
                extraItems[i] = new Item();
            }
        } else {
            for (int i = 0; i < 24; i++) {
                extraItems[i].clear();
            }
        }
        itemCount2 = 0;
        cursor = 0;
        state = 20;
        buildMenu(16);
        sendCommand((short) 87, (byte) 0);
    }

    /**
     * Draws one 12-cell page of the shop, the player's gold, the item count, page markers and
     * details of the item under the cursor.
     */
    private void drawShop() {
        drawBackground();
        int unused = 0;
        // The grid is 6 cells of 20 px, which makes it 120 px wide, centred on screen.
        int x = (width - 120) >> 1;
        drawSlotGrid(x, 22, 14130530, 11556878, cursor);

        int index = 0;
        int num = 1;
        // Cursors 12-23 show the second page: drawing starts at shop slot 12 and the page number
        // reads 2.
        if (cursor > 11) {
            index = 12;
            num = 2;
        }

        UiSprites.drawBaselineString(graphics, state == 20 ? "黑店" : "商店", width >> 1, 4, 16777215, defaultFont);
        // Draws the page number, frame 3, then the fixed page total of 2 at the bottom centre.
        painter.drawNumber(graphics, (width - 24) >> 1, height - 12, num);
        painter.drawFrame(graphics, 3, ((width - 24) >> 1) + 9, height - 11);
        painter.drawNumber(graphics, ((width - 24) >> 1) + 16, height - 12, 2);

        painter.drawFrame(graphics, 12, 6, 6);
        painter.drawNumber(graphics, 16, 6, (int) world.player.gold);
        painter.drawNumber(graphics, width - 24, 6, itemCount2);

        for (int i = 0; i < 12; i++) {
            // Column is i%6 and row is i/6. Invalid slots are left as bare grid cells.
            if (index + i < 24 && extraItems[i + index].isValid()) {
                extraItems[i + index].draw(graphics, cellBackground, x + 2 + i % 6 * 20, 24 + i / 6 % 2 * 20);
                // Stackable type-69 items also show their count from data[1].
                if (extraItems[i + index].data[0] == 69) {
                    painter.drawNumber(graphics, x + i % 6 * 20 - 1, 24 + i / 6 % 4 * 20, extraItems[i + index].data[1]);
                }
            }
        }

        // Frame 15 appears only on page two and frame 16 only on page one, at the top and bottom
        // of the grid's right edge.
        if (cursor > 11) {
            painter.drawFrame(graphics, 15, x + 113, 24);
        }
        if (cursor < 12) {
            painter.drawFrame(graphics, 16, x + 113, 59);
        }

        drawItemInfo(6, 68, extraItems[cursor], false, true);
        // The arrow points at the centre of the selected cell. /6%2 maps page-two cursors onto the
        // same two rows.
        painter.drawArrowRight(graphics, x + cursor % 6 * 20 + 10, 34 + cursor / 6 % 2 * 20);
    }

    /**
     * Shop key handling. It always returns true, so every key is consumed here.
     */
    private boolean handleMenuKey2(int key) {
        switch (key) {
            // With the popup open, the selected entry's action code is run. Otherwise the popup
            // opens with its first entry selected.
            case 100:
            case 16776965:
                if (needsRedraw) {
                    inputHandler.runAction(inputHandler.codes[inputHandler.selected]);
                } else {
                    needsRedraw = true;
                    inputHandler.selected = 0;
                }
                break;
            case 16776961:
                if (needsRedraw) {
                    // Popup selection moves back one and stops at 0. The grid cursor moves back a
                    // row of 6 unless it is already in the first row.
                    int n = inputHandler.selected;
                    inputHandler.selected = n > 0 ? n - 1 : 0;
                } else {
                    cursor = cursor > 5 ? cursor - 6 : cursor;
                }
                break;
            case 16776962:
                if (needsRedraw) {
                    int n = inputHandler.selected;
                    inputHandler.selected = n < inputHandler.count - 1 ? n + 1 : inputHandler.count - 1;
                } else {
                    // The cursor moves forward a row only below 18, so 14 goes to 20 (onto page
                    // two) while 20 stays put.
                    cursor = cursor < 18 ? cursor + 6 : cursor;
                }
                break;
            case 16776963:
                needsRedraw = false;
                // Stops at 0. Moving from 12 to 11 switches the display back to page one.
                cursor = cursor > 0 ? cursor - 1 : cursor;
                break;
            case 16776964:
                needsRedraw = false;
                cursor = cursor < 23 ? cursor + 1 : cursor;
                break;
            case 16776977:
            case 16776978:
                // The first back press closes the popup, and a second press leaves the shop by
                // setting state 5.
                if (needsRedraw) {
                    needsRedraw = false;
                } else {
                    state = 5;
                }
                break;
            default:
                needsRedraw = false;
                break;
        }
        return true;
    }

    /**
     * Buys the item under the shop cursor when the player's gold covers parseAmount. Stackables
     * open the amount dialog; other items go straight to useSkillSlot.
     */
    public final void buyItem() {
        if (extraItems[cursor].parseAmount() > world.player.gold) {
            showMessage("你的钱不够！");
            onNotEnoughMoney();
            needsRedraw = false;
        } else {
            if (extraItems[cursor].data[0] == 69) {
                int count = 0;
                StringBuffer sb = new StringBuffer();
                int findCode = extraItems[cursor].code;

                // Only the first bag slot holding a type-69 item with the same code is counted.
                for (int i = 0; i < 36; i++) {
                    if (items[i].data[0] == 69 && findCode == items[i].code) {
                        count = items[i].data[1];
                        break;
                    }
                }

                if (count >= 99) {
                    sb.append("背包中的");
                    sb.append(extraItems[cursor].parseName());
                    sb.append("已经装满");
                    showMessage(sb.toString());
                } else {
                    // 可叠加物品: 弹出数量输入框, 上限为背包剩余容量
                    int max = 99 - count;
                    inputMode = true;
                    amount = extraItems[cursor].data[1];
                    amount = amount > max ? max : amount;
                    amountIndex = amount;
                }
            } else {
                useSkillSlot((short) cursor);
            }
        }
    }

    /**
     * 从数据包加载商品列表
     *
     * @param count  商品数量
     * @param data   物品数据
     * @param offset 偏移量
     * @param end    数据结束位置
     */
    public final void loadItems(int count, byte[] data, int offset, int end) {
        int pos = offset;
        if (extraItems == null) {
            extraItems = new Item[24];
        } else {
            for (int i = 0; i < 24; i++) {
                extraItems[i].clear();
            }
        }

        if (count == 0) {
            return;
        }

        itemCount2 = Math.min(24, count);

        for (int i = 0; i < itemCount2; i++) {
            // The first byte of each record decides its length: 52 bytes for the listed types, 40
            // for 71 and 36 for 69. A record of types 69, 65 and 71 from offset 0 starts at 0, 36
            // and 88 and ends at 128.
            switch (data[pos]) {
                case 65:
                case 66:
                case 67:
                case 68:
                case 72:
                case 78:
                case 82:
                    // A record that would run past end stops loading. The records already read
                    // stay, and itemCount2 keeps the capped count.
                    if (pos + 52 > end) {
                        return;
                    }
                    extraItems[i].load(data, pos, 52);
                    pos += 52;
                    break;
                case 71:
                    if (pos + 40 <= end) {
                        extraItems[i].load(data, pos, 40);
                        pos += 40;
                    } else {
                        return;
                    }
                    break;
                case 69:
                    if (pos + 36 > end) {
                        return;
                    }
                    extraItems[i].load(data, pos, 36);
                    pos += 36;
                    break;
                // An unknown type byte ends loading at that point.
                default:
                    return;
            }
        }
    }

    /**
     * Asks the server to train the entry at the given pageItems row. The request is sent only
     * while getKeyLevel is positive; otherwise a message is shown.
     */
    private void trainSkill(short selected) {
        if (getKeyLevel() > 0) {
            if (pageItems[selected][0] < 255) {
                sendCommand((short) 1030, (byte) pageItems[selected][0]);
            }
        } else {
            showMessage("没有内丹，不能修炼法术！");
        }
    }

    public final void consumeTimedItem() {
        for (int i = 0; i < 36; i++) {
            // Only the first type-69 item of group 26 is used. It loses one from its count, or its
            // slot is removed when it was the last one.
            if (items[i].data[0] == 69 && items[i].getGroup() == 26) {
                if (items[i].data[1] > 1) {
                    items[i].data[1]--;
                } else {
                    removeItem((short) i);
                }
                break;
            }
        }

        // The cache is refreshed after the use, so it reflects the item just consumed.
        gold2 = getKeyLevel();
    }

    /**
     * Fills the popup for a screen index. reset runs first, so entries never pile up across calls.
     * Each code added here is what handleMenuKey2 later passes to runAction; for example, 338002
     * is entry 2 of menu 3 with sub-type 38.
     */
    private void buildMenu(int index) {
        if (inputHandler == null) {
            inputHandler = new LinearLayout(this, null);
        }

        inputHandler.reset();

        switch (index) {
            case 3:
                // Menu 3 depends on the current battlePhase sub-type.
                switch (battlePhase) {
                    case 0:
                        inputHandler.add(300001, "对话");
                        inputHandler.add(300002, "攻击");
                        inputHandler.add(300003, "交易");
                        inputHandler.add(300004, "组队");
                        inputHandler.add(300005, "交友");
                        return;
                    case 2:
                        inputHandler.add(302001, "对话");
                        inputHandler.add(302002, "组队");
                        inputHandler.add(302003, "删除");
                        inputHandler.add(302004, "返回");
                        return;
                    case 3:
                        inputHandler.add(303001, "配置");
                        inputHandler.add(303002, "回城");
                        inputHandler.add(303003, "自动");
                        inputHandler.add(303005, "排行");
                        inputHandler.add(303006, "附近");
                        inputHandler.add(303007, "退出");
                        return;
                    case 4:
                        inputHandler.add(304001, "复活");
                        return;
                    case 5:
                        inputHandler.add(305001, "返回");
                        inputHandler.add(305002, "修行榜");
                        inputHandler.add(305003, "富豪榜");
                        return;
                    case 17:
                        inputHandler.add(310001, "对话");
                        inputHandler.add(317002, "仓库");
                        inputHandler.add(317003, "钱庄");
                        inputHandler.add(3170014, "黑店");
                        return;
                    case 38:
                        inputHandler.add(338001, "对话");
                        inputHandler.add(338002, "交易");
                        inputHandler.add(338003, "组队");
                        inputHandler.add(338004, "交友");
                        return;
                    case 39:
                        inputHandler.add(339001, "对话");
                        inputHandler.add(339002, "位置");
                        inputHandler.add(339003, "交友");
                        return;
                    case 10:
                        inputHandler.add(310001, "对话");
                        return;
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                        inputHandler.add(310001, "对话");
                        inputHandler.add(311002, "交易");
                        return;
                    case 15:
                    case 16:
                        inputHandler.add(310001, "对话");
                        inputHandler.add(315002, "传送");
                        inputHandler.add(315003, "合成");
                        return;
                    default:
                        // An unknown sub-type leaves the popup empty and marks battlePhase as -1.
                        battlePhase = -1;
                        return;
                }
            case 4:
                inputHandler.add(400001, "装备");
                inputHandler.add(400002, "卸下");
                inputHandler.add(400003, "返回");
                return;
            case 5:
                inputHandler.add(500001, "使用");
                inputHandler.add(500002, "装备");
                inputHandler.add(500003, "出售");
                inputHandler.add(500004, "丢弃");
                inputHandler.add(500005, "返回");
                return;
            case 6:
                inputHandler.add(600001, "购买");
                inputHandler.add(600002, "返回");
                return;
            case 10:
                inputHandler.add(1000001, "放上");
                inputHandler.add(1000002, "取下");
                inputHandler.add(1000003, "取消");
                inputHandler.add(1000004, "合成");
                inputHandler.add(1000005, "属性");
                inputHandler.add(1000006, "返回");
                return;
            case 11:
                inputHandler.add(1100001, "取出");
                inputHandler.add(1100002, "使用");
                inputHandler.add(1100003, "出售");
                inputHandler.add(1100004, "丢弃");
                inputHandler.add(1100005, "属性");
                inputHandler.add(1100006, "返回");
                return;
            case 12:
                // Menu 12 is the trade panel, and only sub-types 90 and 91 fill it.
                switch (battlePhase) {
                    case 90:
                        inputHandler.add(1290001, "放上");
                        inputHandler.add(1290002, "出钱");
                        inputHandler.add(1290003, "属性");
                        inputHandler.add(1290004, "取消");
                        return;
                    case 91:
                        inputHandler.add(1291001, "取下");
                        inputHandler.add(1291002, "属性");
                        inputHandler.add(1291003, "取消");
                        return;
                    default:
                        battlePhase = -1;
                        return;
                }
            case 16:
                inputHandler.add(1600001, "购买");
                inputHandler.add(1600002, "返回");
                return;
            case 51:
                inputHandler.add(5100001, "存入");
                inputHandler.add(5100002, "使用");
                inputHandler.add(5100003, "出售");
                inputHandler.add(5100004, "丢弃");
                inputHandler.add(5100005, "属性");
                inputHandler.add(5100006, "返回");
                break;
        }
    }

    /**
     * 绘制界面背景与边框
     */
    final void drawBackground() {
        // Nothing is drawn when painter is null.
        if (painter != null) {
            painter.fillTiled(graphics, 0, 0, width, height);
            painter.drawBorderedPanel(graphics, 0, 0, width, height);
        }
    }

    /**
     * 绘制 2 行 × 6 列的物品格，并用红框标出选中格
     */
    final void drawSlotGrid(int baseX, int baseY, int emptyColor, int lineColor, int selectedIdx) {
        // The clip is reset to the full screen so that a clip left by earlier drawing cannot cut
        // the grid.
        graphics.setClip(0, 0, width, height);

        // Each of the 6 columns × 2 rows of 20 px cells is filled, then outlined, starting 1 px
        // below baseY.
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 2; j++) {
                graphics.setColor(emptyColor);
                graphics.fillRect(baseX + i * 20, baseY + 1 + j * 20, 20, 20);
                graphics.setColor(lineColor);
                graphics.drawRect(baseX + i * 20, baseY + 1 + j * 20, 20, 20);
            }
        }

        // A negative index skips the highlight. Index 14 maps to column 2, row 0, that is x =
        // baseX+40; the 20 px and inset 18 px rectangles together make a 2 px frame.
        if (selectedIdx >= 0) {
            graphics.setColor(16711680);
            graphics.drawRect(baseX + selectedIdx % 6 * 20, baseY + 1 + selectedIdx / 6 % 2 * 20, 20, 20);
            graphics.drawRect(baseX + selectedIdx % 6 * 20 + 1, baseY + 2 + selectedIdx / 6 % 2 * 20, 18, 18);
        }
    }
}
