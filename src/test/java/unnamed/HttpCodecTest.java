/*
 * Checks the tagged binary codec, URL resolution, the INI-style config parser and the MD5 digest,
 * each on fixed inputs with no emulator or network. The two codec tests write with DataWriter2 and
 * read back through DataBuffer, so each value must come out under the same tag it went in with.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class HttpCodecTest {
    /**
     * Renders bytes as lowercase hex, two digits per byte: masking with 0xFF drops the sign and
     * OR-ing 0x100 forces three hex digits, of which substring(1) keeps the last two, so 0x07
     * gives "107" then "07" and -1 gives "1ff" then "ff".
     */
    private static String hex(byte[] bytes) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            out.append(Integer.toHexString((bytes[i] & 0xFF) | 0x100).substring(1));
        }
        return out.toString();
    }

    @Test
    public void reportRequestRoundTripsThroughTheTaggedCodec() throws Exception {
        SaveState state = new SaveState();
        state.code = 11;
        state.payload = new byte[] { 1, 2, 3 };
        ReportRequest request = new ReportRequest();
        request.clientType = 300;
        request.clientVersion = 10700;
        request.protocol = 1;
        request.deviceId = "device";
        request.uuid = "0000000";
        request.deviceModel = "pkg";
        request.signature = "a_b";
        // Set above 32 bits on purpose: the assertion below expects 0x100000005 to read back as 5,
        // the low 32 bits only.
        request.accountId = 0x100000005L;
        request.sequence = 69;
        request.records.addElement(state);
        DataWriter2 writer = new DataWriter2();
        request.write(writer);

        ReportRequest read = new ReportRequest();
        read.read(new DataBuffer(writer.toByteArray()));
        assertEquals(300, read.clientType);
        assertEquals(10700, read.clientVersion);
        assertEquals("device", read.deviceId);
        assertEquals("a_b", read.signature);
        assertEquals(5, read.accountId);
        assertEquals(69, read.sequence);
        SaveState readState = (SaveState) read.records.elementAt(0);
        assertEquals(11, readState.code);
        assertArrayEquals(state.payload, readState.payload);
    }

    @Test
    public void replyEnvelopeSkipsUnknownFieldsAndRefusesAMissingRequiredOne() throws Exception {
        // The top level carries fields 0 to 3; field 2 is the size read back below, and the entry
        // with code 9 and payload {7} is written between the tag bytes 10 and 11.
        DataWriter2 writer = new DataWriter2();
        writer.write((short) 1, 0);
        writer.write(0, 1);
        writer.write(100000, 2);
        writer.writeTag((byte) 9, 3);
        writer.write(1, 0);
        writer.writeTag((byte) 10, 0);
        writer.write((short) 9, 0);
        writer.write(0, 1);
        writer.write(new byte[] { 7 }, 2);
        // A field SyncData does not read: the entry still parses, so the reader passes over it and
        // stops at the closing tag.
        writer.write("a later field", 3);
        writer.writeTag((byte) 11, 0);
        SaveRecord reply = new SaveRecord();
        reply.read(new DataBuffer(writer.toByteArray()));
        assertEquals(100000, reply.size);
        SyncData entry = (SyncData) reply.entries.elementAt(0);
        assertEquals(9, entry.code);
        assertArrayEquals(new byte[] { 7 }, entry.payload);

        // Tag 4 is absent at the top level; when the field is not required, read returns the
        // default passed in, here 5.
        assertEquals(5, new DataBuffer(writer.toByteArray()).read(5, 4, false));
        try {
            // The same absent tag marked as required must throw GameException instead of yielding
            // a default.
            new DataBuffer(writer.toByteArray()).readInt(4, true);
            fail("a required field that is not there must be refused");
        } catch (GameException expected) {
        }
    }

    @Test
    public void redirectLocationIsResolvedAgainstTheRequestUrl() {
        String base = "http://127.0.0.1:8080/hall/list.do?x=1";
        // A bare name replaces the last path segment and drops the query, a leading slash resolves
        // from the host root, and a full URL is kept unchanged.
        assertEquals("http://127.0.0.1:8080/hall/next.do", UrlUtil.resolveUrl("next.do", UrlUtil.detectScheme("next.do"), base));
        assertEquals("http://127.0.0.1:8080/top.do", UrlUtil.resolveUrl("/top.do", UrlUtil.detectScheme("/top.do"), base));
        assertEquals("http://other/x", UrlUtil.resolveUrl("http://other/x", UrlUtil.detectScheme("http://other/x"), base));
    }

    @Test
    public void taskIniTextIsParsedIntoSections() throws Exception {
        // Mixes CRLF and LF line ends; ConfigNum comes before any section, [Main] has no keys and
        // is not among the two entries, and "Desc=" must give an empty string, not null.
        String text = "ConfigNum=2\r\n[Main]\r\n[Task1]\r\nID=7\r\nDesc=\r\n[Task2]\nID=8";
        ConfigureList list = new ConfigParser().parse(text.getBytes("UTF-8"));
        assertEquals(2, list.configNum);
        assertEquals(2, list.entries.size());
        PropertyBag first = (PropertyBag) list.entries.elementAt(0);
        assertEquals("Task1", first.name);
        assertEquals("7", first.properties.get("ID"));
        assertEquals("", first.properties.get("Desc"));
        assertEquals("8", ((PropertyBag) list.entries.elementAt(1)).properties.get("ID"));
    }

    @Test
    public void md5OfKnownInputs() {
        // Digests of the empty string, "abc" and an 80-character input spanning more than one
        // 64-byte block.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", hex(Md5.digest("")));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(Md5.digest("abc")));
        String longer = "12345678901234567890123456789012345678901234567890123456789012345678901234567890";
        assertEquals("57edf4a22be3c955ac49da2e2107b67a", hex(Md5.digest(longer)));
        // The String and byte[] overloads must agree, and a 16-byte digest can be fed back in.
        assertArrayEquals(Md5.digest("abc"), Md5.digest("abc".getBytes()));
        assertTrue(Md5.digest(Md5.digest("abc")).length == 16);
    }
}
