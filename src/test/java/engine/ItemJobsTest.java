package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.StandInServer;

/**
 * Equipment, inventory, shop, storage, bank, travel, craft. A new role carries 木剑 and 布衣
 * (worn), 小还丹 5, 小蓝药 5, 回城符 2, 内丹 2, 炼石 1 in bag slots 0-6 and 1000 gold; on map 1 the
 * merchant stands at (8,10), the steward (storage, bank, black shop) at (12,12) and the teleporter
 * (travel, craft) at (10,12).
 */
public class ItemJobsTest {

    private StandInServer s;
    private Client c;

    @Before
    public void enter() throws Exception {
        s = Login.server();
        c = Login.enter(s, "1701", "hero");
    }

    @After
    public void stop() {
        c.close();
        s.close();
    }

    /** The world's soft-key bar: page (left soft key) and entry (left/right), then fire. */
    private void bar(int page, int entry) {
        while ((Byte) c.get("toolbarPage") != page) {
            c.press(Client.SOFT1);
        }
        while ((Short) c.get("toolbarCursors." + page) != entry) {
            c.press(entry > (Short) c.get("toolbarCursors." + page) ? Client.RIGHT : Client.LEFT);
        }
        c.press(Client.FIRE);
    }

    /** 选择: the tile cursor moved onto an NPC and chosen, which opens its menu. */
    private void npc(int x, int y) {
        if (!(Boolean) c.get("cursorVisible")) {
            bar(0, 0);
        }
        while ((Integer) c.get("cursorTileX") != x) {
            c.press(x > (Integer) c.get("cursorTileX") ? Client.RIGHT : Client.LEFT);
        }
        while ((Integer) c.get("cursorTileY") != y) {
            c.press(y > (Integer) c.get("cursorTileY") ? Client.DOWN : Client.UP);
        }
        c.press(Client.FIRE);
    }

    /** Moves down the open popup to the entry with this action code and chooses it. */
    private void choose(int code) {
        assertTrue((Boolean) c.get("popupOpen"));
        while ((Integer) c.get("popupMenu.codes." + c.get("popupMenu.selected")) != code) {
            c.press(Client.DOWN);
        }
        c.press(Client.FIRE);
    }

    /** Opens the popup on the screen's cursor, chooses an entry and, for an amount, types it and confirms. */
    private void act(int code, String amount) {
        c.press(Client.FIRE);
        choose(code);
        if (amount != null) {
            assertTrue((Boolean) c.get("inputMode"));
            c.press(Client.LEFT, Client.LEFT);
            c.press(amount.split(""));
            c.press(Client.FIRE);
        }
    }

    private void moveTo(String cursor, int index) {
        while ((Integer) c.get(cursor) != index) {
            c.press(index > (Integer) c.get(cursor) ? Client.RIGHT : Client.LEFT);
        }
    }

    private int count(String path) {
        return (Byte) c.get(path + ".data.1");
    }

    /** The request sent last is answered: its handler clears mapData.opcode last. */
    private boolean answered() {
        return (Integer) c.get("mapData.opcode") == 0;
    }

    private String message() {
        return (Boolean) c.get("dialogBox.visible") ? (String) c.get("dialogBox.lines.0") : null;
    }

    @Test
    public void equipment() {
        bar(1, 1); // 装备
        assertEquals(6, c.state());
        assertEquals(6 | 12 << 8, c.get("world.player.stats.atk")); // 3-6 of level 1, +3-6 of the sword
        assertEquals(0, c.get("equipmentCursor")); // the weapon's cell
        act(400002, null); // 卸下
        c.await(() -> c.get("equipment.1.name") == null && (Integer) c.get("world.player.stats.atk") == (3 | 6 << 8));
        assertEquals(1, s.count(1004));
        act(400001, null); // 装备 → the bag, the sword in slot 0
        assertEquals(7, c.state());
        act(500002, null);
        c.await(() -> c.state() == 6 && "木剑".equals(c.get("equipment.1.name")));
        assertEquals(5, s.count(1003)); // two of each starting outfit (the role made at registering, this one), one chosen
        assertEquals(6 | 12 << 8, c.get("world.player.stats.atk"));
    }

