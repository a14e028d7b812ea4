/*
 * Annotates RSS items by passing them through a chain of Processor modules (entity matching,
 * entity guessing, variant identification, geographic matching, or classes loaded by name) built
 * in the order of a space-separated processing order. In servlet mode, init reads parameters,
 * fills the insertion-ordered modules map, initializes each module, then starts the Scheduler, the
 * Dispatcher queues and nThreads worker NEROneProcessor threads that share that map. doPost either
 * queues a job file under jobQ for those workers, or annotates an XML or JSON payload
 * synchronously through a lazily created NEROneProcessor and writes the result back. doGet fetches
 * an item by guid from a finder service or renders a status page, while main runs the same chain
 * from the command line through initOutsideTheServlet.
 */
package it.jrc.nerone;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.jrc.dispatcher.Dispatcher;
import it.jrc.emmutils.HTTPStream;
import it.jrc.nerone.entitymatcher.EntityMatcher;
import it.jrc.nerone.geomatcher.GeoMatcher;
import it.jrc.nerone.variantguesser.VariantException;
import it.jrc.nerone.variantguesser.VariantGuessPool;
import it.jrc.nerone.variantguesser.VariantIfs;
import it.jrc.rss.RSS;
import it.jrc.rss.RSSItem;
import it.jrc.rss.RSSParser;
import it.jrc.rss.SimpleElement;
import it.jrc.scheduler.CachedJob;
import it.jrc.scheduler.Scheduler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;

/**
 * scheduler and dispatcher are static, so every instance shares them and the last init to run
 * wins; init must complete before a job post or destroy, since they are only assigned there.
 */
public class NEROne extends HttpServlet {

	private static final boolean DEBUG = false;

	public static final String VERSION = "1.7.1";
	public static final boolean ADD_MORE_RESULTS = false;
	
	public static long items = 0, found = 0, empty = 0, average = 0, longest = 0;

	private static Logger log = LogManager.getLogger(NEROne.class);
	
	private static Scheduler scheduler;
	private static Dispatcher dispatcher;

	public static String longestGUID;

	/**
	 * Directory holding queued job files; set in init, then used by isInsideJobQ to check ids and
	 * by CachedJob.makeJob to place them.
	 */
	private String jobQ = null;

	private RSSParser rssparser = new RSSParser();
	private int nThreads;
	/**
	 * Keys are the names from the processing order, and iteration follows insertion order, which
	 * is the order modules run in; a name given twice keeps its first position but the later
	 * instance replaces the value.
	 */
	private LinkedHashMap<String, Processor> modules = new LinkedHashMap<String, Processor>();
	/**
	 * Stays 0 when the maxEntities parameter is absent; here it is only logged.
	 */
	private int maxEntities;

	private ArrayList<NEROneProcessor> threadPool;
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		// Must run before the first getParameter call, otherwise the container may already have
		// decoded the form parameters with its default encoding.
		request.setCharacterEncoding("utf-8");
		
		String sId = request.getParameter("id");
		
		String sRSS = request.getParameter("xml");

		String json = request.getParameter("json");

