package engine;

import javax.microedition.lcdui.Graphics;

/**
 * Map unit sprite: body, equipment and tier overlays, name label,
 * HP bar and emote bubble.
 */
public class UnitSprite {
	GameCanvas game;
	int startX;
	int startY;
	int targetX;         // steering target x
	int targetY;         // steering target y
	int x;               // current x
	int y;               // current y
	int facing;          // facing 0..7
	int speed;           // steering step per tick
	/**
	 * The low byte indexes FRAME_TABLE when state is 2, and the value is compared with
	 * GameCanvas.enemyIds when state is 3.
	 */
	long variant;        // look id: row of FRAME_TABLE or faction id
	byte level;          // upper nibble selects the tier overlay
	int animDir;
	boolean untargetable;
	byte slot;           // upper nibble selects the equipment slot overlay
	long commandDeadline;
	int labelColor;
	String label;
	int hpCurrent;       // HP current
	int hpMax;           // HP max
	int glyphColor;
	int statusGlyph;
	short state;         // 255 = not drawn
	int badge;           // icon drawn right of the label, 0 = none
	int animFrame;
	boolean flashActive;
	boolean hideBar;
	boolean labelVisible;
	Animator animator;
	long emoteTime;
	short emote;         // 255 = no emote
	long unitId;         // server unit id
	boolean visibleFlag; // the slot is in use
	byte menuType;
	int mpCurrent;       // MP current
	int mpMax;           // MP max

	static final byte[] WALK_PHASES = { 0, 1, 0, 1 };
	/**
	 * Both tables are indexed by facing 0..7. SHEET_ROW picks the body, slot and tier row, and
	 * ANIM_ROW picks the faction or free-sheet row.
	 */
	static final byte[] SHEET_ROW = { 2, 2, 1, 0, 0, 0, 3, 2 };
	static final byte[] ANIM_ROW = { 2, 2, 3, 0, 0, 0, 1, 2 };
	private int blinkCount;
	// {source x, width, alternate source x, alternate width}
	public static final short[][] FRAME_TABLE = {
		{  0, 28,   0, 28 },
		{ 28, 29,  28, 29 },
		{ 57, 20,  57, 20 },
		{ 77, 17,  77, 17 },
		{ 94, 18,  94, 18 },
		{112, 23, 112, 23 },
		{135, 16, 151, 16 },
		{167, 23, 167, 23 },
		{190, 24, 190, 24 },
		{214, 22, 214, 22 },
		{236, 32, 268, 32 },
		{300, 24, 300, 24 },
		{324, 21, 324, 21 },
		{345, 21, 345, 21 },
	};

	/**
	 * state 255 makes render return before drawing anything until setState assigns a
	 * kind.
	 */
	public UnitSprite(GameCanvas canvas) {
		game = canvas;
		label = null;
		labelColor = 0x00FFFFFF;     // 16777215
		hideBar = false;
		labelVisible = true;
		state = 255;
		emote = 255;
		speed = 4;
		badge = 0;
		animator = new Animator(9);
		facing = 0;
	}

	/**
	 * Kinds above 1 drop the badge. labelVisible is reset so the label shows at once instead of
	 * waiting for the blink cycle.
	 */
	final void setState(short kind) {
		state = kind;
		labelVisible = true;
		if (kind > 1) badge = 0;
	}

	final void clearLabel() {
		if (label != null) label = null;
	}

	final void setLabel(String text) {
		if (text != null) label = text;
	}

	final void setAnimation(byte action) {
		animator.setAnimation(action);
	}

	/* steer the current position toward the target by speed per tick */
	final void updatePosition() {
		// Each axis moves by at most speed per call and snaps to the target on the last step,
		// so it never overshoots. For example, x 0 toward 10 at speed 4 goes 4, 8, 10.
		if (targetX != x) {
			int d = targetX - x;
			if (Math.abs(d) > speed) {
				x += speed * (d > 0 ? 1 : -1);
			} else {
				x = targetX;
			}
		}
		if (targetY == y) return;
		int d = targetY - y;
		if (Math.abs(d) > speed) {
			y += speed * (d > 0 ? 1 : -1);
		} else {
			y = targetY;
		}
	}

