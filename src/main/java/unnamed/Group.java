package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * An animation clip: its children are the frames, composite sprites of table 2, shown one at a
 * time. Its record, like those of GroupList and GroupNode: s2 count, then count s2 indices into
 * the table of the children.
 */
public class Group extends Sprite {

    /**
     * The DataFile table the children's indices refer to.
     */
    protected int childTable = 2;

    public void load(DataInputStream stream, int version) throws IOException {
        super.load(stream, version);
        int count = stream.readShort();
        this.allocChildren(count);
        int maxWidth = 0, maxHeight = 0;
        for (int i = 0; i < count; i++) {
            Sprite child = (Sprite) DataFile.getLoaded().getItem(this.childTable, stream.readShort());
            this.setChild(child, i);
            maxWidth = Math.max(maxWidth, child.getWidth());
            maxHeight = Math.max(maxHeight, child.getHeight());
        }
        this.setSize(maxWidth, maxHeight);
    }
}
