package unnamed;

/**
 * One entry of the resource index request (504): the sequence, the slot and a third value.
 */
public final class IntTriple extends Message {
    public int first;
    public int second;
    public int third;

    public void write(DataWriter2 writer) {
        writer.write(this.first, 0);
        writer.write(this.second, 1);
        writer.write(this.third, 2);
    }

    public void read(DataBuffer buffer) {
        this.first = buffer.read(this.first, 0, true);
        this.second = buffer.read(this.second, 1, true);
        this.third = buffer.read(this.third, 2, true);
    }

    public void dump(StringBuffer buffer, int indent) {
    }
}
