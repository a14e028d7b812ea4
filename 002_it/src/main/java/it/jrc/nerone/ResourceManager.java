/*
 * Periodically refreshes an entity resource file for a servlet deployment and restarts dependent
 * clients afterwards. init reads the resource URL, target filename, refresh interval in hours and
 * any number of stop and init client URLs from servlet parameters, then schedules an
 * UpdateResources task on a daemon timer. Each run downloads into a temporary file, swaps it into
 * place, calls every stop URL, marks the shared matcher as uninitialized, and then calls every
 * init URL in that order. A GET with action=reload runs the same task immediately.
 */
package it.jrc.nerone;

import it.jrc.emmutils.HTTPStream;
import it.jrc.emmutils.Utils;
import it.jrc.matcher.MatchWords;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;


public class ResourceManager extends HttpServlet {

  /**
   * This is the shared matcher instance named "entityMatcher"; resetting its initialized flag
   * after a download is how the new file gets picked up.
   */
  private MatchWords matchWords = MatchWords.getInstance("entityMatcher");
  private static Logger logger = Logger.getLogger("it.jrc.entitymatcher.ResourceManager");
  /**
   * Filled from every parameter whose name starts with "initURL" or "stopURL", so several clients
   * can be listed, for example initURL1 and initURL2.
   */
  private ArrayList<String> initUrls = new ArrayList<String>();
  private ArrayList<String> stopUrls = new ArrayList<String>();
  private Timer resourceTimer;
  private UpdateResources updateResources;

  private class UpdateResources extends TimerTask {

    String resourceUrl;
    String resourceFilename;

    /**
     * Creates a new instance of UpdateResources
     */
    public UpdateResources(String url, String filename) {
      resourceUrl = url;
      resourceFilename = filename;
    }

    @Override
    public void run() {

      logger.info("updating entity resources");
      // update resources
      try {
        
        // Writing to a ".temp" sibling first means the target is replaced only after the whole
        // download has been copied.
        File temp = new File(resourceFilename+".temp");
        
        InputStream in = new HTTPStream(resourceUrl);
        OutputStream out = new FileOutputStream(temp);
        
        Utils.copy(in, out);
        
        File entities = new File(resourceFilename);
        // The old file is deleted before the rename; if it still exists afterwards, the rename is
        // skipped and an error is logged.
        Files.deleteIfExists(entities.toPath());
      
        if (!entities.exists())
        {
          if (temp.renameTo(entities))
              logger.info("resource update successful");
          else
          logger.error("Problem renaming the file " + temp);
        }
        else
        {
          
          logger.error("Problem deleting  the file " + entities);
        }
        
        
      } catch (Exception e) {
        // A failed download is only logged, and the clients below are still stopped and restarted.
        logger.error("could not get new entity file from " + resourceUrl, e);
      }

      logger.info("stopping clients");
      // stop clients
      for (String url : stopUrls) {
        HTTPStream http = new HTTPStream(url);
        
        // A non-200 status is logged, and the loop goes on to the next client.
        if (http.getStatus() != 200) {
          logger.error("could not stop " + url);
        } else {
          logger.info("stopped " + url);
        }
      }
      logger.info("reset matcher to not initialized");

      // This runs after all clients have been stopped and before any is initialized, so they
      // reinitialize against the reset matcher.
      matchWords.setInitialized(false);

      logger.info("starting clients");
      // init clients
      for (String url : initUrls) {
        HTTPStream http = new HTTPStream(url);

        if (http.getStatus() != 200) {
          logger.error("could not init " + url + "  " + http.getStatus());
        } else {
          logger.info("initialized " + url);
        }
      }
    }
  }

  @Override
  public void  init(ServletConfig config) throws ServletException {
    logger.info("Resource Manager init");

    // The default interval of 12 hours applies when the parameter is absent or cannot be parsed.
    int nInterval = 12;
    String resourceURL = null;
    String resourceFilename = null;

    Enumeration<String> params = config.getInitParameterNames();

    while (params.hasMoreElements()) {
      String param = params.nextElement();
      String value = config.getInitParameter(param);

      logger.info("param: " + param + " value=" + value);

      if (param.startsWith("initURL")) {
        initUrls.add(value);
      } else if (param.startsWith("stopURL")) {
        stopUrls.add(value);
      } else if (param.equals("interval")) {
        try {
          nInterval = Integer.parseInt(value);
        } catch (Exception e) {
          logger.error("could not parse interval?? " + value);
        }
      } else if (param.equals("resourceURL")) {
        resourceURL = value;
      } else if (param.equals("resourceFilename")) {
        resourceFilename = value;
      }
    }

    // A daemon timer does not keep the JVM alive on its own.
    resourceTimer = new Timer(true);

    updateResources = new UpdateResources(resourceURL, resourceFilename);

    logger.info("Setting updating resource interval to " + nInterval + " hours.");

    // The first run happens one interval after init, then once every interval; 12 hours is
    // 12*60*60*1000 = 43,200,000 ms.
    resourceTimer.scheduleAtFixedRate(updateResources, nInterval * 60 * 60 * 1000, nInterval * 60 * 60 * 1000);

    logger.info("Resource Manager init successful");
  }

  @Override
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

  }

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

    String action = "";

    try {

      action = request.getParameter("action");

      if ("reload".equals(action)) {
        // The update runs synchronously on the request thread, so the 200 status is set only after
        // the download and every client call have finished; any other action gets 400.
        updateResources.run();
        response.setStatus(200);
      } else {
        response.setStatus(400);
      }
    } catch (Exception e) {
      logger.warn("ResourceManager DoGet ERROR action=" + action, e);

    }
  }

  /**
   * @param args optional: the URL to check (default the entity export of the old deployment)
   */
  public static void main(String [] args)
  {
    // Prints the HTTP status of the URL given as the first argument, or of a built-in default.
    HTTPStream stream = new HTTPStream(args.length > 0 ? args[0] : "http://203.0.113.10/EntityDatastore/exports/entities.gzip");
    System.out.println(stream.getStatus());
  }
}