		// Checked in order id, json, xml: a non-empty id wins even if a payload is also sent, and
		// an empty id falls through to the payload branches.
		if (sId != null && !sId.equals("")) {
			// Rejects ids that resolve outside jobQ, so a job file cannot be written elsewhere on
			// disk.
			if (!isInsideJobQ(sId)) {
				log.error(new StringBuilder("BAD job id:").append(sId).toString());
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			log.info(new StringBuilder("received job for ").append(sId).toString());
			// The job is only queued; the 200 status is returned before any worker has processed
			// it.
			CachedJob job = CachedJob.makeJob(jobQ, sId, sRSS);
			scheduler.schedule(job);
			response.setStatus(HttpServletResponse.SC_OK);
		} else if (json != null) {
			log.info("A CALL OUTSIDE processing chain JSON format!");
			try {
				// processJson writes the body and status itself; only IOException is caught here,
				// so a runtime exception from JSON parsing propagates to the container.
				processJson(json, response);
			} catch (IOException e) {
				log.error("Problem processing json!", e);
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} else if (sRSS != null) {
			log.debug("A CALL OUTSIDE processing chain");
			RSS singleRss = null;
			try {
				Reader rin = new StringReader(sRSS);
				// The parsed RSS object is annotated in place by process and then serialized back,
				// so the reply carries the original items plus the added elements.
				singleRss = rssparser.parse(rin);
				process(singleRss);
				response.setCharacterEncoding("utf-8");
				response.setContentType("text/xml");
				singleRss.toXML(response.getWriter());
				response.setStatus(HttpServletResponse.SC_OK);
				
			} catch (Exception ex) {
				log.error(new StringBuilder("Problem analyzing the rss  ").append(" ").append(sRSS).toString(), ex);
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} else {
			log.error(new StringBuilder("BAD inclumming request:").append(sRSS).toString());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}

	}

	/**
	 * Both paths are canonicalized, which resolves ".." and symbolic links before comparing. With
	 * jobQ /w/jobs, id "a.xml" gives /w/jobs/a.xml and passes, "../x" gives /w/x and fails, and
	 * "." equals the base and fails. Path.startsWith compares whole name elements, so /w/jobs2 is
	 * not inside /w/jobs.
	 */
	private boolean isInsideJobQ(String id) throws IOException {
		File base = new File(jobQ).getCanonicalFile();
		File target = new File(base, id).getCanonicalFile();
		return target.toPath().startsWith(base.toPath()) && !target.equals(base);
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		
		log.info("Initializing NEROne!");
		
		super.init(config);
		
		try {
			
			config.getServletName();
			
			String realPath = config.getServletContext().getRealPath("/");
			// Some containers give the root without a trailing separator; the names below are
			// appended to it.
			if (!realPath.endsWith(File.separator)) realPath += File.separator;
			
			// A configured jobQ is appended to the context root as is, so it must not start with a
			// separator.
			jobQ = config.getInitParameter("jobQ");
			if (jobQ != null && !jobQ.equals("")) {
				jobQ = realPath + jobQ;
			} else {
				// Without a jobQ parameter, jobs go to the jobs directory under the context root.
				jobQ = config.getServletContext().getRealPath("/jobs/");
			}
			log.info(new StringBuilder("jobs live in:").append(jobQ).toString());

			// Queue definition file, relative to the context root, defaulting to queues.xml there.
			String qDef = config.getInitParameter("qDef");
			if (qDef != null && !qDef.equals("")) {
				qDef = realPath + qDef;
			} else {
				qDef = new StringBuilder(String.valueOf(realPath)).append("queues.xml").toString();
			}
			log.info(new StringBuilder("queue definition file live at:").append(qDef).toString());

			String sThreads = config.getInitParameter("nThreads");
			nThreads = 4;
			if (sThreads != null && !sThreads.equals("")) {
				// A non-numeric value throws NumberFormatException, which the outer catch turns
				// into a failed init.
				nThreads = new Integer(sThreads);
			}
			log.info(new StringBuilder("the number of worker threads: ").append(nThreads).toString());

			if (config.getInitParameter("finderUrl") != null && !config.getInitParameter("finderUrl").equals("")) {
				// Overrides the default finderUrl field used by fromFinder only when the parameter
				// is non-empty.
				finderUrl = config.getInitParameter("finderUrl");
			}

			scheduler = new Scheduler(jobQ);

			dispatcher = new Dispatcher();
			try {
				// Queues are defined by the qDef file, and their storage lives in the Qs directory
				// under the context root.
				dispatcher.initQs(qDef, new StringBuilder(String.valueOf(realPath)).append("Qs/").toString());
			} catch (Exception ex) {
				throw new Exception("could not init client qs", ex);
			}

			String sMaxEntities = config.getInitParameter("maxEntities");
			if (sMaxEntities != null && !sMaxEntities.equals("")) {
				maxEntities = new Integer(sMaxEntities);
			}
			log.info(new StringBuilder("the maximum number of Entities in MRU list: ").append(maxEntities).toString());

			String processingOrder = config.getInitParameter("processingOrder");
			if(processingOrder == null || "".equals(processingOrder)) {
				// The concatenation yields double spaces ("EntityMatcher  EntityGuesser VariantIfs
				// GeoMatcher"); split(" ") then produces empty tokens, which instantiateModules
				// skips by length.
				processingOrder = "EntityMatcher "
						+ " EntityGuesser"
						+ " VariantIfs "
						+ " GeoMatcher" ; 
				log.info(new StringBuilder("The processing order is the DEFAULT '").append(processingOrder).append("'").toString());
			} else {
				log.info(new StringBuilder("The processing order is  '").append(processingOrder).append("'").toString());
			}

			// Order matters: modules are created, the selector gets the same order, modules are
			// initialized, and only then do worker threads start and receive the shared modules
			// map.
			instantiateModules(config, processingOrder);	
			
			selector = new Selector();
			selector.setProcessingOrder(processingOrder);
			
			initModules();
			
			initProcesses();
			initResourceManager(config);
			
			log.info("NEROne  Init successful!");
			LogManager.getLogger("evaluation").info("NEROne  Init successful!");
			
		} catch (Exception e) {
			log.error("NEROne failed to initizize!!! ", e);
			throw new ServletException("NEROne failed to initizize!!! ", e);
		}
	}

	/**
	 * One periodically checked resource: the init parameter name, the URL it came from, and a
	 * modification time in milliseconds.
	 */
	public static class Resource {
		String file;
		String url;
		long lastUpdated;
	}

	ArrayList<Resource> ress = new ArrayList<Resource>();
	/**
	 * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
	 */
	public static final long RESOURCE_INTERVAL = 60 * 60 * 1000;

	private void initResourceManager(ServletConfig config) {
		// collects the "resourceFileN" init parameters and checks them periodically with UpdateResources
		Enumeration<String> names = config.getInitParameterNames();
		
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			// String.matches needs the whole name to match, so exactly one digit is allowed:
			// resourceFile0 to resourceFile9 are collected, resourceFile10 is not.
			if (name.matches("resourceFile[0-9]")) {
				String val = config.getInitParameter(name);
				log.info(new StringBuilder("Updating the file : ").append(name).append("  using ").append(val).toString());
				Resource r = new Resource();
				r.file = name;
				r.url = val;
				// The time comes from a file named after the parameter itself, resolved against
				// the process working directory; File.lastModified gives 0 when no such file
				// exists.
				r.lastUpdated = new File(name).lastModified();
				ress.add(r);
			}
		}
		if(ress.size() > 0) {
			UpdateResources ur = new UpdateResources(ress, this);
			// A daemon timer does not keep the JVM alive; the first check runs one interval after
			// init, then hourly at a fixed rate.
			java.util.Timer timer = new java.util.Timer(true);
			timer.scheduleAtFixedRate(ur, RESOURCE_INTERVAL, RESOURCE_INTERVAL);
		}
	}



	/**
	 * Initializes modules in processing order; the first exception stops the loop and propagates
	 * to init.
	 */
	private void initModules() throws Exception {
		for(String moduleName : modules.keySet()) {
			Processor proc = modules.get(moduleName);
			proc.init();
		}
		
	}

	/**
	 * Each token picks a factory: a "class:" prefix loads a class by reflection, known names use
	 * their own init parameters, and unknown names are logged and left out of modules, so they
	 * never run.
	 */
	private void instantiateModules(ServletConfig config, String processingOrder) throws Exception {
		ServletContext servletContext = config.getServletContext();
		
		for(String moduleName : processingOrder.split(" ")) {
			if(moduleName.length() > 0) {
				if(moduleName.startsWith("class:")) {
					// A missing moduleResources parameter passes null to new File in initGeneric,
					// which throws NullPointerException and fails init.
					modules.put(moduleName,
							initGeneric(moduleName, config.getInitParameter("moduleResources")));
				} else {
					switch(moduleName) {
					case "EntityMatcher": 
						// Parameters that are absent stay null through realPath; initEntityMatcher
						// then requires only entityFile to exist.
						modules.put(moduleName,
							initEntityMatcher(
								realPath(servletContext, config.getInitParameter("userDefFile")),
								realPath(servletContext, config.getInitParameter("entityURL")),
								realPath(servletContext, config.getInitParameter("entityFile"))
							)
						);
					    break; 
					case "GeoMatcher" :         
						modules.put(moduleName,
							initGeoMatcher(
								realPath(servletContext, config.getInitParameter("geoFile")),
								realPath(servletContext, config.getInitParameter("isoFile")),
								realPath(servletContext, config.getInitParameter("langFile")),
								config.getInitParameter("matcherName"))
						);
						break;
					case "EntityGuesser" : 
						modules.put(moduleName,
							initEntityGuesser(
									realPath(servletContext, config.getInitParameter("grammarFile")),
									config.getInitParameter("guesserVerbose")
									)
							);
						break;

					case "VariantIfs"  : 
											// idfFile must name a directory; initVariantIfs reads
											// types.txt inside it.
											modules.put(moduleName,
															initVariantIfs(
																		realPath(servletContext, config.getInitParameter("idfFile"))
									)
								);
						break; 

					default : log.error("module name not recognized. Modules names should be separated by space. possible module names : EntityMatcher or GeoMatcher or EntityGuesser or VariantIfs. Found: "+moduleName);
					}
				}
			}
		}
	}

	/**
	 * Instanziate a GenericProcessor with a class named class:this.my.package.CLassName
	 */
	private Processor initGeneric(String moduleName, String resDir) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		// Keeps everything after the first colon, e.g. "class:a.b.C" becomes "a.b.C".
		moduleName = moduleName.substring(moduleName.indexOf(":") + 1);
		log.info(new StringBuilder("Instanziating ").append(moduleName).toString());
		// The class needs an accessible no-argument constructor and must be a GenericProcessor, or
		// the cast throws ClassCastException.
		GenericProcessor ret = (GenericProcessor) Class.forName(moduleName).newInstance(); // reflection.
		ret.setResourceDir(new File(resDir));
		return ret;
	}

