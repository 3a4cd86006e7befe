/*
 * Paints a horizontal strip as wide as GomokuGame.seatPanelSize()[0], built from cellWidth-wide
 * sprite frames. Seats 0 and 1 get the same layout: two equal tiled runs of (width − 3·cell)/2
 * each, with frame 5 placed between them. For example, with width 100 and cell 10, tiles cover 10
 * to 45, frame 5 sits at 45, tiles cover 55 to 90, and the right cap is at 90. Any other seatIndex
 * paints only the left and right caps and leaves the middle empty.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Paints a strip from sprite frames: frame 0 is the left cap, frame 6 the right cap, frame 4 is
 * tiled between, and frame 5 is centred for seatIndex 0 or 1.
 */
class WidePagerItem extends Widget {
  private final AnimatedSprite sprite;
  private final int seatIndex;
  private final int cellWidth;
  private final int cellHeight;
  private final GomokuGame game;

  WidePagerItem(
      GomokuGame game, AnimatedSprite sprite, int seatIndex, int cellWidth, int cellHeight) {
    this.game = game;
    this.sprite = sprite;
    this.seatIndex = seatIndex;
    this.cellWidth = cellWidth;
    this.cellHeight = cellHeight;
  }

  public void paintBackground(Graphics g) {
    sprite.setFrame(0);
    sprite.setPosition(0, 0);
    sprite.paint(g);
    switch (seatIndex) {
      case 0:
        sprite.setFrame(4);
        TextUtil.fillTiled(
            g, sprite, cellWidth, 0, (GomokuGame.seatPanelSize()[0] - 3 * cellWidth) / 2, cellHeight);
        TextUtil.fillTiled(
            g,
            sprite,
            cellWidth * 2 + (GomokuGame.seatPanelSize()[0] - 3 * cellWidth) / 2,
            0,
            (GomokuGame.seatPanelSize()[0] - 3 * cellWidth) / 2,
            cellHeight);
        sprite.setFrame(5);
        sprite.setPosition(cellWidth + (GomokuGame.seatPanelSize()[0] - 3 * cellWidth) / 2, 0);
        sprite.paint(g);
        break;
      case 1:
        sprite.setFrame(4);
        TextUtil.fillTiled(
            g, sprite, cellWidth, 0, (GomokuGame.seatPanelSize()[0] - 3 * cellWidth) / 2, cellHeight);
        TextUtil.fillTiled(
            g,
            sprite,
            cellWidth * 2 + (GomokuGame.seatPanelSize()[0] - 3 * cellWidth) / 2,
            0,
            (GomokuGame.seatPanelSize()[0] - 3 * cellWidth) / 2,
            cellHeight);
        sprite.setFrame(5);
        sprite.setPosition(cellWidth + (GomokuGame.seatPanelSize()[0] - 3 * cellWidth) / 2, 0);
        sprite.paint(g);
        break;
      default:
    }
    // The right cap is painted for every seatIndex, including unknown ones.
    sprite.setFrame(6);
    sprite.setPosition(GomokuGame.seatPanelSize()[0] - cellWidth, 0);
    sprite.paint(g);
  }
}
