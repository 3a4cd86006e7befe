package unnamed;

class ConfirmCommand extends Widget {

   private final LandlordTable table;


   ConfirmCommand(LandlordTable table) {
      this.table = table;
   }

   /**
    * Releases the bid effect's images; waitingReply is cleared.
    */
   public boolean dispatchEvent(Object command, Widget source) {
      this.table.animationPack.resetImage(this.table.bidEffect);
      this.table.waitingReply = false;
      return true;
   }
}
