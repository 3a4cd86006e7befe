/*
 * Answer box for the opponent's time setting. Agree sends acceptance and opens a buttonless
 * waiting box. Refuse sends rejection and a seat operation, then turns this box into a notice
 * whose confirm button forwards game.lobbyToken to the owner and closes.
 */
package unnamed;

class StartWaitDialog extends MessageBox {

	private final ChessGame game;

	StartWaitDialog(ChessGame game, String text, Widget parent, Object data) {
		super(text, parent, data);
		this.game = game;
	}

	public boolean dispatchEvent(Object source, Widget sender) {
		if (source == game.agreeButton) {
			this.dismiss();
			game.network.sendTimeAnswer(true);
			MessageBox waiting = new MessageBox("等待开始游戏!", game, null);
			waiting.setButtons(null, null);
			waiting.createLabel("等待开始游戏!");
			waiting.confirmParent();
			return true;
		}
		if (source == game.refuseButton) {
			game.network.sendTimeAnswer(false);
			game.challengePending = false;
			// challengePending is cleared here as well, because this box stays open as the notice.
			this.removeChild(game.timerLabel);
			this.createLabel("\n您拒绝对方的时间设置\n点确定将回到专区列表!");
			this.setButtons(game.confirmButton, null);
			GameTable.sendSeatOp(GameTable.tableNo, GameTable.serverId);
			return true;
		}
		if (source == game.confirmButton) {
			owner.dispatchEvent(game.lobbyToken, sender);
			this.dismiss();
		}
		return false;
	}

	public void dismiss() {
		game.challengePending = false;
		super.dismiss();
	}
}
