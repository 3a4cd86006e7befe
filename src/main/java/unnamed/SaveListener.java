package unnamed;

class SaveListener extends Widget {

	private final GameScreen owner2;

	private final LandlordTable table;

	SaveListener(GameScreen screen) {
		this.owner2 = screen;
		this.table = null;
	}

	SaveListener(LandlordTable table) {
		this.owner2 = null;
		this.table = table;
	}

	/**
	 * Any event releases the finished effect's images; the event value is ignored.
	 */
	public boolean dispatchEvent(Object event, Widget sender) {
		if (table != null) {
			table.animationPack.resetImage(table.planeEffect);
			return true;
		}
		owner2.animPack.resetImage(owner2.avatarAnim);
		return true;
	}

}
