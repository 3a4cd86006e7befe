package unnamed;

import java.util.Vector;

/**
 * The three-seat hint engine. It lists the plays a hand can make with the rules of HandScorer:
 * every legal play for a lead, or every play that beats the last one for a follow. The plays go
 * from the lowest rank up, and bombs and the rocket come last. The list is static, so the one
 * solver that CardRow holds and the static helpers see the same hints.
 */
public class Solver {
	public static boolean analyzed = false;

	// Above 0, a pick larger than a short last play is extended from the cursor card's hint.
	public static int assistLevel = 1;

	private static Vector hints = new Vector();

	private static int nextHint = 0;

	private static Vector selection = new Vector();

	private CardPile foundPlay = null;

	public Solver() {
		hints = new Vector();
		reset();
	}

	/**
	 * The next analyze call rebuilds the hints.
	 */
	public static void reset() {
		analyzed = false;
	}

	/**
	 * A new pick starts the hint cycle over from the lowest hint.
	 */
	public static void beginSelection() {
		nextHint = 0;
	}

	public void analyze(Vector hand, int n, Vector prev, int prevN) {
		hints = listPlays(hand, n, prev, prevN);
		nextHint = 0;
	}

	public int getHintCount() {
		return hints.size();
	}

	/**
	 * Each call returns the next hint, and after the last one the first again. Null when there is
	 * none.
	 */
	public CardPile getHint() {
		if (hints.size() == 0) {
			return null;
		}
		if (nextHint >= hints.size()) {
			nextHint = 0;
		}
		return (CardPile) hints.elementAt(nextHint++);
	}

	public CardPile firstSolution() {
		return hints.size() > 0 ? (CardPile) hints.elementAt(0) : null;
	}

	/**
	 * True when the whole pile is one legal play.
	 */
	public static boolean isPlayable(CardPile pile) {
		int score = HandScorer.scoreHand(pile.cards);
		return score != 0 && score != 99;
	}

