package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Show list of Choice input items.
 */
public final class ListScreen extends Screen implements ResultCallback, ItemProvider {

	/** Screen to be notified when menu/list processing completed. */
	private ResultCallback listener;

	private RuleMatcher model;

    private ScrollWidget listWidget;

	private TitleBar titleBar;

	public ListPanel statusBar;

	/** Current position in list. Used to save/restore current position when showing submenu. */
	private final Stack history;

	/** Depth of root sub-list. */
	private int rootDepth;

	/** Flag indicating if this list is root list. */
	private boolean isRoot;

	/** Title to show if menu/list_screen is not at the root of the tree. */
	private String title;

	private PopUpMenu menu;

	private PromptScreen promptScreen;

	/////////////////////////////////////////////////////////////////
	// Static flag to enable disable key input in menus.

	/** Global key entry flag. */
	private static boolean inputEnabled;

	/**
	 * Enable/disable input at end of menu/list load.
	 */
	public static void setInputEnabled(boolean onOff) {
		inputEnabled = onOff;
	}

	/////////////////////////////////////////////////////////////////
	// Constructor

	/**
	 * Constructor.
	 */
	public ListScreen(ResultCallback listener) {
		super();
		this.history = new Stack();
		this.listener = listener;
	}

	public ListScreen(ResultCallback listener, boolean isRoot) {
		this(listener);
		this.isRoot = isRoot;

		if (this.isRoot) {
			promptScreen = new PromptScreen(this);
			menu = new PopUpMenu(this).addItem(Messages.getText("FN_SELECT"), 1, null)
					.addItem(Messages.getText("HELP"), 3, null)
					.addItem(Messages.getText("ABOUT"), 2, null);
		}
	}

	public String toString() {
		return "ListScreen";
	}

	/////////////////////////////////////////////////////////////////
	// Public API

	/**
	 * Reset screen to initial state. Must be called before displaying new list
	 * on screen.
	 */
	public void reset() {
		model = null;
		title = null;
		statusBar = null;
		history.removeAllElements();
		if (listWidget != null) {
			listWidget.reset();
			listWidget = null;
		}
	}

	/**
	 * Show list built from specified data.
	 * @param newModel Data with which to initialise the screen.
	 */
	public void showList(RuleMatcher newModel) {
		showListWithTitle(newModel, null, null);
	}

	/**
	 * Show list built from specified data.
	 * @param newModel Data with which to initialise the screen.
	 * @param newTitle New title, or null.
	 * @param statusList Item list whose items are shown in top line of
	 * the screen. If this is null, a new one is created showing the
	 * specified title (or the home title if this list is the root).
	 */
	public void showListWithTitle(RuleMatcher newModel, String newTitle, ListPanel statusList) {
		reset();
        model = newModel;
		title = newTitle;
        statusBar = statusList;

		Font font = canvas.mediumFont;
		int yPos = 0;
		int height;

		// Add title bar.
		height = canvas.getAdjustedFontHeight(font);
		titleBar = new TitleBar(canvas);
		yPos += titleBar.height;

		// Create status bar to show items associated with current selection.
		if (statusBar == null) {
			ListPanel panelStyle = ListPanel.createStyle();
			panelStyle.font = font;
			panelStyle.lineHeight = height;
			panelStyle.backgroundColor = Colors.STATUS_BACKGROUND;
			panelStyle.textColor = Colors.STATUS_TEXT;
			panelStyle.selectionColor = Colors.STATUS_SELECTION;
			panelStyle.highlightColor = Colors.STATUS_HIGHLIGHT;
			panelStyle.borderColor = Colors.STATUS_BORDER;
			statusBar = new ListPanel(canvas, panelStyle);
		}
		rootDepth = statusBar.getItemCount();
		if (this.title != null) {
			statusBar.addItem(this.title);
		} else if (isRoot) {
			statusBar.addItem(Messages.getText("HOME"));
		}
		yPos += statusBar.getBarHeight() + 1;

		// Create scroll panel showing list of items.
		int panelWidth = canvas.getWidth();
		int panelHeight = canvas.getContentHeight() - yPos;
		listWidget = new ScrollWidget(this, 0, 
				panelWidth, panelHeight, 
				font, height, 
				Colors.LIST_TEXT, 
				Colors.LIST_BACKGROUND,
				Colors.LIST_BORDER,
				Colors.LIST_SELECTION);
		listWidget.setMarquee(true, canvas.platform);

		// Set initial state of scroll widget.
		titleBar.title = this.title;
		listWidget.setItemCount(newModel.getItemCount());
	}

