package it.jrc.geocoder;

import it.jrc.dispatcher.Dispatcher;
import it.jrc.emmutils.Utils;
import it.jrc.geoutils.GeoUtils;
import it.jrc.matcher.MatchWords;
import it.jrc.rss.RSS;
import it.jrc.rss.RSSItem;
import it.jrc.rss.RSSParser;
import it.jrc.rss.SimpleElement;
import it.jrc.scheduler.CachedJob;
import it.jrc.scheduler.Scheduler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is the actual class that takes RSSItems, and decides
 * what if any geotagging element it has to attach.
 */
public class ProcessRSS extends Thread {
	
	
	public static int DEFAULT=0;
	
	public static int COUNTRIES=1;
	public static int REGIONS=2;
	public static int PROVINCES=3;
	public static int CAPITALS=4;
	public static int MAJORCITIES=5;
	public static int CLASS3=6;
	public static int CLASS4=7;
	public static int CLASS5=8;
	public static int CLASS6=9;
	
	public static MatchWords matcher;
	protected static Scheduler scheduler;
	protected static Dispatcher dispatcher;
	protected RSSParser rssParser;
	protected Logger logger=null;
	
	protected boolean bRunning;
	protected long processed=0;
	protected long fails=0;
	protected GeoDisAmbiguate geodis;
	
	
	public static boolean FULLGEO = false;
	
	public final static boolean PARKS = true;
	
	private final static boolean DEBUG = false;

	private final static boolean STEUU_DEBUG=false;	


	public static boolean USE_ADJECTIVES=true;
	
	public ProcessRSS(String name, 
			   MatchWords m, 
			Scheduler s, 
			Dispatcher d,
			GeoDisAmbiguate gdis,
			String language,
			String path){
		
		super(name);
		geodis = gdis;
		
		logger = LogManager.getLogger(this.getClass().getName());
		
		// The matcher, scheduler and dispatcher are static, so each new instance replaces them for
		// every running thread.
		matcher = m;
		scheduler = s;
		dispatcher = d;
	    rssParser = new RSSParser();

	    bRunning = true;
	}
	
	
	public ProcessRSS(String name, 
			   MatchWords m, 
			GeoDisAmbiguate gdis,
			String language,
			String path){
		
		super(name);
		geodis = gdis;
	
		logger = LogManager.getLogger(name);
		
		// This constructor leaves the scheduler, dispatcher and bRunning unset, so run() exits at
		// once. Instances built this way are meant for direct calls.
		matcher = m;
	    rssParser = new RSSParser();
	}
	
	
	@Override
	public void run(){
		
		while(bRunning){
			// A null job from the scheduler ends the loop. end() also clears the flag, but the
			// loop only notices it after next() returns.
			CachedJob job = (CachedJob)scheduler.next();
			bRunning = (job!=null);
			if (bRunning){
				try {
					long time = System.currentTimeMillis();
					logger.info("Geo on job"+job.getId());
					RSS rss = rssParser.parse(job.getReader());
					 
					String result = runForRSSMixed(rss);
					time = System.currentTimeMillis()-time;
					
					logger.info("Geo result for job "+job.getId()+" "+result+" in "+time/1000 +" secs");
					// The RSS is sent before the job is deleted. If the send throws, the job is
					// marked failed instead of deleted.
					dispatcher.send(rss.getGuid(),rss.toString());
					
					job.delete();

				} catch (Exception e) {
					logger.error("error processing RSS for "+job.getId(),e);
					job.fail();
				}

			}
			
		}	
		
	}
	
	
	public String runForRSSMixed(RSS rss){
		
		Vector<RSSItem> items = rss.getItems();
		logger.info("items to do ="+items.size());
		
		int found=0;
		int missed=0;
		
	for(int i=0; i<items.size(); i++) {
			
			RSSItem item = items.get(i);
			try{
				GeocodeMatchResult result = new GeocodeMatchResult();
				
				// By default the title and description are matched, separated by ". ". With full
				// text enabled, the text replaces the description unless the text is null.
				String tomatch = item.getTitle()+". "+ item.getDescription();
				
				if (GeocodeMatcher.USE_FULL_TEXT){
					
					if( item.getText()==null){
						logger.info("Problem with "+item.getGuid()+" the TEXT is null!!");
						
					}
					else{
						tomatch = item.getTitle()+". "+ item.getText();
					}

				}
				
				matcher.match(tomatch, result);
								
				if (elaborateResults(result,item,tomatch)){
					found++;
				}
				else{
					missed++;
				}
			}
			catch (Exception e){
				logger.error("Problem processing ITEM "+item.getGuid()+" ....continuing anyway",e);
			}
		
		}

	return "Items coded="+found+ " uncoded="+missed;
		}

