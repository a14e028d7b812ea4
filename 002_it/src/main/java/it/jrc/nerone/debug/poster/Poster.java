/*
 * Runs a servlet that sets up RSS job processing when the container initializes it. init resolves
 * a jobs directory and a queue-definition file from init parameters, relative to the web-app root.
 * It creates a Scheduler and a Dispatcher in static fields and starts a PosterThread. That thread
 * takes jobs from the scheduler one at a time, parses each as an RSS feed and hands the feed text
 * to the dispatcher. destroy shuts down the scheduler and dispatcher, then stops the thread
 * through a static flag and an interrupt. GET requests only receive a fixed text.
 */
package it.jrc.nerone.debug.poster;

import it.jrc.dispatcher.Dispatcher;
import it.jrc.rss.RSS;
import it.jrc.rss.RSSParser;
import it.jrc.scheduler.CachedJob;
import it.jrc.scheduler.Scheduler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Poster extends HttpServlet {
	private static Logger log = LogManager.getLogger(Poster.class);

	private String jobQ;
	private PosterThread pthread;
	private static Scheduler scheduler;
	private static Dispatcher dispatcher;
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// Every GET gets the same fixed text, encoded as UTF-8; closing the writer flushes it into
		// the response.
		OutputStreamWriter wri=new OutputStreamWriter(resp.getOutputStream(), "utf-8");
		wri.write("Poster!!!");
		wri.close();
	}
	/* (non-Javadoc)
	 * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		System.out.println("Initializing Poster!");
		log.info("Initializing Poster!");
		super.init(config);

		try {
			String name=config.getServletName();
			String realPath=config.getServletContext().getRealPath("/");
			// Some containers give the root without a trailing separator; names are appended to it.
			if(!realPath.endsWith(File.separator)) realPath+=File.separator;
			
			// A non-empty jobQ is taken relative to the web-app root, so a root of "/srv/app/" and
			// jobQ "q" give "/srv/app/q"; otherwise the container's "/jobs/" path is used.
			jobQ = config.getInitParameter("jobQ");
			if(jobQ!=null&&!jobQ.equals("")){
				jobQ=realPath+jobQ;
			}else jobQ=config.getServletContext().getRealPath("/jobs/");
			log.info("jobs live in:"+jobQ);

			String qDef= config.getInitParameter("qDef");

			// Without a qDef parameter the queue definitions are read from "queues.xml" at the
			// web-app root.
			if(qDef!=null&&!qDef.equals("")){
				qDef=realPath+qDef;
			} else qDef=realPath+"queues.xml";
			log.info("queue definition file live at: "+qDef);
			
			String nThreads=config.getInitParameter("nThreads");
			
			// Both are static because the static nested PosterThread reaches them directly, and
			// both must exist before that thread starts.
			scheduler=new Scheduler(jobQ);
			dispatcher=new Dispatcher();

			// Client queues live under "Qs/" at the root; a failure here is wrapped and becomes
			// the ServletException thrown below.
			try{ dispatcher.initQs(qDef, realPath+"Qs/");
			} catch (Exception ex){ throw new Exception("could not init client qs",ex);}

			// The worker starts last, once the scheduler and dispatcher it uses right away are in
			// place.
			pthread=new PosterThread();
			pthread.start();
			log.info("Poster Init successful!");
			
		} catch (Exception e) {
			log.error("NEROne faild to initizize!!! ",e);
			throw new ServletException("NEROne faild to initizize!!! ",e);
		} 
	}

	@Override
	public void destroy(){
		// Scheduler and dispatcher are shut down first; stopping the worker afterwards only clears
		// the flag and interrupts, and any error there is logged, not thrown.
		scheduler.destroy();
		dispatcher.destroy();
		try{ 
			log.info("stopping thread...");
			pthread.pleaseDie(); 
			pthread=null;
		}catch(Exception e){
			log.warn("destroying",e);
		}

		log.info("Poster stopped");
	}

	/**
	 * Run flag shared by the worker loop and pleaseDie; the loop also clears it when the scheduler
	 * hands back no job.
	 */
	static private boolean bRunning=true;
	static RSSParser rssParser=new RSSParser();


	public static class PosterThread extends Thread{
		public PosterThread(){}
		public void pleaseDie(){
			bRunning=false;
			this.interrupt();
		}

		@Override
		public void run(){
			while(bRunning){
				CachedJob job=(CachedJob)scheduler.next();
				// A null job from the scheduler ends the loop for good, just as pleaseDie does.
				bRunning=job!=null;
				if(bRunning){
					try{
						log.info("processing job "+job.getId());
						RSS rss=rssParser.parse(job.getReader());
						Vector items=rss.getItems();
						log.info("items to do ="+items.size());
						
						// The whole feed goes out as one message under the feed's guid; the item
						// list is used only for the log count.
						dispatcher.send(rss.getGuid(), rss.toString());
						// The job is deleted only after parsing and sending both succeed; any
						// exception marks it failed instead.
						job.delete();
					}catch(Exception e){
						log.error("error processing RSS for "+job.getId(),e);
						job.fail();
					}
				}
			}
		}
	}

}
