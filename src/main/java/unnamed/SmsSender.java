/*
 * Sends one text message. It opens a write-only message connection to the address with timeouts
 * enabled, addresses the message to the same string and closes the connection even if sending
 * fails.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender {

    private SmsSender() {
    }

    public static void sendText(String address, String message)
                    throws IOException {
        MessageConnection conn =
            (MessageConnection) Connector.open(address, Connector.WRITE, true);
        try {
            TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setAddress(address);
            msg.setPayloadText(message);
            conn.send(msg);
        } finally {
            conn.close();
        }
    }
}
