/*
 * Runs a cascade of grammar phases over a character array and returns the feature structures
 * produced by the last phase. launch must succeed first: it loads the cascade and the modules
 * named in a properties file, and it builds the tables that map each module's types onto the
 * global type set. In each phase the phase's modules process the text and their results go into
 * the shared ResultPool singleton. Their feature structures are then merged, possibly with the
 * previous phase's input and grammar output, into a list of disjunctions sorted by start position.
 * A filtering automaton and per-rule automata are run over that list to build new structures,
 * which the pool stores for the next phase.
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
import selritor.fs.letterfs.fsa.DictionaryLetterFSA.State;
import selritor.fs.letterfs.fsa.DictionaryLetterFSA.Transition;
import selritor.fs.letterfs.fsa.DictionaryLetterFSAStatesArrayList;
import selritor.fs.letterfs.fsa.DictionaryLetterFSATraversing;
import selritor.util.arraylist.IntArrayList;
import selritor.util.arraylist.StringArrayList;
import selritor.util.functions.Bit;
import selritor.util.functions.Files;

/**
 * Holds the loaded cascade, the modules resolved for each phase and the type tables; these are
 * null until launch fills them, so the apply methods depend on a successful launch.
 */
public final class GrammarInterpreter {

	/**
	 * Master debug switch; the per-grammar dumps and the rule statistics below only print when
	 * this is also on, because apply tests both flags together.
	 */
	private boolean debugModusOn;
	private boolean debugAllGrammars;
	private boolean debugRuleStatistics;
	/**
	 * When set, each non-empty line of an input file is analysed on its own and its result is only
	 * printed, never written to an output file.
	 */
	private boolean splitFilesToLines;
	/**
	 * Timestamps around output extraction in findMatchAtPosition; extraFinal sums them within one
	 * phase and apply resets it to 0 before each runInterpreter call.
	 */
	long extraStart,extraEnd;
	double extraFinal,total;
	/**
	 * Per-phase times in milliseconds, one slot per phase; only the two Debug entry points
	 * allocate them, and apply adds to them without checking, so apply needs them allocated first.
	 */
	double[] module_time,grammar_time,output_time;
	/**
	 * Marks a label start or end slot that no rule-automaton step has bound, so
	 * createFinalOutputStructures skips that output structure.
	 */
	private static final int UNDEFINED_POSITION = -1;
	private static final String EMPTY_TYPE = "empty";
	//numeric code of empty type
	private int EMPTY_TYPE_CODE;

	protected static  Logger logger = Logger.getLogger(GrammarInterpreter.class);
	
	/**
	 * The loaded cascade; phase i uses cascade.getGrammar(i), and getNumPhases gives
	 * numberOfPhases.
	 */
	private ReefsCascade cascade;
	private ReefsGrammarTypes types;
	private int numberOfPhases;
	private ModulePool mPool;
	/**
	 * modules[i][j] is the pooled module for component j of grammar i, resolved by name in
	 * checkConsistency.
	 */
	private Module[][] modules;
	// this is basically a hash providing conversion:
	// typeConvert[i][j][k]= n means the mapping of type k used by module j of phase i onto global type n
	// see checkConsistency() for the way this hash is built
	private short[][][] typeConvert;
	private FunctionalOperatorCall funOpPool;
	private BooleanOperatorCall boolOpPool;
	
	//                        CONSTRUCTOR
	
	public GrammarInterpreter(){
		// init() nulls every field, mPool and the operator pools included, so the pools must be
		// fetched after it and not before.
		init();
		mPool = ModulePool.getInstance();
		funOpPool = FunctionalOperatorCall.getInstance();
		boolOpPool = BooleanOperatorCall.getInstance();
		debugModusOn = false;
		debugAllGrammars = false;
		debugRuleStatistics=false;
		splitFilesToLines=false;
		EMPTY_TYPE_CODE=ReefsGrammarTypes.UNKNOWN;
		}
	
	private void init(){
	cascade = null;
	types = null;
	mPool = null;
	modules = (Module[][])null;
	typeConvert = (short[][][])null;
	numberOfPhases = 0;
	funOpPool = null;
	boolOpPool = null;
	debugModusOn = false;
	debugAllGrammars = false;
	debugRuleStatistics=false;
	splitFilesToLines=false;
	}
	
	
	//                      READ PROPERTIES
	
	public Properties readProperties(String fileName){

		// Returns null when the file cannot be read or parsed; initialize treats a null Properties
		// as a failed launch.
		Properties confProperties = new Properties();
		
		try
		 {
		 FileInputStream FIS=new FileInputStream(fileName);
		 confProperties.load(FIS);
		 FIS.close();
		 return confProperties;
		 }
		catch (IOException e){
			loggerMessage("IO ERROR while reading property file " + fileName);
			return null;
		}
	  }
	
	/**
	 * The list index is the global type ID, so position k of the result holds the name of type k.
	 */
	public StringArrayList getTypeNames(){
		StringArrayList result = new StringArrayList();
		int len = types.getNumberTypes();
		for(int i=0;i<len;++i) result.add(types.getTypeName(i));
		return result;
	}
	
	public String getTypeName(int type){
		return types.getTypeName(type);
	}
	
	public int getTypeID(String name){
		return types.getTypeID(name);
	}
	
	public String getAttributeName(int type,int which){
		return types.getAttributeName(type,which);
	}
	
	/**
	 * Maps each attribute name of the type to its position in a feature structure; if two
	 * attributes share a name, the later index wins because put overwrites.
	 */
	public HashMap<String, Integer> getAttributesForType(int typeID){
		HashMap<String, Integer> retVal=new HashMap<String, Integer>();
		int attributeCount=types.getNumberAttributesForType(typeID);
		for (int i=0;i<attributeCount;i++) {
			retVal.put(types.getAttributeName(typeID, i), i);
		}
		return retVal;
	}
  	
  	/**
  	 * Batch driver: it resets the timers, runs apply on every file (or on every line), and finally
  	 * prints per-phase averages in seconds per document, dividing the millisecond sums by 1000 and
  	 * by the number of files.
  	 */
  	public void applyToFilesDebug(ArrayList<File> inputFiles,String characterSet,File outputDir){
  		module_time=new double[numberOfPhases];
  		grammar_time=new double[numberOfPhases];
  		output_time=new double[numberOfPhases];
  		total = 0d;
		int numDocs = inputFiles.size();
		long time = 0;
		System.out.println(SystemEnv.LINE_SEPARATOR);
		for(int i=0;i<numDocs;++i){
			File f = inputFiles.get(i);
			// Prints progress at files 0, 100, 200 and so on, whatever the debug setting.
			if(i%100 == 0) System.out.println("Number of processed files: "+i);
			if(debugModusOn){
				time = System.currentTimeMillis();
				System.out.println("FILE: --------> "+f.getAbsolutePath());
				System.out.println(SystemEnv.LINE_SEPARATOR);
				}
			if(splitFilesToLines) {
				//read file into an array of strings 
				String[] Input;
				// A file that cannot be read leaves Input null, so numLines is 0 and the file
				// contributes nothing.
				try{Input = Files.FileToStringArray(f.getAbsolutePath(),characterSet);}
				catch(Exception e){
					Input = null;
					loggerMessage("problems while reading/accessing file: "+f.getAbsolutePath());
				}
				int numLines = Input != null ? Input.length : 0;
				for(int j=0; j<numLines; j++) {
					// Empty lines are skipped, so they never reach apply.
					if(Input[j].length()>0) {
						if(debugModusOn){
							System.out.println();
							System.out.println("LINE["+j+"]: "+Input[j]);
							System.out.println("-----------------------------------------------------");
						}

						InputFSDArrayList res = apply(Input[j].toCharArray());
						if(debugModusOn){
							System.out.println("Final result of applying the grammar cascade:");
							System.out.println("-----------------------------------------------------");
							System.out.println(resultsToString(res,Input[j]));
						}
					}
				}
			}
			else {
				String Input;
				// If reading fails, Input stays null; the toCharArray call below then throws, the
				// catch logs it, and res stays null, so nothing is printed or written for that
				// file.
				try{Input = Files.FileToString(f.getAbsolutePath(),characterSet);}
				catch(Exception e){
					Input = null;
					loggerMessage("Problems while reading/accessing file: "+f.getAbsolutePath());
				}

				InputFSDArrayList res = null;
				try{res = apply(Input.toCharArray());}
				catch(Exception e) {
					loggerMessage("Problems while analysing file: "+f.getAbsolutePath());
				}
				if (res != null) {

					if(debugModusOn){
						System.out.println("Final result of applying the grammar cascade:");
						System.out.println("----------------------------------------------------");
						System.out.println(resultsToString(res,Input));
						System.out.println("Num matches: " + res.size());
					}

					//write result into file
					if (outputDir != null) {
						// The separator is the platform's File.separator.
						String outputFileName = outputDir.getAbsolutePath() + File.separator + f.getName() + "-result.txt";
						// For an input named doc.txt the result goes to doc.txt-result.txt in the
						// output directory, written in the input's character set with one
						// tab-separated line per structure.
						try {
							if (debugModusOn)
								System.out.println("Writing to file: " + outputFileName);
							Files.StringBufferToFile(outputFileName, resultsToTabSeparatedAttributeValuePairs(res, Input), characterSet);
						} catch (Exception e) {
							loggerMessage("Problems while writing to file: " + outputFileName);
						}
					}
				}
			}
			if(debugModusOn){

				long timeEnd = System.currentTimeMillis();
				// Elapsed wall time of this file in seconds, e.g. 1250 ms prints as 1.25.
				double finalTime = (timeEnd-time)/(float)1000;
				System.out.println("Processing time: "+finalTime);
				}
		}
		System.out.println("Number documents: "+numDocs);
		for(int i=0;i<numberOfPhases;i++){
			System.out.println("Modules : "+i+" : "+module_time[i]/1000/numDocs);
			System.out.println("Grammar : "+i+" : "+grammar_time[i]/1000/numDocs);
			System.out.println("Output : "+i+" : "+output_time[i]/1000/numDocs);
			}
		System.out.println("Total: "+total/1000/numDocs);
		
	}
  	
