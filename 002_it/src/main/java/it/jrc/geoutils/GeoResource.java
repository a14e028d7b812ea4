package it.jrc.geoutils;

import it.jrc.emmutils.Template;
import it.jrc.rss.SimpleElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is a very simple geography data info class
 * containing the data for a geographical element.
 *
 */
public class GeoResource{
  /**
   * The GeoName identifer (unique)
   */
  public long gid;
  
  /**
   * the name of the geo element (UTF-8 as String)
   */
  public String name;

  /**
   * The latitude coordinate for the resource
   */
  public double lat;

  /**
   * The longitude coordinate for the resource
   */
  public double lon;

  /**
   * The class type of the element (see CLASS in GeoName)
   */
  public int cls = -1;

  /**
   * The set of languages of the resource (using INT for language)
   */
  public HashSet<Integer> lang = new HashSet<Integer>();

  /* ------------------------------
   * 
   *   INFORMATION EXPANSION FIELDS
   * 
   * ------------------------------
   */

  /**
   * The old language for this object
   */
  public int oldlang = -1;

  /**
   * The number of times this resource was found in other geo string
   * this is a rough estimate in a bag of concepts
   */
  public int count = 1;
  /**
   * The last match for this resource
   */
  public String match;

  /**
   * The word positions for this resources occurrances
   */
  public String position;

  /**
   * The char positions for this resources occurrances
   */
  public String cposition;

  /**
   * The word lengths of the matches
   */
  public String wordlen;

  /**
   * The score gotten for this resource
   */
  public double score;

  /**
   * the word position for the resource. This number
   * is computed by taking the min of all occurrances
   */
  public int wpos = 50000000;


  /**
   * the char position for the resource. This number
   * is computed by taking the min of all occurrances
   */
  public int cpos = 50000000;


  /**
   * Fields below are not set by the SimpleElement constructor and keep these defaults unless
   * assigned directly.
   */
  public int countryFound = 0;
  public int regionFound = 0;
  public int provinceFound = 0;
  public boolean hasPrefix = false;
  public String prefix = null;
  public ArrayList<String> loc_rel;
  public ArrayList<Boolean> fromExpress;
  public ArrayList<HashMap<String,Object>> others;
  public int internalCount=-1;
  public boolean adjective = false;

  /**
   * Only filled from the "iso" attribute of a parsed element; emitted by asSimpleElementForCluster
   * when non-empty.
   */
  private String iso;

  public GeoResource() {
    
  }

  public GeoResource(String nm) {
    name = nm;
    position = null;
    match = "";
  }

  /**
   * Each numeric attribute is parsed on its own, so a missing or malformed value leaves that field
   * at its default (gid 0, lat/lon 0.0, count 1, cls -1) without failing the rest.
   */
  public GeoResource(SimpleElement elem) {
    name = elem.getAttributeValue("name");
    try {
      gid =Long.parseLong(elem.getAttributeValue("id"));
    } catch (Exception ex) {}

    try {
      lat =Double.parseDouble(elem.getAttributeValue("lat"));
    } catch (Exception ex) {}

    try {
      lon =Double.parseDouble(elem.getAttributeValue("lon"));
    } catch (Exception ex) {}

    try {
      count =Integer.parseInt(elem.getAttributeValue("count"));
    } catch (Exception ex) {}
    
    cposition = elem.getAttributeValue("pos");


    try {
      // this is the GeoName class of the resource
      cls =Integer.parseInt(elem.getAttributeValue("class"));
    } catch (Exception ex) {}

    match = elem.getValue();
    
    iso = elem.getAttributeValue("iso");

  }


