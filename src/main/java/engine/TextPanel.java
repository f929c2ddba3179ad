/*
 * A message log of up to 90 font-wrapped lines, each with its own color, drawn clipped inside a
 * framed box with a 4-pixel scroll bar. append wraps and colors the text, trims the buffer, and
 * turns on showing and auto scroll. paint draws the lines and steps auto scroll by the clock. In
 * GameCanvas.state 5 it hides the panel after set idle times. scrollUp and scrollDown switch
 * between manual and auto mode through flags and timestamps that paint reads.
 */
package engine;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// scrolling message area
public final class TextPanel {
	int x;
	int y;
	int width;
	public int height;
	Font font;
	int color;
	boolean showing;
	boolean framed;
	/**
	 * Pixel pitch between rows, taken from the font height.
	 */
	int lineHeight;
	/**
	 * Used only for the lowest scroll position and the thumb size; it is not derived from height.
	 */
	private int visibleRows;
	public String[] lines;
	public int[] colors;
	/**
	 * Index of the first line drawn.
	 */
	public int scrollTop;
	public int lineCount;
	boolean autoScroll;
	boolean manualScroll;
	/**
	 * Set by scrollDown. paint steps at most once per second after it.
	 */
	long lastAutoScrollTime;
	long lastManualTime;
	public TextPanel(int x, int y, int width, int height, Font f, int visibleRows) {
		this.visibleRows = visibleRows;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		font = f;
		// Default color; each line is drawn in its own entry from colors.
		color = 0xFF;
		showing = false;
		lineHeight = font.getHeight();
		lines = new String[90];
		colors = new int[90];
		scrollTop = 0;
		lineCount = 0;
		framed = true;
	}

	public final void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public final void append(String text, int color, boolean auto) {
		if (text == null) return;
		// The wrap width leaves 4 pixels for the scroll bar. Separator 0 means lines break only by
		// width or at '\0'.
		String[] wrapped = CharString.wrapText(text, font, width - 4, 0);
		// When auto is set, the color is chosen by which marker the text starts with, replacing
		// the argument.
		if (auto) {
			if (text.indexOf("(!)") == 0) color = 0xFF00;
			else if (text.indexOf("\u25c7") == 0) color = 0xA00000;
			else if (text.indexOf("\u25bc") == 0) color = 0xFF0000;
			else if (text.indexOf("\u25c6\u7cfb\u7edf\u25c6") == 0) color = 0xF7CF7B;
			else color = 0xFFFFFF;
		}
		// White becomes red, so auto text with no known marker is also drawn in 0xFF0000.
		if (color == 0xFFFFFF) color = 0xFF0000;
		int added = wrapped.length;
		// buffer full: keep the newest 60 lines
		if (lineCount + added >= 90) {
			String[] keptLines = new String[60];
			int[] keptColors = new int[60];
			System.arraycopy(this.lines, 29, keptLines, 0, 60);
			System.arraycopy(this.colors, 29, keptColors, 0, 60);
			this.lines = null;
			this.colors = null;
			this.lines = new String[90];
			this.colors = new int[90];
			System.arraycopy(keptLines, 0, this.lines, 0, 60);
			System.arraycopy(keptColors, 0, this.colors, 0, 60);
			// The 29 oldest lines went, so the count and the view move back by as many.
			this.scrollTop = Math.max(0, this.scrollTop - 29);
			this.lineCount -= 29;
			System.gc();
		}
		for (int i = 0; i < added; i++) {
			this.lines[this.lineCount] = wrapped[i];
			this.colors[this.lineCount] = color;
			this.lineCount++;
		}
		showing = true;
		autoScroll = true;
	}
	public final void paint(Graphics g) {
		if (lines == null) return;
		int capacity = lines.length;
		// A panel that is not showing is not drawn at all.
		if (!showing) return;
		if (framed) {
			GameCanvas.drawFramedRect(x, y, width, height, 0xFFFFFF, 0);
		}
		g.setClip(x, y, width, height);
		g.setFont(font);
		g.setColor(color);
		// A row is drawn while its top is within height, so a partly visible last row is drawn and
		// then clipped.
		for (int i = scrollTop;
				i < lineCount && lineHeight * (i - scrollTop) <= height; i++) {
			if (i < capacity && lines[i] != null) {
				g.setColor(colors[i]);
				g.drawString(lines[i], x, y + lineHeight * (i - scrollTop),
						Graphics.TOP | Graphics.LEFT);
			}
		}
		long currentTime = System.currentTimeMillis();
		// Auto scroll advances one row per second until the last line is in view. In state 5, four
		// seconds later it stops and clears showing, which hides the panel.
		if (autoScroll && currentTime - lastAutoScrollTime > 1000L) {
			// The lowest position is lineCount + 1 - visibleRows. With 20 lines and 5 rows,
			// scrollTop stops at 16.
			if (scrollTop < lineCount + 1 - visibleRows) {
				scrollDown();
			} else if (currentTime - lastAutoScrollTime > 4000L) {
				if (GameCanvas.state == 5) {
					autoScroll = false;
					showing = false;
				}
			}
		}
		// Six seconds after the last scrollUp, state 5 hides the panel. manualScroll stays set.
		if (manualScroll && currentTime - lastManualTime > 6000L) {
			if (GameCanvas.state == 5) {
				showing = false;
			}
		}
		// scroll bar
		GameCanvas.drawFramedRect(x + width - 4, y, 4, height, -1, 0);
		// With height 42, 19 lines, scrollTop 5 and 5 rows: the position is 5*40/20 = 10, the size
		// is 10, and the top stays 10.
		int thumbPos = scrollTop * (height - 2) / Math.max(1, lineCount + 1);
		int thumbSize = Math.min(height - 2, Math.max(2, visibleRows * (height - 2) / Math.max(1, lineCount + 1)));
		int thumbTop = Math.min(thumbPos, height - 2 - thumbSize);
		GameCanvas.drawFramedRect(x + width - 3, y + 1 + thumbTop, 2, thumbSize, 0xFF, -1);
		// Restores the full-screen clip for whatever is drawn next.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}
	public final void scrollUp() {
		if (scrollTop > 0) {
			--scrollTop;
		}
		// Moving up switches to manual mode, so paint stops advancing the view.
		lastManualTime = System.currentTimeMillis();
		autoScroll = false;
		manualScroll = true;
		showing = true;
	}

	public final void scrollDown() {
		if (scrollTop < lineCount + 1 - visibleRows) {
			++scrollTop;
		}
		// paint also calls this, so the timestamp spaces auto steps one second apart.
		lastAutoScrollTime = System.currentTimeMillis();
		manualScroll = false;
		autoScroll = true;
		showing = true;
	}

	/**
	 * Hides the panel at once and stops both scroll modes.
	 */
	public final void stopScroll() {
		manualScroll = false;
		autoScroll = false;
		showing = false;
	}

}
