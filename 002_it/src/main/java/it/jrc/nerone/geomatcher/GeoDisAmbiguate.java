/*
 * Picks which geographic matches in a news item's named-entity results to keep, and reports the
 * choice only by changing the NerResult objects it is given. disAmbiguateResult runs a fixed order
 * of steps. sortFilterResultTypes drops GEO matches that overlap other entities or fail the
 * language test, and splits the rest into countries, regions, provinces, places and adjectives.
 * removeSmallPlaces and processWeights then prune and boost places by what contains them and by
 * the item's source country, and processCapitals, getHighScored and processForLevel pick winners
 * by setting chosenAsGeo. Results from OsIntGeoDis are merged last, and the counters
 * internalCount, countryFound, regionFound, provinceFound and score carry state from each step to
 * the next.
 */
package it.jrc.nerone.geomatcher;

import it.jrc.geoutils.GeoResource;
import it.jrc.geoutils.GeoUtils;
import it.jrc.nerone.NerResult;
import it.jrc.nerone.NerResult.EntitySource;
import it.jrc.rss.RSSItem;
import it.jrc.rss.SimpleElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds three lookup maps set by the constructor and only read here. All per-item working state
 * lives in locals and in the NerResult objects themselves.
 */
public class GeoDisAmbiguate implements DisAmbiguate {

	/**
	 * Maps a gid to its GeoResource; createFullPath reads it to turn the province, region and
	 * country ids of a result into names.
	 */
	public HashMap<Long, GeoResource> idmap;

	/**
	 * Maps a source-country code to a country gid; it turns the item's source country into cid,
	 * and getIsoCode reverses it.
	 */
	public HashMap<String, Long> isomap;

	/**
	 * Maps a language code to an integer language id. The key "en" must be present, because
	 * sortFilterResultTypes and processForLanguages unbox langmap.get("en"), which throws
	 * NullPointerException when the key is missing.
	 */
	public HashMap<String, Integer> langmap;

	public int foundCut=3;

	public int maxThreshold=10;

	
	/**
	 * Shared by all instances and created lazily, either by the first constructor call or by main.
	 */
	private static Logger logger	=	null;


	/// lower the level, higher it is
	protected static final int PARK 				= 15;
	/**
	 * These values double as bit masks in createFullPath: COUNTRY=1, REGION=3 (bits 1 and 2),
	 * PROVINCE=7 (bits 1, 2 and 4), PLACE=15 (all four). They also serve as class thresholds, for
	 * example cls < REGION and cls == COUNTRY.
	 */
	protected static final int PLACE 				= 15;
	protected static final int PROVINCE 		= 7;
	protected static final int REGION 			= 3;
	protected static final int COUNTRY 			= 1;

	/**
	 * Exposed only through debugEnabled.
	 */
	private static final boolean DEBUG = false;


	//this are only debug flags, they shouldn't change the logic
	private static final boolean SINGLE_STEPS_DEBUG = false; // log each step for the high score calculus
	private static final boolean CBN_SINGLE_STEPS_DEBUG= false; // log each step for the high score calculus
	private static final boolean EXPERIMENTAL_GUESSER_DEBUG = false; // log each step for the high score calculus

	private static final boolean USE_OVERLAPS_FOR_BIGONES = false; //use overlaps for big ones

	/**
	 * When true, removeSmallPlaces first drops every place whose clean name or match equals that
	 * of a found country.
	 */
	private static final boolean SAN_JOSE_REMOVING = true; //more complex for san josè

	private static final boolean EXPERIMENTAL_GUESSER = true;

	private static final boolean CALCULATE_SAME_COUNTRY = true;
	
	
	/**
	 * Keeps references to the given maps without copying them, so later changes the caller makes
	 * to those maps are seen here.
	 */
	public GeoDisAmbiguate(HashMap<Long, GeoResource> idmap2,
			HashMap<String, Long> imap, HashMap<String, Integer> lmap, int fcut, int maxt) {
		idmap=idmap2;
		isomap=imap;
		langmap=lmap;
		foundCut=fcut;
		maxThreshold=maxt;
		if(logger==null) logger=LogManager.getLogger(this.getClass().getName());
	}


	@Override
	public void disAmbiguateResult(ArrayList<NerResult> res, RSSItem item,
			String text) {
		// Level 2 is the default; processForLevel compares it against the GeoMatcher level
		// constants.
		disAmbiguateResult(res, item, text, 2);
	}

	/**
	 * Returns nothing: the outcome is the chosenAsGeo and chosenAsFullGeo flags on the elements of
	 * res. res itself can also shrink, because removeOvelaps removes GEO results whose occurrences
	 * were all overlapped.
	 */
	public void disAmbiguateResult(ArrayList<NerResult> res, RSSItem item, String text, int disambigugateLevel){

		HashMap<Long, NerResult> retElements = new HashMap<Long, NerResult>();

		ArrayList<NerResult> countries = new ArrayList<NerResult>();
		ArrayList<NerResult> regions = new ArrayList<NerResult>();
		ArrayList<NerResult> provinces = new ArrayList<NerResult>();
		ArrayList<NerResult> places = new ArrayList<NerResult>();
		ArrayList<NerResult> adjectives = new ArrayList<NerResult>();
		String lang=item.getLanguage();
		// Items without a language are treated as English in the language checks.
		if(lang==null) lang = "en";

		// entities are the MATCHED results and guessed the GUESSED ones, both filtered with "l".
		// GEO results overlapping either list are dropped or left out of the buckets.
		sortFilterResultTypes(res,countries,regions,provinces,places,adjectives,NerResult.filter(res,EntitySource.MATCHED, "l"), NerResult.filter(res,EntitySource.GUESSED, "l"), lang);
		
		// Countries are a special case!

		long cid=0;
		// cid stays 0 when the item has no source country or its code is not in isomap; both cases
		// switch off the source-country bonuses.
		if(item.getSourceCountry() != null && isomap.containsKey(item.getSourceCountry())){
			long cis=isomap.get(item.getSourceCountry());
			cid=cis;
		}
		
		// When countries were found but the source country is not among their gids, cid becomes
		// -1, which disables every "cid > 0" bonus in removeSmallPlaces and processWeights.
		if (countries.size() != 0 && cid != 0 && !getGidsOnly(countries).contains(cid)) cid = -1;
		// The order matters. removeSmallPlaces can change the caller's list in place and returns a
		// new one, and processWeights sets countryFound, regionFound and provinceFound, which
		// processForLevel reads later.
		places = removeSmallPlaces(places,provinces,regions, countries, cid);
		processWeights(places,provinces,regions,countries, cid);
		places = processCapitals(places);
		// getHighScored does not touch retElements, so retElements stays empty until
		// processForLevel fills it.
		Collection<NerResult> found = getHighScored(retElements,countries,regions,provinces,places);

		// A level of 0 or less keeps only what getHighScored picked.
		if(disambigugateLevel > 0) {
			processForLevel(disambigugateLevel,found, retElements,countries,regions,provinces,places);
		}

		OsIntGeoDis osintdis = new OsIntGeoDis(this);
		ArrayList<NerResult> fullRes = osintdis.disAmbiguateResultOsInt(res, NerResult.filter(res,EntitySource.MATCHED, "l"), NerResult.filter(res,EntitySource.GUESSED, "l"), item, GeoMatcher.CLASS5);
		
		HashMap<Long, NerResult> fullGeo = new HashMap<Long, NerResult>();

		// charPoss gathers the start offsets, as strings, of every result already chosen. A full
		// result sharing any start offset with them is dropped below. Only equal starts count, not
		// overlapping spans.
		Set<String> charPoss = new HashSet<String>();
		for(NerResult se:retElements.values()){
			charPoss.addAll(Arrays.asList(se.pos.split(",")));
		}
		
		//we avoid full values that overlaps the small ones
		ArrayList<NerResult> geoFound = new ArrayList<NerResult>();
		for(NerResult nerResult:res) {
			if(nerResult.chosenAsGeo){// I can't rely upon retELements != empty, since they removed if they are small!
				geoFound.add(nerResult);
			}
		}
		
		for(NerResult se:geoFound){
			charPoss.addAll(Arrays.asList(se.pos.split(",")));
		}
		
		Iterator<NerResult> iter = fullRes.iterator();


		// A full result is checked only if it is neither in retElements nor in found. It is
		// removed from fullRes if it shares a start with a chosen result; otherwise its full-geo
		// flag is cleared.
		while(iter.hasNext()){
			NerResult fromFull=iter.next();
			long fullGid=fromFull.gid;
			//removing openCalais if contained
			if(!retElements.containsKey(fullGid) && !getGidsOnly(found).contains(fullGid)){
				if(containsPosition(fromFull, charPoss)){
					retElements.remove(fromFull.gid);
					iter.remove();
					continue;
				}
				fromFull.setChosenAsFullGeo(false);
			}
		}

		//extracting parks
		extrtactParks(res, fullGeo);

		// Merges the full results. A gid not seen yet is added only when its cls is below 5. The
		// same object is left alone. A different object with the same gid loses its full-geo flag,
		// and is also removed from retElements if it was chosen as geo.
		for(NerResult fullr:fullRes){
			NerResult alreadyThere=retElements.get(fullr.gid);
			if(alreadyThere == null) {
				if(fullr.cls < 5)	retElements.put(fullr.gid, fullr);	//removing small places!
				continue;	
			}
			if(alreadyThere ==  fullr) continue;

			alreadyThere.setChosenAsFullGeo(false);
			if(alreadyThere.chosenAsGeo) {
				retElements.remove(alreadyThere.gid);// even as geo.. removing!	
			}
		}

		// Adjectives are marked full geo without further checks when GeoMatcher.USE_ADJECTIVES is
		// set.
		if(GeoMatcher.USE_ADJECTIVES) for(NerResult adj:adjectives){
			adj.setChosenAsFullGeo(true);
		}
	}

