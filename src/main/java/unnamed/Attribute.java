package unnamed;

import java.util.Vector;

/**
 * Class to store a rule attribute: a code, a type and a value.
 */
public final class Attribute {
	public int code;
	public int type;
	public int value;

	/**
	 * Constructor.
	 * @param code code
	 * @param type type
	 * @param value value
	 */
	public Attribute(int code, int type, int value) {
		this.code = code;
		this.type = type;
		this.value = value;
	}

	/**
	 * Formats the code as a string.
	 * @return the code as a string
	 */
	private String formatCode() {
		StringBuffer sb = new StringBuffer(4);
		// Octets are appended most significant first, separated by dots.
		sb.append((code & 0xff000000) >>> 24).append('.');
		sb.append((code & 0x00ff0000) >> 16).append('.');
		sb.append((code & 0x0000ff00) >> 8).append('.');
		sb.append((code & 0x000000ff));
		return sb.toString();
	}

	/**
	 * Turn the content of this object into a readable string.
	 * @return the content of this object as a readable string
	 */
	public final String toString()
	{
		return formatCode()+":"+value;
	}


	/**
	 * Deep copy of a vector of attributes
	 *
	 * @param ca vector of attributes to be copied
	 * @return new vector containing deep copies of the attributes
	 */
	public static Vector copyList(Vector ca) {
		Vector r = new Vector(ca.size());

		for(int i=0; i<ca.size(); i++) {
			
			// A non-Attribute element throws ClassCastException; a null element reaches the check
			// below.
			Attribute a = (Attribute)ca.elementAt(i);
			if (a==null) {
				throw new IllegalArgumentException("Vector entry not Attribute");
			}
			// Fresh instances, so writes to the public fields of a copy never reach the original.
			r.addElement(new Attribute(a.code, a.type, a.value));
		}
		return r;
	}
}
