/*
 * When a tick ends, detaches the widget from the game and clears that slot's seat label only if it
 * still holds this same widget, so a newer label is kept.
 */
package unnamed;

class CacheSlotCleaner extends TextEditor {
    private final Widget cachedItem;
    private final ItemSlot2 slot;
    private final ChessGame owner;

    CacheSlotCleaner(ChessGame owner, Widget cachedItem, ItemSlot2 slot) {
        this.owner = owner;
        this.cachedItem = cachedItem;
        this.slot = slot;
    }

    public void onTickEnd() {
        owner.removeChild(cachedItem);
        if (owner.seatLabels[slot.seatIndex] == cachedItem)
            owner.seatLabels[slot.seatIndex] = null;
    }
}