	/**
	 * Builds a plain list for contains checks, so each lookup is linear and duplicate gids are
	 * kept.
	 */
	private ArrayList<Long> getGidsOnly(Collection<NerResult> found) {
		ArrayList<Long> ret =new ArrayList<Long>();
		for(NerResult f:found) ret.add(f.gid);
		return ret;
	}


	/**
	 * Adds each class-10 result to fullGeo unless its gid is already present, so the first result
	 * per gid wins.
	 */
	private void extrtactParks(ArrayList<NerResult> res,
			HashMap<Long, NerResult> fullGeo) {
		for(NerResult geor:res){
			if (geor.cls==10){
				NerResult se=fullGeo.get(geor.gid);
				if (se==null) {
					fullGeo.put(geor.gid, geor);
				}
			}
		}

	}


	/**
	 * Splits the comma-separated start offsets and matches them exactly as strings. For example,
	 * "12,40" hits a set holding "40" but not one holding "41".
	 */
	private boolean containsPosition(NerResult se,
			Collection<String> charPoss) {
		String[] poss=se.pos.split(",");
		for(String pos:poss){
			if(charPoss.contains(pos)) return true;
		}
		return false;
	}


	/**
	 * Parses the numeric "class" attribute of both elements and returns true only when the
	 * second's number is strictly greater.
	 */
	private boolean isBigger(SimpleElement second, SimpleElement first) {
		int firstCls=Integer.parseInt(first.getAttribute("class").value);
		int secondCls=Integer.parseInt(second.getAttribute("class").value);
		if(secondCls > firstCls) return true;
		return false;
	}


	/**
	 * pos is given in position by charcater! not by word!
	 */
	private boolean samePos(SimpleElement elem1, SimpleElement elem2) {
		// Compares word positions when both elements have them. Otherwise it falls back to the
		// character "pos" attribute, and returns false when either element lacks it.
		if(elem1==null || elem2 ==null) return false;
		if(elem1.getAttribute("wordpos") == null || elem2.getAttribute("wordpos") == null){ // for osInt
			if(elem1==null || elem2 ==null) return false;
			if(elem1.getAttribute("pos") == null || elem2.getAttribute("pos") == null) return false;
			return elem1.getAttribute("pos").value.equals(elem2.getAttribute("pos").value);
		}
		return elem1.getAttribute("wordpos").value.equals(elem2.getAttribute("wordpos").value);
	}


	/**
	 * maxClass is the smallest cls among places. When places have a positive count, one result per
	 * distinct match string, chosen by getTheBiggest, becomes a candidate. If none exist, or the
	 * places are judged too small, the tier with the highest maximum count wins among provinces,
	 * regions and countries, and every result tied at that maximum is chosen. For example, maxima
	 * of 3 for provinces, 5 for regions and 2 for countries pick the regions with count 5.
	 */
	public Collection<NerResult> getHighScored(HashMap<Long, NerResult> retElements, ArrayList<NerResult> countries, ArrayList<NerResult> regions, ArrayList<NerResult> provinces, ArrayList<NerResult> places) {
		int maxClass=maxClass(places);

		/**
		 * First Step: find the highest score of each type
		 */
		int placemax=maxValue(places,0);
		int provincemax=maxValue(provinces,0);
		int regionmax=maxValue(regions,0);
		int countrymax=maxValue(countries,0);

		HashMap<Long,NerResult> found = new HashMap<Long,NerResult>();
		ArrayList<NerResult> topscore = new ArrayList<NerResult>(); 
		if (placemax>0) {
			if(placemax>0){
				Collection<ArrayList<NerResult>> list = divideByMatch(places);
				for(ArrayList<NerResult> sameName : list){
					NerResult biggest=getTheBiggest(sameName);
					topscore.add(biggest);
				}
			}else{
				for(NerResult gr:places) if(gr.internalCount > placemax*0.75) topscore.add(gr);
			}
		}

		if(topscore.size()>0 && !tooSmallToBeConsidered(maxClass,countries,regions,provinces,places)){
			//we take the one with the highest count in places
			for(NerResult gr:topscore){
				// Candidates that are not caps are chosen directly. Caps ones go through
				// checkForNewsWire, which can reject them or swap in a nearby place from the same
				// province.
				if(!gr.isCaps()){ // first we get rid of not capital ones!
					gr.chosenAsGeo=true;
					found.put(gr.gid, gr);
				}else{
					NerResult gnw=checkForNewsWire(places,gr);
					if(gnw != null){
						if(gnw.gid != gr.gid) {
							// When a different place replaces the caps candidate, it takes over
							// the candidate's count as well.
							gnw.internalCount=gnw.internalCount+gr.internalCount;
						}
						gnw.chosenAsGeo=true;
						found.put(gnw.gid, gnw);
					}
				}
			}
		}else if (provincemax > 0 && provincemax >=regionmax && provincemax >=countrymax){
			for(NerResult gr:provinces) {
				if (gr.internalCount==provincemax) { gr.chosenAsGeo=true; found.put(gr.gid, gr); }
			}
		}else if (regionmax >= countrymax ){
			for(NerResult gr:regions) {
				if (gr.internalCount==regionmax) { gr.chosenAsGeo=true; found.put(gr.gid, gr); }
			}
		}else if(countrymax>0){
			for(NerResult gr:countries) {
				if (gr.internalCount==countrymax) { gr.chosenAsGeo=true; found.put(gr.gid, gr); }
			}
			// In the country tier, capital-class places seen at least twice are chosen too.
			for(NerResult gr:places) {
				if (gr.cls==COUNTRY && gr.internalCount>=2) {
					gr.chosenAsGeo=true;
					found.put(gr.gid, gr);
				}
			}
		}


		// found holds every result marked with chosenAsGeo above.
		return found.values();
	}


