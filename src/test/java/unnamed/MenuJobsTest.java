package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Main menu, settings, help, hall, room screen and web pages (J5-J9, J15) as a user runs them,
 * against the stand-in: one logged-in session, the steps in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    /** The URLs handed to platformRequest: MicroEmulator reports each one as an info message. */
    static final Vector pages = new Vector();

    @BeforeClass
    public static void loggedIn() throws Exception {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable thrown) {
                String prefix = "following URL: ";
                if (text != null && text.indexOf(prefix) >= 0) {
                    synchronized (pages) {
                        pages.addElement(text.substring(text.indexOf(prefix) + prefix.length()));
                        pages.notifyAll();
                    }
                }
            }
        });
        Emulator.start();
        Emulator.login("10001", "1111");
        assertNotNull(Emulator.waitFor(MainMenuScreen.class, 5000));
    }
    static String page() throws InterruptedException {
        synchronized (pages) {
            if (pages.isEmpty()) {
                pages.wait(3000);
            }
            return pages.isEmpty() ? null : (String) pages.elementAt(pages.size() - 1);
        }
    }

    /** Opens the screen's menu (left soft key) and chooses the item with this text. */
    static void choose(String item) throws Exception {
        Widget menu = Emulator.screen().getTopOverlay();
        if (!(menu instanceof MenuScreen)) {
            Emulator.key(-6);
            menu = Emulator.screen().getTopOverlay();
        }
        assertTrue("a menu is open", menu instanceof MenuScreen);
        ItemList2 list = (ItemList2) Emulator.childOf(menu, ItemList2.class, null);
        Widget[] items = list.getItems();
        for (int i = 0; i < items.length; i++) {
            if (((RichTextItem) items[i]).getFirstLine().equals(item)) {
                list.selectIndex(i);
                Emulator.key(-6);
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    static void tap(int x, int y) throws InterruptedException {
        GameCanvas.getInstance().pointerPressed(x, y);
        GameCanvas.getInstance().pointerReleased(x, y);
        Thread.sleep(300);
    }

    @Test
    public void a_j5MainMenu() throws Exception {
        MainMenuScreen menu = (MainMenuScreen) Emulator.screen();
        // The ticker's time for the first notice runs out: it goes to the notice icon, key 5 opens it.
        MainMenuScreen.noticeTicks = 1000;
        Thread.sleep(300);
        Emulator.key('5');
        Widget notice = Emulator.screen();
        InputCommandHandler text = (InputCommandHandler) Emulator.childOf(notice, InputCommandHandler.class, null);
        assertEquals("Text of notice 1.", text.getText());
        Emulator.key(-6);
        assertTrue(page().endsWith("/page/notice1"));
        Emulator.key(-7);
        assertSame(menu, Emulator.screen());
        // Keys move the selection round the icons; two taps on an icon enter the hall of its game.
        MainMenuScreen.selectedIndex = 0;
        Emulator.key(-3);
        int last = MainMenuScreen.selectedIndex;
        assertTrue(last >= 2);
        Emulator.key(-4);
        assertEquals(0, MainMenuScreen.selectedIndex);
        int[] icon = MainMenuScreen.getItemPositions()[1];
        int top = MainMenuScreen.getTitleBar(menu).getHeight();
        tap(icon[0] + 2, icon[1] + top + 2);
        assertEquals(1, MainMenuScreen.selectedIndex);
        tap(icon[0] + 2, icon[1] + top + 2);
        assertNotNull(Emulator.waitFor(HallScreen.class, 2000));
        assertEquals(69, Config.gameType);
        Emulator.key(-7);
        menu = (MainMenuScreen) Emulator.waitFor(MainMenuScreen.class, 2000);
        // The menu's settings and help open their screens, and their Back returns here.
        choose("\u6e38\u620f\u8bbe\u7f6e");
        assertTrue(Emulator.screen() instanceof Config);
        Emulator.key(-6);
        assertTrue(Emulator.screen() instanceof MainMenuScreen);
        choose("\u5e2e\u52a9\u5173\u4e8e");
        assertTrue(Emulator.screen() instanceof AboutMenu);
        Emulator.key(-7);
        assertTrue(Emulator.screen() instanceof MainMenuScreen);
        // Switch account asks first, then shows the login screen with the number kept.
        switchAccount();
        LoginScreen login = (LoginScreen) Emulator.screen();
        assertEquals("10001", ((ChoiceMenu) Emulator.childOf(login, ChoiceMenu.class, null)).getText());
        Emulator.login("10001", "1111");
        assertNotNull(Emulator.waitFor(MainMenuScreen.class, 5000));
    }

    static void switchAccount() throws Exception {
        choose("\u6362\u53f7\u767b\u5f55");
        assertTrue(Emulator.screen().getTopOverlay() instanceof MessageBox);
        Emulator.key(-6);
        assertNotNull(Emulator.waitFor(LoginScreen.class, 2000));
    }

    /** Enters the hall of the game of this icon, with two taps as a user does. */
    static HallScreen hallOf(int index) throws Exception {
        MainMenuScreen menu = (MainMenuScreen) Emulator.waitFor(MainMenuScreen.class, 2000);
        int[] icon = MainMenuScreen.getItemPositions()[index];
        int top = MainMenuScreen.getTitleBar(menu).getHeight();
        if (MainMenuScreen.selectedIndex != index) {
            tap(icon[0] + 2, icon[1] + top + 2);
        }
        tap(icon[0] + 2, icon[1] + top + 2);
        return shown((HallScreen) Emulator.waitFor(HallScreen.class, 2000));
    }

    /** Waits until the hall is built (it builds on its first layout) and its wait box is gone. */
    static HallScreen shown(HallScreen hall) throws InterruptedException {
        for (int i = 0; i < 20 && hall != null && (hall.rightCommand == null || hall.getTopOverlay() != null); i++) {
            Thread.sleep(100);
        }
        return hall;
    }

    static String row(int index) {
        return ((RichTextItem) HallScreen.itemList.getItems()[index]).getFirstLine();
    }

    @Test
    public void b_j8Hall() throws Exception {
        HallScreen hall = hallOf(1);
        assertEquals("Zone 1(0)", row(0));
        assertEquals("Zone 2(0)", row(1));
        // The ad line sent after login opens its page.
        ScreenLaunchItem ad = (ScreenLaunchItem) Emulator.childOf(hall, ScreenLaunchItem.class, null);
        assertEquals("Ad: today's events", ad.getFirstLine());
        pages.removeAllElements();
        ad.handlePress(0, 0);
        assertTrue(page().endsWith("/page/ad"));
        // The menu's pages, settings and help.
        pages.removeAllElements();
        choose("\u6211\u7684\u8d44\u6599");
        assertEquals("http://portal.example/i/214/10001", page());
        choose("\u7cfb\u7edf\u8bbe\u7f6e");
        choose("\u6e38\u620f\u8bbe\u7f6e");
        assertTrue(Emulator.screen() instanceof Config);
        Emulator.key(-6);
        assertSame(hall, Emulator.screen());
        choose("\u4efb\u52a1\u6210\u5c31");
        choose("\u67e5\u770b\u4efb\u52a1");
        assertTrue(hall.getTopOverlay() instanceof TaskScreen);
        Emulator.key(-7);
        assertEquals(null, hall.getTopOverlay());
        // The box "enter this zone next time", then the first zone: its table.
        hall.infoPanel.selectIndex(0);
        hall.infoPanel.fire();
        assertTrue(MainApp.account.enterLastZone);
        hall.setFocusChild(HallScreen.itemList);
        Emulator.key(-5);
        LandlordTable table = (LandlordTable) Emulator.waitFor(LandlordTable.class, 3000);
        assertNotNull(table);
        assertEquals(1, NetSender.roomId);
        // Back to the zone, back to the main menu.
        table.dispatchEvent(table.backToZoneCmd, table);
        shown((HallScreen) Emulator.waitFor(HallScreen.class, 2000));
        Emulator.key(-7);
        assertNotNull(Emulator.waitFor(MainMenuScreen.class, 2000));
        // The next login enters zone 1 at once when the hall of that game opens; the account's
        // choice is read back from its record store, as at a start.
        switchAccount();
        LoginScreen.loadAccounts();
        Emulator.login("10001", "1111");
        hallOf(1);
        table = (LandlordTable) Emulator.waitFor(LandlordTable.class, 3000);
        assertNotNull("entered by itself", table);
        table.dispatchEvent(table.backToZoneCmd, table);
        shown((HallScreen) Emulator.waitFor(HallScreen.class, 2000));
        Emulator.key(-7);
        // The hall of another game enters no zone by itself.
        hallOf(2);
        Thread.sleep(500);
        assertTrue(Emulator.screen() instanceof HallScreen);
        Emulator.key(-7);
        assertNotNull(Emulator.waitFor(MainMenuScreen.class, 2000));
    }

    @Test
    public void c_j9RoomScreen() throws Exception {
        hallOf(0);
        assertEquals(173, Config.gameType);
        assertEquals("Room 1(0)", row(0));
        // A room of this game: the room screen, with the fee notice the server sent before it.
        Emulator.key(-5);
        RoomScreen room = (RoomScreen) Emulator.waitFor(RoomScreen.class, 3000);
        assertNotNull(room);
        TextEditor notice = (TextEditor) room.getChild(room.getChildCount() - 1);
        assertTrue(notice.getText().indexOf("\u60a8\u5c06\u6d88\u8017") >= 0);
        // Back gives up the seat; entering again and Start: a quick match, then the table.
        Emulator.key(-6);
        shown((HallScreen) Emulator.waitFor(HallScreen.class, 2000));
        Emulator.key(-5);
        assertNotNull(Emulator.waitFor(RoomScreen.class, 3000));
        Emulator.key(-7);
        LandlordTable table = (LandlordTable) Emulator.waitFor(LandlordTable.class, 3000);
        assertNotNull(table);
        assertEquals(173, Config.gameType);
        table.dispatchEvent(table.backToZoneCmd, table);
        shown((HallScreen) Emulator.waitFor(HallScreen.class, 2000));
        Emulator.key(-7);
        assertNotNull(Emulator.waitFor(MainMenuScreen.class, 2000));
    }

    @Test
    public void d_j6Settings() throws Exception {
        choose("\u6e38\u620f\u8bbe\u7f6e");
        assertTrue(Emulator.screen() instanceof Config);
        boolean enter = MainApp.account.enterLastZone;
        // Volume in steps of 33 by left and right on its row, written at once.
        Emulator.key(-3);
        Emulator.key(-3);
        assertEquals(0, SoundPlayer.getMusicVolume());
        Emulator.key(-4);
        assertEquals(33, SoundPlayer.getMusicVolume());
        Emulator.key(-4);
        Emulator.key(-4);
        Emulator.key(-4);
        assertEquals(99, SoundPlayer.getMusicVolume());
        // Vibrate and "enter the game next time", then Done.
        Emulator.key(-2);
        Emulator.key(-5);
        Emulator.key(-2);
        Emulator.key(-5);
        Emulator.key(-6);
        assertTrue(Emulator.screen() instanceof MainMenuScreen);
        assertTrue(Config.vibrate);
        assertEquals(!enter, MainApp.account.enterLastZone);
        // Read back as the next start reads them.
        SoundPlayer.setMusicVolume((byte) 33);
        Config.vibrate = false;
        Config.loadSettings();
        assertEquals(99, SoundPlayer.getMusicVolume());
        assertTrue(Config.vibrate);
    }

    @Test
    public void e_j7HelpPages() throws Exception {
        choose("\u5e2e\u52a9\u5173\u4e8e");
        AboutMenu about = (AboutMenu) Emulator.screen();
        int[] texts = {40, 41, 42, 43, 39, 38};
        for (int i = 0; i < texts.length; i++) {
            about.selectIndex(i);
            Emulator.key(-5);
            TextEditor page = (TextEditor) Emulator.screen();
            assertEquals(ResourceLoader.getString(texts[i]), page.getText());
            Emulator.key(-7);
            assertSame(about, Emulator.screen());
        }
        Emulator.key(-6);
        assertEquals(ResourceLoader.getString(44), ((TextEditor) Emulator.screen()).getText());
        Emulator.key(-7);
        Emulator.key(-7);
        assertTrue(Emulator.screen() instanceof MainMenuScreen);
    }

    @Test
    public void f_j15WebPages() throws Exception {
        hallOf(1);
        pages.removeAllElements();
        choose("\u89e3\u9664\u9632\u6c89\u8ff7");
        assertEquals("http://portal.example/i/226/10001", page());
        choose("\u7cfb\u7edf\u8bbe\u7f6e");
        choose("\u5728\u7ebf\u53cd\u9988");
        assertEquals(ResourceLoader.getString(37), page());
        Emulator.key(-7);
        assertNotNull(Emulator.waitFor(MainMenuScreen.class, 2000));
    }

    @Test
    public void g_j5Rejoin() throws Exception {
        // No: the interrupted game is given up (112, 105).
        switchAccount();
        Emulator.login("10004", "4444");
        MainMenuScreen menu = prompted();
        Emulator.key(-7);
        Thread.sleep(300);
        assertEquals(null, menu.getTopOverlay());
        assertTrue("the kept seat is given up", !keptSeat(10004));
        // Yes: the table of the interrupted game (136).
        switchAccount();
        Emulator.login("10004", "4444");
        menu = prompted();
        Emulator.key(-6);
        assertNotNull(Emulator.waitFor(LandlordTable.class, 3000));
    }

    /** The main menu after the login, with the prompt to rejoin the interrupted game. */
    static MainMenuScreen prompted() throws InterruptedException {
        MainMenuScreen menu = (MainMenuScreen) Emulator.waitFor(MainMenuScreen.class, 5000);
        for (int i = 0; i < 10 && menu.getTopOverlay() == null; i++) {
            Thread.sleep(100);
        }
        assertTrue(menu.getTopOverlay() instanceof MessageBox);
        return menu;
    }

    /** Whether the stand-in still keeps a seat of an interrupted game for this number. */
    static boolean keptSeat(long number) throws Exception {
        java.lang.reflect.Field tables = stub.GameServer.class.getDeclaredField("tables");
        tables.setAccessible(true);
        java.util.List list = (java.util.List) tables.get(Emulator.server);
        for (int i = 0; i < list.size(); i++) {
            java.lang.reflect.Field seats = list.get(i).getClass().getDeclaredField("seats");
            seats.setAccessible(true);
            Object seat = ((Object[]) seats.get(list.get(i)))[0];
            if (seat != null) {
                java.lang.reflect.Field uin = stub.GameServer.Player.class.getDeclaredField("uin");
                uin.setAccessible(true);
                if (uin.getLong(seat) == number) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void h_iconSetByScreenSize() throws Exception {
        // Each size as at a start on that device: five games, four on short screens (gomoku in the
        // fourth place), three on narrow ones; FIRE on the last enters the hall of its game.
        int[][] sizes = {{240, 320}, {240, 260}, {176, 220}};
        String[] last = {"\u4e94\u5b50\u68cb", "\u4e94\u5b50\u68cb", "\u5347\u7ea7"};
        int[] counts = {5, 4, 3};
        int[] games = {8, 8, 48};
        int width = Widget.defaultWidth;
        int height = Widget.defaultHeight;
        java.lang.reflect.Field itemCount = MainMenuScreen.class.getDeclaredField("itemCount");
        itemCount.setAccessible(true);
        for (int i = 0; i < sizes.length; i++) {
            itemCount.setInt(null, 5);
            Widget.defaultWidth = sizes[i][0];
            Widget.defaultHeight = sizes[i][1];
            MainMenuScreen menu = new MainMenuScreen();
            Widget.defaultWidth = width;
            Widget.defaultHeight = height;
            java.lang.reflect.Field background = MainMenuScreen.class.getDeclaredField("background");
            background.setAccessible(true);
            Widget icons = Emulator.childOf((Widget) background.get(menu), Panel.class, null);
            assertEquals(counts[i], icons.getChildCount());
            CellRenderer cell = (CellRenderer) icons.getChild(counts[i] - 1);
            assertEquals(last[i], cell.label.getFirstLine());
            MainMenuScreen.selectedIndex = counts[i] - 1;
            menu.handleKey(0, 8);
            assertEquals(games[i], Config.gameType);
            shown((HallScreen) Emulator.waitFor(HallScreen.class, 2000));
        }
    }

    @Test
    public void i_hallOfAnotherGameAfterSwitchingAccountAtAHall() throws Exception {
        // Switching account at the hall of 69 keeps its zone rows; the hall of 173 then shows its
        // own rooms in their place.
        Emulator.key(-7);
        hallOf(1);
        assertTrue(row(0).startsWith("Zone 1("));
        choose("\u7cfb\u7edf\u8bbe\u7f6e");
        switchAccount();
        Emulator.login("10001", "1111");
        hallOf(0);
        assertTrue(row(0).startsWith("Room 1("));
        Emulator.key(-7);
        assertNotNull(Emulator.waitFor(MainMenuScreen.class, 2000));
    }
}