  /**
   * Expects fields "gid, name, lat, lon, class, language" split by the splitter; fewer than five
   * fields leave lat, lon and cls at 0 with no language.
   */
  public GeoResource(String s,String splitter,HashMap<String, Integer> langmap)
  throws Exception {
    s = transformXmlEntities(s);
    String strings[] = s.split(splitter);
    position = null;
    // Whitespace in the name becomes "+", which getCleanName turns back into spaces.
    name = strings[1].trim().replaceAll("\\s", "+");
    int len = 1;
    gid  = Long.parseLong(strings[0]);
    // A negative gid marks the resource as an adjective.
    if(gid < 0) adjective = true;
    if (strings.length > len+3) {
      lat = Double.parseDouble(strings[len+1]);
      lon = Double.parseDouble(strings[len+2]);
      if (strings.length > len+4) {
        if(!"".equals(strings[len+3])) {
          cls = Integer.parseInt(strings[len+3]);
        }
        // An unknown language code throws, so the -1 fallback below is reached only for a null
        // field.
        if(!langmap.containsKey(strings[len+4])) {
          throw new RuntimeException("WARNING can't find language : "+strings[len+4]);
        }
        //check first if is given and if the lang that we're using is in known languages
        if (strings.length >= len+4 && strings[len + 4] != null && langmap.containsKey(strings[len+4]))
          lang.add(langmap.get(strings[len+4]));
        else
          lang.add(-1); // unknown language
      } else {
        cls = 0;
        lang.clear();
      }
    } else {
      lat = 0;
      lon = 0;
      cls = 0;
      lang.clear();
    }
  }
  
  public boolean isCaps() {
    return match != null ? match.equals(match.toUpperCase()) : false;
  }

  /**
   * Adds another match from the bag of concepts
   * and adds a position for this geo resource
   * @param pos is the word position for this occurrance
   * @param cp is the char position for this occurrance
   */
  public void addMatch(String m,int pos,int cp,boolean verbose) {
    addMatch(m,pos);
    if (verbose) {
      // Word and char positions accumulate as comma separated lists while wpos and cpos keep the
      // minimum, e.g. matches at 12 then 5 give "12,5" and 5.
      if (cp < cpos) {
        cpos = cp;
      }
      if (cposition == null) {
        cposition = java.lang.Integer.toString(cp);
      } else {
        cposition = cposition+","+java.lang.Integer.toString(cp);
      }
    } else {
      // Without verbose output wordlen is dropped, so no "wordlen" attribute is emitted.
      wordlen = null;
    }
  }

  public void addMatch(String m,int pos) {
    match = m;
    if (pos < wpos) {
      wpos = pos;
    }
    if (position == null) {
      position = java.lang.Integer.toString(pos);
    } else {
      position = position+","+java.lang.Integer.toString(pos);
    }
    if (wordlen == null) {
      wordlen = java.lang.Integer.toString(m.length());
    } else {
      wordlen = wordlen+","+java.lang.Integer.toString(m.length());
    } 
  }

  private static void padBuff(int len, StringBuffer sb) {
    for (int loop = 0; loop < len; loop++) {
      sb.append("0");
    }
  }

  /**
   * returns a String from this object
   */
  public String toHexString() {
    StringBuffer sbuf = new StringBuffer();
    // format in memory class value
    // long (sixty four bits)
    // GEOID;LAT;LON;CLASS,LANGUAGE
    sbuf.append(GeoUtils.longHexChars(gid));
    // Hexchars lat
    long fval = Double.doubleToLongBits(lat);
    sbuf.append(GeoUtils.longHexChars(fval));
    fval = Double.doubleToLongBits(lon);
    sbuf.append(GeoUtils.longHexChars(fval));
    sbuf.append(GeoUtils.intHexChars(cls));

    // Exactly one language is encoded; an empty set is written as -1 and more than one throws.
    if (lang.size() == 1) {
      sbuf.append(GeoUtils.intHexChars(lang.iterator().next()));
    } else {
      if (lang.size() == 0) {
        sbuf.append(GeoUtils.intHexChars(-1));
      } else {
        throw new RuntimeException("Can't return multiple languages.... yet "+lang);
      }
    }
    return sbuf.toString();
  }

  public static GeoResource parseString(String nm,String match,int pos,int cp,String pattern,boolean verbose) {
    GeoResource gr = parseString(nm,match,pos,pattern);
    gr.position = null;
    gr.wordlen = null;
    // The minimum word position is reset before addMatch so it records this occurrence, since the
    // four-argument parse already stored pos once.
    gr.wpos = 500000;
    gr.addMatch(match,pos,cp,verbose);
    if (!verbose) {
      gr.wordlen = null;
    }
    return gr;
  }

