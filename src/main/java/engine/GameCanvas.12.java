/*
 * Runs the game's main canvas: static fields hold the screen size, the fonts and the current
 * screen in state, and instance fields keep trade offers, weather particles, private messages and
 * a server list. Key codes go to whichever panel is active, and methods such as cancelTrade,
 * showMenu and showScrollPanel switch state. connectServer is a step machine keyed on connectStep.
 * Its first step starts a socket thread that fills lines and raises exitRequested through the
 * static accessors to end its read loop. Trade methods assume hero is set, and drawMainScreen
 * assumes world and painter are set.
 */
package engine;
import java.io.ByteArrayOutputStream;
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

import exts.AccountGenerator;
import exts.GameConfig;
import struct.DamagePopup;
import struct.Hero;
import struct.Packet;
import struct.Rect2;
import struct.TaskSlot;
import struct.TradePanel;

public final class GameCanvas extends Canvas implements Runnable
{
    public static boolean globalFlag;
    public static int globalCounter;
    /**
     * Face 0, style 1 and size 0 are the MIDP system face, bold style and medium size; smallFont
     * uses plain style and size 8, the small size.
     */
    public static final Font boldFont = Font.getFont(0, 1, 0);
    public static final Font smallFont = Font.getFont(0, 0, 8);
    /**
     * Set in the static block to smallFont; all layout heights below come from fontHeight, which
     * is measured from this font.
     */
    public static final Font defaultFont;
    public static final int fontHeight;
    GameData gameData;
    NetClient connection;
    World world;
    public static UiSprites painter;
    ChatPanel popup;
    public static Graphics graphics;
    Image frameImage;
    /**
     * Screen selector shared by all instances; the code here uses 0, 5 (scroll panel), 24 (trade)
     * and 29 (menu).
     */
    public static int state;
    public int pendingAction;
    public static int screenWidth;
    public static int screenHeight;
    public short[] actionCodes;
    public boolean needsRedraw;
    public int selectedIndex;
    /**
     * Number of server entries parsed by the socket thread, reached through setTickCounter and
     * getTickCounter.
     */
    private int lineCount;
    /**
     * Server entries, three strings each: address, number, then text.
     */
    public String[] lines;
    public int itemCount;
    Item[] items;
    Item[] equipment;
    public int frameCount;
    Item[] extraItems;
    public static int[] sessionFlags;
    public static Image[] sessionIcons;
    public static Image emptyIcon;
    public int coins;
    TradePanel[] tradePanels;
    public Connection leftArrow;
    public Connection backupConnection;
    private boolean shopOpen;
    private boolean hasReply;
    public int gold;
    public String altName;
    short[][] actionTable;
    private boolean battleMode;
    public int chatMode = 0;
    public CharString chatInput = new CharString(16);
    public boolean autoMode;
    long keyHoldStart;
    int lastTarget;
    DamagePopup[] damagePopups = new DamagePopup[4];
    public String[] rankNames;
    TaskSlot[] taskSlots;
    boolean exitPending;
    int lastTarget2;
    int menuLayoutY;
    public long flags;
    public boolean ready;
    Hero hero;
    boolean offerChanged;
    byte animFrame;
    byte weatherMode;
    int[][] particles;
    ListView messageMenu;
    ScrollText messagePanel;
    String messageTitle;
    boolean blinkCursor;
    AccountGenerator dialogHandler;
    /**
     * 0 checks the config, 1 logs in, 2 sends a generated name; each step sets it to -1, so
     * connectServer does nothing until it is set again.
     */
    int connectStep;
    private String[][] menuItems;
    private int serverEntryWidth;
    /**
     * Raised by the socket thread once a server list is parsed, which ends its read loop; lowered
     * again on an I/O error.
     */
    private boolean exitRequested = false;
    Thread listener = null;
    /**
     * Counts refused network permissions; the dialog wording changes once it exceeds 1.
     */
    private static int nextIdCounter;
    
