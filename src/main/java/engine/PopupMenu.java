/*
 * Holds a small menu of up to eight label and action-code pairs, filled by reset followed by add
 * calls, then driven by handleKey and drawn by paint. The up and down keys move the selected
 * index, and fire passes the selected code to runAction. That one switch changes fields on the
 * shared GameCanvas: it opens dialogs, moves items, sends requests through the connection and
 * changes the game state. Afterwards, with the exceptions listed on runAction, it clears
 * game.popupOpen to close the menu. paint centres the entries vertically and draws each one in its
 * own box, marking the selected entry with a different text colour and, when a painter exists, a
 * frame beside it. The y offset that paint computes is stored, so each call draws the background
 * at the offset from the previous paint.
 */
package engine;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Modal list of up to 8 labelled entries drawn centred on screen. Each entry pairs a label with an
 * action code that runAction dispatches on GameCanvas.
 */
public final class PopupMenu {
    /**
     * The canvas whose fields runAction reads and writes. When it is null, handleKey returns false
     * and runAction does nothing, but paint still draws the entries.
     */
    private GameCanvas game;
    /**
     * Optional backdrop image. paint skips it when it is null.
     */
    private Image background;
    private int offsetX;
    /**
     * Top edge of the entry block, recomputed by every paint. The background is drawn before that
     * recomputation, so it uses the value left by the previous paint, and 0 on the first paint.
     */
    private int offsetY;
    /**
     * Index of the highlighted entry into labels and codes. reset sets it to 0. When count is at
     * least 1, handleKey keeps it within 0 to count-1.
     */
    int selected;
    /**
     * Number of filled entries, which is also the index that the next add writes to. It ranges
     * from 0 to 8.
     */
    int count;
    /**
     * Parallel to codes. Entry i is shown as labels[i] and triggers codes[i]. Unused positions
     * hold null.
     */
    private String[] labels;
    /**
     * Action codes that runAction dispatches on. Unused positions hold -1.
     */
    public int[] codes;

    /**
     * Both arrays have a fixed capacity of eight. reset is called so that codes start at -1 rather
     * than the default 0, which runAction would treat as a real item action.
     */
    public PopupMenu(GameCanvas game, Image background) {
        this.game = game;
        this.background = background;
        this.labels = new String[8];
        this.codes = new int[8];
        this.reset();
    }

    /**
     * Clears all eight positions, not only the first count, so stale labels from a larger earlier
     * menu cannot remain.
     */
    final void reset() {
        for (int i = 0; i < 8; i++) {
            this.labels[i] = null;
            this.codes[i] = -1;
        }
        this.selected = 0;
        this.count = 0;
    }

    /**
     * Appends at position count. Duplicate codes and labels are accepted. A ninth add returns
     * false and leaves both arrays and count unchanged.
     */
    final boolean add(int code, String label) {
        if (this.count < 8) {
            this.codes[this.count] = code;
            this.labels[this.count] = label;
            this.count++;
            return true;
        }
        return false;
    }

    /**
     * Returns true when the key was consumed by the menu. Each direction accepts a numeric keypad
     * key and one further key code.
     */
    public final boolean handleKey(int key) {
        if (this.game == null) {
            return false;
        }
        switch (key) {
            case Canvas.KEY_NUM2:
            case 16776961:
                // Moving up stops at the first entry. For example, selected 0 stays 0.
                this.selected = this.selected > 0 ? this.selected - 1 : 0;
                return true;
            case Canvas.KEY_NUM5:
            case 16776965:
                // runAction makes the change, and in most cases it also closes the menu by
                // clearing game.popupOpen.
                this.runAction(this.codes[this.selected]);
                return true;
            case Canvas.KEY_NUM8:
            case 16776962:
                // Moving down stops at the last entry. For example, with count 3, selected 2 stays
                // 2, and selected 1 becomes 2.
                this.selected = this.selected < this.count - 1
                    ? this.selected + 1
                    : this.count - 1;
                return true;
            default:
                // Any other key clears game.popupOpen and returns false so the caller can handle
                // it.
                this.game.popupOpen = false;
                return false;
        }
    }