	/**
	 * Groups places by their exact match string. The groups come back in HashMap order, so their
	 * order is not fixed.
	 */
	private Collection<ArrayList<NerResult>> divideByMatch(
			ArrayList<NerResult> places) {
		HashMap<String,ArrayList<NerResult>> map=new HashMap<String, ArrayList<NerResult>>();
		for(NerResult p:places){
			ArrayList<NerResult> curr=null;
			if((curr=map.get(p.match))==null){
				curr=new ArrayList<NerResult>(Arrays.asList(p));
				map.put(p.match, curr);
			}else{
				curr.add(p);
			}
		}
		return map.values();
	}


	/**
	 * Returns false at once when the most significant place class is below 4. Otherwise the first
	 * place that decides the answer wins: being inside a found region or province gives false, and
	 * sharing a clean name or match with a found country, province or region gives true.
	 */
	protected boolean tooSmallToBeConsidered(int maxClass,
			ArrayList<NerResult> countries, ArrayList<NerResult> regions,
							ArrayList<NerResult> provinces, ArrayList<NerResult> places) {
		if(maxClass<4) return false;

		for(NerResult place:places){
			if(regionContains(regions,place) || provinceContains(provinces,place)) return false;
			//removing .name differences
			if(contains(countries, place) || contains(provinces, place)  || contains(regions, place)) return true;
		}


		return false;
	}


	private boolean provinceContains(ArrayList<NerResult> provinces,
			NerResult place) {
		for(NerResult province:provinces){
			if(GeoUtils.inProvince(place.gid, province.gid)) return true;
		}
		return false;
	}


	private boolean regionContains(ArrayList<NerResult> regions, NerResult place) {
		for(NerResult region:regions){
			if(GeoUtils.inRegion(place.gid, region.gid)) return true;
		}
		return false;
	}


	/**
	 * Two results count as the same here when either their clean names or their raw match strings
	 * are equal; gids are not compared.
	 */
	private boolean contains(ArrayList<NerResult> regions, NerResult place) {
		for(NerResult region:regions){
			if(region.getCleanName().equals(place.getCleanName()) || region.match.equals(place.match)) return true;
		}
		return false;
	}


	/**
	 * An empty list gives true and a single element gives false.
	 */
	public boolean sameName(ArrayList<NerResult> list){
		if(list.size() == 0){
			return true;
		}

		if(list.size() == 1){
			return false;
		}	
		String firstname=list.get(0).match;
		boolean same=true;
		for(int loop=1; loop<list.size();loop++){
			if(firstname.equals(list.get(loop).match)) same = false;
		}
		return same;
	}

	public void processForLevel(int level,
			Collection<NerResult> found, HashMap<Long, NerResult> retElements, ArrayList<NerResult> countries, ArrayList<NerResult> regions, ArrayList<NerResult> provinces, ArrayList<NerResult> places
			) {

		// pclass sets the largest place class that can be added because it has province or region
		// plus country support. For example, level 5 gives pclass 2, while level 2 gives -1, so
		// only negative classes pass that clause.
		int pclass=level-3;
		// Collects the country, region and province ids of everything already found, so that
		// containers of chosen results are not added again as provinces or regions below.
		ArrayList<Long> processed=new ArrayList<Long>(100);
		for(NerResult gr:found){
			long testid = GeoUtils.getCountryId(gr.gid);
			if(!processed.contains(testid)) processed.add(testid);
			testid = GeoUtils.getRegionId(gr.gid);
			if(!processed.contains(testid)) processed.add(testid);
			testid = GeoUtils.getProvinceId(gr.gid);
			if(!processed.contains(testid)) processed.add(testid);
			processed.add(gr.gid);
		}
		// Raises the score of regions that share a country with another region. Starting from
		// score 0, a lone region reaches 1 (0+0+1). Two regions r0 and r1 in the same country end
		// at r0=2 and r1=5, because j starts at i and so includes the region itself. A score above
		// 1 therefore marks a region that has a sibling.
		for(int i = 0; i < regions.size(); i++){
			NerResult gr = regions.get(i);
			long grCountry = GeoUtils.getCountryId(gr.gid);
			for(int j = i; j < regions.size(); j++){
				NerResult otherReg = regions.get(j);
				if(grCountry == GeoUtils.getCountryId(otherReg.gid)){
					otherReg.score = otherReg.score + gr.score + 1;
					gr.score = otherReg.score;
				}
			}
		}
		// A region and a country at the same pos string cover the same text. The country is
		// dropped from countries when the region has a sibling; otherwise the region is dropped
		// and the scan moves to the next region.
		Iterator<NerResult> regIt = regions.iterator();
		while(regIt.hasNext()){
			NerResult reg = regIt.next();
			Iterator<NerResult> it1 = countries.iterator();
			while(it1.hasNext()){
				NerResult country = it1.next();
				if(reg.pos.equals(country.pos)){
					if(reg.score > 1 || foundManyResInTheSameCountry(reg,retElements)){ // i need at least 2 regions found in the same country
						it1.remove();
					}else{
						regIt.remove();
						break;
					}
				}
			}
		}

		// A place not yet found is added when it is the only place and has class 2 or 3, when its
		// class is within pclass with province or region support plus country support, or when it
		// has class 1.
		for(NerResult gr:places) {
			if(!found.contains(gr) && (
					(places.size() == 1 && (gr.cls == 2 || gr.cls ==3)) ||
					(gr.cls <= pclass && (gr.provinceFound>0 || gr.regionFound>0) && gr.countryFound > 0) ||
					(gr.cls == 1)
					)){

				retElements.put(gr.gid, gr);
				long testid = GeoUtils.getCountryId(gr.gid);
				if(!processed.contains(testid)) processed.add(testid);
				testid = GeoUtils.getRegionId(gr.gid);
				if(!processed.contains(testid)) processed.add(testid);
				testid = GeoUtils.getProvinceId(gr.gid);
				if(!processed.contains(testid)) processed.add(testid);
			}
		}

		// When two or more places share a region, the one getTheBiggest picks is added as well.
		if(places.size()>1 && areInTheSameRegion(places)){
			NerResult gr=getTheBiggest(places);

			retElements.put(gr.gid, gr);
		}

		if(level >= GeoMatcher.PROVINCES){
			for(NerResult gr : provinces) {
				//I need tha region in the loc string

				if(!found.contains(gr) && !processed.contains(gr.gid) && gr.regionFound>0 && gr.countryFound > 0){
					retElements.put(gr.gid, gr);

					long testid = GeoUtils.getCountryId(gr.gid);
					if(!processed.contains(testid)) processed.add(testid);
					testid = GeoUtils.getRegionId(gr.gid);
					if(!processed.contains(testid)) processed.add(testid);
				}
			}
		}

		if(level >= GeoMatcher.REGIONS){
			for(NerResult gr : regions){
				if(!found.contains(gr) && !processed.contains(gr.gid) && gr.countryFound > 0){
					if(!containsCountryCapital(found,retElements,gr) && gr.internalCount > 0) {
						retElements.put(gr.gid, gr);

						long testid = GeoUtils.getCountryId(gr.gid);
						if(!processed.contains(testid)) processed.add(testid);
						testid = GeoUtils.getRegionId(gr.gid);
						if(!processed.contains(testid)) processed.add(testid);
					}
				}
			}
		}

		// Countries not already found or covered by processed are chosen as geo. The others are
		// kept as full geo. Every country ends up in retElements in both cases.
		if(level >= GeoMatcher.COUNTRIES){
			for(NerResult gr : countries) {
				if(!found.contains(gr) && !processed.contains(gr.gid)) {
					gr.chosenAsGeo=true;
					retElements.put(gr.gid, gr);
				}else{
					//	replace
					gr.setChosenAsFullGeo(true);
					retElements.put(gr.gid, gr);
				}

			}
		}

		// For every region and country still sharing a pos, the country loses chosenAsGeo. Then
		// either the region (when it has no sibling) or the country is taken out of retElements.
		for(NerResult reg : regions){
			for(NerResult country : countries){
				if(reg.pos.equals(country.pos)){
					 //I need other regions otherwise I filter the country
					if(!(reg.score > 1) && !foundManyResInTheSameCountry(reg,retElements)) { // if I have only one region
						country.chosenAsGeo = false;
						retElements.remove(reg.gid);//remove the region
					}else{// if I another region in the country
						country.chosenAsGeo = false;
						retElements.remove(country.gid);//remove the country;
					}
				}
			}		
		}

	}


