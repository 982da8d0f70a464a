package unnamed;

import java.util.Random;

/**
 * A random number generator using SHA-1 digesting to generate a stream of random bytes.
 */
public final class SecureRandom extends Random
{
    private long seedCounter;

    private Sha1Digest digest;

    private byte[] state;

    private byte[] buffer;

    private byte[] intBuf;

    private byte[] longBuf;

    static
    {
        new SecureRandom();
    }

    /**
     * Constructs a new SecureRandom seeded with 'random' data.
     */
    public SecureRandom()
    {
        // Random's constructor calls setSeed; passing 0 makes the override skip feedSeed while
        // digest is still null.
        super(0L);

        this.seedCounter = 1L;

        this.digest = new Sha1Digest();
        this.state = new byte[this.digest.getDigestSize()];
        this.buffer = new byte[this.digest.getDigestSize()];
        this.intBuf = new byte[4];
        this.longBuf = new byte[8];

        this.seedFromEnvironment();
    }

    /**
     * Adds seed material to the digest.
     * 
     * @param seed the seed value.
     */
    private synchronized void feedSeed(final byte[] seed)
    {
        this.digest.update(seed, 0, seed.length);
    }

    /**
     * Mixes a non-zero 64 bit seed value into the generator state.
     */
    public final void setSeed(final long value)
    {
        // Zero is ignored, which the constructor relies on.
        if (value != 0)
        {
            this.feedSeed(this.longToBytes(value));
        }
    }

    private void seedFromEnvironment()
    {
        setSeed(System.currentTimeMillis());
        setSeed(Runtime.getRuntime().freeMemory());
        // The identity hash of a fresh object adds allocation-dependent bits.
        setSeed(new byte[0].hashCode());
        // Timing jitter: how many clock reads fit in each of 32 milliseconds.
        for (int i = 0; i < 32; i++)
        {
            // spins counts clock reads until the next millisecond; each of the 32 counts is mixed
            // in.
            long spins = 1, end = System.currentTimeMillis() + 1;
            while (System.currentTimeMillis() < end)
            {
                spins++;
            }
            setSeed(spins);
        }
    }

    /**
     * Fill the passed in byte array with random data.
     * 
     * @param bytes the array to fill.
     */
    public final synchronized void fillBytes(final byte[] bytes)
    {
        int pos = 0;

        // Seed fed since the last call goes into the new state. Output comes from a second hash of
        // the state, never from the state itself.
        this.digest.doFinal(this.state, 0);
        this.digest.update(this.state, 0, this.state.length);
        this.digest.doFinal(this.buffer, 0);

        for (int i = 0; i != bytes.length; i++)
        {
            if (pos == this.state.length)
            {
                // Every 20 output bytes the state is rehashed with an increasing counter, so
                // blocks do not repeat.
                final byte[] C = this.longToBytes(this.seedCounter++);

                this.digest.update(C, 0, C.length);
                this.digest.update(this.state, 0, this.state.length);
                this.digest.doFinal(this.state, 0);
                this.digest.update(this.state, 0, this.state.length);
                this.digest.doFinal(this.buffer, 0);
                pos = 0;
            }

            bytes[i] = this.buffer[pos++];
        }

        // Leaves the counter and state pending in the digest, so the next call starts from a
        // different state even without new seed.
        final byte[] C = this.longToBytes(this.seedCounter++);

        this.digest.update(C, 0, C.length);
        this.digest.update(this.state, 0, this.state.length);
    }

    /**
     * Generate a random integer.
     * <p>
     * This method generates a new random <code>int</code> value. The method will
     * acquire the next 32 bits from the random bit stream and combines them
     * into a <code>int</code> value maintaining network byte order.
     * </p>
     * 
     * @return The next random <code>int</code> value from the stream.
     */
    public final synchronized int nextInt()
    {
        this.fillBytes(this.intBuf);

        int val = 0;

        for (int i = 0; i < 4; i++)
        {
            val = (val << 8) + (this.intBuf[i] & 0xff);
        }

        return val;
    }

    /**
     * Returns the low numBits bits of ceil(numBits/8) fresh bytes: numBits 12 reads 2 bytes and
     * masks with 0xFFF, while numBits 32 keeps all bits.
     */
    public final int next(final int numBits)
    {
        final int size = (numBits+7)/8;
        final byte[] bytes = new byte[size];

        this.fillBytes(bytes);

        int val = 0;

        for (int i = 0; i < size; i++)
        {
            val = (val << 8) + (bytes[i] & 0xff);
        }

        val &= (int) ((1L << numBits) - 1);
        return val;
    }

    /**
     * Little-endian. It returns the shared longBuf, so each result must be used before the next
     * call.
     */
    private byte[] longToBytes(long value)
    {
        for (int i = 0; i != 8; i++)
        {
            this.longBuf[i] = (byte) value;
            value >>>= 8;
        }

        return this.longBuf;
    }
}
