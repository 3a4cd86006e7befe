/*
 * Keeps the client-side state of a four-seat tile game table and moves it through its stages:
 * claiming a trump suit, picking eight tiles to bury, playing tricks, and scoring a round. Server
 * events arrive through startMatch, applyCall, applyKitty, startPlay, applyPlay, applyRound and
 * loadReplay. These map server seats onto screen positions with offsetSeat, rebuild rankTable and
 * replace the tile arrays. User input comes through toggleAtCursor, sendClaim, submitPicked and
 * discardSelected, which send messages through the screen's controller. Every sortTiles call reads
 * rankTable, so buildRankTable must run after trumpRank or activeSuit change and before hands are
 * sorted, and whether a follow may be played is decided by cutting the selection into the leader's
 * group rows (filterGroups, matchesLeadShape) and by BitmaskSolver suggestions placed in pool.
 */
package unnamed;

import java.util.Timer;

/*
 * MahjongTable
 *
 * Table state, hand handling and turn logic.
 */
public class MahjongTable {
	// ************************** Fields *********************************

	public int score;
	/**
	 * Copied from score by updateRanking; applyRound then adds the kitty points multiplied by
	 * kittyFactor.
	 */
	public int tally;
	/**
	 * The value whose tiles rank above their suit; countTile, buildRankTable, sendClaim and
	 * realTrumpRank read 14 here as value 1.
	 */
	public int trumpRank;
	/**
	 * Level of the other side; applyRound and loadReplay give ourLevel and theirLevel these two
	 * values, ordered by the declarer's position.
	 */
	public int otherLevel;

	// display
	public int ourLevel = 2;
	public int theirLevel = 2;

	// game logic
	public byte playedPos;
	/**
	 * Positions run 0-3 as produced by offsetSeat, with 1 the own seat; 4 means no position yet.
	 */
	public int leaderPos = 4;
	/**
	 * Position expected to act next, taken from the actor seat in applyPlay.
	 */
	public int turnPos = 4;
	/**
	 * Position that made the current claim; updateAvailable limits the options when it is 1.
	 */
	public int callerPos = 4;
	public int declarerPos = 4;
	/**
	 * Suit of the current claim, or 0 when a 14 or 15 pair was claimed; buildRankTable gives its
	 * tiles sort key 0 and the highest trump-rank rank.
	 */
	public int activeSuit;
	/**
	 * Value of the claimed tile; updateAvailable compares it with 14 and 15 to see which pairs can
	 * still outbid it.
	 */
	public int activeValue;
	/**
	 * Number of tiles in the current claim, which selects the branch of updateAvailable.
	 */
	public int calledCount;
	/**
	 * Set by updateScores when the own seat's result is above zero.
	 */
	public boolean hasScore = false;
	// count[0] - count[3]: held tiles of the trump rank for each suit,
	// count[4]: held tiles of value 14, count[5]: held tiles of value 15
	public int[] count = new int[6];
	/**
	 * This is indexed by tile suit 0-4. applyPlay clears the led suit's entry when a round ends.
	 */
	public boolean[] unledSuit = {true, true, true, true, true};
	// 1st index - seat, 2nd index - group id,
	// 3rd index - data: 0 - group type, 3 - group size
	public int[][][] group = new int[4][10][4];

	// Seat positions
	public final byte eastSeat;
	public final byte southSeat;
	public final byte westSeat;
	public final byte northSeat;

	// 1st index - suit, 2nd index - value,
	// 3rd index - data: 0 - rank, 1 - sort key
	public int[][][] rankTable = new int[5][16][2];

	// current hand
	public boolean selectionPlayable = false;
	/**
	 * Tiles the solver proposes for the own follow; applyPlay refills it, and isCalled,
	 * applySolution and the turn timer choice read it.
	 */
	public MoveList pool = new MoveList();

	/**
	 * Kept sorted through rankTable; removeTiles, appendTile and sortTiles return arrays, so the
	 * field is reassigned after each change.
	 */
	public Candidate[] handTiles; // current hand
	/**
	 * Kitty tiles added to the own hand in applyKitty when the own position declares.
	 */
	public Candidate[] kittyTiles;
	/**
	 * Tiles shown in the current trick, one row per screen position; discardSelected fills row 1
	 * before the server confirms the play.
	 */
	public Candidate[][] trickTiles;
	/**
	 * The previous trick, one row per position, moved here from trickTiles when a round ends.
	 */
	public Candidate[][] lastTrickTiles;
	/**
	 * The tiles actually played when applyPlay shows dummy tiles in their place.
	 */
	public Candidate[] playedTiles;
	/**
	 * The 8 tiles the own seat buried; startPlay swaps them for the server's list and applyRound
	 * for the kitty codes.
	 */
	public Candidate[] pickedTiles;
	/**
	 * Index into handTiles of the tile the cursor is on.
	 */
	public int cursor;
	/**
	 * Claim slots open right now, filled by updateAvailable: slots 0-3 stand for suits 1-4, slot 4
	 * for a 14 or 15 pair.
	 */
	public boolean[] available = {false, false, false, false, false};
	/**
	 * The claim slot chosen; skipUnavailable, selectNext and selectPrevious keep it on an open
	 * slot, and sendClaim reads it.
	 */
	public int selected = 4;
	/**
	 * Only counts picks in the bury stage; toggleAtCursor caps it at 8 and isPickComplete tests
	 * for exactly 8.
	 */
	public int selectedCount = 0; // how many cards are currently selected
	/**
	 * Solver used in toggleAtCursor and applyPlay to extend or propose a follow.
	 */
	public BitmaskSolver judge = null;
	/**
	 * Set by applyPlay when the lead length equals the held tiles of the led key or the callable
	 * tiles in pool.
	 */
	public boolean canPlay = false;
	public byte resultFlag;

	/**
	 * 0 is idle, 1 is set by startMatch, 2 by applyKitty, 3 by startPlay and 4 by applyRound.
	 * loadReplay maps server states onto these.
	 */
	public byte stage = 0;

	/**
	 * When set, checkState sends the first claim the hand allows without a key press.
	 */
	private boolean paused = false; // automatic calling
	/**
	 * Blocks a second automatic claim until applyCall reports the next claim.
	 */
	private boolean claimSent = false;
	/**
	 * Bit-packed snapshot built by checkState; -1 matches no snapshot, so the first check
	 * refreshes the menu.
	 */
	private int shownState = -1;

	public static byte lastActor = 0;
	/**
	 * Passes since the last own discard or toggle of automatic play; the second one turns
	 * automatic play on.
	 */
	public byte passCount;
	/**
	 * Lets onTimeout send the ready message once after beginTurn; startMatch, applyKitty and the
	 * timeout clear it.
	 */
	public boolean readyPending;

	/**
	 * Set by startMatch to run the ByteSendTask; cancelTimer stops it and drops the reference.
	 */
	private Timer timer = null; // timer thread

	/**
	 * Server seat of the dealer, stored by setTimerInfo and loadReplay.
	 */
	public byte dealerSeat = -1; // not yet determined
	/**
	 * Set when no level limit is given, and by loadReplay when either level passes levelLimit.
	 */
	public boolean matchOver = false;
	public boolean hasLevelLimit = false;
	public boolean hasTurnTime = false;

	/**
	 * Countdown used by applyPlay when the own follow is fully determined by the lead length.
	 */
	public int defaultWait = 10; // seconds
	/**
	 * Seconds per turn; startPlay takes the server value only when setTimerInfo gave no turn time.
	 */
	public int waitTime = 0;
	public int levelLimit = 0;

	public String[][] ranking = new String[4][4]; // 4 seats, 4 columns
	public int[] totals = new int[4];
	/**
	 * Labels indexed by screen position from offsetSeat, used for ranking column 0.
	 */
	public String[] seatName = {"右家", "本家", "左家", "对家"};
	public int[] iconIds = new int[4];
	public int extra = 0;
	public int discardCount = 0;
	int pendingCount = 0;
	int extraCount = 0;
	/**
	 * Set to -1 by reset.
	 */
	public int playCount = 0;

	public boolean handComplete = false;
	GameScreen game;

	/**
	 * Set after the own bury is sent; startPlay clears it.
	 */
	public boolean isReady = false;
	public boolean locked = false;
	public int limit = 0;

	/**
	 * Index last highlighted by setHighlight, -1 when none.
	 */
	public byte selectedIndex = -1;

	/**
	 * Seats are fixed at 0-3; trickTiles and lastTrickTiles get one empty row per position, and
	 * handTiles stays null until a hand arrives.
	 */
	public MahjongTable(GameScreen game) {
		eastSeat = 0;
		southSeat = 1;
		westSeat = 2;
		northSeat = 3;
		this.game = game;

		judge = new BitmaskSolver();

		resultFlag = 0;
		declarerPos = 4;

		handTiles = null;
		pickedTiles = new Candidate[8];
		trickTiles = new Candidate[4][];
		lastTrickTiles = new Candidate[4][];
	}

	// Logic

	//////////////////////common

	public void resetLevels() {
		// Both sides start at level 2.
		ourLevel = 2;
		theirLevel = 2;
	}

	/**
	 * Drops the hand, picked tiles and current trick rows; lastTrickTiles and the kitty stay.
	 */
	public void clearHands() {
		handTiles = null;
		pickedTiles = null;
		for (int i = 0; i < 4; i++)
		{
			trickTiles[i] = null;
		}
		// The screen's cursor index is static and shared, so it is reset here along with the hand.
		GameScreen.cursorIndex = 0;
	}

	/**
	 * Clears one round's state; unlike reset it leaves the timer, automatic play, unledSuit,
	 * lastTrickTiles and the kitty untouched.
	 */
	public void resetState() {
		clearHands();
		clearCounts();
		stage = 0;
		callerPos = 4;
		activeSuit = 0;
		score = 0;
		turnPos = 4;
		leaderPos = 4;
		activeValue = 2;
		calledCount = 0;
		clearGroups();
	}

	/**
	 * Runs on each layout of the screen: in automatic calling (paused) the first call the hand
	 * allows goes out by itself, once until the next call is told; and the soft keys are set
	 * again whenever what they offer may have changed.
	 */
	public void checkState() {
		if (stage == 1 && paused && hasAvailable() && !claimSent)
		{
			claimSent = true;
			sendClaim();
		}
		// Packs every value that changes the soft keys into one int: stage in bits 0-2, turnPos in
		// bits 3-5, trusteeState + 1 in bits 6-7, then one flag each in bits 8-12; any difference
		// from the last snapshot triggers a menu refresh.
		int shown = stage | turnPos << 3 | (game.trusteeState + 1) << 6 | (paused ? 1 << 8 : 0)
				| (hasAvailable() ? 1 << 9 : 0) | (isPickComplete() ? 1 << 10 : 0)
				| (isReady ? 1 << 11 : 0) | (selectionPlayable ? 1 << 12 : 0);
		// The snapshot is only stored when the menu is actually refreshed, which happens only
		// while the screen is in play.
		if (shown != shownState && game.isPlaying())
		{
			shownState = shown;
			game.refreshMenu();
		}
	}

