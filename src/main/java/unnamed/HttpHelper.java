/*
 * Opens MIDP HTTP connections for GET and POST, and returns the response body as a stream that
 * owns its connection. Both public methods go through openConnection. It adds optional headers
 * taken from application properties, writes the body when posting, and checks the status code. It
 * then either throws or wraps the input stream so that closing the stream also closes the
 * connection. Its finally block closes the connection on every path that did not reach the
 * wrapper, so callers only need to close the returned stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpHelper {
    private HttpHelper() {
    }

    /**
     * Passes a null body and content type, so the connection opens read-only and no request body
     * is written.
     */
    public static InputStream open(String url, MidpDevice platformApi) throws IOException {
        return openConnection(url, null, null, platformApi);
    }

    /**
     * The body is sent with method POST only when both body and contentType are non-null.
     */
    public static InputStream openPost(String url, byte[] body, String contentType,
                                       MidpDevice platformApi) throws IOException {
        return openConnection(url, body, contentType, platformApi);
    }

    private static InputStream openConnection(String url, byte[] body, String contentType,
                                              MidpDevice platformApi) throws IOException {
        // READ_WRITE is requested only when a body may be written. The third argument asks
        // Connector to raise timeout exceptions.
        final HttpConnection httpConnection = (HttpConnection) Connector.open(url, body != null ? Connector.READ_WRITE : Connector.READ, true);
        InputStream rawStream = null;

        try {
            final InputStream inputStream;
            String value;

            // Each header is added only when its application property exists, because the fallback
            // passed here is null.
            if ((value = platformApi.getAppPropertyOr("CarrierDeviceId", null)) != null) {
                platformApi.debug("Setting CarrierDeviceId: " + value);
                httpConnection.setRequestProperty("CarrierDeviceId", value);
            }

            if ((value = platformApi.getAppPropertyOr("Cymeza-Id", null)) != null) {
                platformApi.debug("Setting Cymeza-Id: " + value);
                httpConnection.setRequestProperty("Cymeza-Id", value);
            }

            if (body != null && contentType != null) {
                httpConnection.setRequestMethod("POST");
                httpConnection.setRequestProperty("Content-Type", contentType);
                OutputStream outputStream = httpConnection.openOutputStream();

                try {
                    outputStream.write(body);
                } finally {
                    outputStream.close();
                }
            }

            // getResponseCode sends the request if it has not gone out yet and waits for the
            // status line.
            int responseCode = httpConnection.getResponseCode();
            String message = "HTTP " + responseCode + " " + httpConnection.getResponseMessage();
            platformApi.log(message);

            // Status 200, 471 and 571 all yield a body stream. Any other code throws an
            // IOException carrying the same text that was logged, such as "HTTP 404 Not Found".
            if (responseCode != 200 && responseCode != 471 && responseCode != 571) {
                throw new IOException(message);
            } else {
                // rawStream becomes non-null only here. That tells the finally block to leave the
                // connection open for the wrapper to close.
                inputStream = rawStream = httpConnection.openInputStream();
                // closing the returned stream also closes the connection
                return new InputStream() {
                    private final Connection connection;
                    private final InputStream wrapped;

                    {
                        this.connection = httpConnection;
                        this.wrapped = inputStream;
                    }

                    public final int read() throws IOException {
                        return wrapped.read();
                    }

                    // Goes through the three-argument read, so both array forms reach the same
                    // wrapped call.
                    public final int read(byte[] buffer) throws IOException {
                        return read(buffer, 0, buffer.length);
                    }

                    public final int read(byte[] buffer, int offset, int length) throws IOException {
                        return wrapped.read(buffer, offset, length);
                    }

                    public final long skip(long count) throws IOException {
                        return wrapped.skip(count);
                    }

                    public final int available() throws IOException {
                        return wrapped.available();
                    }

                    // The connection is closed even if closing the wrapped stream throws.
                    public final void close() throws IOException {
                        try {
                            wrapped.close();
                        } finally {
                            connection.close();
                        }
                    }

                    public final void mark(int limit) {
                        wrapped.mark(limit);
                    }

                    public final void reset() throws IOException {
                        wrapped.reset();
                    }

                    public final boolean markSupported() {
                        return wrapped.markSupported();
                    }
                };
            }
        } finally {
            // A null here means an exception or a rejected status came before a stream was handed
            // out, so nothing else would close the connection.
            if (rawStream == null)
                httpConnection.close();
        }
    }
}