  public static GeoResource parseString(String nm,String match,int pos,String pattern) {
    GeoResource gr = new GeoResource(nm);
    gr.addMatch(match,pos);

    // Offsets advance by 8 and 4 chars per long and int as readLong and readInt consume them; any
    // parse failure leaves the fields read so far and returns the partial resource.
    try {
      int i = 0;

      gr.gid = GeoUtils.readLong(pattern.substring(i).toCharArray());
      i +=8;
      gr.lat = Double.longBitsToDouble(GeoUtils.readLong(pattern.substring(i).toCharArray()));
      i +=8;
      gr.lon = Double.longBitsToDouble(GeoUtils.readLong(pattern.substring(i).toCharArray()));
      i +=8;
      gr.cls = GeoUtils.readInt(pattern.substring(i).toCharArray());
      i +=4;
      gr.lang.add(GeoUtils.readInt(pattern.substring(i).toCharArray()));

    } catch (Exception ex) {
      String s = "on to parse:"+pattern;
    }
    return gr;
  }

  /**
   * Returns null when the pattern cannot be decoded.
   */
  public static String parsePattern(String pattern) {
    String ret = null;
    try {
      int i = 0;
      long gid = GeoUtils.readLong(pattern.substring(i).toCharArray());
      i +=8;
      double lat = Double.longBitsToDouble(GeoUtils.readLong(pattern.substring(i).toCharArray()));
      i +=8;
      double lon = Double.longBitsToDouble(GeoUtils.readLong(pattern.substring(i).toCharArray()));
      i +=8;
      int cls = GeoUtils.readInt(pattern.substring(i).toCharArray());
      i +=4;
      int lang = GeoUtils.readInt(pattern.substring(i).toCharArray());

      ret = "gid: "+gid+" cls: "+cls+" lang:"+lang;
    } catch (Exception ex) {
      String s = "on to parse:"+pattern;
    }
    return ret;
  }

  private static String transformXmlEntities(String pattern){
    // Only entities with exactly four digits are replaced, and those digits are read as
    // decimal, so "&#0065;" becomes "A".
    if(pattern.matches(".*&#[0-9]{4,4};.*")){
      Pattern p = Pattern.compile("(&#([0-9]{4,4});)");
      Matcher mat = p.matcher(pattern);
      while(mat.find()){
        String myreg = "&#"+mat.group(2)+";";
        String utf8char = ""+(new Character((char) Integer.parseInt(mat.group(2))));
        pattern = pattern.replaceAll(myreg, utf8char);
      }
      return pattern;
    } else return pattern;
  }

  /**
   * Uses only the first language in set iteration order; an empty language set throws
   * NoSuchElementException, and hashCode inherits this.
   */
  public String hashID() {
    return Long.toString(gid)+"_"+Integer.toString(lang.iterator().next());
  }

  public SimpleElement asSimpleElement(String fullpath)   {
    return asSimpleElement(fullpath,null);
  }

  public SimpleElement asSimpleElement(String fullpath,String withIso)   {
    SimpleElement element = asSimpleElement(new SimpleElement("emm:georss"));
    element.setAttribute("name", fullpath);
    if (withIso != null && !"".equals(withIso)) {
      element.addAttribute("iso", withIso);
    }

    if (cposition != null) {
      element.addAttribute("charpos",cposition);
    }
    if (wordlen != null) {
      element.addAttribute("wordlen",wordlen);
    }
    element.setValue(match);

    return element;
  }

  public SimpleElement asSimpleElement(SimpleElement elem)   {
    elem.addAttribute("name", name);
    elem.addAttribute("id", Long.toString(gid));
    elem.addAttribute("lat", Double.toString(lat));
    elem.addAttribute("lon", Double.toString(lon));
    // The count attribute is written from internalCount, not count, so it is -1 unless
    // internalCount was set.
    elem.addAttribute("count", Integer.toString(internalCount));
    elem.addAttribute("pos", cposition);
    elem.addAttribute("class", Integer.toString(cls));

    elem.setValue(match);

    return elem;
  }

