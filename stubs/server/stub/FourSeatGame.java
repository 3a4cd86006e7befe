// Part of the game-server stand-in (see GameServer): the four-seat card game, type 48, two decks of
// 54. It deals 25 cards a seat with an 8-card kitty, runs trump calling and overcalling (a level
// card, a pair of them, a pair of jokers for no trump), gives the declarer the kitty to bury 8,
// runs the tricks with the follow rules, counts the points (5, 10, K) and the kitty's, moves the
// levels and ends the round with the scores and the result. Seats 0 and 2 play seats 1 and 3; play
// goes from a seat to the one before it (its right hand). Plays are checked with the client's own
// rules (unnamed.MahjongTable). Robot seats, and human seats that time out or ask (32), play by the
// plainest rule those rules accept. A hello (10) during a running round is answered with the
// round's snapshot (12), which restores a rejoining client.
// Messages: 127 body = short length, byte type, little-endian ints (see NetMessageHandler).
package stub;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import unnamed.Candidate;
import unnamed.MahjongTable;

public class FourSeatGame extends TableGame {
    /** A robot plays this long after the seat before it; tests make it short. */
    public static int robotDelayMs = 800;
    /** The last trick stays on the table this long before the next lead. */
    public static int trickPauseMs = 2000;
    /** The client deals one card each 500 ms, then calls for 7 s: robots call 2 s into that. */
    public static int robotCallMs = 14500;
    /** Calling ends when every human seat has said so (28), or after this. */
    public static int callEndMs = 25000;
    /** The client's turn time (39, 31); a human seat that has not played 5 s after it is played for. */
    static final int WAIT_S = 30;
    /** The client picks the kitty by itself after 50 s. */
    static final int BURY_MS = 55000;
    /** The robots leave this long after the result, once the client shows its result panel. */
    public static int resultDelayMs = 6000;
    /** Levels run 2..14 (14 is the ace); a team past 14 has won the match. */
    static final int LIMIT = 14;

    /** Each table's match between rounds: level of seats 0/2, level of seats 1/3, declarer (-1 none). */
    private static final Map<GameServer.Table, int[]> matches = new WeakHashMap<>();

    private final int[] match;
    private final List<List<Integer>> hands = new ArrayList<>();
    private final List<Integer> kitty = new ArrayList<>();
    /** The client's rules for this round's trump; touched only under the server's lock. */
    private MahjongTable rules;
    /** Server states as the snapshot tells them: 2 calling, 3 burying, 4 playing. */
    private int state;
    private boolean over;
    private int serial;
    private int level;
    private int callSeat = -1;
    private int callCode;
    private int callCount;
    private final boolean[] callDone = new boolean[4];
    private int banker;
    private int leader;
    private int turn;
    private final List<List<Integer>> trick = new ArrayList<>();
    private List<List<Integer>> lastTrick = new ArrayList<>();
    private int[][] leadGroups = new int[10][4];
    private int points;
    private final List<Integer> pointCards = new ArrayList<>();
    private int lastLeadSize = 1;
    private int lastWinner;

    FourSeatGame(GameServer.Table table) {
        super(table);
        int[] m = matches.get(table);
        if (m == null) {
            m = new int[] { 2, 2, -1 };
            matches.put(table, m);
        }
        match = m;
        for (int i = 0; i < 4; i++) {
            hands.add(new ArrayList<>());
            trick.add(null);
            lastTrick.add(null);
        }
    }

    public void start() {
        deal();
    }

    private boolean robot(int seat) {
        return !(table.seats[seat] instanceof GameServer.Session);
    }

    private static int next(int seat) {
        return (seat + 3) % 4;
    }

    private int team(int seat) {
        return seat % 2;
    }

