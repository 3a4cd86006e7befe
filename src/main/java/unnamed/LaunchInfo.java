package unnamed;

/**
 * How the program was started. This client is only ever started by the user from the phone's menu,
 * so both the launch type and its source stay 0.
 */
public class LaunchInfo {
    private static int type = 0;
    private static int source = 0;

    public static int getType() {
        return type;
    }

    public static int getSource() {
        return source;
    }
}
