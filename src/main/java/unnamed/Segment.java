/*
 * Mutable record of start and stop positions, a label, a type string and a byte payload. reset()
 * puts every field back to -1 or null, and the constructor calls it, so a new instance starts
 * empty.
 */
package unnamed;

public final class Segment
{
	public int start;
	public int stop;

	public String label;

	public String type;
	public byte[] data;

	public Segment()
	{
        reset();
	}

	public final void reset()
	{
		start = -1;
		stop = -1;
		label = null;
		type = null;
		data = null;
	}

	public final String toString()
	{
		return "start:" + start + " stop:" + stop + " type:" + type;
	}

    /**
     * Returns 0 when no data is set, so callers need no null check.
     */
    public final int getDataLength()
    {
        if (data != null) {
            return data.length;
        }
        else {
            return 0;
        }
    }

    public final boolean hasLabel()
    {
        if (label != null) {
            return true;
        }
        else {
            return false;
        }
    }

    public final boolean hasData()
    {
        if (data != null) {
            return true;
        }
        else {
            return false;
        }
    }
}
