/*
 * Message carrying a short code, an int result and a byte payload, written and read as fields
 * tagged 0, 1 and 2 in that order.
 */
package unnamed;

public final class SyncData extends Message {
	public short code;
	public int result;
	public byte[] payload;

	public SyncData() {
		this.code = 0;
		this.result = 0;
		// The payload starts as a one-byte array rather than null.
		this.payload = new byte[1];
	}

	@Override
	public boolean equals(Object o) {
		// Compares all three fields through Equality, after casting the argument to SyncData.
		SyncData other = (SyncData) o;
		return Equality.equalShorts(this.code, other.code)
				&& Equality.equalInts(this.result, other.result)
				&& Equality.equalObjects(this.payload, other.payload);
	}

	@Override
	public void write(DataWriter2 writer) {
		try {
			// An exception while writing is printed, and the remaining fields are skipped.
			writer.write(this.code, 0);
			writer.write(this.result, 1);
			writer.write(this.payload, 2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void read(DataBuffer buffer) {
		try {
			this.code = 0;
			// Each field is reset before reading, and its current value is passed to buffer.read
			// along with true.
			this.code = buffer.read(this.code, 0, true);
			this.result = 0;
			this.result = buffer.read(this.result, 1, true);
			this.payload = new byte[1];
			this.payload[0] = 0;
			this.payload = buffer.read(this.payload, 2, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void dump(StringBuffer buffer, int indent) {
	}
}
