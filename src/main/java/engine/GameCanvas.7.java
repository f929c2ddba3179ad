/*
 * Runs a game screen on a MIDP Canvas that draws animated skill effects over the world view, a
 * skill-training menu and a bottom bar for picking the active skill. Effects live in a fixed pool
 * of 64 SkillEffect slots: addEffect fills a free slot, and playAllEffects orders the busy slots
 * by expiry and calls stepEffect, which draws one frame and frees the slot when its frame count
 * runs out. Skill data arrives as 12-byte records: loadLearned, learnSkill and updateSkill keep
 * the 20-row actionTable, while loadPage and updateItem keep the 12-row pageItems that drawMenu
 * shows. onCommand and handleKey2 turn key codes into cursor moves, training requests and changes
 * to the shared static state. All drawing goes through the static graphics and painter, so both
 * must be set before any draw method runs.
 */
package engine;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import struct.SkillEffect;

/**
 * Most state is per instance, but the screen size, graphics, painter, icons and state are static,
 * so every instance shares them.
 */
public final class GameCanvas extends Canvas implements Runnable {
   public static boolean paused2;
   public static int frameNo;
   public static final Font defaultFont;
   public static final int fontHeight;
   /**
    * world.player supplies scrollX and scrollY, which turn tile coordinates into screen pixels for
    * every effect, and player.x, which picks between tabLabels and tabLabelsAlt.
    */
   SpriteManager world;
   public static UiSprites painter;
   public static Graphics graphics;
   public static Image[] icons;
   Image frameImage;
   Image backgroundImage;
   /**
    * Twelve rows of twelve unsigned byte values, laid out as three tabs of four rows; column 0
    * holds the id, with 255 meaning empty, and drawMenu shows columns 1, 3 and 6.
    */
   private short[][] pageItems;
   private boolean pauseCursor;
   /**
    * Shared screen state; onCommand sets it to 5 and close sets it to 14.
    */
   public static int state;
   public int pendingAction;
   public static int screenWidth;
   public static int screenHeight;
   /**
    * Number of filled rows in actionTable, kept between 0 and 20; learnSkill appends at this
    * index.
    */
   private byte learnedCount;
   public boolean needsRedraw;
   public int bankCursor;
   /**
    * Time base for new effects: insertEffect sets expireAt to clock plus variant times 100.
    */
   long clock;
   /**
    * dirDx and dirDy form eight unit steps, starting at (0, -1) and turning clockwise in screen
    * coordinates, where y grows downward.
    */
   static final int[] dirDx;
   static final int[] dirDy;
   /**
    * Up to 20 learned-skill records of 12 unsigned values each; column 0 is the skill id and 255
    * marks an unused row. Skill-bar slot n shows row n - 1.
    */
   short[][] actionTable;
   /**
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
   private int selectedColumn;
   /**
    * Selected cell of the skill bar: 0 is the plain attack, and 1 to learnedCount pick actionTable
    * rows.
    */
   public int activeSlot;
   private int selectedTab;
   private int gold2;
   public boolean ready;
   public static final String[] skillNames;
   public static final String[] tabLabels;
   public static final String[] tabLabelsAlt;

