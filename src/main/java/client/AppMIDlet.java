/*
 * MIDlet entry point that installs a MainApp as the shared BaseApp instance in its constructor and
 * forwards the start, pause and destroy lifecycle calls to that instance. On start it keeps any
 * screen that is already shown and only otherwise shows the app's engine.
 */
package client;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BaseApp;
import unnamed.MainApp;

public class AppMIDlet extends MIDlet {
    public AppMIDlet() {
        BaseApp.setInstance(new MainApp(this));
    }

    protected void startApp() {
        BaseApp.getInstance().start();
        Display display = Display.getDisplay(this);
        if (display.getCurrent() != null) {
            display.setCurrent(display.getCurrent());
        } else {
            display.setCurrent(BaseApp.getInstance().getEngine());
        }
    }

    protected void pauseApp() {
        BaseApp.getInstance().pause();
    }

    protected void destroyApp(boolean unconditional) {
        BaseApp.getInstance().destroy();
    }

    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
