/*
 * Draws the game's bitmap UI from images in a shared resource archive: letters, digits, icons,
 * tiled fills, bordered panels, window frames and 13px glyph text, with plain font text as a
 * fallback. Almost every image draw goes through drawClipped, which sets a clip rectangle so that
 * only one source region of a larger image shows. Coordinates for those regions come from the
 * frames table, or from fixed offsets for letters, digits and glyphs. The constructor loads the
 * archive and caches three images, and most instance draw methods reload ui2.png if it is still
 * null.
 */
package engine;

import exts.ResourceArchive;
import struct.Rect2;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiSprites {

    /**
     * Static, so every instance shares one archive; each constructor call loads it again before
     * reading images.
     */
    public static ResourceArchive pakFile = new ResourceArchive("/u.pak");

    /**
     * Source image for letters, digits, icons and tiles; the drawSmallNumber, drawFrame and arrow
     * methods draw nothing while it is null.
     */
    Image uiImage;
    /**
     * Glyph image used by drawCnString when color is not 1.
     */
    Image cnWords1Image;
    /**
     * Glyph image used by drawCnString when color is 1.
     */
    Image cnWords2Image;
	
    /**
     * load() must run before getImage, so that call comes first here.
     */
    public UiSprites() {
    	pakFile.load();
        uiImage = pakFile.getImage("ui2.png");
    	cnWords1Image = pakFile.getImage("cnwords1.png");
    	cnWords2Image = pakFile.getImage("cnwords2.png");
    }

    // source regions in ui2.png: { x, y, width, height }
    private static final byte[][] frames = {
        { 0, 21, 7, 7 }, { 7, 23, 7, 3 }, { 14, 21, 7, 7 }, { 21, 21, 6, 6 }, { 27, 21, 9, 7 }, { 36, 21, 17, 7 }, { 53, 21, 13, 7 }, { 66, 21, 4, 6 }, { 70, 21, 9, 7 },
        { 0, 28, 8, 8 }, { 9, 28, 8, 8 }, { 17, 28, 6, 8 }, { 23, 28, 8, 10 }, { 31, 28, 12, 8 }, { 43, 28, 9, 8 }, { 57, 28, 7, 5 }, { 57, 33, 7, 5 }, { 52, 28, 5, 7 }, { 64, 28, 5, 7 },
        { 40, 38, 5, 5 }, { 0, 38, 39, 5 }, { 0, 43, 13, 14 },{ 13, 43, 14, 13 }, { 27, 43, 12, 12 }, { 39, 43, 12, 12 }, { 51, 43, 5, 12 }, { 56, 43, 5, 12 },
        { 0, 57, 16, 16 }, { 16, 57, 16, 16 }, { 32, 57, 16, 15 },{ 73, 15, 6, 6 },{ 48, 55, 18, 18 }, { 77, 39, 3, 34 }, { 45, 36, 12, 7 }, { 65, 36, 12, 7 },

        { 0, 0, 0, 0 }
    };


    /**
     * Each width is also the pixel advance that drawLetter returns for that letter.
     */
    static final byte[] letterWidths = { 6, 6, 5, 6, 5, 5, 6, 6, 5, 6, 6, 5, 7, 6, 6, 6, 6, 6, 6, 5, 6, 6, 7, 6, 7, 5 }; //!< letter widths for the A-Z bitmap font

    /**
     * Offsets restart at 0 at index 14 ('O') because O to Z sit in a second row of ui2.png; each
     * offset is the previous offset plus its width, e.g. 67 + 7 = 74 would end row one.
     */
    static final byte[] letterOffsets = { 0, 6, 12, 17, 23, 28, 33, 39, 45, 50, 56, 62, 67, 74, 0, 6, 12, 18, 24, 30, 35, 41, 47, 54, 60, 67 }; //!< letter x offsets for the A-Z bitmap font


    // Draws the w x h region at (sx, sy) of the image at (x, y) by clipping
    public static final void drawClipped(final Graphics g, final Image image, final int x, final int y, final int w, final int h, final int sx, final int sy) {
        // Only the right and bottom screen edges are tested; a region starting left of or above
        // the screen is still drawn and the clip cuts it.
        if (image == null || g == null || x >= GameCanvas.screenWidth || y >= GameCanvas.screenHeight) {
            return;
        }
        // The clip exposes only the w x h source region of the whole image.
        g.setClip(x, y, w, h);
        // Shifting the image by (-sx, -sy) lines the source point (sx, sy) up with (x, y), inside
        // the clip.
        g.drawImage(image, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
        // Afterwards the clip is the full screen, not any clip the caller had set.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Returns how far the cursor should move: the letter width for A to Z, 7 for '+', and 0 for
     * any other character, which is then not drawn.
     */
    public final byte drawLetter(final Graphics g, final int x, final int y, final char letter) {
        if (uiImage == null)
        	uiImage = pakFile.getImage("ui2.png");
        // Taken from the letter code 65 ('A'), so it is only used as an index after the range
        // checks below.
        final int n = letter - 65;
        // A to N come from the row at y=7; e.g. 'C' gives n=2, a 5px wide cell at x=12.
        if (letter >= 65 && letter <= 78) {
            drawClipped(g, uiImage, x, y, letterWidths[n], 7, 0 + letterOffsets[n], 7);
            return letterWidths[n];
        }
        // O to Z come from the row at y=14; e.g. 'Q' gives n=16, a 6px cell at x=12.
        if (letter >= 79 && letter <= 90) {
            drawClipped(g, uiImage, x, y, letterWidths[n], 7, 0 + letterOffsets[n], 14);
            return letterWidths[n];
        }
        // Code 43 is '+', which uses frames[0], a 7x7 region.
        if (letter == 43) {
            drawClipped(g, uiImage, x, y, frames[0][2], frames[0][3], frames[0][0], frames[0][1]);
            return 7;
        }
        return 0;
    }

    /**
     * Only uppercase letters and '+' show; spaces, lowercase and digits advance 0, so the letters
     * next to them touch.
     */
    public final void drawText(final Graphics g, final int x, int y, final String text) {
        if (text == null) {
            return;
        }
        if (uiImage == null)
        	uiImage = pakFile.getImage("ui2.png");
        final int textLen = text.length();
        if (textLen > 0) {
            int cursorX = x;
            for (int i = 0; i < textLen; ++i) {
                // Letters are placed one after another; e.g. "AB" puts A at x and B at x+6, since
                // A is 6px wide.
                cursorX += drawLetter(g, cursorX, y, text.charAt(i));
            }
        }
    }

    /**
     * An index outside frames is ignored; frames[index] supplies x, y, width and height in that
     * order.
     */
    public final void drawFrame(final Graphics g, final int index, final int x, final int y) {
        if (index >= 0 && index < frames.length && uiImage != null) {
            drawClipped(g, uiImage, x, y, frames[index][2], frames[index][3], frames[index][0], frames[index][1]);
        }
    }

    /**
     * Draws a unit's badge value in small digits right of its label; y is the label's top.
     */
    public final void drawBadge(final Graphics g, final int x, final int y, final int badge) {
        // The value is drawn 4px below the given label top.
        drawSmallNumber(g, x, y + 4, badge);
    }

    /**
     * Two 1px rows form a two-tone line w pixels long, the second row one pixel below the first.
     */
    public final void drawDivider(final Graphics g, final int x, final int y, final int w) {
        g.setColor(6242064);
        g.fillRect(x, y, w, 1);
        g.setColor(GameUtil.borderColor);
        g.fillRect(x, y + 1, w, 1);
    }

    /**
     * Needs at least 18x18 because each corner is a 9x9 piece; smaller sizes draw nothing.
     */
    public final void drawBorderedPanel(final Graphics g, final int x, final int y, final int w, final int h) {
        if (uiImage == null)
        	uiImage = pakFile.getImage("ui2.png");
        if (w < 18 || h < 18) {
            return;
        }
        // frames[31] is an 18x18 region whose four 9x9 quarters become the four corners.
        final int sx = frames[31][0];
        final int sy = frames[31][1];
        // Three nested 1px outlines, each 1px further in and 2px smaller than the one before.
        g.setColor(3355443);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(14138919);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
        g.setColor(3617038);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
        // A side bar is drawn only if the 34px frames[32] bar fits between the corners, i.e. h >=
        // 52.
        if (h - 18 >= frames[32][3]) {
            // Centres the bar vertically; e.g. h=60 gives y+9+((60-52)>>1) = y+13, so the bar
            // spans y+13 to y+47 around the midpoint y+30.
            drawClipped(g, uiImage, x, y + 9 + (h - 9 - 9 - 34 >> 1), frames[32][2], frames[32][3], frames[32][0], frames[32][1]);
            drawClipped(g, uiImage, x + w - 3, y + 9 + (h - 9 - 9 - 34 >> 1), frames[32][2], frames[32][3], frames[32][0], frames[32][1]);
        }
        // Corners are drawn last so they cover the ends of the outlines.
        drawClipped(g, uiImage, x, y, 9, 9, sx + 0, sy + 0);
        drawClipped(g, uiImage, x + w - 9, y, 9, 9, sx + 9, sy + 0);
        drawClipped(g, uiImage, x, y + h - 9, 9, 9, sx + 0, sy + 9);
        drawClipped(g, uiImage, x + w - 9, y + h - 9, 9, 9, sx + 9, sy + 9);
    }


    /**
     * Passes r's position and size on unchanged; r must not be null.
     */
    public final void fillTiledRect(final Graphics g, final Rect2 r) {
        fillTiled(g, r.x, r.y, r.width, r.height);
    }

    /**
     * Passes r's position and size on unchanged; r must not be null.
     */
    public final void drawBorderedRect(final Graphics g, final Rect2 r) {
        drawBorderedPanel(g, r.x, r.y, r.width, r.height);
    }


    /**
     * Only the 16x16 region at frames[27]'s origin is used; the source size in frames[27] is not
     * read.
     */
    public final void fillTiled(final Graphics g, final int x, final int y, final int w, final int h) {
        if (uiImage == null)
        	uiImage = pakFile.getImage("ui2.png");
        // Full 16px tiles of frames[27] fill the area and remainder strips finish it. For example,
        // w=40 gives tiles at 0 and 16 and an 8px strip at 32. When w or h is below 16 the
        // loops do not run and nothing is drawn.
        final int im = w % 16;
        // The remainder strips reuse the top-left part of the same tile.
        final int jm = h % 16;
        final int iMax = w >> 4;
        final int jMax = h >> 4;
        for (int j = 0; j < jMax; ++j) {
            for (int i = 0; i < iMax; ++i) {
                drawClipped(g, uiImage, x + (i << 4), y + (j << 4), 16, 16, frames[27][0], frames[27][1]);
                if (im > 0) {
                    drawClipped(g, uiImage, x + (iMax << 4), y + (j << 4), im, 16, frames[27][0], frames[27][1]);
                }
                if (jm > 0) {
                    drawClipped(g, uiImage, x + (i << 4), y + (jMax << 4), 16, jm, frames[27][0], frames[27][1]);
                }
                if (im > 0 && jm > 0) {
                    drawClipped(g, uiImage, x + (iMax << 4), y + (jMax << 4), im, jm, frames[27][0], frames[27][1]);
                }
            }
        }
    }


    /**
     * The interior is tiled with frames[28] in the area inset 2px on each side, i.e. (w-4) by
     * (h-4), the same way fillTiled fills its area.
     */
    public final void drawWindowFrame(final Graphics g, final int x, final int y, final int w, final int h) {
        if (uiImage == null)
        	uiImage = pakFile.getImage("ui2.png");
        final int im = (w - 4) % 16;
        final int jm = (h - 4) % 16;
        final int iMax = w - 4 >> 4;
        final int jMax = h - 4 >> 4;
        for (int j = 0; j < jMax; ++j) {
            for (int i = 0; i < iMax; ++i) {
                drawClipped(g, uiImage, x + 2 + (i << 4), y + 2 + (j << 4), 16, 16, frames[28][0], frames[28][1]);
                if (im > 0) {
                    drawClipped(g, uiImage, x + 2 + (iMax << 4), y + 2 + (j << 4), im, 16, frames[28][0], frames[28][1]);
                }
                if (jm > 0) {
                    drawClipped(g, uiImage, x + 2 + (i << 4), y + 2 + (jMax << 4), 16, jm, frames[28][0], frames[28][1]);
                }
                if (im > 0 && jm > 0) {
                    drawClipped(g, uiImage, x + 2 + (iMax << 4), y + 2 + (jMax << 4), im, jm, frames[28][0], frames[28][1]);
                }
            }
        }
        // Edge lines start 3px in and are w-6 or h-6 long, leaving room for the 3x3 corners
        // drawn last.
        g.setColor(0);
        // Outer top and left edges.
        g.fillRect(x + 3, y, w - 3 - 3, 1);
        g.fillRect(x, y + 3, 1, h - 3 - 3);
        // Second-ring lines on all four sides, 1px inside the outer edges.
        g.setColor(3745290);
        g.fillRect(x + 3, y + 1, w - 3 - 3, 1);
        g.fillRect(x + 1, y + 3, 1, h - 3 - 3);
        g.fillRect(x + 3, y + h - 2, w - 3 - 3, 1);
        g.fillRect(x + w - 2, y + 3, 1, h - 3 - 3);
        // Outer bottom and right edges use GameUtil.borderColor.
        g.setColor(GameUtil.borderColor);
        g.fillRect(x + 3, y + h - 1, w - 3 - 3, 1);
        g.fillRect(x + w - 1, y + 3, 1, h - 3 - 3);
        // frames[30] is a 6x6 region split into four 3x3 quarters, one for each corner.
        drawClipped(g, uiImage, x, y, 3, 3, 0 + frames[30][0], 0 + frames[30][1]);
        drawClipped(g, uiImage, x + w - 3, y, 3, 3, 3 + frames[30][0], 0 + frames[30][1]);
        drawClipped(g, uiImage, x, y + h - 3, 3, 3, 0 + frames[30][0], 3 + frames[30][1]);
        drawClipped(g, uiImage, x + w - 3, y + h - 3, 3, 3, 3 + frames[30][0], 3 + frames[30][1]);
    }


    /**
     * Large 8x7 digits come from the row at y=0 of ui2.png, with digit d at source x d*8.
     */
    public final void drawNumber(final Graphics g, final int x, final int y, final int number) {
        if (g == null)
            return;

        if (uiImage == null)
        	uiImage = pakFile.getImage("ui2.png");
        // Zero is handled on its own because the loop below would skip every digit of it as a
        // leading zero.
        if (number == 0) {
            drawClipped(g, uiImage, x, y, 8, 7, 0, 0);
            return;
        }
        // An even count of places at least as large as the number's length; extra places are only
        // leading zeros and are skipped.
        long digitCount;
        if (number < 100L)
            digitCount = 2L;
        else if (number < 10000L)
            digitCount = 4L;
        else if (number < 1000000L)
            digitCount = 6L;
        else if (number < 100000000L)
            digitCount = 8L;
        else
            digitCount = 10L;

        // leading zeros are skipped until the first non-zero digit
        boolean drawZeros = false;
        long drawnCount = 0L;
        // Work is done in long, so the mult and digit*mult products are computed without int
        // overflow.
        long rest = number;

        // Digits are taken from the most significant place down. For example, 345 with digitCount=4
        // gives 0,3,4,5. The leading 0 is skipped, and 3, 4 and 5 are drawn at x, x+8 and x+16.
        for (long place = digitCount; place > 0L; --place) {
            long mult = 1L;

            // This computes mult = 10^(place-1).
            for (long multIter = 0L; multIter < place - 1L; ++multIter){
                mult *= 10L;
            }
            // digit is the value at this place; subtracting digit*mult leaves the lower places for
            // the next pass.
            final long digit = rest / mult;
            rest -= digit * mult;
            if (digit > 0L && !drawZeros)
                drawZeros = true;
            if (drawZeros) {
                // Drawn digits advance 8px each, from x.
                drawClipped(g, uiImage, (int)(x + (drawnCount << 3)), y, 8, 7, (int)(0L + (digit << 3)), 0);
                ++drawnCount;
            }
        }
    }

    /**
     * Small 3x5 digits come from frames[20], digit d at source x frames[20][0]+3d, placed 4px
     * apart; unlike drawNumber, this draws nothing while uiImage is null.
     */
    public final void drawSmallNumber(final Graphics g, final int x, final int y, final int number) {
        if (g == null)
            return;

        if (uiImage != null) {
            if (number == 0) {
                // Zero is drawn on its own for the same reason as in drawNumber: every place is a
                // leading zero.
                drawClipped(g, uiImage, x, y, 3, 5, frames[20][0], frames[20][1]);
                return;
            }
            int digitCount;
            if (Math.abs(number) < 100)
                digitCount = 2;
            else if (Math.abs(number) < 10000)
                digitCount = 4;
            else if (Math.abs(number) < 1000000)
                digitCount = 6;
            else if (Math.abs(number) < 100000000)
                digitCount = 8;
            else
                digitCount = 10;

            boolean drawZeros = false;
            int drawnCount = 0;
            // Digits are taken from the absolute value, and no sign is drawn; e.g. -42 shows as
            // 42.
            int rest = Math.abs(number);

            for (int place = digitCount; place > 0; --place) {
                int mult = 1;

                for (int multIter = 0; multIter < place - 1; ++multIter)
                    mult *= 10;
                final int digit = rest / mult;
                rest -= digit * mult;
                if (digit > 0 && !drawZeros)
                    drawZeros = true;
                if (drawZeros) {
                    drawClipped(g, uiImage, x + (drawnCount << 2), y, 3, 5, frames[20][0] + digit * 3, frames[20][1]);
                    ++drawnCount;
                }
            }
        }
    }


    /**
     * frames[22] is 14x13, so the arrow's right edge lands on x and its top is 6px above y.
     */
    public final void drawArrowLeft(final Graphics g, final int x, final int y) {
        if (uiImage != null) {
            drawClipped(g, uiImage, x - 14, y - 6, frames[22][2], frames[22][3], frames[22][0], frames[22][1]);
        }
    }

    /**
     * frames[21] is 13x14 and starts 6px left of x, with its top at y.
     */
    public final void drawArrowRight(final Graphics g, final int x, final int y) {
        if (uiImage != null) {
            drawClipped(g, uiImage, x - 6, y, frames[21][2], frames[21][3], frames[21][0], frames[21][1]);
        }
    }


    // a color of -1 skips that edge or the fill
    public static final void drawBoxEdges(final Graphics g, final int x, final int y, final int w, final int h, final int topColor, final int bottomColor, final int leftColor, final int rightColor, final int fillColor) {
        // Edges go top, bottom, left, right, so the side edges paint over the corner pixels of the
        // top and bottom ones.
        if (g == null)
            return;
        if (topColor != -1) {
            g.setColor(topColor);
            g.fillRect(x, y, w, 1);
        }
        if (bottomColor != -1) {
            g.setColor(bottomColor);
            g.fillRect(x, y + h - 1, w, 1);
        }
        if (leftColor != -1) {
            g.setColor(leftColor);
            g.fillRect(x, y, 1, h);
        }
        if (rightColor != -1) {
            g.setColor(rightColor);
            g.fillRect(x + w - 1, y, 1, h);
        }
        if (fillColor != -1) {
            g.setColor(fillColor);
            // The fill is inset 1px on every side, so it leaves all four edges as drawn.
            g.fillRect(x + 1, y + 1, w - 2, h - 2);
        }
    }

    /**
     * Anchored top-left, so (x, y) is the text's top-left corner.
     */
    public static final void drawColoredString(final Graphics g, final String text, final int x, final int y, final int color, final Font font) {
        if (g == null || text == null)
            return;
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static final void drawBaselineString(final Graphics g, final String text, final int x, final int y, final int color, final Font font) {
        if (g == null || text == null)
            return;
        g.setColor(color);
        g.setFont(font);
        // The anchor puts x at the centre. Adding the baseline position makes y
        // the top of the text.
        g.drawString(text, x, y + font.getBaselinePosition(), Graphics.BASELINE | Graphics.HCENTER);
    }

    /**
     * Here (x, y) is the centre of the baseline; the outline is the text drawn 1px left, right, up
     * and down, and the inside colour is drawn last so it sits on top.
     */
    public static final void drawOutlinedString(final Graphics g, final int x, final int y, final String text, final int insideColor, final int outlineColor, final Font font) {
        if (g == null || text == null)
            return;
        g.setFont(font);
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, Graphics.BASELINE | Graphics.HCENTER);
        g.drawString(text, x + 1, y, Graphics.BASELINE | Graphics.HCENTER);
        g.drawString(text, x, y - 1, Graphics.BASELINE | Graphics.HCENTER);
        g.drawString(text, x, y + 1, Graphics.BASELINE | Graphics.HCENTER);
        g.setColor(insideColor);
        g.drawString(text, x, y, Graphics.BASELINE | Graphics.HCENTER);
    }

    public static final void drawOutlinedTopLeft(final Graphics g, final int x, int y, final String text, final int insideColor, final int outlineColor, final Font font) {
        if (g == null || text == null)
            return;
        // Moves y from the text's top to its baseline, as the BASELINE anchor in
        // drawOutlinedString expects.
        y += font.getBaselinePosition();
        // Shifting right by half the width against the HCENTER anchor puts the text's left edge at
        // x. y is the top.
        drawOutlinedString(g, x + (font.stringWidth(text) >> 1), y, text, insideColor, outlineColor, font);
    }

    /**
     * color 1 selects cnWords2Image and an orange fallback; any other value selects cnWords1Image
     * and white. text must not be null.
     */
    public final void drawCnString(final Graphics g, final String text, final int x, final int y, final int color) {
    	if (cnWords1Image == null)
        	cnWords1Image = pakFile.getImage("cnwords1.png");
        if (cnWords2Image == null)
        	cnWords2Image = pakFile.getImage("cnwords2.png");
        // this phrase is stored as a single 72px wide block at the right end of the glyph image
        if(text.equals("官方WAP网站")){
           	// The block's source x is the image width minus 72.
           	drawClipped(g, (color==1?cnWords2Image:cnWords1Image), x, y, 72, 13, (color==1?cnWords2Image:cnWords1Image).getWidth()-72, 0);
           	return;
        }
        final int length = text.length();
        int cursorX = x;
        for (int i = 0; i < length; ++i) {
            final char ch = text.charAt(i);
            final int glyphIndex;
            // Characters found in indexOfChar are drawn as 13x13 cells. Any other character falls
            // back to GameCanvas.defaultFont, outlined in black, with its left edge at cursorX.
            if ((glyphIndex = indexOfChar(ch)) != -1) {
            	
                // Glyph i is the 13x13 cell at source x i*13 in one row; e.g. index 1 is at x=13,
                // and a space (index 0) still takes a full 13px cell.
                drawClipped(g, color==1?cnWords2Image:cnWords1Image, cursorX, y, 13, 13, glyphIndex * 13, 0);
                cursorX += 13;
            }
            else {
                drawOutlinedTopLeft(g, cursorX, y, "" + ch, (color==1 ?0xea982a:0xffffff), 0, GameCanvas.defaultFont);
                // The fallback advances by the font's width for that one character, not by 13.
                cursorX += GameCanvas.defaultFont.charWidth(ch);
            }
        }
    }

    // index of the character's 13px glyph in the cnwords images, or -1
    private int indexOfChar(final char ch) {
        // The first match is returned; a character's position in this string is its glyph cell
        // index.
        final String glyphChars = " 进入游戏更改帐号介绍选择服务器使用帮助关于退出快速返回注册新建登陆密码删除完成下步上一";
        for (int length = glyphChars.length(), i = 0; i < length; ++i) {
            if (ch == glyphChars.charAt(i))
                return i;
        }
        return -1;
    }
}