    /**
     * Carries out one menu action on the shared GameCanvas. On a normal exit, every code except 303005
     * clears game.popupOpen. The early returns below (the equipped-item dialog, an unknown item
     * type in 500002, an item already in hero.ownOffer) leave after that point is skipped, except
     * where they clear it themselves.
     */
    final void runAction(int code) {
        // Without a canvas there is nothing to act on, so popupOpen is not touched either.
        if (this.game == null) {
            return;
        }
        // Set only by the chat-menu cases (338001 to 338004) and the slot cases (339001 to
        // 339003). It stays null elsewhere.
        String text = null;
        // A fresh 12-byte buffer on each call. buffer[0] stays 0 unless formatDigits writes into it,
        // and that is what the send checks below rely on.
        byte[] buffer = new byte[12];
        // A code that matches no case changes nothing here, but it still reaches the end of the
        // method and clears popupOpen.
        switch (code) {
            case 0:
            case 5100001:
                // Items whose data[0] is 69 switch to input mode with maxAmount preset to data[1]
                // instead of acting at once. This same pattern recurs in most item cases below,
                // and only inputAmount differs between them.
                if (this.game.items[this.game.inventoryCursor].data[0] == 69) {
                    this.game.inputMode = true;
                    this.game.maxAmount = this.game.items[this.game.inventoryCursor].data[1];
                    this.game.inputAmount = 1;
                } else {
                    this.game.inputAmount = 0;
                    // When canEquip is true, the fixed dialog text is shown and the method returns
                    // at once. popupOpen stays set, and the item is not moved.
                    if (this.game.canEquip(this.game.inventoryCursor)) {
                        this.game.showDialog(
                            "不能对已装备物品进行该操作",
                            (byte) 1,
                            (byte) 5,
                            -1,
                            GameCanvas.screenWidth
                        );
                        return;
                    }
                    // Non-stack items are moved immediately, using the inventory cursor as the
                    // source.
                    this.game.moveToStorage(this.game.inventoryCursor);
                }
                break;
            case 300001:
                // Every lastTarget action requires the target to exist and have visibleFlag set.
                // Otherwise the code does nothing and the menu simply closes.
                if (this.game.lastTarget != null && this.game.lastTarget.visibleFlag) {
                    // The name is copied into 16 positions of chatInput and position 15 is then
                    // forced to 0, so it is capped at 15 characters. chatMode 1 and openChatDialog
                    // follow. The same four steps recur in 302001, 338001 and 339001.
                    this.game.chatInput.copyFrom(this.game.lastTarget.label, 16);
                    this.game.chatInput.setChar(15, 0);
                    this.game.chatMode = 1;
                    this.game.openChatDialog();
                }
                break;
            case 300002:
                if (this.game.lastTarget != null && this.game.lastTarget.visibleFlag) {
                    // activeSlot 0 selects the value 254. Any other slot reads column 0 of row
                    // activeSlot-1, so activeSlot 2 reads actionTable[1][0].
                    short skill =
                        this.game.activeSlot == 0 ? 254 : this.game.actionTable[this.game.activeSlot - 1][0];
                    // The chosen skill is aimed at the target's start coordinates, and the last
                    // argument is fixed at 0.
                    this.game.tryMoveOrAttack(skill, this.game.lastTarget.startX, this.game.lastTarget.startY, (short) 0);
                }
                break;
            case 300003:
                if (this.game.lastTarget != null && this.game.lastTarget.visibleFlag) {
                    if (this.game.connection != null) {
                        // Request 3621 carries the target's label. The trade state is then reset,
                        // resetTrade(true) first and only when hero exists, and afterwards the
                        // target is recorded as hero.partnerName. 338002 repeats this sequence
                        // with the chat-menu text.
                        this.game.connection.sendText((short) 3621, this.game.lastTarget.label);
                    }
                    if (this.game.hero != null) {
                        this.game.resetTrade(true);
                    }
                    this.game.resetTrade();
                    this.game.hero.partnerName = this.game.lastTarget.label;
                }
                break;
            case 300004:
                if (this.game.lastTarget != null && this.game.lastTarget.visibleFlag && this.game.connection != null) {
                    // Request 3603 carries the target's label. It is sent only when a connection
                    // exists, and 302002 and 338003 send the same request with a different name.
                    this.game.connection.sendText((short) 3603, this.game.lastTarget.label);
                }
                break;
            case 300005:
                if (this.game.friendList != null) {
                    // The boolean returned by friendList.add chooses which of the two fixed
                    // messages is shown.
                    this.game.showMessage(
                        this.game.friendList.add(this.game.lastTarget.label)
                            ? "添加好友成功"
                            : "添加好友失败"
                    );
                }
                break;
            case 302001:
                // The friend entry is read through friendList.selected. The action runs only when
                // that entry has a name.
                if (this.game.friendList != null
                    && this.game.friendList.entries[this.game.friendList.selected].name != null
                    && this.game.friendList.selected < 32) {
                    this.game.chatInput.copyFrom(this.game.friendList.entries[this.game.friendList.selected].name, 16);
                    this.game.chatInput.setChar(15, 0);
                    this.game.chatMode = 1;
                    this.game.openChatDialog();
                    // The friend list is closed only after the chat dialog has been opened for the
                    // chosen friend.
                    this.game.friendListOpen = false;
                }
                break;
            case 302002:
                if (this.game.friendList != null
                    && this.game.friendList.entries[this.game.friendList.selected].name != null
                    && this.game.friendList.selected < 32
                    && this.game.connection != null) {
                    this.game.connection.sendText((short) 3603, this.game.friendList.entries[this.game.friendList.selected].name);
                }
                break;
            case 302003:
                if (this.game.friendList != null
                    && this.game.friendList.entries[this.game.friendList.selected].name != null) {
                    // The selected index is narrowed to a byte for remove.
                    this.game.friendList.remove((byte) this.game.friendList.selected);
                }
                break;
            case 302004:
            case 305001:
            case 400003:
            case 500005:
            case 600002:
            case 1000006:
            case 1100006:
            case 1600002:
            case 5100006:
                // All of these codes do nothing but set GameCanvas.state to 5.
                GameCanvas.state = 5;
                break;
            case 303001:
                // 303001, 303006, 311002, 317002, 317003 and 3170014 each delegate to a single
                // GameCanvas method. The menu then closes as usual.
                this.game.openConfig();
                break;
            case 303002:
                // useCharm reports failure by returning false, and only then is the fixed message
                // shown.
                if (!this.game.useCharm()) {
                    this.game.showMessage("没有回城卷");
                }
                break;
            case 303003:
                // Each use flips autoMode, so choosing this entry twice restores the previous
                // value.
                this.game.autoMode = !this.game.autoMode;
                break;
            case 303005:
                // This is the only code after which popupOpen is left as it was.
                this.game.enterBattle();
                break;
            case 303006:
                this.game.openChatMenu();
                break;
            case 303007:
                // Resources are released before they are reloaded. The order of these two calls is
                // kept as written.
                this.game.releaseResources();
                this.game.reloadResources();
                break;
            case 304001:
                // The revive request is sent only while game.busy is true and a connection exists.
                if (this.game.busy && this.game.connection != null) {
                    this.game.connection.sendRevive();
                }
                break;
            case 305002:
                this.game.requestNormalRank();
                break;
            case 305003:
                this.game.requestRichRank();
                break;
            case 310001:
                if (this.game.lastTarget != null && this.game.lastTarget.visibleFlag) {
                    this.game.interactTarget();
                }
                break;
            case 311002:
                this.game.openItemShop();
                break;
            case 315002:
                if (this.game.connection != null) {
                    this.game.connection.sendCode((short) 3504, (byte) 0);
                }
                break;
            case 315003:
                this.game.startCraft();
                break;
            case 317002:
                this.game.openStorage();
                break;
            case 317003:
                this.game.openBank();
                break;
            case 338001:
                if (this.game.chatMenu != null) {
                    // The chat menu's selected line is read with a limit of 32. Cases 338002,
                    // 338003 and 338004 read it the same way.
                    text = this.game.chatMenu.getItemText(this.game.chatMenu.selected, 32);
                }
                if (text != null) {
                    this.game.chatInput.copyFrom(text, 16);
                    this.game.chatInput.setChar(15, 0);
                    this.game.chatMode = 1;
                    this.game.openChatDialog();
                }
                // The chat menu is closed even when no text was found, so the entry never leaves
                // it open.
                this.game.closeChatMenu();
                break;
            case 338002:
                if (this.game.chatMenu != null) {
                    text = this.game.chatMenu.getItemText(this.game.chatMenu.selected, 32);
                }
                if (text != null) {
                    if (this.game.connection != null) {
                        this.game.connection.sendText((short) 3621, text);
                    }
                    if (this.game.hero != null) {
                        this.game.resetTrade(true);
                    }
                    this.game.resetTrade();
                    this.game.hero.partnerName = text;
                }
                this.game.closeChatMenu();
                break;
            case 338003:
                if (this.game.chatMenu != null) {
                    text = this.game.chatMenu.getItemText(this.game.chatMenu.selected, 32);
                }
                if (text != null && this.game.connection != null) {
                    this.game.connection.sendText((short) 3603, text);
                }
                this.game.closeChatMenu();
                break;
            case 338004:
                if (this.game.chatMenu != null) {
                    text = this.game.chatMenu.getItemText(this.game.chatMenu.selected, 32);
                }
                if (text != null && this.game.friendList != null) {
                    this.game.showMessage(
                        this.game.friendList.add(text)
                            ? "添加好友成功"
                            : "添加好友失败"
                    );
                }
                this.game.closeChatMenu();
                break;
            case 339001:
                // toolbarCursors[2] is used as a 1-based slot number, so it must be at least 1. The
                // slot is used only when it holds a member (id at least 1).
                if (this.game.slots[this.game.toolbarCursors[2] - 1].id >= 1) {
                    text = this.game.slots[this.game.toolbarCursors[2] - 1].name;
                    if (text != null) {
                        this.game.chatInput.copyFrom(text, 16);
                        this.game.chatInput.setChar(15, 0);
                        this.game.chatMode = 1;
                        this.game.openChatDialog();
                    }
                }
                break;
            case 339002:
                if (this.game.slots[this.game.toolbarCursors[2] - 1].id >= 1) {
                    text = this.game.slots[this.game.toolbarCursors[2] - 1].name;
                    if (text != null) {
                        // The status panel is opened and the request time is stamped from
                        // game.clock before request 3605 is sent. The slot's name is checked for
                        // null but is not sent with the request.
                        this.game.statusPanelOpen = true;
                        this.game.lastStatusRequestTime = this.game.clock;
                        if (this.game.connection != null) {
                            this.game.connection.sendCode((short) 3605, (byte) 0);
                        }
                    }
                }
                break;
            case 339003:
                if (this.game.slots[this.game.toolbarCursors[2] - 1].id >= 1) {
                    text = this.game.slots[this.game.toolbarCursors[2] - 1].name;
                    if (text != null && this.game.friendList != null) {
                        this.game.showMessage(
                            this.game.friendList.add(text)
                                ? "添加好友成功"
                                : "添加好友失败"
                        );
                    }
                }
                break;
            case 400001:
                // equipmentCursor is saved here so that 500002 can later choose between two paired slots.
                this.game.lastEquipmentCursor = this.game.equipmentCursor;
                GameCanvas.state = 7;
                this.game.enterInventory();
                break;
            case 400002:
                // Passes false and a source of 255, whereas 500002 passes true with the inventory
                // cursor. The target position in both is slotOrder[equipmentCursor].
                this.game.sendItemRequest(false, GameCanvas.slotOrder[this.game.equipmentCursor], (short) 255);
                break;
            case 500001:
                // For type 69, a special item triggers reload and any other item enters amount
                // input. Type 71 is used directly, with source flag 0 for the bag. Any other type
                // does nothing, and the menu just closes.
                if (this.game.items[this.game.inventoryCursor].data[0] == 69) {
                    if (this.game.isSpecialItem(this.game.items[this.game.inventoryCursor])) {
                        this.game.reload();
                    } else {
                        this.game.inputMode = true;
                        this.game.maxAmount = this.game.items[this.game.inventoryCursor].data[1];
                        this.game.inputAmount = 1;
                    }
                } else if (this.game.items[this.game.inventoryCursor].data[0] == 71) {
                    this.game.useItemAt((short) this.game.inventoryCursor, (byte) 0);
                }
                break;
            case 500002:
                // Maps the item's type byte to a target equipment position in equipmentCursor. Types
                // without a mapping clear popupOpen and return without sending a request.
                switch (this.game.items[this.game.inventoryCursor].data[0]) {
                    // For example, a type 65 item sets equipmentCursor to 0, so the request below
                    // goes to position slotOrder[0].
                    case 65:
                        this.game.equipmentCursor = 0;
                        break;
                    case 66:
                        this.game.equipmentCursor = 7;
                        break;
                    case 67:
                        this.game.equipmentCursor = 2;
                        break;
                    case 68:
                        // Types 68 and 82 each have two candidate positions, 6/8 and 3/5. An empty
                        // position (data[0] == 0) is preferred. When both are full, the last
                        // chosen one is reused. If lastEquipmentCursor is neither, equipmentCursor keeps its
                        // previous value.
                        if (this.game.equipment[GameCanvas.slotOrder[6]].data[0] == 0) {
                            this.game.equipmentCursor = 6;
                        } else if (this.game.equipment[GameCanvas.slotOrder[8]].data[0] == 0) {
                            this.game.equipmentCursor = 8;
                        } else if (this.game.lastEquipmentCursor == 6) {
                            this.game.equipmentCursor = 6;
                        } else if (this.game.lastEquipmentCursor == 8) {
                            this.game.equipmentCursor = 8;
                        }
                        break;
                    case 72:
                        this.game.equipmentCursor = 1;
                        break;
                    case 78:
                        this.game.equipmentCursor = 4;
                        break;
                    case 82:
                        // This follows the same preference as type 68: first position 3 if it is
                        // empty, then position 5, then whichever of the two was chosen last.
                        if (this.game.equipment[GameCanvas.slotOrder[3]].data[0] == 0) {
                            this.game.equipmentCursor = 3;
                        } else if (this.game.equipment[GameCanvas.slotOrder[5]].data[0] == 0) {
                            this.game.equipmentCursor = 5;
                        } else if (this.game.lastEquipmentCursor == 3) {
                            this.game.equipmentCursor = 3;
                        } else if (this.game.lastEquipmentCursor == 5) {
                            this.game.equipmentCursor = 5;
                        }
                        break;
                    default:
                        this.game.popupOpen = false;
                        return;
                }
                // The request goes to the position slotOrder[equipmentCursor] and carries the inventory
                // cursor as the source.
                this.game.sendItemRequest(true, GameCanvas.slotOrder[this.game.equipmentCursor], (short) this.game.inventoryCursor);
                break;
            case 500003:
                // The amount input starts at 0 here, whereas the move case (0/5100001) starts it
                // at 1.
                if (this.game.items[this.game.inventoryCursor].data[0] == 69) {
                    this.game.inputMode = true;
                    this.game.maxAmount = this.game.items[this.game.inventoryCursor].data[1];
                    this.game.inputAmount = 0;
                } else {
                    if (this.game.canEquip(this.game.inventoryCursor)) {
                        this.game.showDialog(
                            "不能对已装备物品进行该操作",
                            (byte) 1,
                            (byte) 5,
                            -1,
                            GameCanvas.screenWidth
                        );
                        return;
                    }
                    // The second argument matches the array that the cursor indexes: 0 with the
                    // bag cursor, and 1 with the storage cursor in 1100003.
                    this.game.sellItem((short) this.game.inventoryCursor, 0);
                }
                break;
            case 500004:
                if (this.game.items[this.game.inventoryCursor].data[0] == 69) {
                    this.game.inputMode = true;
                    this.game.maxAmount = this.game.items[this.game.inventoryCursor].data[1];
                    this.game.inputAmount = 0;
                } else {
                    if (this.game.canEquip(this.game.inventoryCursor)) {
                        this.game.showDialog(
                            "不能对已装备物品进行该操作",
                            (byte) 1,
                            (byte) 5,
                            -1,
                            GameCanvas.screenWidth
                        );
                        return;
                    }
                    // The item is dropped with the bag as its source, using the same 0/1
                    // convention as sellItem.
                    this.game.dropItem((short) this.game.inventoryCursor, 0);
                }
                break;
            case 600001:
            case 1600001:
                this.game.buyItem();
                break;
            case 1000001:
                // An empty craft slot (type 0) makes the whole action do nothing.
                if (this.game.items[this.game.craftCursor].data[0] != 0) {
                    // 255 means that no boundKeys entry holds craftCursor in its low byte.
                    // Otherwise it holds the matching entry index from 0 to 5.
                    int found = 255;
                    for (int index = 0; index < 6; index++) {
                        if (this.game.craftCursor == (this.game.boundKeys[index] & 255)) {
                            found = index;
                            break;
                        }
                    }
                    // The equipped check runs before the binding search, even when the item is
                    // already bound.
                    if (this.game.canEquip(this.game.craftCursor)) {
                        this.game.showDialog(
                            "不能对已装备物品进行该操作",
                            (byte) 1,
                            (byte) 5,
                            -1,
                            GameCanvas.screenWidth
                        );
                        return;
                    }
                    // Only an unbound item is bound, and it goes into the first free entry
                    // (65535). When all six entries are taken, nothing happens.
                    if (found == 255) {
                        for (int index = 0; index < 6; index++) {
                            if (this.game.boundKeys[index] == 65535) {
                                // A type 69 item enters amount input instead of being bound, and
                                // only when a free entry exists.
                                if (this.game.items[this.game.craftCursor].data[0] == 69) {
                                    this.game.inputMode = true;
                                    this.game.maxAmount = this.game.items[this.game.craftCursor].data[1];
                                    this.game.inputAmount = 1;
                                } else {
                                    // Adding 256 keeps the cursor in the low byte and makes the
                                    // value differ from 65535. For example, craftCursor 3 is
                                    // stored as 259, whose low byte 3 matches later lookups.
                                    this.game.boundKeys[index] = this.game.craftCursor + 256;
                                }
                                break;
                            }
                        }
                    }
                }
                break;
            case 1000002:
                if (this.game.items[this.game.craftCursor].data[0] != 0) {
                    // Only the first entry whose low byte equals craftCursor is freed.
                    for (int index = 0; index < 6; index++) {
                        if (this.game.craftCursor == (this.game.boundKeys[index] & 255)) {
                            this.game.boundKeys[index] = 65535;
                            break;
                        }
                    }
                }
                break;
            case 1000003:
                // All six entries are set back to the free value 65535, whatever they held.
                for (int index = 0; index < 6; index++) {
                    this.game.boundKeys[index] = 65535;
                }
                break;
            case 1000004:
                // Counts entries whose low byte is below 36, which also rules out free entries
                // (low byte 255). For example, {259, 65535, ...} counts as 1, and nothing is sent.
                int bound = 0;
                for (int index = 0; index < 6; index++) {
                    if ((this.game.boundKeys[index] & 255) < 255
                        && (this.game.boundKeys[index] & 255) < 36) {
                        bound++;
                    }
                }
                // sendCraft runs only when at least two entries are bound.
                if (bound > 1 && this.game.connection != null) {
                    this.game.connection.sendCraft();
                }
                break;
            case 1000005:
                // Cases 1000005, 1100005, 1290003, 1291002 and 5100005 only set itemInfoShown
                // before the menu closes.
                this.game.itemInfoShown = true;
                break;
            case 1100001:
                // In both branches the storage move starts the amount at 1.
                if (this.game.storageItems[this.game.storageCursor].data[0] == 69) {
                    this.game.inputMode = true;
                    this.game.maxAmount = this.game.storageItems[this.game.storageCursor].data[1];
                    this.game.inputAmount = 1;
                } else {
                    this.game.inputAmount = 1;
                    this.game.moveToBag(this.game.storageCursor);
                }
                break;
            case 1100002:
                if (this.game.storageItems[this.game.storageCursor].data[0] == 69) {
                    // A special type 69 storage item leaves without using it. A non-special type
                    // 69 item is used at once with amount 1 and does not enter input mode. Type 71
                    // is used with amount 0, and any other type is skipped.
                    if (this.game.isSpecialItem(this.game.storageItems[this.game.storageCursor])) {
                        break;
                    }
                    this.game.inputAmount = 1;
                } else if (this.game.storageItems[this.game.storageCursor].data[0] != 71) {
                    break;
                } else {
                    this.game.inputAmount = 0;
                }
                // Source flag 1 selects the storage, matching storageCursor as the index.
                this.game.useItemAt((short) this.game.storageCursor, (byte) 1);
                break;
            case 1100003:
                if (this.game.storageItems[this.game.storageCursor].data[0] == 69) {
                    this.game.inputMode = true;
                    this.game.maxAmount = this.game.storageItems[this.game.storageCursor].data[1];
                    this.game.inputAmount = 1;
                } else {
                    // Selling from storage passes 1 as the source argument, the counterpart of 0
                    // for the bag.
                    this.game.inputAmount = 0;
                    this.game.sellItem((short) this.game.storageCursor, 1);
                }
                break;
            case 1100004:
                if (this.game.storageItems[this.game.storageCursor].data[0] == 69) {
                    this.game.inputMode = true;
                    this.game.maxAmount = this.game.storageItems[this.game.storageCursor].data[1];
                    this.game.inputAmount = 1;
                } else {
                    this.game.inputAmount = 0;
                    // Dropping from storage passes 1 as the source argument, the counterpart of 0
                    // for the bag.
                    this.game.dropItem((short) this.game.storageCursor, 1);
                }
                break;
            case 1100005:
                this.game.itemInfoShown = true;
                break;
            case 1290001:
                // Sends the item selected by hero.bagCursor. Type 69 only switches to input mode
                // and never serializes, so buffer[0] stays 0 and nothing is sent.
                if (this.game.items[this.game.hero.bagCursor].data[0] != 0) {
                    // The buffer is cleared again here so that the check below tests only what
                    // this call writes.
                    buffer[0] = 0;
                    if (this.game.items[this.game.hero.bagCursor].data[0] == 69) {
                        this.game.inputMode = true;
                        this.game.maxAmount = this.game.items[this.game.hero.bagCursor].data[1];
                        this.game.inputAmount = 1;
                    } else {
                        if (this.game.canEquip(this.game.hero.bagCursor)) {
                            this.game.showDialog(
                                "不能对已装备物品进行该操作",
                                (byte) 1,
                                (byte) 5,
                                -1,
                                GameCanvas.screenWidth
                            );
                            return;
                        }
                        // If the item already sits in one of the 4 hero.ownOffer entries (low byte),
                        // the method clears popupOpen and returns without sending.
                        for (int index = 0; index < 4; index++) {
                            if (this.game.hero.bagCursor == (this.game.hero.ownOffer[index] & 255)) {
                                this.game.popupOpen = false;
                                return;
                            }
                        }
                        // Mode 1 is always used for a non-69 item offered from the bag.
                        this.game.items[this.game.hero.bagCursor].formatDigits(buffer, (byte) 1);
                    }
                    if (buffer[0] != 0 && this.game.connection != null) {
                        this.game.connection.sendOfferItem(buffer);
                    }
                }
                break;
            case 1290002:
                this.game.inputMode = true;
                // The carried money is narrowed to int to preset maxAmount.
                this.game.maxAmount = (int) this.game.world.player.gold;
                // The amount input starts at 0, with the carried money as its upper bound.
                this.game.inputAmount = 0;
                break;
            case 1290003:
                this.game.itemInfoShown = true;
                break;
            case 1291001:
                // A hero.ownOffer entry packs the item index in bits 0-7 and, for type 69 items, the
                // formatDigits mode in bits 8-15. For example, 0x0305 means item 5 with mode 3. Other
                // types always use mode 1.
                if (this.game.items[this.game.hero.ownOffer[this.game.hero.offerCursor] & 255].data[0] != 0) {
                    buffer[0] = 0;
                    byte mode = this.game.items[this.game.hero.ownOffer[this.game.hero.offerCursor] & 255].data[0]
                            == 69
                        ? (byte) ((this.game.hero.ownOffer[this.game.hero.offerCursor] >> 8) & 255)
                        : (byte) 1;
                    this.game.items[this.game.hero.ownOffer[this.game.hero.offerCursor] & 255].formatDigits(buffer, mode);
                    // A zero first byte means formatDigits produced nothing to send.
                    if (buffer[0] != 0) {
                        this.game.connection.sendWithdrawItem(buffer);
                    }
                }
                break;
            case 1291002:
                this.game.itemInfoShown = true;
                break;
            case 3170014:
                this.game.openBlackShop();
                break;
            case 5100002:
                // This matches 500001: a special type 69 item reloads, any other type 69 item
                // enters input mode, and type 71 is used from the bag.
                if (this.game.items[this.game.inventoryCursor].data[0] == 69) {
                    if (this.game.isSpecialItem(this.game.items[this.game.inventoryCursor])) {
                        this.game.reload();
                    } else {
                        this.game.inputMode = true;
                        this.game.maxAmount = this.game.items[this.game.inventoryCursor].data[1];
                        this.game.inputAmount = 1;
                    }
                } else if (this.game.items[this.game.inventoryCursor].data[0] == 71) {
                    this.game.useItemAt((short) this.game.inventoryCursor, (byte) 0);
                }
                break;
            case 5100003:
                if (this.game.items[this.game.inventoryCursor].data[0] == 69) {
                    this.game.inputMode = true;
                    this.game.maxAmount = this.game.items[this.game.inventoryCursor].data[1];
                    // This matches 500003. A type 69 item enters amount input starting at 0, and
                    // any other type is sold unless it is equipped.
                    this.game.inputAmount = 0;
                } else {
                    if (this.game.canEquip(this.game.inventoryCursor)) {
                        this.game.showDialog(
                            "不能对已装备物品进行该操作",
                            (byte) 1,
                            (byte) 5,
                            -1,
                            GameCanvas.screenWidth
                        );
                        return;
                    }
                    this.game.sellItem((short) this.game.inventoryCursor, 0);
                }
                break;
            case 5100004:
                if (this.game.items[this.game.inventoryCursor].data[0] == 69) {
                    this.game.inputMode = true;
                    this.game.maxAmount = this.game.items[this.game.inventoryCursor].data[1];
                    // This matches 500004. A type 69 item enters amount input starting at 0, and
                    // any other type is dropped unless it is equipped.
                    this.game.inputAmount = 0;
                } else {
                    if (this.game.canEquip(this.game.inventoryCursor)) {
                        this.game.showDialog(
                            "不能对已装备物品进行该操作",
                            (byte) 1,
                            (byte) 5,
                            -1,
                            GameCanvas.screenWidth
                        );
                        return;
                    }
                    this.game.dropItem((short) this.game.inventoryCursor, 0);
                }
                break;
            case 5100005:
                this.game.itemInfoShown = true;
                break;
        }

        // This runs after every case that ends with break, including codes that matched no case.
        if (code != 303005) {
            this.game.popupOpen = false;
        }
    }

