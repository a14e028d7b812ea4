/*
 * Joins collections of values into "[a, b]" strings and checks whether a name appears among
 * matched entity strings. One myClosure reads each element through reflection by member name and
 * the other through a Function callback; nameCountry uses the callback form with GeoMatcher's
 * country lookup. listContainsExactly requires a whole-word match, while listContains accepts any
 * substring.
 */
package it.jrc.nerone.geomatcher;

import it.jrc.nerone.NerResult;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GeoSteu {
	
	private static Logger logger = LogManager.getLogger(GeoSteu.class.getName()); 
   
	/**
	 * For each element, a public no-argument method named methodName is called, or a public field
	 * of that name is read when no such method exists; the first exception ends the loop and
	 * appends a fixed marker string.
	 */
	public static <T> String myClosure(Collection<T> countries, String methodName) {
		
		if (countries == null) {
			return null;
		}
		
		String ret = "[";
		
		try {
			for (Object object : countries) {
				Class<? extends Object> myClass = object.getClass();
				
				try {
					Method method = myClass.getMethod(methodName);
					ret += method.invoke(object) + ", ";
				} catch (NoSuchMethodException e) {
					
					Field field = myClass.getField(methodName);
					ret += field.get(object) + ", ";
				}
			}
		} catch (Exception e) {
			ret += "@$#@%$@#%@$#%@, ";
			e.printStackTrace();
		}
		
		// This strips the trailing ", "; an empty collection leaves only "[", so the result is
		// "[]", and two elements give "[a, b]".
		if (ret.length() > 1) {
			ret = ret.substring(0, ret.length() - 2);
		}
		
		return ret + "]";
	}
	
	
	/**
	 * Same output as the reflection form, but each string comes from func.exec.
	 */
	public static <T> String myClosure(Collection<T> countries, Function<T> func) {
		
		if (countries == null) {
			return null;
		}
		
		String ret = "[";
		
		try {
			for (T object : countries) {
				
				ret += func.exec(object) + ", ";
				
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret += "@$#@%$@#%@$#%@, ";
		}
		
		if (ret.length() > 1) {
			ret = ret.substring(0, ret.length() - 2);
		}
		
		return ret + "]";
	}
	
	/**
	 * Formats each entry as its clean name followed by its country in parentheses, such as "Rome
	 * (Italy)".
	 */
	public static String nameCountry(Collection<NerResult> countries) {
		return myClosure(countries, new Function<NerResult>() {
			
			@Override
			public String exec(NerResult par) {
				
				return par.getCleanName() + " (" + GeoMatcher.getCountryName(par.gid) + ")";
			}
		});
	}
	
	public static void main(String[] args) {
		ArrayList<NerResult> test = new ArrayList<NerResult>();
		NerResult nr = new NerResult();
		nr.match = "ciao sdfgf  sdfsdf";
		test.add(nr);
		String name = " ciao) ";
		
		System.out.println(GeoSteu.listContainsExactly(test, name));
	}
	
	/**  exactly check for all geo strings */
	public static boolean listContainsExactly(ArrayList<NerResult> entities, String name) {
		
		// Parentheses are removed from name, then each match is compared: equal length needs a
		// case-insensitive equality, while a longer match needs name as a whole word, so "rome"
		// hits "new rome office" but not "romeo". A name that makes an invalid regex is logged and
		// that element skipped; a null match is caught by the outer handler and gives false.
		try {
			if (entities != null && name != null) {
				name = name.replaceAll("[\\(\\)]", "");
				
				int len = name.length();
				for (NerResult elem : entities) {
					String ename = elem.match.toLowerCase();
					int elen = ename.length();
					
					try {
						if (len == elen && name.equalsIgnoreCase(ename)) {
							return true;
						} else if (elen > len
						        && Pattern.compile("\\b(" + name.toLowerCase() + ")\\b").matcher(
						                ename.toLowerCase()).find()) {
							
							return true;
						}
					} catch (PatternSyntaxException e) {
						// maybe some regEx characters in there
						logger.warn("Problem matching 'name'", e);
					}
					
				}
				return false;
			}
		} catch (Exception e) {
			logger.error("Problem with 'listContainsExactly' " + name + "  I'm continuing!", e);
			
		}
		return false;
		
	}
	
	/**
	 * Like listContainsExactly but with a plain substring test, so "rome" also hits "romeo"; there
	 * is no exception handling here.
	 */
	public static boolean listContains(ArrayList<NerResult> entities, String name) {
		
		if (entities != null && name != null) {
			
			int len = name.length();
			for (NerResult elem : entities) {
				String ename = elem.match.toLowerCase();
				int elen = ename.length();
				
				if (len == elen && name.equalsIgnoreCase(ename)) {
					return true;
					
				} else if (elen > len && ename.toLowerCase().contains(name.toLowerCase())) {
					return true;
				}
			}
		}
		
		return false;
		
	}
	
}
