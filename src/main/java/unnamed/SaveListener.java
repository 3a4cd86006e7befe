package unnamed;

class SaveListener extends Widget {

	private final GameScreen owner2;

	SaveListener(GameScreen screen) {
		this.owner2 = screen;
	}

	/**
	 * Any text change refreshes the avatar animation; the event value is ignored.
	 */
	public boolean dispatchEvent(Object event, Widget sender) {
		owner2.animPack.refresh(owner2.avatarAnim);
		return true;
	}

}
