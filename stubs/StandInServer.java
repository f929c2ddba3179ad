/*
 * A plain stand-in for the game server, which can't be had. It is written from the client's own
 * code only (engine/GameConnection.java, PacketSender, DataLoader and the list-server threads in
 * GameCanvas.handleKeyPress and connectServer): it answers each packet the client sends with the
 * packet and layout that the client's handler reads. All state (accounts, roles, items, the
 * world) is kept in memory and computed from what the clients send; it is lost when the program
 * ends.
 *
 * Run from the repository root:  java stubs/StandInServer.java [port]   (default 7100)
 * It listens on 127.0.0.1 only and serves both the server-list request and the game protocol.
 * Maps come from /mm.pak (class path) or src/main/resources/mm.pak, read the way ResourceArchive
 * and TileMap.loadMap read them.
 *
 * Frame: u16 id, u16 length (little-endian), then the payload. Text is UTF-16LE ending in 00 00.
 * Message codes sent for refusals are ones engine.TextTable knows.
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public final class StandInServer {

    // Message codes (engine.TextTable).
    static final int BAD_LOGIN = 1, ONLINE = 2, NAME_TAKEN = 10, ROLES_FULL = 11, NAME_EMPTY = 12,
            NO_ROLE = 13, CANT_EQUIP = 20, BAG_FULL = 21, CANT_USE = 22, CANT_SELL = 23, NO_MONEY = 24,
            STORE_FULL = 25, BAD_CRAFT = 26, NO_PLACE = 27, NOT_WORN = 28, NO_TASK = 30, CANT_TRAIN = 31,
            NOT_ONLINE = 40, BUSY = 41, NOT_OWNED = 42, TRADE_FULL = 43;

    static final int[] DX = {0, 1, 1, 1, 0, -1, -1, -1};
    static final int[] DY = {-1, -1, 0, 1, 1, 1, 0, -1};
    static final String[] MAP_NAMES = {"", "村子", "野外"};
    static final int[][] SPAWN = {{0, 0}, {10, 10}, {8, 8}};
    static final int TELEPORT_PRICE = 50;
    static final byte[] NONE = new byte[0];

    /** Tasks: id, name, description, id of the unit that completes it, reward in gold. */
    static final Object[][] TASKS = {
        {130, "除掉野狼", "村长说：村子西南边有一只野狼，去打败它。奖励金钱100。%need", 200, 100},
        {2, "拜访商人", "村长说：去和村东的商人说句话。奖励金钱50。%need", 101, 50},
    };
    /** Skill pages per role type: {skill id, level needed, flags (bit0 local effect, bit1 ranged), MP}. */
    static final int[][][] PAGES = {
        {{8, 1, 0, 5}, {9, 3, 0, 8}, {4, 2, 3, 6}, {0, 5, 3, 10}},
        {{12, 1, 3, 5}, {16, 2, 3, 8}, {20, 4, 3, 10}, {13, 6, 1, 12}},
    };

    private final ServerSocket server;
    private Thread acceptThread;
    private final Timer timer = new Timer(true);
    private final Random random = new Random();
    private final Map<Integer, Integer> counts = new HashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final List<Conn> conns = new ArrayList<>();
    private final List<Unit> units = new ArrayList<>();
    private final List<Ground> ground = new ArrayList<>();
    private final Map<Integer, byte[]> maps = new HashMap<>();
    private final List<Item> shop = new ArrayList<>(), blackShop = new ArrayList<>();
    private int nextRoleId = 1000, nextGroundKey = 5000, nextSerial = 1;

    public StandInServer(int port) throws IOException {
        loadMaps();
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        // NPCs: menu = menuType, the client opens menu 10 + (menuType & 7): 0 talk, 1 shop,
        // 5 teleport/craft, 7 storage/bank/black shop.
        units.add(new Unit(100, 1, 12, 10, "村长", 2, 0, 0, 0, 0));
        units.add(new Unit(101, 1, 8, 10, "商人", 2, 1, 1, 0, 0));
        units.add(new Unit(102, 1, 10, 12, "传送使", 2, 5, 2, 0, 0));
        units.add(new Unit(103, 1, 12, 12, "管家", 2, 7, 3, 0, 0));
        units.add(new Unit(104, 2, 10, 8, "传送使", 2, 5, 2, 0, 0));
        // Monsters: HP, attack. The wolf suits a new role; the bandit on map 2 is stronger.
        units.add(new Unit(200, 1, 8, 12, "野狼", 3, 0, faction(1), 40, 3));
        units.add(new Unit(201, 2, 6, 10, "山贼", 3, 0, faction(2), 150, 12));
        shop.add(stack(1, "小还丹", 2100, 10, 10));
        shop.add(stack(2, "小蓝药", 2200, 10, 10));
        shop.add(stack(131, "回城符", 3400, 20, 10));
        shop.add(gear('A', "木剑", 100, 50, 3, 6, 0, 0));
        shop.add(gear('B', "布衣", 200, 40, 0, 0, 2, 4));
        shop.add(gear('C', "皮帽", 300, 30, 0, 0, 1, 2));
        shop.add(gear('R', "护腕", 700, 30, 0, 0, 1, 1));
        blackShop.add(stack(4, "内丹", 2600, 100, 10));
        blackShop.add(stack(5, "炼石", 3000, 80, 10));
        blackShop.add(gear('A', "铁剑", 101, 500, 8, 12, 0, 0));
        blackShop.add(gear('D', "铜戒", 400, 300, 1, 2, 1, 2));
    }

    public int port() {
        return server.getLocalPort();
    }

    public void start() {
        acceptThread = new Thread(this::acceptLoop, "stand-in accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        // A 7001 every 3 s to each player in the world, as a live server's traffic never stops: a
        // client that has left with 退出 (its loop stops at the next packet) then ends and closes.
        timer.schedule(new TimerTask() {
            public void run() {
                tick();
            }
        }, 3000, 3000);
    }

    private synchronized void tick() {
        for (Conn o : conns) {
            if (o.inWorld) {
                send(o, 7001, new byte[4]);
            }
        }
    }

    public void close() {
        timer.cancel();
        try {
            server.close();
            if (acceptThread != null) {
                acceptThread.join(2000); // the socket is released when the blocked accept returns
            }
        } catch (IOException | InterruptedException e) {
        }
        synchronized (this) {
            for (Conn c : new ArrayList<>(conns)) {
                c.close();
            }
        }
    }

    /** Closes every client's socket, as a dropped network would. */
    public synchronized void drop() {
        for (Conn c : conns) {
            c.close();
        }
    }

    /** How many packets with this id the server has received from clients. */
    public synchronized int count(int id) {
        Integer n = counts.get(id);
        return n == null ? 0 : n;
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 7100);
        s.start();
        System.out.println("stand-in game server on 127.0.0.1:" + s.port());
        Thread.sleep(Long.MAX_VALUE);
    }

    // ---------------------------------------------------------------- connections and frames

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Conn c = new Conn(s);
                synchronized (this) {
                    conns.add(c);
                }
                Thread t = new Thread(() -> serve(c), "stand-in client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Conn c) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(c.socket.getInputStream()));
            while (true) {
                int id = in.readUnsignedByte() | in.readUnsignedByte() << 8;
                int len = in.readUnsignedByte() | in.readUnsignedByte() << 8;
                byte[] p = new byte[len];
                in.readFully(p);
                try {
                    handle(c, id, p);
                } catch (RuntimeException e) { // a packet shorter than its handler reads
                    System.err.println("packet " + id + ": " + e);
                }
            }
        } catch (IOException e) {
        } finally {
            leave(c);
            c.close();
        }
    }

    private void send(Conn c, int id, byte[] p) {
        byte[] f = new byte[4 + p.length];
        f[0] = (byte) id;
        f[1] = (byte) (id >> 8);
        f[2] = (byte) p.length;
        f[3] = (byte) (p.length >> 8);
        System.arraycopy(p, 0, f, 4, p.length);
        try {
            c.out.write(f);
            c.out.flush();
        } catch (IOException e) {
            c.close();
        }
    }

    /** A message code as the client's showMessage(byte[]) reads it: u16 at offset 0. */
    private void code(Conn c, int id, int code) {
        send(c, id, new Buf().u16(code).get());
    }

    /** To every player in the world on that map, except one. */
    private void toMap(int map, Conn except, int id, byte[] p) {
        for (Conn o : conns) {
            if (o != except && o.inWorld && o.role.map == map) {
                send(o, id, p);
            }
        }
    }

    private Conn online(String roleName) {
        for (Conn o : conns) {
            if (o.role != null && o.role.name.equals(roleName)) {
                return o;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- dispatch

    private synchronized void handle(Conn c, int id, byte[] p) {
        counts.merge(id, 1, Integer::sum);
        switch (id) {
            case 10000: // 4 bytes: the server-list request; longer: the game hello
                if (p.length == 4) {
                    send(c, 20000, new Buf().u16(1).u8(127).u8(0).u8(0).u8(1).u16(port()).field("本机服务器", 40).get());
                } else {
                    send(c, 20000, NONE);
                }
                return;
            case 10002: register(c, p); return;
            case 10001: login(c, p); return;
            case 10003:
                if (c.account != null && str(p, 0, p.length).equals(c.token)) {
                    send(c, 20004, roleList(c.account));
                }
                return;
            case 10005: createRole(c, p); return;
            case 10006: deleteRole(c, p); return;
            case 10004: enter(c, str(p, 0, p.length)); return;
            case 7001: send(c, 7001, p); return;
            default:
        }
        if (c.role == null) {
            return;
        }
        Role r = c.role;
        switch (id) {
            case 3506: case 3507: showWorld(c); return;
            case 80: {
                String name = nameOf((int) u32(p, 0));
                if (name != null) {
                    send(c, 42, new Buf().u32(u32(p, 0)).field(name, 32).get());
                }
                return;
            }
            case 81: case 82: sendStats(c); send(c, 201, bag(r)); send(c, 621, worn(r)); return;
            case 3011: move(c, p); return;
            case 3010:
                r.dir = u16(p, 4) & 7;
                toMap(r.map, c, 11, new Buf().u32(r.id).u16(r.x).u16(r.y).u16(r.dir).get());
                return;
            case 3009: toMap(r.map, c, 56, new Buf().u32(r.id).u8(p.length > 0 ? p[0] : 0).get()); return;
            case 3030: chat(c, str(p, 0, p.length)); return;
            case 3014: attack(c, p); return;
            case 3017: skill(c, p); return;
            case 3501: revive(c); return;
            case 1001: pickUp(c, u16(p, 0), u16(p, 2)); return;
            case 3551: talk(c, p); return;
            case 83: send(c, 202, list(shop)); return;
            case 87: send(c, 202, list(blackShop)); return;
            case 1014: case 1018: buy(c, id == 1014 ? shop : blackShop, Arrays.copyOfRange(p, 1, 13)); return;
            case 85: send(c, 203, list(r.store)); return;
            case 1016: store(c, Arrays.copyOf(p, 12)); return;
            case 1017: takeOut(c, Arrays.copyOf(p, 12)); return;
            case 1021: sendMoney(c); return;
            case 1019: case 1020: bank(c, id == 1019, u16(p, 0)); return;
            case 1000: drop(c, Arrays.copyOfRange(p, 3, 15)); return;
            case 1006: use(c, Arrays.copyOfRange(p, 3, 15)); return;
            case 1013: sell(c, Arrays.copyOfRange(p, 1, 13)); return;
            case 1003: equip(c, u16(p, 0), Arrays.copyOfRange(p, 2, 14)); return;
            case 1004: unequip(c, u16(p, 0), Arrays.copyOfRange(p, 2, 14)); return;
            case 1009: craft(c, p); return;
            case 86: send(c, 213, page(r)); return;
            case 1030: train(c, p.length > 0 ? p[0] & 255 : 255); return;
            case 3552: send(c, 1605, taskList(r)); return;
            case 3553: case 3554: task(c, u16(p, 0), id == 3554); return;
            case 3502: rank(c, p.length > 2 ? p[2] : 0); return;
            case 3504: teleportList(c); return;
            case 3503: teleport(c, str(p, 0, p.length)); return;
            case 3640: r.options = u32(p, 0); return;
            case 3621: case 3622: case 3623: case 3624: case 3625: case 3627: case 3628: trade(c, id, p); return;
            case 3603: case 3601: case 3602: case 3605: party(c, id, p); return;
            default: // 5001, 5002, 3641 and the rest need no reply
        }
    }

    // ---------------------------------------------------------------- accounts and roles

    private void register(Conn c, byte[] p) {
        // 10002: account at 0 (40-byte field), password at 40 (20-byte field), channel at 234.
        String name = str(p, 0, 40), pass = str(p, 40, 20);
        if (name.isEmpty() || accounts.containsKey(name)) {
            send(c, 20014, NONE);
            return;
        }
        accounts.put(name, new Account(name, pass));
        c.registered = true;
        send(c, 20000, NONE); // the client answers with 10001
    }

    private void login(Conn c, byte[] p) {
        // 10001: "channel/account/password/01000001<info>"
        String[] f = str(p, 0, p.length).split("/", 4);
        Account a = f.length >= 3 ? accounts.get(f[1]) : null;
        // The 10002 password field holds 10 characters, so longer passwords were cut there.
        String pass = f.length >= 3 ? f[2].substring(0, Math.min(10, f[2].length())) : "";
        if (a == null || !a.password.equals(pass)) {
            code(c, 20001, BAD_LOGIN);
            return;
        }
        for (Conn o : conns) { // refused while another connection plays the account (a role list open elsewhere is not)
            if (o != c && o.account == a && o.role != null) {
                code(c, 20003, ONLINE);
                return;
            }
        }
        c.account = a;
        c.token = "K" + (100000 + random.nextInt(900000));
        send(c, 20002, new Buf().str(c.token + "/").get()); // the text before '/' comes back as 10003
    }

    private byte[] roleList(Account a) {
        // 20004: count, then 44-byte records {0, type, level, look, name (40 bytes)}
        Buf b = new Buf().u8(a.roles.size());
        for (Role r : a.roles) {
            b.u8(0).u8(r.type).u8(r.level).u8(r.look).field(r.name, 40);
        }
        return b.get();
    }

    private Role findRole(String name) {
        for (Account a : accounts.values()) {
            for (Role r : a.roles) {
                if (r.name.equals(name)) {
                    return r;
                }
            }
        }
        return null;
    }

    private void createRole(Conn c, byte[] p) {
        // 10005: [0] look, [1] type (both the chosen role option), name at 4, account at 44
        if (c.account == null) {
            return;
        }
        String name = str(p, 4, 40);
        int code = name.isEmpty() ? NAME_EMPTY : c.account.roles.size() >= 3 ? ROLES_FULL
                : findRole(name) != null ? NAME_TAKEN : 0;
        if (code != 0) {
            code(c, 20012, code);
            return;
        }
        Role r = new Role(name, nextRoleId++, p[1] == 1 ? 1 : 0, p[0]);
        r.hp = hpMax(r);
        r.mp = mpMax(r);
        r.bag.add(gear('A', "木剑", 100, 50, 3, 6, 0, 0));
        r.bag.add(gear('B', "布衣", 200, 40, 0, 0, 2, 4));
        r.bag.add(stack(1, "小还丹", 2100, 10, 5));
        r.bag.add(stack(2, "小蓝药", 2200, 10, 5));
        r.bag.add(stack(131, "回城符", 3400, 20, 2));
        r.bag.add(stack(4, "内丹", 2600, 100, 2));
        r.bag.add(stack(5, "炼石", 3000, 80, 1));
        int[] first = PAGES[r.type][0];
        r.skills.add(skillRecord(first, 1));
        c.account.roles.add(r);
        if (c.registered) { // the role the client makes by itself for the account it just registered enters at once
            c.registered = false;
            enter(c, name);
        } else {
            send(c, 20004, roleList(c.account));
        }
    }

    private void deleteRole(Conn c, byte[] p) {
        // 10006: name at 4, account at 44
        Role r = c.account == null ? null : c.account.role(str(p, 4, 40));
        if (r == null) {
            send(c, 20013, NONE);
            return;
        }
        c.account.roles.remove(r);
        send(c, 20010, NONE);
    }

    private void enter(Conn c, String name) {
        Role r = c.account == null ? null : c.account.role(name);
        if (r == null) {
            code(c, 20012, NO_ROLE);
            return;
        }
        if (c.inWorld) {
            toMap(c.role.map, c, 30, new Buf().u32(c.role.id).get());
        }
        c.role = r;
        c.inWorld = false;
        if (r.dead || r.hp <= 0) {
            r.dead = false;
            r.hp = hpMax(r);
            r.x = SPAWN[r.map][0];
            r.y = SPAWN[r.map][1];
        }
        send(c, 20005, NONE);
        send(c, 20017, new Buf().u32(r.id).u16(r.x).u16(r.y).u16(0).u32(r.map).get());
        send(c, 42, new Buf().u32(r.id).field(r.name, 32).get());
        sendStats(c);
        send(c, 201, bag(r));
        send(c, 621, worn(r));
        send(c, 211, new Buf().u8(r.skills.size()).u8(0).bytes(r.skills).get());
        sendMoney(c);
        sendMapName(c);
    }

    // ---------------------------------------------------------------- world

    /** After 20017 the client loads the map and sends 3506 (3507 if it could not); then it sees the map's units. */
    private void showWorld(Conn c) {
        Role r = c.role;
        c.inWorld = true;
        // 10 of exactly 22 bytes for the own id sets the player's sprite kind (role type).
        send(c, 10, unit(r.id, r.x, r.y, r.dir, r.level << 16, r.type, null));
        for (Conn o : conns) {
            if (o != c && o.inWorld && o.role.map == r.map && !o.role.dead) {
                send(c, 10, playerUnit(o.role));
            }
        }
        for (Unit u : units) {
            if (u.map == r.map && u.alive) {
                send(c, 10, unit(u.id, u.x, u.y, 4, u.look << 16, u.state | u.menu << 8, u.name));
            }
        }
        for (Ground g : ground) {
            if (g.map == r.map) {
                send(c, 610, groundPacket(g));
            }
        }
        toMap(r.map, c, 10, playerUnit(r));
    }

    /** Unit packet 10 (flags bit 0 clear): id, x, y, facing, flags, value (low byte kind, next byte NPC menu), 0, label + '/'. */
    private static byte[] unit(int id, int x, int y, int dir, int flags, int value, String label) {
        Buf b = new Buf().u32(id).u16(x).u16(y).u16(dir).u32(flags).u32(value).u32(0);
        return label == null ? b.get() : b.str(label + "/").get();
    }

    private static byte[] playerUnit(Role r) {
        return unit(r.id, r.x, r.y, r.dir, r.level << 16, r.type, r.name);
    }

    private String nameOf(int id) {
        for (Account a : accounts.values()) {
            for (Role r : a.roles) {
                if (r.id == id) {
                    return r.name;
                }
            }
        }
        for (Unit u : units) {
            if (u.id == id) {
                return u.name;
            }
        }
        return null;
    }

    private Unit unitAt(int map, int x, int y) {
        for (Unit u : units) {
            if (u.map == map && u.x == x && u.y == y && u.alive) {
                return u;
            }
        }
        return null;
    }

    private void move(Conn c, byte[] p) {
        // 3011: origin x, origin y, direction. Refusals carry the origin tile, as the client matches them.
        Role r = c.role;
        int ox = u16(p, 0), oy = u16(p, 2), dir = u16(p, 4) & 7;
        if (r.dead) {
            send(c, 20016, new Buf().u32(3011).u16(ox).u16(oy).get());
            return;
        }
        if (ox != r.x || oy != r.y) { // the client walked on after a refused step: put it where it is
            send(c, 35, new Buf().u32(r.id).u16(r.x).u16(r.y).u16(r.dir).get());
            return;
        }
        int nx = ox + DX[dir], ny = oy + DY[dir];
        if (!walkable(r.map, nx, ny) || unitAt(r.map, nx, ny) != null) {
            send(c, 20015, new Buf().u32(3011).u16(ox).u16(oy).get());
            return;
        }
        r.x = nx;
        r.y = ny;
        r.dir = dir;
        toMap(r.map, c, 11, new Buf().u32(r.id).u16(nx).u16(ny).u16(dir).get());
    }

    /** Moves the player to a map tile: 30 to the old map, then 20017; the client answers with 3506. */
    private void changeMap(Conn c, int map, int x, int y) {
        Role r = c.role;
        if (c.inWorld) {
            toMap(r.map, c, 30, new Buf().u32(r.id).get());
        }
        c.inWorld = false;
        r.map = map;
        r.x = x;
        r.y = y;
        send(c, 20017, new Buf().u32(r.id).u16(x).u16(y).u16(0).u32(map).get());
        sendStats(c);
        sendMoney(c);
        sendMapName(c);
    }

    /** 54: the map's name, drawn at the top of the play screen and as 本地图's title; the client answers 82. */
    private void sendMapName(Conn c) {
        // The client decodes its whole receive buffer here, so the payload fills it to clear old bytes.
        send(c, 54, Arrays.copyOf(new Buf().str(MAP_NAMES[c.role.map]).get(), 4096));
    }

    private void leave(Conn c) {
        synchronized (this) {
            if (!conns.remove(c)) {
                return;
            }
            if (c.trade != null) {
                endTrade(c.trade, c);
            }
            if (c.team != null) {
                leaveTeam(c);
            }
            if (c.role != null && c.inWorld) {
                toMap(c.role.map, c, 30, new Buf().u32(c.role.id).get());
            }
            c.inWorld = false;
        }
    }

    private void chat(Conn c, String text) {
        // 3030: "/who msg" private, " msg" public, "! msg" or "/888 msg" everyone, "& msg" team.
        // 101-104 carry u32 0 and "sender message"; the client takes the sender up to the first space.
        Role r = c.role;
        if (text.isEmpty()) {
            return;
        }
        char kind = text.charAt(0);
        String rest = text.substring(1).trim();
        if (rest.startsWith("888 ") && kind == '/') { // 广播 is sent as a private message to 888
            kind = '!';
            rest = rest.substring(4);
        }
        if (kind == '/') {
            int sp = rest.indexOf(' ');
            String who = sp < 0 ? rest : rest.substring(0, sp);
            Conn o = online(who);
            byte[] m = new Buf().u32(0).str(r.name + " " + (sp < 0 ? "" : rest.substring(sp + 1))).get();
            if (o == null) {
                send(c, 40, new Buf().u32(0).str(who + " 不在线").get());
                return;
            }
            send(o, 102, m);
            if (o != c) {
                send(c, 102, m);
            }
            return;
        }
        byte[] m = new Buf().u32(0).str(r.name + " " + rest).get();
        for (Conn o : conns) {
            if (o.role == null || !o.inWorld) {
                continue;
            }
            if (kind == '&' && c.team != null && c.team.contains(o)) {
                send(o, 104, m);
            } else if (kind == '!') {
                send(o, 103, m);
            } else if (kind == ' ' && o.role.map == r.map && (o == c || (o.role.options & 2) != 0)) {
                send(o, 101, m); // option bit 1 (接受广播) off keeps others' public chat away
            }
        }
    }

    // ---------------------------------------------------------------- fighting

    private void attack(Conn c, byte[] p) {
        // 3014: the player's tile and facing; the target stands on the next tile that way.
        Role r = c.role;
        int dir = u16(p, 4) & 7;
        Unit m = unitAt(r.map, u16(p, 0) + DX[dir], u16(p, 2) + DY[dir]);
        if (r.dead || m == null || m.state != 3 || far(r, m, 2)) {
            return;
        }
        int[] atk = attackRange(r);
        hit(c, m, atk[0] + random.nextInt(atk[1] - atk[0] + 1), 0, false);
    }

    private void skill(Conn c, byte[] p) {
        // 3017: u32 0, skill id at 4, target x at 6, target y at 8
        Role r = c.role;
        int sid = u16(p, 4);
        byte[] rec = null;
        for (byte[] s : r.skills) {
            if ((s[0] & 255) == sid) {
                rec = s;
            }
        }
        Unit m = unitAt(r.map, u16(p, 6), u16(p, 8));
        if (r.dead || rec == null || r.mp < rec[6] || m == null || m.state != 3 || far(r, m, (rec[4] & 2) != 0 ? 8 : 2)) {
            return;
        }
        r.mp -= rec[6];
        int[] atk = attackRange(r);
        hit(c, m, atk[1] + 4 * rec[1] + random.nextInt(5), sid, (rec[4] & 1) != 0);
        if (!m.alive) { // otherwise the counter-attack already sent 53 with the new MP
            send(c, 53, new Buf().u32(r.id).u16(r.hp).u16(r.mp).u16(hpMax(r)).get());
        }
    }

    private static boolean far(Role r, Unit m, int range) {
        return Math.max(Math.abs(r.x - m.x), Math.abs(r.y - m.y)) > range;
    }

    /** Effect 638 and new HP 31 to the map; a dead monster gives its reward, a live one hits back. */
    private void hit(Conn c, Unit m, int damage, int effect, boolean localEffect) {
        Role r = c.role;
        m.hp = Math.max(0, m.hp - damage);
        byte[] fx = new Buf().u16(r.x).u16(r.y).u16(m.x).u16(m.y).u16(3).u16(effect).u32(r.id).u32(m.id).get();
        toMap(r.map, localEffect ? c : null, 638, fx); // the attacker draws a local-effect skill itself
        toMap(r.map, null, 31, new Buf().u32(m.id).u16(m.hp).u16(m.hpMax).get());
        if (m.hp > 0) {
            int[] def = defenceRange(r);
            r.hp = Math.max(0, r.hp - Math.max(1, m.atk - def[0]));
            toMap(r.map, null, 31, new Buf().u32(r.id).u16(r.hp).u16(hpMax(r)).get());
            send(c, 53, new Buf().u32(r.id).u16(r.hp).u16(r.mp).u16(hpMax(r)).get());
            teamUpdate(c);
            r.dead = r.hp == 0;
            return;
        }
        m.alive = false;
        timer.schedule(new TimerTask() {
            public void run() {
                respawn(m);
            }
        }, 10000);
        gain(c, 10 + m.hpMax / 10, 30 + m.hpMax / 5);
        for (Object[] t : TASKS) {
            if ((Integer) t[3] == m.id) {
                finishTask(c, (Integer) t[0]);
            }
        }
    }

    private synchronized void respawn(Unit m) {
        m.alive = true;
        m.hp = m.hpMax;
        toMap(m.map, null, 10, unit(m.id, m.x, m.y, 4, m.look << 16, m.state, m.name));
    }

    private void gain(Conn c, int gold, int exp) {
        Role r = c.role;
        r.gold += gold;
        r.exp += exp;
        send(c, 653, new Buf().u32(r.gold).get());
        if (r.exp >= 100L * r.level) {
            r.exp -= 100L * r.level;
            r.level++;
            r.hp = hpMax(r);
            r.mp = mpMax(r);
            send(c, 45, new Buf().u16(r.level).get());
        }
        sendStats(c);
    }

    private void revive(Conn c) {
        // 3501 (sendRevive) after death: full HP/MP back at the map's spawn.
        Role r = c.role;
        if (!r.dead) {
            return;
        }
        r.dead = false;
        r.hp = hpMax(r);
        r.mp = mpMax(r);
        changeMap(c, r.map, SPAWN[r.map][0], SPAWN[r.map][1]);
    }

    // ---------------------------------------------------------------- stats

    static int hpMax(Role r) {
        return 80 + 20 * r.level;
    }

    static int mpMax(Role r) {
        return 40 + 10 * r.level;
    }

    int[] attackRange(Role r) {
        int[] a = {r.level + 2, r.level + 5};
        for (Item w : r.worn) {
            if (w != null) {
                a[0] += w.d[40];
                a[1] += w.d[41];
            }
        }
        return a;
    }

    int[] defenceRange(Role r) {
        int[] a = {0, 0};
        for (Item w : r.worn) {
            if (w != null) {
                a[0] += w.d[42];
                a[1] += w.d[43];
            }
        }
        return a;
    }

    /** 52, 56 bytes: gold, level at 8, HP 12, MP 14, HP max 16, MP max 18, exp 24, next 28, ATK/DEF/MDC/MAC as min | max << 8 at 36/38/42/44. */
    private void sendStats(Conn c) {
        Role r = c.role;
        int[] a = attackRange(r), d = defenceRange(r);
        Buf b = new Buf().u32(r.gold).u32(0).u8(r.level).zeros(3).u16(r.hp).u16(r.mp).u16(hpMax(r)).u16(mpMax(r))
                .u32(0).u32(r.exp).u32(100L * r.level).u32(0).u16(a[0] | a[1] << 8).u16(d[0] | d[1] << 8).u16(0)
                .u16(r.level | (r.level + 2) << 8).u16(r.level / 2 | (r.level + 1) << 8);
        send(c, 52, b.zeros(10).get());
    }

    private void sendMoney(Conn c) {
        send(c, 668, new Buf().u32(c.role.gold).u32(c.role.bank).get());
    }

    private void bank(Conn c, boolean deposit, int amount) {
        Role r = c.role;
        if (amount > (deposit ? r.gold : r.bank)) {
            send(c, 670, NONE);
            return;
        }
        r.gold += deposit ? -amount : amount;
        r.bank += deposit ? amount : -amount;
        sendMoney(c);
    }

    // ---------------------------------------------------------------- items

    /** Item lists 201/202/203: u32 0, u16 count, records. */
    private static byte[] list(List<Item> items) {
        Buf b = new Buf().u32(0).u16(items.size());
        for (Item it : items) {
            b.bytes(it.d);
        }
        return b.get();
    }

    private static byte[] bag(Role r) {
        return list(r.bag);
    }

    /** 621: u16 count of worn items at 4, then ten slots, 'X' for an empty one. */
    private static byte[] worn(Role r) {
        int n = 0;
        Buf b = new Buf();
        for (Item w : r.worn) {
            if (w == null) {
                b.u8('X');
            } else {
                b.bytes(w.d);
                n++;
            }
        }
        return new Buf().u32(0).u16(n).bytes(b.get()).get();
    }

    /** 200: one new item, kind 0 at offset 4, record at 6. */
    private void give(Conn c, Item it) {
        addToBag(c.role, it);
        send(c, 200, new Buf().u32(0).u8(0).u8(0).bytes(it.d).get());
    }

    private static boolean fits(Role r, Item it) {
        return r.bag.size() < 36 || (it.stack() && r.stackOf(it.code()) != null);
    }

    /** As the client's onItemReceived: a stack joins the stack with the same code, at most 99. */
    private static void addToBag(Role r, Item it) {
        Item s = it.stack() ? r.stackOf(it.code()) : null;
        if (s != null) {
            s.d[1] = (byte) Math.min(99, s.d[1] + it.d[1]);
        } else if (r.bag.size() < 36) {
            r.bag.add(it);
        }
    }

    /** Takes n of a stack (all of it when n reaches its count) or the whole item; it is taken off when gone. */
    private static Item take(Role r, List<Item> from, Item it, int n) {
        if (it.stack() && n < it.d[1]) {
            it.d[1] -= (byte) n;
            return it.copy(n);
        }
        from.remove(it);
        for (int i = 0; i < 10; i++) {
            if (r.worn[i] == it) {
                r.worn[i] = null;
            }
        }
        return it;
    }

    private void buy(Conn c, List<Item> goods, byte[] key) {
        Role r = c.role;
        Item tpl = find(goods, key);
        int n = tpl == null || !tpl.stack() ? 1 : Math.max(1, Math.min(99, keyCount(key)));
        if (tpl == null || r.gold < tpl.price() * n) {
            code(c, 651, NO_MONEY);
            return;
        }
        Item it = tpl.stack() ? tpl.copy(n) : gear((char) tpl.d[0], tpl.name(), tpl.code(), (int) tpl.price(),
                tpl.d[40], tpl.d[41], tpl.d[42], tpl.d[43]);
        if (!fits(r, it)) {
            code(c, 651, BAG_FULL);
            return;
        }
        r.gold -= tpl.price() * n;
        send(c, 653, new Buf().u32(r.gold).get());
        give(c, it);
        send(c, 650, NONE);
    }

    private void sell(Conn c, byte[] key) {
        Role r = c.role;
        Item it = find(r.bag, key);
        int n = keyCount(key);
        if (it == null || (it.stack() && n == 0)) {
            code(c, 649, CANT_SELL);
            return;
        }
        Item sold = take(r, r.bag, it, n);
        r.gold += sold.price() / 2 * sold.count();
        send(c, 648, NONE);
        send(c, 653, new Buf().u32(r.gold).get());
    }

    private void drop(Conn c, byte[] key) {
        Role r = c.role;
        Item it = find(r.bag, key);
        int n = keyCount(key);
        if (it == null || (it.stack() && n == 0)) {
            send(c, 601, new Buf().u16(1000).zeros(12).get());
            return;
        }
        Ground g = new Ground(nextGroundKey++, r.map, r.x, r.y, take(r, r.bag, it, n));
        ground.add(g);
        send(c, 600, NONE);
        toMap(r.map, null, 610, groundPacket(g));
    }

    /** 610: u32 key, x, y, item code, then a non-empty 64-byte label. */
    private static byte[] groundPacket(Ground g) {
        return new Buf().u32(g.key).u16(g.x).u16(g.y).u16(g.item.code()).field(g.item.name(), 64).get();
    }

    private void pickUp(Conn c, int x, int y) {
        // 1001: the player stands on a ground object's tile
        Role r = c.role;
        for (Ground g : ground) {
            if (g.map == r.map && g.x == x && g.y == y && Math.abs(r.x - x) <= 1 && Math.abs(r.y - y) <= 1) {
                if (!fits(r, g.item)) {
                    return;
                }
                ground.remove(g);
                give(c, g.item);
                toMap(r.map, null, 611, new Buf().u32(g.key).u16(0).get());
                return;
            }
        }
    }

    private void use(Conn c, byte[] key) {
        Role r = c.role;
        Item it = find(r.bag, key);
        int n = it == null ? 0 : Math.min(keyCount(key), it.count());
        int code = it == null ? 0 : it.code();
        if (n == 0 || !it.stack() || (code != 2100 && code != 2101 && code != 2200 && code != 3400)) {
            code(c, 636, CANT_USE);
            return;
        }
        take(r, r.bag, it, n);
        send(c, 635, NONE);
        if (code == 3400) { // 回城符: back to the village
            changeMap(c, 1, SPAWN[1][0], SPAWN[1][1]);
            return;
        }
        if (code == 2200) {
            r.mp = Math.min(mpMax(r), r.mp + 30 * n);
        } else {
            r.hp = Math.min(hpMax(r), r.hp + (code == 2100 ? 50 : 150) * n);
        }
        send(c, 53, new Buf().u32(r.id).u16(r.hp).u16(r.mp).u16(hpMax(r)).get());
        teamUpdate(c);
    }

    private void equip(Conn c, int slot, byte[] key) {
        // Worn items stay in the bag (the client's removeItem also clears the matching equipment).
        Role r = c.role;
        Item it = find(r.bag, key);
        if (it == null || it.stack() || slot > 9) {
            code(c, 616, CANT_EQUIP);
            return;
        }
        for (int i = 0; i < 10; i++) {
            if (r.worn[i] == it) {
                r.worn[i] = null;
            }
        }
        r.worn[slot] = it;
        send(c, 615, new byte[4]); // the client asks for 52/201/621 with 82
    }

    private void unequip(Conn c, int slot, byte[] key) {
        Role r = c.role;
        if (slot > 9 || r.worn[slot] == null || !Arrays.equals(r.worn[slot].key(0), key)) {
            code(c, 620, NOT_WORN);
            return;
        }
        r.worn[slot] = null;
        send(c, 619, new byte[4]);
    }

    private void store(Conn c, byte[] key) {
        Role r = c.role;
        Item it = find(r.bag, key);
        if (it == null || (it.stack() && keyCount(key) == 0) || r.store.size() >= 24) {
            code(c, 662, STORE_FULL);
            return;
        }
        r.store.add(take(r, r.bag, it, keyCount(key)));
        send(c, 661, key);
    }

    private void takeOut(Conn c, byte[] key) {
        Role r = c.role;
        Item it = find(r.store, key);
        if (it == null || (it.stack() && keyCount(key) == 0) || !fits(r, it)) {
            code(c, 664, BAG_FULL);
            return;
        }
        addToBag(r, take(r, r.store, it, keyCount(key)));
        send(c, 663, key);
        send(c, 201, bag(r)); // the client puts it in a new slot; the bag joins stacks
    }

    private void craft(Conn c, byte[] p) {
        // 1009: count, 0, then 12-byte keys. A piece of gear with 炼石 is upgraded (1502 result 1,
        // the record only); two or more 小还丹 with a 小蓝药 make a 大还丹 (1502 result 0, record and
        // 6 bytes more, as the client reads len - 6 as the end). The client sends two keys at least.
        Role r = c.role;
        Item gearItem = null, stone = null, pill = null, blue = null;
        int pills = 0;
        for (int i = 0; i < (p[0] & 255) && 2 + 12 * i + 12 <= p.length; i++) {
            byte[] key = Arrays.copyOfRange(p, 2 + 12 * i, 14 + 12 * i);
            Item it = find(r.bag, key);
            if (it == null) {
                gearItem = stone = pill = null;
                break;
            } else if (!it.stack()) {
                gearItem = it;
            } else if (it.code() == 3000) {
                stone = it;
            } else if (it.code() == 2100) {
                pill = it;
                pills += Math.min(keyCount(key), it.count());
            } else if (it.code() == 2200) {
                blue = it;
            }
        }
        if (gearItem != null && stone != null && pill == null) {
            take(r, r.bag, stone, 1);
            gearItem.d[1]++;
            gearItem.d[41]++;
            gearItem.d[43]++;
            send(c, 1502, new Buf().u32(1).u16(0).bytes(gearItem.d).get());
        } else if (pill != null && pills >= 2 && blue != null && gearItem == null && stone == null) {
            take(r, r.bag, pill, 2);
            take(r, r.bag, blue, 1);
            Item big = stack(6, "大还丹", 2101, 30, 1);
            addToBag(r, big);
            send(c, 1502, new Buf().u32(0).u16(0).bytes(big.d).zeros(6).get());
        } else {
            code(c, 1503, BAD_CRAFT);
            return;
        }
        send(c, 201, bag(r)); // 1502 does not take the used items off the client's list
        sendStats(c);
    }

    // ---------------------------------------------------------------- skills, tasks, NPCs

    static byte[] skillRecord(int[] s, int level) {
        // 12 bytes: [0] id, [1] level, [3] level needed, [4] flags, [6] MP cost
        byte[] b = new byte[12];
        b[0] = (byte) s[0];
        b[1] = (byte) level;
        b[3] = (byte) s[1];
        b[4] = (byte) s[2];
        b[6] = (byte) s[3];
        return b;
    }

    private byte[] page(Role r) {
        // 213: count, 0, 12-byte records; level 0 = not learned yet
        Buf b = new Buf().u8(PAGES[r.type].length).u8(0);
        for (int[] s : PAGES[r.type]) {
            b.bytes(skillRecord(s, r.skillLevel(s[0])));
        }
        return b.get();
    }

    private void train(Conn c, int sid) {
        // 1030: costs one 内丹 (code 2600), which the client also takes off when 214 comes
        Role r = c.role;
        Item pill = r.stackOf(2600);
        for (int[] s : PAGES[r.type]) {
            if (s[0] == sid && r.level >= s[1] && pill != null && r.skillLevel(sid) < 9) {
                take(r, r.bag, pill, 1);
                int level = r.skillLevel(sid) + 1;
                byte[] rec = skillRecord(s, level);
                send(c, 214, new Buf().u8(1).u8(0).bytes(rec).get()); // a new skill joins the bar here
                if (level == 1) {
                    r.skills.add(rec);
                } else { // a known one is updated by 212
                    r.skills.replaceAll(k -> (k[0] & 255) == sid ? rec : k);
                    send(c, 212, new Buf().u8(1).u8(0).bytes(rec).get());
                }
                return;
            }
        }
        code(c, 215, CANT_TRAIN);
    }

    /** '/'-separated entries whose first two characters are a 32-bit number (as CharString.toLong reads them). */
    private static String numbered(int n, String text) {
        return "" + (char) (n & 0xFFFF) + (char) (n >>> 16) + text;
    }

    private byte[] taskList(Role r) {
        // 1605: text over [0, len-2); an empty list is one entry with id 0
        StringBuilder s = new StringBuilder();
        for (Object[] t : TASKS) {
            if (r.tasks.contains(t[0])) {
                s.append(s.length() > 0 ? "/" : "").append(numbered((Integer) t[0], (String) t[1]));
            }
        }
        return new Buf().str(s.length() > 0 ? s.toString() : numbered(0, "没有任务")).get();
    }

    private void task(Conn c, int id, boolean abandon) {
        Role r = c.role;
        Object[] t = null;
        for (Object[] x : TASKS) {
            if ((Integer) x[0] == id && r.tasks.contains(id)) {
                t = x;
            }
        }
        if (t == null) {
            code(c, 1604, NO_TASK);
        } else if (abandon) {
            r.tasks.remove((Integer) id);
            send(c, 1606, new Buf().u16(id).get());
        } else {
            send(c, 1603, new Buf().u16(id).str((String) t[2]).get());
        }
    }

    private void finishTask(Conn c, int id) {
        Role r = c.role;
        if (!r.tasks.remove((Integer) id)) {
            return;
        }
        for (Object[] t : TASKS) {
            if ((Integer) t[0] == id) {
                send(c, 40, new Buf().u32(0).str("任务完成：" + t[1]).get());
                gain(c, (Integer) t[4], 20);
            }
        }
    }

    private void talk(Conn c, byte[] p) {
        // 3551: u32 0, [4] round, [5] flag, NPC x at 6, y at 8, text from 10.
        // 1601 = prompt "text/option/option/" (showPromptOptions); 1600 = numbered records (showMenuText).
        Role r = c.role;
        Unit npc = unitAt(r.map, u16(p, 6), u16(p, 8));
        if (p.length < 10 || npc == null || npc.state != 2 || far(r, npc, 3)) {
            return;
        }
        int round = p[4], flag = p[5];
        String text = p.length > 10 ? str(p, 10, p.length - 10) : "";
        if (flag == 0 && round == 1) { // a record number picked from the 1600 list
            String[] topics = {"", "这里有两张地图：村子和野外，传送使能送你过去。",
                "野狼在村子西南边，打败它能得到金钱和经验。", "商人卖药和装备，管家那里有黑店。"};
            int n = text.length() == 1 && text.charAt(0) >= '1' && text.charAt(0) <= '3' ? text.charAt(0) - '0' : 0;
            prompt(c, n > 0 ? topics[n] : "没有这个话题。");
            return;
        }
        if (flag == 1 && text.equals("接受任务")) {
            for (Object[] t : TASKS) {
                if (!r.tasks.contains(t[0])) {
                    r.tasks.add((Integer) t[0]);
                    prompt(c, "好！任务已记下：" + t[1]);
                    return;
                }
            }
            prompt(c, "你已经接了所有的任务。");
        } else if (flag == 1 && text.equals("村子介绍")) {
            String list = numbered(1, "地图") + "/" + numbered(2, "怪物") + "/" + numbered(3, "商店") + "/";
            // The client decodes its whole receive buffer here, so the payload fills it to clear old bytes.
            send(c, 1600, Arrays.copyOf(new Buf().str(list).get(), 4096));
        } else if (flag == 1 && !text.isEmpty()) {
            prompt(c, text + "：选菜单里的交易、传送、合成、仓库、钱庄或黑店就行。");
        } else {
            String[] greet = {"%player%，你好！我是村长。/接受任务/村子介绍/", "要买东西就选交易吧。/药品说明/",
                "", "", "", "我能送你去别的地方，也能帮你合成。/传送说明/合成说明/", "", "仓库、钱庄、黑店都在我这里。/钱庄说明/"};
            prompt(c, greet[npc.menu]);
            for (Object[] t : TASKS) {
                if ((Integer) t[3] == npc.id) {
                    finishTask(c, (Integer) t[0]);
                }
            }
        }
    }

    private void prompt(Conn c, String text) {
        send(c, 1601, new Buf().str(text).get());
    }

    private void teleportList(Conn c) {
        // 1523: u16 count, then over len-4 bytes '/'-separated entries, two characters of price then the name
        StringBuilder s = new StringBuilder();
        int n = 0;
        for (int m = 1; m < MAP_NAMES.length; m++) {
            if (m != c.role.map) {
                s.append(n++ > 0 ? "/" : "").append(numbered(TELEPORT_PRICE, MAP_NAMES[m]));
            }
        }
        send(c, 1523, new Buf().u16(n).str(s.toString()).get());
    }

    private void teleport(Conn c, String name) {
        Role r = c.role;
        int m = Arrays.asList(MAP_NAMES).indexOf(name);
        if (m < 1) {
            code(c, 1524, NO_PLACE);
        } else if (r.gold < TELEPORT_PRICE) {
            code(c, 1524, NO_MONEY);
        } else {
            r.gold -= TELEPORT_PRICE;
            send(c, 653, new Buf().u32(r.gold).get());
            changeMap(c, m, SPAWN[m][0], SPAWN[m][1]);
        }
    }

    private void rank(Conn c, int type) {
        // 1520 (GameConnection): [0] 20, [1] 0, [2] type as in 3502, then from offset 3
        // the 20 rows the board draws (empty names when there are fewer roles), '/'-separated.
        List<Role> all = new ArrayList<>();
        for (Account a : accounts.values()) {
            all.addAll(a.roles);
        }
        all.sort((a, b) -> type == 0 ? Long.compare(b.level * 1000000L + b.exp, a.level * 1000000L + a.exp)
                : Long.compare(b.gold + b.bank, a.gold + a.bank));
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            Role x = i < all.size() ? all.get(i) : null;
            s.append(i > 0 ? "/" : "").append(x == null ? "" : x.name + (type == 0 ? " " + x.level + "级" : " " + (x.gold + x.bank)));
        }
        send(c, 1520, new Buf().u8(20).u8(0).u8(type).str(s.toString()).get());
    }

    // ---------------------------------------------------------------- trade (3621-3628 → 1721-1732)

    private void trade(Conn c, int id, byte[] p) {
        Trade t = c.trade;
        switch (id) {
            case 3621: { // ask: name
                Conn o = target(p, 0);
                if (o == null || o == c) {
                    code(c, 1728, NOT_ONLINE);
                } else if (o.trade != null) {
                    code(c, 1729, BUSY);
                } else {
                    o.asker = c;
                    send(o, 1721, new Buf().str(c.role.name).get());
                }
                return;
            }
            case 3622: { // answer: u16 code (0 yes, else refused), the asker's name
                Conn o = c.asker;
                c.asker = null;
                if (o == null || !conns.contains(o) || o.trade != null) {
                    return;
                }
                int answer = u16(p, 0);
                if (answer == 0 && c.trade == null) {
                    Trade n = new Trade(o, c);
                    o.trade = n;
                    c.trade = n;
                    send(o, 1722, new Buf().u16(0).str(c.role.name).get());
                    send(c, 1722, new Buf().u16(0).str(o.role.name).get());
                } else {
                    send(o, 1722, new Buf().u16(answer == 0 ? BUSY : answer).str(c.role.name).get());
                }
                return;
            }
            case 3627:
                if (t != null) {
                    endTrade(t, c);
                }
                return;
            default:
        }
        if (t == null) {
            return;
        }
        Conn o = t.other(c);
        List<Item> offer = t.offer(c);
        if (id == 3623 || id == 3624) {
            byte[] key = Arrays.copyOf(p, 12);
            Item it = find(id == 3623 ? c.role.bag : offer, key);
            if (it == null || (id == 3623 && (find(offer, key) != null || offer.size() >= 4))) {
                code(c, 1730, NOT_OWNED);
                return;
            }
            Item shown = id == 3624 ? it : it.stack() ? it.copy(Math.max(1, Math.min(keyCount(key), it.count()))) : it;
            if (id == 3623) {
                offer.add(shown);
            } else {
                offer.remove(it);
            }
            t.ok[0] = t.ok[1] = false;
            send(c, id == 3623 ? 1723 : 1724, new Buf().u8(1).bytes(shown.d).get());
            send(o, id == 3623 ? 1723 : 1724, new Buf().u8(0).bytes(shown.d).get());
        } else if (id == 3628) {
            int gold = u16(p, 0);
            if (gold > c.role.gold) {
                code(c, 1730, NOT_OWNED);
                return;
            }
            t.gold[t.side(c)] = gold;
            t.ok[0] = t.ok[1] = false;
            send(c, 1731, new Buf().u8(1).u32(gold).get()); // side as in 1723: 1 own, 0 partner
            send(o, 1731, new Buf().u8(0).u32(gold).get());
        } else if (id == 3625) {
            t.ok[t.side(c)] = true;
            if (!t.ok[t.side(o)]) {
                send(o, 1725, new Buf().u8(1).get());
                return;
            }
            finishTrade(t);
        }
    }

    private void finishTrade(Trade t) {
        Conn a = t.a, b = t.b;
        int problem = Math.max(tradeProblem(a.role, t.gold[0], t.offerB, t.offerA), tradeProblem(b.role, t.gold[1], t.offerA, t.offerB));
        if (problem != 0) {
            code(a, problem == NOT_OWNED ? 1730 : 1732, problem);
            code(b, problem == NOT_OWNED ? 1730 : 1732, problem);
            endTrade(t, null);
            return;
        }
        List<Item> toB = new ArrayList<>(), toA = new ArrayList<>();
        for (Item it : t.offerA) {
            toB.add(take(a.role, a.role.bag, a.role.same(it), it.count()));
        }
        for (Item it : t.offerB) {
            toA.add(take(b.role, b.role.bag, b.role.same(it), it.count()));
        }
        for (Item it : toB) {
            addToBag(b.role, it);
        }
        for (Item it : toA) {
            addToBag(a.role, it);
        }
        a.role.gold += t.gold[1] - t.gold[0];
        b.role.gold += t.gold[0] - t.gold[1];
        a.trade = b.trade = null;
        for (Conn c : new Conn[] {a, b}) {
            send(c, 1725, new Buf().u8(0).get());
            send(c, 201, bag(c.role));
            sendMoney(c);
        }
    }

    /** 0, or why one side cannot make the trade: it no longer owns what it offered, or its bag is full. */
    private static int tradeProblem(Role r, int gold, List<Item> in, List<Item> out) {
        int free = 36 - r.bag.size();
        if (gold > r.gold) {
            return NOT_OWNED;
        }
        for (Item it : out) {
            Item own = r.same(it);
            if (own == null || (it.stack() && it.count() > own.count())) {
                return NOT_OWNED;
            }
            if (!it.stack() || it.count() >= own.count()) {
                free++;
            }
        }
        for (Item it : in) {
            if (!it.stack() || r.stackOf(it.code()) == null) {
                free--;
            }
        }
        return free >= 0 ? 0 : TRADE_FULL;
    }

    /** Ends a trade; the side that did not leave gets 1727. */
    private void endTrade(Trade t, Conn leaving) {
        t.a.trade = t.b.trade = null;
        for (Conn c : new Conn[] {t.a, t.b}) {
            if (c != leaving) {
                send(c, 1727, NONE);
            }
        }
    }

    /** The player a 3621/3603 names: text, or a u32 id when no name matches. */
    private Conn target(byte[] p, int off) {
        Conn o = online(str(p, off, p.length - off));
        if (o == null && p.length - off == 4) {
            for (Conn x : conns) {
                if (x.role != null && x.role.id == u32(p, off)) {
                    o = x;
                }
            }
        }
        return o;
    }

    // ---------------------------------------------------------------- party (3601-3605 → 1700-1709)

    private void party(Conn c, int id, byte[] p) {
        switch (id) {
            case 3603: { // invite
                Conn o = target(p, 0);
                if (o == null || o == c || o.team != null || (c.team != null && c.team.size() >= 5)) {
                    if (c.team != null) { // 1701 clears the client's team flag: a member hears "refused" (1704)
                        send(c, 1704, new Buf().str(str(p, 0, p.length)).get());
                    } else {
                        send(c, 1701, NONE);
                    }
                    return;
                }
                o.inviter = c;
                send(o, 1700, new Buf().str(c.role.name).get());
                return;
            }
            case 3601: { // [0] 1 accept / 0 decline, [1] 0, inviter name at 2
                Conn o = c.inviter;
                c.inviter = null;
                if (o == null || !conns.contains(o) || !o.role.name.equals(str(p, 2, p.length - 2))) {
                    return;
                }
                if (p[0] != 1 || c.team != null) {
                    send(o, 1704, new Buf().str(c.role.name).get());
                    return;
                }
                if (o.team == null) {
                    o.team = new ArrayList<>();
                    o.team.add(o);
                }
                byte[] joined = new Buf().u16(1).bytes(member(c.role)).get();
                for (Conn m : o.team) {
                    send(m, 1707, joined);
                }
                o.team.add(c);
                c.team = o.team;
                send(c, 1702, NONE);
                send(c, 1705, teamRecords(c.team, 0));
                send(c, 1707, joined);
                return;
            }
            case 3602:
                leaveTeam(c);
                return;
            case 3605: { // member places: 1710, see questions.md.
                // As 1605: '/'-separated entries, two characters of member id, then "x,y"; members on this map only.
                StringBuilder s = new StringBuilder();
                for (Conn m : c.team == null ? new ArrayList<Conn>() : c.team) {
                    if (m != c && m.role.map == c.role.map) {
                        s.append(s.length() > 0 ? "/" : "").append(numbered(m.role.id, m.role.x + "," + m.role.y));
                    }
                }
                if (s.length() > 0) {
                    send(c, 1710, new Buf().str(s.toString()).get());
                }
                return;
            }
            default:
        }
    }

    private void leaveTeam(Conn c) {
        byte[] left = new Buf().u32(c.role.id).str(c.role.name).get();
        send(c, 1709, left);
        if (c.team == null) {
            return;
        }
        c.team.remove(c);
        for (Conn m : c.team) {
            send(m, 1709, left); // a member left alone answers with 3602 itself
        }
        c.team = null;
    }

    /** 90-byte member record: name (30), title (40), u32 id at 70, u32 HP at 78, HP max, MP, MP max, level. */
    private byte[] member(Role r) {
        return new Buf().field(r.name, 30).field(r.type == 0 ? "武士" : "法师", 40).u32(r.id).u32(0).u32(r.hp)
                .u16(hpMax(r)).u16(r.mp).u16(mpMax(r)).u16(r.level).get();
    }

    private byte[] teamRecords(List<Conn> team, int pad) {
        Buf b = new Buf().u16(team.size());
        for (Conn m : team) {
            b.bytes(member(m.role));
        }
        return b.zeros(pad).get();
    }

    private void teamUpdate(Conn c) {
        if (c.team != null) {
            byte[] p = teamRecords(c.team, 2); // 1708 reads (len - 4) / 90 records
            for (Conn m : c.team) {
                send(m, 1708, p);
            }
        }
    }

    // ---------------------------------------------------------------- maps (/mm.pak)

    private void loadMaps() throws IOException {
        InputStream in = StandInServer.class.getResourceAsStream("/mm.pak");
        File f = new File("src/main/resources/mm.pak");
        if (in == null && f.isFile()) {
            in = new FileInputStream(f);
        }
        if (in == null) {
            throw new IOException("mm.pak not found on the class path nor at " + f.getPath());
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        try (InputStream s = in) {
            byte[] chunk = new byte[4096];
            for (int n; (n = s.read(chunk)) > 0; ) {
                all.write(chunk, 0, n);
            }
        }
        byte[] pak = all.toByteArray();
        // ResourceArchive: short data offset, short count, then per entry UTF name, int offset,
        // short size; an entry starts at offset + data offset + 2.
        DataInputStream d = new DataInputStream(new java.io.ByteArrayInputStream(pak));
        int base = d.readShort() + 2, n = d.readShort();
        for (int i = 0; i < n; i++) {
            String name = d.readUTF();
            int off = d.readInt() + base, size = d.readShort() & 0xFFFF;
            if (name.endsWith(".map")) {
                maps.put(Integer.parseInt(name.substring(0, name.length() - 4)), Arrays.copyOfRange(pak, off, off + size));
            }
        }
        if (!maps.containsKey(1) || !maps.containsKey(2)) {
            throw new IOException("mm.pak lacks 1.map or 2.map");
        }
    }

    /** TileMap.loadMap: width and height (u16 LE), one byte per tile; walkable when the byte is 1..127. */
    private boolean walkable(int map, int x, int y) {
        byte[] m = maps.get(map);
        int w = u16(m, 0), h = u16(m, 2);
        return x >= 0 && y >= 0 && x < w && y < h && m[4 + x + y * w] > 0;
    }

    /** The map's first monster sheet number (byte 4 + w*h + 5), which the client compares with a monster's variant. */
    private int faction(int map) {
        byte[] m = maps.get(map);
        int v = m[4 + u16(m, 0) * u16(m, 2) + 5];
        return v < 0 ? 0 : v;
    }

    // ---------------------------------------------------------------- items: records and 12-byte keys

    /** A stackable 'E' record, 36 bytes: count at 1, number at 2, name at 4, code at 30, price at 32. */
    static Item stack(int number, String name, int code, int price, int count) {
        byte[] d = new byte[36];
        d[0] = 'E';
        d[1] = (byte) count;
        d[2] = (byte) number;
        put(d, 4, name, 22);
        d[29] = 1;
        d[30] = (byte) code;
        d[31] = (byte) (code >> 8);
        putInt(d, 32, price);
        return new Item(d);
    }

    /** A 52-byte gear record: level at 1, identity at 2..7 (a serial at 6), name at 8, code at 38, ranges at 40..43, price at 48. */
    Item gear(char type, String name, int code, int price, int atkMin, int atkMax, int defMin, int defMax) {
        byte[] d = new byte[52];
        d[0] = (byte) type;
        d[1] = 1;
        d[4] = (byte) (code / 100);
        int serial = nextSerial++;
        d[6] = (byte) serial;
        d[7] = (byte) (serial >> 8);
        put(d, 8, name, 22);
        d[37] = 1;
        d[38] = (byte) code;
        d[39] = (byte) (code >> 8);
        d[40] = (byte) atkMin;
        d[41] = (byte) atkMax;
        d[42] = (byte) defMin;
        d[43] = (byte) defMax;
        putInt(d, 48, price);
        return new Item(d);
    }

    static void put(byte[] d, int off, String s, int field) {
        byte[] e = s.getBytes(StandardCharsets.UTF_16LE);
        System.arraycopy(e, 0, d, off, Math.min(e.length, field - 2));
    }

    static void putInt(byte[] d, int off, long v) {
        for (int i = 0; i < 4; i++) {
            d[off + i] = (byte) (v >> 8 * i);
        }
    }

    /** Finds the item a client key names; for a stack only the identity part (bytes 0-4) counts. */
    static Item find(List<Item> items, byte[] key) {
        for (Item it : items) {
            int n = it.stack() ? 5 : 12;
            if (key.length == 12 && Arrays.equals(Arrays.copyOf(it.key(0), n), Arrays.copyOf(key, n))) {
                return it;
            }
        }
        return null;
    }

    /** The count a stack key carries (digits 5-7). */
    static int keyCount(byte[] key) {
        return (key[5] - '0') * 100 + (key[6] - '0') * 10 + (key[7] - '0');
    }

    // ---------------------------------------------------------------- wire helpers

    static int u16(byte[] p, int o) {
        return o + 1 < p.length ? (p[o] & 255) | (p[o + 1] & 255) << 8 : 0;
    }

    static long u32(byte[] p, int o) {
        return o + 3 < p.length ? (u16(p, o) | (long) u16(p, o + 2) << 16) : 0;
    }

    /** UTF-16LE text from o, up to 00 00 or max bytes. */
    static String str(byte[] p, int o, int max) {
        int end = o;
        while (end + 1 < p.length && end + 1 < o + max && (p[end] != 0 || p[end + 1] != 0)) {
            end += 2;
        }
        return o >= p.length ? "" : new String(p, o, end - o, StandardCharsets.UTF_16LE);
    }

    private static final class Buf {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();

        Buf u8(int v) {
            b.write(v);
            return this;
        }

        Buf u16(int v) {
            return u8(v).u8(v >> 8);
        }

        Buf u32(long v) {
            return u16((int) v).u16((int) (v >> 16));
        }

        Buf bytes(byte[] d) {
            b.write(d, 0, d.length);
            return this;
        }

        Buf bytes(List<byte[]> list) {
            for (byte[] d : list) {
                bytes(d);
            }
            return this;
        }

        Buf zeros(int n) {
            return bytes(new byte[n]);
        }

        /** Text and its 00 00 end. */
        Buf str(String s) {
            return bytes(s.getBytes(StandardCharsets.UTF_16LE)).u16(0);
        }

        /** Text in a zero-filled field of n bytes, keeping room for the 00 00 end. */
        Buf field(String s, int n) {
            byte[] f = new byte[n];
            put(f, 0, s, n);
            return bytes(f);
        }

        byte[] get() {
            return b.toByteArray();
        }
    }

    // ---------------------------------------------------------------- state records

    private static final class Conn {
        final Socket socket;
        final OutputStream out;
        Account account;
        Role role;
        String token;
        boolean inWorld, registered;
        Conn asker, inviter;
        Trade trade;
        List<Conn> team;

        Conn(Socket s) throws IOException {
            socket = s;
            out = s.getOutputStream();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private static final class Account {
        final String name, password;
        final List<Role> roles = new ArrayList<>();

        Account(String name, String password) {
            this.name = name;
            this.password = password;
        }

        Role role(String n) {
            for (Role r : roles) {
                if (r.name.equals(n)) {
                    return r;
                }
            }
            return null;
        }
    }

    private static final class Role {
        final String name;
        final int id, type, look;
        int level = 1, hp, mp, map = 1, x = SPAWN[1][0], y = SPAWN[1][1], dir = 4;
        long exp, gold = 1000, bank, options = -1;
        boolean dead;
        final List<Item> bag = new ArrayList<>(), store = new ArrayList<>();
        final Item[] worn = new Item[10];
        final List<byte[]> skills = new ArrayList<>();
        final List<Integer> tasks = new ArrayList<>();

        Role(String name, int id, int type, int look) {
            this.name = name;
            this.id = id;
            this.type = type;
            this.look = look;
        }

        Item stackOf(int code) {
            for (Item it : bag) {
                if (it.stack() && it.code() == code) {
                    return it;
                }
            }
            return null;
        }

        /** The bag item an offered copy came from. */
        Item same(Item it) {
            return find(bag, it.key(0));
        }

        int skillLevel(int sid) {
            for (byte[] s : skills) {
                if ((s[0] & 255) == sid) {
                    return s[1];
                }
            }
            return 0;
        }
    }

    private static final class Item {
        final byte[] d;

        Item(byte[] d) {
            this.d = d;
        }

        boolean stack() {
            return d[0] == 'E';
        }

        int count() {
            return stack() ? d[1] : 1;
        }

        int code() {
            return u16(d, stack() ? 30 : 38);
        }

        long price() {
            return u32(d, stack() ? 32 : 48);
        }

        String name() {
            return str(d, stack() ? 4 : 8, 22);
        }

        Item copy(int count) {
            Item c = new Item(d.clone());
            c.d[1] = (byte) count;
            return c;
        }

        /** Item.formatDigits: type letter and 11 ASCII digits. */
        byte[] key(int n) {
            byte[] k = new byte[12];
            k[0] = d[0];
            if (stack()) {
                digits(k, 1, u16(d, 2), 3);
                k[4] = '0';
                digits(k, 5, n, 3);
                digits(k, 8, 0, 4);
            } else {
                digits(k, 1, u16(d, 4), 2);
                digits(k, 3, d[2], 2);
                digits(k, 5, d[3], 2);
                digits(k, 7, u16(d, 6), 5);
            }
            return k;
        }

        static void digits(byte[] k, int o, int v, int n) {
            for (int i = n - 1; i >= 0; i--, v /= 10) {
                k[o + i] = (byte) ('0' + v % 10);
            }
        }
    }

    private static final class Unit {
        final int id, map, x, y, state, menu, look, hpMax, atk;
        final String name;
        int hp;
        boolean alive = true;

        Unit(int id, int map, int x, int y, String name, int state, int menu, int look, int hp, int atk) {
            this.id = id;
            this.map = map;
            this.x = x;
            this.y = y;
            this.name = name;
            this.state = state;
            this.menu = menu;
            this.look = look;
            this.hp = hp;
            this.hpMax = hp;
            this.atk = atk;
        }
    }

    private static final class Ground {
        final int key, map, x, y;
        final Item item;

        Ground(int key, int map, int x, int y, Item item) {
            this.key = key;
            this.map = map;
            this.x = x;
            this.y = y;
            this.item = item;
        }
    }

    private static final class Trade {
        final Conn a, b;
        final List<Item> offerA = new ArrayList<>(), offerB = new ArrayList<>();
        final int[] gold = new int[2];
        final boolean[] ok = new boolean[2];

        Trade(Conn a, Conn b) {
            this.a = a;
            this.b = b;
        }

        int side(Conn c) {
            return c == a ? 0 : 1;
        }

        Conn other(Conn c) {
            return c == a ? b : a;
        }

        List<Item> offer(Conn c) {
            return c == a ? offerA : offerB;
        }
    }
}
