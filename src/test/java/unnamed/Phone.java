package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import standin.ContentServer;

/**
 * Test helper: the stand-in server and the MIDlet in the host (MicroEmulator Headless, file record
 * stores, empty at each new Phone), keys sent to the canvas, the text the canvas draws read back,
 * and the URLs the program hands to the phone.
 */
final class Phone {
	/**
	 * Negative codes for the soft and direction keys; digit, star and pound keys go through type()
	 * as their own character codes.
	 */
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	final ContentServer server;
	final File home;
	/** The URLs the program handed to the phone (MIDlet.platformRequest; the host reports each as a message). */
	final List<String> handed = Collections.synchronizedList(new ArrayList<String>());
	private final File jad;
	private MIDlet midlet;

	/** Starts the server and the MIDlet; jadLines are extra "Name: value" lines for the JAD. */
	Phone(String[] jadLines) throws Exception {
		// A unique temporary name turned into an empty folder: the file is deleted and a folder
		// made in its place.
		home = File.createTempFile("phone", "");
		home.delete();
		home.mkdirs();
		// The host takes its config folder from user.home; by the note below, only the first Phone
		// of a JVM moves it.
		System.setProperty("user.home", home.getPath());
		Properties settings = new Properties();
		// Relative path: the tests must run from a folder that sits next to stubs and src.
		settings.load(new java.io.FileInputStream(new File("../stubs/server.properties")));
		// Port 0 lets the system pick a free port; getPort() reports the one taken.
		settings.setProperty("port", "0");
		settings.setProperty("devices.file", ""); // in memory: each test starts with no devices
		server = new ContentServer(settings);
		server.start();
		String host = "http://127.0.0.1:" + server.getPort();
		// Points the program's SMS gateway at this server's /smsgw path.
		System.setProperty("cymeza.smsGateway", host + "/smsgw");
		jad = new File(home, "melocat.jad");
		FileWriter out = new FileWriter(jad);
		// ISO-8859-1 maps every byte to one char, so the JAD is read without loss; CRLF and LF
		// lines both split and are written back with LF.
		String[] lines = readLines(new File("../src/main/jad/melocat.jad"));
		for (int i = 0; i < lines.length; i++) {
			out.write(lines[i].replaceAll("http://127\\.0\\.0\\.1:\\d+", host) + "\n");
		}
		// jadLines may be null; "$HOST" in them becomes the server's base URL, e.g.
		// "$HOST/license".
		for (int i = 0; jadLines != null && i < jadLines.length; i++) {
			out.write(jadLines[i].replaceAll("\\$HOST", host) + "\n");
		}
		// Closed before launch so the host reads the whole file.
		out.close();
		// The host fixes its record store folder at the first phone of the JVM: empty it for this one.
		File[] suites = Config.getConfigPath().listFiles();
		for (int i = 0; suites != null && i < suites.length; i++) {
			File[] stores = suites[i].listFiles();
			for (int j = 0; stores != null && j < stores.length; j++) {
				// Only record store files go; the folders and other host files stay.
				if (stores[j].getName().endsWith(".rs")) {
					stores[j].delete();
				}
			}
		}
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				// The host reports a platformRequest as a message with this phrase; everything
				// after it is the URL.
				int at = text.indexOf(URL_REQUEST);
				if (at >= 0) {
					handed.add(text.substring(at + URL_REQUEST.length()));
				}
			}
		});
		// Last, so the listener and the emptied stores are in place before the program runs.
		launch();
	}

	/**
	 * Must match the host's message text exactly, or no URL is recorded.
	 */
	private static final String URL_REQUEST = "handle the following URL: ";

	private static String[] readLines(File f) throws IOException {
		return new String(java.nio.file.Files.readAllBytes(f.toPath()), "ISO-8859-1").split("\r?\n");
	}

	/** Starts the MIDlet in the host; its record stores stay in home across launches. */
	void launch() throws Exception {
		// File record stores keep the session on disk across close() and launch(); the system
		// class loader runs the program from the tests' own classes, so MainCanvas.getInstance()
		// and Messages in the tests reach the running program.
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system",
				"cymeza.melocat.midp.CymezaMIDlet", "--propertiesjad", jad.getPath() });
		// Kept so waitForExit() can still ask about this MIDlet after it is destroyed.
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	/** Ends the MIDlet as the host does when the phone closes it. */
	void close() throws Exception {
		// Unconditional: the MIDlet may not refuse to end.
		MIDletBridge.getMIDletAccess().destroyApp(true);
	}

	/**
	 * Ends the program if it still runs, and always stops the server.
	 */
	void stop() throws Exception {
		try {
			close();
		} catch (Exception e) {
			// already ended by the program itself
		}
		server.stop();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a key on one display: the release still goes through when the key ends the program. */
	void press(int key) throws Exception {
		DisplayAccess display = display();
		display.keyPressed(key);
		display.keyReleased(key);
		// Lets the program react; the pause is shorter than the multi-tap pause, so repeated
		// presses of one key step through its letters, e.g. "666" gives o.
		Thread.sleep(150);
	}

	/** Types digits and keypad characters, e.g. "22*#". */
	void type(String keys) throws Exception {
		for (int i = 0; i < keys.length(); i++) {
			// The char is the key code: '2' is 50, Canvas.KEY_NUM2; '*' and '#' are KEY_STAR and
			// KEY_POUND.
			press(keys.charAt(i));
		}
	}

	/**
	 * A long press: pressed, five repeats, then released.
	 */
	void hold(int key) throws Exception {
		display().keyPressed(key);
		for (int i = 0; i < 5; i++) {
			display().keyRepeated(key);
		}
		display().keyReleased(key);
		Thread.sleep(150);
	}

	/** Runs r on the host's event thread and waits for it (5 s at the most). */
	static void serially(final Runnable r) throws Exception {
		final Object done = new Object();
		// The lock is taken before r is queued and is given up only by wait(), so the notify
		// cannot come before the wait.
		synchronized (done) {
			display().getDisplay().callSerially(new Runnable() {
				public void run() {
					try {
						r.run();
					} finally {
						synchronized (done) {
							done.notifyAll();
						}
					}
				}
			});
			// After 5 s this returns without error, even if r has not run.
			done.wait(5000);
		}
	}

	/** The text the canvas draws now, a line each. */
	String screen() throws Exception {
		return paint(new Recorder(false));
	}

	/** The screen as text, with "[icon]" before a row's icon and a "----" line for a separator. */
	String marks() throws Exception {
		return paint(new Recorder(true));
	}

	/**
	 * Paints on the event thread, in turn with the host's other events; a fresh Recorder per call
	 * holds one frame only.
	 */
	private static String paint(final Recorder g) throws Exception {
		serially(new Runnable() {
			public void run() {
				MainCanvas.getInstance().paint(g);
			}
		});
		return g.text.toString();
	}

	/** Waits until the screen shows text; fails with what it shows after 20 s. */
	String waitFor(String text) throws Exception {
		String shown = "";
		// Matches within the text joined by line breaks, so a phrase the canvas wraps onto two
		// lines is never found; wait for its first line instead.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			shown = screen();
			if (shown.indexOf(text) >= 0) {
				return shown;
			}
		}
		throw new AssertionError("screen does not show \"" + text + "\" but:\n" + shown);
	}

	/** Waits until the program has ended (its MIDlet destroyed); fails after 20 s. */
	void waitForExit() throws Exception {
		// The host drops a MIDlet's context once it is destroyed.
		for (long end = System.currentTimeMillis() + 20000; MIDletBridge.getMIDletContext(midlet) != null; Thread.sleep(100)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the program did not end");
			}
		}
	}

	/** Waits until the program has handed n URLs to the phone; fails after 20 s. */
	void waitForHanded(int n) throws Exception {
		// handed is a synchronized list, filled by the message listener.
		for (long end = System.currentTimeMillis() + 20000; handed.size() < n; Thread.sleep(100)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the phone was handed " + handed + ", screen:\n" + screen());
			}
		}
	}

	/** The commands of the given name the server received, in order. */
	List<ContentServer.Command> commands(String name) {
		// A new list, so commands received later do not change it.
		List<ContentServer.Command> out = new ArrayList<ContentServer.Command>();
		for (ContentServer.Command c : server.getCommands()) {
			if (c.name.equals(name)) {
				out.add(c);
			}
		}
		return out;
	}

	/** Waits up to 20 s for a command of the given name (with field = value when field is not null). */
	ContentServer.Command waitForCommand(String name, String field, String value) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			for (ContentServer.Command c : commands(name)) {
				// value must not be null when field is given; the earliest match wins.
				if (field == null || value.equals(c.get(field))) {
					return c;
				}
			}
		}
		throw new AssertionError("no " + name + (field == null ? "" : " with " + field + "=" + value) + " in " + server.getCommands());
	}

	/** Accepts the licence terms and waits for the root list of the catalog. */
	String signIn(String rootItem) throws Exception {
		waitFor("Accept");
		press(SOFT_LEFT);
		return waitFor(rootItem);
	}

	/** A Graphics that keeps the strings drawn, one line each, and draws nothing; marks icons and separators if asked. */
	static final class Recorder extends Graphics {
		final StringBuffer text = new StringBuffer();
		private final boolean marks;
		/**
		 * The clip starts at 1000 by 1000, so code that skips what lies outside the clip draws
		 * everything until setClip.
		 */
		private int color, cx, cy, cw = 1000, ch = 1000;
		private Font font = Font.getDefaultFont();

		Recorder(boolean marks) {
			this.marks = marks;
		}

		public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
			// Only drawRegion marks an icon; drawImage leaves nothing.
			text.append(marks ? "[icon]" : "");
		}

		public void fillRect(int x, int y, int w, int h) {
			// A separator is a fill exactly 2 pixels high in Palette.separatorColor; other fills
			// leave nothing.
			text.append(marks && color == Palette.separatorColor && h == 2 ? "----\n" : "");
		}

		public void drawString(String s, int x, int y, int anchor) {
			// Every string drawn is a line of its own, even pieces of one row drawn apart.
			text.append(s).append('\n');
		}

		public void drawSubstring(String s, int off, int len, int x, int y, int anchor) {
			drawString(s.substring(off, off + len), x, y, anchor);
		}

		public void drawChars(char[] c, int off, int len, int x, int y, int anchor) {
			drawString(new String(c, off, len), x, y, anchor);
		}

		public void drawChar(char c, int x, int y, int anchor) {
			drawString(String.valueOf(c), x, y, anchor);
		}

		public void setClip(int x, int y, int w, int h) {
			cx = x; cy = y; cw = w; ch = h;
		}

		/**
		 * Ignored: the clip stays what setClip last set.
		 */
		public void clipRect(int x, int y, int w, int h) {
		}

		public int getClipX() { return cx; }
		public int getClipY() { return cy; }
		public int getClipWidth() { return cw; }
		public int getClipHeight() { return ch; }
		public void setFont(Font f) { font = f; }
		public Font getFont() { return font; }
		/**
		 * The alpha byte is dropped, so the separator test compares 24-bit colours only.
		 */
		public void setColor(int rgb) { color = rgb & 0xffffff; }
		public void setColor(int r, int g, int b) { setColor((r << 16) | (g << 8) | b); }
		public void setStrokeStyle(int style) { }
		/**
		 * Positions never matter, since only text and marks are kept.
		 */
		public void translate(int x, int y) { }
		public void drawImage(Image img, int x, int y, int anchor) { }
		public void drawRGB(int[] rgb, int off, int scan, int x, int y, int w, int h, boolean alpha) { }
		public void drawLine(int x1, int y1, int x2, int y2) { }
		public void drawRect(int x, int y, int w, int h) { }
		public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) { }
		public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { }
		public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { }
		public void drawArc(int x, int y, int w, int h, int sa, int aa) { }
		public void fillArc(int x, int y, int w, int h, int sa, int aa) { }
	}
}
