/*
 * Checks ResourceLoader's reading of pack entries and strings, its record-store round trips and
 * its typed array serialization. It also checks DataFile's on-demand images and
 * ResourceDownloader's handling of an index reply. The in-memory record stores and class-path
 * resources come from ScreensTest.device, set up once for the class. The record-store test uses
 * store names of its own, so it starts from stores that don't exist yet.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.SequenceInputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceTest {

    @BeforeClass
    public static void recordStores() throws Exception {
        ScreensTest.device();
    }

    /**
     * In a PNG, bytes 16 to 19 hold the IHDR width as a big-endian integer, after the 8-byte
     * signature and the chunk's length and type. Signum 1 makes BigInteger read those bytes as
     * unsigned.
     */
    private static int pngWidth(byte[] png) {
        return new java.math.BigInteger(1, new byte[] {png[16], png[17], png[18], png[19]}).intValue();
    }

    @Test
    public void packEntriesAreFoundByPosition() {
        // Asking twice for entry 24 yields the same image both times. Entry 99 gives null instead
        // of failing, and so does every entry of a missing pack.
        byte[][] entries = ResourceLoader.readEntries(new int[] {24, 32, 24, 99}, "/comm.pak", 0);
        assertEquals(144, pngWidth(entries[0]));
        assertEquals(60, pngWidth(entries[1]));
        assertEquals(144, pngWidth(entries[2]));
        assertNull(entries[3]);
        assertNull(ResourceLoader.readEntries(new int[] {0}, "/missing.pak", 0)[0]);
        assertEquals("Text 35", ResourceLoader.getString(35));
        // A string index with no text yields "", not null.
        assertArrayEquals(new String[] {"Text 34", ""}, ResourceLoader.loadStrings(new int[] {34, 99}));
    }

    @Test
    public void animationPackLoadsItsClipsAndImages() {
        DataFile pack = DataFile.load("/jceLord_Ani.pak");
        Sprite clip = ((GroupList) pack.getItem(4, 5)).getChild(0);
        assertTrue(clip instanceof Group);
        CachedImage image = ((BitmapWidget) clip.getChild(0).getChild(0)).bitmap.getImageSource();
        // Images stay empty until loadImage fills them for that clip, and resetImage empties them
        // again.
        assertTrue(!image.hasData());
        pack.loadImage(clip);
        assertTrue(image.hasData());
        assertEquals(24, clip.getFrameWidth());
        pack.resetImage(clip);
        assertTrue(!image.hasData());
    }

    @Test
    public void recordStoreIsReplacedWhole() {
        // A store never written reads as null.
        assertNull(ResourceLoader.loadRecords("ResourceTestStore"));
        // The null record in the middle still keeps its slot, so three records come back.
        ResourceLoader.saveRecords("ResourceTestStore", new byte[][] {{1, 2}, null, {3}});
        byte[][] read = ResourceLoader.loadRecords("ResourceTestStore");
        assertEquals(3, read.length);
        assertArrayEquals(new byte[] {1, 2}, read[0]);
        assertArrayEquals(new byte[] {3}, read[2]);
        // Saving again replaces the whole store rather than appending, so only one record remains.
        ResourceLoader.saveRecords("ResourceTestStore", new byte[][] {{4}});
        assertEquals(1, ResourceLoader.loadRecords("ResourceTestStore").length);
        // The last two arguments select a slice, offset 1 and length 2, of {5, 6, 7}, so {6, 7} is
        // stored.
        assertTrue(ResourceLoader.writeRecord("ResourceTestStoreV1_0", new byte[] {5, 6, 7}, 1, 2));
        assertArrayEquals(new byte[][] {{6, 7}}, ResourceLoader.loadRecords("ResourceTestStoreV1_0"));
    }

    @Test
    public void writtenArraysReadBack() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The final argument picks the element type: 2 for short, 1 for int, 0 for String and 3
        // for byte. readArray needs the same code to give back an array of that type.
        ResourceLoader.writeArray(out, new short[] {7, -2}, -1, 2);
        ResourceLoader.writeArray(out, new int[] {100000}, -1, 1);
        ResourceLoader.writeArray(out, new String[] {"a", "bc"}, -1, 0);
        ResourceLoader.writeArray(out, new byte[] {9, 8}, -1, 3);
        byte[] written = bytes.toByteArray();
        // the last array comes in two reads, as from a network stream
        DataInputStream in = new DataInputStream(new SequenceInputStream(new ByteArrayInputStream(written, 0, written.length - 1),
                new ByteArrayInputStream(written, written.length - 1, 1)));
        assertArrayEquals(new short[] {7, -2}, (short[]) ResourceLoader.readArray(in, -1, 2));
        assertArrayEquals(new int[] {100000}, (int[]) ResourceLoader.readArray(in, -1, 1));
        assertArrayEquals(new String[] {"a", "bc"}, (String[]) ResourceLoader.readArray(in, -1, 0));
        assertArrayEquals(new byte[] {9, 8}, (byte[]) ResourceLoader.readArray(in, -1, 3));
    }

    @Test
    public void anIndexOfFourSlotsIsPublishedByName() throws Exception {
        // The index is built as four entries with DataWriter2 and handed over as the payload of a
        // SyncData reply. Looking up "3.png" then gives that entry's URL and version.
        ResourceDownloader.setup(new int[] {1, 2, 3, 4}, new String[] {"3.png"}, null);
        Vector entries = new Vector();
        for (int i = 0; i < 4; i++) {
            SaveRecord2 entry = new SaveRecord2();
            entry.downloadUrl = "http://127.0.0.1/res/" + i + ".png";
            entry.name = i + ".png";
            entry.minVersion = 1;
            entry.version = 2;
            entries.addElement(entry);
        }
        DataWriter2 writer = new DataWriter2();
        writer.write(entries, 0);
        SyncData reply = new SyncData();
        reply.payload = writer.toByteArray();
        ResourceDownloader.handleResponse(reply);
        assertTrue(ResourceDownloader.isIndexReady());
        assertEquals("http://127.0.0.1/res/3.png", ResourceDownloader.lookupUrl("3.png"));
        assertEquals(2, ResourceDownloader.lookupVersion("3.png"));
    }
}
