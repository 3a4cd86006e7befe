package unnamed;

/**
 * Session state shared by the network code: the watchdog's counters (MainApp.checkNetwork), the
 * login and exit flags, and the values the server hands out.
 */
public class GameState2 {
    // Set when a login succeeds; only then does the watchdog run and a connection error report.
    public static boolean pendingLoad = false;
    // Set by the watchdog on a timeout until the relogin reply arrives (MainApp.setError).
    public static boolean paused = false;
    // Relogin attempts made while paused.
    public static int mode = 0;
    // A keep-alive was sent and no frame has come back since.
    public static boolean busy = false;
    public static int tickCount = 0;
    public static int frameCount = 0;
    public static boolean pendingSave = false;
    // Set while the player asks to leave (101), so the server's answer and the closed socket
    // do not count as a lost connection.
    public static boolean ready = false;
    public static boolean enteringRoom = false;
    public static byte difficulty = 0;
    public static String playerName = "";
    public static String readyText = "";
    public static int versionCode = 0;
    public static int buildCode = 0;
    // Sent in the login request. Bit 0: this client can rejoin an interrupted game.
    public static int clientFlags = 1;
    public static short loginType = 0;
    public static String serverNotice = "";

    public static boolean isReady() {
        return ready;
    }

    // Clears the session flags when the login answer arrives or the session ends.
    public static void resetFlags() {
        pendingLoad = false;
        paused = false;
        mode = 0;
        pendingSave = false;
    }

    // Each received frame counts as life, so the watchdog starts again from zero.
    public static void resetCounters() {
        tickCount = 0;
        frameCount = 0;
        busy = false;
    }
}
