/*
 * Holds a text sequence with a numeric score, and orders terms by descending score and then by
 * descending string. Also converts a map of counts into a list of terms, and writes a term list to
 * a text file as one tab-separated line per term.
 */
package it.jrc.lt.core.termextraction;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Represents a textual term.
 *
 */
public class Term implements Comparable<Term>{
	
	protected String seq;

	protected double score;
	
	public Term(String seq){
		this.seq = seq;
		this.score = 0.0;
	}

	public Term(String seq, double score){
		this.seq = seq;
		this.score = score;
	}
	
	/*
	 * Getters/Setters
	 * 
	 * ***************************************************************************************************************************************************************************** 
	 */
		
	public String getString(){
		return seq;
	}
	
	public void setString(String seq){
		this.seq = seq;
	}
	
	public double getScore(){
		return score;
	}
	
	public void setScore(double score){
		this.score = score;
	}
	
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder(seq);
		sb.append("\t").append(score);
		return sb.toString();
	}
	
	@Override
	public int compareTo(Term t) {
		// The argument's score is compared against this one's, so higher scores sort first. Ties
		// fall back to reversed string order: "b" with 5 precedes "a" with 3, and with equal
		// scores "b" precedes "a".
		int result = ((Double) t.getScore()).compareTo((Double) getScore());
		if(result == 0)
			return t.getString().compareTo(getString());
		else 
			return result;
	}
	
	public static boolean ListToFile(String fileName, List<Term> terms, String encoding) {
		try {
			// The file is written in the given encoding, and any IOException makes the method
			// return false instead of propagating.
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), encoding));
			for(Term t: terms) {
				out.write(t.toString());
				out.newLine();
			}
			out.close();
			return true;
		}catch(IOException e ) {
			return false;
		}		
	}
	
	public static List<Term> createFromHashMap(HashMap<String, Integer> terms){
		List<Term> output = new ArrayList<Term>();
		Iterator<String> it = terms.keySet().iterator();
		while(it.hasNext()) {
			String next = it.next();
			// Each Integer count becomes the double score. The list follows the HashMap's key
			// iteration order, so it is unordered until sorted.
			output.add(new Term(next, terms.get(next)));
		}
		return output;
	}

}
