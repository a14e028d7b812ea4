/*
 * Base for pluggable processing modules. The static initialize reads a module's properties file
 * and expands $ROOT$. It then creates the named subclass by reflection and lets it initialize
 * itself, copies its type and attribute names into arrays and registers it in a ModulePool.
 * Afterwards process runs performTask on a text, and convert turns that native result into an
 * InputFSArrayList. convert checks each structure against the copied arrays, and
 * checkTypeConsistency compares those arrays with a grammar's types. convert depends on those
 * arrays, so a module must come from initialize before convert is used.
 */
package it.jrc.lt.regexpfs.module;

import it.jrc.lt.regexpfs.InputFSArrayList;
import it.jrc.lt.regexpfs.InputFeatureStructure;
import it.jrc.lt.regexpfs.ReefsGrammarTypes;
import it.jrc.lt.regexpfs.results.ResultPool;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Logger;

public abstract class Module {
	public static final String LINE_SEPARATOR=System.getProperty("line.separator");
	//a property in the configuration file which designated the name of a module
	public static final String MODULE_NAME_PROPERTY="MODULE.NAME";	
	//a property in the configuration file which designated the type of a module
	// a module type, i.e. the name of properly named java class, designated the algorithm and the used resources
	public static final String MODULE_TYPE_PROPERTY="MODULE.TYPE";
	
	//a special symbol used in a property of a module's configuration file; its
	// value will be replaced by the module configuration directory
	public static final String MODULE_ROOT_DIRECTORY="$ROOT$";
	
	/**
	 * Read from MODULE.NAME; it is the key under which ModulePool stores the module.
	 */
	private String componentName=null; //the instance name of the module used within ReguFS engine: it has to be specified in the required property file
	private String componentType=null; //java class type of the instance
	/**
	 * Indexed by type ID, parallel to the rows of attributes; both are filled by
	 * createTypeAttributeArrays after a successful initialize, or by the setters.
	 */
	private String[] types=null;
	protected String[][] attributes=null;
	
	//parsed configuration of the module
	private Properties moduleConfiguration;
	/**
	 * Static, so every module instance logs through the same logger.
	 */
	protected static Logger logger = Logger.getLogger(Module.class);
	/**
	 * Null until the static initialize assigns it, which it does before calling the subclass
	 * initialize.
	 */
	protected Properties getModulesConfiguration() {
		return moduleConfiguration;
	}
	
	
	public String getComponentName() { return componentName; }
	
	public String getComponentType() { return componentType; }
	
	protected void setComponentName(String name) { componentName=name; }
	protected void setComponentType(String type) { componentType=type; }
	
	
	/**
	 * Copies the list; null leaves the current array unchanged.
	 */
	public void setTypes(ArrayList<String> types) {
		if(types!=null) {
			int len=types.size();
			this.types=new String[len];
			for(int i=0;i<len; i++)
				this.types[i]=types.get(i);
		}
		return;
	}
	/**
	 * Copies each inner list into its own row; null leaves the current array unchanged.
	 */
	public void setAttributes(ArrayList<ArrayList<String>> attributes) {
		if(attributes!=null) {
			int len=attributes.size();
			this.attributes=new String[len][];
			for(int i=0; i<len;i++) {
				ArrayList<String> nextA=attributes.get(i);
				int numAttributes=nextA.size();
				this.attributes[i]=new String[numAttributes];
				for(int j=0; j<numAttributes;j++)
					this.attributes[i][j]=nextA.get(j);
			}
		}
		return;
	}
	
	public int getNumberTypes() { return ( ( types!=null ) ? types.length : 0); } 
	
	/**
	 * Gives 0 rather than failing for a missing table, an out-of-range ID or a null row;
	 * checkOutput relies on this.
	 */
	public int numAttributesForType(int i) {
		if(attributes==null) return 0;
		if(i<0 || i>=attributes.length) return 0;
		return ( ( attributes[i]!=null) ? attributes[i].length: 0);
	}
	
	public String getTypeName(int i) {
		if(types==null) return null;
		if(i<0 || i>=types.length) return null;
		return types[i];
	}
	/**
	 * Null when either index is out of range.
	 */
	public String getAttributeName(int typeID, int attributeID) {
		if(attributes==null) return null;
		if(typeID <0 || typeID >=attributes.length) return null;
		if(attributeID<0 || attributeID>=attributes[typeID].length) return null;
		return attributes[typeID][attributeID];
	}
	
