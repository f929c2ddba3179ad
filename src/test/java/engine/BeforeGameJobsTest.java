package engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.StandInServer;

/** Title, text pages, WAP links, exit, server list, register, log in, create, delete, enter. */
public class BeforeGameJobsTest {

    /**
     * The server that Login.server() makes before each test and stop closes after it; helpers such
     * as Login.enter take it as a parameter.
     */
    private StandInServer s;

    @Before
    public void server() throws Exception {
        s = Login.server();
    }

    @After
    public void stop() {
        s.close();
    }

    /**
     * Joins the dialog box's lines into one message, or gives null while the box is hidden, so an
     * await that compares a message with equals stays false until the box shows.
     */
    private static String dialogText(Client c) {
        return (Boolean) c.get("dialogBox.visible") ? String.join("", (String[]) c.get("dialogBox.lines")) : null;
    }

    @Test
    public void title() throws Exception {
        try (Client c = Client.start()) {
            c.await(() -> c.state() == 0);
            // With a Class as the root, Client.get reads a static field.
            assertEquals("game", Client.get(c.type("exts.GameConfig"), "title")); // /fundo.cfg was read
            // The menu wraps: UP from entry 0 gives 5, and two DOWNs from 5 go 0, then 1, so there
            // are six entries.
            c.press(Client.UP);
            assertEquals(5, c.get("selectedIndex"));
            c.press(Client.DOWN, Client.DOWN);
            assertEquals(1, c.get("selectedIndex"));
            // UP goes back to entry 0, and the 5 key then chooses it like FIRE would, leading to
            // state 1.
            c.press(Client.UP, "5");
            assertEquals(1, c.state());
        }
    }

    @Test
    public void textPages() throws Exception {
        try (Client c = Client.start()) {
            c.await(() -> c.state() == 0);
            c.press(Client.DOWN, Client.FIRE);
            assertEquals(17, c.state());
            c.await(() -> "游戏介绍".equals(c.get("helpPanel.lines.0")));
            c.press(Client.SOFT2);
            assertEquals(0, c.state());
            assertNull(c.get("helpPanel"));
            c.press(Client.UP, Client.UP, Client.UP, Client.FIRE);
            assertEquals(15, c.state());
            c.await(() -> "使用帮助".equals(c.get("helpPanel.lines.0")));
            c.press(Client.DOWN);
            // DOWN scrolls the long help text, and UP scrolls it back to offset 0.
            assertTrue((Integer) c.get("helpPanel.scrollOffset") > 0);
            c.press(Client.UP);
            assertEquals(0, c.get("helpPanel.scrollOffset"));
            c.press(Client.SOFT2, Client.UP, Client.UP, Client.FIRE);
            assertEquals(16, c.state());
            c.await(() -> "关于".equals(c.get("helpPanel.lines.0")));
            // PlayerJobsTest.call invokes the named method on the panel by reflection.
            assertTrue((Boolean) PlayerJobsTest.call(c.get("helpPanel"), "isAtBottom")); // all shown: no hint of more below
        }
    }

    @Test
    public void wapLinks() throws Exception {
        try (Client c = Client.start()) {
            c.await(() -> c.state() == 0);
            c.press(Client.DOWN, Client.DOWN, Client.FIRE);
            assertTrue((Boolean) c.get("wapListShown"));
            assertEquals("示例首页", c.get("wapLinks.0.0"));
            // The second link is chosen, and the Emu side records its URL from platformRequest
            // instead of opening it.
            c.press(Client.DOWN, Client.FIRE);
            assertEquals(List.of("http://wap.example.com/download"), c.urls());
            c.press(Client.SOFT2);
            assertFalse((Boolean) c.get("wapListShown"));
        }
    }

    @Test
    public void exit() throws Exception {
        try (Client c = Client.start()) {
            c.await(() -> c.state() == 0);
            // UP wraps to the last entry, and choosing it ends the MIDlet, so running() turns
            // false.
            c.press(Client.UP, Client.FIRE);
            c.await(() -> !c.running());
        }
    }

