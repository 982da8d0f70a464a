package unnamed;

/**
 * Adds nothing to BaseSegment; it exists as a type of its own.
 */
public final class TextSegment extends BaseSegment
{
}
