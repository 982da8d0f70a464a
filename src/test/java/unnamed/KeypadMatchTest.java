package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.UnsupportedEncodingException;

import org.junit.Test;

/**
 * The keypad table (/mlkymtch.bin) lets o match titles by the keys typed, as ListScreen types
 * them: keys 1..9 as chars 1..9, 0 as '\n', '*' as '\u000b', '#' as '\f'.
 */
public class KeypadMatchTest {

	private static o typed(String keys) {
		o pattern = new o();
		for (int i = 0; i < keys.length(); i++) {
			char key = keys.charAt(i);
			if (key == '0') {
				pattern.pushChar('\n');
			} else if (key == '*') {
				pattern.pushChar('\u000b');
			} else if (key == '#') {
				pattern.pushChar('\f');
			} else {
				pattern.pushChar((char) (key - '1' + 1));
			}
		}
		return pattern;
	}

	/** A catalog string slot: 2-byte little-endian length, then the ISO-8859-1 bytes. */
	private static byte[] slot(String text) throws UnsupportedEncodingException {
		byte[] bytes = text.getBytes("ISO-8859-1");
		byte[] data = new byte[bytes.length + 2];
		data[0] = (byte) bytes.length;
		data[1] = (byte) (bytes.length >> 8);
		System.arraycopy(bytes, 0, data, 2, bytes.length);
		return data;
	}

	private static MatchRange match(String keys, String title) throws UnsupportedEncodingException {
		return typed(keys).match(slot(title), 0, -1);
	}

	@Test
	public void lettersMatchByTheirKeys() throws Exception {
		MatchRange range = match("228", "Act of Love");
		assertNotNull(range);
		assertEquals(0, range.start);
		assertEquals(3, range.length);

		range = match("228", "Black Cat Blues");
		assertNotNull(range);
		assertEquals("Cat", "Black Cat Blues".substring(range.start, range.start + range.length));

		assertNotNull(match("7777", "PQRS"));
		assertNotNull(match("9999", "wxyz"));

		// a title of 128 characters or more: the low byte of its stored length has the high bit set
		range = match("228", new String(new char[150]).replace('\0', '-') + " Cat");
		assertNotNull(range);
		assertEquals(151, range.start);
	}

	@Test
	public void wrongKeyDoesNotMatch() throws Exception {
		assertNull(match("229", "Act of Love"));
		assertNull(match("3", "Act"));
	}

	@Test
	public void copyMatchesLikeTheOriginal() throws Exception {
		o copy = typed("228").copy();
		assertNotNull(copy.match(slot("Concat"), 0, -1));
		assertEquals(3, copy.size());
	}
}
