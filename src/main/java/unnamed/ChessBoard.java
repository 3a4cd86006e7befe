package unnamed;

import java.util.Vector;

/**
 * The Chinese chess position and its move rules. Squares are indexed [column][row], 1-based:
 * columns 1..9, rows 1..10. Seat 0 holds pieces 0..15 and starts at the bottom (rows 6..10, general
 * on (5, 10)); seat 1 holds pieces 16..31 at the top. The river lies between rows 5 and 6. 0x20
 * marks an empty square and "no piece selected".
 */
public class ChessBoard {
    public static final byte EMPTY = 0x20;
    /**
     * Piece kinds; PIECE_TYPES[piece] % 7 is the kind and the column of the piece sheet.
     */
    static final int GENERAL = 0, ADVISOR = 1, ELEPHANT = 2, HORSE = 3, CHARIOT = 4, CANNON = 5,
            SOLDIER = 6;
    /**
     * Kind of each piece: 0 general, 1-2 advisors, 3-4 elephants, 5-6 horses, 7-8 chariots, 9-10
     * cannons, 11-15 soldiers; seat 1's pieces 16..31 in the same order, with 7 added.
     */
    public static final int[] PIECE_TYPES = { 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 6, 6, 6,
            7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 13, 13, 13 };
    /**
     * The starting position, [column][row] for columns 0..9 and rows 0..10 (index 0 unused).
     */
    public static final byte[][] GRID = new byte[10][11];
    /**
     * Set when a general is taken; no move is allowed until the next start.
     */
    public static boolean finished;

    public byte[][] squares = new byte[11][12];
    public int[][] positions = new int[32][2];
    public int[] lastFrom = new int[2];
    public int[] lastTo = new int[2];
    /** Colour to move: 0 for the first mover. */
    public byte turn;
    public byte firstSeat;
    public byte localSeat;
    public byte myColor;
    public boolean started;
    public byte selectedPiece = EMPTY;
    public int moveCount;
    /**
     * One int[10] per move: piece, captured, from column and row, to column and row, and the
     * lastFrom and lastTo that were shown before it.
     */
    private Vector history = new Vector();

    static {
        for (int c = 0; c < 10; c++) {
            for (int r = 0; r < 11; r++) {
                GRID[c][r] = EMPTY;
            }
        }
        // Seat 0's back row from column 1: chariot, horse, elephant, advisor, general, advisor,
        // elephant, horse, chariot.
        int[] backRow = { 7, 5, 3, 1, 0, 2, 4, 6, 8 };
        for (int c = 1; c <= 9; c++) {
            GRID[c][10] = (byte) backRow[c - 1];
        }
        GRID[2][8] = 9;
        GRID[8][8] = 10;
        for (int i = 0; i < 5; i++) {
            GRID[1 + 2 * i][7] = (byte) (11 + i);
        }
        // Seat 1 is seat 0 turned half round: (c, r) becomes (10 - c, 11 - r).
        for (int c = 1; c <= 9; c++) {
            for (int r = 6; r <= 10; r++) {
                if (GRID[c][r] != EMPTY) {
                    GRID[10 - c][11 - r] = (byte) (GRID[c][r] + 16);
                }
            }
        }
    }

    public ChessBoard() {
        reset();
    }

    public void reset() {
        for (int c = 0; c < squares.length; c++) {
            for (int r = 0; r < squares[c].length; r++) {
                squares[c][r] = EMPTY;
            }
        }
        for (int i = 0; i < 32; i++) {
            positions[i][0] = 0;
            positions[i][1] = 0;
        }
        lastFrom = new int[2];
        lastTo = new int[2];
        turn = 0;
        started = false;
        selectedPiece = EMPTY;
        moveCount = 0;
        history.removeAllElements();
    }

    public void setup() {
        reset();
        for (int c = 1; c <= 9; c++) {
            for (int r = 1; r <= 10; r++) {
                squares[c][r] = GRID[c][r];
            }
        }
        rebuild();
        started = true;
    }

    /**
     * Takes squares as given (by setup or by the server) and derives the piece positions from it;
     * a piece on no square is off the board. The move history starts again.
     */
    public void rebuild() {
        for (int i = 0; i < 32; i++) {
            positions[i][0] = 0;
            positions[i][1] = 0;
        }
        for (int c = 1; c <= 9; c++) {
            for (int r = 1; r <= 10; r++) {
                int p = squares[c][r];
                if (p >= 0 && p < 32) {
                    positions[p][0] = c;
                    positions[p][1] = r;
                }
            }
        }
        selectedPiece = EMPTY;
        finished = false;
        history.removeAllElements();
    }

    public int currentSide() {
        return turn;
    }

    private static boolean onBoard(int c, int r) {
        return c >= 1 && c <= 9 && r >= 1 && r <= 10;
    }

    private int pieceAt(int c, int r) {
        return squares[c][r];
    }

    private static boolean isPiece(int p) {
        return p >= 0 && p < 32;
    }

    /** The colour (0 moves first) of the seat owning the piece. */
    private int colorOf(int piece) {
        return piece / 16 == firstSeat ? 0 : 1;
    }

    public boolean isOwnPiece(int[] pos) {
        if (!onBoard(pos[0], pos[1])) {
            return false;
        }
        int p = pieceAt(pos[0], pos[1]);
        return isPiece(p) && p / 16 == localSeat;
    }