	/**
	 * Returns null for a null parameter so callers keep an absent setting absent instead of
	 * pointing at the context root itself.
	 */
	private String realPath(ServletContext c, String initParameter) {
		if(initParameter == null) return null;
		log.debug(new StringBuilder("Returning ").append(c.getRealPath(".")).append("/").append(initParameter).toString());
		return c.getRealPath(".") + "/" + initParameter;
	}

	/**
	 * Stops the scheduler and dispatcher, then asks each worker to stop; an exception from one
	 * worker is logged and the loop moves on to the next.
	 */
	@Override
	public void destroy() {
		log.info("Stopping NEROne...");

		scheduler.destroy();

		dispatcher.destroy();

		for(int i  = 0; i< threadPool.size(); i++) {
			try {
				NEROneProcessor p = threadPool.get(i);
				log.info(new StringBuilder("stopping ").append(p.getName()).toString());
				p.pleaseDie();
				p = null;
			} catch (Exception e) {
				log.warn("destroying", e);
			}
		}
		
		log.info("NEROne stopped");
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// A fromFinder request is answered with annotated XML and never reaches the status page.
		String guid = request.getParameter("fromFinder");
		if(guid != null && !"".equals(guid)) {
			fromFinder(guid, response);
			return;
		}

		// action=init reinitializes every module before the status page is rendered.
		if ("init".equals(request.getParameter("action"))) reInit();

		//ok need to get the file to get the date.
		try {
		    // The jar path is built from the parent of the context root plus the context path.
		    String filename = getServletContext().getRealPath("..");
		    filename += getServletContext().getContextPath() + "/WEB-INF/lib/nerone.jar";
		    File file = new File(filename);
		    if(file.exists()) {
			    JarFile jarfile = new JarFile(filename);
			    Manifest manifest = jarfile.getManifest();
	
			    Attributes attrs = manifest.getMainAttributes();
			    for (Iterator<?> it1 = attrs.keySet().iterator(); it1.hasNext();)
			    {
			        Attributes.Name attrName = (Attributes.Name)it1.next();
			        attrs.getValue(attrName);
			    }
	
			    // Only the Built-Date main attribute of the manifest reaches the page.
			    if (attrs.getValue("Built-Date") != null)
			         request.setAttribute("date", attrs.getValue("Built-Date"));
		    }
		    else {
		    	log.debug(new StringBuilder("File not found.").append(filename).toString());
		    }
		    // resolved against the web app root, as the GeoMatcher module reads it
		    filename = realPath(getServletContext(), getInitParameter("geoFile"));
		    // getInitParameter may return null, in which case the file is reported as not
		    // found; only IOException is caught here.
		    if(filename != null && new File(filename).exists()) {
		        long time = new File(filename).lastModified();
		        // Reports the geo file's modification time as day/month/year.
		        request.setAttribute("resources", new SimpleDateFormat("dd/MM/yyyy").format(new Date(time)));
		    }
		    else request.setAttribute("resources", new StringBuilder("File ").append(filename).append(" not found!").toString());
	    }
	    catch (IOException e)
	    {
	    }

		request.setAttribute("version", VERSION);
		
		// Relative path, so the JSP is resolved against the request's path.
		request.getRequestDispatcher("__info.jsp").forward(request, response);
	}


