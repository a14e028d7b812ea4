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

/**
 * 
 * Abstract class to build new modules for the pipeline
 */
public abstract class Module
{
	/**
	 * Platform line separator, read once when the class loads.
	 */
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/*-----------------------*/
	/* predefined properties */
	/*-----------------------*/
	public static final String MODULE_NAME_PROPERTY = "MODULE.NAME";
	public static final String MODULE_TYPE_PROPERTY = "MODULE.TYPE";

	/*------------------------*/
	/* Root symbol definition */
	/*------------------------*/
	public static final String MODULE_ROOT_DIRECTORY = "$ROOT$";

	/*------------------------*/
	/* member data of class   */
	/*------------------------*/
	private String componentName = null;

	private String componentType = null;

	/**
	 * Index i here matches row i of attributes; a type's ID in output structures is its position
	 * in this array.
	 */
	private String[] types = null;

	/**
	 * array of names of attributes (the type order is the same as in the types
	 * array while the second dimension give the number of attributes for the
	 * type)
	 */
	protected String[][] attributes = null;

	private Properties moduleConfiguration;

	/*---------------------------------------------------------------------- 
	 * protected methods for access values/consts properties in derived classes
	 *----------------------------------------------------------------------*/
	protected Properties getModulesConfiguration()
	{
		return this.moduleConfiguration;
	}

	/*---------------------------------------------------------------------- 
	 * method to get the name of the component used in the grammar
	 *----------------------------------------------------------------------*/
	public String getComponentName()
	{
		return this.componentName;
	}

	/*----------------------------------------------------------- 
	 * method to get the type of the module concrete java class
	 *-----------------------------------------------------------*/
	public String getComponentType()
	{
		return this.componentType;
	}

	/*----------------------------------------------------------- 
	 * protected method to set the name of this module component
	 *-----------------------------------------------------------*/
	protected void setComponentName(String name)
	{
		this.componentName = name;
	}

	/*----------------------------------------------------------- 
	 * protected method to set the type of this module component
	 *-----------------------------------------------------------*/
	protected void setComponentType(String type)
	{
		this.componentType = type;
	}

	/*----------------------------------------------------------- 
	 * method to set the array of type names for which this module is able to
	 * return annotations
	 *-----------------------------------------------------------*/
	public void setTypes(ArrayList<String> types)
	{
		// A null list leaves the existing types untouched. It does not clear them.
		if (types != null)
		{
			int len = types.size();
			this.types = new String[len];
			for (int i = 0; i < len; i++)
				this.types[i] = types.get(i);
		}
	}

	/**
	 * Row i of the result belongs to type i of types. A null argument leaves attributes unchanged,
	 * but a null inner list throws.
	 */
	public void setAttributes(ArrayList<ArrayList<String>> attributes)
	{
		if (attributes != null)
		{
			int len = attributes.size();
			this.attributes = new String[len][];
			for (int i = 0; i < len; i++)
			{
				ArrayList<String> nextA = attributes.get(i);
				int numAttributes = nextA.size();
				this.attributes[i] = new String[numAttributes];
				for (int j = 0; j < numAttributes; j++)
				{
					this.attributes[i][j] = nextA.get(j);
				}
			}
		}
	}

	/*-------------------------------------------------------------------- 
	 * This method return the number of annotation types this module is able to
	 * return
	 *--------------------------------------------------------------------*/
	public int getNumberTypes()
	{
		return ((types != null) ? types.length : 0);
	}

	/**
	 * This method returns the number of attributes for a specified type
	 * (identified via its ID. Note that in case of inconsistent IDs it returns
	 * 0
	 * 
	 * @param i
	 * @return the number of attributes
	 */
	public int numAttributesForType(int i)
	{
		if (attributes == null)
			return 0;
		if (i < 0 || i >= attributes.length)
			return 0;
		return ((attributes[i] != null) ? attributes[i].length : 0);
	}

	/*-------------------------------------------------------------------- 
	 * This method return the name of the i-th type this module is able to
	 * return it returns null if not types have been set
	 *--------------------------------------------------------------------*/
	public String getTypeName(int i)
	{
		if (types == null)
			return null;
		if (i < 0 || i >= types.length)
			return null;
		return types[i];
	}

