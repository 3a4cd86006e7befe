package unnamed;

import java.util.Vector;

/**
 * Receives one callback per decoded message kind. Implementers must define every method, since an
 * interface gives no defaults.
 */
public abstract interface PacketHandler {
    public abstract void onState(byte tag);

    public abstract void onPayload(byte type, byte[] payload);

    public abstract void onFlags(byte opcode, byte index, boolean on, byte size);

    public abstract void onData(byte tag, byte[] data);

    public abstract void onRecord(byte type, byte slot, byte[] data, byte count);

    public abstract void onTable(byte seat, byte tableType, byte flags, byte stateMask, int buyIn,
            byte[] players, byte[] positions, byte[] options, Vector[] decks, byte deckCount, byte current);

    public abstract void onRoomUpdate(byte opcode, byte playerId, byte timerFlags, byte displayMode,
            byte arraySize, boolean hasData, byte[] data, boolean clear, byte[] chairs, Vector[] decks,
            byte[] cards);

    public abstract void onClose();

    public abstract void onReset();

    public abstract void onPiles(Vector[] decks, int[] metadata);

    public abstract void onEnabled(boolean isEnabled);

    public abstract void onBoard(int[] x, int[] y, int length, int listLength, boolean hasMore, int chairReserved,
            int minBet, int chair, int aceOnTop);

    public abstract void onIndex(byte index, int value);

    public abstract void onBytes(int[] values, byte[] data, byte tag, boolean flag);

    public abstract void onSeat(byte tableType, int type, byte[] cards);

    public abstract void onAction(int opCode, int event, int deposit, byte[] cards);

    public abstract void onSeatState(byte seat, byte tableType, int flags, boolean action,
            byte showButton);

    public abstract void onToggle(boolean churn, int chair, byte highlight);

    public abstract void onKick(byte position);

    public abstract void onFlag(boolean currentTurn, byte roomIndex);

    public abstract void onSequence(byte page, byte auction, byte[] data, int cardCount);

    /**
     * Takes the message before the title, the reverse of MessageBox.showMessage.
     */
    public abstract void onMessage(String message, String title);

    public abstract void onNotice(String message);

    public abstract void onError(String errMsg);

    public abstract void onFullState(byte position, int level, boolean[] teamHands, boolean[] hasPlayed,
            int[] auction, byte winnerTeam, int[] scoreTeams, Vector[] cardsToDisplay, int team1Rounds,
            int[] card, boolean[] selection, byte playedCard, byte winnerTeams, int lastDealCard,
            byte[] cardsToGiveFromTeam, byte[] cardsToGiveToTeam,
            byte[] cardsToReceiveFromTeam, Vector[] playerSuit);

    public abstract void onNamed(int n, String name);

    public abstract void onSeatReady(byte seat, boolean type);

    public abstract void onLayout(Vector[] firstThree, int[] earth, int[] elements, int count);

    public abstract void onPair(int team1Wins, int team2Wins);
}
