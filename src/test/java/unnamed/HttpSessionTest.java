/*
 * Drives the HTTP layer in two ways: a hand-built reply pushed through a GameConfig session, and
 * real requests through an HttpCommunicator to a local socket server. In the first test a
 * SaveRecord holding one SyncData entry is encoded, attached to a response, and then passed to
 * onSuccess and processNextPair; the chat phrases it sets show the entry reached the handler for
 * its code. In the second test a loopback server plays the gateway: it records each request head
 * and answers with an empty 200 response, while the direct target is a port nobody listens on.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.Test;

public class HttpSessionTest {
    /**
     * Uses the same code derived from 509 as the reply entry below, so the request and the reply
     * belong to one command.
     */
    private static HttpRequest phrasesRequest() {
        return new HttpRequest(OffsetUtil.subtractOffset((short) 509), "http://127.0.0.1/hall", new byte[] { 1 }, null);
    }

    @Test
    public void aReplyIsDecodedAndHandedOnAsItsCommandAndAFailureIsSkipped() throws Exception {
        Emulator.start();
        Emulator.waitFor(LoginScreen.class, 15000);
        // the start-up's own phrases (509) arrive first
        for (int i = 0; i < 100 && GameTable.chatPhrases == null; i++) {
            Thread.sleep(50);
        }
        GameConfig session = new GameConfig(0, 4);

        DataWriter2 phrases = new DataWriter2();
        Vector list = new Vector();
        list.addElement("one");
        list.addElement("two");
        // Field 0 carries the phrase list and field 1 an extra int.
        phrases.write(list, 0);
        phrases.write(7, 1);
        SyncData entry = new SyncData();
        entry.code = OffsetUtil.subtractOffset((short) 509);
        entry.payload = phrases.toByteArray();
        SaveRecord reply = new SaveRecord();
        reply.entries.addElement(entry);
        DataWriter2 body = new DataWriter2();
        reply.write(body);
        HttpRequest response = new HttpRequest((String) null, (byte[]) null, (BoardListener) null);
        response.setBody(body.toByteArray());
        // The chat phrases are checked only after processNextPair, which handles the pair passed
        // to onSuccess.
        session.onSuccess(phrasesRequest(), response);
        session.processNextPair();
        assertArrayEquals(new String[] { "one", "two" }, GameTable.chatPhrases);

        HttpRequest failure = new HttpRequest((String) null, (byte[]) null, (BoardListener) null);
        failure.responseCode = 16777216;
        // The failure goes through the same processNextPair step; the phrases stay as the success
        // left them.
        session.onFailure(phrasesRequest(), failure);
        session.processNextPair();
        assertArrayEquals("a failure reaches no handler as a success", new String[] { "one", "two" }, GameTable.chatPhrases);
    }

    /** Sends the request and waits for its end; true on success. */
    private static boolean send(HttpCommunicator http, String url) throws Exception {
        // Each listener callback appends one Boolean; the identity test with Boolean.TRUE below
        // works because the listener stores that same constant.
        final Vector ends = new Vector();
        http.submit(new HttpRequest(url, null, new BoardListener() {
            public void onSuccess(HttpRequest from, HttpRequest to) {
                ends.addElement(Boolean.TRUE);
            }

            public void onFailure(HttpRequest from, HttpRequest to) {
                ends.addElement(Boolean.FALSE);
            }

            public boolean onProgress(HttpRequest from, HttpRequest to, int side) {
                return true;
            }
        }));
        Emulator.until("the request ends", 10000, new Emulator.Check() {
            public boolean done() {
                return !ends.isEmpty();
            }
        });
        return ends.elementAt(0) == Boolean.TRUE;
    }

    @Test
    public void aSecureUrlGoesThroughTheGatewayToItsOwnHostAndPath() throws Exception {
        // Port 0 picks a free port. The thread keeps accepting until gateway.close() in the
        // finally block makes accept throw, and that ends the loop.
        final ServerSocket gateway = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        final Vector heads = new Vector();
        new Thread() {
            public void run() {
                try {
                    while (true) {
                        Socket peer = gateway.accept();
                        BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream()));
                        String head = "";
                        // Reads header lines up to the blank line that ends the head and
                        // lowercases them, so the checks below use lowercase names and method.
                        for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
                            head += line.toLowerCase() + "\n";
                        }
                        heads.addElement(head);
                        peer.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
                        peer.close();
                    }
                } catch (Exception closed) {
                }
            }
        }.start();
        // Takes a free port and closes it at once, so a direct connection to this host is refused.
        ServerSocket nobody = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String host = "127.0.0.1:" + nobody.getLocalPort();
        nobody.close();
        HttpCommunicator http = new HttpCommunicator(0, 4);
        // Set before start(), so the gateway address is in place when the first request runs.
        http.gateway = "127.0.0.1:" + gateway.getLocalPort();
        http.start();
        try {
            // the direct try fails and the gateway, which answers, is kept for the next request
            assertTrue(send(http, "http://" + host + "/first"));
            assertTrue(send(http, "https://" + host + "/second"));
            // Index 1 is the https request: its head must name only the path, and its real host
            // goes in the x-online-host header.
            String head = (String) heads.elementAt(1);
            assertTrue(head, head.startsWith("get /second "));
            assertTrue(head, head.indexOf("x-online-host: " + host + "\n") >= 0);
            // Exactly two heads means each request reached the gateway once.
            assertEquals(2, heads.size());
        } finally {
            http.dispose();
            gateway.close();
        }
    }
}