    private void deal() {
        List<Integer> deck = new ArrayList<>();
        for (int copy = 0; copy < 2; copy++) {
            for (int suit = 1; suit <= 4; suit++) {
                for (int value = 1; value <= 13; value++) {
                    deck.add(suit << 4 | value);
                }
            }
            deck.add(0x0e);
            deck.add(0x0f);
        }
        Collections.shuffle(deck, random);
        for (int seat = 0; seat < 4; seat++) {
            hands.get(seat).clear();
            hands.get(seat).addAll(deck.subList(seat * 25, seat * 25 + 25));
        }
        kitty.clear();
        kitty.addAll(deck.subList(100, 108));
        banker = match[2];
        level = banker < 0 ? match[0] : match[team(banker)];
        int other = banker < 0 ? match[1] : match[1 - team(banker)];
        callSeat = -1;
        callCode = 0;
        callCount = 0;
        java.util.Arrays.fill(callDone, false);
        points = 0;
        pointCards.clear();
        state = 2;
        rules = rules(0, level, 0);
        log("deals, level " + level + (banker >= 0 ? ", declarer " + banker : ", the first caller declares"));
        table.toAll(new Msg(39).le(1).le(0).le(LIMIT).le(1).le(WAIT_S).le(banker < 0 ? 0 : banker).le(0).bytes());
        for (int seat = 0; seat < 4; seat++) {
            Msg m = new Msg(18);
            codes(m, hands.get(seat), 39);
            table.toSeat(seat, m.le(25).le(level).le(other).bytes());
        }
        int s = ++serial;
        for (int seat = 0; seat < 4; seat++) {
            int robotSeat = seat;
            later(s, robotCallMs + 300 * seat, () -> {
                if (robot(robotSeat) && state == 2) {
                    robotCall(robotSeat);
                }
            });
        }
        later(s, callEndMs, this::endCalling);
    }

    /** The client's rule engine set to this trump: suit 0 none, level 2..14, the called value. */
    static MahjongTable rules(int suit, int level, int value) {
        MahjongTable t = new MahjongTable(null);
        t.trumpRank = level;
        t.activeSuit = suit;
        t.activeValue = value;
        t.buildRankTable();
        return t;
    }

    private Candidate[] cards(List<Integer> codes) {
        Candidate[] cs = null;
        for (int code : codes) {
            cs = rules.appendTile(MahjongTable.tileFromCode((byte) code), cs);
        }
        return rules.sortTiles(rules.rankTable, cs);
    }

    private static int code(Candidate c) {
        return c.suit << 4 | c.value;
    }

    /** The codes in the client's order: trump first, from the highest. */
    private List<Integer> sorted(List<Integer> codes) {
        List<Integer> out = new ArrayList<>();
        Candidate[] cs = cards(codes);
        for (int i = 0; cs != null && i < cs.length; i++) {
            out.add(code(cs[i]));
        }
        return out;
    }

