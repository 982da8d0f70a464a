/*
 * Shows a list of text and icon entries as a pop-up in the left half of the canvas, aligned to the
 * bottom of the content area, and reports the user's choice through a ResultCallback. Callers add
 * entries with addItem and then call attach, which sets the ScrollWidget's row count and shows the
 * screen; the widget reads text and icons back through the ItemProvider methods. Commands and keys
 * become confirm or dismiss results, and getSelectedId maps the active row to its entry's id.
 */
package unnamed;

import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PopUpMenu extends Screen implements ItemProvider {
	/**
	 * Entries are kept in insertion order, so a widget row index is the vector index.
	 */
	private final Vector items;
	private final ResultCallback listener;
	private final Font font;
	private final ScrollWidget menuView;
	private final int lineHeight;

	public PopUpMenu(ResultCallback listener) {
		this.listener = listener;
		this.items = new Vector();
		font = canvas.mediumFont;

		lineHeight = canvas.getAdjustedFontHeight(font);

		menuView = new ScrollWidget(this, 0, canvas.getWidth() / 2, canvas.getContentHeight(), font, lineHeight, Colors.menuText, Colors.menuBackground, Colors.menuBorder, Colors.menuSelection);
	}

	public final String toString() {
		return "PopUpMenu";
	}

	public final PopUpMenu addItem(String text, int id, Image icon) {
		int w = TextWrap.fitLength(text, menuView.width, font);

		items.addElement(new Item(text, id, icon));
		return this;
	}

	/**
	 * Entries must be added first, because the row count is set only here.
	 */
	public final void attach() {
		menuView.setItemCount(items.size());
		menuView.setSize(canvas.getWidth() / 2, menuView.height);
		canvas.showScreen(this, true);
	}

	public final int getSelectedId() {
		int sel;
		// The widget reports -1 when no row is active.
		if ((sel = menuView.getActiveIndex()) == -1) throw new NoSuchElementException();
		return ((Item) items.elementAt(sel)).id;
	}

	public final void paint(Graphics gc) {
	    int width = canvas.getWidth(), height = canvas.getContentHeight(), top = height - menuView.height;

	    // top puts the menu's bottom edge at the bottom of the content area, and it is clamped to
	    // 0 when the menu is taller.
	    if (top < 0) top = 0;
		menuView.paint(gc, 0, top);

        gc.setStrokeStyle(Graphics.SOLID);
		gc.setColor(Colors.menuBorder);
		// Height minus 1 keeps the border's bottom line within the widget's area.
		gc.drawRect(0, top, menuView.width, menuView.height - 1);
	}

	public final void onCommand(Command com) {
		if (com == Commands.select) {
			listener.onResult(ClientController.EVENT_CONFIRM, com);
		} else if (com == Commands.cancel) {
			listener.onResult(ClientController.EVENT_DISMISS, com);
		}
	}

	/**
	 * Select and cancel are added on show and removed on hide, so they appear only while the menu
	 * is visible.
	 */
	public final void onHide() {
		canvas.removeCommand(Commands.select);
		canvas.removeCommand(Commands.cancel);
	}

	public final void onShow() {
		canvas.addCommand(Commands.select);
		canvas.addCommand(Commands.cancel);
	}

	public final void onSizeChanged(int width, int height) {
		menuView.setSize(width / 2, height);
	}

	public final void onKey(int keyCode) {
		// Key code 13 dismisses with a null command; FIRE goes through the same path as the select
		// command.
		if (keyCode == 13) {
			listener.onResult(ClientController.EVENT_DISMISS, null);
		} else {
			switch (canvas.getGameAction(keyCode)) {
				case Canvas.UP:
					menuView.scrollUp(false);
					break;
				case Canvas.DOWN:
					menuView.scrollDown(false);
					break;
				case Canvas.FIRE:
					onCommand(Commands.select);
					break;
			}
		}
	}

	public final void repaintItem(int x, int width, int height) {
	    // Repaints the whole canvas whatever the arguments.
	    canvas.repaint();
	}

	public final int getItemLayout(int itemIndex) {
		return 3;
	}

	public final String getItemText(int itemIndex) {
		return ((Item) items.elementAt(itemIndex)).text;
	}

	public final Image getItemIcon(int itemIndex) {
		return ((Item) items.elementAt(itemIndex)).icon;
	}

	public final Object getItemData(int itemIndex) {
		return null;
	}

	private final static class Item {
		final String text;
		final int id;
		final Image icon;

		Item(String text, int id, Image icon) {
			this.text = text;
			this.id = id;
			this.icon = icon;
		}
	}
}
