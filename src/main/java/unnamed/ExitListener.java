package unnamed;

class ExitListener extends Widget {
  private final LandlordTable table;

  ExitListener(LandlordTable table) {
    this.table = table;
  }

  /**
   * Any event plays the exit action and is always consumed.
   */
  public boolean dispatchEvent(Object event, Widget source) {
    table.animationPack.play(table.exitAction);
    return true;
  }
}