	/**
	 * True when the pick has exactly the ranks of one of the hints.
	 */
	public static boolean isCompletePlay(CardPile pick) {
		for (int i = 0; i < hints.size(); i++) {
			if (((CardPile) hints.elementAt(i)).containsCards(pick, true)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The lowest hint that holds a card of this rank, or null.
	 */
	public static CardPile suggestFor(Card card) {
		for (int i = 0; i < hints.size(); i++) {
			CardPile hint = (CardPile) hints.elementAt(i);
			for (int j = 0; j < hint.size(); j++) {
				if (hint.rankAt(j) == card.rank) {
					return hint;
				}
			}
		}
		return null;
	}

	/**
	 * Keeps the pick that the next findHint extends when following.
	 */
	public static void keepPick(Vector pick, Vector hand, int n, Vector prev, int prevN) {
		selection = pick;
	}

	/**
	 * Keeps the pick that the next findHint extends when leading.
	 */
	public static void keepLeadPick(Vector pick, Vector hand, int n) {
		selection = pick;
	}

	/**
	 * Finds the play that holds every rank of the kept pick: the lowest one that beats the last
	 * play, or for a lead the pick itself when it is legal, else the smallest legal play that
	 * holds it.
	 */
	public boolean findHint(Vector hand, int n, Vector prev, int prevN) {
		CardPile pick = new CardPile();
		for (int i = 0; i < selection.size(); i++) {
			pick.add((Card) selection.elementAt(i));
		}
		foundPlay = null;
		if (prevN <= 0 && pick.size() > 0 && isPlayable(pick)) {
			foundPlay = pick;
			return true;
		}
		Vector plays = listPlays(hand, n, prev, prevN);
		for (int i = 0; i < plays.size(); i++) {
			CardPile play = (CardPile) plays.elementAt(i);
			if (play.containsAll(pick) && (foundPlay == null || play.size() < foundPlay.size())) {
				foundPlay = play;
				if (prevN > 0) {
					break;
				}
			}
		}
		return foundPlay != null;
	}

	public CardPile getFoundPlay() {
		return foundPlay;
	}

	/**
	 * Lists the plays of the first n cards of the hand. With a last play, only those that beat it
	 * are kept; otherwise every legal one.
	 */
	static Vector listPlays(Vector hand, int n, Vector prev, int prevN) {
		Vector out = new Vector();
		// Cards by gameRank: 1 is 3, 12 is A, 13 is 2, 14 and 15 the jokers.
		Vector[] byRank = new Vector[16];
		for (int r = 0; r < byRank.length; r++) {
			byRank[r] = new Vector();
		}
		for (int i = 0; i < n && i < hand.size(); i++) {
			Card card = (Card) hand.elementAt(i);
			byRank[card.gameRank].addElement(card);
		}
		Vector last = prevN > 0 ? prev : null;
		for (int r = 1; r <= 15; r++) {
			offer(out, last, byRank, new int[] { r }, 1, null, 0);
		}
		for (int r = 1; r <= 13; r++) {
			offer(out, last, byRank, new int[] { r }, 2, null, 0);
		}
		for (int r = 1; r <= 13; r++) {
			offer(out, last, byRank, new int[] { r }, 3, null, 0);
			offer(out, last, byRank, new int[] { r }, 3, kickers(byRank, new int[] { r }, 1, 1), 1);
			offer(out, last, byRank, new int[] { r }, 3, kickers(byRank, new int[] { r }, 1, 2), 2);
		}
		// Runs use the ranks 3 to A only: 5 or more singles, 3 or more pairs, 2 or more triples.
		for (int len = 2; len <= 12; len++) {
			for (int start = 1; start + len - 1 <= 12; start++) {
				int[] run = new int[len];
				for (int i = 0; i < len; i++) {
					run[i] = start + i;
				}
				if (len >= 5) {
					offer(out, last, byRank, run, 1, null, 0);
				}
				if (len >= 3) {
					offer(out, last, byRank, run, 2, null, 0);
				}
				offer(out, last, byRank, run, 3, null, 0);
				offer(out, last, byRank, run, 3, kickers(byRank, run, len, 1), 1);
				offer(out, last, byRank, run, 3, kickers(byRank, run, len, 2), 2);
			}
		}
		for (int r = 1; r <= 13; r++) {
			if (byRank[r].size() == 4) {
				offer(out, last, byRank, new int[] { r }, 4, kickers(byRank, new int[] { r }, 2, 1), 1);
				offer(out, last, byRank, new int[] { r }, 4, kickers(byRank, new int[] { r }, 2, 2), 2);
			}
		}
		for (int r = 1; r <= 13; r++) {
			offer(out, last, byRank, new int[] { r }, 4, null, 0);
		}
		offer(out, last, byRank, new int[] { 14, 15 }, 1, null, 0);
		return out;
	}

	/**
	 * The count lowest ranks outside the main ranks that hold at least width cards, or null when
	 * there are not enough.
	 */
	private static int[] kickers(Vector[] byRank, int[] main, int count, int width) {
		int[] picked = new int[count];
		int found = 0;
		for (int r = 1; r <= 15 && found < count; r++) {
			boolean inMain = false;
			for (int i = 0; i < main.length; i++) {
				if (main[i] == r) {
					inMain = true;
				}
			}
			if (!inMain && byRank[r].size() >= width) {
				picked[found++] = r;
			}
		}
		return found == count ? picked : null;
	}

	/**
	 * Builds width cards of each main rank plus kickerWidth cards of each kicker rank, and adds the
	 * pile when it is legal and, with a last play, beats it. A rank short of cards drops it.
	 */
	private static void offer(Vector out, Vector last, Vector[] byRank, int[] main, int width, int[] kick, int kickerWidth) {
		if (kickerWidth > 0 && kick == null) {
			return;
		}
		CardPile pile = new CardPile();
		for (int i = 0; i < main.length; i++) {
			if (byRank[main[i]].size() < width) {
				return;
			}
			for (int j = 0; j < width; j++) {
				pile.add((Card) byRank[main[i]].elementAt(j));
			}
		}
		for (int i = 0; kick != null && i < kick.length; i++) {
			for (int j = 0; j < kickerWidth; j++) {
				pile.add((Card) byRank[kick[i]].elementAt(j));
			}
		}
		if (last != null) {
			if (pile.size() != last.size() && pile.size() != 4 && pile.size() != 2) {
				return;
			}
			if (!HandScorer.canBeatHand(last, pile.cards)) {
				return;
			}
		} else if (!isPlayable(pile)) {
			return;
		}
		out.addElement(pile);
	}
}
