/*
 * Runs the game's main canvas: it draws the friend list with its name dialog, the storage-and-bag
 * screen, and the options screen, and it handles keys for those screens and for the login and
 * role-creation forms. The integer `state` chooses which screen is live, for example 21 for
 * storage, 22 for role creation, 23 for options and 25 for login, and the key handlers move
 * between them by setting it. Item moves between bag and storage are sent to the server first and
 * recorded in `pendingTransfer`; the local slots only change when the matching reply handler runs.
 * Option bits live in `configFlags`, are read from a record store, and are sent to the server when
 * they change.
 */
package engine;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
	public static boolean statusFlag;
	public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font textFont = GameCanvas.smallFont;
	/**
	 * Row height used by every list and tooltip layout below, taken from the small system font.
	 */
	public static final int lineHeight = GameCanvas.textFont.getHeight();
	public static GameCanvas instance;
	NetClient client;
	SpriteManager spriteManager;
	public static UiSprites uiSprites;
	PopupMenu popupMenu;
	public static Graphics graphics;
	static Image itemImage;
	public static int state;
	public int previousState;
	public static int screenWidth;
	public static int screenHeight;
	public boolean busy;
	public boolean waiting;
	public boolean menuOpen;
	public int selectedRole;
	private int menuSource;
	public String[] messages;
	public int bagCount;
	Item[] bagItems;
	public int bagCursor;
	Item[] equipment;
	public int transferAmount;
	/**
	 * Role slots; only indices 0 to 2 are used by the delete logic.
	 */
	struct.HeroInfo[] heroes;
	public Connection currentMusic;
	public Connection soundPlayer;
	public boolean soundOn;
	private exts.TextInput accountInput;
	private exts.TextInput passwordInput;
	/**
	 * Step of the active form, 0 to 2: the first field, the second field, then confirm.
	 */
	public int formStep;
	public String account;
	public String password;
	private byte loginMode;
	/**
	 * The single transfer in flight; its slot is 65535 when idle, which makes both "slot below
	 * 36/24" guards false.
	 */
	struct.MapData pendingTransfer;
	public String storedCode;
	struct.DamageNumber[] damageNumbers;
	boolean damageVisible;
	private boolean optionBit4;
	private boolean optionBit5;
	struct.SkillEffect[] skillEffects;
	public int skillCount;
	public ListView listView;
	FriendList friendList;
	boolean friendScreenOn;
	boolean nameDialogOpen;
	String inputText;
	private byte roleOption;
	public String roleName;
	public int deletingRole;
	private boolean storageFocused;
	public boolean showDetail;
	public int storageCursor;
	public int storageCount;
	public Item[] storageItems;
	private long savedConfig;
	/**
	 * Option bits, one per entry across option pages; bit 3 drives sound and bits 4 and 5 drive
	 * `optionBit4` and `optionBit5`.
	 */
	public long configFlags;
	private int configPage;
	private int configCursor;
	public boolean loading;
	public static final String[] configLabels;

	private void drawNameEditor() {
		if (!friendScreenOn) {
			// Draws nothing unless the friend screen has been turned on by its key handler.
			return;
		}
		int h = lineHeight;
		if (uiSprites != null) {
			uiSprites.fillTiled(graphics, 0, 0, screenWidth, screenHeight);
			uiSprites.drawBorderedPanel(graphics, 0, 0, screenWidth, screenHeight);
		}
		int j = friendList.selected;
		// Number of rows that fit between the title area and the footer text.
		int list = (screenHeight - 54) / h;
		int k;
		// Keeps the selection near the middle once it passes half a page, e.g. height 208 and row
		// 14 give 11 rows, and selection 8 gives a first row of 4 and a last row of 14.
		if (friendList.selected > (list >> 1)) {
			k = ((friendList.selected - (list >> 1)) + 1);
		} else {
			k = 0;
		}
		int m = (friendList.selected + (list >> 1)) + 1;
		// The list holds 32 entries, so the last drawn index is capped at 32 and the loop below
		// also skips index 32.
		if (m > 32) {
			m = 32;
		} else {
			if (friendList.selected > (list >> 1)) {
				m = ((friendList.selected + (list >> 1)) + 1);
			} else {
				m = list;
			}
		}
		for (int i1 = k; i1 <= m; i1++) {
			if (i1 < 32) {
				int y = 25 + (i1 - k) * h;
				if (i1 == j) {
					drawFramedRect(3, y - 2, screenWidth - 6, h + 4, 11360528, 16777215);
					if (uiSprites != null) {
						// The two scroll frames are left off at the very first and last entries,
						// where no scrolling is possible in that direction.
						if (i1 != 0) {
							uiSprites.drawFrame(graphics, 15, screenWidth - 16, y);
						}
						if (i1 != 31) {
							uiSprites.drawFrame(graphics, 16, screenWidth - 16, y + h - 5);
						}
					}
				}
				int textColor;
				// Entries with a zero player id get a different text colour from entries with a
				// known id.
				if (friendList.entries[i1].playerId == 0L) {
					textColor = 255;
				} else {
					textColor = 16711680;
				}
				if (friendList.entries[i1].name != null) {
					UiSprites.drawColoredString(graphics, friendList.entries[i1].name, 7, y, textColor, textFont);
				}
			}
		}
		UiSprites.drawColoredString(graphics, "输入名字", 8, screenHeight - 6 - h, 16711680, textFont);
		// The input dialog is drawn over the list, centred, 120 wide and three rows plus padding
		// tall.
		if (nameDialogOpen) {
			int boxHeight = h * 3 + 16;
			int y = screenHeight - boxHeight >> 1;
			int x;
			drawFramedRect(x = screenWidth - 120 >> 1, y, 120, boxHeight, 0, 16777215);
			UiSprites.drawBaselineString(graphics, "输入名字", screenWidth >> 1, y + 2, 16711680, textFont);
			drawFramedRect(x + 4, y + 2 + h, 112, h + 4, 16777215, -1);
			if (inputText != null) {
				UiSprites.drawColoredString(graphics, inputText, x + 6, y + 4 + h, 255, textFont);
			}
			UiSprites.drawBaselineString(graphics, "编辑 确定 取消", screenWidth >> 1, y + boxHeight - h, 16711680, textFont);
		}
	}

	private boolean handleFriendKey(int key) {
		// While the name dialog is open it takes every key, so the list below never sees them.
		if (nameDialogOpen) {
			switch (key) {
			case 16776965:
				// Reports whether the add worked, then falls through to the close case so the
				// dialog shuts either way.
				showMessage(friendList.addFriend(inputText) ? "添加好友成功" : "添加好友失败");
				// closes the dialog as well
			case 16776977:
			case 16776978:
				nameDialogOpen = false;
				break;
			case 16776976:
				if (inputText == null) {
					inputText = "";
				}
				InputDialog inputDialog;
				// Opens the text editor with a 32-character limit, mode 1, and hands it this
				// canvas; empty text is used instead of null.
				FunDoMIDlet.show(inputDialog = new InputDialog(inputText, 32, this, (byte) 1));
				break;
			default:
				break;
			}
			return true;
		}
		if (friendList != null) {
			if (menuOpen) {
				return popupMenu.handleKey(key);
			}
			switch (key) {
			case 100:
			case 16776965:
				// The action menu only opens for a slot that has a name.
				if (friendList.entries[friendList.selected].name != null) {
					menuSource = 2;
					buildMenu(3);
					menuOpen = true;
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
		friendScreenOn = false;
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
					if (accountInput != null) {
						accountInput.deleteChar();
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
					InputDialog inputDialog;
					FunDoMIDlet.show(inputDialog = new InputDialog(roleName, 16, this, (byte) 2));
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
				state = previousState;
				selectedRole = 0;
				if (accountInput != null) {
					accountInput = null;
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
					account = accountInput.getText().toString();
					if ((account != null) && (account.length() > 0)) {
						// Login mode 0 reuses `password` with a 6-character limit; other modes
						// prefill `storedCode` with a 16-character limit.
						if (loginMode == 0) {
							passwordInput = new exts.TextInput(6, password, (byte) 1, false);
						} else {
							passwordInput = new exts.TextInput(16, storedCode, (byte) 1, false);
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
					if (loginMode == 0) {
						startLogin(account, password, true, true);
						return;
					}
					startLogin(account, password, true, false);
					return;
				}
				// On the role form, step 2 creates the role with `roleOption` passed twice, waits
				// one second, then logs in under the new name.
				state = 2;

				client.createRole(roleName, roleOption, roleOption);

				delay(1000L);

				client.login(roleName);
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
					if (accountInput != null) {
						accountInput.pressKey(key);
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
					InputDialog inputDialog;
					FunDoMIDlet.show(inputDialog = new InputDialog(roleName, 16, this, (byte) 2));
					return;
				}
				if (formStep == 1) {
					if (key == 52) {
						roleOption = ((byte) (((--roleOption + 2) % 2)));
						return;
					}
					if (key == 54) {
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
		// is pending (`deletingRole` is 255).
		if (selectedRole < 3) {
			if (heroes[selectedRole].status == 0) {
				if (deletingRole == 255) {
					StringBuffer sb;
					(sb = new StringBuffer()).append("删除角色").append(heroes[selectedRole].name).append("？");
					showDialog(sb.toString(), (byte) 3, (byte) 1, -1, screenWidth);
				}
			}
		}
	}

	public final void onDeleteRoleResult(byte result) {
		// A result of 0 is a failure and leaves `deletingRole` untouched.
		if (!((result != 0))) {
			showDialog("删除角色失败！", (byte) 2, (byte) -1, -1, 128);
		} else {
			showDialog("删除角色成功！", (byte) 2, (byte) -1, -1, 128);
			// On success the slot is emptied and `deletingRole` goes back to 255 so another delete
			// can be asked for.
			if (deletingRole < 3) {
				heroes[deletingRole].status = 0;
				heroes[deletingRole] = null;
				deletingRole = 255;
			}
		}
	}

	public final void setRoleName(String roleName) {
		// Null leaves the current role name as it was.
		if (roleName != null) {
			this.roleName = roleName;
		}
	}

	public final void openBag() {
		// Enters the storage screen and sends request 85; the storage contents come later through
		// `parseBagItems`.
		state = 21;
		sendRequest((short) 85, (byte) 0);
		storageFocused = true;
		// The 24 storage slots are created once and then reused; `parseBagItems` clears them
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
		bagCursor = 0;
		storageCursor = 0;
		showDetail = false;
	}

	private void drawBag() {
		getCharWidth(textFont);
		int charHeight = lineHeight;
		drawBackground();
		int x = screenWidth - 120 >> 1;
		// Both grids are 6 by 2; only the focused grid gets a cursor index, the other gets -1.
		drawSlotGrid(x, 13, Colors.packRgb(0, 30, 0), Colors.packRgb(176, 255, 14), storageFocused ? storageCursor : -1);
		drawSlotGrid(x, 66, Colors.packRgb(215, 157, 98), Colors.packRgb(176, 88, 14), storageFocused ? -1 : bagCursor);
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

		if (uiSprites != null) {
			uiSprites.drawScore(graphics, x + 92, 6, tabNum);
			uiSprites.drawFrame(graphics, 3, x + 101, 7);
			uiSprites.drawScore(graphics, x + 108, 6, 2);
		}

		for (int i2 = 0; i2 < 12; i2++) {
			if (i2 + offset < 24) {
				if (storageItems[i2 + offset].hasItem()) {
					// Slot i is drawn at column i % 6 and row (i / 6) & 1, 20 pixels apart, e.g.
					// displayed slot 8 at column 2, row 1.
					storageItems[i2 + offset].draw(graphics,
									 itemImage, x + 2 + i2 % 6 * 20, 15 + (i2 / 6 & 0x1) * 20);
					// Items of type 69 also show their count, taken from data[1].
					if (storageItems[i2 + offset].data[0] == 69) {
						if (uiSprites != null) {
							uiSprites.drawScore(graphics, x + i2 % 6 * 20 - 1, 15 + (i2 / 6 & 0x3) * 20, storageItems[i2 + offset].data[1]);
						}
					}
				}
			}
		}

		// The bag shows 12 of its 36 slots on one of three pages, e.g. cursor 30 shows page 3 from
		// slot 24.
		if (bagCursor > 23) {
			offset = 24;
			tabNum = 3;
		} else if (bagCursor > 11) {
			offset = 12;
			tabNum = 2;
		} else {
			offset = 0;
			tabNum = 1;
		}
		if (uiSprites != null) {
			uiSprites.drawScore(graphics, x + 92, 107, tabNum);
			uiSprites.drawFrame(graphics, 3, x + 101, 108);
			uiSprites.drawScore(graphics, x + 108, 107, 3);
			uiSprites.drawScore(graphics, 35, 59, bagCount);
			uiSprites.drawScore(graphics, 35, 6, storageCount);
		}
		UiSprites.drawColoredString(graphics, "仓库", 6, 4, 16777215, textFont);
		UiSprites.drawColoredString(graphics, "背包", 6, 56, 16777215, textFont);
		for (int i1 = 0; i1 < 12; i1++) {
			if (i1 + offset < 36) {
				if (bagItems[i1 + offset].data[0] != 0) {
					bagItems[i1 + offset].draw(graphics,
									 itemImage, x + 2 + i1 % 6 * 20, 68 + (i1 / 6 & 0x1) * 20);
					if (bagItems[i1 + offset].data[0] == 69) {
						if (uiSprites != null) {
							uiSprites.drawScore(graphics, x + i1 % 6 * 20 - 1, 68 + (i1 / 6 & 0x3) * 20, bagItems[i1 + offset].data[1]);
						}
					} else if (bagItems[i1 + offset].data[0] != 71) {
						if (isEquipped(i1 + offset)) {
							uiSprites.drawLetter(graphics, x + 14 + i1 % 6 * 20, 78 + (i1 / 6 & 0x1) * 20, 'E');
						}
					}
				}
			}
		}

		if (storageCursor > 11) {
			uiSprites.drawFrame(graphics, 15, x + 113, 13);
		}
		if (storageCursor < 12) {
			uiSprites.drawFrame(graphics, 16, x + 113, 48);
		}
		if (bagCursor > 11) {
			uiSprites.drawFrame(graphics, 15, x + 113, 66);
		}
		if (bagCursor < 24) {
			uiSprites.drawFrame(graphics, 16, x + 113, 101);
		}
		if (storageFocused) {
			int i3 = x + storageCursor % 6 * 20 + 4;
			int i4 = 23 + (storageCursor / 6 & 0x1) * 20;
			uiSprites.drawArrowRight(graphics, i3 + 6 + 4, i4 + 2);
			if ((storageItems[storageCursor] != null) && (storageItems[storageCursor].name != null)) {
				int i5 = textFont.stringWidth(storageItems[storageCursor].name) + 4;
				// The name tooltip is moved left so it ends at the screen edge, and placed above
				// the cursor when it would pass the bottom.
				if (i3 + i5 > screenWidth) {
					i3 = screenWidth - i5;
				}
				if (i4 + charHeight + 14 > screenHeight) {
					i4 = screenHeight - charHeight - 4;
				} else {
					i4 += 10;
				}
				drawFramedRect(i3 + 6, i4 + 6, i5, charHeight + 4, Colors.packRgb(32, 32, 64), 0);
				drawItemName(i3 + 8, i4 + 8, storageItems[storageCursor]);
			}
		} else {
			int i3 = x + bagCursor % 6 * 20 + 4;
			int i4 = 76 + (bagCursor / 6 & 0x1) * 20;
			uiSprites.drawArrowRight(graphics, i3 + 6 + 4, i4 + 2);
			if ((bagItems[bagCursor] != null) && (bagItems[bagCursor].name != null)) {
				int i5 = textFont.stringWidth(bagItems[bagCursor].name) + 4;
				if (i3 + i5 > screenWidth) {
					i3 = screenWidth - i5;
				}
				if (i4 + charHeight + 14 > screenHeight) {
					i4 = screenHeight - charHeight - 4;
				} else {
					i4 += 10;
				}
				drawItemName(i3 + 8, i4 + 8, bagItems[bagCursor]);
			}
		}
		if (showDetail) {
			// The detail panel shows the item under whichever cursor has focus.
			drawItemDetail(6, screenHeight - 41 + 1, storageFocused ? storageItems[storageCursor] : bagItems[bagCursor], true, false);
		}
	}

	// asks the server to move a bag slot into storage
	final void moveToStorage(int slot) {
		// Refuses a new move while a bag-to-storage transfer (slot below 36) is younger than 10
		// seconds.
		byte[] request = new byte[12];
		long currentTimeMillis = System.currentTimeMillis();
		if ((pendingTransfer.slot < 36) && ((currentTimeMillis - pendingTransfer.time) < 10000L)) {
			return;
		}
		if (slot > 35) {
			return;
		}
		if (bagItems[slot].data[0] == 0) {
			return;
		}
		byte amount = 0;
		// Only a type-69 stack can move part of itself, and only for an amount from 1 to 99; any
		// other case sends 0.
		if ((bagItems[slot].data[0] == 69) && (transferAmount > 0) && (transferAmount < 100)) {
			amount = (byte) transferAmount;
		}
		bagItems[slot].buildMoveRequest(request, amount);
		// A zero first byte means no request was built, so nothing is recorded or sent.
		if (request[0] != 0) {
			pendingTransfer.time = System.currentTimeMillis();
			pendingTransfer.slot = slot;
			pendingTransfer.amount = amount;
			pendingTransfer.direction = 0;
			// Opcode 1016 marks this as a store move, so only `applyStoreReply` acts on the reply.
			pendingTransfer.opcode = 1016;
			client.sendStoreRequest(request);
		}
	}

	// asks the server to move a storage slot into the bag
	final void moveToBag(int slot) {
		byte[] request = new byte[12];
		long currentTimeMillis = System.currentTimeMillis();
		// Same 10-second guard as the store move, here keyed on a storage slot below 24.
		if ((pendingTransfer.slot < 24) && ((currentTimeMillis - pendingTransfer.time) < 10000L)) {
			return;
		}
		if (slot > 23) {
			return;
		}
		if (storageItems[slot].data[0] == 0) {
			return;
		}
		byte amount = 0;
		if ((storageItems[slot].data[0] == 69) && (transferAmount > 0) && (transferAmount < 100)) {
			amount = (byte) transferAmount;
		}
		storageItems[slot].buildMoveRequest(request, amount);
		if (request[0] != 0) {
			pendingTransfer.time = System.currentTimeMillis();
			pendingTransfer.slot = slot;
			pendingTransfer.amount = amount;
			pendingTransfer.direction = 1;
			// Opcode 1017 marks this as a take move, so only `applyBagReply` acts on the reply.
			pendingTransfer.opcode = 1017;

			client.sendTakeRequest(request);
		}
	}

	final void applyStoreReply() {
		// Ignores the reply unless the pending move is a store move.
		if (pendingTransfer.opcode != 1016) {
			return;
		}
		// Also does nothing but reset when storage already has 24 items.
		if ((pendingTransfer.slot < 36) && (storageCount < 24)) {
			int n2;
			// Finds the first empty storage slot; 24 means none.
			for (n2 = 0; (n2 < 24) && (storageItems[n2].data[0] != 0); ++n2) {
			}
			if (n2 < 24) {
				byte count = bagItems[pendingTransfer.slot].data[1];
				// Splits a type-69 stack when fewer than its count were moved, e.g. 3 from 10
				// leaves 7 in the bag and a copy with 3 in storage.
				if ((bagItems[pendingTransfer.slot].data[0] == 69) && (pendingTransfer.amount < count)) {
					// only part of the stack moves
					storageItems[n2].load(bagItems[pendingTransfer.slot].data, 0, 52);
					storageItems[n2].data[1] = (byte) pendingTransfer.amount;
					bagItems[pendingTransfer.slot].data[1] -= (byte) pendingTransfer.amount;
					storageCount++;
					storageCursor = n2;
				} else {
					storageItems[n2].load(bagItems[pendingTransfer.slot].data, 0, 52);
					bagItems[pendingTransfer.slot].clear();
					storageCount++;
					bagCount--;
					storageCursor = n2;
				}
			}
		}
		// Always ends by resetting the pending move, so the 10-second guard in `moveToStorage` no
		// longer applies.
		pendingTransfer.time = 0L;
		pendingTransfer.slot = 65535;
		pendingTransfer.opcode = 0;
		pendingTransfer.direction = 0;
		pendingTransfer.amount = 0;
	}

	final void applyBagReply() {
		// Ignores the reply unless the pending move is a take move.
		if (pendingTransfer.opcode != 1017) {
			return;
		}
		// Bag has 36 slots, so a full bag only resets the pending move.
		if ((pendingTransfer.slot < 24) && (bagCount < 36)) {
			int n2;
			for (n2 = 0; (n2 < 36) && (bagItems[n2].data[0] != 0); ++n2) {
			}
			if (n2 < 36) {
				byte count = storageItems[pendingTransfer.slot].data[1];
				// Splits a type-69 stack the same way as a store, here leaving the rest in
				// storage.
				if ((storageItems[pendingTransfer.slot].data[0] == 69) && (pendingTransfer.amount < count)) {
					// only part of the stack moves
					bagItems[n2].load(storageItems[pendingTransfer.slot].data, 0, 52);
					bagItems[n2].data[1] = (byte) pendingTransfer.amount;
					storageItems[pendingTransfer.slot].data[1] -= (byte) pendingTransfer.amount;
					bagCount++;
					bagCursor = n2;
				} else {
					bagItems[n2].load(storageItems[pendingTransfer.slot].data, 0, 52);
					storageItems[pendingTransfer.slot].clear();
					storageCount--;
					bagCount++;
					bagCursor = n2;
				}
			}
		}
		// Resets the pending move so `moveToBag` can send again at once.
		pendingTransfer.time = 0L;
		pendingTransfer.slot = 65535;
		pendingTransfer.opcode = 0;
		pendingTransfer.direction = 0;
		pendingTransfer.amount = 0;
	}

	/**
	 * Refills the 24 storage slots from a reply buffer, reading records from offset n up to end
	 * index n2.
	 */
	final void parseBagItems(int count, final byte[] array, int n, final int n2) {
		int n3 = n;
		// Does nothing until `openBag` has created the slots.
		if (storageItems == null) {
			return;
		}
		for (int n4 = 0; n4 < 24; ++n4) {
			storageItems[n4].clear();
		}
		// At most 24 records are read, whatever count the reply claims.
		storageCount = Math.min(24, count);
		if (count == 0) {
			return;
		}
		for (int n5 = 0; n5 < storageCount; ++n5) {
			// The first byte of each record sets its size: 52 bytes for the listed equipment
			// types, 36 for 69 and 40 for 71.
			switch (array[n3]) {
			case 65:
			case 66:
			case 67:
			case 68:
			case 72:
			case 78:
			case 82:
				// A record that would run past the end, or an unknown type byte, stops parsing and
				// leaves later slots cleared.
				if (n3 + 52 > n2) {
					return;
				}
				// For these types only the first 50 of the 52 bytes are loaded.
				storageItems[n5].load(array, n3, 50);
				n3 += 52;
				break;
			case 69:
				if (n3 + 36 > n2) {
					return;
				}
				storageItems[n5].load(array, n3, 36);
				n3 += 36;
				break;
			case 71:
				if (n3 + 40 > n2) {
					return;
				}
				storageItems[n5].load(array, n3, 40);
				n3 += 40;
				break;
			default:
				return;
			}
		}
	}

	private boolean handleBagKey(int n) {
		// An open detail panel is closed by any key but 16776977; key 16776978 is used up just
		// closing it.
		if (showDetail && n != 16776977) {
			showDetail = false;
			if (n == 16776978) {
				return true;
			}
		}
		if (menuOpen) {
			if (popupMenu != null) {
				// An open menu gets the key; a menu flag with no menu is just cleared.
				return popupMenu.handleKey(n);
			}
			menuOpen = false;
		}
		switch (n) {
		case 42:
		case 16776976:
			toggleBagFocus();
			break;
		case 16776961:
			if (storageFocused) {
				storageCursor = ((storageCursor > 5) ? (storageCursor - 6) : storageCursor);
				break;
			}
			// Moving up from the top bag row moves focus to the storage grid.
			if (bagCursor < 6) {
				toggleBagFocus();
				break;
			}
			bagCursor = ((bagCursor > 5) ? (bagCursor - 6) : bagCursor);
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
			bagCursor = ((bagCursor < 30) ? (bagCursor + 6) : bagCursor);
			break;
		case 16776963:
			menuOpen = false;
			if (storageFocused) {
				// Left and right moves stay within 0 to 23 for storage and 0 to 35 for the bag.
				storageCursor = ((storageCursor > 0) ? (storageCursor - 1) : storageCursor);
				break;
			}
			bagCursor = ((bagCursor > 0) ? (bagCursor - 1) : bagCursor);
			break;
		case 16776964:
			menuOpen = false;
			if (storageFocused) {
				storageCursor = ((storageCursor < 23) ? (storageCursor + 1) : storageCursor);
				break;
			}
			bagCursor = ((bagCursor < 35) ? (bagCursor + 1) : bagCursor);
			break;
		case 16776965:
			menuOpen = true;
			popupMenu.selected = 0;
			break;
		case 16776977:
		case 16776978:
			// These keys leave the storage screen for state 5.
			state = 5;
			break;
		default:
			menuOpen = false;
			break;
		}
		return true;
	}

	private void toggleBagFocus() {
		// Rebuilds the action menu to match the new focus, 11 for storage and 51 for the bag, and
		// closes any open menu.
		storageFocused = !storageFocused;
		menuOpen = false;
		if (storageFocused) {
			buildMenu(11);
			return;
		}
		buildMenu(51);
	}

	private void loadConfigflags() {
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
		soundOn = ((configFlags & 0x8L) > 0L);
		optionBit4 = ((configFlags & 0x10L) > 0L);
		optionBit5 = ((configFlags & 0x20L) > 0L);
	}

	public final void openConfig() {
		state = 23;
		// Keeps the value from before loading so the exit key can tell whether anything changed.
		savedConfig = configFlags;
		loadConfigflags();
		configPage = 0;
	}

	private void drawConfig() {
		drawBackground();
		UiSprites.drawBaselineString(graphics, "配置", screenWidth >> 1, 4, 16777215, textFont);
		int n3 = configLabels.length;
		for (int i = 0; i < n3; ++i) {
			// Each page covers four bits, so the bit for row i is i + page * 4.
			int n = i + (configPage << 2);
			int n2 = 25 + (lineHeight + 4) * i;
			if (i == configCursor) {
				drawFramedRect(3, n2 - 2, screenWidth - 6, lineHeight + 4, 11360528, 16777215);
			}
			drawFramedRect(7, n2, 12, 12, -1, 16777215);
			// A set bit draws the check frame in that row's box.
			if ((configFlags >> n & 1L) > 0L) {
				if (uiSprites != null) {
					uiSprites.drawFrame(graphics, 4, 8, n2 + 3);
				}
			}

			UiSprites.drawColoredString(graphics, configLabels[i], 8 + 13, n2, 16777215, textFont);
		}
	}

	private boolean handleConfigKey(int n) {
		int length = configLabels.length;
		switch (n) {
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
			int n2 = 1 << bit;
			int n3 = (int) (configFlags & n2);
			// Bit 2 cannot be switched on before level 8; switching it off is always allowed.
			if (bit == 2 && n3 == 0 && spriteManager.player.attributes.level < 8) {
				showMessage("8级前不能开PK模式");
				return true;
			}
			final int n4 = ~n3;
			int n5;
			// A set bit is cleared and a clear bit is set, all other bits staying as they were.
			if (n3 > 0) {
				n5 = 0;
			} else {
				n5 = n2;
			}
			configFlags = (configFlags & n4 | n5);
			return true;
		}
		case 16776977:
		case 16776978:
			// Only a changed value is saved, applied to the sound flags, and sent to the server
			// with code 3640.
			if (savedConfig != configFlags) {
				saveConfig();
				optionBit4 = ((configFlags & 0x10L) > 0L);
				optionBit5 = ((configFlags & 0x20L) > 0L);
				soundOn = ((configFlags & 0x8L) > 0L);
				if (soundOn) {
					// Turning sound on creates the player once and sets state 0; turning it off
					// sets state 2 and drops the player.
					if (soundPlayer == null) {
						soundPlayer = new Connection("/8f.MID");
					}
					soundPlayer.setState((byte) 0);
				} else if (soundPlayer != null) {
					soundPlayer.setState((byte) 2);
					soundPlayer = null;
				}
				client.sendLong((short) 3640, configFlags);
				// Any current music is stopped and dropped after a change.
				if (currentMusic != null) {
					currentMusic.setState((byte) 2);
					currentMusic = null;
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
}
