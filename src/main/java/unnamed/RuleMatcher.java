/*
 * Runs small stack-based rule programs stored in a MenuData source to decide which items are
 * listed, which attributes apply at each level, and how navigation levels nest. start runs the
 * root rule list and then pushes a BEGIN marker. selectItem and insertCharacter each push a level
 * marker onto the shared attribute stack and save a Snapshot, and popState unwinds one level of
 * both together. Starting, selecting and popping re-read the sort and filter attributes, flatten
 * the filter rule into filterCache when possible, and rescan every item into indexCache; typing a
 * character only rescans. Nested rule runs share valueStack and the stopped flag.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

/**
 * Most public accessors that take n treat it as a position in indexCache and resolve it through
 * resolveItemIndex; getItemAtIndex and getObjectData pass n through unchanged.
 */
public final class RuleMatcher {
	/**
	 * Attribute stack, newest last; lookups scan from the end, so later entries shadow earlier
	 * ones. Type-0 marker entries divide it into levels: BEGIN_MARKER from start, then one
	 * SELECT_MARKER per selected item and one END_MARKER per typed character.
	 */
	private final Vector attributes = new Vector();

	/**
	 * Stack height left by the last evaluateRule; a height of 0 counts as a false verdict.
	 */
	private int ruleStackTop = 0;

	/**
	 * Operand stack shared by a top-level run and every rule list it calls, each continuing from
	 * its caller's height. Its 32 slots bound the depth; a deeper push throws
	 * ArrayIndexOutOfBoundsException, which runRules logs and rethrows.
	 */
	private final int[] valueStack = new int[32];

	/**
	 * Set by the return and accept ops to unwind nested runRules calls. runRules never clears it,
	 * so each top-level run must reset it first, or a leftover true would end the next run right
	 * after its first nested call.
	 */
	private boolean stopped = false;

	/**
	 * Snapshot of the current level: the list index it was entered with, the selected item index
	 * and item, and the typed-character history used for text matching.
	 */
	private Snapshot state;

	/**
	 * Snapshots of enclosing levels, each pushed by selectItem or insertCharacter together with
	 * its marker and popped by popState along with that marker.
	 */
	private final Stack savedStates = new Stack();

	/**
	 * Item index selected at the current level; -1 after start.
	 */
	private int activeIndex;

	public MenuItem currentItem;

	/**
	 * Rule index from the type-3 filT attribute, 0 when none is set.
	 */
	private int filterIndex;

	/**
	 * Flattened filter rule: slot 0 holds the value count from cacheRule and slots 1 to 79 the ops
	 * and operands. A count of 0 makes runRules read the list from the data source instead.
	 */
	private final int[] filterCache = new int[80];

	/**
	 * Blob offset from the type-4 sort attribute. When positive, scan position n stands for the
	 * item index stored as a short at that offset of item n.
	 */
	private int sortIndex;

	/**
	 * When true, unknown rule ops are logged and skipped rather than throwing.
	 */
	private boolean debug;

	public MenuData dataSource;

	/**
	 * Item index for each visible list position. An empty vector means not yet built, so accessors
	 * rebuild it; when a rebuild finds nothing it stays empty and every access rescans all items.
	 */
	private final Vector indexCache = new Vector(300);

	/**
	 * Rule ops, four ASCII characters packed into an int by packTag. The last character is a digit
	 * giving how many operand values follow the op in a rule list, which is how runRules and
	 * cacheRule step over them.
	 */
	private static final int OP_NOP = packTag('n', 'o', 'p', '0');

	private static final int ADD_ATTR_TYPE1 = packTag('s', 'a', 'b', '2');

	private static final int ADD_ATTR_TYPE4 = packTag('s', 'a', 'i', '2');

	private static final int ADD_ATTR_TYPE2 = packTag('s', 'a', 's', '2');

	private static final int ADD_ATTR_TYPE3 = packTag('s', 'a', 'r', '2');

	private static final int ADD_ATTR_FROM_ATTR = packTag('s', 'a', 'a', '2');

	private static final int ADD_ATTR_BOOL_ITEM = packTag('s', 'b', 'b', '2');

	private static final int ADD_ATTR_ITEM_BYTE = packTag('s', '1', 'b', '2');

	private static final int ADD_ATTR_ITEM_SHORT = packTag('s', '2', 'b', '2');

	private static final int ADD_ATTR_ITEM_INT = packTag('s', '4', 'b', '2');

	private static final int ADD_ATTR_ITEM_2 = packTag('s', 'b', 's', '2');

	private static final int ADD_ATTR_ITEM_3 = packTag('s', 'b', 'r', '2');

	private static final int CALL_RULE = packTag('c', 'a', 'b', '1');

	private static final int CALL_ITEM_RULE = packTag('c', 'b', 'l', '1');

	private static final int CALL_ATTR_RULE = packTag('c', 'a', 't', '1');

	private static final int NOT_OP = packTag('n', 'o', 't', '0');

	private static final int AND_OP = packTag('a', 'n', 'd', '0');

	private static final int OR_OP = packTag('i', 'o', 'r', '0');

	private static final int PUSH_FALSE = packTag('f', 'l', 's', '0');

	private static final int PUSH_TRUE = packTag('t', 'r', 'u', '0');

	private static final int RETURN_IF_FALSE = packTag('f', 'i', 'f', '0');

	private static final int RETURN_IF_TRUE = packTag('f', 'i', 't', '0');

	private static final int ACCEPT_IF_FALSE = packTag('a', 'i', 'f', '0');

	private static final int ACCEPT_IF_TRUE = packTag('a', 'i', 't', '0');

	private static final int ITEM_MATCH_VALUE = packTag('i', 'd', 'm', '1');

	private static final int ITEM_IN_RANGE = packTag('i', 'd', 'r', '2');

	private static final int PUSH_ZERO_A = packTag('f', 'o', 'd', '0');

	private static final int PUSH_ZERO_B = packTag('c', 'o', 'd', '0');

	private static final int PUSH_ATTR = packTag('p', 's', 'a', '1');

	private static final int PUSH_ITEM_BOOL = packTag('b', 'i', 't', '1');

	private static final int ITEM_ISI = packTag('i', 's', 'i', '2');

	private static final int ITEM_ISA = packTag('i', 's', 'a', '2');

	private static final int ITEM_IIA = packTag('i', 'i', 'a', '2');

	private static final int ITEM_IAA = packTag('i', 'a', 'a', '2');

	private static final int ITEM_IIS = packTag('i', 'i', 's', '2');

	private static final int ITEM_IAS = packTag('i', 'a', 's', '2');

	private static final int ITEM_IAI = packTag('i', 'a', 'i', '2');

	private static final int ITEM_TYPE_MATCH = packTag('i', 't', 'y', '1');

	private static final int PUSH_VALUE = packTag('p', 's', 'h', '1');

	private static final int PUSH_ITEM_ATTR_1 = packTag('p', '1', 'b', '1');

	private static final int PUSH_ITEM_ATTR_2 = packTag('p', '2', 'b', '1');

