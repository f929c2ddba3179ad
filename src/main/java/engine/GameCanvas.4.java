/*
 * Main game canvas of a MIDP client that turns key presses into menu moves, login steps, role
 * choice and in-world actions. The static state value and a set of boolean mode flags decide which
 * handler gets a key. The title menu either opens a text input or starts a socket thread that
 * sends the screen size and fills lines from the reply. tryLogin stores the account and hands off
 * to a GameConnection, and handleSelectKey logs in with a chosen hero. updateMovement picks a
 * target around world.player and sends facing and action requests through connection.
 */
package engine;

import exts.GameConfig;
import exts.TextInput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import struct.HeroInfo;
import struct.Packet;
import struct.Slot;

public final class GameCanvas extends Canvas implements Runnable {

	public static boolean globalFlag;
	public static int frameNo;

/**
 * a static final Font object which represent the bold font.
 */	
	public static final Font boldFont = Font.getFont(
		Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

/**
 * a static final Font object which represent the small font.
 */
	public static final Font smallFont = Font.getFont(
		Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

/**
 * a static final Font object which represent the default font.
 */	
	public static final Font defaultFont = smallFont;
	
	FunDoMIDlet midlet;	
	TileMap dialog;
	GameConnection connection;	
	World world;
	public static UiSprites painter;

	TextPanel popup;
	PopupMenu inputHandler;
	Image frameImage;
	private boolean closeRequested = false;

	/**
	 * Shared screen state for all instances; the code here sets it to 2 while connecting or
	 * logging in, 3, 25 for text input and 27 after a list choice.
	 */
	public static int state;
	/**
	 * Holds the value state had when startInput switched to 25.
	 */
	public int pendingAction;

	public static int screenWidth;
	public static int screenHeight;

	public boolean busy;
	private boolean labelVisible;
	private long labelStartTime;

	public String saveName;

	public Slot[] slots;
	public StringBuffer textBuffer;
	public short[] actionCodes;
	public boolean needsRedraw;
	/**
	 * One cursor reused by every menu; each handler wraps it by its own menu size and most
	 * transitions reset it to 0.
	 */
	public int selectedIndex;
	private int battlePhase;
	private int lineCount;
	/**
	 * Three strings per received entry: a string at index i*3, a number as text at i*3+1 and a
	 * text at i*3+2.
	 */
	public String[] lines;
	Entity lastTarget = null;

	public int frameCount;
	HeroInfo[] heroes;
	public Connection leftArrow;
	public Connection backupConnection;
	private TextInput accountField;
	private TextInput fieldB;
	public boolean needsRedraw2;
	public int focusIndex;
	public String accountName2;
	private byte inputMode2;
	private ScrollText pauseMenu;
	public long sessionId = -1L;
	private boolean shopOpen;
	private boolean dialogOpen2;
	private boolean itemMenuOpen;
	public byte direction;
	public int gold;
	public long keyHeldSince;
	public String accountName;
	public String altName;

	/**
	 * Rows searched by id in column 0; column 4 carries flags, of which updateMovement tests bit
	 * 0x2.
	 */
	short[][] actionTable;
	boolean cursorVisible;
	int cursorTileX;
	int cursorTileY;
	/**
	 * 0 selects no table row and makes the action id 254; any other value n uses actionTable[n -
	 * 1][0].
	 */
	public int activeSlot;
	private boolean battleMode;
	public int chatMode = 0;
	public ChatInput chatInput = new ChatInput(16);
	boolean exploring;
	private String cursorLabel;
	private ScrollText overlay;
	private boolean emoteVisible;
	public boolean battleOpen;
	public boolean ready;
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
					if (GameConfig.serverUrl == null || GameConfig.language == null || GameConfig.channel == null) {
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
								url.append("socket://").append("203.0.113.10").append(":").append("1108");
								try {
									socket = (SocketConnection)Connector.open(url.toString());
								}
								catch (SecurityException e) {
									// When network access is refused, the canvas is reset and
									// allowNetwork() is called. Which of the two dialogs appears
									// depends on whether currentId() is above 1.
									canvas.reset();
									GameCanvas.allowNetwork();
									if (GameCanvas.currentId() > 1) {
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
									packet.payload = new byte[4];
									packet.id = 10000;
									packet.length = 4;
									packet.payload[0] = (byte)GameCanvas.screenHeight;
									packet.payload[1] = (byte)(GameCanvas.screenHeight >> 8);
									packet.payload[2] = (byte)GameCanvas.screenWidth;
									packet.payload[3] = (byte)(GameCanvas.screenWidth >> 8);
									sender.enqueue(packet);
									// Reads packets until transferring becomes true; any id other
									// than 20000 is read and ignored.
									while (!canvas.transferring) {
										loader.load(in);
										int len = loader.data.length;
										byte[] payload = loader.data.payload;
										switch (loader.data.id) {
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
														canvas.lines[i * 3 + 0] = canvas.readString(payload, 2 + i * 46);
														canvas.lines[i * 3 + 1] = "" + (payload[2 + i * 46 + 4] | payload[2 + i * 46 + 5] << 8);
														canvas.lines[i * 3 + 2] = StringUtil.readText(payload, 8 + i * 46, 40);
													}
													// Setting this ends the read loop once a list has
													// been stored.
													canvas.transferring = true;
												}
												break;
										}
									}
								} catch (IOException e) {
									e.printStackTrace();
									// A read failure leaves transferring false and falls through
									// to the cleanup below.
									canvas.transferring = false;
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
						startInput((byte)1);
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
							url.append("socket://").append("203.0.113.10").append(":").append("1108");
							try {
								socket = (SocketConnection)Connector.open(url.toString());
							}
							catch (SecurityException e) {
								canvas.reset();
								GameCanvas.allowNetwork();
								if (GameCanvas.currentId() > 1) {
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
								packet.payload = new byte[4];
								packet.id = 10000;
								packet.length = 4;
								packet.payload[0] = (byte)GameCanvas.screenHeight;
								packet.payload[1] = (byte)(GameCanvas.screenHeight >> 8);
								packet.payload[2] = (byte)GameCanvas.screenWidth;
								packet.payload[3] = (byte)(GameCanvas.screenWidth >> 8);
								sender.enqueue(packet);
								while (!canvas.transferring) {
									loader.load(in);
									int len = loader.data.length;
									byte[] payload = loader.data.payload;
									switch (loader.data.id) {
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
													canvas.lines[i * 3 + 0] = canvas.readString(payload, 2 + i * 46);
													canvas.lines[i * 3 + 1] = "" + (payload[2 + i * 46 + 4] | payload[2 + i * 46 + 5] << 8);
													canvas.lines[i * 3 + 2] = StringUtil.readText(payload, 8 + i * 46, 40);
												}
												canvas.transferring = true;
											}
											break;
									}
								}
							} catch (IOException e) {
								e.printStackTrace();
								canvas.transferring = false;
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
			if (account.length() <= 0) {
				showMessage("\u5e10\u53f7\u4e0d\u80fd\u4e3a\u7a7a");
			}
			if (password.length() <= 0) {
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
			if (fieldB != null) {
				fieldB = null;
			}
			System.gc();
		}
	}

	/**
	 * Remembers the current state in pendingAction and enters input state 25. Mode 0 edits
	 * accountName2 with a limit of 6; any other mode edits accountName with a limit of 16.
	 */
	private void startInput(byte id) {
		pendingAction = state;
		state = 25;
		inputMode2 = id;
		if (inputMode2 == 0) {
			accountField = new TextInput(6, accountName2, (byte)0, true);
		} else {
			accountField = new TextInput(16, accountName, (byte)0, true);
		}
		accountField.setFocused(true);
		focusIndex = 0;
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
		} else if (gameAction == UP) {
			// The modulo needs lineCount above zero.
			selectedIndex = (selectedIndex + lineCount - 1) % lineCount;
		}
		else if (gameAction == DOWN) {
			selectedIndex = (selectedIndex + 1) % lineCount;
		} else if (gameAction == FIRE) {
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
					fieldB = new TextInput(16, altName, (byte)1, false);
					fieldB.setFocused(false);
					// startInput builds a new accountField from accountName, replacing the one
					// made just above; fieldB is kept.
					startInput((byte)1);
					break;
				case 1:
					state = 3;
					break;
			}
			selectedIndex = 0;
		}
	}