	/**
	 * Attach screen to OSD and make it visible.
	 */
	public void attach() {
		canvas.show(this);
	}

	/////////////////////////////////////////////////////////////////
	// Event handlers

	private void updateCommands() {
		canvas.clearCommands();
		if (isRoot && statusBar.getItemCount() <= 1) {
			canvas.addCommand(Commands.options);
			if (model.getMatchCount() > 0) {
				canvas.addCommand(Commands.clear);
			} else {
				canvas.addCommand(Commands.exit);
			}
		} else {
			if (model.getItemCount() > 0) {
				canvas.addCommand(Commands.select);
			}
			if (model.getMatchCount() > 0) {
				canvas.addCommand(Commands.clear);
			} else {
				canvas.addCommand(Commands.back);
				canvas.addSecondaryCommand(Commands.home);
			}
		}
	}

	/**
	 * Called when screen is no longer visible.
	 */
	public void onHide() {
		canvas.clearCommands();
		if (listWidget != null) {
			listWidget.stopMarquee();
		}
	}

	/**
	 * Called when screen becomes visible.
	 */
	public void onShow() {
		updateCommands();
		listWidget.refresh();
	}

	/**
	 * Respond to command events.
	 */
	public void onCommand(Command cmd) {
		if (cmd == Commands.select) {
			openSubList();
		} else if (cmd == Commands.back || cmd == Commands.clear) {
			// Clear characters entered if list is being filtered, otherwise go back.
			if (model.getMatchCount() > 0) {
				onKey(8);
			} else {
				goBack();
			}
		} else if (cmd == Commands.home) {
			// Return to root of menu.
			if (isRoot) {
				returnToRoot();
			} else {
				// Return to main home menu.
				listener.onResult(ClientController.EVENT_DISMISS, Commands.home);
			}
		} else if (cmd == Commands.exit) {
            // Exit application.
			listener.onResult(ClientController.EVENT_EXIT, null);
		} else if (cmd == Commands.options) {
			// Show pop up menu.
			menu.attach();
		} else if (cmd == Commands.next || cmd == Commands.previous) {
			// Go to next/previous item in list.
			moveSelection(cmd == Commands.next);
		}
	}

	/**
	 * Respond to key events.
	 */
	public void onKey(int keyCode) {
        int action;

		switch (keyCode) {
			case 8:
				// Remove last filter character.
				model.popState();
				refreshKeepingCursor();
				break;
			case 13:
				goBack();
				break;
			case Canvas.KEY_POUND:
				typeChar('\f');
				break;
			case Canvas.KEY_STAR:
				typeChar('\u000b');
				break;
			case Canvas.KEY_NUM0:
				typeChar('\n');
				break;
			case Canvas.KEY_NUM1:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM3:
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM5:
			case Canvas.KEY_NUM6:
			case Canvas.KEY_NUM7:
			case Canvas.KEY_NUM8:
			case Canvas.KEY_NUM9:
				typeChar((char)(keyCode - Canvas.KEY_NUM1 + 1));
				break;
            default:
                action = canvas.getGameAction(keyCode);
	            switch (action) {
		            case Canvas.UP:
			            listWidget.scrollUp(true);
                        refresh(false);
			            break;
		            case Canvas.DOWN:
                        listWidget.scrollDown(true);
						refresh(false);
			            break;
                    case Canvas.LEFT:
                        if (model.getMatchCount() > 0) {
                            // Clear entered characters.
                            onKey(8);
                        } else {
                            goBack(); 
                        }
                        break;
                    case Canvas.FIRE:
                    case Canvas.RIGHT:
                        openSubList();
                        break;
                }
		}
	}

	private void typeChar(char ch) {
		if (inputEnabled) {
			model.insertCharacter(ch);
			refreshKeepingCursor();
		}
	}

