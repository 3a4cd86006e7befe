// Part of the game-server stand-in (see GameServer): Chinese chess, type 27, in the messages the
// client's ChessPacketHandler reads. It gives the sides (63), has the first mover set the times
// (101; 35 -> 40 to the other seat, 112 -> the times 102 and the clocks 114 to both, then 113 to the proposer), passes
// each move on (17 -> 49 to both seats), answers undo (23 -> 54, 24 -> 81; 75 when too late), draw
// (19 -> 53, 20 -> 52 or the end) and resign (18), runs the clocks and ends the game (65) when a
// general is taken, a clock runs out, over 200 moves or a player leaves. A robot seat approves the
// times, agrees to an undo, refuses a draw and plays the first legal move of its lowest piece by
// the client's own rules (unnamed.ChessBoard). resume(seat) sends a running game again (68).
package stub;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import unnamed.ChessBoard;

public class ChessTableGame extends TableGame {
    /** A robot seat acts this long after its turn begins, time enough to ask it for an undo. */
    public static int robotDelayMs = 3000;
    /** The robots leave this long after the result, once the client has shown its result panel. */
    static final int RESULT_DELAY_MS = 6000;
    /** The first mover of the next game; the sides change from game to game. */
    private static int nextFirst;


    private final ChessBoard board = new ChessBoard();
    private int first;
    /** Minutes and seconds of the game time, the step time and the read time, as 35 carries them. */
    private int[] times = { 20, 0, 2, 0, 1, 0 };
    private boolean playing;
    private boolean over;
    private final int[] used = new int[2];
    private long turnStart;
    private int turnSerial;
    private boolean undoAsked;

    ChessTableGame(GameServer.Table table) {
        super(table);
    }

    public void start() {
        first = nextFirst;
        nextFirst ^= 1;
        board.firstSeat = (byte) first;
        board.setup();
        log("sides given, seat " + first + " moves first");
        table.toAll(new Msg().zeros(4).i(first).bytes(63, first));
        table.toAll(new Msg().bytes(101, first));
        if (robot(first)) {
            later(() -> {
                // The robot proposes the client's default times.
                table.toSeat(1 - first, times(new Msg()).bytes(40, first));
                if (robot(1 - first)) {
                    agreed();
                }
            });
        }
    }

