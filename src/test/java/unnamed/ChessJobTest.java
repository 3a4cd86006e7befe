package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import stub.ChessTableGame;

/**
 * Chinese chess (J18) against the stand-in: a game at a table of type 27 entered from the main
 * menu, against the robot, from the time setting to the resignation, with the rules it rests on:
 * the time settings' check, undo only on the opponent's turn, resign only after 10 moves.
 */
public class ChessJobTest {

    private ChessGame game;

    /** A key pressed as the user presses it, with a short pause. */
    private static void press(int code) throws InterruptedException {
        GameCanvas.getInstance().keyPressed(code);
        Thread.sleep(40);
    }

    /** Logged in with this number, on the main menu. */
    static void login(String number, String password) throws Exception {
        System.setProperty("emulator.size", "240x320");
        Emulator.start();
        Emulator.login(number, password);
        assertNotNull(Emulator.waitFor(MainMenuScreen.class, 8000));
        Thread.sleep(1000);
    }

    /** Moves the cursor to a board square by the arrow keys (the local seat is seat 0, unmirrored). */
    private void cursorTo(int col, int row) throws Exception {
        Field f = ChessGame.class.getDeclaredField("cursor");
        f.setAccessible(true);
        int[] cursor = (int[]) f.get(game);
        while (cursor[0] < col) {
            press(-4);
        }
        while (cursor[0] > col) {
            press(-3);
        }
        while (cursor[1] < row) {
            press(-2);
        }
        while (cursor[1] > row) {
            press(-1);
        }
    }

    /** Picks the piece on one square with the fire key, then the target square, and waits for the robot's answer. */
    private void move(int fromCol, int fromRow, int toCol, int toRow) throws Exception {
        final int count = game.board.moveCount;
        cursorTo(fromCol, fromRow);
        press(-5);
        cursorTo(toCol, toRow);
        press(-5);
        Emulator.until("the robot answers", 3000, new Emulator.Check() {
            public boolean done() {
                return game.board.moveCount == count + 2 && game.board.turn == game.board.myColor;
            }
        });
    }

    /** The table's menu, opened by the left soft key; showing it sets which match items are enabled. */
    private void openMenu() throws Exception {
        press(-6);
        Thread.sleep(200);
        assertTrue(game.getTopOverlay() instanceof MenuScreen);
    }

    private void closeMenu() throws Exception {
        press(-7);
        Thread.sleep(200);
    }

    @Test
    public void aGameAgainstTheRobot() throws Exception {
        ChessTableGame.robotDelayMs = 50;
        login("10001", "1111");
        for (int i = 0; i < 3; i++) {
            Emulator.key(-4);
        }
        Emulator.key(-5);
        assertNotNull(Emulator.waitFor(HallScreen.class, 5000));
        Thread.sleep(1000);
        Emulator.key(-5);
        game = (ChessGame) Emulator.waitFor(ChessGame.class, 5000);
        assertNotNull("zone 1 seats us at a chess table", game);
        Thread.sleep(500);
        Emulator.key(-7);

        // The first table's first game: we are seat 0 and move first, so we set the times.
        Emulator.until("the time setting opens", 5000, new Emulator.Check() {
            public boolean done() {
                return game.gameState == 2;
            }
        });
        assertEquals(0, game.board.myColor);
        assertEquals(20, ChessGame.gameMinutes);
        // A game time shorter than the step time is refused with a box, and nothing is sent.
        ChessGame.gameMinutes = 1;
        press(-6);
        Thread.sleep(200);
        assertEquals(2, game.gameState);
        assertTrue(game.getTopOverlay() instanceof MessageBox);
        press(-6);
        Thread.sleep(200);
        // The up key raises the game time again; confirmed, the robot agrees and the clocks start.
        for (int i = 0; i < 9; i++) {
            press(-1);
        }
        assertEquals(10, ChessGame.gameMinutes);
        press(-6);
        Emulator.until("the robot agrees to the times", 3000, new Emulator.Check() {
            public boolean done() {
                return game.gameState == 10 && game.clocksRunning;
            }
        });
        assertEquals(10, ChessGame.gameMinutes);

        // On our own turn there is nothing to take back.
        openMenu();
        assertFalse(game.undoButton.enabled);
        assertFalse("resign needs 10 moves", game.resignButton.enabled);
        assertTrue(game.drawButton.enabled);
        closeMenu();

        // Our cannon to the middle file, by keys; the robot's answer is shown on our board.
        move(2, 8, 5, 8);
        assertEquals(9, game.board.squares[5][8]);
        assertEquals(16, game.board.squares[5][2]);

        // While the robot thinks, undo is offered; the robot agrees and our move is taken back.
        ChessTableGame.robotDelayMs = 2000;
        cursorTo(1, 7);
        press(-5);
        cursorTo(1, 6);
        press(-5);
        assertEquals(3, game.board.moveCount);
        openMenu();
        assertTrue(game.undoButton.enabled);
        assertFalse(game.drawButton.enabled);
        press(-2);
        press(-5);
        press(-5);
        Emulator.until("the undo is agreed", 1500, new Emulator.Check() {
            public boolean done() {
                return game.board.moveCount == 2 && game.board.squares[1][7] == 11;
            }
        });
        assertEquals(game.board.myColor, game.board.turn);
        ChessTableGame.robotDelayMs = 50;

        // Four more moves each: after the tenth move resign is offered, and it ends the game.
        move(1, 7, 1, 6);
        move(3, 7, 3, 6);
        move(7, 7, 7, 6);
        openMenu();
        assertFalse("8 moves are not enough", game.resignButton.enabled);
        closeMenu();
        move(9, 7, 9, 6);
        assertEquals(10, game.board.moveCount);
        openMenu();
        assertTrue(game.resignButton.enabled);
        // The submenu's highlight skips the disabled undo: draw, then resign.
        press(-2);
        press(-5);
        press(-2);
        press(-5);
        Thread.sleep(200);
        assertTrue(game.getTopOverlay() instanceof ExitDialog);
        press(-6);
        Emulator.until("the result panel", 3000, new Emulator.Check() {
            public boolean done() {
                return game.gameState == 12 && game.hasActionPanel();
            }
        });
        assertFalse(game.isPlaying());
    }
}
