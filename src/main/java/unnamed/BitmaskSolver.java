package unnamed;

public class BitmaskSolver {

    private final byte slotA=0; // same as slotD
    private final byte slotB=1; // same as slotE
    private final byte slotC=2; // same as slotF, same as slotV
    private final byte slotD=0; // same as slotA
    private final byte slotE=1; // same as slotB
    private final byte slotF=2; // same as slotC
    private final byte slotG=3;
    private final byte slotH=4;
    private final byte slotI=5;
    private final byte slotJ=6;
    private final byte slotK=8;
    private final byte slotL=7;
    private final byte slotM=13;
    private final byte slotN=10;
    private final byte slotO=11;
    private final byte slotP=12;
    private final byte slotQ=13;
    private final byte slotR=14;
    private final byte slotS=15;
    private final byte slotT=9;
    private final byte slotU=5;
    private final byte slotV=2; // same as slotC

    /**
     * The flagN fields are final ints with constant initializers, which makes them constant
     * variables, so kindIndexOf can use them as switch case labels.
     */
    private final int flag1=1;
    private final int flag2=2;
    private final int flag4=4;
    private final int flag8=8;
    private final int flag16=16;
    private final int flag32=32;
    private final int flag64=64;
    private final int flag128=128;
    private final int flag256=256;
    private final int flag512=512;
    private final int flag1024=1024;
    private final int flag2048=2048;
    private final int flag4096=4096;
    private final int flag8192=8192;
    private final int flag16384=16384;
    private final int flag32768=32768;
    private final int flag65536=65536;
    private final int flag131072=131072;
    private final int flag262144=262144;
    private final int flag524288=524288;

    /**
     * Each bitN field holds the single bit N; the lookup tables below and weight, hasPairCandidate
     * and canFormRun name bits through them.
     */
    private final int bitOne=1;
    private final int bitTwo=2;
    private final int bitFour=4;
    private final int bitEight=8;
    private final int bitSixteen=16;
    private final int bitThirtyTwo=32;
    private final int bitSixtyFour=64;
    private final int bit128=128;
    private final int bit256=256;
    private final int bit512=512;
    private final int bit1024=1024;
    private final int bit2048=2048;
    private final int bit4096=4096;
    private final int bit8192=8192;
    private final int bit16384=16384;
    private final int bit32768=32768;
    private final int bit65536=65536;
    private final int bit131072=131072;
    private final int bit262144=262144;
    private final int bit524288=524288;

    private final int maskLow2312=2312; // bit256 | bit2048 | bit8
    private final int maskMid122880=122880; // bit8192 | bit16384 | bit32768 | bit65536
    private final int maskHigh253952=253952; // maskMid122880 | bit131072
    private final int maskCombined=1042696;
    private final int maskLow2312Copy=2312;
    private final int maskMid122880Copy=122880;
    private final int maskHigh253952Copy=253952;

    private final int bitHighest=1073741824; // 2^30
    private final int bitOneCopy=1;

    /**
     * shiftTable maps an index to a cell bit: 0 to 0, 1 to 4096, 2 through 13 to bits 1 through
     * 2048, 14 to 262144 and 15 to 524288. loadCandidates and candidateBit read it for candidate
     * values, and solveWithBoards and canPromoteCandidate read it for the phase; kindIndexOf and
     * the kind counter in enumerateCandidates invert it. All sixteen entries are distinct.
     */
    private final int[] shiftTable={0, bit4096, bitOne, bitTwo, bitFour, bitEight, bitSixteen, bitThirtyTwo, bitSixtyFour, bit128, bit256, bit512, bit1024, bit2048, bit262144, bit524288};

    /**
     * kindTable sets the search order for strategy 0 of takeRunsByCount: cells 256, 2048 and 8
     * first, then the remaining bits from 1 upward to 524288.
     */
    private final int[] kindTable={bit256, bit2048, bitEight, bitOne, bitTwo, bitFour, bitSixteen, bitThirtyTwo, bitSixtyFour, bit128, bit512, bit1024, bit4096, bit8192, bit16384, bit32768, bit65536, bit131072, bit262144, bit524288};

    /**
     * singleTable lists the bits from 1 upward but moves 8, 256 and 2048 to just after 4096.
     * takeFirstPairFromSet, takeDoublePair and strategies 1, 3 and 11 of takeRunsByCount search in
     * this order, so those three cells are reached after every other low cell.
     */
    private final int[] singleTable={bitOne, bitTwo, bitFour, bitSixteen, bitThirtyTwo, bitSixtyFour, bit128, bit512, bit1024, bit4096, bitEight, bit256, bit2048, bit8192, bit16384, bit32768, bit65536, bit131072, bit262144, bit524288};

    private final int[] bitTable={bitOne, bitTwo, bitFour, bitEight, bitSixteen, bitThirtyTwo, bitSixtyFour, bit128, bit256, bit512, bit1024, bit2048, bit4096, bit8192, bit16384, bit32768, bit65536, bit131072, bit262144, bit524288};

    private final int[] pairTable={bitOne, bitTwo, bitFour, bitSixteen, bitThirtyTwo, bitSixtyFour, bit128, bit512, bit1024, bit4096, bit8192, bit16384, bit32768, bit65536, bit131072, bit262144, bit524288};

    private final int slotBit4096=bit4096;
    private final int slotBit8192=bit8192;
    private final int slotBit16384=bit16384;
    private final int slotBit32768=bit32768;
    private final int altBit8192=bit8192;
    private final int altBit16384=bit16384;
    private final int zeroValue=0;
    private final int altBit8192Copy=bit8192;

    private final byte kind0=0;
    private final byte kind1=1;
    private final byte kind2=2;
    private final byte kind3=3;
    private final byte kind4=4;

    // lowMaskTable[n] holds the lowest n + 1 bits set
    final int[] lowMaskTable={1, 3, 7, 15, 31, 63, 127, 255, 511, 1023, 2047, 4095, 8191, 16383, 32767, 65535};

    private final byte kindMax3=3;

    private final byte kind2Alt=kind2;
    private final byte kind1Alt=kind1;
    private final byte kind0Alt=kind0;
    private final byte kindNone=-1;

    public BitmaskSolver() {
    }

    /**
     * Each pass clears the lowest set bit with value & (value - 1), so the loop runs once per set
     * bit: 0b1011 takes three passes and returns 3. A negative value also ends, after at most 32
     * passes.
     */
    int countBits(int value) {
        int count = 0;
        for (; value != 0; value &= value - 1) {
            count++;
        }
        return count;
    }

    /**
     * Inverts shiftTable by returning the index whose entry equals n: 4096 gives 1, 1 gives 2,
     * 2048 gives 13 and 524288 gives 15. Any other value, including 0 and the bits 8192 to 131072,
     * falls through to 0.
     */
    int kindIndexOf(int n) {
        switch (n) {
            case flag4096: return 1;
            case flag1: return 2;
            case flag2: return 3;
            case flag4: return 4;
            case flag8: return 5;
            case flag16: return 6;
            case flag32: return 7;
            case flag64: return 8;
            case flag128: return 9;
            case flag256: return 10;
            case flag512: return 11;
            case flag1024: return 12;
            case flag2048: return 13;
            case flag262144: return 14;
            case flag524288: return 15;
        }
        return 0;
    }

    // Packs each row's single/double bits (skipping the phase bit) into heads and tails.
    void normalizeBoard(GameState board) {
        // Rebuilds heads and tails for all five rows. The inner walk covers the 13 cell bits 1
        // through 4096 and skips the one equal to phase, so the output positions stay consecutive:
        // with phase 4, cell bits 1, 2 and 8 become packed 1, 2 and 4. For layer 0 = 1|2|8 = 11
        // and layer 1 = 2, this gives single 7 and doubled 2, so heads becomes 5 and tails 2.
        int phase = board.phase;
        int turn = board.turn;
        int totalCount = 0;
        int pairCount = 0;
        int singleCount = 0;
        int firstStep = 1;
        int secondStep = 1;
        for (int row = 0; row < 5; row++) {
            int outBit = 1;
            int single = 0;
            int doubled = 0;
            for (int bit = 1; bit != 8192; bit <<= 1) {
                if (bit != phase) {
                    if ((board.cells[row][0] & bit) != 0) {
                        single |= outBit;
                    }
                    if ((board.cells[row][1] & bit) != 0) {
                        doubled |= outBit;
                    }
                    outBit <<= 1;
                }
            }
            // Subtraction works as a set difference because doubled is a subset of single;
            // loadCandidates writes layer 1 only when layer 0 already holds the bit. In the
            // example above, 7 - 2 = 5 keeps only the once-held positions.
            board.heads[row] = single - doubled;
            board.tails[row] = doubled;
        }
        // Row 0 also holds cell bits above 4096, which the packed loop never reaches, so they are
        // folded into packed 0x1000 and above. 0x20000 lands on packed 8192, in heads when held
        // once and in tails when held twice.
        int headExtra = 0;
        int tailExtra = 0;
        if ((board.cells[0][0] & 0x20000) != 0) {
            headExtra = 8192;
            if ((board.cells[0][1] & 0x20000) != 0) {
                headExtra = 0;
                tailExtra = 8192;
            }
        }
        board.tails[0] |= tailExtra;
        board.heads[0] |= headExtra;
        // The four cell bits 8192, 16384, 32768 and 65536 all collapse onto packed 0x1000. A
        // doubled one clears the 0x1000 just ORed into headExtra and puts 0x1000 into tails
        // instead; headExtra still carries any 8192 from the 0x20000 step, and ORing that again
        // changes nothing.
        for (int bit = 8192; bit <= 65536; bit <<= 1) {
            if ((board.cells[0][0] & bit) != 0) {
                headExtra |= 0x1000;
                if ((board.cells[0][1] & bit) != 0) {
                    headExtra -= 4096;
                    board.tails[0] |= 0x1000;
                }
                board.heads[0] |= headExtra;
            }
        }
        // 0x40000 and 0x80000 land on packed 8192 and 16384 when turn is 0, and on 16384 and 32768
        // otherwise. expandMask and weight use the same turn test to map these positions back.
        if ((board.cells[0][0] & 0x40000) != 0) {
            int value;
            if (board.turn == 0) {
                value = 8192;
            } else {
                value = 16384;
            }
            if ((board.cells[0][1] & 0x40000) != 0) {
                board.tails[0] |= value;
            } else {
                board.heads[0] |= value;
            }
        }
        if ((board.cells[0][0] & 0x80000) != 0) {
            int value;
            if (board.turn == 0) {
                value = 16384;
            } else {
                value = 32768;
            }
            if ((board.cells[0][1] & 0x80000) != 0) {
                board.tails[0] |= value;
            } else {
                board.heads[0] |= value;
            }
        }
    }

    /**
     * Single-row counterpart of normalizeBoard, called by the move helpers after they change one
     * row. A negative row, which singleRowIndex returns when no single row is occupied, is
     * ignored. The walk counts 14 positions, bits 1 through 8192, and skips phase the same way.
     */
    void normalizeRow(GameState board, int row) {
        if (row < 0) {
            return;
        }
        int turn = board.turn;
        int phase = board.phase;
        int single = 0;
        int doubled = 0;
        int bit = 1;
        int outBit = 1;
        int index = row;
        for (int n = 0; n < 14; n++) {
            if (bit != phase) {
                if ((board.cells[index][0] & bit) != 0) {
                    single |= outBit;
                }
                if ((board.cells[index][1] & bit) != 0) {
                    doubled |= outBit;
                }
                outBit <<= 1;
            }
            bit <<= 1;
        }
        board.heads[index] = single - doubled;
        board.tails[index] = doubled;
        // Only row 0 carries bits above the packed area, so only row 0 repeats normalizeBoard's
        // high-bit steps.
        if (row == 0) {
            int headExtra = 0;
            int tailExtra = 0;
            if ((board.cells[0][0] & 0x20000) != 0) {
                headExtra = 8192;
                if ((board.cells[0][1] & 0x20000) != 0) {
                    headExtra = 0;
                    tailExtra = 8192;
                }
            }
            board.tails[0] |= tailExtra;
            board.heads[0] |= headExtra;
            for (int high = 8192; high <= 65536; high <<= 1) {
                if ((board.cells[0][0] & high) != 0) {
                    headExtra |= 0x1000;
                    if ((board.cells[0][1] & high) != 0) {
                        headExtra -= 4096;
                        board.tails[0] |= 0x1000;
                    }
                    board.heads[0] |= headExtra;
                }
            }
            if ((board.cells[0][0] & 0x40000) != 0) {
                int unusedValue = 0;
                int value;
                if (board.turn == 0) {
                    value = 8192;
                } else {
                    value = 16384;
                }
                if ((board.cells[0][1] & 0x40000) != 0) {
                    board.tails[0] |= value;
                } else {
                    board.heads[0] |= value;
                }
            }
            if ((board.cells[0][0] & 0x80000) != 0) {
                int unusedValue = 0;
                int value;
                if (board.turn == 0) {
                    value = 16384;
                } else {
                    value = 32768;
                }
                if ((board.cells[0][1] & 0x80000) != 0) {
                    board.tails[0] |= value;
                    // Returning here skips only the heads update, which the else branch would have
                    // done.
                    return;
                }
                board.heads[0] |= value;
            }
        }
    }

    /**
     * Writes each candidate into board.cells, then rebuilds heads and tails once at the end. phase
     * and turn are stored first because normalizeBoard reads them. A null list returns at once and
     * leaves phase, turn and the packed forms unchanged. Row 0 takes the turn's own entries and
     * every high-bit entry; other suits use their own row number.
     */
    void loadCandidates(MoveList list, GameState board, int turn, int phase) {
        if (list == null) {
            return;
        }
        board.phase = phase;
        board.turn = turn;
        for (int i = 0; i < list.count; i++) {
            Candidate candidate = list.get(i);
            byte row;
            int bit;
            // The phase test runs before the value 14 and 15 tests, so when phase is 262144 or
            // 524288 those values take this branch. A phase-kind candidate of the turn goes to
            // 131072; suits 1 to 4 go to 8192, 16384, 32768 and 65536.
            if (shiftTable[candidate.value] == phase) {
                row = 0;
                if (candidate.suit == turn) {
                    bit = 131072;
                } else {
                    switch (candidate.suit) {
                        case 1:
                            bit = 8192;
                            break;
                        case 2:
                            bit = 16384;
                            break;
                        case 3:
                            bit = 32768;
                            break;
                        case 4:
                            bit = 65536;
                            break;
                        // A suit outside 1 to 4 that is not the turn shares 131072 with the turn's
                        // own phase entry.
                        default:
                            bit = 131072;
                            break;
                    }
                }
            } else if (candidate.value == 14) {
                bit = 262144;
                row = 0;
            } else if (candidate.value == 15) {
                bit = 524288;
                row = 0;
            } else {
                if (candidate.suit == turn) {
                    row = 0;
                } else {
                    row = candidate.suit;
                }
                bit = shiftTable[candidate.value];
            }
            // Layer 0 takes the first copy and layer 1 the second. A third copy of the same bit
            // sets layer 1 again and is absorbed, so each position holds at most two copies.
            if ((board.cells[row][0] & bit) == 0) {
                board.cells[row][0] |= bit;
            } else {
                board.cells[row][1] |= bit;
            }
        }
        normalizeBoard(board);
    }

    /**
     * Narrows kind, owner and weight to bytes. The callers in this class pass kinds 0 to 15, seats
     * 0 to 4 and ranks 0 to 4, all of which fit.
     */
    void addCandidate(MoveList list, int kind, int owner, int weight, boolean enabled) {
        Candidate candidate = new Candidate();
        candidate.value = (byte) kind;
        candidate.suit = (byte) owner;
        candidate.sortKey = (byte) weight;
        candidate.callable = enabled;
        list.add(candidate);
    }