  	/**
  	 * Single-text version of the debug driver: it allocates fresh timers so apply can add to them,
  	 * then prints the total and per-phase times in seconds for this one text.
  	 */
  	public InputFSDArrayList applyToTextDebug(char[] text){
  		module_time=new double[numberOfPhases];
  		grammar_time=new double[numberOfPhases];
  		output_time=new double[numberOfPhases];
  		total = 0d;

		System.out.println(SystemEnv.LINE_SEPARATOR);
		InputFSDArrayList result=apply(text);
		if(result!=null&&debugModusOn){
			System.out.println("Final result of applying the grammar cascade:");
			System.out.println("----------------------------------------------------");
			System.out.println(resultsToString(result,  new String(text)));
			System.out.println("Num matches: " + result.size());
		}

		System.out.println("Total: "+total/1000);
		for(int i=0;i<numberOfPhases;i++){
			System.out.println("Modules : "+i+" : "+module_time[i]/1000);
			System.out.println("Grammar : "+i+" : "+grammar_time[i]/1000);
			System.out.println("Output : "+i+" : "+output_time[i]/1000);

		}
		return result;
	}
  	
  	
	/**
	 * Steps the filtering automaton over one input structure. From currentState it follows the '*'
	 * transition, then the transition labelled with the type code as a char. For each attribute it
	 * follows the value's ID string, or the '#' transition when the value has no path, and then a
	 * ':' transition. Any missing step yields null. For a type-5 structure with values a and b the
	 * path is '*', (char)5, id(a), ':', id(b), ':'.
	 */
	private State moveTo(CurrentGrammarData currentG,State currentState,InputFeatureStructure fs){
	
		State cState = currentState;
		ReefsGrammar gr = currentG.currentGrammar;
	
		Transition cTransition = cState != null ? cState.getTransitionLabelledWith('*') : null;
		cState = cTransition != null ? cTransition.getTargetState() : null;
		if(cState == null) return null;
	
		cTransition = cState.getTransitionLabelledWith((char)(fs.getType()));
		cState = cTransition != null ? cTransition.getTargetState() : null;
		if(cState == null) return null;
		
		final int len = fs.getLen();
		int type = fs.getType();
	
		for(int i = 0; i < len; i++){
	    
			String attributeValue = fs.getValue(i);
			// Grammar values are stored with their quotes, so the value abc is looked up as
			// "\"abc\""; a null attribute is looked up as the quoted empty string.
			String id = (attributeValue != null) ? gr.getValueID("\""+attributeValue+"\"") : gr.getValueID("\"\"");
			State tempState = (id != null) ? DictionaryLetterFSATraversing.delta(cState,id) : null;
			if(tempState == null){
				cTransition = cState.getTransitionLabelledWith('#');
				cState = cTransition != null ? cTransition.getTargetState() : null;
			}else cState = tempState;
			cTransition = cState != null ? cState.getTransitionLabelledWith((':')) : null;
			cState = cTransition != null ? cTransition.getTargetState() : null;
			if(cState == null) break;
			}
		return cState;
	}
	
	/**
	 * A filtering state accepts when it has a '-' transition; getRuleIDs reads the rule IDs from
	 * the transitions below that same '-' target.
	 */
	private boolean isFinal(State currentState){
		Transition cTransition = currentState != null ? currentState.getTransitionLabelledWith((char)('-')) : null;
		State cState = cTransition != null ? cTransition.getTargetState() : null;
		return cState != null;
	}
	
	/**
	 * Rule automata use their own accept marker transition, not the '-' of the filtering
	 * automaton.
	 */
	private boolean isFinalForRuleAutomata(State currentState){
		Transition cTransition = currentState != null ? currentState.getTransitionLabelledWith('\ufdea') : null;
		State cState = cTransition != null ? cTransition.getTargetState() : null;
		return cState != null;
	}

	/**
	 * Refills currentRuleIDs with the label of every transition leaving the '-' target; each label
	 * is a rule ID stored as a char. The list is cleared first, so a non-final state leaves it
	 * empty.
	 */
	private void getRuleIDs(IntArrayList currentRuleIDs,State currentState){
		currentRuleIDs.clear();
		Transition cTransition = currentState != null ? currentState.getTransitionLabelledWith((char)('-')) : null;
		State cState = cTransition != null ? cTransition.getTargetState() : null;
		if(cState != null){
			cTransition = cState.getFirstTransition();
			while(cTransition != null){
				currentRuleIDs.add(cTransition.getLabel());
				cTransition = cState.getNextTransition(cTransition);
			}
		}
	}

	/**
	 * Timed pipeline: per phase it runs the modules, merges their output with the previous phase's
	 * data, runs the grammar and stores the result in the pool. The next phase then reads that
	 * result back through prepareInput. The return value is the last phase's grammar result taken
	 * from the pool.
	 */
	private InputFSDArrayList apply(char[] inputText){
		ResultPool rPool = ResultPool.getInstance();
		rPool.initialize(mPool,numberOfPhases);
		InputFSDArrayList input = null;
		InputFSDArrayList result = null;
		long startTime,endTime,tempStartTime,tempEndTime;
		startTime = System.currentTimeMillis();
		int i;
		for(i = 0; i < numberOfPhases; ++i){
			tempStartTime = System.currentTimeMillis();
			runModules(i,inputText,rPool);
			tempEndTime = System.currentTimeMillis();
			// Module time covers only process, convert and storing in the pool; the grammar-side
			// timer starts afterwards.
			module_time[i]+=tempEndTime-tempStartTime;
			tempStartTime = System.currentTimeMillis();
			input = prepareInput(i,input,rPool);
			if(debugModusOn && debugAllGrammars){
				System.out.println("Stream of input structures for the grammar interpreter at level: "+i);
				System.out.println("-----------------------------------------------------");
				System.out.println(resultsToString(input,new String(inputText))); 
				}
			// Resetting here lets output_time[i] receive only this phase's extraction time;
			// grammar_time[i] below also includes it, since its window spans prepareInput,
			// runInterpreter and storing.
			extraFinal=0;
			result = runInterpreter(input,i);
			if(debugModusOn && debugRuleStatistics){
				System.out.println("Rule application statistic at level: "+i);
				System.out.println("-----------------------------------------------------");
				System.out.println(ruleStatistics(result,i));
				}
			rPool.addGrammarApplicationResult(result,i);
			tempEndTime = System.currentTimeMillis();
			output_time[i]+=extraFinal;
			grammar_time[i]+=tempEndTime-tempStartTime;
			if(debugModusOn && debugAllGrammars){
				System.out.println("Result of the application of the grammar at level: "+i);
				System.out.println("-----------------------------------------------------");
				System.out.println(resultsToString(result,new String(inputText)));
				}
			}
		endTime = System.currentTimeMillis();
		total+=(endTime-startTime);
		return rPool.getGrammarResult(numberOfPhases-1);
		}

	/**
	 * Same phase loop as apply but without timers or debug output, so it can be called without one
	 * of the Debug entry points having allocated the timing arrays.
	 */
	public InputFSDArrayList applyOnText(char[] inputText){
		ResultPool rPool = ResultPool.getInstance();
		rPool.initialize(mPool,numberOfPhases);
		InputFSDArrayList input = null;
		InputFSDArrayList result = null;
		for(int i=0;i<numberOfPhases;++i){
			runModules(i,inputText, rPool);
			input = prepareInput(i,input,rPool);
			result = runInterpreter(input,i);
			rPool.addGrammarApplicationResult(result,i);
			}
		return rPool.getGrammarResult(numberOfPhases-1);
	}
	
	/**
	 * Working state of a k-way merge, in parallel arrays indexed by list slot: the list, its read
	 * cursor and its length. listsWithCurrentMinimum is scratch space for the slots whose head
	 * holds the smallest start, and numLists counts the filled slots.
	 */
	private class ListMerging {
		public InputFSArrayList[] inputList;
		public int[] inputListCounter;
		public int[] inputListNumElement;
		public int[] listsWithCurrentMinimum;
		public int numLists;
	
		public ListMerging(int max){
			inputList = new InputFSArrayList[max];
			inputListCounter = new int[max];
			inputListNumElement = new int[max];
			listsWithCurrentMinimum = new int[max];
			numLists = 0;
		}
	}
  	
	/**
	 * Builds the input stream for a phase. The mode comes from the previous grammar's output type
	 * ID, and phase 0 always uses 4. Mode 4 merges module outputs only. Mode 1 adds the previous
	 * grammar result, or returns it alone when no module produced anything. Mode 3 adds both the
	 * previous grammar result and the previous input. Mode 2 is like 3 but drops input items
	 * covered by grammar matches. Any other mode yields null.
	 */
	private InputFSDArrayList prepareInput(int phase,InputFSDArrayList input,ResultPool rPool){
	 int mode = (phase == 0) ? 4 : cascade.getGrammar(phase-1).getOutputTypeID();
	 int numModulesAtCurrentStage = modules[phase].length;
	 ListMerging listMerge;

	 // Sized to leave room for the module lists of this phase plus the two extra slots (grammar
	 // result and previous input) that merge may append.
	 listMerge = new ListMerging(mPool.getModules().size() * 2 + 1);
	 int currentIndex = 0;
	 for(int i=0;i<numModulesAtCurrentStage;++i){
		String name = modules[phase][i].getComponentName();
		listMerge.inputList[currentIndex] = rPool.getModuleResult(name,phase);
		// Only non-empty lists get a slot, because mergeLists reads the head element of every slot
		// whose bit is set and expects at least one.
		if(listMerge.inputList[currentIndex] != null && listMerge.inputList[currentIndex].size() > 0){
			listMerge.inputListNumElement[currentIndex] = listMerge.inputList[currentIndex].size();
			listMerge.inputListCounter[currentIndex] = 0;
			++currentIndex;
			}
		}
	 listMerge.numLists = currentIndex;
	 // The previous grammar result is only fetched for modes that merge it; it is a list of
	 // disjunctions, and merge flattens it.
	 InputFSDArrayList grammarResult = mode != 4 && phase > 0 ? rPool.getGrammarResult(phase-1) : null;
	 switch(mode){
	 	case 4: return mergeLists(listMerge);
	 	case 1: if(listMerge.numLists > 0) return merge(listMerge,null,grammarResult,false); else return grammarResult;
		case 3: return merge(listMerge,input,grammarResult,false);
		case 2: return merge(listMerge,input,grammarResult,true);
		default: return null;
		}
	}
	
