package unnamed;

/**
 * Colours of the canvas, the detail, progress and stream screens. Each value suits the place its
 * callers pass it to: ScrollWidget takes (text, background, border, selection).
 */
public final class Palette {
	/**
	 * Values are 0xRRGGBB except background. Graphics.setColor ignores the top byte, so its alpha
	 * counts only where the value is used as ARGB pixel data.
	 */
	private Palette() {
	}

	// MainCanvas; background is drawn with alpha over the screen behind a dialog
	public static final int background = 0x80404040;
	public static final int screenBackground = 0xFFFFFF;
	public static final int softKeyBar = 0xD3D3D3;
	public static final int softKeyText = 0x000000;

	// ScrollWidget of DetailScreen
	public static final int textColor = 0x000000; // text
	public static final int backgroundColor = 0xFFFFFF; // background
	public static final int borderColor = 0x808080; // border
	public static final int selectedColor = 0x99C2EB; // selected row

	// DetailScreen
	public static final int separator = 0x5B8DC9; // strip under the title
	public static final int bodyText = 0x000000;

	// ScrollWidget
	public static final int separatorColor = 0xA9A9A9; // divider row
	public static final int scrollbarColor = 0x5B8DC9; // scroll bar thumb

	// ProgressScreen and its ProgressBar
	public static final int BACKGROUND = 0xFFFFFF;
	public static final int ACCENT = 0x5B8DC9; // strip under the title
	/**
	 * Equal to ACCENT, yet a separate constant, so either can change alone.
	 */
	public static final int FILL = 0x5B8DC9; // done part and moving blocks
	public static final int TRACK = 0xD3D3D3; // part still to do
	public static final int BORDER = 0x404040;

	// ScrollWidget of StreamScreen
	public static final int panelText = 0x000000; // text
	public static final int panelBackground = 0xFFFFFF; // background
	public static final int panelBorder = 0x808080; // border
	public static final int panelSelection = 0x99C2EB; // selected row

	// StreamScreen; statusBackground also marks the soft key on white
	public static final int statusBackground = 0xA8C4E8;
	public static final int statusText = 0x000000;
	public static final int progressFill = 0x5B8DC9;
	public static final int outline = 0x404040;
	public static final int messageText = 0x000000;
	public static final int skipFill = 0x5B8DC9;
	public static final int skipTrack = 0xD3D3D3;
}
