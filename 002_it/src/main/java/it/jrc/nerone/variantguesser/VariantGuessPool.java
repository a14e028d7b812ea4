/*
 * Keeps one VariantGuess per language, built on first use from the language's subdirectory under
 * the grammar resources path, with "en" used when that subdirectory is missing. init loads the
 * shared CorleoneMatcher configuration from the same root, and process sends each item to the
 * instance for its language with evidence off. match does nothing and reInit only logs.
 */
package it.jrc.nerone.variantguesser;

import it.jrc.lt.regexpfs.module.CorleoneMatcher;
import it.jrc.nerone.NEROneProcessor;
import it.jrc.nerone.NerResult;
import it.jrc.nerone.Processor;
import it.jrc.rss.RSSItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VariantGuessPool 
implements Processor
{
  private Logger log = LogManager.getLogger(NEROneProcessor.class);
  private String _grammarresourcespath;
  private boolean _verbose;
  private Map<String, VariantGuess> _pool;


  public VariantGuessPool(String grammarresourcespath, boolean verbose)
    throws Exception
  {
    this._grammarresourcespath = grammarresourcespath;
    this._verbose = verbose;
    _pool = new HashMap<String, VariantGuess>();
    log.info("EntityGuesser inited!");
  }
  
  private VariantIfs ifs=null;
  

  /**
   * The cache key is the resolved language, so every language without its own directory shares the
   * "en" instance; a request for "xx" with no "xx" directory yields the "en" instance.
   */
  VariantGuess getByLanguage(String language)
  {
    String lang = language;
    File f = new File(_grammarresourcespath, lang);
    if (!f.exists()) {
      lang = "en";
      f= new File(_grammarresourcespath, lang);
    }
    VariantGuess result = _pool.get(lang);
    if (result == null) {
      log.info(new StringBuilder(256).append("init module [VariantGuess] for language [")
          .append(lang).append("] (requested language was [").append(language).append("]) from path [")
          .append(f.getAbsolutePath()).append("]").toString());

      try {
        // The directory must hold exactly one .grm file, or the constructor throws and null is
        // returned.
        result = new VariantGuess(f.getAbsolutePath(), _verbose );
      }
      catch (VariantException e) {
        // A failed construction is not cached, so it is retried on the next call for that language.
        e.printStackTrace();
      }
      if (result != null) {
        _pool.put(lang, result);
      }
    }
    return result;
  }

  public String getGrammarresourcespath()
  {
    return _grammarresourcespath;
  }

  @Override
  public void match(RSSItem item, ArrayList<NerResult> res)
  {
    // not implemented
  }

  public void setVariantIfs(VariantIfs variantIfs)
  {
    this.ifs=variantIfs;
  }
  
  /**
   * get variant if
   */
  public VariantIfs getVariantIfs()
  {
    return this.ifs;
  }

  @Override
  public void process(RSSItem item, ArrayList<NerResult> res)
  {
    VariantGuess ner = getByLanguage(item.getLanguage());
    // Evidence is always false here, so only guessed entities are appended to res.
    ner.process(item, res, false);
  }

  @Override
  public void init()
    throws Exception
  {
    // The configuration file is resolved under the resources root at
    // shared/shared_matcher_configuration.cfg and loaded into the CorleoneMatcher singleton.
    CorleoneMatcher.getInstance().initialize(new File(_grammarresourcespath, "shared/shared_matcher_configuration.cfg").getAbsolutePath());
    log.info("VariantGuessPool inited!");
  }

  @Override
  public void reInit()
  {
    log.info("reInit not suported!!");
  }

}
