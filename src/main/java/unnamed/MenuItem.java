/*
 * Represents one entry of a menu table. The constructor copies the entry's id, kind and subtype
 * from the MenuData row. Attribute lookups go to RuleMatcher over the item's attribute Vector, and
 * string-valued attributes are resolved through the same table. substitute expands placeholders in
 * display text from those attributes, formatting a value as a time or a price when the placeholder
 * asks for it.
 */
package unnamed;

import java.util.Vector;

public final class MenuItem {
    private final int listIndex;
    private final int id;
    public final int kind;
    public final int subtype;
    public final String label;
    private final Vector attributes;
    private final MenuData table;

    /**
     * id, kind and subtype are all read from the table using itemIndex.
     */
    public MenuItem(int itemIndex, int listIndex, String label, Vector attributes, MenuData table) {
        this.listIndex = listIndex;
        id = table.getItemId(itemIndex);
        kind = table.getItemKind(itemIndex);
        subtype = table.getItemSubtype(itemIndex);
        this.label = label;
        this.attributes = attributes;
        this.table = table;
    }

    /**
     * Widens the id without sign extension, so an id stored as -1 is returned as 4294967295.
     */
    public final long getId() {
        return id & 0xffffffffL;
    }

    /**
     * A string reference of 0 or below counts as absent and gives null.
     */
    public final String getStringAttribute(int key) {
        int ref;
        if ((ref = RuleMatcher.getAttributeStringIndex(attributes, key)) > 0)
            return table.getString(ref);

        return null;
    }

    public final boolean hasAttribute(int key) {
        return RuleMatcher.hasAttribute(attributes, key);
    }

    public final int getIntAttribute(int key) {
        return RuleMatcher.getAttributeValue(attributes, key);
    }

    public final int getAttributeOrDefault(int key, int fallback) {
        return RuleMatcher.getAttributeValueOr(attributes, key, fallback);
    }

    public final String toString() {
        return "item: " + listIndex + ":" + id + ":" + kind + ":" + subtype + ":" + label;
    }

    /**
     * Text outside placeholders is copied unchanged. For example, "Play {ABCD} now" becomes "Play
     * " plus the resolved ABCD attribute plus " now". A brace pair whose inner text is not 4 or 6
     * characters long stays as literal text.
     */
    public final String substitute(String template) {
        if (template == null) {
            return null;
        } else {
            StringBuffer result = new StringBuffer();
            int segmentStart = 0;
            int placeholderStart = 0;
            int placeholderEnd = 0;

            // replaces {ABCD} and {ABCD%T} / {ABCD%P} placeholders with attribute values
            while (placeholderStart >= 0 && placeholderEnd >= 0) {
                // The closing brace is searched from the opening one, so it always lies after it.
                // The loop ends when no further '{' exists, or when a '{' has no '}' after it,
                // because indexOf then returns -1.
                if ((placeholderStart = template.indexOf('{', placeholderEnd)) >= 0 &&
                        (placeholderEnd = template.indexOf('}', placeholderStart)) > placeholderStart &&
                        (placeholderEnd - placeholderStart == 5 || placeholderEnd - placeholderStart == 7)) {
                    result.append(template.substring(segmentStart, placeholderStart));
                    result.append(resolvePlaceholder(template.substring(placeholderStart + 1, placeholderEnd)));
                    segmentStart = placeholderEnd + 1;
                }
            }

            result.append(template.substring(segmentStart));
            return result.toString();
        }
    }

    /**
     * Accepts four tag characters, optionally followed by %T or %P. Any other shape, or an
     * undefined tag, returns an "XXX" marker string that is placed in the output instead of
     * throwing.
     */
    private String resolvePlaceholder(String placeholder) {
        boolean time = false;
        boolean price = false;

        if (placeholder.length() == 6 && placeholder.charAt(4) == '%') {
            if (placeholder.charAt(5) == 'T') {
                time = true;
            } else if (placeholder.charAt(5) == 'P') {
                price = true;
            } else {
                System.out.println("Unknown format type for: " + placeholder);
                return "XXX unkfmt: " + placeholder;
            }
        } else if (placeholder.length() != 4) {
            System.out.println("Bad attribute substitution spec: " + placeholder);
            return "XXX bad spec: " + placeholder;
        }

        // The first four characters are packed into the int key used by the attribute list,
        // whatever suffix follows them.
        int attr = RuleMatcher.packTag(placeholder.charAt(0), placeholder.charAt(1), placeholder.charAt(2), placeholder.charAt(3));
        Attribute match;
        if ((match = RuleMatcher.findAttribute(attributes, attr, 5)) == null)
            return "XXX undef: " + placeholder;

        // Attributes of type 2 hold a string-table reference, so any %T or %P suffix is ignored
        // for them. Other values are numbers: {ABCD%T} goes through Messages.formatTime, {ABCD%P}
        // through Messages.formatPrice, and plain {ABCD} gives the decimal text.
        if (match.type == 2) {
            return table.getString(match.value);
        } else {
            int value = match.value;

            if (time)
                return Messages.formatTime(value);

            if (price)
                return Messages.formatPrice(value);

            return Integer.toString(value);
        }
    }
}
