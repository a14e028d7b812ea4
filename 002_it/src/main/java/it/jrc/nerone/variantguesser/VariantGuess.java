/*
 * Finds person, organisation, location and other entity mentions that a cascaded grammar marks in
 * an RSS item's title and text, and adds those not already known to the result list as guessed
 * NerResults. The constructor requires exactly one .grm file in the given directory and launches a
 * GrammarInterpreter on it. process joins title and text into one stream, optionally lets a
 * VariantIfs add matches, applies the grammar, and feeds each flat feature structure to a new
 * GuessHelper. The helper drops hits that start in the title, span a whitespace break or match a
 * known entity, and merges the rest into GuessVariant records keyed by surface and type. Those
 * records are then packed into NerResults with comma-joined positions, rules, names and functions.
 */
package it.jrc.nerone.variantguesser;

import it.jrc.lt.regexpfs.GrammarInterpreter;
import it.jrc.lt.regexpfs.InputFSArrayList;
import it.jrc.lt.regexpfs.InputFSDArrayList;
import it.jrc.lt.regexpfs.InputFeatureStructure;
import it.jrc.lt.regexpfs.module.CorleoneExternal;
import it.jrc.nerone.NerResult;
import it.jrc.rss.RSSItem;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * variantguesser
 *
 *
 * call new VariantGuess(grammarpath, verbose) to init the VariantGuess background
 * the given grammarpath must point to a directory
 * it must contain exactly one grammarfile (*.grm)
 * if the VG fails to find exactly one grammar file, a VariantException will be thrown
 *
 *
 * call process() to apply VG to an item
 * the title is prepended to the text; entities found inside the title are not guessed
 *
 */
public final class VariantGuess
{

  
  private static final boolean DEBUG = false;

  private GrammarInterpreter _gi;
  private boolean _verbose;
  /**
   * Set to true by doLocations and handed to every GuessHelper created in process.
   */
  public boolean _dolocations;
  
  /**
   * Optional; when set, its match runs on each item before the grammar, so anything it adds to
   * results can count as known.
   */
  private VariantIfs _vifs;
  

  /**
   * 
   * @param grammarpath points to a directory containing only one grammar file
   * @throws VariantException
   */
  public VariantGuess(String grammarpath, boolean verbose)
    throws VariantException
  {
    LOGGER.info("VariantGuess({})", grammarpath);
    boolean verboseFlag = verbose;

    Properties confProperties = new Properties();
    // listFiles returns null when the path is not a readable directory, and the check below treats
    // that as zero grammar files.
    File[] subfiles = new File(grammarpath).listFiles(new FileFilter() {
          public boolean accept(File file)
          {
            return file.getName().endsWith(".grm");
          }
        });
    // Both a missing directory and more than one .grm file are rejected, so an instance always
    // wraps exactly one grammar.
    if (subfiles == null || subfiles.length != 1) {
      throw new VariantException("cannot launch the GrammarInterpreter in [" + grammarpath + "] because #["
          + ((subfiles == null) ? 0 : subfiles.length)
          + "] grammar file(s) where found instead of [1]");
    }

    LOGGER.info("VariantGuess({}) using grammar file [{}]", grammarpath, subfiles[0].getName());
    // Setting CascadedGrammarFile by analyzing the moduleDirectory
    confProperties.put("CascadedGrammarFile", subfiles[0].getAbsolutePath());
    confProperties.put("ModuleConfigDirectory", grammarpath);
    confProperties.put("CharacterSet", "UTF-8");
    // The verbose flag turns on both grammar debug switches, and process also uses it to choose
    // applyToTextDebug.
    confProperties.put("DebugModusOn", String.valueOf(verboseFlag));
    confProperties.put("DebugAllGrammarsOn", String.valueOf(verboseFlag));
    confProperties.put("SplitingFilesIntoLine", "false");

    this._gi = new GrammarInterpreter();

    // A false return from launch aborts construction, so a built instance always holds a launched
    // interpreter.
    if (!_gi.launch(confProperties)) {
      throw new VariantException("cannot launch the GrammarInterpreter in [" + grammarpath + "] because _gi.launch() got [false]");
    }
    _verbose = verboseFlag;
    

  }

