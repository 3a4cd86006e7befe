package unnamed;

class ExitListener extends Widget {
  private final LandlordTable table;

  ExitListener(LandlordTable table) {
    this.table = table;
  }

  /**
   * Any event releases the bomb effect's images and is always consumed.
   */
  public boolean dispatchEvent(Object event, Widget source) {
    table.animationPack.resetImage(table.bombEffect);
    return true;
  }
}
