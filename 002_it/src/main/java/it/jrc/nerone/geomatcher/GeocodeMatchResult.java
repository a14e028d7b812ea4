/*
 * Collects gazetteer hits reported by a character-array matcher and merges them into one record
 * per place id. Each addMatch call decodes the fixed-size records stored after a matched pattern
 * and routes each by the sign of its id. Negative ids go to an adjective list and into the place
 * map, id 0 goes to an exception list, and positive ids are merged into placeMap. Exceptions are
 * applied lazily: the first later call to getIds, getAllPlaces or getPlace removes the places they
 * cancel and clears the list. getAdjectives joins adjectives with a caller-supplied id map to
 * attach coordinates and class.
 */
package it.jrc.nerone.geomatcher;

import it.jrc.geoutils.GeoResource;
import it.jrc.geoutils.GeoUtils;
import it.jrc.matcher.MatchResult;
import it.jrc.nerone.NerResult;
import it.jrc.rss.SimpleElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GeocodeMatchResult implements MatchResult{

	Logger logger = LogManager.getLogger(GeocodeMatchResult.class.getName());
	private static final boolean DEBUG=false;
	
	/**
	 * One entry per place id, where repeated hits accumulate count, languages and positions;
	 * adjectives are also stored here under their negative id.
	 */
	private HashMap<Long,NerResult> placeMap;
	private int nWordCount;
	/**
	 * Passed on to parseString and NerResult.addMatch; it stays true with the no-argument
	 * constructor.
	 */
	private boolean verbose=true;
	/**
	 * Both lists are created on first use, so null means none seen yet; exceptions is reset to
	 * null once applied.
	 */
	private ArrayList<NerResult> exceptions;
	private ArrayList<NerResult> adjectives;

	public GeocodeMatchResult(boolean verb){
		placeMap = new HashMap<Long,NerResult>();
		nWordCount = 0;
		verbose=verb;
	}
	
	public GeocodeMatchResult(){
		placeMap = new HashMap<Long,NerResult>();
		nWordCount = 0;
	}
	
	@Override
	public void addMatch(char[] data, int index, String word, int wordIndex, int charIndex) {
		
		// after the matched pattern: pattern length, record count, then 32-char records
		int infoIndex=index+2;
		
		int patternLen=data[infoIndex++];		
		// The pattern text ends at index, so with index 10 and patternLen 4 it is chars 7 to 10.
		String pattern = String.valueOf(data, index-patternLen+1, patternLen);
		int len = data[infoIndex++];
		String toparse;
		NerResult gr,place;
		for (int i=0;i<len;i++) {
			
			// Records start at index+4 and follow each other every 32 chars, so with two records
			// the second begins at index+36.
			toparse = String.valueOf(data, infoIndex, 32);			
			gr=parseString(pattern,word,wordIndex,charIndex,toparse,this.verbose);
			
			// negative ids mark adjectives, id 0 marks exceptions
			if(gr.gid <0){
				
				if(this.adjectives == null){
					this.adjectives = new ArrayList<NerResult>();
				}
				this.manageAdjectives(gr,adjectives,charIndex,wordIndex);
			}else if(gr.gid == 0){
				
				this.addToExceptions(gr);
				
			}				
			else{
			
				place=placeMap.get(gr.gid);
				if(place == null){
					gr.count=1;
					gr.internalCount=1;
					placeMap.put(gr.gid,gr);					
				}else{
					
					// Finds wordIndex as a whole comma-separated item: with 3 it matches "3" or
					// "1,3,5" but not "13", so this branch means the same word already hit this
					// place through another record.
					if(Pattern.compile("(^|,)("+wordIndex+")(,|$)").matcher(place.position).find()){
						if(place.name.indexOf("%") >-1){							
							place.match = gr.match;
							place.name = gr.name;
						}
						place.lang.addAll(gr.lang);
						
					}else{						
						place.lang.addAll(gr.lang);
						// Only an equally long match at a different pos counts as a new occurrence
						// of the place.
						if(place.match.length() == gr.match.length() && !gr.pos.equals( place.pos) ){
							place.addMatch(word,wordIndex,charIndex,this.verbose);
							place.count++;
						}
						
						
						// After merging, a name containing % is always replaced; otherwise the
						// name is taken from gr when its match is at least as long as the stored
						// one.
						if(place.name.indexOf("%") >-1){							
							place.match = gr.match;
							place.name = gr.name;	
							
							place.lang.addAll(gr.lang);
						}else if(place.match.length() <= gr.match.length()){							
							place.name = gr.name;																											
							place.lang.addAll(gr.lang);
						}						
					}
				}				
			}
			infoIndex+=32;
		}		
	}
	
	/**
	 * The first adjective whose pos holds charIndex ends the search, and languages are merged only
	 * when the ids agree; an id match at another position adds this occurrence instead. A new
	 * adjective starts with counts of 1 and is also put into placeMap.
	 */
	private void manageAdjectives(NerResult gr, ArrayList<NerResult> adjectives, int charIndex, int wordIndex) {
		boolean found = false;
		
		for (NerResult adj : adjectives) {
			if(Pattern.compile("(^|,)("+charIndex+")(,|$)").matcher(adj.pos).find()){
				if(gr.gid == adj.gid){
					adj.lang.addAll(gr.lang);
					found=true;
				}
				break;
			}else if(gr.gid == adj.gid){
				adj.lang.addAll(gr.lang);
				adj.addMatch(gr.match, wordIndex, charIndex, this.verbose);
				found=true;
				break;
			}
		}
		
		if(!found){
			adjectives.add(gr);
			gr.count=1;
			gr.internalCount=1;
		}
		
		if(!found){
			placeMap.put(gr.gid,gr);					
		}
		
	}

	/**
	 * Returns the first resource whose match equals gr's and whose position list holds wordIndex,
	 * or null.
	 */
	private GeoResource notContains(GeoResource gr, ArrayList<GeoResource> adjectives,int wordIndex) {

		for (GeoResource adj : adjectives) {

			if(adj.match.equals(gr.match)){
				if(adj.gid==adj.gid){
					if(Pattern.compile("(^|,)("+wordIndex+")(,|$)").matcher(adj.position).find()){
						return adj;
					}						
				}
			}
		}
		return null;
	}

	private void addToExceptions(NerResult gr){				
		
		if(this.exceptions == null){
			this.exceptions = new ArrayList<NerResult>();
		}
		
		this.exceptions.add(gr);	
		
	}
	
	/**
	 * Drops each place whose match and wpos equal an exception's, when the exception's languages
	 * include Eu or PP or both share one lang collection. Keys are copied first so removing inside
	 * the loop does not disturb the iteration, and clearing the list makes the work run once per
	 * batch.
	 */
	private void removeExceptions() {
		
		for(NerResult exc:this.exceptions){
			
			for(Long gid:new ArrayList<Long>(this.placeMap.keySet())){
				
				NerResult gr = this.placeMap.get(gid);
				if(gr.match.equals(exc.match)){
					if(gr.lang==exc.lang || exc.lang.contains("Eu") || exc.lang.contains("PP")){
						if(gr.wpos == exc.wpos){
							this.placeMap.remove(gid);
						}
					}
					
				}				
			}
		}		
		this.exceptions=null;


	}

	@Override
	public void setWordCount(int n) {
		this.nWordCount=n;
	}

	public int getWordCount(){
		return nWordCount;
	}

	/**
	 * The returned set is the live key view of placeMap, so it includes negative adjective ids.
	 */
	public Set<Long> getIds() {
		
		if(this.exceptions!=null){
			this.removeExceptions();
		}					
		return placeMap.keySet();
	}

	public Collection<NerResult> getAllPlaces() {
		if(this.exceptions!=null){
			this.removeExceptions();
		}				
		return placeMap.values();
	}

	public NerResult getPlace(Long id) {
		if(this.exceptions!=null){
			this.removeExceptions();
		}					
		return placeMap.get(id);
	}

	/**
	 * Keeps adjectives with a default language or the requested one. The stored id is negated, so
	 * -42 yields id "42" and looks up place 42 for lat, lon and class; a missing place only logs a
	 * warning and the element is still returned.
	 */
	public List<SimpleElement> getAdjectives(HashMap<Long, GeoResource> idmap, Integer lang) {
		
		if(this.adjectives==null){
			return Collections.emptyList();
		}
		
		ArrayList<SimpleElement> ret = new ArrayList<SimpleElement>();
		SimpleElement adj;
		GeoResource res;
		
		for (NerResult gr : adjectives) {
			
			if(!(gr.hasDefaultLang() || gr.lang.contains(lang))){
				continue;
			}
			
			adj=gr.toSimpleElement();
			adj.setAttribute("id",(-gr.gid)+"");
			adj.addAttribute("adjective","true");
			
			res=idmap.get(new Long(-gr.gid));
			if(res==null){
				this.logger.warn("can't find the place the adjective "+gr.gid+" is referring to!!");
			}else{
				adj.setAttribute("lat",res.lat+"");
				adj.setAttribute("lon",res.lon+"");
				adj.setAttribute("class",res.cls+"");
			}
			
			ret.add(adj);
			
		}
		
		return ret;
	}

	/**
	 * Discards the positions and word length set by the four-argument call and re-adds the match
	 * with char position cp, after wpos is set to 500000; when verbose is false, wordlen is
	 * cleared again afterwards.
	 */
	public static NerResult parseString(String nm, String match, int pos,int cp, String pattern, boolean verbose) {
		NerResult gr=parseString(nm,match,pos,pattern);

		gr.position=null;
		gr.wordlen=null;		
		gr.wpos=500000;
		gr.addMatch(match, pos,cp,verbose);								
		if(!verbose)
			gr.wordlen=null;		
		return gr;	
	}
	
	// record layout: id (8), lat (8), lon (8), class (4), language (4)
	public static NerResult parseString(String nm,String match,int pos,String pattern){
		NerResult gr=new NerResult();
		gr.name=nm;
		gr.addMatch(match, pos);
		try {
			// Fields sit at offsets 0, 8, 16, 24 and 28, filling the 32-char record, and lat and
			// lon are stored as raw double bits; if a read throws, the fields read so far are kept
			// and the partly filled result is still returned.
			int i = 0;
			gr.gid=GeoUtils.readLong(pattern.substring(i).toCharArray());
			i += 8;
			gr.lat = Double.longBitsToDouble(GeoUtils.readLong(pattern.substring(i).toCharArray()));
			i += 8;
			gr.lon = Double.longBitsToDouble(GeoUtils.readLong(pattern.substring(i).toCharArray()));
			i += 8;
			gr.cls=GeoUtils.readInt(pattern.substring(i).toCharArray());				
			i+=4;
			gr.lang.add(GeoUtils.readInt(pattern.substring(i).toCharArray()));						
			
		} catch (Exception e) {
			new StringBuilder("on to parse:").append(pattern);
		}
		
		
		return gr;
	}
}
