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
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import struct.DamageNumber;
import struct.DamagePopup;
import struct.HeroInfo;
import struct.MapData;
import struct.MenuEntry;
import struct.Rect;
import struct.Rect2;
import struct.Record;
import struct.SkillEffect;
import struct.Slot;
import struct.TaskSlot;

/**
 * Many fields are static, so they are shared by every instance and read elsewhere as GameCanvas
 * members; the constructor stores the newest canvas in instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public long lastTickTime;
    public static boolean paused2;
    public static int tickCount;
    /**
     * MIDP getFont takes face, style and size: boldFont is system face, bold, medium size, and
     * smallFont is system face, plain, small size.
     */
    public static final Font boldFont = Font.getFont(0, 1, 0);
    public static final Font smallFont = Font.getFont(0, 0, 8);
    public static final Font defaultFont = GameCanvas.smallFont;
    /**
     * Computed once at class load from defaultFont, which is smallFont; popup heights in
     * initGameData are derived from it.
     */
    public static final int fontHeight = GameCanvas.defaultFont.getHeight();
    public static GameCanvas instance;
    FunDoMIDlet midlet;
    TileMap dialog;
    GameConnection connection;
    SpriteManager world;
    public static UiSprites painter;
    TextPanel popup;
    PopupMenu inputHandler;
    DialogBox dialog2;
    private boolean running;
    private Thread gameThread;
    /**
     * Set at the start of every paint call; the static helpers below draw into it, so they need a
     * paint to have run first.
     */
    public static Graphics graphics;
    public static Image[] buttonImages = new Image[4];
    public static Image[] classIconImages = new Image[2];
    /**
     * First index 0 holds the m1 to m3 images and index 1 holds the w1 to w3 images, both loaded
     * in loadResources.
     */
    public static Image[][] tileImages = new Image[2][3];
    public static Image[] icons = new Image[6];
    static Image itemImage;
    Image frameImage;
    Image backgroundImage;
    private short[][] levelImg;
    private boolean dirty = false;
    public static int state;
    public int pendingAction;
    public static int screenWidth;
    public static int screenHeight;
    public boolean busy;
    private long lastIdleCheck;
    private boolean labelVisible;
    private long labelStartTime;
    private byte remainingOrbs;
    public boolean hasTeam;
    public String saveName;
    public Slot[] slots;
    public StringBuffer textBuffer;
    public Image background;
    private short[][] skillSlotIds;
    public short[] skillSlotCounts;
    public boolean needsRedraw;
    public int selectedIndex;
    private int battlePhase;
    private int lineCount;
    public String[] lines;
    public int itemCount;
    Item[] items;
    public int inventoryCursor;
    Item[] equipment;
    public int scrollOffset;
    public int visibleRows;
    public int pageIndex;
    private int menuRow;
    private int menuColumn;
    private int menuPage;
    private long menuOpenedAt;
    Request pendingRequest = null;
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
    HeroInfo[] heroInfos;
    private Image logoImage;
    public Connection leftArrow;
    public Connection backupConnection;
    public boolean autoMusic;
    private TextInput primaryInput;
    private TextInput secondaryInput;
    public boolean inputActive;
    public int inputTarget;
    public String inputTitle;
    public String inputText;
    private byte inputMode;
    private MenuPanel menuPanel;
    public static int menuDepth;
    private boolean menuLocked;
    public static ResourceArchive audio;
    /**
     * Both arrays have 16 entries, matching the loop bound in initGameData, which fills them;
     * until then rects holds nulls.
     */
    public Rect[] rects = new Rect[16];
    public short[] codeBuffer = new short[16];
    /**
     * Stays -1 until setCurrentTime stores a value, and initGameData sets it back to -1.
     */
    public long sessionToken = -1L;
    MapData mapData;
    public boolean paused;
    private long shopOpenedAt;
    private boolean shopOpen;
    private boolean hasReply;
    private boolean dialogOpen;
    private boolean mapShown;
    private boolean itemMenuOpen;
    private int mapCursorX;
    private int mapCursorY;
    private Image mapImage;
    public byte direction;
    private String[] labelTexts;
    public int messageCount;
    public long keyHeldSince;
    private boolean messagePending;
    long lastSyncTime;
    long lastMoveTime;
    /**
     * Eight directions in clockwise order from up, in screen coordinates where y grows downward:
     * index 0 is (0,-1), 2 is (1,0), 4 is (0,1) and 6 is (-1,0), the same order as NEIGHBOUR_8.
     */
    static final int[] DIR_DX = {0, 1, 1, 1, 0, -1, -1, -1};
    static final int[] DIR_DY = {-1, -1, 0, 1, 1, 1, 0, -1};
    public String chatTarget;
    public String chatMessage;
    short[][] actionTable;
    long actionStartTime;
    boolean actionRunning;
    int actionFrame;
    int actionCount;
    DamageNumber[] damageNumbers;
    /**
     * Parallel ten-entry tables read pairwise by index, so entry i links LINK_FROM[i] to
     * LINK_TO[i] and EDGE_FROM[i] to EDGE_TO[i]; all values lie in 0 to 8.
     */
    private static final byte[] LINK_FROM = {0, 0, 4, 3, 0, 7, 6, 3, 6, 0};
    private static final byte[] LINK_TO = {4, 2, 2, 7, 2, 5, 8, 5, 8, 0};
    private static final byte[] EDGE_FROM = {0, 1, 2, 0, 1, 2, 3, 4, 5, 0};
    private static final byte[] EDGE_TO = {3, 4, 5, 6, 7, 8, 6, 7, 8, 0};
    boolean linkActive;
    private boolean linkShown;
    private boolean linkDone;
    /**
     * These final tables have no initializer and are assigned once in the static block below.
     */
    private static final byte[][] SWEEP_DX;
    private static final byte[][] SWEEP_DY;
    private static final byte[][] SPREAD_DX;
    private static final byte[][] SPREAD_DY;
    private static final byte[][] NEIGHBOUR_8;
    private static final byte[][] RING_12;
    private static final byte[][] NEIGHBOUR_4;
    private static final short[][][] EFFECT_FRAMES;
    SkillEffect[] effects;
    private int effectCount;
    public int effectCursor;
    private int effectFrom = 0;
    private int effectTo = 0;
    public Animation currentAnimation;
    private boolean animationPaused;
    public int animationStep = 0;
    private byte animationMode;
    public MessageList systemMessages = new MessageList(16);
    public MessageList chatMessages = new MessageList(32);
    private Effect activeEffect;
    public boolean effectPending;
    private boolean effectVisible;
    long effectStart;
    long effectEnd;
    int effectStage;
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
    public int rankCursor;
    public int rankScroll;
    public Item[] rankItems;
    private long rankUpdatedAt;
    public long flags;
    private int noticeX;
    private int noticeY;
    private String noticeText;
    private byte noticeType;
    private boolean noticeShown;
    private int noticeWidth;
    private int noticeHeight;
    private byte noticeStyle;
    private MenuPanel noticePanel;
    private long[] timers;
    private MessageList[] channelMessages;
    private boolean channelsReady;
    public Image minimapImage;
    private byte minimapMode;
    private TaskSlot[] taskSlots;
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
    Animation tradeAnimation;
    MenuPanel tradePanel;
    String tradePartner;
    boolean tradeOpen;
    NameGenerator nameGenerator;
    int nameIndex;
    boolean nameReady;
    private String[][] helpPages;
    private int helpPage;
    private int helpLine;
    public static final String[] SKILL_NAMES;
    public static final String[] PRIMARY_ELEMENTS;
    public static final String[] SECONDARY_ELEMENTS;
    public static final String[] OPTION_NAMES;
    public static final int[] PALETTE;
    public static final byte[] DIGIT_ORDER;
    private int refreshCounter = 0;
    private boolean refreshPending = false;
    Object listener = null;
    private static int globalCounter;

    static {
        byte[] delays = {60, 60, 60, 4, 60, 4, 4, 4, 4};
        // Eight rows of five offsets; row r of SWEEP_DX pairs with row r of SWEEP_DY, so row 0
        // gives the points (-1,1), (-1,0), (0,0), (1,0), (1,1), and the middle point of every row
        // is (0,0).
        SWEEP_DX = new byte[][]{{-1, -1, 0, 1, 1}, {-2, -1, 0, 0, 0}, {-1, 0, 0, 0, -1}, {0, 0, 0, -1, -2}, {1, 1, 0, -1, -1},
                {2, 1, 0, 0, 0}, {1, 0, 0, 0, 1}, {0, 0, 0, 1, 2}};
        SWEEP_DY = new byte[][]{{1, 0, 0, 0, 1}, {0, 0, 0, 1, 2}, {-1, -1, 0, 1, 1}, {-2, -1, 0, 0, 0}, {-1, 0, 0, 0, -1},
                {0, 0, 0, -1, -2}, {1, 1, 0, -1, -1}, {2, 1, 0, 0, 0}};
        // Built like the sweep tables, eight rows of five points each, but middle points are not
        // always the origin: row 0 gives (-2,0), (-1,-1), (0,-1), (1,-1), (2,0).
        SPREAD_DX = new byte[][]{{-2, -1, 0, 1, 2}, {-1, 0, 1, 1, 1}, {0, 1, 1, 1, 0}, {1, 1, 1, 0, -1}, {-2, -1, 0, 1, 2},
                {-1, -1, -1, 0, 1}, {0, -1, -1, -1, 0}, {-1, -1, -1, 0, 1}};
        SPREAD_DY = new byte[][]{{0, -1, -1, -1, 0}, {-1, -1, -1, 0, 1}, {-2, -1, 0, 1, 2}, {-1, 0, 1, 1, 1}, {0, 1, 1, 1, 0},
                {-1, 0, 1, 1, 1}, {-2, -1, 0, 1, 2}, {1, 0, -1, -1, -1}};
        NEIGHBOUR_8 = new byte[][]{{0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}};
        // Twelve points on the square of radius 2 around the origin, excluding its four corners,
        // in clockwise order from (0,-2).
        RING_12 = new byte[][]{{0, -2}, {1, -2}, {2, -1}, {2, 0}, {2, 1}, {1, 2}, {0, 2}, {-1, 2}, {-2, 1}, {-2, 0},
                {-2, -1}, {-1, -2}};
        // Up, right, down, left, in the same screen orientation as the direction tables.
        NEIGHBOUR_4 = new byte[][]{{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
        // Six groups of ten frames, each frame six shorts; the first short equals the group index.
        // In group 0 the fourth value steps 0, 24, 48, 72, 96 and repeats, while the other values
        // stay -12, -12, 24, 24.
        EFFECT_FRAMES = new short[][][]{{{0, -12, -12, 0, 24, 24}, {0, -12, -12, 24, 24, 24}, {0, -12, -12, 48, 24, 24},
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
        SKILL_NAMES = new String[]{"\u65cb\u98ce", "\u88c2\u98ce", "\u98d3\u98ce", "\u9f99\u5377\u98ce", "\u77f3\u51fb",
                "\u6392\u77f3", "\u4e71\u77f3\u8f70", "\u5929\u5d29\u5730\u88c2", "\u7a7f\u5fc3\u5251",
                "\u534a\u6708\u5251", "\u72c2\u5251\u6cd5", "\u5929\u795e\u5251", "\u706b\u7403", "\u70c8\u706b\u523a",
                "\u706b\u6d6a\u6ed4\u5929", "\u706b\u9f99\u4e71\u821e", "\u95ea\u7535", "\u5341\u5b57\u7535",
                "\u72c2\u96f7", "\u6674\u5929\u9739\u96f3", "\u51b0\u96f9", "\u51b0\u5341\u5b57", "\u66b4\u96ea",
                "\u96ea\u5d29"};
        PRIMARY_ELEMENTS = new String[]{"\u98ce", "\u571f", "\u96f7"};
        SECONDARY_ELEMENTS = new String[]{"\u706b", "\u7535", "\u51b0"};
        OPTION_NAMES = new String[]{"\u63a5\u53d7\u4ea4\u6613", "\u63a5\u53d7\u5e7f\u64ad", "PK\u6a21\u5f0f",
                "\u80cc\u666f\u97f3\u4e50", "\u81ea\u52a8\u52a0\u8840", "\u81ea\u52a8\u52a0\u9b54"};
        // Ten colours packed by Colors.rgb, in the order given.
        PALETTE = new int[]{Colors.rgb(255, 255, 255), Colors.rgb(153, 204, 255), Colors.rgb(50, 102, 255), Colors.rgb(204, 153, 255), Colors.rgb(255, 255, 0),
                Colors.rgb(255, 204, 0), Colors.rgb(255, 153, 0), Colors.rgb(204, 255, 204), Colors.rgb(0, 255, 0), Colors.rgb(0, 200, 0)};
        DIGIT_ORDER = new byte[]{1, 4, 3, 7, 5, 6, 9, 0, 8, 2};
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
     * Order matters: instance and state are set before anything else, dialog2 is created before
     * reset uses it, and flags is read only after loadSavedData and loadConfig have run.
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
        dialog2 = new DialogBox();
        loadSavedData();
        this.selectedIndex = 0;
        loadConfig();
        // bit 3 of the saved flags switches background music on
        autoMusic = (flags & 8L) > 0L;
        reset();
        // Music is started only when the flag bit is set, after reset; the Connection is kept in
        // leftArrow.
        if (autoMusic) {
            leftArrow = new Connection("/10fh.MID");
            leftArrow.play((byte) 0);
        }
    }

    /**
     * Returns to state 0, clears busy and needsRedraw, drops the connection and listener
     * references and hides dialog2 if shown; dialog2 must already exist, or the isVisible call
     * throws.
     */
    public final void reset() {
        state = 0;
        busy = false;
        if (connection != null) {
            connection = null;
        }
        if (needsRedraw) {
            needsRedraw = false;
        }
        if (dialog2.isVisible()) {
            dialog2.hide();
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
        levelImg = new short[12][12];
        for (int i = 0; i < 12; i++) {
            for (int j = 0; j < 12; j++) {
                levelImg[i][j] = 255;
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

        skillSlotCounts = new short[3];
        for (int i = 0; i < 3; i++)
            skillSlotCounts[i] = 0;

        labelTexts = new String[6];
        for (int i = 0; i < 6; i++) {
            labelTexts[i] = null;
        }
        for (int i = 0; i < 4; i++) {
            damagePopups[i] = new DamagePopup();
            damagePopups[i].startTime = 0L;
            damagePopups[i].frame = 0;
        }
        friendList = new FriendList();
        // Popup height is two text lines plus 4 pixels, placed 30 pixels above the bottom; with
        // fontHeight 12 and screenHeight 208 the height is 28 and y is 208 - 28 - 30 = 150.
        popup = new TextPanel(0, screenHeight - (4 + (fontHeight << 1)) - 30, screenWidth, 4 + (fontHeight << 1), defaultFont, 2);
        initChatPanel();
        sessionToken = -1L;
        busy = false;
        System.currentTimeMillis();
        remainingOrbs = 0;
        labelStartTime = 0L;
        labelVisible = false;
        // itemMenuOpen starts true, while shopOpen, hasReply and dialogOpen below start false.
        itemMenuOpen = true;
        direction = 0;

        shopOpen = false;
        hasReply = false;
        dialogOpen = false;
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
            rects[i].minX = 0xFFFF;
            rects[i].maxX = 0xFFFF;
            rects[i].minY = 0xFFFF;
            rects[i].maxY = 0xFFFF;
            codeBuffer[i] = 255;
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
            if (buttonImages[0] == null)
                buttonImages[0] = audio.getImage("man2.png");
            if (buttonImages[1] == null)
                buttonImages[1] = audio.getImage("woman3.png");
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

            if (buttonImages[2] == null)
                buttonImages[2] = audio.getImage("npc.png");
            itemImage = audio.getImage("item.png");
            // The archive reference is cleared after use, so the next call constructs and loads
            // /s.pak again.
            audio = null;
            System.gc();
            UiSprites.pakFile.load();
            if (frameImage == null)
                frameImage = UiSprites.pakFile.getImage("toolbaricon.png");
            ResourceArchive pakArchive = new ResourceArchive("/m.pak");
            pakArchive.load();
            // Icons 0 to 5 come from files named 0.png to 5.png in /m.pak.
            for (int idx = 0; idx < 6; idx++) {
                if (icons[idx] == null)
                    icons[idx] = pakArchive.getImage(idx + ".png");
            }
            if (backgroundImage == null)
                backgroundImage = pakArchive.getImage("skillicons.png");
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
            if (autoMusic && backupConnection == null)
                backupConnection = new Connection("/8f.MID");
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
     * Key codes are dropped when no connection exists.
     */
    private void forwardKey(short keyCode, byte action) {
        if (connection != null)
            connection.sendCode(keyCode, action);

    }

    /**
     * Stores the token and loads the TileMap for it, creating the TileMap only on first use; the
     * result is always true.
     */
    public final boolean setCurrentTime(long l) {
        sessionToken = l;
        if (dialog == null) {
            dialog = new TileMap();
            dialog.loadMap(sessionToken);
        } else {
            dialog.loadMap(sessionToken);
        }
        return true;
    }

    /**
     * Sets direction to mode, or to 0 for any mode above 2, clears all six labels and refills
     * them. Mode 1 gets fixed labels; mode 2 with a team gets the player label, the names of
     * occupied slots and a fixed last label. Any other mode, and mode 2 without a team, gets the
     * default labels, and default also forces direction to 0.
     */
    public final void setMenuMode(byte mode) {
        direction = mode;
        if (mode > 2) direction = 0;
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
                    // count 0 leaves its label null.
                    for (int i = 0; i < 4; i++)
                        if (slots[i].count != 0)
                            labelTexts[i + 1] = slots[i].name;

                    labelTexts[5] = "离队";
                    labelVisible = true;
                    labelStartTime = System.currentTimeMillis();
                    // Returns early after setting the same two visibility fields itself, so the
                    // shared lines after the switch are not reached.
                    return;
                }

            // Mode 2 without a team falls through into this branch, so for example setMenuMode(2)
            // with hasTeam false ends with direction 0 and the default labels.
            default:
                direction = 0;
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
            // drawCounter.
            int y = (int) lastTickTime;
            painter.drawCounter(graphics, 1, 60, y);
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
}
