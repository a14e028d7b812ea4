package it.jrc.lt.regexpfs;

import dk.brics.automaton.Automaton;

import it.jrc.lt.automaton.auxiliary.AutomatonUtilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import selritor.fs.letterfs.fsa.DictionaryLetterFSA;
import selritor.fs.letterfs.fsa.DictionaryLetterFSATraversing;
import selritor.util.functions.Files;

/**
 * Class representing a regular grammar.
 *
 */
public class ReefsGrammar {

	// Transition symbols

	static final char TYPE_START = '*';
	static final char ATTRIBUTE_VALUE_MARKER = ':';
	static final char ANY_VALUE = '#';
	static final char RULE_ID_MARKER = '-';
	static final char LABEL_START_MARKER =  '\ufde8';
	static final char LABEL_END_MARKER =  '\ufde9';
	static final char RULE_END_MARKER =  '\ufdea';


	// Internal integer conventions

	static final int OUTPUT_TYPE_GRAMMAR_AND_UNCONSUMED = 2;

	static final int OUTPUT_TYPE_ALL =  3;

	static final int OUTPUT_TYPE_GRAMMAR = 1;
	static final int OUTPUT_TYPE_NONE = 4;
	static final int OUTPUT_TYPE_UNKNOWN = 0;

	
	  static final int SEARCHING_STRATEGY_LONGEST_MATCH = 1;
	  static final int SEARCHING_STRATEGY_ALL_LONGEST_MATCHES= 2;
	  static final int SEARCHING_STRATEGY_ALL_MATCHES = 3;
	  static final int SEARCHING_STRATEGY_UNKNOWN = 0;
	

	// Symbol table for all the types (i.e. information from the Types file)
	private transient ReefsGrammarTypes types;

	// Maps the concatenation of a rule name and a RHS label name
	// to the index of the corresponding action in that rule
	private transient HashMap<String,Integer> labels;

	// Array for output feature structures (per rule, per action)
	NormalizedFeatureStructure[][] outputFS;

	// Array for rule priorities
	int[] rulePriorities;

	// Array for the number of variables occuring in each rule
	int[] numVariablesForRule;
	// Map containing as keys a contenation of the rule name and the variable name
	// and mapping to the index of the variable within that rule
	private transient HashMap<String,Byte> variablesInRule;


	private transient int globalVariableCounter;

	private transient Automaton[][] specialAutomata;

	private HashMap<String,String> mapValueToID;


	private transient Rule[] rules;

	// Name of the grammar file
	private transient String grammarFile;

	// Priorities file
	private transient String prioritiesFile;

	// Array of FSAs for rules
	DictionaryLetterFSA[] ruleAutomata;

	// Names of rules
	String[] ruleName;

	// Automaton filtering fired rules
	DictionaryLetterFSA grammarAutomaton;

	private transient HashMap<String,Integer> globalAlphabet;

	private transient ArrayList<NormalizedFeatureStructure> tempFS;

	// Feature structures labelling the transitions of the rule automata
	NormalizedFeatureStructure[] transitionFS;

	private transient int globalAlphabetCounter;


	private transient HashMap<String,Rule> ruleNameToRule;

	// List of components
	private Components components;

	// Output type as string (grammar, grammar_and_unconsumed, all, none)
	private String outputType;

	// One of the internal representations of output type
	private int outputTypeID;

	// Search mode: longest match, all longest match, all
	private String searchMode;

	// One of the internal integer representations of search mode
	private int searchModeID;

	// typesAtInitialState[i] is true iff the grammar automaton, after reading '*'
	// from its initial state, has an outgoing transition labelled with type i
	private boolean[] typesAtInitialState;



	/**
	 * Determines whether a particular type occurs at the initial state of
	 * the grammar FSA.
	 */
	 boolean isTypeAtInitialState(short type){
		// Type IDs outside the array range, including negative shorts, count as not present at the
		// initial state.
		if ((type >=0) && (type < typesAtInitialState.length)){
			return typesAtInitialState[type];
		} else return false;
	}



	/**
	 * String representation of the output type (grammar, grammar_and_unconsumed, all, none).
	 */
	public void setOutputType(String outputType) {
		this.outputType = outputType;

		// Unknown or null strings map to OUTPUT_TYPE_UNKNOWN, which checkOutputType reports as an
		// error.
		if (outputType==null){
			this.outputTypeID = ReefsGrammar.OUTPUT_TYPE_UNKNOWN;
		} else

			if (outputType.compareTo("grammar")==0){
				this.outputTypeID = ReefsGrammar.OUTPUT_TYPE_GRAMMAR;
			} else

				if (outputType.compareTo("grammar_and_unconsumed")==0){
					this.outputTypeID = ReefsGrammar.OUTPUT_TYPE_GRAMMAR_AND_UNCONSUMED;
				} else

					if (outputType.compareTo("all")==0){
						this.outputTypeID = ReefsGrammar.OUTPUT_TYPE_ALL;
					} else

						if (outputType.compareTo("none")==0){
							this.outputTypeID = ReefsGrammar.OUTPUT_TYPE_NONE;
						} else{
							this.outputTypeID = ReefsGrammar.OUTPUT_TYPE_UNKNOWN; 
						}
	}


	/**
	 * String representation of the search mode (longest_match, all_longest_matches, all_match).
	 */
	public void setSearchMode(String mode) {
		this.searchMode = mode;

		// Unknown or null modes map to SEARCHING_STRATEGY_UNKNOWN, which checkSearchMode reports
		// as an error.
		if (mode==null){
			this.searchModeID = ReefsGrammar.SEARCHING_STRATEGY_UNKNOWN;
		} else

			if (mode.compareTo("longest_match")==0){
				this.searchModeID = ReefsGrammar.SEARCHING_STRATEGY_LONGEST_MATCH;
			} else

				if (mode.compareTo("all_longest_matches")==0){
					this.searchModeID = ReefsGrammar.SEARCHING_STRATEGY_ALL_LONGEST_MATCHES;
				} else

					if (mode.compareTo("all_match")==0){
						this.searchModeID = ReefsGrammar.SEARCHING_STRATEGY_ALL_MATCHES;
					} else 
					{
						this.searchModeID = ReefsGrammar.SEARCHING_STRATEGY_UNKNOWN;  
					}
	}



	/**
	 * Returns a string representation of the output type.
	 */
	public String getOutputType() {
		return this.outputType;
	}

	/**
	 * Returns an integer representation of the output type.
	 */
	public int getOutputTypeID() {
		return this.outputTypeID;
	}



	/**
	 * Returns string representation of the search mode.
	 */
	public String getSearchMode() {
		return this.searchMode;
	}

	/**
	 * Returns an integer representation of the search mode.
	 */
	public int getSearchTypeID() {
		return this.searchModeID;
	}



	/**
	 * Returns the name of the output component with the given index,
	 * as specified in the settings of the Grammar file.
	 * @param index index of the component
	 * @return component name, or null if there is none
	 */
	public String getComponentName(int index){
		if (components == null){
			return null;
		}
		return (index >= 0 && index < components.getNumberComponents()) ? components.getComponent(index): null;
	}

	/**
	 * Returns the number of output components, as specified in the settings of the Grammar file.
	 * @return number of components
	 */
	public int getNumberComponents(){
		if (components == null){
			return 0;
		}
		return (components.getNumberComponents());
	}


	/**
	 * Sets the list of component names.
	 */
	public void setComponents(Components newComponents){
		// A null argument leaves the current components unchanged. Otherwise they are copied.
		if (newComponents != null) this.components = new Components(newComponents);
	}


	// Methods for the creation and manipulation of instances of the class
	// ------------------------------------------------------------------------------------- //

	// Auxiliary methods for the creation of instances
	// ------------------------------------------------------------------------------------- //

	/**
	 * Getter method for the name of the grammar file.
	 * @return grammarFile
	 */
	String getGrammarFileName() {
		return grammarFile;
	}

	/**
	 * Getter method for the priorities file.
	 * @return prioritiesFile
	 */
	String getPrioirtiesFileName() {
		return prioritiesFile;
	}

	void setGrammarFileName(String name) {
		this.grammarFile = name;
	}

	/**
	 * Setter method for the priorities file.
	 * @param name
	 */
	void setPrioritiesFileName(String name) {
		this.prioritiesFile = name;
	}

	/**
	 * Getter method for the associated types.
	 * @return  types of the grammar
	 */
	ReefsGrammarTypes getAssociatedTypes() {
		return types;
	}

	/**
	 * Returns an array of all the rules for the grammar.
	 * @return  rules
	 */
	Rule[] getRules() {
		return rules;
	}

	/**
	 * Returns the internal ID associated with the given character
	 * value.
	 */
	String getValueID(String s) {
		return mapValueToID.get(s);
	}    

	
	/**
	 * Returns number of rules contained in the grammar.
	 * @return number of rules
	 */
	private int getNumberRules() {
		return (rules != null) ? rules.length : 0;
	}

	/**
	 * Returns number of rules aka as rule automata contained in the grammar.
	 * @return number of rules
	 */
	public int getNumberOfRules() {
		return (ruleAutomata != null) ? ruleAutomata.length: 0;
	}

	/**
	 * Returns the i-th rule.
	 * @param index index of the rule
	 * @return the rule, or null if the index is out of range
	 */
	Rule getRule(int index) {
		// Throws a NullPointerException if no rules have been set.
		return index >= 0 && index < rules.length ? rules[index]: null;
	}

	
	/**
	 * Returns the name of the i-th rule.
	 * @param index index of the rule
	 * @return the rule name, or null if the index is out of range
	 */
	String getRuleName(int index) {
		return index >= 0 && index < ruleName.length ? ruleName[index]: null;
	}

	/**
	 * Sets the array of rules to the one given as argument.
	 * @param newRules new array of rules
	 */
	void setRules(Rule[] newRules) {
		int len = newRules.length;
		this.rules = new Rule[len];
		for (int i=0;i<len;i++) {
			rules[i] = (newRules[i] != null) ? new Rule(newRules[i]): null;
		}
	}

	/**
	 * Sets the array of rules to the one given as argument.
	 * @param newRules new array of rules
	 */
	void setRules(ArrayList<Rule> newRules) {
		int len = newRules.size();
		this.rules = new Rule[len];
		for (int i=0;i<len;i++) {
			rules[i] = new Rule(newRules.get(i));
		}
	}

