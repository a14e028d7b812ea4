/*
 * Runs a cascade of grammar phases over a text and returns the structures the last phase produces.
 * launch reads the configuration and loads the grammar cascade and the modules listed in .cfg
 * files. It then checks that each module's types exist in the cascade and builds per-phase module
 * and type-conversion tables. For each text, every phase runs its modules, maps their structures
 * to cascade type IDs and stores them in the shared ResultPool. It then merges them with earlier
 * results into disjunctions ordered by start, and applies the phase grammar: a filtering automaton
 * finds matches, rule automata replay them to bind labels and variables, and output structures are
 * built and filtered by priority.
 */
package it.jrc.lt.regexpfs;

import it.jrc.lt.regexpfs.booleanOperator.BooleanOperatorCall;
import it.jrc.lt.regexpfs.funop.FunctionalOperatorCall;
import it.jrc.lt.regexpfs.module.Module;
import it.jrc.lt.regexpfs.module.ModulePool;
import it.jrc.lt.regexpfs.module.NoSuchModuleException;
import it.jrc.lt.regexpfs.results.ResultPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import selritor.fs.letterfs.fsa.DictionaryLetterFSA;
import selritor.fs.letterfs.fsa.DictionaryLetterFSAStatesArrayList;
import selritor.fs.letterfs.fsa.DictionaryLetterFSATraversing;
import selritor.util.arraylist.IntArrayList;
import selritor.util.arraylist.StringArrayList;
import selritor.util.functions.Bit;
import selritor.util.functions.Files;

/**
 * This class has several roles. It loads a cascaded grammar and a set of
 * modules and then launch them. Moreover, it consistency checking to make sure
 * that grammars can be applied on the results computed via modules. After this
 * preliminary step, it applies the cascaded grammar to an input text.
 */

public final class GrammarInterpreter {

	/**
	 * If the variable is set to true, a debugging modus is used and, as a
	 * result, on the application time the interpreter prints to standard output
	 * the final result of applying the cascaded grammar.
	 */
	private boolean debugModusOn;
	/**
	 * Prints each phase's input stream and result, but only when debugModusOn is also set, because
	 * apply tests both flags.
	 */
	private boolean debugAllGrammars;
	/**
	 * Together with debugModusOn, prints per-rule application counts after each phase's grammar
	 * run.
	 */
	private boolean debugRuleStatistics;
	/**
	 * Makes applyToFilesDebug analyse each non-empty line of a file as its own text instead of the
	 * whole file.
	 */
	private boolean splitFilesToLines;
	/**
	 * Wall-clock milliseconds taken around output extraction in findMatchAtPosition; their
	 * difference is added to extraFinal.
	 */
	long extraStart;
	long extraEnd;
	/**
	 * Milliseconds spent on output extraction in the current phase; apply resets it before
	 * runInterpreter and adds it to output_time for that phase.
	 */
	double extraFinal;
	/**
	 * Milliseconds spent in apply since a debug entry point last reset it to zero.
	 */
	double total;
	/**
	 * Per-phase milliseconds added by apply. applyToFilesDebug and applyToTextDebug allocate these
	 * arrays with numberOfPhases slots, and that must happen before apply runs.
	 */
	double[] module_time;
	double[] grammar_time;
	double[] output_time;

	private static final int UNDEFINED_POSITION = -1;

	/**
	 * A special type defined to store structures which should be omitted.
	 */

	private static final String EMPTY_TYPE = "empty";

	/**
	 * ID of the type stored in EMPTY_TYPE.
	 */
	private int EMPTY_TYPE_CODE;

	/**
	 * Shared log4j logger behind the static logging helpers at the end of the class.
	 */
	protected static Logger logger = Logger.getLogger(GrammarInterpreter.class);

	/**
	 * Cascaded grammar to be interpreted.
	 */
	private ReefsCascade cascade;

	/**
	 * Types of the cascade.
	 */
	private ReefsGrammarTypes types;

	/**
	 * Number of grammar phases.
	 */

	private int numberOfPhases;

	/**
	 * Launched modules.
	 */

	private ModulePool mPool;

	/**
	 * Modules used by the grammar.
	 */
	private Module[][] modules;

	/**
	 * A matrix used for types conversion created during consistency check.
	 */
	private short[][][] typeConvert;

	/**
	 * A pool of available functional operators.
	 */
	private FunctionalOperatorCall funOpPool;

	/**
	 * A pool of available boolean operators.
	 */
	private BooleanOperatorCall boolOpPool;

	/**
	 * init() first clears every field, so the pool singletons must be fetched after it.
	 * EMPTY_TYPE_CODE holds UNKNOWN until initialize looks up the real "empty" type in the loaded
	 * cascade.
	 */
	public GrammarInterpreter() {
		init();
		mPool = ModulePool.getInstance();
		funOpPool = FunctionalOperatorCall.getInstance();
		boolOpPool = BooleanOperatorCall.getInstance();
		debugModusOn = false;
		debugAllGrammars = false;
		debugRuleStatistics = false;
		splitFilesToLines = false;
		EMPTY_TYPE_CODE = ReefsGrammarTypes.UNKNOWN;
	}

	/**
	 * Puts the cascade, the tables, the pools and the flags into an unloaded state; the timing
	 * arrays and EMPTY_TYPE_CODE are not touched here.
	 */
	private void init() {
		cascade = null;
		types = null;
		mPool = null;
		modules = null;
		typeConvert = null;
		numberOfPhases = 0;
		funOpPool = null;
		boolOpPool = null;
		debugModusOn = false;
		debugAllGrammars = false;
		debugRuleStatistics = false;
		splitFilesToLines = false;
	}

	/**
	 * Loads a Java properties file. Any IOException is logged and yields null, which initialize
	 * treats as a failed launch.
	 */
	public Properties readProperties(String fileName) {

		Properties confProperties = new Properties();

		try {
			FileInputStream FIS = new FileInputStream(fileName);
			confProperties.load(FIS);
			FIS.close();
			return confProperties;
		} catch (IOException e) {

			loggerMessage("IO ERROR while reading property file " + fileName);
			return null;
		}

	}

	/**
	 * Type IDs are list positions, so entry i is the name of type i. This and the other type
	 * getters need types, which exists only after launch has loaded the cascade.
	 */
	public StringArrayList getTypeNames() {
		StringArrayList result = new StringArrayList();
		int len = types.getNumberTypes();
		for (int i = 0; i < len; i++)
			result.add(types.getTypeName(i));
		return result;
	}

	public int getNumberTypes() {
		return types.getNumberTypes();
	}

	public String getTypeName(int type) {
		return types.getTypeName(type);
	}

	public int getTypeID(String name) {
		return types.getTypeID(name).intValue();
	}

	public int getNumberAttributesForType(int type) {
		return types.getNumberAttributesForType(type);
	}

	public String getAttributeName(int type, int which) {
		return types.getAttributeName(type, which);
	}

	/**
	 * Maps each attribute name of the type to its index. If two attributes share a name, the later
	 * index wins because HashMap.put replaces the earlier entry.
	 */
	public HashMap<String, Integer> getAttributesForType(int typeID) {
		HashMap<String, Integer> retVal = new HashMap<String, Integer>();

		int attributeCount = types.getNumberAttributesForType(typeID);
		for (int i = 0; i < attributeCount; i++)
			retVal.put(types.getAttributeName(typeID, i), i);

		return retVal;
	}

	/**
	 * Applies the cascade to each file and, when outputDir is given, writes tab-separated results
	 * to a file named after the input. The timing arrays are reallocated first because apply adds
	 * to them. At the end, per-phase times are printed as seconds averaged over the number of
	 * files.
	 */
	public void applyToFilesDebug(ArrayList<File> inputFiles, String characterSet, File outputDir) {

		module_time = new double[numberOfPhases];
		grammar_time = new double[numberOfPhases];
		output_time = new double[numberOfPhases];

		total = 0.;

		final int numDocs = inputFiles.size();

		long time = 0;

		System.out.println(SystemEnv.LINE_SEPARATOR);

		for (int i = 0; i < numDocs; i++) {
			File f = inputFiles.get(i);
			// Progress is printed before files 0, 100, 200 and so on.
			if (i % 100 == 0)
				System.out.println("Number of processed files: " + i);
			if (debugModusOn) {
				time = System.currentTimeMillis();
				System.out.println("FILE: --------> " + f.getAbsolutePath());
				System.out.println(SystemEnv.LINE_SEPARATOR);
			}

			// In line mode each non-empty line is analysed separately and results are only printed
			// in debug mode; outputDir is not used and no result file is written.
			if (splitFilesToLines) {
				String Input[];
				try {
					Input = Files.FileToStringArray(f.getAbsolutePath(), characterSet);
				} catch (Exception e) {
					Input = null;
					loggerMessage("problems while reading/accessing file: " + f.getAbsolutePath());
				}
				// A file that could not be read yields zero lines and so contributes nothing.
				int numLines = Input != null ? Input.length : 0;
				for (int j = 0; j < numLines; j++) {
					if (Input[j].length() > 0) {
						if (this.debugModusOn) {
							System.out.println();
							System.out.println("LINE[" + j + "]: " + Input[j]);
							System.out.println("-----------------------------------------------------");
						}
						InputFSDArrayList res = apply(Input[j].toCharArray());
						if (this.debugModusOn) {
							System.out.println("Final result of applying the grammar cascade:");
							System.out.println("-----------------------------------------------------");
							System.out.println(resultsToString(res, Input[j]));

						}
					}
				}
			} else {
				String Input;
				try {
					Input = Files.FileToString(f.getAbsolutePath(), characterSet);
				} catch (Exception e) {
					Input = null;
					loggerMessage("Problems while reading/accessing file: " + f.getAbsolutePath());
				}

				InputFSDArrayList res = null;

				try {
					// Any exception during analysis is logged and leaves res null, so nothing is
					// printed or written for that file.
					res = apply(Input.toCharArray());
				} catch (Exception e) {
					loggerMessage("Problems while analysing file: " + f.getAbsolutePath());
				}

				if (res != null)
					if (this.debugModusOn) {
						System.out.println("Final result of applying the grammar cascade:");
						System.out.println("----------------------------------------------------");
						System.out.println(resultsToString(res, Input));
						System.out.println("Num matches: " + res.size());

					}
				if (res != null) {
					if (outputDir != null) {

						// For example, input a.txt with output directory /out gives
						// /out/a.txt-result.txt on a system whose separator is '/'.
						String outputFileName = outputDir.getAbsolutePath() + File.separator + f.getName()
								+ "-result.txt";

						try {
							if (this.debugModusOn)
								System.out.println("Writing to file: " + outputFileName);
							Files.StringBufferToFile(outputFileName, resultsToTabSeparatedAttributeValuePairs(res, Input),
									characterSet);
						} catch (Exception e) {
							loggerMessage("Problems while writing to file: " + outputFileName);
						}
					}
				}

			}
			if (debugModusOn) {

				long timeEnd = System.currentTimeMillis();
				// Elapsed milliseconds for this file, converted to seconds.
				double finalTime = (timeEnd - time) / 1000.0f;

				System.out.println("Processing time: " + finalTime);
			}
		}

		System.out.println("Number documents: " + numDocs);
		for (int i = 0; i < numberOfPhases; i++) {
			// Times are accumulated in milliseconds, so dividing by 1000 and by numDocs prints the
			// mean seconds per document.
			System.out.println("Modules : " + i + " : " + module_time[i] / 1000. / (double) numDocs);
			System.out.println("Grammar : " + i + " : " + grammar_time[i] / 1000. / (double) numDocs);
			System.out.println("Output : " + i + " : " + output_time[i] / 1000. / (double) numDocs);
		}
		System.out.println("Total: " + total / 1000. / (double) numDocs);

	}

