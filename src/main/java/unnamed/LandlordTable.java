/*
 * Runs a three-seat card table that plays game type 69 (bidding for 1 to 3 points) or type 173
 * (calling and grabbing the landlord), chosen once in the constructor from Config.gameType. Server
 * packets enter through handleRequest, PacketDecoder turns them into the PacketHandler callbacks,
 * and most callbacks pass their data to a GameHandler, which drives the round through the public
 * helpers in the middle of the class. The player acts through soft keys, number keys and pointer
 * presses: dispatchEvent validates bids and plays, and the send methods encode them as command 123
 * in the layout of the current mode. The round state lives in static fields indexed by table
 * position, so both the handler and CardRow read and write it directly, and paintBackground draws
 * the table from it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The three-seat table of game types 69 (bidding) and 173 (grabbing). Its packets go through
 * PacketDecoder to the PacketHandler methods below, which hand them to a GameHandler. The table
 * state is static and indexed by position: 0 right, 1 self, 2 left.
 */
public class LandlordTable extends GameTable implements PacketHandler {

    /**
     * Table position (0 right, 1 self, 2 left) of the seat that acts now; every own-turn check in
     * this class tests it against 1.
     */
    public static byte currentSeat = 0;
    /**
     * Raw seat of the landlord; 4 means none yet, which is why paintBackground tests it against 4
     * before looking for the landlord's position.
     */
    public static byte dealerSeat = 4;
    /**
     * Set to the own raw seat on every packet, so loadHintImage shows the hint row only when the
     * landlord is this seat.
     */
    public static byte dealerId = 0;
    public static byte lastPlayedSeat = 4;
    /**
     * True while this seat leads the trick, which lets it play any valid hand and forbids passing.
     */
    public static boolean isLeader;
    /**
     * True while this seat owes an answer to the bid or call; refreshMenu then offers the bid or
     * call command instead of the play buttons.
     */
    public static boolean bidPending;
    public static boolean newGame;
    /**
     * True while a grab, not a first call, is awaited, which switches the call labels to their
     * grab wording.
     */
    public static boolean passFlag;
    /**
     * When true, refreshMenu focuses the play button rather than the pass button.
     */
    public static boolean canFollow;
    public static boolean hasDealt;
    public static boolean busy;
    public static boolean tableSynced;
    public static boolean tableReady;
    public static int highestBid;
    /**
     * The highest bid so far in type 69; the bid menu disables every score at or below it, and a
     * score chosen at or below it is ignored.
     */
    public static byte maxBid;
    public static int roundNo;
    public static int passCount;
    public static int lockedCount;
    public static int passedCount;
    public static int restartCount;
    public static int bidDelay = 3;
    public static int landlordSet;
    public static int changeCount;
    public static int lastScore;
    /**
     * 1 makes paintBackground show handCards (the hands at the end of a game) in place of the
     * played cards.
     */
    public static int syncState;
    // 0 for type 69, 1 for type 173
    public static int gameMode;
    /**
     * Cards left per position, drawn beside the right and left seats.
     */
    public static int[] cardCounts = new int[3];
    /**
     * The three bottom cards. The constructor fills them with the same placeholder value, and
     * paintBackground draws whatever value each holds.
     */
    public static Card[] previewCards = new Card[3];
    /**
     * The cards each position put down last; the right and left rows are drawn in a five-column
     * grid and the own row above the hand.
     */
    public static Vector[] playedCards = new Vector[]{new Vector(), new Vector(), new Vector()};
    public static Vector[] handCards;
    /**
     * Bid or call wording per position; an empty string hides the label.
     */
    public static String[] bidLabels = new String[]{"", "", ""};
    public static String passLabel = "不出";
    public static byte[] seatFlags = new byte[3];
    public static String contact;
    public static boolean suspended;
    public static boolean replayMode;
    public static boolean passKeyEnabled = true;
    public static int selectPressCount;

    /**
     * Holds the full deck and the working hand; getCard indexes into its deck.
     */
    public HandScorer rules;
    public CardRow cardLayout;
    public boolean isHuman = false;
    /**
     * Per-position state that clearRoundState sets back to 0 on each new deal.
     */
    public byte[] seatStates = new byte[3];
    public int stakeMultiplier = 1;
    public int baseScore;
    public int tableScore;
    public boolean bidAllowed;
    public boolean hintShown;
    public boolean waitingReply;
    public boolean inputLocked;
    public int pendingSeat = -1;
    /**
     * Only positions 0 and 2 are set, from the ownership of item 2.
     */
    public boolean[] seatEnabled = new boolean[3];
    /**
     * Hands of the three positions, emptied on each new deal.
     */
    public Vector[] seatHands = new Vector[]{new Vector(), new Vector(), new Vector()};
    public int sideCardsY;
    /**
     * When this timer fires, dispatchEvent drops it, clears tableReady and resets the game.
     */
    public DelayedTimer delayTimer;
    public Image tableImage;
    public Image smallCardImage;
    public Image suitImage;
    public Image rankImage;
    public Image cursorImage;
    public Image arrowImage;
    public int viewWidth;
    public Widget focusedButton;
    public Widget passButton = new RichTextItem("不出");
    public Widget playButton = new RichTextItem("出牌");
    public DataFile animationPack;
    public Group bidEffect;
    public Group grabEffect;
    public Group bombEffect;
    public Group planeEffect;
    public Widget backScreen;

    private GameHandler handler;
    private Widget bidCmd = new RichTextItem("叫分");
    private Widget[] bidItems = new Widget[]{new RichTextItem("1分"), new RichTextItem("2分"), new RichTextItem("3分"), new RichTextItem("不叫")};
    private Widget grabCmd = new RichTextItem("叫地主");
    private Widget yesItem = new RichTextItem("叫地主");
    private Widget noItem = new RichTextItem("不叫");
    private Widget trackerCmd = new RichTextItem("记牌器");
    private Widget shopCmd = new RichTextItem("商城");
    private DelayedTimer turnTimer;
    private int[] seatScores;
    private int[] finalScores;
    private Widget childScreen;
    private AnimatedSprite bubbleSprite;
    private static int[] bubbleSize = new int[]{120, 36};
    private ShopResponseHandler saveData;

