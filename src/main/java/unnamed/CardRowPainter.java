/*
 * Paints a row backdrop from the frames of one AnimatedSprite: the full backdrop at the origin,
 * then a middle strip chosen by layout, then a right cap. All widths come from
 * GameScreen.getBubbleSize()[0] and gap. The same sprite is reused for every piece, so its frame
 * and position are set before each paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

class CardRowPainter extends Widget {

	private final int gap;
	private final int cellHeight;
	private final AnimatedSprite sprite;
	private final GameScreen screen;
	private final int layout;

	CardRowPainter(GameScreen screen, AnimatedSprite sprite, int layout, int gap, int cellHeight) {
		this.screen = screen;
		this.sprite = sprite;
		this.layout = layout;
		this.gap = gap;
		this.cellHeight = cellHeight;
	}

	/**
	 * Frame 0 is the backdrop and frame 6 is the right cap at width minus gap. Each layout fills
	 * the strip between them, cellHeight pixels high.
	 */
	public void paintBackground(Graphics g) {
		sprite.setFrame(0);
		sprite.setPosition(0, 0);
		sprite.paint(g);

		// Layouts 0 and 2 tile one strip and add a single piece, on the right (frame 3) or the
		// left (frame 1). Layouts 1 and 3 tile two half strips with a divider between them (frame
		// 2 or 5). Any other layout paints only the backdrop and the cap.
		switch (this.layout) {
			case 0: {

				sprite.setFrame(4);
				TextUtil.fillTiled(g, sprite, this.gap, 0, GameScreen.getBubbleSize()[0] - this.gap * 3, this.cellHeight);
				
				sprite.setFrame(3);
				sprite.setPosition(GameScreen.getBubbleSize()[0] - this.gap * 2, 0);
				sprite.paint(g);

			} break;
            case 1: {

				sprite.setFrame(4);
				TextUtil.fillTiled(g, sprite, this.gap, 0, (GameScreen.getBubbleSize()[0] - this.gap * 3) / 2, this.cellHeight);
				// Example with width 200 and gap 10: each half is (200-30)/2 = 85 wide. The first
				// half starts at 10 and the second at 10+95 = 105, and the divider is drawn at
				// 10+85 = 95.
				TextUtil.fillTiled(g, sprite, this.gap + (GameScreen.getBubbleSize()[0] - this.gap) / 2, 0, (GameScreen.getBubbleSize()[0] - this.gap * 3) / 2, this.cellHeight);
				
				sprite.setFrame(2);
				sprite.setPosition(this.gap + (GameScreen.getBubbleSize()[0] - this.gap * 3) / 2, 0);
				sprite.paint(g);
            } break;
			case 2: {	
				
				sprite.setFrame(1);
				sprite.setPosition(this.gap, 0);
				sprite.paint(g);
				
				sprite.setFrame(4);
				TextUtil.fillTiled(g, sprite, this.gap * 2, 0, GameScreen.getBubbleSize()[0] - this.gap * 3, this.cellHeight);

			} break;
			case 3: {	
				
				sprite.setFrame(4);
				TextUtil.fillTiled(g, sprite, this.gap, 0, (GameScreen.getBubbleSize()[0] - this.gap * 3) / 2, this.cellHeight);
				TextUtil.fillTiled(g, sprite, this.gap + (GameScreen.getBubbleSize()[0] - this.gap) / 2, 0, (GameScreen.getBubbleSize()[0] - this.gap * 3) / 2, this.cellHeight);
				
				sprite.setFrame(5);
				sprite.setPosition(this.gap + (GameScreen.getBubbleSize()[0] - this.gap * 3) / 2, 0);
				sprite.paint(g);

			} break;
		}

		sprite.setFrame(6);
		sprite.setPosition(GameScreen.getBubbleSize()[0] - this.gap, 0);
		sprite.paint(g);
	}
}