	/**
	 * Runs the cascade once on a single text with timing enabled. It prints the final result in
	 * debug mode and the per-phase seconds, then returns the last phase's result.
	 */
	public InputFSDArrayList applyToTextDebug(char[] text) {

		module_time = new double[numberOfPhases];
		grammar_time = new double[numberOfPhases];
		output_time = new double[numberOfPhases];

		total = 0.;

		InputFSDArrayList result;
		System.out.println(SystemEnv.LINE_SEPARATOR);
		result = apply(text);

		if (result != null)
			if (this.debugModusOn) {
				System.out.println("Final result of applying the grammar cascade:");
				System.out.println("----------------------------------------------------");
				System.out.println(resultsToString(result, new String(text)));
				System.out.println("Num matches: " + result.size());

			}
		System.out.println("Total: " + total / 1000.);
		for (int i = 0; i < numberOfPhases; i++) {
			System.out.println("Modules : " + i + " : " + module_time[i] / 1000.);
			System.out.println("Grammar : " + i + " : " + grammar_time[i] / 1000.);
			System.out.println("Output : " + i + " : " + output_time[i] / 1000.);
		}

		return result;
	}

	/**
	 * Follows one input structure through the filtering automaton and returns the reached state,
	 * or null if any step has no transition. The encoding is '*', then the char equal to the type
	 * ID, then for each attribute either the value's ID path or '#', followed by ':'. For example,
	 * type 7 with attribute values "x" and null takes '*', (char) 7, then the ID of "\"x\"" or
	 * '#', then ':', then the ID of "\"\"" or '#', then ':'.
	 */
	private DictionaryLetterFSA.State moveTo(CurrentGrammarData currentG, DictionaryLetterFSA.State currentState,
			InputFeatureStructure fs) {
		DictionaryLetterFSA.State cState = currentState;
		ReefsGrammar gr = currentG.currentGrammar;

		DictionaryLetterFSA.Transition cTransition;

		cTransition = cState != null ? cState.getTransitionLabelledWith('*') : null;
		cState = cTransition != null ? cTransition.getTargetState() : null;

		if (cState == null)
			return null;

		cTransition = cState != null ? cState.getTransitionLabelledWith((char) fs.getType()) : null;
		cState = cTransition != null ? cTransition.getTargetState() : null;

		if (cState == null)
			return null;

		int len = fs.getLen();
		@SuppressWarnings("unused")
		int type = fs.getType();

		for (int i = 0; i < len; i++) {
			String attributeValue = fs.getValue(i);

			// values in automata are in the form "string"
			// "" corresponds to no value specified
			String id = attributeValue != null ? gr.getValueID("\"" + attributeValue + "\"") : gr.getValueID("\"\"");

			DictionaryLetterFSA.State tempState;

			// The exact value is tried first. When the grammar has no ID for it, or the automaton
			// has no path for that ID, the '#' transition is taken instead.
			tempState = id != null ? DictionaryLetterFSATraversing.delta(cState, id) : null;
			if (tempState == null) {
				cTransition = cState.getTransitionLabelledWith('#');
				cState = cTransition != null ? cTransition.getTargetState() : null;
			} else
				cState = tempState;

			// Each attribute is closed by a ':' transition; if one is missing, the walk ends and
			// null is returned.
			cTransition = cState != null ? cState.getTransitionLabelledWith(':') : null;
			cState = cTransition != null ? cTransition.getTargetState() : null;
			if (cState == null)
				break;
		}

		return cState;

	}

	/**
	 * True when the state has an outgoing '-' transition; getRuleIDs reads the matching rule IDs
	 * from that transition's target.
	 */
	private boolean isFinal(DictionaryLetterFSA.State currentState) {

		DictionaryLetterFSA.Transition cTransition;
		DictionaryLetterFSA.State cState;
		cTransition = currentState != null ? currentState.getTransitionLabelledWith('-') : null;
		cState = cTransition != null ? cTransition.getTargetState() : null;

		return cState != null;

	}

	private boolean isFinalForRuleAutomata(DictionaryLetterFSA.State currentState) {
		DictionaryLetterFSA.Transition cTransition;
		DictionaryLetterFSA.State cState;
		cTransition = currentState != null ? currentState.getTransitionLabelledWith('\ufdea') : null;
		cState = cTransition != null ? cTransition.getTargetState() : null;
		return cState != null;

	}

	/**
	 * Fills currentRuleIDs with the label of every transition leaving the state reached by '-'.
	 * For example, a target with transitions labelled 0 and 3 yields rules 0 and 3. It is left
	 * empty when there is no '-' transition.
	 */
	private void getRuleIDs(IntArrayList currentRuleIDs, DictionaryLetterFSA.State currentState) {
		currentRuleIDs.clear();
		DictionaryLetterFSA.Transition cTransition;
		DictionaryLetterFSA.State cState;
		cTransition = currentState != null ? currentState.getTransitionLabelledWith('-') : null;
		cState = cTransition != null ? cTransition.getTargetState() : null;
		if (cState == null)
			return;

		cTransition = cState.getFirstTransition();
		while (cTransition != null) {
			currentRuleIDs.add(cTransition.getLabel());
			cTransition = cState.getNextTransition(cTransition);
		}

	}

	/**
	 * Runs each phase in order, recording module time, grammar time and extraction time per phase.
	 * It needs launch to have succeeded and the timing arrays to have been allocated for
	 * numberOfPhases.
	 */
	private InputFSDArrayList apply(char[] inputText) {

		ResultPool rPool = ResultPool.getInstance();
		// The shared ResultPool is initialized for this text before the first phase; every phase
		// then reads module and grammar results stored in it by earlier steps.
		rPool.initialize(mPool, numberOfPhases);
		InputFSDArrayList input = null;
		InputFSDArrayList result = null;

		long startTime = System.currentTimeMillis();
		for (int i = 0; i < numberOfPhases; i++) {
			long tempStartTime = System.currentTimeMillis();
			runModules(i, inputText, rPool);
			long tempEndTime = System.currentTimeMillis();
			module_time[i] += (double) (tempEndTime - tempStartTime);

			tempStartTime = System.currentTimeMillis();
			// A phase's input combines this phase's module results with the previous phase's input
			// and grammar result, so runModules must come first.
			input = prepareInput(i, input, rPool);
			if (debugModusOn && debugAllGrammars) {
				System.out.println("Stream of input structures for the grammar interpreter at level: " + i);
				System.out.println("-----------------------------------------------------");

				System.out.println(resultsToString(input, new String(inputText)));
			}
			// Reset so that output_time[i] receives only the extraction time of this phase.
			extraFinal = 0.;
			result = runInterpreter(input, i);
			if (debugModusOn && debugRuleStatistics) {
				System.out.println("Rule application statistic at level: " + i);
				System.out.println("-----------------------------------------------------");
				System.out.println(ruleStatistics(result, i));
			}
			// Stored so that the next phase's prepareInput can fetch it with getGrammarResult(i).
			rPool.addGrammarApplicationResult(result, i);

			tempEndTime = System.currentTimeMillis();
			output_time[i] += extraFinal;
			grammar_time[i] += (double) (tempEndTime - tempStartTime);

			if (debugModusOn && debugAllGrammars) {
				System.out.println("Result of the application of the grammar at level: " + i);
				System.out.println("-----------------------------------------------------");
				System.out.println(resultsToString(result, new String(inputText)));
			}

		}

		long endTime = System.currentTimeMillis();
		total += (double) (endTime - startTime);
		// The stored grammar result of the final phase is the answer for the whole cascade.
		return rPool.getGrammarResult(numberOfPhases - 1);
	}

	/**
	 * Runs the same phase loop as apply, without timing or debug output, so it needs no timing
	 * arrays; launch must have succeeded first.
	 */
	public InputFSDArrayList applyOnText(char[] inputText) {

		ResultPool rPool = ResultPool.getInstance();
		rPool.initialize(mPool, numberOfPhases);
		InputFSDArrayList input = null;
		InputFSDArrayList result = null;

		for (int i = 0; i < numberOfPhases; i++) {
			runModules(i, inputText, rPool);
			input = prepareInput(i, input, rPool);
			result = runInterpreter(input, i);
			rPool.addGrammarApplicationResult(result, i);
		}

		return rPool.getGrammarResult(numberOfPhases - 1);
	}

	/**
	 * Parallel arrays indexed by list slot. inputListCounter is the next unread element,
	 * inputListNumElement is the list size, and listsWithCurrentMinimum is scratch space for one
	 * merge round. Only the first numLists slots are active.
	 */
	private class ListMerging {
		InputFSArrayList[] inputList;
		int[] inputListCounter;
		int[] inputListNumElement;
		int[] listsWithCurrentMinimum;
		int numLists;

		public ListMerging(int max) {
			inputList = new InputFSArrayList[max];
			inputListCounter = new int[max];
			inputListNumElement = new int[max];
			listsWithCurrentMinimum = new int[max];
			numLists = 0;
		}
	}