    /**
     * Builds the table for the current game type and loads its image and animation packs. gameMode
     * is set first, since the send methods and the menus read it. The helpers get this table as
     * their owner before layout runs. The six image ids are assigned in order, table first, arrow
     * last. The hand row is then placed above the command bar: rowTop = height - bar height - card
     * height - row height - 2. Chat bubbles get half the screen width.
     */
    public LandlordTable() {
        super(3);
        gameMode = Config.gameType == 173 ? 1 : 0;
        this.setImagePath("/jceLord.pak");
        this.animationPack = DataFile.load("/jceLord_Ani.pak");
        this.rules = new HandScorer(this);
        this.cardLayout = new CardRow(this);
        this.handler = new GameHandler(this);
        final Image[] images = this.loadImages(new int[]{19, 21, 27, 23, 58, 57});
        this.tableImage = images[0];
        this.smallCardImage = images[1];
        this.suitImage = images[2];
        this.rankImage = images[3];
        this.cursorImage = images[4];
        this.arrowImage = images[5];
        this.viewWidth = this.width;
        this.cardLayout.layout();
        CardRow.rowTop = this.height - this.getBarHeight() - CardRow.cardHeight - CardRow.rowHeight - 2;
        this.sideCardsY = 60;
        bubbleSize[0] = this.width / 2;
        this.backgroundColor = 0x1E6432;
        for (int i = 0; i < 3; ++i) {
            // The three bottom-card slots start as the same card object value, ahead of any deal.
            previewCards[i] = new Card((byte) 0x37);
        }
    }

    /**
     * Three seats: the own seat is position 1, the next seat in turn 0 and the one before it 2.
     */
    public static byte seatOffset(final byte seat) {
        // Adding 4 before the final modulo keeps the result non-negative after Java's signed
        // remainder. Example: own seat 0 and seat 2 give (0 - 2) % 3 = -2, then (-2 + 4) % 3 = 2,
        // the left position; own seat 2 and seat 0 give (2 + 4) % 3 = 0, the right position.
        return (byte) (((GameTable.mySeat - seat) % 3 + 4) % 3);
    }

    public boolean handleRequest(final Object o) {
        // Refreshed on every packet, so dealerId always follows the current own seat.
        dealerId = (byte) GameTable.mySeat;
        // The decoder gets 1 for type 173 and 0 for type 69, so it parses the layout of the
        // running game type.
        return new PacketDecoder(this).dispatch((ByteReader) o, (byte) (gameMode == 1 ? 1 : 0));
    }

    public int getScreenWidth() {
        return this.width;
    }

    public int getScreenHeight() {
        return this.height;
    }

    /**
     * The card tracker sends its shop requests through a handler without a shop.
     */
    public ShopResponseHandler getSaveData() {
        // Created lazily and reused, so every tracker request shares one handler.
        if (this.saveData == null) {
            this.saveData = new ShopResponseHandler(null);
        }
        return this.saveData;
    }

    public boolean hasAccess() {
        // Card-tracker access lasts only while ItemInfoCanvas still counts remaining seconds.
        return ItemInfoCanvas.remainingSeconds > 0;
    }

    // ---- the sends (cmd 123); type 69 mirrors category 0, type 173 category 1 ----

    private DataWriter newMessage(final int subtype) {
        // Every message is command 123 with sub-command 10; each message must later go through
        // send, which closes the 173 length field.
        final DataWriter writer = SocketClient.buildPacket((short) 123, (short) 10);
        // Type 173 opens a length field that send closes with endLength; type 69 puts a zero int
        // before the subtype instead.
        if (gameMode == 1) {
            writer.beginLength();
            writer.writeByte(subtype);
        } else {
            writer.writeIntBE(0);
            writer.writeByte(subtype);
        }
        return writer;
    }

    private void send(final DataWriter writer) {
        // Only type 173 opened a length field in newMessage, so only type 173 closes it here.
        if (gameMode == 1) {
            writer.endLength(false);
        }
        MainApp.getGameApp().sendData(writer.toByteArray2());
    }

    /**
     * 69: [52][byte seat][byte score], score 0 is no bid. 173: [52][int seat][int 1 grab, 0 not].
     */
    public void sendBid(final int value) {
        // The value is a score (0 to 3, 0 meaning no bid) in type 69 and 1 or 0 in type 173; type
        // 173 writes its ints little-endian.
        final DataWriter writer = this.newMessage(52);
        if (gameMode == 1) {
            writer.writeIntLE(GameTable.mySeat);
            writer.writeIntLE(value);
        } else {
            writer.writeByte(GameTable.mySeat);
            writer.writeByte(value);
        }
        this.send(writer);
    }

    /**
     * 69: [54][byte seat][byte n][n codes]. 173: [54][int seat][int n][20 bytes, codes first].
     * No cards is a pass.
     */
    public void sendPlay(final Vector cards) {
        final DataWriter writer = this.newMessage(54);
        // A null or empty vector encodes a pass, which is how passTurn sends one.
        final int n = cards == null ? 0 : cards.size();
        if (gameMode == 1) {
            writer.writeIntLE(GameTable.mySeat);
            writer.writeIntLE(n);
            // Type 173 always sends a fixed 20-byte block, with zeros after the real codes: a play
            // of 3 cards sends 3 codes and 17 zero bytes.
            for (int i = 0; i < 20; ++i) {
                writer.writeByte(i < n ? ((Card) cards.elementAt(i)).value : 0);
            }
        } else {
            writer.writeByte(GameTable.mySeat);
            writer.writeByte(n);
            for (int i = 0; i < n; ++i) {
                writer.writeByte(((Card) cards.elementAt(i)).value);
            }
        }
        this.send(writer);
    }

