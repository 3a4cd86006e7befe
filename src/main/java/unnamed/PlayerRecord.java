package unnamed;

/**
 * One task's progress as TaskScreen reads and stores it; callers set the fields directly.
 */
public class PlayerRecord {
	public int taskId;
	public short score;
	public short rank;
	public long progress;
	public boolean shown;
	public int wins;
	public int losses;
	public boolean done;
}
