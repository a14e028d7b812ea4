/*
 * Contract for pipeline stages that add entity results for an RSS item to a shared list.
 */
package it.jrc.nerone;

import it.jrc.rss.RSSItem;

import java.util.ArrayList;

public interface Processor {

  void process(RSSItem item, ArrayList<NerResult> result);
  void match(RSSItem item, ArrayList<NerResult> result);

  void init() throws Exception;

  public void reInit();



}