	/**
	 * Appends the flattened previous grammar result and the flattened previous input, filtered
	 * when discardConsumedItems is set, after the module slots already filled, then k-way merges
	 * all slots. A null or empty grammar result adds no slot.
	 */
	private InputFSDArrayList merge(ListMerging listMerge,InputFSDArrayList previousInput,InputFSDArrayList previousGrammar,boolean discardConsumedItems){
	 //notice: previousGrammar contains disjunction lists
	 int currentNumLists = listMerge.numLists;
	 boolean[] consumed = null;
	 InputFSArrayList tempInputList = null;
	 if(previousGrammar != null && previousGrammar.size() > 0){
	 	//extract input from the grammar result and use it for the merging
	 	InputFSArrayList newInputList = previousGrammar.convertToFlatList();
	 	listMerge.inputList[currentNumLists] = newInputList;
		listMerge.inputListCounter[currentNumLists] = 0;
		listMerge.inputListNumElement[currentNumLists] = newInputList.size();
		++currentNumLists;
	 	}
	 if(previousInput != null) tempInputList = previousInput.convertToFlatList();
	 // Two-pointer sweep over grammar matches and input items, relying on both being ordered by
	 // start. For each match the span runs from its first structure's start to its largest end;
	 // input items ending before the span are skipped and items starting at or before its end are
	 // marked consumed. A match over 10..20 with items 0..4, 10..12, 15..25 and 22..30 marks the
	 // second and third only.
	 if(discardConsumedItems && tempInputList!=null && previousGrammar!=null) {
		 //mark feature structures consumed by grammar so they can be excluded from merging
		 int len = tempInputList.size();
		 // Items never reached by the sweep stay false and are kept.
		 consumed = new boolean[len];
		 Arrays.fill(consumed,false);
		 int startI = 0, startG = 0, endI = tempInputList.size(), endG = previousGrammar.size();
		 while(startG < endG) {
			 InputFeatureStructureDisjunction currentEl = previousGrammar.get(startG);
			 //start position is taken from the first feature structure
			 InputFeatureStructure fs = currentEl.getFeatureStructure(0);
			 int sizeOfCurrentEl = currentEl.getLen();
			 int currentStart = fs.getStart(), currentEnd = fs.getEnd();
			 //compute maximum end position in disjunction
			 for(int i=1; i<sizeOfCurrentEl; i++)
				 if(currentEl.getFeatureStructure(i).getEnd() > currentEnd)
					 currentEnd = currentEl.getFeatureStructure(i).getEnd();

			 // startI is never reset between matches, so each input item is visited once across
			 // the whole sweep.
			 for(;startI<endI; startI++) {
				 InputFeatureStructure fsInInput = tempInputList.get(startI);
				 if(fsInInput.getEnd()>=currentStart) break;
			 }
			 while(startI<endI) {
				 InputFeatureStructure fsInInput = tempInputList.get(startI);
				 if(fsInInput.getStart()>currentEnd) break;
				 consumed[startI++] = true;
			 }

			 startG++;
			 // Once every input item has been passed, later matches cannot mark anything more.
			 if(startI >= endI) break;
		 }
	 }

	 if(tempInputList!=null) {
		 InputFSArrayList newInputList;
		 if(consumed!=null) {
			 int len = tempInputList.size();
			 newInputList = new InputFSArrayList(tempInputList.size());
			 for(int i=0; i<len; i++)
				 if(!consumed[i]) newInputList.add(tempInputList.get(i));
		 }
		 else newInputList = tempInputList;

		 listMerge.inputList[currentNumLists] = newInputList;
		 listMerge.inputListCounter[currentNumLists] = 0;
		 listMerge.inputListNumElement[currentNumLists] = newInputList.size();
		 ++currentNumLists;
	 }
	 listMerge.numLists = currentNumLists;

	 return mergeLists(listMerge);
	}
	
	/**
	 * Merges all slots into one list of disjunctions in start order. Each round finds the smallest
	 * head start among the lists that still have items, then takes from every list holding that
	 * start all its consecutive items with that start. Lists A=[3,3,7] and B=[3,5] give
	 * {A0,A1,B0}, then {B1}, then {A2}.
	 */
	private InputFSDArrayList mergeLists(ListMerging listMerge){
	 int maxLen = 10,i;
	
	 for(i=0;i<listMerge.numLists;++i) if(listMerge.inputListNumElement[i] > maxLen) maxLen = listMerge.inputListNumElement[i];
	 // The initial capacity is twice the longest list, and at least 20.
	 InputFSDArrayList result = new InputFSDArrayList(maxLen*2);
	 // Bit i is set while list i still has items; ~(-1 << n) sets the low n bits, e.g. 3 lists
	 // give 0b111, and zero lists give 0, so the loop is skipped.
	 int hasMoreItems = (~(-1 << listMerge.numLists));
	 int listIDWithCurrentMinimum,numOfListsWithCurrentMinimum,currentList;
	 int nextMin,counter,currentMinimum;

	 InputFeatureStructure nextFs;
	 InputFSArrayList itemsInDisj = new InputFSArrayList();

	 while(hasMoreItems != 0){
	 	// The loop below stops at the lowest set bit, which exists because hasMoreItems is
	 	// non-zero here.
	 	listIDWithCurrentMinimum = 0;
   		while(!Bit.isSet(hasMoreItems,listIDWithCurrentMinimum)) ++listIDWithCurrentMinimum;
   		numOfListsWithCurrentMinimum = 0;
   		currentMinimum = (listMerge.inputList[listIDWithCurrentMinimum].get(listMerge.inputListCounter[listIDWithCurrentMinimum])).getStart();
   		listMerge.listsWithCurrentMinimum[numOfListsWithCurrentMinimum++] = listIDWithCurrentMinimum;
   		for(i=listIDWithCurrentMinimum+1;i<listMerge.numLists;++i){
	   		if(Bit.isSet(hasMoreItems,i)){
	   			nextMin = (listMerge.inputList[i].get(listMerge.inputListCounter[i])).getStart();
	   			// An equal start adds the list to the tie set; a smaller start discards the ties
	   			// collected so far and starts a new set.
	   			if(nextMin <= currentMinimum){
	   				if(nextMin < currentMinimum){
		   				numOfListsWithCurrentMinimum = 0;
	   			   		currentMinimum = nextMin;
					}
					listMerge.listsWithCurrentMinimum[numOfListsWithCurrentMinimum++] = i;
	   			}
	   		}
	   	}
	   	itemsInDisj.clear();
	   	for(i = 0;i < numOfListsWithCurrentMinimum;++i){
	   		currentList = listMerge.listsWithCurrentMinimum[i];
	   		counter = listMerge.inputListCounter[currentList];
	   		// Takes items while their start equals the minimum; each list is assumed sorted by
	   		// start, or later equal items would land in a separate disjunction.
	   		while(counter < listMerge.inputListNumElement[currentList]){
		   		nextFs = listMerge.inputList[currentList].get(counter);
		   		if(nextFs.getStart() != currentMinimum) break;
		   		else itemsInDisj.add(nextFs);
		   		++counter;
		   		}
		   	listMerge.inputListCounter[currentList] = counter;
		   	// Clearing the bit retires the exhausted list, which ends the outer loop once every
		   	// list is consumed.
		   	if(counter >= listMerge.inputListNumElement[currentList]) hasMoreItems = Bit.unsetBit(hasMoreItems,currentList);
	   		}
	   	result.add(InputFeatureStructureDisjunction.createNewInputFSD(itemsInDisj));
		}
	 return result;
	}
	
	/**
	 * Returns the index of the first disjunction after start whose first structure begins past
	 * endCharPosition, or currentInputLen if none does. With starts 0, 4, 9, 15, start 1 and end 8
	 * it returns 2.
	 */
	private int updateIndex(int start, int endCharPosition, CurrentGrammarData currentG){
		while(start < currentG.currentInputLen){
			InputFeatureStructureDisjunction singleResult = currentG.currentInput.get(start);
			if(singleResult.getFeatureStructure(0).getStart() > endCharPosition) break;
			else ++start;
			}
		return start;
	}
	
	/**
	 * Bundles one phase's grammar, its filtering automaton, its per-rule output structures, its
	 * rule priorities and the merged input, so the matching methods take a single argument.
	 */
	private class CurrentGrammarData {
		public ReefsGrammar currentGrammar;
		public DictionaryLetterFSA currentAutomaton;
		public NormalizedFeatureStructure[][] currentActions;
		public int[] currentGrammarPriorities;
		public InputFSDArrayList currentInput;
		public int currentInputLen;

		public CurrentGrammarData(ReefsGrammar grammar,InputFSDArrayList input){
			currentGrammar = grammar;
			currentAutomaton = grammar.grammarAutomaton;
			currentActions = grammar != null ? grammar.outputFS : (NormalizedFeatureStructure[][])null;
			currentGrammarPriorities = grammar.rulePriorities;
			currentInput = input;
			currentInputLen = input.size();
			}
		}
	
	/**
	 * Tries a match at each input disjunction in turn. With search type 1, a match jumps start
	 * past every disjunction beginning at or before the match end. Otherwise every position is
	 * tried, and the collected results are flattened and re-sorted by start, because matches from
	 * different positions can interleave.
	 */
	private InputFSDArrayList runInterpreter(InputFSDArrayList input,int phase){
		InputFSDArrayList result = new InputFSDArrayList();
		InputFSDArrayList singleResult = new InputFSDArrayList();
		CurrentGrammarData currentG = new CurrentGrammarData(cascade.getGrammar(phase),input);
		MatchingData mData = new MatchingData(); //matching data between current automaton and current grammar
		int searchTypeID = currentG.currentGrammar.getSearchTypeID();
		boolean longestMatch = (searchTypeID == 1);
		int start=0,end = currentG.currentInputLen, newPosition;
		// A position with no output advances by one, unless rules fired but all output was dropped
		// (emptyMatch); in longest-match mode such a region is still skipped.
		while(start < end){
			newPosition = findMatchAtPosition(searchTypeID,start,singleResult,currentG,mData);
			if(singleResult.size() == 0){
				if(mData.emptyMatch == false){
					++start;
					continue;
					}
				}
			else result.add(singleResult);
			// newPosition is the chosen end plus one, so a match ending at character 20 returns
			// 21, and updateIndex skips every disjunction starting at or before 20. It returns 0
			// when nothing was extracted, which just moves to start+1.
			if(longestMatch) start = updateIndex(start+1,newPosition-1,currentG);
			else ++start;
			}
		if(!longestMatch){
			InputFSArrayList flatList = result.convertToFlatList();
			flatList.sort(InputFeatureStructureComparatorAccordingToStartPos.getInstance());
			result = InputFSDArrayList.createFromSortedInputFSArrayList(flatList);
			}
		return result;
		}

