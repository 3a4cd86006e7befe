package unnamed;

class BackCommand extends Widget {

   private final LandlordTable table;


   BackCommand(LandlordTable table) {
      this.table = table;
   }

   /**
    * Releases the grab effect's images and reports every command as handled.
    */
   public boolean dispatchEvent(Object command, Widget source) {
      this.table.animationPack.resetImage(this.table.grabEffect);
      return true;
   }
}