	/**
	 * This method returns the name of the i-th attribute of the j-th type. E.g.
	 * getAttributeName(2,1) returns the attribute name of the 2nd attribute of
	 * the 3rd type.
	 * 
	 * @param typeID
	 * @param attributeID
	 * @return the name of the attribute name or null if no attributes are set
	 *         or indices are out of bounds
	 */
	public String getAttributeName(int typeID, int attributeID)
	{
		if (attributes == null)
			return null;
		if (typeID < 0 || typeID >= attributes.length)
			return null;
		// Unlike numAttributesForType, this reads attributes[typeID].length directly, so a null
		// row throws instead of returning null.
		if (attributeID < 0 || attributeID >= attributes[typeID].length)
			return null;
		return attributes[typeID][attributeID];
	}

	/** reference to the logger object */
	protected static Logger logger = Logger.getLogger(Module.class);

	/*--------------------------------------------------
	 * generate an error message and exit the application   
	 *--------------------------------------------------*/
	protected static void loggerMessageAndExit(String message)
	{
		logger.error(message);
		// Exits with status 0 even though this reports an error, so the calling process sees a
		// normal termination.
		System.exit(0);
	}

	/*-------------------------------------------------- 
	 * generate an info message   
	 *--------------------------------------------------*/
	protected static void loggerMessage(String message)
	{
		logger.info(message);
	}

	/*-------------------------------------------------- 
	 * generate a warning message   
	 *--------------------------------------------------*/
	protected static void loggerWarning(String message)
	{
		logger.warn(message);
	}

	/*-------------------------------
	 * build an error message string   
	 *-------------------------------*/
	private static String PropertyError(String PropertyName)
	{
		return ("Missing Property: " + PropertyName);
	}

	/*------------------------------------------------------------- 
	 * Create a new java Properties object starting from the old one
	 * substituting each occurence of the $ROOT$ string with the current
	 * resource root
	 *--------------------------------------------------------------*/
	private static Properties expandProperties(Properties props, String replacement)
	{
		// Keys are cast to String. A non-String key put directly into the Properties object would
		// throw ClassCastException here.
		Iterator<Object> it = props.keySet().iterator();
		Properties newProps = new Properties();
		while (it.hasNext())
		{
			String prop = (String) it.next();
			String value = props.getProperty(prop);
			String newValue;
			// Every occurrence of $ROOT$ is replaced, not just the first. For example
			// "$ROOT$/dict/$ROOT$.txt" with root "/res" becomes "/res/dict//res.txt".
			if (value.indexOf(MODULE_ROOT_DIRECTORY) != -1) newValue = value.replace(MODULE_ROOT_DIRECTORY, replacement);
			else
				newValue = value;
			newProps.setProperty(prop, newValue);
		}
		return newProps;
	}

