package unnamed;

/**
 * The achievement grid of TaskScreen. The focused cell gets the selection badge over it and its
 * tip below the grid.
 */
public class TaskGrid extends CardGrid {
    private final TaskScreen screen;

    public TaskGrid(final TaskScreen screen) {
        this.screen = screen;
    }

    /**
     * Int data 0 of a cell is the progress index TaskScreen.showTip expects.
     */
    public void onFocusChanged(final Widget oldFocus, final Widget newFocus) {
        super.onFocusChanged(oldFocus, newFocus);
        if (newFocus == null) {
            return;
        }
        final AnimatedSprite badge = TaskScreen.getSelectionBadge(this.screen);
        if (badge != null) {
            // Only a marker: a tap must reach the cell below it.
            badge.enabled = false;
            badge.setPosition(newFocus.getX() + (newFocus.getWidth() - badge.getWidth()) / 2, newFocus.getY() + (newFocus.getHeight() - badge.getHeight()) / 2);
        }
        TaskScreen.showTipAt(this.screen, newFocus.getIntData(0));
    }
}
