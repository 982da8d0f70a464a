package unnamed;

public final class Snapshot {
    public int page;
    public int offset;
    public o history;
    public MenuItem item;

    public Snapshot(int page, int offset, MenuItem item) {
        this.page = page;
        this.offset = offset;
        this.item = item;
        // Every new snapshot starts with an empty history.
        this.history = new o();
    }

    /**
     * The history is copied so that edits to the copy never reach the original.
     */
    public final Snapshot copy() {
        Snapshot snapshot = new Snapshot(page, offset, item);

        if (history != null)
            snapshot.history = history.copy();

        return snapshot;
    }
}