    /**
     * Reverses loadCandidates by emitting one Candidate per set bit in each layer, with callable
     * taken from the matching links bit. It returns the number emitted, or -1 when that number
     * differs from the total bits counted over both layers of all five rows. Such a difference
     * arises from bits the walks below never visit, such as bits above 4096 on rows 1 to 4.
     * list.count is set to the emitted number in either case.
     */
    int enumerateCandidates(MoveList list, GameState board) {
        int count = 0;
        int[] order = {0, 1, 2, 3, 4};
        int spareOwner = 0;
        int spareWeight = 0;
        // order gives each seat its rank counted from turn. For turn 3 it becomes {0, 3, 4, 1, 2}:
        // seat 3 first, then seat 4, then it wraps to seats 1 and 2. Turns 0 and 1 keep the
        // identity order.
        if (board.turn == 2 || board.turn == 3 || board.turn == 4) {
            order[board.turn] = 1;
            int seat = board.turn + 1;
            int rank = 2;
            while (seat <= 4) {
                order[seat] = rank;
                seat++;
                rank++;
            }
            int before = board.turn - 1;
            int rankBefore = 4;
            while (before >= 1) {
                order[before] = rankBefore;
                before--;
                rankBefore--;
            }
        }
        int expected = 0;
        int spareCount = 0;
        for (int row = 0; row < 5; row++) {
            expected = expected + countBits(board.cells[row][0]) + countBits(board.cells[row][1]);
            // kind follows shiftTable's index for each bit: bit 1 is kind 2 and so on up to bit
            // 2048 as kind 13. Bit 4096 reaches kind 14 and is written as 1, which matches
            // shiftTable[1] = 4096.
            int kind = 2;
            for (int bit = 1; bit != 8192; bit <<= 1) {
                if ((board.cells[row][0] & bit) != 0) {
                    boolean enabled = (board.links[row][0] & bit) != 0;
                    int owner;
                    // Row 0 holds the turn's own entries, so its owner is turn; every other row
                    // number is its owner.
                    if (row == 0) {
                        owner = board.turn;
                    } else {
                        owner = row;
                    }
                    if (kind == 14) {
                        addCandidate(list, 1, owner, order[owner], enabled);
                    } else {
                        addCandidate(list, kind, owner, order[owner], enabled);
                    }
                    count++;
                }
                if ((board.cells[row][1] & bit) != 0) {
                    boolean enabled = (board.links[row][1] & bit) != 0;
                    int owner;
                    if (row == 0) {
                        owner = board.turn;
                    } else {
                        owner = row;
                    }
                    if (kind == 14) {
                        addCandidate(list, 1, owner, order[owner], enabled);
                    } else {
                        addCandidate(list, kind, owner, order[owner], enabled);
                    }
                    count++;
                }
                kind++;
            }
        }
        // Cell bits 8192 to 65536 on row 0 hold the phase-kind entries of suits 1 to 4, as
        // loadCandidates placed them, so the loop walks owners 1 to 4 while shifting seatBit. Each
        // entry is written with the phase's kind index.
        int seatBit = 8192;
        for (int owner = 1; owner <= 4; owner++) {
            for (int half = 0; half <= 1; half++) {
                if ((board.cells[0][half] & seatBit) != 0) {
                    boolean enabled = (board.links[0][half] & seatBit) != 0;
                    addCandidate(list, kindIndexOf(board.phase), owner, order[owner], enabled);
                    count++;
                }
            }
            seatBit <<= 1;
        }
        // 0x20000 returns to the turn's own seat with the phase kind. 0x40000 and 0x80000 become
        // kinds 14 and 15 with owner 0 and weight 0.
        for (int half = 0; half <= 1; half++) {
            if ((board.cells[0][half] & 0x20000) != 0) {
                boolean enabled = (board.links[0][half] & 0x20000) != 0;
                addCandidate(list, kindIndexOf(board.phase), board.turn, order[board.turn], enabled);
                count++;
            }
            if ((board.cells[0][half] & 0x40000) != 0) {
                boolean enabled = (board.links[0][half] & 0x40000) != 0;
                addCandidate(list, kindIndexOf(262144), 0, 0, enabled);
                count++;
            }
            if ((board.cells[0][half] & 0x80000) != 0) {
                boolean enabled = (board.links[0][half] & 0x80000) != 0;
                addCandidate(list, kindIndexOf(524288), 0, 0, enabled);
                count++;
            }
        }
        list.count = count;
        if (count != expected) {
            return -1;
        }
        return count;
    }

    /**
     * Moves the masked cells of row from one board to the other and rebuilds both boards' packed
     * forms. Mode 1 or more moves both copies of every masked position and reports 2 per position.
     * Mode 0 moves one copy and reports the mask's bit count, which is 1 for a single bit. Moved
     * copies are also set in to.links, so enumerateCandidates marks them callable. A negative row
     * returns -1 and touches neither board.
     */
    int moveBits(GameState from, GameState to, int row, int mask, int mode) {
        if (row < 0) {
            return -1;
        }
        int moved = countBits(mask);
        if (mode >= 1) {
            moved *= 2;
            from.cells[row][0] &= ~mask;
            from.cells[row][1] &= ~mask;
            to.cells[row][0] |= mask;
            to.cells[row][1] |= mask;
            to.links[row][0] |= mask;
            to.links[row][1] |= mask;
        } else {
            // Layer 1 is emptied first so that a doubled position keeps its layer-0 copy, which
            // keeps layer 1 a subset of layer 0. On the receiving side the copy lands in layer 0
            // when that is free and in layer 1 otherwise.
            if ((from.cells[row][1] & mask) != 0) {
                from.cells[row][1] &= ~mask;
            } else {
                from.cells[row][0] &= ~mask;
            }
            if ((to.cells[row][0] & mask) == 0) {
                to.cells[row][0] |= mask;
                to.links[row][0] |= mask;
            } else {
                to.cells[row][1] |= mask;
                to.links[row][1] |= mask;
            }
        }
        normalizeBoard(from);
        normalizeBoard(to);
        return moved;
    }

    /**
     * Returns the row only when exactly one of the five rows holds a copy. No occupied rows, two
     * or more, or a null board all give -1. lowestSetBit, moveBits and the rowHas* checks answer
     * such a row with -1 or false.
     */
    int singleRowIndex(GameState board) {
        int filled = 0;
        int index = -1;
        if (board != null) {
            for (int row = 0; row < 5; row++) {
                if ((board.cells[row][0] | board.cells[row][1]) != 0) {
                    index = row;
                    filled++;
                }
            }
        }
        if (filled != 1) {
            return -1;
        }
        return index;
    }

    // Returns the length of the longest run of doubles (0 for singles only) and stores its top bit.
    int lowestSetBit(GameState board, int row, int[] top) {
        // Heads are ignored whenever tails holds anything. An empty row, or a negative row from
        // singleRowIndex, gives -1 and leaves top unchanged.
        if (row < 0) {
            return -1;
        }
        int[] runs = new int[32];
        int longest = 1;
        int doubles = board.tails[row];
        int singles = board.heads[row];
        if (doubles == 0 && singles == 0) {
            return -1;
        }
        // With only single copies, top receives the highest heads bit and the result is 0, which
        // the callers read as length 0.
        if (doubles == 0) {
            for (int bit = 1073741824; bit != 0; bit >>= 1) {
                if ((bit & singles) != 0) {
                    top[0] = bit;
                    return 0;
                }
            }
        }
        // runs[n] starts as 1 for each doubled position. top is first set to the highest one so
        // that a lone pair at bit 0, which the next loop never examines as n + 1, still has its
        // top recorded.
        int bit = 1;
        for (int n = 0; n < runs.length; n++) {
            if ((doubles & bit) != 0) {
                longest = 1;
                top[0] = 1 << n;
                runs[n] = 1;
            }
            bit <<= 1;
        }
        // Adding runs[n] into runs[n + 1] when both are nonzero turns runs[k] into the length of
        // the run ending at k: tails 0b1110 gives runs 0, 1, 2, 3, so the result is 3 with top 8.
        // The >= test sends ties to the higher run, so tails 0b11011 yields 2 with top 16, not top
        // 2.
        for (int n = 0; n < runs.length - 1; n++) {
            if (0 != runs[n] && 0 != runs[n + 1]) {
                runs[n + 1] += runs[n];
            }
            if (runs[n + 1] >= longest) {
                longest = runs[n + 1];
                top[0] = 1 << n + 1;
            }
        }
        return longest;
    }

    /**
     * Chooses which of three boards to measure against and returns it, writing results through the
     * one-element arrays: rowOut gets first's row, lengthOut and topOut get a run length and top
     * bit, and switched records whether first ran out during a comparison. first is normally the
     * latest played board. The stepwise comparison below runs only when first lies off row 0 and
     * another board lies on it.
     */
    GameState pickBestBoard(GameState first, GameState second, GameState third, int[] rowOut, int[] lengthOut, int[] topOut, boolean[] switched) {
        int[] firstTop = new int[1];
        int[] secondTop = new int[1];
        int[] thirdTop = new int[1];
        int initialLength = -1;
        int initialRow = -1;
        int initialTop = -1;
        int turn = first.turn;
        int firstRow = singleRowIndex(first);
        int secondRow = singleRowIndex(second);
        int thirdRow = singleRowIndex(third);
        int length = lowestSetBit(first, firstRow, firstTop);
        int top = firstTop[0];
        GameState best = first;
        rowOut[0] = firstRow;
        // This branch runs when first's row is not 0 while second's or third's row is 0.
        if (firstRow != 0 && (firstRow == 0 || secondRow == 0 || thirdRow == 0)) {
            int passed = 0;
            switched[0] = false;
            if (secondRow == 0) {
                GameState firstCopy = new GameState(this, first);
                GameState secondCopy = new GameState(this, second);
                // Each pass reads the current longest run of both copies. It stops with second as
                // best once first's copy is empty, and stops keeping first when first holds more
                // windows of that length than second. Otherwise it removes one run of that length
                // from each copy (mode 3, no destination) and looks again. Copies are used so the
                // callers' boards stay intact.
                while (true) {
                    length = lowestSetBit(firstCopy, firstRow, firstTop);
                    lowestSetBit(secondCopy, secondRow, secondTop);
                    if (length < 0) {
                        passed = 1;
                        switched[0] = true;
                        top = secondTop[0];
                        best = second;
                        break;
                    }
                    if (countRunDispatch(firstCopy, firstRow, length) > countRunDispatch(secondCopy, secondRow, length)) {
                        break;
                    }
                    moveByKind(firstCopy, null, firstRow, firstTop[0], length, 3);
                    moveByKind(secondCopy, null, secondRow, secondTop[0], length, 3);
                }
            }
            if (thirdRow == 0) {
                // passed is set only inside the secondRow == 0 branch, so here second and third
                // both lie on row 0 and second has already won against first. Every exit of this
                // loop returns.
                if (passed != 0) {
                    GameState firstCopy = new GameState(this, first);
                    GameState thirdCopy = new GameState(this, third);
                    GameState secondCopy = new GameState(this, second);
                    while (true) {
                        length = lowestSetBit(firstCopy, firstRow, firstTop);
                        lowestSetBit(secondCopy, secondRow, secondTop);
                        int thirdLength = lowestSetBit(thirdCopy, thirdRow, thirdTop);
                        if (length < 0) {
                            int finished = 1;
                            switched[0] = true;
                            top = thirdTop[0];
                            best = third;
                            lengthOut[0] = length;
                            topOut[0] = top;
                            return best;
                        }
                        // second stays best while its top is at least third's, or while first's
                        // run is longer than third's. Otherwise all three copies lose one run and
                        // the test repeats; third wins if first runs out.
                        if (secondTop[0] >= thirdTop[0] || length > thirdLength) {
                            lengthOut[0] = length;
                            topOut[0] = top;
                            return best;
                        }
                        moveByKind(firstCopy, null, firstRow, firstTop[0], length, 3);
                        moveByKind(secondCopy, null, secondRow, secondTop[0], length, 3);
                        moveByKind(thirdCopy, null, secondRow, thirdTop[0], length, 3);
                    }
                }
                // Reached only when second did not take over. This loop compares first with third
                // alone, stripping each copy of its own longest run per pass; when first runs out,
                // switched is set and third's top is taken.
                GameState firstCopy = new GameState(this, first);
                GameState thirdCopy = new GameState(this, third);
                new GameState(this);
                while (true) {
                    length = lowestSetBit(firstCopy, firstRow, firstTop);
                    int thirdLength = lowestSetBit(thirdCopy, thirdRow, thirdTop);
                    if (length < 0) {
                        int finished = 1;
                        switched[0] = true;
                        top = thirdTop[0];
                        break;
                    }
                    if (countRunDispatch(firstCopy, firstRow, length) > countRunDispatch(thirdCopy, thirdRow, thirdLength)) {
                        break;
                    }
                    moveByKind(firstCopy, null, firstRow, firstTop[0], length, 3);
                    moveByKind(thirdCopy, null, thirdRow, thirdTop[0], thirdLength, 3);
                }
            }
        } else {
            // In this branch second and third are read on first's row. A board replaces the
            // current pick when its run is at least as long as first's and its top is higher;
            // equal tops keep the earlier board.
            int secondLength = lowestSetBit(second, firstRow, secondTop);
            int thirdLength = lowestSetBit(third, firstRow, thirdTop);
            best = first;
            top = firstTop[0];
            if (length <= secondLength) {
                best = top >= secondTop[0] ? best : second;
                top = top >= secondTop[0] ? top : secondTop[0];
            }
            if (length <= thirdLength) {
                best = top >= thirdTop[0] ? best : third;
                top = top >= thirdTop[0] ? top : thirdTop[0];
            }
        }
        lengthOut[0] = length;
        topOut[0] = top;
        return best;
    }

    /**
     * Two-board version of pickBestBoard. It returns first unless second lies on the same row with
     * a run at least as long and a higher top. When the rows differ and second's row equals
     * second.turn, copies are stripped in step until first runs out, which sets switched and hands
     * back second's top, or until first holds more windows of the current length. lengthOut keeps
     * first's original length in every case.
     */
    GameState pickBoardPair(GameState first, GameState second, int[] rowOut, int[] lengthOut, int[] topOut, boolean[] switched) {
        GameState scratch = new GameState(this);
        int[] firstTop = new int[1];
        int[] secondTop = new int[1];
        int initialLength = -1;
        int initialRow = -1;
        int firstRow = singleRowIndex(first);
        int secondRow = singleRowIndex(second);
        rowOut[0] = firstRow;
        int length = lowestSetBit(first, firstRow, firstTop);
        GameState best = first;
        int top = firstTop[0];
        lengthOut[0] = length;
        if (secondRow == firstRow) {
            if (lowestSetBit(first, firstRow, firstTop) <= lowestSetBit(second, secondRow, secondTop)) {
                best = top >= secondTop[0] ? best : second;
                top = top >= secondTop[0] ? top : secondTop[0];
            }
        } else if (secondRow == second.turn) {
            GameState firstCopy = new GameState(this, first);
            GameState secondCopy = new GameState(this, second);
            while (true) {
                int runLength = lowestSetBit(firstCopy, firstRow, firstTop);
                lowestSetBit(secondCopy, secondRow, secondTop);
                if (runLength < 0) {
                    top = secondTop[0];
                    switched[0] = true;
                    break;
                }
                if (countRunDispatch(firstCopy, firstRow, runLength) > countRunDispatch(secondCopy, secondRow, runLength)) {
                    break;
                }
                // takeWithMask removes the lowest element of runLength from each copy; scratch
                // only receives the removed copies. pickBestBoard, by contrast, strips from the
                // top of the longest run.
                takeWithMask(firstCopy, scratch, firstRow, runLength, null);
                takeWithMask(secondCopy, scratch, secondRow, runLength, null);
            }
        }
        topOut[0] = top;
        return best;
    }

    /**
     * Converts one cell bit to its packed position. The four bits 8192 to 65536 share 4096. Bits
     * above 65536 shift right by 5 when turn is 0 and by 4 otherwise, so with turn 1, 0x40000
     * gives 16384 and 0x80000 gives 32768, as normalizeBoard places them. Low bits above phase
     * drop one place: with phase 16, cell 64 gives 32, cell 8 stays 8, and the phase bit itself
     * comes back unchanged.
     */
    int weight(GameState board, int row, int mask) {
        if (mask >= bit8192 && mask <= bit65536) return (bit4096);
        if (mask > bit65536) return (board.turn == 0) ? (mask >> 5) : (mask >> 4);
        return (mask > board.phase) ? (mask >> 1) : mask;
    }

    /**
     * Same mapping as weight, except for the phase bit, which becomes 8192 when turn equals row
     * and 4096 otherwise. reservedMask and the canForm* checks compare these values as numbers, so
     * the phase bit ranks at or above every low packed position.
     */
    int adjustCount(GameState board, int row, int mask) {
        if (board.phase == mask) return (board.turn == row) ? 8192 : 4096;
        if (mask >= bit8192 && mask <= bit65536) return (bit4096);
        if (mask > bit65536) return (board.turn == 0) ? (mask >> 5) : (mask >> 4);
        return (mask > board.phase) ? (mask >> 1) : mask;
    }

