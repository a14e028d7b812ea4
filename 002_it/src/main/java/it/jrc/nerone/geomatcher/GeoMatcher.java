/*
 * Builds in-memory gazetteer tables from a gzipped, semicolon-separated geonames file, an ISO code
 * file and a tab-separated language list, then uses them to find place names in feed items and
 * format them. The constructor runs init, which numbers the languages first, then reads every geo
 * record into the static id, place-name and ISO maps and into a name table that seeds the named
 * MatchWords instance. Last, init builds the GeoDisAmbiguate helper from those maps. match runs
 * MatchWords over the item text, and process hands the results to the disambiguator, so both need
 * init to have finished. The static maps are shared by all instances and by the static helpers
 * that print place:province:region:country chains.
 */
package it.jrc.nerone.geomatcher;

import it.jrc.geoutils.GeoResource;
import it.jrc.geoutils.GeoUtils;
import it.jrc.matcher.MatchWords;
import it.jrc.nerone.NerResult;
import it.jrc.nerone.Processor;
import it.jrc.rss.RSSItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GeoMatcher implements Processor {

    private static final String VERSION = "1.7.1";

    private static final boolean DEBUG = false;

    public static final boolean FULLGEO = true;

    private static Logger log = LogManager.getLogger(it.jrc.nerone.geomatcher.GeoMatcher.class);

    private MatchWords matchWords;

    private String geoFileName, isoFileName, langFileName, matcherName;

    public static int DEFAULT = 0;

    public static int COUNTRIES = 1;

    public static int REGIONS = 2;

    public static int PROVINCES = 3;

    public static int CAPITALS = 4;

    public static int MAJORCITIES = 5;

    public static int CLASS3 = 6;

    public static int CLASS4 = 7;

    public static int CLASS5 = 8;

    public static int CLASS6 = 9;

    public static final boolean PARKS = true;

    static public boolean USE_ADJECTIVES = true;

    /**
     * Static tables filled by init and never cleared there, so a second instance adds to the same
     * maps; idmap holds records with cls <= 0 by gid, defPlacename holds one display name per gid
     * for cls 1 to 3, isomap maps ISO codes to ids, and langmap maps language ids to rank numbers.
     */
    public static HashMap<Long, GeoResource> idmap = new HashMap<Long, GeoResource>(41500, (float) 0.9);

    public static HashMap<Long, String> defPlacename = new HashMap<Long, String>(249600, (float) 0.9);

    public static HashMap<String, Long> isomap = new HashMap<String, Long>(300);

    public static HashMap<String, Integer> langmap = new HashMap<String, Integer>(300);

    GeoDisAmbiguate geoDis = null;

    /**
     * Bit masks for createFullPath, with 8 = place, 4 = province, 2 = region and 1 = country;
     * PLACE and PARK are 15 (all four parts), PROVINCE is 7 and REGION is 3.
     */
    protected static final int PARK = 15;

    protected static final int PLACE = 15;

    protected static final int PROVINCE = 7;

    protected static final int REGION = 3;

    protected static final int COUNTRY = 1;

    public GeoMatcher(String geofile, String isoFileName, String langFileName, String namer) {
        this.geoFileName = geofile;
        this.isoFileName = isoFileName;
        this.langFileName = langFileName;
        matcherName = namer;
        init();
    }

    @Override
    public void init() {
        initLanguages();
        long initTime = System.currentTimeMillis();

        // With a null matcher name the instance is looked up as "geocodeMatcher", so instances
        // built with the same name share one MatchWords.
        matchWords = MatchWords.getInstance((matcherName == null ? "geocodeMatcher" : matcherName));
        log.info("Initializing GeoMatcher(NEROne) version " + VERSION);

        // map entrye and counter
        Hashtable<String, StringBuilder> entries = new Hashtable<String, StringBuilder>();
        initLanguages();
        log.info("found " + langmap.size() + " Language Entries ");
        // read file
        String line = null;
        long lc = 0;
        try {
            File file = new File(this.geoFileName);
            log.info("Geonames file created : " +
                    new SimpleDateFormat("dd/MM/yyyy").format(new Date(file.lastModified())));
            GZIPInputStream zis = new GZIPInputStream(new FileInputStream(this.geoFileName));

            BufferedReader br = new BufferedReader(new InputStreamReader(zis, "utf-8"));
            line = br.readLine();
            HashMap<Long, Integer> defPlacenameLang = new HashMap<Long, Integer>();
            long problems = 0;
            while (line != null) {
                lc++;
                // Lines starting with "//" are skipped; any exception while parsing a record only
                // increments problems and moves to the next line.
                if (line.startsWith("//")) {
                } else {
                    try {
                        GeoResource gr = new GeoResource(line, ";", langmap);
                        if (gr.name != null && !gr.name.equals("")) {
                            // Only records with a positive gid and no "%" in the name go into the
                            // lookup maps, but every record with a non-empty name still reaches
                            // the name table below.
                            if (gr.gid > 0 && !gr.name.contains("%")) {

                                // Records with cls <= 0 go to idmap; on a repeated gid the stored
                                // record is replaced only when hasABetterLanguage says the new one
                                // wins.
                                if (gr.cls <= 0) {
                                    // country, region province and country
                                    if (!idmap.containsKey(gr.gid)) {
                                        idmap.put(gr.gid, gr);
                                    } else {
                                        GeoResource f = idmap.get(gr.gid);
                                        if (f != null && gr.hasABetterLanguage(f)) {
                                            idmap.put(gr.gid, gr);
                                        }
                                    }
                                } else if (gr.cls <= 3) {
                                    // For cls 1 to 3 the name with the lowest language number in
                                    // gr.lang wins, with strict less-than so ties keep the first;
                                    // e.g. a first record with lang {5} is stored with rank 5,
                                    // then a later one with {1, 7} gives min 1 < 5 and replaces
                                    // it. An empty gr.lang leaves the rank at Integer.MAX_VALUE.
                                    if (defPlacenameLang.get(gr.gid) != null) {
                                        int foundLang = defPlacenameLang.get(gr.gid);
                                        int grLan = Integer.MAX_VALUE;
                                        for (Integer num : gr.lang) {
                                            grLan = Math.min(grLan, num);
                                        }
                                        if (grLan < foundLang) {
                                            // Every "+" in the name becomes a space before it is
                                            // stored.
                                            defPlacename.put(gr.gid, gr.name.replaceAll("\\+", " "));
                                            defPlacenameLang.put(gr.gid, grLan);
                                        }
                                    } else {
                                        int grLang = Integer.MAX_VALUE;
                                        for (Integer num : gr.lang) {
                                            grLang = Math.min(grLang, num);
                                        }
                                        defPlacename.put(gr.gid, gr.name.replaceAll("\\+", " "));
                                        defPlacenameLang.put(gr.gid, grLang);
                                    }
                                }
                            }//check valid record

                            String hexres = gr.toHexString();

                            // Each name maps to one builder whose first char is a counter of hex
                            // records, followed by the records themselves; a name seen three times
                            // ends up as char 3 followed by three toHexString results.
                            if (entries.containsKey(gr.name)) {
                                StringBuilder oldString = entries.get(gr.name);

                                String test = oldString.toString();
                                // the first char holds the number of appended entries
                                char len = oldString.charAt(0);
                                len++;
                                oldString.setCharAt(0, len);
                                oldString.append(hexres);
                                test = oldString.toString();
                                if (test != null) len++;

                            } else {
                                // A new name starts its builder with the counter char set to 1.
                                int iival = 1;
                                char ival = (char) iival;
                                StringBuilder sb = new StringBuilder();
                                sb.append(ival).append(hexres);
                                iival = sb.charAt(0);
                                entries.put(gr.name, sb);
                            }
                        }
                        // The two fixed keys are written with empty builders; since put replaces,
                        // each key is present once however many lines are read.
                        entries.put("@l']", new StringBuilder(3));
                        entries.put("@d']", new StringBuilder(3));
                    } catch (Exception e) {
                        problems++;
                    }
                }
                line = br.readLine();
            }//while(line)
            br.close();
            log.debug("Problem loading " + problems + " geo entries");
            // show stat
            log.debug("idmap size : " + idmap.size());
            log.debug("placeNames size : " + defPlacename.size());
            long mem = 0;
            for (String str : defPlacename.values()) {
                mem += 8 + str.toCharArray().length * 2;
            }
            // remove alternatives
            defPlacenameLang.clear();
            // The language ranks are needed only while choosing names, so they are dropped once
            // the geo file is read.
            defPlacenameLang = null;
            // build isomap
            br = new BufferedReader(new InputStreamReader(new FileInputStream(isoFileName), "utf-8"));
            // ISO lines are split on ";", with the first field as code and the second parsed as a
            // long; an empty code is skipped, and a bad line is logged without stopping the loop.
            line = br.readLine();

            while (line != null) {
                String[] strings = line.split(";");
                try {
                    if (!"".equals(strings[0])) isomap.put(strings[0], Long.parseLong(strings[1]));
                } catch (Exception e) {
                    log.error("on : " + strings[0], e);
                }
                line = br.readLine();
            }
        } catch (Exception e) {
            // Any failure opening or reading the files is only logged, and init goes on to seed
            // MatchWords with whatever entries were collected so far.
            log.error("could not init geo matcher " + line, e);
        }


        // When the named MatchWords is already initialized, the table just built is not used and
        // is cleared below.
        if (!matchWords.isInitialized()) {
            log.info("Initializing a NEW matchword (named : '" + (matcherName == null ? "geocodeMatcher" : matcherName) +
                    "' )!");
            matchWords.init(entries);
        } else {
            log.info("Matchwords already initialized, REUSING IT!");
        }

        initTime = (System.currentTimeMillis() - initTime) / 1000;
        log.info("found " + entries.size() + " unique location names from " + lc + " geocodes. " + "Init time " +
                initTime + " sec");
        entries.clear();

        log.info("found " + isomap.size() + " Iso map names");

        geoDis = new GeoDisAmbiguate(idmap, isomap, langmap, 1, 10);

    }//method init()

    /**
     * Reads a header line and discards it, then gives each row's third tab field, or the second
     * when the third is empty, a rank starting at 2 in file order; a repeated id is overwritten
     * with a later rank. Afterwards "en" is forced to 1 and three special codes get -1 to -3. A
     * row with fewer than three fields throws, and the catch then ends the load before the fixed
     * codes are added.
     */
    protected void initLanguages() {
        int count = 2;
        try {
            log.info("Init languages from: " + langFileName);
            BufferedReader br =
                    new BufferedReader(new InputStreamReader(new FileInputStream(langFileName), "utf-8"));
            String line = br.readLine();
            line = br.readLine();
            langmap = new HashMap<String, Integer>(7000);

            while (line != null) {
                String[] strings = line.split("\t");
                String id = strings[2];
                if (id == null || id.length() == 0) id = strings[1];
                if (id != null && id.length() > 0) {
                    langmap.put(id, count);
                    count++;
                }
                line = br.readLine();
            }//while(line)
            langmap.put("en", 1);
            langmap.put("Eu", -1);
            langmap.put("Xl", -2);
            langmap.put("PP", -3);
        } catch (Exception e) {
            log.info("Init Languages error:", e);
        }

        log.info("Init found langauge count:" + langmap.size());
    }

    /**
     * Matches on "title. text" when the title is non-empty, otherwise on the text alone, and
     * appends every place found to res.
     */
    @Override
    public void match(RSSItem item, ArrayList<NerResult> res) {
        // call geo matcher
        GeocodeMatchResult result = new GeocodeMatchResult();
        String tomatch = null;
        if (item.getTitle() != null && !"".equals(item.getTitle())) tomatch =
                item.getTitle() + ". " + item.getText();
        else tomatch = item.getText();
        matchWords.match(tomatch, result);
        res.addAll(result.getAllPlaces());
    }


    // utils
    public static String getCompleteInfo(long res, int type, HashMap<Long, GeoResource> mymap) {
        // type is a bit mask of 4 = province, 2 = region and 1 = country, each name looked up by
        // the id derived from res; a missing record prints "-". For example, type 7 gives "P:R:C"
        // and type 3 gives "R:C", with no colon after the country.
        StringBuilder sb = new StringBuilder();

        if ((type & 4) == 4) {//province
            GeoResource gr = mymap.get(GeoUtils.getProvinceId(res));
            String name = (gr != null ? gr.getCleanName() : "-");
            sb.append(name).append(":");
        }
        if ((type & 2) == 2) {//region
            GeoResource gr = mymap.get(GeoUtils.getRegionId(res));
            String name = (gr != null ? gr.getCleanName() : "-");
            sb.append(name).append(":");
        }
        if ((type & 1) == 1) {//country
            GeoResource gr = mymap.get(GeoUtils.getCountryId(res));
            String name = (gr != null ? gr.getCleanName() : "-");
            sb.append(name);
        }

        return sb.toString();
    }


    /**
     * Hands the matched list and the item to the disambiguator built at the end of init, with a
     * fixed dump string.
     */
    @Override
    public void process(RSSItem item, ArrayList<NerResult> res) {
        // disambiguate option
        geoDis.disAmbiguateResult(res, item, "deleteme!");
    }


    // Utility
    public static String getCountryName(long gid) {
        // Returns null only when the map itself is null; an unknown country yields the string
        // "null".
        if (idmap == null) return null;
        GeoResource res = idmap.get(GeoUtils.getCountryId(gid));
        return (res == null ? "null" : res.getCleanName());
    }


    /**
     * Picks the mask from the gid's level, so a country prints only itself, a region prints
     * region:country, a province prints three parts and anything else prints all four.
     */
    public static String createFullPath(NerResult res) {
        int type = -1;
        if (GeoUtils.isCountry(res.gid)) type = COUNTRY;
        else if (GeoUtils.isRegion(res.gid)) type = REGION;
        else if (GeoUtils.isProvince(res.gid)) type = PROVINCE;
        else type = PLACE;

        return createFullPath(res, type);
    }

    /**
     * For the place part the name from defPlacename is used, falling back to the result's clean
     * name with "%" removed; the country part goes through getCountryName only when the country
     * record exists, otherwise "-".
     */
    public static String createFullPath(NerResult res, int type) {
        StringBuilder sb = new StringBuilder();
        String name;
        GeoResource gr;

        if ((type & 8) == 8) { // place
            name = defPlacename.get(res.gid);
            sb.append(name == null ? res.getCleanName().replaceAll("%", "") : name).append(":");
        }
        if ((type & 4) == 4) {//province
            gr = idmap.get(GeoUtils.getProvinceId(res.gid));
            name = (gr != null ? gr.getCleanName() : "-");
            sb.append(name).append(":");
        }
        if ((type & 2) == 2) {//region
            gr = idmap.get(GeoUtils.getRegionId(res.gid));
            name = (gr != null ? gr.getCleanName() : "-");
            sb.append(name).append(":");
        }
        if ((type & 1) == 1) {//country
            gr = idmap.get(GeoUtils.getCountryId(res.gid));
            name = (gr != null ? gr.getCleanName() : "-");
            name = (gr != null ? GeoMatcher.getCountryName(res.gid) : "-");
            sb.append(name);
        }

        return sb.toString();
    }


    @Override
    public void reInit() {
        log.info("reInit not suported!!");
    }

}//class	GeoMatcher
