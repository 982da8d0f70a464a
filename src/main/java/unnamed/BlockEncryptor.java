package unnamed;

/**
 * AES (FIPS 197) encryption of single 16-byte blocks under a 128-bit key.
 */
public final class BlockEncryptor
{
	/**
	 * Filled once by the static block below and indexed by an unsigned byte value (b & 0xff).
	 */
	private static final byte[] SBOX = new byte[256];

	static
	{
		// p runs over the multiplicative group by powers of 3, q over the matching inverses.
		int p = 1, q = 1;
		do {
			// Multiplies p by 3 in GF(2^8): p ^ 2p, reduced by 0x1b when the top bit was set.
			p = (p ^ (p << 1) ^ ((p & 0x80) != 0 ? 0x1b : 0)) & 0xff;
			q ^= q << 1;
			q ^= q << 2;
			q ^= q << 4;
			q &= 0xff;
			if ((q & 0x80) != 0) {
				q ^= 0x09;
			}
			int x = q ^ (q << 1) ^ (q << 2) ^ (q << 3) ^ (q << 4);
			// Folding back the bits shifted past 8 turns the four shifts into rotations, which
			// gives the affine step with the constant 0x63.
			SBOX[p] = (byte)(x ^ (x >>> 8) ^ 0x63);
		} while (p != 1);
		// Zero has no inverse and the loop never reaches it, so its entry is the affine constant
		// alone.
		SBOX[0] = 0x63;
	}

	/**
	 * Eleven round keys of 16 bytes each: the key itself, then one for each of the 10 rounds.
	 */
	private final byte[] roundKeys = new byte[176];
	/**
	 * Scratch state for one round, so one instance must not encrypt on two threads at once.
	 */
	private final byte[] tmp = new byte[16];

	/**
	 * Expand the key.
	 * @param key	the 16-byte key
	 * @param keyBits the key size; 128 is the only one used
	 * @param mode	1 for encryption, the only one used
	 */
	public void init(byte[] key, int keyBits, int mode)
	{
		byte[] rk = roundKeys;
		System.arraycopy(key, 0, rk, 0, 16);
		int rcon = 1;
		// Each word comes from the word before it and the word 16 bytes back. The first word of
		// every 16 bytes also gets the rotation, the S-box and the round constant.
		for (int i = 16; i < 176; i += 4) {
			byte t0 = rk[i - 4], t1 = rk[i - 3], t2 = rk[i - 2], t3 = rk[i - 1];
			if ((i & 15) == 0) {
				byte t = t0;
				t0 = (byte)(SBOX[t1 & 0xff] ^ rcon);
				t1 = SBOX[t2 & 0xff];
				t2 = SBOX[t3 & 0xff];
				t3 = SBOX[t & 0xff];
				// Over the ten rounds rcon runs 1, 2, 4, ..., 0x80, 0x1b, 0x36.
				rcon = xtime(rcon);
			}
			rk[i] = (byte)(rk[i - 16] ^ t0);
			rk[i + 1] = (byte)(rk[i - 15] ^ t1);
			rk[i + 2] = (byte)(rk[i - 14] ^ t2);
			rk[i + 3] = (byte)(rk[i - 13] ^ t3);
		}
	}

	/**
	 * Encrypt one block.
	 * @param in	16 bytes of plain text
	 * @param out	receives 16 bytes of cipher text
	 */
	public void encryptBlock(byte[] in, byte[] out)
	{
		// The state lives in out, and each in byte is read before the same index is written, so in
		// and out may be the same array.
		byte[] s = out, t = tmp;
		for (int i = 0; i < 16; i++) {
			s[i] = (byte)(in[i] ^ roundKeys[i]);
		}
		for (int round = 1; round <= 10; round++) {
			// SubBytes and ShiftRows: row r of column c comes from column c + r.
			for (int i = 0; i < 16; i++) {
				t[i] = SBOX[s[(i + 4 * (i & 3)) & 15] & 0xff];
			}
			for (int c = 0; c < 16; c += 4) {
				int a0 = t[c] & 0xff, a1 = t[c + 1] & 0xff, a2 = t[c + 2] & 0xff, a3 = t[c + 3] & 0xff;
				// The last round has no MixColumns.
				if (round < 10) {
					int all = a0 ^ a1 ^ a2 ^ a3;
					// a ^ all ^ 2(a ^ next) equals 2a ^ 3(next) ^ the other two bytes, which is
					// the MixColumns row.
					s[c] = (byte)(a0 ^ all ^ xtime(a0 ^ a1));
					s[c + 1] = (byte)(a1 ^ all ^ xtime(a1 ^ a2));
					s[c + 2] = (byte)(a2 ^ all ^ xtime(a2 ^ a3));
					s[c + 3] = (byte)(a3 ^ all ^ xtime(a3 ^ a0));
				} else {
					s[c] = (byte)a0;
					s[c + 1] = (byte)a1;
					s[c + 2] = (byte)a2;
					s[c + 3] = (byte)a3;
				}
			}
			for (int i = 0, k = round * 16; i < 16; i++, k++) {
				s[i] ^= roundKeys[k];
			}
		}
	}

	private static int xtime(int b)
	{
		return ((b << 1) ^ ((b & 0x80) != 0 ? 0x1b : 0)) & 0xff;
	}
}
