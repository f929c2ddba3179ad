package engine;

import static engine.Client.DOWN;
import static engine.Client.FIRE;
import static engine.Client.LEFT;
import static engine.Client.SOFT1;
import static engine.Client.SOFT2;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.StandInServer;

/** Rank boards, options, auto mode, nearby, death and revive, leaving and reconnecting. */
public class PlayJobsTest {

    /** Player.STARTED: the music player was created and started (silent without a sound device). */
    private static final int STARTED = 400;
    private static final String RECONNECT = "网络连接出错,重连?";

    private StandInServer s;

    @Before
    public void server() throws Exception {
        s = Login.server();
    }

    @After
    public void close() {
        s.close();
    }

    /** Back into the world on a started client: the saved account, the role list, its first role. */
    private static void reenter(Client c) {
        Login.roleList(c);
        c.press(FIRE);
        c.await(() -> c.state() == 5);
    }

    /** The right soft key opens the game menu (配置 回城 自动 排行 附近 退出); entry n is run. */
    private static void menu(Client c, int entry) {
        Login.menu(c);
        for (int i = 0; i < entry; i++) {
            c.press(DOWN);
        }
        c.press(FIRE);
    }

    /** The tile cursor onto the 传送使 two tiles below the spawn, 传送, the first place: map 2, spawn
     *  8,8, the 山贼 at 6,10. */
    private void toWild(Client c) {
        int shown = s.count(3506);
        c.press(FIRE, DOWN, DOWN, FIRE, DOWN, FIRE);
        c.await(() -> (Boolean) c.get("teleportMenuOpen"));
        c.press(FIRE);
        c.await(() -> s.count(3506) > shown);
        c.press(SOFT1); // the tile cursor, still shown since the tap, goes
    }

    @Test
    public void rankBoards() throws Exception {
        try (Client c = Login.enter(s, "2701", "rank")) {
            menu(c, 3);
            c.press(DOWN, FIRE); // 修行榜
            c.await(() -> Arrays.asList((String[]) c.get("rankNames")).contains("rank 1级")); // beside the role made at registering
            assertEquals(11, c.state());
            assertEquals(20, ((String[]) c.get("rankNames")).length);
            c.press(SOFT2);
            assertEquals(5, c.state());
            menu(c, 3);
            c.press(DOWN, DOWN, FIRE); // 富豪榜
            c.await(() -> Arrays.asList((String[]) c.get("rankNames")).contains("rank 1000"));
            assertEquals(2, s.count(3502));
        }
    }

    @Test
    public void options() throws Exception {
        try (Client c = Login.enter(s, "2801", "opts")) {
            menu(c, 0);
            assertEquals(23, c.state());
            c.press(DOWN, DOWN, DOWN, FIRE, DOWN, FIRE, SOFT2); // 背景音乐, 自动加血, leave
            c.await(() -> s.count(3640) == 1);
            assertEquals(5, c.state());
            assertEquals(24, c.records("FUNDOCONFIG").get(0)[7]);
            assertEquals(STARTED, c.get("gameMusic.player.state")); // /8f.MID
            Login.quit(c, true);
            assertEquals(24L, c.get("configFlags"));
            assertTrue((Boolean) c.get("autoItemEnabled"));
            assertEquals(STARTED, c.get("titleMusic.player.state")); // /10fh.MID on the title
            reenter(c);
            assertEquals(null, c.get("titleMusic"));
            assertEquals(STARTED, c.get("gameMusic.player.state"));
        }
    }

    @Test
    public void autoMode() throws Exception {
        try (Client c = Login.enter(s, "2901", "auto")) {
            toWild(c);
            menu(c, 2);
            assertTrue((Boolean) c.get("autoMode"));
            c.await(() -> s.count(1006) > 0, 30000); // fights the 山贼 and takes a 小还丹 when low
            assertTrue(s.count(3014) > 0);
            menu(c, 2);
            assertFalse((Boolean) c.get("autoMode"));
            for (int i = 0; i < 2; i++) { // two frames more: the game loop's turn that may have acted is over
                long frame = (Long) c.get("clock");
                c.await(() -> (Long) c.get("clock") != frame);
            }
            int acts = s.count(3014) + s.count(3011);
            Thread.sleep(2000);
            assertEquals(acts, s.count(3014) + s.count(3011));
        }
    }

    @Test
    public void nearby() throws Exception {
        try (Client b = Login.enter(s, "3002", "bob"); Client c = Login.enter(s, "3001", "ann")) {
            c.await(() -> Arrays.stream((Object[]) c.get("world.sprites"))
                    .anyMatch(u -> u != null && "bob".equals(Client.get(u, "label"))));
            menu(c, 4);
            assertEquals(1, c.get("chatMenu.count")); // players only, not the NPCs and the 野狼
            c.press(FIRE, DOWN, DOWN, DOWN, FIRE); // bob, 交友
            assertEquals("bob", c.get("friendList.entries.0.name"));
            assertFalse((Boolean) c.get("nearbyMenuOpen"));
        }
    }

    @Test
    public void deathAndRevive() throws Exception {
        try (Client c = Login.enter(s, "3101", "dies")) {
            toWild(c);
            c.press(FIRE, LEFT, LEFT, DOWN, DOWN, FIRE); // the 山贼 as target: chase and fight
            c.await(() -> (Boolean) c.get("popupOpen") && ((int[]) c.get("popupMenu.codes"))[0] == 304001, 60000); // 复活
            assertTrue((Boolean) c.get("busy"));
            c.press(SOFT2); // the menu stays while dead
            assertTrue((Boolean) c.get("popupOpen"));
            c.press(FIRE);
            c.await(() -> !(Boolean) c.get("busy") && (Integer) c.get("world.player.hpCurrent") == 100);
            assertEquals(1, s.count(3501));
            assertEquals(5, c.state());
            assertEquals(8, c.get("world.player.startX"));
        }
    }

    @Test
    public void leaveAndErrors() throws Exception {
        try (Client c = Login.enter(s, "3201", "quit")) {
            int entered = s.count(3506);
            s.drop();
            c.await(() -> RECONNECT.equals(c.get("dialogBox.lines.0")) && (Boolean) c.get("dialogBox.visible"));
            c.press(FIRE);
            c.await(() -> c.state() == 5 && s.count(3506) > entered);
            assertEquals(2, s.count(10004)); // back in the same role
            Object left = c.get("connection");
            menu(c, 5);
            assertEquals(0, c.state());
            Login.ended(c, left);
            reenter(c);
        }
    }

    /** The rules behind options() and leaveAndErrors(): PK模式 only from level 8, leaving unchanged options sends and
     *  saves nothing, and refusing to reconnect goes back to the title without connecting. */
    @Test
    public void optionAndReconnectRules() throws Exception {
        try (Client c = Login.enter(s, "3301", "rules")) {
            menu(c, 0);
            c.press(DOWN, DOWN, FIRE); // PK模式 at level 1
            assertEquals("8级前不能开PK模式", c.get("dialogBox.lines.0"));
            assertEquals(0L, c.get("configFlags"));
            c.press(SOFT2);
            assertEquals(5, c.state());
            assertEquals(0, s.count(3640));
            assertTrue(c.records("FUNDOCONFIG").isEmpty());
            int hellos = s.count(10000);
            s.drop();
            c.await(() -> RECONNECT.equals(c.get("dialogBox.lines.0")) && (Boolean) c.get("dialogBox.visible"));
            c.press(SOFT2);
            assertEquals(0, c.state());
            Thread.sleep(500);
            assertEquals(hellos, s.count(10000));
        }
    }
}
