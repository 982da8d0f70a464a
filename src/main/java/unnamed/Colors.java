package unnamed;

/**
 * Colours of lists, prompts, the breadcrumb bar and text entry. Each value suits the place its
 * callers pass it to: ScrollWidget takes (text, background, border, selection).
 */
public final class Colors {
	/**
	 * Values are 0xRRGGBB, as Graphics.setColor takes them. Equal values are separate constants,
	 * so each place can change alone.
	 */
	private Colors() {
	}

	// ScrollWidget of ListScreen and PromptScreen
	public static final int LIST_TEXT = 0x000000; // text
	public static final int LIST_BACKGROUND = 0xFFFFFF; // background
	public static final int LIST_BORDER = 0x808080; // border
	public static final int LIST_SELECTION = 0x99C2EB; // selected row

	// ScrollWidget of PopUpMenu; menuBorder also outlines the menu
	public static final int menuText = 0x000000; // text
	public static final int menuBackground = 0xFFFFFF; // background
	public static final int menuBorder = 0x404040; // border
	public static final int menuSelection = 0x99C2EB; // selected row

	// PromptScreen
	public static final int PROMPT_BACKGROUND = 0xFFFFFF;
	public static final int FILTER_BAR = 0x5B8DC9; // strip under the title
	public static final int PROMPT_TEXT = 0x000000;
	public static final int PROMPT_HIGHLIGHT = 0x5B8DC9;
	public static final int PROMPT_SELECTION = 0x99C2EB;

	// ListPanel style of ListScreen
	public static final int STATUS_BACKGROUND = 0xE8EEF6;
	public static final int STATUS_TEXT = 0x333333;
	public static final int STATUS_SELECTION = 0x99C2EB; // behind the current item
	public static final int STATUS_HIGHLIGHT = 0x000000; // current item text
	public static final int STATUS_BORDER = 0x808080;

	// TextEntryScreen (ScrollWidget, strip, text) and the prompts of ClientController
	public static final int listTextColor = 0x000000; // list text
	public static final int listBackgroundColor = 0xFFFFFF; // list background
	public static final int listBorderColor = 0x808080; // list border
	public static final int selectedRowColor = 0x99C2EB; // selected row
	public static final int separatorColor = 0x5B8DC9; // strip under the title
	public static final int textColor = 0x000000; // text on white

	// ProgressScreen.configure: only progressBorderColor is used, as the message text colour
	public static final int progressTrackColor = 0xD3D3D3;
	/**
	 * progressTrackColor and progressFillColor are not read by ProgressScreen.configure.
	 */
	public static final int progressFillColor = 0x5B8DC9;
	public static final int progressBorderColor = 0x000000;
}
