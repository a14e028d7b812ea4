package it.jrc.nerone.geomatcher;

import it.jrc.geoutils.GeoResource;
import it.jrc.geoutils.GeoUtils;
import it.jrc.nerone.NerResult;
import it.jrc.rss.RSSItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OsIntGeoDis extends GeoDisAmbiguate {
	private static final boolean DEBUG = false;
	public OsIntGeoDis(HashMap<Long, GeoResource> idmap, HashMap<String, Long> isomap,
			HashMap<String, Integer> langmap, int foundCut, int maxThreshold) {
		super(idmap, isomap, langmap, foundCut, maxThreshold);
		
	}

	public OsIntGeoDis(GeoDisAmbiguate geodis) {
		this(geodis.idmap,geodis.isomap,geodis.langmap,geodis.foundCut,geodis.maxThreshold);
	}

	/**
	 * disAmbiguateResultOsInt does the work and returns the best choice for every toponym form.
	 * What it does:
	 * 1. keep only the results with a positive gid
	 * 2. remove all the toponyms which have been identified as entities
	 * 3. filter the toponyms by language and disambiguation level
	 * 4. split the toponyms by matched form and count how often each country, region and province occurs
	 * 5. for every form choose the candidate lying in the most frequent province, region or country
	 */
	Logger logger = LogManager.getLogger(OsIntGeoDis.class.getName());
	/**
	 * Returns at most one result per matched form; returns an empty list when the item's language
	 * is missing from langmap. A null item language is treated as "en" before that lookup.
	 */
	public ArrayList<NerResult> disAmbiguateResultOsInt(ArrayList<NerResult> result, 
			ArrayList<NerResult> entities, ArrayList<NerResult> notFound, RSSItem item, int disambiguateLevel) {
		String lang = item.getLanguage();
		if(lang==null)lang="en";
		
		//keep only the results with a positive gid
		ArrayList<NerResult> mom = new ArrayList<NerResult>();
		for(NerResult nerResult:result){
			// Results with gid zero or negative are dropped here and never reach the counting
			// below.
			if(nerResult.gid>0) mom.add(nerResult);
		}
		result  = mom;
		//the places are the toponyms
		Collection<NerResult> unsortedPlaces = result;
		//remove location names which overlap known entities
		unsortedPlaces = removeEntities(unsortedPlaces, entities, notFound);

		ArrayList<String>  allnames = new ArrayList<String>(unsortedPlaces.size());
		for (NerResult gr:unsortedPlaces){
			allnames.add(gr.match);
		}
		//now I create 3 lists: provinces, regions, countries
		HashMap<Long, NerResult> actualCountries=new  HashMap<Long, NerResult>();;
		HashMap<Long, NerResult> actualRegions=new  HashMap<Long, NerResult>();
		HashMap<Long, NerResult> actualProvinces=new  HashMap<Long, NerResult>();
		// The country, region and province maps are filled before the language and level filter,
		// so they still hold places the filter later removes.
		categorizeIt(unsortedPlaces, actualProvinces, actualRegions, actualCountries);
		
		//filter places according to language and level of disambiguation
		Integer ll = langmap.get(lang);
		
		
		// An unknown language drops the whole item rather than guessing a language, so the caller
		// gets an empty list, not null.
		if(ll==null){
			logger.error("Problem with item : " + item.getGuid()+" Unknown language '"+lang+"'");
			return new ArrayList<NerResult>();
		}
		unsortedPlaces = 
				processForLanguagesAndLevel(unsortedPlaces, ll, disambiguateLevel,actualProvinces,actualRegions,actualCountries);
		
		//group the remaining results by matched form
		HashMap<String,HashSet<NerResult>> places = divideByMatch(unsortedPlaces);
		
		
		HashMap<Long, Float> countries = new  HashMap<Long, Float> ();
		HashMap<Long, Float> regions = new  HashMap<Long, Float>();
		HashMap<Long, Float> provinces = new  HashMap<Long, Float>();
		
		//now we count what's there for each namespace
		for(String placeName:places.keySet()){
			HashSet<NerResult> set = places.get(placeName);
			// A form with several candidates splits its vote: each candidate adds 0.5 to its
			// country, region and province, while a form with one candidate adds a full 1. For
			// example, two unambiguous forms in the same country plus one ambiguous candidate
			// there give that country 2.5.
			float addendum=0.5f;
			if(set.size()==1) addendum=1;
			for(NerResult geoRes:set){
				long gid = geoRes.gid;
				{
					Float count=0.f;
					long country = GeoUtils.getCountryId(gid);
						 count = countries.get(country);
					if(count==null) count=addendum;
					else count+=addendum;
					countries.put(country, count);
				}
				{
					Float count=0f;
					long country = GeoUtils.getRegionId(gid);
						 count = regions.get(country);
					if(count==null) count=addendum;
					else count+=addendum;
					regions.put(country, count);
				}
				{
					Float count=0f;
					long country = GeoUtils.getProvinceId(gid);
						 count = provinces.get(country);
					if(count==null) count=addendum;
					else count+=addendum;
					provinces.put(country, count);
				}
			}	
		}
		//subtract one from every count and remove the elements which drop to zero or below
		removeOnes(countries);
		removeOnes(regions);
		removeOnes(provinces);
		
		//for every form of place, check if one of the potential matches is in one of the
		//namespaces seen most often; if this is true, then we choose that geo instead
		
		//choose at most one geo for every toponym_form
		ArrayList<NerResult> last = disambiguateOnTextPosition(places, countries, regions, provinces);

		return last;
	}
	private void debugArray(String string, HashMap<Long, Float> countries,
			HashMap<Long, GeoResource> idmap) {
		String deb=string+" ";
		for(Long gid:countries.keySet()){
			if(idmap.get(gid)==null) logger.error("Problem with : " + gid);
			else deb+=idmap.get(gid).getCleanName()+" "+countries.get(gid);
		}
		logger.debug(deb);
	}
	private Collection<NerResult> getOnly(HashMap<String, HashSet<NerResult>> places) {
		Collection<NerResult> ret = new ArrayList<NerResult>();
		for(String match:places.keySet()){
			HashSet<NerResult> ress = places.get(match);
			if(ress.size()>1) continue;
			if(ress.size()==1){
				ret.add(ress.iterator().next());
			}
			else throw new RuntimeException("I shouldn't be here!!!");
		}
		return ret;
	}
	private void removeOnes(HashMap<Long, Float> collections) {
		for(Iterator<Long> iterator =collections.keySet().iterator(); iterator.hasNext();){
			Long gid = iterator.next();
			float value = collections.get(gid);
			// The decrement works on an unboxed copy, so the new value has to be put back. put on
			// an existing key during key-set iteration is not a structural change and does not
			// break the iterator.
			value--;
			if(value<=0) iterator.remove();
			else collections.put(gid, value);
		}
	}
	private void debug_displayPlaces(Collection<NerResult> unsortedPlaces, boolean newline) {
		List<NerResult> list = new ArrayList<NerResult>(unsortedPlaces);
		Collections.sort(list, new Comparator<NerResult>() {
			public int compare(NerResult o1,
					NerResult o2) {
				return o1.getCleanName().compareTo(o2.getCleanName());
			}
		})
		;;
		if(newline){
			logger.debug("   "+list.toString().replaceAll("\\), ", "\n\t\t\t\t\t\t"));
		}else{
			logger.debug("   "+list);
		}
	}

	private void categorizeIt(Collection<NerResult> unSortedPlaces,
			HashMap<Long, NerResult> realProvinces,
			HashMap<Long, NerResult> realRegions,
			HashMap<Long, NerResult> realCountries) {
		for(NerResult place:unSortedPlaces){
			if(GeoUtils.isCountry(place.gid)){
				realCountries.put(place.gid, place);
				continue;
			}
			if(GeoUtils.isRegion(place.gid)){
				realRegions.put(place.gid, place);
				continue;
			}
			if(GeoUtils.isProvince(place.gid)){
				realProvinces.put(place.gid, place);
			}
		}
	}
	private void debug_displayPlaces(
			HashMap<String, ArrayList<NerResult>> places) {
		List<NerResult> list = Arrays.asList(places.values().toArray(new NerResult[1]));
		
		Collections.sort(list, new Comparator<NerResult>() {
			public int compare(NerResult o1,
					NerResult o2) {
				return o1.getCleanName().compareTo(o2.getCleanName());
			}
		})
		;;
		
		logger.debug("   "+list);
	}

	private HashMap<String, HashSet<NerResult>> divideByMatch(Collection<NerResult> allPlaces) {
		HashMap<String, HashSet<NerResult>> ret = new HashMap<String, HashSet<NerResult>>();
		for(NerResult place:allPlaces){	
			addTo(ret,place);
		}
		return ret;
	}
	private void addTo(HashMap<String, HashSet<NerResult>> ret,
			NerResult place) {
		
		HashSet<NerResult> list = ret.get(place.match);
		if(list==null){
			list = new HashSet<NerResult>();
			ret.put(place.match, list);
		}
		list.add(place);
	}
	private Collection<NerResult> processForLanguagesAndLevel(Collection<NerResult> places, int lang,
			int disambiguateLevel,
			 HashMap<Long, NerResult> actualProvinces,
			HashMap<Long, NerResult>  actualRegions,
			HashMap<Long, NerResult>  actualCountries) {
		
		ArrayList<NerResult> tobeRemoved = new ArrayList<NerResult>();
		for(NerResult place:places){
			//drop places in another language, and places whose class is beyond the disambiguation level
			if((!place.hasDefaultLang() && !place.lang.contains(lang)) 
					|| (place.cls>disambiguateLevel-3 && place.gid>65535)
					|| Math.abs(place.cls)>disambiguateLevel-3) 
				 tobeRemoved.add(place);
		}
		// Removal happens after the loop because removing while iterating would throw
		// ConcurrentModificationException. This also changes the collection that was passed in.
		for(NerResult key:tobeRemoved) places.remove(key);
		
		return places;
	}
	private boolean isSmallButPertinent(HashMap<String, NerResult> places,
			HashMap<Long, NerResult> actualProvinces,
			HashMap<Long, NerResult> actualRegions1,
			HashMap<Long, NerResult> actualCountries) {
		throw new RuntimeException("Method OsIntGeoDis.isSmallButPertinent not yet implemented");
	}

	private Collection<NerResult> removeEntities(Collection<NerResult> unsortedPlaces, 
			ArrayList<NerResult> persons, ArrayList<NerResult> orgs) {
		ArrayList<NerResult> ret = new ArrayList<NerResult>();
		for(NerResult place:unsortedPlaces){
			// A place is dropped only when its name is in the entity list and it also overlaps
			// that entity, so a name alone is not enough.
			if(GeoSteu.listContains(persons, place.getCleanName()) && overlap(persons, place)){
				continue;
			}
			if(GeoSteu.listContains(orgs, place.getCleanName()) && overlap(orgs, place)){
				continue;
			}
			ret.add(place);
		}
		return ret;
	}
	public void sortFilterResultTypes(Collection<NerResult> ids, 
			ArrayList<NerResult> countries,ArrayList<NerResult> regions, 
				ArrayList<NerResult> provinces,ArrayList<NerResult> places, 
				ArrayList<NerResult> persons/*used to exclude places!!! if a place is a known person we skip it*/, 
				String lang){
		
		//now, I set the preferred language
		Integer momVal = langmap.get(lang);
		// Falls back to English when the language is unknown; if "en" is also missing, unboxing
		// throws NullPointerException.
		if(momVal==null) momVal = langmap.get("en");
		int lval = momVal;
		int en = langmap.get("en");
		
		ArrayList<String>  allnames = new ArrayList<String>(ids.size());
		for (NerResult gr:ids){
			allnames.add(gr.getCleanName());
		}
		String discarded="";
		for(NerResult gr:ids){
			// A cls of -1 with a country gid is accepted without the language and substring
			// checks, unless it overlaps a known person.
			if(gr.cls==-1 && GeoUtils.isCountry(gr.gid)){
				if((GeoSteu.listContains(persons, gr.getCleanName()) && overlap(persons,gr))){
					System.err.println("Skipping "+gr.getCleanName());
					continue;
				}
				countries.add(gr);
			}
			else if(gr.cls>=-3 && !isSubstring(allnames,gr.getCleanName())){
				if(gr.lang.contains(lval) || gr.hasDefaultLang() //eng and any
						|| gr.lang.contains(en)){
					if(GeoUtils.isCountry(gr.gid)){
						countries.add(gr);
					}
					//not a country: skip it if it overlaps a known entity
					else{
						if((GeoSteu.listContains(persons, gr.getCleanName()) && overlap(persons,gr)))	 continue;
						if(GeoUtils.isRegion(gr.gid)){
							regions.add(gr);
						}
						else if(GeoUtils.isProvince(gr.gid)){
							provinces.add(gr);
						}
						else{
							places.add(gr);
						}
					}
				}else{
					discarded += gr.getCleanName()+ " a "+gr.cls+"  "+gr.gid + ", ";
				}
			}else{
				discarded += gr.getCleanName()+ " b "+gr.cls+"" + ", ";
			}
		}

	}
	
	
	/**
	 * Given the number of occurrences for each place and the occurrences for a given place form returns the best one
	 */
	private ArrayList<NerResult> disambiguateOnTextPosition(HashMap<String,HashSet<NerResult>> matchedForms, 
			HashMap<Long, Float> countries, 
			HashMap<Long, Float> regions, 
			HashMap<Long, Float> provinces) {
		ArrayList<NerResult> ret = new ArrayList<NerResult>();
		for(String matchedForm:matchedForms.keySet()){
			HashSet<NerResult> forms = matchedForms.get(matchedForm);
			// divideByMatch never creates an empty set, so this exception marks a broken
			// invariant.
			if(forms.size()==0)throw new RuntimeException("Something bad happened why I can't find anything mapped in "+matchedForm);
			if(forms.size()==1){
				ret.add(forms.iterator().next());
				continue;
			}
			NerResult rightOne=null;
			// Province agreement is tried first, then region, then country, so the smallest shared
			// area decides. On a tie, HashSet iteration order decides which candidate wins.
			for(NerResult indecided:forms){
				if(OsIntGeoDis.this.isMaximum(GeoUtils.getProvinceId(indecided.gid), provinces)){
					rightOne = indecided;
					break;
				}
			}
			if(rightOne==null){
				for(NerResult indecided:forms){
					if(OsIntGeoDis.this.isMaximum(GeoUtils.getRegionId(indecided.gid),regions)){
						rightOne = indecided;
						break;
					}
				}
			}
			if(rightOne==null){
				for(NerResult indecided:forms){
					if(OsIntGeoDis.this.isMaximum(GeoUtils.getCountryId(indecided.gid),countries)){
						rightOne = indecided;
						break;
					}
				}
			}

			if(rightOne == null){
				ret.add(getBiggest(forms));
			}else{
				ret.add(rightOne);
			}
		}
		return ret;
	}
	/**
	 * Picks the lowest cls, as a lower class means a bigger place; returns null for an empty set.
	 */
	private NerResult getBiggest(HashSet<NerResult> forms) {
		NerResult biggest = null;
		for(NerResult place:forms){
			if(biggest==null ||place.cls<biggest.cls){
				biggest = place;
			}
		}
		return biggest;
	}
	/**
	 * True only when gid has the highest count in the map. An empty map (all counts removed) can
	 * never match.
	 */
	private boolean isMaximum(long gid, HashMap<Long, Float> gidOnCount) {
		float max = max(gidOnCount);
		float min = -1;
		if(gidOnCount.get(gid)==null) return false;
		{
		gidOnCount.get(gid);
		}
		// Comparing Float with float unboxes the value, so this is a numeric comparison, not a
		// reference comparison.
		if(gidOnCount.get(gid)==max && gidOnCount.get(gid)!=min) return true;
		return false;
		
	}

	private float min(HashMap<Long, Float> gidOnCount) {
		float min=Integer.MAX_VALUE;
		for(Float val:gidOnCount.values()){
			min = Math.min(min, val);
		}
		return min;
	}
	private float max(HashMap<Long, Float> gidOnCount) {
		float max=-10;
		for(Float val:gidOnCount.values()){
			max = Math.max(max, val);
		}
		return max;
	}

	
	private Map<String, Set<NerResult>>  divideByForm(
			Collection<NerResult> places) {
		HashMap<String, Set<NerResult>> ret = new HashMap<String,Set<NerResult>>();
		for(NerResult place:places){
			Set<NerResult> list = ret.get(place.match);
			if(list==null){
				list = new HashSet<NerResult>();
				ret.put(place.match, list);
			}
			list.add(place);
		}
		return ret;
	}
	
	/**
	 * Remove small places which do not appear in bigger places and co.
	 */
	protected ArrayList<NerResult> removeSmallPlaces(ArrayList<NerResult> places ,
			ArrayList<NerResult> provinces, ArrayList<NerResult> regions,
			ArrayList<NerResult> countries,long countryId, int level) {

		ArrayList<NerResult> retval = new ArrayList<NerResult>(places.size());
		
		ArrayList<Long> added = new ArrayList<Long>(places.size());
		
		//small places are kept only if they lie within one of the bigger places found,
		//example, "the city of Milan" should be in the results
		for(NerResult place:places){
			boolean processed=false;
			//next few lines avoid processing twice each single location
			if(!added.contains(place.gid))	added.add(place.gid); 
			else processed=true;
			
			Iterator iter = provinces.iterator();
			NerResult gtest;
			boolean found=false;
			//places of a big enough class are always kept
			if(place.cls < 3  
					&& place.cls>-1
					)found=true;
			//Also in case it appears in the same country as something else it can have a priority
			if(!found && place.cls>-3 && place.cls<level && GeoUtils.inCountry(place.gid, countryId)) found=true;

			while(iter.hasNext() && !found){
				gtest = (NerResult) iter.next();
				//check is there's a province containing it
				if(GeoUtils.inProvince(place.gid, gtest.gid)
						/*it shouldn't be already contained*/
						 && !place.match.equals(gtest.match)) found=true;
			}
			iter = countries.iterator();
			while(iter.hasNext() && !found){
				gtest = (NerResult) iter.next();
				if(GeoUtils.inCountry(place.gid, gtest.gid)) found=true;
			}

			//check in regions
			iter = regions.iterator();
			// The region check applies only to places whose class is below level.
			while(iter.hasNext() && !found && place.cls<level){
				gtest = (NerResult) iter.next();
				//check is there's a region containing it
				if(GeoUtils.inRegion(place.gid, gtest.gid) && !place.match.equals(gtest.match)) found=true;
			}
			if(!processed && found){
				retval.add(place);
			}

		}
		return retval;
	}
}
