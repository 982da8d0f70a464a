/*
 * Encodes bytes as text, two letters per byte: the high nibble as 'A' to 'P' and the low nibble as
 * 'a' to 'p', so 0x3C becomes "Dm".
 */
package unnamed;

public final class NibbleEncoder
{
	private NibbleEncoder()
	{
	}

	public static String encode(byte[] data)
	{
		int len = data.length;
		StringBuffer s = new StringBuffer(len << 1);
		for (int i = 0; i < len; i++)
		{
			s.append((char) (((data[i] >> 4) & 0xF) + 'A'));
			s.append((char) ((data[i] & 0xF) + 'a'));
		}
		return s.toString();
	}
}