	public  void runOnRSS(RSS rss, boolean useText, int disambiguateLevel){
		
		Vector<RSSItem> items = rss.getItems();
		logger.info("items to do ="+items.size());

		for(int i=0; i<items.size(); i++) {
						
			RSSItem item = items.get(i);
			runOnRSSItem(item,useText,disambiguateLevel,PARKS);
		}
		
		
		// The counter goes up once per RSS feed, not once per item. It is reset by getResetStats.
		processed++;

	}
	
	
	/**
	 * Geocodes a single item using only its description.
	 * @param item the item to geocode
	 * @return a summary of coded and uncoded items
	 */
	public String runForRSSMixed(RSSItem item){
		

		int found=0;
		int missed=0;
		
	
			
			try{
								
				GeocodeMatchResult result = new GeocodeMatchResult();
				
				String tomatch = item.getDescription();
									
				matcher.match(tomatch, result);
								
				if (elaborateResults(result,item,tomatch)){
					found++;
				}
				else{
					missed++;
				}
			}
			catch (Exception e){
				logger.error("Problem processing ITEM "+item.getGuid()+" ....continuing anyway",e);
			}
		

	return "Items coded="+found+ " uncoded="+missed;
		}

	
	/**
	 * Matches title, description and optionally the text of an item and
	 * returns the top scoring places.
	 * 
	 * @param item the item to geocode
	 * @param useText whether to append the item text
	 * @param disambiguateLevel the disambiguation level
	 * @param alterItem whether to attach the found elements to the item
	 * @return the top scoring elements
	 */
	public ArrayList<SimpleElement> runOnRSSItem(RSSItem item, boolean useText, int disambiguateLevel , boolean alterItem){
		
	GeocodeMatchResult result = new GeocodeMatchResult(true);
				
		String tomatch = item.getTitle()+". "+ item.getDescription();
		
		if (useText && (item.getText()!=null) ){
				// The text is appended with no separator, so the last word of the description can
				// run into the first word of the text.
				tomatch = tomatch+ item.getText();
		}
							
		matcher.match(tomatch, result);
		
		ArrayList<SimpleElement> al;	
		al = disAmbiguateResult(result,item,tomatch,disambiguateLevel);
	
		if (alterItem){
			for (SimpleElement se: al)
				item.addElement(se);
		}
		
		return al;	
	
	}
		

	
	/**
	 * Attaches the disambiguated places, and optionally the full geo results
	 * and the adjectives, to the item.
	 * @param result the match result
	 * @param item the item to enrich
	 * @return true if at least one place was found
	 */
	private boolean elaborateResults(GeocodeMatchResult result, RSSItem item, String tomatch){
			
		Vector<SimpleElement> eresult = geodis.disAmbiguateResult(result,item,tomatch);
		
		boolean found=false;
		
		for(SimpleElement element : eresult ){
			item.addElement(element);
			
			logger.debug("GeoMatcher found: guid: "+item.getGuid()+" "+element.getAttributeValue("name")+"");
			found=true;
		}		
		
		
		//this is all the results
		if (ProcessRSS.FULLGEO){
			for (SimpleElement elem : geodis.getFullGeo() ){			
				item.addElement(elem);
			}
		}
		
		
		//this is all the adjectives
		if (ProcessRSS.USE_ADJECTIVES){
		// The language map lookup is cast to Integer. An unknown language passes null into
		// getAdjectives.
		Vector<SimpleElement> adjs = result.getAdjectives(geodis.idmap, (Integer) geodis.langmap.get(item.getLanguage()) );
			for (SimpleElement adj : adjs ){			
				item.addElement(adj);
			}
		}
		
		if (found)
			logger.info("-");
		
		return found;
		
	}

	/**
	 * Keeps the elements with the highest count; above level 0 every
	 * element after the current maximum is kept as well.
	 * @param result the match result
	 * @param item the item being processed
	 * @return the top scoring elements
	 */
	private ArrayList<SimpleElement> disAmbiguateResult(GeocodeMatchResult result, RSSItem item, String tomatch, int level){
			
		Vector<SimpleElement> eresult = geodis.disAmbiguateResult(result,item,tomatch,level);
		
		//now pick the elements with max score
		ArrayList<SimpleElement> topScores = new ArrayList<SimpleElement>(10);
		
		// The maximum starts at 0, so elements with count 0 or less are kept only as ties or at
		// level > 0, never as a new maximum.
		int max=0;
		
		for(SimpleElement element : eresult ){
			// The id is parsed but not used. It still throws NumberFormatException when the
			// attribute is missing or non-numeric.
			long id = Long.parseLong(element.getAttributeValue("id"));
			int count = Integer.parseInt(element.getAttributeValue("count"));
			
			//check max and add to final result
			if (count>max){
					// A new strict maximum drops everything kept so far, including elements added
					// earlier under level > 0.
					max=count;
					topScores.clear();
					topScores.add(element);
				}
			else{
					// Above level 0, any element that does not raise the maximum is kept, even a
					// lower one. At level 0 only ties with the maximum are kept.
					if (level>0)
					topScores.add(element);
					else{
							if (count==max) topScores.add(element);
				}
			}
		}		
		
		return topScores;
		
	}

	
	public void end(){
		bRunning = false;
		this.interrupt();
	}
	
