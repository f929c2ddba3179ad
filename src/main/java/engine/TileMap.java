/*
 * Loads a tile map from an archive and paints it through an off-screen buffer used as a ring. Each
 * tile sits at its pixel coordinate modulo the buffer size, so scrolling only redraws the newly
 * exposed columns and rows. loadMap must run before tiles appear: it fills tiles, tileSheet, the
 * enemy images and the minimap, and sets needsRedraw so the next paint fills the whole buffer.
 * setCell and clearCell keep up to 254 keyed item markers, which paint draws over the tiles each
 * frame. Tiles are 16 pixels square, and stored bytes are sign-magnitude.
 */
package engine;

import exts.ResourceArchive;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import struct.TileCell;

public final class TileMap {

    /**
     * Fixed pool of markers; a key of 0 marks a free cell.
     */
    public TileCell[] cells = new TileCell[254];
    public int mapWidth;
    public int mapHeight;
    /**
     * Holds at most 10000 tiles, for example 100 x 100. loadMap writes mapWidth * mapHeight
     * entries into it.
     */
    private byte[] tiles = new byte[10000];
    public Image tileSheet;
    public Image minimap;
    private int viewWidth;
    private int viewHeight;
    private int bufferWidth;
    private int bufferHeight;
    private Image buffer;
    private Graphics bufferGraphics;
    private int tilesPerRow;
    private int lastTileX;
    private int lastTileY;
    private int lastEndX;
    private int lastEndY;
    /**
     * When true, the next paint redraws every visible tile into the buffer instead of only the new
     * edges.
     */
    boolean needsRedraw = true;
    /**
     * Cycles 0..2 to pick the 8-pixel overlay frame.
     */
    int animFrame;
    /**
     * Indexed by (itemCode / 100) % 40, which covers all 40 entries for non-negative codes. The
     * value becomes the cell's frame, the 16-pixel column read from the item image.
     */
    public static final short[] frameTable = {
        255, 1, 2, 3, 4, 5, 7, 6, 255, 255, 255,
        8, 9, 10, 11, 12, 13, 14, 255, 255, 255,
        21, 22, 22, 22, 22, 20, 255, 255, 255,
        0, 255, 23, 29, 24, 15, 17, 18, 19, 16
    };

    /**
     * Map file layout: width and height as two bytes each, low byte first, then one byte per tile,
     * then sheet and enemy numbers after the tiles. mapLoadProgress reports progress from 0 to 100 while
     * mapLoading is set.
     */
    public final void loadMap(long mapKey) {
        // mapLoading and mapLoadProgress are public so a loading screen can poll them. Progress
        // rises through fixed steps to 100.
        GameCanvas.mapLoading = true;
        GameCanvas.mapLoadProgress = 0;
        clearCells();
        GameCanvas.mapLoadProgress = 5;
        ResourceArchive archive;
        archive = new ResourceArchive("/mm.pak");
        archive.load();
        GameCanvas.mapLoadProgress = 15;
        try {
            byte[] mapBytes = archive.getEntryBytes(mapKey + ".map");
            GameCanvas.mapLoadProgress = 25;
            mapWidth = GameConnection.readShort(mapBytes, 0);
            mapHeight = GameConnection.readShort(mapBytes, 2);
            final int mapSize = mapHeight * mapWidth;
            for (int i = 0; i < mapSize; i++) {
                // Each raw map byte is stored after the sign-magnitude decode.
                tiles[i] = decodeTile(mapBytes[4 + i]);
            }

            GameCanvas.mapLoadProgress = 40;
            tileSheet = null;

            // The sheet number sits one byte past the tiles, and the image name is that number
            // plus one. For example, byte 2 loads "3.png".
            tileSheet = archive.getImage((mapBytes[4 + mapSize + 1] + 1) + ".png");

            GameCanvas.mapLoadProgress = 45;
            System.gc();
            int largeEnemyId = 0;
            for (int j = 0; j < 3; j++) {
                GameCanvas.enemyIds[j] = -1;
                GameCanvas.enemyImages[j] = null;
                // Enemy ids are every second byte from 5 past the tiles. With mapSize 400 they are
                // at offsets 409, 411 and 413.
                GameCanvas.enemyIds[j] = (mapBytes[4 + mapSize + 5 + (j * 2)]);
                // A stored -1 means that slot has no enemy.
                if (GameCanvas.enemyIds[j] != -1) {
                    GameCanvas.enemyImages[j] = archive.getImage("en" + GameCanvas.enemyIds[j] + ".png");
                }
                // Progress climbs from 45 to 75 across the three slots.
                GameCanvas.mapLoadProgress += 10;
            }
            GameCanvas.largeEnemyImage = null;
            // The large enemy id is 13 bytes past the tiles, and -1 again means none.
            if ((largeEnemyId = mapBytes[4 + mapSize + 13]) != -1) {
                GameCanvas.largeEnemyImage = archive.getImage("en" + largeEnemyId + ".png");
            }

            GameCanvas.mapLoadProgress = 85;
            renderMinimap();
            GameCanvas.mapLoadProgress = 100;
        } catch (Exception e) {
            // Any failure, such as a missing entry or short data, stops loading at that step. The
            // code below still clears mapLoading and requests a redraw.
            e.printStackTrace();
        }

        System.gc();
        needsRedraw = true;
        GameCanvas.mapLoading = false;
    }

