/*
 * Manages one socket connection to a game server chosen from a flagged server list, and frames the
 * packets going each way. start runs run on a background thread, which retries connect across
 * candidate servers until it succeeds or fails three times, then starts separate sender and
 * receiver threads. Outbound frames are built by buildPacket and finishPacket and queued with
 * enqueue; each dispatchNext call takes one waiting frame from incoming and hands it to the game
 * through handleIncoming. The server list, selection index, failure count and session id are
 * static, so every instance shares them; close is one-way and sets state 3.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class SocketClient implements Runnable {
    private String url;
    private StreamConnection connection = null;
    private DataInputStream input = null;
    private DataOutputStream output = null;
    private Thread readerThread = null;
    private Thread writerThread = null;
    /**
     * Only close sets this, and nothing clears it. It is read from several threads, hence
     * volatile.
     */
    private volatile boolean closing = false;
    /**
     * Frames waiting to be sent. enqueue and close call notifyAll on this Vector, so it also
     * serves as the monitor for waking waiting threads.
     */
    private final Vector outgoing = new Vector();
    private final Vector incoming = new Vector();
    /**
     * 0 before start, 1 while connecting, 2 once both streams are open, 3 after close.
     */
    private int state = 0;
    static {
        serverListStoreName = "QQRMS_ServerList";
        // Each entry is host:port, then ';' and a decimal flag mask read by filterServers; an
        // entry without ';' never passes the filter.
        defaultServers = new String[]{
                "203.0.113.1:14000;1023",
                "203.0.113.2:14000;1023"
        };
        servers = SocketClient.defaultServers;
        // -1 means no server has been chosen yet, so nextServerAddress picks a starting index from
        // the clock.
        serverIndex = -1;
        failCount = 0;
        serverGroup = 0;
    }

    public SocketClient() {
        // Indexed by serverGroup. Group 0 has mask 0, which every flagged entry matches; groups 1
        // to 8 require bit 0 to bit 7 respectively.
        groupBits = new int[]{0, 1, 2, 4, 8, 16, 32, 64, 128};
    }

    public static void setSessionId(short id) {
        sessionId = id;
    }

    // 发送消息到队列
    public void enqueue(byte[] buf) {
        synchronized (outgoing) {
            outgoing.addElement(buf);
            outgoing.notifyAll();
        }
    }

    // 关闭网络连接
    public void close() {
        // A second call returns at once, so the streams are closed only once.
        if (closing) return;
        closing = true;
        state = 3;
        // Wakes any thread waiting on outgoing so it can see that closing is set.
        synchronized (outgoing) {
            outgoing.notifyAll();
        }
        // Each close has its own try, so a failure on one stream still lets the other stream and
        // the connection close.
        if (input != null) {
            try {
                input.close();
            } catch (Throwable thr) {
            }
        }
        if (output != null) {
            try {
                output.close();
            } catch (Throwable e2) {
            }
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (Throwable thr3) {
            }
        }
    }

    public void start() {
        // Only starts from state 0, so a second call is ignored.
        if (state == 0) {
            state = 1;
            Thread t = new Thread(this);
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        }
    }

    public void run() {
        try {
            Thread.sleep(80L);
        } catch (Exception ex) {
        }
        // Each failed attempt advances serverIndex through recordFailure, so the retry goes to the
        // next candidate. The third failure in a row is reported and ends the loop, and code 42
        // (SecurityException) is reported after its first failure without a retry.
        while (true) {
            if (closing) break;
            int errCode = connect();
            if (errCode == 0) {
                resetFailCount();
                break;
            }
            recordFailure();
            if (hasTooManyFailures()) {
                reportError(errCode, "建立网络连接失败！");
                return;
            }
            if (errCode == 42) {
                reportError(errCode, "程序无法获得访问网络的权限，请退出程序后在系统中设置允许程序访问网络，重新启动程序，看到允许访问网络的提示时选择“确认”。");
                return;
            }
        }
        try {
            Thread.sleep(80L);
        } catch (Exception e2) {
        }
        // The sender starts before the receiver; both use the streams opened by connect.
        startSenderThread();
        startReceiverThread();
    }

    public int connect() {
        try {
            state = 1;
            url = new StringBuffer().append("socket://").append(nextServerAddress()).toString();
            // The false argument means no timeout exceptions are requested.
            connection = (StreamConnection) Connector.open(url, Connector.READ_WRITE, false);
        } catch (IllegalArgumentException e) {
            // Codes 40 to 44 tell which exception Connector.open threw; codes 45 and 46 below mean
            // the connection opened but its streams did not.
            return 40;
        } catch (ConnectionNotFoundException e2) {
            return 41;
        } catch (SecurityException e3) {
            return 42;
        } catch (IOException e4) {
            return 43;
        } catch (Exception e5) {
            return 44;
        }
        try {
            output = connection.openDataOutputStream();
            input = connection.openDataInputStream();
        } catch (IOException e6) {
            return 45;
        } catch (Exception e7) {
            return 46;
        }
        // Reached only when both streams are open.
        state = 2;
        return 0;
    }

    private void reportError(int errCode, String detail) {
        if (closing) return;
        // Only reports when GameState2.isExitRequested() is false and loggedIn is set. Otherwise the
        // error is dropped silently.
        if (!GameState2.isExitRequested() && GameState2.loggedIn) {
            close();
            GameState2.resetFlags();
            LoginScreen.returnToLogin();
            // Example: code 43 with no detail shows 连接错误(43); with a detail the text is appended
            // after a colon.
            MessageBox.showMessage(new StringBuffer().append("连接错误(").append(errCode).append(")")
                    .append(detail != null ? new StringBuffer().append(":").append(detail).toString() : "")
                    .toString());
        }
    }

    private void reportErrorCode(int errCode) {
        reportError(errCode, null);
    }

    // 启动发送线程
    public void startSenderThread() {
        writerThread = new Thread(new PacketSender(this));
        writerThread.setPriority(Thread.NORM_PRIORITY);
        writerThread.start();
    }

    // 启动接收线程
    public void startReceiverThread() {
        readerThread = new Thread(new PacketReceiver(this));
        readerThread.setPriority(Thread.NORM_PRIORITY);
        readerThread.start();
    }

    // 从存储中加载服务器列表
    public static void loadServersFromStore() {
        // Only the first record is read; ResourceLoader.readArray parses it and the result is cast
        // to String[]. With no store, an empty store or a read error, servers keeps its previous
        // value.
        byte[][] records = ResourceLoader.loadRecords(serverListStoreName);
        if (records != null && records.length > 0) {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(records[0]));
            try {
                servers = (String[]) ResourceLoader.readArray(dis, -1, 0);
            } catch (Exception e2) {
            }
        }
    }

    public String nextServerAddress() {
        String[] candidates = getServersForGroup(serverGroup);
        if (serverIndex < 0) {
            // Example: with 2 candidates and a clock of 12345 ms, 12345 / 100 = 123 and 123 % 2 =
            // 1, so the first try uses the second entry.
            serverIndex = (int) ((System.currentTimeMillis() / 100L) % ((long) candidates.length));
        }
        // recordFailure can push the index past the end, and the group's list may be shorter than
        // the list the index came from; either way it wraps to 0 here.
        if (serverIndex >= candidates.length) {
            serverIndex = 0;
        }
        return stripPort(candidates[serverIndex]);
    }

    private String stripPort(String address) {
        // Returns the text before the first ';', so "h:1;7" gives "h:1"; a string without ';' is
        // returned unchanged.
        if (address == null) {
            return null;
        }
        int idx = address.indexOf(";");
        if (idx != -1) {
            return address.substring(0, idx);
        }
        return address;
    }

    // 重置连接失败计数
    public void resetFailCount() {
        failCount = 0;
    }

    // 记录连接失败并切换下一个服务器
    public void recordFailure() {
        // Both counters are static, so failures add up across instances until resetFailCount
        // clears the count.
        ++failCount;
        ++serverIndex;
    }

    // 判断失败次数是否过多
    public boolean hasTooManyFailures() {
        // True from the third consecutive failure on.
        return failCount >= 3;
    }

    /**
     * Falls back from the requested group to group 0, then to defaultServers.
     */
    private String[] getServersForGroup(byte group) {
        String[] candidates = filterServers(group);
        if (candidates == null) {
            candidates = filterServers((byte) 0);
            if (candidates == null) {
                candidates = defaultServers;
            }
        }
        return candidates;
    }

    private String[] filterServers(byte group) {
        // An out-of-range group yields null, which sends getServersForGroup to its fallback.
        if (group < 0 || group >= groupBits.length) {
            return null;
        }
        Vector filteredServers = new Vector();
        try {
            int index = 0;
            while (servers != null && index < servers.length) {
                int flags = 0;
                int sep = servers[index].indexOf(";");
                if (sep != -1) {
                    String serverAttrs = servers[index].substring(sep + 1);
                    try {
                        flags = Integer.parseInt(serverAttrs);
                    } catch (Exception e) {
                        // Flags that cannot be parsed count as 128, so such an entry matches only
                        // groups 0 and 8.
                        flags = 128;
                    }
                    // Every mask bit must be set. Flags 1023 with group 3 (mask 4) give 1023 & 4 =
                    // 4, a match; flags 5 with group 2 (mask 2) give 0, no match.
                    if ((flags & groupBits[group]) == groupBits[group]) {
                        filteredServers.addElement(servers[index]);
                    }
                }
                ++index;
            }
            int count = filteredServers.size();
            // An empty match set returns null rather than an empty array, which tells the caller
            // to fall back.
            if (count <= 0) {
                return null;
            }
            String[] result = new String[count];
            filteredServers.copyInto(result);
            filteredServers.removeAllElements();
            return result;
        } catch (Exception e3) {
            return null;
        }
    }

    // 分发一条入队的网络消息
    public void dispatchNext() {
        // Handles at most one message per call; an empty queue does nothing.
        Object message = pollIncoming();
        if (message != null) {
            handleIncoming(message);
        }
    }

    // 构造一个发往服务器的数据帧（包含包头与必要占位字段）
    public static DataWriter buildPacket(short cmd, short subCmd) {
        DataWriter w = new DataWriter();
        // Header fields in write order: short 0, 1608, the session id, 18003, byte 113,
        // clientType, the account uin, and extraFlag, followed by extraData only when extraFlag is
        // positive and extraData is set.
        w.writeShortBE(0);
        w.writeShortBE(1608);
        w.writeShortBE(sessionId);
        w.writeShortBE(18003);
        w.writeByte(113);
        w.writeByte(clientType);
        // The & ~0L mask keeps every bit, and the int cast keeps the low 32 bits of the uin.
        w.writeIntBE((int) (MainApp.account.uin & ~0L));
        w.writeByte(extraFlag);
        if (extraFlag > 0 && extraData != null) {
            w.writeBytes(extraData);
        }
        w.writeShortBE(cmd);
        w.writeShortBE(subCmd);
        // Command 100 resets the id counter to 20100 before this packet takes its id from nextId.
        if (cmd == 100) {
            ByteCodec.idCounter = 20100;
        }
        // Command 416 writes ByteCodec.pingSerial and does not consume an id.
        if (cmd == 416) {
            w.writeIntBE(ByteCodec.pingSerial);
        } else {
            w.writeIntBE(ByteCodec.nextId());
        }
        return finishPacket(w);
    }

    // 收尾封包，未跳过时追加尾部字段
    public static DataWriter finishPacket(DataWriter writer) {
        writer.mark();
        // Unless skipHeader is set, the frame ends with short 0, the uin and int 500. mark is
        // called in both cases.
        if (!skipHeader) {
            writer.writeShortBE(0);
            writer.writeIntBE((int) (MainApp.account.uin & ~0L));
            writer.writeIntBE(500);
        }
        return writer;
    }

    // 从队列中取出一条已接收消息
    private Object pollIncoming() {
        // FIFO order: the oldest message, at index 0, is removed and returned.
        if (incoming.size() > 0) {
            Object o = incoming.elementAt(0);
            incoming.removeElementAt(0);
            return o;
        }
        return null;
    }

    // 处理一条网络消息并触发事件回调
    public void handleIncoming(Object message) {
        if (message == null) return;
        // The header is read in order: short, session id, short, two bytes, int, a length-prefixed
        // name, cmd, subCmd, serial, and one more short before the body.
        ByteReader reader = new ByteReader((byte[]) message);
        try {
            byte[] raw = (byte[]) message;
            int totalLen = raw.length + 2;
            int head1 = reader.readShort();
            // The server's session id replaces the static one, so the next buildPacket writes it
            // back.
            setSessionId(reader.readShort());
            int head2 = reader.readShort();
            int head3 = reader.readByte();
            int head4 = reader.readByte();
            int head5 = reader.readInt();
            byte nameLen = reader.readByte();
            // A length byte above 127 reads as negative, so the array creation throws and the
            // catch drops the message.
            byte[] nameBytes = new byte[nameLen];
            reader.readBytesRange(nameBytes, 0, nameLen);
            short cmd = reader.readShort();
            reader.setSubCmd(reader.readShort());
            reader.setSerial(reader.readInt());
            int bodyLen = totalLen - 23 - nameLen;
            int tag = reader.readShort();
            reader.markPosition();
            // handleEvent gets the reader past the header, with subCmd and serial already set on
            // it.
            MainApp.getGameApp().handleEvent(cmd, reader);
        } catch (Exception e) {
        }
    }

    /**
     * Package-level static accessors that expose the private closing flag, streams, queues and
     * error reporting to other classes in this package.
     */
    static boolean isClosing(SocketClient client) {
        return client.closing;
    }

    static DataInputStream getInput(SocketClient client) {
        return client.input;
    }

    static Vector getIncoming(SocketClient client) {
        return client.incoming;
    }

    static void reportErrorFor(SocketClient client, int code) {
        client.reportErrorCode(code);
    }

    static Vector getOutgoing(SocketClient client) {
        return client.outgoing;
    }

    static DataOutputStream getOutput(SocketClient client) {
        return client.output;
    }


    private int[] groupBits;

    /**
     * Stays -1 until setSessionId or the first parsed incoming message sets it.
     */
    private static short sessionId = -1;
    private static byte clientType = 0;

    /**
     * When positive and extraData is non-null, extraData is written into every header right after
     * this byte.
     */
    public static byte extraFlag = 0;
    public static byte[] extraData;

    /**
     * When true, finishPacket omits the trailing uin block.
     */
    public static boolean skipHeader = false;

    private static String serverListStoreName;
    public static String[] defaultServers;
    public static String[] servers;
    /**
     * Shared across all instances: the selection index, the consecutive failure count, and the
     * group whose mask filters the list.
     */
    public static int serverIndex;
    public static int failCount;
    public static byte serverGroup;

}
