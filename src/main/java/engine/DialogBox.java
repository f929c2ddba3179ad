package engine;

import javax.microedition.lcdui.Graphics;

public final class DialogBox {

    public byte mode;
    private int boxHeight;
    private String[] lines;
    private String buttonText;
    private boolean visible;
    private long shownAt;
    private int textWidth;
    private int maxLines;
    public byte result;

    public DialogBox() {
        mode = 2;
        visible = false;
        lines = null;
        maxLines = (GameCanvas.screenHeight - 14) / GameCanvas.fontHeight;
        textWidth = GameCanvas.screenWidth;
        result = -1;
    }

    public final void setMode(byte mode, int width) {
        this.mode = mode;
        if (this.mode == 0) {
            buttonText = "确定OK   取消C";
        } else if (this.mode == 1) {
            buttonText = "确定OK   取消C".substring(0, 4);
        } else if (this.mode == 3) {
            buttonText = "按1确定  按C取消";
        } else {
            buttonText = null;
        }
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void showText(final String content) {
        if (content == null) {
            return;
        }
        // Adjust width for long text
        if (content.length() / (textWidth / GameCanvas.getCharWidth(GameCanvas.defaultFont)) > (maxLines << 1) / 3) {
            textWidth = GameCanvas.screenWidth - 12;
        }

        lines = CharString.wrapText(content, GameCanvas.defaultFont, textWidth - 16, '\u0000');

        int buttonsHeight = 0;
        if (mode == 3 || mode == 0 || mode == 1) {
            buttonsHeight = GameCanvas.fontHeight + 2;
        }

        // Adjust height according to text length
        boxHeight = (lines.length * GameCanvas.fontHeight + 8) + buttonsHeight;
        visible = true;

        if (mode == 2) {
            shownAt = System.currentTimeMillis();
        }
    }

    public final void paint(Graphics g) {
        if (!visible) {
            return;
        }

        final int xStart = (GameCanvas.screenWidth - textWidth) >> 1;
        GameCanvas.drawFramedRect(xStart, 22, textWidth, boxHeight, ~0, 0);
        GameCanvas.drawFramedRect(xStart + 1, 22 + 1, textWidth - 2, boxHeight - 2, ~0, 15195978);
        GameCanvas.drawFramedRect(xStart + 2, 22 + 1 + 1, textWidth - 4, boxHeight - 4, 0xffffff, 15195978);

        if (lines != null) {
            GameCanvas.graphics.setClip(xStart, 22, textWidth, boxHeight);
            final int lineLen = lines.length;
            for (int j = 0; j < lineLen; j++) {
                if (lines[j] != null) {
                    UiSprites.drawBaselineString(g, lines[j], GameCanvas.screenWidth >> 1, 24 + GameCanvas.fontHeight * j, 0, GameCanvas.defaultFont);
                }
            }
            GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        if (buttonText != null) {
            UiSprites.drawBaselineString(g, buttonText, GameCanvas.screenWidth >> 1, 22 + boxHeight - 4 - GameCanvas.fontHeight, 0, GameCanvas.defaultFont);
        }

        // Info messages close themselves after a while
        if (mode == 2) {
            if (System.currentTimeMillis() - shownAt > 2500) {
                visible = false;
                lines = null;
                System.gc();
            }
        }
    }

    public final void hide() {
        visible = false;
        if (lines != null) {
            lines = null;
        }
        if (buttonText != null) {
            buttonText = null;
        }
        result = -1;
        System.gc();
    }
}