  /**
   *
   *
   * @param grammarpath points to a directory containing only one grammar file
   * @param includeIFS not used
   * @throws VariantException
   */
  public VariantGuess(String grammarpath, boolean includeIFS, boolean verbose)
    throws VariantException
  {
    // Performs the same setup as the two-argument constructor; includeIFS is never read.
    LOGGER.info("VariantGuess({})", grammarpath);
    Properties confProperties = new Properties();
    File[] subfiles = new File(grammarpath).listFiles(new FileFilter() {
          public boolean accept(File file) {
            return file.getName().endsWith(".grm");
          }
        });
    if (subfiles == null || subfiles.length != 1) {
      throw new VariantException("cannot launch the GrammarInterpreter in [" + grammarpath + "] because #["
          + ((subfiles == null) ? 0 : subfiles.length)
          + "] grammar file(s) where found instead of [1]");
    }

    LOGGER.info("VariantGuess({}) using grammar file [{}]", grammarpath, subfiles[0].getName());
    // Setting CascadedGrammarFile by analyzing the moduleDirectory
    confProperties.put("CascadedGrammarFile", subfiles[0].getAbsolutePath());
    confProperties.put("ModuleConfigDirectory", grammarpath);
    confProperties.put("CharacterSet", "UTF-8");
    confProperties.put("DebugModusOn", String.valueOf(verbose));
    confProperties.put("DebugAllGrammarsOn", String.valueOf(verbose));
    confProperties.put("SplitingFilesIntoLine", "false");

    this._gi = new GrammarInterpreter();

    if (!_gi.launch(confProperties)) {
      throw new VariantException("cannot launch the GrammarInterpreter in [" + grammarpath + "] because _gi.launch() got [false]");
    }
    _verbose = verbose;
    

  }
  
  /**
   * Only affects GuessHelpers created after the call, because process copies the flag into each
   * new helper.
   */
  public void doLocations()
  {
    _dolocations=true;
  }
  

  public void setVariantIfs(VariantIfs vifs)
  {
    this._vifs = vifs;
    
  }