	/**
	 * Logs at error level, then ends the JVM with status 0.
	 */
	protected static void loggerMessageAndExit(String message) {
		logger.error(message);
		System.exit(0);
		return;
	}
	
	protected static void loggerMessage(String message) {
		logger.info(message);
		return;
	}
	
	protected static void loggerWarning(String message) {
		logger.warn(message);
		return;
	}
	
	private static String PropertyError(String PropertyName) {
		return "Missing Property: "+PropertyName;
	}
	
	/**
	 * Returns a new Properties with every occurrence of $ROOT$ in each value replaced and keys
	 * unchanged; e.g. "$ROOT$/res.txt" with replacement "conf" becomes "conf/res.txt".
	 */
	private static Properties expandProperties(Properties props, String replacement) {
		Iterator<Object> it=props.keySet().iterator();
		Properties newProps=new Properties();
		while(it.hasNext()) {
			String prop=(String)it.next();
			String value=props.getProperty(prop);
			String newValue;
			if(value.indexOf(Module.MODULE_ROOT_DIRECTORY)!=-1) {
				newValue=value.replace(Module.MODULE_ROOT_DIRECTORY, replacement);
			} else newValue=value;
			newProps.setProperty(prop,newValue);
		}
		return newProps;
	}
	
	/**
	 * Returns null on any failure: unreadable file, missing MODULE.NAME or MODULE.TYPE, a class
	 * that cannot be loaded or is not a Module, a false initialize, or a name already registered.
	 * MODULE.TYPE must be a simple class name in this package.
	 */
	public static Module initialize(
			String ModuleConfigurationDirectory,
			String fileName,ModulePool myPool) {
		Properties configPropsInit=new Properties();
		Module m=null;
		try {
			FileInputStream FIS=new FileInputStream(fileName);
			configPropsInit.load(FIS);
			FIS.close();
		}catch(IOException e) {
			logger.error("IO ERROR while reading property file "+ fileName);
			return null;
		}
		// Expansion runs first, so the name and type values are read after $ROOT$ has been
		// replaced.
		Properties configProps=expandProperties(configPropsInit,ModuleConfigurationDirectory);
		String componentName=configProps.getProperty(MODULE_NAME_PROPERTY);
		if(componentName==null) {
			logger.error(PropertyError(MODULE_NAME_PROPERTY));
			return null;
		}
		String componentType=configProps.getProperty(MODULE_TYPE_PROPERTY);
		if(componentType==null) {
			logger.error(PropertyError(MODULE_TYPE_PROPERTY));
			return null;
		}
		try {
			// Uses the thread's context class loader; any failure, including the cast to Module,
			// is caught below.
			Class c=Thread.currentThread().getContextClassLoader().loadClass("it.jrc.lt.regexpfs.module."+componentType);
			m=(Module)c.newInstance();
		}catch(Exception e) {
			logger.error("Can not create an instance of the class: "+componentType);
			return null;
		}
		boolean error=false;
		if(m!=null) {
			// Configuration and name are set before the subclass initialize so it can read
			// properties and name itself in log messages.
			m.moduleConfiguration=configProps;
			m.setComponentName(componentName);
			error=!m.initialize();
			if(!error) {
				m.setComponentName(componentName);
				m.setComponentType(componentType);
				// Runs only after a successful initialize; it copies getTypes and
				// getAttributeNames, which convert's checks then use.
				m.createTypeAttributeArrays();
				// Registration comes last; on a duplicate name the initialized instance is dropped
				// and null is returned.
				if(!myPool.registerModule(m)) {
					logger.error("Module named: "+componentName+" already registered.");
					return null;
				} else {
					logger.info("Module named: "+componentName+" has been registered successfully.");
				}
			}
		}
		return (error ? null: m);
	}
	
	protected abstract boolean initialize();
	protected abstract ArrayList<String> getTypes();
	protected abstract ArrayList<String> getAttributeNames(String type);
	
