package unnamed;

import static standin.Crypto.hmac;
import static standin.Crypto.int4;
import static standin.Crypto.iv;
import static standin.Crypto.part;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.Config;

import standin.ContentServer;
import standin.Crypto;

/**
 * Jobs 3 and 4: sign-in over HTTP and SMS, retry, the stored session, resync and re-activation;
 * then the rules of the secure channel (LicenseState, SecureChunkInputStream) against the JDK's
 * own SHA-1, HMAC-SHA1 and AES.
 */
public class SessionTest {
	private Phone phone;

	@After
	public void tearDown() throws Exception {
		if (phone != null) {
			phone.stop();
		}
	}

	/** A record store file of the phone (the host keeps the first phone's folder for the JVM). */
	private static File store(String name) {
		// Looks in every suite folder; when nothing is found, the returned File does not exist, so
		// exists() is false.
		File[] suites = Config.getConfigPath().listFiles();
		for (int i = 0; suites != null && i < suites.length; i++) {
			File f = new File(suites[i], name + ".rs");
			if (f.exists()) {
				return f;
			}
		}
		return new File(Config.getConfigPath(), name + ".rs");
	}

	/** Job 3 over HTTP, the session stored; job 1: the stored catalog read back at the next start. */
	@Test
	public void signInIsStoredAcrossRestart() throws Exception {
		phone = new Phone(null);
		phone.signIn("Top Songs");
		assertFalse(phone.commands("qcat").isEmpty());
		assertTrue(store("sc_master").exists() && store("sc_counter").exists());

		phone.close();
		// Only what the second start sends is counted below.
		phone.server.clearRecords();
		phone.launch();
		phone.waitFor("Check for updates now?");
		// With a stored session, nothing goes out before the update question is answered.
		assertEquals(0, phone.server.getCommands().size());
		assertEquals(0, phone.server.getNotifications().size());
		// Declines the update check.
		phone.press(Phone.SOFT_RIGHT);
		phone.waitFor("Top Songs");
	}

	/** Job 3 over SMS: request A goes as "ACMEAPP ..." to Cymeza-AuthSmsUri. */
	@Test
	public void signInOverSms() throws Exception {
		phone = new Phone(new String[] { "Cymeza-AuthSmsUri: sms://+15550100" });
		phone.signIn("Top Songs");
		List<ContentServer.Sms> sms = phone.server.getSms();
		// Exactly one SMS.
		assertEquals(sms.toString(), 1, sms.size());
		assertEquals("+15550100", sms.get(0).to);
		assertTrue(sms.get(0).text, sms.get(0).text.startsWith("ACMEAPP "));
	}

	/** Job 3: a failed sign-in offers retry, and the retry signs in. */
	@Test
	public void failedSignInOffersRetry() throws Exception {
		phone = new Phone(null);
		// Moves the server's SMS path so the sign-in fails; null below restores it.
		phone.server.set("sms.path", "/off");
		phone.waitFor("Accept");
		phone.press(Phone.SOFT_LEFT);
		phone.waitFor("Activation failed.");
		// A failed sign-in stores no session.
		assertFalse(store("sc_master").exists());
		phone.server.set("sms.path", null);
		// Retry.
		phone.press(Phone.SOFT_LEFT);
		phone.waitFor("Top Songs");
	}

	/** Job 4: after a restart without sc_counter the next call resyncs first and goes through. */
	@Test
	public void resyncAfterRestartWithoutCounter() throws Exception {
		phone = new Phone(null);
		phone.signIn("Top Songs");
		phone.close();
		// The file exists after sign-in, so delete() must return true.
		assertTrue(store("sc_counter").delete());
		phone.server.clearRecords();
		phone.launch();
		phone.waitFor("Check for updates now?");
		// Accepts the update check, whose call needs the resync.
		phone.press(Phone.SOFT_LEFT);
		phone.waitFor("No updates available.");
		// midpinfo reaching the server shows that the call went through after the resync.
		assertFalse(phone.commands("midpinfo").isEmpty());
		assertTrue(store("sc_counter").exists());
	}

