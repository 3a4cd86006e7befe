/*
 * Applies incoming game events to a three-seat card table, covering bidding, dealing, card plays
 * and snapshot restores. Each method converts server seat numbers with LandlordTable.seatOffset,
 * writes the result into static state on LandlordTable, CardRow and HandScorer, then asks the
 * table to redraw or refresh its menu. resetRound clears a round and deals, settleScore and
 * handleBid process bids, and startRound hands the bottom cards to the dealer. playCards applies
 * each play, while onTableSync, restoreHands and restoreGame rebuild state from snapshots. Offset
 * seat 1 is treated as the seat whose hand is CardRow.cards.
 */
package unnamed;

import java.util.Vector;

public class GameHandler {
	public String statusText = "";

	public static boolean debugMode = false;

	/**
	 * Table whose state every handler method reads and updates; assigned once by the constructor.
	 */
	protected LandlordTable table = null;

	/**
	 * Shared by all instances; playCards appends each played card to rules.handGroups under the
	 * player's offset seat.
	 */
	private static HandScorer rules = null;

	/**
	 * Static round stage: resetRound sets 1, startRound sets 2, and restoreGame sets 1 or 2
	 * depending on the restored mode.
	 */
	public static byte phase = 0;

	/**
	 * game must be non-null, because its rules field is read immediately.
	 */
	public GameHandler(LandlordTable game) {
		table = game;
		// rules is static, so each new handler replaces the rules object that every instance
		// uses.
		rules = table.rules;
	}

	public void setFlag(boolean enabled) {

	}

	public void applyRoomSettings(byte boardSize, byte maxPlayers, byte baseStake, byte difficulty, byte roomState, boolean started, byte[] seatIds, byte[] seatFlags, Vector[] seatCards, byte[] options) {

	}

	public void onTurnBegin(byte roomState) {
		
	}

	/**
	 * Resets all per-round state, then deals this seat's starting hand. A null hand deals no
	 * cards.
	 */
	public void resetRound(byte firstBidder, byte[] hand) {
		// This row object is used only to clear the hand before the new cards are added.
		CardRow row = new CardRow(table);
		LandlordTable.isLeader = false;
		LandlordTable.bidPending = false;
		LandlordTable.currentSeat = 0;
		if (LandlordTable.gameMode == 0) {
			LandlordTable.newGame = true;
		}

		row.clearCards();
		CardRow.cursorIndex = 0;
		// 4 matches none of the seat indexes 0-2, so no seat counts as last player or dealer until
		// a play or startRound sets one.
		LandlordTable.lastPlayedSeat = 4;
		LandlordTable.dealerSeat = 4;
		LandlordTable.highestBid = 0;
		LandlordTable.roundNo = 1;
		LandlordTable.maxBid = 0;
		HandScorer.resetGroups();

		// playedCards[i] must already hold a Vector for each of the three seats, since it is
		// emptied rather than created here.
		for (byte i = 0; i < 3; ++i) {
			LandlordTable.cardCounts[i] = 0;
			LandlordTable.previewCards[i] = new Card((byte) 0x37);
			LandlordTable.playedCards[i].removeAllElements();
			LandlordTable.bidLabels[i] = "";
		}

		LandlordTable.passCount = 0;
		LandlordTable.lockedCount = 0;
		LandlordTable.passedCount = 0;
		LandlordTable.hasDealt = false;
		// The first bidder becomes the current seat, which decides below whether the local bid
		// prompt opens.
		LandlordTable.currentSeat = LandlordTable.seatOffset(firstBidder);
		if (table.isHuman) {
			LandlordTable.restartCount++;
		}
		int count = hand != null ? hand.length : 0;
		// Without isHuman the real card values are added and sorted; with isHuman the hand gets
		// count copies of Card 0x37, so only its size matches the deal.
		if (!table.isHuman) {
			for (byte i = 0; i < count; ++i) {
				CardRow.cards.addElement(new Card(hand[i]));
			}

			CardRow.cards = HandScorer.sortCards(CardRow.cards);
		} else {
			for (byte i = 0; i < count; ++i) {
				CardRow.cards.addElement(new Card((byte) 0x37));
			}
		}

		// Local seat bids first in gameMode 0: the bid prompt opens with bidDelay 3 and maxBid
		// reset before the menu refreshes.
		if (LandlordTable.currentSeat == 1 && LandlordTable.gameMode == 0) {
			LandlordTable.bidPending = true;
			LandlordTable.maxBid = 0;
			LandlordTable.bidDelay = 3;
			table.refreshMenu();
		} else {
			LandlordTable.bidPending = false;
			table.refreshMenu();
		}

		// Every seat is shown with 17 cards whatever the hand length was; the zeroes above only
		// last until here.
		for (int i = 0; i < 3; i++) {
			LandlordTable.cardCounts[i] = 17;
			LandlordTable.bidLabels[i] = "";
		}
		phase = 1;
		LandlordTable.landlordSet = 0; 
		table.redrawTable();
		// Only gameMode 0 starts the 30 timer; busy is cleared last, after the redraw.
		if (LandlordTable.gameMode == 0)
  			table.resetTimer(30);
		LandlordTable.busy = false;
	}