	/**
	 * Check a given feature structure (part of the LHS of a rule),
	 * whether type and attributes used in the feature structure
	 * are appropriate w.r.t. the associated type vector.
	 * @param fs the feature structure to be checked
	 * @return status of compilation
	 */
	ReefsGrammarCompilationStatus checkLHSFS(FeatureStructure fs, Rule rule, HashSet<String> typesOnLHS, HashSet<String> variablesInLHS) {
		ReefsGrammarCompilationStatus statusComp = ReefsGrammarCompilationStatus.createInstance();

		// Get type
		Type type = fs.getType();

		// Get type name
		String typeName = type.getName();

		// Get all AV pairs associated with this FS
		AttributeValuePair[] avp = fs.getAVPairs();

		// Check if type name is OK
		if (!types.isType(typeName)) {
			statusComp.addError("[" + getGrammarFileName() + "] " + "Non-declared type \"" + typeName + "\"" + 
					" in the rule \"" + rule.getName() + "\"" +
					" at line: " + type.getBeginLine() + " and column: " + type.getBeginColumn());
		} else {
			if (avp != null) {
				// Number of attributes
				int numAttr = avp.length;
				// Check attributes
				HashSet<String> attributeNames = new HashSet<String>();
				HashSet<String> variableNames = new HashSet<String>();

				for (int i=0;i<numAttr;i++) {
					Attribute a = avp[i].getAttribute();
					String aName = a.getName();
					if (attributeNames.contains(aName)) {
						statusComp.addError("[" + getGrammarFileName() + "] " + "Attribute \"" + aName + "\"" + 
								" at line: " + a.getBeginLine() + " and column: " + a.getBeginColumn() + 
								" appears more than once in the same feature structure");
					} else attributeNames.add(aName);
					if (!types.isAttribute(typeName, aName)) {
						statusComp.addError("[" + getGrammarFileName() + "] " + "Attribute \"" + aName + "\"" + 
								" at line: " + a.getBeginLine() + " and column: " + a.getBeginColumn() + 
								" is not appropriate for type \"" + typeName + "\"");
					}
					// Check if values are OK

					// Get value (either Value or Variable)
					Value val = avp[i].getValue();
					if (val != null) {
						Variable v = val.getVariable();
						if (v != null) {
							String vName = v.getName();
							if (variableNames.contains(vName)) {
								statusComp.addError("[" + getGrammarFileName() + "] " + "Variable \"" + vName + "\"" + 
										" at line: " + v.getBeginLine() + " and column: " + v.getBeginColumn() + 
										" appears more than once in the same feature structure on the LHS");
							} else variableNames.add(vName);
							// Only the first sighting of a variable in a rule gets a new index.
							// Later uses, on either side, reuse it.
							if (variablesInRule.get(rule.getName()+" "+vName)==null) {
								// Variable indexes count up from zero per rule. checkRules resets
								// globalVariableCounter for each rule, and the final count becomes
								// numVariablesForRule. The index is cast to byte.
								variablesInRule.put(rule.getName()+" "+vName,new Byte((byte)globalVariableCounter));
								variablesInLHS.add(vName);
								globalVariableCounter++;
							}
						}
					}

				}
			}

			// Add the type of current FS to the list of types on LHS
			String typeOfCurrentFS = fs.getType().getName();
			if (!typesOnLHS.contains(typeOfCurrentFS)){
				typesOnLHS.add(typeOfCurrentFS);
			}

		}
		return statusComp;
	}
	
	/**
	 * Check a given feature structure (part of the RHS of a rule),
	 * whether type and attributes used in the feature structure
	 * are appropriate w.r.t. the associated type vector.
	 * Also if there exists a function call to a non-existing
	 * Java class we report an error
	 * @param fs the feature structure to be checked
	 * @param rule the rule in which this FS occurs
	 * @param foA list of functional operator assignments
	 * @param boP list of boolean predicates
	 * @param varOnRHS variables on RHS
	 * @param typesOnRHS set of types that appear on the RHS of the rule
	 * @param variablesInLHS variables that occur on the LHS of the rule
	 * @return status of compilation
	 */
	ReefsGrammarCompilationStatus checkRHSFSandFO(FeatureStructure fs, Rule rule, 
			ArrayList<FunctionalOperatorAssignment> foA, 
			ArrayList<BooleanPredicateAssignment> boP,
			HashSet<String> varOnRHS, 
			HashSet<String> typesOnRHS, 
			HashSet<String> variablesInLHS) {
		ReefsGrammarCompilationStatus statusComp = ReefsGrammarCompilationStatus.createInstance();

		// Get type
		Type type = fs.getType();

		// Get type name
		String typeName = type.getName();

		// Get all AV pairs associated with this FS
		AttributeValuePair[] avp = fs.getAVPairs();

		// List of variables occuring in the RHS of the rule
		HashSet<String> variablesInRHS = new HashSet<String>();
		// List of variables in functional expressions
		HashSet<String> variablesInFoAssigmnents = new HashSet<String>();
		// List of variable used as arguments in FO and BP
		HashSet<String> variablesAsFoBpArguments = new HashSet<String>();

		// Check if type name is OK
		if (types.isType(typeName)) {
			if (avp != null) {
				// Number of attributes
				int numAttr = avp.length;
				// Check attributes
				HashSet<String> attributeNames = new HashSet<String>();
				for (int i=0;i<numAttr;i++) {
					Attribute a = avp[i].getAttribute();
					String aName = a.getName();
					if (attributeNames.contains(aName)) {
						statusComp.addError("[" + getGrammarFileName() + "] " + "Attribute \"" + aName + "\"" + 
								" at line: " + a.getBeginLine() + " and column: " + a.getBeginColumn() + 
								" appears more than once in the same feature structure");
					} else attributeNames.add(aName);
					if (!types.isAttribute(typeName, aName)) {
						statusComp.addError("[" + getGrammarFileName() + "] " + "Attribute \"" + aName + "\"" + 
								" at line: " + a.getBeginLine() + " and column: " + a.getBeginColumn() + 
								" is not appropriate for type \"" + typeName + "\"");
					}
					// Check if values are OK

					// Get value (either Value or Variable)
					Value val = avp[i].getValue();
					if (val != null) {
						Variable v = val.getVariable();
						if (v != null) {
							String vName = v.getName();
							if (variablesInRule.get(rule.getName()+" "+vName)==null) {
								// A variable first seen on the RHS still gets an index. It is not
								// added to variablesInLHS, so the check below warns about it
								// unless an FO assignment defines it.
								variablesInRule.put(rule.getName()+" "+vName,new Byte((byte)globalVariableCounter));
								globalVariableCounter++;
							}
							if (!variablesInRHS.contains(vName)) {
								variablesInRHS.add(vName);
								varOnRHS.add(vName);
							}
						}
					}

				}
			}

			// Add the type of current FS to the list of types on RHS
			String typeOfCurrentFS = fs.getType().getName();
			if (!typesOnRHS.contains(typeOfCurrentFS)){
				typesOnRHS.add(typeOfCurrentFS);
			}

			
			// Check functional expressions
			//-----------------------------------------------
			int numOperators = (foA != null)? foA.size(): 0; 
			for (int i=0; i<numOperators; i++){
				FunctionalOperatorAssignment fA = foA.get(i);
				FunctionalOperatorName fAN = fA.getName();
				String name = fAN.getName();
				Variable vF = fA.getVariable();
				String vFName = vF.getName();
				int numArgs = fA.getNumArguments();
				if (!variablesInFoAssigmnents.contains(vFName)) {
					variablesInFoAssigmnents.add(vFName);
				} else {
					statusComp.addError("[" + getGrammarFileName() + "] " + "Variable \"" + vFName + "\"" + 
							" at line: " + vF.getBeginLine() + " and column: " + vF.getBeginColumn() + 
							" appears more than once in the list of functional operator assignemnts in the RHS of the rule " + rule.getName());
				}
				// Check if functional operator exist
				Class opClass = null;
				try {
					// An operator exists if a class of that name can be loaded from the funop
					// package through the context class loader. Any Exception or Error during
					// loading is reported as "not implemented" instead of being thrown.
					opClass = Thread.currentThread().getContextClassLoader().loadClass("it.jrc.lt.regexpfs.funop."+name);
				} catch (java.lang.Exception e) {
					opClass = null;
				} catch (java.lang.Error e) {
					opClass = null;
				}
				if (opClass == null) {
					statusComp.addError("[" + getGrammarFileName() + "] " + "Functional operator \"" + name + "\"" + 
							" at line: " + fAN.getBeginLine() + " and column: " + fAN.getBeginColumn() + 
							" is not implemented");
				}


				// The assigned variable must also occur in this RHS feature structure.
				// variablesInRHS is local to this one action.
				if (!variablesInRHS.contains(vFName)) {
					statusComp.addError("[" + getGrammarFileName() + "] " + "Variable \"" + vFName + "\"" + 
							" at line: " + vF.getBeginLine() + " and column: " + vF.getBeginColumn() + 
							" does not appear elsewhere in the RHS of the rule " + rule.getName());
				}

				// Check whether argumets previoulsy declared
				for (int k=0;k<numArgs;k++) {
					Object argument = fA.getArgument(k);
					if (argument != null) {
						// Get class name
						Class c = argument.getClass();
						if (c.getName().compareTo("it.jrc.lt.regexpfs.Variable")==0) {
							// Variable
							Variable nextV = (Variable)argument;
							String nextVName = nextV.getName();

							// An FO assignment may not read the variable it assigns.
							if (vFName.compareTo(nextVName)==0) {
								statusComp.addError("[" + getGrammarFileName() + "] " + "Variable \"" + nextVName + "\"" + 
										" at line: " + nextV.getBeginLine() + " and column: " + nextV.getBeginColumn() + 
										" appears on the left and right side of functional operator assignment in the rule " + rule.getName());
							}

							if (variablesInRule.get(rule.getName()+" "+nextVName)==null) {
								statusComp.addError("[" + getGrammarFileName() + "] " + "Variable \"" + nextVName + "\"" +
										" at line: " + nextV.getBeginLine() + " and column: " + nextV.getBeginColumn() + 
										" does not appear elsewhere in the rule " + rule.getName());
							}
							if (!variablesAsFoBpArguments.contains(nextVName)) {
								variablesAsFoBpArguments.add(nextVName);
								varOnRHS.add(nextVName);
							}
						} 
					}
				}

			}	
			
			// Check boolean predicates
			//-----------------------------------------------
			int numBoolOperators = (boP != null)? boP.size(): 0; 
			for (int i=0; i<numBoolOperators; i++){
				BooleanPredicateAssignment bP = boP.get(i);
				BooleanPredicateName bPN = bP.getName();
				String name = bPN.getName();
				int numArgs = bP.getNumArguments();

				// Check if boolean operator exist
				Class opClass = null;
				try {
					// Boolean predicates are looked up the same way, in the booleanOperator
					// package.
					opClass = Thread.currentThread().getContextClassLoader().loadClass("it.jrc.lt.regexpfs.booleanOperator."+name);
				} catch (java.lang.Exception e) {
					opClass = null;
				} catch (java.lang.Error e) {
					opClass = null;
				}
				if (opClass == null) {
					statusComp.addError("[" + getGrammarFileName() + "] " + "Boolean operator \"" + name + "\"" + 
							" at line: " + bPN.getBeginLine() + " and column: " + bPN.getBeginColumn() + 
							" is not implemented");
				}

				// Check whether argumets previoulsy declared
				for (int k=0;k<numArgs;k++) {
					Object argument = bP.getArgument(k);
					if (argument != null) {
						// Get class name
						Class c = argument.getClass();
						if (c.getName().compareTo("it.jrc.lt.regexpfs.Variable")==0) {
							// Variable
							Variable nextV = (Variable)argument;
							String nextVName = nextV.getName();


							if (variablesInRule.get(rule.getName()+" "+nextVName)==null) {
								statusComp.addError("[" + getGrammarFileName() + "] " + "Variable \"" + nextVName + "\"" +
										" at line: " + nextV.getBeginLine() + " and column: " + nextV.getBeginColumn() + 
										" does not appear elsewhere in the rule " + rule.getName());
							}
							if (!variablesAsFoBpArguments.contains(nextVName)) {
								variablesAsFoBpArguments.add(nextVName);
								varOnRHS.add(nextVName);
							}
						}
					}
				}

			}	
		} else {
			statusComp.addError("[" + getGrammarFileName() + "] " + "Non-declared type \"" + typeName + "\"" + 
					" in the rule \"" + rule.getName() + "\"" +
					" at line: " + type.getBeginLine() + " and column: " + type.getBeginColumn());
		}



		// Now check whether all variables that appear on the RHS 
		// are defined on the LHS or in a functional operator assignment
		//--------------------------------------------------------------			
		Iterator<String> it1=variablesInRHS.iterator();
		while (it1.hasNext()){
			String variable = it1.next();

			if (!variablesInLHS.contains(variable) && !variablesInFoAssigmnents.contains(variable)){
				statusComp.addWarning("[" + getGrammarFileName() + "] " + "Variable: " + variable + " that appears on RHS of the rule " + rule.getName() + 
						" at line: " + rule.getBeginLine() + " and column: " + rule.getBeginColumn() + " is never defined (neither on LHS nor in FO assignment.");
			}
		}

		return statusComp;
	}

	
	/**
	 * Checks if this parse tree contains labels somewhere within Kleene construcions,
	 * and whether range operators have valid bounds.
	 * @param node root of the analised parse sub-tree
	 * @param rule Rule containinf the parse tree
	 * @return Status of the conmpilation of the grammar
	 */
	ReefsGrammarCompilationStatus checkIfContainsLabeledConstructions(ParseNode node, Rule rule) {
		ReefsGrammarCompilationStatus statusComp = ReefsGrammarCompilationStatus.createInstance();
		if (node == null) return statusComp;

		int numKids = node.getNumKids();
		Label label = node.getLabel();


		// Get type of node
		char type = node.getType();

		// Check if labeled


		if (label!=null) {
			String lab = label.getName();
			statusComp.addError("[" + getGrammarFileName() + "] " + "Illegal construction: Label \"" + lab + 
					"\" used within a Kleene (or Range) structure" + 
					" in the rule \"" + rule.getName() + "\"" +
					" at line: " + label.getBeginLine() + " and column: " + label.getBeginColumn());
		}

		// Range operator
		if (type=='x') {
			int from = node.getFrom();
			int to = node.getTo();
			if (from>to) {
				statusComp.addError("[" + getGrammarFileName() + "] " + "Incorrect values: <" + from + "," + to + ">" + 
						" used in the range operator" +
						" in the rule \"" + rule.getName() + "\"" +
						" at line: " + rule.getBeginLine() + " and column: " + rule.getBeginColumn());
			}
		}

		for (int j=0;j<numKids;j++) {
			statusComp.addToCompilationsStatus(checkIfContainsLabeledConstructions(node.getKid(j),rule));
		}        


		return statusComp;
	}


