/*
 * Paints one menu cell. It narrows the clip, draws the sprite at its slot's fixed position with
 * the stored frame, centres the label under it, sets the label's highlight value from the shared
 * selected index, and then restores the caller's clip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

    /**
     * Draws one menu icon with its label centred below it. The label is highlighted when this
     * item's slot is selected.
     */
    class CellRenderer extends Widget {
        public AnimatedSprite cell;
        public RichTextItem label;
        public int frame;
        private int slot;

        private final MainMenuScreen menu;

        public CellRenderer(MainMenuScreen menu, AnimatedSprite cell, RichTextItem label, int frame, int slot) {
            this.menu = menu;
            this.frame = frame;
            this.cell = cell;
            this.label = label;
            this.slot = slot;
        }

        public void paintBody(Graphics graphics) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            // The clip height is the widget height minus the title bar's height and
            // CommandBar.barHeightFull, plus 5.
            graphics.setClip(0, 0, this.width, this.height - MainMenuScreen.getTitleBar(this.menu).getHeight() - CommandBar.barHeightFull + 5);
            if (this.cell != null) {
                this.cell.setFrame(this.frame);
                this.cell.setPosition(MainMenuScreen.getItemPositions()[this.slot][0], MainMenuScreen.getItemPositions()[this.slot][1]);
                this.cell.paint(graphics);
                // The label is offset by half the leftover width. A 40-pixel cell with a 30-pixel
                // first line puts the label 5 pixels right of the cell's left edge and 5 pixels
                // below the cell.
                this.label.setPosition(this.cell.getX() + (this.cell.getWidth() - BaseApp.textFont.stringWidth(this.label.getFirstLine())) / 2, this.cell.getY() + this.cell.getHeight() + 5);
                if (MainMenuScreen.selectedIndex == this.slot) {
                    this.label.highlightColor = 16707979;
                } else {
                    this.label.highlightColor = 16777215;
                }

                this.label.paint(graphics);
            }

            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }
