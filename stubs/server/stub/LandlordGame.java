// Part of the game-server stand-in (see GameServer): the three-seat card game, types 69 (bidding 1-3
// points) and 173 (calling, then grabbing, each grab doubling). It shuffles and deals 17 cards each
// with 3 bottom cards, runs the bidding, gives the landlord the bottom cards, runs the turns (play or
// pass; a pass is refused to the leader), passes each action to every seat in the form the client's
// PacketDecoder reads (category 0 for 69, category 1 for 173), plays robot and trustee seats by the
// plainest rule, and ends the game with the scores and every hand shown. A seat that rejoins is sent
// the running game (57). Plays are checked with the client's own HandScorer.
package stub;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import unnamed.Card;
import unnamed.HandScorer;

public class LandlordGame extends TableGame {
    /** A robot or trustee seat acts after this delay (system property stub.robotDelay, in ms). */
    static final int ROBOT_DELAY_MS = Integer.getInteger("stub.robotDelay", 800);
    /** A human seat that has not acted when the client's 30 s countdown ends is played like a robot. */
    static final int TURN_TIMEOUT_MS = 30000;
    /** The robots leave this long after the result, once the client has shown its result panel. */
    static final int RESULT_DELAY_MS = 6000;
    /** Type 173: the room's base score, also the beans a seat needs to call. */
    static final int BASE_173 = 10;


    /** Type 173: calling and grabbing; else type 69, points. */
    private final boolean grab;
    private final List<List<Integer>> hands = new ArrayList<>();
    private final List<Integer> bottom = new ArrayList<>();
    private final boolean[] trustee = new boolean[3];
    private boolean playing;
    private boolean over;
    private int turnSeat;
    private int turnSerial;
    private int answers;
    /** 69: the highest bid; 173: 1 once someone has called. */
    private int bestBid;
    private int bestBidder;
    private int multiplier;
    private int landlord = -1;
    private int lastPlaySeat;
    private List<Integer> lastPlay = new ArrayList<>();
    private int bombs;

    LandlordGame(GameServer.Table table) {
        super(table);
        grab = table.gameType == 173;
    }

    public void start() {
        deal();
    }

    private void deal() {
        List<Integer> deck = new ArrayList<>();
        for (int code = 1; code <= 54; code++) {
            deck.add(code);
        }
        Collections.shuffle(deck, random);
        hands.clear();
        for (int i = 0; i < 3; i++) {
            hands.add(new ArrayList<>(deck.subList(i * 17, i * 17 + 17)));
        }
        bottom.clear();
        bottom.addAll(deck.subList(51, 54));
        playing = false;
        answers = 0;
        bestBid = 0;
        bestBidder = -1;
        multiplier = 1;
        bombs = 0;
        int first = random.nextInt(3);
        log("deals, seat " + first + " bids first");
        for (int seat = 0; seat < 3; seat++) {
            Msg m = new Msg(grab, 51);
            if (grab) {
                m.le(0).le(0).le(0).le(first).cards(hands.get(seat), 20);
            } else {
                m.b(17).b(first).cards(hands.get(seat), 17);
            }
            table.toSeat(seat, m.bytes());
        }
        if (grab) {
            // The client prompts a seat only with a call report (52) whose action is 1, so the
            // first caller gets one that names itself as not having called; its answer replaces it.
            for (int seat = 0; seat < 3; seat++) {
                table.toSeat(seat, callReport(first, 0, first, seat));
            }
        }
        turn(first);
    }

    public void onData(int seat, byte[] body) {
        int at = grab ? 2 : 4;
        if (body.length <= at) {
            return;
        }
        int[] pos = { at + 1 };
        switch (body[at]) {
            case 52:
                read(body, pos);
                bid(seat, read(body, pos));
                break;
            case 54: {
                read(body, pos);
                int n = read(body, pos);
                List<Integer> codes = new ArrayList<>();
                for (int i = 0; i < n && pos[0] < body.length; i++) {
                    codes.add(body[pos[0]++] & 0xFF);
                }
                play(seat, codes);
                break;
            }
            case 55:
                trustee(seat, read(body, pos) != 0);
                break;
            case 101:
                if (grab) {
                    phrase(seat, read(body, pos));
                }
                break;
            default:
                break;
        }
    }

