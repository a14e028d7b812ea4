package it.jrc.scheduler;

/**
 * A simple bounded blocking queue.
 *
 */
public class SimpleQ {

    /**
     * The capacity is fixed at 10; put blocks when it is full.
     */
    private int maxQSize = 10;
    private int qHead = 0;
    private int qTail = 0;
    private int qSize = 0;
    private Object[] q = null;
    /**
     * The running state
     */
    protected boolean bRunning;

    /**
     * Constructor.
     */
    public SimpleQ() {
        q = new Object[maxQSize];
        bRunning = true;
    }

    /**
     * Adds an element, blocking while the queue is full.
     *
     * @param item the new element
     */
    public synchronized void put(Object item) {
        while (qSize == maxQSize && bRunning) {
            try {
                wait();
            } catch (InterruptedException ex) {
            }
        }
        // After destroy, put drops the item without telling the caller.
        if (bRunning) {
            // qHead is the write index and qTail the read index, both wrapping at maxQSize; qSize
            // tells a full ring from an empty one when the two are equal.
            q[qHead++] = item;
            if (qHead == maxQSize) {
                qHead = 0;
            }
            qSize++;
            // Wakes both kinds of waiter, since producers and consumers share the one monitor.
            notifyAll();
        }
    }

    /**
     * Retrieves the next element.
     *
     * @return the next element or null if this object has been destroyed.
     */
    public synchronized Object next() {
        while (qSize == 0 && bRunning) {
            try {
                wait();
            } catch (InterruptedException ex) {
            }
        }
        // After destroy, items still queued are never returned.
        if (bRunning) {
            Object object = q[qTail++];
            if (qTail == maxQSize) {
                qTail = 0;
            }
            qSize--;
            notifyAll();
            return object;
        }
        return null;
    }

    /**
     * Signals this object that it should not process any further.
     */
    public void destroy() {
        bRunning = false;
        synchronized (this) {
            notifyAll();
        }
    }
}
