package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.StandInServer;

/** Jobs between two players (trade, party, friends): alice and bob on one stand-in. */
public class PlayerJobsTest {

    /** Entries of the popup on a name in 附近 (menu 3, phase 38). */
    static final int TRADE = 1, PARTY = 2, FRIEND = 3;

    StandInServer s;
    Client a, b;

    @Before
    public void enter() throws Exception {
        s = Login.server();
        a = Login.enter(s, "1001", "alice");
        b = Login.enter(s, "1002", "bob");
        a.await(() -> {
            for (int i = 1; i < 254; i++) {
                if ("bob".equals(a.get("world.sprites." + i + ".label"))) {
                    return true;
                }
            }
            return false;
        });
    }

    @After
    public void close() {
        for (Client c : new Client[] {a, b}) {
            if (c != null) {
                c.close();
            }
        }
        s.close();
    }

    /** 菜单 → 附近, the first name listed (bob), then the popup entry. */
    static void nearby(Client c, int entry) {
        Login.menu(c);
        c.press(Client.DOWN, Client.DOWN, Client.DOWN, Client.DOWN, Client.FIRE, Client.FIRE);
        for (int i = 0; i < entry; i++) {
            c.press(Client.DOWN);
        }
        c.press(Client.FIRE);
    }

    /** The text of the dialog or message shown last. */
    static String shown(Client c) {
        return String.join("", (String[]) c.get("dialogBox.lines"));
    }

    static boolean asks(Client c, int result) {
        return (Boolean) c.get("dialogBox.visible") && ((Byte) c.get("dialogBox.result")) == result;
    }

