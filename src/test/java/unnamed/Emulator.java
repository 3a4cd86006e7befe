package unnamed;

import java.io.File;

import stub.GameServer;
import stub.SeedSettings;

/**
 * Test harness: the game-server stand-in on free ports of 127.0.0.1, the settings that point the
 * client at it, and the MIDlet started as MicroEmulator starts it (headless, file record stores in
 * a fresh home folder, the MIDlet's classes shared with the test), all in this JVM, once.
 */
final class Emulator {
    static GameServer server;

    static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        File home = File.createTempFile("emulator", "");
        home.delete();
        System.setProperty("user.home", home.getPath());
        System.setProperty("java.awt.headless", "true");
        server = new GameServer(new File("stubs/server/accounts.txt"));
        server.start(0, 0, false);
        SeedSettings.main(new String[] { "--dir", new File(home, ".microemulator/suite-null").getPath(),
                "--server", "127.0.0.1:" + server.port(), "--hall", "http://127.0.0.1:" + server.httpPort() + "/hall",
                "--gateway", "127.0.0.1:" + server.httpPort() });
        // A test may ask for the README's 240x320 screen (-Demulator.size or System.setProperty before
        // start), on which the main menu offers the board games; else the default device.
        String size = System.getProperty("emulator.size");
        if (size != null) {
            String[] wh = size.split("x");
            org.microemu.app.Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "--resizableDevice", wh[0], wh[1], "client.AppMIDlet" });
            return;
        }
        org.microemu.app.Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "client.AppMIDlet" });
    }

    static Widget screen() {
        return BaseApp.getCurrentScreen();
    }

    /** Waits until the current screen is of this class; null after the time-out. */
    static Widget waitFor(Class type, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Widget current = screen();
            if (type.isInstance(current)) {
                return current;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** A condition a test waits for. */
    interface Check {
        boolean done() throws Exception;
    }

    /** Waits until the check holds; fails the test, naming what, after the time-out. */
    static void until(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.done()) {
            org.junit.Assert.assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** The first child of the type (and not of the other type, if one is given), or null. */
    static Widget childOf(Widget parent, Class type, Class not) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            Widget child = parent.getChild(i);
            if (type.isInstance(child) && (not == null || !not.isInstance(child))) {
                return child;
            }
        }
        return null;
    }

    /** Types the number and password into the login screen and presses the login soft key. */
    static LoginScreen login(String number, String password) throws Exception {
        LoginScreen screen = (LoginScreen) waitFor(LoginScreen.class, 15000);
        org.junit.Assert.assertNotNull("the login screen", screen);
        ((ChoiceMenu) childOf(screen, ChoiceMenu.class, null)).setText(number);
        ((TextInput) childOf(screen, TextInput.class, ChoiceMenu.class)).setText(password);
        key(-7);
        return screen;
    }

    /** A key pressed and released on the device, as a user presses it. */
    static void key(int code) throws InterruptedException {
        GameCanvas.getInstance().keyPressed(code);
        Thread.sleep(300);
    }
}
