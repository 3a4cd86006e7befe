/*
 * Paints a horizontal strip as wide as LandlordTable.getBubbleSize()[0], built from cellWidth-wide
 * sprite frames. The value of position chooses where the marker frame sits. A value outside 0 to 2
 * paints only the two end caps.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Paints a strip from sprite frames: frame 0 is the left cap, frame 6 the right cap, frame 4 is
 * tiled between, and a marker frame is placed according to position.
 */
class PagerItem extends Widget {
  private final AnimatedSprite sprite;
  private final int position;
  private final int cellWidth;
  private final int cellHeight;
  private final LandlordTable table;

  PagerItem(LandlordTable table, AnimatedSprite sprite, int position, int cellWidth, int cellHeight) {
    this.table = table;
    this.sprite = sprite;
    this.position = position;
    this.cellWidth = cellWidth;
    this.cellHeight = cellHeight;
  }

  public void paintBackground(Graphics g) {
    sprite.setFrame(0);
    sprite.setPosition(0, 0);
    sprite.paint(g);
    switch (position) {
      case 0:
        sprite.setFrame(4);
        // Position 0 puts marker frame 3 just before the right cap. For example, with width 100
        // and cell 10, tiles cover 10 to 80, the marker sits at 80 and the cap at 90.
        TextUtil.fillTiled(g, sprite, cellWidth, 0, LandlordTable.getBubbleSize()[0] - 3 * cellWidth, cellHeight);
        sprite.setFrame(3);
        sprite.setPosition(LandlordTable.getBubbleSize()[0] - 2 * cellWidth, 0);
        sprite.paint(g);
        break;
      case 1:
        sprite.setFrame(4);
        // Position 1 splits the tiling into halves of (width − 3·cell)/2 and centres marker frame
        // 2 between them. With 100 and 10, tiles cover 10 to 45, the marker sits at 45 and tiles
        // cover 55 to 90.
        TextUtil.fillTiled(g, sprite, cellWidth, 0, (LandlordTable.getBubbleSize()[0] - 3 * cellWidth) / 2, cellHeight);
        TextUtil.fillTiled(
            g,
            sprite,
            cellWidth * 2 + (LandlordTable.getBubbleSize()[0] - 3 * cellWidth) / 2,
            0,
            (LandlordTable.getBubbleSize()[0] - 3 * cellWidth) / 2,
            cellHeight);
        sprite.setFrame(2);
        sprite.setPosition(cellWidth + (LandlordTable.getBubbleSize()[0] - 3 * cellWidth) / 2, 0);
        sprite.paint(g);
        break;
      case 2:
        // Position 2 places marker frame 1 right after the left cap and tiles from 2·cell to the
        // right cap.
        sprite.setFrame(1);
        sprite.setPosition(cellWidth, 0);
        sprite.paint(g);
        sprite.setFrame(4);
        TextUtil.fillTiled(g, sprite, cellWidth * 2, 0, LandlordTable.getBubbleSize()[0] - 3 * cellWidth, cellHeight);
        break;
      default:
    }
    // The right cap is painted for every position, including unknown ones.
    sprite.setFrame(6);
    sprite.setPosition(LandlordTable.getBubbleSize()[0] - cellWidth, 0);
    sprite.paint(g);
  }
}
