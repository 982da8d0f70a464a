package unnamed;

import java.io.IOException;

/**
 * Posts a form body to url as a background task and closes the reply.
 */
public final class PostTask extends AsyncTask {

    private final String url;
    private final byte[] body;

    public PostTask(MidpDevice platform, String url, byte[] body, TransferListener listener) {
        super(platform, listener);
        this.url = url;
        this.body = body;
    }

    public final String toString() {
        return "task POST " + url;
    }

    public final Object compute() throws IOException {
        // The reply is closed unread: only an exception from the post matters, and compute always
        // returns null.
        platform.postForm(url, body).close();
        return null;
    }
}