	public void refresh() {
		if (game.isPlaying()) {
			updateAvailable();
			game.refreshMenu();
		}
	}

	/**
	 * Steps selected forward, wrapping from 4 to 0, until it lands on an open slot, for at most
	 * five steps. Example: selected 4 with only available[2] open goes 0, 1, 2 and stops. An
	 * out-of-range value first steps into range; with no slot open it ends wherever the fifth step
	 * leaves it.
	 */
	public void skipUnavailable() {
		for (int i = 0; i <= 4 && (selected < 0 || selected >= available.length || !available[selected]); i++)
		{
			selected++;
			if (selected > 4)
				selected = 0;
		}
	}

	/**
	 * Tries the four other slots in forward order; when none is open, selected stays as it is.
	 */
	public void selectNext() {
		for (int i = 1; i <= 4; i++)
		{
			int j = (selected + i) % 5;
			if (available[j])
			{
				selected = j;
				break;
			}
		}
	}

	/**
	 * Same as selectNext but backward; adding 5 keeps the modulo non-negative, so from 0 the
	 * search goes 4, 3, 2, 1.
	 */
	public void selectPrevious() {
		for (int i = 1; i <= 4; i++)
		{
			int j = (selected - i + 5) % 5;
			if (available[j])
			{
				selected = j;
				break;
			}
		}
	}

	// spacing between hand tiles; the last tile keeps the full tile width
	private void layoutHand(boolean apply) {
		// handTiles must not be null, even when apply is false.
		int length = handTiles.length;
		int y = 0;
		if (apply)
		{
			int spacing = 0;
			byte tileWidth = GameScreen.cardWidth;
			if (length > 1)
			{
				// The tiles share the screen width minus 5 pixels and one full tile width.
				// Example: width 240, tile width 40 and 21 tiles give (240 - 5 - 40) / 20 = 9,
				// reduced to Candidate.maxSpacing if larger.
				spacing = (game.getWidth() - 5 - tileWidth) / (length - 1);
				if (spacing > Candidate.maxSpacing)
					spacing = Candidate.maxSpacing;
			}
			for (byte b = 0; b < length; b++)
			{
				Candidate tile = handTiles[b];
				tile.spacing = (byte) spacing;
				// The last tile is drawn whole, so its spacing is the full tile width.
				if (b == length - 1)
					tile.spacing = tileWidth;
				int top;
				if (tile.selected)
					top = y - 15;
				else
					top = y;
			}
		}
	}

	/**
	 * Returns copies of the selected tiles in hand order, or null when nothing is selected, which
	 * callers treat as no selection.
	 */
	public Candidate[] selectedTiles(Candidate[] tiles) {
		if (tiles == null)
			return null;
		int count = 0;
		for (int i = 0; i < tiles.length; i++)
		{
			if (tiles[i].selected)
				count++;
		}
		if (count == 0)
			return null;
		// First pass only counts, so the result array is sized exactly.
		Candidate[] result = new Candidate[count];
		int n = 0;
		for (int i = 0; i < tiles.length; i++)
		{
			if (tiles[i].selected)
				result[n++] = copyTile(tiles[i]);
		}
		return result;
	}

	// high nibble is the suit, low nibble the value
	public static Candidate tileFromCode(byte code) {
		// Code 0 gives a blank tile, suit 0 is accepted only with value 14 or 15, and suits 1-4
		// only with values 1-13; every other code gives null. Example: 0x2D gives suit 2, value
		// 13; 0x0E gives suit 0, value 14; 0x05 gives null.
		Candidate tile = new Candidate();
		// The mask drops the sign bits that a negative byte brings into the shift, so codes 0x80
		// and above give suits 8-15 and are rejected.
		byte suit = (byte) (code >> 4 & 0xf);
		byte value = (byte) (code & 0xf);
		if (suit == 0 && value == 0)
		{
			tile.suit = 0;
			tile.value = 0;
		}
		else if (suit > 4)
		{
			tile = null;
		}
		else if (suit == 0)
		{
			if (value != 14 && value != 15)
			{
				tile = null;
			}
			else
			{
				tile.suit = suit;
				tile.value = value;
			}
		}
		else if (value >= 1 && value <= 13)
		{
			tile.suit = suit;
			tile.value = value;
		}
		else
		{
			tile = null;
		}
		return tile;
	}

	/**
	 * Builds an array one longer, holding copies of every tile with the new tile last. A null tile
	 * returns the given array itself, and a null array gives a one-tile array.
	 */
	public Candidate[] appendTile(Candidate tile, Candidate[] tiles) {
		if (tile == null)
			return tiles;
		int size = tiles == null ? 1 : tiles.length + 1;
		Candidate[] result = new Candidate[size];
		result[size - 1] = copyTile(tile);
		if (size - 1 > 0)
		{
			for (int i = 0; i < size - 1; i++)
			{
				result[i] = copyTile(tiles[i]);
			}
		}
		return result;
	}

	/**
	 * Makes a new tile with each field listed here taken from the given one; null stays null.
	 */
	public Candidate copyTile(Candidate tile) {
		if (tile == null)
			return null;
		Candidate copy = new Candidate();
		copy.sortKey = tile.sortKey;
		copy.rank = tile.rank;
		copy.lastInGroup = tile.lastInGroup;
		copy.suit = tile.suit;
		copy.value = tile.value;
		copy.selected = tile.selected;
		copy.fromKitty = tile.fromKitty;
		copy.callable = tile.callable;
		copy.isolated = tile.isolated;
		copy.highlighted = tile.highlighted;
		copy.group = tile.group;
		copy.spacing = tile.spacing;
		copy.lift = tile.lift;
		return copy;
	}

	// fills rank and sort key from the table, sorts the tiles and marks
	// the last tile of each sort key
	public Candidate[] sortTiles(int[][][] table, Candidate[] tiles) {
		if (tiles == null)
			return null;
		// A suit or value outside the table's bounds throws, and the catch leaves that tile's old
		// rank and sort key in place.
		for (int i = 0; i < tiles.length; i++)
		{
			try
			{
				tiles[i].rank = (byte) table[tiles[i].suit][tiles[i].value][0];
				tiles[i].sortKey = (byte) table[tiles[i].suit][tiles[i].value][1];
			}
			catch (Exception e)
			{
			}
		}
		if (tiles.length == 1)
			return tiles;
		// Orders by ascending sort key, then descending rank, then ascending suit. After a swap, i
		// is set to 0 and the loop increment restarts the scan at the first pair, so the loop ends
		// only after a pass with no pair out of order.
		for (int i = 1; i < tiles.length; i++)
		{
			if (tiles[i - 1].sortKey > tiles[i].sortKey || tiles[i - 1].sortKey == tiles[i].sortKey
					&& (tiles[i - 1].rank < tiles[i].rank
							|| tiles[i - 1].rank == tiles[i].rank && tiles[i - 1].suit > tiles[i].suit))
			{
				Candidate temp = copyTile(tiles[i - 1]);
				tiles[i - 1] = copyTile(tiles[i]);
				tiles[i] = temp;
				i = 0;
			}
		}
		// Marks the tile before each change of sort key and never the last tile. Example: keys 0,
		// 0, 1, 3 mark indices 1 and 2.
		for (int i = 0; i < tiles.length; i++)
		{
			tiles[i].lastInGroup = false;
		}
		byte key = 0;
		Candidate previous = null;
		for (int i = 0; i < tiles.length; i++)
		{
			Candidate tile = tiles[i];
			if (i == 0)
			{
				key = tile.sortKey;
			}
			else if (tile.sortKey != key)
			{
				key = tile.sortKey;
				previous.lastInGroup = true;
			}
			previous = tile;
		}
		return tiles;
	}

	/**
	 * Adds one held tile to the counts that updateAvailable and sendClaim read; tiles of other
	 * values are not counted.
	 */
	void countTile(Candidate tile) {
		if (tile == null)
			return;
		// count[0]-[3] count only the trump rank value, read as 1 when it is 14.
		int trumpValue = trumpRank;
		if (trumpValue == 14)
			trumpValue = 1;
		// Values 14 and 15 are counted whatever their suit, before the trump-rank test.
		if (tile.value == 14)
		{
			count[4]++;
		}
		else if (tile.value == 15)
		{
			count[5]++;
		}
		else if (tile.value == trumpValue && tile.suit - 1 >= 0 && tile.suit - 1 < 4)
		{
			count[tile.suit - 1]++;
		}
	}

	private void clearCounts() {
		for (int i = 0; i < 6; i++)
		{
			count[i] = 0;
		}
	}

	/**
	 * Arms a 7-second countdown; in stage 1 its timeout sends the ready message once.
	 */
	void beginTurn() {
		readyPending = true;
		startTimer(7);
	}

