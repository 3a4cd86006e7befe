/*
 * When its tick ends, removes the widget from the table and clears the seat's label slot only if
 * that slot still holds this widget.
 */
package unnamed;

class RemoveAction extends TextEditor {
  private final Widget widget;
  private final ItemSlot2 seat;
  private final LandlordTable table;

  RemoveAction(LandlordTable table, Widget widget, ItemSlot2 seat) {
    this.table = table;
    this.widget = widget;
    this.seat = seat;
  }

  public void onTickEnd() {
    table.removeChild(widget);
    if(table.seatLabels[seat.seatIndex] == widget) table.seatLabels[seat.seatIndex] = null;
  }
}
