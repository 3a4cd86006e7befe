package unnamed;

import java.io.DataOutputStream;
import java.util.Vector;

/**
 * SocketClient's writer thread: sends each queued frame as it is (every frame already carries its
 * length in its first two bytes) until the client closes or a write fails.
 */
public class PacketSender implements Runnable {
    private SocketClient client;

    public PacketSender(SocketClient client) {
        this.client = client;
    }

    public void run() {
        Vector outgoing = SocketClient.getOutgoing(client);
        DataOutputStream output = SocketClient.getOutput(client);
        while (!SocketClient.isClosing(client)) {
            byte[] frame = null;
            synchronized (outgoing) {
                // close() sets closing before it wakes this thread, so no wake-up is missed.
                if (outgoing.size() == 0) {
                    if (!SocketClient.isClosing(client)) {
                        try {
                            outgoing.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    continue;
                }
                frame = (byte[]) outgoing.elementAt(0);
                outgoing.removeElementAt(0);
            }
            try {
                output.write(frame);
                output.flush();
            } catch (Exception e) {
                // 45 and 46 are the stream failures.
                SocketClient.reportErrorFor(client, 45);
                return;
            }
        }
    }
}