   /**
    * Draws count cells of 20 pixels side by side from x, each filled and then outlined, and marks
    * selected with a two-pixel red border made of a 20-pixel rectangle and an inset 18-pixel one.
    * The marker column is selected % 6 and its row selected / 6 % 2, so selected 7 lands one cell
    * right on a row 20 pixels lower. A count below 1 draws nothing, and an out-of-range selected
    * draws only the cells.
    */
   final void drawEffectFrame(int x, int y, int fillColor, int borderColor, int count, int selected) {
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
            // scroll and centred on the screen. With targetX 10, scrollX 150 and a 176-pixel
            // screen this gives 160 - 150 + 88 = 98 before the frame offset.
            int drawX = (this.effects[index].targetX << 4) - this.world.player.scrollX + (screenWidth >> 1) + frameData[level][frame][1];
            int drawY = (this.effects[index].targetY << 4) - this.world.player.scrollY + (screenHeight >> 1) + frameData[level][frame][2];
            drawImage(icons[sprite], drawX, drawY, frameData[level][frame][4], frameData[level][frame][5], frameData[level][frame][3], 0);
            duration = 10;
            break;
         }
         case 1: {
            short sprite = frameData[level % 6][frame % 10][0];

            for(int k = 0; k < 5; ++k) {
               // Addition binds tighter than <<, so the spread offset is added in tiles before the
               // sum is scaled to pixels.
               int drawX = (this.effects[index].targetX + spreadX1[dir][k] << 4) - this.world.player.scrollX + (screenWidth >> 1) + frameData[level][frame][1];
               int drawY = (this.effects[index].targetY + spreadY1[dir][k] << 4) - this.world.player.scrollY + (screenHeight >> 1) + frameData[level][frame][2];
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
                  int drawX = (this.effects[index].targetX + spreadX1[dir][k] << 4) - this.world.player.scrollX + (screenWidth >> 1) + frameData[level][frame][1];
                  int drawY = (this.effects[index].targetY + spreadY1[dir][k] << 4) - this.world.player.scrollY + (screenHeight >> 1) + frameData[level][frame][2];
                  drawImage(icons[sprite], drawX, drawY, frameData[level][frame][4], frameData[level][frame][5], frameData[level][frame][3], 0);
               }
            }

            if(frame > 6) {
               frame -= 6;

               for(int k = 0; k < 5; ++k) {
                  int drawX = (this.effects[index].targetX + spreadX2[dir][k] << 4) - this.world.player.scrollX + (screenWidth >> 1) + frameData[level][frame][1];
                  int drawY = (this.effects[index].targetY + spreadY2[dir][k] << 4) - this.world.player.scrollY + (screenHeight >> 1) + frameData[level][frame][2];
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
                  int drawX = (this.effects[index].originX + ringOffsets8[k][0] << 4) - this.world.player.scrollX + (screenWidth >> 1) + frameData[level][frame][1];
                  int drawY = (this.effects[index].originY + ringOffsets8[k][1] << 4) - this.world.player.scrollY + (screenHeight >> 1) + frameData[level][frame][2];
                  drawImage(icons[sprite], drawX, drawY, frameData[level][frame][4], frameData[level][frame][5], frameData[level][frame][3], 0);
               }
            }