	/**
	 * Delegates to each module's reInit in processing order; the first exception propagates and
	 * skips later modules.
	 */
	public void reInit() {
		log.info("Reinitializing!");
		for(Processor proc: modules.values()) {
			proc.reInit();
		}
	}

	
	
	/**
	 * The guid is appended directly to finderUrl; try-with-resources closes the HTTP stream on
	 * success and on failure.
	 */
	private void fromFinder(String guid, HttpServletResponse response) {
		RSSParser parser = new RSSParser();
		try(HTTPStream stream = new HTTPStream(finderUrl + guid)) {
			RSS rss = parser.parse(new InputStreamReader(stream, "utf-8"));
			log.info(rss.getItems());
			process(rss);
			response.setCharacterEncoding("utf-8");
			response.setContentType("text/xml");
			rss.toXML(response.getWriter());
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			log.error(new StringBuilder("Problem reading from the Finder ").append(finderUrl).append(guid).toString(), e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
	}

	/**
	 * Replaced in init when the finderUrl parameter is set.
	 */
	private String finderUrl = "http://203.0.113.10/Finder/Finder?op=search&q=guid%3A";

	/**
	 * A null list is ignored; otherwise each listed element is removed from the item.
	 */
	private static void removeElements(ArrayList<SimpleElement> arrayList, RSSItem item) {
		if(arrayList != null) {
			for(SimpleElement elem: arrayList) {
				item.removeElement(elem);
			}
		}
	}

	private Selector selector;

	/**
	 * Created on the first process call and reused afterwards; it captures modules and selector,
	 * so init or initOutsideTheServlet must have run first.
	 */
	private NEROneProcessor asyncProcessor = null;




	protected GeoMatcher initGeoMatcher(String geoFileName, String isoFileName, String langFileName, String matcherName) {

		log.info(new StringBuilder("Geofile is in : ").append(geoFileName).toString());
		log.info(new StringBuilder("Isofile is in : ").append(isoFileName).toString());
		log.info(new StringBuilder("Langfile is in : ").append(langFileName).toString());

		GeoMatcher gmatcher = new GeoMatcher(geoFileName, isoFileName, langFileName, matcherName);
		return gmatcher;
	}
	
	protected EntityMatcher initEntityMatcher(String userDefFile, String entityURL, String entityFile) throws Exception {
		// userDefFile and entityURL may be null, but a missing or absent entityFile stops module
		// creation.
		if (entityFile == null || !new File(entityFile).exists()) {
			throw new Exception(new StringBuilder("Problem finding entityFile ").append(entityFile).toString());	
		}
		log.info(new StringBuilder("Entity is in : ").append(entityFile).toString());
		EntityMatcher ematcher = new EntityMatcher(userDefFile, entityURL, entityFile);
		return ematcher;
	}

	
	/**
	 * A VariantException is logged and null is returned, so a null value is then stored in modules
	 * under "VariantIfs".
	 */
	private VariantIfs initVariantIfs(String ifspath) throws Exception {
		if(ifspath == null || !new File(ifspath).exists() || !new File(ifspath).isDirectory()) {
			throw new Exception(new StringBuilder("Problem finding ifspath ").append(ifspath).toString());
		} else {
			VariantIfs vifs = null;
			try {
				vifs = new VariantIfs(ifspath, ifspath+"/types.txt", false);
			} catch (VariantException e) {
				log.error("Problem initing the VariantIfs", e);
			}
			return vifs;
		}
	}

	/**
	 * Verbose only for exactly "true", case-sensitive; "true".equals also copes with a null
	 * parameter.
	 */
	protected VariantGuessPool initEntityGuesser(String grammarpath, String guessverbose) throws Exception {
		
		boolean verbose = false;
		if("true".equals(guessverbose)) verbose = true;
		
		VariantGuessPool eguesserpool=null;
		eguesserpool = new VariantGuessPool(grammarpath, verbose);
        return eguesserpool;
	}
	
private VariantGuessPool initEntityGuesser(String grammarpath, String ifspath, String guessverbose) {

        boolean verbose = false;
        if (guessverbose != null && guessverbose.equals("true")) {
            verbose = true;
        }
        VariantGuessPool eguesserpool=null;
        try {
            eguesserpool = new VariantGuessPool(grammarpath, verbose);
            if(ifspath != null) {
            	VariantIfs vifs = new VariantIfs(ifspath, ifspath+"/types.txt", false);
            	eguesserpool.setVariantIfs(vifs);
            }
        } catch (Exception e) {
            e.printStackTrace(); // need to handle the exception
        }
        return eguesserpool;
    }

	
	
	/**
	 * The scheduler starts before the workers that pull from it; each worker shares the scheduler,
	 * dispatcher and modules, and threadPool keeps them so destroy can stop them.
	 */
	private void initProcesses() {
		
		log.info("init processes");
		
		threadPool = new ArrayList<>();

		scheduler.start();
		
		// start the worker threads of the pool
		for(int nP = 0; nP < nThreads ; nP++) {
				NEROneProcessor processRSS = new NEROneProcessor(scheduler, dispatcher, modules);
				processRSS.start();
				threadPool.add(processRSS);
				log.info(new StringBuilder("Started ").append(processRSS.getName()).toString());
		}
		
	}

	
	private void reinitEntities() {
		log.warn("Method NEROne.reinitEntities not yet implemented");
	}
	
	private void reinitGeoResources() {
		log.warn("Method NEROne.reinitGeoResources not yet implemented");
	}
	
	/**
	 * Arguments: RSS file, resources directory, and an optional output directory that defaults to
	 * the working directory. Logging is configured from config/log4j2.xml relative to the working
	 * directory.
	 */
	public static void main(String[] args) {
		String FILEPATH = null;
		String RESOURCES_DIR = null;
		String OUTPUT_DIR = ".";
		System.out.println("============ STARTING NERone");
		
		if(args.length < 2) {
			System.out.println("Please pass in: 1) Path to RSS file  2) Resources path");
			return;
		}
		for(int i = 0; i < args.length; i++) {
			System.out.println(String.format("Command Line Argument %d is %s", i, args[i])); 
		}
		FILEPATH = args[0];
		RESOURCES_DIR = args[1];
		
		if(args.length>2) {
			OUTPUT_DIR = args[2];
		}
		
		System.out.println("FILEPATH: "+FILEPATH);
		System.out.println("RESOURCES_DIR: "+RESOURCES_DIR);
		System.out.println("OUTPUT_DIR: "+OUTPUT_DIR);
		
		LoggerContext context = (org.apache.logging.log4j.core.LoggerContext) LogManager.getContext(false);
		File file = new File("config/log4j2.xml");
		context.setConfigLocation(file.toURI());		
		
		RSSParser parser = new RSSParser();
		try {
			RSS rss  = null;
			InputStreamReader razdieron = new InputStreamReader(new FileInputStream(FILEPATH), "utf-8");
			rss = parser.parse(razdieron);
			Iterator<RSSItem> it = rss.getItems().iterator();
			// clear previously added annotation tags
			while(it.hasNext()) {
				RSSItem item = it.next();
				// Removing earlier annotations keeps a rerun on an already processed file from
				// stacking up duplicate tags.
				removeElements(item.getElements("emm:entity"), item);
				removeElements(item.getElements("emm:guess"), item);
				removeElements(item.getElements("emm:georss"), item);
				removeElements(item.getElements("emm:fullgeo"), item);
			}
			
			// Wall-clock milliseconds, used at the end to print init time and processing time
			// separately.
			double start = System.currentTimeMillis();

			
			NEROne one = new NEROne();
			// A null selector makes initOutsideTheServlet build one from the same processing
			// order.
			one.initOutsideTheServlet("EntityMatcher EntityGuesser VariantIfs GeoMatcher", RESOURCES_DIR, null);

			double init = System.currentTimeMillis();
			
			one.process(rss);
			
			double end = System.currentTimeMillis();


			FileOutputStream fop = null;
			try {
				File f = new File(OUTPUT_DIR+"/result.xml");
				fop = new FileOutputStream(f);
				
				// if file doesn't exists, then create it
				if (!f.exists()) {
					f.createNewFile();
				}
				
				String xmlString = rss.toString();
				System.out.println(xmlString);
				
				// get the content in bytes
				byte[] contentInBytes = xmlString.getBytes();
				
				fop.write(contentInBytes);
				fop.flush();
				fop.close();

				System.out.println("Done");

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (fop != null) {
						fop.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}			

			System.out.println("------------------------------------------------");
			for(RSSItem item: rss.getItems()) {
				// Items without elements are skipped.
				if(item.getElements() == null) continue;
				for(SimpleElement georss: item.getElements("emm:entity")) {
					System.out.println(georss);
				}
				System.out.println();
				for(SimpleElement georss: item.getElements("emm:guess")) {
					System.out.println(georss);
				}
				System.out.println();
				for(SimpleElement georss: item.getElements("emm:ifs")) {
					System.out.println(georss);
				}
				System.out.println();
				for(SimpleElement georss: item.getElements("emm:georss")) {
					System.out.println(georss);
				}
				System.out.println();
				for(SimpleElement georss: item.getElements("emm:fullgeo")) {
					System.out.println(georss);
				}
			}
			System.out.println();
			
			// Both durations are printed in milliseconds.
			System.out.println("Inizialization : " + (init-start));
			System.out.println("Processing     : " + (end-init));
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Runs the same chain on a fixed input file and resources directory, both relative to the
	 * working directory, and prints the annotations without writing a file.
	 */
	public static void mainForHritso(String[] args) {
		
		LoggerContext context = (org.apache.logging.log4j.core.LoggerContext) LogManager.getContext(false);
		File file = new File("config/log4j2.xml");
		context.setConfigLocation(file.toURI());		
		
		RSSParser parser = new RSSParser();
		try {
			RSS rss  = null;
			InputStreamReader razdieron = new InputStreamReader(new FileInputStream("test/infosec.xml"), "utf-8");
			rss = parser.parse(razdieron);
			
			NEROne one = new NEROne();
			one.initOutsideTheServlet("EntityMatcher EntityGuesser VariantIfs GeoMatcher", "apache-tomcat-8.5.4/webapps/resources", null);
			
			one.process(rss);
			
			double end = System.currentTimeMillis();

			System.out.println("------------------------------------------------");
			for(RSSItem item: rss.getItems()) {
				for(SimpleElement georss: item.getElements("emm:entity")) {
					System.out.println(georss);
				}
				System.out.println();
				for(SimpleElement georss: item.getElements("emm:guess")) {
					System.out.println(georss);
				}
				System.out.println();
				for(SimpleElement georss: item.getElements("emm:ifs")) {
					System.out.println(georss);
				}
				System.out.println();
				for(SimpleElement georss: item.getElements("emm:georss")) {
					System.out.println(georss);
				}
				System.out.println();
				for(SimpleElement georss: item.getElements("emm:fullgeo")) {
					System.out.println(georss);
				}
			}
			System.out.println();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	Gson gson = null;
	
	/**
	 * The Gson instance is built once per servlet instance and reused. The body must be a JSON
	 * array of items, for example two objects give an RSS with two items; the reply is the
	 * annotated item array as JSON.
	 */
	private RSS processJson(String json, HttpServletResponse response) throws IOException {
		if(gson == null) {
			GSONExclusions mine = new GSONExclusions();
			gson = new GsonBuilder().setExclusionStrategies(mine).
					registerTypeAdapter(ArrayList.class, mine).create();
		}
		RSS ret = new RSS();
		// Wrapped in a Vector because setItems is given a Vector here.
		ret.setItems(new Vector<>(Arrays.asList(gson.fromJson(json, RSSItem[].class))));
		process(ret);
		response.setContentType("application/json");
		gson.toJson(ret.getItems(), response.getWriter());
		response.setStatus(HttpServletResponse.SC_OK);		
		return ret;
	}			
	
	
	/**
	 * Runs synchronously on the caller's thread and annotates rss in place, bypassing the
	 * scheduler and worker threads.
	 */
	public void process(RSS rss) {
		if(asyncProcessor == null) {
			asyncProcessor = new NEROneProcessor(this.modules, selector);
		}
		this.asyncProcessor.process(rss);
	}

	/**
	 * Wraps a single item in a new RSS, so one item takes the same path as a feed.
	 */
	public void process(RSSItem item) {
		RSS rss = new RSS();
		rss.addItem(item);
		process(rss);
	}

	
	/**
	 * Standalone setup: each module reads fixed file names under resDir. Unlike
	 * instantiateModules, empty tokens reach the switch default and are only logged. Exceptions
	 * are printed, not thrown, so modules may be partly filled. No scheduler or workers are
	 * started, so only process is usable afterwards.
	 */
	public void initOutsideTheServlet(String processingOrder, String resDir, Selector sel) {
		if(processingOrder == null || "".equals(processingOrder)) {
			processingOrder = "EntityMatcher EntityGuesser VariantIfs GeoMatcher";
		} 
		
		try {
			
			for(String moduleName : processingOrder.split(" ")) {
				if(moduleName.startsWith("class:")) {
					modules.put(moduleName,
							initGeneric(moduleName, resDir+"/timex_resources"));
				} else {
					switch(moduleName){
					case "EntityMatcher": 
						String entityFile = resDir+"/entities.gzip";
						log.info(new StringBuilder("Entity is in : ").append(entityFile).toString());
						modules.put(moduleName,
							initEntityMatcher(null, null, entityFile)
						);
					    break; 
					case "GeoMatcher" :
						String geoFile = resDir+"/geonames.txt.gz";
						String isoFile = resDir+"/iso2gid.txt";
						String langFile = resDir+"/iso-languagecodes.txt";
						log.info(new StringBuilder("Geofile is in : ").append(geoFile).toString());
						log.info(new StringBuilder("Isofile is in : ").append(isoFile).toString());
						log.info(new StringBuilder("Langfile is in : ").append(langFile).toString());
						modules.put(moduleName,
								initGeoMatcher(geoFile, isoFile, langFile, "outsideServlet")
						);
						break;
					case "EntityGuesser" : 
						String grammarFile = resDir+"/named_entities_grammars";
						modules.put(moduleName,
							initEntityGuesser(grammarFile, "false")
						);
						break;
					
					case "VariantIfs"  : 
						String ifsFile = resDir+"/identifier_numex_timex_recognition"; 
						modules.put(moduleName,
										initVariantIfs(ifsFile)
								);
						break; 
					
					default : log.info("module name not recognized. Modules names should be separated by space. possible module names : EntityMatcher or GeoMatcher or EntityGuesser");
					}
				}
			}
			
			// A supplied selector is used as is, so its processing order may differ from the one
			// used to build modules.
			if(sel == null) {
				selector = new Selector();
				selector.setProcessingOrder(processingOrder);
			} else selector = sel;
			
			initModules();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}
