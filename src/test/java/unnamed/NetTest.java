/*
 * Exercises the socket client and the network watchdog. One test drives a real loopback connection
 * to check how frames are framed out and back in, and two others call MainApp.checkNetwork tick by
 * tick until it gives up. All three share static state in SocketClient and GameState2, which
 * clearState puts back after each test so that no counter or flag leaks into the next one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class NetTest {

    @BeforeClass
    public static void device() {
        // The device setup shared with the UI tests runs once, before any test here.
        UiCoreTest.device();
    }

    @After
    public void clearState() {
        GameState2.resetFlags();
        GameState2.resetCounters();
        // Tests point the client at their own server, so the default list has to be restored for
        // whatever runs next.
        SocketClient.servers = SocketClient.defaultServers;
        SocketClient.serverIndex = -1;
    }

    /**
     * Waits up to 200 × 10 ms, about two seconds, for anything to arrive, then fails with "no
     * frame arrived". It returns the first element without removing it.
     */
    private static byte[] poll(Vector queue) throws InterruptedException {
        for (int i = 0; i < 200 && queue.isEmpty(); i++) {
            Thread.sleep(10L);
        }
        assertFalse("no frame arrived", queue.isEmpty());
        return (byte[]) queue.elementAt(0);
    }

    @Test
    public void framesGoOutWithTheirLengthAndComeBackWithoutIt() throws Exception {
        // Port 0 lets the system pick a free port, and the socket is bound to loopback only.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        SocketClient.servers = new String[] {"127.0.0.1:" + server.getLocalPort() + ";1023"};
        SocketClient.serverIndex = -1;
        // The frame must carry this number; it is read back below at bytes 10 to 13 of the frame.
        MainApp.account.uin = 12345L;
        SocketClient client = new SocketClient();
        client.start();
        // Blocks until the client connects, so client.start() has to come first.
        Socket peer = server.accept();
        try {
            // Outgoing: the frame as built, its first two bytes its whole length.
            DataWriter writer = SocketClient.buildPacket((short) 101, (short) 10);
            byte[] frame = writer.toByteArray2();
            client.enqueue(frame);
            DataInputStream in = new DataInputStream(peer.getInputStream());
            // The length counts its own two bytes, so length - 2 bytes remain after it: 1608 at
            // bytes 2–3, six skipped, the uin at 10–13, one skipped, then 101 and 10 at 15–16 and
            // 17–18.
            int length = in.readUnsignedShort();
            assertEquals(frame.length, length);
            byte[] rest = new byte[length - 2];
            in.readFully(rest);
            ByteReader sent = new ByteReader(rest);
            assertEquals(1608, sent.readShort());
            sent.skipBytes(6L);
            assertEquals(12345, sent.readInt());
            sent.skipBytes(1L);
            assertEquals(101, sent.readShort());
            assertEquals(10, sent.readShort());

            // Incoming, split across two writes: queued whole, without the length, as life for
            // the watchdog.
            GameState2.tickCount = 150;
            GameState2.frameCount = 500;
            GameState2.keepAliveSent = true;
            // A length of 9 covers the two length bytes plus seven payload bytes, 1 to 7.
            byte[] reply = {0, 9, 1, 2, 3, 4, 5, 6, 7};
            OutputStream out = peer.getOutputStream();
            // Only the length and two payload bytes go first; after 100 ms the queue must still be
            // empty because the frame is not yet whole.
            out.write(reply, 0, 4);
            out.flush();
            Thread.sleep(100L);
            assertTrue(SocketClient.getIncoming(client).isEmpty());
            out.write(reply, 4, 5);
            out.flush();
            byte[] got = poll(SocketClient.getIncoming(client));
            assertEquals(7, got.length);
            assertEquals(1, got[0]);
            assertEquals(7, got[6]);
            assertEquals(0, GameState2.tickCount);
            assertEquals(0, GameState2.frameCount);
            assertFalse(GameState2.keepAliveSent);
        } finally {
            client.close();
            peer.close();
            server.close();
        }
    }

    @Test
    public void silenceRaisesErrorZeroAfterSixHundredFrames() {
        MainApp app = new MainApp(null);
        // The first 600 silent ticks pass and the 601st reports failure.
        for (int i = 0; i < 600; i++) {
            assertTrue(app.checkNetwork(null));
        }
        assertFalse(app.checkNetwork(null));
        assertTrue(GameState2.reconnecting);
        assertEquals(0, GameState2.frameCount);
        // While reconnecting, the watchdog only waits for the relogin.
        assertFalse(app.checkNetwork(null));
    }

    @Test
    public void anUnansweredKeepAliveRaisesErrorTwoDuringPlay() {
        MainApp app = new MainApp(null);
        BaseApp.setInstance(app);
        GameTable table = new GameTable(3) {
            public boolean isPlaying() {
                return true;
            }
        };
        // With no keep-alive pending, the first 100 ticks only count.
        for (int i = 0; i < 100; i++) {
            assertTrue(app.checkNetwork(table));
        }
        assertFalse(GameState2.keepAliveSent);
        // Tick 100 sends the keep-alive; nothing comes back until tick 200.
        for (int i = 100; i < 200; i++) {
            assertTrue(app.checkNetwork(table));
        }
        assertTrue(GameState2.keepAliveSent);
        // The 201st tick finds the keep-alive still unanswered, starts the reconnect and clears
        // the pending flag.
        assertFalse(app.checkNetwork(table));
        assertTrue(GameState2.reconnecting);
        assertFalse(GameState2.keepAliveSent);
    }
}
