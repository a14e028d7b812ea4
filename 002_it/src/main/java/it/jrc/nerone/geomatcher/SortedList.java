package it.jrc.nerone.geomatcher;

import it.jrc.nerone.NerResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class holds the Locations found by the NER.
 * It is sorted on the position of the tokens; at each position Locations obtained from GeoNames
 * are appended at the tail of the list, all other results are inserted at the head.
 * 
 */
public class SortedList implements Iterable<ArrayList<NerResult>> {
	private static Logger log = LogManager.getLogger(SortedList.class);
	private static final boolean DEBUG = false;
	
	TreeMap<Integer, ArrayList<NerResult>> internal = new TreeMap<Integer, ArrayList<NerResult>>();

	/**
	 * Adding to the list a set of NerResult already found
	 * @param coll
	 */
	public void addAll(Collection<? extends NerResult> coll){
		for(NerResult nerResult:coll){
			add(nerResult);
		}
	}
	
	/**
	 * Adding a single NerResult already found, at every position it occurs
	 * @param ner a NerResult object
	 */
	public void add(NerResult ner){
		// pos holds comma-separated token indices, and the result is added once for each. A
		// non-numeric entry throws NumberFormatException.
		for(String spos:ner.pos.split(",")){
			int p = Integer.parseInt(spos);
			addAt(p, ner);
		}		
	}
	
	/**
	 * Adding a NerResult to the list at a certain position
	 * 
	 * @param p the position of the token in the text
	 * @param ner the NerResult object containing contextual information
	 */
	public void addAt(int p, NerResult ner) {
		ArrayList<NerResult> atPos = internal.get(p);
		if(atPos==null){
			atPos = new ArrayList<NerResult>();
			internal.put(p, atPos);
		}
		//records from GeoNames are appended, all other records are put first
		if(ner.entitySource == NerResult.EntitySource.GEO ) {
			
			// At each position, GEO results go to the tail and other sources go to the head, so
			// non-GEO entries come first and the newest is at index 0.
			atPos.add(ner);
		}else{
			atPos.add(0, ner);
		}
	}
	
	
	/**
	 * Counts distinct positions, not results.
	 */
	public int size(){
		return internal.size();
	}
	public Iterator<ArrayList<NerResult>> iterator() {
		return internal.values().iterator();
	}

	public Set<Integer> getPositions() {
		// This is a live view of the map's keys, sorted in ascending order.
		return internal.keySet();
	}

	public ArrayList<NerResult> get(Integer pos) {
		return internal.get(pos);
	}

	/**
	 * Remove the NerResults located at every position before a given one
	 * 
	 * @param endPoint the first position to keep
	 */
	public void removeBefore(int endPoint) {
		ArrayList<Integer> tobeRemoved = new ArrayList<Integer>();
		// Positions are collected first and removed afterwards, because removing from the TreeMap
		// while iterating its key set would throw.
		for(Integer pos:getPositions()){
			if(pos<endPoint){
				tobeRemoved.add(pos);
			}
		}
		for(Integer pos:tobeRemoved){
			internal.remove(pos);
		}
	}
	
	/**
	 * textual representation of the contents of the SortedList
	 */
	@Override
	public String toString(){
		return internal.values().toString();
	}

}