	/**
	 * Search state reused for every start position and cleared per call. fsaInstances keeps every
	 * instance created during one search, so the indices in currentInstances, in
	 * currentLongestMatches and in each instance's parent link stay valid. candidateInstances maps
	 * target state to end position to the indices of the disjunction members that lead there.
	 */
	private class MatchingData {
		public IntArrayList currentLongestMatches;
		public FilteringAutomatonInstanceArrayList fsaInstances; //automata instances for grammar cascade filtering
		public IntArrayList currentInstances;
		public HashMap<State,HashMap<Integer,IntArrayList>> candidateInstances; //State -> {endPosition,Trasitions_ArrayList}+
		public boolean emptyMatch;

		public MatchingData(){
			currentLongestMatches = new IntArrayList(100);
			currentInstances = new IntArrayList(100);
			fsaInstances = new FilteringAutomatonInstanceArrayList(300);
			candidateInstances = new HashMap<State,HashMap<Integer,IntArrayList>>(100);
			emptyMatch = false;
			}

		public void clear(){
			currentInstances.clear();
			currentLongestMatches.clear();
			fsaInstances.clear();
			emptyMatch = false;
			candidateInstances.clear();
			}
		}
	
	/**
	 * Breadth-first run of the filtering automaton from disjunction index start. In each round
	 * every live instance consumes its next disjunction; members that reach the same target state
	 * with the same end are folded into one new instance. The new instance then continues at the
	 * first disjunction starting after that end. Accepting instances are recorded, and afterwards
	 * rule outputs are extracted and pruned into singleResult. The return value is the chosen end
	 * plus one, or 0.
	 */
	private int findMatchAtPosition(int searchTypeID,int start,InputFSDArrayList singleResult,CurrentGrammarData currentG,MatchingData mData){
		IntArrayList prioritizedAutomataInstances = new IntArrayList(10);
		IntArrayList prioritizedRuleIDs = new IntArrayList(10);
		IntArrayList tobeInspectedInstances = new IntArrayList();
		mData.clear();
		FilteringAutomatonInstance fsaInst = new FilteringAutomatonInstance();
		State initState = currentG.currentAutomaton.getInitialState();
		fsaInst.setState(initState);
		fsaInst.setNextDisjunctionID(start);
		mData.fsaInstances.add(fsaInst);
		mData.currentInstances.add(0);
		int i,j,nextDisj,currentInstanceID;
		InputFeatureStructure nextFs;
		State tState,cState;
		InputFeatureStructureDisjunction cDisj;
		int currentMaxEnd = 0;
		singleResult.clear();
		while(mData.currentInstances.size()>0){
			tobeInspectedInstances.clear();
			int numCurrentInstances = mData.currentInstances.size();
			//for each instance pick first inputDisjunction: to take into account combinations, we then match against all structures
			//inside the current inputDisjunction (not only the first one)
			for(i = 0;i < numCurrentInstances; ++i){
				currentInstanceID = mData.currentInstances.get(i);
				fsaInst = mData.fsaInstances.get(currentInstanceID);
				nextDisj = fsaInst.getNextDisjunctionID();
				cState = fsaInst.getState();
				cDisj = currentG.currentInput.get(nextDisj);
				int numStructures = cDisj.getLen();
				//find all possible transitions for each structure in the input disjunction from the current state
				mData.candidateInstances.clear();
				for(j = 0;j < numStructures; ++j){
					nextFs = cDisj.getFeatureStructure(j);
					// At the initial state, a member whose type cannot start any rule is skipped
					// before the costlier moveTo walk.
					if(cState.equals(initState) && !currentG.currentGrammar.isTypeAtInitialState(nextFs.getType())) continue;
					tState = moveTo(currentG,cState,nextFs);
					 if(tState != null){
						HashMap<Integer,IntArrayList> stateIn = mData.candidateInstances.get(tState);
						Integer endOfNextFs = new Integer(nextFs.getEnd());
						if(stateIn == null){
							IntArrayList stateInA = new IntArrayList(5);
							stateInA.add(j);
							HashMap<Integer,IntArrayList> newElement = new HashMap<Integer,IntArrayList>();
							newElement.put(endOfNextFs,stateInA);
							mData.candidateInstances.put(tState,newElement);
						}else {
							IntArrayList stateInA = stateIn.get(endOfNextFs);
							if(stateInA == null){
								stateInA = new IntArrayList(5);
								stateInA.add(j);
								stateIn.put(endOfNextFs,stateInA);
							}else stateInA.add(j);
							}
						}
					}
				Iterator<State> it1 = mData.candidateInstances.keySet().iterator();
				while(it1.hasNext()){
					tState = it1.next();
					HashMap<Integer,IntArrayList> transList = mData.candidateInstances.get(tState);
					Iterator<Integer> transIterator = transList.keySet().iterator();
					while(transIterator.hasNext()){
						Integer nextEnd = transIterator.next();
						int nEnd = nextEnd.intValue();
						IntArrayList trans = transList.get(nextEnd);
						//nextEnd.intValue() =~ maxEnd
						int maxEnd = nEnd;
						// The next disjunction depends on this group's end, so different end
						// positions give separate instances even when they reach the same state.
						int nextDisjID = updateIndex(nextDisj,maxEnd,currentG);
						// The new instance records its state, the disjunction it consumed, the
						// member indices used, its parent instance, the next disjunction to read
						// and the end character.
						FilteringAutomatonInstance newAutomatonInstance = FilteringAutomatonInstance.createInstance(tState,nextDisj,trans.size(),trans,currentInstanceID,nextDisjID,maxEnd);
						mData.fsaInstances.add(newAutomatonInstance);
						// Instances that have run out of input are not expanded further, but they
						// are still stored and can be recorded as accepting below.
						if(nextDisjID < currentG.currentInputLen) tobeInspectedInstances.add(mData.fsaInstances.size()-1);
						if(isFinal(tState)) mData.currentLongestMatches.add(mData.fsaInstances.size()-1);
						}
					}
				}
			// Swaps the two lists so the next round reads this round's new instances and the old
			// list is reused as scratch.
			IntArrayList tempInstances = mData.currentInstances;
			mData.currentInstances = tobeInspectedInstances;
			tobeInspectedInstances = tempInstances;
			}
		
		//check label results
		extraStart = System.currentTimeMillis();
		InputFSArrayList outputStructures = extractOutputStructures(prioritizedAutomataInstances,prioritizedRuleIDs,currentG,mData);
		if(outputStructures != null){
			if(outputStructures.size() > 0) currentMaxEnd = sortOutputStructures(singleResult,outputStructures,searchTypeID,currentG);
			if(singleResult.size() == 0) mData.emptyMatch = true;
			}
		extraEnd = System.currentTimeMillis();
		extraFinal += extraEnd - extraStart;
		return currentMaxEnd;
		}

	/**
	 * Scratch tables for one rule application: variable values indexed by variable ID, and the
	 * start and end characters of each output structure indexed by label. There are 256 slots
	 * each, so IDs and labels must stay below 256.
	 */
	private class LabelBindingData {
		public String[] variableBindings;
		public int[] labelBindingStart;
		public int[] labelBindingEnd;
		
		public LabelBindingData(){
			variableBindings = new String[256];
			labelBindingStart = new int[256];
			labelBindingEnd = new int[256];
			}
		}
	