	private static final int PUSH_ITEM_ATTR_4 = packTag('p', '4', 'b', '1');

	private static final int EQUAL_OP = packTag('e', 'q', 'l', '0');

	private static final int LESS_OP = packTag('l', 'e', 's', '0');

	private static final int LESS_EQ_OP = packTag('l', 't', 'e', '0');

	private static final int GREATER_OP = packTag('g', 'r', 't', '0');

	private static final int GREATER_EQ_OP = packTag('g', 't', 'e', '0');

	private static final int BIT_AND_OP = packTag('b', 'a', 'n', '0');

	private static final int BIT_OR_OP = packTag('b', 'o', 'r', '0');

	private static final int IN_SET_OP = packTag('i', 'n', 's', '0');

	/**
	 * Level markers pushed as type-0 attributes. popAttributes stops at BEGIN_MARKER without
	 * removing it, and removes entries up to and including the nearest SELECT_MARKER or
	 * END_MARKER; findAttribute narrows its matching when it crosses either of those two.
	 */
	private static final int BEGIN_MARKER = packTag('i', 'n', 'i', 't');

	private static final int END_MARKER = packTag('a', 'k', 'E', 'Y');

	private static final int SELECT_MARKER = packTag('s', 'e', 'L', 'E');

	/**
	 * Attribute codes this class reads itself: titL as a type-2 string index, sort and empt as
	 * type-4 values, filT as a type-3 rule index.
	 */
	private static final int TITLE_LOOKUP = packTag('t', 'i', 't', 'L');

	private static final int SORT_ATTR = packTag('s', 'o', 'r', 't');

	private static final int FILTER_ATTR = packTag('f', 'i', 'l', 'T');

	private static final int EMPTY_ATTR = packTag('e', 'm', 'p', 't');

	/**
	 * Attribute codes used elsewhere. Their letter case sets how far a lookup reaches: EXIT_ATTR
	 * ends in an uppercase T, so findAttribute finds it only above the nearest SELECT_MARKER.
	 */
	public static final int CONTENT_ATTR = packTag('c', 'o', 'n', 't');

	public static final int INFO_ATTR = packTag('i', 'n', 'f', 'O');

	public static final int MARK_ATTR = packTag('m', 'a', 'r', 'Q');

	public static final int LURE_ATTR = packTag('l', 'u', 'r', 'L');

	public static final int EXIT_ATTR = packTag('e', 'x', 'i', 'T');

	public static final int DEST_ATTR = packTag('d', 'e', 's', 't');

	public static final int TITLE_A_ATTR = packTag('t', 'i', 't', 'a');

	public static final int TITLE_B_ATTR = packTag('t', 'i', 't', 'b');

	public static final int TITLE_C_ATTR = packTag('t', 'i', 't', 'c');

	public static final int DURATION_ATTR = packTag('d', 'u', 'r', 'a');

	public static final int PRICE_ATTR = packTag('p', 'r', 'i', 'c');

	public static final int INPUT_ATTR = packTag('i', 'n', 'p', 'N');

	public static final int TYPE_ATTR = packTag('t', 'y', 'p', 'E');

	public static final int NO_SKIP_ATTR = packTag('n', 'o', 's', 'k');

	public static final int ACTION_ATTR = packTag('a', 'c', 't', 'n');

	public static final int PLAST_ATTR = packTag('p', 'l', 's', 't');

	public static final int MTYPE_ATTR = packTag('m', 't', 'y', 'p');

	/**
	 * Packs the characters big-endian, with the first in the top byte. Example: n, o, p, 0 give
	 * 0x6E6F7030, whose low byte 0x30 is the operand-count digit '0'.
	 */
	public static int packTag(final char a, final char b, final char c,
			final char d) {
		return (a << 24) + (b << 16) + (c << 8) + d;
	}

	/**
	 * Reverses packTag for logging. Returns null unless every byte lies between '0' and 'z', so
	 * sizes and operands print as numbers; a set top bit sign-extends through the shift and also
	 * yields null.
	 */
	private static String unpackTag(final int n) {
		final StringBuffer sb = new StringBuffer(4);
		final char c1 = (char) ((n & 0xFF000000) >> 24);
		final char c2 = (char) ((n & 0xFF0000) >> 16);
		final char c3 = (char) ((n & 0xFF00) >> 8);
		final char c4 = (char) (n & 0xFF);
		if (c1 >= '0' && c1 <= 'z' && c2 >= '0' && c2 <= 'z' && c3 >= '0'
				&& c3 <= 'z' && c4 >= '0' && c4 <= 'z') {
			sb.append(c1);
			sb.append(c2);
			sb.append(c3);
			sb.append(c4);
			return sb.toString();
		}
		return null;
	}

	/**
	 * Summary of level and cache state, appended to the exception logs.
	 */
	public final String toString() {
		return new StringBuffer().append("active:").append(activeIndex)
				.append(" ").append(" filt:").append(filterIndex).append(
						" attribs:").append(this.attributes.size()).append(
						" indexCache:").append(
						(this.indexCache != null) ? new StringBuffer()
								.append("").append(this.indexCache.size())
								.toString() : "null").append(" filtCache:")
				.append(this.filterCache[0]).toString();
	}

	/**
	 * Must run before any other call, since state and dataSource are unset until then. Root rule
	 * list 1 runs for item 0 on an emptied attribute stack, so the attributes it pushes form the
	 * base level; BEGIN_MARKER goes on after them so popState can never remove them. On any
	 * RuntimeException dataSource is cleared and the exception rethrown.
	 */
	public final void start(final MenuData dataSource,
			final boolean debug) {
		this.dataSource = dataSource;
		this.debug = debug;
		this.attributes.removeAllElements();
		this.savedStates.removeAllElements();
		clearIndexCache();
		this.activeIndex = -1;
		this.currentItem = null;
		this.filterIndex = 0;
		this.filterCache[0] = 0;
		try {
			this.stopped = false;
			runRules(1, null, 0, 0, false);
			pushAttribute(RuleMatcher.BEGIN_MARKER, 0, 0);
			this.sortIndex = getAttributeValueOf(RuleMatcher.SORT_ATTR);
			this.filterIndex = getAttributeRuleIndex(this.attributes,
					RuleMatcher.FILTER_ATTR);
			// cacheRule writes from slot 1 and its count goes into slot 0, the layout runRules
			// expects from a cache.
			this.filterCache[0] = cacheRule(this.filterIndex, this.filterCache, 1);
			this.state = new Snapshot(0, this.activeIndex,
					this.currentItem);
			rebuildIndex();
		} catch (RuntimeException x) {
			x.printStackTrace();
			this.dataSource = null;
			throw x;
		}
	}

	private void clearIndexCache() {
		this.indexCache.removeAllElements();
	}