	/**
	 * Runs through the parse tree until it encounters a Kleene-structure
	 * operator. (zero or more, one or more, zero or one, range).
	 * In case it finds one, it passes the structure to the function
	 * checkIfContainsLabeledConstructions, which reports an error for
	 * any label found within it.
	 * @param node
	 * @param rule
	 * @return
	 */
	ReefsGrammarCompilationStatus checkKleeneConstructions(ParseNode node, Rule rule) {
		ReefsGrammarCompilationStatus statusComp = ReefsGrammarCompilationStatus.createInstance();
		if (node == null) return statusComp;

		int numKids = node.getNumKids();
		// Get type of node
		char type = node.getType();
		switch (type) {
		case 'z': 
		case 's': 
		case 'p':
		// Range, star, plus and optional nodes hand their whole subtree to the label check. Any
		// label inside them is an error, and the subtree is not searched again here.
		case 'x': statusComp.addToCompilationsStatus(checkIfContainsLabeledConstructions(node,rule));
		break;
		default: for (int j=0;j<numKids;j++) {
			statusComp.addToCompilationsStatus(checkKleeneConstructions(node.getKid(j),rule));
		}        
		break;
		}
		return statusComp;
	}

	/**
	 * Determines whether a subtree of a grammar accepts
	 * epsilon (the empty feature structure) or not.
	 * @param node
	 * @return
	 */
	private boolean acceptsEpsilon(ParseNode node) {
		if (node == null) return false;

		int numKids = node.getNumKids();
		// Get type of node
		char type = node.getType();
		switch (type) {
		// Single feature structure
		case 'b': return false;
		case 'z':
		case 's': return true;
		// A range accepts the empty input only when its lower bound is 0.
		case 'x': if (node.getFrom()==0) return true; else return false;
		// A concatenation or any other node accepts epsilon only when every child does, so a
		// disjunction is treated the same way here. A node with no children accepts it.
		default: {
			for (int j=0;j<numKids;j++) {
				if (!acceptsEpsilon(node.getKid(j))) {
					return false;
				} 
			}
			return true;
		}
		}
	}

	

	/** Checks whether labeled constructions also accept nonepsilon
	 * Since labels should mark non-epsilon paths
	 * @param node The currently evaluated parse tree node ---> Calling code: root
	 * @param rule Rule
	 * @return Status of compilation
	 */
	ReefsGrammarCompilationStatus checkLabeledConstructions(ParseNode node, Rule rule) {
		ReefsGrammarCompilationStatus statusComp = ReefsGrammarCompilationStatus.createInstance();
		if (node == null) return statusComp;

		int numKids = node.getNumKids();
		Label label = node.getLabel();



		// Check if labeled
		if (label!=null) {

			// A labelled node that can match nothing is an error, since a label must mark a
			// non-empty span.
			if (acceptsEpsilon(node)) {
				String lab = null;
				if (node.getLabel()!=null) {
					lab = node.getLabel().getName();
				}
				statusComp.addError("[" + getGrammarFileName() + "] " + "Illegal construction: Structure labeled with \"" + lab + 
						"\" accepts empty input" +
						" in the rule \"" + rule.getName() + "\"" +
						" at line: " + label.getBeginLine() + " and column: " + label.getBeginColumn());
			}


		}

		for (int j=0;j<numKids;j++) {
			statusComp.addToCompilationsStatus(checkLabeledConstructions(node.getKid(j),rule));
		}        

		return statusComp;
	}


	/**
	 * Checks parse tree for constraints. Called recursively. Calling node is the root of the LHS of the rule.
	 * Checks the feature structures and reports an error if a label is used several times in the same rule.
	 * @param node The currently evaluated parse tree node ---> Calling code: root
	 * @param labels The map registering what labels have been used ---> Calling code: empty list
	 * @param rule Rule
	 * @param typesOnLHS set of types that appear on LHS of the rule
	 * @return Status of compilation
	 */
	ReefsGrammarCompilationStatus checkLHS(ParseNode node, HashMap<String,Label> labels, Rule rule, HashSet<String> typesOnLHS, HashSet<String> variablesInLHS) {
		ReefsGrammarCompilationStatus statusComp = ReefsGrammarCompilationStatus.createInstance();
		if (node == null) return statusComp;

		FeatureStructure fs = node.getFS();
		Label label = node.getLabel();

		// Check feature structure
		if (fs != null ) {
			statusComp.addToCompilationsStatus(checkLHSFS(fs, rule, typesOnLHS, variablesInLHS));
		}

		if (label != null) {
			// Get label name and check whether it already appeared
			String lab = label.getName();
			if (labels.containsKey(lab)) {
				statusComp.addError("[" + getGrammarFileName() + "] " + "Multiple occurence of the label \"" + lab + "\"" + " in the rule \"" + rule.getName() + "\"" + " at line: " + label.getBeginLine() + " and column: " + label.getBeginColumn());
			} else {
				labels.put(lab,label);
			}

		}

		int numKids = node.getNumKids();
		for (int j=0;j<numKids;j++) statusComp.addToCompilationsStatus(checkLHS(node.getKid(j),labels,rule, typesOnLHS, variablesInLHS));

		return statusComp;
	}

