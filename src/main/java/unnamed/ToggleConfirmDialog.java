/*
 * Message box answering the opponent's undo request. Agree or refuse sends the answer through
 * game.network and closes the box, and closing it also clears game.challengePending.
 */
package unnamed;

class ToggleConfirmDialog extends MessageBox {

	private final ChessGame game;

	ToggleConfirmDialog(ChessGame game, String text, Widget parent, Object data) {
		super(text, parent, data);
		this.game = game;
	}

	public boolean dispatchEvent(Object source, Widget sender) {
		if (source == game.agreeButton) {
			this.dismiss();
			game.network.sendUndoAnswer(true);
			return true;
		}
		// Refuse sends its answer before dismissing, while agree dismisses first.
		if (source == game.refuseButton) {
			game.network.sendUndoAnswer(false);
			this.dismiss();
			return true;
		}
		return false;
	}

	public void dismiss() {
		game.challengePending = false;
		super.dismiss();
	}
}
