/*
 * Routes each request that reaches the guessing servlet. Without an op parameter, a multipart
 * request is taken as a test form submission and anything else forwards to the main page. The op
 * "manage" forwards to a status page, and "dophaseout" or "endphaseout" drive the pool while
 * streaming plain-text progress. The form path builds an RSS from an uploaded feed or from free
 * text, runs one synchronous guessing pass with evidence on, and returns the result as XML or
 * forwards it to a highlight page. Every expected failure leaves as a NestedServletException
 * carrying the HTTP status the servlet should send. The class keeps no state of its own and
 * reaches the pool only through VariantGuessPool.getInstance().
 */
package it.jrc.extract.controller;

import it.jrc.extract.service.VariantException;
import it.jrc.rss.RSS;
import it.jrc.rss.RSSItem;
import it.jrc.rss.RSSParser;
import it.jrc.rss.SimpleElement;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static-only dispatcher called by the servlet for every request that is not a job submission; the
 * private constructor keeps it from being instantiated.
 */
public final class GuessingController {
    private static final Logger LOGGER = LogManager.getLogger(GuessingController.class);

    private GuessingController() {
        super();
    }

    /**
     * the main public method; it dispatches each get/post request;
     * it may generate text output or forward to jsp;
     * it may wrap any Throwable producing a NestedServletException caught by the servlet
     *
     * @param req
     * @param res
     */
    public static void handleRequest(final HttpServletRequest req, final HttpServletResponse res) throws IOException,
            ServletException, NestedServletException {
        // Both op lists are sorted before use because Arrays.binarySearch gives undefined results
        // on unsorted arrays; any new op must be added to one of these lists or it falls through
        // to the bad-request branch.
        final String[] opMVC = new String[] { "manage" };
        final String[] opText = new String[] { "dophaseout", "endphaseout", };
        Arrays.sort(opMVC);
        Arrays.sort(opText);
        final String sop = req.getParameter("op");
        if (sop == null) {
            // check if there is a form upload to manage a multipart request
            if (ServletFileUpload.isMultipartContent(req)) {
                GuessingController.handleRequestForm(req, res);
            } else {
                // default op is main page
                req.getRequestDispatcher("guessingmain.jsp").forward(req, res);
            }
        } else if (Arrays.binarySearch(opMVC, sop) > -1) {
            GuessingController.handleRequestMVC(req, sop, res);
        } else if (Arrays.binarySearch(opText, sop) > -1) {
            GuessingController.handleRequestText(req, sop, res);
        } else {
            // Any unknown op, including an empty string, becomes a 400 response through the
            // servlet.
            throw new NestedServletException(HttpServletResponse.SC_BAD_REQUEST,
                    "the op parameter [" + sop + "] is not amongst the expected ones");
        }
    }

    // management
    private static void handleRequestMVC(final HttpServletRequest req, final String sop, final HttpServletResponse res) throws IOException,
            ServletException, NestedServletException {
        // Only "manage" can reach here; the pool status is passed as a request attribute for the
        // JSP to render.
        if (sop.equals("manage")) {
            req.setAttribute("vpstatus", VariantGuessPool.getInstance().getStatus());
            req.getRequestDispatcher("guessingmanager.jsp").forward(req, res);
        }
    }

