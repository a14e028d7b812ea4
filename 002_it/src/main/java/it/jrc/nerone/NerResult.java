/*
 * Holds one named-entity hit found in a text, together with its accumulated positions and either
 * its match, guess or geographic attributes, and renders it as a SimpleElement whose tag and
 * attributes depend on where the hit came from. The two addMatch overloads are called once per
 * occurrence and build comma-separated position and length lists, which Selector later parses to
 * find the earliest occurrence. Selector sets the chosenAsGeo and chosenAsFullGeo flags before
 * calling toGeoElement, because those flags choose the tag name. The static helpers scan plain
 * lists of results, matching them by name or by source.
 */
package it.jrc.nerone;

import it.jrc.nerone.geomatcher.GeoMatcher;
import it.jrc.rss.SimpleElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class NerResult implements Serializable {

  public enum EntitySource {
    GEO, MATCHED, GUESSED, IFS, OTHER
  };

  public enum EntitySubtypes {
    PER, ORG, LOC, IDT, PRO, EVT, TIM, NUM, OTH
  };


  static final long serialVersionUID = 1L;
  public EntitySource entitySource;
  public String name;
  public String match;
  public HashSet<Integer> lang = new HashSet<Integer>();
  public String charType;
  public int count;// number of times this element is repeated throughout the document
  public int internalCount;// number of times this element is repeated in the same section (name,
                           // position)
  public String position;
  public int entId;
  public String wordlen;
  public long gid;
  public double lat;
  public double lon;
  public int cls;
  public double score;

  /**
   * Both start at a sentinel above any expected position, so the first addMatch call always lowers
   * them and afterwards they hold the smallest position seen.
   */
  public int wpos = 50000000;
  public int cpos = 50000000;

  public int countryFound = 0;
  public int regionFound = 0;
  public int provinceFound = 0;

   /**
    * When set it takes precedence over chosenAsFullGeo in toGeoElement and toString.
    */
   public boolean chosenAsGeo=false;
  private boolean chosenAsFullGeo=false;

  public String pos;
  public String type;
  public String subType;
  public String lexresource;
  public String bnames;
  public String inames;
  public String titles;
  public String functions;
  public String nationalities;
  public String rules;
  public String rule;
  public String confidence;
  public boolean isChosenAsFullGeo() {
    return chosenAsFullGeo;
  }

  public void setChosenAsFullGeo(boolean chosenAsFullGeo) {
    this.chosenAsFullGeo = chosenAsFullGeo;
  }


  public HashMap<String, String> additionalAttributes = new HashMap<String, String>();

  /**
   * Builds an emm:entity element carrying id, type (from charType), count, pos and name, with the
   * first surface form seen as its text.
   */
  public SimpleElement toMatchedElement() {
    SimpleElement emmEntity = new SimpleElement("emm:entity");

    emmEntity.addAttribute("id", Integer.toString(entId));
    emmEntity.addAttribute("type", charType);
    emmEntity.addAttribute("count", Integer.toString(count));
    emmEntity.addAttribute("pos", pos.toString());
    emmEntity.addAttribute("name", name);
    emmEntity.setValue(match);
    return emmEntity;
  }

  /**
   * Builds an emm:guess element whose subtype comes from type; the lexical attributes are added
   * only when they are non-null, so absent ones do not appear at all.
   */
  public SimpleElement toGuessedElement() {
    SimpleElement emmEntity = new SimpleElement("emm:guess");

    emmEntity.addAttribute("type", charType);
    emmEntity.addAttribute("subtype", type);

    emmEntity.addAttribute("count", Integer.toString(count));
    emmEntity.addAttribute("pos", pos.toString());
    emmEntity.addAttribute("name", name);
    emmEntity.addAttribute("rules", rules);
    if (lexresource != null) {
      emmEntity.addAttribute("lexresource", lexresource);
    }
    if (bnames != null) {
      emmEntity.addAttribute("bnames", bnames);
    }
    if (inames != null) {
      emmEntity.addAttribute("inames", inames);
    }
    if (titles != null) {
      emmEntity.addAttribute("titles", titles);
    }
    if (functions != null) {
      emmEntity.addAttribute("functions", functions);
    }
    if (nationalities != null) {
      emmEntity.addAttribute("nationalities", nationalities);
    }
    emmEntity.setValue(match);
    return emmEntity;

  }

  /**
   * The tag is emm:georss when chosenAsGeo is set, otherwise emm:fullgeo when chosenAsFullGeo is
   * set, and emm:otherGeo when neither is set.
   */
  public SimpleElement toGeoElement() {
    String geoExtension="otherGeo";
    if(chosenAsGeo) geoExtension="georss";
    else if(chosenAsFullGeo) geoExtension="fullgeo";
        
    SimpleElement emmGeo = new SimpleElement("emm:"+geoExtension);

      // A positive gid gets the full place path as its name; zero or negative gids use the plain
      // name, report the negated id and are flagged as adjectives, so gid -42 gives id "42" with
      // adjective="true".
      if (gid > 0) {
        emmGeo.addAttribute("name", GeoMatcher.createFullPath(this));
        emmGeo.addAttribute("id", gid + "");

      } else {
        emmGeo.addAttribute("name", name);
        emmGeo.addAttribute("id", -gid + "");
        emmGeo.addAttribute("adjective", "true");
      }

      emmGeo.addAttribute("lat", lat + "");
      emmGeo.addAttribute("lon", lon + "");
      emmGeo.addAttribute("count", count + "");
      emmGeo.addAttribute("pos", pos);
      emmGeo.addAttribute("class", cls + "");
      if (GeoMatcher.isomap != null) {
        // Only the low nine bits of the absolute gid are used as the country number, giving 0 to
        // 511; for example, an absolute gid of 1025 gives 1025 & 511 = 1.
        String isocode = getIsoCode(Math.abs(gid) & 0x1FF);
        emmGeo.addAttribute("iso", isocode);

      }

      // charpos carries the same comma-separated value as pos.
      emmGeo.addAttribute("charpos", pos);
      emmGeo.addAttribute("wordlen", wordlen);
      emmGeo.addAttribute("score", score + "");
      emmGeo.setValue(match);

      return emmGeo;
  }

  /**
   * Scans every isomap entry linearly and returns the first key whose mapped value equals the
   * given number, or null when none does.
   */
  public String getIsoCode(long country) {
    for (String iso : GeoMatcher.isomap.keySet()) {
      if (country == GeoMatcher.isomap.get(iso)) {
        return iso;
      }
    }
    return null;
  }

  /**
   * When set, this replaces the lower-cased source name as the tag used by toSimpleElement.
   */
  String tagName = null;
  /**
   * Type is always "x" and count is always "1". Each additional attribute is copied in only when
   * the element's current value for that key reads back as null, empty or the literal text "null".
   * So an extra "pos" entry cannot override a real position, but it can fill one that is missing.
   */
  public SimpleElement toSimpleElement() {
    SimpleElement emmGeo=null;
    if (tagName == null){
      emmGeo = new SimpleElement("emm:" + entitySource.toString().toLowerCase());
    }else {
      emmGeo = new SimpleElement("emm:" + tagName);
    }
    emmGeo.addAttribute("type", "x");
    emmGeo.addAttribute("subtype", type);
    emmGeo.addAttribute("pos", pos);
    emmGeo.addAttribute("count", "1");
    emmGeo.setValue(match);
    if (!additionalAttributes.isEmpty()) {

      for (Map.Entry<String, String> e : additionalAttributes.entrySet()) {
        String addittionalAttribute = emmGeo.getAttributeValue(e.getKey());
        if (addittionalAttribute == null || addittionalAttribute.isEmpty()
            || addittionalAttribute.equals("null")) {
          emmGeo.setAttribute(e.getKey(), e.getValue());
        }
      }

    }
    emmGeo.setValue(match);
    return emmGeo;

  }

  public void addAttribute(String attribute, String value) {
    this.additionalAttributes.put(attribute, value);

  }

  /**
   * Records the occurrence through the two-argument overload and marks the hit as GEO. In verbose
   * mode it also keeps the smallest character position and appends cp to pos. Otherwise it clears
   * the wordlen that the overload has just filled, so wordlen stays null across non-verbose calls.
   */
  public void addMatch(String m, int pos, int cp, boolean verbose) {

    addMatch(m, pos);
     entitySource = EntitySource.GEO;
    if (verbose) {
      if (cp < cpos) {
      cpos = cp;

      }
      if (this.pos == null) {
      this.pos = Integer.toString(cp);
      } else {
      this.pos += "," + Integer.toString(cp);
      }
    } else {
      wordlen = null;
       }

  }

  /**
   * The first surface form is kept as match, and position and wordlen grow in step, so the i-th
   * length belongs to the i-th position. For example, ("Rome",3) then ("Roma",10) give match
   * "Rome", position "3,10", wordlen "4,4" and wpos 3.
   */
  public void addMatch(String m, int pos) {
    {
      if (match == null) {
        match = m;
      }

      if (pos < wpos) {

        wpos = pos;

      }
      if (this.position == null) {
        this.position = Integer.toString(pos);
      } else {
        this.position += "," + Integer.toString(pos);
      }

      if (wordlen == null) {
        wordlen = Integer.toString((m.length()));

      } else {
        wordlen = wordlen + "," + Integer.toString((m.length()));
      }
    }
  }


  /**
   * True when any of the three negative language codes -1, -2 or -3 is present.
   */
  public boolean hasDefaultLang() {
    if (lang.contains(-1) || lang.contains(-3) || lang.contains(-2)) {
      return true;
    }
    return false;
  }

  public String getCleanName() {
    // The argument is a regular expression, so the plus sign is escaped; "New+York" becomes "New
    // York".
    return name.replaceAll("\\+", " ");
  }

  public boolean isCaps() {
    // Strings with no letters, such as "123", also count as caps, and a null match gives false.
    return match != null ? match.equals(match.toUpperCase()) : false;
  }

  public String toString() {
    // GEO hits show the gid followed by their tag label and flags, and every other source shows
    // entId instead.
    return entitySource + ",p:'"
        + pos + "',"
        + "," + (entitySource == EntitySource.GEO ? gid + (chosenAsGeo ? "georss" : "fullgeo")+ "(" +chosenAsGeo + "," + chosenAsFullGeo + ","+ cls + ")" : entId) + "," + match;
  }

  /**
   * Two results count as the same when either their cleaned names or their match strings are
   * equal.
   */
  public static boolean contains(ArrayList<NerResult> NerResultList, NerResult newRes) {
    for (NerResult res : NerResultList) {
      if (res.getCleanName().equals(newRes.getCleanName()) || res.match.equals(newRes.match)) {
        return true;
      }
    }
    return false;

  }

  public static ArrayList<NerResult> filter(ArrayList<NerResult> allRes, EntitySource entity) {
    ArrayList<NerResult> ret = new ArrayList<NerResult>();
    for (NerResult nerResult : allRes) {
      if (nerResult.entitySource == entity) {
        ret.add(nerResult);
      }
    }
    return ret;
  }
  
  public static ArrayList<NerResult> filter(ArrayList<NerResult> allRes, EntitySource entity,String charType) {
        ArrayList<NerResult> ret = new ArrayList<NerResult>();
        for (NerResult nerResult : allRes) {
          // Keeps results of the given source whose charType is null or differs from the given
          // one; that is, the given charType is excluded, not selected.
          if (nerResult.entitySource == entity  && (nerResult.charType==null || !nerResult.charType.equals(charType))) {
            ret.add(nerResult);
          }
        }
        return ret;
      }

  public String getTagName() {
    return tagName;
  }

  public void setTagName(String tagName) {
    this.tagName = tagName;
  }

  public static boolean overlap(ArrayList<NerResult> entities, NerResult res) {
    return false;
  }

}
