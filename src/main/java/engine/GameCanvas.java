/*
 * Full-screen game canvas that owns nearly all client state: screen size, fonts, images, menus,
 * inventory, effects and the network link. The constructor makes this object the static instance,
 * switches to full screen, reads saved data and config, resets state and may start music.
 * Per-session tables come from initGameData, and images from loadResources, which ends by building
 * the SpriteManager. paint stores the frame's Graphics in a static field so the static drawing
 * helpers can use it, and setMenuMode fills the six soft-key labels that initGameData allocates.
 */
package engine;

import exts.GameConfig;
import exts.NameGenerator;
import exts.ResourceArchive;
import exts.TextInput;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import struct.DamageNumber;
import struct.DamagePopup;
import struct.Hero;
import struct.HeroInfo;
import struct.MapData;
import struct.MenuEntry;
import struct.Packet;
import struct.Record;
import struct.Rect;
import struct.Rect2;
import struct.SkillEffect;
import struct.Slot;
import struct.TaskSlot;

/**
 * Many fields are static, so they are shared by every instance and read elsewhere as GameCanvas
 * members; the constructor stores the newest canvas in instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public long lastTickTime;
    /**
     * While this is set, drawFrame draws only the progress pane and then sleeps 300 ms, and
     * drawMinimap returns at once.
     * true while the map is being switched
     */
    public static boolean mapLoading;
    public static int tickCount;
    /**
     * MIDP getFont takes face, style and size: boldFont is system face, bold, medium size, and
     * smallFont is system face, plain, small size.
     *
     * a static final Font object which represent the bold font.
     *
     * 粗体字体
     *
     * MIDP Font.getFont(face, style, size): system face, bold style, medium size.
     *
     * Bold system font in the default (medium) size, used for the player name in paintPanel.
     */
    public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * smallFont is also used as defaultFont, and fontHeight is taken from it once when the class
     * loads; every text layout here relies on that cached height.
     *
     * a static final Font object which represent the small font.
     *
     * 小字体
     *
     * System face, plain style, small size (Font.SIZE_SMALL is 8).
     *
     * Plain system font in the small size; defaultFont and fontHeight are derived from it.
     */
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * An alias, so code using either name always gets the same font.
     *
     * a static final Font object which represent the default font.
     *
     * 默认字体
     *
     * defaultFont is the same object as smallFont, so fontHeight is the small font's line height,
     * computed once at class load, and all layout built on it follows that font.
     *
     * Same object as smallFont, so width measurements with either font agree.
     */
    public static final Font defaultFont = GameCanvas.smallFont;
    /**
     * Computed once at class load from defaultFont, which is smallFont; messageLog heights in
     * initGameData are derived from it.
     *
     * Computed once at class load and used as the row pitch in every text list below.
     *
     * 字体高度
     *
     * This is computed once at class load. drawInputDialog uses it to place the footer line and
     * the input box under the title.
     *
     * Row height used by every list and tooltip layout below, taken from the small system font.
     *
     * Height of defaultFont, used as the vertical offset for the name line and for item info drawn
     * with the item name.
     */
    public static final int fontHeight = GameCanvas.defaultFont.getHeight();
    /**
     * 画布实例
     *
     * 静态单例
     */
    public static GameCanvas instance;
    /**
     * 游戏主程序
     */
    FunDoMIDlet midlet;
    /**
     * 地图格子数据
     *
     * Supplies mapWidth, mapHeight and the cells array used by tap and tooltip lookups.
     */
    TileMap tileMap;
    /**
     * 游戏连接管理
     *
     * handleAmountKey sends trade, equip and bank amounts through this.
     */
    GameConnection connection;
    /**
     * 精灵管理器
     *
     * drawShop and buyItem read world.player.gold from this, so it must be set before a shop is
     * shown.
     *
     * world.player supplies x and y, which turn tile coordinates into screen pixels for
     * every effect, and player.x, which picks between tabLabels and tabLabelsAlt.
     */
    SpriteManager world;
    /**
     * 界面精灵
     *
     * drawInputDialog checks this for null before each use, but drawShop does not, so the shop
     * screen needs it set first.
     * 高层UI绘图
     *
     * Draws labels, counters and numbered frames; paintPanel checks it for null before the stat
     * block, but drawItemInfo and the selection frame use it without a check.
     */
    public static UiSprites painter;
    TextPanel messageLog;
    /**
     * 弹出菜单
     *
     * buildMenu creates this on first use and resets it on every later build. Its selected index
     * picks the branch in handleAmountKey and the action code that handleShopKey runs.
     * 弹出菜单
     *
     * When popupOpen is set, this popup receives every key before the trade or chat handlers see
     * it.
     */
    PopupMenu popupMenu;
    /**
     * 对话框
     */
    DialogBox dialogBox;
    /**
     * 运行状态
     */
    private volatile boolean running;
    /**
     * 游戏线程
     */
    private Thread gameThread;
    /**
     * Set at the start of every paint call; the static helpers below draw into it, so they need a
     * paint to have run first.
     *
     * 绘图对象
     *
     * 当前帧图形上下文
     */
    public static Graphics graphics;
    /**
     * Slots 0 and 1 cache the two avatar sheets loaded by drawAvatar; the array has four slots.
     *
     * drawStatusPanel draws slot 0 or slot 1, chosen by bit 0 of the shown entry's flags.
     */
    public static Image[] characterImages = new Image[4];
    public static Image[] classIconImages = new Image[2];
    /**
     * First index 0 holds the m1 to m3 images and index 1 holds the w1 to w3 images, both loaded
     * in loadResources.
     */
    public static Image[][] tileImages = new Image[2][3];
    public static Image[] icons = new Image[6];
    /**
     * 单元格背景
     *
     * Item.draw receives this as the background of each shop cell.
     */
    static Image itemImage;
    Image toolbarIconImage;
    Image skillIconImage;
    /**
     * trainSkill reads column 0 of a row and sends it only when it is below 255.
     * 多页菜单数据
     * Twelve rows of twelve unsigned byte values, laid out as three tabs of four rows; column 0
     * holds the id, with 255 meaning empty, and drawMenu shows columns 1, 3 and 6.
     */
    private short[][] pageItems;
    private boolean dirty = false;
    /**
     * Screen number read by renderFrame's switch; values with no case draw nothing but the
     * overlays.
     *
     * Chooses the key handler in keyPressed. handleMenuAction, which runs in state 0, moves it to
     * 1, 15, 16 or 17.
     *
     * Shared screen state for all instances; the code here sets it to 2 while connecting or
     * logging in, 3, 25 for text input and 27 after a list choice.
     *
     * 当前状态（5为游戏中，7为背包）
     *
     * handleAmountKey dispatches its confirm key on this value. The shops set 8 or 20, and the
     * back key in handleShopKey sets 5.
     *
     * Shared screen state; onCommand sets it to 5 and openBank sets it to 14.
     *
     * Screen id: startCraft sets 12 and the craft exit keys set 5.
     *
     * Screen mode shared by all code. resetTrade sets 24 for the trade screen, and leaving a trade
     * sets 5.
     *
     * Screen selector shared by all instances; the code here uses 0, 5 (scroll panel), 24 (trade)
     * and 29 (menu).
     *
     * Selects the send path in sendBuyRequest: 8 uses sendBuy and 20 uses sendBlackShopBuy.
     */
    public static int state;
    /**
     * Holds the value state had when startInput switched to 25.
     */
    public int pendingAction;
    /**
     * 屏幕宽度
     */
    public static int screenWidth;
    /**
     * 屏幕高度
     */
    public static int screenHeight;
    /**
     * 忙标志
     *
     * While true, useItemAt returns without sending anything.
     */
    public boolean busy;
    private long lastIdleCheck;
    private boolean labelVisible;
    private long labelStartTime;
    private byte remainingOrbs;
    public boolean hasTeam;
    /**
     * Sent through sendPartyAnswer when dialog result 3 is answered: with false for the first key group
     * in handleDialogKey and with true for the second.
     */
    public String partyInviterName;
    /**
     * Read only on the team page of drawToolbar, and only entries 0-3; an entry whose id is 0 is
     * an empty place and is not drawn.
     *
     * 槽数组
     */
    public Slot[] slots;
    /**
     * 字符串缓冲区
     */
    public StringBuffer textBuffer;
    public Image mapTitleImage;
    private short[][] skillSlotIds;
    /**
     * Indexed by the toolbar page (toolbarPage); the value is the column of the toolbar cursor and
     * also the index into labelTexts for the item label.
     * 各菜单页的选中项
     *
     * toolbarCursors[2] picks which of the four slots the status panel shows; zero hides the
     * panel.
     */
    public short[] toolbarCursors;
    /**
     * 弹出菜单是否打开
     *
     * While this is true, handleShopKey moves the popup selection instead of the grid cursor.
     * Horizontal moves and unhandled keys clear it.
     * 弹出菜单是否打开
     *
     * When it is true and popupMenu exists, key handling goes to the popup.
     */
    public boolean popupOpen;
    /**
     * One cursor reused by every menu screen; its range depends on the state, e.g. 0–5 on the title
     * menu and 0–2 on hero selection.
     *
     * One cursor reused by every menu; each handler wraps it by its own menu size and most
     * transitions reset it to 0.
     *
     * 选中索引
     */
    public int selectedIndex;
    /**
     * 当前弹出菜单的类型
     *
     * buildMenu branches on this for menus 3 and 12, and sets it to -1 when it matches no known
     * sub-type.
     * 当前菜单的子类型 (NPC 类型, 90/91=交易面板)
     *
     * Records which trade row opened the popup: 91 for the offer row, 90 for the bag row.
     */
    private int menuSubtype;
    /**
     * Number of server entries parsed by the socket thread.
     */
    private int lineCount;
    /**
     * Holds entries in groups of three; state 3 shows only the third entry of each group, at index
     * line * 3 + 2.
     *
     * Three strings per received entry: a string at index i*3, a number as text at i*3+1 and a
     * text at i*3+2.
     *
     * Server entries, three strings each: address, number, then text.
     */
    public String[] lines;
    /**
     * 物品数量
     *
     * applyItemUpdate removes nothing while this is 0, and lowers it by one for each slot it
     * clears.
     *
     * Number of occupied bag entries. handleTradeConfirm decrements it for each bag item it fully
     * removes.
     *
     * Number of occupied entries in items; onItemReceived increments it for a new slot (not for a
     * merge) and removeItem decrements it.
     */
    public int itemCount;
    /**
     * 物品列表
     *
     * Every loop walks indexes 0..35 and reads data[0] directly, so all 36 entries must be
     * non-null.
     * 背包 36 格
     *
     * 36 inventory cells, shown in the craft window as three pages of 12; data[0] is the item type
     * and 0 marks an empty cell.
     *
     * Bag entries, each holding a byte record in data whose first byte is its type; type 0 means
     * empty.
     *
     * Main inventory of 36 slots; an entry whose data[0] is 0 counts as empty.
     */
    Item[] items;
    /**
     * 背包光标
     *
     * 选中的物品cursor
     */
    public int inventoryCursor;
    /**
     * 装备列表
     *
     * 装备格
     *
     * applyMessage updates an entry here when its first 52 data bytes equal the inventory item
     * being replaced.
     *
     * Equipment entries (removeItem scans 10 of them), reached from the 3x3 panel grid through
     * slotOrder.
     */
    Item[] equipment;
    public int scrollOffset;
    public int visibleRows;
    public int pageIndex;
    private int menuRow;
    private int menuColumn;
    private int menuPage;
    private long menuOpenedAt;
    private long requestSentAt;
    private long responseAt;
    public boolean sessionActive;
    public int markerX;
    public int markerY;
    public int markerWidth;
    public int markerHeight;
    private int markerFrame;
    Item[] dropItems;
    public static int[] slotValues = new int[3];
    public static Image[] slotImages = new Image[3];
    public static Image portraitImage = null;
    public int portraitIndex;
    /**
     * Indexed by hero slot 0–2; a slot is drawn only when it is below connection.roleCount and not
     * null.
     *
     * 英雄数组
     *
     * Role slots; only indices 0 to 2 are used by the delete logic.
     */
    HeroInfo[] heroInfos;
    private Image logoImage;
    /**
     * 背景音乐
     */
    public Connection titleMusic;
    /**
     * Handled like titleMusic: control with 2 is called on it in releaseResources and when the
     * frame loop exits.
     */
    public Connection gameMusic;
    /**
     * 是否播放音乐
     */
    public boolean autoMusic;
    private TextInput primaryInput;
    private TextInput secondaryInput;
    public boolean inputActive;
    public int inputTarget;
    public String inputTitle;
    public String inputText;
    public static int menuDepth;
    private boolean menuLocked;
    public static ResourceArchive audio;
    /**
     * Both arrays have 16 entries, matching the loop bound in initGameData, which fills them;
     * until then rects holds nulls.
     *
     * Areas marked on the minimap; markedAreas holds indices into this array, and an entry of 16 or
     * more means no area.
     */
    public Rect[] rects = new Rect[16];
    public short[] markedAreas = new short[16];
    /**
     * Stays -1 until loadMap stores a map key, and initGameData sets it back to -1.
     */
    public long mapKey = -1L;
    /**
     * One-shot flag read by the 615 reply: while it is set, that reply clears it and keeps the
     * current screen instead of switching to state 6.
     */
    public boolean keepScreen;
    /**
     * Last value of message 37, stored after setLevel has been given it.
     */
    public byte modeFlag;
    /**
     * Set when the server rejects a move (20016 with error 3011 or 3013).
     */
    public boolean moveRejected;
    /**
     * Value of message 57; applyWorldValue runs right after it is stored.
     */
    public long worldValue;
    /**
     * The single transfer in flight; its slot is 65535 when idle, which makes both "slot below
     * 36/24" guards false.
     *
     * Record of the single pending server request; its slot, sentAt, amount, source and opcode
     * drive the cooldown checks and the reply handlers.
     */
    MapData mapData;
    public boolean paused;
    private long shopOpenedAt;
    private boolean messageBoxOpen;
    private boolean messageOpen;
    private boolean chatDialogOpen;
    private boolean mapShown;
    private boolean toolbarEnabled;
    private int mapCursorX;
    private int mapCursorY;
    private Image mapImage;
    /**
     * Toolbar page. Page 2 shows the team; any value other than 1 or 2 is reset to 0 when the
     * toolbar is drawn, and the tile cursor shows only on pages 0 and 1.
     *
     * 当前菜单页
     */
    public byte toolbarPage;
    private String[] labelTexts;
    public int messageCount;
    /**
     * Time of the last repeated movement step; states 5 and 13 repeat movement once 300 ms have
     * passed since it.
     *
     * Set back to 0 on every press in states 5 and 13 and on release in state 5.
     */
    public long keyHeldSince;
    private boolean messagePending;
    long lastSyncTime;
    long lastMoveTime;
    /**
     * Row activeSlot - 1, column 0, picks the HUD icon: icon column (value + 1) * 16 in
     * skillIconImage.
     *
     * Rows searched by id in column 0; column 4 carries flags, of which actOnNearbyTarget tests bit
     * 0x2.
     *
     * 技能列表
     *
     * Up to 20 learned-skill records of 12 unsigned values each; column 0 is the skill id and 255
     * marks an unused row. Skill-bar slot n shows row n - 1.
     *
     * Indexed by activeSlot - 1; column 0 holds the action id that chaseTarget uses when slot 0 is
     * not active.
     *
     * Column 0 of row activeSlot - 1 gives the action id sent on a tap when a slot other than 0 is
     * active; slot 0 sends 254.
     */
    short[][] actionTable;
    long actionStartTime;
    boolean actionRunning;
    int actionFrame;
    int actionCount;
    /**
     * 伤害数字
     */
    DamageNumber[] damageNumbers;
    boolean linkActive;
    private boolean linkShown;
    private boolean linkDone;
    /**
     * These final tables have no initializer and are assigned once in the static block below.
     *
     * Indexed by the direction from getDirection, then by one of five tile offsets added to the
     * target for shapes 1 and 2; the X2/Y2 pair is the second wave of shape 2.
     */
    private static final byte[][] spreadX1;
    private static final byte[][] spreadY1;
    private static final byte[][] spreadX2;
    private static final byte[][] spreadY2;
    /**
     * ringOffsets8 and ringOffsets12 hold 8 and 12 (dx, dy) tile offsets around the origin for the
     * ring shapes 3 and 7.
     */
    private static final byte[][] ringOffsets8;
    private static final byte[][] ringOffsets12;
    /**
     * Four (dx, dy) directions that shape 5 scales by a cycling step to draw lines out from the
     * target.
     */
    private static final byte[][] lineDirs;
    /**
     * Indexed [level][frame][field]: field 0 is the icons index, fields 1 and 2 are pixel offsets
     * added to the position, and fields 4, 5 and 3 are passed in that order as drawImage's
     * remaining arguments.
     */
    private static final short[][][] frameData;
    /**
     * Pool of 64 effect slots that is reused rather than reallocated; kind 255 marks a free slot.
     */
    SkillEffect[] effects;
    private int effectCount;
    public int effectCursor;
    private int effectFrom = 0;
    private int effectTo = 0;
    private boolean animationPaused;
    public int animationStep = 0;
    private byte animationMode;
    public boolean effectPending;
    private boolean effectVisible;
    long effectStart;
    long effectEnd;
    int effectStage;
    /**
     * Four rotating popup slots, each with a start time, up to eight decimal digits, a digit count
     * and a vertical position.
     */
    DamagePopup[] damagePopups = new DamagePopup[4];
    public String[] tipTexts;
    private byte tipIndex;
    private int tipTimer;
    MenuEntry[] menuEntries;
    boolean menuVisible;
    int menuX;
    int menuY;
    int menuWidth;
    String[] menuLabels;
    FriendList friendList;
    boolean friendsLoaded;
    boolean friendsChanged;
    String selectedFriend;
    private byte friendAction;
    public String statusText;
    public int statusColor;
    private boolean statusShown;
    public boolean rankLoaded;
    /**
     * Selected ranking row. handleRankKey keeps it in 0..19 and wraps at both ends.
     */
    public int rankCursor;
    public int rankScroll;
    public Item[] rankItems;
    private long rankUpdatedAt;
    /**
     * Option bits, one per entry across option pages; bit 3 drives sound and bits 4 and 5 drive
     * `autoItemEnabled` and `autoSkillEnabled`.
     *
     * When the bit with value 4 is set, taps on sprites in state 0 or 1 act at once instead of
     * opening a menu.
     *
     * Only bit 0 is read here: when set, requestTrade shows the accept prompt instead of sending a
     * request.
     */
    public long configFlags;
    private int noticeX;
    private int noticeY;
    private String noticeText;
    private byte noticeType;
    private boolean noticeShown;
    private int noticeWidth;
    private int noticeHeight;
    private byte noticeStyle;
    private long[] timers;
    private MessageList[] channelMessages;
    private boolean channelsReady;
    public Image minimapImage;
    private byte minimapMode;
    /**
     * Null until initTaskList runs, and always twenty entries after that; loadTaskList,
     * handleTaskKey and removeTask index it directly.
     */
    TaskSlot[] taskSlots;
    /**
     * Number of task slots filled by the last loadTaskList. It bounds the list drawing and the wrap
     * of taskCursor.
     */
    private int taskCount;
    public boolean taskUpdated;
    private byte taskFilter;
    public int goldAmount;
    public int[] attributes;
    public boolean attributesDirty;
    public long lastSaveTime;
    public boolean saveRequested;
    private long lastRefresh;
    Record currentRecord;
    byte tradeStep;
    byte tradeSide;
    boolean tradeConfirmed;
    boolean tradeLocked;
    byte tradeSlot;
    byte tradeCount;
    int[][] tradeGrid;
    String tradePartner;
    boolean tradeOpen;
    NameGenerator nameGenerator;
    int nameIndex;
    boolean nameReady;
    private String[][] helpPages;
    private int helpPage;
    private int helpLine;
    public static final String[] skillNames;
    public static final String[] tabLabels;
    public static final String[] tabLabelsAlt;
    public static final String[] configLabels;
    /**
     * Indexed by the digit that ends a map cell label; drawMapLabel uses it to colour that label.
     *
     * 颜色数组
     *
     * Indexed by the digit that ends a map cell's name in drawTooltip.
     */
    public static final int[] colorTable;
    /**
     * Maps a grid cell index (0-8) to an index in equipment; quickUse also uses it to pick the
     * target slot for types 65 and 66.
     */
    public static final byte[] slotOrder;
    private int refreshCounter = 0;
    private boolean refreshPending = false;
    public static int globalCounter;

    static {
        byte[] delays = {60, 60, 60, 4, 60, 4, 4, 4, 4};
        // Eight rows of five offsets; row r of spreadX1 pairs with row r of spreadY1, so row 0
        // gives the points (-1,1), (-1,0), (0,0), (1,0), (1,1), and the middle point of every row
        // is (0,0).
        spreadX1 = new byte[][]{{-1, -1, 0, 1, 1}, {-2, -1, 0, 0, 0}, {-1, 0, 0, 0, -1}, {0, 0, 0, -1, -2}, {1, 1, 0, -1, -1},
                {2, 1, 0, 0, 0}, {1, 0, 0, 0, 1}, {0, 0, 0, 1, 2}};
        spreadY1 = new byte[][]{{1, 0, 0, 0, 1}, {0, 0, 0, 1, 2}, {-1, -1, 0, 1, 1}, {-2, -1, 0, 0, 0}, {-1, 0, 0, 0, -1},
                {0, 0, 0, -1, -2}, {1, 1, 0, -1, -1}, {2, 1, 0, 0, 0}};
        // Built like the sweep tables, eight rows of five points each, but middle points are not
        // always the origin: row 0 gives (-2,0), (-1,-1), (0,-1), (1,-1), (2,0).
        spreadX2 = new byte[][]{{-2, -1, 0, 1, 2}, {-1, 0, 1, 1, 1}, {0, 1, 1, 1, 0}, {1, 1, 1, 0, -1}, {-2, -1, 0, 1, 2},
                {-1, -1, -1, 0, 1}, {0, -1, -1, -1, 0}, {-1, -1, -1, 0, 1}};
        spreadY2 = new byte[][]{{0, -1, -1, -1, 0}, {-1, -1, -1, 0, 1}, {-2, -1, 0, 1, 2}, {-1, 0, 1, 1, 1}, {0, 1, 1, 1, 0},
                {-1, 0, 1, 1, 1}, {-2, -1, 0, 1, 2}, {1, 0, -1, -1, -1}};
        ringOffsets8 = new byte[][]{{0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}};
        // Twelve points on the square of radius 2 around the origin, excluding its four corners,
        // in clockwise order from (0,-2).
        ringOffsets12 = new byte[][]{{0, -2}, {1, -2}, {2, -1}, {2, 0}, {2, 1}, {1, 2}, {0, 2}, {-1, 2}, {-2, 1}, {-2, 0},
                {-2, -1}, {-1, -2}};
        // Up, right, down, left, in the same screen orientation as the direction tables.
        lineDirs = new byte[][]{{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
        // Six groups of ten frames, each frame six shorts; the first short equals the group index.
        // In group 0 the fourth value steps 0, 24, 48, 72, 96 and repeats, while the other values
        // stay -12, -12, 24, 24.
        frameData = new short[][][]{{{0, -12, -12, 0, 24, 24}, {0, -12, -12, 24, 24, 24}, {0, -12, -12, 48, 24, 24},
                {0, -12, -12, 72, 24, 24}, {0, -12, -12, 96, 24, 24}, {0, -12, -12, 0, 24, 24},
                {0, -12, -12, 24, 24, 24}, {0, -12, -12, 48, 24, 24}, {0, -12, -12, 72, 24, 24},
                {0, -12, -12, 96, 24, 24}},
                {{1, -12, -24, 0, 24, 24}, {1, -12, -16, 0, 24, 24}, {1, -12, -8, 24, 24, 24}, {1, -12, 0, 48, 24, 24},
                {1, -12, 0, 72, 24, 24}, {1, -12, -24, 0, 24, 24}, {1, -12, -16, 0, 24, 24}, {1, -12, -8, 24, 24, 24},
                {1, -12, 0, 48, 24, 24}, {1, -12, 0, 72, 24, 24}},
                {{2, -8, -44, 0, 16, 24}, {2, -8, -28, 0, 16, 24}, {2, -8, -12, 0, 16, 24}, {2, -8, -12, 16, 16, 24},
                {2, -8, -12, 32, 16, 24}, {2, -8, -12, 48, 16, 24}, {2, -8, -12, 32, 16, 24}, {2, -8, -12, 48, 16, 24},
                {2, -8, -12, 46, 16, 24}, {2, -8, -12, 48, 16, 24}},
                {{3, -16, -16, 96, 32, 32}, {3, -16, -16, 64, 32, 32}, {3, -16, -16, 32, 32, 32},
                {3, -16, -16, 0, 32, 32}, {3, -16, -16, 32, 32, 32}, {3, -16, -16, 0, 32, 32},
                {3, -16, -16, 64, 32, 32}, {3, -16, -16, 92, 32, 32}, {3, -16, -16, 128, 32, 32},
                {3, -16, -16, 160, 32, 32}},
                {{4, -8, -18, 0, 16, 32}, {4, -8, -18, 16, 16, 32}, {4, -8, -18, 32, 16, 32}, {4, -8, -18, 48, 16, 32},
                {4, -8, -18, 0, 16, 32}, {4, -8, -18, 16, 16, 32}, {4, -8, -18, 32, 16, 32}, {4, -8, -18, 48, 16, 32},
                {4, -8, -18, 0, 16, 32}, {4, -8, -18, 16, 16, 32}},
                {{5, -16, -16, 0, 32, 32}, {5, -16, -16, 32, 32, 32}, {5, -16, -16, 64, 32, 32},
                {5, -16, -16, 0, 32, 32}, {5, -16, -16, 32, 32, 32}, {5, -16, -16, 64, 32, 32},
                {5, -16, -16, 0, 32, 32}, {5, -16, -16, 32, 32, 32}, {5, -16, -16, 64, 32, 32},
                {5, -16, -16, 0, 32, 32}}};
        // Twenty-four names, followed by two three-entry element lists and six option names, kept
        // as escaped and literal text.
        skillNames = new String[]{"\u65cb\u98ce", "\u88c2\u98ce", "\u98d3\u98ce", "\u9f99\u5377\u98ce", "\u77f3\u51fb",
                "\u6392\u77f3", "\u4e71\u77f3\u8f70", "\u5929\u5d29\u5730\u88c2", "\u7a7f\u5fc3\u5251",
                "\u534a\u6708\u5251", "\u72c2\u5251\u6cd5", "\u5929\u795e\u5251", "\u706b\u7403", "\u70c8\u706b\u523a",
                "\u706b\u6d6a\u6ed4\u5929", "\u706b\u9f99\u4e71\u821e", "\u95ea\u7535", "\u5341\u5b57\u7535",
                "\u72c2\u96f7", "\u6674\u5929\u9739\u96f3", "\u51b0\u96f9", "\u51b0\u5341\u5b57", "\u66b4\u96ea",
                "\u96ea\u5d29"};
        tabLabels = new String[]{"\u98ce", "\u571f", "\u96f7"};
        tabLabelsAlt = new String[]{"\u706b", "\u7535", "\u51b0"};
        configLabels = new String[]{"\u63a5\u53d7\u4ea4\u6613", "\u63a5\u53d7\u5e7f\u64ad", "PK\u6a21\u5f0f",
                "\u80cc\u666f\u97f3\u4e50", "\u81ea\u52a8\u52a0\u8840", "\u81ea\u52a8\u52a0\u9b54"};
        // Ten colours packed by GameUtil.packRgb, in the order given.
        colorTable = new int[]{GameUtil.packRgb(255, 255, 255), GameUtil.packRgb(153, 204, 255), GameUtil.packRgb(50, 102, 255), GameUtil.packRgb(204, 153, 255), GameUtil.packRgb(255, 255, 0),
                GameUtil.packRgb(255, 204, 0), GameUtil.packRgb(255, 153, 0), GameUtil.packRgb(204, 255, 204), GameUtil.packRgb(0, 255, 0), GameUtil.packRgb(0, 200, 0)};
        slotOrder = new byte[]{1, 4, 3, 7, 5, 6, 9, 0, 8, 2};
        byte[] order = {7, 0, 10, 2, 1, 4, 5, 3, 8, 6};
        globalCounter = 0;
    }

    /**
     * Measures one full-width CJK glyph in f and never returns less than 8, so with a font that
     * draws it 6 pixels wide the result is 8.
     */
    public static final int getCharWidth(Font f) {
        return Math.max(8, f.charWidth('回'));
    }

    /**
     * Order matters: instance and state are set before anything else, dialogBox is created before
     * reset uses it, and configFlags is read only after loadSavedData and loadConfigFlags have run.
     */
    public GameCanvas(FunDoMIDlet parent) {
        instance = this;
        state = -1;
        sessionActive = false;
        midlet = parent;
        // Full-screen mode is switched on before getWidth and getHeight, so the stored size covers
        // the whole display.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        heroInfos = new HeroInfo[3];
        for (int i = 0; i < 3; i++) {
            heroInfos[i] = new HeroInfo();
        }
        painter = new UiSprites();
        dialogBox = new DialogBox();
        loadSavedData();
        this.selectedIndex = 0;
        loadConfigFlags();
        // bit 3 of the saved flags switches background music on
        autoMusic = (configFlags & 8L) > 0L;
        reset();
        // Music is started only when the flag bit is set, after reset; the Connection is kept in
        // titleMusic.
        if (autoMusic) {
            titleMusic = new Connection("/10fh.MID");
            titleMusic.control((byte) 0);
        }
    }

    /**
     * Returns to state 0, clears busy and popupOpen, drops the connection and listener
     * references and hides dialogBox if shown; dialogBox must already exist, or the isVisible call
     * throws.
     */
    public final void reset() {
        state = 0;
        busy = false;
        if (connection != null) {
            connection = null;
        }
        if (popupOpen) {
            popupOpen = false;
        }
        if (dialogBox.isVisible()) {
            dialogBox.hide();
        }
        if (listener != null) {
            listener = null;
        }
    }

    /**
     * Allocates the per-session tables and objects; it must run before setMenuMode, because
     * labelTexts is created only here and setMenuMode writes into it.
     */
    public final void initGameData() {
        // Every cell of the 12 by 12 grid starts at 255, and actionTable below starts at 0xFF, the
        // same value.
        pageItems = new short[12][12];
        for (int i = 0; i < 12; i++) {
            for (int j = 0; j < 12; j++) {
                pageItems[i][j] = 255;
            }
        }
        actionTable = new short[20][12];
        for (int i = 0; i < 20; i++)
            for (int j = 0; j < 12; j++)
                actionTable[i][j] = 0xFF;
        // A fixed pool of 64 SkillEffect objects, created once here.
        effects = new SkillEffect[64];
        for (int i = 0; i < 64; i++) {
            effects[i] = new SkillEffect();
        }

        skillSlotIds = new short[3][6];
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 6; j++)
                skillSlotIds[i][j] = 0;

        toolbarCursors = new short[3];
        for (int i = 0; i < 3; i++)
            toolbarCursors[i] = 0;

        labelTexts = new String[6];
        for (int i = 0; i < 6; i++) {
            labelTexts[i] = null;
        }
        for (int i = 0; i < 4; i++) {
            damagePopups[i] = new DamagePopup();
            damagePopups[i].shownAt = 0L;
            damagePopups[i].frame = 0;
        }
        friendList = new FriendList();
        // messageLog height is two text lines plus 4 pixels, placed 30 pixels above the bottom; with
        // fontHeight 12 and screenHeight 208 the height is 28 and y is 208 - 28 - 30 = 150.
        messageLog = new TextPanel(0, screenHeight - (4 + (fontHeight << 1)) - 30, screenWidth, 4 + (fontHeight << 1), defaultFont, 2);
        initChatPanel();
        mapKey = -1L;
        busy = false;
        System.currentTimeMillis();
        remainingOrbs = 0;
        labelStartTime = 0L;
        labelVisible = false;
        // toolbarEnabled starts true, while messageBoxOpen, messageOpen and chatDialogOpen below
        // start false.
        toolbarEnabled = true;
        toolbarPage = 0;

        messageBoxOpen = false;
        messageOpen = false;
        chatDialogOpen = false;
        damageNumbers = new DamageNumber[32];
        for (int i = 0; i < 32; i++)
            damageNumbers[i] = new DamageNumber();

        keyHeldSince = 0L;
        new MapData();
        mapData = new MapData();
        slots = new Slot[4];
        for (int i = 0; i < 4; i++)
            slots[i] = new Slot();

        paused = false;
        lastIdleCheck = 0L;
        hasTeam = false;
        items = new Item[36];
        for (int i = 0; i < 36; i++)
            items[i] = new Item();

        equipment = new Item[10];
        for (int i = 0; i < 10; i++)
            equipment[i] = new Item();

        // Each rect gets 0xFFFF for all four bounds and each code slot gets 255.
        for (int i = 0; i < 16; i++) {
            rects[i] = new Rect();
            rects[i].x1 = 0xFFFF;
            rects[i].x2 = 0xFFFF;
            rects[i].y1 = 0xFFFF;
            rects[i].y2 = 0xFFFF;
            markedAreas[i] = 255;
        }
    }

    /**
     * Loads images from three archives, then rebuilds the SpriteManager at screen size. Most
     * images are loaded only while their slot is null, so a repeat call keeps earlier ones, but
     * itemImage is reloaded each time. Any exception ends the method at that point with no report,
     * so images already loaded stay and the later steps, including creating world, do not happen.
     */
    public final void loadResources() {
        try {
            releaseImages();
            if (audio == null)
                audio = new ResourceArchive("/s.pak");
            audio.load();
            if (characterImages[0] == null)
                characterImages[0] = audio.getImage("man2.png");
            if (characterImages[1] == null)
                characterImages[1] = audio.getImage("woman3.png");
            if (classIconImages[0] == null)
                classIconImages[0] = audio.getImage("hm.png");
            if (classIconImages[1] == null)
                classIconImages[1] = audio.getImage("hw.png");
            for (int i = 0; i < 3; i++) {
                if (tileImages[0][i] == null)
                    tileImages[0][i] = audio.getImage("m" + (i + 1) + ".png");
                if (tileImages[1][i] == null)
                    tileImages[1][i] = audio.getImage("w" + (i + 1) + ".png");
            }

            if (characterImages[2] == null)
                characterImages[2] = audio.getImage("npc.png");
            itemImage = audio.getImage("item.png");
            // The archive reference is cleared after use, so the next call constructs and loads
            // /s.pak again.
            audio = null;
            System.gc();
            UiSprites.pakFile.load();
            if (toolbarIconImage == null)
                toolbarIconImage = UiSprites.pakFile.getImage("toolbaricon.png");
            ResourceArchive pakArchive = new ResourceArchive("/m.pak");
            pakArchive.load();
            // Icons 0 to 5 come from files named 0.png to 5.png in /m.pak.
            for (int idx = 0; idx < 6; idx++) {
                if (icons[idx] == null)
                    icons[idx] = pakArchive.getImage(idx + ".png");
            }
            if (skillIconImage == null)
                skillIconImage = pakArchive.getImage("skillicons.png");
            System.gc();
            // A new SpriteManager replaces world on every call; its view size is set before layout
            // runs, and the player state is then set to 0.
            world = new SpriteManager(this);
            world.viewHeight = screenHeight;
            world.viewWidth = screenWidth;
            world.layout();
            world.player.setState((short) 0);
            // Created only when music is on and none exists yet, so repeat calls reuse the same
            // Connection.
            if (autoMusic && gameMusic == null)
                gameMusic = new Connection("/8f.MID");
            System.gc();
        } catch (Exception e) {
        }
    }

    private void releaseImages() {
        if (logoImage != null)
            logoImage = null;
        System.gc();
    }

    /**
     * Codes are dropped when no connection exists.
     */
    private void sendCode(short id, byte value) {
        if (connection != null)
            connection.sendCode(id, value);

    }

    /**
     * Stores the map key and loads the TileMap for it, creating the TileMap only on first use; the
     * result is always true.
     */
    public final boolean loadMap(long key) {
        mapKey = key;
        if (tileMap == null) {
            tileMap = new TileMap();
            tileMap.loadMap(mapKey);
        } else {
            tileMap.loadMap(mapKey);
        }
        return true;
    }

    /**
     * The server released the player's own id: the player stays in the world and only its bar is
     * hidden.
     */
    public final void hideBar() {
        world.player.hideBar = true;
    }

    /**
     * Called after message 57 has stored worldValue; no screen of this client shows the value.
     */
    public final void applyWorldValue() {
    }

    /**
     * Sets toolbarPage to mode, or to 0 for any mode above 2, clears all six labels and refills
     * them. Mode 1 gets fixed labels; mode 2 with a team gets the player label, the names of
     * occupied slots and a fixed last label. Any other mode, and mode 2 without a team, gets the
     * default labels, and default also forces toolbarPage to 0.
     */
    public final void setMenuMode(byte mode) {
        toolbarPage = mode;
        if (mode > 2) toolbarPage = 0;
        for (int i = 0; i < 6; i++)
            labelTexts[i] = null;

        switch (mode) {
            case 1:
                labelTexts[0] = "朋友列表";
                labelTexts[1] = "装备";
                labelTexts[2] = "法术修炼";
                labelTexts[3] = "本地图";
                labelTexts[4] = "任务";
                labelTexts[5] = "菜单";

                break;
            case 2:
                if (hasTeam) {
                    labelTexts[0] = world.player.label;
                    // Slot i fills label i + 1, so only labels 1 to 4 come from slots; a slot with
                    // id 0 leaves its label null.
                    for (int i = 0; i < 4; i++)
                        if (slots[i].id != 0)
                            labelTexts[i + 1] = slots[i].name;

                    labelTexts[5] = "离队";
                    labelVisible = true;
                    labelStartTime = System.currentTimeMillis();
                    // Returns early after setting the same two visibility fields itself, so the
                    // shared lines after the switch are not reached.
                    return;
                }

            // Mode 2 without a team falls through into this branch, so for example setMenuMode(2)
            // with hasTeam false ends with toolbarPage 0 and the default labels.
            default:
                toolbarPage = 0;
                labelTexts[0] = "选择";
                labelTexts[1] = "法术";
                labelTexts[2] = "背包";
                labelTexts[3] = "查看消息";
                labelTexts[4] = "聊天";
                labelTexts[5] = "情绪";

                break;
        }
        labelVisible = true;
        labelStartTime = System.currentTimeMillis();
    }

    /**
     * The static graphics field is updated before renderFrame, so the static helpers draw into
     * this frame.
     */
    protected final void paint(Graphics g) {
        graphics = g;
        renderFrame();
        if (GameConfig.soundEnabled)
        {
            // The cast keeps only the low 32 bits of lastTickTime before it is passed to
            // drawSmallNumber.
            painter.drawSmallNumber(graphics, 1, 60, (int) lastTickTime);
        }
    }

    /**
     * Clip is widened by one pixel on each side, then reset to the full screen afterward, so any
     * clip a caller set is lost. A colour of -1 skips that step, so -1 cannot be used as a fill or
     * frame colour. MIDP drawRect covers width + 1 pixels, so passing w - 1 makes the outline
     * exactly w wide: x 10 with w 20 fills and outlines pixels 10 to 29.
     */
    public static final void drawFramedRect(int x, int y, int w, int h, int fill, int frame) {
        graphics.setClip(x - 1, y - 1, w + 2, h + 2);
        if (fill != -1) {
            graphics.setColor(fill);
            graphics.fillRect(x, y, w, h);
        }
        if (frame != -1) {
            graphics.setColor(frame);
            graphics.drawRect(x, y, w - 1, h - 1);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Same drawing rules as drawFramedRect, with the bounds taken from r.
     */
    public static final void drawRectStyled(Rect2 r, int fill, int frame) {
        drawFramedRect(r.x, r.y, r.width, r.height, fill, frame);
    }

    /**
     * Sends at most one ping per 6000 ms while the connection is running. now is assigned only
     * when the first two tests pass. Because lastIdleCheck starts at 0, the first check pings at
     * once; after a ping at 10000, a check at 15999 sends nothing and one at 16000 pings.
     */
    private void checkIdleTimeout() {
        long now;
        if (connection != null && connection.running && (now = System.currentTimeMillis()) - lastIdleCheck >= 6000L) {
            connection.sendPing();
            lastIdleCheck = now;
        }
    }

    /*
     * Draws every screen of the game on one MIDP canvas, choosing what to paint each frame from the
     * static state number: title and settings menus, a connecting screen, a line list, hero selection,
     * account and character forms, help pages and the play screens drawn by helper methods.
     * renderFrame first does housekeeping (a garbage collection at most once a minute, a world update,
     * an idle check), then paints the current state, then layers popups, the input dialog, an auto
     * badge and the dialog box on top in that fixed order. Avatar and logo pictures are cut from
     * sprite sheets that are loaded lazily and cached in fields. Cursor fields such as selectedIndex
     * and formStep, and the background image, are shared between many screens and methods.
     */
    /*
     * Runs as a Canvas and a Runnable; renderFrame paints into the shared static graphics, so that
     * field must be set before any frame is drawn.
     */
   /**
    * Sprite that chaseTarget moves toward or acts on; pickNearestTarget sets it and clears it when
    * nothing qualifies.
    *
    * Sprite last tapped or listed; interactTarget sends its talk request to this sprite's tile.
    */
   UnitSprite lastTarget = null;
   /**
    * 数量输入框是否打开
    */
   public boolean inputMode;
   private TextInput accountField;
   /**
    * 需要重新加载资源
    */
   public boolean reloadRequested;
   public String newAccountName;
   public String mapTitle;
   /**
    * Chooses the title of the account form in state 25: 0 gives one heading, any other value the
    * other.
    */
   private byte accountFormMode;
   /**
    * Built lazily by the help states 15–17 and then reused while it stays non-null.
    */
   private ScrollText helpPanel;
   private boolean wapListShown;
   /**
    * Time of the last forced garbage collection, compared against the 60000 ms interval in
    * renderFrame.
    */
   private long lastGcTime;
   /**
    * Time of the last step or '5' action, so handleMovement acts at most once every 500 ms.
    */
   long lastAnimTime;
   /**
    * Timestamp for the blinking effects and throttles that compare against it; drawMapLabel and
    * drawMinimap read the system clock directly instead.
    *
    * 游戏时钟
    *
    * Time base for new effects: insertEffect sets expireAt to clock plus variant times 100.
    *
    * Time base for the auto-use throttles; it is compared against the 5000 interval.
    */
   long clock;
   /**
    * One vertical step per direction index 0–7.
    *
    * Step in y for each direction, paired with dirDx. y grows downward on screen, so index 0 is
    * up and the indices go clockwise: 2 is (1,0) and 3 is (1,1).
    */
   static final int[] dirDy = new int[]{-1, -1, 0, 1, 1, 1, 0, -1};
   public String accountName;
   public String altName;
   /**
    * 光标可见
    */
   boolean cursorVisible;
   /**
    * 光标位置Y
    */
   int cursorTileY;
   public MessageList chatMenu;
   /**
    * 自动模式
    *
    * Turns on both auto item and auto skill use, regardless of their separate flags.
    */
   public boolean autoMode;
   /**
    * 上次自动模式时间
    */
   long lastAutoTime;
   /**
    * True while the task detail overlay is shown over the list. While it is set, keys close or
    * scroll the overlay instead of acting on the list.
    */
   boolean taskDetailShown;
   /**
    * Index of the selected task, wrapped into 0..taskCount-1 by the up and down keys.
    */
   int taskCursor;
   public boolean nearbyMenuOpen;
   /**
    * 0 checks the config, 1 logs in, 2 sends a generated name; each step sets it to -1, so
    * connectServer does nothing until it is set again.
    */
   int connectStep;
   boolean inGame;
   /**
    * Rows of the WAP link list; only column 0 is drawn, and a null entry leaves its row blank.
    */
   private String[][] wapLinks;
   /**
    * Width of the widest entry, used to size the popup: box width is 20 + this + 8.
    */
   private int wapLabelWidth;
   private int wapCursor;
   /**
    * Grows by one every frame of state 2 and drives the looping progress bar.
    */
   private int animTick = 0;
   /**
    * When set, state 2 consumes it on the next frame and leaves the connecting screen.
    *
    * Raised by the socket thread once a server list is parsed, which ends its read loop; lowered
    * again on an I/O error.
    */
   private boolean exitRequested = false;

   /**
    * Paints one frame: housekeeping, the picture for the current state, then the overlays;
    * anything drawn later covers what was drawn earlier.
    */
   private void renderFrame() {
      this.clock = System.currentTimeMillis();
      // Forces a collection at most once every 60 seconds, measured with the clock sampled at the
      // start of the frame.
      if (this.clock - this.lastGcTime >= 60000L) {
         this.lastGcTime = this.clock;
         System.gc();
      }

      // The world is updated before drawing, so the frame shows its newest state; it is skipped
      // while no world exists.
      if (this.world != null) {
         this.world.updateAll();
      }

      this.checkIdleTimeout();
      switch(state) {
      case 0:
      case 1:
      case 27: {
         painter.fillTiled(graphics, 0, 0, screenWidth, screenHeight);
         painter.drawDivider(graphics, 3, 53, screenWidth - 6);
         this.drawLogo(1, 46, 4, true);
         this.drawLogo(0, screenWidth >> 1, 14, true);
         // Shifts bind weaker than minus, so this is (screenWidth - 112) >> 1: a 112-wide frame
         // centred, e.g. x 32 on a 176-pixel screen.
         painter.drawWindowFrame(graphics, screenWidth - 112 >> 1, 69, 112, 86);
         // Left edge of the centred 52-pixel menu column, e.g. (176 - 52) >> 1 = 62.
         int menuX = screenWidth - 52 >> 1;
         int firstItemY = 70;
         switch(state) {
         case 0:
            painter.drawCnString(graphics, "进入游戏", menuX, 70, this.selectedIndex == 0 ? 1 : 0);
            painter.drawCnString(graphics, "游戏介绍", menuX, 84, this.selectedIndex == 1 ? 1 : 0);
            // This longer label starts 10 pixels further left, which is why the arrow below is
            // also shifted by 10 for item 2 of state 0.
            painter.drawCnString(graphics, "官方WAP网站", menuX - 10, 98, this.selectedIndex == 2 ? 1 : 0);
            painter.drawCnString(graphics, "使用帮助", menuX, 112, this.selectedIndex == 3 ? 1 : 0);
            painter.drawCnString(graphics, "关  于", menuX, 126, this.selectedIndex == 4 ? 1 : 0);
            painter.drawCnString(graphics, "退  出", menuX, 140, this.selectedIndex == 5 ? 1 : 0);
            firstItemY = 70;
            // The WAP link list is drawn over the title menu only when a list exists; it then takes
            // over the arrow from the main menu.
            if (this.wapListShown && this.wapLinks != null) {
               int count = this.wapLinks.length;
               // Six pixels of padding top and bottom around one font-height row per entry; e.g. 3
               // entries at height 12 give 48.
               int boxHeight = 6 + count * fontHeight + 6;
               int boxWidth = 20 + this.wapLabelWidth + 8;
               int boxX = screenWidth - boxWidth >> 1;
               int boxY = screenHeight - boxHeight >> 1;
               painter.fillTiled(graphics, boxX, boxY, boxWidth, boxHeight);

               for(int i = 0; i < count; ++i) {
                  if (this.wapLinks[i][0] != null) {
                     UiSprites.drawColoredString(graphics, this.wapLinks[i][0], boxX + 8 + 12, boxY + 6 + i * fontHeight, this.wapCursor == i ? 15374378 : 16777215, defaultFont);
                  }
               }

               // The arrow sits 2 pixels left of the entry text (boxX + 20) and 6 pixels down, at
               // the row of wapCursor.
               painter.drawArrowLeft(graphics, boxX + 8 + 10, boxY + 6 + 6 + this.wapCursor * fontHeight);
               painter.drawBorderedPanel(graphics, boxX, boxY, boxWidth, boxHeight);
            }
            break;
         case 1:
            painter.drawCnString(graphics, "更改帐号", menuX, 84, this.selectedIndex == 0 ? 1 : 0);
            painter.drawCnString(graphics, "更改服务器", menuX, 98, this.selectedIndex == 1 ? 1 : 0);
            painter.drawCnString(graphics, "返  回", menuX, 112, this.selectedIndex == 2 ? 1 : 0);
            firstItemY = 84;
            break;
         case 27:
            painter.drawCnString(graphics, "更改帐号", menuX, 98, this.selectedIndex == 0 ? 1 : 0);
            painter.drawCnString(graphics, "返  回", menuX, 112, this.selectedIndex == 1 ? 1 : 0);
            firstItemY = 98;
         }

         if (!this.wapListShown) {
            // Items are 14 pixels apart starting at firstItemY, so e.g. state 1 with selectedIndex
            // 2 puts the arrow at 84 + 6 + 28 = 118.
            painter.drawArrowLeft(graphics, menuX - 2 - (state == 0 && this.selectedIndex == 2 ? 10 : 0), firstItemY + 6 + this.selectedIndex * 14);
         }

         if (state != 0) {
            this.drawLogo(2, screenWidth >> 1, screenHeight - 7, false);
         }

         painter.drawBorderedPanel(graphics, 0, 0, screenWidth, screenHeight);
         break;
      }
      case 2:
         graphics.setColor(11832650);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         this.drawLogo(1, 46, 8, true);
         graphics.setColor(7951392);
         graphics.drawRoundRect(screenWidth >> 1, 22, (screenWidth >> 1) - 8, 4, 2, 2);
         graphics.setColor(14269319);
         // The filled part grows by one pixel per frame and wraps at half the width minus 10, e.g.
         // 78 on a 176 screen, so it stays inside the outline drawn above.
         graphics.fillRect((screenWidth >> 1) + 1, 23, ++this.animTick % ((screenWidth >> 1) - 10), 3);
         painter.drawCnString(graphics, "退出", screenWidth - 6 - 26, screenHeight - 6 - 13, 0);
         // While in game the connection step is driven from the paint loop, once per frame.
         if (this.inGame) {
            this.connectServer();
         }

         // An exit request is handled once: in game it sets connectStep to 1, otherwise it
         // switches to state 3; both reset the cursor and drop the listener.
         if (this.exitRequested) {
            this.exitRequested = false;
            if (this.inGame) {
               this.connectStep = 1;
            } else {
               state = 3;
            }

            this.selectedIndex = 0;
            this.listener = null;
         }
         break;
      case 3:
         painter.fillTiled(graphics, 0, 0, screenWidth, screenHeight);
         graphics.setFont(defaultFont);

         for(int line = 0; line < this.lineCount; ++line) {
            // The line at selectedIndex is drawn in a different colour from the rest.
            graphics.setColor(this.selectedIndex == line ? 16711680 : 0);
            graphics.drawString(this.lines[line * 3 + 2], 8, 10 + line * fontHeight, 0);
         }

         painter.drawCnString(graphics, "返回", screenWidth - 6 - 26, screenHeight - 6 - 13, 0);
         painter.drawBorderedPanel(graphics, 0, 0, screenWidth, screenHeight);
         break;
      case 4: {
         if (painter != null) {
            painter.fillTiled(graphics, 0, 0, screenWidth, screenHeight);
            painter.drawDivider(graphics, 3, 53, screenWidth - 6);
         }

         this.drawLogo(1, 46, 8, true);
         this.drawLogo(3, screenWidth >> 1, screenHeight - 3, false);
         int panelWidth = screenWidth - 12;
         int panelHeight = screenHeight - 25 - 25;
         painter.drawWindowFrame(graphics, screenWidth - panelWidth >> 1, 25, panelWidth, panelHeight);

         // Three hero slots 35 pixels apart from the left edge of a centred 100-pixel strip.
         for(int slot = 0; slot < 3; ++slot) {
            if (slot == this.selectedIndex) {
               // The selected slot is drawn 4 pixels lower (y 35 against 31) with its two edge
               // colour pairs swapped, and only its avatar animates.
               UiSprites.drawBoxEdges(graphics, (screenWidth - 100 >> 1) + slot * 35, 35, 29, 39, -1, 8684164, -1, 8684164, -1);
               UiSprites.drawBoxEdges(graphics, (screenWidth - 100 >> 1) + slot * 35, 35, 29, 39, 16777215, -1, 16777215, -1, -1);
               if (slot < this.connection.roleCount && this.heroInfos[slot] != null) {
                  this.drawAvatar((screenWidth - 100 >> 1) + 5 + slot * 35, 39, this.heroInfos[slot].avatar, true);
               }
            } else {
               UiSprites.drawBoxEdges(graphics, (screenWidth - 100 >> 1) + slot * 35, 31, 29, 39, 8684164, -1, 8684164, -1, -1);
               UiSprites.drawBoxEdges(graphics, (screenWidth - 100 >> 1) + slot * 35, 31, 29, 39, -1, 16777215, -1, 16777215, -1);
               if (slot < this.connection.roleCount && this.heroInfos[slot] != null) {
                  this.drawAvatar((screenWidth - 100 >> 1) + 5 + slot * 35, 35, this.heroInfos[slot].avatar, false);
               }
            }
         }

         UiSprites.drawBoxEdges(graphics, screenWidth - 100 >> 1, 76, 100, 50, GameUtil.borderColor, GameUtil.borderColor, GameUtil.borderColor, GameUtil.borderColor, 6242064);
         // The info box below shows the name (if any) and level of the selected hero only.
         if (this.selectedIndex < this.connection.roleCount && this.heroInfos[this.selectedIndex] != null) {
            graphics.setColor(16777215);
            graphics.setFont(smallFont);
            if (this.heroInfos[this.selectedIndex].name != null) {
               graphics.drawString(this.heroInfos[this.selectedIndex].name, (screenWidth - 100 >> 1) + 3, 79, Graphics.TOP | Graphics.LEFT);
            }

            graphics.drawString("等级: " + this.heroInfos[this.selectedIndex].level, (screenWidth - 100 >> 1) + 3, 96, Graphics.TOP | Graphics.LEFT);
         }

         painter.drawCnString(graphics, "新建 登陆 删除", screenWidth - 104 >> 1, screenHeight - 4 - 16, 0);
         painter.drawBorderedPanel(graphics, 0, 0, screenWidth, screenHeight);
         break;
      }
      case 5:
         this.drawFrame();
         if (!this.busy) {
            // Movement repeats every 300 ms while not busy; a set paused flag runs it at once and
            // restarts the 300 ms wait. The flag is cleared each time it runs.
            if (this.clock - this.keyHeldSince >= 300L) {
               this.paused = false;
               this.handleMovement();
               this.keyHeldSince = this.clock;
            } else if (this.paused) {
               this.paused = false;
               this.handleMovement();
               this.keyHeldSince = this.clock;
            }
         }
         break;
      case 6:
         this.paintPanel();
         break;
      case 7:
         this.drawInventory();
         break;
      case 8:
      case 20:
         this.drawShop();
         break;
      case 10:
         this.drawMenu();
         break;
      case 11:
         this.drawRankBoard();
         break;
      case 12:
         this.drawCraftWindow();
         break;
      case 13:
         this.drawMapScreen();
         // Same 300 ms repeat rule as state 5, applied on top of the dialog screen.
         if (!this.busy) {
            if (this.clock - this.keyHeldSince >= 300L) {
               this.paused = false;
               this.handleMovement();
               this.keyHeldSince = this.clock;
            } else if (this.paused) {
               this.paused = false;
               this.handleMovement();
               this.keyHeldSince = this.clock;
            }
         }
         break;
      case 14:
         this.drawBank();
         break;
      case 15:
      case 16:
      case 17: {
         painter.fillTiled(graphics, 0, 0, screenWidth, screenHeight);
         painter.drawBorderedPanel(graphics, 0, 0, screenWidth, screenHeight);
         painter.drawDivider(graphics, 3, 30, screenWidth - 6);
         this.drawLogo(0, screenWidth >> 1, 5, true);
         // The text is loaded only when no ScrollText exists, so a built one keeps its text even
         // if the state changes among 15, 16 and 17.
         if (this.helpPanel == null) {
            this.helpPanel = new ScrollText(new Rect2(3, 64, screenWidth - 6, screenHeight - 64 - 3), -1, defaultFont);
            StringBuffer helpText;
            // State 15 reads h2, 16 reads h3, and 17 falls to h1.
            if (state == 15) {
               helpText = new StringBuffer();
               helpText.append(GameUtil.readResourceText("/txt/h2.txt"));
            } else if (state == 16) {
               helpText = new StringBuffer();
               helpText.append(GameUtil.readResourceText("/txt/h3.txt"));
            } else {
               helpText = new StringBuffer();
               helpText.append(GameUtil.readResourceText("/txt/h1.txt"));
            }

            // The '|' character is passed as the separator for the loaded text.
            this.helpPanel.show(helpText.toString(), '|', false, 0);
         }

         if (this.helpPanel != null) {
            if (painter != null) {
               // Scroll hints appear only in directions where more text remains.
               if (!this.helpPanel.isAtTop()) {
                  painter.drawFrame(graphics, 15, screenWidth - 7 >> 1, 58);
               }

               if (!this.helpPanel.isAtBottom()) {
                  painter.drawFrame(graphics, 16, screenWidth - 7 >> 1, screenHeight - 5);
               }
            }

            this.helpPanel.paint(graphics);
         }
         break;
      }
      case 19:
         this.drawTaskList();
         break;
      case 21:
         this.drawBag();
         break;
      case 22:
      case 25: {
         if (painter != null) {
            painter.fillTiled(graphics, 0, 0, screenWidth, screenHeight);
            painter.drawDivider(graphics, 3, 53, screenWidth - 6);
         }

         this.drawLogo(1, 46, 8, true);
         this.drawLogo(3, screenWidth >> 1, screenHeight - 3, false);
         int panelWidth = screenWidth - 38;
         int panelHeight = screenHeight - 25 - 25;
         painter.drawWindowFrame(graphics, screenWidth - panelWidth >> 1, 25, panelWidth, panelHeight);
         int fieldX = (screenWidth - panelWidth >> 1) + 30;
         int fieldY = screenHeight - 22 >> 1;
         int fieldWidth = panelWidth - 38;
         boolean accountForm;
         // State 25 is the account form (account then password); state 22 is the character form
         // (name then avatar).
         if (accountForm = state == 25) {
            painter.drawCnString(graphics, this.accountFormMode == 0 ? "注册新帐号" : "帐号登陆", screenWidth - 45 >> 1, 29, 0);
         } else {
            UiSprites.drawBaselineString(graphics, "新建角色", screenWidth >> 1, 29, 16777215, defaultFont);
            UiSprites.drawBaselineString(graphics, GameConfig.channel, screenWidth >> 1, 29 + fontHeight, 16711680, defaultFont);
         }

         int labelX = (screenWidth - panelWidth >> 1) + 4;
         int labelY = screenHeight - fontHeight >> 1;
         // formStep is the form step: 0 first field, 1 second field, 2 only the back and finish
         // buttons.
         switch(this.formStep) {
         case 0:
            if (accountForm) {
               painter.drawCnString(graphics, "帐号", fieldX - 26, fieldY + 4, 0);
               if (this.accountField != null) {
                  this.accountField.paint(graphics, fieldX, fieldY, fieldWidth, 20);
               }
            } else {
               UiSprites.drawColoredString(graphics, "名字", labelX, labelY, 16777215, defaultFont);
               int boxX;
               // The name box ends as far from the right edge as it starts from the left, so its
               // width is screenWidth - 2 * boxX.
               drawFramedRect(boxX = labelX + defaultFont.stringWidth("名字") + 4, labelY - 2, screenWidth - (boxX << 1), fontHeight + 4, 16777215, 255);
               // Clipping cuts a long name at the box edge; the next line restores the full screen
               // so later drawing is not clipped.
               graphics.setClip(boxX, labelY - 2, screenWidth - (boxX << 1), fontHeight + 4);
               UiSprites.drawColoredString(graphics, this.roleName, 8 + boxX, labelY, 255, defaultFont);
               graphics.setClip(0, 0, screenWidth, screenHeight);
            }

            painter.drawCnString(graphics, "上一步", (screenWidth - panelWidth >> 1) + 3, 25 + panelHeight - 16, 0);
            painter.drawCnString(graphics, "下一步", (screenWidth - panelWidth >> 1) + panelWidth - 42, 25 + panelHeight - 16, 0);
            break;
         case 1:
            if (accountForm) {
               painter.drawCnString(graphics, "密码", fieldX - 26, fieldY + 4, 0);
               if (this.passwordInput != null) {
                  this.passwordInput.paint(graphics, fieldX, fieldY, fieldWidth, 20);
               }
            } else {
               int pickerX = screenWidth - 70 - 20 >> 1;
               int pickerY = screenHeight - 20 >> 1;
               drawFramedRect(pickerX + 20, pickerY, 70, 20, 16777215, 255);
               if (painter != null) {
                  painter.drawFrame(graphics, 23, pickerX + 40, pickerY + 4);
                  painter.drawFrame(graphics, 24, pickerX + 74, pickerY + 4);
                  // The arrow marks the chosen avatar: x + 38 for avatar 0, x + 72 for any other
                  // value.
                  painter.drawArrowLeft(graphics, this.roleOption == 0 ? pickerX + 38 : pickerX + 72, pickerY + 10);
               }

               this.drawAvatar(pickerX, pickerY - 12, this.roleOption, true);
            }

            painter.drawCnString(graphics, "上一步", (screenWidth - panelWidth >> 1) + 3, 25 + panelHeight - 16, 0);
            painter.drawCnString(graphics, "下一步", (screenWidth - panelWidth >> 1) + panelWidth - 42, 25 + panelHeight - 16, 0);
            break;
         case 2:
            painter.drawCnString(graphics, "上一步", (screenWidth - panelWidth >> 1) + 3, 25 + panelHeight - 16, 0);
            painter.drawCnString(graphics, "完 成", (screenWidth - panelWidth >> 1) + panelWidth - 42, 25 + panelHeight - 16, 0);
         }

         this.drawLogo(2, screenWidth >> 1, screenHeight - 5, false);
         if (painter != null) {
            painter.drawBorderedPanel(graphics, 0, 0, screenWidth, screenHeight);
         }
         break;
      }
      case 23:
         this.drawConfig();
         break;
      case 24:
         this.drawTradeWindow();
         break;
      case 28:
         if (painter != null) {
            painter.fillTiled(graphics, 0, 0, screenWidth, screenHeight);
            painter.drawBorderedPanel(graphics, 0, 0, screenWidth, screenHeight);
         } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
         }

         graphics.setColor(16711680);
         graphics.setFont(defaultFont);
         graphics.drawString("注册成功！", 12, 12, 0);
         graphics.drawString("请记住您的账号密码", 12, 12 + fontHeight, 0);
         graphics.setColor(255);
         // Shows the stored account name and altName as the registered credentials.
         graphics.drawString("账号：" + this.accountName, 12, 12 + fontHeight + fontHeight, 0);
         graphics.drawString("密码：" + this.altName, 12, 12 + fontHeight + fontHeight + fontHeight, 0);
         graphics.setColor(16711680);
         graphics.drawString("<按' 5 '键进入游戏>", 12, 14 + fontHeight + fontHeight + fontHeight + fontHeight, 0);
         break;
      case 29:
         this.drawMainScreen();
      }

      // Overlays follow the screen so they are painted on top of it.
      if (this.popupOpen) {
         this.popupMenu.paint();
      }

      if (this.inputMode) {
         this.drawInputDialog();
      }

      // "Auto" badge in the top right corner
      if (this.autoMode) {
         int badgeWidth = defaultFont.stringWidth("自动") + 3;
         drawFramedRect(screenWidth - badgeWidth, 2, badgeWidth, fontHeight + 2, 16777215, 16711680);
         UiSprites.drawColoredString(graphics, "自动", screenWidth - badgeWidth + 1, 3, 0, defaultFont);
      }

      // The dialog box is painted last and so covers every other layer.
      if (this.dialogBox != null && this.dialogBox.isVisible()) {
         this.dialogBox.paint(graphics);
      }

   }

   /**
    * Draws one 18x30 frame from the avatar sheet: when animate is set it alternates the frames at
    * source x 0 and 36 every 400 ms, otherwise it draws the still frame at x 18.
    */
   private void drawAvatar(int x, int y, byte avatar, boolean animate) {
      switch(avatar) {
      case 0:
         // The archive is created once and shared through the static field; load is called on
         // every draw.
         if (audio == null) {
            audio = new ResourceArchive("/s.pak");
         }

         audio.load();
         if (characterImages[0] == null) {
            characterImages[0] = audio.getImage("man2.png");
         }

         // A sheet that could not be loaded draws nothing, and the lookup is tried again on the
         // next call.
         if (characterImages[0] == null) {
            return;
         }

         if (animate) {
            if (System.currentTimeMillis() % 800L < 400L) {
               UiSprites.drawClipped(graphics, characterImages[0], x, y, 18, 30, 0, 0);
               return;
            }

            UiSprites.drawClipped(graphics, characterImages[0], x, y, 18, 30, 36, 0);
            return;
         }

         UiSprites.drawClipped(graphics, characterImages[0], x, y, 18, 30, 18, 0);
         return;
      case 1:
         if (audio == null) {
            audio = new ResourceArchive("/s.pak");
         }

         audio.load();
         if (characterImages[1] == null) {
            characterImages[1] = audio.getImage("woman3.png");
         }

         if (characterImages[1] == null) {
            return;
         }

         if (animate) {
            if (System.currentTimeMillis() % 800L < 400L) {
               UiSprites.drawClipped(graphics, characterImages[1], x, y, 18, 30, 0, 0);
               return;
            }

            UiSprites.drawClipped(graphics, characterImages[1], x, y, 18, 30, 36, 0);
            return;
         }

         UiSprites.drawClipped(graphics, characterImages[1], x, y, 18, 30, 18, 0);
      default:
      }
   }

   /**
    * Cuts one region of the logos.png sheet and centres it on cx; atTop makes cy the top edge,
    * otherwise the image is raised by its height so cy is its bottom edge.
    */
   private void drawLogo(int kind, int cx, int cy, boolean atTop) {
      UiSprites.pakFile.load();
      if (this.logoImage == null) {
         this.logoImage = UiSprites.pakFile.getImage("logos.png");
      }

      if (this.logoImage != null) {
         switch(kind) {
         case 0:
            // Region 112x54 at source (0, 44); 56 is half its width.
            UiSprites.drawClipped(graphics, this.logoImage, cx - 56, cy - (atTop ? 0 : 54), 112, 54, 0, 44);
            return;
         case 1:
            UiSprites.drawClipped(graphics, this.logoImage, cx - 36, cy - (atTop ? 0 : 13), 73, 13, 112, 44);
            return;
         case 2:
            UiSprites.drawClipped(graphics, this.logoImage, cx - 40, cy - (atTop ? 0 : 7), 81, 7, 112, 57);
            return;
         case 3:
            // Region 174x44 at source (0, 0); kinds other than 0–3 draw nothing.
            UiSprites.drawClipped(graphics, this.logoImage, cx - 87, cy - (atTop ? 0 : 44), 174, 44, 0, 0);
         default:
         }
      }
   }

   // Formats four bytes as a dotted IPv4 address, reading them unsigned.
   private String formatAddress(byte[] bytes, int offset) {
      // Reads the four bytes from offset to offset + 3; e.g. byte -64 becomes -64 + 256 = 192.
      StringBuffer sb;
      (sb = new StringBuffer()).append(bytes[offset + 0] < 0 ? bytes[offset + 0] + 256 : bytes[offset + 0]);
      sb.append(".");
      sb.append(bytes[offset + 1] < 0 ? bytes[offset + 1] + 256 : bytes[offset + 1]);
      sb.append(".");
      sb.append(bytes[offset + 2] < 0 ? bytes[offset + 2] + 256 : bytes[offset + 2]);
      sb.append(".");
      sb.append(bytes[offset + 3] < 0 ? bytes[offset + 3] + 256 : bytes[offset + 3]);
      return sb.toString();
   }

   /**
    * Makes this canvas the current screen again, then only key 1 acts, by resetting the chat
    * input.
    */
   public final void handleSoftKey(int key) {
      FunDoMIDlet.setScreen(this);
      switch(key) {
      case 0:
         return;
      case 1:
         this.resetChatInput();
      default:
      }
   }

   /**
    * Makes this canvas current again; key 1 sends the two strings as a chat message and other keys
    * do nothing more.
    */
   public final void handleSoftKeyText(int key, String receiver, String message) {
      FunDoMIDlet.setScreen(this);
      switch(key) {
      case 0:
         return;
      case 1:
         this.sendChatMessage(receiver, message);
      default:
      }
   }

   // Renders the text into an image whose pure white pixels are made transparent.
   public final void renderText(String text) {
      // Clearing the old image first lets it be collected before the new one is built.
      this.mapTitleImage = null;
      int textWidth = defaultFont.stringWidth(text);
      int textHeight = fontHeight;
      Image image;
      // A fresh mutable image starts all white, so only the background reads as -1 below; the text
      // colour 16777200 is not pure white and stays opaque.
      UiSprites.drawOutlinedTopLeft((image = Image.createImage(textWidth, textHeight)).getGraphics(), 0, 0, text, 16777200, 0, defaultFont);
      int pixelCount;
      int[] pixels = new int[pixelCount = textWidth * textHeight];
      image.getRGB(pixels, 0, textWidth, 0, 0, textWidth, textHeight);

      for(int i = 0; i < pixelCount; ++i) {
         if (pixels[i] == -1) {
            // Masking with 0xFFFFFF clears the alpha byte, e.g. -1 becomes 0x00FFFFFF, which is
            // fully transparent once processAlpha is true.
            pixels[i] &= 16777215;
         }
      }

      this.mapTitleImage = Image.createRGBImage(pixels, textWidth, textHeight, true);
      System.gc();
   }

   /**
    * Draws nothing until a map exists; the map is centred by its own width and height.
    */
   private void drawMapScreen() {
      if (this.tileMap != null) {
         int x = screenWidth - this.tileMap.mapWidth >> 1;
         int y = screenHeight - this.tileMap.mapHeight >> 1;
         int w = this.tileMap.mapWidth;
         int h = this.tileMap.mapHeight;
         this.drawBackground();
         if (this.mapTitleImage != null) {
            // The image from renderText is centred horizontally at y 7.
            graphics.drawImage(this.mapTitleImage, screenWidth - this.mapTitleImage.getWidth() >> 1, 7, Graphics.TOP | Graphics.LEFT);
         }

         // The two counters sit 6 pixels above the map's top edge, the second 12 pixels right of
         // the first.
         painter.drawSmallNumber(graphics, x, y - 6, this.world.player.primaryCount);
         painter.drawSmallNumber(graphics, x + 12, y - 6, this.world.player.secondaryCount);
         this.drawMinimap(x, y, w, h);
      }
   }

    /*
     * Draws the in-game map screen and routes key input for every game state. drawFrame centres a
     * camera on the player, then paints the tile map, sprites, the cell label, effects, the toolbar,
     * the HUD and the blinking tile cursor, with any open menus and dialogs drawn last so they cover
     * the rest. All drawing goes through the static graphics field and the camera fields that
     * drawFrame sets first. keyPressed turns platform key codes into game codes and hands them to a
     * handler chosen by the static state. In the walking states, number keys become a direction index
     * kept in heldDirection; handleMovement reads it while keyHeld stays true, and keyReleased clears it.
     */
    /*
     * A Canvas that is also Runnable; the drawing helpers share the static graphics, screenWidth and
     * screenHeight fields instead of passing them along.
     */
    /**
     * Read as a percentage of the bar's inner width: on a 240 px wide screen, 50 fills 50 * 222 /
     * 100 = 111 px.
     */
    public static int mapLoadProgress; // map switch progress, 0-100

    /**
     * True while the skill info panel is shown.
     */
    private boolean skillInfoOpen = false;
    private int labelMapX;
    private int labelMapY;
    private int labelIndex;
    private long labelTime;
    /**
     * buyItem sets this to the smaller of the shop stack and the bag's free room, for example 4
     * when 96 are already held.
     * 可输入的最大数量
     */
    public int maxAmount;

    public static int gameServerRefusalCount;

    /**
     * True while a talk overlay from showMenuText or showPromptOptions is open.
     */
    private boolean talkOverlayOpen;

    private int cameraX;

    private int cameraY;

    private Image backdrop;

    /**
     * Holds the held direction index from keyToIndex in states 5 and 13 (-1 after release, 100 for
     * '5'); handleMovement reads it.
     */
    public int heldDirection;

    private boolean keyHeld;

    /**
     * tile step per direction index 0-7
     *
     * dirDx and dirDy form eight unit steps, starting at (0, -1) and turning clockwise in screen
     * coordinates, where y grows downward.
     *
     * Together with dirDy, gives the tile step for each of eight directions: index 0 is dy -1 and
     * the steps go clockwise, so index 2 is (1, 0) and index 4 is (0, 1).
     */
    static final int[] dirDx = {
            0,
            1,
            1,
            1,
            0,
            -1,
            -1,
            -1
    };

    /**
     * 上一次动作时间
     */
    long lastActionTime;

    /**
     * 光标位置X
     */
    int cursorTileX;

    /**
     * 0 selects no table row and makes the action id 254; any other value n uses actionTable[n -
     * 1][0].
     *
     * Selected cell of the skill bar: 0 is the plain attack, and 1 to learnedCount pick actionTable
     * rows.
     */
    public int activeSlot;

    private boolean chatMenuOpen;
    /**
     * Chooses how the chat receiver is picked. handleChatMenuKey sets it from the chosen menu row,
     * openChatDialog uses it to pre-fill the receiver field, and sendChatMessage maps 0, 1 and 4 to
     * target code 0, 2 to code 1 and 3 to code 3.
     */
    public int chatMode = 0;
    public CharString chatInput = new CharString(16);
    public CharString chatMessage = new CharString(32);
    /**
     * Together with lockedTargetIndex, remembers the locked target: its unitId value and its sprite index.
     * A lockedTargetId of 0 means no target is locked.
     */
    long lockedTargetId;
    /**
     * Set true by in-game menu page 1, item 0, which also clears inputEditing.
     */
    boolean friendListOpen;
    /**
     * 自动追击可用
     */
    private boolean autoAvailable;
    private ScrollText overlay;
    private boolean emoteVisible;
    public boolean teleportMenuOpen;
    public boolean statusPanelOpen;
    public long lastStatusRequestTime;
    byte animFrame;
    boolean unreadBlink;

    // Draws one frame of the map view with all of its overlays.
    private void drawFrame() {
        // Everything below, camera included, works from the player's position, so nothing is drawn
        // without a player.
        if (world.player == null)
            return;

        // Puts the player in the middle of the screen: player x 400 on a 240 px screen gives
        // cameraX 280.
        cameraX = world.player.x - (screenWidth >> 1);
        cameraY = world.player.y - (screenHeight >> 1);

        // progress bar while the map is being switched
        if (mapLoading) {
            // Subtraction binds tighter than >>, so this centres a pane fontHeight + 32 high
            // vertically.
            int paneTop = screenHeight - fontHeight - 32 >> 1;
            int paneWidth = screenWidth;
            drawFramedRect(0, paneTop, paneWidth, fontHeight + 32, 0, 0xFFFFFF);

            UiSprites.drawBaselineString(graphics, "\u5730\u56fe\u8df3\u8f6c\u4e2d", screenWidth >> 1, (screenHeight - fontHeight - 32 >> 1) + 8, 0xFF0000, defaultFont);
            graphics.setColor(0x795420);
            // The bar outline sits 8 px above the bottom of the pane; the fill below starts 1 px
            // inside it.
            graphics.drawRoundRect(8, paneTop + fontHeight + 32 - 8, paneWidth - 16, 4, 2, 2);
            graphics.setColor(0xD9BB87);
            graphics.fillRect(9, paneTop + fontHeight + 32 - 7, mapLoadProgress * (paneWidth - 18) / 100, 3);
            // The sleep and return keep the rest of the frame from being drawn while the map
            // switches.
            sleepFor(300L);
            return;
        }
        // The map is painted shifted by (8, 16), which the cursor squares below take back out with
        // their -8 and -16.
        if (tileMap != null) {
            if (!mapLoading)
                tileMap.paint(graphics, cameraX + 8, cameraY + 16);
        } else {
            // With no tile map the view is just cleared to black.
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (world != null)
            world.render(graphics, cameraX, cameraY);

        // Order matters: labels, effects and damage numbers go over the sprites, the HUD over the
        // toolbar, and the modal panels below over everything.
        drawMapLabel();

        playAllEffects();
        drawParticles();
        drawDamageNumbers();
        drawDamagePopups();
        // The toolbar shows only when toolbarEnabled is set and no message box, open message, dialog
        // or emote is open.
        if (!(messageBoxOpen || messageOpen || chatDialogOpen || talkOverlayOpen || emoteVisible) && toolbarEnabled)
            drawToolbar();
        drawHud();
        // The cursor alternates every half second between a 16 px square and a 12 px square inset
        // by 2 px.
        if (cursorVisible && (toolbarPage == 1 || toolbarPage == 0)) {
            if (System.currentTimeMillis() % 1000L < 500L)
                drawFramedRect((cursorTileX << 4) - cameraX - 8, (cursorTileY << 4) - cameraY - 16, 16, 16, -1, 0xFFFFFF);
            else
                drawFramedRect((cursorTileX << 4) - cameraX - 6, (cursorTileY << 4) - cameraY - 16 + 2, 12, 12, -1, 0xFFFFFF);
            painter.drawFrame(graphics, 9, (cursorTileX << 4) - cameraX, (cursorTileY << 4) - cameraY - 8);
            drawTooltip();
        }
        if (emoteVisible)
            drawEmote();
        if (skillInfoOpen)
            drawSkillInfo();
        if (friendListOpen)
            drawFriendList();
        if (teleportMenuOpen)
            drawTeleportMenu();
        if (chatMenuOpen)
            drawChatMenu();
        if (nearbyMenuOpen)
            drawFocus();
        if (statusPanelOpen) {
            drawStatusPanel();
            // While the status panel is open, code 3605 is sent at most once every 3000 ms of
            // clock.
            if (clock - lastStatusRequestTime > 3000L) {
                connection.sendCode((short) 3605, (byte) 0);
                lastStatusRequestTime = clock;
            }
        }

        if (messageLog != null)
            messageLog.paint(graphics);

        if (talkOverlayOpen && overlay != null && overlay.isShowing())
            overlay.paint(graphics);

        // The message box is drawn last, so it covers every other panel.
        if (messageBoxOpen)
            drawMessageBox();

    }

    // Shows the label of the map cell the player stands on for a few seconds.
    private void drawMapLabel() {
        if (tileMap == null)
            return;
        if (tileMap.cells == null)
            return;
        long currentTimeMillis = System.currentTimeMillis();
        // The cached label is searched again when the player leaves the cached tile or after 10 s;
        // otherwise the old match is reused.
        if (labelMapX != world.player.startX || labelMapY != world.player.startY || currentTimeMillis - labelTime > 10000L) {
            labelMapX = 0;
            labelMapY = 0;
            labelTime = 0L;
            labelIndex = 0xFFFF;

            // The search runs from index 253 down and stops at the first hit, so of several
            // labelled cells on one tile the highest index wins.
            for (int i = 253; i >= 0; i--) {
                if (tileMap.cells[i] != null && tileMap.cells[i].x == world.player.startX && tileMap.cells[i].y == world.player.startY && tileMap.cells[i].label != null) {
                    labelMapX = world.player.startX;
                    labelMapY = world.player.startY;
                    labelTime = currentTimeMillis;
                    labelIndex = i;
                    break;
                }
            }

        }

        // A found label stays on screen for 3 s from labelTime. When nothing matched, labelTime is
        // 0, so this test fails.
        if (labelMapX == world.player.startX && labelMapY == world.player.startY && currentTimeMillis - labelTime < 3000L) {
            int color = GameUtil.packRgb(255, 255, 255);
            String cellText;
            if ((cellText = tileMap.cells[labelIndex].label) != null) {
                int length;
                char ch;
                // a trailing ASCII character is a color code and is not shown
                if ((ch = cellText.charAt((length = cellText.length()) - 1)) < 0xff) {
                    if (ch < 0x3a)
                        color = colorTable[(ch - 0x30) % 10];
                    cellText = cellText.substring(0, length - 1);
                }
                int stringWidth;
                // Skips text narrower than one space, such as a label that was only its colour
                // code.
                if ((stringWidth = defaultFont.stringWidth(cellText)) < defaultFont.charWidth(' '))
                    return;
                int textX = (screenWidth - stringWidth) / 2;
                // Centres the text horizontally, and vertically in the area below the top 16 px,
                // leaving two font lines of room.
                int textY = ((screenHeight - 16 - (fontHeight << 1)) / 2) + 16;
                graphics.setColor(color);
                graphics.setFont(defaultFont);
                graphics.drawString(cellText, textX, textY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private void drawHud() {
        // The HUD backdrop is loaded from the pak file on first use and then kept.
        if (backdrop == null) {
            UiSprites.pakFile.load();
            backdrop = UiSprites.pakFile.getImage("hpmpbg.png");
        }
        if (world.player != null) {
            graphics.drawImage(backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (activeSlot > 0) {
                // The icon comes from column (actionTable[activeSlot - 1][0] + 1) * 16; with no
                // active slot, column 0 is used.
                UiSprites.drawClipped(graphics, skillIconImage, 2, 2, 16, 16, (actionTable[activeSlot - 1][0] + 1) << 4, 0);
            } else {
                UiSprites.drawClipped(graphics, skillIconImage, 2, 2, 16, 16, 0, 0);
            }
            int hpWidth = 26;
            // Bars are 26 px wide. Math.max keeps a zero maximum from dividing by zero, and
            // Math.min below caps overfull values: 50 of 200 gives 6 px.
            int hpPct = world.player.hpCurrent * hpWidth / Math.max(1, world.player.hpMax);
            drawFramedRect(32, 5, Math.min(hpWidth, hpPct), 1, 0xFF0000, -1);
            // The second bar uses the same scaling with mpCurrent over mpMax.
            hpPct = world.player.mpCurrent * hpWidth / Math.max(1, world.player.mpMax);
            drawFramedRect(32, 13, Math.min(hpWidth, hpPct), 1, 0x0000FF, -1);
            // The experience bar is 59 px long, worked in long arithmetic: exp 500 of 1000 gives
            // 29 px.
            long expBarWidth = 60 - 1;
            long expPct = world.player.stats.exp * expBarWidth / Math.max(1L, world.player.stats.expNext);
            drawFramedRect(5, 19, (int) Math.min(expBarWidth, expPct), 1, 0xFF6600, -1);
            // Only the last two digits of the level are shown.
            painter.drawSmallNumber(graphics, 65, 6, world.player.stats.level % 100);
        }

        // An image title takes priority over the text in textBuffer; both are drawn at x 74.
        if (mapTitleImage != null)
            graphics.drawImage(mapTitleImage, 74, 1, Graphics.TOP | Graphics.LEFT);
        else if (textBuffer != null && textBuffer.toString() != null) {
            UiSprites.drawColoredString(graphics, textBuffer.toString(), 74, 1, 0, defaultFont);
        }
    }

    // Bottom toolbar: action slots or team bars, item label, tile coordinates and minimap.
    private void drawToolbar() {
        int paneLeft = 30;
        // The cursor column for this page gives its left edge: column 2 gives 30 + 32 = 62.
        int itemIndex = toolbarCursors[toolbarPage];
        int cursorLeft = itemIndex * 16 + paneLeft;
        int paneTop = screenHeight;
        switch (toolbarPage) {
            case 2:
                if (hasTeam) {
                    int hpWidth = 14;
                    // Team health bars are 14 px; a zero hpMax shows a full bar instead of
                    // dividing by zero.
                    drawFramedRect(paneLeft, paneTop - 20, world.player.hpMax == 0 ? hpWidth : world.player.hpCurrent * hpWidth / world.player.hpMax, 2, 0xFF0000, -1);
                    if (world.player.state == 0) {
                        UiSprites.drawClipped(graphics, characterImages[0], paneLeft, paneTop - 16, 16, 16, 19, 1);
                    } else {
                        UiSprites.drawClipped(graphics, characterImages[1], paneLeft, paneTop - 16, 16, 16, 20, 3);
                    }
                    // The four team places follow the player's place, each 16 px further right,
                    // with one of two characterImages cells chosen by flag bit 0.
                    for (int i = 0; i < 4; i++) {
                        if (slots[i].id != 0) {
                            drawFramedRect(paneLeft + (i + 1) * 16, paneTop - 20, slots[i].hp * hpWidth / Math.max(1, slots[i].hpMax), 2, 0xFF0000, -1);
                            if ((slots[i].flags & 0x01) == 0) {
                                UiSprites.drawClipped(graphics, characterImages[0], paneLeft + (i + 1) * 16, paneTop - 16, 16, 16, 19, 1);
                            } else {
                                UiSprites.drawClipped(graphics, characterImages[1], paneLeft + (i + 1) * 16, paneTop - 16, 16, 16, 20, 3);
                            }
                        }
                    }
                    UiSprites.drawClipped(graphics, toolbarIconImage, 110, paneTop - 16, 16, 16, 192, 0);
                }
                break;
            default:
                // Pages other than 1 are set to 0 here, then six 16 px icons are drawn from
                // toolbarIconImage, starting at icon toolbarPage * 6.
                if (toolbarPage != 1) {
                    toolbarPage = 0;
                }
                if (toolbarIconImage != null) {
                    for (int i = 0; i < 6; i++) {
                        drawImage(toolbarIconImage, paneLeft + (i << 4), paneTop - 2, 16, 16, (toolbarPage * 6 + i) << 4, 0);
                    }
                }
                break;
        }

        painter.drawArrowRight(graphics, cursorLeft + 10, paneTop - 11);
        // animFrame values 7-18 pick UI frame 10; all others pick frame 11.
        switch (animFrame) {
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                painter.drawFrame(graphics, 10, 28, screenHeight - 28);
                break;
            default:
                painter.drawFrame(graphics, 11, 28, screenHeight - 28);
                break;
        }

        // Frame 13 blinks on for the first half of every clock second.
        if (unreadBlink && clock % 1000L < 500L) {
            painter.drawFrame(graphics, 13, 38, screenHeight - 28);
        }

        int labelTop = screenHeight - 18;
        if (labelVisible) {
            // The item name stays up for 2000 ms after labelStartTime and is then hidden until
            // something sets the flag again.
            if (clock - labelStartTime > 2000L) {
                labelVisible = false;
            } else {
                if (labelTexts[toolbarCursors[toolbarPage]] != null) {
                    int charWidth = getCharWidth(defaultFont);
                    int textHeight = fontHeight;
                    // Width is estimated as character count times one character width; names one
                    // character wide or less are skipped.
                    int labelWidth = labelTexts[toolbarCursors[toolbarPage]].length() * charWidth;
                    if (labelWidth > charWidth) {
                        labelTop = labelTop - textHeight;
                        // A name that would run past the right edge is pulled left: screen 176,
                        // width 100, column 5 gives x = 176 - 100 - 0 = 76.
                        int labelX = cursorLeft + labelWidth > screenWidth ? screenWidth - labelWidth - (5 - toolbarCursors[toolbarPage]) * 16 : cursorLeft;
                        graphics.setColor(0xFFFFFF);
                        graphics.fillRect(labelX - 1, labelTop - 1, labelWidth, textHeight + 2);
                        graphics.setColor(0);
                        graphics.drawRect(labelX - 1, labelTop - 1, labelWidth, textHeight + 2);
                        graphics.setColor(0xFF);
                        graphics.setFont(defaultFont);
                        graphics.drawString(labelTexts[toolbarCursors[toolbarPage]], labelX, labelTop, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
        }

        // player tile coordinates
        int bandTop = screenHeight - 30;
        // A small yellow-framed band shows the player's tile x and y above the minimap.
        drawFramedRect(0, bandTop, 27, 9, 0, 0xE7DF4A);
        painter.drawSmallNumber(graphics, 2, bandTop + 2, world.player.startX);
        painter.drawSmallNumber(graphics, 16, bandTop + 2, world.player.startY);

        // The minimap fills a 25 x 20 area at the bottom-left corner.
        drawMinimap(1, screenHeight - 21, 25, 20);
    }

    // Minimap around the player with marked areas, visible units and the blinking player dot.
    private void drawMinimap(int x, int y, int w, int h) {
        if (tileMap == null)
            return;
        if (mapLoading)
            return;
        // Keeps the window inside the map: with map width 100 and w 25, player x 5 gives 0 and
        // player x 98 gives min(75, 86) = 75.
        int viewX = Math.max(0, Math.min(tileMap.mapWidth - w, world.player.startX - w / 2));
        int viewY = Math.max(0, Math.min(tileMap.mapHeight - h, world.player.startY - h / 2));
        graphics.setColor(0xE7DF4A);
        graphics.drawRect(x - 1, y - 1, w + 1, h + 1);
        // The clip limits the tiles, area marks and dots that follow to the framed minimap.
        graphics.setClip(x - 1, y - 1, w + 1, h + 1);

        if (tileMap != null) {
            if (tileMap.minimap == null) {
                // Without a minimap image, each tile is plotted as one pixel: white when getTile
                // is positive, black otherwise.
                for (int i = 0; i < w; i++) {
                    for (int j = 0; j < h; j++) {
                        if (tileMap.getTile(viewX + i, viewY + j) > 0)
                            graphics.setColor(0xFFFFFF);
                        else
                            graphics.setColor(0);
                        graphics.drawRect(x + i, y + j, 1, 1);
                    }
                }
            } else {
                // With an image, the part starting at the window origin is copied into the minimap
                // area.
                drawImage(tileMap.minimap, x, y + h, w, h, viewX, viewY);
            }
        }
        // marked areas, clipped to the visible part
        for (int i = 0; i < 16; i++) {
            // Only entries below 16 name a rectangle; the others are skipped.
            if (markedAreas[i] < 16) {
                int markerX1 = rects[markedAreas[i]].x1;
                int markerY1 = rects[markedAreas[i]].y1;
                int markerX2 = rects[markedAreas[i]].x2;
                int markerY2 = rects[markedAreas[i]].y2;
                // When either axis is reversed, both corners are swapped together.
                if (markerX1 > markerX2 || markerY1 > markerY2) {
                    int tempX = markerX1;
                    markerX1 = markerX2;
                    markerX2 = tempX;
                    int tempY = markerY1;
                    markerY1 = markerY2;
                    markerY2 = tempY;
                }
                // Each area is cut to the visible window and skipped when nothing is left; what
                // remains is drawn at least 2 px per side and blinks every 300 ms.
                int drawLeft = markerX1 > viewX ? markerX1 : viewX;
                int drawTop = markerY1 > viewY ? markerY1 : viewY;
                int drawRight = markerX2 < viewX + w ? markerX2 : viewX + w;
                int drawBottom = markerY2 < viewY + h ? markerY2 : viewY + h;
                if (drawRight - drawLeft < 0 || drawBottom - drawTop < 0)
                    continue;
                drawFramedRect(x + drawLeft - viewX, y + drawTop - viewY, Math.max(2, drawRight - drawLeft), Math.max(2, drawBottom - drawTop)
                        , System.currentTimeMillis() % 600L < 300L ? 0xFFFFFF : 0xFF, -1);
            }
        }
        // visible units, colored by state
        int spriteX;
        int spriteY;
        // Slots 1-253 are checked; the last column and row of the window are left out, so each 2 x
        // 2 dot fits inside.
        for (int i = 1; i < 254; i++) {
            if (world.sprites[i] == null || !world.sprites[i].visibleFlag)
                continue;
            spriteX = world.sprites[i].startX;
            spriteY = world.sprites[i].startY;
            if (spriteX < viewX || spriteY < viewY || spriteX - viewX >= w - 1 || spriteY - viewY >= h - 1)
                continue;
            int color;
            // States 0 and 1 are drawn blue, state 2 orange, and every other state red.
            switch (world.sprites[i].state) {
                case 0:
                case 1:
                    color = 0xFF;
                    break;
                case 2:
                    color = 0xFFA000;
                    break;
                default:
                    color = 0xFF0000;
                    break;
            }
            graphics.setColor(color);
            graphics.fillRect(x + spriteX - viewX, y + spriteY - viewY, 2, 2);
        }
        int playerX = world.player.startX;
        int playerY = world.player.startY;
        // The player's 3 x 3 dot, centred on its tile, switches between black and white every 200
        // ms.
        if (System.currentTimeMillis() % 400L < 200L)
            graphics.setColor(0);
        else
            graphics.setColor(0xFFFFFF);
        graphics.fillRect(x + playerX - 1 - viewX, y + playerY - 1 - viewY, 3, 3);
    }

    // Maps platform specific key codes to the game's own soft key and select codes.
    protected final int normalizeKey(int rawKey) {
        int keyCode = 0;
        switch (GameConfig.platform) {
            // Platform 2 maps each code and its negative alike.
            case 2:
                switch (rawKey) {
                    case 22:
                    case -22:
                        keyCode = 0xFFFF11;
                        break;
                    case 21:
                    case -21:
                        keyCode = 0xFFFF10;
                        break;
                    case 20:
                    case -20:
                        keyCode = 0xFFFF05;
                        break;
                    case 6:
                    case -6:
                        keyCode = 0xFFFF02;
                        break;
                    case 5:
                    case -5:
                        keyCode = 0xFFFF04;
                        break;
                    case 2:
                    case -2:
                        keyCode = 0xFFFF03;
                        break;
                    case 1:
                    case -1:
                        keyCode = 0xFFFF01;
                        break;
                    case KEY_POUND:
                        keyCode = 0xFFFF12;
                        break;
                    default:
                        keyCode = rawKey;
                        break;
                }
                break;
            // Platform 3 maps its own large negative codes along with the character codes 35, 48,
            // 42 and 13.
            case 3:
                switch (rawKey) {
                    case KEY_POUND:
                        keyCode = 0xFFFF11;
                        break;
                    case -57378:
                        keyCode = 0xFFFF02;
                        break;
                    case KEY_NUM0:
                        keyCode = 0xFFFF12;
                        break;
                    case KEY_STAR:
                        keyCode = 0xFFFF10;
                        break;
                    case 13:
                        keyCode = 0xFFFF05;
                        break;
                    case -57379:
                        keyCode = 0xFFFF03;
                        break;
                    case -57377:
                        keyCode = 0xFFFF01;
                        break;
                    case -57380:
                        keyCode = 0xFFFF04;
                        break;
                    default:
                        keyCode = rawKey;
                        break;
                }
                break;
            // The default maps -1 to -5 onto 0xFFFF01-0xFFFF05 and -6 to -8 onto
            // 0xFFFF10-0xFFFF12.
            default:
                switch (rawKey) {
                    default:
                        keyCode = rawKey;
                        break;
                    case -1:
                        keyCode = 0xFFFF01;
                        break;
                    case -2:
                        keyCode = 0xFFFF02;
                        break;
                    case -3:
                        keyCode = 0xFFFF03;
                        break;
                    case -4:
                        keyCode = 0xFFFF04;
                        break;
                    case -5:
                        keyCode = 0xFFFF05;
                        break;
                    case -6:
                        keyCode = 0xFFFF10;
                        break;
                    case -7:
                        keyCode = 0xFFFF11;
                        break;
                    case -8:
                        keyCode = 0xFFFF12;
                        break;
                }
                break;
        }
        return keyCode;
    }

    protected final void keyPressed(int rawKey) {
        // getGameAction below is always given the raw key, not the normalized code.
        int gameKey = normalizeKey(rawKey);
        // Any key press drops lastTarget if autoAvailable was set, then clears that flag.
        if (autoAvailable)
            lastTarget = null;
        autoAvailable = false;
        // A visible dialogBox in any mode other than 2 takes the key before the state handlers see
        // it.
        if (dialogBox != null && dialogBox.isVisible() && dialogBox.mode != 2) {
            handleDialogKey(gameKey);
            return;
        }
        // In amount input, the key stops here only when handleAmountKey reports that it used it.
        if (inputMode && handleAmountKey(gameKey))
            return;
        keyHeld = true;
        // While any of these panels or modes is active, held movement is cancelled, so
        // handleMovement will not step.
        if (friendListOpen || talkOverlayOpen || popupOpen || autoMode || inputMode || messageBoxOpen || messageOpen || chatDialogOpen) {
            heldDirection = -1;
            keyHeld = false;
        }
        // One handler per state; states 5 and 13 also store the key's direction index in heldDirection for
        // handleMovement.
        switch (state) {
            case 0:
                handleMenuAction(gameKey, getGameAction(rawKey));
                return;
            case 1:
                handleKeyPress(gameKey, getGameAction(rawKey));
                return;
            case 2:
                setQuitFlag(gameKey);
                return;
            case 3:
                handleMenuKey(gameKey, getGameAction(rawKey));
                return;
            case 4:
                handleSelectKey(gameKey);
                return;
            case 5:
                heldDirection = keyToIndex(gameKey);
                keyHeldSince = 0L;
                handleKeyEvent(gameKey);
                return;
            case 6:
                handleMenuKey(gameKey);
                return;
            case 7:
                handleInventoryKey(gameKey);
                return;
            case 8:
            case 20:
                handleShopKey(gameKey);
                return;
            case 10:
                onCommand(gameKey);
                return;
            case 11:
                handleRankKey(gameKey, getGameAction(rawKey));
                return;
            case 12:
                handleCraftKey(gameKey);
                return;
            case 13:
                heldDirection = keyToIndex(gameKey);
                keyHeldSince = 0L;
                handleMapScreenKey(gameKey);
                return;
            case 14:
                handleBankKey(gameKey);
                return;
            case 15:
            case 16:
            case 17:
                handleHelpKey(gameKey, getGameAction(rawKey));
                return;
            case 19:
                handleTaskKey(gameKey);
                return;
            case 21:
                handleBagKey(gameKey);
                return;
            case 22:
            case 25:
                handleRoleKey(gameKey);
                return;
            case 23:
                handleConfigKey(gameKey);
                return;
            case 24:
                handleTradeKey(gameKey);
                return;
            case 27:
                handleLoginKey(gameKey, getGameAction(rawKey));
                return;
            case 28:
                // In state 28 only '5' (code 53) does anything: it returns to state 5.
                if (gameKey == KEY_NUM5)
                    state = 5;
                break;
            case 29:
                handleKey(gameKey);
                return;
            default:
                break;
        }
    }

    /**
     * Releasing a key stops held movement. In state 5, heldDirection is set to -1 so handleMovement finds
     * no direction; in state 25 the release goes to the focused text field.
     */
    protected final void keyReleased(int gameKey) {
        keyHeld = false;
        switch (state) {
            case 5:
                heldDirection = -1;
                keyHeldSince = 0L;
                return;
            case 25:
                switch (formStep) {
                    case 0:
                        if (accountField != null)
                            accountField.selectKey(gameKey);
                        return;
                    case 1:
                        if (passwordInput != null)
                            passwordInput.selectKey(gameKey);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    // Number keys to direction index 0-7; '5' is 100.
    private int keyToIndex(int gameKey) {
        int dir = -1;
        switch (gameKey) {
            case KEY_NUM2: // '2'
                dir = 0;
                break;
            case KEY_NUM3: // '3'
                dir = 1;
                break;
            case KEY_NUM6: // '6'
                dir = 2;
                break;
            case KEY_NUM9: // '9'
                dir = 3;
                break;
            case KEY_NUM8: // '8'
                dir = 4;
                break;
            case KEY_NUM7: // '7'
                dir = 5;
                break;
            case KEY_NUM4: // '4'
                dir = 6;
                break;
            case KEY_NUM1: // '1'
                dir = 7;
                break;
            case KEY_NUM5: // '5'
                dir = 100;
                break;
        }
        return dir;
    }

    // Moves the player one tile in the held direction, at most every 500 ms.
    private void handleMovement() {
        // 9 stands for no direction; it stays 9, and nothing happens, unless a key is held.
        int dir = 9;
        if (keyHeld)
            switch (heldDirection) {
                case 0:
                    dir = 0;
                    break;
                case 1:
                    dir = 1;
                    break;
                case 2:
                    dir = 2;
                    break;
                case 3:
                    dir = 3;
                    break;
                case 4:
                    dir = 4;
                    break;
                case 5:
                    dir = 5;
                    break;
                case 6:
                    dir = 6;
                    break;
                case 7:
                    dir = 7;
                    break;
                case 100:
                    // Holding '5' calls actOnNearbyTarget(true) at most every 500 ms instead of
                    // stepping.
                    if (clock - lastAnimTime > 500L) {
                        actOnNearbyTarget(true);
                        lastAnimTime = clock;
                    }
                    return;

                default:
                    return;
            }
        // No step while busy, while the player is still moving toward its target, or without a
        // direction.
        if (busy || world.player.targetX != world.player.x || world.player.targetY != world.player.y || dir >= 8)
            return;
        // When tryMove accepts the direction, it handles the move and nothing more is done here.
        if (connection.tryMove((byte) dir))
            return;
        if (clock - lastAnimTime > 500L) {
            // A change of facing is sent to the server before the adjacent tile is acted on.
            if (world.player.facing != dir) {
                world.player.facing = dir;
                connection.sendTurn((byte) world.player.facing);
            }
            // Acts on the neighbouring tile: from (10, 10) with direction 2 this is (11, 10).
            onTileTapped(world.player.startX + dirDx[dir], world.player.startY + dirDy[dir], true);
            lastAnimTime = clock;
        }
    }

    private void handleMenuAction(int keyCode, int gameAction) {
        // While the WAP link list is shown, up and down wrap through wapLinks (from 0 with three
        // items, up gives 2), select opens the item's second field as a URL, and 0xFFFF11 or
        // 0xFFFF12 closes the list.
        if (wapListShown) {
            if (keyCode == 16776977 || keyCode == 16776978) {
                wapListShown = false;
            } else if (gameAction == UP) {
                if (wapLinks != null)
                    wapCursor = (--wapCursor + wapLinks.length) % wapLinks.length;
            } else if (gameAction == DOWN) {
                if (wapLinks != null)
                    wapCursor = ++wapCursor % wapLinks.length;
            } else if (gameAction == FIRE || keyCode == KEY_NUM5 || keyCode == 16776976) {
                if (wapLinks != null && wapLinks[wapCursor][1] != null)
                    midlet.openUrl(wapLinks[wapCursor][1]);
            }
        } else if (gameAction == UP) {
            // The main menu has six entries and wraps: up from 0 gives 5.
            selectedIndex = (--selectedIndex + 6) % 6;
        } else if (gameAction == DOWN) {
            selectedIndex = ++selectedIndex % 6;
        } else if (gameAction == FIRE || keyCode == KEY_NUM5) {
            // Entry 0 creates a new GameClient as the connection and enters state 1; entries 1, 3
            // and 4 go to states 17, 15 and 16; entry 2 shows the list only if loadWapText
            // succeeds; entry 5 calls stop.
            switch (selectedIndex) {
                case 0:
                    state = 1;
                    connection = new GameConnection(this);
                    selectedIndex = 0;
                    return;

                case 1:
                    state = 17;
                    selectedIndex = 0;
                    return;

                case 2:
                    if (loadWapText())
                        wapListShown = true;
                    return;

                case 3:
                    state = 15;
                    selectedIndex = 0;
                    return;

                case 4:
                    state = 16;
                    selectedIndex = 0;
                    return;

                case 5:
                    stop();
                    return;
            }
        }
    }

    /*
     * Main game canvas of a MIDP client that turns key presses into menu moves, login steps, role
     * choice and in-world actions. The static state value and a set of boolean mode flags decide which
     * handler gets a key. The title menu either opens a text input or starts a socket thread that
     * sends the screen size and fills lines from the reply. tryLogin stores the account and hands off
     * to a GameConnection, and handleSelectKey logs in with a chosen hero. actOnNearbyTarget picks a
     * target around world.player and sends facing and action requests through connection.
     */
	public static boolean globalFlag;

	public int heroSlot;
	public long sessionId = -1L;

	/**
	 * Text drawn by drawTooltip; null means no tooltip is shown.
	 */
	private String cursorLabel;
	/**
	 * Worker created elsewhere in this class as an anonymous class.
	 */
	Thread listener = null;

	/**
	 * Drives a three-entry menu. UP and DOWN wrap the cursor, and FIRE acts on entry 0 (connect or
	 * input), 1 (always connect) or 2 (reset).
	 */
	private void handleKeyPress(int keyCode, int gameAction) {

		if (gameAction == UP) {
			// Adding size - 1 before the modulo keeps the result non-negative, e.g. 0 -> (0 + 2) %
			// 3 = 2.
			selectedIndex = (selectedIndex + 3 - 1) % 3;
		} else if (gameAction == DOWN) {
			selectedIndex = (selectedIndex + 1) % 3;
		} else if (gameAction == FIRE) {
			switch (selectedIndex) {
				case 0:
					// The network fetch runs only when any of the three GameConfig values is null;
					// otherwise the account input opens.
					if (GameConfig.serverHost == null || GameConfig.serverPort == null || GameConfig.channel == null) {
						state = 2;
						listener = null;
						// Connects, sends the screen size and reads the returned list.
						listener = new Thread() {
							private GameCanvas canvas;
							{
								this.canvas = GameCanvas.this;
								// The instance initializer wraps this object in a second Thread
								// and starts it, so run() executes on responseThread as soon as
								// the object is built; listener only keeps a reference to it.
								Thread responseThread = new Thread(this);
								responseThread.start();
							}
							public void run() {
								SocketConnection socket;
								InputStream in = null;
								OutputStream out = null;
								StringBuffer url = new StringBuffer();
								url.append("socket://").append(listServer());
								try {
									socket = (SocketConnection)Connector.open(url.toString());
								}
								catch (SecurityException e) {
									// When network access is refused, the canvas is reset and
									// countServerListRefusal() is called. Which of the two dialogs appears
									// depends on whether getServerListRefusalCount() is above 1.
									canvas.reset();
									GameCanvas.countServerListRefusal();
									if (GameCanvas.getServerListRefusalCount() > 1) {
										canvas.showDialog("\u62b1\u6b49\uff0c\u7531\u4e8e\u60a8\u7981\u6b62\u4e86\u53cd\u6597\u897f\u6e38ONLINE\u8bbf\u95ee\u7f51\u7edc\u3002\u8bf7\u91cd\u65b0\u542f\u52a8\u53cd\u6597\u897f\u6e38ONLINE\u7a0b\u5e8f\u3002",
											(byte)1, (byte)5, -1, GameCanvas.screenWidth);
										return;
									}
									canvas.showDialog("\u4f60\u5df2\u7ecf\u7981\u6b62\u4e86\u53cd\u6597\u897f\u6e38ONLINE\u8bbf\u95ee\u7f51\u7edc\u3002\u82e5\u8981\u7ee7\u7eed\u6e38\u620f\u8bf7\u91cd\u65b0\u542f\u52a8\u53cd\u6597\u897f\u6e38ONLINE\u7a0b\u5e8f\u3002",
										(byte)1, (byte)5, -1, GameCanvas.screenWidth);
									return;
								}
								catch (IOException e) {
									canvas.reset();
									return;
								}
								try {
									in = socket.openInputStream();
									out = socket.openOutputStream();
									PacketSender sender = new PacketSender(out);
									DataLoader loader = new DataLoader((short)0x1000);					
									Packet packet = new Packet();
									// The first packet, id 10000, carries height then width as
									// little-endian 16-bit values, e.g. height 320 gives bytes
									// 0x40, 0x01.
									packet.data = new byte[4];
									packet.id = 10000;
									packet.length = 4;
									packet.data[0] = (byte)GameCanvas.screenHeight;
									packet.data[1] = (byte)(GameCanvas.screenHeight >> 8);
									packet.data[2] = (byte)GameCanvas.screenWidth;
									packet.data[3] = (byte)(GameCanvas.screenWidth >> 8);
									sender.enqueue(packet);
									// Reads packets until exitRequested becomes true; any id other
									// than 20000 is read and ignored.
									while (!canvas.exitRequested) {
										loader.load(in);
										int len = loader.packet.length;
										byte[] payload = loader.packet.data;
										switch (loader.packet.id) {
											case 20000:
												// 48 bytes is the smallest useful reply: a 2-byte
												// count plus one 46-byte entry.
												if (len >= 48) {
													int count = payload[0] | payload[1] << 8;
													// The count is clamped to the entries that fit, e.g.
													// len 140 allows (140 - 2) / 46 = 3 entries. A
													// negative count, possible because the bytes are
													// signed, becomes 0.
													int maxCount = (Math.min(len, payload.length) - 2) / 46;
													if (count < 0) {
														count = 0;
													} else if (count > maxCount) {
														count = maxCount;
													}
													canvas.lineCount = count;
													canvas.lines = new String[canvas.lineCount * 3];
													for (int i = 0; i < canvas.lineCount; i++) {
														// Entry i starts at 2 + i*46. It holds a string from
														// its start, a 16-bit number from bytes 4 and 5, and
														// a 40-byte text from offset 6, which is 8 + i*46.
														canvas.lines[i * 3 + 0] = canvas.formatAddress(payload, 2 + i * 46);
														canvas.lines[i * 3 + 1] = "" + ((payload[2 + i * 46 + 4] & 0xFF) | (payload[2 + i * 46 + 5] & 0xFF) << 8);
														canvas.lines[i * 3 + 2] = GameConnection.readString(payload, 8 + i * 46, 40);
													}
													// Setting this ends the read loop once a list has
													// been stored.
													canvas.exitRequested = true;
												}
												break;
										}
									}
								} catch (IOException e) {
									e.printStackTrace();
									// A read failure leaves exitRequested false and falls through
									// to the cleanup below.
									canvas.exitRequested = false;
								} finally {
									// The socket is closed before its streams, and System.gc()
									// runs only if none of the closes throws.
									try {
										if (socket != null) {
											socket.close();
										}
										if (in != null) {
											in.close();
										}
										if (out != null) {
											out.close();
										}
										System.gc();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						};
						selectedIndex = 0;
					} else {
						startInput((byte) (accountName == null ? 0 : 1));
					}
					break;
				// Same fetch as entry 0 but without the GameConfig check.
				case 1:
					state = 2;
					listener = null;
					// Connects, sends the screen size and reads the returned list.
					listener = new Thread() {
						private GameCanvas canvas;
						{
							this.canvas = GameCanvas.this;
							Thread responseThread = new Thread(this);
							responseThread.start();
						}
						public void run() {
							SocketConnection socket;
							InputStream in = null;
							OutputStream out = null;
							StringBuffer url = new StringBuffer();
							url.append("socket://").append(listServer());
							try {
								socket = (SocketConnection)Connector.open(url.toString());
							}
							catch (SecurityException e) {
								canvas.reset();
								GameCanvas.countServerListRefusal();
								if (GameCanvas.getServerListRefusalCount() > 1) {
									canvas.showDialog("\u62b1\u6b49\uff0c\u7531\u4e8e\u60a8\u7981\u6b62\u4e86\u53cd\u6597\u897f\u6e38ONLINE\u8bbf\u95ee\u7f51\u7edc\u3002\u8bf7\u91cd\u65b0\u542f\u52a8\u53cd\u6597\u897f\u6e38ONLINE\u7a0b\u5e8f\u3002",
										(byte)1, (byte)5, -1, GameCanvas.screenWidth);
									return;
								}
								canvas.showDialog("\u4f60\u5df2\u7ecf\u7981\u6b62\u4e86\u53cd\u6597\u897f\u6e38ONLINE\u8bbf\u95ee\u7f51\u7edc\u3002\u82e5\u8981\u7ee7\u7eed\u6e38\u620f\u8bf7\u91cd\u65b0\u542f\u52a8\u53cd\u6597\u897f\u6e38ONLINE\u7a0b\u5e8f\u3002",
									(byte)1, (byte)5, -1, GameCanvas.screenWidth);
								return;
							}
							catch (IOException e) {
								canvas.reset();
								return;
							}
							try {
								in = socket.openInputStream();
								out = socket.openOutputStream();
								PacketSender sender = new PacketSender(out);
								DataLoader loader = new DataLoader((short)0x1000);					
								Packet packet = new Packet();
								packet.data = new byte[4];
								packet.id = 10000;
								packet.length = 4;
								packet.data[0] = (byte)GameCanvas.screenHeight;
								packet.data[1] = (byte)(GameCanvas.screenHeight >> 8);
								packet.data[2] = (byte)GameCanvas.screenWidth;
								packet.data[3] = (byte)(GameCanvas.screenWidth >> 8);
								sender.enqueue(packet);
								while (!canvas.exitRequested) {
									loader.load(in);
									int len = loader.packet.length;
									byte[] payload = loader.packet.data;
									switch (loader.packet.id) {
										case 20000:
											if (len >= 48) {
												int count = payload[0] | payload[1] << 8;
												int maxCount = (Math.min(len, payload.length) - 2) / 46;
												if (count < 0) {
													count = 0;
												} else if (count > maxCount) {
													count = maxCount;
												}
												canvas.lineCount = count;
												canvas.lines = new String[canvas.lineCount * 3];
												for (int i = 0; i < canvas.lineCount; i++) {
													canvas.lines[i * 3 + 0] = canvas.formatAddress(payload, 2 + i * 46);
													canvas.lines[i * 3 + 1] = "" + ((payload[2 + i * 46 + 4] & 0xFF) | (payload[2 + i * 46 + 5] & 0xFF) << 8);
													canvas.lines[i * 3 + 2] = GameConnection.readString(payload, 8 + i * 46, 40);
												}
												canvas.exitRequested = true;
											}
											break;
									}
								}
							} catch (IOException e) {
								e.printStackTrace();
								canvas.exitRequested = false;
							} finally {
								try {
									if (socket != null) {
										socket.close();
									}
									if (in != null) {
										in.close();
									}
									if (out != null) {
										out.close();
									}
									System.gc();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					};
					selectedIndex = 0;
					break;
				case 2:
					reset();
					selectedIndex = 0;
					break;
			}
		}
	}

	/**
	 * Validates the account and password, then switches to state 2, saves them and starts the
	 * connection. The password is kept in altName. On invalid input only messages are shown and
	 * state is unchanged.
	 */
	private void tryLogin(String account, String password,
		boolean infoPending, boolean setupPending) {
		if (account == null || password == null ||
			account.length() <= 0 || password.length() <= 0) {
			if (account == null || account.length() <= 0) {
				showMessage("\u5e10\u53f7\u4e0d\u80fd\u4e3a\u7a7a");
			}
			if (password == null || password.length() <= 0) {
				showMessage("\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a");
			}
		} else {
			state = 2;
			this.accountName = account;
			this.altName = password;
			saveData();
			// An existing connection is reused. Both pending flags are always set before start()
			// so the connection sees them.
			if (connection != null) {
				connection.infoPending = infoPending;
				connection.setupPending = setupPending;
				connection.start();
			} else {
				connection = new GameConnection(this);
				connection.infoPending = infoPending;
				connection.setupPending = setupPending;
				connection.start();
			}
			// Drops both text inputs once their values are copied, so a later startInput builds
			// fresh ones.
			if (accountField != null) {
				accountField = null;
			}
			if (passwordInput != null) {
				passwordInput = null;
			}
			System.gc();
		}
	}

	/**
	 * Remembers the current state in pendingAction and enters input state 25. Mode 0 edits
	 * newAccountName with a limit of 6; any other mode edits accountName with a limit of 16.
	 */
	private void startInput(byte id) {
		pendingAction = state;
		state = 25;
		accountFormMode = id;
		if (accountFormMode == 0) {
			accountField = new TextInput(6, newAccountName, (byte)0, true);
		} else {
			accountField = new TextInput(16, accountName, (byte)0, true);
		}
		accountField.setFocused(true);
		formStep = 0;
	}

	/**
	 * Navigates the received list. Key code 16776977 resets and drops listener, and FIRE moves to
	 * state 27.
	 */
	private void handleMenuKey(int keyCode, int gameAction) {
		if (keyCode == 16776977) {
			reset();
			if (listener != null) {
				listener = null;
			}
		} else if (lineCount == 0) {
			// An empty list has no entry to move to or choose; only 返回 acts.
			return;
		} else if (gameAction == UP) {
			// The modulo needs lineCount above zero.
			selectedIndex = (selectedIndex + lineCount - 1) % lineCount;
		}
		else if (gameAction == DOWN) {
			selectedIndex = (selectedIndex + 1) % lineCount;
		} else if (gameAction == FIRE) {
			// The chosen entry's address and port become the game server of the next login.
			GameConfig.serverHost = lines[selectedIndex * 3];
			GameConfig.serverPort = lines[selectedIndex * 3 + 1];
			state = 27;selectedIndex = 0;
		}
	}

	/**
	 * Two-entry menu: entry 0 prepares both account and password inputs and opens input mode 1;
	 * entry 1 moves to state 3.
	 */
	private void handleLoginKey(int keyCode, int gameAction) {
		if (gameAction == UP) {
			selectedIndex = (selectedIndex + 2 - 1) % 2;
		} else if (gameAction == DOWN) {
			selectedIndex = (selectedIndex + 1) % 2;
		} else if (gameAction == FIRE) {
			switch (selectedIndex) {
				case 0:
					accountField = new TextInput(16, accountName, (byte)0, true);
					accountField.setFocused(true);
					passwordInput = new TextInput(16, altName, (byte)1, false);
					passwordInput.setFocused(false);
					// startInput builds a new accountField from accountName, replacing the one
					// made just above; passwordInput is kept.
					startInput((byte) (accountName == null ? 0 : 1));
					break;
				case 1:
					state = 3;
					break;
			}
			selectedIndex = 0;
		}
	}

	/**
	 * Only key codes 16776977 and 16776978 raise reloadRequested.
	 */
	private void setQuitFlag(int keyCode) {
		if (keyCode == 16776977 || keyCode == 16776978) {
			reloadRequested = true;
		}
	}

	/**
	 * Role choice over three slots. Digit keys and their alternate codes move and confirm;
	 * 16776976 resets the form and 16776977 asks to delete.
	 */
	private void handleSelectKey(int keyCode) {
		switch (keyCode) {
			case KEY_NUM4:
			case 16776963:
				selectedIndex = ((selectedIndex + 3 - 1) % 3);
				break;
			case KEY_NUM5:
			case 16776965:
				// Login needs a connection, an index below connection.roleCount and a hero in that
				// slot; otherwise the form is reset. heroSlot records the chosen slot.
				if (connection != null && selectedIndex < connection.roleCount &&
					heroInfos[selectedIndex] != null) {
					heroSlot = selectedIndex;
					connection.login(heroInfos[heroSlot].name);
					state = 2;selectedIndex = 0;
				} else {
					resetRoleForm();
				}
				break;
			case KEY_NUM6:
			case 16776964:
				selectedIndex = ((selectedIndex + 1) % 3);
				break;
			case 16776976:
				resetRoleForm();
				break;
			case 16776977:
				confirmDeleteRole();
				break;
		}
	}

	/**
	 * Both switches run in turn with no early exit, so a game action and a matching key code can
	 * each scroll.
	 */
	private void handleHelpKey(int keyCode, int gameAction) {
		switch (gameAction) {
			case UP:
				if (helpPanel != null) {
					helpPanel.scrollUp();
				}
				break;
			case DOWN:
			case FIRE:
				if (helpPanel != null) {
					helpPanel.scrollDown();
				}
				break;
		}
		switch (keyCode) {
			case 16776961:
				if (helpPanel != null) {
					helpPanel.scrollUp();
				}
				break;
			case 16776962:
			case 16776965:
				if (helpPanel != null) {
					helpPanel.scrollDown();
				}
				break;
			// Closing resets the canvas, releases the scroll text and clears the reference before
			// System.gc().
			case 16776977:
			case 16776978:
				reset();
				if (helpPanel != null) {
					helpPanel.release();
				}
				helpPanel = null;
				System.gc();
				break;
		}
	}

	/**
	 * Offers a key to each open modal in a fixed priority order and stops at the first handler
	 * that returns true. The shop always takes the key. After that come the popup, the open menu,
	 * the menu-opening keys and finally in-world keys.
	 */
	private void handleKeyEvent(int keyCode) {
		if (skillInfoOpen) {
			if (handleSkillInfoKey(keyCode)) {
				return;
			}
		}
		if (friendListOpen) {
			if (handleFriendKey(keyCode)) {
				return;
			}
		}
		if (chatMenuOpen) {
			if (handleChatMenuKey(keyCode)) {
				return;
			}
		}
		if (teleportMenuOpen) {
			if (handleTeleportKey(keyCode)) {
				return;
			}
		}
		if (emoteVisible) {
			if (handleEmoteKey(keyCode)) {
				return;
			}
		}
		if (nearbyMenuOpen) {
			if (handleFocusKey(keyCode)) {
				return;
			}
		}
		if (messageBoxOpen) {
			handleMessageKey(keyCode);
			return;
		}
		if (talkOverlayOpen) {
			if (overlay != null && overlay.isShowing()) {
				handleDigitKey(keyCode);
				return;
			}
		}

		// While the messageLog is scrolling, 16776977 and 16776978 stop it and are consumed; other keys
		// fall through.
		if (messageLog != null && messageLog.showing) {
			if (keyCode == 16776977 ||
				keyCode == 16776978) {
				messageLog.stopScroll();
				return;
			}
		}
		// With the menu open every key is consumed. The two close keys hide it unless busy, and
		// any other key goes to popupMenu.
		if (popupOpen) {
			if (keyCode == 16776977 ||
				keyCode == 16776978) {
				if (busy)
				{
					return;
				} else {
					popupOpen = false;
				}
			} else {
				if (popupMenu != null) {
					popupMenu.handleKey(keyCode);
				}
			}
			return;
		}
		// These keys open menu 3 with menuSubtype 4 while busy, or 3 otherwise.
		if (keyCode == 16776977 ||
			keyCode == 16776978) {
			if (!busy)
			{
				menuSubtype = 3;
				buildMenu(3);
			} else {
				menuSubtype = 4;
				buildMenu(3);
			}
			popupOpen = true;
		} else {
			// While busy, no other key reaches the switch below.
			if (busy) {
				return;
			}

			switch (keyCode) {
				case KEY_POUND:
					autoUseSkill();
					break;
				case KEY_STAR:
					openBroadcastDialog();
					break;
				case KEY_NUM0:
					autoUseItem();
					break;
				case 16776961: {
					if (cursorVisible && toolbarPage == 0) {
						// The cursor is kept within half the screen height divided by 16 of the
						// player, e.g. height 320 gives 160 >> 4 = 10 rows above.
						int limit = world.player.startY - (screenHeight >> 1 >> 4);
						cursorTileY = cursorTileY > limit ? cursorTileY - 1 : limit;
						cursorLabel = getTileText(cursorTileX, cursorTileY, 32);
					} else if (messageLog != null) {
						messageLog.scrollUp();
					}
					break;
				}

				case 16776962: {
					if (cursorVisible && toolbarPage == 0) {
						int limit = world.player.startY + (screenHeight >> 1 >> 4);
						cursorTileY = cursorTileY < limit ? cursorTileY + 1 : limit;
						cursorLabel = getTileText(cursorTileX, cursorTileY, 32);
					} else if (messageLog != null) {
						messageLog.scrollDown();
					}
					break;
				}

				case 16776963: {
					if (cursorVisible && toolbarPage == 0) {
						// Horizontal reach is (half width - 8) / 16, e.g. width 240 gives (120 -
						// 8) >> 4 = 7 columns.
						int limit = world.player.startX - ((screenWidth >> 1) - 8 >> 4);
						cursorTileX = (cursorTileX > limit ? cursorTileX - 1 : limit);
						cursorLabel = (getTileText(cursorTileX, cursorTileY, 32));
					} else if (toolbarEnabled) {
						// Steps the value for the current toolbarPage down to 0. Below that,
						// toolbarPage advances (3 goes back to 0) and the new toolbarPage starts at 5,
						// e.g. toolbarPage 1 at 0 becomes toolbarPage 2 at 5.
						final short previousColumn = toolbarCursors[toolbarPage];
						if (toolbarCursors[toolbarPage] > 0) {
							toolbarCursors[toolbarPage]--;
						} else {
							toolbarPage = (byte)(toolbarPage > 2 ? 0 : toolbarPage + 1);
							setMenuMode(toolbarPage);
							toolbarCursors[toolbarPage] = 5;
						}
						// The label is shown only when the value read after the step differs from
						// the one before it.
						if (previousColumn != toolbarCursors[toolbarPage]) {
							labelVisible = true;
							labelStartTime = System.currentTimeMillis();
						}
					}
					break;
				}

				case 16776964: {
					if (cursorVisible && toolbarPage == 0) {
						int limit = world.player.startX + ((screenWidth >> 1) - 8 >> 4);
						cursorTileX = cursorTileX < limit ? cursorTileX + 1 : limit;
						cursorLabel = getTileText(cursorTileX, cursorTileY, 32);
					} else if (toolbarEnabled) {
						short previousColumn = toolbarCursors[toolbarPage];
						if (toolbarCursors[toolbarPage] < 5) {
							toolbarCursors[toolbarPage]++;
						} else {
							toolbarPage = (byte)(toolbarPage > 2 ? 0 : toolbarPage + 1);
							setMenuMode(toolbarPage);
							toolbarCursors[toolbarPage] = 0;
						}
						if (previousColumn != toolbarCursors[toolbarPage]) {
							labelVisible = true;
							labelStartTime = System.currentTimeMillis();
						}
					}
					break;
				}

				case 16776965: {
					if (toolbarEnabled) {
						handleAction();
					}
					break;
				}

				case 16776976: {
					if (cursorVisible) {
						setEditing(false);
					} else if (toolbarEnabled) {
						// Pre-increments toolbarPage and wraps it by 3, then applies the mode.
						toolbarPage = (byte)(++toolbarPage % 3);
						setMenuMode(toolbarPage);
					}
					break;
				}
			}
		
		}
	}

	/**
	 * Fills the chat input with "888", sets char 15 to 0 in mode 4, opens the chat dialog and
	 * closes the chat menu.
	 */
	private void openBroadcastDialog() {
		chatMode = 4;
		chatInput.copyFrom("888", 32);
		chatInput.setChar(15, 0);
		openChatDialog();
		closeChatMenu();
	}

	/**
	 * Picks a single action, in order: a listed sprite straight ahead, a cell on the player's own
	 * tile, a listed sprite in another of the 8 directions, the nearest sprite for a flagged
	 * skill, a sprite with state below 2 on the current target tile, and finally acting ahead when
	 * fireRequested. Each found case sends its request and returns.
	 */
	final void actOnNearbyTarget(boolean fireRequested) {
		int nearestIndex = 0;
		// Sprite indexes up to 253 are stored as bytes and read back with & 0xFF, e.g. 200 is
		// stored as -56 and read as 200.
		byte[] spriteIds = new byte[254];

		if (busy) {
			return;
		}
		int spriteCount = 0;
		short facing = (short)world.player.facing;
		// Index 0 is skipped; only visible sprites with state above 2 are listed.
		for (int i = 1; i < 254; i++) {
			if (world.sprites[i] != null && world.sprites[i].visibleFlag &&
				world.sprites[i].state > 2) {
				spriteIds[spriteCount++] = (byte)i;
			}
		}
		int frontX = world.player.startX + GameConnection.dirX[facing];
		int frontY = world.player.startY + GameConnection.dirY[facing];
		for (int i = 0; i < spriteCount; i++) {
			int spriteX = world.sprites[spriteIds[i] & 0xFF].startX;
			int spriteY = world.sprites[spriteIds[i] & 0xFF].startY;
			if (spriteX == frontX && spriteY == frontY) {
				connection.sendTurn(facing);
				world.player.facing = facing;
				tryMoveOrAttack(activeSlot == 0 ? (short)254 : actionTable[activeSlot - 1][0],
					world.player.startX + GameConnection.dirX[world.player.facing],
					world.player.startY + GameConnection.dirY[world.player.facing],
					(short)world.player.facing);
				return;
			}
		}
		int targetX = world.player.startX;
		int targetY = world.player.startY;
		// Scans all 254 tileMap cells. A nonzero id on the player's tile sends a select for that
		// tile.
		for (int i = 0; i < 254; i++) {
			if (tileMap.cells[i].key != 0L && tileMap.cells[i].x == targetX &&
				tileMap.cells[i].y == targetY) {
				connection.sendPickUp((short)targetX, (short)targetY);
				return;
			}
		}
		// The facing direction was already tested above, so it is skipped here. The player turns
		// to the first listed sprite found next to it.
		for (int i = 0; i < spriteCount; i++) {
			int spriteX = world.sprites[spriteIds[i] & 0xFF].startX;
			int spriteY = world.sprites[spriteIds[i] & 0xFF].startY;
			for (int dir = 0; dir < 8; dir++) {
				if (dir != facing) {
					targetX = world.player.startX + GameConnection.dirX[dir];
					targetY = world.player.startY + GameConnection.dirY[dir];
					if (spriteX == targetX && spriteY == targetY) {
						connection.sendTurn((short)dir);
						world.player.facing = dir;
						tryMoveOrAttack(activeSlot == 0 ? (short)254 : actionTable[activeSlot - 1][0],
							world.player.startX + GameConnection.dirX[dir],
							world.player.startY + GameConnection.dirY[dir], (short)dir);
						world.player.facing = dir;
						return;
					}
				}
			}
		}
		byte skillId;
		if ((skillId = (byte)(activeSlot == 0 ? (short)254 : actionTable[activeSlot - 1][0])) < 254) {
			for (int i = 0; i < 20; i++) {
				if (actionTable[i][0] == skillId) {
					if ((actionTable[i][4] & 0x2) > 0) {
						// 0x100 is larger than any accepted distance, so the first sprite within
						// range always replaces it.
						int bestDx = 0x100;
						int bestDy = 0x100;
						for (int j = 0; j < spriteCount; j++) {
							int spriteX = world.sprites[spriteIds[j] & 0xFF].startX;
							int spriteY = world.sprites[spriteIds[j] & 0xFF].startY;
							int dx = GameUtil.abs(world.player.startX - spriteX);
							int dy = GameUtil.abs(world.player.startY - spriteY);
							// A sprite wins only if neither axis distance is worse than the best
							// so far, e.g. after (dx 2, dy 3) a sprite at (3, 1) is not taken.
							if (dx < 6 && dy < 6 && dx <= bestDx && dy <= bestDy) {
								targetX = spriteX;
								targetY = spriteY;
								bestDx = dx;
								bestDy = dy;
								nearestIndex = j;
							}
						}
						if (bestDx < 6 && bestDy < 6) {
							byte dir = getDirection(world.player.startX, world.player.startY, targetX, targetY);
							connection.sendTurn(dir);
							tryMoveOrAttack(skillId, targetX, targetY, dir);
							world.player.facing = dir;
							lastTarget = world.sprites[spriteIds[nearestIndex] & 0xFF];
							return;
						}
					}
					// Only the first row with a matching id is examined, whether or not it has the
					// flag.
					break;
				}
			}
		}
		// Here targetX/targetY hold the player's tile if no sprite was listed, or else the last
		// neighbour tile checked in the loop above.
		for (int i = 1; i < 254; i++) {
			if (world.sprites[i] != null && world.sprites[i].visibleFlag &&
				world.sprites[i].state < 2) {
				int spriteX = world.sprites[i].startX;
				int spriteY = world.sprites[i].startY;
				if (spriteX == targetX && spriteY == targetY) {
					connection.sendTurn((byte)facing);
					world.player.facing = facing;
					tryMoveOrAttack(activeSlot == 0 ? (short)254 : actionTable[activeSlot - 1][0],
						world.player.startX + GameConnection.dirX[world.player.facing],
						world.player.startY + GameConnection.dirY[world.player.facing],
						(short)world.player.facing);
					return;
				}
			}
		}
		// With nothing else found, FIRE acts on the tile in front using the active slot's id.
		if (fireRequested) {
			tryMoveOrAttack(activeSlot == 0 ? (short)254 : actionTable[activeSlot - 1][0],
				world.player.startX + GameConnection.dirX[world.player.facing],
				world.player.startY + GameConnection.dirY[world.player.facing],
				(short)world.player.facing);
		}
	}

    /*
     * Runs the game screen on its own thread: each pass of the frame loop reloads resources on
     * request, runs auto-targeting at most every 1.5 seconds, repaints, and sleeps so a frame takes
     * about 100 ms. Key handlers act on the static state value (5 for the in-game menu, 7 for the
     * inventory) and on the result id held by the dialog box. Server byte records are parsed into
     * fixed inventory and equipment arrays, and damage values go into a 32-entry pool that the drawing
     * code renders as rising digits. startThread must be called before the loop runs; stop ends the loop,
     * after which run stops the connection and music and exits the midlet.
     */
    /*
     * 游戏画布类,继承Canvas类实现Runnable接口
     * 游戏主界面的绘制和交互处理
     */

    /**
     * 菜单格子光标
     *
     * Selected cell of the 3x3 equipment grid, 0 to 8; paintPanel highlights it and shows its
     * item's details.
     */
    public int equipmentCursor;
    /**
     * equipmentCursor as it was when the inventory was opened from the equipment panel (PopupMenu
     * 400001); equipping a type 68 or 82 item whose two positions are both full reuses it.
     */
    public int lastEquipmentCursor;
    /**
     * 0=取钱, 1=存钱
     *
     * Bank menu row, clamped to 0..2 (two money rows and a return row).
     */
    public int bankCursor;

    // 菜单方向键跳转表（按当前格索引）
    private static final byte[] leftTable = {0, 0, 4, 3, 0, 7, 6, 3, 6, 0};
    /**
     * Each table maps a menu cell index 0..9 to the next cell for one direction; from cell 4, up
     * gives 1, down gives 7, left gives 0 and right gives 2, and index 9 maps to 0 in every table.
     */
    private static final byte[] rightTable = {4, 2, 2, 7, 2, 5, 8, 5, 8, 0};
    private static final byte[] upTable = {0, 1, 2, 0, 1, 2, 3, 4, 5, 0};
    private static final byte[] downTable = {3, 4, 5, 6, 7, 8, 6, 7, 8, 0};
    boolean inputEditing;
    /** 上一次被选中的对象索引 */
    public int lastSelected;
    /** 英雄对象 */
    Hero hero;
    /**
     * Set true when trade dialog result 4 is answered with the second key group, after resetTrade
     * and a zero action have been sent.
     *
     * While false, drawTradeWindow draws the waiting overlay. requestTrade and onTradeEvent code 0
     * set it to true.
     */
    boolean tradeAccepted;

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
            connection.sendTurn((short)world.player.facing);
        }
        // 判断是否有可用技能
        if (skillIndex < 20) {
            if (world.player.mpCurrent >= actionTable[skillIndex][6]) {
                // 使用动作
                connection.sendSkill(0, (short)targetX, (short)targetY, actionTable[skillIndex][0]);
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
        // Menu actions run only in state 5; toolbarPage picks the menu page and toolbarCursors[page]
        // holds that page's selected item.
        if (state != 5)  return;
        switch (toolbarPage) {
            case 0:
                switch (toolbarCursors[0]) {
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
                    skillInfoOpen = true;
                    break;
                case 2:
                    enterInventory();
                    break;
                case 3:
                    messageBoxOpen = true;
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
                switch (toolbarCursors[1]) {
                case 0:
                    friendListOpen = true;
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
                    // Opens the popup menu of type 3; menuSubtype records which popup is showing
                    // and popupOpen marks it open.
                    menuSubtype = 3;
                    buildMenu(3);
                    popupOpen = true;
                    break;
                }
                break;
            case 2:
                switch (toolbarCursors[2]) {
                case 1:
                case 2:
                case 3:
                case 4:
                    // Items 1 to 4 map to slots 0 to 3 (item 2 checks slots[1]). The popup of type
                    // 39 opens only if that slot holds a member.
                    if (slots[toolbarCursors[2] - 1].id > 0) {
                        menuSubtype = 39;
                        buildMenu(3);
                        popupOpen = true;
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
                toolbarPage = 0;
                break;
        }
    }

    // 处理游戏的按钮
    private boolean handleMapScreenKey(int keyCode) {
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
            if (this.reloadRequested) {
                // 重新加载资源
                this.reloadRequested = false;
                releaseResources();
                reloadResources();
                reset();
            }
            long frameStart = System.currentTimeMillis(); // 本帧开始时间
            // While the canvas is hidden, only the idle check runs (then a frame's sleep, so the
            // loop sees the canvas shown again); auto-targeting and repainting are skipped.
            if (isShown() == false) {
                checkIdleTimeout();
                sleepFor(100L);
                continue;
            }
            // autoMode wins over autoAvailable. Both share lastAutoTime, so at most one target
            // action runs every 1.5 seconds, whichever mode is active.
            if (autoMode) {
                if (frameStart - lastAutoTime > 1500L) {
                    pickNearestTarget();
                    this.lastAutoTime = frameStart;
                }
            } else if (autoAvailable) {
                if (frameStart - lastAutoTime > 1500L) {
                    chaseTarget();
                    this.lastAutoTime = frameStart;
                }
            }
            repaint();
            long frameEnd = System.currentTimeMillis(); // 本帧结束时间
            long delta = frameEnd - frameStart; // 本帧花费时间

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
        if (titleMusic != null)  titleMusic.control((byte) 2);
        if (gameMusic != null) gameMusic.control((byte) 2);
        midlet.exitApp();
    }

    // 开始线程
    public final void startThread() {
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
        if (titleMusic != null) {
            titleMusic.control((byte) 2);
            titleMusic = null;
        }
        if (gameMusic != null) {
            gameMusic.control((byte) 2);
            gameMusic = null;
        }
        if (dialogBox != null)  dialogBox.hide();
    }

    // 重新加载资源
    public final void reloadResources() {
        // Reset and dialog hiding come first. The music player is created only once and reused on
        // later reloads, and it is started only when autoMusic is set.
        reset();
        if (this.dialogBox != null) this.dialogBox.hide();
        if (this.autoMusic) {
            // 播放音乐
            if (titleMusic == null)
                titleMusic = new Connection("/10fh.MID");
            titleMusic.control((byte) 0);
        }
        System.gc();
    }

    // 画可剪定位图
    public static final void drawImage(Image image, int x, int bottom, int width, int height, int srcX, int srcY) {
        // bottom is the bottom edge, so the clip is placed at bottom - height; with bottom 100 and
        // height 20 the image is drawn from y 80.
        UiSprites.drawClipped(graphics, image, x, bottom - height, width, height, srcX, srcY);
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
            connection.closeAll();
            return;
        }
        // 设置死亡菜单
        menuSubtype = 4;
        buildMenu(3);
        popupOpen = true;
    }

    // 使用脚底物品
    final void useTileAtPosition() {
        // Scans all 254 map cells. The first cell with a nonzero id on the player's tile and one
        // of the listed kinds sends a select for that tile; cells of other kinds are ignored, and
        // if none match nothing is sent.
        int px = world.player.startX;
        int py = world.player.startY;
        for (int i = 0; i < 254; i++) {
            if (tileMap.cells[i].key != 0L && tileMap.cells[i].x == px && tileMap.cells[i].y == py)
                if (tileMap.cells[i].frame == 0 || tileMap.cells[i].frame == 21 || tileMap.cells[i].frame == 22 ||
                    tileMap.cells[i].frame == 24 || tileMap.cells[i].frame == 15 || tileMap.cells[i].frame == 17 ||
                    tileMap.cells[i].frame == 18 || tileMap.cells[i].frame == 19 || tileMap.cells[i].frame == 16) {
                    connection.sendPickUp((short)px, (short)py);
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
        if (this.dialogBox == null)  this.dialogBox = new DialogBox();
        this.dialogBox.setMode(type, width);
        this.dialogBox.showText(title);
        this.dialogBox.result = id;
    }

    // 按下对话框的按钮
    public final void handleDialogKey(int keyCode) {
        if (this.dialogBox == null)  return;
        // Keys fall into three groups, and within each group the dialog's result id picks the
        // action; most cases hide the dialog afterwards.
        switch (keyCode) {
            case 16776977:
            case 16776978:
                switch (this.dialogBox.result) {
                case 1:
                    this.dialogBox.hide();
                    break;
                case 2:
                    reset();
                    this.connection = null;
                    // Result 2 with the first key group replaces the connection without starting
                    // it; the second key group below also starts it and turns on auto-login.
                    this.connection = new GameConnection(this);  // 创建新的连接
                    this.dialogBox.hide();
                    break;
                case 3:
                    if (this.connection != null)
                        this.connection.sendPartyAnswer(false, partyInviterName);
                    this.dialogBox.hide();
                    break;
                case 4:
                    if (this.connection != null) {
                        this.connection.sendTradeAnswer(this.hero.partnerName, (short) 20513);
                        this.connection.sendCode((short) 3627, (byte)0);
                    }
                    this.dialogBox.hide();
                    break;
                case 5:
                    this.dialogBox.hide();
                    break;
                }
                break;
            // KEY_NUM1 acts only on result 1: it sends the name of heroInfos[selectedIndex] and
            // remembers that index in lastSelected.
            case KEY_NUM1:
                switch (this.dialogBox.result) {
                case 1:
                    if (this.connection != null)
                        this.connection.sendDeleteRole(this.heroInfos[this.selectedIndex].name);
                    lastSelected = this.selectedIndex;
                    this.dialogBox.hide();
                    break;
                }
                break;
            case KEY_NUM5:
            case 16776965:
            case 16776976:
                switch (this.dialogBox.result) {
                case 2:
                    this.connection = null;
                    System.gc();
                    // connection was cleared just above, so this branch always runs and a fresh
                    // connection is built and started before autoLogin is set.
                    if (this.connection == null) {
                        this.connection = new GameConnection(this);
                        // The saved account logs in again (10001) and the role in play is entered.
                        this.connection.infoPending = true;
                        this.connection.accountName = this.world.player.label;
                        this.connection.start();
                    }
                    this.connection.autoLogin = true;
                    state = 2;
                    this.dialogBox.hide();
                    return;
                case 3:
                    if (this.connection != null)
                        this.connection.sendPartyAnswer(true, partyInviterName);
                    this.dialogBox.hide();
                    break;
                case 4:
                    resetTrade();
                    if (this.connection != null)
                        this.connection.sendTradeAnswer(this.hero.partnerName, (short) 0);
                    this.tradeAccepted = true;
                    this.dialogBox.hide();
                    break;
                case 5:
                    this.dialogBox.hide();
                    break;
                }
                break;
        }
    }

    // 画出伤害数字
    private void drawDamageNumbers() {
        // viewLeft and viewTop are the world position of the screen's top-left corner, centred on the
        // player, and are used to turn stored positions into screen positions.
        long now = System.currentTimeMillis();
        int viewLeft = world.player.x - (screenWidth >> 1);
        int viewTop = world.player.y - (screenHeight >> 1);
        for (int i = 0; i < 32; i++) {
            // An entry is skipped if it is older than one second, has no valid unit index, or has
            // no digits.
            if (now - damageNumbers[i].startTime >= 1000L)  continue;
            if (damageNumbers[i].unitIndex >= 254)  continue;
            if (damageNumbers[i].digitCount <= 0)  continue;
            int dx = 2 + damageNumbers[i].screenX - viewLeft;
            int dy = damageNumbers[i].screenY - viewTop;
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
    final void recordDamage(long unitId, int newHp, int hpMax) {
        // newHp is the unit's new hit points, not the damage. Zero for any unit other than the
        // player releases that unit.
        if (newHp == 0 && unitId != world.player.unitId)
            world.release(unitId);
        if (unitId == world.player.unitId) {
            if (newHp == 0) {
                onDeath(); // 如果玩家死亡
                return;
            }
            // Checks for an automatic item when at least a third of max hp is missing; with hpMax
            // 300 and hpCurrent 190 the gap is 110, which is at least 100, so the check runs.
            if (world.player.hpMax - world.player.hpCurrent >= world.player.hpMax / 3)
                checkAutoItem();
        }
        // Only the first visible sprite whose unitId matches the unit id is updated.
        for (int i = 0; i < 254; i++) {
            if (world.sprites[i] != null && world.sprites[i].visibleFlag && world.sprites[i].unitId == unitId) {
                // A new value at or above current nonzero hp (a heal or no change) is stored and
                // no number is shown; for example, current 50 and newHp 80.
                if (world.sprites[i].hpCurrent != 0 && world.sprites[i].hpCurrent <= newHp) {
                    world.sprites[i].hpCurrent = newHp;
                    world.sprites[i].hpMax = hpMax;
                    break;
                }
                // If hpMax is unchanged, damage is old hp minus new hp (150 to 120 gives 30). If
                // it changed, damage is measured from the new maximum instead.
                long damage = hpMax == world.sprites[i].hpMax ? world.sprites[i].hpCurrent - newHp : hpMax - newHp;
                world.sprites[i].hpCurrent = newHp;
                world.sprites[i].hpMax = hpMax;
                boolean visible = world.inRect(world.sprites[i].x, world.sprites[i].y,
                    world.player.x - (screenWidth >> 1) - 24,
                    world.player.y - (screenHeight >> 1) - 16,
                    screenWidth + 48, screenHeight + 32);
                // A number is shown only for positive damage on a sprite inside the inRect area
                // centred on the player: the screen and a margin of 24 px at the sides and 16 px
                // above and below.
                if (visible && damage > 0L) {
                    long now = this.clock;
                    int j = 0;
                    // First pass: take any entry whose clock-based start is more than 2100 ms old.
                    for (j = 0; j < 32; j++) {
                        if (now - damageNumbers[j].startTime <= 2100L) continue;
                        damageNumbers[j].startTime = now;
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
                            damageNumbers[j].startTime = now;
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
    final void loadEquipment(int count, byte[] data, int offset, int end) {
        // Parses up to ten records from data, starting at offset, with end as the end bound. The
        // first byte of each record is a tag that sets its length. Tags 65, 66, 67, 68, 72, 78 and
        // 82 take 52 bytes, tag 69 takes 36, tag 71 takes 40, and tag 88 is a one-byte empty slot.
        // Example: tags 65, 88, 69 from offset 0 fill slot 0 from bytes 0..51, leave slot 1 empty
        // at 52, and fill slot 2 from 53..88.
        int pos = offset;

        // 初始化装备列表
        for (int i = 0; i < 10; i++) equipment[i].clear();
        // 根据装备数量创建装备
        if (count == 0) return;
        // Apart from the zero test, count is not used: ten records are always tried. An unknown
        // tag or a record running past end stops parsing, and the remaining slots stay cleared.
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
                    if (pos + 52 > end) return;
                    equipment[i].load(data, pos, 52);
                    pos += 52;
                    break;
                case 69:
                    // 如果传送的数据太小，返回
                    if (pos + 36 > end) return;
                    equipment[i].load(data, pos, 36);
                    pos += 36;
                    break;
                case 71:
                    // 如果传送的数据太小，返回
                    if (pos + 40 > end) return;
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
    final void loadInventory(int count, byte[] data, int offset, int end) {
        // Same record layout as loadEquipment, but without the one-byte empty tag, so a tag 88
        // here ends parsing.
        int pos = offset;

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
                    if (pos + 52 > end) return;
                    items[i].load(data, pos, 52);
                    pos += 52;
                    break;
                case 69:
                    // 如果传送的数据太小，返回
                    if (pos + 36 > end) return;
                    items[i].load(data, pos, 36);
                    pos += 36;
                    break;
                case 71:
                    // 如果传送的数据太小，返回
                    if (pos + 40 > end) return;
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
        // in a 120 pixel grid centred on screen; a 176 pixel screen gives gridX = 28.
        drawBackground();
        int cellSize = 20;
        int gridX = (screenWidth - 120) >> 1;
        int itemIndex = 0; // 选择的对象
        // 画标题
        drawSlotGrid(gridX, 22, 0xd79d62, 0xb0580e, inventoryCursor);
        int pageStart = 0, pageNumber = 3;
        // The page follows the cursor: 0..11 is page 1, 12..23 page 2 and 24..35 page 3. pageStart is
        // the page's first index and pageNumber is the page number drawn as "n/3".
        if (inventoryCursor > 23) {
            pageStart = 24;
            pageNumber = 3;
        } else if (inventoryCursor > 11) {
            pageStart = 12;
            pageNumber = 2;
        } else {
            pageStart = 0;
            pageNumber = 1;
        }
        // 选择背包第几页
        if (painter != null) {
            painter.drawNumber(graphics, (screenWidth - 24) >> 1, screenHeight - 12, pageNumber);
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
            itemIndex = i + pageStart;
            // Item i of the page goes to column i%6 and row i/6%2 of the grid.
            if (itemIndex < 36 && items[itemIndex].isValid()) {
                // 画当前道具框
                items[itemIndex].draw(graphics, itemImage, gridX + 2 + i % 6 * cellSize, 24 + i / 6 % 2 * cellSize);
                // 画道具数量
                if (items[itemIndex].data[0] == 69) {
                    painter.drawNumber(graphics, gridX + i % 6 * cellSize - 1, 24 + i / 6 % 4 * cellSize, items[itemIndex].data[1]);
                } else if (items[itemIndex].data[0] != 71) {
                    // 显示E字
                    if (canEquip(itemIndex))
                        painter.drawLetter(graphics, gridX + 14 + i % 6 * cellSize, 34 + i / 6 % 2 * cellSize, 'E');
                }
            }
        }
        // 上下箭头
        if (inventoryCursor > 11)   painter.drawFrame(graphics, 15, gridX + 113, 24);
        if (inventoryCursor < 24)   painter.drawFrame(graphics, 16, gridX + 113, 59);

        // 说明框
        drawItemInfo(6, 68, items[inventoryCursor], false, true);
        // 显示当前位置
        painter.drawArrowRight(graphics, gridX + inventoryCursor % 6 * cellSize + 10, 34 + inventoryCursor / 6 % 2 * 20);
    }

    // 按下弹出菜单的按钮
    private void handleMenuKey(int keyCode) {
        // While the popup is open, every key goes to it. Otherwise keys move equipmentCursor through the
        // direction tables, where taking the index mod 10 keeps it within the tables, and left and
        // right also close the popup.
        if (popupOpen && popupMenu != null) {
            popupMenu.handleKey(keyCode);
            return;
        }
        switch (keyCode) {
            default:
                popupOpen = false;
                break;
            case 16776961:
                this.equipmentCursor = upTable[this.equipmentCursor % 10];
                break;
            case 16776962:
                this.equipmentCursor = downTable[this.equipmentCursor % 10];
                break;
            case 16776963:
                popupOpen = false;
                this.equipmentCursor = leftTable[this.equipmentCursor % 10];
                break;
            case 16776964:
                popupOpen = false;
                this.equipmentCursor = rightTable[this.equipmentCursor % 10];
                break;
            case 16776977:
            case 16776978:
                state = 5;
                break;
            case 100:
            case 16776965:
                popupOpen = true;
                popupMenu.selected = 0;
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
                if (popupOpen)
                    popupMenu.selected = popupMenu.selected > 0 ? popupMenu.selected - 1 : 0;
                else
                    inventoryCursor = inventoryCursor > 5 ? inventoryCursor - 6 : inventoryCursor;
                break;
            case 16776962:
                if (popupOpen)
                    popupMenu.selected = ((popupMenu.selected < popupMenu.count - 1) ? popupMenu.selected + 1 : popupMenu.count - 1);
                else
                    inventoryCursor = inventoryCursor < 30 ? inventoryCursor + 6 : inventoryCursor;
                break;
            case 16776964:
                popupOpen = false;
                inventoryCursor = inventoryCursor < 35 ? inventoryCursor + 1 : inventoryCursor;
                break;
            case 16776963:
                popupOpen = false;
                inventoryCursor = inventoryCursor > 0 ? inventoryCursor - 1 : inventoryCursor;
                break;
            case 16776976:
                // This key is ignored in the inventory; elsewhere handleMapScreenKey uses it to
                // toggle autoMode.
                return;
            case 16776977:
            case 16776978:
                // The back keys close an open popup first; a second press leaves the inventory for
                // state 5.
                if (popupOpen) {
                    popupOpen = false;
                } else {
                    state = 5;
                }
                break;
            // 用/穿/卸
            case 100:
            case 16776965:
                // With the popup open, the selected popup code runs. Otherwise the popup opens at
                // its first entry, but only for a valid item.
                if (popupOpen) {
                    // 菜单执行
                    popupMenu.runAction(popupMenu.codes[popupMenu.selected]);
                } else if (items[inventoryCursor].isValid()) {
                    popupOpen = true;
                    popupMenu.selected = 0;
                }
                break;
            default:
                popupOpen = false;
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
    final void drawItemName(int dx, int dy, Item item) {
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
                color = colorTable[item.data[1] % 10];
                break;
        }
        UiSprites.drawColoredString(graphics, item.name, dx, dy, color, boldFont);
    }

    /*
     * Draws and handles the inventory-side screens of the game on a MIDP Canvas: a numeric amount
     * dialog, the item shop and black shop, popup action menus and a 2×6 item slot grid. Static fields
     * (state, width, height, graphics, painter) decide which screen is active and where it draws.
     * Instance fields hold the 36-slot bag, the equipment slots, 24 shop slots, several cursors and
     * the six quick-bar binds. Opening a shop clears the shop slots, builds a popup with buildMenu,
     * sends a request through sendCommand and switches state, and loadItems later fills the slots from
     * the reply packet. buyItem may open the amount dialog, whose confirm key in handleAmountKey sends
     * the typed amount to the server according to state. applyItemUpdate shrinks or clears bag slots
     * named in an incoming packet.
     */
    /*
     * 游戏画布 - 主游戏类
     * 负责绘制界面与处理按键输入
     */


    /**
     * Digit keys build this value. handleAmountKey always keeps it at or below maxAmount.
     * 输入框中的数量
     *
     * Count sent when a type-69 item is used; the item paths accept only 1 to 99 and send 0
     * otherwise.
     */
    public int inputAmount;
    /**
     * This ranges from 0 to 23. Values 0-11 are shop page one and 12-23 are page two.
     */
    public int cursor;                      // 商店选中格
    /**
     * loadItems caps this at 24, and drawShop shows it top right.
     */
    private int shopItemCount;                 // 商店商品数量
    /**
     * 商店商品列表
     *
     * Secondary slots used by sendBuyRequest, 24 of them.
     */
    Item[] extraItems;
    /**
     * consumeTimedItem refreshes this from getKeyLevel after it uses an item.
     */
    private int elixirCount = 0;                  // 内丹数量缓存
    private boolean storageFocused;         // false=背包, true=仓库
    public int storageCursor;
    public int craftCursor;
    /**
     * 快捷栏 6 格: 低 8 位=背包格, 高位=数量
     *
     * Each boundKeys value packs an inventory index in the low byte and a count in bits 8 to 15,
     * and 65535 (low byte 255) means an empty slot. For example, 0x0305 binds item 5 with count 3.
     * craftCursor indexes items 0 to 35.
     */
    public int[] boundKeys;

    /**
     * Draws a 120×70 dialog with the typed amount, a blinking caret and, when small enough, the
     * allowed maximum beside the title. It only paints and reads inputAmount and maxAmount; it
     * changes no state.
     */
    private void drawInputDialog() {
        int dialogW = 120;
        int dialogH = 70;
        // Centres the dialog horizontally; with a width of 176, x is 28.
        int x = (screenWidth - dialogW) >> 1;
        int y = 40;

        drawFramedRect(x, y, dialogW, dialogH, 0, 16777215);
        UiSprites.drawBaselineString(graphics, "请输入数量", (screenWidth >> 1) - 16, y + 2, 16777215, defaultFont);

        UiSprites.drawBaselineString(graphics, "确定OK   取消C", screenWidth >> 1, (y + dialogH - 2) - fontHeight, 16777215, defaultFont);

        int inputH = fontHeight + 2;
        drawFramedRect(x + 14, y + 2 + inputH, dialogW - 28, 14, -1, 16777215);

        // The absolute value is shown so that the digit-width table below always gets a
        // non-negative number.
        int shownAmount = Math.abs(inputAmount);
        // 根据输入位数调整右边距
        int margin;
        // Each extra decimal digit lowers the margin by 4. The number is drawn from x+margin and
        // the caret sits at x+120-margin, so the span between them grows by 8 per digit and stays
        // centred on x+60. For 123, the margin is 48, the number starts at x+48 and the caret is
        // at x+72.
        if (shownAmount < 10) margin = 56;
        else if (shownAmount < 100) margin = 52;
        else if (shownAmount < 1000) margin = 48;
        else if (shownAmount < 10000) margin = 44;
        else if (shownAmount < 100000) margin = 40;
        else if (shownAmount < 1000000) margin = 36;
        else if (shownAmount < 10000000) margin = 32;
        else if (shownAmount < 100000000) margin = 28;
        else if (shownAmount < 1000000000) margin = 24;
        else margin = 20;

        // 光标闪烁
        if (System.currentTimeMillis() % 1000L < 500L && painter != null) {
            painter.drawFrame(graphics, 17, x + dialogW - margin, y + 2 + inputH + 3);
        }
        if (painter != null) {
            painter.drawNumber(graphics, x + margin, y + 2 + inputH + 3, shownAmount);
        }

        // The maximum is drawn beside the title only when it is 100 or less.
        int shownMaximum = Math.abs(this.maxAmount);
        if (shownMaximum < 101 && painter != null) {
            String label = "请输入数量";
            int labelW = defaultFont.stringWidth(label);
            // Title width plus 32 px for the two side frames is centred in the dialog. Frames 25
            // and 26 sit 27 px apart, with the number 8 px past the title.
            int extraOffset = (dialogW - (labelW + 32)) >> 1;
            int px = x + extraOffset + 2;

            painter.drawFrame(graphics, 25, px + labelW, y + 5);
            painter.drawFrame(graphics, 26, px + labelW + 27, y + 5);
            painter.drawNumber(graphics, px + labelW + 8, y + 7, shownMaximum);
        }
    }

    /**
     * Handles keys while the amount dialog is open. It returns false only for keys it does not
     * handle, so the caller can route them elsewhere.
     */
    private boolean handleAmountKey(int key) {
        switch (key) {
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
                // A digit is appended only while the value is below the maximum, then the result
                // is clamped. With maxAmount 50, typing 4 then 7 gives 47, and typing 3 next gives
                // 473, which is clamped to 50.
                if (inputAmount < this.maxAmount) {
                    inputAmount = key - KEY_NUM0 + inputAmount * 10;
                }
                if (inputAmount > this.maxAmount) {
                    inputAmount = this.maxAmount;
                }
                break;
            // These two codes are consumed with no effect, so they do not reach other handlers
            // while the dialog is open.
            case 16776961:
            case 16776962:
                break;
            // Drops the last digit, so 473 becomes 47.
            case 16776963:
                inputAmount /= 10;
                break;
            // Fills in the full maximum at once.
            case 16776964:
                inputAmount = this.maxAmount;
                break;
            // Confirm key: acts on the current screen given by state, then always closes the
            // dialog below.
            case 16776965:
                switch (state) {
                    case 12:
                        if (items[craftCursor].data[0] != 0) {
                            // 255 serves as the "not yet bound" marker, because real slot indexes
                            // stay below 36.
                            int boundSlot = 255;
                            for (int j = 0; j < 6; j++) {
                                // The low 8 bits of a bind hold the bag slot, so an item already
                                // on the quick bar is not added a second time.
                                if (craftCursor == (boundKeys[j] & 255)) {
                                    boundSlot = j;
                                    break;
                                }
                            }

                            if (boundSlot == 255) {
                                for (int j = 0; j < 6; j++) {
                                    // 65535 marks an empty quick-bar entry, and only the first
                                    // empty entry is considered. Only type-69 items are stored
                                    // there, with the amount above bit 8: slot 5 with amount 3 is
                                    // stored as 5 + 768 = 773.
                                    if (boundKeys[j] == 65535) {
                                        if (items[craftCursor].data[0] == 69) {
                                            boundKeys[j] = craftCursor + (inputAmount << 8);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    case 24:
                        // Sub-type 90 is the trade panel. Entry 0 offers the item at hero.bagCursor
                        // and entry 1 sends a money amount.
                        if (menuSubtype == 90) {
                            switch (popupMenu.selected) {
                                case 0:
                                    if (items[hero.bagCursor].data[0] != 0) {
                                        byte[] usePacket = new byte[12];
                                        byte selectNum = (byte) inputAmount;
                                        if (items[hero.bagCursor].data[0] == 69 && selectNum > 0) {
                                            // If hero.bagCursor matches the low byte of any of
                                            // the four offered entries, the dialog closes and
                                            // nothing is sent.
                                            for (int i = 0; i < 4; i++) {
                                                if (hero.bagCursor == (hero.ownOffer[i] & 255)) {
                                                    inputMode = false;
                                                    return true;
                                                }
                                            }
                                            items[hero.bagCursor].formatDigits(usePacket, selectNum);
                                        }

                                        // When formatDigits was skipped the buffer is still all
                                        // zero, so no empty packet goes to sendOfferItem.
                                        if (usePacket[0] != 0) {
                                            connection.sendOfferItem(usePacket);
                                        }
                                    }
                                    break;
                                case 1:
                                    // Unlike the other branches, this one also sends an amount of
                                    // zero.
                                    if (inputAmount >= 0) {
                                        connection.sendValue((short) 3628, inputAmount);
                                    }
                                    break;
                            }
                        }
                        break;
                    // This is the shop purchase. A positive amount calls sendBuyRequest with the
                    // shop cursor, the same call buyItem makes for items that do not stack.
                    case 8:
                    case 20:
                        switch (popupMenu.selected) {
                            case 0:
                                if (inputAmount > 0) {
                                    sendBuyRequest((short) cursor);
                                }
                                break;
                        }
                        break;
                    // Bag screen: entries 0, 2 and 3 pass the bag cursor with flag 0. Entry 1 has
                    // no action here.
                    case 7:
                        switch (popupMenu.selected) {
                            case 0:
                                if (inputAmount > 0) {
                                    useItemAt((short) inventoryCursor, (byte) 0);
                                }
                                break;
                            case 2:
                                if (inputAmount > 0) {
                                    sellItem((short) inventoryCursor, 0);
                                }
                                break;
                            case 3:
                                if (inputAmount > 0) {
                                    dropItem((short) inventoryCursor, 0);
                                }
                                break;
                        }
                        break;
                    // Storage screen: with storageFocused set, actions use storageCursor and flag 1;
                    // otherwise they use inventoryCursor and flag 0. Entry 0 calls moveToBag or
                    // moveToStorage to match.
                    case 21:
                        if (storageFocused) {
                            switch (popupMenu.selected) {
                                case 0:
                                    if (inputAmount > 0) {
                                        moveToBag(storageCursor);
                                    }
                                    break;
                                case 1:
                                    if (inputAmount > 0) {
                                        useItemAt((short) storageCursor, (byte) 1);
                                    }
                                    break;
                                case 2:
                                    if (inputAmount > 0) {
                                        sellItem((short) storageCursor, 1);
                                    }
                                    break;
                                case 3:
                                    if (inputAmount > 0) {
                                        dropItem((short) storageCursor, 1);
                                    }
                                    break;
                            }
                        } else {
                            switch (popupMenu.selected) {
                                case 0:
                                    if (inputAmount > 0) {
                                        moveToStorage(inventoryCursor);
                                    }
                                    break;
                                case 1:
                                    if (inputAmount > 0) {
                                        useItemAt((short) inventoryCursor, (byte) 0);
                                    }
                                    break;
                                case 2:
                                    if (inputAmount > 0) {
                                        sellItem((short) inventoryCursor, 0);
                                    }
                                    break;
                                case 3:
                                    if (inputAmount > 0) {
                                        dropItem((short) inventoryCursor, 0);
                                    }
                                    break;
                            }
                        }
                        break;
                    // Bank: bankCursor 0 sends message 1020 and 1 sends 1019. Any other cursor
                    // value, or a zero amount, sends nothing.
                    case 14:
                        if (inputAmount > 0) {
                            if (bankCursor == 0) {
                                connection.sendValue((short) 1020, inputAmount);
                            } else if (bankCursor == 1) {
                                connection.sendValue((short) 1019, inputAmount);
                            }
                        }
                        break;
                }
                // The dialog closes after every confirm, even when the checks above sent nothing.
                inputMode = false;
                break;
            // These keys delete digits until the value is 0, then the next press closes the
            // dialog: 47, then 4, then 0, then closed.
            case 16776977:
            case 16776978:
                if (inputAmount > 0) {
                    inputAmount /= 10;
                    break;
                } else {
                    inputMode = false;
                    break;
                }
            default:
                return false;
        }
        return true;
    }

    /**
     * Removes or shrinks the bag entry that matches an item record in a packet. It handles only
     * type 0 or 1, and at most one slot per call.
     */
    final void applyItemUpdate(int type, byte[] data, int offset, int end) {
        int base = offset;
        if (data != null) {
            if (type <= 1) {
                // These are two 12-byte signatures: packetSignature describes the packet item and
                // slotSignature each bag candidate. They are compared byte by byte below.
                byte[] packetSignature = new byte[12];
                byte[] slotSignature = new byte[12];
                for (int k = 0; k < 12; k++) {
                    packetSignature[k] = 0;
                    slotSignature[k] = 0;
                }

                Item cursorItem = new Item();
                // 从packet创建物品項目
                cursorItem.load(data, offset, end);

                if (itemCount > 0) {
                    // At least 36 bytes must follow the offset; otherwise the method leaves the
                    // bag unchanged. The item code is read as a short at offset+30.
                    if (base + 36 > end) return;
                    int code = GameConnection.readShort(data, offset + 30);

                    // Both signatures are built with the same second argument of 0, so packet and
                    // bag items are formatted alike before comparison.
                    cursorItem.formatDigits(packetSignature, (byte) 0);
                    for (int i = 0; i < 36; i++) {
                        // Only bag slots whose type byte equals the packet's type byte are
                        // checked.
                        if (items[i].data[0] == data[base]) {
                            switch (data[base]) {
                                case 69: {
                                    // 可叠加物品: 扣除数量, 扣完则清空该格
                                    if (code == items[i].code) {
                                        int heldCount = items[i].data[1];
                                        int usedCount = data[base + 1];
                                        int remaining = heldCount - usedCount;
                                        if (remaining <= 0) {
                                            for (int j = 0; j < 52; j++) {
                                                items[i].data[j] = 0;
                                            }
                                            itemCount--;
                                            return;
                                        }
                                        items[i].data[1] = (byte) remaining;
                                        return;
                                    }
                                    break;
                                }
                                case 65:
                                case 66:
                                case 67:
                                case 68:
                                case 71:
                                case 72:
                                case 78:
                                case 82:
                                    // Other types match when all 12 signature bytes are equal.
                                    boolean isSame = true;
                                    items[i].formatDigits(slotSignature, (byte) 0);
                                    for (int k = 0; k < 12; k++) {
                                        if (packetSignature[k] != slotSignature[k]) {
                                            isSame = false;
                                            break;
                                        }
                                    }

                                    if (isSame) {
                                        // For types other than 71, the first of the 10 equipment
                                        // slots that sameItem pairs with this bag item is cleared
                                        // as well.
                                        if (data[base] != 71) {
                                            for (int k = 0; k < 10; k++) {
                                                if (Item.sameItem(equipment[k], items[i])) {
                                                    for (int j = 0; j < 52; j++) {
                                                        equipment[k].data[j] = 0;
                                                    }
                                                    break;
                                                }
                                            }
                                        }

                                        for (int j = 0; j < 52; j++) {
                                            items[i].data[j] = 0;
                                        }
                                        // The method returns after the first removal, so duplicate
                                        // matching slots stay until another packet arrives.
                                        itemCount--;
                                        return;
                                    } else {
                                        // slotSignature is zeroed again before the next candidate slot is
                                        // formatted into it.
                                        for (int j = 0; j < 12; j++) {
                                            slotSignature[j] = 0;
                                        }
                                        break;
                                    }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the regular shop. It creates or clears the 24 shop slots, resets the count and cursor,
     * builds the buy/back popup (menu 6) and sends request 83. The list stays empty until
     * loadItems handles the reply.
     */
    public final void openItemShop() {
        if (extraItems == null) {
            extraItems = new Item[24];
            for (int i = 0; i < 24; i++) {
                extraItems[i] = new Item();
            }
        } else {
            for (int i = 0; i < 24; i++) {
                extraItems[i].clear();
            }
        }
        shopItemCount = 0;
        cursor = 0;
        buildMenu(6);
        sendCode((short) 83, (byte) 0);
        state = 8;
    }

    /**
     * Does the same as openItemShop, but uses menu 16, request 87 and state 20. drawShop reads
     * state 20 to choose its title.
     */
    public final void openBlackShop() {
        if (extraItems == null) {
            extraItems = new Item[24];
            for (int i = 0; i < 24; i++) {
                extraItems[i] = new Item();
            }
        } else {
            for (int i = 0; i < 24; i++) {
                extraItems[i].clear();
            }
        }
        shopItemCount = 0;
        cursor = 0;
        state = 20;
        buildMenu(16);
        sendCode((short) 87, (byte) 0);
    }

    /**
     * Draws one 12-cell page of the shop, the player's gold, the item count, page markers and
     * details of the item under the cursor.
     */
    private void drawShop() {
        drawBackground();
        // The grid is 6 cells of 20 px, which makes it 120 px wide, centred on screen.
        int x = (screenWidth - 120) >> 1;
        drawSlotGrid(x, 22, 14130530, 11556878, cursor);

        int pageStart = 0;
        int pageNumber = 1;
        // Cursors 12-23 show the second page: drawing starts at shop slot 12 and the page number
        // reads 2.
        if (cursor > 11) {
            pageStart = 12;
            pageNumber = 2;
        }

        UiSprites.drawBaselineString(graphics, state == 20 ? "黑店" : "商店", screenWidth >> 1, 4, 16777215, defaultFont);
        // Draws the page number, frame 3, then the fixed page total of 2 at the bottom centre.
        painter.drawNumber(graphics, (screenWidth - 24) >> 1, screenHeight - 12, pageNumber);
        painter.drawFrame(graphics, 3, ((screenWidth - 24) >> 1) + 9, screenHeight - 11);
        painter.drawNumber(graphics, ((screenWidth - 24) >> 1) + 16, screenHeight - 12, 2);

        painter.drawFrame(graphics, 12, 6, 6);
        painter.drawNumber(graphics, 16, 6, (int) world.player.gold);
        painter.drawNumber(graphics, screenWidth - 24, 6, shopItemCount);

        for (int i = 0; i < 12; i++) {
            // Column is i%6 and row is i/6. Invalid slots are left as bare grid cells.
            if (pageStart + i < 24 && extraItems[i + pageStart].isValid()) {
                extraItems[i + pageStart].draw(graphics, itemImage, x + 2 + i % 6 * 20, 24 + i / 6 % 2 * 20);
                // Stackable type-69 items also show their count from data[1].
                if (extraItems[i + pageStart].data[0] == 69) {
                    painter.drawNumber(graphics, x + i % 6 * 20 - 1, 24 + i / 6 % 4 * 20, extraItems[i + pageStart].data[1]);
                }
            }
        }

        // Frame 15 appears only on page two and frame 16 only on page one, at the top and bottom
        // of the grid's right edge.
        if (cursor > 11) {
            painter.drawFrame(graphics, 15, x + 113, 24);
        }
        if (cursor < 12) {
            painter.drawFrame(graphics, 16, x + 113, 59);
        }

        drawItemInfo(6, 68, extraItems[cursor], false, true);
        // The arrow points at the centre of the selected cell. /6%2 maps page-two cursors onto the
        // same two rows.
        painter.drawArrowRight(graphics, x + cursor % 6 * 20 + 10, 34 + cursor / 6 % 2 * 20);
    }

    /**
     * Shop key handling. It always returns true, so every key is consumed here.
     */
    private boolean handleShopKey(int key) {
        switch (key) {
            // With the popup open, the selected entry's action code is run. Otherwise the popup
            // opens with its first entry selected.
            case 100:
            case 16776965:
                if (popupOpen) {
                    popupMenu.runAction(popupMenu.codes[popupMenu.selected]);
                } else {
                    popupOpen = true;
                    popupMenu.selected = 0;
                }
                break;
            case 16776961:
                if (popupOpen) {
                    // Popup selection moves back one and stops at 0. The grid cursor moves back a
                    // row of 6 unless it is already in the first row.
                    int selected = popupMenu.selected;
                    popupMenu.selected = selected > 0 ? selected - 1 : 0;
                } else {
                    cursor = cursor > 5 ? cursor - 6 : cursor;
                }
                break;
            case 16776962:
                if (popupOpen) {
                    int selected = popupMenu.selected;
                    popupMenu.selected = selected < popupMenu.count - 1 ? selected + 1 : popupMenu.count - 1;
                } else {
                    // The cursor moves forward a row only below 18, so 14 goes to 20 (onto page
                    // two) while 20 stays put.
                    cursor = cursor < 18 ? cursor + 6 : cursor;
                }
                break;
            case 16776963:
                popupOpen = false;
                // Stops at 0. Moving from 12 to 11 switches the display back to page one.
                cursor = cursor > 0 ? cursor - 1 : cursor;
                break;
            case 16776964:
                popupOpen = false;
                cursor = cursor < 23 ? cursor + 1 : cursor;
                break;
            case 16776977:
            case 16776978:
                // The first back press closes the popup, and a second press leaves the shop by
                // setting state 5.
                if (popupOpen) {
                    popupOpen = false;
                } else {
                    state = 5;
                }
                break;
            default:
                popupOpen = false;
                break;
        }
        return true;
    }

    /**
     * Buys the item under the shop cursor when the player's gold covers parseAmount. Stackables
     * open the amount dialog; other items go straight to sendBuyRequest.
     */
    public final void buyItem() {
        if (extraItems[cursor].parseAmount() > world.player.gold) {
            showMessage("你的钱不够！");
            onNotEnoughMoney();
            popupOpen = false;
        } else {
            if (extraItems[cursor].data[0] == 69) {
                int count = 0;
                StringBuffer sb = new StringBuffer();
                int findCode = extraItems[cursor].code;

                // Only the first bag slot holding a type-69 item with the same code is counted.
                for (int i = 0; i < 36; i++) {
                    if (items[i].data[0] == 69 && findCode == items[i].code) {
                        count = items[i].data[1];
                        break;
                    }
                }

                if (count >= 99) {
                    sb.append("背包中的");
                    sb.append(extraItems[cursor].parseName());
                    sb.append("已经装满");
                    showMessage(sb.toString());
                } else {
                    // 可叠加物品: 弹出数量输入框, 上限为背包剩余容量
                    int max = 99 - count;
                    inputMode = true;
                    maxAmount = extraItems[cursor].data[1];
                    maxAmount = maxAmount > max ? max : maxAmount;
                    inputAmount = maxAmount;
                }
            } else {
                sendBuyRequest((short) cursor);
            }
        }
    }

    /**
     * 从数据包加载商品列表
     *
     * @param count  商品数量
     * @param data   物品数据
     * @param offset 偏移量
     * @param end    数据结束位置
     */
    public final void loadItems(int count, byte[] data, int offset, int end) {
        int pos = offset;
        if (extraItems == null) {
            extraItems = new Item[24];
        } else {
            for (int i = 0; i < 24; i++) {
                extraItems[i].clear();
            }
        }

        if (count == 0) {
            return;
        }

        shopItemCount = Math.min(24, count);

        for (int i = 0; i < shopItemCount; i++) {
            // The first byte of each record decides its length: 52 bytes for the listed types, 40
            // for 71 and 36 for 69. A record of types 69, 65 and 71 from offset 0 starts at 0, 36
            // and 88 and ends at 128.
            switch (data[pos]) {
                case 65:
                case 66:
                case 67:
                case 68:
                case 72:
                case 78:
                case 82:
                    // A record that would run past end stops loading. The records already read
                    // stay, and shopItemCount keeps the capped count.
                    if (pos + 52 > end) {
                        return;
                    }
                    extraItems[i].load(data, pos, 52);
                    pos += 52;
                    break;
                case 71:
                    if (pos + 40 <= end) {
                        extraItems[i].load(data, pos, 40);
                        pos += 40;
                    } else {
                        return;
                    }
                    break;
                case 69:
                    if (pos + 36 > end) {
                        return;
                    }
                    extraItems[i].load(data, pos, 36);
                    pos += 36;
                    break;
                // An unknown type byte ends loading at that point.
                default:
                    return;
            }
        }
    }

    /**
     * Asks the server to train the entry at the given pageItems row. The request is sent only
     * while getKeyLevel is positive; otherwise a message is shown.
     */
    private void trainSkill(short selected) {
        if (getKeyLevel() > 0) {
            if (pageItems[selected][0] < 255) {
                sendCode((short) 1030, (byte) pageItems[selected][0]);
            }
        } else {
            showMessage("没有内丹，不能修炼法术！");
        }
    }

    public final void consumeTimedItem() {
        for (int i = 0; i < 36; i++) {
            // Only the first type-69 item of group 26 is used. It loses one from its count, or its
            // slot is removed when it was the last one.
            if (items[i].data[0] == 69 && items[i].getGroup() == 26) {
                if (items[i].data[1] > 1) {
                    items[i].data[1]--;
                } else {
                    removeItem((short) i);
                }
                break;
            }
        }

        // The cache is refreshed after the use, so it reflects the item just consumed.
        elixirCount = getKeyLevel();
    }

    /**
     * Fills the popup for a screen index. reset runs first, so entries never pile up across calls.
     * Each code added here is what handleShopKey later passes to runAction; for example, 338002
     * is entry 2 of menu 3 with sub-type 38.
     */
    private void buildMenu(int index) {
        if (popupMenu == null) {
            popupMenu = new PopupMenu(this, null);
        }

        popupMenu.reset();

        switch (index) {
            case 3:
                // Menu 3 depends on the current menuSubtype sub-type.
                switch (menuSubtype) {
                    case 0:
                        popupMenu.add(300001, "对话");
                        popupMenu.add(300002, "攻击");
                        popupMenu.add(300003, "交易");
                        popupMenu.add(300004, "组队");
                        popupMenu.add(300005, "交友");
                        return;
                    case 2:
                        popupMenu.add(302001, "对话");
                        popupMenu.add(302002, "组队");
                        popupMenu.add(302003, "删除");
                        popupMenu.add(302004, "返回");
                        return;
                    case 3:
                        popupMenu.add(303001, "配置");
                        popupMenu.add(303002, "回城");
                        popupMenu.add(303003, "自动");
                        popupMenu.add(303005, "排行");
                        popupMenu.add(303006, "附近");
                        popupMenu.add(303007, "退出");
                        return;
                    case 4:
                        popupMenu.add(304001, "复活");
                        return;
                    case 5:
                        popupMenu.add(305001, "返回");
                        popupMenu.add(305002, "修行榜");
                        popupMenu.add(305003, "富豪榜");
                        return;
                    case 17:
                        popupMenu.add(310001, "对话");
                        popupMenu.add(317002, "仓库");
                        popupMenu.add(317003, "钱庄");
                        popupMenu.add(3170014, "黑店");
                        return;
                    case 38:
                        popupMenu.add(338001, "对话");
                        popupMenu.add(338002, "交易");
                        popupMenu.add(338003, "组队");
                        popupMenu.add(338004, "交友");
                        return;
                    case 39:
                        popupMenu.add(339001, "对话");
                        popupMenu.add(339002, "位置");
                        popupMenu.add(339003, "交友");
                        return;
                    case 10:
                        popupMenu.add(310001, "对话");
                        return;
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                        popupMenu.add(310001, "对话");
                        popupMenu.add(311002, "交易");
                        return;
                    case 15:
                    case 16:
                        popupMenu.add(310001, "对话");
                        popupMenu.add(315002, "传送");
                        popupMenu.add(315003, "合成");
                        return;
                    default:
                        // An unknown sub-type leaves the popup empty and marks menuSubtype as -1.
                        menuSubtype = -1;
                        return;
                }
            case 4:
                popupMenu.add(400001, "装备");
                popupMenu.add(400002, "卸下");
                popupMenu.add(400003, "返回");
                return;
            case 5:
                popupMenu.add(500001, "使用");
                popupMenu.add(500002, "装备");
                popupMenu.add(500003, "出售");
                popupMenu.add(500004, "丢弃");
                popupMenu.add(500005, "返回");
                return;
            case 6:
                popupMenu.add(600001, "购买");
                popupMenu.add(600002, "返回");
                return;
            case 10:
                popupMenu.add(1000001, "放上");
                popupMenu.add(1000002, "取下");
                popupMenu.add(1000003, "取消");
                popupMenu.add(1000004, "合成");
                popupMenu.add(1000005, "属性");
                popupMenu.add(1000006, "返回");
                return;
            case 11:
                popupMenu.add(1100001, "取出");
                popupMenu.add(1100002, "使用");
                popupMenu.add(1100003, "出售");
                popupMenu.add(1100004, "丢弃");
                popupMenu.add(1100005, "属性");
                popupMenu.add(1100006, "返回");
                return;
            case 12:
                // Menu 12 is the trade panel, and only sub-types 90 and 91 fill it.
                switch (menuSubtype) {
                    case 90:
                        popupMenu.add(1290001, "放上");
                        popupMenu.add(1290002, "出钱");
                        popupMenu.add(1290003, "属性");
                        popupMenu.add(1290004, "取消");
                        return;
                    case 91:
                        popupMenu.add(1291001, "取下");
                        popupMenu.add(1291002, "属性");
                        popupMenu.add(1291003, "取消");
                        return;
                    default:
                        menuSubtype = -1;
                        return;
                }
            case 16:
                popupMenu.add(1600001, "购买");
                popupMenu.add(1600002, "返回");
                return;
            case 51:
                popupMenu.add(5100001, "存入");
                popupMenu.add(5100002, "使用");
                popupMenu.add(5100003, "出售");
                popupMenu.add(5100004, "丢弃");
                popupMenu.add(5100005, "属性");
                popupMenu.add(5100006, "返回");
                break;
        }
    }

    /**
     * 绘制界面背景与边框
     */
    final void drawBackground() {
        // Nothing is drawn when painter is null.
        if (painter != null) {
            painter.fillTiled(graphics, 0, 0, screenWidth, screenHeight);
            painter.drawBorderedPanel(graphics, 0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * 绘制 2 行 × 6 列的物品格，并用红框标出选中格
     */
    final void drawSlotGrid(int baseX, int baseY, int emptyColor, int lineColor, int selectedIdx) {
        // The clip is reset to the full screen so that a clip left by earlier drawing cannot cut
        // the grid.
        graphics.setClip(0, 0, screenWidth, screenHeight);

        // Each of the 6 columns × 2 rows of 20 px cells is filled, then outlined, starting 1 px
        // below baseY.
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 2; j++) {
                graphics.setColor(emptyColor);
                graphics.fillRect(baseX + i * 20, baseY + 1 + j * 20, 20, 20);
                graphics.setColor(lineColor);
                graphics.drawRect(baseX + i * 20, baseY + 1 + j * 20, 20, 20);
            }
        }

        // A negative index skips the highlight. Index 14 maps to column 2, row 0, that is x =
        // baseX+40; the 20 px and inset 18 px rectangles together make a 2 px frame.
        if (selectedIdx >= 0) {
            graphics.setColor(16711680);
            graphics.drawRect(baseX + selectedIdx % 6 * 20, baseY + 1 + selectedIdx / 6 % 2 * 20, 20, 20);
            graphics.drawRect(baseX + selectedIdx % 6 * 20 + 1, baseY + 2 + selectedIdx / 6 % 2 * 20, 18, 18);
        }
    }

    /*
     * Runs a game screen on a MIDP Canvas that draws animated skill effects over the world view, a
     * skill-training menu and a bottom bar for picking the active skill. Effects live in a fixed pool
     * of 64 SkillEffect slots: addEffect fills a free slot, and playAllEffects orders the busy slots
     * by expiry and calls stepEffect, which draws one frame and frees the slot when its frame count
     * runs out. Skill data arrives as 12-byte records: loadLearned, learnSkill and updateSkill keep
     * the 20-row actionTable, while loadPage and updateItem keep the 12-row pageItems that drawMenu
     * shows. onCommand and handleSkillInfoKey turn key codes into cursor moves, training requests and changes
     * to the shared static state. All drawing goes through the static graphics and painter, so both
     * must be set before any draw method runs.
     */
    /*
     * Most state is per instance, but the screen size, graphics, painter, icons and state are static,
     * so every instance shares them.
     */
   /**
    * Number of filled rows in actionTable, kept between 0 and 20; learnSkill appends at this
    * index.
    */
   private byte learnedCount;
   private int selectedColumn;
   private int selectedTab;

   /**
    * Draws count cells of 20 pixels side by side from x, each filled and then outlined, and marks
    * selected with a two-pixel red border made of a 20-pixel rectangle and an inset 18-pixel one.
    * The marker column is selected % 6 and its row selected / 6 % 2, so selected 7 lands one cell
    * right on a row 20 pixels lower. A count below 1 draws nothing, and an out-of-range selected
    * draws only the cells.
    */
   final void drawCellRow(int x, int y, int fillColor, int borderColor, int count, int selected) {
      if(count >= 1) {
         for(int i = 0; i < count; ++i) {
            graphics.setColor(fillColor);
            graphics.fillRect(x + i * 20, y + 1, 20, 20);
            graphics.setColor(borderColor);
            graphics.drawRect(x + i * 20, y + 1, 20, 20);
         }

         if(selected < count && selected >= 0) {
            graphics.setColor(16711680);
            graphics.drawRect(x + selected % 6 * 20, y + 1 + selected / 6 % 2 * 20, 20, 20);
            graphics.drawRect(x + selected % 6 * 20 + 1, y + 2 + selected / 6 % 2 * 20, 18, 18);
         }

      }
   }

   // Draws the current frame of one effect and frees its slot once the effect has run out.
   private void stepEffect(int index) {
      if(this.effects == null) {
         return;
      }
      int duration = 0;
      int kind = this.effects[index].kind;
      // Only kinds 0 to 23 are drawn; the low two bits, plus 4 for kinds above 11, give the shape,
      // and kind >> 2 gives the level. Kind 13 gives shape 1 + 4 = 5 and level 3; kind 5 gives
      // shape 1 and level 1.
      if(kind <= 23 && kind >= 0) {
         int shape = (kind & 3) + (kind > 11 ? 4 : 0);
         int level = kind >> 2;
         if(level < 0) {
            return;
         }

         // The frame is read before the stored counter advances, so this call draws frame n while
         // the slot already holds n + 1, and that stored value is what the expiry test compares
         // with duration.
         int frame = this.effects[index].frame;
         ++this.effects[index].frame;
         // The direction from origin to target picks the row of the spread tables, so spread
         // patterns turn with the attack.
         byte dir = getDirection(this.effects[index].originX, this.effects[index].originY, this.effects[index].targetX, this.effects[index].targetY);
         switch(shape) {
         case 0: {
            short sprite = frameData[level % 6][frame % 10][0];
            // Tiles are 16 pixels: the target tile is scaled by << 4, shifted by the player's
            // scroll and centred on the screen. With targetX 10, player x 150 and a 176-pixel
            // screen this gives 160 - 150 + 88 = 98 before the frame offset.
            int drawX = (this.effects[index].targetX << 4) - this.world.player.x + (screenWidth >> 1) + frameData[level][frame][1];
            int drawY = (this.effects[index].targetY << 4) - this.world.player.y + (screenHeight >> 1) + frameData[level][frame][2];
            drawImage(icons[sprite], drawX, drawY, frameData[level][frame][4], frameData[level][frame][5], frameData[level][frame][3], 0);
            duration = 10;
            break;
         }
         case 1: {
            short sprite = frameData[level % 6][frame % 10][0];

            for(int k = 0; k < 5; ++k) {
               // Addition binds tighter than <<, so the spread offset is added in tiles before the
               // sum is scaled to pixels.
               int drawX = (this.effects[index].targetX + spreadX1[dir][k] << 4) - this.world.player.x + (screenWidth >> 1) + frameData[level][frame][1];
               int drawY = (this.effects[index].targetY + spreadY1[dir][k] << 4) - this.world.player.y + (screenHeight >> 1) + frameData[level][frame][2];
               drawImage(icons[sprite], drawX, drawY, frameData[level][frame][4], frameData[level][frame][5], frameData[level][frame][3], 0);
            }

            duration = 10;
            break;
         }
         case 2: {
            short sprite = frameData[level % 6][frame % 10][0];
            // Shape 2 plays two waves over 16 frames: the inner spread for frames 0 to 9 and, from
            // frame 7, the outer spread using frame - 6, so frames 7 to 9 draw both and frame 15
            // draws outer frame 9.
            if(frame < 10) {
               for(int k = 0; k < 5; ++k) {
                  int drawX = (this.effects[index].targetX + spreadX1[dir][k] << 4) - this.world.player.x + (screenWidth >> 1) + frameData[level][frame][1];
                  int drawY = (this.effects[index].targetY + spreadY1[dir][k] << 4) - this.world.player.y + (screenHeight >> 1) + frameData[level][frame][2];
                  drawImage(icons[sprite], drawX, drawY, frameData[level][frame][4], frameData[level][frame][5], frameData[level][frame][3], 0);
               }
            }

            if(frame > 6) {
               frame -= 6;

               for(int k = 0; k < 5; ++k) {
                  int drawX = (this.effects[index].targetX + spreadX2[dir][k] << 4) - this.world.player.x + (screenWidth >> 1) + frameData[level][frame][1];
                  int drawY = (this.effects[index].targetY + spreadY2[dir][k] << 4) - this.world.player.y + (screenHeight >> 1) + frameData[level][frame][2];
                  drawImage(icons[sprite], drawX, drawY, frameData[level][frame][4], frameData[level][frame][5], frameData[level][frame][3], 0);
               }
            }

            duration = 16;
            break;
         }
         case 3:
            // Same two-wave timing as shape 2, but as an 8-tile ring and then a 12-tile ring
            // around the origin, the second ring taking its sprite from the shifted frame.
            if(frame < 10) {
               short sprite = frameData[level % 6][frame % 10][0];

               for(int k = 0; k < 8; ++k) {
                  int drawX = (this.effects[index].originX + ringOffsets8[k][0] << 4) - this.world.player.x + (screenWidth >> 1) + frameData[level][frame][1];
                  int drawY = (this.effects[index].originY + ringOffsets8[k][1] << 4) - this.world.player.y + (screenHeight >> 1) + frameData[level][frame][2];
                  drawImage(icons[sprite], drawX, drawY, frameData[level][frame][4], frameData[level][frame][5], frameData[level][frame][3], 0);
               }
            }

            if(frame > 6) {
               frame -= 6;
               short sprite = frameData[level % 6][frame % 10][0];

               for(int k = 0; k < 12; ++k) {
                  int drawX = (this.effects[index].originX + ringOffsets12[k][0] << 4) - this.world.player.x + (screenWidth >> 1) + frameData[level][frame][1];
                  int drawY = (this.effects[index].originY + ringOffsets12[k][1] << 4) - this.world.player.y + (screenHeight >> 1) + frameData[level][frame][2];
                  drawImage(icons[sprite], drawX, drawY, frameData[level][frame][4], frameData[level][frame][5], frameData[level][frame][3], 0);
               }
            }

            duration = 16;
            break;
         case 4: {
            short sprite = frameData[level % 6][frame % 10][0];
            int drawX;
            int drawY;
            // For the first three frames the sprite travels from origin toward target by frame / 3
            // of the distance, then stays on the target. With origin 2 and target 5, frame 1 is at
            // 32 + 48 * 1 / 3 = 48 pixels before the scroll shift.
            if(frame < 3) {
               drawX = (this.effects[index].originX << 4) + (this.effects[index].targetX - this.effects[index].originX << 4) * frame / 3 - this.world.player.x + (screenWidth >> 1) + frameData[level][frame][1];
               drawY = (this.effects[index].originY << 4) + (this.effects[index].targetY - this.effects[index].originY << 4) * frame / 3 - this.world.player.y + (screenHeight >> 1) + frameData[level][frame][2];
            } else {
               drawX = (this.effects[index].targetX << 4) - this.world.player.x + (screenWidth >> 1) + frameData[level][frame][1];
               drawY = (this.effects[index].targetY << 4) - this.world.player.y + (screenHeight >> 1) + frameData[level][frame][2];
            }

            drawImage(icons[sprite], drawX, drawY, frameData[level][frame][4], frameData[level][frame][5], frameData[level][frame][3], 0);
            duration = 10;
            break;
         }
         case 5: {
            short sprite = frameData[level % 6][frame % 10][0];
            if(frame < 3) {
               int drawX = (this.effects[index].originX << 4) + (this.effects[index].targetX - this.effects[index].originX << 4) * frame / 3 - this.world.player.x + (screenWidth >> 1) + frameData[level][frame][1];
               int drawY = (this.effects[index].originY << 4) + (this.effects[index].targetY - this.effects[index].originY << 4) * frame / 3 - this.world.player.y + (screenHeight >> 1) + frameData[level][frame][2];
               drawImage(icons[sprite], drawX, drawY, frameData[level][frame][4], frameData[level][frame][5], frameData[level][frame][3], 0);
            } else {
               // After the three-frame flight, the step cycles from 0 to variant & 3; with variant
               // 2, frames 3, 4, 5, 6 give steps 0, 1, 2, 0, so four lines grow out from the
               // target and restart.
               int step = frame % ((this.effects[index].variant & 3) + 1);
               // Frames run up to 19 in this shape, so the table row is taken as frame % 10.
               int loopFrame = frame % 10;
               short loopSprite = frameData[level % 6][loopFrame % 10][0];

               for(int k = 0; k < 4; ++k) {
                  int drawX = (this.effects[index].targetX + lineDirs[k][0] * step << 4) - this.world.player.x + (screenWidth >> 1) + frameData[level][loopFrame][1];
                  int drawY = (this.effects[index].targetY + lineDirs[k][1] * step << 4) - this.world.player.y + (screenHeight >> 1) + frameData[level][loopFrame][2];
                  drawImage(icons[loopSprite], drawX, drawY, frameData[level][loopFrame][4], frameData[level][loopFrame][5], frameData[level][loopFrame][3], 0);
               }
            }

            duration = 20;
            break;
         }
         case 6: {
            short sprite = frameData[level % 6][frame % 10][0];
            // variant & 3 gives a radius of 0 to 3: radius 1 covers the 8 tiles around the origin,
            // radius 2 the 24 outer tiles of a 5 by 5 square, and radius 0 draws nothing because
            // only the centre remains.
            int radius = this.effects[index].variant & 3;
            int originScreenX = (this.effects[index].originX << 4) - this.world.player.x + (screenWidth >> 1);
            int originScreenY = (this.effects[index].originY << 4) - this.world.player.y + (screenHeight >> 1);

            // Fill the square around the origin, skipping the centre tile.
            for(int dx = -radius; dx <= radius; ++dx) {
               for(int dy = -radius; dy <= radius; ++dy) {
                  if(dx != 0 || dy != 0) {
                     int drawX = originScreenX + (dx << 4) + frameData[level][frame][1];
                     int drawY = originScreenY + (dy << 4) + frameData[level][frame][2];
                     drawImage(icons[sprite], drawX, drawY, frameData[level][frame][4], frameData[level][frame][5], frameData[level][frame][3], 0);
                  }
               }
            }

            duration = 10;
            break;
         }
         case 7: {
            int loopFrame = frame % 10;
            // Shape 7 cycles through centre, 8-tile ring and 12-tile ring on successive frames,
            // giving a pulse that repeats about five times over its 16 frames.
            int ring = frame % 3;
            short sprite = frameData[level % 6][loopFrame][0];
            switch(ring) {
            case 0: {
               int drawX = (this.effects[index].originX << 4) - this.world.player.x + (screenWidth >> 1) + frameData[level][loopFrame][1];
               int drawY = (this.effects[index].originY << 4) - this.world.player.y + (screenHeight >> 1) + frameData[level][loopFrame][2];
               drawImage(icons[sprite], drawX, drawY, frameData[level][loopFrame][4], frameData[level][loopFrame][5], frameData[level][loopFrame][3], 0);
               break;
            }
            case 1:
               for(int k = 0; k < 8; ++k) {
                  int drawX = (this.effects[index].originX + ringOffsets8[k][0] << 4) - this.world.player.x + (screenWidth >> 1) + frameData[level][loopFrame][1];
                  int drawY = (this.effects[index].originY + ringOffsets8[k][1] << 4) - this.world.player.y + (screenHeight >> 1) + frameData[level][loopFrame][2];
                  drawImage(icons[sprite], drawX, drawY, frameData[level][loopFrame][4], frameData[level][loopFrame][5], frameData[level][loopFrame][3], 0);
               }
               break;
            case 2:
               for(int k = 0; k < 12; ++k) {
                  int drawX = (this.effects[index].originX + ringOffsets12[k][0] << 4) - this.world.player.x + (screenWidth >> 1) + frameData[level][loopFrame][1];
                  int drawY = (this.effects[index].originY + ringOffsets12[k][1] << 4) - this.world.player.y + (screenHeight >> 1) + frameData[level][loopFrame][2];
                  drawImage(icons[sprite], drawX, drawY, frameData[level][loopFrame][4], frameData[level][loopFrame][5], frameData[level][loopFrame][3], 0);
               }
               break;
            default:
               break;
            }

            duration = 16;
            break;
         }
         default:
            break;
         }

         // Reaching the shape's duration frees the slot; kinds outside 0 to 23 return before this
         // point, so this method never frees them.
         if(this.effects[index].frame >= duration) {
            this.resetEffect(index);
         }
         return;
      }
   }

   /**
    * Collects the busy slots, sorts them by expireAt ascending and steps each one, so effects that
    * expire sooner are drawn first and later ones paint over them. The order array starts filled
    * with 255, but only its first count entries are read.
    */
   private void playAllEffects() {
      short[] order = new short[64];
      short count = 0;

      for(short i = 0; i < 64; ++i) {
         order[i] = 255;
      }

      for(short i = 0; i < 64; ++i) {
         if(this.effects[i].kind < 255) {
            order[count] = i;
            ++count;
         }
      }

      // Bubble sort the active effects by expiry time.
      if(count > 1) {
         boolean swapped = true;

         while(swapped) {
            swapped = false;

            // Each pass walks from the end toward the front and swaps neighbours that are out of
            // order; the loop repeats until a pass makes no swap, and equal expiries keep their
            // slot order.
            for(short i = (short)(count - 1); i > 0; --i) {
               if(this.effects[order[i]].expireAt < this.effects[order[i - 1]].expireAt) {
                  short tmp = order[i - 1];
                  order[i - 1] = order[i];
                  order[i] = tmp;
                  swapped = true;
               }
            }
         }
      }

      for(short i = 0; i < count; ++i) {
         short slot = order[i];
         // Kind 254 stays in the list for ordering but is not drawn.
         if(this.effects[slot].kind < 254) {
            this.stepEffect(slot);
         }
      }

   }

   /**
    * Frees all 64 slots; effects must already hold 64 SkillEffect objects.
    */
   public final void clearAllEffects() {
      for(int i = 0; i < 64; ++i) {
         this.resetEffect(i);
      }

   }

   /**
    * Puts a slot back into the free state that insertEffect looks for: kind 255 and expireAt -1,
    * with frame, variant and coordinates zeroed. Indices of 64 or more are ignored.
    */
   private void resetEffect(int index) {
      if(index < 64) {
         this.effects[index].frame = 0;
         this.effects[index].variant = 0;
         this.effects[index].kind = 255;
         this.effects[index].expireAt = -1L;
         this.effects[index].originX = 0;
         this.effects[index].targetX = 0;
         this.effects[index].originY = 0;
         this.effects[index].targetY = 0;
      }
   }

   /**
    * Inserts the effect with targetY moved one tile down; the other arguments pass through
    * unchanged.
    */
   public final void addEffect(long sourceKey, long targetKey, int kind, int originX, int originY, int targetX, int targetY, int variant) {
      this.insertEffect(sourceKey, targetKey, kind, originX, originY, targetX, targetY + 1, variant);
   }

   /**
    * Takes the first slot whose kind is 255, starts it at frame 0 and sets expireAt to clock +
    * variant * 100, so with clock 1000 and variant 3 it sorts as expiring at 1300. Kind is
    * narrowed to a byte, and the coordinates and variant to shorts.
    */
   private void insertEffect(long sourceKey, long targetKey, int kind, int originX, int originY, int targetX, int targetY, int variant) {
      int slot = 0;
      for(int i = 0; i < 64; ++i) {
         if(this.effects[i].kind == 255) {
            this.effects[i].frame = 0;
            this.effects[i].variant = (short)variant;
            this.effects[i].kind = (byte)kind;
            this.effects[i].expireAt = this.clock + variant * 100;
            this.effects[i].originX = (short)originX;
            this.effects[i].targetX = (short)targetX;
            this.effects[i].originY = (short)originY;
            this.effects[i].targetY = (short)targetY;
            return;
         }
      }

      // When no slot is free, the entry that expires first is replaced.
      long oldest = Long.MAX_VALUE;
      for(int i = 0; i < 64; ++i) {
         if(this.effects[i].expireAt < oldest) {
            oldest = this.effects[i].expireAt;
            slot = i;
         }
      }

      if(slot < 64) {
         this.effects[slot].frame = 0;
         this.effects[slot].variant = (short)variant;
         this.effects[slot].kind = (byte)kind;
         this.effects[slot].expireAt = this.clock + variant * 100;
         this.effects[slot].originX = (short)originX;
         this.effects[slot].targetX = (short)targetX;
         this.effects[slot].originY = (short)originY;
         this.effects[slot].targetY = (short)targetY;
      }

   }

   /**
    * Draws the training menu: a tiled backdrop, a panel under a strip of three tabs, four rows of
    * the selected tab's pageItems, the elixirCount value and two soft-key labels. Row r of tab t reads
    * pageItems[t * 4 + r], which matches the index onCommand passes to trainSkill.
    */
   private void drawMenu() {
      int lineHeight = fontHeight;
      // The panel starts below the tabs: 8 pixels of margin, a tab of font height plus 4, and 4
      // more, so a 12-pixel font gives 24.
      int top = 8 + lineHeight + 4;
      painter.fillTiled(graphics, 0, 0, screenWidth, screenHeight);
      UiSprites.drawBoxEdges(graphics, 3, top, screenWidth - 6, screenHeight - top - 3, -1, -1, 16777215, 3881787, -1);

      for(int row = 0; row < 4; ++row) {
         // Rows are 25 pixels tall on a 26-pixel pitch, with the first one 5 pixels below the
         // panel top.
         int rowY = top + 5 + row * 26;
         UiSprites.drawBoxEdges(graphics, 6, rowY, screenWidth - 12, 25, 6242064, 14794894, 6242064, 14794894, row == this.selectedColumn ? 11360528 : 5671606);
         if(this.pageItems[(this.selectedTab << 2) + row][0] != 255) {
            // A row whose column 1 is zero shows only its name, in grey; otherwise the name moves
            // right to make room for an icon and turns red when the row is selected.
            if(this.pageItems[(this.selectedTab << 2) + row][1] == 0) {
               UiSprites.drawColoredString(graphics, skillNames[this.pageItems[(this.selectedTab << 2) + row][0]], 8, rowY + 4, 6579300, defaultFont);
            } else {
               UiSprites.drawColoredString(graphics, skillNames[this.pageItems[(this.selectedTab << 2) + row][0]], 26, rowY + 1, row == this.selectedColumn ? 16711680 : 0, defaultFont);
               // The icon is the 16-pixel cell at x = (id + 1) * 16 in skillIconImage, so id 0
               // uses the second cell; the first cell is the plain-attack icon that drawSkillInfo
               // draws.
               drawImage(skillIconImage, 8, rowY + 4 + 16, 16, 16, this.pageItems[(this.selectedTab << 2) + row][0] + 1 << 4, 0);
            }

            painter.drawFrame(graphics, 8, 26, rowY + 16);
            painter.drawNumber(graphics, 40, rowY + 16, this.pageItems[(this.selectedTab << 2) + row][1]);
            painter.drawFrame(graphics, 34, 71, 16 + rowY);
            painter.drawNumber(graphics, 86, 16 + rowY, this.pageItems[(this.selectedTab << 2) + row][6]);
            painter.drawText(graphics, 75, 5 + rowY, "NEED");
            painter.drawFrame(graphics, 8, 100, 5 + rowY);
            painter.drawSmallNumber(graphics, 113, 5 + rowY, this.pageItems[(this.selectedTab << 2) + row][3]);
         }
      }

      // Each tab is 29 pixels wide. The white line along the panel top stops at the selected tab's
      // left edge and resumes after its right edge, leaving a gap so the selected tab looks joined
      // to the panel.
      for(int tab = 0; tab < 3; ++tab) {
         UiSprites.drawBoxEdges(graphics, 3 + tab * 29, 8, 29, lineHeight + 4, 16777215, tab == this.selectedTab ? -1 : 3881787, 16777215, 3881787, -1);
         graphics.setColor(16777215);
         graphics.drawLine(3, top, 3 + this.selectedTab * 29, top);
         graphics.drawLine(2 + (this.selectedTab + 1) * 29, top, screenWidth - 4, top);
         // The label x centres one character width in the tab, since - binds tighter than >>: with
         // a width of 12 it is 3 + 8 + tab * 29.
         UiSprites.drawColoredString(graphics, this.world.player.x == 0 ? tabLabels[tab] : tabLabelsAlt[tab], 3 + (29 - getCharWidth(defaultFont) >> 1) + tab * 29, 10, tab == this.selectedTab ? 16711680 : 0, defaultFont);
      }

      painter.drawNumber(graphics, 92, 8, this.elixirCount);
      // The left label starts at x 6 and the right one is right-aligned by subtracting two
      // character widths; both end 6 pixels above the bottom edge.
      UiSprites.drawColoredString(graphics, "升级", 6, screenHeight - 6 - lineHeight, 16777215, defaultFont);
      UiSprites.drawColoredString(graphics, "返回", screenWidth - 6 - (getCharWidth(defaultFont) << 1), screenHeight - 6 - lineHeight, 16777215, defaultFont);
      painter.drawBorderedPanel(graphics, 0, 0, screenWidth, screenHeight);
   }

   /**
    * Replaces the learned-skill table with count records of 12 bytes from offset, keeping at most
    * 20. Every row is first cleared to 255, so rows past count read as unused, and each byte is
    * stored as 0 to 255 by adding 256 to negative values.
    */
   public final void loadLearned(byte[] data, int offset, byte count) {
      int limit = Math.min(20, count);

      for(int i = 0; i < 20; ++i) {
         for(int j = 0; j < 12; ++j) {
            this.actionTable[i][j] = 255;
         }
      }

      this.learnedCount = (byte)limit;
      if(limit != 0) {
         if(data != null) {
            for(int i = 0; i < limit; ++i) {
               for(int j = 0; j < 12; ++j) {
                  short value;
                  if((value = data[offset + i * 12 + j]) < 0) {
                     value = (short)(value + 256);
                  }

                  this.actionTable[i][j] = value;
               }
            }

         }
      }
   }

   /**
    * Appends one 12-byte record at row learnedCount and announces it with a fixed prefix followed
    * by the skill's name, indexed by the first byte modulo 24. Does nothing once 20 rows are
    * filled or when data is null.
    */
   public final void learnSkill(byte[] data, int offset, byte count) {
      if(data != null && this.learnedCount < 20) {
         for(int i = 0; i < 12; ++i) {
            short value;
            if((value = data[i + offset]) < 0) {
               value = (short)(value + 256);
            }

            this.actionTable[this.learnedCount][i] = value;
         }

         StringBuffer message;
         (message = new StringBuffer()).append("\u5b66\u4f1a").append(skillNames[data[0 + offset] % 24]);
         this.showMessage(message.toString());
         // Incremented only after the row and the message are done, so the row just written is the
         // one at the old count.
         ++this.learnedCount;
      }
   }

   /**
    * Overwrites the first learned row whose id matches data[0], read as unsigned, with the 12
    * bytes at the start of data; an id that matches no row changes nothing.
    */
   public final void updateSkill(byte[] data) {
      if(data != null) {
         short id;
         if((id = data[0]) < 0) {
            id = (short)(id + 256);
         }

         for(int i = 0; i < this.learnedCount; ++i) {
            if(this.actionTable[i][0] == id) {
               for(int j = 0; j < 12; ++j) {
                  short value;
                  if((value = data[j]) < 0) {
                     value = (short)(value + 256);
                  }

                  this.actionTable[i][j] = value;
               }

               return;
            }
         }

      }
   }

   /**
    * Finds the page row whose id equals the unsigned byte at offset and overwrites that row with
    * the record. If no actionTable row carries that id yet, the record is also passed to
    * learnSkill, which adds it to the skill bar; ids not on the page are ignored.
    */
   public final void updateItem(byte[] data, int offset) {
      if(data != null) {
         boolean known = false;
         for(int i = 0; i < 12; ++i) {
            short id;
            if((id = data[offset]) < 0) {
               id = (short)(id + 256);
            }

            if(this.pageItems[i][0] == id) {
               for(int j = 0; j < 12; ++j) {
                  short value;
                  if((value = data[offset + j]) < 0) {
                     value = (short)(value + 256);
                  }

                  this.pageItems[i][j] = value;
               }

               short skillId;
               if((skillId = data[offset]) < 0) {
                  skillId = (short)(skillId + 256);
               }

               // All 20 rows are searched, not just the first learnedCount, and cleared rows hold
               // 255.
               for(int j = 0; j < 20; ++j) {
                  if(this.actionTable[j][0] == skillId) {
                     known = true;
                     break;
                  }
               }

               if(!known) {
                  this.learnSkill(data, offset, (byte)1);
                  return;
               }

               return;
            }
         }

      }
   }

   /**
    * Replaces the page with up to 12 records of 12 bytes, stored unsigned. Unlike loadLearned, a
    * count of 0 or null data leaves the old page in place; otherwise every row is cleared to 255
    * first, so rows past count read as empty.
    */
   final void loadPage(byte[] data, int offset, byte count) {
      int limit = Math.min(12, count);
      if(limit != 0) {
         if(data != null) {
            for(int i = 0; i < 12; ++i) {
               for(int j = 0; j < 12; ++j) {
                  this.pageItems[i][j] = 255;
               }
            }

            for(int i = 0; i < limit; ++i) {
               for(int j = 0; j < 12; ++j) {
                  short value;
                  if((value = data[offset + i * 12 + j]) < 0) {
                     value = (short)(value + 256);
                  }

                  this.pageItems[i][j] = value;
               }
            }

         }
      }
   }

   /**
    * Draws the skill bar 40 pixels above the bottom: six cells for the page of six slots that
    * holds activeSlot, where slot 0 is the plain attack and slot n shows actionTable row n - 1.
    * With activeSlot 8 the page base is 6, cell 2 is marked, and the cells show rows 5 to 10.
    */
   final void drawSkillInfo() {
      int top = screenHeight - 40;
      this.drawCellRow(0, top, 14130530, 11556878, 6, this.activeSlot % 6);
      int base = this.activeSlot / 6 * 6;

      for(int i = 0; i < 6; ++i) {
         if(i + base <= 20) {
            if(i + base == 0) {
               // Slot 0 always uses the first 16-pixel cell of skillIconImage; skill icons use
               // (id + 1) * 16, as in drawMenu.
               drawImage(this.skillIconImage, 3, top + 19, 16, 16, 0, 0);
            } else if(this.actionTable[i + base - 1][0] != 255) {
               int slotX = i % 6 * 20;
               drawImage(this.skillIconImage, slotX + 3, top + 19, 16, 16, this.actionTable[i + base - 1][0] + 1 << 4, 0);
            }
         }
      }

      painter.drawArrowRight(graphics, this.activeSlot % 6 * 20 + 10, top + 14);
      // The caption above the bar is a fixed label for slot 0; for other slots it is the skill's
      // name, shown only when the id indexes skillNames, so an empty row with id 255 gets no
      // caption.
      if(this.activeSlot == 0) {
         UiSprites.drawColoredString(graphics, "普通攻击", 0, top - fontHeight, 255, defaultFont);
         return;
      }

      if(this.actionTable[this.activeSlot - 1][0] < 24) {
         UiSprites.drawColoredString(graphics, skillNames[this.actionTable[this.activeSlot - 1][0]], 0, top - fontHeight, 255, defaultFont);
      }

   }

   /**
    * Moves activeSlot between 0 and learnedCount, down one step for key 16776963 and up one for
    * 16776964, and returns true for every key it handles. With no learned skills the slot is
    * forced to 0 and only 16776965 and 16776978 are handled. skillInfoOpen ends up false on every
    * path.
    */
   final boolean handleSkillInfoKey(int key) {
      if(this.learnedCount == 0) {
         this.activeSlot = 0;
         switch(key) {
         case 16776965:
         case 16776978:
            this.skillInfoOpen = false;
            return true;
         default:
            break;
         }
      } else {
         switch(key) {
         case 16776963:
            this.activeSlot = this.activeSlot > 1 ? this.activeSlot - 1 : 0;
            return true;
         case 16776964:
            this.activeSlot = this.activeSlot < this.learnedCount ? this.activeSlot + 1 : this.learnedCount;
            return true;
         case 16776965:
         case 16776978:
            this.skillInfoOpen = false;
            return true;
         default:
            break;
         }
      }

      this.skillInfoOpen = false;
      return false;
   }

   /**
    * Routes a menu command: four key codes move selectedColumn within 0 to 3 and selectedTab
    * within 0 to 2, 16776976 trains the entry under the cursor, and 100, 16776965, 16776977 and
    * 16776978 set state to 5.
    */
   private void onCommand(int command) {
      switch(command) {
      case 100:
      case 16776965:
         state = 5;
         return;
      case 16776961:
         this.selectedColumn = this.selectedColumn > 1 ? this.selectedColumn - 1 : 0;
         return;
      case 16776962:
         this.selectedColumn = this.selectedColumn < 3 ? this.selectedColumn + 1 : 3;
         return;
      case 16776963:
         this.selectedTab = this.selectedTab > 0 ? this.selectedTab - 1 : 0;
         return;
      case 16776964:
         this.selectedTab = this.selectedTab < 2 ? this.selectedTab + 1 : 2;
         return;
      case 16776976:
         // The index matches drawMenu's row layout: tab 2, row 1 gives 1 + 8 = 9.
         this.trainSkill((short)(this.selectedColumn + (this.selectedTab << 2)));
         return;
      case 16776977:
      case 16776978:
         state = 5;
         break;
      default:
         break;
      }
   }

   /**
    * elixirCount is refreshed from getKeyLevel before code 86 is forwarded, and popupOpen is cleared
    * first.
    */
   final void reload() {
      this.popupOpen = false;
      this.elixirCount = this.getKeyLevel();
      this.sendCode((short)86, (byte)0);
   }

   /**
    * Sets the shared state to 14, forwards code 1021 and then leaves bankCursor at 2.
    */
   public final void openBank() {
      state = 14;
      this.sendCode((short)1021, (byte)0);
      this.bankCursor = 2;
   }

   static {
      // There are only six icon slots, so field 0 of every frameData entry must stay between 0 and
      // 5.
      icons = new Image[6];
   }

    /*
     * Runs the canvas screens for the bank, chat, ranking board, task list, floating damage numbers
     * and automatic targeting, with the static state value choosing which screen is active. Key
     * handlers change cursor, mode and flag fields, and the draw methods paint from those same fields;
     * setting state back to 5 leaves each sub-screen. Chat goes from buildChatMenu to
     * handleChatMenuKey, which sets chatMode and the receiver, then to openChatDialog, and finally to
     * sendChatMessage, which maps the mode to a target code, cleans the text, sends it and resets the
     * buffers. The task screen needs initTaskList to allocate its twenty slots before loadTaskList
     * fills them. A few settings persist as one record in a record store.
     */
   private byte chatTarget;
   private InputForm chatDialog;
   /**
    * Holds the autoMode value from before the chat dialog opened, so resetChatInput can restore it
    * afterwards.
    */
   private boolean savedAutoMode;
   public String[] rankNames;
   /**
    * Either 0 or 1. It picks the ranking title and is the value passed to sendRankRequest.
    */
   private byte rankType;
   int taskTextScroll;
   String[] taskText;
   public static Image largeEnemyImage = null;
   public int bankBalance;
   int lockedTargetIndex;

   /**
    * The confirm keys (100 or 16776965) act on the highlighted row. Row 0 enters amount input
    * up to bankBalance, row 1 up to the player's gold, and row 2 returns to state 5. A zero
    * amount shows a message instead of entering input. Unknown keys only clear popupOpen, and
    * the method always returns true, so every key counts as handled.
    */
   private boolean handleBankKey(int key) {
      switch(key) {
      case 100:
      case 16776965:
         switch(this.bankCursor) {
         case 0:
            if (this.bankBalance > 0) {
               this.inputMode = true;
               this.maxAmount = this.bankBalance;
               this.inputAmount = 0;
               break;
            }

            this.showMessage("\u4f60\u7684\u94b1\u4e0d\u591f\uff01");
            break;
         case 1:
            if (this.world.player.gold > 0L) {
               this.inputMode = true;
               this.maxAmount = (int)this.world.player.gold;
               this.inputAmount = 0;
               break;
            }

            this.showMessage("\u4f60\u7684\u94b1\u4e0d\u591f\uff01");
            break;
         default:
            state = 5;
         }
         break;
      case 16776961:
         // Up and down clamp rather than wrap, so the cursor stops at row 0 and row 2.
         this.bankCursor = this.bankCursor > 0 ? this.bankCursor - 1 : 0;
         break;
      case 16776962:
         this.bankCursor = this.bankCursor < 2 ? this.bankCursor + 1 : 2;
         break;
      case 16776977:
      case 16776978:
         state = 5;
         break;
      default:
         this.popupOpen = false;
      }

      return true;
   }

   /**
    * Paints a centred title, two labelled number rows starting at y 25, and below them a three-row
    * menu box centred horizontally, with the arrow next to the highlighted row.
    */
   private void drawBank() {
      this.drawBackground();
      UiSprites.drawBaselineString(graphics, "\u94b1\u5e84", screenWidth >> 1, 4, 16777215, defaultFont);
      int labelX = 0;
      int boxY = 0;
      UiSprites.drawColoredString(graphics, "\u5e10\u53f7", 7, 25, 16777215, defaultFont);
      UiSprites.drawColoredString(graphics, "\u73b0\u91d1", 7, 25 + fontHeight, 16777215, defaultFont);
      if (painter != null) {
         labelX = 11 + defaultFont.stringWidth("\u5e10\u53f7");
         painter.drawFrame(graphics, 12, labelX, 29);
         painter.drawNumber(graphics, labelX + 10, 29, this.bankBalance);
         labelX = 11 + defaultFont.stringWidth("\u73b0\u91d1");
         painter.drawFrame(graphics, 12, labelX, 29 + fontHeight);
         painter.drawNumber(graphics, labelX + 10, 29 + fontHeight, (int)this.world.player.gold);
      }

      // The box is two character widths plus 16 px wide and three rows plus 8 px tall. With
      // fontHeight 12, it is 44 px tall and starts at y 29 + 24 = 53.
      int boxWidth = (getCharWidth(defaultFont) << 1) + 16;
      int boxHeight = fontHeight * 3 + 8;
      int boxX = screenWidth - boxWidth >> 1;
      boxY = 29 + (fontHeight << 1);
      // The outer rectangle is one pixel larger on every side than the inner one, so only a
      // one-pixel ring of the first colour shows as a border.
      drawFramedRect(boxX - 1, boxY - 1, boxWidth + 2, boxHeight + 2, -1, 16711680);
      drawFramedRect(boxX, boxY, boxWidth, boxHeight, 0, 16777215);
      UiSprites.drawColoredString(graphics, "\u53d6\u94b1", boxX + 8, boxY + 4, this.bankCursor == 0 ? 16711680 : 16777215, defaultFont);
      UiSprites.drawColoredString(graphics, "\u5b58\u94b1", boxX + 8, boxY + 4 + fontHeight, this.bankCursor == 1 ? 16711680 : 16777215, defaultFont);
      UiSprites.drawColoredString(graphics, "\u8fd4\u56de", boxX + 8, boxY + 4 + (fontHeight << 1), this.bankCursor == 2 ? 16711680 : 16777215, defaultFont);
      if (painter != null) {
         // The arrow's y is boxY + 12 plus one fontHeight per cursor row, lining up with the three
         // labels drawn above.
         painter.drawArrowLeft(graphics, boxX, this.bankCursor == 0 ? boxY + 12 : (this.bankCursor == 1 ? boxY + 12 + fontHeight : boxY + 12 + (fontHeight << 1)));
      }

   }

   /**
    * The list area is 96 px tall and centred vertically, minus one text line kept for the title
    * that drawChatMenu paints. With screenHeight 208 and fontHeight 12, the list starts at y 68
    * and is 84 px tall. Rows 0 to 2 are fixed, the team row and the state-5 row are optional, and
    * nearby names follow. Because the optional rows shift later indexes, handleChatMenuKey reads
    * rows 3 and 4 according to hasTeam and state.
    */
   private void buildChatMenu() {
      int lineHeight = fontHeight;
      struct.Rect2 bounds = new struct.Rect2(8, (screenHeight >> 1) - 48 + lineHeight, screenWidth - 16, 96 - lineHeight);
      if (this.chatMenu == null) {
         this.chatMenu = new MessageList(bounds, 32);
      } else {
         this.chatMenu.bounds = bounds;
      }

      this.chatMenu.addItem("\u5e7f\u64ad");
      this.chatMenu.addItem("\u8f93\u5165\u540d\u5b57");
      this.chatMenu.addItem("\u9644\u8fd1");
      if (this.hasTeam) {
         this.chatMenu.addItem("\u961f\u53cb");
      }

      if (state == 5) {
         this.chatMenu.addItem("\u804a\u5929\u5ba4");
      }

      // nearby players with short names become direct chat targets
      for(int index = 1; index < 254; ++index) {
         if (this.world.sprites[index] != null && this.world.sprites[index].visibleFlag && this.world.sprites[index].state < 2 && this.world.sprites[index].label != null && this.world.sprites[index].label.length() < 10) {
            this.chatMenu.addItem(this.world.sprites[index].label);
         }
      }

      // Marks the chat menu as open; closeChatMenu clears it.
      this.chatMenuOpen = true;
   }

   /**
    * Keys 50 or 16776961 move up, 56 or 16776962 move down, 53 or 16776965 select, and any other
    * key closes the menu. Returns false only when no menu exists.
    */
   private boolean handleChatMenuKey(int key) {
      if (this.chatMenu == null) {
         return false;
      } else {
         switch(key) {
         case KEY_NUM2:
         case 16776961:
            this.chatMenu.moveUp();
            return true;
         case KEY_NUM5:
         case 16776965:
            // A selection past the last item opens no dialog, but the menu is still closed below.
            if (this.chatMenu.selected < this.chatMenu.count) {
               switch(this.chatMenu.selected) {
               case 0:
                  this.chatMode = 4;
                  // The fixed receiver for row 0. Writing 0 at index 15 ends the text within the
                  // 16-wide receiver buffer, since a 0 character marks the end (openChatDialog
                  // treats a 0 at index 0 as empty).
                  this.chatInput.copyFrom("888", 32);
                  this.chatInput.setChar(15, 0);
                  break;
               case 1:
                  this.chatMode = 0;
                  break;
               case 2:
                  this.chatMode = 2;
                  break;
               // Row 3 is the team row when hasTeam is set. In state 5 without a team it is the
               // extra state-5 row, which closes this menu and opens showMenu. Outside state 5
               // without a team, control falls through to default, because row 3 then holds the
               // first nearby name.
               case 3:
                  if (state == 5) {
                     if (!this.hasTeam) {
                        this.closeChatMenu();
                        this.showMenu();
                        return true;
                     }

                     this.chatMode = 3;
                     break;
                  }

                  if (this.hasTeam) {
                     this.chatMode = 3;
                     break;
                  }
               // Any later row is a player name, which becomes the receiver for a direct reply in
               // mode 1.
               default:
                  this.chatMode = 1;
                  this.chatInput.copyFrom(this.chatMenu.getItemText(this.chatMenu.selected, 32), 32);
                  this.chatInput.setChar(15, 0);
                  break;
               // With both a team and state 5, row 4 is the extra state-5 row; otherwise it is a
               // player name, handled like default.
               case 4:
                  if (state == 5 && this.hasTeam) {
                     this.closeChatMenu();
                     this.showMenu();
                     return true;
                  }

                  this.chatMode = 1;
                  this.chatInput.copyFrom(this.chatMenu.getItemText(this.chatMenu.selected, 32), 32);
                  this.chatInput.setChar(15, 0);
               }

               this.openChatDialog();
            }

            this.closeChatMenu();
            return true;
         case KEY_NUM8:
         case 16776962:
            this.chatMenu.moveDown();
            return true;
         default:
            this.closeChatMenu();
            return true;
         }
      }
   }

   /**
    * Builds a two-field form. Field 0 is the receiver, pre-filled according to chatMode, and field
    * 1 is the message, pre-filled from chatMessage so unsent text carries over. The form is then
    * made the current screen.
    */
   public final void openChatDialog() {
      this.chatDialog = new InputForm(1, "\u804a\u5929");
      this.chatDialog.setCommandLabels("\u786e\u5b9a", "\u53d6\u6d88");
      switch(this.chatMode) {
      case 0:
         this.chatDialog.setField(0, "\u53d1\u9001\u5230\uff1a", "", 16, 0, false);
         break;
      case 1:
         this.chatDialog.setField(0, "\u56de\u590d", this.chatInput.charAt(0) == 0 ? "" : this.chatInput.toString(), 16, 0, false);
         break;
      case 2:
         this.chatDialog.setField(0, null, "\u9644\u8fd1", 16, 0, false);
         break;
      case 3:
         this.chatDialog.setField(0, null, "\u961f\u53cb", 16, 0, false);
         break;
      case 4:
         this.chatDialog.setField(0, null, "\u5e7f\u64ad", 16, 0, false);
      }

      this.chatDialog.setField(1, "\u4fe1\u606f\u5185\u5bb9", this.chatMessage.charAt(0) == 0 ? "" : this.chatMessage.toString(), 64, 0, false);
      this.chatDialog.addText("\u63d0\u793a\uff1a\u4e0a\u4e0b\u65b9\u5411\u952e\u9009\u62e9\u8f93\u5165\u680f\uff1b[\u786e\u5b9a]\u53d1\u9001\uff0c[\u53d6\u6d88]\u56de\u5230\u6e38\u620f");
      // autoMode is forced on while the dialog is shown. The old value is kept so resetChatInput
      // can put it back.
      this.savedAutoMode = this.autoMode;
      if (!this.autoMode) {
         this.autoMode = true;
      }

      FunDoMIDlet.setScreen(this.chatDialog);
      this.chatDialogOpen = true;
   }

   /**
    * Clearing nearbyMenuOpen and chatMenuOpen together with dropping the list means the next buildChatMenu
    * starts with an empty list rather than adding to the old items.
    */
   public final void closeChatMenu() {
      this.nearbyMenuOpen = false;
      this.chatMenuOpen = false;
      if (this.chatMenu != null) {
         this.chatMenu = null;
      }

      System.gc();
   }

   private void drawChatMenu() {
      if (this.chatMenu != null) {
         // The frame reaches 4 px beyond the list on every side, plus one fontHeight strip above
         // it for the title.
         drawFramedRect(this.chatMenu.bounds.x - 4, this.chatMenu.bounds.y - 4 - fontHeight, this.chatMenu.bounds.width + 8, this.chatMenu.bounds.height + 8 + fontHeight, 16777185, 0);
         UiSprites.drawBaselineString(graphics, "\u804a\u5929", screenWidth >> 1, this.chatMenu.bounds.y - fontHeight - 2, 0, defaultFont);
         this.chatMenu.paint(graphics);
      }

   }

   /**
    * The receiver argument is used only in mode 0, where it is cut to 16 characters and cleaned at
    * level 1. Modes 1 and 4 stop when the receiver is empty, mode 3 stops without a team, and
    * unknown modes stop; those early returns leave the buffers and dialog as they were. Otherwise
    * the message is cut to 32 characters, cleaned at level 0, sent with the target code, confirmed
    * to the player, and the input is reset.
    */
   private void sendChatMessage(String receiver, String message) {
      switch(this.chatMode) {
      case 0:
         if (receiver != null) {
            this.chatInput.copyFrom(receiver, 16);
         }

         this.sanitizeText(this.chatInput, 1);
         this.chatTarget = 0;
         break;
      case 1:
      case 4:
         if (this.chatInput.charAt(0) == 0) {
            return;
         }

         this.chatTarget = 0;
         break;
      case 2:
         this.chatTarget = 1;
         break;
      case 3:
         if (!this.hasTeam) {
            return;
         }

         this.chatTarget = 3;
         break;
      default:
         return;
      }

      if (message != null) {
         this.chatMessage.copyFrom(message, 32);
      }

      if (this.chatInput != null && this.chatMessage != null) {
         this.sanitizeText(this.chatMessage, 0);
         this.connection.sendChat(this.chatTarget, this.chatInput.toString(), this.chatMessage.toString());
         this.showMessage("\u6d88\u606f\u5df2\u53d1\u9001");
      }

      this.resetChatInput();
      this.closeMessage();
   }

   /**
    * Empties both buffers by writing 0 at index 0, the same end marker that openChatDialog tests
    * for.
    */
   public final void resetChatInput() {
      this.chatDialogOpen = false;
      this.autoMode = this.savedAutoMode;
      if (this.chatDialog != null) {
         this.chatDialog = null;
      }

      this.chatInput.setChar(0, 0);
      this.chatMessage.setChar(0, 0);
   }

   // replaces protocol separator characters (and, for level >= 1, also '!', '*', '#') with '_'
   final void sanitizeText(CharString text, int level) {
      // Null text is ignored. Replacement happens in place and never changes the length, so the
      // length is read once. For example, "a#b/c" becomes "a_b_c" at level 1 but "a#b_c" at level
      // 0.
      if (text != null) {
         int length = text.length();

         for(int index = 0; index < length; ++index) {
            if (text.charAt(index) == '/' || text.charAt(index) == '|') {
               text.setChar(index, 95);
            }

            if (level >= 1 && (text.charAt(index) == '!' || text.charAt(index) == '*' || text.charAt(index) == '#')) {
               text.setChar(index, 95);
            }
         }
      }

   }

   /**
    * Opens the store, creating it if absent, and reads record 1 only when a record exists. It
    * reads five UTF strings in exactly the order saveData writes them, so the two methods must
    * change together. Store and I/O errors are ignored, and the fields keep their earlier values.
    */
   public final void loadSavedData() {
      try {
         RecordStore store;
         if ((store = RecordStore.openRecordStore("FUNDO_MONTERNET_05", true)).getNumRecords() > 0) {
            byte[] record = store.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream input;
            exts.GameConfig.serverHost = (input = new DataInputStream(byteStream)).readUTF();
            exts.GameConfig.serverPort = input.readUTF();
            exts.GameConfig.channel = input.readUTF();
            this.accountName = input.readUTF();
            this.altName = input.readUTF();
            input.close();
         }

         store.closeRecordStore();
      } catch (RecordStoreException e) {
      } catch (IOException e) {
      }

   }

   /**
    * Writes the same five strings in the same order as loadSavedData reads them. It replaces
    * record 1 when the store has records, and otherwise adds the first record, which MIDP numbers
    * 1, so later loads find it.
    */
   public final void saveData() {
      try {
         RecordStore store = RecordStore.openRecordStore("FUNDO_MONTERNET_05", true);
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream output;
         (output = new DataOutputStream(byteStream)).writeUTF(exts.GameConfig.serverHost);
         output.writeUTF(exts.GameConfig.serverPort);
         output.writeUTF(exts.GameConfig.channel);
         output.writeUTF(this.accountName);
         output.writeUTF(this.altName);
         output.flush();
         byte[] data = byteStream.toByteArray();
         if (store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }

         output.close();
         store.closeRecordStore();
      } catch (RecordStoreException e) {
      } catch (IOException e) {
      }

   }

   /**
    * Does nothing while busy. It scans sprites 1..253 that are visible with state at least 3,
    * measuring Manhattan distance from sprite 0 and stopping early once a candidate is within 2.
    * The locked target is kept unless the new candidate is strictly closer. For example, with the
    * player at (5,5), a lock at (9,5) (distance 4) gives way to a candidate at (6,7) (distance 3).
    * Within one tile on both axes it calls actOnNearbyTarget(false); otherwise it steps toward the
    * target.
    */
   final void pickNearestTarget() {
      int bestDistance = 100000;
      int bestIndex = 0;
      long bestId = 0L;
      if (!this.busy) {
         // A locked target that has become invisible is forgotten before the scan, so it cannot
         // win the comparison below.
         if (this.lockedTargetId != 0L && !this.world.sprites[this.lockedTargetIndex].visibleFlag) {
            this.lockedTargetId = 0L;
            this.lockedTargetIndex = 0;
         }

         int index;
         for(index = 1; index < 254; ++index) {
            if (this.world.sprites[index].visibleFlag && this.world.sprites[index].state >= 3) {
               int distance;
               if ((distance = GameUtil.abs(this.world.sprites[0].startX - this.world.sprites[index].startX) + GameUtil.abs(this.world.sprites[0].startY - this.world.sprites[index].startY)) < bestDistance) {
                  bestDistance = distance;
                  bestIndex = index;
                  bestId = this.world.sprites[index].unitId;
                  if (bestDistance <= 2) {
                     break;
                  }
               }
            }
         }

         // bestId comes from unitId, and 0 means no candidate, so the player just steps in the
         // facing direction and the chase target is cleared.
         if (bestId == 0L) {
            this.connection.tryMove((byte)this.world.player.facing);
            this.lastTarget = null;
         } else {
            if (bestId != this.lockedTargetId) {
               if (this.lockedTargetId != 0L) {
                  index = this.lockedTargetIndex;
                  int currentDistance;
                  if ((currentDistance = GameUtil.abs(this.world.sprites[0].startX - this.world.sprites[index].startX) + GameUtil.abs(this.world.sprites[0].startY - this.world.sprites[index].startY)) > bestDistance) {
                     this.lockedTargetId = bestId;
                     this.lockedTargetIndex = bestIndex;
                  }
               } else {
                  this.lockedTargetId = bestId;
                  this.lockedTargetIndex = bestIndex;
               }
            }

            this.lastTarget = this.world.sprites[this.lockedTargetIndex];
            byte direction = getDirection(this.world.sprites[0].startX, this.world.sprites[0].startY, this.world.sprites[this.lockedTargetIndex].startX, this.world.sprites[this.lockedTargetIndex].startY);
            if (GameUtil.abs(this.world.sprites[0].startX - this.world.sprites[this.lockedTargetIndex].startX) < 2 && GameUtil.abs(this.world.sprites[0].startY - this.world.sprites[this.lockedTargetIndex].startY) < 2) {
               this.actOnNearbyTarget(false);
            } else {
               this.connection.tryMove(direction);
            }
         }
      }
   }

   /**
    * Acts only while not busy and while the target is visible and its state is not 2; otherwise it
    * drops the target and clears autoAvailable. Slot 0 uses action id 254, and any other slot uses
    * actionTable. If acting on the target's tile fails, it retries on the tile next to the player
    * in that direction when the target is adjacent, and otherwise moves one step toward it.
    */
   final void chaseTarget() {
      if (!this.busy) {
         byte direction;
         short actionId;
         if (this.lastTarget != null && this.lastTarget.visibleFlag && this.lastTarget.state != 2) {
            direction = getDirection(this.world.player.startX, this.world.player.startY, this.lastTarget.startX, this.lastTarget.startY);
            actionId = this.activeSlot == 0 ? 254 : this.actionTable[this.activeSlot - 1][0];
            if (!this.tryMoveOrAttack(actionId, this.lastTarget.startX, this.lastTarget.startY, direction)) {
               if (GameUtil.abs(this.world.player.startX - this.lastTarget.startX) < 2 && GameUtil.abs(this.world.player.startY - this.lastTarget.startY) < 2) {
                  this.tryMoveOrAttack(actionId, this.world.player.startX + dirDx[direction], this.world.player.startY + dirDy[direction], direction);
               } else {
                  this.connection.tryMove(direction);
               }
            }
         } else {
            this.lastTarget = null;
            this.autoAvailable = false;
         }
      }
   }

   /**
    * Each slot is shown for 2000 ms after shownAt, as long as it has digits. The number is centred
    * at half the screen width and rises one pixel per paint. With 3 digits and centerX 120, left
    * is 110 and the digits land at 110, 118 and 126.
    */
   private void drawDamagePopups() {
      long now = System.currentTimeMillis();
      int centerX = screenWidth >> 1;

      for(int slot = 0; slot < 4; ++slot) {
         if (now - this.damagePopups[slot].shownAt < 2000L && this.damagePopups[slot].digitCount > 0) {
            int left = centerX - (this.damagePopups[slot].digitCount << 2) + 2;
            short top = this.damagePopups[slot].posY;
            painter.drawFrame(graphics, 6, left - 8, top - 8);
            painter.drawFrame(graphics, 0, left - 8, top);

            for(int digit = 0; digit < this.damagePopups[slot].digitCount; ++digit) {
               // Digit index d is drawn at left + (count - d - 1) * 8, so the most significant
               // digit comes first. The glyph is cut from uiImage at x = digit * 8 as an 8x7 cell.
               UiSprites.drawClipped(graphics, painter.uiImage, left + (this.damagePopups[slot].digitCount - digit - 1 << 3), top, 8, 7, 0 + (this.damagePopups[slot].digits[digit] << 3), 0);
            }

            this.damagePopups[slot].posY--;
         }
      }

   }

   /**
    * Zero values are ignored. It takes the first slot that has been idle for more than 2100 ms, or
    * overwrites slot 0 when all four are recent. The value is split into eight decimal digits with
    * the least significant at index 0, so only the last eight digits are kept. digitCount is one
    * more than the highest nonzero index; for example, 4050 gives digits[3] = 4 and a count of 4.
    */
   public final void addDamagePopup(long value) {
      if (value != 0L) {
         long now = System.currentTimeMillis();

         int slot;
         for(slot = 0; slot < 4 && now - this.damagePopups[slot].shownAt <= 2100L; ++slot) {
         }

         if (slot > 3) {
            slot = 0;
         }

         this.damagePopups[slot].shownAt = now;
         this.damagePopups[slot].digits[7] = (byte)((int)(value / 10000000L % 10L));
         this.damagePopups[slot].digits[6] = (byte)((int)(value / 1000000L % 10L));
         this.damagePopups[slot].digits[5] = (byte)((int)(value / 100000L % 10L));
         this.damagePopups[slot].digits[4] = (byte)((int)(value / 10000L % 10L));
         this.damagePopups[slot].digits[3] = (byte)((int)(value / 1000L % 10L));
         this.damagePopups[slot].digits[2] = (byte)((int)(value / 100L % 10L));
         this.damagePopups[slot].digits[1] = (byte)((int)(value / 10L % 10L));
         this.damagePopups[slot].digits[0] = (byte)((int)(value % 10L));
         this.damagePopups[slot].digitCount = 0;

         for(int digit = 7; digit >= 0; --digit) {
            if (this.damagePopups[slot].digits[digit] > 0) {
               this.damagePopups[slot].digitCount = (short)(digit + 1);
               break;
            }
         }

         this.damagePopups[slot].posY = (short)((screenHeight >> 1) - 24);
         // Large maximums are shifted down 8 or 16 bits before scaling current against max into
         // 0..32 steps, which keeps current * 32 small; Math.max(1, ...) avoids dividing by zero.
         int shift = 0;
         if (this.world.player.stats.expNext > 16777216L) {
            shift = 16;
         } else if (this.world.player.stats.expNext > 65536L) {
            shift = 8;
         }

         Math.min(32L, (this.world.player.stats.exp >> shift) * 32L / Math.max(1L, this.world.player.stats.expNext >> shift));
      }

   }

   /**
    * Sets menuSubtype to 5, rebuilds menu 3 and asks for a repaint.
    */
   public final void enterBattle() {
      this.menuSubtype = 5;
      this.buildMenu(3);
      this.popupOpen = true;
   }

   /**
    * Does nothing without a connection. Otherwise it sends type 0 and opens the ranking screen
    * (state 11) at the first row; requestRichRank does the same with type 1.
    */
   public final void requestNormalRank() {
      if (this.connection != null) {
         this.rankType = 0;
         this.connection.sendRankRequest(this.rankType);
         state = 11;
         this.rankCursor = 0;
      }

   }

   public final void requestRichRank() {
      if (this.connection != null) {
         this.rankType = 1;
         this.connection.sendRankRequest(this.rankType);
         state = 11;
         this.rankCursor = 0;
      }

   }

   /**
    * Shows 20 entries page by page, with rowsPerPage = (screenHeight - 25) / fontHeight. With
    * height 208 and fontHeight 14, that gives 13 rows, a remainder of 7 and 2 pages, so cursor 15
    * shows entries 14 to 20. rankNames must hold at least 20 slots. The selected row is framed,
    * uses the large system font, and has up and down arrows except at the first and last entries.
    */
   private void drawRankBoard() {
      painter.fillTiled(graphics, 0, 0, screenWidth, screenHeight);
      int rowHeight = fontHeight;
      int rowsPerPage = (screenHeight - 25) / rowHeight;
      int remainder = 20 % rowsPerPage;
      int pageCount = 20 / rowsPerPage + (remainder > 0 ? 1 : 0);
      graphics.setColor(16777215);
      graphics.setFont(defaultFont);
      graphics.drawString(this.rankType == 0 ? "\u4fee\u884c\u699c" : "\u5bcc\u8c6a\u699c", screenWidth >> 1, 4 + defaultFont.getBaselinePosition(), Graphics.BASELINE | Graphics.HCENTER);
      if (this.rankNames != null) {
         int page = this.rankCursor / rowsPerPage;
         int first = page * rowsPerPage;
         int rows;
         if (page == pageCount - 1) {
            rows = remainder == 0 ? rowsPerPage : remainder;
         } else {
            rows = rowsPerPage;
         }

         for(int index = first; index < first + rows; ++index) {
            StringBuffer line;
            (line = new StringBuffer()).append(index + 1).append(". ");
            if (this.rankNames[index] != null) {
               line.append(this.rankNames[index]);
            }

            int rowY = 23 + (index - first) * rowHeight;
            if (index == this.rankCursor) {
               drawFramedRect(3, rowY, screenWidth - 6, rowHeight + 4, 11360528, 16777215);
               if (painter != null) {
                  if (index != 0) {
                     painter.drawFrame(graphics, 15, screenWidth - 16, rowY + 2);
                  }

                  if (index != 19) {
                     painter.drawFrame(graphics, 16, screenWidth - 16, rowY + (rowHeight - 3));
                  }
               }
            }

            UiSprites.drawColoredString(graphics, line.toString(), 5, index == this.rankCursor ? rowY : rowY + 2, index == this.rankCursor ? GameUtil.DEFAULT_COLOR : 16777215, index == this.rankCursor ? Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE) : defaultFont);
         }

         if (painter != null) {
            painter.drawNumber(graphics, screenWidth - 47, 6, this.rankCursor + 1);
            painter.drawFrame(graphics, 3, screenWidth - 31, 6);
            painter.drawNumber(graphics, screenWidth - 23, 6, 20);
         }
      }

      painter.drawBorderedPanel(graphics, 0, 0, screenWidth, screenHeight);
   }

   /**
    * The keys 16776977 and 16776978 return to state 5. Otherwise Canvas.UP (1) and Canvas.DOWN (6)
    * move the cursor with wrap-around, so going up from 0 reaches 19.
    */
   private void handleRankKey(int key, int action) {
      if (key != 16776978 && key != 16776977) {
         switch(action) {
         case UP:
            this.rankCursor = (--this.rankCursor + 20) % 20;
            break;
         case DOWN:
            this.rankCursor = ++this.rankCursor % 20;
         }
      } else {
         state = 5;
      }

   }

   /**
    * Switches to state 19 and clears the count, selection and overlay. It allocates twenty empty
    * slots before forwarding code 3552, so loadTaskList always has slots to fill.
    */
   private void initTaskList() {
      state = 19;
      this.taskCount = 0;
      this.taskCursor = 0;
      this.taskDetailShown = false;
      this.taskText = null;
      this.taskSlots = new struct.TaskSlot[20];

      for(int index = 0; index < 20; ++index) {
         this.taskSlots[index] = new struct.TaskSlot();
      }

      this.sendCode((short)3552, (byte)0);
   }

   /**
    * Rows are paged by a computed rowsPerPage, and the page shown starts at taskCursor rounded down
    * to a multiple of it. The "n / total" counter shows the position only when tasks exist. An
    * overlay whose text is missing is simply turned off, so the list shows again.
    */
   private void drawTaskList() {
      this.drawBackground();
      UiSprites.drawBaselineString(graphics, "\u4efb\u52a1", screenWidth >> 1, 4, 16777215, defaultFont);
      UiSprites.drawColoredString(graphics, "\u5220\u9664\u4efb\u52a1", 6, screenHeight - 4 - fontHeight, 16777215, defaultFont);
      UiSprites.drawColoredString(graphics, "\u8fd4\u56de", screenWidth - 6 - defaultFont.stringWidth("\u8fd4\u56de"), screenHeight - 4 - fontHeight, 16777215, defaultFont);
      if (painter != null) {
         if (this.taskCount > 0) {
            painter.drawNumber(graphics, screenWidth - 47, 6, this.taskCursor + 1);
            painter.drawFrame(graphics, 3, screenWidth - 31, 6);
         }

         painter.drawNumber(graphics, screenWidth - 23, 6, this.taskCount);
      }

      if (this.taskCount > 0) {
         // The rows fit the height between the title and the bottom labels.
         int rowsPerPage = (screenHeight - 32 - fontHeight) / fontHeight;
         int first = this.taskCursor / rowsPerPage * rowsPerPage;

         for(int row = 0; row < rowsPerPage; ++row) {
            int index;
            if ((index = first + row) >= this.taskCount) {
               break;
            }

            if (index == this.taskCursor) {
               drawFramedRect(3, 23 + row * fontHeight, screenWidth - 6, fontHeight + 4, 11360528, 16777215);
               if (painter != null) {
                  if (index != 0) {
                     painter.drawFrame(graphics, 15, screenWidth - 16, 23 + row * fontHeight + 2);
                  }

                  if (index != this.taskCount - 1) {
                     painter.drawFrame(graphics, 16, screenWidth - 16, 23 + row * fontHeight + (fontHeight - 3));
                  }
               }
            }

            if (this.taskSlots[index].text != null) {
               UiSprites.drawColoredString(graphics, this.taskSlots[index].text, 8, (index == this.taskCursor ? 23 : 25) + row * fontHeight, index == this.taskCursor ? 16711680 : 16777215, index == this.taskCursor ? Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE) : defaultFont);
            }
         }
      }

      if (this.taskDetailShown) {
         if (this.taskText != null) {
            drawFramedRect(6, 6, screenWidth - 12, screenHeight - 12, 16777215, 0);

            for(int line = 0; line < this.taskText.length; ++line) {
               if (this.taskText[line] != null && painter != null) {
                  UiSprites.drawColoredString(graphics, this.taskText[line], 10, 10 + line * fontHeight, 0, defaultFont);
               }
            }
         } else {
            this.taskDetailShown = false;
         }
      }

   }

   /**
    * Confirm closes the overlay or sends code 3553 with the selected id, and key 16776976 does the
    * same with code 3554. A slot id of 0 means empty, so nothing is sent. Up scrolls overlay text
    * or moves the selection with wrap, while down moves only when no overlay is shown. The back
    * keys close the overlay first and only then return to state 5. Always returns true.
    */
   private boolean handleTaskKey(int key) {
      switch(key) {
      case 100:
      case 16776965:
         if (this.taskDetailShown) {
            this.taskDetailShown = false;
         } else if (this.taskSlots[this.taskCursor].id != 0L) {
            this.connection.sendValue((short)3553, (int)this.taskSlots[this.taskCursor].id);
         }
         break;
      case 16776961:
         if (this.taskDetailShown) {
            this.taskTextScroll = this.taskTextScroll > 0 ? this.taskTextScroll - 1 : 0;
            break;
         } else if (this.taskCount > 0) {
            this.taskCursor = (--this.taskCursor + this.taskCount) % this.taskCount;
            break;
         }
         break;
      case 16776962:
         if (!this.taskDetailShown && this.taskCount > 0) {
            this.taskCursor = ++this.taskCursor % this.taskCount;
            break;
         }
         break;
      case 16776976:
         if (this.taskDetailShown) {
            this.taskDetailShown = false;
         } else if (this.taskSlots[this.taskCursor].id != 0L) {
            this.connection.sendValue((short)3554, (int)this.taskSlots[this.taskCursor].id);
         }
         break;
      case 16776977:
      case 16776978:
         if (this.taskDetailShown) {
            this.taskDetailShown = false;
            break;
         }

         state = 5;
         this.taskText = null;
         break;
      default:
         return true;
      }

      return true;
   }

   /**
    * Drops the last two bytes, splits the rest on '/' (47), and for each part reads the leading
    * number as the id and the text from index 2 onwards. The count is capped at the number of
    * slots, so initTaskList must run first. Slots past the new count keep old contents but stay
    * hidden, because taskCount bounds the list.
    */
   public final void loadTaskList(byte[] data, int length) {
      if (data != null && length > 0) {
         CharString[] parts;
         int count = (parts = new CharString(data, 0, length - 2).split(47)).length;
         if (count > this.taskSlots.length) {
            count = this.taskSlots.length;
         }

         for(int index = 0; index < count; ++index) {
            this.taskSlots[index].id = parts[index].toLong();
            this.taskSlots[index].text = parts[index].toStringFrom(2);
         }

         this.taskCount = count;
         System.gc();
      }

   }

   /**
    * Removes the "%need" placeholder, wraps the text to screenWidth - 20 and turns the overlay on;
    * a null description changes nothing.
    */
   public final void showTaskText(String description) {
      if (description != null) {
         this.taskText = CharString.wrapText(CharString.replace(description, "%need", ""), defaultFont, screenWidth - 20, 0);
         this.taskDetailShown = true;
      }

   }

   /**
    * Builds the id from two bytes, low byte first, then clears the first slot with that id after
    * showing a message with its text. taskCount is unchanged, so the cleared slot stays in the
    * list without text.
    */
   public final void removeTask(byte[] data, int length) {
      if (data != null && length >= 2) {
         long taskId = GameConnection.readShort(data, 0);

         for(int index = 0; index < 20; ++index) {
            if (this.taskSlots[index].id == taskId) {
               StringBuffer message;
               (message = new StringBuffer()).append("\u5df2\u653e\u5f03\u6267\u884c\u4efb\u52a1:").append(this.taskSlots[index].text);
               this.showMessage(message.toString());
               this.taskSlots[index].id = 0L;
               this.taskSlots[index].text = null;
               break;
            }
         }

      }
   }

    /*
     * Runs the game's main canvas: it draws the friend list with its name dialog, the storage-and-bag
     * screen, and the options screen, and it handles keys for those screens and for the login and
     * role-creation forms. The integer `state` chooses which screen is live, for example 21 for
     * storage, 22 for role creation, 23 for options and 25 for login, and the key handlers move
     * between them by setting it. Item moves between bag and storage are sent to the server first and
     * recorded in `mapData`; the local slots only change when the matching reply handler runs.
     * Option bits live in `configFlags`, are read from a record store, and are sent to the server when
     * they change.
     */
	public static boolean statusFlag;
	public boolean waiting;
	public boolean menuOpen;
	public String[] messages;
	private exts.TextInput passwordInput;
	/**
	 * Step of the active form, 0 to 2: the first field, the second field, then confirm.
	 */
	public int formStep;
	public String account;
	public String password;
	boolean damageVisible;
	private boolean autoItemEnabled;
	private boolean autoSkillEnabled;
	struct.SkillEffect[] skillEffects;
	public int skillCount;
	public MessageList listView;
	boolean nameDialogOpen;
	private byte roleOption;
	public String roleName;
	public boolean showDetail;
	/**
	 * Number of occupied storageItems entries; onUseResult decrements it when a storage slot is emptied.
	 */
	public int storageCount;
	/**
	 * Secondary item store of 24 slots, used when a request's source is 1.
	 */
	public Item[] storageItems;
	private long savedConfig;
	private int configPage;
	private int configCursor;
	public boolean loading;

	private void drawFriendList() {
		if (!friendListOpen) {
			// Draws nothing unless the friend screen has been turned on by its key handler.
			return;
		}
		int h = fontHeight;
		if (painter != null) {
			painter.fillTiled(graphics, 0, 0, screenWidth, screenHeight);
			painter.drawBorderedPanel(graphics, 0, 0, screenWidth, screenHeight);
		}
		int selected = friendList.selected;
		// Number of rows that fit between the title area and the footer text.
		int rowsPerPage = (screenHeight - 54) / h;
		int first;
		// Keeps the selection near the middle once it passes half a page, e.g. height 208 and row
		// 14 give 11 rows, and selection 8 gives a first row of 4 and a last row of 14.
		if (friendList.selected > (rowsPerPage >> 1)) {
			first = ((friendList.selected - (rowsPerPage >> 1)) + 1);
		} else {
			first = 0;
		}
		int last = (friendList.selected + (rowsPerPage >> 1)) + 1;
		// The list holds 32 entries, so the last drawn index is capped at 32 and the loop below
		// also skips index 32.
		if (last > 32) {
			last = 32;
		} else {
			if (friendList.selected > (rowsPerPage >> 1)) {
				last = ((friendList.selected + (rowsPerPage >> 1)) + 1);
			} else {
				last = rowsPerPage;
			}
		}
		for (int index = first; index <= last; index++) {
			if (index < 32) {
				int y = 25 + (index - first) * h;
				if (index == selected) {
					drawFramedRect(3, y - 2, screenWidth - 6, h + 4, 11360528, 16777215);
					if (painter != null) {
						// The two scroll frames are left off at the very first and last entries,
						// where no scrolling is possible in that direction.
						if (index != 0) {
							painter.drawFrame(graphics, 15, screenWidth - 16, y);
						}
						if (index != 31) {
							painter.drawFrame(graphics, 16, screenWidth - 16, y + h - 5);
						}
					}
				}
				int textColor;
				// Entries with a zero player id get a different text colour from entries with a
				// known id.
				if (friendList.entries[index].playerId == 0L) {
					textColor = 255;
				} else {
					textColor = 16711680;
				}
				if (friendList.entries[index].name != null) {
					UiSprites.drawColoredString(graphics, friendList.entries[index].name, 7, y, textColor, defaultFont);
				}
			}
		}
		UiSprites.drawColoredString(graphics, "输入名字", 8, screenHeight - 6 - h, 16711680, defaultFont);
		// The input dialog is drawn over the list, centred, 120 wide and three rows plus padding
		// tall.
		if (nameDialogOpen) {
			int boxHeight = h * 3 + 16;
			int y = screenHeight - boxHeight >> 1;
			int x;
			drawFramedRect(x = screenWidth - 120 >> 1, y, 120, boxHeight, 0, 16777215);
			UiSprites.drawBaselineString(graphics, "输入名字", screenWidth >> 1, y + 2, 16711680, defaultFont);
			drawFramedRect(x + 4, y + 2 + h, 112, h + 4, 16777215, -1);
			if (inputText != null) {
				UiSprites.drawColoredString(graphics, inputText, x + 6, y + 4 + h, 255, defaultFont);
			}
			UiSprites.drawBaselineString(graphics, "编辑 确定 取消", screenWidth >> 1, y + boxHeight - h, 16711680, defaultFont);
		}
	}

	private boolean handleFriendKey(int key) {
		// While the name dialog is open it takes every key, so the list below never sees them.
		if (nameDialogOpen) {
			switch (key) {
			case 16776965:
				// Reports whether the add worked, then falls through to the close case so the
				// dialog shuts either way.
				showMessage(friendList.add(inputText) ? "添加好友成功" : "添加好友失败");
				// closes the dialog as well
			case 16776977:
			case 16776978:
				nameDialogOpen = false;
				break;
			case 16776976:
				if (inputText == null) {
					inputText = "";
				}
				// Opens the text editor with a 32-character limit, mode 1, and hands it this
				// canvas; empty text is used instead of null.
				FunDoMIDlet.setScreen(new InputDialog(inputText, 32, this, (byte) 1));
				break;
			default:
				break;
			}
			return true;
		}
		if (friendList != null) {
			if (popupOpen) {
				return popupMenu.handleKey(key);
			}
			switch (key) {
			case 100:
			case 16776965:
				// The action menu only opens for a slot that has a name.
				if (friendList.entries[friendList.selected].name != null) {
					menuSubtype = 2;
					buildMenu(3);
					popupOpen = true;
				}
				return true;
			case 16776961:
				// Moves the selection back, never below 0; a selection of 1 also lands on 0.
				friendList.selected = ((friendList.selected > 1) ? (friendList.selected - 1) : 0);
				return true;
			case 16776962:
				friendList.selected = ((friendList.selected < 31) ? (friendList.selected + 1) : 31);
				return true;
			case 16776976:
				nameDialogOpen = true;
				return true;
			default:
				break;
			}
		}
		// Any key not handled above, or any key when there is no friend list, closes the friend
		// screen.
		friendListOpen = false;
		return true;
	}

	public final void setInputText(String inputText) {
		// Null leaves the current dialog text as it was.
		if (inputText != null) {
			this.inputText = inputText;
		}
	}

	private void handleRoleKey(int key) {
		switch (key) {
		case 16776963:
		case 16776978:
			// On the login form (state 25) this key deletes a character from the field of the
			// current step; step 2 has no field.
			if (state == 25) {
				switch (formStep) {
				case 0:
					if (accountField != null) {
						accountField.deleteChar();
						return;
					}
					return;
				case 1:
					if (passwordInput != null) {
						passwordInput.deleteChar();
						return;
					}
					return;
				case 2:
					return;
				default:
					return;
				}
			}
			if ((formStep == 1) && (key == 16776963)) {
				// Cycles the option between 0 and 1 backwards: from 0, (-1 + 2) % 2 gives 1; from
				// 1, (0 + 2) % 2 gives 0.
				roleOption = ((byte) ((((--roleOption + 2) % 2))));
				return;
			}
			break;
		case 16776964:
			if ((state == 22) && (formStep == 1)) {
				roleOption = ((byte) (++roleOption % 2));
				return;
			}
			break;
		case 16776965:
			if (state == 22) {
				if (formStep == 0) {
					FunDoMIDlet.setScreen(new InputDialog(roleName, 16, this, (byte) 2));
					return;
				}
				if (formStep == 1) {
					roleOption = ((byte) (++roleOption % 2));
					return;
				}
			}
			break;
		case 16776976:
			// Steps the form back one stage; from step 0 it leaves the form, restores the previous
			// state and drops both text fields.
			switch (formStep) {
			case 0:
				state = pendingAction;
				selectedIndex = 0;
				if (accountField != null) {
					accountField = null;
				}
				if (passwordInput != null) {
					passwordInput = null;
				}
				System.gc();
				return;
			case 1:
				formStep = 0;
				return;
			case 2:
				formStep = 1;
				return;
			default:
				return;
			}
		case 16776977:
			switch (formStep) {
			case 0:
				if (state == 25) {
					// An empty account keeps the form on step 0 and shows a message.
					account = accountField.getText().toString();
					if ((account != null) && (account.length() > 0)) {
						// Login mode 0 reuses `password` with a 6-character limit; other modes
						// prefill `altName` with a 16-character limit.
						if (accountFormMode == 0) {
							passwordInput = new exts.TextInput(6, password, (byte) 1, false);
						} else {
							passwordInput = new exts.TextInput(16, altName, (byte) 1, false);
						}
						passwordInput.setFocused(true);
						formStep = 1;
						return;
					}
					showMessage("帐号不能为空");
					return;
				}
				if ((roleName != null) && (roleName.length() > 0)) {
					formStep = 1;
					return;
				}
				showMessage("角色名不能为空");
				return;
			case 1:
				if (state == 25) {
					password = passwordInput.getText().toString();
					if ((password != null) && (password.length() > 0)) {
						formStep = 2;
						return;
					}
					showMessage("密码不能为空");
					return;
				}
				formStep = 2;
				return;
			case 2:
				// Step 2 on the login form starts the login; the last argument is true only for
				// login mode 0.
				if (state == 25) {
					if (accountFormMode == 0) {
						// A new account gets a generated role and enters the world at once: the
						// role list (20004) asks connectServer for step 2, and state 28 shows the account.
						nameGenerator = new NameGenerator();
						inGame = true;
						connectStep = -1;
						tryLogin(account, password, true, true);
						return;
					}
					tryLogin(account, password, true, false);
					return;
				}
				// On the role form, step 2 creates the role with `roleOption` passed twice, waits
				// one second, then logs in under the new name.
				state = 2;

				connection.sendCreateRole(roleName, roleOption, roleOption);

				sleepFor(1000L);

				connection.login(roleName);
				return;
			default:
				return;
			}
		default:
			// Other keys go to the focused login field, or on the role form open the name editor
			// (step 0) or cycle the option (step 1).
			if (state == 25) {
				switch (formStep) {
				case 0:
					if (accountField != null) {
						accountField.pressKey(key);
						return;
					}
					return;
				case 1:
					if (passwordInput != null) {
						passwordInput.pressKey(key);
						return;
					}
					return;
				case 2:
					return;
				default:
					return;
				}
			} else {
				if (formStep == 0) {
					FunDoMIDlet.setScreen(new InputDialog(roleName, 16, this, (byte) 2));
					return;
				}
				if (formStep == 1) {
					if (key == KEY_NUM4) {
						roleOption = ((byte) (((--roleOption + 2) % 2)));
						return;
					}
					if (key == KEY_NUM6) {
						roleOption = ((byte) (++roleOption % 2));
						return;
					}
				}
			}
			break;
		}
	}

	/**
	 * Resets the role form to an empty name, option 0 and its first step, and switches to the
	 * role-creation state.
	 */
	public final void resetRoleForm() {
		roleOption = 0;
		roleName = "";
		state = 22;
		formStep = 0;
	}

	public final void confirmDeleteRole() {
		// Asks for confirmation only for slots 0 to 2 whose status is 0, and only while no delete
		// is pending (`lastSelected` is 255).
		if (selectedIndex < 3) {
			if (heroInfos[selectedIndex].status == 0) {
				if (lastSelected == 255) {
					StringBuffer sb;
					(sb = new StringBuffer()).append("删除角色").append(heroInfos[selectedIndex].name).append("？");
					showDialog(sb.toString(), (byte) 3, (byte) 1, -1, screenWidth);
				}
			}
		}
	}

	public final void onDeleteRoleResult(byte result) {
		// A result of 0 is a failure and leaves `lastSelected` untouched.
		if (!((result != 0))) {
			showDialog("删除角色失败！", (byte) 2, (byte) -1, -1, 128);
		} else {
			showDialog("删除角色成功！", (byte) 2, (byte) -1, -1, 128);
			// On success the slot is emptied and `lastSelected` goes back to 255 so another delete
			// can be asked for.
			if (lastSelected < 3) {
				heroInfos[lastSelected].status = 0;
				heroInfos[lastSelected] = null;
				lastSelected = 255;
			}
		}
	}

	public final void setRoleName(String roleName) {
		// Null leaves the current role name as it was.
		if (roleName != null) {
			this.roleName = roleName;
		}
	}

	public final void openStorage() {
		// Enters the storage screen and sends request 85; the storage contents come later through
		// `parseStorageItems`.
		state = 21;
		sendCode((short) 85, (byte) 0);
		storageFocused = true;
		// The 24 storage slots are created once and then reused; `parseStorageItems` clears them
		// before refilling.
		if (storageItems == null) {
			storageItems = new Item[24];
			for (int i = 0; i < 24; i++) {
				if (storageItems[i] == null) {
					storageItems[i] = new Item();
				}
			}
		}
		buildMenu(11);
		inventoryCursor = 0;
		storageCursor = 0;
		showDetail = false;
	}

	private void drawBag() {
		getCharWidth(defaultFont);
		int charHeight = fontHeight;
		drawBackground();
		int x = screenWidth - 120 >> 1;
		// Both grids are 6 by 2; only the focused grid gets a cursor index, the other gets -1.
		drawSlotGrid(x, 13, GameUtil.packRgb(0, 30, 0), GameUtil.packRgb(176, 255, 14), storageFocused ? storageCursor : -1);
		drawSlotGrid(x, 66, GameUtil.packRgb(215, 157, 98), GameUtil.packRgb(176, 88, 14), storageFocused ? -1 : inventoryCursor);
		int offset;
		int tabNum;
		// Storage shows 12 of its 24 slots: a cursor past 11 shows page 2, starting at slot 12.
		if (storageCursor > 11) {
			offset = 12;
			tabNum = 2;
		} else {
			offset = 0;
			tabNum = 1;
		}

		if (painter != null) {
			painter.drawNumber(graphics, x + 92, 6, tabNum);
			painter.drawFrame(graphics, 3, x + 101, 7);
			painter.drawNumber(graphics, x + 108, 6, 2);
		}

		for (int slot = 0; slot < 12; slot++) {
			if (slot + offset < 24) {
				if (storageItems[slot + offset].isValid()) {
					// Slot i is drawn at column i % 6 and row (i / 6) & 1, 20 pixels apart, e.g.
					// displayed slot 8 at column 2, row 1.
					storageItems[slot + offset].draw(graphics,
									 itemImage, x + 2 + slot % 6 * 20, 15 + (slot / 6 & 0x1) * 20);
					// Items of type 69 also show their count, taken from data[1].
					if (storageItems[slot + offset].data[0] == 69) {
						if (painter != null) {
							painter.drawNumber(graphics, x + slot % 6 * 20 - 1, 15 + (slot / 6 & 0x3) * 20, storageItems[slot + offset].data[1]);
						}
					}
				}
			}
		}

		// The bag shows 12 of its 36 slots on one of three pages, e.g. cursor 30 shows page 3 from
		// slot 24.
		if (inventoryCursor > 23) {
			offset = 24;
			tabNum = 3;
		} else if (inventoryCursor > 11) {
			offset = 12;
			tabNum = 2;
		} else {
			offset = 0;
			tabNum = 1;
		}
		if (painter != null) {
			painter.drawNumber(graphics, x + 92, 107, tabNum);
			painter.drawFrame(graphics, 3, x + 101, 108);
			painter.drawNumber(graphics, x + 108, 107, 3);
			painter.drawNumber(graphics, 35, 59, itemCount);
			painter.drawNumber(graphics, 35, 6, storageCount);
		}
		UiSprites.drawColoredString(graphics, "仓库", 6, 4, 16777215, defaultFont);
		UiSprites.drawColoredString(graphics, "背包", 6, 56, 16777215, defaultFont);
		for (int slot = 0; slot < 12; slot++) {
			if (slot + offset < 36) {
				if (items[slot + offset].data[0] != 0) {
					items[slot + offset].draw(graphics,
									 itemImage, x + 2 + slot % 6 * 20, 68 + (slot / 6 & 0x1) * 20);
					if (items[slot + offset].data[0] == 69) {
						if (painter != null) {
							painter.drawNumber(graphics, x + slot % 6 * 20 - 1, 68 + (slot / 6 & 0x3) * 20, items[slot + offset].data[1]);
						}
					} else if (items[slot + offset].data[0] != 71) {
						if (canEquip(slot + offset)) {
							painter.drawLetter(graphics, x + 14 + slot % 6 * 20, 78 + (slot / 6 & 0x1) * 20, 'E');
						}
					}
				}
			}
		}

		if (storageCursor > 11) {
			painter.drawFrame(graphics, 15, x + 113, 13);
		}
		if (storageCursor < 12) {
			painter.drawFrame(graphics, 16, x + 113, 48);
		}
		if (inventoryCursor > 11) {
			painter.drawFrame(graphics, 15, x + 113, 66);
		}
		if (inventoryCursor < 24) {
			painter.drawFrame(graphics, 16, x + 113, 101);
		}
		if (storageFocused) {
			int cursorX = x + storageCursor % 6 * 20 + 4;
			int cursorY = 23 + (storageCursor / 6 & 0x1) * 20;
			painter.drawArrowRight(graphics, cursorX + 6 + 4, cursorY + 2);
			if ((storageItems[storageCursor] != null) && (storageItems[storageCursor].name != null)) {
				int nameWidth = defaultFont.stringWidth(storageItems[storageCursor].name) + 4;
				// The name tooltip is moved left so it ends at the screen edge, and placed above
				// the cursor when it would pass the bottom.
				if (cursorX + nameWidth > screenWidth) {
					cursorX = screenWidth - nameWidth;
				}
				if (cursorY + charHeight + 14 > screenHeight) {
					cursorY = screenHeight - charHeight - 4;
				} else {
					cursorY += 10;
				}
				drawFramedRect(cursorX + 6, cursorY + 6, nameWidth, charHeight + 4, GameUtil.packRgb(32, 32, 64), 0);
				drawItemName(cursorX + 8, cursorY + 8, storageItems[storageCursor]);
			}
		} else {
			int cursorX = x + inventoryCursor % 6 * 20 + 4;
			int cursorY = 76 + (inventoryCursor / 6 & 0x1) * 20;
			painter.drawArrowRight(graphics, cursorX + 6 + 4, cursorY + 2);
			if ((items[inventoryCursor] != null) && (items[inventoryCursor].name != null)) {
				int nameWidth = defaultFont.stringWidth(items[inventoryCursor].name) + 4;
				if (cursorX + nameWidth > screenWidth) {
					cursorX = screenWidth - nameWidth;
				}
				if (cursorY + charHeight + 14 > screenHeight) {
					cursorY = screenHeight - charHeight - 4;
				} else {
					cursorY += 10;
				}
				drawItemName(cursorX + 8, cursorY + 8, items[inventoryCursor]);
			}
		}
		if (showDetail) {
			// The detail panel shows the item under whichever cursor has focus.
			drawItemInfo(6, screenHeight - 41 + 1, storageFocused ? storageItems[storageCursor] : items[inventoryCursor], true, false);
		}
	}

	// asks the server to move a bag slot into storage
	final void moveToStorage(int slot) {
		// Refuses a new move while a bag-to-storage transfer (slot below 36) is younger than 10
		// seconds.
		byte[] request = new byte[12];
		long currentTimeMillis = System.currentTimeMillis();
		if ((mapData.slot < 36) && ((currentTimeMillis - mapData.sentAt) < 10000L)) {
			return;
		}
		if (slot > 35) {
			return;
		}
		if (items[slot].data[0] == 0) {
			return;
		}
		byte amount = 0;
		// Only a type-69 stack can move part of itself, and only for an amount from 1 to 99; any
		// other case sends 0.
		if ((items[slot].data[0] == 69) && (inputAmount > 0) && (inputAmount < 100)) {
			amount = (byte) inputAmount;
		}
		items[slot].formatDigits(request, amount);
		// A zero first byte means no request was built, so nothing is recorded or sent.
		if (request[0] != 0) {
			mapData.sentAt = System.currentTimeMillis();
			mapData.slot = slot;
			mapData.amount = amount;
			mapData.source = 0;
			// Opcode 1016 marks this as a store move, so only `applyStoreReply` acts on the reply.
			mapData.opcode = 1016;
			connection.sendStore(request);
		}
	}

	// asks the server to move a storage slot into the bag
	final void moveToBag(int slot) {
		byte[] request = new byte[12];
		long currentTimeMillis = System.currentTimeMillis();
		// Same 10-second guard as the store move, here keyed on a storage slot below 24.
		if ((mapData.slot < 24) && ((currentTimeMillis - mapData.sentAt) < 10000L)) {
			return;
		}
		if (slot > 23) {
			return;
		}
		if (storageItems[slot].data[0] == 0) {
			return;
		}
		byte amount = 0;
		if ((storageItems[slot].data[0] == 69) && (inputAmount > 0) && (inputAmount < 100)) {
			amount = (byte) inputAmount;
		}
		storageItems[slot].formatDigits(request, amount);
		if (request[0] != 0) {
			mapData.sentAt = System.currentTimeMillis();
			mapData.slot = slot;
			mapData.amount = amount;
			mapData.source = 1;
			// Opcode 1017 marks this as a take move, so only `applyBagReply` acts on the reply.
			mapData.opcode = 1017;

			connection.sendTakeOut(request);
		}
	}

	final void applyStoreReply() {
		// Ignores the reply unless the pending move is a store move.
		if (mapData.opcode != 1016) {
			return;
		}
		// Also does nothing but reset when storage already has 24 items.
		if ((mapData.slot < 36) && (storageCount < 24)) {
			int freeSlot;
			// Finds the first empty storage slot; 24 means none.
			for (freeSlot = 0; (freeSlot < 24) && (storageItems[freeSlot].data[0] != 0); ++freeSlot) {
			}
			if (freeSlot < 24) {
				byte count = items[mapData.slot].data[1];
				// Splits a type-69 stack when fewer than its count were moved, e.g. 3 from 10
				// leaves 7 in the bag and a copy with 3 in storage.
				if ((items[mapData.slot].data[0] == 69) && (mapData.amount < count)) {
					// only part of the stack moves
					storageItems[freeSlot].load(items[mapData.slot].data, 0, 52);
					storageItems[freeSlot].data[1] = (byte) mapData.amount;
					items[mapData.slot].data[1] -= (byte) mapData.amount;
					storageCount++;
					storageCursor = freeSlot;
				} else {
					storageItems[freeSlot].load(items[mapData.slot].data, 0, 52);
					items[mapData.slot].clear();
					storageCount++;
					itemCount--;
					storageCursor = freeSlot;
				}
			}
		}
		// Always ends by resetting the pending move, so the 10-second guard in `moveToStorage` no
		// longer applies.
		mapData.sentAt = 0L;
		mapData.slot = 65535;
		mapData.opcode = 0;
		mapData.source = 0;
		mapData.amount = 0;
	}

	final void applyBagReply() {
		// Ignores the reply unless the pending move is a take move.
		if (mapData.opcode != 1017) {
			return;
		}
		// Bag has 36 slots, so a full bag only resets the pending move.
		if ((mapData.slot < 24) && (itemCount < 36)) {
			int freeSlot;
			for (freeSlot = 0; (freeSlot < 36) && (items[freeSlot].data[0] != 0); ++freeSlot) {
			}
			if (freeSlot < 36) {
				byte count = storageItems[mapData.slot].data[1];
				// Splits a type-69 stack the same way as a store, here leaving the rest in
				// storage.
				if ((storageItems[mapData.slot].data[0] == 69) && (mapData.amount < count)) {
					// only part of the stack moves
					items[freeSlot].load(storageItems[mapData.slot].data, 0, 52);
					items[freeSlot].data[1] = (byte) mapData.amount;
					storageItems[mapData.slot].data[1] -= (byte) mapData.amount;
					itemCount++;
					inventoryCursor = freeSlot;
				} else {
					items[freeSlot].load(storageItems[mapData.slot].data, 0, 52);
					storageItems[mapData.slot].clear();
					storageCount--;
					itemCount++;
					inventoryCursor = freeSlot;
				}
			}
		}
		// Resets the pending move so `moveToBag` can send again at once.
		mapData.sentAt = 0L;
		mapData.slot = 65535;
		mapData.opcode = 0;
		mapData.source = 0;
		mapData.amount = 0;
	}

	/**
	 * Refills the 24 storage slots from a reply buffer, reading records from offset up to the end
	 * index end.
	 */
	final void parseStorageItems(int count, final byte[] data, int offset, final int end) {
		int pos = offset;
		// Does nothing until `openStorage` has created the slots.
		if (storageItems == null) {
			return;
		}
		for (int slot = 0; slot < 24; ++slot) {
			storageItems[slot].clear();
		}
		// At most 24 records are read, whatever count the reply claims.
		storageCount = Math.min(24, count);
		if (count == 0) {
			return;
		}
		for (int index = 0; index < storageCount; ++index) {
			// The first byte of each record sets its size: 52 bytes for the listed equipment
			// types, 36 for 69 and 40 for 71.
			switch (data[pos]) {
			case 65:
			case 66:
			case 67:
			case 68:
			case 72:
			case 78:
			case 82:
				// A record that would run past the end, or an unknown type byte, stops parsing and
				// leaves later slots cleared.
				if (pos + 52 > end) {
					return;
				}
				// For these types only the first 50 of the 52 bytes are loaded.
				storageItems[index].load(data, pos, 50);
				pos += 52;
				break;
			case 69:
				if (pos + 36 > end) {
					return;
				}
				storageItems[index].load(data, pos, 36);
				pos += 36;
				break;
			case 71:
				if (pos + 40 > end) {
					return;
				}
				storageItems[index].load(data, pos, 40);
				pos += 40;
				break;
			default:
				return;
			}
		}
	}

	private boolean handleBagKey(int key) {
		// An open detail panel is closed by any key but 16776977; key 16776978 is used up just
		// closing it.
		if (showDetail && key != 16776977) {
			showDetail = false;
			if (key == 16776978) {
				return true;
			}
		}
		if (popupOpen) {
			if (popupMenu != null) {
				// An open menu gets the key; a menu flag with no menu is just cleared.
				return popupMenu.handleKey(key);
			}
			popupOpen = false;
		}
		switch (key) {
		case KEY_STAR:
		case 16776976:
			toggleBagFocus();
			break;
		case 16776961:
			if (storageFocused) {
				storageCursor = ((storageCursor > 5) ? (storageCursor - 6) : storageCursor);
				break;
			}
			// Moving up from the top bag row moves focus to the storage grid.
			if (inventoryCursor < 6) {
				toggleBagFocus();
				break;
			}
			inventoryCursor = ((inventoryCursor > 5) ? (inventoryCursor - 6) : inventoryCursor);
			break;
		case 16776962:
			if (storageFocused) {
				// Moving down from the bottom storage row moves focus to the bag grid.
				if (storageCursor > 17) {
					toggleBagFocus();
					break;
				}
				storageCursor = ((storageCursor < 18) ? (storageCursor + 6) : storageCursor);
				break;
			}
			inventoryCursor = ((inventoryCursor < 30) ? (inventoryCursor + 6) : inventoryCursor);
			break;
		case 16776963:
			popupOpen = false;
			if (storageFocused) {
				// Left and right moves stay within 0 to 23 for storage and 0 to 35 for the bag.
				storageCursor = ((storageCursor > 0) ? (storageCursor - 1) : storageCursor);
				break;
			}
			inventoryCursor = ((inventoryCursor > 0) ? (inventoryCursor - 1) : inventoryCursor);
			break;
		case 16776964:
			popupOpen = false;
			if (storageFocused) {
				storageCursor = ((storageCursor < 23) ? (storageCursor + 1) : storageCursor);
				break;
			}
			inventoryCursor = ((inventoryCursor < 35) ? (inventoryCursor + 1) : inventoryCursor);
			break;
		case 16776965:
			popupOpen = true;
			popupMenu.selected = 0;
			break;
		case 16776977:
		case 16776978:
			// These keys leave the storage screen for state 5.
			state = 5;
			break;
		default:
			popupOpen = false;
			break;
		}
		return true;
	}

	private void toggleBagFocus() {
		// Rebuilds the action menu to match the new focus, 11 for storage and 51 for the bag, and
		// closes any open menu.
		storageFocused = !storageFocused;
		popupOpen = false;
		if (storageFocused) {
			buildMenu(11);
			return;
		}
		buildMenu(51);
	}

	private void loadConfigFlags() {
		try {
			RecordStore recordStore;
			// Reads a long from the first record when one exists; the store is created if missing.
			if ((recordStore = RecordStore.openRecordStore("FUNDOCONFIG", true)).getNumRecords() > 0) {
				byte[] record = recordStore.getRecord(1);
				ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
				        record);
				DataInputStream dataInputStream = new DataInputStream(
				        byteArrayInputStream);
				configFlags = dataInputStream.readLong();
				dataInputStream.close();
				recordStore.closeRecordStore();
			}
		} catch (Exception ex) {
		}
		autoMusic = ((configFlags & 0x8L) > 0L);
		autoItemEnabled = ((configFlags & 0x10L) > 0L);
		autoSkillEnabled = ((configFlags & 0x20L) > 0L);
	}

	public final void openConfig() {
		state = 23;
		// Keeps the value from before loading so the exit key can tell whether anything changed.
		savedConfig = configFlags;
		loadConfigFlags();
		configPage = 0;
	}

	private void drawConfig() {
		drawBackground();
		UiSprites.drawBaselineString(graphics, "配置", screenWidth >> 1, 4, 16777215, defaultFont);
		int rowCount = configLabels.length;
		for (int i = 0; i < rowCount; ++i) {
			// Each page covers four bits, so the bit for row i is i + page * 4.
			int bit = i + (configPage << 2);
			int rowY = 25 + (fontHeight + 4) * i;
			if (i == configCursor) {
				drawFramedRect(3, rowY - 2, screenWidth - 6, fontHeight + 4, 11360528, 16777215);
			}
			drawFramedRect(7, rowY, 12, 12, -1, 16777215);
			// A set bit draws the check frame in that row's box.
			if ((configFlags >> bit & 1L) > 0L) {
				if (painter != null) {
					painter.drawFrame(graphics, 4, 8, rowY + 3);
				}
			}

			UiSprites.drawColoredString(graphics, configLabels[i], 8 + 13, rowY, 16777215, defaultFont);
		}
	}

	private boolean handleConfigKey(int key) {
		int length = configLabels.length;
		switch (key) {
		case 16776961:
			// The cursor wraps in both directions, e.g. from 0 up to the last label.
			configCursor = ((--configCursor + length) % length);
			break;
		case 16776962:
			configCursor = (++configCursor % length);
			break;
		case 16776965:
		case 16776976: {
			// Toggles the bit under the cursor, e.g. cursor 1 on page 0 flips bit 1 (mask 2).
			int bit = configCursor + (configPage << 2);
			int mask = 1 << bit;
			int current = (int) (configFlags & mask);
			// Bit 2 cannot be switched on before level 8; switching it off is always allowed.
			if (bit == 2 && current == 0 && world.player.stats.level < 8) {
				showMessage("8级前不能开PK模式");
				return true;
			}
			final int keepMask = ~current;
			int newBit;
			// A set bit is cleared and a clear bit is set, all other bits staying as they were.
			if (current > 0) {
				newBit = 0;
			} else {
				newBit = mask;
			}
			configFlags = (configFlags & keepMask | newBit);
			return true;
		}
		case 16776977:
		case 16776978:
			// Only a changed value is saved, applied to the sound flags, and sent to the server
			// with code 3640.
			if (savedConfig != configFlags) {
				saveConfig();
				autoItemEnabled = ((configFlags & 0x10L) > 0L);
				autoSkillEnabled = ((configFlags & 0x20L) > 0L);
				autoMusic = ((configFlags & 0x8L) > 0L);
				if (autoMusic) {
					// Turning sound on creates the player once and sets state 0; turning it off
					// sets state 2 and drops the player.
					if (gameMusic == null) {
						gameMusic = new Connection("/8f.MID");
					}
					gameMusic.control((byte) 0);
				} else if (gameMusic != null) {
					gameMusic.control((byte) 2);
					gameMusic = null;
				}
				connection.sendLong((short) 3640, configFlags);
				// Any current music is stopped and dropped after a change.
				if (titleMusic != null) {
					titleMusic.control((byte) 2);
					titleMusic = null;
				}
			}
			// Both exit keys return to state 5, changed or not.
			state = 5;
			return true;
		default:
			break;
		}
		return true;
	}

    /*
     * Game screen for a MIDP client that turns map taps and key codes into server requests and draws
     * the modal windows those requests open. A tap on a map tile scans the 254 sprite slots in
     * world.sprites, then either sends a move or attack through tryMoveOrAttack or opens a context
     * menu through buildMenu. NPC talk runs as a loop: interactTarget records the target and sends a
     * request, showMenuText or showPromptOptions shows the reply in the shared ScrollText overlay, and
     * handleDigitKey sends the chosen line back to the same tile. replyState, overlay and talkOverlayOpen
     * are shared by these steps, so the steps must run in that order; clearDialogState resets all
     * three. Teleport, emote and craft windows each pair a draw method with a key handler that edits a
     * cursor field.
     */
    /*
     * Graphics, screen size, fonts, painter and state are static, so every instance and every drawing
     * helper works through the same shared Graphics.
     */

    public static Image[] extraImages = new Image[2];
    public int auxValue;
    public int auxLimit;
    public int auxStep;
    public int listOffset = 0;
    public CharString shortText = new CharString(16);
    public CharString longText = new CharString(32);

    /**
     * Clearing cursorLabel here means that leaving edit mode also removes any tooltip.
     */
    private void setEditing(boolean flag) {
        cursorVisible = flag;
        cursorLabel = null;
    }

    /**
     * Only in-bounds tiles are handled; an off-map tap returns with nothing changed. The first
     * visible sprite whose start tile matches decides the outcome by its state. States above 2
     * always get an immediate move or attack. States 0 and 1 do so only when flags has bit 4;
     * otherwise a sprite with untargetable set is passed over, and any other opens the menu. State 2
     * always opens the menu. If no sprite matches, edit mode is left. drawOrLongPress is not read.
     */
    private void onTileTapped(int x, int y, boolean drawOrLongPress) {
        if (x >= 0 && y >= 0 && x < tileMap.mapWidth && y < tileMap.mapHeight) {
            for (int i = 0; i < 254; i++) {
                if (world.sprites[i] != null && world.sprites[i].visibleFlag
                        && world.sprites[i].startX == x && world.sprites[i].startY == y) {
                    switch (world.sprites[i].state) {
                        case 0:
                        case 1:
                            if ((configFlags & 4L) > 0L) {
                                autoAvailable = true;
                                lastAutoTime = System.currentTimeMillis();
                                lastTarget = world.sprites[i];
                                // lastTarget, lastAutoTime and autoAvailable are set before the
                                // request so that later code sees which sprite was targeted and
                                // when.
                                tryMoveOrAttack(activeSlot == 0 ? (short)254 : actionTable[activeSlot - 1][0], world.sprites[i].startX, world.sprites[i].startY, (short)0);
                                setEditing(false);
                                return;
                            }
                            if (world.sprites[i].untargetable) {
                                // Skips to the next slot, so another sprite on the same tile can
                                // still take the tap.
                                continue;
                            }
                            break;
                        case 2:
                            break;
                        default:
                            autoAvailable = true;
                            lastAutoTime = System.currentTimeMillis();
                            lastTarget = world.sprites[i];
                            tryMoveOrAttack(activeSlot == 0 ? (short)254 : actionTable[activeSlot - 1][0], world.sprites[i].startX, world.sprites[i].startY, (short)0);
                            setEditing(false);
                            return;
                    }
                    // open the menu for this sprite
                    lastTarget = world.sprites[i];
                    if (world.sprites[i].state == 2) {
                        // The low three bits of menuType give phases 10 to 17: menuType 13 gives 13 & 7
                        // = 5, so menuSubtype is 15.
                        menuSubtype = 10 + (lastTarget.menuType & 7);
                    } else {
                        menuSubtype = 0;
                    }
                    buildMenu(3);
                    popupOpen = true;
                    return;
                }
            }
            setEditing(false);
            return;
        }
    }

    /**
     * tooltipKind comes from getTileText: 0 for a sprite label, 1 for a map cell name, and only
     * cell names are checked for a colour digit.
     */
    private void drawTooltip() {
        if (cursorLabel == null) {
            return;
        }
        int color = 0;
        if (tooltipKind == 1) {
            int lastChar = cursorLabel.length() - 1;
            char ch = cursorLabel.charAt(lastChar);
            // a trailing digit picks the label colour
            if (ch < 255 && ch >= '0') {
                if (ch < 58) {
                    color = colorTable[(ch - 48) % 10];
                }
            }
        }
        // The box is the label width plus 2 px and one line plus 2 px high, set 32 px above the
        // bottom edge; the text is drawn 1 px inside it.
        drawFramedRect(0, screenHeight - 32 - fontHeight, 2 + defaultFont.stringWidth(cursorLabel), fontHeight + 2, 16777215, 16711680);
        UiSprites.drawColoredString(graphics, cursorLabel, 1, screenHeight - 31 - fontHeight, color, defaultFont);
    }

    /**
     * maxLength is a maximum length: a label longer than it gives null, not a cut string. Sprites are
     * checked before map cells, so a sprite hides a cell on the same tile. Each lookup stops at
     * the first match, even when that match is too long. tooltipKind and cursorLabel are reset on
     * every call.
     */
    private String getTileText(int x, int y, int maxLength) {
        tooltipKind = 0;
        cursorLabel = null;
        if (x >= 0 && y >= 0 && x < tileMap.mapWidth && y < tileMap.mapHeight) {
            for (int index = 0; index < 254; index++) {
                if (world.sprites[index] != null && world.sprites[index].visibleFlag
                        && world.sprites[index].startX == x && world.sprites[index].startY == y) {
                    String result = world.sprites[index].label;
                    if (result.length() <= maxLength) {
                        return result;
                    }
                    return null;
                }
            }
            for (int j = 0; j < 254; j++) {
                // All 254 cell entries are read directly, so every slot must hold an object.
                if (tileMap.cells[j].x == x && tileMap.cells[j].y == y) {
                    String result = tileMap.cells[j].label;
                    if (result.length() <= maxLength) {
                        tooltipKind = 1;
                        return result;
                    }
                    return null;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Replaces a stored inventory item when an incoming record matches it. The record is parsed
     * into a scratch Item, and its 12 formatted digit bytes are compared with those of each stored
     * item of the same type. Types 69 and 71 end the search at once. Types in the listed group are
     * replaced only on a digit match, together with any equipment entry that equals the old item.
     * Nothing changes when the inventory count is zero or fewer than 36 bytes remain.
     */
    final void applyMessage(byte[] data, int offset, int len) {
        int pos;
        if (data == null) {
            return;
        }
        pos = offset;
        byte[] newDigits = new byte[12];
        byte[] heldDigits = new byte[12];
        if (itemCount > 0) {
            // pos still equals offset, so this needs 36 bytes between offset and len.
            if (pos + 36 > len) return;
            Item item = new Item();
            item.load(data, offset, len);
            item.formatDigits(newDigits, (byte)0);
            for (int i = 0; i < 36; ++i) {
                if (items[i].data[0] != data[pos]) continue;
                switch (data[pos]) {
                    case 65: case 66: case 67: case 68: case 72: case 78: case 82: {
                        boolean sameDigits = true;
                        items[i].formatDigits(heldDigits, (byte)0);
                        for (int k = 0; k < 12; ++k) {
                            if (newDigits[k] != heldDigits[k]) {
                                sameDigits = false;
                                break;
                            }
                        }
                        if (sameDigits) {
                            if (data[pos] != 71) {
                                for (int k = 0; k < 10; ++k) {
                                    // Equipment is matched before items[i] is overwritten, because
                                    // the match uses the old item's bytes.
                                    if (!Item.regionEquals(this.equipment[k].data, items[i].data, 0, 52)) continue;
                                    this.equipment[k].load(data, offset, len);
                                    break;
                                }
                            }
                            items[i].load(data, offset, len);
                            return;
                        }
                        // heldDigits is zeroed so the next candidate's digits are compared from a
                        // clean buffer.
                        for (int k = 0; k < 12; ++k) {
                            heldDigits[k] = 0;
                        }
                        break;
                    }
                    case 69:
                    case 71:
                        return;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Tile of the NPC that replies go to; interactTarget sets it and every handleDigitKey send
     * reuses it.
     */
    private int replyX; private int replyY;
    /**
     * 0 means no reply is pending, 1 means a numbered record list from showMenuText, and 2 or more
     * counts option rounds from showPromptOptions.
     */
    private byte replyState;
    private CharString[] optionLines;
    private long[] recordValues;

    /**
     * Builds the party-invitation question with partyInviterName as the inviter's name, and asks only when
     * a name is set and dialogBox exists.
     */
    public final void askJoinParty() {
        if (partyInviterName.length() > 0 && dialogBox != null) {
            StringBuffer buf;

            buf = new StringBuffer();
            buf.append(partyInviterName);
            buf.append("邀请你加入队伍，是否应邀？");
            showDialog(buf.toString(), (byte)0, (byte)3, -1, screenWidth);
        }
    }

    public final void interactTarget() {
        // Only a visible sprite in state 2 can be talked to. Without a connection nothing is sent
        // and the reply tile stays unchanged.
        if (lastTarget != null && lastTarget.visibleFlag && lastTarget.state == 2) {
            if (connection != null) {
                connection.sendTalk(0, lastTarget.startX, lastTarget.startY, (byte)0, (byte)0, null, 0);
                replyX = lastTarget.startX;
                replyY = lastTarget.startY;
                replyState = 0;
            }
        }
    }

    public final void clearDialogState() {
        replyState = 0;

        talkOverlayOpen = false;

        // Releasing and nulling the overlay makes the next talk screen build a new ScrollText.
        if (this.overlay != null) {
            this.overlay.hide();
            this.overlay.release();
        }
        this.overlay = null;
    }

    /**
     * The record is split on '/' (code 47). Each part gives a number via toLong and display text
     * from index 2 on. Numbers go into recordValues, where unused slots hold -1, and texts are
     * joined with spaces into the overlay. Setting replyState to 1 makes the digit keys send
     * recordValues[slot]. offset is not read. A NullPointerException is logged and leaves whatever
     * state was set before it.
     */
    public final void showMenuText(byte[] data, int offset) {
        int count;

        try {
            if (data == null) {
                return;
            }
            CharString[] parts;

            parts = new CharString(data).split(47);

            count = parts.length;
            recordValues = new long[10];

            for (int slot = 0; slot < 10; slot++) {
                recordValues[slot] = -1L;
            }

            StringBuffer sb = new StringBuffer();
            for (int index = 0; index < count; index++) {
                recordValues[index] = parts[index].toLong();
                sb.append(parts[index].toStringFrom(2));
                sb.append(" ");
            }

            if (overlay == null) {
                overlay = new ScrollText(null, 1, defaultFont);
            }
            overlay.show(sb.toString(), '|', true, 16777215);

            talkOverlayOpen = true;
            replyState = 1;
            System.gc();
            return;
        } catch (NullPointerException e) {
            e.printStackTrace();
            System.out.println("NullPointer 001");
            return;
        }
    }

    /**
     * The first '/'-terminated segment is a prompt whose placeholders fillTemplate fills in; each
     * later segment becomes a numbered option. Scanning stops at (width >> 1) - 1 characters or
     * after 9 options. Each option's text is also kept in optionLines for handleDigitKey.
     * replyState goes from 0 to 2 and otherwise rises by 1, so repeated prompts count rounds.
     */
    public final void showPromptOptions(byte[] data, int width) {
        CharString text;
        CharString option, numbered, prompt, filledPrompt;
        int pos;
        int limit;
        int optionCount;
        int optionRead;
        int promptLength;

        try {
            if (data == null)
                return;
            text = new CharString(data);
            option = new CharString(16);
            numbered = new CharString(16);
            prompt = new CharString(256);
            filledPrompt = new CharString(256);
            optionRead = 0;
            optionCount = 0;
            limit = (width >> 1) - 1;
            if (this.overlay == null) {
                this.overlay = new ScrollText(null, 1, defaultFont);
            }

            if (this.overlay == null)
                return;
            StringBuffer buf = new StringBuffer();

            this.optionLines = new CharString[10];

            for (int line = 0; line < 10; line++) {
                this.optionLines[line] = new CharString(8);
            }

            // The loop leaves pos just past the first '/', so the option loop starts from there;
            // promptLength counts the prompt's characters.
            for (promptLength = 0, pos = 0; pos < limit; pos++) {
                if (text.charAt(pos) == '/') {
                    pos++;
                    break;
                }
                prompt.setChar(promptLength, text.charAt(pos));
                promptLength++;
            }
            prompt.setChar(promptLength, '\0');

            fillTemplate(prompt, promptLength, filledPrompt, 256);
            buf.append(filledPrompt.toString());
            buf.append(" ");

            while (pos < limit) {
                int optionLength = 0;

                for (; pos < limit; pos++) {
                    if (text.charAt(pos) == '/') {
                        pos++;
                        break;
                    }
                    option.setChar(optionLength, text.charAt(pos));
                    optionLength++;
                }

                // option holds 16 characters, so the terminator goes at 15 at most and longer
                // options are cut to 15 characters.
                option.setChar(optionLength < 16 ? optionLength : 15, '\0');

                // Builds the 1-based number, a space and the text; the third option (optionCount = 2) starts
                // with "3 ". The line is then cut at 15 characters.
                numbered.setFormatted(optionCount + 1, " ", option);

                this.optionLines[optionCount].setText(option.toString());

                numbered.setChar(15, '\0');
                buf.append('|');

                buf.append(numbered.toString());

                optionRead = 1;

                optionCount++;
                // Stops at 9 options, matching digit keys 1 to 9.
                if (optionCount >= 9)
                    break;
            }

            // The digit-key hint is added only when at least one option was read.
            if (optionRead != 0) {
                buf.append('|');

                buf.append("[按数字键选话题]");
            }

            this.overlay.show(buf.toString(), '|', true, 16777215);
            this.talkOverlayOpen = true;
            this.replyState = (byte)((this.replyState == 0) ? 2 : (this.replyState + 1));
            System.gc();
            return;
        } catch (NullPointerException e) {
            e.printStackTrace();
            System.out.println("NullPointer 002");
            return;
        }
    }

    // Replaces %player%, %job% and %level% with the player's data.
    private void fillTemplate(CharString template, int templateLen, CharString target, int targetLen) {
        String withPlayer;
        String withJob;

        try {
            if (template == null && templateLen < 2 && target == null && targetLen < 2 && targetLen < templateLen) {
                return;
            }
            // The three replacements run in sequence, each on the previous output. The job word
            // depends on whether player.state is 0, the level is formatted as decimal text, and
            // copyFrom limits the result to targetLen.
            withPlayer = CharString.replace(template.toString(), "%player%", world.player.label);

            withJob = CharString.replace(withPlayer, "%job%", (world.player.state == 0) ? "武士" : "法师");

            target.copyFrom(CharString.replace(withJob, "%level%", new StringBuffer().append("").append(world.player.stats.level).toString()), targetLen);
            System.gc();
            return;
        } catch (NullPointerException e) {
            e.printStackTrace();
            System.out.println("NullPointer 003");
            return;
        }
    }

    /**
     * Digit characters '1' to '9' (codes 49 to 57) map to slots 0 to 8. In replyState 1, a positive
     * record value for the slot is sent as decimal text. In later states the option text is sent,
     * with a length of twice its character count plus 2. Either way the overlay then closes. Other
     * codes scroll the overlay, advance the round with an empty reply, or close the dialog.
     */
    final void handleDigitKey(int key) {
        int slot;

        try {
            switch (key) {
                case KEY_NUM1:
                case KEY_NUM2:
                case KEY_NUM3:
                case KEY_NUM4:
                case KEY_NUM5:
                case KEY_NUM6:
                case KEY_NUM7:
                case KEY_NUM8:
                case KEY_NUM9:
                    slot = key - KEY_NUM1;

                    if (replyState == 1) {
                        int value;
                        if ((value = (int)this.recordValues[slot]) > 0 && this.connection != null) {
                            this.connection.sendTalk(0, this.replyX, this.replyY, (byte)1, (byte)0, Integer.toString(value), 4);
                        }
                    } else if (this.replyState > 1 && this.optionLines != null && slot < this.optionLines.length
                            && this.optionLines[slot] != null && this.connection != null) {
                        this.connection.sendTalk(0, this.replyX, this.replyY, this.replyState, (byte)1, this.optionLines[slot].toString(), (this.optionLines[slot].length() << 1) + 2);
                    }
                    this.talkOverlayOpen = false;
                    this.overlay.hide();
                    break;
                case 16776961:
                    if (overlay != null) {
                        overlay.scrollUp();
                    }
                    return;
                case 16776962:
                    if (overlay != null) {
                        overlay.scrollDown();
                    }
                    return;
                case 16776965:
                    // The increment comes first, so the request carries the new round number.
                    replyState++;
                    if (this.connection != null) {
                        this.connection.sendTalk(0, this.replyX, this.replyY, this.replyState, (byte)1, null, 0);
                    }
                    return;
                case 16776978:
                    this.replyState = 0;
                    this.talkOverlayOpen = false;
                    if (this.overlay != null)
                        this.overlay.hide();
                    return;
                default:
                    this.replyState = 0;
                    this.talkOverlayOpen = false;
                    if (this.overlay != null)
                        this.overlay.hide();
                    return;
            }
            return;
        } catch (NullPointerException e) {
            e.printStackTrace();
            System.out.println("NullPointer 004");
            return;
        }
    }

    private byte tooltipKind;

    public Image emoteImage;

    private byte emoteIndex;
    /**
     * emote.png is loaded from the pak only on the first show; later shows reuse emoteImage.
     */
    private void setEmoteVisible(boolean show) {
        emoteVisible = show;
        if (emoteVisible && emoteImage == null) {
            UiSprites.pakFile.load();
            emoteImage = UiSprites.pakFile.getImage("emote.png");
        }
    }
    /**
     * The emote sheet sits flush with the screen bottom in 16 px cells, six per row. Index 8 gives
     * cursorX = (8 % 6) << 4 = 32 and cursorY = sheetY + 16.
     */
    private void drawEmote() {
        if (emoteImage != null) {
            int sheetHeight = emoteImage.getHeight();
            int sheetY = screenHeight - sheetHeight;
            int cursorX = emoteIndex % 6 << 4;
            int cursorY = sheetY + (emoteIndex / 6 << 4);
            UiSprites.drawClipped(graphics, emoteImage, 0, sheetY, emoteImage.getWidth(), sheetHeight, 0, 0);
            drawFramedRect(cursorX, cursorY, 16, 16, -1, 16777215);
            if (painter != null) {
                painter.drawArrowRight(graphics, cursorX + 8, cursorY + 12);
            }
        }
    }
    /**
     * 18 emotes in a six-wide grid: row keys move by 6 within 0 to 17, and column keys move by 1,
     * clamped to 0 and 17. Confirm sends the chosen emote with code 3009 and closes the grid; any
     * other key just closes it.
     */
    private boolean handleEmoteKey(int key) {
        switch (key) {
            case 16776961:
                emoteIndex = (byte)(emoteIndex > 5 ? emoteIndex - 6 : emoteIndex);
                return true;
            case 16776962:
                emoteIndex = (byte)(emoteIndex < 12 ? emoteIndex + 6 : emoteIndex);
                return true;
            case 16776963:
                emoteIndex = (byte)(emoteIndex > 1 ? emoteIndex - 1 : 0);
                return true;
            case 16776964:
                emoteIndex = (byte)(emoteIndex < 17 ? emoteIndex + 1 : 17);
                return true;
            case 16776965: {
                long now = System.currentTimeMillis();
                // one emote per ten seconds
                if (now - world.player.emoteTime > 10000L) {
                    world.player.emote = emoteIndex;
                    world.player.emoteTime = now;
                    connection.sendCode((short)3009, emoteIndex);
                }
                setEmoteVisible(false);
                return true;
            }
            default:
                setEmoteVisible(false);
                return true;
        }
    }

    private MenuEntry[] teleportEntries;
    private int teleportCount;

    /**
     * A short at offset 0 gives a count capped at 10, then '/'-separated entries are read from
     * offset 2 for size - 4 bytes. Each entry gives a price via toLong and a name from index 2.
     * All 10 slots are rebuilt each time, with unused ones set to a null name and price 0. Setting
     * teleportMenuOpen shows the window.
     */
    public final void loadTeleportList(byte[] data, int size) {
        if (data == null) {
            return;
        }
        if (size <= 0) {
            return;
        }

        int sentCount = GameConnection.readShort(data, 0);
        int maxEntries = sentCount < 10 ? sentCount : 10;
        CharString[] parts = new CharString(data, 2, size - 4).split(47);
        int partCount = parts.length;

        this.teleportEntries = new MenuEntry[10];

        for (int i = 0; i < 10; i++) {
            this.teleportEntries[i] = new MenuEntry();
            if (i < partCount) {
                this.teleportEntries[i].price = (int)parts[i].toLong();
                this.teleportEntries[i].name = parts[i].toStringFrom(2);
            } else {
                this.teleportEntries[i].name = null;
                this.teleportEntries[i].price = 0;
            }
        }

        // The parts read, at most the count sent and the 10 entries.
        this.teleportCount = (partCount < maxEntries) ? partCount : maxEntries;
        this.teleportMenuOpen = true;
        System.gc();
    }

    private byte teleportCursor;

    private void drawTeleportMenu() {
        Rect2 rect;

        int height = (fontHeight << 2) + 8;

        // Four rows plus 8 px, with 35 px more for header and margins, centred vertically at full
        // screen width.
        drawRectStyled(rect = new Rect2(0, screenHeight - (height + 35) >> 1, screenWidth, height + 35), 0, -1);

        if (painter != null) {
            painter.drawBorderedRect(graphics, rect);
            painter.drawFrame(graphics, 12, rect.x + 6, rect.y + 6);
            if (this.world.player != null) {
                painter.drawNumber(graphics, rect.x + 16, rect.y + 8, (int)this.world.player.gold);
            }
        }
        UiSprites.drawBaselineString(graphics, "传送列表", screenWidth >> 1, rect.y + 2, 16777215, defaultFont);

        if (this.teleportCount > 0) {
            drawFramedRect(5, rect.y + 26, rect.width - 10, rect.height - 35, 16777215, 16711680);

            byte cursor = this.teleportCursor;
            // At most 4 rows are shown. With the cursor at 5 and 8 entries, rows 3 to 6 are drawn
            // and the cursor is on the third row; cursors 0 to 3 start at row 0.
            int startIdx = (this.teleportCursor > 3) ? (this.teleportCursor - 2) : 0;
            int endIdx = (startIdx + 4 > this.teleportCount) ? this.teleportCount : (startIdx + 4);

            // The clip keeps rows inside the list frame and is restored to the full screen
            // afterwards, so later drawing is not cut.
            graphics.setClip(5, rect.y + 26, rect.width - 10, rect.height - 35);

            for (int i = startIdx; i < endIdx; i++) {
                if (i == cursor) {
                    drawFramedRect(6, rect.y + 28 + (i - startIdx) * fontHeight, rect.width - 12, fontHeight + 4, 255, 16711680);

                    // The up and down markers appear only when an entry exists above or below the
                    // cursor.
                    if (cursor > 0 && painter != null) {
                        painter.drawFrame(graphics, 15, rect.width - 17, rect.y + 30 + (i - startIdx) * fontHeight);
                    }
                    if (cursor < this.teleportCount - 1 && painter != null) {
                        painter.drawFrame(graphics, 16, rect.width - 17, rect.y + 25 + (i - startIdx) * fontHeight + fontHeight);
                    }
                }

                if (i < this.teleportCount) {
                    if (this.teleportEntries[i].name != null)
                        UiSprites.drawColoredString(graphics, this.teleportEntries[i].name, 8, rect.y + 30 + (i - startIdx) * fontHeight, 16711680, defaultFont);
                    if (painter != null) {
                        painter.drawNumber(graphics, screenWidth >> 1, rect.y + 30 + (fontHeight - 8 >> 1) + (i - startIdx) * fontHeight, this.teleportEntries[i].price);
                    }
                }
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    private boolean handleTeleportKey(int button) {
        switch (button) {
            case 16776961:
                this.teleportCursor = (byte)((this.teleportCursor > 1) ? (this.teleportCursor - 1) : 0);
                return true;
            case 16776962:
                this.teleportCursor = (byte)((this.teleportCursor < this.teleportCount - 1) ? (this.teleportCursor + 1) : (this.teleportCount - 1));
                return true;
            case 16776965:
                if (this.teleportCursor < this.teleportCount) {
                    // The destination is requested by name only when its price is strictly below
                    // the player's gold; otherwise a not-enough-money message is shown.
                    if (this.teleportEntries[this.teleportCursor].price < this.world.player.gold) {
                        this.connection.sendText((short)3503, this.teleportEntries[this.teleportCursor].name);
                    } else {
                        showMessage("你的钱不够！");
                    }
                }
                this.teleportMenuOpen = false;
                return true;
            default:
                this.teleportMenuOpen = false;
                return true;
        }
    }

    public final void startCraft() {
        state = 12;
        craftCursor = 0;
        popupOpen = false;
        // popupOpen is false, so keys move the cursor instead of going to the menu built here.
        buildMenu(10);
        this.boundKeys = new int[6];
        for (int i = 0; i < 6; i++) this.boundKeys[i] = 65535;
    }

    final void drawCraftWindow() {
        drawBackground();
        UiSprites.drawBaselineString(graphics, "合成", screenWidth >> 1, 4, 16777215, defaultFont);
        // Six 20 px cells make 120 px, so gridX centres the grid.
        int gridX = screenWidth - 120 >> 1;
        drawSlotGrid(gridX, 46, GameUtil.packRgb(215, 157, 98), GameUtil.packRgb(176, 255, 14), craftCursor);
        drawCellRow(gridX, 22, 16777215, GameUtil.packRgb(195, 120, 50), 6, -1);
        int startPos; int page;
        // Pages of 12: cursor 17 falls in 12 to 23, so items 12 to 23 are drawn and the page shows
        // 2 of 3.
        if (craftCursor > 23) { startPos = 24; page = 3; }
        else if (craftCursor > 11) { startPos = 12; page = 2; }
        else { startPos = 0; page = 1; }
        if (painter != null) {
            painter.drawNumber(graphics, (screenWidth >> 1) + 60 - 22, 90, page);
            painter.drawFrame(graphics, 3, (screenWidth >> 1) + 60 - 14, 90);
            painter.drawNumber(graphics, (screenWidth >> 1) + 60 - 8, 90, 3);
        }
        for (int i = 0; i < 6; i++) {
            // Skips empty slots (low byte 255) and indices past 35; the count drawn comes from
            // bits 8 to 15.
            if ((boundKeys[i] & 255) < 255 && (boundKeys[i] & 255) < 36) {
                items[this.boundKeys[i] & 255].draw(graphics, itemImage, gridX + 2 + i % 6 * 20, 24);
                if (painter != null) painter.drawNumber(graphics, gridX + 1 + i % 6 * 20, 34, (this.boundKeys[i] & 65280) >> 8);
            }
        }
        for (int i = 0; i < 12; i++) {
            if (i + startPos < 36 && items[i + startPos].data[0] != 0) {
                items[i + startPos].draw(graphics, itemImage, gridX + 2 + i % 6 * 20, 48 + (i / 6 & 1) * 20);
                // Type 69 shows data[1] as a number; other types except 71 get 'E' when canEquip
                // allows.
                if (items[i + startPos].data[0] == 69) {
                    if (painter != null) painter.drawNumber(graphics, gridX + i % 6 * 20 - 1, 48 + (i / 6 & 3) * 20, items[i + startPos].data[1]);
                } else {
                    if ((items[i + startPos].data[0] != 71) && canEquip(i + startPos) && painter != null)
                        painter.drawLetter(graphics, gridX + 14 + i % 6 * 20, 58 + (i / 6 & 1) * 20, 'E');
                }
                // 'U' marks a visible item that is bound to any of the six slots.
                for (int j = 0; j < 6; j++) {
                    if ((boundKeys[j] & 255) == i + startPos && painter != null)
                        painter.drawLetter(graphics, gridX + 4 + i % 6 * 20, 58 + (i / 6 & 1) * 20, 'U');
                }
            }
        }
        if (craftCursor > 11 && painter != null) painter.drawFrame(graphics, 15, gridX + 113, 46);
        if (craftCursor < 24 && painter != null) painter.drawFrame(graphics, 16, gridX + 113, 81);
        // The arrow's row alternates between the two drawn rows: (craftCursor / 6) % 2.
        if (painter != null) painter.drawArrowRight(graphics, gridX + craftCursor % 6 * 20 + 8, 58 + (craftCursor / 6 % 2) * 20);
        // While itemInfoShown is set, full item info replaces the item name.
        if (this.itemInfoShown) {
            drawItemInfo(6, screenHeight - 41 - fontHeight, items[craftCursor], true, true);
            return;
        }
        drawItemName(4, 90, items[craftCursor]);
    }

    /**
     * Any key except the two exit codes first clears itemInfoShown. While popupOpen is
     * set and a handler exists, keys go to popupMenu. Otherwise the cursor moves within 0 to 35
     * on a six-wide grid, confirm opens the item menu at row 0, and the exit codes return to state
     * 5 and clear all bindings.
     */
    final boolean handleCraftKey(int key) {
        if (itemInfoShown && key != 16776977 && key != 16776978) {
            itemInfoShown = false;
        }
        if (popupOpen && popupMenu != null) {
            return popupMenu.handleKey(key);
        }
        switch (key) {
            case 16776961:
                craftCursor = craftCursor > 5 ? craftCursor - 6 : craftCursor;
                break;
            case 16776962:
                craftCursor = craftCursor < 30 ? craftCursor + 6 : craftCursor;
                break;
            case 16776963:
                popupOpen = false;
                craftCursor = craftCursor > 0 ? craftCursor - 1 : craftCursor;
                break;
            case 16776964:
                popupOpen = false;
                craftCursor = craftCursor < 35 ? craftCursor + 1 : craftCursor;
                break;
            case 16776965:
                popupOpen = true;
                popupMenu.selected = 0;
                break;
            case 16776977:
            case 16776978:
                state = 5;
                for (int i = 0; i < 6; i++) {
                    boundKeys[i] = 65535;
                }
                break;
            default:
                popupOpen = false;
                break;
        }
        return true;
    }

    /**
     * Draws only while statusPanelOpen, on toolbar page 2, and with toolbarCursors[2] nonzero. Each path
     * that draws nothing, including an entry whose id is 0, sets statusPanelOpen to false, which also
     * stops the 3605 requests.
     */
    final void drawStatusPanel() {
        if (statusPanelOpen && toolbarPage == 2 && toolbarCursors[2] != 0) {
            drawFramedRect(0, screenHeight - 68, 120, 38, 3355443, 0);
            // toolbarCursors[2] counts from 1 and wraps over four entries: 6 gives (6 - 1) % 4 = 1.
            byte index = (byte)((toolbarCursors[2] - 1) % 4);
            if (slots[index].id != 0) {
                int top = screenHeight - 63;
                // The bar is up to 14 px wide: value 5 of max 10 gives 5 * 14 / 10 = 7 px.
                // Math.max keeps a zero maximum from dividing by zero.
                drawFramedRect(12, top, slots[index].hp * 14 / Math.max(1, slots[index].hpMax), 3, 16711680, -1);
                if ((slots[index].flags & 1) == 0) {
                    UiSprites.drawClipped(graphics, characterImages[0], 12, top + 3, 16, 16, 19, 1);
                } else {
                    UiSprites.drawClipped(graphics, characterImages[1], 12, top + 3, 16, 16, 20, 3);
                }
                UiSprites.drawColoredString(graphics, slots[index].title, 28, top, 16777215, smallFont);
                UiSprites.drawColoredString(graphics, slots[index].name, 12, top + 19, 16777215, smallFont);
                drawFramedRect(63, top + 21, 36, 7, 0, -1);
                if (painter != null) {
                    painter.drawSmallNumber(graphics, 64, top + 22, slots[index].tileX);
                    painter.drawSmallNumber(graphics, 84, top + 22, slots[index].tileY);
                    return;
                }
            } else {
                statusPanelOpen = false;
            }
            return;
        }
        statusPanelOpen = false;
    }

    /**
     * The list is created once, and later calls only move its bounds. Labels of visible sprites in
     * state below 2 are added starting at slot 1, so slot 0 is never listed. Menu 3 opens in phase
     * 38 with popupOpen cleared, and nearbyMenuOpenTime records when.
     */
    public final void openChatMenu() {
        int i = 0;
        // A 96 px box centred vertically, with 8 px side margins.
        Rect2 menuRect = new Rect2(8, 0 + (screenHeight >> 1) - 48, screenWidth - 16, 96);
        if (this.chatMenu == null) this.chatMenu = new MessageList(menuRect, 0x20);
        else this.chatMenu.bounds = menuRect;
        for (i = 1; i < 254; i++) {
            if (this.world.sprites[i] != null && world.sprites[i].visibleFlag && this.world.sprites[i].state < 2) {
                this.chatMenu.addItem(this.world.sprites[i].label);
            }
        }
        this.nearbyMenuOpen = true;
        menuSubtype = 38;
        buildMenu(3);
        this.popupOpen = false;
        this.nearbyMenuOpenTime = System.currentTimeMillis();
    }

    /**
     * While true, drawCraftWindow shows full item info; handleCraftKey clears it on most keys.
     *
     * On the trade screen, set by the select key so that the hovered item shows full details
     * instead of only its name. Most other keys clear it.
     */
    public boolean itemInfoShown;
    /**
     * Timestamp compared by drawFocus against the current time to trigger closeChatMenu.
     */
    private long nearbyMenuOpenTime;

    /*
     * Draws and drives a player-to-player trade screen on a J2ME canvas, and also paints a chat-menu
     * focus overlay. A trade starts through requestTrade or resetTrade, which set state 24 and reset
     * both confirmation statuses in hero. drawTradeWindow paints the trade every frame, and
     * handleTradeKey turns key codes into cursor moves, popup menus or server codes sent through
     * connection. Server callbacks (onTradeEvent, onRemoteItemAdded, onRemoteItemRemoved,
     * handleTradeConfirm) update the shared hero offer arrays and the items bag, and the next paint
     * shows the change. Own offers are stored as bag indexes packed with counts, so they stay valid
     * only while those bag entries stay where they are.
     */
    /**
     * 0 shows the partner's offer, 1 shows the player's own offer and bag.
     */
    byte tradePage;
    /**
     * On page 1, 0 puts the cursor on the four offer slots and 1 puts it on the bag row.
     */
    byte cursorPane;
    /**
     * Set when the partner's offer changes. It makes the page-0 tab blink while page 1 is shown,
     * and switching back to page 0 clears it.
     */
    boolean offerChanged;

    /**
     * Checks the idle timer, then paints the chat menu inside a frame that extends 4 pixels past
     * its bounds on every side.
     */
    private void drawFocus() {
        // 300000 ms is five minutes since nearbyMenuOpenTime.
        if (System.currentTimeMillis() - this.nearbyMenuOpenTime > 300000L) {
            this.closeChatMenu();
        }
        if (this.chatMenu != null) {
            drawFramedRect(this.chatMenu.bounds.x - 4, this.chatMenu.bounds.y - 4, this.chatMenu.bounds.width + 8, this.chatMenu.bounds.height + 8, 16777185, 0);
            this.chatMenu.paint(graphics);
        }
    }

    /**
     * Key handler for the chat menu. It always returns true, so every key counts as consumed.
     */
    private boolean handleFocusKey(int key) {
        // An open popup takes the key first; the menu itself is left alone.
        if (this.popupOpen && this.popupMenu != null) {
            this.popupMenu.handleKey(key);
            return true;
        }
        switch (key) {
            case 100:
            case 16776965: {
                // Selecting only opens the popup when the selection points at a real entry
                // (selected below count). Otherwise it falls through to return true with no
                // change.
                if (this.chatMenu.selected < this.chatMenu.count) {
                    this.popupOpen = true;
                    return true;
                }
                break;
            }
            case 16776961: {
                this.chatMenu.moveUp();
                break;
            }
            case 16776962: {
                this.chatMenu.moveDown();
                break;
            }
            default: {
                // Any key not listed here closes the chat menu.
                this.closeChatMenu();
                break;
            }
        }
        return true;
    }

    /**
     * Enters the trade screen with a clean session: both sides back to status 1 (not confirmed),
     * partner page shown, cursor on the offer row, no blink, waiting overlay on.
     */
    final void resetTrade() {
        state = 24;
        if (this.hero == null) {
            // hero is created lazily. Later code assumes it exists, so the trade methods must run
            // after this or requestTrade.
            this.hero = new Hero();
        }
        this.hero.ownStatus = 1;
        this.hero.partnerStatus = 1;
        this.tradePage = 0;
        this.cursorPane = 0;
        this.offerChanged = false;
        this.tradeAccepted = false;
    }

    /**
     * Paints the whole trade screen from hero and items. Three framed boxes make the title bar,
     * the bottom soft-key bar and the middle panel; the tab row, offer slots, bag row and item
     * info are placed relative to the font height.
     */
    private void drawTradeWindow() {
        this.drawBackground();
        int height = smallFont.getHeight();
        UiSprites.drawBoxEdges(graphics, 6, 6, screenWidth - 12, height + 4, 0xFFFFFF, 3881787, 0xFFFFFF, 3881787, -1);
        UiSprites.drawBoxEdges(graphics, 6, screenHeight - (height + 4) - 6, screenWidth - 12, height + 4, 0xFFFFFF, 3881787, 0xFFFFFF, 3881787, -1);
        // The middle panel starts below the title and tab rows. With a font height of 12 it starts
        // at y 42 and is screenHeight - 68 tall.
        UiSprites.drawBoxEdges(graphics, 6, (height << 1) + 18, screenWidth - 12, screenHeight - (height * 3 + 32), 0xFFFFFF, 3881787, 0xFFFFFF, 3881787, -1);
        UiSprites.drawColoredString(graphics, "\u786e\u5b9a\u4ea4\u6613", 8, screenHeight - (height + 2) - 6, 0, smallFont);
        UiSprites.drawColoredString(graphics, "C\u79bb\u5f00", screenWidth - smallFont.stringWidth("C\u79bb\u5f00") - 8, screenHeight - (height + 2) - 6, 0, smallFont);
        int white = 0xFFFFFF;
        UiSprites.drawColoredString(graphics, CharString.replace("\u4e0e[%s]\u4ea4\u6613", "%s", this.hero.partnerName), 8, 8, white, smallFont);
        UiSprites.drawColoredString(graphics, "*", 8, height + 12, white, defaultFont);
        int tabY = height + 14;
        int tabHeight = height + 4;
        // Info area sits 74 pixels plus one tab height above the bottom edge. This is where
        // drawItemInfo or drawItemName paints the hovered item.
        int infoY = screenHeight - 74 - tabHeight;
        int offerY = tabY + tabHeight + 4 + height;
        // Centres four 20-pixel cells placed 19 pixels apart, so neighbours share one border
        // pixel. With screenWidth 176 the cells start at x 58, 77, 96 and 115.
        int offerX = screenWidth - 60 >> 1;
        // Centres the six-cell bag row the same way: with width 176 it starts at x 38.
        int bagX = screenWidth - 100 >> 1;
        int bagY = offerY + 24;
        switch (this.tradePage) {
            case 0: {
                // The box at x 20 is the page-0 tab and the box at x 70 is the page-1 tab. The
                // active tab gets fill 32896.
                UiSprites.drawBoxEdges(graphics, 20, tabY, 50, tabHeight, 0xFFFFFF, 3881787, 0xFFFFFF, 3881787, 32896);
                UiSprites.drawBoxEdges(graphics, 70, tabY, 50, tabHeight, 0xFFFFFF, 3881787, 0xFFFFFF, 3881787, -1);
                UiSprites.drawColoredString(graphics, "\u4ef7\u94b1", 8, tabY + tabHeight + 4, white, smallFont);
                UiSprites.drawColoredString(graphics, "\u4ea4\u6613\u680f", 8, tabY + tabHeight + 4 + height, white, smallFont);
                painter.drawNumber(graphics, smallFont.stringWidth("\u4ef7\u94b1") + 12, tabY + tabHeight + 8, this.hero.partnerMoney);
                for (int slot = 0; slot < 4; slot++) {
                    drawFramedRect(offerX + slot * 19, offerY, 20, 20, 8673800, 14064739);
                    // A slot is drawn only when its record exists and its type byte is non-zero,
                    // because removed partner items are left as all-zero records.
                    if (this.hero.partnerItems[slot] != null && this.hero.partnerItems[slot].data[0] != 0) {
                        this.hero.partnerItems[slot].draw(graphics, itemImage, offerX + 2 + slot * 19, offerY + 2);
                        // Type 69 keeps a count in data[1], which is drawn over the icon's corner.
                        if (this.hero.partnerItems[slot].data[0] == 69) {
                            painter.drawNumber(graphics, offerX + 2 + slot * 19 - 1, offerY + 1, this.hero.partnerItems[slot].data[1]);
                        }
                    }
                }
                painter.drawArrowRight(graphics, offerX + 12 + this.hero.partnerCursor * 19, offerY + 14);
                // The arrow is always drawn, but item details appear only when the slot under
                // partnerCursor holds an item.
                if (this.hero.partnerItems[this.hero.partnerCursor].data[0] != 0) {
                    if (this.itemInfoShown) {
                        this.drawItemInfo(12, infoY + 2, this.hero.partnerItems[this.hero.partnerCursor], false, true);
                        break;
                    }
                    this.drawItemName(12, infoY + 2, this.hero.partnerItems[this.hero.partnerCursor]);
                }
                break;
            }
            default: {
                this.tradePage = 1;
                // The page-0 tab blinks while offerChanged is set: within each 400 ms period it
                // shows 255 for the first 200 ms and 51400 for the rest. Otherwise it gets -1.
                int ownTabColor = this.offerChanged ? System.currentTimeMillis() % 400L < 200L ? 255 : 51400 : -1;
                UiSprites.drawBoxEdges(graphics, 20, tabY, 50, tabHeight, 0xFFFFFF, 3881787, 0xFFFFFF, 3881787, ownTabColor);
                UiSprites.drawBoxEdges(graphics, 70, tabY, 50, tabHeight, 0xFFFFFF, 3881787, 0xFFFFFF, 3881787, 32896);
                UiSprites.drawColoredString(graphics, "\u4ef7\u94b1", 8, tabY + tabHeight + 4, white, smallFont);
                UiSprites.drawColoredString(graphics, "\u4ea4\u6613\u680f", 8, offerY, white, smallFont);
                UiSprites.drawColoredString(graphics, "\u80cc\u5305", 8, bagY, white, smallFont);
                painter.drawNumber(graphics, smallFont.stringWidth("\u4ef7\u94b1") + 12, tabY + tabHeight + 6, this.hero.ownMoney);
                for (int slot = 0; slot < 4; slot++) {
                    drawFramedRect(offerX + slot * 19, offerY, 20, 20, 8673800, 14064739);
                    // 65535 marks an empty own-offer slot.
                    if (this.hero.ownOffer[slot] != 65535) {
                        // low byte: bag index, next byte: count
                        byte index = (byte) (this.hero.ownOffer[slot] & 0xff);
                        byte count = (byte) (this.hero.ownOffer[slot] >> 8 & 0xff);
                        this.items[index].draw(graphics, itemImage, offerX + 2 + slot * 19, offerY + 2);
                        if (this.items[index].data[0] == 69) {
                            painter.drawNumber(graphics, offerX + 2 + slot * 19 - 1, offerY + 1, count);
                        } else if (this.items[index].data[0] != 71 && this.canEquip(index)) {
                            painter.drawLetter(graphics, offerX + 2 + 14 + slot * 19, offerY + 11, 'E');
                        }
                    }
                }
                // Rounds bagCursor down to the start of its six-item page. For example, cursor 14
                // gives pageStart 12, so columns show bag entries 12 to 17 and the arrow sits on
                // column 2.
                int pageStart = this.hero.bagCursor - this.hero.bagCursor % 6;
                for (int column = 0; column < 6; column++) {
                    drawFramedRect(bagX + column * 19, bagY, 20, 20, 8673800, 14064739);
                    // Columns past the bag, missing records and empty records stay as bare frames.
                    if (column + pageStart < this.items.length && this.items[column + pageStart] != null && this.items[column + pageStart].data[0] != 0) {
                        this.items[column + pageStart].draw(graphics, itemImage, bagX + 2 + column * 19, bagY + 2);
                        if (this.items[column + pageStart].data[0] == 69) {
                            painter.drawNumber(graphics, bagX + 2 + column * 19 - 1, bagY + 1, this.items[column + pageStart].data[1]);
                        } else if (this.items[column + pageStart].data[0] != 71 && this.canEquip(column + pageStart)) {
                            painter.drawLetter(graphics, bagX + 14 + column * 19, bagY + 11, 'E');
                        }
                        // mark bag items that are already offered
                        for (int offer = 0; offer < 4; offer++) {
                            // An empty offer slot has low byte 255, which no bag index below 36
                            // equals, so empty slots never produce a 'T'.
                            if (column + pageStart == (this.hero.ownOffer[offer] & 0xff)) {
                                painter.drawLetter(graphics, bagX + 1 + column * 19, bagY + 1, 'T');
                            }
                        }
                    }
                }
                // Frame 17 is drawn at the left of the row whenever the cursor is past the first
                // page (index 6 or more).
                if (this.hero.bagCursor > 5) {
                    painter.drawFrame(graphics, 17, bagX - 7, bagY + 6);
                }
                // Frame 18 is drawn at the right of the row while a page follows (bagCursor below 30).
                if (this.hero.bagCursor < 30) {
                    painter.drawFrame(graphics, 18, bagX + 117, bagY + 6);
                }
                // The hovered item comes from the pane the cursor is on: the bag entry an offer
                // slot points at, or the bag entry under bagCursor. It is null when that place is
                // empty.
                Item hoverItem = this.cursorPane == 0 ? (this.hero.ownOffer[this.hero.offerCursor] != 65535 ? this.items[this.hero.ownOffer[this.hero.offerCursor] & 0xff] : null)
                        : (this.items[this.hero.bagCursor].data[0] != 0 ? this.items[this.hero.bagCursor] : null);
                painter.drawArrowRight(graphics, this.cursorPane == 0 ? offerX + 12 + this.hero.offerCursor * 19 : bagX + 12 + this.hero.bagCursor % 6 * 19, this.cursorPane == 0 ? offerY + 14 : bagY + 14);
                if (hoverItem != null) {
                    if (this.itemInfoShown) {
                        this.drawItemInfo(12, infoY + 2, hoverItem, true, true);
                        break;
                    }
                    this.drawItemName(12, infoY + 2, hoverItem);
                }
                break;
            }
        }
        // The tab label at x 22 belongs to page 0 and the one at x 72 to page 1. The shown page's
        // label is drawn in 16711680, the other in white.
        UiSprites.drawColoredString(graphics, "\u5bf9\u65b9", 22, tabY + 2, this.tradePage == 0 ? 16711680 : 16777215, smallFont);
        // Status 2 means that side has confirmed; it is set by key 16776976 for the player and by
        // handleTradeConfirm result 1 for the partner.
        if (this.hero.partnerStatus == 2) {
            UiSprites.drawColoredString(graphics, "OK", 50, tabY + 2, 16711680, smallFont);
        }
        UiSprites.drawColoredString(graphics, "\u6211", 72, tabY + 2, this.tradePage == 1 ? 16711680 : 16777215, smallFont);
        if (this.hero.ownStatus == 2) {
            UiSprites.drawColoredString(graphics, "OK", 100, tabY + 2, 16711680, smallFont);
        }
        if (!this.tradeAccepted) {
            int textWidth = defaultFont.stringWidth("\u6b63\u5728\u7b49\u5f85\u5bf9\u65b9\u63a5\u53d7\u4ea4\u6613");
            // Number of rows the text needs inside a width of screenWidth - 12. For example, a
            // text 200 pixels wide on a 176-pixel screen needs 200 / 164 + 1 = 2 rows, so the box
            // is 2 * height + 12 tall.
            int lines = textWidth / (screenWidth - 12) + 1;
            drawFramedRect(0, 30, screenWidth, lines * height + 12, 0, 16777215);
            int position = 0;
            int row = 0;
            int length = "\u6b63\u5728\u7b49\u5f85\u5bf9\u65b9\u63a5\u53d7\u4ea4\u6613".length();
            while (position < length) {
                // Each row takes an equal share of the characters, e.g. 10 in 2 rows gives 5 a row.
                int partLength = (length + lines - 1) / lines;
                UiSprites.drawColoredString(graphics, "\u6b63\u5728\u7b49\u5f85\u5bf9\u65b9\u63a5\u53d7\u4ea4\u6613".substring(position, Math.min(length, position + partLength)), 6, 36 + row * height, 16777215, defaultFont);
                position += partLength;
                ++row;
            }
        }
    }

    /**
     * Key handler for the trade screen. It returns the popup's result while a popup is open and
     * true otherwise, so the trade screen consumes all keys.
     */
    private boolean handleTradeKey(int key) {
        // Any key except 16776977 cancels the detail view. Key 16776978 is spent on that alone;
        // other keys go on to their normal action.
        if (this.itemInfoShown && key != 16776977) {
            this.itemInfoShown = false;
            if (key == 16776978) {
                return true;
            }
        }
        if (this.popupOpen && this.popupMenu != null) {
            return this.popupMenu.handleKey(key);
        }
        switch (key) {
            // KEY_STAR flips between the two pages. Entering page 1 puts the cursor on the bag row,
            // and returning to page 0 stops the tab blink.
            case KEY_STAR: {
                this.popupOpen = false;
                if (this.tradePage == 1) {
                    this.offerChanged = false;
                    this.tradePage = 0;
                    this.cursorPane = 0;
                    return true;
                }
                this.tradePage = 1;
                this.cursorPane = 1;
                return true;
            }
            // Up and down only change panes on page 1, since page 0 has a single row.
            case 16776961: {
                if (this.tradePage == 1) {
                    this.cursorPane = 0;
                }
                return true;
            }
            case 16776962: {
                if (this.tradePage == 1) {
                    this.cursorPane = 1;
                }
                return true;
            }
            // Moves left on the current row, stopping at index 0. Each cursor is stored back into
            // a byte field.
            case 16776963: {
                this.popupOpen = false;
                switch (this.tradePage) {
                    case 0: {
                        this.hero.partnerCursor = (byte) (this.hero.partnerCursor > 0 ? this.hero.partnerCursor - 1 : 0);
                        break;
                    }
                    case 1: {
                        switch (this.cursorPane) {
                            case 0: {
                                this.hero.offerCursor = (byte) (this.hero.offerCursor > 0 ? this.hero.offerCursor - 1 : 0);
                                return true;
                            }
                            case 1: {
                                this.hero.bagCursor = (byte) (this.hero.bagCursor > 0 ? this.hero.bagCursor - 1 : 0);
                                return true;
                            }
                        }
                        return true;
                    }
                }
                return true;
            }
            // Moves right, clamping the partner and offer cursors at slot 3 and the bag cursor at
            // index 35.
            case 16776964: {
                this.popupOpen = false;
                switch (this.tradePage) {
                    case 0: {
                        this.hero.partnerCursor = (byte) (this.hero.partnerCursor < 3 ? this.hero.partnerCursor + 1 : 3);
                        break;
                    }
                    case 1: {
                        switch (this.cursorPane) {
                            case 0: {
                                this.hero.offerCursor = (byte) (this.hero.offerCursor < 3 ? this.hero.offerCursor + 1 : 3);
                                return true;
                            }
                            case 1: {
                                this.hero.bagCursor = (byte) (this.hero.bagCursor < 35 ? this.hero.bagCursor + 1 : 35);
                                return true;
                            }
                        }
                        return true;
                    }
                }
                return true;
            }
            // On page 0, select opens the detail view of the partner item. On page 1 it opens menu
            // 12 as a popup, recording in menuSubtype whether the popup acts on an offer slot (91)
            // or a bag entry (90).
            case 16776965: {
                switch (this.tradePage) {
                    case 0: {
                        this.itemInfoShown = true;
                        return true;
                    }
                    case 1: {
                        switch (this.cursorPane) {
                            case 0: {
                                this.menuSubtype = 91;
                                this.buildMenu(12);
                                this.popupOpen = true;
                                return true;
                            }
                            case 1: {
                                this.menuSubtype = 90;
                                this.buildMenu(12);
                                this.popupOpen = true;
                                return true;
                            }
                        }
                        return true;
                    }
                }
                return true;
            }
            // Sends code 3625 and marks the player as confirmed, so "OK" appears next to the
            // page-1 tab label.
            case 16776976: {
                this.popupOpen = false;
                this.connection.sendCode((short) 3625, (byte) 0);
                this.hero.ownStatus = 2;
                return true;
            }
            // These keys first just close an open detail view; otherwise they send code 3627 and
            // switch to state 5, leaving the trade screen.
            case 16776977:
            case 16776978: {
                if (this.itemInfoShown) {
                    this.itemInfoShown = false;
                    return true;
                }
                this.connection.sendCode((short) 3627, (byte) 0);
                GameCanvas.state = 5;
                return true;
            }
        }
        return true;
    }

    /**
     * Starts a trade with the named player. If bit 0 of flags is set and a name is given, or there
     * is no connection, it opens the accept prompt built from the name. Otherwise it sends the
     * asker's name with code 20513 and then code 3627.
     */
    final void requestTrade(String name) {
        if (this.hero == null) {
            this.hero = new Hero();
        }
        if ((this.configFlags & 1L) != 0L && name != null || this.connection == null) {
            this.setTradeActive(true);
            this.hero.partnerName = name;
            // The "%s" placeholder in the prompt text is replaced with the partner name before the
            // dialog opens.
            this.showDialog(CharString.replace("[%s]\u8bf7\u6c42\u548c\u4f60\u8fdb\u884c\u4ea4\u6613\uff0c\u662f\u5426\u63a5\u53d7\uff1f", "%s", this.hero.partnerName), (byte) 0, (byte) 4, -1, screenWidth);
            // Hides the waiting overlay while the prompt is shown.
            this.tradeAccepted = true;
            return;
        }
        this.connection.sendTradeAnswer(name, (short) 20513);
        this.connection.sendCode((short) 3627, (byte) 0);
    }

    /**
     * true enters the trade screen as resetTrade() does, with the offers, money and confirms of the
     * last trade cleared and the partner kept; false leaves it for state 5, as the other ways out
     * of a trade do.
     */
    final void setTradeActive(boolean active) {
        if (active) {
            this.resetTrade();
            this.resetTrade(false);
        } else if (GameCanvas.state == 24) {
            GameCanvas.state = 5;
        }
    }

    /**
     * Handles a trade status code from the server. Code 0 shows a started-with message and hides
     * the waiting overlay. Any other code leaves the trade screen if it is open, shows the text
     * TextTable gives for that code (if any), and sends code 3627 when a connection exists.
     */
    final void onTradeEvent(String name, short code) {
        switch (code) {
            case 0: {
                this.showMessage(CharString.replace("[%s]\u5f00\u59cb\u548c\u4f60\u8fdb\u884c\u4ea4\u6613\u3002", "%s", name));
                this.tradeAccepted = true;
                return;
            }
        }
        if (GameCanvas.state == 24) {
            GameCanvas.state = 5;
        }
        String message;
        if ((message = TextTable.get(code)) != null) {
            this.showMessage(message);
        }
        if (this.connection != null) {
            this.connection.sendCode((short) 3627, (byte) 0);
        }
    }

    /**
     * Adds an item to one side of the trade from a packet record starting at offset. Side 0 is the
     * partner's offer and side 1 is the player's own offer. markTradeReady runs even when packet
     * is null.
     */
    final void onRemoteItemAdded(byte[] packet, int offset, byte side) {
        // A partner-side change after either side has confirmed shows a notice so the player
        // checks the offer again.
        if (side == 0 && (this.hero.partnerStatus == 2 || this.hero.ownStatus == 2)) {
            this.showMessage("\u5bf9\u65b9\u66f4\u6539\u4e86\u4ea4\u6613\u7269\u54c1\uff0c\u8bf7\u67e5\u770b\u540e\uff0c\u91cd\u65b0\u786e\u8ba4\u4ea4\u6613\u3002");
        }
        this.markTradeReady();
        if (packet == null) {
            return;
        }
        int length = 0;
        switch (side) {
            case 0: {
                int slot = 0;
                // The record goes into the first empty partner slot only. If all four are full, it
                // is dropped.
                while (slot < 4) {
                    if (this.hero.partnerItems[slot].data[0] == 0) {
                        switch (packet[offset + 0]) {
                            case 65:
                            case 66:
                            case 67:
                            case 68:
                            case 72:
                            case 78:
                            case 82: {
                                // Record length depends on the type byte: 52 for this group, 36
                                // for type 69, 40 for type 71. Any other type returns without
                                // storing anything.
                                length = 52;
                                break;
                            }
                            case 69: {
                                length = 36;
                                break;
                            }
                            case 71: {
                                length = 40;
                                break;
                            }
                            default: {
                                return;
                            }
                        }
                        this.hero.partnerItems[slot].load(packet, offset, length);
                        this.offerChanged = true;
                        break;
                    }
                    ++slot;
                }
                break;
            }
            case 1: {
                int index = 0;
                // The player's own item is not copied. Instead the matching bag entry (indexes 0
                // to 35) is found and referenced by index.
                while (index < 36) {
                    // The type must match first, then selected byte ranges. An entry that fails to
                    // match moves the search on to the next index.
                    if (this.items[index].data[0] != 0 && packet[offset + 0] == this.items[index].data[0]) {
                        boolean matches = true;
                        switch (packet[offset + 0]) {
                            case 65:
                            case 66:
                            case 67:
                            case 68:
                            case 72:
                            case 78:
                            case 82: {
                                int pos = 1;
                                while (pos < 8) {
                                    if (packet[offset + pos] != this.items[index].data[pos]) {
                                        matches = false;
                                        break;
                                    }
                                    ++pos;
                                }
                                if (!matches) break;
                                pos = 30;
                                while (pos < 48) {
                                    if (packet[offset + pos] != this.items[index].data[pos]) {
                                        matches = false;
                                        break;
                                    }
                                    ++pos;
                                }
                                break;
                            }
                            case 69: {
                                // For type 69 the comparison skips byte 1, the count, so a stack
                                // matches whatever amount is offered.
                                int pos = 2;
                                while (pos < 4) {
                                    if (packet[offset + pos] != this.items[index].data[pos]) {
                                        matches = false;
                                        break;
                                    }
                                    ++pos;
                                }
                                if (!matches) break;
                                pos = 26;
                                while (pos < 32) {
                                    if (packet[offset + pos] != this.items[index].data[pos]) {
                                        matches = false;
                                        break;
                                    }
                                    ++pos;
                                }
                                break;
                            }
                            case 71: {
                                int pos = 1;
                                while (pos < 8) {
                                    if (packet[offset + pos] != this.items[index].data[pos]) {
                                        matches = false;
                                        break;
                                    }
                                    ++pos;
                                }
                                if (!matches) break;
                                pos = 30;
                                while (pos < 36) {
                                    if (packet[offset + pos] != this.items[index].data[pos]) {
                                        matches = false;
                                        break;
                                    }
                                    ++pos;
                                }
                                break;
                            }
                            default: {
                                return;
                            }
                        }
                        if (matches) {
                            int slot = 0;
                            while (slot < 4) {
                                if (this.hero.ownOffer[slot] == 0xFFFF) {
                                    if (packet[offset + 0] == 69) {
                                        // Packs the bag index with the packet's count byte. For
                                        // example, index 5 with count 3 gives 5 + 3 * 256 = 773.
                                        this.hero.ownOffer[slot] = (index & 0xff) + (packet[offset + 1] << 8);
                                        return;
                                    }
                                    // Non-69 items are always offered with a count of 1 (index +
                                    // 256).
                                    this.hero.ownOffer[slot] = (index & 0xff) + 256;
                                    return;
                                }
                                ++slot;
                            }
                            // The first matching bag entry ends the search, even when no free
                            // offer slot was found.
                            return;
                        }
                    }
                    ++index;
                }
                break;
            }
        }
    }

    /**
     * Reverses onRemoteItemAdded: it finds the offered item matching the packet record, using the
     * same type-specific byte ranges, and clears it. Only the first match is removed.
     */
    final void onRemoteItemRemoved(byte[] packet, int offset, byte side) {
        if (side == 0 && (this.hero.partnerStatus == 2 || this.hero.ownStatus == 2)) {
            this.showMessage("\u5bf9\u65b9\u66f4\u6539\u4e86\u4ea4\u6613\u7269\u54c1\uff0c\u8bf7\u67e5\u770b\u540e\uff0c\u91cd\u65b0\u786e\u8ba4\u4ea4\u6613\u3002");
        }
        this.markTradeReady();
        if (packet == null) {
            return;
        }
        switch (side) {
            case 0: {
                int slot = 0;
                while (slot < 4) {
                    // A removed slot keeps type 0, which never equals a real type, so emptied
                    // slots are not matched again.
                    if (packet[offset + 0] == this.hero.partnerItems[slot].data[0]) {
                        boolean matches = true;
                        switch (packet[offset + 0]) {
                            case 65:
                            case 66:
                            case 67:
                            case 68:
                            case 72:
                            case 78:
                            case 82: {
                                int pos = 1;
                                while (pos < 8) {
                                    if (packet[offset + pos] != this.hero.partnerItems[slot].data[pos]) {
                                        matches = false;
                                        break;
                                    }
                                    ++pos;
                                }
                                if (!matches) break;
                                pos = 30;
                                while (pos < 48) {
                                    if (packet[offset + pos] != this.hero.partnerItems[slot].data[pos]) {
                                        matches = false;
                                        break;
                                    }
                                    ++pos;
                                }
                                break;
                            }
                            case 69: {
                                int pos = 2;
                                while (pos < 4) {
                                    if (packet[offset + pos] != this.hero.partnerItems[slot].data[pos]) {
                                        matches = false;
                                        break;
                                    }
                                    ++pos;
                                }
                                if (!matches) break;
                                pos = 26;
                                while (pos < 32) {
                                    if (packet[offset + pos] != this.hero.partnerItems[slot].data[pos]) {
                                        matches = false;
                                        break;
                                    }
                                    ++pos;
                                }
                                break;
                            }
                            case 71: {
                                int pos = 1;
                                while (pos < 8) {
                                    if (packet[offset + pos] != this.hero.partnerItems[slot].data[pos]) {
                                        matches = false;
                                        break;
                                    }
                                    ++pos;
                                }
                                if (!matches) break;
                                pos = 30;
                                while (pos < 36) {
                                    if (packet[offset + pos] != this.hero.partnerItems[slot].data[pos]) {
                                        matches = false;
                                        break;
                                    }
                                    ++pos;
                                }
                                break;
                            }
                            default: {
                                return;
                            }
                        }
                        if (matches) {
                            int pos = 0;
                            // Clears all 52 bytes, the largest record length, so no bytes from a
                            // longer record stay behind.
                            while (pos < 52) {
                                this.hero.partnerItems[slot].data[pos] = 0;
                                ++pos;
                            }
                            this.offerChanged = true;
                            return;
                        }
                    }
                    ++slot;
                }
                break;
            }
            case 1: {
                int slot = 0;
                while (slot < 4) {
                    // Own offers are compared through the bag entry they point at, since the offer
                    // holds only an index and count.
                    if (this.hero.ownOffer[slot] != 0xFFFF) {
                        int index = this.hero.ownOffer[slot] & 0xff;
                        if (packet[offset + 0] == this.items[index].data[0]) {
                            boolean matches = true;
                            switch (packet[offset + 0]) {
                                case 65:
                                case 66:
                                case 67:
                                case 68:
                                case 72:
                                case 78:
                                case 82: {
                                    int pos = 1;
                                    while (pos < 8) {
                                        if (packet[offset + pos] != this.items[index].data[pos]) {
                                            matches = false;
                                            break;
                                        }
                                        ++pos;
                                    }
                                    if (!matches) break;
                                    pos = 30;
                                    while (pos < 48) {
                                        if (packet[offset + pos] != this.items[index].data[pos]) {
                                            matches = false;
                                            break;
                                        }
                                        ++pos;
                                    }
                                    break;
                                }
                                case 69: {
                                    int pos = 2;
                                    while (pos < 4) {
                                        if (packet[offset + pos] != this.items[index].data[pos]) {
                                            matches = false;
                                            break;
                                        }
                                        ++pos;
                                    }
                                    if (!matches) break;
                                    pos = 26;
                                    while (pos < 32) {
                                        if (packet[offset + pos] != this.items[index].data[pos]) {
                                            matches = false;
                                            break;
                                        }
                                        ++pos;
                                    }
                                    break;
                                }
                                case 71: {
                                    int pos = 1;
                                    while (pos < 8) {
                                        if (packet[offset + pos] != this.items[index].data[pos]) {
                                            matches = false;
                                            break;
                                        }
                                        ++pos;
                                    }
                                    if (!matches) break;
                                    pos = 30;
                                    while (pos < 36) {
                                        if (packet[offset + pos] != this.items[index].data[pos]) {
                                            matches = false;
                                            break;
                                        }
                                        ++pos;
                                    }
                                    break;
                                }
                                default: {
                                    return;
                                }
                            }
                            if (matches) {
                                // Resetting to 0xFFFF frees the offer slot; the bag entry itself
                                // is left unchanged.
                                this.hero.ownOffer[slot] = 0xFFFF;
                                return;
                            }
                        }
                    }
                    ++slot;
                }
                break;
            }
        }
    }

    /**
     * Applies the server's trade result. 0 completes the trade and 1 records that the partner has
     * confirmed. Any other result is ignored.
     */
    final void handleTradeConfirm(byte result) {
        switch (result) {
            case 0: {
                this.showMessage("\u4ea4\u6613\u6210\u529f\uff01");
                this.offerChanged = true;
                int slot = 0;
                while (slot < 4) {
                    // First removes everything the player gave from the bag, using each offer's
                    // packed index and count.
                    if (this.hero.ownOffer[slot] != 0xFFFF) {
                        int index = this.hero.ownOffer[slot] & 0xff;
                        if (this.items[index].data[0] == 69) {
                            byte owned = this.items[index].data[1];
                            byte given;
                            // A stack given in full is cleared. For example, owned 10 and given 10
                            // clears the entry, while owned 10 and given 3 leaves 7.
                            if ((given = (byte) (this.hero.ownOffer[slot] >> 8 & 0xff)) >= owned) {
                                int pos = 0;
                                while (pos < 52) {
                                    this.items[index].data[pos] = 0;
                                    ++pos;
                                }
                                --this.itemCount;
                            } else {
                                this.items[index].data[1] = (byte) (owned - given);
                            }
                        } else {
                            int pos = 0;
                            while (pos < 52) {
                                this.items[index].data[pos] = 0;
                                ++pos;
                            }
                            --this.itemCount;
                        }
                    }
                    ++slot;
                }
                slot = 0;
                // Then adds each non-empty partner item as a full 52-byte record through
                // onItemReceived.
                while (slot < 4) {
                    if (this.hero.partnerItems[slot].data[0] != 0) {
                        this.onItemReceived(1, this.hero.partnerItems[slot].data, 0, 52);
                    }
                    ++slot;
                }
                // Money moves both ways at once. For example, 500 held, 100 offered and 40
                // received leaves 440.
                this.world.player.gold = this.world.player.gold - this.hero.ownMoney + this.hero.partnerMoney;
                // Ends the trade only after the bag and money are updated.
                this.setTradeActive(false);
                return;
            }
            case 1: {
                this.showMessage("\u5bf9\u65b9\u5df2\u786e\u5b9a\u4ea4\u6613\uff0c\u7b49\u5f85\u4f60\u7684\u786e\u8ba4\u3002");
                // Shows "OK" beside the page-0 tab label until the trade completes or is reset.
                this.hero.partnerStatus = 2;
                return;
            }
        }
    }

    /*
     * Runs the game's main canvas: static fields hold the screen size, the fonts and the current
     * screen in state, and instance fields keep trade offers, weather particles, private messages and
     * a server list. Key codes go to whichever panel is active, and methods such as cancelTrade,
     * showMenu and showScrollPanel switch state. connectServer is a step machine keyed on connectStep.
     * Its first step starts a socket thread that fills lines and raises exitRequested to end its
     * read loop. Trade methods assume hero is set, and drawMainScreen
     * assumes world and painter are set.
     */
    public static int[] enemyIds;
    public static Image[] enemyImages;
    long keyHoldStart;
    int menuLayoutY;
    byte weatherMode;
    int[][] particles;
    MessageList messageMenu;
    ScrollText messagePanel;
    String messageTitle;
    /**
     * Counts refused network permissions; the dialog wording changes once it exceeds 1.
     */
    private static int serverListRefusalCount;
    
    public final void setLevel(final byte level) {
        this.animFrame = level;
    }
    
    /**
     * The money offer of one side, type being the side as in 1723/1724: type 0 replaces the
     * partner's money and sets offerChanged, and type 1 replaces the player's own; any other type
     * only resets the ready states. If the partner's offer changes while either side is at state
     * 2, a notice asks the player to recheck, because markTradeReady then drops both sides back
     * to 1.
     */
    public final void setTradeOffer(final int money, final byte type) {
        if (type== 0 && (this.hero.partnerStatus == 2 || this.hero.ownStatus == 2)) {
            this.showMessage("对方更改了交易物品，请查看后，重新确认交易。");
        }
        this.markTradeReady();
        switch (type) {
			case 0: {
				this.offerChanged = true;
				this.hero.partnerMoney = money;
				break;
			}
			case 1: {
				this.hero.ownMoney = money;
				break;
			}
		}
    }
    
    /**
     * Putting both sides at 1 undoes any earlier state 2, so each change forces both players to
     * confirm again.
     */
    final void markTradeReady() {
        this.hero.ownStatus = 1;
        this.hero.partnerStatus = 1;
    }
    
    /**
     * Acts only in the trade screen (state 24): it sends code 3627 with 0 when connected, returns
     * to state 5 and names the partner in a notice.
     */
    final void cancelTrade() {
        if (GameCanvas.state ==  24) {
            if (this.connection != null) {
                this.connection.sendCode((short)3627, (byte)0);
            }
            GameCanvas.state = 5;
            this.showMessage(CharString.replace("[%s]退出交易。", "%s", this.hero.partnerName));
        }
    }
    
    /**
     * Does nothing without a hero. It always clears all 4 offer slots (id 65535, 52 values zeroed)
     * and every gold, item and confirm amount. partialReset true also forgets the partner and sets
     * both states to 0; false keeps the partner with both states at 1.
     */
    public final void resetTrade(final boolean partialReset) {
        if (this.hero == null) {
            return;
        }
        for (int i = 0; i < 4; ++i) {
            this.hero.ownOffer[i] = 65535;
            for (int j = 0; j < 52; ++j) {
                this.hero.partnerItems[i].data[j] = 0;
            }
        }
        if (partialReset) {
            this.hero.partnerName = null;
            this.hero.ownStatus = 0;
            this.hero.partnerStatus = 0;
        }
        else {
            this.hero.ownStatus = 1;
            this.hero.partnerStatus = 1;
        }
        this.hero.ownMoney = 0;
        this.hero.partnerMoney = 0;
        this.hero.confirmed = 0;
        this.hero.partnerGold = 0;
        this.hero.partnerCoins = 0;
    }
    
    /**
     * weather below 30 picks mode 1 (drifting 2x2 flakes), otherwise mode 0 (falling 1x3 streaks).
     * Intensity up to 29 gives no particles, 30-49 gives 32, 50-74 gives 64, and 75 or more gives
     * 128; for example, intensity 60 gives 64. They start at random x across the width and random
     * y in the top half.
     */
    public final void initParticles(final byte weather, final byte intensity) {
        this.weatherMode =(byte)((weather <  30) ? 1 : 0);
        int count;
        if (intensity >  29) {
            count = ((intensity >  49) ? ((intensity >  74) ? 128 : 64) : 32);
        }
        else {
            count = 0;
        }
        if (count > 0) {
            this.particles = new int[count][2];
            for (int i = 0; i < count; ++i) {
                this.particles[i][0] = GameUtil.randomRange(0, GameCanvas.screenWidth);
                this.particles[i][1] = GameUtil.randomRange(0, GameCanvas.screenHeight >> 1);
            }
        }
        else {
            this.particles = null;
        }
    }
    
    /**
     * Moves and draws each particle once per call. Mode 0 falls 2 to 15 px. Mode 1 falls 1 to 6 px
     * and sways -4 to 4 px. A particle that reaches 3 px above the bottom, the last column, or (in
     * mode 1) crosses the left edge restarts at the top at a random x.
     */
    private void drawParticles() {
        if (this.particles != null) {
            for (int n = this.particles.length, i = 0; i < n; ++i) {
                if (this.weatherMode == 0) {
                    this.particles[i][1] += GameUtil.randomRange(2, 15);
                    if (this.particles[i][1] >= GameCanvas.screenHeight - 3 || this.particles[i][0] >= GameCanvas.screenWidth - 1) {
                        this.particles[i][0] = (short) GameUtil.randomRange(0, GameCanvas.screenWidth);
                        this.particles[i][1] = 0;
                    }
                    GameCanvas.graphics.setColor(16777215);
                    GameCanvas.graphics.fillRect(this.particles[i][0], this.particles[i][1], 1, 3);
                }
                else {
                    this.particles[i][1] += GameUtil.randomRange(1, 6);
                    this.particles[i][0] += GameUtil.randomRange(-4, 4);
                    if (this.particles[i][1] >= GameCanvas.screenHeight - 3 || this.particles[i][0] >= GameCanvas.screenWidth - 1 || this.particles[i][0] < 0) {
                        this.particles[i][0] = (short) GameUtil.randomRange(0, GameCanvas.screenWidth);
                        this.particles[i][1] = 0;
                    }
                    GameCanvas.graphics.setColor(16777215);
                    GameCanvas.graphics.fillRect(this.particles[i][0], this.particles[i][1], 2, 2);
                }
            }
        }
    }
    
    /**
     * Resets the message flags and lays out a list four font lines tall, inset 4 px, above a font
     * line plus 4 px at the bottom; with fontHeight 12 and height 208 that is y 144, h 48. The
     * ListView is built only once and kept across calls.
     */
    private void initChatPanel() {
        this.messageBoxOpen = false;
        this.messageOpen = false;
        this.unreadBlink = false;
		final int h = GameCanvas.fontHeight << 2;
        final int y = GameCanvas.screenHeight - h - GameCanvas.fontHeight - 4;
        final Rect2 bounds = new Rect2(4, y, GameCanvas.screenWidth - 8, h);
        if (this.messageMenu == null) {
            this.messageMenu = new MessageList(bounds, 10);
        }
    }
    
    /**
     * Indexes past the list count are ignored. After the split, messageOpen switches drawMessageBox
     * and handleMessageKey into reading mode, and clearing the item's flag plus updateMessageFlag
     * stops the unread blink when no flagged item remains.
     */
    private void openMessage(final int selected) {
        if (selected < this.messageMenu.count) {
            final String text = this.messageMenu.getItemText(selected, 64);
            // The sender's name comes before the first space, the text after it
            final int spaceIdx = text.indexOf(" ");
            final int len = text.length();
            this.messageTitle = text.substring(0, spaceIdx);
            this.messagePanel = new ScrollText(this.messageMenu.bounds, 0, GameCanvas.defaultFont);
            this.messagePanel.show(text.substring(spaceIdx + 1, len), '\0', false, 0);
            this.messageOpen = true;
            this.messageMenu.clearFlag(selected);
            this.updateMessageFlag();
            System.gc();
        }
    }
    
    /**
     * The frame extends the list bounds by 4 px at each side, with a title row above and a hint
     * row below. The top-right counter shows selected+1 over count, so with selected 2 of 5 it
     * reads 3 and 5, and with an empty list it reads 0 and 0. Reading mode shows the sender and
     * the scroll text; otherwise the list is drawn.
     */
    private void drawMessageBox() {
        if (this.messageMenu != null) {
            final int x = this.messageMenu.bounds.x - 4;
            final int y = this.messageMenu.bounds.y - 8 - GameCanvas.fontHeight;
            final int w = this.messageMenu.bounds.width + 8;
            final int h = this.messageMenu.bounds.height + 16 + (GameCanvas.fontHeight << 1);
            drawFramedRect(x, y, w, h, 16777185, 0);
			final int rx = x + w - 44;
            if (GameCanvas.painter != null) {
                GameCanvas.painter.drawNumber(GameCanvas.graphics, rx, y + 6, this.messageMenu.selected + ((this.messageMenu.count == 0) ? 0 : 1));
                GameCanvas.painter.drawNumber(GameCanvas.graphics, rx + 24, y + 6, this.messageMenu.count);
                GameCanvas.painter.drawFrame(GameCanvas.graphics, 3, rx + 16, y + 6);
            }
            if (this.messageOpen) {
                UiSprites.drawColoredString(GameCanvas.graphics, this.messageTitle, x + 4, y + 4,255, GameCanvas.defaultFont);
                UiSprites.drawBaselineString(GameCanvas.graphics, "   OK回复  C取消", GameCanvas.screenWidth >> 1, y + h - GameCanvas.fontHeight - 4,255, GameCanvas.defaultFont);
                this.messagePanel.paint(GameCanvas.graphics);
            }
            else {
                UiSprites.drawColoredString(GameCanvas.graphics, "消息", x + 4, y + 4,255, GameCanvas.defaultFont);
                UiSprites.drawBaselineString(GameCanvas.graphics, "回复 OK查看 C返回", GameCanvas.screenWidth >> 1, y + h - GameCanvas.fontHeight - 4,255, GameCanvas.defaultFont);
                this.messageMenu.paintPlain(GameCanvas.graphics);
            }
        }
    }
    
    /**
     * The same keys either scroll the open message or move the list selection. One key replies
     * while reading and opens the selected item otherwise, another replies only from the list, and
     * two keys close the message.
     */
    private void handleMessageKey(final int keyCode) {
        if (this.messageMenu != null) {
            switch (keyCode) {
                case 16776961: {
                    if (this.messageOpen) {
                        this.messagePanel.scrollUp();
                        break;
                    }
                    this.messageMenu.moveUp();
                    break;
                }
                case 16776962: {
                    if (this.messageOpen) {
                        this.messagePanel.scrollDown();
                        break;
                    }
                    this.messageMenu.moveDown();
                    break;
                }
                case 16776965: {
                    if (this.messageOpen) {
                        this.sendReply();
                        break;
                    }
                    this.openMessage(this.messageMenu.selected);
                    break;
                }
                case 16776976: {
                    if (!this.messageOpen) {
                        this.sendReply();
                        break;
                    }
                    break;
                }
                case 16776977:
                case 16776978: {
                    this.closeMessage();
                    break;
                }
            }
        }
    }
    
    /**
     * Does nothing on an empty list. The text before the first space of the selected item is the
     * sender; it is copied into the 16-slot input, index 15 is set to 0, and chat mode 1 opens the
     * dialog addressed to it.
     */
    private void sendReply() {
        if (this.messageMenu.count > 0) {
            final StringBuffer sb = new StringBuffer();
            sb.append(this.messageMenu.getItemPart(this.messageMenu.selected, 0, " "));
            this.chatInput.copyFrom(sb.toString(), 16);
            this.chatInput.setChar(15, 0);
            this.chatMode = 1;
            this.openChatDialog();
        }
    }
    
    /**
     * Returns to list mode and releases the reading panel; the message list and its items stay.
     */
    private void closeMessage() {
        this.messageBoxOpen = false;
        this.messageOpen = false;
        if (this.messagePanel != null) {
            this.messagePanel.release();
            if (this.messagePanel != null) {
                this.messagePanel = null;
            }
        }
        System.gc();
    }

    /**
     * Keeps unreadBlink equal to whether any list item is still flagged, and false when no list
     * exists.
     */
    public final void updateMessageFlag() {
        if (this.messageMenu != null) {
            this.unreadBlink = this.messageMenu.hasFlaggedItem();
        }
        else {
            this.unreadBlink = false;
        }
    }
    
    /**
     * Does nothing without a nameGenerator. Step 0 moves to step 1 when serverHost, serverPort and
     * channel are all set; otherwise it fetches the server list on a socket thread.
     */
    private void connectServer() {
        if (this.nameGenerator != null) {
            switch (connectStep) {
				case 0: {
					if (GameConfig.serverHost == null || GameConfig.serverPort == null || GameConfig.channel == null) {
						// The instance initializer starts a second Thread wrapping this object, so
						// run executes on that thread; listener itself is never started.
						this.listener = new Thread() {
							private final GameCanvas canvas;
							
							{
								this.canvas = GameCanvas.this;
								new Thread(this).start();
							}
							
							public final void run() {
								SocketConnection socket = null;
								InputStream input = null;
								OutputStream output = null;
								// The socket URL is built from the list server's host and port.
								final StringBuffer address;
								(address = new StringBuffer()).append("socket://").append(listServer());
								try {
									socket = (SocketConnection) Connector.open(address.toString());
								} catch (SecurityException ex) {
									this.canvas.reset();
									GameCanvas.countServerListRefusal();
									if (GameCanvas.getServerListRefusalCount()> 1) {
										this.canvas.showDialog("抱歉，由于您禁止了反斗西游ONLINE访问网络。请重新启动反斗西游ONLINE程序。",(byte)1, (byte)5, -1, GameCanvas.screenWidth);
									} else {
										this.canvas.showDialog("你已经禁止了反斗西游ONLINE访问网络。若要继续游戏请重新启动反斗西游ONLINE程序。",(byte)1, (byte)5, -1, GameCanvas.screenWidth);
									}
									return;
								} catch (IOException ex) {
									this.canvas.reset();
									return;
								}
								try {
									input = socket.openInputStream();
									output = socket.openOutputStream();
									final PacketSender sender = new PacketSender(output);
									final DataLoader loader = new DataLoader((short) 4096);
									final Packet packet;
									// The request carries the screen height and width, low byte first
									(packet = new Packet()).data = new byte[4];
									packet.id = 10000;
									packet.length = 4;
									packet.data[0] = (byte) (GameCanvas.screenHeight);
									packet.data[1] = (byte) (GameCanvas.screenHeight >> 8);
									packet.data[2] = (byte) (GameCanvas.screenWidth);
									packet.data[3] = (byte) (GameCanvas.screenWidth >> 8);
									sender.enqueue(packet);
									// Packets are read until exitRequested goes true; ids other
									// than 20000, and shorter replies, are skipped.
									while (!this.canvas.exitRequested) {
										loader.load(input);
										final short length = loader.packet.length;
										final byte[] payload = loader.packet.data;
										switch (loader.packet.id) {
											case 20000: {
												// 48 bytes is the 2-byte count plus one 46-byte
												// entry, the least that holds any entry.
												if (length>= 48) {
													// A count, then 46 bytes per entry: address, number and text
													int count = (payload[0] & 0xFF) | (payload[1] & 0xFF) << 8;
													// Clamps the count to the entries that fit; for
													// example, length 140 gives (140-2)/46 = 3, so a
													// count of 5 becomes 3.
													final int available = (Math.min(length, payload.length) - 2) / 46;
													if (count > available) {
														count = available;
													}
													this.canvas.lineCount = count;
													// Each entry gets three slots, at i*3, i*3+1 and
													// i*3+2.
													this.canvas.lines= new String[this.canvas.lineCount* 3];
													for (int i = 0; i < this.canvas.lineCount;++i) {
														// The address comes from formatAddress at the start
														// of entry i.
														this.canvas.lines[i* 3+ 0] = this.canvas.formatAddress(payload,2 + i* 46);
														// Entry bytes 4 and 5 form a 16-bit number, low byte
														// first.
														this.canvas.lines[i* 3+ 1] = new StringBuffer().append("").append((payload[2 + i* 46+ 4] & 0xFF)|(payload[2 + i* 46+ 5] & 0xFF) << 8).toString();
														// Offset 8+i*46 is byte 6 of entry i, where a
														// 40-byte text field starts.
														this.canvas.lines[i* 3+ 2] = GameConnection.readString(payload, 8+ i* 46, 40);
													}
													// Raising the flag ends the loop; the return skips
													// the catch, and finally closes the socket.
													this.canvas.exitRequested = true;
												}
											}
										}
									}
									return;
								} catch (IOException ex) {
									ex.printStackTrace();
									this.canvas.exitRequested = false;
								} finally {
									// Runs after both success and failure, closing the socket and
									// then each stream that was opened.
									try {
										if (socket != null) {
											socket.close();
										}
										if (input != null) {
											input.close();
										}
										if (output != null) {
											output.close();
										}
										System.gc();
									} catch (IOException ex) {
										ex.printStackTrace();
									}
								}
							}
						};
						// -1 keeps later calls from starting a second thread.
						connectStep = -1;
						return;
					}
					connectStep = 1;
					return;
				}
				case 1: {
					// Logs in with generated digit strings from nameGenerator, passing true for
					// both flags.
					this.tryLogin(this.nameGenerator.randomSixDigits(),this.nameGenerator.randomDoubledDigits(), true, true);
					connectStep = -1;
					System.gc();
					return;
				}
				case 2: {
					// Picks role 0 or 1 and a random gender, has nameGenerator make a name, and
					// sends it with the role in both byte fields.
					final byte role = (byte) GameUtil.randomRange(0, 1);
					final boolean male = GameUtil.randomRange(0, 1) == 0;
					final String name = this.nameGenerator.generate(role, male);
					if (this.connection != null) {
						this.connection.sendCreateRole(name, role, role);
					}
					connectStep = -1;
					return;
				}
            }
        }
    }

    /**
     * Reads /txt/wap.txt line by line. Each line must wrap into exactly two parts, kept as label
     * and value, or the whole load returns false. A missing or empty file also gives false.
     * wapLabelWidth then grows to the widest label in pixels; it is never lowered here.
     */
    private boolean loadWapText() {
        final String buffer;
        if ((buffer = GameUtil.readResourceText("/txt/wap.txt")) != null) {
            final String[] lines;
            if ((lines = CharString.splitLines(buffer)).length <= 0) {
                return false;
            }
            if (lines != null) {
				this.wapLinks = null;
				this.wapLinks = new String[lines.length][2];
                for (int i = 0; i < lines.length; ++i) {
                    final String[] row; if ((row = CharString.wrapText(lines[i], null, -1, 64)) == null || row.length != 2) {
                        return false;
                    }
                    this.wapLinks[i][0] = row[0];
                    this.wapLinks[i][1] = row[1];
                }
                System.gc();
                for (int i = 0; i < this.wapLinks.length; ++i) {
                    if (this.wapLinks[i] != null) {
                        final int width = GameCanvas.defaultFont.stringWidth(this.wapLinks[i][0]);
                        if (width > this.wapLabelWidth) {
                            this.wapLabelWidth = width;
                        }
                    }
                }
                return true;
            }
            return false;
        }
        return false;
    }
    
    /**
     * Does nothing in state 0. It drops the main connection reference, disconnects the other two
     * with 1 and offers to reconnect.
     */
    public final void onConnectionError() {
        if (GameCanvas.state != 0) {
            if (this.connection != null) {
                this.connection = null;
            }
            if (this.gameMusic != null) {
                this.gameMusic.control((byte)1);
            }
            if (this.titleMusic != null) {
                this.titleMusic.control((byte)1);
            }
            this.showDialog("网络连接出错,重连?", (byte)0, (byte)2, -1, GameCanvas.screenWidth);
        }
    }
    
    /**
     * Enters state 29 and gives messageLog the full screen less a 28 px bottom strip, with
     * framed cleared and showing set.
     */
    public final void showMenu() {
		GameCanvas.state = 29;
        if (this.messageLog  != null) {
            this.messageLog.setBounds(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 28);
            this.messageLog.showing = true;
            this.messageLog.framed = false;
        }
    }
	
    /**
     * Enters state 5 with messageLog four rows tall on screens over 220 px and two rows otherwise,
     * above an 18 px bottom strip. For example, height 240 with fontHeight 12 gives height 48 at y
     * 174.
     */
    public final void showScrollPanel() {
		GameCanvas.state = 5;
		final int margin = 2;
		final int rowHeight = GameCanvas.fontHeight;
		int visibleRows;
		if (GameCanvas.screenHeight > 220) {
			visibleRows = 4;
		} else {
			visibleRows = 2;
		}
		final int panelHeight = 0 + rowHeight * visibleRows;
		final int panelY = GameCanvas.screenHeight - margin - 16 - panelHeight;
		if (this.messageLog != null) {
			this.messageLog.setBounds(0, panelY, GameCanvas.screenWidth, panelHeight);
			this.messageLog.framed = true;
			this.messageLog.showing = false;
		}
    }
    
	/**
	 * Draws the frame, messageLog and a centred 24x24 minimap, with 24 px bars on each side of it.
	 * The left bar shows hpCurrent over hpMax and the right bar shows mpCurrent over mpMax, each
	 * clamped to 24, with Math.max(1, ...) guarding a zero divisor; for example, 30 of 120 HP
	 * fills 6 px. In chatMenuOpen the chat menu is drawn on top.
	 */
	private void drawMainScreen() {
		painter.drawWindowFrame(graphics, 0, 0, GameCanvas.screenWidth,GameCanvas.screenHeight);
		if (this.messageLog != null) {
			this.messageLog.paint(graphics);
		}
		final int minimapX = GameCanvas.screenWidth - 24 >> 1;
        this.drawMinimap(minimapX, GameCanvas.screenHeight - 26, 24, 24);
		final int barY = GameCanvas.screenHeight - 8;
		graphics.setColor(7951392);
		graphics.drawRoundRect(minimapX - 28, barY, 26, 6, 2, 2);
		graphics.setColor(16711680);
		graphics.fillRect(minimapX - 28 + 1,barY + 1, Math.min(24,this.world.player.hpCurrent * 24/ Math.max(1, this.world.player.hpMax)), 4);
		graphics.setColor(7951392);
		graphics.drawRoundRect(minimapX + 26, barY, 26, 6, 2, 2);
		graphics.setColor(255);
		graphics.fillRect(minimapX + 26 + 1,barY + 1, Math.min(24,this.world.player.mpCurrent * 24 / Math.max(1, this.world.player.mpMax)), 4);
        UiSprites.drawColoredString(GameCanvas.graphics, "聊天", 6, GameCanvas.screenHeight - 6 - fontHeight, 16777215, GameCanvas.defaultFont);
        UiSprites.drawColoredString(GameCanvas.graphics, "返回", GameCanvas.screenWidth - 6 - (getCharWidth(GameCanvas.defaultFont)<< 1), GameCanvas.screenHeight - 6 - fontHeight, 16777215, GameCanvas.defaultFont);
		if (this.chatMenuOpen) {
			this.drawChatMenu();
		}
        
	}
	
    /**
     * In chatMenuOpen the chat menu gets each key first, and a key it handles goes no further.
     * KEY_NUM2, KEY_NUM8, KEY_STAR and KEY_POUND scroll like the two navigation codes.
     */
    private void handleKey(final int code) {
		if (this.chatMenuOpen && this.handleChatMenuKey(code)) {
			return;
		}
		switch (code) {
			case KEY_NUM2:
			case 16776961: {
            if (this.messageLog != null) {
               this.messageLog.scrollUp();
            }
            return;
         }
         case KEY_NUM8:
			case 16776962: {
            if (this.messageLog != null) {
               this.messageLog.scrollDown();
            }
            return;
         }
         case 16776978:
         case 16776977: {

				this.showScrollPanel();
				break;
			}
			case 16776976: {
				this.buildChatMenu();
				break;
			}
			case KEY_STAR: {
				this.autoUseItem();
				return;
			}
			case KEY_POUND: {
				this.autoMode = !this.autoMode;
				break;
			}
		}
    }
    
    /**
     * Runs only when itemCount is 1 to 36. It scans the first 36 items, and only items whose type
     * byte is one of the listed values are compared.
     */
    public final void updateItemsFromPacket(final byte[] data) {
        if (data != null && this.itemCount < 37 && this.itemCount > 0) {
            for (int j = 0; j < 36; ++j) {
                int match = 1;
                switch (items[j].data[0]) {
                    case 65:
                    case 66:
                    case 67:
                    case 68:
                    case 72:
                    case 78:
                    case 82: {
                        // The first 6 bytes name the old key, bytes 8 to 13 the new one
                        for (int k = 0; k < 6; ++k) {
                            if (items[j].data[k + 2] != data[k]) {
                                match = 0;
                                break;
                            }
                        }
                        // Only the first matching item is rewritten; then the first of 10
                        // equipment entries holding the old key is rewritten, and the method
                        // returns either way.
                        if (match != 0) {
                            for (int k = 0; k < 6; ++k) {
                                items[j].data[k + 2] = data[k + 8];
                            }
                            for (int n = 0; n < 10; ++n) {
                                int equipMatch = 1;
                                for (int k = 0; k < 6; ++k) {
                                    if (equipment[n].data[k + 2] != data[k]) {
                                        equipMatch = 0;
                                        break;
                                    }
                                }
                                if (equipMatch != 0) {
                                    for (int k = 0; k < 6; ++k) {
                                        equipment[n].data[k + 2] = data[k + 8];
                                    }
                                    return;
                                }
                            }
                            return;
                        }
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Stores flags as one 8-byte long in the record store, which is created on first use. The
     * first record added gets id 1, so later saves overwrite record 1. Any exception is swallowed,
     * so a failed save leaves the earlier record in place.
     */
    public final void saveConfig() {
        try {
            final RecordStore recordStore = RecordStore.openRecordStore("FUNDOCONFIG", true);
            final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            final DataOutputStream output;
            (output = new DataOutputStream(byteStream)).writeLong(this.configFlags);
            output.flush();
            final byte[] data;
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data = byteStream.toByteArray(), 0, data.length);
            }
            else {
                recordStore.addRecord(data = byteStream.toByteArray(), 0, data.length);
            }
            output.close();
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {}
    }
	
    /**
     * The list server's host:port for the three list threads: the system property fundo.list,
     * else the written address.
     */
    static final String listServer() {
        String address = System.getProperty("fundo.list");
        return address != null ? address : "203.0.113.10:1108";
    }

    /**
     * Returns the value before the increment.
     */
    static final int countServerListRefusal() {
		return GameCanvas.serverListRefusalCount++;
	}
    static final int getServerListRefusalCount() {
		return GameCanvas.serverListRefusalCount;
	}
    
    static {
        enemyIds = new int[3];
        enemyImages = new Image[3];
        GameCanvas.largeEnemyImage = null;
    }

    /*
     * Draws the character panel and item details, and keeps the client's inventory in step with the
     * server. Item use, equip and skill requests build a 12-byte packet with Item.formatDigits, send
     * it through GameConnection, and record the request in mapData (slot, amount, source, opcode, time
     * sent). While that record holds a slot below the limit being checked, new requests are refused
     * for 10 seconds, or 30 for equip requests. Server replies arrive through onUseResult,
     * clearPending and the failure handlers. Each one checks mapData.opcode, applies the change to
     * items or storageItems, and resets the record to slot 65535 so the cooldown check no longer matches.
     * Items arriving from the server go through onItemReceived, which fills a free slot or merges into
     * an existing stack.
     */
    /*
     * A game canvas that also implements Runnable; its static fields (graphics, painter, state, screen
     * size) are shared by every drawing and sending method below.
     */

    /**
     * Value of clock at the last automatic item use; autoUseItem waits 5000 clock units after it.
     */
    private long lastAutoItemTime;

    private long lastAutoSkillTime;



    /**
     * 绘制物品详情
     */
    private void drawItemInfo(int x, int y, Item item, boolean hidePrice, boolean withName) {
        // Unknown item types fall to the default branch and return, so for them neither text nor
        // name is drawn.
        if (item == null || !item.isValid()) return;
        // Moves the labels down by one font line when the name is drawn; labels start at top + 16,
        // which is y, or y + fontHeight with the name.
        int top = y + (withName ? fontHeight : 0) - 16;
        
        // data[0] is the item type and chooses the layout: one group of types shares the full stat
        // table, while 71 and 69 each have a short layout.
        switch (item.data[0]) {
        case 65:
        case 66:
        case 67:
        case 68:
        case 72:
        case 78:
        case 82:
        {
            // In this layout the bonus values sit at data[31..35], the requirement at
            // data[36..37], and min/max stat pairs at data[40..47].
            int hpBonus = item.data[31];
            int mpBonus = item.data[32];
            int hitBonus = item.data[34];
            int skillBonus = item.data[35];
            int speedBonus = item.data[33];
            // The remainder picks the requirement label (0 LV, 1 A, 2 M); the default "S" is
            // reached only when the byte is negative, because Java's % keeps the sign.
            int needType = item.data[36] % 3;
            int needValue = item.data[37];
            int defMin = item.data[40];
            int defMax = item.data[41];
            int macMin = item.data[42];
            int macMax = item.data[43];
            int atkMin = item.data[44];
            int atkMax = item.data[45];
            int mdcMin = item.data[46];
            int mdcMax = item.data[47];
            long price = item.amount;
            
            // 属性标签
            painter.drawText(graphics, x, top + 16, "ATK");
            // Rows are 6 pixels apart; each counter is drawn 1 pixel below its label.
            painter.drawText(graphics, x, top + 22, "DEF");
            painter.drawText(graphics, x, top + 28, "MDC");
            painter.drawText(graphics, x, top + 34, "MAC");
            painter.drawText(graphics, x, top + 40, "+HP");

            painter.drawSmallNumber(graphics, x + 19, top + 17, atkMin);
            painter.drawFrame(graphics, 19, x + 32, top + 17);
            painter.drawSmallNumber(graphics, x + 38, top + 17, atkMax);

            painter.drawSmallNumber(graphics, x + 19, top + 23, defMin);
            painter.drawFrame(graphics, 19, x + 32, top + 23);
            painter.drawSmallNumber(graphics, x + 38, top + 23, defMax);

            painter.drawSmallNumber(graphics, x + 19, top + 29, mdcMin);
            painter.drawFrame(graphics, 19, x + 32, top + 29);
            painter.drawSmallNumber(graphics, x + 38, top + 29, mdcMax);

            painter.drawSmallNumber(graphics, x + 19, top + 35, macMin);
            painter.drawFrame(graphics, 19, x + 32, top + 35);
            painter.drawSmallNumber(graphics, x + 38, top + 35, macMax);

            painter.drawSmallNumber(graphics, x + 28, top + 41, hpBonus);
            // The panel passes hidePrice as true, so its frame 12 and the price counter are left
            // out there.
            if (!hidePrice) {
                painter.drawFrame(graphics, 12, x, top + 47);
            }
            if (!hidePrice) {
                // amount is a long and is narrowed to int for the counter.
                painter.drawSmallNumber(graphics, x + 24, top + 49, (int)price);
            }

            painter.drawText(graphics, x + 58, top + 16, "+MP");
            painter.drawText(graphics, x + 58, top + 22, "+HIT");
            painter.drawText(graphics, x + 58, top + 28, "+SKILL");
            painter.drawText(graphics, x + 58, top + 34, "+SPEED");
            painter.drawText(graphics, x + 58, top + 41, "NEED");
            painter.drawSmallNumber(graphics, x + 96, top + 17, mpBonus);
            painter.drawSmallNumber(graphics, x + 96, top + 23, hitBonus);
            painter.drawSmallNumber(graphics, x + 96, top + 29, skillBonus);
            painter.drawSmallNumber(graphics, x + 96, top + 35, speedBonus);

            switch (needType) {
            case 0:
                painter.drawText(graphics, x + 85, top + 41, "LV");
                break;
            case 1:
                painter.drawText(graphics, x + 85, top + 41, "A");
                break;
            case 2:
                painter.drawText(graphics, x + 85, top + 41, "M");
                break;
            default:
                painter.drawText(graphics, x + 85, top + 41, "S");
                break;
            }
            // The requirement value is drawn to the right of the letter chosen above.
            painter.drawSmallNumber(graphics, x + 102, top + 42, needValue);
        }
        break;
        case 71:
        {
            // For type 71, data[1] is shown under LIFE, followed by data[31] after frame 19.
            int life = item.data[1];
            int maxLife = item.data[31];
            int needType = item.data[32] % 3;
            int needValue = item.data[33];
            long price = item.amount;
            
            // LIFE
            painter.drawText(graphics, x, top + 16, "LIFE");
            painter.drawSmallNumber(graphics, x + 28, top + 17, life);
            painter.drawFrame(graphics, 19, x + 32, top + 17);
            painter.drawSmallNumber(graphics, x + 44, top + 17, maxLife);
            
            // NEED
            painter.drawText(graphics, x, top + 24, "NEED");
            switch (needType) {
            case 0:
                painter.drawText(graphics, x + 28, top + 24, "LV");
                break;
            case 1:
                painter.drawText(graphics, x + 28, top + 24, "A");
                break;
            case 2:
                painter.drawText(graphics, x + 28, top + 24, "M");
                break;
            default:
                painter.drawText(graphics, x + 28, top + 24, "S");
                break;
            }
            // The price is always drawn in this layout; hidePrice is ignored here.
            painter.drawSmallNumber(graphics, x + 43, top + 26, needValue);
            
            // 价格
            painter.drawFrame(graphics, 12, x, top + 32);
            painter.drawSmallNumber(graphics, x + 30, top + 33, (int)price);
        }
        break;
        case 69:
        {
            // Type 69 keeps its stack count in data[1] (see onItemReceived), and that count is
            // what is shown under LIFE.
            int count = item.data[1];
            int needType = item.data[28] % 3;
            int needValue = item.data[29];
            long price = item.amount;
            
            // LIFE
            painter.drawText(graphics, x, top + 16, "LIFE");
            painter.drawSmallNumber(graphics, x + 28, top + 17, count);
            
            // NEED
            painter.drawText(graphics, x, top + 24, "NEED");
            switch (needType) {
            case 0:
                painter.drawText(graphics, x + 28, top + 24, "LV");
                break;
            case 1:
                painter.drawText(graphics, x + 28, top + 24, "A");
                break;
            case 2:
                painter.drawText(graphics, x + 28, top + 24, "M");
                break;
            default:
                painter.drawText(graphics, x + 28, top + 24, "S");
                break;
            }
            painter.drawSmallNumber(graphics, x + 43, top + 26, needValue);
            
            // 价格
            painter.drawFrame(graphics, 12, x, top + 32);
            painter.drawSmallNumber(graphics, x + 30, top + 33, (int)price);
        }
        break;
        default:
            return;
        }
        // The name is drawn last, at the original (x, y), above the shifted text.
        if (withName) {
            drawItemName(x, y, item);
        }
    }

    /**
     * 角色属性与装备面板渲染
     */
    private void paintPanel() {
        // The background is drawn first and the clip is reset to the full screen, so that later
        // drawing is not cut off by an earlier clip.
        drawBackground();
        graphics.setClip(0, 0, screenWidth, screenHeight);
        
        // 名字
        UiSprites.drawColoredString(graphics, world.player.label, 
                                8, 6, 0xFFFFFF, boldFont);
        
        // Stat rows start one font line plus 6 pixels below the name and are 8 pixels apart.
        int statTop = fontHeight + 6;
        if (painter != null) {
            // 标签
            painter.drawText(graphics, 8, statTop, "LV");
            painter.drawText(graphics, 8, statTop + 8, "HP");
            painter.drawText(graphics, 8, statTop + 16, "MP");
            painter.drawText(graphics, 8, statTop + 24, "ATK");
            painter.drawText(graphics, 8, statTop + 32, "DEF");
            painter.drawText(graphics, 8, statTop + 40, "MDC");
            painter.drawText(graphics, 8, statTop + 48, "MAC");
            
            // 经验条
            painter.drawFrame(graphics, 6, 8, statTop + 56);
            // Experience as a rough percentage: exp*10 / (nextExp/10 + 1); for example exp 500 and
            // nextExp 1000 give 5000 / 101 = 49.
            painter.drawSmallNumber(graphics, 28, statTop + 56,
                    (int)(world.player.stats.exp * 10L / (world.player.stats.expNext / 10L + 1L)));
            painter.drawFrame(graphics, 14, 41, statTop + 56);
            
            // 数值
            painter.drawSmallNumber(graphics, 28, statTop + 1, world.player.stats.level);
            // Counters sit 1 pixel below their label row, so statTop + 1 + 8 lines up with HP at
            // statTop + 8.
            painter.drawSmallNumber(graphics, 28, statTop + 1 + 8, world.player.hpCurrent);
            painter.drawSmallNumber(graphics, 28, statTop + 1 + 16, world.player.mpCurrent);
            
            // ATK 范围
            painter.drawSmallNumber(graphics, 28, statTop + 25,
                    (byte)world.player.stats.atk);
            painter.drawSmallNumber(graphics, 48, statTop + 25,
                    (byte)(world.player.stats.atk >> 8));
            painter.drawFrame(graphics, 19, 41, statTop + 25);
            
            // DEF 范围
            painter.drawSmallNumber(graphics, 28, statTop + 25 + 8,
                    (byte)world.player.stats.def);
            painter.drawSmallNumber(graphics, 48, statTop + 25 + 8,
                    (byte)(world.player.stats.def >> 8));
            painter.drawFrame(graphics, 19, 41, statTop + 25 + 8);
            
            // MDC 范围
            painter.drawSmallNumber(graphics, 28, statTop + 25 + 16,
                    (byte)world.player.stats.mdc);
            painter.drawSmallNumber(graphics, 48, statTop + 25 + 16,
                    (byte)(world.player.stats.mdc >> 8));
            painter.drawFrame(graphics, 19, 41, statTop + 25 + 16);
            
            // MAC 范围
            painter.drawSmallNumber(graphics, 28, statTop + 25 + 24,
                    (byte)world.player.stats.mac);
            painter.drawSmallNumber(graphics, 48, statTop + 25 + 24,
                    (byte)(world.player.stats.mac >> 8));
            painter.drawFrame(graphics, 19, 41, statTop + 25 + 24);
        }
        
        // 装备格子
        int gridX = screenWidth - 71 + 4;
        int gridTop = 35;
        for (int i = 0; i < 9; i++) {
            graphics.setColor(equipmentCursor == i ? 0xFF0000 : 0xFFFFFF);
            // The middle column is offset on its own: y = gridTop + row*17 - 14, while the outer
            // columns use row*18. For example, cell 1 is at 21, cell 4 at 38, and cell 0 at 35.
            graphics.drawRect(gridX + (i % 3) * 23, 
                    gridTop + (i % 3 == 1 ? (i / 3) * 17 - 14 : (i / 3) * 18),
                    16, 16);
            // An equipment entry is drawn only when its column is 100 or less; the outline is
            // drawn for every cell.
            if (equipment[slotOrder[i]].getColumn() <= 100) {
                equipment[slotOrder[i]].draw(graphics, itemImage, 
                        gridX + (i % 3) * 23, 
                        gridTop + (i % 3 == 1 ? (i / 3) * 17 - 14 : (i / 3) * 18));
            }
        }
        
        // 选中框
        painter.drawFrame(graphics, 21, gridX + (equipmentCursor % 3) * 23 + 4,
                gridTop + (equipmentCursor % 3 == 1 ? (equipmentCursor / 3) * 17 - 14 : (equipmentCursor / 3) * 18)
                        + 7);
        // With the name, drawItemInfo starts its labels one font line lower, so the table ends
        // about 3 pixels above the bottom edge.
        drawItemInfo(8, screenHeight - 3 - 41 - fontHeight, 
                equipment[slotOrder[equipmentCursor]], true, true);
    }

    /**
     * Resets the grid cursor to the first cell, rebuilds menu 4, and sets itemInfoShown.
     */
    final void resetSelection() {
        equipmentCursor = 0;
        buildMenu(4);
        itemInfoShown = true;
    }

    /**
     * piece == 0 equips the first type-65 item into equipment[slotOrder[0]], and piece == 1 the first
     * type-66 item into equipment[slotOrder[7]]; sendItemRequest applies its own 30-second
     * cooldown.
     */
    public final void quickUse(int piece) {
        if (itemCount > 0) {
            if (piece == 0) {
                for (int j = 0; j < 36; j++)
                    if (items[j].data[0] == 65) {
                        sendItemRequest(true, (short)slotOrder[0], (short)j);
                        keepScreen = true;
                        break;
                    }
            }
            if (piece == 1) {
                for (int k = 0; k < 36; k++)
                    if (items[k].data[0] == 66) {
                        sendItemRequest(true, (short)slotOrder[7], (short)k);
                        keepScreen = true;
                        return;
                    }
            }
        }
    }

    /**
     * Uses one unit of the first type-69 item in group 34 through useItemAt; it returns false when
     * there is no such item, even if useItemAt then sends nothing.
     */
    public final boolean useCharm() {
        for (int i = 0; i < 36; i++) {
            if (items[i].data[0] != 69 || items[i].getGroup() != 34)
                continue;
            inputAmount = 1;
            useItemAt((short)i, (byte)0);
            return true;
        }

        return false;
    }

    final void checkAutoItem() {
        // The auto paths run when either their own flag or autoMode is set.
        if (autoItemEnabled || autoMode)
            autoUseItem();
    }

    private void autoUseItem() {
        // Throttles to one attempt per 5000 clock units; the timestamp is updated only when a
        // matching item is found.
        if (clock - lastAutoItemTime < 5000L)
            return;
        for (int i = 0; i < 36; i++) {
            // Only type-69 items in column 21 qualify, and inputAmount is forced to 1 so a single
            // unit is sent.
            if (items[i].data[0] != 69 || items[i].getColumn() != 21)
                continue;
            inputAmount = 1;
            useItemAt((short)i, (byte)0);
            lastAutoItemTime = clock;
            return;
        }

    }

    final void checkAutoSkill() {
        if (autoSkillEnabled || autoMode)
            autoUseSkill();
    }

    private void autoUseSkill() {
        // Same throttle as autoUseItem, with its own timestamp, so item and skill use do not block
        // each other.
        if (clock - lastAutoSkillTime < 5000L)
            return;
        for (int i = 0; i < 36; i++) {
            // Picks the first type-69 item in column 22.
            if (items[i].data[0] != 69 || items[i].getColumn() != 22)
                continue;
            inputAmount = 1;
            useItemAt((short)i, (byte)0);
            lastAutoSkillTime = clock;
            return;
        }

    }

    /**
     * A sell request with opcode 1013 sent through sendSell; source 0 reads from items (0-35) and
     * source 1 from storageItems (0-23).
     */
    public final void sellItem(short slot, int source) {
        byte packet[] = new byte[12];
        for (int k = 0; k < 12; k++)
            packet[k] = 0;

        long now = System.currentTimeMillis();
        // 冷却中
        if (mapData.slot < 36 && now - mapData.sentAt < 10000L)
            return;
        if (slot > 35)
            return;
        byte count;
        switch (source) {
        case 0:
            if (items[slot].data[0] == 0)
                return;
            count = 0;
            if (items[slot].data[0] == 69 && inputAmount > 0 && inputAmount < 100)
                count = (byte)inputAmount;
            // formatDigits fills the packet; if it leaves packet[0] at zero, nothing is sent and
            // no pending record is made.
            items[slot].formatDigits(packet, count);
            break;

        case 1:
            if (storageItems[slot].data[0] == 0)
                return;
            count = 0;
            if (storageItems[slot].data[0] == 69 && inputAmount > 0 && inputAmount < 100)
                count = (byte)inputAmount;
            storageItems[slot].formatDigits(packet, count);
            break;

        default:
            return;
        }
        // The pending record is written just before sending, so the reply handlers can match it by
        // opcode.
        if (packet[0] != 0) {
            mapData.sentAt = System.currentTimeMillis();
            mapData.slot = slot;
            mapData.amount = count;
            mapData.source = source;
            mapData.opcode = 1013;
            connection.sendSell(packet, (byte)source);
        }
    }

    /**
     * Adds one item from packet, starting at offset, into items. The length needed depends on the
     * type byte: 52, 36 or 40 bytes. It returns without changes when kind is above 1, when the
     * data is shorter than needed, or when no slot can take the item.
     */
    public final void onItemReceived(int kind, byte packet[], int offset, int end) {
        int target = 0;
        int pos = offset;
        StringBuffer message = new StringBuffer();
        if (kind > 1)
            return;
        // When the inventory has room, the first empty slot is found first; a full inventory falls
        // to the branch further down.
        if (itemCount < 36) {
            int freeSlot = 255;
            // 找空格
            for (int j = 0; j < 36; j++)
                if (items[j].data[0] == 0) {
                    freeSlot = j;
                    break;
                }

            if (freeSlot > 35)
                return;
            switch (packet[pos]) {
            case 65:
            case 66:
            case 67:
            case 68:
            case 72:
            case 78:
            case 82:
                // Non-stacking equipment types copy 52 bytes into the free slot.
                if (pos + 52 > end)
                    return;
                items[freeSlot].load(packet, offset, 52);
                itemCount++;
                message.append("得到").append(items[freeSlot].name);
                break;

            case 69:
                if (pos + 36 > end)
                    return;
                // Type 69 stacks: the 16-bit code at offset + 30 is compared with each held item's
                // code to find a stack to merge into.
                int code = GameConnection.readShort(packet, offset + 30);
                int sameSlot = 255;
                // 查找同编号物品
                for (int k = 0; k < 36; k++)
                    if (items[k].data[0] != 0 && k != freeSlot && code == items[k].code) {
                        sameSlot = k;
                        break;
                    }

                if (sameSlot < 36) {
                    // 合并
                    byte added = packet[pos + 1];
                    byte held = items[sameSlot].data[1];
                    // The merged count is capped at 99; for example, 95 held plus 10 added leaves
                    // 99, and the message reports the 10 added and the total of 99.
                    items[sameSlot].data[1] = (byte)Math.min(99, added + held);
                    target = sameSlot;
                } else {
                    // 放入空格
                    items[freeSlot].load(packet, offset, 36);
                    itemCount++;
                    target = freeSlot;
                }
                // Reports the name, the amount added and the new total.
                message.append("得到").append(items[target].name)
                        .append(packet[pos + 1]).append("共有").append(items[target].data[1]);
                break;

            case 71:
                if (pos + 40 > end)
                    return;
                items[freeSlot].load(packet, offset, 40);
                itemCount++;
                message.append("得到").append(items[freeSlot].name);
                break;

            default:
                return;
            }
        } else if (packet[pos] == 69) { // 背包满时只能与同编号物品合并
            if (pos + 36 > end)
                return;
            int code = GameConnection.readShort(packet, offset + 30);
            int sameSlot = 255;
            // 查找同编号物品
            for (int k = 0; k < 36; k++)
                if (items[k].data[0] != 0 && code == items[k].code) {
                    sameSlot = k;
                    break;
                }

            if (sameSlot >= 36)
                return;
            byte added = packet[pos + 1];
            byte held = items[sameSlot].data[1];
            items[sameSlot].data[1] = (byte)Math.min(99, added + held);
            target = sameSlot;
            message.append("得到").append(items[target].name)
                    .append(packet[pos + 1]).append("共有").append(items[target].data[1]);
        }
        // The message is shown even when it is empty, for example when kind is 1 and the type is
        // not handled.
        showMessage(message.toString());
    }

    /**
     * Uses an extraItems slot (0-23) with opcode 1014; the cooldown applies only while the pending
     * slot is below 24.
     */
    private void sendBuyRequest(short slot) {
        byte packet[] = new byte[12];
        for (int i = 0; i < 12; i++)
            packet[i] = 0;

        long now = System.currentTimeMillis();
        if (mapData.slot < 24 && now - mapData.sentAt < 10000L) {
            // 冷却中
        } else if (slot > 23) {// 无效
        } else if (extraItems[slot].data[0] == 0) {// 空格
        } else {
            byte count = 0;
            // For type 69 the count is inputAmount as it stands, without the 1-99 range check used
            // by the item paths.
            if (extraItems[slot].data[0] == 69)
                count = (byte)inputAmount;
            extraItems[slot].formatDigits(packet, count);
            if (packet[0] != 0) {
                mapData.sentAt = System.currentTimeMillis();
                mapData.slot = slot;
                mapData.amount = count;
                mapData.opcode = 1014;
                // The send method depends on state: 8 uses sendBuy and 20 uses sendBlackShopBuy.
                if (state == 8)
                    connection.sendBuy(packet);
                else if (state == 20)
                    connection.sendBlackShopBuy(packet);
            }
        }
    }

    /**
     * The same checks and packet as sellItem, but it records opcode 1000 and sends with sendDrop,
     * which also receives the slot.
     */
    public final void dropItem(short slot, int source) {
        byte packet[] = new byte[12];
        for (int k = 0; k < 12; k++)
            packet[k] = 0;

        long now = System.currentTimeMillis();
        // 冷却中
        if (mapData.slot < 36 && now - mapData.sentAt < 10000L)
            return;
        if (slot > 35)
            return;
        byte count;
        switch (source) {
        case 0:
            if (items[slot].data[0] == 0)
                return;
            count = 0;
            if (items[slot].data[0] == 69 && inputAmount > 0 && inputAmount < 100)
                count = (byte)inputAmount;
            items[slot].formatDigits(packet, count);
            break;

        case 1:
            if (storageItems[slot].data[0] == 0)
                return;
            count = 0;
            if (storageItems[slot].data[0] == 69 && inputAmount > 0 && inputAmount < 100)
                count = (byte)inputAmount;
            storageItems[slot].formatDigits(packet, count);
            break;

        default:
            return;
        }
        if (packet[0] != 0) {
            mapData.sentAt = System.currentTimeMillis();
            mapData.slot = slot;
            mapData.amount = count;
            mapData.source = source;
            mapData.opcode = 1000;
            connection.sendDrop(slot, packet, (byte)source);
        }
    }

    /**
     * Equips items[itemSlot] into equipSlot (opcode 1003) when fromItems is true, or acts on the
     * equipped entry itself (opcode 1004) when it is false. The 30-second cooldown is longer than
     * the 10 seconds used for other requests.
     */
    public final void sendItemRequest(boolean fromItems, short equipSlot, short itemSlot) {
        byte packet[] = new byte[12];
        long now = System.currentTimeMillis();
        // 冷却 30 秒
        if (mapData.slot < 36 && now - mapData.sentAt < 30000L)
            return;
        // Equip slots 0-9 are accepted; itemSlot is checked only when it is used.
        if (equipSlot > 9)
            return;
        if (fromItems) {
            if (itemSlot > 35)
                return;
            if (items[itemSlot].data[0] == 0)
                return;
        }
        if (fromItems)
            items[itemSlot].formatDigits(packet, (byte)0);
        else
            equipment[equipSlot].formatDigits(packet, (byte)0);
        if (packet[0] != 0) {
            mapData.sentAt = System.currentTimeMillis();
            // itemSlot is recorded even in the unequip case, so the later cooldown check uses
            // whatever value the caller passed.
            mapData.slot = itemSlot;
            if (fromItems)
                mapData.opcode = 1003;
            else
                mapData.opcode = 1004;
            connection.sendEquipRequest(fromItems, equipSlot, packet);
        }
    }

    /**
     * Empties an inventory slot, together with the first equipment entry that Item.sameItem
     * matches to it; indexes of 36 or more are ignored.
     */
    final void removeItem(short index) {
        if (index < 36) {
            // 装备格也需要清除
            for (int i = 0; i < 10; i++)
                if (Item.sameItem(equipment[i], items[index])) {
                    equipment[i].clear();
                    break;
                }

            items[index].clear();
            itemCount--;
        }
    }

    /**
     * Applies a successful reply only when its opcode matches the pending one. A type-69 stack
     * loses the amount that was sent (5 held, 2 sent leaves 3) and is emptied when the amount is
     * at least what it holds. Any other item is removed outright.
     */
    final void onUseResult(short opcode) {
        if (mapData.opcode == opcode) {
            if (mapData.source == 1) {
                int slot = mapData.slot;
                if (storageItems[mapData.slot].data[0] == 69) {
                    byte held = storageItems[mapData.slot].data[1];
                    if (mapData.amount >= held) {
                        // Storage slots are emptied by zeroing their first 24 data bytes, and only for
                        // slots below 24.
                        if (slot < 24) {
                            for (int j = 0; j < 24; j++)
                                storageItems[slot].data[j] = 0;

                            storageCount--;
                        }
                    } else {
                        storageItems[mapData.slot].data[1] = (byte)(held - (byte)mapData.amount);
                    }
                } else if (slot < 24) {
                    for (int k = 0; k < 24; k++)
                        storageItems[slot].data[k] = 0;

                    storageCount--;
                }
            } else if (mapData.source == 0)
                if (items[mapData.slot].data[0] == 69) {
                    byte held = items[mapData.slot].data[1];
                    if (mapData.amount >= held)
                        removeItem((short)mapData.slot);
                    else {
                        items[mapData.slot].data[1] = (byte)(held - (byte)mapData.amount);
                    }
                } else
                    removeItem((short)mapData.slot);
            // Resetting the slot to 65535 makes every "slot < limit" cooldown check fail, so the
            // next request can be sent at once.
            mapData.slot = 65535;
            mapData.sentAt = 0L;
            mapData.amount = 0;
            mapData.opcode = 0;
        }
    }

    /**
     * Drops the pending record without changing the inventory, when the opcode matches.
     */
    final void clearPending(short opcode) {
        if (mapData.opcode == opcode) {
            mapData.slot = 65535;
            mapData.sentAt = 0L;
            mapData.amount = 0;
            mapData.opcode = 0;
        }
    }

    /**
     * Only a pending skill request (1014) is cleared here; the message is shown in every case.
     */
    final void onNotEnoughMoney() {
        if (mapData.opcode == 1014) {
            mapData.slot = 65535;
            mapData.sentAt = 0L;
            mapData.amount = 0;
            mapData.opcode = 0;
        }
        showMessage("你的钱不够！");
    }

    /**
     * Clears only a pending 1014 request, whatever opcode is passed.
     */
    final void clearPendingSkill(short opcode) {
        if (mapData.opcode == 1014) {
            mapData.slot = 65535;
            mapData.sentAt = 0L;
            mapData.amount = 0;
            mapData.opcode = 0;
        }
    }

    /**
     * Only a pending 1000 request from dropItem is cleared; the failure message is always
     * shown.
     */
    final void onOperationFailed(short opcode) {
        showMessage("操作失败");
        if (mapData.opcode == 1000) {
            mapData.slot = 65535;
            mapData.sentAt = 0L;
            mapData.amount = 0;
            mapData.opcode = 0;
        }
    }

    /**
     * The same flow as sellItem, used by the charm and auto-use paths. It adds the busy gate,
     * records opcode 1006, and sends with sendUse.
     */
    final void useItemAt(short slot, byte source) {
        if (busy) {
            // 繁忙
        } else {
            long now = System.currentTimeMillis();
            if (mapData.slot < 36 && now - mapData.sentAt < 10000L)
                return;
            if (slot > 35)
                // 无效
                return;
            byte packet[] = new byte[12];
            byte sentAmount = 0;
            switch (source) {
            case 0:
                if (items[slot].data[0] == 0) {
                    // 空格
                    return;
                } else {
                    byte count = 0;
                    if (items[slot].data[0] == 69 && inputAmount > 0 && inputAmount < 100)
                        count = (byte)inputAmount;
                    sentAmount = count;
                    items[slot].formatDigits(packet, count);
                }
                break;

            case 1:
                if (storageItems[slot].data[0] == 0) {
                    // 空格
                    return;
                } else {
                    byte count = 0;
                    if (storageItems[slot].data[0] == 69 && inputAmount > 0 && inputAmount < 100)
                        count = (byte)inputAmount;
                    sentAmount = count;
                    storageItems[slot].formatDigits(packet, count);
                }
                break;

            default:
                return;
            }
            if (packet[0] != 0) {
                mapData.sentAt = System.currentTimeMillis();
                mapData.slot = slot;
                mapData.amount = sentAmount;
                mapData.source = source;
                mapData.opcode = 1006;
                connection.sendUse(slot, packet, source);
            }
        }
    }

    /**
     * Returns the count of the first type-69 item whose parseId is 2600, or 0 when there is none.
     */
    final int getKeyLevel() {
        for (int i = 0; i < 36; i++)
            if (items[i].data[0] == 69 && items[i].parseId() == 2600) {
                short count;
                // 数量按无符号字节读取
                if ((count = items[i].data[1]) < 0)
                    count += 256;
                return count;
            }

        return 0;
    }
}