	/**
	 * Builds the grammar input for a phase. The previous grammar's output type ID chooses the
	 * mode. Mode 1 merges module results with the previous grammar result only. Mode 2 also keeps
	 * previous input items not covered by that result. Mode 3 keeps all previous input. Mode 4,
	 * always used in phase 0, merges module results alone.
	 */
	private InputFSDArrayList prepareInput(int phase, InputFSDArrayList input, ResultPool rPool) {

		// the output type of the previous grammar decides how the inputs are merged
		int mode = phase == 0 ? 4 : cascade.getGrammar(phase - 1).getOutputTypeID();

		// modules[phase] was filled by checkConsistency with one entry per component named in the
		// phase grammar.
		int numModulesAtCurrentStage = modules[phase].length;

		// Work Data For Merging Inputs:
		ListMerging listMerge = new ListMerging(mPool.getModules().size() * 2 + 1);
		int currentIndex = 0;
		for (int i = 0; i < numModulesAtCurrentStage; i++) {
			String name = modules[phase][i].getComponentName();
			listMerge.inputList[currentIndex] = rPool.getModuleResult(name, phase);
			// Missing or empty module results get no slot. numLists therefore counts only
			// non-empty lists, which mergeLists needs because it reads the current element of
			// every active list.
			if (listMerge.inputList[currentIndex] != null && listMerge.inputList[currentIndex].size() > 0) {
				listMerge.inputListNumElement[currentIndex] = listMerge.inputList[currentIndex].size();
				listMerge.inputListCounter[currentIndex] = 0;
				currentIndex++;
			}
		}
		listMerge.numLists = currentIndex;
		// Mode 4, and phase 0, never take a grammar result.
		InputFSDArrayList grammarResult = mode != 4 && phase > 0 ? rPool.getGrammarResult(phase - 1) : null;

		switch (mode) {
		case 1:
			// With no module output, the previous grammar result is passed on unchanged rather
			// than rebuilt.
			if (listMerge.numLists > 0)
				return merge(listMerge, null, grammarResult, false);
			else
				return grammarResult;
		case 2:
			return merge(listMerge, input, grammarResult, true);
		case 3:
			return merge(listMerge, input, grammarResult, false);
		case 4:
			return mergeLists(listMerge);

		}

		// Any other output type ID gives a null input.
		return null;

	}

	/**
	 * Appends the previous grammar result and, optionally filtered, the previous input as extra
	 * lists after the module lists, then merges all of them. With discardConsumedItems, previous
	 * input items covered by a grammar match are dropped.
	 */
	private InputFSDArrayList merge(ListMerging listMerge, InputFSDArrayList previousInput,
			InputFSDArrayList previousGrammar, boolean discardConsumedItems) {

		int currentNumLists = listMerge.numLists;
		boolean[] consumed = null;
		InputFSArrayList tempInputList = null;

		// result from the previous phases
		if (previousGrammar != null && previousGrammar.size() > 0) {
			// The grammar result is flattened into one list of structures so that mergeLists can
			// treat it like a module list.
			InputFSArrayList newInputList = previousGrammar.convertToFlatList();
			listMerge.inputList[currentNumLists] = newInputList;
			listMerge.inputListCounter[currentNumLists] = 0;
			listMerge.inputListNumElement[currentNumLists] = newInputList.size();
			currentNumLists++;
		}
		// result from the previous phases
		if (previousInput != null)
			tempInputList = previousInput.convertToFlatList();

		// Both start_i and start_g only move forward, so this filter assumes both the previous
		// input and the grammar result are ordered by position.
		if (discardConsumedItems && tempInputList != null && previousGrammar != null) {
			int len = tempInputList.size();
			consumed = new boolean[len];
			Arrays.fill(consumed, false);
			int start_i = 0;
			int start_g = 0;
			int end_i = tempInputList.size();
			int end_g = previousGrammar.size();
			INPUT: while (start_g < end_g) {
				InputFeatureStructureDisjunction currentEl = previousGrammar.get(start_g);
				InputFeatureStructure fs = currentEl.getFeatureStructure(0);
				// The span of a grammar disjunction runs from the start of its first structure to
				// the largest end among all of its structures.
				int sizeOfCurrentEl = currentEl.getLen();
				int currentStart = fs.getStart();
				int currentEnd = fs.getEnd();
				for (int i = 1; i < sizeOfCurrentEl; i++) {
					int nextEnd;
					if ((nextEnd = currentEl.getFeatureStructure(i).getEnd()) > currentEnd)
						currentEnd = nextEnd;
				}
				// skip inputs for which endPosition < currentStartPosition
				do {
					if (start_i >= end_i)
						break INPUT;
					fs = tempInputList.get(start_i);
					if (fs.getEnd() >= currentStart)
						break;
					start_i++;
				} while (true);
				// Then every input item starting at or before the span end is marked consumed. For
				// example, span [5,12] with inputs [0,3], [5,7], [8,12], [13,15] skips the first,
				// consumes the next two and stops at the last.
				do {
					if (start_i >= end_i)
						break INPUT;
					fs = tempInputList.get(start_i);
					if (fs.getStart() > currentEnd)
						break;
					consumed[start_i++] = true;
				} while (true);
				start_g++;
			}
		}

		// The unconsumed previous input becomes one more list; if nothing remains, no slot is
		// added.
		if (tempInputList != null) {
			InputFSArrayList newInputList;
			if (consumed != null) {
				int len = tempInputList.size();
				newInputList = new InputFSArrayList(tempInputList.size());
				for (int i = 0; i < len; i++)
					if (!consumed[i])
						newInputList.add(tempInputList.get(i));
			} else
				newInputList = tempInputList;
			if (newInputList.size() > 0) {

				listMerge.inputList[currentNumLists] = newInputList;
				listMerge.inputListCounter[currentNumLists] = 0;
				listMerge.inputListNumElement[currentNumLists] = newInputList.size();
				currentNumLists++;
			}
		}
		listMerge.numLists = currentNumLists;
		return mergeLists(listMerge);

	}

	/**
	 * Merges the active lists, each read in its own order, into disjunctions by ascending start.
	 * For example, lists with starts [0,0,5] and [0,3] give one disjunction of the three
	 * structures at 0, then one at 3, then one at 5. With no active lists the result is empty.
	 */
	private InputFSDArrayList mergeLists(ListMerging listMerge) {
		// The initial capacity is twice the longest list, and never less than twenty.
		int maxLen = 10;
		for (int i = 0; i < listMerge.numLists; i++)
			if (listMerge.inputListNumElement[i] > maxLen)
				maxLen = listMerge.inputListNumElement[i];

		InputFSDArrayList result = new InputFSDArrayList(maxLen * 2);
		// One bit per active list. For example, numLists 3 gives ~(0xFFFFFFFF << 3) = 0x7, setting
		// bits 0 to 2. Java masks shift counts to five bits, so numLists must stay below 32.
		int hasMoreItems = ~(0xFFFFFFFF << listMerge.numLists);
		InputFSArrayList itemsInDisj = new InputFSArrayList();

		while (hasMoreItems != 0) {
			int listIDWithCurrentMinimum;
			// Starts from the lowest active list; this ends because hasMoreItems is non-zero
			// inside the loop.
			for (listIDWithCurrentMinimum = 0; !Bit.isSet(hasMoreItems, listIDWithCurrentMinimum); listIDWithCurrentMinimum++)
				;
			int numOfListsWithCurrentMinimum = 0;
			int currentMinimum = listMerge.inputList[listIDWithCurrentMinimum]
					.get(listMerge.inputListCounter[listIDWithCurrentMinimum]).getStart();
			listMerge.listsWithCurrentMinimum[numOfListsWithCurrentMinimum++] = listIDWithCurrentMinimum;
			for (int i = listIDWithCurrentMinimum + 1; i < listMerge.numLists; i++)
				if (Bit.isSet(hasMoreItems, i)) {
					int nextMin = listMerge.inputList[i].get(listMerge.inputListCounter[i]).getStart();
					// A smaller start restarts the set of minimum lists; an equal start joins it.
					if (nextMin <= currentMinimum) {
						if (nextMin < currentMinimum) {
							numOfListsWithCurrentMinimum = 0;
							currentMinimum = nextMin;
						}
						listMerge.listsWithCurrentMinimum[numOfListsWithCurrentMinimum++] = i;
					}
				}
			itemsInDisj.clear();
			for (int i = 0; i < numOfListsWithCurrentMinimum; i++) {
				int currentList = listMerge.listsWithCurrentMinimum[i];
				int counter = listMerge.inputListCounter[currentList];
				// Takes every consecutive element with the minimum start, which yields one
				// disjunction per start only if each list is ordered by start.
				while (counter < listMerge.inputListNumElement[currentList]) {
					InputFeatureStructure nextFs = listMerge.inputList[currentList].get(counter);
					if (nextFs.getStart() == currentMinimum)
						itemsInDisj.add(nextFs);
					else
						break;
					counter++;
				}
				listMerge.inputListCounter[currentList] = counter;
				// A list whose counter reaches its size is deactivated; the loop ends once every
				// bit is cleared.
				if (counter >= listMerge.inputListNumElement[currentList])
					hasMoreItems = Bit.unsetBit(hasMoreItems, currentList);
			}
			result.add(InputFeatureStructureDisjunction.createNewInputFSD(itemsInDisj));
		}

		return result;
	}

	/**
	 * Returns the first index at or after start whose first structure begins after
	 * endCharPosition, or the input length. For example, with disjunctions starting at 0, 4 and 9,
	 * updateIndex(1, 6, ...) returns 2.
	 */
	private int updateIndex(int start, int endCharPosition, CurrentGrammarData currentG) {
		int currentStart = start;
		while (currentStart < currentG.currentInputLen) {
			InputFeatureStructureDisjunction singleResult = currentG.currentInput.get(currentStart);
			if (singleResult.getFeatureStructure(0).getStart() > endCharPosition) {
				break;
			} else {
				currentStart++;
			}
		}
		return currentStart;
	}

	/**
	 * Fixes, for one phase, the grammar, its filtering automaton, its rule output actions, its
	 * rule priorities and the input disjunction list with its length.
	 */
	private class CurrentGrammarData {
		ReefsGrammar currentGrammar;
		DictionaryLetterFSA currentAutomaton;
		NormalizedFeatureStructure[][] currentActions;
		int[] currentGrammarPriorities;

		InputFSDArrayList currentInput;
		int currentInputLen;

		public CurrentGrammarData(ReefsGrammar grammar, InputFSDArrayList input) {
			currentGrammar = grammar;
			currentAutomaton = grammar.grammarAutomaton;
			currentActions = grammar != null ? grammar.outputFS : null;
			currentGrammarPriorities = grammar.rulePriorities;
			currentInput = input;
			currentInputLen = input.size();
		}

	}

