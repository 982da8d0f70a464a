/*
 * Computes SHA-1. processBlock packs four bytes, big-endian, into the next word of X, and every
 * 16th word runs compress. compress mixes those 16 words into the chain values H1 to H5 and then
 * clears X. doFinal calls finish, writes H1 to H5 big-endian as 20 bytes, and then resets for a
 * new message.
 */
package unnamed;

/**
 * SHA-1 (FIPS 180), fed one 4-byte word at a time by GeneralDigest.
 */
public final class Sha1Digest
	extends GeneralDigest
{
	private int H1, H2, H3, H4, H5;
	private final int[] X = new int[80];
	private int xOff;

	public Sha1Digest()
	{
		reset();
	}

	/**
	 * Copy constructor: the copy continues the original's message independently.
	 * @param t the original
	 */
	public Sha1Digest(Sha1Digest t)
	{
		super(t);
		H1 = t.H1;
		H2 = t.H2;
		H3 = t.H3;
		H4 = t.H4;
		H5 = t.H5;
		// Only 16 words are copied because compress rebuilds words 16 to 79 from them each time.
		System.arraycopy(t.X, 0, X, 0, 16);
		xOff = t.xOff;
	}

	public int getDigestSize()
	{
		return 20;
	}

	public void processBlock(byte[] in, int inOff)
	{
		// The first byte needs no mask: the shift by 24 pushes its sign extension out.
		X[xOff++] = (in[inOff] << 24) | ((in[inOff + 1] & 0xff) << 16)
			| ((in[inOff + 2] & 0xff) << 8) | (in[inOff + 3] & 0xff);
		if (xOff == 16) {
			compress();
		}
	}

	public void processLength(long bitLength)
	{
		// No room left for the two length words: this block is done first.
		if (xOff > 14) {
			// For example, with xOff at 15 the zero-filled block is compressed first, and the
			// length goes into a new block.
			compress();
		}
		X[14] = (int)(bitLength >>> 32);
		X[15] = (int)bitLength;
	}

	public void doFinal(byte[] out, int outOff)
	{
		finish();
		int[] h = { H1, H2, H3, H4, H5 };
		for (int i = 0; i < 5; i++, outOff += 4) {
			out[outOff] = (byte)(h[i] >>> 24);
			out[outOff + 1] = (byte)(h[i] >>> 16);
			out[outOff + 2] = (byte)(h[i] >>> 8);
			out[outOff + 3] = (byte)h[i];
		}
		reset();
	}

	public void reset()
	{
		super.reset();
		H1 = 0x67452301;
		H2 = 0xefcdab89;
		H3 = 0x98badcfe;
		H4 = 0x10325476;
		H5 = 0xc3d2e1f0;
		xOff = 0;
		for (int i = 0; i < 16; i++) {
			X[i] = 0;
		}
	}

	public void compress()
	{
		// Each new word is the XOR of four earlier ones, rotated left by one bit.
		for (int i = 16; i < 80; i++) {
			int t = X[i - 3] ^ X[i - 8] ^ X[i - 14] ^ X[i - 16];
			X[i] = (t << 1) | (t >>> 31);
		}
		int a = H1, b = H2, c = H3, d = H4, e = H5;
		for (int i = 0; i < 80; i++) {
			int f;
			if (i < 20) {
				f = ((b & c) | (~b & d)) + 0x5a827999;
			} else if (i < 40) {
				f = (b ^ c ^ d) + 0x6ed9eba1;
			} else if (i < 60) {
				f = ((b & c) | (b & d) | (c & d)) + 0x8f1bbcdc;
			} else {
				f = (b ^ c ^ d) + 0xca62c1d6;
			}
			int t = ((a << 5) | (a >>> 27)) + f + e + X[i];
			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = a;
			a = t;
		}
		H1 += a;
		H2 += b;
		H3 += c;
		H4 += d;
		H5 += e;
		// Clearing X means a partly filled final block has zeros after its last written word.
		xOff = 0;
		for (int i = 0; i < 16; i++) {
			X[i] = 0;
		}
	}
}