	/**
	 * maxBid only rises: with maxBid 1, a score of 3 makes it 3 and labels the seat "3分", while a
	 * score of 0 labels it "不叫" and leaves maxBid at 1.
	 */
	public void settleScore(byte bidSeat, byte score, boolean decided, byte nextSeat) {
		byte seat = LandlordTable.seatOffset(bidSeat);
 		if (score >= LandlordTable.maxBid) {
			LandlordTable.maxBid = score;
		}
		byte bid = LandlordTable.maxBid;
		LandlordTable.bidLabels[seat] = score > 0 ? String.valueOf(score)
				+ "分" : "不叫";
		// The local seat's bid has arrived, so its prompt closes before the next seat is chosen.
		if (seat == 1) {
			LandlordTable.bidPending = false;
		}
		LandlordTable.currentSeat = LandlordTable.seatOffset(nextSeat);
		// Bidding finished: highestBid keeps the top bid, all labels clear, and the timer restarts
		// only when someone bid above 0.
		if (decided) {
			LandlordTable.highestBid = bid;
			LandlordTable.bidPending = false;
			LandlordTable.landlordSet = 1; 
			if (bid > 0) {
				table.resetTimer(30);
			}

			for (int i = 0; i < LandlordTable.bidLabels.length; i++) {
				LandlordTable.bidLabels[i] = "";
			}
		} else {
 			table.resetTimer(30);
			// Bidding continues; if the next bidder is the local seat, its prompt reopens after a
			// 3 delay.
			if (LandlordTable.currentSeat == 1) {
				LandlordTable.bidPending = true;
				LandlordTable.bidDelay = 3;
			}

			table.refreshMenu();
		}

	}

