package unnamed;

import java.util.Vector;

/**
 * One of HttpCommunicator's worker threads: takes the head of the queue and runs it, until the
 * communicator stops running.
 */
class QueueWorker extends Thread {
    private final HttpCommunicator communicator;
    /** Set by cancelAll to abort the current download; cleared before each request. */
    public boolean cancelled = false;

    QueueWorker(HttpCommunicator communicator) {
        this.communicator = communicator;
    }

    public void run() {
        while (HttpCommunicator.isRunning(this.communicator)) {
            HttpRequest request = null;
            int[] lock = HttpCommunicator.getLock(this.communicator);
            synchronized (lock) {
                Vector queue = HttpCommunicator.getQueue(this.communicator);
                if (queue.isEmpty()) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                request = (HttpRequest) queue.elementAt(0);
                queue.removeElementAt(0);
                if (request.getPriority() == 5) {
                    HttpCommunicator.decrementPriority(this.communicator);
                }
            }
            this.cancelled = false;
            HttpCommunicator.executeRequest(this.communicator, request, this, false);
        }
    }
}
