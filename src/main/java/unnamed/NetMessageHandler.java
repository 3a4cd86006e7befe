/*
 * Decodes incoming game messages into public fields and passes them to the MahjongTable listener,
 * and builds outgoing messages. dispatch reads a 2-byte length, which it discards, and a 1-byte
 * type, then calls the matching reader for the little-endian body. readPlay, readKitty, readDeal
 * and readFullState return without notifying the listener if parsing fails. The other readers
 * notify it anyway with whatever values the fields hold. Fields keep their values between
 * messages, so a partial read mixes new and old data. Each outgoing message starts with
 * newMessage, writes a big-endian length that counts the type byte plus the body, then the type
 * byte, and is sent through MainApp.getGameApp().sendData.
 */
package unnamed;

public class NetMessageHandler {
    private MahjongTable listener;
    /**
     * Static, so it is shared by every handler; it holds the type of the last message seen,
     * including types with no reader.
     */
    public static int lastType;
    public int declarerSeat = -1;
    public byte trumpSuit = (byte)-1;
    /**
     * Written by both readPlayStart, which always reads 8 values, and readKitty, which reads the
     * announced count, so it holds whichever arrived last.
     */
    public int[] kittyCodes = null;
    public int firstSeat = -1;
    public int playWaitTime = -1;
    public int rowTotal;
    public int gateLevel;
    public byte dealerSeat = (byte)0;
    public boolean hasLevelLimit = false;
    public int statusLevelLimit = -1;
    public boolean hasTurnTime = false;
    public int turnTime = -1;
    public byte alertLevel = (byte)-1;
    public int alertTimer = -1;
    public int buttonId = -1;
    public int[] revealedKitty = null;
    public int kittyFactor = -1;
    public int nextTrumpRank = -1;
    public int nextOtherLevel = -1;
    public int nextDeclarer = -1;
    public int levelLimit = -1;
    public boolean[] rejoinFlags = null;
    public int rejoinLevelLimit = -1;
    public int rejoinState = -1;
    public boolean[] rejoinDrawFlags = null;
    public int[] rejoinHand = null;
    public int[] rejoinKitty = null;
    public int[][] rejoinTrick = null;
    public int rejoinValue = -1;
    public int rejoinCallCount = -1;
    public int rejoinCaller = -1;
    public int[] rejoinPoints = null;
    public int[][] rejoinLastTrick = null;
    public int[] rejoinTrickCounts = null;
    public int[][] rejoinLeadGroups = null;
    public int rejoinSuit = -1;
    public int otherLevel = -1;
    public int rejoinNextSeat = -1;
    public int rejoinDeclarer = -1;
    public int rejoinLeader = -1;
    public int[] playedCodes = null;
    public int[][] leadGroups = null;
    public int[] dummyCodes = null;
    public int actorSeat = -1;
    public int playSeat = -1;
    public boolean countPoints = false;
    public boolean roundEnd = false;
    public boolean hasDummy = false;
    public byte[] dealCodes = null;
    public int[] roundScores = null;
    public int callSeat = -1;
    public int callCount = -1;
    public int callCode = -1;
    public int extraD = -1;
    public boolean callerDeclares = false;

    public NetMessageHandler(MahjongTable owner) {
        // The listener receives every decoded message; it must be non-null, because the readers
        // call it without checking.
        this.listener = owner;
    }

    // Rejects an announced element count outside 0..max
    private static int checkCount(int count, int max) {
        // A bad count throws. The reader's own catch then returns without calling the listener.
        if (count < 0 || count > max) {
            throw new IllegalArgumentException();
        }
        // Returns the count unchanged so callers can use it inline as an array size. Example with
        // max 39: 39 is accepted and 40 throws.
        return count;
    }

