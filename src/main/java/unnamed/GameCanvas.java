package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The one canvas every Widget screen is drawn on. Its thread ticks every 100 ms: the running
 * timers, then the root's layout, then a repaint when one was asked for. Keys and pointer events
 * are handed to the root widget. Ticks, input and painting take turns on one lock, so the widget
 * tree is only ever used by one thread at a time.
 */
public class GameCanvas extends Canvas implements Runnable {
    private static GameCanvas instance;
    private static final int TICK_MS = 100;
    private final Object lock = new Object();
    private Widget root;
    private Thread thread;
    private volatile boolean running;
    private volatile boolean repaintPending;
    /**
     * While true (a game table is shown) the number keys carry no game action, so each game reads
     * the digits itself (GameScreen takes 2 as down and 8 as up).
     */
    public boolean altKeyMode;
    public int state;

    private GameCanvas() {
        setFullScreenMode(true);
    }

    public static GameCanvas getInstance() {
        if (instance == null) {
            instance = new GameCanvas();
        }
        return instance;
    }

    public void setScreen(Widget root) {
        this.root = root;
    }

    public void start() {
        if (!running) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
        repaintPending = true;
    }

    public void pause() {
        running = false;
    }

    public void stop() {
        running = false;
        thread = null;
    }

    /**
     * Asks for a repaint; the flag is cleared when the next tick repaints.
     */
    public void requestRepaint() {
        repaintPending = true;
    }

    public void run() {
        Thread self = Thread.currentThread();
        long last = System.currentTimeMillis();
        while (running && thread == self) {
            long now = System.currentTimeMillis();
            synchronized (lock) {
                if (DelayedTimer.tickAll((int) (now - last))) {
                    repaintPending = true;
                }
                if (root != null) {
                    root.layout();
                }
            }
            last = now;
            if (repaintPending) {
                repaintPending = false;
                repaint();
            }
            long wait = TICK_MS - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(wait > 10 ? wait : 10);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        synchronized (lock) {
            if (root != null) {
                root.paint(g);
            }
        }
    }

    protected void showNotify() {
        repaintPending = true;
    }

    public boolean isLeftSoftKey(int keyCode) {
        return keyCode == -6 || keyCode == -21;
    }

    public boolean isRightSoftKey(int keyCode) {
        return keyCode == -7 || keyCode == -22;
    }

    protected void keyPressed(int keyCode) {
        int action = 0;
        if (!isLeftSoftKey(keyCode) && !isRightSoftKey(keyCode)
                && !(altKeyMode && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)) {
            try {
                action = getGameAction(keyCode);
            } catch (IllegalArgumentException e) {
            }
        }
        synchronized (lock) {
            if (root != null) {
                root.handleKey(keyCode, action);
            }
        }
        repaintPending = true;
    }

    protected void pointerPressed(int x, int y) {
        synchronized (lock) {
            if (root != null) {
                root.handlePress(x - root.getX(), y - root.getY());
            }
        }
        repaintPending = true;
    }

    protected void pointerDragged(int x, int y) {
        synchronized (lock) {
            if (root != null) {
                root.handleDrag(x - root.getX(), y - root.getY());
            }
        }
        repaintPending = true;
    }

    protected void pointerReleased(int x, int y) {
        synchronized (lock) {
            if (root != null) {
                root.handleRelease(x - root.getX(), y - root.getY());
            }
        }
        repaintPending = true;
    }
}
