/*
 * Opens the hall's first ad link when fired; any press on it also counts as fire.
 */
package unnamed;

class ScreenLaunchItem extends RichTextItem {
    private final HallScreen screen;
    
    ScreenLaunchItem(final HallScreen screen, final String s) {
        super(s);
        this.screen = screen;
    }
    
    /**
     * Fire (game action 8) opens adLinks[0]; other keys go to the text item.
     */
    public boolean handleKey(final int keyCode, final int gameAction) {
        if (gameAction == 8) {
            MainApp.openWebPage(HallScreen.adLinks[0]);
            return true;
        }
        return super.handleKey(keyCode, gameAction);
    }
    
    public boolean handlePress(final int x, final int y) {
        this.handleKey(0, 8);
        return true;
    }
}
