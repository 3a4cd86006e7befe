/*
 * Paints a bar background from frames of one shared sprite: frame 0 at the origin, frame 6 flush
 * against the seat panel's right edge, and, for kind 0 or 1, a middle frame between two runs of
 * frame 4 filled by TextUtil.fillTiled. Each paint resets the sprite's frame and position first,
 * so the order setFrame, setPosition, paint must hold. Other kinds get only the two end frames.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

class ButtonBar extends Widget {

	private final AnimatedSprite painter;
	private final int kind;
	private final int buttonWidth;
	private final int buttonHeight;
	private final ChessGame game;

	ButtonBar(ChessGame game, AnimatedSprite painter, int kind, int buttonWidth, int buttonHeight) {
		this.game = game;
		this.painter = painter;
		this.kind = kind;
		this.buttonWidth = buttonWidth;
		this.buttonHeight = buttonHeight;
	}

	public void paintBackground(Graphics graphics) {
		painter.setFrame(0);
		painter.setPosition(0, 0);
		painter.paint(graphics);
		// With panel width W and button width b, each filler gap is (W - 3b) / 2. For example, W
		// 240 and b 40 give gaps of 60 at x 40 and x 140, with the middle frame at x 100.
		switch (this.kind) {
			case 0:
				painter.setFrame(4);
				TextUtil.fillTiled(graphics, painter, buttonWidth, 0,
						(ChessGame.seatPanelSize()[0] - 3 * buttonWidth) / 2, buttonHeight);
				TextUtil.fillTiled(graphics, painter,
						buttonWidth + (ChessGame.seatPanelSize()[0] - buttonWidth) / 2, 0,
						(ChessGame.seatPanelSize()[0] - 3 * buttonWidth) / 2, buttonHeight);
				painter.setFrame(2);
				painter.setPosition(buttonWidth + (ChessGame.seatPanelSize()[0] - 3 * buttonWidth) / 2, 0);
				painter.paint(graphics);
				break;
			case 1:
				painter.setFrame(4);
				TextUtil.fillTiled(graphics, painter, buttonWidth, 0,
						(ChessGame.seatPanelSize()[0] - 3 * this.buttonWidth) / 2, this.buttonHeight);
				TextUtil.fillTiled(graphics, painter,
						2 * this.buttonWidth + (ChessGame.seatPanelSize()[0] - 3 * this.buttonWidth) / 2,
						0, (ChessGame.seatPanelSize()[0] - 3 * this.buttonWidth) / 2, this.buttonHeight);
				painter.setFrame(5);
				painter.setPosition(
						this.buttonWidth + (ChessGame.seatPanelSize()[0] - 3 * this.buttonWidth) / 2, 0);
				painter.paint(graphics);
			default:
				break;
		}
		painter.setFrame(6);
		painter.setPosition(ChessGame.seatPanelSize()[0] - this.buttonWidth, 0);
		painter.paint(graphics);
	}
}
