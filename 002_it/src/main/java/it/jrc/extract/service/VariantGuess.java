/*
 * Runs a cascaded grammar over a news item's title and text to find person, organization and,
 * optionally, location names, and attaches the findings to the item. The constructor looks for
 * exactly one .grm file in the given directory and launches a GrammarInterpreter with it.
 * process() joins the title and text into one stream, runs the grammar, and passes each flat
 * feature structure to a GuessHelper. The helper checks each match against the entities already on
 * the item and groups new ones into GuessVariant objects keyed by surface and type. Those variants
 * become emm:guess elements; in evidence mode every raw match also becomes an emm:extractg
 * element, and otherwise tab-separated lines go to the guessing logger. doLocations() and
 * setVariantIfs() only affect process() calls made after them.
 */
package it.jrc.extract.service;

import it.jrc.lt.regexpfs.GrammarInterpreter;
import it.jrc.lt.regexpfs.InputFSArrayList;
import it.jrc.lt.regexpfs.InputFSDArrayList;
import it.jrc.lt.regexpfs.InputFeatureStructure;
import it.jrc.lt.regexpfs.module.CorleoneExternal;
import it.jrc.rss.RSSItem;
import it.jrc.rss.SimpleElement;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class VariantGuess {

	/**
	 * Launched once in the constructor and reused by every process() call.
	 */
	private GrammarInterpreter _gi;
	
	private boolean _verbose;
	
	/**
	 * When set, matches whose rule starts with "l" are turned into location guesses; otherwise
	 * they are dropped.
	 */
	public boolean _dolocations;
	
	/**
	 * Optional hook that is given each item before the grammar runs; null means no hook.
	 */
	private VariantIfs _vifs;
	
	/**
	 * 
	 * @param grammarpath
	 * 		the directory holding the single .grm grammar file to be used.
	 * @param verbose
	 * 		if to have verbose logging or not.  
	 * @throws VariantException
	 * 		if there is not exactly one grammar file or the interpreter cannot be launched.
	 */
	public VariantGuess(String grammarpath, boolean verbose) throws VariantException {
		super();
		
		LOGGER.info("VariantGuess({})", grammarpath);
		
		boolean bverbose = verbose;
		
		Properties confProperties = new Properties();

		// listFiles returns null when the path is not a readable directory, so both null and a
		// count other than one are rejected below.
		File[] af = new File(grammarpath).listFiles(new FileFilter() {
			public boolean accept(File fil) {
				return(fil.getName().endsWith(".grm"));
			}
		});
		
		if ( af == null || af.length != 1 ) {
			throw new VariantException("cannot launch the GrammarInterpreter in [" + grammarpath + "] because #[" + (af==null?0:af.length) + "] grammar file(s) where found instead of [1]"); 
		} else {
			LOGGER.info("VariantGuess({}) using grammar file [{}]", grammarpath, af[0].getName());
		}
		
		confProperties.put("CascadedGrammarFile", af[0].getAbsolutePath());
		confProperties.put("ModuleConfigDirectory", grammarpath);
		confProperties.put("CharacterSet", "UTF-8");
		confProperties.put("DebugModusOn", String.valueOf(bverbose));
		confProperties.put("DebugAllGrammarsOn", String.valueOf(bverbose));
		confProperties.put("SplitingFilesIntoLine", "false");
		_gi = new GrammarInterpreter();
		// The constructor throws unless launch reports success, so a built instance always has a
		// working interpreter.
		if ( _gi.launch(confProperties) == false ) {
			throw new VariantException("cannot launch the GrammarInterpreter in [" + grammarpath + "] because _gi.launch() got [false]");
		}
		_verbose = bverbose;
	}
	/**
	 * Builds and launches the interpreter with the same steps and failure rules as the
	 * two-argument constructor.
	 */
	public VariantGuess(String grammarpath, boolean includeIFS, boolean verbose) throws VariantException {
		super();
		
		LOGGER.info("VariantGuess({})", grammarpath);
		
		boolean bverbose = verbose;
		
		Properties confProperties = new Properties();

		File[] af = new File(grammarpath).listFiles(new FileFilter() {
			public boolean accept(File fil) {
				return(fil.getName().endsWith(".grm"));
			}
		});
		
		if ( af == null || af.length != 1 ) {
			throw new VariantException("cannot launch the GrammarInterpreter in [" + grammarpath + "] because #[" + (af==null?0:af.length) + "] grammar file(s) where found instead of [1]"); 
		} else {
			LOGGER.info("VariantGuess({}) using grammar file [{}]", grammarpath, af[0].getName());
		}
		
		confProperties.put("CascadedGrammarFile", af[0].getAbsolutePath());
		confProperties.put("ModuleConfigDirectory", grammarpath);
		confProperties.put("CharacterSet", "UTF-8");
		confProperties.put("DebugModusOn", String.valueOf(bverbose));
		confProperties.put("DebugAllGrammarsOn", String.valueOf(bverbose));
		confProperties.put("SplitingFilesIntoLine", "false");
		_gi = new GrammarInterpreter();
		if ( _gi.launch(confProperties) == false ) {
			throw new VariantException("cannot launch the GrammarInterpreter in [" + grammarpath + "] because _gi.launch() got [false]");
		}
		_verbose = bverbose;
	}

	public void doLocations() {
		_dolocations = true;
	}	

	public void setVariantIfs(VariantIfs vifs) {
		_vifs = vifs;
	}
		
	/**
	 * 
	 * @param rssi
	 * @param evidence
	 * @throws VariantException
	 */
	public void process(RSSItem rssi, boolean evidence) throws VariantException {
		LOGGER.debug("receives process on item [{}]", rssi.getGuid());
		
		String stream = null;
		int ltitle = 0;
		
		// Title start offsets matter later: a title "Hi" gives stream "Hi. " plus the text and
		// ltitle 4, so any match starting before offset 4 counts as in the title.
		if ( rssi.getTitle() != null && !"".equals(rssi.getTitle()) ) {
			stream = rssi.getTitle() + ". " + rssi.getText();
			// title length plus the ". " separator
			ltitle = rssi.getTitle().length() + 2;
		} else {
			stream = rssi.getText();
		}
		// nothing to be done ...
		if ( stream == null || "".equals(stream) ) { return; }
		
		if ( _vifs != null ) { _vifs.process(rssi); }
			
		// The item's elements are handed to CorleoneExternal before the grammar is applied to the
		// stream.
		CorleoneExternal.setData(rssi.getElements());
		
		InputFSDArrayList ifsdal = null;
		
		if ( _verbose ) {
			ifsdal = _gi.applyToTextDebug(stream.toCharArray());
		} else {
			ifsdal = _gi.applyOnText(stream.toCharArray());
		}
		
		// The grammar output is flattened so each match is one InputFeatureStructure with the rule
		// name at feature 0 and character offsets into the stream.
		InputFSArrayList ifsal = ifsdal.convertToFlatList();
		
		List<SimpleElement> known = rssi.getElements("emm:entity");
		
		// An item without emm:entity elements is treated as having an empty known list, so later
		// lookups need no null checks.
		if ( known == null ) { known = new ArrayList<SimpleElement>(); }
		
		// prepare the helper
		GuessHelper gh = new GuessHelper(evidence, stream, ltitle, known, _dolocations);
		
		// run on ifsal
		for ( int i = 0; i < ifsal.size(); i++ ) {
			InputFeatureStructure ifs = ifsal.get(i);
			gh.add(ifs);
		}
		
		// The guessing log is written only outside evidence mode, one tab-separated line per
		// entity.
		if ( ! evidence ) {
			LOGGER.info("process item [{}] text (length [{}]) with #[{}] entity got #[{}] ifs -> got #[{}] guess variants", rssi.getGuid(), stream.length(), known.size(), ifsal.size(), gh._lgv.size());
			// if known => {LANG}\t{ID}\t{type}\t{string}
			String language = rssi.getLanguage();
			for ( SimpleElement se : gh._known ) {
				// A "+" before the id marks a known entity that some grammar match in this text
				// was resolved to.
				boolean bknown = gh._knowng.contains(se.getValue());
				GUESS.info(MESSAGE_FORMAT, language, (bknown?"+":"") + se.getAttributeValue("id"), se.getAttributeValue("type"),  se.getValue());
			}
			// if unknown => {LANG}\t-1\t{type}\t{string}
			for ( GuessVariant gv : gh._lgv ) {
				// New guesses have no id, so -1 is logged in its place.
				GUESS.info(MESSAGE_FORMAT, language, -1, gv._type, gv._surface);
			}
		}
		
		// modify the rssi ...
		if ( evidence ) {
			for ( SimpleElement se : gh._levidence ) { rssi.addElement(se); }
		}
		
		String context = null;
		
		if ( LOGGER.isDebugEnabled() ) {
			// Twenty spaces on each side let the debug snippets below be cut near the ends of the
			// text without going out of range.
			context = PADDING.concat(stream).concat(PADDING);
		}
		
		// Each variant gets at least one position and one rule on the path that creates it, so
		// getPositions and getRules always have something to join. Optional attributes are added
		// only when their set or list was created.
		for ( GuessVariant gv : gh._lgv ) {
			SimpleElement se = new SimpleElement("emm:guess", gv._surface);
			
			String type = gv._type;
			
			se.addAttribute("type", type);
			se.addAttribute("name", gv._name);
			
			if ( gv._sbname != null ) { se.addAttribute("bnames", gv.getBNames()); }
			if ( gv._siname != null ) { se.addAttribute("inames", gv.getINames()); }
			if ( gv._ltitle != null ) { se.addAttribute("titles", gv.getTitles()); }
			if ( gv._lfunction != null ) { se.addAttribute("functions", gv.getFunctions()); }
			if ( gv._lnationality != null ) { se.addAttribute("nationalities", gv.getNationalities()); }
			
			se.addAttribute("pos", gv.getPositions());
			se.addAttribute("rules", gv.getRules());
			
			rssi.addElement(se);
			
			if ( LOGGER.isDebugEnabled() ) {
				StringBuilder contextlist = new StringBuilder(256);
				
				for ( int p : gv._sposition ) {
					// Positions are stream offsets and context is shifted right by twenty, so the
					// window runs from 40 characters before the surface to 20 after it.
					contextlist.append(" |").append(context.substring(Math.max(p-20, 0),Math.min(p+gv._surface.length()+40, context.length())));
				}
				
				LOGGER.debug("guess [{}] {}{}", gv._name, known.size(), contextlist);
			}
		}
		
		if ( LOGGER.isDebugEnabled() ) {
			// The rule-hit map exists only when debug logging was on while the helper was built,
			// so every use sits behind the same check.
			for ( Map.Entry<String, Integer> e : gh._mrulehits.entrySet() ) {
				LOGGER.debug("guess rules hits: {}", e.toString());
			}
		}
	}

	private static final Logger LOGGER = LogManager.getLogger(VariantGuess.class);
	
	private static final Logger GUESS = LogManager.getLogger("it.jrc.extract.guessing");
	
	private static final String MESSAGE_FORMAT = "{}\t{}\t{}\t{}";
	
	private static final String PADDING = "                    ";
	
	/**
	 * Holds the state for one item: it takes every grammar match in order, keeps or drops it, and
	 * collects the results that process() reads afterwards.
	 */
	protected static final class GuessHelper {
		// persistent parameters...
		private String _stream;
		/**
		 * Length of the title plus its ". " separator, or 0 with no title; matches starting below
		 * it are in the title.
		 */
		private int _ltitle;
		/**
		 * Entity elements already on the item; they may be changed in place when a known person
		 * gets extra functions.
		 */
		private List<SimpleElement> _known;
		
		/**
		 * One entry per distinct surface and type pair, kept in first-seen order.
		 */
		private List<GuessVariant> _lgv;
		
		/**
		 * Values of known entities that a match was resolved to; a value can appear more than
		 * once.
		 */
		private List<String> _knowng;
		
		private Map<String, Integer> _mrulehits;
		
		/**
		 * Non-null only in evidence mode, so it serves as the evidence flag inside the helper.
		 */
		private List<SimpleElement> _levidence;
		
		private boolean _dolocations;
		
		protected GuessHelper(boolean evidence, String stream, int ltitle, List<SimpleElement> known, boolean dolocations) {
			super();
			
			_stream = stream;
			_ltitle = ltitle;
			_known = known;
			
			_lgv = new ArrayList<GuessVariant>();
			_knowng = new ArrayList<String>();
			
			if ( LOGGER.isDebugEnabled() ) {
				_mrulehits = new HashMap<String, Integer>();
			}
			
			if ( evidence ) {
				_levidence = new ArrayList<SimpleElement>();
			}
			
			_dolocations = dolocations;
		}
		
		/**
		 * Linear lookup by exact surface and type. A miss creates and stores a new variant, so the
		 * same text found as two types gives two variants.
		 */
		protected GuessVariant getGuessVariant(String surface, String type) {
			for ( GuessVariant gv : _lgv ) {
				if ( surface.equals(gv._surface) && type.equals(gv._type) ) { return(gv); }
			}
			
			GuessVariant result = new GuessVariant(surface, type);
			
			_lgv.add(result);
			
			return(result);
		}
		
		/**
		 * Returns the first entity, in list order, whose name attribute or value equals the
		 * grammar name, the surface, the base name or the other name, checked in that order.
		 * Entities of type "a" are never matched, and a missing name attribute is compared as "".
		 */
		private SimpleElement isKnown(String ifssurface, String ifsname, String ifsbname, String ifsiname) {
			SimpleElement result = null;
			
			for ( SimpleElement se : _known ) {
				String name = se.getAttributeValue("name");
				String value = se.getValue();
				
				if ( se.getAttributeValue("type").equals("a") ) { continue; }
				
				if ( name == null ) { name = ""; }
				
				if ( name.equals(ifsname) || value.equals(ifsname) ) {
					result = se; 
					break;
				}
				
				if ( name.equals(ifssurface) || value.equals(ifssurface) ) {
					result = se; 
					break;
				}
				
				if ( ifsbname != null ) {
					if ( name.equals(ifsbname) || value.equals(ifsbname) ) {
						result = se; 
						break;
					}
				}
				
				if ( ifsiname != null ) {
					if ( name.equals(ifsiname) || value.equals(ifsiname) ) {
						result = se; 
						break;
					}
				}
			}
			
			return(result);
		}
		
		protected void add(InputFeatureStructure ifs) {
			String ifsrule = ifs.getValue(0);
			
			if ( LOGGER.isDebugEnabled() ) {
				if ( ! _mrulehits.containsKey(ifsrule) ) {
					_mrulehits.put(ifsrule, 1);
				} else {
					_mrulehits.put(ifsrule, _mrulehits.get(ifsrule) + 1);
				}
			}
			
			// Rule names are routed by their first letter: "p" person, "o" organization, "l"
			// location only when enabled. Any other rule is only counted.
			if ( ifsrule.startsWith("p") ) { 
				addAsPerson(ifs, ifsrule);
			} else if ( ifsrule.startsWith("o") ) {
				addAsOrganization(ifs, ifsrule);
			} else if ( ifsrule.startsWith("l") && _dolocations ) {
				addAsLocation(ifs, ifsrule);
			}
		}
		
		private void addAsPerson(InputFeatureStructure ifs, String ifsrule) {
			// first get all relevant features ...
			String ifsconfidence = ifs.getValue(1);
			
			String ifstype = ifs.getValue(2);
			
			String ifsname = ifs.getValue(3);
			String ifsrfname = ifs.getValue(6);
			String ifsrlname = ifs.getValue(7);
			String ifsgfname = ifs.getValue(8);
			String ifsglname = ifs.getValue(9);
			
			String ifsbname = ifs.getValue(4);
			String ifsbfname = ifs.getValue(10);
			String ifsblname = ifs.getValue(11);
			
			String ifsiname = ifs.getValue(5);
			
			String ifstit = ifs.getValue(12);
			String ifsfun = ifs.getValue(13);
			ifs.getValue(14);
			String ifsnat = ifs.getValue(15);
			
			// le parti
			String ifssurface = _stream.substring(ifs.getStart(), ifs.getEnd()+1);
			
			boolean intitle = ifs.getStart() < _ltitle;
			
			String gtype = null;
			
			if ( "Person".equals(ifstype) ) { 
				gtype = "p";
			}
			
			// Lookup runs before the filters below so that evidence records whether the match was
			// known.
			SimpleElement gknown = isKnown(ifssurface, ifsname, ifsbname, ifsiname); // null if not
			
			boolean ghasfun = ifsfun != null; // to accumulate on known
			
			// Commas are removed because functions are later joined with commas; "minister,
			// finance" becomes "minister finance".
			String gfun = ifsfun != null?ifsfun.replaceAll(",", ""):ifsfun;
			
			// True when the surface holds two or more tabs, newlines, carriage returns or form
			// feeds in a row, meaning the match crosses a break in the text.
			boolean newline = ifssurface.matches(".*[\t\n\r\f]{2,}.*");
			
			// Evidence is recorded for every person match, including ones then dropped for being
			// in the title or crossing a break.
			if ( _levidence != null ) {
				SimpleElement se = new SimpleElement("emm:extractg", ifssurface);
				
				se.addAttribute("rule", ifsrule);
				se.addAttribute("confidence", ifsconfidence);
				se.addAttribute("pos", String.valueOf(ifs.getStart()));
				se.addAttribute("type", ifstype);
				se.addAttribute("typex", gtype);
				se.addAttribute("name", ifsname);
				se.addAttribute("knownx", String.valueOf(gknown != null));
				if ( ifsbname != null ) { se.addAttribute("bname", ifsbname); }
				if ( ifsiname != null ) { se.addAttribute("iname", ifsiname); }
				if ( ifsrfname != null ) { se.addAttribute("rfname", ifsrfname); }
				if ( ifsrlname != null ) { se.addAttribute("rlname", ifsrlname); }
				if ( ifsgfname != null ) { se.addAttribute("gfname", ifsgfname); }
				if ( ifsglname != null ) { se.addAttribute("glname", ifsglname); }
				if ( ifsbfname != null ) { se.addAttribute("bfname", ifsbfname); }
				if ( ifsblname != null ) { se.addAttribute("blname", ifsblname); }
				if ( ifstit != null ) { se.addAttribute("title", ifstit); }
				if ( ifsfun != null ) { se.addAttribute("func", ifsfun); }
				if ( gfun != null ) { se.addAttribute("funcx", gfun); }
				if ( ifsnat != null ) { se.addAttribute("nat", ifsnat); }
				se.addAttribute("intitlex", String.valueOf(intitle));
				se.addAttribute("newlinex", String.valueOf(newline));
				
				_levidence.add(se);
			}
			
			// Title matches and matches across a break yield neither a guess nor a known hit.
			if ( intitle ) { return; }
			
			if ( newline ) {
				return; 
			}
			
			if ( gknown != null ) {
				_knowng.add(gknown.getValue()); 
				
				// A known person with no function only needs recording as seen; with one, the
				// function is added to the entity's comma-separated "functions" attribute, so
				// "minister" plus "spokesman" becomes "minister,spokesman".
				if ( ! ghasfun ) { return; }
				
				String f = gknown.getAttributeValue("functions");
				
				if ( f == null ) {
					gknown.addAttribute("functions", gfun);
				} else {
					gknown.removeAttribute("functions");
					
					gknown.addAttribute("functions", f.concat(",").concat(gfun));
				}
			} else {
				// Only a warning: the guess is still made when the grammar's name does not occur
				// in the matched text.
				if ( ifssurface.indexOf(ifsname) == -1  )  {
					LOGGER.warn("gname [{}] not found in ifssurface [{}]", ifsname, ifssurface);
				}
				
				// truly a person
				GuessVariant gv = getGuessVariant(ifssurface, gtype);
				
				gv.addNames(ifsname, ifsbname, ifsiname);
				gv.addPosition(ifs.getStart());
				gv.addRule(ifsrule, ifsconfidence);
				
				// Title, function and nationality are stored with the match start, so repeats at
				// the same position are merged.
				gv.addFunctions(ifs.getStart(), ifstit, gfun, ifsnat);
			}
		}
		
		/**
		 * Organization features by index: 1 confidence, 2 type, 3 name, 5 country. Only the name
		 * is compared to known entities.
		 */
		private void addAsOrganization(InputFeatureStructure ifs, String ifsrule) {
			// first get all relevant features ...
			String ifsconfidence = ifs.getValue(1);
			
			String ifstype = ifs.getValue(2);
			String ifsname = ifs.getValue(3);
			ifs.getValue(4);
			
			String ifscountry = ifs.getValue(5);
			
			// le parti
			String ifssurface = _stream.substring(ifs.getStart(), ifs.getEnd()+1);
			
			boolean intitle = ifs.getStart() < _ltitle;
			
			String gtype = null;
			
			if ( "Org".equals(ifstype) ) { 
				gtype = "o";
			}
			
			SimpleElement gknown = isKnown(ifssurface, ifsname, null, null); // null if not
			
			boolean newline = ifssurface.matches(".*[\t\n\r\f]{2,}.*");
			
			if ( _levidence != null ) {
				SimpleElement se = new SimpleElement("emm:extractg", ifssurface);
				
				se.addAttribute("rule", ifsrule);
				se.addAttribute("confidence", ifsconfidence);
				se.addAttribute("pos", String.valueOf(ifs.getStart()));
				se.addAttribute("type", ifstype);
				se.addAttribute("typex", gtype);
				se.addAttribute("name", ifsname);
				se.addAttribute("knownx", String.valueOf(gknown != null));
				se.addAttribute("country", ifscountry); //  sempre 
				se.addAttribute("intitlex", String.valueOf(intitle));
				se.addAttribute("newlinex", String.valueOf(newline));
				
				_levidence.add(se);
			}
			
			if ( intitle ) { return; }
			
			if ( newline ) {
				return; 
			}
			
			// A known organization is only recorded as seen; nothing about it is accumulated.
			if ( gknown != null ) {
				_knowng.add(gknown.getValue());
				
				return;
			}
			
			if ( ifssurface.indexOf(ifsname) == -1  )  {
				LOGGER.warn("gname [{}] not found in ifssurface [{}]", ifsname, ifssurface);
			}
			
			// truly a "Company"
			GuessVariant gv = getGuessVariant(ifssurface, gtype);
			
				gv.addNames(ifsname, null, null);
			
			gv.addPosition(ifs.getStart());
			gv.addRule(ifsrule, ifsconfidence);
		}
		
		/**
		 * Location matches skip the known-entity check and the break check; only title matches are
		 * dropped.
		 */
		private void addAsLocation(InputFeatureStructure ifs, String ifsrule) {
			// first get all relevant features ...
			String ifsconfidence = ifs.getValue(1);
			
			String ifstype = ifs.getValue(2);
			
			String ifsname = ifs.getValue(3);
			
			// le parti
			String ifssurface = _stream.substring(ifs.getStart(), ifs.getEnd()+1);
			
			boolean intitle = ifs.getStart() < _ltitle;
			
			String gtype = null;
			
			if ( "Location".equals(ifstype) ) { 
				gtype = "l";
			}
			
			if ( _levidence != null ) {
				SimpleElement se = new SimpleElement("emm:extractg", ifssurface);
				
				se.addAttribute("rule", ifsrule);
				se.addAttribute("confidence", ifsconfidence);
				se.addAttribute("pos", String.valueOf(ifs.getStart()));
				se.addAttribute("type", ifstype);
				se.addAttribute("typex", gtype);
				se.addAttribute("name", ifsname);
				se.addAttribute("intitlex", String.valueOf(intitle));
				
				_levidence.add(se);
			}
			
			if ( intitle ) { return; }
			
			// truly a Geo
			GuessVariant gv = getGuessVariant(ifssurface, gtype);
			
			gv.addNames(ifsname, null, null);
			
			gv.addPosition(ifs.getStart());
			gv.addRule(ifsrule, ifsconfidence);
		}
	}

	/**
	 * One guessed name form: a surface string and type, with every position, rule and related
	 * name, title, function and nationality found for it in one item.
	 */
	private static final class GuessVariant { 
		private String _surface;
		
		private String _type;
		private String _name;
		
		private Set<String> _sbname;
		private Set<String> _siname;
		
		/**
		 * HashSet, so repeated positions collapse and the joined order is not the order found.
		 */
		private Set<Integer> _sposition;
		
		private List<Function> _ltitle;
		private List<Function> _lfunction;
		private List<Function> _lnationality;
		
		private Set<String> _srule;
		
		private GuessVariant(String surface, String type) {
			super();
			
			_surface = surface;
			_type = type;
			
			_sposition = new HashSet<Integer>();
			
			_srule = new HashSet<String>();
		}
		
		/**
		 * Joins the values as ",a,b" and drops the first character, giving "a,b"; the same pattern
		 * is used by the other getters below.
		 */
		public String getPositions() {
			StringBuilder result = new StringBuilder(32);
			
			for ( int p : _sposition ) { result.append(",").append(p); }
			
			return(result.substring(1));
		}
		
		public void addPosition(int position) {
			_sposition.add(position);
		}
		
		private String getBNames() {
			StringBuilder result = new StringBuilder(32);
			
			for ( String s : _sbname ) { result.append(",").append(s); }
			
			return(result.substring(1));
		}
		
		private String getINames() {
			StringBuilder result = new StringBuilder(32);
			
			for ( String s : _siname ) { result.append(",").append(s); }
			
			return(result.substring(1));
		}
		
		/**
		 * The main name always becomes the latest one given. A base name is kept only when it
		 * differs from that name; other name forms are always kept. Sets ignore repeats.
		 */
		private void addNames(String name, String bname, String iname) {
			if ( _name == null ) { _name = name; }
			
			if ( ! _name.equals(name) ) { _name = name; } // replace... 
			
			if ( bname != null ) {
				if ( ! _name.equals(bname) ) {
					if ( _sbname == null ) { _sbname = new HashSet<String>(); }
					
					_sbname.add(bname);
				}
			}
			
			if ( iname != null ) {
				if ( _siname == null ) { _siname = new HashSet<String>(); }
				
				_siname.add(iname);
			}
		}
		
		private String getTitles() {
			StringBuilder result = new StringBuilder(32);
			
			for ( Function f : _ltitle ) { result.append(",").append(f._function); }
			
			return(result.substring(1));
		}
		
		private String getFunctions() {
			StringBuilder result = new StringBuilder(32);
			
			for ( Function f : _lfunction ) { result.append(",").append(f._function); }
			
			return(result.substring(1));
		}
		
		private String getNationalities() {
			StringBuilder result = new StringBuilder(32);
			
			for ( Function f : _lnationality ) { result.append(",").append(f._function); }
			
			return(result.substring(1));
		}
		
		/**
		 * Each kind is kept only when non-empty, and a value is skipped only if the same text is
		 * already stored at the same position, so one title seen at offsets 10 and 50 is stored
		 * and listed twice.
		 */
		public void addFunctions(int pos, String title, String function, String nationality) {
			if ( title != null && ! "".equals(title) ) {
				if ( _ltitle == null ) { _ltitle = new ArrayList<Function>(); }
				
				boolean b = true;
				
				for ( Function f : _ltitle ) {
					if ( pos == f._pos && title.equals(f._function) ) { b = false; break; }
				}
				
				if ( b ) {
					_ltitle.add(new Function(pos, title));
				}		
			}
			
			if ( function != null && ! "".equals(function) ) {
				if ( _lfunction == null ) { _lfunction = new ArrayList<Function>(); }
				
				boolean b = true;
				
				for ( Function f : _lfunction ) {
					if ( pos == f._pos && function.equals(f._function) ) { b = false; break; }
				}
				
				if ( b ) {
					_lfunction.add(new Function(pos, function));
				}
			}
			
			if ( nationality != null && ! "".equals(nationality) ) {
				if ( _lnationality == null ) { _lnationality = new ArrayList<Function>(); }
				
				boolean b = true;
				
				for ( Function f : _lnationality ) {
					if ( pos == f._pos && nationality.equals(f._function) ) { b = false; break; }
				}
				
				if ( b ) {
					_lnationality.add(new Function(pos, nationality));
				}
			}
		}
		
		public String getRules() {
			StringBuilder result = new StringBuilder(32);
			
			for ( String r : _srule ) { result.append(",").append(r); }
			
			return(result.substring(1));
		}
		
		/**
		 * Confidence must be high, medium or low, else an AssertionError is thrown. The stored key
		 * is its first letter plus the rule, so "high" with rule "pX" gives "hpX".
		 */
		public void addRule(String rule, String confidence) {
			if ( ! "high".equals(confidence) && ! "medium".equals(confidence) && ! "low".equals(confidence) ) {
				throw new AssertionError();
			}
			
			// first letter of the confidence followed by the rule
			_srule.add(confidence.substring(0, 1).concat(rule));
		}
	}

	/**
	 * Pairs a title, function or nationality text with the stream offset of the match it came
	 * from, which is what duplicate checks compare.
	 */
	private static final class Function { 
		private int _pos;
		private String _function;
		
		private Function(int pos, String function) {
			super();
			
			_pos = pos;
			_function = function;
		}
	}
}
