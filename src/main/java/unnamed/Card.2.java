package unnamed;

public class Card {

	public byte value; 
	public int gameRank; 
	public int rank; 
	public int suit; 
	public int score, tally; 
	public boolean selected = false;

	public Card(int value) {
		this.value = (byte) value;
		// Value 27 gives rank 2 and suit 3. Ranks run 1 to 13.
		this.rank = (value - (value / 13) * 13) + 1;
		this.suit = (value / 13) + 1;
		this.gameRank = rank == 1 ? 15 : rank;
		this.gameRank = rank == 2 ? 16 : rank;
	}
}
