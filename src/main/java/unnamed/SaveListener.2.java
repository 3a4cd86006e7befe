package unnamed;

class SaveListener extends Widget {
  private final LandlordTable table;

  SaveListener(LandlordTable table) {
    this.table = table;
  }

  public boolean dispatchEvent(Object event, Widget source) {
    table.animationPack.play(table.saveAction);
    return true;
  }
}