    @Test
    public void inventory() {
        bar(0, 2); // 背包
        assertEquals(7, c.state());
        moveTo("inventoryCursor", 2);
        act(500001, "1"); // 使用 one 小还丹
        c.await(() -> count("items.2") == 4 && answered());
        moveTo("inventoryCursor", 3);
        act(500003, "2"); // 出售 two 小蓝药 at half of 10
        c.await(() -> count("items.3") == 3 && (Long) c.get("world.player.gold") == 1010L);
        moveTo("inventoryCursor", 6);
        act(500004, "1"); // 丢弃 the only 炼石
        c.await(() -> c.get("items.6.name") == null && answered());
        assertEquals(6, c.get("itemCount"));
        assertEquals(1, s.count(1006));
        assertEquals(1, s.count(1013));
        assertEquals(1, s.count(1000));
        long held = System.currentTimeMillis();
        c.hold(Client.SOFT2, () -> c.state() == 5 && (Long) c.get("clock") > held + 600); // closed, key held: no step
        assertEquals(0, s.count(3011));
    }

    /** The inventory's own refusals: a worn item, no amount, more than the stack holds, a request still pending. */
    @Test
    public void inventoryChecks() {
        bar(0, 2);
        act(500004, null); // 丢弃 the worn sword
        assertEquals("不能对已装备物品进行该操作", message());
        c.press(Client.SOFT2, Client.SOFT2);
        moveTo("inventoryCursor", 2);
        act(500001, "0"); // 使用 with no amount
        moveTo("inventoryCursor", 3);
        act(500003, "9"); // 出售 9 of 5: the amount stops at the stack
        c.await(() -> c.get("items.3.name") == null && (Long) c.get("world.player.gold") != 1000L); // 648, then 653
        assertEquals(1025L, c.get("world.player.gold"));
        c.set("mapData.slot", 2); // a 使用 sent a moment ago, not answered yet
        c.set("mapData.sentAt", System.currentTimeMillis());
        moveTo("inventoryCursor", 2);
        act(500001, "1");
        assertEquals(0, c.get("mapData.opcode")); // nothing new pending: nothing sent
        assertEquals(0, s.count(1006) + s.count(1000));
        assertEquals(5, count("items.2"));
    }

    @Test
    public void shop() {
        npc(8, 10); // 商人
        choose(311002); // 交易
        c.await(() -> c.state() == 8 && (Integer) c.get("shopItemCount") == 7);
        moveTo("cursor", 3);
        assertEquals("木剑", c.get("extraItems.3.name"));
        act(600001, null); // 购买
        c.await(() -> "木剑".equals(c.get("items.7.name")) && (Long) c.get("world.player.gold") == 950L);
        moveTo("cursor", 0);
        act(600001, "3"); // 3 小还丹 in one 购买
        c.await(() -> count("items.2") == 8 && (Long) c.get("world.player.gold") == 920L);
        c.press(Client.SOFT2);
        npc(12, 12); // 管家
        choose(3170014); // 黑店
        c.await(() -> c.state() == 20 && "内丹".equals(c.get("extraItems.0.name")));
        act(1600001, "1");
        c.await(() -> count("items.5") == 3 && (Long) c.get("world.player.gold") == 820L);
        assertEquals(2, s.count(1014));
        assertEquals(1, s.count(1018));
    }

    @Test
    public void storage() {
        npc(12, 12);
        choose(317002); // 仓库
        c.await(() -> c.state() == 21 && (Integer) c.get("storageCount") == 0);
        c.press(Client.SOFT1); // to the bag
        moveTo("inventoryCursor", 3);
        act(5100001, "2"); // 存入 two 小蓝药
        c.await(() -> "小蓝药".equals(c.get("storageItems.0.name")) && count("storageItems.0") == 2 && count("items.3") == 3 && answered());
        c.press(Client.SOFT1); // to the storage
        act(1100001, "1"); // 取出 one
        c.await(() -> count("storageItems.0") == 1 && count("items.3") == 4);
        assertEquals(1, s.count(1016));
        assertEquals(1, s.count(1017));
    }

