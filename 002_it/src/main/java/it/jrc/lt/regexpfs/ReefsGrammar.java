/*
 * Compiles a parsed grammar, whose rules rewrite sequences of typed feature structures, into
 * finite-state automata, and saves or loads the compiled result. Callers first supply types,
 * rules, settings and file names, then call checkGrammar. It checks the settings and every rule,
 * applies priorities, assigns value IDs and wildcard automata, and builds the output structures.
 * It then turns each rule's left-hand side into a rule automaton over feature-structure indices,
 * plus a filter encoding that all rules share in one union automaton. Work state is shared through
 * maps keyed by "ruleName name" and through counters, so the compile steps must run in the order
 * checkGrammar uses. The non-transient fields hold the compiled data that the copy constructor and
 * the stream methods carry.
 */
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

public class ReefsGrammar {

	/**
	 * Filter encoding of one feature structure starts with this character, followed by a character
	 * whose code is the type ID.
	 */
	static final char TYPE_START           = '*';
	/**
	 * Written after every attribute value in the filter encoding, so each type has a fixed number
	 * of value slots.
	 */
	static final char ATTRIBUTE_VALUE_MARKER = ':';
	/**
	 * Wildcard value slot in the filter encoding; every attribute automaton in specialAutomata
	 * accepts it.
	 */
	static final char ANY_VALUE            = '#';
	/**
	 * Ends each path of the filter automaton, followed by a character whose code is the rule
	 * index, so the accepted string names its rule.
	 */
	static final char RULE_ID_MARKER = '-';
	/**
	 * Label start and end markers wrap a labeled subexpression in the rule automaton; each marker
	 * is followed by the index character of the matching RHS action.
	 */
	static final char LABEL_START_MARKER   = (char)65000; 
	static final char LABEL_END_MARKER     = (char)65001; 
	/**
	 * Appended twice to the end of every rule automaton.
	 */
	static final char RULE_END_MARKER      = (char)65002; 
	/**
	 * Numeric forms of the OUTPUT setting, chosen by setOutputType; 0 means the string was not
	 * recognized, and checkOutputType reports it.
	 */
	static final int OUTPUT_TYPE_GRAMMAR_AND_UNCONSUMED = 2;
	static final int OUTPUT_TYPE_ALL = 3;
	static final int OUTPUT_TYPE_GRAMMAR = 1;
	static final int OUTPUT_TYPE_NONE = 4;
	static final int OUTPUT_TYPE_UNKNOWN = 0;
	/**
	 * Numeric forms of the SEARCH MODE setting, chosen by setSearchMode; 0 means unrecognized, and
	 * checkSearchMode reports it.
	 */
	static final int SEARCHING_STRATEGY_LONGEST_MATCH = 1;
	static final int SEARCHING_STRATEGY_ALL_LONGEST_MATCHES = 2;
	static final int SEARCHING_STRATEGY_ALL_MATCHES = 3;
	static final int SEARCHING_STRATEGY_UNKNOWN = 0;
	
	/**
	 * Declared types and attributes; associateTypes must set this before any check or conversion.
	 */
	private transient ReefsGrammarTypes types;
	/**
	 * Maps "ruleName labelName" to the index of the RHS action with that label; filled by
	 * computeLabelsMapping.
	 */
	private transient HashMap<String,Integer>   labels;
	/**
	 * outputFS[i][j] is the normalized structure of RHS action j of rule i, with function and
	 * predicate calls attached.
	 */
	NormalizedFeatureStructure[][] outputFS;
	int[]          rulePriorities;
	/**
	 * Number of distinct variables, from both sides, in each rule; it is also the size of the
	 * rule's variable index range.
	 */
	int[]          numVariablesForRule;
	/**
	 * Maps "ruleName varName" to the variable's index within its rule; indices restart at 0 for
	 * each rule.
	 */
	private transient HashMap<String,Byte> variablesInRule;
	private transient int          globalVariableCounter;
	/**
	 * specialAutomata[type][attribute] accepts any value ID seen for that pair on some LHS, or
	 * ANY_VALUE.
	 */
	private transient Automaton[][] specialAutomata;
	/**
	 * Maps each constant LHS value string to a one-character ID string used in the filter
	 * encoding.
	 */
	private HashMap<String,String> mapValueToID;
	private transient Rule[]        rules;
	private transient String        grammarFile;
	/**
	 * One determinized, minimized automaton per rule, over the alphabet of transition-label
	 * indices.
	 */
	DictionaryLetterFSA[]           ruleAutomata;
	String[]        ruleName;
	private transient String              prioritiesFile;
	/**
	 * Union of the filter encodings of all rules, determinized; a path spells feature structures
	 * and ends in RULE_ID_MARKER plus a rule index.
	 */
	DictionaryLetterFSA            grammarAutomaton;
	/**
	 * Maps the full string form of a normalized structure to its transition-label index, so equal
	 * structures share one label across all rules.
	 */
	private transient HashMap<String,Integer>             globalAlphabet;
	/**
	 * Holds the distinct structures in index order while rules are converted; it is then copied
	 * into transitionFS.
	 */
	private transient ArrayList<NormalizedFeatureStructure> tempFS;
	/**
	 * transitionFS[k] is the feature structure for the rule-automaton label whose character code
	 * is k.
	 */
	NormalizedFeatureStructure[]    transitionFS;
	private transient int                  globalAlphabetCounter;
	private transient HashMap<String,Rule>                ruleNameToRule;
	private Components components;
	private String outputType;
	private int outputTypeID;
	private String searchMode;
	private int searchModeID;
	/**
	 * typesAtInitialState[t] is true when the filter automaton can begin with a structure of type
	 * t.
	 */
	private boolean[] typesAtInitialState;
	
	/**
	 * An ID outside the array gives false rather than an exception. The array is only set by
	 * computeTypesAtInitialState, the copy constructor or readFromStream.
	 */
	boolean isTypeAtInitialState(short type)
	{
		if ((type<0)||(type>=typesAtInitialState.length))
		{
			return(false);
		}
		else
		{
			return(typesAtInitialState[type]);
		}
	}
	
	/**
	 * The match is exact and case-sensitive. Null or any other string gives OUTPUT_TYPE_UNKNOWN.
	 * The raw string is still stored so the error from checkOutputType can quote it.
	 */
	public void setOutputType(String outputType)
	{
		this.outputType = outputType;
		if (outputType==null)
		{
			this.outputTypeID = OUTPUT_TYPE_UNKNOWN;
			return;
		}
		if (outputType.compareTo("grammar")==0)
		{
			this.outputTypeID = OUTPUT_TYPE_GRAMMAR;
		}
		else if (outputType.compareTo("grammar_and_unconsumed")==0)
		{
			this.outputTypeID = OUTPUT_TYPE_GRAMMAR_AND_UNCONSUMED;
		}
		else if (outputType.compareTo("all")==0)
		{
			this.outputTypeID = OUTPUT_TYPE_ALL;
		}		
		else if (outputType.compareTo("none")==0)
		{
			this.outputTypeID = OUTPUT_TYPE_NONE;
		}			
		else
		{
			this.outputTypeID = OUTPUT_TYPE_UNKNOWN;
		}		
	}
	
	/**
	 * Works like setOutputType. Note that the string "all_match" selects
	 * SEARCHING_STRATEGY_ALL_MATCHES.
	 */
	public void setSearchMode(String mode)
	{
		this.searchMode = mode;
		if (mode==null)
		{
			this.searchModeID = SEARCHING_STRATEGY_UNKNOWN;
			return;
		}
		if (mode.compareTo("longest_match")==0)
		{
			this.searchModeID = SEARCHING_STRATEGY_LONGEST_MATCH;
		}
		else if (mode.compareTo("all_longest_matches")==0)
		{
			this.searchModeID = SEARCHING_STRATEGY_ALL_LONGEST_MATCHES;
		}
		else if (mode.compareTo("all_match")==0)
		{
			this.searchModeID = SEARCHING_STRATEGY_ALL_MATCHES;
		}		
		else
		{
			this.searchModeID = SEARCHING_STRATEGY_UNKNOWN;
		}		
	}	
	
	public String getOutputType()
	{
		return(outputType);
	}

	public int getOutputTypeID()
	{
		return(outputTypeID);
	}

	public String getSearchMode()
	{
		return(searchMode);
	}
	
	public int getSearchTypeID()
	{
		return(searchModeID);
	}	
	
	/**
	 * Gives null when no components are set or the index is out of range, for example -1 or
	 * getNumberComponents().
	 */
	public String getComponentName(int i)
	{
		if (components==null)
		{
			return(null);
		}
		return( (i>=0) && (i<components.getNumberComponents())?components.getComponent(i):null);
	}
	
	public int getNumberComponents()
	{
		if (components==null)
		{
			return(0);
		}		
		return(components.getNumberComponents());
	}
	
	/**
	 * Stores a copy made by the Components copy constructor. A null argument leaves the current
	 * components unchanged instead of clearing them.
	 */
	public void setComponents(Components c)
	{
		if (c!=null)
		{
			this.components = new Components(c);
		}
	}
	
	String getGrammarFileName(){ return grammarFile; }

	String getPrioirtiesFileName(){ return prioritiesFile; }

	void setGrammarFileName(String name){ grammarFile = name; }

	void setPrioritiesFileName(String name){ prioritiesFile = name; }

	ReefsGrammarTypes getAssociatedTypes(){ return types; }

	Rule[] getRules(){ return rules; }

	String getValueID(String s) { return mapValueToID.get(s); }

	/**
	 * Counts parsed rules, which exist only while compiling. getNumberOfRules counts compiled
	 * automata, so it is still nonzero after readFromFile, when rules is null.
	 */
	private int getNumberRules() { return rules!=null?rules.length:0; }

	public int getNumberOfRules() { return ruleAutomata!=null?ruleAutomata.length:0; }	
	
	/**
	 * Bounds-checked, but it needs rules to have been set.
	 */
	Rule getRule(int i) { return (i>=0) && (i<rules.length)?rules[i]:null; }

