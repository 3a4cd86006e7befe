/*
 * Lays out, draws and drives seat 1's hand at a three-seat card table. layout() derives card and
 * glyph sizes from the shared LandlordTable's sprite sheets, and it must run before painting or
 * input, since both read rowCapacity and the card sizes. The hand and the current pick live in the
 * static cards and selectedCards vectors, so static helpers such as setSelected and autoSelectHint
 * act on the same hand that paintCards draws. Key and pointer input move cursorIndex and toggle
 * selection. Selection changes can call into Solver and HandScorer to complete or replace a pick
 * so it answers the cards last played by seat 2 or, failing that, by seat 0.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CardRow {
	public static int seatOffsetsX[] = { 118, 120, 38 }; 
	public static int seatOffsetsY[] = { 43, 156, 43 }; 
	/**
	 * Index 0 is a narrow row width and index 1 is the hand row. layout replaces index 1 with the
	 * screen width less a margin of a sixtieth of it on each side, and rowCapacity is derived from
	 * both.
	 */
	public static int rowWidths[] = { 80, 224 }; 
	public static int sideOffsets[] = { 94, 38 }; 
	public static int rowLeft = 35; 
	public static int rowTop = 222; 
	public static int cardWidth, cardHeight; 
	public static int smallCardWidth, smallCardHeight; 
	public static int cardSpacing; 
	public static int defaultSpacing = 12; 
	public static int rowHeight; 
	public static int arrowSize[]; 
	public static int suitSize[]; 
	public static int cursorSize[]; 
	public static int rankSize[]; 
	public static int rankOffsetX = 2, rankOffsetY = 3; 
	public static int suitOffsetX = 2, suitOffsetY = 14; 
	/**
	 * Index into cards of the highlighted card. paintCards pulls it back to the last card when it
	 * is out of range, which gives -1 for an empty hand.
	 */
	public static int cursorIndex = 0;
	public static LandlordTable game; 
	/**
	 * Shared by every instance and static method. selectedCards holds the same Card objects as
	 * cards, and the selection helpers keep each card's selected flag in step with its membership.
	 */
	public static Vector cards, selectedCards; 
	/**
	 * How many overlapping cards fit in each row. It stays null until layout runs, and paintCards
	 * draws nothing while it is null.
	 */
	public static int rowCapacity[]; 
	static Solver solver = null;
	/**
	 * Pixels a selected card is drawn raised by; layout sets it to a fifth of the card height.
	 */
	public int liftHeight; 

	/**
	 * Replaces the static hand, selection, table and solver, so building a second CardRow discards
	 * the first one's hand.
	 */
	public CardRow(LandlordTable landlord) {
		cards = new Vector(); 
		selectedCards = new Vector(); 
		game = landlord;
		solver = new Solver(); 
	}

	/**
	 * Each sprite sheet holds a fixed grid: the table and small-card sheets are four faces across,
	 * the suit sheet holds four glyphs, and the rank sheet is thirteen columns by two rows.
	 * rankSize and suitSize must be set before rowHeight is computed.
	 */
	public void layout() {
		if (game.tableImage != null && game.smallCardImage != null) {
			cardWidth = game.tableImage.getWidth() / 4;
			cardHeight = game.tableImage.getHeight();
			smallCardWidth = game.smallCardImage.getWidth() / 4;
			smallCardHeight = game.smallCardImage.getHeight();
		}
		if (game.suitImage != null) {
			suitSize = new int[2];
			suitSize[0] = game.suitImage.getWidth() / 4;
			suitSize[1] = game.suitImage.getHeight();
		}
		if (game.rankImage != null) {
			rankSize = new int[2];
			rankSize[0] = game.rankImage.getWidth() / 13;
			rankSize[1] = game.rankImage.getHeight() / 2;
		}
		if (game.cursorImage != null && game.arrowImage != null) {
			cursorSize = new int[2];
			cursorSize[0] = game.cursorImage.getWidth();
			cursorSize[1] = game.cursorImage.getHeight();
			arrowSize = new int[2];
			arrowSize[0] = game.arrowImage.getWidth();
			arrowSize[1] = game.arrowImage.getHeight();
		}
		// The drop to the second line is the rank and suit glyph stack plus margins; screens
		// shorter than 320 use a fixed 13 pixels instead.
		rowHeight = rankOffsetY + rankSize[1] + suitSize[1] + 2;
		if (game.getScreenHeight() < 320) {
			rowHeight = 13;
		}
		cardSpacing = 12;
		// Example: a 240-pixel screen gives 240 - 2*4 = 232.
		rowWidths[1] = game.getScreenWidth() - 2 * (game.getScreenWidth() / 60);
		rowCapacity = new int[2];
		// Cards overlap by cardSpacing, so n cards need (n-1)*spacing+cardWidth pixels, and
		// solving for n gives the capacity. Example: width 232, card width 40 and spacing 12 give
		// (232-40)/12+1 = 17.
		rowCapacity[0] = (rowWidths[0] - cardWidth) / cardSpacing + 1;
		rowCapacity[1] = (rowWidths[1] - cardWidth) / cardSpacing + 1;
		rowLeft = 0;
		liftHeight = cardHeight / 5;
	}

	public void clearCards() {
		cards.removeAllElements();
		selectedCards.removeAllElements();
	}

	/**
	 * A hand of at most rowCapacity[1] cards is drawn centred on the lower line
	 * (rowTop+rowHeight). A longer hand puts its first rowCapacity[1] cards on the upper line and
	 * wraps the rest to the lower one, both starting 6 pixels right of rowLeft. Each card's drawn
	 * x and y are stored on the card, and selected cards are lifted by liftHeight.
	 */
	public void paintCards(Graphics g) {
		if (rowCapacity == null)
			return;
		// a hand that fits in one row is centred
		int start = 0;
		if (cards.size() <= rowCapacity[1])
			start = rowWidth(cards.size(), cardSpacing, true);
		if (cursorIndex < 0 || cursorIndex >= cards.size())
			cursorIndex = cards.size() - 1;
		for (int i = 0; i < cards.size(); i++) {
			Card c = (Card) cards.elementAt(i);
			c.x = start > 0 ? i * cardSpacing + (game.viewWidth - start) / 2 : rowLeft + (i - (i >= rowCapacity[1] ? rowCapacity[1] : 0)) * cardSpacing
					+ 6;

			c.y = rowTop + ((start == 0 && i < rowCapacity[1]) ? 0 : rowHeight)
					- (c.selected ? liftHeight : 0);
			paintFullCard(g, c.value, c.x, c.y);
			if (!game.inputLocked && cursorIndex == i) {

				// Anchors 20 and 33 equal the Graphics constants TOP|LEFT and HCENTER|BOTTOM, so
				// the arrow is centred half a spacing into the card.
				TextUtil.drawAligned(game.cursorImage, c.x, c.y, 0, 0, cursorSize[0], cursorSize[1], 20, g);
				TextUtil.drawAligned(game.arrowImage, c.x + (cardSpacing >> 1), c.y + 4, 0, 0, arrowSize[0], arrowSize[1], 33,
						g);
			}
		}
	}

	/**
	 * Seat 0's cards are drawn at the right screen edge and seat 2's at the left, both starting at
	 * sideCardsY. Cards go in groups of three shifted 10 pixels apart, and each full group moves
	 * the next one 13 pixels down. Example: seven cards give vertical offsets 0,0,0,13,13,13,26.
	 */
	public void paintSideStacks(Graphics g) {
		int rowOffset;
		if (game.seatEnabled[0]) {
			rowOffset = 0;
			int baseY = game.sideCardsY;
			if (game.seatHands != null && game.seatHands[0] != null) {
				for (int i = 0; i < game.seatHands[0].size(); i++) {
					Card card = (Card) game.seatHands[0].elementAt(i);
					if (card != null)
						if (i % 3 == 0)
							paintSmallCard(g, card.value, game.getScreenWidth() - smallCardWidth - 20, baseY
									+ rowOffset);
						else if (i % 3 == 1)
							paintSmallCard(g, card.value, game.getScreenWidth() - smallCardWidth - 10, baseY
									+ rowOffset);
						else {
							paintSmallCard(g, card.value, game.getScreenWidth() - smallCardWidth, baseY
									+ rowOffset);
							rowOffset += 13;
						}
				}
			}
		}
		if (game.seatEnabled[2]) {
			rowOffset = 0;
			int baseY = game.sideCardsY;
			if (game.seatHands != null && game.seatHands[2] != null) {
				for (int i = 0; i < game.seatHands[2].size(); i++) {
					Card card = (Card) game.seatHands[2].elementAt(i);
					if (card != null) {
						if (i % 3 == 0)
							paintSmallCard(g, card.value, 0, baseY + rowOffset);
						else if (i % 3 == 1)
							paintSmallCard(g, card.value, 10, baseY + rowOffset);
						else {
							paintSmallCard(g, card.value, 20, baseY + rowOffset);
							rowOffset += 13;
						}
					}
				}
			}
		}
	}

	public void paintGrid(Graphics g, Vector c, int x, int y, int columns,
			int stepX, int stepY, Image image) {
		if (c.size() <= 0)
			return;
		Card card = null;
		for (int i = 0; i < c.size(); i++) {
			card = (Card) c.elementAt(i);
			// Each card's drawn position is stored in x and y. columns must be above zero.
			card.x = x + i % columns * stepX;
			card.y = y + i / columns * stepY;
			paintCard(g, card.value, card.x, card.y, image);
		}
	}

	/**
	 * Works like paintGrid, but lines are rowHeight-3 apart and small chooses the face size; a
	 * null or empty vector draws nothing.
	 */
	public void paintRow(Graphics g, Vector c, int x, int y, int columns,
			int stepX, boolean small) {
		if (c == null || c.size() <= 0)
			return;
		Card card = null;
		for (int i = 0; i < c.size(); i++) {
			card = (Card) c.elementAt(i);
			card.x = x + i % columns * stepX;
			card.y = y + i / columns * (rowHeight - 3);
			if (small)
				paintSmallCard(g, card.value, card.x, card.y);
			else
				paintFullCard(g, card.value, card.x, card.y);
		}
	}

	/**
	 * The sheet is four faces wide. Values up to 52 draw face column 3 as a background, then
	 * overlay the rank glyph and the suit glyph. The rank glyph comes from column rank-1, in glyph
	 * row 0 for even suits and row 1 for odd ones; the suit glyph comes from column suit-1.
	 * Example: value 53 draws column 0 and 54 draws column 1.
	 */
	public void paintCard(Graphics g, int value, int x, int y, Image image) {
		if (value > 52) {
			// values above 52 are special faces taken straight from the sheet
			TextUtil.drawAligned(image, x, y, (value - 53) * image.getWidth() / 4, 0,
					image.getWidth() / 4, image.getHeight(), 20, g);
		} else {
			TextUtil.drawAligned(image, x, y, 3 * image.getWidth() / 4, 0, image.getWidth() / 4,
					image.getHeight(), 20, g);
			Card c = new Card((byte) value);
			int rankIndex = c.rank - 1;
			int colorRow = c.suit % 2 == 0 ? 0 : 1;

			TextUtil.drawAligned(game.rankImage, x + rankOffsetX, y + rankOffsetY, rankIndex
					* rankSize[0], colorRow * rankSize[1], rankSize[0],
					rankSize[1], 20, g);

			TextUtil.drawAligned(game.suitImage, x + suitOffsetX, y + suitOffsetY, (c.suit - 1)
					* suitSize[0], 0, suitSize[0], suitSize[1], 20, g);
		}
	}

	/**
	 * Draws nothing until the table and its image exist.
	 */
	public void paintFullCard(Graphics g, int value, int x, int y) {
		if (game != null && game.tableImage != null)
			paintCard(g, value, x, y, game.tableImage);
	}

	public void paintSmallCard(Graphics g, int value, int x, int y) {
		if (game != null && game.smallCardImage != null)
			paintCard(g, value, x, y, game.smallCardImage);
	}

	/**
	 * Game actions 1, 6, 2, 5 and 8 are the Canvas UP, DOWN, LEFT, RIGHT and FIRE. Keys 50, 56,
	 * 52, 54, 53, 49 and 51 are KEY_NUM2, 8, 4, 6, 5, 1 and 3. Nothing is handled while the table
	 * locks input.
	 */
	public void handleKey(int action, int key) {

		if (game.inputLocked)
			return;

		if (action == 1 || action == 6 || key == 50 || key == 56) {
			// Only a hand spanning two rows can move vertically. The row index
			// cursorIndex/rowCapacity[1] maps 0 to 1 and 1 to 0. Example: with capacity 17, index
			// 3 goes to 20 and 20 goes back to 3, clamped to the last card when the lower row is
			// shorter.
			if (rowCapacity[1] < cards.size()) {
				// jump to the same column in the other row
				cursorIndex = cursorIndex % rowCapacity[1] + rowCapacity[1]
						* ((cursorIndex / rowCapacity[1]) - 1 > 0 ? (cursorIndex / rowCapacity[1]) - 1 : 1
								- (cursorIndex / rowCapacity[1]));
				if (cursorIndex > cards.size() - 1)
					cursorIndex = cards.size() - 1;
			}
		} else if (action == 2 || key == 52) {
			// Left and right wrap around the ends of the hand.
			if (cursorIndex > 0)
				cursorIndex--;
			else
				cursorIndex = cards.size() - 1;
		} else if (action == 5 || key == 54) {
			if (cursorIndex < cards.size() - 1)
				cursorIndex++;
			else
				cursorIndex = 0;
		} else if (action == 8 || key == 53) {
			// Select works in order. When hasMoves reports no answer, seat 1 passes. With a single
			// hint, a pick that doesn't match it is cleared. A leader whose whole hand is playable
			// gets it all selected on the first press. Otherwise the cursor card's selection
			// toggles.
			Solver.beginSelection();
			CardPile hand = new CardPile();
			hand.cards = cards;
			// Only while this count is exactly 1 can a press select the whole hand.
			LandlordTable.selectPressCount++;
			if(!hasMoves() && game != null)  
				game.passTurn();
			else
			if (solver != null && solver.getHintCount() == 1
					&& selectedCards != null && selectedCards.size() > 0
					&& !matchesHint(selectedCards))
				deselectAll();
			else if (LandlordTable.isLeader)
				if(Solver.isPlayable(hand) && LandlordTable.selectPressCount == 1)
				{
					selectAll();
				}
				else if (cursorIndex >= 0 && cursorIndex < cards.size())
					setSelected(cursorIndex, !((Card) cards.elementAt(cursorIndex)).selected);
				else;
			else if (cursorIndex >= 0 && cursorIndex < cards.size())
				setSelected(cursorIndex, !((Card) cards.elementAt(cursorIndex)).selected);
		} else
		if(LandlordTable.passKeyEnabled && key == 49 && game != null && LandlordTable.currentSeat == 1 && !LandlordTable.isLeader)
		{
			game.passTurn();
		} else if (key == 51 && game != null && selectedCards.size() > 0
				&& LandlordTable.currentSeat == 1) {
			// A HandScorer score of 99 or 0 refuses the play, as does a focused pass button or no
			// focused button.
			if (HandScorer.scoreHand(selectedCards) == 99 || HandScorer.scoreHand(selectedCards) == 0
					|| game.focusedButton == game.passButton || game.focusedButton == null)
				return;
			game.pressButton(game.playButton, game);
		} else if(!LandlordTable.isLeader && LandlordTable.currentSeat == 1 && action == 16777008)
		{
			// Replaces the pick with the solver's first hint, or passes when there is none.
			refreshSelection();
		} else if (LandlordTable.isLeader && LandlordTable.currentSeat == 1
				&& action == 16777008)
		{
			// This clears the last hand type and rebuilds the hand's sorted tables before recomputing
			// the selection.
			HandScorer.minCount = 0;
			HandScorer.lastHandType = 99;
			HandScorer.needsTableBuild = true;
			HandScorer.maxCount = HandScorer.countRanks(cards);
			deselectAll();
			refreshSelection();
		}
	}

	/**
	 * A tap on a card moves the cursor there and is then handled as a select press (FIRE with
	 * KEY_NUM5). It returns true only when a card was hit.
	 */
	protected boolean handlePointerPress(int x, int y) {
		if (game.inputLocked)
			return false;
		// The accepted band runs from rowTop to the bottom of a lower-line card; taps outside it,
		// or on an empty hand, are ignored.
		if (x < rowLeft || x >= game.viewWidth - rowLeft || y < rowTop + 0
				|| y > (rowTop + rowHeight + cardHeight) || cards.size() <= 0)
			return false;
		int index = cardIndexAt(x, y);
		if (index >= 0) {
			cursorIndex = index;
			handleKey(8, 53);
			return true;
		} else {

			return false;
		}
	}

	/**
	 * Rebuilds the same left edge and lines that paintCards uses, without the selected-card lift,
	 * and tests strictly inside each card, so an edge pixel misses.
	 */
	private int cardIndexAt(int x, int y) {
		int left = cards.size() <= rowCapacity[1] ? (game.viewWidth
				- rowWidth(cards.size(), cardSpacing, true))
				/ 2
				: rowLeft + 6;
		int top = cards.size() <= rowCapacity[1] ? rowTop + rowHeight : rowTop;
		int i;
		// later cards lie on top, so search from the last one; -1 when nothing is hit
		for (i = cards.size() - 1; i >= 0; i--) {
			int cardX = (i - (i >= rowCapacity[1] ? rowCapacity[1] : 0)) * cardSpacing + left;
			int cardY = top + (i >= rowCapacity[1] ? rowHeight : 0);
			if (x > cardX && x < cardX + cardWidth && y > cardY
					&& y < cardY + cardHeight)
				break;
		}

		return i;
	}

	/**
	 * Every card but the last shows cardOverlap pixels, and the last shows its full width.
	 * Example: 10 large cards of width 40 at 12 give 9*12+40 = 148; zero cards give 0.
	 */
	public static int rowWidth(int count, int cardOverlap, boolean large) {
		return count > 0 ? (count - 1) * cardOverlap
				+ (large ? cardWidth : smallCardWidth) : 0;
	}

	/**
	 * This counts the cards in the hand of the given rank.
	 */
	public static int countRank(int rank) {
		int count = 0;
		for (int i = 0; i < cards.size(); i++) {
			Card c = (Card) cards.elementAt(i);
			if (c.rank == rank)
				count++;
		}
		return count;
	}

	/**
	 * Moves the pick out of the hand into seat 1's played pile, replacing what that pile held,
	 * then sorts the pile. The cursor goes to the new last card, which is -1 once the hand is
	 * empty.
	 */
	public void commitSelection() {
		LandlordTable.playedCards[1].removeAllElements();
		for (int i = 0; i < selectedCards.size(); i++) {
			LandlordTable.playedCards[1].addElement(selectedCards.elementAt(i));
			cards.removeElement(selectedCards.elementAt(i));
		}
		cursorIndex = cards.size() - 1;
		selectedCards.removeAllElements();
		LandlordTable.playedCards[1] = HandScorer
				.sortCards(LandlordTable.playedCards[1]);
	}

	public static void deselectAll() {
		for (int i = 0; i < cards.size(); i++) {
			((Card) cards.elementAt(i)).selected = false;
		}
		selectedCards.removeAllElements();
	}

	/**
	 * selectedCards is cleared first, so no card is added twice.
	 */
	public static void selectAll() {
		selectedCards.removeAllElements();
		for (int i = 0; i < cards.size(); i++) {
			Card card = (Card) cards.elementAt(i);
			card.selected = true;
			selectedCards.addElement(card);
		}
	}

	/**
	 * index must be valid; the guard only covers an empty hand. Selecting during seat 1's turn in
	 * phase 2 with trusteeState -1 lets autoSelectHint extend or replace the pick.
	 */
	public static void setSelected(int index, boolean selected) {
		if (cards.size() > 0) {
			((Card) cards.elementAt(index)).selected = selected;
			if (selected)
				selectedCards.addElement(cards.elementAt(index));
			else
				selectedCards.removeElement(cards.elementAt(index));

			if (LandlordTable.currentSeat == 1 && GameHandler.phase == 2
					&& game.trusteeState == -1 && selected)
				autoSelectHint();
		}
	}

	/**
	 * Solver.reset is static; the check only skips it before any CardRow has been built.
	 */
	public static void resetSolver() {
		if (solver != null) {
			Solver.reset();
		}
	}

	// extends a manual pick into a full play that answers the last played cards
	private static void autoSelectHint() {
		if (LandlordTable.currentSeat != 1)
			return;

		int player = 1, prevCount = 0;
		Vector previous = new Vector();

		// The play to answer is seat 2's if it has cards on the table, else seat 0's. With
		// neither, seat 1 leads and previous stays empty with a count of 0.
		if (LandlordTable.playedCards[2].size() > 0)
			player = 2;
		else if (LandlordTable.playedCards[0].size() > 0)
			player = 0;
		else
			player = 1;

		if (player != 1) {
			previous = LandlordTable.playedCards[player];
			prevCount = LandlordTable.playedCards[player].size();
			// This applies when answering a play of fewer than three cards with a pick larger than
			// that play and assistLevel above 0. A complete pick is kept as it is. Otherwise the
			// suggestion for the cursor card replaces the pick, unless the hand holds four or more
			// cards of that rank.
			if (prevCount < 3)
				if (selectedCards.size() > prevCount
						&& Solver.assistLevel > 0) {
					CardPile pile = new CardPile();
					pile.cards = selectedCards;
					if (Solver.isCompletePlay(pile)) {
						
						return;
					} else {
						if ((pile = Solver
								.suggestFor((Card) cards.elementAt(cursorIndex))) != null
								&& countRank(((Card) cards.elementAt(cursorIndex)).rank) < 4) {
							
							
							deselectAll();
							selectedCards.removeAllElements();

							// Each pass over the hand takes a free card of the current suggested
							// rank and then moves on to the next rank, so suggestions listed in
							// hand order are filled in one pass.
							for (int i = 0; i < pile.size(); i++) {
								for (int j = 0; j < cards.size(); j++) {
									if (pile.rankAt(i) == ((Card) cards
											.elementAt(j)).rank
											&& !((Card) cards.elementAt(j)).selected) {
										selectedCards.addElement((Card) cards
												.elementAt(j));
										((Card) cards.elementAt(j)).selected = true;
										++i;
										if (i == pile.size())
											break;
									}
								}
							}

							// make sure the card under the cursor is part of the suggestion
							if (((Card) cards.elementAt(cursorIndex)).selected == false) {
								for (int i = 0; i < selectedCards.size(); i++) {
									if (((Card) selectedCards.elementAt(i)).rank == ((Card) cards
											.elementAt(cursorIndex)).rank) {
										for (int j = 0; j < cards.size(); j++) {
											if (((Card) cards.elementAt(j)).selected
													&& ((Card) selectedCards
															.elementAt(i)).value == ((Card) cards
															.elementAt(j)).value) {
												// Swaps one selected card of the cursor's rank for
												// the cursor card itself; setting i to the size ends
												// the outer loop.
												selectedCards.removeElementAt(i);
												((Card) cards.elementAt(j)).selected = false;
												selectedCards.addElement(cards
														.elementAt(cursorIndex));
												((Card) cards
														.elementAt(cursorIndex)).selected = true;

												i = selectedCards.size();
												break;
											}
										}
									}
								}
							}

							return;
						}
					}
				}
			// Hands the pick to the Solver with the hand and the play being answered; a lead
			// passes no play.
			Solver.keepPick(selectedCards, cards, cards.size(),
					LandlordTable.playedCards[player],
					LandlordTable.playedCards[player].size());
		} else {
			Solver.keepLeadPick(selectedCards, cards, cards.size());
		}

		// A found hint rebuilds the pick, so cards the player chose survive where they fit. Old
		// picks are unmarked first. Then each rank of the found play reuses a still-unmarked card
		// of that rank from the old pick, or else takes the first unselected hand card of that
		// rank.
		if (solver.findHint(cards, cards.size(), previous, prevCount)) {
			int oldCount = selectedCards.size();
			for (int i = 0; i < oldCount; i++)
				((Card) selectedCards.elementAt(i)).selected = false;

			CardPile found = solver.getFoundPlay();
			int newCount = found.size();
			boolean matchedSelected = false;
			for (int i = 0; i < newCount; i++) {
				int j;
				for (j = 0; j < oldCount; j++) {
					if (found.rankAt(i) == ((Card) selectedCards.elementAt(j)).rank
							&& !((Card) selectedCards.elementAt(j)).selected) {
						((Card) selectedCards.elementAt(j)).selected = true;

						matchedSelected = true;
						break;
					}
				}

				for (int l = 0; l < cards.size(); l++) {
					if (matchedSelected) {
						// The old pick's card is found in the hand by value so that its flag is
						// set there too.
						if (((Card) cards.elementAt(l)).value == ((Card) selectedCards
								.elementAt(j)).value) {
							((Card) cards.elementAt(l)).selected = true;
						}
					} else {
						if (found.rankAt(i) == ((Card) cards.elementAt(l)).rank
								&& !((Card) cards.elementAt(l)).selected) {
							((Card) cards.elementAt(l)).selected = true;
							break;
						}
					}
				}

				matchedSelected = false;
			}

			// Rebuilds selectedCards in hand order from the flags.
			selectedCards.removeAllElements();
			for (int i = 0; i < cards.size(); i++) {
				Card card = (Card) cards.elementAt(i);
				if (card.selected) {
					selectedCards.addElement(card);
				}
			}
		}
	}

	/**
	 * Reports false only when a prepared analysis finds no hint and trusteeState is -1. When no
	 * play is being answered, or when preparation throws, it reports true.
	 */
	public static boolean hasMoves() {
		
		if(!prepareSolve(true)) return true;
		
		if (solver.getHintCount() == 0 && game.trusteeState == -1)
			return false;
		return true;
	}

	/**
	 * When no play is being answered, the leader gets only the last card selected, with the cursor
	 * on it. Otherwise, for each rank in the first hint, the first unselected hand card of that
	 * rank is marked, and the cursor moves to the first marked card. With no hint, the turn is
	 * passed.
	 */
	public void refreshSelection() {
		if (!prepareSolve(true)) {
			if(LandlordTable.isLeader) {
				((Card)cards.elementAt(cards.size()-1)).selected = true;
				Card card = (Card)cards.elementAt(cards.size()-1);
				selectedCards.removeAllElements();
				selectedCards.addElement(card);
				cursorIndex = cards.size()-1;
			}
			return;
		}
		
		selectedCards.removeAllElements();
		for (int i = 0; i < cards.size(); i++) {
			((Card) cards.elementAt(i)).selected = false;
		}

		
		if (solver.getHintCount() == 0) {
			if (game != null)
				game.passTurn();
			return;
		}

		CardPile hint = solver.getHint();
		Card card = null;

		int selectedCount = 0;
		for (int i = 0; i < hint.size(); i++) {
			for (int j = 0; j < cards.size(); j++) {
				if (hint.rankAt(i) == ((Card) cards.elementAt(j)).rank
						&& !((Card) cards.elementAt(j)).selected) {
					((Card) cards.elementAt(j)).selected = true;
					selectedCount++;
					break;
				}
			}
		}

		for (int i = 0; i < cards.size(); i++) {
			card = (Card) cards.elementAt(i);
			if (card.selected) {
				cursorIndex = i;
				break;
			}
		}
	
		selectedCards.removeAllElements();
		for (int i = 0; i < cards.size(); i++) {
			card = (Card) cards.elementAt(i);
			if (card.selected) {
				selectedCards.addElement(card);
			}
		}
	}

	/**
	 * True only when each selected card's gameRank occurs somewhere in the hint. Counts aren't
	 * compared, so two cards of one rank match a hint holding one. An empty selection gives false.
	 */
	public boolean matchesHint(Vector selection) {
		boolean match = false;
		CardPile hint = solver.getHint();
		for (int i = 0; i < selection.size(); i++) {
			for (int j = 0; j < hint.cards.size(); j++) {
				if (((Card) selection.elementAt(i)).gameRank == ((Card) hint.cards
						.elementAt(j)).gameRank) {
					match = true;
					break;
				} else if (j == hint.cards.size() - 1) {
					match = false;
					return match;
				}
			}
		}
		return match;
	}
	
	/**
	 * Returns false when it isn't seat 1's turn, when neither other seat has cards on the table,
	 * or on an exception. A set Solver.analyzed returns true at once without analysing again.
	 */
	static boolean prepareSolve(boolean setCards)
	{
		try
		{
		if(LandlordTable.currentSeat != 1) return false;
		
		if(LandlordTable.playedCards[2].size() == 0 && LandlordTable.playedCards[0].size() == 0) return false;
		
		if(Solver.analyzed) return true;
		
		
		// Seat 2's play takes priority over seat 0's, as in autoSelectHint.
		int player = -1;
		if(LandlordTable.playedCards[2].size() > 0)
			player = 2;
		else if(LandlordTable.playedCards[0].size() > 0)
			player = 0;
		
		if(player != -1)
		{
			Vector previous = new Vector();
			int prevSize = 0;
			previous = LandlordTable.playedCards[player];
			prevSize = LandlordTable.playedCards[player].size();
			solver.analyze(cards, cards.size(), previous, prevSize);
			Solver.analyzed = true;
			return true;
		}
		}
		catch(Exception e)
		{
		e.printStackTrace();	
		}
		return false;
	}
}
