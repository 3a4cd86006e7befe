package unnamed;

/**
 * The "room full" answer to an enter request (407 code 31). It keeps the table and seat the server
 * reported: OK releases that seat when no table is on screen, as NetSender.handleEnterResult
 * does for a placement it cannot show, and otherwise refreshes the table's menu.
 */
public class RoomDialog extends MessageBox {
    private short tableNo;
    private short seat;
    private Widget okItem;

    public RoomDialog(String message, Widget parent, Object data, short tableNo, short seat) {
        super(message, parent, data);
        this.tableNo = tableNo;
        this.seat = seat;
    }

    public void setButtons(Widget left, Widget right) {
        super.setButtons(left, right);
        this.okItem = left;
    }

    public boolean dispatchEvent(Object eventData, Widget source) {
        if (this.okItem != null && this.okItem.equals(eventData)) {
            GameTable screen = MainApp.findGameScreen(MainApp.getCurrentScreen());
            if (screen == null) {
                GameTable.sendSeatOp(this.tableNo, this.seat);
            } else {
                screen.refreshMenu();
            }
        }
        return super.dispatchEvent(eventData, source);
    }
}
