package unnamed;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class TableJobsTest {
    static Widget childOf(Widget parent, Class type, Class not) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            Widget child = parent.getChild(i);
            if (type.isInstance(child) && (not == null || !not.isInstance(child))) {
                return child;
            }
        }
        return null;
    }

    @Test
    public void explore() throws Exception {
        Emulator.start();
        LoginScreen screen = (LoginScreen) Emulator.waitFor(LoginScreen.class, 15000);
        ChoiceMenu number = (ChoiceMenu) childOf(screen, ChoiceMenu.class, null);
        TextInput password = (TextInput) childOf(screen, TextInput.class, ChoiceMenu.class);
        number.setText("10001");
        password.setText("1111");
        Emulator.key(-7);
        assertNotNull(Emulator.waitFor(MainMenuScreen.class, 5000));
        Thread.sleep(1500);
        Emulator.key(-4);
        Emulator.key(-5);
        Thread.sleep(1500);
        Emulator.key(-5);
        Thread.sleep(2000);
        GameTable table = (GameTable) Emulator.screen();
        System.out.println("screen " + table + " seats " + java.util.Arrays.asList(table.seats) + " my " + GameTable.mySeat + " overlays " + table.getOverlayCount());
        Emulator.key(42);
        System.out.println("after * overlays " + table.getOverlayCount() + " " + (table.getOverlayCount() > 0 ? table.getOverlay(0) : null));
        Emulator.key(-7);
        System.out.println("after -7 overlays " + table.getOverlayCount());
        Emulator.key(48);
        System.out.println("after 0 overlays " + table.getOverlayCount() + " " + (table.getOverlayCount() > 0 ? table.getOverlay(0) : null));
        Emulator.key(-5);
        Thread.sleep(800);
        System.out.println("after fire overlays " + table.getOverlayCount() + " history " + Config.chatHistory + " labels " + (GameTable.sharedLabels == null ? null : java.util.Arrays.asList(GameTable.sharedLabels)));
        Emulator.key(48);
        ChatScreen chat = (ChatScreen) table.getOverlay(0);
        Emulator.key(-1);
        System.out.println("focused " + chat.getFocusedChild());
        TextInput input = (TextInput) chat.getFocusedChild();
        input.setText("hello all");
        Emulator.key(-5);
        Thread.sleep(800);
        System.out.println("after typed overlays " + table.getOverlayCount());
        Emulator.key(48);
        chat = (ChatScreen) table.getOverlay(0);
        Emulator.key(-1);
        Emulator.key(-1);
        System.out.println("focused " + chat.getFocusedChild() + " / " + chat.getFocusedChild().getFocusedChild());
        Emulator.key(-5);
        Thread.sleep(500);
        System.out.println("screen " + Emulator.screen() + " overlays " + table.getOverlayCount());
    }
}