	/**
	 * Pairs each accepting filtering instance with every rule ID found at it, and runs each rule's
	 * own automaton along the matched path. Only rule automata that reach their accept marker with
	 * the path fully consumed produce output structures. Several rules and instances can each add
	 * structures, so the result can hold many candidates; it is null when no rule accepted.
	 */
	private InputFSArrayList extractOutputStructures(IntArrayList prioritizedAutomataInstances,IntArrayList prioritizedRuleIDs,CurrentGrammarData currentG,MatchingData mData){
		int i,j,ruleID,instanceID,cFAIindex,pathSize,nextDisj;
		DictionaryLetterFSA automaton;
		State cState,initState;
		FilteringAutomatonInstance fAInst,cFAI,filterFsaInst;
		RuleAutomatonInstance ruleInst,newRuleInst;
		RuleAutomatonInstanceArrayList ruleFsaInstances;
		InputFeatureStructureDisjunction cDisj;
		InputFeatureStructure nextFs;
		IntArrayList aInstancesOnThePath = new IntArrayList();
		IntArrayList tobeInspectedInstances = new IntArrayList();
		//search for automata that have reached their final states and
		//collect the IDs of the rules that can be applied to the input
		//disjunction of feature structures
		int numMatches = mData.currentLongestMatches.size();
		prioritizedAutomataInstances.clear();prioritizedRuleIDs.clear();
		IntArrayList currentRuleIDs = new IntArrayList();
		for(i=0;i<numMatches;++i){
			instanceID = mData.currentLongestMatches.get(i);
			fAInst = mData.fsaInstances.get(instanceID);
			getRuleIDs(currentRuleIDs,fAInst.getState());
			int numIDs = currentRuleIDs.size();
			for(j=0;j<numIDs;++j){
				prioritizedAutomataInstances.add(instanceID);
				int nextRuleID=currentRuleIDs.get(j);
				prioritizedRuleIDs.add(nextRuleID);
				}
			}
		if(prioritizedAutomataInstances.size() == 0) return null;
		DictionaryLetterFSAStatesArrayList statesL = new DictionaryLetterFSAStatesArrayList();
		IntArrayList labelIndices = new IntArrayList();
		InputFSArrayList result = new InputFSArrayList();
		LabelBindingData labelBindingData = new LabelBindingData();
		VariableBindingArrayList tempVarBindings = new VariableBindingArrayList();
		HashSet<RuleAutomatonInstance> RAI = new HashSet<RuleAutomatonInstance>();
		int numCurrentInstances,currentInstanceID;
		// extract output feature structures for each accepted rule id
		//there might be more than one rule id compatible with the current disjunction of feature structures
		//in this situation it is possible to generate more than one output feature structure...
		for(i=0;i<prioritizedAutomataInstances.size();++i){
			ruleID = prioritizedRuleIDs.get(i);
			// ruleAutomata is indexed by rule ID, so every ID read from the filtering automaton
			// must be a valid rule index.
			automaton = currentG.currentGrammar.ruleAutomata[ruleID];
			aInstancesOnThePath.clear();
			cFAIindex = prioritizedAutomataInstances.get(i);
			cFAI = mData.fsaInstances.get(cFAIindex);
			//collect the path in the main automaton that lead to the current completed rule which will be used to restrict the search space in the rule automata
			collectPath(aInstancesOnThePath,cFAIindex,mData.fsaInstances);
			// The path is stored last-to-first and ends with the root instance, so size-2 is the
			// instance that consumed the first disjunction; the rule automaton counts pathIndex
			// down from there to -1.
			pathSize = aInstancesOnThePath.size()-2;
			//check whether rule automata holds, if yes create output feature structure
			//CHECK THIS: if I want to change this model and let rule automata have epsilon moves then I will need to change the process below
			mData.currentInstances.clear();
			// The rule instance list and its index list are rebuilt per rule, while
			// mData.currentInstances is borrowed as the worklist because the filtering search is
			// finished.
			initState = automaton.getInitialState();
			ruleFsaInstances = new RuleAutomatonInstanceArrayList();
			ruleInst = RuleAutomatonInstance.createInstance(initState,pathSize,FilteringAutomatonInstance.UNDEFINED,null,null);
			ruleFsaInstances.add(ruleInst);
			mData.currentInstances.add(0);
			while(mData.currentInstances.size()>0){
				tobeInspectedInstances.clear();
				numCurrentInstances = mData.currentInstances.size();
				for(j=0;j < numCurrentInstances; ++j){
					// RAI is cleared per parent instance, so duplicate child instances are
					// suppressed only among the children of the same parent.
					RAI.clear();
					currentInstanceID = mData.currentInstances.get(j);
					ruleInst = ruleFsaInstances.get(currentInstanceID);
					cState = ruleInst.getState();
					int pathIndex = ruleInst.getNextDisjunctionID();
					mData.candidateInstances.clear();
					nextDisj = -1;
					if(pathIndex >= 0){
						nextDisj = aInstancesOnThePath.get(pathIndex);
						filterFsaInst = mData.fsaInstances.get(nextDisj);
						cDisj = currentG.currentInput.get(filterFsaInst.disjunctionID);
						int[] indices = filterFsaInst.disjunctionElementIDs;
						int numStructures = indices.length;
						// A label opened here takes the start of the first member of the
						// disjunction that the filtering instance consumed.
						int start = cDisj.getFeatureStructure(indices[0]).getStart(); //TODO: extract start position of the whole disjunction instead?

						//check for label starts
						statesL.clear();
						labelIndices.clear();
						// A label-start marker moves to new states without consuming input; the
						// label index read from the transition says which output structure begins
						// at this position.
						if(getStatesAfterLabel(cState,statesL,labelIndices,'\ufde8')){
							int numNewInstances = labelIndices.size();
							for(int l=0;l<numNewInstances;++l){
								LabelBinding newLabelBinding = LabelBinding.createInstance(true,(byte)(labelIndices.get(l)),start);
								newRuleInst = RuleAutomatonInstance.createInstance(statesL.get(l),pathIndex,currentInstanceID,newLabelBinding,null);
								if(!RAI.contains(newRuleInst)){
									ruleFsaInstances.add(newRuleInst);
									tobeInspectedInstances.add(ruleFsaInstances.size()-1);
									RAI.add(newRuleInst);
									}
								}
							}

						//simple transition (not epsilon moves really "move" the input)
						for(int l=0;l<numStructures;++l){
							// Only the disjunction members that the filtering instance actually
							// used are tried, which confines the rule automaton to the matched
							// path.
							nextFs = cDisj.getFeatureStructure(indices[l]);
							Transition currentTransition = cState.getFirstTransition();
							while(currentTransition != null){
								char currentLabel = currentTransition.getLabel();
								// Every other label indexes a feature-structure pattern in
								// transitionFS; the three marker labels are skipped here because
								// they are handled as moves that consume no input.
								if(currentLabel != '\ufde8' && currentLabel != '\ufde9' && currentLabel != '\ufdea'){
									NormalizedFeatureStructure normFs = currentG.currentGrammar.transitionFS[currentLabel];
									if(matchInputStructure(tempVarBindings,nextFs,normFs)){
										// Consuming a member moves one step along the path, to
										// pathIndex-1.
										newRuleInst = RuleAutomatonInstance.createInstance(currentTransition.getTargetState(),pathIndex-1,currentInstanceID,null,null); 
										if(tempVarBindings.size()>0){
											VariableBindings newVarBindings = new VariableBindings();
											newVarBindings.setBindings(tempVarBindings);
											newRuleInst.setVariableBindings(newVarBindings);
											}
										if(!RAI.contains(newRuleInst)){
											ruleFsaInstances.add(newRuleInst);
											tobeInspectedInstances.add(ruleFsaInstances.size()-1);
											RAI.add(newRuleInst);
											}
										}
									}
								currentTransition = cState.getNextTransition(currentTransition);
								}
							}
					}else{
						// With the path fully consumed, a rule state with the accept marker yields
						// output; any other state at this point simply produces nothing.
						if(isFinalForRuleAutomata(cState)){
							//extract output feature structures
							collectVariableAndLabelBindings(labelBindingData,currentInstanceID,ruleFsaInstances,ruleID,currentG);
							// Every structure from this match gets the filtering instance's end
							// character as its end position.
							createFinalOutputStructures(labelBindingData,ruleID,cFAI.getCharEnd(),result,currentG);
							}
						}
						
					//check for epsilon moves
					statesL.clear();labelIndices.clear();
					// A label-end marker closes a label at the end of the first member of the
					// disjunction consumed by the previous step, which sits at pathIndex+1 on the
					// reversed path.
					if(getStatesAfterLabel(cState,statesL,labelIndices,'\ufde9')){
						int numNewInstances = labelIndices.size();
						for(int l=0;l<numNewInstances;++l){
							filterFsaInst = mData.fsaInstances.get(aInstancesOnThePath.get(pathIndex+1));
							cDisj = currentG.currentInput.get(filterFsaInst.disjunctionID);
							int endChar = cDisj.getFeatureStructure(filterFsaInst.disjunctionElementIDs[0]).getEnd();
							LabelBinding newLabelBinding = LabelBinding.createInstance(false,(byte)(labelIndices.get(l)),endChar);
							newRuleInst = RuleAutomatonInstance.createInstance(statesL.get(l),pathIndex,currentInstanceID,newLabelBinding,null);
							if(!RAI.contains(newRuleInst)){
								ruleFsaInstances.add(newRuleInst);
								tobeInspectedInstances.add(ruleFsaInstances.size()-1);
								RAI.add(newRuleInst);
								}

							}
						}
					}
				IntArrayList tempInstances = mData.currentInstances;
				mData.currentInstances = tobeInspectedInstances;
				tobeInspectedInstances = tempInstances;
				}
			}
		return result;
		}

	/**
	 * Builds one feature structure per output slot of the rule whose start and end labels are both
	 * bound. Attribute constants are copied first and then overridden by bound variables. Function
	 * calls then write into variables, and the attributes are refreshed from them. Boolean
	 * predicates run last, and any predicate returning false drops the structure.
	 */
	private void createFinalOutputStructures(LabelBindingData labelBindingData,int ruleID,int maxEndPosition,InputFSArrayList results,CurrentGrammarData currentG){
		NormalizedFeatureStructure[] outFS = currentG.currentActions[ruleID];

		int len,i,j,k,varID;
		byte numAttr,numAttr2;
		NormalizedFeatureStructure outputFS;
		len = outFS.length;
		for(i=0;i<len;++i){
			// Unbound slots are left out, so a rule whose path skipped a label produces fewer
			// structures.
			if(labelBindingData.labelBindingStart[i] != UNDEFINED_POSITION && labelBindingData.labelBindingEnd[i] != UNDEFINED_POSITION){
				outputFS = outFS[i];
				if(outputFS!=null) {
					InputFeatureStructure finalOutputFS = new InputFeatureStructure();
					finalOutputFS.setPosition(labelBindingData.labelBindingStart[i],labelBindingData.labelBindingEnd[i]);

					finalOutputFS.setType((short)outputFS.getType());
					// Attributes are sized by the global type's attribute count, which is assumed
					// to fit in a byte.
					numAttr = (byte)(types.getNumberAttributesForType(outputFS.getType()));
					finalOutputFS.initializeAttributes(numAttr);
					numAttr2 = outputFS.getLen();
					for(j=0;j<numAttr2;++j){
						String tempValue = outputFS.getValue(j);
						// Removes the first and last character, so the stored constant "\"NP\""
						// becomes NP.
						if(tempValue!=null) tempValue=tempValue.substring(1, tempValue.length()-1);
						finalOutputFS.setAttribute(j,tempValue);
						varID = outputFS.getVariable(j);
						if(varID != NormalizedFeatureStructure.UNBOUND){
							String variableValue = labelBindingData.variableBindings[varID];
							if(variableValue != null) finalOutputFS.setAttribute(j,variableValue); //TODO: MAYBE IGNORE THE FEATURE STRUCTURE ALLTOGETHER ???
							}
						}
					int numFuncCalls = outputFS.getNumFuncCalls();
					if(numFuncCalls > 0){
						for(k=0;k<numFuncCalls;++k){
							FuncCallSpecification fCs = outputFS.getFunccCallSpecification(k);
							int numArgs = fCs.numberOfArguments();
							String[] arguments = new String[numArgs];
							int l;
							for(l=0;l<numArgs;++l){
								if(fCs.isArgumentVariable(l)){
									int vId = fCs.getArgumentVariable(l);
									// An unbound variable is passed as the empty string, never as
									// null.
									arguments[l] = labelBindingData.variableBindings[vId] != null ? labelBindingData.variableBindings[vId] : "";
									}
								else arguments[l] = fCs.getArgumentString(l);
								}
							// A failing function call is logged and leaves the destination
							// variable as it was.
							try{
								//assign resulting value to the destination variable
								labelBindingData.variableBindings[fCs.getVariable()] = funOpPool.callOperator(fCs.getName(),arguments);
								}
							catch(Exception e) {loggerMessage(e.getMessage());}
							}
						// Applied again because the function calls may have changed variables that
						// attributes are bound to.
						for(k=0;k<numAttr2;++k){
							varID = outputFS.getVariable(k);
							if(varID != NormalizedFeatureStructure.UNBOUND){
								String variableValue = labelBindingData.variableBindings[varID];
								if(variableValue != null) finalOutputFS.setAttribute(k,variableValue);
								}
							}
						}
					boolean booleanPredicatesTrue = true;
					int numBoolCalls = outputFS.getNumBoolCalls();
					if(numBoolCalls>0){
						for(k=0;k<numBoolCalls;++k){
							BooleanPredicateSpecification bPS = outputFS.getBooleanPredicateSpecification(k);
							int numArgs = bPS.numberOfArguments();
							String[] arguments = new String[numArgs];
							int l;
							for(l=0;l<numArgs;++l){
								if(bPS.isArgumentVariable(l)){
									int vId = bPS.getArgumentVariable(l);
									arguments[l] = labelBindingData.variableBindings[vId] != null ? labelBindingData.variableBindings[vId] : "";
									}
								else arguments[l] = bPS.getArgumentString(l);
								}
							// A predicate that throws is logged and does not change
							// booleanPredicatesTrue, so evaluation continues with the next
							// predicate.
							try{
								boolean boolRetValue = boolOpPool.callOperator(bPS.getName(), arguments);
								if(!boolRetValue){
									booleanPredicatesTrue = false;
									break; //stop evaluation
									}
								}catch(Exception e){loggerMessage("Exception while applying boolean predicate: "+bPS.getName()+" : "+e.getMessage());}
							}
						}
					if(booleanPredicatesTrue){
						finalOutputFS.setRuleID(ruleID);
						// The end position is the filtering match end, shared by every structure
						// of this match; sortOutputStructures groups by it.
						finalOutputFS.setEndPosition(maxEndPosition);
						results.add(finalOutputFS);
						}
					}
				}
			}
		}