	/**
	 * Checks right-hand side of a rule for constraints.
	 * Reports warning if variable from the LHS is never used on the RHS.
	 * Reports error if a label appears more than once on the RHS.
	 * @param rule Rule
	 * @param labelsRHS set of labels seen so far
	 * @param typesOnRHS set of types that appear on the RHS of the rule
	 * @param variablesInLHS list of all variables that occure on the left hand side of the rule
	 * @return Status of compilation
	 */
	ReefsGrammarCompilationStatus checkRHS(Rule rule, HashMap<String,Label> labelsRHS, HashSet<String> typesOnRHS, HashSet<String> variablesInLHS) {
		ReefsGrammarCompilationStatus statusComp = ReefsGrammarCompilationStatus.createInstance();
		RightHandSide rhs = rule.getRHS();
		if (rhs != null ) {
			int numActions = rhs.getNumberActions();

			HashSet<String> variablesOnRHS = new HashSet<String>();
			for (int i=0; i<numActions; i++ ) {
				Action nextAction = rhs.getAction(i);
				Label nextLabel = nextAction.getLabel();
				String label = nextLabel.getName();	
				FeatureStructure fs = nextAction.getFS();
				ArrayList<FunctionalOperatorAssignment> foA = nextAction.getFunctionalOperatorAssignment();
				ArrayList<BooleanPredicateAssignment> boP = nextAction.getBooleanPredicates();
				statusComp.addToCompilationsStatus(checkRHSFSandFO(fs,rule,foA,boP, variablesOnRHS, typesOnRHS, variablesInLHS));
				if (labelsRHS.containsKey(label)) {
					statusComp.addError("[" + getGrammarFileName() + "] " + "Multiple occurence of the label \"" + label + "\"" + " in the RHS of the rule \"" + rule.getName() + "\"" + " at line: " + nextLabel.getBeginLine() + " and column: " + nextLabel.getBeginColumn());
				} else {
					labelsRHS.put(label,nextLabel);
				}

			}

			Iterator<String> it1=variablesInLHS.iterator();
			while (it1.hasNext()){
				String variable = it1.next();

				if (!variablesOnRHS.contains(variable)){
					statusComp.addWarning("[" + getGrammarFileName() + "] " + "Variable: " + variable + " that appears on LHS of the rule " + rule.getName() + 
							" at line: " + rule.getBeginLine() + " and column: " + rule.getBeginColumn() + " is never used on the RHS.");
				}
			}		


		}
		return statusComp;
	}

	/**
	 * Checks rules for constraints.
	 * Also records various information about the rules which is needed later
	 * @return Status of compilation
	 */
	ReefsGrammarCompilationStatus checkRules() {
		ReefsGrammarCompilationStatus statusComp = ReefsGrammarCompilationStatus.createInstance();
		ruleNameToRule = new HashMap<String,Rule>();
		int numRules = getNumberRules();

		variablesInRule = new HashMap<String,Byte>();
		numVariablesForRule = new int[numRules];

		this.ruleName = new String[numRules];
		
		// List of variables occuring in the LHS of the rule
		HashSet<String> variablesInLHS = new HashSet<String>();
		
		// List of types occuring in the LHS and RHS of the rule
		HashSet<String> typesOnLHS = new HashSet<String>();
		HashSet<String> typesOnRHS = new HashSet<String>();

		
		for (int i=0;i<numRules;i++) {
			
			// These sets are reused across rules and cleared here, so the data of each rule stays
			// separate.
			typesOnLHS.clear();
			typesOnRHS.clear();
			variablesInLHS.clear();

			
			Rule currentRule = rules[i];
			String ruleName = currentRule.getName();
			this.ruleName[i] = currentRule.getName();

			// Check whether the rule has not been defined previously
			if (ruleNameToRule.containsKey(ruleName)) {
				statusComp.addError("[" + getGrammarFileName() + "] " + "Multiple definition of rule \"" + ruleName + "\" at line: " + currentRule.getBeginLine() + " and column: " + currentRule.getBeginColumn());
			} else {
				ruleNameToRule.put(ruleName,currentRule);
			}

			// Check left-hand side of the rule
			//-------------------------------------------------------
			// label->instance
			HashMap<String,Label> labelsLHS = new HashMap<String,Label>();

			// Counter used for numbering the variables of the rule
			globalVariableCounter = 0;

			// Update labelLHS map, count variables, collect types
			// By the way collect idenity of all variables that occure in the LHS of the rule
			statusComp.addToCompilationsStatus(checkLHS(currentRule.getLHS().getRoot(), labelsLHS, currentRule,typesOnLHS, variablesInLHS));

			// Run-through parse tree of LHS to ensure that:
			// Labels do not appear within Kleene-like structures
			statusComp.addToCompilationsStatus(checkKleeneConstructions(currentRule.getLHS().getRoot(), currentRule));


			// Run-through parse tree of LHS to ensure that:
			// Labeled structure does not accept empty input (i.e. epsilon)
			statusComp.addToCompilationsStatus(checkLabeledConstructions(currentRule.getLHS().getRoot(), currentRule));

			// Check right-hand side of the rule
			//-----------------------------------------------------
			HashMap<String,Label> labelsRHS = new HashMap<String,Label>();
			// Here send also the list of variables from the LHS
			statusComp.addToCompilationsStatus(checkRHS(currentRule,labelsRHS,typesOnRHS, variablesInLHS));



			// Record the number of unique variables we saw in the rule
			numVariablesForRule[i] = globalVariableCounter;



			// Compare labels
			Set<String> keySet = labelsLHS.keySet();
			if (keySet.size()>0) {
				Iterator<String> iter = keySet.iterator();
				String next;
				while (iter.hasNext()) {
					// Every label on the LHS must also appear on the RHS, and the reverse.
					next = iter.next();
					if (!labelsRHS.containsKey(next)) {
						Label l = labelsLHS.get(next);
						statusComp.addError("[" + getGrammarFileName() + "] " + "Label \"" + next + "\" in the LHS of the rule at line: " + l.getBeginLine() + " and column: " + l.getBeginColumn() + " does not appear on the RHS");
					}
				}
			}
			keySet = labelsRHS.keySet();
			if (keySet.size()>0) {
				Iterator<String> iter = keySet.iterator();
				String next;
				while (iter.hasNext()) {
					next = iter.next();
					if (!labelsLHS.containsKey(next)) {
						Label l = labelsRHS.get(next);
						statusComp.addError("[" + getGrammarFileName() + "] " + "Label \"" + next + "\" in the RHS of the rule at line: " + l.getBeginLine() + " and column: " + l.getBeginColumn() + " does not appear on the LHS");
					}
				}
			}

			// Check whether same type appears on both sides of the rule

			statusComp.addToCompilationsStatus(checkWhetherSameTypeAppearsOnBothSides(currentRule, typesOnLHS, typesOnRHS));

		}

		return statusComp;
	}
	
	/**
	 * Checks whether the same type appears on both sides of the rule.
	 * Returns warning if it is so.
	 * @param currentRule
	 * @param typesOnLHS
	 * @param typesOnRHS
	 * @return compilation status
	 */
	private ReefsGrammarCompilationStatus checkWhetherSameTypeAppearsOnBothSides(Rule currentRule, HashSet<String> typesOnLHS, HashSet<String> typesOnRHS){

		ReefsGrammarCompilationStatus statusComp = ReefsGrammarCompilationStatus.createInstance();

		Iterator<String> it1=typesOnRHS.iterator();
		while (it1.hasNext()){
			String currentType = it1.next();

			if (typesOnLHS.contains(currentType)){
				statusComp.addWarning("[" + getGrammarFileName() + "] " + "Type: " + currentType + " appears on both LHS/RHS of the rule " + currentRule.getName() + 
						" at line: " + currentRule.getBeginLine() + " and column: " + currentRule.getBeginColumn());
			}
		}
		return statusComp;
	}

	/**
	 * Checks whether the output format is specified correctly.
	 * Reports error if not.
	 * @return compilation status
	 */
	ReefsGrammarCompilationStatus checkOutputType() {
		ReefsGrammarCompilationStatus status = ReefsGrammarCompilationStatus.createInstance();
		if (this.outputTypeID == ReefsGrammar.OUTPUT_TYPE_UNKNOWN) {
			status.addError("[" + getGrammarFileName() + "] " + "The value of the OUTPUT parameter: \"" + this.outputType + "\" specified in the settings section is invalid");
		}

		return status;
	}


	/**
	 * Checks whether the search mode is specified correctly.
	 * Reports error if not.
	 * @return compilation status
	 */
	ReefsGrammarCompilationStatus checkSearchMode() {
		ReefsGrammarCompilationStatus status = ReefsGrammarCompilationStatus.createInstance();
		if (this.searchModeID == ReefsGrammar.SEARCHING_STRATEGY_UNKNOWN) {
			status.addError("[" + getGrammarFileName() + "] " + "The value of the SEARCH MODE parameter: \"" + this.searchMode + "\" specified in the settings section is invalid");
		}

		return status;
	}



	/**
	 * Checks that no component name appears more than once.
	 * @return compilation status
	 */
	ReefsGrammarCompilationStatus checkComponents() {
		ReefsGrammarCompilationStatus status = ReefsGrammarCompilationStatus.createInstance();
		if (this.components == null) {
			return status;
		}
		int numComps =components.getNumberComponents(); 

		HashSet<String> comps = new HashSet<String>();

		for (int i=0; i<numComps; i++){
			String next = components.getComponent(i);

			if (comps.contains(next)){
				status.addError("[" + getGrammarFileName() + "] " + "The component name : \"" + next + "\"" + " specified in the settings section appears more than once");
			}

			comps.add(next);
		}

		return status;
	}



	/**
	 * Associate types to this Grammar.
	 * @param t types of this grammar
	 */
	void associateTypes(ReefsGrammarTypes t) {
		this.types = t;
	}

	/**
	 * Check the grammar for constraints. If there are no constraints
	 * violation, create a number of auxiliary information for fast
	 * application of the grammar to an input sequence of FSs.
	 * @return Status of compilation
	 */
	ReefsGrammarCompilationStatus checkGrammar(RulePriorities p) {
		ReefsGrammarCompilationStatus statusComp = ReefsGrammarCompilationStatus.createInstance();
		System.out.println("Checking grammar");
		System.out.println("Checking output types");
		statusComp.addToCompilationsStatus(checkOutputType());
		System.out.println("Checking search mode");
		statusComp.addToCompilationsStatus(checkSearchMode());
		System.out.println("Checking component names");
		statusComp.addToCompilationsStatus(checkComponents());

		System.out.println("Checking rules");
		statusComp.addToCompilationsStatus(this.checkRules());

		// The conversion steps run only if the checks gave no errors, because they look up
		// variables, types and labels without null checks. The order matters:
		// computeTypeAttributeMatrix builds mapValueToID and specialAutomata, computeLabelsMapping
		// builds labels, and convertRulesToFSA needs both. computeTypesAtInitialState reads the
		// grammar automaton built just before it.
		if (statusComp.noErrorsPresent()) {
			if (p != null) {
				// Priorities are written into Rule objects here, before computeLabelsMapping
				// copies them into rulePriorities.
				statusComp.addToCompilationsStatus(this.checkAndUpdatePriorities(p));
			}


			this.computeTypeAttributeMatrix();
			this.computeLabelsMapping();


			if (statusComp.noErrorsPresent()) {
			}

			System.out.println("Convert each rule to a finite-state representation");
			this.convertRulesToFSA();
			this.computeTypesAtInitialState();
		}


		return statusComp;
	}

