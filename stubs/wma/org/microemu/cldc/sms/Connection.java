// Stand-in for the phone's SMS under MicroEmulator: Connector.open("sms://...") finds this class by
// its protocol name. Nothing leaves the machine; each message sent is recorded (address and text) in
// SENT and, when the system property wma.outbox names a file, as one line "address<TAB>text" there.
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    /** Each message sent, as a String[] {address, text}. */
    public static final Vector SENT = new Vector();

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        if (!"text".equals(type)) {
            throw new IllegalArgumentException(type);
        }
        Text message = new Text();
        message.setAddress(address);
        return message;
    }

    public void send(Message message) throws IOException {
        String text = ((TextMessage) message).getPayloadText();
        if (message.getAddress() == null || text == null) {
            throw new IOException("no address or text");
        }
        SENT.addElement(new String[] { message.getAddress(), text });
        String outbox = System.getProperty("wma.outbox");
        if (outbox != null) {
            OutputStream out = new FileOutputStream(outbox, true);
            try {
                out.write((message.getAddress() + "\t" + text + "\n").getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
    }

    public void close() {
    }

    static final class Text implements TextMessage {
        private String address;
        private String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
