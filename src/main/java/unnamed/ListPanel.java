package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Breadcrumb bar: the names of the levels opened so far, the current one last and marked with
 * the selection colour. An instance made by createStyle only carries the style fields, which the
 * constructor copies.
 */
public final class ListPanel {
	/** Style: font of the breadcrumb text. */
	public Font font;

	/** Style: height of one text line. */
	public int lineHeight;

	public int backgroundColor;

	public int textColor;

	/** Fill behind the current (last) item. */
	public int selectionColor;

	/** Text of the current (last) item. */
	public int highlightColor;

	public int borderColor;

	private final Vector path = new Vector();

	private int width;

	/**
	 * The caller fills in the style fields and passes the result to the constructor. Its own path
	 * stays unused.
	 */
	public static ListPanel createStyle() {
		return new ListPanel();
	}

	private ListPanel() {
	}

	/**
	 * Copies the style, so later changes to style do not reach this bar. The width starts as the
	 * canvas width.
	 */
	public ListPanel(MainCanvas canvas, ListPanel style) {
		font = style.font;
		lineHeight = style.lineHeight;
		backgroundColor = style.backgroundColor;
		textColor = style.textColor;
		selectionColor = style.selectionColor;
		highlightColor = style.highlightColor;
		borderColor = style.borderColor;
		width = canvas.getWidth();
	}

	public final void addItem(String name) {
		// null is kept as an empty name, so join and paint need no check.
		path.addElement(name != null ? name : "");
	}

	public final void removeLast() {
		if (!path.isEmpty()) {
			path.removeElementAt(path.size() - 1);
		}
	}

	public final int getItemCount() {
		return path.size();
	}

	/**
	 * Index of the current item, -1 when the bar is empty.
	 */
	public final int lastIndex() {
		return path.size() - 1;
	}

	/**
	 * One text line plus a pixel above it and the border line below it.
	 */
	public final int getBarHeight() {
		return lineHeight + 2;
	}

	/**
	 * Only the width is kept; the bar height follows lineHeight.
	 */
	public final void setBounds(int width, int height) {
		this.width = width;
	}

	/**
	 * The items joined with "/", as sent to the server for the navigation path.
	 */
	public final String getPath() {
		// Uses every item, not the shortened form that paint shows.
		return join(0, path.size(), "/");
	}

	/**
	 * Leading items give way to ".." until the path fits or only the current item is left, which
	 * is then cut with an ellipsis if still too wide.
	 */
	public final void paint(Graphics g, int x, int y) {
		final int barHeight = getBarHeight();
		g.setColor(backgroundColor);
		g.fillRect(x, y, width, barHeight);
		g.setColor(borderColor);
		g.drawLine(x, y + barHeight - 1, x + width - 1, y + barHeight - 1);

		final int last = path.size() - 1;
		if (last < 0) {
			return;
		}
		String current = (String) path.elementAt(last);
		int first = 0;
		// Drops one leading item per pass. For path A, B, C this gives "A > B > C", then ".. > B >
		// C", then ".. > C".
		while (first < last && font.stringWidth(prefix(first, last) + current) > width - 4) {
			first++;
		}
		final String prefix = prefix(first, last);
		final int textY = y + 1 + MainCanvas.getTextVerticalIndent();
		int textX = x + 2;

		g.setFont(font);
		g.setColor(textColor);
		g.drawString(prefix, textX, textY, Graphics.TOP | Graphics.LEFT);
		textX += font.stringWidth(prefix);

		// The current item gets what is left of the width, ending 2 pixels before the right edge.
		current = TextWrap.truncate(current, x + width - 2 - textX, font, true);
		g.setColor(selectionColor);
		// The fill reaches one pixel past each side of the text and stops above the border line.
		g.fillRect(textX - 1, y, font.stringWidth(current) + 2, barHeight - 1);
		g.setColor(highlightColor);
		g.drawString(current, textX, textY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The items from first up to (not including) last, each followed by " > ", after ".." when
	 * items were left out at the front.
	 */
	private String prefix(int first, int last) {
		String text = join(first, last, " > ");
		// No trailing separator is added when no earlier items remain.
		if (first < last) {
			text += " > ";
		}
		return first > 0 ? ".. > " + text : text;
	}

	private String join(int from, int to, String separator) {
		final StringBuffer buf = new StringBuffer();
		for (int i = from; i < to; i++) {
			if (i > from) {
				buf.append(separator);
			}
			buf.append((String) path.elementAt(i));
		}
		return buf.toString();
	}
}
