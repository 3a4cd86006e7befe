package unnamed;

import java.util.Vector;

/**
 * Counts down a number of ticks, one every interval, and tells its owner of each tick with
 * dispatchEvent(this, this). Running timers are kept in one list that the canvas ticks, so a timer
 * fires whether or not it is added to a parent; leaving a game table empties the list. It draws
 * only its children, and only when made visible.
 */
public class DelayedTimer extends Widget {
    private static final Vector running = new Vector();
    private int interval;
    private int remaining;
    private int elapsed;
    private int sinceStart;
    private int warnAfter = -1;
    boolean warned;
    private Widget target;

    public DelayedTimer() {
        this.visible = false;
        this.enabled = false;
    }

    public void startTimer(int interval, int count) {
        startTimerWithDelay(interval, count, -1);
    }

    /**
     * From warnAfter ms after the start (-1 never) the last ticks are near: the device vibrates
     * once, when vibration is switched on.
     */
    public void startTimerWithDelay(int interval, int count, int warnAfter) {
        this.interval = interval;
        this.remaining = count;
        this.warnAfter = warnAfter;
        this.elapsed = 0;
        this.sinceStart = 0;
        this.warned = false;
        if (!running.contains(this)) {
            running.addElement(this);
        }
    }

    public int getRemaining() {
        return remaining;
    }

    /**
     * The timer is added to the target and removed from it after its last tick.
     */
    public void setTarget(Widget target) {
        this.target = target;
        target.addChild(this);
    }

    public void detach() {
        running.removeElement(this);
        if (target != null) {
            target.removeChild(this);
        }
    }

    private boolean tick(int ms) {
        boolean fired = false;
        elapsed += ms;
        sinceStart += ms;
        if (warnAfter >= 0 && !warned && sinceStart >= warnAfter) {
            warned = true;
            if (Config.vibrate) {
                BaseApp.getInstance().getDisplay().vibrate(200);
            }
        }
        while (remaining > 0 && elapsed >= interval && running.contains(this)) {
            elapsed -= interval;
            remaining--;
            fired = true;
            if (remaining == 0) {
                running.removeElement(this);
            }
            if (owner != null) {
                owner.dispatchEvent(this, this);
            }
            if (remaining == 0 && target != null) {
                target.removeChild(this);
            }
        }
        return fired;
    }

    /**
     * Stops every running timer, as the screen that started them is left.
     */
    public static void stopAll() {
        running.removeAllElements();
    }

    /**
     * Advances every running timer by ms; true when any of them fired.
     */
    public static boolean tickAll(int ms) {
        boolean fired = false;
        DelayedTimer[] timers = new DelayedTimer[running.size()];
        running.copyInto(timers);
        for (int i = 0; i < timers.length; i++) {
            if (running.contains(timers[i]) && timers[i].tick(ms)) {
                fired = true;
            }
        }
        return fired;
    }
}
