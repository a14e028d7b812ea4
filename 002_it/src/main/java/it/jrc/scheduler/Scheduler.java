package it.jrc.scheduler;

import it.jrc.emmutils.FileComparator;
import it.jrc.emmutils.FileExtFilter;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A simple scheduler that can be set up by receiving tasks either from a queue
 * directory or externally, by use of the {@link #schedule} method.
 *
 */
public class Scheduler {

    /**
     * The number of jobs in queue
     */
    protected int nJobsinQ;
    private String queue;
    private Logger logger = LogManager.getLogger("it.jrc.scheduler");
    protected boolean bRunning;
    /**
     * Jobs past this queue position drop their in-memory content and are read back from the file.
     */
    private int cacheSize = 256;
    /**
     * The next job to be processed
     */
    protected Job nextJob = null;
    /**
     * The last job in the queue
     */
    protected Job lastJob = null;

    /**
     * Constructor. No queue directory is used.
     *
     */
    public Scheduler() {
        bRunning = true;
    }

    /**
     * Constructor. The provided file queue (and its direct subdirectories) is
     * scanned and every job is put in a scheduler list, ordered by date.
     * The directory is created if it does not exist.
     *
     * @param queueName directory name of queue
     */
    public Scheduler(String queueName) {
        queue = queueName;
        File queueDir = new File(queue);
        if (queueDir.exists()) {
            Vector<File> dirs = new Vector<>();
            dirs.add(queueDir);
            File[] allFiles = queueDir.listFiles();
            // Only direct subdirectories are scanned; deeper levels are skipped.
            for (int i = 0; i < allFiles.length; i++) {
                if (allFiles[i].isDirectory()) {
                    dirs.add(allFiles[i]);
                }
            }
            Vector<File> allJobs = new Vector<>();
            for (int d = 0; d < dirs.size(); d++) {
                File dir = dirs.get(d);
                File[] jobs = dir.listFiles(new FileExtFilter(".job.xml"));
                allJobs.addAll(Arrays.asList(jobs));
                logger.info("constructor: found " + jobs.length + " jobs in jobQ " + dir.getName());
            }
            logger.info("constructor: found " + allJobs.size() + " total jobs");
            File[] jobsTodo = new File[allJobs.size()];
            allJobs.copyInto(jobsTodo);
            // Jobs are ordered by file date across all directories, so older jobs run first.
            Arrays.sort(jobsTodo, new FileComparator("date"));
            for (int i = 0; i < jobsTodo.length; i++) {
                CachedJob job = new CachedJob(jobsTodo[i].getAbsolutePath());
                addJob(job);
            }
        } else {
            queueDir.mkdirs();
        }
        bRunning = true;
    }

    /**
     * Sets the cache size, that is the max number of queued jobs whose
     * contents are kept in memory; the default is 256. Larger numbers allow
     * faster running but use more memory. A value of 0 or less disables the limit.
     *
     * @param nCache the number of cached contents
     */
    public void setCacheSize(int nCache) {
        cacheSize = nCache;
    }

    /**
     * Gets the spool queue directory.
     *
     * @return the queue dir name
     */
    public String getQueueName() {
        return queue;
    }

    /**
     * Appends at the tail; not synchronized itself, so callers other than the constructor must
     * hold the lock.
     */
    private void addJob(Job newJob) {
        logger.info("adding job " + nJobsinQ + ": " + newJob.getId());
        if (nextJob == null) {
            nextJob = newJob;
            lastJob = nextJob;
        } else {
            lastJob.setNext(newJob);
            lastJob = newJob;
        }
        nJobsinQ++;
        // Example: with cacheSize 256, the 257th queued job keeps no content.
        if (cacheSize > 0 && nJobsinQ > cacheSize) {
            newJob.clearContent();
        }
    }

    /**
     * Starts processing jobs. Jobs are queued but no processing occurs before
     * this method is called. If the queue is stopped (that is after call to
     * {@link #stop}) the said method does not process pending jobs.
     * @return the number of pending jobs.
     */
    public synchronized int start() {
        bRunning = true;
        if (nJobsinQ > 0) {
            // Wakes waiting next() callers for jobs that were queued while stopped.
            notifyAll();
        }
        return nJobsinQ;
    }

    /**
     * Pushes a job in the scheduler queue. The job is processed immediately if
     * the queue is running (that is, {@link #start()} has been previously
     * called) and it has not been stopped.
     *
     * @param job the latest job
     * @return the number of spooled jobs after pushing the latest
     */
    public synchronized int schedule(Job job) {
        addJob(job);
        notifyAll();
        return nJobsinQ;
    }

    /**
     * Processes jobs. This method should be called in a loop by a number of
     * threads representing the processing channels of this job queue; it should
     * be called after {@link #start}
     *
     * @return the next pending job, blocking if there are none; null once stopped.
     */
    public synchronized Job next() {
        // A wait that is interrupted simply retries; only stop() or a new job ends the loop.
        while (nextJob == null && bRunning) {
            try {
                wait();
            } catch (InterruptedException ex) {
            }
        }
        if (bRunning) {
            // lastJob is left pointing at the dequeued job when the queue empties; this does no
            // harm because addJob tests nextJob first.
            Job currentJob = nextJob;
            nextJob = currentJob.getNext();
            nJobsinQ--;
            return currentJob;
        }
        // Once stopped, null is returned even if jobs remain, and they stay queued for a later
        // start().
        return null;
    }

    /**
     * Gets the number of jobs in queue.
     *
     * @return the number of jobs
     */
    public int qsize() {
        return nJobsinQ;
    }

    /**
     * Checks if a job having this name exists.
     *
     * @param name
     * @return true if a job with this name exists.
     */
    public boolean hasJob(String name) {
        // Read without the lock, so the result can be stale while other threads schedule or take
        // jobs.
        Job job = nextJob;
        while (job != null && !job.id.equals(name)) {
            job = job.getNext();
        }
        return job != null;
    }

    /**
     * Signals this queue that it must stop processing. Queue item are not
     * processed until a call to {@link #start}
     */
    public void stop() {
        // The flag is set outside the lock; notifyAll under the lock wakes blocked next() callers
        // so they see it.
        bRunning = false;
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Stops the scheduler of stdQ incoming elements. No more queries are
     * processed.
     */
    public void destroy() {
        bRunning = false;
        synchronized (this) {
            notifyAll();
        }
    }

}