	String getRuleName(int i) { return (i>=0) && (i<ruleName.length)?ruleName[i]:null; }

	/**
	 * Copies each rule. A null entry stays null, whereas the list overload below copies every
	 * element.
	 */
	void setRules(Rule[] newRules) 
	{		
		int len = newRules.length;
		rules = new Rule[len];
		for (int i=0;i<len;i++)
		{
			rules[i] = newRules[i]!=null?new Rule(newRules[i]):null;
		}
	}

	void setRules(ArrayList<Rule> newRules) 
	{		
		int len = newRules.size();
		rules = new Rule[len];
		for (int i=0;i<len;i++)
		{
			rules[i] = new Rule(newRules.get(i));
		}		
	}


	/**
	 * Checks one LHS feature structure: the type must be declared, each attribute may appear once
	 * and must fit the type, and each variable may appear once in this structure. Errors are
	 * collected, not thrown. When the type is undeclared, nothing else is checked and the type is
	 * not added to typesOnLHS. The first time a variable appears in a rule, it is given the next
	 * index from globalVariableCounter.
	 */
	ReefsGrammarCompilationStatus checkLHSFS(FeatureStructure fs,       
			Rule                  rule,  
			HashSet<String>            typesOnLHS,
			HashSet<String>            variablesInLHS)
	{
		ReefsGrammarCompilationStatus statusComp = ReefsGrammarCompilationStatus.createInstance();

		Type              type = fs.getType();
		String            typeName = type.getName();
		AttributeValuePair[] avp  = fs.getAVPairs();

		if (!types.isType(typeName))
		{
			statusComp.addError("["+getGrammarFileName()+"] Non-declared type \""+typeName+"\" in the rule \""+rule.getName()+"\" at line: "+type.getBeginLine()+" and column: "+type.getBeginColumn());
		}
		else
		{
			if (avp!=null)
			{
				int              numAttr = avp.length;
				// These sets are fresh for each structure, so the same variable may appear in two
				// different structures of one LHS, where it shares one index.
				HashSet<String> attributeNames = new HashSet<String>();
				HashSet<String> variableNames  = new HashSet<String>();
				for (int i=0;i<numAttr;i++)
				{
					Attribute a = avp[i].getAttribute();
					String    aName = a.getName();
					if (attributeNames.contains(aName))
					{
						statusComp.addError("["+getGrammarFileName()+"] Attribute \""+aName+"\" at line: "+a.getBeginLine()+" and column: "+a.getBeginColumn()+" appears more than once in the same feature structure");
					}
					else
					{
						attributeNames.add(aName);
					}
					if (!types.isAttribute(typeName,aName))
					{
						statusComp.addError("["+getGrammarFileName()+"] Attribute \""+aName+"\" at line: "+a.getBeginLine()+" and column: "+a.getBeginColumn()+" is not appropriate for type \""+typeName+"\"");
					}
					Value val = avp[i].getValue();
					if (val!=null)
					{
						Variable v = val.getVariable();
						if (v!=null)
						{
							String vName = v.getName();
							if (variableNames.contains(vName))
							{
								statusComp.addError("["+getGrammarFileName()+"] Variable \""+vName+"\" at line: "+v.getBeginLine()+" and column: "+v.getBeginColumn()+" appears more than once in the same feature structure on the LHS");
							}
							else
							{
								variableNames.add(vName);
							}
							// Only the first occurrence in the rule assigns an index. For example,
							// X then Y then X again in a rule gives X=0 and Y=1. Only variables
							// registered here are added to variablesInLHS.
							if (variablesInRule.get(rule.getName()+" "+vName)==null)
							{
								variablesInRule.put(rule.getName()+" "+vName,new Byte((byte)globalVariableCounter));
								variablesInLHS.add(vName);
								globalVariableCounter++;
							}
						}
					}
				}
			}
			String typeOfCurrentFS = fs.getType().getName();
			if (!typesOnLHS.contains(typeOfCurrentFS))
			{
				typesOnLHS.add(typeOfCurrentFS);
			}
		}
		return(statusComp);
	}


	/**
	 * Checks one RHS action: its feature structure as on the LHS, then its functional operator
	 * assignments and Boolean predicates. A variable first seen in the action's structure also
	 * gets the next rule-wide index. Each operator and predicate name must be loadable as a class
	 * from its fixed package, and each variable argument must already be registered in the rule.
	 * The method ends with warnings for structure variables that are neither on the LHS nor
	 * assigned by an operator in this action.
	 */
	ReefsGrammarCompilationStatus checkRHSFSandFO(FeatureStructure fs,       
			Rule                  rule,  
			ArrayList<FunctionalOperatorAssignment> foA,
			ArrayList<BooleanPredicateAssignment> boP,
			HashSet<String>            varOnRHS,
			HashSet<String>            typesOnRHS,
			HashSet<String>            variablesInLHS)
	{

		ReefsGrammarCompilationStatus statusComp = ReefsGrammarCompilationStatus.createInstance();

		Type              type = fs.getType();
		String            typeName = type.getName();
		AttributeValuePair[] avp  = fs.getAVPairs();
		// These three sets are local to this action. varOnRHS is shared across the rule's actions
		// and gathers every variable used, for the unused-LHS warning in checkRHS.
		HashSet<String>          variablesInRHS = new HashSet<String>();
		HashSet<String>          variablesInFoAssigmnents = new HashSet<String>();
		HashSet<String>          variablesAsFoBpArguments = new HashSet<String>();

		if (!types.isType(typeName))
		{
			statusComp.addError("["+getGrammarFileName()+"] Non-declared type \""+typeName+"\" in the rule \""+rule.getName()+"\" at line: "+type.getBeginLine()+" and column: "+type.getBeginColumn());
		}
		else
		{
			if (avp!=null)
			{
				int              numAttr = avp.length;
				HashSet<String>           attributeNames = new HashSet<String>();
				for (int i=0;i<numAttr;i++)
				{
					Attribute a = avp[i].getAttribute();
					String    aName = a.getName();
					if (attributeNames.contains(aName))
					{
						statusComp.addError("["+getGrammarFileName()+"] Attribute \""+aName+"\" at line: "+a.getBeginLine()+" and column: "+a.getBeginColumn()+" appears more than once in the same feature structure");
					}
					else
					{
						attributeNames.add(aName);
					}					
					if (!types.isAttribute(typeName,aName))
					{
						statusComp.addError("["+getGrammarFileName()+"] Attribute \""+aName+"\" at line: "+a.getBeginLine()+" and column: "+a.getBeginColumn()+" is not appropriate for type \""+typeName+"\"");
					}
					Value val = avp[i].getValue();
					if (val!=null)
					{
						Variable v = val.getVariable();
						if (v!=null)
						{
							String vName = v.getName();
							if (variablesInRule.get(rule.getName()+" "+vName)==null)
							{
								variablesInRule.put(rule.getName()+" "+vName,new Byte((byte)globalVariableCounter));
								globalVariableCounter++;
							}
							if (!variablesInRHS.contains(vName))
							{
								variablesInRHS.add(vName);
								varOnRHS.add(vName);
							}
						}
					}			
				}
			}					
			String typeOfCurrentFS = fs.getType().getName();
			if (!typesOnRHS.contains(typeOfCurrentFS))
			{
				typesOnRHS.add(typeOfCurrentFS);
			}
			// The structure's attributes are handled above, before the operators, so an operator
			// argument may refer to a variable that first appears in this action's structure.
			int numOperators = foA!=null?foA.size():0;
			for (int i=0;i<numOperators;i++)
			{
				FunctionalOperatorAssignment fA = foA.get(i);
				FunctionalOperatorName       fAN = fA.getName();
				String                name = fAN.getName();
				Variable vF = fA.getVariable();
				String vFName = vF.getName();
				int numArgs = fA.getNumArguments();
				if (!variablesInFoAssigmnents.contains(vFName))					
				{
					variablesInFoAssigmnents.add(vFName);
				}
				else
				{
					statusComp.addError("["+getGrammarFileName()+"] Variable \""+vFName+"\" at line: "+vF.getBeginLine()+" and column: "+vF.getBeginColumn()+" appears more than once in the list of functional operator assignemnts in the RHS of the rule "+rule.getName());
				}
				// The class is only loaded, not instantiated. Any Exception or Error during
				// loading leaves null, which is then reported as "not implemented".
				Class loadedClass;
				try
				{
					loadedClass = Thread.currentThread().getContextClassLoader().loadClass("it.jrc.lt.regexpfs.funop."+name);
				}
				catch (java.lang.Exception e)
				{
					loadedClass = null;					
				}
				catch (java.lang.Error e)
				{
					loadedClass = null;					
				}
				if (loadedClass==null)
				{
					statusComp.addError("["+getGrammarFileName()+"] Functional operator \""+name+"\" at line: "+fAN.getBeginLine()+" and column: "+fAN.getBeginColumn()+" is not implemented");
				}						
				// The target of an assignment must also be bound to some attribute of this
				// action's structure.
				if (!variablesInRHS.contains(vFName))
				{
					statusComp.addError("["+getGrammarFileName()+"] Variable \""+vFName+"\" at line: "+vF.getBeginLine()+" and column: "+vF.getBeginColumn()+" does not appear elsewhere in the RHS of the rule "+rule.getName());
				}
				for (int k=0;k<numArgs;k++)
				{
					Object argument = fA.getArgument(k);
					if (argument!=null)
					{
						Class c = argument.getClass();
						// The argument's class name is compared exactly, so only an instance of
						// Variable itself counts as a variable argument; anything else is treated
						// as a constant.
						if (c.getName().compareTo("it.jrc.lt.regexpfs.Variable")==0)
						{
							Variable nextV = (Variable)argument;
							String nextVName = nextV.getName();
							if (vFName.compareTo(nextVName)==0)
							{
								statusComp.addError("["+getGrammarFileName()+"] Variable \""+nextVName+"\" at line: "+nextV.getBeginLine()+" and column: "+nextV.getBeginColumn()+" appears on the left and right side of functional operator assignment in the rule "+rule.getName());
							}
							// Checks the rule-wide registry: LHS variables, variables from earlier
							// actions, and variables from this action's structure.
							if (variablesInRule.get(rule.getName()+" "+nextVName)==null)
							{
								statusComp.addError("["+getGrammarFileName()+"] Variable \""+nextVName+"\" at line: "+nextV.getBeginLine()+" and column: "+nextV.getBeginColumn()+" does not appear elsewhere in the rule "+rule.getName());
							}
							if (!variablesAsFoBpArguments.contains(nextVName))
							{
								variablesAsFoBpArguments.add(nextVName);
								varOnRHS.add(nextVName);
							}
						}
					}
				}
			}				
			
			int numBoolOperators = boP!=null?boP.size():0;
			for (int i=0;i<numBoolOperators;i++)
			{
				BooleanPredicateAssignment bP = boP.get(i);
				BooleanPredicateName       bPN = bP.getName();
				String                name = bPN.getName();
				int numArgs = bP.getNumArguments();
				Class loadedClass;
				try
				{
					loadedClass = Thread.currentThread().getContextClassLoader().loadClass("it.jrc.lt.regexpfs.booleanOperator."+name);
				}
				catch (java.lang.Exception e)
				{
					loadedClass = null;					
				}
				catch (java.lang.Error e)
				{
					loadedClass = null;					
				}
				if (loadedClass==null)
				{
					statusComp.addError("["+getGrammarFileName()+"] Boolean operator \""+name+"\" at line: "+bPN.getBeginLine()+" and column: "+bPN.getBeginColumn()+" is not implemented");
				}				
				for (int k=0;k<numArgs;k++)
				{
					Object argument = bP.getArgument(k);
					if (argument!=null)
					{
						Class c = argument.getClass();
						if (c.getName().compareTo("it.jrc.lt.regexpfs.Variable")==0)
						{
							Variable nextV = (Variable)argument;
							String nextVName = nextV.getName();
							if (variablesInRule.get(rule.getName()+" "+nextVName)==null)
							{
								statusComp.addError("["+getGrammarFileName()+"] Variable \""+nextVName+"\" at line: "+nextV.getBeginLine()+" and column: "+nextV.getBeginColumn()+" does not appear elsewhere in the rule "+rule.getName());
							}
							if (!variablesAsFoBpArguments.contains(nextVName))
							{
								variablesAsFoBpArguments.add(nextVName);
								varOnRHS.add(nextVName);
							}
						}
					}
				}
			}									
		}
		// Only a warning. A variable counts as defined if it is on the LHS of the rule or is the
		// target of an operator in this same action.
		Iterator<String> it1 = variablesInRHS.iterator();
		while (it1.hasNext())
		{
			String variable = it1.next();
			if (  (!variablesInLHS.contains(variable))
				&&(!variablesInFoAssigmnents.contains(variable))
			   )
			{
				statusComp.addWarning("["+getGrammarFileName()+"] Variable: "+variable+" that appears on RHS of the rule "+rule.getName()+" at line: "+rule.getBeginLine()+" and column: "+rule.getBeginColumn()+" is never defined (neither on LHS nor in FO assignment.");
			}
		}		
		return(statusComp);		
	}

