/*
 * Holds one user's data as a 32×32 sprite: id, name, numeric stats, a score and an icon image
 * loaded from /gameComm.pak by index. The bean count is kept as a long so a 32-bit value read from
 * a stream is held unsigned. readBeansList fills beans for an array of slots from one stream, in
 * slot order.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class ItemSlot2 extends AnimatedSprite {

    public long userId;
    public String nickname;
    public byte rarity;
    public short seatIndex;
    public int flags;
    public long timestamp;
    public short state;
    public short winRate;
    public short escapeRate;
    public int quantity = 0;
    public int bonusCount = 0;
    /**
     * Stored as a long; setBeansFromInt keeps an int value as unsigned.
     */
    private long beans;
    public short iconId;
    public int score;

    public ItemSlot2(long userId, String nickname, byte rarity, short seatIndex, short iconId, int score, int flags, long timestamp, short state, short winRate, short escapeRate) {
        this.userId = userId;
        this.nickname = nickname;
        this.rarity = rarity;
        this.seatIndex = seatIndex;
        this.flags = flags;
        this.timestamp = timestamp;
        this.state = state;
        this.winRate = winRate;
        this.escapeRate = escapeRate;
        this.setSize(32, 32);
        this.borderColor = -1;
        // An empty or null name falls back to the user id as text.
        if (this.nickname == null || this.nickname.length() == 0) {
            this.nickname = userId + "";
        }
        this.score = score;
        this.setIcon(iconId);
    }

    /**
     * -1 marks each field as unset; no icon image is loaded and iconId stays 0.
     */
    public ItemSlot2() {
        userId = -1L;
        nickname = null;
        rarity = -1;
        seatIndex = -1;
        flags = -1;
        timestamp = -1L;
        state = -1;
        winRate = -1;
        escapeRate = -1;
        setSize(32, 32);
        borderColor = -1;
        score = -1;
    }

    public void copyFrom(ItemSlot2 other) {
        userId = other.userId;
        nickname = other.nickname;
        rarity = other.rarity;
        seatIndex = other.seatIndex;
        flags = other.flags;
        timestamp = other.timestamp;
        state = other.state;
        winRate = other.winRate;
        escapeRate = other.escapeRate;
        score = other.score;
        setIcon(other.iconId);
        // The beans pass through an int, so only its low 32 bits are copied. quantity and
        // bonusCount are not copied.
        setBeansFromInt((int) other.getBeans());
    }

    public void setIcon(short iconId) {
        this.iconId = iconId;
        setImage(loadIcon(iconId), 1);
    }

    /**
     * Indices outside 0 to 99 fall back to 0, e.g. 150 loads image 0.
     */
    public static Image loadIcon(int iconIndex) {
        int index = iconIndex;
        if (index < 0 || index >= 100) {
            index = 0;
        }
        return ResourceLoader.loadImages(new int[]{index}, "/gameComm.pak")[0];
    }

    public void setBeansFromInt(int value) {
        // Masking keeps the value unsigned, e.g. -1 becomes 4294967295.
        beans = value & 0xFFFFFFFFL;
    }

    public void setBeans(long beans) {
        this.beans = beans;
    }

    public long getBeans() {
        return beans;
    }

    /**
     * A null array reads nothing from the stream.
     */
    public static void readBeansList(ByteReader reader, ItemSlot2[] seats) {
        if (seats == null) {
            return;
        }
        try {
            int length = seats.length;
            // One int is read for every seat, including null seats, so the stream stays aligned. A
            // read error is printed and stops the loop.
            for (int i = 0; i < length; i++) {
                int value = reader.readInt();
                if (seats.length > i) {
                    ItemSlot2 seat = seats[i];
                    if (seat != null) {
                        seat.setBeansFromInt(value);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
