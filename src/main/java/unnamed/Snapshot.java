/*
 * Records a menu position as a list index, an item index and the item, together with an o history.
 * copy shares the same MenuItem but gives the new Snapshot its own copy of the history. If the
 * history is null, the copy keeps a fresh empty one instead.
 */
package unnamed;

public final class Snapshot {
    public int listIndex;
    public int itemIndex;
    public o history;
    public MenuItem item;

    public Snapshot(int listIndex, int itemIndex, MenuItem item) {
        this.listIndex = listIndex;
        this.itemIndex = itemIndex;
        this.item = item;
        this.history = new o();
    }

    public final Snapshot copy() {
        Snapshot snapshot = new Snapshot(listIndex, itemIndex, item);

        if (history != null)
            snapshot.history = history.copy();

        return snapshot;
    }
}