	private boolean foundManyResInTheSameCountry(NerResult reg, HashMap<Long, NerResult> retElements) {
		long needCountry = GeoUtils.getCountryId(reg.gid);
		for(long gid:retElements.keySet()){
			if(reg.gid != gid){
				needCountry = GeoUtils.getCountryId(reg.gid);
			}
		}
		return false;
	}


	/**
	 * Returns true when found holds a class-COUNTRY result in gr's country, or when retElements
	 * holds a result with the same match whose pos string contains gr's pos as text. In both cases
	 * the full-geo flag of the result that matched is cleared.
	 */
	private boolean containsCountryCapital(Collection<NerResult> found,
			HashMap<Long, NerResult> retElements, NerResult gr) {

		for(NerResult foundgr:found){
			if(foundgr.cls==COUNTRY && GeoUtils.getCountryId(foundgr.gid) == GeoUtils.getCountryId(gr.gid)){
				removeFromFullGeo(foundgr);
				return true;
			}
		}
		for(NerResult elem:retElements.values()){ //remove also from fullgeo
			if(elem.match.equals(gr.match) && elem.pos.contains(gr.pos+"")){
				removeFromFullGeo(elem);
				return true;
			}
		}
		return false;
	}


	/**
	 * Clears the full-geo flag when set; otherwise it only logs a warning.
	 */
	private void removeFromFullGeo(NerResult gr) {
		if(gr.isChosenAsFullGeo()) gr.setChosenAsFullGeo(false);
		else logger.warn("I've been asking to remove "+gr+" BUT it's not as full geo!");
	}


	/**
	 * Picks the place with the lowest cls, and returns null for an empty list. If another place
	 * ties that lowest class, it instead returns the place with the highest internalCount across
	 * the whole list, not just among the tied ones. For example, classes [3,2,2] with counts
	 * [9,1,4] return the class-3 place.
	 */
	private NerResult getTheBiggest(ArrayList<NerResult> places) {
		NerResult ret=null;
		int minClass = 100 ;
		boolean moreThanOen = false;
		for(NerResult nerRes:places){
			if(ret==null) {
				ret=nerRes;
				minClass=ret.cls;
				moreThanOen = false;
				continue;
			}
			if(nerRes.cls<ret.cls) {
				ret=nerRes;
				moreThanOen = false;
				continue;
			}
			if(nerRes.cls==ret.cls) moreThanOen = true;

		}
		if(moreThanOen){//more than one
			ret = null;
			for(NerResult nerRes:places){
				if(ret==null) {
					ret=nerRes;
					continue;	
				}
				if(nerRes.internalCount>ret.internalCount) ret=nerRes;	
			}
		}
		return ret;
	}


	/**
	 * returns true if at least two of the places share the same region
	 * @param places
	 */
	private boolean areInTheSameRegion(ArrayList<NerResult> places) {
		// Region ids go into a set, and the first failed add means two places share a region.
		if(places.size() < 2) return false;

		Iterator<NerResult> iter = places.iterator();
		HashSet<Long> regions = new HashSet<Long>();
		while(iter.hasNext()){
			NerResult other = iter.next();
			if(!regions.add(GeoUtils.getRegionId(other.gid))) return true;
		}
		return false;

	}
	/**
	 * Needs every place to share the first place's region id, and logs each comparison at debug
	 * level.
	 */
	private boolean OLDareInTheSameRegion(ArrayList<NerResult> places) {
		if(places.size() < 2) return false;

		Iterator<NerResult> iter = places.iterator();
		NerResult first=iter.next();
		long gid=GeoUtils.getRegionId(first.gid);

		while(iter.hasNext()){
			NerResult other = iter.next();
			logger.debug(gid+"  "+GeoUtils.getRegionId(other.gid));
			if(gid != GeoUtils.getRegionId(other.gid)) return false;
		}

		return true;
	}

	/**
	 * Adds 10 to a region's count for each category whose value is a substring of the region's
	 * clean name.
	 */
	private void setMetaRegionWeights(ArrayList<NerResult> regions,
			ArrayList<SimpleElement> cats) {
		for(NerResult gr:regions){
			String rname=gr.getCleanName();
			for(SimpleElement se:cats){
				if(rname.indexOf(se.getValue())>=0){
					gr.internalCount+=10;
				}
			}
		}
	}


	/**
	 * With no class-1 places, the list is returned unchanged. Otherwise the result holds the
	 * class-1 places plus each other place that shares a region with a capital, or is in the same
	 * country with cls below 5, or has a capital's name and a found province. A place is added
	 * once for each capital it matches, so the result can hold duplicates.
	 */
	public ArrayList<NerResult> processCapitals(ArrayList<NerResult> places) {
		ArrayList<NerResult> caps = new ArrayList<NerResult>();
		ArrayList<NerResult> tokeep = new ArrayList<NerResult>();
		for(NerResult gr:places){
			if(gr.cls == 1){
				caps.add(gr);
				tokeep.add(gr);
			}
		}
		if(caps.size()==0) return places;
		for(NerResult gr:places){
			if(gr.cls != 1){
				for(NerResult cap:caps){
					if(GeoUtils.sameRegion(cap.gid, gr.gid) || (gr.cls < 5 && GeoUtils.sameCountry(gr.gid, cap.gid))){
						tokeep.add(gr);
					}else if (gr.name.equals(cap.name) && gr.provinceFound>0) { //capitals? ex burlington, vermont!
						tokeep.add(gr);
					} 
				}
			}
		}
		if(tokeep.size()>0) return tokeep;
		return places;
	}


