/*
 * Turns the collected NER results for one RSS item into output elements. It first sorts the
 * results by the position at which each source's processor name appears in the processing order
 * string, then splits them into matched, guessed, geo, full-geo and other groups. Of the geo
 * results, only the one with the earliest character position stays as the main location, and the
 * rest are moved to full geo. Elements are then appended to the item group by group, in that fixed
 * order.
 */
package it.jrc.nerone;

import it.jrc.nerone.NerResult.EntitySource;
import it.jrc.rss.RSSItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Selector {

  class MyComp implements Comparator<NerResult> {

    HashMap<EntitySource, Integer> map = new HashMap<EntitySource, Integer>();

    /**
     * A source's rank is the character index of its processor name in the order string; a name
     * that is absent gets -1 and sorts first. With the default string, EntityMatcher ranks 0,
     * EntityGuesser 15, VariantIfs 29 and GeoMatcher 41.
     */
    public MyComp(String processingOrder) {
      if (processingOrder == null) {
        log.debug("Processing order null!!  Using the default EntityMatcher  EntityGuesser VariantIfs  GeoMatcher");
        processingOrder = "EntityMatcher  EntityGuesser VariantIfs  GeoMatcher";
      }
      map.put(EntitySource.GUESSED, processingOrder.indexOf("EntityGuesser"));
      map.put(EntitySource.GEO, processingOrder.indexOf("GeoMatcher"));
      map.put(EntitySource.MATCHED, processingOrder.indexOf("EntityMatcher"));
      map.put(EntitySource.GEO, processingOrder.indexOf("GeoMatcher"));
      map.put(EntitySource.IFS, processingOrder.indexOf("VariantIfs"));

    }

    @Override
    public int compare(NerResult o1, NerResult o2) {
      Integer o1s = map.get(o1.entitySource);
      Integer o2s = map.get(o2.entitySource);
      // Sources with no entry, such as OTHER, rank 0 and so tie with whichever processor is named
      // first.
      if (o1s == null) o1s = 0;
      if (o2s == null) o2s = 0;
      return o1s - o2s;
    }

  }

  private Logger log = LogManager.getLogger(Selector.class);
  private String processingOrder;

  private static final boolean DEBUG = false;;

  public void select(ArrayList<NerResult> results, RSSItem item) {
    ArrayList<NerResult> matched = new ArrayList<NerResult>();
    ArrayList<NerResult> guessed = new ArrayList<NerResult>();
    ArrayList<NerResult> geo = new ArrayList<NerResult>();
    ArrayList<NerResult> full = new ArrayList<NerResult>();
    ArrayList<NerResult> other = new ArrayList<NerResult>();

    Collections.sort(results, new MyComp(processingOrder));
    for (NerResult res : results) {
      if (res.entitySource == EntitySource.MATCHED) {
        matched.add(res);

      } else if (res.entitySource == EntitySource.GUESSED) {
        // Guesses are kept only with charType "o" or "p"; all others are dropped.
        if  ("o".equals(res.charType) || "p".equals(res.charType) ){
          guessed.add(res);
        }
      } else if (res.entitySource == EntitySource.GEO) {
          // GEO results with neither flag set are dropped.
          if (res.chosenAsGeo) {
            geo.add(res);
          } else if (res.isChosenAsFullGeo()) {
            full.add(res);
          }
       } else {
          other.add(res);
      }
    }
    // The comparison is strict, so on a tie the earlier result in sorted order wins. For example,
    // pos "12,40" against "7" keeps the "7" result and moves the other to full.
    if (geo.size() > 1) {
      // Keep the one with the lowest position
      // and push the other as a fullgeomatch
      NerResult min = null;
      Integer minP = Integer.MAX_VALUE;
      for (NerResult se : geo) {
        String psss = se.pos;
        int i = getMin(psss);
        if (i < minP) {
          minP = i;
          min = se;
        }
      }
      geo.remove(min);
      full.addAll(geo);
      geo = new ArrayList<NerResult>();
      geo.add(min);
    }


    for (NerResult m : matched) {
      item.addElement(m.toMatchedElement());
    }
    for (NerResult m : guessed) {
      item.addElement(m.toGuessedElement());
    }
    for (NerResult m : geo) {
      // Both flags are reset here because toGeoElement derives the tag name from them.
      m.chosenAsGeo = true;
     m.setChosenAsFullGeo(false);
      item.addElement(m.toGeoElement());
    }
    for (NerResult m : full) {
      m.chosenAsGeo = false;
      m.setChosenAsFullGeo(true);
      item.addElement(m.toGeoElement());
    }
    for (NerResult m : other) {
      item.addElement(m.toSimpleElement());
    }

  }



  /**
   * Parses a comma-separated position list and returns the smallest value, so "12,40,3" gives 3.
   */
  private int getMin(String psss) {
    int min = Integer.MAX_VALUE;
    String[] parts = psss.split(",");
    for (int i = 0; i < parts.length; i++) {
      min = Math.min(min, Integer.parseInt(parts[i]));
    }
    return min;
  }

  /**
   * Must be set before select; otherwise the default order is used.
   */
  public void setProcessingOrder(String po) {
    this.processingOrder = po;

  }

}
