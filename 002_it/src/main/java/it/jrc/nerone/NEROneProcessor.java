/*
 * Worker thread that runs named-entity processing over RSS jobs. run takes CachedJobs from the
 * Scheduler until next returns null, then parses each job's reader into an RSS. It passes the RSS
 * through process and sends rss.toString() to the Dispatcher, deleting the job on success and
 * failing it on any exception. process splits long item texts into chunks and, per chunk, has all
 * modules match into one shared result list. It then writes that list to disk, has every module
 * process it, updates the static counters in NEROne and hands the list to the Selector. Chunk
 * items merge what they find back into the original item, so the dispatched RSS carries the
 * results.
 */
package it.jrc.nerone;

import it.jrc.dispatcher.Dispatcher;
import it.jrc.rss.RSS;
import it.jrc.rss.RSSItem;
import it.jrc.rss.RSSParser;
import it.jrc.rss.SimpleElement;
import it.jrc.scheduler.CachedJob;
import it.jrc.scheduler.Scheduler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NEROneProcessor extends Thread {

	private final static boolean DEBUG = false;

	/**
	 * TIme debugging, just for analysis purposes
	 */
	public static final boolean DEBUG_TIME = false;

	private final static boolean DELETE_ME=false;

	/**
	 * I split the big (larger than BIG_TEXT_LIMIT) items?
	 */
	private static final boolean SPLIT_BIG_ITEMS= true;
	
	static boolean SPLIT_DEBUG = false;

	/**
	 * This is the limit over which I split the items
	 */
	private static final int BIG_TEXT_LIMIT = 200*1024;

	private static Logger  log = LogManager.getLogger(NEROneProcessor.class);

	private boolean bRunning = true;
	private Scheduler scheduler;
	private Dispatcher dispatcher;
	private RSSParser rssParser = new RSSParser();

	/**
	 * Iteration order of this map is the order in which modules match and process each item.
	 */
	private Map<String, Processor> modules;
	private Selector selector;
	private static int instance = 0;

	public NEROneProcessor(Scheduler scheduler, Dispatcher dispatcher, Map<String, Processor> modules){
		super("NerOne"+instance++);
		this.scheduler = scheduler;
		this.dispatcher = dispatcher;
		this.modules = modules;
		this.selector = new Selector();
	}
	
	public NEROneProcessor(
			Scheduler scheduler, 
			Dispatcher dispatcher, 
			Map<String, Processor> modules, 
			Selector sel ){
		super("NerOne"+instance++);
		this.scheduler = scheduler;
		this.dispatcher = dispatcher;
		this.modules = modules;
		this.selector = sel;
	}
	
	/**
	 * Built without a Scheduler or Dispatcher, so only process can be used; run dereferences both.
	 */
	public NEROneProcessor(Map<String, Processor> modules, Selector sel){
		this.modules = modules;
		this.selector = sel;
	}
	
	public NEROneProcessor(Map<String, Processor> modules){
		this.modules = modules;
		this.selector = new Selector();
	}

	/**
	 * bRunning is reassigned from each job, so a null job from the scheduler ends the loop.
	 * job.delete runs only after the result was sent, while any exception from parsing, processing
	 * or sending calls job.fail instead.
	 */
	public void run() {
		CachedJob job;
		while ( bRunning ) {
			job = (CachedJob)scheduler.next();
			bRunning = job != null;
			if ( bRunning ) {
				try {
					log.info("processing job "+job.getId());
					RSS rss = rssParser.parse(job.getReader());
					Vector<RSSItem> items = rss.getItems();
					log.info("items to do ="+items.size());
					process(rss);
					dispatcher.send(rss.getGuid(), rss.toString());
					job.delete();
				}catch(Exception e) {
					log.error("error processing RSS for "+job.getId(),e);
					job.fail();
				}
			}
		}
	}

	/**
	 * All modules match into one list per item before any of them processes it, so each process
	 * call sees the matches of every module. pXTime[0] is stamped before the first process call
	 * and pXTime[i] after module i. With three modules the array has four slots, and each logged
	 * time is the difference of neighbours. elapsed covers both the match and the process phases.
	 */
	public void process(RSS rss){
		Vector<RSSItem> items = null;
		if ( SPLIT_BIG_ITEMS) {
			SplitRss splitter = new SplitRss(rss);
			items = splitter.getItemsSplit();
		}

		long[] pXTime; 
		long elapsed = 0;
		for ( RSSItem item : items) {
			ArrayList<NerResult> results = new ArrayList<NerResult>();

			elapsed = System.currentTimeMillis();
			for (Map.Entry<String, Processor> module : modules.entrySet()) {
				module.getValue().match(item, results);
			}
			log.debug("Matched "+results.size()+" results!");
			storeMatches(item, results);

			pXTime= new long[modules.size()+1];
			int count=1;
			pXTime[0] = System.currentTimeMillis();

			for (Map.Entry<String, Processor> module : modules.entrySet()){
				module.getValue().process(item, results);
				pXTime[count]=System.currentTimeMillis();
				log.debug("PROCESS TIME "+module.getKey()+"  "+(pXTime[count]-pXTime[count-1]));
				count++;
			}

			elapsed = System.currentTimeMillis()-elapsed;

			String msg = "Processed "+results.size()+" results!"+((DEBUG)? "  elapsed="+(0.001f*elapsed)+" sec": "");
			log.debug(msg);

			addResults(results, item);
		}
	}

/**
 * Selects results.
 * @param results
 * @param item
 */
	private void selectResults(
			ArrayList<NerResult> results, 
			RSSItem item) {
		selector.select(results, item);
	}

	/**
	 * Serializes the match list with Java serialization into storeDir, relative to the working
	 * directory. Slashes and backslashes in the guid become underscores, so a chunk guid "a/b/0"
	 * is written as "storeDir/a_b_0.match", replacing any earlier file. Errors are only logged, so
	 * one failed write does not stop the job.
	 */
	private void storeMatches(
			RSSItem item, 
			ArrayList<NerResult> results) {
		
		File storeDir = new File("storeDir");
		if ( !storeDir.exists() ) {
			storeDir.mkdirs();
		}

		log.debug("Storing matches for "+item.getGuid());
		FileOutputStream out;
		ObjectOutputStream objOut;
		try{
			String name = item.getGuid().replace('/', '_').replace('\\', '_');
			storeDir = new File(storeDir, name+".match");
			out = new FileOutputStream(storeDir);
			objOut = new ObjectOutputStream(out);
			objOut.writeObject(results);
			objOut.close();
		}catch(Exception e) {
			log.error("Problem storing "+item.getGuid(), e);
		}
	}

	private void addResults(
			ArrayList<NerResult> results, 
			RSSItem item) {

		// These are static counters shared with NEROne: items seen, total results, and items with
		// no results.
		NEROne.items++;
		NEROne.found += results.size();
		if ( results.size() == 0) {
			NEROne.empty++;
		}

		selector.select(results, item);
	}

	/**
	 * Setting the flag ends the loop after the current job, and interrupt lets the thread leave an
	 * interruptible wait.
	 */
	public void pleaseDie() {
		bRunning = false;
		interrupt();
	}

	static class SplitRss extends RSS {
		private RSS rss;

		public SplitRss(RSS original) {
			this.rss = original;
		}

		/**
		 * Items shorter than the limit are kept as they are, and a null text becomes "" first. A
		 * longer text is cut at the first ". " found at least the limit past the previous cut. For
		 * a 500000-character text with ". " at 210000 and 420000, the first cut falls at 210000,
		 * with ". " starting the next chunk. Later cuts add 2, giving 420002. The chunks are
		 * [0,210000), [210000,420002) and [420002,500000), with guids suffixed /0, /210000 and
		 * /420002. With no ". " left, the chunk runs to the end of the text.
		 */
		public Vector<RSSItem> getItemsSplit() {
			Vector<RSSItem> ret = new Vector<RSSItem>();
			for ( RSSItem item : rss.getItems() ) {
				if ( item.getText() == null ) {
					item.setText("");
				}
				if ( item.getText().length() < BIG_TEXT_LIMIT ) {
					ret.add(item);
				} else {
					String text = item.getText();
					// here it's big
					int curr = text.indexOf(". ", BIG_TEXT_LIMIT);
					if ( curr == -1 ) {
						log.warn("I can't split the item "+item.getGuid());
						curr = text.length();
					}
					SplitRSSItem newOne = new SplitRSSItem(item, 0, curr);
					newOne.setGuid(newOne.getGuid()+"/"+0);
					ret.add(newOne);
					while ( curr < text.length() ) {
						int oldCurr = curr;
						curr = text.indexOf(". ", curr+BIG_TEXT_LIMIT);
						if ( curr == -1 ) {
							log.warn("I can't split the item "+item.getGuid());
							curr = text.length();
						} else {
							curr+=2;
						}
						newOne = new SplitRSSItem(item, oldCurr, curr);
						newOne.setGuid(newOne.getGuid()+"/"+oldCurr);
						ret.add(newOne);
					}
				}
			}
			return ret;
		}
	}
	/**
	 * One chunk of an item's text, laid out so that offsets found in it are offsets in the
	 * original text. Every chunk of one original shares the original's info map. A map is created
	 * and stored on the original if it has none, so duplicate results from different chunks merge
	 * into one element.
	 */
	static class SplitRSSItem extends RSSItem {
		private RSSItem item;

		public SplitRSSItem(RSSItem original, int from, int to ) {
			super(original);
			if ( original.getInfo() == null ) {
				ents = new HashMap<String, SimpleElement>();
				original.setInfo(ents);
			} else {
				ents = (HashMap<String, SimpleElement>) original.getInfo();
			}
			this.item= original;
			// The first chunk (from 0) is always built before later ones and replaces a null title
			// with "", so getTitle is non-null here.
			if ( from > 0) {
				int length = original.getTitle().length();
				// An empty title is handled apart because a "%0s" format would read 0 as a flag,
				// which %s rejects.
				if ( length == 0) {
					title = "";
				} else {
					// A later chunk's title is blanked to the same length, which keeps text
					// offsets aligned with the original while no match is found in the title
					// twice.
					title = String.format("%"+length+"s", "");
				}
				// The chunk text is padded with from spaces: for from = 210000, position 210000 of
				// the chunk is position 210000 of the original.
				text = String.format("%"+from+"s", "")
						+text.substring(from, to);
			} else {
				if ( original.getTitle() == null ) {
					original.setTitle("");
				}
				title = original.getTitle();
				text = text.substring(0, to);
			}
		}

		HashMap<String, SimpleElement> ents = null;

		/**
		 * The key identifies the same result across chunks; an element name outside these five
		 * kinds throws.
		 */
		@Override
		public void addElement(SimpleElement el) {
			String key = null;
			if ( "emm:entity".equals(el.getName())) {
				key = el.getAttributeValue("id")+el.getAttributeValue("type")+el.getValue();
			}else if ( "emm:georss".equals(el.getName()) 
						|| "emm:fullgeo".equals(el.getName())) {
				key = el.getAttributeValue("id")+el.getAttributeValue("name");
			}else if ( "emm:ifs".equals(el.getName())) {
				key = el.getAttributeValue("type")+el.getAttributeValue("subtype")+el.getValue();
			}else if ( "emm:guess".equals(el.getName())) {
				key = el.getAttributeValue("type")+el.getAttributeValue("subtype")+el.getAttributeValue("name");
			}else if ( "emm:timex".equals(el.getName())) {
				// One element per occurrence, with no count: its position keeps it apart.
				key = el.getAttributeValue("type")+el.getAttributeValue("pos")+el.getValue();
			} else {
				throw new  RuntimeException("Method NEROneProcessor.SplitRSSItem.addElement not yet implemented");
			}
			if (SPLIT_DEBUG) {
				System.out.println("Adding : "+el);
			}
			addThisElement(key, el);
		}
		
		/**
		 * The chunk itself keeps no elements: a new key goes to the shared map and to the original
		 * item. A known key adds the counts and appends the positions. For example, count "2", pos
		 * "10,50" plus count "1", pos "215000" gives count "3", pos "10,50,215000". Both count
		 * attributes must parse as integers.
		 */
		private void addThisElement(String key, SimpleElement el) {
			SimpleElement existing = ents.get(key);
			if ( existing == null ) {
				if (SPLIT_DEBUG) {
					System.out.println("I have null for "+key+"  "+ents);
				}
				ents.put(key, el);
				item.addElement(el);
			} else {
				if (SPLIT_DEBUG) {
					System.out.println("Adding match to "+existing+"   "+existing.getAttributeValue("count")+" - "+el.getAttributeValue("count"));
				}
				int count = Integer.parseInt(existing.getAttributeValue("count"))
						+ Integer.parseInt(el.getAttributeValue("count"));
				existing.setAttribute("count", count+"");
				// With SPLIT_DEBUG on, a position already in the list aborts with an exception.
				if ( SPLIT_DEBUG && existing.getAttributeValue("pos").contains(
						el.getAttributeValue("pos"))) {
					System.err.println("Problem with "+key+"  "
							+existing.getAttributeValue("pos")+"  "+el.getAttributeValue("pos"));
					throw new RuntimeException("Problem!!");
				}
				existing.setAttribute("pos", 
						existing.getAttributeValue("pos")+","+el.getAttributeValue("pos"));
				if (SPLIT_DEBUG) {
					System.out.println(existing);
				}
			}
		}
	}

	/**
	 * Reads a job file relative to the working directory and prints the item text lengths before
	 * and after wrapping it in SplitRss.
	 */
	public static void main(String[] args) {
		try{
			RSS test = new RSSParser().parse(new InputStreamReader(new FileInputStream("test/3.job.xml"), "utf-8"));
			System.out.println("The items are  "+test.getItems().size());
			for ( RSSItem item : test.getItems() ) {
				System.out.println("\tThe text is "+item.getText().length());
			}
			System.out.println();
			System.out.println();
			test = new SplitRss(test);
			Vector<RSSItem>	items    = test.getItems();
			System.out.println("Item size is   "+items.size());
			for ( RSSItem item : items) {
				System.out.println("the text is '"+item.getText().trim().length()+"'  "+item.getText().trim());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
