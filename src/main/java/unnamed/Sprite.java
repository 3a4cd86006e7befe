/*
 * Forms a tree of frames: a sprite with children shows only the child at currentIndex, and one
 * without children draws nothing here. Painting and frame size pass down to the current child,
 * with the parent's position handed down instead of the child's own. Changing the frame through
 * advanceFrame or setCurrentIndex asks GameCanvas for a repaint, and with autoAdvance set each
 * paint moves on to the next frame.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Sprite {
    public Sprite[] children;
    public boolean autoAdvance = false;
    public boolean looping = true;
    private int currentIndex;
    protected int width;
    protected int height;
    protected int x;
    protected int y;

    public Sprite() {
    }

    public void copyFrom(Sprite sprite) {
        if (sprite != null) {
            // Shares the same children array rather than copying it, and leaves autoAdvance and
            // looping as they were.
            this.children = sprite.children;
            this.currentIndex = sprite.currentIndex;
            this.x = sprite.x;
            this.y = sprite.y;
            this.width = sprite.width;
            this.height = sprite.height;
        }
    }

    public void setPosition(int newX, int newY) {
        this.x = newX;
        this.y = newY;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public void setSize(int newWidth, int newHeight) {
        this.width = newWidth;
        this.height = newHeight;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public int getFrameWidth() {
        if (this.children != null) {
            // Size comes from the leaf at the end of the current frame path; only a sprite without
            // children reports its own width.
            return this.children[this.currentIndex].getFrameWidth();
        } else {
            return this.width;
        }
    }

    public int getFrameHeight() {
        if (this.children != null) {
            return this.children[this.currentIndex].getFrameHeight();
        } else {
            return this.height;
        }
    }

    public final int getCurrentIndex() {
        return this.currentIndex;
    }

    /**
     * On the last frame this wraps to 0 when looping and otherwise stays put. A repaint is asked
     * for either way.
     */
    public final void advanceFrame() {
        if (this.children == null) {
            return;
        }
        if (this.currentIndex + 1 < this.children.length) {
            this.currentIndex++;
        } else if (this.looping) {
            this.currentIndex = 0;
        }
        GameCanvas.getInstance().requestRepaint();
    }

    public void setCurrentIndex(int newIndex) {
        this.currentIndex = newIndex;
        // No range check here; paintAt skips drawing while the index is out of range.
        GameCanvas.getInstance().requestRepaint();
    }

    public void allocChildren(int count) {
        this.children = new Sprite[count];
    }

    public final void setChild(Sprite child, int index) {
        this.children[index] = child;
    }

    public final Sprite getChild(int index) {
        if (this.children == null) {
            return null;
        }
        return this.children[index];
    }

    public final void paint(Graphics g) {
        paintAt(g, this.x, this.y);
    }

    public void paintAt(Graphics g, int newX, int newY) {
        if (this.children == null) {
            return;
        }
        int childCount = this.children.length;
        if (this.currentIndex >= 0 && this.currentIndex < childCount) {
            // Passes the given position down, so a child's own x and y are not used when drawn
            // this way.
            this.children[this.currentIndex].paintAt(g, newX, newY);
            if (this.autoAdvance) {
                // Advancing after each draw also requests a repaint, so an auto-advancing sprite
                // keeps producing frames while it is painted.
                advanceFrame();
            }
        }
    }

    public void load(DataInputStream stream, int version) throws IOException {
    }

    /**
     * Returns an Animation bound to this sprite that starts disabled.
     */
    public Animation createView() {
        Animation animation = new Animation();
        animation.setSprite(this);
        animation.enabled = false;
        return animation;
    }
}
