/*
 * Measures and breaks text against a pixel width using an LCDUI Font: fitting a prefix, truncating
 * with an optional ellipsis, greedy word wrapping, splitting on newlines and rotating text for a
 * scrolling window. The fitting loops shrink a prefix one char at a time, so their cost grows with
 * text length.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextWrap {
    private TextWrap() {
    }

    public static int fitLength(String text, int width, Font font) {
        // Yields the longest prefix no wider than width, or 0 when even one char is too wide.
        int to;
        for (to = text.length();
                to > 0 && font.substringWidth(text, 0, to) > width;
                to--) {
        }
        return to;
    }

    public static String truncate(String text, int width, Font font,
                                  boolean ellipsis) {
        if (font.stringWidth(text) <= width) {
            return text;
        }
        int to = text.length();
        if (ellipsis) {
            // The ellipsis width is reserved minus 2 pixels, so a 9-pixel "..." leaves width-7 for
            // the text.
            width -= font.stringWidth("...") - 2;
        }
        for (;
                to > 0 && font.substringWidth(text, 0, to) > width;
                to--) {
        }
        if (ellipsis) {
            return new StringBuffer().append(text.substring(0, to)).append(
                    "...").toString();
        }
        return text.substring(0, to);
    }

    public static Vector wrap(String str, int width, Font font) {
        Vector result = new Vector();
        wrapInto(str, width, font, result);
        return result;
    }
    
    public static void wrapInto(String str, int width, Font font, Vector result) {
        if (str == null) {
            return;
        }
        str = str.trim();
        int from = 0;
        int last = 0;
        int pos = 0;
        while (pos < str.length()) {
            if (isWhitespace(str.charAt(pos))) {
                // last marks the latest whitespace in the current line, with 0 meaning none.
                last = pos;
            }
            int subwidth = font.substringWidth(str, from, pos - from + 1);
            // A newline ends the line at once, and the newline itself is dropped.
            if (str.charAt(pos) == '\n') {
                result.addElement(str.substring(from, pos));
                pos++;
                from = pos;
                last = 0;
            } else if (subwidth >= width) {
                // With no whitespace, the line is cut right after the char that reached width. For
                // example, with width 30 and 10-pixel chars, "abcdef" first breaks as "abc".
                if (last == 0) {
                    last = from + (pos - from + 1);
                }
                result.addElement(str.substring(from, last));
                // At a word break the line ends before the whitespace, and all whitespace after it
                // is skipped before the next line starts.
                for (pos = last;
                        pos < str.length() &&
                        isWhitespace(str.charAt(pos));
                        pos++) {
                }
                from = pos;
                last = 0;
            } else {
                pos++;
            }
        }
        // Whatever remains after the last break becomes the final line.
        if (from < str.length()) {
            result.addElement(str.substring(from));
        }
    }

    private static boolean isWhitespace(char ch) {
        return " \t\r\n\f".indexOf(ch) != -1;
    }
    
    /**
     * Splits a string into lines delimited by newline characters.
     */
    public static Vector splitLines(String txt) {
        int ix = 0;
        int nx;
        Vector lines = new Vector();
        while ((nx = txt.indexOf('\n', ix)) >= 0) {
            lines.addElement(txt.substring(ix, nx));
            ix = nx + 1;
        }        
        // The text after the last newline is always added, so n newlines give n+1 lines, ending
        // with an empty one when txt ends in a newline.
        lines.addElement(txt.substring(ix));
        return lines;
    }
    
    public static String scrollWindow(String str, int pos, String sep, int width, Font f) {
        if (pos == 0) {
            str = str;
        } else {
            str = str + sep;
            // Rotates str+sep left by pos chars, so "abc" with sep " - " and pos 2 gives "c - ab";
            // pos must not exceed the length of str+sep.
            str = str.substring(pos, str.length()) + str.substring(0, pos);
        }
        return str.substring(0, TextWrap.fitLength(str, width, f));
    }
}