  /**
   * Appends guessed entities to results; when evidence is true the debug listing of known and
   * guessed entities is skipped and the helper's evidence list is appended to results.
   */
  public void process(RSSItem rssi, ArrayList<NerResult> results, boolean evidence)
  {
    LOGGER.debug("receives process on item [{}]", rssi.getGuid());

    // compose text with title+body
    String stream = null;
    int ltitle = 0;
    // A null or empty title leaves ltitle at 0, so no hit is treated as lying in the title.
    if (rssi.getTitle() != null && !"".equals(rssi.getTitle())) {
      stream = rssi.getTitle() + ". " + rssi.getText();
      // The +2 covers the ". " separator; for title "Rome", stream is "Rome. text..." and ltitle
      // is 6, so hits starting at offsets 0 to 5 count as title hits.
      ltitle = rssi.getTitle().length() + 2;
    }
    else {
      stream = rssi.getText();
    }

    // Applying grammar to text and retrieving ifs
    if (stream == null || "".equals(stream)) {
      // Empty input returns before VariantIfs or the grammar runs, leaving results unchanged.
      return;
    }
    
    
    
    if (_vifs!=null) _vifs.match(rssi,  results);
    
    // Passes the item's elements to CorleoneExternal through a static setter before the grammar
    // runs; this is shared static state set once per item.
    CorleoneExternal.setData(rssi.getElements());
    
    InputFSDArrayList ifsdal = null;
    if (_verbose) {
      ifsdal = _gi.applyToTextDebug(stream.toCharArray());
    }
    else {
      ifsdal = _gi.applyOnText(stream.toCharArray());
    }
    // Nested feature structures are flattened so that each one reaches the helper as a separate
    // hit.
    InputFSArrayList ifsal = ifsdal.convertToFlatList();
    
    // Matched entities come first, then GEO ones, so isKnown prefers a matched entity when both
    // would fit a hit.
    List<NerResult> known = NerResult.filter(results, NerResult.EntitySource.MATCHED);
    known.addAll(NerResult.filter(results, NerResult.EntitySource.GEO));
    // A fresh helper per call keeps variants, known hits and rule counts from leaking between
    // items.
    GuessHelper gh = new GuessHelper(evidence, stream, ltitle, known,_dolocations);
    // feed every feature structure to the helper
    for (int i = 0; i < ifsal.size(); i++) {
      InputFeatureStructure ifs = ifsal.get(i);
      gh.add(ifs);
    }

    
    if (!evidence) {
    LOGGER.debug("process item [{}] text (length [{}]) with #[{}] entity got #[{}] ifs -> got #[{}] guess variants", rssi.getGuid(), stream.length(), known.size(), ifsal.size(), gh._lgv.size());

    String language = rssi.getLanguage();
    // print known
    for (NerResult r : gh._known) {
      
      // A "+" marks a known entity whose match was also hit by the grammar.
      boolean bknown = gh._knowng.contains(r.match);

        LOGGER.debug("{}\t{}\t{}\t{}", language, ((bknown) ? "+" : "") + r.entId, r.charType, r.match);
    }

    // print guesses
    for (GuessVariant gv : gh._lgv) {
        LOGGER.debug("{}\t-1\t{}\t{}", language, gv._type, gv._surface);
    }
    }

    // if evidence is on, then also known data is received. only guesses
    // are later saved.
    if (evidence) {
      for (NerResult r : gh._levidence) {
        results.add(r);
      }
    }

    // pack results
    String context = null;
    // The 20-space padding on each side lets the context windows below use stream offsets without
    // going out of range.
    if (LOGGER.isDebugEnabled()){
      // pad the text so that context windows stay in range
      context = "                    " + stream + "                    ";
    }
    // Each GuessVariant holds one distinct surface and type pair and becomes one NerResult.
    for (GuessVariant gv : gh._lgv) {
      
      
      NerResult r = new NerResult();

        r.entitySource = NerResult.EntitySource.GUESSED;

      r.match = gv._surface;
      r.charType = gv._type;
      // This holds the name from the last hit merged into the variant, which may be null.
      r.name = gv._name;
      if (gv._source != null) {
        r.lexresource = gv._source;
      }
      if (gv._subtype != null) {
          r.type = gv._subtype;
      }
      // The optional fields are filled only when their collection exists, because the join getters
      // call substring(1) and need at least one element.
      if (gv._sbname != null) {
          r.bnames = gv.getBNames();
      }
      if (gv._siname != null) {
          r.inames = gv.getINames();
      }
      if (gv._ltitle != null) {
          r.titles = gv.getTitles();
      }
      if (gv._lfunction != null) {
          r.functions = gv.getFunctions();
      }
      if (gv._lnationality != null) {
          r.nationalities = gv.getNationalities();
      }
      // Every variant received a position and a rule in the same add call that created it, so this
      // join and getRules have data; order follows the HashSet, not the text.
      r.pos = gv.getPositions();
      r.count = gv.getCount();
      r.rules = gv.getRules();

      results.add(r);

      if (LOGGER.isDebugEnabled()){
        StringBuilder contextlist = new StringBuilder(256);
        // Offsets index the unpadded stream, so the window covers stream offsets p-40 to p+len+20;
        // for p=5 and surface "Anna" it is padded[0..49), that is 20 spaces and then
        // stream[0..29).
        for (int p : gv._sposition) {
          contextlist.append(" |").append(context.substring(Math.max(p - 20, 0), Math.min(p + gv._surface.length() + 40, context.length())));
        }
        LOGGER.debug("guess [{}] {}{}", gv._name, known.size(), contextlist);
      }
    }

    if (LOGGER.isDebugEnabled()){
      // The map exists only when debug logging was on when the helper was built; the same check
      // guards this loop.
      for (Map.Entry<String, Integer> e : gh._mrulehits.entrySet()) {
        LOGGER.debug("guess rules hits: {}", e.toString());
      }
    }

  }

