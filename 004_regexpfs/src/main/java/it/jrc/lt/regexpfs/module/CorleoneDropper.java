package it.jrc.lt.regexpfs.module;

import it.jrc.lt.core.component.Configuration;
import it.jrc.lt.regexpfs.InputFSArrayList;
import it.jrc.lt.regexpfs.InputFSDArrayList;
import it.jrc.lt.regexpfs.InputFeatureStructure;
import it.jrc.lt.regexpfs.InputFeatureStructureComparatorAccordingToStartPos;
import it.jrc.lt.regexpfs.results.ResultPool;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Removes from the results of other modules the input feature structures which overlap,
 * without coinciding, with input feature structures of a given type produced by the grammar.<br><br>
 * 
 * The module is configured with instructions of the form:<br>
 * <CODE>
 * Drop.1.when=TYPE<br>
 * Drop.1.from=MODULE<br>
 * </CODE>
 * <br>
 * For every grammar result of type TYPE, the results of module MODULE which overlap with it
 * (but do not have the same start and end) are dropped by setting their type to zero.
 */
public final class CorleoneDropper extends Module
{

  /*
   * Class instance data --------------------------------------------------------------------------
   */
  private static List<Instruction> _instructions;


  /*
   * Constructors ---------------------------------------------------------------------------------
   */

  protected CorleoneDropper()
  {
  }


  /*
   * Methods --------------------------------------------------------------------------------------
   */

  /* (non-Javadoc)
   * @see it.jrc.lt.regexpfs.module.Module#initialize()
   */
  protected boolean initialize()
  {
    final Properties myProperties = getModulesConfiguration();
    Configuration myConfig = Configuration.initializeFrom(myProperties);
    if (myConfig.isNull())
    {
      loggerMessage("Could not initialize the configuration for the module [" + getComponentName() + "]");
      return false;
    }

    // _instructions is static and shared by every instance. Only the first instance to get here
    // parses its configuration, and later instances reuse that result until term() resets it.
    synchronized (Runtime.getRuntime())
    {
      if (_instructions == null)
      {
        String typefile = myProperties.getProperty("TypeFile");
        if (typefile == null)
        {
          loggerMessage("Missing property [TypeFile] in configuration file of the module [" + getComponentName() + "]");
          return false;
        }
        if (!new File(typefile).exists())
        {
          loggerMessage("property [TypeFile] in configuration file of the module ["
                        + getComponentName() + "] refers to a file [" + typefile + "] that doesn't exist");
          return false;
        }

        final Map<String, ArrayList<String>> mta = new LinkedHashMap<String, ArrayList<String>>(); 
        boolean b = CorleoneExternal.loadTypesFromFile(getComponentName(), typefile, mta);
        if (!b)
        {
          loggerMessage("Could not initialize the configuration for the module [" + getComponentName() + "]");
          return false;
        }
        
        // parse the configuration options
        List<Instruction> instructions = new ArrayList<Instruction>();
        // Drop.N keys are read from 1 upward. The first missing "when" stops parsing, so a gap in
        // the numbering hides any later instructions.
        for (int i = 1; ; i++)
        {
          String dwhen = myProperties.getProperty("Drop." + i + ".when");
          String dfrom = myProperties.getProperty("Drop." + i + ".from");

          if (dwhen == null) break;
          if (!mta.containsKey(dwhen))
          {
            loggerMessage("property [Drop." + i + ".when] in configuration file of the module ["
                          + getComponentName() + "] refers to a type [" + dwhen + "] that doesn't exist");
            return false;
          }
          
          String dtarget = dfrom;
          Instruction ins = new Instruction();
          // the type id is the position of the type in the type file
          int idx = 0;
          // The type id is the zero-based position of the type in the file. This relies on the
          // LinkedHashMap keeping the file order.
          for (String s : mta.keySet())
          {
            if (dwhen.equals(s)) break;
            idx++;
          }
          ins._whentypeid = (short)idx;
          ins._frommodulename = dtarget;

          instructions.add(ins);
        }
        if (instructions.isEmpty())
        {
          loggerMessage("the configuration for the module ["
              + getComponentName() + "] is empty, the module will do nothing");
        }
        _instructions = instructions;
      }
      return true;
    }
  }

  
  /**
   * After this call, the next initialize() reads the instructions again.
   */
  public static void term()
  {
    _instructions = null;
  }
  
  
  /**
   * This module declares no types or attributes of its own; it only changes results of other
   * modules.
   */
  protected ArrayList<String> getTypes()
  {
    return new ArrayList<String> ();
  }


