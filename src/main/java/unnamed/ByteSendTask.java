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
    
    @Override
    public void run() {
        final MahjongCard card = MahjongTable.tileFromCode(payload[index++]);
        MahjongTable.countTileOf(owner, card);
        owner.handTiles = owner.insertTile(card, owner.handTiles);
        owner.handTiles = owner.insertTile(owner.chowTable, owner.handTiles);
        // After the last tile it stops the timer, starts the turn and resumes the table.
        if (index >= length) {
            owner.stopTimer();
            MahjongTable.beginTurnOf(owner);
            owner.resume();
        }
    }
}
