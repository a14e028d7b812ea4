/*
 * After a grammar run, neutralizes items in other modules' results that partly overlap spans the
 * grammar matched with a chosen type. initialize reads a type file through CorleoneExternal and
 * the numbered Drop.N.when / Drop.N.from properties into a static instruction list shared by every
 * instance. term clears that list so the next initialize rebuilds it. performTask collects the
 * last grammar result and the latest result of each named module into a map. convertResult then
 * edits those module lists in place.
 */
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

public final class CorleoneDropper extends Module {

	/**
	 * One rule: grammar structures whose type id is _whentypeid cause overlapping items in module
	 * _frommodulename's latest result to be dropped.
	 */
	private static final class Instruction {
		private short		_whentypeid		= -1;
		private String	_frommodulename;
	}

	/**
	 * Static and shared by all instances; null until the first successful initialize and again
	 * after term.
	 */
	private static List<Instruction>	_instructions;

	protected CorleoneDropper() {
	}

	@Override
	protected boolean initialize() {
		Properties myProperties = getModulesConfiguration();
		Configuration myConfig = Configuration.initializeFrom(myProperties);
		if (myConfig.isNull()) {
			loggerMessage("Could not initialize the configuration for the module [" + getComponentName() + "]");
			return false;
		}
		// Locks on the single Runtime object so concurrent initializations build the list only
		// once; later calls return true at once without re-reading their own properties.
		synchronized (Runtime.getRuntime()) {
			if (_instructions != null) return true;
			String typefile = myProperties.getProperty("TypeFile");
			if (typefile == null) {
				loggerMessage("Missing property [TypeFile] in configuration file of the module [" + getComponentName() + "]");
				return false;
			}
			if (!(new File(typefile)).exists()) {
				loggerMessage("property [TypeFile] in configuration file of the module [" + getComponentName() + "] refers to a file [" + typefile + "] that doesn't exist");
				return false;
			}
			Map<String, ArrayList<String>> mta = new LinkedHashMap<String, ArrayList<String>>();
			boolean b = CorleoneExternal.loadTypesFromFile(getComponentName(), typefile, mta);
			if (!b) {
				loggerMessage("Could not initialize the configuration for the module [" + getComponentName() + "]");
				return false;
			}
			List<Instruction> instructions = new ArrayList<Instruction>();
			// Reads Drop.1, Drop.2, and so on until the first missing .when; with only Drop.1 and
			// Drop.3 defined, Drop.3 is never read.
			for (int i = 1; true; i++) {
				String dwhen = myProperties.getProperty("Drop." + i + ".when");
				String dfrom = myProperties.getProperty("Drop." + i + ".from");
				if (dwhen == null) break;
				if (!mta.containsKey(dwhen)) {
					loggerMessage("property [Drop." + i + ".when] in configuration file of the module [" + getComponentName() + "] refers to a type [" + dwhen + "] that doesn't exist");
					return false;
				}
				String dtarget = dfrom;
				Instruction ins = new Instruction();
				// the type id is the position of the type in the loaded type file
				int idx = 0;
				// Positions follow the LinkedHashMap insertion order; with types A, B, C and when
				// = C, the id is 2.
				for (String s : mta.keySet()) {
					if (dwhen.equals(s)) {
						break;
					}
					idx++;
				}
				ins._whentypeid = (short) idx;
				ins._frommodulename = dtarget;
				instructions.add(ins);
			}
			// An empty rule list is still accepted and only logged.
			if (instructions.isEmpty()) {
				loggerMessage("the configuration for the module [" + getComponentName() + "] is empty, the module will do nothing");
			}
			_instructions = instructions;
		}
		return true;
	}

	public static void term() {
		_instructions = null;
	}

	@Override
	protected ArrayList<String> getTypes() {
		// The module declares no types or attributes of its own.
		return new ArrayList<String>();
	}