	/**
	 * Walks the whole subtree under a repetition node, including the node itself. It records an
	 * error for every label found there, and for every range node whose lower bound is above its
	 * upper bound, for example <3,1>.
	 */
	ReefsGrammarCompilationStatus checkIfContainsLabeledConstructions(ParseNode node, Rule rule)
	{
		ReefsGrammarCompilationStatus statusComp = ReefsGrammarCompilationStatus.createInstance();
		if (node==null)
		{
			return(statusComp);
		}
		int    numKids = node.getNumKids();
		Label  label   = node.getLabel();
		char   type    = node.getType();
		if (label!=null)
		{
			String lab = label.getName();
			statusComp.addError("["+getGrammarFileName()+"] Illegal construction: Label \""+lab+"\" used within a Kleene (or Range) structure in the rule \""+rule.getName()+"\" at line: "+label.getBeginLine()+" and column: "+label.getBeginColumn());			
		}
		// In the node types used here, 'x' is the bounded range <from,to>; convertRuleToFSA turns
		// it into repeat(from,to).
		if (type=='x')
		{
			int from = node.getFrom();
 			int to   = node.getTo();
			if (from>to)
			{
				statusComp.addError("["+getGrammarFileName()+"] Incorrect values: <"+from+","+to+"> used in the range operator in the rule \""+rule.getName()+"\" at line: "+rule.getBeginLine()+" and column: "+rule.getBeginColumn());
			}
		}
		for (int j=0;j<numKids;j++)
		{
			statusComp.addToCompilationsStatus(checkIfContainsLabeledConstructions(node.getKid(j),rule));
		}
		return(statusComp);
	}

	/**
	 * Finds the repetition nodes: 'p' one or more, 's' star, 'x' range, 'z' optional. It hands
	 * each one's whole subtree to checkIfContainsLabeledConstructions and does not descend further
	 * itself, because that method already covers all nested nodes.
	 */
	ReefsGrammarCompilationStatus checkKleeneConstructions(ParseNode node, Rule rule)
	{
		ReefsGrammarCompilationStatus statusComp = ReefsGrammarCompilationStatus.createInstance();
		if (node==null)
		{
			return(statusComp);
		}
		int    numKids = node.getNumKids();
		char type = node.getType();
		switch (type)
		{
		case 'p':
		case 's':
		case 'x':
		case 'z': 
			statusComp.addToCompilationsStatus(checkIfContainsLabeledConstructions(node,rule));
			break;
		default:
			for (int j=0;j<numKids;j++)
			{
				statusComp.addToCompilationsStatus(checkKleeneConstructions(node.getKid(j),rule));
			}
		}  
		return(statusComp);
	}

	/**
	 * Decides from the tree alone whether a subtree can match empty input. 's' and 'z' always can,
	 * 'x' can only when its lower bound is 0, and a single structure 'b' never can. Every other
	 * node type can only if all of its kids can, and a node with no kids counts as true. For
	 * example, a node whose kids are a 'b' and a 'z' gives false because of the 'b'.
	 */
	private boolean acceptsEpsilon(ParseNode node)
	{
		if (node==null)
		{
			return(false);
		}
		int    numKids = node.getNumKids();
		char type = node.getType();
		switch (type)
		{
		case 's': 
		case 'z':
			return(true);
		case 'x': 
			if (node.getFrom()==0)
			{
				return(true);
			}
			else
			{
				return(false);
			}
		case 'b':
			return(false);
		default:
			for (int j=0;j<numKids;j++)
			{
				if (!acceptsEpsilon(node.getKid(j)))
				{
					return(false);
				}
			}			
			return(true);
		}  		
	}	

	/**
	 * A labeled subtree must consume at least one structure. This check visits every node, and a
	 * label on a subtree that acceptsEpsilon approves is an error.
	 */
	ReefsGrammarCompilationStatus checkLabeledConstructions(ParseNode node, Rule rule)
	{
		ReefsGrammarCompilationStatus statusComp = ReefsGrammarCompilationStatus.createInstance();
		if (node==null)
		{
			return(statusComp);
		}
		int       numKids = node.getNumKids();
		if (node.getLabel()!=null)
		{
			if (acceptsEpsilon(node))
			{
				Label lab = node.getLabel();
				String labStr = node.getLabel().getName();
				statusComp.addError("["+getGrammarFileName()+"] Illegal construction: Structure labeled with \""+labStr+"\" accepts empty input in the rule \""+rule.getName()+"\" at line: "+lab.getBeginLine()+" and column: "+lab.getBeginColumn());
			}
		}
		for (int j=0;j<numKids;j++)
		{
			statusComp.addToCompilationsStatus(checkLabeledConstructions(node.getKid(j),rule));
		}
		return(statusComp);
	}	


	/**
	 * Pre-order walk of the LHS tree. It checks each feature structure and collects labels into
	 * the shared map, where a second use of a label is an error and the first Label object is
	 * kept.
	 */
	ReefsGrammarCompilationStatus checkLHS(ParseNode node, HashMap<String,Label>   labels, Rule rule, HashSet<String> typesOnLHS, HashSet<String> variablesInLHS)
	{
		ReefsGrammarCompilationStatus statusComp = ReefsGrammarCompilationStatus.createInstance();
		if (node!=null)
		{
			FeatureStructure  fs    = node.getFS();
			Label             label = node.getLabel();
			if (fs!=null)
			{      
				statusComp.addToCompilationsStatus(checkLHSFS(fs,rule,typesOnLHS,variablesInLHS));
			}
			if (label!=null)
			{
				String lab = label.getName();
				if (labels.containsKey(lab))
				{
					statusComp.addError("["+getGrammarFileName()+"] Multiple occurence of the label \""+lab+"\" in the rule \""+rule.getName()+"\" at line: "+label.getBeginLine()+" and column: "+label.getBeginColumn());
				}
				else
				{
					labels.put(lab,label);
				}
			}
			int       numKids = node.getNumKids();
			for (int j=0;j<numKids;j++)
			{
				statusComp.addToCompilationsStatus(checkLHS(node.getKid(j),labels,rule,typesOnLHS,variablesInLHS));
			}
		}
		return(statusComp);
	}


