package it.jrc.lt.regexpfs.results;

import it.jrc.lt.regexpfs.InputFSArrayList;
import it.jrc.lt.regexpfs.InputFSDArrayList;
import it.jrc.lt.regexpfs.module.ModulePool;

import java.util.HashMap;

/**
 * maintains information about the results of a pipeline execution
 * during a single text processing
 */
public class ResultPool
{

	/** number of phases of this pipeline execution */
	private int numberPhases = 0;

	/** current pipeline phase, 0 when pipeline processing starts */
	private int currentPhase = 0;

	/** pool of the registered modules */
	private ModulePool myModulePool;

	/** this is the data structure to maintain output reefs object annotation */
	private InputFSDArrayList[] grammarOutput = null;

	/**
	 * this is the data structure to maintain output results from various modules
	 * used by the reefs pipeline
	 */
	private HashMap<String, InputFSArrayList>[] moduleOutput = null;

	/** this is the HashMap to maintain the native results from modules */
	private HashMap<String, Object>[] moduleNativeOutput = null;

	/**
	 * used to reset the internal data structures
	 */
	public void initialize(ModulePool modulePool, int numPhases)
	{
		myModulePool = modulePool;
		numberPhases = numPhases;
		currentPhase = 0;
		grammarOutput = new InputFSDArrayList[numberPhases];
		// Generic arrays cannot be created in Java, so the raw HashMap arrays are filled with
		// typed maps in the loop below.
		moduleOutput = new HashMap[numberPhases];
		moduleNativeOutput = new HashMap[numberPhases];
		// Every phase slot gets its own empty map or list, so the put calls below never meet null
		// for a valid phase.
		for (int i = 0; i < numPhases; i++)
		{
			grammarOutput[i] = new InputFSDArrayList();
			moduleOutput[i] = new HashMap<String, InputFSArrayList>();
			moduleNativeOutput[i] = new HashMap<String, Object>();
		}
	}

	/**
	 * reset allocated memory for pool and all pipeline phases
	 * it reset the pipeline phase step to 0
	 */
	public void clearPool()
	{
		// Before initialize has been called, nothing is cleared and currentPhase keeps its value.
		if (grammarOutput == null)
		{
			return;
		}
		if (moduleOutput == null)
		{
			return;
		}
		if (moduleNativeOutput == null)
		{
			return;
		}
		for (int i = 0; i < numberPhases; i++)
		{
			// Only grammar slots are null-checked, because addGrammarApplicationResult may store
			// null there. The module maps are always non-null.
			if (grammarOutput[i] != null)
			{
				grammarOutput[i].clear();
			}
			moduleOutput[i].clear();
			moduleNativeOutput[i].clear();
		}
		currentPhase = 0;
	}

	/**
	 * private constructor, use getInstance()
	 */
	private ResultPool()
	{
	}

	/**
	 * creates a new result pool
	 */
	static public ResultPool getInstance()
	{
		return new ResultPool();
	}

	/**
	 * @return the grammar Analysis results of processing
	 */
	public InputFSDArrayList[] getGrammarResults()
	{
		return grammarOutput;
	}

	/**
	 * @return the module analysis results of processing (including external
	 *         allocated memory in the module structure)
	 *         
	 * it returns an Array of size numberPhases
	 */
	public HashMap<String, InputFSArrayList>[] getModuleResults()
	{
		return moduleOutput;
	}

	/**
	 * @return the module native results of processing
	 */
	public HashMap<String, Object>[] getModulesNativeResults()
	{
		return moduleNativeOutput;
	}

	/**
	 * 
	 * @return the number of Phase this Resource Pool maintains
	 */
	public int getNumberPhases()
	{
		return numberPhases;
	}
	/**
	 * return the Inputs of the index-th annotation as found by the Reefs-Pipeline 
	 * @param index the index of the grammar analysis results
	 * @return returns the annotations for the index-th analysis step
	 */
	public InputFSDArrayList getGrammarResult(int index)
	{
		if (index < 0 || index >= numberPhases)
		{
			return null;
		}
		return grammarOutput[index];
	}

