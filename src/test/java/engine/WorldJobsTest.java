package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.StandInServer;

/**
 * Jobs in the world of map 1 (spawn (10,10); 村长 (12,10), 商人 (8,10), 传送使 (10,12), 野狼 (8,12)).
 * Walking is a held number key (2 up, 6 right, 9 down-right, 7 down-left ...); the toolbar is page 0
 * 选择 法术 背包 查看消息 聊天 情绪 and page 1 (left soft key) 朋友列表 装备 法术修炼 本地图 任务 菜单,
 * moved with left/right and chosen with fire.
 */
public class WorldJobsTest {

    private StandInServer s;

    @Before
    public void server() throws Exception {
        s = Login.server();
    }

    @After
    public void stop() {
        s.close();
    }

    /** The GameCanvas, also while a form (chat) is the current screen. */
    private static Object game(Client c) {
        return Client.get(c.type("engine.GameCanvas"), "instance");
    }

    private static Object at(Client c, String path) {
        return Client.get(game(c), path);
    }

    /** The visible unit with this label, as the client has it, or null. */
    private static Object unit(Client c, String label) {
        for (int i = 1; i < 254; i++) {
            Object u = at(c, "world.sprites." + i);
            if (u != null && (Boolean) Client.get(u, "visibleFlag") && label.equals(Client.get(u, "label"))) {
                return u;
            }
        }
        return null;
    }

    private static String tile(Client c) {
        return at(c, "world.player.startX") + "," + at(c, "world.player.startY");
    }

    /** Types the message (and a receiver, if given) into the chat form once it is shown, chooses 确定
     *  and waits for the game screen again. */
    private static void chat(Client c, String to, String text) throws Exception {
        c.await(() -> c.canvas() == at(c, "chatDialog"));
        Object form = c.canvas();
        java.lang.reflect.Method set = Client.get(form, "fields.1").getClass().getMethod("setString", String.class);
        if (to != null) {
            set.invoke(Client.get(form, "fields.0"), to);
        }
        set.invoke(Client.get(form, "fields.1"), text);
        c.press(Client.SOFT2);
        c.await(() -> c.canvas() == game(c));
    }

    @Test
    public void walk() throws Exception {
        try (Client c = Login.enter(s, "1001", "hero")) {
            c.hold("2", () -> s.count(3011) > 1); // up, a step per tile, each one sent as 3011
            c.await(() -> tile(c).equals("10," + (10 - s.count(3011))));
            c.press(Client.SOFT1, Client.RIGHT, Client.RIGHT, Client.RIGHT, Client.FIRE); // 本地图
            assertEquals(13, c.state());
            Object title = at(c, "mapTitleImage"); // the map's name (54) as renderText drew it, its title and the HUD's
            int w = (Integer) PlayerJobsTest.call(title, "getWidth");
            assertEquals(PlayerJobsTest.call(at(c, "defaultFont"), "stringWidth", "村子"), w);
            int[] px = new int[w * (Integer) PlayerJobsTest.call(title, "getHeight")];
            PlayerJobsTest.call(title, "getRGB", px, 0, w, 0, 0, w, px.length / w);
            assertTrue(java.util.Arrays.stream(px).anyMatch(p -> p >>> 24 != 0)); // the text lies inside the image
            c.press(Client.SOFT2);
            assertEquals(5, c.state());
        }
    }

    /** An NPC in the way opens its menu instead; a step the server refuses (20015, here because
     *  the client has lost sight of the NPC standing there) puts the player back; a blocked tile
     *  stops the walk with nothing sent. */
    @Test
    public void walkRules() throws Exception {
        try (Client c = Login.enter(s, "1001", "hero")) {
            c.hold("6", () -> at(c, "menuSubtype").equals(10)); // 村长's menu
            assertEquals("11,10", tile(c));
            assertEquals(1, s.count(3011));
            c.press(Client.SOFT2);
            Client.set(unit(c, "村长"), "visibleFlag", false);
            synchronized (s) { // the stand-in answers once the client has noted the step it sent (it notes it after sending)
                c.hold("6", () -> tile(c).equals("12,10"));
            }
            c.await(() -> s.count(3011) > 1 && tile(c).equals("11,10") && at(c, "world.player.x").equals(176));
            int sent = s.count(3011);
            long acted = (Long) at(c, "lastAnimTime"); // set when a held key acts on a tile it can't enter
            c.hold("9", () -> (Long) at(c, "lastAnimTime") != acted); // down-right: (12,11), (13,12), then the wall at (14,13)
            c.await(() -> tile(c).equals("13,12"));
            assertEquals(sent + 2, s.count(3011));
        }
    }

