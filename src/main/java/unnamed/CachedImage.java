/*
 * Holds an image resource as encoded bytes and decodes it into an Image only when it is first
 * requested, then drops the bytes. retain and release count users. When the count falls from 1 to
 * 0, both the bytes and the decoded image are dropped. load reads the base Sprite fields and then
 * skips a length-prefixed block.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class CachedImage extends Sprite {
    private byte[] data;
    private Image image;
    private final int resourceId;
    private int refCount;

    public CachedImage(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return this.resourceId;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public boolean hasData() {
        return this.data != null || this.image != null;
    }

    public void retain() {
        ++this.refCount;
    }

    public void release() {
        // A release at a count of zero does nothing, so the count never goes negative and an image
        // that was never retained is not freed here.
        if (this.refCount > 0) {
            --this.refCount;
            if (this.refCount == 0) {
                this.data = null;
                this.image = null;
            }
        }

    }

    public Image getImage() {
        // If decoding throws, the exception is swallowed, the bytes are kept and null is returned,
        // so the next call tries again.
        if (this.image == null && this.data != null) {
            try {
                this.image = Image.createImage(this.data, 0, this.data.length);
                this.data = null;
                // The sprite size comes from the decoded dimensions, so it is known only after the
                // first successful getImage.
                this.setSize(this.image.getWidth(), this.image.getHeight());
            } catch (Exception ignored) {

            }
        }

        return this.image;
    }

    public void load(DataInputStream in, int version) throws IOException {
        // The base fields come first in the stream, so this order must match the stored layout.
        super.load(in, version);
        // length of the skipped block; 0xFFFF marks a following 32-bit length
        int length = in.readUnsignedShort();
        if (length == 65535) {
            length = in.readInt();
        }

        in.skip(length);
    }
}