	/**
	 * return the results of the index-th module in the RGP with name moduleName
	 * 
	 * @param moduleName the module name used in the RGP to retrieve the result
	 * @param index the position index of the module in the RGP
	 * @return the annotations returned by the module
	 */
	public InputFSArrayList getModuleResult(String moduleName, int index)
	{
		if (index < 0 || index >= numberPhases)
		{
			return null;
		}
		HashMap<String, InputFSArrayList> lookIn = moduleOutput[index];
		if (lookIn == null)
		{
			return null;
		}
		return lookIn.get(moduleName);
	}

	/**
	 * return the native results of the index-th module in the Reefs Pipeline with name moduleName
	 * 
	 * @param moduleName the module name used in the module pipeline to retrieve the result
	 * @param index the position index of the module in the Reefs Pipeline starting 0=<index<numberPhases
	 * @return the native annotations returned by the module
	 */
	public Object getModulesNativeResult(String moduleName, int index)
	{
		if (index < 0 || index >= numberPhases)
		{
			return null;
		}
		HashMap<String, Object> lookIn = moduleNativeOutput[index];
		if (lookIn == null)
		{
			return null;
		}
		return lookIn.get(moduleName);
	}

	/**
	 * returns the source annotations results of the current phase of the Reefs Pipeline
	 * 
	 * @return the annotations processed by the last phase of the Reefs Pipeline
	 */
	public InputFSDArrayList getLastGrammarResult()
	{
		if (currentPhase < 0 || currentPhase >= numberPhases)
		{
			return null;
		}
		return grammarOutput[currentPhase];
	}

	/**
	 * return the result annotations of the current phase of the Reefs Pipeline
	 * <br> 
	 * for modules with the given module name.
	 * 
	 * @param moduleName the moduleName the module use in the reefs pipeline
	 * @return the unified module results of the last phase
	 */
	public InputFSArrayList getCurrentResultsForModule(String moduleName)
	{
		if (currentPhase < 0 || currentPhase >= numberPhases)
		{
			return null;
		}
		HashMap<String, InputFSArrayList> lookIn = moduleOutput[currentPhase];
		return (lookIn != null) ? lookIn.get(moduleName) : null;
	}

	/**
	 * return the native result annotations of the current phase of the Reefs Pipeline <br> 
	 * for modules with the given module name :
	 * 
	 * @param moduleName the moduleName the module use in the reefs pipeline
	 * @return the native module results of the last phase
	 */
	public Object getCurrentNativeResultsForModule(String moduleName)
	{
		if (currentPhase < 0 || currentPhase >= numberPhases)
		{
			return null;
		}
		HashMap<String, Object> lookIn = moduleNativeOutput[currentPhase];
		return (lookIn != null) ? lookIn.get(moduleName) : null;
	}

	/**
	 * return the most recent annotation result form a specifies module (identified by the moduleName);
	 * the method tries to retrieve the last annotation result of all the phases beginning with the current phase;
	 * if the annotations have not been found for the current phases, the pool searches all previous phases; 
	 * if the annotation results have not been found for all phases, it returns null
	 * 
	 * @param moduleName the moduleName the module use in the reefs pipeline
	 * @return the most recent unified module results from the current or in the previous phases
	 */
	public InputFSArrayList getMostRecentResultsForModule(String moduleName)
	{
		if (currentPhase < 0 || currentPhase >= numberPhases)
		{
			return null;
		}
		// Searches backward from the current phase to phase 0. For example, with currentPhase 2,
		// phases 2, 1 and 0 are tried, and a stored null is skipped as if absent.
		for (int phase = currentPhase; phase >= 0; phase--)
		{
			HashMap<String, InputFSArrayList> lookIn = moduleOutput[phase];
			if (lookIn == null)
			{
				continue;
			}
			InputFSArrayList result = lookIn.get(moduleName);
			if (result != null)
			{
				return result;
			}
		}
		return null;
	}

