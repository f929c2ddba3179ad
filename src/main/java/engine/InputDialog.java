package engine;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

// edits one name; OK gives it to the canvas (mode 1 the friend name, mode 2 the role name)
public final class InputDialog extends TextBox implements CommandListener {
    private Command okCommand;
    private Command cancelCommand;
    private GameCanvas canvas;
    private byte mode;

    public InputDialog(String text, int maxLen, GameCanvas canvas, byte mode) {
        super("输入名字", text, maxLen, TextField.ANY);
        this.canvas = canvas;
        this.mode = mode;
        okCommand = new Command("确定", Command.OK, 0);
        cancelCommand = new Command("取消", Command.CANCEL, 1);
        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    // both commands return to the canvas; cancel changes nothing
    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            if (mode == 1) {
                canvas.setInputText(getString());
            } else if (mode == 2) {
                canvas.setRoleName(getString());
            }
        }
        FunDoMIDlet.setScreen(canvas);
    }
}
