/*
 * Widget that answers any dispatched event by removing one given dialog and one timer from a
 * GameScreen, then returns true to mark the event handled.
 */
package unnamed;

class CommandListener2 extends Widget {
    private final GameScreen game;
    private final FramePanel dialog;
    private final DelayedTimer timer;

    CommandListener2(GameScreen game, FramePanel dialog, DelayedTimer timer) {
        this.game = game;
        this.dialog = dialog;
        this.timer = timer;
    }

    public boolean dispatchEvent(Object event, Widget source) {
        this.game.removeChild(this.dialog);
        this.game.removeChild(this.timer);
        return true;
    }
}