    // Reads the message header and hands the body to the reader for its type
    public boolean dispatch(ByteReader in) {
        // Stays false for unknown types and when reading the header fails.
        boolean consumed = false;
        if (in == null) {
            return false;
        }
        try {
            // The length prefix is not checked against the body; each reader consumes a fixed
            // layout instead.
            in.readShort();
            lastType = in.readByte();
            switch (lastType) {
                case 27: {
                    this.onAck();
                    consumed = true;
                    break;
                }
                case 40: {
                    this.readCall(in);
                    consumed = true;
                    break;
                }
                case 12: {
                    this.readFullState(in);
                    consumed = true;
                    break;
                }
                case 29: {
                    this.readKitty(in);
                    consumed = true;
                    break;
                }
                case 14: {
                    this.readAlert(in);
                    consumed = true;
                    break;
                }
                case 34: {
                    this.readPlay(in);
                    consumed = true;
                    break;
                }
                case 31: {
                    this.readPlayStart(in);
                    consumed = true;
                    break;
                }
                case 18: {
                    this.readDeal(in);
                    consumed = true;
                    break;
                }
                case 35: {
                    this.readScores(in);
                    consumed = true;
                    break;
                }
                case 11: {
                    this.readLevels(in);
                    consumed = true;
                    break;
                }
                case 36: {
                    this.readRoundEnd(in);
                    consumed = true;
                    break;
                }
                // These types are marked consumed but their bodies are not read.
                case 47:
                case 50:
                case 52:
                case 59: {
                    consumed = true;
                    break;
                }
                case 13:
                case 41:
                case 42:
                case 45:
                case 51: {
                    consumed = true;
                    break;
                }
                case 39: {
                    this.readStatus(in);
                    consumed = true;
                    break;
                }
            }
        }
        catch (Exception e) {
        }
        return consumed;
    }

    /**
     * One leading int is skipped; then the four per-seat scores follow.
     */
    private void readScores(ByteReader in) {
        try {
            in.readIntLE();
            this.roundScores = new int[4];
            for (int i = 0; i < this.roundScores.length; ++i) {
                this.roundScores[i] = in.readIntLE();
            }
        }
        catch (Exception exception) {}
        // roundScores may be null or partly filled if reading failed.
        this.listener.updateScores(this.roundScores);
    }

    /**
     * On a read failure the listener still gets a mix of new and earlier values. The call passes
     * code before count, unlike the order on the wire.
     */
    private void readCall(ByteReader in) {
        try {
            this.callSeat = in.readIntLE();
            this.callCount = in.readIntLE();
            this.callCode = in.readIntLE();
            this.callerDeclares = in.readByte() > 0;
            in.readIntLE();
        }
        catch (Exception exception) {
        }
        this.listener.applyCall(this.callSeat, this.callCode, this.callCount, this.callerDeclares);
    }

    /**
     * Wire layout: 39 ints plus a count, 10 x 4 lead-group bytes, six ints, two more 39-int blocks
     * and a second count, 540 bytes in total. A count above 39 aborts the whole message, and the
     * listener is not called.
     */
    private void readPlay(ByteReader in) {
        try {
            int[] all = new int[39];
            for (int i = 0; i < all.length; ++i) {
                all[i] = in.readIntLE();
            }
            int count = checkCount(in.readIntLE(), all.length);
            this.playedCodes = new int[count];
            for (int i = 0; i < count; ++i) {
                this.playedCodes[i] = all[i];
            }
            this.leadGroups = new int[10][4];
            for (int i = 0; i < this.leadGroups.length; ++i) {
                for (int j = 0; j < this.leadGroups[0].length; ++j) {
                    this.leadGroups[i][j] = in.readByte();
                }
            }
            this.countPoints = in.readIntLE() > 0;
            this.roundEnd = in.readIntLE() > 0;
            in.readIntLE();
            this.actorSeat = in.readIntLE();
            this.playSeat = in.readIntLE();
            this.hasDummy = in.readIntLE() > 0;
            // This block is read only to move the stream past it; its values are not kept.
            int[] tiles = new int[39];
            for (int i = 0; i < tiles.length; ++i) {
                tiles[i] = in.readIntLE();
            }
            int[] raw = new int[39];
            for (int i = 0; i < raw.length; ++i) {
                raw[i] = in.readIntLE();
            }
            this.dummyCodes = new int[checkCount(in.readIntLE(), raw.length)];
            for (int i = 0; i < this.dummyCodes.length; ++i) {
                this.dummyCodes[i] = raw[i];
            }
        }
        catch (Exception exception) {
            return;
        }
        this.listener.applyPlay(this.playedCodes, this.leadGroups, this.dummyCodes, this.actorSeat, this.playSeat, this.countPoints, this.roundEnd, this.hasDummy);
    }