	public void handleBid(byte nextSeat, byte seat, int baseScore, boolean grabbed, byte action) {
  		table.setBaseScore(baseScore);
		// Doubling needs bidAllowed already true, and bidAllowed becomes true only after a grab.
		// With stakeMultiplier 1, the first grab leaves it at 1 and the second grab makes it 2.
		if (grabbed && table.bidAllowed) {
			table.stakeMultiplier *= 2;
			table.showBidEffect(2, seat);
		}

		// The effect is shown with bidAllowed as it was before this grab updates it.
		table.showGrabEffect(table.bidAllowed, seat, grabbed);
		if (!table.bidAllowed) {
			table.bidAllowed = grabbed;
		}
		// Action 1 means the local seat may respond. canPlay checks it against baseScore, and a
		// failed check shows a status message and closes both prompts.
		if (action == 1) {
			if (table.canPlay(baseScore)) {
				// A prompt opens only when no seat is pending and the local seat state is 0 or 2.
				// bidPending is used before any grab and passFlag after one.
				if (table.pendingSeat == -1 && (table.seatStates[1] == 0 || table.seatStates[1] == 2)) {
					table.resetTimer(20);
					if (!table.bidAllowed){
		  				LandlordTable.bidPending = true;
					}
					else{
		  				LandlordTable.passFlag = true;
					}

					table.refreshMenu();
				} else {
					table.applyState(false);
	 				LandlordTable.bidPending = false;
	  				LandlordTable.passFlag = false;
					table.refreshMenu();
				}
			} else {
				table.setStatus("您目前的欢乐豆不足，不能抢地主");
				table.applyState(false);
 				LandlordTable.bidPending = false;
 				LandlordTable.passFlag = false;

				table.refreshMenu();
			}
		} else if (action != -1) {
			table.resetTimer(20);
		}

		// seat is used here as given, without seatOffset: 2 marks a grab and 1 a decline.
		if (grabbed) {
			table.seatStates[seat] = 2;
		} else {
			table.seatStates[seat] = 1;
		}

	}
	/**
	 * bottomCards holds card values and needs at least three entries. They become the preview
	 * cards.
	 */
	public void startRound(byte dealerSeat, byte[] bottomCards) {
		SoundPlayer.playMusic("/start.mid", 1, true);
		LandlordTable.newGame = false;
		LandlordTable.dealerSeat = dealerSeat;
		for (byte i = 0; i < 3; i++) {
			LandlordTable.previewCards[i] = new Card(bottomCards[i]);
			// When the dealer is dealerId, the same three Card objects are shared by previewCards
			// and the local hand.
			if (LandlordTable.dealerSeat == LandlordTable.dealerId)
				CardRow.cards.addElement(LandlordTable.previewCards[i]);
			else if (173 == Config.gameType){
				byte seat = LandlordTable.seatOffset(dealerSeat);
				if (table.seatEnabled[seat]){
					if(table.seatHands != null && table.seatHands[seat] != null)
						table.seatHands[seat].addElement(LandlordTable.previewCards[i]);
				}
			}
		}
		// In gameType 173 the dealer's tracked hand is re-sorted after taking the bottom cards,
		// and the hint is shown only for the local dealer.
		if (173 == Config.gameType){
			byte seat = LandlordTable.seatOffset(dealerSeat);
			if (table.seatEnabled[seat]){
				if(table.seatHands != null && table.seatHands[seat] != null)
					table.seatHands[seat] = HandScorer.sortCards(table.seatHands[seat]);
			}
			if (LandlordTable.dealerSeat == LandlordTable.dealerId){
				if (!table.hintShown){
					table.showHintIfNeeded();
				}
			}else 
				table.hideHint();
		}
		LandlordTable.currentSeat = LandlordTable.seatOffset(LandlordTable.dealerSeat);
		boolean hasMove = true;
		// In gameType 69, a local dealer is sorted, made leader and run through the solver;
		// canFollow and the timer length follow whether any move exists.
		if (LandlordTable.currentSeat == 1
				&& 69 == Config.gameType) {
			CardRow.cards = HandScorer.sortCards(CardRow.cards);
			LandlordTable.isLeader = true;
			CardRow.resetSolver();
			hasMove = CardRow.hasMoves();
			if (hasMove) {
				LandlordTable.canFollow = true;
			} else {
				LandlordTable.canFollow = false;
			}
		}

		// The dealer holds the 17 dealt cards plus the 3 bottom cards.
		LandlordTable.cardCounts[LandlordTable.seatOffset(LandlordTable.dealerSeat)] = 20;
		if (69 == Config.gameType){
			table.resetTimer(hasMove ? 30 : 20);
		}
		LandlordTable.tableSynced = true;
		phase = 2;
		if (69 == Config.gameType){
			table.startGame();
			table.refreshMenu();
		}
		else{
			table.refreshCardImages();
			CardRow.cards = HandScorer.sortCards(CardRow.cards);
		}
	}

