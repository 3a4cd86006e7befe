/*
 * Closes the application from an exit prompt, first asking the platform to open a URL when the
 * open command was chosen.
 */
package unnamed;

import client.AppMIDlet;

final class UrlActionPanel extends Widget {
    private final RichTextItem openCommand;
    private final String url;
    private final RichTextItem exitCommand;
    
    UrlActionPanel(final RichTextItem openCommand, final String url, final RichTextItem exitCommand) {
        this.openCommand = openCommand;
        this.url = url;
        this.exitCommand = exitCommand;
    }
    
    /**
     * The open command passes the URL to the MIDlet's platformRequest, ignores any exception, and
     * exits either way; the exit command just exits. Other events are not handled.
     */
    public boolean dispatchEvent(final Object event, final Widget source) {
        if (event == this.openCommand) {
            try {
                MainApp.getGameApp().getMidlet().platformRequest(this.url);
            }
            catch (Exception ex) {}
            ((AppMIDlet)MainApp.getInstance().getMidlet()).exit();
            return true;
        }
        if (event == this.exitCommand) {
            ((AppMIDlet)MainApp.getInstance().getMidlet()).exit();
            return true;
        }
        return false;
    }
}
