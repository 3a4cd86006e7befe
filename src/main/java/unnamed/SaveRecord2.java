package unnamed;

/**
 * One entry of the resource index reply (504): the download URL, the resource name, the lowest
 * version it serves and its current version.
 */
public final class SaveRecord2 extends Message {
    public String downloadUrl = "";
    public String name = "";
    public int minVersion;
    public int version;

    public void write(DataWriter2 writer) {
        writer.write(this.downloadUrl, 0);
        writer.write(this.name, 1);
        writer.write(this.minVersion, 2);
        writer.write(this.version, 3);
    }

    public void read(DataBuffer buffer) {
        this.downloadUrl = buffer.read(this.downloadUrl, 0, true);
        this.name = buffer.read(this.name, 1, true);
        this.minVersion = buffer.read(this.minVersion, 2, true);
        this.version = buffer.read(this.version, 3, true);
    }

    public void dump(StringBuffer buffer, int indent) {
    }
}
