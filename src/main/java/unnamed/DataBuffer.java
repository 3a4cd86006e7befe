/*
 * Each field starts with a head byte whose low nibble is the type and whose high nibble is the
 * tag; a tag nibble of 15 means the real tag is in the next byte. Lookups walk forward through
 * hasField, skipping lower-tag fields with skipValue, and pos never moves back, so fields must be
 * requested in rising tag order: asking for a lower tag after a higher one finds nothing. Numbers
 * are big-endian and sign-extended, and type 12 stands for zero with no payload. A struct is a
 * type 10 head followed by fields and a type 11 end mark. readObject recurses through the list,
 * map and struct shapes and hands this same buffer to Message.read.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reader of the tagged encoding that DataWriter2 writes. Fields come in rising tag order; reading
 * a tag skips the fields before it and stops at a higher tag or at the end of the struct. A
 * required field that is missing throws GameException; one that is not required gives the default
 * handed in.
 */
public class DataBuffer {
    private final byte[] data;
    private int pos;

    public DataBuffer(byte[] data) {
        this.data = data;
    }

    /**
     * Returns how many head bytes there are without moving pos: 0x25 is type 5 with tag 2 in one
     * byte, and 0xF2 followed by 0x14 is type 2 with tag 20 in two bytes.
     */
    private int peekHeader(int[] header) {
        if (this.pos >= this.data.length) {
            throw new GameException("buffer end");
        }
        int head = this.data[this.pos] & 0xFF;
        header[0] = head & 0x0F;
        header[1] = head >> 4;
        if (header[1] == 15) {
            header[1] = this.data[this.pos + 1] & 0xFF;
            return 2;
        }
        return 1;
    }

    public void readHeader(int[] header) {
        this.pos += this.peekHeader(header);
    }

    /**
     * Moves to the field with this tag and leaves its head unread; false when it is not there.
     */
    public boolean hasField(int tag) {
        int[] header = new int[2];
        while (this.pos < this.data.length) {
            int length = this.peekHeader(header);
            // An end mark or a higher tag means the field is absent. pos stays on that head, so
            // the next lookup or endStruct still sees it.
            if (header[0] == 11 || header[1] > tag) {
                return false;
            }
            if (header[1] == tag) {
                return true;
            }
            // A lower-tag field is skipped entirely, head and value, before the next head is
            // examined.
            this.pos += length;
            this.skipValue(header[0]);
        }
        return false;
    }

    /**
     * Skips what is left of the current struct, its end mark included.
     */
    public void endStruct() {
        int[] header = new int[2];
        while (true) {
            this.readHeader(header);
            // Nested structs are skipped whole by skipValue case 10, so an inner end mark does not
            // stop the outer walk.
            if (header[0] == 11) {
                return;
            }
            this.skipValue(header[0]);
        }
    }

    private long readRaw(int bytes) {
        if (this.pos + bytes > this.data.length) {
            throw new GameException("buffer end");
        }
        // The first byte is kept signed so the result is sign-extended: bytes 0xFF 0xFE read as 2
        // bytes give -2. Later bytes are masked to stay unsigned.
        long value = this.data[this.pos++];
        for (int i = 1; i < bytes; i++) {
            value = value << 8 | (this.data[this.pos++] & 0xFF);
        }
        return value;
    }

    private void skipValue(int type) {
        switch (type) {
            case 0: this.pos += 1; break;
            case 1: this.pos += 2; break;
            case 2: this.pos += 4; break;
            case 3: this.pos += 8; break;
            // Short string: one unsigned length byte followed by that many bytes.
            case 6: this.pos += 1 + (this.data[this.pos] & 0xFF); break;
            case 7: this.pos += (int) this.readRaw(4); break;
            case 8:
            case 9: {
                // The count is itself a tag 0 int field. A map holds a key field and a value field
                // for each entry, so it skips twice as many fields as it has entries.
                int count = this.readInt(0, true) * (type == 8 ? 2 : 1);
                int[] header = new int[2];
                for (int i = 0; i < count; i++) {
                    this.readHeader(header);
                    this.skipValue(header[0]);
                }
                break;
            }
            case 10: this.endStruct(); break;
            // End marks and zero values carry no payload.
            case 11:
            case 12: break;
            case 13: {
                // Byte array: after the type 13 head comes an int length field with tag 0, then
                // the raw bytes.
                int length = this.readInt(0, true);
                this.pos += length;
                break;
            }
            default: throw new GameException("skipField with invalid type, type value: " + type);
        }
    }

    private boolean find(int tag, boolean required) {
        if (this.hasField(tag)) {
            return true;
        }
        if (required) {
            throw new GameException("require field not exist, tag: " + tag);
        }
        return false;
    }

    /**
     * The default is returned only when the field is absent; a present type 12 field yields 0
     * whatever the default is.
     */
    private long readNumber(long def, int tag, boolean required) {
        if (!this.find(tag, required)) {
            return def;
        }
        int[] header = new int[2];
        this.readHeader(header);
        switch (header[0]) {
            case 12: return 0;
            case 0: return this.readRaw(1);
            case 1: return this.readRaw(2);
            case 2: return this.readRaw(4);
            case 3: return this.readRaw(8);
            default: throw new GameException("type mismatch, tag: " + tag + ", type: " + header[0]);
        }
    }

