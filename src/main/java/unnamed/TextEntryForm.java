/*
 * Collects a short text and a choice through a native LCDUI Form shown directly on the Display,
 * bypassing MainCanvas painting and key handling. configure builds the form with one text field
 * and one button per choice, taken from the inherited itemSource or items, and must run before
 * attach shows it. Picking a button with non-empty text reports the text to the handler and
 * switches the display back to the canvas. The secondary command pops the source state and
 * dismisses the form.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class TextEntryForm extends TextEntryScreen implements
		CommandListener, ItemCommandListener {
	private Form form;

	private TextField inputField;

	private Command[] choiceCommands;

	public TextEntryForm(ResultCallback handler) {
		super(handler);
	}

	public final void configure(Command primary, Command secondary,
			String title, String label, boolean alphaMode, boolean multiLine,
			boolean allowEmpty, String hint) {
		this.primaryCommand = primary;
		this.secondaryCommand = secondary;

		final int itemCount = itemSource != null ? itemSource.getItemCount()
				: items.length;

		form = new Form(title);
		// Input is limited to 40 characters with no constraints; the alphaMode, multiLine and
		// allowEmpty arguments are not used.
		inputField = new TextField(label, "", 40, TextField.ANY);
		form.append(inputField);

		// Button i gets its own command stored at index i, so the item listener can recover the
		// choice index by identity.
		choiceCommands = new Command[itemCount];
		for (int i = 0; i < itemCount; ++i) {
			final StringItem choiceItem = new StringItem(null, getItemText(i),
					Item.BUTTON);
			final Command c = new Command(getItemText(i), Command.ITEM,
					2);
			choiceCommands[i] = c;
			choiceItem.setDefaultCommand(c);
			choiceItem.setItemCommandListener(this);
			form.append(choiceItem);
		}

		if (primaryCommand != null) {
			form.addCommand(primaryCommand);
		}
		if (secondaryCommand != null) {
			form.addCommand(secondaryCommand);
		}
		form.setCommandListener(this);
	}

	public final String toString() {
		return "TextEntryForm";
	}

	public final void release() {
		super.release();
	}

	public final RuleMatcher getItemSource() {
		return itemSource;
	}

	public final void attach() {
		canvas.platform.getDisplay().setCurrent(form);
	}

	/**
	 * The canvas never drives this screen, so each of its canvas callbacks throws if reached.
	 */
	public final void onShow() {
		// Never called because we use a Form
		throw new IllegalStateException("TextEntryForm.handleShowNotify called");
	}

	public final void onHide() {
		// Never called because we use a Form
		throw new IllegalStateException("TextEntryForm.handleHideNotify called");
	}

	public final void onSizeChanged(int w, int h) {
		// Never called because we use a Form
		throw new IllegalStateException(
				"TextEntryForm.handleSizeChanged called");
	}

	public final void onCommand(Command c) {
		// Never called because we use a Form
		throw new IllegalStateException(
				"TextEntryForm.handleCommandAction called");
	}

	public final void onKey(int keyCode) {
		// Never called because we use a Form
		throw new IllegalStateException("TextEntryForm.handleKeyPressed called");
	}

	public final void paint(Graphics g) {
		// Never called because we use a Form
		throw new IllegalStateException("TextEntryForm.handlePaint called");
	}

	// CommandListener

	public final void commandAction(final Command cmd,
			final Displayable disp) {
		// Only the secondary command is acted on; other form commands do nothing here.
		if (disp == form && cmd == secondaryCommand) {
			if (itemSource != null) {
				itemSource.popState();
			}
			handler.onResult(ClientController.EVENT_DISMISS, null);
			canvas.platform.getDisplay().setCurrent(canvas);
		}
	}

	// ItemCommandListener

	public final void commandAction(final Command cmd, final Item item) {
		if (item != null) {
			final String text = inputField.getString();

			int i = -1;
			// The search stops at the first match; an unknown command is logged and ignored.
			for (int j = 0; j < choiceCommands.length && i < 0; ++j) {
				if (cmd == choiceCommands[j]) {
					i = j;
				}
			}
			if (i < 0) {
				System.out.println("No choice selected");
				return;
			}
			// Empty text leaves the form on screen without reporting anything.
			if (text.length() == 0) {
				return;
			}
			// With itemIds, the chosen id is reported with the text; otherwise a generic selection
			// event carries the text.
			if (itemIds != null) {
				handler.onResult(itemIds[i], text);
				canvas.platform.getDisplay().setCurrent(canvas);
			} else if (i >= 0) {
				itemSource.getItemInfo(i);
				handler.onResult(ClientController.EVENT_ITEM_SELECTED, text);
				canvas.platform.getDisplay().setCurrent(canvas);
			}
		}
	}
}