    @Test
    public void bank() {
        npc(12, 12);
        choose(317003); // 钱庄
        c.await(() -> c.state() == 14 && s.count(1021) == 1);
        assertEquals(0, c.get("bankBalance"));
        c.press(Client.UP); // 存钱
        c.press(Client.FIRE, "6", "0", "0", Client.FIRE);
        c.await(() -> (Integer) c.get("bankBalance") == 600 && (Long) c.get("world.player.gold") == 400L);
        c.press(Client.UP); // 取钱
        c.press(Client.FIRE, "1", "0", "0", Client.FIRE);
        c.await(() -> (Integer) c.get("bankBalance") == 500 && (Long) c.get("world.player.gold") == 500L);
        assertEquals(1, s.count(1019));
        assertEquals(1, s.count(1020));
    }

    @Test
    public void travel() {
        npc(10, 12); // 传送使
        choose(315002); // 传送
        c.await(() -> (Boolean) c.get("teleportMenuOpen"));
        assertEquals("野外", c.get("teleportEntries.0.name"));
        assertEquals(50, c.get("teleportEntries.0.price"));
        c.press(Client.FIRE); // map 2 entered: the client's 3506
        c.await(() -> (Long) c.get("mapKey") == 2L && (Integer) c.get("world.player.startX") == 8 && s.count(3506) == 3);
        c.await(() -> "野外".equals(c.get("textBuffer").toString().trim())); // the map's name (54)
        assertEquals(950L, c.get("world.player.gold"));
        c.press(Client.SOFT2);
        choose(303002); // 回城 with the 回城符
        c.await(() -> (Long) c.get("mapKey") == 1L && (Integer) c.get("world.player.startX") == 10 && s.count(3506) == 4);
        assertEquals(1, count("items.4"));
    }

    @Test
    public void craft() {
        npc(10, 12);
        choose(315003); // 合成
        assertEquals(12, c.state());
        moveTo("craftCursor", 2);
        act(1000001, "2"); // 放上 two 小还丹
        moveTo("craftCursor", 3);
        act(1000001, "1"); // and one 小蓝药
        act(1000004, null);
        c.await(() -> "大还丹".equals(c.get("items.7.name")) && count("items.2") == 3);
        assertEquals(65535, c.get("boundKeys.0"));
    }

    /** Craft's refusals: a worn item can't go up, one item alone is not sent, and the server's 1503. */
    @Test
    public void craftChecks() {
        npc(10, 12);
        choose(315003);
        act(1000001, null); // the worn sword
        assertEquals("不能对已装备物品进行该操作", message());
        c.press(Client.SOFT2, Client.SOFT2);
        moveTo("craftCursor", 4);
        act(1000001, "1"); // 回城符
        act(1000004, null); // not sent
        moveTo("craftCursor", 5);
        act(1000001, "1"); // 内丹 with it makes nothing
        act(1000004, null);
        // the 1503 handler shows the message, then empties the slots
        c.await(() -> "合成材料不对！".equals(message()) && (Integer) c.get("boundKeys.0") == 65535);
        assertEquals(1, s.count(1009));
        assertEquals(2, count("items.4"));
    }

    /** Money checks: with the gold in the bank a purchase and a trip are refused by the client itself. */
    @Test
    public void moneyChecks() {
        npc(12, 12);
        choose(317003);
        c.press(Client.UP, Client.FIRE, Client.RIGHT, Client.FIRE); // 存钱 all of it
        c.await(() -> (Long) c.get("world.player.gold") == 0L);
        c.press(Client.SOFT2);
        npc(8, 10);
        choose(311002);
        c.await(() -> (Integer) c.get("shopItemCount") == 7);
        act(600001, null);
        assertEquals("你的钱不够！", message());
        assertFalse((Boolean) c.get("inputMode"));
        c.press(Client.SOFT2);
        npc(10, 12);
        choose(315002);
        c.await(() -> (Boolean) c.get("teleportMenuOpen"));
        c.press(Client.FIRE);
        assertEquals("你的钱不够！", message());
        assertEquals(0, s.count(1014) + s.count(3503));
        assertNull(c.get("items.7.name"));
    }
}