  private static final Logger LOGGER = LogManager.getLogger(VariantGuess.class);

  /**
   * Helper class to avoid other process function calls
   */
  protected static final class GuessHelper
  {

    /**
     * Title plus text as built by process; feature structure offsets index into it.
     */
    private String _stream;
    /**
     * Start offsets below this value belong to the title and are ignored.
     */
    private int _ltitle;
    private List<NerResult> _known;
    private List<GuessVariant> _lgv;
    /**
     * Collects the match string of each known entity hit by the grammar, repeats included, and is
     * used for the "+" flag in the debug listing.
     */
    private List<String> _knowng;
    /**
     * Rule name mapped to its number of hits, counted for every feature structure including those
     * later dropped.
     */
    private Map<String, Integer> _mrulehits;
    private List<NerResult> _levidence;
    private boolean _dolocations;

    protected GuessHelper(boolean evidence, String stream, int ltitle, List<NerResult> known, boolean dolocations)
    {

      this._stream = stream;
      this._ltitle = ltitle;
      this._known = known;
      _lgv = new ArrayList<GuessVariant>();
      _knowng = new ArrayList<String>();
      if (LOGGER.isDebugEnabled()) {
        _mrulehits = new HashMap<String, Integer>();
      }
      if (evidence) {
        _levidence = new ArrayList<NerResult>();
      }
      
      _dolocations=dolocations;
    }

    /**
     * A linear search on surface and type merges repeated mentions into one variant; a new variant
     * is appended to _lgv only when none matches.
     */
    protected GuessVariant getGuessVariant(String surface, String type)
    {
      for (GuessVariant gv : _lgv) {
        if (surface.equals(gv._surface) && type.equals(gv._type)) {
          return gv;
        }
      }

      GuessVariant result = new GuessVariant(surface, type);
      _lgv.add(result);
      return result;
    }

    /**
     * Scans known entities in list order and returns the first whose name or match equals the
     * hit's name, surface, base name or other name, tested in that order per entry; entities of
     * charType "a" are skipped and a null name compares as "".
     */
    private NerResult isKnown(String ifssurface, String ifsname, String ifsbname, String ifsiname)
    {
      NerResult result = null;

      for (NerResult r : _known) {
        String name = r.name;
        String value = r.match;
        
        if ("a".equals(r.charType)) continue;
        
        if (name == null) {
          name = "";
        }
        
        if (name.equals(ifsname) || value.equals(ifsname)) {
          result = r;
          break;
        }
        else if (name.equals(ifssurface) || value.equals(ifssurface)) {
          result = r;
          break;
        }
        else if (ifsbname != null && (name.equals(ifsbname) || value.equals(ifsbname))) {
          result = r;
          break;
        }
        else if (ifsiname != null && (name.equals(ifsiname) || value.equals(ifsiname))) {
          result = r;
          break;
        }
      }
      return result;
    }

    /**
     * Field 0 holds the rule and field 2 the type; "Person" goes to addAsPerson, any other
     * non-null type to addAsOther, and a null type is only counted.
     */
    protected void add(InputFeatureStructure ifs)
    {
      String ifsrule = ifs.getValue(0);
      String ifstype = ifs.getValue(2);
      if (LOGGER.isDebugEnabled()) {
        if (!_mrulehits.containsKey(ifsrule)) {
          _mrulehits.put(ifsrule, 1);
        }
        else {
          _mrulehits.put(ifsrule, _mrulehits.get(ifsrule) + 1);
        }
      }

      
      if (ifstype != null) {

        if (ifstype.equals("Person")) {
          addAsPerson(ifs, ifsrule);
        }
        
        else {
          addAsOther(ifs, ifsrule);
          }
        

      }
    }

