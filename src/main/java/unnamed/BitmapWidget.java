package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A pack frame showing one image region. Its record: s2 image index (table 0), then s2 x, y,
 * width and height of the region. The region is also the only child, so copies made by copyFrom
 * draw it too.
 */
public class BitmapWidget extends Sprite {
    public TileSprite bitmap;

    public void load(DataInputStream stream, int version) throws IOException {
        super.load(stream, version);
        CachedImage image = (CachedImage) DataFile.getLoaded().getItem(0, stream.readShort());
        int regionX = stream.readShort();
        int regionY = stream.readShort();
        int regionWidth = stream.readShort();
        int regionHeight = stream.readShort();
        this.bitmap = new TileSprite(image, regionX, regionY, regionWidth, regionHeight);
        this.allocChildren(1);
        this.setChild(this.bitmap, 0);
        this.setSize(regionWidth, regionHeight);
    }
}
