package it.jrc.scheduler;

/** A simple linked list of elements (to be subclassed).
 */
public class Job {

    /**
     * Singly linked: the scheduler chains jobs through next to form its queue.
     */
    private Job next;
    protected String id;
    protected String content;

    /** Constructor.
     * @param id
     */
    public Job(String id) {
        this.id = id;
        next = null;
        content = null;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    
    
    /** Attaches the next job to this job.
     * @param job
     */
    public void setNext(Job job) {
        next = job;
    }

    /**
     * Drops the content of this object (if present) in order to
     * save memory for big tasks.
     */
    public void clearContent() {
        content = null;
    }

    /**
     * Gets the next element in this list.
     * @return the next job
     */
    public Job getNext() {
        return next;
    }

}
