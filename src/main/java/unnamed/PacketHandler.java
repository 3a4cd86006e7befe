/*
 * Callback interface for decoded game messages. Each method receives the already-parsed fields of
 * one message kind, such as a deal, a bid result, the landlord choice with bottom cards, a play, a
 * full-table snapshot, game-end hands and scores, text and message boxes, a trustee change, or
 * table configuration. The Grab methods cover the same kinds of events as their plain
 * counterparts, with extra fields such as values, counts and timeouts.
 */
package unnamed;

import java.util.Vector;

public abstract interface PacketHandler {
    public abstract void onStatus(byte tag);

    /**
     * Seats are passed as single bytes and card sets as byte arrays; hand holds the receiving
     * player's cards.
     */
    public abstract void onDeal(byte firstBidder, byte[] hand);

    public abstract void onBidResult(byte bidSeat, byte score, boolean decided, byte nextSeat);

    public abstract void onLandlord(byte landlordSeat, byte[] bottomCards);

    public abstract void onPlay(byte nextSeat, byte playerSeat, byte[] cards, byte flag);

    /**
     * A snapshot carries a whole table state in one call. played and similar Vector arrays hold
     * one Vector of cards per entry.
     */
    public abstract void onSnapshot(byte mode, byte dealer, byte seat, byte bid, int round,
            byte[] preview, byte[] counts, byte[] hand, Vector[] played, byte extra, byte timeout, byte[] flags);

    public abstract void onFull(byte opcode, byte playerId, byte timerFlags, byte displayMode,
            byte arraySize, boolean hasData, byte[] data, boolean clear, byte[] chairs, Vector[] decks,
            byte[] cards);

    public abstract void onReset();

    public abstract void onClear();

    public abstract void onGameEnd(Vector[] hands, int[] scores);

    public abstract void onConfirm(boolean isEnabled);

    public abstract void onConfig(int[] x, int[] y, int length, int listLength, boolean hasMore, int chairReserved,
            int minBet, int chair, int aceOnTop);

    public abstract void onPair(byte index, int value);

    public abstract void onGrabDeal(int[] values, byte[] hand, byte firstBidder, boolean flag);

    public abstract void onGrabLandlord(byte landlordSeat, int count, byte[] bottomCards);

    public abstract void onQuad(int opCode, int event, int deposit, byte[] cards);

    public abstract void onCallReport(byte nextSeat, byte answerSeat, int baseScore, boolean called,
            byte action);

    public abstract void onToggle(boolean churn, int chair, byte highlight);

    public abstract void onByteValue(byte position);

    public abstract void onFlagByte(boolean currentTurn, byte roomIndex);

    public abstract void onGrabPlay(byte playerSeat, byte handCount, byte[] cards, int timeout);

    /**
     * The message comes before the title here, which is the reverse of the argument order of
     * MessageBox.showMessage(title, message).
     */
    public abstract void onMessageBox(String message, String title);

    public abstract void onMessage(String message);

    public abstract void onText(String text);

    public abstract void onGrabSnapshot(byte mode, int level, boolean[] teamHands, boolean[] hasPlayed,
            int[] auction, byte bid, int[] scoreTeams, Vector[] cardsToDisplay, int round,
            int[] card, boolean[] selection, byte dealer, byte seat, int timeout,
            byte[] preview, byte[] counts,
            byte[] hand, Vector[] played);

    public abstract void onNamed(int n, String name);

    public abstract void onTrustee(byte seat, boolean on);

    public abstract void onGrabGameEnd(Vector[] hands, int[] scores, int[] totals, int baseScore);

    public abstract void onInts(int team1Wins, int team2Wins);
}