    // Maps a packed mask back onto the cell bit layout of the row.
    int expandMask(GameState board, int row, int mode, int mask) {
        // Packed bits below phase keep their place and the rest move up one, which undoes
        // normalizeBoard's skip: with phase 16, packed 8 stays cell 8 and packed 16 becomes cell
        // 32. The loop stops before packed 4096. On row 0, packed 0x2000, 0x4000 and 0x8000 return
        // to the high cell bits through the same turn test normalizeBoard used.
        int result = 0;
        for (int bit = 1; bit != 4096; bit <<= 1) {
            if (bit < board.phase) {
                result |= mask & bit;
            } else {
                result |= (mask & bit) << 1;
            }
        }
        if (row == 0) {
            if (board.turn != 0) {
                if ((mask & 0x2000) != 0) {
                    result |= 0x20000;
                }
                if ((mask & 0x8000) != 0) {
                    result |= 0x80000;
                }
                if ((mask & 0x4000) != 0) {
                    result |= 0x40000;
                }
            } else {
                if ((mask & 0x4000) != 0) {
                    result |= 0x80000;
                }
                if ((mask & 0x2000) != 0) {
                    result |= 0x40000;
                }
            }
            // Packed 0x1000 stands for the four collapsed cell bits, so one present bit is picked.
            // Mode 0 accepts a bit held in either layer; other modes accept only a bit held in
            // both, because a pair move needs two copies. The search order is 8192, 32768, 65536,
            // then 16384.
            if ((mask & 0x1000) != 0) {
                int present;
                if (mode == 0) {
                    present = (board.cells[0][0] | board.cells[0][1]) & 0x1e000;
                } else {
                    present = board.cells[0][0] & board.cells[0][1] & 0x1e000;
                }
                if ((present & 0x2000) != 0) {
                    result |= 0x2000;
                } else if ((present & 0x8000) != 0) {
                    result |= 0x8000;
                } else if ((present & 0x10000) != 0) {
                    result |= 0x10000;
                } else if ((present & 0x4000) != 0) {
                    result |= 0x4000;
                }
            }
        }
        return result;
    }

    /**
     * Expands mask as expandMask does, except that packed 0x1000 keeps every present collapsed bit
     * rather than one. The result is then limited to positions held exactly once, via the XOR of
     * the layers. Strategy 12 of takeRunsByCount tries this first, so a lone copy is taken before
     * a pair is split.
     */
    int maskOfRowPair(GameState board, int row, int mask) {
        int result = 0;
        for (int bit = 1; bit != 4096; bit <<= 1) {
            if (bit < board.phase) {
                result |= mask & bit;
            } else {
                result |= (mask & bit) << 1;
            }
        }
        if (row == 0) {
            if (board.turn != 0) {
                if ((mask & 0x2000) != 0) {
                    result |= 0x20000;
                }
                if ((mask & 0x8000) != 0) {
                    result |= 0x80000;
                }
                if ((mask & 0x4000) != 0) {
                    result |= 0x40000;
                }
            } else {
                if ((mask & 0x4000) != 0) {
                    result |= 0x80000;
                }
                if ((mask & 0x2000) != 0) {
                    result |= 0x40000;
                }
            }
            if ((mask & 0x1000) != 0) {
                result |= (board.cells[0][0] | board.cells[0][1]) & 0x1e000;
            }
        }
        return result & (board.cells[row][0] ^ board.cells[row][1]);
    }

    /**
     * Same expansion, limited to positions held twice; strategy 12 falls back to it when no
     * once-held copy matches.
     */
    int maskOfRowAnd(GameState board, int row, int mask) {
        int result = 0;
        for (int bit = 1; bit != 4096; bit <<= 1) {
            if (bit < board.phase) {
                result |= mask & bit;
            } else {
                result |= (mask & bit) << 1;
            }
        }
        if (row == 0) {
            if (board.turn != 0) {
                if ((mask & 0x2000) != 0) {
                    result |= 0x20000;
                }
                if ((mask & 0x8000) != 0) {
                    result |= 0x80000;
                }
                if ((mask & 0x4000) != 0) {
                    result |= 0x40000;
                }
            } else {
                if ((mask & 0x4000) != 0) {
                    result |= 0x80000;
                }
                if ((mask & 0x2000) != 0) {
                    result |= 0x40000;
                }
            }
            if ((mask & 0x1000) != 0) {
                result |= (board.cells[0][0] | board.cells[0][1]) & 0x1e000;
            }
        }
        return result & (board.cells[row][0] & board.cells[row][1]);
    }

    /**
     * Returns 2312, which is cells 8, 256 and 2048. On row 0 with phase among those three it
     * widens to 256264, which equals 2312 | 253952. countMaskedBits removes these cells from its
     * count.
     */
    int pairMask(GameState board, int row) {
        if (row == 0 && hasPairFlag(board)) {
            return 256264;
        }
        return 2312;
    }

    /**
     * Used by rearrangeSingles to choose a second copy to keep. On row 0 with phase 8, 256 or 2048
     * it returns phase itself; otherwise it returns the first of 2048, 256 and 8 present in either
     * layer, or 0 when none is.
     */
    int firstPairBit(GameState board, int row) {
        if (row == 0 && hasPairCandidate(board, row, board.phase)) {
            return board.phase;
        }
        if (rowHasOrMask(board, row, 2048)) {
            return 2048;
        }
        if (rowHasOrMask(board, row, 256)) {
            return 256;
        }
        if (rowHasOrMask(board, row, 8)) {
            return 8;
        }
        return 0;
    }

    /**
     * Pair version of firstPairBit, used by rearrangePairs. On row 0 with phase 8, 256 or 2048 it
     * returns phase only when some 0x3e000 cell is held twice, and otherwise 0, without trying the
     * low cells. In all other cases it returns the first of 2048, 256 and 8 held twice.
     */
    int secondPairBit(GameState board, int row) {
        if (row == 0 && hasPairCandidate(board, row, board.phase)) {
            if ((board.cells[0][0] & board.cells[0][1] & 0x3e000) != 0) {
                return board.phase;
            }
        } else {
            if (rowHasAndMask(board, row, 2048)) {
                return 2048;
            }
            if (rowHasAndMask(board, row, 256)) {
                return 256;
            }
            if (rowHasAndMask(board, row, 8)) {
                return 8;
            }
        }
        return 0;
    }

    /**
     * Scans heads | tails from bit 2^30 downward and returns the first set bit, or 0 for an empty
     * row. Bit 31 is never examined.
     */
    int highestOrMaskBit(GameState board, int row) {
        int bits = board.heads[row] | board.tails[row];
        for (int bit = 1073741824; bit != 0; bit >>= 1) {
            if ((bits & bit) != 0) {
                return bit;
            }
        }
        return 0;
    }

    /**
     * Same downward scan on heads alone. The lowest-first scans below stop before 2^30, so they
     * report a row whose only bit is at 2^30 or above as 0.
     */
    int highestHeadBit(GameState board, int row) {
        int bits = board.heads[row];
        for (int bit = 1073741824; bit != 0; bit >>= 1) {
            if ((bits & bit) != 0) {
                return bit;
            }
        }
        return 0;
    }

    int lowestHeadBit(GameState board, int row) {
        int bits = board.heads[row];
        for (int bit = 1; bit != 1073741824; bit <<= 1) {
            if ((bits & bit) != 0) {
                return bit;
            }
        }
        return 0;
    }

    /**
     * Same downward scan on tails alone, giving the highest pair.
     */
    int highestTailBit(GameState board, int row) {
        int bits = board.tails[row];
        for (int bit = 1073741824; bit != 0; bit >>= 1) {
            if ((bits & bit) != 0) {
                return bit;
            }
        }
        return 0;
    }

    int lowestTailBit(GameState board, int row) {
        int bits = board.tails[row];
        for (int bit = 1; bit != 1073741824; bit <<= 1) {
            if ((bits & bit) != 0) {
                return bit;
            }
        }
        return 0;
    }

    /**
     * ANDs tails with itself shifted left, length - 1 times, which leaves a bit only where a run
     * of at least length pairs has its top. Tails 0b1110 with length 2 becomes 0b1100, so the
     * highest top is 8. A length of 0 or 1 leaves tails as it is.
     */
    int highestRunBit(GameState board, int row, int length) {
        int runs = board.tails[row];
        int remaining = length;
        remaining--;
        for (; remaining > 0; remaining--) {
            runs &= runs << 1;
        }
        for (int bit = 1073741824; bit != 0; bit >>= 1) {
            if ((runs & bit) != 0) {
                return bit;
            }
        }
        return 0;
    }

    /**
     * Same window test as highestRunBit, returning the lowest window top: with tails 0b1110 and
     * length 2 that is 4.
     */
    int lowestRunBit(GameState board, int row, int length) {
        int runs = board.tails[row];
        int remaining = length;
        remaining--;
        for (; remaining > 0; remaining--) {
            runs &= runs << 1;
        }
        for (int bit = 1; bit != 1073741824; bit <<= 1) {
            if ((runs & bit) != 0) {
                return bit;
            }
        }
        return 0;
    }

    /**
     * Length 0 asks heads, length 1 asks tails, and 2 or more asks run tops, following the class's
     * length rule.
     */
    int highestRunDispatch(GameState board, int row, int length) {
        switch (length) {
            case 0:
                return highestHeadBit(board, row);
            case 1:
                return highestTailBit(board, row);
            default:
                return highestRunBit(board, row, length);
        }
    }

    int lowestRunDispatch(GameState board, int row, int length) {
        switch (length) {
            case 0:
                return lowestHeadBit(board, row);
            case 1:
                return lowestTailBit(board, row);
            default:
                return lowestRunBit(board, row, length);
        }
    }

    /**
     * All occupied packed positions of the row. takeBalancedRuns and takeRunGroup compare the
     * result with 4096 to detect a row that holds nothing but that one position.
     */
    int orRows(GameState board, int row) {
        return board.tails[row] | board.heads[row];
    }

    /**
     * Returns the index-th lowest occupied packed bit, counting from 0, or -1 when fewer exist.
     * The loop ends when bit shifts past 1 << 31 and becomes 0.
     */
    int nthSetBitOr(GameState board, int row, int index) {
        int bits = board.tails[row] | board.heads[row];
        for (int bit = 1; bit != 0; bit <<= 1) {
            if ((bit & bits) != 0) {
                if (index == 0) {
                    return bit;
                }
                index--;
            }
        }
        return -1;
    }

    /**
     * Same count over tails only, so it walks pairs.
     */
    int nthSetBitRow(GameState board, int row, int index) {
        int bits = board.tails[row];
        for (int bit = 1; bit != 0; bit <<= 1) {
            if ((bit & bits) != 0) {
                if (index == 0) {
                    return bit;
                }
                index--;
            }
        }
        return -1;
    }

    /**
     * Finds the index-th lowest run top, as lowestRunBit does, then spreads that bit down length -
     * 1 places so the result masks the whole run. Tails 0b1110000 with length 3 has the single top
     * 64, and spreading gives 64 | 32 | 16 = 112.
     */
    int nthRunBit(GameState board, int row, int length, int index) {
        int runs = board.tails[row];
        int spread = length;
        for (; length > 1; length--) {
            runs &= runs << 1;
        }
        for (int bit = 1; bit != 0; bit <<= 1) {
            if ((bit & runs) != 0) {
                if (index == 0) {
                    for (; spread > 1; spread--) {
                        bit |= bit >> 1;
                    }
                    return bit;
                }
                index--;
            }
        }
        return -1;
    }

    /**
     * Asks each helper for element 0, the lowest: an occupied position for length 0, a pair for
     * length 1, and a full run mask for 2 or more. takeWithMask expands that result and moves it.
     */
    int nthRunDispatch(GameState board, int row, int length, int index) {
        switch (length) {
            case 0:
                return nthSetBitOr(board, row, 0);
            case 1:
                return nthSetBitRow(board, row, 0);
            default:
                return nthRunBit(board, row, length, 0);
        }
    }

    /**
     * Counts copies rather than positions, so a pair contributes 2; this matches the tallies the
     * take* methods return.
     */
    int countRowBits(GameState board, int row) {
        int bits = board.cells[row][0];
        int count = 0;
        for (; bits != 0; bits &= bits - 1) {
            count++;
        }
        for (int second = board.cells[row][1]; second != 0; second &= second - 1) {
            count++;
        }
        return count;
    }