	/**
	 * return the most recent annotation native result form a specifies module (identified by the moduleName);
	 * the method tries to retrieve the last annotation native result of all the phases beginning with the current phase;
	 * if the annotations have not been found for the current phases, the pool searches all previous phases; 
	 * if the annotation results have not been found for all phases, it returns null
	 *  
	 * @param moduleName the moduleName the module use in the Reefs Pipeline
	 * @return the most recent module native results from the current or in the previous phases
	 */
	public Object getMostRecentNativeResultsForModule(String moduleName)
	{
		if (currentPhase < 0 || currentPhase >= numberPhases)
		{
			return null;
		}
		for (int phase = currentPhase; phase >= 0; phase--)
		{
			HashMap<String, Object> lookIn = moduleNativeOutput[phase];
			if (lookIn == null)
			{
				continue;
			}
			Object result = lookIn.get(moduleName);
			if (result != null)
			{
				return result;
			}
		}
		return null;
	}

	/**
	 * add the grammar processing result of the Reefs Pipeline step and set the current Phase to the parameter phase
	 * 
	 * @param grammarResult the result of the grammar processing step
	 * @param phase the phase of the grammar processing step
	 * @return if the the grammar processing result has been processed successful in the ResultPool
	 */
	public boolean addGrammarApplicationResult(
			InputFSDArrayList grammarResult, int phase)
	{
		if (phase < 0 || phase >= numberPhases)
		{
			return false;
		}
		// A null result is accepted and stored. The current phase moves to this phase even if it
		// goes backward.
		grammarOutput[phase] = grammarResult;
		if (phase != currentPhase)
			currentPhase = phase;
		return true;
	}

	/**
	 * add the a processing result annotations of a module to the Reefs Pipeline step
	 * and set the current Phase to the parameter phase
	 * 
	 * @param moduleName the name of the module to identify uniquely the module in the pipeline
	 * @param moduleResult the result of the module processing step (in the unified JAVA object representation)
	 * @param phase the phase of the Reefs Pipeline processing step where the result belongs to
	 * @return if the the module processing result has been processed successful in the ResultPool
	 */
	public boolean addModuleResult(String moduleName,
			InputFSArrayList moduleResult, int phase)
	{
		if (phase < 0 || phase >= numberPhases)
		{
			return false;
		}
		// Only names registered in the module pool passed to initialize are stored. Results from
		// unknown names are rejected, not kept.
		if (!myModulePool.isRegistered(moduleName))
		{
			return false;
		}
		moduleOutput[phase].put(moduleName, moduleResult);
		// Adding a result for a phase makes it the current phase. Later lookups for the "current"
		// or "most recent" result then start from here.
		if (phase != currentPhase)
			currentPhase = phase;
		return true;
	}

	/**
	 * method to maintain the native results of a module processing step of the Reefs Pipeline
	 * 
	 * @param moduleName the name of the module; the name must be unique and defined in the Module Pool
	 * @param moduleResult a native module Result object
	 * @param phase the phase of the Reefs Pipeline processing step where the result belongs to
	 * @return whether the native result has been successfully added to the resPool
	 */
	public boolean addModuleNativeResult(String moduleName,
			Object moduleResult, int phase)
	{
		if (phase < 0 || phase >= numberPhases)
		{
			return false;
		}
		if (!myModulePool.isRegistered(moduleName))
		{
			return false;
		}
		// Uses the same name check and phase move as addModuleResult. A native result and a
		// unified result are stored separately under the same name.
		moduleNativeOutput[phase].put(moduleName, moduleResult);
		if (phase != currentPhase)
			currentPhase = phase;
		return true;
	}
}
