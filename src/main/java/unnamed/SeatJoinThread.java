package unnamed;

/**
 * Started when the quick match answers 78 (no seat yet) while its wait box is up. After a second
 * it asks again if the box is still up; if the player closed the box meanwhile it leaves the seat,
 * as RoomScreen.onJoinResult does when no box is up. Nothing is sent once the room is left.
 */
class SeatJoinThread extends Thread {
    private final RoomScreen room;

    SeatJoinThread(final RoomScreen room, final ItemSlot2[] seats) {
        this.room = room;
    }

    public void run() {
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
        }
        // Leaving the room has already given up the seat.
        if (MainApp.getCurrentScreen() != this.room) {
            return;
        }
        if (MainApp.isDialogShowing()) {
            RoomScreen.sendStartRequest();
        } else {
            GameTable.sendSeatOp(GameTable.tableNo, GameTable.serverId);
        }
    }
}
