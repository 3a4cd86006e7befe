package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class HandScorer {
    static byte[] groupSelectors;
    private static String currentKey;
    private static int matchCount;
    public static int lastHandType;
    public static int selectedTotal;
    public static int[] groupCounts;
    public static int[] groupMultipliers;
    public static Vector[] groups;
    public static boolean initialized;
    static byte[] sortedValues;
    static byte[] sortedIndices;
    static byte[] sortedCounts;
    static boolean flagged;
    private static LandlordTable game = null;
    public static int minCount;
    public static int maxCount;
    static boolean enabled = true;
    public static boolean needsTableBuild = false;
    private static Hashtable tilePositions = new Hashtable(20);
    private static Hashtable tileCounts = new Hashtable(20);
    public Vector allCards = new Vector(54);
    public Vector[] handGroups = new Vector[3];
    public Vector workingHand = new Vector();

    /**
     * The table is kept in a static field, so each new scorer replaces it for every caller. Cards
     * get values 1 to 54.
     */
    HandScorer(LandlordTable landlordTable) {
        game = landlordTable;
        for (int i = 0; i < this.handGroups.length; i++) {
            this.handGroups[i] = new Vector();
        }
        for (int i2 = 1; i2 <= 54; i2++) {
            this.allCards.addElement(new Card((byte) i2));
        }
    }

    /**
     * Builds new Card objects from the values, so changes to the copy never touch the source
     * cards.
     */
    public Vector copyCards(Vector vector) {
        Vector vector2 = new Vector(vector.size());
        for (int i = 0; i < vector.size(); i++) {
            vector2.addElement(new Card(((Card) vector.elementAt(i)).value));
        }
        return vector2;
    }

    public Vector concatCards(Vector vector, Vector vector2) {
        if (vector == null || vector2 == null) {
            return null;
        }
        Vector vector3 = new Vector(vector.size() + vector2.size());
        for (int i = 0; i < vector.size(); i++) {
            vector3.addElement(vector.elementAt(i));
        }
        for (int i2 = 0; i2 < vector2.size(); i2++) {
            vector3.addElement(vector2.elementAt(i2));
        }
        return vector3;
    }

    /**
     * Changes the first vector in place and returns it. Returns null if either vector is null or
     * the first is smaller.
     */
    public Vector removeMatching(Vector vector, Vector vector2) {
        if (vector == null || vector2 == null || vector.size() < vector2.size()) {
            return null;
        }
        for (int i = 0; i < vector2.size(); i++) {
            Card card = (Card) vector2.elementAt(i);
            int i2 = 0;
            while (i2 < vector.size()) {
                if (((Card) vector.elementAt(i2)).value == card.value) {
                    vector.removeElementAt(i2);
                }
                i2++;
            }
        }
        return vector;
    }

    public void rebuildWorkingHand() {
        // Remaining cards are a fresh copy of the full deck minus the three hand groups and the
        // row, so allCards itself is never emptied.
        this.workingHand = sortCards(removeMatching(copyCards(this.allCards), concatCards(concatCards(concatCards(this.handGroups[0], this.handGroups[2]), this.handGroups[1]), CardRow.cards)));
    }

    public void clearHand() {
        this.workingHand.removeAllElements();
        for (int i = 0; i < this.handGroups.length; i++) {
            if (this.handGroups[i] != null) {
                this.handGroups[i].removeAllElements();
            }
        }
    }

    /**
     * Hashtable.contains tests values, which here are count strings. contains("1") means some rank
     * occurs once, while containsKey("2") means rank 2 is present. Each call overwrites the static
     * tileCounts, lastHandType and matchCount. A result of 99 means the hand is empty or no rank
     * occurs the maximum number of times. A result of 0 means the shape is not accepted.
     */
    public static int scoreHand(Vector vector) {
        if (vector.isEmpty()) {
            return 99;
        }
        lastHandType = countTiles(vector);
        if (countOfValue(lastHandType) == 0) {
            return 99;
        }
        switch (lastHandType) {
            case 1:
                if (tileCounts.size() == 1) {
                    return 1;
                }
                // This exact pair of ranks 14 and 15 gets the top code, which canBeatHand treats
                // as unbeatable.
                if (tileCounts.size() == 2 && tileCounts.containsKey("14") && tileCounts.containsKey("15")) {
                    return 67108864;
                }
                if (isSequenceHand(vector) > 0) {
                    return 2;
                }
                return 0;
            case 2:
                if (tileCounts.contains("1")) {
                    return 0;
                }
                if (tileCounts.size() == 1) {
                    return 4;
                }
                // Two pairs score 0, so a run of pairs needs at least three ranks.
                if (tileCounts.size() > 2) {
                    if (tileCounts.containsKey("2") || tileCounts.containsKey("14") || tileCounts.containsKey("15")) {
                        return 0;
                    }
                    if (tileCounts.contains("1")) {
                        return 0;
                    }
                    return hasSequenceFor(tileCounts, 2) ? 8 : 0;
                }
                return 0;
            case 3:
                if (tileCounts.size() == 1) {
                    return 16;
                }
                if (tileCounts.size() != 2) {
                    if (!hasSequenceFor(tileCounts, 3)) {
                        return 0;
                    }
                    if (tileCounts.contains("2")) {
                        // Each triple carries two loose cards. For example, 2 triples and 1 pair
                        // give 8 cards, which is 2 * 4.
                        if (vector.size() == matchCount * 4) {
                            return 256;
                        }
                        // Triples with pairs only need a card count divisible by 5, for example 2
                        // triples and 2 pairs giving 10 cards.
                        return (tileCounts.contains("1") || vector.size() % 5 > 0) ? 0 : 512;
                    }
                    if (tileCounts.contains("1")) {
                        return vector.size() == matchCount * 4 ? 256 : 0;
                    }
                    return 32;
                } else if (tileCounts.contains("1")) {
                    return 64;
                } else {
                    if (tileCounts.contains("2")) {
                        return 128;
                    }
                    return !hasSequenceFor(tileCounts, 3) ? 0 : 32;
                }
            case 4:
                // Four of a kind, the only code that canBeatHand lets beat a different type.
                if (vector.size() == 4) {
                    return 2097152;
                }
                if (tileCounts.contains("1")) {
                    return vector.size() == 6 ? 4096 : 0;
                } else if (tileCounts.contains("2")) {
                    if (tileCounts.contains("1")) {
                        return 0;
                    }
                    if (vector.size() == 6) {
                        return 4096;
                    }
                    return vector.size() == 8 ? 8192 : 0;
                } else {
                    return 0;
                }
            default:
                return 0;
        }
    }

    // Counts how often each rank occurs and returns the highest such count.
    public static int countTiles(Vector vector) {
        int i = 0;
        int size = vector.size();
        if (!tileCounts.isEmpty()) {
            tileCounts.clear();
            tilePositions.clear();
        }
        Vector vector2 = new Vector();
        Vector vector3 = new Vector();
        Vector vector4 = new Vector();
        for (int i4 = 0; i4 < size; i4++) {
            Card card = (Card) vector.elementAt(i4);
            currentKey = String.valueOf(card.rank);
            if (!tileCounts.containsKey(currentKey)) {
                int i5 = 1;
                for (int i6 = i4 + 1; i6 < vector.size(); i6++) {
                    if (card.rank == ((Card) vector.elementAt(i6)).rank) {
                        i5++;
                    }
                }
                try {
                    new String();
                    new String();
                    String valueOf = String.valueOf(card.rank);
                    String valueOf2 = String.valueOf(i5);
                    tileCounts.put(valueOf, valueOf2);
                    tilePositions.put(valueOf, String.valueOf(i4));
                    vector2.addElement(valueOf);
                    vector3.addElement(valueOf2);
                    vector4.addElement(String.valueOf(i4));
                } catch (Exception e) {
                }
                if (i < i5) {
                    i = i5;
                }
            }
        }
        int size2 = tileCounts.size();
        // Fills the sorted tables in reverse order of first appearance, and only once per
        // needsTableBuild request.
        if (needsTableBuild) {
            sortedValues = new byte[size2];
            sortedCounts = new byte[size2];
            sortedIndices = new byte[size2];
            for (int i8 = 0; i8 < size2; i8++) {
                sortedValues[(size2 - i8) - 1] = (byte) Integer.parseInt((String) vector2.elementAt(i8));
                sortedCounts[(size2 - i8) - 1] = (byte) Integer.parseInt((String) vector3.elementAt(i8));
                sortedIndices[(size2 - i8) - 1] = (byte) Integer.parseInt((String) vector4.elementAt(i8));
            }
            needsTableBuild = false;
        }
        return i;
    }

    /**
     * Needs at least 5 cards, all of rank 3 to 13 or rank 1, which counts as 14. It returns the
     * top rank if each of the next size-1 lower ranks is present, else 0. For example, 10 J Q K 1
     * returns 14. Duplicates fail because size distinct ranks are needed.
     */
    private static int isSequenceHand(Vector vector) {
        int i = 0;
        int i3 = 0;
        if (vector.size() < 5) {
            return 0;
        }
        for (int i4 = 0; i4 < vector.size(); i4++) {
            Card card = (Card) vector.elementAt(i4);
            if (card.rank == 1) {
                i = 14;
            } else if (card.rank <= 2 || card.rank >= 14) {
                return 0;
            } else {
                if (i < card.rank) {
                    i = card.rank;
                }
            }
        }
        int i6 = i - 1;
        int i7 = 0;
        while (i7 < vector.size() - 1) {
            int i8 = 0;
            while (true) {
                if (i8 >= vector.size()) {
                    break;
                } else if (i6 == ((Card) vector.elementAt(i8)).rank) {
                    i3 = i6;
                    break;
                } else {
                    i8++;
                }
            }
            if (i3 <= 0) {
                return 0;
            }
            i3 = 0;
            i6--;
            i7++;
        }
        return i;
    }

    /**
     * Sets matchCount to how many ranks occur exactly i times. Returns one such rank, with ranks 1
     * and 2 taking precedence over 3 to 13, or 0 when none.
     */
    public static int countOfValue(int i) {
        int i2 = 0;
        int i3 = 0;
        matchCount = 0;
        String valueOf = String.valueOf(i);
        int i4 = 1;
        while (i4 <= 15) {
            currentKey = String.valueOf(i4);
            if (valueOf.equals(tileCounts.get(currentKey))) {
                matchCount++;
                if (i3 < i4) {
                    if (i3 == 0) {
                        i3 = i4;
                    } else if (i4 < 3) {
                        i3 = i4;
                    } else if (i3 > 2 && i3 < 14) {
                        i3 = i4;
                    }
                }
            }
            i4++;
            i2 = i3;
        }
        return i2;
    }

    /**
     * True when vector2 beats vector. Each countOfValue must run right after its own scoreHand,
     * because the next scoreHand rebuilds the shared tables. Hands of the same type also need
     * equal card counts and a strictly higher lead rank.
     */
    public static boolean canBeatHand(Vector vector, Vector vector2) {
        boolean z = false;
        int scoreHand = scoreHand(vector);
        if (scoreHand == 67108864) {
            return false;
        }
        int countOfValue = countOfValue(lastHandType);
        int scoreHand2 = scoreHand(vector2);
        if (scoreHand2 == 67108864) {
            return true;
        }
        int countOfValue2 = countOfValue(lastHandType);
        if (scoreHand == scoreHand2) {
            if (vector.size() != vector2.size()) {
                return false;
            }
            if (isGreaterValue(countOfValue, countOfValue2)) {
                z = true;
            }
            return z;
        } else if (scoreHand2 == 2097152) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The four groups are allocated only on the first call. Later calls clear them, reset
     * multipliers to 1 and reset selectors to -1.
     */
    public static void resetGroups() {
        initialized = true;
        if (groups == null) {
            groups = new Vector[4];
            for (int i = 0; i < groups.length; i++) {
                groups[i] = new Vector();
            }
            groupCounts = new int[4];
            groupMultipliers = new int[4];
            groupSelectors = new byte[2];
        }
        for (int i2 = 0; i2 < groups.length; i2++) {
            groups[i2].removeAllElements();
            groupCounts[i2] = 0;
            groupMultipliers[i2] = 1;
        }
        groupSelectors[0] = -1;
        groupSelectors[1] = -1;
        flagged = false;
    }

    /**
     * Shifting ranks 3 to 13 down by 100 ranks them below 1, 2, 14 and 15. For example, 13 becomes
     * -87, so rank 1 beats it. Ties return false.
     */
    private static boolean isGreaterValue(int i, int i2) {
        int i3;
        boolean z = false;
        if (i <= 2 || i >= 14) {
            i3 = i;
        } else {
            i3 = i - 100;
        }
        if (i2 > 2 && i2 < 14) {
            i2 -= 100;
        }
        if (i2 > i3) {
            return true;
        }
        return z;
    }

    // Checks whether the ranks occurring exactly i times form an unbroken run.
    private static boolean hasSequenceFor(Hashtable hashtable, int i) {
        // Rank 2 with count i rejects the run, and rank 1 counts as 14. One or zero matching ranks
        // give false. For example, ranks 3, 4 and 5 each twice with i = 2 give a top of 5, then 4
        // and 3 are found, so the result is true.
        int i2 = 0;
        int[] iArr = new int[15];
        boolean z = false;
        int i3 = 0;
        for (int i4 = 1; i4 < 14; i4++) {
            String valueOf = String.valueOf(i4);
            String str3 = (String) hashtable.get(valueOf);
            if (str3 != null && str3.equals(String.valueOf(i))) {
                if (valueOf.equals("2")) {
                    return false;
                }
                if (1 == i4) {
                    i3 = 14;
                    iArr[i2] = i3;
                } else {
                    iArr[i2] = i4;
                }
                i2++;
                if (i4 > i3) {
                    i3 = i4;
                }
            }
        }
        int i5 = i2;
        for (; i2 > 1; i2--) {
            z = false;
            i3--;
            for (int i7 = 0; i7 < i5; i7++) {
                if (iArr[i7] == i3) {
                    z = true;
                }
            }
            if (!z) {
                return z;
            }
        }
        return z;
    }

    /**
     * Removes every card it places from the input vector. Order is rank 15, then 14, then 2, then
     * 1, then 13 down to 3. Cards of any other rank stay in the input.
     */
    public static Vector sortCards(Vector vector) {
        if (vector.size() <= 0) {
            return vector;
        }
        Vector vector2 = new Vector(vector.size());
        int i = 15;
        while (i >= 14) {
            int i2 = 0;
            while (i2 < vector.size()) {
                Card card = (Card) vector.elementAt(i2);
                if (card.rank == i) {
                    vector2.addElement(card);
                    vector.removeElementAt(i2);
                    i2--;
                }
                i2++;
            }
            i--;
        }
        for (int i3 = 2; i3 >= 1; i3--) {
            int i4 = 0;
            while (i4 < vector.size()) {
                Card card2 = (Card) vector.elementAt(i4);
                if (card2.rank == i3) {
                    // Inserts before trailing cards of the same rank with a higher suit, keeping
                    // suits ascending within a rank.
                    vector2.insertElementAt(card2, vector2.size() - countLowerCards(card2, vector2));
                    vector.removeElementAt(i4);
                    i4--;
                }
                i4++;
            }
        }
        for (int i5 = 13; i5 >= 3; i5--) {
            int i6 = 0;
            while (i6 < vector.size()) {
                Card card3 = (Card) vector.elementAt(i6);
                if (card3.rank == i5) {
                    vector2.insertElementAt(card3, vector2.size() - countLowerCards(card3, vector2));
                    vector.removeElementAt(i6);
                    i6--;
                }
                i6++;
            }
        }
        return vector2;
    }

    /**
     * Walks back only through the trailing run of cards sharing this rank.
     */
    public static int countLowerCards(Card card, Vector vector) {
        int i = 0;
        for (int size = vector.size() - 1; size >= 0; size--) {
            Card card2 = (Card) vector.elementAt(size);
            if (card.rank != card2.rank) {
                break;
            } else if (card.suit < card2.suit) {
                i++;
            }
        }
        return i;
    }
}
