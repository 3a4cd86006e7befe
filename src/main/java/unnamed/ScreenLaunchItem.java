package unnamed;

/**
 * Fire, or any press, opens the first ad link. The screen field is not used.
 */
class ScreenLaunchItem extends RichTextItem {
    private final HallScreen screen;
    
    ScreenLaunchItem(final HallScreen screen, final String s) {
        super(s);
        this.screen = screen;
    }
    
    public boolean handleKey(final int n, final int n2) {
        if (n2 == 8) {
            MainApp.openWebPage(HallScreen.adLinks[0]);
            return true;
        }
        return super.handleKey(n, n2);
    }
    
    public boolean handlePress(final int n, final int n2) {
        this.handleKey(0, 8);
        return true;
    }
}
