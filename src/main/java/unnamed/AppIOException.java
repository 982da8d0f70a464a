package unnamed;

import java.io.IOException;

/**
 * An I/O failure of the secure channel: a bad response, MAC or chunk.
 */
public class AppIOException extends IOException {
    /**
     * Without a message, so getMessage() returns null.
     */
    public AppIOException() {
    }

    public AppIOException(String message) {
        super(message);
    }
}
