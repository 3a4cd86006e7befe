/*
 * Keeps one root widget that fills the game canvas and switches screens by replacing its child at
 * slot 0. show runs onLeave on the outgoing screen and onEnter on the incoming one, or passes a
 * non-widget Displayable straight to the display. showWait and showConfirm replace a single
 * tracked dialog and attach it to the current screen, and closeDialog dismisses it. setInstance
 * must run before show or the dialog helpers, since they reach the root through the static
 * instance.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public class BaseApp extends Widget {
    protected final MIDlet midlet;
    /**
     * Fetched when the class loads, so the constructor can already read the canvas size.
     */
    protected static final GameCanvas engine = GameCanvas.getInstance();
    public static final Font smallFont = Font.getFont(0, 0, 8);
    public static final Font font;
    public static final Font textFont;
    private static BaseApp instance;
    private static MessageBox dialog;
    /** Name and version of the client, as the HTTP reports sign them ("name_version"). */
    public static final String appName = "MQH2009(Java)_beta1";
    public static final String appVersion = "40.00.00";

    public BaseApp(MIDlet midlet) {
        this.midlet = midlet;
        this.defaultWidth = engine.getWidth();
        this.defaultHeight = engine.getHeight();
        // The root covers the whole canvas, because every screen is drawn as its child.
        this.setSize(this.defaultWidth, this.defaultHeight);
        this.setFocused(true);
    }

    public static final void setInstance(BaseApp instance) {
        BaseApp.instance = instance;
    }

    public static final BaseApp getInstance() {
        return instance;
    }

    public final MIDlet getMidlet() {
        return this.midlet;
    }

    public final Display getDisplay() {
        return Display.getDisplay(this.midlet);
    }

    public final GameCanvas getEngine() {
        return engine;
    }

    public void start() {
        // The root is set as the canvas screen before the engine starts, so the first frame
        // already draws it.
        engine.setScreen(this);
        engine.start();
    }

    public void pause() {
        engine.pause();
    }

    public void destroy() {
        engine.stop();
    }

    public static final void show(Object screen) {
        Display display = getInstance().getDisplay();
        if (screen instanceof Widget) {
            Widget previous = getCurrentScreen();
            Widget next = (Widget) screen;
            // Showing the current screen again skips the swap and onEnter, but still makes the
            // canvas current.
            if (next != previous) {
                if (previous != null) {
                    previous.visible = false;
                }

                // The incoming screen stays hidden until onEnter has run, and only then becomes
                // visible.
                next.visible = false;
                // Slot 0 holds the current screen, and getCurrentScreen reads back this same slot.
                instance.setChild(next, 0);
                if (previous != null) {
                    previous.onLeave();
                }

                next.onEnter();
                next.visible = true;
            }

            // A widget screen is drawn only through the engine canvas, so the canvas is made
            // current again if another Displayable replaced it.
            Displayable current = display.getCurrent();
            if (current != engine) {
                display.setCurrent(engine);
            }
        } else if (screen instanceof Displayable) {
            display.setCurrent((Displayable) screen);
        }

        // A repaint is requested on every path, even when screen is neither a Widget nor a
        // Displayable and nothing else changes.
        GameCanvas.getInstance().requestRepaint();
        System.gc();
    }

    public static final Widget getCurrentScreen() {
        return instance != null ? instance.getChild(0) : null;
    }

    public static final MessageBox showWait(String message) {
        // Closing first keeps at most one tracked dialog, since the static field holds only one.
        closeDialog();
        if (message == null) {
            message = "\u8bf7\u7a0d\u5019...";
        }

        dialog = new MessageBox("\u63d0\u793a", null, null);
        // Unlike showConfirm, no button is created here.
        dialog.setButtons(null, null);
        dialog.createLabel(message);
        dialog.setParent(getCurrentScreen());
        return dialog;
    }

    public static final MessageBox showConfirm(String message) {
        closeDialog();
        if (message == null) {
            message = "\u8bf7\u7a0d\u5019...";
        }

        dialog = new MessageBox("\u63d0\u793a", null, null);
        RichTextItem cancelButton = new RichTextItem("\u53d6\u6d88");
        cancelButton.setOwner(new FinishAction());
        dialog.setButtons(null, cancelButton);
        dialog.createLabel(message);
        dialog.setParent(getCurrentScreen());
        return dialog;
    }

    public static final void closeDialog() {
        if (dialog != null) {
            dialog.dismiss();
            // Clearing the field makes isDialogShowing return false until the next dialog is made.
            dialog = null;
        }

    }

    public static final boolean isDialogShowing() {
        // A dialog that is still referenced but has lost its parent counts as not showing.
        return dialog != null && !dialog.isParentless();
    }

    /**
     * The tracked dialog while it is showing, else null.
     */
    public Widget getDialog() {
        return isDialogShowing() ? dialog : null;
    }

    static {
        // Static initializers run in source order, so smallFont is already set when both fonts are
        // pointed at it.
        font = smallFont;
        textFont = smallFont;
    }
}
