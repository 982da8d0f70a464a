package unnamed;

import java.io.IOException;

/**
 * Sends one text message to address as a background task.
 */
public final class SmsTask extends AsyncTask {

    private final String address;
    private final String message;

    public SmsTask(MidpDevice platform, String address, String message,
                   TransferListener listener) {
        super(platform, listener);
        this.address = address;
        this.message = message;
    }

    public final String toString() {
        return new StringBuffer()
            .append("task SMS sms://").append(address).append(" ")
            .append(message)
            .toString();
    }

    public final Object compute() throws IOException {
        platform.sendText(new StringBuffer().append("sms://").append(address).toString(), message);
        return null;
    }
}
