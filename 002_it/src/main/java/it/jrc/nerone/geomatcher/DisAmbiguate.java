/*
 * Declares the contract for resolving ambiguous place matches in a result list.
 */
package it.jrc.nerone.geomatcher;

import it.jrc.nerone.NerResult;
import it.jrc.rss.RSSItem;

import java.util.ArrayList;

public interface DisAmbiguate {


   public void disAmbiguateResult(ArrayList<NerResult> ar,RSSItem item, String dump);
   
}
