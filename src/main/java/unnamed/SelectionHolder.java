/*
 * Holds the currently selected menu item together with playback and download state tied to it.
 * setItem clears all of that state whenever a different item, or null, is chosen, keeping only
 * hasNextItem. The getters read item attributes through MenuItem and return null, 0 or false when
 * nothing is selected. The fields are public, so callers read and set them directly.
 */
package unnamed;

public final class SelectionHolder {
    public MenuItem item;
    public String url;
    public String mediaType;
    public byte[] payload;
    public int chunkDuration;
    public boolean loaded;
    public String nextCookie;
    public int mediaTime;
    public int fullTime;
    public int skipTime;
    public int checkpointTime;
    public int downloadTime;
    public int underflowTime;
    public int failureCount;
    /**
     * Volatile so that a change made on one thread is seen by others without locking.
     */
    public volatile boolean fetchPending;
    public boolean hasNextItem;
    public String feedback;
    public boolean hasVideo;
    public int videoWidth;
    public int videoHeight;

    public SelectionHolder() {
        reset();
    }

    /**
     * Puts every field back to its empty value; skipTime uses -1 to mean no skip is pending.
     */
    private void reset() {
        System.out.println("Clearing selectedItem");
        item = null;
        url = null;
        mediaType = null;
        payload = null;
        chunkDuration = 0;
        loaded = false;
        nextCookie = null;
        mediaTime = 0;
        fullTime = 0;
        skipTime = -1;
        checkpointTime = 0;
        downloadTime = 0;
        underflowTime = 0;
        failureCount = 0;
        fetchPending = false;
        hasNextItem = false;
        feedback = null;
        hasVideo = false;
        videoWidth = 0;
        videoHeight = 0;
    }

    public final String toString() {
        if (item != null)
            return item.toString();

        return "selectedItem: null";
    }

    public final void setItem(MenuItem newItem) {
        // The hasNextItem flag survives both resets and is never changed by this method.
        boolean hadNextItem = hasNextItem;

        // Selecting an item that equals the current one keeps all its state. Null, or a different
        // item, resets everything first.
        if (newItem == null) {
            reset();
        } else if (!newItem.equals(item)) {
            reset();
            item = newItem;
        }

        hasNextItem = hadNextItem;
    }

    public final String getMediaTypes() {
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

    public final int getDuration() {
        if (item == null)
            return 0;

        return item.getIntAttribute(RuleMatcher.DURATION_ATTR);
    }

    public final int getBitrate() {
        if (item == null)
            return 0;

        return item.getIntAttribute(RuleMatcher.PRICE_ATTR);
    }

    public final long getItemId() {
        if (item != null)
            return item.getId();

        return 0L;
    }

    /**
     * Widens the attribute without sign extension, as getId does, so a negative stored value reads
     * as a large unsigned id.
     */
    public final long getContentId() {
        if (item == null)
            return 0L;

        return item.getIntAttribute(RuleMatcher.CONTENT_ATTR) & 0xffffffffL;
    }

    public final void incrementFailureCount() {
        failureCount++;
    }

    public final void resetFailureCount() {
        failureCount = 0;
    }

    /**
     * Any NO_SKIP attribute blocks skipping, whatever its value.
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

    public final void setVideo(boolean hasVideo, int videoWidth, int videoHeight) {
        this.hasVideo = hasVideo;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }
}
