package unnamed;

class BackCommand extends Widget {

   private final LandlordTable table;


   BackCommand(LandlordTable table) {
      this.table = table;
   }

   /**
    * Plays the table's back effect and reports every command as handled.
    */
   public boolean dispatchEvent(Object command, Widget source) {
      this.table.animationPack.play(this.table.backEffect);
      return true;
   }
}
