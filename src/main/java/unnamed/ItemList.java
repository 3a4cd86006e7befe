/*
 * A message whose total and items are serialized as fields 0 and 1. Before the read, items becomes
 * a one-element Vector holding an empty String and is passed to readObject, and the Vector
 * returned replaces items.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

public final class ItemList extends Message {

	public int total;
	
	public Vector items = new Vector();
	
	public void write(DataWriter2 output) throws IOException {
		output.write(total, 0);
		output.write(items, 1);
	}

	public void read(DataBuffer input) throws EOFException {
		total = input.read(total, 0, true);
		items = new Vector();
		items.addElement("");
		items = (Vector) (input.readObject(items, 1, true));	
	}

	public void dump(StringBuffer buf, int level) {
	}

}
