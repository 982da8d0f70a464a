package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainScreen extends Screen implements ResultCallback, ItemProvider {

	/** Screen to be notified when menu/list processing completed. */
	private ResultCallback listener;

    /** Widget that displays down list of items. */
    private ScrollWidget listWidget;

	private TitleBar titleBar;

	private ListPanel statusBar;

	private Vector items;

    private PopUpMenu menu;

    private PromptScreen aboutScreen;

    public String toString() {
		return "MainScreen";
	}

	/////////////////////////////////////////////////////////////////
	// Public API

	/**
	 * Attach screen to OSD and make it visible.
	 */
	public void attach() {
		canvas.show(this);
	}

	/////////////////////////////////////////////////////////////////
	// Event handlers

	/**
	 * Set list of commands to MENU, EXIT.
	 */
	private void addMenuCommands() {
		canvas.clearCommands();
		canvas.addCommand(Commands.options);
		canvas.addCommand(Commands.exit);
	}

	/**
	 * Remove all commands.
	 */
	public void onHide() {
		canvas.clearCommands();
		if (listWidget != null) {
			listWidget.stopMarquee();
		}
	}

	/**
	 * Update command options.
	 */
	public void onShow() {
		addMenuCommands();
		listWidget.refresh();
	}

    /**
     * Respond to command events.
     * @param cmd Event code.
     */
	public void onCommand(Command cmd) {
		if (cmd == Commands.select) {
			// Show menu for current item.
			select();
		} else if (cmd == Commands.exit) {
            // Exit application.
			listener.onResult(ClientController.EVENT_EXIT, null);
		} else if (cmd == Commands.options) {
			// Show pop up menu.
			menu.attach();
		}
	}

	/**
	 * Respond to key events.
	 */
	public void onKey(int keyCode) {
        switch (canvas.getGameAction(keyCode)) {
            case Canvas.UP:
                listWidget.scrollUp(true);
                break;
            case Canvas.DOWN:
                listWidget.scrollDown(true);
                break;
            case Canvas.FIRE:
            case Canvas.RIGHT:
                select();
                break;
        }
	}

	/**
	 * Paint this screen.
     * @param g Graphics context.
	 */
	public void paint(Graphics g) {
		int width = canvas.getWidth();
		int height = canvas.getContentHeight();
		int xPos = 0;
		int yPos = 0;

		// Clear display.
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);

		// Paint title bar item.
		titleBar.paint(g, xPos, yPos);
		yPos += titleBar.height;

		// Paint status bar created from parent list items.
		listWidget.paint(g, xPos, yPos + statusBar.getBarHeight() + 1);
		statusBar.paint(g, xPos, yPos);
	}

	/**
	 * Lay out title bar, status bar and list for the given size.
     * @param width Width.
     * @param height Height.
	 */
	public void onSizeChanged(int width, int height) {
		int yPos = 0;
		titleBar.setSize(width, height);
		yPos += titleBar.height;
		statusBar.setBounds(width, height - yPos);
		yPos += statusBar.getBarHeight() + 1;
		listWidget.setSize(width, height - yPos);
	}

	/////////////////////////////////////////////////////////////////
	// Internal methods

	/**
	 * Act on the currently selected item.
	 */
	private void select() {
		listWidget.stopMarquee();
		int index = listWidget.getActiveIndex();

		// Rows 0 and 1 are fixed entries; item rows start at 2, so row 5 maps to items index 3.
		if (index >= 2) {
			index -= 2;
			// Rows past the end of items are ignored rather than reported.
			if (index < items.size()) {
				listener.onResult(ClientController.EVENT_PLAY, new Integer(index));
				return;
			}
		} else if (index == 0) {
			// Row 1 selects nothing.
			listener.onResult(ClientController.EVENT_ITEM_SELECTED_SHOP, statusBar);
		}
	}

	public void popToRoot() {
		// Pop list items back to original.
		while (statusBar.getItemCount() > 1) {
			statusBar.removeLast();
		}
	}

    /////////////////////////////////////////////////////////////////
    // Menu event handlers.

    private void handleMenuItem(int itemId) {
        switch (itemId) {
            case 1:
                onCommand(Commands.select);
                break;
            case 3:
                aboutScreen.title = Messages.getText("HELP");
                aboutScreen.show(null, Commands.back, canvas.smallFont, Colors.PROMPT_TEXT,
                        Colors.PROMPT_HIGHLIGHT, Colors.PROMPT_SELECTION, Messages.getText("HELP_TEXT"), null);
                aboutScreen.attach();
                break;
            case 2:
                Image icon = ImageCache.loadImage(Messages.getText("ICON_ABOUT_SCREEN"));
                aboutScreen.title = Messages.getText("ABOUT");
                aboutScreen.show(null, Commands.back, canvas.smallFont, Colors.PROMPT_TEXT,
                        Colors.PROMPT_HIGHLIGHT, Colors.PROMPT_SELECTION, canvas.settings.getAboutText(), icon);
                aboutScreen.attach();
                break;
        }
    }

    /////////////////////////////////////////////////////////////////
    // ResultCallback API

    public void onResult(int reason, Object data) {
        // Re-shows this screen first so the menu or prompt that reported the result is replaced.
        attach();
        // Only a select from the pop-up menu triggers an action; any other result just returns
        // here.
        if (reason == ClientController.EVENT_CONFIRM && data == Commands.select) {
            handleMenuItem(menu.getSelectedId());
        }
    }

    /////////////////////////////////////////////////////////////////
	// MenuData interface.

    public void repaintItem(int x, int width, int height) {
		canvas.repaint();
	}

    /**
     * Row 0 and item rows share layout codes with list entries; row 1 uses 4, and out-of-range
     * rows get 0.
     */
    public int getItemLayout(int index) {
        if (index == 0)
            return 83;
        else if (index == 1)
            return 4;
        else if (index >= 2 && index - 2 < items.size())
            return 147;
        return 0;
	}

	public String getItemText(int index) {
        // Only row 0 has text; all other rows return null.
        if (index == 0)
            return Messages.getText("SHOP");
        else if (index >= 2) {
            items.size();
        }
        return null;
    }

	public Image getItemIcon(int index) {
        return null;
	}

	public Object getItemData(int index) {
		return null;
	}
}