    /**
     * Writes a short plain-text log of an admin command to the client while the pool performs it;
     * VariantException from the pool is mapped to a 500.
     */
    private static void handleRequestText(final HttpServletRequest req, final String sop, final HttpServletResponse res)
            throws IOException, NestedServletException {
        try {
            // admin operations
            if (sop.equals("dophaseout") || sop.equals("endphaseout")) {
                // Content type and headers must be set before the output stream is obtained and
                // written, or they are ignored once the response is committed.
                res.setContentType("text/plain; charset=UTF-8");
                res.setHeader("Cache-Control", "no-cache");
                OutputStreamWriter osw = null;
                try {
                    osw = new OutputStreamWriter(res.getOutputStream(), "UTF-8");
                    osw.write("Command [" + sop + "] sent at " + (new Date()).toString() + ".\n");
                    osw.write("Wait...\n");
                    // Flushing before the pool call lets the client see "Wait..." while a
                    // potentially long phase-out runs.
                    osw.flush();
                    if (sop.equals("dophaseout")) {
                        VariantGuessPool.getInstance().doPhaseOut();
                    } else if (sop.equals("endphaseout")) {
                        VariantGuessPool.getInstance().endPhaseOut();
                    }
                    LOGGER.info("op [" + sop + "] done");
                    osw.write("Done.");
                } finally {
                    osw.close();
                }
            }
        } catch (final VariantException vex) {
            throw new NestedServletException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "cannot handleRequest for op [" + sop + "]", vex);
        }
    }

    /**
     * Parses the multipart test form, builds the RSS to guess on, runs guessing in the request
     * thread and renders the result either as highlighted HTML or as raw RSS XML.
     */
    private static void handleRequestForm(final HttpServletRequest req, final HttpServletResponse res) throws IOException,
            ServletException, NestedServletException {
        try {
            String source = null;
            FileItem rssxml = null;
            String freetext = null;
            String freelang = null;
            boolean visual = false;
            // DiskFileItemFactory keeps small parts in memory and spills larger uploads to
            // temporary files, so the uploaded feed can be read later through getInputStream().
            final ServletFileUpload serfilupl = new ServletFileUpload(new DiskFileItemFactory());
            // decode part headers as UTF-8
            serfilupl.setHeaderEncoding("UTF-8");
            final List<FileItem> lfilite = (List<FileItem>) serfilupl.parseRequest(req);
            // Each field is matched by name; if a name repeats, the last part wins because each
            // match overwrites the earlier value.
            for (final FileItem filite : lfilite) {
                if ("guessingtestsource".equals(filite.getFieldName())) {
                    source = filite.getString();
                }
                if ("guessingtestrssxml".equals(filite.getFieldName())) {
                    rssxml = filite;
                }
                if ("guessingtestfreetext".equals(filite.getFieldName())) {
                    freetext = filite.getString();
                    // When a part declares no charset, FileItem.getString() decodes with
                    // ISO-8859-1; re-encoding to ISO-8859-1 recovers the raw bytes, which are then
                    // decoded as UTF-8. For example, "é" sent as the two UTF-8 bytes C3 A9 first
                    // reads as "Ã©" and is turned back into "é".
                    freetext = new String(freetext.getBytes("ISO-8859-1"), "UTF-8");
                }
                if ("guessingtestfreelang".equals(filite.getFieldName())) {
                    freelang = filite.getString();
                }
                if ("guessingtestvisual".equals(filite.getFieldName())) {
                    // An HTML checkbox sends "on" only when ticked; if the part is absent, visual
                    // keeps its false default.
                    visual = "on".equals(filite.getString());
                }
            }
            if (source == null || "".equals(source)) {
                throw new NestedServletException(HttpServletResponse.SC_BAD_REQUEST,
                        "the [guessingtestsource] parameter is missing in the request");
            }
            // A file input submitted without a chosen file arrives as a part whose name is empty.
            if ("rss".equals(source) && "".equals(rssxml.getName())) {
                throw new NestedServletException(HttpServletResponse.SC_BAD_REQUEST, "the rss xml must be specified");
            }
            if ("free".equals(source) && ("".equals(freetext) || "".equals(freelang))) {
                throw new NestedServletException(HttpServletResponse.SC_BAD_REQUEST,
                        "the free text and free text language must be specified");
            }
            RSS rss = null;
            if ("rss".equals(source)) {
                InputStreamReader isr = null;
                try {
                    isr = new InputStreamReader(rssxml.getInputStream(), "UTF-8");
                    try {
                        // Any parse failure is reported to the client as a 400, because it means
                        // the uploaded document is not a usable feed.
                        rss = new RSSParser().parse(isr);
                    } catch (final Exception ex) {
                        throw new NestedServletException(HttpServletResponse.SC_BAD_REQUEST,
                            "cannot parse InputStreamReader as rss", ex);
                    }
                } finally {
                    isr.close();
                }
                // if it is a rss, strip the functions attribute from existing entities
                for (final RSSItem rssi : rss.getItems()) {
                    List<SimpleElement> lse = rssi.getElements("emm:entity");
                    if (lse != null) {
                        for (final SimpleElement se : lse) {
                            se.removeAttribute("functions");
                        }
                    }
                    // remove any pre-existing guess
                    lse = rssi.getElements("emm:guess");
                    if (lse != null) {
                        for (final SimpleElement se : lse) {
                            rssi.removeElement(se);
                        }
                    }
                }
            } else if ("free".equals(source)) {
                // Free text becomes a one-item feed; the language is set on both the feed and the
                // item because guessing picks its VariantGuess from the feed language.
                rss = new RSS();
                rss.setTitle("free text");
                rss.setGuid("free text");
                rss.setLanguage(freelang);
                final RSSItem rssi = new RSSItem();
                rssi.setTitle("free text");
                rssi.setGuid("free text");
                rssi.setLanguage(freelang);
                rssi.setText(freetext);
                rss.addItem(rssi);
            }
            // The thread object is never started; only its guessing method runs in the request
            // thread. The scheduler, dispatcher and errors path can be null because guessing does
            // not use them, and _running starts true, so every item is processed.
            final GuessingThread gt = new GuessingThread(GuessingThread.class.getName() + "-t", null, null, null);
            long t = System.currentTimeMillis();
            gt.guessing(rss, true);
            // Elapsed wall-clock milliseconds of the guessing pass only, shown on the highlight
            // page.
            t = System.currentTimeMillis() - t;
            String usedlanguage = rss.getLanguage();
            // check if the rss has a language not covered by VariantGuess, so English was used
            if (Arrays.binarySearch(VariantGuessPool.getInstance().getVariantGuessLanguages(), rss.getLanguage()) < 0) {
                usedlanguage = "en";
            }
            // visual forwards the annotated RSS to a JSP; otherwise the RSS is serialised straight
            // to the response as UTF-8 XML.
            if (visual) {
                req.setAttribute("source", "rss".equals(source) ? rssxml.getName() : "free text");
                req.setAttribute("rss", rss);
                req.setAttribute("duration", String.valueOf(t) + " ms");
                req.setAttribute("usedlanguage", usedlanguage);
                req.getRequestDispatcher("guessinghighlight.jsp").forward(req, res);
            } else {
                res.setContentType("application/xml; charset=UTF-8");
                res.setHeader("Cache-Control", "no-cache");
                OutputStreamWriter osw = null;
                try {
                    osw = new OutputStreamWriter(res.getOutputStream(), "UTF-8");
                    rss.toXML(osw);
                    osw.flush();
                } finally {
                    osw.close();
                }
            }
        } catch (final VariantException vex) {
            // Pool errors and multipart parsing errors are both reported as 500s under the same op
            // label.
            throw new NestedServletException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "cannot handleRequest for op [submitrss]", vex);
        } catch (final FileUploadException fuex) {
            throw new NestedServletException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "cannot handleRequest for op [submitrss]", fuex);
        }
    }
}