	public void playCards(byte nextSeat, byte playerSeat, byte[] played, int round,
			int score, byte flag) {
		// Plays that arrive while the table is not playing are dropped without any state change.
		if (!table.isPlaying()) {
			return;
		}
		LandlordTable.currentSeat = LandlordTable.seatOffset(nextSeat);
		byte playSeat = LandlordTable.seatOffset(playerSeat);
 		// Both values are raw server seats here, so changeCount counts the dealer's plays.
 		if (playerSeat == LandlordTable.dealerSeat) {
			LandlordTable.changeCount++;
 		}
		LandlordTable.canFollow = true;
		if (score != -1) {
			LandlordTable.lastScore = score;
		}
		int count = played != null ? played.length : 0;
		if (playSeat == 1) {
			// When the local seat led the last trick and play returns to seat 1 or 0, its table
			// area is emptied first, so those cards are not put back into the hand below.
			if (LandlordTable.lastPlayedSeat == 1
					&& LandlordTable.isLeader
					&& (LandlordTable.currentSeat == 1 || LandlordTable.currentSeat == 0)) {
				LandlordTable.playedCards[1].removeAllElements();
			}
			// The cards on this seat's table area go back into the hand. Then one card leaves the hand and
			// the selection per played value, so a repeated value removes one copy each time.
			for (int i = 0; i < LandlordTable.playedCards[1].size(); i++) {
				CardRow.cards
						.addElement((Card) LandlordTable.playedCards[1]
								.elementAt(i));
			}
			for (int i = 0; i < count; i++) {
				for (int j = 0; j < CardRow.cards.size(); j++) {
					// Matching is by value only, so any hand card with the played value is
					// removed, not a particular Card object.
					Card card = new Card(played[i]);
					if (card.value == ((Card) CardRow.cards
							.elementAt(j)).value) {
						CardRow.selectedCards.removeElement(CardRow.cards.elementAt(j));
						CardRow.cards.removeElementAt(j);
						break;
					}
				}
			}
			CardRow.cards = HandScorer.sortCards(CardRow.cards);
		}

		// A non-empty play replaces the seat's table area and lowers its count: 17 cards minus a
		// 5-card play leaves 12.
		if (count > 0) {
			LandlordTable.lastPlayedSeat = playSeat;
			LandlordTable.cardCounts[playSeat] -= count;
			LandlordTable.playedCards[playSeat].removeAllElements();
			for (int i = 0; i < count; i++) {
				LandlordTable.playedCards[playSeat].addElement(new Card(played[i]));
			}
			if (playSeat != 1) {
				// A score of -1 means the server sent none, so it is computed from the played
				// cards. The listed score codes then pick the plane or bomb effect.
				if (score == -1) {
 					score = HandScorer.scoreHand(LandlordTable.playedCards[LandlordTable.lastPlayedSeat]);
 					LandlordTable.lastScore = score;
				}
				switch (score) {
				case 32:
				case 256:
				case 512:
					table.playPlaneEffect();
					SoundPlayer.playMusic("/fly.mid", 1, true);
					break;
				case 67108864:
				case 2097152:
					table.playBombEffect();
					SoundPlayer.playMusic("/bomb.wav", 1, true);
					MainApp.getInstance().getDisplay().vibrate(200);
					// In gameMode 1 a bomb doubles both the base score and tableScore.
					if (1 == LandlordTable.gameMode) {
						table.setBaseScore(
								table.baseScore * 2);
						table.tableScore *= 2;
					}
					break;

				}

			}
			// When the seat's count reaches 0 the method returns here, so timers, labels, leader
			// state, the round number and handGroups are not updated for this last play.
			if (LandlordTable.cardCounts[playSeat] <= 0) {
				if (playSeat == 1) {
					CardRow.cards.removeAllElements();
				}
				return;
			}
 			table.resetTimer(30);
			table.checkSeatCount();
		} else {
			// An empty play is a pass; the seat shows passLabel and, for other seats, its info
			// label.
			LandlordTable.bidLabels[playSeat] = LandlordTable.passLabel;
			if (playSeat != 1) {
				table.showInfo(table.seatLabels[playSeat]);
			}
			table.resetTimer(30);
			table.checkSeatCount();
		}
		// The next seat's old cards are cleared before it acts, unless it is the seat that just
		// played.
		if (LandlordTable.currentSeat != playSeat) {
			LandlordTable.playedCards[LandlordTable.currentSeat].removeAllElements();
			table.clearLabel(table.seatLabels[LandlordTable.currentSeat]);
			}
		LandlordTable.bidLabels[LandlordTable.currentSeat] = "";
		// The next seat leads only if it made the last play: seat 2 plays, seats 0 and 1 pass, and
		// play returns to seat 2.
		LandlordTable.isLeader = (LandlordTable.lastPlayedSeat == LandlordTable.currentSeat);
		boolean hasMove = true;
		// Without isHuman the local seat acts on its own. A single card while leading is played,
		// and a pass follows when the last play scored 67108864 and the seat is not leading.
		if (LandlordTable.currentSeat == 1
				&& !table.isHuman) {
			table.clearLabel(table.seatLabels[LandlordTable.currentSeat]);
			LandlordTable.playedCards[1].removeAllElements();
			if (CardRow.cards.size() == 1 && LandlordTable.isLeader) {
				table.playOneCard();
				return;
			} else if (HandScorer.scoreHand(
					LandlordTable.playedCards[LandlordTable.lastPlayedSeat]) == 67108864
					&& !LandlordTable.isLeader) {
				table.passTurn();
				return;
			} else {
				CardRow.resetSolver();
				CardRow.prepareSolve(false);
				hasMove = CardRow.hasMoves();
				if (hasMove) {
					LandlordTable.canFollow = true;
				} else {
					LandlordTable.canFollow = false;
				}
				// With exactly one hint, the cursor moves to the hand card whose value matches the
				// solution's last card; the loop keeps the last such match.
				if (CardRow.solver != null && CardRow.solver.getHintCount() == 1) {
					CardPile solution = CardRow.solver
							.firstSolution();
					Card lastCard = (Card) solution.cards.elementAt(solution.cards
							.size() - 1);
					for (int i = 0; i < CardRow.cards.size(); i++) {
						if (((Card) CardRow.cards
								.elementAt(i)).value == lastCard.value) {
							CardRow.cursorIndex = i;
						}
					}
				}
				// The seat passes on its own when it cannot follow, the last play held more cards
				// than the hand, and the hand has 1 to 3 cards.
				if (!LandlordTable.canFollow
						&& LandlordTable.playedCards[LandlordTable.lastPlayedSeat]
								.size() > CardRow.cards.size()
						&& CardRow.cards.size() < 4
						&& CardRow.cards.size() > 0) {
					table.passTurn();
					return;
				}
			}
		}
		if (playSeat == 1) {
			if (count > 0) {
				for (int i = 0; i < LandlordTable.playedCards[1].size(); i++) {
					if (!table.isHuman || table.isHuman) {
						for (int j = 0; j < CardRow.cards.size(); j++) {
							if (((Card) LandlordTable.playedCards[1]
									.elementAt(i)).value == ((Card) CardRow.cards
									.elementAt(j)).value) {
								CardRow.cards.removeElementAt(j);
								break;
							}
						}
					} else if (CardRow.cards.size() > 0)
						CardRow.cards.removeElementAt(0);
				}
			} else {
				// A local pass drops any selection still held.
				CardRow.deselectAll();
			}
			HandScorer.resetGroups();
		}
		if (count > 0) {
			// The round number is taken only from real plays, never from passes.
			LandlordTable.roundNo = round;
		}
		// Next seat 0 gets no new timer unless isHuman. Otherwise the timer is 30, or 10 when the
		// solver found no move.
		if (LandlordTable.currentSeat != 0 || table.isHuman) {
			table.resetTimer(hasMove ? 30 : 10);
		}
		// Spacing widens by 2 per play once the hand has 10 cards or fewer, and stops at 14: 10
		// becomes 12, then 14.
		if (CardRow.cards != null && CardRow.cards.size() <= 10
				&& CardRow.cardSpacing < 14) {
			CardRow.cardSpacing += 2;
		}
		table.refreshMenu();
		{
		byte seatIndex = LandlordTable.seatOffset(playerSeat);
		if (count > 0) {
			for (int i = 0; i < played.length; i++) {
				rules.handGroups[seatIndex].addElement(new Card(played[i]));
			}
		}
		// In gameType 173, each played value removes one matching card from another seat's tracked
		// hand; values are compared to the raw played bytes.
		if (173 == Config.gameType){
			if (seatIndex != 1 && table.seatEnabled[seatIndex] && played != null){
				if(table.seatHands != null && table.seatHands[seatIndex] != null){
					for (int i = 0; i < played.length; i++) {
						for (int j = 0; j < table.seatHands[seatIndex].size(); j++) {
							Card card = (Card)table.seatHands[seatIndex].elementAt(j);
							if (card.value == played[i]){
								table.seatHands[seatIndex].removeElement(card);
								break;
							}
						}
					}
				}
			}
		}
		}
	}

