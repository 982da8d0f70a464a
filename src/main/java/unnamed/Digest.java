package unnamed;

/**
 * A message digest.
 */
public interface Digest
{
	/**
	 * @return the size of the digest in bytes
	 */
	int getDigestSize();

	/**
	 * Add one byte to the message.
	 * @param in	the value
	 */
	void update(byte in);

	/**
	 * Add bytes to the message.
	 * @param input	the data
	 * @param inOff	where to start in the data
	 * @param length the amount to add
	 */
	void update(byte[] input, int inOff, int length);

	/**
	 * Finish the message, write the digest and reset.
	 * @param out	the destination
	 * @param outOff where to write in the destination
	 */
	void doFinal(byte[] out, int outOff);

	/**
	 * Start a new message.
	 */
	void reset();
}