	@Override
	protected ArrayList<String> getAttributeNames(String type) {
		return new ArrayList<String>();
	}

	@Override
	protected Object performTask(char[] inputText, ResultPool resultPool) throws ProcessingException {
		Map<String, Object> result = new HashMap<String, Object>();
		// The key "$GRAMMAR" holds the grammar result, and every other key is a module name.
		result.put("$GRAMMAR", resultPool.getLastGrammarResult());
		for (Instruction ins : _instructions) {
			InputFSArrayList ifsal = resultPool.getMostRecentResultsForModule(ins._frommodulename);
			if (ifsal == null) {
				// Each module named by a rule must already have results in the pool; otherwise an
				// AssertionError stops processing.
				throw new AssertionError("CorleoneDropper instruction expects to find results for module [" + ins._frommodulename + "] but there was no result for such module");
			}
			result.put(ins._frommodulename, ifsal);
		}
		return result;
	}

	@Override
	protected InputFSArrayList convertResult(Object obj, char[] inputText) {
		if (obj == null) return null;
		Map<String, Object> mobj = (Map<String, Object>) obj;
		InputFSDArrayList ifsdal = (InputFSDArrayList) mobj.get("$GRAMMAR");
		// Flattening lets matches at any nesting depth of the grammar result be compared.
		InputFSArrayList ifsal = ifsdal.convertToFlatList();
		for (int i = 0; i < _instructions.size(); i++) {
			Instruction ins = _instructions.get(i);
			List<InputFeatureStructure> lifs = new ArrayList<InputFeatureStructure>();
			for (int j = 0; j < ifsal.size(); j++) {
				InputFeatureStructure ifs = ifsal.get(j);
				if (ins._whentypeid == ifs.getType()) {
					lifs.add(ifs);
				}
			}
			// Orders the matches by start, then by end.
			Collections.sort(lifs, new Comparator<InputFeatureStructure>() {
				@Override
				public int compare(InputFeatureStructure o0, InputFeatureStructure o1) {
					int result = o0.getStart() - o1.getStart();
					if (result == 0) {
						result = o0.getEnd() - o1.getEnd();
					}
					return result;
				}
			});
			List<Integer> ldrop = new ArrayList<Integer>();
			InputFSArrayList ifsaldrop = (InputFSArrayList) mobj.get(ins._frommodulename);
			// collect the items that overlap a matched span without covering exactly the same span
			for (int j = 0; j < lifs.size(); j++) {
				InputFeatureStructure ifs = lifs.get(j);
				// Every item is checked against every match, relying on the items being ordered
				// by start. Ends are inclusive: for a match [3,7], an item [5,9] is marked, [3,7]
				// is kept, and [8,9] ends the inner loop.
				for (int k = 0; k < ifsaldrop.size(); k++) {
					InputFeatureStructure ifsdrop = ifsaldrop.get(k);
					if (ifsdrop.getStart() > ifs.getEnd()) {
						break;
					}
					if (ifsdrop.getEnd() >= ifs.getStart() && (ifsdrop.getStart() != ifs.getStart() || ifsdrop.getEnd() != ifs.getEnd())) {
						ldrop.add(k);
					}
				}
			}
			Collections.reverse(ldrop);
			// An item overlapping several matches is collected once per match; the set keeps each
			// index only once.
			Set<Integer> lhs = new LinkedHashSet<Integer>(ldrop);
			for (int d : lhs) {
				// Dropped items stay in the list, so its size and indices are unchanged; they only
				// lose their type (set to 0) and all attributes.
				ifsaldrop.get(d).setType((short) 0);
				ifsaldrop.get(d).initializeAttributes((byte) 0);
			}
			// Re-sorts by start so the next rule's early break still relies on start order.
			ifsaldrop.sort(InputFeatureStructureComparatorAccordingToStartPos.getInstance());
		}
		// All changes are made in the other modules' lists, so no new list is returned.
		return null;
	}

}
