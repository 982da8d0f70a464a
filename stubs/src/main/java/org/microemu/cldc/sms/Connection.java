/*
 * Stand-in for the phone's SMS device: replaces microemu-jsr-120's org.microemu.cldc.sms.Connection.
 * Why: MicroEmulator's Connector resolves a URL scheme by class name: Class.forName of
 * "org.microemu.cldc." + scheme + ".Connection", a new instance, then its
 * ConnectionImplementation.openConnection(url, mode, timeouts) (or, for older classes,
 * ClosedConnection.open(url)). jsr-120's class of that name returns null from open and drops every
 * message. This class has the same name, so with this jar ahead of jsr-120 on the host's classpath
 * "sms://" resolves here.
 *
 * It implements javax.wireless.messaging.MessageConnection for text messages. send() really
 * delivers the text to the stand-in server's SMS gateway: POST <gateway>?to=<number> with the text
 * as the UTF-8 body, where <gateway> is the system property cymeza.smsGateway (for example
 * http://127.0.0.1:8710/smsgw) and <number> is the destination address without "sms://" (for
 * example +15551234, or +15551234:5000 with a port), URL-encoded. No gateway, a failed connection
 * or another non-2xx answer is an IOException (the SMS failed); a 403 answer is a SecurityException
 * (sending refused: not allowed). A malformed address is an IllegalArgumentException (a bad
 * number), as WMA specifies. Receiving is not supported.
 */
package org.microemu.cldc.sms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

    /** System property naming the stand-in server's SMS gateway URL. */
    public static final String GATEWAY_PROPERTY = "cymeza.smsGateway";

    private static final String SCHEME = "sms://";

    /** Destination of a client-mode connection ("sms://+15551234"); null in server mode ("sms://:5000"). */
    private String address;
    private volatile boolean closed;

    public Connection() {
    }

    /** Called by the host's ConnectorImpl on a fresh instance; answers a connection for name. */
    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        String number = number(name);
        Connection c = new Connection();
        c.address = number.charAt(0) == ':' ? null : name;
        return c;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String address) {
        // Only text is accepted; WMA also defines BINARY_MESSAGE, which this connection refuses.
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("message type not supported: " + type);
        }
        Text message = new Text();
        if (address != null) {
            message.setAddress(address);
        }
        return message;
    }

    public int numberOfSegments(Message message) {
        if (!(message instanceof Text)) {
            return 0;
        }
        String text = ((Text) message).text;
        int length = text == null ? 0 : text.length();
        boolean ascii = true;
        for (int i = 0; i < length && ascii; i++) {
            ascii = text.charAt(i) < 128;
        }
        int single = ascii ? 160 : 70;
        int part = ascii ? 153 : 67;
        return length <= single ? 1 : (length + part - 1) / part;
    }

    public Message receive() throws IOException, InterruptedIOException {
        throw new IOException("receiving messages is not supported by the SMS stand-in");
    }

    /**
     * The listener is neither kept nor called, whereas WMA notifies it of each incoming message.
     */
    public void setMessageListener(MessageListener listener) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
    }

    public void send(Message message) throws IOException, InterruptedIOException {
        if (message == null) {
            throw new NullPointerException("message");
        }
        if (closed) {
            throw new IOException("connection closed");
        }
        if (!(message instanceof Text)) {
            throw new IllegalArgumentException("only text messages are supported");
        }
        String to = message.getAddress();
        if (to == null) {
            throw new IllegalArgumentException("message has no address");
        }
        String number = number(to);
        if (number.charAt(0) == ':') {
            throw new IllegalArgumentException("message address has no phone number: " + to);
        }
        String text = ((Text) message).text;
        deliver(number, text == null ? "" : text);
    }

    public void close() throws IOException {
        closed = true;
    }

    /** POSTs the text to the gateway; 403 is a refused SMS, anything else but a 2xx a failed one. */
    private static void deliver(String number, String text) throws IOException {
        String gateway = System.getProperty(GATEWAY_PROPERTY);
        if (gateway == null || gateway.trim().length() == 0) {
            throw new IOException("SMS refused: no SMS gateway (system property " + GATEWAY_PROPERTY + " not set)");
        }
        gateway = gateway.trim();
        String url = gateway + (gateway.indexOf('?') < 0 ? "?" : "&") + "to=" + URLEncoder.encode(number, "UTF-8");
        byte[] body = text.getBytes("UTF-8");

        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        try {
            http.setConnectTimeout(10000);
            http.setReadTimeout(30000);
            http.setUseCaches(false);
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            http.setFixedLengthStreamingMode(body.length);
            OutputStream out = http.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            int status = http.getResponseCode();
            if (status == 403) {
                throw new SecurityException("SMS not allowed: gateway answered HTTP 403");
            }
            if (status < 200 || status > 299) {
                throw new IOException("SMS refused: gateway answered HTTP " + status + " " + http.getResponseMessage());
            }
            drain(http.getInputStream());
        } finally {
            http.disconnect();
        }
    }

    private static void drain(InputStream in) throws IOException {
        if (in == null) {
            return;
        }
        try {
            byte[] buffer = new byte[512];
            ByteArrayOutputStream sink = new ByteArrayOutputStream();
            int n;
            while ((n = in.read(buffer)) > 0) {
                sink.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
    }

    /**
     * The part after "sms://": ["+"]digits[":"port] or ":"port (server mode). Anything else is an
     * IllegalArgumentException, which the client shows as a bad phone number.
     */
    static String number(String address) {
        if (address == null || !address.regionMatches(true, 0, SCHEME, 0, SCHEME.length())) {
            throw new IllegalArgumentException("not an sms:// address: " + address);
        }
        String rest = address.substring(SCHEME.length());
        if (!rest.matches("(\\+?[0-9]+)?(:[0-9]+)?") || rest.length() == 0) {
            throw new IllegalArgumentException("invalid SMS address: " + address);
        }
        return rest;
    }

    /** An outgoing text message. */
    static final class Text implements TextMessage {
        private String address;
        private String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            if (address != null) {
                number(address);
            }
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
