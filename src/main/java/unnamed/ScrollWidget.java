/*
 * A scrolling vertical list view that gets each item's layout bits, text, icon and data from an
 * ItemProvider, fits the items into a viewport, paints them and moves the focus among interactive
 * items. layout() finds the first page (lastFit), the last top position (lastIndex) and the drawn
 * range, and can shrink height to the content. When it meets an image or custom item, it switches
 * to per-item height arrays and runs again. scrollDown and scrollUp move active and the [top,
 * bottom] window, stepping through tall items by rowHeight via scrollOffset, then ask the model to
 * repaint. paint records the position and sets bottom again, and a Timer with ScrollWidgetTask
 * calls advanceMarquee so that an overlong row scrolls its text.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollWidget
{
	/**
	 * Every per-item query (layout bits, text, icon, data) and every repaint request goes through
	 * this provider.
	 */
	private final ItemProvider model;
	
	/**
	 * layout() always sets this to 0, and scrolling clamps top to it.
	 */
	private int firstIndex; 
	private int lastFit; // index of the last item that fits on the first page
	private int top; // index of first drawn item; drawn items are in [top, bottom]
	private int active; // index of focused item
	private int bottom; // index of last drawn item; drawn items are in [top, bottom]
	private int lastIndex;  // largest index that top may take
	/**
	 * Set to itemCount - 1, so it is -1 for an empty list; scrolling then does nothing and
	 * getActiveIndex returns -1.
	 */
	private int maxIndex;
	// offset into a tall item (image or custom item) shown at the top
	private int scrollOffset;

	public int itemCount;
	private int x; // position of the last paint
	private int y; // ditto
	/**
	 * Height asked for by the constructor or setSize. It is kept apart from height because layout
	 * may shrink height, and setItemCount lays out again from this value so the widget can grow
	 * back.
	 */
	private int requestedHeight;
	public int height; // set by layout(), may shrink to fit the content
	public int width;
	
	private final Font font;
	private final int rowHeight;
	private int textColor;
	private int backgroundColor;
	private int borderColor;
	private int selectedColor;
	/**
	 * layout() sets 4 only when lastIndex differs from firstIndex; getTextWidth subtracts this
	 * from every row's text width.
	 */
	private int scrollbarWidth; // 0 = no scroll bar
	private boolean variableHeight; // false = fixed height for all items, true = item heights differ and are kept in the arrays below
	/**
	 * Entry n is the sum of the heights before item n; for example, heights 20, 6 and 54 give
	 * offsets 0, 20 and 26.
	 */
	private int[] itemOffsets; // helper array - only used when variableHeight is true
	private int[] itemHeights; // helper array - " "
	/**
	 * Sum of itemHeights, used to find lastIndex and to scale the scroll bar in variable-height
	 * mode.
	 */
	private int totalHeight;

	// marquee animation:
	private Timer timer;
	/**
	 * Both the task and the timer are null while no marquee runs.
	 */
	private TimerTask scrollTask;
	private boolean animated;
	/**
	 * Time in milliseconds of the last marquee start or tick; updateMarquee replaces a timer that
	 * has been silent for more than 400 ms. It is 0 after stopMarquee.
	 */
	private long lastTickTime;
	/**
	 * Item whose text paint scrolls, or -1 for none.
	 */
	private int marqueeIndex;
	/**
	 * Number of steps the marquee text has moved; it resets to 0 on each updateMarquee and after a
	 * full cycle.
	 */
	private int marqueeTick;
    /**
     * ScrollWidgetTask runs advanceMarquee through this handler, and layout logs items with no
     * known kind bit to it when it is not null.
     */
    public MidpDevice uiHandler;
    /**
     * When false, no row is drawn as focused, though active still moves.
     */
    public boolean focusable;

    public ScrollWidget(ItemProvider itemProvider,
                                  int itemCount,
                                  int width,
                                  int height,
                                  Font font,
                                  int rowHeight,
                                  int textColor,
                                  int backgroundColor,
                                  int borderColor,
                                  int selectedColor)
	{
        // reset() runs before the fields are assigned because it sets itemCount to 0; the
        // itemCount passed in is stored after it.
        reset();

        this.model = itemProvider;
        this.itemCount = itemCount;
        this.width = width;
		this.requestedHeight = height;
		this.font = font;
        this.rowHeight = rowHeight;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        this.borderColor = borderColor;
        this.selectedColor = selectedColor;
        focusable = true;

		// Runs last because it needs model, rowHeight and itemCount. It starts in fixed-height
		// mode and switches itself to variable heights if it meets an image or custom item.
		layout(this.width, this.requestedHeight);
	}

    /**
     * Arrays only grow, so they may be longer than itemCount. Switching to fixed heights drops
     * them.
     */
    private void configureArrays(boolean variableHeight, int size)
    {
        if (variableHeight && (itemOffsets == null || size > itemOffsets.length)) {
            itemOffsets = new int[size];
            itemHeights = new int[size];
        }

        this.variableHeight = variableHeight;

        if (! variableHeight) {
            itemOffsets = null;
            itemHeights = null;
        }
    }