    /**
     * 69: [55][byte 1 on, 0 off]. 173: [55][int 1 on, 0 off].
     */
    public void sendTrustee(final boolean on) {
        // The seat is not sent here, unlike bids and plays.
        final DataWriter writer = this.newMessage(55);
        if (gameMode == 1) {
            writer.writeIntLE(on ? 1 : 0);
        } else {
            writer.writeByte(on ? 1 : 0);
        }
        this.send(writer);
    }

    // ---- PacketHandler: decoded packets go to the GameHandler ----

    public void onStatus(final byte tag) {
        this.handler.onTurnBegin(tag);
    }

    public void onDeal(final byte firstBidder, final byte[] hand) {
        // The old round is cleared before the handler builds the new one, so no cards or labels
        // from the last game remain.
        this.clearRoundState();
        this.handler.resetRound(firstBidder, hand);
    }

    public void onBidResult(final byte bidSeat, final byte score, final boolean decided, final byte nextSeat) {
        this.handler.settleScore(bidSeat, score, decided, nextSeat);
    }

    public void onLandlord(final byte landlordSeat, final byte[] bottomCards) {
        this.handler.startRound(landlordSeat, bottomCards);
    }

    public void onPlay(final byte nextSeat, final byte playerSeat, final byte[] cards, final byte flag) {
        // The round number passed on is one more than the stored roundNo, and the seat is left
        // unset (-1).
        this.handler.playCards(nextSeat, playerSeat, cards, roundNo + 1, -1, flag);
    }

    public void onSnapshot(final byte mode, final byte dealer, final byte seat, final byte bid, final int round, final byte[] preview, final byte[] counts, final byte[] hand, final Vector[] played, final byte extra, final byte timeout, final byte[] flags) {
        this.handler.restoreGame(mode, dealer, seat, bid, round, preview, counts, hand, played, extra, timeout, flags);
    }

    public void onFull(final byte opcode, final byte playerId, final byte timerFlags, final byte displayMode, final byte arraySize, final boolean hasData, final byte[] data, final boolean clear, final byte[] chairs, final Vector[] decks, final byte[] cards) {
        // The clear flag is not passed on to the handler.
        this.handler.applyRoomSettings(opcode, playerId, timerFlags, displayMode, arraySize, hasData, data, chairs, decks, cards);
    }

    public void onReset() {
    }

    public void onClear() {
    }

    public void onGameEnd(final Vector[] hands, final int[] scores) {
        // Type 69's end of game; the handler shows the remaining hands and the scores.
        this.handler.onTableSync(hands, scores);
    }

    public void onConfirm(final boolean isEnabled) {
        this.handler.setFlag(isEnabled);
    }

    public void onConfig(final int[] x, final int[] y, final int length, final int listLength, final boolean hasMore, final int chairReserved, final int minBet, final int chair, final int aceOnTop) {
    }

    public void onPair(final byte index, final int value) {
    }

    public void onGrabDeal(final int[] values, final byte[] hand, final byte firstBidder, final boolean flag) {
        // Same path as the type 69 deal in onDeal; the grab values and the flag are not used.
        this.clearRoundState();
        this.handler.resetRound(firstBidder, hand);
    }

    public void onGrabLandlord(final byte landlordSeat, final int count, final byte[] bottomCards) {
        this.handler.startRound(landlordSeat, bottomCards);
        // startRound marks only a 69 landlord as the leader of the first trick, and starts only
        // its turn timer and its play (a restored game already counts as playing).
        isLeader = currentSeat == 1;
        // A fresh 30-second countdown for the landlord's first play.
        this.resetTimer(30);
        this.startGame();
        this.refreshMenu();
    }

    public void onQuad(final int opCode, final int event, final int deposit, final byte[] cards) {
    }

    /**
     * 173's call report: the seat to answer next, the seat that answered, the base score,
     * whether it called and whether this seat answers now (1).
     */
    public void onCallReport(final byte nextSeat, final byte answerSeat, final int baseScore, final boolean called, final byte action) {
        // currentSeat holds a position, while the handler still gets the raw next seat.
        currentSeat = seatOffset(nextSeat);
        if (seatOffset(answerSeat) == 1) {
            // This seat's answer, its own or the server's after the time-out, ends its prompt.
            bidPending = false;
            passFlag = false;
        }
        this.handler.handleBid(nextSeat, seatOffset(answerSeat), baseScore, called, action);
    }

    public void onToggle(final boolean churn, final int chair, final byte highlight) {
    }

    public void onByteValue(final byte position) {
    }

    public void onFlagByte(final boolean currentTurn, final byte roomIndex) {
    }

    /**
     * The seat after the one that played is the next to act.
     */
    public void onGrabPlay(final byte playerSeat, final byte handCount, final byte[] cards, final int timeout) {
        // Unlike type 69's onPlay, the next seat is worked out here: player 2 gives (2 + 1) % 3 =
        // 0.
        this.handler.playCards((byte) ((playerSeat + 1) % 3), playerSeat, cards, roundNo + 1, -1, (byte) 0);
    }

    public void onMessageBox(final String message, final String title) {
        // The server sends the message first and the title second; MessageBox takes them the other
        // way round.
        MessageBox.showMessage(title, message);
    }

    public void onMessage(final String message) {
        this.setStatus(message);
    }

    public void onText(final String text) {
        this.setStatus(text);
    }

    /**
     * The 173 snapshot: state, landlord, seat to act, bid, round, bottom cards, counts, own hand
     * and the cards on the table go to restoreGame.
     */
    public void onGrabSnapshot(final byte mode, final int level, final boolean[] teamHands, final boolean[] hasPlayed, final int[] auction, final byte bid, final int[] scoreTeams, final Vector[] cardsToDisplay, final int round, final int[] card, final boolean[] selection, final byte dealer, final byte seat, final int timeout, final byte[] preview, final byte[] counts, final byte[] hand, final Vector[] played) {
        // Fields that type 69's snapshot carries but type 173 does not are filled with 0 and three
        // zero flags; the int timeout is cut to a byte.
        this.handler.restoreGame(mode, dealer, seat, bid, round, preview, counts, hand, played, (byte) 0, (byte) timeout, new byte[3]);
    }

