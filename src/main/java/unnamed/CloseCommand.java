/*
 * Whatever command arrives, removes the frame panel and delayed timer it was given from the table
 * and reports the command handled.
 */
package unnamed;

class CloseCommand extends Widget {

   private final FramePanel scrollBar;
   private final DelayedTimer panel;
   private final LandlordTable table;


   CloseCommand(LandlordTable table, FramePanel scrollBar, DelayedTimer panel) {
      this.table = table;
      this.scrollBar = scrollBar;
      this.panel = panel;
   }

   public boolean dispatchEvent(Object command, Widget source) {
      this.table.removeChild(this.scrollBar);
      this.table.removeChild(this.panel);
      return true;
   }
}
