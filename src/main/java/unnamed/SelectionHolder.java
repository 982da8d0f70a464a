package unnamed;

public final class SelectionHolder {
    public MenuItem item;
    public String name;
    public String description;
    public byte[] payload;
    public int payloadSize;
    public boolean loaded;
    public String source;
    public int offset;
    public int index;
    public int selectedIndex;
    public int status;
    public int version;
    public int retries;
    public int hitCount;
    public volatile boolean cancelled;
    public boolean sticky;
    public String error;
    public boolean hasVideo;
    public int videoWidth;
    public int videoHeight;

    public SelectionHolder() {
        reset();
    }

    /**
     * Puts every field back to its empty value; selectedIndex uses -1 to mean nothing is selected.
     */
    private void reset() {
        System.out.println("Clearing selectedItem");
        item = null;
        name = null;
        description = null;
        payload = null;
        payloadSize = 0;
        loaded = false;
        source = null;
        offset = 0;
        index = 0;
        selectedIndex = -1;
        status = 0;
        version = 0;
        retries = 0;
        hitCount = 0;
        cancelled = false;
        sticky = false;
        error = null;
        hasVideo = false;
        videoWidth = 0;
        videoHeight = 0;
    }

    public final String toString() {
        if (item != null)
            return item.toString();

        return "selectedItem: null";
    }

    /**
     * A null item clears everything, while a different item clears everything and is then stored.
     */
    public final void setItem(MenuItem newItem) {
        // The sticky flag survives both resets and is never changed by this method.
        boolean wasSticky = sticky;

        if (newItem == null) {
            reset();
        } else if (!newItem.equals(item)) {
            reset();
            item = newItem;
        }

        sticky = wasSticky;
    }

    public final String getTitle() {
        if (item == null)
            return null;

        return item.getStringAttribute(RuleMatcher.MTYPE_ATTR);
    }

    public final String getName() {
        if (item == null)
            return null;

        return item.label;
    }

    public final String getArtist() {
        if (item == null)
            return null;

        return item.getStringAttribute(RuleMatcher.TITLE_C_ATTR);
    }

    /**
     * Reads the DURATION_ATTR attribute and returns 0 when no item is set.
     */
    public final int getDuration() {
        if (item == null)
            return 0;

        return item.getIntAttribute(RuleMatcher.DURATION_ATTR);
    }

    /**
     * Reads the PRICE_ATTR attribute and returns 0 when no item is set.
     */
    public final int getBitrate() {
        if (item == null)
            return 0;

        return item.getIntAttribute(RuleMatcher.PRICE_ATTR);
    }

    public final long getSizeBytes() {
        if (item != null)
            return item.getSize();

        return 0L;
    }

    public final long getOffset() {
        if (item == null)
            return 0L;

        // The mask reads the attribute as unsigned, so -1 comes back as 4294967295 rather than a
        // negative value.
        return item.getIntAttribute(RuleMatcher.CONTENT_ATTR) & 0xffffffffL;
    }

    public final void incrementHitCount() {
        hitCount++;
    }

    public final void resetHitCount() {
        hitCount = 0;
    }

    /**
     * Tests for NO_SKIP_ATTR, and is false when no item is set.
     */
    public final boolean isSkipBlocked() {
        if (item == null)
            return false;

        return item.hasAttribute(RuleMatcher.NO_SKIP_ATTR);
    }

    public final boolean isPlaylistItem() {
        if (item == null)
            return false;

        return item.hasAttribute(RuleMatcher.PLAST_ATTR);
    }

    public final void setScrollState(boolean hasVideo, int videoWidth, int videoHeight) {
        this.hasVideo = hasVideo;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }
}