	/**
	 * Runs one rule list from an empty value stack and returns true when the verdict is false:
	 * nothing left on the stack, or a zero on top. A return or accept op leaves height 1 with its
	 * verdict in slot 0, so it is read the same way.
	 */
	private boolean evaluateRule(final int ruleIndex, final int[] cache,
			final int itemIndex) {
		this.ruleStackTop = 0;
		this.stopped = false;
		this.ruleStackTop = runRuleList(ruleIndex, cache, itemIndex,
				this.ruleStackTop);
		return this.ruleStackTop <= 0 || this.valueStack[this.ruleStackTop - 1] == 0;
	}

	/**
	 * Decides whether scan position n is listed. A false filter verdict excludes the item;
	 * otherwise it is listed when no characters have been typed, or when the typed history matches
	 * the bytes of its title.
	 */
	private boolean itemMatches(final int n) {
		int itemIndex = n;
		if (this.sortIndex > 0) {
			itemIndex = this.dataSource.getBlobShort(n, this.sortIndex);
		}
		final int size = this.attributes.size();
		boolean b;
		if (evaluateRule(this.filterIndex, this.filterCache, itemIndex)) {
			b = false;
		} else if (this.state.history.empty()) {
			b = true;
		} else {
			final int stringOffset = this.dataSource
					.stringOffset(this.dataSource.getItemTitleIndex(itemIndex));
			final byte[] data = this.dataSource.data;
			if (this.state.history.match(data, stringOffset, -1) != null) {
				b = true;
			} else {
				b = false;
			}
		}
		// Trims back to the size recorded before the filter ran, so attributes pushed by the
		// filter's rules do not pile up, one set per tested item.
		for (int i = this.attributes.size() - 1; i >= size; --i) {
			this.attributes.removeElementAt(i);
		}
		return b;
	}

	/**
	 * Returns the part of list entry n's title matched by the typed history, or null when n is out
	 * of range, nothing matches, or the match is empty. Start and length from the byte match are
	 * used directly as character offsets into the title string.
	 */
	public final String getMatchedText(final int n) {
		final int resolveItemIndex = resolveItemIndex(n);
		if (resolveItemIndex < 0) {
			return null;
		}
		final int stringOffset = this.dataSource
				.stringOffset(this.dataSource.getItemTitleIndex(resolveItemIndex));
		final MatchRange match = this.state.history.match(
				this.dataSource.data, stringOffset, -1);
		if (match == null || match.length <= 0) {
			return null;
		}
		return getItemTitle(n).substring(match.start, match.start + match.length);
	}

	/**
	 * Linear scan from n up to the data source's item count; returns the first matching position
	 * or -1. The filter is evaluated once for each position tested.
	 */
	private int findNextMatch(final int n) {
		int i = n;
		while (i < this.dataSource.itemCount) {
			if (itemMatches(i)) {
				return i;
			}
			++i;
		}
		return -1;
	}

	/**
	 * Maps list position n to an item index. Positions past the end give -1; n must not be
	 * negative, since Vector.elementAt throws for it.
	 */
	private int resolveItemIndex(final int n) {
		if (this.indexCache.isEmpty()) {
			rebuildIndex();
		}
		if (n >= this.indexCache.size()) {
			return -1;
		}
		return (Integer) this.indexCache.elementAt(n);
	}

	/**
	 * Size of the typed history once characters have been typed, else 0.
	 */
	public final int getMatchCount() {
		if (!this.state.history.empty()) {
			return this.state.history.size();
		}
		return 0;
	}

	/**
	 * Number of levels popState can still unwind.
	 */
	public final int getStackDepth() {
		return this.savedStates.size();
	}

	/**
	 * Returns the list index of the state being left, or -1 at the base level. Sort and filter are then
	 * recomputed from the attributes that remain.
	 */
	public final int popState() {
		// Read before the snapshot is replaced, so the caller gets the list position of the level
		// being left.
		final int listIndex = this.state.listIndex;
		// Attributes go first: reaching BEGIN_MARKER means the base level, and savedStates is left
		// untouched. Non-marker attributes above BEGIN_MARKER are still removed in that case.
		if (!popAttributes()) {
			return -1;
		}
		this.state = (Snapshot)this.savedStates.pop();
		this.activeIndex = this.state.itemIndex;
		this.currentItem = this.state.item;
		this.sortIndex = getAttributeValueOf(RuleMatcher.SORT_ATTR);
		this.filterIndex = getAttributeRuleIndex(this.attributes,
				RuleMatcher.FILTER_ATTR);
		this.filterCache[0] = cacheRule(this.filterIndex, this.filterCache, 1);
		rebuildIndex();
		return listIndex;
	}

	/**
	 * Narrows the list by one typed character and returns whether it was accepted. '\0' and codes
	 * 13 to 31 are refused, while codes 1 to 12 pass; nothing is typed into an empty list.
	 */
	public final boolean insertCharacter(final char c) {
		if (c == '\0') {
			return false;
		}
		if (c >= '\r' && c < ' ') {
			return false;
		}
		if (getItemCount() <= 0) {
			return false;
		}
		// The snapshot is copied before pushChar changes the current history, so popState restores
		// the list as it was before this character. The END_MARKER gives popAttributes the
		// matching level to remove. Sort and filter stay the same, so only the index is rebuilt.
		final Snapshot copy = this.state.copy();
		pushAttribute(RuleMatcher.END_MARKER, 0, 0);
		this.state.history.pushChar(c);
		rebuildIndex();
		this.savedStates.push(copy);
		return true;
	}

	public final int getItemCount() {
		if (this.indexCache.isEmpty()) {
			rebuildIndex();
		}
		return this.indexCache.size();
	}

	/**
	 * Rescans every item and returns how many entries were added. findNextMatch(nextMatch + 1)
	 * resumes just after the last hit, starting at 0 because nextMatch begins at -1.
	 */
	private int rebuildIndex() {
		this.indexCache.removeAllElements();
		int n = 0;
		int nextMatch = -1;
		while ((nextMatch = findNextMatch(nextMatch + 1)) >= 0) {
			// With a sort attribute, the item tested (and shown) is the one nextMatch maps to.
			this.indexCache.addElement(new Integer(this.sortIndex > 0 ? this.dataSource.getBlobShort(nextMatch, this.sortIndex) : nextMatch));
			++n;
		}
		// With a filter set and no matches, a positive empt value is listed as a single fallback
		// item index, so the list is not left empty.
		if (n == 0 && this.filterIndex != 0) {
			final int emptyAttr = findEmptyAttr();
			if (emptyAttr > 0) {
				this.indexCache.addElement(new Integer(emptyAttr));
				++n;
			}
		}
		return n;
	}

	/**
	 * Selects the item at list position n and enters a new level that records n as its list index;
	 * null when n is out of range or the item's rules fail.
	 */
	public final MenuItem getItemInfo(final int n) {
		final int resolveItemIndex = resolveItemIndex(n);
		if (resolveItemIndex < 0) {
			return null;
		}
		return selectItem(resolveItemIndex, n);
	}

	/**
	 * Selects by raw item index, bypassing indexCache, and records list index 0 for the new level.
	 */
	public final MenuItem getItemAtIndex(final int n) {
		return selectItem(n, 0);
	}

