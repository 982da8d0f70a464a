package unnamed;

/**
 * Data object for copies of a set of bytes.
 */
public final class ByteCopy {

	/** Array of bytes. */
	public byte[] data;

	/**
	 * Initialise a copy.
	 * @param data Source.
	 */
	public ByteCopy(byte[] data) {
		this(data, 0, data.length);
	}

	/**
	 * Allocate a copy.
	 * @param data Source chunk.
	 * @param offset Offset into source.
	 * @param length Length of source to copy.
	 */
	private ByteCopy(byte[] data, int offset, int length) {
		this.data = new byte[length];
		// Takes its own array, so later changes to the source do not affect this copy; a null
		// source throws in the public constructor.
		System.arraycopy(data, offset, this.data, 0, length);
	}
}