    /**
     * Counts cells held once, pair tiles excluded, strictly between from and to. from must be a
     * power of two; one at or above to counts nothing.
     */
    int countMaskedBits(GameState board, int row, int from, int to) {
        int count = 0;
        int bits = (board.cells[row][0] ^ board.cells[row][1]) & ~pairMask(board, row);
        for (int bit = from << 1; bit < to; bit <<= 1) {
            if ((bit & bits) != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Positions held exactly once, counted on cells; countRunDispatch uses this for length 0.
     */
    int countXorBits(GameState board, int row) {
        int bits = board.cells[row][0] ^ board.cells[row][1];
        int count = 0;
        for (; bits != 0; bits &= bits - 1) {
            count++;
        }
        return count;
    }

    /**
     * Positions held twice, which is the number of pairs; countRunDispatch uses this for length 1.
     */
    int countAndBits(GameState board, int row) {
        int bits = board.cells[row][0] & board.cells[row][1];
        int count = 0;
        for (; bits != 0; bits &= bits - 1) {
            count++;
        }
        return count;
    }

    /**
     * Counts window tops, not separate runs: tails 0b1111 with length 2 becomes 0b1110, giving 3,
     * because a run of four pairs holds three overlapping runs of two.
     */
    int countRunBits(GameState board, int row, int length) {
        int runs = board.tails[row];
        length--;
        for (; length > 0; length--) {
            runs &= runs << 1;
        }
        int count = 0;
        for (; runs != 0; runs &= runs - 1) {
            count++;
        }
        return count;
    }

    /**
     * Lengths 0 and 1 count cell positions held once or twice, so row 0's high bits count
     * separately. Longer lengths count window tops in the packed tails.
     */
    int countRunDispatch(GameState board, int row, int length) {
        switch (length) {
            case 0:
                return countXorBits(board, row);
            case 1:
                return countAndBits(board, row);
            default:
                return countRunBits(board, row, length);
        }
    }

    /**
     * Counts pairs among cells 8, 256 and 2048, and also among the 253952 bits on row 0 when phase
     * is one of those three. takeRunsOfLength subtracts this count from the pairs still needed
     * under strategy 10.
     */
    int countPairMasked(GameState board, int row) {
        int doubles = board.cells[row][0] & board.cells[row][1];
        int mask = maskLow2312Copy;
        if (row == 0 && hasPairFlag(board)) {
            mask |= maskHigh253952Copy;
        }
        return countBits(doubles & mask);
    }

    /**
     * Counts copies in both layers among the same cells: 0x908 is 2312, and 0x3e908 adds 253952.
     * takeFromDistribution and takeSinglesForCount subtract it when sizing strategy 10's budget.
     */
    int countPairWeighted(GameState board, int row) {
        int firstCount = 0;
        int secondCount = 0;
        int thirdCount = 0;
        if (row == 0 && hasPairFlag(board)) {
            return countBits(board.cells[row][0] & 0x3e908) + countBits(board.cells[row][1] & 0x3e908);
        }
        return countBits(board.cells[row][0] & 0x908) + countBits(board.cells[row][1] & 0x908);
    }

    /**
     * Walks the run around start the same way moveRunBits would, first downward from start while
     * positions are paired and then upward from start << 1. It returns true as soon as a visited
     * position expands (mode 1) to a cell that hasPairCandidate accepts. At most length positions
     * are visited, counted two copies each, and nothing moves; a zero start gives false.
     */
    boolean hasNearbyCandidate(GameState board, int row, int length, int start) {
        int lower = start;
        int upper = start << 1;
        int taken = 0;
        int limit = length * 2;
        int doubles = board.tails[row];
        if (lower != 0) {
            int n = 0;
            for (; n < length && (doubles & lower) != 0; lower >>= 1, n++) {
                taken += 2;
                if (hasPairCandidate(board, row, expandMask(board, row, 1, lower))) {
                    return true;
                }
            }
            // upper moves on only past a paired position, so the first gap above start ends any
            // further matches.
            for (int m = 0; m < length && taken < limit; m++) {
                if ((doubles & upper) != 0) {
                    taken += 2;
                    if (hasPairCandidate(board, row, expandMask(board, row, 1, upper))) {
                        return true;
                    }
                    upper <<= 1;
                }
            }
        }
        return false;
    }

    /**
     * Keeps run tops as highestRunBit does, then spreads each top down length - 1 places. The
     * result is every packed position covered by a run of at least length pairs, and mask is
     * tested against it. Tails 0b0111 with length 2 gives tops 0b0110 and coverage 0b0111, so all
     * three positions qualify. Lengths 0 and 1 test tails directly.
     */
    boolean hasRunAt(GameState board, int row, int mask, int length) {
        int runs = board.tails[row];
        int remaining = length;
        remaining--;
        for (; remaining > 0; remaining--) {
            runs &= runs << 1;
        }
        int spread = length;
        spread--;
        for (; spread > 0; spread--) {
            runs |= runs >> 1;
        }
        return (mask & runs) != 0;
    }

    /**
     * True when some cell in mask has both copies.
     */
    boolean hasDoubleBit(GameState board, int row, int mask) {
        return (board.cells[row][0] & board.cells[row][1] & mask) != 0;
    }

    /**
     * Converts a cell bit to its packed position with weight before asking hasRunAt, so callers
     * can pass cell bits such as 2048.
     */
    boolean hasRunForCount(GameState board, int row, int mask, int length) {
        return hasRunAt(board, row, weight(board, row, mask), length);
    }

    /**
     * phase comes from shiftTable, so it is 0 or a single bit; this is therefore true only when
     * phase is 8, 256 or 2048.
     */
    boolean hasPairFlag(GameState board) {
        return (board.phase & maskLow2312Copy) != 0;
    }

    /**
     * mask is in cell layout. The result is true for the phase bit when phase is 8, 256 or 2048,
     * and otherwise when mask covers one of cells 8, 256 and 2048 that the row holds in either
     * layer.
     */
    boolean hasPairCandidate(GameState board, int row, int mask) {
        if (hasPairFlag(board) && board.phase == mask) {
            return true;
        }
        return (mask & ((board.cells[row][0] | board.cells[row][1]) & (bit256 | bit2048 | bitEight))) != 0;
    }

    /**
     * The answer depends only on row and mask; every mode branch runs the same test. Row 0 asks
     * whether cell 524288 is present. Other rows ask for cell 2048 when mask is 4096, and for cell
     * 4096 otherwise.
     */
    boolean canPlaceKind(GameState board, int row, int mode, int unusedTurn, int mask) {
        if (row == 0) {
            if (mode == 0) {
                return rowHasOrMask(board, row, 524288);
            }
            if (mode == 1) {
                return rowHasOrMask(board, row, 524288);
            }
            return rowHasOrMask(board, row, 524288);
        }
        int other = mask == 4096 ? 2048 : 4096;
        if (mode == 0) {
            return rowHasOrMask(board, row, other);
        }
        if (mode == 1) {
            return rowHasOrMask(board, row, other);
        }
        return rowHasOrMask(board, row, other);
    }

    boolean isGreater(int first, int second) {
        return first > second;
    }

    /**
     * Adds one copy of mask to the row, in layer 0 when that is free and in layer 1 otherwise,
     * then repacks the row. rearrangeSingles uses it to put back the copies it set aside.
     */
    void hasDoubleBitSet(GameState board, int row, int mask) {
        if ((board.cells[row][0] & mask) != 0) {
            board.cells[row][1] |= mask;
        } else {
            board.cells[row][0] |= mask;
        }
        normalizeRow(board, row);
    }

    /**
     * Adds mask as a full pair in both layers and repacks the row. rearrangePairs uses it to
     * restore the pairs it set aside before moving the rest.
     */
    void addDoubleBit(GameState board, int row, int mask) {
        board.cells[row][0] |= mask;
        board.cells[row][1] |= mask;
        normalizeRow(board, row);
    }

    /**
     * Moves every copy in the row to to, whatever its position. Each set layer bit of from adds
     * one copy to to, filling to's layer 0 first. from's row is then cleared, heads and tails
     * included, and the number of copies moved is returned. to's links and packed form are not
     * updated here.
     */
    int takeFirstPair(GameState from, GameState to, int row) {
        int moved = 0;
        int index = row;
        for (int bit = 1; bit != 0; bit <<= 1) {
            if ((bit & from.cells[index][0]) != 0) {
                if ((bit & to.cells[index][0]) == 0) {
                    to.cells[index][0] |= bit;
                    moved++;
                } else {
                    to.cells[index][1] |= bit;
                    moved++;
                }
            }
            if ((bit & from.cells[index][1]) != 0) {
                if ((to.cells[index][0] & bit) == 0) {
                    to.cells[index][0] |= bit;
                    moved++;
                } else {
                    to.cells[index][1] |= bit;
                    moved++;
                }
            }
        }
        from.tails[index] = 0;
        from.heads[index] = 0;
        from.cells[index][0] = 0;
        from.cells[index][1] = 0;
        return moved;
    }

    /**
     * Moves every pair of the row to to as two copies each and returns the number of pairs, not
     * copies. from is not repacked here; rearrangePairs follows each call with addDoubleBit, which
     * repacks the row.
     */
    int moveDoubleBits(GameState from, GameState to, int row) {
        int doubles = from.cells[row][0] & from.cells[row][1];
        to.cells[row][0] |= doubles;
        to.cells[row][1] |= doubles;
        from.cells[row][0] &= ~doubles;
        from.cells[row][1] &= ~doubles;
        int count = 0;
        for (; doubles != 0; doubles &= doubles - 1) {
            count++;
        }
        return count;
    }

    /**
     * Takes one copy of mask out of from, emptying layer 1 first so that layer 0 keeps the
     * remaining copy. When to is not null the copy goes there, and mode 3 also sets to's links.
     * Only from is repacked. Any nonzero mask returns 1, even if neither layer held it; a zero
     * mask returns 0.
     */
    int moveOneBit(GameState from, GameState to, int row, int mask, int mode) {
        boolean linked = mode == 3;
        if (mask == 0) {
            return 0;
        }
        if ((from.cells[row][1] & mask) != 0) {
            from.cells[row][1] &= ~mask;
            if (to != null) {
                to.cells[row][0] |= mask;
                if (linked) {
                    to.links[row][0] |= mask;
                }
            }
        } else if ((from.cells[row][0] & mask) != 0) {
            from.cells[row][0] &= ~mask;
            if (to != null) {
                if ((to.cells[row][0] & mask) == 0) {
                    to.cells[row][0] |= mask;
                    if (linked) {
                        to.links[row][0] |= mask;
                    }
                } else {
                    to.cells[row][1] |= mask;
                    if (linked) {
                        to.links[row][1] |= mask;
                    }
                }
            }
        }
        normalizeRow(from, row);
        return 1;
    }

    /**
     * Moves both copies of mask at once; to may be null, in which case they are dropped. It
     * returns 2 whatever the row held and repacks only from.
     */
    int moveMatchedBit(GameState from, GameState to, int row, int mask, int mode) {
        boolean linked = mode == 3;
        if (to != null) {
            to.cells[row][0] |= mask;
            to.cells[row][1] |= mask;
            if (linked) {
                to.links[row][0] |= mask;
                to.links[row][1] |= mask;
            }
        }
        from.cells[row][0] &= ~mask;
        from.cells[row][1] &= ~mask;
        normalizeRow(from, row);
        return 2;
    }

    /**
     * Length-0 move for a packed position. It expands with mode 0, so a collapsed 0x1000 accepts a
     * bit held once, then moves one copy the way moveOneBit does. Unlike moveOneBit, it returns 0
     * when the row held no copy.
     */
    int moveLowestRowBit(GameState from, GameState to, int row, int packed, int mode) {
        boolean linked = mode == 3;
        int mask = expandMask(from, row, 0, packed);
        if ((from.cells[row][1] & mask) != 0) {
            from.cells[row][1] &= ~mask;
            if (to != null) {
                to.cells[row][0] |= mask;
                if (linked) {
                    to.links[row][0] |= mask;
                }
            }
            normalizeRow(from, row);
            return 1;
        }
        if ((from.cells[row][0] & mask) != 0) {
            from.cells[row][0] &= ~mask;
            if (to != null) {
                if ((to.cells[row][0] & mask) != 0) {
                    to.cells[row][1] |= mask;
                    if (linked) {
                        to.links[row][1] |= mask;
                    }
                } else {
                    to.cells[row][0] |= mask;
                    if (linked) {
                        to.links[row][0] |= mask;
                    }
                }
            }
            normalizeRow(from, row);
            return 1;
        }
        return 0;
    }

    /**
     * Length-1 move: packed must touch tails and its mode-1 expansion must have a cell held twice;
     * both copies then go through moveMatchedBit, which returns 2. Any other case returns 0 and
     * moves nothing.
     */
    int moveMatchedDouble(GameState from, GameState to, int row, int packed, int mode) {
        if ((from.tails[row] & packed) == 0) {
            return 0;
        }
        int mask = expandMask(from, row, 1, packed);
        if ((from.cells[row][1] & from.cells[row][0] & mask) == 0) {
            return 0;
        }
        return moveMatchedBit(from, to, row, mask, mode);
    }

    /**
     * Stricter version of moveMatchedDouble: every packed bit must be in tails and every expanded
     * cell held twice. This lets takeRunFromSet move a window of several positions in one call,
     * which still reports 2 because moveMatchedBit does.
     */
    int moveMatchedDoubleAlt(GameState from, GameState to, int row, int packed, int mode) {
        if ((from.tails[row] & packed) != packed) {
            return 0;
        }
        int mask = expandMask(from, row, 1, packed);
        if ((from.cells[row][1] & from.cells[row][0] & mask) != mask) {
            return 0;
        }
        return moveMatchedBit(from, to, row, mask, mode);
    }

    /**
     * Removes a run of length pairs around start: first start and the paired positions below it,
     * up to length of them, then paired positions upward from start << 1 until 2 × length copies
     * are counted. doubles is read once before any move, so repacking during the moves does not
     * change the walk. Example: tails 0b0111, start 2, length 3 takes 2 and 1 (4 copies), then 4,
     * and returns 6.
     */
    int moveRunBits(GameState from, GameState to, int row, int start, int length, int mode) {
        int lower = start;
        int upper = start << 1;
        int taken = 0;
        int limit = length * 2;
        int doubles = from.tails[row];
        if (lower != 0) {
            int n = 0;
            for (; n < length && (doubles & lower) != 0; lower >>= 1, n++) {
                moveMatchedDouble(from, to, row, lower, mode);
                taken += 2;
            }
            for (int m = 0; m < length && taken < limit; m++) {
                if ((doubles & upper) != 0) {
                    moveMatchedDouble(from, to, row, upper, mode);
                    taken += 2;
                    upper <<= 1;
                }
            }
        }
        return taken;
    }

    /**
     * mask is a packed start position: length 0 moves one copy, 1 a pair, and 2 or more a run
     * walked from that position.
     */
    int moveByKind(GameState from, GameState to, int row, int mask, int length, int mode) {
        switch (length) {
            case 0:
                return moveLowestRowBit(from, to, row, mask, mode);
            case 1:
                return moveMatchedDouble(from, to, row, mask, mode);
            default:
                return moveRunBits(from, to, row, mask, length, mode);
        }
    }

    /**
     * True when the row holds any copy at all; a negative row gives false.
     */
    boolean rowHasPairTile(GameState board, int row) {
        if (row < 0) return false;
        return (board.cells[row][0] | board.cells[row][1]) != 0;
    }

    /**
     * True when either layer holds mask. On row 0 it is also true when mask equals phase and any
     * 0x3e000 cell is present, because loadCandidates places phase-kind entries of row 0 in bits
     * 8192 through 131072.
     */
    boolean rowHasMask(GameState board, int row, int mask) {
        if (row < 0) return false;
        int bits = board.cells[row][0] | board.cells[row][1];
        if ((bits & mask) != 0) return true;
        if (row == 0 && board.phase == mask) {
            return (bits & 0x3e000) != 0;
        }
        return false;
    }

    /**
     * Same test as rowHasMask, but only cells held twice count.
     */
    boolean rowHasAndMask(GameState board, int row, int mask) {
        if (row < 0) return false;
        int bits = board.cells[row][0] & board.cells[row][1];
        if ((bits & mask) != 0) return true;
        if (row == 0 && board.phase == mask) {
            return (bits & 0x3e000) != 0;
        }
        return false;
    }

    /**
     * Plain either-layer test, without the phase rule of rowHasMask.
     */
    boolean rowHasOrMask(GameState board, int row, int mask) {
        if (row < 0) return false;
        if (((board.cells[row][0] | board.cells[row][1]) & mask) != 0) return true;
        return false;
    }

    /**
     * Tests cells 8, 256 and 2048 (2312), and adds 0x3e000 when phase is one of them (0x908 is
     * 2312). The widening applies to any row, not only row 0.
     */
    boolean rowHasPairTileMask(GameState board, int row) {
        if (row < 0) return false;
        int bits = board.cells[row][0] | board.cells[row][1];
        int mask = 2312;
        if ((board.phase & 0x908) != 0) mask |= 0x3e000;
        return (bits & mask) != 0;
    }

    /**
     * True when any of the five rows passes rowHasPairTileMask; stage 3 checks the played boards
     * with it.
     */
    boolean anyRowHasTile(GameState board) {
        for (int row = 0; row < 5; row++) {
            if (rowHasPairTileMask(board, row)) return true;
        }
        return false;
    }

    /**
     * True for a once-held copy among cells 8, 256 and 2048, or, on row 0 with such a phase, a
     * once-held copy of the phase cell itself. canFormRunByKind uses it for length 0.
     */
    boolean rowHasXorPair(GameState board, int row) {
        if (row < 0) return false;
        int bits = board.cells[row][0] ^ board.cells[row][1];
        if ((bits & 0x908) != 0) return true;
        if (row == 0 && hasPairFlag(board)) {
            return (bits & board.phase) != 0;
        }
        return false;
    }

    /**
     * Pair version of rowHasXorPair; canFormRunByKind uses it for length 1, and rearrangePairs
     * reads it as canForm.
     */
    boolean rowHasAndPair(GameState board, int row) {
        if (row < 0) return false;
        int bits = board.cells[row][0] & board.cells[row][1];
        if ((bits & 0x908) != 0) return true;
        if (row == 0 && hasPairFlag(board)) {
            return (bits & board.phase) != 0;
        }
        return false;
    }

    /**
     * Checks cells 2048, 256 and 8 in that order. It answers true for the first one the row holds
     * whose packed position lies in a run of at least length pairs.
     */
    boolean canFormRun(GameState board, int row, int length) {
        if (rowHasMask(board, row, bit2048) && hasRunForCount(board, row, bit2048, length)) return true;
        if (rowHasMask(board, row, bit256) && hasRunForCount(board, row, bit256, length)) return true;
        if (rowHasMask(board, row, bitEight) && hasRunForCount(board, row, bitEight, length)) return true;
        return false;
    }

    boolean canFormRunByKind(GameState board, int row, int length) {
        switch (length) {
            case 0: return rowHasXorPair(board, row);
            case 1: return rowHasAndPair(board, row);
            default: return canFormRun(board, row, length);
        }
    }

    /**
     * This is a numeric test, not a count: it asks whether the packed value is at least twice
     * count. Callers pass a top bit t as count, and for a power of two this means the row holds a
     * position above t. Positions 0b1100 against t = 4 give 12 - 8 = 4, which is true; against t =
     * 8 they give 12 - 16 < 0, which is false.
     */
    boolean hasEnoughHeads(GameState board, int row, int count) {
        return (board.heads[row] | board.tails[row]) - count * 2 >= 0;
    }

    /**
     * Same numeric test on tails: with a top bit t as count, true when some pair sits above t.
     */
    boolean hasEnoughTails(GameState board, int row, int count) {
        return board.tails[row] - (count << 1) >= 0;
    }

    /**
     * Same test on the run tops of length: true when a run of length pairs has its top above t.
     */
    boolean hasEnoughRun(GameState board, int row, int count, int length) {
        int runs = board.tails[row];
        for (int n = 0; n < length - 1; n++) runs &= runs << 1;
        return runs - (count << 1) >= 0;
    }

    boolean hasEnoughByKind(GameState board, int row, int count, int length) {
        switch (length) {
            case 0: return hasEnoughHeads(board, row, count);
            case 1: return hasEnoughTails(board, row, count);
            default: return hasEnoughRun(board, row, count, length);
        }
    }

    /**
     * Packed positions of cells 2048, 256 and 8 as adjustCount maps them, so whichever of them
     * equals phase becomes 8192 or 4096. The *Excluding checks remove these positions before their
     * numeric test, and takeRunFromSet uses them to choose between neighbouring windows.
     */
    int reservedMask(GameState board, int row) {
        return 0 | adjustCount(board, row, 2048) | adjustCount(board, row, 256) | adjustCount(board, row, 8);
    }

    /**
     * hasEnoughHeads with the reserved positions removed first, so only other positions can lift
     * the value above twice count.
     */
    boolean hasEnoughExcludingReserved(GameState board, int row, int count) {
        int reserved = reservedMask(board, row);
        return ((board.heads[row] | board.tails[row]) & ~reserved) - count * 2 >= 0;
    }

    boolean hasEnoughTailsExcludingReserved(GameState board, int row, int count) {
        int reserved = reservedMask(board, row);
        return (board.tails[row] & ~reserved) - (count << 1) >= 0;
    }

    /**
     * hasEnoughRun after the reserved positions are removed from tails, so a run through one of
     * them no longer counts.
     */
    boolean hasRunExcludingReserved(GameState board, int row, int count, int length) {
        int runs = board.tails[row] & ~reservedMask(board, row);
        for (int n = 0; n < length - 1; n++) runs &= runs << 1;
        return runs - (count << 1) >= 0;
    }

    boolean hasEnoughExcludingByKind(GameState board, int row, int count, int length) {
        switch (length) {
            case 0: return hasEnoughExcludingReserved(board, row, count);
            case 1: return hasEnoughTailsExcludingReserved(board, row, count);
            default: return hasRunExcludingReserved(board, row, count, length);
        }
    }

    /**
     * True when one of cells 2048, 256 and 8 is in the row and its adjustCount value exceeds
     * value, i.e. such a cell ranks above a packed position or limit. With phase 16, cell 2048
     * maps to 1024, which beats value 512.
     */
    boolean canFormKindPair(GameState board, int row, int value) {
        if (rowHasMask(board, row, 2048) && isGreater(adjustCount(board, row, 2048), value)) return true;
        if (rowHasMask(board, row, 256) && isGreater(adjustCount(board, row, 256), value)) return true;
        if (rowHasMask(board, row, 8) && isGreater(adjustCount(board, row, 8), value)) return true;
        return false;
    }

    boolean canFormKindAlt(GameState board, int row, int value) {
        return canFormKindPair(board, row, value);
    }

    /**
     * Pair version of canFormKindPair: the cell must be held twice.
     */
    boolean canFormDoubleKind(GameState board, int row, int value) {
        if (hasDoubleBit(board, row, 2048) && isGreater(adjustCount(board, row, 2048), value)) return true;
        if (hasDoubleBit(board, row, 256) && isGreater(adjustCount(board, row, 256), value)) return true;
        if (hasDoubleBit(board, row, 8) && isGreater(adjustCount(board, row, 8), value)) return true;
        return false;
    }

    boolean returnFalse(GameState board, int row, int value, int length) {
        return false;
    }

    /**
     * Only singles and pairs are checked; for runs of 2 or more the answer is false.
     */
    boolean canFormByKind(GameState board, int row, int value, int length) {
        switch (length) {
            case 0: return canFormKindAlt(board, row, value);
            case 1: return canFormDoubleKind(board, row, value);
            default: return returnFalse(board, row, value, length);
        }
    }

    /**
     * Walks singleTable and, for the first cell the pool holds, moves one copy from from to to and
     * drops one copy from pool, then returns 1. The pool loses a copy on each success, which is
     * what ends the repeat loop in takeFromDistribution. A pool without such cells gives 0.
     */
    int takeFirstPairFromSet(GameState from, GameState to, GameState pool, int row, int mode) {
        for (int n = 0; n < singleTable.length; n++) {
            if (rowHasOrMask(pool, row, singleTable[n])) {
                moveOneBit(from, to, row, singleTable[n], mode);
                moveOneBit(pool, null, row, singleTable[n], mode);
                return 1;
            }
        }
        return 0;
    }

    /**
     * Needs a cell that from holds twice and the pool holds at all. Both copies move to to and two
     * pool copies are dropped (the second drop finds nothing when the pool held one), and 2 is
     * returned.
     */
    int takeDoublePair(GameState from, GameState to, GameState pool, int row, int mode) {
        for (int n = 0; n < singleTable.length; n++) {
            if (!hasDoubleBit(from, row, singleTable[n]) || !rowHasOrMask(pool, row, singleTable[n])) continue;
            moveOneBit(from, to, row, singleTable[n], mode);
            moveOneBit(from, to, row, singleTable[n], mode);
            moveOneBit(pool, null, row, singleTable[n], mode);
            moveOneBit(pool, null, row, singleTable[n], mode);
            return 2;
        }
        return 0;
    }

    /**
     * Moves a window of length pairs out of from, guided by which packed positions the pool holds,
     * and returns 2 on a move or 0. It first slides a full window upward and takes the first one
     * that is all paired in from and all present in the pool. Failing that, it looks for shorter
     * paired pieces in the pool, finds a fully paired window covering each, and lets mode choose
     * what to move.
     */
    int takeRunFromSet(GameState from, GameState to, GameState pool, int row, int length, int mode) {
        // lowMaskTable[length - 1] has length low bits set, so length must be from 1 to 16;
        // takeRunByKind sends only lengths of 2 or more here.
        int base = lowMaskTable[length - 1];
        int window = base;
        int reserved = reservedMask(from, row);
        int doubles = from.tails[row];
        // The pool is repacked here so that available reflects its current cells.
        normalizeRow(pool, row);
        int available = pool.tails[row] | pool.heads[row];
        int requested = length;
        // window leaves the loop once it shifts into bit 31 and becomes negative, or past it to 0.
        for (; window > 0; window <<= 1) {
            if ((window & doubles & available) == window) {
                return moveMatchedDoubleAlt(from, to, row, window, mode);
            }
        }
        int firstOnly = 0;
        // Example with length 2, tails 0b0110 and a pool holding only packed 4: no full window
        // lies in the pool, so part 1 slides until piece is 4 with span 12. run steps down to 3,
        // which no longer covers 4, steps back to 6, which is fully paired, and mode 3 moves
        // window 6.
        for (int part = base >> 1; part != 0; part >>= 1) {
            int span = lowMaskTable[length - 1];
            for (int piece = part; piece > 0 && span > 0; piece <<= 1, span <<= 1) {
                if ((piece & doubles & available) == piece) {
                    int run;
                    // run first slides down while it still covers piece and has not reached bit 0,
                    // steps back up once if it overshot, then slides up until it is fully paired
                    // or no longer covers piece.
                    for (run = span; (run & piece) == piece && (run & 1) != 1; run >>= 1) {
                    }
                    if ((run & piece) != piece) {
                        run <<= 1;
                    }
                    for (; (run & piece) == piece && (run & doubles) != run; run <<= 1) {
                    }
                    if ((run & doubles) == run && (piece & run) == piece) {
                        // Mode 3 takes the covering window at once.
                        if (mode == 3) {
                            return moveMatchedDoubleAlt(from, to, row, run, mode);
                        }
                        // When the window one place up also covers piece and is paired, there are
                        // two choices. Mode 6 takes just piece. When exactly one of run and run <<
                        // 1 overlaps reservedMask, mode 0 takes that one, modes 1 and 11 take the
                        // other, and mode 10 takes piece.
                        if ((run << 1 & doubles) == run << 1 && (run << 1 & piece) == piece) {
                            if (mode == 6) {
                                return moveMatchedDoubleAlt(from, to, row, piece, mode);
                            }
                            if ((run & reserved) != 0 && (run << 1 & reserved) == 0) {
                                if (mode == 0) {
                                    return moveMatchedDoubleAlt(from, to, row, run, mode);
                                }
                                if (mode == 1 || mode == 11) {
                                    return moveMatchedDoubleAlt(from, to, row, run << 1, mode);
                                }
                                if (mode == 10) {
                                    return moveMatchedDoubleAlt(from, to, row, piece, mode);
                                }
                            }
                            if ((run << 1 & reserved) != 0 && (run & reserved) == 0) {
                                if (mode == 0) {
                                    return moveMatchedDoubleAlt(from, to, row, run << 1, mode);
                                }
                                if (mode == 1 || mode == 11) {
                                    return moveMatchedDoubleAlt(from, to, row, run, mode);
                                }
                                if (mode == 10) {
                                    return moveMatchedDoubleAlt(from, to, row, piece, mode);
                                }
                            }
                        }
                        // Same choice for the window two places up, comparing middle = run << 1
                        // and middle << 1 against reservedMask.
                        if ((run << 2 & doubles) == run << 2 && (run << 2 & piece) == piece) {
                            int middle = run << 1;
                            if (mode == 6) {
                                return moveMatchedDoubleAlt(from, to, row, piece, mode);
                            }
                            if ((middle & reserved) != 0 && (middle << 1 & reserved) == 0) {
                                if (mode == 0) {
                                    return moveMatchedDoubleAlt(from, to, row, middle, mode);
                                }
                                if (mode == 1 || mode == 11) {
                                    return moveMatchedDoubleAlt(from, to, row, middle << 1, mode);
                                }
                                if (mode == 10) {
                                    return moveMatchedDoubleAlt(from, to, row, piece, mode);
                                }
                            }
                            if ((middle << 1 & reserved) != 0 && (middle & reserved) == 0) {
                                if (mode == 0) {
                                    return moveMatchedDoubleAlt(from, to, row, middle << 1, mode);
                                }
                                if (mode == 1 || mode == 11) {
                                    return moveMatchedDoubleAlt(from, to, row, middle, mode);
                                }
                                if (mode == 10) {
                                    return moveMatchedDoubleAlt(from, to, row, piece, mode);
                                }
                            }
                        }
                        // With firstOnly at 0, any mode not settled above, mode 5 included, takes
                        // the covering window run.
                        if (firstOnly == 0) {
                            return moveMatchedDoubleAlt(from, to, row, run, mode);
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Length 0 moves one pool-guided copy, 1 a pool-guided pair, and 2 or more a window through
     * takeRunFromSet. mode is passed on; in moveOneBit, 3 also marks links on to.
     */
    int takeRunByKind(GameState from, GameState to, GameState pool, int row, int length, int mode) {
        switch (length) {
            case 0: return takeFirstPairFromSet(from, to, pool, row, mode);
            case 1: return takeDoublePair(from, to, pool, row, mode);
            default: return takeRunFromSet(from, to, pool, row, length, mode);
        }
    }

    /**
     * Moves the lowest element of the given length (one copy, a pair or a whole run) from from to
     * to through moveBits. length also serves as moveBits' mode, so lengths 1 and above move both
     * copies of each position. It returns the copies moved, and lengthOut, when given, receives
     * length.
     */
    int takeWithMask(GameState from, GameState to, int row, int length, int[] lengthOut) {
        int moved = moveBits(from, to, row, expandMask(from, row, length, nthRunDispatch(from, row, length, 0)), length);
        if (lengthOut != null) {
            lengthOut[0] = length;
        }
        return moved;
    }

    /**
     * Moves copies of row from source to target in the largest unit that still fits reference. It
     * moves copy by copy when source holds no more copies than reference. Otherwise it moves pair
     * by pair when source has some pairs but no more than reference, and otherwise run by run of
     * reference's longest length. Each step on source is repeated on mirror into a scratch board
     * when mirror is given. It returns copies moved, or 0 when no unit fits.
     */
    int takeAllOfRow(GameState reference, GameState source, int row, GameState target, GameState mirror) {
        int[] runTop = new int[1];
        runTop[0] = -1;
        GameState scratch = new GameState(this);
        int ownCount = countRowBits(reference, row);
        int count = countRowBits(source, row);
        if (count <= ownCount) {
            int taken = 0;
            // Each length-0 step reports 1, so the loop stops once taken reaches source's copy
            // count.
            while (taken < count) {
                taken += takeWithMask(source, target, row, 0, null);
                if (mirror != null) {
                    takeWithMask(mirror, scratch, row, 0, null);
                }
            }
            return taken;
        }
        int ownPairs = countAndBits(reference, row);
        int pairs = countAndBits(source, row);
        if (pairs > 0 && pairs <= ownPairs) {
            int taken = 0;
            while (taken < pairs * 2) {
                taken += takeWithMask(source, target, row, 1, null);
                if (mirror != null) {
                    takeWithMask(mirror, scratch, row, 1, null);
                }
            }
            return taken;
        }
        // length comes from reference's longest run, and both boards are compared by overlapping
        // window counts at that length.
        int length = lowestSetBit(reference, row, runTop);
        int ownRuns = countRunBits(reference, row, length);
        int runs = countRunBits(source, row, length);
        if (runs > 0 && runs <= ownRuns) {
            int taken = 0;
            while (taken < runs * 2) {
                taken += takeWithMask(source, target, row, length, null);
                if (mirror != null) {
                    takeWithMask(mirror, scratch, row, length, null);
                }
            }
            return taken;
        }
        return 0;
    }

    // Counts the runs of each length in the row and returns the longest one.
    int takeRunsByKindAlt(GameState board, int row, int[] counts) {
        // Works on a copy, so board is untouched. Each pass records the longest run's length in
        // counts and discards that run from its top down, using mode 0 with no destination.
        // Example: packed tails 0b0111 and heads 0b1000 give counts[3] = 1, then counts[0] = 1 for
        // the leftover single, and return 3. The callers size counts to 15.
        GameState copy = new GameState(this, board);
        int[] top = new int[1];
        top[0] = 0;
        int longest = 0;
        while (true) {
            int length = lowestSetBit(copy, row, top);
            if (length == -1) {
                return longest;
            }
            counts[length]++;
            if (longest < length) {
                longest = length;
            }
            moveByKind(copy, null, row, top[0], length, 0);
            normalizeBoard(copy);
        }
    }

    /**
     * Moves one element of length from from to to, chosen by strategy, and returns the copies
     * moved, or 0 when the strategy declines. Length 0 picks one copy; other lengths pick a run of
     * that many pairs. Strategy 0 follows kindTable, 1 and 11 follow singleTable, 3 follows
     * singleTable for singles but searches runs from the top, 15 searches from the top, and the
     * rest search from the bottom. limit is a packed threshold for strategies 2, 8, 12 and 13;
     * allowance seeds strategy 1's budget.
     */
    int takeRunsByCount(GameState from, GameState to, int row, int length, int limit, int strategy, int allowance) {
        int budget = allowance;
        if (length == 0) {
            switch (strategy) {
                // Strategy 0 takes the first kindTable cell the row holds, starting with 256, 2048
                // and 8. If that cell is a pair it declines; otherwise one copy of its packed
                // position moves.
                case 0:
                    for (int n = 0; n < kindTable.length; n++) {
                        if (!rowHasOrMask(from, row, kindTable[n])) {
                            continue;
                        }
                        if (hasDoubleBit(from, row, kindTable[n])) {
                            return 0;
                        }
                        return moveByKind(from, to, row, adjustCount(from, row, kindTable[n]), length, strategy);
                    }
                    break;
                // Strategy 1 spends budget. Skipping a pair-candidate single that has enough
                // higher unreserved positions costs 1, and passing a pair with fewer than two
                // once-held non-pair cells above it costs 2; running out returns 0, so an
                // allowance of 0 stops at the first cost. A pair candidate with two or more such
                // cells above is skipped at no cost, and the first other single moves.
                case 1:
                    for (int bit = 1; bit != 0; bit <<= 1) {
                        int mask = expandMask(from, row, length, bit);
                        if (rowHasOrMask(from, row, mask)) {
                            if (!hasDoubleBit(from, row, mask)) {
                                if (hasPairCandidate(from, row, mask)) {
                                    if (countMaskedBits(from, row, bit, 8192) >= 2) {
                                        continue;
                                    }
                                    if (hasEnoughExcludingByKind(from, row, bit, length)) {
                                        if (--budget <= 0) {
                                            return 0;
                                        }
                                        continue;
                                    }
                                }
                                return moveByKind(from, to, row, bit, length, strategy);
                            }
                            if (countMaskedBits(from, row, bit, 8192) < 2) {
                                budget -= 2;
                                if (budget <= 0) {
                                    return 0;
                                }
                            }
                        }
                    }
                    break;
                // Strategies 2 and 13 scan upward, and any paired position they reach ends the
                // search with 0. Singles at or below limit are passed over. The first single above
                // limit moves, unless it is not a pair candidate while some cell 2048, 256 or 8
                // ranks above it.
                case 2:
                case 13:
                    for (int bit = 1; bit != 0; bit <<= 1) {
                        int mask = expandMask(from, row, 0, bit);
                        if (rowHasOrMask(from, row, mask)) {
                            if (hasDoubleBit(from, row, mask)) {
                                return 0;
                            }
                            if (isGreater(bit, limit)) {
                                if (!hasPairCandidate(from, row, mask) && canFormKindPair(from, row, bit)) {
                                    return 0;
                                }
                                return moveByKind(from, to, row, bit, length, strategy);
                            }
                        }
                    }
                    break;
                // Strategy 3 takes one copy of the first singleTable cell held, paired or not.
                case 3:
                    for (int n = 0; n < singleTable.length; n++) {
                        if (rowHasOrMask(from, row, singleTable[n])) {
                            return moveByKind(from, to, row, adjustCount(from, row, singleTable[n]), length, strategy);
                        }
                    }
                    break;
                // Strategy 7 looks only at the lowest present position: it declines if that
                // position is a pair candidate or paired, and moves one copy otherwise.
                case 7:
                    for (int bit = 1; bit != 0; bit <<= 1) {
                        int mask = expandMask(from, row, length, bit);
                        if (!rowHasOrMask(from, row, mask)) {
                            continue;
                        }
                        if (hasPairCandidate(from, row, mask)) {
                            return 0;
                        }
                        if (hasDoubleBit(from, row, mask)) {
                            return 0;
                        }
                        return moveByKind(from, to, row, bit, length, strategy);
                    }
                    break;
                // Strategy 8 also looks at the lowest present position: a pair declines, and a
                // non-candidate declines when some cell 2048, 256 or 8 ranks above limit.
                case 8:
                    for (int bit = 1; bit != 0; bit <<= 1) {
                        int mask = expandMask(from, row, length, bit);
                        if (!rowHasOrMask(from, row, mask)) {
                            continue;
                        }
                        if (hasDoubleBit(from, row, mask)) {
                            return 0;
                        }
                        if (!hasPairCandidate(from, row, mask) && canFormKindPair(from, row, limit)) {
                            return 0;
                        }
                        return moveByKind(from, to, row, bit, length, strategy);
                    }
                    break;
                // Strategy 10 skips pair candidates; the first other position moves, unless it is
                // paired, which declines.
                case 10:
                    for (int bit = 1; bit != 0; bit <<= 1) {
                        int mask = expandMask(from, row, length, bit);
                        if (!rowHasOrMask(from, row, mask) || hasPairCandidate(from, row, mask)) {
                            continue;
                        }
                        if (hasDoubleBit(from, row, mask)) {
                            return 0;
                        }
                        return moveByKind(from, to, row, bit, length, strategy);
                    }
                    break;
                // Strategy 11 takes the first singleTable cell held, declining when it is paired
                // or a pair candidate.
                case 11:
                    for (int n = 0; n < singleTable.length; n++) {
                        if (!rowHasOrMask(from, row, singleTable[n])) {
                            continue;
                        }
                        if (hasDoubleBit(from, row, singleTable[n])) {
                            return 0;
                        }
                        if (hasPairCandidate(from, row, singleTable[n])) {
                            return 0;
                        }
                        return moveByKind(from, to, row, adjustCount(from, row, singleTable[n]), length, strategy);
                    }
                    break;
                // Strategy 12 treats limit as a packed position and takes one copy of its cell, a
                // once-held copy first and one from a pair otherwise, through moveOneBit, which
                // reports 1.
                case 12: {
                    int mask = maskOfRowPair(from, row, limit);
                    if (mask == 0) {
                        mask = maskOfRowAnd(from, row, limit);
                    }
                    int requested = limit;
                    if (mask == 0) {
                        return 0;
                    }
                    return moveOneBit(from, to, row, mask, strategy);
                }
                // Strategy 14 moves one copy of the lowest present position, with no checks.
                case 14:
                    for (int bit = 1; bit != 0; bit <<= 1) {
                        if (rowHasOrMask(from, row, expandMask(from, row, length, bit))) {
                            return moveByKind(from, to, row, bit, length, strategy);
                        }
                    }
                    break;
                // Strategy 15 moves one copy of the highest present position, with no checks.
                case 15:
                    for (int bit = 1073741824; bit != 0; bit >>= 1) {
                        if (rowHasOrMask(from, row, expandMask(from, row, length, bit))) {
                            return moveByKind(from, to, row, bit, length, strategy);
                        }
                    }
                    break;
                default:
                    break;
            }
        } else {
            // For runs, hasRunForCount with length finds a position inside a run of at least
            // length pairs, and the length + 1 test declines when that run is longer, so the first
            // qualifying position decides. moveRunBits then takes the chosen position and the
            // pairs below it, followed by those above it.
            switch (strategy) {
                case 0:
                    for (int n = 0; n < kindTable.length; n++) {
                        if (!rowHasOrMask(from, row, kindTable[n]) || !hasRunForCount(from, row, kindTable[n], length)) {
                            continue;
                        }
                        if (hasRunForCount(from, row, kindTable[n], length + 1)) {
                            return 0;
                        }
                        return moveByKind(from, to, row, adjustCount(from, row, kindTable[n]), length, strategy);
                    }
                    return 0;
                // Strategy 1 also declines for a pair-candidate cell when hasEnoughExcludingByKind
                // holds with its table index n as the count.
                case 1:
                    for (int n = 0; n < singleTable.length; n++) {
                        int value = singleTable[n];
                        if (!rowHasOrMask(from, row, value) || !hasRunForCount(from, row, value, length)) {
                            continue;
                        }
                        if (hasRunForCount(from, row, value, length + 1)) {
                            return 0;
                        }
                        if (hasPairCandidate(from, row, value) && hasEnoughExcludingByKind(from, row, n, length)) {
                            return 0;
                        }
                        return moveByKind(from, to, row, adjustCount(from, row, value), length, strategy);
                    }
                    return 0;
                // Strategies 2 and 13 pass over runs whose position is at or below limit. Above
                // limit, a non-candidate declines when canFormByKind finds a cell ranking above
                // it.
                case 2:
                case 13:
                    for (int bit = 1; bit != 0; bit <<= 1) {
                        int mask = expandMask(from, row, 0, bit);
                        if (rowHasOrMask(from, row, mask) && hasRunForCount(from, row, mask, length)) {
                            if (hasRunForCount(from, row, mask, length + 1)) {
                                return 0;
                            }
                            if (isGreater(bit, limit)) {
                                if (!hasPairCandidate(from, row, mask) && canFormByKind(from, row, bit, length)) {
                                    return 0;
                                }
                                return moveByKind(from, to, row, bit, length, strategy);
                            }
                        }
                    }
                    return 0;
                // Strategy 3 searches from the top, so the first covered position is the top of
                // the highest run of at least length pairs; the run is taken from there with no
                // exactness check.
                case 3:
                    for (int bit = 1073741824; bit != 0; bit >>= 1) {
                        if (hasRunAt(from, row, bit, length)) {
                            return moveByKind(from, to, row, bit, length, strategy);
                        }
                    }
                    return 0;
                // Strategy 7 has no run search of its own and goes straight to the fallback loop
                // below.
                case 7:
                    break;
                // Strategy 8 declines for a non-candidate run when canFormByKind finds a cell
                // ranking above limit.
                case 8:
                    for (int bit = 1; bit != 0; bit <<= 1) {
                        int mask = expandMask(from, row, 0, bit);
                        if (!rowHasOrMask(from, row, mask) || !hasRunForCount(from, row, mask, length)) {
                            continue;
                        }
                        if (hasRunForCount(from, row, mask, length + 1)) {
                            return 0;
                        }
                        if (!hasPairCandidate(from, row, mask) && canFormByKind(from, row, limit, length)) {
                            return 0;
                        }
                        return moveByKind(from, to, row, bit, length, strategy);
                    }
                    return 0;
                // Strategy 10 skips pair candidates and declines when hasNearbyCandidate finds one
                // elsewhere in the run that would be taken; when nothing qualifies it drops into
                // the fallback.
                case 10:
                    for (int bit = 1; bit != 0; bit <<= 1) {
                        int mask = expandMask(from, row, 0, bit);
                        if (!rowHasOrMask(from, row, mask) || hasPairCandidate(from, row, mask) || !hasRunForCount(from, row, mask, length)) {
                            continue;
                        }
                        if (hasRunForCount(from, row, mask, length + 1)) {
                            return 0;
                        }
                        if (hasNearbyCandidate(from, row, length, bit)) {
                            return 0;
                        }
                        return moveByKind(from, to, row, bit, length, strategy);
                    }
                    break;
                // Strategy 11 follows singleTable and declines on a longer run.
                case 11:
                    for (int n = 0; n < singleTable.length; n++) {
                        if (!rowHasOrMask(from, row, singleTable[n]) || !hasRunForCount(from, row, singleTable[n], length)) {
                            continue;
                        }
                        if (hasRunForCount(from, row, singleTable[n], length + 1)) {
                            return 0;
                        }
                        return moveByKind(from, to, row, adjustCount(from, row, singleTable[n]), length, strategy);
                    }
                    return 0;
                // Strategy 14 takes the lowest position covered by a run of at least length pairs;
                // expandMask and then weight inside hasRunForCount map the bit back to its packed
                // position.
                case 14:
                    for (int bit = 1; bit != 0; bit <<= 1) {
                        if (hasRunForCount(from, row, expandMask(from, row, length, bit), length)) {
                            return moveByKind(from, to, row, bit, length, strategy);
                        }
                    }
                    return 0;
                // Strategy 15 makes the same check from the top down.
                case 15:
                    for (int bit = 1073741824; bit != 0; bit >>= 1) {
                        if (hasRunForCount(from, row, expandMask(from, row, length, bit), length)) {
                            return moveByKind(from, to, row, bit, length, strategy);
                        }
                    }
                    return 0;
                default:
                    return 0;
            }
            // strategies 7 and 10 fall back to the first run that is not a pair candidate
            for (int bit = 1; bit != 0; bit <<= 1) {
                // In the fallback, a present pair candidate ends the search, a longer run
                // declines, and present positions outside any run are passed over.
                int mask = expandMask(from, row, 0, bit);
                if (rowHasOrMask(from, row, mask)) {
                    if (hasPairCandidate(from, row, mask)) {
                        return 0;
                    }
                    if (hasRunForCount(from, row, mask, length)) {
                        if (hasRunForCount(from, row, mask, length + 1)) {
                            return 0;
                        }
                        return moveByKind(from, to, row, bit, length, strategy);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Acts only when single and pair are both 1: it keeps back one copy, or two, moves the rest of
     * the row to to, and returns count - 1 or count - 2; otherwise it returns 0. A copy is kept by
     * removing it, sending the whole row with takeFirstPair, and adding it back with
     * hasDoubleBitSet. The kept copy is normally the highest occupied position; strategy 10
     * prefers a cell 2048, 256 or 8 when the row holds cell 8.
     */
    int rearrangeSingles(GameState from, GameState to, int row, int single, int pair, int strategy) {
        int count = countRowBits(from, row);
        if (pair == 1 && single == 1) {
            boolean hasTiles = rowHasPairTileMask(from, row);
            int mask = expandMask(from, row, 0, highestOrMaskBit(from, row));
            if (!hasTiles) {
                moveOneBit(from, null, row, mask, 3);
                takeFirstPair(from, to, row);
                hasDoubleBitSet(from, row, mask);
                return count - 1;
            }
            if (hasPairCandidate(from, row, mask)) {
                if (strategy != 10) {
                    moveOneBit(from, null, row, mask, 3);
                    takeFirstPair(from, to, row);
                    hasDoubleBitSet(from, row, mask);
                    return count - 1;
                }
                if (row != 0 || !hasPairFlag(from)) {
                    if (rowHasMask(from, row, 8)) {
                        int pairBit;
                        if (rowHasMask(from, row, 2048)) {
                            pairBit = 2048;
                        } else if (rowHasMask(from, row, 256)) {
                            pairBit = 256;
                        } else {
                            pairBit = 8;
                        }
                        moveOneBit(from, null, row, pairBit, 3);
                        takeFirstPair(from, to, row);
                        hasDoubleBitSet(from, row, pairBit);
                        return count - 1;
                    }
                }
            } else if (hasTiles && !hasPairCandidate(from, row, mask)) {
                int pairBit = firstPairBit(from, row);
                // && binds tighter than ||, so 2048 or 256 qualify on their own, while 8 qualifies
                // only when neither 256 nor 2048 is present. Both the highest copy and that cell
                // are then kept.
                if (pairBit == 2048 || pairBit == 256 || pairBit == 8 && !rowHasMask(from, row, 256) && !rowHasMask(from, row, 2048)) {
                    moveOneBit(from, null, row, mask, 3);
                    moveOneBit(from, null, row, pairBit, 3);
                    takeFirstPair(from, to, row);
                    hasDoubleBitSet(from, row, mask);
                    hasDoubleBitSet(from, row, pairBit);
                    return count - 2;
                }
            }
        }
        return 0;
    }

    /**
     * Acts only for mode 1: it keeps one pair, or two, moves the row's other pairs to to, and
     * returns 2 × (pairCount - 1) or 2 × (pairCount - 2), using the pair count read on entry. When
     * pairs equals the row's pair count the highest pair stays. When pairs is 2 and rowHasAndPair
     * is false, the same happens unless strategy is 6, which returns 0. Other cases depend on
     * strategy, limit and secondPairBit.
     */
    int rearrangePairs(GameState from, GameState to, int row, int pairs, int mode, int limit, int strategy) {
        int pairCount = countAndBits(from, row);
        if (mode == 1) {
            boolean canForm = canFormRunByKind(from, row, 1);
            int top = highestRunDispatch(from, row, 1);
            int mask = expandMask(from, row, 1, top);
            if (pairs == countAndBits(from, row)) {
                // The kept pair is set aside with no destination before moveDoubleBits, so it is
                // not sent with the others; addDoubleBit then restores it and repacks the row.
                moveByKind(from, null, row, top, 1, 3);
                moveDoubleBits(from, to, row);
                addDoubleBit(from, row, mask);
                return 2 * (pairCount - 1);
            }
            if (pairs == 2) {
                if (!canForm) {
                    if (strategy == 6) {
                        return 0;
                    }
                    moveByKind(from, null, row, top, 1, 3);
                    moveDoubleBits(from, to, row);
                    addDoubleBit(from, row, mask);
                    return 2 * (pairCount - 1);
                }
                if (strategy == 6) {
                    return 0;
                }
                // When the highest pair is a pair candidate, whole pairs are moved through
                // takeRunsByCount instead. Strategy 14, repeated pairCount - 1 times, moves pairs
                // from the bottom and leaves the top one; strategy 0 moves only the top pair, with
                // 15.
                if (hasPairCandidate(from, row, mask)) {
                    if (strategy != 0) {
                        for (int n = 0; n < pairCount - 1; n++) {
                            takeRunsByCount(from, to, row, 1, 0, 14, 0);
                        }
                    } else {
                        takeRunsByCount(from, to, row, 1, 0, 15, 0);
                        if (strategy != 0) {
                            for (int n = 0; n < pairCount - 2; n++) {
                                takeRunsByCount(from, to, row, 1, 0, 14, 0);
                            }
                        }
                    }
                    return 2 * (pairCount - 1);
                }
                // secondPairBit gives a cell 2048, 256 or 8 held twice, or phase on row 0.
                // Strategy 2 with exactly two pairs keeps that pair when its adjustCount ranks
                // above limit; strategies 0 and 13 with two pairs keep the highest pair. Otherwise
                // both that pair and the highest are kept, under the same 2048, 256 or lone-8 rule
                // as rearrangeSingles.
                int pairBit = secondPairBit(from, row);
                if (isGreater(adjustCount(from, row, pairBit), limit) && strategy == 2 && countAndBits(from, row) == 2) {
                    moveMatchedBit(from, null, row, pairBit, 3);
                    moveDoubleBits(from, to, row);
                    addDoubleBit(from, row, pairBit);
                    return 2 * (pairCount - 1);
                }
                if ((strategy == 0 || strategy == 13) && countAndBits(from, row) == 2) {
                    moveMatchedBit(from, null, row, mask, 3);
                    moveDoubleBits(from, to, row);
                    addDoubleBit(from, row, mask);
                    return 2 * (pairCount - 1);
                }
                if (pairBit == 2048 || pairBit == 256 || pairBit == 8 && !rowHasMask(from, row, 256) && !rowHasMask(from, row, 2048)) {
                    moveMatchedBit(from, null, row, pairBit, 3);
                    moveMatchedBit(from, null, row, mask, 3);
                    moveDoubleBits(from, to, row);
                    addDoubleBit(from, row, mask);
                    addDoubleBit(from, row, pairBit);
                    return 2 * (pairCount - 2);
                }
            }
        }
        return 0;
    }

    /**
     * Copies a split needs: each run of length l costs 2 × l copies, plus one per single. counts
     * {1, 0, 1} with length 2 gives 1 × 2 × 2 + 0 + 1 = 5.
     */
    int sumCounts(int[] counts, int length) {
        int sum = 0;
        for (; length > 0; length--) {
            sum += counts[length] * 2 * length;
        }
        return sum + counts[0];
    }

    /**
     * Checks on a copy whether the row can supply every run in counts, longest first. Each
     * required run needs the current longest run to be at least that long, and is then cut from
     * the top of that run before the next check. Singles in counts[0] are not checked. Example:
     * counts[2] = 1 and counts[1] = 1 against one run of three pairs succeeds; the top two pairs
     * go, leaving one pair for the length-1 check.
     */
    boolean canDistribute(GameState board, int row, int[] counts, int length) {
        GameState copy = new GameState(this, board);
        int[] top = new int[1];
        top[0] = 0;
        int spareCount = 0;
        for (; length != 0; length--) {
            for (int n = counts[length]; n != 0; n--) {
                if (lowestSetBit(copy, row, top) < length) {
                    return false;
                }
                moveByKind(copy, null, row, top[0], length, 3);
            }
        }
        return true;
    }

    /**
     * Moves copies until the total that counts asks for is reached. Pool-guided singles come
     * first, until the pool yields none. Single copies chosen by strategy follow, and
     * rearrangeSingles runs last when the row began with exactly one copy more than the target.
     * For strategy 10, the budget is the required total minus the row's copies among cells 8, 256
     * and 2048.
     */
    int takeFromDistribution(GameState from, GameState to, GameState pool, int[] counts, int maxLength, int row, int strategy) {
        int sum = 0;
        int length = maxLength;
        int budget = 0;
        int count = countRowBits(from, row);
        if (strategy == 10) {
            budget = sumCounts(counts, maxLength) - countPairWeighted(from, row);
        }
        // Repeats sumCounts: target is the copy total counts asks for.
        for (; length != 0; length--) {
            sum += counts[length] * 2 * length;
        }
        int target = sum + counts[0];
        int taken = 0;
        int step;
        do {
            step = takeRunByKind(from, to, pool, row, 0, 5);
            taken += step;
        } while (step != 0);
        if (taken < target) {
            int moved;
            do {
                if (strategy == 10) {
                    // For strategy 10, the running total taken is subtracted from budget on each
                    // pass, and the loop stops once budget reaches 0 or below.
                    budget -= taken;
                    if (budget <= 0) {
                        break;
                    }
                }
                moved = takeRunsByCount(from, to, row, 0, 0, strategy, 0);
                taken += moved;
            } while (moved != 0 && taken != target);
        }
        if (taken < target && target + 1 == count) {
            taken += rearrangeSingles(from, to, row, 1, 1, strategy);
        }
        return taken;
    }

    /**
     * Makes up to need single-copy moves, each pass trying the pool before an unguided
     * takeRunsByCount. allowance holds the copies left in the row: when it is no more than need,
     * moves use mode 3 and strategy 3; otherwise they use mode 5 and the caller's strategy, except
     * that strategy 6 makes no unguided move. The method returns early once allowance copies are
     * gone.
     */
    int takeSinglesForCount(GameState from, GameState to, GameState pool, int row, int need, int strategy, int allowance) {
        int taken = 0;
        int budget = 0;
        int remaining = allowance;
        int poolCount = countRowBits(pool, row);
        if (strategy == 10) {
            budget = need - countPairWeighted(from, row);
        }
        for (int n = 0; n < need; n++) {
            int moved = 0;
            if (0 != poolCount) {
                if (allowance <= need) {
                    moved = takeRunByKind(from, to, pool, row, 0, 3);
                } else {
                    moved = takeRunByKind(from, to, pool, row, 0, 5);
                }
                poolCount -= moved;
                budget -= moved;
            }
            if (moved == 0) {
                if (allowance <= need) {
                    moved = takeRunsByCount(from, to, row, 0, 0, 3, 0);
                } else if (strategy != 6) {
                    if (strategy == 10) {
                        if (budget > 0) {
                            moved = takeRunsByCount(from, to, row, 0, 0, 10, 0);
                            budget -= moved;
                        }
                    } else if (strategy == 1) {
                        moved = takeRunsByCount(from, to, row, 0, 0, strategy, need - taken);
                    } else if (strategy == 7) {
                        moved = takeRunsByCount(from, to, row, 0, 0, strategy, 0);
                    } else {
                        moved = takeRunsByCount(from, to, row, 0, 0, strategy, 0);
                    }
                }
            }
            remaining -= moved;
            taken += moved;
            if (remaining <= 0) {
                return taken;
            }
        }
        int[] top = new int[1];
        top[0] = 0;
        // A longest run times 2 equals the row's copy count only when every copy belongs to that
        // one run; top >> pairs is then the lowest position not yet broken. With a run at packed
        // 2, 4 and 8 (top 8, three pairs), the first pass takes a copy from 2, and once that pair
        // is broken the next pass takes from 4.
        if (lowestSetBit(from, row, top) * 2 == countRowBits(from, row) && !rowHasPairTileMask(from, row)) {
            for (int n = 0; n < need; n++) {
                int pairs = countAndBits(from, row);
                pairs--;
                taken += takeRunsByCount(from, to, row, 0, top[0] >> pairs, 12, 0);
            }
        }
        return taken;
    }

    /**
     * Tries to move counts[length] runs of exactly length pairs, one per pass, lowering
     * counts[length] for each success, and returns the copies moved, stopping early once allowance
     * copies are gone. When from's longest run is shorter than length but at least 1, the need is
     * split instead. A needed run of 3 against a longest run of 2 adds one to counts[1] and
     * counts[2] and removes one from counts[3], for the caller's later, shorter passes.
     */
    int takeRunsOfLength(GameState from, GameState to, GameState pool, int row, int[] counts, int length, int strategy, int allowance) {
        int runLength = length;
        int remaining = counts[runLength];
        int left = allowance;
        int taken = 0;
        int poolRuns = 0;
        int budget = 0;
        // Under strategy 10 with pairs, budget starts as the pairs needed beyond those among cells
        // 8, 256 and 2048. Unguided picks then run only while budget lasts and poolRuns, reduced
        // by each pool-guided move, is 0.
        if (strategy == 10 && length == 1) {
            poolRuns = countRunDispatch(pool, row, runLength);
            budget = counts[runLength] - countPairMasked(from, row);
        }
        for (; remaining > 0; remaining--) {
            int[] top = new int[1];
            top[0] = 0;
            int longest = lowestSetBit(from, row, top);
            if (longest >= runLength) {
                int moved = 0;
                int available = countRunDispatch(from, row, runLength);
                if (0 != countRowBits(pool, row)) {
                    // With no more windows than runs still needed, pool moves use mode 3 and
                    // unguided moves use strategy 3 (top-down, no exactness check). Otherwise pool
                    // moves use mode 5 and unguided moves the caller's strategy.
                    if (available <= remaining && available != 0) {
                        moved = takeRunByKind(from, to, pool, row, runLength, 3);
                    } else {
                        moved = takeRunByKind(from, to, pool, row, runLength, 5);
                    }
                    poolRuns -= moved;
                }
                if (moved == 0) {
                    if (available <= remaining) {
                        moved = takeRunsByCount(from, to, row, runLength, 0, 3, 0);
                    } else if (strategy != 6) {
                        if (strategy == 10) {
                            if (runLength == 1) {
                                if (budget > 0 && poolRuns == 0) {
                                    moved = takeRunsByCount(from, to, row, runLength, 0, 10, 0);
                                    budget -= moved / 2;
                                }
                            } else {
                                moved = takeRunsByCount(from, to, row, runLength, 0, 10, 0);
                            }
                        } else if (strategy == 7) {
                            moved = takeRunsByCount(from, to, row, runLength, 0, 7, 0);
                        } else {
                            moved = takeRunsByCount(from, to, row, runLength, 0, strategy, 0);
                        }
                    }
                }
                if (moved != 0) {
                    counts[runLength]--;
                }
                left -= moved;
                taken += moved;
                if (left <= 0) {
                    return taken;
                }
            } else if (longest >= 1) {
                counts[runLength - longest]++;
                counts[longest]++;
                counts[runLength]--;
            }
        }
        return taken;
    }

    /**
     * Calls strategy 12 times times with value as the packed position, taking one copy of that
     * position per call. The callers use it with 4096 when that is the row's only occupied
     * position.
     */
    int takeHighestRepeated(GameState from, GameState to, int row, int value, int times) {
        int taken = 0;
        for (; times > 0; times--) {
            taken += takeRunsByCount(from, to, row, 0, value, 12, 0);
        }
        return taken;
    }

    /**
     * Moves runs for every length in counts, longest to shortest, then singles, then fills
     * shortfalls. tiles is the number of pairs counts asks for and target its copy total;
     * pairsTaken tracks the pairs moved. When the row holds one pair more than tiles and fewer
     * than tiles were moved, rearrangePairs keeps one back. If every pair in the row is gone,
     * missing pairs are made up from single copies, two each.
     */
    int takeBalancedRuns(GameState from, GameState to, GameState pool, int[] counts, int maxLength, int row, int strategy) {
        int taken = 0;
        int tiles = 0;
        int pairsTaken = 0;
        int pairs = countRunDispatch(from, row, 1);
        int count = countRowBits(from, row);
        int singles = counts[0];
        int sum = 0;
        for (int length = maxLength; length != 0; length--) {
            sum += counts[length] * 2 * length;
            tiles += counts[length] * length;
        }
        int target = sum + counts[0];
        int left = countRowBits(from, row);
        int topCount = counts[maxLength];
        // maxLength counts down, so any split that takeRunsOfLength adds to a shorter count is
        // handled in a later pass of this loop.
        for (; maxLength != 0; maxLength--) {
            int moved = takeRunsOfLength(from, to, pool, row, counts, maxLength, strategy, left);
            left -= moved;
            pairsTaken += moved / 2;
            taken += moved;
        }
        if (tiles + 1 == pairs && pairsTaken < tiles) {
            int moved = rearrangePairs(from, to, row, 2, 1, 1, strategy);
            taken += moved;
            pairsTaken += moved / 2;
        }
        if (taken == count) {
            return taken;
        }
        int remainingTiles = countRowBits(from, row);
        if (pairs - pairsTaken == 0) {
            // With no pairs left in the row, the singles needed are counts[0] plus two per pair
            // still missing: 1 single and 2 pairs, with 1 pair taken, asks for 1 + 2 × 1 = 3
            // copies.
            int moved = takeSinglesForCount(from, to, pool, row, singles + 2 * (tiles - pairsTaken), strategy, remainingTiles);
            int rest = remainingTiles - moved;
            taken += moved;
        } else if (target > taken) {
            int moved = takeSinglesForCount(from, to, pool, row, singles, strategy, remainingTiles);
            int rest = remainingTiles - moved;
            taken += moved;
        }
        // When the row holds only packed 4096, the rest of target is taken there one copy at a
        // time, except under strategies 6 and 10.
        if (strategy != 6 && strategy != 10 && target > taken && orRows(from, row) == 4096) {
            taken += takeHighestRepeated(from, to, row, 4096, target - taken);
        }
        // Last step when the row began one copy above target and the pair count is settled:
        // rearrangeSingles keeps one copy back and moves the rest.
        if (strategy != 6 && target > taken && target + 1 == count && (pairsTaken - tiles == 0 || pairs - pairsTaken == 0)) {
            taken += rearrangeSingles(from, to, row, 1, 1, strategy);
        }
        return taken;
    }

    /**
     * Moves one element of length (a copy, a pair or a run), pool-guided first. Failing that, it
     * uses takeRunsByCount with strategy 3 when exactly one such element exists, or with the
     * caller's strategy and limit otherwise; strategy 6 makes no unguided move. When nothing
     * moved, it tries in turn: shortening a lone longer run, keeping one of two pairs, splitting a
     * row that is one pair, and a row holding only 4096.
     */
    int takeRunGroup(GameState from, GameState to, GameState pool, int row, int length, int limit, int strategy) {
        int base = 0;
        int moved = 0;
        int available;
        if (length == 0) {
            available = countRowBits(from, row);
        } else {
            available = countRunDispatch(from, row, length);
        }
        if (0 != countRowBits(pool, row)) {
            if (available == 1) {
                moved = takeRunByKind(from, to, pool, row, length, 3);
            } else {
                moved = takeRunByKind(from, to, pool, row, length, 5);
            }
        }
        if (moved == 0) {
            if (available == 1) {
                moved = takeRunsByCount(from, to, row, length, 0, 3, 0);
            } else if (strategy != 6) {
                moved = takeRunsByCount(from, to, row, length, limit, strategy, 0);
            }
        }
        int taken = base + moved;
        if (taken == 0) {
            int[] top = new int[1];
            top[0] = 0;
            // Applies when the row is a single run of length + 1 pairs (its only pairs) and
            // neither end position of that run is a pair candidate. Strategy 14 then removes
            // length pairs from the bottom of the run and leaves its top pair; this needs a run of
            // at least two pairs.
            if (length + 1 == lowestSetBit(from, row, top) && 1 == countRunDispatch(from, row, length + 1) && 2 == countRunDispatch(from, row, length) && hasRunAt(from, row, top[0], 2)
                    && length + 1 == countAndBits(from, row) && !hasPairCandidate(from, row, expandMask(from, row, 1, top[0]))
                    && !hasPairCandidate(from, row, expandMask(from, row, 1, top[0] >> length))) {
                taken += takeRunsByCount(from, to, row, length, top[0] >> (length + 1), 14, 0);
            }
            if (length == 1 && countRunDispatch(from, row, 1) == 2 && strategy != 6) {
                taken += rearrangePairs(from, to, row, 2, 1, limit, strategy);
            }
            if (length == 0 && countRowBits(from, row) == 2 && countAndBits(from, row) == 1) {
                taken += rearrangeSingles(from, to, row, 1, 1, strategy);
            }
            if (taken == 0 && orRows(from, row) == 4096) {
                if (length == 0) {
                    taken += takeHighestRepeated(from, to, row, 4096, 1);
                } else if (length == 1) {
                    taken += takeHighestRepeated(from, to, row, 4096, 2);
                }
            }
        }
        return taken;
    }

    /**
     * Fills a single missing copy when packed position 1 is paired. One copy of position 2 moves
     * if that position is held once. If position 2 is also paired, phase is above 8 and position 4
     * is held once, a copy of position 4 moves instead; a phase above 8 leaves packed 1, 2 and 4
     * on the same cell bits. All other cases return 0.
     */
    int takeLeftoverPair(int stage, GameState thirdBoard, GameState secondBoard, GameState firstBoard, GameState board, int row, int need, GameState target) {
        if (need == 1 && (board.tails[row] & 1) == 1) {
            if ((board.heads[row] & 2) == 2) {
                return moveByKind(board, target, row, 2, 0, 5);
            }
            if ((board.tails[row] & 2) == 2 && board.phase > 8 && (board.heads[row] & 4) == 4) {
                return moveByKind(board, target, row, 4, 0, 5);
            }
        }
        return 0;
    }

    /**
     * Builds boards from the lists with the same turn and phase, fills result with the hand copies
     * to move, and returns the number of copies moved. stage selects the played list: 1 uses
     * firstPlay alone, 2 weighs secondPlay against firstPlay with pickBoardPair, and 3 weighs
     * thirdPlay against secondPlay and firstPlay with pickBestBoard. The played row is split into
     * run counts by takeRunsByKindAlt; if the hand has no copies in that row, its only occupied
     * row is worked through takeFromDistribution.
     */
    int solveCandidateRuns(int stage, MoveList thirdPlay, MoveList secondPlay, MoveList firstPlay, MoveList hand, MoveList other, int turn, int phase, int extra, byte mode, GameState result) {
        int total = 0;
        boolean canPlace = false;
        int[] counts = new int[15];
        GameState firstBoard = new GameState(this);
        GameState secondBoard = new GameState(this);
        GameState handBoard = new GameState(this);
        GameState thirdBoard = new GameState(this);
        GameState pool = new GameState(this);
        GameState out = result;
        enumerateCandidates(new MoveList(), out);
        int strategy = 6;
        int[] rowOut = new int[1];
        rowOut[0] = -1;
        int[] lengthOut = new int[1];
        lengthOut[0] = -1;
        int[] topOut = new int[1];
        topOut[0] = -1;
        boolean[] switched = new boolean[1];
        switched[0] = false;
        // moveBits repacks result after each move, and repacking reads these two fields.
        out.phase = phase;
        out.turn = turn;
        if (stage == 0) {
            return 0;
        }
        if (stage == 1) {
            boolean canForm = false;
            loadCandidates(firstPlay, firstBoard, turn, phase);
            loadCandidates(hand, handBoard, turn, phase);
            rowOut[0] = singleRowIndex(firstBoard);
            // lengthOut and topOut start as the played row's longest run and its top bit;
            // hasEnoughByKind later asks numerically whether the hand holds something above that
            // top.
            lengthOut[0] = lowestSetBit(firstBoard, rowOut[0], topOut);
            int longest = takeRunsByKindAlt(firstBoard, rowOut[0], counts);
            int count = countRowBits(firstBoard, rowOut[0]);
            // canPlace stays false when mode is 5 and the played row is not row 0.
            if (mode != 5 || rowOut[0] == 0) {
                canPlace = canPlaceKind(firstBoard, rowOut[0], lengthOut[0], turn, phase);
            }
            // When canPlace holds, the hand is balanced with strategy 1. Without it, canForm stays
            // false, and strategy 1 or 10 follows from whether the hand row holds cells 8, 256 or
            // 2048.
            if (rowHasPairTile(handBoard, rowOut[0])) {
                if (canPlace) {
                    canForm = hasEnoughByKind(handBoard, rowOut[0], topOut[0], lengthOut[0]);
                }
                int used;
                if (canPlace) {
                    total += takeBalancedRuns(handBoard, out, pool, counts, longest, rowOut[0], 1);
                    used = 1;
                } else if (canForm) {
                    total += takeRunGroup(handBoard, out, pool, rowOut[0], lengthOut[0], topOut[0], 6);
                    used = 6;
                } else if (!rowHasPairTileMask(handBoard, rowOut[0])) {
                    total += takeBalancedRuns(handBoard, out, pool, counts, longest, rowOut[0], 1);
                    used = 1;
                } else {
                    total += takeBalancedRuns(handBoard, out, pool, counts, longest, rowOut[0], 10);
                    used = 10;
                }
                // A shortfall left by a strategy other than 6 gets one more chance through
                // takeLeftoverPair.
                if (count > total && used != 6 && countRowBits(handBoard, rowOut[0]) != 0) {
                    total += takeLeftoverPair(stage, thirdBoard, secondBoard, firstBoard, handBoard, rowOut[0], count - total, out);
                }
            } else {
                // Otherwise the hand's only occupied row is used. On row 0 it is worked with
                // strategy 10 only when canDistribute finds the counts cannot be met there. On
                // other rows, strategy 1 applies when the played row is 0 and canPlace holds, and
                // strategy 10 in the remaining cases.
                int handRow = singleRowIndex(handBoard);
                if (handRow != -1) {
                    if (handRow == 0) {
                        if (!canDistribute(handBoard, handRow, counts, longest)) {
                            total += takeFromDistribution(handBoard, out, pool, counts, longest, handRow, 10);
                            int used = 10;
                        }
                    } else if (rowOut[0] == 0 && canPlace) {
                        total += takeFromDistribution(handBoard, out, pool, counts, longest, handRow, 1);
                        int used = 1;
                    } else if (!rowHasPairTileMask(handBoard, handRow)) {
                        total += takeFromDistribution(handBoard, out, pool, counts, longest, handRow, 10);
                        int used = 10;
                    } else {
                        total += takeFromDistribution(handBoard, out, pool, counts, longest, handRow, 10);
                        int used = 10;
                    }
                }
            }
        } else if (stage == 2) {
            boolean canForm = false;
            loadCandidates(firstPlay, firstBoard, turn, phase);
            loadCandidates(secondPlay, secondBoard, turn, phase);
            loadCandidates(hand, handBoard, turn, phase);
            rowOut[0] = singleRowIndex(secondBoard);
            lengthOut[0] = lowestSetBit(secondBoard, rowOut[0], topOut);
            int longest = takeRunsByKindAlt(secondBoard, rowOut[0], counts);
            int count = countRowBits(secondBoard, rowOut[0]);
            // pickBoardPair starts from secondBoard. best becomes firstBoard only when firstBoard
            // lies on the same row with a run at least as long and a higher top, and topOut may
            // then hold firstBoard's top.
            GameState best = pickBoardPair(secondBoard, firstBoard, rowOut, lengthOut, topOut, switched);
            if (mode != 5 || rowOut[0] == 0) {
                canPlace = canPlaceKind(best, rowOut[0], lengthOut[0], turn, phase);
            }
            if (rowHasPairTile(handBoard, rowOut[0])) {
                // canForm is tested only when the hand cannot simply be placed and firstBoard did
                // not run out during the comparison.
                if (!canPlace && !switched[0]) {
                    canForm = hasEnoughByKind(handBoard, rowOut[0], topOut[0], lengthOut[0]);
                }
                int used;
                // When the played board is still best, a hand that can beat its top takes a group
                // with strategy 6; otherwise it is balanced with strategy 0 if canPlace holds and
                // with 10 if not. When the other board won, the choice is a group with 6 or
                // balancing with 1.
                if (best.sameAs(secondBoard)) {
                    if (canForm) {
                        total += takeRunGroup(handBoard, out, pool, rowOut[0], lengthOut[0], topOut[0], 6);
                        used = 6;
                    } else if (canPlace) {
                        total += takeBalancedRuns(handBoard, out, pool, counts, longest, rowOut[0], 0);
                        used = 0;
                    } else {
                        total += takeBalancedRuns(handBoard, out, pool, counts, longest, rowOut[0], 10);
                        used = 10;
                    }
                } else if (canForm) {
                    total += takeRunGroup(handBoard, out, pool, rowOut[0], lengthOut[0], topOut[0], 6);
                    used = 6;
                } else {
                    total += takeBalancedRuns(handBoard, out, pool, counts, longest, rowOut[0], 1);
                    used = 1;
                }
                if (count > total && used != 6 && countRowBits(handBoard, rowOut[0]) != 0) {
                    total += takeLeftoverPair(stage, thirdBoard, secondBoard, firstBoard, handBoard, rowOut[0], count - total, out);
                }
            } else {
                int handRow = singleRowIndex(handBoard);
                if (handRow != -1) {
                    // The hand lacks the played row here. On played row 0, strategy 1 is used when
                    // the other board won and 0 when canPlace holds. For a hand on row 0, a
                    // distribution runs only when canDistribute fails, with 1 or 10 depending on
                    // which board won. Other rows use 1 or 7.
                    if (rowOut[0] == 0) {
                        if (!best.sameAs(secondBoard)) {
                            total += takeFromDistribution(handBoard, out, pool, counts, longest, handRow, 1);
                            int used = 1;
                        } else if (canPlace) {
                            total += takeFromDistribution(handBoard, out, pool, counts, longest, handRow, 0);
                            int used = 0;
                        }
                    } else if (handRow == 0) {
                        if (!best.sameAs(secondBoard)) {
                            if (!canDistribute(handBoard, handRow, counts, longest)) {
                                total += takeFromDistribution(handBoard, out, pool, counts, longest, handRow, 1);
                                int used = 1;
                            } else if (switched[0]) {
                            }
                        } else if (!canDistribute(handBoard, handRow, counts, longest)) {
                            total += takeFromDistribution(handBoard, out, pool, counts, longest, handRow, 10);
                            int used = 10;
                        }
                    } else if (!best.sameAs(secondBoard)) {
                        total += takeFromDistribution(handBoard, out, pool, counts, longest, handRow, 1);
                        int used = 1;
                    } else {
                        total += takeFromDistribution(handBoard, out, pool, counts, longest, handRow, 7);
                        int used = 7;
                    }
                    if (count > total && countRowBits(handBoard, rowOut[0]) != 0) {
                        total += takeLeftoverPair(stage, thirdBoard, secondBoard, firstBoard, handBoard, rowOut[0], count - total, out);
                    }
                }
            }
        } else if (stage == 3) {
            loadCandidates(firstPlay, firstBoard, turn, phase);
            loadCandidates(secondPlay, secondBoard, turn, phase);
            loadCandidates(hand, handBoard, turn, phase);
            loadCandidates(thirdPlay, thirdBoard, turn, phase);
            rowOut[0] = singleRowIndex(thirdBoard);
            lengthOut[0] = lowestSetBit(thirdBoard, rowOut[0], topOut);
            int longest = takeRunsByKindAlt(thirdBoard, rowOut[0], counts);
            int count = countRowBits(thirdBoard, rowOut[0]);
            // canPlace is not evaluated in stage 3 and stays false, and canForm below is skipped
            // when firstBoard ran out during the comparison.
            GameState best = pickBestBoard(thirdBoard, secondBoard, firstBoard, rowOut, lengthOut, topOut, switched);
            if (rowHasPairTile(handBoard, rowOut[0])) {
                boolean canForm = false;
                if (!switched[0]) {
                    canForm = hasEnoughByKind(handBoard, rowOut[0], topOut[0], lengthOut[0]);
                }
                // With secondBoard best and a hand that can beat the top, takeAllOfRow first moves
                // the hand row in copies, pairs or runs measured against thirdBoard, repeating
                // each step on thirdBoard itself. If that moves nothing, a group follows: strategy
                // 13 when the hand's lowest single ranks above the top and no cell 2048, 256 or 8
                // outranks it, and strategy 6 otherwise.
                if (best.sameAs(secondBoard)) {
                    if (canForm) {
                        total += takeAllOfRow(thirdBoard, handBoard, rowOut[0], out, thirdBoard);
                        if (total == 0) {
                            int lowest = lowestRunDispatch(handBoard, rowOut[0], 0);
                            if (isGreater(lowest, topOut[0])) {
                                if (!canFormKindPair(handBoard, rowOut[0], lowest)) {
                                    total += takeRunGroup(handBoard, out, pool, rowOut[0], lengthOut[0], topOut[0], 13);
                                    strategy = 13;
                                } else {
                                    total += takeRunGroup(handBoard, out, pool, rowOut[0], lengthOut[0], topOut[0], 6);
                                    strategy = 6;
                                }
                            } else {
                                total += takeRunGroup(handBoard, out, pool, rowOut[0], lengthOut[0], topOut[0], 6);
                                strategy = 6;
                            }
                        }
                    } else {
                        total += takeBalancedRuns(handBoard, out, pool, counts, longest, rowOut[0], 0);
                        strategy = 0;
                    }
                } else if (canForm) {
                    // With another board best, strategy 2 runs when any played board holds cells
                    // 8, 256 or 2048 (or the phase bits). If nothing moved, strategy 13 applies
                    // when the hand's lowest element of that length ranks above the top, has no
                    // longer run there and nothing outranks it; strategy 6 applies when it does
                    // not rank above.
                    if (anyRowHasTile(firstBoard) || anyRowHasTile(thirdBoard) || anyRowHasTile(secondBoard)) {
                        total += takeRunGroup(handBoard, out, pool, rowOut[0], lengthOut[0], topOut[0], 2);
                        strategy = 2;
                    }
                    if (total == 0) {
                        int lowest = lowestRunDispatch(handBoard, rowOut[0], lengthOut[0]);
                        if (isGreater(lowest, topOut[0])) {
                            if (!hasRunAt(handBoard, rowOut[0], lowest, lengthOut[0] + 1) && !canFormByKind(handBoard, rowOut[0], lowest, lengthOut[0])) {
                                total += takeRunGroup(handBoard, out, pool, rowOut[0], lengthOut[0], topOut[0], 13);
                                strategy = 13;
                            }
                        } else {
                            total += takeRunGroup(handBoard, out, pool, rowOut[0], lengthOut[0], topOut[0], 6);
                            strategy = 6;
                        }
                    }
                } else {
                    total += takeBalancedRuns(handBoard, out, pool, counts, longest, rowOut[0], 1);
                    strategy = 1;
                }
                if (count > total && strategy != 6 && countRowBits(handBoard, rowOut[0]) != 0) {
                    total += takeLeftoverPair(stage, thirdBoard, secondBoard, firstBoard, handBoard, rowOut[0], count - total, out);
                }
            } else {
                // The hand lacks the played row here. For a hand on row 0, a distribution runs
                // only when canDistribute fails: strategy 10 when another board won and the hand
                // row has no cells 8, 256 or 2048, and strategy 0 when secondBoard won. Other rows
                // use 7 when secondBoard won and 10 otherwise.
                int handRow = singleRowIndex(handBoard);
                if (handRow != -1) {
                    if (handRow == 0) {
                        if (best != secondBoard) {
                            if (!canDistribute(handBoard, handRow, counts, longest)) {
                                if (!rowHasPairTileMask(handBoard, handRow)) {
                                    total += takeFromDistribution(handBoard, out, pool, counts, longest, handRow, 10);
                                    int used = 10;
                                }
                            } else if (switched[0]) {
                            }
                        } else if (!canDistribute(handBoard, handRow, counts, longest)) {
                            total += takeFromDistribution(handBoard, out, pool, counts, longest, handRow, 0);
                            int used = 0;
                        }
                    } else if (best.sameAs(secondBoard)) {
                        total += takeFromDistribution(handBoard, out, pool, counts, longest, handRow, 7);
                        int used = 7;
                    } else {
                        total += takeFromDistribution(handBoard, out, pool, counts, longest, handRow, 10);
                        int used = 10;
                    }
                }
            }
        }
        return total;
    }

    /**
     * Public entry. It converts phaseIndex through shiftTable, runs solveCandidateRuns into a
     * fresh board and lists that board's entries in output. It returns the number moved only when
     * output.count equals it. Nothing moved, a mismatch, or any exception thrown while solving
     * gives 0, and output.count then still holds whatever enumerateCandidates set.
     */
    public int solveWithBoards(int stage, MoveList thirdPlay, MoveList secondPlay, MoveList firstPlay, MoveList hand, MoveList other, int turn, int phaseIndex, int extra, byte mode, MoveList output) {
        try {
            GameState result = new GameState(this);
            int taken = solveCandidateRuns(stage, thirdPlay, secondPlay, firstPlay, hand, other, turn, shiftTable[phaseIndex], extra, mode, result);
            if (taken <= 0) {
                return 0;
            }
            enumerateCandidates(output, result);
            if (output.count == taken) {
                return taken;
            }
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Loads the played list for stage, the hand and other onto boards. If row is the played row,
     * the played row has a pair, the hand holds bit as a pair and more pairs there than other, and
     * other lacks bit, it writes bit as a pair into other's cells and returns true. When played
     * and other each hold exactly one pair there, other's pair is removed first. Stage 0 returns
     * false; stages above 3 load an empty list.
     */
    boolean tryPromotePair(int stage, MoveList thirdPlay, MoveList secondPlay, MoveList firstPlay, MoveList hand, MoveList other, int bit, int row, int turn, int phase) {
        GameState played = new GameState(this);
        GameState handBoard = new GameState(this);
        GameState otherBoard = new GameState(this);
        boolean promoted = false;
        MoveList source = new MoveList();
        if (stage == 0) {
            return false;
        }
        if (stage == 1) {
            source = firstPlay;
        } else if (stage == 2) {
            source = secondPlay;
        } else if (stage == 3) {
            source = thirdPlay;
        }
        loadCandidates(source, played, turn, phase);
        int playedRow = singleRowIndex(played);
        loadCandidates(hand, handBoard, turn, phase);
        loadCandidates(other, otherBoard, turn, phase);
        MoveList scratch = new MoveList();
        int playedPairs = countAndBits(played, playedRow);
        int otherPairs = countAndBits(otherBoard, playedRow);
        if (countAndBits(handBoard, playedRow) > otherPairs && row == playedRow && playedPairs >= 1 && hasDoubleBit(handBoard, playedRow, bit) && !rowHasMask(otherBoard, playedRow, bit)) {
            if (playedPairs == 1 && otherPairs == 1) {
                int pairBits = otherBoard.cells[playedRow][0] & otherBoard.cells[playedRow][1];
                otherBoard.cells[row][0] &= ~pairBits;
                otherBoard.cells[row][1] &= ~pairBits;
            }
            otherBoard.cells[row][0] |= bit;
            otherBoard.cells[row][1] |= bit;
            promoted = true;
        }
        enumerateCandidates(scratch, otherBoard);
        return promoted;
    }

    /**
     * Places the candidate as loadCandidates does, but compares candidate.value with kind directly.
     * A phase-kind candidate whose owner is outside 1 to 4 and is not the turn gives bit 0 on row
     * 0.
     */
    int candidateBit(Candidate candidate, int turn, int kind, int[] rowOut) {
        int bit = 0;
        // shiftTable's entries are all distinct, so this value == kind test picks the same
        // candidates as loadCandidates' shiftTable[value] == phase when phase is shiftTable[kind].
        if (candidate.value == kind) {
            rowOut[0] = 0;
            if (candidate.suit == turn) {
                bit = 131072;
            } else {
                switch (candidate.suit) {
                    case 1:
                        bit = 8192;
                        break;
                    case 2:
                        bit = 16384;
                        break;
                    case 3:
                        bit = 32768;
                        break;
                    case 4:
                        bit = 65536;
                        break;
                    default:
                        break;
                }
            }
        } else if (candidate.value == 14) {
            bit = 262144;
            rowOut[0] = 0;
        } else if (candidate.value == 15) {
            bit = 524288;
            rowOut[0] = 0;
        } else {
            if (candidate.suit == turn) {
                rowOut[0] = 0;
            } else {
                rowOut[0] = candidate.suit;
            }
            bit = shiftTable[candidate.value];
        }
        return bit;
    }

    /**
     * Public entry: places candidate with candidateBit, converts phaseIndex through shiftTable and
     * returns tryPromotePair's answer for that bit and row. Any exception gives false.
     */
    public boolean canPromoteCandidate(int stage, MoveList thirdPlay, MoveList secondPlay, MoveList firstPlay, MoveList hand, MoveList other, Candidate candidate, int turn, int phaseIndex) {
        try {
            int[] rowOut = new int[1];
            rowOut[0] = 0;
            int bit = candidateBit(candidate, turn, phaseIndex, rowOut);
            int phase = shiftTable[phaseIndex];
            return tryPromotePair(stage, thirdPlay, secondPlay, firstPlay, hand, other, bit, rowOut[0], turn, phase);
        } catch (Exception e) {
            return false;
        }
    }
}
