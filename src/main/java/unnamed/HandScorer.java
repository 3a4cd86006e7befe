/*
 * Builds a 54-card deck, works out which cards lie outside the held groups, sorts cards,
 * classifies a played set into a power-of-two type code and decides whether one play beats
 * another. Classification goes through countRanks, which refills the static rankCounts and
 * rankPositions tables; scoreHand then reads those tables, and rankOccurring picks the lead rank
 * from them. These tables, lastHandType and matchCount are static and shared, so a rankOccurring
 * result holds only until the next countRanks or scoreHand call. The static group arrays are set
 * up separately by resetGroups.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class HandScorer {
    static byte[] groupSelectors;
    private static String currentKey;
    /**
     * Number of ranks that occurred exactly the asked count in the last rankOccurring call;
     * scoreHand compares it with the hand size.
     */
    private static int matchCount;
    /**
     * Highest number of times any one rank occurs in the hand last given to scoreHand.
     */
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
    /**
     * Static, so each new HandScorer replaces the table seen by all of them.
     */
    private static LandlordTable game = null;
    public static int minCount;
    public static int maxCount;
    static boolean enabled = true;
    /**
     * When true, the next countRanks fills sortedValues, sortedCounts and sortedIndices and then
     * clears this flag.
     */
    public static boolean needsTableBuild = false;
    /**
     * Maps each rank, as a string, to the index of its first card in the hand last counted.
     */
    private static Hashtable rankPositions = new Hashtable(20);
    /**
     * Maps each rank, as a string, to how many times it occurs, also as a string; scoreHand
     * queries both its keys and its values.
     */
    private static Hashtable rankCounts = new Hashtable(20);
    /**
     * Filled by the constructor with one Card per value from 1 to 54.
     */
    public Vector allCards = new Vector(54);
    public Vector[] handGroups = new Vector[3];
    public Vector workingHand = new Vector();

    HandScorer(LandlordTable landlordTable) {
        game = landlordTable;
        for (int i = 0; i < this.handGroups.length; i++) {
            this.handGroups[i] = new Vector();
        }
        for (int value = 1; value <= 54; value++) {
            this.allCards.addElement(new Card((byte) value));
        }
    }

    /**
     * Builds new Card objects from each value, so the copy shares no Card object with the input.
     */
    public Vector copyCards(Vector cards) {
        Vector copy = new Vector(cards.size());
        for (int i = 0; i < cards.size(); i++) {
            copy.addElement(new Card(((Card) cards.elementAt(i)).value));
        }
        return copy;
    }

    /**
     * Returns null when either input is null; otherwise a new vector holding the same Card
     * objects, first then second.
     */
    public Vector concatCards(Vector first, Vector second) {
        if (first == null || second == null) {
            return null;
        }
        Vector joined = new Vector(first.size() + second.size());
        for (int i = 0; i < first.size(); i++) {
            joined.addElement(first.elementAt(i));
        }
        for (int j = 0; j < second.size(); j++) {
            joined.addElement(second.elementAt(j));
        }
        return joined;
    }

    /**
     * Removes in place each card whose value equals that of a card in removed and returns the same
     * vector; returns null when either is null or removed is the longer one.
     */
    public Vector removeMatching(Vector cards, Vector removed) {
        if (cards == null || removed == null || cards.size() < removed.size()) {
            return null;
        }
        for (int i = 0; i < removed.size(); i++) {
            Card card = (Card) removed.elementAt(i);
            int j = 0;
            while (j < cards.size()) {
                if (((Card) cards.elementAt(j)).value == card.value) {
                    cards.removeElementAt(j);
                }
                j++;
            }
        }
        return cards;
    }

    public void rebuildWorkingHand() {
        // The deck copy minus every card in the three groups and in CardRow.cards, in sortCards
        // order; only fresh vectors are changed, so allCards stays as built.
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
     * rankCounts, lastHandType and matchCount. A result of 99 means the hand is empty or no rank
     * occurs the maximum number of times. A result of 0 means the shape is not accepted.
     */
    public static int scoreHand(Vector cards) {
        if (cards.isEmpty()) {
            return 99;
        }
        // The highest count per rank picks the family: 1 for all distinct ranks, 2 for pairs at
        // most, 3 for triples at most, 4 for four of one rank.
        lastHandType = countRanks(cards);
        // Also sets matchCount to the number of ranks reaching that highest count, which case 3
        // relies on.
        if (rankOccurring(lastHandType) == 0) {
            return 99;
        }
        switch (lastHandType) {
            case 1:
                // A lone card gives 1; exactly ranks 14 and 15 give 67108864, which canBeatHand
                // lets beat everything; five or more consecutive ranks give 2.
                if (rankCounts.size() == 1) {
                    return 1;
                }
                if (rankCounts.size() == 2 && rankCounts.containsKey("14") && rankCounts.containsKey("15")) {
                    return 67108864;
                }
                if (isSequenceHand(cards) > 0) {
                    return 2;
                }
                return 0;
            case 2:
                // Any rank held once rejects the hand. One pair gives 4; three or more pairs of
                // consecutive ranks, none of them 2, 14 or 15, give 8, while two pairs give 0. For
                // example 5,5,6,6,7,7 gives 8.
                if (rankCounts.contains("1")) {
                    return 0;
                }
                if (rankCounts.size() == 1) {
                    return 4;
                }
                if (rankCounts.size() > 2) {
                    if (rankCounts.containsKey("2") || rankCounts.containsKey("14") || rankCounts.containsKey("15")) {
                        return 0;
                    }
                    if (rankCounts.contains("1")) {
                        return 0;
                    }
                    return hasSequenceFor(rankCounts, 2) ? 8 : 0;
                }
                return 0;
            case 3:
                // One rank three times gives 16.
                if (rankCounts.size() == 1) {
                    return 16;
                }
                // With more than two ranks the triples must run consecutively. For example
                // 3,3,3,4,4,4,5,6 has matchCount 2 and 8 cards, giving 256; 3,3,3,4,4,4,5,5,6,6
                // has 10 cards, no single and 10 % 5 == 0, giving 512; triples alone give 32.
                if (rankCounts.size() != 2) {
                    if (!hasSequenceFor(rankCounts, 3)) {
                        return 0;
                    }
                    if (rankCounts.contains("2")) {
                        if (cards.size() == matchCount * 4) {
                            return 256;
                        }
                        return (rankCounts.contains("1") || cards.size() % 5 > 0) ? 0 : 512;
                    }
                    if (rankCounts.contains("1")) {
                        return cards.size() == matchCount * 4 ? 256 : 0;
                    }
                    return 32;
                } else if (rankCounts.contains("1")) {
                    return 64;
                } else {
                    if (rankCounts.contains("2")) {
                        return 128;
                    }
                    return !hasSequenceFor(rankCounts, 3) ? 0 : 32;
                }
            case 4:
                // Four cards of one rank give 2097152, which canBeatHand lets beat any other type.
                // With extras, 6 cards including a single give 4096, 6 cards with a pair give 4096
                // and 8 cards with pairs give 8192; anything else gives 0.
                if (cards.size() == 4) {
                    return 2097152;
                }
                if (rankCounts.contains("1")) {
                    return cards.size() == 6 ? 4096 : 0;
                } else if (rankCounts.contains("2")) {
                    if (rankCounts.contains("1")) {
                        return 0;
                    }
                    if (cards.size() == 6) {
                        return 4096;
                    }
                    return cards.size() == 8 ? 8192 : 0;
                } else {
                    return 0;
                }
            default:
                return 0;
        }
    }

    // Counts how often each rank occurs and returns the highest such count.
    public static int countRanks(Vector cards) {
        int highest = 0;
        int size = cards.size();
        // Clears the previous hand's tables so its keys cannot carry into this count.
        if (!rankCounts.isEmpty()) {
            rankCounts.clear();
            rankPositions.clear();
        }
        Vector ranks = new Vector();
        Vector counts = new Vector();
        Vector positions = new Vector();
        for (int index = 0; index < size; index++) {
            Card card = (Card) cards.elementAt(index);
            currentKey = String.valueOf(card.rank);
            // Only the first card of each rank is counted, by scanning the cards after it, so
            // rankPositions keeps that first index. For example ranks 5, 5, 9 give counts 5→2 and
            // 9→1, positions 5→0 and 9→2, and a result of 2.
            if (!rankCounts.containsKey(currentKey)) {
                int count = 1;
                for (int j = index + 1; j < cards.size(); j++) {
                    if (card.rank == ((Card) cards.elementAt(j)).rank) {
                        count++;
                    }
                }
                try {
                    String rankKey = String.valueOf(card.rank);
                    String countText = String.valueOf(count);
                    rankCounts.put(rankKey, countText);
                    rankPositions.put(rankKey, String.valueOf(index));
                    ranks.addElement(rankKey);
                    counts.addElement(countText);
                    positions.addElement(String.valueOf(index));
                } catch (Exception e) {
                }
                if (highest < count) {
                    highest = count;
                }
            }
        }
        int rankTotal = rankCounts.size();
        // The tables list ranks in reverse order of first appearance; with ranks 5, 5, 9,
        // sortedValues becomes {9, 5}, sortedCounts {1, 2} and sortedIndices {2, 0}.
        if (needsTableBuild) {
            sortedValues = new byte[rankTotal];
            sortedCounts = new byte[rankTotal];
            sortedIndices = new byte[rankTotal];
            for (int k = 0; k < rankTotal; k++) {
                sortedValues[(rankTotal - k) - 1] = (byte) Integer.parseInt((String) ranks.elementAt(k));
                sortedCounts[(rankTotal - k) - 1] = (byte) Integer.parseInt((String) counts.elementAt(k));
                sortedIndices[(rankTotal - k) - 1] = (byte) Integer.parseInt((String) positions.elementAt(k));
            }
            needsTableBuild = false;
        }
        return highest;
    }

    private static int isSequenceHand(Vector cards) {
        int top = 0;
        int found = 0;
        // Fewer than five cards is never a run.
        if (cards.size() < 5) {
            return 0;
        }
        for (int index = 0; index < cards.size(); index++) {
            Card card = (Card) cards.elementAt(index);
            // Rank 1 counts as 14, the top of a run, while ranks 2, 14 and 15 rule the run out.
            if (card.rank == 1) {
                top = 14;
            } else if (card.rank <= 2 || card.rank >= 14) {
                return 0;
            } else {
                if (top < card.rank) {
                    top = card.rank;
                }
            }
        }
        // Checks that each rank from top minus 1 down to top minus (size minus 1) is present, then
        // returns top. For example 3,4,5,6,7 gives top 7, finds 6, 5, 4 and 3 and returns 7;
        // 10,11,12,13,1 returns 14.
        int wanted = top - 1;
        int step = 0;
        while (step < cards.size() - 1) {
            int j = 0;
            while (true) {
                if (j >= cards.size()) {
                    break;
                } else if (wanted == ((Card) cards.elementAt(j)).rank) {
                    found = wanted;
                    break;
                } else {
                    j++;
                }
            }
            if (found <= 0) {
                return 0;
            }
            found = 0;
            wanted--;
            step++;
        }
        return top;
    }

    /**
     * Sets matchCount to how many ranks occur exactly the given times. Returns one such rank, with ranks 1
     * and 2 taking precedence over 3 to 13, or 0 when none.
     */
    public static int rankOccurring(int times) {
        int result = 0;
        int rank = 0;
        matchCount = 0;
        String timesText = String.valueOf(times);
        int r = 1;
        while (r <= 15) {
            currentKey = String.valueOf(r);
            // Ranks are visited from 1 upward; a later match at 2 always replaces the chosen rank,
            // and a match at 3 or above replaces only a chosen rank from 3 to 13. For example
            // matches at 1, 5 and 9 give 1, at 5 and 9 give 9, and at 9 and 14 give 14.
            if (timesText.equals(rankCounts.get(currentKey))) {
                matchCount++;
                if (rank < r) {
                    if (rank == 0) {
                        rank = r;
                    } else if (r < 3) {
                        rank = r;
                    } else if (rank > 2 && rank < 14) {
                        rank = r;
                    }
                }
            }
            r++;
            result = rank;
        }
        return result;
    }

    /**
     * True when play beats last. Each rankOccurring must run right after its own scoreHand,
     * because the next scoreHand rebuilds the shared tables. Hands of the same type also need
     * equal card counts and a strictly higher lead rank.
     */
    public static boolean canBeatHand(Vector last, Vector play) {
        boolean beats = false;
        int lastType = scoreHand(last);
        // A last play of ranks 14 and 15 can't be beaten; this is checked before the play is
        // scored.
        if (lastType == 67108864) {
            return false;
        }
        int lastRank = rankOccurring(lastHandType);
        int playType = scoreHand(play);
        // A play of ranks 14 and 15 beats anything else.
        if (playType == 67108864) {
            return true;
        }
        int playRank = rankOccurring(lastHandType);
        // For example last 5,5 and play 9,9 both give 4, their sizes match, and isGreaterValue(5,
        // 9) is true.
        if (lastType == playType) {
            if (last.size() != play.size()) {
                return false;
            }
            if (isGreaterValue(lastRank, playRank)) {
                beats = true;
            }
            return beats;
        } else if (playType == 2097152) {
            return true;
        } else {
            return false;
        }
    }

    public static void resetGroups() {
        initialized = true;
        // The arrays are allocated once; every call empties the four groups, zeroes their counts,
        // sets multipliers to 1 and both selectors to -1.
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

    private static boolean isGreaterValue(int lastRank, int rank) {
        int shiftedLast;
        boolean greater = false;
        // Ranks 3 to 13 are moved 100 lower, giving the order 3 to 13, then 1, 2, 14, 15. For
        // example last 13 against 1 compares -87 with 1 and is true; last 2 against 1 compares 2
        // with 1 and is false.
        if (lastRank <= 2 || lastRank >= 14) {
            shiftedLast = lastRank;
        } else {
            shiftedLast = lastRank - 100;
        }
        if (rank > 2 && rank < 14) {
            rank -= 100;
        }
        if (rank > shiftedLast) {
            return true;
        }
        return greater;
    }

    // Checks whether the ranks occurring exactly the given times form an unbroken run.
    private static boolean hasSequenceFor(Hashtable counts, int times) {
        // Rank 2 with that count rejects the run, and rank 1 counts as 14. One or zero matching ranks
        // give false. For example, ranks 3, 4 and 5 each twice with times = 2 give a top of 5, then 4
        // and 3 are found, so the result is true.
        int found = 0;
        int[] ranks = new int[15];
        boolean present = false;
        int top = 0;
        // Only ranks 1 to 13 are scanned, so ranks 14 and 15 never take part in a run.
        for (int r = 1; r < 14; r++) {
            String key = String.valueOf(r);
            String count = (String) counts.get(key);
            if (count != null && count.equals(String.valueOf(times))) {
                if (key.equals("2")) {
                    return false;
                }
                if (1 == r) {
                    top = 14;
                    ranks[found] = top;
                } else {
                    ranks[found] = r;
                }
                found++;
                if (r > top) {
                    top = r;
                }
            }
        }
        int total = found;
        // Steps down from top once per matching rank beyond the first; for example 12, 13 and 1
        // give top 14, then 13 and 12 are found.
        for (; found > 1; found--) {
            present = false;
            top--;
            for (int j = 0; j < total; j++) {
                if (ranks[j] == top) {
                    present = true;
                }
            }
            if (!present) {
                return present;
            }
        }
        return present;
    }

    public static Vector sortCards(Vector cards) {
        // Cards are moved out of the input, which ends with no card of ranks 1 to 15 left in it.
        if (cards.size() <= 0) {
            return cards;
        }
        Vector sorted = new Vector(cards.size());
        int jokerRank = 15;
        // The order is 15, 14, then 2, 1, then 13 down to 3; j steps back after each removal so
        // the card that slides into its place is still checked.
        while (jokerRank >= 14) {
            int j = 0;
            while (j < cards.size()) {
                Card card = (Card) cards.elementAt(j);
                if (card.rank == jokerRank) {
                    sorted.addElement(card);
                    cards.removeElementAt(j);
                    j--;
                }
                j++;
            }
            jokerRank--;
        }
        for (int topRank = 2; topRank >= 1; topRank--) {
            int j = 0;
            while (j < cards.size()) {
                Card card = (Card) cards.elementAt(j);
                if (card.rank == topRank) {
                    // Inserting before the trailing same-rank cards of higher suit keeps suits
                    // ascending within a rank; for example a suit 2 card joining suits 1 and 3
                    // lands between them.
                    sorted.insertElementAt(card, sorted.size() - countLowerCards(card, sorted));
                    cards.removeElementAt(j);
                    j--;
                }
                j++;
            }
        }
        for (int rank = 13; rank >= 3; rank--) {
            int j = 0;
            while (j < cards.size()) {
                Card card = (Card) cards.elementAt(j);
                if (card.rank == rank) {
                    sorted.insertElementAt(card, sorted.size() - countLowerCards(card, sorted));
                    cards.removeElementAt(j);
                    j--;
                }
                j++;
            }
        }
        return sorted;
    }

    /**
     * Counts cards at the end of sorted that share the card's rank and have a higher suit,
     * stopping at the first card of another rank.
     */
    public static int countLowerCards(Card card, Vector sorted) {
        int count = 0;
        for (int k = sorted.size() - 1; k >= 0; k--) {
            Card other = (Card) sorted.elementAt(k);
            if (card.rank != other.rank) {
                break;
            } else if (card.suit < other.suit) {
                count++;
            }
        }
        return count;
    }
}