	/**
	 * Enters one navigation level. The SELECT_MARKER goes on first so the item's rule list pushes
	 * its attributes above it; if the rules throw, popAttributes removes them along with the
	 * marker and state is untouched. Otherwise the current snapshot is saved, sort and filter are
	 * recomputed from the enlarged attribute stack, a new snapshot becomes current and the index
	 * is rebuilt.
	 */
	private MenuItem selectItem(final int itemIndex, final int listIndex) {
		if (itemIndex < 0) {
			return null;
		}
		pushAttribute(RuleMatcher.SELECT_MARKER, 0, 0);
		try {
			final int ruleIndex = this.dataSource.getItemRuleIndex(itemIndex);
			// An earlier filter run can leave stopped set, so it is cleared before these rules
			// run.
			this.stopped = false;
			runRules(ruleIndex, null, itemIndex, 0, false);
		} catch (Exception ex) {
			popAttributes();
			ex.printStackTrace();
			return null;
		}
		this.savedStates.push(this.state);
		this.activeIndex = itemIndex;
		// Built before the new snapshot so that the snapshot can hold it.
		this.currentItem = createItem(itemIndex, listIndex);
		this.sortIndex = getAttributeValueOf(RuleMatcher.SORT_ATTR);
		this.filterIndex = getAttributeRuleIndex(this.attributes,
				RuleMatcher.FILTER_ATTR);
		this.filterCache[0] = cacheRule(this.filterIndex, this.filterCache, 1);
		this.state = new Snapshot(listIndex, this.activeIndex,
				this.currentItem);
		rebuildIndex();
		return this.currentItem;
	}

	/**
	 * Builds the selected item from the attribute stack as it stands after its rules ran. Because
	 * titL ends in an uppercase L, the lookup stops at the SELECT_MARKER pushed for this item, so
	 * only a title set by this item's own rules is used.
	 */
	private MenuItem createItem(final int itemIndex, final int listIndex) {
		int stringIndex = getAttributeStringIndex(this.attributes,
				RuleMatcher.TITLE_LOOKUP);
		// A TITLE_LOOKUP attribute of 0 means none is set, so the item's own title-string index is
		// used instead.
		if (stringIndex == 0) {
			stringIndex = this.dataSource.getItemTitleIndex(itemIndex);
		}
		final String string = this.dataSource.getString(stringIndex);
		return new MenuItem(itemIndex, listIndex, string, Attribute
				.copyList(this.attributes), this.dataSource);
	}

	/**
	 * Item index to list when a filtered list is otherwise empty; 0 means none.
	 */
	private int findEmptyAttr() {
		return getAttributeValueOf(RuleMatcher.EMPTY_ATTR);
	}

	/**
	 * Title string of list entry n, or null when n is out of range.
	 */
	public final String getItemTitle(final int n) {
		final int resolveItemIndex = resolveItemIndex(n);
		if (resolveItemIndex < 0) {
			return null;
		}
		return this.dataSource.getString(this.dataSource.getItemTitleIndex(resolveItemIndex));
	}

	/**
	 * Icon index of list entry n, or 0 when n is out of range.
	 */
	public final int getItemIconIndex(final int n) {
		final int resolveItemIndex = resolveItemIndex(n);
		if (resolveItemIndex < 0) {
			return 0;
		}
		return this.dataSource.getItemIconIndex(resolveItemIndex);
	}

	/**
	 * n goes straight to the data source, not through indexCache.
	 */
	public final byte[] getObjectData(final int n) {
		return this.dataSource.getObjectData(n);
	}

	/**
	 * Item kind of list entry n, or -1 when n is out of range; failures are logged with this
	 * matcher's state and rethrown.
	 */
	public final int getItemCode(final int n) {
		try {
			final int resolveItemIndex = resolveItemIndex(n);
			if (resolveItemIndex == -1) {
				return -1;
			}
			return this.dataSource.getItemKind(resolveItemIndex);
		} catch (RuntimeException x) {
			System.out.println(new StringBuffer().append("XXXJJJ L:gT ex: ")
					.append(x).append(" ").append(this).toString());
			throw x;
		}
	}

	/**
	 * Subtype of list entry n, or -1 when n is out of range.
	 */
	public final int getItemSubtype(final int n) {
		final int resolveItemIndex = resolveItemIndex(n);
		if (resolveItemIndex == -1) {
			return -1;
		}
		return this.dataSource.getItemSubtype(resolveItemIndex);
	}

	/**
	 * Label of the item selected at the current level, or null at the base level.
	 */
	public final String getCurrentName() {
		if (this.currentItem != null) {
			return this.currentItem.label;
		}
		return null;
	}

	/**
	 * Describes the filter rule visible from the current level, or none when no type-3 filT
	 * attribute is found.
	 */
	public final String describeFilter() {
		final int ruleIndex = getAttributeRuleIndex(this.attributes,
				RuleMatcher.FILTER_ATTR);
		if (ruleIndex > 0) {
			return describeRules(ruleIndex);
		}
		return "none";
	}

	/**
	 * Formats a rule list as index(value count): followed by its values, tags as text and other
	 * values as numbers. Operands print as well, so an operand whose bytes fall in the tag range
	 * shows as text. At most 49 values are printed; a size slot of 12, for example, prints 3.
	 */
	private String describeRules(final int ruleIndex) {
		final StringBuffer sb = new StringBuffer();
		final int byteSize = this.dataSource.getRuleValue(ruleIndex, 0);
		final int opCount = byteSize / 4;
		sb.append(ruleIndex);
		sb.append("(");
		sb.append(opCount);
		sb.append("):");
		for (int i = 1; i <= opCount && i < 50; ++i) {
			sb.append(" ");
			final int value = this.dataSource.getRuleValue(ruleIndex, i);
			final String unpackTag = unpackTag(value);
			if (unpackTag != null) {
				sb.append(unpackTag);
			} else {
				sb.append(value);
			}
		}
		return sb.toString();
	}

	/**
	 * Searches backwards, newest first, for an attribute with code key. Type 5 accepts any type. The
	 * mask ~0x2020 ignores the case bit of the last two tag characters until a scope marker is
	 * crossed. Crossing a SELECT_MARKER continues only if key's last character is lowercase, and
	 * crossing an END_MARKER only if its third character is lowercase; after that, the case of
	 * that character must match exactly. An uppercase character therefore limits the lookup to the
	 * current level.
	 */
	public static Attribute findAttribute(final Vector vector,
			final int key, final int type) {
		// -8225 is ~0x2020. Example: at the current level key dura also matches a stored durA;
		// once a SELECT_MARKER has been crossed, only dura matches.
		int mask = -8225;
		for (int i = vector.size() - 1; i >= 0; --i) {
			try {
				final Attribute obj = (Attribute) vector.elementAt(i);
				final int code = obj.code;
				if ((key & mask) == (code & mask)
						&& (type == 5 || type == obj.type)) {
					return obj;
				}
				// Markers are tested after the match check, so they only end or narrow the search
				// for entries below them.
				if (code == RuleMatcher.SELECT_MARKER) {
					if ((key & 0x20) == 0x0) {
						return null;
					}
					mask |= 0x20;
				}
				if (code != RuleMatcher.END_MARKER) {
					continue;
				}
				if ((key & 0x2000) == 0x0) {
					return null;
				}
				mask |= 0x2000;
			} catch (RuntimeException x) {
				System.out.println(new StringBuffer().append("XXXJJJ L:fA e: ")
						.append(x).append(" i:").append(i).append(
								" atsz:").append(vector.size())
						.toString());
				throw x;
			}
		}
		return null;
	}