	public void sortFilterResultTypes(Collection<NerResult> ids,
			ArrayList<NerResult> countries, ArrayList<NerResult> regions,
			ArrayList<NerResult> provinces, ArrayList<NerResult> places,
			ArrayList<NerResult> adjs, ArrayList<NerResult> entities,
			ArrayList<NerResult> guessed, String lang) {

		// lval falls back to the English id when lang is not in langmap.
		int lval = langmap.get(lang)==null?langmap.get("en"):langmap.get(lang);
		int en = langmap.get("en");

		HashSet<String> allnames=new HashSet<String>();
		HashSet<String> bigNames=new HashSet<String>();

		//preload..
		for (NerResult gr : ids) {
			allnames.add(gr.match);
			if(Math.abs(gr.cls) < 3) bigNames.add(gr.match);
		}

		// Runs before the split, so GEO results whose occurrences were all overlapped by entities
		// are already gone from ids, and the survivors have fewer positions.
		removeOvelaps(ids,entities,guessed);
		
		//adjs
		String discarded ="";
		// Only GEO results are sorted. A negative gid marks an adjective. cls -1 with a country
		// gid and an accepted language gives a country. cls -2 or higher passes a language test
		// and is then split by gid kind. Anything else, and anything rejected on the way, has both
		// flags cleared.
		for (NerResult gr : ids) {
			if(gr.entitySource!=EntitySource.GEO) continue;
			if(gr.gid<0){ // IT IS Stupid, but, for now, we need to know if it's an adj!
				if(!GeoSteu.listContains(entities,gr.match) && !overlap(entities,gr) && !GeoSteu.listContains(guessed,gr.match) && !overlap(guessed,gr)) adjs.add(gr);
			}else if(gr.cls==-1 && GeoUtils.isCountry(gr.gid) && (gr.lang.contains(lval) || gr.hasDefaultLang() || gr.lang.contains(en))){
				if(!GeoSteu.listContains(entities,gr.match) && !overlap(entities,gr) && !GeoSteu.listContains(guessed,gr.match) && !overlap(guessed,gr) && !GeoSteu.listContains(guessed,gr.match) && !overlap(guessed,gr)) countries.add(gr);
			}else if (gr.cls >=-2){
				if(!gr.lang.contains(lval) && ((!gr.hasDefaultLang() && !gr.lang.contains(en)) || gr.name.contains("%"))){
					discarded+=gr.getCleanName()+" a "+gr.cls+"  "+gr.gid+"(lang "+lval+"  "+gr.lang+gr.lang.contains(lval)+" "+gr.hasDefaultLang()+" "+gr.lang.contains(en)+"), ";
					gr.chosenAsGeo=false;
					gr.setChosenAsFullGeo(false);
				}else if(GeoUtils.isCountry(gr.gid)) countries.add(gr);
				else if(!(GeoSteu.listContainsExactly(entities,gr.match) && overlap(entities,gr)) && !GeoSteu.listContains(guessed,gr.match) && !overlap(guessed,gr)){
					if(GeoUtils.isRegion(gr.gid)) regions.add(gr);
					else if(GeoUtils.isProvince(gr.gid)) provinces.add(gr);
					else places.add(gr);	
				}else{
					discarded+=gr.getCleanName()+" ENTITY "+gr.gid+", ";
					gr.chosenAsGeo=false;
					gr.setChosenAsFullGeo(false);
				}
			}else{
				discarded+=gr.getCleanName()+" b "+gr.cls+"  "+gr.gid+" p:"+gr.pos+", ";
				gr.chosenAsGeo=false;
				gr.setChosenAsFullGeo(false);
			}
					
		}
	}





	/**
	 * Processes guessed, entity and geo results grouped by start position, in the order
	 * SortedList.getPositions gives them. It tracks the furthest end reached by any non-GEO
	 * result. A GEO result starting at or before that end loses that occurrence through
	 * removeMatch. Each non-GEO result first clears finished GEO ends and then calls removeMatches
	 * on those still open.
	 */
	public static void removeOvelapsForBigones(Collection<NerResult> ids, List<NerResult> entities, List<NerResult> guessed){
		
		SortedList listone = new SortedList();
		for(NerResult nerResult:guessed){
			listone.add(nerResult);
		}
		for(NerResult nerResult:entities){
			listone.add(nerResult);
		}
		for(NerResult nerResult:ids ){
			listone.add(nerResult);
		}
		
		SortedList geoends = new SortedList();
		
		int currEndNOTGeo=-1;
		int currEndGEO=-1;
		
		for (Integer pos : listone.getPositions()) {
			ArrayList<NerResult> ners = listone.get(pos);
			for(NerResult n:ners){
				if (n.entitySource==EntitySource.GEO){
					int endPoint = pos.intValue()+getLength(n,pos);
					geoends.addAt(endPoint, n);
					currEndGEO = Math.max(currEndGEO, endPoint);
					if (currEndNOTGeo < pos.intValue()) {
						continue;
					}else{
						removeMatch(n,pos+"");						
					}
				}else{
					//removing all geo that are finished
					geoends.removeBefore(pos);
					if (geoends.size()>0 ) {
						for (Integer pastGeos : geoends.getPositions()) {
							removeMatches(geoends.get(pastGeos),pastGeos);
						}
					}
					currEndNOTGeo = Math.max(currEndNOTGeo, +pos.intValue()+getLength(n,pos));
				}
			}
		}
	}

	/**
	 * For GEO results, the length is the wordlen entry at the same index as pos in the pos list.
	 * For example, pos "5,40" with wordlen "2,3" gives 3 for position 40. Other results use the
	 * length of their match. Any parse or index failure ends the JVM with status -1.
	 */
	private static int getLength(NerResult n, Integer pos) {
		if (n.entitySource==EntitySource.GEO) {
			try{
				String[] mom = n.pos.split(",");
				int index=-1;
				for(int i = 0; i < mom.length; i++){
					if(mom[i].equals(pos+"")){
						index = i;
						break;
					}	
				}
				return Integer.parseInt(n.wordlen.split(",")[index]);
			}catch(Exception e){
				System.err.println("N length  "+n.wordlen +"  for "+n);
				e.printStackTrace();
				System.exit(-1);
				return 0;
			}
		}else{
			return n.match.length();
		}
	}



	


	/**
	 * Prints case checks for two strings, then runs removeOvelapsForBigones on four sample results
	 * with no entities or guesses, and prints each result's source, remaining positions and
	 * lengths.
	 */
	public static void main(String[] args) {
		String test="Rome";
		System.out.println(test);
		System.out.println(test.equals(test.toLowerCase())+"  "+test.equals(test.toUpperCase()));
		test = "\u00ec\u201e\u0153\u00ec\u0161\u00b8";
		System.out.println(test);		
		System.out.println(test.equals(test.toLowerCase())+"  "+test.equals(test.toUpperCase()));
		
		if(logger==null) logger=LogManager.getLogger(GeoDisAmbiguate.class.getName());
		
		ArrayList<NerResult> list = new ArrayList<>();
		list.add(newNerResult("0","5","Test", EntitySource.GEO));
		list.add(newNerResult("3","10","Test", EntitySource.GUESSED));
		list.add(newNerResult("5","5","Test", EntitySource.GEO));
		list.add(newNerResult("100","3","Test", EntitySource.GEO));
		
		removeOvelapsForBigones(list, Collections.emptyList(), Collections.emptyList());
		
		System.out.println();
		
		System.out.println("Results:");
		System.out.println(printalista(list));
	}

	private static String printalista(Collection<NerResult> list) {
		String ret="";
		for(NerResult n:list){
			ret+=n.entitySource +", "+n.pos+", "+ n.wordlen+"\n";
		}
		return ret;
	}