	/**
	 * Check consistency of priorities and grammar.
	 * Update rule priorities accordingly.
	 * @param priorities potential priorities
	 * @return Status of compilation
	 */
	private ReefsGrammarCompilationStatus checkAndUpdatePriorities(RulePriorities priorities) {
		ReefsGrammarCompilationStatus statusComp = ReefsGrammarCompilationStatus.createInstance();

		RulePriority[] pr = priorities.getRulePriorities();
		int numPriorities = pr.length;

		HashSet<String> ruleNames = new HashSet<String>();
		for (int i=0;i<numPriorities;i++) {
			RulePriority p = pr[i];
			String ruleName = p.getName();
			if (ruleNames.contains(ruleName)) {
				statusComp.addError("[" + prioritiesFile + "] " + "Multiple declaration of priority for rule \"" + ruleName + "\" at line: " + p.getBeginLine() + " and column: " + p.getBeginColumn());
			} else {
				ruleNames.add(ruleName);
			}
			// A rule name that is listed twice still updates the priority each time, so the later
			// entry wins.
			if (ruleNameToRule.containsKey(ruleName)) {
				Rule r = ruleNameToRule.get(ruleName);
				r.setPriority(p.getPriority());
			} else {
				statusComp.addError("[" + prioritiesFile + "] " + "Rule named \"" + ruleName + "\" at line: " + p.getBeginLine() + " and column: " + p.getBeginColumn() + " does not exist in the grammar file");
			}
		}
		return statusComp;
	}

	/* Initialize common variables for all types of constructors
	 */
	private void init() {
		types = null;
		variablesInRule= null;
		labels = null;
		specialAutomata = null;
		
		mapValueToID = null;
		
		rules = null;
		grammarFile = null;

		prioritiesFile= null;
		globalAlphabet = null;
		tempFS = null;
		ruleNameToRule= null;
		outputFS= null;
		rulePriorities= null;
		numVariablesForRule= null;

		ruleAutomata= null;
		ruleName = null;
		grammarAutomaton = null;
		transitionFS= null;

		components = null;
		outputType= null;
		typesAtInitialState= null;
		searchMode= null;
	}



	/**
	 * Blank constructor.
	 */
	public ReefsGrammar() {
		init();
	}


	private void setOutputFeatureStructures(NormalizedFeatureStructure[][] outFS){
		int len = outFS.length;
		this.outputFS = new NormalizedFeatureStructure[len][];
		for (int i=0;i<len;i++){
			int numLabels = outFS[i].length;
			this.outputFS[i] = new NormalizedFeatureStructure[numLabels];
			for (int j=0;j<numLabels;j++){
				this.outputFS[i][j] = new NormalizedFeatureStructure(outFS[i][j]);
			}
		}
	}

	private void setRulePriorities(int[] priorities){
		int len = priorities.length;
		this.rulePriorities = new int[len];
		for (int i=0;i<len;i++){
			this.rulePriorities[i] = priorities[i];
		}
	}

	private void setNumberOfVariables(int[] numVar){
		int len = numVar.length;
		this.numVariablesForRule = new int[len];
		for (int i=0;i<len;i++){
			this.numVariablesForRule[i] = numVar[i];
		}
	}

	private void setTypesAtInitialState(boolean[] typesAIS){
		int len = typesAIS.length;
		this.typesAtInitialState = new boolean[len];
		for (int i=0;i<len;i++){
			this.typesAtInitialState[i] = typesAIS[i];
		}
	}


	private void setTransitionLabels(NormalizedFeatureStructure[] transitionLabels){
		int len = transitionLabels.length;
		this.transitionFS = new NormalizedFeatureStructure[len];
		for (int i = 0; i < len; i++) {
			this.transitionFS[i] = new NormalizedFeatureStructure(transitionLabels[i]);
		}
	}

	private void setGrammarAutomaton(DictionaryLetterFSA automaton){
		// The automaton reference is shared with the source, not copied.
		this.grammarAutomaton = automaton;
	}

	private void setRuleAutomata(DictionaryLetterFSA[] automata){
		int len = automata.length;
		this.ruleAutomata = new DictionaryLetterFSA[len];
		for (int i=0;i<len;i++){
			// The new instance is immediately replaced, so the automata are shared with the source
			// grammar, not copied.
			this.ruleAutomata[i] = DictionaryLetterFSA.getInstance("BASIC");
			this.ruleAutomata[i] = automata[i];
		}
	}

	private void setRuleNames(String[] ruleNames){
		int len = ruleNames.length;
		this.ruleName = new String[len];
		for (int i=0;i<len;i++){
			ruleName[i] = new String(ruleNames[i]);
		}
	}



	private void setMapValToID(HashMap<String,String> myMap){
		Iterator<String> it1 = myMap.keySet().iterator();

		mapValueToID = new HashMap<String,String>();

		while(it1.hasNext()){
			String next = it1.next();
			this.mapValueToID.put(next, myMap.get(next));
		}
	}


	public HashMap<String,String> getINC(){
		return mapValueToID;
	}

	/**
	 * Copy-constructor.
	 */
	public ReefsGrammar(ReefsGrammar gr) {
		init();

		// Components
		this.setComponents(gr.components);

		// Output type
		this.setOutputType(gr.outputType);


		// Search mode
		this.setSearchMode(gr.searchMode);

		// Output feature structures
		this.setOutputFeatureStructures(gr.outputFS);

		// Priorities
		this.setRulePriorities(gr.rulePriorities);

		// Number of variables for rules
		this.setNumberOfVariables(gr.numVariablesForRule);

		// FSs for letter transitions
		this.setTransitionLabels(gr.transitionFS);

		// Grammar automaton
		this.setGrammarAutomaton(gr.grammarAutomaton);

		// Rule automata
		this.setRuleAutomata(gr.ruleAutomata);

		// Types at the initial state
		this.setTypesAtInitialState(gr.typesAtInitialState);

		// Set before the rule names. The order does not matter, but both fields must be non-null
		// in the source grammar.
		this.setMapValToID(gr.mapValueToID);

		this.setRuleNames(gr.ruleName);
	}




	/**
	 * Auxiliary function for printing all rules.
	 */
	void printRules() {
		int size = rules.length;
		for (int i=0;i<size;i++) {
			System.out.println("Rule: " + rules[i].getName());
			rules[i].printRule();
		}
	}


	// Methods that compute automata recognising the grammar
	// ---------------------------------------------------------------------------------------- //

	/**
	 * Auxiliary function for constructing concatenation automaton.
	 * @param nodes ArrayList of ParseNodes
	 * @return concatenation of the automata for the nodes
	 */
	private Automaton concatFSA(ArrayList<ParseNode> nodes, Rule rule) {
		int len = nodes.size();
		List<Automaton> aList = new LinkedList<Automaton>();
		for (int i=0;i<len;i++) {
			aList.add(convertRuleToFSA(nodes.get(i),rule));
		}
		return Automaton.concatenate(aList);
	}

	/**
	 * Auxiliary function for constructing disjunction automaton.
	 * @param nodes ArrayList of ParseNodes
	 * @return union of the automata for the nodes
	 */
	private Automaton disjFSA(ArrayList<ParseNode> nodes, Rule rule) {
		int len = nodes.size();
		List<Automaton> aList = new LinkedList<Automaton>();
		for (int i=0;i<len;i++) {
			aList.add(convertRuleToFSA(nodes.get(i),rule));
		}
		return Automaton.union(aList);
	}

	/**
	 * Auxiliary function for constructing concatenation automaton (for filtering automaton).
	 * @param nodes ArrayList of ParseNodes
	 * @return concatenation of the filtering automata for the nodes
	 */
	private Automaton concatFilterFSA(ArrayList<ParseNode> nodes, Rule rule) {
		int len = nodes.size();
		List<Automaton> aList = new LinkedList<Automaton>();
		for (int i=0;i<len;i++) {
			aList.add(convertRuleToFilterFSA(nodes.get(i),rule));
		}
		return Automaton.concatenate(aList);
	}

	/**
	 * Auxiliary function for constructing disjunction automaton (for filtering automaton).
	 * @param nodes ArrayList of ParseNodes
	 * @return union of the filtering automata for the nodes
	 */
	private Automaton disjFilterFSA(ArrayList<ParseNode> nodes, Rule rule) {
		int len = nodes.size();
		List<Automaton> aList = new LinkedList<Automaton>();
		for (int i=0;i<len;i++) {
			aList.add(convertRuleToFilterFSA(nodes.get(i),rule));
		}
		return Automaton.union(aList);
	}


	private NormalizedFeatureStructure convertFsToNfs(FeatureStructure fs, Rule rule) {
		NormalizedFeatureStructure nfs = new NormalizedFeatureStructure();
		// Get type
		String type = fs.getType().getName(); // type name
		int typeID = types.getTypeIDtoInt(type); // internal type id
		nfs.setType(typeID);

		// The attribute count is cast to byte, and so are variable indexes in this class. More
		// than 127 attributes or variables per rule would wrap to a negative value.
		byte len = (byte)types.getNumberAttributesForType(typeID);
		String[] val = new String[len];
		byte[] varIndexes = new byte[len];

		for (int i=0;i<len;i++) {
			val[i] = null;
			varIndexes[i] = NormalizedFeatureStructure.UNBOUND;
		}
		AttributeValuePair[] avp = fs.getAVPairs();
		// Number of attributes
		int numAttr = avp.length;

		for (int i=0;i<numAttr;i++) {


			AttributeValuePair av = avp[i];
			String aName = av.getAttribute().getName(); // attribute (human readable)
			int aIndex = types.getAttributeIDtoInt(type,aName);

			SimpleValue sv = av.getValue().getSimpleValue(); // value

			// If the value is a variable, its index
			// within the rule is recorded instead

			Variable v = av.getValue().getVariable();

			// Slots are placed by attribute ID, not by the order of the AV pairs. Slots that no
			// pair names keep a null value and UNBOUND.
			val[aIndex] = (sv != null) ? sv.getName(): null;
			// A variable binds the slot to its index within the rule. A slot holding a plain value
			// stays UNBOUND.
			if (v != null) {
				String varName = v.getName();
				// The variable must already be in variablesInRule under the key "rule var".
				// checkLHSFS and checkRHSFSandFO register it, so checkRules has to run first.
				byte varIndex = variablesInRule.get(rule.getName()+" "+varName).byteValue();
				varIndexes[aIndex] = varIndex;

			} else {
				varIndexes[aIndex] = NormalizedFeatureStructure.UNBOUND;						
			}	
		}
		nfs.set(len,val,varIndexes);
		return nfs;
	}

