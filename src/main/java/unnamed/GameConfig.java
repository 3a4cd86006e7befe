package unnamed;

import java.util.Vector;

/**
 * The HTTP session of MainApp: the request queue of HttpCommunicator, and the listener that keeps
 * each answer or failure until processNextPair hands it on, on the UI thread, as the reply's
 * command. Tagged replies carry a SaveRecord whose entries go out as cmd + 500 with their
 * SyncData; a failure goes out as a SyncData with a non-zero result, which every handler skips.
 * Binary requests (buildRequest) get binary replies: the command after the 5-byte header, read on
 * by a ByteReader.
 */
public class GameConfig extends HttpCommunicator implements BoardListener {
    /** First byte of a binary request and of its reply; a tagged body never starts with it. */
    static final byte BINARY = (byte) 0xFF;

    public static short platformId = 0;
    public static byte protocolVersion = 1;
    public static String appId = "";
    /** "0000000" stands for no id yet. */
    public static String uuid = "0000000";
    public static String deviceModel = "Nokia5300";
    public static String hallUrl = "";
    public static String gameUrl = "";
    public static String dataUrl = "";
    public static String profileUrl = "";
    public static String helpUrl = "";
    public static String updateMessage = "";
    public static String emptyUrlC = "";
    public static String emptyUrlD = "";
    public static int counter = 0;
    public static int firstIndex = 0;
    public static int networkType = 0;
    public static int zeroFlag = 0;
    public static String apnName = "";

    /** Each element is an HttpRequest pair {request, response, failed ? Boolean.TRUE : null}. */
    private final Vector pairs = new Vector();

    /**
     * The gateway comes from the record store RMS_GATEWAY when it holds one.
     */
    public GameConfig(int maxWorkers, int maxQueue) {
        super(maxWorkers, maxQueue);
        byte[][] records = ResourceLoader.loadRecords("RMS_GATEWAY");
        if (records != null && records.length > 0) {
            this.gateway = new String(records[0]);
        }
    }

    /**
     * A request sent with no listener reports to this session.
     */
    public int submit(HttpRequest request) {
        if (request.getListener() == null) {
            request.setListener(this);
        }
        return super.submit(request);
    }

    /**
     * Reserves the 5 bytes whose last four DataWriter.fixHeader fills with the length, then the
     * command.
     */
    public static DataWriter buildRequest(short cmd) {
        DataWriter writer = new DataWriter();
        writer.writeByte(BINARY);
        writer.writeIntBE(0);
        writer.writeShortBE(cmd);
        return writer;
    }

    public boolean onProgress(HttpRequest request, HttpRequest response, int stage) {
        return true;
    }

    public void onSuccess(HttpRequest request, HttpRequest response) {
        this.pairs.addElement(new Object[] { request, response, null });
    }

    public void onFailure(HttpRequest request, HttpRequest response) {
        this.pairs.addElement(new Object[] { request, response, Boolean.TRUE });
    }

    /**
     * Hands on at most one queued answer or failure.
     */
    public void processNextPair() {
        Object[] pair;
        synchronized (this.pairs) {
            if (this.pairs.isEmpty()) {
                return;
            }
            pair = (Object[]) this.pairs.elementAt(0);
            this.pairs.removeElementAt(0);
        }
        HttpRequest request = (HttpRequest) pair[0];
        HttpRequest response = (HttpRequest) pair[1];
        byte[] body = response.getBody();
        MainApp app = MainApp.getGameApp();
        if (pair[2] != null || body == null) {
            SyncData failure = new SyncData();
            failure.code = request.getCommand();
            failure.result = response.responseCode;
            app.handleEvent(OffsetUtil.addOffset(request.getCommand()), failure);
        } else if (request.getBody() != null && request.getBody().length > 0 && request.getBody()[0] == BINARY) {
            // The handlers read the command again as the first field.
            ByteReader reader = new ByteReader(body);
            try {
                reader.skipBytes(5);
                app.handleEvent(((body[5] & 0xFF) << 8) | (body[6] & 0xFF), reader);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            SaveRecord reply = new SaveRecord();
            reply.read(new DataBuffer(body));
            for (int i = 0; i < reply.entries.size(); i++) {
                SyncData entry = (SyncData) reply.entries.elementAt(i);
                app.handleEvent(OffsetUtil.addOffset(entry.code), entry);
            }
        }
    }
}
