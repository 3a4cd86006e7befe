/*
 * When the tick ends, removes one widget from a GomokuGame. It clears the owner's seat label slot
 * only if that slot still refers to this same widget.
 */
package unnamed;

class ReleaseTask extends TextEditor {
   private final Widget entry;
   private final ItemSlot2 slot;
   private final GomokuGame owner;

   ReleaseTask(GomokuGame owner, Widget entry, ItemSlot2 slot) {
      this.owner = owner;
      this.entry = entry;
      this.slot = slot;
   }

   public void onTickEnd() {
      this.owner.removeChild(this.entry);
      if(this.owner.seatLabels[this.slot.seatIndex] == this.entry) {
         this.owner.seatLabels[this.slot.seatIndex] = null;
      }

   }
}