    public void onNamed(final int n, final String name) {
    }

    public void onTrustee(final byte seat, final boolean on) {
        // Only the own seat's trustee state changes the menu; 1 means on and -1 means off, the
        // values toggleTrustee uses.
        if (seatOffset(seat) == 1) {
            this.trusteeState = on ? 1 : -1;
            this.refreshMenu();
        }
    }

    /**
     * The end of a 173 game: the scores, the totals, every hand left (Byte entries) and the base
     * score. Like 69's end (onGameEnd), it shows every hand and then the result panel.
     */
    public void onGrabGameEnd(final Vector[] handsLeft, final int[] scores, final int[] totals, final int baseScore) {
        // The handler takes the raw lists first, then onTableSync gets a copy made only of Integer
        // entries.
        this.handler.restoreHands(handsLeft, scores, totals, baseScore);
        final Vector[] hands = new Vector[3];
        for (int i = 0; i < 3; ++i) {
            hands[i] = new Vector();
            for (int j = 0; j < handsLeft[i].size(); ++j) {
                // The signed byte value is kept as it is when boxed into an Integer.
                hands[i].addElement(new Integer(((Byte) handsLeft[i].elementAt(j)).byteValue()));
            }
        }
        this.handler.onTableSync(hands, scores);
    }

    public void onInts(final int team1Wins, final int team2Wins) {
    }

    // ---- the members GameHandler and CardRow drive ----

    public void redrawTable() {
        GameCanvas.getInstance().requestRepaint();
    }

    /**
     * The turn countdown, in seconds, drawn beside the seat to act.
     */
    public void resetTimer(final int seconds) {
        // The old countdown is detached first, so only one countdown drives repaints;
        // dispatchEvent only reacts to the timer held in turnTimer.
        if (this.turnTimer != null) {
            this.turnTimer.detach();
        }
        (this.turnTimer = new DelayedTimer()).setOwner(this);
        // Ticks every 1000 ms for the given number of ticks; each tick comes back through
        // dispatchEvent and repaints.
        this.turnTimer.startTimer(1000, seconds);
        this.redrawTable();
    }

    /**
     * Both timers are nulled after detaching, which stops the paint code from drawing a countdown
     * and keeps dispatchEvent from matching a stale delayTimer.
     */
    public void clearTimers() {
        if (this.turnTimer != null) {
            this.turnTimer.detach();
            this.turnTimer = null;
        }
        if (this.delayTimer != null) {
            this.delayTimer.detach();
            this.delayTimer = null;
        }
    }

    public void setBaseScore(final int baseScore) {
        this.baseScore = baseScore;
    }

    /**
     * Kind 2 is the doubling after a second grab.
     */
    public void showBidEffect(final int kind, final byte seat) {
        // Every kind plays animation 0; only kind 2 also shows the current multiplier in the
        // status line.
        this.bidEffect = this.playEffect(this.bidEffect, 0, new ConfirmCommand(this), seat);
        if (kind == 2) {
            this.setStatus("倍数 x" + this.stakeMultiplier);
        }
    }

    /**
     * The grab label of a seat: calling when nobody has called yet, else grabbing.
     */
    public void showGrabEffect(final boolean grabbedBefore, final byte seat, final boolean grabbed) {
        if (grabbedBefore) {
            // bidLabels is indexed by position, so seat must already be a table position here.
            bidLabels[seat] = grabbed ? "抢地主" : "不抢";
        } else {
            bidLabels[seat] = grabbed ? "叫地主" : "不叫";
        }
        if (grabbed) {
            // The animation plays only for a positive answer; a refusal only sets the label.
            this.grabEffect = this.playEffect(this.grabEffect, 1, new BackCommand(this), seat);
        }
        this.redrawTable();
    }

    public void playPlaneEffect() {
        // Plane and bomb animations play at the position of the last player.
        this.planeEffect = this.playEffect(this.planeEffect, 2, new SaveListener(this), lastPlayedSeat);
    }

    public void playBombEffect() {
        this.bombEffect = this.playEffect(this.bombEffect, 3, new ExitListener(this), lastPlayedSeat);
    }

    /**
     * Plays item index of the animation pack's table 4 at a position for one second; the listener
     * releases its images when the timer ends.
     */
    private Group playEffect(final Group old, final int index, final Widget listener, final int position) {
        // When the pack is missing or has no animation list at that index, nothing plays and the
        // old group is kept for the next call.
        if (this.animationPack == null || !(this.animationPack.getItem(4, index) instanceof GroupList)) {
            return old;
        }
        if (old != null) {
            // The previous clip's images are released before the new clip loads, so at most one
            // clip per effect keeps its images loaded.
            this.animationPack.resetImage(old);
        }
        final Group clip = (Group) ((GroupList) this.animationPack.getItem(4, index)).getChild(0);
        this.animationPack.loadImage(clip);
        final DelayedTimer effect = new DelayedTimer();
        effect.setOwner(listener);
        effect.addChild(clip.createView());
        // The clip is placed 20 px inside the seat's anchor from seatX and seatY.
        effect.setPosition(this.seatX(position) + 20, this.seatY(position) + 20);
        // One tick of 1000 ms; the listener set as owner gets the end event.
        effect.startTimer(1000, 1);
        effect.setTarget(this);
        effect.visible = true;
        return clip;
    }

    public boolean canPlay(final int beans) {
        // Looks up the own seat's record; with no record the answer is false.
        final ItemSlot2 seat = this.findSeat(GameTable.mySeat, -1L);
        return seat != null && seat.score >= beans;
    }

    /**
     * Whether the own answer is still awaited.
     */
    public void applyState(final boolean waiting) {
        this.waitingReply = waiting;
    }