	public void onTableSync(Vector[] hands, int[] scores) {
		try
		{
			// Blocks the calling thread for 1.5 seconds; an interruption is ignored and the sync
			// continues.
			Thread.sleep(1500);
		}
		catch(Exception e)
		{
			
		}
  
		LandlordTable.syncState = 1;
		LandlordTable.hasDealt = true;
		// A null hands array syncs no seats. Each element is an Integer card value, rebuilt into
		// seat order via seatOffset.
		int count = hands != null ? hands.length : 0;
		// The three per-seat vectors are created when absent and emptied when present, so an
		// earlier sync is replaced.
		if (LandlordTable.handCards == null) {
			LandlordTable.handCards = new Vector[3];
		}
		for (int i = 0; i < count; i++) {
 			int size = hands[i] != null ? hands[i].size() : 0;
			byte seat = LandlordTable.seatOffset((byte) i);
			if (LandlordTable.handCards[seat] != null) {
				LandlordTable.handCards[seat].removeAllElements();
			} else {
				LandlordTable.handCards[seat] = new Vector();
			}
			for (int j = 0; j < size; j++) {
				LandlordTable.handCards[seat]
						.addElement(new Card((byte) ((Integer) hands[i].elementAt(j)).intValue()));
			}
		}
  		for (int i = 0; i < LandlordTable.handCards.length; i++) {
			LandlordTable.handCards[i] = HandScorer.sortCards(LandlordTable.handCards[i]);
		}
		table.applyState(scores);
		if (table != null) {
			// A new DelayedTimer owned by the table is started with 3000 and 1 before tableReady
			// is set.
			table.delayTimer = new DelayedTimer();
  			table.delayTimer.setOwner(table);
 			table.delayTimer.startTimer(3000, 1);
			LandlordTable.tableReady = true;
		} else {
			table.resetGame();
		}
	}
  
