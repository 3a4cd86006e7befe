/*
 * Growable byte buffer for building packets. Bytes are appended through writeByte and writeBytes,
 * which grow the array on overflow. Integers can be written in either byte order, and strings are
 * written as a two-byte big-endian length followed by UTF-8 bytes. Length fields are patched in
 * afterwards: fixHeader writes the total length as an int at offsets 1 to 4, fixLength writes it
 * as a short at offset 0 and writes the length measured from mark into the two bytes at mark, and
 * beginLength/endLength reserve and then fill a short for one section.
 */
package unnamed;

public final class DataWriter {
    protected byte[] buffer;
    protected int length;
    public int mark;
    private int lengthMark;

    public DataWriter() {
        // The array only ever grows from 100 bytes, so the header patches at offsets 0 to 4 always
        // fall inside it.
        this.buffer = new byte[100];
    }

    public void writeByte(int b) {
        int newLen = this.length + 1;
        if (newLen > this.buffer.length) {
            // Capacity doubles, or jumps straight to the needed size if that is larger. Writing
            // one byte at length 100 gives a capacity of 200; writing 300 bytes at length 100
            // gives max(200, 400) = 400.
            int newCap = Math.max(this.buffer.length << 1, newLen);
            byte[] newBuf = new byte[newCap];
            System.arraycopy(this.buffer, 0, newBuf, 0, this.length);
            this.buffer = newBuf;
        }
        this.buffer[this.length] = (byte) b;
        this.length = newLen;
    }

    public void writeBytes(byte[] data) {
        this.writeBytes(data, 0, data.length);
    }

    public void writeBytes(byte[] data, int offset, int count) {
        // The check offset + count < 0 catches int overflow that would otherwise pass the other
        // bounds tests.
        if (offset < 0 || offset > data.length || count < 0 || offset + count > data.length
                || offset + count < 0) {
            throw new IndexOutOfBoundsException();
        }
        if (count == 0) {
            return;
        }
        int newLen = this.length + count;
        if (newLen > this.buffer.length) {
            int newCap = Math.max(this.buffer.length << 1, newLen);
            byte[] newBuf = new byte[newCap];
            System.arraycopy(this.buffer, 0, newBuf, 0, this.length);
            this.buffer = newBuf;
        }
        System.arraycopy(data, offset, this.buffer, this.length, count);
        this.length = newLen;
    }

    public byte[] toByteArray() {
        this.fixHeader();
        // When the capacity exactly equals the length, the internal array itself is returned
        // rather than a copy.
        if (this.buffer.length == this.length) {
            return this.buffer;
        }
        byte[] result = new byte[this.length];
        System.arraycopy(this.buffer, 0, result, 0, this.length);
        return result;
    }

    public void fixHeader() {
        int len = this.length;
        this.buffer[1] = (byte) (len >>> 24 & 0xFF);
        this.buffer[2] = (byte) (len >>> 16 & 0xFF);
        this.buffer[3] = (byte) (len >>> 8 & 0xFF);
        this.buffer[4] = (byte) (len >>> 0 & 0xFF);
    }

    public final void writeShortBE(int b) {
        this.writeByte(b >>> 8 & 0xFF);
        this.writeByte(b >>> 0 & 0xFF);
    }

    public final void writeShortLE(int b) {
        this.writeByte(b >>> 0 & 0xFF);
        this.writeByte(b >>> 8 & 0xFF);
    }

    public final void writeIntBE(int b) {
        this.writeByte(b >>> 24 & 0xFF);
        this.writeByte(b >>> 16 & 0xFF);
        this.writeByte(b >>> 8 & 0xFF);
        this.writeByte(b >>> 0 & 0xFF);
    }

    public final void writeIntLE(int b) {
        this.writeByte(b >>> 0 & 0xFF);
        this.writeByte(b >>> 8 & 0xFF);
        this.writeByte(b >>> 16 & 0xFF);
        this.writeByte(b >>> 24 & 0xFF);
    }

    public final void writeString(String text) {
        if (text == null) {
            this.writeShortBE(0);
            return;
        }
        byte[] d = toUtf8(text);
        if (d != null) {
            // The prefix is the UTF-8 byte count, not the character count; for example, "ab"
            // becomes 00 02 61 62. Null text, or text that yields no bytes, writes 00 00.
            this.writeShortBE(d.length);
            this.writeBytes(d);
        } else {
            this.writeShortBE(0);
        }
    }

    public static byte[] toUtf8(String text) {
        if (text == null) {
            return null;
        }
        byte[] result = null;
        try {
            // Tries "UTF-8" first, then "utf-8", and falls back to the platform default encoding.
            result = text.getBytes("UTF-8");
        } catch (Exception ex) {
            try {
                result = text.getBytes("utf-8");
            } catch (Exception ex2) {
                result = text.getBytes();
            }
        }
        return result;
    }

    public void mark() {
        this.mark = this.length;
    }

    public byte[] toByteArray2() {
        this.fixLength();
        if (this.buffer.length == this.length) {
            return this.buffer;
        }
        byte[] result = new byte[this.length];
        System.arraycopy(this.buffer, 0, result, 0, this.length);
        return result;
    }

    public void fixLength() {
        int len = this.length;
        this.buffer[0] = (byte) (len >>> 8 & 0xFF);
        this.buffer[1] = (byte) (len >>> 0 & 0xFF);
        // The section length starts at mark and counts its own two prefix bytes.
        len = this.length - this.mark;
        this.buffer[this.mark + 0] = (byte) (len >>> 8 & 0xFF);
        this.buffer[this.mark + 1] = (byte) (len >>> 0 & 0xFF);
    }

    /**
     * lengthMark is a single field, so only one section can be open at a time. A second
     * beginLength before endLength loses the first position.
     */
    public void beginLength() {
        this.lengthMark = this.length;
        this.writeShortBE(0);
    }

    public void endLength(boolean countPrefix) {
        // Example: beginLength at length 10, followed by 6 payload bytes, leaves length 18. That
        // gives 8 with countPrefix true, or 6 with it false.
        int len = this.length - this.lengthMark + (countPrefix ? 0 : -2);
        this.buffer[this.lengthMark + 0] = (byte) (len >>> 8 & 0xFF);
        this.buffer[this.lengthMark + 1] = (byte) (len >>> 0 & 0xFF);
    }
}
