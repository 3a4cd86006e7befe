package unnamed;

import java.util.Vector;

/**
 * Receives one callback per decoded message kind. Implementers must define every method, since an
 * interface gives no defaults.
 */
public abstract interface PacketHandler {
    public abstract void onStatus(byte tag);

    public abstract void onBytes(byte type, byte[] payload);

    public abstract void onLevel(byte opcode, byte index, boolean on, byte size);

    public abstract void onData(byte tag, byte[] data);

    public abstract void onExtended(byte type, byte slot, byte[] data, byte count);

    public abstract void onRecord(byte seat, byte tableType, byte flags, byte stateMask, int buyIn,
            byte[] players, byte[] positions, byte[] options, Vector[] decks, byte deckCount, byte current, byte[] seatFlags);

    public abstract void onFull(byte opcode, byte playerId, byte timerFlags, byte displayMode,
            byte arraySize, boolean hasData, byte[] data, boolean clear, byte[] chairs, Vector[] decks,
            byte[] cards);

    public abstract void onReset();

    public abstract void onClear();

    public abstract void onIndexed(Vector[] decks, int[] metadata);

    public abstract void onConfirm(boolean isEnabled);

    public abstract void onConfig(int[] x, int[] y, int length, int listLength, boolean hasMore, int chairReserved,
            int minBet, int chair, int aceOnTop);

    public abstract void onPair(byte index, int value);

    public abstract void onBlock(int[] values, byte[] data, byte tag, boolean flag);

    public abstract void onTriple(byte tableType, int type, byte[] cards);

    public abstract void onQuad(int opCode, int event, int deposit, byte[] cards);

    public abstract void onFlags(byte seat, byte tableType, int flags, boolean action,
            byte showButton);

    public abstract void onToggle(boolean churn, int chair, byte highlight);

    public abstract void onByteValue(byte position);

    public abstract void onFlagByte(boolean currentTurn, byte roomIndex);

    public abstract void onArray(byte page, byte auction, byte[] data, int cardCount);

    /**
     * Takes the message before the title, the reverse of MessageBox.showMessage.
     */
    public abstract void onKeys(String message, String title);

    public abstract void onMessage(String message);

    public abstract void onText(String errMsg);

    public abstract void onLayout(byte position, int level, boolean[] teamHands, boolean[] hasPlayed,
            int[] auction, byte winnerTeam, int[] scoreTeams, Vector[] cardsToDisplay, int team1Rounds,
            int[] card, boolean[] selection, byte playedCard, byte winnerTeams, int lastDealCard,
            byte[] cardsToGiveFromTeam, byte[] cardsToGiveToTeam,
            byte[] cardsToReceiveFromTeam, Vector[] playerSuit);

    public abstract void onNamed(int n, String name);

    public abstract void onSwitch(byte seat, boolean type);

    public abstract void onGroups(Vector[] firstThree, int[] earth, int[] elements, int count);

    public abstract void onInts(int team1Wins, int team2Wins);
}
