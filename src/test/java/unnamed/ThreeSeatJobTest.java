package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The three-seat card game (J16) against the stand-in: a whole game of type 69 played by the
 * client's own keys at the table the program opens; a 173 game fed message by message to a
 * LandlordTable (grab and doubling, the bean check, the bomb, the refusals, the end and the next
 * deal); the restore of a running game when the rejoin account logs in. The tests run in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ThreeSeatJobTest {
    private static void login(String number, String password) throws Exception {
        Emulator.login(number, password);
        assertNotNull("the main menu", Emulator.waitFor(MainMenuScreen.class, 5000));
    }

    private static boolean waitUntil(long millis, Check check) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    interface Check {
        boolean holds();
    }

    private static boolean sorted(Vector cards) {
        Vector copy = new Vector();
        for (int i = 0; i < cards.size(); i++) {
            copy.addElement(cards.elementAt(i));
        }
        return HandScorer.sortCards(copy).equals(cards);
    }

    @Test
    public void a_wholeGameOf69ByTheKeys() throws Exception {
        System.setProperty("stub.robotDelay", "50");
        Emulator.start();
        login("10001", "1111");
        Thread.sleep(800);
        // The main menu's second game is 69; its first zone opens a table.
        Emulator.key(-4);
        Emulator.key(-5);
        Thread.sleep(800);
        Emulator.key(-5);
        final LandlordTable table = (LandlordTable) Emulator.waitFor(LandlordTable.class, 5000);
        assertNotNull(table);
        Thread.sleep(300);
        Emulator.key(-7);
        assertTrue("the deal", waitUntil(5000, new Check() {
            public boolean holds() {
                return CardRow.cards.size() == 17;
            }
        }));
        assertTrue(sorted(CardRow.cards));
        // Bid 3 points when asked: this seat becomes the landlord and takes the 3 bottom cards.
        assertTrue("the bid prompt", waitUntil(5000, new Check() {
            public boolean holds() {
                return LandlordTable.bidPending;
            }
        }));
        Emulator.key('3');
        assertTrue("the landlord's cards", waitUntil(5000, new Check() {
            public boolean holds() {
                return table.isPlaying() && CardRow.cards.size() == 20;
            }
        }));
        assertEquals(20, LandlordTable.cardCounts[1]);
        assertEquals(GameTable.mySeat, LandlordTable.dealerSeat);
        assertEquals(3, LandlordTable.highestBid);
        assertTrue(sorted(CardRow.cards));
        assertTrue(LandlordTable.isLeader);
        // The leader may not pass.
        Emulator.key('1');
        Thread.sleep(300);
        assertEquals(20, CardRow.cards.size());
        assertEquals(1, LandlordTable.currentSeat);
        int turns = 0;
        while (waitUntil(8000, new Check() {
            public boolean holds() {
                return table.hasActionPanel() || LandlordTable.currentSeat == 1 && LandlordTable.isLeader && LandlordTable.playedCards[1].size() == 0;
            }
        }) && !table.hasActionPanel()) {
            int left = CardRow.cards.size();
            if (turns++ > 0) {
                // Both others passed: the turn is back here, leading, their table cards cleared.
                assertEquals(LandlordTable.passLabel, LandlordTable.bidLabels[0]);
                assertEquals(0, LandlordTable.playedCards[0].size() + LandlordTable.playedCards[2].size());
            }
            Emulator.key('#');
            assertEquals(1, CardRow.selectedCards.size());
            Emulator.key('3');
            assertTrue(CardRow.cards.size() < left);
        }
        assertTrue("the result panel", table.hasActionPanel());
        // The last single card is played by itself when the turn comes back.
        assertEquals(0, CardRow.cards.size());
        // Every hand is shown at the end.
        assertEquals(1, LandlordTable.syncState);
        assertEquals(17, LandlordTable.handCards[0].size());
        assertEquals(0, LandlordTable.handCards[1].size());
        assertEquals(17, LandlordTable.handCards[2].size());
        table.countdownTimer.detach();
        // Until the next deal or table: the result panel's change of table clears them.
        table.dispatchEvent(table.changeTableCmd, table);
        assertTrue("a new table shows no hands", waitUntil(3000, new Check() {
            public boolean holds() {
                return LandlordTable.syncState == 0 && LandlordTable.handCards == null;
            }
        }));
    }

    /** One game message as the server sends it: category 0 (69) or 1 (173, length first). */
    private static final class Body {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private final boolean grab;

        Body(boolean grab, int subtype) {
            this.grab = grab;
            b(0, 0);
            if (!grab) {
                b(0, 0);
            }
            b(subtype);
        }

        Body b(int... values) {
            for (int v : values) {
                out.write(v);
            }
            return this;
        }

        Body le(int... values) {
            for (int v : values) {
                b(v, v >> 8, v >> 16, v >> 24);
            }
            return this;
        }

        Body cards(int width, int... codes) {
            b(codes);
            for (int i = codes.length; i < width; i++) {
                b(0);
            }
            return this;
        }

        void to(LandlordTable table) {
            byte[] body = out.toByteArray();
            if (grab) {
                body[0] = (byte) ((body.length - 2) >> 8);
                body[1] = (byte) (body.length - 2);
            }
            assertTrue(table.handleRequest(new ByteReader(body)));
        }
    }

    /** 173's play (54): the seat, its cards, the time and the cards left. */
    private static void play173(LandlordTable table, int seat, int left, int... codes) {
        new Body(true, 54).le(seat, codes.length).cards(20, codes).le(0, 0, 30, left, 0).cards(21).to(table);
    }

    private static int hand(int rank) {
        for (int i = 0; i < CardRow.cards.size(); i++) {
            Card card = (Card) CardRow.cards.elementAt(i);
            if (card.rank == rank && !card.selected) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void a_xLeavingWhileBiddingOffersTheReadyKeyAtTheNextTable() throws Exception {
        LandlordTable table = (LandlordTable) Emulator.waitFor(LandlordTable.class, 3000);
        Thread.sleep(300);
        Emulator.key(-7);
        assertTrue("the bid prompt", waitUntil(8000, new Check() {
            public boolean holds() {
                return LandlordTable.bidPending;
            }
        }));
        table.dispatchEvent(table.exitToken, null);
        assertNotNull(Emulator.waitFor(HallScreen.class, 3000));
        Thread.sleep(800);
        Emulator.key(-5);
        final LandlordTable next = (LandlordTable) Emulator.waitFor(LandlordTable.class, 5000);
        assertNotNull(next);
        Thread.sleep(500);
        assertSame(next.raiseHandCmd, next.rightCommand);
    }

    @Test
    public void b_grabGameOf173() throws Exception {
        Config.gameType = 173;
        final LandlordTable table = new LandlordTable();
        final int me = GameTable.mySeat;
        final int next = (me + 1) % 3;
        final int before = (me + 2) % 3;
        ItemSlot2 seat = new ItemSlot2();
        seat.seatIndex = (short) me;
        seat.score = 5;
        table.seats[me] = seat;
        // This seat is asked to call first, but 5 beans are under the base of 10.
        new Body(true, 51).le(0, 0, 0, me).cards(20, 1, 2, 3).to(table);
        new Body(true, 52).le(me, 10, me, 0, 1).to(table);
        assertFalse(LandlordTable.bidPending);
        seat.score = 1000;
        new Body(true, 51).le(0, 0, 0, before).cards(20, 3, 16, 9, 22, 4, 17, 6, 19, 7, 8, 10, 14, 12, 13, 1, 2, 20).to(table);
        assertEquals(17, CardRow.cards.size());
        // The seat before calls; this seat is asked to grab.
        new Body(true, 52).le(me, 10, before, 1, 1).to(table);
        assertTrue(LandlordTable.passFlag);
        assertEquals(1, LandlordTable.currentSeat);
        // This seat grabs: the stake doubles, and it is the landlord, leading with 20 cards.
        new Body(true, 52).le(me, 10, me, 1, -1).to(table);
        assertEquals(2, table.stakeMultiplier);
        new Body(true, 53).le(me, 3).cards(4, 30, 33, 34).le(0).to(table);
        assertEquals(20, CardRow.cards.size());
        assertTrue(LandlordTable.isLeader);
        assertTrue(table.isPlaying());
        // A tap on card 5 as drawn picks it: at its right edge in two rows, which start 6 pixels
        // in, and at its left edge in a full row, which is centred.
        assertTrue(table.handlePress(CardRow.rowLeft + 6 + 6 * CardRow.cardSpacing - 1, CardRow.rowTop + 2));
        assertEquals(5, CardRow.cursorIndex);
        Vector hand = CardRow.cards;
        CardRow.cards = new Vector();
        for (int i = 0; i < CardRow.rowCapacity[1]; i++) {
            CardRow.cards.addElement(hand.elementAt(i));
        }
        int centred = (table.viewWidth - CardRow.rowWidth(CardRow.cards.size(), CardRow.cardSpacing, true)) / 2;
        assertTrue(table.handlePress(centred + 5 * CardRow.cardSpacing + 1, CardRow.rowTop + CardRow.rowHeight + 2));
        assertEquals(5, CardRow.cursorIndex);
        CardRow.deselectAll();
        CardRow.cards = hand;
        CardRow.deselectAll();

        // The turn runs out with card 10 selected: the server plays it, and it leaves the selection.
        for (int i = 0; i < CardRow.cards.size(); i++) {
            if (((Card) CardRow.cards.elementAt(i)).value == 10) {
                CardRow.setSelected(i, true);
            }
        }
        assertEquals(1, CardRow.selectedCards.size());
        // A bomb doubles the base score.
        play173(table, me, 19, 10);
        assertEquals(0, CardRow.selectedCards.size());
        play173(table, next, 13, 11, 24, 37, 50);
        assertEquals(20, table.baseScore);
        // Two passes: the bomb's seat leads again, a pair of 5s.
        play173(table, before, 17);
        play173(table, me, 19);
        assertTrue(LandlordTable.isLeader);
        assertEquals(0, LandlordTable.currentSeat);
        play173(table, next, 11, 5, 18);
        play173(table, before, 17);
        assertEquals(1, LandlordTable.currentSeat);
        assertFalse(LandlordTable.isLeader);

        // A pair of 3s cannot beat the 5s: refused, nothing leaves the hand.
        CardRow.setSelected(hand(3), true);
        CardRow.setSelected(hand(3), true);
        assertEquals(2, CardRow.selectedCards.size());
        assertEquals(3, ((Card) CardRow.selectedCards.elementAt(0)).rank);
        assertEquals(3, ((Card) CardRow.selectedCards.elementAt(1)).rank);
        table.refreshMenu();
        table.handleKey('3', 0);
        assertEquals(19, CardRow.cards.size());
        // The hint offers the pairs that beat them, one after another; the chosen one is played.
        table.handleKey('#', 0);
        int first = ((Card) CardRow.selectedCards.elementAt(0)).rank;
        table.handleKey('#', 0);
        assertEquals(2, CardRow.selectedCards.size());
        assertTrue(first != ((Card) CardRow.selectedCards.elementAt(0)).rank);
        table.handleKey('3', 0);
        assertEquals(17, CardRow.cards.size());
        assertEquals(2, LandlordTable.playedCards[1].size());

        // The end: scores, totals, the cards left and the bombs; every hand shown, then the result.
        int[][] left = new int[3][];
        left[me] = new int[] { 1, 2, 3, 4, 6, 7, 8, 12, 13, 14, 16, 17, 19, 20, 22, 30, 33 };
        left[next] = new int[] { 15, 28, 41, 26, 39, 52, 27, 40, 53, 54, 25 };
        left[before] = new int[0];
        Body end = new Body(true, 55).le(20, 20, 20).le(1020, 1020, 1020).le(left[0].length, left[1].length, left[2].length);
        end.cards(23, left[0]).cards(23, left[1]).cards(23, left[2]).le(1).cards(69).to(table);
        assertEquals(17, LandlordTable.handCards[1].size());
        assertEquals(11, LandlordTable.handCards[0].size());
        assertTrue(waitUntil(5000, new Check() {
            public boolean holds() {
                return table.hasActionPanel();
            }
        }));
        table.countdownTimer.detach();

        // The next deal starts from a single stake and no grabs.
        new Body(true, 51).le(0, 0, 0, next).cards(20, 1, 2, 3).to(table);
        assertEquals(1, table.stakeMultiplier);
        assertEquals(0, table.seatStates[0] + table.seatStates[1] + table.seatStates[2]);
        assertNull(LandlordTable.handCards);
    }

    @Test
    public void c_rejoinRestoresTheRunningGame() throws Exception {
        // As after a restart of the client whose last game was 69.
        Config.gameType = 69;
        Config.pendingGameType = 69;
        BaseApp.show(new LoginScreen());
        login("10004", "4444");
        assertTrue(waitUntil(3000, new Check() {
            public boolean holds() {
                return Emulator.screen().getTopOverlay() instanceof MessageBox;
            }
        }));
        Emulator.key(-6);
        final LandlordTable table = (LandlordTable) Emulator.waitFor(LandlordTable.class, 5000);
        assertNotNull(table);
        // The stand-in waits for this seat's bid: the hand and the counts come back.
        assertTrue(waitUntil(5000, new Check() {
            public boolean holds() {
                return CardRow.cards.size() == 17 && LandlordTable.bidPending;
            }
        }));
        assertTrue(table.isPlaying());
        assertEquals(1, GameHandler.phase);
        assertEquals(17, LandlordTable.cardCounts[0]);
        assertEquals(17, LandlordTable.cardCounts[2]);
        // The game goes on from there.
        Emulator.key('3');
        assertTrue(waitUntil(5000, new Check() {
            public boolean holds() {
                return CardRow.cards.size() == 20;
            }
        }));
    }
}