	/**
	 * Auxiliary function for computing the automaton that recognises a particular feature structure.
	 * @param fs feature structure
	 * @return automaton recognising the feature structure
	 */
	private Automaton computeFSAutomaton(NormalizedFeatureStructure fs) {  
		List<Automaton> aCol = new ArrayList<Automaton>();  
		// Set type
		int type = fs.getType(); 
		// Transition for indicating beginning of a FS
		Automaton automaton = Automaton.makeChar(ReefsGrammar.TYPE_START);  
		aCol.add(automaton); 
		// Add type
		automaton = Automaton.makeChar((char)type);
		aCol.add(automaton); 
		Automaton marker = Automaton.makeChar(ReefsGrammar.ATTRIBUTE_VALUE_MARKER);
		// Now let us put in all atributes 
		int len = fs.getLen();
		// Run through all attributes
		for (int i=0;i<len;i++) {
			String val = fs.getValue(i);
			if (val != null) {
				// The ID is looked up from mapValueToID, which computeTypeAttributeMatrix builds
				// only from LHS values. A value found elsewhere has no ID here.
				String ID = mapValueToID.get(val);
				Automaton valueAutomaton = Automaton.makeString(ID);
				aCol.add(valueAutomaton);
			} else {
				// An unset value takes the prebuilt automaton for this (type, attribute) slot.
				// That automaton accepts every value ID seen for the pair plus ANY_VALUE, so
				// computeTypeAttributeMatrix must have run before this method.
				aCol.add(specialAutomata[type][i]);
			}
			aCol.add(marker);
		} 
		return Automaton.concatenate(aCol);
	}

	private void computeTypesAtInitialState() {
		int numTypes = types.getNumberTypes();
		this.typesAtInitialState = new boolean[numTypes];

		// Set all entries to false
		Arrays.fill(typesAtInitialState, false);

		DictionaryLetterFSA.State state = grammarAutomaton.getInitialState();
		// Only structures that can open a match start with '*', so when no transition is found
		// every entry stays false.
		DictionaryLetterFSA.Transition transition = state.getTransitionLabelledWith(ReefsGrammar.TYPE_START);

		if (transition != null){
			state = transition.getTargetState();
			// Mark types reachable right after the type-start marker
			for (transition = state.getFirstTransition(); transition != null; transition = state.getNextTransition(transition)) {
				// Each label read here is a type char, because every filter path starts with '*'
				// followed by the type. Labels are used directly as array indexes, so type IDs
				// must stay below getNumberTypes.
				typesAtInitialState[transition.getLabel()] = true;
			}
		}
	}

	private Automaton convertRuleToFSA(ParseNode p, Rule rule){   
		// Get type of node
		char type = p.getType();
		switch (type) { 
		// zero or one
		case 'z': return convertRuleToFSA(p.getKid(0), rule).optional(); 
		// zero or more
		case 's': return convertRuleToFSA(p.getKid(0), rule).repeat(); 
		// one or more
		case 'p': return convertRuleToFSA(p.getKid(0), rule).repeat(1); 
		// disjunction
		case 'd': if (p.getNumKids() > 1) return disjFSA(p.getKids(), rule); else return convertRuleToFSA(p.getKid(0), rule);
		// concatenation
		case 'c': if (p.getNumKids() > 1) return concatFSA(p.getKids(), rule); else return convertRuleToFSA(p.getKid(0), rule);
		case 'e': return convertRuleToFSA(p.getKid(0), rule);
		case 'k': return convertRuleToFSA(p.getKid(0), rule);
		// single feature structure
		case 'b':  int index; 
		// A single feature structure becomes one letter of the rule automaton: its index in the
		// global alphabet. Identical normalized structures (same toStringFull text) share one
		// index, so tempFS holds exactly one entry per index, in index order, and becomes
		// transitionFS. Example: three 'b' nodes whose structures print as A, B, A get letters 0,
		// 1, 0 and tempFS holds [A, B].
		FeatureStructure fs = p.getFS();
		NormalizedFeatureStructure nfs = convertFsToNfs(fs, rule);
		String label =  nfs.toStringFull();
		Integer I = globalAlphabet.get(label);
		int currentLabelIndex;
		if (I==null){
			currentLabelIndex = globalAlphabetCounter++;
			globalAlphabet.put(label,new Integer(currentLabelIndex));
			tempFS.add(nfs);
		} else {
			currentLabelIndex = I.intValue();
		}
		// The label index is cast to char, so the index lives in the same character space as
		// TYPE_START, the markers and the label-index letters. The alphabet is shared by all rules
		// and grows with each new distinct structure.
		return Automaton.makeChar((char)currentLabelIndex);
		// range
		case 'x': return convertRuleToFSA(p.getKid(0), rule).repeat(p.getFrom(),p.getTo()); 
		case 'n': if (p.getNumKids() > 0) return convertRuleToFSA(p.getKid(0), rule); else {System.out.println("Error !!!"); System.exit(0);}
		break;
		// possibly labelled expression
		case 'r': if (p.getNumKids() > 0) {
			if (p.getLabel() == null) {
				return convertRuleToFSA(p.getKid(0), rule);
			} else {
				// The labels map is filled by computeLabelsMapping, so that method must run before
				// convertRulesToFSA. The label index is the position of the matching action on the
				// RHS. It is emitted after both the start and the end marker, so a match can tell
				// which action each bracketed span belongs to.
				index = labels.get(rule.getName()+" "+p.getLabel()).intValue();

				Automaton startLabel = Automaton.makeChar(ReefsGrammar.LABEL_START_MARKER);
				Automaton endLabel = Automaton.makeChar(ReefsGrammar.LABEL_END_MARKER);
				Automaton indexA = Automaton.makeChar((char)index);
				Automaton expr = convertRuleToFSA(p.getKid(0), rule);

				List<Automaton> list= new ArrayList<Automaton>();
				list.add(startLabel);
				list.add(indexA);
				list.add(expr);
				list.add(endLabel);
				list.add(indexA);
				return Automaton.concatenate(list);
			}
		} else {System.out.println("Error !!!"); System.exit(0);}
		break;
		default:
			break;
		}
		return null;
	}

	/**
	 * Auxiliary method for recursive computation of the Filtering Automaton.
	 * @param p current node
	 * @param rule rule containing the node
	 * @return resulting Automaton
	 */
	private Automaton convertRuleToFilterFSA(ParseNode p, Rule rule) {
		char type = p.getType(); 
		switch (type) { 
		// zero or one
		case 'z': return convertRuleToFilterFSA(p.getKid(0), rule).optional(); 
		// zero or more
		case 's': return convertRuleToFilterFSA(p.getKid(0), rule).repeat(); 
		// one or more
		case 'p': return convertRuleToFilterFSA(p.getKid(0), rule).repeat(1); 
		// disjunction
		case 'd': if (p.getNumKids() > 1) return disjFilterFSA(p.getKids(), rule); else return convertRuleToFilterFSA(p.getKid(0), rule);
		// concatenation
		case 'c': if (p.getNumKids() > 1) return concatFilterFSA(p.getKids(), rule); else return convertRuleToFilterFSA(p.getKid(0), rule);
		case 'e': return convertRuleToFilterFSA(p.getKid(0), rule);
		case 'k': return convertRuleToFilterFSA(p.getKid(0), rule);
		// single feature structure
		case 'b': {
			FeatureStructure fs = p.getFS();
			NormalizedFeatureStructure nfs = convertFsToNfs(fs, rule);
			return computeFSAutomaton(nfs); // this returns an automaton which recognises this FS (ID)
		}
		// range
		case 'x': return convertRuleToFilterFSA(p.getKid(0), rule).repeat(p.getFrom(),p.getTo());
		case 'n': if (p.getNumKids() > 0) return convertRuleToFilterFSA(p.getKid(0), rule); else {System.out.println("Error !!!"); System.exit(0);}
		break;
		case 'r': if (p.getNumKids() > 0) return convertRuleToFilterFSA(p.getKid(0), rule); else {System.out.println("Error !!!"); System.exit(0);}
		break;
		default:
			break;
		}
		return null;
	}

	private void computeLabelsMapping(){
		// Map for labels
		this.labels = new HashMap<String,Integer>();
		int len = getNumberRules();

		// Here I initialise all the outputFS
		this.outputFS = new NormalizedFeatureStructure[len][];
		// Array with priorities
		this.rulePriorities = new int[len];
		for (int i=0;i<len;i++) {
			Rule r = rules[i];
			outputFS[i] = null;
			rulePriorities[i] = r.getPriority();
			// Get right-hand side of the rule
			RightHandSide rhs = r.getRHS();

			// Take care of non-empty right-hand sides
			if (rhs != null) {
				// Get the number of actions recorded in this rule
				int numActions = rhs.getNumberActions();
				// A rule with an RHS that has no actions keeps outputFS[i] as null. A rule with no
				// RHS gets an empty array, so writeToStream and print would fail on the null case.
				if (numActions > 0) {
					// Only for non-empty actions we create the outputFS array
					outputFS[i] = new NormalizedFeatureStructure[numActions];
				}
				// Run-through all actions (i.e. pairs label : FS)
				for (int j=0;j<numActions;j++) {
					// Get action
					Action act = rhs.getAction(j);
					// Get the name of the label on the RHS of the rule
					String nextLabel = act.getLabel().getName();
					// Put next label into HashMap labels with this rule name
					labels.put(r.getName()+" "+nextLabel,(j));

					// Get feature structure associated with this label
					FeatureStructure fs = act.getFS();
					// Convert this FS to NFS
					outputFS[i][j] = convertFsToNfs(fs, r);

					// Check whether there are function or boolean operator calls
					if (act.getNumFuncOperatorAssignments() > 0) {
						setFunctionCalls(outputFS[i][j],act,r);
					}

					if (act.getNumBooleanPredicates() > 0) {
						setBooleanPredicateCalls(outputFS[i][j],act,r);
					}
				}


			} else {
				// Take care of rules with empty right-hand sides
				// Output FS for such rules are just the empty array (since there is no rhs)
				outputFS[i] = new NormalizedFeatureStructure[0];
			}

		}

	}


    
    /**
     * Removes the first and the last character of a simple value.
     */
    private String trimSimpleValue(String value) {
    	if (value == null)
    		return("");
    	// Drops the first and last character. A string of two or fewer characters gives an empty
    	// string. Example: a value of 3 chars keeps only the middle char.
    	int len = value.length() - 2;
    	if (len < 1) return("");
    	char[] temp = new char[len];
    	for (int i = 0; i < len; i++){
    		temp[i] = value.charAt(i + 1);
    	}
    	return(new String(temp));
    }
    
