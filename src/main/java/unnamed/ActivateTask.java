/*
 * Runs license activation as a background task. compute makes a random 16-byte key and a random
 * 16-byte code, and sends them to the first url, either by an HTTP GET or by a text message
 * followed by a wait of up to eight seconds. It then posts a second request to the endpoint and
 * turns the 62-byte reply into the task's result through LicenseState. AsyncTask.run supplies
 * compute's return value or exception to the listener.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ActivateTask extends AsyncTask {
    private final String endpoint;
    private final String url;

    public ActivateTask(MidpDevice platform, String url, String endpoint, TransferListener listener) {
        super(platform, listener);
        this.url = url;
        this.endpoint = endpoint;
    }

    public final String toString() {
        return "task activate " + url + " " + endpoint;
    }

    public final Object compute() throws IOException {
        byte[] key = new byte[16];
        platform.fillRandom(key);

        byte[] code = new byte[16];
        platform.fillRandom(code);

        byte[] request = LicenseState.buildRequest(key, code);
        String encodedRequest = NibbleEncoder.encode(request);

        // A url starting with http is fetched with the encoded request appended, and its reply is
        // closed unread. Any other url is used as a text-message destination.
        if (this.url.startsWith("http")) {
            platform.get(this.url + encodedRequest).close();
        } else {
            platform.sendText(this.url, "ACMEAPP " + encodedRequest);

            // give the message up to eight seconds to arrive, unless cancelled
            int attempts = 8;

            try {
                while (--attempts >= 0 && !this.cancelled)
                    Thread.sleep(1000L);
            } catch (InterruptedException e) {
            }
        }

        // This check covers both branches: a cancel during the wait loop, or before the GET
        // returned, stops the task before the endpoint is contacted.
        if (this.cancelled)
            throw new IOException("cancelled");

        byte[] secureRequest = LicenseState.buildSecureRequest(key, code);
        InputStream response = platform.post(this.endpoint, secureRequest);

        try {
            byte[] responseData = new byte[62];
            // readFully throws EOFException if the reply ends before 62 bytes, so a short reply
            // becomes an error and never a partial result.
            new DataInputStream(response).readFully(responseData);
            return LicenseState.fromActivationResponse(key, code, responseData);
        } finally {
            response.close();
        }
    }
}