    public TileMap() {
        createBuffer();
        animFrame = 0;
    }

    private void createBuffer() {
        viewWidth = GameCanvas.screenWidth;
        viewHeight = GameCanvas.screenHeight;
        // Pad the buffer beyond the view, aligned to tile size.
        bufferWidth = (viewWidth + 32) & ~15;
        bufferHeight = (viewHeight + 32) & ~15;
        buffer = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = buffer.getGraphics();
    }

    private void clearCells() {
        for (int j = 0; j < 254; j++) {
            cells[j] = new TileCell();
            cells[j].key = 0;
            cells[j].x = 0;
            cells[j].y = 0;
            cells[j].count = 0;
            cells[j].frame = 65535;
            cells[j].label = null;
        }
    }

    // Render the minimap using one sample colour per tile of the sheet
    public final void renderMinimap() {
        // Takes one sample per 16-pixel tile in the sheet's first row. Each sample is the pixel at
        // (j * 16 + 7, 7), stored in slot j.
        tilesPerRow = tileSheet.getWidth() >> 4;
        int[] sampleColors = new int[tilesPerRow];
        for (int j = 0; j < tilesPerRow; j++) {
            tileSheet.getRGB(sampleColors, j, 1, (j << 4) + (1 << 3) - 1, (1 << 3) - 1, 1, 1);
        }

        minimap = Image.createImage(mapWidth, mapHeight);
        int w = mapWidth;
        int h = mapHeight;
        int u = 0;
        int v = 0;
        Graphics minimapGraphics = minimap.getGraphics();
        int len = sampleColors.length;
        if (tiles != null) {
            for (int j = 0; j < w; j++) {
                for (int k = 0; k < h; k++) {
                    // len is 0 only when the sheet is narrower than 16 pixels. Then solid tiles
                    // are drawn white and the rest black.
                    if (len > 0) {
                        final int colorIndex;
                        // A tile's magnitude picks its colour; indices outside the sampled row are
                        // drawn black.
                        if ((colorIndex = absValue(tiles[u + j + (v + k) * mapWidth])) < len) {
                            minimapGraphics.setColor(sampleColors[colorIndex]);
                        } else {
                            minimapGraphics.setColor(0);
                        }
                    } else if (getTile(u + j, v + k) > 0) {
                        minimapGraphics.setColor(0xffffff);
                    } else {
                        minimapGraphics.setColor(0);
                    }
                    minimapGraphics.drawRect(j, k, 1, 1);
                }
            }
        }

        sampleColors = null;
        System.gc();
    }