	/**
	 * Appends, so the new attribute shadows any older one with the same code in findAttribute.
	 */
	private void pushAttribute(final int code, final int type, final int value) {
		this.attributes.addElement(new Attribute(code, type, value));
	}

	/**
	 * Removes entries from the top down to and including the nearest SELECT_MARKER or END_MARKER
	 * and returns true. On reaching BEGIN_MARKER it stops, keeping that marker, and returns false.
	 * Throws when the stack holds no marker at all, as before start.
	 */
	private boolean popAttributes() {
		for (int i = this.attributes.size() - 1; i >= 0; --i) {
			final Attribute obj = (Attribute) this.attributes.elementAt(i);
			final int code = obj.code;
			if (code == RuleMatcher.BEGIN_MARKER) {
				return false;
			}
			this.attributes.removeElementAt(i);
			if (code == RuleMatcher.SELECT_MARKER || code == RuleMatcher.END_MARKER) {
				return true;
			}
		}
		throw new IllegalStateException(
				"popAttributes failed to find terminating marker");
	}

	/**
	 * Value of the newest visible attribute with this code and type, or fallback when
	 * findAttribute finds none.
	 */
	private static int findAttributeValue(final Vector vector,
			final int key, final int type, final int fallback) {
		final Attribute attribute = findAttribute(vector, key, type);
		if (attribute != null) {
			return attribute.value;
		}
		return fallback;
	}

	/**
	 * True when a visible type-1 attribute n has a nonzero value; absent counts as false.
	 */
	public static boolean hasAttribute(final Vector vector,
			final int n) {
		return findAttributeValue(vector, n, 1, 0) != 0;
	}

	public static int getAttributeValue(final Vector vector,
			final int n) {
		// Type-4 value of attribute n, 0 when absent.
		return findAttributeValue(vector, n, 4, 0);
	}

	/**
	 * Type-4 value of attribute n, or n2 when absent.
	 */
	public static int getAttributeValueOr(final Vector vector,
			final int n, final int n2) {
		return findAttributeValue(vector, n, 4, n2);
	}

	/**
	 * Type-2 string index of attribute n, 0 when absent.
	 */
	public static int getAttributeStringIndex(final Vector vector,
			final int n) {
		return findAttributeValue(vector, n, 2, 0);
	}

	/**
	 * Type-3 rule index of attribute n, 0 when absent.
	 */
	private static int getAttributeRuleIndex(final Vector vector,
			final int n) {
		return findAttributeValue(vector, n, 3, 0);
	}

	/**
	 * Nested-call entry without tracing; the cache argument is passed through as given.
	 */
	private int runRuleList(final int ruleIndex, final int[] cache,
			final int itemIndex, final int valueStackTop) {
		return runRules(ruleIndex, cache, itemIndex, valueStackTop, false);
	}

