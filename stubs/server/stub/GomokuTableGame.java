// Part of the game-server stand-in (see GameServer): gomoku, type 8, in the messages the client's
// GomokuGame reads (the chess framing, see ChessTableGame.Msg). It gives the first mover (63) and
// the clocks (114), passes each stone on (17 -> 49 to both seats), refuses a stone on an occupied
// point or out of turn, judges five in a row (along the four lines through each new stone; the
// client's GomokuGame.findFive cannot serve, as loading the client's screen classes needs a device),
// answers undo (23 -> 54, 24 -> 81), draw (19 -> 53, 20 -> 52 or the end) and resign (18), and ends
// the game (65) on five, a full board, a clock run out or a player leaving. A robot seat agrees to
// an undo, refuses a draw and puts its stone on the first free point, row by row. resume(seat)
// sends a running game again (68).
package stub;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stub.ChessTableGame.In;
import stub.ChessTableGame.Msg;

public class GomokuTableGame extends TableGame {
    /** The game time of each seat and the time of one move, in seconds. */
    static final int GAME_SECONDS = 900;
    static final int MOVE_SECONDS = 60;
    static final int RESULT_DELAY_MS = 6000;
    /** The five blink on the clients this long before the result. */
    static final int FIVE_SHOWN_MS = 2500;
    private static int nextFirst;

    /** The client's grid bits: 2 a stone of the first mover, 1 one of the second. */
    private final short[][] grid = new short[15][15];
    private final List<int[]> stones = new ArrayList<>();
    private int first;
    private boolean over;
    private final int[] used = new int[2];
    private long turnStart;
    private int turnSerial;
    private boolean undoAsked;

    GomokuTableGame(GameServer.Table table) {
        super(table);
    }

    public void start() {
        first = nextFirst;
        nextFirst ^= 1;
        log("seat " + first + " moves first");
        table.toAll(new Msg().i(first).bytes(63, first));
        turn();
    }

    public void onData(int seat, byte[] body) {
        if (body.length < 10 || over) {
            return;
        }
        In in = new In(body, 10);
        switch (body[2]) {
            case 17:
                place(seat, in.b(), in.b());
                break;
            case 23:
                if (seat == toMove() || stones.isEmpty()) {
                    log("seat " + seat + " asks an undo out of turn");
                } else if (robot(1 - seat)) {
                    undoAnswered(seat, true);
                } else {
                    undoAsked = true;
                    table.toSeat(1 - seat, new Msg().bytes(54, seat));
                }
                break;
            case 24:
                if (undoAsked) {
                    undoAnswered(1 - seat, in.i() == 1);
                }
                break;
            case 19:
                if (robot(1 - seat)) {
                    table.toSeat(seat, new Msg().bytes(52, 1 - seat));
                } else {
                    table.toSeat(1 - seat, new Msg().bytes(53, seat));
                }
                break;
            case 20:
                if (in.i() == 1) {
                    finish(2, 0);
                } else {
                    table.toSeat(1 - seat, new Msg().bytes(52, seat));
                }
                break;
            case 18:
                finish(4, 1 - seat);
                break;
            default:
                break;
        }
    }

    private int toMove() {
        return stones.size() % 2 == 0 ? first : 1 - first;
    }

    /** The clocks go to both seats; the seat to move has its move time, or what is left of its game time. */
    private void turn() {
        turnStart = System.currentTimeMillis();
        clocks();
        int seat = toMove();
        int serial = ++turnSerial;
        int limit = Math.min(MOVE_SECONDS, GAME_SECONDS - used[seat]);
        timer.schedule(() -> {
            synchronized (table.server) {
                if (serial == turnSerial && !over) {
                    log("seat " + seat + " ran out of time");
                    finish(7, 1 - seat);
                }
            }
        }, Math.max(limit, 0) * 1000L + 1000, TimeUnit.MILLISECONDS);
        if (robot(seat)) {
            timer.schedule(() -> {
                synchronized (table.server) {
                    if (serial == turnSerial && !over && table.game == this && robot(seat)) {
                        robotMove(seat);
                    }
                }
            }, ChessTableGame.robotDelayMs, TimeUnit.MILLISECONDS);
        }
    }

    private void clocks() {
        table.toAll(new Msg().i(GAME_SECONDS).i(MOVE_SECONDS).i(used[0]).i(used[1]).bytes(114, toMove()));
    }

    private void place(int seat, int x, int y) {
        if (seat != toMove() || x < 0 || x >= 15 || y < 0 || y >= 15 || grid[x][y] != 0) {
            log("seat " + seat + " stone on " + x + "," + y + " refused");
            return;
        }
        used[seat] += (int) ((System.currentTimeMillis() - turnStart) / 1000);
        grid[x][y] = (short) (seat == first ? 2 : 1);
        stones.add(new int[] { x, y });
        undoAsked = false;
        log("seat " + seat + " stone on " + x + "," + y);
        table.toAll(new Msg().b(x).b(y).bytes(49, seat));
        if (five(x, y)) {
            // The result follows once the client has shown the five blinking for a while.
            over = true;
            turnSerial++;
            timer.schedule(() -> {
                synchronized (table.server) {
                    if (table.game == this) {
                        finish(4, seat);
                    }
                }
            }, FIVE_SHOWN_MS, TimeUnit.MILLISECONDS);
        } else if (stones.size() == 225) {
            finish(2, 0);
        } else {
            turn();
        }
    }

    /** Five or more stones of one colour in a row through (x, y): across, down or diagonally. */
    private boolean five(int x, int y) {
        int[][] steps = { { 1, 0 }, { 0, 1 }, { 1, 1 }, { 1, -1 } };
        for (int[] d : steps) {
            int n = 1;
            for (int sign = -1; sign <= 1; sign += 2) {
                for (int k = 1; same(x + sign * k * d[0], y + sign * k * d[1], grid[x][y]); k++) {
                    n++;
                }
            }
            if (n >= 5) {
                return true;
            }
        }
        return false;
    }

    private boolean same(int x, int y, int stone) {
        return x >= 0 && x < 15 && y >= 0 && y < 15 && grid[x][y] == stone;
    }

    /** The plainest stone: the first free point, row by row. */
    private void robotMove(int seat) {
        for (int y = 0; y < 15; y++) {
            for (int x = 0; x < 15; x++) {
                if (grid[x][y] == 0) {
                    place(seat, x, y);
                    return;
                }
            }
        }
    }

    /** An undo is asked on the opponent's turn, so it takes back the asker's last stone. */
    private void undoAnswered(int asker, boolean yes) {
        undoAsked = false;
        table.toSeat(asker, new Msg().i(yes ? 1 : 0).bytes(81, 1 - asker));
        if (yes) {
            int[] last = stones.remove(stones.size() - 1);
            grid[last[0]][last[1]] = 0;
            log("seat " + asker + " takes back a stone");
            turn();
        }
    }

    /** 65: the end type (2 draw, 4 the seat wins, 7 the other seat ran out of time) and the seat. */
    private void finish(int type, int seat) {
        over = true;
        turnSerial++;
        if (type == 4 || type == 7) {
            for (int s = 0; s < 2; s++) {
                GameServer.Player p = table.seats[s];
                if (p != null) {
                    p.score += s == seat ? 10 : -10;
                }
            }
        }
        log("game over, type " + type + ", seat " + seat);
        table.toAll(new Msg().i(type).i(seat).bytes(65, seat));
        leaveLater(RESULT_DELAY_MS);
    }

    /** A player left during the game: the one who stays is told that the other left (6). */
    public void end(int winner) {
        if (!over) {
            ChessTableGame.tellLeft(table, false);
        }
        over = true;
        turnSerial++;
        super.end(winner);
    }

    /** The running game sent again to a seat that comes back: 68 and the clocks. */
    public void resume(int seat) {
        Msg m = new Msg().b(first).b(stones.size());
        for (int[] s : stones) {
            m.b(s[0]).b(s[1]);
        }
        table.toSeat(seat, m.bytes(68, seat));
        clocks();
    }

    /** A robot's seat, or the seat kept for an absent player, which the robot plays until it comes back. */
    private boolean robot(int seat) {
        GameServer.Player p = table.seats[seat];
        return p == null || p.robot || !(p instanceof GameServer.Session);
    }

    private void log(String text) {
        GameServer.log.println("table " + table.number + ": " + text);
    }
}
