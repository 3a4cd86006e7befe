package unnamed;

class ConfirmCommand extends Widget {

   private final LandlordTable table;


   ConfirmCommand(LandlordTable table) {
      this.table = table;
   }

   /**
    * With trusteeState non-negative, the player targets the pending seat. Otherwise it targets the
    * own or other seat during play, or its home seat outside play. waitingReply is cleared even
    * when no player is found.
    */
   public boolean dispatchEvent(Object command, Widget source) {
      this.table.animationPack.play(this.table.confirmEffect);
      LandlordTable.currentPlayer = this.table.findSeat(GameTable.mySeat, -1L);
      if(LandlordTable.currentPlayer != null && this.table.pendingSeat != null && this.table.trusteeState >= 0) {
         LandlordTable.currentPlayer.setTarget(this.table.pendingSeat, 1);
      } else if(LandlordTable.currentPlayer != null && this.table.pendingSeat != null && this.table.trusteeState < 0) {
         if(this.table.isPlaying()) {
            if(LandlordTable.currentTarget == GameTable.mySeat && LandlordTable.ownSeat != null) {
               LandlordTable.currentPlayer.setTarget(LandlordTable.ownSeat, 1);
            } else if(LandlordTable.otherSeat != null) {
               LandlordTable.currentPlayer.setTarget(LandlordTable.otherSeat, 1);
            }
         } else {
            LandlordTable.currentPlayer.setTarget(LandlordTable.currentPlayer.homeSeat);
         }
      }

      this.table.waitingReply = false;
      return true;
   }
}