    /**
     * One int between the seat and the wait time is skipped. The kitty is always 8 values.
     */
    private void readPlayStart(ByteReader in) {
        try {
            this.firstSeat = in.readIntLE();
            in.readIntLE();
            this.playWaitTime = in.readIntLE();
            this.kittyCodes = new int[8];
            for (int i = 0; i < this.kittyCodes.length; ++i) {
                this.kittyCodes[i] = in.readIntLE();
            }
        }
        catch (Exception exception) {
        }
        // playWaitTime is passed before firstSeat.
        this.listener.startPlay(this.kittyCodes, this.playWaitTime, this.firstSeat);
    }

    private void readKitty(ByteReader in) {
        try {
            this.declarerSeat = in.readIntLE();
            // The count is checked before the array is allocated, capped at Short.MAX_VALUE / 4 =
            // 8191, and read ahead of the skipped int and trump suit that come before the codes.
            int count = checkCount(in.readIntLE(), Short.MAX_VALUE / 4);
            in.readIntLE();
            this.trumpSuit = in.readByte();
            this.kittyCodes = new int[count];
            for (int i = 0; i < this.kittyCodes.length; ++i) {
                this.kittyCodes[i] = in.readIntLE();
            }
        }
        catch (Exception exception) {
            return;
        }
        this.listener.applyKitty(this.declarerSeat, this.trumpSuit, this.kittyCodes);
    }

    /**
     * Each of the 39 deal values travels as a 4-byte int and is narrowed to a byte, so only its
     * low 8 bits survive; for example, 300 becomes 44.
     */
    private void readDeal(ByteReader in) {
        try {
            byte[] temp = new byte[39];
            for (int i = 0; i < temp.length; ++i) {
                temp[i] = (byte)in.readIntLE();
            }
            int count = checkCount(in.readIntLE(), temp.length);
            this.dealCodes = new byte[count];
            for (int i = 0; i < this.dealCodes.length; ++i) {
                this.dealCodes[i] = temp[i];
            }
            this.gateLevel = in.readIntLE();
            this.otherLevel = in.readIntLE();
        }
        catch (Exception exception) {
            return;
        }
        this.listener.startMatch(this.dealCodes, this.gateLevel, this.otherLevel);
    }

