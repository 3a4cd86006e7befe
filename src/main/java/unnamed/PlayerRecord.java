package unnamed;

/**
 * Plain per-player data; callers set the fields directly.
 */
public class PlayerRecord {
	public int userId;
	public short score;
	public short rank;
	public long timestamp;
	public boolean online;
	public int wins;
	public int losses;
	public boolean ready;
}
