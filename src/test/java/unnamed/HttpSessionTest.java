package unnamed;

import static org.junit.Assert.assertArrayEquals;

import java.util.Vector;

import org.junit.Test;

public class HttpSessionTest {
    private static HttpRequest phrasesRequest() {
        return new HttpRequest(OffsetUtil.subtractOffset((short) 509), "http://127.0.0.1/hall", new byte[] { 1 }, null);
    }

    @Test
    public void aReplyIsDecodedAndHandedOnAsItsCommandAndAFailureIsSkipped() throws Exception {
        Emulator.start();
        Emulator.waitFor(LoginScreen.class, 15000);
        // the start-up's own phrases (509) arrive first
        for (int i = 0; i < 100 && GameTable.sharedLabels == null; i++) {
            Thread.sleep(50);
        }
        GameConfig session = new GameConfig(0, 4);

        DataWriter2 phrases = new DataWriter2();
        Vector list = new Vector();
        list.addElement("one");
        list.addElement("two");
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
        session.onMove(phrasesRequest(), response);
        session.processNextPair();
        assertArrayEquals(new String[] { "one", "two" }, GameTable.sharedLabels);

        HttpRequest failure = new HttpRequest((String) null, (byte[]) null, (BoardListener) null);
        failure.contentLength = 16777216;
        session.onRetract(phrasesRequest(), failure);
        session.processNextPair();
        assertArrayEquals("a failure reaches no handler as a success", new String[] { "one", "two" }, GameTable.sharedLabels);
    }
}
