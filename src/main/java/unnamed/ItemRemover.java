package unnamed;

class ItemRemover extends TextEditor {

	private final Widget item;
	private final ItemSlot2 slot;
	private final GameScreen screen;

	ItemRemover(GameScreen screen, Widget widget, ItemSlot2 slotInfo) {
		this.screen = screen;
		this.item = widget;
		this.slot = slotInfo;
	}

	public void onTickEnd() {
		screen.removeChild(item);
		// The seat's bubble entry is cleared only while it still holds this item.
		if (screen.seatLabels[slot.seatIndex] == item) {
			screen.seatLabels[slot.seatIndex] = null;
		}
	}

}
