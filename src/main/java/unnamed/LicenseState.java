/*
 * Holds one device's license keys and message counter, and builds and checks the binary messages
 * exchanged with a server. An activation request is sent, fromActivationResponse turns the reply
 * into a state, and load and serialize persist the keys in a masked record while serializeCount
 * persists the counter separately. wrapMessage adds a SHA-1 MAC, encrypts outgoing data and
 * advances the counter, and decryptingStream reads the reply using that same counter value. A
 * resync exchange (buildResyncRequest, then readMessage) replaces all four keys in place and
 * resets the counter. The counter also serves as the activation flag, with 0xffffff meaning not
 * activated.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LicenseState {
    /**
     * IV for the cipher in buildSecureRequest.
     */
    private static final byte[] ZERO_KEY = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0 };
    /**
     * IV for decrypting the body of the activation response in fromActivationResponse.
     */
    private static final byte[] ONE_KEY = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1,
            0, 0, 0, 0 };

    // fields
    private final byte[] deviceId;
    /**
     * deviceId is 8 bytes and each key array is 16 bytes, as the constructor checks. applyResync
     * overwrites the contents of the four key arrays in place, so serialize must be called again
     * afterwards to persist the new keys.
     */
    private final byte[] macKey;
    private final byte[] encKey;
    private final byte[] resyncKey;
    private final byte[] secret;
    /**
     * Only the low 24 bits of the counter go into MACs and IVs. The value 0xffffff means not
     * activated, and activation or resync sets it to 0.
     */
    private int counter;

    private LicenseState(byte[] deviceId, byte[] macKey, byte[] encKey,
            byte[] resyncKey, byte[] secret, boolean activated) {
        // A wrong length in any array means a corrupt record or response, and is rejected before
        // any field is set.
        if (deviceId.length != 8 || macKey.length != 16 || encKey.length != 16
                || resyncKey.length != 16 || secret.length != 16) {
            throw new IllegalArgumentException();
        }
        // The arrays are stored without copying, so later changes made through these fields also
        // change the caller's arrays.
        this.deviceId = deviceId;
        this.macKey = macKey;
        this.encKey = encKey;
        this.resyncKey = resyncKey;
        this.secret = secret;
        // Passing activated as false gives the 0xffffff value that isActivated reads as not
        // activated.
        this.counter = (activated) ? 0x000000 : 0xffffff;
    }

    /**
     * Rebuilds the keys from a record written by serialize and the counter from a record written
     * by serializeCount. A missing or unreadable count record gives a deactivated state instead of
     * an exception.
     */
    public static LicenseState load(byte[] active, byte[] lastCount)
            throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                active));

        // The 4-byte header is read before unmasking. maskKeys leaves the first 12 bytes unchanged
        // anyway, because it uses them to derive the mask.
        int header = in.readInt();
        if (header != 0x61637400) {
            throw new IOException("Active header = " + header);
        }
        // The stream reads from this same array, so unmasking it in place here means the key reads
        // below get clear bytes.
        maskKeys(active);

        byte[] deviceId = new byte[8];
        byte[] macKey = new byte[16];
        byte[] encKey = new byte[16];
        byte[] resyncKey = new byte[16];
        byte[] secret = new byte[16];
        in.readFully(deviceId);
        in.readFully(macKey);
        in.readFully(encKey);
        in.readFully(resyncKey);
        in.readFully(secret);

        // The state starts deactivated. Only a valid count record can give it a real counter
        // value.
        LicenseState state = new LicenseState(deviceId, macKey, encKey,
                resyncKey, secret, false);
        // With no count record, the state stays deactivated.
        if (lastCount != null) {
            in = new DataInputStream(new ByteArrayInputStream(lastCount));
            try {
                header = in.readInt();
                if (header != 0x636e7400) {
                    throw new IOException("Count header = " + header);
                }

                state.counter = in.readInt();
            } catch (Exception e) {
                // A bad header or a short record takes this path, and the load still succeeds with
                // a deactivated state.
                e.printStackTrace();
                state.deactivate();
            }
        }

        return state;
    }

    /**
     * XORs the 64 bytes starting at index 12 with a mask derived from the first 12 bytes (header
     * plus deviceId). XOR undoes itself, so one call masks in serialize and the same call unmasks
     * in load. The record is 4 + 8 + 64 = 76 bytes, so the mask covers exactly the four keys.
     */
    private static void maskKeys(byte[] data) {
        KeyDerivation kd = new KeyDerivation("store");
        kd.update(data, 0, 12);
        byte[] mask = kd.generate(64);
        for (int i = 0, j = 12; i < mask.length; i++, j++) {
            data[j] ^= mask[i];
        }
    }

    /**
     * Writes a 76-byte record: the header, then deviceId, then the four keys. The keys are masked
     * and the first 12 bytes are not. The counter is left out; serializeCount writes it.
     */
    public final byte[] serialize() throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bout);

        out.writeInt(0x61637400);
        out.write(deviceId);
        out.write(macKey);
        out.write(encKey);
        out.write(resyncKey);
        out.write(secret);

        byte[] data = bout.toByteArray();
        maskKeys(data);

        return data;
    }

    /**
     * Writes 8 bytes: a header int followed by the counter, both big-endian, in the form load
     * expects.
     */
    public final byte[] serializeCount() throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bout);

        out.writeInt(0x636e7400);
        out.writeInt(counter);

        return bout.toByteArray();
    }

    /**
     * The same value also appears if wrapMessage advances the counter up to 0xffffff.
     */
    public final boolean isActivated() {
        return counter != 0xffffff;
    }

    public final void deactivate() {
        counter = 0xffffff;
    }

    /**
     * Layout: 0x01, 0x03, the 20-byte SHA-1 of code, then key as is. For example, a 16-byte key
     * gives a 38-byte request.
     */
    public static byte[] buildRequest(byte[] key, byte[] code) {
        Sha1Digest md = new Sha1Digest();

        byte[] request = new byte[2 + 20 + key.length];
        request[0] = 0x01;
        request[1] = 0x03;
        md.update(code, 0, code.length);
        md.doFinal(request, 2);
        System.arraycopy(key, 0, request, 22, key.length);

        return request;
    }

    /**
     * Layout: 0x01, 0x04, the SHA-1 of key, then code encrypted under key. The digest part is not
     * encrypted.
     */
    public static byte[] buildSecureRequest(byte[] key, byte[] code) {
        byte[] request = new byte[2 + 20 + code.length];
        request[0] = 0x01;
        request[1] = 0x04;

        // digest of the key
        Sha1Digest md = new Sha1Digest();
        md.update(key, 0, key.length);
        md.doFinal(request, 2);

        // encrypt
        System.arraycopy(code, 0, request, 22, code.length);
        // Only the bytes after offset 22 go through the cipher, so the key digest stays readable.
        CtrStreamCipher cip = new CtrStreamCipher(key, ZERO_KEY);
        cip.process(request, 2 + 20, code.length);

        return request;
    }

    /**
     * Checks a 62-byte reply (2 header bytes, 8 deviceId bytes, 32 encrypted random bytes, 20
     * encrypted MAC bytes). It derives the four keys from code and the random bytes, verifies the
     * MAC, and returns an activated state with counter 0.
     */
    public static LicenseState fromActivationResponse(byte[] key, byte[] code,
            byte[] response) throws AppIOException {
        if (response.length != 62 || response[0] != 0x01 || response[1] != 0x05) {
            throw new AppIOException("Invalid activation response");
        }

        int offset = 2;
        byte[] deviceId = new byte[8];
        byte[] macKey = new byte[16];
        byte[] encKey = new byte[16];
        byte[] resyncKey = new byte[16];
        byte[] secret = new byte[16];

        // decrypt state
        System.arraycopy(response, offset, deviceId, 0, deviceId.length);
        offset += deviceId.length;
        CtrStreamCipher cip = new CtrStreamCipher(key, ONE_KEY);
        // Decrypts the 32 random bytes and the 20 MAC bytes in place, so the caller's response
        // array is changed. The MAC check below compares against these decrypted bytes.
        cip.process(response, offset, 52);

        // derive keys
        byte[] random = new byte[32];
        System.arraycopy(response, offset, random, 0, random.length);
        // The 64 derived bytes split into macKey, encKey, resyncKey and secret in that order, 16
        // bytes each.
        KeyDerivation kd = new KeyDerivation("activation");
        kd.update(code);
        kd.update(random);
        byte[] material = kd.generate(4 * 16);
        System.arraycopy(material, 0, macKey, 0, 16);
        System.arraycopy(material, 16, encKey, 0, 16);
        System.arraycopy(material, 32, resyncKey, 0, 16);
        System.arraycopy(material, 48, secret, 0, 16);

        // calculate MAC
        MacCalculator mac = new MacCalculator(new Sha1Digest());
        mac.init(new ByteCopy(macKey));
        // The MAC covers six fixed bytes, then deviceId, then the random bytes. The server must
        // compute it over exactly the same input.
        mac.update((byte) 2);
        mac.update((byte) 0);
        mac.update((byte) 0);
        mac.update((byte) 0);
        mac.update((byte) 1);
        mac.update((byte) 5);
        mac.update(deviceId, 0, deviceId.length);
        mac.update(random, 0, random.length);
        byte[] actual = new byte[20];
        mac.doFinal(actual, 0);
        // The reply's last 20 bytes hold the MAC. The first byte that differs raises the error.
        for (int i = 0, j = response.length - 20; i < 20; i++, j++) {
            if (actual[i] != response[j]) {
                throw new AppIOException("Bad activation response MAC");
            }
        }

        return new LicenseState(deviceId, macKey, encKey, resyncKey, secret,
                true);
    }

    /**
     * Output is 2 header bytes, 8 deviceId bytes, a 4-byte length, type byte 3, the message, then
     * a 20-byte MAC. For example, a 10-byte message gives 2 + 8 + 5 + 10 + 20 = 45 bytes.
     */
    public final byte[] wrapMessage(byte[] message) {
        byte[] msg = new byte[2 + deviceId.length + 5 + message.length + 20];
        msg[0] = 0x01;
        msg[1] = 0x01;
        int offset = 2;

        System.arraycopy(deviceId, 0, msg, offset, deviceId.length);
        offset += deviceId.length;

        // The length is written big-endian, most significant byte first.
        msg[offset++] = (byte) (message.length >> 24);
        msg[offset++] = (byte) (message.length >> 16);
        msg[offset++] = (byte) (message.length >> 8);
        msg[offset++] = (byte) message.length;
        msg[offset++] = (byte) 3;
        System.arraycopy(message, 0, msg, offset, message.length);

        // calculate MAC
        counter++;
        // The counter was just incremented, so each wrapped message gets a new counter value for
        // both its MAC and its IV. decryptingStream later uses this same value for the reply.
        MacCalculator mac = new MacCalculator(new Sha1Digest());
        mac.init(new ByteCopy(macKey));
        // The MAC input mirrors the header: a fixed byte, 3 counter bytes, two fixed bytes,
        // deviceId, four zero bytes where the wire format has the length, the type byte, then the
        // message.
        mac.update((byte) 1);
        mac.update((byte) (counter >> 16));
        mac.update((byte) (counter >> 8));
        mac.update((byte) counter);
        mac.update((byte) 1);
        mac.update((byte) 1);
        mac.update(deviceId, 0, deviceId.length);
        mac.update((byte) 0);
        mac.update((byte) 0);
        mac.update((byte) 0);
        mac.update((byte) 0);
        mac.update((byte) 3);
        mac.update(message, 0, message.length);
        mac.doFinal(msg, msg.length - 20);

        // encrypt
        CtrStreamCipher cip = createCipher(encKey, (byte) 1, deviceId,
                counter);
        // Encryption starts at offset 15 and covers the message and the MAC. The 15 header bytes
        // stay in clear.
        cip.process(msg, 2 + deviceId.length + 5, message.length + 20);

        return msg;
    }

    /**
     * Uses the counter exactly as the last wrapMessage left it, together with IV type 2, so it
     * should be called after the request this reply answers.
     */
    public final InputStream decryptingStream(InputStream in) {
        CtrStreamCipher cip = createCipher(encKey, (byte) 2, deviceId,
                counter);
        MacCalculator mac = new MacCalculator(new Sha1Digest());
        mac.init(new ByteCopy(macKey));

        return new SecureChunkInputStream(in, deviceId, cip, mac, counter);
    }

    /**
     * The 16-byte IV holds the type byte, the 8 deviceId bytes, the low 3 counter bytes
     * big-endian, and then 4 zero bytes.
     */
    private static CtrStreamCipher createCipher(byte[] key, byte type,
            byte[] deviceId, int counter) {
        byte[] iv = new byte[16];
        iv[0] = type;
        System.arraycopy(deviceId, 0, iv, 1, deviceId.length);
        int offset = 1 + deviceId.length;
        iv[offset++] = (byte) (counter >> 16);
        iv[offset++] = (byte) (counter >> 8);
        iv[offset] = (byte) counter;

        return new CtrStreamCipher(key, iv);
    }

    /**
     * The request is 46 bytes: 0x01, 0x06, deviceId, secret as is, and a MAC under resyncKey over
     * a leading byte 1 and the first 26 bytes.
     */
    public final byte[] buildResyncRequest() {
        byte[] msg = new byte[2 + deviceId.length + secret.length + 20];
        msg[0] = 0x01;
        msg[1] = 0x06;
        System.arraycopy(deviceId, 0, msg, 2, deviceId.length);
        System.arraycopy(secret, 0, msg, 2 + deviceId.length, secret.length);

        MacCalculator mac = new MacCalculator(new Sha1Digest());
        mac.init(new ByteCopy(resyncKey));
        mac.update((byte) 1);
        mac.update(msg, 0, msg.length - 20);
        mac.doFinal(msg, msg.length - 20);

        return msg;
    }

    /**
     * Reads 3 bytes first, so a 3-byte deactivation notice can be recognised without waiting for a
     * full 62-byte reply.
     */
    public final void readMessage(InputStream in) throws IOException,
            AppIOException, DeactivatedException {
        byte[] response = new byte[62];
        DataInputStream din = new DataInputStream(in);
        din.readFully(response, 0, 3);
        if (response[0] == 0x01 && response[1] == 0x02 && response[2] == 0x03) {
            throw new DeactivatedException();
        }

        // Anything else must be a full 62-byte resync reply; it is read into the rest of the
        // buffer.
        din.readFully(response, 3, response.length - 3);
        applyResync(response);
    }

    /**
     * Checks the resync reply and then replaces the keys. The MAC check uses the old resyncKey, so
     * it must run before the keys are overwritten.
     */
    private void applyResync(byte[] response) throws AppIOException {
        // check header
        if (response.length != 62 || response[0] != 0x01 || response[1] != 0x07) {
            throw new AppIOException("Invalid resynch response");
        }

        // check MAC
        MacCalculator mac = new MacCalculator(new Sha1Digest());
        mac.init(new ByteCopy(resyncKey));
        mac.update((byte) 2);
        // The MAC covers byte 2, then the header, deviceId and the 32 random bytes, which is 42
        // bytes.
        mac.update(response, 0, 2 + deviceId.length + 32);
        byte[] actual = new byte[20];
        mac.doFinal(actual, 0);
        for (int i = 0, j = response.length - 20; i < 20; i++, j++) {
            if (actual[i] != response[j]) {
                throw new AppIOException("Bad resynch MAC");
            }
        }

        // derive keys
        byte[] random = new byte[32];
        System.arraycopy(response, 2 + deviceId.length, random, 0, random.length);
        // The old resyncKey and secret go into the derivation before the copies below overwrite
        // them, so this order is required.
        KeyDerivation kd = new KeyDerivation("resynch");
        kd.update(resyncKey);
        kd.update(secret);
        kd.update(random);
        byte[] material = kd.generate(4 * 16);
        // The new keys overwrite the existing arrays, and the counter then goes back to 0, which
        // makes isActivated true again.
        System.arraycopy(material, 0, macKey, 0, 16);
        System.arraycopy(material, 16, encKey, 0, 16);
        System.arraycopy(material, 32, resyncKey, 0, 16);
        System.arraycopy(material, 48, secret, 0, 16);

        // reset state
        counter = 0x000000;
    }
}