    public final void paint() {
        // The background is drawn at the stored offsets only when both a GameCanvas and an image are
        // present. The entries below are drawn in either case.
        if (this.game != null && this.background != null) {
            GameCanvas.drawImage(
                this.background,
                this.offsetX,
                this.offsetY,
                this.background.getWidth(),
                this.background.getHeight(),
                0,
                0
            );
        }
        // The current colour is saved here and restored at the end, so callers keep their drawing
        // colour after the menu paints. The font is switched to the default font and is not
        // restored.
        int color = GameCanvas.graphics.getColor();
        GameCanvas.graphics.setFont(GameCanvas.defaultFont);
        // Each row is two pixels taller than the font, leaving one pixel above the text and room
        // for the box outline.
        int lineHeight = 2 + GameCanvas.fontHeight;
        // Subtraction binds tighter than the shift, so the block is centred vertically. For
        // example, with screenHeight 320, count 4 and fontHeight 14, lineHeight is 16 and offsetY
        // is (320 - 64) >> 1 = 128.
        this.offsetY = GameCanvas.screenHeight - this.count * lineHeight >> 1;
        for (int index = 0; index < this.count; index++) {
            // Adds two pixels of padding on each side of the label. For example, a label 40 pixels
            // wide gets a 44-pixel box.
            int textWidth = GameCanvas.defaultFont.stringWidth(this.labels[index]) + 4;
            // Each row is centred on its own width, so labels of different lengths produce boxes
            // of different widths around the same centre line.
            int x = GameCanvas.screenWidth - textWidth >> 1;
            GameCanvas.graphics.setColor(14065251);
            // The outline is drawn first and the fill is inset by one pixel, which keeps the top
            // and left edges of the outline visible.
            GameCanvas.graphics.drawRect(x, this.offsetY + index * lineHeight, textWidth, lineHeight);
            GameCanvas.graphics.setColor(11360528);
            GameCanvas.graphics.fillRect(
                x + 1,
                this.offsetY + 1 + index * lineHeight,
                textWidth - 1,
                lineHeight - 1
            );
            // The selected row's label gets its own colour, and all other labels share the second
            // colour.
            GameCanvas.graphics.setColor(index == this.selected ? 16777215 : 255);
            GameCanvas.graphics.drawString(
                this.labels[index],
                x + 2,
                this.offsetY + 1 + index * lineHeight,
                Graphics.TOP | Graphics.LEFT
            );
            // The marker is frame 22, drawn 14 pixels left of the box and 4 pixels below its top.
            // It is drawn only for the selected row and only when a painter exists.
            if (index == this.selected && GameCanvas.painter != null) {
                GameCanvas.painter.drawFrame(
                    GameCanvas.graphics,
                    22,
                    x - 14,
                    this.offsetY + index * lineHeight + 4
                );
            }
        }
        // Restores the colour saved before drawing.
        GameCanvas.graphics.setColor(color);
    }
}
