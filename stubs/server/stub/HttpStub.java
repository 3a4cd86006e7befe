// Part of the game-server stand-in (see GameServer): the HTTP side on 127.0.0.1. It answers the
// client's tagged reports (511 start-up report, 506 notices, 509 chat phrases, 504 resource index,
// 510 task definitions), its binary request 14 (uuid), the download of the badge image the index
// lists, and the web pages the client opens. It uses the client's own tagged codec.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.DataBuffer;
import unnamed.DataWriter2;
import unnamed.ReportRequest;
import unnamed.SaveRecord;
import unnamed.SaveRecord2;
import unnamed.SaveState;
import unnamed.SyncData;

public class HttpStub {
    private final HttpServer server;
    private final boolean announceUpdate;
    private final String base;

    HttpStub(int port, boolean announceUpdate) throws IOException {
        this.announceUpdate = announceUpdate;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 20);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    int port() {
        return server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] request = GameServer.read(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        byte[] reply;
        String type = "application/octet-stream";
        try {
            if (path.startsWith("/res/")) {
                reply = blankPng();
                type = "image/png";
            } else if (path.startsWith("/page/")) {
                reply = ("<html><body>" + path.substring(6) + "</body></html>").getBytes("UTF-8");
                type = "text/html";
            } else if (request.length > 6 && request[0] == (byte) 0xFF) {
                reply = binary(((request[5] & 0xFF) << 8) | (request[6] & 0xFF));
            } else {
                reply = tagged(request);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new byte[0];
        }
        GameServer.log.println("http " + exchange.getRequestMethod() + " " + path + " (" + request.length + " bytes) -> " + reply.length + " bytes");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    /** 14 gets 4110 with a new uuid: the 5-byte header, the command, a version and the id. */
    private byte[] binary(int cmd) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0xFF);
        out.writeInt(0);
        GameServer.log.println("http binary " + cmd + " -> " + (0x1000 | cmd) + " (uuid 1)");
        out.writeShort(0x1000 | cmd);
        out.writeShort(1);
        out.writeUTF("1");
        byte[] reply = bytes.toByteArray();
        reply[4] = (byte) reply.length;
        return reply;
    }

    private byte[] tagged(byte[] body) throws IOException {
        ReportRequest request = new ReportRequest();
        request.read(new DataBuffer(body));
        SaveRecord reply = new SaveRecord();
        StringBuffer codes = new StringBuffer();
        for (int i = 0; i < request.records.size(); i++) {
            SaveState record = (SaveState) request.records.elementAt(i);
            codes.append(' ').append(record.code + 500);
            SyncData entry = new SyncData();
            entry.code = record.code;
            entry.payload = answer(record.code, record.payload);
            reply.entries.addElement(entry);
        }
        GameServer.log.println("http report" + codes + " (uuid \"" + request.uuid + "\")");
        DataWriter2 out = new DataWriter2();
        reply.write(out);
        return out.toByteArray();
    }

    private byte[] answer(short code, byte[] body) throws IOException {
        DataWriter2 out = new DataWriter2();
        switch (code + 500) {
            case 511: {
                // lowest version still served, newest version (above the client's 10700: an
                // update is offered), update page, hall URL, data URL, -, profile page, help
                // page, -, count
                out.writeTag((byte) 10, 0);
                out.write(10700, 0);
                out.write(announceUpdate ? 10800 : 10700, 1);
                out.write(announceUpdate ? base + "/page/update" : "", 2);
                out.write(base + "/hall", 3);
                out.write(base + "/data", 4);
                out.write("", 5);
                out.write(base + "/page/profile?gid=@{MGHALLGID}", 6);
                out.write(base + "/page/help", 7);
                out.write("", 8);
                out.write(announceUpdate ? 1 : 0, 9);
                out.writeTag((byte) 11, 0);
                Vector stamps = new Vector();
                stamps.addElement(stamp(6));
                stamps.addElement(stamp(9));
                stamps.addElement(stamp(11));
                out.write(stamps, 1);
                out.write(new Vector(), 2);
                out.write(0, 3);
                out.write("1", 4);
                break;
            }
            case 506: {
                out.writeTag((byte) 9, 0);
                out.write(2, 0);
                for (int i = 1; i <= 2; i++) {
                    out.writeTag((byte) 10, 0);
                    out.write((byte) 1, 0);
                    out.write("Notice " + i, 1);
                    out.write("Text of notice " + i + ".", 2);
                    out.write("Details", 3);
                    out.write(0, 4);
                    out.write(base + "/page/notice" + i, 5);
                    out.write(10, 6);
                    out.writeTag((byte) 11, 0);
                }
                out.write(1, 1);
                out.write(0, 2);
                break;
            }
            case 509: {
                Vector phrases = new Vector();
                for (int i = 1; i <= 4; i++) {
                    phrases.addElement("Phrase " + i);
                }
                out.write(phrases, 0);
                out.write(1, 1);
                break;
            }
            case 504: {
                SaveRecord2 entry = new SaveRecord2();
                entry.downloadUrl = base + "/res/glory.png";
                entry.name = "glory.png";
                entry.minVersion = 1;
                entry.version = 1;
                Vector entries = new Vector();
                entries.addElement(entry);
                out.write(entries, 0);
                break;
            }
            case 510: {
                Hashtable values = new Hashtable();
                values.put("LordTGC", taskIni());
                TaskDefinitions record = new TaskDefinitions();
                record.values = values;
                Vector records = new Vector();
                records.addElement(record);
                out.write(records, 0);
                out.write(1, 1);
                break;
            }
            default:
                break;
        }
        return out.toByteArray();
    }

    private static unnamed.Message stamp(int code) {
        SyncStamp stamp = new SyncStamp();
        stamp.code = (short) code;
        return stamp;
    }

    /** Two achievements and two tasks, in the INI text the client's ConfigParser reads. */
    private static String taskIni() {
        StringBuffer ini = new StringBuffer("ConfigNum=4\n");
        for (int id = 1; id <= 4; id++) {
            ini.append("[Task").append(id).append("]\nID=").append(id)
                    .append("\nIsAchievement=").append(id <= 2 ? 1 : 0)
                    .append("\nPicIndex=").append(id - 1)
                    .append("\nDesc=Task ").append(id)
                    .append("\nProcessDesc=In progress\nFinishDesc=Done\nAlias=T").append(id)
                    .append("\nDispOrder=").append(id).append('\n');
        }
        return ini.toString();
    }

    /** A 24x24 blank PNG (the badge sheet's placeholder). */
    static byte[] blankPng() throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(24, 24, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** {t0 code, t1 stamp}: a newer stamp than the client's marks the report pending. */
    static final class SyncStamp extends unnamed.Message {
        short code;

        public void write(DataWriter2 out) {
            out.write(code, 0);
            out.write(1, 1);
        }

        public void read(DataBuffer in) {
        }

        public void dump(StringBuffer buffer, int indent) {
        }
    }

    /** One record of 510: the map of configuration texts. */
    static final class TaskDefinitions extends unnamed.Message {
        Hashtable values;

        public void write(DataWriter2 out) throws IOException {
            out.write(values, 0);
        }

        public void read(DataBuffer in) {
        }

        public void dump(StringBuffer buffer, int indent) {
        }
    }
}
