package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Bar across the top of a screen with the title in the bold font; a null title leaves it empty.
 */
public final class TitleBar {
	private final Font font;

	public String title;

	/** Fixed from the font, so screens can lay out before the first setSize. */
	public final int height;

	private int width;

	public TitleBar(MainCanvas canvas) {
		font = canvas.boldFont;
		// One pixel above and one below the text line.
		height = canvas.getAdjustedFontHeight(font) + 2;
		width = canvas.getWidth();
	}

	/**
	 * Only the width is kept; the height stays the one taken from the font.
	 */
	public final void setSize(int width, int height) {
		this.width = width;
	}

	public final void paint(Graphics g, int x, int y) {
		// A fixed colour, taken from neither Palette nor Colors.
		g.setColor(0xC8D8EC);
		g.fillRect(x, y, width, height);
		if (title != null) {
			g.setColor(0x000000);
			g.setFont(font);
			// Cut to 3 pixels in from each side, with an ellipsis when too wide.
			g.drawString(TextWrap.truncate(title, width - 6, font, true), x + 3,
					y + 1 + MainCanvas.getTextVerticalIndent(), Graphics.TOP | Graphics.LEFT);
		}
	}
}
