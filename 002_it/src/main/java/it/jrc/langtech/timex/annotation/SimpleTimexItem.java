/*
 * A timex span with an index, built either from a feature structure and its text or from a
 * GenericTimexItem.
 */
package it.jrc.langtech.timex.annotation;

import it.jrc.langtech.timex.GenericTimexItem;
import it.jrc.lt.regexpfs.InputFeatureStructure;

public class SimpleTimexItem extends AnnotationItem{
	
private int id;
	
	public SimpleTimexItem(InputFeatureStructure currentFs, String text, int timex_index) {
		this.fs = currentFs;
        posFrom = currentFs.getStart();
        posTo = currentFs.getEnd();
        // posTo is inclusive, hence the + 1.
        this.match = text.substring(posFrom, posTo + 1);
        this.id = timex_index; 
        
	}
	
	
	/**
	 * fs stays null and id stays 0.
	 */
	public SimpleTimexItem(GenericTimexItem timex){
        posFrom = timex.getPosFrom();
        posTo = timex.getPosTo();
        this.match = timex.getMatch();	
	}
	
	public int getId(){
		return(this.id);
	}
	
	public InputFeatureStructure getFS(){
		return(this.fs);
	}
	

}