    /** One field of a client's message: a byte for type 69, a little-endian int for 173. */
    private int read(byte[] body, int[] pos) {
        if (!grab) {
            return pos[0] < body.length ? body[pos[0]++] : 0;
        }
        int v = 0;
        for (int i = 0; i < 4 && pos[0] < body.length; i++) {
            v |= (body[pos[0]++] & 0xFF) << (8 * i);
        }
        return v;
    }

    /** 69: points 0-3, 0 no bid, a bid above the highest; 173: 1 calls (then grabs), 0 does not. */
    private void bid(int seat, int value) {
        if (over || playing || seat != turnSeat) {
            log("refuses a bid from seat " + seat);
            return;
        }
        if (grab) {
            value = value != 0 ? 1 : 0;
            if (value == 1) {
                if (bestBid > 0) {
                    multiplier *= 2;
                }
                bestBid = 1;
                bestBidder = seat;
            }
        } else {
            if (value != 0 && (value <= bestBid || value > 3)) {
                log("refuses bid " + value + " from seat " + seat);
                return;
            }
            if (value > 0) {
                bestBid = value;
                bestBidder = seat;
            }
        }
        answers++;
        boolean done = answers == 3 || (!grab && value == 3);
        int next = done ? -1 : (seat + 1) % 3;
        log("seat " + seat + (grab ? (value == 1 ? " calls" : " does not call") : " bids " + value));
        for (int r = 0; r < 3; r++) {
            if (grab) {
                table.toSeat(r, callReport(next, value, seat, r));
            } else {
                Msg m = new Msg(false, 52).b(seat).b(value);
                table.toSeat(r, (done ? m.b(0) : m.b(1).b(next)).bytes());
            }
        }
        if (!done) {
            turn(next);
            return;
        }
        if (bestBidder < 0) {
            log("nobody bids: a new deal");
            deal();
            return;
        }
        landlord = bestBidder;
        hands.get(landlord).addAll(bottom);
        playing = true;
        lastPlaySeat = -1;
        lastPlay = new ArrayList<>();
        log("seat " + landlord + " is the landlord");
        Msg m = new Msg(grab, 53);
        if (grab) {
            m.le(landlord).le(3).cards(bottom, 4).zeros(4);
        } else {
            m.b(landlord).b(3).cards(bottom, 3);
        }
        table.toAll(m.bytes());
        turn(landlord);
    }

    /**
     * 173's call report to one seat: next (or the seat when none), the base score, the seat, 1 if
     * it called, then 1 when the receiver is to answer next, 0 when another is, -1 when done.
     */
    private byte[] callReport(int next, int value, int seat, int receiver) {
        int action = next < 0 ? -1 : receiver == next ? 1 : 0;
        return new Msg(true, 52).le(next < 0 ? seat : next).le(BASE_173).le(seat).le(value).le(action).bytes();
    }

    /** No cards is a pass. */
    private void play(int seat, List<Integer> codes) {
        if (over || !playing || seat != turnSeat) {
            log("refuses a play from seat " + seat);
            return;
        }
        boolean leads = lastPlaySeat == seat || lastPlaySeat < 0;
        List<Integer> hand = hands.get(seat);
        if (codes.isEmpty()) {
            if (leads) {
                log("refuses a pass from seat " + seat + ", the leader");
                return;
            }
        } else {
            List<Integer> left = new ArrayList<>(hand);
            for (Integer code : codes) {
                if (!left.remove(code)) {
                    log("refuses a play from seat " + seat + ": card " + code + " not in the hand");
                    return;
                }
            }
            Vector cards = cards(codes);
            int kind = HandScorer.scoreHand(cards);
            if (kind == 0 || kind == 99) {
                log("refuses a play from seat " + seat + ": not a hand the rules accept " + codes);
                return;
            }
            if (!leads && !HandScorer.canBeatHand(cards(lastPlay), cards)) {
                log("refuses a play from seat " + seat + ": " + codes + " does not beat " + lastPlay);
                return;
            }
            if (kind == 2097152 || kind == 67108864) {
                bombs++;
            }
            hand.clear();
            hand.addAll(left);
            lastPlay = codes;
            lastPlaySeat = seat;
        }
        int next = (seat + 1) % 3;
        log("seat " + seat + (codes.isEmpty() ? " passes" : " plays " + codes + ", " + hand.size() + " left"));
        Msg m = new Msg(grab, 54);
        if (grab) {
            m.le(seat).le(codes.size()).cards(codes, 20).le(0).le(0).le(TURN_TIMEOUT_MS / 1000).le(hand.size()).le(0).zeros(20).b(0);
        } else {
            m.b(0).b(next).b(seat).b(codes.size());
            if (!codes.isEmpty()) {
                m.cards(codes, 53).b(0);
            }
        }
        table.toAll(m.bytes());
        if (hand.isEmpty()) {
            finish(seat);
        } else {
            turn(next);
        }
    }

