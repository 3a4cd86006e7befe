package unnamed;

public final class SaveState extends Message {
    public byte[] board;
    public short score;

    public SaveState() {
        this.score = 0;
        this.board = new byte[1];
    }

    /**
     * Casts without a type check. A non-SaveState throws ClassCastException and null throws
     * NullPointerException.
     */
    public boolean equals(Object obj) {
        SaveState other = (SaveState) obj;
        return Equality.equalShorts(this.score, other.score)
                && Equality.equalObjects(this.board, other.board);
    }

    public void write(DataWriter2 writer) {
        try {
            writer.write(this.score, 0);
            writer.write(this.board, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void read(DataBuffer buffer) {
        try {
            // Defaults are set before each readField. Read errors are printed, not thrown.
            this.score = 0;
            this.score = buffer.read(this.score, 0, true);
            this.board = new byte[1];
            this.board[0] = 0;
            this.board = (byte[]) buffer.read(this.board, 1, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dump(StringBuffer sb, int indent) {
    }
}
