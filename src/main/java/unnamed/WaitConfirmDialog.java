/*
 * Confirms proposing a draw. Yes sends the request, sets game.waitingReply and keeps this box open
 * without buttons as a waiting notice. No only closes it.
 */
package unnamed;

class WaitConfirmDialog extends MessageBox {

	private final ChessGame game;

	WaitConfirmDialog(ChessGame game, String text, Widget parent, Object data) {
		super(text, parent, data);
		this.game = game;
	}

	public boolean dispatchEvent(Object source, Widget sender) {
		if (source == game.yesButton) {
			game.network.sendDrawRequest();
			game.waitingReply = true;
			this.createLabel("等待对方和棋确认!");
			this.setButtons(null, null);
			return true;
		}
		if (source == game.noButton) {
			this.dismiss();
			return true;
		}
		return false;
	}
}
