package unnamed;

/**
 * One entry of the resource index reply (504): the download URL, the resource name, the lowest
 * version it serves and its current version.
 */
public final class SaveRecord2 extends Message {
    public String token = "";
    public String url = "";
    public int score;
    public int slot;

    public void write(DataWriter2 writer) {
        writer.write(this.token, 0);
        writer.write(this.url, 1);
        writer.write(this.score, 2);
        writer.write(this.slot, 3);
    }

    public void read(DataBuffer buffer) {
        this.token = buffer.read(this.token, 0, true);
        this.url = buffer.read(this.url, 1, true);
        this.score = buffer.read(this.score, 2, true);
        this.slot = buffer.read(this.slot, 3, true);
    }

    public void dump(StringBuffer buffer, int indent) {
    }
}
