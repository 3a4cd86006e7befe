/*
 * Drives the four-seat game through the running emulator and checks its rules directly on
 * MahjongTable. The tests run in name order and share one emulator, started once per JVM. a_a and
 * b_a press device keys and poll the table that GameScreen holds, read by reflection, with
 * Emulator.until. a_b must start on the hall screen where a_a ends, because it calls
 * sitDownAndDeal without logging in. The c_, d_ and e_ tests build tables that are not shown and
 * call the rule methods directly, and they restore any static fields they swap in their finally
 * blocks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stub.FourSeatGame;
import stub.GameServer;

/**
 * The four-seat game (J17) against the stand-in: a whole round at a table of type 48 entered from
 * the main menu, with the robots; a running round restored on rejoin; then the rules the round
 * rests on that FourSeatTest leaves out.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FourSeatJobTest {

    /**
     * The screen keeps its table in a private field. The anonymous checks below poll this same
     * object while the game threads change it, so they see each change as it happens.
     */
    static MahjongTable logic(GameScreen screen) throws Exception {
        Field f = GameScreen.class.getDeclaredField("gameState");
        f.setAccessible(true);
        return (MahjongTable) f.get(screen);
    }

    /** Logged in with this number, on the main menu. */
    static void login(String number, String password) throws Exception {
        Emulator.start();
        Emulator.login(number, password);
        assertNotNull(Emulator.waitFor(MainMenuScreen.class, 8000));
        Thread.sleep(1000);
    }

    /**
     * getDeclaredField searches only the owner's own runtime class, so a field declared in a
     * superclass throws NoSuchFieldException here instead of being found.
     */
    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Counts the point cards: each 5 counts 5, each 10 or value-13 card counts 10, and every other
     * card counts 0; a null array gives 0. For example, values {5, 10, 13, 1} give 5 + 10 + 10 + 0
     * = 25.
     */
    static int points(Candidate[] cards) {
        int n = 0;
        for (int i = 0; cards != null && i < cards.length; i++) {
            n += cards[i].value == 5 ? 5 : cards[i].value == 10 || cards[i].value == 13 ? 10 : 0;
        }
        return n;
    }

    @Test
    public void a_aWholeRoundWithTheRobots() throws Exception {
        FourSeatGame.robotDelayMs = 20;
        FourSeatGame.trickPauseMs = 20;
        FourSeatGame.resultDelayMs = 300;
        login("10001", "1111");
        // Only the HallScreen check after these three presses shows that they reached the hall.
        Emulator.key(-4);
        Emulator.key(-4);
        Emulator.key(-5);
        assertNotNull(Emulator.waitFor(HallScreen.class, 5000));
        // The deal: one card at a time, then the calls the hand allows.
        final MahjongTable t = sitDownAndDeal();
        final GameScreen screen = (GameScreen) Emulator.screen();
        // The deal is paced, so fewer than 5 cards are in hand right away. After 1.1 s the hand
        // has grown by one to three cards; if early is 2, the length must be between 3 and 5.
        int early = t.handTiles.length;
        assertTrue("the hand fills card by card", early < 5);
        Thread.sleep(1100);
        assertTrue(t.handTiles.length > early && t.handTiles.length <= early + 3);
        // readyPending is checked along with the count, so the wait lasts until the deal has fully
        // ended.
        Emulator.until("25 cards", 15000, new Emulator.Check() {
            public boolean done() {
                return t.handTiles.length == 25 && t.readyPending;
            }
        });
        // Manual calling: the right soft key calls when a call is possible, else offers automatic calling.
        if (t.hasAvailable() && t.callerPos == 4) {
            assertSame(field(screen, "callLabel"), screen.rightCommand);
            Emulator.key(-7);
            Emulator.until("our call is told back", 2000, new Emulator.Check() {
                public boolean done() {
                    return t.callerPos == 1;
                }
            });
        } else {
            assertTrue(screen.rightCommand != null);
        }

        // The kitty goes to the declarer, who buries exactly 8.
        Emulator.until("the kitty is taken", 15000, new Emulator.Check() {
            public boolean done() {
                return t.stage >= 2;
            }
        });
        // The 8 kitty cards join our 25, so a declarer at position 1 holds 33.
        if (t.stage == 2 && t.declarerPos == 1) {
            assertEquals(33, t.handTiles.length);
            // Each -4 press moves the cursor and each 53 press ('5') toggles the card under it, so
            // this loop selects seven cards.
            for (int i = 0; i < 7; i++) {
                Emulator.key(-4);
                Emulator.key(53);
            }
            assertFalse("seven do not bury", t.isPickComplete());
            assertNull(screen.rightCommand);
            // The eighth selection completes the bury. The ninth is refused, so eight stay
            // selected before -7 sends them.
            Emulator.key(-4);
            Emulator.key(53);
            Emulator.key(-4);
            Emulator.key(53);
            assertEquals("a ninth is refused", 8, t.selectedTiles(t.handTiles).length);
            Emulator.key(-7);
        }
        Emulator.until("play starts", 10000, new Emulator.Check() {
            public boolean done() {
                return t.stage == 3;
            }
        });
        // After the bury, every seat is back to 25 cards for play.
        assertEquals(25, t.handTiles.length);

        // Our first turn: a wrong card is refused, the hint or a good card plays.
        Emulator.until("our turn", 10000, new Emulator.Check() {
            public boolean done() {
                return t.turnPos == 1;
            }
        });
        // When we lead, any single card is playable. Otherwise the follow rule applies, and it is
        // only forced when the lead is one card of a suit the hand still holds.
        if (t.leaderPos == 1) {
            Emulator.key(53);
            assertTrue(t.selectionPlayable);
        } else {
            int key = t.trickTiles[t.leaderPos][0].sortKey;
            boolean forced = t.countSuit(key, t.handTiles) > 0 && t.trickTiles[t.leaderPos].length == 1;
            if (forced) {
                t.clearSelection(t.handTiles);
                // The hand is sorted, so this skips the led suit's cards only if they open the
                // hand. The first card of another suit is then selected to be refused and toggled
                // off again by the second setCursor.
                int other = 0;
                while (other < t.handTiles.length && t.handTiles[other].sortKey == key) {
                    other++;
                }
                if (other < t.handTiles.length) {
                    t.setCursor(other);
                    assertFalse("another suit is refused", t.selectionPlayable);
                    t.setCursor(other);
                }
                // This scan relies on forced being true, which means at least one card of the led
                // suit is in the hand.
                int mine = 0;
                while (t.handTiles[mine].sortKey != key) {
                    mine++;
                }
                t.setCursor(mine);
                assertTrue(t.selectionPlayable);
            }
        }
        Thread.sleep(300);
        // The play is sent only if the last selection is legal. A play counts as taken once our
        // hand is smaller and position 1 shows cards in the trick.
        if (t.selectionPlayable) {
            Emulator.key(-7);
            Emulator.until("the play is taken", 3000, new Emulator.Check() {
                public boolean done() {
                    return t.handTiles.length < 25 && t.trickTiles[1] != null;
                }
            });
        }
        // Our next turn waits for us: '#' shows the last trick, '1' the declarer's kitty.
        Emulator.until("our next turn", 10000, new Emulator.Check() {
            public boolean done() {
                return t.turnPos == 1 && t.lastTrickTiles[0] != null;
            }
        });
        Emulator.key(35);
        assertEquals("'#' shows the last trick", 1, t.resultFlag);
        // Only the declarer buried the kitty, so only then does '1' (49) have the 8 cards to show.
        if (t.declarerPos == 1) {
            Emulator.key(49);
            assertEquals("'1' shows the kitty", 2, t.resultFlag);
            assertEquals(8, t.pickedTiles.length);
        }
        // The rest in trusteeship ('9'): on each turn the client asks the stand-in to play for it.
        Emulator.key(57);
        assertEquals(1, screen.trusteeState);

        Emulator.until("the round's result", 30000, new Emulator.Check() {
            public boolean done() {
                return screen.hasActionPanel();
            }
        });
        assertEquals(4, t.stage);
        NetMessageHandler net = screen.controller;
        Candidate[] kitty = t.pickedTiles;
        assertEquals(8, kitty.length);
        // The kitty's points count, times the win, for the side that took the last trick.
        assertEquals(t.score + net.kittyFactor * points(kitty), t.tally);
        assertEquals(t.totals[GameTable.mySeat] > 0, t.hasScore);
        int declarer = t.offsetSeat(net.nextDeclarer);
        // Positions 1 and 3 count as our side. When either of them declares next, our level is the
        // next trump rank; otherwise it is the other side's level.
        int ours = (declarer == 1 || declarer == 3) ? net.nextTrumpRank : net.nextOtherLevel;
        assertEquals("our level is on the left", ours, t.ourLevel);

        // The next round: continue, raise a hand, and the deal comes at the new level.
        Emulator.key(-7);
        Emulator.until("the panel closes", 3000, new Emulator.Check() {
            public boolean done() {
                return !screen.hasActionPanel();
            }
        });
        Thread.sleep(1000);
        Emulator.key(-7);
        Emulator.until("the next deal", 10000, new Emulator.Check() {
            public boolean done() {
                return t.stage == 1;
            }
        });
        assertEquals(net.nextTrumpRank, t.trumpRank);
        // Leaving through the exit token brings the client back to the hall, which a_b needs as
        // its starting point.
        screen.dispatchEvent(screen.exitToken, null);
        assertNotNull(Emulator.waitFor(HallScreen.class, 3000));
    }

    /** From the zone's hall: the next table of zone 1, a hand raised, its deal begun. */
    static MahjongTable sitDownAndDeal() throws Exception {
        Thread.sleep(1000);
        Emulator.key(-5);
        GameScreen screen = (GameScreen) Emulator.waitFor(GameScreen.class, 5000);
        assertNotNull("zone 1 seats us at a four-seat table", screen);
        final MahjongTable t = logic(screen);
        Thread.sleep(500);
        Emulator.key(-7);
        Emulator.until("the deal starts", 5000, new Emulator.Check() {
            public boolean done() {
                return t.stage == 1 && t.handTiles != null;
            }
        });
        return t;
    }

    @Test
    public void a_bALeftTablesTimersReachNoLaterTable() throws Exception {
        Field logField = GameServer.class.getDeclaredField("log");
        logField.setAccessible(true);
        PrintStream before = (PrintStream) logField.get(null);
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        logField.set(null, new PrintStream(log, true));
        int robotCallMs = FourSeatGame.robotCallMs;
        // The robots don't call, so only this client ends the calling (28).
        FourSeatGame.robotCallMs = 60000;
        try {
            final MahjongTable left = sitDownAndDeal();
            // We leave while the deal is still running, so the left table's call timer has not yet
            // fired.
            Emulator.until("late in the deal", 15000, new Emulator.Check() {
                public boolean done() {
                    return left.handTiles.length >= 20;
                }
            });
            GameScreen leftScreen = (GameScreen) Emulator.screen();
            leftScreen.dispatchEvent(leftScreen.exitToken, null);
            assertNotNull(Emulator.waitFor(HallScreen.class, 3000));
            // Clearing the log here limits the search to messages printed after we left the first
            // table.
            log.reset();
            final MahjongTable t = sitDownAndDeal();
            // The left table's deal would have ended, and its 7 s call timer fired, by now.
            Emulator.until("the new hand", 20000, new Emulator.Check() {
                public boolean done() {
                    return t.handTiles != null && t.handTiles.length == 25 && t.readyPending;
                }
            });
            String seen = log.toString("UTF-8");
            // Either phrase here could only come from the left table's timers acting after we
            // left, which is what this test rules out.
            assertFalse(seen, seen.contains("is done calling") || seen.contains("asks to be played for"));
            assertEquals(25, t.handTiles.length);
            GameScreen screen = (GameScreen) Emulator.screen();
            screen.dispatchEvent(screen.exitToken, null);
        } finally {
            FourSeatGame.robotCallMs = robotCallMs;
            logField.set(null, before);
        }
    }

    @Test
    public void b_aRejoinRestoresTheRunningRound() throws Exception {
        // 10004's round runs with the robots from its login on; the client is asked to rejoin.
        BaseApp.show(new LoginScreen());
        Config.gameType = 48;
        login("10004", "4444");
        // The -6 press answers the rejoin prompt. The checks that follow expect the restored round
        // at stage 1, with 25 cards, in seat 0.
        Emulator.key(-6);
        final GameScreen screen = (GameScreen) Emulator.waitFor(GameScreen.class, 5000);
        assertNotNull("back at the table", screen);
        final MahjongTable t = logic(screen);
        Emulator.until("the snapshot (12) restores the round", 3000, new Emulator.Check() {
            public boolean done() {
                return screen.isPlaying() && t.handTiles != null;
            }
        });
        assertEquals(1, t.stage);
        assertEquals(25, t.handTiles.length);
        assertEquals(GameTable.mySeat, 0);
        screen.dispatchEvent(screen.exitToken, null);
    }

    /** A table screen that is not shown, at play with hearts trump at level 2. */
    static GameScreen playing() throws Exception {
        // A GameScreen is built and never shown. The trump settings are set before buildRankTable
        // so that the rank table reflects them, and stage 3 puts the table at play.
        Emulator.start();
        GameScreen screen = new GameScreen();
        MahjongTable t = logic(screen);
        t.trumpRank = 2;
        t.activeSuit = 3;
        t.activeValue = 2;
        t.buildRankTable();
        t.stage = 3;
        return screen;
    }

    /**
     * This works only for static int fields of GameScreen, since it passes null as the owner to
     * setInt.
     */
    static void setStatic(String name, int value) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(null, value);
    }

    @Test
    public void e_aAPressPicksTheCardUnderIt() throws Exception {
        GameScreen screen = playing();
        MahjongTable t = logic(screen);
        // Entry i is card (i%4+1)<<4 | (i%13+1), so i = 5 gives 0x26. Because 4 and 13 share no
        // factor, all 25 codes differ.
        int[] codes = new int[25];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = (i % 4 + 1) << 4 | (i % 13 + 1);
        }
        t.handTiles = FourSeatTest.cards(t, codes);
        setStatic("handStartX", 0);
        setStatic("handStartY", 40);
        int cs = GameScreen.cardSpacing;
        int lastRow = 40 + GameScreen.rowSpacing * 3 / 2;
        GameScreen.dragging = false;
        // With the hand at (0, 40), rows of 13 are read here. x = 4·cardSpacing + 1 on the second
        // row lands on index 13 + 4 = 17.
        screen.handlePress(4 * cs + 1, lastRow);
        assertEquals(17, t.cursor);
        // dragging: the picked card and the next two lie 25 px apart
        screen.handlePress(3 * cs + 70, lastRow);
        assertEquals(18, t.cursor);
        // the right part of a row's last card
        GameScreen.dragging = false;
        // The second row holds indices 13 to 24, so a press beyond its twelfth card still picks
        // 24, the row's last card. The same happens on the first row at 13·cardSpacing + 1, which
        // picks 12.
        screen.handlePress(12 * cs + 1, lastRow);
        assertEquals(24, GameScreen.cursorIndex);
        assertEquals(24, t.cursor);
        GameScreen.dragging = false;
        screen.handlePress(13 * cs + 1, 40 + GameScreen.rowSpacing / 2);
        assertEquals(12, t.cursor);
        // These statics are shared by all GameScreen instances, so they are reset for the tests
        // that run after this one.
        GameScreen.dragging = false;
        GameScreen.cursorIndex = 0;
    }

    @Test
    public void e_bATrickEndClearsItsLedSuitWhoeverLeadsNext() throws Exception {
        GameScreen screen = playing();
        MahjongTable t = logic(screen);
        // mySeat is static, so it is saved and restored to keep it from leaking into later tests.
        short mySeat = GameTable.mySeat;
        GameTable.mySeat = 0;
        try {
            // seat 3 (position 0) led a spade; seat 2 closes the trick and seat 3 takes it
            t.leaderPos = 0;
            t.trickTiles[0] = FourSeatTest.cards(t, new int[]{0x45});
            t.trickTiles[1] = FourSeatTest.cards(t, new int[]{0x47});
            t.trickTiles[2] = FourSeatTest.cards(t, new int[]{0x49});
            t.applyPlay(new int[]{0x4a}, new int[10][4], null, 3, 2, false, true, false);
            assertEquals(0, t.leaderPos);
            assertFalse(t.unledSuit[4]);
            assertTrue(t.unledSuit[0]);
        } finally {
            GameTable.mySeat = mySeat;
        }
    }

    @Test
    public void e_cEachBuryAtOneTableTakesEightPicksAndSendsThem() throws Exception {
        GameScreen screen = playing();
        MahjongTable t = logic(screen);
        // The app's private connection is replaced by a new SocketClient that keeps what would be
        // sent. It is restored in finally, and the table's timer is cancelled there too.
        Field connection = MainApp.class.getDeclaredField("connection");
        connection.setAccessible(true);
        Object live = connection.get(MainApp.getGameApp());
        SocketClient client = new SocketClient();
        connection.set(MainApp.getGameApp(), client);
        try {
            // Two rounds at the same table check that the second bury works like the first and
            // adds exactly one message.
            for (int round = 0; round < 2; round++) {
                int[] codes = new int[25];
                for (int i = 0; i < codes.length; i++) {
                    codes[i] = (i % 4 + 1) << 4 | (i % 13 + 1);
                }
                t.handTiles = FourSeatTest.cards(t, codes);
                t.applyKitty(GameTable.mySeat, (byte) 3, new int[]{0x11, 0x12, 0x13, 0x14, 0x21, 0x22, 0x23, 0x24});
                for (int i = 0; i < 8; i++) {
                    assertFalse(t.isPickComplete());
                    // setCursor toggles the card, so the pick becomes complete only on the eighth
                    // card.
                    t.setCursor(i);
                }
                assertTrue(t.isPickComplete());
                Candidate[] picked = t.selectedTiles(t.handTiles);
                screen.dispatchEvent(field(screen, "kittyLabel"), null);
                // The 8 kitty cards join the 25 and the bury removes 8 again, leaving 25.
                assertEquals(25, t.handTiles.length);
                Vector sent = SocketClient.getOutgoing(client);
                byte[] bury = (byte[]) sent.lastElement();
                assertEquals(round + 1, sent.size());
                for (int i = 0; i < 8; i++) {
                    // The bury message ends with 32 bytes, one card code every 4 bytes. The card
                    // at i = 2 is at index length − 32 + 8.
                    assertEquals(picked[i].suit << 4 | picked[i].value, bury[bury.length - 32 + 4 * i]);
                }
            }
        } finally {
            connection.set(MainApp.getGameApp(), live);
            t.cancelTimer();
        }
    }

    // Level 2; trump as called: suit 1-4, or 0 after a pair of jokers (no trump).
    private static MahjongTable table(int suit) {
        MahjongTable t = new MahjongTable(null);
        t.trumpRank = 2;
        t.activeSuit = suit;
        t.activeValue = suit == 0 ? 14 : 2;
        t.buildRankTable();
        return t;
    }

    /**
     * Selects the first unselected card for each listed code, so duplicates select two copies. The
     * result is then checked against the leader's trick; leaderPos and trickTiles must be set
     * first.
     */
    private static boolean follows(MahjongTable t, int[] hand, int[] play) {
        t.handTiles = FourSeatTest.cards(t, hand);
        for (int j = 0; j < play.length; j++) {
            for (int i = 0; i < t.handTiles.length; i++) {
                if (!t.handTiles[i].selected && (t.handTiles[i].suit << 4 | t.handTiles[i].value) == play[j]) {
                    t.handTiles[i].selected = true;
                    break;
                }
            }
        }
        t.updatePlayable(t.trickTiles[t.leaderPos], t.handTiles);
        return t.selectionPlayable;
    }

    @Test
    public void c_withoutTrumpSuitTheJokersAndEveryLevelCardAreTrump() {
        MahjongTable t = table(0);
        Candidate[] cs = FourSeatTest.cards(t, new int[]{0x11, 0x32, 0x0e, 0x12, 0x0f, 0x4d});
        // With no trump suit, every level-2 card sorts right after the jokers, while the ace of
        // clubs stays a plain card.
        int[] order = {0x0f, 0x0e, 0x12, 0x32, 0x11, 0x4d};
        for (int i = 0; i < order.length; i++) {
            assertEquals(order[i], cs[i].suit << 4 | cs[i].value);
        }
        assertEquals(0, cs[3].sortKey);
        assertTrue("a plain ace is no trump", cs[4].sortKey != 0);
        assertTrue(cs[0].rank > cs[1].rank && cs[1].rank > cs[2].rank);
        // with a trump suit the jokers rank one higher, above that suit's level card
        assertEquals(16, table(3).rankTable[0][15][0]);
        assertEquals(14, table(3).rankTable[3][2][0]);
    }

    @Test
    public void d_aTractorIsFollowedByATractorWhenTheHandHasOne() {
        MahjongTable t = table(3);
        t.leaderPos = 0;
        // clubs 7 7 8 8 led as one tractor of two pairs
        t.trickTiles[0] = FourSeatTest.cards(t, new int[]{0x17, 0x17, 0x18, 0x18});
        // These group entries describe the lead to updatePlayable as four cards forming two pairs.
        t.group[0][0][0] = 4;
        t.group[0][0][3] = 2;
        int[] hand = {0x15, 0x15, 0x16, 0x16, 0x19, 0x19, 0x1b, 0x41};
        assertTrue("the tractor 5 5 6 6", follows(t, hand, new int[]{0x15, 0x15, 0x16, 0x16}));
        assertFalse("two pairs apart", follows(t, hand, new int[]{0x15, 0x15, 0x19, 0x19}));
        assertFalse("a pair and singles", follows(t, hand, new int[]{0x15, 0x15, 0x16, 0x1b}));
        // without a tractor two pairs will do, but not while a pair is left out
        int[] pairs = {0x15, 0x15, 0x19, 0x19, 0x1b, 0x1c, 0x41};
        assertTrue(follows(t, pairs, new int[]{0x15, 0x15, 0x19, 0x19}));
        assertFalse(follows(t, pairs, new int[]{0x15, 0x15, 0x1b, 0x1c}));
        // short of clubs: all of them, then anything
        assertTrue(follows(t, new int[]{0x15, 0x19, 0x41, 0x42, 0x3d}, new int[]{0x15, 0x19, 0x41, 0x3d}));
        assertFalse(follows(t, new int[]{0x15, 0x19, 0x41, 0x42, 0x3d}, new int[]{0x15, 0x41, 0x42, 0x3d}));
    }
}
