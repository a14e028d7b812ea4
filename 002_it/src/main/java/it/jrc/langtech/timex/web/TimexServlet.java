/*
 * Sets up a job pipeline when the servlet starts. init reads init parameters, builds a Dispatcher
 * from a queue definition file and a queue directory, and creates a Scheduler over a job
 * directory. It then starts threadNum TimexThread workers, which share the scheduler and
 * dispatcher but each get their own per-language normalizers. A POST carrying an id becomes a
 * cached job handed to the scheduler, and workers take jobs from it, tag them and send them on to
 * the dispatcher. destroy stops the scheduler and dispatcher before ending and joining the
 * workers. It also runs when init fails, so that whatever was already built is released.
 */
package it.jrc.langtech.timex.web;

import it.jrc.dispatcher.Dispatcher;
import it.jrc.dispatcher.QAlert;
import it.jrc.langtech.timex.Timex2Normalization;
import it.jrc.scheduler.CachedJob;
import it.jrc.scheduler.Scheduler;

import java.io.File;
import java.io.IOException;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Timex Servlet
 */
  
public final class TimexServlet extends HttpServlet
{
  
private static final long serialVersionUID = 1L;


  @Override
  public void init(ServletConfig sercon) throws ServletException
  {
    super.init(sercon);
    long timestamp=System.currentTimeMillis();
    LOGGER.info("receives init() {} {} at {}",
        /*0*/this,
        /*1*/getClass(),
        /*2*/new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ENGLISH).format(timestamp)
      );
    try
    {
      _threadpool=new ArrayList<TimexThread>();
      // The job directory defaults to /jobs/ under the web app. It is passed with no open option,
      // so a missing directory only logs a warning.
      _jobqueue=getServletInitParameterPath(sercon,"jobQ",'d',"/jobs/",null);
      // The READ option makes a missing queue definition file, or a path that is not a file, a
      // ServletException.
      String queuesdefinition=getServletInitParameterPath(sercon,"qDef",'f',"/queues.xml",StandardOpenOption.READ);
      
      // Defaults to one worker. A non-numeric value throws NumberFormatException, which the
      // Throwable handler below turns into a ServletException after calling destroy().
      int threadnum=Integer.parseInt(getServletInitParameter(sercon,"threadNum","1"));
      
      String dispatcherqueues=getServletInitParameterPath(sercon,"Qs",'d',"/Qs/",null);
      _dispatcher=new Dispatcher();
      // The alert is registered with an interval of 5000, in whatever units Dispatcher uses, and
      // reports queue sizes through qSize at debug level.
      _dispatcher.setQAlert(5000,new QAlert()
        {
          @Override
          public void qSize(String qname,int size)
          {
            LOGGER.debug("queue [{}] now contains [{}] items",qname,size);
          }
        });
      try
      {
        _dispatcher.initQs(queuesdefinition,dispatcherqueues);
      }
      catch (Exception ex)
      {
        throw new ServletException
          (new StringBuilder()
            .append("while Dispatcher does initQs(")
            .append(queuesdefinition)
            .append(",")
            .append(dispatcherqueues)
            .append(") got [")
            .append(ex.getClass())
            .append(": ")
            .append(ex.getMessage())
            .append("]")
            .toString()
            ,ex);
      }
      
      _scheduler=new Scheduler(_jobqueue);
      
      for (int i=0;i<threadnum;i++)
      {
        // This call sits inside the loop, so every worker loads its own tokenizers, sentence
        // splitters and grammars, and the path is resolved again on each pass. timex_resources has
        // a null default, which makes it mandatory.
        HashMap<String, Timex2Normalization> mtpro =TimexThread.makeTimexNormalizators(new File(getServletInitParameterPath(sercon,"timex_resources",'d',null,null)));
        TimexThread timexTh = new TimexThread
          (
            new StringBuilder()
            .append("timex-t")
            .append(i)
            .toString()
            ,_scheduler
            ,_dispatcher
            ,mtpro
          );
        timexTh.start();
        _threadpool.add(timexTh);
        LOGGER.info("thread [{}] started",timexTh.getName());
      }
      
      // The scheduler is started only after every worker has been started and added to the pool.
      _scheduler.start();
      
      LOGGER.info("init() done");
    }
    catch (ServletException sex)
    {
      LOGGER.error("cannot init()",sex);
      // destroy() copes with a partial setup: it skips a null scheduler or dispatcher, and
      // _threadpool is always assigned first inside the try.
      destroy();
      throw sex;
    }
    catch (Throwable th)
    {
      LOGGER.error("cannot init()",th);
      destroy();
      throw new ServletException("cannot init()",th);
    }
  }

  
  @Override
  public void destroy()
  {
    LOGGER.info("receives destroy()");
    LOGGER.info("proper shutdown is completed when 'shutdown completed' is logged");
    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    
    // The scheduler and dispatcher are destroyed before any worker is told to end. Every worker
    // receives end() before the first join, so they wind down together instead of one after
    // another.
    if (_scheduler!=null)
    {
      _scheduler.destroy();
      _scheduler=null;
    }
    
    if (_dispatcher!=null)
    {
      _dispatcher.destroy();
      _dispatcher=null;
    }
    
    for (TimexThread t : _threadpool)
    {
      t.end();
    }
    for (TimexThread t : _threadpool)
    {
      try
      {
        if (t!=null)
        {
          t.join();
        }
      }
      catch (InterruptedException iex)
      {
        LOGGER.warn
          (
            new StringBuilder()
            .append("while destroy() joins thread [")
            .append(t.getName())
            .append("] got [")
            .append(iex.getMessage())
            .append("]")
            .toString()
            ,iex
          );
      }
      LOGGER.info("thread [{}] end",t.getName());
    }
    
    _threadpool=null;
    LOGGER.info("shutdown completed");
    LOGGER.info("destroy() done");
  }
  
  
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res)
  throws ServletException, IOException
  {
    doProcess(req,res);
  }

  
  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res)
  throws ServletException, IOException
  {
    // A POST with a missing or empty id is handled like a GET. Otherwise the xml parameter is
    // stored as a cached job under that id in the job directory. The response status 200 is set
    // once the job is scheduled, before any worker has processed it.
    String sid=req.getParameter("id");
    if (sid==null || "".equals(sid))
    {
      doProcess(req,res);
    }
    else
    {
      LOGGER.debug("receives job with sid [{}]",sid);
      
      String sxml=req.getParameter("xml");
      
      CachedJob job = CachedJob.makeJob(_jobqueue,sid,sxml);
      _scheduler.schedule(job);
      
      res.setStatus(HttpServletResponse.SC_OK);
    }
  }
  
  
  /**
   * Has no statements, so GET requests and POSTs without an id write nothing to the response.
   */
  private void doProcess(HttpServletRequest req, HttpServletResponse res)
  throws ServletException, IOException
  {
  }
  
  
  /**
   * Returns the parameter, or defaultvalue when the parameter is missing or empty. If both are
   * absent, the parameter is treated as mandatory and a ServletException is thrown. Example:
   * threadNum unset with default "1" logs and returns "1".
   */
  private static String getServletInitParameter(ServletConfig sercon, String parametername, String defaultvalue)
  throws ServletException
  {
    String result=sercon.getInitParameter(parametername);
    
    if (result==null || result.equals("")) result=defaultvalue;
    
    if (result==null)
    {
      throw new ServletException
        (
          new StringBuilder()
          .append("servlet init parameter [")
          .append(parametername)
          .append("] is mandatory")
          .toString()
        );
    }
    
    LOGGER.info("servlet init parameter [{}] is [{}]",parametername,result);
    
    return result;
  }
  
  
  /**
   * Resolves a path-valued parameter. A parametertype of 'd' means directory and any other char
   * means file. The option decides what happens when the target is missing: CREATE makes it, READ
   * requires it, and null only warns. Missing or empty values fall back to defaultvalue, and a
   * null default makes the parameter mandatory.
   */
  private static String getServletInitParameterPath(ServletConfig sercon, String parametername, char parametertype, String defaultvalue,StandardOpenOption option)
  throws ServletException
  {
    String result=sercon.getInitParameter(parametername);
    
    if (result==null || result.equals("")) result=defaultvalue;
    
    if (result==null)
    {
      throw new ServletException
        (
          new StringBuilder()
          .append("servlet init parameter [")
          .append(parametername)
          .append("] is mandatory")
          .toString()
        );
    }
    
    // Reached only when defaultvalue is the empty string; an unset parameter then yields null
    // instead of a path.
    if (("").equals(result))
    {
      LOGGER.info("servlet init parameter [{}] is not set",parametername);
      
      return null;
    }
    
    // A value starting with two backslashes, or with a drive letter, a colon and a slash or
    // backslash, is kept as is. Anything else, including a leading "/", is resolved under the web
    // app with getRealPath. So "/jobs/" becomes the app's real jobs folder, while C:\data\jobs is
    // left unchanged.
    if (!result.matches("(\\\\\\\\|[a-zA-Z]:(\\\\|/)).*"))
    {
      result=sercon.getServletContext().getRealPath(result);
    }
    
    // Backslashes become forward slashes and directories get a trailing slash, so C:\data\jobs
    // with type 'd' comes out as C:/data/jobs/.
    result=result.replace('\\','/');
    
    if (parametertype=='d' && !result.endsWith("/"))
    {
      result=result.concat("/");
    }
    
    LOGGER.info("servlet init parameter [{}] is [{}]",parametername,result);
    
    File f=new File(result);
    
    if (!f.exists() && option==StandardOpenOption.CREATE)
    {
      if (parametertype=='d')
      {
        f.mkdirs();
      }
      else try
      {
        // A failed createNewFile is ignored here, because the check below still throws for CREATE
        // when the file is absent.
        f.createNewFile();
      }
      catch (IOException ex)
      {
        // it is ok
      }
    }
    
    // With CREATE or READ, a missing target or one of the wrong kind is fatal. With any other
    // option, such as the null passed for jobQ, only a warning is logged and the path is still
    // returned.
    if (parametertype=='d'?!f.isDirectory():!f.isFile())
    {
      if (option==StandardOpenOption.CREATE || option==StandardOpenOption.READ)
      {
        throw new ServletException
          (
            new StringBuilder()
            .append("servlet init parameter [")
            .append(parametername).append("] is not a ")
            .append(parametertype=='d'?"directory":"file")
            .append(" or it doesn't exist")
            .toString()
          );
      }
      LOGGER.warn
        (
          new StringBuilder()
          .append("servlet init parameter [")
          .append(parametername).append("] is not a ")
          .append(parametertype=='d'?"directory":"file")
          .append(" or it doesn't exist")
          .toString()
        );
    }
    
    return result;
  }
  
  
  /**
   * Resolved job directory, ending in "/", given both to the Scheduler and to CachedJob.makeJob in
   * doPost.
   */
  private String _jobqueue;
  
  private Scheduler _scheduler;
  
  private Dispatcher _dispatcher;
  
  /**
   * Holds the workers started by init; destroy() sets it to null after joining them.
   */
  private List<TimexThread> _threadpool;
  

  private static final Logger LOGGER=LogManager.getLogger(TimexServlet.class);
  
}