    /**
     * The game's end: the turn count-down stops with it.
     */
    public void applyState(final int[] scores) {
        this.finalScores = scores;
        this.clearTimers();
    }

    /**
     * A restored game: every seat gets this state, and 4 means the game runs.
     */
    public void applyState(final byte state) {
        // Empty seats are skipped; every present seat takes the restored state.
        for (int i = 0; i < this.seats.length; ++i) {
            if (this.seats[i] != null) {
                this.seats[i].state = state;
            }
        }
        this.gameStarted = state == 4;
    }

    public void applyScores(final int[] scores) {
        this.seatScores = scores;
    }

    /**
     * The remaining-card row is shown to the landlord while the hint item (3) is in use.
     */
    public void showHintIfNeeded() {
        this.hintShown = ItemShopScreen.typeThreeOwned;
    }

    public void hideHint() {
        this.hintShown = false;
    }

    public void loadHintImage() {
        // The hint row only shows when item 3 is owned and this seat is the landlord; otherwise it
        // is hidden.
        if (ItemShopScreen.typeThreeOwned && dealerSeat == dealerId) {
            this.showHintIfNeeded();
        } else {
            this.hideHint();
        }
    }

    /**
     * The other seats' hands are shown while item 2 is in use.
     */
    public void loadSideImages() {
        // Position 1 (self) is left as it is; only the two other seats follow item 2.
        this.seatEnabled[0] = ItemShopScreen.typeTwoOwned;
        this.seatEnabled[2] = ItemShopScreen.typeTwoOwned;
    }

    public void refreshCardImages() {
        this.cardLayout.layout();
        this.redrawTable();
    }

    public void playOneCard() {
        // Selects every card in the hand and presses play, so the play-button checks in
        // dispatchEvent still apply.
        CardRow.selectAll();
        this.pressButton(this.playButton, this);
    }

    /**
     * Only the seat to act that does not lead may pass.
     */
    public void passTurn() {
        if (currentSeat != 1 || isLeader) {
            return;
        }
        // The selection is cleared before the pass is sent, so no highlighted card remains after
        // the turn.
        CardRow.deselectAll();
        this.sendPlay(null);
        CardRow.resetSolver();
    }

    public void showInfo(final Widget label) {
        if (label != null) {
            label.visible = true;
        }
    }

    public void clearLabel(final Widget label) {
        if (label != null) {
            this.removeChild(label);
        }
    }

    public Card getCard(final byte value) {
        // Card values start at 1, so value 1 is element 0 of the deck.
        return (Card) this.rules.allCards.elementAt(value - 1);
    }

    /**
     * Clears what a restored game or a new deal rebuilds.
     */
    public void clearRoundState() {
        // Resets the hand in the scorer, every per-position list and label, the end-of-game hands
        // and the multiplier, but not the bid flags, which applyTableState clears on its own.
        this.rules.clearHand();
        for (int i = 0; i < 3; ++i) {
            this.seatHands[i].removeAllElements();
            playedCards[i].removeAllElements();
            bidLabels[i] = "";
            this.seatStates[i] = 0;
        }
        handCards = null;
        hasDealt = false;
        syncState = 0;
        this.stakeMultiplier = 1;
        this.bidAllowed = false;
    }

    /**
     * The last game's hands stay shown until the next deal or a new table: entering a table clears
     * them, and the own hand with them.
     */
    public void applyTableState(final short n, final short zoneId, final short tableNo, final short serverId, final short maxPlayers, final short mySeat, final ItemSlot2[] records, final String roomTitle, final String roomNote) {
        // Round state and turn flags are cleared before the base class applies the new table, so
        // nothing from the last table is drawn with the new seats.
        this.clearRoundState();
        bidPending = passFlag = isLeader = false;
        currentSeat = 0;
        this.cardLayout.clearCards();
        super.applyTableState(n, zoneId, tableNo, serverId, maxPlayers, mySeat, records, roomTitle, roomNote);
    }

    public boolean pressButton(final Widget button, final LandlordTable table) {
        // Goes through the same path as a key press, so every check in dispatchEvent runs.
        return this.dispatchEvent(button, table);
    }

    public Widget showToast(final String text, final Widget target) {
        // createLabel already starts the two-second timer that removes the toast; the target is
        // not used.
        final Widget label = this.createLabel(text);
        this.addChild(label);
        return label;
    }

    public void attachScreen(final Widget screen) {
        this.childScreen = screen;
        // Keeps this table as the screen to come back to after the child screen.
        this.backScreen = this;
        MainApp.show(screen);
    }

    public void detachScreen(final Widget screen) {
        // Only forgets the child when it is the one attached, so a late detach of an older screen
        // leaves the current one alone.
        if (this.childScreen == screen) {
            this.childScreen = null;
        }
    }

    public void showScreen(final Widget screen) {
        MainApp.show(screen);
    }

    // ---- GameTable hooks ----

    public Widget createLabel(final String text) {
        final RichTextItem label = new RichTextItem();
        // The text wraps to the screen width less 20 px.
        label.setTextAligned(text, this.width - 20, true);
        label.disabledColor = 8110591;
        final FramePanel panel = new FramePanel();
        // The frame is at least 36 px high and otherwise 24 px taller than the text, so a 20 px
        // text gives a 44 px frame; the text is centred in it and the frame in the screen.
        panel.setSize(this.width, Math.max(label.getHeight() + 24, 36));
        label.setPosition((panel.getWidth() - label.getWidth()) / 2, (panel.getHeight() - label.getHeight()) / 2);
        panel.addChild(label);
        panel.setPosition(0, (this.height - panel.getHeight()) / 2);
        panel.visible = true;
        // A toast, as at GameScreen: it goes away after 2 s.
        final DelayedTimer timer = new DelayedTimer();
        timer.setOwner(new BackListener(this, panel, timer));
        this.addChild(timer);
        timer.startTimer(2000, 1);
        return panel;
    }

