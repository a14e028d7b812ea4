package selritor.util.functions;

import java.util.HashMap;
import java.util.Set;

/**
 * This class has several methods, operating on the standard Java Maps.
 */

public class Maps {
	/**
	 * This method assumes that the map's keys are Strings and values are Integers.
	 * In consequence, it creates a new String indexed array of type String and
	 * places in its appropriate cell the String that is being maped onto it 
	 * (-> function value is, hence, the array's index). Note that
	 * for any key (here, String), its Integer value should be lesser than the map's
	 * length. Null is returned when one of the key's values is less than 0 or equal to or
	 * greater than the map's length.
	 */
	public static String[] convertHashMapToStringArray(HashMap<String, Integer> inputMap) {
		if (inputMap==null) return null;
		// Values must be exactly 0 to size-1, each used once. With {"a"->0, "b"->1}, the result is
		// ["a", "b"]. A repeated value overwrites one key and leaves another cell null.
		int len=inputMap.size(); String[] out=new String[len];
		Set<String> keys=inputMap.keySet();
		for (String s: keys) {
			// Any value outside the range discards the partial array.
			int i=inputMap.get(s).intValue(); if (i<0 || i>=len) return null;
			out[i]=s;
		}
		return out;
	}
	
	/**
	 * This method changes the String array to a Map, whose keys are created from
	 * the array's cells and their corresponding key values are given by their
	 * indices.
	 */
	public static HashMap<String, Integer> convertStringArrayToHashMap(String[] array) {
		if (array==null) return null;
		int len=array.length; HashMap<String, Integer> out=new HashMap<String, Integer>();
		for (int i=0; i<len; i++) {
			// A repeated string keeps its last index, so the map can be smaller than the array.
			out.put(array[i], i);
		}
		return out;
	}
}