	/**
	 * The end argument is stored as wordlen, and count defaults to 1.
	 */
	private static NerResult newNerResult(String pos, String end, String name, EntitySource geo) {
		return newNerResult(pos, end, name, 1, geo);
	}


	private static NerResult newNerResult(String pos, String end, String name, int count, EntitySource geo) {
		NerResult n =new NerResult();
		n.wordlen=end;
		n.pos=pos;
		n.name=name;
		n.match=name;
		n.entitySource=geo;
		n.count=count;
		return n;
	}


	/**
	 * Compares every GEO result with every entity or guessed result that has a non-empty pos,
	 * occurrence by occurrence, treating each as the closed span [start, start+length]. Spans that
	 * only touch still overlap: an entity at 0 of length 5 reaches 5, so a GEO match at 5 loses
	 * that occurrence. A result is removed from ids once its count reaches 0, so ids must support
	 * removal through its iterator.
	 */
	private void removeOvelaps(Collection<NerResult> ids,	ArrayList<NerResult> entities, ArrayList<NerResult> guessed) {
		ArrayList<NerResult> all = new ArrayList<NerResult>(entities);
		all.addAll(guessed);

		for(Iterator<NerResult> it1=ids.iterator(); it1.hasNext();){
			NerResult gr=it1.next();
			if(gr.entitySource!=EntitySource.GEO) continue;
			for(NerResult ent:all) {
				if(ent.pos==null || "".equals(ent.pos)) continue;//this is from the get GuessEntities
				String[] poss = ent.pos.split(",");
				int lenght = ent.match.length();
				for(int i = 0; i < poss.length; i++){
					int startEnt = Integer.parseInt(poss[i]);
					int eend = startEnt + lenght;
					for(String grPosStr:gr.pos.split(",")){
						int grPosStart = Integer.parseInt(grPosStr);
						int grPosEnd = grPosStart + gr.match.length();
						if(
								(startEnt <= grPosStart && grPosStart <= eend) ||
								(grPosStart <= startEnt && startEnt <= grPosEnd)
								){ //there is an overlap
							removeMatch(gr, grPosStr);
							if(gr.count==0) it1.remove(); // to first then remove!
						}
					}
				}
			}
		}
	}


	/**
	 * Removes the occurrence at pastGeos from each result in the group.
	 */
	private static void removeMatches(ArrayList<NerResult> ners, Integer pastGeos) { 
		for(NerResult n:ners) {
			removeMatch(n,pastGeos+"");
		}
	}


	/**
	 * Always decrements count, but rewrites pos only while count stays positive. For example, pos
	 * "3,17,40" with count 3, after removing "17", becomes count 2 and pos "3,40". At count 0 pos
	 * is left as it was.
	 */
	private static void removeMatch(NerResult gr, String grPosStr) {
		gr.count--;
		if(gr.count>0){
			String newPos="";
			String[] poss = gr.pos.split(",");
			for(int i=0;i<poss.length;i++)
				if(!grPosStr.equals(poss[i])) newPos+=poss[i]+",";
			gr.pos=newPos.substring(0,newPos.length()-1);
		}
	}
	
	
	/**
	 * Uses the closed-span test of removeOvelaps but returns at the first overlap and changes
	 * nothing. A null list gives false, and debug only adds log lines.
	 */
	protected boolean overlap(ArrayList<NerResult> entities, NerResult gr) {
		return overlap(entities,gr,false);
	}

	protected boolean overlap(ArrayList<NerResult> entities, NerResult gr, boolean debug) {
			if(entities==null) return false;
			for(NerResult ent:entities) {
			if(ent.pos==null || "".equals(ent.pos)) continue;//this is from the get GuessEntities
			String[] poss = ent.pos.split(",");
			int lenght = ent.match.length();
			for(int i = 0; i < poss.length; i++){
				int startEnt = Integer.parseInt(poss[i]);
				int eend = startEnt + lenght;
				for(String grPosStr:gr.pos.split(",")){
					int grPosStart = Integer.parseInt(grPosStr);
					int grPosEnd = grPosStart + gr.match.length();
					if(debug) logger.debug("    "+ ent + "  "+ gr);
					if(debug) logger.debug("    "+ startEnt + "<=" + grPosStart+" && "+grPosStart+" <= "+eend+" || "+grPosStart+" <= "+startEnt + " && "+startEnt+" <= "+grPosEnd);
					if(debug) logger.debug("    "+ (startEnt <= grPosStart) + " && " +(grPosStart <= eend)+" || "+(grPosStart <= startEnt) + " && " + (startEnt <= grPosEnd));
					if(
						(startEnt <= grPosStart &&		 grPosStart <=	eend) ||
						(grPosStart <=	startEnt && 				 startEnt <=	grPosEnd)
						){ //there is an overlap
						return true;
					}
				}
			}
		}
		return false;
	}


	/**
	 * True when some name strictly longer than test contains it, ignoring case. A null test
	 * throws.
	 */
	boolean isSubstring(Collection<String> names, String test) {
		if (test == null) throw new RuntimeException("Problem!!! match is null!!!"+names);
		for(String name:names){
			int len=test.length();
			int nlen=name.length();
			if(nlen>len && name.toLowerCase().contains(test.toLowerCase())){
				return true;
			}
		}
		return false;
	}

	/**
	 * Boosts counts by containment. A region in the source country is multiplied by 10, and again
	 * by 10 for each found country containing it; when cid > 0 only the country equal to cid
	 * counts. Each province is multiplied by the count of the first containing region with a
	 * different name, or set to 0 when none contains it. Places get an additive bonus: for
	 * example, a class-2 place with count 1 in the source country, in a found country of count 2,
	 * in a region of count 3 and in a province of count 4 gains 10+20+30+4, ending at 65.
	 */
	public void processWeights(ArrayList<NerResult> places,ArrayList<NerResult> provinces,ArrayList<NerResult> regions, ArrayList<NerResult> countries, long cid) {

		for(NerResult gr : regions){
			if(cid > 0 && GeoUtils.inCountry(gr.gid,cid)) { // I have to have it ion a region which is in CIID
				gr.internalCount = gr.internalCount * 10;

				gr.countryFound=1; //no matter which count value I have with cid
			}
			for(NerResult gr2 : countries){
				if(GeoUtils.inCountry(gr.gid,gr2.gid)){
					if(cid > 0) {
						if(cid == gr2.gid) {
							gr.internalCount = gr.internalCount * 10;
							gr.countryFound= gr.countryFound + gr2.internalCount + 1;						
						}
					}else{
						gr.internalCount = gr.internalCount * 10;
						gr.countryFound= gr.countryFound + gr2.internalCount + 1;
					}
				}
			}
		}
		for(NerResult gr : provinces){
			Iterator<NerResult> iter = regions.iterator();
			boolean match = false;
			while(iter.hasNext() && !match){
				NerResult gr2 = iter.next();
				if(!gr2.name.equalsIgnoreCase(gr.name)){ // potentially this is not true, and it is the same!!!

					if( GeoUtils.inRegion(gr.gid,gr2.gid) ){
						gr.internalCount = gr.internalCount * gr2.internalCount;
						gr.regionFound=gr.internalCount;
						match = true;
					}
				}
			}
			if(!match) gr.internalCount=0;
		}
		for(NerResult gr : places){		
			int extra=0;
			if(cid > 0 && GeoUtils.inCountry(gr.gid,cid)) { // I have to have it ion a region which is in CIID
				if(gr.cls < REGION && gr.cls > 0){ // if ask for a country place has effect ( i.e it is a city)
					// we take it if it is in the right country
					extra+=10;
					gr.countryFound=1; //no matter which count value I have with cid
				}else{
					extra+=3;
					gr.countryFound=1; //no matter which count value I have with cid
				}
			} //we prefer bigger results among smaller ones!
			for(NerResult gr2 : countries){
				if(GeoUtils.inCountry(gr.gid,gr2.gid)){//bigger displacement for countries whose capitals are also counted
					if(gr.cls < REGION && gr.cls > 0){ // I have to have it ion a region which is in CIID
						extra+=10*gr2.internalCount;
						gr.countryFound=1;
					}else{
						gr.countryFound=1;
					}
				}
			}

			for(NerResult gr2 : regions){
				if(GeoUtils.inRegion(gr.gid,gr2.gid) || (sameCountryButNotContainedEachOther(gr,gr2,cid))){
					// When a place has the same match as its region, the region's weight is added
					// only if the place already earned more than 10 and has a count above 1.
					// Otherwise the region's count is set to -1, which later places and
					// getHighScored then see.
					if(gr.match.equalsIgnoreCase(gr2.match)) {// hmmmmm doub!
						if(extra>10 && gr.internalCount>1){
							extra+=10*gr2.internalCount;
						}else{
							gr2.internalCount=-1;
						}
						gr.regionFound=gr2.internalCount;
					}else{
						extra+=10*gr2.internalCount;
						gr.regionFound=gr2.internalCount;// normal case!
					}
				}
			}

			for(NerResult gr2 : provinces){
				if(GeoUtils.inProvince(gr.gid,gr2.gid) && GeoUtils.sameRegion(gr.gid,gr2.gid)) {
					extra+=gr2.internalCount;
					gr.provinceFound=gr2.internalCount;
				}
			}
			gr.internalCount+=extra;
		}

	}


