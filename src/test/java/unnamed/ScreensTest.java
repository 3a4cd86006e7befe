/*
 * Runs the app's screens on MicroEmulator's desktop device without a window. device() wires up
 * fonts, images, in-memory record stores and a Display for a null MIDlet, then installs a MainApp,
 * and the other test classes call it for the same setup. The tests set widget text or pointer
 * positions, dispatch commands, and then check overlays, static settings, painted pixels or the
 * current screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

public class ScreensTest {

    // MicroEmulator's own desktop device (fonts and images, no window) and record stores in memory.
    @BeforeClass
    public static void device() throws Exception {
        // The context hands over the desktop display, fonts and input method, and loads resources
        // from the test class path.
        EmulatorContext context = new EmulatorContext() {
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();
            private final InputMethod input = new J2SEInputMethod();

            // Every call on this display component does nothing, so nothing is drawn to a window.
            private final DisplayComponent screen = (DisplayComponent) Proxy.newProxyInstance(
                    DisplayComponent.class.getClassLoader(), new Class[] {DisplayComponent.class},
                    new InvocationHandler() {
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            return null;
                        }
                    });

            public DisplayComponent getDisplayComponent() {
                return screen;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return ScreensTest.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        DeviceFactory.setDevice(DeviceImpl.create(context, ScreensTest.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        final MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
        // The emulator proxy answers only getRecordStoreManager, with the in-memory stores; it
        // returns null for everything else.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(
                MicroEmulator.class.getClassLoader(), new Class[] {MicroEmulator.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getRecordStoreManager") ? stores : null;
                    }
                }));
        // Matches the 240 × 320 images the tests paint into.
        Widget.defaultWidth = 240;
        Widget.defaultHeight = 320;
        // One display for the null MIDlet, so screens can be shown.
        java.lang.reflect.Constructor made = javax.microedition.lcdui.Display.class.getDeclaredConstructor(new Class[0]);
        made.setAccessible(true);
        final javax.microedition.lcdui.Display display = (javax.microedition.lcdui.Display) made.newInstance(new Object[0]);
        // Lifecycle calls are no-ops, since no MIDlet runs.
        MIDletAccess access = new MIDletAccess(null) {
            public void startApp() {
            }

            public void pauseApp() {
            }

            public void destroyApp(boolean unconditional) {
            }
        };
        // Every lookup of the MIDlet's display returns the one made above.
        access.setDisplayAccess((DisplayAccess) Proxy.newProxyInstance(DisplayAccess.class.getClassLoader(),
                new Class[] {DisplayAccess.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getDisplay") ? display : null;
                    }
                }));
        MIDletBridge.registerMIDletAccess(access);
        // Installs the app that BaseApp.show and the other screen calls work through.
        BaseApp.setInstance(new MainApp(null));
    }
    /**
     * Fails unless a MessageBox is on top. It removes the box so the next check starts without it,
     * and returns the text of the first TextEditor inside.
     */
    private static String shownMessage(Widget screen) {
        Widget box = screen.getTopOverlay();
        assertTrue(box instanceof MessageBox);
        screen.removeOverlay(box);
        return ((TextEditor) Emulator.childOf(box, TextEditor.class, null)).getText();
    }

    @Test
    public void loginFormRefusesABadNumberOrAnEmptyPasswordWithoutSending() {
        LoginScreen screen = new LoginScreen();
        BaseApp.show(screen);
        ChoiceMenu number = (ChoiceMenu) Emulator.childOf(screen, ChoiceMenu.class, null);
        TextInput password = (TextInput) Emulator.childOf(screen, TextInput.class, ChoiceMenu.class);
        // Three numbers that the form has to refuse, each paired with a valid password; each one
        // must bring up the same message.
        String[] refused = {"123", "10000", "12a456"};
        for (int i = 0; i < refused.length; i++) {
            number.setText(refused[i]);
            password.setText("secret");
            screen.dispatchEvent(screen.rightCommand, screen);
            assertTrue(shownMessage(screen).indexOf("\u4e0d\u5408\u6cd5") >= 0);
        }
        // 10001 gets past the number check, so the only thing refused is the empty password, with
        // a different message.
        number.setText("10001");
        password.setText("");
        screen.dispatchEvent(screen.rightCommand, screen);
        assertTrue(shownMessage(screen).indexOf("\u5bc6\u7801\u9519\u8bef") >= 0);
        // Nothing went out: no wait page, and no account was taken for the session.
        assertSame(screen, BaseApp.getCurrentScreen());
        assertEquals(0L, MainApp.account.uin);
    }

    @Test
    public void aTapOnTheSoftKeyCornerUnderABoxActsAsTheBoxsKey() {
        final Vector events = new Vector();
        // Records every event it receives instead of acting on it, so the test can count what each
        // tap passed on.
        CommandBar screen = new CommandBar() {
            public boolean dispatchEvent(Object event, Widget source) {
                events.addElement(event);
                return true;
            }
        };
        BaseApp.show(screen);
        GameCanvas canvas = GameCanvas.getInstance();
        // Pointer events reach the screen only once the canvas shows the app.
        canvas.setScreen(BaseApp.getInstance());
        Object yes = new Object();
        // The bottom corners, where the screen's own labels are tapped: right (no), then left (yes).
        int[] corners = {screen.getWidth() - 1, 1};
        for (int i = 0; i < corners.length; i++) {
            MessageBox box = new MessageBox(null, screen, yes);
            box.createLabel("?");
            box.confirmParent();
            screen.paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
            canvas.pointerPressed(corners[i], screen.getHeight() - 2);
            canvas.pointerReleased(corners[i], screen.getHeight() - 2);
            screen.layout();
            screen.layout();
            assertEquals(null, screen.getTopOverlay());
        }
        // As with the soft keys, no only closed its box and yes passed the box's data on.
        assertEquals(1, events.size());
        assertSame(yes, events.elementAt(0));
    }

    @Test
    public void settingsScreenKeepsVibrateAndTheGameTypeAcrossStarts() {
        // Setting gameType 69 and then overwriting both values before loadSettings shows they come
        // back from the store, not from memory.
        Config.vibrate = false;
        Config.gameType = 69;
        Config settings = new Config();
        ItemList2 boxes = (ItemList2) Emulator.childOf(settings, ItemList2.class, null);
        boxes.selectIndex(0);
        // Firing the first box turns vibrate on, and the left command then saves the settings.
        boxes.fire();
        settings.dispatchEvent(settings.leftCommand, settings);
        assertTrue(Config.vibrate);
        Config.vibrate = false;
        Config.gameType = 8;
        Config.loadSettings();
        assertTrue(Config.vibrate);
        assertEquals(69, Config.gameType);
    }

    @Test
    public void mainMenuShowsTheNoticeIconOnceANoticeIsArchived() {
        MainMenuScreen menu = new MainMenuScreen();
        menu.layout();
        // With no archived notice, the menu has no center command.
        assertEquals(null, menu.centerCommand);
        EntryData notice = new EntryData();
        notice.text = "text";
        Vector pending = new Vector();
        pending.addElement(notice);
        MessageLog.setMessages(pending);
        MessageLog.archiveCurrent();
        menu.layout();
        assertNotNull(menu.centerCommand);
        assertTrue(menu.centerCommand.getWidth() > 0);
        assertFalse(menu.centerCommand.getHeight() <= 0);
    }

    /**
     * Reads a single pixel and masks off alpha, so only the RGB value is compared.
     */
    private static int pixel(javax.microedition.lcdui.Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void spriteDrawsItsWholeTurnedFrameAndNothingWhileHidden() {
        // A red 10 x 20 frame, turned by a mirrored rotation (4 and 7) into 20 x 10.
        javax.microedition.lcdui.Image frame = javax.microedition.lcdui.Image.createImage(10, 20);
        javax.microedition.lcdui.Graphics red = frame.getGraphics();
        red.setColor(0xff0000);
        red.fillRect(0, 0, 10, 20);
        AnimatedSprite sprite = new AnimatedSprite(frame);
        int[] transforms = {4, 7};
        for (int i = 0; i < transforms.length; i++) {
            // The transform goes into the upper 16 bits of the frame value.
            sprite.setFrame(transforms[i] << 16);
            javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(30, 30);
            sprite.paint(screen.getGraphics());
            assertEquals(0xff0000, pixel(screen, 15, 5));
        }
        sprite.hidden = true;
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(30, 30);
        sprite.paint(screen.getGraphics());
        // A new mutable image starts white, so a hidden sprite must leave it unchanged.
        assertEquals(0xffffff, pixel(screen, 5, 5));
    }

    @Test
    public void aNoticeWithoutAButtonShowsNoneOfTheNoticeBefore() {
        MainMenuScreen menu = new MainMenuScreen();
        EntryData withButton = new EntryData();
        withButton.text = "one";
        withButton.buttonLabel = "Details";
        withButton.link = "http://portal.example/notice1";
        EntryData plain = new EntryData();
        plain.text = "two";
        // The second notice, which has no button, replaces the first. It must clear the button and
        // the stored link as well as the text.
        menu.showNotice(withButton);
        menu.showNotice(plain);
        TextEditor page = (TextEditor) Emulator.childOf(BaseApp.getCurrentScreen(), InputCommandHandler.class, null);
        assertEquals("two", page.getText());
        assertEquals(null, page.leftCommand);
        assertEquals("", MainMenuScreen.noticeLink);
    }
}