    // Fixed-size blocks on the wire; only the announced counts are kept
    private void readFullState(ByteReader in) {
        try {
            this.rejoinFlags = new boolean[4];
            for (int i = 0; i < this.rejoinFlags.length; ++i) {
                this.rejoinFlags[i] = in.readIntLE() > 0;
            }
            in.readIntLE();
            in.readIntLE();
            in.readIntLE();
            this.hasLevelLimit = in.readIntLE() > 0;
            in.readIntLE();
            this.rejoinLevelLimit = in.readIntLE();
            this.hasTurnTime = in.readIntLE() > 0;
            this.turnTime = in.readIntLE();
            this.dealerSeat = (byte)in.readIntLE();
            in.readIntLE();
            this.rejoinState = in.readIntLE();
            this.rejoinDrawFlags = new boolean[4];
            for (int i = 0; i < this.rejoinDrawFlags.length; ++i) {
                this.rejoinDrawFlags[i] = in.readIntLE() > 0;
            }
            // Every block is read in full so the stream stays aligned. Example: with n1 = 13, all
            // 45 ints are read and only the first 13 are kept.
            int n1 = checkCount(in.readIntLE(), 45);
            this.rejoinHand = new int[n1];
            for (int i = 0; i < 45; ++i) {
                int v = in.readIntLE();
                if (i >= n1) continue;
                this.rejoinHand[i] = v;
            }
            int n2 = checkCount(in.readIntLE(), 8);
            this.rejoinKitty = new int[n2];
            for (int i = 0; i < 8; ++i) {
                int v = in.readIntLE();
                if (i >= n2) continue;
                this.rejoinKitty[i] = v;
            }
            int n3 = checkCount(in.readIntLE(), 36);
            this.rejoinPoints = new int[n3];
            for (int i = 0; i < 36; ++i) {
                int v = in.readIntLE();
                if (i >= n3) continue;
                this.rejoinPoints[i] = v;
            }
            int n4 = checkCount(in.readIntLE(), 29);
            // Four rows of 29 slots each, with only n4 values kept per row; the trick block that
            // follows keeps all 29.
            this.rejoinLastTrick = new int[4][n4];
            for (int i = 0; i < 4; ++i) {
                for (int j = 0; j < 29; ++j) {
                    int v = in.readIntLE();
                    if (j >= n4) continue;
                    this.rejoinLastTrick[i][j] = v;
                }
            }
            this.rejoinTrickCounts = new int[4];
            for (int i = 0; i < this.rejoinTrickCounts.length; ++i) {
                this.rejoinTrickCounts[i] = in.readIntLE();
            }
            this.rejoinTrick = new int[4][29];
            for (int i = 0; i < 4; ++i) {
                for (int j = 0; j < 29; ++j) {
                    this.rejoinTrick[i][j] = in.readIntLE();
                }
            }
            int n5 = checkCount(in.readIntLE(), 10);
            this.rejoinLeadGroups = new int[n5][4];
            // Ten groups of four single bytes are always read; only the first n5 groups are
            // stored.
            for (int i = 0; i < 10; ++i) {
                byte b0 = in.readByte();
                byte b1 = in.readByte();
                byte b2 = in.readByte();
                byte b3 = in.readByte();
                if (i >= n5) continue;
                this.rejoinLeadGroups[i][0] = b0;
                this.rejoinLeadGroups[i][1] = b1;
                this.rejoinLeadGroups[i][2] = b2;
                this.rejoinLeadGroups[i][3] = b3;
            }
            this.gateLevel = in.readIntLE();
            this.otherLevel = in.readIntLE();
            this.rejoinSuit = in.readIntLE();
            this.rejoinValue = in.readIntLE();
            this.rejoinCallCount = in.readIntLE();
            this.rejoinCaller = in.readIntLE();
            this.rejoinNextSeat = in.readIntLE();
            this.rejoinDeclarer = in.readIntLE();
            this.rejoinLeader = in.readIntLE();
        }
        catch (Exception exception) {
            return;
        }
        // Reached only when the entire state block parsed without error.
        this.listener.loadReplay(this.rejoinFlags, this.hasLevelLimit, this.rejoinLevelLimit, this.hasTurnTime, this.turnTime, this.dealerSeat, this.rejoinState, this.rejoinDrawFlags, this.rejoinHand, this.rejoinKitty, this.rejoinPoints, this.rejoinLastTrick, this.rejoinTrickCounts, this.rejoinTrick, this.rejoinLeadGroups, this.gateLevel, this.otherLevel, this.rejoinSuit, this.rejoinValue, this.rejoinCallCount, this.rejoinCaller, this.rejoinNextSeat, this.rejoinDeclarer, this.rejoinLeader);
    }

    /**
     * buttonId is stored but not passed on. On a read failure the listener still gets earlier or
     * partial values, including a possibly null kitty.
     */
    private void readRoundEnd(ByteReader in) {
        try {
            this.buttonId = in.readIntLE();
            this.revealedKitty = new int[8];
            for (int i = 0; i < this.revealedKitty.length; ++i) {
                this.revealedKitty[i] = in.readIntLE();
            }
            this.kittyFactor = in.readIntLE();
            this.nextTrumpRank = in.readIntLE();
            this.nextOtherLevel = in.readIntLE();
            this.nextDeclarer = in.readIntLE();
            this.levelLimit = in.readIntLE();
        }
        catch (Exception exception) {
        }
        this.listener.applyRound(this.revealedKitty, this.kittyFactor, this.nextTrumpRank, this.nextOtherLevel, this.nextDeclarer, this.levelLimit);
    }

    /**
     * Type 27 carries no body that is read; it signals the listener with true.
     */
    private void onAck() {
        this.listener.onRoundEnd(true);
    }

    /**
     * The alert level is narrowed to a byte before being stored and passed on.
     */
    private void readAlert(ByteReader in) {
        try {
            this.alertLevel = (byte)in.readIntLE();
            this.alertTimer = in.readIntLE();
        }
        catch (Exception exception) {
        }
        this.listener.onEmptyHook(false, this.alertLevel, this.alertTimer);
    }

