package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A region of a pack image, drawn with its top left corner at the given point.
 */
public class TileSprite extends Sprite {
    private final CachedImage source;
    private final int regionX;
    private final int regionY;

    public TileSprite(CachedImage source, int regionX, int regionY, int width, int height) {
        this.source = source;
        this.regionX = regionX;
        this.regionY = regionY;
        this.setSize(width, height);
    }

    public CachedImage getImageSource() {
        return this.source;
    }

    /**
     * Nothing is drawn while the image has no data.
     */
    public void paintAt(Graphics g, int x, int y) {
        javax.microedition.lcdui.Image image = this.source.getImage();
        if (image != null) {
            g.drawRegion(image, this.regionX, this.regionY, this.width, this.height, 0, x, y,
                    Graphics.TOP | Graphics.LEFT);
        }
    }
}