    /** A public method of a MIDlet object (its class lives in the client's own loader). */
    static Object call(Object o, String method, Object... args) throws Exception {
        for (java.lang.reflect.Method m : o.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                return m.invoke(o, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    static int count(Client c, int bagIndex) {
        return ((byte[]) c.get("items." + bagIndex + ".data"))[1];
    }

    /** alice asks bob to trade and bob, whose 接受交易 is on, accepts: both on the trade screen. */
    void startTrade() {
        nearby(a, TRADE);
        b.await(() -> asks(b, 4));
        b.press(Client.FIRE);
        a.await(() -> a.state() == 24 && (Boolean) a.get("tradeAccepted"));
        b.await(() -> b.state() == 24);
    }

    @Test
    public void trade() {
        Login.menu(b);
        b.press(Client.FIRE, Client.FIRE, Client.SOFT2); // 配置: 接受交易 on, saved
        startTrade();
        // alice: her page, bag item 2 (5 小还丹), 放上, 2 of them; bob: 出钱 100
        a.press("*", Client.RIGHT, Client.RIGHT, Client.FIRE, Client.FIRE, Client.LEFT, "2", Client.FIRE);
        b.press("*", Client.FIRE, Client.DOWN, Client.FIRE, "1", "0", "0", Client.FIRE);
        b.await(() -> ((byte[]) b.get("hero.partnerItems.0.data"))[1] == 2);
        a.await(() -> (Integer) a.get("hero.partnerMoney") == 100);
        assertEquals(100, b.get("hero.ownMoney"));
        assertEquals(2 + (2 << 8), a.get("hero.ownOffer.0"));
        a.press(Client.SOFT1);
        b.await(() -> (Integer) b.get("hero.partnerStatus") == 2);
        b.press(Client.SOFT1);
        a.await(() -> a.state() == 5 && count(a, 2) == 3 && (Long) a.get("world.player.gold") == 1100L);
        b.await(() -> b.state() == 5 && count(b, 2) == 7 && (Long) b.get("world.player.gold") == 900L);

        // cancel: alice offers again, bob leaves; both keep what they had
        startTrade();
        assertEquals(0, b.get("hero.ownMoney")); // bob, who accepted, starts without the last trade's offers
        assertEquals(0, ((byte[]) b.get("hero.partnerItems.0.data"))[0]);
        a.press("*", Client.RIGHT, Client.RIGHT, Client.FIRE, Client.FIRE, Client.FIRE);
        b.await(() -> ((byte[]) b.get("hero.partnerItems.0.data"))[0] == 69);
        b.press(Client.SOFT2);
        a.await(() -> a.state() == 5 && shown(a).contains("[bob]退出交易"));
        assertEquals(5, b.state());
        assertEquals(3, count(a, 2));
        assertEquals(7, count(b, 2));
        assertEquals(1100L, a.get("world.player.gold"));
        assertEquals(900L, b.get("world.player.gold"));
    }

    @Test
    public void party() {
        nearby(a, PARTY);
        b.await(() -> asks(b, 3) && "alice".equals(b.get("partyInviterName")));
        b.press(Client.SOFT2); // declines
        a.await(() -> shown(a).contains("bob拒绝加入队伍"));
        nearby(a, PARTY);
        b.await(() -> asks(b, 3));
        b.press(Client.FIRE); // accepts
        // both team bars: the other member with HP, and on alice's team page bob's label
        a.await(() -> (Boolean) a.get("hasTeam") && "bob".equals(a.get("labelTexts.1"))
                && (Integer) a.get("slots.0.hp") > 0 && (Integer) a.get("slots.0.hpMax") > 0);
        b.await(() -> (Boolean) b.get("hasTeam") && "alice".equals(b.get("slots.0.name")) && "离队".equals(b.get("labelTexts.5"))
                && (Integer) b.get("slots.0.hp") > 0 && (Integer) b.get("slots.0.hpMax") > 0);

        // 位置: team page entry 1 (bob), popup 对话/位置/交友
        a.press(Client.RIGHT, Client.FIRE, Client.DOWN, Client.FIRE);
        a.await(() -> (Integer) a.get("slots.0.tileX") == 10 && (Integer) a.get("slots.0.tileY") == 10);
        assertTrue((Boolean) a.get("statusPanelOpen"));

        // 离队 (entry 5 of bob's team page): both bars empty again
        b.press(Client.RIGHT, Client.RIGHT, Client.RIGHT, Client.RIGHT, Client.RIGHT, Client.FIRE);
        b.await(() -> !(Boolean) b.get("hasTeam") && (Integer) b.get("slots.0.id") == 0);
        a.await(() -> (Integer) a.get("slots.0.id") == 0 && !(Boolean) a.get("hasTeam"));
    }

    @Test
    public void friends() throws Exception {
        nearby(a, FRIEND);
        assertEquals("bob", a.get("friendList.entries.0.name"));
        // 朋友列表 (page 1, entry 0), bob's popup 对话/组队/删除/返回: 组队 reaches bob
        a.press(Client.SOFT1, Client.FIRE, Client.FIRE, Client.DOWN, Client.FIRE);
        b.await(() -> asks(b, 3) && "alice".equals(b.get("partyInviterName")));
        b.press(Client.SOFT2);
        // 对话: the chat form addressed to bob; its OK sends the message to him
        Object game = a.canvas();
        a.press(Client.FIRE, Client.FIRE);
        a.await(() -> a.canvas() != game);
        Object form = a.canvas();
        assertEquals("bob", call(Client.get(form, "fields.0"), "getString"));
        call(Client.get(form, "fields.1"), "setString", "hi");
        a.press(Client.SOFT2);
        b.await(() -> "alice hi".equals(b.get("messageMenu.items.0")));
        a.await(() -> a.canvas() == game);
        // 删除
        a.press(Client.FIRE, Client.FIRE, Client.DOWN, Client.DOWN, Client.FIRE);
        assertEquals(null, a.get("friendList.entries.0.name"));
    }

    @Test
    public void refusalsLeaveThingsAsTheyWere() {
        // bob's 接受交易 is off (a new record store): his client refuses by itself, at once, so the
        // stand-in waits until alice's client has opened its trade screen (it does so after sending)
        synchronized (s) {
            nearby(a, TRADE);
        }
        a.await(() -> a.state() == 5 && shown(a).contains("对方拒绝了交易"));
        assertEquals(1, s.count(3622));
        assertEquals(5, b.state());

        // inviting bob, already in alice's party: refused, the party stays
        nearby(a, PARTY);
        b.await(() -> asks(b, 3));
        b.press(Client.FIRE);
        a.await(() -> "bob".equals(a.get("slots.0.name")));
        nearby(a, PARTY);
        a.await(() -> shown(a).contains("bob拒绝加入队伍"));
        assertTrue((Boolean) a.get("hasTeam"));
        assertEquals("bob", a.get("slots.0.name"));
        assertEquals(2, s.count(3603));
        assertTrue(!asks(b, 3));
    }
}
