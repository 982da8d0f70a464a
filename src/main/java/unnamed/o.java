/*
 * A Stack of Character pattern codes that match scans byte data against. It uses two 256-entry
 * tables loaded once from a bundled resource: charClasses gives each byte a class code, and
 * charFlags gives each byte a 16-bit set of flags. match tries the pattern at successive start
 * positions and returns a MatchRange of start position and pattern size on success, or null. copy
 * duplicates the stacked codes into a new instance.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Stack;

public final class o extends Stack {
    private static final char[] charClasses;
    private static final int[] charFlags;

    /**
     * Returns its argument so that a push can be used inline.
     */
    public final char pushChar(char value) {
        push(new Character(value));
        return value;
    }

    private char charAt(int index) {
        return ((Character) elementAt(index)).charValue();
    }

    /**
     * Class 32 tests flag bit 0 of the byte, and classes 1 to 12 test bits 4 to 15. For example,
     * class 3 tests 16 << 2, which is 64. Any other code matches when the byte's class equals that
     * code's own entry in charClasses.
     */
    private static boolean matchesClass(char candidate, char klass) {
        switch (klass) {
            case 32:
                return (charFlags[candidate] & 0x1) != 0;

            // classes 1..12 test the flag bits 4..15
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                return (charFlags[candidate] & 16 << klass - 1) != 0;

            default:
                return charClasses[candidate] == charClasses[klass];
        }
    }

    public final MatchRange match(byte[] data, int offset, int length) {
        if (data == null)
            return null;

        // An empty pattern matches at once at position 0 with length 0, before any length prefix
        // is read.
        if (size() <= 0)
            return new MatchRange(0, 0);

        // a negative length means it is stored in two bytes before the data
        if (length < 0)
            length = (data[offset++] & 255) + ((data[offset++] & 255) << 8);

        // The two-byte prefix is read low byte first, so bytes 0x05 0x01 give 5 + 256 = 261.
        // Positions then count from the byte after the prefix.
        int position = 0;

        while (position < length) {
            int historyIndex = 0;
            char firstClass = charAt(0);
            boolean allowBacktrack;

            // When the first pattern code has flag bit 2 or 3 (mask 12), bytes that have neither
            // bit and do not match that code are skipped first. Running off the end there means no
            // match.
            if ((allowBacktrack = (charFlags[firstClass] & 12) != 0)) {
                while (position < length) {
                    if ((charFlags[data[offset + position] & 255] & 12) == 0 &&
                            !matchesClass((char) (data[offset + position] & 255), firstClass))
                        position++;
                    else
                        break;
                }

                if (position >= length)
                    return null;
            }

            // Compares bytes with pattern codes in step from the current start. Exhausting the
            // pattern returns the start and the number of codes matched, which equals size().
            int scanPos = position;

            do {
                if (historyIndex >= size())
                    return new MatchRange(position, historyIndex);
            } while (scanPos < length && matchesClass((char) (data[offset + scanPos++] & 255), charAt(historyIndex++)));

            // On a mismatch the start moves one byte forward. In skipping mode it then moves on to
            // the next byte whose flag bit 1 is set.
            position++;

            if (allowBacktrack) {
                while (position < length && (charFlags[data[offset + position] & 255] & 2) == 0)
                    position++;
            }
        }

        return null;
    }

    /**
     * Pushes each code in order, so the new stack shares no storage with this one.
     */
    public final o copy() {
        o copy = new o();

        int size = size();
        for (int i = 0; i < size; i++) {
            copy.pushChar(((Character) elementAt(i)).charValue());
        }

        return copy;
    }

    static {
        // The tables are filled once when the class loads: 256 class bytes, then 256 flag values
        // of two bytes each, low byte first, 768 bytes in all.
        charClasses = new char[256];
        charFlags = new int[256];

        try {
            Class cls = Class.forName("unnamed.o");
            DataInputStream dis = new DataInputStream(cls.getResourceAsStream("/mlkymtch.bin"));

            try {
                int len = charClasses.length;
                for (int i = 0; i < len; i++) {
                    charClasses[i] = (char) dis.readUnsignedByte();
                }

                len = charFlags.length;
                for (int i = 0; i < len; i++) {
                    charFlags[i] = dis.readUnsignedByte() + (dis.readUnsignedByte() << 8);
                }
            } finally {
                dis.close();
            }
        } catch (Exception ex) {
            // Any failure, such as a missing resource or a file shorter than 768 bytes, ends up
            // here, so class initialisation fails and the class cannot be used.
            throw new IllegalStateException("Missing or invalid bin resource");
        }
    }
}
