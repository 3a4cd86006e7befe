package unnamed;

/**
 * One notice of the 506 table (NetSender.handleCmdTable), shown in the main menu's ticker and
 * kept by MessageLog.
 */
public class EntryData {
    // 108, 109 and 116 open the notice page when their ticker time ends.
    public byte type;
    public String title;
    // The notice text.
    public String text;
    // The notice page's button label.
    public String buttonLabel;
    public int level;
    // The link the notice page's button opens.
    public String link;
    // Ticker time, in tens of frames.
    public int tickerTime;
    // When the notice left the ticker, set by MessageLog.archiveCurrent.
    public String archivedAt;
}
