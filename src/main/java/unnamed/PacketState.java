/*
 * Stores six progress fields behind package-level static methods that take the instance as their
 * first argument. Each setter returns the value it just stored, so a call can sit inside an
 * expression. id, done and progress have getters; count, score and rank are only written here.
 */
package unnamed;

/**
 * One achievement's progress as TaskScreen reads and stores it, reached through static accessors
 * that take the instance.
 */
class PacketState {
	private int id;

	private short count;

	private long progress;

	private int score;

	private int rank;

	private boolean done;

	static int getId(PacketState state) {
		return state.id;
	}

	static boolean isDone(PacketState state) {
		return state.done;
	}

	static long getProgress(PacketState state) {
		return state.progress;
	}

	static int setId(PacketState state, int id) {
		state.id = id;
		return state.id;
	}

	static short setCount(PacketState state, short count) {
		state.count = count;
		return state.count;
	}

	static long setProgress(PacketState state, long progress) {
		state.progress = progress;
		return state.progress;
	}

	static int setScore(PacketState state, int score) {
		state.score = score;
		return state.score;
	}

	static int setRank(PacketState state, int rank) {
		state.rank = rank;
		return state.rank;
	}

	static boolean setDone(PacketState state, boolean done) {
		state.done = done;
		return state.done;
	}
}