	/**
	 * Assumes every action has a label. Labels must be unique among the rule's actions. The
	 * warning loop after the actions runs only when an RHS exists, and it flags each LHS variable
	 * that no action structure or operator argument used.
	 */
	ReefsGrammarCompilationStatus checkRHS(Rule rule, HashMap<String,Label> labelsRHS, HashSet<String> typesOnRHS, HashSet<String> variablesInLHS)
	{
		ReefsGrammarCompilationStatus statusComp = ReefsGrammarCompilationStatus.createInstance();
		RightHandSide rhs = rule.getRHS();
		if (rhs!=null)
		{
			int numActions = rhs.getNumberActions();
			HashSet<String>  variablesOnRHS = new HashSet<String>();			
			for (int i=0;i<numActions;i++)
			{
				Action nextAction = rhs.getAction(i);
				Label  nextLabel = nextAction.getLabel();
				String label     = nextLabel.getName();
				FeatureStructure            fs  = nextAction.getFS();
				ArrayList<FunctionalOperatorAssignment> foA = nextAction.getFunctionalOperatorAssignment();
				ArrayList<BooleanPredicateAssignment> boP = nextAction.getBooleanPredicates();
				statusComp.addToCompilationsStatus(checkRHSFSandFO(fs,rule,foA,boP,variablesOnRHS,typesOnRHS,variablesInLHS));
				if (labelsRHS.containsKey(label))
				{
					statusComp.addError("["+getGrammarFileName()+"] Multiple occurence of the label \""+label+"\" in the RHS of the rule \""+rule.getName()+"\" at line: "+nextLabel.getBeginLine()+" and column: "+nextLabel.getBeginColumn());
				}
				else
				{
					labelsRHS.put(label,nextLabel);
				}
			}
			Iterator<String> it1 = variablesInLHS.iterator();
			while (it1.hasNext())
			{
				String variable = it1.next();
				if (variablesOnRHS.contains(variable))
				{
					continue;
				}
				else
				{
					statusComp.addWarning("["+getGrammarFileName()+"] Variable: "+variable+" that appears on LHS of the rule "+rule.getName()+" at line: "+rule.getBeginLine()+" and column: "+rule.getBeginColumn()+" is never used on the RHS.");
				}
			}
		}
		return(statusComp);
	}


	/**
	 * Runs every per-rule check and fills ruleName, ruleNameToRule and numVariablesForRule.
	 * globalVariableCounter is reset for each rule and the LHS is checked before the RHS, so LHS
	 * variables get the lowest indices. For example, LHS variables X and Y plus an RHS-only Z give
	 * indices 0, 1 and 2, and a count of 3. Labels must match across the two sides in both
	 * directions.
	 */
	ReefsGrammarCompilationStatus checkRules()
	{
	    ReefsGrammarCompilationStatus statusComp = ReefsGrammarCompilationStatus.createInstance();
		ruleNameToRule = new HashMap<String,Rule>();
		int numRules = getNumberRules();
		this.variablesInRule = new HashMap<String,Byte>();
		this.numVariablesForRule = new int[numRules];
		this.ruleName = new String[numRules];
		HashSet<String>  variablesInLHS = new HashSet<String>(); // used to check if all variables from the LHS appear on the RHS
		HashSet<String>  typesOnLHS     = new HashSet<String>(); // used to find types that appear on both sides of rewriting rules
		HashSet<String>  typesOnRHS     = new HashSet<String>(); // because it is not fatal, only warning is produced !!!
		for (int i=0;i<numRules;i++)
		{
			typesOnLHS.clear();
			typesOnRHS.clear();
			variablesInLHS.clear();
			Rule currentRule = this.rules[i];
			String ruleName = currentRule.getName();
			this.ruleName[i] = currentRule.getName();
			// With a duplicate name, only the first rule stays in ruleNameToRule, so a priority
			// given for that name is applied to the first rule.
			if (ruleNameToRule.containsKey(ruleName))
			{
				statusComp.addError("["+getGrammarFileName()+"] Multiple definition of rule \""+ruleName+"\" at line: "+currentRule.getBeginLine()+" and column: "+currentRule.getBeginColumn());
			}
			else
			{
				ruleNameToRule.put(ruleName,currentRule);
			}
			HashMap<String,Label>   labelsLHS = new HashMap<String,Label>();
			this.globalVariableCounter = 0;
			statusComp.addToCompilationsStatus(checkLHS(currentRule.getLHS().getRoot(),labelsLHS,currentRule,typesOnLHS,variablesInLHS));
			statusComp.addToCompilationsStatus(checkKleeneConstructions(currentRule.getLHS().getRoot(),currentRule));
			statusComp.addToCompilationsStatus(checkLabeledConstructions(currentRule.getLHS().getRoot(),currentRule));			
			HashMap<String,Label>   labelsRHS = new HashMap<String,Label>();
			statusComp.addToCompilationsStatus(checkRHS(currentRule,labelsRHS,typesOnRHS,variablesInLHS));
			this.numVariablesForRule[i] = this.globalVariableCounter;
			// Each label on one side with no partner on the other side is reported as an error.
			Set<String> keySet = labelsLHS.keySet();  
			if (keySet.size()>0)
			{
				Iterator<String> iter = keySet.iterator();  
				while (iter.hasNext())
				{
					String next = iter.next();
					if (!labelsRHS.containsKey(next))
					{
						Label l = labelsLHS.get(next);
						statusComp.addError("["+getGrammarFileName()+"] Label \""+next+"\" in the LHS of the rule at line: "+l.getBeginLine()+" and column: "+l.getBeginColumn()+" does not appear on the RHS");
					}	
				}
			}
			keySet = labelsRHS.keySet();  
			if (keySet.size()>0)
			{
				Iterator<String> iter = keySet.iterator();  
				while (iter.hasNext())
				{
					String next = iter.next();
					if (!labelsLHS.containsKey(next))
					{
						Label l = labelsRHS.get(next);
						statusComp.addError("["+getGrammarFileName()+"] Label \""+next+"\" in the RHS of the rule at line: "+l.getBeginLine()+" and column: "+l.getBeginColumn()+" does not appear on the LHS");
					}	
				}
			}
			statusComp.addToCompilationsStatus(checkWhetherSameTypeAppearsOnBothSides(currentRule,typesOnLHS,typesOnRHS));
		}
		return(statusComp);
    }

	/**
	 * Produces one warning per type found in both sets. It is only a warning, because rewriting a
	 * type into itself is allowed.
	 */
	private ReefsGrammarCompilationStatus checkWhetherSameTypeAppearsOnBothSides(Rule currentRule, HashSet<String> typesOnLHS, HashSet<String> typesOnRHS)
	{
		ReefsGrammarCompilationStatus statusComp = ReefsGrammarCompilationStatus.createInstance();
		Iterator<String> it1 = typesOnRHS.iterator();
		while (it1.hasNext())
		{
			String currentType = it1.next();
			if (typesOnLHS.contains(currentType))
			{
				statusComp.addWarning("["+getGrammarFileName()+"] Type: "+currentType+" appears on both LHS/RHS of the rule "+currentRule.getName()+" at line: "+currentRule.getBeginLine()+" and column: "+currentRule.getBeginColumn());					
			}
		}
		return(statusComp);
	}

	ReefsGrammarCompilationStatus checkOutputType()
	{
		ReefsGrammarCompilationStatus status = ReefsGrammarCompilationStatus.createInstance();
		if (this.outputTypeID==OUTPUT_TYPE_UNKNOWN)
		{
			status.addError("["+getGrammarFileName()+"] The value of the OUTPUT parameter: \""+this.outputType+"\" specified in the settings section is invalid");
		}
		return(status);
	}
	
	ReefsGrammarCompilationStatus checkSearchMode()
	{
		ReefsGrammarCompilationStatus status = ReefsGrammarCompilationStatus.createInstance();
		if (this.searchModeID==SEARCHING_STRATEGY_UNKNOWN)
		{
			status.addError("["+getGrammarFileName()+"] The value of the SEARCH MODE parameter: \""+this.searchMode+"\" specified in the settings section is invalid");
		}
		return(status);
	}	
	
	/**
	 * Only duplicate component names are rejected. Having no components is accepted.
	 */
	ReefsGrammarCompilationStatus checkComponents()
	{
		ReefsGrammarCompilationStatus status = ReefsGrammarCompilationStatus.createInstance();
		
		if (this.components!=null)
		{
			int numComps = this.components.getNumberComponents();
			HashSet<String> comps = new HashSet<String>();
			for (int i=0;i<numComps;i++)
			{
				String next = this.components.getComponent(i);
				if (comps.contains(next))
				{
					status.addError("["+getGrammarFileName()+"] The component name : \""+next+"\" specified in the settings section appears more than once");
				}
				comps.add(next);
			}
		}
		return(status);
	}
	
	void associateTypes(ReefsGrammarTypes t)
	{
		this.types = t;
	}
	
	/**
	 * Validates the settings and the rules. Compilation happens only when those checks report no
	 * errors. Priorities come first, because computeLabelsMapping copies each rule's priority. The
	 * value IDs and wildcard automata come before conversion, because the filter encoding reads
	 * them. Labels must be mapped before conversion, because labeled nodes look them up. Errors
	 * from the priorities are added to the returned status, but the later compile steps still run.
	 */
	ReefsGrammarCompilationStatus checkGrammar(RulePriorities p)
	{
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
		if (statusComp.noErrorsPresent())
		{
			if (p!=null)
			{
				statusComp.addToCompilationsStatus(this.checkAndUpdatePriorities(p));
			}
			this.computeTypeAttributeMatrix();
			this.computeLabelsMapping();
			if (statusComp.noErrorsPresent())
			{
			}
			System.out.println("Convert each rule to a finite-state representation");
			this.convertRulesToFSA();			
			this.computeTypesAtInitialState();
		}
		return(statusComp);
	}
	
	/**
	 * Each entry must name an existing rule and appear only once. Matching rules get the new
	 * priority, and rules not listed keep whatever priority they already had. Messages name the
	 * priorities file rather than the grammar file.
	 */
	private ReefsGrammarCompilationStatus checkAndUpdatePriorities(RulePriorities priorities)
	{
		ReefsGrammarCompilationStatus statusComp = ReefsGrammarCompilationStatus.createInstance();
		RulePriority[] pr = priorities.getRulePriorities();
		int numPriorities = pr.length;
		HashSet<String> ruleNames = new HashSet<String> ();
		for (int i=0;i<numPriorities;i++)
		{
			RulePriority p         = pr[i];
			String       ruleName  = p.getName();
			if (ruleNames.contains(ruleName))
			{
				statusComp.addError("["+prioritiesFile+"] Multiple declaration of priority for rule \""+ruleName+"\" at line: "+p.getBeginLine()+" and column: "+p.getBeginColumn());
			}
			else
			{
				ruleNames.add(ruleName);
			}
			if (ruleNameToRule.containsKey(ruleName))
			{
				Rule r = ruleNameToRule.get(ruleName);
				r.setPriority(p.getPriority());
			}
			else
			{
				statusComp.addError("["+prioritiesFile+"] Rule named \""+ruleName+"\" at line: "+p.getBeginLine()+" and column: "+p.getBeginColumn()+" does not exist in the grammar file");
			}
		}
		return(statusComp);
	}
	
