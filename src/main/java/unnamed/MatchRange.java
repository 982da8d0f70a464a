package unnamed;

/**
 * Start and length of a match found by o.match.
 */
public final class MatchRange {
    public final int start;
    public final int length;

    /**
     * The match covers start up to, but not including, start + length.
     */
    public MatchRange(int start, int length) {
        this.start = start;
        this.length = length;
    }
}
