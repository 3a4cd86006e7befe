package unnamed;

/**
 * One task or achievement definition (taskType 1 = achievement). Filled from the "LordTGC"
 * configuration text or from the TaskDetail record store, whose field order TaskScreen keeps.
 */
public class TaskInfo {
    public int taskId;
    public short gameId;
    public short eventId;
    public short taskType;
    /**
     * Frame of the badge strip shown once the achievement is done (PicIndex).
     */
    public short taskOrder;
    public short taskLoop;
    public int taskValue;
    public int giftValue;
    public int validTime;
    public String description;
    public String alias;
    public int modifyTime;
    public short taskFlag;
    /**
     * Progress text; "{d0}" stands for the first progress value.
     */
    public String processDesc;
    public String finishDesc;
    public int dispOrder;
}
