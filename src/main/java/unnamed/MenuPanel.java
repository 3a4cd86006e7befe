/*
 * Holds four GridLayout items read from a stream and paints each over the view rectangle kept in
 * viewX, viewY, viewWidth and viewHeight. After each paint, every cell of item 1 calls
 * advanceFrame on the child at its current index. paintItems needs load to have run first, because
 * load fills the items.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MenuPanel extends Sprite {
	
   private int itemCount = 4;
   private Vector items = new Vector();
   public int viewX,viewY,viewWidth,viewHeight;
   
   public Vector getItems() {
    	return items;
    }
    
    public GridLayout getItem(int index) {
    	return (GridLayout)items.elementAt(index);
    }
   
    public void paintAt(Graphics g, int x,int y) {
		// The translation is undone afterwards, so the caller's origin is unchanged.
		g.translate(x, y);
		paintItems(g, viewX, viewY, viewWidth, viewHeight);
		g.translate(-x, -y);
    }
    
    public void paintItems(Graphics g, int x, int y, int width, int height) {
		for (int i = 0; i < items.size(); i++) {
			GridLayout gl = (GridLayout)(items.elementAt(i));
			gl.paintRegion(g, x, y, width, height);
		}
		if (getItem(1) != null) {
			Vector cells = getItem(1).getCells();
			
			for (int i = 0; i < cells.size(); i++) {
				GroupList clips = (GroupList)cells.elementAt(i);

				Group clip = (Group)clips.getChild(clips.getCurrentIndex());

				if(clip != null)
					clip.advanceFrame();
			}
		}
	}

	public void load(DataInputStream dis, int version) throws IOException {
		super.load(dis,version);
		// The stored count can be below itemCount: with 2, items 0 and 1 are loaded and items 2
		// and 3 are left as new, unread GridLayouts, so after load there are always four items.
		short count = dis.readShort();
		items.removeAllElements();
		for (int i = 0; i < itemCount; i++) {
			GridLayout gl = new GridLayout(i);
			if (i < count) {
				gl.load(dis, version);
			}
			items.addElement(gl);
		}
	}
}
