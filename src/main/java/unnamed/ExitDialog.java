/*
 * Message box confirming resignation. Its dispatchEvent reacts only to game's yes and no buttons
 * and returns false for any other source.
 */
package unnamed;

class ExitDialog extends MessageBox {

	private final ChessGame game;

	ExitDialog(ChessGame game, String text, Widget parent, Object data) {
		super(text, parent, data);
		this.game = game;
	}

	public boolean dispatchEvent(Object source, Widget sender) {
		// Yes sends the resignation, then closes; No only closes.
		if (source == game.yesButton) {
			game.network.sendResign();
			this.dismiss();
			return true;
		}
		if (source == game.noButton) {
			this.dismiss();
			return true;
		}
		return false;
	}
}
