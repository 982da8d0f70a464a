package unnamed;

import java.util.Vector;

/**
 * Class to store an IP address, a mask and a port.
 */
public final class Attribute {
	public int address;
	public int mask;
	public int port;

	/**
	 * Constructor.
	 * @param address address
	 * @param mask mask
	 * @param port port
	 */
	public Attribute(int address, int mask, int port) {
		this.address = address;
		this.mask = mask;
		this.port = port;
	}

	/**
	 * Formats the address as a string.
	 * @return the address as a string
	 */
	private String formatAddress() {
		StringBuffer sb = new StringBuffer(4);
		// Octets are appended most significant first.
		sb.append((address & 0xff000000) >> 24);
		sb.append((address & 0x00ff0000) >> 16);
		sb.append((address & 0x0000ff00) >> 8);
		sb.append((address & 0x000000ff));
		return sb.toString();
	}

	/**
	 * Turn the content of this object into a readable string.
	 * @return the content of this object as a readable string
	 */
	public final String toString()
	{
		return formatAddress()+":"+port;
	}


	/**
	 * Deep copy of a vector of attributes
	 *
	 * @param ca vector of attributes to be copied
	 * @return new vector containing deep copies of the attributes
	 */
	public static Vector copyAll(Vector ca) {
		Vector r = new Vector(ca.size());

		for(int i=0; i<ca.size(); i++) {
			
			// A non-Attribute element throws ClassCastException; a null element reaches the check
			// below.
			Attribute a = (Attribute)ca.elementAt(i);
			if (a==null) {
				throw new IllegalArgumentException("Vector entry not Attribute");
			}
			// Fresh instances, so writes to the public fields of a copy never reach the original.
			r.addElement(new Attribute(a.address, a.mask, a.port));
		}
		return r;
	}
}
