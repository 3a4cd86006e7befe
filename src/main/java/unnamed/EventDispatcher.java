/*
 * Keeps one lazily created dispatcher that owns a ResourceDownloader built with itself and a list
 * of Widget listeners. When that downloader calls back through dispatchEvent, the dispatcher shuts
 * down and forwards the call to each listener.
 */
package unnamed;

import java.util.Vector;

public class EventDispatcher extends Widget {
    private static EventDispatcher instance;
    public ResourceDownloader downloader = new ResourceDownloader(this);
    public Vector listeners = new Vector();
    public static boolean destroyed = false;

    private EventDispatcher() {
    }

    public static EventDispatcher getInstance() {
        // Once destroyed is set no new dispatcher is made, but one already created is still
        // returned, because instance is never cleared.
        if (instance == null && !destroyed) {
            instance = new EventDispatcher();
        }
        return instance;
    }

    /**
     * Only the dispatcher's own downloader triggers teardown. Listeners are notified once and
     * the list is dropped. Returns true only in that case.
     */
    public boolean dispatchEvent(Object obj, Widget widget) {
        if (obj == this.downloader) {
            destroyed = true;
            this.downloader = null;
            if (this.listeners != null) {
                if (!this.listeners.isEmpty()) {
                    for (int i = 0; i < this.listeners.size(); i++) {
                        ((Widget) this.listeners.elementAt(i)).dispatchEvent(instance, widget);
                    }
                }
                this.listeners.removeAllElements();
                this.listeners = null;
            }
            return true;
        }
        return false;
    }
}
