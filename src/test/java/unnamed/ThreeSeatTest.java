/*
 * Checks the three-seat client rules on hands built by hand(), which turns ranks into card codes
 * so each test can spell a hand as plain ranks. Every assert pins one result of Card, HandScorer
 * or Solver on such a hand. Solver keeps state between calls: the hint tests call analyze or
 * keepPick first, then read hints or the found play from the same instance.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * The three-seat game's client rules: card codes, HandScorer's hand types and which hand beats
 * which, and Solver's hints for a follow and a lead.
 */
public class ThreeSeatTest {

    // Ranks as Card.rank: 1 is A, 2 is 2, 3..13, 14 and 15 the jokers. Suits cycle 1..4.
    private static Vector hand(int... ranks) {
        Vector v = new Vector();
        int[] used = new int[16];
        for (int r : ranks) {
            // Jokers take 39 + rank, so 14 gives 53 and 15 gives 54. Other ranks add 13 for each
            // earlier copy of the same rank, so 9, 9 gives codes 9 and 22. A fifth copy wraps back
            // to the first suit's code.
            int code = r >= 14 ? 39 + r : (used[r]++ % 4) * 13 + r;
            v.addElement(new Card((byte) code));
        }
        return v;
    }

    @Test
    public void cardCodes() {
        Card ace = new Card((byte) 1);
        assertEquals(1, ace.rank);
        assertEquals(1, ace.suit);
        // The game order puts 3 lowest (gameRank 1), with A at 12 and 2 at 13 above the king's 11.
        // Code 15 decodes as rank 2 of suit 2.
        assertEquals(12, ace.gameRank);
        Card two = new Card((byte) 15);
        assertEquals(2, two.rank);
        assertEquals(2, two.suit);
        assertEquals(13, two.gameRank);
        assertEquals(1, new Card((byte) 3).gameRank);
        assertEquals(11, new Card((byte) 26).gameRank);
        assertEquals(14, new Card((byte) 53).rank);
        assertEquals(15, new Card((byte) 54).gameRank);
    }

    @Test
    public void handTypes() {
        assertEquals(1, HandScorer.scoreHand(hand(9)));
        assertEquals(4, HandScorer.scoreHand(hand(9, 9)));
        assertEquals(16, HandScorer.scoreHand(hand(9, 9, 9)));
        assertEquals(64, HandScorer.scoreHand(hand(9, 9, 9, 3)));
        assertEquals(128, HandScorer.scoreHand(hand(9, 9, 9, 3, 3)));
        assertEquals(2, HandScorer.scoreHand(hand(10, 11, 12, 13, 1)));
        // A run that ends in a 2, here J Q K A 2, scores 0, while 10 to A scores 2.
        assertEquals(0, HandScorer.scoreHand(hand(11, 12, 13, 1, 2)));
        assertEquals(8, HandScorer.scoreHand(hand(3, 3, 4, 4, 5, 5)));
        // Two pairs in sequence score 0, where three pairs score 8.
        assertEquals(0, HandScorer.scoreHand(hand(3, 3, 4, 4)));
        assertEquals(256, HandScorer.scoreHand(hand(3, 3, 3, 4, 4, 4, 7, 9)));
        assertEquals(4096, HandScorer.scoreHand(hand(8, 8, 8, 8, 3, 5)));
        assertEquals(2097152, HandScorer.scoreHand(hand(8, 8, 8, 8)));
        assertEquals(67108864, HandScorer.scoreHand(hand(14, 15)));
        assertEquals(0, HandScorer.scoreHand(hand(3, 4)));
        // An empty hand scores 99, apart from every hand type above.
        assertEquals(99, HandScorer.scoreHand(new Vector()));
    }

    @Test
    public void whichHandBeats() {
        // The second hand is the answer, so a pair of 6s beats a pair of 5s and not the other way
        // round.
        assertTrue(HandScorer.canBeatHand(hand(5, 5), hand(6, 6)));
        assertFalse(HandScorer.canBeatHand(hand(6, 6), hand(5, 5)));
        assertTrue(HandScorer.canBeatHand(hand(1), hand(2)));
        assertTrue(HandScorer.canBeatHand(hand(13), hand(1)));
        // A five-card straight cannot answer a six-card one, even though it is higher.
        assertFalse(HandScorer.canBeatHand(hand(3, 4, 5, 6, 7, 8), hand(4, 5, 6, 7, 8)));
        assertTrue(HandScorer.canBeatHand(hand(3, 4, 5, 6, 7), hand(9, 9, 9, 9)));
        assertTrue(HandScorer.canBeatHand(hand(2, 2, 2, 2), hand(14, 15)));
        assertFalse(HandScorer.canBeatHand(hand(14, 15), hand(2, 2, 2, 2)));
    }

    @Test
    public void followHintsCycleFromTheLowest() {
        Solver solver = new Solver();
        Vector cards = hand(3, 5, 5, 9, 9, 2);
        // Here analyze takes the held cards and their count, then the play to follow and its
        // count.
        solver.analyze(cards, cards.size(), hand(4, 4), 2);
        assertEquals(2, solver.getHintCount());
        // Each getHint call returns the next hint, lowest first, and goes back to the first after
        // the last: 5s, 9s, then 5s again.
        assertEquals(5, solver.getHint().rankAt(0));
        assertEquals(9, solver.getHint().rankAt(0));
        assertEquals(5, solver.getHint().rankAt(0));

        // Only the bomb answers a king; a hand with no answer has no hint.
        cards = hand(7, 7, 7, 7, 3);
        solver.analyze(cards, cards.size(), hand(13), 1);
        assertEquals(1, solver.getHintCount());
        assertEquals(4, solver.firstSolution().size());
        solver.analyze(hand(3, 4), 2, hand(2, 2), 2);
        assertEquals(0, solver.getHintCount());
    }

    @Test
    public void partialPickIsExtended() {
        Solver solver = new Solver();
        Vector cards = hand(3, 4, 5, 6, 7, 8, 9, 13);
        // Leading with 7 and 8 picked: the smallest legal play that holds both is 4 to 8.
        Solver.keepLeadPick(hand(7, 8), cards, cards.size());
        // An empty last play with count 0 makes findHint look for a lead.
        assertTrue(solver.findHint(cards, cards.size(), new Vector(), 0));
        CardPile play = solver.getFoundPlay();
        assertEquals(5, play.size());
        assertEquals(4, play.rankAt(0));
        assertEquals(8, play.rankAt(4));

        // Following a pair of 4s with one 9 picked gives the pair of 9s.
        cards = hand(3, 9, 9, 13);
        Solver.keepPick(hand(9), cards, cards.size(), hand(4, 4), 2);
        assertTrue(solver.findHint(cards, cards.size(), hand(4, 4), 2));
        assertEquals(2, solver.getFoundPlay().size());
        assertEquals(9, solver.getFoundPlay().rankAt(1));

        // A pile of more than twenty cards finds a card that only its last one matches.
        CardPile pile = new CardPile();
        pile.cards = hand(3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 6, 6, 6, 6, 7, 7, 7, 7, 9);
        CardPile nine = new CardPile();
        nine.cards = hand(9);
        assertTrue(pile.containsAll(nine));
    }
}