	/**
	 * Tries a match at each input position. With search type 1, a match moves the start past the
	 * end of the chosen match. With other search types, every position is tried and the
	 * overlapping results are regrouped by start at the end.
	 */
	private InputFSDArrayList runInterpreter(InputFSDArrayList input, int phase) {

		InputFSDArrayList result = new InputFSDArrayList();
		InputFSDArrayList singleResult = new InputFSDArrayList();

		CurrentGrammarData currentG = new CurrentGrammarData(cascade.getGrammar(phase), input);

		MatchingData mData = new MatchingData();

		int currentMaxEnd;
		int searchTypeID = currentG.currentGrammar.getSearchTypeID();
		// search type 1 is longest match retrieval
		boolean longestMatch = searchTypeID == 1;

		int start = 0;

		int end = currentG.currentInputLen;

		while (start < end) {
			currentMaxEnd = findMatchAtPosition(searchTypeID, start, singleResult, currentG, mData);
			if (singleResult.size() == 0) {
				if (!mData.emptyMatch)
					start++;
				else {
					// An empty match means output structures were produced and all discarded. In
					// longest mode it still skips the covered region; when extraction gave no
					// structures at all, currentMaxEnd is 0 and updateIndex(start + 1, -1) returns
					// start + 1 for non-negative starts.
					start = longestMatch ? updateIndex(start + 1, currentMaxEnd - 1, currentG) : start + 1;
				}
			}
			else {
				result.add(singleResult);
				// currentMaxEnd is the chosen end position plus one, so updateIndex moves to the
				// first disjunction starting after that end. For example, a match ending at 12
				// continues at the first disjunction starting at 13 or later.
				start = longestMatch ? updateIndex(start + 1, currentMaxEnd - 1, currentG) : start + 1;
			}

		}// End of while for whole input

		// Matches found from different starts can interleave, so they are flattened, sorted by
		// start and rebuilt into disjunctions.
		if (!longestMatch) {
			InputFSArrayList flatList = result.convertToFlatList();
			flatList.sort(InputFeatureStructureComparatorAccordingToStartPos.getInstance());
			result = InputFSDArrayList.createFromSortedInputFSArrayList(flatList);
		}

		return result;

	}

	/**
	 * Scratch state reused for each start position. fsaInstances is the store of automaton
	 * instances, which refer to their parents by index. currentInstances is the frontier being
	 * expanded. candidateInstances groups transitions by target state and end position. emptyMatch
	 * reports a match that produced nothing.
	 */
	private class MatchingData {
		IntArrayList currentLongestMatches;
		FilteringAutomatonInstanceArrayList fsaInstances;
		IntArrayList currentInstances;
		HashMap<DictionaryLetterFSA.State, HashMap<Integer, IntArrayList>> candidateInstances;
		boolean emptyMatch;

		public MatchingData() {
			currentLongestMatches = new IntArrayList(100);
			fsaInstances = new FilteringAutomatonInstanceArrayList(300);
			currentInstances = new IntArrayList(100);
			candidateInstances = new HashMap<DictionaryLetterFSA.State, HashMap<Integer, IntArrayList>>(100);
			emptyMatch = false;
		}

		public void clear() {
			currentInstances.clear();
			currentLongestMatches.clear();
			fsaInstances.clear();
			emptyMatch = false;
			candidateInstances.clear();
		}
	}

	/**
	 * Runs the filtering automaton breadth-first from position start. Each instance holds a state
	 * and the next disjunction to read. For each structure in that disjunction, moveTo gives a
	 * target, and all structures reaching the same state with the same end form one child
	 * instance. Children at final states are recorded, then extraction and sorting fill
	 * singleResult. Returns the next-position bound used by runInterpreter.
	 */
	private int findMatchAtPosition(int searchTypeID, int start, InputFSDArrayList singleResult,
			CurrentGrammarData currentG, MatchingData mData) {
		// These two arrays store rule ID and FSA instance ID of longest matches
		// starting from the same position
		// this information is used to create output structures
		IntArrayList prioritizedAutomataInstances = new IntArrayList(10);
		IntArrayList prioritizedRuleIDs = new IntArrayList(10);

		IntArrayList tobeInspectedInstances = new IntArrayList();

		// temporary variable used in the following computations
		int currentMaxEnd;

		// used to clear instance arrays after the processing starting from a
		// single position

		mData.clear();

		FilteringAutomatonInstance fsaInst;

		DictionaryLetterFSA.State initState = currentG.currentAutomaton.getInitialState();
		fsaInst = new FilteringAutomatonInstance();
		// The root instance has index 0 and reads the disjunction at start.
		fsaInst.setState(initState);
		fsaInst.setNextDisjunctionID(start);
		mData.fsaInstances.add(fsaInst);
		mData.currentInstances.add(0);
		currentMaxEnd = 0;

		singleResult.clear();

		while (mData.currentInstances.size() > 0) {
			tobeInspectedInstances.clear();
			int numCurrentInstances = mData.currentInstances.size();
			for (int i = 0; i < numCurrentInstances; i++) {
				int currentInstanceID = mData.currentInstances.get(i);
				fsaInst = mData.fsaInstances.get(currentInstanceID);
				int nextDisj = fsaInst.getNextDisjunctionID();
				DictionaryLetterFSA.State cState = fsaInst.getState();
				InputFeatureStructureDisjunction cDisj = currentG.currentInput.get(nextDisj);
				int numStructures = cDisj.getLen();

				// This hashtable records all states reachable from cState with
				// the corresponding
				// transitions and end positions of input structures matched
				mData.candidateInstances.clear();

				for (int j = 0; j < numStructures; j++) {
					InputFeatureStructure nextFs = cDisj.getFeatureStructure(j);

					// if we are at the initial state of the filtering automaton
					// some transitions are not allowed
					if (cState.equals(initState) && !currentG.currentGrammar.isTypeAtInitialState(nextFs.getType())) {
						continue;
					}

					DictionaryLetterFSA.State tState;
					tState = moveTo(currentG, cState, nextFs);

					if (tState != null) {
						// structures leading to the same state with the same
						// end position are grouped into one filtering
						// automaton instance
						HashMap<Integer, IntArrayList> stateIn = mData.candidateInstances.get(tState);
						// Grouping key example: structures j=1 and j=3 that both reach state S and
						// both end at 20 become one child instance holding indices [1, 3].
						Integer endOfNextFs = new Integer(nextFs.getEnd());
						if (stateIn == null) {
							IntArrayList stateInA = new IntArrayList(5);
							stateInA.add(j);
							HashMap<Integer, IntArrayList> newElement = new HashMap<Integer, IntArrayList>();
							newElement.put(endOfNextFs, stateInA);
							mData.candidateInstances.put(tState, newElement);
						} else {
							IntArrayList stateInA = stateIn.get(endOfNextFs);

							if (stateInA == null) {
								stateInA = new IntArrayList(5);
								stateInA.add(j);
								stateIn.put(endOfNextFs, stateInA);
							} else
								stateInA.add(j);
						}

					}
				}

				FilteringAutomatonInstance newAutomatonInstance;

				for (Iterator<DictionaryLetterFSA.State> stateIt = mData.candidateInstances.keySet().iterator(); stateIt
						.hasNext();) {

					DictionaryLetterFSA.State tState = stateIt.next();

					HashMap<Integer, IntArrayList> transList = mData.candidateInstances.get(tState);

					for (Iterator<Integer> transIterator = transList.keySet().iterator(); transIterator.hasNext();) {

						Integer nextEnd = transIterator.next();
						int nEnd = nextEnd.intValue();
						IntArrayList trans = transList.get(nextEnd);
						int maxEnd = nEnd;
						// The child continues at the first disjunction starting after the group's
						// end, so structures overlapping the matched one are skipped.
						int nextDisjID = updateIndex(nextDisj, maxEnd, currentG);

						newAutomatonInstance = FilteringAutomatonInstance.createInstance(tState, nextDisj, trans.size(),
								trans, currentInstanceID, nextDisjID, maxEnd);

						mData.fsaInstances.add(newAutomatonInstance);
						// Children that have reached the end of the input are kept for output
						// extraction but are not expanded further.
						if (nextDisjID < currentG.currentInputLen)
							tobeInspectedInstances.add(mData.fsaInstances.size() - 1);

						// currentLongestMatches receives every final instance, whatever its
						// length; the choice among them happens in sortOutputStructures.
						if (isFinal(tState))
							mData.currentLongestMatches.add(mData.fsaInstances.size() - 1);
					}
				}
			}// For current instances
			// The two lists are swapped so the old frontier's storage holds the next one without
			// allocating.
			IntArrayList tempInstances = mData.currentInstances;
			mData.currentInstances = tobeInspectedInstances;
			tobeInspectedInstances = tempInstances;
		}

		extraStart = System.currentTimeMillis();
		InputFSArrayList outputStructures = extractOutputStructures(prioritizedAutomataInstances, prioritizedRuleIDs,
				currentG, mData);

		// outputStructures is null when no final instance had rule IDs; then emptyMatch stays
		// false and currentMaxEnd stays 0.
		if (outputStructures != null) {
			if (outputStructures.size() > 0)
				currentMaxEnd = sortOutputStructures(singleResult, outputStructures, searchTypeID, currentG);
			if (singleResult.size() == 0)
				mData.emptyMatch = true;
		}

		extraEnd = System.currentTimeMillis();
		extraFinal += (double) (extraEnd - extraStart);
		return currentMaxEnd;
	}

	/**
	 * Per-rule binding slots: variable values indexed by variable ID, and label start and end
	 * character positions indexed by output-structure slot. Each array has 256 slots, so indices
	 * must stay below that.
	 */
	private class LabelBindingData {
		String[] variableBindings;
		int[] labelBindingStart;
		int[] labelBindingEnd;

		public LabelBindingData() {
			variableBindings = new String[256];
			labelBindingStart = new int[256];
			labelBindingEnd = new int[256];
		}
	}

