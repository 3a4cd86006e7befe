package unnamed;

class ItemRemover extends TextEditor {

	private final Widget item;
	private final ItemSlot2 slot;
	private final GameScreen owner3;

	ItemRemover(GameScreen screen, Widget widget, ItemSlot2 slotInfo) {
		this.owner3 = screen;
		this.item = widget;
		this.slot = slotInfo;
	}

	public void onTickEnd() {
		owner3.removeChild(item);
		// The alternate entry for this slot type is cleared only while the primary seat button of
		// that type is this item.
		if (GameScreen.getSeatBubbles(owner3)[slot.seatIndex] == item) {
			GameScreen.seatBubblesOf(owner3)[slot.seatIndex] = null;
		}
	}

}
