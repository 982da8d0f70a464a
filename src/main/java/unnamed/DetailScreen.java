/*
 * Shows a block of text followed by a dividing row and a list of choices in one scrolling list,
 * answering the list widget's per-row queries as its item provider. Rows 0 to lines.size()-1 are
 * text lines, row lines.size() is the divider, and each later row maps to choice index row -
 * lines.size() - 1. setOptions takes the choices from fixed arrays. setContent reads them from a
 * RuleMatcher and lets the user descend into nested entries, tracked by a breadcrumb panel and a
 * stack of saved scroll states. Both setters clear earlier state and then call rebuild, which
 * rewraps the text, sets the row count and lays out the widgets.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DetailScreen extends Screen implements ItemProvider {
	/**
	 * Receives every result this screen reports, from onCommand, openSelected and goBack.
	 */
	private final ResultCallback navigator;

	private final TitleBar titleBar;

	/**
	 * Holds one saved scroll state per nested level entered through openSelected; goBack pops one
	 * on each return, so pushes and pops must stay paired.
	 */
	private final Stack backStack;

	private String[] labels;

	/**
	 * Per-choice layout flags that getItemLayout returns unchanged in options mode; indexed by
	 * choice, not by row.
	 */
	private int[] optionFlags;

	/**
	 * Per-choice result codes passed to the navigator when a choice is picked in options mode;
	 * when null, the content source handles the selection instead.
	 */
	private int[] optionTargets;

	private ListPanel breadcrumb;

	/**
	 * Non-null only in content mode; while it is set, rebuild, getItemLayout, getItemText and
	 * getItemIcon read from it instead of from the arrays.
	 */
	private RuleMatcher contentSource;

	private final ScrollWidget listView;

	private Command contextCommand;

	private Command backCommand;

	/**
	 * When true, the text is split only at its own line breaks instead of being wrapped to
	 * textWidth.
	 */
	private boolean isPlainText;

	private String detailText;

	private Image iconImage;

	private Font itemFont;

	private int fontHeight;

	private int textWidth;

	/**
	 * Text rows produced by rebuild; its size is the offset that every row-index calculation
	 * subtracts, so it must be set before the list widget asks for rows.
	 */
	private Vector lines;

	/**
	 * Breadcrumb item count before setContent appended its own entry; goBack dismisses the screen
	 * once the breadcrumb shrinks back to this count.
	 */
	private int initialDepth;

	/**
	 * The list is first sized to the full width and content height; onSizeChanged later shrinks it
	 * to leave room for the title, the bar and the icon.
	 */
	public DetailScreen(ResultCallback handler) {
		this.navigator = handler;
		this.titleBar = new TitleBar(canvas);
		this.backStack = new Stack();

		itemFont = canvas.mediumFont;
		fontHeight = canvas.getAdjustedFontHeight(itemFont);

		this.listView = new ScrollWidget(this, 0, canvas.getWidth(),
				canvas.getContentHeight(), itemFont, fontHeight,
				Palette.textColor, Palette.backgroundColor,
				Palette.borderColor, Palette.selectedColor);
		listView.setMarquee(true, canvas.platform);
	}

	public final String toString() {
		return "DetailScreen";
	}

	/**
	 * Drops all content and saved scroll states; it runs at the start of setOptions and setContent
	 * and again after dismissal.
	 */
	public final void clearState() {
		contextCommand = null;
		backCommand = null;
		labels = null;
		optionFlags = null;
		optionTargets = null;
		contentSource = null;
		breadcrumb = null;
		iconImage = null;
		detailText = null;
		lines = null;

		listView.reset();
		backStack.removeAllElements();
	}

	/**
	 * Options mode: info must be non-null because rebuild reads its length, and actionFlags and
	 * itemTargets are indexed in the same choice order as info.
	 */
	public final void setOptions(String[] info, int[] actionFlags,
			int[] itemTargets, Command selectCommand, Command backCommand,
			String title, String text, Image headerIcon) {
		clearState();

		this.labels = info;
		this.optionFlags = actionFlags;
		this.optionTargets = itemTargets;
		this.contextCommand = selectCommand;
		this.backCommand = backCommand;
		this.breadcrumb = null;
		this.iconImage = headerIcon;
		this.detailText = text;
		this.isPlainText = false;
		this.titleBar.title = title;

		rebuild();
	}

	/**
	 * Content mode: the select and back commands are fixed, and rebuild takes the title and text
	 * from the source's current item.
	 */
	public final void setContent(RuleMatcher itemSource,
			ListPanel breadcrumb, Image headerIcon) {
		clearState();

		this.contextCommand = Commands.select;
		this.backCommand = Commands.back;
		this.contentSource = itemSource;
		this.breadcrumb = breadcrumb;
		this.iconImage = headerIcon;

		if (breadcrumb != null) {
			// Record the depth before this screen adds its own entry; for example, a breadcrumb
			// with 2 entries gives initialDepth 2 and then holds 3.
			this.initialDepth = this.breadcrumb.getItemCount();
			this.breadcrumb.addItem(contentSource.getCurrentName());
		}

		rebuild();
	}

	public final void attach() {
		canvas.show(this);
	}

	/**
	 * The back command and the home command both go back one level rather than leaving the screen
	 * at once.
	 */
	public final void onCommand(Command cmd) {
		if (cmd == contextCommand) {
			openSelected();
		} else if (cmd == Commands.exit) {
			navigator.onResult(ClientController.EVENT_EXIT, null);
		} else if (cmd == backCommand) {
			goBack();
		} else if (cmd == Commands.home) {
			goBack();
		}
	}

	public final void onKey(final int keyCode) {
		switch (keyCode) {
		// Code 13 is what MainCanvas.keyPressed forwards for the device's delete key, so delete
		// acts as back.
		case 13:
			goBack();
			return;

		// These number keys are swallowed before game-action mapping, so they neither scroll nor
		// select.
		case Canvas.KEY_NUM2:
		case Canvas.KEY_NUM4:
		case Canvas.KEY_NUM5:
		case Canvas.KEY_NUM6:
		case Canvas.KEY_NUM8:
			return;
		}

		// Scrolling changes the active row, so the soft keys are refreshed after each move to show
		// or hide select.
		switch (canvas.getGameAction(keyCode)) {
		case Canvas.UP:
			listView.scrollUp(false);
			updateSoftKeys();
			break;

		case Canvas.DOWN:
			listView.scrollDown(false);
			updateSoftKeys();
			break;

		case Canvas.RIGHT:
		case Canvas.FIRE:
			openSelected();
			break;
		case Canvas.LEFT:
			goBack();
			break;
		}
	}

	/**
	 * Runs after MainCanvas makes this screen current and at the end of rebuild; the canvas clears
	 * commands when a screen hides, so they are added again here.
	 */
	public final void onShow() {
		canvas.addCommand(backCommand);
		updateSoftKeys();

		listView.refresh();
	}

	public final void onHide() {
		canvas.clearCommands();
		listView.stopMarquee();
	}

	/**
	 * Bit 2 of the row's flags decides whether select is offered: the content-mode codes 19, 83
	 * and 147 all contain it, while text rows (1 or 9) and dividers (4) do not.
	 */
	private void updateSoftKeys() {
		final int index;

		// Offer the select command only for selectable items
		if ((index = listView.getActiveIndex()) >= 0
				&& (getItemLayout(index) & 2) != 0) {
			canvas.addCommand(contextCommand);
		} else {
			canvas.removeCommand(contextCommand);
		}
	}

	/**
	 * Splits totalHeight among the title, the breadcrumb or separator strip, the icon and the
	 * list; for example, 300 total with a 20 title, an 8 separator and a 32-pixel icon (36 with
	 * padding) leaves 236 for the list.
	 */
	public final void onSizeChanged(int width, int totalHeight) {
		titleBar.setSize(width, totalHeight);
		// Without a breadcrumb, 8 pixels are reserved, matching the separator strip drawn in
		// paint.
		int menuBarHeight = 8;
		if (breadcrumb != null) {
			breadcrumb.setBounds(width, totalHeight);
			menuBarHeight = breadcrumb.getBarHeight();
		}

		int imgHeight = 0;
		if (iconImage != null) {
			// Space above and below the image
			imgHeight = 2 + iconImage.getHeight() + 2;
		}

		int listHeight = totalHeight - titleBar.height - menuBarHeight
				- imgHeight;
		listView.setSize(width, listHeight);
	}

	/**
	 * Re-reads the source's current item in content mode, rewraps the text, sets the row count and
	 * redoes the layout; listView.reset drops the scroll position, so goBack restores it
	 * afterwards.
	 */
	private void rebuild() {
		if (contentSource != null) {
			final MenuItem info = contentSource.currentItem;
			detailText = PropertyBundle
					.unescape(info.getStringAttribute(RuleMatcher.INFO_ATTR));
			if (detailText == null) {
				// A missing info attribute is treated as empty text, so wrapping never receives
				// null.
				detailText = "";
			} else {
				detailText = info.substitute(detailText);
			}

			isPlainText = info.hasAttribute(RuleMatcher.MARK_ATTR);

			titleBar.title = info.label;
		}

		textWidth = canvas.getWidth() - 9;

		if (isPlainText) {
			lines = TextWrap.splitLines(detailText);
		} else {
			lines = TextWrap.wrap(detailText, textWidth, itemFont);
		}

		int itemCount = lines.size();
		
		int numberOfChoices = contentSource != null ? contentSource
			.getItemCount() : labels.length;
			
		// With no choices the divider is left out as well; for example, 4 lines and 3 choices give
		// 4 + 1 + 3 = 8 rows, but 4 lines and no choices give 4.
		if (numberOfChoices > 0) {
			// dividing line followed by the choices
			itemCount += 1;
			itemCount += numberOfChoices;
		}

		listView.reset();
		listView.setItemCount(itemCount);

		// The layout depends on whether a breadcrumb and an icon are present, so it is recomputed
		// from the current canvas size on every rebuild.
		onSizeChanged(canvas.getWidth(), canvas.getContentHeight());

		onShow();
	}

	private void openSelected() {
		listView.stopMarquee();

		// Map the active row to a choice index; for example, with 3 text rows, row 5 is choice 1,
		// while text rows and the divider give a negative index and do nothing.
		final int index = listView.getActiveIndex() - lines.size() - 1;
		if (index >= 0) {
			if (optionTargets != null) {
				navigator.onResult(optionTargets[index], null);
				return;
			} else {
				final MenuItem choice = contentSource.getItemInfo(index);
				// Kind 7 is opened in place: the breadcrumb grows, the current scroll state is
				// saved for goBack, and the screen is rebuilt from the source's current item.
				if (choice.kind == 7) {
					if (breadcrumb != null)
						breadcrumb.addItem(choice.label);
					backStack.push(listView.getScrollState());
					rebuild();
					canvas.repaint();
					return;
				} else {
					// Any other kind is reported to the navigator together with the breadcrumb.
					navigator.onResult(ClientController.EVENT_ITEM_SELECTED, breadcrumb);
				}
			}
		}
	}

	private void goBack() {
		listView.stopMarquee();

		if (contentSource != null) {
			contentSource.popState();
			if (breadcrumb != null)
				breadcrumb.removeLast();
		}

		// Trace: setContent on a 2-entry breadcrumb sets initialDepth 2 and holds 3, and one
		// descent makes it 4. Back gives 3, which is above 2, so the saved scroll state is
		// restored. Back again gives 2, so the screen is dismissed. Without a breadcrumb, back
		// always dismisses.
		if (breadcrumb != null && breadcrumb.getItemCount() > initialDepth) {
			rebuild();
			listView.setScrollState(backStack.pop());
			canvas.repaint();
		} else {
			navigator.onResult(ClientController.EVENT_DISMISS, null);
			clearState();
		}
	}

	/**
	 * Draws from top to bottom in the same order that onSizeChanged subtracts heights, so the icon
	 * lands just below the list; the breadcrumb is painted last, at the title's bottom edge, into
	 * the bar space skipped earlier.
	 */
	public final void paint(Graphics g) {
		final int titleHeight = titleBar.height;

		final int screenWidth = canvas.getWidth();
		final int contentHeight = canvas.getContentHeight();

		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, contentHeight);

		int top = 0;

		// Draw title
		titleBar.paint(g, 0, top);
		top += titleBar.height;

		// Draw separator or commands
		if (breadcrumb != null) {
			top += breadcrumb.getBarHeight();
		} else {
			g.setColor(Palette.separator);
			g.fillRect(0, top, screenWidth, 8);
			top += 8;
		}

		// Draw text items
		g.setColor(Palette.bodyText);
		g.setFont(itemFont);
		listView.paint(g, 0, top);
		top += listView.height;

		// Draw info icon, if any
		if (iconImage != null) {
			top += 2;
			g.drawImage(iconImage, screenWidth / 2, top, Graphics.HCENTER
					| Graphics.TOP);
		}

		// Draw backstack commands
		if (breadcrumb != null) {
			breadcrumb.paint(g, 0, titleHeight);
		}
	}

	/**
	 * Any row change repaints the whole canvas; the position arguments are not used.
	 */
	public final void repaintItem(int x, int width, int height) {
		canvas.repaint();
	}

	/**
	 * Text rows get flag 1, plus 8 when the text is plain; the divider row gets 4; choices take
	 * their flags from the source's item code or from optionFlags.
	 */
	public final int getItemLayout(final int index) {
		if (index < lines.size()) {
			return 1 | (isPlainText ? 8 : 0);
		} else if (index == lines.size()) {
			// dividing line
			return 4;
		} else {

			final int listIndex = index - lines.size() - 1;

			if (contentSource != null) {
				try {
					final int itemCode = contentSource.getItemCode(listIndex);
					if (itemCode == 9) {
						return 4;
					} else if (itemCode == 6
							|| itemCode == 7
							|| itemCode == 8) {
						return 83;
					} else if (itemCode == 16
							|| itemCode == 17) {
						return 147;
					}
					return 19;
				} catch (RuntimeException ex) {
					System.out.println("XXXJJJ DS:gDP ex: " + ex
							+ " listIndex:" + listIndex);
					throw ex;
				}
			}
			if (optionFlags != null) {
				return optionFlags[listIndex];
			}
			// With neither a source nor flags, a choice row has no flags, so select is never
			// offered for it.
			return 0;
		}
	}

	public final String getItemText(final int index) {
		if (index < lines.size()) {
			return (String) lines.elementAt(index);
		} else if (index == lines.size()) {
			return null;
		} else {
			final int listIndex = index - lines.size() - 1;
			if (contentSource != null) {
				return contentSource.getItemTitle(listIndex);
			}
			// Options mode: choices come straight from the labels array, by choice index.
			return labels[listIndex];
		}
	}

	/**
	 * Icons are looked up only in content mode and only when the library version differs from the
	 * checked value; an id of 0 or below means no icon.
	 */
	public final Image getItemIcon(int index) {
		if (contentSource != null
				&& !"0.20".equals(MenuData.getLibraryVersion())) {
			if (index <= lines.size()) // A line or divider
				return null;

			final int listIndex = index - lines.size() - 1;

			final int iconId = contentSource.getItemIconIndex(listIndex);

			if (iconId > 0) {
				// Decoded images are cached by id, so the raw data is fetched and decoded only on
				// the first miss; when the source has no data, the miss is logged, null is
				// returned and a later call tries again.
				Image img = ImageCache.getCached(iconId);
				if (img == null) {
					final byte[] data = contentSource.getObjectData(iconId);
					if (data != null) {
						img = ImageCache.cacheImage(iconId, data);
					} else {
						canvas.platform.log("DS no icon data for: " + iconId);
					}
				}
				return img;
			}
		}

		return null;
	}

	public final Object getItemData(final int listIndex) {
		return null;
	}
}