	/**
	 * Interprets rule list ruleIndex for item itemIndex, pushing results onto valueStack from
	 * valueStackTop and returning the new top. If cache holds a cached list (its length in slot 0),
	 * the ops are read from it; otherwise they come from the data source, whose slot 0 is the list
	 * size in bytes.
	 * Each op's low byte minus '0' gives its operand count, so 'psh1' takes one operand and 'sab2'
	 * takes two. The return/accept ops set stopped, leave their verdict in valueStack[0] and
	 * return 1; every caller must check stopped after a nested call and return at once.
	 */
	private int runRules(final int ruleIndex, int[] cache,
			final int itemIndex, final int valueStackTop, final boolean trace) {
		int ruleValue = 0;
		int i = 0;
		// cacheRule leaves a count of 0 for lists it cannot flatten, so such a cache means the ops
		// come from the data source.
		if (cache != null && cache[0] == 0) {
			cache = null;
		}
		if (trace) {
			System.out.println(new StringBuffer().append(
					"ZZZ ====== runRules - ruleIndex: ").append(ruleIndex).append(
					" itemIndex: ").append(itemIndex).append(" title: ").append(
					this.dataSource.getString(this.dataSource
							.getItemTitleIndex(itemIndex))).toString());
			System.out.println(new StringBuffer().append(
					"ZZZ ====== runRules - expression: ").append(
					describeRules(ruleIndex)).toString());
		}
		// Local top; every op adjusts it, and it is returned so the caller continues from that
		// height.
		int valueStackTop2 = valueStackTop;
		try {
			final int opCount;
			if (cache != null) {
				// a cached rule list holds its op count in the first slot
				opCount = cache[i++];
			} else {
				ruleValue = this.dataSource.getRuleValue(ruleIndex, i++);
				if (trace) {
					System.out.println(new StringBuffer().append(
							"ZZZ runRules - byteSize: ").append(ruleValue)
							.toString());
				}
				// The size slot counts bytes, four per value: 20 means five values in slots 1 to
				// 5, while 18 is rejected.
				if ((opCount = ruleValue / 4) * 4 != ruleValue) {
					throw new IllegalArgumentException(new StringBuffer().append(
							"Bad size for rule list: ").append(ruleIndex).toString());
				}
			}
			// i indexes the next slot to read; operand reads advance it too, so the loop ends once
			// ops and operands together reach opCount.
			while (i <= opCount) {
				if (cache == null) {
					ruleValue = this.dataSource.getRuleValue(ruleIndex, i++);
				} else {
					ruleValue = cache[i++];
				}
				if (trace) {
					System.out.println(new StringBuffer().append(
							"ZZZ runRules - op: ").append(unpackTag(ruleValue))
							.toString());
				}
				// A zero op may only appear as padding in slot opCount - 1 (i equals opCount after the
				// increment). Anywhere else the list is malformed.
				if (ruleValue == 0) {
					if (i != opCount) {
						throw new IllegalArgumentException(new StringBuffer()
								.append("Zero rule op found in rule list: ")
								.append(ruleIndex).toString());
					}
					return valueStackTop2;
				} else {
					try {
						// The low byte is the operand-count digit; it decides how many values are
						// read before dispatching on the whole op.
						switch (ruleValue & 0xFF) {
							case '0': {
								if (ruleValue == RuleMatcher.OP_NOP) {
									break;
								}
								// NOT replaces the top with 1 if it was zero, else 0.
								if (ruleValue == RuleMatcher.NOT_OP) {
									this.valueStack[valueStackTop2 - 1] = ((this.valueStack[valueStackTop2 - 1] == 0) ? 1 : 0);
									break;
								}
								// Binary ops pop the top and combine it with the entry below,
								// leaving one result. Example: stack 1, 0 under and0 leaves 0.
								if (ruleValue == RuleMatcher.AND_OP) {
									--valueStackTop2;
									this.valueStack[valueStackTop2 - 1] = ((this.valueStack[valueStackTop2 - 1] != 0 && this.valueStack[valueStackTop2] != 0) ? 1 : 0);
									break;
								}
								if (ruleValue == RuleMatcher.OR_OP) {
									--valueStackTop2;
									this.valueStack[valueStackTop2 - 1] = ((this.valueStack[valueStackTop2 - 1] != 0 || this.valueStack[valueStackTop2] != 0) ? 1 : 0);
									break;
								}
								if (ruleValue == RuleMatcher.PUSH_FALSE) {
									this.valueStack[valueStackTop2++] = 0;
									break;
								}
								if (ruleValue == RuleMatcher.PUSH_TRUE) {
									this.valueStack[valueStackTop2++] = 1;
									break;
								}
								// Return ops end the whole evaluation with verdict 0 when the top
								// meets their condition; otherwise they fall to the break below
								// with the stack unchanged and the top not popped.
								if (ruleValue == RuleMatcher.RETURN_IF_FALSE) {
									if (this.valueStack[valueStackTop2 - 1] == 0) {
										this.stopped = true;
										this.valueStack[0] = 0;
										return 1;
									}
								} else if (ruleValue == RuleMatcher.RETURN_IF_TRUE) {
									if (this.valueStack[valueStackTop2 - 1] != 0) {
										this.stopped = true;
										this.valueStack[0] = 0;
										return 1;
									}
								} else if (ruleValue == RuleMatcher.ACCEPT_IF_FALSE) {
									if (this.valueStack[valueStackTop2 - 1] == 0) {
										this.stopped = true;
										this.valueStack[0] = 1;
										return 1;
									}
									break;
								} else {
									if (ruleValue == RuleMatcher.ACCEPT_IF_TRUE) {
										if (this.valueStack[valueStackTop2 - 1] != 0) {
											this.stopped = true;
											this.valueStack[0] = 1;
											return 1;
										}
										break;
									}
									// Comparisons test the lower entry against the top: psh1 3,
									// psh1 5, les0 leaves 1 because 3 < 5.
									if (ruleValue == RuleMatcher.EQUAL_OP) {
										--valueStackTop2;
										this.valueStack[valueStackTop2 - 1] = ((this.valueStack[valueStackTop2 - 1] == this.valueStack[valueStackTop2]) ? 1 : 0);
										break;
									}
									if (ruleValue == RuleMatcher.LESS_OP) {
										--valueStackTop2;
										this.valueStack[valueStackTop2 - 1] = ((this.valueStack[valueStackTop2 - 1] < this.valueStack[valueStackTop2]) ? 1 : 0);
										break;
									}
									if (ruleValue == RuleMatcher.LESS_EQ_OP) {
										--valueStackTop2;
										this.valueStack[valueStackTop2 - 1] = ((this.valueStack[valueStackTop2 - 1] <= this.valueStack[valueStackTop2]) ? 1 : 0);
										break;
									}
									if (ruleValue == RuleMatcher.GREATER_OP) {
										--valueStackTop2;
										this.valueStack[valueStackTop2 - 1] = ((this.valueStack[valueStackTop2 - 1] > this.valueStack[valueStackTop2]) ? 1 : 0);
										break;
									}
									if (ruleValue == RuleMatcher.GREATER_EQ_OP) {
										--valueStackTop2;
										this.valueStack[valueStackTop2 - 1] = ((this.valueStack[valueStackTop2 - 1] >= this.valueStack[valueStackTop2]) ? 1 : 0);
										break;
									}
									// Bitwise ops keep the full integer result rather than 0 or 1.
									if (ruleValue == RuleMatcher.BIT_AND_OP) {
										--valueStackTop2;
										this.valueStack[valueStackTop2 - 1] &= this.valueStack[valueStackTop2];
										break;
									}
									if (ruleValue == RuleMatcher.BIT_OR_OP) {
										--valueStackTop2;
										this.valueStack[valueStackTop2 - 1] |= this.valueStack[valueStackTop2];
										break;
									}
									// Pushes whether the data source's isReachable holds for the
									// lower value and the top.
									if (ruleValue == RuleMatcher.IN_SET_OP) {
										--valueStackTop2;
										this.valueStack[valueStackTop2 - 1] = (this.dataSource.isReachable(this.valueStack[valueStackTop2 - 1],
												this.valueStack[valueStackTop2]) ? 1 : 0);
										break;
									}
									// Both push 0, like PUSH_FALSE.
									if (ruleValue == RuleMatcher.PUSH_ZERO_A) {
										this.valueStack[valueStackTop2++] = 0;
										break;
									}
									if (ruleValue == RuleMatcher.PUSH_ZERO_B) {
										this.valueStack[valueStackTop2++] = 0;
										break;
									}
									// Unknown zero-operand ops are skipped in debug mode and fatal
									// otherwise.
									if (this.debug) {
										System.out.println(new StringBuffer()
												.append("runRules ignoring unknown op: ")
												.append(unpackTag(ruleValue))
												.toString());
										break;
									}
									throw new IllegalArgumentException(
											new StringBuffer()
													.append("Unknown rule op: ")
													.append(unpackTag(ruleValue))
													.append(" in rule list: ")
													.append(ruleIndex).toString());
								}
								break;
							}
							// One-operand ops read their operand first, from the same source as
							// the op.
							case '1': {
								int operand;
								if (cache == null) {
									operand = this.dataSource.getRuleValue(ruleIndex, i++);
								} else {
									operand = cache[i++];
								}
								// Runs another list by index for the same item on the same stack,
								// with no cache. If it stopped, this level returns at once so the
								// verdict in slot 0 reaches evaluateRule.
								if (ruleValue == RuleMatcher.CALL_RULE) {
									valueStackTop2 = runRules(operand, null, itemIndex, valueStackTop2, false);
									if (this.stopped) {
										return valueStackTop2;
									}
								} else {
									// Takes the list index from the item's blob at offset operand.
									if (ruleValue == RuleMatcher.CALL_ITEM_RULE) {
										valueStackTop2 = runRuleList(this.dataSource
												.getBlobIndex(itemIndex, operand), null, itemIndex,
												valueStackTop2);
										if (this.stopped) {
											return valueStackTop2;
										}
										break;
									}
									if (ruleValue != RuleMatcher.CALL_ATTR_RULE) {
										// Pushes 1 when the item's id equals the operand.
										if (ruleValue == RuleMatcher.ITEM_MATCH_VALUE) {
											this.valueStack[valueStackTop2++] = ((this.dataSource
													.getItemId(itemIndex) == operand) ? 1
													: 0);
											break;
										}
										if (ruleValue == RuleMatcher.PUSH_VALUE) {
											this.valueStack[valueStackTop2++] = operand;
											break;
										}
										// Accepts any attribute type; pushes 0 when absent.
										if (ruleValue == RuleMatcher.PUSH_ATTR) {
											this.valueStack[valueStackTop2++] = findAttributeValue(
													this.attributes, operand, 5, 0);
											break;
										}
										// These push the item's blob byte, short or int at offset
										// operand.
										if (ruleValue == RuleMatcher.PUSH_ITEM_ATTR_1) {
											this.valueStack[valueStackTop2++] = this.dataSource
													.getBlobByte(itemIndex, operand);
											break;
										}
										if (ruleValue == RuleMatcher.PUSH_ITEM_ATTR_2) {
											this.valueStack[valueStackTop2++] = this.dataSource
													.getBlobShort(itemIndex, operand);
											break;
										}
										if (ruleValue == RuleMatcher.PUSH_ITEM_ATTR_4) {
											this.valueStack[valueStackTop2++] = this.dataSource
													.getBlobInt(itemIndex, operand);
											break;
										}
										// Pushes 1 when the item's blob bit at operand is set.
										if (ruleValue == RuleMatcher.PUSH_ITEM_BOOL) {
											this.valueStack[valueStackTop2++] = (this.dataSource
													.testBlobBit(itemIndex, operand) ? 1 : 0);
											break;
										}
										// Pushes 1 when the item's kind equals the operand.
										if (ruleValue == RuleMatcher.ITEM_TYPE_MATCH) {
											this.valueStack[valueStackTop2++] = ((this.dataSource
													.getItemKind(itemIndex) == operand) ? 1
													: 0);
											break;
										}
										if (this.debug) {
											System.out
													.println(new StringBuffer()
															.append(
																	"runRules ignoring unknown op: ")
															.append(
																	unpackTag(ruleValue))
															.toString());
											break;
										}
										throw new IllegalArgumentException(
												new StringBuffer().append(
														"Unknown rule op: ")
														.append(
																unpackTag(
																		ruleValue))
														.append(
																" in rule list: ")
														.append(ruleIndex).toString());
									}
									// Reached only for CALL_ATTR_RULE: runs the list named by the
									// type-3 attribute whose code is the operand.
									valueStackTop2 = runRuleList(getAttributeRuleIndex(
											this.attributes, operand), null, itemIndex,
											valueStackTop2);
									if (this.stopped) {
										return valueStackTop2;
									}
								}
								break;
							}
							// Two-operand ops read both operands before dispatch; each then pushes
							// one value or one attribute.
							case '2': {
								int operand;
								if (cache == null) {
									operand = this.dataSource.getRuleValue(ruleIndex, i++);
								} else {
									operand = cache[i++];
								}
								int operand2;
								if (cache == null) {
									operand2 = this.dataSource.getRuleValue(ruleIndex, i++);
								} else {
									operand2 = cache[i++];
								}
								// The id and both bounds are compared as unsigned 32-bit values,
								// so a bound of 0x80000000 sits above 0x7FFFFFFF instead of being
								// negative.
								if (ruleValue == RuleMatcher.ITEM_IN_RANGE) {
									final long itemId = this.dataSource.getItemId(itemIndex) & 0xFFFFFFFFL;
									this.valueStack[valueStackTop2++] = ((operand & 0xFFFFFFFFL) <= itemId && itemId <= (operand2 & 0xFFFFFFFFL)) ? 1
											: 0;
									break;
								}
								// For these isReachable ops the second and third tag letters name
								// the two arguments in order: s is the operand itself, i the
								// item's unsigned blob short at that operand as offset, a the
								// type-2 attribute with that code. Example: isi passes operand as
								// is and the blob short at offset operand2.
								if (ruleValue == RuleMatcher.ITEM_ISI) {
									this.valueStack[valueStackTop2++] = (this.dataSource
											.isReachable(operand, this.dataSource
													.getBlobUShort(itemIndex, operand2)) ? 1
											: 0);
									break;
								}
								if (ruleValue == RuleMatcher.ITEM_ISA) {
									this.valueStack[valueStackTop2++] = (this.dataSource
											.isReachable(operand, getAttributeStringIndex(
													this.attributes, operand2)) ? 1
											: 0);
									break;
								}
								if (ruleValue == RuleMatcher.ITEM_IIA) {
									this.valueStack[valueStackTop2++] = (this.dataSource
											.isReachable(this.dataSource
													.getBlobUShort(itemIndex, operand),
													getAttributeStringIndex(
															this.attributes,
															operand2)) ? 1 : 0);
									break;
								}
								if (ruleValue == RuleMatcher.ITEM_IAA) {
									this.valueStack[valueStackTop2++] = (this.dataSource
											.isReachable(getAttributeStringIndex(
													this.attributes, operand),
													getAttributeStringIndex(
															this.attributes,
															operand2)) ? 1 : 0);
									break;
								}
								if (ruleValue == RuleMatcher.ITEM_IIS) {
									this.valueStack[valueStackTop2++] = (this.dataSource
											.isReachable(this.dataSource
													.getBlobUShort(itemIndex, operand), operand2) ? 1
											: 0);
									break;
								}
								if (ruleValue == RuleMatcher.ITEM_IAS) {
									this.valueStack[valueStackTop2++] = (this.dataSource
											.isReachable(getAttributeStringIndex(
													this.attributes, operand), operand2) ? 1
											: 0);
									break;
								}
								if (ruleValue == RuleMatcher.ITEM_IAI) {
									this.valueStack[valueStackTop2++] = (this.dataSource
											.isReachable(getAttributeStringIndex(
													this.attributes, operand),
													this.dataSource
															.getBlobUShort(
																	itemIndex, operand2)) ? 1
											: 0);
									break;
								}
								// These push an attribute with code operand and value operand2;
								// sab2, sas2, sar2 and sai2 give types 1, 2, 3 and 4.
								if (ruleValue == RuleMatcher.ADD_ATTR_TYPE1) {
									pushAttribute(operand, 1, operand2);
									break;
								}
								if (ruleValue == RuleMatcher.ADD_ATTR_TYPE2) {
									pushAttribute(operand, 2, operand2);
									break;
								}
								if (ruleValue == RuleMatcher.ADD_ATTR_TYPE3) {
									pushAttribute(operand, 3, operand2);
									break;
								}
								// Copies the type and value of the newest visible attribute
								// operand2 under the new code operand; throws when there is none.
								if (ruleValue == RuleMatcher.ADD_ATTR_FROM_ATTR) {
									final Attribute attribute = findAttribute(
											this.attributes, operand2, 5);
									if (attribute != null) {
										pushAttribute(operand, attribute.type,
												attribute.value);
										break;
									}
									throw new IllegalArgumentException(
											new StringBuffer().append(
													"Attribute not defined: ")
													.append(unpackTag(operand2))
													.append(" for ").append(
															unpackTag(ruleValue))
													.append(
															" in rule list: ")
													.append(ruleIndex).toString());
								} else if (ruleValue == RuleMatcher.ADD_ATTR_TYPE4) {
									pushAttribute(operand, 4, operand2);
									break;
								} else if (ruleValue == RuleMatcher.ADD_ATTR_BOOL_ITEM) {
									pushAttribute(operand, 1, this.dataSource
											.testBlobBit(itemIndex, operand2) ? 1 : 0);
									break;
								} else if (ruleValue == RuleMatcher.ADD_ATTR_ITEM_2) {
									pushAttribute(operand, 2, this.dataSource
											.getBlobUShort(itemIndex, operand2));
									break;
								} else if (ruleValue == RuleMatcher.ADD_ATTR_ITEM_3) {
									pushAttribute(operand, 3, this.dataSource
											.getBlobIndex(itemIndex, operand2));
									break;
								} else if (ruleValue == RuleMatcher.ADD_ATTR_ITEM_BYTE) {
									pushAttribute(operand, 4, this.dataSource
											.getBlobByte(itemIndex, operand2));
									break;
								} else if (ruleValue == RuleMatcher.ADD_ATTR_ITEM_SHORT) {
									pushAttribute(operand, 4, this.dataSource
											.getBlobShort(itemIndex, operand2));
									break;
								} else if (ruleValue == RuleMatcher.ADD_ATTR_ITEM_INT) {
									pushAttribute(operand, 4, this.dataSource
											.getBlobInt(itemIndex, operand2));
									break;
								} else if (this.debug) {
									System.out
											.println(new StringBuffer().append(
													"runRules ignoring unknown op: ")
													.append(unpackTag(ruleValue))
													.toString());
									break;
								} else {
									throw new IllegalArgumentException(
											new StringBuffer().append(
													"Unknown rule op: ")
													.append(unpackTag(ruleValue))
													.append(" in rule list: ")
													.append(ruleIndex).toString());
								}
							}
							// Any other low byte skips the op and that many following values
							// without running it, counting from '0': a digit 3 skips three values
							// and a letter skips its distance from '0'. Low bytes below '0' throw.
							default: {
								if ((ruleValue & 0xFF) - '0' < 0) {
									throw new IllegalArgumentException(
											new StringBuffer().append(
													"Bad rule instruction: ")
													.append(ruleValue).append(
															" in rule list: ")
													.append(ruleIndex).toString());
								}
								i += (ruleValue & 0xFF) - '0';
								break;
							}
						}
					} catch (RuntimeException ex) {
						// Each failing op is logged with its tag before the exception propagates.
						System.out.println(new StringBuffer().append(
								"XXXJJJ 0 op: ").append(unpackTag(ruleValue))
								.append(" e:").append(ex).toString());
						throw ex;
					}
				}
			}
			// An op whose operands run past the end leaves i above opCount + 1. Example: with
			// opCount 3 and psh1 in slot 3, slot 4 is read as its operand and i ends at 5, which
			// throws here.
			if (i != opCount + 1) {
				System.out.println(new StringBuffer().append(
						"ZZZ runRules out of loop - i: ").append(i).append(
						" opCount: ").append(opCount).toString());
				throw new IndexOutOfBoundsException(new StringBuffer().append(
						"Rule list: ").append(ruleIndex).toString());
			}
		} catch (RuntimeException ex2) {
			// Every nested runRules level logs the exception again with its own list before
			// rethrowing.
			System.out.println(new StringBuffer().append("XXXJJJ L:RR " +
					"exception: ").append(ex2).append(" i:").append(i).append(
					" ").append(this).append(" ").append(
					describeRules(ruleIndex)).toString());
			throw ex2;
		}
		return valueStackTop2;
	}