	/**
	 * The cid argument is replaced by the shared country id. Returns true only when both results
	 * are in the same country and no province or region check shows one containing the other. For
	 * example, two towns in different regions of one country give true, while a town and its own
	 * province give false.
	 */
	private boolean sameCountryButNotContainedEachOther(NerResult gr,
			NerResult gr2, long cid) {
		long gr1Cid=GeoUtils.getCountryId(gr.gid);
		long gr2Cid=GeoUtils.getCountryId(gr2.gid);
		if(gr1Cid != gr2Cid) return false;
		cid = gr1Cid;
		boolean auth1 = GeoUtils.inCountry(gr.gid,cid);	
		boolean auth2 = GeoUtils.inCountry(gr2.gid,cid);
		if(!auth1 || !auth2) return false;
		if(GeoUtils.isProvince(gr.gid) && !GeoUtils.isProvince(gr2.gid) && !GeoUtils.isRegion(gr2.gid)){//gr2 is a generic place
			if(GeoUtils.inProvince(gr2.gid,gr.gid)) return false;
		}else if(!GeoUtils.isProvince(gr.gid) && !GeoUtils.isRegion(gr.gid) &&GeoUtils.isProvince(gr2.gid)){//gr is a generic place
			if(GeoUtils.inProvince(gr.gid,gr2.gid)) return false;
		}
		if(GeoUtils.isRegion(gr.gid) && !GeoUtils.isRegion(gr2.gid)){//gr2 is a province or a generic place
			if(GeoUtils.inRegion(gr2.gid,gr.gid)) return false;
		}else if(GeoUtils.isRegion(gr2.gid) && !GeoUtils.isRegion(gr.gid)){//gr is a province or a generic place
			if(GeoUtils.inRegion(gr.gid,gr2.gid)) return false;
		}
		return true;
	}


	/**
	 * Returns the smallest cls, which is the most significant class, or 1000 for an empty list.
	 */
	public int maxClass(ArrayList<NerResult> tocheck) {
		int ret=1000;
		for(NerResult gr:tocheck) ret=Math.min(ret, gr.cls);
		return ret;
	}

	/**
	 * Returns the largest internalCount, or 0 when none is positive. A positive threshold also
	 * zeroes maxima below it: counts [3,7] with threshold 10 give 0.
	 */
	public int maxValue(ArrayList<NerResult> tocheck, int threshold){
		int maxvalue=0;
		for(NerResult gr:tocheck){
			if(gr.internalCount>maxvalue) maxvalue=gr.internalCount;
		}
		if(threshold>0 && maxvalue<threshold) {
			maxvalue=0;
		}

		return maxvalue;
	}


	/**
	 * Passes -1, so no threshold is applied.
	 */
	public int maxValue(ArrayList<NerResult> tocheck){
		return maxValue(tocheck,-1);
	}

	public String createFullPath(NerResult res) {
		int type=-1;
		//we just try to find a good source for it. This could be improved!
		if(GeoUtils.isCountry(res.gid))	type = COUNTRY;
		else if(GeoUtils.isRegion(res.gid)) type = REGION;
		else if(GeoUtils.isProvince(res.gid)) type = PROVINCE;
		else type = PLACE;
		return createFullPath(res,type);
	}


	/**
	 * Builds a colon-separated path from the bits of type: 8 adds the place name (the default
	 * name, or else the clean name without "%"), 4 the province, 2 the region and 1 the country,
	 * with "-" for ids missing from idmap. For example, PROVINCE (7) gives
	 * province:region:country. A type without bit 1 leaves a trailing colon.
	 */
	public String createFullPath(NerResult res, int type) {
		StringBuilder sb=new StringBuilder();

		if((type & 8) == 8){
			String name = GeoMatcher.defPlacename.get(res.gid);
			sb.append(name != null? name:res.getCleanName().replaceAll("%", "")).append(":");
		}
		if((type & 4) == 4){
			GeoResource gr=idmap.get(GeoUtils.getProvinceId(res.gid));
			String name=gr!=null?gr.getCleanName():"-";
			sb.append(name).append(":");
		}
		if((type & 2) == 2){
			GeoResource gr=idmap.get(GeoUtils.getRegionId(res.gid));
			String name=gr!=null?gr.getCleanName():"-";
			sb.append(name).append(":");
		}
		// When the country is found in idmap, its name comes from GeoMatcher.getCountryName
		// instead of the resource's clean name.
		final boolean FAST_COUNTRIES = true;//just an option!
		if((type & 1) == 1){
			GeoResource gr=idmap.get(GeoUtils.getCountryId(res.gid));
			String name = gr!=null?gr.getCleanName():"-";
			if(FAST_COUNTRIES && gr != null){
				name=GeoMatcher.getCountryName(res.gid);
			}
			sb.append(name);
		}

		
		return sb.toString();
	}

	/**
	 * Reverse lookup by linear scan; returns null when no code maps to the gid.
	 */
	public String getIsoCode(long country){
		for(String code:isomap.keySet()){
			if(country==isomap.get(code)) return code;
		}
		return null;
	}

