package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

/**
 * One record of the 510 configuration reply: the configuration texts by name at tag 0, for
 * example values["LordTGC"] holds the task definitions.
 */
public final class ConfigRecord extends Message {

	public Hashtable values = new Hashtable();

	public void write(DataWriter2 output) throws IOException {
		output.write(values, 0);
	}

	public void read(DataBuffer input) throws EOFException {
		// One empty key and value make the template of a string to string map.
		Hashtable template = new Hashtable();
		template.put("", "");
		values = (Hashtable) (input.readObject(template, 0, true));
	}

	public void dump(StringBuffer buf, int level) {
	}

}
