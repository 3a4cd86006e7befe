package unnamed;

import java.util.Vector;

/**
 * Holds at most 33 candidates, and further adds are dropped silently. get returns null for an
 * index at or past count.
 */
public class MoveList {
    Vector items;
    public int count = 0;
    private final int minCapacity = 3;
    private final int maxCapacity = 33;

    public MoveList() {
        this.items = new Vector();
        this.count = 0;
    }

    public void add(Candidate candidate) {
        if (this.count == 33) {
            return;
        }

        this.items.addElement(candidate);
        ++this.count;
    }

    public void iterate() {
        if (this.count == 0) {
            return;
        }

        for(int i = 0; i < this.count; ++i) {
            Candidate candidate = (Candidate)this.items.elementAt(i);
        }

    }

    public Candidate get(int index) {
        if (index < this.count) {
            return (Candidate)this.items.elementAt(index);
        } else {
            return null;
        }
    }

    public void clear() {
        this.items.removeAllElements();
        this.count = 0;
    }
}