	/**
	 * Resets every field to null. The int IDs and counters keep their defaults.
	 */
	private void init()
	{
		this.types = null;
		this.variablesInRule = null;
		this.labels = null;
		this.specialAutomata = null;
		this.mapValueToID = null;
		this.rules = null;
		this.grammarFile = null;
		this.prioritiesFile = null;
		this.globalAlphabet = null;
		this.tempFS = null;
		this.ruleNameToRule = null;
		this.outputFS = null;
		this.rulePriorities = null;
		this.numVariablesForRule = null;
		this.ruleAutomata = null;
		this.ruleName = null;
		this.grammarAutomaton = null;
		this.transitionFS = null;
		this.components   = null;
		this.outputType   = null;
		this.typesAtInitialState = null;
		this.searchMode = null;
	}
	
	public ReefsGrammar()
	{
		init();
	}
	
	/**
	 * Makes a deep copy: new outer and inner arrays, and each structure copied with its copy
	 * constructor.
	 */
	private void setOutputFeatureStructures(NormalizedFeatureStructure[][] outFS)
	{
		int len = outFS.length;
		this.outputFS = new NormalizedFeatureStructure[len][];
		for (int i=0;i<len;i++)
		{
			int numLabels = outFS[i].length;
			this.outputFS[i] = new NormalizedFeatureStructure[numLabels];
			for (int j=0;j<numLabels;j++)
			{
				this.outputFS[i][j] = new NormalizedFeatureStructure(outFS[i][j]);
			}
		}
	}	
	
	private void setRulePriorities(int[] priorities)
	{
		int len = priorities.length;
		this.rulePriorities = new int[len];
		for (int i=0;i<len;i++)
		{
			this.rulePriorities[i] = priorities[i];
		}
	}	
	
	private void setNumberOfVariables(int[] numVar)
	{
		int len = numVar.length;
		this.numVariablesForRule = new int[len];
		for (int i=0;i<len;i++)
		{
			this.numVariablesForRule[i] = numVar[i];
		}
	}	
	
	private void setTypesAtInitialState(boolean[] typesAIS)
	{
		int len = typesAIS.length;
		typesAtInitialState = new boolean[len];
		for (int i=0;i<len;i++)
		{
			typesAtInitialState[i] = typesAIS[i];
		}
	}	
	
	private void setTransitionLabels(NormalizedFeatureStructure[] transitionLabels)
	{
		int len = transitionLabels.length;
		this.transitionFS = new NormalizedFeatureStructure[len];
		for (int i=0;i<len;i++)
		{
			this.transitionFS[i] = new NormalizedFeatureStructure(transitionLabels[i]);
		}
	}	
	
	private void setGrammarAutomaton(DictionaryLetterFSA a)
	{
		this.grammarAutomaton = a;
	}
	
	/**
	 * The array is new, but each element is set to the source grammar's automaton object, so both
	 * grammars share the rule automata.
	 */
	private void setRuleAutomata(DictionaryLetterFSA[] a)
	{
		int len = a.length;
		this.ruleAutomata      = new DictionaryLetterFSA[len];		
		for (int i=0;i<len;i++)
		{
			ruleAutomata[i] = DictionaryLetterFSA.getInstance("BASIC");
			ruleAutomata[i] = a[i];
		}
	}
	
	private void setRuleNames(String[] ruleNames)
	{
		int len = ruleNames.length;
		this.ruleName = new String[len];
		for (int i=0;i<len;i++)
		{
			ruleName[i] = new String(ruleNames[i]);
		}
	}
	
	private void setMapValToID(HashMap<String,String> myMap)
	{
		Iterator<String> it1 = myMap.keySet().iterator();
		mapValueToID = new HashMap<String,String>();
		while (it1.hasNext())
		{
			String next = it1.next();
			mapValueToID.put(next,myMap.get(next));
		}
	}	
	
	/**
	 * Returns the live value-ID map, so changes made by the caller affect this grammar.
	 */
	public HashMap<String,String> getINC()
	{
		return(mapValueToID);
	}
	
	/**
	 * Copies only the compiled and setting fields. The compile-time fields stay null, so the copy
	 * can be run or saved but not checked or recompiled. The source must be compiled or loaded,
	 * because each setter reads the length of its array. The grammar automaton is shared by
	 * reference.
	 */
	public ReefsGrammar(ReefsGrammar gr)
	{
		init();
		
        setComponents(gr.components);
		setOutputType(gr.outputType);
		setSearchMode(gr.searchMode);
		setOutputFeatureStructures(gr.outputFS);
		setRulePriorities(gr.rulePriorities);
		setNumberOfVariables(gr.numVariablesForRule);
		setTransitionLabels(gr.transitionFS);
		setGrammarAutomaton(gr.grammarAutomaton);
		setRuleAutomata(gr.ruleAutomata);
		setTypesAtInitialState(gr.typesAtInitialState);
		setMapValToID(gr.mapValueToID);
		setRuleNames(gr.ruleName);
	}
	
	void printRules()
	{
		int size = rules.length;
		for (int i = 0; i < size; i++)
		{
			System.out.println("Rule: "+rules[i].getName());
			rules[i].printRule();
		}
	}

	/**
	 * These four helpers build one automaton for each kid, in order, then join them with the
	 * library's list concatenate or union. The Filter versions use the filter encoding instead of
	 * transition labels.
	 */
	private Automaton concatFSA(ArrayList<ParseNode> a, Rule rule)
	{
		int len = a.size();
		List<Automaton> aList = new LinkedList<Automaton>();
		for (int i = 0; i < len; i++)
		{
			aList.add(convertRuleToFSA(a.get(i), rule));
		}
		return(Automaton.concatenate(aList));
	}

	private Automaton disjFSA(ArrayList<ParseNode> a, Rule rule)
	{
		int len = a.size();
		List<Automaton> aList = new LinkedList<Automaton>();
		for (int i = 0; i < len; i++)
		{
			aList.add(convertRuleToFSA(a.get(i), rule));
		}
		return(Automaton.union(aList));
	}

	private Automaton concatFilterFSA(ArrayList<ParseNode> a, Rule rule)
	{
		int len = a.size();
		List<Automaton> aList = new LinkedList<Automaton>();
		for (int i = 0; i < len; i++)
		{
			aList.add(convertRuleToFilterFSA(a.get(i), rule));
		}
		return(Automaton.concatenate(aList));
	}

	private Automaton disjFilterFSA(ArrayList<ParseNode> a, Rule rule)
	{
		int len = a.size();
		List<Automaton> aList = new LinkedList<Automaton>();
		for (int i = 0; i < len; i++)
		{
			aList.add(convertRuleToFilterFSA(a.get(i), rule));
		}
		return(Automaton.union(aList));
	}
	
    /**
     * Turns a structure into fixed-size arrays indexed by the attribute ID of its type. Attributes
     * that are not mentioned get a null value and UNBOUND. For example, a type with attributes a,
     * b and c (IDs 0 to 2) and the structure [a:"v", c:X], with X at index 0, gives values
     * ["v",null,null] and variables [UNBOUND,UNBOUND,0]. Every variable must already be in
     * variablesInRule.
     */
    private NormalizedFeatureStructure convertFsToNfs(FeatureStructure fs, Rule rule)
    {
    	NormalizedFeatureStructure nfs= new NormalizedFeatureStructure();
		String type = fs.getType().getName();
		int typeID = types.getTypeIDtoInt(type);		
		nfs.setType(typeID);
		byte len = (byte)types.getNumberAttributesForType(typeID);
		String[] val = new String[len];
		byte[] var = new byte[len];
		int aIndex;
		for (int i=0;i<len;i++)
		{
			val[i] = null;
	    	var[i] = NormalizedFeatureStructure.UNBOUND;
		}
		AttributeValuePair[] avp   = fs.getAVPairs();	
		int              numAttr = avp.length;
		for (int i=0;i<numAttr;i++)
		{
			AttributeValuePair av = avp[i];
			String aName = av.getAttribute().getName();
			aIndex   = types.getAttributeIDtoInt(type, aName);
			SimpleValue sv = av.getValue().getSimpleValue();
			Variable v = av.getValue().getVariable();
			val[aIndex] = sv!=null?sv.getName():null;
			if (v!=null)
			{
				String varName = v.getName();
				byte varIndex   = variablesInRule.get(rule.getName()+" "+varName).byteValue();
				var[aIndex] = varIndex;
			}
			else
			{
				var[aIndex] = NormalizedFeatureStructure.UNBOUND;
			}
		}
		nfs.set(len, val, var);
		return(nfs);
	}
    
    /**
     * Encodes one structure for the filter automaton: TYPE_START, the type's character, then one
     * slot per attribute, each followed by ATTRIBUTE_VALUE_MARKER. A constant becomes its value
     * ID. A missing constant, which includes an attribute bound only to a variable, becomes the
     * wildcard automaton of its type and attribute. For example, a type with two attributes, where
     * the first value has ID char 36, gives TYPE_START, type, char 36, ':', then any known ID or
     * '#', then ':'.
     */
    private Automaton computeFSAutomaton(NormalizedFeatureStructure fs)
    {
    	List<Automaton> aCol = new ArrayList<Automaton>();
    	int type = fs.getType();
    	Automaton a = Automaton.makeChar(TYPE_START);
 	    aCol.add(a);	    
    	a = Automaton.makeChar((char)type);
 	    aCol.add(a);	    
 	    Automaton marker = Automaton.makeChar(ATTRIBUTE_VALUE_MARKER);
    	int len = fs.getLen();
    	for (int i=0;i<len;i++)
    	{
    		String val  = fs.getValue(i);
    		if (val!=null)
    		{
    			String ID = mapValueToID.get(val);
    			Automaton b = Automaton.makeString(ID);
    			aCol.add(b);
    		}
    		else
    		{
    			aCol.add(specialAutomata[type][i] );
    		}
    		aCol.add(marker);
    	}
    	return(Automaton.concatenate(aCol));
    }
    
