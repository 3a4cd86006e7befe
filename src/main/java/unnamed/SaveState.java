/*
 * Message holding a short code and a byte payload, which are written and read as tagged fields 0
 * and 1 through DataWriter2 and DataBuffer.
 */
package unnamed;

public final class SaveState extends Message {
    public byte[] payload;
    public short code;

    public SaveState() {
        this.code = 0;
        // The payload starts as a single zero byte.
        this.payload = new byte[1];
    }

    public boolean equals(Object obj) {
        SaveState other = (SaveState) obj;
        // Compares the codes first, then the payloads, through the Equality helpers.
        return Equality.equalShorts(this.code, other.code)
                && Equality.equalObjects(this.payload, other.payload);
    }

    public void write(DataWriter2 writer) {
        try {
            writer.write(this.code, 0);
            writer.write(this.payload, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void read(DataBuffer buffer) {
        try {
            // Defaults are set before each read. Read errors are printed, not thrown.
            this.code = 0;
            this.code = buffer.read(this.code, 0, true);
            this.payload = new byte[1];
            this.payload[0] = 0;
            this.payload = buffer.read(this.payload, 1, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds nothing to the buffer for this message.
     */
    public void dump(StringBuffer sb, int indent) {
    }
}
