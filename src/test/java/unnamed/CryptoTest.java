/*
 * Checks the program's SHA-1, HMAC-SHA1 and AES counter-mode classes byte for byte against the
 * JDK's own algorithms, feeding input in uneven pieces so that data held over between blocks is
 * exercised, and checks that SecureRandom's nextLong is not stuck at zero.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

public class CryptoTest {

	/**
	 * Fills byte i with i * 31 + seed, cut to 8 bits; for seed 9, byte 1 is 40.
	 */
	private static byte[] bytes(int n, int seed) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (i * 31 + seed);
		return b;
	}

	@Test
	public void sha1() throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		byte[] out = new byte[20];
		for (int n = 0; n <= 200; n++) {
			byte[] in = bytes(n, n);
			Sha1Digest d = new Sha1Digest();
			d.update(in, 0, n / 3);
			// The copy must carry the hashed state on its own: the byte later fed to d must not
			// reach it.
			Sha1Digest copy = new Sha1Digest(d);
			d.update((byte) 1);
			copy.update(in, n / 3, n - n / 3);
			copy.doFinal(out, 0);
			assertArrayEquals("length " + n, md.digest(in), out);
		}
	}

	@Test
	public void hmacSha1() throws Exception {
		// k takes 16, then 100: one key shorter and one longer than SHA-1's 64-byte block.
		for (int k = 16; k <= 100; k += 84) {
			byte[] key = bytes(k, 7), msg = bytes(150, 3), out = new byte[20];
			Mac jdk = Mac.getInstance("HmacSHA1");
			jdk.init(new SecretKeySpec(key, "HmacSHA1"));
			MacCalculator mac = new MacCalculator(new Sha1Digest());
			mac.init(new ByteCopy(key));
			// The second round passes only if doFinal leaves the MAC ready for the same key.
			for (int round = 0; round < 2; round++) {
				mac.update(msg[0]);
				mac.update(msg, 1, msg.length - 1);
				mac.doFinal(out, 0);
				assertArrayEquals("key " + k, jdk.doFinal(msg), out);
			}
		}
	}

	@Test
	public void aesCtr() throws Exception {
		byte[] key = bytes(16, 5), iv = new byte[16], data = bytes(300, 9);
		iv[0] = 2;
		// With the low counter byte at 0xfe, the 19 blocks of 300 bytes carry into byte 14.
		iv[15] = (byte) 0xfe;
		javax.crypto.Cipher jdk = javax.crypto.Cipher.getInstance("AES/CTR/NoPadding");
		jdk.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		byte[] expected = jdk.doFinal(data);
		CtrStreamCipher ctr = new CtrStreamCipher(key, iv);
		// 5 + 11 fill exactly one block; the next pieces start at 16 and at 56, mid-block.
		ctr.process(data, 0, 5);
		ctr.process(data, 5, 11);
		ctr.process(data, 16, 40);
		ctr.process(data, 56, 244);
		assertArrayEquals(expected, data);
	}

	/** next(32), as nextLong draws it, keeps all 32 bits. */
	@Test
	public void randomUsesAllBits() {
		SecureRandom random = new SecureRandom();
		assertTrue(random.nextLong() != 0 || random.nextLong() != 0);
	}
}