    /**
     * Uses the same seven-int layout as the start of readFullState, but stores the limit in
     * statusLevelLimit instead of rejoinLevelLimit.
     */
    private void readStatus(ByteReader in) {
        try {
            this.hasLevelLimit = in.readIntLE() > 0;
            in.readIntLE();
            this.statusLevelLimit = in.readIntLE();
            this.hasTurnTime = in.readIntLE() > 0;
            this.turnTime = in.readIntLE();
            this.dealerSeat = (byte)in.readIntLE();
            in.readIntLE();
        }
        catch (Exception exception) {
        }
        this.listener.setTimerInfo(this.hasLevelLimit, this.statusLevelLimit, this.hasTurnTime, this.turnTime, this.dealerSeat);
    }

    private void readLevels(ByteReader in) {
        try {
            // The first 16 bytes are skipped. gateLevel is shared with readDeal and readFullState,
            // so whichever message arrived last sets it.
            in.skipBytes(16L);
            this.rowTotal = in.readIntLE();
            this.gateLevel = in.readIntLE();
            in.readIntLE();
        }
        catch (Exception exception) {
        }
        this.listener.setLevels(this.rowTotal, this.gateLevel);
    }

    public DataWriter newMessage() {
        // Every outgoing message begins with the packet built from these two values; the writers
        // then append length, type and body.
        return SocketClient.buildPacket((short) 123, (short) 10);
    }

    public void sendHello() {
        DataWriter out = this.newMessage();
        // 29 = 1 type byte + 28 zero bytes.
        out.writeShortBE(29);
        out.writeByte(10);
        for (int i = 0; i < 28; ++i) {
            out.writeByte(0);
        }
        byte[] buf = out.toByteArray2();
        // Built bytes are handed to the app's sendData.
        MainApp.getGameApp().sendData(buf);
    }

    public void sendBury(byte[] values, int seat) {
        DataWriter out = this.newMessage();
        out.writeShortBE(41);
        out.writeByte(30);
        // Writes the caller's seat, then the real array length. 41 = 1 + 4 + 4 + 8 * 4: values
        // past 8 are dropped, shorter arrays are zero-padded.
        out.writeIntLE(seat);
        out.writeIntLE(values.length);
        for (int i = 0; i < 8; ++i) {
            if (i < values.length) {
                out.writeIntLE(values[i]);
                continue;
            }
            out.writeIntLE(0);
        }
        byte[] buf = out.toByteArray2();
        MainApp.getGameApp().sendData(buf);
    }

    public void sendReady() {
        DataWriter out = this.newMessage();
        // A length of 1 covers only the type byte, since this message has no body.
        out.writeShortBE(1);
        out.writeByte(28);
        byte[] buf = out.toByteArray2();
        MainApp.getGameApp().sendData(buf);
    }

    public void sendAutoPlay() {
        DataWriter out = this.newMessage();
        // Same body-less form, with type 32.
        out.writeShortBE(1);
        out.writeByte(32);
        byte[] buf = out.toByteArray2();
        MainApp.getGameApp().sendData(buf);
    }

    public void sendPlay(byte[] values) {
        DataWriter out = this.newMessage();
        // 165 = 1 + 39 * 4 + 4 + 4, matching the layout readDeal expects. The length field is
        // values.length even when more than 39 values were truncated.
        out.writeShortBE(165);
        out.writeByte(33);
        for (int i = 0; i < 39; ++i) {
            if (i < values.length) {
                out.writeIntLE(values[i]);
                continue;
            }
            out.writeIntLE(0);
        }
        out.writeIntLE(values.length);
        out.writeIntLE(0);
        byte[] buf = out.toByteArray2();
        MainApp.getGameApp().sendData(buf);
    }

    public void sendCancel() {
        DataWriter out = this.newMessage();
        // Same body-less form, with type 60.
        out.writeShortBE(1);
        out.writeByte(60);
        byte[] buf = out.toByteArray2();
        MainApp.getGameApp().sendData(buf);
    }

    public void sendCall(int code, int count, int seat) {
        DataWriter out = this.newMessage();
        // 13 = 1 type byte + 3 ints.
        out.writeShortBE(13);
        out.writeByte(37);
        // Order on the wire is seat, count, code, the reverse of the parameters.
        out.writeIntLE(seat);
        out.writeIntLE(count);
        out.writeIntLE(code);
        byte[] buf = out.toByteArray2();
        MainApp.getGameApp().sendData(buf);
    }
}
