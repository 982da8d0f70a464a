package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Class to show a text prompt in the screen.
 */
public final class PromptScreen extends Screen implements ItemProvider {

    /** Listener to be notified of result. */
    private ResultCallback listener;

	/** Text font. */
	private Font font;

	/** Prompt text. */
	private String text;

	/** Title text. */
	public String title;

	/** Title bar. */
	private TitleBar titleBar;

	/** Optional icon to show below the text. */
	private Image icon;

	/** Ok command to show in command area. */
	private Command okCommand;

	/** Cancel command to show in command area. */
	private Command cancelCommand;

    /** Width of icon image. */
    private int iconWidth;

    /** Height of icon image. */
    private int iconHeight;

    /** Lines of text. */
    private Vector lines;

    /** Panel displaying a scrollable list of text lines. */
    private ScrollWidget body;

    /** Key pressed count. */
    private int keyPressCount;

    /**
	 * Constructor.
     * @param listener Callback to receive result.
	 */
	public PromptScreen(ResultCallback listener) {
		super();
        this.listener = listener;
		title = null;

		titleBar = new TitleBar(canvas);
	}

	public String toString() {
		return "PromptScreen";
	}

	/**
	 * Show prompt message.
	 */
	public void show(Command okCommand, Command cancelCommand, Font font, int textColor, int highlightColor, int selectionColor, String text, Image icon) {
		this.okCommand = okCommand;
		this.cancelCommand = cancelCommand;
		this.font = font;
		this.text = text;
		this.icon = icon;
		this.keyPressCount = 0;

		onSizeChanged(canvas.getWidth(), canvas.getContentHeight());
	}

	/**
	 * Attach screen to OSD and make it visible.
	 */
	public void attach() {
		canvas.show(this);
	}

	/**
	 * Paint this screen.
	 */
	public void paint(Graphics g) {
		int width = canvas.getWidth();
		int height = canvas.getContentHeight();
		int xPos = 0;
		int yPos = 0;

		// Clear display.
		g.setColor(Colors.PROMPT_BACKGROUND);
		g.fillRect(0, 0, width, height);

		// Paint title.
		titleBar.title = title;
		titleBar.paint(g, xPos, yPos);
		yPos += titleBar.height;

		// Draw highlighted filter bar.
		g.setColor(Colors.FILTER_BAR);
		g.fillRect(xPos, yPos, width, 8);
		yPos += 8;

		// Layout image and text in remaining space.
		int space = ((height - yPos - body.height - 4 - iconHeight) / 3);
		// A negative value means the content overflows, so no gap is added.
		if (space > 0) {
			yPos += space;
		}
		body.paint(g, xPos, yPos);
		yPos += body.height;

		// Draw icon.
		yPos += 4;
		if (icon != null) {
			g.drawImage(icon, xPos + (width - iconWidth) / 2, yPos, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Respond to command events.
	 */
	public void onCommand(Command cmd) {
		if (cmd == okCommand) {
            listener.onResult(ClientController.EVENT_CONFIRM, cmd);
        } else if (cmd == cancelCommand) {
            // Pass exit result backup to next highest listener who can presume
            // it's for them.
			if (cancelCommand == Commands.exit) {
                // Exit is reported with its own result code so the listener can tell it apart from
                // a plain cancel.
                listener.onResult(ClientController.EVENT_EXIT, cmd);
            } else {
                listener.onResult(ClientController.EVENT_DISMISS, cmd);
            }
		}
	}

	/**
	 * Clear commands from command bar.
	 */
	public void onHide() {
		canvas.clearCommands();
	}

	/**
	 * Add ok and cancel commands to command bar.
	 */
	public void onShow() {
		if (okCommand != null) {
			canvas.addCommand(okCommand);
		}
		if (cancelCommand != null) {
			canvas.addCommand(cancelCommand);
		}
	}

	/**
	 * Lay out title, text and icon for the given size.
	 */
	public void onSizeChanged(int width, int height) {
		int xPos = 0;
		int yPos = 0;

		// Layout title bar at the top of the screen.
		titleBar.setSize(width, height);
		yPos += titleBar.height;
		yPos += 8;

		final int fontHeight = canvas.getAdjustedFontHeight(font);

		// Layout image and text in remaining space.
		iconWidth = 0;
		iconHeight = 0;
		int iconSpace = 0;
		if (icon != null) {
			iconWidth = icon.getWidth();
			iconHeight = icon.getHeight();
			// Keeps room for four text lines plus the 4-pixel gap before the icon is allowed any
			// height.
			final int reservedTextHeight = 4 * fontHeight + 4;
			if (iconWidth > width) {
				iconWidth = width;
			}
			// Clamps the icon height to what is left; on a small screen this can go to zero or
			// below.
			if (iconHeight > (height - yPos - reservedTextHeight)) {
				iconHeight = (height - yPos - reservedTextHeight);
			}
			// Four pixels match the gap that paint adds between body and icon.
			iconSpace = iconHeight + 4;
		}

        // Leave a margin for wrapped text.
        int wrapWidth = width - 9;
        // On a screen narrower than 9 pixels the full width is used instead of a negative wrap
        // width.
        if (wrapWidth < 0) {
            wrapWidth = width;
        }
        // Rewrapping happens on every layout, so show must be called before paint or body and
        // lines are unset.
        lines = TextWrap.wrap(text, wrapWidth, font);

        // Create scrollable panel.
        body = new ScrollWidget(
                this,
                lines.size(),
                width,
                height - yPos - iconSpace,
                font,
                fontHeight,
                Colors.LIST_TEXT,
                Colors.LIST_BACKGROUND,
                Colors.LIST_BORDER,
                Colors.LIST_SELECTION);
	}

	/**
	 * Respond to key events on mobile phone devices.
     * @param keyCode Key code.
	 */
	public void onKey(int keyCode) {
        switch (keyCode) {
            case 13:
                // When cancel is the exit command, the back key does nothing, so the exit prompt
                // cannot be skipped.
                if (cancelCommand != Commands.exit) {
                    listener.onResult(ClientController.EVENT_DISMISS, null);
                }
                break;
            case Canvas.KEY_NUM3:
                // Pressing 3 five times enables logging, six times disables it.
                keyPressCount++;
                // The count is reset only in show, so presses beyond six change nothing until the
                // prompt is shown again.
                if (keyPressCount == 5) {
                    canvas.platform.setLogging(true);
                } else if (keyPressCount == 6) {
                    canvas.platform.setLogging(false);
                }
                break;
            default:
                switch (canvas.getGameAction(keyCode)) {
                    case Canvas.UP:
                        body.scrollUp(false);
                        break;
                    case Canvas.LEFT:
                        if (cancelCommand != Commands.exit) {
                            listener.onResult(ClientController.EVENT_DISMISS, null);
                        }
                        break;
                    case Canvas.DOWN:
                        body.scrollDown(false);
                        break;
                }
        }
	}

    /////////////////////////////////////////////////////////////////
    // ItemProvider API

    public void repaintItem(int x, int width, int height) {
        canvas.repaint();
    }

    public int getItemLayout(int index) {
        // Four or fewer lines use a different layout code from longer text.
        if (lines.size() <= 4) {
            return 33;
        } else {
            return 1;
        }
    }

    public String getItemText(int index) {
        return (String)lines.elementAt(index);
    }

    public Image getItemIcon(int index) {
        return null;
    }

    public Object getItemData(int index) {
        return null;
    }

}