	/*-------------------------------------------------------------
	 * creates a new instance of the module implementation
	 *-------------------------------------------------------------*/
	public static Module initialize(String ModuleConfigurationDirectory, String fileName, ModulePool myPool)
	{
		/* create a Propertiesobject for the module configuration file */
		Properties configPropsInit = new Properties();
		// The module is created in four steps: load and expand the properties, check name and
		// type, instantiate by reflection, then run the subclass's initialize. Any failure returns
		// null and nothing is registered.
		Module m = null;
		try
		{
			/* open the property file */
			FileInputStream FIS = new FileInputStream(fileName);
			/* load the propertiesfrom the input stream */
			configPropsInit.load(FIS);
			/* close file */
			FIS.close();
		} catch (IOException e)
		{
			// If load throws, the stream is left open, because close is only reached on success.
			logger.error("IO ERROR while reading property file " + fileName);
			return null;
		}
		// The root placeholder is expanded before any property is read, so MODULE.NAME and
		// MODULE.TYPE see expanded values as well.
		Properties configProps = expandProperties(configPropsInit, ModuleConfigurationDirectory);
		/* get module name and module type information */
		String componentName = configProps.getProperty(MODULE_NAME_PROPERTY);
		if (componentName == null)
		{
			logger.error(PropertyError(MODULE_NAME_PROPERTY));
			return null;
		}
		String componentType = configProps.getProperty(MODULE_TYPE_PROPERTY);
		if (componentType == null)
		{
			logger.error(PropertyError(MODULE_TYPE_PROPERTY));
			return null;
		}
		/* create an instance of the concrete module type */
		try
		{
			/* get a reference to the current classloader */
			@SuppressWarnings("rawtypes")
			Class c = (Thread.currentThread().getContextClassLoader()).loadClass("it.jrc.lt.regexpfs.module." + componentType);
			/* create the module */
			m = (Module) c.newInstance();
		} catch (Exception e)
		{
			// Any reflection failure ends up here: a missing class, a missing public no-arg
			// constructor, or a class that is not a Module (the cast fails).
			logger.error("Can not create an instance of the class: " + componentType);
			return null;
		}

		/* SECOND CALL initialize on the module we just created */
		boolean error = false;
		// The configuration and name are set before m.initialize(), so the subclass can read
		// properties and its own name while initializing.
		if (m != null)
		{
			/* set the configuration for the module */
			m.moduleConfiguration = configProps;
			/* set the name of the created module */
			m.setComponentName(componentName);

			/* initialize the implementation of the specific module */
			error = !m.initialize();

			if (!error)
			{
				/* set module data */
				m.setComponentName(componentName);
				// The type is set only after initialize succeeds, so getComponentType returns null
				// inside the subclass's initialize.
				m.setComponentType(componentType);
				// This runs after initialize, because getTypes and getAttributeNames may depend on
				// state the subclass built there.
				m.createTypeAttributeArrays();
				/* register module in the local registry */
				if (!myPool.registerModule(m))
				{
					logger.error("Module named: " + componentName + " already registered.");
					return null;
				}
				logger.info("Module named: " + componentName + " has been registered successfully.");
			}
		}
		return (error ? null : m);
	}

	/*-------------------------------------------------------------------------
	 * concrete module to initialize itself into the pipeline and to return
	 * values
	 *-------------------------------------------------------------------------*/
	protected abstract boolean initialize();

	/**
	 * Must not return null. createTypeAttributeArrays calls size() on the result.
	 */
	protected abstract ArrayList<String> getTypes();

	/**
	 * Called once for each name returned by getTypes. Must not return null for any of those names.
	 */
	protected abstract ArrayList<String> getAttributeNames(String typeName);

	/*-------------------------------------------------------------------------
	 * private method used to initialize the fields types and attributes 
	 *-------------------------------------------------------------------------*/
	private void createTypeAttributeArrays()
	{
		// This overwrites anything earlier set through setTypes or setAttributes. Row i of
		// attributes is filled for types[i].
		ArrayList<String> types = getTypes();
		int len = types.size();
		this.types = new String[len];
		for (int i = 0; i < len; i++)
			this.types[i] = new String(types.get(i));
		this.attributes = new String[len][];
		for (int i = 0; i < len; i++)
		{
			ArrayList<String> currentAttributes = getAttributeNames(this.types[i]);
			int numAttr = currentAttributes.size();
			this.attributes[i] = new String[numAttr];
			for (int j = 0; j < numAttr; j++)
				this.attributes[i][j] = new String(currentAttributes.get(j));
		}
	}

	/* ----------------------------------------------------------------------- */
	/* implementation of other class methods */
	/* ----------------------------------------------------------------------- */

	/*--------------------------------------- 
	 * Method to process a list of sentences 
	 *---------------------------------------*/
	public Object process(char[] inputText, ResultPool myResourcePool)
	{
		// A ProcessingException is logged and turned into null. Any other exception propagates to
		// the caller.
		Object currentResult = null;
		try
		{
			currentResult = performTask(inputText, myResourcePool);
			return currentResult;
		} catch (ProcessingException e)
		{
			logger.error("Error while runing the module: " + this.componentName);
			return null;
		}
	}

	/**
	 * A null from convertResult passes the check and becomes an empty list. Only inconsistent
	 * content yields null.
	 */
	public InputFSArrayList convert(Object currentResult, char[] inputText)
	{
		InputFSArrayList result = convertResult(currentResult, inputText);
		if (!checkOutput(result))
		{
			logger.error("Invalid output structures returned by the module: " + this.componentName);
			return null;
		}
		if (result == null) result = new InputFSArrayList();
		return result;
	}

