/*
 * A named relation with attribute-value pairs, held in public fields; the given map is stored, not
 * copied.
 */
package it.jrc.langtech.timex.annotation;

import java.util.HashMap;

public class TimeMLRelation {
	
	public String name;
	public HashMap<String, String> attr_values;
	
	public TimeMLRelation(String name, HashMap<String,String> attr_values){
		
		this.name = name;
		this.attr_values = attr_values;
	}

}