    public CommandBar createActionPanel() {
        final CommandBar panel = new CommandBar();
        panel.backgroundColor = 0x103A1C;
        final StringBuffer text = new StringBuffer("本局结果");
        // One line per occupied seat; a seat without a final score shows 0.
        for (int i = 0; i < this.seats.length; ++i) {
            if (this.seats[i] != null) {
                text.append('\n').append(this.seats[i].nickname).append(": ").append(this.finalScores != null && i < this.finalScores.length ? this.finalScores[i] : 0);
            }
        }
        final RichTextItem label = new RichTextItem();
        label.setTextAligned(text.toString(), this.width - 40, true);
        label.setPosition(20, 10);
        panel.addChild(label);
        // The panel sits on the bottom edge and is tall enough for the text, 20 px of padding and
        // the command bar.
        panel.setSize(this.width, label.getHeight() + 20 + this.getBarHeight());
        panel.setPosition(0, this.height - panel.getHeight());
        return panel;
    }

    public void toggleTrustee() {
        // -1 is off; any other value counts as on, and toggling always turns it to 1 or -1.
        this.trusteeState = this.trusteeState == -1 ? 1 : -1;
        this.sendTrustee(this.trusteeState != -1);
        this.refreshMenu();
    }

    public Widget getSeatPanel(final int position) {
        // The bubble sprite sheet is loaded once and cut into a grid of seven columns and one row.
        if (this.bubbleSprite == null) {
            final Image image = this.loadImages(new int[]{25})[0];
            this.bubbleSprite = new AnimatedSprite();
            this.bubbleSprite.setRegionGrid(image, 0, 0, image.getWidth(), image.getHeight(), 7, 1);
        }
        final int cellWidth = this.bubbleSprite.getWidth();
        final int cellHeight = this.bubbleSprite.getHeight();
        // The bubble height follows the sprite frame, while the width stays at half the screen as
        // set in the constructor.
        bubbleSize[1] = cellHeight;
        final Widget bubble = new PagerItem(this, this.bubbleSprite, position == 0 ? 0 : (position == 1 ? 1 : 2), cellWidth, cellHeight);
        bubble.setSize(bubbleSize[0], bubbleSize[1]);
        // Right bubbles sit on the right edge, the own bubble in the middle and left bubbles on
        // the left edge, each just above its seat's y.
        bubble.setPosition(position == 0 ? this.width - bubbleSize[0] : (position == 1 ? (this.width - bubbleSize[0]) / 2 : 0), this.seatY(position) - bubbleSize[1]);
        return bubble;
    }

    protected void showChat(final ItemSlot2 seat, final String text) {
        // Empty messages and unknown seats show nothing.
        if (seat == null || text == null || text.length() == 0) {
            return;
        }
        // The bubble is placed by table position, but the seat label slot is kept by raw seat
        // index.
        final Widget slot = this.getSeatPanel(seatOffset((byte) seat.seatIndex));
        // The seat's previous bubble is removed first, so each seat shows at most one.
        if (this.seatLabels[seat.seatIndex] != null) {
            this.removeChild(this.seatLabels[seat.seatIndex]);
        }
        this.seatLabels[seat.seatIndex] = slot;
        final TextEditor editor = new RemoveAction(this, slot, seat);
        editor.setMargins(0, 0);
        editor.setTextColor(8110591);
        // Repeats every 3000 ms; the RemoveAction is given the slot and seat, so it can take the
        // bubble down.
        editor.setRepeat(true, 3000);
        final int h = BaseApp.font.getHeight();
        editor.getTextView().setFixedLineHeight(h);
        // The editor is 8 px narrower than the bubble and one line high plus its margins, and sits
        // centred in the bubble.
        editor.setSize(bubbleSize[0] - 8, editor.marginY * 2 + h);
        editor.setTextLayout(text, true);
        editor.getTextView().setMode(Graphics.HCENTER);
        editor.setPosition(4, (bubbleSize[1] - editor.getHeight()) / 2);
        slot.addChild(editor);
        this.bindSeatPanel(seat, slot);
        // Disabled so the bubble takes no focus or input.
        slot.enabled = false;
        this.addChild(slot);
    }

    public static int[] getBubbleSize() {
        return bubbleSize;
    }

    /**
     * The table's menu with the card tracker (ItemInfoCanvas) after the trustee item; at a 173
     * table, which has no tasks, the shop takes the tasks' place.
     */
    public void showMenu() {
        final MenuScreen menu = new MenuScreen(null, this);
        // Changing tables is only offered between games.
        this.swapTableCmd.enabled = !this.isPlaying();
        // The third item is the table change between games, then the trustee command or its
        // cancel, depending on whether trustee is on (1).
        final Widget third = !this.isPlaying() ? this.swapTableCmd : (this.trusteeState == 1 ? this.cancelTrusteeCmd : this.trusteeCmd);
        menu.setItems(new Widget[]{this.chatCmd, this.infoCmd, third, this.trackerCmd, gameMode == 1 ? this.shopCmd : this.viewTaskCmd, this.myAchievementCmd, this.gameSettingsCmd, this.helpCmd, this.backToZoneCmd, this.exitGameCmd});
        menu.show();
    }

    public void refreshMenu() {
        super.refreshMenu();
        // Pressing select counts only during the own turn; on any other turn the count starts
        // again from 0.
        if (currentSeat != 1) {
            selectPressCount = 0;
        }
        // While the result panel is up, the base class buttons stay as they are.
        if (this.hasActionPanel()) {
            return;
        }
        Widget right = null;
        // Only an own turn without trustee gets an action button: the bid menu in type 69, the
        // call or grab menu in type 173, or play and pass in the play phase.
        if (this.trusteeState == -1 && currentSeat == 1) {
            if (bidPending && gameMode == 0) {
                right = this.bidCmd;
            } else if (bidPending || passFlag) {
                ((RichTextItem) this.grabCmd).setText(passFlag ? "抢地主" : "叫地主");
                right = this.grabCmd;
            } else if (this.isPlaying() && GameHandler.phase != 1) {
                // The play button is focused when this seat leads or can follow, otherwise the
                // pass button.
                this.focusedButton = canFollow || isLeader ? this.playButton : this.passButton;
                right = this.focusedButton;
            }
        }
        // Outside play or bidding, the buttons the base class set stay in place.
        if (this.isPlaying() || bidPending || passFlag) {
            this.setButtons(this.menuCmd, right);
        }
    }

