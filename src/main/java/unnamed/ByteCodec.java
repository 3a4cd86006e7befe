package unnamed;

import java.io.EOFException;
import java.io.IOException;

public class ByteCodec {

    public static int idCounter = 20100;
    public static int pingSerial = 0;

    public static int nextId() {
        return ++idCounter;
    }

    public static ItemSlot2 readRecord(ByteReader r) {
        long serialId;
        String itemName;
        byte rarity;
        short type;
        short iconId;
        int count;
        int price;
        int timestamp;
        short level;
        short rank;
        short slot;
        try {
            serialId = (long) r.readInt() & 4294967295L;
            itemName = readString(r, r.readShort());
            rarity = r.readByte();
            type = r.readShort();
            iconId = r.readShort();
            // Raw icon ids not divisible by 3 are mapped above 86, others divided down and capped
            if (iconId % 3 != 0) {
                iconId = (short) ((short) (iconId / 3) + 86);
            } else {
                iconId = (short) (iconId / 3);
                if (iconId >= 100) {
                    iconId = 0;
                }
            }
            count = r.readInt();
            price = r.readInt();
            timestamp = r.readInt();
            level = r.readShort();
            rank = (short) r.readUnsignedByte();
            slot = (short) r.readUnsignedByte();
            r.readUnsignedByte();
        } catch (IOException e) {
            return null;
        }
        return new ItemSlot2(serialId, itemName, rarity, type, iconId, count, price, timestamp, level, rank, slot);
    }

    public static String readString(ByteReader r, short len) throws EOFException {
        short count = len;
        if (count <= 0) {
            return "";
        }
        byte[] raw = new byte[count];
        for (int i = 0; i < count; ++i) {
            raw[i] = r.readByte();
        }
        StringBuffer sb = new StringBuffer();
        char[] chars = new char[count / 2];
        readChars(raw, 0, chars, raw.length / 2);
        for (int i = 0; i < chars.length; ++i) {
            if (chars[i] == '\u0000') continue;
            sb.append(chars[i]);
        }
        return sb.toString();
    }

    public static void writeShort(byte[] dst, int offset, short value) {
        dst[offset] = (byte) (value >> 8);
        dst[offset + 1] = (byte) value;
    }

    public static void writeChars(byte[] dst, int offset, char[] src, int srcOffset, int count) {
        for (int i = 0; i < count; ++i) {
            ByteCodec.writeShort(dst, i * 2 + offset, (short) src[i + srcOffset]);
        }
    }

    // Big-endian unsigned pair; 42 when the offset is out of range
    public static short readShort(byte[] src, int offset) {
        long hi = 0L;
        long lo = 0L;
        try {
            hi = src[offset] >= 0 ? (long) src[offset] : 256L + (long) src[offset];
            hi <<= 8;
            lo = src[offset + 1] >= 0 ? (long) src[offset + 1] : 256L + (long) src[offset + 1];
        } catch (Exception e) {
            return 42;
        }
        short result = (short) (hi + lo);
        return result;
    }

    // Little-endian unsigned pair; 42 when the offset is out of range
    public static short readShortSwapped(byte[] src, int offset) {
        long hi = 0L;
        long lo = 0L;
        try {
            hi = src[offset + 1] >= 0 ? (long) src[offset + 1] : 256L + (long) src[offset + 1];
            hi <<= 8;
            lo = src[offset] >= 0 ? (long) src[offset] : 256L + (long) src[offset];
        } catch (Exception e) {
            return 42;
        }
        short result = (short) (hi + lo);
        return result;
    }

    // Decodes UTF-16 text, honouring a leading byte order mark (FE FF = -257 big-endian, FF FE = -2
    // little-endian)
    public static void readChars(byte[] src, int offset, char[] dst, int count) {
        try {
            short bom = ByteCodec.readShort(src, offset);
            if (bom == -257) {
                for (int i = 1; i < count; ++i) {
                    dst[i - 1] = (char) ByteCodec.readShort(src, offset + i * 2);
                }
            } else if (bom == -2) {
                for (int i = 1; i < count; ++i) {
                    dst[i - 1] = (char) ByteCodec.readShortSwapped(src, offset + i * 2);
                }
            } else {
                for (int i = 0; i < count; ++i) {
                    dst[i] = (char) ByteCodec.readShortSwapped(src, offset + i * 2);
                }
            }
            if (count > 1) {
                dst[count - 1] = '\u0000';
            }
        } catch (Exception e) {
            for (int i = 0; i < count; ++i) {
                dst[i] = '*';
            }
        }
    }
}