	/**
	 * Returns {processed, fails} and zeroes both. The read and the reset are not atomic with
	 * respect to a running thread.
	 */
	public long[] getResetStats(){
		
		long[] retval = new long[2];
		
		retval[0] = processed;
		processed = 0;
		retval[1] = fails;
		fails = 0;
		
		return retval;
	}
	
	
	public void testGeoRSS(File filename, boolean useText){
	try{	
		BufferedOutputStream bo = new BufferedOutputStream(new FileOutputStream(filename+"_places"));
	    OutputStreamWriter wri = new OutputStreamWriter(bo,"UTF-8");
	    BufferedOutputStream bo2 = new BufferedOutputStream(new FileOutputStream(filename+"_rest"));
	    OutputStreamWriter wri2 = new OutputStreamWriter(bo2,"UTF-8");

	    
    	BufferedInputStream bi = new BufferedInputStream( new FileInputStream(filename));
		InputStreamReader reader = new InputStreamReader(bi,"UTF-8");
	    
		
		RSS rss = rssParser.parse(reader);
		
		Vector<RSSItem> items = rss.getItems();
		
		// Level 1 keeps every element that does not raise the maximum, so more candidates are
		// written out for evaluation.
		int level = 1;

		// this will fill in the elements for evaluations
		runOnRSS(rss,useText,level);
		
		wri.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<items xmlns:emm=\"http://emm.jrc.it\">");
		wri2.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<items xmlns:emm=\"http://emm.jrc.it\">");
		long id;
		
		 SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		
		 //Now write out stuff
		for(int i=0; i<items.size(); i++) {								
			RSSItem item = items.get(i);
						
			ArrayList<SimpleElement> elems = item.getElements("emm:georss");
			
				if (elems!=null){
					 for (SimpleElement e : elems){
						    if (e.getAttributeValue("name")!=null) {					    	
						    	
						    	id=0;
						    	
						    	// A bad element is logged and skipped, but any text already
						    	// appended for its <item> stays in the output.
						    	try{
						    		
						    	id= Long.parseLong(e.getAttributeValue("id"));
						    	
						    	//countries and regions go to the places file, the rest to the other one
						    	Writer w = wri2;
						    	// Countries and regions go to the "_places" file. Every other id
						    	// goes to the "_rest" file.
						    	if (GeoUtils.isCountry(id) || GeoUtils.isRegion(id)){
						    		w = wri;
						    	}
						    	
						    	w.append("<item>");
						    	e.toXML(w);						    															    	
						    	
						    	
						    	w.append("<date>");w.append(sdf.format(item.getDate()));w.append("</date>\n");
						    	w.append("<name>");w.append(e.getAttributeValue("name"));w.append("</name>\n");
						    	w.append("<lat>"); w.append(e.getAttributeValue("lat"));w.append("</lat>\n");
						    	w.append("<lon>");w.append(e.getAttributeValue("lon"));w.append("</lon>\n");
						    	w.append("<id>");w.append(e.getAttributeValue("id"));w.append("</id>\n");
						    	w.append("<guid>");w.append(item.getGuid());w.append("</guid>");
						    	
						    	w.append("<title>");w.append( Utils.encodeXML(item.getTitle()));w.append("</title>\n");
						    	w.append("<description>");w.append(Utils.encodeXML(item.getDescription()));w.append("</description>\n");
						    	w.append("</item>");
						    	
						    	}
						    	catch (Exception ex){
						    		logger.error(ex);
						    		System.out.println(ex);
						    	}
						    }
					 }
				}
		}

		wri.append("</items>");
		wri2.append("</items>");
		
		wri.flush();
		wri.close();

		
		wri2.flush();
		wri2.close();
		
	}
	catch (Exception e){
		e.printStackTrace();
	}
	
}


public static boolean debugEnabled(){
	return DEBUG;
}

}