    public boolean handleKey(final int keyCode, final int gameAction) {
        // Card and bid keys work only with no overlay open, trustee off, an own turn and cards in
        // the hand.
        if (this.getOverlayCount() == 0 && this.trusteeState == -1 && currentSeat == 1 && CardRow.cards.size() > 0) {
            // The MIDP pound key (35) is passed to the card row with its own code during play.
            if (keyCode == 35 && this.isPlaying()) {
                this.cardLayout.handleKey(16777008, keyCode);
                this.refreshMenu();
                this.redrawTable();
                return true;
            }
            // Keys 1 to 3 (codes 49 to 51) choose the bids 1 to 3 straight away, so key 2 chooses
            // bidItems[1], "2分".
            if (bidPending && gameMode == 0 && keyCode >= 49 && keyCode <= 51) {
                return this.dispatchEvent(this.bidItems[keyCode - 49], this);
            }
            // The MIDP game actions up, left, right, down and fire, and the number keys 1 to 8,
            // move and select cards.
            if (this.isPlaying() && !bidPending && !passFlag && (gameAction == 1 || gameAction == 2 || gameAction == 5 || gameAction == 6 || gameAction == 8 || (keyCode >= 49 && keyCode <= 56))) {
                this.cardLayout.handleKey(gameAction, keyCode);
                this.redrawTable();
                return true;
            }
        }
        // Key 9 (code 57) turns trustee on or off during play, even when it is not this seat's
        // turn.
        if (keyCode == 57 && this.isPlaying() && this.getOverlayCount() == 0) {
            this.toggleTrustee();
            return true;
        }
        return super.handleKey(keyCode, gameAction);
    }

    public boolean handlePress(final int x, final int y) {
        // A press only goes to the cards on the own turn during play with trustee off; a press the
        // row does not use falls back to the base class.
        if (this.getOverlayCount() == 0 && this.isPlaying() && currentSeat == 1 && this.trusteeState == -1 && this.cardLayout.handlePointerPress(x, y)) {
            this.redrawTable();
            return true;
        }
        return super.handlePress(x, y);
    }

    public boolean dispatchEvent(final Object o, final Widget widget) {
        // A countdown tick only repaints, so the remaining seconds stay current.
        if (o == this.turnTimer) {
            this.redrawTable();
            return true;
        }
        // The null check keeps a null event from matching while no delay timer is set.
        if (o == this.delayTimer && o != null) {
            this.delayTimer = null;
            tableReady = false;
            this.resetGame();
            return true;
        }
        // Base class commands are handled before the table's own, so they take priority.
        if (super.dispatchEvent(o, widget)) {
            return true;
        }
        if (o == this.trackerCmd) {
            new ItemInfoCanvas(this).enterScreen(this);
            return true;
        }
        if (o == this.shopCmd) {
            final ItemShopScreen shop = new ItemShopScreen();
            shop.setMenu(this);
            MainApp.show(shop);
            return true;
        }
        if (o == this.bidCmd) {
            final MenuScreen menu = new MenuScreen(null, this);
            for (int i = 0; i < 3; ++i) {
                // Scores above the highest bid stay enabled: with maxBid 2 only "3分" can be
                // chosen; "不叫" is never disabled here.
                this.bidItems[i].enabled = i + 1 > maxBid;
            }
            menu.setItems(this.bidItems);
            menu.show();
            return true;
        }
        for (int i = 0; i < this.bidItems.length; ++i) {
            if (o == this.bidItems[i]) {
                // Items 0 to 2 are the scores 1 to 3 and item 3 is 0, no bid; a score at or below
                // the highest bid is ignored without sending anything.
                final int score = i < 3 ? i + 1 : 0;
                if (score != 0 && score <= maxBid) {
                    return true;
                }
                // The prompt is cleared before sending, so refreshMenu drops the bid command at
                // once.
                bidPending = false;
                this.sendBid(score);
                this.refreshMenu();
                return true;
            }
        }
        if (o == this.grabCmd) {
            final MenuScreen menu = new MenuScreen(null, this);
            ((RichTextItem) this.yesItem).setText(passFlag ? "抢地主" : "叫地主");
            ((RichTextItem) this.noItem).setText(passFlag ? "不抢" : "不叫");
            menu.setItems(new Widget[]{this.yesItem, this.noItem});
            menu.show();
            return true;
        }
        if (o == this.yesItem || o == this.noItem) {
            bidPending = false;
            passFlag = false;
            // Type 173 sends 1 for calling or grabbing and 0 for declining.
            this.sendBid(o == this.yesItem ? 1 : 0);
            this.refreshMenu();
            return true;
        }
        if (o == this.passButton) {
            this.passTurn();
            return true;
        }
        if (o == this.playButton) {
            // Nothing happens without an own turn or a selection.
            if (currentSeat != 1 || CardRow.selectedCards.size() == 0) {
                return true;
            }
            final int score = HandScorer.scoreHand(CardRow.selectedCards);
            // The scorer returns 0 and 99 for hands that are not allowed.
            if (score == 0 || score == 99) {
                this.setStatus("出牌不符合规则");
                return true;
            }
            if (!isLeader) {
                // The last hand to beat is the left seat's (the seat before in turn), or the right
                // seat's if the left seat did not play.
                final Vector last = playedCards[2].size() > 0 ? playedCards[2] : playedCards[0];
                if (last.size() > 0 && !HandScorer.canBeatHand(last, CardRow.selectedCards)) {
                    this.setStatus("您的牌管不上");
                    return true;
                }
            }
            this.sendPlay(CardRow.selectedCards);
            // The played cards leave the hand only after they are sent.
            this.cardLayout.commitSelection();
            CardRow.resetSolver();
            this.redrawTable();
            return true;
        }
        return false;
    }

