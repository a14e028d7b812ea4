/*
 * Runs a pattern matcher over raw text and exposes its matches as feature structures of the single
 * type "patternmatch". Each instance owns its own matcher, while the attribute list read from the
 * type file is static and shared by every instance: the first instance to initialize loads it, and
 * term clears it. A shared singleton can be set up from a configuration file through
 * initialize(String); performTask then appends that singleton's matches to the instance's own.
 * Patterns are checked at initialization to use only attributes declared in the type file, so
 * convertResult can look each one up by name.
 */
package it.jrc.lt.regexpfs.module;

import it.jrc.lt.core.component.Configuration;
import it.jrc.lt.core.component.matcher.AbstractMatcher;
import it.jrc.lt.core.component.matcher.BasicMatchItem;
import it.jrc.lt.regexpfs.InputFSArrayList;
import it.jrc.lt.regexpfs.InputFeatureStructure;
import it.jrc.lt.regexpfs.InputFeatureStructureComparatorAccordingToStartPos;
import it.jrc.lt.regexpfs.results.ResultPool;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class CorleoneMatcher extends Module {

	/**
	 * This is the shared instance whose matcher, once initialized, contributes extra matches to
	 * every instance's performTask; term replaces it with a fresh, uninitialized one.
	 */
	private static CorleoneMatcher _instance = new CorleoneMatcher();		

	public static CorleoneMatcher getInstance () {
		return _instance;
	}
	
	private AbstractMatcher matcher = AbstractMatcher.createInstance("basicMatcher");			
	
	private static final transient String _type = "patternmatch";
		
	/**
	 * Attribute names of the "patternmatch" type from the type file, shared across instances;
	 * their order gives the attribute slots in convertResult. Null until the first load and again
	 * after term.
	 */
	private static ArrayList<String> _attributes = null;
	
	@Override
	protected final boolean initialize() {		
		Properties myProperties = getModulesConfiguration();
		return initialize(myProperties);
	}
	
	private boolean initialize(Properties myProperties) {
		String typefile = myProperties.getProperty("TypeFile");
		if (typefile == null) {
			Module.loggerMessage("Missing property [TypeFile] in configuration file of the module [" + this.getComponentName() + "]");
			return false;
		}
		// Existence is checked here so that a bad path fails with a clear message before any
		// loading starts.
		if (! new File(typefile).exists()) {
			Module.loggerMessage("property [TypeFile] in configuration file of the module [" + this.getComponentName() + "] refers to a file [" + typefile + "] that doesn't exist");
			return false;
		}
		
		/*
		 * early check attribute functions
		 */
		String patternfile = myProperties.getProperty("PatternFile");
		if (patternfile == null) {
			Module.loggerMessage("Missing property [PatternFile] in configuration file of the module [" + this.getComponentName() + "]");
			return false;
		}
		if (! new File(patternfile).exists()) {
			Module.loggerMessage("property [PatternFile] in configuration file of the module [" + this.getComponentName() + "] refers to a file [" + patternfile + "] that doesn't exist");
			return false;
		}
		
		Configuration myConfig = Configuration.initializeFrom(myProperties);
		
		// Check that initialization of the configuration was successful
		if( myConfig .isNull() ) {
			Module.loggerMessage("Could not initialize the configuration for the module [" + this.getComponentName() + "]");
			return false;
		}		
		
		// Locking on the single Runtime object serializes the first load across all instances and
		// threads; later calls that find the list already set skip the type file entirely.
		synchronized (Runtime.getRuntime()) {
			if (_attributes == null) {
				Map<String,ArrayList<String>> typesMap = new LinkedHashMap<String,ArrayList<String>>();
				boolean loaded = CorleoneExternal.loadTypesFromFile(getComponentName(),typefile, typesMap);
				if (!loaded) {
					Module.loggerMessage("Could not initialize the configuration for the module [" + this.getComponentName() + "]");
					return false;	
				}
				_attributes = typesMap.get(_type);
				if (_attributes == null) {
					Module.loggerMessage("type [" + _type + "] doesn't exist in [TypeFile]");
					return false;
				}
				// SURFACE is required because convertResult always fills it with the matched text.
				if (_attributes.contains("SURFACE") == false) {
					Module.loggerMessage("type [" + _type + "] doesn't have mandatory attribute [SURFACE] in [TypeFile]");
					return false;
				}
			}
		}
				
		boolean matcherInitialized = matcher.applySettings(myConfig);
		if (matcherInitialized == false) {
			return false;
		}
		
		// make sure patterns don't refer to attributes not declared in the typefile 
		for (List<String>attributePairs : matcher.getAttributes().values()) {
			if (attributePairs == null) {
				continue;
			}
			for (int j=0; j< attributePairs.size()/2; j++) {
				// we are checking for pairs(name,value) in the flat list
				int pos = _attributes.indexOf(attributePairs.get((2*j)));
				if (pos == -1) {
					Module.loggerMessage("attribute ["+attributePairs.get(2*j)+"] is used in pattern file ["+patternfile+"] but not declared in type ["+_type+"] of typefile ["+typefile+"] for the module ["+this.getComponentName()+"]");
					return false;
				}
			}
		}		
		
		return true;
	}

	/**
	 * initialize the unique instance of CorleoneMatcher, 
	 * based on a configuration file
	 * which contains at least the property MODULE.NAME, and possibly other.
	 * @param configurationfile
	 * @throws Exception
	 */
	public final void initialize(String configurationfile) throws Exception {
		Properties prop = new Properties();		
		FileInputStream fis = new FileInputStream(configurationfile);
		prop.load(fis);
		fis.close();

		File configFile = new File(configurationfile);
		
		Iterator<Object> keys = prop.keySet().iterator();
		Properties lprop = new Properties();
		while(keys.hasNext()) {
			String key = (String)keys.next();
			String value = (String) prop.getProperty(key);
			String newValue;
			// $ROOT$ is replaced by the directory holding the configuration file, so resource
			// paths can be written relative to it; $ROOT$/types.txt in /conf/m.properties becomes
			// /conf/types.txt.
			if (value.contains("$ROOT$")) {
				newValue = value.replace("$ROOT$",configFile.getParent());
			}
			else {
				newValue = value;
			}
			lprop.setProperty(key,newValue);
		}
		
		// The component name is set before initialize because the type loading and every log
		// message use it.
		this.setComponentName(lprop.getProperty("MODULE.NAME"));
		boolean b = this.initialize(lprop);			
		if (!b) {					
			throw new Exception("cannot initialize(" + configurationfile + ") shared CorleoneMatcher");				
		}		
	}
	
	/**
	 * Clearing the shared list makes the next initialization reload the type file; existing
	 * instances keep their own matchers.
	 */
	public static void term() {
		_attributes = null;
		_instance = new CorleoneMatcher();
	}

	@Override
	protected final ArrayList<String> getTypes() {			
		// Builds a fresh one-element list on every call, through an anonymous subclass
		// initializer.
		return new ArrayList<String>() {{
			add(CorleoneMatcher._type);
		}};
	}

	@Override
	protected final ArrayList<String> getAttributeNames(String type) {
		// The type argument is ignored because only one type exists.
		return _attributes;
	}

	@Override
	protected final Object performTask(char[] inputText, ResultPool resultPool) {
		ArrayList<BasicMatchItem> result = matcher.mark(new String(inputText));		
		// The singleton's matches are appended after this instance's own, so the combined list is
		// unordered until convertResult sorts it by start position.
		if (CorleoneMatcher.getInstance().matcher.hasBeenInitialized()) {
			ArrayList<BasicMatchItem> otherMatches = CorleoneMatcher.getInstance().matcher.mark(new String(inputText));
			result.addAll(otherMatches);
		}
		return result;
	}

	@Override
	protected final InputFSArrayList convertResult(Object obj, char[]inputText) {
		if (obj == null) {
			return null;
		}
		@SuppressWarnings("unchecked")
		ArrayList<BasicMatchItem> matches = (ArrayList<BasicMatchItem>) obj;
		InputFSArrayList result = new InputFSArrayList(matches.size());
		for (BasicMatchItem bmi: matches) {
			InputFeatureStructure ifs = new InputFeatureStructure();
			ifs.setRuleID(InputFeatureStructure.UNBOUND);
			// Type 0 is the index of "patternmatch", the only entry returned by getTypes.
			ifs.setType((short)0);
			ifs.setPosition(bmi.getStart(), bmi.getEnd());
			ifs.initializeAttributes((byte)_attributes.size());
			// SURFACE is always set
			ifs.setAttribute(_attributes.indexOf("SURFACE"), bmi.getText(inputText));
			
			// set all attributes found in matcher definitions
			List<String>attributePairs = bmi.getAttributes();
			for (int j=0; j< attributePairs.size()/2; j++) {
				// we are setting pairs(name,value) in the flat list
				ifs.setAttribute(_attributes.indexOf(attributePairs.get((2*j))), attributePairs.get((2*j+1)));
			}
			result.add(ifs);
		}
		result.sort(InputFeatureStructureComparatorAccordingToStartPos.getInstance());
		return result;
	}
}