    public final void paint(final Graphics g, int viewX, int viewY) {
        // The tile range is inclusive and includes one extra column and row for partly visible
        // tiles. For example, viewX 40 with width 240 gives tileX 2 and endX 18.
        int tileX = viewX >> 4;
        int endX = tileX + (viewWidth >> 4) + 1;

        int tileY = viewY >> 4;
        int endY = tileY + (viewHeight >> 4) + 1;
        // At or past the top or left edge, a black band is filled on the target. tileY 0 gives a
        // 16-pixel band, and tileY -1 gives 32 pixels.
        if (tileY <= 0) {
            g.setColor(0);
            g.fillRect(0, 0, bufferWidth, -((tileY - 1) << 4));
        }
        if (tileX <= 0) {
            g.setColor(0);
            g.fillRect(0, 0, -((tileX - 1) << 4), bufferHeight);
        }
        // A full redraw also records the range the buffer now holds, which the checks below
        // compare against.
        if (needsRedraw) {
            needsRedraw = false;
            drawTiles(bufferGraphics, tileX, tileY, endX, endY);
            lastTileX = tileX;
            lastTileY = tileY;
            lastEndX = endX;
            lastEndY = endY;
        }
        // Scrolling right draws only the columns past the old end. Scrolling left draws only those
        // before the old start. For example, moving from tileX 2/endX 18 to 3/19 draws column 19,
        // over the current row range.
        if (lastTileX != tileX) {
            int fromX;
            int toX;
            if (lastTileX < tileX) {
                fromX = lastEndX + 1;
                toX = endX;
            } else {
                fromX = tileX;
                toX = lastTileX - 1;
            }
            drawTiles(bufferGraphics, fromX, tileY, toX, endY);
            lastTileX = tileX;
            lastEndX = endX;
        }
        // Rows are handled after columns with the updated column range, so the corner exposed by a
        // diagonal scroll is drawn.
        if (lastTileY != tileY) {
            int fromY;
            int toY;
            if (lastTileY < tileY) {
                fromY = lastEndY + 1;
                toY = endY;
            } else {
                fromY = tileY;
                toY = lastTileY - 1;
            }
            drawTiles(bufferGraphics, tileX, fromY, endX, toY);
            lastTileY = tileY;
            lastEndY = endY;
        }

        // The buffer wraps around, so it is copied to the screen in up to four parts.
        int leftX = viewX % bufferWidth;
        int topY = viewY % bufferHeight;
        int rightX = (viewX + viewWidth) % bufferWidth;
        int bottomY = (viewY + viewHeight) % bufferHeight;
        // The view wraps across the buffer when the end offset is not past the start. For example,
        // with bufferWidth 272, viewX 100 and width 240: leftX is 100 and rightX is 68. So 172
        // pixels come from buffer x 100 and 68 pixels from x 0.
        if (rightX > leftX) {
            if (bottomY > topY) {
                drawTileBlock(g, leftX, topY, viewWidth, viewHeight, 0, 0);
            } else {
                drawTileBlock(g, leftX, topY, viewWidth, viewHeight - bottomY, 0, 0);
                drawTileBlock(g, leftX, 0, viewWidth, bottomY, 0, viewHeight - bottomY);
            }
        } else {
            if (bottomY > topY) {
                drawTileBlock(g, leftX, topY, viewWidth - rightX, viewHeight, 0, 0);
                drawTileBlock(g, 0, topY, rightX, viewHeight, viewWidth - rightX, 0);
            } else {
                // When the view wraps on both axes, the four corners of the buffer are copied to
                // the four screen quadrants.
                drawTileBlock(g, leftX, topY, viewWidth - rightX, viewHeight - bottomY, 0, 0);
                drawTileBlock(g, leftX, 0, viewWidth - rightX, bottomY, 0, viewHeight - bottomY);
                drawTileBlock(g, 0, topY, rightX, viewHeight - bottomY, viewWidth - rightX, 0);
                drawTileBlock(g, 0, 0, rightX, bottomY, viewWidth - rightX, viewHeight - bottomY);
            }
        }

        if (GameCanvas.itemImage != null) {
            // Markers are drawn in screen coordinates. The source column is frame * 16 in the item
            // image.
            for (int t = 0; t < 254; t++) {
                if (cells[t].key != 0) {
                    UiSprites.drawClipped(g, GameCanvas.itemImage, (cells[t].x << 4) - viewX, (cells[t].y << 4) - viewY, 16, 16, cells[t].frame << 4, 0);
                    // The overlay image is loaded once, on first need.
                    if (cells[t].count > 3 || cells[t].frame == 0) {
                        if (Item.overlayImage == null) {
                            Item.overlayImage = GameUtil.loadImage("/item02.png");
                        }
                        if (Item.overlayImage != null) {
                            // The overlay frame advances each time an overlay is drawn, so several
                            // overlays in one paint show different frames.
                            animFrame = ++animFrame % 3;
                            UiSprites.drawClipped(g, Item.overlayImage, (cells[t].x << 4) - viewX + 4, (cells[t].y << 4) - viewY + 4, 8, 8, animFrame << 3, 0);
                        }
                    }
                }
            }
        }
    }

