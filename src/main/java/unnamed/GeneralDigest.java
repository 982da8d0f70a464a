package unnamed;

/**
 * Base implementation of an MD4 family style digest.
 */
public abstract class GeneralDigest
	implements Digest
{
    private byte[]  buffer = new byte[4];
    private int	    bufferOffset = 0;
    private long    byteCount;

	/**
	 * Constructor.
	 */
    public GeneralDigest()
    {
    }

	/**
	 * Copy constructor.
	 * @param t the original object containing the buffer
	 */
    public GeneralDigest(GeneralDigest t)
    {
    	// The buffer contents are copied, so the copy and the original can be updated
    	// independently.
    	buffer = new byte[t.buffer.length];
    	System.arraycopy(t.buffer, 0, buffer, 0, t.buffer.length);
    	bufferOffset = t.bufferOffset;
    	byteCount = t.byteCount;
    }

	/**
	 * Update the buffer.
	 * @param in	the value
	 */
    public final void update(byte in)
    {
        buffer[bufferOffset++] = in;

        if (bufferOffset == buffer.length) {
            processBlock(buffer, 0);
            bufferOffset = 0;
        }

        byteCount++;
    }

	/**
	 * Update the buffer.
	 * @param input	the data
	 * @param inOff	where to start in the buffer
	 * @param length the amount to update
	 */
    public final void update(byte[] input, int inOff, int length)
    {
        // Fill the partly used buffer one byte at a time first, so block processing below starts
        // aligned.
        while (bufferOffset != 0 && length > 0) {
            update(input[inOff]);
            inOff++;
            length--;
        }

        // Process all bytes to the maximum possible
        while  (length > buffer.length)	{
            // Whole blocks are read straight from input, bypassing update(byte), so byteCount is
            // advanced here. The strict ">" leaves an exact final block to the byte loop, which
            // processes it when the buffer fills.
            processBlock(input, inOff);

            inOff	  += buffer.length;
            length    -= buffer.length;
            byteCount += buffer.length;
        }

        // Process any remaining bytes
        while (length > 0) {
            update(input[inOff]);

            inOff++;
            length--;
        }
    }

	/**
	 * Pad the input, append the bit length and compress.
	 */
    public final void finish()
    {
		// Taken before padding, so pad bytes do not count; 3 input bytes give 24.
		long    bitLength = (byteCount << 3);

		//
		// add the pad bytes.
		//
		update((byte)128);

		// Zero-fill until a block has been processed and the offset wraps to 0.
		while (bufferOffset != 0) {
	 	   update((byte)0);
		}

		processLength(bitLength);

		compress();
    }

	/**
	 * Reset a digest.
	 */
    public void reset() {
		// Only this class's buffer state is cleared here.
		byteCount = 0;
		bufferOffset = 0;
		
		for (int i = 0; i < buffer.length; i++) {
			 buffer[i] = 0;
		}
	}

	/**
	 * Process a block.
	 * @param input	the input data
	 * @param inOff	the offset
	 */
	public abstract void processBlock(byte[] input, int inOff);

	/**
	 * Process the length.
	 * @param bitLength the length
	 */
	public abstract void processLength(long bitLength);

	/**
	 * Perform the compression.
	 */
	public abstract void compress();
}