	/**
	 * Stops only the java.util.Timer set by startMatch, not the screen's countdown.
	 */
	public void cancelTimer() {
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * available[0]-[3] offer claims with the trump rank tiles of suits 1-4, and available[4]
	 * offers a pair of value 14 or 15. When the current claim is the own position's (callerPos 1),
	 * calledCount 1 allows only the active suit and the 14/15 pair is never offered.
	 */
	public void updateAvailable() {
		for (int j = 0; j < 5; j++)
		{
			available[j] = false;
		}
		// With a two-tile claim, nothing outbids a 15 pair. Over a 14 pair, only the 15 pair is
		// offered, and only when the claim is another position's. Any other two-tile claim falls
		// through to the 14/15 checks below.
		if (calledCount == 2)
		{
			if (activeValue == 15)
			{
				return;
			}
			if (activeValue == 14 && count[5] == 2 && callerPos != 1)
			{
				available[4] = true;
				return;
			}
		}
		else if (calledCount == 1)
		{
			// A single-tile claim is outbid by two trump-rank tiles of one suit. When the own
			// position holds the claim, only the claimed suit is offered.
			for (int j = 0; j < 4; j++)
			{
				if (count[j] == 2)
				{
					if (callerPos == 1)
					{
						if (j + 1 == activeSuit)
							available[j] = true;
					}
					else
					{
						available[j] = true;
					}
				}
			}
		}
		else if (calledCount == 0)
		{
			// With no claim yet, any held trump-rank tile opens a claim in its suit.
			for (int j = 0; j < 4; j++)
			{
				if (count[j] >= 1)
				{
					available[j] = true;
				}
			}
		}
		// A 15 pair outbids anything below 15, and a 14 pair anything below 14, but only over
		// another position's claim. Example: a two-tile claim of trump value 7 with count[4] 2
		// opens slot 4.
		if (count[5] == 2 && activeValue != 15 && callerPos != 1)
		{
			available[4] = true;
		}
		if (count[4] == 2 && activeValue != 15 && activeValue != 14 && callerPos != 1)
		{
			available[4] = true;
		}
		// Moves selected onto an open slot so sendClaim reads a valid one.
		skipUnavailable();
	}

	public void clearLastTrick() {
		for (int j = 0; j < 4; j++)
		{
			lastTrickTiles[j] = null;
		}
	}

	/**
	 * Full reset for a new match. Beyond resetState it cancels the timer, returns to manual play
	 * (trusteeState -1), clears lastTrickTiles, the kitty, unledSuit and the lock and ready flags,
	 * and sets playCount to -1.
	 */
	public void reset() {
		cancelTimer();
		selectedIndex = -1;
		GameScreen.cursorIndex = 0;
		playCount = -1;
		handComplete = false;
		game.trusteeState = -1;
		selectionPlayable = false;
		stage = 0;
		paused = false;
		selectedCount = 0;
		cursor = 0;
		clearHands();
		clearLastTrick();
		kittyTiles = null;
		lastActor = 0;
		clearCounts();
		turnPos = 4;
		leaderPos = 4;
		callerPos = 4;
		activeSuit = 0;
		score = 0;
		activeValue = 2;
		calledCount = 0;
		clearGroups();
		for (int j = 0; j < 5; j++)
		{
			unledSuit[j] = true;
		}
		handTiles = null;
		passCount = 0;
		locked = false;
		isReady = false;
	}

	//////////////////////client

	public byte offsetSeat(int seatId)
	{
		// The own seat maps to 1, seat mySeat + 1 (wrapping) to 2, the seat across to 3 and seat
		// mySeat - 1 to 0. Example with mySeat 1: seat 2 gives (4 - 1) % 4 = 3, then 2; seat 3
		// gives 2, then 3; seat 0 gives 5 % 4 = 1, then 0. Positions 1 and 3 are therefore the own
		// seat and the one across.
		byte offset = (byte) 0;

		if (GameScreen.mySeat == seatId)
			offset = (byte) 1;
		else
		{
			offset = (byte) ((4 - (seatId - GameScreen.mySeat)) % 4);
			if (offset == 3)
				offset = 2;
			else if (offset == 1)
				offset = 0;
			else
				offset = 3;
		}

		return offset;
	}

	/**
	 * Fills rankTable for suits 1-4 and values 1-13, plus the suit-0 tiles 14 and 15. Every trump
	 * (active suit, trump-rank value, 14, 15) gets sort key 0, and each other suit gets key 1-4.
	 * The rank orders tiles within their key.
	 */
	public void buildRankTable() {
		int realTrumpRank = trumpRank;
		// A trump rank of 14 is read as value 1, as in countTile, realTrumpRank and sendClaim.
		if (trumpRank == 14)
		{
			realTrumpRank = 1;
		}
		// With active suit 2, 3 or 4, the suit after it gets key 2 and the order wraps around.
		// Example: active suit 3 gives suit 4 key 2, suit 1 key 3 and suit 2 key 4. With active
		// suit 0 or 1, each suit keeps its own number as key.
		int[] offset = {0, 1, 2, 3, 4};
		if (activeSuit == 2 || activeSuit == 3 || activeSuit == 4)
		{
			offset[activeSuit] = 1;
			for (int i = activeSuit + 1, n = 2; i <= 4; i++, n++)
			{
				offset[i] = n;
			}
			for (int i = activeSuit - 1, n = 4; i >= 1; i--, n--)
			{
				offset[i] = n;
			}
		}
		for (int s = 1; s < 5; s++)
		{
			for (int rank = 1; rank < 14; rank++)
			{
				if (s == activeSuit)
				{
					rankTable[s][rank][1] = 0;
				}
				else
				{
					rankTable[s][rank][1] = offset[s];
				}
				// Ranks skip the trump rank value. With trump rank 2, value 1 computes to 0 and becomes
				// 12, value 3 gives 1 and value 13 gives 11. A trump rank of 1 shifts every rank up by
				// one.
				if (rank < realTrumpRank)
				{
					rankTable[s][rank][0] = rank - 1;
				}
				else
				{
					rankTable[s][rank][0] = rank - 2;
				}
				if (1 == realTrumpRank)
				{
					rankTable[s][rank][0]++;
				}
				// Tiles of the trump rank value share key 0 with the active suit and rank above all
				// other values: 14 in the active suit, 13 elsewhere.
				if (rank == realTrumpRank)
				{
					if (s == activeSuit)
					{
						rankTable[s][rank][0] = 14;
					}
					else
					{
						rankTable[s][rank][0] = 13;
					}
					rankTable[s][rank][1] = 0;
				}
				if (0 == rankTable[s][rank][0])
				{
					rankTable[s][rank][0] = 12;
				}
			}
		}
		// With no active suit, no tile gets rank 14 from the trump-rank case, so 14 and 15 take
		// ranks 14 and 15. Otherwise they take 15 and 16 to stay above the active suit's
		// trump-rank tile.
		if (activeSuit == 0)
		{
			rankTable[0][14][0] = 14;
			rankTable[0][15][0] = 15;
		}
		else
		{
			rankTable[0][14][0] = 15;
			rankTable[0][15][0] = 16;
		}
		rankTable[0][14][1] = rankTable[0][15][1] = 0;
	}

	/**
	 * On the own play turn with automatic play on, moves at once through pass; a true result tells
	 * callers not to start the turn countdown.
	 */
	private boolean checkAutoPass() {
		if (stage == 3 && turnPos == 1 && game.trusteeState != -1)
		{
			pass();
			return true;
		}
		return false;
	}

	/**
	 * Used both on a play-turn timeout and in automatic play; it sends the same request either way
	 * and resets the screen cursor.
	 */
	private void pass() {
		passCount++;
		// Two passes since passCount was last reset switch on automatic play (trusteeState 1).
		// trusteeState -1 is manual play.
		if (passCount >= 2)
		{
			game.trusteeState = 1;
		}
		game.controller.sendAutoPlay();
		GameScreen.cursorIndex = 0;
	}

	/**
	 * Sends only an exact selection of 8. The tiles leave the hand at once, the cursor moves to
	 * the middle, and turnPos 1 and isReady mark the own bury as done.
	 */
	public void submitPicked() {
		Candidate[] selection = selectedTiles(handTiles);
		if (selection != null && selection.length == 8)
		{
			pickedTiles = selection;
			int n = pickedTiles.length;
			// Each tile is encoded as suit << 4 | value, the reverse of tileFromCode.
			byte codes[] = new byte[n];
			for (byte i = 0; i < n; i++)
			{
				codes[i] = (byte) (pickedTiles[i].suit << 4 | pickedTiles[i].value);
			}
			game.controller.sendBury(codes, GameScreen.mySeat);
			handTiles = removeTiles(pickedTiles, handTiles);
			clearSelection(handTiles);
			selectedCount = 0;
			cursor = handTiles.length / 2;
			turnPos = 1;
			isReady = true;
		}
	}

	// removes the tiles of 'removed' from 'origin' and returns the sorted rest
	public Candidate[] removeTiles(Candidate[] removed, Candidate[] origin) {
		if (removed == null || origin == null)
		{
			return origin;
		}

		// Matches are marked by setting value 0 in origin itself, so the caller's array is
		// changed; a marked tile cannot match again. Each removed tile takes at most one match, so
		// taking one 7 of suit 2 from a hand holding two leaves the other. Removed tiles with no
		// match are ignored.
		int count = 0;
		for (int i = 0; i < removed.length; i++) {
			for (int j = 0; j < origin.length; j++) {
				if (origin[j].suit == removed[i].suit
						&& origin[j].value == removed[i].value
						&& origin[j].value != 0) {
					origin[j].value = 0;
					count++;
					break;
				}
			}
		}
		// The rest is sized by the number of matches found, not by the length of removed.
		Candidate[] rest = new Candidate[origin.length - count];
		for (int j = 0, n = 0; j < origin.length; j++) {
			if (origin[j].value != 0)
				rest[n++] = copyTile(origin[j]);
		}
		return sortTiles(rankTable, rest);
	}

	// moves the cursor to the middle of the tiles with the given sort key
	public void focusSuit(int suitKey) {
		// Relies on tiles of one key lying together, as sortTiles leaves them. Example: key tiles
		// at indices 5-10 put the cursor at 5 + 6 / 2 = 8. With no such tile the cursor ends at
		// the hand length and setHighlight highlights nothing.
		int i;
		for (i = 0; i < handTiles.length && handTiles[i].sortKey != suitKey; i++)
		{
		}
		cursor = i + countSuit(suitKey, handTiles) / 2;
		setHighlight((byte) cursor);
	}

	/**
	 * Example: activeSuit 2, activeValue 2 and trumpRank 14 give 1, and activeSuit 0 with
	 * activeValue 7 gives 14.
	 */
	public int effectiveValue()
	{
		int result = activeValue;
		// Without an active suit the value is 14 or 15, and anything else becomes 14. With an
		// active suit, any value other than trumpRank becomes the trump rank, with 14 read as 1.
		if (activeSuit == 0)
		{
			if (result != 14 && result != 15)
				result = 14;
		}
		else if (trumpRank != result)
		{
			result = realTrumpRank();
		}
		return result;
	}

	/**
	 * Trump rank as a tile value, with 14 read as 1.
	 */
	private int realTrumpRank()
	{
		int value = trumpRank;
		if (value == 14)
		{
			value = 1;
		}
		return value;
	}

	/**
	 * Clears all four fields of the ten group rows for every position.
	 */
	private void clearGroups()
	{
		for (int i = 0; i < 4; i++)
		{
			for (int n = 0; n < 10; n++)
			{
				group[i][n][2] = 0;
				group[i][n][1] = 0;
				group[i][n][0] = 0;
				group[i][n][3] = 0;
			}
		}
	}

	public void clearSelection(Candidate[] ca)
	{
		if (ca != null)
			for (int i = 0; i < ca.length; i++)
			{
				ca[i].selected = false;
			}
	}

	public void discardSelected() {
		// Discarding by hand works only in manual play (trusteeState -1).
		if (game.trusteeState != -1)
			return;
		// The selection is sorted into the same order the server's tiles will arrive in before it
		// is encoded.
		Candidate[] selection = selectedTiles(handTiles);
		if (selection != null)
		{
			Candidate[] sorted = sortTiles(rankTable, selection);
			// trickTiles[1] shows the own played tiles before the server confirms them, and applyPlay
			// compares against it.
			trickTiles[1] = sorted;
			int n = sorted.length;
			byte codes[] = new byte[n];
			for (byte i = 0; i < n; i++)
			{
				codes[i] = (byte) (sorted[i].suit << 4 | sorted[i].value);
			}
			game.controller.sendPlay(codes);
			handTiles = removeTiles(sorted, handTiles);
			clearSelection(handTiles);
			// Both branches swap the screen's turn timer for a 30-second countdown; turnPos is set
			// to 0 only when position 0 did not lead.
			if (leaderPos == 0)
			{
				game.stopTurnTimer();
				startTimer(30);
			}
			else
			{
				turnPos = 0;
				game.stopTurnTimer();
				startTimer(30);
			}
			// Two passes are needed again before automatic play starts, and the play flag is
			// cleared until the next selection.
			cursor = handTiles.length / 2;
			passCount = 0;
			selectionPlayable = false;
			layoutHand(false);
		}
	}

	/**
	 * Ignores indexes outside the hand; otherwise moves the cursor and toggles that tile.
	 */
	public void setCursor(int n) {
		if (n >= 0 && n < handTiles.length)
		{
			cursor = n;
			toggleAtCursor(handTiles.length);
		}
	}

	/**
	 * True when the tile at index equals, by suit and value, a tile the solver marked callable in
	 * pool.
	 */
	public boolean isCalled(int index)
	{
		for (int i = 0; i < pool.count; i++)
		{
			if (handTiles[index].value == pool.get(i).value
					&& handTiles[index].suit == pool.get(i).suit
					&& pool.get(i).callable)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Handles a tile press by stage. In stage 2, for the declarer, it toggles a bury pick. In
	 * stage 3 on the own turn, it toggles while steering the selection toward a legal follow. In
	 * stage 3 off turn it simply toggles.
	 */
	public void toggleAtCursor(int size) {
		if (cursor < 0 || cursor >= size)
			return;
		if (stage == 2 && declarerPos == 1)
		{
			handTiles[cursor].selected = !handTiles[cursor].selected;
			if (handTiles[cursor].selected)
			{
				// A ninth pick is undone at once, so at most 8 tiles are selected for burying.
				selectedCount++;
				if (selectedCount > 8)
				{
					handTiles[cursor].selected = false;
					selectedCount--;
				}
			}
			else
			{
				selectedCount--;
			}
		}
		if (stage == 3)
		{
			if (turnPos == 1)
			{
				// A selected tile that the solver marked callable cannot be deselected.
				if (pool.count > 0 && isCalled(cursor) && handTiles[cursor].selected)
				{
					return;
				}
				if (handTiles[cursor].selected)
				{
					handTiles[cursor].selected = false;
				}
				else if (leaderPos != 1)
				{
					if (trickTiles[leaderPos].length == 1 && !handTiles[cursor].selected)
					{
						// only one tile of the called tile's sort key stays selected
						if (handTiles[cursor].sortKey == trickTiles[leaderPos][0].sortKey)
						{
							for (int i = 0; i < handTiles.length; i++)
							{
								if (handTiles[i].sortKey == trickTiles[leaderPos][0].sortKey)
								{
									handTiles[i].selected = false;
								}
							}
						}
						handTiles[cursor].selected = !handTiles[cursor].selected;
					}
					else
					{
						// For a lead of more than one tile, the solver sees the tiles already
						// shown by positions 0, 3 and 2, the hand and the current selection. When
						// chosen holds tiles after the call, applySolution selects exactly those;
						// otherwise the pressed tile just toggles.
						MoveList s0 = toTileSet(trickTiles[0]);
						MoveList s3 = toTileSet(trickTiles[3]);
						MoveList s2 = toTileSet(trickTiles[2]);
						MoveList hand = toTileSet(handTiles);
						MoveList chosen = toTileSet(selectedTiles(handTiles));
						if (chosen == null)
							chosen = new MoveList();
						// The acting position is passed to the solver as 3, 2, 1 or 0 for
						// positions 0, 3, 2 and 1. applyPlay uses the same mapping.
						int pos = leaderPos == 0 ? 3 : leaderPos == 3 ? 2 : leaderPos == 2 ? 1 : 0;
						if (s0 != null)
							s0.sort();
						if (s3 != null)
							s3.sort();
						if (s2 != null)
							s2.sort();
						if (hand != null)
							hand.sort();
						chosen.sort();
						if (judge.canPromoteCandidate(pos, s0, s3, s2, hand, chosen, handTiles[cursor], activeSuit, activeValue))
						{
							if (chosen != null)
								chosen.sort();
							if (chosen != null && chosen.count > 0)
							{
								applySolution(chosen);
							}
							else
								handTiles[cursor].selected = !handTiles[cursor].selected;
						}
						else
							handTiles[cursor].selected = !handTiles[cursor].selected;
					}
				}
				else
				{
					handTiles[cursor].selected = !handTiles[cursor].selected;
				}
				// selectionPlayable is recomputed after every press on the own turn.
				updatePlayable(trickTiles[leaderPos], handTiles);
			}
			else
			{
				handTiles[cursor].selected = !handTiles[cursor].selected;
			}
		}
	}

	public boolean isPickComplete() {
		return selectedCount == 8;
	}

	public void sendClaim() {
		byte suit;
		byte claimCount;
		byte value;
		// Slots 0-3 claim suit slot + 1 with every held trump-rank tile of that suit. Slot 4
		// claims a pair of 15 if held, else a pair of 14.
		if (selected < 4)
		{
			// Example: selected 2 with count[2] 2 and trumpRank 14 sends code 0x31 with count 2.
			suit = (byte) (selected + 1);
			claimCount = (byte) count[selected];
			value = (byte) (trumpRank == 14 ? 1 : trumpRank);
		}
		else
		{
			suit = 0;
			claimCount = 2;
			value = (byte) (count[5] == 2 ? 15 : 14);
		}
		Candidate claimed = new Candidate();
		claimed.suit = suit;
		claimed.value = value;
		game.controller.sendCall((byte) (claimed.suit << 4 | claimed.value),
				claimCount, GameScreen.mySeat);
	}

	/////////////////////////common
	public void startTimer(int seconds)
	{
		game.startTimer(seconds);
	}

	public int getCountdown() {
		return game.getCountdownValue();
	}

	/**
	 * On countdown expiry, acts for the own seat by stage: sends ready once in stage 1, fills and
	 * submits the bury as declarer in stage 2, and passes on the own turn in stage 3.
	 */
	public void onTimeout()
	{
		// readyPending lets the ready message go out only once per beginTurn.
		if (stage == 1 && readyPending)
		{
			readyPending = false;
			game.controller.sendReady();
		}
		else if (stage == 2 && declarerPos == 1)
		{
			autoPick();
		}
		else if (stage == 3 && turnPos == 1)
		{
			pass();
		}
	}

	/**
	 * Only stages 3 and 4 toggle automatic play.
	 */
	public void onPassKey() {
		if (stage > 2)
		{
			toggleAutoPlay();
		}
	}

	/**
	 * Turning automatic play on during the own turn moves at once through checkAutoPass; either
	 * way the pass count starts over.
	 */
	private void toggleAutoPlay() {
		if (game.trusteeState != -1)
		{
			game.setTrusteeState(-1);
		}
		else
		{
			game.setTrusteeState(1);
			checkAutoPass();
		}
		passCount = 0;
	}

	// fills the selection up to (or trims it down to) 8 tiles and submits it
	private void autoPick() {
		if (handTiles == null)
		{
			return;
		}

		Candidate[] cs = selectedTiles(handTiles);
		int length = 0;
		if (cs != null)
		{
			length = cs.length;
		}

		// Extra picks are dropped from the front of the hand, and missing ones are taken from the
		// unselected tiles at the end of the sorted hand. Example: 5 picked adds the last 3
		// unpicked tiles.
		if (length > 8) {
			for (int i = 0; i < length - 8; i++) {
				for (int j = 0; j < handTiles.length; j++) {
					if (handTiles[j].selected) {
						handTiles[j].selected = false;
						break;
					}
				}
			}
		}
		else if (length < 8 && handTiles != null) {
			for (int i = 0; i < 8 - length; i++) {
				for (int j = handTiles.length - 1; j >= 0; j--) {
					if (!handTiles[j].selected) {
						handTiles[j].selected = true;
						break;
					}
				}
			}
		}

		layoutHand(false);
		submitPicked();
	}

	/**
	 * A null second counts as contained. Duplicates must be matched one for one, because
	 * removeTiles takes at most one tile per removed entry.
	 */
	public boolean containsAll(Candidate[] first, Candidate[] second) {
		if (second == null)
			return true;
		if (second.length > first.length)
			return false;
		// removeTiles alters its origin, so it gets a copy. The length drops by second.length only
		// when every tile of second was found.
		if (removeTiles(second, appendAll(null, first)).length == first.length - second.length)
			return true;
		return false;
	}

	/**
	 * With another position's lead, the selection must pass isValidFollow. When the own position
	 * leads, any selection of one sort key can be played.
	 */
	public void updatePlayable(Candidate[] before, Candidate[] current)
	{
		if (current == null || selectedTiles(current) == null)
		{
			selectionPlayable = false;
		}
		if (leaderPos != 1 && before != null)
			selectionPlayable = isValidFollow(before, current);
		else
			selectionPlayable = allSameSuit(selectedTiles(current));
	}

	/**
	 * Requires as many tiles as the lead. It fails when fewer than that many of the led key are
	 * selected while the hand holds more of that key than were selected. Example: a 2-tile lead of
	 * key 3, a hand with three key-3 tiles and a selection of one key-3 and one key-0 tile gives
	 * false.
	 */
	private final boolean isValidFollow(Candidate[] before, Candidate[] current) {
		Candidate[] removed = selectedTiles(current);
		// A selection entirely of the led key must also match the lead's shape; any other
		// selection that got past the count check passes.
		if (removed != null && before != null && removed.length == before.length)
		{
			byte suit = before[0].sortKey;
			if (countSuit(suit, removed) < before.length
					&& countSuit(suit, removed) < countSuit(suit, current))
				return false;
			if (allSameSuit(removed) && (removed[0].sortKey == suit || removed[0].sortKey == 0))
			{
				if (suit == removed[0].sortKey)
					return matchesLeadShape(before, current);
				return true;
			}
			return true;
		}
		return false;
	}

	// returns one tile for every pair (and for every triple when size is 1)
	public Candidate[] groupTiles(int size, Candidate[] children) {
		if (children == null)
			return null;
		Candidate[] tiles = null; // result

		// Counts copies per suit and value, then walks them in suit-then-value order, so the
		// result is ordered that way. Example: suit-1 tiles 7, 7, 7, 9, 9 with size 1 give one 7
		// and one 9; with any other size only the 9.
		byte[][] countVector = new byte[5][16]; // suit * value
		for (int i = 0; i < 5; i++)
			for (int j = 0; j < 16; j++)
				countVector[i][j] = 0;
		// match is reused for every hit. appendTile stores a copy, so earlier entries keep their
		// values.
		Candidate match = new Candidate();

		for (int i = 0; i < children.length; i++)
		{
			countVector[children[i].suit][children[i].value]++;
		}

		for (int i = 0; i < 5; i++)
			for (int j = 0; j < 16; j++)
			{
				if (countVector[i][j] == 2)
				{
					match.suit = (byte) i;
					match.value = (byte) j;
					tiles = appendTile(match, tiles);
				}
				else if (size == 1 && countVector[i][j] == 3)
				{
					match.suit = (byte) i;
					match.value = (byte) j;
					tiles = appendTile(match, tiles);
				}
			}

		return tiles;
	}

	// both tiles of each pair of the run maxRunLength found last
	private Candidate[] run;

	// length of the longest run of consecutive ranks among the pairs; its tiles go to run
	private int maxRunLength(Candidate[] tiles, Candidate[] result)
	{
		run = null;
		// groupTiles with size 1 also counts triples, so a triple can stand in for a pair in a
		// run.
		Candidate[] pairs = groupTiles(1, tiles);
		int n = pairs == null ? 0 : pairs.length;
		if (n < 2)
			return 0;

		pairs = sortTiles(rankTable, pairs);

		// runLength[rank] holds the length of the run ending at that rank,
		// runLength[0] the longest run found
		int runLength[] = new int[17];
		// Arrays of 17 let index i + 1 reach rank 16 without overflow.
		int maxIndex = 1;
		for (int i = 0; i < n; i++)
			runLength[pairs[i].rank] = 1;
		// runLength[0] starts from the rank-1 entry, so a pair at rank 1 already counts as a run
		// of 1.
		runLength[0] = runLength[1];
		for (int i = 1; i < 16; i++)
		{
			if (0 != runLength[i] && 0 != runLength[i + 1])
			{
				// Pairs at ranks 3, 4 and 5 give runLength[5] = 3 and a result of 3, and two pairs of
				// unrelated ranks give 1. Since ranks skip the trump rank, with trump rank 5 the values 4
				// and 6 (ranks 3 and 4) form a run.
				runLength[i + 1] += runLength[i];
			}
			if (runLength[i + 1] >= runLength[0])
			{
				runLength[0] = runLength[i + 1];
				maxIndex = i + 1;
			}
		}

		// A best run ending at rank 1 is not reported.
		if (maxIndex < 2)
		{
			return 0;
		}
		Candidate[] runTiles = null;
		// Walks down from the run's top rank, taking one tile per rank; run then holds result
		// followed by those tiles twice, which restores both tiles of each pair.
		for (int i = maxIndex; i > maxIndex - runLength[0]; i--)
		{
			for (int j = 0; j < n; j++)
			{
				if (i == pairs[j].rank)
				{
					runTiles = appendTile(pairs[j], runTiles);
					break;
				}
			}
		}

		run = appendAll(appendAll(result, runTiles), runTiles);
		return runLength[0];
	}

	/**
	 * An index outside the array returns the array itself.
	 */
	public Candidate[] removeAt(int index, Candidate[] source) {
		if (source != null && index > -1 && index < source.length)
		{
			Candidate[] result = new Candidate[source.length - 1];
			int n = 0;
			for (int i = 0; i < source.length; i++) {
				if (i != index) {
					result[n++] = copyTile(source[i]);
				}
			}
			return result;
		}
		return source;
	}

	/**
	 * Checks that the selected tiles can be cut into the rows filterGroups derived. Each pair row
	 * needs its size in pairs, each run row a run at least its size long, and a single row takes
	 * whatever is left. Any row that cannot be filled fails the check.
	 */
	private final boolean matchesLeadShape(Candidate[] before, Candidate[] current) {
		Candidate[][] rowTiles = new Candidate[10][];
		int[][] rows = new int[10][4];
		Candidate[] selection = selectedTiles(current);

		// A null from filterGroups (an exception there) makes the selection unplayable.
		int[][] filtered = filterGroups(before, current);
		if (filtered == null)
			return false;
		for (int j = 0; j < 10; j++)
		{
			System.arraycopy(filtered[j], 0, rows[j], 0, 4);
		}
		// Rows are filled in order until the first empty row, so their order decides which tiles
		// each row may claim.
		int row = 0;
		while (row < 10 && rows[row][0] > 0)
		{
			selection = sortTiles(rankTable, selection);
			switch (rows[row][0])
			{
				case 1:
				{
					rowTiles[row] = null;
					rowTiles[row] = appendAll(rowTiles[row], selection);
					selection = null;
					row++;
					continue;
				}
				case 2:
				{
					rowTiles[row] = groupTiles(1, selection);
					if (rowTiles[row] == null || rowTiles[row].length < rows[row][3])
					{
						return false;
					}
					Candidate[] heads = appendAll(null, rowTiles[row]);
					rowTiles[row] = appendAll(rowTiles[row], heads);
					rowTiles[row] = sortTiles(rankTable, rowTiles[row]);
					// Each pair tile appears twice after the append; trimming from the end keeps 2
					// × size tiles.
					while (rowTiles[row].length > 2 * rows[row][3])
					{
						rowTiles[row] = removeAt(rowTiles[row].length - 1, rowTiles[row]);
					}
					selection = removeTiles(rowTiles[row], selection);
					row++;
					continue;
				}
				case 4:
				{
					if (maxRunLength(selection, rowTiles[row]) < rows[row][3])
					{
						return false;
					}
					rowTiles[row] = sortTiles(rankTable, run);
					while (rowTiles[row].length > 2 * rows[row][3])
					{
						rowTiles[row] = removeAt(rowTiles[row].length - 1, rowTiles[row]);
					}
					selection = removeTiles(rowTiles[row], selection);
					row++;
					continue;
				}
				default:
					continue;
			}
		}
		// Leftover selected tiles form a final free row and do not affect the result.
		if (selection != null)
		{
			rowTiles[row] = null;
			rowTiles[row] = appendAll(rowTiles[row], selection);
		}
		return true;
	}

	/**
	 * Compares sort keys, not suits, so every trump counts under key 0 whatever its suit.
	 */
	public Candidate[] filterBySuit(int suit, Candidate[] source) {
		if (source == null)
			return null;
		Candidate[] result;
		int count = 0, n = 0;
		for (int i = 0; i < source.length; i++)
			if (source[i].sortKey == suit)
				count++;
		if (count == 0)
			return null;
		result = new Candidate[count];
		for (int i = 0; i < source.length; i++) {
			if (source[i].sortKey == suit) {
				result[n++] = copyTile(source[i]);
			}
		}
		return result;
	}

	private Candidate[] padTiles(Candidate[] tiles, int count) {
		// This returns the first count tiles, or null when tiles is null or shorter than count.
		if (tiles != null && tiles.length >= count)
		{
			Candidate[] result = new Candidate[count];
			for (int i = 0; i < count; i++)
				result[i] = copyTile(tiles[i]);
			return sortTiles(rankTable, result);
		}
		return null;
	}

	// splits the selected tiles of the led sort key into the group types
	// of the acting seat; each row is {type, 0, 0, size}
	private final int[][] filterGroups(Candidate[] source, Candidate[] hand)
	{
		// Reads the leader's rows from group[leaderPos] and, row by row, takes matching sets from
		// the hand's tiles of the led key: pairs for a pair row, a run for a run row. When the
		// hand lacks them, it falls back to shorter runs, then single pairs, then singles. The
		// returned rows tell matchesLeadShape what the selection must contain, and any exception
		// returns null.
		int index = 0;
		int[][] leadRows = new int[10][4];
		int[][] groups = new int[10][4];
		Candidate[][] rowTiles = new Candidate[10][];
		for (int m = 0; m < 10; m++)
		{
			groups[m][2] = 0;
			groups[m][1] = 0;
			groups[m][0] = 0;
			groups[m][3] = 0;
		}
		try
		{
			// The led key comes from the first tile of source, so source must not be empty.
			Candidate[] keyTiles = filterBySuit(source[0].sortKey, hand);

			for (int m = 0; m < 10; m++)
			{
				System.arraycopy(group[leaderPos][m], 0, leadRows[m], 0, 4);
				// Type 5 rows are worked as type 4 runs.
				if (leadRows[m][0] == 5)
					leadRows[m][0] = 4;
			}

			// Row 0 of leadRows is always the row being worked on. Each case empties or shrinks it,
			// and sortGroups then sinks emptied rows to the end, so the loop ends once every row
			// of the lead is used up.
			while (leadRows[0][0] != 0)
			{
				switch (leadRows[0][0])
				{
				case 1:
				{
					Candidate[] taken = padTiles(keyTiles, leadRows[0][3]);
					int n = 0;
					if (index > 0)
					{
						for (n = 0; n < index; n++) {
							if (1 == groups[n][0]) {
								groups[n][3] += taken == null ? 0 : taken.length;
								rowTiles[n] = appendAll(rowTiles[n], taken);
								keyTiles = removeTiles(taken, keyTiles);
								leadRows[0][0] = 0;
								break;
							}
						}
					}
					if (index == n)
					{
						groups[index][0] = 1;
						groups[index][3] = taken == null ? 0 : taken.length;
						rowTiles[index] = null;
						rowTiles[index] = appendAll(rowTiles[index], taken);
						keyTiles = removeTiles(taken, keyTiles);
						index++;
						leadRows[0][0] = 0;
					}
					break;
				}
				case 2:
				{
					// form pairs
					Candidate[] pairs = groupTiles(1, keyTiles);
					Candidate[] taken = null;

					if (pairs != null)
					{
						int n = 0;
						// Pairs doubled give both tiles of each pair.
						taken = appendAll(pairs, appendAll(taken, pairs));

						while (taken.length > leadRows[0][3] * 2)
						{
							// Sorting then dropping the front keeps the lowest-ranked pairs.
							// Example: one pair needed with pairs of 4 and 9 held gives 9, 9, 4,
							// 4, cut to 4, 4.
							taken = removeAt(0, sortTiles(rankTable, taken));
						}
						// An existing row of the same type absorbs the new tiles rather than
						// opening another row.
						if (index > 0)
						{
							for (n = 0; n < index; n++) {
								if (2 == groups[n][0]) {
									groups[n][3] += taken.length / 2;
									rowTiles[n] = appendAll(rowTiles[n], taken);
									keyTiles = removeTiles(taken, keyTiles);
									leadRows[0][3] -= taken.length / 2;
									if (leadRows[0][3] == 0)
										leadRows[0][0] = 0;
									break;
								}
							}
						}
						if (index == n)
						{
							groups[index][0] = 2;
							groups[index][3] = taken.length / 2;
							rowTiles[index] = null;
							rowTiles[index] = appendAll(rowTiles[index], taken);
							keyTiles = removeTiles(taken, keyTiles);
							index++;
							leadRows[0][3] -= taken.length / 2;
							if (0 == leadRows[0][3])
								leadRows[0][0] = 0;
						}
					}
					else
					{
						// no pairs: keep the tiles as singles
						taken = padTiles(keyTiles, leadRows[0][3] * 2);
						int n = 0;
						if (index > 0)
						{
							for (n = 0; n < index; n++) {
								if (1 == groups[n][0]) {
									groups[n][3] += taken == null ? 0 : taken.length;
									rowTiles[n] = appendAll(rowTiles[n], taken);
									keyTiles = removeTiles(taken, keyTiles);
									leadRows[0][0] = 0;
									break;
								}
							}
						}
						if (index == n)
						{
							groups[index][0] = 1;
							groups[index][3] = taken == null ? 0 : taken.length;
							rowTiles[index] = null;
							rowTiles[index] = appendAll(rowTiles[index], taken);
							keyTiles = removeTiles(taken, keyTiles);
							index++;
							leadRows[0][0] = 0;
						}
					}

					break;
				}
				case 4:
				{
					// try to find runs
					int count = maxRunLength(keyTiles, rowTiles[index]);
					rowTiles[index] = run;

					// A run at least as long as the row fills it outright. Otherwise a run of at
					// least two pairs is taken, and the rest of the row is retried as a pair row
					// when one pair is left or as a run row otherwise.
					if (count >= leadRows[0][3])
					{
						Candidate[] pairs = padTiles(rowTiles[index], leadRows[0][3] * 2);
						rowTiles[index] = null;
						rowTiles[index] = appendAll(rowTiles[index], pairs);

						if (rowTiles[index] == null)
						{
							break;
						}
						keyTiles = removeTiles(rowTiles[index], keyTiles);
						groups[index][0] = 4;
						groups[index][3] = rowTiles[index].length / 2;
						index++;
						leadRows[0][3] = 0;
						leadRows[0][0] = 0;
						break;
					}
					if (count > 1)
					{
						keyTiles = removeTiles(rowTiles[index], keyTiles);
						groups[index][0] = 4;
						groups[index][3] = rowTiles[index].length / 2;
						leadRows[0][3] -= groups[index][3];
						if (leadRows[0][3] == 1)
							leadRows[0][0] = 2;
						else
							leadRows[0][0] = 4;
						index++;
						break;
					}
					// try to form a pair
					Candidate[] pairs = groupTiles(1, keyTiles);
					Candidate[] taken = null;

					if (pairs != null)
					{
						int n = 0;
						taken = appendAll(pairs, appendAll(taken, pairs));

						while (taken.length > leadRows[0][3] * 2)
						{
							taken = removeAt(0, sortTiles(rankTable, taken));
						}
						if (index > 0)
						{
							for (n = 0; n < index; n++) {
								if (2 == groups[n][0]) {
									groups[n][3] += taken.length / 2;
									rowTiles[n] = appendAll(rowTiles[n], taken);
									keyTiles = removeTiles(taken, keyTiles);
									leadRows[0][3] -= taken.length / 2;

									if (leadRows[0][3] == 0)
										leadRows[0][0] = 0;
									else if (leadRows[0][3] == 1)
										leadRows[0][0] = 2;
									else
										leadRows[0][0] = 4;
									break;
								}
							}
						}
						if (index == n)
						{
							groups[index][0] = 2;
							groups[index][3] = taken.length / 2;
							rowTiles[index] = null;
							rowTiles[index] = appendAll(rowTiles[index], taken);
							keyTiles = removeTiles(taken, keyTiles);
							index++;
							leadRows[0][3] -= taken.length / 2;
							if (0 == leadRows[0][3])
								leadRows[0][0] = 0;
							else if (1 == leadRows[0][3])
								leadRows[0][0] = 2;
							else
								leadRows[0][0] = 4;
						}
					}
					else
					{
						taken = padTiles(keyTiles, leadRows[0][3] * 2);
						int n = 0;
						if (index > 0)
						{
							for (n = 0; n < index; n++) {
								if (1 == groups[n][0]) {
									groups[n][3] += taken == null ? 0 : taken.length;
									rowTiles[n] = appendAll(rowTiles[n], taken);
									keyTiles = removeTiles(taken, keyTiles);
									leadRows[0][0] = 0;
									break;
								}
							}
						}
						if (index == n)
						{
							groups[index][0] = 1;
							groups[index][3] = taken == null ? 0 : taken.length;
							rowTiles[index] = null;
							rowTiles[index] = appendAll(rowTiles[index], taken);
							keyTiles = removeTiles(taken, keyTiles);
							index++;
							leadRows[0][0] = 0;
						}
					}
					break;
				}
				default:
					break;
				}
				sortGroups(leadRows);
			}

			// Lead tiles that found no group become extra singles, added to the first single row
			// or a new one. Example: a 4-tile lead where only 2 tiles were grouped adds 2 singles.
			int total = 0;
			for (int m = 0; m < 10; m++)
			{
				total += rowTiles[m] == null ? 0 : rowTiles[m].length;
			}

			if (total < source.length)
			{
				for (int m = 0; m < 10; m++)
				{
					if (groups[m][0] == 1)
					{
						groups[m][3] += source.length - total;
						return groups;
					}
				}
				groups[index][0] = 1;
				groups[index][3] = source.length - total;
				return groups;
			}

			return groups;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	// bubble sort; runs (types 4 and 5) by size, others by type,
	// equal pair rows (types 2 and 3) are merged
	private void sortGroups(int[][] rows) {
		int swap[] = null;
		// Each change sets index to -1 so the scan restarts. Comparisons with an empty next row
		// are skipped, while an empty row before a filled one is swapped down, so emptied rows
		// sink to the end. Example: two pair rows of size 1 merge into one pair row of size 2.
		for (int index = 0; index < 9; index++) {
			if (rows[index + 1][0] == 0)
				continue;
			if ((rows[index][0] == 4 || rows[index][0] == 5)
					&& (rows[index + 1][0] == 4 || rows[index + 1][0] == 5)) {
				if (rows[index][3] < rows[index + 1][3]) {
					swap = rows[index];
					rows[index] = rows[index + 1];
					rows[index + 1] = swap;
					index = -1;
				}
			}
			else if (rows[index][0] < rows[index + 1][0]) {
				swap = rows[index];
				rows[index] = rows[index + 1];
				rows[index + 1] = swap;
				index = -1;
			}
			else if (rows[index][0] == rows[index + 1][0]) {
				if (rows[index][0] == 2 || rows[index][0] == 3) {
					rows[index][3] += rows[index + 1][3];
					rows[index + 1][0] = 0;
					index = -1;
				}
				else if (rows[index][3] < rows[index + 1][3]) {
					swap = rows[index];
					rows[index] = rows[index + 1];
					rows[index + 1] = swap;
					index = -1;
				}
			}
		}
	}

	/**
	 * Compares sort keys; null gives false and a single tile true.
	 */
	public boolean allSameSuit(Candidate[] tiles) {
		if (tiles == null)
			return false;
		if (tiles.length < 2) {
			return true;
		}
		for (int i = 1; i < tiles.length; i++) {
			if (tiles[i].sortKey != tiles[0].sortKey)
				return false;
		}
		return true;
	}

	/**
	 * Each append rebuilds the array, so target itself is never changed and a null source returns
	 * target as is.
	 */
	public Candidate[] appendAll(Candidate[] target, Candidate[] source) {
		if (source == null)
			return target;
		for (int i = 0; i < source.length; i++) {
			target = appendTile(source[i], target);
		}
		return target;
	}

	public void updateScores2(int seat, int points) {
	}

	public boolean isPaused() {
		return paused;
	}

	/**
	 * Turns on automatic claiming, which checkState acts on.
	 */
	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	public boolean hasAvailable() {
		return available[0] || available[1] || available[2]
				|| available[3] || available[4];
	}

	/**
	 * Null entries are skipped; matches on sort key.
	 */
	public int countSuit(int suit, Candidate[] cs) {
		if (cs == null)
			return 0;
		int count = 0;
		if (cs == null)
			return 0;
		for (int i = 0; i < cs.length; i++)
			if (cs[i] != null && cs[i].sortKey == suit)
				count++;
		return count;
	}

	/**
	 * Only the first contiguous block of the key is considered, which holds all of them in a hand
	 * sorted by sortTiles.
	 */
	public boolean isCursorInSuit(int suit, Candidate[] cs) {
		if (cs == null)
			return false;
		int first = 0;
		int last = 0;
		boolean found = false;
		for (int i = 0; i < cs.length; i++) {
			if (cs[i].sortKey == suit) {
				if (!found) {
					first = i;
					last = i;
					found = true;
				} else {
					last = i;
				}
			} else if (found) {
				break;
			}
		}
		if (cursor >= first && cursor <= last) {
			return true;
		}
		return false;
	}

	public void setLevels(int trumpRank, int otherLevel) {
		this.trumpRank = trumpRank;
		this.otherLevel = otherLevel;
	}

	/**
	 * Enters the calling stage: levels and rank table come first, then a java.util.Timer runs a
	 * ByteSendTask at once and every 500 ms with the quota bytes.
	 */
	public void startMatch(byte[] quota, int trumpRank, int otherLevel) {
		stage = 1;
		game.startGame();
		int count = quota != null ? quota.length : 0;
		this.trumpRank = trumpRank;
		this.otherLevel = otherLevel;
		clearHands();
		buildRankTable();
		readyPending = false;
		for (int i = 0; i < available.length; i++)
		{
			available[i] = false;
		}
		cancelTimer();
		timer = new Timer();
		timer.schedule(new ByteSendTask(this, count, quota), 0L, 500L);
	}

	/**
	 * Records a claim: caller position, the claimed suit and value decoded from the code, and the
	 * count. claimSent is cleared so checkState may claim again, and the options and rank table
	 * are rebuilt for the new trump suit.
	 */
	public void applyCall(int seatIndex, int code, int callCount, boolean callerDeclares) {
		byte offset = offsetSeat(seatIndex);
		callerPos = offset;
		Candidate called = tileFromCode((byte) code);
		activeSuit = called.suit;
		activeValue = called.value;
		calledCount = callCount;
		claimSent = false;
		if (callerDeclares)
			declarerPos = offset;
		for (int i = 0; i < 4; i++)
		{
			trickTiles[i] = null;
		}
		updateAvailable();
		buildRankTable();
	}

	/**
	 * Without a limit the match counts as over; without a turn time, waitTime is 0.
	 */
	public void setTimerInfo(boolean limitGiven, int newLimit,
			boolean turnTimeGiven, int turnTime, byte dealerSeat) {
		this.dealerSeat = dealerSeat;
		if (!limitGiven)
		{
			matchOver = true;
			hasLevelLimit = false;
		}
		else
		{
			this.levelLimit = newLimit;
			matchOver = false;
			hasLevelLimit = true;
		}
		if (turnTimeGiven) {
			this.waitTime = turnTime;
			hasTurnTime = true;
		}
		else
		{
			this.waitTime = 0;
			hasTurnTime = false;
		}
	}

	public void onEmptyHook(boolean allowFailedCalps, byte calpFivePairs,
			int pairedCount) {
	}

	/**
	 * Enters the bury stage with the given seat as leader and declarer, starts a 50-second
	 * countdown and rebuilds the rank table for the final suit.
	 */
	public void applyKitty(int seatIndex, byte suit, int[] exposed) {
		int count = 0;
		if (exposed != null)
		{
			count = exposed.length;
		}
		stage = 2;
		byte offset = offsetSeat(seatIndex);
		turnPos = offset;
		leaderPos = offset;
		declarerPos = offset;
		startTimer(50);
		activeSuit = suit;
		buildRankTable();
		// Only the own declarer receives the exposed tiles, flagged fromKitty and lifted by 25 so
		// they stand out from the hand.
		if (declarerPos == 1) // me
		{
			clearSelection(handTiles);
			for (int u = 0; u < count; u++) {
				Candidate extra = tileFromCode((byte) exposed[u]);
				extra.lift = 25;
				extra.fromKitty = true;
				handTiles = appendTile(extra, handTiles);
				kittyTiles = appendTile(extra, kittyTiles);
			}
		}
		else
		{
			for (int u = 0; u < count; u++) {
			}
		}
		handTiles = sortTiles(rankTable, handTiles);
		readyPending = false;
	}

	/**
	 * Starts trick play with the given seat leading and declaring. For the own seat, tiles holds
	 * the 8 buried codes as the server has them.
	 */
	public void startPlay(int[] tiles, int waitTime, int seatIndex) {
		if (!hasTurnTime)
			this.waitTime = waitTime;
		byte offset = offsetSeat(seatIndex);
		turnPos = offset;
		leaderPos = offset;
		declarerPos = offset;
		isReady = false;
		stage = 3;
		if (offset == 1) // me
		{
			clearSelection(handTiles);
			Candidate[] serverKitty = new Candidate[8];
			for (int s = 0; s < 8; s++) {
				serverKitty[s] = tileFromCode((byte) tiles[s]);
			}
			// Tiles picked locally go back into the hand and the server's 8 are removed instead,
			// so the hand follows the server's list.
			if (pickedTiles != null) {
				if (pickedTiles.length == 8) {
					handTiles = appendAll(handTiles, pickedTiles);
					clearSelection(handTiles);
				}
				pickedTiles = null;
				pickedTiles = appendAll(pickedTiles, serverKitty);
			}
			handTiles = removeTiles(serverKitty, handTiles);
			handTiles = sortTiles(rankTable, handTiles);
			updatePlayable(null, handTiles);
			layoutHand(false);
			startTimer(30);
		}
		// Other leaders get the turn countdown of waitTime.
		if (offset != 1) {
			startTimer(this.waitTime);
			for (int q = 0; q < tiles.length; q++) {
			}
		}
	}

	/**
	 * Applies one play. The played tiles, or dummy tiles shown in their place, go into trickTiles.
	 * A lead stores its group rows; a round end scores the trick and moves it to lastTrickTiles.
	 * On the own manual turn, the solver fills pool with a proposed follow.
	 */
	public void applyPlay(int[] playedCodes, int[][] leadGroups, int[] dummyCodes, int actorSeat, int playSeat,
			boolean countPoints, boolean roundEnd, boolean hasDummy) {
		turnPos = offsetSeat(actorSeat);
		byte offset = offsetSeat(playSeat);
		playedPos = offset;
		resultFlag = 0;
		Candidate[] played = null;
		Candidate[] dummyTiles = null;
		int count = playedCodes != null ? playedCodes.length : 0;
		for (int i = 0; i < count; i++) {
			played = appendTile(tileFromCode((byte) playedCodes[i]), played);
		}
		// Tiles are ranked with the current table, the same order discardSelected used for the
		// early copy.
		played = sortTiles(rankTable, played);

		if (hasDummy)
		{
			int dummyCount = dummyCodes != null ? dummyCodes.length : 0;
			for (int i = 0; i < dummyCount; i++) {
				dummyTiles = appendTile(tileFromCode((byte) dummyCodes[i]), dummyTiles);
			}
			dummyTiles = sortTiles(rankTable, dummyTiles);
		}

		Candidate[] shown;
		if (dummyTiles != null)
		{
			playedTiles = null;
			playedTiles = appendAll(playedTiles, played);
			shown = dummyTiles;
		}
		else
		{
			shown = played;
		}

		if (offset == 1) // me
		{
			if (dummyTiles == null) {
				// If the server's tiles differ from the early copy, the copy goes back into the
				// hand and the server's tiles are removed instead.
				if (offset >= trickTiles.length || trickTiles[offset] == null || !containsAll(trickTiles[offset], played)
						|| played.length != trickTiles[offset].length) {
					handTiles = appendAll(handTiles, trickTiles[offset]);
					trickTiles[offset] = null;
					trickTiles[offset] = appendAll(trickTiles[offset], played);
					handTiles = removeTiles(played, handTiles);
					handTiles = sortTiles(rankTable, handTiles);
					clearSelection(handTiles);
				}
			}
			else if (!containsAll(trickTiles[offset], dummyTiles) || dummyTiles.length != trickTiles[offset].length)
			{
				handTiles = appendAll(handTiles, trickTiles[offset]);
				trickTiles[offset] = null;
				trickTiles[offset] = appendAll(trickTiles[offset], dummyTiles);
				handTiles = removeTiles(dummyTiles, handTiles);
				handTiles = sortTiles(rankTable, handTiles);
				clearSelection(handTiles);
			}
		}
		else {
			trickTiles[offset] = null;
			trickTiles[offset] = appendAll(trickTiles[offset], shown);
		}

		byte leadSuit = 0;
		byte leadKey = 0;
		// The suit and sort key of the lead's first tile are read only when the own position moves
		// next or the round ends.
		if (leaderPos < 4 && (turnPos == 1 || roundEnd) && trickTiles[leaderPos] != null) {
			leadSuit = trickTiles[leaderPos][0].suit;
			leadKey = trickTiles[leaderPos][0].sortKey;
		}

		// Only the leader's rows are kept; filterGroups reads them for every follow of this trick.
		if (offset == leaderPos) {
			clearGroups();

			if (dummyTiles == null)
			{
				for (int i = 0; i < 10; i++) {
					group[offset][i][2] = leadGroups[i][2];
					group[offset][i][1] = leadGroups[i][1];
					group[offset][i][0] = leadGroups[i][0];
					group[offset][i][3] = leadGroups[i][3];
				}
			}
			else
			{
				group[offset][0][0] = leadGroups[0][0];
				group[offset][0][3] = leadGroups[0][3];
			}
		}
		game.setOverlay(roundEnd);

		try {
			if (roundEnd) {
				leaderPos = turnPos;
				if (countPoints) {
					int seatScore = 0;
					// Counting stops at the first position with no tiles. Example: a 5, a 10 and a
					// 13 add 25.
					for (int i = 0; i < 4 && trickTiles[i] != null; i++) {
						for (int j = 0; j < trickTiles[i].length; j++) {
							Candidate c = trickTiles[i][j];
							if (c != null) {
								if (c.value == 5) {
									seatScore += 5;
								} else if (c.value == 10 || c.value == 13) {
									seatScore += 10;
								}
							}
						}
					}
					if (seatScore > 0) {
						score += seatScore;
					}
				}
				// At round end the shown tiles move to lastTrickTiles and trickTiles is cleared.
				for (int i = 0; i < 4; i++) {
					lastTrickTiles[i] = null;
					lastTrickTiles[i] = appendAll(lastTrickTiles[i], trickTiles[i]);
					trickTiles[i] = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The solver runs only on the own turn in manual play, and only when another position led.
		if (turnPos == 1 && game.trusteeState == -1) {
			if (leaderPos != 1) {
				int pos = 0;
				switch (leaderPos) {
				case 0:
					pos = 3;
					break;
				case 2:
					pos = 1;
					break;
				case 3:
					pos = 2;
					break;
				default:
					break;
				}
				byte solverSuit;

				if (unledSuit[leadSuit])
				{
					solverSuit = ByteSequence.VALUES[leadSuit];
				}
				else
				{
					solverSuit = ByteSequence.VALUES[5];
				}
				// pool is cleared first, so a solver with no answer leaves it empty.
				pool.clear();
				MoveList h1 = toTileSet(trickTiles[0]);
				MoveList h2 = toTileSet(trickTiles[3]);
				MoveList h3 = toTileSet(trickTiles[2]);
				MoveList h4 = toTileSet(handTiles);
				MoveList chosen = toTileSet(selectedTiles(handTiles));
				if (chosen != null)
					chosen.sort();

				judge.solveWithBoards(pos, h1, h2, h3, h4, chosen, activeSuit, trumpRank, 0, solverSuit, pool);
				if (pool != null && pool.count != 0)
				{
					applySolution(pool);
				}
				else if (countSuit(leadKey, handTiles) > 0 && !isCursorInSuit(leadKey, handTiles))
				{
					focusSuit(leadKey);
				}
			}
			else if (roundEnd && handTiles.length == 1) {
				game.controller.sendAutoPlay();
				return;
			}

			updatePlayable(leaderPos == 1 ? null : trickTiles[leaderPos], handTiles);
		}

		// Later solver calls for this suit pass ByteSequence.VALUES[5] instead of the suit's own
		// entry.
		if (roundEnd) {
			unledSuit[leadSuit] = false;
		}

		if (!checkAutoPass()) {
			if (turnPos == 0 && !roundEnd) {
				if (getCountdown() <= 0) {
					startTimer(waitTime);
				}
			} else if (turnPos == 1 && pool != null && !roundEnd) {
				// A short countdown (defaultWait) and canPlay go with a lead whose length equals
				// either the held tiles of the led key or the callable tiles in pool; otherwise
				// the regular turn time applies.
				int suitCount = countSuit(leadKey, handTiles);
				int cnt = 0;
				for (int i = 0; i < pool.count; i++)
				{
					if (pool.get(i).callable)
						cnt++;
				}

				if (trickTiles[leaderPos].length != suitCount && trickTiles[leaderPos].length != cnt)
				{
					startTimer(waitTime);
					canPlay = false;
				}
				else
				{
					startTimer(defaultWait);
					canPlay = true;
				}
			} else {
				startTimer(waitTime);
			}
		}
	}

	public void onRoundEnd(boolean val)
	{
	}

	/**
	 * Clears the selection within the led key, then selects one unselected hand tile for each
	 * target tile by suit and value; tiles of other keys keep their selection.
	 */
	public void applySolution(MoveList target) {
		if (target != null && target.count > 0) {
			int i;
			for (i = 0; i < handTiles.length; i++) {
				if (handTiles[i].sortKey == trickTiles[leaderPos][0].sortKey) {
					handTiles[i].selected = false;
				}
			}
			for (int j = 0; j < target.count; j++) {
				for (i = 0; i < handTiles.length; i++) {
					Candidate t = target.get(j);
					if (t.value == handTiles[i].value && t.suit == handTiles[i].suit && !handTiles[i].selected) {
						handTiles[i].selected = true;
						break;
					}
				}
			}
			// The cursor moves to the last target tile's match when one was found.
			if (i < handTiles.length) {
				cursor = i;
				setHighlight((byte) cursor);
			}
			layoutHand(false);
			return;
		}
	}

	/**
	 * Clears every highlight first, so at most one tile is highlighted; an out-of-range index
	 * leaves none and keeps selectedIndex.
	 */
	public void setHighlight(byte index)
	{
		for (byte b = 0; b < handTiles.length; b++)
			handTiles[b].highlighted = false;
		if (index >= 0 && index < handTiles.length)
		{
			selectedIndex = index;
			handTiles[index].highlighted = true;
		}
	}

	/**
	 * Adds the tiles in array order; null stays null so callers can tell an empty row apart.
	 */
	public MoveList toTileSet(Candidate[] tiles) {
		if (tiles == null)
			return null;

		MoveList result = new MoveList();

		for (int i = 0; i < tiles.length; i++)
			result.add(tiles[i]);
		return result;
	}

	/**
	 * result is indexed by server seat, as is ranking.
	 */
	public void updateScores(int[] result) {
		for (int i = 0; i < 4; i++) {
			ranking[i][2] = Integer.toString(result[i]);
			totals[i] = result[i];
		}
		updateRanking();

		// Set when the own seat's result is above zero.
		hasScore = result[GameScreen.mySeat] > 0;
	}

	public void updateRanking() {
		for (int i = 0; i < 4; i++) {
			// Column 0 holds the seat label by screen position, 1 the name cut to 10 characters
			// with userId as fallback, 2 the round points, and 3 score plus quantity.
			ranking[i][0] = seatName[offsetSeat(i)]; // location
			ItemSlot2 seat = game.findSeat((short) i, -1L);
			String name;
			if (seat != null) {
				// Column 2 is parsed back to update the seat's quantity and bonus count.
				seat.quantity = (short) Integer.parseInt(ranking[i][2]);
				seat.bonusCount += Integer.parseInt(ranking[i][2]);
				name = seat.nickname;
				if (name != null && name.length() > 10) {
					name = name.substring(0, 10);
				}
				if (name == null || name.trim().equals(""))
					name = String.valueOf(seat.userId);
				ranking[i][3] = String.valueOf(seat.score + seat.quantity);
			} else {
				name = "...";
			}

			ranking[i][1] = name;
			if (seat != null)
				iconIds[i] = seat.iconId;
		}

		// tally restarts from the trick points; applyRound adds the kitty points afterwards.
		tally = score;
		resultFlag = 0;
	}

	public void applyRound(int[] kittyCodes, int kittyFactor, int trumpRank, int otherLevel,
			int nextDeclarer, int limit) {
		pickedTiles = null;
		int points = 0;
		// kittyCodes must hold 8 codes. For example, a 5 and a 13 among them give 15 points, and
		// kittyFactor 2 adds 30 to tally.
		for (int i = 0; i < 8; i++) {
			Candidate tile = tileFromCode((byte) kittyCodes[i]);
			pickedTiles = appendTile(tile, pickedTiles);
			if (tile.value == 5) {
				points += 5;
			} else if (tile.value == 10 || tile.value == 13) {
				points += 10;
			}
		}
		tally += kittyFactor * points;
		updateScores2(declarerPos, kittyFactor * points);

		// The next declarer is stored as a screen position.
		declarerPos = offsetSeat(nextDeclarer);

		this.trumpRank = trumpRank;
		this.otherLevel = otherLevel;
		// Positions 1 and 3 are the own seat and the one across, so ourLevel takes the trump rank
		// when either of them declares.
		if (declarerPos < 4) {
			if (declarerPos != 1 && declarerPos != 3) {
				ourLevel = this.otherLevel;
				theirLevel = this.trumpRank;
			} else {
				ourLevel = this.trumpRank;
				theirLevel = this.otherLevel;
			}
		}

		// Stage 4 marks the round as finished.
		this.limit = limit;
		stage = 4;
		game.stopTurnTimer();
		game.resetGame();
	}

	/**
	 * Rebuilds the whole table from a server snapshot: timing, stage, levels, claim, positions and
	 * hand, then redoes the setup each stage needs.
	 */
	public void loadReplay(boolean[] flags, boolean limitGiven, int newLimit,
			boolean turnTimeGiven, int turnTime, int dealer, int currentState,
			boolean[] drawFlags, int[] handCodes, int[] kittyCodes, int[] pointCodes, int[][] lastTrickCodes,
			int[] trickCounts, int[][] trickCodes, int[][] groups,
			int trumpRank, int otherLevel, int suit, int value, int callCount,
			int callerSeat, int nextSeat, int declarerSeat, int leaderSeat) {
		if (currentState >= 1 && currentState <= 4) {
			game.resetRound();
		}
		int flagCount = flags != null ? flags.length : 0;
		for (int l = 0; l < flagCount; l++) {
		}

		if (!limitGiven) {
			matchOver = true;
			hasLevelLimit = false;
		} else {
			levelLimit = newLimit;
			matchOver = false;
			hasLevelLimit = true;
		}
		if (turnTimeGiven) {
			waitTime = turnTime;
			hasTurnTime = true;
		} else {
			// Without a given turn time the countdown is 30 seconds.
			waitTime = 30;
			hasTurnTime = false;
		}
		startTimer(waitTime);
		dealerSeat = (byte) dealer;
		// Server states 1 and 2 both map to calling.
		switch (currentState) {
		case 1:
		case 2:
			stage = 1;
			break;
		case 3:
			stage = 2;
			break;
		case 4:
			stage = 3;
			break;
		default:
			stage = 0;
			break;
		}
		int handCount = handCodes != null ? handCodes.length : 0;
		int kittyCount = kittyCodes != null ? kittyCodes.length : 0;
		int pointCount = pointCodes != null ? pointCodes.length : 0;
		int lastTrickLength = lastTrickCodes != null && lastTrickCodes.length > 0 ? lastTrickCodes[0].length : 0;
		int groupCount = groups != null ? groups.length : 0;

		this.trumpRank = trumpRank;
		this.otherLevel = otherLevel;
		activeSuit = suit;
		activeValue = value;
		this.calledCount = callCount;
		// The levels and active suit are set first, because effectiveValue and buildRankTable read
		// them, and every sortTiles call below reads the table.
		activeValue = effectiveValue();
		buildRankTable();
		// A seat of 4 or more means none and maps to position 4.
		callerPos = callerSeat < 4 ? (int) offsetSeat(callerSeat) : 4;
		turnPos = nextSeat < 4 ? (int) offsetSeat(nextSeat) : 4;
		declarerPos = declarerSeat < 4 ? (int) offsetSeat(declarerSeat) : 4;
		leaderPos = leaderSeat < 4 ? (int) offsetSeat(leaderSeat) : 4;
		if (declarerPos != 1 && declarerPos != 3) {
			if (declarerPos == 0 || declarerPos == 2) {
				ourLevel = otherLevel;
				theirLevel = trumpRank;
			}
		} else {
			ourLevel = trumpRank;
			theirLevel = otherLevel;
		}
		// The hand is only rebuilt for an active stage.
		handTiles = null;
		if (stage > 0) {
			for (int l = 0; l < handCount; l++) {
				handTiles = appendTile(tileFromCode((byte) handCodes[l]), handTiles);
				System.out.print("replay_Up.pCs[" + l + "]=" + (byte) handCodes[l]);
			}
			handTiles = sortTiles(rankTable, handTiles);
		}
		Candidate[] kitty = null;
		for (int l = 0; l < kittyCount; l++) {
			kitty = appendTile(tileFromCode((byte) kittyCodes[l]), kitty);
			System.out.print("replay_Up.bCs[" + l + "]=" + (byte) kittyCodes[l]);
		}

		// Either level above levelLimit ends the match.
		matchOver = Math.max(this.trumpRank, this.otherLevel) > levelLimit;
		// In stage 0 with a level limit, a cancel is sent unless the match is over, and the round
		// state is cleared.
		if (stage == 0) {
			if (hasLevelLimit) {
				if (!matchOver)
					game.controller.sendCancel();
				resetState();
			}
		} else if (stage > 0) {
			layoutHand(true);
			game.startGame();
			if (stage == 1)
			{
				beginTurn();
				// Counts the held claim tiles so updateAvailable can offer claims again.
				for (int l = 0; handTiles != null && l < handTiles.length; l++) {
					countTile(handTiles[l]);
				}
				updateAvailable();
			} else if (stage == 2) {
				// For the own declarer, the kitty tiles in the hand are swapped for copies flagged
				// fromKitty and lifted by 25, as applyKitty adds them.
				if (declarerPos == 1) // me
				{
					pickedTiles = null;
					handTiles = removeTiles(kitty, handTiles);
					for (int u = 0; u < kittyCount; u++) {
						Candidate extra = tileFromCode((byte) kittyCodes[u]);
						extra.lift = 25;
						extra.fromKitty = true;
						handTiles = appendTile(extra, handTiles);
					}
					clearSelection(handTiles);
				}
				leaderPos = declarerPos;
				turnPos = declarerPos;
				handTiles = sortTiles(rankTable, handTiles);
				readyPending = false;
			}
			else if (stage == 3)
			{
				// pickedTiles holds the kitty only for the own declarer.
				pickedTiles = null;
				if (declarerPos == 1) // me
				{
					pickedTiles = appendAll(pickedTiles, kitty);
				}
				if (turnPos == 1)
					startTimer(this.waitTime);
				// Point tiles already taken give 5 for a 5 and 10 for a 10 or 13; codes that
				// decode to null are skipped.
				for (int i = 0; i < pointCount; i++) {
					Candidate pointTile = tileFromCode((byte) pointCodes[i]);
					if (pointTile != null) {
						if (pointTile.value == 5)
							score += 5;
						else if (pointTile.value == 10 || pointTile.value == 13) {
							score += 10;
						}
					}
				}

				for (int i = 0; i < 4; i++) {
					byte sb = offsetSeat(i);
					lastTrickTiles[sb] = null;
					// Every row of lastTrickCodes is read with the length of lastTrickCodes[0].
					for (int u = 0; u < lastTrickLength; u++) {
						lastTrickTiles[sb] = appendTile(tileFromCode((byte) lastTrickCodes[i][u]), lastTrickTiles[sb]);
						lastTrickTiles[sb] = sortTiles(rankTable, lastTrickTiles[sb]);
					}
					trickTiles[sb] = null;
					// trickCounts[i] must not exceed the length of trickCodes[i].
					for (int u = 0; u < trickCounts[i]; u++) {
						trickTiles[sb] = appendTile(tileFromCode((byte) trickCodes[i][u]), trickTiles[sb]);
						trickTiles[sb] = sortTiles(rankTable, trickTiles[sb]);
					}
				}
				// Stores the server's row arrays themselves as the leader's group rows.
				for (int i = 0; i < groupCount; i++) {
					group[leaderPos][i] = groups[i];
				}
				// After an automatic move, trusteeState is set again to its current value.
				if (checkAutoPass()) {
					game.setTrusteeState(game.trusteeState);
				}
			}
		}
	}
}