    /**
     * Follows the TYPE_START transition out of the initial state. Each transition after it is
     * labeled with a type character, so each such label marks its type as one that can start a
     * match. The label is used directly as an array index.
     */
    private void computeTypesAtInitialState()
    {
	   int numTypes = this.types.getNumberTypes();
       typesAtInitialState = new boolean[numTypes];
       Arrays.fill(typesAtInitialState, false);
       
       DictionaryLetterFSA.State q = grammarAutomaton.getInitialState();       
       DictionaryLetterFSA.Transition t = q.getTransitionLabelledWith(ReefsGrammar.TYPE_START);
       if (t!=null)
       {
    	   q = t.getTargetState();
    	   t = q.getFirstTransition();
    	   while (t!=null)
    	   {
    		   typesAtInitialState[t.getLabel()] = true;
    		   t = q.getNextTransition(t);
    	   }
       }    		   
    }
    
    /**
     * Builds a rule's LHS automaton over transition-label characters. 'b' becomes one character,
     * 'c' a concatenation, 'd' a union, and 'e', 'k' and 'n' pass through their first kid. 'p'
     * becomes one-or-more, 'x' a bounded repeat, 's' a star and 'z' optional. 'r' passes through,
     * adding label markers when it has a label. An unknown node type gives null, and 'n' or 'r'
     * with no kids prints an error and ends the JVM.
     */
    private Automaton convertRuleToFSA(ParseNode p, Rule rule)
    {
    	char type = p.getType();
    	switch (type)
    	{
		case 'b':
		{
			FeatureStructure  fs = p.getFS();
			NormalizedFeatureStructure nfs = convertFsToNfs(fs,rule);
			String               label = nfs.toStringFull();
			Integer              index = globalAlphabet.get(label);
			int currentLabelIndex;
			// Equal structures share one label through their full string form. New ones get the
			// next index and are appended to tempFS, so list position equals the character code.
			// For example, the first new structure is char 0 and tempFS[0].
			if (index==null)
			{
				currentLabelIndex = globalAlphabetCounter++;
				globalAlphabet.put(label,new Integer(currentLabelIndex));
				tempFS.add(nfs);
			}
			else
			{
                currentLabelIndex = index;				
			}
			return(Automaton.makeChar((char)currentLabelIndex));	
		}
    	case 'c':
    		if (p.getNumKids()>1)
    		{
    			return(concatFSA(p.getKids(), rule));    			
    		}    		
    		else
    		{
    		    return(convertRuleToFSA(p.getKid(0), rule));
    		}
    	case 'd':
    		if (p.getNumKids()>1)
    		{
    		    return(disjFSA(p.getKids(), rule));
    		}    		
    		else
    		{
    		    return(convertRuleToFSA(p.getKid(0), rule));
    		}
    	case 'e':  
    		  return(convertRuleToFSA(p.getKid(0), rule));
    	case 'k':   		    
    		return(convertRuleToFSA(p.getKid(0), rule));
    	case 'n':   
    		if (p.getNumKids()>0)
    		{
    		   return(convertRuleToFSA(p.getKid(0), rule));
    		}
    		else
    		{
    			System.out.println("Error !!!");
    			System.exit(0);
    		}
    		break;    		
    	case 'p':  
    		  Automaton nextA = convertRuleToFSA(p.getKid(0), rule);
    		  nextA = nextA.repeat(1);
    		  return(nextA);
    	case 'x':    		    
    		  return(convertRuleToFSA(p.getKid(0), rule).repeat(p.getFrom(),p.getTo()));
    	case 'r':
    		if (p.getNumKids()>0)
    		{
    			if (p.getLabel()==null)
    			{
    			  return(convertRuleToFSA(p.getKid(0), rule));
    			}
    			else
    			{
    				// The key is built from the rule name and the label, in the map filled by
    				// computeLabelsMapping, and the index is the position of the RHS action. The
    				// index character is repeated after the end marker, so the matched span can be
    				// paired with that action.
    				int index = labels.get(rule.getName()+" "+p.getLabel()).intValue();
    				Automaton startLabel = Automaton.makeChar(LABEL_START_MARKER);
    				Automaton endLabel   = Automaton.makeChar(LABEL_END_MARKER);
    				Automaton indexA     = Automaton.makeChar((char)index);
    				Automaton expr       = convertRuleToFSA(p.getKid(0),rule);
    				List<Automaton> list = new ArrayList<Automaton>();
    				list.add(startLabel);
    				list.add(indexA);
    				list.add(expr);
    				list.add(endLabel);
    				list.add(indexA);
    				return(Automaton.concatenate(list));
    			}    			
    		}
    		else
    		{
    			System.out.println("Error !!!");
    			System.exit(0);
    		}
    		break; 
    	case 's':     		
    		  return(convertRuleToFSA(p.getKid(0), rule).repeat());
    	case 'z':    		    
    		  return(convertRuleToFSA(p.getKid(0), rule).optional());    		
    	}
    	return(null);
    }    
    
    /**
     * Follows the same tree walk as convertRuleToFSA, but 'b' expands into its full type and value
     * encoding and labels are dropped. Accepted strings therefore describe the input structures
     * themselves rather than labels.
     */
    private Automaton convertRuleToFilterFSA(ParseNode p, Rule rule)
    {
    	char type = p.getType();
    	switch (type)
    	{
		case 'b':			
			FeatureStructure  fs = p.getFS();
			NormalizedFeatureStructure nfs = convertFsToNfs(fs,rule);
			return(computeFSAutomaton(nfs));	
    	case 'c':
    		if (p.getNumKids()>1)
    		{
    			return(concatFilterFSA(p.getKids(), rule));    			
    		}    		
    		else
    		{
    		    return(convertRuleToFilterFSA(p.getKid(0), rule));
    		}
    	case 'd':
    		if (p.getNumKids()>1)
    		{
    		    return(disjFilterFSA(p.getKids(), rule));
    		}    		
    		else
    		{
    		    return(convertRuleToFilterFSA(p.getKid(0), rule));
    		}
    	case 'e':  
    		  return(convertRuleToFilterFSA(p.getKid(0), rule));
    	case 'k':
    		return(convertRuleToFilterFSA(p.getKid(0), rule));
    	case 'n':   
    		if (p.getNumKids()>0)
    		{
    			return(convertRuleToFilterFSA(p.getKid(0), rule));
    		}
    		else
    		{
    			System.out.println("Error !!!");
    			System.exit(0);
    		}
    		break;    		
    	case 'p':
    		Automaton nextA = convertRuleToFilterFSA(p.getKid(0), rule);
    	    nextA = nextA.repeat(1);
    		return(nextA);    	    
    	case 'x':            	    	 
    		  return(convertRuleToFilterFSA(p.getKid(0), rule).repeat(p.getFrom(),p.getTo()));
    	case 'r':
    		if (p.getNumKids()>0)
    		{
    			return(convertRuleToFilterFSA(p.getKid(0), rule));
    		}
    		else
    		{
    			System.out.println("Error !!!");
    			System.exit(0);
    		}
    		break; 
    	case 's':    		
    		return(convertRuleToFilterFSA(p.getKid(0), rule).repeat());
    	case 'z':    		    
    		return(convertRuleToFilterFSA(p.getKid(0), rule).optional());
    	}
    	return(null);
    }       
	

	/**
	 * Maps each RHS action label to the action's index within its rule. It builds outputFS in
	 * action order and attaches operator and predicate calls, which use the rule's variable
	 * indices. It also copies the priorities, so it must run after checkAndUpdatePriorities. A
	 * rule with no RHS gets an empty array, while an RHS with zero actions leaves the entry null.
	 */
	private void computeLabelsMapping()
	{
		labels = new HashMap<String, Integer>();
		int len = getNumberRules();
		this.outputFS        = new NormalizedFeatureStructure[len][];
		this.rulePriorities       = new int[len];
		for (int i = 0; i < len; i++)
		{
			Rule r = rules[i];
			outputFS[i]            = null;
			rulePriorities[i]      = r.getPriority();
			RightHandSide rhs = r.getRHS();
			if (rhs!=null)
			{
				int numActions = rhs.getNumberActions();
				if (numActions>0)
				{
					outputFS[i] = new NormalizedFeatureStructure[numActions];
				}				
				for (int j=0;j<numActions;j++)
				{
                    Action act = rhs.getAction(j);
                    String nextLabel = act.getLabel().getName();
					labels.put(r.getName()+" "+nextLabel, Integer.valueOf(j));
					FeatureStructure fs = act.getFS();
					outputFS[i][j] = convertFsToNfs(fs,r);
					if (act.getNumFuncOperatorAssignments()>0)
					{
					    setFunctionCalls(outputFS[i][j],act, r);
					}
					if (act.getNumBooleanPredicates()>0)
					{
					    setBooleanPredicateCalls(outputFS[i][j],act, r);
					}
				}
			}
			else
			{
			    outputFS[i] = new NormalizedFeatureStructure[0];
			}
		}
	}
	
    /**
     * Removes the first and last character. For example, a value of length 5 keeps characters 1 to
     * 3. Null input, or input of length 2 or less, gives "".
     */
    private String trimSimpleValue(String s)
    {
    	if (s==null)
    	{
    		return("");
    	}
    	int len = s.length()-2;
    	if (len<1)
    	{
    		return("");
    	}
    	char[] temp = new char[len];
    	for (int i=0;i<len;i++)
    	{
    		temp[i] = s.charAt(i+1);
    	}
    	return(new String(temp));
    }
	
