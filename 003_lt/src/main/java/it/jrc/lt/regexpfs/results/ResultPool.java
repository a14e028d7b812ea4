package it.jrc.lt.regexpfs.results;

import it.jrc.lt.regexpfs.InputFSArrayList;
import it.jrc.lt.regexpfs.InputFSDArrayList;
import it.jrc.lt.regexpfs.module.ModulePool;

import java.util.HashMap;

/**
 * A ResultPool collects all results coming from modules, both native results
 * and results returned in InputFS format.
 * <p>
 * The ResultPool keeps all results separate according to the Phase they come
 * from.
 * <p>
 */
public class ResultPool {

  // the number of phases to keep track of
  private int numberPhases = 0;

  // the current phase
  private int currentPhase = 0;

  // a reference to the ModulePool
  private ModulePool myModulePool;

  // The InputFS results from the grammar, as returned from the applications
  // in that phase
  private InputFSDArrayList[] grammarOutput = null;

  // the InputFS results for each module in each phase
  private HashMap<String, InputFSArrayList>[] moduleOutput = null;

  // for native results (from a module, or that should be included in the
  // results directly without having to be InputFS objects...)
  private HashMap<String, Object>[] moduleNativeOutput = null;

  /**
   * Must run before any add or get call; until then the arrays are null and numberPhases is 0, so
   * every phase index is out of range and getters return null. Calling it again discards all
   * earlier results.
   */
  public void initialize(ModulePool modulePool, int numPhases) {
    myModulePool = modulePool;
    numberPhases = numPhases;
    currentPhase = 0;
    grammarOutput = new InputFSDArrayList[numberPhases];
    moduleOutput = new HashMap[numberPhases];
    moduleNativeOutput = new HashMap[numberPhases];
    for (int i = 0; i < numPhases; i++) {
      grammarOutput[i] = new InputFSDArrayList();
      moduleOutput[i] = new HashMap<String, InputFSArrayList>();
      moduleNativeOutput[i] = new HashMap<String, Object>();
    }
  }

  /**
   * Empties every phase but keeps the phase count and module pool, so the pool can be reused
   * without calling initialize again. It does nothing if initialize has not yet run.
   */
  public void clearPool() {
    if (grammarOutput == null) {
      return;
    }
    if (moduleOutput == null) {
      return;
    }
    if (moduleNativeOutput == null) {
      return;
    }
    for (int i = 0; i < numberPhases; i++) {
      if (grammarOutput[i] != null) {
        grammarOutput[i].clear();
      }
      moduleOutput[i].clear();
      moduleNativeOutput[i].clear();
    }
    currentPhase = 0;
  }

  /**
   * The constructor is private because the only way to get a ResultPool is
   * through its getInstance() method.
   * 
   */
  private ResultPool() {
  }

  /**
   * Returns a new ResultPool.
   * 
   * @return a new ResultPool instance.
   */
  public static ResultPool getInstance() {
    // Each call builds a separate pool, so nothing is shared between callers.
    return new ResultPool();
  }

  /*
   * The following methods are just getter methods to retrieve the result
   * objects...
   */
  public InputFSDArrayList[] getGrammarResults() {
    // These getters return the live internal arrays, not copies; changes made through them alter
    // this pool.
    return grammarOutput;
  }

  public HashMap<String, InputFSArrayList>[] getModuleResults() {
    return moduleOutput;
  }

  public HashMap<String, Object>[] getModulesNativeResults() {
    return moduleNativeOutput;
  }

  public int getNumberPhases() {
    return numberPhases;
  }

  /**
   * An out-of-range phase gives null rather than an exception, the same as a phase with no result.
   */
  public InputFSDArrayList getGrammarResult(int index) {
    if (index < 0 || index >= numberPhases) {
      return null;
    }
    return grammarOutput[index];
  }

  public InputFSArrayList getModuleResult(String moduleName, int index) {
    if (index < 0 || index >= numberPhases) {
      return null;
    }
    HashMap<String, InputFSArrayList> lookIn = moduleOutput[index];
    if (lookIn == null) {
      return null;
    }
    return lookIn.get(moduleName);
  }

