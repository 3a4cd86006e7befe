package unnamed;

import java.util.TimerTask;

/**
 * Timer task that deals one tile per run from the payload into the owner's hand. The payload must
 * hold at least length bytes.
 */
class ByteSendTask extends TimerTask {
    private int index;
    private int length;
    byte[] payload;
    private final MahjongTable owner;
    
    public ByteSendTask(final MahjongTable owner, final int length, final byte[] payload) {
        this.owner = owner;
        this.index = 0;
        this.length = length;
        this.payload = payload;
    }
    
    public void run() {
        final Candidate card = MahjongTable.tileFromCode(payload[index++]);
        owner.countTile(card);
        owner.handTiles = owner.appendTile(card, owner.handTiles);
        owner.handTiles = owner.sortTiles(owner.rankTable, owner.handTiles);
        // After the last tile it stops the timer, starts the turn and offers the calls the hand
        // allows; automatic calling, if chosen during the deal, stays on and makes the call.
        if (index >= length) {
            owner.cancelTimer();
            owner.beginTurn();
            owner.refresh();
        }
    }
}