	/**
	 * Only key codes 16776977 and 16776978 raise needsRedraw2.
	 */
	private void setQuitFlag(int keyCode) {
		if (keyCode == 16776977 || keyCode == 16776978) {
			needsRedraw2 = true;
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
				// Login needs a connection, an index below connection.count and a hero in that
				// slot; otherwise the form is reset. frameCount records the chosen slot.
				if (connection != null && selectedIndex < connection.count &&
					heroes[selectedIndex] != null) {
					frameCount = selectedIndex;
					connection.login(heroes[frameCount].name);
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
	private void handlePauseKey(int keyCode, int gameAction) {
		switch (gameAction) {
			case UP:
				if (pauseMenu != null) {
					pauseMenu.scrollUp();
				}
				break;
			case DOWN:
			case FIRE:
				if (pauseMenu != null) {
					pauseMenu.scrollDown();
				}
				break;
		}
		switch (keyCode) {
			case 16776961:
				if (pauseMenu != null) {
					pauseMenu.scrollUp();
				}
				break;
			case 16776962:
			case 16776965:
				if (pauseMenu != null) {
					pauseMenu.scrollDown();
				}
				break;
			// Closing resets the canvas, releases the scroll text and clears the reference before
			// System.gc().
			case 16776977:
			case 16776978:
				reset();
				if (pauseMenu != null) {
					pauseMenu.release();
				}
				pauseMenu = null;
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
		if (closeRequested) {
			if (handleKey2(keyCode)) {
				return;
			}
		}
		if (exploring) {
			if (handleNameKey(keyCode)) {
				return;
			}
		}
		if (battleMode) {
			if (handleChatMenuKey(keyCode)) {
				return;
			}
		}
		if (battleOpen) {
			if (handleTeleportKey(keyCode)) {
				return;
			}
		}
		if (emoteVisible) {
			if (handleEmoteKey(keyCode)) {
				return;
			}
		}
		if (ready) {
			if (handleGameKey(keyCode)) {
				return;
			}
		}
		if (shopOpen) {
			handleMessageKey(keyCode);
			return;
		}
		if (dialogOpen2) {
			if (overlay != null && overlay.isShowing()) {
				handleDigitKey(keyCode);
				return;
			}
		}

		// While the popup is scrolling, 16776977 and 16776978 stop it and are consumed; other keys
		// fall through.
		if (popup != null && popup.dirty) {
			if (keyCode == 16776977 ||
				keyCode == 16776978) {
				popup.stopScroll();
				return;
			}
		}
		// With the menu open every key is consumed. The two close keys hide it unless busy, and
		// any other key goes to inputHandler.
		if (needsRedraw) {
			if (keyCode == 16776977 ||
				keyCode == 16776978) {
				if (busy)
				{
					return;
				} else {
					needsRedraw = false;
				}
			} else {
				if (inputHandler != null) {
					inputHandler.handleKey(keyCode);
				}
			}
			return;
		}
		// These keys open menu 3 with battlePhase 4 while busy, or 3 otherwise.
		if (keyCode == 16776977 ||
			keyCode == 16776978) {
			if (!busy)
			{
				battlePhase = 3;
				buildMenu(3);
			} else {
				battlePhase = 4;
				buildMenu(3);
			}
			needsRedraw = true;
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
					initOptions();
					break;
				case KEY_NUM0:
					autoUseItem();
					break;
				case 16776961: {
					if (cursorVisible && direction == 0) {
						// The cursor is kept within half the screen height divided by 16 of the
						// player, e.g. height 320 gives 160 >> 4 = 10 rows above.
						int limit = world.player.startY - (screenHeight >> 1 >> 4);
						cursorTileY = cursorTileY > limit ? cursorTileY - 1 : limit;
						cursorLabel = getTileText(cursorTileX, cursorTileY, 32);
					} else if (popup != null) {
						popup.scrollUp();
					}
					break;
				}

				case 16776962: {
					if (cursorVisible && direction == 0) {
						int limit = world.player.startY + (screenHeight >> 1 >> 4);
						cursorTileY = cursorTileY < limit ? cursorTileY + 1 : limit;
						cursorLabel = getTileText(cursorTileX, cursorTileY, 32);
					} else if (popup != null) {
						popup.scrollDown();
					}
					break;
				}

				case 16776963: {
					if (cursorVisible && direction == 0) {
						// Horizontal reach is (half width - 8) / 16, e.g. width 240 gives (120 -
						// 8) >> 4 = 7 columns.
						int limit = world.player.startX - ((screenWidth >> 1) - 8 >> 4);
						cursorTileX = (cursorTileX > limit ? cursorTileX - 1 : limit);
						cursorLabel = (getTileText(cursorTileX, cursorTileY, 32));
					} else if (itemMenuOpen) {
						// Steps the value for the current direction down to 0. Below that,
						// direction advances (3 goes back to 0) and the new direction starts at 5,
						// e.g. direction 1 at 0 becomes direction 2 at 5.
						final short perviousAction = actionCodes[direction];
						if (actionCodes[direction] > 0) {
							actionCodes[direction]--;
						} else {
							direction = (byte)(direction > 2 ? 0 : direction + 1);
							setMenuMode(direction);
							actionCodes[direction] = 5;
						}
						// The label is shown only when the value read after the step differs from
						// the one before it.
						if (perviousAction != actionCodes[direction]) {
							labelVisible = true;
							labelStartTime = System.currentTimeMillis();
						}
					}
					break;
				}

				case 16776964: {
					if (cursorVisible && direction == 0) {
						int limit = world.player.startX + ((screenWidth >> 1) - 8 >> 4);
						cursorTileX = cursorTileX < limit ? cursorTileX + 1 : limit;
						cursorLabel = getTileText(cursorTileX, cursorTileY, 32);
					} else if (itemMenuOpen) {
						short perviousAction = actionCodes[direction];
						if (actionCodes[direction] < 5) {
							actionCodes[direction]++;
						} else {
							direction = (byte)(direction > 2 ? 0 : direction + 1);
							setMenuMode(direction);
							actionCodes[direction] = 0;
						}
						if (perviousAction != actionCodes[direction]) {
							labelVisible = true;
							labelStartTime = System.currentTimeMillis();
						}
					}
					break;
				}

				case 16776965: {
					if (itemMenuOpen) {
						handleAction();
					}
					break;
				}

				case 16776976: {
					if (cursorVisible) {
						setEditing(false);
					} else if (itemMenuOpen) {
						// Pre-increments direction and wraps it by 3, then applies the mode.
						direction = (byte)(++direction % 3);
						setMenuMode(direction);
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
	private void initOptions() {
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
	final void updateMovement(boolean fireRequested) {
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
				connection.sendPosition(facing);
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
		// Scans all 254 dialog cells. A nonzero id on the player's tile sends a select for that
		// tile.
		for (int i = 0; i < 254; i++) {
			if (dialog.cells[i].id != 0L && dialog.cells[i].startX == targetX &&
				dialog.cells[i].startY == targetY) {
				connection.sendSelect((short)targetX, (short)targetY);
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
						connection.sendPosition((short)dir);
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
							connection.sendPosition((short)dir);
							tryMoveOrAttack((short)skillId, targetX, targetY, (short)dir);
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
					connection.sendPosition((short)(byte)facing);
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

}