	/**
	 * For each Boolean predicate of the action, it records the name and, for each argument, either
	 * a variable index (value null) or a trimmed constant (UNBOUND). The list is then attached to
	 * the output structure.
	 */
	private void setBooleanPredicateCalls(NormalizedFeatureStructure fs, Action a, Rule r)
    {
    	int numBoolPredCalls = a.getNumBooleanPredicates();    	
    	ArrayList<BooleanPredicateSpecification> boolPredCalls = new ArrayList<BooleanPredicateSpecification>();
    	BooleanPredicateSpecification bPS = null;
    	BooleanPredicateAssignment    bPA = null;
    	String ruleName = r.getName();
    	for (int i=0;i<numBoolPredCalls;i++)
    	{
    		bPA = a.getBooleanPredicate(i);
    		bPS = new BooleanPredicateSpecification();
    		bPS.setName(bPA.getName().getName());
    		int numArgs = bPA.getNumArguments();
    		String[] val = new String[numArgs];
    		byte[] var = new byte[numArgs];
    		boolean[] isVariable = new boolean[numArgs];
    		for (int k=0;k<numArgs;k++)
            {
            	Object argument = bPA.getArgument(k);
            	Class c = argument.getClass();
            	if (c.getName().compareTo("it.jrc.lt.regexpfs.Variable")==0)
            	{
            		isVariable[k] = true;
            		val[k] = null;
            		Variable nextV = (Variable)argument;
            		String nextVName = nextV.getName();
            		var[k] = variablesInRule.get(ruleName+" "+nextVName).byteValue();
            	}
            	else
            	{
            	   isVariable[k] = false;	
            	   val[k]        = trimSimpleValue(((SimpleValue)argument).getName());
            	   var[k]        = NormalizedFeatureStructure.UNBOUND;
            	}
            }
    		bPS.setArguments(numArgs, isVariable, val, var);
    	    boolPredCalls.add(bPS);
    	}
    	fs.setBoolCalls(boolPredCalls);
    }
	
    /**
     * Works like setBooleanPredicateCalls, and also stores the index of the variable that receives
     * the operator's result.
     */
    private void setFunctionCalls(NormalizedFeatureStructure fs, Action a, Rule r)
    {
    	int numFuncCalls = a.getNumFuncOperatorAssignments();    	
    	ArrayList<FuncCallSpecification> funcCalls = new ArrayList<FuncCallSpecification>();
    	FuncCallSpecification fcS = null;
    	FunctionalOperatorAssignment   foA = null;
    	String ruleName = r.getName();
    	for (int i=0;i<numFuncCalls;i++)
    	{
    		foA = a.getFunctionalOperatorAssignment(i);
    		fcS = new FuncCallSpecification();
    		fcS.setName(foA.getName().getName());
    		String varName = foA.getVariable().getName();
            byte varIndex   = variablesInRule.get(ruleName+" "+varName).byteValue();
            fcS.SetVariable(varIndex);
    		int numArgs = foA.getNumArguments();
    		String[] val = new String[numArgs];
    		byte[] var = new byte[numArgs];
    		boolean[] isVariable = new boolean[numArgs];
    		for (int k=0;k<numArgs;k++)
            {
            	Object argument = foA.getArgument(k);
            	Class c = argument.getClass();
            	if (c.getName().compareTo("it.jrc.lt.regexpfs.Variable")==0)
            	{
            		isVariable[k] = true;
            		val[k] = null;
            		Variable nextV = (Variable)argument;
            		String nextVName = nextV.getName();
            		var[k] = variablesInRule.get(ruleName+" "+nextVName).byteValue();
            	}
            	else
            	{
            	   isVariable[k] = false;	
            	   val[k]        = trimSimpleValue(((SimpleValue)argument).getName());
            	   var[k]        = NormalizedFeatureStructure.UNBOUND;
            	}
            }
    		fcS.setArguments(numArgs, isVariable, val, var);
    	    funcCalls.add(fcS);
    	}
    	fs.setFuncCalls(funcCalls);
    }
    
    /**
     * Gathers, across a whole LHS tree, every constant value used for each "type attribute" pair.
     * Attributes bound only to a variable add nothing.
     */
    private void computeAttributeValues(ParseNode p , HashMap<String,HashSet<String>> typeAttributeValues)
    {
    	FeatureStructure fs = p.getFS();
    	if (fs!=null)
    	{
    	  String type = fs.getType().getName();
    	  AttributeValuePair[] avp = fs.getAVPairs();    	
    	  int len = avp.length;
    	  for (int i=0;i<len;i++)
    	  {
    		     String attribute = avp[i].getAttribute().getName();
    		     SimpleValue val = avp[i].getValue().getSimpleValue();
    		     String valString = null;
    		     if (val!=null)
    		     {
    		       valString = val.getName();
    		     }
    		     if (valString!=null)
    		     {
    		         String key = type+" "+attribute;
    		         HashSet<String> s = typeAttributeValues.get(key);
    		         if (s!=null)
    		         {
    		        	 s.add(valString);
    		         }
    		         else
    		         {
    		        	 HashSet<String> newS = new HashSet<String>();
    		        	 newS.add(valString);
    		        	 typeAttributeValues.put(key,newS);
    		         }    		        	 
    		     }    		     
    	  }
    	}  	  
    	int numKids = p.getNumKids();
    	for (int i=0;i<numKids;i++)
    	{
    		computeAttributeValues(p.getKid(i),typeAttributeValues);
    	}
    }
    
    
  /**
   * Gives each distinct constant LHS value a one-character ID string. IDs start at char 36 and go
   * up by one, shared across all types and attributes, so one value string always has one ID. For
   * each pair of type and attribute, it builds the union of that pair's IDs plus ANY_VALUE; a pair
   * with no values gets ANY_VALUE alone. For example, values "N" and "V" seen first get chars 36
   * and 37, and the union accepts 36, 37 or '#'. IDs are handed out in HashSet iteration order.
   */
  private void computeTypeAttributeMatrix()
  {
    HashMap<String,HashSet<String>> typeAttributeValues = new HashMap<String,HashSet<String>>();    
	int len = types.getNumberTypes();
	this.mapValueToID = new HashMap<String,String>();
	int mapValIndex = 36;
	specialAutomata = new Automaton[len][];
	for (int i=0;i<len;i++)
	{
    	int attrNum = types.getNumberAttributesForType(i);
    	specialAutomata[i] = new Automaton[attrNum];
	}    
    
	len = getNumberRules();
    for (int i=0;i<len;i++)
    {
    	computeAttributeValues(rules[i].getLHS().getRoot(),typeAttributeValues);
    }
    int numTypes = types.getNumberTypes();    
    for (int i=0;i<numTypes;i++)
    {    	
    	int NumAttr = types.getNumberAttributesForType(i);
    	for (int j=0;j<NumAttr;j++)
    	{
    		HashSet<String> s = typeAttributeValues.get(types.getTypeName(i)+" "+types.getAttributeName(i,j));
    		int size = s!=null?s.size():0;
    		if (size>0)
    		{
    			Collection<Automaton>  aCol =  new ArrayList<Automaton>();
    	        Iterator<String> it1 = s.iterator();
    	        int counter = 0;
    	        while (it1.hasNext())
    	        {
    	        	String next = it1.next();
    	        	counter++;
    	        	String id = mapValueToID.get(next);
    	        	if (id==null)
    	        	{
    	        		StringBuffer st = new StringBuffer();
    	        		st.append((char)mapValIndex);
    	        		mapValueToID.put(next, st.toString());
    	        		id = mapValueToID.get(next);
    	        		mapValIndex++;
    	        	}
    	        	Automaton a = Automaton.makeString(id);
    	        	aCol.add(a);
    	        }
    	        Automaton a = Automaton.makeChar(ANY_VALUE);
    	        aCol.add(a);
    	        specialAutomata[i][j] = Automaton.union(aCol);    	        
    		}
    		else
    		{
    			specialAutomata[i][j] = Automaton.makeChar(ANY_VALUE);
    		}
    	}    	
    }
  }
	
	/**
	 * Needs computeTypeAttributeMatrix and computeLabelsMapping to have run. For each rule it
	 * builds two automata: the rule automaton, which ends in two RULE_END_MARKERs and is minimized
	 * and stored, and the filter automaton, which ends in RULE_ID_MARKER plus the rule index. The
	 * filter automata of all rules are joined and determinized into grammarAutomaton. Finally, the
	 * transition-label structures are fixed into transitionFS.
	 */
	void convertRulesToFSA() 
	{
        int len = getNumberRules();
        globalAlphabet = new HashMap<String, Integer>();
        globalAlphabetCounter = 0;
        this.ruleAutomata = new DictionaryLetterFSA[len];
        char[] ruleID = new char[2];
        ruleID[0] = RULE_ID_MARKER;
        char[] ruleEndMarker = new char[2];
        ruleEndMarker[0] = RULE_END_MARKER;
        ruleEndMarker[1] = RULE_END_MARKER;
        Collection<Automaton> aCol = new ArrayList<Automaton>();
        this.tempFS  = new ArrayList<NormalizedFeatureStructure>();
		for (int i = 0; i < len; i++)
		{
			ParseNode root = rules[i].getLHS().getRoot();
			System.out.println("Converting rule: "+rules[i].getName());
			Automaton nextA = convertRuleToFSA(root, rules[i]);
			nextA = nextA.concatenate(Automaton.makeString(new String(ruleEndMarker)));
			nextA.determinize();
			nextA.minimize();
			this.ruleAutomata[i] = DictionaryLetterFSA.getInstance("BASIC");
			this.ruleAutomata[i].initializeFrom(AutomatonUtilities.convertAutomatonToDynamiLetterFSA(nextA));
			Automaton a = convertRuleToFilterFSA(root, rules[i]);
			// The rule index is written as a single character, so a path ending in '-' followed by
			// char i identifies rule i.
			ruleID[1] = (char)i;
			a = a.concatenate(Automaton.makeString(new String(ruleID)));
			a.determinize();
			a.minimize();
			aCol.add(a);
		}
		System.out.println("Conversion of rule automata into Rule Filtering automaton");
		Automaton filterAutomaton = Automaton.union(aCol);
		System.out.println("Determinisation of Rule Filtering automaton");
		filterAutomaton.determinize();
		System.out.println("Converting Deterministic Rule Filtering automaton into efficient representation");
		grammarAutomaton = DictionaryLetterFSA.getInstance("BASIC");
		grammarAutomaton.initializeFrom(AutomatonUtilities.convertAutomatonToDynamiLetterFSA(filterAutomaton));
		System.out.println("Initialise auxilliary data structures");
		len = tempFS.size();
		this.transitionFS = new NormalizedFeatureStructure[len];
        for (int i=0;i<len;i++)
        {
        	this.transitionFS[i] = tempFS.get(i);
        }
        len = this.transitionFS.length;
	}	

