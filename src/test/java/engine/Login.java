package engine;

import stubs.StandInServer;

/**
 * Shared steps of the job tests, through the program's own keys: a stand-in server on a free port
 * (the list-server setting fundo.list points at it), the server chosen from the list, an
 * account registered, a role created and the world entered.
 */
public final class Login {

    private Login() {
    }

    /** A started stand-in on a free port; the clients started after this fetch their list from it. */
    public static StandInServer server() throws Exception {
        StandInServer s = new StandInServer(0);
        s.start();
        System.setProperty("fundo.list", "127.0.0.1:" + s.port());
        return s;
    }

    /** A new client (empty record store) that registers account, logs in again and creates
     *  role (type 0) on the role list, which enters the world: state 5, map 1 loaded, the server has
     *  its 3506, and the starting sword and cloth are worn. The client equips them by itself (1003),
     *  and each 615 that answers rebuilds the open popup, so keys pressed before that could land in
     *  another menu. */
    public static Client enter(StandInServer s, String account, String role) throws Exception {
        Client c = Client.start();
        register(c, account);
        quit(c, true);
        roleList(c);
        int entered = s.count(3506);
        createRole(c, role, 0);
        c.await(() -> c.state() == 5 && role.equals(c.get("world.player.label")) && s.count(3506) > entered && worn(c));
        return c;
    }

    /** The register form of a new client, account (digits) and password "1234": the client makes a
     *  role with a generated name, which enters the world at once (state 28 shows the account) and
     *  puts on its starting outfit. */
    public static void register(Client c, String account) {
        accountForm(c);
        account(c, account, "1234");
        c.await(() -> c.state() == 28 && worn(c));
    }

    static boolean worn(Client c) {
        return "木剑".equals(c.get("equipment.1.name")) && "布衣".equals(c.get("equipment.0.name"));
    }

    /** Restarts c, or closes it, and waits until its connection has left the server (see {@link
     *  #ended}), so that the account may play again. */
    public static Client quit(Client c, boolean restart) {
        Object left = c.get("connection");
        if (restart) {
            c.restart();
        } else {
            c.close();
        }
        ended(c, left);
        return c;
    }

    /** Waits for a left connection's loop to end: it stops at the server's next packet (a 7001 at
     *  most 3 s later) and closes its socket; until then the server has the role online. */
    public static void ended(Client c, Object connection) {
        c.await(() -> !((Thread) Client.get(connection, "thread")).isAlive());
    }

    /** Opens the game menu of the right soft key (配置 回城 自动 排行 附近 退出); while new chat text
     *  scrolls, a press only stops it. */
    public static void menu(Client c) {
        for (int i = 0; i < 3 && !(Boolean) c.get("popupOpen"); i++) {
            c.press(Client.SOFT2);
        }
    }

    /** Title → 进入游戏 → 更改服务器 → the first server → 更改帐号: state 25, the register form when the
     *  record store holds no account, else the login form filled from it. */
    public static void accountForm(Client c) {
        c.await(() -> c.state() == 0);
        c.press(Client.FIRE, Client.DOWN, Client.FIRE);
        c.await(() -> c.state() == 3);
        c.press(Client.FIRE, Client.FIRE);
    }

    /** Logs in with the account the record store holds (the login form filled from it): the role
     *  list, state 4. */
    public static void roleList(Client c) {
        accountForm(c);
        account(c, null, null);
        c.await(() -> c.state() == 4);
    }

    /** Types digits into an empty account form (the account field switched to digits with '#') and
     *  finishes it; null keeps a field as it is. */
    public static void account(Client c, String account, String password) {
        if (account != null) {
            c.press("#");
            c.press(account.split(""));
        }
        c.press(Client.SOFT2);
        if (password != null) {
            c.press(password.split(""));
        }
        c.press(Client.SOFT2, Client.SOFT2);
    }

    /** On the role list: 新建, the name typed in the name box, role type 0 or 1, 完成. */
    public static void createRole(Client c, String name, int type) throws Exception {
        Object game = c.canvas();
        c.press(Client.SOFT1, Client.FIRE);
        c.await(() -> c.canvas() != game);
        Object box = c.canvas();
        box.getClass().getMethod("setString", String.class).invoke(box, name);
        c.press(Client.SOFT2);
        c.await(() -> c.canvas() == game);
        c.press(Client.SOFT2);
        if (type == 1) {
            c.press(Client.RIGHT);
        }
        c.press(Client.SOFT2, Client.SOFT2);
    }
}
