package unnamed;

import javax.microedition.lcdui.Graphics;

class CardRowPainter extends Widget {

	private final int gap;
	private final int top;
	private final AnimatedSprite board;
	private final GameScreen owner4;
	private final int layout;

	CardRowPainter(GameScreen screen, AnimatedSprite spriteImage, int skin, int x1, int y1) {
		this.owner4 = screen;
		this.board = spriteImage;
		this.layout = skin;
		this.gap = x1;
		this.top = y1;
	}

	/**
	 * Frame 0 is the backdrop and frame 6 is the right cap at width minus gap. Each layout fills
	 * the strip between them, top pixels high.
	 */
	public void paintBackground(Graphics g) {
		board.setFrame(0);
		board.setPosition(0, 0);
		board.paint(g);

		switch (this.layout) {
			case 0: {

				// Layout 0 is one tiled run from gap, with frame 3 placed at width minus twice the
				// gap.
				board.setFrame(4);
				TextUtil.fillTiled(g, board, this.gap, 0, GameScreen.getBubbleSize()[0] - this.gap * 3, this.top);
				
				board.setFrame(3);
				board.setPosition(GameScreen.getBubbleSize()[0] - this.gap * 2, 0);
				board.paint(g);

			} break;
            case 1: {

				// Layouts 1 and 3 use two tiled halves with a divider, frame 2 or 5. With width
				// 100 and gap 10, each half is 35 wide; they start at 10 and 55, and the divider
				// sits at 45.
				board.setFrame(4);
				TextUtil.fillTiled(g, board, this.gap, 0, (GameScreen.getBubbleSize()[0] - this.gap * 3) / 2, this.top);
				TextUtil.fillTiled(g, board, this.gap + (GameScreen.getBubbleSize()[0] - this.gap) / 2, 0, (GameScreen.getBubbleSize()[0] - this.gap * 3) / 2, this.top);
				
				board.setFrame(2);
				board.setPosition(this.gap + (GameScreen.getBubbleSize()[0] - this.gap * 3) / 2, 0);
				board.paint(g);
            } break;
			case 2: {	
				
				// Layout 2 puts frame 1 at the gap and tiles from twice the gap.
				board.setFrame(1);
				board.setPosition(this.gap, 0);
				board.paint(g);
				
				board.setFrame(4);
				TextUtil.fillTiled(g, board, this.gap * 2, 0, GameScreen.getBubbleSize()[0] - this.gap * 3, this.top);

			} break;
			case 3: {	
				
				board.setFrame(4);
				TextUtil.fillTiled(g, board, this.gap, 0, (GameScreen.getBubbleSize()[0] - this.gap * 3) / 2, this.top);
				TextUtil.fillTiled(g, board, this.gap + (GameScreen.getBubbleSize()[0] - this.gap) / 2, 0, (GameScreen.getBubbleSize()[0] - this.gap * 3) / 2, this.top);
				
				board.setFrame(5);
				board.setPosition(this.gap + (GameScreen.getBubbleSize()[0] - this.gap * 3) / 2, 0);
				board.paint(g);

			} break;
		}

		board.setFrame(6);
		board.setPosition(GameScreen.getBubbleSize()[0] - this.gap, 0);
		board.paint(g);
	}
}