	/**
	 * Job 4: the server forgot the device. Its reply has no header, so the call fails and the
	 * client drops its counter; the retry resyncs, gets 01 02 03 and asks to activate again.
	 */
	@Test
	public void forgottenDeviceSignsInAgain() throws Exception {
		phone = new Phone(null);
		phone.signIn("Top Songs");
		// Devices are kept in memory only (devices.file is empty), so this drops the one just
		// signed in.
		phone.server.forgetDevices();
		phone.close();
		phone.launch();
		phone.waitFor("Check for updates now?");
		phone.press(Phone.SOFT_LEFT);
		// The first call fails: its reply has no header.
		phone.waitFor("Update check failed.");
		// Retry: the resync gets 01 02 03.
		phone.press(Phone.SOFT_LEFT);
		phone.waitFor("activated before use.");
		// Only the re-activation's calls are counted below.
		phone.server.clearRecords();
		// Activates again.
		phone.press(Phone.SOFT_LEFT);
		phone.waitFor("Check for updates now?");
		phone.press(Phone.SOFT_LEFT);
		phone.waitFor("No updates available.");
		assertFalse(phone.commands("midpinfo").isEmpty());
	}

	// The server's side of the channel, with the JDK's crypto (see PROTOCOL.md).

	private static final byte[] NONCE = bytes(16, 1), CODE = bytes(16, 2), ID = bytes(8, 3), RANDOM = bytes(32, 4);

