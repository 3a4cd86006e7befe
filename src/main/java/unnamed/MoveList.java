/*
 * Keeps up to 33 Candidate objects in a Vector, with count tracking how many are held. add ignores
 * any beyond 33, get returns null for an index at or past count, sort reorders the items in place
 * by insertion sort, and clear empties both the Vector and count.
 */
package unnamed;

import java.util.Vector;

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
        if (this.count == maxCapacity) {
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
        // A negative index is not caught here and reaches Vector.elementAt, which throws.
        if (index < this.count) {
            return (Candidate)this.items.elementAt(index);
        } else {
            return null;
        }
    }

    /**
     * Orders the candidates as MahjongTable.sortTiles does: ascending sort key, then descending
     * rank, then ascending suit.
     */
    public void sort() {
        for (int i = 1; i < this.count; ++i) {
            Candidate candidate = (Candidate)this.items.elementAt(i);
            int j = i;
            while (j > 0) {
                Candidate before = (Candidate)this.items.elementAt(j - 1);
                // The scan stops at the first element not ordered after the candidate, so equal
                // items keep their order. For example, keys [2, 1] shift the 2 right and give [1,
                // 2].
                if (before.sortKey < candidate.sortKey || before.sortKey == candidate.sortKey
                        && (before.rank > candidate.rank || before.rank == candidate.rank && before.suit <= candidate.suit)) {
                    break;
                }
                this.items.setElementAt(before, j);
                --j;
            }
            this.items.setElementAt(candidate, j);
        }
    }

    public void clear() {
        this.items.removeAllElements();
        this.count = 0;
    }
}
