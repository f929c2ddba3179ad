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
package engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
   private boolean battleMode;
   /**
    * Chooses how the chat receiver is picked. handleChatMenuKey sets it from the chosen menu row,
    * openChatDialog uses it to pre-fill the receiver field, and sendChatMessage maps 0, 1 and 4 to
    * target code 0, 2 to code 1 and 3 to code 3.
    */
   public int chatMode = 0;
   private byte chatTarget;
   private InputForm chatDialog;
   public boolean autoMode;
   /**
    * Holds the autoMode value from before the chat dialog opened, so resetChatInput can restore it
    * afterwards.
    */
   private boolean previousChatActive;
   public String[] rankNames;
   /**
    * Either 0 or 1. It picks the ranking title and is the value passed to sendStatus.
    */
   private byte rankType;
   /**
    * Selected ranking row. handleRankKey keeps it in 0..19 and wraps at both ends.
    */
   private int rankCursor;
   /**
    * Null until initTaskList runs, and always twenty entries after that; loadTaskList,
    * handleTaskKey and removeTask index it directly.
    */
   struct.TaskSlot[] taskSlots;
   /**
    * True while the task detail overlay is shown over the list. While it is set, keys close or
    * scroll the overlay instead of acting on the list.
    */
   boolean exitPending;
   /**
    * Number of task slots filled by the last loadTaskList. It bounds the list drawing and the wrap
    * of barOffset.
    */
   int lastTarget2;
   /**
    * Index of the selected task, wrapped into 0..lastTarget2-1 by the up and down keys.
    */
   int barOffset;
   int taskTextScroll;
   String[] taskText;
   /**
    * Sprite that chaseTarget moves toward or acts on; pickNearestTarget sets it and clears it when
    * nothing qualifies.
    */
   Entity lastTarget = null;
   private boolean autoAvailable;
   public boolean ready;
   public static boolean paused2;
   public static int globalCounter;
   public static final Font defaultFont = smallFont;
   public static final int fontHeight = defaultFont.getHeight();
   Protocol connection;
   GameData world;
   public static UiSprites painter;
   public static Graphics graphics;
   Image backgroundImage;
   public static int state;
   public int pendingAction;
   public static int screenWidth;
   public static int screenHeight;
   public boolean busy;
   public boolean hasTeam;
   public String saveName;
   public struct.Slot[] slots;
   public static Image emptyIcon = null;
   public StringBuffer textBuffer;
   public Image background;
   public short[] actionCodes;
   public boolean needsRedraw;
   private int battlePhase2;
   private boolean dialogOpen;
   /**
    * Together with dirDy, gives the tile step for each of eight directions: index 0 is dy -1 and
    * the steps go clockwise, so index 2 is (1, 0) and index 4 is (0, 1).
    */
   static final int[] dirDx = new int[]{0, 1, 1, 1, 0, -1, -1, -1};
   static final int[] dirDy = new int[]{-1, -1, 0, 1, 1, 1, 0, -1};
   public int amountIndex;
   public int amount;
   /**
    * Bank menu row, clamped to 0..2 (two money rows and a return row).
    */
   public int bankCursor;
   public int coins;
   public boolean inputMode;
   public String accountName;
   public String altName;
   /**
    * Indexed by activeSlot - 1; column 0 holds the action id that chaseTarget uses when slot 0 is
    * not active.
    */
   short[][] actionTable;
   long lastActionTime;
   boolean cursorVisible;
   int cursorTileX;
   int cursorTileY;
   public int activeSlot;
   public ListView chatMenu;
   public TextWrapper chatInput = new TextWrapper(16);
   public TextWrapper chatMessage = new TextWrapper(32);
   /**
    * Together with lastIndex, remembers the locked target: its timerQ value and its sprite index.
    * A lastFlash of 0 means no target is locked.
    */
   long lastFlash;
   int lastIndex;
   /**
    * Four rotating popup slots, each with a start time, up to eight decimal digits, a digit count
    * and a vertical position.
    */
   struct.DamagePopup[] damagePopups = new struct.DamagePopup[4];

   /**
    * The confirm keys (100 or 16776965) act on the highlighted row. Row 0 enters amount input
    * seeded with coins, row 1 seeds it with the bank balance, and row 2 returns to state 5. A zero
    * balance shows a message instead of entering input. Unknown keys only clear needsRedraw, and
    * the method always returns true, so every key counts as handled.
    */
   private boolean handleBankKey(int key) {
      switch(key) {
      case 100:
      case 16776965:
         switch(this.bankCursor) {
         case 0:
            if (this.coins > 0) {
               this.inputMode = true;
               this.amount = this.coins;
               this.amountIndex = 0;
               break;
            }

            this.showMessage("\u4f60\u7684\u94b1\u4e0d\u591f\uff01");
            break;
         case 1:
            if (this.world.player.bankGold > 0L) {
               this.inputMode = true;
               this.amount = (int)this.world.player.bankGold;
               this.amountIndex = 0;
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
         this.needsRedraw = false;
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
         painter.drawNumber(graphics, labelX + 10, 29, this.coins);
         labelX = 11 + defaultFont.stringWidth("\u73b0\u91d1");
         painter.drawFrame(graphics, 12, labelX, 29 + fontHeight);
         painter.drawNumber(graphics, labelX + 10, 29 + fontHeight, (int)this.world.player.bankGold);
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
         this.chatMenu = new ListView(bounds, 32);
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
      this.battleMode = true;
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
         case 50:
         case 16776961:
            this.chatMenu.moveUp();
            return true;
         case 53:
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
                     return true;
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
         case 56:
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
      this.previousChatActive = this.autoMode;
      if (!this.autoMode) {
         this.autoMode = true;
      }

      FunDoMIDlet.setScreen(this.chatDialog);
      this.dialogOpen = true;
   }

   /**
    * Clearing ready and battleMode together with dropping the list means the next buildChatMenu
    * starts with an empty list rather than adding to the old items.
    */
   public final void closeChatMenu() {
      this.ready = false;
      this.battleMode = false;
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
      this.dialogOpen = false;
      this.autoMode = this.previousChatActive;
      if (this.chatDialog != null) {
         this.chatDialog = null;
      }

      this.chatInput.setChar(0, 0);
      this.chatMessage.setChar(0, 0);
   }

   // replaces protocol separator characters (and, for level >= 1, also '!', '*', '#') with '_'
   final void sanitizeText(TextWrapper text, int level) {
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
            exts.GameConfig.serverUrl = (input = new DataInputStream(byteStream)).readUTF();
            exts.GameConfig.language = input.readUTF();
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
         (output = new DataOutputStream(byteStream)).writeUTF(exts.GameConfig.serverUrl);
         output.writeUTF(exts.GameConfig.language);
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
    * Within one tile on both axes it calls updateMovement(false); otherwise it steps toward the
    * target.
    */
   final void pickNearestTarget() {
      int bestDistance = 100000;
      int bestIndex = 0;
      long bestId = 0L;
      if (!this.busy) {
         // A locked target that has become invisible is forgotten before the scan, so it cannot
         // win the comparison below.
         if (this.lastFlash != 0L && !this.world.sprites[this.lastIndex].visibleFlag) {
            this.lastFlash = 0L;
            this.lastIndex = 0;
         }

         int index;
         for(index = 1; index < 254; ++index) {
            if (this.world.sprites[index].visibleFlag && this.world.sprites[index].state >= 3) {
               int distance;
               if ((distance = GameUtil.abs(this.world.sprites[0].startX - this.world.sprites[index].startX) + GameUtil.abs(this.world.sprites[0].startY - this.world.sprites[index].startY)) < bestDistance) {
                  bestDistance = distance;
                  bestIndex = index;
                  bestId = this.world.sprites[index].timerQ;
                  if (bestDistance <= 2) {
                     break;
                  }
               }
            }
         }

         // bestId comes from timerQ, and 0 means no candidate, so the player just steps in the
         // facing direction and the chase target is cleared.
         if (bestId == 0L) {
            this.connection.tryMove((byte)this.world.player.facing);
            this.lastTarget = null;
         } else {
            if (bestId != this.lastFlash) {
               if (this.lastFlash != 0L) {
                  index = this.lastIndex;
                  int currentDistance;
                  if ((currentDistance = GameUtil.abs(this.world.sprites[0].startX - this.world.sprites[index].startX) + GameUtil.abs(this.world.sprites[0].startY - this.world.sprites[index].startY)) > bestDistance) {
                     this.lastFlash = bestId;
                     this.lastIndex = bestIndex;
                  }
               } else {
                  this.lastFlash = bestId;
                  this.lastIndex = bestIndex;
               }
            }

            this.lastTarget = this.world.sprites[this.lastIndex];
            byte direction = getDirection(this.world.sprites[0].startX, this.world.sprites[0].startY, this.world.sprites[this.lastIndex].startX, this.world.sprites[this.lastIndex].startY);
            if (GameUtil.abs(this.world.sprites[0].startX - this.world.sprites[this.lastIndex].startX) < 2 && GameUtil.abs(this.world.sprites[0].startY - this.world.sprites[this.lastIndex].startY) < 2) {
               this.updateMovement(false);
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
            if (!this.tryMoveOrAttack(actionId, this.lastTarget.startX, this.lastTarget.startY, (short)direction)) {
               if (GameUtil.abs(this.world.player.startX - this.lastTarget.startX) < 2 && GameUtil.abs(this.world.player.startY - this.lastTarget.startY) < 2) {
                  this.tryMoveOrAttack(actionId, this.world.player.startX + dirDx[direction], this.world.player.startY + dirDy[direction], (short)direction);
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
         if (this.world.player.stats.max > 16777216L) {
            shift = 16;
         } else if (this.world.player.stats.max > 65536L) {
            shift = 8;
         }

         Math.min(32L, (this.world.player.stats.current >> shift) * 32L / Math.max(1L, this.world.player.stats.max >> shift));
      }

   }

   /**
    * Sets the battle phase to 5, rebuilds menu 3 and asks for a repaint.
    */
   public final void enterBattle() {
      this.battlePhase2 = 5;
      this.buildMenu(3);
      this.needsRedraw = true;
   }

   /**
    * Does nothing without a connection. Otherwise it sends type 0 and opens the ranking screen
    * (state 11) at the first row; requestRichRank does the same with type 1.
    */
   public final void requestNormalRank() {
      if (this.connection != null) {
         this.rankType = 0;
         this.connection.sendStatus(this.rankType);
         state = 11;
         this.rankCursor = 0;
      }

   }

   public final void requestRichRank() {
      if (this.connection != null) {
         this.rankType = 1;
         this.connection.sendStatus(this.rankType);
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
      graphics.drawString(this.rankType == 0 ? "\u4fee\u884c\u699c" : "\u5bcc\u8c6a\u699c", screenWidth >> 1, 4 + defaultFont.getBaselinePosition(), 65);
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

            UiSprites.drawColoredString(graphics, line.toString(), 5, index == this.rankCursor ? rowY : rowY + 2, index == this.rankCursor ? GameUtil.DEFAULT_COLOR : 16777215, index == this.rankCursor ? Font.getFont(0, 0, 16) : defaultFont);
         }

         if (painter != null) {
            painter.drawScore(graphics, screenWidth - 47, 6, this.rankCursor + 1);
            painter.drawFrame(graphics, 3, screenWidth - 31, 6);
            painter.drawScore(graphics, screenWidth - 23, 6, 20);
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
         case 1:
            this.rankCursor = (--this.rankCursor + 20) % 20;
            break;
         case 6:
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
      this.lastTarget2 = 0;
      this.barOffset = 0;
      this.exitPending = false;
      this.taskText = null;
      this.taskSlots = new struct.TaskSlot[20];

      for(int index = 0; index < 20; ++index) {
         this.taskSlots[index] = new struct.TaskSlot();
      }

      this.forwardKey((short)3552, (byte)0);
   }

   /**
    * Rows are paged by a computed rowsPerPage, and the page shown starts at barOffset rounded down
    * to a multiple of it. The "n / total" counter shows the position only when tasks exist. An
    * overlay whose text is missing is simply turned off, so the list shows again.
    */
   private void drawTaskList() {
      this.drawBackground();
      UiSprites.drawBaselineString(graphics, "\u4efb\u52a1", screenWidth >> 1, 4, 16777215, defaultFont);
      UiSprites.drawColoredString(graphics, "\u5220\u9664\u4efb\u52a1", 6, screenHeight - 4 - fontHeight, 16777215, defaultFont);
      UiSprites.drawColoredString(graphics, "\u8fd4\u56de", screenWidth - 6 - defaultFont.stringWidth("\u8fd4\u56de"), screenHeight - 4 - fontHeight, 16777215, defaultFont);
      if (painter != null) {
         if (this.lastTarget2 > 0) {
            painter.drawScore(graphics, screenWidth - 47, 6, this.barOffset + 1);
            painter.drawFrame(graphics, 3, screenWidth - 31, 6);
         }

         painter.drawScore(graphics, screenWidth - 23, 6, this.lastTarget2);
      }

      if (this.lastTarget2 > 0) {
         int rowsPerPage = (screenWidth - 32) / fontHeight;
         int first = this.barOffset / rowsPerPage * rowsPerPage;

         for(int row = 0; row < rowsPerPage; ++row) {
            int index;
            if ((index = first + row) >= this.lastTarget2) {
               break;
            }

            if (index == this.barOffset) {
               drawFramedRect(3, 23 + row * fontHeight, screenWidth - 6, fontHeight + 4, 11360528, 16777215);
               if (painter != null) {
                  if (index != 0) {
                     painter.drawFrame(graphics, 15, screenWidth - 16, 23 + row * fontHeight + 2);
                  }

                  if (index != this.lastTarget2 - 1) {
                     painter.drawFrame(graphics, 16, screenWidth - 16, 23 + row * fontHeight + (fontHeight - 3));
                  }
               }
            }

            if (this.taskSlots[index].text != null) {
               UiSprites.drawColoredString(graphics, this.taskSlots[index].text, 8, (index == this.barOffset ? 23 : 25) + row * fontHeight, index == this.barOffset ? 16711680 : 16777215, index == this.barOffset ? Font.getFont(0, 0, 16) : defaultFont);
            }
         }
      }

      if (this.exitPending) {
         if (this.taskText != null) {
            drawFramedRect(6, 6, screenWidth - 12, screenHeight - 12, 16777215, 0);

            for(int line = 0; line < this.taskText.length; ++line) {
               if (this.taskText[line] != null && painter != null) {
                  UiSprites.drawColoredString(graphics, this.taskText[line], 10, 10 + line * fontHeight, 0, defaultFont);
               }
            }
         } else {
            this.exitPending = false;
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
         if (this.exitPending) {
            this.exitPending = false;
         } else if (this.taskSlots[this.barOffset].id != 0L) {
            this.connection.sendValue((short)3553, (int)this.taskSlots[this.barOffset].id);
         }
         break;
      case 16776961:
         if (this.exitPending) {
            this.taskTextScroll = this.taskTextScroll > 0 ? this.taskTextScroll - 1 : 0;
            break;
         } else if (this.lastTarget2 > 0) {
            this.barOffset = (--this.barOffset + this.lastTarget2) % this.lastTarget2;
            break;
         }
         break;
      case 16776962:
         if (!this.exitPending && this.lastTarget2 > 0) {
            this.barOffset = ++this.barOffset % this.lastTarget2;
            break;
         }
         break;
      case 16776976:
         if (this.exitPending) {
            this.exitPending = false;
         } else if (this.taskSlots[this.barOffset].id != 0L) {
            this.connection.sendValue((short)3554, (int)this.taskSlots[this.barOffset].id);
         }
         break;
      case 16776977:
      case 16776978:
         if (this.exitPending) {
            this.exitPending = false;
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
    * hidden, because lastTarget2 bounds the list.
    */
   public final void loadTaskList(byte[] data, int length) {
      if (data != null && length > 0) {
         TextWrapper text;
         TextWrapper[] parts;
         int count = (parts = (text = new TextWrapper(data, 0, length - 2)).split(47)).length;
         if (count > this.taskSlots.length) {
            count = this.taskSlots.length;
         }

         for(int index = 0; index < count; ++index) {
            this.taskSlots[index].id = parts[index].toLong();
            this.taskSlots[index].text = parts[index].toStringFrom(2);
         }

         this.lastTarget2 = count;
         System.gc();
      }

   }

   /**
    * Removes the "%need" placeholder, wraps the text to screenWidth - 20 and turns the overlay on;
    * a null description changes nothing.
    */
   public final void showTaskText(String description) {
      if (description != null) {
         this.taskText = TextWrapper.wrapText(TextWrapper.replace(description, "%need", ""), defaultFont, screenWidth - 20, 0);
         this.exitPending = true;
      }

   }

   /**
    * Builds the id from two bytes, low byte first, then clears the first slot with that id after
    * showing a message with its text. lastTarget2 is unchanged, so the cleared slot stays in the
    * list without text.
    */
   public final void removeTask(byte[] data, int length) {
      if (data != null && length >= 2) {
         long taskId = data[0] + (data[1] << 8);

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
}
