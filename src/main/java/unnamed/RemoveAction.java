package unnamed;

class RemoveAction extends TextEditor {
  private final Widget widget;
  private final ItemSlot2 item;
  private final LandlordTable table;

  RemoveAction(LandlordTable table, Widget widget, ItemSlot2 item) {
    this.table = table;
    this.widget = widget;
    this.item = item;
  }

  /**
   * The slot is cleared only if this widget still occupies it, so a newer widget in the same slot
   * is kept.
   */
  public void onTickEnd() {
    table.removeChild(widget);
    if(table.seatLabels[item.seatIndex] == widget) table.seatLabels[item.seatIndex] = null;
  }
}
