/*
 * A text entry screen drawn from top to bottom: title bar, a separator, wrapped prompt text, a
 * text field and a scrolling list. Rows come from itemSource when it is set, otherwise from items,
 * and the screen supplies them to the list as its ItemProvider. configure and paint must use the
 * same vertical offsets, because configure sizes the list from them. Focus moves between the field
 * and the list with up and down. Submitting reports the typed text and the chosen row to handler,
 * and cancelling pops itemSource state and reports a dismiss.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextEntryScreen extends Screen implements ItemProvider
{
    /**
     * Row texts used when itemSource is null; setUp clears this.
     */
    public String[] items;

    /**
     * When set, submit reports the entry at the active row instead of EVENT_ITEM_SELECTED.
     */
    public int[] itemIds;

    public RuleMatcher itemSource;
    
    /**
     * Receives the result of submit and the dismiss event from cancel.
     */
    public final ResultCallback handler;

    private final TitleBar header;

    public Command primaryCommand;

    public Command secondaryCommand;

    private String text;

    /**
     * Rebuilt by every configure call, with a height equal to the space left below the field.
     */
    private ScrollWidget list;

    /**
     * The prompt text split into lines that fit the width minus the 5-pixel left margin.
     */
    private Vector lines;

    private boolean alphaMode;

    private boolean multiLine;

    private CanvasTextField textField;
    
    /**
     * canvas is inherited from Screen and must already exist, because the title bar is built from
     * it here.
     */
    public TextEntryScreen(final ResultCallback handler)
    {
        this.handler = handler;

        header = new TitleBar(canvas);
    }    

    /**
     * Clears items and itemIds, so the list size, row texts and submit all go through source.
     */
    public final void setUp(final RuleMatcher source, final Command primaryCommand, final Command secondaryCommand,
            final String title, final String text, final boolean alphaMode, final boolean multiLine,
            final boolean allowEmpty, final String hint)
    {
        this.items = null;
        this.itemIds = null;
        this.itemSource = source;

        this.configure(primaryCommand, secondaryCommand, title, text, alphaMode, multiLine, allowEmpty, hint);
    }

    /**
     * A new field is created on each call, so any text typed earlier is lost unless the caller
     * copies it over, as onSizeChanged does.
     */
    private void createField(final int width)
    {
        int flags = 0;

        if (alphaMode)
        {
            flags = 1;
        }

        if (multiLine)
        {
            flags |= 4;
        }

        final Font font = canvas.mediumFont;
        final int charWidth = (alphaMode) ? font.charWidth('M') : font.charWidth('0');
        // The column count is the width divided by one character width, minus 2. For example,
        // width 240 with 10-pixel characters gives 22 columns.
        final int numColumns = (width / charWidth) - 2;

        textField = new CanvasTextField(canvas, numColumns, font, flags, MainCanvas.getTextVerticalIndent());
        textField.setActive(true);
    }

    /**
     * Stores the settings, rebuilds the field and wraps the prompt text. It then adds up the
     * heights above the list to size it.
     */
    public void configure(final Command primaryCommand, final Command secondaryCommand, final String title,
            final String text, final boolean alphaMode, final boolean multiLine, final boolean allowEmpty,
            final String hint)
    {

        this.primaryCommand = primaryCommand;
        this.secondaryCommand = secondaryCommand;
        this.text = text;
        final int contentHeight = canvas.getContentHeight();
        int y = 0;
        int maxWidth = canvas.getWidth();
        this.alphaMode = alphaMode;
        this.multiLine = multiLine;

        header.title = title;

        final Font font = canvas.mediumFont;
        
        // The field must exist before the layout sum, because its height is part of that sum.
        this.createField(maxWidth);

        this.textField.allowEmpty = allowEmpty;
        this.textField.hint = hint;

        lines = TextWrap.wrap(this.text, maxWidth - 5, font);

        // For example, a 30-pixel header, 3 lines of 20 pixels and a 24-pixel field give y = 30 +
        // 16 + 60 + 2 + 24 + 10 = 142. With 300 pixels of content height, that leaves the list 158
        // pixels.
        int lineHeight = canvas.getAdjustedFontHeight(font);

        // header
        y += header.height;

        // separator
        y += 8;

        // spacing
        y += 8;

        // text
        y += lines.size() * lineHeight;

        // line
        y += 2;

        // textfield
        y += textField.height;

        // line
        y += 10;

        final int numItems;

        // The row count comes from itemSource when it is set, otherwise from items.
        if (itemSource != null)
        {
            numItems = itemSource.getItemCount();
        }
        else
        {
            numItems = items.length;
        }

        // create list
        list = new ScrollWidget(this, numItems, maxWidth, contentHeight - y, font, lineHeight,
                Colors.listTextColor, Colors.listBackgroundColor,
                Colors.listBorderColor, Colors.selectedRowColor);

        list.setMarquee(true, canvas.platform);
        // The list starts unfocused, so keys go to the text field first.
        list.focusable = false;
    }

    public String toString()
    {
        return "TextEntryScreen";
    }

    /**
     * Drops references to free memory. onHide and onSizeChanged allow for a null textField after
     * this.
     */
    public void release()
    {
        textField = null;
        primaryCommand = null;
        secondaryCommand = null;
        text = null;
        items = null;
        itemIds = null;
        itemSource = null;
        lines = null;
    }

    public RuleMatcher getItemSource()
    {
        return itemSource;
    }

    public void attach()
    {
        canvas.show(this);
    }

    /** Called whenever the screen is shown. */
    public void onShow()
    {
        this.updateCommands();
    }

    /** Called whenever the screen is hidden. */
    public void onHide()
    {
        canvas.clearCommands();

        // The field may already have been released.
        if (textField != null)
        {
            textField.endTap();
        }
    }

    /**
     * A multi-line field with text offers clear and clear all. An empty multi-line field offers
     * only the secondary command, and a single-line field offers both commands. This is called
     * again whenever the field's content or focus changes.
     */
    private void updateCommands()
    {
        canvas.clearCommands();

        if (textField.multiLine)
        {
            if (textField.getLength() > 0)
            {
                canvas.addCommand(Commands.clear);
                canvas.addSecondaryCommand(Commands.clearAll);
            }
            else
            {
                canvas.addCommand(this.secondaryCommand);
            }
        }
        else
        {
            canvas.addCommand(this.primaryCommand);
            canvas.addCommand(this.secondaryCommand);
        }
    }

    /**
     * Resizes the header and the list, and recreates the field for the new width.
     */
    public void onSizeChanged(final int width, final int height)
    {
        int translatedY = 0;

        // resize header - use full width
        header.setSize(width, height);
        translatedY += header.height;

        // the field for the new width keeps the text typed so far and its settings (a released
        // screen has none)
        final CanvasTextField previous = textField;
        this.createField(width);
        if (previous != null)
        {
            // Copies the typed text and settings from the old field, so resizing does not lose
            // input.
            textField.setText(previous.getText());
            textField.allowEmpty = previous.allowEmpty;
            textField.hint = previous.hint;
        }

        // resize list - use full width
        list.setSize(width, height - translatedY);
    }

    public void onCommand(final Command command)
    {
        if (command == primaryCommand)
        {
            submit();
        }
        else if (command == Commands.clear)
        {
            // Sends key code 8 down the same path as a typed key, so the command set is refreshed
            // afterwards.
            onKey(8);
        }
        else if (command == Commands.clearAll)
        {
            textField.setText("");
            // Clearing empties the field, which changes which commands apply.
            this.updateCommands();
        }
        else if (command == secondaryCommand)
        {
            cancel();
        }
    }

    /** Called whenever a key is pressed. */
    public void onKey(final int keyCode)
    {
        // Key code 13 cancels. Other positive codes are characters for the field, and zero or
        // negative codes are treated as game actions.
        if (keyCode == 13)
        {
            cancel();
        }
        else if (keyCode > 0)
        {
            // The commands are rebuilt only when the field reports that it used the key.
            if (textField.handleKey(keyCode))
            {
                this.updateCommands();
            }
        }
        else
        {
            final int gameAction = canvas.getGameAction(keyCode);

            switch (gameAction)
            {
            case Canvas.UP:
                // Moving up from the first row gives focus back to the text field; from any other
                // row it scrolls.
                if (list.getActiveIndex() == 0)
                {
                    list.focusable = false;
                    textField.setActive(true);
                    this.updateCommands();

                    canvas.repaint();
                }
                else
                {
                    list.scrollUp(false);
                }
                break;

            case Canvas.LEFT:
                if (textField.multiLine)
                {
                    // In a multi-line field, left and right move the cursor, and nothing else
                    // happens either way.
                    if (!textField.moveLeft())
                    {
                        return;
                    }

                    break;
                }
                else
                {
                    // In a single-line field, left cancels and right submits.
                    cancel();
                }
                break;

            case Canvas.RIGHT:
                if (textField.multiLine)
                {
                    if (!textField.moveRight())
                    {
                        return;
                    }

                    break;
                }
                else
                {
                    submit();
                    break;
                }

            case Canvas.DOWN:
                // The first down press moves focus from the field to the list, and later presses
                // scroll it.
                if (!list.focusable)
                {
                    textField.setActive(false);
                    list.focusable = true;
                    this.updateCommands();

                    canvas.repaint();

                }
                else
                {
                    list.scrollDown(false);
                }
                break;

            case Canvas.FIRE:
                submit();
                break;

            default:
                // no action
            }
        }
    }

    /**
     * Does nothing while the field is empty.
     */
    private void submit()
    {
        final String text = textField.getText();

        if (text.length() == 0)
        {
            return;
        }

        // With itemIds the id at the active row is reported. Otherwise, if a row is active,
        // itemSource is queried for it and EVENT_ITEM_SELECTED is reported.
        if (itemIds != null)
        {
            handler.onResult(itemIds[list.getActiveIndex()], text);
        }
        else
        {
            final int index = list.getActiveIndex();

            // A negative index means no row is active, and the submit is ignored.
            if (index >= 0)
            {
                itemSource.getItemInfo(index);
                handler.onResult(ClientController.EVENT_ITEM_SELECTED, text);
            }
        }
    }

    /**
     * Pops itemSource state before the dismiss event is reported.
     */
    private void cancel()
    {
        if (itemSource != null)
        {
            itemSource.popState();
        }

        handler.onResult(ClientController.EVENT_DISMISS, null);
    }

    /**
     * Draws with the same offsets that configure adds up, so the list appears in the space that
     * was reserved for it.
     */
    public void paint(final Graphics g)
    {
        int y = 0;
        final int maxWidth = canvas.getWidth();

        // clear screen
        final int contentHeight = canvas.getContentHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, maxWidth, contentHeight);

        // header - use full width
        header.paint(g, 0, y);
        y += header.height;

        // separator
        g.setColor(Colors.separatorColor);
        g.fillRect(0, y, maxWidth, 8);
        y += 8;

        // Blank gap matching the spacing in configure.
        y += 8;

        final Font font = canvas.mediumFont;
        int lineHeight = canvas.getAdjustedFontHeight(font);

        g.setColor(Colors.textColor);
        g.setFont(font);

        for (int i = 0; i < lines.size(); i++)
        {
            final String line = (String) lines.elementAt(i);
            // The x offset of 5 is the margin that configure took off the wrap width.
            g.drawString(line, 5, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }

        // text field - use full window width
        y += 2;

        textField.paint(g, 5, y);
        y += textField.height;

        y += 10;

        // The list starts below the field and the 10-pixel gap.
        list.paint(g, 0, y);
    }

    /**
     * Ignores the region and repaints the whole canvas.
     */
    public final void repaintItem(final int x, final int width, final int height)
    {
        canvas.repaint();
    }

    /**
     * Rows without itemSource always get layout 19. Otherwise the row's item code picks 4, 83 or
     * 147, with 19 as the default.
     */
    public final int getItemLayout(final int itemIndex)
    {
        int layout = 19;

        if (itemSource != null)
        {
            final int itemCode = itemSource.getItemCode(itemIndex);

            if (itemCode == 9)
            {
                layout = 4;
            }
            else if (itemCode == 6 || itemCode == 7 || itemCode == 8)
            {
                layout = 83;
            }
            else if (itemCode == 16 || itemCode == 17)
            {
                layout = 147;
            }
        }

        return layout;
    }
    
    public final String getItemText(final int itemIndex)
    {
        if (itemSource == null)
        {
            return items[itemIndex];
        }
        else
        {
            return itemSource.getItemTitle(itemIndex);
        }
    }

    public final Image getItemIcon(final int itemIndex)
    {
        // No icons are shown for library version "0.20", or for rows whose icon index is not
        // positive.
        if (itemSource != null && !"0.20".equals(MenuData.getLibraryVersion()))
        {
            final int iconId = itemSource.getItemIconIndex(itemIndex);

            if (iconId > 0)
            {
                // A decoded image is looked up in the cache first; if absent, it is built from the
                // source's object data and then cached.
                Image image = ImageCache.getCached(iconId);

                if (image == null)
                {
                    final byte[] data = itemSource.getObjectData(iconId);
                    
                    if (data != null)
                    {
                        image = ImageCache.cacheImage(iconId, data);
                    }
                    else
                    {
                        // With no data, the row has no icon and null is returned.
                        canvas.platform.log("TES no icon data for: " + iconId);
                    }
                }

                return image;
            }
        }

        return null;
    }

    /**
     * No row carries data on this screen.
     */
    public final Object getItemData(final int itemIndex)
    {
        return null;
    }
}
