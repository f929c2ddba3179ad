/*
 * Runs the client side of a socket protocol on its own thread. run() connects through connect()
 * and openStreams(), queues a login packet, then loops reading packets with a DataLoader. Each
 * packet is dispatched by the private state field (1 for login and role selection, 2 for play) and
 * by its id, mostly into GameCanvas and its world. Outgoing requests are Packet objects whose
 * little-endian payloads come from the static write helpers, handed to a PacketSender queue
 * through sendPacket. Move requests are tracked in nine Slot records so that server refusals
 * (20015, 20016) can return the player to the tile the move started from. running is the shared
 * stop flag; stop() only clears it, and closeAll in the finally block releases the streams and
 * socket.
 */
package engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import exts.GameConfig;
import struct.Packet;
import struct.Position;
import struct.Slot;
import struct.Stats;

/**
 * 网络主线程：接收并分发服务器包、发送各类请求包、管理移动槽位。
 * 实现 Runnable，由 run() 内循环推进：连接 → 登录 → 游戏内循环。
 *
 * <p>移动槽机制：最多 9 个并发请求槽，每槽超时 5000ms。
 */
public final class GameConnection implements Runnable {

    /** 移动方向 dx（0~7：上、右上、右、右下、下、左下、左、左上） */
    public static final int[] dirX = {0, 1, 1, 1, 0, -1, -1, -1};
    /** 移动方向 dy（0~7：上、右上、右、右下、下、左下、左、左上） */
    public static final int[] dirY = {-1, -1, 0, 1, 1, 1, 0, -1};

    /**
     * Canvas that receives nearly every decoded packet. Most cases dereference it without a check,
     * so it must be set before start().
     */
    GameCanvas  game;

    /**
     * Incoming packet reader. After each load() its packet field holds the latest id, length and
     * data. openStreams creates it and closeAll sets it to null again.
     */
    DataLoader  reader;
    /**
     * Outgoing queue. sendPacket silently drops packets while this is null, which is the case
     * before openStreams succeeds and after closeAll.
     */
    PacketSender   writer;
    /**
     * Stays null when Connector.open fails, and openStreams then does nothing.
     */
    SocketConnection  socket;
    InputStream input;
    OutputStream      output;

    /**
     * Player tile coordinates as the client believes them. moveTo advances them before the server
     * answers, and packets 35, 20017 and a 20015 rollback overwrite them. sendAction, sendTurn and
     * the 3011 move packet all report these values.
     */
    Position    position;
    /**
     * Nine pending move records. kind 0 means free, and 3011 means a move was sent from
     * tileX/tileY at time. moveTo treats a slot older than 5000 ms as free again.
     */
    Slot[]      slots;
    /**
     * Scratch holder. Packets 10, 11, 13 and 55 write their three header values here before
     * passing them to world.activate, so it reflects only the last such packet.
     */
    Stats       stats;

    /**
     * Thread created by start() that executes run() on this object.
     */
    private Thread thread;

    /**
     * Loop flag for run(). connect() sets it true only on success. stop(), failures and some
     * server replies clear it, and the loop sees the change at the top of its next pass.
     */
    public boolean running;
    /**
     * Number of valid entries in game.heroInfos after the last 20004 list. It is clamped to the
     * array size and to the number of whole records the payload holds.
     */
    public byte    roleCount;          // 角色数量

    /**
     * Protocol phase that the dispatch switch uses. Phase 0 makes run() send the login packet on
     * entry, phase 1 is set once that packet is queued, and 20005 moves it to 2. Packets arriving
     * in phase 0 match no case and are dropped.
     */
    private short  state;          // 0=登录 1=角色选择 2=游戏中
    /**
     * Each entity packet's id is compared against this to decide whether an update targets the
     * player or another entity.
     */
    private long   playerId;       // 当前玩家 ID

    /**
     * Name that the autoLogin path sends with 10004 once a role list arrives. login() replaces it
     * when given a non-null name.
     */
    public String  accountName;
    /**
     * When true and accountName is set, a 20004 role list skips the selection screen and requests
     * that role at once.
     */
    public boolean autoLogin;
    /**
     * Makes the next 20000 send the 10002 registration packet. Both branches clear it, so it
     * applies to one 20000 only.
     */
    public boolean setupPending;
    /**
     * Makes 20000 send the 10001 login text when no registration is pending. Unlike setupPending
     * it is not cleared here, so it applies to every 20000.
     */
    public boolean infoPending;

    /**
     * Raised when a role is created or when a role list arrives while in game. While it holds,
     * equipment lists (621) for a low-level player trigger quickUse.
     */
    boolean refreshNeeded = false;
    /**
     * Counts consecutive empty reads (id -1 or 0). The 1001st in a row reports a connection error.
     */
    private int idleCount;
    /**
     * True once 20005 has been handled. Packet 54 sends the 81 keepalive only while it is still
     * false.
     */
    private boolean started;
    /**
     * Send time of the last 7001 ping. It is subtracted from the clock when the 7001 reply
     * arrives.
     */
    long pingStart;

    // -----------------------------------------------------------------------
    // 构造
    // -----------------------------------------------------------------------

    public GameConnection(GameCanvas game) {
        // Starts in phase 0 with running false, and only a successful connect() sets running to
        // true. All nine slots are allocated up front, so later code reads slots[i].kind without
        // null checks.
        this.game = game;
        this.state = 0;
        this.autoLogin = false;
        this.running = false;
        this.position = new Position();
        this.stats = new Stats();
        this.slots = new Slot[9];
        for (int i = 0; i < 9; i++) {
            this.slots[i] = new Slot();
        }
    }

    // -----------------------------------------------------------------------
    // 启停控制
    // -----------------------------------------------------------------------