    public void onData(int seat, byte[] body) {
        if (body.length < 3 || over) {
            return;
        }
        int[] pos = { 3 };
        switch (body[2]) {
            case 10:
                if (state >= 2 && state <= 4) {
                    table.toSeat(seat, snapshot(seat));
                }
                break;
            case 37: {
                read(body, pos);
                int count = read(body, pos);
                call(seat, count, read(body, pos));
                break;
            }
            case 28:
                log("seat " + seat + " is done calling");
                callDone[seat] = true;
                boolean all = true;
                for (int i = 0; i < 4; i++) {
                    all &= callDone[i] || robot(i);
                }
                if (all && state == 2) {
                    endCalling();
                }
                break;
            case 30: {
                read(body, pos);
                int n = read(body, pos);
                List<Integer> codes = new ArrayList<>();
                for (int i = 0; i < n && i < 8; i++) {
                    codes.add(read(body, pos) & 0xff);
                }
                bury(seat, codes);
                break;
            }
            case 33: {
                int[] all39 = new int[39];
                for (int i = 0; i < 39; i++) {
                    all39[i] = read(body, pos) & 0xff;
                }
                int n = Math.min(read(body, pos), 39);
                List<Integer> codes = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    codes.add(all39[i]);
                }
                play(seat, codes);
                break;
            }
            case 32:
                log("seat " + seat + " asks to be played for");
                if (state == 4 && turn == seat) {
                    play(seat, robotPlay(seat));
                }
                break;
            default:
                break;
        }
    }

    private static int read(byte[] body, int[] pos) {
        int v = 0;
        for (int i = 0; i < 4 && pos[0] < body.length; i++) {
            v |= (body[pos[0]++] & 0xFF) << (8 * i);
        }
        return v;
    }

    private int count(int seat, int code) {
        return Collections.frequency(hands.get(seat), code);
    }

    /** The client's rule (MahjongTable.updateAvailable): may this seat call so? */
    private boolean mayCall(int seat, int count, int code) {
        int suit = code >> 4;
        int value = code & 15;
        if (count < 1 || count > 2 || count(seat, code) < count) {
            return false;
        }
        if (suit == 0) {
            int current = callCount == 2 ? callCode & 15 : 0;
            return count == 2 && (value == 14 || value == 15) && seat != callSeat && current != 15
                    && (value == 15 || current != 14);
        }
        if (suit > 4 || value != (level == 14 ? 1 : level)) {
            return false;
        }
        if (callSeat < 0) {
            return true;
        }
        if (callCount == 1 && count == 2) {
            return seat != callSeat || suit == callCode >> 4;
        }
        return false;
    }

    private void call(int seat, int count, int code) {
        if (state != 2 || !mayCall(seat, count, code)) {
            log("seat " + seat + " call " + count + "x" + Integer.toHexString(code) + " refused");
            return;
        }
        callSeat = seat;
        callCode = code;
        callCount = count;
        log("seat " + seat + " calls " + count + "x" + Integer.toHexString(code));
        table.toAll(new Msg(40).le(seat).le(count).le(code).b(match[2] < 0 ? 1 : 0).le(0).bytes());
    }

    /** The plainest rule: nothing called yet, the first suit's level card it holds; else a pass. */
    private void robotCall(int seat) {
        if (callSeat >= 0) {
            return;
        }
        for (int suit = 1; suit <= 4; suit++) {
            int code = suit << 4 | (level == 14 ? 1 : level);
            if (count(seat, code) > 0) {
                call(seat, count(seat, code), code);
                return;
            }
        }
    }

    private void endCalling() {
        if (state != 2 || over) {
            return;
        }
        if (callSeat < 0) {
            log("nobody called: deals again");
            deal();
            return;
        }
        if (banker < 0) {
            banker = callSeat;
            match[2] = banker;
        }
        int suit = callCode >> 4;
        rules = rules(suit, level, callCode & 15);
        state = 3;
        serial++;
        hands.get(banker).addAll(kitty);
        log("trump " + Integer.toHexString(callCode) + ", declarer " + banker + " takes the kitty");
        for (int seat = 0; seat < 4; seat++) {
            Msg m = new Msg(29).le(banker).le(seat == banker ? 8 : 0).le(0).b(suit);
            if (seat == banker) {
                codes(m, kitty, 8);
            }
            table.toSeat(seat, m.bytes());
        }
        int s = serial;
        later(s, robot(banker) ? robotDelayMs : BURY_MS, () -> {
            List<Integer> hand = sorted(hands.get(banker));
            bury(banker, new ArrayList<>(hand.subList(hand.size() - 8, hand.size())));
        });
    }

    private void bury(int seat, List<Integer> codes) {
        List<Integer> rest = new ArrayList<>(hands.get(seat));
        boolean held = codes.size() == 8;
        for (int code : codes) {
            held &= rest.remove(Integer.valueOf(code));
        }
        if (state != 3 || seat != banker || !held) {
            log("seat " + seat + " bury " + codes + " refused");
            return;
        }
        hands.get(seat).clear();
        hands.get(seat).addAll(rest);
        kitty.clear();
        kitty.addAll(codes);
        state = 4;
        serial++;
        log("declarer buries " + codes);
        for (int i = 0; i < 4; i++) {
            Msg m = new Msg(31).le(banker).le(0).le(WAIT_S);
            codes(m, i == banker ? kitty : new ArrayList<>(), 8);
            table.toSeat(i, m.bytes());
        }
        leader = banker;
        for (int i = 0; i < 4; i++) {
            trick.set(i, null);
        }
        turn(banker, robotDelayMs);
    }

    private void turn(int seat, int robotWait) {
        turn = seat;
        int s = ++serial;
        later(s, robot(seat) ? robotWait : WAIT_S * 1000 + 5000, () -> play(seat, robotPlay(seat)));
    }

    /** Checks a play by the client's rules: a lead of one suit, a follow as MahjongTable allows. */
    boolean allowed(int seat, List<Integer> codes) {
        List<Integer> rest = new ArrayList<>(hands.get(seat));
        for (int code : codes) {
            if (!rest.remove(Integer.valueOf(code))) {
                return false;
            }
        }
        List<Integer> lead = trick.get(leader);
        if (codes.isEmpty() || lead != null && codes.size() != lead.size()) {
            return false;
        }
        Candidate[] hand = cards(hands.get(seat));
        List<Integer> left = new ArrayList<>(codes);
        for (Candidate c : hand) {
            c.selected = left.remove(Integer.valueOf(code(c)));
        }
        rules.leaderPos = lead == null ? 1 : 0;
        rules.trickTiles[0] = lead == null ? null : cards(lead);
        for (int i = 0; i < 10; i++) {
            rules.group[0][i] = leadGroups[i].clone();
        }
        rules.updatePlayable(rules.trickTiles[0], hand);
        return rules.selectionPlayable;
    }

    /**
     * The plainest play the rules accept: a lead of the lowest card; a follow of all the led suit
     * held when that is not more than the lead, filled with the lowest others; else the first
     * cards of the led suit, from the lowest, that the rules accept.
     */
    List<Integer> robotPlay(int seat) {
        List<Integer> hand = sorted(hands.get(seat));
        List<Integer> lead = trick.get(leader);
        if (lead == null) {
            return new ArrayList<>(hand.subList(hand.size() - 1, hand.size()));
        }
        int n = lead.size();
        int key = cards(lead)[0].sortKey;
        List<Integer> suit = new ArrayList<>();
        List<Integer> others = new ArrayList<>();
        for (Candidate c : cards(hand)) {
            (c.sortKey == key ? suit : others).add(code(c));
        }
        Collections.reverse(suit);
        Collections.reverse(others);
        if (suit.size() <= n) {
            List<Integer> play = new ArrayList<>(suit);
            play.addAll(others.subList(0, n - suit.size()));
            return play;
        }
        int[] pick = new int[n];
        for (int i = 0; i < n; i++) {
            pick[i] = i;
        }
        for (int tries = 0; tries < 20000; tries++) {
            List<Integer> play = new ArrayList<>();
            for (int i : pick) {
                play.add(suit.get(i));
            }
            if (allowed(seat, play)) {
                return play;
            }
            int i = n - 1;
            while (i >= 0 && pick[i] == suit.size() - n + i) {
                i--;
            }
            if (i < 0) {
                break;
            }
            pick[i]++;
            for (int j = i + 1; j < n; j++) {
                pick[j] = pick[j - 1] + 1;
            }
        }
        return new ArrayList<>(suit.subList(0, n));
    }

    private void play(int seat, List<Integer> codes) {
        if (state != 4 || seat != turn || over) {
            return;
        }
        if (!allowed(seat, codes)) {
            log("seat " + seat + " play " + codes + " refused");
            return;
        }
        for (int code : codes) {
            hands.get(seat).remove(Integer.valueOf(code));
        }
        List<Integer> played = sorted(codes);
        int[][] groups = groups(played);
        if (seat == leader) {
            leadGroups = groups;
        }
        trick.set(seat, played);
        boolean end = next(seat) == leader;
        int nextSeat = next(seat);
        boolean count = false;
        if (end) {
            nextSeat = winner();
            count = team(nextSeat) != team(banker);
            for (List<Integer> p : trick) {
                for (int code : p) {
                    if (count && points(code) > 0) {
                        points += points(code);
                        pointCards.add(code);
                    }
                }
            }
            lastLeadSize = trick.get(leader).size();
            lastWinner = nextSeat;
        }
        log("seat " + seat + " plays " + played + (end ? ", seat " + nextSeat + " takes the trick, points " + points : ""));
        Msg m = new Msg(34);
        codes(m, played, 39).le(played.size());
        for (int i = 0; i < 10; i++) {
            m.b(groups[i][0]).b(groups[i][1]).b(groups[i][2]).b(groups[i][3]);
        }
        m.le(count ? 1 : 0).le(end ? 1 : 0).le(0).le(nextSeat).le(seat).le(0);
        codes(m, new ArrayList<>(), 39);
        codes(m, new ArrayList<>(), 39).le(0);
        table.toAll(m.bytes());
        if (!end) {
            turn(nextSeat, robotDelayMs);
            return;
        }
        lastTrick = new ArrayList<>(trick);
        for (int i = 0; i < 4; i++) {
            trick.set(i, null);
        }
        leadGroups = new int[10][4];
        leader = nextSeat;
        if (hands.get(nextSeat).isEmpty()) {
            finish();
        } else {
            turn(nextSeat, trickPauseMs);
        }
    }

    static int points(int code) {
        int value = code & 15;
        return code >> 4 == 0 ? 0 : value == 5 ? 5 : value == 10 || value == 13 ? 10 : 0;
    }

    /**
     * A play's rows {type, 0, 0, size} as the client reads them: tractors (4, pairs in a run of
     * consecutive ranks), then pairs (2, their number), then singles (1, their number).
     */
    int[][] groups(List<Integer> played) {
        int[][] rows = new int[10][4];
        Candidate[] cs = cards(played);
        List<Integer> pairRanks = new ArrayList<>();
        int singles = 0;
        for (int i = 0; i < cs.length; i++) {
            if (i + 1 < cs.length && code(cs[i]) == code(cs[i + 1])) {
                pairRanks.add(cs[i].sortKey * 100 + cs[i].rank);
                i++;
            } else {
                singles++;
            }
        }
        Collections.sort(pairRanks);
        int row = 0;
        int pairs = 0;
        for (int i = 0; i < pairRanks.size();) {
            int j = i;
            while (j + 1 < pairRanks.size() && pairRanks.get(j + 1) == pairRanks.get(j) + 1) {
                j++;
            }
            if (j > i) {
                rows[row][0] = 4;
                rows[row++][3] = j - i + 1;
            } else {
                pairs++;
            }
            i = j + 1;
        }
        if (pairs > 0) {
            rows[row][0] = 2;
            rows[row++][3] = pairs;
        }
        if (singles > 0) {
            rows[row][0] = 1;
            rows[row][3] = singles;
        }
        return rows;
    }

    /** The rows as a text to compare a follow's shape with the lead's. */
    private static String shape(int[][] rows) {
        StringBuilder s = new StringBuilder();
        for (int[] r : rows) {
            s.append(r[0]).append(':').append(r[3]).append(' ');
        }
        return s.toString();
    }

    /**
     * The trick's winner: the lead, unless a later play of the same shape in the led suit or in
     * trump (beating a plain suit) has a higher top card.
     */
    private int winner() {
        int best = leader;
        Candidate[] lead = cards(trick.get(leader));
        String shape = shape(groups(trick.get(leader)));
        int bestKey = lead[0].sortKey;
        int bestTop = lead[0].rank;
        for (int seat = next(leader); seat != leader; seat = next(seat)) {
            Candidate[] cs = cards(trick.get(seat));
            boolean one = rules.allSameSuit(cs);
            int key = cs[0].sortKey;
            if (!one || !shape.equals(shape(groups(trick.get(seat)))) || key != lead[0].sortKey && key != 0) {
                continue;
            }
            if (key == 0 && bestKey != 0 || key == bestKey && cs[0].rank > bestTop) {
                best = seat;
                bestKey = key;
                bestTop = cs[0].rank;
            }
        }
        return best;
    }

    private void finish() {
        state = 5;
        serial++;
        int kittyPoints = 0;
        for (int code : kitty) {
            kittyPoints += points(code);
        }
        int win = team(lastWinner) != team(banker) ? 2 * lastLeadSize : 0;
        int total = points + win * kittyPoints;
        int bankerTeam = team(banker);
        int nextBanker;
        int gain;
        int winners;
        if (total < 80) {
            gain = total == 0 ? 3 : total < 40 ? 2 : 1;
            winners = bankerTeam;
            nextBanker = (banker + 2) % 4;
        } else {
            gain = (total - 80) / 40;
            winners = 1 - bankerTeam;
            nextBanker = next(banker);
        }
        match[winners] += gain;
        match[2] = nextBanker;
        int[] scores = new int[4];
        for (int seat = 0; seat < 4; seat++) {
            int unit = Math.max(1, gain);
            scores[seat] = team(seat) == winners ? unit : -unit;
            GameServer.Player p = table.seats[seat];
            if (p != null) {
                p.score += scores[seat];
            }
        }
        int levelA = match[team(nextBanker)];
        int levelB = match[1 - team(nextBanker)];
        log("round over: attackers " + total + " points (kitty " + kittyPoints + " x" + win + "), levels " + match[0] + "/" + match[1]
                + ", next declarer " + nextBanker);
        table.toAll(new Msg(35).le(0).le(scores[0]).le(scores[1]).le(scores[2]).le(scores[3]).bytes());
        Msg m = new Msg(36).le(0);
        codes(m, kitty, 8);
        table.toAll(m.le(win).le(levelA).le(levelB).le(nextBanker).le(LIMIT).bytes());
        if (match[0] > LIMIT || match[1] > LIMIT) {
            log("the match is over: levels start again at 2");
            match[0] = 2;
            match[1] = 2;
            match[2] = -1;
        }
        finish(scores, resultDelayMs);
    }

    /** 12: the running round as this seat sees it (NetMessageHandler.readFullState). */
    private byte[] snapshot(int seat) {
        Msg m = new Msg(12).le(0).le(0).le(0).le(0).le(0).le(0).le(0);
        m.le(1).le(0).le(LIMIT).le(1).le(WAIT_S).le(Math.max(banker, 0)).le(0).le(state);
        m.le(0).le(0).le(0).le(0);
        boolean taker = seat == banker && state >= 3;
        List<Integer> hand = sorted(hands.get(seat));
        codes(m.le(hand.size()), hand, 45);
        codes(m.le(taker ? 8 : 0), taker ? kitty : new ArrayList<>(), 8);
        codes(m.le(pointCards.size()), pointCards, 36);
        int last = lastTrick.get(0) == null ? 0 : lastTrick.get(0).size();
        m.le(last);
        for (int i = 0; i < 4; i++) {
            codes(m, last == 0 ? new ArrayList<>() : lastTrick.get(i), 29);
        }
        for (int i = 0; i < 4; i++) {
            m.le(trick.get(i) == null ? 0 : trick.get(i).size());
        }
        for (int i = 0; i < 4; i++) {
            codes(m, trick.get(i) == null ? new ArrayList<>() : trick.get(i), 29);
        }
        m.le(10);
        for (int i = 0; i < 10; i++) {
            m.b(leadGroups[i][0]).b(leadGroups[i][1]).b(leadGroups[i][2]).b(leadGroups[i][3]);
        }
        int other = match[1 - team(Math.max(banker, 0))];
        m.le(level).le(banker < 0 ? match[1] : other).le(callCode >> 4).le(callSeat < 0 ? level : callCode & 15).le(callCount);
        m.le(callSeat < 0 ? 4 : callSeat).le(state == 4 ? turn : state == 3 ? banker : 4).le(banker < 0 || state == 2 && callSeat < 0 ? 4 : banker);
        m.le(state == 4 ? leader : 4);
        log("seat " + seat + " rejoins: snapshot of state " + state);
        return m.bytes();
    }

    private static Msg codes(Msg m, List<Integer> codes, int width) {
        for (int i = 0; i < width; i++) {
            m.le(i < codes.size() ? codes.get(i) : 0);
        }
        return m;
    }

    /** Runs the step later under the server's lock, unless the game moved on meanwhile. */
    private void later(int s, int millis, Runnable step) {
        timer.schedule(() -> {
            synchronized (table.server) {
                if (s == serial && !over && table.game == this) {
                    step.run();
                }
            }
        }, millis, TimeUnit.MILLISECONDS);
    }

    /** A player left: the round and the match stop. */
    public void end(int winner) {
        over = true;
        serial++;
        matches.remove(table);
        super.end(winner);
    }

    private void log(String text) {
        GameServer.log.println("table " + table.number + ": " + text);
    }

    /** One game message (127 body): the length of the rest, the type, little-endian ints. */
    static final class Msg {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Msg(int type) {
            b(0).b(0).b(type);
        }

        Msg b(int v) {
            out.write(v);
            return this;
        }

        Msg le(int v) {
            return b(v).b(v >> 8).b(v >> 16).b(v >> 24);
        }

        byte[] bytes() {
            byte[] body = out.toByteArray();
            body[0] = (byte) ((body.length - 2) >> 8);
            body[1] = (byte) (body.length - 2);
            return body;
        }
    }
}
