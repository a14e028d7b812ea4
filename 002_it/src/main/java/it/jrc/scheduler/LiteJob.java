package it.jrc.scheduler;

/**
 * A simple to-be-postponed query.
 * This one holds just the URL.
 *
 */
public class LiteJob extends Job {

    /**
     * Holds the query URL only; content is never set, so nothing is kept on disk for this job.
     */
    private String rssUrl;

    /**
     * Constructor.
     *
     * @param name a name for the job
     * @param url the query string of the rss
     */
    public LiteJob(String name, String url) {
        super(name);
        rssUrl = url;
    }

    /** Gets the query URL, that is the whole http query.
     * @return the rssUrl
     */
    public String getUrl() {
        return rssUrl;
    }

}
