package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import stub.ChessTableGame;

/**
 * Gomoku (J19) against the stand-in: a game at a table of type 8 entered from the main menu,
 * against the robot, stone by stone with the keys until five in a row ends it, with the rules it
 * rests on: a stone is refused on an occupied point and out of turn.
 */
public class GomokuJobTest {

    private GomokuGame game;
    private BoardView2 view;

    private static void press(int code) throws InterruptedException {
        GameCanvas.getInstance().keyPressed(code);
        Thread.sleep(40);
    }

    private void cursorTo(int x, int y) throws Exception {
        while (view.cursor[0] != x) {
            press(view.cursor[0] < x ? -4 : -3);
        }
        while (view.cursor[1] != y) {
            press(view.cursor[1] < y ? -2 : -1);
        }
    }

    private int stones() {
        int n = 0;
        for (int x = 0; x < 15; x++) {
            for (int y = 0; y < 15; y++) {
                n += view.grid[x][y] != 0 ? 1 : 0;
            }
        }
        return n;
    }

    /** Our stone at (x, y) by the keys, then the robot's answer. */
    private void stone(int x, int y) throws Exception {
        final int count = stones();
        cursorTo(x, y);
        press(-5);
        assertEquals(count + 1, stones());
        Emulator.until("the robot answers", 3000, new Emulator.Check() {
            public boolean done() {
                return stones() == count + 2 && game.isLocalTurn();
            }
        });
    }

    @Test
    public void aGameAgainstTheRobot() throws Exception {
        ChessTableGame.robotDelayMs = 50;
        ChessJobTest.login("10001", "1111");
        for (int i = 0; i < 4; i++) {
            Emulator.key(-4);
        }
        Emulator.key(-5);
        assertNotNull(Emulator.waitFor(HallScreen.class, 5000));
        Thread.sleep(1000);
        Emulator.key(-5);
        game = (GomokuGame) Emulator.waitFor(GomokuGame.class, 5000);
        assertNotNull("zone 1 seats us at a gomoku table", game);
        Field f = GomokuGame.class.getDeclaredField("view");
        f.setAccessible(true);
        view = (BoardView2) f.get(game);
        Thread.sleep(500);
        Emulator.key(-7);

        // The first table's first game: we are seat 0 and place the first stone, in the centre.
        Emulator.until("the game starts", 5000, new Emulator.Check() {
            public boolean done() {
                return game.isLocalTurn();
            }
        });
        assertTrue(game.isPrimary());
        stone(7, 7);
        assertEquals(2 | 4, view.grid[7][7]);
        assertEquals("the robot's stone and its mark", 1 | 8, view.grid[0][0]);

        // An occupied point takes no stone, and it stays our turn.
        press(-5);
        assertEquals(2, stones());
        assertTrue(game.isLocalTurn());

        // Out of turn (while the robot thinks) no stone is placed.
        ChessTableGame.robotDelayMs = 1500;
        cursorTo(8, 7);
        press(-5);
        cursorTo(9, 7);
        press(-5);
        assertFalse(game.isLocalTurn());
        assertEquals(0, view.grid[9][7]);
        assertEquals(3, stones());
        Emulator.until("the robot's second stone", 3000, new Emulator.Check() {
            public boolean done() {
                return stones() == 4 && game.isLocalTurn();
            }
        });
        ChessTableGame.robotDelayMs = 50;

        // The robot fills the top row from the left; our row of five in the middle comes first.
        stone(9, 7);
        stone(10, 7);
        cursorTo(11, 7);
        press(-5);
        assertEquals(5, view.trail.length);
        assertFalse(game.isLocalTurn());
        Emulator.until("the result panel", 5000, new Emulator.Check() {
            public boolean done() {
                return game.hasActionPanel();
            }
        });
        assertFalse(game.isPlaying());
    }
}
