package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The user interface texts, read from a resource of "KEY=value" lines (UTF-8; "#" starts a
 * comment line; "\n" in a value is a line break).
 */
public final class Messages {

	private static final String DEFAULT_RESOURCE = "/messages.txt";

	/**
	 * Null until load runs; getTextOrDefault loads the defaults on first use.
	 */
	private static Hashtable texts;

	private Messages() {
	}

	/**
	 * Loads "/messages_<locale>.txt" when it exists, otherwise the default texts.
	 */
	public static void load(String locale) {
		Hashtable table = null;
		if (locale != null && locale.length() > 0) {
			table = read("/messages_" + locale + ".txt");
		}
		if (table == null) {
			table = read(DEFAULT_RESOURCE);
		}
		// Never null after load, so with no resource every lookup falls back to its key or
		// default.
		texts = table != null ? table : new Hashtable();
	}

	/**
	 * Returns the text, or the key itself when it has none.
	 */
	public static String getText(String key) {
		return getTextOrDefault(key, key);
	}

	public static String getTextOrDefault(String key, String def) {
		// Commands builds its labels in a static initialiser, possibly before load() runs.
		if (texts == null) {
			load(null);
		}
		String text = (String) texts.get(key);
		return text != null ? text : def;
	}

	/**
	 * Returns the text with each "{i}" replaced by args[i].
	 */
	public static String getFormatted(String key, Object[] args) {
		String text = getText(key);
		for (int i = 0; i < args.length; i++) {
			// Marks are replaced in index order, so a "{1}" inside the value given for {0} is then
			// replaced by args[1].
			String mark = "{" + i + "}";
			String value = String.valueOf(args[i]);
			int pos;
			while ((pos = text.indexOf(mark)) >= 0) {
				text = text.substring(0, pos) + value + text.substring(pos + mark.length());
			}
		}
		return text;
	}

	/**
	 * Seconds as m:ss.
	 */
	public static String formatTime(int seconds) {
		// Negative seconds show as 0:00. For example, 75 gives 1:15 and 3600 gives 60:00.
		if (seconds < 0) {
			seconds = 0;
		}
		int s = seconds % 60;
		return (seconds / 60) + (s < 10 ? ":0" : ":") + s;
	}

	/**
	 * A price in cents as a decimal with two places.
	 */
	public static String formatPrice(int cents) {
		// For example, -5 gives -0.05 and 1234 gives 12.34.
		String sign = cents < 0 ? "-" : "";
		if (cents < 0) {
			cents = -cents;
		}
		int c = cents % 100;
		return sign + (cents / 100) + (c < 10 ? ".0" : ".") + c;
	}

	/**
	 * Returns the texts of a resource, or null when it is missing.
	 */
	private static Hashtable read(String path) {
		InputStream in = Messages.class.getResourceAsStream(path);
		if (in == null) {
			return null;
		}
		String content;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[512];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			// Decoding only after the whole resource is read means a multi-byte character is never
			// split between buffers.
			content = new String(out.toByteArray(), "UTF-8");
		} catch (IOException e) {
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		// A key given twice keeps its last value.
		Hashtable table = new Hashtable();
		int from = 0;
		while (from < content.length()) {
			int end = content.indexOf('\n', from);
			if (end < 0) {
				end = content.length();
			}
			String line = content.substring(from, end);
			from = end + 1;
			// Accepts CRLF line endings as well as LF.
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			int eq = line.indexOf('=');
			// Skips lines with no '=' or with '=' first.
			if (line.startsWith("#") || eq <= 0) {
				continue;
			}
			// The value is taken as written, so a trailing space (as in "MATCH=Match: ") stays.
			table.put(line.substring(0, eq).trim(), unescapeLineBreaks(line.substring(eq + 1)));
		}
		return table;
	}

	private static String unescapeLineBreaks(String value) {
		int pos;
		while ((pos = value.indexOf("\\n")) >= 0) {
			// A backslash followed by n becomes a line break. The search restarts from the start
			// of the value each time.
			value = value.substring(0, pos) + '\n' + value.substring(pos + 2);
		}
		return value;
	}
}