// API
	public final void setMarquee(boolean animated, MidpDevice uiHandler)
	{
		// Only stores the settings; nothing starts until refresh or a scroll calls updateMarquee.
		this.animated = animated;
		this.uiHandler = uiHandler;
	}

	/**
	 * Chooses the visible row to marquee again, starting or stopping the timer to match.
	 */
	public final void refresh()
	{
		updateMarquee();
	}

	/**
	 * Can be called more than once. The task is cancelled before the timer, and lastTickTime is
	 * cleared only when a timer existed.
	 */
	public final void stopMarquee()
	{
		if (scrollTask != null) {
			scrollTask.cancel();
			scrollTask = null;
		}

		if (timer != null) {
			timer.cancel();
			timer = null;
			lastTickTime = 0;
		}
	}

	/**
	 * Linear scan that returns the first index in [begin, bottom] whose layout contains all bits
	 * of property, or bottom + 1 when none does. For example, with property 2 and layouts 1, 3, 3
	 * at indices 3 to 5, begin 3 returns 4.
	 */
	private int findNextMatch(int begin, int property, int bottom)
	{
		if (begin > bottom) {
			return bottom + 1;
		}

		// find next matching
		int next;
		for (next = begin; next <= bottom && (property & model.getItemLayout(next)) != property; next++);

		return next;
	}

	/**
	 * Scans downward and returns top - 1 when no match is found; a begin already below top is
	 * returned unchanged.
	 */
	private int findPrevMatch(int begin, int property, int top)
	{
		// find previous matching
		int prev;
		for (prev = begin; prev >= top && (property & model.getItemLayout(prev)) != property; prev--);

		return prev;
	}

	/**
	 * Moves focus to the next interactive item inside the drawn range; if there is none, it
	 * scrolls the window by one item, or by rowHeight into a tall top item. It returns false when
	 * there are fewer than two items, or at the end when not circular.
	 */
	public final boolean scrollDown(boolean circular)
	{
		if (maxIndex > 0) {
			// 2 = interactive
			int next = findNextMatch(active + 1, 2, bottom);

			// past the last interactive item: at the end, unless a tall last item still has to be scrolled into view
			boolean atEnd = false;
			// next can pass maxIndex only when bottom is already maxIndex, so the last item is
			// drawn.
			if (next > maxIndex) {
				int properties = model.getItemLayout(maxIndex);
				if (!isImageItem(properties) && !isCustomItem(properties)) {
					atEnd = true;
				}
				else {
					// Image and custom items always force variable-height mode, so the arrays
					// exist here. For example, if content ends at 300 and the view top is at 200 +
					// 40, then 60 px remain, and the list is at its end when height is at least
					// 60.
					int contentEnd = itemOffsets[bottom] + itemHeights[bottom];
					int viewTop = itemOffsets[top] + scrollOffset;

					if (contentEnd - viewTop <= height) {
						atEnd = true;
					}
				}
			}

			if (atEnd) {
				if (circular) {
					// Wrap to the first page and focus the first interactive item, searching up to
					// lastFit - 1.
					top = firstIndex;
					bottom = lastFit;
					scrollOffset = 0;

					active = findNextMatch(top, 2, bottom - 1);
				}
				else {
					return false;
				}
			}
			else {
				// The next interactive item is beyond the drawn range, so the view scrolls instead
				// of only moving the focus.
				if (next > bottom) {
					int layout = model.getItemLayout(top);

					if (isImageItem(layout) || isCustomItem(layout)) {
						// A tall top item scrolls one row height at a time and is dropped once the
						// offset reaches its height. For example, with an image 50 high and
						// rowHeight 20, the offsets go 20, 40, then 60 >= 50 moves top on.
						scrollOffset += rowHeight;

						int imageHeight = isImageItem(layout) ? ((Image)model.getItemData(top)).getHeight() : ((CustomItem)model.getItemData(top)).getHeight();
						if (scrollOffset >= imageHeight) {
							top++;
							scrollOffset = 0;
						}
					}
					else {
						top++; // adjust head first
					}

					if (top > lastIndex) {
						top = lastIndex;
					}

					if (variableHeight) {
						// Height of the content from the view top through bottom; bottom grows by
						// one only while this is less than height.
						int distance = itemOffsets[bottom] + itemHeights[bottom] - itemOffsets[top] - scrollOffset;
						if (distance < height)
							bottom++;
					}
					else {
						bottom++;
					}
					if (bottom > maxIndex) {
						bottom = maxIndex;
					}

					// Focus goes to bottom when the old focus has scrolled off, when bottom is
					// interactive, or when the old focus is not interactive.
					if (active < top || isInteractive(model.getItemLayout(bottom)) || ! isInteractive(model.getItemLayout(active))) {
						active = bottom;
					}
				}
				else {
					active = next;
				}
			}

			// The marquee row may change with the window, so it is chosen again before the repaint
			// request.
			updateMarquee();
			model.repaintItem(x, width, height);

			return true;
		}

		return false;
	}

	/**
	 * Mirror of scrollDown: it moves focus to the previous interactive item in view, otherwise
	 * scrolls up by one item or by rowHeight within a tall top item.
	 */
	public final boolean scrollUp(boolean circular)
	{
		if (maxIndex > 0) {
			int prev;
			// At the start only when no interactive item is left above and no tall item is partly
			// scrolled.
			if ((prev = findPrevMatch(active - 1, 2, top)) < firstIndex && scrollOffset == 0) {
				if (circular) {
					// Wrap to the last page and focus the last interactive item, searching down to
					// top + 1.
					top = lastIndex;
					bottom = maxIndex;

					active = findPrevMatch(bottom, 2, top + 1);
				}
				else {
					return false;
				}
			}
			else {
				if (prev < top) {
					int layout = model.getItemLayout(top);

					// A partly scrolled tall top item backs up one row before top moves.
					if (scrollOffset > 0 && (isImageItem(layout) || isCustomItem(layout))) {
						scrollOffset -= rowHeight;
					}
					else {
						// Stepping onto a tall item shows its last row first; for example, height
						// 50 with rowHeight 20 gives offset 30.
						top--; // adjust head
						int headLayout = model.getItemLayout(top);
						if (top >= 0 && (isImageItem(headLayout) || isCustomItem(headLayout))) {
							int imageHeight = isImageItem(headLayout) ? ((Image)model.getItemData(top)).getHeight() : ((CustomItem)model.getItemData(top)).getHeight();
							scrollOffset = imageHeight - rowHeight;
						}
					}

					// Stepping back can go negative, for example offset 10 minus 20, so it is
					// clamped to 0.
					if (scrollOffset <= 0) {
						scrollOffset = 0;
					}
					if (top < firstIndex) {
						top = firstIndex;
					}

					if (variableHeight) {
						// bottom drops by one only when the content from the view top through
						// bottom is taller than the view.
						int distance = itemOffsets[bottom] + itemHeights[bottom] - itemOffsets[top] - scrollOffset;

						if (distance > height) {
							bottom--;
						}
					}
					else {
						bottom--;
					}

					// The window never ends above the first page.
					if (bottom < lastFit) {
						bottom = lastFit;
					}

					// Focus goes to top when the old focus has scrolled off, when top is
					// interactive, or when the old focus is not interactive.
					if (active > bottom || isInteractive(model.getItemLayout(top)) || ! isInteractive(model.getItemLayout(active))) {
						active = top;
					}
				}
				else {
					active = prev;
				}
			}

			updateMarquee();
			model.repaintItem(x, width, height);

			return true;
		}

		return false;
	}

	/**
	 * Returns -1 only for an empty list.
	 */
	public final int getActiveIndex()
	{
		if (maxIndex >= 0) {
			return active;
		}

		return -1;
	}

	/**
	 * New array of {top, active, bottom}; scrollOffset and marquee state are not part of it.
	 */
	public final Object getScrollState()
	{
		return new int[] { top, active, bottom };
	}

	/**
	 * Takes an array from getScrollState; the values are not checked against the current item
	 * count. null is rejected, and any object that is not an int[] fails the cast.
	 */
	public final void setScrollState(Object input)
	{
		int[] state;
		if ((state = (int[])input) == null) {
			throw new IllegalArgumentException("bad scroll state");
		}

		top = state[0];
		active = state[1];
		bottom = state[2];
	}

	/**
	 * Stops the marquee and empties the list in fixed-height mode; width and height are kept and
	 * no layout runs.
	 */
	public final void reset()
	{
		stopMarquee();

		itemCount = 0;
		active = 0;
		firstIndex = 0;
		lastIndex = 0;
		top = 0;
		// -1 here means that no item fits, no item exists or nothing has been drawn yet.
		lastFit = -1;
		maxIndex = -1;
		bottom = -1;
		scrollOffset = 0;
		marqueeIndex = -1;

        variableHeight = false;
        itemOffsets = null;
        itemHeights = null;
        totalHeight = 0;
    }

    public final void setItemCountVariable(int itemCount, boolean variableHeight)
    {
        configureArrays(variableHeight, itemCount);
        setItemCount(itemCount);
    }

	public final void setItemCount(int itemCount)
	{
        // Grow the arrays before layout writes itemCount entries into them.
        if (variableHeight && itemCount > itemOffsets.length) {
            configureArrays(variableHeight, itemCount);
        }

		this.itemCount = itemCount;

		// Lays out from requestedHeight, so a height shrunk for earlier content does not stick.
		layout(this.width, this.requestedHeight);
	}

	/**
	 * Draws the background, then items from top down to the bottom edge, then the scroll bar, and
	 * updates bottom on the way. It stores beginX and beginY for the scroll bar and later repaint
	 * requests.
	 */
	public final void paint(Graphics g, int beginX, int beginY)
	{
        g.setStrokeStyle(Graphics.SOLID);

		g.setFont(font);

        x = beginX;
        y = beginY;

        int pClipX = g.getClipX();
        int pClipY = g.getClipY();
        int pClipW = g.getClipWidth();
        int pClipH = g.getClipHeight();

        // The caller's clip was saved above and is restored at the end.
        g.setClip(x, y, width, height);

        g.setColor(backgroundColor);
        g.fillRect(x, y, width, height);

        // One-pixel inset at the top.
        beginY++;

        int totalItems = maxIndex - firstIndex + 1;

        // An empty list shows the EMPTY text centred one row down.
        if (totalItems <= 0) {
            g.setColor(textColor);

			g.drawString(Messages.getText("EMPTY"), beginX + width / 2, beginY + rowHeight, Graphics.TOP | Graphics.HCENTER);
        }
        else {
            int iconOffsetX;
            int textWidth;
            int x;
            int layout;
            int pEndY = this.y + height - 1;

            beginY += 0;

            // Stops after the last item or once the next item would start within the last 2 px.
            for (int n = top; n <= maxIndex && beginY < pEndY - 1; n++) {
                layout = model.getItemLayout(n);

                iconOffsetX = 0;

                if (isIconItem(layout)) {
					Image image = model.getItemIcon(n);

                    // An item with an icon gets a square slot rowHeight wide. The text width
                    // shrinks by that slot and, for interactive rows, by the 7 px arrow column.
                    iconOffsetX = imageSlotWidth(image);
                    textWidth = getTextWidth(iconOffsetX, isInteractive(layout));
                    x = this.x + iconOffsetX;

                    // The selection covers icon slot, 5 px margin, text and 7 px arrow column; for
                    // example, 20 + 5 + 100 + 7 gives rightX 132.
                    if (isFocusedRow(n, layout)) {
                        int rightX = iconOffsetX + 5 + textWidth + 7;
                        int midY = beginY + rowHeight;

                        // top
                        g.setColor(0xD3D3D3);
                        g.drawLine(this.x, beginY - 1, rightX, beginY - 1);
                        // selection
                        g.setColor(selectedColor);
                        g.fillRect(this.x, beginY, rightX + 1, rowHeight);

                        g.setColor(0xA9A9A9);
                        g.drawLine(this.x, midY, rightX, midY);
                        g.drawLine(this.x, midY  + 1, rightX, midY + 1);
                    }

                    // The icon is clipped to the slot width and the row height, right-aligned to
                    // the slot edge and vertically centred.
                    if (image != null) {
                        int iconWidth = image.getWidth();
                        if (iconWidth > iconOffsetX) {
                            iconWidth = iconOffsetX;
                        }
                        int iconHeight = image.getHeight();
                        if (iconHeight > rowHeight) {
                            iconHeight = rowHeight;
                        }

                        g.drawRegion(image, 0, 0, iconWidth, iconHeight, 0, (x = this.x + iconOffsetX), beginY + rowHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
                    }

					String text = model.getItemText(n);
					String shownText;
					// A null text shows EMPTY, the marquee row shows a window shifted by
					// marqueeTick with a seven-space gap, and other rows are truncated to
					// textWidth.
					if (text == null) {
						shownText = Messages.getText("EMPTY");
					}
					else if (n == marqueeIndex) {
						shownText = TextWrap.scrollWindow(text, marqueeTick, "       ", textWidth, font);
					}
					else {
						shownText = TextWrap.truncate(text, textWidth, font, false);
					}

                    g.setColor(textColor);
                    if (isCentered(layout)) {
                        g.drawString(shownText, x + textWidth / 2, beginY, Graphics.TOP | Graphics.HCENTER);
                    }
                    else {
                        g.drawString(shownText, this.x + iconOffsetX + 5, beginY + MainCanvas.getTextVerticalIndent(), Graphics.LEFT | Graphics.TOP);
                    }

                    // Arrows go in the 7 px column right of the text, and only on the focused row.
                    if (isFocusedRow(n, layout)) {
                        if (hasRightArrow(layout)) {
                            int columnWidth = 7;
                            int arrowWidth = 2;
                            int arrowX = this.x + iconOffsetX + 5 + textWidth + 1;
                            int arrowY;
                            // Right-pointing triangle, 10 px tall and 5 px wide.
                            g.fillTriangle(arrowX, (arrowY = beginY + rowHeight / 2) - 5, arrowX, arrowY + 5, arrowX + columnWidth - arrowWidth, arrowY);
                        }
                        else if (hasDoubleArrow(layout)) {
                            int columnWidth = 7;
                            int arrowWidth = 3;
                            int arrowX = this.x + iconOffsetX + 5 + textWidth;
                            int arrowY;
                            int baseX = arrowX + arrowWidth;
                            int tipX = arrowX + columnWidth - 1;
                            // Two triangles share a base at arrowX + 3; one points left to arrowX
                            // and the other right to arrowX + 6.
                            g.fillTriangle(baseX, (arrowY = beginY + rowHeight / 2) - arrowWidth, baseX, arrowY + arrowWidth, arrowX, arrowY);
                            g.fillTriangle(baseX, arrowY - arrowWidth, baseX, arrowY + arrowWidth, tipX, arrowY);
                        }
                    }

                    beginY += rowHeight;
                    // The focused row takes 2 extra px for the two lines under the selection.
                    if (isFocusedRow(n, layout)) {
                        beginY += 2;
                    }
                }
                else if (isSeparator(layout)) {
					g.setColor(Palette.separatorColor);
                    // 2 px gap, 2 px bar, 4 px after it: 6 px in all, the same as layout reserves
                    // for a separator.
                    beginY += 2;
                    g.fillRect(0, beginY, width - scrollbarWidth, 2);
                    beginY += 4;
                }
                else if (isImageItem(layout)) {
                    Image image;
                    if ((image = (Image)model.getItemData(n)) != null) {
                        beginY += 2;
                        // Only the top item is cut by scrollOffset; the advance of height - offset
                        // + 4 matches the + 4 in layout.
                        int offsetY = (n == this.top ? scrollOffset : 0);

                        g.drawRegion(image, 0, offsetY, image.getWidth(), image.getHeight() - offsetY, 0, width / 2, beginY, Graphics.TOP | Graphics.HCENTER);

                        beginY += image.getHeight() - offsetY + 2;
                    }
                }
                else if (isCustomItem(layout)) {
                    CustomItem customItem;
                    if ((customItem = (CustomItem)model.getItemData(n)) != null) {
                        beginY += 2;
                        int offsetY = (n == this.top ? scrollOffset : 0);
                        // Only the space is advanced, by the item's visible height capped to the
                        // room left in the view, plus 2 px margins.
                        int shownHeight = (customItem.getHeight() - offsetY);
                        int spaceBelow = height - (beginY - this.y);
                        if (shownHeight > spaceBelow) {
                            shownHeight = spaceBelow;
                        }

                        beginY += shownHeight + 2;
                    }
                }

                // bottom ends as the last item whose advance still ends inside the widget.
                if (beginY <= pEndY) {
                    bottom = n;
                }
            }

            if (scrollbarWidth > 0) {
                int y;
                int h;

                if (variableHeight) {
                    // Thumb scaled by pixels; for example, height 100, totalHeight 400 and offset
                    // 200 give y + 50 and h 25.
                    y = this.y + (itemOffsets[top] + scrollOffset) * height / totalHeight;
                    h = height * height / totalHeight;
                }
                else {
                    // Thumb scaled by item indices; for example, 20 items, top 5, bottom 9 and
                    // height 100 give y + 25 and h 25.
                    y = this.y + top * height / totalItems;
                    h = (bottom + 1 - top) * height / totalItems;
                }
                // The thumb is never shorter than 4 px.
                if (h < 4) {
                    h = 4;
                }

                g.setColor(Palette.scrollbarColor);
                g.fillRect(this.x + width - scrollbarWidth, y, scrollbarWidth, h);

                g.setColor(borderColor);
                g.drawRect(this.x + width - scrollbarWidth, this.y, scrollbarWidth, height - 1);
                g.drawLine(0, pEndY, width, pEndY); // at the bottom only
            }
        }

        g.setClip(pClipX, pClipY, pClipW, pClipH);
	}

	/**
	 * The new height becomes the requested one, so later relayouts keep it.
	 */
	public final void setSize(int width, int height)
	{
        this.requestedHeight = height;

        layout(width, requestedHeight);
	}

    /**
     * Measures the items against the height less 4 px to find lastFit, shrinks height to short
     * content, finds lastIndex, chooses the scroll bar and clamps top. Focus then goes to the
     * first interactive item from top through lastFit, or to lastFit + 1 when there is none.
     */
    private void layout(int width, int height)
    {
        this.width = width;
        this.height = height;

        int remainingHeight = height - 0;
        remainingHeight -= 4;

        int firstItemOffset = 0;
        firstIndex = firstItemOffset;
        maxIndex = firstItemOffset + itemCount - 1;
        lastFit = 0;

        if (variableHeight) {
            totalHeight = 0;

            // Text rows take rowHeight and separators 6; image and custom items take their own
            // height + 4, matching paint's 2 px margins. Items with no known kind bit take 0 and
            // are logged.
            for (int n = 0; n < itemCount; n++) {
                itemOffsets[n] = totalHeight;

                int layout = model.getItemLayout(n);

                if (isIconItem(layout)) {
                    itemHeights[n] = rowHeight;
                }
                else if (isSeparator(layout)) {
                    itemHeights[n] = 6;
                }
                else if (isImageItem(layout)) {
                    Image image = (Image)model.getItemData(n);
                    itemHeights[n] = image.getHeight() + 4;
                }
                else if (isCustomItem(layout)) {
                    CustomItem customItem = (CustomItem)model.getItemData(n);
                    itemHeights[n] = customItem.getHeight() + 4;
                }
                else {
                    if (uiHandler != null) {
                        uiHandler.log("SW undisplayable properties: " + layout);
                    }
                    itemHeights[n] = 0;
                }
                totalHeight += itemHeights[n];

                // For example, with 96 px left and heights 20, 20, 60, the totals are 20, 40, 100,
                // so lastFit is 1.
                if (totalHeight <= remainingHeight) {
                    lastFit = n;
                }
            }

            bottom = lastFit;

            if (totalHeight < remainingHeight) {
                // shrink to the content
                if (itemCount > 0) {
                    // Content plus the 4 reserved px plus 1; for example, a total of 60 gives 65.
                    this.height = totalHeight + 0 + 4 + 1;
                }
                else {
                    // room for the EMPTY text
                    this.height = rowHeight * 2 + 1;
                }
            }
        }
        else {
            int n;
            // For example, height 100 and rowHeight 20 give 96, then 76, 56, 36, 16, -4, so
            // lastFit is 3 and the loop stops.
            for (n = firstIndex; n <= maxIndex && remainingHeight > 0; n++) {
                int layout = model.getItemLayout(n);

                if (isIconItem(layout)) {
                    remainingHeight -= rowHeight;
                }
                else if (isSeparator(layout)) {
                    remainingHeight -= 6;
                }
                else if (isImageItem(layout) || isCustomItem(layout)) {
                    // items of differing heights: redo the layout with offset arrays
                    configureArrays(true, itemCount);
                    // Restarts in variable mode; the variable branch never recurses, so this runs
                    // at most once.
                    layout(width, height);

                    return;
                }

                if (remainingHeight >= 0) {
                    lastFit = n;
                }
            }

            bottom = lastFit;

            if (remainingHeight > 0) {
                // shrink to the content
                if (itemCount > 0) {
                    // For example, a requested 100 with three 20 px rows leaves 36, so height
                    // becomes 65, the same result as variable mode.
                    this.height = height - remainingHeight + 1;
                }
                else {
                    // room for the EMPTY text
                    this.height = rowHeight * 2 + 1;
                }
            }
        }

        if (maxIndex >= firstIndex) {
            // find the largest top index that still fills the view
            lastIndex = maxIndex;

            if (variableHeight) {
                // lastIndex becomes the first item starting at or below totalHeight - height; for
                // example, total 400 and height 100 take the first item whose offset is at least
                // 300.
                for (int n = itemCount - 1; n >= 0 && itemOffsets[n] >= totalHeight - height; n--) {
                    lastIndex = n;
                }
            }
            else {
                int n;
                // Walks back from the end; lastIndex ends as the earliest item from which all the
                // rest still fit.
                for (n = maxIndex, remainingHeight = height - 0 - 4; n >= firstIndex && remainingHeight > 0; n--) {
                    int layout = model.getItemLayout(n);

                    if (isIconItem(layout)) {
                        remainingHeight -= rowHeight;
                    }
                    else if (isSeparator(layout)) {
                        remainingHeight -= 6;
                    }
                    else if (isImageItem(layout) || isCustomItem(layout)) {
                        configureArrays(true, itemCount);
                        layout(width, height);

                        return;
                    }

                    if (remainingHeight >= 0) {
                        lastIndex = n;
                    }
                }
            }

            // The scroll bar shows only when more than one top position exists.
            if (firstIndex != lastIndex) {
                scrollbarWidth = 4;
            }
            else {
                scrollbarWidth = 0;
            }

            // After the item count drops, pull top back and draw through to the end.
            if (top > lastIndex) {
                top = lastIndex;
                bottom = maxIndex;
            }

            active = findNextMatch(top, 2, lastFit);
        }
        else {
            // An empty list keeps top and active at 0.
            top = firstIndex;
            active = top;
        }
    }

	public final String toString()
	{
		return "ScrollWidget" + " top:" + top + " active:" + active + " bottom:" + bottom;
	}

    private int imageSlotWidth(Image image)
    {
        if (image != null) {
            return rowHeight;
        }
        else {
            return 0;
        }
    }

    /**
     * For example, width 176, icon slot 20, interactive row and scroll bar 4 give 176 - 20 - 5 - 7
     * - 1 - 4 = 139.
     */
    private int getTextWidth(int iconOffsetX, boolean interactive)
    {
        int rightWidth = interactive ? 7 : 0;
        return width - iconOffsetX - 5/*leftWidth*/ - rightWidth - 1/*leftBorderWidth*/ - scrollbarWidth/*rightBorderWidth*/;
    }

    /**
     * layout and paint test this bit before the separator, image and custom bits, so an item with
     * several kind bits is handled as the first one matched.
     */
    private static boolean isIconItem(int props)
    {
        if ((props & 1) != 0) {
            return true;
        }
        else {
            return false;
        }
    }

	private static boolean isInteractive(int props)
	{
		if ((props & 2) != 0) {
			return true;
		}
		else {
			return false;
		}
	}

    private static boolean hasRightArrow(int props)
    {
        if ((props & 0x40) != 0) {
            return true;
        }
        else {
            return false;
        }
    }

    private static boolean hasDoubleArrow(int props)
    {
        if ((props & 0x80) != 0) {
            return true;
        }
        else {
            return false;
        }
    }

    private static boolean isCentered(int props)
    {
        if ((props & 0x20) != 0) {
            return true;
        }
        else {
            return false;
        }
    }

    private static boolean isSeparator(int props)
    {
        if ((props & 4) != 0) {
            return true;
        }
        else {
            return false;
        }
    }

    private static boolean isImageItem(int props)
    {
        if ((props & 0x100) != 0) {
            return true;
        }
        else {
            return false;
        }
    }

    private static boolean isCustomItem(int props)
    {
        if ((props & 0x200) != 0) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Bit 8 marquees a row regardless of focus; bit 0x10 only when the row is focused and
     * interactive.
     */
    private boolean shouldMarquee(int index, int layout)
    {
        if ((layout & 8) != 0 || (index == active && isInteractive(layout) && (layout & 0x10) != 0)) {
            return true;
        }
        else {
            return false;
        }
    }

    private boolean isFocusedRow(int n, int layout)
    {
        if (focusable && n == active && (layout & 2) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Searches the drawn range, up to maxIndex while bottom is 0 or less. If animation is on and a
     * candidate exists, it resets the tick and schedules a new task after 800 ms, then every 200
     * ms, replacing a timer silent for over 400 ms; otherwise it stops the marquee.
     */
    private void updateMarquee()
	{
		long timeSinceLastTick = System.currentTimeMillis() - lastTickTime;

        int endIndex = bottom > 0 ? bottom : maxIndex;

        marqueeIndex = findMarqueeIndex(top, endIndex);

        if (animated && marqueeIndex >= 0) {
            marqueeTick = 0;

            if (timeSinceLastTick > 400) {
                stopMarquee();
            }

            // A live timer keeps running; only the tick is reset.
            if (timer == null) {
                if (timer == null) {
                    timer = new Timer();
                }

                scrollTask = new ScrollWidgetTask(this);
                timer.schedule(scrollTask, 800, 200); // delay before scrolling starts, then one step every 200 ms
                lastTickTime = System.currentTimeMillis();
            }
        }
        else {
            if (timer != null) {
                stopMarquee();
            }
        }
    }

    /**
     * Steps through bit 1 items in [begin, end] and returns the first whose marquee bits apply and
     * whose text is wider than its text width, or -1.
     */
    private int findMarqueeIndex(int begin, int end)
    {
        int n;
        int layout;

        // find 1st match
        for (n = findNextMatch(begin, 1, end); n <= end; n = findNextMatch(n + 1, 1, end)) {
            layout = model.getItemLayout(n);

            if (shouldMarquee(n, layout)) {
                String text = model.getItemText(n);
                int iconOffsetX = imageSlotWidth(model.getItemIcon(n));

                if (text != null && font.stringWidth(text) > getTextWidth(iconOffsetX, isInteractive(layout))) {
                    return n;
                }
            }
        }

        return -1;
    }

    /**
     * Runs on each timer tick through ScrollWidgetTask; recording the time keeps updateMarquee
     * from replacing the timer.
     */
    public final void advanceMarquee()
    {
        lastTickTime = System.currentTimeMillis();
        if (marqueeIndex >= 0) {
            marqueeTick++;
            int textLength = model.getItemText(marqueeIndex).length();

            int newIndex = marqueeIndex;
            // A cycle lasts text length + 7 ticks, so a 20-character text resets after tick 27.
            // The search then moves to the next candidate below, else wraps to the first from top.
            // A -1 result leaves later ticks idle until updateMarquee runs.
            if (marqueeTick > textLength + "       ".length()) {
                marqueeTick = 0;
                newIndex = findMarqueeIndex(marqueeIndex + 1, bottom); // next

                if (newIndex < 0) {
                    newIndex = findMarqueeIndex(top, bottom); // start
                }

                marqueeIndex = newIndex;
            }

            // repaint only this widget
            model.repaintItem(x, width, height);
        }
    }
}
