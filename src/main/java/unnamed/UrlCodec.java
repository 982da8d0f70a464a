package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Class Which Provides the Url Codec Features
 */
public final class UrlCodec {

	/* Character encoding. */
	private static String encoding = "ISO-8859-1";

	/* Util only, no instances. */
	private UrlCodec() {
	}

	/**
	 *  Set character encoding to use.
	 * 
	 *  @return the previous encoding.
	 */
	public static String setEncoding(String enc) {
		// The encoding is static and shared, so a change affects every later call; escape and
		// unescape must run under the same encoding for a string to round-trip.
		String old = encoding;
		encoding = enc;
		return old;
	}

	/**
	 *  Url-escape code a string. ASCII printable characters pass
	 *  through with a few exceptions. Spaces become "_", "_"'s and %'s
	 *  become "%xx". Other non-printable or non-ASCII characters become
	 *  "%xx".
	 * 
	 *  @return the escaped version.
	 */
	public final static String escape(final String value) {
		return appendEscaped(new StringBuffer(), value).toString();
	}

	/**
	 *  Url-unescape a string encoded with escape().
	 * 
	 *  @return the original string.
	 */
	public final static String unescape(final String url) {
		return unescapeBody(url);
	}

	/**
	 *  Encode a string into the end of a given hunk.
	 */
	private final static StringBuffer appendEscaped(StringBuffer hunk,
			String str) {
		byte[] bytes = null;
		try {
			bytes = str.getBytes(encoding);
		} catch (UnsupportedEncodingException cantHappen) {
			throw new IllegalStateException("Encoding not supported: "
					+ encoding);
		}
		for (byte b : bytes) {
			switch (b) {
			case ' ':
				hunk.append('_');
				break;
			case '_':
			case '%':
				// Both are escaped because unescape reads "_" as a space and "%" as the start of
				// an escape.
				appendHexByte(hunk, b);
				break;
			default:
				// Java bytes are signed, so every byte from 0x80 up is negative and is escaped
				// here, as are control bytes and 127.
				if (b < 33 || b > 126)
					appendHexByte(hunk, b);
				else
					hunk.append((char) b);
				break;
			}
		}
		return hunk;
	}

	/**
	 *  Core url-unescape logic.
	 */
	private final static String unescapeBody(String body) {
		// Each input character yields at most one byte ("%xx" turns three into one), so the input
		// length is always enough.
		byte[] bytes = new byte[body.length()];
		int blen = 0;
		for (int i = 0, len = body.length(); i < len; i++) {
			byte b;
			switch (body.charAt(i)) {
			case '_':
				b = ' ';
				break;
			case '%': {
				// A "%" with fewer than two characters after it throws
				// StringIndexOutOfBoundsException.
				char nib1 = body.charAt(++i);
				char nib0 = body.charAt(++i);
				// Values 128..255 wrap to negative bytes, restoring the original byte.
				b = (byte) parseHexByte(nib1, nib0);
				break;
			}
			default: {
				char ch = body.charAt(i);
				// Characters above 127 cannot stand for a single raw byte; escape never emits
				// them.
				if (ch > 127)
					throw new IllegalArgumentException("Bad unescaped character: " + (int) ch);
				b = (byte) ch;
				break;
			}
			}
			bytes[blen++] = b;
		}
		try {
			// Only the first blen bytes are filled.
			return new String(bytes, 0, blen, encoding);
		} catch (UnsupportedEncodingException cantHappen) {
			throw new IllegalStateException("Encoding not supported: "
					+ encoding);
		}
	}

	/**
	 *  Append a %xx escaping for a given byte.
	 */
	private final static void appendHexByte(StringBuffer hunk, int b) {
		// Masking before the shift keeps negative bytes in 0..15 per nibble, e.g. (byte)0xE9 gives
		// "%E9".
		hunk.append('%').append(hexDigit((b & 0xf0) >> 4)).append(
				hexDigit(b & 0xf));
	}

	/**
	 *  Return hex digit for a nibble.  Don't bother with lower-case,
	 *  though that would be more readable.
	 */
	private final static char hexDigit(int nib) {
		return (char) (nib < 10 ? nib + '0' : (nib - 10) + 'A');
	}

	/**
	 *  Parse hex digits into a number.
	 */
	private final static int parseHexByte(char nib1, char nib0) {
		return (parseHexDigit(nib1) << 4) + parseHexDigit(nib0);
	}

	/**
	 *  Parse a single hex digit.
	 */
	private final static int parseHexDigit(char ch) {
		// Lower-case digits are accepted even though hexDigit only emits upper case.
		if ('A' <= ch && ch <= 'F')
			return ch - 'A' + 10;
		if ('a' <= ch && ch <= 'f')
			return ch - 'a' + 10;
		if ('0' <= ch && ch <= '9')
			return ch - '0';
		throw new IllegalArgumentException("Bad hex character: " + ch);
	}

	/************************ Routines for FormEncoding *******/

	/**
	 *  Encode a string as if it was an application/x-www-form-urlencoded
	 *  hunk. Alphanumerics and '-', '.', '_', '*' pass through, spaces
	 *  become '+', everything else becomes "%xx".
	 * 
	 *  @param value the string to encode.
	 *  @return the encoded string.
	 *  @throws IllegalStateException if the encoding is not supported
	 */
	public final static String formEncode(String value) {
		StringBuffer hunk = new StringBuffer();
		byte[] bytes = null;
		try {
			bytes = value.getBytes(encoding);
		} catch (UnsupportedEncodingException cantHappen) {
			throw new IllegalStateException("Encoding not supported: "
					+ encoding);
		}
		for (byte b : bytes) {
			// Unlike escape, "_" and "*" pass through and spaces become "+"; negative (non-ASCII)
			// bytes fail every range and are escaped.
			if ('A' <= b && b <= 'Z')
				hunk.append((char) b);
			else if ('a' <= b && b <= 'z')
				hunk.append((char) b);
			else if ('0' <= b && b <= '9')
				hunk.append((char) b);
			else if (b == ' ')
				hunk.append('+');
			else if (b == '-' || b == '.' || b == '_' || b == '*')
				hunk.append((char) b);
			else
				appendHexByte(hunk, b);
		}
		return hunk.toString();
	}
}
