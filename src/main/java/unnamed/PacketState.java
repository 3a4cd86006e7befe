package unnamed;

/**
 * Plain state holder reached through static accessors that take the instance.
 */
class PacketState {
	private int level;

	private short count;

	private long timestamp;

	private int score;

	private int rank;

	private boolean ready;

	static int getLevel(PacketState income) {
		return income.level;
	}

	static boolean isReady(PacketState income) {
		return income.ready;
	}

	static long getTimestamp(PacketState income) {
		return income.timestamp;
	}

	/**
	 * Each setter returns the value it stored, so it can be used inside an expression.
	 */
	static int setLevel(PacketState state, int delta) {
		state.level = delta;
		return state.level;
	}

	static short setCount(PacketState state, short flag) {
		state.count = flag;
		return state.count;
	}

	static long setTimestamp(PacketState state, long result) {
		state.timestamp = result;
		return state.timestamp;
	}

	static int setScore(PacketState state, int record) {
		state.score = record;
		return state.score;
	}

	static int setRank(PacketState state, int rank2) {
		state.rank = rank2;
		return state.rank;
	}

	static boolean setReady(PacketState state, boolean available) {
		state.ready = available;
		return state.ready;
	}
}