    public final void setLevel(final byte level) {
        this.animFrame = level;
    }
    
    /**
     * Type 0 replaces the offered item and sets offerChanged, and type 1 replaces the gold offer;
     * any other type only resets the ready states. If the item changes while either side is at
     * state 2, a notice asks the player to recheck, because markTradeReady then drops both sides
     * back to 1.
     */
    public final void setTradeOffer(final int itemIndex, final byte type) {
        if (type== 0 && (this.hero.partnerTradeState == 2 || this.hero.myTradeState == 2)) {
            this.showMessage("对方更改了交易物品，请查看后，重新确认交易。");
        }
        this.markTradeReady();
        switch (type) {
			case 0: {
				this.offerChanged = true;
				this.hero.itemOffer = itemIndex;
				break;
			}
			case 1: {
				this.hero.goldOffer = itemIndex;
				break;
			}
		}
    }
    
    /**
     * Putting both sides at 1 undoes any earlier state 2, so each change forces both players to
     * confirm again.
     */
    final void markTradeReady() {
        this.hero.myTradeState = 1;
        this.hero.partnerTradeState = 1;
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
            this.hero.offerIds[i] = 65535;
            for (int j = 0; j < 52; ++j) {
                this.hero.offerSlots[i].values[j] = 0;
            }
        }
        if (partialReset) {
            this.hero.partnerName = null;
            this.hero.myTradeState = 0;
            this.hero.partnerTradeState = 0;
        }
        else {
            this.hero.myTradeState = 1;
            this.hero.partnerTradeState = 1;
        }
        this.hero.goldOffer = 0;
        this.hero.itemOffer = 0;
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
            this.particles = (int[][])null;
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
        this.shopOpen = false;
        this.hasReply = false;
        this.blinkCursor = false;
		final int h = GameCanvas.fontHeight << 2;
        final int y = GameCanvas.screenHeight - h - GameCanvas.fontHeight - 4;
        final Rect2 bounds = new Rect2(4, y, GameCanvas.screenWidth - 8, h);
        if (this.messageMenu == null) {
            this.messageMenu = new ListView(bounds, 10);
        }
    }
    
    /**
     * Indexes past the list count are ignored. After the split, hasReply switches drawMessageBox
     * and handleMessageKey into reading mode, and clearing the item's flag plus updateMessageFlag
     * stops the unread blink when no flagged item remains.
     */
    private void openMessage(final int selected) {
        if (selected < this.messageMenu.count) {
            final StringBuffer sb = new StringBuffer();
            sb.append(this.messageMenu.getItemText(selected, 64));
            // The sender's name comes before the first space, the text after it
            final int spaceIdx = sb.toString().indexOf(" ");
            final int len = sb.toString().length();
            this.messageTitle = sb.toString().substring(0, spaceIdx);
            this.messagePanel = new ScrollText(this.messageMenu.bounds, 0, GameCanvas.defaultFont);
            this.messagePanel.show(sb.toString().substring(spaceIdx + 1, len), '\0', false, 0);
            this.hasReply = true;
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
                GameCanvas.painter.drawScore(GameCanvas.graphics, rx, y + 6, this.messageMenu.selected + ((this.messageMenu.count == 0) ? 0 : 1));
                GameCanvas.painter.drawScore(GameCanvas.graphics, rx + 24, y + 6, this.messageMenu.count);
                GameCanvas.painter.drawFrame(GameCanvas.graphics, 3, rx + 16, y + 6);
            }
            if (this.hasReply) {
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
                    if (this.hasReply) {
                        this.messagePanel.scrollUp();
                        break;
                    }
                    this.messageMenu.moveUp();
                    break;
                }
                case 16776962: {
                    if (this.hasReply) {
                        this.messagePanel.scrollDown();
                        break;
                    }
                    this.messageMenu.moveDown();
                    break;
                }
                case 16776965: {
                    if (this.hasReply) {
                        this.sendReply();
                        break;
                    }
                    this.openMessage(this.messageMenu.selected);
                    break;
                }
                case 16776976: {
                    if (!this.hasReply) {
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
        this.shopOpen = false;
        this.hasReply = false;
        if (this.messagePanel != null) {
            this.messagePanel.release();
            if (this.messagePanel != null) {
                this.messagePanel = null;
            }
        }
        System.gc();
    }


    
    /**
     * Keeps blinkCursor equal to whether any list item is still flagged, and false when no list
     * exists.
     */
    public final void updateMessageFlag() {
        if (this.messageMenu != null) {
            this.blinkCursor = this.messageMenu.hasFlaggedItem();
        }
        else {
            this.blinkCursor = false;
        }
    }
    
    /**
     * Does nothing without a dialogHandler. Step 0 moves to step 1 when serverUrl, language and
     * channel are all set; otherwise it fetches the server list on a socket thread.
     */
    private void connectServer() {
        if (this.dialogHandler != null) {
            switch (connectStep) {
				case 0: {
					if (GameConfig.serverUrl == null || GameConfig.language == null || GameConfig.channel == null) {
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
								// The socket URL is built from a fixed host and port.
								final StringBuffer address;
								(address = new StringBuffer()).append("socket://").append("203.0.113.10")
										.append(":").append("1108");
								try {
									socket = (SocketConnection) Connector.open(address.toString());
								} catch (SecurityException ex) {
									this.canvas.reset();
									GameCanvas.nextId();
									if (GameCanvas.currentId()> 1) {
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
									(packet = new Packet()).payload = new byte[4];
									packet.id = 10000;
									packet.length = 4;
									packet.payload[0] = (byte) (GameCanvas.screenHeight);
									packet.payload[1] = (byte) (GameCanvas.screenHeight >> 8);
									packet.payload[2] = (byte) (GameCanvas.screenWidth);
									packet.payload[3] = (byte) (GameCanvas.screenWidth >> 8);
									sender.enqueue(packet);
									// Packets are read until exitRequested goes true; ids other
									// than 20000, and shorter replies, are skipped.
									while (!GameCanvas.isTransferring(this.canvas)) {
										loader.load(input);
										final short length = loader.data.length;
										final byte[] payload = loader.data.payload;
										switch (loader.data.id) {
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
													GameCanvas.setTickCounter(this.canvas, count);
													// Each entry gets three slots, at i*3, i*3+1 and
													// i*3+2.
													this.canvas.lines= new String[GameCanvas.getTickCounter(this.canvas)* 3];
													for (int i = 0; i < GameCanvas.getTickCounter(this.canvas);++i) {
														// The address comes from formatAddress at the start
														// of entry i.
														this.canvas.lines[i* 3+ 0] = GameCanvas.readString(this.canvas, payload,2 + i* 46);
														// Entry bytes 4 and 5 form a 16-bit number, low byte
														// first.
														this.canvas.lines[i* 3+ 1] = new StringBuffer().append("").append(payload[2 + i* 46+ 4]|payload[2 + i* 46+ 5] << 8).toString();
														// Offset 8+i*46 is byte 6 of entry i, where a
														// 40-byte text field starts.
														this.canvas.lines[i* 3+ 2] = StringUtil.readText(payload, 8+ i* 46, 40);
													}
													// Raising the flag ends the loop; the return skips
													// the catch, and finally closes the socket.
													GameCanvas.setTransferring(this.canvas, true);
												}
											}
										}
									}
									return;
								} catch (IOException ex) {
									ex.printStackTrace();
									GameCanvas.setTransferring(this.canvas, false);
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
					// Logs in with generated digit strings from dialogHandler, passing true for
					// both flags.
					this.tryLogin(this.dialogHandler.randomSixDigits(),this.dialogHandler.randomDoubledDigits(), true, true);
					connectStep = -1;
					System.gc();
					return;
				}
				case 2: {
					// Picks role 0 or 1 and a random gender, has dialogHandler make a name, and
					// sends it with the role in both byte fields.
					final byte role = (byte) GameUtil.randomRange(0, 1);
					final boolean male = GameUtil.randomRange(0, 1) == 0;
					final String name = this.dialogHandler.generate(role, male);
					if (this.connection != null) {
						this.connection.sendNamedRequest(name, role, role);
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
     * serverEntryWidth then grows to the widest label in pixels; it is never lowered here.
     */
    private boolean loadWapText() {
        final String buffer;
        if ((buffer = GameUtil.readResourceText("/txt/wap.txt")) != null) {
            final String[] lines;
            if ((lines = CharString.splitLines(buffer)).length <= 0) {
                return false;
            }
            if (lines != null) {
				this.menuItems = (String[][]) null;
				this.menuItems = new String[lines.length][2];
                Object o = null;
                for (int i = 0; i < lines.length; ++i) {
                    final String[] row; if ((row = CharString.wrapText(lines[i], null, -1, 64)) == null || row.length != 2) {
                        return false;
                    }
                    this.menuItems[i][0] = row[0];
                    this.menuItems[i][1] = row[1];
                }
                System.gc();
                for (int i = 0; i < this.menuItems.length; ++i) {
                    if (this.menuItems[i] != null) {
                        final int width = GameCanvas.defaultFont.stringWidth(this.menuItems[i][0]);
                        if (width > this.serverEntryWidth) {
                            this.serverEntryWidth = width;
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
            if (this.backupConnection != null) {
                this.backupConnection.disconnect((byte)1);
            }
            if (this.leftArrow != null) {
                this.leftArrow.disconnect((byte)1);
            }
            this.showDialog("网络连接出错,重连?", (byte)0, (byte)2, -1, GameCanvas.screenWidth);
        }
    }
    
    /**
     * Enters state 29 and gives the popup the full screen less a 28 px bottom strip, hidden and
     * marked dirty.
     */
    public final void showMenu() {
		GameCanvas.state = 29;
        if (this.popup  != null) {
            this.popup.setBounds(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 28);
            this.popup.dirty = true;
            this.popup.visible = false;
        }
    }
	
    /**
     * Enters state 5 with the popup four rows tall on screens over 220 px and two rows otherwise,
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
		if (this.popup != null) {
			this.popup.setBounds(0, panelY, GameCanvas.screenWidth, panelHeight);
			this.popup.visible = true;
			this.popup.dirty = false;
		}
    }
    
	/**
	 * Draws the frame, the popup and a centred 24x24 minimap, with 24 px bars on each side of it.
	 * The left bar shows hpCurrent over hpMax and the right bar shows scale over tick, each
	 * clamped to 24, with Math.max(1, ...) guarding a zero divisor; for example, 30 of 120 HP
	 * fills 6 px. In battleMode the chat menu is drawn on top.
	 */
	private void drawMainScreen() {
		painter.drawWindowFrame(graphics, 0, 0, GameCanvas.screenWidth,GameCanvas.screenHeight);
		if (this.popup != null) {
			this.popup.paint(graphics);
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
		graphics.fillRect(minimapX + 26 + 1,barY + 1, Math.min(24,this.world.player.scale * 24 / Math.max(1, this.world.player.tick)), 4);
        final int fontHeight = GameCanvas.fontHeight;
        UiSprites.drawColoredString(GameCanvas.graphics, "聊天", 6, GameCanvas.screenHeight - 6 - fontHeight, 16777215, GameCanvas.defaultFont);
        UiSprites.drawColoredString(GameCanvas.graphics, "返回", GameCanvas.screenWidth - 6 - (getCharWidth(GameCanvas.defaultFont)<< 1), GameCanvas.screenHeight - 6 - fontHeight, 16777215, GameCanvas.defaultFont);
		if (this.battleMode) {
			this.drawChatMenu();
		}
        
	}
	
    
    /**
     * In battleMode the chat menu gets each key first, and a key it handles goes no further. 50,
     * 56, 42 and 35 are the MIDP KEY_NUM2, KEY_NUM8, KEY_STAR and KEY_POUND codes, so the digit
     * keys scroll like the two navigation codes.
     */
    private void handleKey(final int code) {
		if (this.battleMode && this.handleChatMenuKey(code)) {
			return;
		}
		switch (code) {
			case 50:
			case 16776961: {
            if (this.popup != null) {
               this.popup.scrollUp();
            }
            return;
         }
         case 56:
			case 16776962: {
            if (this.popup != null) {
               this.popup.scrollDown();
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
			case 42: {
				this.autoUseItem();
				return;
			}
			case 35: {
				this.autoMode = !this.autoMode;
				break;
			}
		}
    }
    
    /**
     * Runs only when itemCount is 1 to 36. It scans the first 36 items, and only items whose type
     * byte is one of the listed values are compared.
     */
    public final void updateItemsFromPacket(final byte[] getUseflag) {
        if (getUseflag != null && this.itemCount < 37 && this.itemCount > 0) {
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
                            if (items[j].data[k + 2] != getUseflag[k]) {
                                match = 0;
                                break;
                            }
                        }
                        // Only the first matching item is rewritten; then the first of 10
                        // equipment entries holding the old key is rewritten, and the method
                        // returns either way.
                        if (match != 0) {
                            for (int k = 0; k < 6; ++k) {
                                items[j].data[k + 2] = getUseflag[k + 8];
                            }
                            for (int n = 0; n < 10; ++n) {
                                int equipMatch = 1;
                                for (int k = 0; k < 6; ++k) {
                                    if (equipment[n].data[k + 2] != getUseflag[k]) {
                                        equipMatch = 0;
                                        break;
                                    }
                                }
                                if (equipMatch != 0) {
                                    for (int k = 0; k < 6; ++k) {
                                        equipment[n].data[k + 2] = getUseflag[k + 8];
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
            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            final DataOutputStream outputStream2;
            (outputStream2 = new DataOutputStream(outputStream)).writeLong(this.flags);
            outputStream2.flush();
            final byte[] b;
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, b = outputStream.toByteArray(), 0, b.length);
            }
            else {
                recordStore.addRecord(b = outputStream.toByteArray(), 0, b.length);
            }
            outputStream2.close();
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {}
    }
	
    /**
     * Returns the value before the increment.
     */
    static final int nextId() {
		return GameCanvas.nextIdCounter++;
	}
    static final int currentId() {
		return GameCanvas.nextIdCounter;
	}
    
    /**
     * These static accessors let the socket thread read and write the canvas's private fields.
     */
    static final boolean isTransferring(final GameCanvas canvas) {
		return canvas.exitRequested;
	}
    
    static final int setTickCounter(final GameCanvas canvas, final int value) {
        return canvas.lineCount = value;
    }
    
    static final int getTickCounter(final GameCanvas canvas) {
        return canvas.lineCount;
    }
    
    static final String readString(final GameCanvas canvas, final byte[] readValue, final int offset) {
        return canvas.formatAddress(readValue, offset);
    }
    
    static final boolean setTransferring(final GameCanvas canvas, final boolean value) {
        return canvas.exitRequested = value;
    }
    
    static {
        // Order matters: defaultFont must be assigned before fontHeight measures it, and smallFont
        // is already set by its earlier declaration.
        sessionFlags = new int[3];
        sessionIcons = new Image[3];
        GameCanvas.emptyIcon = null;
        defaultFont = GameCanvas.smallFont;
        fontHeight = GameCanvas.defaultFont.getHeight();
    }
}
