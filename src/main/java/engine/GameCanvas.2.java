/*
 * Draws every screen of the game on one MIDP canvas, choosing what to paint each frame from the
 * static state number: title and settings menus, a connecting screen, a line list, hero selection,
 * account and character forms, help pages and the play screens drawn by helper methods.
 * renderFrame first does housekeeping (a garbage collection at most once a minute, a world update,
 * an idle check), then paints the current state, then layers popups, the input dialog, an auto
 * badge and the dialog box on top in that fixed order. Avatar and logo pictures are cut from
 * sprite sheets that are loaded lazily and cached in fields. Cursor fields such as selectedIndex
 * and focusIndex, and the background image, are shared between many screens and methods.
 */
package engine;

import exts.GameConfig;
import exts.ResourceArchive;
import exts.TextInput;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import struct.HeroInfo;
import struct.Rect2;

/**
 * Runs as a Canvas and a Runnable; renderFrame paints into the shared static graphics, so that
 * field must be set before any frame is drawn.
 */
public final class GameCanvas extends Canvas implements Runnable {
   public static boolean paused2;
   /**
    * Arguments 0, 0, 8 are the MIDP constants for the system face, plain style and small size.
    */
   public static final Font smallFont = Font.getFont(0, 0, 8);
   /**
    * An alias, so code using either name always gets the same font.
    */
   public static final Font defaultFont = smallFont;
   /**
    * Computed once at class load and used as the row pitch in every text list below.
    */
   public static final int fontHeight = defaultFont.getHeight();
   TileMap dialog;
   GameConnection connection;
   SpriteManager world;
   public static UiSprites painter;
   PopupMenu inputHandler;
   DialogBox dialog2;
   public static Graphics graphics;
   /**
    * Slots 0 and 1 cache the two avatar sheets loaded by drawAvatar; the array has four slots.
    */
   public static Image[] buttonImages = new Image[4];
   /**
    * Screen number read by renderFrame's switch; values with no case draw nothing but the
    * overlays.
    */
   public static int state;
   public static int screenWidth;
   public static int screenHeight;
   public boolean busy;
   public Image background;
   public boolean needsRedraw;
   /**
    * One cursor reused by every menu screen; its range depends on the state, e.g. 0–5 on the title
    * menu and 0–2 on hero selection.
    */
   public int selectedIndex;
   private int lineCount;
   /**
    * Holds entries in groups of three; state 3 shows only the third entry of each group, at index
    * line * 3 + 2.
    */
   public String[] lines;
   UnitSprite lastTarget = null;
   public boolean inputMode;
   /**
    * Indexed by hero slot 0–2; a slot is drawn only when it is below connection.count and not
    * null.
    */
   HeroInfo[] heroes;
   private Image logoImage;
   private TextInput accountField;
   private TextInput passwordField;
   public boolean needsRedraw2;
   public int focusIndex;
   public String accountName2;
   public String mapTitle;
   /**
    * Chooses the title of the account form in state 25: 0 gives one heading, any other value the
    * other.
    */
   private byte inputMode2;
   /**
    * Built lazily by the help states 15–17 and then reused while it stays non-null.
    */
   private ScrollText pauseMenu;
   private boolean hasServerList;
   public static ResourceArchive audio;
   public short[] codeBuffer = new short[16];
   public boolean paused;
   /**
    * Time of the last forced garbage collection, compared against the 60000 ms interval in
    * renderFrame.
    */
   private long lastGcTime;
   public byte direction;
   /**
    * Time of the last repeated movement step; states 5 and 13 repeat movement once 300 ms have
    * passed since it.
    */
   public long keyHeldSince;
   long lastAnimTime;
   long clock;
   /**
    * One vertical step per direction index 0–7.
    */
   static final int[] dirDy = new int[]{-1, -1, 0, 1, 1, 1, 0, -1};
   public String accountName;
   public String altName;
   boolean cursorVisible;
   int cursorTileY;
   boolean dirtyFlag;
   public MessageList chatMenu;
   public boolean autoMode;
   long lastAutoTime;
   boolean exitPending;
   int barOffset;
   private byte avatarIndex;
   public String nameInput;
   public boolean ready;
   int connectStep;
   boolean inGame;
   /**
    * Rows of the server list popup; only column 0 is drawn, and a null entry leaves its row blank.
    */
   private String[][] menuItems;
   /**
    * Width of the widest entry, used to size the popup: box width is 20 + this + 8.
    */
   private int serverEntryWidth;
   private int menuIndex;
   /**
    * Grows by one every frame of state 2 and drives the looping progress bar.
    */
   private int animTick = 0;
   /**
    * When set, state 2 consumes it on the next frame and leaves the connecting screen.
    */
   private boolean exitRequested = false;
   // Worker created elsewhere in this class as an anonymous class.
   Object listener = null;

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
            // The server popup is drawn over the title menu only when a list exists; it then takes
            // over the arrow from the main menu.
            if (this.hasServerList && this.menuItems != null) {
               int count = this.menuItems.length;
               // Six pixels of padding top and bottom around one font-height row per entry; e.g. 3
               // entries at height 12 give 48.
               int boxHeight = 6 + count * fontHeight + 6;
               int boxWidth = 20 + this.serverEntryWidth + 8;
               int boxX = screenWidth - boxWidth >> 1;
               int boxY = screenHeight - boxHeight >> 1;
               painter.fillTiled(graphics, boxX, boxY, boxWidth, boxHeight);

               for(int i = 0; i < count; ++i) {
                  if (this.menuItems[i][0] != null) {
                     UiSprites.drawColoredString(graphics, this.menuItems[i][0], boxX + 8 + 12, boxY + 6 + i * fontHeight, this.menuIndex == i ? 15374378 : 16777215, defaultFont);
                  }
               }

               // The arrow sits 2 pixels left of the entry text (boxX + 20) and 6 pixels down, at
               // the row of menuIndex.
               painter.drawArrowLeft(graphics, boxX + 8 + 10, boxY + 6 + 6 + this.menuIndex * fontHeight);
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

         if (!this.hasServerList) {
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
               if (slot < this.connection.count && this.heroes[slot] != null) {
                  this.drawAvatar((screenWidth - 100 >> 1) + 5 + slot * 35, 39, this.heroes[slot].avatar, true);
               }
            } else {
               UiSprites.drawBoxEdges(graphics, (screenWidth - 100 >> 1) + slot * 35, 31, 29, 39, 8684164, -1, 8684164, -1, -1);
               UiSprites.drawBoxEdges(graphics, (screenWidth - 100 >> 1) + slot * 35, 31, 29, 39, -1, 16777215, -1, 16777215, -1);
               if (slot < this.connection.count && this.heroes[slot] != null) {
                  this.drawAvatar((screenWidth - 100 >> 1) + 5 + slot * 35, 35, this.heroes[slot].avatar, false);
               }
            }
         }

