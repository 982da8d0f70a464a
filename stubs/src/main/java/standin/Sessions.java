// Stand-in for the program's content and sign-in server (which can't be had): sign-in (requests A
// and B), session resync, and the secure channel of the service calls, as the program's
// ActivateTask, LicenseState and SecureChunkInputStream imply them. The devices can be kept in a
// file across restarts, as a real sign-in server keeps the devices it registered.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class Sessions {
    /** Reply of a resync (and of a service call) for a device the server does not know. */
    static final byte[] UNKNOWN_DEVICE = { 1, 2, 3 };
    private static final int CHUNK = 2048 - 20;

    private static final class Device implements Serializable {
        private static final long serialVersionUID = 1L;
        final byte[] id;
        byte[] encKey, macKey, resyncKey, secret;
        int last;
        final Set<Integer> used = new HashSet<Integer>();

        Device(byte[] id) {
            this.id = id;
        }

        void keys(byte[] material) {
            encKey = Crypto.part(material, 0, 16);
            macKey = Crypto.part(material, 16, 16);
            resyncKey = Crypto.part(material, 32, 16);
            secret = Crypto.part(material, 48, 16);
            last = 0;
            used.clear();
        }
    }

    /** One opened service call: the plain body and what is needed to seal its reply. */
    static final class Call {
        final byte[] deviceId, encKey, macKey, body;
        final int counter;

        Call(Device d, int counter, byte[] body) {
            this.deviceId = d.id;
            this.encKey = d.encKey;
            this.macKey = d.macKey;
            this.counter = counter;
            this.body = body;
        }
    }

    private final SecureRandom random = new SecureRandom();
    /** hex(SHA1(clientNonce)) -> { clientNonce, SHA1(code) }, from request A. */
    private final Map<String, byte[][]> pending = new HashMap<String, byte[][]>();
    private final Map<String, Device> devices = new HashMap<String, Device>();
    /** The file the devices are kept in, or null: in memory only. */
    private File file;

    /** Keeps the devices in the file at path (empty: in memory only) and reads those it holds. */
    @SuppressWarnings("unchecked")
    synchronized void keepIn(String path) throws IOException {
        file = path.isEmpty() ? null : new File(path);
        if (file == null || !file.exists())
            return;
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        try {
            devices.putAll((Map<String, Device>) in.readObject());
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }

    /** Writes the devices to their file, if they have one; called whenever they change. */
    private void save() throws IOException {
        if (file == null)
            return;
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
        try {
            out.writeObject(devices);
        } finally {
            out.close();
        }
    }

    synchronized void forget() throws IOException {
        devices.clear();
        save();
    }

    /** Request A: 01 03 | SHA1(code) | clientNonce. */
    synchronized boolean requestA(byte[] a) {
        if (a == null || a.length != 38 || a[0] != 1 || a[1] != 3)
            return false;
        byte[] nonce = Crypto.part(a, 22, 16);
        pending.put(Crypto.hex(Crypto.sha1(nonce)), new byte[][] { nonce, Crypto.part(a, 2, 20) });
        return true;
    }

    /**
     * Request B: 01 04 | SHA1(clientNonce) | CTR(clientNonce, 0)(code). Answered only for a nonce
     * whose request A arrived and whose code hash matches; null otherwise.
     */
    synchronized byte[] activate(byte[] b) throws IOException {
        if (b.length != 38 || b[0] != 1 || b[1] != 4)
            return null;
        String key = Crypto.hex(Crypto.part(b, 2, 20));
        byte[][] a = pending.get(key);
        if (a == null)
            return null;
        byte[] code = Crypto.part(b, 22, 16);
        new Crypto.Ctr(a[0], new byte[16]).process(code, 0, 16);
        if (!Arrays.equals(Crypto.sha1(code), a[1]))
            return null;
        pending.remove(key);

        byte[] id = new byte[8];
        do
            random.nextBytes(id);
        while (devices.containsKey(Crypto.hex(id)));
        byte[] rnd = new byte[32];
        random.nextBytes(rnd);
        Device d = new Device(id);
        d.keys(Crypto.derive("activation", 64, code, rnd));
        devices.put(Crypto.hex(id), d);
        save();

        byte[] reply = new byte[62];
        reply[0] = 1;
        reply[1] = 5;
        System.arraycopy(id, 0, reply, 2, 8);
        System.arraycopy(rnd, 0, reply, 10, 32);
        System.arraycopy(Crypto.hmac(d.encKey, new byte[] { 2, 0, 0, 0, 1, 5 }, id, rnd), 0, reply, 42, 20);
        byte[] iv = new byte[16];
        iv[11] = 1;
        new Crypto.Ctr(a[0], iv).process(reply, 10, 52);
        return reply;
    }

    /**
     * Resync: 01 06 | deviceId | secret | HMAC(resyncKey, 01 | first 26 bytes). Answers 01 07 and
     * moves the device to fresh keys, or 01 02 03 for an unknown device; null for a bad request.
     */
    synchronized byte[] resync(byte[] r) throws IOException {
        if (r.length != 46 || r[0] != 1 || r[1] != 6)
            return null;
        Device d = devices.get(Crypto.hex(Crypto.part(r, 2, 8)));
        if (d == null)
            return UNKNOWN_DEVICE;
        byte[] mac = Crypto.hmac(d.resyncKey, new byte[] { 1 }, Crypto.part(r, 0, 26));
        if (!Arrays.equals(mac, Crypto.part(r, 26, 20)) || !Arrays.equals(d.secret, Crypto.part(r, 10, 16)))
            return null;
        byte[] rnd = new byte[32];
        random.nextBytes(rnd);
        byte[] reply = new byte[62];
        reply[0] = 1;
        reply[1] = 7;
        System.arraycopy(d.id, 0, reply, 2, 8);
        System.arraycopy(rnd, 0, reply, 10, 32);
        System.arraycopy(Crypto.hmac(d.resyncKey, new byte[] { 2 }, Crypto.part(reply, 0, 42)), 0, reply, 42, 20);
        d.keys(Crypto.derive("resynch", 64, d.resyncKey, d.secret, rnd));
        save();
        return reply;
    }

    /**
     * Service call: 01 01 | deviceId | len(4) | 03 | CTR(macKey, iv(1, counter))(body | mac). The
     * counter is found by the MAC: last + 1 onward, then back to last - window for calls that
     * overtook each other; a counter is taken once. Null for an unknown device or no match.
     */
    synchronized Call open(byte[] q, int window) throws IOException {
        if (q.length < 35 || q[0] != 1 || q[1] != 1 || q[14] != 3)
            return null;
        Device d = devices.get(Crypto.hex(Crypto.part(q, 2, 8)));
        int len = ((q[10] & 0xff) << 24) | ((q[11] & 0xff) << 16) | ((q[12] & 0xff) << 8) | (q[13] & 0xff);
        if (d == null || len < 0 || len != q.length - 35)
            return null;
        for (int i = 1; i <= 2 * window; i++) {
            int c = i <= window ? d.last + i : d.last - (i - window - 1);
            if (c < 1 || c > 0xfffffe || d.used.contains(c))
                continue;
            byte[] plain = Crypto.part(q, 15, len + 20);
            new Crypto.Ctr(d.macKey, Crypto.iv(1, d.id, c)).process(plain, 0, plain.length);
            byte[] body = Crypto.part(plain, 0, len);
            byte[] mac = Crypto.hmac(d.encKey, new byte[] { 1, (byte) (c >> 16), (byte) (c >> 8), (byte) c, 1, 1 },
                    d.id, new byte[] { 0, 0, 0, 0, 3 }, body);
            if (Arrays.equals(mac, Crypto.part(plain, len, 20))) {
                d.used.add(c);
                if (c > d.last)
                    d.last = c;
                if (d.used.size() > 4 * window)
                    d.used.removeIf(u -> u < d.last - window);
                save();
                return new Call(d, c, body);
            }
        }
        return null;
    }

    /**
     * The reply stream: 01 01 | deviceId, then chunks len(4) | flags | data | mac, data and mac
     * under one CTR(macKey, iv(2, counter)) keystream; flags 1 = encrypted, 2 = last chunk;
     * mac = HMAC(encKey, 02 | counter(3) | header | chunkIndex(4) | flags | data).
     */
    static byte[] seal(Call call, byte[] text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] header = new byte[10];
        header[0] = 1;
        header[1] = 1;
        System.arraycopy(call.deviceId, 0, header, 2, 8);
        out.write(header, 0, 10);
        int c = call.counter;
        Crypto.Ctr ctr = new Crypto.Ctr(call.macKey, Crypto.iv(2, call.deviceId, c));
        int off = 0, index = 0;
        do {
            int n = Math.min(CHUNK, text.length - off);
            int flags = 1 | (off + n == text.length ? 2 : 0);
            byte[] chunk = new byte[n + 20];
            System.arraycopy(text, off, chunk, 0, n);
            byte[] mac = Crypto.hmac(call.encKey, new byte[] { 2, (byte) (c >> 16), (byte) (c >> 8), (byte) c },
                    header, Crypto.int4(index), new byte[] { (byte) flags }, Crypto.part(chunk, 0, n));
            System.arraycopy(mac, 0, chunk, n, 20);
            ctr.process(chunk, 0, chunk.length);
            out.write(Crypto.int4(n), 0, 4);
            out.write(flags);
            out.write(chunk, 0, chunk.length);
            off += n;
            index++;
        } while (off < text.length);
        return out.toByteArray();
    }
}