  public Object getModulesNativeResult(String moduleName, int index) {
    if (index < 0 || index >= numberPhases) {
      return null;
    }
    HashMap<String, Object> lookIn = moduleNativeOutput[index];
    if (lookIn == null) {
      return null;
    }
    return lookIn.get(moduleName);
  }

  public InputFSDArrayList getLastGrammarResult() {
    if (currentPhase < 0 || currentPhase >= numberPhases) {
      return null;
    }
    return grammarOutput[currentPhase];
  }

  public InputFSArrayList getCurrentResultsForModule(String moduleName) {
    if (currentPhase < 0 || currentPhase >= numberPhases) {
      return null;
    }
    HashMap<String, InputFSArrayList> lookIn = moduleOutput[currentPhase];
    return lookIn != null ? lookIn.get(moduleName) : null;
  }

  public Object getCurrentNativeResultsForModule(String moduleName) {
    if (currentPhase < 0 || currentPhase >= numberPhases) {
      return null;
    }
    HashMap<String, Object> lookIn = moduleNativeOutput[currentPhase];
    return lookIn != null ? lookIn.get(moduleName) : null;
  }

  /**
   * We may be interested in, for example, a Module that is only applied during
   * the first phase... In order to locate such a module, a linear search from
   * the current phase down to the first phase has to be made...
   */
  public InputFSArrayList getMostRecentResultsForModule(String moduleName) {
    if (currentPhase < 0 || currentPhase >= numberPhases) {
      return null;
    }
    // Searches from currentPhase down to phase 0 and returns the first non-null entry; phases
    // after currentPhase are never searched. With currentPhase 2 and results only in phase 0,
    // phase 0's list is returned.
    for (int i = currentPhase; i >= 0; i--) {
      HashMap<String, InputFSArrayList> lookIn = moduleOutput[i];
      if (lookIn == null) {
        continue;
      }
      InputFSArrayList result = lookIn.get(moduleName);
      if (result != null) {
        return result;
      }
    }
    return null;
  }

  public Object getMostRecentNativeResultsForModule(String moduleName) {
    if (currentPhase < 0 || currentPhase >= numberPhases) {
      return null;
    }
    for (int i = currentPhase; i >= 0; i--) {
      HashMap<String, Object> lookIn = moduleNativeOutput[i];
      if (lookIn == null) {
        continue;
      }
      Object result = lookIn.get(moduleName);
      // A module stored with a null value counts as absent, so the search continues into earlier
      // phases.
      if (result != null) {
        return result;
      }
    }
    return null;
  }

  /*
   * These methods are used by the applications during processing to update the
   * internal state of this ResultPool with the results produced by either
   * modules or grammar rules...
   */
  public boolean addGrammarApplicationResult(InputFSDArrayList gr, int phase) {
    if (phase < 0 || phase >= numberPhases) {
      return false;
    }
    // Replaces, not appends: a second grammar result for the same phase overwrites the first.
    // Passing null leaves that phase empty, which clearPool tolerates.
    grammarOutput[phase] = gr;
    // Any successful add moves currentPhase to that phase, even backwards, so the "current" and
    // "most recent" lookups follow whichever phase was written last.
    if (phase != currentPhase) {
      currentPhase = phase;
    }
    return true;
  }

  public boolean addModuleResult(String moduleName,
				 InputFSArrayList moduleResult, int phase) {
    if (phase < 0 || phase >= numberPhases) {
      return false;
    }
    // Results for modules the ModulePool does not know are rejected with false. This dereferences
    // myModulePool, so initialize must have been given a non-null pool.
    if (!myModulePool.isRegistered(moduleName)) {
      return false;
    }
    // Only one result per module per phase is kept; a later put for the same name replaces the
    // earlier one.
    moduleOutput[phase].put(moduleName, moduleResult);
    if (phase != currentPhase) {
      currentPhase = phase;
    }
    return true;
  }

  public boolean addModuleNativeResult(String moduleName,
				       Object moduleResult, int phase) {
    if (phase < 0 || phase >= numberPhases) {
      return false;
    }
    if (!myModulePool.isRegistered(moduleName)) {
      return false;
    }
    moduleNativeOutput[phase].put(moduleName, moduleResult);
    if (phase != currentPhase) {
      currentPhase = phase;
    }
    return true;
  }

}