    /**
     * Person hits read confidence, name, source, base name and other name from fields 1 and 3 to
     * 6, and title, function and nationality from fields 13, 14 and 16.
     */
    private void addAsPerson(InputFeatureStructure ifs, String ifsrule)
    {
      String ifsconfidence = ifs.getValue(1);
      String ifstype = ifs.getValue(2);
      String ifsname = ifs.getValue(3);
      String source = ifs.getValue(4);
      String ifsbname = ifs.getValue(5);
      String ifsiname = ifs.getValue(6); 
      // each ifs can have different information for persons
      ifs.getValue(7);
      ifs.getValue(8);
      ifs.getValue(9);
      ifs.getValue(10);
      ifs.getValue(11);
      ifs.getValue(12);

      String ifstit = ifs.getValue(13);
      String ifsfun = ifs.getValue(14);
      // The person subtype is always "PER", whatever the feature structure holds.
      String ifssubtype = "PER";
      String ifsnat = ifs.getValue(16);

      // determine type
      String ifssurface = _stream.substring(ifs.getStart(), ifs.getEnd() + 1);
      // getEnd is inclusive, hence the +1 in the surface substring above; a hit is in the title
      // when it starts before the title end.
      boolean intitle = ifs.getStart() < _ltitle;
      String gtype = null;
      if ("Person".equals(ifstype)) {
        gtype = "p";
      }

      // is known
      NerResult gknown = isKnown(ifssurface, ifsname, ifsbname, ifsiname);

       boolean ghasfun = ifsfun != null;
      // Commas are removed because functions are later joined with commas, both on known entities
      // below and in getFunctions.
      String gfun = ifsfun != null ? ifsfun.replaceAll(",", "") : ifsfun;

      // check for double newline
      boolean newline = ifssurface.matches(".*[\t\n\r\f]{2,}.*");

      // here all potential guessing spaces are independently removed.
      // those removal could be moved to specific stops or part of them.

      // this is very important otherwise,
      // we may start evaluating wrong objects
      // example: <title>World</titles> | there is a title
      // event if World is not recognized as aname
      // we would be able to annotate World as type p !!!
      if (intitle) return;
      
      // newline is true when the surface holds two or more consecutive tab, newline,
      // carriage-return or form-feed characters, as in "Anna\n\nSmith"; such hits are dropped.
      if (newline) return;

      // A known person is not guessed, but its function is added to the shared NerResult; for
      // functions "minister" and a new "mayor" the result is "minister,mayor".
      if (gknown != null) {
        _knowng.add(gknown.match);
        if (ghasfun) {
          String f = gknown.functions;
          if (f==null) gknown.functions=gfun; else gknown.functions=f.concat(",").concat(gfun); 
        }
        return;
      }

      // init body of guess variant of a person
      if (ifsname != null && ifssurface.indexOf(ifsname) == -1) {
        // A name that is not inside the surface is only logged; the hit is still used.
        LOGGER.debug("gname [{}] not found in ifssurface [{}]", ifsname, ifssurface);
      }
      // Confidence defaults to "medium" so that addRule, which rejects other values, accepts the
      // hit.
      if (ifsconfidence == null) {
        ifsconfidence = "medium";
      }

      GuessVariant gv = getGuessVariant(ifssurface, gtype);
      
      // Source and subtype are overwritten by each merged hit, so the last hit wins.
      gv._source = source;
      gv._subtype = ifssubtype;
      gv.addNames(ifsname, ifsbname, ifsiname);

      gv.addPosition(ifs.getStart());
      gv.addRule(ifsrule, ifsconfidence);
      // The hit's start offset is used to skip a repeated title, function or nationality at the
      // same position.
      gv.addFunctions(ifs.getStart(), ifstit, gfun, ifsnat);
      
    }

