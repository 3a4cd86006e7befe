/*
 * Checks the Chinese chess board's move rules and its undo, then the Gomoku five-in-a-row search.
 * Each chess test starts from a fresh ChessBoard where seat 0 is local and moves first, writes
 * piece codes straight into squares[column][row], calls rebuild and then asks canMove whether a
 * piece may reach a square. The Gomoku tests fill a 15 by 15 grid of colour bits and ask findFive,
 * from one cell, for the five stones through it or null.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class BoardsTest {
    private ChessBoard board;

    /** Loading GomokuGame loads the widget classes, which reach the device for fonts. */
    @BeforeClass
    public static void device() {
        UiCoreTest.device();
    }

    @Before
    public void setUp() {
        board = new ChessBoard();
        board.firstSeat = 0;
        board.localSeat = 0;
        board.myColor = 0;
        // finished is static, so it is cleared for every test; onlyTheLocalSideMovesOnItsTurn sets
        // it to true.
        ChessBoard.finished = false;
    }

    /** An empty board with the generals on (5, 10) and (6, 1) and the given pieces. */
    private void place(int[][] pieces) {
        board.reset();
        board.squares[5][10] = 0;
        board.squares[6][1] = 16;
        for (int i = 0; i < pieces.length; i++) {
            // Each entry is {piece code, column, row}.
            board.squares[pieces[i][1]][pieces[i][2]] = (byte) pieces[i][0];
        }
        // canMove is asked only after this; every later direct edit of squares in these tests is
        // followed by rebuild as well.
        board.rebuild();
    }

    private boolean can(int piece, int c, int r) {
        return board.canMove((byte) piece, new int[] { c, r });
    }

    @Test
    public void generalAndAdvisorStayInThePalace() {
        place(new int[][] { { 1, 4, 10 } });
        assertTrue(can(0, 5, 9));
        assertFalse(can(0, 4, 9)); // diagonal
        assertFalse(can(0, 4, 10)); // own advisor
        assertTrue(can(1, 5, 9));
        assertFalse(can(1, 4, 9)); // straight
        place(new int[][] { { 1, 4, 8 } });
        // The general moves from (5, 10) to (4, 9), so column 3 just outside the palace can be
        // tried from beside it.
        board.squares[5][10] = ChessBoard.EMPTY;
        board.squares[4][9] = 0;
        board.rebuild();
        assertFalse(can(0, 3, 9));
        assertFalse(can(1, 3, 7));
        assertTrue(can(1, 5, 9));
    }

    @Test
    public void elephantIsBlockedAtTheEyeAndStaysHome() {
        place(new int[][] { { 3, 3, 10 }, { 4, 3, 6 } });
        assertTrue(can(3, 5, 8));
        assertFalse(can(3, 4, 9));
        assertFalse(can(4, 5, 4)); // across the river
        assertTrue(can(4, 1, 8));
        // A piece on (4, 9), the midpoint between (3, 10) and (5, 8), blocks that elephant step.
        board.squares[4][9] = 11;
        board.rebuild();
        assertFalse(can(3, 5, 8));
    }

    @Test
    public void horseIsBlockedAtTheLeg() {
        place(new int[][] { { 5, 2, 10 } });
        assertTrue(can(5, 3, 8));
        assertTrue(can(5, 4, 9));
        assertFalse(can(5, 4, 8));
        board.squares[2][9] = 23; // an enemy piece blocks as well
        // (3, 10) is the leg square for the step from (2, 10) to (4, 9), as (2, 9) is for the step
        // to (3, 8).
        board.squares[3][10] = 3;
        board.rebuild();
        assertFalse(can(5, 3, 8));
        assertFalse(can(5, 4, 9));
    }

    @Test
    public void chariotMovesAlongOpenLines() {
        place(new int[][] { { 7, 1, 10 }, { 11, 1, 7 }, { 23, 4, 10 } });
        assertTrue(can(7, 1, 8));
        assertFalse(can(7, 1, 7)); // own soldier
        assertFalse(can(7, 1, 6)); // through it
        assertTrue(can(7, 4, 10)); // capture
        assertFalse(can(7, 5, 10)); // own general, behind the enemy chariot
        assertFalse(can(7, 2, 9));
    }

    @Test
    public void cannonCapturesOverExactlyOneScreen() {
        // Cannon at (2, 8), own soldier at (2, 6) as the screen, and enemy pieces at (2, 3) and
        // (2, 1), so the capture at (2, 1) has two pieces in between.
        place(new int[][] { { 9, 2, 8 }, { 11, 2, 6 }, { 21, 2, 3 }, { 27, 2, 1 } });
        assertTrue(can(9, 2, 7));
        assertFalse(can(9, 2, 5)); // a move to an empty square cannot jump
        assertTrue(can(9, 2, 3)); // one screen
        assertFalse(can(9, 2, 1)); // two screens
        assertTrue(can(9, 9, 8));
        board.squares[2][6] = ChessBoard.EMPTY;
        board.rebuild();
        assertFalse(can(9, 2, 3)); // no screen
    }

    @Test
    public void soldierGoesForwardAndSidewaysAfterTheRiver() {
        place(new int[][] { { 11, 3, 7 }, { 12, 7, 5 } });
        assertTrue(can(11, 3, 6));
        assertFalse(can(11, 2, 7));
        assertFalse(can(11, 3, 8));
        assertTrue(can(12, 6, 5));
        assertTrue(can(12, 7, 4));
        assertFalse(can(12, 7, 6));
        // Seat 1 moves toward row 10.
        board.localSeat = 1;
        board.firstSeat = 1;
        board.squares[3][4] = 27;
        board.rebuild();
        assertTrue(can(27, 3, 5));
        assertFalse(can(27, 3, 3));
        assertFalse(can(27, 2, 4));
    }

    @Test
    public void generalsNeverFaceOnAnOpenFile() {
        place(new int[][] { { 7, 5, 6 } });
        assertFalse(can(0, 6, 10)); // onto the other general's open file
        assertTrue(can(0, 4, 10));
        board.squares[6][1] = ChessBoard.EMPTY;
        // With the other general on column 5, moving the chariot off (5, 6) would leave the two
        // generals facing each other.
        board.squares[5][1] = 16;
        board.rebuild();
        assertTrue(can(7, 5, 3));
        assertFalse(can(7, 1, 6)); // the file would open
    }

    @Test
    public void onlyTheLocalSideMovesOnItsTurn() {
        // setup lays out the full opening position, replacing the pieces from setUp.
        board.setup();
        assertTrue(can(11, 1, 6));
        assertFalse(can(27, 1, 5)); // the other seat's soldier
        board.move((byte) 11, new int[] { 1, 6 });
        assertFalse(can(7, 1, 7)); // not our turn
        ChessBoard.finished = true;
        // turn goes back to 0, so finished alone makes this move refused.
        board.turn = 0;
        assertFalse(can(7, 1, 9));
    }

    @Test
    public void undoAfterACaptureRestoresThePosition() {
        board.setup();
        // The cannon on (2, 8) jumps the horse on (2, 3) to take code 22 on (2, 1); the taken
        // piece's column in positions becomes 0.
        board.move((byte) 9, new int[] { 2, 1 }); // cannon takes the horse over a screen
        assertEquals(ChessBoard.EMPTY, board.squares[2][8]);
        assertEquals(9, board.squares[2][1]);
        assertEquals(0, board.positions[22][0]);
        assertEquals(1, board.turn);
        assertEquals(1, board.moveCount);
        board.undo();
        assertEquals(9, board.squares[2][8]);
        assertEquals(22, board.squares[2][1]);
        assertArrayEquals(new int[] { 2, 1 }, board.positions[22]);
        assertArrayEquals(new int[] { 2, 8 }, board.positions[9]);
        // Undoing the only move leaves no last move, so lastTo is back to {0, 0}.
        assertArrayEquals(new int[] { 0, 0 }, board.lastTo);
        assertEquals(0, board.turn);
        assertEquals(0, board.moveCount);
        assertEquals(ChessBoard.EMPTY, board.selectedPiece);
    }

    /** Puts stones of one colour bit from (x, y) along (dx, dy); 0 leaves a cell empty. */
    private static short[][] row(short[][] grid, int x, int y, int dx, int dy, int[] bits) {
        for (int k = 0; k < bits.length; k++) {
            // The grid is indexed [x][y].
            grid[x + k * dx][y + k * dy] = (short) bits[k];
        }
        return grid;
    }

    @Test
    public void fiveInARowInEachDirection() {
        int[][] steps = { { 1, 0 }, { 0, 1 }, { 1, 1 }, { 1, -1 } };
        for (int d = 0; d < 4; d++) {
            // Stones of the first mover (bit 2), one with its last-move mark (bit 4).
            short[][] grid = row(new short[15][15], 3, 7, steps[d][0], steps[d][1], new int[] { 2, 2, 6, 2, 2 });
            // The query cell is the third stone, (3 + 2dx, 7 + 2dy); for dx 1, dy -1 the stones
            // run (3, 7) to (7, 3) and the query is (5, 5).
            short[][] five = GomokuGame.findFive(grid, 5 + 2 * steps[d][0] - 2, 7 + 2 * steps[d][1]);
            assertEquals(5, five.length);
            for (int k = 0; k < 5; k++) {
                assertEquals(3 + k * steps[d][0], five[k][0]);
                assertEquals(7 + k * steps[d][1], five[k][1]);
            }
        }
        // At the edge of the board, for the second mover's stones.
        short[][] grid = row(new short[15][15], 10, 14, 1, 0, new int[] { 1, 1, 1, 1, 1 });
        assertEquals(5, GomokuGame.findFive(grid, 14, 14).length);
    }

    @Test
    public void aBrokenRowIsNotFive() {
        // The gap at (2, 2) leaves two stones on one side and three on the other, so no cell sees
        // five.
        short[][] grid = row(new short[15][15], 0, 0, 1, 1, new int[] { 2, 2, 0, 2, 2, 2 });
        assertNull(GomokuGame.findFive(grid, 4, 4));
        // The second mover's stone on (2, 4) splits the first mover's stones into runs of two and
        // three.
        grid = row(new short[15][15], 2, 2, 0, 1, new int[] { 2, 2, 1, 2, 2, 2 });
        assertNull(GomokuGame.findFive(grid, 2, 5));
        assertNull(GomokuGame.findFive(grid, 2, 2));
        // Four stones end at the edge of the board, one short.
        grid = row(new short[15][15], 0, 9, 1, 0, new int[] { 1, 1, 1, 1 });
        assertNull(GomokuGame.findFive(grid, 0, 9));
    }
}
