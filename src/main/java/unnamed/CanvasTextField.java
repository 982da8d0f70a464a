package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One-line text field drawn on the canvas, filled from the keypad. With flag 1 the digit keys
 * type letters by multi-tap (2 = a, b, c, 2, ...; 0 = space, 0); without it they type digits. The
 * star key cycles through the characters in hint. Key code 8 deletes the character before the
 * cursor. Flag 4 sets multiLine, which TextEntryScreen reads to move the cursor with left and
 * right.
 */
public final class CanvasTextField {
	/**
	 * Indexed by digit. The digit comes after the letters, so it is one more tap away.
	 */
	private static final String[] KEY_CHARS = { " 0", "1", "abc2", "def3", "ghi4", "jkl5",
			"mno6", "pqrs7", "tuv8", "wxyz9" };

	/** A second press of the same key within this many milliseconds changes the last character. */
	private static final int TAP_TIMEOUT = 1000;

	private final MainCanvas canvas;

	private final Font font;

	private final boolean alpha;

	public final boolean multiLine;

	private final int textIndent;

	private final int width;

	public final int height;

	/** Set by TextEntryScreen; the field itself does not read it. */
	public boolean allowEmpty;

	/** Characters the star key offers, in turn; null or empty leaves the key unused. */
	public String hint;

	private final StringBuffer text = new StringBuffer();

	private int cursor;

	private boolean active;

	/** Key of the multi-tap still open, -1 when none is. */
	private int lastKey = -1;

	private int tapIndex;

	private long lastTime;

	public CanvasTextField(MainCanvas canvas, int numColumns, Font font, int flags, int textIndent) {
		this.canvas = canvas;
		this.font = font;
		this.alpha = (flags & 1) != 0;
		this.multiLine = (flags & 4) != 0;
		this.textIndent = textIndent;
		// The widest allowed character sets the width, plus 4 pixels for border and margin. For
		// example, 10 columns of a 6-pixel '0' give 64.
		width = numColumns * font.charWidth(alpha ? 'M' : '0') + 4;
		// Two pixels above and below the text, inside the border.
		height = canvas.getAdjustedFontHeight(font) + 4;
	}

	public final void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Ends an open multi-tap, so the next press starts a new character.
	 */
	public final void endTap() {
		lastKey = -1;
	}

	public final String getText() {
		return text.toString();
	}

	public final int getLength() {
		return text.length();
	}

	public final void setText(String value) {
		text.setLength(0);
		text.append(value);
		cursor = text.length();
		lastKey = -1;
		canvas.repaint();
	}

	/**
	 * Returns true when the text changed.
	 */
	public final boolean handleKey(int keyCode) {
		final long now = System.currentTimeMillis();
		final String chars;

		// Deleting ends an open multi-tap even when nothing is before the cursor.
		if (keyCode == 8) {
			lastKey = -1;
			if (cursor == 0) {
				return false;
			}
			text.deleteCharAt(--cursor);
			canvas.repaint();
			return true;
		}

		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			// Without flag 1 the key code is itself the digit's character, since KEY_NUM0 to
			// KEY_NUM9 equal '0' to '9'.
			chars = alpha ? KEY_CHARS[keyCode - Canvas.KEY_NUM0] : String.valueOf((char) keyCode);
		} else if (keyCode == Canvas.KEY_STAR && hint != null && hint.length() > 0) {
			chars = hint;
		} else {
			return false;
		}

		// A key with a single character, or a press after the timeout, always inserts a new
		// character.
		if (keyCode == lastKey && now - lastTime < TAP_TIMEOUT && chars.length() > 1) {
			// Same key again in time: the character just typed becomes the next one on the key.
			tapIndex = (tapIndex + 1) % chars.length();
			// cursor - 1 is the character just typed, because moving, deleting and setText all
			// clear lastKey.
			text.setCharAt(cursor - 1, chars.charAt(tapIndex));
		} else {
			tapIndex = 0;
			text.insert(cursor++, chars.charAt(0));
		}
		lastKey = keyCode;
		lastTime = now;
		canvas.repaint();
		return true;
	}

	/**
	 * Returns false when the cursor is already at the start.
	 */
	public final boolean moveLeft() {
		lastKey = -1;
		if (cursor == 0) {
			return false;
		}
		cursor--;
		canvas.repaint();
		return true;
	}

	/**
	 * Returns false when the cursor is already at the end.
	 */
	public final boolean moveRight() {
		lastKey = -1;
		if (cursor == text.length()) {
			return false;
		}
		cursor++;
		canvas.repaint();
		return true;
	}

	/**
	 * Text wider than the box is shifted left so the cursor stays in view; the cursor line is
	 * drawn only while the field is active.
	 */
	public final void paint(Graphics g, int x, int y) {
		final String value = text.toString();
		final int cursorX = font.substringWidth(value, 0, cursor);
		// Keeps the cursor at most width - 5 pixels from the left edge. For example, cursorX 120
		// in a box 100 wide shifts the text by 25.
		int shift = cursorX - (width - 5);
		if (shift < 0) {
			shift = 0;
		}

		g.setColor(0xFFFFFF);
		g.fillRect(x, y, width, height);
		g.setColor(active ? 0x000000 : 0xA9A9A9);
		g.drawRect(x, y, width - 1, height - 1);

		// The caller's clip is saved and restored, since clipRect only narrows it.
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipW = g.getClipWidth();
		final int clipH = g.getClipHeight();
		g.clipRect(x + 1, y + 1, width - 2, height - 2);

		g.setFont(font);
		g.setColor(0x000000);
		g.drawString(value, x + 2 - shift, y + 2 + textIndent, Graphics.TOP | Graphics.LEFT);
		if (active) {
			g.drawLine(x + 2 - shift + cursorX, y + 2, x + 2 - shift + cursorX, y + height - 3);
		}

		g.setClip(clipX, clipY, clipW, clipH);
	}
}
