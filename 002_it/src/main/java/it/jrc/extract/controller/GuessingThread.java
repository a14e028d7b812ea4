/*
 * A worker loop takes jobs from the shared Scheduler, parses each job as RSS, runs guessing over
 * its items with a VariantGuess borrowed from the pool, sends the feed to the Dispatcher and then
 * deletes the job. Parse and send failures mark the job failed. A guessing failure only dumps the
 * feed with a short stack summary to the errors directory, and the feed is forwarded anyway.
 * Shutdown goes through end(), which clears the running flag that run and guessing check between
 * steps. The controller also builds unstarted instances just to call guessing.
 */
package it.jrc.extract.controller;

import it.jrc.dispatcher.Dispatcher;
import it.jrc.extract.service.VariantException;
import it.jrc.extract.service.VariantGuess;
import it.jrc.rss.RSS;
import it.jrc.rss.RSSItem;
import it.jrc.rss.RSSParser;
import it.jrc.rss.SimpleElement;
import it.jrc.scheduler.CachedJob;
import it.jrc.scheduler.Scheduler;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class GuessingThread extends Thread {
    private static final Logger LOGGER = LogManager.getLogger(GuessingThread.class);
    /**
     * Volatile so that a flag cleared by end() on another thread is seen by the loop and by
     * guessing without extra synchronisation.
     */
    private volatile boolean _running = true;
    private Scheduler _scheduler;
    private Dispatcher _dispatcher;
    /**
     * Each thread gets its own parser instance, which is reused for all of its jobs.
     */
    private RSSParser _rssparser;
    private String _errorspath;

    public GuessingThread(final String name, final Scheduler scheduler, final Dispatcher dispatcher, final String errorspath) {
        super(name);
        this._scheduler = scheduler;
        this._dispatcher = dispatcher;
        this._rssparser = new RSSParser();
        this._errorspath = errorspath;
    }

    /**
     * Clears the running flag and interrupts only a thread that is parked, for example inside the
     * scheduler's next(). A busy thread sees the flag at its next check instead.
     */
    public void end() {
        LOGGER.info("receives end()");
        this._running = false;
        // wake the thread if it is waiting
        if (this.getState() == Thread.State.WAITING || this.getState() == Thread.State.TIMED_WAITING) {
            LOGGER.info("receives interrupt");
            this.interrupt();
        }
    }

    @Override
    public void run() {
        LOGGER.debug("receives run()");
        // the job can be null, it works like an heartbeat
        while (this._running) {
            final CachedJob job = (CachedJob) this._scheduler.next();
            // The flag is checked again because a job may arrive after end() was called; such a
            // job is skipped.
            if (this._running && job != null) {
                LOGGER.debug("run gets job [{}]", job.getId());
                RSS rss = null;
                try {
                    // a parse failure is rethrown and makes the job fail
                    try {
                        Reader r = null;
                        try {
                            r = job.getReader();
                            // The reader is closed in every case, even when parsing throws.
                            rss = this._rssparser.parse(r);
                        } finally {
                            if (r != null) {
                                r.close();
                            }
                        }
                        LOGGER.debug("the job is an rss of #[{}] items", rss.getItems().size());
                    } catch (final Exception ex) {
                        throw new Exception("the job is not a valid rss", ex);
                    }
                    // guessing -----------------------------------------------------------
                    try {
                        // evidence is false here, while the form test path passes true.
                        this.guessing(rss, false);
                    } catch (final Throwable th) {
                        // a guessing failure does not fail the job: a warning is logged,
                        // the content is dumped and the rss is still sent on
                        LOGGER.warn("cannot feed job [" + job.getId() + "] to guessing", th);
                        this.dump(job.getId(), rss, th);
                    }
                    // send to dispatcher -------------------------------------------------
                    if (this._running) {
                        // send the rss to the dispatcher
                        try {
                            this._dispatcher.send(rss);
                            // The job is deleted only after the dispatcher accepted the feed, so a
                            // failed send leaves the job to be marked failed.
                            job.delete();
                            LOGGER.debug("job [" + job.getId() + "] done");
                        } catch (final Exception ex) { // a send failure makes the job fail
                            throw new Exception("cannot send the rss to the next dispatcher", ex);
                        }
                    }
                } catch (final Throwable th) {
                    LOGGER.error("cannot process job [" + job.getId() + "]", th);
                    // Any failure in the steps above lands here.
                    job.fail();
                }
            }
        }
        // a job taken while stopping is neither deleted nor failed
        LOGGER.debug("run() done");
    }

    /**
     * Borrows pool capacity, picks the VariantGuess for the feed language and applies it to each
     * item in order. If acquire returns false, nothing is processed and the method returns
     * normally. The release in finally runs only after a successful acquire, including when the
     * loop returns early on shutdown and leaves later items unguessed.
     */
    protected void guessing(final RSS rss, final boolean evidence) throws VariantException {
        LOGGER.debug("receives guessing on feed [{}] in language[{}]", rss.getGuid(), rss.getLanguage());
        boolean ap = false;
        try {
            ap = VariantGuessPool.getInstance().acquire();
            if (ap) {
                final VariantGuess vg = VariantGuessPool.getInstance().getVariantGuessFor(rss.getLanguage());
                for (final RSSItem rssi : rss.getItems()) {
                    if (this._running) {
                        LOGGER.debug("receives guessing on item [{}]", rssi.getGuid());
                        vg.process(rssi, evidence);
                    } else {
                        // stop here when shutting down
                        return;
                    }
                }
            }
        } finally {
            if (ap) {
                VariantGuessPool.getInstance().release();
            }
        }
    }

    private void dump(final String id, final RSS rss, final Throwable ex) {
        // The file name is the last path segment of the job id after a slash or backslash, so
        // "q/a/job42.xml" gives "job42.xml"; with no separator, lastIndexOf gives -1 and the whole
        // id is used.
        final String filename = id.substring(Math.max(id.lastIndexOf('/'), id.lastIndexOf('\\')) + 1);
        final StringBuilder sb = new StringBuilder();
        sb.append(ex.getMessage());
        sb.append("; ");
        // get at most first three elements
        StackTraceElement[] aste = ex.getStackTrace();
        for (int i = 0; i < Math.min(3, aste.length); i++) {
            sb.append(aste[i].toString());
            sb.append("; ");
        }
        if (ex.getCause() != null) {
            sb.append("caused by ");
            aste = ex.getCause().getStackTrace();
            for (int i = 0; i < Math.min(3, aste.length); i++) {
                sb.append(aste[i].toString());
                sb.append("; ");
            }
        }
        // The throwable element is added only for the dump and removed afterwards, so the feed
        // sent to the dispatcher does not carry it.
        final SimpleElement se = new SimpleElement("throwable", sb.toString());
        rss.addElement(se);
        // emit to dump file, if it fails a warning is logged
        try {
            BufferedWriter bw = null;
            try {
                // overwrite any old text dump
                bw = new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(
                        new File(this._errorspath, filename)), 24 * 1024), "UTF-8"));
                rss.toXML(bw);
            } finally {
                bw.close();
            }
        } catch (final Throwable th) {
            // A dump that cannot be written is only logged, so run still goes on to send the feed.
            LOGGER.warn("while dump [" + new File(this._errorspath, filename).getAbsolutePath() + "] got [" + th.getMessage()
                    + "]", th);
        }
        // remove se
        rss.removeElement(se);
    }

}