	/**
	 * getAttributeNames must return a list for each type from getTypes, otherwise calling size on
	 * null throws.
	 */
	private void createTypeAttributeArrays() {
		ArrayList<String> types=getTypes();
		int len=types.size();
		this.types=new String[len];
		for(int i=0; i<len;i++) {
			this.types[i]=new String(types.get(i));
		}
		attributes=new String[len][];
		for(int i=0;i<len;i++) {
			ArrayList<String> currentAttributes=getAttributeNames(this.types[i]);
			int numAttr=currentAttributes.size();
			this.attributes[i]=new String[numAttr];
			for(int j=0; j<numAttr; j++) {
				this.attributes[i][j]=new String(currentAttributes.get(j));
			}
		}
	}
	
	
	/**
	 * Only ProcessingException is turned into null; unchecked exceptions pass through to the
	 * caller.
	 */
	public Object process(char[] inputText, ResultPool myResourcePool) {
	//runs the module on the input text.
	//If the run is not successful, then null is returned.
		Object currentResult=null;
		try {
			currentResult=performTask(inputText,myResourcePool);
		} catch (ProcessingException e) {
			logger.error("Error while runing the module: "+componentName);
			return null;
		}
		return currentResult;
	}
	
	/**
	 * Null from convertResult passes checkOutput and becomes an empty list, while an invalid list
	 * gives null, so callers can tell no output from bad output.
	 */
	public InputFSArrayList convert(Object currentResult,char[] inputText) {
		InputFSArrayList result=convertResult(currentResult,inputText);
		if(!checkOutput(result)) {
			logger.error("Invalid output structures returned by the module: "+componentName);
			return null;
		}
		if(result==null)
			result=new InputFSArrayList();
		return result;
	}
	
	/**
	 * For each structure: type ID in range, attribute count equal to the count for that type, and
	 * non-negative start and end. One bad structure rejects the whole list.
	 */
	private boolean checkOutput(InputFSArrayList fsList) {
		if(fsList==null) return true;
		int len=fsList.size();
		int maxType=types.length;
		for(int i=0; i<len;i++) {
			InputFeatureStructure fs=fsList.get(i);
			int typeID=fs.getType();
			if(typeID<0 || typeID >=maxType) return false;
			int numAttr=fs.getLen();
			if(numAttributesForType(typeID)!=numAttr) return false;
			if(fs.getStart()<0 || fs.getEnd()<0) return false;
		}
		return true;
	}
	
	abstract protected Object performTask(char[] inputText,ResultPool resultPool) throws ProcessingException;

	
	abstract protected InputFSArrayList convertResult(Object o,char[] inputText); 
	
	/**
	 * Falls back to aDefault only when the property is absent.
	 */
	protected String getProperty(String aProperty, String aDefault) {
		String val = getModulesConfiguration().getProperty(aProperty);
		if (val == null)
			return aDefault;
		else
			return val;
	}
	
	protected String getProperty(String aProperty) {
			return moduleConfiguration.getProperty(aProperty);
	}
	
	/**
	 * Each module type must exist in the grammar with the same number of attributes, named the
	 * same in the same order. Every mismatch is logged and any mismatch makes the result false.
	 */
	public boolean checkTypeConsistency(ReefsGrammarTypes types) {
		int numTypes=getNumberTypes();
		ArrayList<String> errors=new ArrayList<String>();
		for(int i=0;i<numTypes;i++) {
			String nextType=getTypeName(i);
			Integer tId=types.getTypeID(nextType);
			// A type the grammar does not know (null ID) is treated as UNKNOWN.
			int typeID=(tId!=null?tId.intValue():ReefsGrammarTypes.UNKNOWN);
			if(typeID!=ReefsGrammarTypes.UNKNOWN) {
				int numAttributes=types.getNumberAttributesForType(typeID);
				int numAttr=attributes[i].length;
				if(numAttributes==numAttr) {
					for(int j=0; j<numAttr; j++)
						if(attributes[i][j].compareTo(types.getAttributeName(typeID, j))!=0)
							errors.add("Attribute: "+ attributes[i][j]+" for type: "+nextType+" is not defined in the grammar");
				} else {
					errors.add("Number of attributes for type: "+nextType+" is inconsistent");
				}
			} else {
				errors.add("Type: "+ nextType+" is not defined in the grammar");
			}
		}
		int numErrors=errors.size();
		for(int i=0; i<numErrors; i++) {
			loggerMessage((String)errors.get(i));
		}
		return ( errors.size()>0 ? false : true ) ;
	}

}