    public void onData(int seat, byte[] body) {
        if (body.length < 10 || over) {
            return;
        }
        In in = new In(body, 10);
        switch (body[2]) {
            case 35:
                if (seat == first && !playing) {
                    for (int i = 0; i < 6; i++) {
                        times[i] = in.s();
                    }
                    if (robot(1 - first)) {
                        later(() -> agreed());
                    } else {
                        table.toSeat(1 - first, times(new Msg()).bytes(40, first));
                    }
                }
                break;
            case 112: {
                boolean yes = in.b() != 0;
                if (seat != first && !playing) {
                    if (yes) {
                        agreed();
                    } else {
                        // The refusing client leaves the table (105) and the proposer is told.
                        over = true;
                        table.toSeat(first, new Msg().b(0).bytes(113, seat));
                    }
                }
                break;
            }
            case 17:
                in.s();
                move(seat, in.b(), in.b(), in.b(), in.b(), in.b(), in.b());
                break;
            case 23:
                undoAsked(seat);
                break;
            case 24:
                if (undoAsked) {
                    undoAnswered(1 - seat, in.i() == 1);
                }
                break;
            case 19:
                if (playing) {
                    if (robot(1 - seat)) {
                        table.toSeat(seat, new Msg().bytes(52, 1 - seat));
                    } else {
                        table.toSeat(1 - seat, new Msg().bytes(53, seat));
                    }
                }
                break;
            case 20:
                if (playing) {
                    if (in.i() == 1) {
                        finish(2, 0, -1, false);
                    } else {
                        table.toSeat(1 - seat, new Msg().bytes(52, seat));
                    }
                }
                break;
            case 18:
                if (playing) {
                    finish(4, 1 - seat, seat, false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Both seats agreed on the times: they go to both with the clocks, which start the client's
     * clock display, and only then the agreement (113) to the proposer.
     */
    private void agreed() {
        playing = true;
        log("times agreed " + times[0] + ":" + times[1] + " step " + times[2] + ":" + times[3]);
        table.toAll(times(new Msg()).bytes(102, first));
        turn();
        table.toSeat(first, new Msg().b(1).bytes(113, 1 - first));
    }

    private Msg times(Msg m) {
        for (int i = 0; i < 6; i++) {
            m.s(times[i]);
        }
        return m;
    }

    private int toMove() {
        return board.turn == 0 ? first : 1 - first;
    }

    /** The clocks go to both seats, then the seat to move has its step (or read) time to move. */
    private void turn() {
        turnStart = System.currentTimeMillis();
        clocks();
        int seat = toMove();
        int serial = ++turnSerial;
        int total = times[0] * 60 + times[1];
        int limit = used[seat] < total ? times[2] * 60 + times[3] : times[4] * 60 + times[5];
        timer.schedule(() -> {
            synchronized (table.server) {
                if (serial == turnSerial && !over) {
                    log("seat " + seat + " ran out of time");
                    finish(4, 1 - seat, seat, true);
                }
            }
        }, limit * 1000L + 1000, TimeUnit.MILLISECONDS);
        if (robot(seat)) {
            later(() -> {
                if (serial == turnSerial && robot(seat)) {
                    robotMove(seat);
                }
            });
        }
    }

    private void clocks() {
        int elapsed = (int) ((System.currentTimeMillis() - turnStart) / 1000);
        int seat = toMove();
        Msg m = new Msg().i(used[0]).i(used[1]);
        for (int k = 0; k < 2; k++) {
            m.i(seat == 0 ? elapsed : 0).i(seat == 1 ? elapsed : 0);
        }
        table.toAll(m.i(times[0] * 60 + times[1]).i(times[2] * 60 + times[3]).i(times[4] * 60 + times[5]).bytes(114, seat));
    }

    /** The seat's view of the board, so that ChessBoard.canMove judges its move. */
    private void as(int seat) {
        board.localSeat = (byte) seat;
        board.myColor = (byte) (seat == first ? 0 : 1);
    }

    private void move(int seat, int piece, int target, int fromX, int fromY, int toX, int toY) {
        as(seat);
        if (!playing || seat != toMove() || piece < 0 || piece >= 32 || board.positions[piece][0] != fromX
                || board.positions[piece][1] != fromY || !board.canMove((byte) piece, new int[] { toX, toY })) {
            log("seat " + seat + " move of piece " + piece + " to " + toX + "," + toY + " refused");
            return;
        }
        used[seat] += (int) ((System.currentTimeMillis() - turnStart) / 1000);
        int taken = board.squares[toX][toY];
        board.move((byte) piece, new int[] { toX, toY });
        // ChessBoard.finished is shared by every board of the process (other tables too), so the
        // stand-in clears it and tells the end by the general taken.
        ChessBoard.finished = false;
        undoAsked = false;
        log("seat " + seat + " moves piece " + piece + " to " + toX + "," + toY);
        table.toAll(new Msg().zeros(4).b(toX).b(toY).b(piece).bytes(49, seat));
        if (taken == 0 || taken == 16) {
            finish(4, seat, 1 - seat, false);
        } else if (board.moveCount >= 200) {
            finish(1, 0, -1, false);
        } else {
            turn();
        }
    }

    /** The plainest legal move: the lowest piece that can move, to the first square it can reach. */
    private void robotMove(int seat) {
        as(seat);
        for (int piece = seat * 16; piece < seat * 16 + 16; piece++) {
            for (int c = 1; c <= 9; c++) {
                for (int r = 1; r <= 10; r++) {
                    if (board.positions[piece][0] > 0 && board.canMove((byte) piece, new int[] { c, r })) {
                        move(seat, piece, board.squares[c][r], board.positions[piece][0], board.positions[piece][1], c, r);
                        return;
                    }
                }
            }
        }
        log("seat " + seat + " has no legal move");
        finish(4, 1 - seat, seat, false);
    }

    /** An undo is asked on the opponent's turn, so it takes back the asker's last move. */
    private void undoAsked(int seat) {
        if (!playing || seat == toMove() || board.moveCount == 0) {
            table.toSeat(seat, new Msg().bytes(75, seat));
        } else if (robot(1 - seat)) {
            undoAsked = true;
            undoAnswered(seat, true);
        } else {
            undoAsked = true;
            table.toSeat(1 - seat, new Msg().bytes(54, seat));
        }
    }

    private void undoAnswered(int asker, boolean yes) {
        undoAsked = false;
        table.toSeat(asker, new Msg().i(yes ? 1 : 0).bytes(81, 1 - asker));
        if (yes) {
            board.undo();
            log("seat " + asker + " takes back a move");
            turn();
        }
    }

    /**
     * 65: the end type (1 over 200 moves, 2 draw, 4 a result, 6 the other seat left), the scores
     * of both seats, the timed-out flags and the seat it names (the winner).
     */
    private void finish(int type, int winner, int loser, boolean timeout) {
        over = true;
        turnSerial++;
        int[] scores = new int[2];
        if (type == 4) {
            scores[winner] = 10;
            scores[loser] = -10;
        }
        for (int seat = 0; seat < 2; seat++) {
            GameServer.Player p = table.seats[seat];
            if (p != null) {
                p.score += scores[seat];
            }
        }
        log("game over, type " + type + ", seat " + winner + (timeout ? " by time" : ""));
        table.toAll(new Msg().zeros(4).i(type).i(1).i(scores[0]).i(scores[1]).i(timeout && loser == 0 ? 3 : 0)
                .i(timeout && loser == 1 ? 3 : 0).i(0).i(0).b(winner).bytes(65, winner));
        leaveLater(RESULT_DELAY_MS);
    }

    /** A player left during the game, or while the times were set: the one who stays is told that the other left. */
    public void end(int winner) {
        if (!over) {
            tellLeft(table, true);
        }
        over = true;
        turnSerial++;
        super.end(winner);
    }

    /** After the leaving player's seat is cleared, each human still seated gets 65 type 6, in chess's or gomoku's form. */
    static void tellLeft(GameServer.Table table, boolean chess) {
        GameServer.Player[] before = table.seats.clone();
        timer.execute(() -> {
            synchronized (table.server) {
                for (int seat = 0; seat < before.length; seat++) {
                    if (before[seat] != null && !before[seat].robot && table.seats[seat] == before[seat]) {
                        Msg m = new Msg();
                        if (chess) {
                            m.zeros(4).i(6).i(1).i(0).i(0).i(0).i(0).i(0).i(0).b(seat);
                        } else {
                            m.i(6).i(seat);
                        }
                        table.toSeat(seat, m.bytes(65, seat));
                    }
                }
            }
        });
    }

    /** The running game sent again to a seat that comes back: 68, the times and the clocks. */
    public void resume(int seat) {
        Msg m = new Msg().b(0).zeros(3);
        for (int c = 0; c < 11; c++) {
            for (int r = 0; r < 12; r++) {
                m.i(board.squares[c][r]);
            }
        }
        for (int p = 0; p < 32; p++) {
            m.i(board.positions[p][0]).i(board.positions[p][1]);
        }
        m.i(board.lastFrom[0]).i(board.lastFrom[1]).i(board.lastTo[0]).i(board.lastTo[1]).i(board.turn);
        table.toSeat(seat, m.s(0).s(0).b(first).b(0).b(0).bytes(68, seat));
        table.toSeat(seat, times(new Msg()).bytes(102, first));
        clocks();
    }

    /** A robot's seat, or the seat kept for an absent player, which the robot plays until it comes back. */
    private boolean robot(int seat) {
        GameServer.Player p = table.seats[seat];
        return p == null || p.robot || !(p instanceof GameServer.Session);
    }

    /** Runs a robot's answer after its delay, unless the game ended meanwhile. */
    private void later(Runnable action) {
        timer.schedule(() -> {
            synchronized (table.server) {
                if (!over && table.game == this) {
                    action.run();
                }
            }
        }, robotDelayMs, TimeUnit.MILLISECONDS);
    }

    private void log(String text) {
        GameServer.log.println("table " + table.number + ": " + text);
    }

    /**
     * One game message (127 body) as ChessPacketHandler reads it: a short, the command, the seat
     * it concerns, a short and a little-endian int (the lengths), then the little-endian body.
     */
    static final class Msg {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Msg b(int v) {
            out.write(v);
            return this;
        }

        Msg s(int v) {
            return b(v).b(v >> 8);
        }

        Msg i(int v) {
            return s(v).s(v >> 16);
        }

        Msg zeros(int n) {
            for (int k = 0; k < n; k++) {
                b(0);
            }
            return this;
        }

        byte[] bytes(int cmd, int seat) {
            byte[] body = out.toByteArray();
            int length = 10 + body.length;
            ByteArrayOutputStream m = new ByteArrayOutputStream();
            m.write(length >> 8);
            m.write(length);
            m.write(cmd);
            m.write(seat);
            m.write(0);
            m.write(0);
            for (int k = 0; k < 4; k++) {
                m.write(length >> (8 * k));
            }
            m.write(body, 0, body.length);
            return m.toByteArray();
        }
    }

    /** Reads a client's game message body: little-endian, after the 10 header bytes (a short, the command, three zeros, an int). */
    static final class In {
        private final byte[] data;
        private int pos;

        In(byte[] data, int pos) {
            this.data = data;
            this.pos = pos;
        }

        int b() {
            return pos < data.length ? data[pos++] : 0;
        }

        int s() {
            return (b() & 0xFF) | (b() << 8);
        }

        int i() {
            return (s() & 0xFFFF) | (s() << 16);
        }
    }
}
