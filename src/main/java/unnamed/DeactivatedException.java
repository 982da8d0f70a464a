package unnamed;

/**
 * Adds nothing to AppIOException; it exists as a type of its own.
 */
public final class DeactivatedException extends AppIOException
{
}
