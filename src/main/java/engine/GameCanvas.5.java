/*
 * Runs the game screen on its own thread: each pass of the frame loop reloads resources on
 * request, runs auto-targeting at most every 1.5 seconds, repaints, and sleeps so a frame takes
 * about 100 ms. Key handlers act on the static state value (5 for the in-game menu, 7 for the
 * inventory) and on the result id held by the dialog box. Server byte records are parsed into
 * fixed inventory and equipment arrays, and damage values go into a 32-entry pool that the drawing
 * code renders as rising digits. start2 must be called before the loop runs; stop ends the loop,
 * after which run stops the connection and music and exits the midlet.
 */
package engine;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import struct.DamageNumber;
import struct.Hero;
import struct.HeroInfo;
import struct.MapData;
import struct.Slot;

/**
 * 游戏画布类,继承Canvas类实现Runnable接口
 * 游戏主界面的绘制和交互处理
 */
public final class GameCanvas extends Canvas implements Runnable{
    public static boolean paused2;
    public static int frameNo;
    /** 粗体字体 */
    public static final Font boldFont  = Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /** 小字体 */
    public static final Font smallFont = Font.getFont(0, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /** 默认字体 */
    public static final Font defaultFont = smallFont;
    /** 字体高度 */
    public static final int fontHeight = defaultFont.getHeight();
    /** 画布实例 */
    public static GameCanvas instance;
    /** 游戏主程序 */
    FunDoMIDlet midlet;
    /** 地图格子数据 */
    TileMap dialog;
    /** 游戏连接管理 */
    GameConnection connection;
    /** 精灵管理器 */
    SpriteManager world;
    /** 界面精灵 */
    public static UiSprites painter;
    /** 弹出菜单 */
    PopupMenu inputHandler;
    /** 对话框 */
    DialogBox dialog2;

    /** 运行状态 */
    private boolean running;
    /** 游戏线程 */
    private Thread gameThread;

    /** 绘图对象 */
    public static Graphics graphics;

    /** 单元格背景 */
    static Image cellBackground;
    /** 关闭请求标志 */
    private boolean closeRequested = false;

    /** 当前状态（5为游戏中，7为背包） */
    public static int state;

    /** 屏幕宽度 */
    public static int screenWidth;
    /** 屏幕高度 */
    public static int screenHeight;
    /** 忙标志 */
    public boolean busy;
    /**
     * Sent through sendTitle when dialog result 3 is answered: with false for the first key group
     * in handleDialogKey and with true for the second.
     */
    public String saveName;
    /** 槽数组 */
    public Slot[] slots;
    /** 字符串缓冲区 */
    public StringBuffer textBuffer;
    /** 各菜单页的选中项 */
    public short[] actionCodes;

    /** 弹出菜单是否打开 */
    public boolean needsRedraw;
    /** 选中索引 */
    public int selectedIndex;
    /** 当前弹出菜单的类型 */
    private int battlePhase;
    /** 物品数量 */
    public int itemCount;

    /** 物品列表 */
    Item[] items;
    /** 背包光标 */
    public int inventoryCursor;
    /** 装备列表 */
    Item[] equipment;
    /** 菜单格子光标 */
    public int mapIndex;
    public int bankCursor;
    /** 英雄数组 */
    HeroInfo[] heroes;
    /** 背景音乐 */
    public Connection leftArrow;
    /**
     * Handled like leftArrow: control with 2 is called on it in releaseResources and when the
     * frame loop exits.
     */
    public Connection backupConnection;
    /** 是否播放音乐 */
    public boolean autoMusic;
    /** 需要重新加载资源 */
    public boolean needsRedraw2;
    MapData mapData;
    public boolean paused;
    private boolean shopOpen;
    /** 当前菜单页 */
    public byte direction;
    /** 游戏时钟 */
    long clock;
    public String altName;
    /** 技能列表 */
    short[][] actionTable;
    /** 上一次动作时间 */
    long lastActionTime;
    /** 光标可见 */
    boolean cursorVisible;
    /** 光标位置X */
    int cursorTileX;
    /** 光标位置Y */
    int cursorTileY;

    /** 伤害数字 */
    DamageNumber[] damageNumbers;

    // 菜单方向键跳转表（按当前格索引）
    private static final byte[] upTable = {0, 0, 4, 3, 0, 7, 6, 3, 6, 0};
    /**
     * Each table maps a menu cell index 0..9 to the next cell for one direction; from cell 4, left
     * gives 1, right gives 7, up gives 0 and down gives 2, and index 9 maps to 0 in every table.
     */
    private static final byte[] downTable = {4, 2, 2, 7, 2, 5, 8, 5, 8, 0};
    private static final byte[] leftTable = {0, 1, 2, 0, 1, 2, 3, 4, 5, 0};
    private static final byte[] rightTable = {3, 4, 5, 6, 7, 8, 6, 7, 8, 0};
    /** 自动模式 */
    public boolean autoMode;
    /** 上次自动模式时间 */
    long lastAutoTime;
    /**
     * Set true by in-game menu page 1, item 0, which also clears inputEditing.
     */
    boolean exploring;
    boolean inputEditing;
    /** 上一次被选中的对象索引 */
    public int lastSelected;
    /** 自动追击可用 */
    private boolean autoAvailable;
    public boolean ready;
    /** 英雄对象 */
    Hero hero;
    /**
     * Set true when trade dialog result 4 is answered with the second key group, after resetTrade
     * and a zero action have been sent.
     */
    boolean finished;
    /** 颜色数组 */
    public static final int[] colorTable;

    // 使用座标表达目标
    final boolean tryMoveOrAttack(short action, int targetX, int targetY, short unused) {
        // The target counts as ranged when it lies outside the 3x3 block around the player, that
        // is, more than one tile away on either axis.
        boolean isRanged = false; // 远程攻击
        // 255 means no skill was chosen; later checks use this as "above 20" or "not below 20".
        int skillIndex = 255; // 最佳的技能

        // 如果对方不在身边(3*3格范围)
        if (Math.abs(world.player.startX - targetX) > 1 || Math.abs(world.player.startY - targetY) > 1) {
            isRanged = true;
        }
        // 查找最佳技能（玩家）
        if (action < 254) {
            // Scans the first 20 skill rows for the first one whose id in column 0 equals the
            // requested action. At range the first match is used only if flag 2 in column 4 is
            // set, but the scan stops there either way.
            for (int i = 0; i < 20; i++) {
                if (actionTable[i][0] == action) {
                    if (isRanged) {
                        if ((actionTable[i][4] & 2) > 0) {
                            skillIndex = i;
                        }
                        break;
                    } else {
                        skillIndex = i;
                        break;
                    }
                }
            }
        }
        // 远距离时若未找到技能, 取第一个带标志2的技能
        if (skillIndex > 20 && isRanged) {
            for (int i = 0; i < 20; i++) {
                if ((actionTable[i][4] & 2) > 0) {
                    skillIndex = i;
                    break;
                }
            }
        }
        // 调整面朝方向
        byte direction = getDirection(world.player.startX, world.player.startY, targetX, targetY);
        // A new facing is sent to the server only when it differs from the current one, so
        // repeated attacks in one direction send no extra position messages.
        if (world.player.facing != direction) {
            world.player.facing = direction;
            connection.sendPosition((short)world.player.facing);
        }
        // 判断是否有可用技能
        if (skillIndex < 20) {
            if (world.player.scale >= actionTable[skillIndex][6]) {
                // 使用动作
                connection.sendSlot(0, (short)targetX, (short)targetY, actionTable[skillIndex][0]);
                lastActionTime = System.currentTimeMillis();
                // Flag 1 in column 4 also starts a local effect from the player's tile to the
                // target tile.
                if ((actionTable[skillIndex][4] & 1) > 0) {
                    addEffect(0L, 0L, actionTable[skillIndex][0], world.player.startX, world.player.startY, targetX, targetY, 0);
                }
                world.player.setAnimation((byte) 3);
                return true;
            }
            checkAutoSkill();
        }
        // A ranged target with no usable skill returns false; only the facing update, if any, has
        // been sent.
        if (isRanged) return false; // 3*3格范围
        // An adjacent target with no usable skill gets the plain action 3014 with the current
        // facing, and the attempt counts as done.
        connection.sendAction((short)3014, (short)world.player.facing);
        return true;
    }

    // 计算方向
    final byte getDirection(int srcX, int srcY, int dstX, int dstY) {
        // 角色在目的右边
        if (srcX > dstX) {
            // Codes run clockwise from 0 when smaller y is up: 0 up, 1 up-right, 2 right, 3
            // down-right, 4 down, 5 down-left, 6 left, 7 up-left. For example, source (5,5) and
            // target (6,4) give 1, and the same tile gives 0.
            if (srcY > dstY) return 7;
            if (srcY < dstY) return 5;
            if (srcY == dstY) return 6;
        // 角色在目的左边
        } else if (srcX < dstX) {
            if (srcY > dstY) return 1;
            if (srcY < dstY) return 3;
            if (srcY == dstY) return 2;
        // 角色在目的上下垂直线上
        } else if (srcX == dstX) {
            if (srcY > dstY) return 0;
            if (srcY < dstY) return 4;
            if (srcY == dstY) return 0;
        }
        return 0;
    }

    // 处理游戏中菜单的选择
    final void handleAction() {
        // Menu actions run only in state 5; direction picks the menu page and actionCodes[page]
        // holds that page's selected item.
        if (state != 5)  return;
        switch (direction) {
            case 0:
                switch (actionCodes[0]) {
                case 0:
                    // The first press shows the tile cursor on the player's own tile; the next
                    // press, with the cursor visible, acts on the tile under the cursor.
                    if (cursorVisible) onTileTapped(cursorTileX, cursorTileY, true);
                    else {
                        setEditing(true);
                        cursorTileX = world.player.startX;
                        cursorTileY = world.player.startY;
                    }
                    break;
                case 1:
                    closeRequested = true;
                    break;
                case 2:
                    enterInventory();
                    break;
                case 3:
                    shopOpen = true;
                    break;
                case 4:
                    buildChatMenu();
                    break;
                case 5:
                    setEmoteVisible(true);
                    break;
                default:
                    break;
                }
                break;
            case 1:
                switch (actionCodes[1]) {
                case 0:
                    exploring = true;
                    inputEditing = false;
                    break;
                case 1:
                    // Switching to states 6, 10 and 13 hands input and drawing to those states;
                    // state 10 also reloads data first.
                    state = 6;
                    resetSelection();
                    break;
                case 2:
                    state = 10;
                    reload();
                    break;
                case 3:
                    state = 13;
                    break;
                case 4:
                    initTaskList();
                    break;
                case 5:
                    // Opens the popup menu of type 3; battlePhase records which popup is showing
                    // and needsRedraw marks it open.
                    battlePhase = 3;
                    buildMenu(3);
                    needsRedraw = true;
                    break;
                }
                break;
            case 2:
                switch (actionCodes[2]) {
                case 1:
                case 2:
                case 3:
                case 4:
                    // Items 1 to 4 map to slots 0 to 3 (item 2 checks slots[1]). The popup of type
                    // 39 opens only if that slot holds a positive amount.
                    if (slots[actionCodes[2] - 1].amount > 0) {
                        battlePhase = 39;
                        buildMenu(3);
                        needsRedraw = true;
                    }
                    break;
                case 5:
                    if (connection != null) {
                        // Item 5 sends code 3602, and only when a connection exists.
                        connection.sendCode((short)3602, (byte)0);
                    }
                    break;
                }
                break;
            default:
                // An unknown page index is reset to page 0 and nothing else runs.
                direction = 0;
                break;
        }
    }

    // 处理游戏的按钮
    private boolean handleGlobalKey(int keyCode) {
        // Returns true when the key was consumed: one key toggles autoMode and two others go back
        // to state 5. Any other key is left for the caller.
        switch (keyCode) {
            case 16776976:
                autoMode = !autoMode;
                return true;
            case 16776977:
            case 16776978:
                state = 5;
                return true;
        }
        return false;
    }

    // 循环, 游戏的主循环
    public final void run() {
        while (this.running) {
            // A pending reload releases the connection, music and dialog, loads resources again,
            // and resets before the frame goes on.
            if (this.needsRedraw2) {
                // 重新加载资源
                this.needsRedraw2 = false;
                releaseResources();
                loadResources2();
                reset();
            }
            long t1 = System.currentTimeMillis(); // 本帧开始时间
            // While the canvas is hidden, only the idle check runs; auto-targeting, repainting and
            // frame pacing are skipped for that pass.
            if (isShown() == false) {
                checkIdleTimeout();
                continue;
            }
            // autoMode wins over autoAvailable. Both share lastAutoTime, so at most one target
            // action runs every 1.5 seconds, whichever mode is active.
            if (autoMode) {
                if (t1 - lastAutoTime > 1500L) {
                    pickNearestTarget();
                    this.lastAutoTime = t1;
                }
            } else if (autoAvailable) {
                if (t1 - lastAutoTime > 1500L) {
                    chaseTarget();
                    this.lastAutoTime = t1;
                }
            }
            repaint();
            long t2 = System.currentTimeMillis(); // 本帧结束时间
            long delta = t2 - t1; // 本帧花费时间

            // 耗时不足30毫秒按30毫秒计
            if (delta < 30L) {
                delta = 30L;
            }
            // 补足每帧100毫秒
            if (delta < 100L) {
                sleepFor(100L - delta);
            }
        }
        // 退出前释放连接和音乐
        if (connection != null) connection.stop();
        if (leftArrow != null)  leftArrow.control((byte) 2);
        if (backupConnection != null) backupConnection.control((byte) 2);
        midlet.exitApp();
    }

    // 开始线程
    public final void start2() {
        // running must be true before the thread starts, or run would leave the loop at once and
        // exit the midlet.
        this.running = true;
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    //睡眠多少时间（毫秒）
    public static final void sleepFor(long count) {
        try {
            // An interrupt prints its trace and ends the sleep early; the caller carries on with a
            // shorter pause.
            Thread.sleep(count);
        } catch (InterruptedException exc) {
            exc.printStackTrace();
        }
    }

    // 停止线程
    public final void stop() {
        // The loop sees this at its next check, finishes the current pass, then runs the exit
        // cleanup.
        this.running = false;
    }

    // 释放资源
    public final void releaseResources() {
        // Auto mode is switched off first, so a later frame does not try to target through the
        // connection that is dropped here.
        autoMode = false;
        if (connection != null) {
            connection.stop();
            connection = null;
        }
        if (leftArrow != null) {
            leftArrow.control((byte) 2);
            leftArrow = null;
        }
        if (backupConnection != null) {
            backupConnection.control((byte) 2);
            backupConnection = null;
        }
        if (dialog2 != null)  dialog2.hide();
    }

    // 加载资源（2版）
    public final void loadResources2() {
        // Reset and dialog hiding come first. The music player is created only once and reused on
        // later reloads, and it is started only when autoMusic is set.
        reset();
        if (this.dialog2 != null) this.dialog2.hide();
        if (this.autoMusic) {
            // 播放音乐
            if (leftArrow == null)
                leftArrow = new Connection("/10fh.MID");
            leftArrow.control((byte) 0);
        }
        System.gc();
    }

    // 画可剪定位图
    public static final void drawImage(Image image, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1) {
        // dy1 is the bottom edge, so the clip is placed at dy1 - dy2; with dy1 100 and dy2 20 the
        // image is drawn from y 80.
        UiSprites.drawClipped(graphics, image, dx1, dy1 - dy2, dx2, dy2, sx1, sy1);
    }

    // 死亡时出现的信息框
    final void onDeath() {
        // busy guards against repeated death handling: while it stays true, further calls do
        // nothing.
        if (busy)  return;
        busy = true;
        showMessage("\u6b7b\u4ea1\uff01\uff01\uff01");
        // In auto mode the connection's resources are released and no death menu is built.
        if (autoMode) {
            connection.releaseResources();
            return;
        }
        // 设置死亡菜单
        battlePhase = 4;
        buildMenu(3);
        needsRedraw = true;
    }

    // 使用脚底物品
    final void useTileAtPosition() {
        // Scans all 254 map cells. The first cell with a nonzero id on the player's tile and one
        // of the listed kinds sends a select for that tile; cells of other kinds are ignored, and
        // if none match nothing is sent.
        int px = world.player.startX;
        int py = world.player.startY;
        for (int i = 0; i < 254; i++) {
            if (dialog.cells[i].id != 0L && dialog.cells[i].x == px && dialog.cells[i].y == py)
                if (dialog.cells[i].kind == 0 || dialog.cells[i].kind == 21 || dialog.cells[i].kind == 22 ||
                    dialog.cells[i].kind == 24 || dialog.cells[i].kind == 15 || dialog.cells[i].kind == 17 ||
                    dialog.cells[i].kind == 18 || dialog.cells[i].kind == 19 || dialog.cells[i].kind == 16) {
                    connection.sendSelect((short)px, (short)py);
                    return;
                }
        }
    }

    // 显示详细信息框
    public final void showMessage(String msg) {
        // Null or empty text shows nothing. Otherwise a type 2 dialog opens with result id -1.
        if (msg == null || msg.length() <= 0)  return;
        showDialog(msg, (byte)2, (byte)-1, 0xffffff, 128);
    }

    // 显示确定取消框
    public final void showDialog(String title, byte type, byte id, int width, int height) {
        if (title == null)  return;
        // The dialog box is created on first use and reused after that. Its result is set after
        // the text, and handleDialogKey uses it to choose what a key press does.
        if (this.dialog2 == null)  this.dialog2 = new DialogBox();
        this.dialog2.setMode(type, width);
        this.dialog2.showText(title);
        this.dialog2.result = id;
    }

    // 按下对话框的按钮
    public final void handleDialogKey(int keyCode) {
        if (this.dialog2 == null)  return;
        // Keys fall into three groups, and within each group the dialog's result id picks the
        // action; most cases hide the dialog afterwards.
        switch (keyCode) {
            case 16776977:
            case 16776978:
                switch (this.dialog2.result) {
                case 1:
                    this.dialog2.hide();
                    break;
                case 2:
                    reset();
                    this.connection = null;
                    // Result 2 with the first key group replaces the connection without starting
                    // it; the second key group below also starts it and turns on auto-login.
                    this.connection = new GameConnection(this);  // 创建新的连接
                    this.dialog2.hide();
                    break;
                case 3:
                    if (this.connection != null)
                        this.connection.sendTitle(false, saveName);
                    this.dialog2.hide();
                    break;
                case 4:
                    if (this.connection != null) {
                        this.connection.sendAction(this.hero.id, (short) 20513);
                        this.connection.sendCode((short) 3627, (byte)0);
                    }
                    this.dialog2.hide();
                    break;
                case 5:
                    this.dialog2.hide();
                    break;
                }
                break;
            // Key 49 acts only on result 1: it sends the name of heroes[selectedIndex] and
            // remembers that index in lastSelected.
            case 49:
                switch (this.dialog2.result) {
                case 1:
                    if (this.connection != null)
                        this.connection.sendTargetName(this.heroes[this.selectedIndex].name);
                    lastSelected = this.selectedIndex;
                    this.dialog2.hide();
                    break;
                }
                break;
            case 53:
            case 16776965:
            case 16776976:
                switch (this.dialog2.result) {
                case 2:
                    this.connection = null;
                    System.gc();
                    // connection was cleared just above, so this branch always runs and a fresh
                    // connection is built and started before autoLogin is set.
                    if (this.connection == null) {
                        this.connection = new GameConnection(this);
                        this.connection.start();
                    }
                    this.connection.autoLogin = true;
                    state = 2;
                    this.dialog2.hide();
                    return;
                case 3:
                    if (this.connection != null)
                        this.connection.sendTitle(true, saveName);
                    this.dialog2.hide();
                    break;
                case 4:
                    resetTrade();
                    if (this.connection != null)
                        this.connection.sendAction(this.hero.id, (short) 0);
                    this.finished = true;
                    this.dialog2.hide();
                    break;
                case 5:
                    this.dialog2.hide();
                    break;
                }
                break;
        }
    }

    // 画出伤害数字
    private void drawDamageNumbers() {
        // x1 and y1 are the world position of the screen's top-left corner, centred on the player,
        // and are used to turn stored positions into screen positions.
        long now = System.currentTimeMillis();
        int x1 = world.player.x - (screenWidth >> 1);
        int y1 = world.player.y - (screenHeight >> 1);
        for (int i = 0; i < 32; i++) {
            // An entry is skipped if it is older than one second, has no valid unit index, or has
            // no digits.
            if (now - damageNumbers[i].startTime >= 1000L)  continue;
            if (damageNumbers[i].unitIndex >= 254)  continue;
            if (damageNumbers[i].digitCount <= 0)  continue;
            int dx = 2 + damageNumbers[i].screenX - x1;
            int dy = damageNumbers[i].screenY - y1;
            painter.drawFrame(graphics, 1, dx, dy + 2);
            // digits[0] is the ones digit and is drawn rightmost, with 8 pixel spacing. With 3
            // digits, hundreds go at dx+9, tens at dx+17 and ones at dx+25. Each glyph is the 8x7
            // cell at x = digit*8 in uiImage.
            for (int j = 0; j < damageNumbers[i].digitCount; j++)
                UiSprites.drawClipped(graphics, painter.uiImage, dx + 9 + (damageNumbers[i].digitCount - j - 1 << 3), dy, 8, 7, 0 + (damageNumbers[i].digits[j] << 3), 0);
            // Each drawn frame moves the number up one pixel, so it rises while it is shown.
            damageNumbers[i].screenY--;
        }
    }

    // 更新血量并添加伤害数字
    final void recordDamage(long unitId, int amount, int hpMax) {
        // amount is the unit's new hit points, not the damage. Zero for any unit other than the
        // player releases that unit.
        if (amount == 0 && unitId != world.player.timerQ)
            world.release(unitId);
        if (unitId == world.player.timerQ) {
            if (amount == 0) {
                onDeath(); // 如果玩家死亡
                return;
            }
            // Checks for an automatic item when at least a third of max hp is missing; with hpMax
            // 300 and hpCurrent 190 the gap is 110, which is at least 100, so the check runs.
            if (world.player.hpMax - world.player.hpCurrent >= world.player.hpMax / 3)
                checkAutoItem();
        }
        // Only the first visible sprite whose timerQ matches the unit id is updated.
        for (int i = 0; i < 254; i++) {
            if (world.sprites[i] != null && world.sprites[i].visibleFlag && world.sprites[i].timerQ == unitId) {
                // A new value at or above current nonzero hp (a heal or no change) is stored and
                // no number is shown; for example, current 50 and amount 80.
                if (world.sprites[i].hpCurrent != 0 && world.sprites[i].hpCurrent <= amount) {
                    world.sprites[i].hpCurrent = amount;
                    world.sprites[i].hpMax = hpMax;
                    break;
                }
                // If hpMax is unchanged, damage is old hp minus new hp (150 to 120 gives 30). If
                // it changed, damage is measured from the new maximum instead.
                long damage = hpMax == world.sprites[i].hpMax ? world.sprites[i].hpCurrent - amount : hpMax - amount;
                world.sprites[i].hpCurrent = amount;
                world.sprites[i].hpMax = hpMax;
                boolean visible = world.inRect(world.sprites[i].x, world.sprites[i].y,
                    world.player.x - screenWidth - 24,
                    world.player.y - screenHeight,
                    screenWidth + 48, screenHeight + 32);
                // A number is shown only for positive damage on a sprite inside the inRect area
                // built around the player.
                if (visible && damage > 0L) {
                    long nowx = this.clock;
                    int j = 0;
                    // First pass: take any entry whose clock-based start is more than 2100 ms old.
                    for (j = 0; j < 32; j++) {
                        if (nowx - damageNumbers[j].startTime <= 2100L) continue;
                        damageNumbers[j].startTime = nowx;
                        damageNumbers[j].unitIndex = i;
                        // 填充伤害数字
                        damageNumbers[j].digits[3] = (byte)((damage / 1000L) % 10L);
                        damageNumbers[j].digits[2] = (byte)((damage / 100L) % 10L);
                        damageNumbers[j].digits[1] = (byte)((damage / 10L) % 10L);
                        damageNumbers[j].digits[0] = (byte)(damage % 10L);
                        // 计算多少格数字
                        damageNumbers[j].digitCount =
                            (damageNumbers[j].digits[3] > 0) ? 4 :
                            (damageNumbers[j].digits[2] > 0) ? 3 :
                            (damageNumbers[j].digits[1] > 0) ? 2 : 1;
                        // Tile positions are 16 pixels. The number is shifted left by (count + 2)
                        // * 4 to centre it, so tile x 10 with 3 digits starts at 160 - 20 = 140,
                        // and it is placed 24 pixels above the tile.
                        damageNumbers[j].screenX = world.sprites[i].startX * 16 - (damageNumbers[j].digitCount + 2) * 4;
                        damageNumbers[j].screenY = world.sprites[i].startY * 16 - 24;  // 人物头上

                        break;
                    }
                    // If every entry is busy, the entry already showing this sprite is
                    // overwritten. If no entry shows it, the new number is dropped.
                    if (j >= 32)
                        for (j = 0; j < 32; j++) {
                            if (damageNumbers[j].unitIndex != i) continue;
                            // 重写已存在的伤害提示
                            damageNumbers[j].startTime = nowx;
                            damageNumbers[j].unitIndex = i;
                            // 填充伤害数字
                            damageNumbers[j].digits[3] = (byte)((damage / 1000L) % 10L);
                            damageNumbers[j].digits[2] = (byte)((damage / 100L) % 10L);
                            damageNumbers[j].digits[1] = (byte)((damage / 10L) % 10L);
                            damageNumbers[j].digits[0] = (byte)(damage % 10L);
                            // 计算多少格数字
                            damageNumbers[j].digitCount =
                                (damageNumbers[j].digits[3] > 0) ? 4 :
                                (damageNumbers[j].digits[2] > 0) ? 3 :
                                (damageNumbers[j].digits[1] > 0) ? 2 : 1;
                            damageNumbers[j].screenX = world.sprites[i].startX * 16 - (damageNumbers[j].digitCount + 2) * 4;
                            damageNumbers[j].screenY = world.sprites[i].startY * 16 - 24;  // 人物头上
                            break;
                        }
                }
                break;
            }
        }
    }

    // 检测是否特殊物品
    final boolean isSpecialItem(Item item) {
        // True only for a non-null item whose code equals 0xa28.
        if (item != null && item.code == 0xa28) return true;
        return false;
    }

    // 队列中装备浏览
    final void loadEquipment(int count, byte[] data, int pt1, int pt2) {
        // Parses up to ten records from data, starting at pt1, with pt2 as the end bound. The
        // first byte of each record is a tag that sets its length. Tags 65, 66, 67, 68, 72, 78 and
        // 82 take 52 bytes, tag 69 takes 36, tag 71 takes 40, and tag 88 is a one-byte empty slot.
        // Example: tags 65, 88, 69 from offset 0 fill slot 0 from bytes 0..51, leave slot 1 empty
        // at 52, and fill slot 2 from 53..88.
        int pos = pt1;

        // 初始化装备列表
        for (int i = 0; i < 10; i++) equipment[i].clear();
        // 根据装备数量创建装备
        if (count == 0) return;
        // Apart from the zero test, count is not used: ten records are always tried. An unknown
        // tag or a record running past pt2 stops parsing, and the remaining slots stay cleared.
        for (int i = 0; i < 10; i++) {
            switch (data[pos]) {
                case 65:
                case 66:
                case 67:
                case 68:
                case 72:
                case 78:
                case 82:
                    // 如果传送的数据太小，返回
                    if (pos + 52 > pt2) return;
                    equipment[i].load(data, pos, 52);
                    pos += 52;
                    break;
                case 69:
                    // 如果传送的数据太小，返回
                    if (pos + 36 > pt2) return;
                    equipment[i].load(data, pos, 36);
                    pos += 36;
                    break;
                case 71:
                    // 如果传送的数据太小，返回
                    if (pos + 40 > pt2) return;
                    equipment[i].load(data, pos, 40);
                    pos += 40;
                    break;
                case 88:
                    ++pos;  // 空的数据结构
                    break;
                default:
                    return;
            }
        }
    }

    // 创建道具装备并复制到道具里面
    final void loadInventory(int count, byte[] data, int pt1, int pt2) {
        // Same record layout as loadEquipment, but without the one-byte empty tag, so a tag 88
        // here ends parsing.
        int pos = pt1;

        // 初始化道具列表
        for (int i = 0; i < 36; i++) items[i].clear();
        // Clamped to the 36 inventory slots; a count of 40 reads only 36 records.
        itemCount = (count > 36) ? 36 : count;
        // 根据道具数量创建道具
        if (count == 0) return;
        for (int i = 0; i < itemCount; i++) {
            switch (data[pos]) {
                case 65:
                case 66:
                case 67:
                case 68:
                case 72:
                case 78:
                case 82:
                    // 如果传送的数据太小，返回
                    if (pos + 52 > pt2) return;
                    items[i].load(data, pos, 52);
                    pos += 52;
                    break;
                case 69:
                    // 如果传送的数据太小，返回
                    if (pos + 36 > pt2) return;
                    items[i].load(data, pos, 36);
                    pos += 36;
                    break;
                case 71:
                    // 如果传送的数据太小，返回
                    if (pos + 40 > pt2) return;
                    items[i].load(data, pos, 40);
                    pos += 40;
                    break;
                default:
                    return;
            }
        }
    }

    // 画所有道具(背包)
    private void drawInventory() {
        // Shows the 36 items as three pages of 12, laid out in 2 rows of 6 cells 20 pixels wide,
        // in a 120 pixel grid centred on screen; a 176 pixel screen gives x1 = 28.
        prepareScreen();
        int ix = 20;
        int x1 = (screenWidth - 120) >> 1;
        int select = 0; // 选择的对象
        // 画标题
        drawSlotGrid(x1, 22, 0xd79d62, 0xb0580e, inventoryCursor);
        int cursor = 0, totalPos = 3;
        // The page follows the cursor: 0..11 is page 1, 12..23 page 2 and 24..35 page 3. cursor is
        // the page's first index and totalPos is the page number drawn as "n/3".
        if (inventoryCursor > 23) {
            cursor = 24;
            totalPos = 3;
        } else if (inventoryCursor > 11) {
            cursor = 12;
            totalPos = 2;
        } else {
            cursor = 0;
            totalPos = 1;
        }
        // 选择背包第几页
        if (painter != null) {
            painter.drawNumber(graphics, (screenWidth - 24) >> 1, screenHeight - 12, totalPos);
            painter.drawFrame(graphics, 3, ((screenWidth - 24) >> 1) + 9, screenHeight - 11); // 斜杠
            painter.drawNumber(graphics, ((screenWidth - 24) >> 1) + 16, screenHeight - 12, 3);
        }
        UiSprites.drawColoredString(graphics, "\u80cc\u5305", (screenWidth >> 1) - 12, 4, 0xffffff, defaultFont);
        if (painter != null) {
            painter.drawFrame(graphics, 12, 8, 4);
            painter.drawNumber(graphics, 18, 6, (int)world.player.gold);
            painter.drawNumber(graphics, screenWidth - 40, 4, itemCount);   // 道具(物品)个数
        }
        // 每页12个道具
        for (int i = 0; i < 12; i++) {
            select = i + cursor;
            // Item i of the page goes to column i%6 and row i/6%2 of the grid.
            if (select < 36 && items[select].isValid()) {
                // 画当前道具框
                items[select].draw(graphics, cellBackground, x1 + 2 + i % 6 * ix, 24 + i / 6 % 2 * ix);
                // 画道具数量
                if (items[select].data[0] == 69) {
                    painter.drawNumber(graphics, x1 + i % 6 * ix - 1, 24 + i / 6 % 4 * ix, items[select].data[1]);
                } else if (items[select].data[0] != 71) {
                    // 显示E字
                    if (canEquip(select))
                        painter.drawLetter(graphics, x1 + 14 + i % 6 * ix, 34 + i / 6 % 2 * ix, 'E');
                }
            }
        }
        // 上下箭头
        if (inventoryCursor > 11)   painter.drawFrame(graphics, 15, x1 + 113, 24);
        if (inventoryCursor < 24)   painter.drawFrame(graphics, 16, x1 + 113, 59);

        // 说明框
        drawItemInfo(6, 68, items[inventoryCursor], false, true);
        // 显示当前位置
        painter.drawArrowRight(graphics, x1 + inventoryCursor % 6 * ix + 10, 34 + inventoryCursor / 6 % 2 * 20);
    }

    // 按下弹出菜单的按钮
    private void handleMenuKey(int keyCode) {
        // While the popup is open, every key goes to it. Otherwise keys move mapIndex through the
        // direction tables, where taking the index mod 10 keeps it within the tables, and up and
        // down also close the popup.
        if (needsRedraw && inputHandler != null) {
            inputHandler.handleKey(keyCode);
            return;
        }
        switch (keyCode) {
            default:
                needsRedraw = false;
                break;
            case 16776961:
                this.mapIndex = (int)leftTable[this.mapIndex % 10];
                break;
            case 16776962:
                this.mapIndex = (int)rightTable[this.mapIndex % 10];
                break;
            case 16776963:
                needsRedraw = false;
                this.mapIndex = (int)upTable[this.mapIndex % 10];
                break;
            case 16776964:
                needsRedraw = false;
                this.mapIndex = (int)downTable[this.mapIndex % 10];
                break;
            case 16776977:
            case 16776978:
                state = 5;
                break;
            case 100:
            case 16776965:
                needsRedraw = true;
                inputHandler.selected = 0;
                break;
        }
    }

    // 按下道具的按钮
    private void handleInventoryKey(int keyCode) {
        // In the grid, the first two keys move by a whole row of 6 and the next two by one cell;
        // edges clamp, so cursor 3 stays 3 going back a row, 29 goes to 35, and 31 stays put.
        // While the popup is open, the first two keys move its selection within 0..count-1
        // instead.
        switch (keyCode) {
            case 16776961:
                if (needsRedraw)
                    inputHandler.selected = inputHandler.selected > 0 ? inputHandler.selected - 1 : 0;
                else
                    inventoryCursor = inventoryCursor > 5 ? inventoryCursor - 6 : inventoryCursor;
                break;
            case 16776962:
                if (needsRedraw)
                    inputHandler.selected = ((inputHandler.selected < inputHandler.count - 1) ? inputHandler.selected + 1 : inputHandler.count - 1);
                else
                    inventoryCursor = inventoryCursor < 30 ? inventoryCursor + 6 : inventoryCursor;
                break;
            case 16776964:
                needsRedraw = false;
                inventoryCursor = inventoryCursor < 35 ? inventoryCursor + 1 : inventoryCursor;
                break;
            case 16776963:
                needsRedraw = false;
                inventoryCursor = inventoryCursor > 0 ? inventoryCursor - 1 : inventoryCursor;
                break;
            case 16776976:
                // This key is ignored in the inventory; elsewhere handleGlobalKey uses it to
                // toggle autoMode.
                return;
            case 16776977:
            case 16776978:
                // The back keys close an open popup first; a second press leaves the inventory for
                // state 5.
                if (needsRedraw) {
                    needsRedraw = false;
                } else {
                    state = 5;
                }
                break;
            // 用/穿/卸
            case 100:
            case 16776965:
                // With the popup open, the selected popup code runs. Otherwise the popup opens at
                // its first entry, but only for a valid item.
                if (needsRedraw) {
                    // 菜单执行
                    inputHandler.runAction(inputHandler.codes[inputHandler.selected]);
                } else if (items[inventoryCursor].isValid()) {
                    needsRedraw = true;
                    inputHandler.selected = 0;
                }
                break;
            default:
                needsRedraw = false;
                break;
        }
    }

    // 从这进入道具
    final void enterInventory() {
        // buildMenu(5) prepares the inventory popup, so it exists before the first action key
        // opens it.
        state = 7;
        inventoryCursor = 0;
        buildMenu(5);
    }

    // 可以装备
    final boolean canEquip(int index) {
        // True when the item matches what is in the equipment slot for its tag: 65 uses slot 1, 66
        // slot 0, 67 slot 3, 72 slot 4, 78 slot 5, 68 slots 8 or 9, and 82 slots 6 or 7. Any other
        // tag, or an index outside the 36 slots, gives false.
        if (index >= 36)  return false;
        switch (items[index].data[0]) {
            case 65:
                return Item.sameItem(items[index], equipment[1]);
            case 66:
                return Item.sameItem(items[index], equipment[0]);
            case 67:
                return Item.sameItem(items[index], equipment[3]);
            case 68:
                if (Item.sameItem(items[index], equipment[8]) || Item.sameItem(items[index], equipment[9]))  return true;
                break;
            case 72:
                return Item.sameItem(items[index], equipment[4]);
            case 78:
                return Item.sameItem(items[index], equipment[5]);
            case 82:
                if (Item.sameItem(items[index], equipment[6]) || Item.sameItem(items[index], equipment[7]))  return true;
                break;
        }
        return false;
    }

    // 按品质颜色画道具名称
    final void drawItemIcon(int dx, int dy, Item item) {
        if (item == null || !item.isValid() || item.name == null) return;

        // Items without one of the seven equipment tags use colorTable[0]; those with one take the
        // colour at data[1] mod 10, so a data[1] of 13 gives colorTable[3].
        int color = colorTable[0]; // 字体颜色
        switch (item.data[0]) {
            case 68:
            case 67:
            case 66:
            case 65:
            case 82:
            case 78:
            case 72:
                // 有色
                byte magic = item.data[1];
                color = colorTable[magic % 10];
                break;
        }
        UiSprites.drawColoredString(graphics, item.name, dx, dy, color, boldFont);
    }
}