    // ---- drawing ----

    private int seatX(final int position) {
        // Right position anchors 40 px inside the right edge; the other positions use the left
        // edge.
        return position == 0 ? this.width - 40 : 2;
    }

    private int seatY(final int position) {
        // The own seat sits 40 px above the hand row, the other seats near the top.
        if (position == 1) {
            return CardRow.rowTop - 40;
        }
        return 24;
    }

    public void paintSeat(final Graphics g, final ItemSlot2 seat) {
        final byte position = seatOffset((byte) seat.seatIndex);
        // The own seat's panel is hidden during play, since the hand row fills that area.
        if (position == 1 && this.isPlaying()) {
            return;
        }
        // Right panels line up 2 px from the right edge, the own panel 4 px above the hand row,
        // and the others 22 px from the top.
        seat.setPosition(position == 0 ? this.width - seat.getWidth() - 2 : 2, position == 1 ? CardRow.rowTop - seat.getHeight() - 4 : 22);
        super.paintSeat(g, seat);
    }

    public void paintBackground(final Graphics g) {
        super.paintBackground(g);
        // Before a game, with no hand and no end-of-game hands shown, only the base background is
        // drawn.
        if (!this.isPlaying() && CardRow.cards.size() == 0 && syncState == 0) {
            return;
        }
        final Font font = Font.getDefaultFont();
        g.setFont(font);
        g.setColor(0xFFFFFF);
        // Type 69 shows the highest bid as the base score, type 173 the base score from the
        // server.
        g.drawString("底分 " + (gameMode == 0 ? highestBid : this.baseScore) + "  倍数 " + this.stakeMultiplier, this.width / 2, 2, Graphics.HCENTER | Graphics.TOP);
        // The three bottom cards, backs until the landlord takes them
        final int previewX = (this.width - 3 * (CardRow.smallCardWidth + 2)) / 2;
        for (int i = 0; i < 3; ++i) {
            if (previewCards[i] != null) {
                this.cardLayout.paintSmallCard(g, previewCards[i].value, previewX + i * (CardRow.smallCardWidth + 2), font.getHeight() + 4);
            }
        }
        final int tableY = font.getHeight() + CardRow.smallCardHeight + 10;
        // Only positions 0 and 2, the other two seats; the own seat is drawn below.
        for (int position = 0; position < 3; position += 2) {
            final int labelAnchor = (position == 0 ? Graphics.RIGHT : Graphics.LEFT) | Graphics.TOP;
            final int labelX = position == 0 ? this.width - 4 : 4;
            String info = cardCounts[position] + "张";
            // The landlord's count gets the landlord prefix, and dealerSeat 4 shows no landlord.
            if (dealerSeat != 4 && seatOffset(dealerSeat) == position) {
                info = "地主 " + info;
            }
            g.setColor(0xFFFFFF);
            g.drawString(info, labelX, tableY, labelAnchor);
            if (bidLabels[position] != null && bidLabels[position].length() > 0) {
                g.drawString(bidLabels[position], labelX, tableY + font.getHeight(), labelAnchor);
            }
            // End-of-game hands replace the played cards while syncState is 1.
            final Vector shown = syncState == 1 && handCards != null && handCards[position] != null ? handCards[position] : playedCards[position];
            final int columns = 5;
            final int rowStart = position == 0 ? this.width / 2 + 4 : 4;
            // Five columns, with a step of at least 8 px: width 240 and small cards 20 px wide
            // give (120 - 8 - 20) / 5 = 18 px.
            this.cardLayout.paintRow(g, shown, rowStart, tableY + 2 * font.getHeight() + 2, columns, Math.max(8, (this.width / 2 - 8 - CardRow.smallCardWidth) / columns), true);
        }
        this.cardLayout.paintSideStacks(g);
        if (playedCards[1].size() > 0) {
            // The own played row is centred above the hand with a 10 px step.
            final int w = CardRow.rowWidth(playedCards[1].size(), 10, false);
            this.cardLayout.paintRow(g, playedCards[1], (this.width - w) / 2, CardRow.rowTop - CardRow.cardHeight - 4, 20, 10, false);
        }
        if (bidLabels[1] != null && bidLabels[1].length() > 0) {
            g.setColor(0xFFFFFF);
            g.drawString(bidLabels[1], this.width / 2, CardRow.rowTop - font.getHeight() - 2, Graphics.HCENTER | Graphics.TOP);
        }
        if (this.hintShown) {
            // The working hand is rebuilt on every paint, so the hint row always shows the current
            // remaining cards.
            this.rules.rebuildWorkingHand();
            this.cardLayout.paintRow(g, this.rules.workingHand, 2, tableY + 2 * font.getHeight() + 2 * CardRow.smallCardHeight, 20, 8, true);
        }
        this.cardLayout.paintCards(g);
        // The countdown is drawn beside the position that acts: at the right edge, centred above
        // the hand, or at the left edge.
        if (this.turnTimer != null && this.turnTimer.getRemaining() > 0) {
            final int position = currentSeat;
            g.setColor(0xFFFF00);
            g.drawString(String.valueOf(this.turnTimer.getRemaining()), position == 0 ? this.width - 4 : (position == 1 ? this.width / 2 : 4), position == 1 ? CardRow.rowTop - 2 * font.getHeight() - 4 : tableY - font.getHeight(), (position == 0 ? Graphics.RIGHT : (position == 1 ? Graphics.HCENTER : Graphics.LEFT)) | Graphics.TOP);
        }
        // Any value but -1 counts as trustee on.
        if (this.trusteeState != -1) {
            g.setColor(0xFFFF00);
            g.drawString("托管中", this.width / 2, CardRow.rowTop - 3 * font.getHeight(), Graphics.HCENTER | Graphics.TOP);
        }
    }
}
