/*
 * Draws the in-game map screen and routes key input for every game state. drawFrame centres a
 * camera on the player, then paints the tile map, sprites, the cell label, effects, the toolbar,
 * the HUD and the blinking tile cursor, with any open menus and dialogs drawn last so they cover
 * the rest. All drawing goes through the static graphics field and the camera fields that
 * drawFrame sets first. keyPressed turns platform key codes into game codes and hands them to a
 * handler chosen by the static state. In the walking states, number keys become a direction index
 * kept in gold; handleMovement reads it while keyHeld stays true, and keyReleased clears it.
 */
package engine;

import exts.GameConfig;
import exts.ResourceArchive;
import exts.TextInput;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import struct.DamageNumber;
import struct.DamagePopup;
import struct.MapData;
import struct.Rect;
import struct.Slot;

/**
 * A Canvas that is also Runnable; the drawing helpers share the static graphics, screenWidth and
 * screenHeight fields instead of passing them along.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * While this is set, drawFrame draws only the progress pane and then sleeps 300 ms, and
     * drawMinimap returns at once.
     */
    public static boolean paused2; // true while the map is being switched
    /**
     * Read as a percentage of the bar's inner width: on a 240 px wide screen, 50 fills 50 * 222 /
     * 100 = 111 px.
     */
    public static int frameNo; // map switch progress, 0-100

    // fonts
    public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * smallFont is also used as defaultFont, and fontHeight is taken from it once when the class
     * loads; every text layout here relies on that cached height.
     */
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font defaultFont = smallFont;
    public static final int fontHeight = defaultFont.getHeight();

    FunDoMIDlet midlet;
    TileMap dialog;
    GameConnection connection;
    SpriteManager world;

    public static UiSprites painter;
    GameConnection popup;
    DialogBox dialog2;

    public static Graphics graphics;
    public static Image[] buttonImages = new Image[4];
    Image frameImage;
    Image backgroundImage;
    private boolean closeRequested = false;
    /**
     * Chooses the key handler in keyPressed. handleMenuAction, which runs in state 0, moves it to
     * 1, 15, 16 or 17.
     */
    public static int state;
    public int pendingAction;
    public static int screenWidth;
    public static int screenHeight;
    public boolean busy;
    private boolean labelVisible;
    private long labelStartTime;
    public boolean hasTeam;
    /**
     * Read only on the team page of drawToolbar, and only entries 0-3; an entry whose id is 0 is
     * an empty place and is not drawn.
     */
    public Slot[] slots;
    public StringBuffer textBuffer;
    public Image background;
    /**
     * Indexed by the toolbar page (direction); the value is the column of the toolbar cursor and
     * also the index into itemNames for the item label.
     */
    public short[] actionCodes;
    public boolean needsRedraw;
    public int selectedIndex;
    private int labelMapX;
    private int labelMapY;
    private int labelIndex;
    private long labelTime;
    UnitSprite lastTarget = null;
    public boolean inputMode;
    public int amount;
    private TextInput accountField;
    private TextInput fieldB;
    public int focusIndex;
    public String mapTitle;

    public static int frameSeed;

    private boolean hasServerList;
    public static ResourceArchive audio;

    /**
     * Areas marked on the minimap; codeBuffer holds indices into this array, and an entry of 16 or
     * more means no area.
     */
    public Rect[] rects = new Rect[16];
    public short[] codeBuffer = new short[16];

    MapData mapData;

    private boolean shopOpen;
    private boolean hasReply;

    private boolean dialogOpen;

    private boolean dialogOpen2;

    private boolean itemMenuOpen;

    private int cameraX;

    private int cameraY;

    private Image backdrop;

    /**
     * Toolbar page. Page 2 shows the team; any value other than 1 or 2 is reset to 0 when the
     * toolbar is drawn, and the tile cursor shows only on pages 0 and 1.
     */
    public byte direction;

    private String[] itemNames;
    /**
     * Holds the held direction index from keyToIndex in states 5 and 13 (-1 after release, 100 for
     * '5'); handleMovement reads it.
     */
    public int gold;

    /**
     * Set back to 0 on every press in states 5 and 13 and on release in state 5.
     */
    public long keyHeldSince;
    private boolean keyHeld;

    /**
     * Time of the last step or '5' action, so handleMovement acts at most once every 500 ms.
     */
    long lastAnimTime;

    /**
     * Timestamp for the blinking effects and throttles that compare against it; drawMapLabel and
     * drawMinimap read the system clock directly instead.
     */
    long clock;

    // tile step per direction index 0-7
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
     * Step in y for each direction, paired with dirDx. y grows downward on screen, so index 0 is
     * up and the indices go clockwise: 2 is (1,0) and 3 is (1,1).
     */
    static final int[] dirDy = {
            -1,
            -1,
            0,
            1,
            1,
            1,
            0,
            -1
    };

    /**
     * Row activeSlot - 1, column 0, picks the HUD icon: icon column (value + 1) * 16 in
     * backgroundImage.
     */
    short[][] actionTable;

    long lastActionTime;

    boolean cursorVisible;

    int cursorTileX;

    int cursorTileY;

    DamageNumber[] damageNumbers;

    public int activeSlot;

    private boolean battleMode;
    public int chatMode = 0;
    public CharString chatInput = new CharString(16);
    public CharString chatMessage = new CharString(32);
    public boolean autoMode;
    long lastFlash;
    DamagePopup[] damagePopups = new DamagePopup[4];
    int lastTarget2;
    boolean exploring;
    private boolean autoAvailable;
    private ScrollText overlay;
    private boolean emoteVisible;
    public boolean battleOpen;
    public boolean recipeOpen;
    public long lastQuestTime;
    public boolean ready;
    byte animFrame;
    boolean blinkCursor;

    private String[][] menuItems;
    private int menuIndex;
    /**
     * Indexed by the digit that ends a map cell label; drawMapLabel uses it to colour that label.
     */
    public static final int[] colorTable;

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
        if (paused2) {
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
            graphics.fillRect(9, paneTop + fontHeight + 32 - 7, frameNo * (paneWidth - 18) / 100, 3);
            // The sleep and return keep the rest of the frame from being drawn while the map
            // switches.
            sleepFor(300L);
            return;
        }
        // The map is painted shifted by (8, 16), which the cursor squares below take back out with
        // their -8 and -16.
        if (dialog != null) {
            if (!paused2)
                dialog.paint(graphics, cameraX + 8, cameraY + 16);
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
        // The toolbar shows only when the item menu flag is set and no message box, reply, dialog
        // or emote is open.
        if (!(shopOpen || hasReply || dialogOpen || dialogOpen2 || emoteVisible) && itemMenuOpen)
            drawToolbar();
        drawHud();
        // The cursor alternates every half second between a 16 px square and a 12 px square inset
        // by 2 px.
        if (cursorVisible && (direction == 1 || direction == 0)) {
            if (System.currentTimeMillis() % 1000L < 500L)
                drawFramedRect((cursorTileX << 4) - cameraX - 8, (cursorTileY << 4) - cameraY - 16, 16, 16, -1, 0xFFFFFF);
            else
                drawFramedRect((cursorTileX << 4) - cameraX - 6, (cursorTileY << 4) - cameraY - 16 + 2, 12, 12, -1, 0xFFFFFF);
            painter.drawFrame(graphics, 9, (cursorTileX << 4) - cameraX, (cursorTileY << 4) - cameraY - 8);
            drawTooltip();
        }
        if (emoteVisible)
            drawEmote();
        if (closeRequested)
            drawSkillInfo();
        if (exploring)
            drawNameEditor();
        if (battleOpen)
            drawTeleportMenu();
        if (battleMode)
            drawChatMenu();
        if (ready)
            drawFocus();
        if (recipeOpen) {
            drawRecipeMenu();
            // While the recipe menu is open, code 3605 is sent at most once every 3000 ms of
            // clock.
            if (clock - lastQuestTime > 3000L) {
                connection.sendCode((short) 3605, (byte) 0);
                lastQuestTime = clock;
            }
        }

        if (popup != null)
            popup.paint(graphics);

        if (dialogOpen2 && overlay != null && overlay.isShowing())
            overlay.paint(graphics);

        // The message box is drawn last, so it covers every other panel.
        if (shopOpen)
            drawMessageBox();

    }

    // Shows the label of the map cell the player stands on for a few seconds.
    private void drawMapLabel() {
        if (dialog == null)
            return;
        if (dialog.cells == null)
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
                if (dialog.cells[i] != null && dialog.cells[i].tileX == world.player.startX && dialog.cells[i].tileY == world.player.startY && dialog.cells[i].label != null) {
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
            int color = ResMath.packRgb(255, 255, 255);
            String cellText;
            if ((cellText = dialog.cells[labelIndex].label) != null) {
                int l1;
                char ch;
                // a trailing ASCII character is a color code and is not shown
                if ((ch = cellText.charAt((l1 = cellText.length()) - 1)) < 0xff) {
                    if (ch < 0x3a)
                        color = colorTable[(ch - 0x30) % 10];
                    String s;
                    cellText = s = cellText.substring(0, l1 - 1);
                }
                int stringWidth;
                // Skips text narrower than one space, such as a label that was only its colour
                // code.
                if ((stringWidth = defaultFont.stringWidth(cellText)) < defaultFont.charWidth(' '))
                    return;
                int i1 = (screenWidth - stringWidth) / 2;
                // Centres the text horizontally, and vertically in the area below the top 16 px,
                // leaving two font lines of room.
                int j1 = ((screenHeight - 16 - (fontHeight << 1)) / 2) + 16;
                graphics.setColor(color);
                graphics.setFont(defaultFont);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                graphics.drawString(cellText, i1, j1, 20);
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
            int x = 0;
            int y = 0;
            graphics.drawImage(backdrop, x, y, Graphics.TOP | Graphics.LEFT);
            if (activeSlot > 0) {
                // The icon comes from column (actionTable[activeSlot - 1][0] + 1) * 16; with no
                // active slot, column 0 is used.
                UiSprites.drawClipped(graphics, backgroundImage, 2, 2, 16, 16, (actionTable[activeSlot - 1][0] + 1) << 4, 0);
            } else {
                UiSprites.drawClipped(graphics, backgroundImage, 2, 2, 16, 16, 0, 0);
            }
            int hpWidth = 26;
            // Bars are 26 px wide. Math.max keeps a zero maximum from dividing by zero, and
            // Math.min below caps overfull values: 50 of 200 gives 6 px.
            int hpPct = world.player.hpCurrent * hpWidth / Math.max(1, world.player.hpMax);
            drawFramedRect(32, 5, Math.min(hpWidth, hpPct), 1, 0xFF0000, -1);
            // The second bar uses the same scaling with scale over tick.
            hpPct = world.player.scale * hpWidth / Math.max(1, world.player.tick);
            drawFramedRect(32, 13, Math.min(hpWidth, hpPct), 1, 0x0000FF, -1);
            // The experience bar is 59 px long, worked in long arithmetic: exp 500 of 1000 gives
            // 29 px.
            long lVal = 60 - 1;
            long expPct = world.player.info.exp * lVal / Math.max(1L, world.player.info.expMax);
            drawFramedRect(5, 19, (int) Math.min(lVal, expPct), 1, 0xFF6600, -1);
            // Only the last two digits of the level are shown.
            painter.drawCounter(graphics, 65, 6, world.player.info.level % 100);
        }

        // An image title takes priority over the text in textBuffer; both are drawn at x 74.
        if (background != null)
            graphics.drawImage(background, 74, 1, Graphics.TOP | Graphics.LEFT);
        else if (textBuffer != null && textBuffer.toString() != null) {
            UiSprites.drawColoredString(graphics, textBuffer.toString(), 74, 1, 0, defaultFont);
        }
    }

    // Bottom toolbar: action slots or team bars, item label, tile coordinates and minimap.
    private void drawToolbar() {
        int paneLeft = 30;
        // The cursor column for this page gives its left edge: column 2 gives 30 + 32 = 62.
        int itemIndex = actionCodes[direction];
        int cursorLeft = itemIndex * 16 + paneLeft;
        int paneTop = screenHeight;
        switch (direction) {
            case 2:
                if (hasTeam) {
                    int hpWidth = 14;
                    // Team health bars are 14 px; a zero hpMax shows a full bar instead of
                    // dividing by zero.
                    drawFramedRect(paneLeft, paneTop - 20, world.player.hpMax == 0 ? hpWidth : world.player.hpCurrent * hpWidth / world.player.hpMax, 2, 0xFF0000, -1);
                    if (world.player.state == 0) {
                        UiSprites.drawClipped(graphics, buttonImages[0], paneLeft, paneTop - 16, 16, 16, 19, 1);
                    } else {
                        UiSprites.drawClipped(graphics, buttonImages[1], paneLeft, paneTop - 16, 16, 16, 20, 3);
                    }
                    // The four team places follow the player's place, each 16 px further right,
                    // with one of two buttonImages cells chosen by flag bit 0.
                    for (int i = 0; i < 4; i++) {
                        if (slots[i].id != 0) {
                            drawFramedRect(paneLeft + (i + 1) * 16, paneTop - 20, slots[i].hp * hpWidth / Math.max(1, slots[i].hpMax), 2, 0xFF0000, -1);
                            if ((slots[i].flags & 0x01) == 0) {
                                UiSprites.drawClipped(graphics, buttonImages[0], paneLeft + (i + 1) * 16, paneTop - 16, 16, 16, 19, 1);
                            } else {
                                UiSprites.drawClipped(graphics, buttonImages[1], paneLeft + (i + 1) * 16, paneTop - 16, 16, 16, 20, 3);
                            }
                        }
                    }
                    UiSprites.drawClipped(graphics, frameImage, 110, paneTop - 16, 16, 16, 192, 0);
                }
                break;
            default:
                // Pages other than 1 are set to 0 here, then six 16 px icons are drawn from
                // frameImage, starting at icon direction * 6.
                if (direction != 1) {
                    direction = 0;
                }
                if (frameImage != null) {
                    for (int i = 0; i < 6; i++) {
                        drawImage(frameImage, paneLeft + (i << 4), paneTop - 2, 16, 16, (direction * 6 + i) << 4, 0);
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
        if (blinkCursor && clock % 1000L < 500L) {
            painter.drawFrame(graphics, 13, 38, screenHeight - 28);
        }

        int labelTop = screenHeight - 18;
        if (labelVisible) {
            // The item name stays up for 2000 ms after labelStartTime and is then hidden until
            // something sets the flag again.
            if (clock - labelStartTime > 2000L) {
                labelVisible = false;
            } else {
                if (itemNames[actionCodes[direction]] != null) {
                    int charWidth = getCharWidth(defaultFont);
                    int textHeight = fontHeight;
                    // Width is estimated as character count times one character width; names one
                    // character wide or less are skipped.
                    int labelWidth = itemNames[actionCodes[direction]].length() * charWidth;
                    if (labelWidth > charWidth) {
                        labelTop = labelTop - textHeight;
                        // A name that would run past the right edge is pulled left: screen 176,
                        // width 100, column 5 gives x = 176 - 100 - 0 = 76.
                        int labelX = cursorLeft + labelWidth > screenWidth ? screenWidth - labelWidth - (5 - actionCodes[direction]) * 16 : cursorLeft;
                        graphics.setColor(0xFFFFFF);
                        graphics.fillRect(labelX - 1, labelTop - 1, labelWidth, textHeight + 2);
                        graphics.setColor(0);
                        graphics.drawRect(labelX - 1, labelTop - 1, labelWidth, textHeight + 2);
                        graphics.setColor(0xFF);
                        graphics.setFont(defaultFont);
                        graphics.drawString(itemNames[actionCodes[direction]], labelX, labelTop, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
        }

        // player tile coordinates
        int bandTop = screenHeight - 30;
        // A small yellow-framed band shows the player's tile x and y above the minimap.
        drawFramedRect(0, bandTop, 27, 9, 0, 0xE7DF4A);
        painter.drawCounter(graphics, 2, bandTop + 2, world.player.startX);
        painter.drawCounter(graphics, 16, bandTop + 2, world.player.startY);

        // The minimap fills a 25 x 20 area at the bottom-left corner.
        drawMinimap(1, screenHeight - 21, 25, 20);
    }

    // Minimap around the player with marked areas, visible units and the blinking player dot.
    private void drawMinimap(int x, int y, int w, int h) {
        if (dialog == null)
            return;
        if (paused2)
            return;
        // Keeps the window inside the map: with map width 100 and w 25, player x 5 gives 0 and
        // player x 98 gives min(75, 86) = 75.
        int viewX = Math.max(0, Math.min(dialog.mapWidth - w, world.player.startX - w / 2));
        int viewY = Math.max(0, Math.min(dialog.mapHeight - h, world.player.startY - h / 2));
        graphics.setColor(0xE7DF4A);
        graphics.drawRect(x - 1, y - 1, w + 1, h + 1);
        // The clip limits the tiles, area marks and dots that follow to the framed minimap.
        graphics.setClip(x - 1, y - 1, w + 1, h + 1);

        if (dialog != null) {
            if (dialog.minimap == null) {
                // Without a minimap image, each tile is plotted as one pixel: white when getTile
                // is positive, black otherwise.
                for (int i = 0; i < w; i++) {
                    for (int j = 0; j < h; j++) {
                        if (dialog.getTile(viewX + i, viewY + j) > 0)
                            graphics.setColor(0xFFFFFF);
                        else
                            graphics.setColor(0);
                        graphics.drawRect(x + i, y + j, 1, 1);
                    }
                }
            } else {
                // With an image, the part starting at the window origin is copied into the minimap
                // area.
                drawImage(dialog.minimap, x, y + h, w, h, viewX, viewY);
            }
        }
        // marked areas, clipped to the visible part
        for (int i = 0; i < 16; i++) {
            // Only entries below 16 name a rectangle; the others are skipped.
            if (codeBuffer[i] < 16) {
                int markerX1 = rects[codeBuffer[i]].left;
                int markerY1 = rects[codeBuffer[i]].top;
                int markerX2 = rects[codeBuffer[i]].right;
                int markerY2 = rects[codeBuffer[i]].bottom;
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
                    case 35:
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
                    case 35:
                        keyCode = 0xFFFF11;
                        break;
                    case -57378:
                        keyCode = 0xFFFF02;
                        break;
                    case 48:
                        keyCode = 0xFFFF12;
                        break;
                    case 42:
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
        // A visible dialog2 in any mode other than 2 takes the key before the state handlers see
        // it.
        if (dialog2 != null && dialog2.isVisible() && dialog2.mode != 2) {
            handleDialogKey(gameKey);
            return;
        }
        // In amount input, the key stops here only when handleAmountKey reports that it used it.
        if (inputMode && handleAmountKey(gameKey))
            return;
        keyHeld = true;
        // While any of these panels or modes is active, held movement is cancelled, so
        // handleMovement will not step.
        if (exploring || dialogOpen2 || needsRedraw || autoMode || inputMode || shopOpen || hasReply || dialogOpen) {
            gold = 0;
            keyHeld = false;
        }
        // One handler per state; states 5 and 13 also store the key's direction index in gold for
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
                handleState4Key(gameKey);
                return;
            case 5:
                gold = keyToIndex(gameKey);
                keyHeldSince = 0L;
                handleKeyEvent(gameKey);
                return;
            case 6:
                handleSubMenuKey(gameKey);
                return;
            case 7:
                handleInventoryKey(gameKey);
                return;
            case 8:
            case 20:
                handleMenuKey2(gameKey);
                return;
            case 10:
                onCommand(gameKey);
                return;
            case 11:
                handleRankKey(gameKey, getGameAction(rawKey));
                return;
            case 12:
                handleKey3(gameKey);
                return;
            case 13:
                gold = keyToIndex(gameKey);
                keyHeldSince = 0L;
                handleGlobalKey(gameKey);
                return;
            case 14:
                handleBankKey(gameKey);
                return;
            case 15:
            case 16:
            case 17:
                handlePauseKey(gameKey, getGameAction(rawKey));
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
                handleState27Key(gameKey, getGameAction(rawKey));
                return;
            case 28:
                // In state 28 only '5' (code 53) does anything: it returns to state 5.
                if (gameKey == 53)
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
     * Releasing a key stops held movement. In state 5, gold is set to -1 so handleMovement finds
     * no direction; in state 25 the release goes to the focused text field.
     */
    protected final void keyReleased(int gameKey) {
        keyHeld = false;
        switch (state) {
            case 5:
                gold = -1;
                keyHeldSince = 0L;
                return;
            case 25:
                switch (focusIndex) {
                    case 0:
                        if (accountField != null)
                            accountField.selectKey(gameKey);
                        return;
                    case 1:
                        if (fieldB != null)
                            fieldB.selectKey(gameKey);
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
            case 50: // '2'
                dir = 0;
                break;
            case 51: // '3'
                dir = 1;
                break;
            case 54: // '6'
                dir = 2;
                break;
            case 57: // '9'
                dir = 3;
                break;
            case 56: // '8'
                dir = 4;
                break;
            case 55: // '7'
                dir = 5;
                break;
            case 52: // '4'
                dir = 6;
                break;
            case 49: // '1'
                dir = 7;
                break;
            case 53: // '5'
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
            switch (gold) {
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
                    // Holding '5' calls updateMovement(true) at most every 500 ms instead of
                    // stepping.
                    if (clock - lastAnimTime > 500L) {
                        updateMovement(true);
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
                connection.sendPosition((short) (byte) world.player.facing);
            }
            // Acts on the neighbouring tile: from (10, 10) with direction 2 this is (11, 10).
            onTileTapped(world.player.startX + dirDx[dir], world.player.startY + dirDy[dir], true);
            lastAnimTime = clock;
        }
    }

    private void handleMenuAction(int softKey2, int gameAction) {
        // While the server list is shown, up and down wrap through menuItems (from 0 with three
        // items, up gives 2), select opens the item's second field as a URL, and 0xFFFF11 or
        // 0xFFFF12 closes the list.
        if (hasServerList) {
            if (softKey2 == 16776977 || softKey2 == 16776978) {
                hasServerList = false;
            } else if (gameAction == 1) {
                if (menuItems != null)
                    menuIndex = (--menuIndex + menuItems.length) % menuItems.length;
            } else if (gameAction == 6) {
                if (menuItems != null)
                    menuIndex = ++menuIndex % menuItems.length;
            } else if (gameAction == 8 || softKey2 == 53 || softKey2 == 16776976) {
                if (menuItems != null && menuItems[menuIndex][1] != null)
                    midlet.openUrl(menuItems[menuIndex][1]);
            }
        } else if (gameAction == 1) {
            // The main menu has six entries and wraps: up from 0 gives 5.
            selectedIndex = (--selectedIndex + 6) % 6;
        } else if (gameAction == 6) {
            selectedIndex = ++selectedIndex % 6;
        } else if (gameAction == 8 || softKey2 == 53) {
            // Entry 0 creates a new GameClient as the connection and enters state 1; entries 1, 3
            // and 4 go to states 17, 15 and 16; entry 2 shows the list only if loadWapText
            // succeeds; entry 5 calls stop.
            switch (selectedIndex) {
                case 0:
                    state = 1;
                    connection = new GameClient(this);
                    selectedIndex = 0;
                    return;

                case 1:
                    state = 17;
                    selectedIndex = 0;
                    return;

                case 2:
                    if (loadWapText())
                        hasServerList = true;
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
}
