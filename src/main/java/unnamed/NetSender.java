/*
 * Routes incoming server messages by numeric code to decoders that update shared static settings
 * and screens, and builds the outgoing HTTP posts and socket packets that answer them. Three
 * parallel static arrays, cmdCodes, cmdValues and cmdPending, form a table of codes with stamps
 * and pending flags; loadCmdState must run before any code that indexes them, because they stay
 * null until then. Login data decoded by handleFullInfo flows into applyLoginInfo, which marks
 * newer stamps pending, persists them and calls applyServerConfig, which may show an update prompt
 * and then sends either a heartbeat or the pending reports. The uuid, hall URL, stamp table and
 * start info are each kept in their own record store and restored by a matching load method. Room
 * entry replies pass through handleRoomInfo or handleEnterInfo to handleEnterResult or enterRoom,
 * which pick a table screen by game type.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public class NetSender {
    /**
     * Codes of the stamp table; its position order fixes the hard-coded indexes used elsewhere:
     * index 2 is 506, index 4 is 509 and index 5 is 511 in the default order.
     */
    private static short[] cmdCodes;
    /**
     * Stamp per code, at the same index as cmdCodes; saved and restored together with it by
     * saveCmdState and loadCmdState.
     */
    private static int[] cmdValues;
    /**
     * Set by applyLoginInfo when the server holds a newer stamp; not persisted, so loadCmdState
     * recreates it all false on each start.
     */
    private static boolean[] cmdPending;
    /**
     * Record store names, one per persisted value, shared by each save method and its matching
     * load method.
     */
    private static String cmdStampKey = "QQRMS_cmdStamp";
    private static String uuidKey = "QQRMS_UUID";
    private static String hallUrlKey = "HALL_VISIT_URL";
    private static String startInfoKey =  "RMS_START_INFO";
    /**
     * State value of the last change-room request, kept so handleEnterResult can resend the same
     * request on retry.
     */
    public static short lastState = 0;
    public static short roomId = 0;
    /**
     * Number of automatic change-room retries made for the current attempt; reset to 0 on success
     * and on a shown error.
     */
    public static int retryCount = 0;

    /**
     * Returns true when the code was handled here and false otherwise, so the caller can route the
     * message elsewhere. Several codes share a handler: 20 and 416, 506 and 4104, 511 and 4123.
     * The data object must be the type the chosen handler casts to, a ByteReader or a SyncData.
     */
    public static boolean dispatch(int message, Object data) {
        switch(message) {
            case 20: 
            case 416: 
                handlePingReply(data);
                return true;
            case 22:
                TaskScreen.isNotified(data);
                return true;
            case 100: 
                LoginScreen.handleLoginPacket(data);
                return true;
            case 101: 
                leaveGame(true);
                return true;
            case 136: 
                handleEnterInfo(data);
                return true;
            case 190: 
                RoomScreen.readSeatInfo((ByteReader)data);
                return true;
            case 407: 
                handleRoomInfo(data);
                return true;
            case 411: 
                handleMessage(data);
                return true;
            case 427: 
                HallScreen.parseItemPacket(data);
                return true;
            case 506: 
                handleCmdTable(data);
                return true;
            case 509: 
                handleServerList(data);
                return true;
            case 510: 
                TaskScreen.parseServerResponse(data);
                return true;
            case 511:
            case 4123:
                handleFullInfoSync(data);
                return true;
            case 4097: 
                handleStatusUpdate(data);
                return true;
            case 4099: 
                handleServerTable(data);
                return true;
            case 4104: 
                handleCmdTable(data);
                return true;
            // Code 4108 is consumed with no action, so it still counts as handled.
            case 4108:
                return true;
            case 4110: 
                handleUuidUpdate(data);
                return true;
        }
        return false;
    }

    /**
     * Builds a nested tagged record and posts it to gameUrl. In the same scheme that
     * handleCmdTable and handleFullInfo decode, tag 9 starts a list and is followed by its count,
     * while tags 10 and 11 bracket each struct. The header lists three code and stamp pairs plus
     * network settings, then travels as the payload of a single body entry keyed by code 511.
     */
    public static void sendReport() {
        try {
            DataWriter2 headerWriter = new DataWriter2();
            String signature = new StringBuffer().append(BaseApp.appName).append("_").append(BaseApp.appVersion).toString();
            Object[][] headerFields = new Object[3][2];
            // Each entry pairs a code passed through OffsetUtil.subtractOffset with its stored
            // stamp; indexes 4, 2 and 5 match codes 509, 506 and 511 in the default cmdCodes
            // order.
            headerFields[0][0] = new Short(OffsetUtil.subtractOffset((short)509));
            headerFields[0][1] = new Integer(cmdValues[4]);
            headerFields[1][0] = new Short(OffsetUtil.subtractOffset((short)506));
            headerFields[1][1] = new Integer(cmdValues[2]);
            headerFields[2][0] = new Short(OffsetUtil.subtractOffset((short)511));
            headerFields[2][1] = new Integer(cmdValues[5]);
            headerWriter.writeTag((byte)9, 0);
            // The list count is written as field 0 right after the list tag, giving 3 here.
            headerWriter.write(headerFields == null ? 0 : headerFields.length, 0);
            for (int i = 0; i < headerFields.length; i++) {
                headerWriter.writeTag((byte)10, 0);
                headerWriter.writeObject(headerFields[i][0], 0);
                headerWriter.writeObject(headerFields[i][1], 1);
                headerWriter.writeTag((byte)11, 0);
            }
            // A second struct at field 1 carries the first index, network type and access point
            // name.
            headerWriter.writeTag((byte)10, 1);
            headerWriter.write(GameConfig.firstIndex, 0);
            headerWriter.write(GameConfig.networkType, 1);
            headerWriter.write(GameConfig.apnName, 2);
            headerWriter.writeTag((byte)11, 0);
            headerWriter.write(GameConfig.zeroFlag, 2);
            headerWriter.write(2, 3);
            // The header bytes become field 1 of the only body entry, whose field 0 is the offset
            // code for 511.
            Object[][] bodyFields = new Object[1][2];
            bodyFields[0][0] = new Short(OffsetUtil.subtractOffset((short)511));
            bodyFields[0][1] = headerWriter.toByteArray();
            DataWriter2 bodyWriter = new DataWriter2();
            // Body fields 0 to 8 follow the same order as the ReportRequest fields set in
            // buildReportPacket; 10700 is the client version also compared in applyLoginInfo.
            bodyWriter.write(GameConfig.platformId, 0);
            bodyWriter.write(10700, 1);
            bodyWriter.write(GameConfig.protocolVersion, 2);
            bodyWriter.write(GameConfig.appId, 3);
            bodyWriter.write(GameConfig.uuid, 4);
            bodyWriter.write(GameConfig.deviceModel, 5);
            bodyWriter.write(signature, 6);
            // Masking with all 64 bits set leaves uin unchanged; the int cast then keeps its low
            // 32 bits.
            bodyWriter.write((int)(MainApp.account.uin & 0xFFFFFFFFFFFFFFFFL), 7);
            bodyWriter.write(0, 8);
            bodyWriter.writeTag((byte)9, 9);
            bodyWriter.write(bodyFields == null ? 0 : bodyFields.length, 0);
            for (int i = 0; i < bodyFields.length; i++) {
                bodyWriter.writeTag((byte)10, 0);
                bodyWriter.writeObject(bodyFields[i][0], 0);
                bodyWriter.writeObject(bodyFields[i][1], 1);
                bodyWriter.writeTag((byte)11, 0);
            }
            // The request carries the offset code for 511 and goes to gameUrl, while
            // sendPendingReports posts to hallUrl.
            HttpRequest request = new HttpRequest(OffsetUtil.subtractOffset((short)511), GameConfig.gameUrl, bodyWriter.toByteArray(), null);
            request.setMethod("POST");
            MainApp.getGameApp().sendMessage(request);
        } catch(Exception exception) {
            return;
        }
    }

    /**
     * Unwraps the SyncData payload and decodes it; a cast error or decode failure is swallowed,
     * leaving all settings as they were.
     */
    public static void handleFullInfoSync(Object data) {
        try {
            handleFullInfo(((SyncData)data).payload);
        } catch(Exception exception) {
            return;
        }
    }

    /**
     * Only replies with result 0 are handled. The one-element list holding an empty String is the
     * template that tells readObject to decode a list of strings.
     */
    public static void handleServerList(Object data) {
        try {
            if(data instanceof SyncData) {
                SyncData sync = (SyncData)data;
                if(sync.result == 0) {
                    // The payload is field-tagged: field 0 holds the phrase list and field 1 the
                    // stamp.
                    DataBuffer reader = new DataBuffer(sync.payload);
                    try {
                        Vector list = new Vector();
                        list.addElement(new String(""));
                        Vector names = (Vector)reader.readObject(list, 0, true);
                        // The stamp is stored at index 4, the slot of code 509 in the default
                        // table order.
                        cmdValues[4] = reader.readInt(1, true);
                        // The phrase array is replaced wholesale; an empty list gives a
                        // zero-length array.
                        GameTable.chatPhrases = new String[names.size()];
                        for (int i = 0; i < names.size(); i++) {
                            GameTable.chatPhrases[i] = (String)names.elementAt(i);
                        }
                        // Messages are reloaded only after the new phrases are in place.
                        ChatScreen.loadMessages();
                        // Persisting here lets the next start report the new stamp through
                        // sendReport.
                        saveCmdState();
                    } catch(Exception exception) {
                        return;
                    }
                }
            }
        } catch(Exception exception) {
            return;
        }
    }

    /**
     * The connection is closed before prompting. For type 1, noAlt serves as both the No button
     * and the extra, and the "version too old" text is shown.
     */
    public static void showUpdateDialog(String text, int type) {
        // Whatever the user picks, the network connection is already closed when the prompt
        // appears.
        MainApp.getGameApp().closeConnection();
        RichTextItem yesText = new RichTextItem("是");
        RichTextItem noText = new RichTextItem("否");
        RichTextItem noAlt = new RichTextItem("否");
        // yesText is both the default item of the box and the first button.
        MessageBox box = new MessageBox(null, new UrlActionPanel(yesText, text, noAlt), yesText);
        box.setButtons(yesText, type == 1 ? noAlt : noText);
        if(type == 1) {
            box.setCancelData((Object)noAlt);
        }
        box.createLabel(type == 1 ? "您的版本太旧，是否立即更新?" : "发现新版本，是否立即更新?");
        box.setParent(MainApp.getGameApp());
    }

    /**
     * Shows an update prompt deferred by applyServerConfig while a game screen was active. The
     * stored record holds four entries: version, build, message and prompt type. Only a record
     * whose version and build match the values written by this client is shown; the store is then
     * deleted so the prompt appears once, and a delete failure is ignored. Returns true when the
     * prompt was shown.
     */
    public static boolean restoreSavedInfo() {
        byte[][] records = ResourceLoader.loadRecords(Config.updateKey);
        if(records != null && records.length > 0) {
            String version = new String(records[0]);
            String build = new String(records[1]);
            String message = new String(records[2]);
            String type = new String(records[3]);
            // A record saved with any other version or build is left in place and ignored.
            if("10700".equals(version) && "build0002".equals(build)) {
                // The type was written as a decimal string, for example "2", by applyServerConfig.
                showUpdateDialog(message, Integer.parseInt(type));
                try {
                    RecordStore.deleteRecordStore(Config.updateKey);
                } catch (Throwable e) {
                }
                return true;
            }
        }
        return false;
    }

    /**
     * count is the prompt type chosen in applyLoginInfo: 0 means no prompt, 1 a forced update text
     * and 2 an optional one.
     */
    public static void applyServerConfig(int count, String hallUrl, String updateMessage, String dataUrl, String profileUrl, String[] labels, byte flag, int extra) {
        // dataUrl is assigned even when empty, unlike hallUrl, which needs a non-empty value.
        GameConfig.dataUrl = dataUrl;
        if(hallUrl != null && hallUrl.length() > 0) {
            // The comparison uses gameUrl before it is overwritten, so the hall URL record is
            // rewritten only when the URL actually differs.
            boolean changed = !hallUrl.equals(GameConfig.gameUrl);
            GameConfig.hallUrl = hallUrl;
            GameConfig.gameUrl = hallUrl;
            if(changed) {
                saveHallUrl();
            }
        }
        if(count > 0) {
            // While a game screen is showing, the prompt is stored for restoreSavedInfo on the
            // next start, with count kept as a decimal string.
            if(MainApp.isGameScreen()) {
                // Defer the update prompt until the next start
                ResourceLoader.saveRecords(Config.updateKey, new byte[][] {
                       "10700".getBytes(), "build0002".getBytes(), updateMessage.getBytes(), (count + "").getBytes()
                });
            } else {
                showUpdateDialog(updateMessage, count);
            }
        }
        // A blank uuid or "0000000" means no id yet, so a heartbeat goes out instead;
        // handleUuidUpdate sends the pending reports once an id arrives.
        if(GameConfig.uuid.trim().length() == 0 || GameConfig.uuid.equals("0000000")) {
            sendHeartbeat();
        } else {
            sendPendingReports();
        }
    }

    /**
     * Stores codes then stamps in a single record. The last writeArray argument picks the element
     * type, 2 for short and 1 for int, matching the casts in loadCmdState. A write failure is
     * ignored and whatever bytes were written are still saved.
     */
    public static void saveCmdState() {
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(bytesOut);
        try {
            ResourceLoader.writeArray(dataOut, cmdCodes, -1, 2);
            ResourceLoader.writeArray(dataOut, cmdValues, -1, 1);
        } catch(Exception exception) {
        }
        byte[][] records = { bytesOut.toByteArray()};
        ResourceLoader.saveRecords(cmdStampKey, records);
    }

    /**
     * Restores the stamp table written by saveCmdState, or installs the default table when no
     * usable record exists.
     */
    public static void loadCmdState() {
        byte[][] records = ResourceLoader.loadRecords(cmdStampKey);
        if(records != null && records.length > 0) {
            ByteArrayInputStream bytesIn = new ByteArrayInputStream(records[0]);
            DataInputStream dataIn = new DataInputStream(bytesIn);
            try {
                cmdCodes = (short[])ResourceLoader.readArray(dataIn, -1, 2);
                cmdValues = (int[])ResourceLoader.readArray(dataIn, -1, 1);
                cmdPending = new boolean[cmdCodes.length];
            } catch(Exception e) {
            }
        }
        // When there is no record, or the first read failed, the defaults are used.
        if(cmdCodes == null) {
            cmdCodes = new short[] {
                    5, 3, 506, 13, 509, 511
            };
            // Stamps start at 0, so any positive server stamp counts as newer in applyLoginInfo.
            cmdValues = new int[cmdCodes.length];
            cmdPending = new boolean[cmdCodes.length];
        }
    }

    /**
     * Posts request 14 to hallUrl with a trailing byte 3, the same closing byte sendUpload writes.
     */
    public static void sendHeartbeat() {
        DataWriter request = GameConfig.buildRequest((short)14);
        request.writeByte(3);
        HttpRequest http = new HttpRequest((short)14, GameConfig.hallUrl, request.toByteArray(), null);
        http.setMethod("POST");
        MainApp.getGameApp().sendMessage(http);
    }

    /**
     * Reads two leading shorts and discards them, then a UTF id. An empty id keeps the current
     * uuid, yet it is still saved. Pending reports are sent even when parsing failed.
     */
    public static void handleUuidUpdate(Object data) {
        try {
            ByteReader reader = (ByteReader) data;
            int magic = reader.readShort();
            int version = reader.readShort();
            String uuid = reader.readUTF();
            if(uuid != null && uuid.length() > 0) {
                GameConfig.uuid = uuid;
            }
            saveUuid();
        } catch(Exception e) {
        }
        sendPendingReports();
    }

    /**
     * If uuid is null, writeUTF throws inside the try and an empty record is saved; loadUuid then
     * fails to read it and leaves uuid as it was.
     */
    public static void saveUuid() {
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(bytesOut);
        try {
            dataOut.writeUTF(GameConfig.uuid);
        } catch(Exception e) {
        }
        byte[][] records = {bytesOut.toByteArray(), 
        };
        ResourceLoader.saveRecords(uuidKey, records);
    }

    /**
     * Leaves uuid unchanged when there is no record or it cannot be read.
     */
    public static void loadUuid() {
        byte[][] records = ResourceLoader.loadRecords(uuidKey);
        if(records != null && records.length > 0) {
            ByteArrayInputStream bytesIn = new ByteArrayInputStream(records[0]);
            DataInputStream dataIn = new DataInputStream(bytesIn);
            try {
                GameConfig.uuid = dataIn.readUTF();
            } catch(Exception e) {
            }
        }
    }

    /**
     * The record holds gameUrl, which applyServerConfig sets equal to hallUrl before calling this.
     */
    public static void saveHallUrl() {
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(bytesOut);
        try {
            dataOut.writeUTF(GameConfig.gameUrl);
        } catch(Exception e) {
        }
        byte[][] records = {bytesOut.toByteArray(), 
        };
        ResourceLoader.saveRecords(hallUrlKey, records);
    }

    /**
     * Restores gameUrl only; hallUrl keeps its existing value.
     */
    public static void loadHallUrl() {
        byte[][] records = ResourceLoader.loadRecords(hallUrlKey);
        if(records != null && records.length > 0) {
            ByteArrayInputStream bytesIn = new ByteArrayInputStream(records[0]);
            DataInputStream dataIn = new DataInputStream(bytesIn);
            try {
                GameConfig.gameUrl = dataIn.readUTF();
            } catch(Exception e) {
            }
        }
    }

    /**
     * The read order must match the write order in saveServerInfo: two ints, seven UTF strings,
     * then an int. Its fourth value, the hall URL, is restored into gameUrl. If a read fails
     * partway, the fields read before it keep their new values.
     */
    public static void loadStartInfo() {
        byte[][] records = ResourceLoader.loadRecords(startInfoKey);
        if(records != null && records.length > 0) {
            ByteArrayInputStream bytesIn = new ByteArrayInputStream(records[0]);
            DataInputStream dataIn = new DataInputStream(bytesIn);
            try {
                GameState2.minVersion = dataIn.readInt();
                GameState2.latestVersion = dataIn.readInt();
                GameConfig.updateMessage = dataIn.readUTF();
                GameConfig.gameUrl = dataIn.readUTF();
                GameConfig.dataUrl = dataIn.readUTF();
                GameConfig.emptyUrlC = dataIn.readUTF();
                GameConfig.profileUrl = dataIn.readUTF();
                GameConfig.helpUrl = dataIn.readUTF();
                GameConfig.emptyUrlD = dataIn.readUTF();
                GameConfig.counter = dataIn.readInt();
            } catch(Exception e) {
            }
        }
    }

    /**
     * The session key is wrapped as field 0 inside the record's payload. Returns null on any
     * failure, and both callers skip sending in that case.
     */
    public static byte[] buildReportPacket(short type, int sessionKey) {
        DataWriter2 headerWriter = new DataWriter2();
        DataWriter2 bodyWriter = new DataWriter2();
        try {
            try {
                // If writing the key fails, the trace is printed and the packet is still built
                // with whatever payload was written.
                bodyWriter.write(sessionKey, 0);
            } catch(Exception e) {
                e.printStackTrace();
            }
            SaveState save = new SaveState();
            // The record code is the offset-subtracted code that the caller passes in.
            save.code = type;
            save.payload = bodyWriter.toByteArray();
            Vector list = new Vector();
            list.addElement(save);
            String signature = new StringBuffer().append(BaseApp.appName).append("_").append(BaseApp.appVersion).toString();
            ReportRequest report = new ReportRequest();
            report.clientType = GameConfig.platformId;
            report.clientVersion = 10700;
            report.protocol = GameConfig.protocolVersion;
            report.deviceId = GameConfig.appId;
            report.uuid = GameConfig.uuid;
            report.deviceModel = GameConfig.deviceModel;
            report.signature = signature;
            // Unlike sendReport, the full long uin is stored here.
            report.accountId = MainApp.account.uin;
            report.sequence = 0;
            report.records = list;
            // The whole request, including the single record list, is serialized into
            // headerWriter.
            report.write(headerWriter);
            return headerWriter.toByteArray();
        } catch(Exception exception) {
            return null;
        }
    }

    /**
     * Sends one report for each pending flag whose code is 506 or 509; other pending codes send
     * nothing. This method leaves cmdPending unchanged, so each call sends again for every flag
     * still set.
     */
    public static void sendPendingReports() {
        try {
            // A null cmdPending, before loadCmdState has run, gives zero iterations.
            for(int i = 0; i < (cmdPending != null ? cmdPending.length : 0); i++) {
                if(cmdPending[i]) {
                    if(cmdCodes[i] == 506) {
                        // Code 506 sends its stamp from index 2, its slot in the default order.
                        byte[] bytes = buildReportPacket(OffsetUtil.subtractOffset(cmdCodes[i]), cmdValues[2]);
                        if(bytes != null) {
                            HttpRequest request = new HttpRequest(OffsetUtil.subtractOffset((short)506), GameConfig.hallUrl, bytes, null);
                            request.setMethod("POST");
                            MainApp.getGameApp().sendMessage(request);
                        }
                    }
                    if(cmdCodes[i] == 509) {
                        // Code 509 sends the constant 3 instead of a stamp.
                        byte[] bytes = buildReportPacket(OffsetUtil.subtractOffset(cmdCodes[i]), 3);
                        if(bytes != null) {
                            HttpRequest request = new HttpRequest(OffsetUtil.subtractOffset((short)509), GameConfig.hallUrl, bytes, null);
                            request.setMethod("POST");
                            MainApp.getGameApp().sendMessage(request);
                        }
                    }
                }
            }
        } catch(Exception e) {
        }
    }

    /**
     * Any null data, name or extra sends nothing.
     */
    public static void sendUpload(long id, byte[] data, String name, String extra) {
        if(data == null || name == null || extra == null)
            return;
        DataWriter request = GameConfig.buildRequest((short)1);
        // The length goes before the bytes so the reader can find where the name begins.
        request.writeShortBE(data.length);
        request.writeBytes(data);
        request.writeString(name);
        request.writeString(extra);
        request.writeByte(3);
        HttpRequest http = new HttpRequest((short)1, GameConfig.hallUrl, request.toByteArray(), null);
        http.setMethod("POST");
        MainApp.getGameApp().sendMessage(http);
    }

    /**
     * Reads two discarded shorts and three UTF texts; only a non-empty first text replaces
     * readyText, and any read error leaves it as it was.
     */
    public static void handleStatusUpdate(Object data) {
        try {
            ByteReader reader = (ByteReader)data;
            int magic = reader.readShort();
            int version = reader.readShort();
            String readyText = reader.readUTF();
            String exitText = reader.readUTF();
            String nextText = reader.readUTF();
            if(readyText != null && readyText.length() > 0) {
                GameState2.readyText = readyText;
            }
        } catch(Exception e) {
            return;
        }
    }

    /**
     * Only replies with result 0 are handled. Whatever entries decoded before a failure are still
     * published and the state is saved. An entry that fails to decode is logged, and its slot,
     * which may be null, is still added to the list.
     */
    public static void handleCmdTable(Object data) {
        // The cast sits outside the try, so data that is not a SyncData throws to dispatch's
        // caller.
        SyncData sync = (SyncData)data;
        if(sync.result != 0)
            return;
        Vector list = new Vector();
        DataBuffer reader = new DataBuffer(sync.payload);
        try {
            // Field 0 is required; when it is missing a GameException skips the stamp update.
            int required = 1;
            if(reader.hasField(0)) {
                int header[] = new int[2];
                reader.readHeader(header);
                // Only tag 9, a list, is accepted here; any other tag is a type mismatch.
                switch(header[0]) {
                    case 9:
                        // The count comes from field 0 inside the list; a negative count aborts
                        // before any entry is read.
                        int count = reader.readInt(0, true);
                        if(count < 0)
                            throw new GameException((new StringBuffer()).append("iSize_222 invalid: ").append(count).toString());
                        // Slots that fail to decode stay null.
                        EntryData[] entries = new EntryData[count];
                        for(int k = 0; k < count; k++) {
                            int req = 1;
                            // The per-entry catch lets the loop go on to the next entry after a
                            // failure.
                            try {
                                if(reader.hasField(0)) {
                                    int[] entryHeader = new int[2];
                                    reader.readHeader(entryHeader);
                                    if(entryHeader[0] != 10)
                                        throw new GameException("type mismatch.");
                                    // Each entry is a struct tagged 10 with fields 0 to 6, closed
                                    // by endStruct.
                                    entries[k] = new EntryData();
                                    entries[k].type = reader.readByte(0, true);
                                    entries[k].title = reader.readString(1, true);
                                    entries[k].text = reader.readString(2, true);
                                    entries[k].buttonLabel = reader.readString(3, true);
                                    entries[k].level = reader.readInt(4, true);
                                    entries[k].link = reader.readString(5, true);
                                    entries[k].tickerTime = reader.readInt(6, true);
                                    reader.endStruct();
                                } else
                                if(req != 0)
                                    throw new GameException("isRequire_222 field not exist.");
                            }
                            catch(Exception e){
                                e.printStackTrace();
                            }
                            list.addElement(entries[k]);
                        }

                        break;

                    default:
                        throw new GameException("type mismatch.");
                }
            } else
            if(required != 0)
                throw new GameException("isRequire_221 field not exist...");
            // Field 1 is the table stamp, stored at index 2, the slot of code 506; field 2 is read
            // and discarded.
            int stamp = reader.readInt(1, true);
            cmdValues[2] = stamp;
            reader.readInt(2, true);
        } catch(Exception exception) {
            // A failure skips the stamp update, but the list is still published and the state
            // saved below.
            exception.printStackTrace();
        }
        // The published list can be empty or hold null slots.
        MessageLog.setMessages(list);
        MainMenuScreen.noticeRunning = true;
        saveCmdState();
    }

    /**
     * Reads two discarded shorts, a short count, then per entry two shorts and three UTF strings.
     * The texts, icons and cleaned links replace the hall ad arrays and are saved. A negative
     * count or read error is caught before any array is assigned.
     */
    public static void handleServerTable(Object data) {
        try {
            ByteReader reader = (ByteReader)data;
            int magic = reader.readShort();
            int version = reader.readShort();
            int count = reader.readShort();
            short[] codes = new short[count];
            short[] values = new short[count];
            String[] texts = new String[count];
            String[] icons = new String[count];
            String[] links = new String[count];
            for(int i = 0; i < count; i++) {
                codes[i] = reader.readShort();
                values[i] = reader.readShort();
                texts[i] = reader.readUTF();
                icons[i] = reader.readUTF();
                String source = reader.readUTF();
                links[i] = stripLinkPrefix(source);
            }
            // All three arrays are assigned before saveAdConfig runs.
            HallScreen.adIcons = icons;
            HallScreen.adLinks = links;
            HallScreen.adTexts = texts;
            HallScreen.saveAdConfig();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private static String stripLinkPrefix(String s) {
        String result = "";
        if(s != null && s.trim().length() > 0) {
            int index = s.toLowerCase().indexOf("http://");
            if(index != -1) {
                result = s.substring(index);
            } else {
                result = s;
            }
        }
        return result;
    }

    private static void handlePingReply(Object data) {
        ByteReader reader = (ByteReader)data;
        // The serial is taken from the reader before any body bytes are parsed.
        ByteCodec.pingSerial = reader.getSerial();
        // The receipt time is captured here, so the measured time covers parsing and the call
        // below.
        long now = System.currentTimeMillis();
        int first = 0;
        int second = 0;
        short count = 0;
        long[][] samples = null;
        try {
            first = reader.readInt();
            second = reader.readInt();
            count = reader.readShort();
            if(count > 0) {
                long[][] arr = new long[count][2];
                for(int i = 0; i < count; i++) {
                    // The first value of each pair is read as an unsigned 32-bit number; a read of
                    // -1 becomes 4294967295.
                    arr[i][0] = (long)reader.readInt() & 0xFFFFFFFFL;
                    arr[i][1] = (long)reader.readInt();
                }
                samples = arr;
            }
        } catch(IOException e) {
        }
        // A reply is sent even when parsing failed, using whatever values were read.
        reportLatency(first, second, count, samples, now);
    }

    /**
     * elapsed is milliseconds since start, for example 15 ms gives 15. A difference too large for
     * an int makes parseInt throw, and 2 is sent instead.
     */
    public static void reportLatency(int first, int second, short count, long[][] samples, long start) {
        if(samples != null) {
            for(int i = 0; i < samples.length; i++) {
                long sampleId = samples[i][0];
                long sampleValue = samples[i][1];
            }
        }
        long now = System.currentTimeMillis();
        int elapsed = 0;
        try {
            elapsed = Integer.parseInt(Long.toString(now - start));
        } catch(Exception e) {
            elapsed = 2;
        }
        sendStat(first, second, elapsed, SocketClient.serverGroup, 0);
    }

    /**
     * Builds socket packet 416 with the values in this order: three big-endian ints, the group
     * byte and a closing int; it goes over the socket, not HTTP.
     */
    public static void sendStat(int first, int second, int elapsed, byte group, int reserved) {
        DataWriter request = SocketClient.buildPacket((short)416, (short)13);
        request.writeIntBE(first);
        request.writeIntBE(second);
        request.writeIntBE(elapsed);
        request.writeByte(group);
        request.writeIntBE(reserved);
        byte[] bytes = request.toByteArray2();
        MainApp.getGameApp().sendData(bytes);
    }

    /**
     * Type 4 shows the changing-table wait text and any other type the entering-game text. The
     * reply arrives as code 407, which dispatch routes to handleRoomInfo.
     */
    public static void sendChangeRoom(short type, short state) {
        String waitText;
        if(type == 4) {
            waitText = "正在换桌，请稍候...";
        } else {
            waitText = "正在进入游戏，请稍候...";
        }
        // Saved before sending so a retry in handleEnterResult reuses the same state.
        lastState = state;
        DataWriter request = SocketClient.buildPacket((short)407, (short)10);
        request.writeShortBE(Config.gameType);
        request.writeShortBE(type);
        request.writeByte(GameState2.difficulty);
        request.writeShortBE(state);
        byte[] bytes = request.toByteArray2();
        MainApp.getGameApp().sendData(bytes);
        // The wait dialog is shown after the packet is sent; handleEnterResult closes it.
        showWaitDialog(waitText);
    }

    public static void showWaitDialog(String text) {
        MessageBox box = MainApp.showWait(text);
        box.setSize(box.getWidth(), box.getHeight());
        box.setParent(BaseApp.getCurrentScreen());
        // Only a cancel button is shown, in the second button slot.
        box.setButtons(null, new RichTextItem("取消"));
    }

    /**
     * A non-zero leading code reads nothing further, so the other values reach handleEnterResult
     * as -1 and seats and texts as null. Seat records and two length-prefixed strings follow when
     * the code is 0. A read error passes on whatever was read up to that point.
     */
    public static void handleRoomInfo(Object data) {
        ByteReader reader = (ByteReader)data;
        short code = -1;
        short tableId = -1;
        short seatId = -1;
        short score = -1;
        short rank = -1;
        short extra = -1;
        String title = null;
        String note = null;
        ItemSlot2[] seats = null;
        try {
            code = reader.readShort();
            if(code == 0) {
                tableId = reader.readShort();
                seatId = reader.readShort();
                score = reader.readShort();
                rank = reader.readShort();
                extra = reader.readShort();
                short seatCount = reader.readShort();
                // A seat count of zero or less leaves seats null.
                if(seatCount > 0) {
                    seats = new ItemSlot2[seatCount];
                    for(int k = 0; k < seatCount; k++) {
                        seats[k] = ByteCodec.readRecord(reader);
                    }
                }
                title = ByteCodec.readString(reader, reader.readShort());
                note = ByteCodec.readString(reader, reader.readShort());
                // The beans trailer is optional. It is present only when bytes remain and the next
                // byte is 0x10. A different byte is still consumed.
                if(reader.available() > 0 && reader.readByte() == 0x10) {
                    ItemSlot2.readBeansList(reader, seats);
                }
            }
        } catch(IOException e) {
        }
        handleEnterResult(code, tableId, seatId, score, rank, extra, seats, title, note);
    }

    /**
     * Codes without their own case get the generic network text with the code appended; for
     * example 50 ends with "(错误ID:50)".
     */
    public static String errorText(int i) {
        switch(i) {
            case 0x1f: 
                return "房间已满，请重新选择分区进入或稍后再试.";
            case 0x20: 
                return "没有找到空桌，请重新选择分区进入或稍后再试.";
            case 42: 
                return "进入超时，请重新选择分区进入或稍后再试.";
            case 43: 
                return "系统错误，请重新选择分区进入或稍后再试.";
            case 65: 
                return "速配失败，请重新选择分区进入或稍后再试.";
            case 86: 
                return "速配失败，请重新选择分区进入或稍后再试.";
            case 92: 
                return "速配失败，请重新选择分区进入或稍后再试.";
            case 103: 
                return "所选分区已满，请重新选择分区进入或稍后再试.";
            case 104: 
                return "速配失败，请重新选择分区进入或稍后再试.";
        }
        return (new StringBuffer()).append("由于网络问题速配失败,请稍后再试.(错误ID:").append(i).append(")").toString();
    }

    /**
     * Closes any open dialog and either reports an error or opens the table for the entered room.
     */
    public static void handleEnterResult(short code, short roomId, short tableId, short seatId, short score, short rank, ItemSlot2[] seats, String title, String note) {
        GameState2.enteringRoom = false;
        // noSeat is 1 when no dialog was open on arrival; it is checked before closeDialog so the
        // dialog closed here does not affect it.
        int noSeat = !MainApp.isDialogShowing() ? 1 : 0;
        MainApp.closeDialog();
        if(code != 0) {
            // Codes 30 and 106 end handling silently once the dialog is closed.
            if(code == 30 || code == 106)
                return;
            String errMsg = errorText(code);
            RichTextItem okText = new RichTextItem("确定");
            String text = errMsg;
            // A retry resends the change-room request with the saved state, as type 4 on a game
            // screen and 0 elsewhere, up to three times.
            if(errMsg == null && retryCount < 3) {
                sendChangeRoom(MainApp.isGameScreen() ? (short)4 : (short)0, lastState);
                retryCount++;
                return;
            }
            // Code 31 gets a RoomDialog carrying table and seat; every other error gets a plain
            // box, resets the retry count and refreshes the menu of any open table.
            if(code != 31) {
                retryCount = 0;
                if(text != null) {
                    MessageBox box = new MessageBox(null, MainApp.getCurrentScreen(), null);
                    box.createLabel(text);
                    box.setButtons(okText, null);
                    box.confirmParent();
                    GameTable screen = MainApp.findGameScreen(MainApp.getCurrentScreen());
                    if(screen != null) {
                        screen.refreshMenu();
                    }
                }
                return;
            }
            if(text != null) {
                MessageBox box = new RoomDialog(null, MainApp.getCurrentScreen(), null, tableId, seatId); 
                box.createLabel(text);
                box.setButtons(okText, null);
                box.confirmParent();
                return;
            }
        }
        // From here the code is 0; the title is passed through stripSuffix before use.
        String stripped = HallScreen.stripSuffix(title);
        NetSender.roomId = roomId;
        retryCount = 0;
        // The entered room is saved as the last zone for the account.
        LoginScreen.setLastZone(MainApp.account.enterLastZone, NetSender.roomId);
        // Game types 69, 48, 8 and 27 each build their own table class. An open table is reset in
        // place; without one, a seat operation is sent when no dialog was open, and a new table is
        // shown otherwise.
        if(69 == Config.gameType) {
            GameTable screen = MainApp.findGameScreen(MainApp.getCurrentScreen());
            if(screen == null) {
                if(noSeat != 0) {
                    GameTable.sendSeatOp(tableId, seatId);
                } else {
                    GameTable created = new LandlordTable();
                    created.resetTable(code, roomId, tableId, seatId, score, rank, seats, stripped, note);
                    MainApp.show(created);
                }
            } else {
                screen.resetTable(code, roomId, tableId, seatId, score, rank, seats, stripped, note);
            }
        } else if(48 == Config.gameType) {
            GameTable screen = MainApp.findGameScreen(MainApp.getCurrentScreen());
            if(screen == null) {
                if(noSeat != 0) {
                    GameTable.sendSeatOp(tableId, seatId);
                } else {
                    GameTable created = new GameScreen();
                    created.resetTable(code, roomId, tableId, seatId, score, rank, seats, stripped, note);
                    MainApp.show(created);
                }
            } else {
                screen.resetTable(code, roomId, tableId, seatId, score, rank, seats, stripped, note);
            }
        } else if(8 == Config.gameType) {
            GameTable screen = MainApp.findGameScreen(MainApp.getCurrentScreen());
            if(screen == null) {
                if(noSeat != 0) {
                    GameTable.sendSeatOp(tableId, seatId);
                } else {
                    GameTable created = new GomokuGame();
                    created.resetTable(code, roomId, tableId, seatId, score, rank, seats, stripped, note);
                    MainApp.show(created);
                }
            } else {
                screen.resetTable(code, roomId, tableId, seatId, score, rank, seats, stripped, note);
            }
        } else if(27 == Config.gameType) {
            GameTable screen = MainApp.findGameScreen(MainApp.getCurrentScreen());
            if(screen == null) {
                if(noSeat != 0) {
                    GameTable.sendSeatOp(tableId, seatId);
                } else {
                    GameTable created = new ChessGame();
                    created.resetTable(code, roomId, tableId, seatId, score, rank, seats, stripped, note);
                    MainApp.show(created);
                }
            } else {
                screen.resetTable(code, roomId, tableId, seatId, score, rank, seats, stripped, note);
            }
        } else if(noSeat == 0) {
            RoomScreen created = new RoomScreen();
            created.loadRoomData(code, roomId, tableId, seatId, score, rank, seats, stripped, note);
            MainApp.show(created);
            return;
        } else {
            GameTable.sendSeatOp(tableId, seatId);
            return;
        }
    }

    /**
     * Setting exitRequested first means the 101 reply, which dispatch routes to leaveGame(true),
     * disconnects without pushing the login screen. leaveGame then clears the flag.
     */
    public static void sendExitFlag() {
        GameState2.exitRequested = true;
        byte[] bytes = SocketClient.buildPacket((short)101, (short)10).toByteArray2();
        MainApp.getGameApp().sendData(bytes);
    }

    /**
     * The login screen is shown only when confirm is set and no exit was requested through
     * sendExitFlag. exitRequested is cleared either way, so the next unrequested 101 does return to login.
     */
    public static void leaveGame(boolean confirm) {
        MainApp.getGameApp().closeConnection();
        if(confirm && !GameState2.exitRequested) {
            MainApp.show(new LoginScreen());
        }
        GameState2.exitRequested = false;
    }

    /**
     * A null array sends a length of 0 and no bytes. The length is cast to short, so an array of
     * 40000 bytes gives -25536, which fails the length check, and no bytes follow the prefix.
     */
    public static void sendBlob(byte[] data) {
        short length = 0;
        if(data != null)
            length = (short)data.length;
        DataWriter request = SocketClient.buildPacket((short)500, (short)10);
        request.writeShortBE(length);
        if(length > 0) {
            for(int i = 0; i < data.length; i++) {
                request.writeByte(data[i]);
            }
        }
        byte[] bytes = request.toByteArray2();
        MainApp.getGameApp().sendData(bytes);
    }

    /**
     * Reads a type byte, one discarded byte, then a string whose length is one unsigned byte, so
     * at most 255. On a read error the type stays -1 and the message null.
     */
    public static void handleMessage(Object data) {
        ByteReader reader = (ByteReader)data;
        byte type = -1;
        String msg = null;
        try {
            type = reader.readByte();
            int magic = reader.readByte();
            msg = ByteCodec.readString(reader, (short)reader.readUnsignedByte());
        } catch(IOException e) {
        }
        showServerMessage(type, msg);
    }

    /**
     * For game type 173, blank messages are dropped, the text is trimmed, and texts containing
     * "您将消耗" are queued on RoomScreen instead of shown. Type 3 shows an OK box, type 1 closes the
     * connection and returns to login, and type 2 only warns; server text replaces the default
     * text for 1 and 2. Other types show nothing.
     */
    public static void showServerMessage(byte type, String msg) {
        if(173 == Config.gameType) {
            if(msg == null || msg.trim().equals(""))
                return;
            msg = trimDescription(msg);
            if(msg.indexOf("您将消耗") != -1) {
                RoomScreen.setPendingMessage(msg);
                return;
            }
        }
        if(type == 3) {
            if(msg != null) {
                RichTextItem okText = new RichTextItem("确定");
                MessageBox box = new MessageBox(null, MainApp.getGameApp(), 
                                                 null);
                box.createLabel(msg);
                box.setButtons(okText, null);
                box.confirmParent();
            }
        } else if(type == 1 || type == 2) {
            String text = type == 1 ? "对不起,您的号码在别处登录,您被迫下线!" : "您的号码可能有重复登录情况,建议退出游戏重新登录.";
            if(type == 1) {
                MainApp.getGameApp().closeConnection();
                MainApp.show(new LoginScreen());
            }
            if(msg != null && msg.length() > 0) {
                text = msg;
            }
            MessageBox.showMessage(text);
        }
    }

    /**
     * A non-zero leading short marks the entry as failed. The beans trailer, when present, holds
     * exactly one int per seat in seat order.
     */
    private static void handleEnterInfo(Object data) {
        ByteReader reader = (ByteReader)data;
        boolean success = true;
        short code = -1;
        short tableId = -1;
        short seatId = -1;
        short score = -1;
        short rank = -1;
        ItemSlot2[] seats = null;
        String title = null;
        String note = null;
        try {
            short magic = reader.readShort();
            if(magic != 0) {
                success = false;
            } else {
                code = reader.readShort();
                tableId = reader.readShort();
                seatId = reader.readShort();
                score = reader.readShort();
                rank = reader.readShort();
                short seatCount = reader.readShort();
                // Only IOException is caught, so a negative seat count throws a runtime error to
                // dispatch's caller.
                seats = new ItemSlot2[seatCount];
                for(int k = 0; k < seatCount; k++) {
                    seats[k] = ByteCodec.readRecord(reader);
                }
                short titleLen = reader.readShort();
                // A length of zero or less leaves the string null.
                if(titleLen > 0) {
                    title = ByteCodec.readString(reader, titleLen);
                }
                short noteLen = reader.readShort();
                if(noteLen > 0) {
                    note = ByteCodec.readString(reader, noteLen);
                }
                if(reader.available() > 0 && reader.readByte() == 0x10) {
                    for(int j = 0; j < seatCount; j++) {
                        // The trailer holds one int per seat, applied in seat order.
                        seats[j].setBeansFromInt(reader.readInt());
                    }
                }
            }
        } catch(IOException e) {
        }
        // The decoded values are passed on even after a read error.
        enterRoom(success, code, tableId, seatId, score, rank, seats, title, note);
    }

    /**
     * A failed entry shows the interrupted notice and clears the game type. Without an open table,
     * the pending game type becomes current and its table class is built, with types 173 and 69
     * sharing LandlordTable. With an open table, the player must still have a seat and at least
     * one seat must be listed; otherwise the hall opens with the notice.
     */
    public static void enterRoom(boolean success, short code, short tableId, short seatId, short score, short rank, ItemSlot2[] seats, String title, String note) {
        int noSeat = !MainApp.isDialogShowing() ? 1 : 0;
        MainApp.closeDialog();
        if(!success) {
            showInterruptedNotice();
            Config.gameType = -1;
            return;
        }
        short state = 0;
        GameTable screen = MainApp.findGameScreen(MainApp.getCurrentScreen());
        if(screen == null) {
            Config.gameType = Config.pendingGameType;
            if(Config.pendingGameType == 8) {
                screen = new GomokuGame();
                screen.resetTable(state, code, tableId, seatId, score, rank, seats, title, note);
            } else if(Config.pendingGameType == 173 || Config.pendingGameType == 69) {
                screen = new LandlordTable();
                screen.resetTable(state, code, tableId, seatId, score, rank, seats, title, note);
            } else if(Config.pendingGameType == 48) {
                screen = new GameScreen();
                screen.resetTable(state, code, tableId, seatId, score, rank, seats, title, note);
            } else if(Config.pendingGameType == 27) {
                screen = new ChessGame();
                screen.resetTable(state, code, tableId, seatId, score, rank, seats, title, note);
            }
        } else {
            int seatCount = seats != null ? seats.length : 0;
            ItemSlot2 seat = null;
            // The player's seat is looked up by account uin, with -1 passed as the first argument.
            seat = screen.findSeat((short)-1, MainApp.account.uin);
            if(seatCount < 1 || seat == null) {
                MainApp.show(new HallScreen());
                showInterruptedNotice();
                return;
            }
            screen.applyTableState(state, code, tableId, seatId, score, rank, seats, title, note);
        }
        // The load count is set before the table screen is shown.
        HallScreen.loadCount = 3;
        MainApp.show(screen);
    }

    public static void showInterruptedNotice() {
        MessageBox.showMessage("您上一个游戏局意外中断,时间太久已不能继续游戏！");
    }

    /**
     * Builds socket packet 136, whose reply dispatch routes to handleEnterInfo: a leading 1, the
     * pending game type, then five big-endian shorts. The wait dialog is shown after sending.
     */
    public static void sendEnterRequest(short tableId, short seatId, short score, short rank, short extra) {
        DataWriter request = SocketClient.buildPacket((short)136, (short)10);
        request.writeShortBE(1);
        request.writeShortBE(Config.pendingGameType);
        request.writeShortBE(tableId);
        request.writeShortBE(seatId);
        request.writeShortBE(score);
        request.writeShortBE(rank);
        request.writeShortBE(extra);
        byte[] bytes = request.toByteArray2();
        MainApp.getGameApp().sendData(bytes);
        showWaitDialog("正在进入游戏，请稍候...");
    }

    public static boolean allPositive(short tableId, short seatId, short score, short rank, short extra) {
        // True only when every value is 0 or more, so any -1 default fails; for example 0, 0, 0,
        // 0, 0 passes.
        return tableId > -1 && seatId > -1 && score > -1 && rank > -1 && extra > -1;
    }

    /**
     * Decodes three required fields, then field 3 as an int and field 4 as a string. Field 0 is a
     * struct with versions, seven URL strings and a count; field 1 is a list of code and stamp
     * pairs; field 2 is a list of ten-field item structs. Any failure, including nested ones
     * rethrown as a generic Exception, returns before applyLoginInfo, so nothing is applied unless
     * the whole message decodes.
     */
    public static void handleFullInfo(byte[] data) {
        int minVer = 0;
        int maxVer = 0;
        String urlA = "";
        String urlB = "";
        String urlC = "";
        String urlD = "";
        String urlE = "";
        String urlF = "";
        String urlG = "";
        int count = 0;
        short itemCodes[] = null;
        int itemValues[] = null;
        short ids[] = null;
        String names[] = null;
        short levels[] = null;
        String tags[] = null;
        short kinds[] = null;
        int sizes[] = null;
        byte flags[] = null;
        String labels[] = null;
        int offsets[] = null;
        int limits[] = null;
        int timeout = 0;
        String extraText = "";
        try {
            DataBuffer reader = new DataBuffer(data);
            int required1 = 1;
            try {
                if(reader.hasField(0)) {
                    int header[] = new int[2];
                    reader.readHeader(header);
                    if(header[0] != 10)
                        throw new GameException("type mismatch.");
                    minVer = reader.readInt(0, true);
                    maxVer = reader.readInt(1, true);
                    urlA = reader.readString(2, true);
                    urlB = reader.readString(3, true);
                    urlC = reader.readString(4, true);
                    urlD = reader.readString(5, true);
                    urlE = reader.readString(6, true);
                    urlF = reader.readString(7, true);
                    urlG = reader.readString(8, true);
                    count = reader.readInt(9, true);
                    reader.endStruct();
                } else
                if(required1 != 0)
                    throw new GameException("isRequire_71 field not exist.");
            }
            catch(Exception e){
                // A failure inside field 0 is replaced by a generic decode exception, which the
                // outer catch swallows.
                throw new Exception(" read msg decode error ");
            }
            int required2 = 1;
            if(reader.hasField(1)) {
                int header[] = new int[2];
                reader.readHeader(header);
                switch(header[0]) {
                    case 9:
                        // A negative list size aborts the whole decode.
                        int size = reader.readInt(0, true);
                        if(size < 0)
                            throw new GameException((new StringBuffer()).append("iSize_83 invalid: ").append(size).toString());
                        itemCodes = new short[size];
                        itemValues = new int[size];
                        for(int k = 0; k < size; k++) {
                            int req = 1;
                            try {
                                if(reader.hasField(0)) {
                                    int entry[] = new int[2];
                                    reader.readHeader(entry);
                                    if(entry[0] != 10)
                                        throw new GameException("type mismatch.");
                                    itemCodes[k] = reader.readShort(0, true);
                                    itemValues[k] = reader.readInt(1, true);
                                    reader.endStruct();
                                } else
                                if(req != 0)
                                    throw new GameException("isRequire_83 field not exist.");
                            }
                            catch(Exception e){
                                throw new Exception(" read msg decode error ");
                            }
                        }

                        break;

                    default:
                        throw new GameException("type mismatch.");
                }
            } else
            if(required2 != 0)
                throw new GameException("isRequire_82 field not exist...");
            int required3 = 1;
            if(reader.hasField(2)) {
                int header[] = new int[2];
                reader.readHeader(header);
                switch(header[0]) {
                    case 9:
                        int size = reader.readInt(0, true);
                        if(size < 0)
                            throw new GameException((new StringBuffer()).append("iSize_87 invalid: ").append(size).toString());
                        ids = new short[size];
                        names = new String[size];
                        levels = new short[size];
                        tags = new String[size];
                        kinds = new short[size];
                        sizes = new int[size];
                        flags = new byte[size];
                        labels = new String[size];
                        offsets = new int[size];
                        limits = new int[size];
                        for(int k = 0; k < size; k++) {
                            int req = 1;
                            try {
                                if(reader.hasField(0)) {
                                    int entry[] = new int[2];
                                    reader.readHeader(entry);
                                    if(entry[0] != 10)
                                        throw new GameException("type mismatch.");
                                    ids[k] = reader.readShort(0, true);
                                    names[k] = reader.readString(1, true);
                                    levels[k] = reader.readShort(2, true);
                                    tags[k] = reader.readString(3, true);
                                    kinds[k] = reader.readShort(4, true);
                                    sizes[k] = reader.readInt(5, true);
                                    flags[k] = reader.readByte(6, true);
                                    labels[k] = reader.readString(7, true);
                                    offsets[k] = reader.readInt(8, true);
                                    limits[k] = reader.readInt(9, true);
                                    reader.endStruct();
                                } else
                                if(req != 0)
                                    throw new GameException("isRequire_87 field not exist.");
                            }
                            catch(Exception e){
                                throw new Exception(" read msg decode error ");
                            }
                        }

                        break;

                    default:
                        throw new GameException("type mismatch.");
                }
            } else
            if(required3 != 0)
                throw new GameException("isRequire_86 field not exist...");
            // Field 4 reaches applyLoginInfo as its uuid argument.
            timeout = reader.readInt(3, true);
            extraText = reader.readString(4, true);
            applyLoginInfo(minVer, maxVer, urlA, urlB, urlC, urlD, urlE, urlF, urlG, count, itemCodes, itemValues, ids, names, levels, tags, kinds, sizes, flags, labels, offsets, limits, timeout, extraText);
        }
        catch(Exception exception){
            return;
        }
    }

    /**
     * Each server code is mapped back with addOffset and looked up in cmdCodes. Code 511 saves the
     * server info each time it appears. A positive server stamp newer than the local one marks the
     * slot pending, but only 511 stores the new stamp here; for example a local 5 and a server 7
     * for code 506 sets cmdPending[2] while cmdValues[2] stays 5 until handleCmdTable stores it.
     * The stamp table is saved before the other settings are applied.
     */
    public static void applyLoginInfo(int minVersion, int maxVersion, String urlA, String urlB, String urlC, String urlD, String urlE, String urlF, String urlG, int count, short[] itemCodes, int[] itemValues, short[] ids, String[] names, short[] levels, String[] tags, short[] kinds, int[] sizes, byte[] flags, String[] labels, int[] offsets, int[] limits, int timeout, String uuid) {
        for(int i = 0; i < itemCodes.length; i++) {
            int index = TextUtil.indexOfShort(OffsetUtil.addOffset(itemCodes[i]), cmdCodes);
            if(OffsetUtil.addOffset(itemCodes[i]) == 511) {
                saveServerInfo(minVersion, maxVersion, urlA, urlB, urlC, urlD, urlE, urlF, urlG, count);
            }
            // A code missing from cmdCodes gives a negative index and is skipped.
            if(index >= 0 && cmdValues[index] < itemValues[i] && itemValues[i] > 0) {
                if(OffsetUtil.addOffset(itemCodes[i]) == 511) {
                    cmdValues[5] = itemValues[i];
                }
                cmdPending[index] = true;
            }
        }
        saveCmdState();
        String[] list = new String[ids.length];
        for(int i = 0; i < ids.length; i++) {
            // Each label has the form name:level;offset, for example "A:3;120".
            list[i] = new StringBuffer().append(names[i]).append(":").append(levels[i]).append(";").append(offsets[i]).toString();
        }
        // This picks the update prompt type passed to applyServerConfig. It is 1 when the stored
        // minVersion exceeds 10700, and 2 when only latestVersion exceeds it. For example,
        // minVersion 10600 with latestVersion 10800 gives 2, and neither exceeding gives 0, so no
        // prompt.
        int i = 0;
        // The version checks read GameState2, which saveServerInfo updates only when code 511
        // arrived with positive versions; otherwise the values restored by loadStartInfo are used.
        if(10700 < GameState2.minVersion) {
            i = 1;
        } else if(10700 >= GameState2.minVersion && 10700 < GameState2.latestVersion) {
            i = 2;
        }
        // A non-empty id that differs from the current uuid replaces it and is saved at once.
        if(uuid != null && uuid.length() > 0 && !uuid.equals(GameConfig.uuid)) {
            GameConfig.uuid = uuid;
            saveUuid();
        }
        String urlText = urlA;
        // A blank update message falls back to updateMessage, which is restored from the start info
        // record.
        if(urlText == null || urlText.trim().length() <= 0) {
            urlText = GameConfig.updateMessage;
        }
        // urlB is the hall URL, urlC the data URL and urlD the profile URL; timeout is cast to a
        // byte.
        applyServerConfig(i, urlB, urlText, urlC, urlD, list, (byte)timeout, 0);
    }

    /**
     * Nothing is changed or saved unless both versions are positive. Both gameUrl and hallUrl get
     * the hall URL. A write failure, such as a null string, stops the writing, but the partial
     * record is still saved, and loadStartInfo then restores only the fields before the break.
     */
    public static void saveServerInfo(int minVersion, int maxVersion, String updateMessage, String hallUrl, String dataUrl, String urlC, String profileUrl, String helpUrl, String urlD, int extra) {
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(bytesOut);
        if(minVersion > 0 && maxVersion > 0) {
            try {
                GameState2.minVersion = minVersion;
                GameState2.latestVersion = maxVersion;
                GameConfig.gameUrl = hallUrl;
                GameConfig.hallUrl = hallUrl;
                GameConfig.dataUrl = dataUrl;
                dataOut.writeInt(minVersion);
                dataOut.writeInt(maxVersion);
                dataOut.writeUTF(updateMessage);
                dataOut.writeUTF(hallUrl);
                dataOut.writeUTF(dataUrl);
                dataOut.writeUTF(urlC);
                dataOut.writeUTF(profileUrl);
                dataOut.writeUTF(helpUrl);
                dataOut.writeUTF(urlD);
                dataOut.writeInt(extra);
            } catch(Exception e) {
            }
            byte[][] records = {bytesOut.toByteArray(), 
            };
            ResourceLoader.saveRecords(startInfoKey, records);
        }
    }

    /**
     * Blank text gives null. Text is cut before the first "点击", then at the first character with
     * code 30; when there is no such character, each line feed is removed instead. For example
     * "ab\ncd点击x" gives "abcd", while a code 30 character keeps any line feeds before it.
     */
    public static String trimDescription(String text) {
        if(text == null || text.trim().equals("")) {
            return null;
        }
        int index = text.indexOf("点击");
        if(index != -1) {
            text = text.substring(0, index);
        }
        // Searches for character code 30, not the digits "30".
        int separator = text.indexOf(30);
        if(separator != -1) {
            text = text.substring(0, separator);
        } else {
            // Remove every line break
            for(int newline = text.indexOf(10); newline != -1; newline = text.indexOf(10)) {
                String tail = "";
                String head = text.substring(0, newline);
                if(newline + 1 < text.length()) {
                    tail = text.substring(newline + 1, text.length());
                }
                text = new StringBuffer().append(head).append(tail).toString();
            }

        }
        return text;
    }
}
