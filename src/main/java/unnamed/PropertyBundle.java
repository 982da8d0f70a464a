package unnamed;

/**
 * Decodes catalog texts, which are stored escaped as by UrlCodec.escape ("_" for a space, "%xx"
 * for other bytes, e.g. "%0A" for a line break).
 */
public final class PropertyBundle {

	private PropertyBundle() {
	}

	public static void setEncoding(String enc) {
		// Affects every later unescape, since it sets UrlCodec's encoding for all callers.
		UrlCodec.setEncoding(enc);
	}

	/**
	 * Returns the decoded text; null stays null.
	 */
	public static String unescape(String text) {
		return text == null ? null : UrlCodec.unescape(text);
	}
}
