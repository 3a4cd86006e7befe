/*
 * Holds an ordered list of Card objects in a Vector, plus three int cursors (start, end, offset)
 * that are copied and reset together with it. Cards are added either directly or built from a suit
 * and rank through a byte encoding. Piles are compared by rank as multisets. The index accessors
 * return null or zero for an out-of-range index instead of throwing.
 */
package unnamed;

import java.util.Vector;

public class CardPile {
    Vector cards = new Vector();	
	int start;
	int end;
	int offset;

	public int size() {
		return cards.size();
	}

	void clear() {
        cards.removeAllElements();
		start = end = offset = 0;
	}

	public Card cardAt(int index) {
		if (index >= 0 && index < cards.size()) {
			return (Card) cards.elementAt(index);
		} else {
			return null;
		}
	}

	public int rankAt(int index) {
		if (index >= 0 && index < cards.size()) {
			return ((Card) cards.elementAt(index)).rank;
		} else {
			return 0;
		}
	}

	/**
	 * outCounts is cleared and then filled as a histogram indexed by rank. It needs at least 16
	 * entries, because the distinct count scans indices 0 to 15, and a larger rank throws.
	 * Example: ranks 3, 3, 5 give outCounts[3]=2 and outCounts[5]=1, and the method returns 2.
	 */
	int countDistinctRanks(byte[] outCounts) {
		for (int i = 0; i < outCounts.length; i++) {
			outCounts[i] = 0;
		}
		for (int i = 0; i < size(); i++) {
			int v = rankAt(i);
			outCounts[v]++;
		}

		int count = 0;
		for (int i = 0; i < 15 + 1; i++) {
			if (outCounts[i] > 0) {
				count++;
			}
		}
		return count;
	}

	/**
	 * The receiver is not used; the result is built only from source. It holds the same Card
	 * references as source, not new cards.
	 */
	public CardPile copyOf(CardPile source) {
		CardPile result = new CardPile();
		Object[] items = new Object[source.cards.size()];
		source.cards.copyInto(items);
		for (int i = 0; i < items.length; i++) {
			result.cards.addElement((Card) items[i]);
		}
		result.offset = source.offset;
		result.start = source.start;
		result.end = source.end;
		return result;
	}

	void add(Card card) {
		cards.addElement(card);
	}
	
	void addCard(int suit, int rank, boolean selected) {
		byte encoded = encodeCard(suit, rank);
		addEncodedCard(encoded, suit, rank, selected);
	}

	/**
	 * Ranks 1 to 13 map to (suit-1)*13+rank, so suit 2 rank 5 gives 18. Ranks 14 and 15 map to 53
	 * and 54 whatever the suit. Any other rank above 13 stays 0.
	 */
	byte encodeCard(int suit, int rank) {
		byte encoded = 0;
		if (rank <= 13) {
			encoded = (byte) ((suit - 1) * 13 + rank);
		} else {
			if (rank == 14) {
				encoded = 53;
			} else if (rank == 15) {
				encoded = 54;
			}
		}
		return encoded;
	}

	void addEncodedCard(byte encoded, int suit, int rank, boolean selected) {
		Card card = new Card(encoded);
		card.selected = selected;
		cards.addElement(card);
	}

	void addAll(CardPile source) {
		for (int i = 0; i < source.size(); i++) {
			add(source.cardAt(i));
		}
	}

	void swapCards(int a, int b) {
		// An index outside the pile makes the swap a silent no-op.
		if (a < 0 || b < 0 || a >= size() || b >= size()) {
			return;
		}
		Card tmp = cardAt(a);
		cards.setElementAt((Card) cards.elementAt(b), a);
		cards.setElementAt(tmp, b);
	}

	boolean containsAll(CardPile subset) {
		return containsCards(subset, false);
	}

	/**
	 * Each subset card must claim a distinct, not yet marked card of equal rank here, so
	 * duplicates count. With this pile 3,3,7, the subset 3,3 gives true, but 3,3,3 fails on the
	 * third 3. A failed size test, or an empty subset, returns false because result starts false.
	 */
	boolean containsCards(CardPile subset, boolean sameSize) {

		int[] masks = new int[size()];
		for (int i = 0; i < masks.length; i++) {
			masks[i] = 0;
		}

		boolean result = false;
		if ((!sameSize && subset.size() <= size()) || (sameSize && subset.size() == size())) {
			for (int i = 0; i < subset.size(); i++) {
				result = false;
				for (int j = 0; j < size(); j++) {
					if (masks[j] == 0 && subset.rankAt(i) == rankAt(j)) {
						masks[j] = 1;
						result = true;
						break;
					}
				}
				if (!result) return false;
			}
		}

		return result;
	}
}
