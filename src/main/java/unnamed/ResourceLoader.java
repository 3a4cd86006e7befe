package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Resources of the jar and the record stores.
 *
 * A pack (.pak) starts like a DataFile: s4, u1, u1, then u1 version, u1 flags, UTF title, u1, u1
 * table count. Each table is an s2 count of records, each record a u2 length (0xFFFF: an s4
 * length follows) and its bytes. An id is the position of its record in the table. Table 0 holds
 * the images; table 1 of /local.pak holds the texts, UTF-8.
 */
public class ResourceLoader {
    private static final String textPack = "/local.pak";

    /**
     * Null when the resource is missing.
     */
    public static InputStream openResource(String path) {
        return ResourceLoader.class.getResourceAsStream(path);
    }

    /**
     * The records of the given table of a pack, in the order of ids. A record that is missing or
     * could not be read is null.
     */
    public static byte[][] readEntries(int[] ids, String pak, int table) {
        byte[][] entries = new byte[ids.length][];
        InputStream in = openResource(pak);
        if (in == null) {
            return entries;
        }
        DataInputStream stream = new DataInputStream(in);
        try {
            stream.readInt();
            stream.readByte();
            stream.readByte();
            stream.readByte();
            stream.readByte();
            stream.readUTF();
            stream.readByte();
            int tableCount = stream.readByte();
            for (int t = 0; t < tableCount && t <= table; t++) {
                int count = stream.readShort();
                for (int index = 0; index < count; index++) {
                    int length = stream.readUnsignedShort();
                    if (length == 0xffff) {
                        length = stream.readInt();
                    }
                    boolean wanted = false;
                    if (t == table) {
                        for (int i = 0; i < ids.length; i++) {
                            if (ids[i] == index) {
                                if (!wanted) {
                                    entries[i] = new byte[length];
                                    stream.readFully(entries[i]);
                                    wanted = true;
                                } else {
                                    entries[i] = entries[findId(ids, index)];
                                }
                            }
                        }
                    }
                    if (!wanted) {
                        stream.skipBytes(length);
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
        return entries;
    }

    private static int findId(int[] ids, int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Images of table 0 in the order of ids; one that cannot be read is null.
     */
    public static Image[] loadImages(int[] ids, String pak) {
        byte[][] data = readEntries(ids, pak, 0);
        Image[] images = new Image[ids.length];
        for (int i = 0; i < ids.length; i++) {
            if (data[i] != null) {
                try {
                    images[i] = Image.createImage(data[i], 0, data[i].length);
                } catch (Exception e) {
                }
            }
        }
        return images;
    }

    public static AnimatedSprite[] loadSprites(int[] ids, String pak) {
        Image[] images = loadImages(ids, pak);
        AnimatedSprite[] sprites = new AnimatedSprite[images.length];
        for (int i = 0; i < images.length; i++) {
            sprites[i] = new AnimatedSprite(images[i]);
        }
        return sprites;
    }

    public static String getString(int id) {
        return loadStrings(new int[] {id})[0];
    }

    /**
     * A text that cannot be read is "".
     */
    public static String[] loadStrings(int[] ids) {
        byte[][] data = readEntries(ids, textPack, 1);
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            texts[i] = "";
            if (data[i] != null) {
                try {
                    texts[i] = new String(data[i], "UTF-8");
                } catch (Exception e) {
                }
            }
        }
        return texts;
    }

    /**
     * Replaces the whole store by the records; a null record is stored empty.
     */
    public static void saveRecords(String name, byte[][] records) {
        RecordStore store = null;
        try {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
            }
            store = RecordStore.openRecordStore(name, true);
            for (int i = 0; i < records.length; i++) {
                byte[] record = records[i];
                store.addRecord(record, 0, record == null ? 0 : record.length);
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
    }

    /**
     * All records of the store in order, or null when it is missing or empty.
     */
    public static byte[][] loadRecords(String name) {
        RecordStore store = null;
        byte[][] records = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            int count = store.getNumRecords();
            if (count > 0) {
                byte[][] read = new byte[count][];
                for (int i = 0; i < count; i++) {
                    read[i] = store.getRecord(i + 1);
                }
                records = read;
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
        return records;
    }

    /**
     * Replaces the store by one record of len bytes of data from off.
     */
    public static boolean writeRecord(String name, byte[] data, int off, int len) {
        RecordStore store = null;
        try {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
            }
            store = RecordStore.openRecordStore(name, true);
            store.addRecord(data, off, len);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            closeStore(store);
        }
    }

    private static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    public static Object readArray(DataInputStream in, int count, int type) throws IOException {
        return DataFile.readArray(in, count, type);
    }

    /**
     * The mirror of readArray: a count of zero or less writes the array's length as a u2 first.
     */
    public static void writeArray(DataOutputStream out, Object array, int count, int type) throws IOException {
        int length = 0;
        switch (type) {
            case 0: length = ((String[]) array).length; break;
            case 1: length = ((int[]) array).length; break;
            case 2: length = ((short[]) array).length; break;
            case 3: length = ((byte[]) array).length; break;
        }
        if (count <= 0) {
            count = length;
            if (type == 3 && count >= 0xffff) {
                out.writeShort(0xffff);
                out.writeInt(count);
            } else {
                out.writeShort(count);
            }
        }
        for (int i = 0; i < count; i++) {
            switch (type) {
                case 0: out.writeUTF(((String[]) array)[i]); break;
                case 1: out.writeInt(((int[]) array)[i]); break;
                case 2: out.writeShort(((short[]) array)[i]); break;
            }
        }
        if (type == 3) {
            out.write((byte[]) array, 0, count);
        }
    }
}
