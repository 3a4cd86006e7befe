package unnamed;

/**
 * Text view of the notice page. Its left command, the notice's button, opens the notice's link;
 * Back returns to the main menu set with setMenu. It takes the keys itself, because the page it
 * sits on has no commands of its own.
 */
class InputCommandHandler extends TextEditor {
    private final MainMenuScreen screen;

    InputCommandHandler(final MainMenuScreen screen) {
        this.screen = screen;
        this.enabled = true;
    }

    public boolean dispatchEvent(final Object source, final Widget sender) {
        if (super.dispatchEvent(source, sender)) {
            return true;
        }
        if (source != null && source == MainMenuScreen.getNoticeButton(this.screen)) {
            MainApp.openWebPage(MainMenuScreen.noticeLink);
            return true;
        }
        return false;
    }
}