    private static Vector cards(List<Integer> codes) {
        Vector cards = new Vector();
        for (Integer code : codes) {
            cards.addElement(new Card((byte) code.intValue()));
        }
        return cards;
    }

    private void trustee(int seat, boolean on) {
        trustee[seat] = on;
        log("seat " + seat + " trustee " + (on ? "on" : "off"));
        if (grab) {
            table.toAll(new Msg(true, 94).le(seat).le(on ? 1 : 0).bytes());
        }
        if (!over && seat == turnSeat) {
            turn(seat);
        }
    }

    /** 173's quick phrase: its 1-based index in the phrases HttpStub's 509 lists, told as chat. */
    private void phrase(int seat, int index) {
        GameServer.Player p = table.seats[seat];
        if (index > 0 && p != null) {
            table.broadcast(129, new GameServer.Out().wstr(p.nick + ":Phrase " + index).u32(p.uin), null);
        }
    }

    /** The seat to act: a robot or trustee seat acts soon, a human one when its time is up. */
    private void turn(int seat) {
        turnSeat = seat;
        int serial = ++turnSerial;
        GameServer.Player p = table.seats[seat];
        boolean auto = p == null || p.robot || trustee[seat];
        timer.schedule(() -> {
            synchronized (table.server) {
                if (serial == turnSerial && !over && table.game == this) {
                    act(seat);
                }
            }
        }, auto ? ROBOT_DELAY_MS : TURN_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * The plainest rule: the first to bid bids 1 (173: calls), so that a later bid or grab can
     * outdo it, and so does the last when nobody has; the others do not bid. A pass where the seat
     * may, else its lowest single card.
     */
    private void act(int seat) {
        if (!playing) {
            bid(seat, answers == 0 || answers == 2 && bestBidder < 0 ? 1 : 0);
        } else if (lastPlaySeat == seat || lastPlaySeat < 0) {
            int lowest = hands.get(seat).get(0);
            for (int code : hands.get(seat)) {
                if (new Card((byte) code).gameRank < new Card((byte) lowest).gameRank) {
                    lowest = code;
                }
            }
            play(seat, new ArrayList<>(Collections.singletonList(lowest)));
        } else {
            play(seat, new ArrayList<>());
        }
    }

    /**
     * The unit is 69's bid or 173's base times its multiplier, doubled by each bomb; the landlord
     * wins or loses twice it, each farmer once. The client reads the scores by raw seat, then
     * every hand left (173: then the base score as the bombs left it).
     */
    private void finish(int winner) {
        over = true;
        turnSerial++;
        boolean landlordWins = winner == landlord;
        int unit = (grab ? BASE_173 * multiplier : bestBid) << bombs;
        int[] scores = new int[3];
        int[] totals = new int[3];
        for (int seat = 0; seat < 3; seat++) {
            scores[seat] = (seat == landlord ? 2 * unit : -unit) * (landlordWins ? 1 : -1);
            GameServer.Player p = table.seats[seat];
            if (p != null) {
                p.score += scores[seat];
                totals[seat] = p.score;
            }
        }
        log("seat " + winner + " wins, scores " + scores[0] + " " + scores[1] + " " + scores[2]);
        Msg m = new Msg(grab, grab ? 55 : 62);
        if (grab) {
            m.le(scores[0]).le(scores[1]).le(scores[2]).le(totals[0]).le(totals[1]).le(totals[2]);
            for (List<Integer> hand : hands) {
                m.le(hand.size());
            }
            for (List<Integer> hand : hands) {
                m.cards(hand, 23);
            }
            m.le(BASE_173 << bombs).zeros(69);
        } else {
            m.be(scores[0]).be(scores[1]).be(scores[2]).be(unit).zeros(136);
            for (List<Integer> hand : hands) {
                m.b(hand.size());
            }
            m.b(0);
            for (List<Integer> hand : hands) {
                m.cards(hand, 33);
            }
            m.zeros(33);
        }
        table.toAll(m.bytes());
        finish(scores, RESULT_DELAY_MS);
    }

    /**
     * A seat comes back to the running game: the snapshot (57) of the bidding or the play, with
     * its hand, every seat's count and the cards of the trick on the table.
     */
    public void resume(int seat) {
        if (over) {
            return;
        }
        boolean trick = playing && lastPlaySeat >= 0 && lastPlaySeat != turnSeat;
        int[] shown = new int[3];
        if (trick) {
            shown[lastPlaySeat] = lastPlay.size();
        }
        List<Integer> preview = playing ? bottom : java.util.Arrays.asList(0x37, 0x37, 0x37);
        Msg m = new Msg(grab, 57);
        if (grab) {
            m.zeros(11 * 4).le(0).zeros(7 * 4).le(playing ? 4 : 2).zeros(9 * 4);
            m.le(landlord < 0 ? 4 : landlord).le(turnSeat).le(0).le(TURN_TIMEOUT_MS / 1000).le(bestBid).le(0).le(0);
            m.cards(preview, 4);
            for (List<Integer> hand : hands) {
                m.le(hand.size());
            }
            m.le(0).le(0).le(0).zeros(3 * 40).cards(hands.get(seat), 40).le(0).le(0).le(0);
            for (int n : shown) {
                m.le(n);
            }
            for (int i = 0; i < 3; i++) {
                m.cards(i == lastPlaySeat && trick ? lastPlay : new ArrayList<>(), 40);
            }
            m.le(1).le(0).le(0).zeros(3 * 4).zeros(3 * 4);
        } else {
            m.b(playing ? 2 : 1).zeros(6).b(landlord < 0 ? 4 : landlord).b(turnSeat).b(bestBid).be(1).zeros(3);
            m.cards(preview, 3).zeros(5).zeros(4);
            for (List<Integer> hand : hands) {
                m.b(hand.size());
            }
            m.b(0).cards(hands.get(seat), 33).zeros(3).b(0);
            for (int n : shown) {
                m.b(n);
            }
            m.b(0);
            for (int i = 0; i < 3; i++) {
                m.cards(i == lastPlaySeat && trick ? lastPlay : new ArrayList<>(), 33);
            }
            m.zeros(33).b(0).zeros(5).zeros(3).b(TURN_TIMEOUT_MS / 1000);
        }
        log("seat " + seat + " rejoins: snapshot of the " + (playing ? "play" : "bidding"));
        table.toSeat(seat, m.bytes());
    }

    public void end(int winner) {
        over = true;
        turnSerial++;
        super.end(winner);
    }

    private void log(String text) {
        GameServer.log.println("table " + table.number + ": " + text);
    }

    /**
     * One game message (127 body). Type 69 (category 0): 4 zero bytes, the subtype, then bytes and
     * big-endian ints; 173 (category 1): the length of the rest, the subtype, little-endian ints.
     */
    static final class Msg {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private final boolean lengthFirst;

        Msg(boolean grab, int subtype) {
            lengthFirst = grab;
            zeros(grab ? 2 : 4).b(subtype);
        }

        Msg b(int v) {
            out.write(v);
            return this;
        }

        Msg le(int v) {
            return b(v).b(v >> 8).b(v >> 16).b(v >> 24);
        }

        Msg be(int v) {
            return b(v >> 24).b(v >> 16).b(v >> 8).b(v);
        }

        Msg zeros(int n) {
            for (int i = 0; i < n; i++) {
                b(0);
            }
            return this;
        }

        /** The card codes, padded with zeros to the field's width. */
        Msg cards(List<Integer> codes, int width) {
            for (int code : codes) {
                b(code);
            }
            return zeros(width - codes.size());
        }

        byte[] bytes() {
            byte[] body = out.toByteArray();
            if (lengthFirst) {
                body[0] = (byte) ((body.length - 2) >> 8);
                body[1] = (byte) (body.length - 2);
            }
            return body;
        }
    }
}
