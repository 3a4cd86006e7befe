package unnamed;

/**
 * Runs when a tick ends and releases one widget from its slot.
 */
class ReleaseTask extends TextEditor {
   private final Widget entry;
   private final ItemSlot2 slot;
   private final GomokuGame owner17;

   ReleaseTask(GomokuGame owner, Widget entry, ItemSlot2 slot) {
      this.owner17 = owner;
      this.entry = entry;
      this.slot = slot;
   }

   public void onTickEnd() {
      this.owner17.release(this.entry);
      // The slot is cleared only if it still holds this entry, so a newer entry in the same slot
      // is kept.
      if(GomokuGame.entriesOf(this.owner17)[this.slot.seatIndex] == this.entry) {
         GomokuGame.mutableEntriesOf(this.owner17)[this.slot.seatIndex] = null;
      }

   }
}
