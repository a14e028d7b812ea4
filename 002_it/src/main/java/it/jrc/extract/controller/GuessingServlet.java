/*
 * Runs the guessing service inside a servlet container. init reads its paths and thread count from
 * init parameters, builds a Dispatcher of output queues and a Scheduler over the job directory,
 * initialises the VariantGuessPool, starts threadNum GuessingThreads and only then starts the
 * scheduler. A POST with a non-empty id saves its xml as a job in the queue directory, and a
 * worker thread later takes it from the scheduler, guesses, and sends it to the dispatcher. Every
 * other GET or POST is handed to GuessingController, and NestedServletException is turned into
 * sendError. destroy tears these down in reverse and is also called when init fails partway.
 */
package it.jrc.extract.controller;

import it.jrc.dispatcher.Dispatcher;
import it.jrc.dispatcher.QAlert;
import it.jrc.scheduler.CachedJob;
import it.jrc.scheduler.Scheduler;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class GuessingServlet extends HttpServlet {

    private static final Logger LOGGER = LogManager.getLogger(GuessingServlet.class);
    private Scheduler _scheduler;
    private Dispatcher _dispatcher;
    /**
     * Absolute job directory with a trailing slash; it is shared by the Scheduler and by the job
     * id check in isInJobQueue.
     */
    private String _jobqueue = null;
    /**
     * Every worker thread started by init, kept so destroy can end and join each one.
     */
    private List<GuessingThread> _threadpool;

    private static final long serialVersionUID = 1L;

    /*
     * -jobQ path : path to the job queue, default "/jobs/"
     * -qDef path : path to the queues definition file, default "/queues.xml"
     * -Qs path : path to the Qs, default "/Qs/"
     * -threadNum number : number of guessing threads to start, default 0
     * -errorsPath path : path for error dumps, mandatory, created if missing
     * -resourcesPath path : path to the resources, mandatory, created if missing
     */

    @Override
    public void init(final ServletConfig sercon) throws ServletException {
        super.init(sercon);
        final long timestamp = System.currentTimeMillis();
        LOGGER.info("receives init() " + this + " " + this.getClass() + " at "
                + (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)).format(timestamp));
        try {
            // The list is created first so that destroy, which init calls on any failure, can
            // iterate it even if a later step throws.
            this._threadpool = new ArrayList<GuessingThread>();
            this._jobqueue = GuessingServlet.getServletInitParameterPath(sercon, "jobQ", 'd', "/jobs/", false);
            final String queuesdefinition = GuessingServlet.getServletInitParameterPath(sercon, "qDef", 'f', "/queues.xml",
                    false);
            // With the default of 0 no worker thread is started here, so jobs posted to this
            // servlet are queued but not consumed by threads it owns.
            final int threadnum = GuessingServlet.getServletInitParameterInteger(sercon, "threadNum", 0);
            final String dispatcherqueues = GuessingServlet.getServletInitParameterPath(sercon, "Qs", 'd', "/Qs/", false);
            // A null default makes these two parameters mandatory, and create=true makes their
            // directories if missing.
            final String errorspath = GuessingServlet.getServletInitParameterPath(sercon, "errorsPath", 'd', null, true);
            final String resourcespath = GuessingServlet.getServletInitParameterPath(sercon, "resourcesPath", 'd', null, true);
            // start dispatcher
            this._dispatcher = new Dispatcher();
            // Registers a callback that logs queue sizes at debug level.
            this._dispatcher.setQAlert(5000, new QAlert() {
                @Override
                public void qSize(final String qname, final int size) {
                    GuessingServlet.LOGGER.debug("queue [{}] now contains [{}] items", qname, size);
                }
            });
            try {
                // Any queue setup failure is rethrown with both paths in the message so
                // configuration errors are visible in the container log.
                this._dispatcher.initQs(queuesdefinition, dispatcherqueues);
            } catch (final Exception ex) {
                throw new ServletException("while Dispatcher does initQs(" + queuesdefinition + "," + dispatcherqueues
                        + ") got [" + ex.getClass() + ": " + ex.getMessage() + "]", ex);
            }
            this._scheduler = new Scheduler(this._jobqueue);
            // init VariantGuess pool
            VariantGuessPool.getInstance();
            // The pool must be initialised with the resources before any worker thread can call
            // guessing.
            VariantGuessPool.getInstance().init(resourcespath);
            // Each worker shares the same scheduler and dispatcher and is named "entgue-t0",
            // "entgue-t1" and so on.
            for (int i = 0; i < threadnum; i++) {
                // start the guessing thread
                final GuessingThread gt = new GuessingThread("entgue-t" + i, this._scheduler, this._dispatcher, errorspath);
                gt.start();
                this._threadpool.add(gt);
                LOGGER.info("thread [{}] started", gt.getName());
            }
            // start the scheduler after the threads are up
            this._scheduler.start();
            LOGGER.info("init() done");
        } catch (final ServletException sex) {
            LOGGER.error("cannot init()", sex);
            // destroy releases whatever was acquired so far; every step there checks for null or
            // tolerates errors, so a partial init can be torn down.
            this.destroy(); // release acquired resources
            throw sex;
        } catch (final Throwable th) {
            LOGGER.error("cannot init()", th);
            this.destroy(); // release acquired resources
            // ServletException is rethrown as it is; any other Throwable, including a
            // NumberFormatException from threadNum, is wrapped.
            throw new ServletException("cannot init()", th);
        }
    }

    @Override
    public void destroy() {
        LOGGER.info("receives destroy()");
        LOGGER.info("proper shutdown is completed when 'shutdown completed' is logged");
        // Raises the priority of the container thread that runs the shutdown.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        // The job source is stopped before its consumers, and each reference is cleared after
        // destroy.
        if (this._scheduler != null) {
            this._scheduler.destroy();
            this._scheduler = null;
        }
        if (this._dispatcher != null) {
            this._dispatcher.destroy();
            this._dispatcher = null;
        }
        // All threads are told to end first and joined afterwards, so they wind down in parallel
        // instead of one after another.
        for (final GuessingThread t : this._threadpool) {
            t.end();
        }
        for (final GuessingThread t : this._threadpool) {
            try {
                if (t != null) {
                    t.join();
                }
            } catch (final InterruptedException iex) {
                LOGGER.warn("while destroy() joins thread [" + t + "] got [" + iex.getMessage() + "]", iex);
            }
            LOGGER.info("thread [" + t + "] end");
        }
        this._threadpool = null;
        // term VariantGuess pool
        try {
            // A failure in the pool term is only logged, so shutdown still reaches its completion
            // message.
            VariantGuessPool.getInstance().term();
        } catch (final Exception ex) {
            LOGGER.warn("cannot term() [VariantPool]", ex);
        }
        LOGGER.info("shutdown completed");
        LOGGER.info("destroy() done");
    }

    @Override
    public void doGet(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
        // GET never submits jobs; it always goes to the controller.
        this.doProcess(req, res);
    }

    @Override
    public void doPost(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
        // A non-empty id marks a job submission; without it the POST is treated like any other
        // controller request, such as a form upload.
        final String sid = req.getParameter("id");
        if (sid != null && !sid.equals("")) {
            LOGGER.debug("receives job with sid [{}]", sid);
            // Rejects ids that would resolve outside the job directory before any file is created
            // from them.
            if (!this.isInJobQueue(sid)) {
                res.sendError(HttpServletResponse.SC_BAD_REQUEST, "the id parameter is not a valid job id");
                return;
            }
            final String sxml = req.getParameter("xml");
            final CachedJob job = CachedJob.makeJob(this._jobqueue, sid, sxml);
            this._scheduler.schedule(job);
            // The reply is an empty 200 sent as soon as the job is scheduled; processing happens
            // later on a worker thread.
            res.setStatus(HttpServletResponse.SC_OK);
        } else {
            this.doProcess(req, res);
        }
    }

    private void doProcess(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
        try {
            GuessingController.handleRequest(req, res);
        } catch (final NestedServletException nsex) {
            LOGGER.error("cannot handleRequest", nsex);
            // The status code chosen by the controller, such as 400 or 500, is sent together with
            // the exception message.
            res.sendError(nsex.getStatusCode(), nsex.getMessage());
        } catch (final Throwable th) {
            LOGGER.error("cannot handleRequest", th);
            // Checked types the servlet may throw are rethrown unchanged; anything else is wrapped
            // in a ServletException.
            if (th instanceof ServletException) {
                throw (ServletException) th;
            } else if (th instanceof IOException) {
                throw (IOException) th;
            }
            throw new ServletException("cannot handleRequest", th);
        }
    }

    /**
     * Both paths are canonicalised so "..", "." and links are resolved before comparison. For
     * example, with base /srv/jobs, id "a/b" gives /srv/jobs/a/b and is accepted, "../x" gives
     * /srv/x and is rejected, and "." equals the base and is rejected. Path.startsWith compares
     * whole name elements, so /srv/jobs2 does not count as inside /srv/jobs.
     */
    private boolean isInJobQueue(final String sid) throws IOException {
        final File base = new File(this._jobqueue).getCanonicalFile();
        final File target = new File(this._jobqueue, sid).getCanonicalFile();
        return !target.equals(base) && target.toPath().startsWith(base.toPath());
    }

    private static void assurePath(final File dir) throws IOException {
        if (!dir.exists()) {
            // If mkdirs fails, the isDirectory check still accepts a directory that appeared in
            // the meantime.
            if (!dir.mkdirs() && !dir.isDirectory()) {
                throw new IOException("file mkdirs of [" + dir.getAbsolutePath() + "] failed");
            }
            LOGGER.debug("created path [{}]", dir.getAbsolutePath());
        }
    }

    /**
     * An empty value counts as missing; a null default makes the parameter mandatory.
     */
    private static String getServletInitParameterString(final ServletConfig sercon, final String parametername,
            final String defaultvalue) throws ServletException {
        String result = sercon.getInitParameter(parametername);
        if (result == null || result.equals("")) {
            if (defaultvalue == null) {
                throw new ServletException("servlet init parameter [" + parametername + "] is mandatory");
            }
            result = defaultvalue;
        }
        LOGGER.info("servlet init parameter [{}] is [{}]", parametername, result);
        return result;
    }

    /**
     * reads a path init parameter; a path starting with a double backslash (windows network path) or with a drive
     * letter is taken as absolute, any other path is resolved against the servlet context
     *
     * @param sercon
     *            the servlet config
     * @param parametername
     *            the init parameter name
     * @param parametertype
     *            the effective type either 'f' file or 'd' directory: if 'd' ensure a trailing slash will be
     *            returned
     * @param defaultvalue
     *            if the parameter is not present, this is the value if specified; if not specified an exception is
     *            raised
     * @param create
     *            create the path
     * @return the effective absolute path
     */
    private static String getServletInitParameterPath(final ServletConfig sercon, final String parametername,
            final char parametertype, final String defaultvalue, final boolean create) throws ServletException {
        String result = sercon.getInitParameter(parametername);
        if (result == null || result.equals("")) {
            if (defaultvalue == null) {
                throw new ServletException("servlet init parameter [" + parametername + "] is mandatory");
            }
            result = defaultvalue;
        }
        // test if it is relative, local or absolute network path
        if (!result.matches("(\\\\\\\\|[a-zA-Z]:(\\\\|/)).*")) {
            result = sercon.getServletContext().getRealPath(result);
        }
        // Backslashes become slashes, so a directory value "C:\data" comes back as "C:/data/".
        result = result.replace('\\', '/');
        if (parametertype == 'd' && !result.endsWith("/")) {
            result = result.concat("/");
        }
        LOGGER.info("servlet init parameter [{}] is [{}]", parametername, result);
        // create the path
        if (create) {
            final File f = new File(result);
            try {
                GuessingServlet.assurePath(f);
            } catch (final IOException ioex) {
                throw new ServletException(ioex.getMessage(), ioex);
            }
        }
        return result;
    }

    private static int getServletInitParameterInteger(final ServletConfig sercon, final String parametername,
            final int defaultvalue) throws ServletException {
        // An empty value counts as missing; a default of -1 makes the parameter mandatory, and a
        // non-numeric value throws NumberFormatException.
        final String sresult = sercon.getInitParameter(parametername);
        int result = 0;
        if (sresult != null && !sresult.equals("")) {
            result = Integer.parseInt(sresult);
        } else {
            if (defaultvalue == -1) {
                throw new ServletException("servlet init parameter [" + parametername + "] is mandatory");
            }
            result = defaultvalue;
        }
        LOGGER.info("servlet init parameter [{}] is [{}]", parametername, result);
        return result;
    }

}
