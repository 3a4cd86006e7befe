package unnamed;

/*
 * Candidate
 *
 * One card of the four-seat game. tileFromCode fills suit and value from a code byte: the high
 * nibble is the suit (0 for the two jokers, 1-4), the low nibble the value (1-13, jokers 14 and
 * 15). BitmaskSolver reads and writes the same fields: value is its kind, suit its owner row,
 * sortKey its weight and callable its enabled link.
 */
public class Candidate {
	// widest step between two hand cards, see MahjongTable.layoutHand
	public static int maxSpacing = 15;

	public byte suit;
	public byte value;
	// from MahjongTable.rankTable: rank in the trump order and sort key (0 is trump)
	public byte rank;
	public byte sortKey;
	public byte spacing;
	// last card before the sort key changes
	public boolean lastInGroup;
	public boolean selected;
	// a kitty card given to the taker
	public boolean fromKitty;
	public boolean callable;
	public boolean isolated;
	public boolean highlighted;
	public int group;
	public int lift;
}