    /**
     * Hits that are not persons keep subtype in field 4 and source in field 5; "Org" maps to type
     * "o", "Location" to "l", and anything else to "x".
     */
    private void addAsOther(InputFeatureStructure ifs, String ifsrule)
    {

      // General information
      String ifsconfidence = ifs.getValue(1);
      String ifstype = ifs.getValue(2);
      String ifsname = ifs.getValue(3);

      String ifssubtype = ifs.getValue(4);
      String source = ifs.getValue(5);

      // determine type
      String ifssurface = _stream.substring(ifs.getStart(), ifs.getEnd() + 1);
      boolean intitle = ifs.getStart() < _ltitle;
      String gtype = "x";
      if ("Org".equals(ifstype)) {
        gtype = "o";
        // Org and Location get a default subtype when none is given; an "x" hit keeps whatever
        // subtype field 4 holds, null included.
        if (ifssubtype == null) {
          ifssubtype = "ORG";
        }
      }
      else if ("Location".equals(ifstype)) {
        gtype = "l";
        if (ifssubtype == null) {
          ifssubtype = "LOC";
        }
      }

      // is known
      NerResult gknown = isKnown(ifssurface, ifsname, null, null);

      // check for double newline
      boolean newline = ifssurface.matches(".*[\t\n\r\f]{2,}.*");

      // here all potential guessing spaces are independently removed.
      // those removal could be moved to specific stops or part of them.

      // this is very important otherwise,
      // we may start evaluating wrong objects
      // example: <title>World</titles> | there is a title
      // event if World is not recognized as aname
      // we would be able to annotate World as type p !!!
      if (intitle) return;
      if (newline) return;

      // if known, then finished
      if (gknown != null) {
        // A known entity is recorded as hit and not guessed; unlike persons, nothing is added to
        // it.
        _knowng.add(gknown.match);
        return;
      }

      // init body of guess variant of an organisation, location or other entity
      if (ifsconfidence == null) {
        ifsconfidence = "medium";
      }

      // Repeated hits with the same surface and type go to the same variant, which gathers their
      // positions and rules.
      GuessVariant gv = getGuessVariant(ifssurface, gtype);
      
      gv._subtype = ifssubtype;
      gv._source = source;    
      gv.addNames(ifsname, null, null);
      gv.addPosition(ifs.getStart());
      gv.addRule(ifsrule, ifsconfidence);
    }
  }

  /**
   * Holds everything gathered for one surface and type pair across all hits in one item.
   */
  private final static class GuessVariant
  {

    private String _surface;
    private String _type;
    
    private String _subtype;
    private String _source;
    
    // data from various persons
    private String _name;
    
    /**
     * Created on first use, so it stays null until a base name differing from the current name
     * arrives.
     */
    private Set<String> _sbname;
    private Set<String> _siname;
    
    /**
     * Holds distinct start offsets, so two rules hitting the same offset count once in getCount.
     */
    private Set<Integer> _sposition;
    
    /**
     * Each entry keeps its start offset so that the same text at a different position is kept as a
     * separate entry.
     */
    private List<Function> _ltitle;
    private List<Function> _lfunction;
    private List<Function> _lnationality;
    
    /**
     * Each entry is the confidence initial followed by the rule name, so the same rule at two
     * confidence levels is stored twice.
     */
    private Set<String> _srule;
    

    /**
     *
     * @param surface
     * @param type
     */
    private GuessVariant(String surface, String type)
    {
      this._surface = surface;
      _type = type;
      _sposition = new HashSet<Integer>();
      _srule = new HashSet<String>();
     }

    /**
     * Builds a leading comma and then drops it; positions {12, 40} give ",12,40" and then "12,40"
     * in set order, and an empty set would make substring(1) throw.
     */
    public String getPositions()
    {
      StringBuilder result = new StringBuilder(32);
      for (Integer p : _sposition)
        result.append(",").append(p);
      
      return result.substring(1);
    }
    
    public int getCount()
    {
      return _sposition.size();
    }
    
    public void addPosition(int position)
    {
      _sposition.add(position);
    }
    
