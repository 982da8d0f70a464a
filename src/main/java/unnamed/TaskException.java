package unnamed;

/**
 * A task's input is not in the expected format, e.g. a catalog that fails its checks.
 */
public final class TaskException extends Exception {
    /**
     * A checked exception, so each compute that can raise it declares it.
     */
    public TaskException(String message) {
        super(message);
    }
}