    private void drawTiles(final Graphics g, int startX, int startY, int endX, int endY) {
        if (tiles == null || tileSheet == null) {
            return;
        }
        // This is the ring mapping that paint relies on: tile (i, j) always lands at (i * 16 %
        // bufferWidth, j * 16 % bufferHeight).
        int y = (startY << 4) % bufferHeight;
        for (int j = startY; j <= endY; j++) {
            int x = (startX << 4) % bufferWidth;
            for (int i = startX; i <= endX; i++) {
                int index = tileIndex(i, j);
                // Positions outside the map are filled black.
                if (index < 0) {
                    g.setColor(0);
                    g.setClip(x, y, 1 << 4, 1 << 4);
                    g.fillRect(x, y, 1 << 4, 1 << 4);
                } else {
                    final int tile;
                    // The tile's magnitude picks a sheet cell row by row. With tilesPerRow 8, tile
                    // 11 is at sheetY 16 and sheetX 48.
                    final int sheetY = (tile = absValue(tiles[index])) / tilesPerRow << 4;
                    final int sheetX = (tile) % tilesPerRow << 4;
                    g.setClip(x, y, 1 << 4, 1 << 4);
                    g.clipRect(x, y, 1 << 4, 1 << 4);
                    // The whole sheet is drawn shifted under a 16 x 16 clip, so only the chosen
                    // tile shows.
                    g.drawImage(tileSheet, x - sheetX, y - sheetY, Graphics.TOP | Graphics.LEFT);
                }
                x += 1 << 4;
                if (x >= bufferWidth) {
                    x -= bufferWidth;
                }
            }
            y += 1 << 4;
            if (y >= bufferHeight) {
                y -= bufferHeight;
            }
        }
    }

    private void drawTileBlock(final Graphics g, int viewX, int viewY, int width, int height, int destX, int destY) {
        g.setClip(destX, destY, width, height);
        g.clipRect(destX, destY, width, height);
        g.drawImage(buffer, destX - viewX, destY - viewY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * -1 marks coordinates outside the map.
     */
    private int tileIndex(int x, int y) {
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) {
            return -1;
        }
        return x + y * mapWidth;
    }

    final boolean isSolid(final int x, final int y) {
        if (tiles == null) {
            return false;
        }
        // Coordinates outside the map count as not solid, while getTile clamps them to the edge.
        if (x < 0 || x > mapWidth - 1 || y < 0 || y > mapHeight - 1) {
            return false;
        }
        // A positive value means solid.
        return getTile(x, y) > 0;
    }

    public final byte getTile(int x, int y) {
        // Out-of-range coordinates read the nearest edge tile.
        x = Math.max(0, Math.min(x, mapWidth - 1));
        y = Math.max(0, Math.min(y, mapHeight - 1));
        return decodeTile(tiles[x + y * mapWidth]);
    }

    private int absValue(int value) {
        if (value < 0) {
            return -value;
        } else {
            return value;
        }
    }

    /**
     * An existing cell with the same key is updated in place. Otherwise the first free cell is
     * taken. When all 254 cells are used, the call does nothing. label must be non-empty, because
     * its last character is read.
     */
    final void setCell(final long key, final int mapX, final int mapY, final int itemCode, final String label) {

        for (int j = 0; j < 254; j++) {
            if (cells[j].key == key) {
                // e.g. itemCode 1234 selects entry 12.
                cells[j].frame = frameTable[(itemCode / 100) % 40];
                cells[j].key = key;
                cells[j].x = mapX;
                cells[j].y = mapY;
                cells[j].label = label;
                final int len = cells[j].label.length();
                // A trailing digit becomes the count (':' is the character after '9'). For
                // example, "Potion3" gives 3 and "Sword" gives 0. paint draws the overlay when the
                // count exceeds 3.
                cells[j].count = cells[j].label.charAt(len - 1) >= '0' && cells[j].label.charAt(len - 1) < ':' ? cells[j].label.charAt(len - 1) - '0' : 0;
                return;
            }
        }

        for (int j = 0; j < 254; j++) {
            if (cells[j].key == 0) {
                cells[j].frame = frameTable[(itemCode / 100) % 40];
                cells[j].key = key;
                cells[j].x = mapX;
                cells[j].y = mapY;
                cells[j].label = label;
                final int len = cells[j].label.length();
                cells[j].count = cells[j].label.charAt(len - 1) >= '0' && cells[j].label.charAt(len - 1) < ':' ? cells[j].label.charAt(len - 1) - '0' : 0;
                return;
            }
        }
    }

    final void clearCell(final long key) {
        // The loop does not stop at the first match, so every cell with this key is freed.
        for (int j = 0; j < 254; j++) {
            if (cells[j].key == key) {
                cells[j].key = 0;
                cells[j].x = 0;
                cells[j].y = 0;
                cells[j].count = 0;
                cells[j].frame = 0xffff;
                cells[j].label = null;
            }
        }
    }

    /**
     * The high bit is the sign and the low 7 bits are the magnitude. For example, 0x85 gives -5,
     * 0x05 gives 5 and 0x80 gives 0.
     */
    public final byte decodeTile(final byte i) {
        return ((i & 128) == 0) ? (byte) (i & 127) : (byte) -(i & 127);
    }
}
