package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import standin.ContentServer;

/**
 * Test helper: the stand-in server and the MIDlet in the host (MicroEmulator Headless, file record
 * stores under a fresh home), keys sent to the canvas, and the text the canvas draws read back.
 */
final class Phone {
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	final ContentServer server;
	final File home;
	private final File jad;

	/** Starts the server and the MIDlet; jadLines are extra "Name: value" lines for the JAD. */
	Phone(String[] jadLines) throws Exception {
		home = File.createTempFile("phone", "");
		home.delete();
		home.mkdirs();
		System.setProperty("user.home", home.getPath());
		Properties settings = new Properties();
		settings.load(new java.io.FileInputStream(new File("../stubs/server.properties")));
		settings.setProperty("port", "0");
		server = new ContentServer(settings);
		server.start();
		String host = "http://127.0.0.1:" + server.getPort();
		System.setProperty("cymeza.smsGateway", host + "/smsgw");
		jad = new File(home, "melocat.jad");
		FileWriter out = new FileWriter(jad);
		String[] lines = readLines(new File("../src/main/jad/melocat.jad"));
		for (int i = 0; i < lines.length; i++) {
			out.write(lines[i].replaceAll("http://127\\.0\\.0\\.1:\\d+", host) + "\n");
		}
		for (int i = 0; jadLines != null && i < jadLines.length; i++) {
			out.write(jadLines[i].replaceAll("\\$HOST", host) + "\n");
		}
		out.close();
		launch();
	}

	private static String[] readLines(File f) throws IOException {
		return new String(java.nio.file.Files.readAllBytes(f.toPath()), "ISO-8859-1").split("\r?\n");
	}

	/** Starts the MIDlet in the host; its record stores stay in home across launches. */
	void launch() throws Exception {
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system",
				"cymeza.melocat.midp.CymezaMIDlet", "--propertiesjad", jad.getPath() });
	}

	/** Ends the MIDlet as the host does when the phone closes it. */
	void close() throws Exception {
		MIDletBridge.getMIDletAccess().destroyApp(true);
	}

	void stop() throws Exception {
		try {
			close();
		} catch (Exception e) {
			// already ended by the program itself
		}
		server.stop();
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	void press(int key) throws Exception {
		display().keyPressed(key);
		display().keyReleased(key);
		Thread.sleep(150);
	}

	/** Types digits and keypad characters, e.g. "22*#". */
	void type(String keys) throws Exception {
		for (int i = 0; i < keys.length(); i++) {
			press(keys.charAt(i));
		}
	}

	void hold(int key) throws Exception {
		display().keyPressed(key);
		for (int i = 0; i < 5; i++) {
			display().keyRepeated(key);
		}
		display().keyReleased(key);
		Thread.sleep(150);
	}

	/** The text the canvas draws now, painted on the host's event thread. */
	String screen() throws Exception {
		final Recorder g = new Recorder();
		final Object done = new Object();
		synchronized (done) {
			display().getDisplay().callSerially(new Runnable() {
				public void run() {
					try {
						MainCanvas.getInstance().paint(g);
					} finally {
						synchronized (done) {
							done.notifyAll();
						}
					}
				}
			});
			done.wait(5000);
		}
		return g.text.toString();
	}

	/** Waits until the screen shows text; fails with what it shows after 20 s. */
	String waitFor(String text) throws Exception {
		String shown = "";
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			shown = screen();
			if (shown.indexOf(text) >= 0) {
				return shown;
			}
		}
		throw new AssertionError("screen does not show \"" + text + "\" but:\n" + shown);
	}

	/** Accepts the licence terms and waits for the root list of the catalog. */
	String signIn(String rootItem) throws Exception {
		waitFor("Accept");
		press(SOFT_LEFT);
		return waitFor(rootItem);
	}

	/** A Graphics that keeps the strings drawn, one line each, and draws nothing. */
	static final class Recorder extends Graphics {
		final StringBuffer text = new StringBuffer();
		private int cx, cy, cw = 1000, ch = 1000;
		private Font font = Font.getDefaultFont();

		public void drawString(String s, int x, int y, int anchor) {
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

		public void clipRect(int x, int y, int w, int h) {
		}

		public int getClipX() { return cx; }
		public int getClipY() { return cy; }
		public int getClipWidth() { return cw; }
		public int getClipHeight() { return ch; }
		public void setFont(Font f) { font = f; }
		public Font getFont() { return font; }
		public void setColor(int rgb) { }
		public void setColor(int r, int g, int b) { }
		public void setStrokeStyle(int style) { }
		public void translate(int x, int y) { }
		public void drawImage(Image img, int x, int y, int anchor) { }
		public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) { }
		public void drawRGB(int[] rgb, int off, int scan, int x, int y, int w, int h, boolean alpha) { }
		public void drawLine(int x1, int y1, int x2, int y2) { }
		public void drawRect(int x, int y, int w, int h) { }
		public void fillRect(int x, int y, int w, int h) { }
		public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) { }
		public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { }
		public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { }
		public void drawArc(int x, int y, int w, int h, int sa, int aa) { }
		public void fillArc(int x, int y, int w, int h, int sa, int aa) { }
	}
}
