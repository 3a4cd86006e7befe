/*
 * Holds a tiled layer read from a stream and paints the part of it that falls inside a viewport.
 * load reads a header bit that picks grid mode or free mode, then a list of cells built by
 * readCell according to layoutType, then the cell size and grid dimensions. In grid mode each grid
 * byte indexes the cells vector, and paintRegion positions and paints the matching cell sprite for
 * each visible tile. In free mode load copies cells into positioned sprites, and paintRegion
 * paints those shifted by the viewport. Before the first load the grid is empty, so grid-mode
 * painting returns at once.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GridLayout extends Sprite {

	private Vector cells = new Vector();
	/**
	 * Filled only for layoutType 0, one entry per cell, with the top four bits of each cell's
	 * short; it is allocated on the first load only, so later loads reuse its length.
	 */
	private int[] cellIds;
	protected int layoutType;
	private boolean gridMode = true;

	private int cellWidth;
	private int cellHeight;
	private int rows;
	private int columns;
	/**
	 * Indexed [row][column]; a byte of 0xff marks an empty tile, and any other value is an
	 * unsigned index into cells.
	 */
	private byte[][] grid = new byte[0][0];

	// freely placed sprites, used when not in grid mode
	private Vector sprites = new Vector();

	public GridLayout(int type) {
		layoutType = type;
	}

	/**
	 * Paints the w by h region whose top left is (x, y) in layer pixels; tiles are shifted by -x
	 * and -y so they land relative to the graphics origin.
	 */
	public void paintRegion(Graphics g, int x, int y, int w, int h) {
		if (gridMode){
			byte[][] g_grid = grid; // speed up
	
			if (g_grid == null || g_grid.length == 0 || g_grid[0] == null)
				return;
	
			if (layoutType == 2)
				return;
	
			int oldClipX = g.getClipX();
			int oldClipY = g.getClipY();
			int oldClipW = g.getClipWidth();
			int oldClipH = g.getClipHeight();
	
			// Narrows the caller's clip to the region; the old clip is restored at the end so
			// callers see it unchanged.
			g.clipRect(0, 0, w, h);
	
			// Start tile is a floor division and count a ceiling, e.g. x=10, w=100, cellWidth=32
			// gives startX 0 and countX (10+100+31)/32 - 0 = 4, covering tiles 0 to 3.
			int startX = x / cellWidth;
			int startY = y / cellHeight;
			int countX = (x + w + cellWidth - 1) / cellWidth - startX;
			int countY = (y + h + cellHeight - 1) / cellHeight - startY;
			int pixelX = 0;
			int pixelY = 0;
	
			// Type 1 offsets every cell by half a cell, so one extra row and column are taken in
			// to cover the far edge.
			if (layoutType == 1) {
				++countX;
				++countY;
				
				pixelX = cellWidth /2;
				pixelY = cellHeight/2;
			}
	
			int rightBound = startX + countX;
			int bottomBound = startY + countY;

			int length = cells.size();

			for (int row = startY; row < bottomBound; ++row)
				for (int column = startX; column < rightBound; ++column) {
					// Tiles outside the grid are skipped, so a viewport past the grid edge paints
					// nothing there; each row's own length is checked.
					if (row >= 0 && row < g_grid.length && column >= 0
							&& column < g_grid[row].length) {
						if (g_grid[row][column] != (byte)0xff) {
							// Masked so the byte reads as 0 to 254 rather than as a negative
							// number.
							int cid = g_grid[row][column] & 0xff;
	
							// won't paint if id >= length !!!
							if (cid < length) {
								Sprite s = (Sprite) cells.elementAt(cid);
								s.setPosition(column * cellWidth - x + pixelX, row * cellHeight - y + pixelY);
								s.paint(g);
							}
						}
					}
				}
	
			g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);

		}else{
			for (int i = 0; i < sprites.size(); ++i) {
				Sprite s = (Sprite) sprites.elementAt(i);
				// Free sprites keep layer coordinates; paintAt draws each one shifted by the
				// viewport origin.
				s.paintAt(g,s.getX()-x,s.getY()-y);
			}
			
		}
	}

	public Vector getCells() {
		return cells;
	}

	/**
	 * Reads in a fixed order: header byte, cell count, cells, cell width, cell height, rows,
	 * columns, then either rows*columns tile bytes or a sprite list; version is only passed on to
	 * readCell.
	 */
	public void load(DataInputStream dis, int version) throws IOException {

	       byte header = dis.readByte();    
	    // Only the top bit of the header is used; 0 selects grid mode.
	    int bit = (header >>> 7);
	    gridMode= (bit==0);
	    
		short cellCount = dis.readShort();
		
		cells.removeAllElements();
		
		// cell id info is allocated once
		if (layoutType == 0 && cellIds == null)
			cellIds = new int[cellCount];

		DataFile resources = DataFile.getLoaded();

		for (int i = 0; i < cellCount; ++i)
			cells.addElement(readCell(resources, dis, version, cellIds, i));

		cellWidth = dis.readShort();

		cellHeight = dis.readShort();

		rows = dis.readShort();

		columns = dis.readShort();

		if (gridMode) {
			grid = new byte[rows][columns];

			// Tile bytes are stored row by row; dis.read returns -1 at end of stream, which casts
			// to 0xff, an empty tile.
			for (int j = 0; j < rows; ++j)
				for (int i = 0; i < columns; ++i)
					grid[j][i] = (byte) dis.read();
		} else { // ! grid mode
			sprites.removeAllElements();

			// Each entry is a cell id byte followed by unsigned x and y shorts; skipped entries
			// are still read in full, so the stream stays aligned.
			int count = dis.readUnsignedShort();

			for (int i = 0; i < count; ++i) {
				int id = dis.read();
				int x = dis.readUnsignedShort();
				int y = dis.readUnsignedShort();
				
				// skip empty or unknown cell ids
				if (id == 255)
					continue;
		
				if (id >= cellCount){
					continue;
				}
				Sprite sp=(Sprite)cells.elementAt(id&0xff);
				Sprite s=null;
				// Copies the cell into a new sprite so entries sharing one cell can each hold
				// their own position.
				if(layoutType==0){
					s= new BitmapWidget();
				}else{
					s= new GroupList();
				}
				s.copyFrom(sp);
				s.setPosition(x,y);
				sprites.addElement(s);
			}
		}
	}

	/**
	 * Reads one cell in the format of layoutType: type 0 a packed short resolving to a resource of
	 * kind 1, types 1 and 3 a short resolving to a resource of kind 4, and type 2 a byte array;
	 * any other type reads nothing and returns null.
	 */
	public Object readCell(DataFile resources, DataInputStream dis, int version, int[] cids, int index) throws IOException {

		int cid, dum;

		switch (layoutType) {
		case 0: 
			short data = dis.readShort();
			// For 0x1234, cid is 0x234 and dum is 1. The mask keeps dum to the top four bits of a
			// negative short as well.
			cid = data & 0xfff;
			dum = (data >>> 12) & 0xf;
			
			Sprite s = (Sprite) resources.getItem(1, cid);
			
			if (cids != null)
				cids[index] = dum;

			return s;

		case 1:
		case 3:
			return (Sprite) resources.getItem(4, dis.readShort());

		case 2:
			return (byte[]) DataFile.readArray(dis, -1, 3);
		}
		return null;	
	}
}
