/*
 * Draws the character panel and item details, and keeps the client's inventory in step with the
 * server. Item use, equip and skill requests build a 12-byte packet with Item.formatDigits, send
 * it through GameConnection, and record the request in mapData (slot, amount, source, opcode, time
 * sent). While that record holds a slot below the limit being checked, new requests are refused
 * for 10 seconds, or 30 for equip requests. Server replies arrive through onUseResult,
 * clearPending and the failure handlers. Each one checks mapData.opcode, applies the change to
 * items or bagItems, and resets the record to slot 65535 so the cooldown check no longer matches.
 * Items arriving from the server go through onItemReceived, which fills a free slot or merges into
 * an existing stack.
 */
package engine;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import struct.MapData;

/**
 * A game canvas that also implements Runnable; its static fields (graphics, painter, state, screen
 * size) are shared by every drawing and sending method below.
 */
public final class Screen extends Canvas
        implements Runnable {

    /**
     * Bold system font in the default (medium) size, used for the player name in paintPanel.
     */
    public static final Font boldFont;

    /**
     * Plain system font in the small size; defaultFont and fontHeight are derived from it.
     */
    public static final Font smallFont;

    public static final Font defaultFont;

    /**
     * Height of defaultFont, used as the vertical offset for the name line and for item info drawn
     * with an icon.
     */
    public static final int fontHeight;

    GameConnection connection;

    SpriteManager world;

    /**
     * Draws labels, counters and numbered frames; paintPanel checks it for null before the stat
     * block, but drawItemInfo and the selection frame use it without a check.
     */
    public static UiSprites painter;

    public static Graphics graphics;

    static Image cellBackground;

    /**
     * Selects the send path in useSkillSlot: 8 uses sendRaw and 20 uses sendRawAlt.
     */
    public static int state;

    public static boolean paused2;

    public static int screenWidth;

    public static int screenHeight;

    /**
     * While true, useItemAt returns without sending anything.
     */
    public boolean busy;

    /**
     * Number of occupied entries in items; onItemReceived increments it for a new slot (not for a
     * merge) and removeItem decrements it.
     */
    public int itemCount;

    /**
     * Main inventory of 36 slots; an entry whose data[0] is 0 counts as empty.
     */
    Item[] items;

    /**
     * Equipment entries (removeItem scans 10 of them), reached from the 3x3 panel grid through
     * slotOrder.
     */
    Item[] equipment;

    /**
     * Selected cell of the 3x3 equipment grid, 0 to 8; paintPanel highlights it and shows its
     * item's details.
     */
    public int mapIndex;

    /**
     * Count sent when a type-69 item is used; the item paths accept only 1 to 99 and send 0
     * otherwise.
     */
    public int amountIndex;

    /**
     * Value of clock at the last automatic item use; autoUseItem waits 5000 clock units after it.
     */
    private long lastAutoItemTime;

    private long lastAutoSkillTime;

    /**
     * Secondary slots used by useSkillSlot, 24 of them.
     */
    Item[] extraItems;

    /**
     * Record of the single pending server request; its slot, sentAt, amount, source and opcode
     * drive the cooldown checks and the reply handlers.
     */
    MapData mapData;

    public byte direction;

    public int gold;

    public long keyHeldSince;

    /**
     * Time base for the auto-use throttles; it is compared against the 5000 interval.
     */
    long clock;

    /**
     * Set by quickUse after it sends an equip request.
     */
    boolean dirtyFlag;

    private boolean autoItemEnabled;

    private boolean autoSkillEnabled;

    /**
     * Turns on both auto item and auto skill use, regardless of their separate flags.
     */
    public boolean autoMode;

    public boolean confirmPending;

    /**
     * Number of occupied bagItems entries; onUseResult decrements it when a bag slot is emptied.
     */
    public int bagCount;

    /**
     * Secondary item store of 24 slots, used when a request's source is 1.
     */
    public Item[] bagItems;

    public boolean ready;

    public static int frameNo;

    /**
     * Maps a grid cell index (0-8) to an index in equipment; quickUse also uses it to pick the
     * target slot for types 65 and 66.
     */
    public static final byte[] slotOrder;

    static {
        // MIDP font constants: face system (0), style bold (1), size medium (0).
        boldFont = Font.getFont(0, 1, 0);
        // Plain style (0), small size (8).
        smallFont = Font.getFont(0, 0, 8);
        defaultFont = smallFont;
        fontHeight = defaultFont.getHeight();
    }

    /**
     * 绘制物品详情
     */
    private void drawItemInfo(int x, int y, Item item, boolean hidePrice, boolean withIcon) {
        // Unknown item types fall to the default branch and return, so for them neither text nor
        // icon is drawn.
        if (item == null || !item.isValid()) return;
        // Moves the labels down by one font line when an icon is drawn; labels start at top + 16,
        // which is y, or y + fontHeight with an icon.
        int top = y + (withIcon ? fontHeight : 0) - 16;
        
        // data[0] is the item type and chooses the layout: one group of types shares the full stat
        // table, while 71 and 69 each have a short layout.
        switch (item.data[0]) {
        case 65:
        case 66:
        case 67:
        case 68:
        case 72:
        case 78:
        case 82:
        {
            // In this layout the bonus values sit at data[31..35], the requirement at
            // data[36..37], and min/max stat pairs at data[40..47].
            int mLife = item.data[31];
            int mAtkMax = item.data[32];
            int mDefMax = item.data[34];
            int mMdcMax = item.data[35];
            int mMacMax = item.data[33];
            // The remainder picks the requirement label (0 LV, 1 A, 2 M); the default "S" is
            // reached only when the byte is negative, because Java's % keeps the sign.
            int need_type = item.data[36] % 3;
            int need_who = item.data[37];
            int atkMin = item.data[40];
            int atkMax = item.data[41];
            int dfMin = item.data[42];
            int dfMax = item.data[43];
            int mdcMin = item.data[44];
            int mdcMax2 = item.data[45];
            int macMin = item.data[46];
            int macMax2 = item.data[47];
            long price = item.amount;
            
            // 属性标签
            painter.drawText(graphics, x, top + 16, "ATK");
            // Rows are 6 pixels apart; each counter is drawn 1 pixel below its label.
            painter.drawText(graphics, x, top + 22, "DEF");
            painter.drawText(graphics, x, top + 28, "MDC");
            painter.drawText(graphics, x, top + 34, "MAC");
            painter.drawText(graphics, x, top + 40, "+HP");

            painter.drawCounter(graphics, x + 19, top + 17, mdcMin);
            painter.drawFrame(graphics, 19, x + 32, top + 17);
            painter.drawCounter(graphics, x + 38, top + 17, mdcMax2);

            painter.drawCounter(graphics, x + 19, top + 23, atkMin);
            painter.drawFrame(graphics, 19, x + 32, top + 23);
            painter.drawCounter(graphics, x + 38, top + 23, atkMax);

            painter.drawCounter(graphics, x + 19, top + 29, macMin);
            painter.drawFrame(graphics, 19, x + 32, top + 29);
            painter.drawCounter(graphics, x + 38, top + 29, macMax2);

            painter.drawCounter(graphics, x + 19, top + 35, dfMin);
            painter.drawFrame(graphics, 19, x + 32, top + 35);
            painter.drawCounter(graphics, x + 38, top + 35, dfMax);

            painter.drawCounter(graphics, x + 28, top + 41, mLife);
            // The panel passes hidePrice as true, so its frame 12 and the price counter are left
            // out there.
            if (!hidePrice) {
                painter.drawFrame(graphics, 12, x, top + 47);
            }
            if (!hidePrice) {
                // amount is a long and is narrowed to int for the counter.
                painter.drawCounter(graphics, x + 24, top + 49, (int)price);
            }

            painter.drawText(graphics, x + 58, top + 16, "+MP");
            painter.drawText(graphics, x + 58, top + 22, "+HIT");
            painter.drawText(graphics, x + 58, top + 28, "+SKILL");
            painter.drawText(graphics, x + 58, top + 34, "+SPEED");
            painter.drawText(graphics, x + 58, top + 41, "NEED");
            painter.drawCounter(graphics, x + 96, top + 17, mAtkMax);
            painter.drawCounter(graphics, x + 96, top + 23, mDefMax);
            painter.drawCounter(graphics, x + 96, top + 29, mMdcMax);
            painter.drawCounter(graphics, x + 96, top + 35, mMacMax);

            switch (need_type) {
            case 0:
                painter.drawText(graphics, x + 85, top + 41, "LV");
                break;
            case 1:
                painter.drawText(graphics, x + 85, top + 41, "A");
                break;
            case 2:
                painter.drawText(graphics, x + 85, top + 41, "M");
                break;
            default:
                painter.drawText(graphics, x + 85, top + 41, "S");
                break;
            }
            // The requirement value is drawn to the right of the letter chosen above.
            painter.drawCounter(graphics, x + 102, top + 42, need_who);
        }
        break;
        case 71:
        {
            // For type 71, data[1] is shown under LIFE, followed by data[31] after frame 19.
            int mLife = item.data[1];
            int mAtk = item.data[31];
            int mNeedType = item.data[32] % 3;
            int mNeedLevel = item.data[33];
            long price = item.amount;
            
            // LIFE
            painter.drawText(graphics, x, top + 16, "LIFE");
            painter.drawCounter(graphics, x + 28, top + 17, mLife);
            painter.drawFrame(graphics, 19, x + 32, top + 17);
            painter.drawCounter(graphics, x + 44, top + 17, mAtk);
            
            // NEED
            painter.drawText(graphics, x, top + 24, "NEED");
            switch (mNeedType) {
            case 0:
                painter.drawText(graphics, x + 28, top + 24, "LV");
                break;
            case 1:
                painter.drawText(graphics, x + 28, top + 24, "A");
                break;
            case 2:
                painter.drawText(graphics, x + 28, top + 24, "M");
                break;
            default:
                painter.drawText(graphics, x + 28, top + 24, "S");
                break;
            }
            // The price is always drawn in this layout; hidePrice is ignored here.
            painter.drawCounter(graphics, x + 43, top + 26, mNeedLevel);
            
            // 价格
            painter.drawFrame(graphics, 12, x, top + 32);
            painter.drawCounter(graphics, x + 30, top + 33, (int)price);
        }
        break;
        case 69:
        {
            // Type 69 keeps its stack count in data[1] (see onItemReceived), and that count is
            // what is shown under LIFE.
            int mLd = item.data[1];
            int mNeedType = item.data[28] % 3;
            int mNeedLevel = item.data[29];
            long price = item.amount;
            
            // LIFE
            painter.drawText(graphics, x, top + 16, "LIFE");
            painter.drawCounter(graphics, x + 28, top + 17, mLd);
            
            // NEED
            painter.drawText(graphics, x, top + 24, "NEED");
            switch (mNeedType) {
            case 0:
                painter.drawText(graphics, x + 28, top + 24, "LV");
                break;
            case 1:
                painter.drawText(graphics, x + 28, top + 24, "A");
                break;
            case 2:
                painter.drawText(graphics, x + 28, top + 24, "M");
                break;
            default:
                painter.drawText(graphics, x + 28, top + 24, "S");
                break;
            }
            painter.drawCounter(graphics, x + 43, top + 26, mNeedLevel);
            
            // 价格
            painter.drawFrame(graphics, 12, x, top + 32);
            painter.drawCounter(graphics, x + 30, top + 33, (int)price);
        }
        break;
        default:
            return;
        }
        // The icon is drawn last, at the original (x, y), above the shifted text.
        if (withIcon) {
            drawItemIcon(x, y, item);
        }
    }

    /**
     * 角色属性与装备面板渲染
     */
    private void paintPanel() {
        // The background is drawn first and the clip is reset to the full screen, so that later
        // drawing is not cut off by an earlier clip.
        drawBackground();
        graphics.setClip(0, 0, screenWidth, screenHeight);
        
        // 名字
        UiSprites.drawColoredString(graphics, world.player.name, 
                                8, 6, 0xFFFFFF, boldFont);
        
        // Stat rows start one font line plus 6 pixels below the name and are 8 pixels apart.
        int iy = fontHeight + 6;
        if (painter != null) {
            // 标签
            painter.drawText(graphics, 8, iy, "LV");
            painter.drawText(graphics, 8, iy + 8, "HP");
            painter.drawText(graphics, 8, iy + 16, "MP");
            painter.drawText(graphics, 8, iy + 24, "ATK");
            painter.drawText(graphics, 8, iy + 32, "DEF");
            painter.drawText(graphics, 8, iy + 40, "MDC");
            painter.drawText(graphics, 8, iy + 48, "MAC");
            
            // 经验条
            painter.drawFrame(graphics, 6, 8, iy + 56);
            // Experience as a rough percentage: exp*10 / (nextExp/10 + 1); for example exp 500 and
            // nextExp 1000 give 5000 / 101 = 49.
            painter.drawCounter(graphics, 28, iy + 56,
                    (int)(world.player.stats.exp * 10L / (world.player.stats.nextExp / 10L + 1L)));
            painter.drawFrame(graphics, 14, 41, iy + 56);
            
            // 数值
            painter.drawCounter(graphics, 28, iy + 1, world.player.stats.level);
            // Counters sit 1 pixel below their label row, so iy + 1 + 8 lines up with HP at iy +
            // 8.
            painter.drawCounter(graphics, 28, iy + 1 + 8, world.player.hp);
            painter.drawCounter(graphics, 28, iy + 1 + 16, world.player.mp);
            
            // ATK 范围
            painter.drawCounter(graphics, 28, iy + 25,
                    (byte)world.player.stats.atk);
            painter.drawCounter(graphics, 48, iy + 25,
                    (byte)(world.player.stats.atk >> 8));
            painter.drawFrame(graphics, 19, 41, iy + 25);
            
            // DEF 范围
            painter.drawCounter(graphics, 28, iy + 25 + 8,
                    (byte)world.player.stats.def);
            painter.drawCounter(graphics, 48, iy + 25 + 8,
                    (byte)(world.player.stats.def >> 8));
            painter.drawFrame(graphics, 19, 41, iy + 25 + 8);
            
            // MDC 范围
            painter.drawCounter(graphics, 28, iy + 25 + 16,
                    (byte)world.player.stats.mdc);
            painter.drawCounter(graphics, 48, iy + 25 + 16,
                    (byte)(world.player.stats.mdc >> 8));
            painter.drawFrame(graphics, 19, 41, iy + 25 + 16);
            
            // MAC 范围
            painter.drawCounter(graphics, 28, iy + 25 + 24,
                    (byte)world.player.stats.mac);
            painter.drawCounter(graphics, 48, iy + 25 + 24,
                    (byte)(world.player.stats.mac >> 8));
            painter.drawFrame(graphics, 19, 41, iy + 25 + 24);
        }
        
        // 装备格子
        int ix = screenWidth - 71 + 4;
        int gridTop = 35;
        for (int i = 0; i < 9; i++) {
            graphics.setColor(mapIndex == i ? 0xFF0000 : 0xFFFFFF);
            // The middle column is offset on its own: y = gridTop + row*17 - 14, while the outer
            // columns use row*18. For example, cell 1 is at 21, cell 4 at 38, and cell 0 at 35.
            graphics.drawRect(ix + (i % 3) * 23, 
                    gridTop + (i % 3 == 1 ? (i / 3) * 17 - 14 : (i / 3) * 18),
                    16, 16);
            int column;
            // An equipment entry is drawn only when its column is 100 or less; the outline is
            // drawn for every cell.
            if ((column = equipment[slotOrder[i]].getColumn()) <= 100) {
                equipment[slotOrder[i]].draw(graphics, cellBackground, 
                        ix + (i % 3) * 23, 
                        gridTop + (i % 3 == 1 ? (i / 3) * 17 - 14 : (i / 3) * 18));
            }
        }
        
        // 选中框
        painter.drawFrame(graphics, 21, ix + (mapIndex % 3) * 23 + 4,
                gridTop + (mapIndex % 3 == 1 ? (mapIndex / 3) * 17 - 14 : (mapIndex / 3) * 18)
                        + 7);
        // With an icon, drawItemInfo starts its labels one font line lower, so the table ends
        // about 3 pixels above the bottom edge.
        drawItemInfo(8, screenHeight - 3 - 41 - fontHeight, 
                equipment[slotOrder[mapIndex]], true, true);
    }

    /**
     * Resets the grid cursor to the first cell, rebuilds menu 4, and sets confirmPending.
     */
    final void resetSelection() {
        mapIndex = 0;
        buildMenu(4);
        confirmPending = true;
    }

    /**
     * i == 0 equips the first type-65 item into equipment[slotOrder[0]], and i == 1 the first
     * type-66 item into equipment[slotOrder[7]]; sendItemRequest applies its own 30-second
     * cooldown.
     */
    public final void quickUse(int i) {
        if (itemCount > 0) {
            if (i == 0) {
                for (int j = 0; j < itemCount; j++)
                    if (items[j].data[0] == 65) {
                        sendItemRequest(true, (short)slotOrder[0], (short)j);
                        dirtyFlag = true;
                        break;
                    }
            }
            if (i == 1) {
                for (int k = 0; k < itemCount; k++)
                    if (items[k].data[0] == 66) {
                        sendItemRequest(true, (short)slotOrder[7], (short)k);
                        dirtyFlag = true;
                        return;
                    }
            }
        }
    }

    /**
     * Uses one unit of the first type-69 item in group 34 through useItemAt; it returns false when
     * there is no such item, even if useItemAt then sends nothing.
     */
    public final boolean useCharm() {
        for (int i = 0; i < 36; i++) {
            if (items[i].data[0] != 69 || items[i].getGroup() != 34)
                continue;
            amountIndex = 1;
            useItemAt((short)i, (byte)0);
            return true;
        }

        return false;
    }

    final void checkAutoItem() {
        // The auto paths run when either their own flag or autoMode is set.
        if (autoItemEnabled || autoMode)
            autoUseItem();
    }

    private void autoUseItem() {
        // Throttles to one attempt per 5000 clock units; the timestamp is updated only when a
        // matching item is found.
        if (clock - lastAutoItemTime < 5000L)
            return;
        for (int i = 0; i < 36; i++) {
            // Only type-69 items in column 21 qualify, and amountIndex is forced to 1 so a single
            // unit is sent.
            if (items[i].data[0] != 69 || items[i].getColumn() != 21)
                continue;
            amountIndex = 1;
            useItemAt((short)i, (byte)0);
            lastAutoItemTime = clock;
            return;
        }

    }

    final void checkAutoSkill() {
        if (autoSkillEnabled || autoMode)
            autoUseSkill();
    }

    private void autoUseSkill() {
        // Same throttle as autoUseItem, with its own timestamp, so item and skill use do not block
        // each other.
        if (clock - lastAutoSkillTime < 5000L)
            return;
        for (int i = 0; i < 36; i++) {
            // Picks the first type-69 item in column 22.
            if (items[i].data[0] != 69 || items[i].getColumn() != 22)
                continue;
            amountIndex = 1;
            useItemAt((short)i, (byte)0);
            lastAutoSkillTime = clock;
            return;
        }

    }

    /**
     * A use request with opcode 1013 sent through sendBlob; source 0 reads from items and source 1
     * from bagItems, both indexed 0-35.
     */
    public final void useItem(short slot, int source) {
        byte packet[] = new byte[12];
        for (int k = 0; k < 12; k++)
            packet[k] = 0;

        long now = System.currentTimeMillis();
        // 冷却中
        if (mapData.slot < 36 && now - mapData.sentAt < 10000L)
            return;
        if (slot > 35)
            return;
        byte count;
        switch (source) {
        case 0:
            if (items[slot].data[0] == 0)
                return;
            count = 0;
            if (items[slot].data[0] == 69 && amountIndex > 0 && amountIndex < 100)
                count = (byte)amountIndex;
            // formatDigits fills the packet; if it leaves packet[0] at zero, nothing is sent and
            // no pending record is made.
            items[slot].formatDigits(packet, count);
            break;

        case 1:
            if (bagItems[slot].data[0] == 0)
                return;
            count = 0;
            if (bagItems[slot].data[0] == 69 && amountIndex > 0 && amountIndex < 100)
                count = (byte)amountIndex;
            bagItems[slot].formatDigits(packet, count);
            break;

        default:
            return;
        }
        // The pending record is written just before sending, so the reply handlers can match it by
        // opcode.
        if (packet[0] != 0) {
            mapData.sentAt = System.currentTimeMillis();
            mapData.slot = slot;
            mapData.amount = count;
            mapData.source = source;
            mapData.opcode = 1013;
            connection.sendBlob(packet, (byte)source);
        }
    }

    /**
     * Adds one item from packet, starting at offset, into items. The length needed depends on the
     * type byte: 52, 36 or 40 bytes. It returns without changes when kind is above 1, when the
     * data is shorter than needed, or when no slot can take the item.
     */
    public final void onItemReceived(int kind, byte packet[], int offset, int end) {
        int target = 0;
        int pos = offset;
        StringBuffer message = new StringBuffer();
        if (kind > 1)
            return;
        // When the inventory has room, the first empty slot is found first; a full inventory falls
        // to the branch further down.
        if (itemCount < 36) {
            int freeSlot = 255;
            // 找空格
            for (int j = 0; j < 36; j++)
                if (items[j].data[0] == 0) {
                    freeSlot = j;
                    break;
                }

            if (freeSlot > 35)
                return;
            switch (packet[pos]) {
            case 65:
            case 66:
            case 67:
            case 68:
            case 72:
            case 78:
            case 82:
                // Non-stacking equipment types copy 52 bytes into the free slot.
                if (pos + 52 > end)
                    return;
                items[freeSlot].load(packet, offset, 52);
                itemCount++;
                message.append("得到").append(items[freeSlot].name);
                break;

            case 69:
                if (pos + 36 > end)
                    return;
                // Type 69 stacks: the 16-bit code at offset + 30 is compared with each held item's
                // code to find a stack to merge into.
                int code = GameConnection.readShort(packet, offset + 30);
                int sameSlot = 255;
                // 查找同编号物品
                for (int k = 0; k < 36; k++)
                    if (items[k].data[0] != 0 && k != freeSlot && code == items[k].code) {
                        sameSlot = k;
                        break;
                    }

                if (sameSlot < 36) {
                    // 合并
                    byte added = packet[pos + 1];
                    byte held = items[sameSlot].data[1];
                    // The merged count is capped at 99; for example, 95 held plus 10 added leaves
                    // 99, and the message reports the 10 added and the total of 99.
                    items[sameSlot].data[1] = (byte)Math.min(99, added + held);
                    target = sameSlot;
                } else {
                    // 放入空格
                    items[freeSlot].load(packet, offset, 36);
                    itemCount++;
                    target = freeSlot;
                }
                // Reports the name, the amount added and the new total.
                message.append("得到").append(items[target].name)
                        .append(packet[pos + 1]).append("共有").append(items[target].data[1]);
                break;

            case 71:
                if (pos + 40 > end)
                    return;
                items[freeSlot].load(packet, offset, 40);
                itemCount++;
                message.append("得到").append(items[freeSlot].name);
                break;

            default:
                return;
            }
        } else if (packet[pos] == 69) { // 背包满时只能与同编号物品合并
            if (pos + 36 > end)
                return;
            int code = GameConnection.readShort(packet, offset + 30);
            int sameSlot = 255;
            // 查找同编号物品
            for (int k = 0; k < 36; k++)
                if (items[k].data[0] != 0 && code == items[k].code) {
                    sameSlot = k;
                    break;
                }

            if (sameSlot >= 36)
                return;
            byte added = packet[pos + 1];
            byte held = items[sameSlot].data[1];
            items[sameSlot].data[1] = (byte)Math.min(99, added + held);
            target = sameSlot;
            message.append("得到").append(items[target].name)
                    .append(packet[pos + 1]).append("共有").append(items[target].data[1]);
        }
        // The message is shown even when it is empty, for example when kind is 1 and the type is
        // not handled.
        showMessage(message.toString());
    }

    /**
     * Uses an extraItems slot (0-23) with opcode 1014; the cooldown applies only while the pending
     * slot is below 24.
     */
    private void useSkillSlot(short slot) {
        byte packet[] = new byte[12];
        for (int i = 0; i < 12; i++)
            packet[i] = 0;

        long now = System.currentTimeMillis();
        if (mapData.slot < 24 && now - mapData.sentAt < 10000L) {
            // 冷却中
        } else if (slot > 23) {// 无效
        } else if (extraItems[slot].data[0] == 0) {// 空格
        } else {
            byte count = 0;
            // For type 69 the count is amountIndex as it stands, without the 1-99 range check used
            // by the item paths.
            if (extraItems[slot].data[0] == 69)
                count = (byte)amountIndex;
            extraItems[slot].formatDigits(packet, count);
            if (packet[0] != 0) {
                mapData.sentAt = System.currentTimeMillis();
                mapData.slot = slot;
                mapData.amount = count;
                mapData.opcode = 1014;
                // The send method depends on state: 8 uses sendRaw and 20 uses sendRawAlt.
                if (state == 8)
                    connection.sendRaw(packet);
                else if (state == 20)
                    connection.sendRawAlt(packet);
            }
        }
    }

    /**
     * The same checks and packet as useItem, but it records opcode 1000 and sends with sendData,
     * which also receives the slot.
     */
    public final void sendUseItem(short slot, int source) {
        byte packet[] = new byte[12];
        for (int k = 0; k < 12; k++)
            packet[k] = 0;

        long now = System.currentTimeMillis();
        // 冷却中
        if (mapData.slot < 36 && now - mapData.sentAt < 10000L)
            return;
        if (slot > 35)
            return;
        byte count;
        switch (source) {
        case 0:
            if (items[slot].data[0] == 0)
                return;
            count = 0;
            if (items[slot].data[0] == 69 && amountIndex > 0 && amountIndex < 100)
                count = (byte)amountIndex;
            items[slot].formatDigits(packet, count);
            break;

        case 1:
            if (bagItems[slot].data[0] == 0)
                return;
            count = 0;
            if (bagItems[slot].data[0] == 69 && amountIndex > 0 && amountIndex < 100)
                count = (byte)amountIndex;
            bagItems[slot].formatDigits(packet, count);
            break;

        default:
            return;
        }
        if (packet[0] != 0) {
            mapData.sentAt = System.currentTimeMillis();
            mapData.slot = slot;
            mapData.amount = count;
            mapData.source = source;
            mapData.opcode = 1000;
            connection.sendData(slot, packet, (byte)source);
        }
    }

    /**
     * Equips items[itemSlot] into equipSlot (opcode 1003) when fromItems is true, or acts on the
     * equipped entry itself (opcode 1004) when it is false. The 30-second cooldown is longer than
     * the 10 seconds used for other requests.
     */
    public final void sendItemRequest(boolean fromItems, short equipSlot, short itemSlot) {
        byte packet[] = new byte[12];
        long now = System.currentTimeMillis();
        // 冷却 30 秒
        if (mapData.slot < 36 && now - mapData.sentAt < 30000L)
            return;
        // Equip slots 0-9 are accepted; itemSlot is checked only when it is used.
        if (equipSlot > 9)
            return;
        if (fromItems) {
            if (itemSlot > 35)
                return;
            if (items[itemSlot].data[0] == 0)
                return;
        }
        if (fromItems)
            items[itemSlot].formatDigits(packet, (byte)0);
        else
            equipment[equipSlot].formatDigits(packet, (byte)0);
        if (packet[0] != 0) {
            mapData.sentAt = System.currentTimeMillis();
            // itemSlot is recorded even in the unequip case, so the later cooldown check uses
            // whatever value the caller passed.
            mapData.slot = itemSlot;
            if (fromItems)
                mapData.opcode = 1003;
            else
                mapData.opcode = 1004;
            connection.sendFlagged(fromItems, equipSlot, packet);
        }
    }

    /**
     * Empties an inventory slot, together with the first equipment entry that Item.sameItem
     * matches to it; indexes of 36 or more are ignored.
     */
    final void removeItem(short index) {
        short slot = index;
        if (index < 36) {
            // 装备格也需要清除
            for (int i = 0; i < 10; i++)
                if (Item.sameItem(equipment[i], items[index])) {
                    equipment[i].clear();
                    break;
                }

            items[slot].clear();
            itemCount--;
        }
    }

    /**
     * Applies a successful reply only when its opcode matches the pending one. A type-69 stack
     * loses the amount that was sent (5 held, 2 sent leaves 3) and is emptied when the amount is
     * at least what it holds. Any other item is removed outright.
     */
    final void onUseResult(short opcode) {
        if (mapData.opcode == opcode) {
            if (mapData.source == 1) {
                int slot = mapData.slot;
                if (bagItems[mapData.slot].data[0] == 69) {
                    byte held = bagItems[mapData.slot].data[1];
                    if (mapData.amount >= held) {
                        // Bag slots are emptied by zeroing their first 24 data bytes, and only for
                        // slots below 24.
                        if (slot < 24) {
                            for (int j = 0; j < 24; j++)
                                bagItems[slot].data[j] = 0;

                            bagCount--;
                        }
                    } else {
                        byte left = (byte)(held - (byte)mapData.amount);
                        bagItems[mapData.slot].data[1] = left;
                    }
                } else if (slot < 24) {
                    for (int k = 0; k < 24; k++)
                        bagItems[slot].data[k] = 0;

                    bagCount--;
                }
            } else if (mapData.source == 0)
                if (items[mapData.slot].data[0] == 69) {
                    byte held = items[mapData.slot].data[1];
                    if (mapData.amount >= held)
                        removeItem((short)mapData.slot);
                    else {
                        byte left = (byte)(held - (byte)mapData.amount);
                        items[mapData.slot].data[1] = left;
                    }
                } else
                    removeItem((short)mapData.slot);
            // Resetting the slot to 65535 makes every "slot < limit" cooldown check fail, so the
            // next request can be sent at once.
            mapData.slot = 65535;
            mapData.sentAt = 0L;
            mapData.amount = 0;
            mapData.opcode = 0;
        }
    }

    /**
     * Drops the pending record without changing the inventory, when the opcode matches.
     */
    final void clearPending(short opcode) {
        if (mapData.opcode == opcode) {
            mapData.slot = 65535;
            mapData.sentAt = 0L;
            mapData.amount = 0;
            mapData.opcode = 0;
        }
    }

    /**
     * Only a pending skill request (1014) is cleared here; the message is shown in every case.
     */
    final void onNotEnoughMoney() {
        if (mapData.opcode == 1014) {
            mapData.slot = 65535;
            mapData.sentAt = 0L;
            mapData.amount = 0;
            mapData.opcode = 0;
        }
        showMessage("你的钱不够！");
    }

    /**
     * Clears only a pending 1014 request, whatever opcode is passed.
     */
    final void clearPendingSkill(short opcode) {
        if (mapData.opcode == 1014) {
            mapData.slot = 65535;
            mapData.sentAt = 0L;
            mapData.amount = 0;
            mapData.opcode = 0;
        }
    }

    /**
     * Only a pending 1000 request from sendUseItem is cleared; the failure message is always
     * shown.
     */
    final void onOperationFailed(short opcode) {
        showMessage("操作失败");
        if (mapData.opcode == 1000) {
            mapData.slot = 65535;
            mapData.sentAt = 0L;
            mapData.amount = 0;
            mapData.opcode = 0;
        }
    }

    /**
     * The same flow as useItem, used by the charm and auto-use paths. It adds the busy gate,
     * records opcode 1006, and sends with sendDataAlt.
     */
    final void useItemAt(short slot, byte source) {
        if (busy) {
            // 繁忙
        } else {
            long now = System.currentTimeMillis();
            if (mapData.slot < 36 && now - mapData.sentAt < 10000L)
                return;
            if (slot > 35)
                // 无效
                return;
            byte packet[] = new byte[12];
            byte sentAmount = 0;
            switch (source) {
            case 0:
                if (items[slot].data[0] == 0) {
                    // 空格
                    return;
                } else {
                    byte count = 0;
                    if (items[slot].data[0] == 69 && amountIndex > 0 && amountIndex < 100)
                        count = (byte)amountIndex;
                    sentAmount = count;
                    items[slot].formatDigits(packet, count);
                }
                break;

            case 1:
                if (bagItems[slot].data[0] == 0) {
                    // 空格
                    return;
                } else {
                    byte count = 0;
                    if (bagItems[slot].data[0] == 69 && amountIndex > 0 && amountIndex < 100)
                        count = (byte)amountIndex;
                    sentAmount = count;
                    bagItems[slot].formatDigits(packet, count);
                }
                break;

            default:
                return;
            }
            if (packet[0] != 0) {
                mapData.sentAt = System.currentTimeMillis();
                mapData.slot = slot;
                mapData.amount = sentAmount;
                mapData.source = source;
                mapData.opcode = 1006;
                connection.sendDataAlt(slot, packet, source);
            }
        }
    }

    /**
     * Returns the count of the first type-69 item whose parseId is 2600, or 0 when there is none.
     */
    final int getKeyLevel() {
        for (int i = 0; i < 36; i++)
            if (items[i].data[0] == 69 && items[i].parseId() == 2600) {
                short count;
                // 数量按无符号字节读取
                if ((count = (short)items[i].data[1]) < 0)
                    count += 256;
                return count;
            }

        return 0;
    }
}
