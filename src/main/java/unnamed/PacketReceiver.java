package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * SocketClient's reader thread: reads each frame (u16 total length, then the rest) and queues the
 * rest for the UI thread. Every frame counts as life for the watchdog.
 */
public class PacketReceiver implements Runnable {
    private SocketClient client;

    public PacketReceiver(SocketClient client) {
        this.client = client;
    }

    public void run() {
        DataInputStream input = SocketClient.getInput(client);
        Vector incoming = SocketClient.getIncoming(client);
        while (!SocketClient.isClosing(client)) {
            try {
                // The length counts its own two bytes.
                int length = input.readUnsignedShort();
                byte[] frame = new byte[length - 2];
                input.readFully(frame);
                GameState2.resetCounters();
                synchronized (incoming) {
                    incoming.addElement(frame);
                }
            } catch (Exception e) {
                // 45 and 46 are the stream failures.
                SocketClient.reportErrorFor(client, 46);
                return;
            }
        }
    }
}