    public byte read(byte def, int tag, boolean required) {
        // The narrowing cast keeps only the low bits of a wider field, so an int 300 read as a
        // byte gives 44.
        return (byte) this.readNumber(def, tag, required);
    }

    public short read(short def, int tag, boolean required) {
        return (short) this.readNumber(def, tag, required);
    }

    public int read(int def, int tag, boolean required) {
        return (int) this.readNumber(def, tag, required);
    }

    public byte readByte(int tag, boolean required) {
        return this.read((byte) 0, tag, required);
    }

    public short readShort(int tag, boolean required) {
        return this.read((short) 0, tag, required);
    }

    public int readInt(int tag, boolean required) {
        return this.read(0, tag, required);
    }

    public String read(String def, int tag, boolean required) {
        if (!this.find(tag, required)) {
            return def;
        }
        int[] header = new int[2];
        this.readHeader(header);
        int length;
        if (header[0] == 6) {
            // The mask keeps a type 6 length within 0..255.
            length = (int) this.readRaw(1) & 0xFF;
        } else if (header[0] == 7) {
            length = (int) this.readRaw(4);
        } else {
            throw new GameException("type mismatch, tag: " + tag + ", type: " + header[0]);
        }
        String value;
        try {
            // Decodes as UTF-8, and falls back to the platform's default encoding if that decoding
            // throws.
            value = new String(this.data, this.pos, length, "UTF-8");
        } catch (Exception e) {
            value = new String(this.data, this.pos, length);
        }
        this.pos += length;
        return value;
    }

    public String readString(int tag, boolean required) {
        return this.read((String) null, tag, required);
    }

    public byte[] read(byte[] def, int tag, boolean required) {
        if (!this.find(tag, required)) {
            return def;
        }
        int[] header = new int[2];
        this.readHeader(header);
        if (header[0] != 13) {
            throw new GameException("type mismatch, tag: " + tag + ", type: " + header[0]);
        }
        // Same layout as skipValue case 13: an int length field with tag 0, then the bytes.
        int length = this.readInt(0, true);
        byte[] value = new byte[length];
        System.arraycopy(this.data, this.pos, value, 0, length);
        this.pos += length;
        return value;
    }

    /**
     * Reads a value shaped like the template: a Vector whose element 0 is the template of every
     * element, a Hashtable whose one entry is the template of every key and value, a Message read
     * as a struct into a new instance of its class, or a wrapped number, String or byte array.
     */
    public Object readObject(Object template, int tag, boolean required) {
        // Scalar templates go straight to the typed readers, which do their own find, and the
        // template's value serves as the default.
        if (template instanceof Byte) {
            return new Byte(this.read(((Byte) template).byteValue(), tag, required));
        } else if (template instanceof Short) {
            return new Short(this.read(((Short) template).shortValue(), tag, required));
        } else if (template instanceof Integer) {
            return new Integer(this.read(((Integer) template).intValue(), tag, required));
        } else if (template instanceof String) {
            return this.read((String) template, tag, required);
        } else if (template instanceof byte[]) {
            return this.read((byte[]) template, tag, required);
        }
        // An absent container field that is not required gives back the template object itself,
        // not an empty copy.
        if (!this.find(tag, required)) {
            return template;
        }
        int[] header = new int[2];
        this.readHeader(header);
        if (template instanceof Vector && header[0] == 9) {
            // Only element 0 of the template is used, and each element is read as a required tag 0
            // field.
            Object element = ((Vector) template).elementAt(0);
            int count = this.readInt(0, true);
            Vector list = new Vector();
            for (int i = 0; i < count; i++) {
                list.addElement(this.readObject(element, 0, true));
            }
            return list;
        } else if (template instanceof Hashtable && header[0] == 8) {
            Enumeration keys = ((Hashtable) template).keys();
            // The first key in the enumeration and its value form the template. Each entry stores
            // its key at tag 0 and its value at tag 1.
            Object key = keys.nextElement();
            Object value = ((Hashtable) template).get(key);
            int count = this.readInt(0, true);
            Hashtable map = new Hashtable();
            for (int i = 0; i < count; i++) {
                map.put(this.readObject(key, 0, true), this.readObject(value, 1, true));
            }
            return map;
        } else if (template instanceof Message && header[0] == 10) {
            Message message;
            try {
                // Creates the instance with newInstance, so every Message class read this way
                // needs a public no-argument constructor.
                message = (Message) template.getClass().newInstance();
            } catch (Exception e) {
                throw new GameException("read object error: " + e);
            }
            try {
                message.read(this);
            } catch (java.io.EOFException e) {
                throw new GameException("buffer end");
            }
            // After message.read, endStruct skips any fields the message did not read, together
            // with the end mark, leaving pos just past the struct.
            this.endStruct();
            return message;
        }
        // Reached when the shape does not match, for example a Vector template meeting a map
        // field.
        throw new GameException("type mismatch, tag: " + tag + ", type: " + header[0]);
    }
}