	/**
	 * Returns null for an all-capitals match within the first 100 words, such as "ROME" at word 3,
	 * so getHighScored drops it. Otherwise it looks for another place in the same country and
	 * province. A place that comes earlier than the current best and has a different name replaces
	 * it if its class is not lower, and a place of higher class replaces it anyway. With no such
	 * place, gwire itself is returned.
	 */
	protected NerResult checkForNewsWire(ArrayList<NerResult> places,
			NerResult gwire) {
		int distance=5000;
		NerResult selected=null;
		if(!gwire.match.equals(gwire.match.toLowerCase()) && gwire.match.equals(gwire.match.toUpperCase()) && gwire.wpos < 100) return null;
		for(NerResult gr:places){
			if(gr.gid==gwire.gid) continue;
			if(GeoUtils.sameCountry(gr.gid,gwire.gid) && GeoUtils.sameProvince(gr.gid, gwire.gid)){
				if(gr.wpos < distance && !gr.name.equalsIgnoreCase(gwire.name)){
					if(selected==null || gr.cls >= selected.cls){
						selected=gr;
						distance=gr.wpos;
					}
				}else if(selected!=null && gr.cls > selected.cls){
					selected=gr;
					distance=gr.wpos;
				}

			}
		}
		if(selected == null) return gwire;
		return selected;
	}


	/**
	 * Keeps results whose languages include the requested one, English or the default, and only
	 * the first result per gid. lang must be null or a key of langmap, or unboxing throws.
	 */
	protected ArrayList<NerResult> processForLanguages(
			Collection<NerResult> places, String lang) {
		ArrayList<NerResult> retval=new ArrayList<NerResult>(places.size());
		int en=langmap.get("en");
		int lval = lang==null?langmap.get("en"):langmap.get(lang);

		for(NerResult gr:places) {
			if(gr.lang.contains(lval)||gr.hasDefaultLang()||gr.lang.contains(en)){
				//avoid that the same gid according to different languages comes in
				boolean found=false;
				Iterator<NerResult> iter= retval.iterator();
				while(iter.hasNext() && !found){
					NerResult test=iter.next();
					if(test.gid==gr.gid) found=true;
				}
				if(!found) retval.add(gr);
			}
		}
		return retval;
	}


	/**
	 * Drops a result when another match strictly contains its match and the two share the same
	 * lang object, or either has the default language.
	 */
	private ArrayList<NerResult> removeContains(Collection<NerResult> found) {
		ArrayList<NerResult> retval=new ArrayList<NerResult>(found.size());
		for(NerResult gr:found){
			boolean duplicate=false;
			Iterator<NerResult> iter= found.iterator();
			while(iter.hasNext() && !duplicate){
				NerResult test=iter.next();
				if(test.match.contains(gr.match) && !test.match.equals(gr.match)){
					//stopwordered or defaulted lang or ... freaking contains the language!!	
					if(gr.lang==test.lang || gr.hasDefaultLang() || test.hasDefaultLang()){
						duplicate=true;
					}
				}
			}
			if(!duplicate) retval.add(gr);
		}

		return retval;
	}



	/**
	 * Keeps a place, once per gid, when any of these holds: its cls is 0 to 2; its cls is 0 to 3
	 * and it lies in countryId; it lies in a found province with a different match; its cls is at
	 * most 5 and it lies in a found country; or its cls is at most 6 and it lies in a found region
	 * with a different match.
	 */
	protected ArrayList<NerResult> removeSmallPlaces(
			ArrayList<NerResult> places,  // elements to check
			ArrayList<NerResult> provinces,  // elements to test
			ArrayList<NerResult> regions, ArrayList<NerResult> countries, long countryId) {
		Iterator<NerResult> iter=null;

		if(SAN_JOSE_REMOVING) {
			iter=places.iterator();

			while(iter.hasNext()){
				NerResult place=iter.next();
				// Removes the entries from the caller's list itself, not only from the returned
				// one.
				if(contains(countries, place)) iter.remove();
			}
		}
		
		ArrayList<NerResult> retval=new ArrayList<NerResult>(places.size());
		ArrayList<Long> added=new ArrayList<Long>(places.size());
		for(NerResult place:places){
			boolean processed=false;
			if(!added.contains(place.gid)) added.add(place.gid);
			else processed=true;
			iter=provinces.iterator();
			boolean found=false;
			if(place.cls < REGION && place.cls > -1) found=true;//removing the small fishes!
			if(!found && place.cls > -1 && place.cls < 4 && GeoUtils.inCountry(place.gid, countryId)) {
				found = true;
			}
			while(iter.hasNext() && !found){
				NerResult gtest=iter.next();
				//ATTENTION :|can be (little string) synonyms!

				if(!GeoUtils.inProvince(place.gid,gtest.gid) ||  place.match.equals(gtest.match)){

				}else{
					found=true;
				}
			}
			iter=countries.iterator();
			while(iter.hasNext()  && !found  && place.cls<=5){
				NerResult gtest=iter.next();
				if(GeoUtils.inCountry(place.gid,gtest.gid)) {
					found=true;
				}
			}

			iter=regions.iterator();
			while(iter.hasNext()  && !found  && place.cls<=6){
				NerResult gtest=iter.next();
				if(GeoUtils.inRegion(place.gid,gtest.gid) && !place.match.equals(gtest.match)){
					found=true;
				}
			}
			if(!processed && found) retval.add(place); // and add to retval just once
		}
		// With no countries, no regions and nothing kept, places that share a region with another
		// place are returned instead.
		if(countries.size() == 0 && regions.size() == 0 && retval.size()==0){
			List<NerResult> insameregions = getSmallPlacesInSameRegion(places);
			retval.addAll(insameregions);
		}
		return retval;
	}


	/**
	 * True when retval already holds a result with the same country, the same match and a smaller
	 * class number.
	 */
	private boolean haveABiggerPlaceInCOuntry(NerResult place,
			ArrayList<NerResult> retval) {
		for(NerResult alreadyHave:retval){
			if(GeoUtils.getCountryId(place.gid) == GeoUtils.getCountryId(alreadyHave.gid) && place.match.equals(alreadyHave.match)){
				if(alreadyHave.cls<place.cls){
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * Groups places by region id and returns every member of groups with more than one place. The
	 * order follows the HashMap. Fewer than two places give an empty immutable list.
	 */
	private List<NerResult> getSmallPlacesInSameRegion(
			ArrayList<NerResult> places) {
		//if there are more than one place in the same region we keep
		if (places.size() < 2) {
			return Collections.emptyList();
		}
		ArrayList<NerResult> ret = new ArrayList<>();
		HashMap<Long, ArrayList<NerResult>> regions =new HashMap<Long, ArrayList<NerResult>>();
		{
			for(NerResult gr:places){
				long thisreg=GeoUtils.getRegionId(gr.gid);
				ArrayList<NerResult> count=null;
				if((count=regions.get(thisreg))==null) regions.put(thisreg,new ArrayList<NerResult>(Arrays.asList(gr)));
				else count.add(gr);
			}
		}
		for(Long regid:regions.keySet()){
			ArrayList<NerResult> list=regions.get(regid);
			if(list.size()>1){
				ret.addAll(list);
			}
		}

		return ret;
	}



	/**
	 * A null list gives null. Otherwise it keeps the elements whose value appears as text in the
	 * title or the description.
	 */
	private ArrayList<SimpleElement> filterElements(
			ArrayList<SimpleElement> elems, String title, String description) {
		if (elems == null) return null;
		ArrayList<SimpleElement> retval=new ArrayList<SimpleElement>(elems.size());
		for(SimpleElement elem:elems){
			String text=elem.getValue();
			if(title.contains(text) || description.contains(text)) retval.add(elem);
		}
		return retval;
	}
	
	/**
	 * Reports the DEBUG constant, which is fixed when the class is compiled.
	 */
	public static boolean debugEnabled(){
		return DEBUG;
	}


}