  public SimpleElement asSimpleElement()   {
    return asSimpleElement(false,null);
  }

  public SimpleElement asSimpleElement(boolean withIso,String iso)   {
    SimpleElement element = new SimpleElement("emm:georss");
    element.addAttribute("name", name);
    element.addAttribute("id", Long.toString(gid));
    element.addAttribute("lat", Double.toString(lat));
    element.addAttribute("lon", Double.toString(lon));
    element.addAttribute("count", Integer.toString(internalCount));
    element.addAttribute("pos", cposition);
    element.addAttribute("class", Integer.toString(cls));
    if(iso != null && !"".equals(iso)) element.addAttribute("iso", iso);

    if (cposition != null) {
      element.addAttribute("charpos",cposition);
    }
    if (wordlen != null) {
      element.addAttribute("wordlen",wordlen);
    }
    element.setValue(match);

    return element;
  }

  @Override
  protected Object clone() throws CloneNotSupportedException {
    GeoResource gr = (GeoResource) super.clone();
    gr.name = name;
    gr.count = count;
    gr.lat = lat;
    gr.lon = lon;
    gr.gid = gid;
    gr.cls = cls;
    // The language set is shared with the clone, so changes through either object show in both.
    gr.lang = lang;
    gr.match = match;
    gr.position = position;
    gr.cposition = cposition;
    gr.wordlen = wordlen;
    gr.wpos = wpos;
    gr.cpos = cpos;
    gr.countryFound = countryFound;
    gr.regionFound = regionFound;
    gr.provinceFound = provinceFound;
    return gr;
  }

  public String getCleanName() {
    return name.replaceAll("\\+"," ");
  }

  public void toXML(Template template) throws IOException {
    template.setParameter("emmgeo", Long.toString(gid));
    template.setParameter("emmgeopath", name.replace(':',','));

    template.setParameter("emmgeolat", Double.toString(lat));
    // Exports the latitude shifted by two degrees as a separate parameter alongside the true
    // position.
    double lat2 = lat + 2.0;
    template.setParameter("emmgeolatp2",Double.toString(lat2));
    template.setParameter("emmgeolon", Double.toString(lon));
    // Without a match the first ":"-separated segment of the name is shown.
    template.setParameter("emmgeoname", (match != null?match:(name.split(":")[0])));
  }

  public String toString(){
    return getCleanName() + "(" +  gid + "," + cls + ","+ java.util.Arrays.toString(lang.toArray()) + ")";
  }

  public int hashCode() {
    return hashID().hashCode();
  }

  /**
   * The values -1, -2 and -3 are all treated as default language markers.
   */
  public boolean hasDefaultLang() {
    return lang.contains(-1) ||
    lang.contains(-3) ||
    lang.contains(-2);
  }

  /**
   * The lower minimum language value wins; an empty set counts as Integer.MAX_VALUE, so it never
   * wins.
   */
  public boolean hasABetterLanguage(GeoResource other) {
    int thisMin = getMinimum(lang);
    int otherMin = getMinimum(other.lang);

    return thisMin < otherMin;
  }

  private static int getMinimum(HashSet<Integer> langs) {
    int ret = Integer.MAX_VALUE;
    Iterator<Integer> langlist = langs.iterator();
    while (langlist.hasNext()) {
      ret = Math.min(ret,langlist.next());
    }
    return ret;
  }



  public SimpleElement asSimpleElementForCluster()   {
    SimpleElement element = new SimpleElement("emm:georss");
    element.addAttribute("name", name);
    element.addAttribute("id", Long.toString(gid));
    element.addAttribute("lat", Double.toString(lat));
    element.addAttribute("lon", Double.toString(lon));
    element.addAttribute("class", Integer.toString(cls));
    if(iso != null && !"".equals(iso)) element.addAttribute("iso", iso);
    element.setValue(match);
    return element;
  }

}
