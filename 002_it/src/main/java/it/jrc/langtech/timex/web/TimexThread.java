/*
 * Worker threads take cached jobs from a shared Scheduler and parse each one as RSS. For every
 * temporal expression that the article's language normalizer finds, an emm:timex element is added
 * to the article. The RSS is then sent to a Dispatcher and the job is deleted. A job that cannot
 * be parsed or sent is marked failed. A tagging error only logs a warning, and the feed is still
 * sent with whatever tags were added before the error. makeTimexNormalizators builds the
 * per-language normalizers from a folder with one subfolder per language, and main runs the same
 * tagging over files without a scheduler or dispatcher.
 */
package it.jrc.langtech.timex.web;

import it.jrc.dispatcher.Dispatcher;
import it.jrc.langtech.timex.GenericTimexItem;
import it.jrc.langtech.timex.PeriodItem;
import it.jrc.langtech.timex.Timex2Normalization;
import it.jrc.lt.core.component.sentencesplitter.AbstractSentenceSplitter;
import it.jrc.lt.core.component.tokenizer.AbstractTokenizer;
import it.jrc.lt.regexpfs.GrammarInterpreter;
import it.jrc.rss.RSS;
import it.jrc.rss.RSSItem;
import it.jrc.rss.RSSParser;
import it.jrc.rss.SimpleElement;
import it.jrc.scheduler.CachedJob;
import it.jrc.scheduler.Scheduler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class TimexThread extends Thread
{
  /**
   * Only stores its collaborators. The normalizer map is kept by reference, not copied.
   */
  public TimexThread(String name, Scheduler scheduler, Dispatcher dispatcher, HashMap<String, Timex2Normalization> mtpro) throws Exception
  {
    super(name);
    this.setPriority(Thread.NORM_PRIORITY);
    
    _running=true;
    _scheduler=scheduler;
    _dispatcher=dispatcher;
    _rssparser=new RSSParser();
    this.mapTimexNorm = mtpro;
  }
  
  
  /**
   * Clears the running flag, which run() checks after each next() and before sending. A thread in
   * WAITING or TIMED_WAITING state is interrupted so it sees the flag. A thread busy on a job is
   * not interrupted: it finishes tagging, skips the send and then leaves the loop.
   */
  public void end()
  {
    LOGGER.info("receives end()");
    
    _running=false;
    
    if (getState()==State.WAITING || getState()==State.TIMED_WAITING)
    {
      LOGGER.info("receives interrupt");
      
      interrupt();
    }
  }
  
  
  @Override
  public void run()
  {
    LOGGER.debug("receives run()");
    
    while (_running)
    {
      // A null job is skipped, and the loop asks the scheduler again.
      CachedJob job = (CachedJob)_scheduler.next();
      
      // Checked again because end() may have been called while next() was waiting. The job just
      // taken is then left without delete() or fail().
      if (!_running) break;

      if (job==null) continue;
      
      LOGGER.debug("run gets job [{}]",job.getId());
      
      RSS rss=null;
      
      try
      {
        // read XML and feed results to the dispatcher
        
        try
        {
          Reader r=null;
          
          try
          {
            // The reader is closed in finally whether or not parsing succeeds. Any parse error is
            // rewrapped so that the outer handler marks the job failed.
            r=job.getReader();
            rss=_rssparser.parse(r);
          }
          finally
          {
            if (r!=null)
            {
              r.close();
            }
          }
          
          LOGGER.debug
            (
              new StringBuilder()
              .append("the job is an rss of #[")
              .append(rss.getItems().size())
              .append("] items")
              .toString()
            );
        }
        catch (Exception ex)
        {
          throw new Exception("the job is not a valid rss",ex);
        }
        
        // add emm:timex
        
        try
        {
          // Tagging errors are caught on their own, so a feed that parsed still reaches the
          // dispatcher, carrying any tags added before the error.
          addTimexTags(rss);
        }
        catch (Throwable th)
        {
          LOGGER.warn
            (
              new StringBuilder()
              .append("cannot process job [")
              .append(job.getId())
              .append("] with timex")
              .toString()
              ,th
            );
        }
        
        // send output to the next dispatcher
        
        if (_running)
        {
          // The job is deleted only after send succeeds. If send throws, the exception is
          // rewrapped and the outer handler calls job.fail().
          try
          {
            _dispatcher.send(rss);
            job.delete();
            LOGGER.debug("job [{}] done",job.getId());
          }
          catch (Exception ex)
          {
            throw new Exception("cannot send the rss to the next dispatcher",ex);
          }
        }
      }
      catch (Throwable th)
      {
        // Any parse or send failure ends up here and marks the job failed. The loop then carries
        // on with the next job.
        LOGGER.error
          (
            new StringBuilder()
            .append("while processing job [")
            .append(job.getId())
            .append("] got [")
            .append(th.getMessage())
            .append("]")
            .toString()
            ,th
          );
        
        // in case of internal error
        
        job.fail();
      }
    }
    
    LOGGER.debug("run() done");
  }
  
  
  /**
   * Articles whose language has no entry in mapTimexNorm are left unchanged. Each match adds an
   * emm:timex element holding the matched text, with attributes type, pos (from getPosFrom) and
   * value. Period items also get bound1 and/or bound2 as yyyy-MM-dd, each written only when that
   * boundary is not null.
   */
  private void addTimexTags(RSS rss) throws Exception
  {
    for (RSSItem article : rss.getItems())
    {
      
      Timex2Normalization tmxNorm = mapTimexNorm.get(article.getLanguage());
      
      if (tmxNorm!=null)
        {
          ArrayList<GenericTimexItem> results = tmxNorm.normalizeTimexes(article.getDate(), article.getTitle(), article.getText(), article);
          for (GenericTimexItem gti: results)
            {
              SimpleElement se = new SimpleElement("emm:timex", gti.getMatch());
              se.setAttribute("type",gti.gettype());
              
              // The casts depend on every item whose type is "period", in any letter case, being a
              // PeriodItem.
              if(gti.gettype().equalsIgnoreCase("period"))
                {
                  if(((PeriodItem)gti).getBoundary1()!=null && ((PeriodItem)gti).getBoundary2()!=null)
                    {
                      se.setAttribute("bound1",dateFormat.format(((PeriodItem)gti).getBoundary1().getTime()));
                      se.setAttribute("bound2",dateFormat.format(((PeriodItem)gti).getBoundary2().getTime()));
                    }
                  else
                    if(((PeriodItem)gti).getBoundary1()!=null) 
                      se.setAttribute("bound1",dateFormat.format(((PeriodItem)gti).getBoundary1().getTime()));
                    else
                      if(((PeriodItem)gti).getBoundary2()!=null) se.setAttribute("bound2",dateFormat.format(((PeriodItem)gti).getBoundary2().getTime()));
                }
                        
              se.setAttribute("pos", String.valueOf(gti.getPosFrom()));
              se.setAttribute("value",gti.getemmValue());
      
              article.addElement(se);
            }
        }
    }
  }
  
  
  
  /**
   * volatile so that a change made by end() from another thread is seen by run().
   */
  private volatile boolean _running;
  
  private Scheduler _scheduler;
  
  private Dispatcher _dispatcher;
  
  private RSSParser _rssparser;
  
  private HashMap<String, Timex2Normalization> mapTimexNorm;
  
  /**
   * Not static, so each worker formats with its own instance. This matters because
   * SimpleDateFormat is not thread-safe.
   */
  private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
  
  
  //
  // experimental method for command line use
  //
    
  public static void main(String argv[]) throws Throwable
  {
    // The loop runs with i = 0, 2 and 4. Resources are reloaded each time, and every file in
    // argv[1] is tagged and written to argv[2] under the same name three times, each pass
    // overwriting the last. The thread is never started and only addTimexTags is called, so the
    // null scheduler and dispatcher are not touched.
    RSSParser rssparser=new RSSParser();
    /*
     argv[0]: path to resources
     argv[1]: path to articles folder
     argv[2]: path to results folder
     */
    
    for (int i=0;i<5;i++,i++)
    { 
      
      HashMap<String, Timex2Normalization> mtpro =makeTimexNormalizators(new File(argv[0]));
      TimexThread timexTh = new TimexThread
        (
          new StringBuilder()
          .append("timex-t")
          .append(i)
          .toString()
          ,null
          ,null
          ,mtpro
        );
      
      for (File f : new File(argv[1]).listFiles())
      {
        // Input and output files are both read and written as UTF-8.
        RSS rss=rssparser.parse(new InputStreamReader(new FileInputStream(f),"UTF-8"));
        timexTh.addTimexTags(rss);
        BufferedWriter bw=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new StringBuilder().append(argv[2]).append(File.separator).append(f.getName()).toString()),"UTF-8"));
        rss.toXML(bw);
        bw.close();
        
      }
    }
  }
  
 
  /**
   * Treats each entry of resourceDir as a language folder whose name becomes both the map key and
   * the Locale language. A language is added only if its tokenizer, sentence splitter and grammar
   * all initialise, checked in that order; the first failure is logged and that language is
   * skipped. An exception in any folder, such as a missing timex.cfg, stops the loop and returns
   * the languages loaded so far. If resourceDir is not a directory, listFiles returns null and the
   * map comes back empty.
   */
  public static HashMap<String, Timex2Normalization> makeTimexNormalizators(File resourceDir)
  {
    HashMap<String, Timex2Normalization> map = new HashMap<String, Timex2Normalization>();
    try
      {
        File[] lang_dirs = resourceDir.listFiles();
        for(int i=0;i<lang_dirs.length;i++)
          {
            Properties timex_grammar_properties = readProperties(lang_dirs[i].getPath()+File.separator+"timex.cfg");
            GrammarInterpreter myTimexGrammar = new GrammarInterpreter();
            AbstractTokenizer myTok = AbstractTokenizer.createInstance("basicTokenizer");
            myTok.readFromFile(lang_dirs[i].getPath()+File.separator+"data"+File.separator+"basic_tokenizer.tok");
            myTok.ignoreWhitespaceTokens();
            
            AbstractSentenceSplitter mySP = AbstractSentenceSplitter.createInstance("sentenceSplitter");
            mySP.readFromFile(lang_dirs[i].getPath()+File.separator+"data"+File.separator+"sentence_splitter.ssb");
            mySP.switchOffReturningTokenPositions();
            if(!myTok.hasBeenInitialized())
              {
                LOGGER.error("Failed to initialize tokenizer for language "+lang_dirs[i].getName());
              }
            else
              if(!mySP.hasBeenInitialized())
                {
                  LOGGER.error("Failed to initialize Sentence Splitter for language "+lang_dirs[i].getName());
                }
              else  if(!myTimexGrammar.launch(timex_grammar_properties))
                {
                  LOGGER.error("Failed to initialize timex grammar for language "+lang_dirs[i].getName());
                }
              else
                map.put(lang_dirs[i].getName(), new Timex2Normalization(new Locale(lang_dirs[i].getName()),myTimexGrammar, myTok, mySP));
          }
      }
    catch(Exception e)
      {
        LOGGER.error("Failed to load timex resources from "+resourceDir.getPath(), e);
      }
    return map;
  }

  
  /**
   * Bundles a grammar interpreter, tokenizer, sentence splitter and locale in public fields, set
   * once through the private constructor.
   */
  static final class TimexProcessor
  {
    public GrammarInterpreter gi;
    public AbstractTokenizer tokenizer;
    public AbstractSentenceSplitter sentSplitter;
    public Locale locale;
    private TimexProcessor(GrammarInterpreter gi, AbstractTokenizer tokenizer,
        AbstractSentenceSplitter sentSplitter, Locale locale)
    {
      this.gi = gi;
      this.tokenizer = tokenizer;
      this.sentSplitter = sentSplitter;
      this.locale = locale;
    }
    
  }
  /**
   * Properties.load on a byte stream reads the file as ISO 8859-1, so other characters must be
   * written as Unicode escapes.
   */
  private static Properties readProperties(String fileName) throws IOException {

    Properties confProperties = new Properties();
    FileInputStream FIS = new FileInputStream(fileName);
    confProperties.load(FIS);
    FIS.close();
    return confProperties;
  }
  private static final Logger LOGGER=LogManager.getLogger(TimexThread.class);
}
