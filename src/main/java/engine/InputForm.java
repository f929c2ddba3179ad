/*
 * A form of up to three text fields with OK and cancel commands, tied to GameCanvas by formId.
 * Cancel reports only formId to handleSoftKey. OK sends formId and the text of fields 0 and 1 to
 * handleSoftKeyText, so both of those must be set through setField before OK is pressed. Both
 * commands start with empty labels until setCommandLabels replaces them.
 */
package engine;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

// text input dialog with up to three fields and OK / cancel commands
public final class InputForm extends Form implements CommandListener {
	private Command okCommand;
	private Command cancelCommand;
	private TextField[] fields;
	/**
	 * The id passed back to GameCanvas, so it can tell which form answered.
	 */
	private int formId;

	public InputForm(int formId, String title) {
		super(title);
		this.formId = formId;
		fields = new TextField[3];
		okCommand = new Command("", Command.OK, 0);
		cancelCommand = new Command("", Command.CANCEL, 1);
		addCommand(okCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
	}

	// without a label the text is shown as plain text and the field is not appended
	public final void setField(int index, String label, String text,
			int maxSize, int constraints, boolean layoutBottom) {
		// Indexes outside 0..2 are ignored.
		if (index >= 3 || index <= -1) return;
		fields[index] = null;
		if (label == null) {
			if (text != null) append(text);
			// Without a label, the text is shown as a plain string, and a TextField that is never
			// appended still holds it. OK then passes that text on: setField(1, null, "42", ...)
			// sends "42" as the second value.
			fields[index] = new TextField("", text == null ? "" : text, maxSize, constraints);
			return;
		}
		fields[index] = new TextField(label, text == null ? "" : text, maxSize, constraints);
		// layoutBottom adds LAYOUT_BOTTOM to the field.
		if (layoutBottom) fields[index].setLayout(Item.LAYOUT_BOTTOM);
		append(fields[index]);
	}

	public final void setCommandLabels(String yes, String no) {
		if (yes == null) yes = "";
		// A Command label can't change, so a new label means removing the old command and adding a
		// new one. An unchanged label keeps the same object, which commandAction compares by
		// identity.
		if (!yes.equals(okCommand.getLabel())) {
			removeCommand(okCommand);
			okCommand = new Command(yes, Command.OK, 0);
			addCommand(okCommand);
		}
		if (no == null) no = "";
		if (!no.equals(cancelCommand.getLabel())) {
			removeCommand(cancelCommand);
			cancelCommand = new Command(no, Command.CANCEL, 1);
			addCommand(cancelCommand);
		}
	}

	public final void addText(String text) {
		if (text == null) return;
		append(text);
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Identity checks against the current fields, so commands swapped in by setCommandLabels
		// still match.
		if (command == cancelCommand) {
			GameCanvas.instance.handleSoftKey(formId);
		} else if (command == okCommand) {
			GameCanvas.instance.handleSoftKeyText(formId,
					fields[0].getString(), fields[1].getString());
		}
	}

}
