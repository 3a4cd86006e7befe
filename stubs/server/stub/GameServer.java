// Stand-in for the game hall's server, which is not rebuilt: a plain server on 127.0.0.1 that speaks
// the client's socket protocol (login, hall, tables, seats, chat, tasks, ping) and, through
// HttpStub, its HTTP reports, so that every job of the client can be run on this machine. Empty
// seats are taken by robot players; each game's own messages are played by a TableGame.
// It logs each message it receives and sends, one line each.
package stub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServer {
    static PrintStream log = System.out;

    /** Zones of each game type: two a type, ids 1 and 2. */
    static final int[] GAME_TYPES = { 69, 173, 48, 27, 8 };

    final Map<Long, String[]> accounts = new HashMap<>();
    final List<Session> sessions = new ArrayList<>();
    final List<Table> tables = new ArrayList<>();
    private short nextSession = 1;
    private ServerSocket listener;
    HttpStub http;

    public static void main(String[] args) throws Exception {
        int port = 14000;
        int httpPort = 14080;
        String accountFile = "stubs/server/accounts.txt";
        boolean update = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--http")) {
                httpPort = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--accounts")) {
                accountFile = args[++i];
            } else if (args[i].equals("--update")) {
                update = true;
            }
        }
        GameServer server = new GameServer(new File(accountFile));
        server.start(port, httpPort, update);
        log.println("stand-in listening on 127.0.0.1:" + server.port() + ", http on 127.0.0.1:" + server.http.port());
    }

    public GameServer(File accountFile) throws IOException {
        for (String line : Files.readAllLines(accountFile.toPath())) {
            line = line.trim();
            if (line.length() > 0 && !line.startsWith("#")) {
                String[] parts = line.split("\\s+");
                accounts.put(Long.parseLong(parts[0]), parts);
            }
        }
    }

    /** Port 0 takes any free port; port() tells which. */
    public void start(int port, int httpPort, boolean announceUpdate) throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        http = new HttpStub(httpPort, announceUpdate);
        Thread accept = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    Session session = new Session(this, socket);
                    synchronized (this) {
                        sessions.add(session);
                    }
                    new Thread(session, "session").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "accept");
        accept.setDaemon(true);
        accept.start();
        Thread ping = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    return;
                }
                for (Session s : snapshot()) {
                    if (s.uin != 0) {
                        s.send(416, new Out().i(1).i(2).s(0));
                    }
                }
            }
        }, "ping");
        ping.setDaemon(true);
        ping.start();
    }

    public int port() {
        return listener.getLocalPort();
    }

    public int httpPort() {
        return http.port();
    }

    public void stop() throws IOException {
        listener.close();
        http.stop();
        for (Session s : snapshot()) {
            s.close();
        }
    }

    synchronized List<Session> snapshot() {
        return new ArrayList<>(sessions);
    }

    synchronized short newSessionId() {
        return nextSession++;
    }

    synchronized void removed(Session s) {
        sessions.remove(s);
    }

    static int maxPlayers(int gameType) {
        return gameType == 48 ? 4 : gameType == 27 || gameType == 8 ? 2 : 3;
    }

    /** The first table of the zone with a free seat and no game running, else a new one. */
    synchronized Table tableFor(int gameType, int zone, Table avoid) {
        for (Table t : tables) {
            if (t != avoid && t.gameType == gameType && t.zone == zone && t.game == null && t.freeSeat() >= 0) {
                return t;
            }
        }
        Table t = new Table(this, gameType, zone, tables.size() + 1);
        tables.add(t);
        return t;
    }

    synchronized int online(int gameType, int zone) {
        int n = 0;
        for (Table t : tables) {
            if (t.gameType == gameType && t.zone == zone) {
                for (Player p : t.seats) {
                    n += p != null && !p.robot ? 1 : 0;
                }
            }
        }
        return n;
    }

    /** A player at a table: a client's session or a robot of the stand-in. */
    public static class Player {
        long uin;
        String nick;
        boolean robot;
        Table table;
        int seat = -1;
        boolean ready;
        int score = 1000;

        /** One seat record (PREC) of this player; bit 128 of its second int marks the table's owner. */
        void writeRecord(Out out, int state) {
            out.u32(uin).wstr(nick).b(0).s(seat).s(0).i(score).i(table != null && table.owner() == this ? 128 : 0).i(0).s(state).b(50).b(0).b(0);
        }

        void send(int cmd, Out body) {
        }
    }

    /** A table of a zone, its seats and the game played at it. */
    public static class Table {
        final GameServer server;
        final int gameType;
        final int zone;
        final int number;
        final Player[] seats;
        TableGame game;

        Table(GameServer server, int gameType, int zone, int number) {
            this.server = server;
            this.gameType = gameType;
            this.zone = zone;
            this.number = number;
            this.seats = new Player[maxPlayers(gameType)];
        }

        int freeSeat() {
            for (int i = 0; i < seats.length; i++) {
                if (seats[i] == null) {
                    return i;
                }
            }
            return -1;
        }

        /** The owner, who alone may kick: the human at the first taken seat. */
        Player owner() {
            for (Player p : seats) {
                if (p != null && !p.robot) {
                    return p;
                }
            }
            return null;
        }

        int state(Player p) {
            return game != null ? 4 : p.ready ? 3 : 2;
        }

        /** POS5, then the seat records, the title and the note, as 407 and 136 carry them. */
        Out tableInfo(Player me, Out out) {
            out.s(zone).s(number).s(me.seat).s(seats.length).s(me.seat);
            int count = 0;
            for (Player p : seats) {
                count += p != null ? 1 : 0;
            }
            out.s(count);
            for (Player p : seats) {
                if (p != null) {
                    p.writeRecord(out, state(p));
                }
            }
            return out.wstr("Zone " + zone).wstr("Table " + number);
        }

        void sit(Player p, int seat) {
            seats[seat] = p;
            p.table = this;
            p.seat = seat;
            p.ready = false;
            seatEvent(3, p);
        }

        void leave(Player p) {
            if (game != null) {
                game.end(-1);
            }
            seatEvent(2, p);
            seats[p.seat] = null;
            p.table = null;
            p.seat = -1;
            p.ready = false;
            boolean humans = false;
            for (Player q : seats) {
                humans |= q != null && !q.robot;
            }
            if (!humans) {
                for (int i = 0; i < seats.length; i++) {
                    seats[i] = null;
                }
            }
        }

        /** 410 with one record: join 3, remove 2, ready 5, playing 1, kicked 13. */
        void seatEvent(int event, Player p) {
            seatEvent(event, p, new byte[0]);
        }

        /** The payload: a kick (13) carries the kicker's number. */
        void seatEvent(int event, Player p, byte[] payload) {
            Out out = new Out().s(1).b(event).i(0).u32(p.uin).s(0).b(p.seat).b(1);
            p.writeRecord(out, state(p));
            out.s(payload.length).bytes(payload);
            broadcast(410, out, null);
        }

        void broadcast(int cmd, Out body, Player except) {
            for (Player p : seats) {
                if (p != null && p != except) {
                    p.send(cmd, body);
                }
            }
        }

        /** Starts the game when every seat is taken and ready; robots fill the empty seats. */
        void checkStart() {
            for (Player p : seats) {
                if (p != null && !p.ready) {
                    return;
                }
            }
            for (int i = 0; i < seats.length; i++) {
                if (seats[i] == null) {
                    Player robot = new Player();
                    robot.robot = true;
                    robot.uin = 90000 + number * 10 + i;
                    robot.nick = "Robot " + (i + 1);
                    sit(robot, i);
                    robot.ready = true;
                    seatEvent(5, robot);
                }
            }
            game = TableGame.create(this);
            log.println("table " + number + ": game " + gameType + " starts");
            if (game != null) {
                game.start();
            }
        }

        /** Sends one game message (127) to one seat; a robot's game answers it itself. */
        void toSeat(int seat, byte[] payload) {
            Player p = seats[seat];
            if (p != null && !p.robot) {
                p.send(127, new Out().bytes(payload));
            }
        }

        void toAll(byte[] payload) {
            for (int i = 0; i < seats.length; i++) {
                toSeat(i, payload);
            }
        }

        /** Called by the game at its end: everyone is no longer ready, robots leave. */
        void gameOver() {
            game = null;
            for (Player p : seats) {
                if (p != null) {
                    p.ready = false;
                }
            }
            for (Player p : seats) {
                if (p != null && p.robot) {
                    leave(p);
                }
            }
        }
    }

    /** Body of a message going to the client, big-endian. */
    public static class Out {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream data = new DataOutputStream(bytes);

        public Out b(int v) {
            bytes.write(v);
            return this;
        }

        public Out s(int v) {
            return b(v >> 8).b(v);
        }

        public Out i(int v) {
            return s(v >> 16).s(v);
        }

        public Out u32(long v) {
            return i((int) v);
        }

        public Out l(long v) {
            return i((int) (v >> 32)).i((int) v);
        }

        public Out bytes(byte[] v) {
            bytes.write(v, 0, v.length);
            return this;
        }

        /** WSTR: the byte length, then FF FE and UTF-16LE. */
        public Out wstr(String text) {
            byte[] le = text.getBytes(java.nio.charset.StandardCharsets.UTF_16LE);
            s(le.length + 2).b(0xFF).b(0xFE);
            return bytes(le);
        }

        /** U8STR: the byte length, then UTF-8. */
        public Out u8str(String text) {
            byte[] utf = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            return s(utf.length).bytes(utf);
        }

        public byte[] toByteArray() {
            return bytes.toByteArray();
        }
    }

    /** One client's connection. */
    static class Session extends Player implements Runnable {
        final GameServer server;
        final Socket socket;
        final OutputStream out;
        short sessionId = -1;
        int gameType;
        int serial = 1;
        int captchaTries;
        long pendingUin;

        Session(GameServer server, Socket socket) throws IOException {
            this.server = server;
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int length = in.readUnsignedShort();
                    byte[] frame = new byte[length - 2];
                    in.readFully(frame);
                    receive(frame);
                }
            } catch (IOException e) {
                log.println("session " + uin + " closed");
            } finally {
                if (table != null) {
                    synchronized (server) {
                        table.leave(this);
                    }
                }
                server.removed(this);
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        void send(int cmd, Out body) {
            send(cmd, 10, body);
        }

        /** One message; most carry subCmd 10, the captcha's 415 carries 11 (hint) or 12 (image). */
        synchronized void send(int cmd, int subCmd, Out body) {
            byte[] payload = body.toByteArray();
            Out frame = new Out();
            frame.s(25 + payload.length).s(1608).s(sessionId).s(18003).b(113).b(0).u32(uin).b(0);
            frame.s(cmd).s(subCmd).i(serial++).s(payload.length + 2).bytes(payload);
            try {
                out.write(frame.toByteArray());
                out.flush();
                log.println("-> " + uin + " cmd " + cmd + (subCmd != 10 ? " sub " + subCmd : "") + " (" + payload.length + " bytes)");
            } catch (IOException e) {
                close();
            }
        }

        private void receive(byte[] frame) throws IOException {
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(frame));
            in.readUnsignedShort();
            in.readShort();
            in.readUnsignedShort();
            in.readUnsignedByte();
            in.readUnsignedByte();
            long headerUin = in.readInt() & 0xFFFFFFFFL;
            in.skipBytes(in.readUnsignedByte());
            int cmd = in.readUnsignedShort();
            in.readUnsignedShort();
            in.readInt();
            in.skipBytes(10);
            log.println("<- " + headerUin + " cmd " + cmd + " (" + in.available() + " bytes)");
            synchronized (server) {
                handle(cmd, headerUin, in);
            }
        }

        private void handle(int cmd, long headerUin, DataInputStream in) throws IOException {
            switch (cmd) {
                case 100:
                    login(headerUin, in);
                    break;
                case 415:
                    captcha(in);
                    break;
                case 101:
                    send(101, new Out().s(0));
                    close();
                    break;
                case 400:
                case 427: {
                    in.readShort();
                    in.readShort();
                    in.readShort();
                    int type = in.readShort();
                    zoneList(cmd, type);
                    break;
                }
                case 407: {
                    gameType = in.readShort();
                    int type = in.readShort();
                    in.readUnsignedByte();
                    int zone = in.readShort();
                    enter(zone, type == 4);
                    break;
                }
                case 111:
                    quickMatch(in.readShort());
                    break;
                case 113:
                    send(113, new Out());
                    if (table != null) {
                        ready = true;
                        table.seatEvent(5, this);
                        table.checkStart();
                    }
                    break;
                case 105:
                case 112:
                    send(cmd, new Out());
                    if (table != null) {
                        table.leave(this);
                    } else if (cmd == 105) {
                        giveUpInterrupted();
                    }
                    break;
                case 114:
                    kick(in.readInt() & 0xFFFFFFFFL);
                    break;
                case 124:
                    chat(in);
                    break;
                case 123:
                    if (table != null && table.game != null) {
                        byte[] body = new byte[in.available()];
                        in.readFully(body);
                        table.game.onData(seat, body);
                    }
                    break;
                case 136:
                    rejoin();
                    break;
                case 7303:
                case 7304:
                    tasks(cmd);
                    break;
                case 940: case 941: case 949: new ShopStub(this).handle(cmd, in); break;
                default:
                    // 416 answers our ping, 500 keeps the link alive: nothing to answer.
                    break;
            }
        }

        private void login(long number, DataInputStream in) throws IOException {
            byte[] hash = new byte[16];
            in.readFully(hash);
            in.readInt();
            gameType = in.readShort();
            String[] account = server.accounts.get(number);
            if (account == null || !java.util.Arrays.equals(hash, md5(md5(account[1].getBytes("UTF-8"))))) {
                log.println("login " + number + " refused: " + (account == null ? "no such account" : "wrong password"));
                send(100, new Out().s(4).s(-1).s(-1).s(-1).s(-1).s(-1).s(0).s(0));
                return;
            }
            if (java.util.Arrays.asList(account).contains("captcha")) {
                // The login waits for a typed code: any code that is not empty.
                pendingUin = number;
                captchaTries = 0;
                sendCaptchaImage();
                return;
            }
            loggedIn(number, account);
        }

        /** 411: u8 type (1 forced logout, 2 warning, 3 error box), u8 0, u8 length, the text. */
        static Out message(int type, String text) {
            byte[] wstr = new Out().wstr(text).toByteArray();
            return new Out().b(type).b(0).b(wstr.length - 2).bytes(java.util.Arrays.copyOfRange(wstr, 2, wstr.length));
        }

        /** 415 sub 10 from the client: short type (0 a typed code, 1 a new image), id, kind, code. */
        private void captcha(DataInputStream in) throws IOException {
            int type = in.readShort();
            in.readShort();
            in.readShort();
            byte[] code = new byte[in.readShort()];
            in.readFully(code);
            if (pendingUin == 0) {
                return;
            }
            if (type == 1) {
                sendCaptchaImage();
            } else if (code.length == 0) {
                log.println("captcha of " + pendingUin + ": empty code refused");
                send(415, 11, new Out().s(1).wstr("The code may not be empty: type any letters or digits."));
            } else {
                log.println("captcha of " + pendingUin + ": code \"" + new String(code, "UTF-8") + "\" accepted");
                long number = pendingUin;
                pendingUin = 0;
                loggedIn(number, server.accounts.get(number));
            }
        }

        /** 415 sub 12: session, captcha id, a short, 2 bytes, format 1 (PNG), length, the image. */
        private void sendCaptchaImage() throws IOException {
            byte[] png = captchaPng(++captchaTries);
            send(415, 12, new Out().s(sessionId).s(captchaTries).s(0).s(0).s(1).s(png.length).bytes(png));
        }

        private void loggedIn(long number, String[] account) {
            boolean twice = false;
            for (Session other : server.snapshot()) {
                if (other != this && other.uin == number) {
                    // The number logs in again elsewhere: the old link is forced off (411 type 1;
                    // its client closes it), the new one is warned (411 type 2).
                    other.send(411, message(1, "Your number logged in elsewhere; you are logged out."));
                    twice = true;
                }
            }
            uin = number;
            nick = "Player " + number;
            sessionId = server.newSessionId();
            Out out = new Out().s(0).s(sessionId).s(0);
            Table interrupted = java.util.Arrays.asList(account).contains("rejoin") ? interruptedGame() : null;
            if (interrupted != null) {
                out.s(interrupted.zone).s(interrupted.number).s(0).s(interrupted.seats.length).s(0);
            } else {
                out.s(-1).s(-1).s(-1).s(-1).s(-1);
            }
            send(100, out.s(0).s(0));
            ads();
            if (twice) {
                send(411, message(2, "Your number was logged in twice; log in again if in doubt."));
            }
        }

        /** The rejoin account's game: its seat 0 kept for it, robots at the others. */
        private Table interruptedGame() {
            for (Table t : server.tables) {
                if (t.seats[0] != null && t.seats[0].uin == uin) {
                    return t;
                }
            }
            Table t = server.tableFor(gameType > 0 ? gameType : 69, 1, null);
            Player placeholder = new Player();
            placeholder.uin = uin;
            placeholder.nick = nick;
            placeholder.seat = 0;
            t.seats[0] = placeholder;
            if (t.gameType == 48 || t.gameType == 69 || t.gameType == 173 || t.gameType == 27 || t.gameType == 8) {
                // The game is already running: robots at the other seats, the game plays the
                // absent seat until it rejoins and restores the round (FourSeatGame, LandlordGame,
                // ChessTableGame, GomokuTableGame).
                placeholder.ready = true;
                t.checkStart();
            }
            return t;
        }

        private void rejoin() {
            for (Table t : server.tables) {
                if (t.seats[0] != null && t.seats[0].uin == uin && t.seats[0] != this) {
                    t.seats[0] = null;
                    t.sit(this, 0);
                    ready = true;
                    send(136, t.tableInfo(this, new Out().s(0)));
                    if (t.game == null) {
                        t.checkStart();
                    } else {
                        t.game.resume(0);
                    }
                    return;
                }
            }
            send(136, new Out().s(1));
        }

        /** 105 from the rejoin prompt's "no": the interrupted game's kept seat is given up. */
        private void giveUpInterrupted() {
            for (Table t : server.tables) {
                if (t.seats[0] != null && t.seats[0].uin == uin && t.seats[0] != this) {
                    t.seats[0] = null;
                }
            }
        }

        /** 4099: the hall's ad line, one ad (code, value, text, icon, link). */
        private void ads() {
            send(4099, new Out().s(4099).s(1).s(1).s(1).s(0).u8str("Ad: today's events")
                    .u8str("").u8str("http://127.0.0.1:" + server.httpPort() + "/page/ad"));
        }

        private void zoneList(int cmd, int type) {
            if (cmd == 400) {
                Out out = new Out().s(0).s(0).s(2);
                for (int zone = 1; zone <= 2; zone++) {
                    out.wstr("Zone " + zone).s(zone).i(server.online(type, zone));
                }
                send(400, out);
            } else {
                Out out = new Out().s(0).s(0).s(2);
                for (int zone = 1; zone <= 2; zone++) {
                    Out record = new Out().wstr("Room " + zone).s(zone).s(2).i(server.online(type, zone)).i(10).wstr("");
                    byte[] r = record.toByteArray();
                    out.s(r.length + 2).bytes(r);
                }
                send(427, out);
            }
        }

        private void enter(int zone, boolean change) {
            Table old = table;
            if (old != null) {
                if (!change) {
                    zone = old.zone;
                }
                old.leave(this);
            }
            Table t = server.tableFor(gameType, zone, change ? old : null);
            t.sit(this, t.freeSeat());
            if (gameType == 173) {
                // The fee notice comes before the room it is shown in.
                send(411, new Out().b(2).b(0).b(0));
                Out fee = new Out();
                fee.b(2).b(0);
                byte[] text = new Out().wstr("\u6bcf\u5c40\u60a8\u5c06\u6d88\u801710\u6b22\u4e50\u8c46").toByteArray();
                fee.b(text.length - 2).bytes(java.util.Arrays.copyOfRange(text, 2, text.length));
                send(411, fee);
            }
            send(407, t.tableInfo(this, new Out().s(0)));
        }

        /** 111 at a room of type 173: seated at once, told by 186 and 190, the table by 136. */
        private void quickMatch(int zone) {
            if (table == null) {
                enter(zone, false);
            }
            Out out = new Out().s(0).s(1);
            writeRecord(out, 2);
            out.b(0).s(table.seats.length).s(seat).wstr("");
            send(186, out);
            send(190, new Out().s(seat).s(seat));
            ready = true;
            send(136, table.tableInfo(this, new Out().s(0)));
            table.seatEvent(5, this);
            table.checkStart();
        }

        private void kick(long target) {
            // Refused (an empty text) unless the owner kicks a player at his table between games.
            if (table != null && table.owner() == this && table.game == null) {
                for (Player p : table.seats) {
                    if (p != null && p.uin == target && p != this) {
                        table.seatEvent(13, p, new Out().u32(uin).toByteArray());
                        table.leave(p);
                        p.send(105, new Out());
                        send(114, new Out().s(0).s(0).s(0).wstr("Player left the table"));
                        return;
                    }
                }
            }
            send(114, new Out().s(0).s(0).s(0).wstr(""));
        }

        private void chat(DataInputStream in) throws IOException {
            int length = in.readUnsignedShort();
            byte[] text = new byte[length];
            in.readFully(text);
            String message = new String(text, 2, text.length - 2, "UTF-16BE");
            if (table != null) {
                table.broadcast(129, new Out().wstr(nick + ":" + message).u32(uin), null);
            }
        }

        /** 7303 achievements 1 and 2, 7304 tasks 3 and 4 (HttpStub's definitions), the first of each done. */
        private void tasks(int cmd) {
            Out out = new Out().s(0).u32(uin).i(0).s(gameType).i(0).i(0).s(2);
            for (int id = 1; id <= 2; id++) {
                if (cmd == 7303) {
                    out.s(0).s(id).b(id == 1 ? 1 : 0).u32(0).s(1).l(System.currentTimeMillis());
                } else {
                    out.s(0).s(id + 2).s(id == 1 ? 3 : 2).s(1).l(System.currentTimeMillis());
                }
            }
            send(cmd, out);
        }

        /** Sent by a game at its end to the winners: achievement 1 reached. */
        void achievement() {
            send(7310, new Out().u32(uin).s(0).s(1).b(1).u32(0));
        }
    }

    /** The captcha picture: bars that change with each try, no text to read (any code is taken). */
    static byte[] captchaPng(int seed) throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(80, 24, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, ((x / 8 + seed) % 2 == 0) ? 0xF0E0A0 : 0x305080);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static byte[] md5(byte[] input) {
        try {
            return java.security.MessageDigest.getInstance("MD5").digest(input);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
