package it.jrc.geocoder;

import it.jrc.dispatcher.Dispatcher;
import it.jrc.matcher.MatchWords;
import it.jrc.nerone.geomatcher.GeoMatcher;
import it.jrc.scheduler.Scheduler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The loader of the old geocoder. The gazetteer (geonames.txt.gz, iso2gid.txt and
 * iso-languagecodes.txt under one directory) is read by nerone's GeoMatcher, whose static maps
 * and named matcher are shared; this class sets up the ProcessRSS that geocodes items with them.
 */
public class GeocodeMatcher {

	private static Logger logger = LogManager.getLogger(GeocodeMatcher.class);

	/** When set, the item's text is matched instead of its description. */
	public static boolean USE_FULL_TEXT = false;

	public GeocodeMatcher() {
	}

	/**
	 * Loads the gazetteer from path and returns the ProcessRSS that uses it. Without a work
	 * directory the ProcessRSS is for direct calls; with one it is started as a worker that takes
	 * the jobs of workDir/jobs/ and sends each geocoded RSS to the queues of workDir/queues.xml.
	 *
	 * @param path the directory of the gazetteer files
	 * @param workDir the worker's directory, or null
	 */
	public ProcessRSS init(String path, String workDir) {
		// The instance is not kept: the constructor fills the static maps and the named matcher
		// read below, so it must run first.
		new GeoMatcher(path + "/geonames.txt.gz", path + "/iso2gid.txt", path + "/iso-languagecodes.txt", null);
		MatchWords matcher = MatchWords.getInstance("geocodeMatcher");
		GeoDisAmbiguate gdis = new GeoDisAmbiguate("geocoder", GeoMatcher.idmap, GeoMatcher.isomap,
				GeoMatcher.langmap, 1, 10);
		if (workDir == null) {
			return new ProcessRSS("geocoder", matcher, gdis, null, path);
		}
		Scheduler scheduler = new Scheduler(workDir + "/jobs/");
		Dispatcher dispatcher = new Dispatcher();
		try {
			// A failure here stops init before any worker is started.
			dispatcher.initQs(workDir + "/queues.xml", workDir + "/Qs/");
		} catch (Exception e) {
			throw new IllegalStateException("could not read " + workDir + "/queues.xml", e);
		}
		ProcessRSS worker = new ProcessRSS("geocoder", matcher, scheduler, dispatcher, gdis, null, path);
		// Started only once the queues are read, so no job is processed without a dispatcher.
		worker.start();
		logger.info("geocoder worker started on " + workDir);
		return worker;
	}
}