	public void restoreHands(Vector[] hands, int[] scores, int[] extra, int baseScore ) {
		// hands, each of its rows and seatHands for every offset seat must be non-null.
		table.setBaseScore(baseScore);

		// Rows are indexed through seatOffset, like every other per-seat array. Each entry is a
		// Byte.
		for (byte i = 0; i < hands.length; i++) {
 			int size = hands[i].size();
			final byte seat = LandlordTable.seatOffset(i);
			table.seatHands[seat].removeAllElements();
  			for (byte j = 0; j < size; j++) {
				byte value = ((Byte) hands[i].elementAt(j)).byteValue();
 				// Only values 1 through 54 become cards; any other value is skipped.
 				if (value > 0 && value < 55) {
					table.seatHands[seat]
						.addElement(
							table
  							.getCard(value));
				}
			}
  			table.seatHands[seat] = HandScorer.sortCards(table.seatHands[seat]);
 		}
 		table.applyScores(scores);

	}

	public void onConnected(boolean connected) {

	}

	public void restoreGame(byte mode, byte dealer, byte seat,
			byte bid, int round, byte[] preview, byte[] counts,
			byte[] handData, Vector[] playedData, byte extra, byte timeout,
			byte[] flags) {
		try {
			// A null table or a negative mode returns before anything is cleared.
			if (table == null) {
				return;
			}
			if (mode < 0) {
				return;
			}
			// Round state and timers are cleared first, so the snapshot below rebuilds state from
			// scratch.
			table.clearRoundState();
			table.clearTimers();

			// flags must be non-null; any exception ends the restore in the catch below. Each seat
			// whose flag is 0 has its slot state set to 4.
			for (int i = 0; i < flags.length; i++) {
				LandlordTable.seatFlags[i] = flags[i];
				ItemSlot2 slot = table.findSeat((short) i, -1L);

				if (flags[i] == 0 && slot != null) {
					slot.state = 4;
				}

			}
			table.applyState((byte) 4);
			LandlordTable.dealerSeat = dealer;
			// Mode 1 in gameType 69 restores with no dealer, so the bottom cards belong to nobody
			// yet.
			if (mode == 1
					&& 69 == Config.gameType) {
				LandlordTable.dealerSeat = 4;
			}
			// In gameType 69, any empty seat gets a default ItemSlot2 with icon 0 and its index,
			// placed on the table.
			if (69 == Config.gameType){
				if (table.seats != null) {
					for (short i = 0; i < table.seats.length; i++) {
						if (table.seats[i] == null) {
							table.seats[i] = new ItemSlot2();
							table.seats[i].nickname = "QQ";
							table.seats[i].setIcon((short) 0);
							table.seats[i].seatIndex = i;
							table.placeSeat(table
									.seats[i]);
						}
					}
				}
			}

			LandlordTable.currentSeat = LandlordTable.seatOffset(seat);
			LandlordTable.highestBid = bid;
			LandlordTable.roundNo = round;
			int previewCount = preview != null ? preview.length : 0;

			// More than three preview values are not copied: all three preview cards become Card
			// 0x3a. Three or fewer are copied as given.
			if (previewCount > 3) {
				for (int i = 0; i < 3; i++) {
					LandlordTable.previewCards[i] = new Card(
							(byte) 0x3a);
				}
			} else
				for (int i = 0; i < previewCount; i++) {
					LandlordTable.previewCards[i] = new Card(preview[i]);
				}
			int countLength = counts != null ? counts.length : 0;
			for (int i = 0; i < countLength; i++) {
				LandlordTable.cardCounts[LandlordTable.seatOffset((byte) i)] = counts[i];
			}
			int handLength = handData == null ? 0 : handData.length;
			Vector hand = new Vector();
			// cardCounts must already be restored, because only the first cardCounts[1] values are
			// kept: 20 values with a count of 17 give a 17-card hand.
			for (int i = 0; i < handLength; i++) {
				if (i < LandlordTable.cardCounts[1]) {
					hand.addElement(new Card(handData[i]));
				}
 			}
			int playedLength = playedData == null ? 0 : playedData.length;
			byte[] playedSizes = new byte[3];

			// playedSizes records each seat's table-area size before the current seat's area may
			// be cleared below.
			for (int i = 0; i < playedLength; i++) {
				playedSizes[LandlordTable.seatOffset((byte) i)] = (byte) (playedData[i] != null ? playedData[i]
						.size()
						: 0);
			}
			if (LandlordTable.playedCards == null) {
				LandlordTable.playedCards = new Vector[3];
			}
			for (int i = 0; i < playedLength; i++) {
				byte seatIndex = LandlordTable.seatOffset((byte) i);
				if (playedData[i] != null) {
					if (LandlordTable.playedCards[seatIndex] != null) {
						LandlordTable.playedCards[seatIndex].removeAllElements();
					} else {
						LandlordTable.playedCards[seatIndex] = new Vector();
					}
					int size = playedData[i].size();
 					for (int j = 0; j < size; j++) {
  						// In gameType 69 the played elements are Integer; otherwise they are Byte.
  						LandlordTable.playedCards[seatIndex]
						.addElement(new Card((byte) (69 == Config.gameType ? ((Integer) playedData[i]
										.elementAt(j)).intValue(): ((Byte) playedData[i]
										.elementAt(j)).byteValue())));
  					}
				}
 			}
 			// Read as (mode 1 and gameType 69) or (mode 2 and gameType 173): the snapshot is still
 			// bidding, so maxBid resumes from highestBid and the preview is reset.
 			if (mode == 1 && 69 == Config.gameType || mode == 2 && 173 == Config.gameType ) {
				LandlordTable.maxBid = (byte) LandlordTable.highestBid;
				if (LandlordTable.currentSeat == 1) {
					LandlordTable.bidPending = true;
					LandlordTable.bidDelay = 3;
				}
				for (int i = 0; i < 3; i++) {
					LandlordTable.previewCards[i] = new Card((byte) 0x37);
				}
				phase = 1;
				table.checkAllReady();
			} else if (69 == Config.gameType || mode == 4){
				LandlordTable.tableSynced = true;
				phase = 2;
				LandlordTable.isLeader = false;
				if (LandlordTable.currentSeat == 1) {
					if (playedSizes[0] == 0 && playedSizes[2] == 0) {
						LandlordTable.isLeader = true;
					} else if (playedSizes[2] > 0) {
 						LandlordTable.lastPlayedSeat = 2;
 					} else if (playedSizes[0] > 0) {
 						LandlordTable.lastPlayedSeat = 0;
 					}
					LandlordTable.playedCards[1].removeAllElements();
 					HandScorer.resetGroups();
 				} else if (LandlordTable.currentSeat == 0) {
					if (playedSizes[1] > 0) {
 						LandlordTable.isLeader = true;
						LandlordTable.lastPlayedSeat = 1;
					} else if (playedSizes[2] > 0) {
						LandlordTable.lastPlayedSeat = 2;
					}
					if (LandlordTable.playedCards[0].size() > 0) {
						LandlordTable.playedCards[0].removeAllElements();
					}
 				} else if (LandlordTable.currentSeat == 2) {
					if (playedSizes[1] > 0 && playedSizes[0] == 0) {
 						LandlordTable.isLeader = true;
 						LandlordTable.lastPlayedSeat = 1;
 					} else if (playedSizes[0] > 0)
						LandlordTable.lastPlayedSeat = 0;
					if (LandlordTable.playedCards[2].size() > 0) {
						LandlordTable.playedCards[2].removeAllElements();
					}
 				}
  				// The dealer's played plus remaining cards is below its starting 20 once it has
  				// played. Then every other empty area except the current seat's shows passLabel;
  				// for example 3 played and 15 left gives 18.
  				int dCount = playedSizes[LandlordTable.seatOffset(LandlordTable.dealerSeat)] + LandlordTable.cardCounts[LandlordTable.seatOffset(LandlordTable.dealerSeat)];
				if (dCount < 20) {
					for (int i = 0; i < 3; i++) {
						if (playedSizes[i] != 0 || i == LandlordTable.currentSeat)
  							continue;
  						LandlordTable.bidLabels[i] = LandlordTable.passLabel;
 					}
				}
				table.startGame();
			}
			// The local hand replaces CardRow.cards only when its count is positive; otherwise the
			// previous hand stays.
			if (LandlordTable.cardCounts[1] > 0) {
				CardRow.cards = HandScorer.sortCards(hand);
			}
			table.resetTimer(timeout);
			table.refreshMenu();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
