/*
 * A message carrying type, timestamp, size and a Vector of entries, written and read as fields 0
 * to 3. equals compares all four and casts its argument without a type check. read and write print
 * and swallow any exception.
 */
package unnamed;

import java.util.Vector;

public final class SaveRecord extends Message {

	public short type = 0;
	public int timestamp = 0;	
	public int size = 0;
	public Vector entries = new Vector();
	
	public boolean equals(Object other) {
		SaveRecord data = (SaveRecord) other;
		return Equality.equalShorts(this.type, data.type) &&
				Equality.equalInts(this.timestamp, data.timestamp) &&
				Equality.equalInts(this.size, data.size) &&
				Equality.equalObjects(this.entries, data.entries);
	}

	public void write(DataWriter2 output) {
		try {
			output.write(type, 0);
			output.write(timestamp, 1);
			output.write(size, 2);
			output.write(entries, 3);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void read(DataBuffer input) {
		try {
			// Each field is zeroed before its read, so a failure leaves it at zero rather than at
			// an earlier value. Fields after the failure are left unchanged.
			type = 0;
			type = input.read(type, 0, true);
			timestamp = 0;
			timestamp = input.read(timestamp, 1, true);			
			size = 0;
			size = input.read(size, 2, true);
			entries = new Vector();
			SyncData elem = new SyncData();
			// The vector passed for field 3 is seeded with one SyncData element, and the Vector
			// returned replaces entries.
			entries.addElement(elem);
			entries = (Vector) (input.readObject(entries, 3, true));			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void dump(StringBuffer buf, int level) {
	}

}