	/**
	 * Serializes into memory first and writes the file only when that succeeded. It returns false
	 * on an IOException or a failed write.
	 */
	public boolean saveToFile(String file)
	{
		byte[] fill = null;
		boolean status = true;
		try
		{
			ByteArrayOutputStream byteOS = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(byteOS);
			status = writeToStream(d);
			d.close();
			byteOS.close();
			if (status)
			{
				fill = byteOS.toByteArray();
			}
		}
		catch (IOException e)
		{
			return(false);
		}
		if (status)
		{
		  status = Files.writeByteArrayToFile(fill,file);
		}
		fill = null;
		return(status);
	}
	
	/**
	 * Allocates a buffer of the file's length, read through File.length and cast to int, and fills
	 * it. It returns false when the read fails or the stream reports an IOException.
	 */
	public boolean readFromFile(String file)
	{
		byte[] randomAccess = null;
		File FileName = new File(file);
		int size = (int) FileName.length();
	    randomAccess = new byte[size];
		boolean status = Files.readByteArrayFromFile(randomAccess, file);
		if (!status)
		{
			return(false);
		}
		try
		{			
			ByteArrayInputStream byteIS = new ByteArrayInputStream(randomAccess);
			DataInputStream d = new DataInputStream(byteIS);
			readFromStream(d);
			d.close();
			byteIS.close();
		}
		catch (IOException e)
		{
			return(false);
		}
		return(true);
	}
	
	/**
	 * Writes the compiled state in a fixed order that readFromStream must mirror. Strings are
	 * written as an int length followed by 16-bit chars. It needs a compiled or loaded grammar,
	 * with outputType and searchMode set. The value-ID map is written in HashMap order, which is
	 * harmless because it is read back into a map.
	 */
	public boolean writeToStream(DataOutputStream d)  throws IOException
	{
		// write automaton
		this.grammarAutomaton.writeToDataOutputStream(d);
		// write rule automata
		int len = this.ruleAutomata.length;
		d.writeInt(len);		
		for (int i=0;i<len;i++)
		{
			this.ruleAutomata[i].writeToDataOutputStream(d);
		}
		// write transition labels
		len = this.transitionFS.length;
		d.writeInt(len);
		for (int i = 0; i < len; i++)
		{
			this.transitionFS[i].writeToStream(d);
		}	
		// write output functional structures
		len = this.outputFS.length;
		d.writeInt(len);
		for (int i=0;i<len;i++)
		{
			int numLabels = this.outputFS[i].length;
			d.writeInt(numLabels);
			for (int j=0;j<numLabels;j++)
			{
			   this.outputFS[i][j].writeToStream(d);
			}
		}    
		// write rule priorities
		len = this.rulePriorities.length;
		d.writeInt(len);
		for (int i=0;i<len;i++)
		{
			d.writeInt(this.rulePriorities[i]);
		}
		if (components!=null)
		{
			d.writeBoolean(true);
		    components.writeToStream(d);
		}
		else
		{
			d.writeBoolean(false);
		}
		len = outputType.length();
		d.writeInt(len);
		d.writeChars(outputType);
		d.writeInt(this.outputTypeID);
		len = searchMode.length();
		d.writeInt(len);
		d.writeChars(searchMode);
		d.writeInt(this.searchModeID);
		len = this.numVariablesForRule.length;
		d.writeInt(len);
		for (int i=0;i<len;i++)
		{
			d.writeInt(this.numVariablesForRule[i]);
		}		
		len = this.typesAtInitialState.length;
		d.writeInt(len);
		for (int i=0;i<len;i++)
		{
			d.writeBoolean(this.typesAtInitialState[i]);
		}		
		len = this.mapValueToID.keySet().size();
		d.writeInt(len);
		Iterator<String> it1 = this.mapValueToID.keySet().iterator();
		while (it1.hasNext())
		{
			String myNext = it1.next();
			d.writeInt(myNext.length());
			d.writeChars(myNext);
			String myVal  = this.mapValueToID.get(myNext);
			d.writeInt(myVal.length());
			d.writeChars(myVal);
		}	
		len = this.ruleName.length;
		d.writeInt(len);
		for (int i=0;i<len;i++)
		{
			String nextName = this.ruleName[i];
			d.writeInt(nextName.length());
			d.writeChars(nextName);
		}
		return(true);
	}
	
	/**
	 * Reads the fields in exactly the order writeToStream writes them. Only compiled data is
	 * restored; rules and the other compile-time fields stay as they were, so getNumberOfRules
	 * works afterwards while getRule does not.
	 */
	public boolean readFromStream(DataInputStream d) throws IOException
	{
		// read automaton
		this.grammarAutomaton = DictionaryLetterFSA.getInstance("BASIC");
		this.grammarAutomaton.readFromDataInputStream(d);
		// read rule automata
		int len = d.readInt();
		this.ruleAutomata = new DictionaryLetterFSA[len];
		for (int i=0;i<len;i++)
		{
			this.ruleAutomata[i] = DictionaryLetterFSA.getInstance("BASIC");
			this.ruleAutomata[i].readFromDataInputStream(d);
		}
		// read transition labels
		len = d.readInt();
		this.transitionFS = new NormalizedFeatureStructure[len];
		for (int i=0;i<len;i++)
		{
			this.transitionFS[i] = new NormalizedFeatureStructure();
			this.transitionFS[i].readFromStream(d);
		}		
		// read output functional structures
		len = d.readInt();
		this.outputFS = new NormalizedFeatureStructure[len][];
		for (int i=0;i<len;i++)
		{
			int numLabels = d.readInt();
			this.outputFS[i] = new NormalizedFeatureStructure[numLabels]; 			
			for (int j=0;j<numLabels;j++)
			{
				this.outputFS[i][j] = new NormalizedFeatureStructure();
				this.outputFS[i][j].readFromStream(d);
			}
		}
		// read rule priorities
		len = d.readInt();
		this.rulePriorities = new int[len];
		for (int i=0;i<len;i++)
		{
			this.rulePriorities[i] = d.readInt();
		}
		boolean componentsExist = d.readBoolean();
		   if (componentsExist)
		   {
		  	 components = new Components();
		     components.readFromStream(d);
		   }
		   else
		   {
		  	 components = null;
		   }
		// Reverses writeChars: an int count, then that many 16-bit chars.
		len = d.readInt();
		char[] temp = new char[len];
		for (int i=0;i<len;i++)
		{
			temp[i] = d.readChar();
		}
		outputType = new String(temp);
		outputTypeID = d.readInt();
		len = d.readInt();
		temp = new char[len];
		for (int i=0;i<len;i++)
		{
			temp[i] = d.readChar();
		}
		searchMode = new String(temp);
		searchModeID = d.readInt();
		len = d.readInt();
		this.numVariablesForRule = new int[len];
		for (int i=0;i<len;i++)
		{
			this.numVariablesForRule[i] = d.readInt();
		}		
		len = d.readInt();
		this.typesAtInitialState = new boolean[len];
		for (int i=0;i<len;i++)
		{
			this.typesAtInitialState[i] = d.readBoolean();
		}		
		this.mapValueToID = new HashMap<String,String>();
		len = d.readInt();		
		for (int i=0;i<len;i++)
		{
			int myLength = d.readInt();
			StringBuffer buf = new StringBuffer();
			for (int j=0;j<myLength;j++)
			{				
				buf.append(d.readChar());
			}
			StringBuffer bufVal = new StringBuffer();
			myLength = d.readInt();
			for (int j=0;j<myLength;j++)
			{				
				bufVal.append(d.readChar());
			}
			this.mapValueToID.put(buf.toString(),bufVal.toString());
		}		
		len = d.readInt();
		this.ruleName = new String[len];
		for (int i=0;i<len;i++)
		{
			int myLength = d.readInt();
			StringBuffer buf = new StringBuffer();
			for (int j=0;j<myLength;j++)
			{				
				buf.append(d.readChar());
			}
			this.ruleName[i] = buf.toString();
		}
		
		return(true);
	}
	
	/**
	 * Dumps the settings, transition labels, each rule automaton with its priority and outputs,
	 * and the filter automaton. It needs compiled or loaded data.
	 */
	public void print()
	{
		System.out.println("Settings:");
		System.out.println("----------------");			
		if (components!=null)
		{
			   System.out.println(components.toString());
		}
		System.out.println("Output: "+this.outputType);
		System.out.println("Search Mode: "+this.searchMode);
		System.out.println("Current Grammar:");
		System.out.println("----------------");			
		System.out.println("FS on Transitions:");
		int len = this.transitionFS.length;
		for (int i=0;i<len;i++)
		{
			System.out.println("["+i+"] "+this.transitionFS[i].toStringFull());
		}
		System.out.println("----------------");			
		System.out.println("Rules:");
		len = this.ruleAutomata.length;
		for (int i=0;i<len;i++)
		{
			System.out.println("Rule: "+i+" : "+ruleName[i]);
			System.out.println("Automaton: "+i);
		    System.out.println(DictionaryLetterFSATraversing.toString(this.ruleAutomata[i]));
		    System.out.println("Priority: "+this.rulePriorities[i]);
		    System.out.println("Output FS:");
		    int numOutFS = outputFS[i].length;
		    for (int j=0;j<numOutFS;j++)
		    {
		    	System.out.println(outputFS[i][j].toStringFull());
		    }
		}
		System.out.println("----------------");			
		System.out.println("Filtering Automaton: ");
        System.out.println(DictionaryLetterFSATraversing.toString(this.grammarAutomaton));
	}
	
}