    @Test
    public void otherUnits() throws Exception {
        try (Client a = Login.enter(s, "1001", "hero"); Client b = Login.enter(s, "1002", "bobby")) {
            assertNotNull(unit(a, "村长"));
            a.await(() -> unit(a, "bobby") != null);
            b.hold("2", () -> (Integer) at(b, "world.player.startY") < 10);
            a.await(() -> tile(b).equals(Client.get(unit(a, "bobby"), "startX") + "," + Client.get(unit(a, "bobby"), "startY")));
            assertTrue((Integer) Client.get(unit(a, "bobby"), "startY") < 10);
            a.press(Client.FIRE, Client.RIGHT, Client.RIGHT); // 选择: the cursor onto 村长
            assertEquals("村长", at(a, "cursorLabel"));
            a.press(Client.FIRE);
            assertEquals(10, at(a, "menuSubtype"));
            a.press(Client.SOFT2, Client.SOFT1); // the menu and the tile cursor go
            a.hold("7", () -> s.count(3014) > 0); // a fights the 野狼, three tiles below b
            b.await(() -> (Long) at(b, "damageNumbers.0.startTime") > 0); // b sees the number over it
            Login.menu(b);
            b.press(Client.DOWN, Client.DOWN, Client.DOWN, Client.DOWN, Client.DOWN, Client.FIRE); // 退出
            a.hold("4", () -> unit(a, "bobby") == null); // b's connection ends with the next packet it gets
        }
    }

