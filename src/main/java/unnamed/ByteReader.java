/*
 * Wraps one received byte array with a cursor that each reader advances by the width it consumed,
 * and only after need() confirms enough bytes remain, so a short frame throws EOFException and
 * leaves pos unchanged. markPosition and resetPosition let a handler read ahead and rewind to a
 * saved offset. The sub-command and serial are set through the setters and read back by handlers;
 * they play no part in parsing the bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Reader over one received frame. Values are big-endian except the *LE readers. The frame's
 * sub-command and serial are kept beside the data for the handlers that need them. Reading past
 * the end throws EOFException.
 */
public class ByteReader {
    private byte[] data;
    private int pos;
    private int markPos;
    private short subCmd;
    private int serial;

    public ByteReader(byte[] data) {
        this.data = data;
        this.pos = 0;
        this.markPos = 0;
    }

    /**
     * Rejects negative counts as well as counts that run past the end: with pos 6 in an 8-byte
     * frame, need(2) passes and need(3) throws.
     */
    private void need(int n) throws EOFException {
        if (n < 0 || pos + n > data.length) {
            throw new EOFException();
        }
    }

    public byte readByte() throws EOFException {
        need(1);
        return data[pos++];
    }

    public int readUnsignedByte() throws EOFException {
        return readByte() & 0xFF;
    }

    public short readShort() throws EOFException {
        need(2);
        // High byte first: bytes 0x01, 0x02 give 0x0102 = 258; the cast to short makes results of
        // 0x8000 and above negative.
        int v = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
        pos += 2;
        return (short) v;
    }

    public int readInt() throws EOFException {
        need(4);
        int v = ((data[pos] & 0xFF) << 24) | ((data[pos + 1] & 0xFF) << 16)
                | ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
        pos += 4;
        return v;
    }

    public long readLong() throws EOFException {
        // Each half is masked to its unsigned 32 bits so that a negative low int does not
        // sign-extend over the high half when the two are ORed.
        long hi = readInt() & 0xFFFFFFFFL;
        long lo = readInt() & 0xFFFFFFFFL;
        return (hi << 32) | lo;
    }

    public short readShortLE() throws EOFException {
        need(2);
        // Low byte first: bytes 0x01, 0x02 give 0x0201 = 513.
        int v = (data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8);
        pos += 2;
        return (short) v;
    }

    public int readIntLE() throws EOFException {
        need(4);
        int v = (data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8)
                | ((data[pos + 2] & 0xFF) << 16) | ((data[pos + 3] & 0xFF) << 24);
        pos += 4;
        return v;
    }

    // One field of an in-game payload: a little-endian int, as in the other games' bodies
    public int readNumber() throws EOFException {
        return readIntLE();
    }

    // u16 length, then that many bytes of modified UTF-8, as DataInputStream.readUTF
    public String readUTF() throws EOFException {
        // The length is peeked without consuming it, and need(2 + len) checks that the whole
        // string is present, so a failure leaves pos where it was.
        need(2);
        int len = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
        need(2 + len);
        String s;
        try {
            // The decoder is given the length prefix as well, because DataInputStream.readUTF
            // reads the prefix itself; malformed UTF-8 raises IOException, which becomes
            // EOFException.
            s = new DataInputStream(new ByteArrayInputStream(data, pos, 2 + len)).readUTF();
        } catch (IOException e) {
            throw new EOFException();
        }
        pos += 2 + len;
        return s;
    }

    public void readBytes(byte[] dst) throws EOFException {
        readBytesRange(dst, 0, dst.length);
    }

    public void readBytesRange(byte[] dst, int offset, int len) throws EOFException {
        need(len);
        System.arraycopy(data, pos, dst, offset, len);
        pos += len;
    }

    public void skipBytes(long n) throws EOFException {
        // A negative count throws through need instead of moving the cursor back.
        need((int) n);
        pos += (int) n;
    }

    public int available() {
        return data.length - pos;
    }

    public void markPosition() {
        // Only one mark is kept; a second markPosition replaces it, and resetPosition before any
        // mark returns to 0, because markPos starts there.
        markPos = pos;
    }

    public void resetPosition() {
        pos = markPos;
    }

    public void setSubCmd(short subCmd) {
        this.subCmd = subCmd;
    }

    // The frame's sub-command
    public short getSubCmd() {
        return subCmd;
    }

    public void setSerial(int serial) {
        this.serial = serial;
    }

    // The frame's serial
    public int getSerial() {
        return serial;
    }
}