    private void setBooleanPredicateCalls(NormalizedFeatureStructure fs, Action action, Rule r) {
    	int numBoolPredCalls = action.getNumBooleanPredicates();
    	ArrayList<BooleanPredicateSpecification> boolPredCalls = new ArrayList<BooleanPredicateSpecification>();

    	BooleanPredicateSpecification bPS = null;
    	BooleanPredicateAssignment bPA = null;

    	String ruleName = r.getName();
    	
    	for (int i=0;i<numBoolPredCalls;i++) {
    		bPA = action.getBooleanPredicate(i);
    		bPS = new BooleanPredicateSpecification();

    		bPS.setName(bPA.getName().getName());
    		int numArgs = bPA.getNumArguments();

    		String[] val = new String[numArgs];
    		byte[] varIndexes = new byte[numArgs];
    		boolean[] isVariable = new boolean[numArgs];

    		for (int k=0;k<numArgs;k++) {
    			Object argument = bPA.getArgument(k);
    			Class c = argument.getClass();
    			if (c.getName().compareTo("it.jrc.lt.regexpfs.Variable")==0) {
    				isVariable[k] = true;
    				val[k] = null;
    				Variable nextV = (Variable)argument;
    				String nextVName  = nextV.getName();
    				varIndexes[k] = variablesInRule.get(ruleName+" "+nextVName).byteValue();

    			} else {
    				isVariable[k] = false;
    				val[k] = trimSimpleValue(((SimpleValue)argument).getName());
    				varIndexes[k] = NormalizedFeatureStructure.UNBOUND;
    			}
    		}
    		bPS.setArguments(numArgs,isVariable,val,varIndexes);
    		boolPredCalls.add(bPS);
    	}
    	fs.setBoolCalls(boolPredCalls);    	    	
    }

    private void setFunctionCalls(NormalizedFeatureStructure fs, Action action, Rule r) {
    	int numFuncCalls = action.getNumFuncOperatorAssignments();
    	ArrayList<FuncCallSpecification> funcCalls = new ArrayList<FuncCallSpecification>();

    	FuncCallSpecification fcS = null;
    	FunctionalOperatorAssignment foA = null;

    	String ruleName = r.getName();
    	for (int i=0;i<numFuncCalls;i++) {
    		foA = action.getFunctionalOperatorAssignment(i);
    		fcS = new FuncCallSpecification();

    		// Set name
    		fcS.setName(foA.getName().getName());
    		// Get variable
    		String varName = foA.getVariable().getName();
    		byte varIndex = variablesInRule.get(ruleName+" "+varName).byteValue();
    		fcS.SetVariable(varIndex);

    		int numArgs = foA.getNumArguments();
    		String[] val = new String[numArgs];
    		byte[] varIndexes = new byte[numArgs];
    		boolean[] isVariable = new boolean[numArgs];
    		for (int k=0;k<numArgs;k++) {
    			Object argument = foA.getArgument(k);
    			Class c = argument.getClass();
    			if (c.getName().compareTo("it.jrc.lt.regexpfs.Variable")==0) {
    				isVariable[k] = true;
    				val[k] = null;
    				Variable nextV = (Variable)argument;
    				String nextVName  = nextV.getName();
    				varIndexes[k] = (byte)variablesInRule.get(ruleName+" "+nextVName).byteValue();
    			} else {
    				isVariable[k] = false;
    				val[k] = trimSimpleValue(((SimpleValue)argument).getName());
    				varIndexes[k] = NormalizedFeatureStructure.UNBOUND;
    			}
    		}
    		fcS.setArguments(numArgs,isVariable,val,varIndexes);
    		funcCalls.add(fcS);
    	}
    	fs.setFuncCalls(funcCalls);
    }


	/**
	 * Computatation of the set of poosible values for
	 * each Type-Attribute pair.
	 * @param p
	 * @param typeAttributeValues
	 */
	private void computeAttributeValues(ParseNode p, HashMap<String,HashSet<String>> typeAttributeValues) {
		FeatureStructure fs = p.getFS();
		if (fs != null) {
			String type = fs.getType().getName();
			AttributeValuePair[] avp = fs.getAVPairs();
			int len = avp.length;
			for (int i=0;i<len;i++) {
				String attribute = avp[i].getAttribute().getName();
				SimpleValue val = avp[i].getValue().getSimpleValue();
				String valString = null;
				if (val != null) {
					valString = val.getName();
				}
				if (valString != null) {
					String key = type+" "+attribute;
					HashSet<String> s = typeAttributeValues.get(key);
					if (s != null) {
						s.add(valString);
					} else {
						HashSet<String> newS = new HashSet<String>();
						newS.add(valString);
						typeAttributeValues.put(key, newS);
					}
				}
			}
		}

		int numKids = p.getNumKids();
		for (int i=0;i<numKids;i++) {
			computeAttributeValues(p.getKid(i),typeAttributeValues);
		}

	}

	private void computeTypeAttributeMatrix() {
		// For each (type, attribute) pair an automaton is built that recognises
		// the IDs of all values used in the rules and the "any value" label ("#")

		HashMap<String,HashSet<String>> typeAttributeValues = new HashMap<String,HashSet<String>>();

		int len = types.getNumberTypes();


		this.mapValueToID = new HashMap<String,String>();

		// Starting index for attribute values
		int mapValIndex = 36;

		this.specialAutomata = new Automaton[len][];
		for (int i=0;i<len;i++) {
			int attrNum = types.getNumberAttributesForType(i);
			specialAutomata[i] = new Automaton[attrNum];
		}


		// Run-through rules and compute (type,attribute)-> value
		len = getNumberRules();
		for (int i=0;i<len;i++) {
			computeAttributeValues(rules[i].getLHS().getRoot(),typeAttributeValues);
		}

		// Run-through (type,attribute) pairs (from "Types")
		int numTypes = types.getNumberTypes();
		for (int i=0;i<numTypes;i++) {
			int NumAttr = types.getNumberAttributesForType(i);
			for (int j=0;j<NumAttr;j++) {
				HashSet<String> s = typeAttributeValues.get(types.getTypeName(i)+" "+types.getAttributeName(i, j));
				int size = (s != null) ? s.size(): 0;

				if (size > 0) {
					// We want to create an automaton which recognises the union of values (and "#")
					String id;
					Automaton valueAutomaton;
					Collection<Automaton> aCol = new ArrayList<Automaton>();
					// Run-through all possible values for this type-attribute pair
					Iterator<String> it1 = s.iterator();
					int counter=0;
					while(it1.hasNext()) {
						String next = it1.next();
						counter++;

						id = mapValueToID.get(next);
						if (id==null) {
							// map not assigned
							StringBuffer st = new StringBuffer();
							// The ID is one char, so a value is recognised in the filter automaton
							// as a single letter that sits between ':' markers.
							st.append((char)mapValIndex);

							mapValueToID.put(next,st.toString());
							id = mapValueToID.get(next);
							mapValIndex++;
						} 
						valueAutomaton = Automaton.makeString(id);
						aCol.add(valueAutomaton);
					}
					// Added
					Automaton anyValue = Automaton.makeChar(ReefsGrammar.ANY_VALUE);
					aCol.add(anyValue);
					specialAutomata[i][j] = Automaton.union(aCol);
				} else {
					// Size == 0
					specialAutomata[i][j] = Automaton.makeChar(ReefsGrammar.ANY_VALUE); 
				}				
			}
		}


	}


	
	/**
	 * Function for converting rules to FSAs.
	 *
	 * Following steps are performed:
	 * -- transform each rule to a minimal FSA (accepting the rule
	 *    followed by the RULE_END marker twice) and store it
	 * -- transform each rule to a filtering FSA (accepting the
	 *    rule followed by the RULE_ID marker and the rule index)
	 * -- unify and determinize the filtering automata and store
	 *    the result as the grammar automaton
	 * -- store the feature structures labelling the transitions
	 */
	void convertRulesToFSA() {
		int len = getNumberRules();

		// Global alphabet
		this.globalAlphabet = new HashMap<String,Integer>();

		// Counter, needed to index the alphabet
		this.globalAlphabetCounter = 0;

		// Array of rules in the NEW format
		this.ruleAutomata = new DictionaryLetterFSA[len];

		// Auxiliary array for rule specific POSTFIX
		char[] ruleID = new char[2];
		ruleID[0] = ReefsGrammar.RULE_ID_MARKER;
		
		// Auxiliary array for rule-end marker
		 char[]  ruleEndMarker = new char[2];
		 ruleEndMarker[0] = ReefsGrammar.RULE_END_MARKER;
		 ruleEndMarker[1] = ReefsGrammar.RULE_END_MARKER;

		// Array of rules in auxiliary representation for determinisation
		Collection<Automaton> aCol = new ArrayList<Automaton>();

		tempFS = new ArrayList<NormalizedFeatureStructure>();

		for (int i=0;i<len;i++) {
			ParseNode root = rules[i].getLHS().getRoot();


			// STEP 1:
			//-------------------------------
			
			System.out.println("Converting rule: " + rules[i].getName());

			
			// -- transform each rule to an FSA

			Automaton nextA = convertRuleToFSA(root, rules[i]);

			// Append RULE_END markers
			nextA =  nextA.concatenate(Automaton.makeString(new String(ruleEndMarker)));
			// Determinise rule
			nextA.determinize();
			// minimize current rule
			nextA.minimize();
			// Store rule by creating BASIC representation of the corresponding Dk automaton
			this.ruleAutomata[i] =  DictionaryLetterFSA.getInstance("BASIC");
			this.ruleAutomata[i].initializeFrom(AutomatonUtilities.convertAutomatonToDynamiLetterFSA(nextA));
			// END OF STEP 1
			//-------------------------------


			// STEP 2: -------------------
			// Compute filter automaton for the rule,
			// append the rule-id marker and determinise
			Automaton filterAutomaton = convertRuleToFilterFSA(root, rules[i]);
			// Append also the rule index
			ruleID[1] = (char)i;
			filterAutomaton = filterAutomaton.concatenate(Automaton.makeString(new String(ruleID)));
			filterAutomaton.determinize();
			// END OF STEP 2: -------------
			// Add current filter automaton
			aCol.add(filterAutomaton);
		}


		System.out.println("Conversion of rule automata into Rule Filtering automaton");
		// Unify all filter automatons
		Automaton filterAutomaton = Automaton.union(aCol);

		System.out.println("Determinisation of Rule Filtering automaton");
		filterAutomaton.determinize();


		System.out.println("Converting Deterministic Rule Filtering automaton into efficient representation");
		// Obtain grammar automaton
		this.grammarAutomaton = DictionaryLetterFSA.getInstance("BASIC");
		this.grammarAutomaton.initializeFrom(AutomatonUtilities.convertAutomatonToDynamiLetterFSA(filterAutomaton));
		// FINISHED


		System.out.println("Initialise auxilliary data structures");
		// Final step: initialise auxillary data structures

		// * FSs for letters
		len = tempFS.size();
		this.transitionFS = new NormalizedFeatureStructure[len];
		for (int i=0;i<len;i++) {
			transitionFS[i] = tempFS.get(i);
		}

		len = this.transitionFS.length;


		// FINISHED
	}




