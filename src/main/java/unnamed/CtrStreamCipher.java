/*
 * XORs data with a keystream made by encrypting a counter block, so the same call both encrypts
 * and decrypts. The keystream and offset carry over between calls, so chunks must pass through one
 * instance in stream order.
 */
package unnamed;

/**
 * Applies a counter-mode keystream to data, keeping its position within
 * the current block between calls so that chunks may end partway through
 * a block.
 */
public final class CtrStreamCipher {
    private final BlockEncryptor cipher;
    private final byte[] counter;
    private final byte[] keystream;
    private int offset;

    public CtrStreamCipher(byte[] key, byte[] iv) {
        cipher = new BlockEncryptor();
        cipher.init(key, 128, 1);
        counter = new byte[16];
        keystream = new byte[16];
        System.arraycopy(iv, 0, counter, 0, 16);
        // The IV itself, before any counter change, yields the first keystream block.
        cipher.encryptBlock(iv, keystream);
    }

    public void process(byte[] buffer, int start, int length) {
        // Example: offset 10 and length 20 XOR bytes 10 to 15 of the current block and step the
        // counter, then XOR 14 bytes of the next block and leave offset at 14.
        int counterValue = getCounter(), index = start;
        if (offset > 0) {
            int count = offset + length;
            if (count > 16)
                count = 16;
            for (int i = offset; i < count; i++) {
                buffer[index++] ^= keystream[i];
            }
            length -= (count - offset);
            offset = count % 16;
            if (offset == 0)
                setCounter(++counterValue);
        }
        if (length == 0)
            return;
        int blockCount = length / 16;
        while (--blockCount >= 0) {
            for (int i = 0; i < 16; i++)
                buffer[index++] ^= keystream[i];
            setCounter(++counterValue);
        }
        offset = length % 16;
        if (offset > 0) {
            for (int i = 0; i < offset; i++)
                buffer[index++] ^= keystream[i];
        }
    }

    // The counter occupies the last three bytes of the block.
    private void setCounter(int counter) {
        // Only the low 24 bits are stored, so the counter wraps to zero within these bytes and
        // bytes 0 to 12 of the IV stay as given.
        this.counter[13] = (byte) (counter >> 16);
        this.counter[14] = (byte) (counter >> 8);
        this.counter[15] = (byte) counter;
        cipher.encryptBlock(this.counter, this.keystream);
    }

    private int getCounter() {
        return ((counter[13] & 0xff) << 16) |
            ((counter[14] & 0xff) << 8) |
            (counter[15] & 0xff);
    }
}
