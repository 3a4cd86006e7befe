/*
 * Holds one playing card's code together with its derived suit, rank and reordered gameRank, plus
 * a selection flag and drawing position.
 */
package unnamed;

public class Card {
	public byte value;

	public int suit;

	public int rank;

	public boolean selected;

	public int x;

	public int y;

	public byte gameRank;

	/**
	 * Codes 1..52 run through suits of 13, and 53 and 54 get ranks 14 and 15. gameRank is the rank
	 * minus two, wrapped: code 14 gives rank 1, suit 2 and gameRank 12, and code 15 gives gameRank
	 * 13.
	 */
	public Card(byte cardValue) {
		this.value = cardValue;
		this.selected = false;
		this.x = 0;
		this.y = 0;
		this.rank = cardValue == 54 ? 15 : cardValue == 53 ? 14 : cardValue % 13;
		if (this.rank == 0) {
			this.rank = 13;
		}
		this.suit = (cardValue - 1) / 13 + 1;
		this.gameRank = (byte) (cardValue == 54 ? 15 : cardValue == 53 ? 14 : (cardValue % 13) - 2);
		if (this.gameRank == 0) {
			this.gameRank = 13;
		}
		if (this.gameRank == -1) {
			this.gameRank = 12;
		} else if (this.gameRank == -2) {
			this.gameRank = 11;
		}
	}

	/**
	 * Takes a zero-based code instead: code 14 gives rank 2, suit 2 and gameRank 16. An int
	 * argument selects this overload, so pass a byte to reach the other one.
	 */
	public Card(int value) {
		this.value = (byte) value;
		this.rank = (value - (value / 13) * 13) + 1;
		this.suit = (value / 13) + 1;
		this.gameRank = (byte) (rank == 1 ? 15 : rank == 2 ? 16 : rank);
	}
}
