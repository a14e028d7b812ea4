package it.jrc.scheduler;

import it.jrc.emmutils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A job containing a query.
 *
 */
public class CachedJob extends Job {

    /**
     * Shared counter for job file names, cycling 1..999 and then 0; together with the millisecond
     * timestamp it keeps names from the same id distinct.
     */
    private static int seed = 0;

    /**
     * Synchronized so that concurrent makeJob calls never take the same suffix.
     */
    private static synchronized String suffix() {
        seed++;
        if (seed > 999) {
            seed = 0;
        }
        return Integer.toString(seed);
    }

    /**
     * Constructor.
     *
     * @param id
     */
    public CachedJob(String id) {
        super(id);
    }
    
    /**
     * Creates a job.
     * The job can be created for a query (xml contains a query), or for a 
     * postponed file (xml is null and id contains a name for a file).
     * @param queue name of the queue (e.g. data/scheduler)
     * @param id either an id or a filename, see above.
     * @param xml for a query (<code>null</code> for a file).
     * @return the newly created job, or null if id is empty.
     * @throws IOException
     */
    public static CachedJob makeJob(String queue, String id, String xml) throws IOException {

        // A new SimpleDateFormat on each call, since that class is not thread-safe.
        SimpleDateFormat df = new SimpleDateFormat("HHmmss.SSS");
        CachedJob job = null;
        if (id != null && !id.equals("")) {
            if (xml == null || xml.equals("")) {
                File file = new File(id);
                // replaceAll takes a regex, so each dot matches any character; "a.q.xml" becomes
                // "a.job.xml".
                String jobId = id.replaceAll(".q.xml", ".job.xml");
                // The result of the rename is not checked; the job refers to the new name whether
                // or not the rename worked.
                file.renameTo(new File(jobId));
                job = new CachedJob(jobId);
            } else {
                long now = (new java.util.Date()).getTime();
                // Example name: queue "data/scheduler", id "x" at 14:03:05.120 with suffix 7 gives
                // data/scheduler/x.140305.120.7.job.xml.
                job = new CachedJob(queue + "/" + id + "." + df.format(now) + "." + suffix() + ".job.xml");
                job.write(xml);
            }
        }
        return job;
    }
    /**
     * Stores the given text as this job's content and writes it (utf-8)
     * to the file named by the job id.
     * @param text the query string
     * @throws IOException 
     */
    public void write(String text) throws IOException {
        content = text;
        // The file name is the job id, which for a query job includes the queue directory.
        OutputStreamWriter  writer = new OutputStreamWriter(new FileOutputStream(id),"utf-8");
        writer.write(text);
        writer.flush();
        writer.close();
    }
    /**
     * Gets a reader to this job.
     * A job may have content or not. In case of content, a <CODE>StringReader</CODE> is
     * returned. A reader on the job file is returned otherwise.
     * @return the reader.
     * @throws Exception
     */
    public Reader getReader() throws Exception {

        // Cached content is used first; after clearContent or delete, reads go to the file.
        if (content != null) {
            return new StringReader(content);
        }
        return new InputStreamReader(new FileInputStream(id),"utf-8");
    }

    /** Reads this job content (in full) returning it as <code>String</code>.
     * Depending on the query, this can be heavy.
     * @return the full query.
     * @throws Exception
     */
    public String read() throws Exception {
        if (content != null) {
            return content;
        }
        // The 128K figure is only the initial buffer size; larger files still fit.
        StringWriter sw = new StringWriter(128*1024);
        Utils.copy(new InputStreamReader(new FileInputStream(id),"utf-8"), sw);
        return sw.toString();
    }

    /**
     * Deletes the file holding the query.
     */
    public void delete() {
        File file = new File(id);
        file.delete();
        content = null;
    }

    /** Signals an unrecoverable error during the query processing.
     * The associated file is renamed by replacing ".xml" with ".error".
     */
    public void fail() {
        File oldFile = new File(id);
        // The regex escapes the dot, so "a.job.xml" becomes "a.job.error".
        File newFile = new File(id.replaceAll("\\.xml","\\.error"));
        oldFile.renameTo(newFile);
        // After a successful rename this delete finds no file; if the rename failed, it removes
        // the original.
        oldFile.delete();
        content = null;
    }
}