	private static byte[] bytes(int n, int seed) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			// Keeps the low 8 bits: seed 1 gives 11, 48, 85, 122, then 159 as -97.
			b[i] = (byte) (i * 37 + seed * 11);
		}
		return b;
	}

	/**
	 * Joins the parts in order; no parts give an empty array.
	 */
	private static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < parts.length; i++) {
			out.write(parts[i], 0, parts[i].length);
		}
		return out.toByteArray();
	}

	/** KD cut to 64 bytes: macKey, encKey, resyncKey, secret. */
	private static byte[][] derive(String seed, byte[]... parts) {
		byte[] m = Crypto.derive(seed, 64, parts);
		// keys[0] is macKey, keys[1] encKey, keys[2] resyncKey and keys[3] secret, as the tests
		// below index them.
		return new byte[][] { part(m, 0, 16), part(m, 16, 16), part(m, 32, 16), part(m, 48, 16) };
	}

	/** An AES-128 CTR keystream from iv over the buffers in turn (one stream). */
	private static void ctr(byte[] key, byte[] iv, byte[]... buffers) throws Exception {
		// One cipher for all buffers, so each buffer continues the previous one's keystream, as a
		// body and its MAC do.
		javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/CTR/NoPadding");
		c.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		for (int i = 0; i < buffers.length; i++) {
			byte[] out = c.update(buffers[i]);
			// CTR keeps the length, so each buffer is overwritten in place.
			System.arraycopy(out, 0, buffers[i], 0, out.length);
		}
	}

	/** The 62-byte activation reply (mac of the last byte flipped when bad). */
	private static byte[] activationReply(boolean bad) throws Exception {
		byte[] macKey = derive("activation", CODE, RANDOM)[0];
		// 32 random bytes plus a 20-byte HMAC-SHA1 over a fixed 6-byte prefix, ID and RANDOM make
		// 52 bytes; the 2-byte header and 8-byte ID make 62.
		byte[] secret = cat(RANDOM, hmac(macKey, new byte[] { 2, 0, 0, 0, 1, 5 }, ID, RANDOM));
		if (bad) {
			// Byte 51 is the MAC's last byte.
			secret[51] ^= 1;
		}
		byte[] iv = new byte[16];
		iv[11] = 1;
		// The secret is encrypted with NONCE itself as the AES key, not with a derived key.
		ctr(NONCE, iv, secret);
		// Header and ID stay in clear.
		return cat(new byte[] { 1, 5 }, ID, secret);
	}

	private static LicenseState activated() throws Exception {
		return LicenseState.fromActivationResponse(NONCE, CODE, activationReply(false));
	}

	/** Opens a service call as the server does with the given keys: its body, if the MAC holds. */
	private static String open(byte[] call, byte[][] keys, int counter) throws Exception {
		assertArrayEquals(new byte[] { 1, 1 }, part(call, 0, 2));
		assertArrayEquals(ID, part(call, 2, 8));
		// 15 bytes come before the body (2 header, 8 ID, 4 length, 1 more) and a 20-byte MAC after
		// it: "catinfo\r\n", 9 bytes, makes a 44-byte call.
		int len = call.length - 35;
		assertArrayEquals(cat(int4(len), new byte[] { 3 }), part(call, 10, 5));
		byte[] body = part(call, 15, len), mac = part(call, 15 + len, 20);
		// Body and MAC form one keystream under encKey.
		ctr(keys[1], iv(1, ID, counter), body, mac);
		// The low three bytes of the counter, highest first: 1 gives 00 00 01.
		byte[] c = { (byte) (counter >> 16), (byte) (counter >> 8), (byte) counter };
		assertArrayEquals(hmac(keys[0], new byte[] { 1 }, c, new byte[] { 1, 1 }, ID, new byte[] { 0, 0, 0, 0, 3 }, body), mac);
		return new String(body, "ISO-8859-1");
	}

	/** A reply stream for call counter 1: header, then one chunk per text, the last flagged 2. */
	private static byte[] reply(byte[][] keys, int[] flags, String... texts) throws Exception {
		// A 10-byte header in clear, also covered by each chunk's MAC.
		byte[] header = cat(new byte[] { 1, 1 }, ID);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(header);
		javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/CTR/NoPadding");
		// One keystream across all chunks, from the IV for counter 1; this IV takes 2 as its first
		// argument where open() uses 1.
		c.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(keys[1], "AES"), new IvParameterSpec(iv(2, ID, 1)));
		for (int i = 0; i < texts.length; i++) {
			byte[] data = texts[i].getBytes("ISO-8859-1");
			// Each chunk's MAC covers the header, the chunk's index and flag, and its data.
			byte[] mac = hmac(keys[0], new byte[] { 2, 0, 0, 1 }, header, int4(i), new byte[] { (byte) flags[i] }, data);
			// Length and flag go in clear; data and MAC (length + 20 bytes) are encrypted.
			out.write(int4(data.length));
			out.write(flags[i]);
			out.write(c.update(cat(data, mac)));
		}
		return out.toByteArray();
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;) {
			out.write(b);
		}
		return out.toString("ISO-8859-1");
	}

	/** Sign-in reply: the keys come from KD("activation") and the reply's MAC is checked. */
	@Test
	public void activationReplyIsChecked() throws Exception {
		LicenseState session = activated();
		assertTrue(session.isActivated());
		byte[][] keys = derive("activation", CODE, RANDOM);
		assertEquals("catinfo\r\n", open(session.wrapMessage("catinfo\r\n".getBytes("ISO-8859-1")), keys, 1));
		try {
			LicenseState.fromActivationResponse(NONCE, CODE, activationReply(true));
			fail("bad MAC accepted");
		} catch (AppIOException e) {
			assertEquals("Bad activation response MAC", e.getMessage());
		}
	}

	/**
	 * Reply stream: chunks decrypted as one keystream and checked by MAC; a bad MAC and a reply
	 * without the header fail, also after a chunk flagged 4.
	 */
	@Test
	public void serviceReplyIsChecked() throws Exception {
		byte[][] keys = derive("activation", CODE, RANDOM);
		LicenseState session = activated();
		// Takes call counter 1, which reply() is built for.
		session.wrapMessage(new byte[1]);
		byte[] good = reply(keys, new int[] { 1, 3 }, "nocat\r\nnoprog", "ram\r\n");
		// Chunk borders vanish: "noprog" and "ram" join.
		assertEquals("nocat\r\nnoprogram\r\n", read(session.decryptingStream(new ByteArrayInputStream(good))));

		byte[] bad = good.clone();
		// Byte 15 is the first encrypted data byte (10 header, 4 length, 1 flag); a CTR bit flip
		// passes into the plaintext, so the MAC fails.
		bad[15] ^= 1;
		try {
			read(session.decryptingStream(new ByteArrayInputStream(bad)));
			fail("bad MAC accepted");
		} catch (AppIOException e) {
			assertEquals("Bad MAC", e.getMessage());
		}
		try {
			// Here these bytes lack the 01 01 + ID header; the same bytes given to readMessage
			// below mean an unknown device.
			read(session.decryptingStream(new ByteArrayInputStream(new byte[] { 1, 2, 3 })));
			fail("reply without header accepted");
		} catch (AppIOException e) {
			assertEquals("Bad block start", e.getMessage());
		}

		// Flag 5 carries the 4 bit (5 = 4 | 1); flipping the last MAC byte must still fail.
		byte[] afterFlag4 = reply(keys, new int[] { 5, 3 }, "nocat\r\n", "x\r\n");
		afterFlag4[afterFlag4.length - 1] ^= 1;
		try {
			read(session.decryptingStream(new ByteArrayInputStream(afterFlag4)));
			fail("bad MAC accepted after flag 4");
		} catch (AppIOException e) {
			assertEquals("Bad MAC", e.getMessage());
		}
	}

	/**
	 * A stored session without a counter is not activated; its resync request is signed with
	 * resyncKey; 01 02 03 (unknown device) is DeactivatedException (activate again), a bad MAC an error, and
	 * a good reply moves to KD("resynch") keys with counter 0.
	 */
	@Test
	public void storedSessionAndResync() throws Exception {
		LicenseState session = activated();
		// One call, so there is a counter to serialize.
		session.wrapMessage(new byte[1]);
		byte[] master = session.serialize();
		assertTrue(LicenseState.load(master.clone(), session.serializeCount()).isActivated());
		// A count record not in the form serializeCount() writes leaves the session not activated,
		// as a missing one does.
		assertFalse(LicenseState.load(master.clone(), new byte[] { 0, 0, 0, 0, 0, 0, 0, 1 }).isActivated());
		// No count: the stored session must resync.
		LicenseState stored = LicenseState.load(master.clone(), null);
		assertFalse(stored.isActivated());

		byte[][] keys = derive("activation", CODE, RANDOM);
		byte[] request = stored.buildResyncRequest();
		// 2-byte header, ID and secret make 26 bytes, then 20 MAC bytes.
		assertArrayEquals(cat(new byte[] { 1, 6 }, ID, keys[3]), part(request, 0, 26));
		assertArrayEquals(hmac(keys[2], new byte[] { 1 }, part(request, 0, 26)), part(request, 26, 20));

		try {
			stored.readMessage(new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
			fail("unknown device not reported");
		} catch (DeactivatedException e) {
			// the client clears its session and asks to activate again
		}
		// 2-byte header, ID and 32 random bytes make 42 bytes; with the MAC it is 62, so byte 61
		// is the MAC's last.
		byte[] reply = cat(new byte[] { 1, 7 }, ID, RANDOM);
		reply = cat(reply, hmac(keys[2], new byte[] { 2 }, reply));
		byte[] bad = reply.clone();
		bad[61] ^= 1;
		try {
			stored.readMessage(new ByteArrayInputStream(bad));
			fail("bad resync MAC accepted");
		} catch (DeactivatedException e) {
			fail("bad MAC taken for an unknown device");
		} catch (AppIOException e) {
			assertEquals("Bad resynch MAC", e.getMessage());
		}
		stored.readMessage(new ByteArrayInputStream(reply));
		assertTrue(stored.isActivated());
		// New keys from resyncKey, secret and the reply's random bytes.
		byte[][] fresh = derive("resynch", keys[2], keys[3], RANDOM);
		// After the resync the counter restarts at 0, so the first call uses 1.
		assertEquals("qcat\r\n", open(stored.wrapMessage("qcat\r\n".getBytes("ISO-8859-1")), fresh, 1));
		assertArrayEquals(new byte[] { 0x63, 0x6e, 0x74, 0, 0, 0, 0, 1 }, stored.serializeCount());
	}
}