	/**
	 * Paint this screen.
	 */
	public void paint(Graphics g) {
		int width = canvas.getWidth();
		int height = canvas.getContentHeight();
		int x = 0;
		int y = 0;

		// Clear display.
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);

		// Paint title bar item.
		titleBar.paint(g, x, y);
		y += titleBar.height;

		// Paint status bar created from parent list items.
		listWidget.paint(g, x, y + statusBar.getBarHeight() + 1);
		statusBar.paint(g, x, y);
	}

	/**
	 * Lay out title bar, status bar and list for the given size.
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
	 * Refresh list to show updated state after a filter has changed.
	 */
	private void refreshList() {
		listWidget.reset();
		listWidget.setItemCount(model.getItemCount());
		refresh(false);
	}

	/**
	 * Refresh list after the filter text has changed, rebuilding the list items.
	 */
	private void refreshKeepingCursor() {
		refresh(true);
	}

	/**
	 * Refresh the list and title to show new state corresponding to change in filter text.
	 */
	private void refresh(boolean rebuild) {
		if (rebuild) {
			listWidget.reset();
			listWidget.setItemCount(model.getItemCount());
		}

		// Show title of list from which current item was selected. If filter string is being
		// applied to this list, then show title / current match.
		int matchCount = model.getMatchCount();
		if (matchCount > 0) {
			// Get current item from list.
			int index = listWidget.getActiveIndex();
			String name = null;
			if (model.getItemCount() > 0) {
				name = model.getMatchedText(index);
			}

			if (name != null) {
				titleBar.title = Messages.getText("MATCH") + name + '_';
			} else {
				titleBar.title = Messages.getText("NO_MATCH");
			}
		} else {
			System.out.println("Lister depth: " + model.getStackDepth());
			if (model.getStackDepth() > 0) {
				titleBar.title = model.getCurrentName();
			} else {
				titleBar.title = title;
			}
		}
		onShow();
		canvas.repaint();
	}

	/**
	 * Open the item which corresponds to the currently selected index. If the
	 * item is a list, then show the list. Otherwise call the listener. 
	 */
	private void openSubList() {
		listWidget.stopMarquee();
		int index = listWidget.getActiveIndex();
		if (index >= 0) {
			// Call listener to process the current selection.
			notifyPlaylistState();
			MenuItem info = model.getItemInfo(index);
			int itemKind = info.kind;
			canvas.platform.log("New filter: " + model.describeFilter());
			if (itemKind == 6) {
				// Selecting an item should cause item to be added to the context.
				statusBar.addItem(info.label);

				// Save current position and show next menu.
				history.push(listWidget.getScrollState());
				refreshList();
				onShow();
				canvas.repaint();
			} else {
				listener.onResult(ClientController.EVENT_ITEM_SELECTED, statusBar);
			}
		}
	}

	/**
	 * Go back to previous menu, restoring the saved scroll position.
	 */
	private void goBack() {
		if (statusBar.getItemCount() > rootDepth + 1) {
			listWidget.stopMarquee();
			model.popState();
			statusBar.removeLast();
			refreshList();
			listWidget.setScrollState(history.pop());

			if (isRoot && statusBar.getItemCount() <= 1) {
				listener.onResult(ClientController.EVENT_STATE_MACHINE, null);
			} else {
				onShow();
				canvas.repaint();
			}
		} else {
			if (!isRoot) {
				listWidget.stopMarquee();
				model.popState();
				statusBar.removeLast();
				listener.onResult(ClientController.EVENT_DISMISS, null);
				reset();
			}
		}
	}

	private void notifyPlaylistState() {
		int index = listWidget.getActiveIndex();
		if (model.hasFilterAttribute(RuleMatcher.PLAST_ATTR) && 
		        model.getItemCode(index) == 7 && 
		        model.getItemSubtype(index) == 1) {
			boolean hasNextItem = false;
			if (index + 1 < listWidget.itemCount) {
				// Check if next item is of the same kind.
				final int nextCode = model.getItemCode(index + 1);
				final int nextSubtype = model.getItemSubtype(index + 1);
				hasNextItem = (nextCode == 7 && nextSubtype == 1);
			}
			listener.onResult(ClientController.EVENT_HAS_A_NEXT_ITEM, new Boolean(hasNextItem));
		}
	}

	/**
	 * Return to root of menu.
	 */
	public void returnToRoot() {
		while (model.popState() >= 0) {
			// Keep popping up levels.
		}

		// Pop list items back to original.
		while (statusBar.getItemCount() > rootDepth + 1) {
			statusBar.removeLast();
		}

		refreshList();
		onShow();
		canvas.repaint();
	}

	private void handleMenuItem(int cmd) {
		switch (cmd) {
    		case 1:
    			onCommand(Commands.select);
    			break;
    		case 3:
    			promptScreen.title = Messages.getText("HELP");
    			promptScreen.show(null, Commands.back, canvas.smallFont, Colors.PROMPT_TEXT,
    					Colors.PROMPT_HIGHLIGHT, Colors.PROMPT_SELECTION, Messages.getText("HELP_TEXT"), null);
    			promptScreen.attach();
    			break;
    		case 2:
    			Image icon = ImageCache.loadImage(Messages.getText("ICON_ABOUT_SCREEN"));
    			promptScreen.title = Messages.getText("ABOUT");
    			String text = canvas.settings.getAboutText();
    			promptScreen.show(null, Commands.back, canvas.smallFont, Colors.PROMPT_TEXT,
    					Colors.PROMPT_HIGHLIGHT, Colors.PROMPT_SELECTION, text, icon);
    			promptScreen.attach();
    			break;
		}
	}

	private void moveSelection(boolean next) {
		boolean isPlaylist = model.hasFilterAttribute(RuleMatcher.PLAST_ATTR);
		System.out.println("XXX Select NEXT/PREVIOUS item if playlist - " + isPlaylist);
		if (isPlaylist) {
			final int index = listWidget.getActiveIndex();
			if (next) {
				listWidget.scrollDown(false);
			} else {
				listWidget.scrollUp(false);
			}
			final int currentIndex = listWidget.getActiveIndex();
			if (currentIndex != index) {
				listWidget.stopMarquee();
				final int itemCode = model.getItemCode(currentIndex);
				final int itemSubtype = model.getItemSubtype(currentIndex);
				if (itemCode == 7 && itemSubtype == 1) {
					notifyPlaylistState();
					MenuItem info = model.getItemInfo(currentIndex);
					int actionIndex = info.getAttributeOrDefault(RuleMatcher.ACTION_ATTR, -1);
					if (actionIndex >= 0) {
						listener.onResult(ClientController.EVENT_ITEM_SELECTED_BG, statusBar);
						model.getItemAtIndex(actionIndex);
					}
					listener.onResult(ClientController.EVENT_ITEM_SELECTED, statusBar);
				}
			}
		}
	}

	/////////////////////////////////////////////////////////////////
	// ResultCallback API

	public void onResult(int reason, Object data) {
		attach();
		if (reason == ClientController.EVENT_CONFIRM && data == Commands.select) {
			handleMenuItem(menu.getSelectedId());
		}
	}

	/////////////////////////////////////////////////////////////////
	// MenuData interface.

	public void repaintItem(int x, int width, int height) {
		canvas.repaint();
	}

	public int getItemLayout(int index) {
		int itemCode = model.getItemCode(index);
		if (itemCode == 9) {
			return 4;
		}
		if (itemCode == 6 || itemCode == 7 || itemCode == 8) {
			return 83;
		}
		if (itemCode == 16 || itemCode == 17) {
			return 147;
		}
		return 19;
	}

	public String getItemText(int index) {
		return model.getItemTitle(index);
	}

	public Image getItemIcon(int index) {
		// No image resources for library version 0.20.
		if ("0.20".equals(MenuData.getLibraryVersion())) {
			return null;
		}

		int iconId = model.getItemIconIndex(index);
		if (iconId > 0) {
			Image img = ImageCache.getCached(iconId);
			if (img == null) {
				byte[] iconData = model.getObjectData(iconId);
				if (iconData != null) {
					img = ImageCache.cacheImage(iconId, iconData);
				} else {
					canvas.platform.log("LS no icon data for: " + iconId);
				}
			}
			return img;
		}
		return null;
	}

	public Object getItemData(int index) {
		return null;
	}
}
