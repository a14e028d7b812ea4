package it.jrc.scheduler;

/**
 * An enhanced scheduler allowing for parallel tasks.
 *
 */
public class MultiTaskingScheduler extends Scheduler {

    /**
     * A single job is handed to nParallelTasks callers before the next one is dequeued.
     */
    private int nParallelTasks;
    private int nLock;
    private Job currentJob;

    /**
     * Constructor.
     *
     * @param queue name of job queue (a directory).
     * @param nParallelTasks
     */
    public MultiTaskingScheduler(String queue, int nParallelTasks) {
        super(queue);
        this.nParallelTasks = nParallelTasks;
        // Starting at the full count lets the first next() call take a job straight away.
        nLock = nParallelTasks;
        currentJob = null;
    }

    /**
     * Returns the current job until all parallel tasks have signalled
     * {@link #done}; only then the next job is taken from the queue.
     */
    @Override
    public synchronized Job next() {
        while (nLock == nParallelTasks && nextJob == null && bRunning) {
            try {
                wait();
            } catch (InterruptedException ex) {
            }
        }
        if (bRunning) {
            // A new job is taken only after done() has been called nParallelTasks times; until
            // then every caller gets currentJob back.
            if (nLock == nParallelTasks) {
                currentJob = nextJob;
                nextJob = currentJob.getNext();
                nJobsinQ--;
                nLock = 0;
                return currentJob;
            } else {
                return currentJob;
            }
        }
        return null;
    }

    /** Signals that a concurrent task is complete.
     * @return the lock count before it was increased.
     */
    public synchronized int done() {
        // Not bounded: extra done() calls push nLock past nParallelTasks, and after that the
        // equality test never lets a new job be taken.
        return nLock++;
    }
}
