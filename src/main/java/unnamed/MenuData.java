/*
 * Validates a little-endian binary catalog held in a byte array, then serves random-access reads
 * of three sections: fixed-size item records, a table of 4-byte rule words, and length-prefixed
 * strings. The constructor checks the 88-byte header and caches the section offsets, string
 * stride, item count and size, and the wide flag. Every accessor then builds absolute offsets from
 * these cached values. Strings are addressed as index times stride from the start of the strings
 * section. A string whose first character equals 0x1f is a redirect that holds further string
 * indices; getString, getObjectData and isReachable follow redirects up to a bound taken from
 * stringSlotCount.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class MenuData {
	/**
	 * The caller's array is stored as given, so changes the caller makes to it show through every
	 * accessor.
	 */
	public final byte[] data;
	/**
	 * stringStride is the byte distance between consecutive string indices; rulesOffset and
	 * stringsOffset are absolute offsets into data.
	 */
	private final int stringStride, rulesOffset, stringsOffset;
	public final int itemCount;
	/**
	 * flags is the header word at offset 20, and only its bit 0 is used here.
	 */
	private final int itemSize, flags;
	/**
	 * When set, the redirect marker is read as 2 bytes instead of 1, which moves the redirect's
	 * index list one byte later.
	 */
	private final boolean isWide;
	/**
	 * Charset name passed to new String in decodeString; it can be replaced at the end of the
	 * constructor.
	 */
	private String encoding;

	/**
	 * The 88-byte minimum keeps every fixed header read, the last at offset 68, inside the array.
	 */
	public MenuData(byte[] data) throws TaskException {
		this.data = data;
		if (this.data.length < 88) throw new TaskException("MenuData length is " + this.data.length);
		int version = readInt(12);
		System.out.println("Catalog version: " + version);
		if (version != 21 && version != 20) throw new TaskException("MenuData version is " + version);
		// The word at offset 4 must equal the total length minus 8; for example, a 1000-byte array
		// must store 992.
		if (readInt(4) + 8 != this.data.length) throw new TaskException("MenuData length is " + this.data.length + " not " + (readInt(4)+8));
		// Comparing against a fixed value confirms that the data's byte order matches readInt's
		// little-endian decoding.
		if (readInt(16) != 305419896) throw new TaskException("MenuData endian test is " + readInt(16));
		// the data must start with the tag "MlMd"
		if (this.data[0] != 'M' || this.data[1] != 'l' || this.data[2] != 'M' || this.data[3] != 'd') throw new TaskException("MenuData invalid tag");
		stringStride = readInt(52);
		rulesOffset = readInt(64);
		stringsOffset = readInt(68);
		itemCount = readInt(56);
		itemSize = readInt(60);
		flags = readInt(20);
		isWide = (flags & 1) != 0;
		if (this.itemSize < 0 || this.itemSize > this.data.length || this.itemSize % 4 != 0) throw new TaskException("MenuData itemSize is " + this.itemSize);
		if (this.itemCount < 0 || this.itemCount < 0 || this.itemCount >= 0xffff) throw new TaskException("MenuData numberOfItems is " + this.itemCount);
		// The rules section must start after the header and all item records; for example, 10
		// items of 16 bytes need rulesOffset of at least 88 + 160 = 248.
		if (this.rulesOffset < (88 + (this.itemCount * this.itemSize)) || this.rulesOffset > this.data.length) throw new TaskException("MenuData rulesOffset is " + this.rulesOffset);
		if (this.stringsOffset < this.rulesOffset || this.stringsOffset > this.data.length) throw new TaskException("MenuData stringsOffset is " + this.stringsOffset);
		// The default must be set before the getString call below, because decoding the encoding
		// name itself reads this field.
		encoding = "ISO-8859-1";
		int encodingIndex;
		// The header short at offset 34 is the string index of the encoding name, and 0 keeps the
		// default.
		if ((encodingIndex = readStringIndex(34)) != 0) {
			String name = getString(encodingIndex);
			// getString returns null when the index or a redirect falls outside the data, or when
			// the redirect limit runs out.
			if (name == null) throw new TaskException("MenuData encoding index is " + encodingIndex);
			encoding = name;
		}
	}

	/**
	 * Comparing pos against length - len, rather than pos + len against length, cannot overflow
	 * for a large pos.
	 */
	private boolean fits(int pos, int len) {
		return pos >= 0 && pos <= data.length - len;
	}

	/**
	 * Checks both the 2-byte length prefix and a body of that many bytes; dataOffset is relative
	 * to stringsOffset.
	 */
	private boolean isStringInRange(int dataOffset) {
		if (dataOffset < 0 || !fits(stringsOffset + dataOffset, 2)) return false;
		return fits(stringsOffset + dataOffset + 2, getStringLength(dataOffset));
	}

	/**
	 * Upper bound on the number of distinct string positions, used as a hop limit so that redirect
	 * cycles end; for example, 1000 string bytes with stride 4 give 251, and a stride of 0 gives
	 * 1.
	 */
	private int stringSlotCount() {
		return stringStride > 0 ? (data.length - stringsOffset) / stringStride + 1 : 1;
	}

	/**
	 * Gives the absolute offset without any range check.
	 */
	public final int stringOffset(int index) {
		return stringsOffset + toByteOffset(index);
	}

	private int readUnsignedByte(int index) {
		return data[index] & 0xFF;
	}

	private int readUnsignedShort(int index) {
		return (data[index++] & 0xFF) + ((data[index] & 0xFF) << 8);
	}

	/**
	 * The top byte is not masked, so it carries the sign; bytes 00 00 00 80 give
	 * Integer.MIN_VALUE.
	 */
	private int readInt(int index) {
		return (data[index++] & 0xFF) + ((data[index++] & 0xFF) << 8) + ((data[index++] & 0xFF) << 16) + (data[index] << 24);
	}

	private int readStringIndex(int index) {
		return readUnsignedShort(index);
	}

	/**
	 * For example, index 5 with stride 4 lands 20 bytes into the strings section.
	 */
	private int toByteOffset(int strIndex) {
		return strIndex * stringStride;
	}

	private int readRuleIndex(int dataOffset) {
		return readUnsignedShort(dataOffset);
	}

	private int itemOffset(int itemIndex) {
		return 88 + (itemIndex * itemSize);
	}

	public static String getLibraryVersion() {
		return "0.21";
	}

	private int getVersion() {
		return readInt(12);
	}

	public final int getRevision() {
		return readInt(24);
	}

	private int getCatalogId() {
		return readInt(28);
	}

	/**
	 * Record layout: int id at 0, rule index at 4, kind byte at 6, subtype byte at 7, title index
	 * at 8, icon index at 10.
	 */
	public final int getItemId(int itemIndex) {
		if (itemIndex < 0 || itemIndex >= itemCount) throw new IllegalArgumentException("itemIndex:" + itemIndex + " vs. " + itemCount);
		return readInt(itemOffset(itemIndex));
	}

	public final int getItemRuleIndex(int itemIndex) {
		if (itemIndex < 0 || itemIndex >= itemCount) throw new IllegalArgumentException("itemIndex:" + itemIndex + " vs. " + itemCount);
		return readRuleIndex(4 + itemOffset(itemIndex));
	}

	public final int getItemKind(int itemIndex) {
		if (itemIndex < 0 || itemIndex >= itemCount) throw new IllegalArgumentException("itemIndex:" + itemIndex + " vs. " + itemCount);
		// The byte is not masked, so values above 127 come back negative; the same holds for
		// getItemSubtype.
		return data[6 + itemOffset(itemIndex)];
	}

	public final int getItemSubtype(int itemIndex) {
		if (itemIndex < 0 || itemIndex >= itemCount) throw new IllegalArgumentException("itemIndex:" + itemIndex + " vs. " + itemCount);
		return data[7 + itemOffset(itemIndex)];
	}

	public final int getItemTitleIndex(int itemIndex) {
		if (itemIndex < 0 || itemIndex >= itemCount) throw new IllegalArgumentException("itemIndex:" + itemIndex + " vs. " + itemCount);
		return readStringIndex(8 + itemOffset(itemIndex));
	}

	public final int getItemIconIndex(int itemIndex) {
		if (itemIndex < 0 || itemIndex >= itemCount) throw new IllegalArgumentException("itemIndex:" + itemIndex + " vs. " + itemCount);
		return readStringIndex(10 + itemOffset(itemIndex));
	}

	public final boolean testBlobBit(int itemIndex, int bitIndex) {
		// For example, bitIndex 11 gives byte 1, bit 3, counted from the least significant bit.
		int byteIndex = bitIndex >> 3, bitInByte = bitIndex & 7;
		// Like the getItem accessors, these blob accessors stop at itemCount - 1, and the bytes
		// read must lie within the item's record.
		if (itemIndex < 0 || itemIndex >= itemCount || byteIndex < 0 || byteIndex >= itemSize) throw new IllegalArgumentException("itemIndex:" + itemIndex + " vs. " + itemCount + " blobIndex:" + byteIndex + " vs. " + itemSize);
		return ((readUnsignedByte(byteIndex + (88 + (itemIndex * itemSize))) >> bitInByte) & 1) != 0;
	}

	public final int getBlobByte(int itemIndex, int blobIndex) {
		if (itemIndex < 0 || itemIndex >= itemCount || blobIndex < 0 || blobIndex >= itemSize) throw new IllegalArgumentException("itemIndex:" + itemIndex + " vs. " + itemCount + " blobIndex:" + blobIndex + " vs. " + itemSize);
		return readUnsignedByte(blobIndex + (88 + (itemIndex * itemSize)));
	}

	public final int getBlobShort(int itemIndex, int blobIndex) {
		// The upper bound itemSize - 2 keeps both bytes inside the record; getBlobUShort and
		// getBlobIndex make the same unsigned 16-bit read.
		if (itemIndex < 0 || itemIndex >= itemCount || blobIndex < 0 || blobIndex > (itemSize - 2)) throw new IllegalArgumentException("itemIndex:" + itemIndex + " vs. " + itemCount + " blobIndex:" + blobIndex + " vs. " + itemSize);
		return readUnsignedShort(blobIndex + (88 + (itemIndex * itemSize)));
	}

	public final int getBlobInt(int itemIndex, int blobIndex) {
		if (itemIndex < 0 || itemIndex >= itemCount || blobIndex < 0 || blobIndex > (itemSize - 4)) throw new IllegalArgumentException("itemIndex:" + itemIndex + " vs. " + itemCount + " blobIndex:" + blobIndex + " vs. " + itemSize);
		return readInt(blobIndex + (88 + (itemIndex * itemSize)));
	}

	public final int getBlobUShort(int itemIndex, int blobIndex) {
		if (itemIndex < 0 || itemIndex >= itemCount || blobIndex < 0 || blobIndex > (itemSize - 2)) throw new IllegalArgumentException("itemIndex:" + itemIndex + " vs. " + itemCount + " blobIndex:" + blobIndex + " vs. " + itemSize);
		return readStringIndex(blobIndex + (88 + (itemIndex * itemSize)));
	}

	public final int getBlobIndex(int itemIndex, int blobIndex) {
		if (itemIndex < 0 || itemIndex >= itemCount || blobIndex < 0 || blobIndex > (itemSize - 2)) throw new IllegalArgumentException("itemIndex:" + itemIndex + " vs. " + itemCount + " blobIndex:" + blobIndex + " vs. " + itemSize);
		return readRuleIndex(blobIndex + (88 + (itemIndex * itemSize)));
	}

	/**
	 * Reads word ruleIndex + valueIndex of the rules table; for example, rule 2, value 1 reads
	 * rulesOffset + 12.
	 */
	public final int getRuleValue(int ruleIndex, int valueIndex) {
		if (ruleIndex < 0 || (ruleIndex * 4) >= (stringsOffset - rulesOffset)) throw new IllegalArgumentException("ruleIndex:" + ruleIndex);
		return readInt(rulesOffset + (ruleIndex * 4) + (valueIndex * 4));
	}

	/**
	 * Follows at most stringSlotCount redirect hops and returns null on an out-of-range hop or
	 * when the limit runs out. A zero-length string gives "", and any other string gives the
	 * decoded text.
	 */
	public final String getString(int strIndex) {
		int dataOffset = toByteOffset(strIndex);
		int slots = stringSlotCount();
		for (int visits = 0; visits < slots; visits++) {
			if (!isStringInRange(dataOffset)) return null;
			if (getStringLength(dataOffset) == 0) return "";
			if (!isRedirect(dataOffset)) return decodeString(dataOffset);
			// The redirect target is the first 16-bit index after the length prefix and the
			// marker; any later indices are ignored here.
			int nested = readStringIndex(stringsOffset + dataOffset + 2 + (isWide ? 2 : 1));
			dataOffset = toByteOffset(nested);
		}
		return null;
	}

	/**
	 * Returns a copy of the raw string bytes. Index 0, or an offset of 0, yields null, and a
	 * redirect is followed only when its length is under 25.
	 */
	public final byte[] getObjectData(int strIndex) {
		System.out.println("ZZZ getObjectData - strIndex: " + strIndex);
		int dataOffset, strLen;
		int slots = stringSlotCount();
		for (int visits = 0; visits < slots && strIndex > 0 && (dataOffset = toByteOffset(strIndex)) > 0 && isStringInRange(dataOffset); visits++) {
			if ((strLen = getStringLength(dataOffset)) < 25 && isRedirect(dataOffset)) {
				strIndex = readStringIndex(stringsOffset + dataOffset + 2 + (isWide ? 2 : 1));
			} else if (strLen > 0) {
				byte bytes[] = new byte[strLen];
				System.arraycopy(data, stringsOffset + dataOffset + 2, bytes, 0, strLen);
				return bytes;
			} else {
				break;
			}
		}
		return null;
	}

	private String decodeString(int dataOffset) {
		try {
			int strLen = getStringLength(dataOffset);

			// strLen is a byte count, whatever the wide flag, and the bytes after the prefix are
			// decoded.
			return new String(data, stringsOffset + dataOffset + 2, strLen, encoding);

		} catch (UnsupportedEncodingException e) {
			// Turns the checked exception into an unchecked one, so callers of getString need no
			// handler.
			throw new IllegalStateException("Encoding not supported: " + encoding);
		}
	}

	public final boolean isReachable(int strIndex, int inIndex) {
		return isReachable(strIndex, inIndex, 0);
	}

	/**
	 * If inIndex is a redirect, the result is true when strIndex reaches any listed index.
	 * Otherwise, if strIndex is a redirect, it is true only when every listed index reaches
	 * inIndex. Depth is capped at twice stringSlotCount so that cycles end.
	 */
	private boolean isReachable(int strIndex, int inIndex, int depth) {
		if (strIndex == inIndex) return true;
		if (strIndex == 0 || depth >= 2 * stringSlotCount()) return false;
		int strOffset = toByteOffset(strIndex);
		int inOffset = toByteOffset(inIndex);
		// An offset of 0, from index 0 or a stride of 0, is never a container unless the indices
		// are equal.
		if (inOffset == 0) return false;
		if (isStringInRange(inOffset) && isRedirect(inOffset)) {
			int fetchOff = stringsOffset + inOffset + 2 + (isWide ? 2 : 1);
			int keysLen = getStringLength(inOffset);
			// The byte length halved gives the entry count; a length of 7 scans 3 indices.
			for (int i = 0; i < keysLen / 2; i++) {
				if (!fits(fetchOff, 2)) break;
				if (isReachable(strIndex, readStringIndex(fetchOff), depth + 1)) return true;
				fetchOff += 2;
			}
		}
		if (isStringInRange(strOffset) && isRedirect(strOffset)) {
			int fetchOff = stringsOffset + strOffset + 2 + (isWide ? 2 : 1);
			int keysLen = getStringLength(strOffset);
			for (int i = 0; i < keysLen / 2; i++) {
				if (!fits(fetchOff, 2)) return false;
				if (!isReachable(readStringIndex(fetchOff), inIndex, depth + 1)) return false;
				fetchOff += 2;
			}
			// A redirect that lists no indices counts as reachable.
			return true;
		}
		return false;
	}

	private boolean isRedirect(int dataOffset) {
		// The marker and a following 2-byte index must fit: 3 bytes when narrow, 4 when wide.
		if (!fits(stringsOffset + dataOffset + 2, isWide ? 4 : 3)) return false;
		return isWide ? readUnsignedShort(stringsOffset + dataOffset + 2) == 0x1f : readUnsignedByte(stringsOffset + dataOffset + 2) == 0x1f;
	}

	private int getStringLength(int dataOffset) {
		return readUnsignedShort(stringsOffset + dataOffset);
	}

	/**
	 * Format is catalogId:version:revision, then encoding, countxsize, and the total, item, rule
	 * and string section sizes.
	 */
	public final String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(getCatalogId());
		sb.append(":");
		sb.append(getVersion());
		sb.append(":");
		sb.append(getRevision());
		sb.append(" ");
		sb.append(encoding);
		sb.append(" ");
		sb.append(itemCount);
		sb.append("x");
		sb.append(itemSize);
		sb.append(" t:");
		sb.append(formatSize(data.length));
		sb.append(" i:");
		sb.append(formatSize(rulesOffset - 88));
		sb.append(" r:");
		sb.append(formatSize(stringsOffset - rulesOffset));
		sb.append(" s:");
		sb.append(formatSize(data.length - stringsOffset));
		return sb.toString();
	}
	
	public final int getDataLength(){
		return data.length;
	}

	/**
	 * Values below 10000 print exactly; larger ones print as truncated thousands, so 12345 gives
	 * "12k".
	 */
	private static String formatSize (int i) {
		if (i < 10000) return "" + i;
		i = i / 1000;
		return "" + i + "k";
	}
}