	/**
	 * Resets the variable slots used by the rule and the label slots of its output structures,
	 * because LabelBindingData is reused across rules. It returns early, leaving the label slots
	 * untouched, when the rule ID is out of range or the action table size differs from the rule
	 * count.
	 */
	private void initializeVariableAndLabelBindings(LabelBindingData labelBindingData,int ruleID,CurrentGrammarData currentG){
		int i,len=currentG.currentGrammar.getNumberOfRules();
		if(!(ruleID >=0 && ruleID<len)) return;
		int howMany = currentG.currentGrammar.numVariablesForRule[ruleID];
		for(i=0;i<howMany;++i) labelBindingData.variableBindings[i] = null;
		NormalizedFeatureStructure[][] outFS =currentG.currentActions;
		if(outFS.length!=len) return;
		howMany = outFS[ruleID]!=null ? outFS[ruleID].length : 0;
		for(i=0;i<howMany;++i){
			labelBindingData.labelBindingStart[i] = UNDEFINED_POSITION;
			labelBindingData.labelBindingEnd[i] = UNDEFINED_POSITION;
			}
		}
	
	/**
	 * Walks from the accepting rule instance back to the initial one through parent IDs. Because
	 * the walk runs backwards, a variable seen again gets the earlier value prepended, so bindings
	 * "New" then "York" on the path read "New York". For labels the last write wins, which is the
	 * binding closest to the path start.
	 */
	private void collectVariableAndLabelBindings(LabelBindingData labelBindingData,int ruleAutomataInstanceID,RuleAutomatonInstanceArrayList ruleFsaInstances,int ruleID,CurrentGrammarData currentG){
		int nextInstID = ruleAutomataInstanceID,numVar,j,curId;
		RuleAutomatonInstance rA;
		LabelBinding labelB;
		VariableBindings variableB;
		initializeVariableAndLabelBindings(labelBindingData,ruleID,currentG);
		VariableBinding currentVarBinding;
		while(nextInstID != RuleAutomatonInstance.UNDEFINED){
			rA = ruleFsaInstances.get(nextInstID);
			labelB = rA.getLabelBinding();
			if(labelB != null){
				if(labelB.startOfLabel) labelBindingData.labelBindingStart[labelB.getIndex()] = labelB.getValue();
				else labelBindingData.labelBindingEnd[labelB.getIndex()] = labelB.getValue();
				}
			else{
				variableB = rA.getVariableBindings();
				if(variableB!=null){
					numVar = variableB.getNumBindings();
					for(j=0;j<numVar;++j){
						currentVarBinding = variableB.getBinding(j);
						curId = currentVarBinding.getVariableID();
						String curBin = labelBindingData.variableBindings[curId];
						// An empty existing value counts as unset, so it is replaced rather than
						// joined with a space.
						boolean append = curBin != null ? curBin.length() > 0 : false;
						if(append){
							labelBindingData.variableBindings[curId] = currentVarBinding.getValue() + " " + curBin;
							}
						else{
							labelBindingData.variableBindings[curId] = currentVarBinding.getValue();
							}
						}
					}
				}
			nextInstID = rA.getPreviousInstanceID();
			}
		}

	/**
	 * Prunes the candidates into singleResult. Except for search type 3, only the leading run that
	 * shares the first structure's end position is kept after sorting. Among those, only the
	 * highest rule priority survives, with empty-type structures removed. The rest are grouped by
	 * equal start into disjunctions. The return value is that end position plus one, or the first
	 * start plus one for type 3.
	 */
	private int sortOutputStructures(InputFSDArrayList singleResult,InputFSArrayList outputStructures,int searchTypeID,CurrentGrammarData currentG){
		InputFSArrayList featureStructureList = new InputFSArrayList();
		Comparator<InputFeatureStructure> myComparator; 
		if(searchTypeID != 3) myComparator = InputFeatureStructureComparator.getInstance();
		else myComparator = InputFeatureStructureComparatorAccordingToStartPos.getInstance();
		outputStructures.sort(myComparator);
		// The caller only calls this with a non-empty list, so index 0 is safe.
		int i=0,lastPos=outputStructures.get(0).getStart()+1,size=outputStructures.size();
		int whereToEnd = size;
		if(searchTypeID != 3){
			lastPos = outputStructures.get(0).getEndPosition();
			// The empty loop body just advances whereToEnd to the first structure with a different
			// end position.
			for(whereToEnd=1;whereToEnd<size && outputStructures.get(whereToEnd).getEndPosition()==lastPos;++whereToEnd){}
			lastPos+=1;
			}

	 	IntArrayList structuresToConsider = new IntArrayList(5);
	 	InputFeatureStructure previousFS = outputStructures.get(0);
		// The first structure sets the starting priority even if it is of the empty type and not
		// kept, so it can still suppress lower-priority structures.
		int currentPriority = currentG.currentGrammarPriorities[previousFS.getRuleID()];
		if(previousFS.getType() != EMPTY_TYPE_CODE) structuresToConsider.add(0);
		for(i=1;i<whereToEnd;++i){
			InputFeatureStructure currentFS = outputStructures.get(i); 
			int newPriority = currentG.currentGrammarPriorities[currentFS.getRuleID()];
			// Priorities 2, 5, 5, 1 in order keep the second and third: the 5 clears the earlier
			// candidate, and the 1 is skipped.
			if(newPriority > currentPriority){
				structuresToConsider.clear();
				currentPriority= newPriority;
				}
			else if(newPriority < currentPriority) continue;
			previousFS = currentFS;
			if(previousFS.getType() != EMPTY_TYPE_CODE) structuresToConsider.add(i);
			}

		if(structuresToConsider.size()>0){
			previousFS = outputStructures.get(structuresToConsider.get(0));
			int currentStartPosition = previousFS.getStart();
			featureStructureList.add(previousFS);
			int sizeStructs = structuresToConsider.size();
			for(i = 1; i < sizeStructs; ++i){
				InputFeatureStructure currentFS = outputStructures.get(structuresToConsider.get(i));
				int nextPosition = currentFS.getStart();
				// Kept structures are in comparator order, so a new start value closes the current
				// disjunction.
				if(nextPosition != currentStartPosition){
					if(featureStructureList.size()>0) singleResult.add(InputFeatureStructureDisjunction.createNewInputFSD(featureStructureList));
					featureStructureList.clear();
					currentStartPosition = nextPosition;
					}
				else{
					// A structure is skipped only when it duplicates the structure kept just
					// before it, in region and content.
					if(currentFS.matchesTheSameRegion(previousFS)){
						if(currentFS.hasEqualContent(previousFS)) continue;
						}
					}
				previousFS = currentFS;
				featureStructureList.add(currentFS);
				}
			if(featureStructureList.size()>0) singleResult.add(InputFeatureStructureDisjunction.createNewInputFSD(featureStructureList));
			}
		return lastPos;
		}

	/**
	 * Fills the list from the given instance back through parent links to the root, whose parent
	 * is UNDEFINED, so the list is in reverse path order.
	 */
	private void collectPath(IntArrayList aInstancesOnThePath,int indexOfLastInstance,FilteringAutomatonInstanceArrayList fAList){
		int previousInstanceID;
		aInstancesOnThePath.add(indexOfLastInstance);
		FilteringAutomatonInstance fA = fAList.get(indexOfLastInstance);
		previousInstanceID = fA.getPreviousInstanceID();
		while(previousInstanceID != FilteringAutomatonInstance.UNDEFINED){
			aInstancesOnThePath.add(previousInstanceID);
			fA = fAList.get(previousInstanceID);
			previousInstanceID = fA.getPreviousInstanceID();
			}
		}

