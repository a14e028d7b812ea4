package it.jrc.geocoder;

import it.jrc.geoutils.GeoResource;
import it.jrc.geoutils.GeoUtils;
import it.jrc.matcher.MatchResult;
import it.jrc.nerone.geomatcher.GeoMatcher;
import it.jrc.rss.RSSItem;
import it.jrc.rss.SimpleAttribute;
import it.jrc.rss.SimpleElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GeoDisAmbiguate implements DisAmbiguate {
	
	public HashMap<Long, GeoResource> idmap;	// <pid,GeoResource>
	public HashMap<String, Long> isomap;		// <isocode,countryId>
	public HashMap<String, Integer> langmap;	// <lang,langid>
	public int foundCut = 3;
	public int maxThreshold = 10;
	private static Logger logger;
	
	protected static final int PARK = 15;
	protected static final int PLACE = 15;
	protected static final int PROVINCE = 7;
	protected static final int REGION = 3;
	protected static final int COUNTRY = 1;
	HashMap<Long, SimpleElement> fullGeo = null;
	private static final boolean DEBUG = true;
	private static final boolean SINGLE_STEPS_DEBUG = false;
	private static final boolean EXPERIMENTAL = true;
	private static final boolean SAN_JOSE_REMOVING = true;
	private static final boolean CBN_SINGLE_STEPS_DEBUG = false;
	 	
	/**
	 * Constructor for the Geodisambiguator class
	 * @param name of the Geodisambiguator. Currently not used
	 * @param ids maps pid->resource
	 * @param imap maps isocode->countryId
	 * @param lmap maps lang->langId
	 * @param fcut threshold value for searching. Currently not used
	 * @param maxt Maximum weight used to discard results with too few matches
	 */
	public GeoDisAmbiguate(String name, HashMap<Long, GeoResource> ids, HashMap<String, Long> imap, HashMap<String, Integer> lmap, int fcut, int maxt) {

		idmap = ids;
		isomap = imap;
		langmap = lmap;
		// The fcut argument is ignored and foundCut is fixed at 4, so class values 0 to 3 count as
		// "big" places everywhere foundCut is used.
		foundCut = 4;
		maxThreshold = maxt;
		// The logger is static and shared, so only the first instance creates it.
		if (logger==null){
			logger = LogManager.getLogger(this.getClass().getName());
		}
	}

	/**
	 * Apply Disambiguation algorithm to match results.
	 * levels of disambiguation
	 * level 3: full geotagging (most aggressive)
	 * level 2: moderate
	 * level 1: just keep most probable matches
	 * level 0: keep also items matched with low probability
	 * @param res matches found
	 * @param item rss feed information
	 * @param text text contained in the feed 
	 * @return list of resources associated with article
	 */
	public Vector<SimpleElement> disAmbiguateResult(MatchResult res, RSSItem item, String text) {
		// The default disambiguation level is 2 (moderate).
		return new Vector<SimpleElement>(disAmbiguateResult(res, item, text, 2));
	}
	
	/**
	 * Apply Disambiguation algorithm to match results.
	 * levels of disambiguation
	 * level 3: full geotagging (most aggressive)
	 * level 2: moderate
	 * level 1: just keep most probable matches
	 * level 0: keep also items matched with low probability
	 * @param res matches found
	 * @param item rss feed information
	 * @param text text contained in the feed
	 * @param disambigugateLevel level of disambiguation
	 * @return list of resources associated with article
	 */
	public Vector<SimpleElement> disAmbiguateResult(MatchResult res, RSSItem item, String text, int disambigugateLevel) {
		GeocodeMatchResult result = (GeocodeMatchResult)res;
		// fullGeo is reset on every call, and gets the parks found in this call.
		fullGeo = new HashMap<Long, SimpleElement>();
		HashMap<Long, SimpleElement> retElements = new HashMap<Long, SimpleElement>();
		ArrayList<GeoResource> countries = new ArrayList<GeoResource>();
		ArrayList<GeoResource> regions = new ArrayList<GeoResource>();
		ArrayList<GeoResource> provinces = new ArrayList<GeoResource>();
		ArrayList<GeoResource> places = new ArrayList<GeoResource>();
		String lang = item.getLanguage();
		// A missing language falls back to "en", which must exist in langmap or the later lookup
		// fails.
		if(lang==null) lang = "en";
		sortFilterResultTypes(result.getAllPlaces(), countries, regions, provinces, places, item.getElements("emm:entity"), item.getElements("emm:guess"), lang);
		long cid = 0;
		if (item.getSourceCountry() != null && isomap.containsKey(item.getSourceCountry())){
			cid = isomap.get(item.getSourceCountry());
		}
		// A non-zero source country id is turned into -1 when countries were found in the text
		// but none of them is the source country.
		boolean cidListed = false;
		for (GeoResource c : countries) if (c.gid == cid) cidListed = true;
		if(countries.size()!=0 && cid!=0 && !cidListed){
			// A cid of -1 means the source country is ignored: every later check uses cid > 0 or
			// cid <= 0, so no place or region gets the source-country boost.
			cid = -1;
		}
		// Small places are filtered before weighting so that the dropped ones never boost or
		// penalise regions and provinces in processWeights.
		places = removeSmallPlaces(places, provinces, regions, countries, cid);
		// Weights must be set before getHighScored, because its choice of winner compares the
		// boosted counts.
		processWeights(places, provinces, regions, countries, cid);
		Collection<GeoResource> found = getHighScored(retElements,countries, regions, provinces, places);
		// Level 0 keeps only the highest scored items; higher levels add neighbours that have a
		// containing country, region or province.
		if (disambigugateLevel > 0){
			processForLevel(disambigugateLevel, found, retElements, countries, regions, provinces, places);
		}
		extrtactParks(result, fullGeo);
		
		return new Vector<SimpleElement>(retElements.values());
	}

	/**
	 * add stadiums to the list of results
	 * @param result
	 * @param fullGeo
	 */
	private void extrtactParks(GeocodeMatchResult result, HashMap<Long, SimpleElement> fullGeo) {
		for (GeoResource geor : result.getAllPlaces()) {
			if(geor.cls==10){
				logger.debug("CLASS10 " + geor);
				SimpleElement se = fullGeo.get(geor.gid);
				if(se==null){
					se = createElement(geor, 12);
					fullGeo.put(geor.gid, se);
					
				}
			}
		}
	}

	private boolean containsPosition(SimpleElement formatted, List<String> charPoss) {
		String[] poss = formatted.getAttribute("pos").value.split(",");
		for (String pos : poss) {
			if(charPoss.contains(pos))
				return true;
		}
		return false;
	}

	private boolean isBigger(SimpleElement second, SimpleElement first) {
		int firstCls = Integer.parseInt(first.getAttribute("class").value);
		int secondCls = Integer.parseInt(second.getAttribute("class").value);
		return  secondCls > firstCls;
	}

	private boolean samePos(SimpleElement elem1, SimpleElement elem2) {
		if(elem1!=null && elem2!=null && elem1.getAttribute("wordpos")!=null && elem2.getAttribute("wordpos")!=null)
			return elem1.getAttribute("wordpos").value.equals(elem2.getAttribute("wordpos").value);
		if(elem1!=null && elem2!=null && elem1.getAttribute("pos")!=null && elem2.getAttribute("pos")!=null)
			return elem1.getAttribute("pos").value.equals(elem2.getAttribute("pos").value);
		return false;
	}

	/**
	 * Returns the list of GeoResources with higher scores (count)
	 * if the highest value is a geoplace, it returns it, otherwise it continues selecting the next best value
	 * It also fills the retElements with the Simple Element list
	 * @param retElements
	 * @param countries
	 * @param regions
	 * @param provinces
	 * @param places
	 * @return
	 */
	public Collection<GeoResource> getHighScored(HashMap<Long,SimpleElement> retElements,ArrayList<GeoResource> countries, ArrayList<GeoResource> regions, ArrayList<GeoResource> provinces, ArrayList<GeoResource> places) {
		
		int maxClass = maxClass(places);
		int placemax = maxValue(places, 0);
		int provincemax = maxValue(provinces, 0);
		int regionmax = maxValue(regions, 0);
		int countrymax = maxValue(countries, 0);
		HashMap<Long,GeoResource> found = new HashMap<Long,GeoResource>();
		ArrayList<GeoResource> topscore = new ArrayList<GeoResource>();
		if(placemax>0){
			// Places are grouped by matched text, and one candidate is kept per group. When any
			// country scored, places with countryFound == 0 are left out of the grouping.
			for (ArrayList<GeoResource> sameName : divideByMatch(places, countrymax)) {
				GeoResource biggest = getTheBiggest(sameName); 
				logger.debug("  ..adding MANY RES "+biggest.getCleanName()+" "+biggest.gid+" as topscores ("+biggest.count+"="+placemax+")");
				topscore.add(biggest);
			}
		}
		// Places win only when their largest class is not regional. Otherwise the decision falls
		// through to provinces, regions and then countries, in that order of priority.
		if (topscore.size() > 0 && !tooSmallToBeConsidered(maxClass, countries, regions, provinces, places)){
			for (GeoResource gr : topscore){
				if(!gr.isCaps()){
					retElements.put(gr.gid, createElement(gr, PLACE));
					found.put(gr.gid, gr);
				}else {
					// A capitalised match may be a wire-service dateline, so a nearby place in the
					// same province may be chosen in its place; its count absorbs the capital's
					// votes.
					GeoResource gnw = checkForNewsWire(places, gr);
					if (gnw != null){
						if (gnw.gid != gr.gid){
							gnw.count += gr.count;
						}
						retElements.put(gnw.gid, createElement(gnw, PLACE));
						found.put(gnw.gid, gnw);
					}
				}
			}
		}else if(provincemax > 0 && provincemax >= regionmax && provincemax >= countrymax){
			for (GeoResource gr : provinces){
				if (gr.count == provincemax){
					retElements.put(gr.gid, createElement(gr, PROVINCE));
					found.put(gr.gid, gr);
				}
			}
		}else if(regionmax >= countrymax){
			for (GeoResource gr : regions){
				if (gr.count == regionmax){
					retElements.put(gr.gid, createElement(gr, REGION));
					found.put(gr.gid, gr);
				}
			}
		}else if(countrymax > 0){
			for (GeoResource gr : countries){
				if (gr.count == countrymax){
					retElements.put(gr.gid, createElement(gr, COUNTRY));
					found.put(gr.gid, gr);
				}
			}
			for (GeoResource gr: places){
				//TODO also improve for provinces and regions
				if(gr.cls==COUNTRY && gr.count >= 2){
					retElements.put(gr.gid, createElement(gr, PLACE));
					found.put(gr.gid, gr);
				}
			}
		}
		return found.values();
	}
	
	/**
	 * Groups places by their matched text. Places without a country vote are skipped whenever some
	 * country has a positive score.
	 */
	private Collection<ArrayList<GeoResource>> divideByMatch(ArrayList<GeoResource> places, int countrymax) {
		HashMap<String,ArrayList<GeoResource>> map = new HashMap<String,ArrayList<GeoResource>>();
		for (GeoResource p : places){
			// Example: with countrymax = 5, a place with countryFound 0 cannot become a top score.
			if(countrymax > 0 && p.countryFound==0)
				continue;
			ArrayList<GeoResource> curr = null;
			if((curr = map.get(p.match))==null){
				curr=new ArrayList<GeoResource>(Arrays.asList(p));
				map.put(p.match, curr );
			}else{
				curr.add(p);
			}
		}
		return map.values();
	}

	/**
	 * <p> returns true if we assume that the article is regional news and doesn't deserved to be taken into account
	 * even if we found something (regions or country names)
	 * @param maxClass
	 * @param countries
	 * @param regions
	 * @param provinces
	 * @param places
	 * @return
	 */
	protected boolean tooSmallToBeConsidered(int maxClass, ArrayList<GeoResource> countries, ArrayList<GeoResource> regions, ArrayList<GeoResource> provinces, ArrayList<GeoResource> places) {
		// Only below-class-4 sets are checked: any place inside a found region or province keeps
		// the article. The first place whose name repeats a country, province or region marks it
		// as too small.
		if(maxClass >= 4)
			for(GeoResource place : places){
				if(regionContains(regions, place) || provinceContains(provinces, place))
					return false;
				if(contains(countries, place)
				|| contains(provinces, place)
				|| contains(regions, place))
					return true;
			}
		return false;
	}
	
	private boolean provinceContains(ArrayList<GeoResource> provinces, GeoResource place) {
		for (GeoResource province : provinces) {
			if(GeoUtils.inProvince(place.gid, province.gid))
				return true;
		}
		return false;
	}

	private boolean regionContains(ArrayList<GeoResource> regions, GeoResource place) {
		for (GeoResource region : regions) {
			if(GeoUtils.inRegion(place.gid, region.gid))
				return true;
		}
		return false;
	}

	/**
	 * 
	 * @param regions
	 * @param place
	 * @return true if the list of geoplaces contains the same place as GeoResource<code>place<code> 
	 */
	private boolean contains(ArrayList<GeoResource> regions, GeoResource place) {
		for (GeoResource region : regions) {
			if(region.getCleanName().equals(place.getCleanName()) || region.match.equals(place.match) )
				return true;
		}
		return false;
	}
	
	/**
	 * Select the geoplace to be considered, if it is a country then remove all other geographical items
	 * @param retElements
	 * @param countries
	 * @param regions
	 * @param provinces
	 * @param places
	 * @return
	 */
	public Vector<GeoResource> oldProcessForLevel0(Vector<SimpleElement> retElements,ArrayList<GeoResource> countries, ArrayList<GeoResource> regions, ArrayList<GeoResource> provinces, ArrayList<GeoResource> places, int dislevel) {

		// A negative level disables the threshold of 9 on place scores.
		int filter = (dislevel < 0) ? 0 : 9;
		int placemax = maxValue(places, filter);
		int provincemax = maxValue(provinces, 0);
		int regionmax = maxValue(regions, 9);
		int countrymax = maxValue(countries);
		Vector<GeoResource> found = new Vector<GeoResource>(5);
		boolean placewon = (placemax >= provincemax && placemax >= regionmax && placemax >= countrymax);
		ArrayList<GeoResource> topscore = new ArrayList<GeoResource>();
		if(placemax>0){
			for (GeoResource gr : places){
				// A top-scoring place is kept either when places beat every other type or when it
				// is backed by a country, region or province vote.
				if ((gr.count == placemax && placewon)||(gr.count == placemax && (gr.countryFound>0 || gr.regionFound>0 || gr.provinceFound>0))){
					topscore.add(gr);
				}
			}
		}
		if (topscore.size() > 1 && !sameName(topscore)){
			for (GeoResource gr : topscore){
				if (!gr.isCaps()){
					retElements.add(createElement(gr, PLACE));
					found.add(gr);
				}else{
					if (gr.isCaps()){
						GeoResource gnw = checkForNewsWire(places, gr);
						if (gnw != null){
							if (gnw.gid != gr.gid){
								gnw.count += gr.count;
							}
							retElements.add(createElement(gnw, PLACE));
							found.add(gnw);
						}
					}
				}
			}
		}else if(provincemax > 0 && provincemax >= regionmax && provincemax >= countrymax){
			for (GeoResource gr : provinces){
				if (gr.count == provincemax){
					retElements.add(createElement(gr, PROVINCE));
					found.add(gr);
				}
			}
		}else if(regionmax >= countrymax){
			for (GeoResource gr : regions){
				if (gr.count == regionmax){
					retElements.add(createElement(gr, REGION));
					found.add(gr);
				}
			}
		}else if(countrymax > 0){
			for (GeoResource gr : countries){
				if (gr.count == countrymax){
					retElements.add(createElement(gr, COUNTRY));
					found.add(gr);
				}
			}
			for (GeoResource gr: places){
				if(gr.cls==COUNTRY && gr.count >= 2){
					retElements.add(createElement(gr, PLACE));
				}
				found.add(gr);
			}
		}
		return found;
	}
	
	public boolean sameName(ArrayList<GeoResource> list) {
		// An empty list counts as "same name" and a single item does not, so callers require two
		// or more differing items.
		if(list.size()==0) return true;
		if(list.size()==1) return false;
		String firstname = list.get(0).match;
		boolean same = true;
		for(int loop=1; loop<list.size(); loop++){
			// same is cleared when a later match equals the first one, so this returns true only
			// when no later item repeats the first name.
			if(firstname.equals(list.get(loop).match)) same=false;
		}
		return same;
	}
	
	/**
	 * Process geographical items according to the desambiguation level
	 * @param level desambiguation depth{0:less aggressive, 3: most agressive} 
	 * @param found 
	 * @param retElements 
	 * @param countries 
	 * @param regions 
	 * @param provinces 
	 * @param places 
	 */
	public void processForLevel(int level, Collection<GeoResource> found, HashMap<Long,SimpleElement> retElements,ArrayList<GeoResource> countries, ArrayList<GeoResource> regions, ArrayList<GeoResource> provinces, ArrayList<GeoResource> places){
		// pclass is the highest place class added on top of found: level 3 allows class 0 and
		// below, and level 2 allows only negative classes.
		int pclass = level-3;
		// processed collects the ids of the country, region and province of every item already
		// reported, so the containing units are not reported again.
		ArrayList<Long> processed = new ArrayList<Long>(100);
		for (GeoResource gr : found){
			long testid = GeoUtils.getCountryId(gr.gid);
			if (!processed.contains(testid)){
				processed.add(testid);
			}
			testid = GeoUtils.getRegionId(gr.gid);
			if (!processed.contains(testid)){
				processed.add(testid);
			}
			testid = GeoUtils.getProvinceId(gr.gid);
			if (!processed.contains(testid)){
				processed.add(testid);
			}
			// The item's own gid is added unconditionally, so it may appear twice; only contains()
			// is used on this list.
			processed.add(gr.gid);
		}
		for (GeoResource gr : places){
			if (!found.contains(gr) && 
					// this would trigger the capital of Iran when searching for city contained "Iran" 
					((places.size() == 1 && (gr.cls == 2||gr.cls == 3)) || // only one place found and it's the capital or a region 
							(gr.cls <= pclass && (gr.provinceFound>0 || gr.regionFound > 0 || gr.countryFound > 0)))){ //TODO provinceFound is not set in all the cases (e.g. when no provinces are found)
				
				
				retElements.put(gr.gid, createElement(gr, PLACE));
				// added so if a place is retrieved in a country, I don't also display the country. 
				// This case happen when there is only the named entity provided as place, and no other place from places
				long testid = GeoUtils.getCountryId(gr.gid);
				if (!processed.contains(testid)){
					processed.add(testid);
				}
				testid = GeoUtils.getRegionId(gr.gid);
				if (!processed.contains(testid)){
					processed.add(testid);
				}
				testid = GeoUtils.getProvinceId(gr.gid);
				if (!processed.contains(testid)){
					processed.add(testid);
				}
			}
		}
		// Provinces are added only when both their region and their country were also found.
		if (level >= ProcessRSS.PROVINCES){
			for (GeoResource gr : provinces){
				if (!found.contains(gr) && !processed.contains(gr.gid)){
					if(gr.regionFound > 0 && gr.countryFound > 0){
						retElements.put(gr.gid, createElement(gr, PROVINCE));
						long testid = GeoUtils.getCountryId(gr.gid);
						if (!processed.contains(testid)){
							processed.add(testid);
						}
						testid = GeoUtils.getRegionId(gr.gid);
						if (!processed.contains(testid)){
							processed.add(testid);
						}
					}
				}
			}
		}
		if (level >= ProcessRSS.REGIONS){
			for (GeoResource gr : regions){
				if (!found.contains(gr) && !processed.contains(gr.gid)){
					// A region is skipped when a capital of the same country was already found, or
					// when an element with the same text sits at the region's position.
					if(gr.countryFound>0 && !containsCountryCapital(found, retElements, gr) && gr.count > 0){
						retElements.put(gr.gid, createElement(gr, REGION));
						long testid = GeoUtils.getCountryId(gr.gid);
						if (!processed.contains(testid)){
							processed.add(testid);
						}
						testid = GeoUtils.getRegionId(gr.gid);
						if (!processed.contains(testid)){
							processed.add(testid);
						}
					}
				}
			}
		}
		if (level >= ProcessRSS.COUNTRIES){
			for (GeoResource gr : countries){
				// Countries are reported only if nothing inside them has been reported yet.
				if (!found.contains(gr) && !processed.contains(gr.gid)){
					retElements.put(gr.gid, createElement(gr, COUNTRY));
				}
			}
		}
	}

	private boolean containsCountryCapital(
			Collection<GeoResource> found, 
			HashMap<Long, SimpleElement> retElements,
			GeoResource gr) {
		for (GeoResource foundgr : found) {
			if(foundgr.cls==COUNTRY && GeoUtils.getCountryId(foundgr.gid) == GeoUtils.getCountryId(gr.gid)){
				// Matching fullGeo entries with the capital's name but another id are dropped.
				removeFromFullGeo(foundgr);
				return true;
			}
		}
		for (SimpleElement elem : retElements.values()) {
			if(elem.getValue().equals(gr.match) && elem.getAttributeValue("pos").contains(gr.cposition+"")){
				removeFromFullGeo(elem);
				return true;
			}
		}
		//TODO check for similar name even if no position is the same to substitute the region with the capital
		return false;
	}

	private void removeFromFullGeo(SimpleElement elem) {
		if(fullGeo!=null){
			Iterator<Long> it1 = fullGeo.keySet().iterator();
			while (it1.hasNext()) {
				Long gid = it1.next();
				SimpleElement fromFullGeo = fullGeo.get(gid);
				// Entries with the same text but a different id are removed; the element's own id
				// is kept.
				if(fromFullGeo.getValue().equals(elem.getValue()))
					if(!(gid+"").equals(elem.getAttributeValue("id")))
						it1.remove();
			}
		}
		
	}

	/**
	 * Remove element with the same name as gr. This might not have the exactly same geographical name
	 * @param gr
	 */
	private void removeFromFullGeo(GeoResource gr) {
		if(fullGeo!=null){
			Iterator<Long> it1 = fullGeo.keySet().iterator();
			while (it1.hasNext()) {
				Long gid = it1.next();
				SimpleElement fromFullGeo = fullGeo.get(gid);
				if(fromFullGeo.getValue().equals(gr.match))
					if(gid != gr.gid)
						it1.remove();
			}
		}
	}

	/**
	 * Picks the smallest class. On a tie for the smallest class it instead picks the highest count
	 * over the whole list, ignoring class. Returns null on an empty list.
	 */
	private GeoResource getTheBiggest(ArrayList<GeoResource> places) {
		GeoResource ret = null;
		int minClass = 100;
		boolean moreThanOen = false;
		for (GeoResource geoResource : places) {
			if(ret==null){
				ret = geoResource;
				minClass = ret.cls;
				moreThanOen = false;
				continue;
			}
			// moreThanOen is reset when a smaller class appears, so only ties at the current
			// minimum count.
			if(geoResource.cls < ret.cls){
				ret = geoResource;
				moreThanOen=false;
			}else if(geoResource.cls == ret.cls){
				moreThanOen = true;
			}
		}
		//if more than one has the smallest cls selects the one with the highest count
		if (moreThanOen){
			ret = null;
			for (GeoResource geoResource : places) {
				if(ret==null){
					ret = geoResource;
					continue;
				}
				if(geoResource.count > ret.count){
					ret = geoResource;
					continue;
				}
			}
		}
		return ret;
	}

	private boolean areInTheSameRegion(ArrayList<GeoResource> places) {
		if(places.size()<2){
			return false;
		}
		Iterator<GeoResource> iter = places.iterator();
		HashSet<Long> regions = new HashSet<Long>();
		while(iter.hasNext()){
			GeoResource other = iter.next();
			// HashSet.add returns false on a repeat, so this is true as soon as two places share a
			// region id.
			if(!regions.add(GeoUtils.getRegionId(other.gid)))
				return true;
		}
		return false;
	}

	private boolean areInTheSameCountry(ArrayList<GeoResource> places) {
		if(places.size()<2){
			return false;
		}
		Iterator<GeoResource> iter = places.iterator();
		HashSet<Long> regions = new HashSet<Long>();
		while(iter.hasNext()){
			GeoResource other = iter.next();
			// This is the same test as above, using country ids.
			if(!regions.add(GeoUtils.getCountryId(other.gid)))
				return true;
		}
		return false;
	}

	private boolean OLDareInTheSameRegion(ArrayList<GeoResource> places) {
		if(places.size()<2){
			return false;
		}
		Iterator<GeoResource> iter = places.iterator();
		GeoResource first = iter.next();
		long gid = GeoUtils.getRegionId(first.gid);
		while(iter.hasNext()){
			GeoResource other = iter.next();
			logger.debug(gid + "  " + GeoUtils.getRegionId(other.gid));
			if(gid != GeoUtils.getRegionId(other.gid))
				return false;
		}		
		return true;
	}

	private void setMetaRegionWeights(ArrayList<GeoResource> regions, ArrayList<SimpleElement> cats) {
		for(GeoResource gr : regions){
			String rname = gr.getCleanName();
			for(SimpleElement se: cats){
				// Each category whose value appears inside the region name adds 10 to the region's
				// count.
				if(rname.indexOf(se.getValue()) >=0)
					gr.count += 10;
			}
		}		
	}

	/**
	 * removes from the list of geolocation the ones that are not in the same country and regions as capitals found in the list
	 * capital of the country is a geolocation with class 1. 
	 * @param places
	 * @return
	 */
	public ArrayList<GeoResource> processCapitals(ArrayList<GeoResource> places){
		ArrayList<GeoResource> caps = new ArrayList<GeoResource>();
		ArrayList<GeoResource> tokeep = new ArrayList<GeoResource>();
		for(GeoResource gr: places){
			if(gr.cls == 1){
				caps.add(gr);
				tokeep.add(gr);
			}
		}
		// With no class 1 capital in the list, the list is returned unchanged.
		if(caps.size() ==0)
			return places;
		for(GeoResource gr : places){
			if(gr.cls == 1){
				continue;
			}
			for(GeoResource cap : caps){
				// kept if in the same region as the capital,
				// or if it has a class below 5 and is in the same country as the capital
				if(GeoUtils.sameRegion(cap.gid, gr.gid)
						|| (gr.cls < 5 && GeoUtils.sameCountry(gr.gid, cap.gid)))
					tokeep.add(gr);
				else if(gr.name.equals(cap.name) && gr.provinceFound>0){
					tokeep.add(gr);
				}
			}
		}
		if(tokeep.size()>0)
			return tokeep;
		return places;
	}
	
	/**
	 * Arrange the list of applicable GeoResource based on their type.
	 * @param ids GeoResources to be checked 
	 * @param countries list of country items
	 * @param regions list of region items
	 * @param provinces list of provinces items
	 * @param places list of places items
	 */
	public void sortFilterResultTypes(Collection<GeoResource> ids, ArrayList<GeoResource> countries, ArrayList<GeoResource> regions, ArrayList<GeoResource> provinces, ArrayList<GeoResource> places, ArrayList<SimpleElement> entities, ArrayList<SimpleElement> guessed, String lang) {
		Integer momVal = langmap.get(lang);
		if(momVal==null){
			momVal  = langmap.get("en") ;
		}
		int lval = momVal;
		// "en" must be present in langmap; unboxing a missing value throws NullPointerException.
		int en = langmap.get("en");
		
		ArrayList<String> allnames = new ArrayList<String>(ids.size());
		ArrayList<String> bigNames = new ArrayList<String>();
		for (GeoResource gr : ids){
			allnames.add(gr.match);
			// Math.abs lets negative classes also count as big names when their magnitude is below
			// foundCut.
			if (Math.abs(gr.cls) < foundCut){
				bigNames.add(gr.match);
			}
		}
		String discarded ="";
		for (GeoResource gr : ids){
			// Class -1 country names are dropped when they are contained in a bigger name, or when
			// they overlap a named entity or guess at the same position.
			if ((gr.cls == -1 && GeoUtils.isCountry(gr.gid)) && (gr.lang.contains(lval) || gr.hasDefaultLang() || gr.lang.contains(en)) && !isSubstring(bigNames, gr.match)){
				if(!(GeoUtils.listContains(entities, gr.match) && overlap(entities, gr))
						&& !(GeoUtils.listContains(guessed, gr.match) && overlap(guessed, gr))
						)
				countries.add(gr);
			}else if (gr.cls < -2 || isSubstring(allnames, gr.match)){
				discarded += gr.getCleanName() + " b " + gr.cls + "  " + gr.gid + ", ";
			}else if (!gr.lang.contains(lval) && (!gr.hasDefaultLang() && !gr.lang.contains(en) || gr.name.contains("%"))){
				discarded += gr.getCleanName() + " a " + gr.cls + "  " + gr.gid + "(lang " + lval + "  " + gr.lang + gr.lang.contains(lval) + " " + gr.hasDefaultLang()+ " " + gr.lang.contains(en) +"), ";
			}else if (GeoUtils.isCountry(gr.gid)){
				countries.add(gr);
			}else {
				// An exact match with an overlapping entity is treated as a name rather than a
				// place.
				if(GeoUtils.listContainsExactly(entities, gr.match) && overlap(entities, gr)){
					discarded += gr.getCleanName() + " ENTITY " + gr.gid + ", ";
				}else if (GeoUtils.isRegion(gr.gid)){
					regions.add(gr);
				}else if (GeoUtils.isProvince(gr.gid)){
					provinces.add(gr);
				}else{
					places.add(gr);
				}
			}
		}
	}
	
	/**
	 * <p> Check if the geolocation matches any entity name and it is in the same position<br/>
	 * we might want to discard it and just use the names as geolocation
	 * 
	 * @param entities
	 * @param gr
	 * @return true if the geolocation matches an entity and it is in the same position
	 */
	protected boolean overlap(ArrayList<SimpleElement> entities, GeoResource gr) {
		if(entities!=null){
			for(SimpleElement ent : entities){
				if(ent.getAttributeValue("pos")!=null && !"".equals(ent.getAttributeValue("pos"))){
					String[] poss = ent.getAttributeValue("pos").split(",");
					int lenght = ent.getValue().length();
					for (int i = 0; i < poss.length; i++) {
						// pos values must be comma-separated integers, or parseInt throws.
						int startEnt = Integer.parseInt(poss[i]);
						int eend = startEnt + lenght;
						for (String grPosStr : gr.cposition.split(",")) {
							int grPosStart = Integer.parseInt(grPosStr);
							int grPosEnd = grPosStart + gr.match.length();
							// Bounds are inclusive, so spans that merely touch also count: an
							// entity at 10 of length 5 overlaps a match starting at 15.
							if(	(startEnt <= grPosStart && grPosStart <= eend) //start of the GR is inside the entity
								|| (grPosStart <= startEnt && startEnt <= grPosEnd))	// start of the entity is inside the GR
								return true;
						}
					}
				}
			}
		}
		return false;
	}

	//TODO also check in the other side
	//FIXME Kiev -> Kiev Ukraine
	boolean isSubstring(ArrayList<String> names, String test) {
		for (String name : names){
			int len = test.length();
			int nlen = name.length();
			// Only strictly longer names count, so a name never contains itself; the comparison
			// ignores case.
			if (nlen > len){
				if (name.toLowerCase().contains(test.toLowerCase())){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Sets the relevance value for each GeoResource item to be used as "vote"
	 * @param places
	 * @param provinces
	 * @param regions
	 * @param countries
	 */
	public void processWeights(ArrayList<GeoResource> places, ArrayList<GeoResource> provinces, ArrayList<GeoResource> regions, ArrayList<GeoResource> countries, long cid) {
		//TODO: change extra count when positive to a value that is different for each type
		//sets regions (increase if the country is on the list)
		for(GeoResource gr: regions){
			if (cid > 0 && GeoUtils.inCountry(gr.gid, cid)){
				// A region in the source country gets its count multiplied by 10, and by another
				// 10 for each listed country that contains it when cid is not positive or equals
				// that country.
				gr.count *= 10;
				gr.countryFound = 1;
			}
			for(GeoResource gr2: countries){
				if(!GeoUtils.inCountry(gr.gid, gr2.gid))
					continue;
				if(cid <= 0 || cid==gr2.gid){
					gr.count *= 10;
					gr.countryFound += (gr2.count+1);
				}
			}			
		}
		
		//sets provinces (increase if the region has been retrieved)
		for(GeoResource gr: provinces){
			Iterator<GeoResource> iter = regions.iterator();
			boolean match = false;
			while(iter.hasNext() && !match){
				GeoResource gr2 = iter.next();
				// A province scores only inside a region of a different name. Its count is
				// multiplied by that region's count and is zeroed when no region matches.
				if(!gr2.name.equalsIgnoreCase(gr.name) && GeoUtils.inRegion(gr.gid, gr2.gid)){
					gr.count *= gr2.count;
					gr.regionFound = gr.count;
					match = true;
				}
			}
			if (!match){
				gr.count = 0;
			}
		}
		
		//sets places (increase if the region has been retrieved, also if province or country)
		for(GeoResource gr: places){
			int extra = 0;
			if(cid > 0 && GeoUtils.inCountry(gr.gid, cid)){
				// Big places (class 1 to 3) in the source country get +10; others get +3.
				if(gr.cls < foundCut && gr.cls > 0 ){
					extra += 10;
					gr.countryFound = 1;
				}else{
					extra += 3;
					gr.countryFound = 1;
				}
			}
			for(GeoResource gr2: countries){
				if(GeoUtils.inCountry(gr.gid, gr2.gid)){
						if(gr.cls < foundCut && gr.cls > 0 ){
							// Example: a class 2 place in a listed country with count 3 gets extra
							// += 30.
							extra += 10*gr2.count;
							gr.countryFound = 1;
						}else{
							gr.countryFound = 1; 
						}
				}
			}
			for(GeoResource gr2: regions){
				if(!GeoUtils.inRegion(gr.gid, gr2.gid) && !sameCountryButNotContainedEachOther(gr, gr2, cid))
					continue;
				if(gr.match.equalsIgnoreCase(gr2.match)){
					// When a place has the same name as its region, the region is only kept when
					// the place already has extra > 10 and count > 1. Otherwise the region is
					// marked with count -1 so it loses later.
					if(extra > 10 && gr.count >1){
						extra += 10*gr2.count;
					}else{
						gr2.count = -1;
					}
					gr.regionFound = gr2.count;
				} else {
					extra += 10*gr2.count;
					gr.regionFound = gr2.count;
				}
			}
			for(GeoResource gr2: provinces){
						if(GeoUtils.inProvince(gr.gid, gr2.gid) && GeoUtils.sameRegion(gr.gid, gr2.gid)){

							extra += gr2.count;
							gr.provinceFound = gr2.count;
						}
			}
			// extra is added only after all loops, so the region and province boosts do not affect
			// each other within one place.
			gr.count += extra;
		}
	}

	private boolean sameCountryButNotContainedEachOther(GeoResource gr, GeoResource gr2, long cid) {
		if(GeoUtils.inCountry(gr.gid, cid) && GeoUtils.inCountry(gr2.gid, cid)){
			// Returns true only for two items in country cid where neither contains the other as
			// province or region.
			if( (GeoUtils.isProvince(gr.gid) && ! GeoUtils.isProvince(gr2.gid) && !GeoUtils.isRegion(gr2.gid) && GeoUtils.inProvince(gr2.gid, gr.gid))
				|| (GeoUtils.isProvince(gr2.gid) && ! GeoUtils.isProvince(gr.gid) && !GeoUtils.isRegion(gr.gid) && GeoUtils.inProvince(gr.gid, gr2.gid))
			)
				return false;
			if( (GeoUtils.isRegion(gr.gid) && ! GeoUtils.isRegion(gr2.gid) && GeoUtils.inRegion(gr2.gid, gr.gid))
				|| (GeoUtils.isRegion(gr2.gid) && ! GeoUtils.isRegion(gr.gid) && GeoUtils.inRegion(gr.gid, gr2.gid))
			)
				return false;
			return true;  //neither one contains the other
		}
		return false; //we don't want to do anything if one of them is in a different country				
	}

	public int maxClass(ArrayList<GeoResource> tocheck){
		// Despite the name this is the minimum class, with 1000 for an empty list.
		int ret = 1000;
		
		for(GeoResource gr: tocheck){
			ret = Math.min(ret, gr.cls);
		}
		return ret;
	}
	
	public int maxValue(ArrayList<GeoResource> tocheck, int threshold){
		int maxvalue = 0;
		for(GeoResource gr: tocheck){
			if(gr.count > maxvalue ){
				maxvalue = gr.count;
			}
		}
		// A positive threshold zeroes any maximum below it; for example, with threshold 9 a
		// maximum of 8 gives 0.
		if (threshold > 0 && maxvalue < threshold){
			maxvalue = 0;
		}
		return maxvalue;
	}
	
	public int maxValue(ArrayList<GeoResource> tocheck){
		// -1 means no threshold.
		return maxValue(tocheck,-1);
	}
	
	public String createFullPath(GeoResource res){
		int type = -1;
		if (GeoUtils.isCountry(res.gid)){
			type = COUNTRY;
		}else if (GeoUtils.isRegion(res.gid)){
			type = REGION;
		}else if (GeoUtils.isProvince(res.gid)){
			type = PROVINCE;
		}else{
			type = PLACE;
		}
		return createFullPath(res, type);
	}
	
	/**
	 * Example: PLACE (15) gives "place:province:region:country", and REGION (3) gives
	 * "region:country".
	 */
	public String createFullPath(GeoResource res, int type){
	    
		StringBuilder sb = new StringBuilder();
		// each bit of type selects a level of the path: 8 place, 4 province, 2 region, 1 country
		if ((type & 8) == 8){
			String name = GeoMatcher.defPlacename.get(res.gid);
			sb.append(( name==null ? (res.getCleanName().replaceAll("%", "")) : name )).append(":");
		}
	    if ((type & 4) == 4){
			 GeoResource gr = idmap.get(GeoUtils.getProvinceId(res.gid));
			 // Missing levels are written as "-".
			 String name = gr != null ? gr.getCleanName() : "-";
			 sb.append(name).append(":");
		}
	    if ((type & 2) == 2){
	    	GeoResource gr = idmap.get(GeoUtils.getRegionId(res.gid));
	        String name = gr != null ? gr.getCleanName() : "-";
	        sb.append(name).append(":");
	    }
	    if ((type & 1) == 1){
	    	GeoResource gr = idmap.get(GeoUtils.getCountryId(res.gid));
	        String name = gr != null ? gr.getCleanName() : "-";
			// The country name comes from GeoMatcher; the idmap entry only decides between
			// that name and "-".
			name = gr != null ? GeoMatcher.getCountryName(res.gid) : "-";
			sb.append(name);
	    }
	    return sb.toString();
	}
	
	public SimpleElement createElement(GeoResource res, int type){
		// The low 9 bits of gid hold the country id, the same value as the isomap values.
		long country = (res.gid & 511);
		SimpleElement ret = res.asSimpleElement(createFullPath(res, type),getIsoCode(country)); 	
		ret.addAttribute("score", ""+res.count);
		return ret;
	}
	
	/**
	 * This is a linear reverse lookup; it returns null when no iso code maps to the id.
	 */
	public String getIsoCode(long country){
		for (String code : isomap.keySet()){
			if (country == isomap.get(code)){
				return code;
			}
		}
		return null;
	}
	
	public ArrayList<GeoResource> replaceEntities(ArrayList<GeoResource> places, ArrayList<SimpleElement> entities){
		ArrayList<GeoResource> retval = new ArrayList<GeoResource>(places.size());
		for (GeoResource pid : places){
			String geoname = pid.getCleanName();
			if (!GeoUtils.listContains(entities,geoname)){
				retval.add(pid);
			}
		}
		return retval;
	}
	
	protected GeoResource checkForNewsWire(ArrayList<GeoResource> places, GeoResource gwire){
		int distance = 5000;
		GeoResource selected = null;
		// An all-uppercase match in the first 100 word positions is treated as a dateline and
		// yields null, so nothing is reported for it.
		if(gwire.match.equals(gwire.match.toUpperCase())
				&& gwire.wpos < 100
				){
			return null;
		}
		for(GeoResource gr : places){
			if (gr.gid!=gwire.gid
				&& GeoUtils.sameCountry(gr.gid, gwire.gid)
				&& GeoUtils.sameProvince(gr.gid, gwire.gid)
					) {
				// TODO choose the closest and the biggest or just the biggest?
				if(gr.wpos < distance && !gr.name.equalsIgnoreCase(gwire.name) 
						&& (selected==null || gr.cls >= selected.cls)){
					selected = gr;
					distance = gr.wpos;
				}else if(selected!=null && gr.cls>selected.cls){
					selected = gr;
					distance = gr.wpos;
				}
			}
		}
		// Without a better candidate the given resource itself is returned.
		return selected == null ? gwire : selected;
	}
	
	protected ArrayList<GeoResource> processForLanguages(Collection<GeoResource> places, String lang){
		ArrayList<GeoResource> retval = new ArrayList<GeoResource>(places.size());
		int def =langmap.get("en");
		// A language missing from langmap makes this unboxing throw.
		int lval = (lang == null ? (int)langmap.get("en") : (int)langmap.get(lang));
		int en = langmap.get("en");
		for (GeoResource gr : places){
			if (!gr.lang.contains(lval) && !gr.hasDefaultLang() && !gr.lang.contains(en)){
				continue;
			}
			boolean found = false;
			Iterator<GeoResource> iter = retval.iterator();
			while (iter.hasNext() && ! found){
				GeoResource test = iter.next();
				if(test.gid==gr.gid){
					found = true;
				}
			}
			if (!found){
				retval.add(gr);
			}
		}
		return retval;
	}
	
	private ArrayList<GeoResource> removeContains(Collection<GeoResource> found) {
		ArrayList<GeoResource> retval = new ArrayList<GeoResource>(found.size());
		for(GeoResource gr: found){
			boolean duplicate = false;
			Iterator<GeoResource> iter = found.iterator();
			while (iter.hasNext() && ! duplicate){
				GeoResource test = iter.next();
				if(test.match.contains(gr.match) && !test.match.equals(gr.match)){
					// The language lists are compared by reference here.
					if (gr.lang == test.lang || gr.hasDefaultLang() || test.hasDefaultLang()){
						duplicate = true;
					}
				}
			}
			if (!duplicate){
				retval.add(gr);
			}
		}
		return retval;
	}

	protected ArrayList<GeoResource> removeSmallPlaces(ArrayList<GeoResource> places, ArrayList<GeoResource> provinces, ArrayList<GeoResource> regions, ArrayList<GeoResource> countries, long countryId) {
		//TODO: if there is at least one place which is a capital it should keep only the ones which
		//      can contain other places.
		
		// remove places which are country names. ex Georgia, Panama, Israel, China ...
		Iterator<GeoResource> iter = places.iterator();
		while(iter.hasNext()){
			GeoResource place = iter.next();
			// Places whose name equals a country's name are removed first.
			if(contains(countries, place))
				iter.remove();
		}
		
		ArrayList<GeoResource> retval = new ArrayList<GeoResource>(places.size()); 
		//TODO remove should verify if the city should be removed
		//if it is boosted by province or region it should be kept
		//ie: Rome in Lazio
		ArrayList<Long> added = new ArrayList<Long>(places.size());
		for (GeoResource place : places){
			boolean processed = false;
			if(!added.contains(place.gid)){
				added.add(place.gid);
			}else{
				// Duplicate gids are still checked but never added a second time.
				processed = true;

			}
			iter = provinces.iterator();
			boolean found = false;
			if(place.cls < foundCut && place.cls >-1 ){
				found = true;
			}
			//kept if it's in the country and has a meaningful class
			if(!found && place.cls > -1 && place.cls < 4 && GeoUtils.inCountry(place.gid, countryId)){
				found = true;
			}
			//kept if it's inside a province found with a different name
			while(iter.hasNext() && !found) {
				GeoResource gtest = iter.next();
				if(GeoUtils.inProvince(place.gid, gtest.gid) && !place.match.equals(gtest.match))
					found =  true;
			}

			iter = countries.iterator();
			// Containing countries support only places up to class 5, and regions only places up
			// to class 6.
			while(iter.hasNext() && ! found && place.cls <= 5){
				GeoResource gtest = iter.next();
				if(GeoUtils.inCountry(place.gid, gtest.gid))
					found =  true;
			}
			iter = regions.iterator();
			while(iter.hasNext() 
					&& ! found 
					&& place.cls <= 6){
				GeoResource gtest = iter.next();
				if(GeoUtils.inRegion(place.gid, gtest.gid) 
					&& !place.match.equals(gtest.match))
					found =  true;
			}
			if (!processed && found){
				retval.add(place);
			}
		}
		// When nothing survived and no country or region was found, places that share a region
		// with another place are kept instead.
		if(countries.size()==0 && regions.size()==0 && retval.size()==0){
			List<GeoResource> insameregions = getSmallPlacesInSameRegion(places);
			logger.debug("    EXPERIMENTAL add SAME-REGION adding " + insameregions);
			retval.addAll(insameregions);						
		}
		return retval;
	}
	/**
	 * if a place in country with the same name is already contained in retval than it is ignored
	 * @param place
	 * @param retval
	 * @return
	 */
	private boolean haveABiggerPlaceInCOuntry(GeoResource place, ArrayList<GeoResource> retval) {
		for (GeoResource alreadyHave : retval) {
			if(GeoUtils.getCountryId(place.gid)==GeoUtils.getCountryId(alreadyHave.gid) 
					&& place.match.equals(alreadyHave.match)
					&& alreadyHave.cls < place.cls)
				return true;
		}
		return false;
	}
	
	private List<GeoResource> getSmallPlacesInSameRegion(ArrayList<GeoResource> places) {
		// Fewer than two places cannot share a region.
		if(places.size()<2){
			return Collections.emptyList();
		}
		ArrayList<GeoResource> ret = new ArrayList<GeoResource>();
		HashMap<Long, ArrayList<GeoResource>> regions = new HashMap<Long, ArrayList<GeoResource>>();
		for (GeoResource gr : places) {
			long thisreg = GeoUtils.getRegionId(gr.gid);
			ArrayList<GeoResource> count = null;
			if((count = regions.get(thisreg))==null){
				regions.put(thisreg, new ArrayList<GeoResource>(Arrays.asList(gr)));
			}else{
				count.add(gr);
			}
		}
		for (Long regid : regions.keySet()) {
			ArrayList<GeoResource> list = regions.get(regid);
			if(list.size()>1){
				ret.addAll(list);
			}
		}
		return ret;
	}
	
	private ArrayList<SimpleElement> filterElements(ArrayList<SimpleElement> elems,String title, String description){
		if(elems==null)
			return null;
		ArrayList<SimpleElement> retval = new ArrayList<SimpleElement>(elems.size()); 
		for (SimpleElement elem : elems) {
			String text = elem.getValue();
			if(title.contains(text) || description.contains(text))
				retval.add(elem);
		}
		return retval;
	}
	
	public static boolean debugEnabled() {
		return DEBUG;
	}

	public Collection<SimpleElement> getFullGeo() {
		// Throws if called before the first disAmbiguateResult, which sets fullGeo.
		ArrayList<SimpleElement> ret = new ArrayList<SimpleElement>(fullGeo.size());
		for (SimpleElement orig : fullGeo.values()) {
			SimpleElement full = new SimpleElement("emm:fullgeo");
			for (SimpleAttribute attr : orig.getAttributes()) {
				full.addAttribute(attr.name, attr.value);				
			}
			long gid = Long.parseLong(orig.getAttribute("id").value);
			full.getAttribute("name").value = orig.getValue() + ":" + GeoMatcher.getCompleteInfo(gid, PLACE, idmap);
			full.setValue(orig.getValue());
			ret.add(full);
		}
		return ret;
	}

}