	/**
	 * For each pair of a final filtering instance and one of its rule IDs, replays the matched
	 * path through that rule's automaton breadth-first. Label markers record start and end
	 * positions, and feature-structure transitions consume one matched structure and bind
	 * variables. Each instance that consumes the whole path in a state passing
	 * isFinalForRuleAutomata yields output structures.
	 */
	private InputFSArrayList extractOutputStructures(IntArrayList prioritizedAutomataInstances,
			IntArrayList prioritizedRuleIDs, CurrentGrammarData currentG, MatchingData mData) {

		int numMatches = mData.currentLongestMatches.size();
		prioritizedAutomataInstances.clear();
		prioritizedRuleIDs.clear();
		IntArrayList currentRuleIDs = new IntArrayList();

		for (int i = 0; i < numMatches; i++) {
			int instanceID = mData.currentLongestMatches.get(i);
			FilteringAutomatonInstance fAI = mData.fsaInstances.get(instanceID);
			getRuleIDs(currentRuleIDs, fAI.getState());
			int numIDs = currentRuleIDs.size();

			for (int j = 0; j < numIDs; j++) {
				prioritizedAutomataInstances.add(instanceID);
				prioritizedRuleIDs.add(currentRuleIDs.get(j));
			}
		}

		if (prioritizedAutomataInstances.size() == 0) {
			return null;
		}

		DictionaryLetterFSAStatesArrayList statesL = new DictionaryLetterFSAStatesArrayList();
		IntArrayList labelIndices = new IntArrayList();

		InputFSArrayList result = new InputFSArrayList();
		IntArrayList aInstancesOnThePath = new IntArrayList();

		IntArrayList tobeInspectedInstances = new IntArrayList();
		LabelBindingData labelBindingData = new LabelBindingData();

		VariableBindingArrayList tempVarBindings = new VariableBindingArrayList();

		HashSet<RuleAutomatonInstance> RAI = new HashSet<RuleAutomatonInstance>();

		for (int i = 0; i < prioritizedAutomataInstances.size(); i++) {
			int ruleID = prioritizedRuleIDs.get(i);
			// ruleAutomata is indexed by rule ID, the same IDs that getRuleIDs read from the
			// filtering automaton.
			DictionaryLetterFSA automaton = currentG.currentGrammar.ruleAutomata[ruleID];

			aInstancesOnThePath.clear();
			int cFAIindex = prioritizedAutomataInstances.get(i);
			FilteringAutomatonInstance cFAI = mData.fsaInstances.get(cFAIindex);

			collectPath(aInstancesOnThePath, cFAIindex, mData.fsaInstances);

			// path size or the length of aInstancesOnThePath is the same as the
			// number of input structures matched + 1
			int pathSize = aInstancesOnThePath.size() - 2;
			// mData.currentInstances is reused as the rule-automaton frontier; it is free because
			// the filtering search has finished.
			mData.currentInstances.clear();
			DictionaryLetterFSA.State initState = automaton.getInitialState();
			RuleAutomatonInstanceArrayList ruleFsaInstances = new RuleAutomatonInstanceArrayList();

			RuleAutomatonInstance ruleInst = RuleAutomatonInstance.createInstance(initState, pathSize,
					FilteringAutomatonInstance.UNDEFINED, null, null);
			ruleFsaInstances.add(ruleInst);
			mData.currentInstances.add(0);

			while (mData.currentInstances.size() > 0) {
				tobeInspectedInstances.clear();
				int numCurrentInstances = mData.currentInstances.size();
				for (int k = 0; k < numCurrentInstances; k++) {
					// Cleared per parent instance, so duplicates are suppressed only among the
					// children of the same instance, by RuleAutomatonInstance equality.
					RAI.clear();
					int currentInstanceID = mData.currentInstances.get(k);
					ruleInst = ruleFsaInstances.get(currentInstanceID);
					DictionaryLetterFSA.State cState = ruleInst.getState();

					int pathIndex = ruleInst.getNextDisjunctionID();

					// This hashtable records all states reachable from cState
					// with the corresponding
					// transitions and end positions of input structures matched
					mData.candidateInstances.clear();

					// We are at the disjunction block stage
					if (pathIndex >= 0) {
						int nextDisj = aInstancesOnThePath.get(pathIndex);
						FilteringAutomatonInstance filterFsaInst = mData.fsaInstances.get(nextDisj);
						InputFeatureStructureDisjunction cDisj = currentG.currentInput
								.get(filterFsaInst.disjunctionID);
						int[] indices = filterFsaInst.disjunctionElementIDs;
						int numStructures = indices.length;
						// The label start is the start of the first structure this filtering
						// instance chose from its disjunction.
						int start = cDisj.getFeatureStructure(indices[0]).getStart();

						statesL.clear();
						labelIndices.clear();
						// '\ufde8' marks the start of a label
						if (getStatesAfterLabel(cState, statesL, labelIndices, '\ufde8')) {
							// Entering a label creates an instance at the same pathIndex with a
							// start binding, so no structure is consumed.
							int numNewInstances = labelIndices.size();
							for (int l = 0; l < numNewInstances; l++) {
								LabelBinding newLabelBinding = LabelBinding.createInstance(true,
										(byte) labelIndices.get(l), start);

								RuleAutomatonInstance newRuleInst = RuleAutomatonInstance.createInstance(
										statesL.get(l), pathIndex, currentInstanceID, newLabelBinding, null);
								if (!RAI.contains(newRuleInst)) {
									ruleFsaInstances.add(newRuleInst);
									tobeInspectedInstances.add(ruleFsaInstances.size() - 1);
									RAI.add(newRuleInst);
								}
							}
						}

						for (int j = 0; j < numStructures; j++) {
							InputFeatureStructure nextFs = cDisj.getFeatureStructure(indices[j]);

							DictionaryLetterFSA.Transition currentTransition;
							currentTransition = cState.getFirstTransition();
							while (currentTransition != null) {
								char currentLabel = currentTransition.getLabel();
								// The three label-marker characters are skipped; every other label
								// indexes transitionFS, the pattern for that transition.
								if (currentLabel != '\ufde8' && currentLabel != '\ufde9' && currentLabel != '\ufdea') {
									NormalizedFeatureStructure normFs = currentG.currentGrammar.transitionFS[currentLabel];
									// A matching structure is consumed: the child moves to
									// pathIndex - 1 and carries any variables bound by the match.
									if (matchInputStructure(tempVarBindings, nextFs, normFs)) {
										RuleAutomatonInstance newRuleInst = RuleAutomatonInstance.createInstance(
												currentTransition.getTargetState(), pathIndex - 1, currentInstanceID,
												null, null);
										if (tempVarBindings.size() > 0) {
											VariableBindings newVarBindings = new VariableBindings();
											newVarBindings.setBindings(tempVarBindings);
											newRuleInst.setVariableBindings(newVarBindings);
										}
										if (!RAI.contains(newRuleInst)) {
											ruleFsaInstances.add(newRuleInst);
											tobeInspectedInstances.add(ruleFsaInstances.size() - 1);
											RAI.add(newRuleInst);
										}
									}
								}
								currentTransition = cState.getNextTransition(currentTransition);
							}// For transition iterator
						}// For number of current structures
					} else {// pathIndex is -1
						// At pathIndex -1 every matched structure is consumed, and only states
						// passing isFinalForRuleAutomata produce output.
						if (isFinalForRuleAutomata(cState)) {
							// Collect variable and label bindings using
							// automaton instances computed
							// up to this point

							collectVariableAndLabelBindings(labelBindingData, currentInstanceID, ruleFsaInstances,
									ruleID, currentG);
							// The filtering instance's character end becomes the end position of
							// every output structure for this match.
							createFinalOutputStructures(labelBindingData, ruleID, cFAI.getCharEnd(), result, currentG);
						}
					}

					statesL.clear();
					labelIndices.clear();

					// '\ufde9' marks the end of a label
					if (getStatesAfterLabel(cState, statesL, labelIndices, '\ufde9')) {
						int numNewInstances = labelIndices.size();
						for (int l = 0; l < numNewInstances; l++) {
							// The label end uses the instance at pathIndex + 1, the one whose
							// structures were consumed last, and takes the end of its first chosen
							// structure.
							FilteringAutomatonInstance extraFilterFsaInst = mData.fsaInstances
									.get(aInstancesOnThePath.get(pathIndex + 1));
							InputFeatureStructureDisjunction eDisj = currentG.currentInput
									.get(extraFilterFsaInst.disjunctionID);

							int endChar = eDisj.getFeatureStructure(extraFilterFsaInst.disjunctionElementIDs[0])
									.getEnd();
							LabelBinding newLabelBinding = LabelBinding.createInstance(false,
									(byte) labelIndices.get(l), endChar);
							RuleAutomatonInstance newRuleInst = RuleAutomatonInstance.createInstance(statesL.get(l),
									pathIndex, currentInstanceID, newLabelBinding, null);
							if (!RAI.contains(newRuleInst)) {
								ruleFsaInstances.add(newRuleInst);
								tobeInspectedInstances.add(ruleFsaInstances.size() - 1);
								RAI.add(newRuleInst);

							}

						}
					}
				}// For current instances

				// Same frontier swap as in the filtering search.
				IntArrayList tempInstances = mData.currentInstances;
				mData.currentInstances = tobeInspectedInstances;
				tobeInspectedInstances = tempInstances;

			} // end of while(currentInstances.size()>0)

		}// For all final filtering automaton instances
		return result;

	}

	/**
	 * Builds one output structure per rule action slot whose label was bound at both ends.
	 * Attributes come from the action pattern, then from variables, then from functional operator
	 * results. Boolean predicates can veto the structure. Each kept structure gets the rule ID and
	 * the match end position.
	 */
	private void createFinalOutputStructures(LabelBindingData labelBindingData, int ruleID, int maxEndPosition,
			InputFSArrayList results, CurrentGrammarData currentG) {
		NormalizedFeatureStructure[] outFS;

		outFS = currentG.currentActions[ruleID];

		int len = outFS.length;
		for (int i = 0; i < len; i++) {
			// Slots left at -1 by initializeVariableAndLabelBindings had no label start or end on
			// this path and produce nothing.
			if (labelBindingData.labelBindingStart[i] != -1 && labelBindingData.labelBindingEnd[i] != -1) {
				NormalizedFeatureStructure outputFS = outFS[i];
				if (outputFS != null) {
					InputFeatureStructure finalOutputFS = new InputFeatureStructure();
					finalOutputFS.setPosition(labelBindingData.labelBindingStart[i], labelBindingData.labelBindingEnd[i]);
					finalOutputFS.setType((short) (outputFS.getType()));
					// The attribute array is sized from the declared attribute count of the output
					// type, while values are copied for the pattern's own length.
					byte numAttr = (byte) types.getNumberAttributesForType(outputFS.getType());

					finalOutputFS.initializeAttributes(numAttr);

					String tempValue;
					byte numAttr2 = outputFS.getLen();
					for (int j = 0; j < numAttr2; j++) {
						tempValue = outputFS.getValue(j);
						if (tempValue != null) {
							// Pattern values are stored quoted, so "\"abc\"" becomes abc.
							tempValue = tempValue.substring(1, tempValue.length() - 1);
						}

						finalOutputFS.setAttribute(j, tempValue);

						int varID;

						varID = outputFS.getVariable(j);
						if (varID != NormalizedFeatureStructure.UNBOUND) {
							// A bound variable overrides the literal pattern value.
							String variableValue = labelBindingData.variableBindings[varID];
							if (variableValue != null)
								finalOutputFS.setAttribute(j, variableValue);
						}

					}
					int numFuncCalls = outputFS.getNumFuncCalls();
					if (numFuncCalls > 0) {
						for (int k = 0; k < numFuncCalls; k++) {
							FuncCallSpecification fCs = outputFS.getFunccCallSpecification(k);
							int numArgs = fCs.numberOfArguments();
							String[] arguments = new String[numArgs];
							for (int l = 0; l < numArgs; l++)
								if (fCs.isArgumentVariable(l)) {
									int vId = fCs.getArgumentVariable(l);
									// Unbound variable arguments are passed as an empty string.
									arguments[l] = labelBindingData.variableBindings[vId] != null
											? labelBindingData.variableBindings[vId] : "";
								} else
									arguments[l] = fCs.getArgumentString(l);
							try {
								// An operator's result is written into the variable named by the
								// call, so later calls and the attribute pass below can use it; a
								// failing call is logged and leaves that variable unchanged.
								labelBindingData.variableBindings[fCs.getVariable()] = funOpPool.callOperator(
										fCs.getName(), arguments);
							} catch (Exception e) {
								loggerMessage("Exception while applying functional operator: " + fCs.getName() + " : "
										+ e.getMessage());
							}

						}
						// Attributes are reassigned from variables so that values produced by
						// functional operators reach the structure.
						for (int k = 0; k < numAttr2; k++) {
							int varID = outputFS.getVariable(k);
							if (varID != NormalizedFeatureStructure.UNBOUND) {
								String variableValue = labelBindingData.variableBindings[varID];
								if (variableValue != null)
									finalOutputFS.setAttribute(k, variableValue);
							}
						}
					}
					boolean booleanPredicatesTrue = true;
					int numBoolCalls = outputFS.getNumBoolCalls();
					if (numBoolCalls > 0) {

						for (int k = 0; k < numBoolCalls; k++) {
							BooleanPredicateSpecification bPS = outputFS.getBooleanPredicateSpecification(k);
							int numArgs = bPS.numberOfArguments();
							String[] arguments = new String[numArgs];
							for (int l = 0; l < numArgs; l++)
								if (bPS.isArgumentVariable(l)) {
									int vId = bPS.getArgumentVariable(l);
									arguments[l] = labelBindingData.variableBindings[vId] != null
											? labelBindingData.variableBindings[vId] : "";

								} else
									arguments[l] = bPS.getArgumentString(l);
							// A predicate that throws is logged and does not count as false; the
							// first predicate returning false drops the structure.
							try {
								if (!boolOpPool.callOperator(bPS.getName(), arguments)) {
									booleanPredicatesTrue = false;
									break;
								}
							} catch (Exception e) {
								loggerMessage("Exception while applying boolean predicate: " + bPS.getName() + " : "
										+ e.getMessage());
							}

						}
					}
					if (booleanPredicatesTrue) {
						finalOutputFS.setRuleID(ruleID);
						// The position set earlier is the label span, while the end position is
						// the end of the whole match; sortOutputStructures compares the latter.
						finalOutputFS.setEndPosition(maxEndPosition);
						results.add(finalOutputFS);
					}
				}// if(outputFS!=null)

			}
		}

	}