         UiSprites.drawBoxEdges(graphics, screenWidth - 100 >> 1, 76, 100, 50, GameUtil.borderColor, GameUtil.borderColor, GameUtil.borderColor, GameUtil.borderColor, 6242064);
         // The info box below shows the name (if any) and level of the selected hero only.
         if (this.selectedIndex < this.connection.count && this.heroes[this.selectedIndex] != null) {
            graphics.setColor(16777215);
            graphics.setFont(smallFont);
            if (this.heroes[this.selectedIndex].name != null) {
               graphics.drawString(this.heroes[this.selectedIndex].name, (screenWidth - 100 >> 1) + 3, 79, 20);
            }

            graphics.drawString("等级: " + this.heroes[this.selectedIndex].level, (screenWidth - 100 >> 1) + 3, 96, 20);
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
         this.drawTrade();
         break;
      case 13:
         this.drawDialog();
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
         if (this.pauseMenu == null) {
            this.pauseMenu = new ScrollText(new Rect2(3, 64, screenWidth - 6, screenHeight - 64 - 3), -1, defaultFont);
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
            this.pauseMenu.show(helpText.toString(), '|', false, 0);
         }

         if (this.pauseMenu != null) {
            if (painter != null) {
               // Scroll hints appear only in directions where more text remains.
               if (!this.pauseMenu.isAtTop()) {
                  painter.drawFrame(graphics, 15, screenWidth - 7 >> 1, 58);
               }

               if (!this.pauseMenu.isAtBottom()) {
                  painter.drawFrame(graphics, 16, screenWidth - 7 >> 1, screenHeight - 5);
               }
            }

            this.pauseMenu.paint(graphics);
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
            painter.drawCnString(graphics, this.inputMode2 == 0 ? "注册新帐号" : "帐号登陆", screenWidth - 45 >> 1, 29, 0);
         } else {
            UiSprites.drawBaselineString(graphics, "新建角色", screenWidth >> 1, 29, 16777215, defaultFont);
            UiSprites.drawBaselineString(graphics, GameConfig.channel, screenWidth >> 1, 29 + fontHeight, 16711680, defaultFont);
         }

         int labelX = (screenWidth - panelWidth >> 1) + 4;
         int labelY = screenHeight - fontHeight >> 1;
         // focusIndex is the form step: 0 first field, 1 second field, 2 only the back and finish
         // buttons.
         switch(this.focusIndex) {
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
               fillFramedRect(boxX = labelX + defaultFont.stringWidth("名字") + 4, labelY - 2, screenWidth - (boxX << 1), fontHeight + 4, 16777215, 255);
               // Clipping cuts a long name at the box edge; the next line restores the full screen
               // so later drawing is not clipped.
               graphics.setClip(boxX, labelY - 2, screenWidth - (boxX << 1), fontHeight + 4);
               UiSprites.drawColoredString(graphics, this.nameInput, 8 + boxX, labelY, 255, defaultFont);
               graphics.setClip(0, 0, screenWidth, screenHeight);
            }

            painter.drawCnString(graphics, "上一步", (screenWidth - panelWidth >> 1) + 3, 25 + panelHeight - 16, 0);
            painter.drawCnString(graphics, "下一步", (screenWidth - panelWidth >> 1) + panelWidth - 42, 25 + panelHeight - 16, 0);
            break;
         case 1:
            if (accountForm) {
               painter.drawCnString(graphics, "密码", fieldX - 26, fieldY + 4, 0);
               if (this.passwordField != null) {
                  this.passwordField.paint(graphics, fieldX, fieldY, fieldWidth, 20);
               }
            } else {
               int pickerX = screenWidth - 70 - 20 >> 1;
               int pickerY = screenHeight - 20 >> 1;
               fillFramedRect(pickerX + 20, pickerY, 70, 20, 16777215, 255);
               if (painter != null) {
                  painter.drawFrame(graphics, 23, pickerX + 40, pickerY + 4);
                  painter.drawFrame(graphics, 24, pickerX + 74, pickerY + 4);
                  // The arrow marks the chosen avatar: x + 38 for avatar 0, x + 72 for any other
                  // value.
                  painter.drawArrowLeft(graphics, this.avatarIndex == 0 ? pickerX + 38 : pickerX + 72, pickerY + 10);
               }

               this.drawAvatar(pickerX, pickerY - 12, this.avatarIndex, true);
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
      if (this.needsRedraw) {
         this.inputHandler.paint();
      }

      if (this.inputMode) {
         this.drawInputDialog();
      }

      // "Auto" badge in the top right corner
      if (this.autoMode) {
         int badgeWidth = defaultFont.stringWidth("自动") + 3;
         fillFramedRect(screenWidth - badgeWidth, 2, badgeWidth, fontHeight + 2, 16777215, 16711680);
         UiSprites.drawColoredString(graphics, "自动", screenWidth - badgeWidth + 1, 3, 0, defaultFont);
      }

      // The dialog box is painted last and so covers every other layer.
      if (this.dialog2 != null && this.dialog2.isVisible()) {
         this.dialog2.paint(graphics);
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
         if (buttonImages[0] == null) {
            buttonImages[0] = audio.getImage("man2.png");
         }

         // A sheet that could not be loaded draws nothing, and the lookup is tried again on the
         // next call.
         if (buttonImages[0] == null) {
            return;
         }

         if (animate) {
            if (System.currentTimeMillis() % 800L < 400L) {
               UiSprites.drawClipped(graphics, buttonImages[0], x, y, 18, 30, 0, 0);
               return;
            }

            UiSprites.drawClipped(graphics, buttonImages[0], x, y, 18, 30, 36, 0);
            return;
         }

         UiSprites.drawClipped(graphics, buttonImages[0], x, y, 18, 30, 18, 0);
         return;
      case 1:
         if (audio == null) {
            audio = new ResourceArchive("/s.pak");
         }

         audio.load();
         if (buttonImages[1] == null) {
            buttonImages[1] = audio.getImage("woman3.png");
         }

         if (buttonImages[1] == null) {
            return;
         }

         if (animate) {
            if (System.currentTimeMillis() % 800L < 400L) {
               UiSprites.drawClipped(graphics, buttonImages[1], x, y, 18, 30, 0, 0);
               return;
            }

            UiSprites.drawClipped(graphics, buttonImages[1], x, y, 18, 30, 36, 0);
            return;
         }

         UiSprites.drawClipped(graphics, buttonImages[1], x, y, 18, 30, 18, 0);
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
   public final void handleSoftKeyText(int key, String text1, String text2) {
      FunDoMIDlet.setScreen(this);
      switch(key) {
      case 0:
         return;
      case 1:
         this.sendChatMessage(text1, text2);
      default:
      }
   }

   // Renders the text into an image whose pure white pixels are made transparent.
   public final void renderText(String text) {
      // Clearing the old image first lets it be collected before the new one is built.
      this.background = null;
      int textWidth = defaultFont.stringWidth(text);
      int textHeight = fontHeight;
      Image image;
      Graphics imageGraphics;
      // A fresh mutable image starts all white, so only the background reads as -1 below; the text
      // colour 16777200 is not pure white and stays opaque.
      UiSprites.drawOutlinedString(imageGraphics = (image = Image.createImage(textWidth, textHeight)).getGraphics(), 0, 0, text, 16777200, 0, defaultFont);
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

      this.background = Image.createRGBImage(pixels, textWidth, textHeight, true);
      System.gc();
   }

   /**
    * Draws nothing until a map exists; the map is centred by its own width and height.
    */
   private void drawDialog() {
      if (this.dialog != null) {
         int x = screenWidth - this.dialog.mapWidth >> 1;
         int y = screenHeight - this.dialog.mapHeight >> 1;
         int w = this.dialog.mapWidth;
         int h = this.dialog.mapHeight;
         this.drawBackground();
         if (this.background != null) {
            // The image from renderText is centred horizontally at y 7; anchor 20 is TOP | LEFT.
            graphics.drawImage(this.background, screenWidth - this.background.getWidth() >> 1, 7, 20);
         }

         // The two counters sit 6 pixels above the map's top edge, the second 12 pixels right of
         // the first.
         painter.drawCounter(graphics, x, y - 6, this.world.player.primaryCount);
         painter.drawCounter(graphics, x + 12, y - 6, this.world.player.secondaryCount);
         this.drawMinimap(x, y, w, h);
      }
   }
}
