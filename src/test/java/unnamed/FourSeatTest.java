package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The four-seat game's client rules, through MahjongTable and BitmaskSolver as the table uses
 * them: card codes, the trump order, the 8-card kitty, the follow check and the forced-follow hint.
 */
public class FourSeatTest {

    // Level 2, hearts (suit 3) called as trump.
    private static MahjongTable table() {
        MahjongTable t = new MahjongTable(null);
        t.seatWind = 2;
        t.activeSuit = 3;
        t.activeValue = 2;
        t.buildChowTable();
        return t;
    }

    static Candidate[] cards(MahjongTable t, int[] codes) {
        Candidate[] cs = null;
        for (int i = 0; i < codes.length; i++) {
            cs = t.appendTile(MahjongTable.tileFromCode((byte) codes[i]), cs);
        }
        return t.sortTiles(t.chowTable, cs);
    }

    private static int code(Candidate c) {
        return c.suit << 4 | c.value;
    }

    // Selects exactly the hand cards whose codes are listed, one card per listed code.
    private static void select(Candidate[] hand, int[] codes) {
        for (int i = 0; i < hand.length; i++) {
            hand[i].selected = false;
        }
        for (int j = 0; j < codes.length; j++) {
            for (int i = 0; i < hand.length; i++) {
                if (!hand[i].selected && code(hand[i]) == codes[j]) {
                    hand[i].selected = true;
                    break;
                }
            }
        }
    }

    @Test
    public void cardCodes() {
        Candidate c = MahjongTable.tileFromCode((byte) 0x2d);
        assertEquals(2, c.suit);
        assertEquals(13, c.value);
        assertEquals(15, MahjongTable.tileFromCode((byte) 0x0f).value);
        assertEquals(0, MahjongTable.tileFromCode((byte) 0x0e).suit);
        assertEquals(0, MahjongTable.tileFromCode((byte) 0).value);
        // suit 0 holds only the jokers, suits 1-4 only 1-13, and suits above 4 nothing
        assertNull(MahjongTable.tileFromCode((byte) 0x01));
        assertNull(MahjongTable.tileFromCode((byte) 0x2e));
        assertNull(MahjongTable.tileFromCode((byte) 0x51));
        assertNull(MahjongTable.tileFromCode((byte) 0x9f));
    }

    @Test
    public void trumpOrder() {
        MahjongTable t = table();
        Candidate[] hand = cards(t, new int[]{0x41, 0x31, 0x12, 0x0e, 0x3d, 0x32, 0x0f, 0x22, 0x19});
        // big joker, small joker, the trump level card, other level cards, trump A and K; then
        // the plain suits in rotation after the trump suit
        int[] expected = {0x0f, 0x0e, 0x32, 0x12, 0x22, 0x31, 0x3d, 0x41, 0x19};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], code(hand[i]));
        }
        assertEquals(0, hand[3].sortKey);
        assertTrue(hand[6].lastInGroup);
        assertFalse(hand[5].lastInGroup);
    }

    @Test
    public void kittyTakesExactlyEight() {
        MahjongTable t = table();
        int[] codes = new int[33];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = (i % 4 + 1) << 4 | (i % 13 + 1);
        }
        t.sc = cards(t, codes);
        t.gameState = 2;
        t.turnState = 1;
        for (int i = 0; i < 9; i++) {
            t.setCursor(i);
        }
        assertTrue(t.isPickComplete());
        assertFalse(t.sc[8].selected);
        assertEquals(8, t.selectedTiles(t.sc).length);
        t.setCursor(0);
        assertFalse(t.isPickComplete());
    }

    @Test
    public void followCheck() {
        MahjongTable t = table();
        t.actionSeat = 0;
        t.pc[0] = cards(t, new int[]{0x19});
        t.sc = cards(t, new int[]{0x15, 0x41, 0x3d});
        // a club is led and the hand still holds one: a spade is refused, the club accepted
        select(t.sc, new int[]{0x41});
        t.updateCanWin(t.pc[0], t.sc);
        assertFalse(t.handChanged);
        select(t.sc, new int[]{0x15});
        t.updateCanWin(t.pc[0], t.sc);
        assertTrue(t.handChanged);
        select(t.sc, new int[]{0x15, 0x41});
        t.updateCanWin(t.pc[0], t.sc);
        assertFalse(t.handChanged);
        // without a club any card may go
        t.sc = cards(t, new int[]{0x41, 0x3d});
        select(t.sc, new int[]{0x41});
        t.updateCanWin(t.pc[0], t.sc);
        assertTrue(t.handChanged);

        // a led pair must be answered with the pair the hand holds in that suit
        t.pc[0] = cards(t, new int[]{0x19, 0x19});
        t.group[0][0][0] = 2;
        t.group[0][0][3] = 1;
        t.sc = cards(t, new int[]{0x15, 0x15, 0x17, 0x41, 0x3d});
        select(t.sc, new int[]{0x15, 0x15});
        t.updateCanWin(t.pc[0], t.sc);
        assertTrue(t.handChanged);
        select(t.sc, new int[]{0x15, 0x41});
        t.updateCanWin(t.pc[0], t.sc);
        assertFalse(t.handChanged);
    }

    @Test
    public void solverForcesTheFollow() {
        MahjongTable t = table();
        t.actionSeat = 0;
        t.pc[0] = cards(t, new int[]{0x19, 0x19});
        t.sc = cards(t, new int[]{0x15, 0x15, 0x17, 0x41, 0x3d});
        // the call applyDeal makes for a lead by position 0 (solver position 3)
        t.pool.clear();
        int n = t.judge.solveWithBoards(3, t.toTileSet(t.pc[0]), t.toTileSet(t.pc[3]), t.toTileSet(t.pc[2]),
                t.toTileSet(t.sc), null, t.activeSuit, t.seatWind, 0, ByteSequence.VALUES[1], t.pool);
        assertEquals(2, n);
        for (int i = 0; i < t.pool.count; i++) {
            assertEquals(0x15, code(t.pool.get(i)));
            assertTrue(t.pool.get(i).callable);
        }
    }
}