    private String getBNames()
    {
      StringBuilder result = new StringBuilder(32);
      for (String s : _sbname)
      {
        result.append(",").append(s);
      }
      return result.substring(1);
    }
    private String getINames()
    {
      StringBuilder result = new StringBuilder(32);
      for (String s : _siname)
      {
        result.append(",").append(s);
      }
      return result.substring(1);
    }    
    /**
     * After both checks _name always equals the name given, so the last call wins, even with null.
     */
    private void addNames(String name, String bname, String iname)
    {
      if (_name == null) {
        _name = name;
      }
      
      if(_name == null || !(_name.equals(name)))
       {
         _name = name;     
       }

      // A base name is kept only when it differs from the name just stored; a non-null other name
      // is always kept.
      if ((bname != null && !bname.equals(_name))) {
        if (_sbname == null) {
          _sbname = new HashSet<String>();
        }
        _sbname.add(bname);
      }
      if (iname != null) {
        if (_siname == null) {
          _siname = new HashSet<String>();
        }
        _siname.add(iname);
      }
    }
    
    private String getTitles(){
      StringBuilder result = new StringBuilder(32);
      for (Function f : _ltitle)
      {
        result.append(",").append(f._function);
      }   
      return result.substring(1);
    }

    private String getFunctions(){
      StringBuilder result = new StringBuilder(32);
      for (Function f : _lfunction)
      {
        result.append(",").append(f._function);
      }   
      return result.substring(1);
    }
		
    private String getNationalities(){
      StringBuilder result = new StringBuilder(32);
      for (Function f : _lnationality)
      {
        result.append(",").append(f._function);
      }   
      return result.substring(1);
    }		

    
    /**
     * Each non-empty value is added unless the same text is already stored at the same position;
     * "Dr" at 50 twice is kept once, while "Dr" at 50 and at 90 gives "Dr,Dr".
     */
    public void addFunctions(int pos, String title, String function, String nationality)
    {
      if (title != null && !"".equals(title)) {    
        if (_ltitle==null) _ltitle= new ArrayList<Function>();
        boolean b=true;
        for (Function f : _ltitle) {
          if(pos==f._pos && title.equals(f._function)) {
            b=false;
            break;
          }
        }
        if (b) _ltitle.add(new Function(pos, title));
      }
      
      if (function != null && !"".equals(function)) {
        
        if (_lfunction==null) _lfunction= new ArrayList<Function>();
        boolean b=true;    
        for (Function f : _lfunction) {
        	if(pos==f._pos && function.equals(f._function)) {
        		b=false;
        		break;
        	}
        }
        if (b) _lfunction.add(new Function(pos, function));

      }
      
      if (nationality != null && !"".equals(nationality)) {
      
    	  if (_lnationality==null) _lnationality = new ArrayList<Function>();
          boolean b=true;    
          for (Function f : _lnationality) {
          	if(pos==f._pos && nationality.equals(f._function)) {
          		b=false;
          		break;
          	}
          }
          if (b) _lnationality.add(new Function(pos, nationality));

      }
    }
    
    public String getRules()
    {
      StringBuilder result = new StringBuilder(32);
      for (String r : _srule)
      {
        result.append(",").append(r);
      }
      return result.substring(1);
    }
    
    /**
     * Any confidence other than high, medium or low throws AssertionError regardless of JVM
     * assertion settings; "high" with rule "r1" is stored as "hr1".
     */
    public void addRule(String rule, String confidence)
    {
      if (!("high".equals(confidence) || "medium".equals(confidence) || "low".equals(confidence)))
        throw new AssertionError();
      
      _srule.add(confidence.substring(0, 1).concat(rule));
    }
  }
  

  
  /**
   * Pairs a title, function or nationality text with the stream offset of the mention it came
   * from.
   */
  private final static class Function
  {
    private int _pos;
    private String _function;
    
    private Function(int pos, String function) {
    	this._pos=pos;
    	this._function=function;
    }
  }
}