	/**
	 * Clears the rule's variable slots and sets its label slots to -1. If the action table does
	 * not have one entry per rule, only the variables are cleared.
	 */
	private void initializeVariableAndLabelBindings(LabelBindingData labelBindingData, int ruleID,
			CurrentGrammarData currentG) {
		int len = currentG.currentGrammar.getNumberOfRules();
		if (ruleID >= 0 && ruleID < len) {
			int howMany = currentG.currentGrammar.numVariablesForRule[ruleID];
			for (int i = 0; i < howMany; i++)
				labelBindingData.variableBindings[i] = null;

			NormalizedFeatureStructure[][] outFS;
			outFS = currentG.currentActions;
			if (outFS.length != len)
				return;

			howMany = outFS[ruleID] != null ? outFS[ruleID].length : 0;
			for (int i = 0; i < howMany; i++) {
				labelBindingData.labelBindingStart[i] = -1;
				labelBindingData.labelBindingEnd[i] = -1;
			}

		}
	}

	/**
	 * Walks from the final rule instance back to the root through previous-instance IDs and
	 * gathers bindings. Walking backwards means later bindings are seen first.
	 */
	private void collectVariableAndLabelBindings(LabelBindingData labelBindingData, int ruleAutomataInstanceID,
			RuleAutomatonInstanceArrayList ruleFsaInstances, int ruleID, CurrentGrammarData currentG) {
		VariableBinding currentVarBinding;
		int nextInstID = ruleAutomataInstanceID;
		// Reset variable bindings and label binding positions

		initializeVariableAndLabelBindings(labelBindingData, ruleID, currentG);
		while (nextInstID != RuleAutomatonInstance.UNDEFINED) {

			RuleAutomatonInstance rA = ruleFsaInstances.get(nextInstID);
			VariableBindings variableB;
			LabelBinding labelB = rA.getLabelBinding();
			if (labelB != null) {
				// Each earlier label binding overwrites a later one, so a label bound more than
				// once keeps the value nearest the start of the path.
				if (labelB.startOfLabel)
					labelBindingData.labelBindingStart[labelB.getIndex()] = labelB.getValue();
				else
					labelBindingData.labelBindingEnd[labelB.getIndex()] = labelB.getValue();
			} else {
				variableB = rA.getVariableBindings();
				// Bindings are collected walking back along the path; values of
				// a variable bound more than once are joined with a space

				if (variableB != null) {
					int numVar = variableB.getNumBindings();
					String curBin;
					int curId;
					for (int j = 0; j < numVar; j++) {
						currentVarBinding = variableB.getBinding(j);
						curId = currentVarBinding.getVariableID();
						curBin = labelBindingData.variableBindings[curId];
						boolean append = curBin != null ? curBin.length() > 0 : false;
						// Earlier values are prepended: a variable bound to New and then York
						// along the path is seen as York first, so it ends up "New York".
						if (append)
							labelBindingData.variableBindings[curId] = currentVarBinding.getValue() + " " + curBin;
						else
							labelBindingData.variableBindings[curId] = currentVarBinding.getValue();
					}

				}
			}
			nextInstID = rA.getPreviousInstanceID();
		}

	}

	/**
	 * Sorts the candidates, then keeps only the leading group sharing the first structure's end
	 * position (search type 3 keeps all). Among those it keeps the highest rule priority, drops
	 * empty-type and duplicate structures, and groups consecutive equal starts into disjunctions.
	 * It returns that end position plus one, or for type 3 the first start plus one.
	 */
	private int sortOutputStructures(InputFSDArrayList singleResult, InputFSArrayList outputStructures,
			int searchTypeID, CurrentGrammarData currentG) {
		InputFSArrayList featureStructureList = new InputFSArrayList();

		Comparator<InputFeatureStructure> myComparator = searchTypeID != 3
			? InputFeatureStructureComparator.getInstance()
			: InputFeatureStructureComparatorAccordingToStartPos.getInstance();

		outputStructures.sort(myComparator);

		int lastPos = outputStructures.get(0).getStart() + 1;

		int size = outputStructures.size();

		int whereToEnd = size;
		if (searchTypeID != 3) {
			lastPos = outputStructures.get(0).getEndPosition();
			// Counts the leading structures whose end position equals that of the first sorted
			// structure.
			for (whereToEnd = 1; whereToEnd < size && outputStructures.get(whereToEnd).getEndPosition() == lastPos; whereToEnd++)
				;
			lastPos++;

		}

		IntArrayList structuresToConsider = new IntArrayList(5);
		InputFeatureStructure previousFS = outputStructures.get(0);
		// Priority filter example: priorities [2, 5, 5, 3] keep index 0, then clear it at index 1,
		// keep indices 1 and 2, and skip index 3.
		int currentPriority = currentG.currentGrammarPriorities[previousFS.getRuleID()];
		// An empty-type structure is not output but its priority still counts, so it can suppress
		// lower-priority structures.
		if (previousFS.getType() != this.EMPTY_TYPE_CODE)
			structuresToConsider.add(0);

		for (int i = 1; i < whereToEnd; i++) {
			InputFeatureStructure currentFS = outputStructures.get(i);
			int newPriority = currentG.currentGrammarPriorities[currentFS.getRuleID()];
			if (newPriority > currentPriority) {
				structuresToConsider.clear();
				currentPriority = newPriority;
			} else if (newPriority < currentPriority)
				continue;

			previousFS = currentFS;
			if (previousFS.getType() != this.EMPTY_TYPE_CODE)
				structuresToConsider.add(i);

		}

		if (structuresToConsider.size() > 0) {
			previousFS = outputStructures.get(structuresToConsider.get(0));
			int currentStartPosition = previousFS.getStart();
			featureStructureList.add(previousFS);
			int sizeStructs = structuresToConsider.size();
			for (int current = 1; current < sizeStructs; current++) {
				InputFeatureStructure currentFS = outputStructures.get(structuresToConsider.get(current));
				int nextPosition = currentFS.getStart();

				// A new disjunction starts whenever the start changes, which groups equal starts
				// only if they are adjacent after sorting.
				if (nextPosition != currentStartPosition) {
					if (featureStructureList.size() > 0)
						singleResult.add(InputFeatureStructureDisjunction.createNewInputFSD(featureStructureList));
					featureStructureList.clear();
					currentStartPosition = nextPosition;
				} else {
					// A structure with the same region and content as the previous kept one is
					// skipped.
					if (currentFS.matchesTheSameRegion(previousFS) && currentFS.hasEqualContent(previousFS))
						continue;
				}
				previousFS = currentFS;
				featureStructureList.add(currentFS);
			}

			if (featureStructureList.size() > 0)
				singleResult.add(InputFeatureStructureDisjunction.createNewInputFSD(featureStructureList));

			return lastPos;
		} else
			return lastPos;

	}

	/**
	 * Lists instance indices from the given one back to the root, whose previous ID is UNDEFINED,
	 * so the last element is always the root.
	 */
	private void collectPath(IntArrayList aInstancesOnThePath, int indexOfLastInstance,
			FilteringAutomatonInstanceArrayList fAList) {
		aInstancesOnThePath.add(indexOfLastInstance);
		FilteringAutomatonInstance fA = fAList.get(indexOfLastInstance);
		int previousInstanceID = fA.getPreviousInstanceID();
		while (previousInstanceID != FilteringAutomatonInstance.UNDEFINED) {
			aInstancesOnThePath.add(previousInstanceID);
			fA = fAList.get(previousInstanceID);
			previousInstanceID = fA.getPreviousInstanceID();
		}

	}

	/**
	 * Checks a structure against a transition pattern: the type and the attribute count must be
	 * equal. A non-null pattern value must equal the input value in quotes, so the pattern
	 * "\"NP\"" matches the input NP. Variable bindings are collected into tempVarBindings, which
	 * is cleared first.
	 */
	private boolean matchInputStructure(VariableBindingArrayList tempVarBindings, InputFeatureStructure iFs,
			NormalizedFeatureStructure nFs) {
		if (nFs.getType() != iFs.getType())
			return false;
		int len = iFs.getLen();

		if (nFs.getLen() != len)
			return false;

		String currentValue;
		String inputValue;

		tempVarBindings.clear();
		for (int i = 0; i < len; i++) {
			currentValue = nFs.getValue(i);
			inputValue = iFs.getValue(i);
			// a null pattern value matches any input value;
			// a missing input value only matches the pattern value ""
			if (currentValue != null) {
				if (inputValue != null) {
					if (currentValue.compareTo("\"" + inputValue + "\"") != 0)
						return false;
				} else {
					if (currentValue.compareTo("\"\"") != 0)
						return false;

				}
			}
			// A variable is bound only when the input has a value, so a missing value leaves the
			// variable unbound.
			if (nFs.getVariable(i) != NormalizedFeatureStructure.UNBOUND)
				if (inputValue != null)
					tempVarBindings
							.add(VariableBinding.createInstance(nFs.getVariable(i), inputValue));

		}
		return true;
	}