    @Test
    public void serverList() throws Exception {
        // a port whose low byte is 0x80 or more, which a signed read would spoil
        StandInServer t = null;
        // Stepping by 256 keeps the low byte of each tried port equal to that of 40200 and only
        // raises the high byte; a taken port throws IOException, and the next one is tried.
        for (int p = 40200; t == null; p += 256) {
            try {
                t = new StandInServer(p);
            } catch (java.io.IOException taken) {
            }
        }
        t.start();
        // The client reads its list server's address from this property when it starts, so it must
        // be set before Client.start.
        System.setProperty("fundo.list", "127.0.0.1:" + t.port());
        try (Client c = Client.start()) {
            c.await(() -> c.state() == 0);
            // DOWN, DOWN on the opened screen reaches 返回, which goes back to the title without
            // asking for the list.
            c.press(Client.FIRE, Client.DOWN, Client.DOWN, Client.FIRE);
            assertEquals(0, c.state()); // 返回
            c.press(Client.FIRE, Client.DOWN, Client.FIRE);
            c.await(() -> c.state() == 3);
            // Each listed server fills three lines: its address, its port as text and its name.
            assertArrayEquals(new String[] {"127.0.0.1", "" + t.port(), "本机服务器"}, (String[]) c.get("lines"));
            c.press(Client.FIRE);
            // Choosing the entry copies its port into GameConfig.serverPort as a String, so the
            // later login connects to t and not to s.
            assertEquals(27, c.state());
            assertEquals("" + t.port(), Client.get(c.type("exts.GameConfig"), "serverPort"));
            c.press(Client.FIRE);
            Login.account(c, "1001", "1234");
            c.await(() -> c.state() == 28);
            assertEquals(1, t.count(10002)); // the login went to the chosen server
        } finally {
            t.close();
        }
        // a list server that lists no server: the keys that move and choose do nothing, 返回 goes back
        try (java.net.ServerSocket none = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (java.net.Socket k = none.accept()) {
                    k.getInputStream().readNBytes(8); // 10000 and the screen size
                    // The reply is a four-byte header followed by 48 zero bytes: 20000 goes low
                    // byte first into bytes 0-1, and 48 goes into byte 2 as the body length; the
                    // zero body reads as a count of 0.
                    byte[] reply = new byte[4 + 48]; // 20000, 48 bytes: a count of 0 and room for one entry
                    reply[0] = (byte) 20000;
                    reply[1] = (byte) (20000 >> 8);
                    reply[2] = 48;
                    k.getOutputStream().write(reply);
                    // The read blocks until the client sends more or closes, which keeps the
                    // connection open while the test runs.
                    k.getInputStream().read();
                } catch (java.io.IOException closed) {
                }
            }).start();
            System.setProperty("fundo.list", "127.0.0.1:" + none.getLocalPort());
            try (Client c = Client.start()) {
                c.await(() -> c.state() == 0);
                c.press(Client.FIRE, Client.DOWN, Client.FIRE);
                c.await(() -> c.state() == 3);
                // With no entries, neither moving nor FIRE leaves the list screen.
                c.press(Client.UP, Client.DOWN, Client.FIRE);
                assertEquals(3, c.state());
                c.press(Client.SOFT2);
                assertEquals(0, c.state());
            }
        }
    }

    @Test
    public void register() throws Exception {
        try (Client c = Client.start()) {
            Login.accountForm(c);
            assertEquals((byte) 0, c.get("accountFormMode")); // 注册新帐号
            c.press("#", "1", "2", "*", "0", "0", "1"); // the 2 deleted, the 1 stays
            Login.account(c, null, "1234");
            // Both conditions are awaited, because the state can reach 28 before the player's
            // label is set.
            c.await(() -> c.state() == 28 && c.get("world.player.label") != null); // the generated role entered the world; the account is shown
            // Registering sends one request each of 10002, 10001 and 10005.
            assertEquals(1, s.count(10002));
            assertEquals(1, s.count(10001));
            assertEquals(1, s.count(10005));
            assertEquals("1001", c.get("accountName"));
            assertEquals("1234", c.get("altName"));
            String made = (String) c.get("world.player.label");
            assertTrue(made.length() > 0);
            // Entering the world holds keys off until clock passes keyHeldSince, so the hold below
            // starts only after that.
            c.await(() -> (Long) c.get("clock") > (Long) c.get("keyHeldSince")); // read: entry's 3 s hold-off over
            long held = System.currentTimeMillis();
            c.hold("5", () -> c.state() == 5 && (Long) c.get("clock") > held + 600); // held: no step
            assertEquals("10,10", c.get("world.player.startX") + "," + c.get("world.player.startY"));
            // A pending move uses kind 3011, so a count of 0 shows that no move request was sent
            // while the key was held.
            assertEquals(0, s.count(3011));
            // Registering saved one record in this store, and the login form below is filled from
            // it.
            assertEquals(1, c.records("FUNDO_MONTERNET_05").size());
            Login.quit(c, true);
            Login.accountForm(c);
            assertEquals((byte) 1, c.get("accountFormMode")); // 帐号登陆, filled from the record store
            assertEquals("1001", c.get("accountField.text").toString());
            // Null keeps the fields as the record store filled them.
            Login.account(c, null, null);
            c.await(() -> c.state() == 4);
            assertEquals(made, c.get("heroInfos.0.name"));
        }
    }

    @Test
    public void logIn() throws Exception {
        Login.quit(Login.enter(s, "1001", "hero"), false);
        try (Client c = Client.start()) {
            Login.accountForm(c);
            // The fresh server already has account 1001 from Login.enter, so registering it again
            // is refused.
            Login.account(c, "1001", "1234"); // the register form: the account is taken
            c.await(() -> "创建新帐号失败！".equals(dialogText(c)));
            // restart keeps the record stores, so Login.roleList can log in with the saved
            // account.
            c.restart();
            Login.roleList(c);
            assertEquals(3, s.count(10003));
            assertEquals("hero", c.get("heroInfos.1.name")); // after the role made at registering
            assertEquals((byte) 1, c.get("heroInfos.1.level"));
            assertEquals((byte) 0, c.get("heroInfos.1.avatar"));
        }
    }

    @Test
    public void createRole() throws Exception {
        try (Client c = Client.start()) {
            Login.register(c, "1001");
            Login.quit(c, true);
            Login.roleList(c);
            Login.createRole(c, "hera", 1);
            c.await(() -> c.state() == 5);
            assertEquals(2, s.count(10005));
            // The new role is read from slot 1 because slot 0 holds the role made while
            // registering.
            assertEquals("hera", c.get("heroInfos.1.name")); // the list showed the new role before 10004
            assertEquals((byte) 1, c.get("heroInfos.1.avatar"));
        }
    }

    @Test
    public void deleteRole() throws Exception {
        try (Client c = Login.enter(s, "1001", "hero")) {
            Login.quit(c, true);
            Login.roleList(c);
            // 6 moves to the second role, and SOFT2 asks to delete it; 1 then confirms in the
            // dialog.
            c.press("6", Client.SOFT2); // hero, after the role made at registering
            assertEquals("删除角色hero？", dialogText(c));
            c.press("1");
            c.await(() -> "删除角色成功！".equals(dialogText(c)));
            assertNull(c.get("heroInfos.1"));
            // the emptied slot takes the next role
            Login.createRole(c, "hera", 0);
            c.await(() -> c.state() == 5);
        }
    }

    @Test
    public void enterWorld() throws Exception {
        try (Client c = Login.enter(s, "1001", "hero")) {
            assertEquals(1, s.count(10004));
            // The map key is a long, so the expected value must be 1L for equals to match.
            assertEquals(1L, c.get("mapKey")); // map 1 from /mm.pak
            assertTrue((Integer) c.get("tileMap.mapWidth") > 0);
            assertEquals(10, c.get("world.player.startX"));
            assertEquals(10, c.get("world.player.startY"));
            assertTrue(Arrays.asList((String[]) c.get("labelTexts")).contains("选择"));
        }
    }

    /** Refusals: an empty account, an empty role name, a role the server no longer has, a wrong password. */
    @Test
    public void refusals() throws Exception {
        Login.quit(Login.enter(s, "1001", "hero"), false);
        try (Client c = Client.start(); Client d = Client.start()) {
            Login.accountForm(c);
            // SOFT2 with the account field empty is refused on the client, and the form stays at
            // step 0.
            c.press(Client.SOFT2);
            assertEquals("帐号不能为空", dialogText(c));
            assertEquals(0, c.get("formStep"));
            // two role lists of one account (the register form, refused, saves it for the login form):
            // d deletes the role, then c asks for it
            for (Client e : List.of(c, d)) {
                // c already has the account form open from above, so only d must open it here.
                if (e == d) {
                    Login.accountForm(d);
                }
                Login.account(e, "1001", "1234");
                e.await(() -> "创建新帐号失败！".equals(dialogText(e)));
                e.restart();
                Login.roleList(e);
            }
            // d deletes the shared role first, so c's own request to delete the same role fails on
            // the server.
            d.press(Client.SOFT2, "1");
            d.await(() -> "删除角色成功！".equals(dialogText(d)));
            c.press(Client.SOFT2, "1");
            c.await(() -> "删除角色失败！".equals(dialogText(c)));
            // SOFT1, then SOFT2 on the role list reaches role creation with an empty name, which
            // is refused.
            c.press(Client.SOFT1, Client.SOFT2);
            assertEquals(22, c.state());
            assertEquals("角色名不能为空", dialogText(c));
            d.restart();
            Login.accountForm(d);
            // The saved account fills the form, and the star and 9 change the password to one the
            // server rejects.
            d.press(Client.SOFT2, "*", "9", Client.SOFT2, Client.SOFT2);
            d.await(() -> "帐号或密码错误！".equals(dialogText(d)));
            assertEquals(5, s.count(10001));
            // SOFT2 on the connecting screen, labelled 退出 there, returns to the title.
            d.press(Client.SOFT2); // 退出 on the connecting screen
            d.await(() -> d.state() == 0);
        }
    }
}