	/* draws the unit relative to the camera position */
	public final void render(Graphics g, int camX, int camY) {
		byte phase = 1;
		int sheetRow = 0;
		int kind = -1;
		// The walk phase advances only while moving. A standing unit keeps phase 1.
		if (targetX != x || targetY != y) {
			animFrame++;
			// This keeps animFrame in 0..3, the length of WALK_PHASES.
			animFrame = animFrame % 4;
			if (state < 2) phase = WALK_PHASES[animFrame];
			else if (state > 2) phase = WALK_PHASES[animFrame];
		}
		blinkCount++;
		// The label blinks, toggling every 61 render calls.
		if (blinkCount > 60) { blinkCount = 0; labelVisible = !labelVisible; }
		byte row = SHEET_ROW[facing];
		int spriteHeight = 32;      // drawn sprite height
		// Only upper-nibble values 1..3 draw a tier overlay. A negative level shifts to a
		// negative value and is skipped.
		byte tier = (byte) (level >> 4);
		// Slot nibble 0 gives -1, meaning no overlay. Nibbles 1..3 map to images 0..2.
		byte slotOverlay = (byte) ((slot >> 4) - 1);
		int x = this.x - camX;
		int y = this.y - camY;
		drawBody: {
			switch (state) {
			case 0:
				if (game != null) {
					byte step = animator.currentFrame();
					int frameX;
					int w;
					// Action frames are 32 px wide and follow the three 18 px walk frames at x 0,
					// 18 and 36. For example, step 3 gives x 86.
					if (step > 1) { frameX = 54 + (step - 2) * 32; w = 32; }
					else { frameX = 18 * phase; w = 18; }
					if (GameCanvas.characterImages[state] != null) {
						UiSprites.drawClipped(g, GameCanvas.characterImages[state],
						    x - (w >> 1), y - 32, w, 32, frameX, row << 5);
					}
					if (slotOverlay >= 0 && slotOverlay < 3 && GameCanvas.tileImages[0][slotOverlay] != null) {
						int overlayWidth = GameCanvas.tileImages[0][slotOverlay].getWidth() - 32;
						if (GameCanvas.tileImages[0][slotOverlay] != null) {
							UiSprites.drawClipped(g, GameCanvas.tileImages[0][slotOverlay],
							    x - 16,
							    y + (step > 1 ? 0 : phase == 1 ? 0 : 1) - 1 - 16,
							    step > 1 ? overlayWidth : 32, 16, step > 1 ? 32 : 0, row << 4);
						}
					}
					if (tier > 0 && tier < 4) {
						int sx;
						int sw;
						if (tier == 1) { sx = 0; sw = 18; }
						else if (tier == 2) { sx = 18; sw = 18; }
						else { sx = 36; sw = 20; }
						// Tier rows are 24 px tall (16 + 8), so row 2 starts at y 48.
						int tierY = (row << 4) + (row << 3);
						if (GameCanvas.classIconImages != null && GameCanvas.classIconImages[0] != null) {
							UiSprites.drawClipped(g, GameCanvas.classIconImages[0],
							    x - (sw >> 1),
							    y - 10 + (step > 1 ? 3 : phase == 1 ? 0 : 1) - 24,
							    sw, 24, sx, tierY);
						}
					}
				}
				break drawBody;
			case 1:
				if (game != null) {
					byte step = animator.currentFrame();
					int frameX;
					int w;
					if (step > 1) { frameX = 54 + (step - 2) * 32; w = 32; }
					else { frameX = 18 * phase; w = 18; }
					if (GameCanvas.characterImages[state] != null) {
						UiSprites.drawClipped(g, GameCanvas.characterImages[state],
						    x - (w >> 1), y - 32, w, 32, frameX, 32 * SHEET_ROW[facing]);
					}
					if (slotOverlay >= 0 && slotOverlay < 3 && GameCanvas.tileImages[1][slotOverlay] != null) {
						UiSprites.drawClipped(g, GameCanvas.tileImages[1][slotOverlay],
						    x - 8,
						    y + (step > 1 ? 0 : phase == 1 ? 0 : 1) - 16,
						    16, 16, step > 1 ? 16 : 0, row << 4);
					}
					if (tier > 0 && tier < 4) {
						int sx;
						int sw;
						if (tier == 1) { sx = 0; sw = 16; }
						else if (tier == 2) { sx = 16; sw = 20; }
						else { sx = 36; sw = 16; }
						int tierY = (row << 4) + (row << 3);
						if (GameCanvas.classIconImages != null && GameCanvas.classIconImages[1] != null) {
							UiSprites.drawClipped(g, GameCanvas.classIconImages[1],
							    x - (sw >> 1),
							    y - 10 + (step > 1 ? 3 : phase == 1 ? 0 : 1) - 24,
							    sw, 24, sx, tierY);
						}
					}
				}
				break drawBody;
			case 2:
				if (game != null) {
					short w = FRAME_TABLE[(byte) variant][1];
					spriteHeight = 32;
					if (GameCanvas.characterImages[state] != null) {
						UiSprites.drawClipped(g, GameCanvas.characterImages[state],
						    x - (w >> 1), y - 32, w, 32, FRAME_TABLE[(byte) variant][0], 0);
					}
				}
				break drawBody;
			case 3:
				{
					// image of the matching faction, else the first one loaded
					for (int fi = 0; fi < 3; fi++) {
						// A matching id whose image is missing ends the search without a choice,
						// so the first loaded image is used.
						if (GameCanvas.enemyIds[fi] != variant) continue;
						if (GameCanvas.enemyImages[fi] != null) kind = fi;
						break;
					}
					if (kind == -1) {
						for (int fi = 0; fi < 3; fi++) {
							if (GameCanvas.enemyImages[fi] != null) {
								if (GameCanvas.enemyImages[fi] != null) kind = fi;
								break;
							}
						}
					}
					// This leaves only the switch, so kinds 3 and 4 reach the shared drawing
					// below. Kind 255 returns before the label, HP bar and emote, while other
					// kinds skip only the body.
					break;
				}
			case 4:
				break;
			case 255:
				return;
			default:
				break drawBody;
			}
			if (state == 4) kind = 4;
			if (kind != -1) {
				byte step = animator.currentFrame();
				int frameWidth;
				int frameHeight;
				if (state == 3) {
					frameWidth = 32;
					frameHeight = 32;
				} else {
					if (state != 4) return;
					frameWidth = 48;
					frameHeight = 48;
				}
				int frameX;
				int halfWidth;
				// Action frames come from x 64. Walk frames come from 32 * phase and are always 32
				// px wide.
				if (step > 1) { frameX = 64; halfWidth = frameWidth >> 1; }
				else { frameX = 32 * phase; halfWidth = 16; }
				// The label and HP bar are placed above the sprite's full height, which is 48 px
				// for kind 4.
				spriteHeight = frameHeight;
				if (kind == 4) {
					if (GameCanvas.largeEnemyImage != null) {
						UiSprites.drawClipped(g, GameCanvas.largeEnemyImage, x - halfWidth, y - spriteHeight,
						    halfWidth + halfWidth, spriteHeight, frameX, spriteHeight * ANIM_ROW[facing]);
					}
				} else if (GameCanvas.enemyImages[kind] != null) {
					UiSprites.drawClipped(g, GameCanvas.enemyImages[kind], x - halfWidth, y - spriteHeight,
					    halfWidth + halfWidth, spriteHeight, frameX, spriteHeight * ANIM_ROW[facing]);
				}
			}
		}
		int labelLength;
		// Only labels of 1 to 9 characters are drawn.
		if (labelVisible && label != null && (labelLength = label.length()) > 0 && labelLength < 10) {
			int labelW = GameCanvas.defaultFont.stringWidth(label);
			int labelY = state == 2 ? y - 32 - GameCanvas.fontHeight : y - spriteHeight - GameCanvas.fontHeight;
			UiSprites.drawColoredString(g, label, x - (labelW >> 1), labelY, labelColor, GameCanvas.boldFont);
			if (badge != 0) GameCanvas.painter.drawBadge(g, x + (labelW >> 1) + 1, labelY, badge);
		}
		if (!hideBar && hpMax > 0) {
			GameCanvas.drawFramedRect(x - 11, y - spriteHeight, 21, 4, -1, 0);
			GameCanvas.drawFramedRect(x - 10, y - spriteHeight + 1,
				20 * hpCurrent / Math.max(1, hpMax), 2, 0x00FF0000, -1);
		}
		// emote expires after 15 seconds
		if (hideBar && game.clock - emoteTime > 15000L) {
			emoteTime = 0L;
			emote = 255;
		}
		// Emotes appear only on kinds 0 and 1. Frames 0..17 sit in a grid six cells wide of 16 px
		// cells, so frame 8 is at x 32, y 16.
		if (state < 2 && emote < 18 && game.emoteImage != null) {
			UiSprites.drawClipped(g, game.emoteImage,
			    x - 8, y - 32 - 16, 16, 16, (emote % 6) << 4, (emote / 6) << 4);
		}
	}
}
