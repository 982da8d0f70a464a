// Stand-in for the program's content and sign-in server (which can't be had): the primitives the
// sign-in and the secure channel rest on, done with the JDK's own SHA-1, HMAC-SHA1 and AES.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Crypto {
    private Crypto() {
    }

    static byte[] sha1(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            for (byte[] p : parts)
                md.update(p);
            return md.digest();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] hmac(byte[] key, byte[]... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            for (byte[] p : parts)
                mac.update(p);
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Key derivation: block i = SHA-1(seed || parts || i as 4 bytes big-endian), cut to len. */
    public static byte[] derive(String seed, int len, byte[]... parts) {
        byte[] out = new byte[len];
        byte[][] all = new byte[parts.length + 2][];
        all[0] = ascii(seed);
        System.arraycopy(parts, 0, all, 1, parts.length);
        for (int i = 0, off = 0; off < len; i++, off += 20) {
            all[all.length - 1] = int4(i);
            byte[] block = sha1(all);
            System.arraycopy(block, 0, out, off, Math.min(20, len - off));
        }
        return out;
    }

    /**
     * AES-128 counter mode as the program runs it: the keystream block is E(counter block), the
     * counter is bytes 13..15 (big-endian, wrapping within 24 bits), the stream continues across calls.
     */
    static final class Ctr {
        private final Cipher aes;
        private final byte[] counter = new byte[16];
        private final byte[] stream = new byte[16];
        private int used;

        Ctr(byte[] key, byte[] iv) {
            try {
                aes = Cipher.getInstance("AES/ECB/NoPadding");
                aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            System.arraycopy(iv, 0, counter, 0, 16);
            next();
        }

        private void next() {
            try {
                aes.doFinal(counter, 0, 16, stream, 0);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            used = 0;
        }

        void process(byte[] b, int off, int len) {
            for (int i = off; i < off + len; i++) {
                if (used == 16) {
                    int c = (((counter[13] & 0xff) << 16) | ((counter[14] & 0xff) << 8) | (counter[15] & 0xff)) + 1;
                    counter[13] = (byte) (c >> 16);
                    counter[14] = (byte) (c >> 8);
                    counter[15] = (byte) c;
                    next();
                }
                b[i] ^= stream[used++];
            }
        }
    }

    /** The IV of the secure channel: type | deviceId | counter(3) | 00 00 00 00. */
    public static byte[] iv(int type, byte[] deviceId, int counter) {
        byte[] iv = new byte[16];
        iv[0] = (byte) type;
        System.arraycopy(deviceId, 0, iv, 1, 8);
        iv[9] = (byte) (counter >> 16);
        iv[10] = (byte) (counter >> 8);
        iv[11] = (byte) counter;
        return iv;
    }

    public static byte[] int4(int v) {
        return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
    }

    public static byte[] part(byte[] b, int off, int len) {
        byte[] r = new byte[len];
        System.arraycopy(b, off, r, 0, len);
        return r;
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
        return s.toString();
    }

    static byte[] ascii(String s) {
        try {
            return s.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reverses the program's NibbleEncoder (high nibble + 'A', low nibble + 'a'); null if malformed. */
    static byte[] nibbleDecode(String s) {
        if (s == null || s.length() % 2 != 0)
            return null;
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int hi = s.charAt(2 * i) - 'A', lo = s.charAt(2 * i + 1) - 'a';
            if (hi < 0 || hi > 15 || lo < 0 || lo > 15)
                return null;
            b[i] = (byte) ((hi << 4) | lo);
        }
        return b;
    }

    /** As the program's UrlCodec.escape: '_' for a space, %XX for '_', '%' and bytes outside 33..126. */
    static String escape(String s, String encoding) {
        StringBuilder out = new StringBuilder();
        try {
            for (byte b : s.getBytes(encoding)) {
                if (b == ' ')
                    out.append('_');
                else if (b == '_' || b == '%' || b < 33 || b > 126)
                    out.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 15, 16)))
                            .append(Character.toUpperCase(Character.forDigit(b & 15, 16)));
                else
                    out.append((char) b);
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
        return out.toString();
    }

    /** As the program's UrlCodec.unescape. */
    static String unescape(String s, String encoding) {
        if (s == null)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '_')
                out.write(' ');
            else if (c == '%' && i + 2 < s.length()) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else
                out.write(c);
        }
        try {
            return new String(out.toByteArray(), encoding);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