	/**
	 * Checks one input structure against a rule pattern. The type and attribute count must match,
	 * and each quoted pattern constant must equal the quoted input value. A null pattern value
	 * accepts anything, and a null input matches only the quoted empty string. Pattern
	 * ["\"noun\"", unset with variable 3] against input [noun, cat] matches and binds variable 3
	 * to cat.
	 */
	private boolean matchInputStructure(VariableBindingArrayList tempVarBindings,InputFeatureStructure iFs,NormalizedFeatureStructure nFs){
		if(nFs.getType() != iFs.getType()) return false;
		final int len = iFs.getLen();
		if(nFs.getLen() != len) return false;
		// Bindings are cleared only once the type and length checks pass; callers read them only
		// after a true result.
		tempVarBindings.clear();
		for(int i = 0; i < len; ++i){
			String currentValue = nFs.getValue(i);
			String inputValue =iFs.getValue(i);
			if(currentValue!=null){
				if(inputValue != null){
					if(currentValue.compareTo("\""+inputValue+"\"") != 0) return false;
				} else if(currentValue.compareTo("\"\"") != 0) return false;
			}
			// Null input values are not bound, so the variable keeps whatever other steps give it.
			if(nFs.getVariable(i) != NormalizedFeatureStructure.UNBOUND && inputValue!=null){
				tempVarBindings.add(VariableBinding.createInstance(nFs.getVariable(i),inputValue));
				}
			}
		return true;
		}
	
	/**
	 * Appends one (target state, label index) pair for each transition below the marker target; it
	 * does not clear the lists, so callers do. It returns true whenever the marker exists, even
	 * with no pairs.
	 */
	private boolean getStatesAfterLabel(State state,DictionaryLetterFSAStatesArrayList states,IntArrayList labelIndices,char label){
		Transition currentTransition = state.getTransitionLabelledWith(label);
		State currentState = currentTransition != null ? currentTransition.getTargetState() : null;
		if(currentState != null){
			currentTransition = currentState.getFirstTransition();
			while(currentTransition != null){
				states.add(currentTransition.getTargetState());
				labelIndices.add(currentTransition.getLabel());
				currentTransition = currentState.getNextTransition(currentTransition);
				}
			return true;
			}
		return false;
		}
	
	
	//                                MAIN
	public static void main(String args[]){
		
		// args[0] must name the properties file; it is passed to readProperties and then to
		// launch.
		String configurationFile = args[0];
		GrammarInterpreter gInterpreter = new GrammarInterpreter();
		
		Properties confProperties = gInterpreter.readProperties(configurationFile);
		
		// Files are processed only when the resources load and pass the consistency check.
		if((gInterpreter.launch(confProperties))){
			//Directory containing the input files
			String InputFileDirectory = confProperties.getProperty("InputFileDirectory",null);
			//Character set encoding of the input files
		    String CharacterSet = confProperties.getProperty("CharacterSet","UTF-8");
		    String OutputFileDirectory = confProperties.getProperty("OutputFileDirectory",null);
			ArrayList<File> myFiles = new ArrayList<File>();
			// Every file in the input directory is analysed, in the order the listing returns
			// them.
			boolean status=Files.readFileNamesFromDirectory(InputFileDirectory,myFiles);
			if(!status){
				loggerErrorMessageAndReturn("Errors encountered while reading the directory: "+InputFileDirectory);
				System.exit(0);
				}
			status=true;
			File outputDir = null;
			if(OutputFileDirectory!=null) {
				outputDir = new File(OutputFileDirectory);
				// The output directory is optional; when given, it must exist and be writable, and
				// when absent no result files are written.
				if (!(outputDir.isDirectory() && outputDir.canWrite())) status = false;
			}
			if(!status){
				loggerErrorMessageAndReturn("Errors encountered while accessing the directory: "+OutputFileDirectory);
				System.exit(0);
				}

			gInterpreter.applyToFilesDebug(myFiles,CharacterSet,outputDir);
		}
	}
	
	//                               RESULTS TO_STRING