	/**
	 * Follows the transition with the given marker label. Each transition leaving the reached
	 * state adds its target to states and its label to labelIndices as the label index. Returns
	 * false, leaving both lists untouched, when there is no such marker.
	 */
	private boolean getStatesAfterLabel(DictionaryLetterFSA.State state, DictionaryLetterFSAStatesArrayList states,
			IntArrayList labelIndices, char label) {
		DictionaryLetterFSA.Transition currentTransition;
		DictionaryLetterFSA.State currentState;

		currentTransition = state.getTransitionLabelledWith(label);

		currentState = currentTransition != null ? currentTransition.getTargetState() : null;
		if (currentState != null) {
			currentTransition = currentState.getFirstTransition();
			while (currentTransition != null) {
				states.add(currentTransition.getTargetState());
				labelIndices.add(currentTransition.getLabel());
				currentTransition = currentState.getNextTransition(currentTransition);
			}
			return true;
		} else
			return false;

	}

	// Main method

	public static void main(String[] args) {

		// args[0] is the path of the configuration properties file.
		String configurationFile = args[0];
		String InputFileDirectory, CharacterSet, OutputFileDirectory;

		GrammarInterpreter gInterpreter = new GrammarInterpreter();

		Properties confProperties = gInterpreter.readProperties(configurationFile);

		if (gInterpreter.launch(confProperties)) {

			InputFileDirectory = confProperties.getProperty("InputFileDirectory", null);
			// Default characterSet is UTF-8
			CharacterSet = confProperties.getProperty("CharacterSet", "UTF-8");
			OutputFileDirectory = confProperties.getProperty("OutputFileDirectory", null);

			ArrayList<File> myFiles = new ArrayList<File>();

			// Collects the input files of InputFileDirectory; a failure exits with status 0.
			boolean status = Files.readFileNamesFromDirectory(InputFileDirectory, myFiles);

			if (!status) {
				loggerErrorMessageAndReturn("Errors encountered while reading the directory: " + InputFileDirectory);
				System.exit(0);
			}

			status = true;

			File outputDir = OutputFileDirectory != null ? new File(OutputFileDirectory) : null;

			if (outputDir != null) {
				// When set, the output directory must be an existing, writable directory.
				if (!outputDir.isDirectory() || !outputDir.canWrite())
					status = false;
			}

			if (!status) {
				loggerErrorMessageAndReturn("Errors encountered while accessing the directory: " + OutputFileDirectory);
				System.exit(0);
			}

			gInterpreter.applyToFilesDebug(myFiles, CharacterSet, outputDir);

		}

	}

	// End of main

	public String resultsToString(InputFSDArrayList result, String Input) {
		// A null result gives null. Each structure block is followed by a dashed line, and each
		// disjunction by one more.
		if (result == null)
			return null;
		int numDisj = result.size();
		// numDisj is only the initial capacity; the buffer grows as needed.
		StringBuffer output = new StringBuffer(numDisj);

		InputFeatureStructureDisjunction current;
		InputFeatureStructure myFS;

		int size;
		for (int i = 0; i < numDisj; i++) {
			current = result.get(i);
			size = current.getLen();
			for (int j = 0; j < size; j++) {
				myFS = current.getFeatureStructure(j);
				output.append(structureToString(myFS, Input));
				output.append(SystemEnv.LINE_SEPARATOR);
				output.append("-----------------------");
				output.append(SystemEnv.LINE_SEPARATOR);
			}
			output.append("-----------------------");
			output.append(SystemEnv.LINE_SEPARATOR);
		}
		return output.toString();
	}

	/**
	 * Counts output structures per rule ID for one phase and lists every rule, including those
	 * with zero, then the total.
	 */
	private String ruleStatistics(InputFSDArrayList result, int level) {
		ReefsGrammar myGrammar = cascade.getGrammar(level);
		int numRules = myGrammar.getNumberOfRules();
		int[] stats = new int[numRules];
		Arrays.fill(stats, 0);

		int numDisj = result != null ? result.size() : 0;

		int totalCount = 0;

		StringBuffer output = new StringBuffer(numDisj);

		InputFeatureStructureDisjunction current;
		InputFeatureStructure myFS;

		int size;
		for (int i = 0; i < numDisj; i++) {
			current = result.get(i);
			size = current.getLen();
			for (int j = 0; j < size; j++) {
				myFS = current.getFeatureStructure(j);
				// Rule IDs index stats, so each must be below the grammar's number of rules.
				stats[myFS.getRuleID()]++;
				totalCount++;
			}
		}

		String myStat;
		for (int i = 0; i < numRules; i++) {
			myStat = "Rule: <" + myGrammar.getRuleName(i) + ">  :  " + stats[i];
			output.append(myStat);
			output.append(SystemEnv.LINE_SEPARATOR);
		}

		myStat = "Total number of rules applied: " + totalCount;
		output.append(myStat);
		output.append(SystemEnv.LINE_SEPARATOR);

		return output.toString();

	}

	// Default info is character Position (charPosstart,charPosEnd type
	// attr=value,...)
	public StringBuffer resultsToTabSeparatedAttributeValuePairs(InputFSDArrayList result, String input) {
		// One line per structure with no disjunction separators; a null result gives null.
		if (result == null)
			return null;
		int numDisj = result.size();
		StringBuffer output = new StringBuffer(numDisj);

		InputFeatureStructureDisjunction current;
		InputFeatureStructure myFS;

		int size;
		for (int i = 0; i < numDisj; i++) {
			current = result.get(i);
			size = current.getLen();
			for (int j = 0; j < size; j++) {
				myFS = current.getFeatureStructure(j);
				output.append(structureToTabSeparatedAttibuteValuePairs(myFS, input));
				output.append(SystemEnv.LINE_SEPARATOR);
			}
		}

		return output;
	}

	/**
	 * Renders the covered text with whitespace collapsed to single spaces, the position, the type
	 * name and every attribute.
	 */
	private String structureToString(InputFeatureStructure result, String Input) {
		StringBuffer out = new StringBuffer();

		int start = result.getStart();
		int end = result.getEnd();

		// End is inclusive: start 4 and end 8 cover characters 4 to 8, which is why substring uses
		// end + 1.
		StringTokenizer sT = new StringTokenizer(Input.substring(start, end + 1), " \t\n\r");

		out.append("CONTENT: ");
		while (sT.hasMoreTokens()) {
			out.append(sT.nextToken());
			out.append(' ');
		}
		out.append(SystemEnv.LINE_SEPARATOR);

		out.append("POSITION: ");
		out.append('[');
		out.append(start);
		out.append(',');
		out.append(end);
		out.append("]");
		out.append(SystemEnv.LINE_SEPARATOR);

		out.append("STRUCTURE-TYPE: ");
		int type = result.getType();

		out.append(types.getTypeName(type));
		out.append(SystemEnv.LINE_SEPARATOR);

		int len = result.getLen();

		out.append("FEATURES:");
		out.append(SystemEnv.LINE_SEPARATOR);

		for (int i = 0; i < len; i++) {
			out.append(types.getAttributeName(type, i));
			out.append("=");
			// A null attribute is printed as -.
			if (result.getValue(i) != null)
				out.append(result.getValue(i));
			else
				out.append("-");
			if (i + 1 < len)

				out.append(SystemEnv.LINE_SEPARATOR);
		}

		return out.toString();
	}

	/**
	 * Produces the quoted covered text, start, end and type name, then a name and value pair for
	 * each attribute, all separated by tabs.
	 */
	private String structureToTabSeparatedAttibuteValuePairs(InputFeatureStructure result, String Input) {
		StringBuffer out = new StringBuffer();

		int start = result.getStart();
		int end = result.getEnd();

		StringTokenizer sT = new StringTokenizer(Input.substring(start, end + 1), " \t\n\r");

		out.append('\"');
		while (sT.hasMoreTokens()) {
			out.append(sT.nextToken());
			if (sT.hasMoreTokens())
				out.append(' ');
		}
		out.append('\"');
		out.append('\t');
		out.append(start);

		out.append('\t');
		out.append(end);

		out.append('\t');

		int type = result.getType();
		out.append(types.getTypeName(type));

		int len = result.getLen();
		for (int i = 0; i < len; i++)
			if (result.getValue(i) != null) {
				out.append('\t');
				out.append(types.getAttributeName(type, i));
				out.append("\t");
				out.append(result.getValue(i));
			}

		return out.toString();
	}

	// Main process
	public boolean launch(Properties configuration) {

		// Loads the resources and then checks their consistency; failure at either step is logged
		// and returns false. One of the apply methods may be called only after this returns true.
		loggerMessage("Launching the grammar interpreter");

		loggerMessage("Loading resources started");
		if (!initialize(configuration))
			return loggerErrorMessageAndReturn(
					"Error encountered while loading the resources specified in the configuration properties: ");
		loggerMessage("Loading resources ended");

		loggerMessage("Checking consistency of resources started");
		if (!checkConsistency())
			return loggerErrorMessageAndReturn("Incosistencies in the loaded resources were encountered");
		loggerMessage("Checking consistency of resources ended");

		loggerMessage("Launching the grammar interpreter completed");
		return true;

	}

	// Private parts

