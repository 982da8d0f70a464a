/*
 * Derives any number of bytes from a string seed plus fed input. The seed is hashed first and
 * update adds input. generate hashes the running state with a block counter, then resets the state
 * to the seed alone, so input must be fed again before the next call.
 */
package unnamed;

public final class KeyDerivation {
    
    private final byte[] seed;
    private final Sha1Digest digest;
    
    public KeyDerivation(String seed) {
        digest = new Sha1Digest();
        this.seed = seed.getBytes();
        init();
    }
    
    private void init() {
        digest.reset();
        digest.update(seed, 0, seed.length);
    }
    
    public final void update(byte[] input) {
        update(input, 0, input.length);
    }
    
    public final void update(byte[] input, int start, int len) {
        digest.update(input, start, len);
    }
    
    public final byte[] generate(int len) {
        byte[] dest = new byte[len];
        byte[] data = new byte[20];
        int counter = 0;
        int offset = 0;
        int left = len;
        // Each 20-byte block hashes a digest built from the running one plus the counter as four
        // big-endian bytes. For example, len 45 uses counters 0, 1 and 2 and copies 20, 20 and 5
        // bytes.
        while (left > 0) {
            Sha1Digest d = new Sha1Digest(digest);
            d.update((byte) (counter >> 24));
            d.update((byte) (counter >> 16));
            d.update((byte) (counter >> 8));
            d.update((byte) (counter));
            d.doFinal(data, 0);
            int copyLen = left < 20 ? left : 20;
            System.arraycopy(data, 0, dest, offset, copyLen);
            left -= 20;
            counter++;
            offset += 20;
        }
        init();
        return dest;
    }
}
