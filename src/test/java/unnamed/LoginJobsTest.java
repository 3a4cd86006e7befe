/*
 * Runs the login and reconnect paths by key presses and by setting static fields such as
 * SocketClient.servers, loginStartTime, GameConfig.gameUrl and the GameState2 flags. Tests that
 * swap the server list or the URLs restore them in finally, because the tests after them use the
 * same statics. Most tests start from backToLogin; e_ starts from the main menu that d_ leaves.
 * Message boxes are read and closed through message(), so the next step sees no overlay.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stub.GameServer;

/**
 * Login (J2), connection (J3) and start-up over HTTP (J4) against the stand-in, through the
 * program's own screens, sockets and HTTP session. The tests share one emulator and run in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginJobsTest {
    /** The text of the message box over this widget; the box is closed. */
    private static String message(Widget owner) throws InterruptedException {
        // Polls up to 5 s for a message box on top of the widget, removes it, then reads the text
        // of its TextEditor child.
        for (int i = 0; i < 100 && !(owner.getTopOverlay() instanceof MessageBox); i++) {
            Thread.sleep(50);
        }
        Widget box = owner.getTopOverlay();
        assertTrue("a message box", box instanceof MessageBox);
        owner.removeOverlay(box);
        return ((TextEditor) Emulator.childOf(box, TextEditor.class, null)).getText();
    }

    private static void backToLogin() throws Exception {
        // Shows a new login screen directly, so a test does not depend on how the previous one
        // ended.
        BaseApp.show(new LoginScreen());
        assertNotNull(Emulator.waitFor(LoginScreen.class, 2000));
    }

    @Test
    public void a_startupReportsThenLoginReachesTheMainMenu() throws Exception {
        Emulator.start();
        assertNotNull(Emulator.waitFor(LoginScreen.class, 15000));
        String hall = "http://127.0.0.1:" + Emulator.server.httpPort() + "/hall";
        // The chat phrases are set by the last of the start-up replies, so once they are present
        // the other asserted values have arrived too.
        for (int i = 0; i < 100 && GameTable.chatPhrases == null; i++) {
            Thread.sleep(50);
        }
        // 511: the uuid and the URLs; 506: the notices of the ticker; 509: the chat phrases.
        assertEquals("1", GameConfig.uuid);
        assertEquals(hall, GameConfig.hallUrl);
        // Two notices arrive with the 506 reply, and the first is current.
        assertEquals(2, MessageLog.count());
        assertEquals("Notice 1", MessageLog.current().title);
        assertTrue(MainMenuScreen.noticeRunning);
        assertEquals("Phrase 4", GameTable.chatPhrases[3]);

        Emulator.login("10001", "1111");
        assertNotNull("the main menu", Emulator.waitFor(MainMenuScreen.class, 5000));
        assertTrue(GameState2.loggedIn);
        // 510 after the login: the task and achievement definitions.
        for (int i = 0; i < 100 && TaskScreen.taskItems == null; i++) {
            Thread.sleep(50);
        }
        assertEquals(2, TaskScreen.taskItems.length);
        assertEquals(2, TaskScreen.achievementItems.length);
        // Remembered: the next login screen offers the number with the stored password.
        backToLogin();
        LoginScreen screen = (LoginScreen) BaseApp.getCurrentScreen();
        assertEquals("10001", ((ChoiceMenu) Emulator.childOf(screen, ChoiceMenu.class, null)).getText());
        assertEquals("******", ((TextInput) Emulator.childOf(screen, TextInput.class, ChoiceMenu.class)).getText());
        // Nothing is typed before -7, so reaching the main menu shows the stored password was
        // used.
        Emulator.key(-7);
        assertNotNull("logged in with the stored hash", Emulator.waitFor(MainMenuScreen.class, 5000));
    }

    @Test
    public void b_aWrongPasswordIsRefusedAndTheCaptchaLetsTheLoginGoOn() throws Exception {
        backToLogin();
        LoginScreen screen = Emulator.login("10002", "9999");
        // Polls up to 5 s for the refused login to return to the same screen before its message
        // box is read.
        for (int i = 0; i < 100 && BaseApp.getCurrentScreen() != screen; i++) {
            Thread.sleep(50);
        }
        assertTrue(message(screen).indexOf("\u5bc6\u7801\u9519\u8bef") >= 0);

        // The captcha dialog is expected for this account.
        Emulator.login("10003", "3333");
        CaptchaDialog dialog = (CaptchaDialog) Emulator.waitFor(CaptchaDialog.class, 5000);
        assertNotNull("the captcha page", dialog);
        // An empty code gets the hint and a new picture; a typed one goes on to the main menu.
        Emulator.key(-6);
        Thread.sleep(500);
        CaptchaDialog second = (CaptchaDialog) Emulator.waitFor(CaptchaDialog.class, 5000);
        assertNotSame(dialog, second);
        // After one empty submission the login screen's captchaTries is expected to be 4.
        assertEquals(4, screen.captchaTries);
        ((TextInput) Emulator.childOf(second, TextInput.class, null)).setText("abcd");
        Emulator.key(-6);
        assertNotNull(Emulator.waitFor(MainMenuScreen.class, 5000));
    }

    @Test
    public void c_noAnswerFor120SecondsOffersRetry() throws Exception {
        backToLogin();
        // Accepts connections but never writes, so the login can only end by its own timeout.
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        String[] servers = SocketClient.servers;
        // An entry is "host:port;1023"; here the list holds only the silent server.
        SocketClient.servers = new String[] {"127.0.0.1:" + silent.getLocalPort() + ";1023"};
        SocketClient.serverIndex = -1;
        try {
            LoginScreen screen = Emulator.login("10001", "1111");
            // Blocks until the client connects, so the login is known to be waiting on this
            // socket.
            Socket first = silent.accept();
            assertTrue(BaseApp.getCurrentScreen() instanceof ProgressDialog);
            Field started = LoginScreen.class.getDeclaredField("loginStartTime");
            started.setAccessible(true);
            // The field is static, hence the null target; moving the start 120001 ms back puts it
            // just past 120 s, so the next check times out without a two-minute wait.
            started.setLong(null, System.currentTimeMillis() - 120001L);
            assertNotNull(Emulator.waitFor(LoginScreen.class, 2000));
            for (int i = 0; i < 100 && !(screen.getTopOverlay() instanceof MessageBox); i++) {
                Thread.sleep(50);
            }
            // Retry (left soft key) sends the login again on a new connection.
            Emulator.key(-6);
            // A second accept shows the retry opened a new connection and did not reuse the first.
            Socket second = silent.accept();
            assertTrue(BaseApp.getCurrentScreen() instanceof ProgressDialog);
            first.close();
            second.close();
        } finally {
            silent.close();
            // Only the list is put back; serverIndex keeps the value this test set.
            SocketClient.servers = servers;
        }
    }

    @Test
    public void d_aRefusingServerIsSkippedForTheNextOfTheList() throws Exception {
        backToLogin();
        // Binds then closes a port, so a connection to it is refused at once.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int refusing = closed.getLocalPort();
        closed.close();
        String[] servers = SocketClient.servers;
        SocketClient.servers = new String[] {"127.0.0.1:" + refusing + ";1023", "127.0.0.1:" + Emulator.server.port() + ";1023"};
        // Index 0 is the refusing entry; the login must move to index 1 and succeed there.
        SocketClient.serverIndex = 0;
        try {
            Emulator.login("10001", "1111");
            assertNotNull(Emulator.waitFor(MainMenuScreen.class, 5000));
            assertEquals(1, SocketClient.serverIndex);
            // Once the second server is reached, the test expects failCount to read 0.
            assertEquals(0, SocketClient.failCount);
        } finally {
            SocketClient.servers = servers;
        }
    }

    @Test
    public void e_theWatchdogLogsInAgainUpToSevenTimesThenGivesUp() throws Exception {
        // Relies on d_ having ended at the main menu.
        Widget menu = Emulator.waitFor(MainMenuScreen.class, 5000);
        assertNotNull(menu);
        MainApp app = MainApp.getGameApp();
        // A silent link (error 0): the next frame logs in again, and the new login's menu shows.
        app.setError((short) 0);
        Widget again = null;
        // Polls up to 5 s until a main menu other than the old instance is shown, which only
        // happens after a fresh login.
        for (int i = 0; i < 100 && ((again = BaseApp.getCurrentScreen()) == menu || !(again instanceof MainMenuScreen)); i++) {
            Thread.sleep(50);
        }
        assertNotSame(menu, again);
        assertTrue(again instanceof MainMenuScreen);
        assertFalse(GameState2.reconnecting);

        // One try each 20 s: within 20 s of that login nothing is sent.
        GameState2.loggedIn = false;
        GameState2.reconnecting = true;
        GameState2.reloginCount = 1;
        // Comes right after the login above, so the 20 s spacing holds this try back and
        // reloginCount stays 1.
        app.retryConnect();
        assertEquals(1, GameState2.reloginCount);

        // After the seventh try: the login screen and its message.
        GameState2.reloginCount = 7;
        GameState2.reconnecting = true;
        // At reloginCount 7 the call gives up: it shows the login screen with a message and clears
        // reconnecting.
        app.retryConnect();
        Widget login = BaseApp.getCurrentScreen();
        assertTrue(login instanceof LoginScreen);
        assertTrue(message(login).indexOf("\u91cd\u8fde\u591a\u6b21\u672a\u6210\u529f") >= 0);
        assertFalse(GameState2.reconnecting);
    }

    @Test
    public void f_aNewerVersionInTheReportAsksToUpdate() throws Exception {
        GameServer newer = new GameServer(new File("stubs/server/accounts.txt"));
        // A separate server read from the same accounts file; its report reply is expected to
        // carry version 10800.
        newer.start(0, 0, true);
        String url = GameConfig.gameUrl;
        GameConfig.gameUrl = "http://127.0.0.1:" + newer.httpPort() + "/hall";
        // Cleared first, so the 10800 checked below must come from this report.
        GameState2.latestVersion = 0;
        try {
            NetSender.sendReport();
            MainApp app = MainApp.getGameApp();
            // Polls up to 5 s for the update prompt on the app itself, not on a screen.
            for (int i = 0; i < 100 && !(app.getTopOverlay() instanceof MessageBox); i++) {
                Thread.sleep(50);
            }
            assertEquals(10800, GameState2.latestVersion);
            assertTrue(message(app).indexOf("\u53d1\u73b0\u65b0\u7248\u672c") >= 0);
        } finally {
            GameConfig.gameUrl = url;
            // hallUrl is set back too, to the saved game URL, because the report reply may change
            // it.
            GameConfig.hallUrl = url;
            newer.stop();
        }
    }
}