	/**
	 * This assumes types is non-null, which holds after initialize() has registered the module.
	 * Each structure's type ID must index types, its attribute count must equal that type's count,
	 * and its start and end must be non-negative.
	 */
	private boolean checkOutput(InputFSArrayList fsList)
	{
		if (fsList == null) return true;
		int len = fsList.size();
		// If the module declared no types, maxType is 0, so any non-empty output is rejected.
		int maxType = types.length;
		for (int i = 0; i < len; i++)
		{
			InputFeatureStructure fs = fsList.get(i);
			int typeID = fs.getType();
			/* check that the typeID is consistent */
			if ((typeID < 0) || (typeID >= maxType))
				return false;

			/* check if the number of attributes is consistent */
			int numAttr = fs.getLen();
			if (numAttributesForType(typeID) != numAttr)
				return false;

			if (fs.getStart() < 0 || fs.getEnd() < 0)
				return false;
		}
		return true;
	}

	/**
	 * Called by process. Throwing ProcessingException makes process return null.
	 */
	protected abstract Object performTask(char[] inputText, ResultPool resourcePool) throws ProcessingException;

	protected abstract InputFSArrayList convertResult(Object currentResult, char[] inputText);

	/*-------------------------------------------------- 
	 * returns desired property. If property is not defined,
	 * method returns the default value
	 *--------------------------------------------------*/
	protected String getProperty(String aProperty, String aDefault)
	{
		String val = getModulesConfiguration().getProperty(aProperty);

		if (null == val)
		{
			return aDefault;
		}
		return val;
	}

	/*-------------------------------------------------- 
	 * returns desired property. If property is not defined
	 * method returns null 
	 *--------------------------------------------------*/
	protected String getProperty(String aProperty)
	{
		return getModulesConfiguration().getProperty(aProperty);
	}

	/***************************************************************************************************************
	 * method to check if the type sets of this module and the reefs grammar are
	 * consistent. Note: this method prints error message in the logger as a
	 * side effect. If a type is not defined in the grammar, all attributes of
	 * this type are intended missing.
	 * 
	 * @param types
	 *            the Types object of the reefs pipeline
	 * @return true, if the type sets are consistent; false otherwise
	 ***************************************************************************************************************/
	public boolean checkTypeConsistency(ReefsGrammarTypes types)
	{
		// Types are matched to grammar types by name, but attributes are matched by position. The
		// same names in a different order count as an error.
		int numTypes = this.getNumberTypes();
		ArrayList<String> errors = new ArrayList<String>();
		/* check for every type */
		for (int i = 0; i < numTypes; i++)
		{
			String nextType = this.getTypeName(i);
			/*
			 * by grammar construction, the type id must be defined for a name
			 */
			Integer tId = types.getTypeID(nextType);
			int typeID = (tId != null) ? tId.intValue() : ReefsGrammarTypes.UNKNOWN;
			/* check if the typeID exists */
			if (typeID == ReefsGrammarTypes.UNKNOWN)
				errors.add("Type: " + nextType + " is not defined in the grammar");
			else
			{
				/* check if the number of attributes is correct */
				int numAttributes = types.getNumberAttributesForType(typeID);
				// This assumes attributes has a non-null row for every type, as
				// createTypeAttributeArrays guarantees.
				int numAttr = attributes[i].length;
				/* consistency check */
				if (numAttributes != numAttr)
					errors.add("Number of attributes for type: " + nextType + " is inconsistent");
				else
				// check attribute names
				for (int j = 0; j < numAttr; j++)
				{
					// compareTo throws if the grammar returns null for position j.
					if (attributes[i][j].compareTo(types.getAttributeName(typeID, j)) != 0) errors.add("Attribute: " + attributes[i][j] + " for type: " + nextType + " is not defined in the grammar");
				}
			}
		}
		int numErrors = errors.size();
		for (int i = 0; i < numErrors; i++)
			loggerMessage(errors.get(i));
		// All mismatches are collected before any are logged. They are logged at info level, not
		// as errors.
		return (errors.size() <= 0);
	}

}
