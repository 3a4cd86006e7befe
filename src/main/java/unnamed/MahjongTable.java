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
	public int tally;
	public int seatWind;
	public int roundWind;

	// display
	public int mapX = 2;
	public int mapY = 2;

	// game logic
	public byte turnSeat;
	/**
	 * Seat fields hold screen positions from offsetSeat (0-3), and 4 means no seat.
	 */
	public int actionSeat = 4;
	public int phase = 4;
	public int playerDir = 4;
	public int turnState = 4;
	public int activeSuit;
	public int activeValue;
	public int mode;
	public boolean hasScore = false;
	// count[0] - count[3]: held tiles of the seat value for each suit,
	// count[4]: held tiles of value 14, count[5]: held tiles of value 15
	public int[] count = new int[6];
	/**
	 * This is indexed by tile suit 0-4. applyDeal clears the led suit's entry when a round ends.
	 */
	public boolean[] candidate = {true, true, true, true, true};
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
	public int[][][] chowTable = new int[5][16][2];

	// current hand
	public boolean handChanged = false;
	public MoveList pool = new MoveList();

	public Candidate[] sc; // current hand
	public Candidate[] fc;
	public Candidate[][] pc;
	public Candidate[][] bc;
	public Candidate[] playedTiles;
	public Candidate[] pickedTiles;
	public int cursor;
	public boolean[] available = {false, false, false, false, false};
	public int selected = 4;
	public int selectedCount = 0; // how many cards are currently selected
	public BitmaskSolver judge = null;
	public boolean canPlay = false;
	public byte resultFlag;

	/**
	 * 0 is idle, 1 is set by startMatch, 2 by onSeatReady, 3 by startPlay and 4 by applyRound.
	 * loadReplay maps server states onto these.
	 */
	public byte gameState = 0;

	private boolean paused = false; // automatic calling
	private boolean claimSent = false;
	private int shownState = -1;

	public static byte lastActor = 0;
	public byte waitCount;
	public boolean timerFired;

	private Timer timer = null; // timer thread

	public byte dealerSeat = -1; // not yet determined
	public boolean roundOver = false;
	public boolean hasRoundInfo = false;
	public boolean hasSeatInfo = false;

	public int defaultWait = 10; // seconds
	public int waitTime = 0;
	public int maxScore = 0;

	public String[][] ranking = new String[4][4]; // 4 seats, 4 columns
	public int[] totals = new int[4];
	public String[] seatName = {"右家", "本家", "左家", "对家"};
	public int[] coins = new int[4];
	public int extra = 0;
	public int discardCount = 0;
	int pendingCount = 0;
	int extraCount = 0;
	public int playCount = 0;

	public boolean handComplete = false;
	GameScreen game;

	public boolean isReady = false;
	public boolean locked = false;
	public int limit = 0;

	public byte selectedIndex = -1;

	public MahjongTable(GameScreen game) {
		eastSeat = 0;
		southSeat = 1;
		westSeat = 2;
		northSeat = 3;
		this.game = game;

		judge = new BitmaskSolver();

		resultFlag = 0;
		turnState = 4;

		sc = null;
		pickedTiles = new Candidate[8];
		pc = new Candidate[4][];
		bc = new Candidate[4][];
	}

	// Logic

	//////////////////////common

	public void resetMap() {
		mapX = 2;
		mapY = 2;
	}

	public void clearHands() {
		sc = null;
		pickedTiles = null;
		for (int i = 0; i < 4; i++)
		{
			pc[i] = null;
		}
		GameScreen.cursorIndex = 0;
	}

	public void resetState() {
		clearHands();
		clearCounts();
		gameState = 0;
		playerDir = 4;
		activeSuit = 0;
		score = 0;
		phase = 4;
		actionSeat = 4;
		activeValue = 2;
		mode = 0;
		clearGroups();
	}

	/**
	 * Runs on each layout of the screen: in automatic calling (paused) the first call the hand
	 * allows goes out by itself, once until the next call is told; and the soft keys are set
	 * again whenever what they offer may have changed.
	 */
	public void checkState() {
		if (gameState == 1 && paused && hasAvailable() && !claimSent)
		{
			claimSent = true;
			sendClaim();
		}
		int shown = gameState | phase << 3 | (game.trusteeState + 1) << 6 | (paused ? 1 << 8 : 0)
				| (hasAvailable() ? 1 << 9 : 0) | (isPickComplete() ? 1 << 10 : 0)
				| (isReady ? 1 << 11 : 0) | (handChanged ? 1 << 12 : 0);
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

	public void skipUnavailable() {
		// This takes at most five steps, wrapping 4 to 0. When nothing is available, selected ends
		// on an unavailable slot.
		for (int i = 0; i <= 4 && (selected < 0 || selected >= available.length || !available[selected]); i++)
		{
			selected++;
			if (selected > 4)
				selected = 0;
		}
	}

	public void selectNext() {
		int temp = selected;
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

	public void selectPrevious() {
		int temp = selected;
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
		// sc must not be null, even when apply is false.
		int length = sc.length;
		int y = 0;
		if (apply)
		{
			int spacing = 0;
			byte tileWidth = GameScreen.cardWidth;
			if (length > 1)
			{
				// The last tile is drawn at full width and the others share the rest. For example,
				// width 245, tile width 20 and 9 tiles give (245 - 5 - 20) / 8 = 27, which is then
				// capped at Candidate.maxSpacing.
				spacing = (game.getWidth2() - 5 - tileWidth) / (length - 1);
				if (spacing > Candidate.maxSpacing)
					spacing = Candidate.maxSpacing;
			}
			for (byte b = 0; b < length; b++)
			{
				Candidate tile = sc[b];
				tile.spacing = (byte) spacing;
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
	 * This returns copies that still carry selected = true, or null when nothing is selected.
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
		Candidate tile = new Candidate();
		// The mask keeps the nibble right for codes of 0x80 and above, which are negative bytes.
		byte suit = (byte) (code >> 4 & 0xf);
		byte value = (byte) (code & 0xf);
		// Code 0 gives an empty 0/0 tile, suit 0 accepts only values 14 and 15, and suits 1-4
		// accept values 1-13. Every other code returns null.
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
	 * This returns a new array of copies, except that a null tile returns tiles itself.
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

	public Candidate copyTile(Candidate tile) {
		if (tile == null)
			return null;
		// Sorting, appending and merging all go through this copy, so a field added to Candidate
		// and not copied here is lost.
		Candidate copy = new Candidate();
		copy.sortKey = tile.sortKey;
		copy.rank = tile.rank;
		copy.lastInGroup = tile.lastInGroup;
		copy.suit = tile.suit;
		copy.value = tile.value;
		copy.selected = tile.selected;
		copy.fromCalled = tile.fromCalled;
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
		for (int i = 0; i < tiles.length; i++)
		{
			// A tile whose suit or value lies outside the table keeps its previous rank and sort
			// key.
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
		for (int i = 1; i < tiles.length; i++)
		{
			// The order is ascending sort key, then descending rank, then ascending suit. After a
			// swap the scan restarts at 1, because i = 0 is followed by i++.
			if (tiles[i - 1].sortKey > tiles[i].sortKey || tiles[i - 1].sortKey == tiles[i].sortKey
					&& (tiles[i - 1].rank < tiles[i].rank
							|| tiles[i - 1].rank == tiles[i].rank && tiles[i - 1].suit > tiles[i].suit))
			{
				// Swapping stores copies, so references taken into the array before sorting no
				// longer point at its elements.
				Candidate temp = copyTile(tiles[i - 1]);
				tiles[i - 1] = copyTile(tiles[i]);
				tiles[i] = temp;
				i = 0;
			}
		}
		for (int i = 0; i < tiles.length; i++)
		{
			tiles[i].lastInGroup = false;
		}
		byte key = 0;
		Candidate previous = null;
		// lastInGroup marks the last tile before each change of sort key. The last tile of the
		// array is never marked.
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

	private void countTile(Candidate tile) {
		if (tile == null)
			return;
		// count[0]-[3] count only the seat wind value, read as 1 when it is 14.
		int wind = seatWind;
		if (wind == 14)
			wind = 1;
		if (tile.value == 14)
		{
			count[4]++;
		}
		else if (tile.value == 15)
		{
			count[5]++;
		}
		else if (tile.value == wind && tile.suit - 1 >= 0 && tile.suit - 1 < 4)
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

	private void beginTurn() {
		// This arms the single ready message that onTimeout sends in state 1.
		timerFired = true;
		startTimer(7);
	}

	public void cancelTimer() {
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * available[0]-[3] offer claims with the seat value tiles of suits 1-4, and available[4]
	 * offers a pair of value 14 or 15. When the current claim is the own position's (playerDir 1),
	 * mode 1 allows only the active suit and the 14/15 pair is never offered.
	 */
	public void updateAvailable() {
		for (int j = 0; j < 5; j++)
		{
			available[j] = false;
		}
		if (mode == 2)
		{
			if (activeValue == 15)
			{
				// A value 15 claim cannot be topped, and selected is left as it was.
				return;
			}
			if (activeValue == 14 && count[5] == 2 && playerDir != 1)
			{
				available[4] = true;
				return;
			}
		}
		else if (mode == 1)
		{
			for (int j = 0; j < 4; j++)
			{
				if (count[j] == 2)
				{
					if (playerDir == 1)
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
		else if (mode == 0)
		{
			for (int j = 0; j < 4; j++)
			{
				if (count[j] >= 1)
				{
					available[j] = true;
				}
			}
		}
		// A pair of 15 tops any claim below 15, and a pair of 14 tops any claim below 14.
		if (count[5] == 2 && activeValue != 15 && playerDir != 1)
		{
			available[4] = true;
		}
		if (count[4] == 2 && activeValue != 15 && activeValue != 14 && playerDir != 1)
		{
			available[4] = true;
		}
		skipUnavailable();
	}

	public void clearMelds() {
		for (int j = 0; j < 4; j++)
		{
			bc[j] = null;
		}
	}

	public void reset() {
		cancelTimer();
		selectedIndex = -1;
		GameScreen.cursorIndex = 0;
		playCount = -1;
		handComplete = false;
		game.trusteeState = -1;
		handChanged = false;
		gameState = 0;
		paused = false;
		selectedCount = 0;
		cursor = 0;
		clearHands();
		clearMelds();
		fc = null;
		lastActor = 0;
		clearCounts();
		phase = 4;
		actionSeat = 4;
		playerDir = 4;
		activeSuit = 0;
		score = 0;
		activeValue = 2;
		mode = 0;
		clearGroups();
		for (int j = 0; j < 5; j++)
		{
			candidate[j] = true;
		}
		sc = null;
		waitCount = 0;
		locked = false;
		isReady = false;
	}

	//////////////////////client

	public byte offsetSeat(int seatId)
	{
		byte offset = (byte) 0;

		if (GameScreen.mySeat == seatId)
			offset = (byte) 1;
		else
		{
			// Own seat is position 1, the next seat id position 2, the opposite one 3, the
			// previous one 0. For example, mySeat 0 and seatId 3 give (4 - 3) % 4 = 1, shown at 0.
			// For ids 0-3 the left side stays within 1..7, so % never yields a negative value.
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

	public void buildChowTable() {
		int realSeatWind = seatWind;
		// A seat wind of 14 is read as value 1, as in countTile, realSeatWind and sendClaim.
		if (seatWind == 14)
		{
			realSeatWind = 1;
		}
		// Suits after the active suit get keys 2, 3, ... and those before it count down from 4.
		// For example, active suit 3 gives suit 4 key 2, suit 1 key 3 and suit 2 key 4. With no
		// active suit in 2-4, the suits keep keys 1-4.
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
					chowTable[s][rank][1] = 0;
				}
				else
				{
					chowTable[s][rank][1] = offset[s];
				}
				// Ranks skip the seat wind value. With wind 2, value 1 computes to 0 and becomes
				// 12, value 3 gives 1 and value 13 gives 11. A wind of 1 shifts every rank up by
				// one.
				if (rank < realSeatWind)
				{
					chowTable[s][rank][0] = rank - 1;
				}
				else
				{
					chowTable[s][rank][0] = rank - 2;
				}
				if (1 == realSeatWind)
				{
					chowTable[s][rank][0]++;
				}
				// Tiles of the seat wind value share key 0 with the active suit and rank above all
				// other values: 14 in the active suit, 13 elsewhere.
				if (rank == realSeatWind)
				{
					if (s == activeSuit)
					{
						chowTable[s][rank][0] = 14;
					}
					else
					{
						chowTable[s][rank][0] = 13;
					}
					chowTable[s][rank][1] = 0;
				}
				if (0 == chowTable[s][rank][0])
				{
					chowTable[s][rank][0] = 12;
				}
			}
		}
		// Values 14 and 15 of suit 0 rank above everything else, one step higher when a suit is
		// active.
		if (activeSuit == 0)
		{
			chowTable[0][14][0] = 14;
			chowTable[0][15][0] = 15;
		}
		else
		{
			chowTable[0][14][0] = 15;
			chowTable[0][15][0] = 16;
		}
		chowTable[0][14][1] = chowTable[0][15][1] = 0;
	}

	private boolean checkAutoPass() {
		if (gameState == 3 && phase == 1 && game.trusteeState != -1)
		{
			pass();
			return true;
		}
		return false;
	}

	private void pass() {
		waitCount++;
		// Two passes since waitCount was last reset switch on automatic play (trusteeState 1).
		// trusteeState -1 is manual play.
		if (waitCount >= 2)
		{
			game.trusteeState = 1;
		}
		game.controller.sendRequest();
		GameScreen.cursorIndex = 0;
	}

	public void submitPicked() {
		Candidate[] cs = selectedTiles(sc);
		if (cs != null && cs.length == 8)
		{
			pickedTiles = cs;
			int n = pickedTiles.length;
			byte temp[] = new byte[n];
			for (byte i = 0; i < n; i++)
			{
				// Each tile is sent as suit << 4 | value, the layout tileFromCode reads. For
				// example, suit 2 with value 3 gives 0x23.
				temp[i] = (byte) (pickedTiles[i].suit << 4 | pickedTiles[i].value);
			}
			// The tiles are sent before they leave the hand.
			game.controller.sendBlock(temp, GameScreen.mySeat);
			sc = mergeTiles(pickedTiles, sc);
			clearSelection(sc);
			cursor = sc.length / 2;
			phase = 1;
			isReady = true;
		}
	}

	// removes the tiles of 'removed' from 'origin' and returns the sorted rest
	public Candidate[] mergeTiles(Candidate[] removed, Candidate[] origin) {
		if (removed == null || origin == null)
		{
			return origin;
		}

		int count = 0;
		for (int i = 0; i < removed.length; i++) {
			for (int j = 0; j < origin.length; j++) {
				// Each removed tile cancels at most one held tile. Matches are marked by setting
				// value to 0 in origin itself, so the caller's tiles are altered, and tiles
				// already of value 0 are never matched and always dropped.
				if (origin[j].suit == removed[i].suit
						&& origin[j].value == removed[i].value
						&& origin[j].value != 0) {
					origin[j].value = 0;
					count++;
					break;
				}
			}
		}
		Candidate[] temp = new Candidate[origin.length - count];
		for (int j = 0, n = 0; j < origin.length; j++) {
			if (origin[j].value != 0)
				temp[n++] = copyTile(origin[j]);
		}
		return sortTiles(chowTable, temp);
	}

	// moves the cursor to the middle of the tiles with the given sort key
	public void focusSuit(int suitKey) {
		int i;
		for (i = 0; i < sc.length && sc[i].sortKey != suitKey; i++)
		{
		}
		// Tiles of the key at indexes 4-9 put the cursor at 4 + 6 / 2 = 7. With no such tile the
		// cursor lands past the end and only the highlights are cleared.
		cursor = i + countSuit(suitKey, sc) / 2;
		setHighlight((byte) cursor);
	}

	public int effectiveValue()
	{
		int result = activeValue;
		// Without an active suit the value is 14 or 15, and anything else becomes 14. With an
		// active suit, any value other than seatWind becomes the seat wind, with 14 read as 1.
		if (activeSuit == 0)
		{
			if (result != 14 && result != 15)
				result = 14;
		}
		else if (seatWind != result)
		{
			result = realSeatWind();
		}
		return result;
	}

	private int realSeatWind()
	{
		int wind = seatWind;
		if (wind == 14)
		{
			wind = 1;
		}
		return wind;
	}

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
		Candidate[] cs = selectedTiles(sc);
		if (cs != null)
		{
			Candidate[] sorted = sortTiles(chowTable, cs);
			// pc[1] shows the own played tiles before the server confirms them, and applyDeal
			// compares against it.
			pc[1] = sorted;
			int n = sorted.length;
			byte temp[] = new byte[n];
			for (byte i = 0; i < n; i++)
			{
				temp[i] = (byte) (sorted[i].suit << 4 | sorted[i].value);
			}
			game.controller.sendPayload(temp);
			sc = mergeTiles(sorted, sc);
			clearSelection(sc);
			if (actionSeat == 0)
			{
				game.startTimer2();
				startTimer(30);
			}
			else
			{
				phase = 0;
				game.startTimer2();
				startTimer(30);
			}
			cursor = sc.length / 2;
			waitCount = 0;
			handChanged = false;
			layoutHand(false);
		}
	}

	public void setCursor(int n) {
		if (n >= 0 && n < sc.length)
		{
			cursor = n;
			toggleAtCursor(sc.length);
		}
	}

	public boolean isCalled(int index)
	{
		for (int i = 0; i < pool.count; i++)
		{
			if (sc[index].value == pool.get(i).value
					&& sc[index].suit == pool.get(i).suit
					&& pool.get(i).callable)
			{
				return true;
			}
		}
		return false;
	}

	public void toggleAtCursor(int size) {
		if (cursor < 0 || cursor >= size)
			return;
		// While picking, at most 8 tiles may be selected, and a ninth is deselected again.
		if (gameState == 2 && turnState == 1)
		{
			sc[cursor].selected = !sc[cursor].selected;
			if (sc[cursor].selected)
			{
				selectedCount++;
				if (selectedCount > 8)
				{
					sc[cursor].selected = false;
					selectedCount--;
				}
			}
			else
			{
				selectedCount--;
			}
		}
		if (gameState == 3)
		{
			if (phase == 1)
			{
				// A selected tile matching a callable suggestion in pool cannot be deselected.
				if (pool.count > 0 && isCalled(cursor) && sc[cursor].selected)
				{
					return;
				}
				if (sc[cursor].selected)
				{
					sc[cursor].selected = false;
				}
				else if (actionSeat != 1)
				{
					if (pc[actionSeat].length == 1 && !sc[cursor].selected)
					{
						// only one tile of the called tile's sort key stays selected
						if (sc[cursor].sortKey == pc[actionSeat][0].sortKey)
						{
							for (int i = 0; i < sc.length; i++)
							{
								if (sc[i].sortKey == pc[actionSeat][0].sortKey)
								{
									sc[i].selected = false;
								}
							}
						}
						sc[cursor].selected = !sc[cursor].selected;
					}
					else
					{
						MoveList s0 = toTileSet(pc[0]);
						MoveList s3 = toTileSet(pc[3]);
						MoveList s2 = toTileSet(pc[2]);
						MoveList hand = toTileSet(sc);
						MoveList chosen = toTileSet(selectedTiles(sc));
						if (chosen == null)
							chosen = new MoveList();
						// The acting position is passed to the solver as 3, 2, 1 or 0 for
						// positions 0, 3, 2 and 1. applyDeal uses the same mapping.
						int pos = actionSeat == 0 ? 3 : actionSeat == 3 ? 2 : actionSeat == 2 ? 1 : 0;
						if (s0 != null)
							s0.sort();
						if (s3 != null)
							s3.sort();
						if (s2 != null)
							s2.sort();
						if (hand != null)
							hand.sort();
						chosen.sort();
						// When the solver fills chosen, its tiles replace the selection of the led
						// key. Otherwise only the cursor tile is toggled.
						if (judge.canPromoteCandidate(pos, s0, s3, s2, hand, chosen, sc[cursor], activeSuit, activeValue))
						{
							if (chosen != null)
								chosen.sort();
							if (chosen != null && chosen.count > 0)
							{
								applySolution(chosen);
							}
							else
								sc[cursor].selected = !sc[cursor].selected;
						}
						else
							sc[cursor].selected = !sc[cursor].selected;
					}
				}
				else
				{
					sc[cursor].selected = !sc[cursor].selected;
				}
				updateCanWin(pc[actionSeat], sc);
			}
			else
			{
				sc[cursor].selected = !sc[cursor].selected;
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
		// Slots 0-3 claim suit slot + 1 with every held seat-value tile of that suit. Slot 4
		// claims a pair of 15 if held, else a pair of 14.
		if (selected < 4)
		{
			suit = (byte) (selected + 1);
			claimCount = (byte) count[selected];
			value = (byte) (seatWind == 14 ? 1 : seatWind);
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
		game.controller.sendAction((byte) (claimed.suit << 4 | claimed.value),
				claimCount, GameScreen.mySeat);
	}

	/////////////////////////common
	public void startTimer(int seconds)
	{
		game.startTimer(seconds);
	}

	public int getCountdown() {
		return game.getCountdown2();
	}

	public void onTimeout()
	{
		// timerFired lets the ready message go out only once per beginTurn.
		if (gameState == 1 && timerFired)
		{
			timerFired = false;
			game.controller.sendReady();
		}
		else if (gameState == 2 && turnState == 1)
		{
			autoPick();
		}
		else if (gameState == 3 && phase == 1)
		{
			pass();
		}
	}

	public void onPassKey() {
		if (gameState > 2)
		{
			toggleAutoPlay();
		}
	}

	private void toggleAutoPlay() {
		if (game.trusteeState != -1)
		{
			game.setLevel(-1);
		}
		else
		{
			game.setLevel(1);
			checkAutoPass();
		}
		waitCount = 0;
	}

	// fills the selection up to (or trims it down to) 8 tiles and submits it
	private void autoPick() {
		if (sc == null)
		{
			return;
		}

		Candidate[] cs = selectedTiles(sc);
		int length = 0;
		if (cs != null)
		{
			length = cs.length;
		}

		// Extra selections are dropped from the front of the hand and missing ones added from the
		// back, so exactly 8 reach submitPicked. A hand of fewer than 8 tiles submits nothing.
		if (length > 8) {
			for (int i = 0; i < length - 8; i++) {
				for (int j = 0; j < sc.length; j++) {
					if (sc[j].selected) {
						sc[j].selected = false;
						break;
					}
				}
			}
		}
		else if (length < 8 && sc != null) {
			for (int i = 0; i < 8 - length; i++) {
				for (int j = sc.length - 1; j >= 0; j--) {
					if (!sc[j].selected) {
						sc[j].selected = true;
						break;
					}
				}
			}
		}

		layoutHand(false);
		submitPicked();
	}

	public boolean containsAll(Candidate[] first, Candidate[] second) {
		if (second == null)
			return true;
		if (second.length > first.length)
			return false;
		// mergeTiles alters its origin, so it gets a copy. The length drops by second.length only
		// when every tile of second was found.
		if (mergeTiles(second, appendAll(null, first)).length == first.length - second.length)
			return true;
		return false;
	}

	public void updateCanWin(Candidate[] before, Candidate[] current)
	{
		if (current == null || selectedTiles(current) == null)
		{
			handChanged = false;
		}
		if (actionSeat != 1 && before != null)
			handChanged = isWinCandidate(before, current);
		else
			handChanged = allSameSuit(selectedTiles(current));
	}

	private final boolean isWinCandidate(Candidate[] before, Candidate[] current) {
		Candidate[] removed = selectedTiles(current);
		// A selection is only considered when it has as many tiles as the lead.
		if (removed != null && before != null && removed.length == before.length)
		{
			byte suit = before[0].sortKey;
			// Playing fewer tiles of the led sort key than the lead is refused while the hand
			// still holds more of that key.
			if (countSuit(suit, removed) < before.length
					&& countSuit(suit, removed) < countSuit(suit, current))
				return false;
			// All tiles of the led key must also match the lead's structure. All tiles of key 0
			// against another led key are accepted, and so is a mixed selection once the check
			// above has passed.
			if (allSameSuit(removed) && (removed[0].sortKey == suit || removed[0].sortKey == 0))
			{
				if (suit == removed[0].sortKey)
					return canFormHand(before, current);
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

		byte[][] countVector = new byte[5][16]; // suit * value
		for (int i = 0; i < 5; i++)
			for (int j = 0; j < 16; j++)
				countVector[i][j] = 0;
		// temp is reused for every match. appendTile stores a copy, so earlier entries keep their
		// values.
		Candidate temp = new Candidate();

		for (int i = 0; i < children.length; i++)
		{
			// Suits must be 0-4 and values 0-15 to fit countVector.
			countVector[children[i].suit][children[i].value]++;
		}

		for (int i = 0; i < 5; i++)
			for (int j = 0; j < 16; j++)
			{
				if (countVector[i][j] == 2)
				{
					temp.suit = (byte) i;
					temp.value = (byte) j;
					tiles = appendTile(temp, tiles);
				}
				else if (size == 1 && countVector[i][j] == 3)
				{
					temp.suit = (byte) i;
					temp.value = (byte) j;
					tiles = appendTile(temp, tiles);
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
		Candidate[] temp2 = groupTiles(1, tiles);
		int n = temp2 == null ? 0 : temp2.length;
		if (n < 2)
			return 0;

		temp2 = sortTiles(chowTable, temp2);

		// countv[rank] holds the length of the run ending at that rank,
		// countv[0] the longest run found
		int countv[] = new int[17];
		int maxIndex = 1;
		for (int i = 0; i < n; i++)
			countv[temp2[i].rank] = 1;
		countv[0] = countv[1];
		for (int i = 1; i < 16; i++)
		{
			if (0 != countv[i] && 0 != countv[i + 1])
			{
				// Pairs at ranks 3, 4 and 5 give countv[5] = 3 and a result of 3, and two pairs of
				// unrelated ranks give 1. Since ranks skip the seat wind, with wind 5 the values 4
				// and 6 (ranks 3 and 4) form a run.
				countv[i + 1] += countv[i];
			}
			if (countv[i + 1] >= countv[0])
			{
				countv[0] = countv[i + 1];
				maxIndex = i + 1;
			}
		}

		if (maxIndex < 2)
		{
			return 0;
		}
		Candidate[] temp3 = null;
		for (int i = maxIndex; i > maxIndex - countv[0]; i--)
		{
			for (int j = 0; j < n; j++)
			{
				if (i == temp2[j].rank)
				{
					temp3 = appendTile(temp2[j], temp3);
					break;
				}
			}
		}

		run = appendAll(appendAll(result, temp3), temp3);
		return countv[0];
	}

	public Candidate[] removeAt(int index, Candidate[] source) {
		// An index out of range returns source itself.
		if (source != null && index > -1 && index < source.length)
		{
			Candidate[] temp = new Candidate[source.length - 1];
			int n = 0;
			for (int i = 0; i < source.length; i++) {
				if (i != index) {
					temp[n++] = copyTile(source[i]);
				}
			}
			return temp;
		}
		return source;
	}

	private final boolean canFormHand(Candidate[] before, Candidate[] current) {
		Candidate[][] codes = new Candidate[10][];
		int[][] groups = new int[10][4];
		Candidate[] cs = selectedTiles(current);

		int[][] groups2 = filterGroups(before, current);
		if (groups2 == null)
			return false;
		for (int j = 0; j < 10; j++)
		{
			System.arraycopy(groups2[j], 0, groups[j], 0, 4);
		}
		// Rows are consumed in the order filterGroups left them, each taking its tiles out of the
		// selection. The selection fits only if every row finds enough tiles.
		int q = 0;
		while (q < 10 && groups[q][0] > 0)
		{
			cs = sortTiles(chowTable, cs);
			switch (groups[q][0])
			{
				case 1:
				{
					codes[q] = null;
					codes[q] = appendAll(codes[q], cs);
					cs = null;
					q++;
					continue;
				}
				case 2:
				{
					codes[q] = groupTiles(1, cs);
					// Fewer pairs than the row size means the selection cannot match the lead.
					if (codes[q] == null || codes[q].length < groups[q][3])
					{
						return false;
					}
					Candidate[] temp2 = appendAll(null, codes[q]);
					codes[q] = appendAll(codes[q], temp2);
					codes[q] = sortTiles(chowTable, codes[q]);
					while (codes[q].length > 2 * groups[q][3])
					{
						codes[q] = removeAt(codes[q].length - 1, codes[q]);
					}
					cs = mergeTiles(codes[q], cs);
					q++;
					continue;
				}
				case 4:
				{
					if (maxRunLength(cs, codes[q]) < groups[q][3])
					{
						return false;
					}
					codes[q] = sortTiles(chowTable, run);
					while (codes[q].length > 2 * groups[q][3])
					{
						codes[q] = removeAt(codes[q].length - 1, codes[q]);
					}
					cs = mergeTiles(codes[q], cs);
					q++;
					continue;
				}
				default:
					continue;
			}
		}
		if (cs != null)
		{
			codes[q] = null;
			codes[q] = appendAll(codes[q], cs);
		}
		return true;
	}

	/**
	 * This matches on sortKey and returns null when no tile matches.
	 */
	public Candidate[] filterBySuit(int suit, Candidate[] source) {
		if (source == null)
			return null;
		Candidate[] temp;
		int count = 0, n = 0;
		for (int i = 0; i < source.length; i++)
			if (source[i].sortKey == suit)
				count++;
		if (count == 0)
			return null;
		temp = new Candidate[count];
		for (int i = 0; i < source.length; i++) {
			if (source[i].sortKey == suit) {
				temp[n++] = copyTile(source[i]);
			}
		}
		return temp;
	}

	private Candidate[] padTiles(Candidate[] tiles, int cc) {
		// This returns the first cc tiles, or null when tiles is null or shorter than cc.
		if (tiles != null && tiles.length >= cc)
		{
			Candidate[] temp2 = new Candidate[cc];
			for (int i = 0; i < cc; i++)
				temp2[i] = copyTile(tiles[i]);
			return sortTiles(chowTable, temp2);
		}
		return null;
	}

	// splits the selected tiles of the led sort key into the group types
	// of the acting seat; each row is {type, 0, 0, size}
	private final int[][] filterGroups(Candidate[] source, Candidate[] my)
	{
		int index = 0;
		int[][] temp = new int[10][4];
		int[][] groups = new int[10][4];
		Candidate[][] codes = new Candidate[10][];
		for (int m = 0; m < 10; m++)
		{
			groups[m][2] = 0;
			groups[m][1] = 0;
			groups[m][0] = 0;
			groups[m][3] = 0;
		}
		try
		{
			// Only the hand tiles of the led sort key take part. Any exception, such as an empty
			// source, makes the method return null.
			Candidate[] cs = filterBySuit(source[0].sortKey, my);

			for (int m = 0; m < 10; m++)
			{
				System.arraycopy(group[actionSeat][m], 0, temp[m], 0, 4);
				// Type 5 rows are handled as runs (type 4).
				if (temp[m][0] == 5)
					temp[m][0] = 4;
			}

			// Row 0 of temp is always the row being worked on. Each case empties or shrinks it,
			// and sortGroups then sinks emptied rows to the end, so the loop ends once every row
			// of the lead is used up.
			while (temp[0][0] != 0)
			{
				switch (temp[0][0])
				{
				case 1:
				{
					Candidate[] temp1 = padTiles(cs, temp[0][3]);
					int n = 0;
					if (index > 0)
					{
						for (n = 0; n < index; n++) {
							if (1 == groups[n][0]) {
								groups[n][3] += temp1 == null ? 0 : temp1.length;
								codes[n] = appendAll(codes[n], temp1);
								cs = mergeTiles(temp1, cs);
								temp[0][0] = 0;
								break;
							}
						}
					}
					if (index == n)
					{
						groups[index][0] = 1;
						groups[index][3] = temp1 == null ? 0 : temp1.length;
						codes[index] = null;
						codes[index] = appendAll(codes[index], temp1);
						cs = mergeTiles(temp1, cs);
						index++;
						temp[0][0] = 0;
					}
					break;
				}
				case 2:
				{
					// form pairs
					Candidate[] temp1 = groupTiles(1, cs);
					Candidate[] temp2 = null;

					if (temp1 != null)
					{
						int n = 0;
						// groupTiles gives one tile per pair or triple, so appending the list to
						// itself yields both tiles of each pair.
						temp2 = appendAll(temp1, appendAll(temp2, temp1));

						while (temp2.length > temp[0][3] * 2)
						{
							// Surplus tiles are cut from the front of the sorted list until only 2
							// * size tiles, that is size pairs, remain.
							temp2 = removeAt(0, sortTiles(chowTable, temp2));
						}
						if (index > 0)
						{
							for (n = 0; n < index; n++) {
								if (2 == groups[n][0]) {
									groups[n][3] += temp2.length / 2;
									codes[n] = appendAll(codes[n], temp2);
									cs = mergeTiles(temp2, cs);
									temp[0][3] -= temp2.length / 2;
									if (temp[0][3] == 0)
										temp[0][0] = 0;
									break;
								}
							}
						}
						if (index == n)
						{
							groups[index][0] = 2;
							groups[index][3] = temp2.length / 2;
							codes[index] = null;
							codes[index] = appendAll(codes[index], temp2);
							cs = mergeTiles(temp2, cs);
							index++;
							temp[0][3] -= temp2.length / 2;
							if (0 == temp[0][3])
								temp[0][0] = 0;
						}
					}
					else
					{
						// no pairs: keep the tiles as singles
						temp2 = padTiles(cs, temp[0][3] * 2);
						int n = 0;
						if (index > 0)
						{
							for (n = 0; n < index; n++) {
								if (1 == groups[n][0]) {
									groups[n][3] += temp2 == null ? 0 : temp2.length;
									codes[n] = appendAll(codes[n], temp2);
									cs = mergeTiles(temp2, cs);
									temp[0][0] = 0;
									break;
								}
							}
						}
						if (index == n)
						{
							groups[index][0] = 1;
							groups[index][3] = temp2 == null ? 0 : temp2.length;
							codes[index] = null;
							codes[index] = appendAll(codes[index], temp2);
							cs = mergeTiles(temp2, cs);
							index++;
							temp[0][0] = 0;
						}
					}

					break;
				}
				case 4:
				{
					// try to find runs
					int count = maxRunLength(cs, codes[index]);
					codes[index] = run;

					if (count >= temp[0][3])
					{
						Candidate[] temp1 = padTiles(codes[index], temp[0][3] * 2);
						codes[index] = null;
						codes[index] = appendAll(codes[index], temp1);

						if (codes[index] == null)
						{
							break;
						}
						cs = mergeTiles(codes[index], cs);
						groups[index][0] = 4;
						groups[index][3] = codes[index].length / 2;
						index++;
						temp[0][3] = 0;
						temp[0][0] = 0;
						break;
					}
					if (count > 1)
					{
						cs = mergeTiles(codes[index], cs);
						groups[index][0] = 4;
						groups[index][3] = codes[index].length / 2;
						temp[0][3] -= groups[index][3];
						// Sizes count pairs, so when a run falls short by exactly one, the rest of
						// the row is looked for as a pair row (type 2).
						if (temp[0][3] == 1)
							temp[0][0] = 2;
						else
							temp[0][0] = 4;
						index++;
						break;
					}
					// try to form a pair
					Candidate[] temp1 = groupTiles(1, cs);
					Candidate[] temp2 = null;

					if (temp1 != null)
					{
						int n = 0;
						temp2 = appendAll(temp1, appendAll(temp2, temp1));

						while (temp2.length > temp[0][3] * 2)
						{
							temp2 = removeAt(0, sortTiles(chowTable, temp2));
						}
						if (index > 0)
						{
							for (n = 0; n < index; n++) {
								if (2 == groups[n][0]) {
									groups[n][3] += temp2.length / 2;
									codes[n] = appendAll(codes[n], temp2);
									cs = mergeTiles(temp2, cs);
									temp[0][3] -= temp2.length / 2;

									if (temp[0][3] == 0)
										temp[0][0] = 0;
									else if (temp[0][3] == 1)
										temp[0][0] = 2;
									else
										temp[0][0] = 4;
									break;
								}
							}
						}
						if (index == n)
						{
							groups[index][0] = 2;
							groups[index][3] = temp2.length / 2;
							codes[index] = null;
							codes[index] = appendAll(codes[index], temp2);
							cs = mergeTiles(temp2, cs);
							index++;
							temp[0][3] -= temp2.length / 2;
							if (0 == temp[0][3])
								temp[0][0] = 0;
							else if (1 == temp[0][3])
								temp[0][0] = 2;
							else
								temp[0][0] = 4;
						}
					}
					else
					{
						temp2 = padTiles(cs, temp[0][3] * 2);
						int n = 0;
						if (index > 0)
						{
							for (n = 0; n < index; n++) {
								if (1 == groups[n][0]) {
									groups[n][3] += temp2 == null ? 0 : temp2.length;
									codes[n] = appendAll(codes[n], temp2);
									cs = mergeTiles(temp2, cs);
									temp[0][0] = 0;
									break;
								}
							}
						}
						if (index == n)
						{
							groups[index][0] = 1;
							groups[index][3] = temp2 == null ? 0 : temp2.length;
							codes[index] = null;
							codes[index] = appendAll(codes[index], temp2);
							cs = mergeTiles(temp2, cs);
							index++;
							temp[0][0] = 0;
						}
					}
					break;
				}
				default:
					break;
				}
				sortGroups(temp);
			}

			int total = 0;
			for (int m = 0; m < 10; m++)
			{
				total += codes[m] == null ? 0 : codes[m].length;
			}

			// Tiles the rows could not cover count as singles. For example, rows covering 2 tiles
			// of a 4-tile lead add 2 to the singles row, and one is created if none exists.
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
	private void sortGroups(int[][] t) {
		int temp[] = null;
		for (int index = 0; index < 9; index++) {
			// Empty rows are never pulled forward, while a smaller type ahead of a larger one is
			// swapped, so empty rows sink to the end.
			if (t[index + 1][0] == 0)
				continue;
			if ((t[index][0] == 4 || t[index][0] == 5)
					&& (t[index + 1][0] == 4 || t[index + 1][0] == 5)) {
				if (t[index][3] < t[index + 1][3]) {
					temp = t[index];
					t[index] = t[index + 1];
					t[index + 1] = temp;
					index = -1;
				}
			}
			else if (t[index][0] < t[index + 1][0]) {
				temp = t[index];
				t[index] = t[index + 1];
				t[index + 1] = temp;
				index = -1;
			}
			else if (t[index][0] == t[index + 1][0]) {
				if (t[index][0] == 2 || t[index][0] == 3) {
					t[index][3] += t[index + 1][3];
					t[index + 1][0] = 0;
					index = -1;
				}
				else if (t[index][3] < t[index + 1][3]) {
					temp = t[index];
					t[index] = t[index + 1];
					t[index + 1] = temp;
					index = -1;
				}
			}
		}
	}

	/**
	 * This compares sort keys. null gives false, and a single tile gives true.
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
	 * Only the first contiguous stretch of the key counts, which in a sorted hand is all of it.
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

	public void setSeat(int seatWind, int roundWind) {
		this.seatWind = seatWind;
		this.roundWind = roundWind;
	}

	public void startMatch(byte[] quota, int seatWind, int roundWind) {
		gameState = 1;
		game.startGame();
		int count = quota != null ? quota.length : 0;
		this.seatWind = seatWind;
		this.roundWind = roundWind;
		clearHands();
		buildChowTable();
		timerFired = false;
		for (int i = 0; i < available.length; i++)
		{
			available[i] = false;
		}
		// ByteSendTask runs at once and then every 500 ms, and cancelTimer stops it.
		cancelTimer();
		timer = new Timer();
		timer.schedule(new ByteSendTask(this, count, quota), 0L, 500L);
	}

	public void applyState(int seatIndex, int code, int groupType, boolean must) {
		byte offset = offsetSeat(seatIndex);
		playerDir = offset;
		Candidate extra = tileFromCode((byte) code);
		activeSuit = extra.suit;
		activeValue = extra.value;
		mode = groupType;
		claimSent = false;
		if (must)
			turnState = offset;
		for (int i = 0; i < 4; i++)
		{
			pc[i] = null;
		}
		updateAvailable();
		buildChowTable();
	}

	public void setTimerInfo(boolean isDuringRound, int scoreLimit,
			boolean isDuringSeat, int restTime, byte dealerSeat) {
		this.dealerSeat = dealerSeat;
		if (!isDuringRound)
		{
			roundOver = true;
			hasRoundInfo = false;
		}
		else
		{
			this.maxScore = scoreLimit;
			roundOver = false;
			hasRoundInfo = true;
		}
		if (isDuringSeat) {
			this.waitTime = restTime;
			hasSeatInfo = true;
		}
		else
		{
			this.waitTime = 0;
			hasSeatInfo = false;
		}
	}

	public void onEmptyHook(boolean allowFailedCalps, byte calpFivePairs,
			int pairedCount) {
	}

	public void onSeatReady(int seatIndex, byte suit, int[] exposed) {
		int count = 0;
		if (exposed != null)
		{
			count = exposed.length;
		}
		gameState = 2;
		byte offset = offsetSeat(seatIndex);
		phase = offset;
		actionSeat = offset;
		turnState = offset;
		startTimer(50);
		activeSuit = suit;
		buildChowTable();
		if (turnState == 1) // me
		{
			clearSelection(sc);
			for (int u = 0; u < count; u++) {
				Candidate extra = tileFromCode((byte) exposed[u]);
				extra.lift = 25;
				extra.fromCalled = true;
				sc = appendTile(extra, sc);
				fc = appendTile(extra, fc);
			}
		}
		else
		{
			for (int u = 0; u < count; u++) {
			}
		}
		sc = sortTiles(chowTable, sc);
		timerFired = false;
	}

	public void startPlay(int[] tiles, int waitTime, int seatIndex) {
		if (!hasSeatInfo)
			this.waitTime = waitTime;
		byte offset1 = offsetSeat(seatIndex);
		phase = offset1;
		actionSeat = offset1;
		turnState = offset1;
		isReady = false;
		gameState = 3;
		if (offset1 == 1) // me
		{
			clearSelection(sc);
			Candidate[] temp2 = new Candidate[8];
			// tiles must hold at least 8 codes here.
			for (int s = 0; s < 8; s++) {
				temp2[s] = tileFromCode((byte) tiles[s]);
			}
			// Tiles submitted by submitPicked go back into the hand and the 8 tiles from the
			// server are taken out instead, so the server's set wins.
			if (pickedTiles != null) {
				if (pickedTiles.length == 8) {
					sc = appendAll(sc, pickedTiles);
					clearSelection(sc);
				}
				pickedTiles = null;
				pickedTiles = appendAll(pickedTiles, temp2);
			}
			sc = mergeTiles(temp2, sc);
			sc = sortTiles(chowTable, sc);
			updateCanWin(null, sc);
			layoutHand(false);
			startTimer(30);
		}
		if (offset1 != 1) {
			startTimer(this.waitTime);
			for (int q = 0; q < tiles.length; q++) {
			}
		}
	}

	public void applyDeal(int[] payload1, int[][] hot, int[] dummy, int actorSeat, int playSeat,
			boolean countPoints, boolean roundEnd, boolean hasDummy) {
		phase = offsetSeat(actorSeat);
		byte offset = offsetSeat(playSeat);
		turnSeat = offset;
		resultFlag = 0;
		Candidate[] sc2 = null;
		Candidate[] extrac = null;
		int count = payload1 != null ? payload1.length : 0;
		for (int i = 0; i < count; i++) {
			sc2 = appendTile(tileFromCode((byte) payload1[i]), sc2);
		}
		sc2 = sortTiles(chowTable, sc2);

		if (hasDummy)
		{
			int dummyCount = dummy != null ? dummy.length : 0;
			for (int i = 0; i < dummyCount; i++) {
				extrac = appendTile(tileFromCode((byte) dummy[i]), extrac);
			}
			extrac = sortTiles(chowTable, extrac);
		}

		Candidate[] cndPot;
		// With dummy tiles present, those are shown for the seat and the played tiles are kept in
		// playedTiles.
		if (extrac != null)
		{
			playedTiles = null;
			playedTiles = appendAll(playedTiles, sc2);
			cndPot = extrac;
		}
		else
		{
			cndPot = sc2;
		}

		if (offset == 1) // me
		{
			// If the tiles already shown for the own seat, set by discardSelected, equal what the
			// server reports, nothing changes. Otherwise the shown tiles return to the hand and
			// the reported ones are removed.
			if (extrac == null) {
				if (offset >= pc.length || pc[offset] == null || !containsAll(pc[offset], sc2)
						|| sc2.length != pc[offset].length) {
					sc = appendAll(sc, pc[offset]);
					pc[offset] = null;
					pc[offset] = appendAll(pc[offset], sc2);
					sc = mergeTiles(sc2, sc);
					sc = sortTiles(chowTable, sc);
					clearSelection(sc);
				}
			}
			else if (!containsAll(pc[offset], extrac) || extrac.length != pc[offset].length)
			{
				sc = appendAll(sc, pc[offset]);
				pc[offset] = null;
				pc[offset] = appendAll(pc[offset], extrac);
				sc = mergeTiles(extrac, sc);
				sc = sortTiles(chowTable, sc);
				clearSelection(sc);
			}
		}
		else {
			pc[offset] = null;
			pc[offset] = appendAll(pc[offset], cndPot);
		}

		byte oIn = 0;
		byte oOu = 0;
		// The suit and sort key of the lead's first tile are read only when the own position moves
		// next or the round ends.
		if (actionSeat < 4 && (phase == 1 || roundEnd) && pc[actionSeat] != null) {
			oIn = pc[actionSeat][0].suit;
			oOu = pc[actionSeat][0].sortKey;
		}

		if (offset == actionSeat) {
			clearGroups();

			if (extrac == null)
			{
				for (int i = 0; i < 10; i++) {
					group[offset][i][2] = hot[i][2];
					group[offset][i][1] = hot[i][1];
					group[offset][i][0] = hot[i][0];
					group[offset][i][3] = hot[i][3];
				}
			}
			else
			{
				group[offset][0][0] = hot[0][0];
				group[offset][0][3] = hot[0][3];
			}
		}
		game.setOverlay(roundEnd);

		try {
			if (roundEnd) {
				actionSeat = phase;
				if (countPoints) {
					int seatScore = 0;
					for (int i = 0; i < 4 && pc[i] != null; i++) {
						for (int j = 0; j < pc[i].length; j++) {
							Candidate c = pc[i][j];
							if (c != null) {
								// Value 5 counts 5 points, and values 10 and 13 count 10.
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
				// At round end the shown tiles move to bc and pc is cleared.
				for (int i = 0; i < 4; i++) {
					bc[i] = null;
					bc[i] = appendAll(bc[i], pc[i]);
					pc[i] = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// In manual play on the own move when following a lead, the solver's suggestion is
		// preselected. Without one, the cursor moves onto the led key.
		if (phase == 1 && game.trusteeState == -1) {
			if (actionSeat != 1) {
				int pos = 0;
				switch (actionSeat) {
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
				byte temp2;

				if (candidate[oIn])
				{
					temp2 = ByteSequence.VALUES[oIn];
				}
				else
				{
					temp2 = ByteSequence.VALUES[5];
				}
				pool.clear();
				MoveList h1 = toTileSet(pc[0]);
				MoveList h2 = toTileSet(pc[3]);
				MoveList h3 = toTileSet(pc[2]);
				MoveList h4 = toTileSet(sc);
				MoveList g = toTileSet(selectedTiles(sc));
				if (g != null)
					g.sort();

				judge.solveWithBoards(pos, h1, h2, h3, h4, g, activeSuit, seatWind, 0, temp2, pool);
				if (pool != null && pool.count != 0)
				{
					applySolution(pool);
				}
				else if (countSuit(oOu, sc) > 0 && !isCursorInSuit(oOu, sc))
				{
					focusSuit(oOu);
				}
			}
			else if (roundEnd && sc.length == 1) {
				game.controller.sendRequest();
				return;
			}

			updateCanWin(actionSeat == 1 ? null : pc[actionSeat], sc);
		}

		// Later solver calls for this suit pass ByteSequence.VALUES[5] instead of the suit's own
		// entry.
		if (roundEnd) {
			candidate[oIn] = false;
		}

		if (!checkAutoPass()) {
			if (phase == 0 && !roundEnd) {
				if (getCountdown() <= 0) {
					startTimer(waitTime);
				}
			} else if (phase == 1 && pool != null && !roundEnd) {
				int suitCount = countSuit(oOu, sc);
				int cnt = 0;
				for (int i = 0; i < pool.count; i++)
				{
					if (pool.get(i).callable)
						cnt++;
				}

				// When the held tiles of the led key or the callable suggestions number exactly
				// the lead length, canPlay is set and the shorter defaultWait is used.
				if (pc[actionSeat].length != suitCount && pc[actionSeat].length != cnt)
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

	public void applySolution(MoveList target) {
		if (target != null && target.count > 0) {
			int i;
			for (i = 0; i < sc.length; i++) {
				if (sc[i].sortKey == pc[actionSeat][0].sortKey) {
					sc[i].selected = false;
				}
			}
			// Each target tile selects one not yet selected hand tile of the same suit and value.
			for (int j = 0; j < target.count; j++) {
				for (i = 0; i < sc.length; i++) {
					Candidate t = target.get(j);
					if (t.value == sc[i].value && t.suit == sc[i].suit && !sc[i].selected) {
						sc[i].selected = true;
						break;
					}
				}
			}
			// The cursor goes to the tile matched for the last target, and stays put when that
			// target found none.
			if (i < sc.length) {
				cursor = i;
				setHighlight((byte) cursor);
			}
			layoutHand(false);
			return;
		}
	}

	public void setHighlight(byte index)
	{
		for (byte b = 0; b < sc.length; b++)
			sc[b].highlighted = false;
		if (index >= 0 && index < sc.length)
		{
			selectedIndex = index;
			sc[index].highlighted = true;
		}
	}

	public MoveList toTileSet(Candidate[] candidate) {
		if (candidate == null)
			return null;

		MoveList result = new MoveList();

		for (int i = 0; i < candidate.length; i++)
			result.add(candidate[i]);
		return result;
	}

	public void updateScores(int[] result) {
		for (int i = 0; i < 4; i++) {
			ranking[i][2] = Integer.toString(result[i]);
			totals[i] = result[i];
		}
		updateRanking();

		// result is indexed by seat id and needs all four entries.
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
				// Column 2 must already hold the numbers from updateScores, because it is parsed
				// here.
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
				coins[i] = seat.iconId;
		}

		tally = score;
		resultFlag = 0;
	}

	public void applyRound(int[] cs, int win, int seatWind, int roundWind,
			int losingSeat, int limit) {
		pickedTiles = null;
		int points = 0;
		// cs must hold 8 codes. For example, a 5 and a 13 among them give 15 points, and win 2
		// adds 30 to tally.
		for (int i = 0; i < 8; i++) {
			Candidate tmp = tileFromCode((byte) cs[i]);
			pickedTiles = appendTile(tmp, pickedTiles);
			if (tmp.value == 5) {
				points += 5;
			} else if (tmp.value == 10 || tmp.value == 13) {
				points += 10;
			}
		}
		tally += win * points;
		updateScores2(turnState, win * points);

		turnState = offsetSeat(losingSeat);

		this.seatWind = seatWind;
		this.roundWind = roundWind;
		if (turnState < 4) {
			if (turnState != 1 && turnState != 3) {
				mapX = this.roundWind;
				mapY = this.seatWind;
			} else {
				mapX = this.seatWind;
				mapY = this.roundWind;
			}
		}

		this.limit = limit;
		gameState = 4;
		game.startTimer2();
		game.resetGame();
	}

	public void loadReplay(boolean[] flags, boolean rememberScore, int scoreLimit,
			boolean record, int restSeconds, int dealer, int currentState,
			boolean[] drawFlags, int[] cs, int[] cs2, int[] cs3, int[][] hidden,
			int[] exposedCounts, int[][] exposedHc, int[][] groups,
			int seatWind, int roundWind, int suit, int value, int mode,
			int turn, int phasePos, int turnPos, int actionPos) {
		if (currentState >= 1 && currentState <= 4) {
			game.resetRound();
		}
		int flagCount = flags != null ? flags.length : 0;
		for (int l = 0; l < flagCount; l++) {
		}

		if (!rememberScore) {
			roundOver = true;
			hasRoundInfo = false;
		} else {
			maxScore = scoreLimit;
			roundOver = false;
			hasRoundInfo = true;
		}
		if (record) {
			waitTime = restSeconds;
			hasSeatInfo = true;
		} else {
			waitTime = 30;
			hasSeatInfo = false;
		}
		startTimer(waitTime);
		dealerSeat = (byte) dealer;
		// Server states 1 and 2 map to 1, 3 to 2 and 4 to 3, and anything else maps to 0.
		switch (currentState) {
		case 1:
		case 2:
			gameState = 1;
			break;
		case 3:
			gameState = 2;
			break;
		case 4:
			gameState = 3;
			break;
		default:
			gameState = 0;
			break;
		}
		int length = cs != null ? cs.length : 0;
		int temp2 = cs2 != null ? cs2.length : 0;
		int temp3 = cs3 != null ? cs3.length : 0;
		int temp4 = hidden != null && hidden.length > 0 ? hidden[0].length : 0;
		int temp6 = groups != null ? groups.length : 0;

		this.seatWind = seatWind;
		this.roundWind = roundWind;
		activeSuit = suit;
		activeValue = value;
		this.mode = mode;
		// The winds and active suit are set first, because effectiveValue and buildChowTable read
		// them, and every sortTiles call below reads the table.
		activeValue = effectiveValue();
		buildChowTable();
		playerDir = turn < 4 ? (int) offsetSeat(turn) : 4;
		phase = phasePos < 4 ? (int) offsetSeat(phasePos) : 4;
		turnState = turnPos < 4 ? (int) offsetSeat(turnPos) : 4;
		actionSeat = actionPos < 4 ? (int) offsetSeat(actionPos) : 4;
		if (turnState != 1 && turnState != 3) {
			if (turnState == 0 || turnState == 2) {
				mapX = roundWind;
				mapY = seatWind;
			}
		} else {
			mapX = seatWind;
			mapY = roundWind;
		}
		sc = null;
		if (gameState > 0) {
			for (int l = 0; l < length; l++) {
				sc = appendTile(tileFromCode((byte) cs[l]), sc);
				System.out.print("replay_Up.pCs[" + l + "]=" + (byte) cs[l]);
			}
			sc = sortTiles(chowTable, sc);
		}
		Candidate[] temp = null;
		for (int l = 0; l < temp2; l++) {
			temp = appendTile(tileFromCode((byte) cs2[l]), temp);
			System.out.print("replay_Up.bCs[" + l + "]=" + (byte) cs2[l]);
		}

		roundOver = Math.max(this.seatWind, this.roundWind) > maxScore;
		if (gameState == 0) {
			if (hasRoundInfo) {
				if (!roundOver)
					game.controller.sendCancel();
				resetState();
			}
		} else if (gameState > 0) {
			layoutHand(true);
			game.startGame();
			if (gameState == 1)
			{
				beginTurn();
				for (int l = 0; sc != null && l < sc.length; l++) {
					countTile(sc[l]);
				}
				updateAvailable();
			} else if (gameState == 2) {
				if (turnState == 1) // me
				{
					pickedTiles = null;
					sc = mergeTiles(temp, sc);
					for (int u = 0; u < temp2; u++) {
						Candidate extra = tileFromCode((byte) cs2[u]);
						extra.lift = 25;
						extra.fromCalled = true;
						sc = appendTile(extra, sc);
					}
					clearSelection(sc);
				}
				actionSeat = turnState;
				phase = turnState;
				sc = sortTiles(chowTable, sc);
				timerFired = false;
			}
			else if (gameState == 3)
			{
				pickedTiles = null;
				if (turnState == 1) // me
				{
					pickedTiles = appendAll(pickedTiles, temp);
				}
				if (phase == 1)
					startTimer(this.waitTime);
				for (int i = 0; i < temp3; i++) {
					Candidate temp10 = tileFromCode((byte) cs3[i]);
					if (temp10 != null) {
						if (temp10.value == 5)
							score += 5;
						else if (temp10.value == 10 || temp10.value == 13) {
							score += 10;
						}
					}
				}

				for (int i = 0; i < 4; i++) {
					byte sb = offsetSeat(i);
					bc[sb] = null;
					// Every row of hidden is read with the length of hidden[0].
					for (int u = 0; u < temp4; u++) {
						bc[sb] = appendTile(tileFromCode((byte) hidden[i][u]), bc[sb]);
						bc[sb] = sortTiles(chowTable, bc[sb]);
					}
					pc[sb] = null;
					// exposedCounts[i] must not exceed the length of exposedHc[i].
					for (int u = 0; u < exposedCounts[i]; u++) {
						pc[sb] = appendTile(tileFromCode((byte) exposedHc[i][u]), pc[sb]);
						pc[sb] = sortTiles(chowTable, pc[sb]);
					}
				}
				for (int i = 0; i < temp6; i++) {
					// The row arrays are stored as given, not copied, so clearGroups later writes
					// zeros into the caller's arrays.
					group[actionSeat][i] = groups[i];
				}
				if (checkAutoPass()) {
					int turnFlag = game.trusteeState;
					game.setLevel(turnFlag);
				}
			}
		}
	}

	/**
	 * These give package code access to the private countTile and beginTurn.
	 */
	static void countTileOf(MahjongTable table, Candidate tile) {
		table.countTile(tile);
	}

	static void beginTurnOf(MahjongTable table) {
		table.beginTurn();
	}
}
