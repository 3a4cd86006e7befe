/*
 * Defines a sprite made of child sprites at fixed offsets. load reads the base data, then the
 * child list, fetching each child from the loaded DataFile and recording its offset. It sizes the
 * sprite to the box around the children. paintAt then draws each child at its offset relative to
 * the given point.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class CompositeSprite extends Sprite {
	/**
	 * One {x, y} pair per child, indexed in step with children and filled by load.
	 */
	private int[][] offsets; //offset positions for each child

	public void paintAt(Graphics g, int x, int y) {
		Sprite[] children = this.children;
		if (children != null) {
			// Moving the Graphics origin lets children paint at their raw offsets; the inverse
			// translate restores the caller's origin.
			g.translate(x, y);
			int n = children.length;
			for (int i = 0; i < n; i++) {
				children[i].paintAt(g, this.offsets[i][0], this.offsets[i][1]);
			}
			g.translate(-x, -y);
		}
	}

	/**
	 * Returns the bounding-box size computed in load rather than the size of any one child.
	 */
	public int getFrameWidth() {
		return this.width;
	}

	public int getFrameHeight() {
		return this.height;
	}

	public void load(DataInputStream dis, int version) throws IOException {
		super.load(dis, version);
		short childCount = dis.readShort();
		this.offsets = new int[childCount][2];
		this.allocChildren(childCount);
		// The box starts at 0 on both axes, so it always includes the sprite's origin even when
		// every child lies to one side.
		int minX = 0, minY = 0, maxX = 0, maxY = 0; // bbox

		for (int i = 0; i < childCount; i++) {
			// Each int packs 11 bits of x, 11 bits of y and a 10-bit item index; subtracting 1024
			// gives offsets in -1024..1023, so an x field of 1030 means 6.
			int packed = dis.readInt();
			this.offsets[i][0] = (packed >>> 21) - 1024;
			this.offsets[i][1] = ((packed << 11) >>> 21) - 1024;
			// The low 10 bits pick a type-1 item from the currently loaded DataFile, which must
			// already hold the referenced sprites.
			Sprite frame = ((Sprite) DataFile.getLoaded().getItem(1, (packed << 22) >>> 22));
			this.setChild(frame, i);
			minX = Math.min(minX, this.offsets[i][0]);
			minY = Math.min(minY, this.offsets[i][1]);
			maxX = Math.max(maxX, this.offsets[i][0] + frame.getWidth());
			maxY = Math.max(maxY, this.offsets[i][1] + frame.getHeight());
		}

		// A child at x -4 that is 10 wide and one at x 2 that is 8 wide give minX -4 and maxX 10,
		// so the width is 14.
		this.setSize(maxX - minX, maxY - minY);
	}
}