            if(frame > 6) {
               frame -= 6;
               short sprite = frameData[level % 6][frame % 10][0];

               for(int k = 0; k < 12; ++k) {
                  int drawX = (this.effects[index].originX + ringOffsets12[k][0] << 4) - this.world.player.scrollX + (screenWidth >> 1) + frameData[level][frame][1];
                  int drawY = (this.effects[index].originY + ringOffsets12[k][1] << 4) - this.world.player.scrollY + (screenHeight >> 1) + frameData[level][frame][2];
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
               drawX = (this.effects[index].originX << 4) + (this.effects[index].targetX - this.effects[index].originX << 4) * frame / 3 - this.world.player.scrollX + (screenWidth >> 1) + frameData[level][frame][1];
               drawY = (this.effects[index].originY << 4) + (this.effects[index].targetY - this.effects[index].originY << 4) * frame / 3 - this.world.player.scrollY + (screenHeight >> 1) + frameData[level][frame][2];
            } else {
               drawX = (this.effects[index].targetX << 4) - this.world.player.scrollX + (screenWidth >> 1) + frameData[level][frame][1];
               drawY = (this.effects[index].targetY << 4) - this.world.player.scrollY + (screenHeight >> 1) + frameData[level][frame][2];
            }

            drawImage(icons[sprite], drawX, drawY, frameData[level][frame][4], frameData[level][frame][5], frameData[level][frame][3], 0);
            duration = 10;
            break;
         }
         case 5: {
            short sprite = frameData[level % 6][frame % 10][0];
            if(frame < 3) {
               int drawX = (this.effects[index].originX << 4) + (this.effects[index].targetX - this.effects[index].originX << 4) * frame / 3 - this.world.player.scrollX + (screenWidth >> 1) + frameData[level][frame][1];
               int drawY = (this.effects[index].originY << 4) + (this.effects[index].targetY - this.effects[index].originY << 4) * frame / 3 - this.world.player.scrollY + (screenHeight >> 1) + frameData[level][frame][2];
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
                  int drawX = (this.effects[index].targetX + lineDirs[k][0] * step << 4) - this.world.player.scrollX + (screenWidth >> 1) + frameData[level][loopFrame][1];
                  int drawY = (this.effects[index].targetY + lineDirs[k][1] * step << 4) - this.world.player.scrollY + (screenHeight >> 1) + frameData[level][loopFrame][2];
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
            int originScreenX = (this.effects[index].originX << 4) - this.world.player.scrollX + (screenWidth >> 1);
            int originScreenY = (this.effects[index].originY << 4) - this.world.player.scrollY + (screenHeight >> 1);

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
               int drawX = (this.effects[index].originX << 4) - this.world.player.scrollX + (screenWidth >> 1) + frameData[level][loopFrame][1];
               int drawY = (this.effects[index].originY << 4) - this.world.player.scrollY + (screenHeight >> 1) + frameData[level][loopFrame][2];
               drawImage(icons[sprite], drawX, drawY, frameData[level][loopFrame][4], frameData[level][loopFrame][5], frameData[level][loopFrame][3], 0);
               break;
            }
            case 1:
               for(int k = 0; k < 8; ++k) {
                  int drawX = (this.effects[index].originX + ringOffsets8[k][0] << 4) - this.world.player.scrollX + (screenWidth >> 1) + frameData[level][loopFrame][1];
                  int drawY = (this.effects[index].originY + ringOffsets8[k][1] << 4) - this.world.player.scrollY + (screenHeight >> 1) + frameData[level][loopFrame][2];
                  drawImage(icons[sprite], drawX, drawY, frameData[level][loopFrame][4], frameData[level][loopFrame][5], frameData[level][loopFrame][3], 0);
               }
               break;
            case 2:
               for(int k = 0; k < 12; ++k) {
                  int drawX = (this.effects[index].originX + ringOffsets12[k][0] << 4) - this.world.player.scrollX + (screenWidth >> 1) + frameData[level][loopFrame][1];
                  int drawY = (this.effects[index].originY + ringOffsets12[k][1] << 4) - this.world.player.scrollY + (screenHeight >> 1) + frameData[level][loopFrame][2];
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

      // When no slot is free, the slot index defaults to 0 and moves only to an entry whose
      // expireAt is below the running minimum, which starts at -1.
      long oldest = -1L;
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
    * the selected tab's pageItems, the gold2 value and two soft-key labels. Row r of tab t reads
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
               // The icon is the 16-pixel cell at x = (id + 1) * 16 in backgroundImage, so id 0
               // uses the second cell; the first cell is the plain-attack icon that drawSkillInfo
               // draws.
               drawImage(backgroundImage, 8, rowY + 4 + 16, 16, 16, this.pageItems[(this.selectedTab << 2) + row][0] + 1 << 4, 0);
            }

            painter.drawFrame(graphics, 8, 26, rowY + 16);
            painter.drawScore(graphics, 40, rowY + 16, this.pageItems[(this.selectedTab << 2) + row][1]);
            painter.drawFrame(graphics, 34, 71, 16 + rowY);
            painter.drawScore(graphics, 86, 16 + rowY, this.pageItems[(this.selectedTab << 2) + row][6]);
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

      painter.drawScore(graphics, 92, 8, this.gold2);
      // The left label starts at x 6 and the right one is right-aligned by subtracting two
      // character widths; both end 6 pixels above the bottom edge.
      UiSprites.drawColoredString(graphics, "升级", 6, screenHeight - 6 - lineHeight, 16777215, defaultFont);
      UiSprites.drawColoredString(graphics, "返回", screenWidth - 6 - (getCharWidth(defaultFont) << 1), screenHeight - 6 - lineHeight, 16777215, defaultFont);
      painter.drawBorder(graphics, 0, 0, screenWidth, screenHeight);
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
                  if((value = (short)data[offset + i * 12 + j]) < 0) {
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
            if((value = (short)data[i + offset]) < 0) {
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
         if((id = (short)data[0]) < 0) {
            id = (short)(id + 256);
         }

         for(int i = 0; i < this.learnedCount; ++i) {
            if(this.actionTable[i][0] == id) {
               for(int j = 0; j < 12; ++j) {
                  short value;
                  if((value = (short)data[j]) < 0) {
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
            if((id = (short)data[offset]) < 0) {
               id = (short)(id + 256);
            }

            if(this.pageItems[i][0] == id) {
               for(int j = 0; j < 12; ++j) {
                  short value;
                  if((value = (short)data[offset + j]) < 0) {
                     value = (short)(value + 256);
                  }

                  this.pageItems[i][j] = value;
               }

               short skillId;
               if((skillId = (short)data[offset]) < 0) {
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
                  if((value = (short)data[offset + i * 12 + j]) < 0) {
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
      this.drawEffectFrame(0, top, 14130530, 11556878, 6, this.activeSlot % 6);
      int base = this.activeSlot / 6 * 6;

      for(int i = 0; i < 6; ++i) {
         if(i + base < 20) {
            if(i + base == 0) {
               // Slot 0 always uses the first 16-pixel cell of backgroundImage; skill icons use
               // (id + 1) * 16, as in drawMenu.
               drawImage(this.backgroundImage, 3, top + 19, 16, 16, 0, 0);
            } else if(this.actionTable[i + base - 1][0] != 255) {
               int slotX = i % 6 * 20;
               drawImage(this.backgroundImage, slotX + 3, top + 19, 16, 16, this.actionTable[i + base - 1][0] + 1 << 4, 0);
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
    * forced to 0 and only 16776965 and 16776978 are handled. pauseCursor ends up false on every
    * path.
    */
   final boolean handleKey2(int key) {
      if(this.learnedCount == 0) {
         this.activeSlot = 0;
         switch(key) {
         case 16776965:
         case 16776978:
            this.pauseCursor = false;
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
            this.activeSlot = this.activeSlot < this.learnedCount ? this.activeSlot + 1 : (int)this.learnedCount;
            return true;
         case 16776965:
         case 16776978:
            this.pauseCursor = false;
            return true;
         default:
            break;
         }
      }

      this.pauseCursor = false;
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
    * gold2 is refreshed from getKeyLevel before code 86 is forwarded, and needsRedraw is cleared
    * first.
    */
   final void reload() {
      this.needsRedraw = false;
      this.gold2 = this.getKeyLevel();
      this.forwardKey((short)86, (byte)0);
   }

   /**
    * Sets the shared state to 14, forwards code 1021 and then leaves bankCursor at 2.
    */
   public final void close() {
      state = 14;
      this.forwardKey((short)1021, (byte)0);
      this.bankCursor = 2;
   }

   static {
      // defaultFont must be assigned before fontHeight reads it, so these two lines must keep this
      // order.
      defaultFont = GameCanvas.smallFont;
      fontHeight = GameCanvas.defaultFont.getHeight();
      // There are only six icon slots, so field 0 of every frameData entry must stay between 0 and
      // 5.
      icons = new Image[6];
      dirDx = new int[]{0, 1, 1, 1, 0, -1, -1, -1};
      dirDy = new int[]{-1, -1, 0, 1, 1, 1, 0, -1};
   }
}