	private boolean initialize(Properties confProperties) {

		// Reads the required properties CascadedGrammarFile and ModuleConfigDirectory and the
		// optional flags. It loads the cascade, registers every module described by a .cfg file in
		// mPool and sets the flags.
		boolean status = true;

		loggerMessage("Reading configuration properties");

		// A null properties object, as readProperties returns on error, fails at once.
		status = confProperties != null;

		String CascadedGrammarFile = null;
		String ModuleConfigurationDirectory = null;
		String DebugModusOn = null;
		String DebugAllGrammarsOn = null;
		String SplitingFilesIntoLine = null;
		String DebugRuleStatistics = null;

		if (status) {

			CascadedGrammarFile = confProperties.getProperty("CascadedGrammarFile");
			ModuleConfigurationDirectory = confProperties.getProperty("ModuleConfigDirectory");
			DebugModusOn = confProperties.getProperty("DebugModusOn", "");
			DebugAllGrammarsOn = confProperties.getProperty("DebugAllGrammarsOn", "");
			SplitingFilesIntoLine = confProperties.getProperty("SplitingFilesIntoLine", "");
			DebugRuleStatistics = confProperties.getProperty("DebugRuleStatistics", "");

			// Both required properties are checked before returning, so each missing one is
			// logged.
			if (CascadedGrammarFile == null) {
				logger.error(GrammarInterpreter.PropertyError("CascadedGrammarFile"));
				status = false;
			}

			if (ModuleConfigurationDirectory == null) {
				logger.error(GrammarInterpreter.PropertyError("ModuleConfigDirectory"));
				status = false;
			}

		} else {
			return status;
		}

		if (status) {

			loggerMessage("Load cascaded grammar from the file: " + CascadedGrammarFile);
			cascade = new ReefsCascade();
			status = cascade.readFromFile(CascadedGrammarFile);

			if (!status)
				return loggerErrorMessageAndReturn(
						"Could not initialize cascaded grammar from file: " + CascadedGrammarFile);

			types = cascade.getTypes();

			// The ID of the "empty" type is looked up once here and used by sortOutputStructures
			// to drop such structures.
			EMPTY_TYPE_CODE = types.getTypeIDtoInt(GrammarInterpreter.EMPTY_TYPE);
			numberOfPhases = cascade.getNumPhases();

			loggerMessage(
					"Initialize modules specified in the module configuration directory: " + ModuleConfigurationDirectory);

			ArrayList<File> moduleConfigurationFiles = new ArrayList<File>();

			status = Files.readFileNamesFromDirectory(ModuleConfigurationDirectory, moduleConfigurationFiles);

			if (!status)
				return loggerErrorMessageAndReturn("Errors while accessing the directory: " + ModuleConfigurationDirectory
						+ " containing module configuration files.");
			String modulePath;

			int numModules = moduleConfigurationFiles.size();

			for (int i = 0; i < numModules; i++) {

				modulePath = (moduleConfigurationFiles.get(i)).getAbsolutePath();

				// Only files ending in .cfg are treated as module configurations; a module that
				// fails to initialize aborts the launch.
				if (modulePath.endsWith(".cfg")) {
					loggerMessage("Launching module specified in the file: " + modulePath);
					if (Module.initialize(ModuleConfigurationDirectory, modulePath, mPool) == null) {
						return loggerErrorMessageAndReturn(
								"Error while initializing module via loading a configuration file: " + modulePath);
					}
				}

			}

			HashMap<String, Module> cModules = mPool.getModules();

			loggerMessage(cModules.size() + " MODULES INSTALLED");

			Iterator<String> moduleIt = cModules.keySet().iterator();

			while (moduleIt.hasNext())
				loggerMessage(moduleIt.next() + " INSTALLED");

			// A flag is enabled only by the exact string true, which is case-sensitive; any other
			// value or an absent property disables it.
			if (DebugModusOn.compareTo("true") == 0)
				this.setDebugModusOn();
			else
				this.setDebugModusOff();

			// only relevant for debugging
			if (DebugAllGrammarsOn.compareTo("true") == 0)
				this.setDebugAllGrammarsModusOn();
			else
				this.setDebugAllGrammarsModusOff();

			if (DebugRuleStatistics.compareTo("true") == 0)
				this.setDebugRuleStatisticsOn();
			else
				this.setDebugRuleStatisticsOff();

			loggerMessage("Debugging mode is: " + (this.debugModusOn() ? "ON" : "OFF"));
			loggerMessage("Debugging all grammars mode is: " + (this.debugAllGrammarsModusOn() ? "ON" : "OFF"));
			loggerMessage("Debugging rule statistics is: " + (this.debugRuleStatisticsOn() ? "ON" : "OFF"));

			if (SplitingFilesIntoLine.compareTo("true") == 0)
				this.setSplitingFilesToLinesOn();
			else
				this.setSplitingFilesToLinesOff();

			loggerMessage("Spliting files into an array of lines is : " + (this.splitingFilesToLinesOn() ? "ON" : "OFF"));

		}

		return status;

	}

	/**
	 * The flag setters can override the configuration after launch; each launch sets the flags
	 * again from the properties.
	 */
	public void setDebugModusOn() {
		this.debugModusOn = true;
	}

	public void setDebugAllGrammarsModusOn() {
		this.debugAllGrammars = true;
	}

	public void setDebugRuleStatisticsOn() {
		this.debugRuleStatistics = true;
	}

	public void setSplitingFilesToLinesOn() {
		this.splitFilesToLines = true;
	}

	public void setDebugModusOff() {
		this.debugModusOn = false;
	}

	public void setDebugAllGrammarsModusOff() {
		this.debugAllGrammars = false;
	}

	public void setDebugRuleStatisticsOff() {
		this.debugRuleStatistics = false;
	}

	public void setSplitingFilesToLinesOff() {
		this.splitFilesToLines = false;
	}

	public boolean debugModusOn() {
		return this.debugModusOn;
	}

	public boolean debugAllGrammarsModusOn() {
		return this.debugAllGrammars;
	}

	public boolean debugRuleStatisticsOn() {
		return this.debugRuleStatistics;
	}

	public boolean splitingFilesToLinesOn() {
		return this.splitFilesToLines;
	}

	/**
	 * Resolves each component named in each phase grammar to a pooled module and checks each
	 * distinct module's types against the cascade. Only when nothing failed does it fill
	 * typeConvert with cascade type IDs. Errors are collected, logged and make it return false.
	 */
	private boolean checkConsistency() {

		ArrayList<String> errors = new ArrayList<String>();

		// Check if all modules are launched

		loggerMessage("Checking whether module names appearing in the grammar are launched");

		int numGrammars = cascade.getNumPhases();
		modules = new Module[numGrammars][];
		typeConvert = new short[numGrammars][][];

		HashSet<String> myModuleNames = new HashSet<String>();

		for (int i = 0; i < numGrammars; i++) {
			ReefsGrammar grammar = cascade.getGrammar(i);
			int numComponents = grammar.getNumberComponents();

			modules[i] = new Module[numComponents];
			typeConvert[i] = new short[numComponents][];

			for (int j = 0; j < numComponents; j++) {

				String componentName = grammar.getComponentName(j);
				try {
					// An unknown component leaves its slot null and is recorded as an error, which
					// also skips the conversion table below.
					modules[i][j] = mPool.getModuleViaName(componentName);

					// Create type conversion matrix typeConvert[i][j][moduleType] gives
					// global type IDs used in cascaded grammars
					int numTypes = modules[i][j].getNumberTypes();
					// The row has one entry per local module type and is filled only after all
					// checks pass.
					typeConvert[i][j] = new short[numTypes];

					myModuleNames.add(componentName);

				} catch (NoSuchModuleException e) {

					errors.add("Module: " + componentName + " declared in grammar (phase[" + i + "])"
							+ " is not present in the module pool.");
				}

			}

		}
		// Check whether global types specification is consistent with
		// type specification for each of the launched modules

		loggerMessage("Checking whether global types specification is consistent with "
				+ "type specification for each of the launched modules (which will be used)");

		Iterator<String> nameIt = myModuleNames.iterator();
		String nextModuleName;
		Module nextModule;
		while (nameIt.hasNext()) {

			nextModuleName = nameIt.next();
			nextModule = null;
			try {
				nextModule = mPool.getModuleViaName(nextModuleName);
				// Each distinct module is checked once, even if several phases use it.
				if (!nextModule.checkTypeConsistency(types))
					errors.add("Type inconsistency in module: " + nextModuleName);
			} catch (NoSuchModuleException e) {
				errors.add("Module: " + nextModuleName + " does not exist.");
			}

		}

		// Create mapping from local type IDs to global for
		// each module (local to the grammar)

		// This table converts module types into grammar types
		// It is used only if the consistency error is not encountered
		if (errors.size() == 0) {
			int numPhases = modules.length;
			for (int i = 0; i < numPhases; i++) {
				int numComponents = modules[i].length;
				for (int j = 0; j < numComponents; j++) {
					Module m = modules[i][j];
					int numTypes = modules[i][j].getNumberTypes();
					String type;
					for (int k = 0; k < numTypes; k++) {
						type = m.getTypeName(k);
						// For example, a module whose local type 0 has the name that the cascade
						// gives ID 5 gets typeConvert[i][j][0] = 5.
						typeConvert[i][j][k] = types.getTypeID(type).shortValue();
					}
				}
			}
		}

		int numErrors = errors.size();
		for (int i = 0; i < numErrors; i++) {
			loggerMessage((String) errors.get(i));
		}

		return errors.size() > 0 ? false : true;
	}

	/**
	 * Runs each module of the phase in order. Each module receives the text and the pool, so it
	 * can read results stored by earlier modules and phases. A module returning no converted
	 * result, or a pool that rejects a result, stops the phase and returns false.
	 */
	private boolean runModules(int phase, char[] inputText, ResultPool rPool) {

		if (phase < 0 || phase >= cascade.getNumPhases()) {
			return false;
		}

		int numModules = modules[phase].length;

		for (int i = 0; i < numModules; i++) {

			Object nativeResult = modules[phase][i].process(inputText, rPool);
			InputFSArrayList result = modules[phase][i].convert(nativeResult, inputText);

			if (result == null) {
				loggerMessage("Error while applying module: " + modules[phase][i].getComponentName());
				return false;
			}
			// Types are converted before storing, so later merging and matching see only cascade
			// type IDs.
			convertTypes(phase, i, result);
			boolean status;

			status = rPool.addModuleResult(modules[phase][i].getComponentName(), result, phase);
			if (status)
				status = rPool.addModuleNativeResult(modules[phase][i].getComponentName(), nativeResult, phase);
			if (!status) {
				loggerMessage("Error while adding results to result pool by: " + modules[phase][i].getComponentName()
						+ " in phase: " + phase);
				return false;
			}
		}
		return true;
	}

	/**
	 * Rewrites each structure's type in place from the module's local ID to the cascade ID, using
	 * the table built by checkConsistency.
	 */
	private void convertTypes(int phase, int module, InputFSArrayList result) {
		int len = result.size();
		for (int i = 0; i < len; i++) {
			InputFeatureStructure fs = result.get(i);
			fs.setType(typeConvert[phase][module][fs.getType()]);
		}
	}

	protected static void loggerMessage(String message) {
		logger.info(message);
	}

	/**
	 * Returns false so callers can log and fail in one statement.
	 */
	protected static boolean loggerErrorMessageAndReturn(String message) {
		logger.error(message);
		return false;
	}

	private static String PropertyError(String PropertyName) {
		return "Missing Property: " + PropertyName;
	}

}
