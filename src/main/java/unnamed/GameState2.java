package unnamed;

/**
 * Session state shared by the network code: the watchdog's counters (MainApp.checkNetwork), the
 * login and exit flags, and the values the server hands out.
 */
public class GameState2 {
    // Set when a login succeeds; only then does the watchdog run and a connection error report.
    public static boolean loggedIn = false;
    // Set by the watchdog on a timeout until the relogin reply arrives (MainApp.setError).
    public static boolean reconnecting = false;
    // Relogin attempts made while reconnecting.
    public static int reloginCount = 0;
    // A keep-alive was sent and no frame has come back since.
    public static boolean keepAliveSent = false;
    public static int tickCount = 0;
    public static int frameCount = 0;
    public static boolean pendingSave = false;
    // Set while the player asks to leave (101), so the server's answer and the closed socket
    // do not count as a lost connection.
    public static boolean exitRequested = false;
    public static boolean enteringRoom = false;
    public static byte difficulty = 0;
    public static String playerName = "";
    public static String readyText = "";
    public static int minVersion = 0;
    public static int latestVersion = 0;
    // Sent in the login request. Bit 0: this client can rejoin an interrupted game.
    public static int clientFlags = 1;
    public static short loginType = 0;
    public static String serverNotice = "";

    public static boolean isExitRequested() {
        return exitRequested;
    }

    // Clears the session flags when the login answer arrives or the session ends.
    public static void resetFlags() {
        loggedIn = false;
        reconnecting = false;
        reloginCount = 0;
        pendingSave = false;
    }

    // Each received frame counts as life, so the watchdog starts again from zero.
    public static void resetCounters() {
        tickCount = 0;
        frameCount = 0;
        keepAliveSent = false;
    }
}