	/**
	 * Method to save grammar to a binary form
	 * @param file file name (where to put binary data)
	 * @return boolean success
	 */
	public boolean saveToFile(String file) {
		byte[] fill = null;
		boolean status = true;
		try {
			// Create an output stream
			ByteArrayOutputStream byteOS = new ByteArrayOutputStream();
			// Create data output stream
			DataOutputStream d = new DataOutputStream(byteOS);
			// Write to stream
			status = writeToStream(d);

			d.close();
			byteOS.close();

			if (status) {
				fill = byteOS.toByteArray();
			}
		} catch (java.io.IOException e) {
			return false;
		}
		if (status) {
			status = Files.writeByteArrayToFile(fill,file);
		}
		fill = null;

		return status;
	}


	/**
	 * Method to read grammar from a binary form
	 * @param file file name
	 * @return boolean success
	 */
	public boolean readFromFile(String file) {
		byte[] randomAccess = null;
		File FileName = new File(file);
		// The file length is cast to int, so files over the int range would give a wrong size.
		int size = (int)FileName.length();
		randomAccess= new byte[size];
		// The whole file is read into memory before parsing.
		boolean status = Files.readByteArrayFromFile(randomAccess,file);
		if (!status) {
			return false;
		}
		try {
			// Create an input stream
			ByteArrayInputStream byteIS  = new ByteArrayInputStream(randomAccess);
			// Create data input stream
			DataInputStream d = new DataInputStream(byteIS );
			// Read from stream
			readFromStream(d);

			d.close();
			byteIS.close();
		} catch (java.io.IOException e) {
			return false;
		}
		return true;
	}



	/** Write system to an Data Output stream..
	 * @param d Data Output stream
	 * @return boolean success
	 * @exception IOException standard IO exception
	 */
	public boolean writeToStream(DataOutputStream d)  throws IOException {

		// Grammar Automaton
		// ---------------------------------------------------------
		grammarAutomaton.writeToDataOutputStream(d);

		// Rule automata
		// ---------------------------------------------------------
		int len = this.ruleAutomata.length;
		d.writeInt(len);
		for (int i=0;i<len;i++) {
			ruleAutomata[i].writeToDataOutputStream(d);
		}

		// NormalizedFS on transitions
		// ---------------------------------------------------------
		len = this.transitionFS.length;
		d.writeInt(len);
		for (int i=0;i<len;i++) {
			transitionFS[i].writeToStream(d);
		}

		// Output NormalizedFS
		// ---------------------------------------------------------
		len = this.outputFS.length;
		d.writeInt(len);
		for (int i=0;i<len;i++) {
			int numLabels = outputFS[i].length;
			d.writeInt(numLabels);
			for (int j=0;j<numLabels;j++) {
				outputFS[i][j].writeToStream(d);
			}
		}

		// Rule priorities
		// ---------------------------------------------------------
		len = this.rulePriorities.length;
		d.writeInt(len);
		for (int i=0;i<len;i++) {
			d.writeInt(this.rulePriorities[i]);
		}

		// Component list & settings
		// ------------------------------------------------------------

		if (components != null) {
			d.writeBoolean(true);
			components.writeToStream(d);
		}else {
			d.writeBoolean(false);
		}

		// Output type
		len = outputType.length();
		d.writeInt(len);
		d.writeChars(outputType);
		d.writeInt(outputTypeID);

		// Search mode
		len = searchMode.length();
		d.writeInt(len);
		d.writeChars(searchMode);
		d.writeInt(searchModeID);

		// Number of variables for rules
		len = numVariablesForRule.length;
		d.writeInt(len);
		for (int i=0;i<len;i++) {
			d.writeInt(numVariablesForRule[i]);
		}

		// Types at the initial state
		// ---------------------------------------------------------
		len = this.typesAtInitialState.length;
		d.writeInt(len);
		for (int i=0;i<len;i++) {
			d.writeBoolean(typesAtInitialState[i]);
		}

		// Map of the internal numeric representation of raw attribute values
		len = mapValueToID.keySet().size();
		d.writeInt(len);
		Iterator<String> it1 = mapValueToID.keySet().iterator();

		while(it1.hasNext()){
			String myNext = it1.next();
			// Write key
			d.writeInt(myNext.length());
			d.writeChars(myNext);
			// Write value
			String myVal =  mapValueToID.get(myNext);
			d.writeInt(myVal.length());
			d.writeChars(myVal);
		}

		// Rule names
		len = ruleName.length;
		d.writeInt(len);
		for (int i=0;i<len;i++) {
			String nextName = ruleName[i];
			d.writeInt(nextName.length());
			d.writeChars(nextName);
		}

		return true;
	}


	/** Read system from an Data Input stream..
	 * @param d Data Input Stream
	 * @return boolean success
	 * @exception IOException standard IO exception
	 */
	public boolean readFromStream(DataInputStream d) throws IOException { 
		// Grammar Automaton
		// ---------------------------------------------------------
		grammarAutomaton = DictionaryLetterFSA.getInstance("BASIC");
		grammarAutomaton.readFromDataInputStream(d);

		// Rule automata
		// ---------------------------------------------------------
		int len = d.readInt();
		this.ruleAutomata = new DictionaryLetterFSA[len];
		for (int i=0;i<len;i++) {
			ruleAutomata[i] = DictionaryLetterFSA.getInstance("BASIC");
			ruleAutomata[i].readFromDataInputStream(d);
		}

		// NormalizedFS on transitions
		// --------------------------------------------------------
		len = d.readInt();
		this.transitionFS = new NormalizedFeatureStructure[len];
		for (int i=0;i<len;i++) {
			transitionFS[i] = new NormalizedFeatureStructure();
			transitionFS[i].readFromStream(d);
		}

		// Output NormalizedFS
		// ---------------------------------------------------------
		len = d.readInt();
		this.outputFS = new NormalizedFeatureStructure[len][];
		for (int i=0;i<len;i++) {
			int numLabels = d.readInt();
			outputFS[i] = new NormalizedFeatureStructure[numLabels];
			for (int j=0;j<numLabels;j++) {
				outputFS[i][j] = new NormalizedFeatureStructure();
				outputFS[i][j].readFromStream(d);
			}
		}

		// Rule priorities
		// ---------------------------------------------------------
		len = d.readInt();
		this.rulePriorities = new int[len];
		for (int i=0;i<len;i++) {
			rulePriorities[i] = d.readInt();
		}

		// Component list & settings
		// ------------------------------------------------------------
		boolean componentsExist = d.readBoolean();

		if (componentsExist){
			components = new Components();
			components.readFromStream(d);
		} else{
			components = null;
		}


		// Output type
		len = d.readInt();
		char[]  temp = new char[len];
		for (int i = 0; i < len; i++) temp[i] = d.readChar();
		outputType = new String(temp);
		outputTypeID = d.readInt();

		// Search mode
		len = d.readInt();
		temp = new char[len];
		for (int i = 0; i < len; i++) temp[i] = d.readChar();
		searchMode = new String(temp);
		searchModeID = d.readInt();

		// Number of variables for rules
		len = d.readInt();
		this.numVariablesForRule = new int[len];
		for (int i=0;i<len;i++) {
			numVariablesForRule[i] = d.readInt();
		}

		// Types at the initial state
		// ---------------------------------------------------------
		len = d.readInt();
		this.typesAtInitialState = new boolean[len];
		for (int i=0;i<len;i++) {
			typesAtInitialState[i] = d.readBoolean();
		}

		// Map of the internal numeric representation of raw attribute values
		mapValueToID = new HashMap<String,String>();
		len = d.readInt();

		for (int i=0; i<len; i++){
			int myLength = d.readInt();
			StringBuffer buf = new StringBuffer();
			for (int j=0;j<myLength;j++) {
				buf.append(d.readChar());
			}
			StringBuffer bufVal = new StringBuffer();
			myLength = d.readInt();
			for (int j=0;j<myLength;j++) {
				bufVal.append(d.readChar());
			}
			mapValueToID.put(buf.toString(),bufVal.toString());
		}

		// Rule names
		len  = d.readInt();
		this.ruleName = new String[len];
		for (int i=0;i<len;i++) {
			int myLength = d.readInt();
			StringBuffer buf = new StringBuffer();
			for (int j=0;j<myLength;j++) {
				buf.append(d.readChar());
			}
			ruleName[i] = buf.toString();
		}
		return true;
	}

	/**
	 * Auxiliary function for printing the compiled grammar.
	 */
	public void print() {
		System.out.println("Settings:");
		System.out.println("----------------");
		if (components != null){
			System.out.println(components.toString());
		}
		System.out.println("Output: " + outputType);
		System.out.println("Search Mode: " + searchMode);
		System.out.println("Current Grammar:");
		System.out.println("----------------");
		System.out.println("FS on Transitions:");
		int len = transitionFS.length;
		for (int i=0;i<len;i++) {
			System.out.println("["+i+"] " + transitionFS[i].toStringFull());
		}
		System.out.println("----------------");
		System.out.println("Rules:");
		len = ruleAutomata.length;
		for (int i=0;i<len;i++) {
			System.out.println("Rule: " + i + " : " + ruleName[i]);
			System.out.println("Automaton: " + i);
			System.out.println(DictionaryLetterFSATraversing.toString(ruleAutomata[i]));
			System.out.println("Priority: " + rulePriorities[i]);
			System.out.println("Output FS:");
			int numOutFS = outputFS[i].length;
			for (int j=0;j<numOutFS;j++) {
				System.out.println(outputFS[i][j].toStringFull());
			}
		}
		System.out.println("----------------");
		System.out.println("Filtering Automaton: ");
		System.out.println(DictionaryLetterFSATraversing.toString(grammarAutomaton));
	}


}
