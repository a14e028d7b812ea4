/*
 * A timer task that refreshes a list of NEROne resources from their URLs. For each resource,
 * update compares the server's Last-Modified time with the resource's lastUpdated value and
 * downloads only newer content, through a temporary file that then replaces the target. After
 * every resource has been checked, NEROne is reinitialized once, and only if at least one file
 * changed.
 */
package it.jrc.nerone;

import it.jrc.emmutils.HTTPStream;
import it.jrc.emmutils.Utils;
import it.jrc.nerone.NEROne.Resource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpdateResources extends TimerTask {
  private static Logger log = LogManager.getLogger(UpdateResources.class);

  private ArrayList<Resource> ress;

  private NEROne nero;

  public UpdateResources(ArrayList<Resource> ress, NEROne nerOne) {
    this.ress = ress;
    this.nero = nerOne;
  }

  @Override
  public void run() {


    boolean changed = false;

    for (Resource r : ress) {
      // The non-short-circuit | makes sure every resource is checked, even after one has already
      // changed.
      changed = changed | update(r);
    }

    if (changed) {
      nero.reInit();
    }

  }

  private boolean update(Resource r) {

    try {

      File temp = new File(r.file+".temp");
      try (HTTPStream in = new HTTPStream(r.url)) {

        try (OutputStream out = new FileOutputStream(temp)) {
          String lastModified = in.getLastModified();
          Date last = new Date(lastModified);

          // When the remote copy is not newer, the method returns false before anything is copied.
          if (r.lastUpdated < last.getTime()) {
            log.debug("I need to update " + r.file+"  "+lastModified);
          }else{
            return false;
          }

          Utils.copy(in, out);


          File entities = new File(r.file);
          entities.delete();
          temp.renameTo(entities);
          log.info("resource update successful!" );
          return true;
        }
      }

     
    } catch (IOException e) {
      // Any IOException makes the method report no change.
      log.error("Problem updating : " + r.file);
    }
    return false;
  }

  /**
   * @param args optional: the URL to fetch into test/test.txt (default the entity export of the
   *          old deployment)
   */
  public static void main(String[] args) {

    NEROne.Resource r = new NEROne.Resource();
    r.file="test/test.txt";
    r.url=args.length > 0 ? args[0] : "http://203.0.113.20/EntityDatastore/exports/entities.gzip";
    System.out.println("Updating : "+new UpdateResources(null, null).update(r));
  }
}
