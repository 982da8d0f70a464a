/*
 * Runs the application's single full-screen canvas: it holds one current Screen, forwards key
 * presses and soft-key commands to it, and paints it with a soft-key bar along the bottom. The
 * constructor probes the device's key codes and font heights once, deciding the soft key codes and
 * which system font serves as small, medium, bold and large. showScreen swaps screens, notifying
 * the old one of hiding before the new one of showing, and keeps the previous screen so a dialog
 * can be drawn over it. Screens register commands through addCommand, which fills a left or right
 * slot depending on the command's type.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas {
	/**
	 * Returns the instance created when the class is initialised; the constructor is private, so
	 * this is the only instance.
	 */
	public static MainCanvas getInstance() {
		return instance;
	}

	/**
	 * True when the soft keys report the alternate codes -21 and -22; it also enables the
	 * tight-font check and lowers the default volume.
	 */
	private final boolean hasAltKeyCodes;

	/**
	 * When true, getAdjustedFontHeight trims font heights before they are used for layout.
	 */
	private final boolean hasTightFonts;

	/**
	 * Summary of all eight measured font heights, in the form "ss:12 sm:15 sbm:15 sl:18 ps:12
	 * ...".
	 */
	public final String fontMetrics;

	public MidpDevice platform;

	/**
	 * Counts keyRepeated calls since the last keyPressed; the fourth repeat of a soft key fires
	 * its secondary command.
	 */
	private int repeatCount;

	public final Font mediumFont;

	private static final MainCanvas instance = new MainCanvas();

	/**
	 * Set when the height is at most 190 pixels; sizeChanged can clear it but never sets it again.
	 */
	public boolean isSmallScreen;

	private boolean isTallScreen;

	private final Font softKeyFont;

	/**
	 * Taken from the adjusted height of the soft-key font; getContentHeight subtracts it from the
	 * screen height.
	 */
	private final int softKeyBarHeight;

	private Screen currentScreen;

	/**
	 * Painted underneath when the current screen is shown as a dialog, and also told about size
	 * changes.
	 */
	private Screen previousScreen;

	private boolean showOverlay;

	private Command leftCommand;

	private Command rightCommand;

	private Command leftSecondaryCommand;

	private Command rightSecondaryCommand;

	public final Font smallFont;

	public final Font boldFont;

	public final Font largeFont;

	public ClientController settings;

	/**
	 * Static and 0 until setPlatform raises it for matching platform names; it is added to the y
	 * position of the soft-key labels.
	 */
	private static int textVerticalIndent;

	/**
	 * Key codes fixed in the constructor; keyPressed and keyRepeated compare incoming codes
	 * against them.
	 */
	private final int softLeftKey;

	private final int softRightKey;

	private final int backspaceKey;

	private final int deleteKey;

	private final boolean isNokiaN95;

	/**
	 * Probes screen height, key codes and fonts once; all of the results end up in final fields,
	 * except the screen-size flags.
	 */
	private MainCanvas() {
		setFullScreenMode(true);
		
		// Heights from 191 to 249 count as neither small nor tall and use the default font rules.
		if (super.getHeight() <= 190) {
			isSmallScreen = true;
		} else if (super.getHeight() >= 250) {
			isTallScreen = true;
		}

		// Default soft key, backspace and delete key codes; replaced below
		// when the device reports vendor-specific codes.
		int leftKey = -6;
		int rightKey = -7;
		int backspace = -8;
		int delete = -11;

		try {
			// getGameAction may reject a code the device does not know, so each probe is wrapped;
			// a soft key code that reads as DOWN selects the alternate code set.
			if (getGameAction(-6) == DOWN) {
				leftKey = -21;
				rightKey = -22;
			}
		} catch (IllegalArgumentException e) {
			// Key code not valid on this device
		}

		hasAltKeyCodes = leftKey == -21;

		// Only without the alternate set is -16 tried as delete, and it replaces the default when
		// its game action matches the tested value.
		if (!hasAltKeyCodes) {
			try {
				if (getGameAction(-16) == 93) {
					delete = -16;
				}
			} catch (IllegalArgumentException e) {
				// Key code not valid on this device
			}
		}

		if (!hasAltKeyCodes) {
			try {
				// A GAME_A reading for -202 selects a third set: -202 and -203 as soft keys and
				// -204 as backspace.
				if (getGameAction(-202) == GAME_A) {
					leftKey = -202;
					rightKey = -203;
					backspace = -204;
				}
			} catch (IllegalArgumentException e) {
				// Key code not valid on this device
			}
		}

		// Compared against a platform-name prefix to choose the landscape soft-key layout in
		// paint.
		isNokiaN95 = System.getProperty("microedition.platform").startsWith("NokiaN95");

		softLeftKey = leftKey;
		softRightKey = rightKey;
		backspaceKey = backspace;
		deleteKey = delete;

		Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Font medium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		Font bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		Font large = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

		Font smallProportional = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Font mediumProportional = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		Font boldProportional = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		Font largeProportional = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);

		int smallHeight = small.getHeight();
		int mediumHeight = medium.getHeight();
		int boldHeight = bold.getHeight();
		int largeHeight = large.getHeight();

		fontMetrics = new StringBuffer().append("ss:").append(smallHeight)
				.append(" sm:").append(mediumHeight).append(" sbm:")
				.append(boldHeight).append(" sl:").append(largeHeight)
				.append(" ps:").append(smallProportional.getHeight()).append(" pm:")
				.append(mediumProportional.getHeight()).append(" pbm:")
				.append(boldProportional.getHeight()).append(" pl:")
				.append(largeProportional.getHeight()).toString();

		// Adapt the fonts to the current screen size, avoiding fonts that
		// take up too much screen space.

		Font chosenSmall = small;
		Font chosenMedium = medium;
		Font chosenBold = bold;
		Font chosenLarge = large;

		// By operator precedence the test reads as (medium 23 and small 18) or (medium 31, small
		// 23 and large 37).
		if (hasAltKeyCodes) {
			// Test if we have a system font with one of the known heights.
			if (medium.getHeight() == 23 && small.getHeight() == 18
					|| medium.getHeight() == 31 && small.getHeight() == 23
					&& large.getHeight() == 37) {
				// Need a font height adjustment when painting fonts
				hasTightFonts = true;
			} else {
				hasTightFonts = false;
			}
		} else {
			hasTightFonts = false;
		}

		// Each branch swaps in a neighbouring font when a size is too big or too small for the
		// screen; for example, on a small screen with medium 17 and small 12 pixels high, the
		// small font also serves as medium.
		if (isSmallScreen) {
			if (mediumHeight >= 17 && smallHeight >= 12) {
				// medium is large enough; use the small font instead
				chosenMedium = small;
			} 
			if (boldHeight >= 20 && mediumHeight >= 14) {
				// bold should be medium
				chosenBold = medium;
			}
			// if large is sufficiently large, use the bold font
			// as the larger font.
			if (largeHeight >= 22 && boldHeight >= 16) {
				chosenLarge = bold;
			}
		} else if (isTallScreen) {
			// For example, with large 44 the bold font becomes large; with large 36 and bold 24,
			// the large font becomes bold instead.
			if (largeHeight > 40) {
				// large is too big; pick bold
				chosenLarge = bold;
			} else if (boldHeight < 28) {
				// bold is small; use the large font as the bold font
				chosenBold = large;
			}
			if (mediumHeight > 35) {
				if (boldHeight < mediumHeight) {
					chosenMedium = bold;
				} else {
					chosenMedium = small;
				}
			} else if (mediumHeight < 20) {
				// medium fonts are too small, try to make the bold the
				// medium font...
				if (boldHeight > 20) {
					chosenMedium = bold;
				} else if (largeHeight <= 30) {
					// bold is too small, try the large font instead
					chosenMedium = large;
				}
			}
			
            // Tested against the measured heights, so earlier swaps do not affect it; small under
            // 20 with medium up to 24 makes the medium font serve as small.
            if (smallHeight < 20 && mediumHeight <= 24) {
                    chosenSmall = medium;
            }
		} else {
			
			if (mediumHeight >= 20 && smallHeight >= 16) {
				// medium is large enough; use the small font instead
				chosenMedium = small;
			} 
			if (boldHeight >= 24 && mediumHeight >= 19) {
				// bold should be medium
				chosenBold = medium;
			}
			// if large is sufficiently large, use the bold font
			// as the larger font.
			if (largeHeight >= 28 && boldHeight >= 20) {
				chosenLarge = bold;
			}
		}

		smallFont = chosenSmall;
		mediumFont = chosenMedium;
		boldFont = chosenBold;
		largeFont = chosenLarge;

		Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		// softKeyFont must be chosen before softKeyBarHeight, which is measured from it.
		softKeyFont = boldFont;

		softKeyBarHeight = getAdjustedFontHeight(softKeyFont);
	}

	/**
	 * The indent is stored in a static field, so it applies to every caller of
	 * getTextVerticalIndent: 5 pixels for a medium font taller than 24, otherwise 2.
	 */
	public final void setPlatform(MidpDevice newPlatform) {
		this.platform = newPlatform;

		final String platform;

		if ((platform = newPlatform.getPlatform()) != null) {
			if (platform.startsWith("Nokia66") || platform.startsWith("NokiaN")
					|| platform.startsWith("NokiaE")) {
				if (mediumFont.getHeight() > 24) {
					textVerticalIndent = 5;
				} else {
					textVerticalIndent = 2;
				}
				newPlatform.log("TextVerticalIndent: " + textVerticalIndent);
			}
		}
	}

	public final Font getMediumFont() {
		return mediumFont;
	}

	/**
	 * Longer texts (more than 100 characters) get the small font; shorter ones get the medium font.
	 */
	public final Font selectFont(int textLength) {
		if (textLength > 100) {
			return smallFont;
		} else {
			return mediumFont;
		}
	}

	/**
	 * For example, with tight fonts a height of 23 becomes 21, 27 becomes 24 and 31 becomes 26;
	 * otherwise the height is returned unchanged.
	 */
	public final int getAdjustedFontHeight(Font font) {
		// Just adjust a bit on known fonts
		int height = font.getHeight();
		if (hasTightFonts) {
			if (height <= 23) {
				height -= 2;
			} else if (height >= 31) {
				height -= 5;
			} else {
				height -= 3;
			}
		}

		return height;
	}

	public static int getTextVerticalIndent() {
		return textVerticalIndent;
	}

	public final void show(Screen screen) {
		showScreen(screen, false);
	}

	/**
	 * The old screen's onHide runs before the swap and the new one's onShow after it; screens
	 * clear commands on hide and add them on show, so the reverse order would wipe the new
	 * screen's soft keys.
	 */
	public final void showScreen(Screen screen, boolean isDialog) {
		System.out.println("UIEngine.show");

		notifyHidden();

		previousScreen = currentScreen;
		currentScreen = screen;

		notifyShown();

		// With isDialog set, paint draws the previous screen first and covers it before drawing
		// the new one.
		showOverlay = isDialog;

		repaint();
	}

	private void notifyShown() {
		if (currentScreen != null) {
			currentScreen.onShow();
		}
	}

	private void notifyHidden() {
		if (currentScreen != null) {
			currentScreen.onHide();
		}
	}

	public final void addCommand(Command command) {
		assignCommand(command, false);
	}

	public final void addSecondaryCommand(Command command) {
		assignCommand(command, true);
	}

	/**
	 * A later command for the same side replaces the earlier one; for example, a BACK-type command
	 * goes to the right slot and an OK-type command to the left.
	 */
	private void assignCommand(Command command, boolean isSecondary) {
		switch (command.getCommandType()) {
		case Command.SCREEN:
		case Command.ITEM:
		case Command.HELP:
		case Command.OK:
			// Assign only to the left (select) softkey.
			if (isSecondary) {
				leftSecondaryCommand = command;
			} else {
				leftCommand = command;
			}
			break;

		default:
			// Assign to right (back) key.
			if (isSecondary) {
				rightSecondaryCommand = command;
			} else {
				rightCommand = command;
			}
			break;
		}
	}

	/**
	 * Only the primary slots are checked; secondary commands stay until clearCommands.
	 */
	public final void removeCommand(Command command) {
		if (command == leftCommand) {
			leftCommand = null;
		}
		if (command == rightCommand) {
			rightCommand = null;
		}
	}

	public final void clearCommands() {
		leftCommand = null;
		rightCommand = null;
		leftSecondaryCommand = null;
		rightSecondaryCommand = null;
	}

	public final int getHeight() {
		return super.getHeight();
	}

	/**
	 * For example, a 320-pixel-high screen with a 20-pixel bar gives 300; a negative result is
	 * clamped to 0.
	 */
	public final int getContentHeight() {
		final int contentHeight = super.getHeight() - softKeyBarHeight;

		if (contentHeight > 0) {
			return contentHeight;
		} else {
			return 0;
		}
	}

	/**
	 * settings must be set before the first size change, since it is called unconditionally; both
	 * screens are told because the previous one may still be painted under a dialog.
	 */
	public final void sizeChanged(int width, int height) {
		if (isSmallScreen) {
			if (super.getHeight() > 190) {
				isSmallScreen = false;
			} 
		}
		settings.onScreenSize(width, getContentHeight());

		if (previousScreen != null) {
			previousScreen.onSizeChanged(width, getContentHeight());
		}
		if (currentScreen != null) {
			currentScreen.onSizeChanged(width, getContentHeight());
		}
	}

	public final void hideNotify() {
		// not needed
	}

	public final void showNotify() {
		// not needed
	}

	/**
	 * Resets the repeat count so a held key counts from its own first repeat; soft keys fire their
	 * slot's command and stop, while backspace and delete become 8 and 13 before the screen sees
	 * them.
	 */
	public final void keyPressed(int keyCode) {
		this.repeatCount = 0;

		if (currentScreen != null) {
			if (keyCode == softLeftKey || keyCode == 57345) {
				// Alternative left soft key code
				if (leftCommand != null) {
					currentScreen.onCommand(leftCommand);
				}
				return;
			} else if (keyCode == softRightKey || keyCode == 57346) {
				// Alternative right soft key code
				if (rightCommand != null) {
					currentScreen.onCommand(rightCommand);
				}
				return;
			} else {
				if (keyCode == backspaceKey) {
					keyCode = 8;
				} else if (keyCode == deleteKey) {
					keyCode = 13;
				} 
				currentScreen.onKey(keyCode);
			}
		}
	}

	public final void keyReleased(int keyCode) {
		// don't bother
	}

	/**
	 * A held soft key fires its secondary command once, on the fourth repeat; other keys act as
	 * repeated presses, each of which resets the count.
	 */
	public final void keyRepeated(int keyCode) {
		this.repeatCount++;

		if (currentScreen != null) {
			if (keyCode == softLeftKey) {
				if (repeatCount == 4 && leftSecondaryCommand != null) {
					currentScreen.onCommand(leftSecondaryCommand);
				}
			} else if (keyCode == softRightKey) {
				if (repeatCount == 4 && rightSecondaryCommand != null) {
					currentScreen.onCommand(rightSecondaryCommand);
				}
			} else {
				keyPressed(keyCode);
			}
		}
	}

	public final void paint(Graphics g) {
		final int screenWidth = getWidth();
		final int screenHeight = super.getHeight();
		final int contentHeight = getContentHeight();

		g.setClip(0, 0, screenWidth, screenHeight);

		// fillBackground draws with alpha processing, so an alpha in the colour lets the previous
		// screen show through behind the dialog.
		if (showOverlay && previousScreen != null) {
			previousScreen.paint(g);
			fillBackground(g, 0, 0, screenWidth, contentHeight,
					Palette.background);
		}

		if (currentScreen != null) {
			try {
				currentScreen.paint(g);
			} catch (RuntimeException ex) {
				System.out.println("Paint exception: " + ex + " for:"
						+ currentScreen);
				throw ex;
			}
		} else {
			// With no screen yet, a splash image named in the messages is centred, and the smaller
			// variant replaces it on small screens; any loading failure is printed and skipped.
			g.setColor(Palette.screenBackground);
			g.fillRect(0, 0, screenWidth, contentHeight);
			try {
				String splash = Messages.getTextOrDefault("ICON_SPLASH", null);
				if (isSmallScreen) {
					splash = Messages.getTextOrDefault("ICON_SPLASH_MIN", splash);
				}
				Image logo = Image.createImage(splash);
				g.drawImage(logo, screenWidth / 2, contentHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// Paint softkey bars

		if (isNokiaN95 && 320 == screenWidth && 240 == screenHeight) {
			// Nokia N95 landscape mode: both soft key labels are drawn
			// right-aligned at the right edge

			g.setColor(Palette.softKeyBar);
			g.fillRect(0, contentHeight, screenWidth, softKeyBarHeight);

			if (leftCommand != null || rightCommand != null) {
				g.setColor(Palette.softKeyText);
				g.setFont(softKeyFont);
				if (leftCommand != null) {
					g
							.drawString(leftCommand.getLabel(), screenWidth - 1,
									contentHeight + getTextVerticalIndent(),
									Graphics.TOP | Graphics.RIGHT);
				}
				if (rightCommand != null) {
					g
							.drawString(rightCommand.getLabel(), screenWidth - 1,
									getTextVerticalIndent(), Graphics.TOP
											| Graphics.RIGHT);
				}
			}

		} else {

			// The horizontal label offset comes from a settings property, 0 by default; a
			// non-numeric value makes parseInt throw.
			int softkeyIndent = Integer.parseInt(settings.getProperty(
					"Cymeza-SoftkeyPixelOffset", "0"));

			g.setColor(Palette.softKeyBar);
			g.fillRect(0, contentHeight, screenWidth, softKeyBarHeight);

			if (leftCommand != null || rightCommand != null) {
				g.setColor(Palette.softKeyText);
				g.setFont(softKeyFont);
				if (leftCommand != null) {
					g
							.drawString(leftCommand.getLabel(), softkeyIndent,
									contentHeight + getTextVerticalIndent(),
									Graphics.TOP | Graphics.LEFT);
				}
				if (rightCommand != null) {
					g
							.drawString(rightCommand.getLabel(), screenWidth
									- softkeyIndent, contentHeight
									+ getTextVerticalIndent(), Graphics.TOP
									| Graphics.RIGHT);
				}
			}
		}
	}

	/**
	 * Fills one row per drawRGB call from a row-wide colour array, so alpha in the colour is
	 * honoured; a height of 0 draws nothing.
	 */
	private static void fillBackground(Graphics g, int x, int y, int width,
			int height, int color) {
		int remaining = height;
		int currentY = y;
		final int[] data = new int[width];

		for (int i = 0; i < width; i++) {
			data[i] = color;
		}

		while (--remaining >= 0) {
			g.drawRGB(data, 0, width, x, currentY++, width, 1, true);
		}
	}

	/**
	 * Devices with the alternate soft key codes start the player at volume 70; others at 100.
	 */
	public final int getDefaultVolume() {
		if (hasAltKeyCodes) {
			return 70;
		} else {
			return 100;
		}
	}
}
