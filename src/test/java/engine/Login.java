package engine;

import stubs.StandInServer;

/**
 * Shared steps of the job tests, through the program's own keys: a stand-in server on a free port
 * (the list-server setting fundo.list points at it), the server chosen from the list (J5), an
 * account registered, a role created and the world entered (J6, J8, J10).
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

    /** A new client (empty record store) that registers account (digits, password "1234"), creates
     *  role (type 0) and enters the world: state 5, map 1 loaded, the server has its 3506. */
    public static Client enter(StandInServer s, String account, String role) throws Exception {
        int entered = s.count(3506);
        Client c = Client.start();
        accountForm(c);
        account(c, account, "1234");
        c.await(() -> c.state() == 4, 15000);
        createRole(c, role, 0);
        c.await(() -> c.state() == 5 && role.equals(c.get("world.player.label")) && s.count(3506) > entered, 15000);
        return c;
    }

    /** Title → 进入游戏 → 更改服务器 → the first server → 更改帐号: state 25, the register form when the
     *  record store holds no account, else the login form filled from it. */
    public static void accountForm(Client c) {
        c.await(() -> c.state() == 0, 15000);
        c.press(Client.FIRE, Client.DOWN, Client.FIRE);
        c.await(() -> c.state() == 3, 15000);
        c.press(Client.FIRE, Client.FIRE);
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
        c.press(Client.SOFT1, Client.FIRE);
        Object box = c.canvas();
        box.getClass().getMethod("setString", String.class).invoke(box, name);
        c.press(Client.SOFT2, Client.SOFT2);
        if (type == 1) {
            c.press(Client.RIGHT);
        }
        c.press(Client.SOFT2, Client.SOFT2);
    }
}