  protected ArrayList<String> getAttributeNames(String type)
  {
    return new ArrayList<String> ();
  }


  protected Object performTask(char[] inputText, ResultPool resultPool)
      throws ProcessingException
  {
    /* just collect the results from other modules and pass the input to next*/
    Map<String, Object> result = new HashMap<String, Object> ();
    // A module named "$GRAMMAR" would overwrite the grammar entry in this map.
    result.put("$GRAMMAR", resultPool.getLastGrammarResult());
    for (Instruction ins : _instructions)
    {
      InputFSArrayList ifsal = resultPool.getMostRecentResultsForModule(ins._frommodulename);
      if (ifsal == null)
      {
        throw new AssertionError("CorleoneDropper instruction expects to find results for module [" + ins._frommodulename + "] but there was no result for such module");
      }
      result.put(ins._frommodulename, ifsal);
    }
    return result;
  }
  

  @SuppressWarnings("unchecked")
  protected InputFSArrayList convertResult(Object obj, char[] inputText)
  {
    /* pick all the concerned input features structures */
    if (obj==null) return null;
    // obj is the map built by performTask: the grammar results under "$GRAMMAR" and each target
    // module's list under its name.
    Map<String, Object> mobj = (Map<String, Object>)obj;
    final InputFSDArrayList ifsdal  = (InputFSDArrayList) mobj.get("$GRAMMAR");
    final InputFSArrayList ifsal = ifsdal.convertToFlatList();
    
    for(int i = 0; i<_instructions.size(); i++)
    {
      Instruction ins = _instructions.get(i); 
      /*
       *  Extract all the grammar results of the "when" type
       */
      List<InputFeatureStructure> lifs = new ArrayList<InputFeatureStructure> ();
      for(int j = 0; j<ifsal.size(); j++)
      {
        InputFeatureStructure ifs = ifsal.get(j);
        if (ins._whentypeid == ifs.getType())
        {
          lifs.add(ifs);
        }
      }
      // Results are sorted by start, then by end. The sweep below moves forward only and relies on
      // ascending start order.
      Collections.sort(lifs, new Comparator<InputFeatureStructure> ()
      {
        public int compare(InputFeatureStructure o0, InputFeatureStructure o1)
        {
          int result = o0.getStart() - o1.getStart();
          if (result == 0)
          {
            result = o0.getEnd() - o1.getEnd();      
          }
          return result;
        }
      }
      );
      
      List<Integer> ldrop = new ArrayList<Integer> ();
      InputFSArrayList ifsaldrop = (InputFSArrayList)mobj.get(ins._frommodulename);
      // k is reset for each grammar result, so every target is checked against every grammar
      // result. The scan assumes the target list is ordered by start.
      int k = 0;
      for(int j = 0; j<lifs.size(); j++)
      {
        InputFeatureStructure ifs = lifs.get(j);
        k = 0;
        for(; k<ifsaldrop.size(); k++)
        {
          InputFeatureStructure ifsdrop = ifsaldrop.get(k);
          // The overlap test is inclusive at both ends. With a grammar span [5,10], a target at
          // [10,12] is dropped, while one at [11,12] ends the scan.
          if (ifsdrop.getStart() > ifs.getEnd()) break;
          if (ifsdrop.getEnd() < ifs.getStart()) continue;
          // A target with exactly the same span as the grammar result is kept.
          if ((ifsdrop.getStart() == ifs.getStart()) && (ifsdrop.getEnd() == ifs.getEnd())) continue;
          ldrop.add(k);
        }
      }
      
      Collections.reverse(ldrop);
      // The set keeps indices in descending order and lists a repeated index only once.
      Set<Integer> lhs = new LinkedHashSet<Integer> (ldrop);
      for(Integer integer : lhs)
      {
        int d = integer;
        // delete (set type to zero or null)
        ifsaldrop.get(d).setType((short)0);
        ifsaldrop.get(d).initializeAttributes((byte)0);
      }

      // The list is sorted again after each instruction, so the next instruction's sweep sees it
      // ordered by start.
      ifsaldrop.sort(InputFeatureStructureComparatorAccordingToStartPos.getInstance());
    }
    // All changes are made in place on the other modules' lists, so this module produces no result
    // list of its own.
    return null;
  }


  /*
   * Nested classes -------------------------------------------------------------------------------
   */
  private static final class Instruction
  {
    private short _whentypeid = -1;
    private String _frommodulename;
  }
}