    @Test
    public void chatAndMessages() throws Throwable {
        try (Client a = Login.enter(s, "1001", "hero"); Client b = Login.enter(s, "1002", "bobby")) {
            a.press(Client.RIGHT, Client.RIGHT, Client.RIGHT, Client.RIGHT, Client.FIRE); // 聊天
            a.press(Client.DOWN, Client.DOWN, Client.FIRE); // 附近: public on this map
            chat(a, null, "hello");
            b.await(() -> "hero hello".equals(at(b, "messageMenu.items.0")));
            a.press(Client.FIRE, Client.DOWN, Client.FIRE); // 输入名字: private
            chat(a, "bobby", "secret");
            b.await(() -> "hero secret".equals(at(b, "messageMenu.items.1")));
            a.press(Client.FIRE, Client.FIRE); // 广播
            chat(a, null, "all");
            b.await(() -> "hero all".equals(at(b, "messageMenu.items.2")));
            b.press(Client.RIGHT, Client.RIGHT, Client.RIGHT, Client.FIRE, Client.DOWN, Client.FIRE); // 查看消息, the 2nd
            assertEquals("hero", at(b, "messageTitle"));
            b.press(Client.FIRE); // answer it
            chat(b, null, "ok");
            a.await(() -> "bobby ok".equals(at(a, "messageMenu.items.3")));
            Login.menu(a);
            a.press(Client.DOWN, Client.DOWN, Client.DOWN, Client.DOWN, Client.FIRE); // 附近: bobby
            a.press(Client.FIRE, Client.DOWN, Client.DOWN, Client.FIRE); // 组队, b accepts
            b.await(() -> at(b, "dialogBox.result").equals((byte) 3) && (Boolean) at(b, "dialogBox.visible"));
            b.press(Client.FIRE);
            a.await(() -> (Boolean) at(a, "hasTeam") && "bobby".equals(at(a, "labelTexts.1"))); // the team page
            a.press(Client.SOFT1, Client.FIRE, Client.DOWN, Client.DOWN, Client.DOWN, Client.FIRE); // page 0, 聊天, 队友
            chat(a, null, "team");
            b.await(() -> "hero team".equals(at(b, "messageMenu.items.4")));
            assertEquals(5, s.count(3030));
            Object list = at(b, "messageMenu"); // 查看消息 holds ten: when full, the newer half stays
            for (int i = 6; i <= 15; i++) {
                PlayerJobsTest.call(list, "addItem", "m" + i);
                if (i == 11) {
                    assertEquals("m10", Client.get(list, "items.4"));
                    assertEquals("m11", Client.get(list, "items.5"));
                }
            }
            assertEquals((byte) 1, Client.get(list, "flags.1")); // m7, unread, keeps its mark
            Client.set(list, "selected", 9); // the last page, which has rows past the tenth item
            Object image = b.type("javax.microedition.lcdui.Image").getMethod("createImage", int.class, int.class).invoke(null, 176, 208);
            PlayerJobsTest.call(list, "paintPlain", PlayerJobsTest.call(image, "getGraphics"));
            Object panel = at(b, "messageLog"); // the chat panel holds 90 lines: when full, the newest 60 stay
            // a handle: a reflected Method called this often gets an accessor class, which the MIDlet's class loader refuses
            java.lang.invoke.MethodHandle append = java.lang.invoke.MethodHandles.publicLookup().unreflect(
                    panel.getClass().getMethod("append", String.class, int.class, boolean.class));
            for (int i = 1; i <= 95; i++) {
                append.invoke(panel, "p" + i, 0, false);
            }
            int lines = (Integer) Client.get(panel, "lineCount");
            for (int i = 0; i < 40; i++) {
                assertEquals("p" + (95 - i), Client.get(panel, "lines." + (lines - 1 - i)));
            }
            assertTrue((Integer) Client.get(panel, "scrollTop") < lines);
            a.press(Client.FIRE, Client.DOWN, Client.DOWN, Client.DOWN, Client.DOWN, Client.FIRE); // 聊天, 聊天室: the chat room
            assertEquals(29, a.state());
            a.press(Client.SOFT1, Client.DOWN, Client.DOWN, Client.DOWN, Client.FIRE); // its 聊天 menu, 队友
            chat(a, null, "room");
            a.await(() -> s.count(3030) == 6);
        }
    }

    @Test
    public void emotes() throws Exception {
        try (Client a = Login.enter(s, "1001", "hero"); Client b = Login.enter(s, "1002", "bobby")) {
            a.press(Client.RIGHT, Client.RIGHT, Client.RIGHT, Client.RIGHT, Client.RIGHT, Client.FIRE); // 情绪
            assertEquals(true, at(a, "emoteVisible"));
            a.press(Client.RIGHT, Client.RIGHT, Client.DOWN, Client.FIRE); // the 9th emote
            assertEquals(false, at(a, "emoteVisible"));
            assertEquals((short) 8, at(a, "world.player.emote"));
            b.await(() -> Short.valueOf((short) 8).equals(Client.get(unit(b, "hero"), "emote")));
            a.press(Client.FIRE, Client.LEFT, Client.FIRE); // another within ten seconds is not sent
            assertEquals((short) 8, at(a, "world.player.emote"));
            assertEquals(1, s.count(3009));
        }
    }

    /** The text the talk overlay shows, lines joined. */
    private static String talk(Client c) {
        return String.join("|", (String[]) at(c, "overlay.lines"));
    }

