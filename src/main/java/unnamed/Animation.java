package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A widget showing a pack sprite, sized to its current frame; each tick moves the sprite on by
 * one frame.
 */
public class Animation extends Widget {
    private Sprite sprite;

    public void setSprite(Sprite sprite) {
        this.sprite = sprite;
        this.setSize(sprite.getFrameWidth(), sprite.getFrameHeight());
    }

    public void layout() {
        super.layout();
        if (this.sprite != null) {
            this.sprite.advanceFrame();
        }
    }

    public void paintBody(Graphics g) {
        super.paintBody(g);
        if (this.sprite != null) {
            this.sprite.paintAt(g, 0, 0);
        }
    }
}
