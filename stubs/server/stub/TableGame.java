// Part of the game-server stand-in (see GameServer): one game being played at a table. It deals,
// runs the turns, passes each action (123 in) to the other seats (127 out), plays the robot seats
// by the plainest rule the game allows, and ends the game with the messages the client reads.
package stub;

import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class TableGame {
    /** The one thread on which every game's robots and time-outs act. */
    static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "table-games");
        t.setDaemon(true);
        return t;
    });
    static final Random random = new Random();

    protected final GameServer.Table table;

    protected TableGame(GameServer.Table table) {
        this.table = table;
    }

    /** The game of the table's type, or null where the stand-in plays none. */
    static TableGame create(GameServer.Table table) {
        if (table.gameType == 69 || table.gameType == 173) return new LandlordGame(table);
        if (table.gameType == 27) return new ChessTableGame(table);
        if (table.gameType == 8) return new GomokuTableGame(table);
        if (table.gameType == 48) return new FourSeatGame(table);
        return null;
    }

    /** Deals and tells every seat the start of the game. */
    public abstract void start();

    /** A game message (123) from a client's seat. */
    public abstract void onData(int seat, byte[] body);

    /** A seat comes back (136) while the game runs: it is sent the running game again. */
    public void resume(int seat) {
    }

    /**
     * The end of a scored game: 7310 to each human seat that won, then, once the client has shown
     * its result, the robots leave.
     */
    protected void finish(int[] scores, int delayMs) {
        for (int seat = 0; seat < scores.length; seat++) {
            if (scores[seat] > 0 && table.seats[seat] instanceof GameServer.Session) {
                ((GameServer.Session) table.seats[seat]).achievement();
            }
        }
        leaveLater(delayMs);
    }

    /** Once the client has shown its result, the robots leave (if this game is still the table's). */
    protected void leaveLater(int delayMs) {
        timer.schedule(() -> {
            synchronized (table.server) {
                if (table.game == this) {
                    table.gameOver();
                }
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /** The game stops, e.g. when a player leaves: winner seat, or -1 for none. */
    public void end(int winner) {
        table.gameOver();
    }
}
