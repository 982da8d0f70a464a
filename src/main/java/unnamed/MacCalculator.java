package unnamed;

/**
 * HMAC (RFC 2104) over a digest with a 64-byte block.
 */
public final class MacCalculator
{
	private final Digest digest;
	private final byte[] inputPad = new byte[64];
	private final byte[] outputPad = new byte[64];

	/** Length of the MAC in bytes. */
	public final int macLength;

	public MacCalculator(Digest digest)
	{
		this.digest = digest;
		macLength = digest.getDigestSize();
	}

	/**
	 * Set the key and start the first message.
	 * @param key the key
	 */
	public void init(ByteCopy key)
	{
		byte[] k = key.data;
		// Keys longer than the 64-byte block are first hashed down to macLength bytes.
		if (k.length > 64) {
			digest.update(k, 0, k.length);
			k = new byte[macLength];
			digest.doFinal(k, 0);
		}
		for (int i = 0; i < 64; i++) {
			// Shorter keys are padded with zeros to 64 bytes.
			byte b = i < k.length ? k[i] : 0;
			inputPad[i] = (byte)(b ^ 0x36);
			outputPad[i] = (byte)(b ^ 0x5c);
		}
		// The inner pad goes in now, so after init the digest is always partway through a message
		// under this key.
		digest.update(inputPad, 0, 64);
	}

	public void update(byte in)
	{
		digest.update(in);
	}

	public void update(byte[] in, int inOff, int len)
	{
		digest.update(in, inOff, len);
	}

	/**
	 * Write the MAC and start a new message under the same key.
	 * @param out the destination
	 * @param outOff where to write in the destination
	 */
	public void doFinal(byte[] out, int outOff)
	{
		byte[] inner = new byte[macLength];
		digest.doFinal(inner, 0);
		digest.update(outputPad, 0, 64);
		digest.update(inner, 0, macLength);
		digest.doFinal(out, outOff);
		// Starts the next message at once, as init does.
		digest.update(inputPad, 0, 64);
	}
}