	/**
	 * Flattens rule list ruleIndex into cache starting at start and returns the number of values
	 * written. CALL_RULE lists are inlined recursively. A result of 0 means the list cannot be cached,
	 * because it uses CALL_ITEM_RULE or CALL_ATTR_RULE, because it ends in a padding zero, or
	 * because it does not fit in the cache (80 values).
	 */
	private int cacheRule(final int ruleIndex, final int[] cache,
			final int start) {
		int i = 0;
		int end = start;
		final int byteSize;
		final int opCount;
		// Same byte-size check as runRules.
		if ((opCount = (byteSize = this.dataSource.getRuleValue(ruleIndex, i++)) / 4)
				* 4 != byteSize) {
			throw new IllegalArgumentException(new StringBuffer().append(
					"Bad size for rule list: ").append(ruleIndex).toString());
		}
		while (i <= opCount) {
			final int op;
			// A zero op is checked as in runRules, but even valid padding makes the list
			// uncachable.
			if ((op = this.dataSource.getRuleValue(ruleIndex, i++)) == 0) {
				if (i != opCount) {
					throw new IllegalArgumentException(new StringBuffer()
							.append("Zero rule op found in rule list: ")
							.append(ruleIndex).toString());
				}
				return 0;
			} else {
				// A list that does not fit in the cache is not cached.
				if (end + 1 + (op & 0xFF) - '0' > cache.length) {
					// Example: with end at 78, a two-operand op needs 78 + 1 + 2 = 81 slots, more
					// than the 80 available.
					return 0;
				}
				cache[end++] = op;
				int operandCount;
				// Zero-operand ops are copied alone.
				if ((operandCount = (op & 0xFF) - '0') == 0) {
					continue;
				}
				if (operandCount == 1) {
					final int operand = this.dataSource.getRuleValue(ruleIndex, i++);
					cache[end++] = operand;
					if (op == RuleMatcher.CALL_RULE) {
						// the call op and its argument are replaced by the inlined rule list
						int callStart = end - 2;
						int inlinedCount;
						// The nested list's values are written from callStart without its size
						// slot, so they run in line on the same stack. A nested count of 0,
						// whether the nested list is uncachable or simply empty, makes this list
						// uncachable too.
						end = (inlinedCount = cacheRule(operand, cache, callStart))
								+ callStart;
						if (inlinedCount > 0) {
							continue;
						}
						return 0;
					} else {
						if (op == RuleMatcher.CALL_ITEM_RULE
								|| op == RuleMatcher.CALL_ATTR_RULE) {
							System.out.println(new StringBuffer().append(
									"cacheRule doesn't support: ").append(
									unpackTag(op)).toString());
							return 0;
						}
						continue;
					}
				} else {
					// Ops with two or more operands copy them unchanged.
					for (int j = 0; j < operandCount; ++j) {
						cache[end++] = this.dataSource.getRuleValue(ruleIndex, i++);
					}
				}
			}
		}
		// As in runRules, operands must end exactly at the last slot.
		if (i != opCount + 1) {
			throw new IndexOutOfBoundsException(new StringBuffer().append(
					"Cache rule list: ").append(ruleIndex).toString());
		}
		// Count of values written from start; the top-level caller stores it in slot 0 for
		// runRules.
		return end - start;
	}

	/**
	 * Tests any type-1 attribute n on the current stack, with findAttribute's scoping.
	 */
	public final boolean hasFilterAttribute(final int n) {
		return hasAttribute(this.attributes, n);
	}

	/**
	 * Type-4 value of attribute n on this matcher's stack, 0 when absent; used for the sort and
	 * empt lookups.
	 */
	private int getAttributeValueOf(final int n) {
		return getAttributeValue(this.attributes, n);
	}
}