	public String resultsToString(InputFSDArrayList result,String Input){
		
		// Prints each structure of each disjunction followed by a dashed line, and one more dashed
		// line closes every disjunction.
		if(result == null) return null;
				
		int numDisj = result.size();
		
		// The argument is only the initial capacity of the buffer.
		StringBuffer output = new StringBuffer(numDisj);
		
		for(int i=0;i<numDisj;++i){
		InputFeatureStructureDisjunction current = result.get(i);

		int size = current.getLen();
		for(int j=0;j<size;++j){
			output.append(structureToString(current.getFeatureStructure(j),Input));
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
	 * Counts kept structures per rule ID for one phase and lists every rule, including those
	 * applied 0 times. Each rule ID must be below the grammar's rule count, since it indexes
	 * stats.
	 */
	private String ruleStatistics(InputFSDArrayList result,int level){
		
		ReefsGrammar myGrammar = cascade.getGrammar(level);
		int numRules = myGrammar.getNumberOfRules();
		int[] stats = new int[numRules];
		Arrays.fill(stats,0);
		int numDisj = (result != null) ? result.size() : 0;
		int totalCount = 0;
		StringBuffer output = new StringBuffer(numDisj);
		
		for(int i=0;i<numDisj;++i){
			InputFeatureStructureDisjunction current = result.get(i);
			int size = current.getLen();
			for(int j=0;j<size;++j){
				InputFeatureStructure myFS = current.getFeatureStructure(j);
				stats[myFS.getRuleID()]++;
				++totalCount;
				}
		}
		String myStat;
		for(int i=0;i<numRules;++i){
			myStat = "Rule: <"+myGrammar.getRuleName(i)+">  :  "+stats[i];
			output.append(myStat);
			output.append(SystemEnv.LINE_SEPARATOR);
			}
		myStat = "Total number of rules applied: "+totalCount;
		output.append(myStat);
		output.append(SystemEnv.LINE_SEPARATOR);
		return output.toString();
	}

  	/**
  	 * Flattens disjunctions: every structure becomes one line, and the grouping is not marked.
  	 */
  	private StringBuffer resultsToTabSeparatedAttributeValuePairs(InputFSDArrayList result, String input){

  		int i,j;
  		if(result == null) return null;

  		int numDisj = result.size();

  		StringBuffer output = new StringBuffer(numDisj);

  		for(i=0;i<numDisj;++i){
  			InputFeatureStructureDisjunction current = result.get(i);

  			int size = current.getLen();
  			for(j=0;j<size;++j){
  				output.append(structureToTabSeparatedAttibuteValuePairs(current.getFeatureStructure(j),input));
  				output.append(SystemEnv.LINE_SEPARATOR);
  				}
  			}

  		return output;
  	}

    private String structureToString(InputFeatureStructure result,String Input){
		StringBuffer out= new StringBuffer();
		int start=result.getStart();
		int end = result.getEnd();
		// The end index is inclusive, hence end+1; whitespace runs collapse to single spaces, so
		// "a  big\ncat" over 0..9 prints as "a big cat ".
		StringTokenizer sT = new StringTokenizer(Input.substring(start,end+1), " \t\n\r");
		out.append("CONTENT: ");
		while (sT.hasMoreTokens()) {
			out.append(sT.nextToken());
			out.append(' ');
		}
		out.append(SystemEnv.LINE_SEPARATOR);
		out.append("POSITION: ");
		out.append('[');out.append(start);out.append(',');out.append(end);out.append("]");
		out.append(SystemEnv.LINE_SEPARATOR);
		out.append("STRUCTURE-TYPE: ");
		int type = result.getType();
		out.append(types.getTypeName(type));
		out.append(SystemEnv.LINE_SEPARATOR);
		final int len = result.getLen();
		out.append("FEATURES:");
		out.append(SystemEnv.LINE_SEPARATOR);
		for(int i = 0; i < len; ++i){
			out.append(types.getAttributeName(type,i));
			out.append('=');
			if(result.getValue(i) != null) out.append(result.getValue(i));
			else out.append('-');
			if ((i+1)<len) out.append(SystemEnv.LINE_SEPARATOR);
			}
		return out.toString();
	}

    /**
     * Builds one line: the quoted covered text, the start, the end, the type name, then name and
     * value pairs for non-null attributes, all tab-separated, e.g. "a b"\t0\t2\tT\tattr\tx.
     */
    private String structureToTabSeparatedAttibuteValuePairs(InputFeatureStructure result,String Input){
		StringBuffer out= new StringBuffer();
		int start=result.getStart();
		int end = result.getEnd();
		StringTokenizer sT = new StringTokenizer(Input.substring(start,end+1), " \t\n\r");
		out.append('"');
		while (sT.hasMoreTokens()) {
			out.append(sT.nextToken());
			if (sT.hasMoreTokens()) out.append(' ');
		}
		out.append('"');
		out.append('\t');
		out.append(start);
		out.append('\t');
		out.append(end);
		out.append('\t');
		int type = result.getType();
		out.append(types.getTypeName(type));
		final int len = result.getLen();
		for(int i = 0; i < len; ++i){
			if(result.getValue(i) != null) {
				out.append('\t');
				out.append(types.getAttributeName(type,i));
				out.append("\t");
				out.append(result.getValue(i));
			}
		}
		return out.toString();
	}   

	//                        LAUNCH
	
	public boolean launch(Properties configuration){
		// Loads the resources and then checks their consistency; both must pass before any apply
		// call, because checkConsistency builds modules and typeConvert.
		loggerMessage("Launching the grammar interpreter");
		loggerMessage("Loading resources started");
		if(initialize(configuration) == false){
			return loggerErrorMessageAndReturn("Error encountered while loading the resources specified in the configuration properties: ");
			}
		loggerMessage("Loading resources ended");
		loggerMessage("Checking consistency of resources started");
		if(checkConsistency() == false) 
			return loggerErrorMessageAndReturn("Incosistencies in the loaded resources were encountered");
		loggerMessage("Checking consistency of resources ended");
		loggerMessage("Launching the grammar interpreter completed");
		return true;
	}

	
   private boolean initialize(Properties confProperties){
 	
 	// Requires CascadedGrammarFile and ModuleConfigDirectory, and logs every missing one before
 	// failing. It then loads the cascade and the global types, initializes each module
 	// configuration into the pool, and sets the debug and split flags.
 	boolean status = true;
 	
 	loggerMessage("Reading configuration properties");
 	status = confProperties != null; 
	String CascadedGrammarFile = null;
	String ModuleConfigurationDirectory = null;
    String DebugModusOn = null;
    String DebugAllGrammarsOn = null;
    String SplitingFilesIntoLine = null;
    String DebugRuleStatistics = null;

 	if(status){
 		//Read the configuration properties
 	    CascadedGrammarFile = confProperties.getProperty("CascadedGrammarFile");
 		ModuleConfigurationDirectory = confProperties.getProperty("ModuleConfigDirectory");
 		DebugModusOn = confProperties.getProperty("DebugModusOn","");
 		DebugAllGrammarsOn = confProperties.getProperty("DebugAllGrammarsOn","");
 		SplitingFilesIntoLine = confProperties.getProperty("SplitingFilesIntoLine","");
 		DebugRuleStatistics = confProperties.getProperty("DebugRuleStatistics","");

 		if(CascadedGrammarFile == null){
 			logger.error(PropertyError("CascadedGrammarFile"));
 			status = false;
 			}
 		if(ModuleConfigurationDirectory == null){
 			logger.error(PropertyError("ModuleConfigDirectory"));
 			status = false;
 			}

 	}
	if(status){
 		loggerMessage("Load cascaded grammar from the file: " + CascadedGrammarFile);
		cascade = new ReefsCascade();
		// A failed grammar load aborts at once, so types and numberOfPhases stay unset.
		status = cascade.readFromFile(CascadedGrammarFile);
		if(status == false) return loggerErrorMessageAndReturn("Could not initialize cascaded grammar from file: "+CascadedGrammarFile);
		types = cascade.getTypes();
		// Looked up after the types are loaded, so sortOutputStructures can recognise the empty
		// type.
		EMPTY_TYPE_CODE=types.getTypeIDtoInt(EMPTY_TYPE);
		numberOfPhases = cascade.getNumPhases();
		loggerMessage("Initialize modules specified in the module configuration directory: "+ModuleConfigurationDirectory);
		ArrayList<File> moduleConfigurationFiles = new ArrayList<File>();
		status = Files.readFileNamesFromDirectory(ModuleConfigurationDirectory,moduleConfigurationFiles);
		if(!status) 
			return loggerErrorMessageAndReturn("Errors while accessing the directory: "+ModuleConfigurationDirectory+" containing module configuration files.");
		//launch All the Modules listed in the given directory:
		int numModules = moduleConfigurationFiles.size();
		for(int i=0;i<numModules;++i){
			String modulePath = moduleConfigurationFiles.get(i).getAbsolutePath();
			// Only files ending in .cfg configure modules; other files in the directory are
			// ignored.
			if(modulePath.endsWith(".cfg")){
				loggerMessage("Launching module specified in the file: "+modulePath);
				if(Module.initialize(ModuleConfigurationDirectory,modulePath,mPool) == null)
					return loggerErrorMessageAndReturn("Error while initializing module via loading a configuration file: "+modulePath);
				}
			}
		//Check module pool
		HashMap<String,Module> cModules = mPool.getModules();

		loggerMessage(cModules.size()+ " MODULES INSTALLED");
		Iterator<String> it1 = cModules.keySet().iterator();
		while(it1.hasNext()){
			loggerMessage(it1.next()+ " INSTALLED");
			}

		// The flags default to "" and are on only for the exact, case-sensitive value true.
		if(DebugModusOn.compareTo("true")==0) setDebugModusOn();
		else setDebugModusOff();
		if(DebugAllGrammarsOn.compareTo("true")==0) setDebugAllGrammarsModusOn();
		else setDebugAllGrammarsModusOff();
		if(DebugRuleStatistics.compareTo("true")==0) setDebugRuleStatisticsOn();
		else setDebugRuleStatisticsOff();
		loggerMessage("Debugging mode is: " + (debugModusOn() ? "ON" : "OFF"));
		loggerMessage("Debugging all grammars mode is: " + (debugAllGrammarsModusOn() ? "ON" : "OFF"));
		loggerMessage("Debugging rule statistics is: " + (debugRuleStatisticsOn() ? "ON" : "OFF"));
		if(SplitingFilesIntoLine.compareTo("true")==0) setSplitingFilesToLinesOn();
		else setSplitingFilesToLinesOff();
		loggerMessage("Spliting files into an array of lines is : " + (splitingFilesToLinesOn() ?  "ON" : "OFF"));
		}

 	return status;
 }
   
   public void setDebugModusOn(){
 	debugModusOn = true;
   }
 
   public void setDebugAllGrammarsModusOn(){
	   	debugAllGrammars = true;
   }

   public void setDebugRuleStatisticsOn(){
	   	debugRuleStatistics = true;
   }
   public void setSplitingFilesToLinesOn(){
	   	splitFilesToLines = true;
   }

   public void setDebugModusOff(){
	   	debugModusOn = false;
   }
 
   public void setDebugAllGrammarsModusOff(){
	   	debugAllGrammars = false;
   }

   public void setDebugRuleStatisticsOff(){
	   	debugRuleStatistics = false;
   }

   public void setSplitingFilesToLinesOff(){
	   	splitFilesToLines = false;
   }

   public  boolean debugModusOn(){
 	return debugModusOn;
   }

   public  boolean debugAllGrammarsModusOn(){
	return debugAllGrammars;
   }

   public  boolean debugRuleStatisticsOn(){
 	return debugRuleStatistics;
   }
   
   public  boolean splitingFilesToLinesOn(){
 	return splitFilesToLines;
   }

   //                        CHECK CONSISTENCY
   
   private boolean checkConsistency(){
		
		// Resolves every grammar component to a pooled module and collects the missing ones as
		// errors. It then checks the type consistency of each distinct module in use. Only when
		// there are no errors does it fill typeConvert with global IDs looked up by type name.
		// Every error is logged, and any error makes launch fail.
		ArrayList<String> errors = new ArrayList<String>();
	   
		loggerMessage("Checking whether module names appearing in the grammar are launched");
		
		int numGrammars = cascade.getNumPhases();
		modules = new Module[numGrammars][];
		typeConvert = new short[numGrammars][][];
	    HashSet<String> myModuleNames = new HashSet<String>();
		
		for(int i = 0; i < numGrammars; ++i){
			ReefsGrammar grammar = cascade.getGrammar(i);
			int numComponents = grammar.getNumberComponents();
			modules[i] = new Module[numComponents];
			typeConvert[i] = new short[numComponents][];
			for(int j = 0; j < numComponents; ++j){
				String componentName = grammar.getComponentName(j);
				try{
					modules[i][j] = mPool.getModuleViaName(componentName);
					int numTypes = modules[i][j].getNumberTypes();
					// Each row has one slot per module-local type; the slots are filled below only
					// if no errors were found.
					typeConvert[i][j] = new short[numTypes]; 
					myModuleNames.add(componentName);
				}catch(NoSuchModuleException e){errors.add("Module: "+componentName+" declared in grammar (phase["+i+"]) is not present in the module pool.");}
			}
		}
	   	
	   
	   //To be paranoiac we check whether the global specificaion of types is consistent with
	   //the type specification of each of the modules which will be effectively used
	   
	   loggerMessage("Checking whether global types specification is consistent with type specification for each of the launched modules (which will be used)");
			
	   Iterator<String> it1 = myModuleNames.iterator();
	   while(it1.hasNext()){
		  String nextModuleName = it1.next();
		  Module nextModule = null;
		  try{
			  nextModule = mPool.getModuleViaName(nextModuleName);
			  if(!nextModule.checkTypeConsistency(types)){errors.add("Type inconsistency in module: "+nextModuleName);};
			}catch(NoSuchModuleException e){errors.add("Module: "+nextModuleName+" does not exist.");}
		}

	   if(errors.size() == 0){
		   //initialize type conversion mapping
		   //has to be moved somewhere else (at least save check consistency for error control)
		 
		   int numPhases = modules.length;

		   for(int i=0;i<numPhases;++i){
			 int numComponents = modules[i].length;
			 for(int j=0;j<numComponents;++j){
				Module m = modules[i][j];
				int numTypes = modules[i][j].getNumberTypes();
				for(int k=0;k<numTypes;++k){
					String type = m.getTypeName(k);
					// Global type IDs are stored as shorts, so each must fit in that range.
					typeConvert[i][j][k] = types.getTypeID(type).shortValue();
					}
				}
			 }
		}

	   int numErrors = errors.size();
	   for(int i=0;i<numErrors;++i) loggerMessage(errors.get(i));
	   return (errors.size() > 0 ? false : true);
	   
   }

 //                        RUN SINGLE MODULE

   private boolean runModules(int phase,char[] inputText,ResultPool rPool){
	   
	   // Runs the phase's modules in order, storing each one's converted and native results in the
	   // pool under its component name. It stops at the first module whose conversion fails or
	   // whose results cannot be stored. An out-of-range phase returns false without running
	   // anything.
	   if(phase >= 0 && phase < cascade.getNumPhases()){

		    int numModules = modules[phase].length;
		    for(int i=0;i<numModules;++i){
		    	Object nativeResult = modules[phase][i].process(inputText,rPool);
		   	InputFSArrayList result = modules[phase][i].convert(nativeResult,inputText);
		   	if(result == null){
		    		loggerMessage("Error while applying module: "+modules[phase][i].getComponentName());
		    		return false;
		   		}
		   	// Types must be remapped before the results are stored, because the grammar and the
		   	// other phases work with global type IDs.
		   	convertTypes(phase,i,result);
		   	boolean status = rPool.addModuleResult(modules[phase][i].getComponentName(),result,phase);
		   	if(status) status = rPool.addModuleNativeResult(modules[phase][i].getComponentName(),nativeResult,phase);		     
		   	if(status == false){
		   		loggerMessage("Error while adding results to result pool by: "+modules[phase][i].getComponentName()+" in phase: "+phase);
		   		return false;
		   		}
		   	}
		    return true;
    	}
	   else return false;
	   }
   
   private void convertTypes(int phase,int module,InputFSArrayList result){
	   int len = result.size();
	   for(int i=0;i<len;++i){
		   InputFeatureStructure fs = result.get(i);
		   // Rewrites each type in place, so module j of phase i maps local type 2 to
		   // typeConvert[i][j][2]; local types outside the module's declared range would fail
		   // here.
		   fs.setType(typeConvert[phase][module][fs.getType()]);
	   }
   }
   
   //                       LOGGERS

   protected static void loggerMessage(String message) { logger.info(message); }

   /**
    * Always returns false so callers can log and fail in one return statement.
    */
   protected static boolean loggerErrorMessageAndReturn(String message){
	  logger.error(message);
	  return false;
   }

   private static String PropertyError(String PropertyName){
 	  return "Missing Property: "+PropertyName;  
   } 


}