    @Test
    public void npcTalkAndTasks() throws Exception {
        try (Client c = Login.enter(s, "1001", "hero")) {
            c.hold("6", () -> at(c, "menuSubtype").equals(10)); // a step, then 村长 stands in the way: his menu
            c.press(Client.FIRE); // 对话
            c.await(() -> talk(c).contains("1 接受任务"));
            assertEquals(1, s.count(3551));
            c.press("1");
            c.await(() -> talk(c).contains("任务已记下"));
            c.press(Client.FIRE); // the next round
            c.await(() -> talk(c).contains("2 村子介绍"));
            c.press("2"); // numbered topics (1600)
            c.await(() -> talk(c).startsWith("地图 怪物 商店"));
            int asked = s.count(3551);
            c.press("7"); // no topic 7: nothing is sent and the list closes
            assertEquals(false, at(c, "talkOverlayOpen"));
            assertEquals(asked, s.count(3551));
            c.hold("6", () -> (Boolean) at(c, "popupOpen")); // keys still work: 村长's menu again
            c.press(Client.FIRE);
            c.await(() -> talk(c).contains("2 村子介绍"));
            c.press("2");
            c.await(() -> talk(c).startsWith("地图 怪物 商店"));
            c.press("2");
            c.await(() -> talk(c).startsWith("野狼在村子西南边"));
            c.press(Client.SOFT2, Client.SOFT1, Client.RIGHT, Client.RIGHT, Client.RIGHT, Client.RIGHT, Client.FIRE); // 任务
            assertEquals(19, c.state());
            c.await(() -> "除掉野狼".equals(at(c, "taskSlots.0.text")));
            c.press(Client.FIRE);
            c.await(() -> at(c, "taskText") != null);
            assertTrue(((String[]) at(c, "taskText"))[0].startsWith("村长说"));
            c.press(Client.FIRE, Client.SOFT1); // close it, 删除任务
            c.await(() -> at(c, "taskSlots.0.text") == null);
            assertEquals(1, s.count(3554));
            c.press(Client.SOFT2);
            assertEquals(5, c.state());
        }
    }

    @Test
    public void fightAndSkills() throws Exception {
        try (Client c = Login.enter(s, "1001", "hero")) {
            c.hold("7", () -> s.count(3014) > 0); // down-left a step, then at 野狼: 攻击
            c.await(() -> (Integer) Client.get(unit(c, "野狼"), "hpCurrent") < 40
                    && at(c, "effects.0.kind").equals(0)); // hit: its effect (638), the new HP (31)
            assertTrue((Long) at(c, "damageNumbers.0.startTime") > 0); // and the number over it
            c.press(Client.RIGHT, Client.FIRE, Client.RIGHT, Client.FIRE); // 法术: the learned skill
            assertEquals(false, at(c, "skillInfoOpen"));
            c.hold("7", () -> s.count(3017) > 0);
            c.await(() -> s.count(3017) == 1 && at(c, "world.player.mpCurrent").equals(45)); // 5 MP
            c.press(Client.SOFT1, Client.RIGHT, Client.RIGHT, Client.FIRE); // 法术修炼
            assertEquals(10, c.state());
            c.await(() -> at(c, "pageItems.0.1").equals((short) 1));
            c.press(Client.SOFT1); // 升级 with a 内丹
            c.await(() -> at(c, "pageItems.0.1").equals((short) 2) && at(c, "actionTable.0.1").equals((short) 2));
            assertEquals(1, s.count(1030));
        }
    }

    /** A monster out of reach with no ranged skill is not attacked; a skill above the level is
     *  refused by the server (215); without a 内丹 the client refuses to train. */
    @Test
    public void fightRules() throws Exception {
        try (Client c = Login.enter(s, "1001", "hero")) {
            c.press(Client.FIRE, Client.LEFT, Client.LEFT, Client.DOWN, Client.DOWN); // 选择: 野狼, two tiles off
            assertEquals("野狼", at(c, "cursorLabel"));
            c.press(Client.FIRE);
            assertEquals(0, s.count(3014) + s.count(3017));
            c.press(Client.SOFT1, Client.RIGHT, Client.RIGHT, Client.FIRE, Client.DOWN, Client.SOFT1); // 法术修炼: 半月剑
            c.await(() -> String.join("", (String[]) at(c, "dialogBox.lines")).contains("这个法术"));
            c.press(Client.UP, Client.SOFT1, Client.SOFT1); // two 内丹, two levels
            c.await(() -> at(c, "pageItems.0.1").equals((short) 3));
            c.press(Client.SOFT1);
            assertTrue(String.join("", (String[]) at(c, "dialogBox.lines")).contains("没有内丹"));
            assertEquals(3, s.count(1030));
        }
    }
}
