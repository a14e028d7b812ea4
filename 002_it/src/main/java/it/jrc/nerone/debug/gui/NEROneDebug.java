/*
 * Runs entity, variant and geo recognition over RSS items as a servlet, either queuing posted jobs
 * for background worker threads or processing one posted RSS document at once and returning it.
 * Initialisation reads servlet parameters, builds a scheduler and dispatcher, builds the
 * recognition modules in the configured order, calls each module's init, then starts worker
 * threads. The scheduler, the dispatcher and the ordered module map are shared by all workers.
 * Synchronous processing loads each item's stored results, passes them through every module in map
 * order, then writes them onto the item as elements. A main method and initOutsideTheServlet run
 * the same pipeline without a container.
 */
package it.jrc.nerone.debug.gui;

import it.jrc.dispatcher.Dispatcher;
import it.jrc.nerone.NEROneProcessor;
import it.jrc.nerone.NerResult;
import it.jrc.nerone.Processor;
import it.jrc.nerone.entitymatcher.EntityMatcher;
import it.jrc.nerone.geomatcher.GeoMatcher;
import it.jrc.nerone.variantguesser.VariantException;
import it.jrc.nerone.variantguesser.VariantGuessPool;
import it.jrc.nerone.variantguesser.VariantIfs;
import it.jrc.rss.RSS;
import it.jrc.rss.RSSItem;
import it.jrc.rss.RSSParser;
import it.jrc.scheduler.CachedJob;
import it.jrc.scheduler.Scheduler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NEROneDebug extends HttpServlet {
	/**
	 * Gates only the "file not found" debug message in doGet.
	 */
	private static final boolean DEBUG = true;


	public static final String VERSION = "0.1";
	private static Logger log = LogManager.getLogger(NEROneDebug.class);
	private Scheduler scheduler;
	private Dispatcher dispatcher;

	/**
	 * Null until init resolves it; then handed to every CachedJob made in doPost.
	 */
	private String jobQ = null;
	private RSSParser rssparser = new RSSParser();

	private int nThreads;
	/**
	 * Insertion order follows processingOrder, and process iterates in that order, so it is the
	 * order modules run. A repeated name replaces the module but keeps its first position.
	 */
	private LinkedHashMap<String, Processor> modules = new LinkedHashMap<String, Processor>();
	/**
	 * Stays 0 when the maxEntities parameter is absent; in this class it is only logged.
	 */
	private int maxEntities;
	/**
	 * Filled by initProcesses; destroy walks it to stop each worker.
	 */
	private ArrayList<NEROneProcessor> threadPool;


	/**
	 * A non-empty id queues the xml as a job and answers 200 before any processing; no id but an
	 * xml parameter processes inline and returns the XML; neither gives 400.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, java.io.IOException {

		String sId = null;
		String sRSS = null;
		// Must come before the first getParameter call, or the parameters are decoded with the
		// container default.
		request.setCharacterEncoding("utf-8");
		sId = request.getParameter("id");
		sRSS = request.getParameter("xml");

		// An empty id counts as absent, so the request falls to the inline branch when xml is
		// present.
		if (sId != null && !sId.equals("")) {
			log.info("received job for " + sId);
			// The job reaches the worker threads through the shared scheduler.
			CachedJob job = CachedJob.makeJob(this.jobQ, sId, sRSS);
			scheduler.schedule(job);
			response.setStatus(HttpServletResponse.SC_OK);
		} else if (sRSS != null) {
			RSS singleRss = null;
			try {
				Reader rin = null;
				rin = new StringReader(sRSS);
				singleRss = rssparser.parse(rin);

				// Adds elements to the parsed items in place, which is why toXML below writes the
				// results.
				process(singleRss);
				// Set before getWriter so the writer encodes UTF-8.
				response.setCharacterEncoding("utf-8");
				response.setContentType("text/xml");
				singleRss.toXML(response.getWriter());

				response.setStatus(HttpServletResponse.SC_OK);
				// Reads the first item's emm:fullgeo elements for the log; an RSS with no items
				// throws here and ends in the catch.
				log.debug("Answer 200" + ((RSSItem)singleRss.getItems().get(0)).getElements("emm:fullgeo").size()
						+ "  " + ((RSSItem)singleRss.getItems().get(0)).getElements("emm:fullgeo"));
			} catch (Exception e1) {
				// Any parse, processing or output failure yields 500; singleRss is still null if
				// parsing failed.
				log.error("Problem analyzing the rss " + singleRss + "  " + sRSS, e1);
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} else {
			// Reached only when id is missing or empty and xml is null.
			log.error("BAD inclumming request:" + sRSS);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST); // bad request
		}
	}

	public void init(ServletConfig config) throws ServletException {
		log.info("Initializing NEROne!");
		// Stores the config so getServletConfig in doGet returns it.
		super.init(config);
		try {
			String servletName = config.getServletName();

			String realPath = config.getServletContext().getRealPath("/");
			// Some containers give the root without a trailing separator; names are appended to it.
			if (!realPath.endsWith(File.separator)) realPath += File.separator;

			// init job queue
			this.jobQ = config.getInitParameter("jobQ");
			// A given jobQ is resolved against the webapp root; otherwise the webapp's /jobs/
			// directory is used.
			if (this.jobQ != null && !this.jobQ.equals("")) {
				this.jobQ = realPath + this.jobQ;
			} else {
				this.jobQ = config.getServletContext().getRealPath("/jobs/");
			}
			log.info("jobs live in:" + this.jobQ);

			String qDef = config.getInitParameter("qDef");
			if (qDef != null && !qDef.equals("")) {
				// Same resolution for the queue definition, defaulting to queues.xml at the root.
				qDef = realPath + qDef;
			} else {
				qDef = realPath + "queues.xml";
			}
			log.info("queue definition file live at:" + qDef);

			// number of threads
			String sThreads = config.getInitParameter("nThreads");
			// Default of 4 workers; a non-numeric value throws NumberFormatException, which fails
			// init through the outer catch.
			this.nThreads = 4;
			if (sThreads != null && !sThreads.equals("")) {
				this.nThreads = (new Integer(sThreads)).intValue();
			}
			log.info("the number of worker threads: " + nThreads);

			// Created here but only started in initProcesses, after all modules are ready.
			scheduler = new Scheduler(this.jobQ);
			dispatcher = new Dispatcher();
			try {
				// Client queue files live under the root's Qs/ directory.
				dispatcher.initQs(qDef, realPath + "Qs/");
			} catch (Exception ex){
				throw new Exception("could not init client qs", ex);
			}

			String sMaxEntities = config.getInitParameter("maxEntities");
			if (sMaxEntities != null && !sMaxEntities.equals("")) {
				this.maxEntities = (new Integer(sMaxEntities)).intValue();
			}
			log.info("the maximum number of Entities in MRU list: " + this.maxEntities);

			// Modules are built and initialised before any worker starts, so no thread sees an
			// uninitialised module.
			initModules(config);
			for (Processor module : modules.values())
				module.init();

			initProcesses();
			log.info("NEROne  Init successful!");
		} catch (Exception e) {
			// Rethrowing as ServletException tells the container the servlet cannot serve
			// requests.
			log.error("NEROne faild to initizize!!! ", e);
			throw new ServletException("NEROne faild to initizize!!! ", e);
		}
	}

	/**
	 * Splits on single spaces; doubled spaces give empty tokens, which the length check skips. A
	 * missing processingOrder parameter throws a NullPointerException and fails init. Unknown
	 * names are logged and skipped.
	 */
	private void initModules(ServletConfig config) throws Exception {
		String processingOrder = config.getInitParameter("processingOrder");
		log.info ("The processing order is  '" + processingOrder + "'");
		for (String moduleName : processingOrder.split(" ")) {
			if (moduleName.length()>0) {
				log.debug("Initing : '" + moduleName + "'");
				switch (moduleName) {
				case "EntityMatcher":
					// Throws when entityFile is null or does not exist, which fails init.
					EntityMatcher ematcher = initEntityMatcher(config.getInitParameter("userDefFile"), 
							config.getInitParameter("entityURL"), 
							config.getInitParameter("entityFile")
					);
					modules.put(moduleName, ematcher);
					break;
				case "GeoMatcher":
					GeoMatcher gmatcher = initGeoMatcher(config.getInitParameter("geoFile"), 
							config.getInitParameter("isoFile"), 
							config.getInitParameter("langFile"),
							config.getInitParameter("matcherName")); 

					modules.put(moduleName, gmatcher);
					break;
				case "EntityGuesser":
					VariantGuessPool guesserpool = initEntityGuesser(config.getInitParameter("grammarFile"), config.getInitParameter("guesserVerbose"));
					modules.put(moduleName, guesserpool);
					break;
				case "VariantIfs":
					// idfFile must name an existing directory holding types.txt.
					VariantIfs v = initVariantIfs(config.getInitParameter("idfFile"));
					modules.put(moduleName, v);
					break;

				default: 
					log.error("module name not recognized. Modules names should be separated by space. " +
							"possible module names : EntityMatcher or GeoMatcher or EntityGuesser or VariantIfs. Found: " + moduleName);
				}
			}
		}
	}

	/**
	 * Stops the scheduler and dispatcher first, then asks each worker to stop; a failure on one
	 * worker is logged and the loop continues with the next.
	 */
	public void destroy() {
		scheduler.destroy();
		dispatcher.destroy();
		for (int i=0; i<this.threadPool.size(); i++) {
			try {
				NEROneProcessor p = (NEROneProcessor) this.threadPool.get(i);
				log.info("stopping " + p.getName());
				p.pleaseDie();
				p = null;
			} catch (Exception e) {
				log.warn("destroying", e);
			}
		}
		log.info("NEROne stopped");
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, java.io.IOException {
		// "initgeoresources" and "initentities" are matched ignoring case; any other value, or
		// none, shows the info page.
		String action = request.getParameter("action");
		if ("initgeoresources".equalsIgnoreCase(action)) {
			reinitGeoResources();
			response.getWriter().write("Setting the matchword as NOT initilized... please stop all the instances");
		} else if ("initentities".equalsIgnoreCase(action)) {
			reinitEntities();
		} else {
			String filename = "";
			try {
				// Built from the parent of the webapp root plus the context path, e.g. context
				// "/nerone" gives <parent>/nerone/WEB-INF/lib/NEROne.jar.
				filename = getServletContext().getRealPath("..");
				filename = filename + getServletContext().getContextPath() + "/WEB-INF/lib/NEROne.jar";
				File file = new File(filename);
				if (file.exists()){
					JarFile jarfile=new JarFile(filename);
					Manifest manifest=jarfile.getManifest();
					final Attributes attrs=manifest.getMainAttributes();
					for(Iterator it=attrs.keySet().iterator();it.hasNext();) {
						Attributes.Name attrName=(Attributes.Name)it.next();
						final String attrValue=attrs.getValue(attrName);
					}
					// Exposed to the JSP as "date" only when the manifest carries Built-Date.
					if (attrs.getValue("Built-Date")!=null) {
						request.setAttribute("date",attrs.getValue("Built-Date"));
					}
				} else {
					if (DEBUG) log.debug("File not found."+ filename);
				}

				// The geoFile's modification date, as dd/MM/yyyy, tells the page how fresh the geo
				// resources are.
				filename = getServletConfig().getInitParameter("geoFile");
				File matcherwords = new File(filename);
				if (matcherwords.exists()){
					long time = matcherwords.lastModified();
					request.setAttribute("resources", (new SimpleDateFormat("dd/MM/yyyy")).format(new Date(time)));
				} else {
					request.setAttribute("resources", "File "+filename+ " not found!");
				}
			} catch (IOException e) {

			}
			// Set whatever happened above, then the request is forwarded to __info.jsp.
			request.setAttribute("version", VERSION);
			/* forward the request to the info page */
			request.getRequestDispatcher("__info.jsp").forward(request, response);
		}
	}
	
	/**
	 * Logs the three resource paths and constructs the matcher; no existence check is made here.
	 */
	protected GeoMatcher initGeoMatcher(String geoFileName, String isoFileName, String langFileName, String matcherName) {
		log.info("Geofile is in : " + geoFileName);
		log.info("Isofile is in : " + isoFileName);
		log.info("Langfile is in : " + langFileName);
		GeoMatcher gmatcher = new GeoMatcher(geoFileName, isoFileName, langFileName, matcherName);
		return gmatcher;
	}
	
	/**
	 * Only entityFile is checked; userDefFile and entityURL may be null, as initOutsideTheServlet
	 * passes them.
	 */
	protected EntityMatcher initEntityMatcher(String userDefFile, String entityURL, String entityFile) throws Exception {
		if (entityFile==null || !(new File(entityFile).exists())){
			throw new Exception("Problem finding entityFile " + entityFile);
		}
		log.info("Entity is in : " + entityFile);
		EntityMatcher ematcher = new EntityMatcher(userDefFile, entityURL, entityFile);
		return ematcher;
	}
	
	/**
	 * Rejects a null, missing or non-directory path; a VariantException from construction is
	 * logged and null is returned.
	 */
	private VariantIfs initVariantIfs(String ifspath) throws Exception {
		if ((ifspath == null) || (!(new File(ifspath).exists())) || (!(new File(ifspath).isDirectory()))){
			throw new Exception("Problem finding ifspath " + ifspath);
		}
		VariantIfs vifs = null;
		try {
			vifs = new VariantIfs(ifspath , ifspath + "/types.txt" , false);
		} catch (VariantException e1) {
			log.error("Problem initing the VariantIfs" , e1);
		}
		return vifs;
	}
	
	/**
	 * Verbose only for exactly "true"; a null flag means false. Any construction failure is logged
	 * and null is returned.
	 */
	protected VariantGuessPool initEntityGuesser(String grammarpath, String guessverbose) {
		boolean verbose = "true".equals(guessverbose);
		VariantGuessPool eguesserpool = null;
		try {
			eguesserpool = new VariantGuessPool(grammarpath, verbose);
		} catch (Exception e1) {
			log.error("Problem initing the EntityGuesser" , e1);
		}
		return eguesserpool;
	}
	
	/**
	 * Also attaches a VariantIfs built from ifspath when it is non-null; any failure prints the
	 * trace and returns whatever pool was built, possibly null.
	 */
	private VariantGuessPool initEntityGuesser(String grammarpath, String ifspath, String guessverbose) {
		boolean verbose = false;
		if (guessverbose!=null && guessverbose.equals("true")) {
			verbose = true;
		}
		VariantGuessPool eguesserpool = null;
		try {
			eguesserpool = new VariantGuessPool(grammarpath, verbose);
			if (ifspath != null) {
				VariantIfs vifs = new VariantIfs(ifspath , ifspath + "/types.txt" , false);
				eguesserpool.setVariantIfs(vifs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return eguesserpool;
	}

	/**
	 * The scheduler starts before the workers so they have a running source of jobs; each worker
	 * receives the same scheduler, dispatcher and modules.
	 */
	private void initProcesses() {
		log.info("init processes");
		this.threadPool = new ArrayList<NEROneProcessor>();
		// start scheduler
		scheduler.start();
		// start processors
		NEROneProcessor processRSS;
		for(int nP=0; nP<this.nThreads; nP++) {
			processRSS = new NEROneProcessor(scheduler, dispatcher, modules);
			processRSS.start();
			this.threadPool.add(processRSS);
			log.info("Started " + processRSS.getName());
		}
	}

	private void reinitEntities() {
		throw new RuntimeException("Method NEROne.reinitEntities not yet implemented");
	}

	private void reinitGeoResources() {
		throw new RuntimeException("Method NEROne.reinitGeoResources not yet implemented");
	}
	

	/**
	 * Parses one stored test job, builds modules from a resource directory, processes the job and
	 * prints the resulting RSS.
	 */
	public static void main(String[] args) {
		NEROneDebug one = new NEROneDebug();
		RSSParser parser = new RSSParser();
		try {
			RSS rss = parser.parse(
								new InputStreamReader(
                                        new FileInputStream(
                                            			"test/tobetested/test.042609.541.351.job.xml"
											 ),
											 "utf-8"
								));
			one.initOutsideTheServlet("D:/workspace/NEROne/apache-tomcat-8.5.4/webapps/resources");
			one.process(rss);
			rss.toXML(new OutputStreamWriter(System.out));
			System.out.println(rss);
			log.info(rss);
			}catch (Exception e) {e.printStackTrace();}
		
	}


	/**
	 * Builds a processor from the modules alone, with no scheduler or dispatcher, and delegates.
	 */
	private void process(RSS rss) throws ClassNotFoundException, IOException {
		log.debug("Procssing with "+modules.keySet());
		NEROneProcessor proc = new NEROneProcessor(modules);
		process(rss, proc);
	}
	
	public void process(RSS rss, NEROneProcessor proc) throws ClassNotFoundException, IOException {
		// Each item is processed independently against the same module map.
		for (RSSItem item: rss.getItems()) {
			// Results are reloaded from the store on each pass, so each item starts from a fresh
			// copy of its own stored list before the modules add to it.
			ArrayList<NerResult> results = loadFromStore(item);
			// Every module receives the same results list, so a later module sees what earlier
			// ones added.
			for (Map.Entry<String, Processor> m:modules.entrySet()) {
				log.debug("Processing with  : "+m.getKey());
				((Processor)m.getValue()).process(item, results);
			}
			log.debug("Processed " + results.size() + " results!" + results);
			// Elements are added only after all modules have run on the item.
			addResults(results, item);
			log.debug("te3h item has "+item.getElements("emm:fullgeo"));
		}
	}

	/**
	 * Chooses the element form by entitySource; GEO results are written only when chosen as geo or
	 * full geo and are otherwise logged as discarded; any other source, null included, gets a
	 * simple element.
	 */
	private void addResults(ArrayList<NerResult> results, RSSItem item) {
		for (NerResult res:results) {
			log.debug("try to add " + res);
			if (res.entitySource==NerResult.EntitySource.MATCHED) {
				item.addElement(res.toMatchedElement());
				log.debug("as match "+item.getGuid()+" " + res.entId + " " + res.match);
			} else if (res.entitySource==NerResult.EntitySource.GUESSED) {
				item.addElement(res.toGuessedElement());
				log.debug("as guess "+item.getGuid()+" " + res.entId + " " + res.match);
			} else if (res.entitySource==NerResult.EntitySource.GEO){
				if (res.isChosenAsFullGeo() || res.chosenAsGeo) {
					item.addElement(res.toGeoElement());
					log.debug("as GEO "+item.getGuid()+" " + res.entId + " " + res.match);
				} else {
					log.error("DISCARDING  "+item.getGuid() + " " + res.entId + " " + res.match);
				}
			} else {
				item.addElement(res.toSimpleElement());
			}
		}
	}

	private ArrayList<NerResult> loadFromStore(RSSItem item) throws IOException, ClassNotFoundException {
		// A relative name, so the store resolves against the process working directory.
		File storeDir = new File("storeDir");
		// The item's own guid names the store file, with '/' and '\' as '_' as NEROneProcessor
		// writes it.
		String guid = item.getGuid();
		// e.g. guid "a/b\c" reads storeDir/a_b_c.match; a null guid throws NullPointerException.
		File file = new File(storeDir, guid.replace('/', '_').replace('\\', '_')+".match");
		String storePath = storeDir.getCanonicalPath() + File.separator;
		// Refuses any name whose canonical path falls outside the store directory.
		if (!file.getCanonicalPath().startsWith(storePath)) {
			throw new IOException("Match file for item " + guid + " is not inside " + storeDir);
		}
		// A missing file throws FileNotFoundException; the stream is closed by try-with-resources.
		try (ObjectInputStream objIn = new ObjectInputStream(new FileInputStream(file) )) {
			// Unchecked cast; the file must hold a serialized ArrayList of NerResult or a
			// ClassCastException follows.
			return (ArrayList<NerResult>) objIn.readObject();
		}
	}

	/**
	 * Wraps the single item in a new RSS so it takes the same path as a full feed.
	 */
	public void process(RSSItem item) throws ClassNotFoundException, IOException {
		RSS rss = new RSS();
		rss.addItem(item);
		process(rss);
	}
	
	/**
	 * Uses a fixed order and fixed file names under resDir; an exception is printed, and init runs
	 * on modules only when every build succeeded.
	 */
	public void initOutsideTheServlet(String resDir) {
		try {
			String processingOrder = "EntityMatcher EntityGuesser VariantIfs GeoMatcher";
			for (String moduleName : processingOrder.split(" ")) {
				switch (moduleName) {
				case "EntityMatcher":
					String entityFile = resDir + "/entities.gzip";
					log.info("Entity is in : " + entityFile);
					EntityMatcher ematcher = initEntityMatcher(null, null, entityFile);
					modules.put(moduleName, ematcher);
					break;
				case "GeoMatcher":
					String geoFile = resDir + "/geonames.txt.gz";
					String isoFile = resDir + "/iso2gid.txt";
					String langFile = resDir + "/iso-languagecodes.txt";
					log.info("Geofile is in : " + geoFile);
					log.info("Isofile is in : " + isoFile);
					log.info("Langfile is in : " + langFile);
					GeoMatcher gmatcher = initGeoMatcher(geoFile, isoFile, langFile, "outsideServlet"); 
					modules.put(moduleName, gmatcher);
					break;
				case "EntityGuesser":
					String grammarFile = resDir + "/named_entities_grammars";
					VariantGuessPool guesserpool = initEntityGuesser(grammarFile, "false");
					modules.put(moduleName, guesserpool);
					break;
				case "VariantIfs":
					String ifsFile = resDir + "/identifier_numex_timex_recognition";
					VariantIfs v = initVariantIfs(ifsFile);
					modules.put(moduleName, v);
					break;
				default: 
					log.info("module name not recognized. Modules names should be separated by space. possible module names : EntityMatcher or GeoMatcher or EntityGuesser");
				}
			}
			for (Processor module : modules.values())
				module.init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