    public final void start() {
        // Each call creates a new thread that runs run() on this same object and its fields.
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * Only clears running. run() checks the flag at the top of each pass, so it exits after the
     * current load and dispatch finish, and its finally block then closes everything.
     */
    public final void stop() {
        this.running = false;
    }

    // -----------------------------------------------------------------------
    // 连接管理
    // -----------------------------------------------------------------------

    /** 建立 socket 连接 */
    private void connect() {
        StringBuffer buf = new StringBuffer();
        buf.append("socket://");
        buf.append(GameConfig.serverHost);
        buf.append(":");
        // The value appended after the colon is GameConfig.serverPort.
        buf.append(GameConfig.serverPort);

        try {
            // Connector.open can throw SecurityException when network access is denied, and that
            // case is handled apart from plain IO failures.
            this.socket = (SocketConnection) Connector.open(buf.toString());
        } catch (SecurityException e1) {
            this.running = false;
            // On both failure paths the canvas is reset and running stays false, so run() skips
            // the main loop.
            this.game.reset();
            // gameServerRefusalCount counts security refusals. The first refusal (gameServerRefusalCount becomes 1) shows
            // the second dialog text, and every later one shows the first.
            GameCanvas.gameServerRefusalCount++;
            if (GameCanvas.gameServerRefusalCount > 1) {
                this.game.showDialog(
                        "\u62b1\u6b49\uff0c\u7531\u4e8e\u60a8\u7981\u6b62\u4e86\u53cd\u6597\u897f\u6e38ONLINE\u8bbf\u95ee\u7f51\u7edc\u3002\u8bf7\u91cd\u65b0\u542f\u52a8\u53cd\u6597\u897f\u6e38ONLINE\u7a0b\u5e8f\u3002",
                        (byte) 1, (byte) 5, -1, GameCanvas.screenWidth);
            } else {
                this.game.showDialog(
                        "\u4f60\u5df2\u7ecf\u7981\u6b62\u4e86\u53cd\u6597\u897f\u6e38ONLINE\u8bbf\u95ee\u7f51\u7edc\u3002\u82e5\u8981\u7ee7\u7eed\u6e38\u620f\u8bf7\u91cd\u65b0\u542f\u52a8\u53cd\u6597\u897f\u6e38ONLINE\u7a0b\u5e8f\u3002",
                        (byte) 1, (byte) 5, -1, GameCanvas.screenWidth);
            }
            return;
        } catch (IOException e2) {
            this.running = false;
            this.game.reset();
            return;
        }
        // Only a successful open lets run() enter its loop. GameCanvas.state is the canvas-wide
        // static screen value, separate from this object's state field.
        this.running = true;
        GameCanvas.state = 2;
    }

    /** 打开输入/输出流并创建收发器 */
    private void openStreams() {
        // After a failed connect, socket is null and no streams, writer or reader are created.
        // sendPacket then drops every packet, and run() skips its loop because running is false.
        if (this.socket != null) {
            try {
                // 配置 socket 选项：关闭延迟、linger 为 0、启用 keepalive、设置收发缓冲区
                this.socket.setSocketOption(
                        (byte) 0, 0);
                this.socket.setSocketOption(
                        (byte) 1, 0);
                this.socket.setSocketOption(
                        (byte) 2, 1);
                this.socket.setSocketOption(
                        (byte) 3, 8192);
                this.socket.setSocketOption(
                        (byte) 4, 2048);

                this.input = this.socket.openInputStream();
                this.output = this.socket.openOutputStream();
                // The writer wraps the output stream, and every send in this class goes through
                // its enqueue.
                this.writer = new PacketSender(this.output);
                // Reader built with a size argument of 4096. Payloads are taken from reader.packet
                // after each load().
                this.reader = new DataLoader((short) 4096);
            } catch (IOException e3) {
                // An IO error here leaves running false, so run() skips the loop and goes on to
                // its finally block.
                this.game.reset();
                this.running = false;
                return;
            }
        }
    }

    // -----------------------------------------------------------------------
    // 主循环
    // -----------------------------------------------------------------------

    public final void run() {
        // connect and openStreams run first on this thread. If either fails, running is false, and
        // only the login and heartbeat attempts (dropped without a writer) and closeAll follow.
        this.connect();
        this.openStreams();
        try {
            // 首次发送登录包，进入状态 1
            if (this.state == 0) {
                // Login packet 10000 holds screen height and width as two little-endian shorts.
                // They are followed by buildInfo(), encoded two bytes per character with a zero
                // terminator. A 20-character info string gives a payload of 4 + 42 = 46 bytes.
                Packet pkt = new Packet();
                pkt.id = 10000;
                byte[] screenInfo = new byte[4];
                writeShort(screenInfo, (short) GameCanvas.screenHeight, 0);
                writeShort(screenInfo, (short) GameCanvas.screenWidth, 2);

                byte[] infoBuf = new byte[1024];
                // writeString returns 0 when the text needs more than the 1024-byte buffer, that
                // is over 511 characters. The packet then carries only the four screen bytes.
                short infoLen = writeString(infoBuf, this.buildInfo());

                pkt.length = (short) (4 + infoLen);
                pkt.data = new byte[pkt.length];

                System.arraycopy(screenInfo, 0, pkt.data, 0, 4);
                System.arraycopy(infoBuf, 0, pkt.data, 4, infoLen);

                this.sendPacket(pkt);
                // Phase 1 begins as soon as the packet is queued, without waiting for a reply.
                this.state = 1;
                System.gc();
            }

            // 主循环
            while (this.running) {
                // 画布标志置位时结束线程
                if (this.game.reloadRequested) return;

                // 读取数据包
                this.reader.load(this.input);
                // Offsets are fixed per packet id, so most cases compare pktLen with the highest
                // offset they read before touching pktData.
                short pktLen = this.reader.packet.length;
                byte[] pktData = this.reader.packet.data;

                // 无操作计数器
                if (this.reader.packet.id == -1 || this.reader.packet.id == 0) {
                    // Ids -1 and 0 count as no traffic. After 1000 such reads in a row, the next
                    // one resets the counter, reports a connection error and breaks out of the
                    // loop. The heartbeat after the loop is still sent.
                    this.idleCount++;
                    if (this.idleCount > 1000) {
                        this.idleCount = 0;
                        this.game.onConnectionError();
                        this.stop();
                        break;
                    }
                } else {
                    // Any real packet restarts the count, so only an unbroken run of empty reads
                    // ends the connection.
                    this.idleCount = 0;
                }

                // 状态机：根据当前状态分发包
                switch (this.state) {

                // ---- 状态 1：登录 / 角色选择 ----
                case 1:
                    // In phase 1, 20000 asks for credentials, 20002 and 20004 drive role selection
                    // and 20005 enters the game. The other ids report results or errors, and
                    // unknown ids are ignored.
                    switch (this.reader.packet.id) {
                    case 20000: {
                        // 发送注册或登录信息
                        Packet req = new Packet();
                        // Registration (10002) takes priority over login (10001), and setupPending
                        // is cleared either way.
                        if (this.setupPending) {
                            req.id = 10002;
                            // The size is (channel length + 1) * 2 + 234: fixed fields up to
                            // offset 234, then the channel text. + binds tighter than <<, so a
                            // 4-character channel gives 10 + 234 = 244 bytes.
                            req.length = (short) ((GameConfig.channel.length() + 1 << 1) + 234);
                            req.data = new byte[req.length];
                            // Account name goes at 0, the alternate name at 40, the account name
                            // again at 204 and the channel at 234. The rest of the array stays
                            // zero from allocation.
                            writeText(req.data, this.game.accountName, 0, 40);
                            writeText(req.data, this.game.altName, 40, 20);
                            req.data[60] = 0;
                            req.data[61] = 0;
                            req.data[140] = 0;
                            req.data[141] = 0;
                            req.data[180] = 0;
                            req.data[181] = 0;
                            writeText(req.data, this.game.accountName, 204, 30);
                            writeText(req.data, GameConfig.channel, 234, 30);
                            this.sendPacket(req);
                            this.setupPending = false;
                        } else {
                            this.setupPending = false;
                            if (this.infoPending) {
                                req.id = 10001;
                                // The login text is channel/account/altName/01000001 with
                                // buildInfo() appended directly, with no separator before the
                                // info.
                                StringBuffer loginText = new StringBuffer();
                                loginText.append(GameConfig.channel);
                                loginText.append("/");
                                loginText.append(this.game.accountName);
                                loginText.append("/");
                                loginText.append(this.game.altName);
                                loginText.append("/");
                                loginText.append("01000001");
                                loginText.append(this.buildInfo());
                                // Allocates (length + 1) << 1 bytes: two per character plus the
                                // two-byte terminator that writeString appends.
                                req.data = new byte[loginText.length() + 1 << 1];
                                req.length = writeString(req.data, loginText.toString());
                                this.sendPacket(req);
                            }
                            continue;
                        }
                        continue;
                    }
                    // Both failures return to phase 0, which matches no dispatch case, and stop
                    // the loop after this pass.
                    case 20001:
                    case 20003:
                        // 失败：显示消息并断开
                        this.state = 0;
                        this.showMessage(pktData);
                        this.stop();
                        continue;

                    case 20002:
                        // A payload longer than 4 bytes is split on '/' and its first part is sent
                        // back as 10003. A shorter payload closes the connection.
                        if (pktLen > 4) {
                            CharString cs = new CharString(pktData);
                            CharString[] parts = cs.split('/');
                            Packet enter = new Packet();
                            enter.data = new byte[parts[0].length() << 1];
                            enter.id = 10003;
                            enter.length = writeString(enter.data, parts[0].toString());
                            this.sendPacket(enter);
                            System.gc();
                            continue;
                        }
                        // closeAll sets reader to null while running stays true. The next pass
                        // therefore throws on reader.load and leaves through the catch, which
                        // reports a connection error.
                        this.closeAll();
                        continue;

                    case 20004:
                        // 角色列表
                        if (this.game.inGame) {
                            // When already in game, the list only raises refreshNeeded and sets
                            // connectStep to 2; the role records are not parsed.
                            this.refreshNeeded = true;
                            this.game.connectStep = 2;
                            continue;
                        } else {
                            // Byte 0 is the advertised role count. It is clamped to 0 and to the
                            // smaller of heroInfos.length and (pktLen - 1) / 44 whole records. For
                            // example, pktLen 133 allows 132 / 44 = 3 records even if byte 0 says
                            // 5.
                            int heroCount = pktLen > 0 ? pktData[0] : 0;
                            int heroLimit = Math.min(this.game.heroInfos.length, (pktLen - 1) / 44);
                            if (heroCount < 0) {
                                heroCount = 0;
                            }
                            if (heroCount > heroLimit) {
                                heroCount = heroLimit;
                            }
                            // roleCount bounds the loop below, so entries past it keep whatever
                            // heroInfos held before.
                            this.roleCount = (byte) heroCount;
                            for (int i = 0; i < this.roleCount; i++) {
                                // Each hero record is 44 bytes: type at 44i+2, level at +3, avatar
                                // at +4, and a 40-byte name at +5.
                                // A slot emptied by a delete (20010) is null.
                                this.game.heroInfos[i] = new struct.HeroInfo();
                                this.game.heroInfos[i].type = pktData[44 * i + 2];
                                this.game.heroInfos[i].level = pktData[44 * i + 3];
                                this.game.heroInfos[i].avatar = pktData[44 * i + 4];
                                this.game.heroInfos[i].name = readString(
                                        pktData, 44 * i + 5, 40);
                            }
                            this.game.lastSelected = 255;
                            // With autoLogin and a stored name, the role is requested at once
                            // (10004) and the screen stays at 2. Otherwise selection screen 4
                            // opens with index 0 selected.
                            if (this.autoLogin && this.accountName != null) {
                                this.sendNameRequest(this.accountName);
                                GameCanvas.state = 2;
                            } else {
                                GameCanvas.state = 4;
                                this.game.selectedIndex = 0;
                            }
                        }
                        continue;

                    case 20005:
                        // 进入游戏
                        if (this.game != null) {
                            // Resources and game data load before busy is cleared. Gold and badge
                            // start at 0, so the first 653 gold update shows no gain message.
                            this.game.loadResources();
                            this.game.initGameData();
                            this.game.busy = false;
                            this.game.world.player.gold = 0L;
                            System.currentTimeMillis();
                            this.game.world.player.badge = 0;
                        }
                        // Setting started keeps packet 54 from sending the 81 keepalive. Client
                        // info 5002 is queued, and phase 2 handles the next packet.
                        this.started = true;
                        this.sendClientInfo();
                        this.state = 2;
                        continue;

                    // Phase 0 has no dispatch case, so after this every later packet is ignored
                    // until the connection ends.
                    case 20006:
                        // 重置状态
                        this.state = 0;
                        continue;

                    case 20010:
                        // 删除角色成功
                        this.game.onDeleteRoleResult((byte) 1);
                        continue;

                    case 20012: {
                        // 显示文本消息
                        int code = readShort(pktData, 0);
                        String text = TextTable.get((short) code);
                        if (text != null) {
                            this.game.showMessage(text);
                            if (this.game.inGame) {
                                this.game.reset();
                                this.stop();
                                continue;
                            }
                            GameCanvas.state = 4;
                            this.game.selectedIndex = 0;
                        }
                        continue;
                    }

                    case 20013:
                        // 删除角色失败
                        this.game.onDeleteRoleResult((byte) 0);
                        continue;

                    case 20014:
                        // 创建帐号失败
                        this.game.showMessage("\u521b\u5efa\u65b0\u5e10\u53f7\u5931\u8d25\uff01");
                        this.game.inGame = false; // no account, so no generated role either
                        continue;

                    default:
                        continue;
                    }

                // ---- 状态 2：游戏中 ----
                case 2:
                    // Phase 2 ids cover entity appearance and stats, player data, items and shops,
                    // team, trade, ping, and the move replies 20015 and 20016. Most cases return
                    // early when pktLen is below what they read, and several also skip while
                    // game.busy is set.
                    switch (this.reader.packet.id) {

                    case 8: case 14: case 18: case 19: case 24: {
                        // Common 10-byte head: 4-byte entity id, then x at 4, y at 6 and facing at
                        // 8. When activate returns true, the id and position are echoed back as
                        // packet 80.
                        if (pktLen < 10) continue;
                        long unitId = readLong(pktData, 0);
                        int x = readShort(pktData, 4);
                        int y = readShort(pktData, 6);
                        int facing = readShort(pktData, 8);
                        // This short form passes -1 for flags, value and state and null for the
                        // label, so activate receives only position data.
                        if (this.game.world.activate(unitId, x, y, facing, (short) this.reader.packet.id, -1L, -1L, (byte) -1, -1L, null, 0)) {
                            this.sendLabelRequest(unitId, x, y);
                        }
                        continue;
                    }

                    // 带标签的实体登场
                    case 10: {
                        // At least 22 bytes are needed for the three 4-byte stats values at
                        // offsets 10, 14 and 18.
                        if (pktLen < 22) {
                            continue;
                        }
                        long unitId = readLong(pktData, 0);
                        int x = readShort(pktData, 4);
                        int y = readShort(pktData, 6);
                        int facing = readShort(pktData, 8);
                        this.stats.flags = readLong(pktData, 10);
                        this.stats.stateAndMenu = readLong(pktData, 14);
                        this.stats.valueC = readLong(pktData, 18);
                        // Bit 0 of flags selects the extended form: a badge in bytes 24-25, a
                        // faction in byte 28 and a label from offset 30 up to '/'.
                        if ((this.stats.flags & 1L) > 0L) {
                            short badge = (short) (pktData[24] + (pktData[25] << 8));
                            // With flag bit 0 set but no text past byte 30, activate gets no
                            // label. If activate returns true, a label is requested with packet
                            // 80, as in the short forms.
                            if (pktLen > 30) {
                                String label = readCString(pktData, 30, '/');
                                byte faction = pktData[28];
                                // The labelled form always passes id 10 and ignores activate's
                                // result, so no 80 request follows.
                                this.game.world.activate(unitId, x, y, facing, (short) 10, this.stats.flags, this.stats.valueC, faction, this.stats.stateAndMenu, label, badge);
                            } else {
                                if (this.game.world.activate(unitId, x, y, facing, (short) this.reader.packet.id, this.stats.flags, this.stats.valueC, (byte) -1, this.stats.stateAndMenu, null, badge)) {
                                    this.sendLabelRequest(unitId, x, y);
                                }
                            }
                            // The colour from byte 28 is applied to every extended entity, the
                            // player included.
                            this.game.world.setColor(unitId, this.colorOf(pktData[28]));
                            // The emote in byte 21 is applied only to other entities, never to the
                            // player.
                            if (unitId != this.playerId) {
                                byte emote = pktData[21];
                                this.game.world.setEmote(unitId, emote);
                                continue;
                            }
                            continue;
                        }
                        // Without flag bit 0, text after byte 22 is a tag read up to '/'. For the
                        // player's own id nothing is activated at all.
                        if (pktLen > 22) {
                            String tag = readCString(pktData, 22, '/');
                            if (unitId != this.playerId) {
                                this.game.world.activate(unitId, x, y, facing, (short) 10, this.stats.flags, this.stats.valueC, (byte) -1, this.stats.stateAndMenu, tag, 0);
                            }
                            continue;
                        }
                        // At exactly 22 bytes there is no label, so a label is requested when
                        // activate accepts the entity.
                        if (this.game.world.activate(unitId, x, y, facing, (short) this.reader.packet.id, this.stats.flags, this.stats.valueC, (byte) -1, this.stats.stateAndMenu, null, 0)) {
                            this.sendLabelRequest(unitId, x, y);
                        }
                        continue;
                    }

                    // From 22 bytes the full header with stats is used, with a badge only when
                    // flag bit 0 is set. From 10 to 21 bytes the short head with -1 placeholders
                    // is used, and shorter packets are ignored.
                    case 11: case 13: case 55: {
                        if (pktLen >= 22) {
                            long unitId = readLong(pktData, 0);
                            int x = readShort(pktData, 4);
                            int y = readShort(pktData, 6);
                            int facing = readShort(pktData, 8);
                            this.stats.flags = readLong(pktData, 10);
                            this.stats.stateAndMenu = readLong(pktData, 14);
                            this.stats.valueC = readLong(pktData, 18);
                            short badge = 0;
                            if ((this.stats.flags & 1L) > 0L) {
                                badge = (short) (pktData[24] + (pktData[25] << 8));
                            }
                            if (this.game.world.activate(unitId, x, y, facing, (short) this.reader.packet.id, this.stats.flags, this.stats.valueC, (byte) -1, this.stats.stateAndMenu, null, badge)) {
                                this.sendLabelRequest(unitId, x, y);
                            }
                        } else if (pktLen >= 10) {
                            long unitId = readLong(pktData, 0);
                            int x = readShort(pktData, 4);
                            int y = readShort(pktData, 6);
                            int facing = readShort(pktData, 8);
                            if (this.game.world.activate(unitId, x, y, facing, (short) this.reader.packet.id, -1L, -1L, (byte) -1, -1L, null, 0)) {
                                this.sendLabelRequest(unitId, x, y);
                            }
                        }
                        continue;
                    }

                    case 30: {
                        if (pktLen < 4) continue;
                        // For other ids the entity is released from the world; for the player's
                        // own id only the bar is hidden.
                        long unitId = readLong(pktData, 0);
                        if (unitId != this.playerId) {
                            this.game.world.release(unitId);
                        } else {
                            this.game.hideBar();
                        }
                        continue;
                    }

                    case 31:
                        if (pktLen < 8) continue;
                        // Entity id is at offset 0, the new hp at 4 and max hp at 6.
                        long hitUnitId = readLong(pktData, 0);
                        int newHp = readShort(pktData, 4);
                        int hitHpMax = readShort(pktData, 6);
                        this.game.recordDamage(hitUnitId, newHp, hitHpMax);
                        continue;

                    // 服务端重设玩家位置，清空移动槽
                    case 35: {
                        // Ignored while busy. Every pending move is discarded because the server
                        // position replaces them.
                        if (this.game.busy || pktLen < 10) continue;
                        for (int s = 0; s < 9; s++) {
                            if (this.slots[s].kind != 0) {
                                this.slots[s].kind = 0;
                                this.slots[s].time = 0L;
                                this.slots[s].tileX = 0;
                                this.slots[s].tileY = 0;
                            }
                        }
                        // Bytes 0-3 are not read, and the tile comes from offsets 4 and 6.
                        // Positions are stored as tile << 4, so tile (3, 5) gives x 48 and y 80,
                        // while startX/startY and position keep tile units.
                        int sx = readShort(pktData, 4);
                        int sy = readShort(pktData, 6);
                        this.game.world.player.startX = sx;
                        this.game.world.player.startY = sy;
                        this.game.world.player.targetX = sx << 4;
                        this.game.world.player.targetY = sy << 4;
                        this.game.world.player.x = sx << 4;
                        this.game.world.player.y = sy << 4;
                        this.position.x = sx;
                        this.position.y = sy;
                        continue;
                    }

                    case 37:
                        if (pktLen >= 2) {
                            // The flag is applied before it is stored, so modeFlag still holds the
                            // previous value while setLevel runs.
                            this.game.setLevel(pktData[0]);
                            this.game.modeFlag = pktData[0];
                        }
                        continue;

                    case 38:
                        if (pktLen < 6) continue;
                        // The badge is the unsigned short at offset 4; bytes 0-3 are not read.
                        int playerBadge = readShort(pktData, 4);
                        this.game.world.player.badge = playerBadge;
                        continue;

                    case 39:
                        // Bytes 0 and 1 are passed as the two arguments of initParticles.
                        this.game.initParticles(pktData[0], pktData[1]);
                        continue;

                    case 40: case 100: {
                        // Text starts after a 4-byte header and stops at the end or at the first
                        // zero char. 16777215 is 0xFFFFFF, passed with true, whereas chat ids
                        // 101-104 use 224 and false.
                        if (pktLen > 4) {
                            String message = readString(pktData, 4, pktLen - 4);
                            this.game.messageLog.append(message, 16777215, true);
                        }
                        continue;
                    }

                    case 41:
                        if (pktLen < 6) continue;
                        long lookUnitId = readLong(pktData, 0);
                        // The three appearance bytes at 4, 5 and 6 follow the 4-byte entity id.
                        this.game.world.setAppearance(lookUnitId, pktData[4], pktData[5], pktData[6]);
                        continue;

                    // 显示标签名
                    case 42: {
                        // The payload must hold more than the 4-byte id. The name is read from
                        // offset 4 with length 32 and stops at the first zero char.
                        if (pktLen <= 4) continue;
                        long unitId = readLong(pktData, 0);
                        String nickname = readString(pktData, 4, 32);
                        if (nickname == null) {
                            continue;
                        }
                        if (unitId == this.playerId) {
                            this.game.world.player.setLabel(nickname);
                            continue;
                        }
                        this.game.world.setLabel(unitId, nickname);
                        continue;
                    }

                    case 44:
                        if (pktLen < 6) continue;
                        long totalExp = readLong(pktData, 0);
                        // The 4-byte value goes into stats.exp, and the unsigned short at 4 is
                        // what addDamagePopup receives.
                        int expGain = readShort(pktData, 4);
                        this.game.world.player.stats.exp = totalExp;
                        this.game.addDamagePopup(expGain);
                        continue;

                    // 升级提示
                    case 45:
                        if (pktLen < 2) continue;
                        int newLevel = readShort(pktData, 0);
                        // The text shows the stored level modulo 100 and the new level, which is
                        // then stored truncated to a byte. Going from 9 to 10, the text reads 9 ->
                        // 10.
                        StringBuffer levelText = new StringBuffer();
                        levelText.append("\u5347\u7ea7");
                        levelText.append(" ");
                        levelText.append(this.game.world.player.stats.level % 100);
                        levelText.append(" -> ");
                        levelText.append(newLevel);
                        levelText.append("\u7ea7");
                        this.game.world.player.stats.level = (byte) newLevel;
                        this.game.showMessage(levelText.toString());
                        continue;

                    // 玩家主数据
                    case 52: {
                        // Needs 56 bytes. Gold is at 0, level 8, hp 12, mp 14, hpMax 16, mpMax 18,
                        // exp 24, expNext 28, atk 36, def 38, mdc 42 and mac 44. The gaps between
                        // them are not read.
                        if (pktLen < 56) continue;
                        this.game.world.player.gold = readLong(pktData, 0);
                        this.game.world.player.stats.level = pktData[8];
                        this.game.world.player.stats.hp = readShort(pktData, 12);
                        this.game.world.player.stats.mp = readShort(pktData, 14);
                        this.game.world.player.stats.hpMax = readShort(pktData, 16);
                        this.game.world.player.stats.mpMax = readShort(pktData, 18);
                        this.game.world.player.stats.exp = readLong(pktData, 24);
                        this.game.world.player.stats.expNext = readLong(pktData, 28);
                        this.game.world.player.stats.atk = readShort(pktData, 36);
                        this.game.world.player.stats.def = readShort(pktData, 38);
                        this.game.world.player.stats.mdc = readShort(pktData, 42);
                        this.game.world.player.stats.mac = readShort(pktData, 44);
                        // The stats values are copied into the player's display fields, so both
                        // copies agree after a full update.
                        this.game.world.player.hpCurrent = this.game.world.player.stats.hp;
                        this.game.world.player.mpCurrent = this.game.world.player.stats.mp;
                        this.game.world.player.hpMax = this.game.world.player.stats.hpMax;
                        this.game.world.player.mpMax = this.game.world.player.stats.mpMax;
                        continue;
                    }

                    case 53: {
                        // For the player both the display fields and stats are set; other entities
                        // go through world.setHp.
                        if (pktLen < 10) continue;
                        long unitId = readLong(pktData, 0);
                        int hp = readShort(pktData, 4);
                        int mp = readShort(pktData, 6);
                        // Offset 6 goes to mpCurrent and offset 8 to hpMax, as the assignments below
                        // show. Other entities receive only offsets 4 and 8.
                        int hpMax = readShort(pktData, 8);
                        if (unitId == this.playerId) {
                            this.game.world.player.hpCurrent = hp;
                            this.game.world.player.mpCurrent = mp;
                            this.game.world.player.hpMax = hpMax;
                            this.game.world.player.stats.hp = hp;
                            this.game.world.player.stats.mp = mp;
                            this.game.world.player.stats.hpMax = hpMax;
                        } else {
                            this.game.world.setHp(unitId, hp, hpMax);
                        }
                        continue;
                    }

                    case 54:
                        if (pktLen > 0) {
                            // The canvas text buffer is replaced rather than appended to, and
                            // filled by decoding reader.packet.data.
                            this.game.textBuffer = null;
                            this.game.textBuffer = new StringBuffer();
                            this.game.textBuffer.append(StringUtil.decode(this.reader.packet.data));
                            String raw = this.game.textBuffer.toString();
                            // trim drops the zero chars after the text's end, which the host's fonts
                            // give a width.
                            this.game.renderText(raw.trim());
                            if (!this.started) {
                                this.started = false;
                                this.sendKeepAlive();
                            }
                            // Every 54 packet is answered with 82, the same one-byte code that 615
                            // and 619 send.
                            this.sendEnter();
                        }
                        continue;

                    case 56:
                        if (pktLen < 5) continue;
                        long emoteUnitId = readLong(pktData, 0);
                        byte emoteFrame = pktData[4];
                        this.game.world.setEmote(emoteUnitId, emoteFrame);
                        continue;

                    case 57:
                        if (pktLen < 2) continue;
                        // The 4-byte value at offset 0 is stored before applyWorldValue runs.
                        this.game.worldValue = readLong(pktData, 0);
                        this.game.applyWorldValue();
                        continue;

                    // 区域矩形列表
                    case 58: {
                        // All 16 rectangles are first set to 65535 and unmarked (255). A short or
                        // empty packet therefore leaves no zones, and inZone finds nothing.
                        for (int i = 0; i < 16; i++) {
                            this.game.rects[i].x1 = 65535;
                            this.game.rects[i].y1 = 65535;
                            this.game.rects[i].x2 = 65535;
                            this.game.rects[i].y2 = 65535;
                            this.game.markedAreas[i] = 255;
                        }
                        if (pktLen >= 10) {
                            int count = readShort(pktData, 0);
                            if (count > 0) {
                                // Each rectangle takes 8 bytes (x1, y1, x2, y2 as shorts) after a
                                // 2-byte count. The count is clamped to 16 and to whole records:
                                // pktLen 26 gives 24 >> 3 = 3 even if the count says 10.
                                int maxCount = Math.min(Math.min(count, 16), (pktLen - 2) >> 3);
                                for (int i = 0; i < maxCount; i++) {
                                    this.game.rects[i].x1 = readShort(pktData, 2 + (i << 3));
                                    this.game.rects[i].y1 = readShort(pktData, 2 + (i << 3) + 2);
                                    this.game.rects[i].x2 = readShort(pktData, 2 + (i << 3) + 4);
                                    this.game.rects[i].y2 = readShort(pktData, 2 + (i << 3) + 6);
                                    // markedAreas[i] = i makes rectangle i active for inZone, and
                                    // unfilled entries keep 255.
                                    this.game.markedAreas[i] = (short) i;
                                }
                            }
                        }
                        continue;
                    }

                    case 101: case 102: case 103: case 104:
                        if (pktLen > 4) {
                            String chatMsg = readString(pktData, 4, pktLen - 4);
                            // Chat lines go to the log in colour 224 with false, and are also
                            // added to the message menu.
                            this.game.messageLog.append(chatMsg, 224, false);
                            this.game.messageMenu.addItem(chatMsg);
                            this.game.updateMessageFlag();
                        }
                        continue;

                    case 105: case 106:
                        // The whole payload is the text, with no header skipped.
                        this.game.showMessage(readString(pktData, 0, pktLen));
                        continue;

                    case 200: {
                        // Byte 4 is the item kind and item data runs from 6 to pktLen. Bytes 0-3
                        // are not read.
                        if (this.game.busy || pktLen < 6) continue;
                        byte kind = pktData[4];
                        this.game.onItemReceived(kind, pktData, 6, pktLen);
                        continue;
                    }

                    case 201:
                        if (pktLen < 6) continue;
                        // The count sits at offset 4 and records start at 6. Packets 202, 203 and
                        // 621 share this layout with their own loaders.
                        int inventoryCount = readShort(pktData, 4);
                        this.game.loadInventory(inventoryCount, pktData, 6, pktLen);
                        continue;

                    case 202: {
                        if (this.game.busy || pktLen < 6) continue;
                        int shopItemCount = readShort(pktData, 4);
                        this.game.loadItems(shopItemCount, pktData, 6, pktLen);
                        continue;
                    }

                    case 203:
                        if (pktLen < 6) continue;
                        int storageCount = readShort(pktData, 4);
                        this.game.parseStorageItems(storageCount, pktData, 6, pktLen);
                        continue;

                    case 210:
                        if (pktLen < 2) continue;
                        // Byte 0 is a count, byte 1 is skipped and records start at 2. Packets 211
                        // and 213 share this layout.
                        byte skillCount = pktData[0];
                        this.game.learnSkill(pktData, 2, skillCount);
                        continue;

                    case 211:
                        if (pktLen < 2) continue;
                        byte learnedCount = pktData[0];
                        this.game.loadLearned(pktData, 2, learnedCount);
                        continue;

                    case 212:
                        if (pktLen < 2) continue;
                        byte skillUpdateType = pktData[0];
                        // Everything after the two header bytes is copied out, but only update
                        // type 1 is applied.
                        byte[] skillData = new byte[pktLen - 2];
                        System.arraycopy(pktData, 2, skillData, 0, skillData.length);
                        if (skillUpdateType == 1) {
                            this.game.updateSkill(skillData);
                        }
                        continue;

                    case 213:
                        if (pktLen < 2) continue;
                        byte pageItemCount = pktData[0];
                        this.game.loadPage(pktData, 2, pageItemCount);
                        continue;

                    case 214:
                        if (pktLen < 2) continue;
                        byte itemUpdateType = pktData[0];
                        // consumeTimedItem runs for every 214, whatever the update type.
                        if (itemUpdateType >= 1) {
                            this.game.updateItem(pktData, 2);
                        }
                        this.game.consumeTimedItem();
                        continue;

                    // These ids carry only a message id in their first two bytes, which is shown
                    // through TextTable.
                    case 215: case 1604: case 1607: case 1728: case 1729: case 1730: case 1732:
                        this.showMessage(pktData);
                        continue;

                    case 216:
                        if (pktLen < 16) continue;
                        if (this.game != null) {
                            this.game.updateItemsFromPacket(pktData);
                        }
                        continue;

                    case 217: {
                        if (this.game.busy || pktLen < 6) continue;
                        int updateType = readShort(pktData, 4);
                        this.game.applyItemUpdate(updateType, pktData, 6, pktLen);
                        continue;
                    }

                    case 600:
                        if (this.game.busy) continue;
                        // 600, 635 and 648 each confirm a request by passing the id of the
                        // matching request packet: 1000 is sendDrop's, 1006 sendUse's and 1013
                        // sendSell's.
                        this.game.onUseResult((short) 1000);
                        continue;

                    case 601:
                        if (pktLen < 14) continue;
                        // The id of the failed request is the unsigned short at offset 0.
                        int failedOpcode = readShort(pktData, 0);
                        this.game.onOperationFailed((short) failedOpcode);
                        // Same reset of mapData as in 615, 619 and 650: slot 65535 and sentAt 0.
                        this.game.mapData.slot = 65535;
                        this.game.mapData.sentAt = 0L;
                        continue;

                    case 610:
                        if (pktLen <= 4) continue;
                        long cellKey = readLong(pktData, 0);
                        int cellX = readShort(pktData, 4);
                        int cellY = readShort(pktData, 6);
                        int itemCode = readShort(pktData, 8);
                        // The key is at 0, cell x at 4, y at 6 and item code at 8, with label text
                        // from 10.
                        String cellLabel = readString(pktData, 10, 64);
                        this.game.tileMap.setCell(cellKey, cellX, cellY, itemCode, cellLabel);
                        continue;

                    case 611:
                        if (pktLen <= 4) continue;
                        long clearedKey = readLong(pktData, 0);
                        this.game.tileMap.clearCell(clearedKey);
                        continue;

                    case 615:
                        // Resets the pending map action and switches to screen 6 unless keepScreen
                        // was set, clearing that flag if it was. Selection is reset and the reply
                        // is 82.
                        if (this.game.busy || pktLen < 4) continue;
                        this.game.mapData.slot = 65535;
                        this.game.mapData.sentAt = 0L;
                        if (!this.game.keepScreen) {
                            GameCanvas.state = 6;
                        } else {
                            this.game.keepScreen = false;
                        }
                        this.game.resetSelection();
                        this.sendCode((short) 82, (byte) 0);
                        continue;

                    case 616: case 620:
                        this.showMessage(pktData);
                        // 616 and 620 report a failed 1003 request, the id sendEquipRequest uses
                        // for equipping. 636, 649, 651, 662 and 664 do the same for 1006, 1013,
                        // 1014, 1016 and 1017.
                        this.game.clearPending((short) 1003);
                        continue;

                    case 619:
                        if (this.game.busy || pktLen < 4) continue;
                        this.game.mapData.slot = 65535;
                        this.game.mapData.sentAt = 0L;
                        this.sendCode((short) 82, (byte) 0);
                        continue;

                    case 621:
                        if (pktLen < 6) continue;
                        int wornCount = readShort(pktData, 4);
                        this.game.loadEquipment(wornCount, pktData, 6, pktLen);
                        // Auto-equips the starter outfit only while refreshNeeded is set, fewer
                        // than two pieces are worn and the player is below level 2. With 0 worn,
                        // quickUse(0) runs and the flag stays; with 1 worn, quickUse(1) runs and
                        // the flag clears.
                        if (this.refreshNeeded && wornCount < 2 && this.game.world.player.stats.level < 2) {
                            this.game.quickUse(wornCount);
                            this.refreshNeeded = wornCount == 0; // the second piece ends the starter outfit
                        }
                        continue;

                    case 635:
                        if (this.game.busy) continue;
                        this.game.onUseResult((short) 1006);
                        continue;

                    case 636:
                        this.showMessage(pktData);
                        this.game.clearPending((short) 1006);
                        continue;

                    case 638: case 639:
                        if (pktLen < 12) continue;
                        // Source and target keys default to 0 and are read only from packets of 20
                        // bytes or more.
                        long sourceKey = 0L;
                        long targetKey = 0L;
                        int originX = readShort(pktData, 0);
                        int originY = readShort(pktData, 2);
                        int effectTargetX = readShort(pktData, 4);
                        int effectTargetY = readShort(pktData, 6);
                        int variant = readShort(pktData, 8);
                        int effectKind = readShort(pktData, 10);
                        if (pktLen >= 20) {
                            sourceKey = readLong(pktData, 12);
                            targetKey = readLong(pktData, 16);
                        }
                        System.currentTimeMillis();
                        this.game.addEffect(sourceKey, targetKey, effectKind, originX, originY, effectTargetX, effectTargetY, variant);
                        continue;

                    case 648:
                        if (this.game.busy) continue;
                        this.game.onUseResult((short) 1013);
                        continue;

                    case 649:
                        this.showMessage(pktData);
                        this.game.clearPending((short) 1013);
                        continue;

                    case 650:
                        if (this.game.busy) continue;
                        // The pending skill is cleared with the slot stored in mapData before the
                        // reset overwrites it, so this order matters.
                        this.game.clearPendingSkill((short) this.game.mapData.slot);
                        this.game.mapData.slot = 65535;
                        this.game.mapData.sentAt = 0L;
                        continue;

                    case 651:
                        this.showMessage(pktData);
                        this.game.clearPending((short) 1014);
                        continue;

                    // 金币变化提示
                    case 653:
                        if (pktLen < 4) continue;
                        long newGold = readLong(pktData, 0);
                        // The gain message shows only when gold rises from a nonzero value. For
                        // example, 120 to 150 shows 30, while the first update after entering the
                        // game (gold 0) stays silent.
                        int oldGold = (int) this.game.world.player.gold;
                        this.game.world.player.gold = newGold;
                        if (newGold > oldGold && oldGold != 0) {
                            StringBuffer goldSb = new StringBuffer();
                            goldSb.append("\u5f97\u5230");
                            goldSb.append("\u91d1\u94b1");
                            goldSb.append(":");
                            goldSb.append(newGold - oldGold);
                            this.game.showMessage(goldSb.toString());
                        }
                        continue;

                    // 名字颜色设置
                    case 656:
                        if (pktLen < 5) continue;
                        long colorUnitId = readLong(pktData, 0);
                        byte colorCode = pktData[4];
                        // For other entities the colour goes to the world; the player's own colour
                        // is stored on the player object.
                        if (colorUnitId != this.playerId) {
                            this.game.world.setColor(colorUnitId, this.colorOf(colorCode));
                            continue;
                        }
                        this.game.world.player.labelColor = this.colorOf(colorCode);
                        continue;

                    case 661:
                        if (pktLen >= 12) {
                            // applyStoreReply takes no arguments, so the payload is only
                            // length-checked here.
                            this.game.applyStoreReply();
                        }
                        continue;

                    case 662:
                        this.showMessage(pktData);
                        this.game.clearPending((short) 1016);
                        continue;

                    case 663:
                        if (pktLen >= 12) {
                            this.game.applyBagReply();
                        }
                        continue;

                    case 664:
                        this.showMessage(pktData);
                        this.game.clearPending((short) 1017);
                        continue;

                    case 668: case 669:
                        if (pktLen < 8) continue;
                        this.game.world.player.gold = readLong(pktData, 0);
                        // Gold is the 4-byte value at offset 0, and the bank balance is the 4-byte
                        // value at offset 4 cast to int.
                        this.game.bankBalance = (int) readLong(pktData, 4);
                        continue;

                    // 金币不足
                    case 670:
                        this.game.showMessage("\u4f60\u7684\u94b1\u4e0d\u591f\uff01");
                        continue;

                    case 1502:
                        if (pktLen < 6) continue;
                        long craftResult = readLong(pktData, 0);
                        int receivedKind = readShort(pktData, 4);
                        for (int i = 0; i < 6; i++) {
                            // 65535 marks an empty forge slot. sendCraft skips these.
                            this.game.boundKeys[i] = 65535;
                        }
                        // Result 1 shows one fixed text and passes the rest to applyMessage.
                        // Result 0 shows another and hands the rest to onItemReceived with the
                        // kind from offset 4. Any other result only clears the forge slots.
                        if (craftResult == 1L) {
                            this.game.showMessage("\u5347\u7ea7\u6210\u529f\uff01");
                            if (pktLen > 6) {
                                this.game.applyMessage(pktData, 6, pktLen - 6);
                            }
                        } else if (craftResult == 0L) {
                            this.game.showMessage("\u5408\u6210\u6210\u529f\uff01");
                            if (pktLen > 6) {
                                this.game.onItemReceived(receivedKind, pktData, 6, pktLen - 6);
                            }
                        }
                        continue;

                    case 1503:
                        this.showMessage(pktData);
                        for (int i = 0; i < 6; i++) {
                            this.game.boundKeys[i] = 65535;
                        }
                        continue;

                    case 1520:
                        if (pktLen < 3) continue;
                        String rankText = readString(pktData, 3, pktLen - 3);
                        // Bytes 0-2 are skipped, and the rest is split on '/' into rank names.
                        this.game.rankNames = CharString.wrapText(rankText, null, 0, '/');
                        continue;

                    case 1523:
                        if (this.game.busy || pktLen <= 6) continue;
                        this.game.loadTeleportList(pktData, pktLen);
                        continue;

                    case 1524:
                        // The teleport menu is closed before the error text is shown.
                        this.game.teleportMenuOpen = false;
                        this.showMessage(pktData);
                        continue;

                    case 1600:
                        if (this.game.busy || pktLen < 4) continue;
                        this.game.showMenuText(pktData, pktLen);
                        continue;

                    case 1601:
                        if (this.game.busy || pktLen <= 6) continue;
                        this.game.showPromptOptions(pktData, pktLen);
                        continue;

                    case 1602:
                        this.game.clearDialogState();
                        continue;

                    case 1603:
                        // The text starts at offset 2.
                        this.game.showTaskText(readString(pktData, 2, pktLen));
                        continue;

                    case 1605:
                        this.game.loadTaskList(pktData, pktLen);
                        continue;

                    case 1606:
                        this.game.removeTask(pktData, pktLen);
                        continue;

                    case 1700: {
                        if (this.game.busy || pktLen <= 2) continue;
                        this.game.partyInviterName = null;
                        // The inviter name is stored on the canvas before askJoinParty runs.
                        this.game.partyInviterName = new CharString(pktData, 0, 16).toString();
                        this.game.askJoinParty();
                        System.gc();
                        continue;
                    }

                    // 组队失败
                    case 1701:
                        this.game.hasTeam = false;
                        this.game.showMessage("\u7ec4\u961f\u5931\u8d25\uff01");
                        continue;

                    // 组队成功
                    case 1702:
                        this.game.hasTeam = false;
                        this.game.showMessage("\u7ec4\u961f\u6210\u529f\uff01");
                        continue;

                    // 离队成功
                    case 1703:
                        this.game.showMessage("\u79bb\u961f\u6210\u529f\uff01");
                        continue;

                    // 对方拒绝加入队伍
                    case 1704: {
                        StringBuffer refusalText = new StringBuffer();
                        // The whole payload is decoded as the refusing player's name, and a fixed
                        // suffix is appended.
                        refusalText.append(new CharString(pktData).toString());
                        refusalText.append("\u62d2\u7edd\u52a0\u5165\u961f\u4f0d\uff01");
                        this.game.showMessage(refusalText.toString());
                        System.gc();
                        continue;
                    }

                    // 队伍信息一览
                    case 1705: {
                        if (pktLen < 2) continue;
                        int memberCount = readShort(pktData, 0);
                        if (memberCount > 0) {
                            this.game.hasTeam = true;
                            // Records are 90 bytes after a 2-byte count: name (30) at 2, title
                            // (40) at 32, then id 72, hp 80, hpMax 84, mp 86, mpMax 88 and level
                            // 90, each plus 90 times the record index. The count is clamped to 4
                            // and to (pktLen - 2) / 90, so 272 bytes allow 3.
                            int maxMembers = Math.min(Math.min(4, memberCount), (pktLen - 2) / 90);
                            // slotIndex fills canvas slots in order from 0. Slots beyond the
                            // members received keep their earlier contents.
                            int slotIndex = 0;
                            for (int m = 0; m < maxMembers; m++) {
                                long memberId = readLong(pktData, 72 + 90 * m);
                                // The player's own record is skipped and takes no slot, so slotIndex
                                // only advances for other members.
                                if (memberId == this.game.world.player.unitId) continue;
                                this.game.slots[slotIndex].id = (int) memberId;
                                this.game.slots[slotIndex].name = new CharString(pktData, 2 + 90 * m, 30).toString();
                                this.game.slots[slotIndex].title = new CharString(pktData, 32 + 90 * m, 40).toString();
                                System.gc();
                                this.game.slots[slotIndex].hp = (int) readLong(pktData, 80 + 90 * m);
                                this.game.slots[slotIndex].hpMax = (short) readShort(pktData, 84 + 90 * m);
                                this.game.slots[slotIndex].mp = (short) readShort(pktData, 86 + 90 * m);
                                this.game.slots[slotIndex].mpMax = (short) readShort(pktData, 88 + 90 * m);
                                this.game.slots[slotIndex].level = (short) readShort(pktData, 90 + 90 * m);
                                slotIndex++;
                            }
                        }
                        continue;
                    }

                    // 队伍成员数值更新
                    case 1706: {
                        if (pktLen < 2) continue;
                        int updateCount = readShort(pktData, 0);
                        if (updateCount > 0) {
                            // Update records are 16 bytes from offset 2, with the id at +0, hp at
                            // +8, hpMax at +12 and mp at +14. They are limited to 4 and to (pktLen
                            // - 4) / 16.
                            int maxUpdate = Math.min(Math.min(4, updateCount), (pktLen - 4) / 16);
                            for (int u = 0; u < maxUpdate; u++) {
                                long memberId = readLong(pktData, 2 + 16 * u);
                                // A record updates every canvas slot whose id matches, and an id
                                // held by no slot is ignored.
                                for (int j = 0; j < 4; j++) {
                                    if (this.game.slots[j].id == memberId) {
                                        this.game.slots[j].hp = (int) readLong(pktData, 10 + 16 * u);
                                        this.game.slots[j].hpMax = (short) readLong(pktData, 14 + 16 * u);
                                        this.game.slots[j].mp = (short) readLong(pktData, 16 + 16 * u);
                                    }
                                }
                            }
                        }
                        continue;
                    }

                    // 队伍成员入队
                    case 1707: {
                        if (pktLen < 92) continue;
                        this.game.hasTeam = true;
                        // freeIdx takes the first slot that is empty or already holds this member,
                        // so a repeated join overwrites the same slot. 255 means all four are
                        // taken, and nothing is stored.
                        int freeIdx = 255;
                        long memberId = readLong(pktData, 72);
                        for (int i = 0; i < 4; i++) {
                            if (this.game.slots[i].id == 0 ||
                                    this.game.slots[i].id == memberId) {
                                freeIdx = i;
                                break;
                            }
                        }
                        if (freeIdx < 4) {
                            // For the player's own id no slot is written, but the team menu mode
                            // still opens.
                            if (memberId != this.game.world.player.unitId) {
                                this.game.slots[freeIdx].id = (int) memberId;
                                this.game.slots[freeIdx].name = new CharString(pktData, 2, 30).toString();
                                this.game.slots[freeIdx].title = new CharString(pktData, 32, 40).toString();
                                this.game.slots[freeIdx].hp = (int) readLong(pktData, 80);
                                this.game.slots[freeIdx].hpMax = (short) readShort(pktData, 84);
                                this.game.slots[freeIdx].mp = (short) readShort(pktData, 86);
                                this.game.slots[freeIdx].mpMax = (short) readShort(pktData, 88);
                                this.game.slots[freeIdx].level = (short) readShort(pktData, 90);
                            }
                            this.game.setMenuMode((byte) 2);
                        }
                        StringBuffer joinText = new StringBuffer();
                        // The join message decodes from offset 2 to the end of the payload and
                        // appends a fixed suffix.
                        joinText.append(new CharString(pktData, 2, pktLen - 2).toString());
                        joinText.append("\u52a0\u5165\u4e86\u961f\u4f0d\uff01");
                        this.game.showMessage(joinText.toString());
                        System.gc();
                        continue;
                    }

                    // 队伍成员信息更新
                    case 1708: {
                        if (pktLen < 2) continue;
                        int memberCount = readShort(pktData, 0);
                        if (memberCount > 0) {
                            // Same 90-byte records as 1705, but only slots that already hold the
                            // member are refreshed.
                            int maxMembers = Math.min(Math.min(4, memberCount), (pktLen - 4) / 90);
                            for (int m = 0; m < maxMembers; m++) {
                                long memberId = readLong(pktData, 72 + 90 * m);
                                if (memberId == this.game.world.player.unitId) continue;
                                for (int j = 0; j < 4; j++) {
                                    if (this.game.slots[j].id == memberId) {
                                        this.game.slots[j].name = new CharString(pktData, 2 + 90 * m, 30).toString();
                                        this.game.slots[j].title = new CharString(pktData, 32 + 90 * m, 40).toString();
                                        System.gc();
                                        this.game.slots[j].hp = (int) readLong(pktData, 80 + 90 * m);
                                        this.game.slots[j].hpMax = (short) readLong(pktData, 84 + 90 * m);
                                        this.game.slots[j].mp = (short) readLong(pktData, 86 + 90 * m);
                                        this.game.slots[j].mpMax = (short) readLong(pktData, 88 + 90 * m);
                                        this.game.slots[j].level = (short) readLong(pktData, 90 + 90 * m);
                                    }
                                }
                            }
                        }
                        continue;
                    }

                    // 队伍成员离队
                    case 1709: {
                        if (pktLen < 4) continue;
                        long leaverId = readLong(pktData, 0);
                        // When the player leaves, all four slots are cleared. If toolbar page 2 is
                        // showing, the menu returns to mode 0.
                        if (leaverId == this.game.world.player.unitId) {
                            this.game.hasTeam = false;
                            for (int i = 0; i < 4; i++) {
                                this.game.slots[i].clear();
                            }
                            StringBuffer leaveText = new StringBuffer();
                            leaveText.append(new CharString(pktData, 4, pktLen - 4).toString());
                            leaveText.append("\u79bb\u5f00\u4e86\u961f\u4f0d\uff01");
                            this.game.showMessage(leaveText.toString());
                            System.gc();
                            if (this.game.toolbarPage == 2) {
                                this.game.setMenuMode((byte) 0);
                            }
                        } else {
                            // Another member leaving clears that member's slot. If fewer than two
                            // slots remain occupied afterwards, for example only one other member,
                            // 3602 is sent.
                            for (int i = 0; i < 4; i++) {
                                if (this.game.slots[i].id == leaverId) {
                                    StringBuffer leaveText = new StringBuffer();
                                    leaveText.append(new CharString(pktData, 4, pktLen - 4).toString());
                                    leaveText.append("\u79bb\u5f00\u4e86\u961f\u4f0d\uff01");
                                    this.game.showMessage(leaveText.toString());
                                    System.gc();
                                    this.game.slots[i].clear();
                                }
                            }
                            int remainCount = 0;
                            for (int i = 0; i < 4; i++) {
                                if (this.game.slots[i].id != 0) remainCount++;
                            }
                            if (remainCount < 2) {
                                this.sendCode((short) 3602, (byte) 0);
                            }
                        }
                        continue;
                    }

                    // 队员位置: entries as 1605, chars 0-1 a member id, then "x,y" (tiles)
                    case 1710: {
                        if (pktLen <= 2) continue;
                        // Entries are split on '/' (47), and each entry after its first two chars
                        // is split on ',' (44) into x and y. The last two bytes of the payload are
                        // left out.
                        CharString[] places = new CharString(pktData, 0, pktLen - 2).split(47);
                        for (int pl = 0; pl < places.length; pl++) {
                            CharString[] xy = new CharString(places[pl].toStringFrom(2)).split(44);
                            for (int ps = 0; ps < 4 && xy.length > 1; ps++) {
                                // Integer.parseInt throws NumberFormatException on non-numeric
                                // coordinates, which ends the loop through the catch.
                                if (this.game.slots[ps].id == places[pl].toLong()) {
                                    this.game.slots[ps].tileX = Integer.parseInt(xy[0].toString());
                                    this.game.slots[ps].tileY = Integer.parseInt(xy[1].toString());
                                }
                            }
                        }
                        continue;
                    }

                    case 1721:
                        if (pktLen > 2) {
                            this.game.requestTrade(readString(pktData, 0, pktLen));
                        }
                        continue;

                    case 1722:
                        if (pktLen > 2) {
                            this.game.onTradeEvent(readString(pktData, 2, pktLen - 2), (short) readLong(pktData, 0));
                        }
                        continue;

                    case 1723:
                        if (pktLen > 1) {
                            // Byte 0 is the side, as in 1731, and item data follows at offset 1.
                            this.game.onRemoteItemAdded(pktData, 1, pktData[0]);
                        }
                        continue;

                    case 1724:
                        if (pktLen > 1) {
                            this.game.onRemoteItemRemoved(pktData, 1, pktData[0]);
                        }
                        continue;

                    case 1725:
                        if (pktLen >= 1) {
                            byte tradeFlag = pktData[0];
                            this.game.handleTradeConfirm(tradeFlag);
                        }
                        continue;

                    case 1726:
                        this.game.markTradeReady();
                        continue;

                    case 1727:
                        this.game.cancelTrade();
                        continue;

                    case 1731:
                        if (pktLen < 5) continue;
                        // Byte 0 is the side (0 partner, 1 own, as in 1723) and the gold is the
                        // 4-byte value at offset 1.
                        int tradeGold = (int) readLong(pktData, 1);
                        byte tradeSide = pktData[0];
                        this.game.setTradeOffer(tradeGold, tradeSide);
                        continue;

                    // 延迟测量回执
                    case 7001:
                        if (pktLen < 4) continue;
                        // Round-trip time in ms since the matching sendPing; the reply's own
                        // payload is not read.
                        long latency = System.currentTimeMillis() - this.pingStart;
                        this.game.lastTickTime = latency;
                        continue;

                    // In game, 20006 ends the session, whereas in phase 1 it only returns to phase
                    // 0.
                    case 20006:
                        this.game.onConnectionError();
                        this.stop();
                        continue;

                    // 移动请求失败：回退到对应槽记录的位置
                    case 20015: {
                        if (this.game.busy) continue;
                        int errCode = 0;
                        // The error code is the 4-byte value at offset 0, or 0 for short packets.
                        // Only 3011 (the move packet id) and 3013 are acted on.
                        if (pktLen >= 4) errCode = (int) readLong(pktData, 0);
                        switch (errCode) {
                            case 3011: case 3013:
                                if (pktLen >= 8) {
                                    int errX = readShort(pktData, 4);
                                    int errY = readShort(pktData, 6);
                                    for (int slot = 0; slot < 9; slot++) {
                                        // The slot is matched by its origin tile. Only the first
                                        // matching slot is examined, because of the break below.
                                        if (this.slots[slot].tileX == errX && this.slots[slot].tileY == errY) {
                                            // The rollback happens only if no other active slot
                                            // was sent later. Example: slot A sent at 1000 fails
                                            // while slot B sent at 1200 is pending; B is newer, so
                                            // the player stays put and slot A is left as it is.
                                            boolean rollBack = true;
                                            for (int other = 0; other < 9; other++) {
                                                if (this.slots[other].kind > 0 && other != slot &&
                                                        this.slots[other].time > this.slots[slot].time) {
                                                    rollBack = false;
                                                    break;
                                                }
                                            }
                                            // Rolling back puts the player on the failed move's
                                            // origin tile and frees that slot; the other slots
                                            // keep their records.
                                            if (rollBack) {
                                                this.game.world.player.startX = this.slots[slot].tileX;
                                                this.game.world.player.startY = this.slots[slot].tileY;
                                                this.game.world.player.targetX = this.slots[slot].tileX * 16;
                                                this.game.world.player.targetY = this.slots[slot].tileY * 16;
                                                this.game.world.player.x = this.slots[slot].tileX * 16;
                                                this.game.world.player.y = this.slots[slot].tileY * 16;
                                                this.position.x = this.slots[slot].tileX;
                                                this.position.y = this.slots[slot].tileY;
                                                this.slots[slot].kind = 0;
                                                this.slots[slot].time = 0L;
                                                this.slots[slot].tileX = 0;
                                                this.slots[slot].tileY = 0;
                                            }
                                            break;
                                        }
                                    }
                                }
                                continue;
                        }
                        continue;
                    }

                    // 移动请求被拒：释放对应槽
                    case 20016: {
                        if (this.game.busy) continue;
                        int errCode = 0;
                        if (pktLen >= 4) errCode = (int) readLong(pktData, 0);
                        switch (errCode) {
                            case 3011: case 3013:
                                // Unlike 20015, the position is not changed. moveRejected is
                                // raised and every slot that started from the reported tile is
                                // freed, not just the first.
                                this.game.moveRejected = true;
                                if (pktLen >= 8) {
                                    int errX = readShort(pktData, 4);
                                    int errY = readShort(pktData, 6);
                                    for (int slot = 0; slot < 9; slot++) {
                                        if (this.slots[slot].tileX == errX && this.slots[slot].tileY == errY) {
                                            this.slots[slot].kind = 0;
                                            this.slots[slot].time = 0L;
                                            this.slots[slot].tileX = 0;
                                            this.slots[slot].tileY = 0;
                                        }
                                    }
                                }
                                continue;
                        }
                        continue;
                    }

                    // 进入世界：设置玩家 ID 与位置
                    case 20017:
                        if (pktLen < 14) continue;
                        long ownId = readLong(pktData, 0);
                        int enterX = readShort(pktData, 4);
                        int enterY = readShort(pktData, 6);
                        // The map key is the 4-byte value at offset 10; bytes 8-9 are not read.
                        long mapKey = readLong(pktData, 10);
                        this.game.busy = false;
                        // loadMap runs before any player state changes. Its result decides
                        // below whether 3506 and 3641 or only 3507 is sent back.
                        boolean mapLoaded = this.game.loadMap(mapKey);
                        this.playerId = ownId;
                        // The own id is stored both here and in player.unitId. Entity packets
                        // compare against playerId, and the team packets compare against unitId.
                        this.game.world.player.unitId = ownId;
                        this.game.world.player.startX = enterX;
                        this.game.world.player.startY = enterY;
                        this.game.world.player.targetX = enterX << 4;
                        this.game.world.player.targetY = enterY << 4;
                        this.game.world.player.x = enterX << 4;
                        this.game.world.player.y = enterY << 4;
                        this.position.x = enterX;
                        this.position.y = enterY;
                        // All pending moves are dropped because the position has just been
                        // replaced.
                        for (int i = 0; i < 9; i++) {
                            this.slots[i].kind = 0;
                            this.slots[i].time = 0L;
                            this.slots[i].tileX = 0;
                            this.slots[i].tileY = 0;
                        }
                        this.game.heldDirection = -1;
                        this.game.keyHeldSince = System.currentTimeMillis() + 3000L;
                        this.game.world.resetSlotsFrom(1);
                        this.game.setMenuMode((byte) 0);
                        this.game.clearAllEffects();
                        if (this.game.autoMusic) {
                            if (this.game.titleMusic != null) {
                                this.game.titleMusic.control((byte) 2);
                                this.game.titleMusic = null;
                            }
                            if (this.game.gameMusic != null) {
                                this.game.gameMusic.control((byte) 0);
                            }
                        }
                        // Uses screen 28 when the in-game flag was set and 5 otherwise. The flag
                        // is then cleared, so a later entry picks 5.
                        if (this.game.inGame) {
                            GameCanvas.state = 28;
                        } else {
                            GameCanvas.state = 5;
                        }
                        this.game.inGame = false;
                        if (mapLoaded) {
                            this.sendCode((short) 3506, (byte) 0);
                            this.sendCode((short) 3641, (byte) 0);
                        } else {
                            this.sendCode((short) 3507, (byte) 0);
                        }
                        this.game.tileMap.needsRedraw = true;
                        continue;

                    // 设置玩家 ID
                    case 20018:
                        if (pktLen < 4) continue;
                        // Only the id changes here. player.unitId and the position are kept.
                        this.playerId = readLong(pktData, 0);
                        continue;

                    default:
                        continue;
                    }
                }
            }

            // 循环结束，发送 5001 包
            this.sendHeartbeat();
            // A normal loop exit has just queued 5001, and the finally block then runs closeAll,
            // which shuts the writer down.
            return;
        } catch (Exception e) {
            // Any exception in the loop, including IO errors from load, reports a connection
            // error, and no heartbeat is sent on this path.
            this.game.onConnectionError();
            this.stop();
            return;
        } finally {
            // closeAll runs on every exit path, including the early return when reloadRequested is
            // set.
            this.closeAll();
        }
    }

    // -----------------------------------------------------------------------
    // 登录相关
    // -----------------------------------------------------------------------

    /** 发送角色名选择包 (id=10004) */
    private void sendNameRequest(String name) {
        // The payload is the role name at two bytes per character plus a terminator, so a
        // 3-character name gives 8 bytes.
        Packet pkt = new Packet();
        pkt.data = new byte[name.length() + 1 << 1];
        pkt.id = 10004;
        pkt.length = writeString(pkt.data, name);
        this.sendPacket(pkt);
    }

    /** 发送角色名选择包（公开接口，name 为 null 时沿用上次的名字） */
    public final void login(String name) {
        // A null name reuses accountName, which must already be set or name.length() throws in
        // sendNameRequest.
        if (name != null) {
            this.accountName = name;
        }
        this.sendNameRequest(this.accountName);
        if (GameCanvas.state != 2) {
            GameCanvas.state = 2;
        }
    }

    /** 发送带当前账号名的角色操作包 (10005) */
    public final void sendCreateRole(String roleName, byte type, byte look) {
        // refreshNeeded is raised here so that later 621 equipment lists can call quickUse.
        if (roleName == null) {
            return;
        }
        this.refreshNeeded = true;
        Packet pkt = new Packet();
        pkt.data = new byte[84];
        pkt.id = 10005;
        pkt.length = 84;
        // 84 bytes: look at 0, type at 1, bytes 2-3 zero, role name at 4 and
        // account name at 44.
        pkt.data[0] = look;
        pkt.data[1] = type;
        writeText(pkt.data, roleName, 4, 40);
        writeText(pkt.data, this.game.accountName, 44, 40);
        this.sendPacket(pkt);
    }

    /** 发送带当前账号名的名字包 (10006) */
    public final void sendDeleteRole(String roleName) {
        if (roleName == null) {
            return;
        }
        Packet pkt = new Packet();
        pkt.data = new byte[84];
        pkt.id = 10006;
        pkt.length = 84;
        // Same 84-byte layout as 10005, except that bytes 0 and 1 stay zero.
        writeText(pkt.data, roleName, 4, 40);
        writeText(pkt.data, this.game.accountName, 44, 40);
        this.sendPacket(pkt);
    }

    // -----------------------------------------------------------------------
    // 游戏内包发送
    // -----------------------------------------------------------------------

    /** 发送 id=81 的单字节包 */
    final void sendKeepAlive() {
        // Packet 54 calls this only before 20005 has marked the session started.
        this.sendCode((short) 81, (byte) 0);
    }

    /** 发送目标位置 (id=80, 8字节: 4 字节 id + 2 个 short) */
    final void sendLabelRequest(long unitId, int x, int y) {
        // Called from the entity packets when world.activate returns true. It sends back the
        // entity id and the x/y it was announced at.
        Packet pkt = new Packet();
        pkt.id = 80;
        pkt.length = 8;
        pkt.data = new byte[8];
        writeLong(pkt.data, unitId, 0);
        writeShort(pkt.data, (short) x, 4);
        writeShort(pkt.data, (short) y, 6);
        this.sendPacket(pkt);
    }

    /** 发送带当前坐标的动作包，并更新玩家动画；sub 大于 7 时忽略 */
    public final void sendAction(short id, short sub) {
        // Directions above 7 are ignored. The action reports position, which may already be ahead
        // of the server after moveTo.
        if (sub > 7) {
            return;
        }
        Packet pkt = new Packet();
        pkt.data = new byte[6];
        pkt.id = id;
        pkt.length = 6;
        writeShort(pkt.data, (short) this.position.x, 0);
        writeShort(pkt.data, (short) this.position.y, 2);
        writeShort(pkt.data, sub, 4);
        this.sendPacket(pkt);
        this.game.world.player.setAnimation((byte) 2);
        this.game.world.player.setAnimation((byte) 3);
    }

    // -----------------------------------------------------------------------
    // 移动相关
    // -----------------------------------------------------------------------

    /** 尝试向方向 direction 移动 (0~7)，返回 false 表示无法移动 */
    public final boolean tryMove(byte direction) {
        // An invalid direction and a busy canvas both return true, not false, without moving.
        if (direction > 7) {
            return true;
        }
        // now is taken before useTileAtPosition and the search, and moveTo uses it for slot
        // timing.
        long now = System.currentTimeMillis();
        if (this.game.busy) {
            return true;
        }

        // The current tile is used before the target is worked out, whether or not a move follows.
        this.game.useTileAtPosition();
        // direction indexes dirX/dirY: from (10, 10), direction 3 gives (11, 11).
        int nextX = this.position.x + dirX[direction];
        int nextY = this.position.y + dirY[direction];

        // 自动模式：目标在区域内则尝试反向
        if (this.game.autoMode && this.inZone(nextX, nextY)) {
            // In auto mode a step into a zone rectangle is reversed: direction 1 becomes 5, so
            // from (10, 10) the target flips from (11, 9) to (9, 11). If that tile is unusable,
            // the original target goes on to the normal checks.
            byte opposite = (byte) ((direction + 4) % 8);
            nextX = (short) (this.position.x + dirX[opposite]);
            nextY = (short) (this.position.y + dirY[opposite]);
            // A step needs isSolid to be true and the cell to be free. The checks below treat
            // isSolid false as impassable.
            if (this.game.tileMap.isSolid(nextX, nextY) && this.game.world.isCellFree(nextX, nextY)) {
                this.game.lockedTargetId = 0L;
                this.game.lockedTargetIndex = 0;
                // Every automatic redirect stamps lastAutoTime 2000 ms ahead and clears lockedTargetId
                // and lockedTargetIndex.
                this.game.lastAutoTime = System.currentTimeMillis() + 2000L;
                return this.moveTo(now, nextX, nextY, opposite);
            }
        }

        // 目标不可通行
        if (!this.game.tileMap.isSolid(nextX, nextY)) {
            if (this.game.autoMode) {
                // Eight random directions from 0 to 7 are drawn and may repeat, and the first
                // usable pick wins.
                byte[] alternates = new byte[8];
                for (int i = 0; i < 8; i++) {
                    alternates[i] = (byte) GameUtil.randomRange(0, 7);
                }
                for (int i = 0; i < 8; i++) {
                    nextX = (short) (this.position.x + dirX[alternates[i] % 8]);
                    nextY = (short) (this.position.y + dirY[alternates[i] % 8]);
                    if (this.game.tileMap.isSolid(nextX, nextY) && this.game.world.isCellFree(nextX, nextY)) {
                        this.game.lockedTargetId = 0L;
                        this.game.lockedTargetIndex = 0;
                        this.game.lastAutoTime = System.currentTimeMillis() + 2000L;
                        return this.moveTo(now, nextX, nextY, (byte) (alternates[i] % 8));
                    }
                }
            }
            // When no move happens the player still faces the direction, sending 3010 only if
            // facing changes, and false is returned.
            if (this.game.world.player.facing != direction) {
                this.sendTurn(direction);
                this.game.world.player.facing = direction;
            }
            return false;
        }

        // 目标格子被占用
        if (!this.game.world.isCellFree(nextX, nextY)) {
            // Same random fallback as for impassable tiles, used here when the tile is passable
            // but occupied.
            if (this.game.autoMode) {
                byte[] alternates = new byte[8];
                for (int i = 0; i < 8; i++) {
                    alternates[i] = (byte) GameUtil.randomRange(0, 7);
                }
                for (int i = 0; i < 8; i++) {
                    nextX = this.position.x + dirX[alternates[i] % 8];
                    nextY = this.position.y + dirY[alternates[i] % 8];
                    if (this.game.tileMap.isSolid(nextX, nextY) && this.game.world.isCellFree(nextX, nextY)) {
                        this.game.lockedTargetId = 0L;
                        this.game.lockedTargetIndex = 0;
                        this.game.lastAutoTime = System.currentTimeMillis() + 2000L;
                        return this.moveTo(now, nextX, nextY, (byte) (alternates[i] % 8));
                    }
                }
            }
            if (this.game.world.player.facing != direction) {
                this.sendTurn(direction);
                this.game.world.player.facing = direction;
            }
            return false;
        }

        // 正常移动
        return this.moveTo(now, nextX, nextY, direction);
    }

    /**
     * 实际执行移动到格子 (nextX, nextY)
     * 1. 找到空闲或超时的槽
     * 2. 发送移动包 (类型 3011)
     * 3. 记录槽状态
     */
    private boolean moveTo(long now, int nextX, int nextY, byte direction) {
        // 255 marks no slot found. The loop does not stop early, so the highest-index free or
        // expired slot wins. With slot 2 free and slot 6 sent at 1000, at now 6500 (5500 > 5000
        // ms) slot 6 is reused.
        int freeSlot = 255;
        for (int i = 0; i < 9; i++) {
            if (this.slots[i].kind == 0) {
                freeSlot = i;
            } else if (now - this.slots[i].time > 5000L) {
                freeSlot = i;
            }
        }
        // With all nine slots busy and recent, no move is sent: the player only turns, and true is
        // still returned.
        if (freeSlot >= 9) {
            // 全部槽位占满，只转向
            if (this.game.world.player.facing != direction) {
                this.sendTurn(direction);
                this.game.world.player.facing = direction;
            }
            return true;
        }

        // 发送移动包
        this.game.world.player.facing = direction;
        // The 3011 move packet holds the origin tile and the direction, not the target.
        Packet pkt = new Packet();
        pkt.data = new byte[6];
        pkt.id = 3011;
        pkt.length = 6;
        writeShort(pkt.data, (short) this.position.x, 0);
        writeShort(pkt.data, (short) this.position.y, 2);
        writeShort(pkt.data, direction, 4);
        this.sendPacket(pkt);

        // 记录槽
        this.slots[freeSlot].kind = 3011;
        // The slot stores the origin tile and send time, which 20015 and 20016 match on. position
        // then moves to the target before any reply.
        this.slots[freeSlot].tileX = this.position.x;
        this.slots[freeSlot].tileY = this.position.y;
        this.slots[freeSlot].time = now;
        // startX/startY become the target tile and targetX/targetY its tile * 16 value. x and y
        // are not changed here, unlike the rollback, 35 and 20017 paths, which set them too.
        this.game.world.player.startX = nextX;
        this.game.world.player.startY = nextY;
        this.game.world.player.targetX = nextX * 16;
        this.game.world.player.targetY = nextY * 16;
        this.position.x = nextX;
        this.position.y = nextY;
        return true;
    }

    // -----------------------------------------------------------------------
    // 聊天
    // -----------------------------------------------------------------------

    /** 发送聊天消息 (3030) */
    public final void sendChat(byte flag, String who, String msg) {
        StringBuffer whoBuf = new StringBuffer();
        StringBuffer prefixBuf = new StringBuffer();
        // flag picks a prefix: 0 is '/' followed by the recipient name, 1 a space, 2 '!' and 3
        // '&'. Any other flag sends nothing.
        switch (flag) {
            case 0:
                prefixBuf.append("/").append("");
                whoBuf.append(who);
                break;
            case 1:
                prefixBuf.append(" ").append("");
                break;
            case 2:
                prefixBuf.append("!").append("");
                break;
            case 3:
                prefixBuf.append("&").append("");
                break;
            default:
                return;
        }
        // The message is prefix + name + space + text, so flag 0 with who "bob" and msg "hi" gives
        // "/bob hi".
        StringBuffer full = new StringBuffer();
        full.append(prefixBuf.toString()).append(whoBuf.toString()).append(" ").append(msg);
        Packet pkt = new Packet();
        // The length is two bytes per character plus a two-byte terminator, so "/bob hi" (7
        // characters) gives 16. The data comes from StringUtil.encode, not writeString.
        pkt.length = (short) ((full.toString().length() << 1) + 2);
        pkt.data = StringUtil.encode(full.toString());
        pkt.id = 3030;
        this.sendPacket(pkt);
        System.gc();
    }

    // -----------------------------------------------------------------------
    // 其余包发送
    // -----------------------------------------------------------------------

    final boolean sendCraft() {
        // Returns false without sending when no forge slot is bound, when an item leaves an
        // entry's first byte zero, or when the number of copied entries differs from the bound
        // count.
        int entryCount = 0;
        // One 12-byte buffer is reused for every entry, and formatDigits fills it before each
        // copy.
        byte[] entry = new byte[12];

        for (int i = 0; i < 6; i++) {
            if (this.game.boundKeys[i] != 65535) entryCount++;
        }
        if (entryCount < 1) {
            return false;
        }

        Packet pkt = new Packet();
        pkt.id = 1009;
        // Two header bytes (count, then zero) are followed by one 12-byte entry per bound slot, so
        // two bound slots give 26 bytes.
        pkt.length = (short) (2 + entryCount * 12);
        pkt.data = new byte[pkt.length];
        pkt.data[0] = (byte) entryCount;
        pkt.data[1] = 0;

        // pos counts entries written and sets each one's 12-byte offset, so unbound slots leave no
        // gaps.
        int pos = 0;
        for (int i = 0; i < 6; i++) {
            if (this.game.boundKeys[i] != 65535) {
                // The low byte indexes items and the high byte is passed to formatDigits:
                // 0x0203 means bag item 3 with value 2.
                int itemIndex = this.game.boundKeys[i] & 0xFF;
                byte limit = (byte) (this.game.boundKeys[i] >> 8);
                this.game.items[itemIndex].formatDigits(entry, limit);
                // A zero first byte aborts the whole request, and nothing is sent for any entry.
                if (entry[0] == 0) {
                    return false;
                }
                // Copy entry into pkt.data
                int off = pos * 12;
                for (int j = off; j < off + 12; j++) {
                    pkt.data[2 + j] = entry[j - off];
                }
                pos++;
            }
        }

        if (pos != entryCount) {
            return false;
        }
        this.sendPacket(pkt);
        return true;
    }

    // -----------------------------------------------------------------------
    // 资源关闭
    // -----------------------------------------------------------------------

    public final void closeAll() {
        // The reader is dropped and the writer shut down and dropped, so sendPacket becomes a
        // no-op. The streams and socket are closed, but their fields still hold the closed
        // objects.
        try {
            if (this.reader != null) {
                this.reader = null;
            }
            if (this.writer != null) {
                this.writer.shutdown();
                this.writer = null;
            }
            if (this.input != null) {
                try { this.input.close(); } catch (IOException e) { }
            }
            if (this.output != null) {
                try { this.output.close(); } catch (IOException e) { }
            }
            if (this.socket != null) {
                try { this.socket.close(); } catch (IOException e) { }
            }
        } catch (Exception e) { }
    }

    // -----------------------------------------------------------------------
    // 单个字段发送
    // -----------------------------------------------------------------------

    final void sendPickUp(short x, short y) {
        // The payload is two little-endian shorts, x then y.
        Packet pkt = new Packet();
        pkt.data = new byte[4];
        pkt.id = 1001;
        pkt.length = 4;
        writeShort(pkt.data, x, 0);
        writeShort(pkt.data, y, 2);
        this.sendPacket(pkt);
    }

    /**
     * Stores the send time for the 7001 reply and sends its low 32 bits as the payload.
     */
    final void sendPing() {
        this.pingStart = System.currentTimeMillis();
        int ts = (int) this.pingStart;
        Packet pkt = new Packet();
        pkt.data = new byte[4];
        pkt.id = 7001;
        pkt.length = 4;
        writeLong(pkt.data, ts, 0);
        this.sendPacket(pkt);
    }

    final void sendRankRequest(byte rankType) {
        Packet pkt = new Packet();
        pkt.data = new byte[3];
        pkt.id = 3502;
        pkt.length = 3;
        // Byte 0 is always 20 and byte 1 zero. The rank type goes in byte 2.
        pkt.data[0] = 20;
        pkt.data[1] = 0;
        pkt.data[2] = rankType;
        this.sendPacket(pkt);
    }

    /**
     * Sends id 3501 with length 0 and no data array.
     */
    final void sendRevive() {
        Packet pkt = new Packet();
        pkt.id = 3501;
        pkt.length = 0;
        this.sendPacket(pkt);
    }

    final void sendPartyAnswer(boolean accept, String inviterName) {
        Packet pkt = new Packet();
        pkt.id = 3601;
        // Flag byte and zero byte, then the inviter's name at 2 with 2 bytes per character plus a
        // terminator. A 3-character name gives 2+6+2 = 10.
        pkt.length = (short) ((inviterName.length() << 1) + 2 + 2);
        pkt.data = new byte[pkt.length];
        pkt.data[0] = (byte) (accept ? 1 : 0);
        pkt.data[1] = 0;
        writeText(pkt.data, inviterName, 2, (inviterName.length() << 1) + 2);
        this.sendPacket(pkt);
    }

    /**
     * Puts the slot short at 0, the source byte at 2 and the 12-byte item key at 3, for 15 bytes.
     * sendUse uses the same layout with id 1006.
     */
    final void sendDrop(short slot, byte[] itemKey, byte source) {
        Packet pkt = new Packet();
        pkt.data = new byte[15];
        pkt.id = 1000;
        pkt.length = 15;
        writeShort(pkt.data, slot, 0);
        pkt.data[2] = source;
        // itemKey must hold at least 12 bytes, or arraycopy throws.
        copyBytes(pkt.data, itemKey, 3, 12);
        this.sendPacket(pkt);
    }

    final void sendUse(short slot, byte[] itemKey, byte source) {
        Packet pkt = new Packet();
        pkt.data = new byte[15];
        pkt.id = 1006;
        pkt.length = 15;
        writeShort(pkt.data, slot, 0);
        pkt.data[2] = source;
        copyBytes(pkt.data, itemKey, 3, 12);
        this.sendPacket(pkt);
    }

    /**
     * Puts the source at 0 and the 12-byte key at 1. sendBuy and sendBlackShopBuy use the same
     * 13-byte shape with byte 0 zero.
     */
    final void sendSell(byte[] itemKey, byte source) {
        Packet pkt = new Packet();
        pkt.data = new byte[13];
        pkt.id = 1013;
        pkt.length = 13;
        pkt.data[0] = source;
        copyBytes(pkt.data, itemKey, 1, 12);
        this.sendPacket(pkt);
    }

    final void sendBuy(byte[] itemKey) {
        Packet pkt = new Packet();
        pkt.data = new byte[13];
        pkt.id = 1014;
        pkt.length = 13;
        pkt.data[0] = 0;
        copyBytes(pkt.data, itemKey, 1, 12);
        this.sendPacket(pkt);
    }

    final void sendBlackShopBuy(byte[] itemKey) {
        Packet pkt = new Packet();
        pkt.data = new byte[13];
        pkt.id = 1018;
        pkt.length = 13;
        pkt.data[0] = 0;
        copyBytes(pkt.data, itemKey, 1, 12);
        this.sendPacket(pkt);
    }


    /**
     * Id 1003 when equip is true and 1004 otherwise, both with the slot at 0 and the 12-byte key
     * at 2. Packets 616 and 620 report 1003 failures.
     */
    final void sendEquipRequest(boolean equip, short equipSlot, byte[] itemKey) {
        Packet pkt = new Packet();
        pkt.data = new byte[14];
        if (equip) {
            pkt.id = 1003;
        } else {
            pkt.id = 1004;
        }
        pkt.length = 14;
        writeShort(pkt.data, equipSlot, 0);
        copyBytes(pkt.data, itemKey, 2, 12);
        this.sendPacket(pkt);
    }

    final void sendSkill(int slot, short targetX, short targetY, short skillId) {
        Packet pkt = new Packet();
        pkt.data = new byte[10];
        pkt.id = 3017;
        pkt.length = 10;
        // Order on the wire: slot as 4 bytes, then skillId at 4, targetX at 6 and targetY at 8.
        writeLong(pkt.data, slot, 0);
        writeShort(pkt.data, skillId, 4);
        writeShort(pkt.data, targetX, 6);
        writeShort(pkt.data, targetY, 8);
        this.sendPacket(pkt);
    }

    /**
     * Puts the event id as 4 bytes at 0, round at 4, flag at 5, npc x and y at 6 and 8, then
     * textLength bytes of text at 10. With textLength 0 the packet is 10 bytes.
     */
    final void sendTalk(int eventId, int npcX, int npcY, byte round, byte flag, String text, int textLength) {
        Packet pkt = new Packet();
        pkt.length = (short) (10 + textLength);
        pkt.data = new byte[pkt.length];
        pkt.id = 3551;
        writeLong(pkt.data, eventId, 0);
        pkt.data[4] = round;
        pkt.data[5] = flag;
        writeShort(pkt.data, npcX, 6);
        writeShort(pkt.data, npcY, 8);
        // When extra text is expected but text is null, nothing is sent.
        if (textLength > 0) {
            if (text == null) {
                return;
            }
            writeText(pkt.data, text, 10, textLength);
        }
        this.sendPacket(pkt);
    }

    final void sendEnter() {
        this.sendCode((short) 82, (byte) 0);
    }

    final void sendHeartbeat() {
        this.sendCode((short) 5001, (byte) 0);
    }

    /**
     * Same layout as the 3011 move packet but with id 3010. position does not change, so only
     * facing is reported.
     */
    final void sendTurn(short direction) {
        Packet pkt = new Packet();
        pkt.data = new byte[6];
        pkt.id = 3010;
        pkt.length = 6;
        writeShort(pkt.data, (short) this.position.x, 0);
        writeShort(pkt.data, (short) this.position.y, 2);
        writeShort(pkt.data, direction, 4);
        this.sendPacket(pkt);
    }

    /**
     * Plain 12-byte item-key payloads: 1016 store, 1017 take out, 3623 offer and 3624 withdraw.
     * Packets 662 and 664 report failures of the first two.
     */
    final void sendStore(byte[] itemKey) {
        Packet pkt = new Packet();
        pkt.id = 1016;
        pkt.length = 12;
        pkt.data = new byte[12];
        copyBytes(pkt.data, itemKey, 0, 12);
        this.sendPacket(pkt);
    }

    final void sendTakeOut(byte[] itemKey) {
        Packet pkt = new Packet();
        pkt.id = 1017;
        pkt.length = 12;
        pkt.data = new byte[12];
        copyBytes(pkt.data, itemKey, 0, 12);
        this.sendPacket(pkt);
    }

    /**
     * A null name sends nothing.
     */
    final void sendTradeAnswer(String askerName, short answer) {
        if (askerName != null) {
            Packet pkt = new Packet();
            pkt.id = 3622;
            pkt.length = (short) (2 + ((askerName.length() << 1) + 2));
            pkt.data = new byte[pkt.length];
            // The answer goes little-endian in bytes 0-1, followed by the name encoded 2 bytes per
            // character with a terminator.
            pkt.data[0] = (byte) answer;
            pkt.data[1] = (byte) (answer >> 8);
            writeText(pkt.data, askerName, 2, (askerName.length() << 1) + 2);
            this.sendPacket(pkt);
        }
    }

    final void sendOfferItem(byte[] itemKey) {
        Packet pkt = new Packet();
        pkt.id = 3623;
        pkt.length = 12;
        pkt.data = new byte[12];
        copyBytes(pkt.data, itemKey, 0, 12);
        this.sendPacket(pkt);
    }

    final void sendWithdrawItem(byte[] itemKey) {
        Packet pkt = new Packet();
        pkt.id = 3624;
        pkt.length = 12;
        pkt.data = new byte[12];
        copyBytes(pkt.data, itemKey, 0, 12);
        this.sendPacket(pkt);
    }

    /**
     * Generic one-byte packet. The fixed codes 81, 82, 3506, 3507, 3602, 3641 and 5001 all go
     * through it with value 0.
     */
    final void sendCode(short id, byte value) {
        Packet pkt = new Packet();
        pkt.data = new byte[1];
        pkt.id = id;
        pkt.length = 1;
        pkt.data[0] = value;
        this.sendPacket(pkt);
    }

    /**
     * Two-byte little-endian value: 0x1234 is sent as 0x34 then 0x12, and higher bits are dropped.
     */
    final void sendValue(short id, int value) {
        Packet pkt = new Packet();
        pkt.data = new byte[2];
        pkt.id = id;
        pkt.length = 2;
        pkt.data[0] = (byte) value;
        pkt.data[1] = (byte) (value >> 8);
        this.sendPacket(pkt);
    }

    /**
     * Four-byte little-endian value via writeLong; the upper 32 bits of value are dropped.
     */
    final void sendLong(short id, long value) {
        Packet pkt = new Packet();
        pkt.data = new byte[4];
        pkt.id = id;
        pkt.length = 4;
        writeLong(pkt.data, value, 0);
        this.sendPacket(pkt);
    }

    /**
     * Sends the text at two bytes per character plus a terminator; a null text throws on length().
     */
    final void sendText(short id, String text) {
        Packet pkt = new Packet();
        pkt.data = new byte[text.length() + 1 << 1];
        pkt.id = id;
        pkt.length = writeString(pkt.data, text);
        this.sendPacket(pkt);
    }

    // -----------------------------------------------------------------------
    // 数据包发送核心
    // -----------------------------------------------------------------------

    /** 以每字符 2 字节（低位在前）写入字符串并补 0 结尾，返回写入字节数 */
    private short writeString(byte[] buf, String str) {
        // Returns 0 without writing when buf is null or shorter than (length + 1) * 2, and callers
        // then send a packet of length 0.
        if (buf == null) {
            return 0;
        }
        int len = str.length() + 1;
        if (buf.length < len << 1) {
            return 0;
        }
        // Each char is written low byte first: 'A' (0x41) gives 0x41, 0x00, and "ab" fills 6 bytes
        // ending with two zero bytes.
        int pos = 0;
        for (int i = 0; i < len - 1; i++) {
            char ch = str.charAt(i);
            buf[pos++] = (byte) (ch & 0xFF);
            buf[pos++] = (byte) (ch >> 8);
        }
        buf[pos++] = 0;
        buf[pos] = 0;
        // The returned size includes the terminator, and callers use it as the packet length.
        return (short) (len << 1);
    }

    /** 发送一个包到写入器 */
    public final void sendPacket(Packet pkt) {
        // A null writer drops the packet silently, before streams exist or after closeAll.
        if (this.writer != null) {
            this.writer.enqueue(pkt);
        }
    }

    // -----------------------------------------------------------------------
    // 协议工具
    // -----------------------------------------------------------------------

    /** 读 4 字节整数 (小端序) */
    public static final long readLong(byte[] buf, int offset) {
        // Assembles four bytes low byte first, turning each negative byte back into its 0-255
        // value in its position. Bytes 0x01, 0x02, 0, 0 give 0x0201 = 513, and 0xFF, 0, 0, 0 gives
        // 255.
        long a = buf[offset] < 0 ? (long) ((buf[offset] & 127) + 128) : buf[offset];
        long b = buf[offset + 1] < 0 ? (long) (((buf[offset + 1] & 127) << 8) + 32768) : buf[offset + 1] << 8;
        long c = buf[offset + 2] < 0 ? (long) (((buf[offset + 2] & 127) << 16) + 8388608) : buf[offset + 2] << 16;
        long d = buf[offset + 3] < 0 ? (long) (((buf[offset + 3] & 127) << 24) + Integer.MIN_VALUE) : buf[offset + 3] << 24;
        return a | b | c | d;
    }

    /** 读 2 字节无符号整数 (小端序) */
    public static final int readShort(byte[] buf, int offset) {
        // Same conversion for two bytes, so the result runs from 0 to 65535: 0x34, 0x12 gives 4660
        // and 0xFF, 0xFF gives 65535.
        int a = buf[offset + 0] < 0 ? (buf[offset + 0] & 127) + 128 : buf[offset + 0];
        int b = buf[offset + 1] < 0 ? ((buf[offset + 1] & 127) << 8) + 32768 : buf[offset + 1] << 8;
        return a | b;
    }

    /** 读取以 0 结尾的字符串 */
    public static final String readString(byte[] buf, int offset, int len) {
        // Decoding is left to CharString. The result stops at the first zero char, so trailing
        // padding in fixed-width fields is dropped.
        CharString cs = new CharString(buf, offset, len);
        StringBuffer sb = new StringBuffer();
        char ch;
        int n = cs.length();
        for (int i = 0; i < n; i++) {
            if ((ch = cs.charAt(i)) == 0) break;
            sb.append(ch);
        }
        return sb.toString();
    }

    /** 写 4 字节整数 (小端序) */
    public static final void writeLong(byte[] buf, long val, int offset) {
        // Writes the low 32 bits low byte first, so 513 gives 0x01, 0x02, 0, 0.
        for (int i = 0; i < 4; i++) {
            buf[offset + i] = (byte) (val >> i * 8);
        }
    }

    /** 写 2 字节整数 (小端序) */
    public static final void writeShort(byte[] buf, int val, int offset) {
        // Writes the low 16 bits low byte first; readShort reverses it.
        for (int i = 0; i < 2; i++) {
            buf[offset + i] = (byte) (val >> i * 8);
        }
    }

    /** 写字符串到缓冲区 */
    public static final void writeText(byte[] buf, String str, int offset, int len) {
        // Copies the whole encoded string starting at offset, so the copy length comes from the
        // encoding. arraycopy throws when it does not fit in buf.
        byte[] encoded = StringUtil.encode(str);
        System.arraycopy(encoded, 0, buf, offset, encoded.length);
    }

    /** 复制字节数组 */
    public static final void copyBytes(byte[] dest, byte[] src, int offset, int len) {
        // Copies exactly len bytes from the start of src; a src shorter than len throws.
        System.arraycopy(src, 0, dest, offset, len);
    }

    /** 读取字符串，直到遇到终止符 */
    public static final String readCString(byte[] buf, int offset, char terminator) {
        // decodeChars decodes from offset onward. Characters are kept up to the terminator, or all
        // of them if it never appears.
        char[] chars = StringUtil.decodeChars(buf, offset);
        StringBuffer sb = new StringBuffer();
        char ch;
        for (int i = 0; i < chars.length; i++) {
            if ((ch = chars[i]) == terminator) break;
            sb.append(ch);
        }
        return sb.toString();
    }

    // -----------------------------------------------------------------------
    // 辅助
    // -----------------------------------------------------------------------

    /** 根据状态码返回颜色值 (用于头顶标签) */
    private int colorOf(short code) {
        // Maps a colour code to a packed 0xRRGGBB int: 1 is 0xFF0000, 2 is 0x00FF00 and 3 is
        // 0xFFFF00. Codes 4-11 and 255 are built with packRgb, and unknown codes give 0, like code
        // 0.
        switch (code) {
            case 0:  return 0;
            case 1:  return 16711680;     // 红
            case 2:  return 65280;        // 绿
            case 3:  return 16776960;     // 黄
            case 4:  return GameUtil.packRgb(247, 207, 123);
            case 5:  return GameUtil.packRgb(255, 128, 0);
            case 6:  return GameUtil.packRgb(255, 128, 64);
            case 7:  return GameUtil.packRgb(255, 64, 128);
            case 8:  return GameUtil.packRgb(255, 0, 128);
            case 9:  return GameUtil.packRgb(64, 128, 0);
            case 10: return GameUtil.packRgb(128, 0, 64);
            case 11: return GameUtil.packRgb(32, 128, 128);
            case 255: return GameUtil.packRgb(255, 0, 0);
            default: return 0;
        }
    }

    /** 显示文本消息 (服务器消息包通用处理) */
    final void showMessage(byte[] data) {
        // The first two bytes are a message id for TextTable, and an id with no text shows
        // nothing.
        if (data == null) return;
        short msgId = (short) readShort(data, 0);
        String msg = TextTable.get(msgId);
        if (msg != null) {
            this.game.showMessage(msg);
        }
        System.gc();
    }

    /** 发送客户端信息包 (5002) */
    private void sendClientInfo() {
        Packet pkt = new Packet();
        pkt.id = 5002;
        // Unlike the login packets, the info text is encoded with String.getBytes in the platform
        // default charset and has no terminator.
        pkt.data = this.buildInfo().getBytes();
        pkt.length = (short) pkt.data.length;
        this.sendPacket(pkt);
    }

    /** 构建客户端信息字符串 */
    private String buildInfo() {
        // The result is the title, then |1000|3|5|, then the publisher followed directly by v1.0.
        StringBuffer sb = new StringBuffer();
        sb.append(GameConfig.title);
        sb.append("|1000|3|5|");
        sb.append(GameConfig.publisher);
        sb.append("v1.0");
        return sb.toString();
    }

    /** 检查 (x,y) 是否在活跃区域内 */
    private boolean inZone(int x, int y) {
        boolean inside = false;
        // Returns false when either array is missing. tryMove calls this only in auto mode.
        if (this.game.rects == null || this.game.markedAreas == null) {
            return false;
        }
        // Only entries whose markedAreas value is below 16 count, and packet 58 sets 255 for
        // unused ones.
        for (int i = 0; i < 16; i++) {
            if (this.game.markedAreas[i] < 16) {
                // Normalise bounds for rect i
                int minX = Math.min(this.game.rects[this.game.markedAreas[i]].x1, this.game.rects[this.game.markedAreas[i]].x2);
                int maxX = Math.max(this.game.rects[this.game.markedAreas[i]].x1, this.game.rects[this.game.markedAreas[i]].x2);
                int minY = Math.min(this.game.rects[this.game.markedAreas[i]].y1, this.game.rects[this.game.markedAreas[i]].y2);
                int maxY = Math.max(this.game.rects[this.game.markedAreas[i]].y1, this.game.rects[this.game.markedAreas[i]].y2);
                // Corners are normalised, so the x1/x2 order does not matter, and the edges are
                // inclusive: rect (5, 8)-(2, 3) contains both (2, 3) and (5, 8).
                if (x >= minX && x <= maxX && y >= minY && y <= maxY) {
                    inside = true;
                    break;
                }
            }
        }
        return inside;
    }
}
