package unnamed;

class SaveListener extends Widget {

	private final GameScreen screen;

	private final LandlordTable table;

	SaveListener(GameScreen screen) {
		this.screen = screen;
		this.table = null;
	}

	SaveListener(LandlordTable table) {
		this.screen = null;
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
		screen.animPack.resetImage(screen.avatarAnim);
		return true;
	}

}
