package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Writer of the tagged encoding that DataBuffer reads. Each field starts with a head byte
 * tag << 4 | type (tags from 15 on: 0xF0 | type, then the tag as a byte). Types: 0 byte, 1 short,
 * 2 int, 3 long, 6 string with a 1-byte length, 7 string with a 4-byte length, 8 map, 9 list,
 * 10 struct begin, 11 struct end, 12 zero, 13 byte array (its length as an int at tag 0, then the
 * bytes). Integers go in the smallest type that
 * holds them; a list or map carries its count as an int at tag 0, then its elements (a map's keys
 * at tag 0, its values at tag 1).
 */
public class DataWriter2 {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public void writeTag(byte type, int tag) {
        if (tag < 15) {
            this.out.write(tag << 4 | type);
        } else {
            this.out.write(0xF0 | type);
            this.out.write(tag);
        }
    }

    private void writeRaw(long value, int bytes) {
        for (int shift = (bytes - 1) * 8; shift >= 0; shift -= 8) {
            this.out.write((int) (value >> shift) & 0xFF);
        }
    }

    public void write(byte value, int tag) {
        if (value == 0) {
            this.writeTag((byte) 12, tag);
        } else {
            this.writeTag((byte) 0, tag);
            this.out.write(value);
        }
    }

    public void write(short value, int tag) {
        if (value >= -128 && value <= 127) {
            this.write((byte) value, tag);
        } else {
            this.writeTag((byte) 1, tag);
            this.writeRaw(value, 2);
        }
    }

    public void write(int value, int tag) {
        if (value >= -32768 && value <= 32767) {
            this.write((short) value, tag);
        } else {
            this.writeTag((byte) 2, tag);
            this.writeRaw(value, 4);
        }
    }

    public void write(long value, int tag) {
        if (value >= -2147483648L && value <= 2147483647L) {
            this.write((int) value, tag);
        } else {
            this.writeTag((byte) 3, tag);
            this.writeRaw(value, 8);
        }
    }

    public void write(String value, int tag) {
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (Exception e) {
            bytes = value.getBytes();
        }
        if (bytes.length > 255) {
            this.writeTag((byte) 7, tag);
            this.writeRaw(bytes.length, 4);
        } else {
            this.writeTag((byte) 6, tag);
            this.out.write(bytes.length);
        }
        this.out.write(bytes, 0, bytes.length);
    }

    public void write(byte[] value, int tag) {
        this.writeTag((byte) 13, tag);
        this.write(value.length, 0);
        this.out.write(value, 0, value.length);
    }

    public void write(Vector value, int tag) throws IOException {
        this.writeTag((byte) 9, tag);
        this.write(value.size(), 0);
        for (int i = 0; i < value.size(); i++) {
            this.writeObject(value.elementAt(i), 0);
        }
    }

    public void write(Hashtable value, int tag) throws IOException {
        this.writeTag((byte) 8, tag);
        this.write(value.size(), 0);
        for (Enumeration keys = value.keys(); keys.hasMoreElements();) {
            Object key = keys.nextElement();
            this.writeObject(key, 0);
            this.writeObject(value.get(key), 1);
        }
    }

    /**
     * A Message goes in as a struct; other values by their wrapper type.
     */
    public void writeObject(Object value, int tag) throws IOException {
        if (value instanceof Byte) {
            this.write(((Byte) value).byteValue(), tag);
        } else if (value instanceof Short) {
            this.write(((Short) value).shortValue(), tag);
        } else if (value instanceof Integer) {
            this.write(((Integer) value).intValue(), tag);
        } else if (value instanceof Long) {
            this.write(((Long) value).longValue(), tag);
        } else if (value instanceof String) {
            this.write((String) value, tag);
        } else if (value instanceof byte[]) {
            this.write((byte[]) value, tag);
        } else if (value instanceof Vector) {
            this.write((Vector) value, tag);
        } else if (value instanceof Hashtable) {
            this.write((Hashtable) value, tag);
        } else if (value instanceof Message) {
            this.writeTag((byte) 10, tag);
            ((Message) value).write(this);
            this.writeTag((byte) 11, 0);
        } else {
            throw new GameException("write object error: unsupport type " + value);
        }
    }

    public byte[] toByteArray() {
        return this.out.toByteArray();
    }
}