    /**
     * Whether the local player may move the piece to the square now: the game runs, it is the
     * local turn, the piece is the mover's, its kind's rule allows the step, and the generals do
     * not face each other afterwards.
     */
    public boolean canMove(byte piece, int[] to) {
        if (finished || !isPiece(piece) || turn != myColor || colorOf(piece) != turn) {
            return false;
        }
        int tc = to[0];
        int tr = to[1];
        int fc = positions[piece][0];
        int fr = positions[piece][1];
        if (!onBoard(tc, tr) || !onBoard(fc, fr) || (fc == tc && fr == tr)) {
            return false;
        }
        int target = pieceAt(tc, tr);
        if (isPiece(target) && target / 16 == piece / 16) {
            return false;
        }
        int seat = piece / 16;
        int dc = tc - fc;
        int dr = tr - fr;
        int adc = Math.abs(dc);
        int adr = Math.abs(dr);
        boolean ok;
        switch (PIECE_TYPES[piece] % 7) {
            case GENERAL:
                ok = adc + adr == 1 && inPalace(seat, tc, tr);
                break;
            case ADVISOR:
                ok = adc == 1 && adr == 1 && inPalace(seat, tc, tr);
                break;
            case ELEPHANT:
                ok = adc == 2 && adr == 2 && pieceAt(fc + dc / 2, fr + dr / 2) == EMPTY
                        && (seat == 0 ? tr >= 6 : tr <= 5);
                break;
            case HORSE:
                if (adc == 1 && adr == 2) {
                    ok = pieceAt(fc, fr + dr / 2) == EMPTY;
                } else if (adc == 2 && adr == 1) {
                    ok = pieceAt(fc + dc / 2, fr) == EMPTY;
                } else {
                    ok = false;
                }
                break;
            case CHARIOT:
                ok = (dc == 0 || dr == 0) && countBetween(fc, fr, tc, tr) == 0;
                break;
            case CANNON:
                ok = (dc == 0 || dr == 0)
                        && countBetween(fc, fr, tc, tr) == (target == EMPTY ? 0 : 1);
                break;
            default:
                // Seat 0 moves toward row 1. Sideways steps are allowed once across the river.
                int forward = seat == 0 ? -1 : 1;
                boolean crossed = seat == 0 ? fr <= 5 : fr >= 6;
                ok = (dc == 0 && dr == forward) || (crossed && adc == 1 && dr == 0);
        }
        if (!ok) {
            return false;
        }
        // Try the move and look at the generals' file.
        squares[fc][fr] = EMPTY;
        squares[tc][tr] = piece;
        positions[piece][0] = tc;
        positions[piece][1] = tr;
        boolean facing = generalsFace();
        positions[piece][0] = fc;
        positions[piece][1] = fr;
        squares[tc][tr] = (byte) target;
        squares[fc][fr] = piece;
        return !facing;
    }

    private static boolean inPalace(int seat, int c, int r) {
        return c >= 4 && c <= 6 && (seat == 0 ? r >= 8 : r <= 3);
    }

    /** Pieces strictly between two squares on one line. */
    private int countBetween(int fc, int fr, int tc, int tr) {
        int sc = tc > fc ? 1 : (tc < fc ? -1 : 0);
        int sr = tr > fr ? 1 : (tr < fr ? -1 : 0);
        int n = 0;
        for (int c = fc + sc, r = fr + sr; c != tc || r != tr; c += sc, r += sr) {
            if (pieceAt(c, r) != EMPTY) {
                n++;
            }
        }
        return n;
    }

    /** True when both generals stand on one file with nothing between them. */
    private boolean generalsFace() {
        int[] a = positions[0];
        int[] b = positions[16];
        if (!onBoard(a[0], a[1]) || !onBoard(b[0], b[1]) || a[0] != b[0]
                || pieceAt(a[0], a[1]) != 0 || pieceAt(b[0], b[1]) != 16) {
            return false;
        }
        return countBetween(a[0], a[1], b[0], b[1]) == 0;
    }

    /**
     * Plays a move for either side: a piece on the target is taken, the turn passes and the move is
     * kept for undo.
     */
    public void move(byte piece, int[] to) {
        int fc = positions[piece][0];
        int fr = positions[piece][1];
        int captured = pieceAt(to[0], to[1]);
        history.addElement(new int[] { piece, captured, fc, fr, to[0], to[1], lastFrom[0],
                lastFrom[1], lastTo[0], lastTo[1] });
        if (isPiece(captured)) {
            positions[captured][0] = 0;
            positions[captured][1] = 0;
            if (PIECE_TYPES[captured] % 7 == GENERAL) {
                finished = true;
            }
        }
        squares[fc][fr] = EMPTY;
        squares[to[0]][to[1]] = piece;
        positions[piece][0] = to[0];
        positions[piece][1] = to[1];
        lastFrom = new int[] { fc, fr };
        lastTo = new int[] { to[0], to[1] };
        turn ^= 1;
        moveCount++;
        selectedPiece = EMPTY;
    }

    /** Takes back the last move, putting a taken piece back. */
    public void undo() {
        if (history.isEmpty()) {
            return;
        }
        int[] m = (int[]) history.lastElement();
        history.removeElementAt(history.size() - 1);
        byte piece = (byte) m[0];
        int captured = m[1];
        squares[m[4]][m[5]] = (byte) captured;
        if (isPiece(captured)) {
            positions[captured][0] = m[4];
            positions[captured][1] = m[5];
            if (PIECE_TYPES[captured] % 7 == GENERAL) {
                finished = false;
            }
        }
        squares[m[2]][m[3]] = piece;
        positions[piece][0] = m[2];
        positions[piece][1] = m[3];
        lastFrom = new int[] { m[6], m[7] };
        lastTo = new int[] { m[8], m[9] };
        turn ^= 1;
        moveCount--;
        selectedPiece = EMPTY;
    }
}
