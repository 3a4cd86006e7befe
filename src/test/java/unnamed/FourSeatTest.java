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
        t.trumpRank = 2;
        t.activeSuit = 3;
        t.activeValue = 2;
        t.buildRankTable();
        return t;
    }

    static Candidate[] cards(MahjongTable t, int[] codes) {
        Candidate[] cs = null;
        for (int i = 0; i < codes.length; i++) {
            cs = t.appendTile(MahjongTable.tileFromCode((byte) codes[i]), cs);
        }
        return t.sortTiles(t.rankTable, cs);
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
        t.handTiles = cards(t, codes);
        t.stage = 2;
        t.declarerPos = 1;
        for (int i = 0; i < 9; i++) {
            t.setCursor(i);
        }
        assertTrue(t.isPickComplete());
        assertFalse(t.handTiles[8].selected);
        assertEquals(8, t.selectedTiles(t.handTiles).length);
        t.setCursor(0);
        assertFalse(t.isPickComplete());
    }

    @Test
    public void followCheck() {
        MahjongTable t = table();
        t.leaderPos = 0;
        t.trickTiles[0] = cards(t, new int[]{0x19});
        t.handTiles = cards(t, new int[]{0x15, 0x41, 0x3d});
        // a club is led and the hand still holds one: a spade is refused, the club accepted
        select(t.handTiles, new int[]{0x41});
        t.updatePlayable(t.trickTiles[0], t.handTiles);
        assertFalse(t.selectionPlayable);
        select(t.handTiles, new int[]{0x15});
        t.updatePlayable(t.trickTiles[0], t.handTiles);
        assertTrue(t.selectionPlayable);
        select(t.handTiles, new int[]{0x15, 0x41});
        t.updatePlayable(t.trickTiles[0], t.handTiles);
        assertFalse(t.selectionPlayable);
        // without a club any card may go
        t.handTiles = cards(t, new int[]{0x41, 0x3d});
        select(t.handTiles, new int[]{0x41});
        t.updatePlayable(t.trickTiles[0], t.handTiles);
        assertTrue(t.selectionPlayable);

        // a led pair must be answered with the pair the hand holds in that suit
        t.trickTiles[0] = cards(t, new int[]{0x19, 0x19});
        t.group[0][0][0] = 2;
        t.group[0][0][3] = 1;
        t.handTiles = cards(t, new int[]{0x15, 0x15, 0x17, 0x41, 0x3d});
        select(t.handTiles, new int[]{0x15, 0x15});
        t.updatePlayable(t.trickTiles[0], t.handTiles);
        assertTrue(t.selectionPlayable);
        select(t.handTiles, new int[]{0x15, 0x41});
        t.updatePlayable(t.trickTiles[0], t.handTiles);
        assertFalse(t.selectionPlayable);
        select(t.handTiles, new int[]{0x15, 0x17});
        t.updatePlayable(t.trickTiles[0], t.handTiles);
        assertFalse("two singles for the pair", t.selectionPlayable);
    }

    @Test
    public void solverForcesTheFollow() {
        MahjongTable t = table();
        t.leaderPos = 0;
        t.trickTiles[0] = cards(t, new int[]{0x19, 0x19});
        t.handTiles = cards(t, new int[]{0x15, 0x15, 0x17, 0x41, 0x3d});
        // the call applyPlay makes for a lead by position 0 (solver position 3)
        t.pool.clear();
        int n = t.judge.solveWithBoards(3, t.toTileSet(t.trickTiles[0]), t.toTileSet(t.trickTiles[3]), t.toTileSet(t.trickTiles[2]),
                t.toTileSet(t.handTiles), null, t.activeSuit, t.trumpRank, 0, ByteSequence.VALUES[1], t.pool);
        assertEquals(2, n);
        for (int i = 0; i < t.pool.count; i++) {
            assertEquals(0x15, code(t.pool.get(i)));
            assertTrue(t.pool.get(i).callable);
        }
    }

    // The solver's offer for position 1 after the plays in t.trickTiles, as applyPlay asks it.
    private static String offer(MahjongTable t, int stage, int[] hand) {
        t.pool.clear();
        String s = t.judge.solveWithBoards(stage, t.toTileSet(t.trickTiles[0]), t.toTileSet(t.trickTiles[3]), t.toTileSet(t.trickTiles[2]),
                t.toTileSet(cards(t, hand)), null, t.activeSuit, t.trumpRank, 0, ByteSequence.VALUES[1], t.pool) + ":";
        for (int i = 0; i < t.pool.count; i++) {
            s += " " + Integer.toHexString(code(t.pool.get(i)));
        }
        return s;
    }

    @Test(timeout = 10000)
    public void solverAnswersTrumpedAndTrumpLeads() {
        MahjongTable t = table();
        // a trump pair led and topped by a higher one: the pair of level 2 clubs tops it
        t.trickTiles[0] = cards(t, new int[]{0x35, 0x35});
        t.trickTiles[3] = cards(t, new int[]{0x37, 0x37});
        t.trickTiles[2] = cards(t, new int[]{0x33, 0x1c});
        assertEquals("2: 12 12", offer(t, 3, new int[]{0x12, 0x12, 0x32, 0x3a}));
        // out of clubs, trumps that hold one pair cannot answer two: the low singles, no points
        t.trickTiles[0] = null;
        t.trickTiles[3] = null;
        t.trickTiles[2] = cards(t, new int[]{0x15, 0x15, 0x18, 0x18});
        assertEquals("2: 34 37", offer(t, 1, new int[]{0x34, 0x35, 0x37, 0x39, 0x3b, 0x3b}));
        // two trump singles led: the small trump goes with one of the pair of trump level cards
        t.trickTiles[2] = cards(t, new int[]{0x36, 0x37});
        assertEquals("2: 34 32", offer(t, 1, new int[]{0x32, 0x32, 0x34, 0x15}));
        // without trump suit a spade pair is trumped by level cards; the hand follows with its pair
        t.activeSuit = 0;
        t.activeValue = 14;
        t.buildRankTable();
        t.trickTiles[3] = cards(t, new int[]{0x47, 0x47});
        t.trickTiles[2] = cards(t, new int[]{0x12, 0x12});
        assertEquals("2: 48 48", offer(t, 2, new int[]{0x48, 0x48, 0x41, 0x26}));
        // two tractors trumped by three pairs in a row and a pair: the lead still stands
        GameState lead = new GameState(t.judge);
        GameState trump = new GameState(t.judge);
        t.judge.loadCandidates(t.toTileSet(cards(t, new int[]{0x45, 0x45, 0x46, 0x46, 0x49, 0x49, 0x4a, 0x4a})), lead, 0, 1);
        t.judge.loadCandidates(t.toTileSet(cards(t, new int[]{0x0f, 0x0f, 0x0e, 0x0e, 0x12, 0x12, 0x32, 0x32})), trump, 0, 1);
        boolean[] switched = {false};
        t.judge.pickBoardPair(lead, trump, new int[1], new int[1], new int[1], switched);
        assertFalse(switched[0]);
    }
}
