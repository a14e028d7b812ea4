/*
 * Compiles a gazetteer from an attribute-type list and keyword lines into a minimized letter
 * automaton. It then looks up words, longest prefixes and token sequences in that automaton and
 * returns each reading as an item of attribute-value pairs. createFrom runs analyzeEntries, a
 * sort, analyzeAttributes, compress and constructAutomaton in that order; these steps share state
 * through a CompilationVariables object and the boundaryMarker and myAttributes fields. Each
 * compiled key is the keyword, the boundary marker and an encoded label, so a lookup walks the
 * keyword plus the marker and collects the labels below that state. addGazetteerInterpretations
 * decodes those labels back into ExtendedGazetteerItem objects grouped by reading number, and
 * writeToStream and readFromStream keep the attributes, the automaton and the marker in one fixed
 * order.
 */
package it.jrc.lt.core.component.gazetteer;

import it.jrc.lt.core.component.ComponentException;
import it.jrc.lt.core.component.Configuration;
import it.jrc.lt.core.component.ConfigurationFeature;
import it.jrc.lt.core.component.tokenizer.AbstractTokenItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import selritor.fs.letterfs.fsa.DictionaryLetterFSA;
import selritor.fs.letterfs.fsa.DictionaryLetterFSATraversing;
import selritor.fs.letterfs.fsa.DynamicLetterMarkedTravFSAInterface;
import selritor.fs.letterfs.fsa.FiniteStateAlgorithms;
import selritor.util.arraylist.IntArrayList;
import selritor.util.arraylist.StringArrayList;
import selritor.util.functions.Files;
import selritor.util.strings.StringFunctions;

/**
 * Package-private gazetteer whose entries carry several typed attributes per reading; it starts
 * empty from the protected constructor and is filled by initialize, createFrom or readFromStream.
 */
final class ExtendedGazetteer extends AbstractGazetteer
{

	/**
	 * Attribute table built by analyzeAttributes or read from a stream; attribute codes inside
	 * automaton labels index into it, and hasBeenInitialized treats null as not ready.
	 */
	Attributes myAttributes=null;
	/**
	 * Cached attribute count that sizes the per-reading buffers in addGazetteerInterpretations;
	 * set by analyzeAttributes and again by initTempComponents.
	 */
	private int numberOfAttributes;
	/**
	 * Highest value id a closed-class attribute may receive; ids start at 0, so the check in
	 * analyzeAttributes fires at the 514th distinct value of one attribute.
	 */
	private static final int MAX_VAL_FOR_CLOSED_CLASS_ATTRIBUTES=512;
	/**
	 * Block size used when the ExternalMemoryBlock feature cannot be parsed as an integer.
	 */
	private static final int DEFAULT_MEMORY_BLOCK_SIZE=20000;
	private static final char specialSeparator=' ';
	
	
	
	// ==========================================  Fields ==================================================
	DictionaryLetterFSA gazetteerAutomaton = null;
	/**
	 * Character written between a keyword and its encoded label in each compiled key, taken from
	 * the AttributeValueSeparator feature at compile time and stored last in the stream. Lookups
	 * append it to a word, or test for a transition on it, to detect a complete keyword.
	 */
	private char boundaryMarker;
	// lines starting with this character are comments
	private static final char comment='#';
	// prefix for log messages
	private static final transient String className = "[" + ExtendedGazetteer.class.getSimpleName() + "] ";
	
	
	// ========================================  Write/Read ================================================

	@Override
public void writeToStream(DataOutputStream out) throws IOException {

		// serialize attributes
		myAttributes.writeToStream(out);
		// serialize the automaton
		gazetteerAutomaton.writeToDataOutputStream(out);
		// serialize automaton boundary marker
		out.writeChar(boundaryMarker);
		
	}

	/**
	 * Must read in the order writeToStream writes: attributes, automaton, then marker.
	 * initTempComponents refreshes numberOfAttributes from the read table so label decoding sizes
	 * its buffers correctly.
	 */
	@Override
public void readFromStream(DataInputStream in) throws IOException {

		myAttributes = Attributes.readFromStream(in);
		gazetteerAutomaton=DictionaryLetterFSA.getInstance("BASIC");
		gazetteerAutomaton.readFromDataInputStream(in);
		initTempComponents();
		
		boundaryMarker=in.readChar();
		
	}
	
	// =========================================  Checkers ==================================================
	
	@Override
public boolean hasBeenInitialized() {

		// Both parts are needed; either is null until initialize, createFrom or readFromStream has
		// set it.
		if (myAttributes==null) return false;
		if (gazetteerAutomaton==null) return false;
		return true;
		
	}
	
	// ====================================== Gazetteer Settings ===========================================
	
	@Override
public Attributes getAttributes() {
	return myAttributes;
}
	
	// === configuration features ===
	
	private static final class CompilationFeatures {
		/**
		 * Each feature takes a name, a required flag and a default; the required features here
		 * have an empty default.
		 */
		static final ConfigurationFeature NAME = 
			ConfigurationFeature.createFeature("Name", true, "");
		static final ConfigurationFeature TYPE_FILE = 
			ConfigurationFeature.createFeature("TypeFile", true, "");
		static final ConfigurationFeature ENTRY_FILE = 
			ConfigurationFeature.createFeature("EntryFile", true, "");
		static final ConfigurationFeature DOWNCASE_ENTRIES = 
			ConfigurationFeature.createFeature("DownCaseEntries", false, "false");
		static final ConfigurationFeature CHARACTERSET = 
			ConfigurationFeature.createFeature("CharacterSet", false, "UTF-8");
		static final ConfigurationFeature INPUT_SEPARATOR = 
			ConfigurationFeature.createFeature("InputSeparator", true, "");
		static final ConfigurationFeature ATTRIBUTE_VALUE_SEPARATOR = 
			ConfigurationFeature.createFeature("AttributeValueSeparator", true, "");
		static final ConfigurationFeature USE_EXTERNAL_MEMORY =
		    ConfigurationFeature.createFeature("UseExternalMemory", false, "false");
		static final ConfigurationFeature EXTERNAL_MEMORY_BLOCK =
		    ConfigurationFeature.createFeature("ExternalMemoryBlock", false, "20000");
		
		/**
		 * Collected so createFrom can hand them to checkConfiguration before CompilationVariables
		 * reads their values.
		 */
		static final ConfigurationFeature[] FEATURES = {
			NAME, TYPE_FILE, ENTRY_FILE, DOWNCASE_ENTRIES, CHARACTERSET, 
			INPUT_SEPARATOR, ATTRIBUTE_VALUE_SEPARATOR, 
			USE_EXTERNAL_MEMORY, EXTERNAL_MEMORY_BLOCK
			};	
	} // Compilation Features
	
	@Override
protected List<ConfigurationFeature> getCompilationFeatures() {
		// Wrapped unmodifiable so callers cannot write through the Arrays.asList view into the
		// shared static array.
		return Collections.unmodifiableList(Arrays.asList(CompilationFeatures.FEATURES));
	} // getCompilationFeatures
	
	private static final class DeploymentFeatures {
		static final ConfigurationFeature CHARACTER_SET = 
			ConfigurationFeature.createFeature("CharacterSet", false, "UTF-8");
		/**
		 * The default must equal the name of one SearchStrategy for applySpecificSettings to
		 * select it.
		 */
		static final ConfigurationFeature SEARCH_STRATEGY =
			ConfigurationFeature.createFeature("SearchStrategy", false, "longest-match");
		static final ConfigurationFeature CASE_SENSITIVE = 
			ConfigurationFeature.createFeature("CaseSensitive", false, "true");
		static final ConfigurationFeature OUTPUT_TOKEN_POSITIONS = 
			ConfigurationFeature.createFeature("OutputTokenPositions", false, "false");
				
		static final ConfigurationFeature[] FEATURES = {
			CHARACTER_SET, SEARCH_STRATEGY, CASE_SENSITIVE, OUTPUT_TOKEN_POSITIONS
			};	
	} // Deployment Features

	@Override
protected List<ConfigurationFeature> getDeploymentFeatures() {
		return Collections.unmodifiableList(Arrays.asList(DeploymentFeatures.FEATURES));
	} // getDeploymentFeatures
	
	@Override
protected void applySpecificSettings(Configuration configuration) {
		// Only the literal "false" switches to case-insensitive mode, and below only the literal
		// "true" enables token positions; any other value leaves the previous setting in place.
		if (configuration.getFeature(DeploymentFeatures.CASE_SENSITIVE.getName()).compareTo("false")==0) {
			caseInsensitiveModeActive();
		} // case sensitive
		if (configuration.getFeature(DeploymentFeatures.OUTPUT_TOKEN_POSITIONS.getName()).compareTo("true")==0) {
			returnTokenPositions();
		} // token positions
		// The strategy is matched by exact name against each SearchStrategy value; an unknown name
		// matches none and leaves the current strategy unchanged.
		String strategy = configuration.getFeature(DeploymentFeatures.SEARCH_STRATEGY.getName());
		for (SearchStrategy s : SearchStrategy.values()) {
			if (s.getName().compareTo(strategy)==0) {
				setSearchStrategy(s);
			}
		}
	} // applySpecificSettings
	
	// ================================= Extended Gazetteer Items ===============================================
	
	// === derived concrete classes ===
	
	private class ExtendedGazetteerItem extends AbstractGazetteerItem {
	
		/* contains attributeIDs of all attribute associated with a given gazetteer item */
		private 	int[] attribute= null;

		/* contains Values of all attribute associated with a given gazetteer item */
		private 	String[] value= null;

		// creates an empty gazetteer item
		private ExtendedGazetteerItem () {
			super();
		}

		// constructor
		ExtendedGazetteerItem (int start, int end, int[] attributeID, String[] values, int size) {
			
			super();
			setStart(start);
			setEnd(end);
			setSize(size);
			// Copies only the first size entries, so the caller may reuse its attributeID and
			// values arrays as buffers for the next item, as addGazetteerInterpretations does.
			attribute=new int[size];
			value=new String[size];
			System.arraycopy(attributeID, 0, attribute, 0, size);
			System.arraycopy(values, 0, value, 0, size);
	
		}		
		
		// get the name of i-th attribute

		@Override
		public String getAttributeName(int i) {
			// Indices outside 0..size-1 give null rather than an exception; the stored id is
			// resolved through the outer gazetteer's attribute table.
			if (i<0 || i>= this.getSize()) return null;
			return myAttributes.getAttribute(attribute[i]).getName();
		}

		@Override
		public Attribute getAttribute(int i) {
			if (i<0 || i>= this.getSize()) return null;
			return myAttributes.getAttribute(attribute[i]);
		}

		@Override
		public String getValue(int i) {
			if (i<0 || i>= this.getSize()) return null;
			return value[i];
		}

		@Override
		public AttributeValuePair getAVPair(int i) {
			if (i<0 || i>= this.getSize()) return null;
			// A new pair object is built on each call from the resolved attribute and the stored
			// value.
			return AttributeValuePair.createInstance(
					myAttributes.getAttribute(attribute[i]), value[i]);
		}
		
		@Override
		public String toString(){
			// Produces, for one pair, text such as [START: 0, END: 4, type: city].
			StringBuffer result=new StringBuffer();
			result.append("[START: ");
			result.append(getStart());
			result.append(", END: ");
			result.append(getEnd());
			int len=getSize();
			for (int i=0;i<len;++i){
					result.append(", ");
					result.append(getAttributeName(i));
					result.append(": ");
					result.append(value[i]);
			}
			result.append("]");
			return result.toString();
			
		}
		
	}
	
	// === helper for extended gazetteer ===
	private final class DisjunctionOfExtendedGazetteerItems extends AbstractDisjunctionOfGazetteerItems {
		
		/**
		 * Items of one match, one per reading or per match length, in the order they were added.
		 */
		private final ExtendedGazetteerItem[] myItems;
		
		@Override
		public int getNumberOfItems () {
			return myItems.length;
		}
		
		@Override
		public AbstractGazetteerItem getItem (int i) {
			// An out-of-range index returns null.
			return i>=0 && i < myItems.length  ? myItems[i] : null;
		}
		
		private DisjunctionOfExtendedGazetteerItems () {
			super();
			myItems = null;
		}
		
		/**
		 * Copies the list into a fixed-size array so later changes to the list do not change this
		 * disjunction.
		 */
		DisjunctionOfExtendedGazetteerItems (ArrayList<ExtendedGazetteerItem> items) {
			super();
			int len = items.size();
			myItems = new ExtendedGazetteerItem[len];
			int i = 0;
			for (ExtendedGazetteerItem item : items) {
				myItems[i++] = item;
			}
		}
		
		DisjunctionOfExtendedGazetteerItems (ExtendedGazetteerItem[] items) {
			super();
			int len = items.length;
			myItems = new ExtendedGazetteerItem[len];
			for (int i=0; i<len; i++) {
				myItems[i] = items[i];
			}
		}
	} // DisjunctionOfExtendedGazetteerItems
	
	
	
	// methods for attributes compilation and compression
	private class CompilationVariables {
		String characterSet;
		char inputSeparator;
		char attributeValueSeparator;
		String entriesFile;

		String TypesFile;

		boolean downcaseEntries;
		int externalMemoryBlock;
		boolean useExternalMemory;
		String name;

		/**
		 * Attribute name to its index in the types file.
		 */
		HashMap<String,Integer> attributeMapping;
		int numberOfAttributes;
		int numberEntries;
		/**
		 * Size of orderOfCodingAttributes, computed from the attribute table counts in
		 * analyzeAttributes.
		 */
		int numberOfOpenClassAttributes;
		String[] attributeNames;
		/**
		 * True for attributes marked with a leading '*' in the types file; their values are kept
		 * as strings rather than numbered.
		 */
		boolean[] StringValuedAttribute;

		/**
		 * False only for attributes marked with '**', whose values are stored verbatim rather than
		 * as a formation pattern.
		 */
		boolean[] applyFormationPattern;
		/**
		 * Attribute indices in the order their codes are packed into the combined closed-class
		 * label, most distinct values first.
		 */
		int[] orderOfCodingAttributes;
		/**
		 * Delimiter set for StringTokenizer: boundary marker, input separator, newline and
		 * carriage return, each character splitting on its own.
		 */
		String inputSeparators;
		/**
		 * Per attribute, a closed-class value string mapped to its numeric id.
		 */
		HashMap[] attributeValueMapping;
		/**
		 * Counts of open-class values stored as a pattern or verbatim, used only for the
		 * applicability ratio in the log.
		 */
		int patternYes;
		int patternNo;
		int averageLineLength;

		CompilationVariables( Configuration configuration) {
			//reading compilation configuration
			characterSet = configuration.getFeature(CompilationFeatures.CHARACTERSET.getName());
			// Only the first character of each separator feature is used; an empty value makes
			// charAt throw.
			inputSeparator =  configuration.getFeature(CompilationFeatures.INPUT_SEPARATOR.getName()).charAt(0);
			attributeValueSeparator =  configuration.getFeature(CompilationFeatures.ATTRIBUTE_VALUE_SEPARATOR.getName()).charAt(0);
			entriesFile = configuration.getFeature(CompilationFeatures.ENTRY_FILE.getName());
			TypesFile = configuration.getFeature(CompilationFeatures.TYPE_FILE.getName());
			downcaseEntries =  configuration.getFeature(CompilationFeatures.DOWNCASE_ENTRIES.getName()).compareTo("true")==0;
			useExternalMemory = configuration.getFeature(CompilationFeatures.USE_EXTERNAL_MEMORY.getName()).compareTo("true")==0;
			name = configuration.getFeature(CompilationFeatures.NAME.getName());
			String memBlock = configuration.getFeature(CompilationFeatures.EXTERNAL_MEMORY_BLOCK.getName());
			try {
				// A blank or non-numeric value falls back to the default instead of failing
				// construction.
				externalMemoryBlock = new Integer(memBlock.trim());
			} catch(Exception e) {
				loggerMessage("Invalid format of the "+
						CompilationFeatures.EXTERNAL_MEMORY_BLOCK.getName()+" feature. Default settings will be used");
				externalMemoryBlock = DEFAULT_MEMORY_BLOCK_SIZE;
			}
		}  //constructor
	} //class Compilation Variables

	
	
	
	
	/**
	 * Normalizes each line in place: spaces between the keyword and the first input separator are
	 * removed and, with DownCaseEntries, the keyword is lower-cased. Example with separator '|':
	 * "Rome   |x" has sepIndex 7, the scan stops at 3 on 'e', and the line becomes "Rome|x".
	 * numberEntries counts every line, comments included, and the same array is returned.
	 */
	private String[] analyzeEntries(CompilationVariables comp, String[] data) throws ComponentException {

	    loggerMessage("Trimming entries started");
	    comp.numberEntries = data.length;
		//trimming entries
		for (int i=0;i<data.length;i++) {
		  
		    int sepIndex=data[i].indexOf(comp.inputSeparator);
		    if (sepIndex==-1) {
		      loggerMessageAndExit("Syntax error [Separator missing] at Line: "+ data[i]);
		    }
		    
		    int lastKeywordIndex=sepIndex-1;
		    // The scan never tests index 0, so at least the first character of the keyword part is
		    // kept.
		    while (lastKeywordIndex > 0) {
		      if (data[i].charAt(lastKeywordIndex) != ' ') {
		        break;
		      }
		      lastKeywordIndex--;
		    }
		    
			if (comp.downcaseEntries){
			  data[i]=data[i].substring(0,lastKeywordIndex+1).toLowerCase() +data[i].substring(sepIndex);
			}
			else {
			  // Without downcasing, the line is rebuilt only when spaces actually precede the
			  // separator.
			  if ((sepIndex-lastKeywordIndex) > 1){
			    data[i]=data[i].substring(0,lastKeywordIndex+1) + data[i].substring(sepIndex);
			  }
			}
		}

		return data;
	} // analyzeEntries
	
	
	/**
	 * Parses the types and every entry to build the attribute table and the value codes compress
	 * needs. Closed-class values are numbered per attribute in order of first appearance in the
	 * sorted entries, starting at 0, and the resulting Attribute stores them so that id j maps
	 * back to values[j]. It also fills orderOfCodingAttributes and replaces myAttributes and
	 * numberOfAttributes.
	 */
	private void analyzeAttributes(CompilationVariables comp, String[] attributes, String[] data) throws ComponentException{


		loggerMessage("Analyze attributes and create mappings");


		comp.attributeMapping=new HashMap<String, Integer>();
		comp.numberOfAttributes=attributes.length;
		comp.attributeNames=new String[comp.numberOfAttributes];
		comp.StringValuedAttribute=new boolean[comp.numberOfAttributes];

		comp.applyFormationPattern=new boolean[comp.numberOfAttributes];
		Arrays.fill(comp.applyFormationPattern,Boolean.TRUE);

		for (int i=0;i<comp.numberOfAttributes;i++)
		{
			boolean isOpenClassAttribute=false;
			int where=0;
			// A leading '*' marks an open-class attribute and a second '*' also turns off
			// formation patterns; where skips these markers before the name is trimmed.
			if (attributes[i].charAt(0)=='*') {
				isOpenClassAttribute=true;
				++where;
				if (attributes[i].charAt(1)=='*'){
					++where;
					comp.applyFormationPattern[i]=false;
				}
			}
			comp.attributeMapping.put( attributes[i].substring(where).trim() ,new Integer(i) );
			comp.attributeNames[i]=attributes[i].substring(where).trim();
			comp.StringValuedAttribute[i]=isOpenClassAttribute;
		}

		loggerMessage("Create mapping: Number -> Attribute value");
		comp.attributeValueMapping=new HashMap[comp.numberOfAttributes];
		HashMap[] valueIDMapping=new HashMap[comp.numberOfAttributes];
		int[] valueCounters=new int[comp.numberOfAttributes];

		for (int i=0;i<comp.numberOfAttributes;i++){
			comp.attributeValueMapping[i]=new HashMap<String,Integer>();
			valueIDMapping[i]=new HashMap<Integer,String>();
			// Open-class counters start at -1 and are never incremented, which keeps them from
			// winning the largest-counter search below.
			valueCounters[i]=comp.StringValuedAttribute[i] ? -1 : 0;
		}

		// First closed-class index, used as the starting candidate of that search; stays -1 when
		// every attribute is open-class, and then no order is computed.
		int firstNotStringValued=-1;
		for (int i=0;i<comp.numberOfAttributes;i++){
			if (!comp.StringValuedAttribute[i]) {
				firstNotStringValued=i;
				break;
			}
		}

		StringBuffer sep=new StringBuffer();
		sep.append(boundaryMarker);
		sep.append(comp.inputSeparator);
		sep.append('\n');
		sep.append('\r');	
		comp.inputSeparators=sep.toString();


		StringTokenizer sTok;
		int lenData=comp.numberEntries;
		comp.averageLineLength=0;

		for (int i=0;i<lenData;i++) {
			String line=data[i].trim();
			// Comment lines count in neither the value codes nor the average line length.
			if (line.charAt(0)!=comment) {
				comp.averageLineLength+=line.length();
				sTok=new StringTokenizer(line,comp.inputSeparators);
				String NextEntry=null;
				// Tokens are the keyword followed by alternating attribute name and value, split
				// on any single delimiter character; runs of delimiters collapse, so empty tokens
				// do not appear.
				if ((line.indexOf(comp.inputSeparator)==-1) || !sTok.hasMoreTokens()) {
					loggerMessageAndExit("Syntax error [Separator missing] at Line: "+line);
				}
				NextEntry=sTok.nextToken().trim();
				while (sTok.hasMoreTokens()) {
					String NextAttr=null;
					String NextValue=null;
					try {
						NextAttr=sTok.nextToken().trim();
						if (NextAttr.length()==0) loggerMessageAndExit("Syntax error [Missing attribute name] at line: "+line);
						NextValue=sTok.nextToken().trim();
						if (NextValue.length()==0) loggerMessageAndExit("Syntax error [Missing attribute value] at line: "+line);
					} catch (NoSuchElementException e) {
						loggerMessageAndExit("Syntax error [Unknown] at line: "+line);
					}
					Integer Code=(Integer)comp.attributeMapping.get(NextAttr);
					if (Code==null) loggerMessageAndExit("Syntax error [Attribute Name <" + NextAttr + "> unknown] at line: "+line);
					int CCode=Code.intValue();
					if (!comp.StringValuedAttribute[CCode]) {
						Integer ValueCode=(Integer)comp.attributeValueMapping[CCode].get(NextValue);
						if (ValueCode==null) {
							// Post-increment: an attribute's first new value gets id 0 and the
							// counter ends as its number of distinct values.
							int NextValueInt=valueCounters[CCode]++;
							if (NextValueInt>MAX_VAL_FOR_CLOSED_CLASS_ATTRIBUTES){
								loggerMessageAndExit("The attribute "+NextAttr+" has been defined as closed-class attribute, but has more than "+ MAX_VAL_FOR_CLOSED_CLASS_ATTRIBUTES + " values which is not allowed. Check gazetteer configuration file !");
							}
							comp.attributeValueMapping[CCode].put(NextValue,new Integer(NextValueInt));
							valueIDMapping[CCode].put(new Integer(NextValueInt),NextValue);
						}
					}
				}
			}

		}

		ArrayList<Attribute> newAttributes=new ArrayList<Attribute>();
		for (int i=0;i<comp.numberOfAttributes;i++){
			// values[j] is the string with id j, so getAttributeValue can map a code straight
			// back; open-class attributes get an empty array.
			int size = comp.StringValuedAttribute[i] ? 0 : valueCounters[i];
			String[] values = new String[size];
			for (int j=0;j<size;j++) {
				values[j]=(String)valueIDMapping[i].get(new Integer(j));
			}
			newAttributes.add(Attribute.createInstance(comp.attributeNames[i], comp.StringValuedAttribute[i], values));
		}
		
		myAttributes=Attributes.createInstance(newAttributes);
		this.numberOfAttributes=myAttributes.getNumberAttributes();

		// The attribute count minus the table's open-class count; it sizes orderOfCodingAttributes
		// and bounds the packing loop in compress.
		comp.numberOfOpenClassAttributes=this.numberOfAttributes - myAttributes.getNumberOpenClassAttributes();

		comp.orderOfCodingAttributes=new int[comp.numberOfOpenClassAttributes];
		if (firstNotStringValued != -1){
			int[] valueCountersCopy = new int [valueCounters.length];
			for (int i=0;i<valueCountersCopy.length;i++){
				valueCountersCopy[i]=valueCounters[i];
			}
			// Repeated maximum: each round takes the attribute with the most distinct values and
			// sets its copy to -1. Example: counters [-1, 5, 12] with attribute 0 open-class give
			// order [2, 1]. The comparison is strict, so ties go to the candidate found first.
			for (int i=0;i<comp.numberOfOpenClassAttributes;i++){
				int max=firstNotStringValued;
				for (int j=0;j<valueCountersCopy.length;j++){
					if (valueCountersCopy[j]>valueCountersCopy[max]) max=j;
				}
				comp.orderOfCodingAttributes[i]=max;
				valueCountersCopy[max]=-1;
			}
		}
		return;

	} //analyze attributes


/**
 * Turns each sorted line into automaton keys of the form keyword, boundary marker, reading number,
 * label. Each open-class pair gives its own key holding the attribute code and the value or its
 * formation pattern; the closed-class pairs of a line share one key of attribute-code and
 * value-code character pairs. Reading numbers rely on the sort: identical keywords are adjacent,
 * so the second line for Paris gets reading 1.
 */
private String[] compress(String [] entries, CompilationVariables comp) throws ComponentException{

	int[] CurrAttrVal=new int[comp.numberOfAttributes];
	// -1 means not yet seen on the current line; it drives the duplicate-attribute check and the
	// closed-class packing.
	for (int i=0;i<comp.numberOfAttributes;i++) CurrAttrVal[i]=-1;
	StringTokenizer sTok;
	comp.patternYes=0;
	comp.patternNo=0;
	logger.info("Create new representation for Gazetteer entries.");
	StringArrayList ConvertedData=new StringArrayList(entries.length);
	String NextAttr;
	String NextEntry;
	String NextValue;
	String LastEntry=new String();
	int currentIndex=0;
	StringBuffer Next=new StringBuffer();
	int CCode;
	Integer Code;
	String line;
	String Pattern=null;

	for (int i=0; i < comp.numberEntries; i++) {
		line=entries[i].trim();
		if (line.charAt(0)!=comment) {
			sTok=new StringTokenizer(line,comp.inputSeparators);
			NextEntry=sTok.nextToken().trim();
			// LastEntry starts empty, so the first keyword starts at reading 0.
			if (LastEntry.compareTo( NextEntry)==0) ++currentIndex;
			else {
				LastEntry=NextEntry;
				currentIndex=0;
			}
			while (sTok.hasMoreTokens() ) {
				NextAttr=null;
				NextValue=null;
				try {
					NextAttr=sTok.nextToken().trim();
					NextValue=sTok.nextToken().trim();
				} catch (NoSuchElementException e){
					loggerMessageAndExit("Syntax error [Unidentified] at some line with the entry: "+NextEntry);
				}
				Code=(Integer)comp.attributeMapping.get(NextAttr);
				CCode=Code.intValue();
				// Each attribute may occur once per line, which also keeps one reading within the
				// numberOfAttributes slots that addGazetteerInterpretations allocates.
				if (CurrAttrVal[CCode]!=-1){
					loggerMessageAndExit("Syntax error [Double occurence of attribute <" + NextAttr + "> for the entry "+NextEntry+" ] at some line");
				}
				if (comp.StringValuedAttribute[CCode]) {
					// For open-class attributes the 1 only marks the attribute as seen for the
					// duplicate check; the value itself goes into a key of its own.
					CurrAttrVal[CCode]=1;
					if (comp.applyFormationPattern[CCode]){
						Pattern=StringFunctions.FormingPattern(NextEntry,NextValue);
					}
					else Pattern=null;
					if (Pattern==null) {
						// Example: keyword Paris, reading 0, attribute 3 and value X give Paris,
						// the marker, char 0, char 3, X. Codes are stored as raw chars, and the
						// decoder reads them back with charAt.
						ConvertedData.add(NextEntry + "" + boundaryMarker + "" + (char) currentIndex + "" + (char) CCode + NextValue);
						++comp.patternNo;
					}
					else {
						++comp.patternYes;
						ConvertedData.add(
								NextEntry + "" + boundaryMarker + "" + (char) currentIndex + "" + (char) CCode + Pattern);
					}
				}
				else CurrAttrVal[CCode]=((Integer)comp.attributeValueMapping[CCode].get(NextValue)).intValue();
			}
			Next.setLength(0);
			Next.append(NextEntry);
			Next.append(boundaryMarker);
			Next.append((char) currentIndex);
			boolean any=false;
			// Packs code pairs in orderOfCodingAttributes order; attribute 2 with value id 5, for
			// example, adds chars 2 and 5. The key is added only if at least one packed attribute
			// was set on this line.
			for (int j=0;j< comp.numberOfOpenClassAttributes;j++) {
				if (CurrAttrVal[comp.orderOfCodingAttributes[j]]!=-1) {
					Next.append((char) comp.orderOfCodingAttributes[j]);
					Next.append((char)CurrAttrVal[comp.orderOfCodingAttributes[j]]);
					any=true;
				}
			}
			// Cleared per line so the duplicate check applies within one reading only.
			for (int j=0;j< comp.numberOfAttributes;j++) {
				CurrAttrVal[j]=-1; //Clear Data
			}
			if (any) ConvertedData.add(Next.toString());
		}
	} 
	int lenDataNew=ConvertedData.size();
	String[] newEntries=new String[lenDataNew];
	for (int i=0;i<lenDataNew;i++){
		newEntries[i]=(String)ConvertedData.get(i);
	}
	ConvertedData=null;
	return newEntries;

} // compress

/**
 * Builds a minimal deterministic automaton from the key list, then copies it into the BASIC
 * representation that the lookups and serialization use.
 */
private DictionaryLetterFSA constructAutomaton(String[] entries, CompilationVariables comp){

	//Minimize automaton
	loggerMessage("Gazetteer automaton construction");
	
	DynamicLetterMarkedTravFSAInterface tempAutomaton=FiniteStateAlgorithms.MinDetAutomatonFromListOfWordsX(entries,false,10,3,false);

	loggerMessage("Gazetteer automaton compression");
	DictionaryLetterFSA compressedAutomaton = DictionaryLetterFSA.getInstance("BASIC");
	compressedAutomaton.initializeFrom(tempAutomaton);
	return compressedAutomaton;
} // constructAutomaton


	/**
	 * Reads both files with '#' as the comment marker and the configured charset, then hands them
	 * to createFrom, which reads the configuration again for everything else. Any exception,
	 * including an I/O error, is logged and reported as false.
	 */
	@Override
protected boolean initialize(Configuration configuration) {
		
		loggerMessage("Read gazetteer resources from file");
		CompilationVariables comp = new CompilationVariables(configuration);
		try {
			loggerMessage("Reading entries from: " +comp.entriesFile);
			String[] entries=Files.FileToStringArray(comp.entriesFile, comment, comp.characterSet);
			loggerMessage("Reading attribute names from: " +comp.TypesFile);
			String[] attributes=Files.FileToStringArray(comp.TypesFile, comment, comp.characterSet);
			loggerMessage("Building the gazetteer");
			if (!createFrom(attributes, entries, configuration)) return false;
			entries=null;
		} catch (Exception e) {
			loggerMessage(className + e.toString() + e.getMessage());
			return false;
		}
		comp=null;
		return true;
	}
	
	/**
	 * The steps must keep this order: trimming comes before sorting so spaces do not affect the
	 * order, and sorting puts duplicate keywords next to each other for the reading numbers.
	 * boundaryMarker is set before analyzeAttributes, which adds it to the delimiter set.
	 * entryList is changed and sorted in place, and exceptions inside the try are logged and
	 * turned into false.
	 */
	@Override
public boolean createFrom (String[] attributes, String[] entryList, Configuration configuration) throws GazetteerException{
	
		loggerMessage("Constructing the gazetteer");
		// get the configuration features
		configuration.checkConfiguration(getCompilationFeatures());
		CompilationVariables comp = new CompilationVariables(configuration);
		try {
			loggerMessage("Analyzing the entries");
			this.analyzeEntries(comp,entryList);
			loggerMessage("Sort the entries");
			java.util.Arrays.sort(entryList);
			// The attribute-value separator doubles as the keyword/label marker inside the
			// automaton.
			boundaryMarker=comp.attributeValueSeparator;
			loggerMessage("Analyzing ans setting the attributes");
			this.analyzeAttributes(comp,attributes, entryList);
			loggerMessage("Compressing the entries");
			String[] compressedEntries=this.compress(entryList, comp);
			loggerMessage("Constructing the automaton");
			gazetteerAutomaton=this.constructAutomaton(compressedEntries,comp);
			compressedEntries=null;
			loggerMessage("Some Initializations");
			this.initTempComponents();
			loggerMessage("Gazetteer Information");
			loggerMessage("Number of Entries: " + comp.numberEntries);
			loggerMessage("Number of Attributes: " + comp.numberOfAttributes);
			// Integer division: characters of non-comment lines over all lines, comments included
			// in the count.
			loggerMessage("Average Line length in gazetteer sources: " + comp.averageLineLength/comp.numberEntries);
			// Share of open-class values that were stored as a formation pattern.
			loggerMessage("Formation pattern applicability: " + ((double)comp.patternYes/((double)comp.patternNo+(double)comp.patternYes)));
			loggerMessage("#String-valued Attributes: " + comp.numberOfOpenClassAttributes);
			
		} catch (Exception e) {
			loggerMessage(className + e.getMessage());
			return false;
		}
		comp=null;
		return true;
	}
	
	// initialization of gazetteer components

	private void initTempComponents() {
		this.numberOfAttributes = myAttributes.getNumberAttributes();
	} // initTempComponents
	
	/**
	 * Exact lookup: walks the word followed by the marker, first with exact case and then through
	 * deltaDowncased. Returns every reading below that state with start 0 and end word.length-1,
	 * or null when the word is no key.
	 */
	@Override
public AbstractDisjunctionOfGazetteerItems lookUp(final char[] word) {
		DictionaryLetterFSA.State currentState = null;
		int wordLength=word.length;
		char[] temp = new char[wordLength+1];
		System.arraycopy(word, 0, temp, 0, wordLength);
		temp[wordLength]=boundaryMarker;
		currentState=DictionaryLetterFSATraversing.delta(gazetteerAutomaton, temp);
		if (currentState==null){
			currentState=DictionaryLetterFSATraversing.deltaDowncased(gazetteerAutomaton, temp);
		}	
		StringArrayList labels	=	currentState!=null ? 
									DictionaryLetterFSATraversing.getPathLabels(currentState) : null;
		return labels != null ? getGazetteerInterpretations(0, wordLength - 1, word, labels ) : null;
	}
	
	/**returns length of longest accepted prefix
	 */
	private int longestPrefixAccepted(DictionaryLetterFSA automaton, final char[] word) {
		// Follows the word one character at a time and remembers the last length after which a
		// marker transition exists. Example: with keys New and New York, the input New Yorker
		// gives 8. 0 means no accepted prefix.
		DictionaryLetterFSA.State currentState=automaton.getInitialState();
		DictionaryLetterFSA.Transition currentTransition=null;
		int maxLen = 0;
		int i=0,len=word.length;
		while (i < len) {
			currentTransition=currentState.getTransitionLabelledWith(word[i]);
			if (currentTransition==null) break;
			currentState=currentTransition.getTargetState();
			++i;
				if (currentState.getTransitionLabelledWith(boundaryMarker)!=null) {
					maxLen=i;
				}
		}
		return maxLen;
	}
	
	/**returns length of longest accepted prefix ignoring case
	 */
	private int longestPrefixDowncasedAccepted(DictionaryLetterFSA automaton, final char[] word) {
		DictionaryLetterFSA.State currentState=automaton.getInitialState();
		DictionaryLetterFSA.Transition currentTransition=null;
		int maxLen = 0;
		int i=0,len=word.length;
		while (i < len) {
			// Same walk, but each input character is lower-cased, so it only reaches keys stored
			// in lower case.
			currentTransition=currentState.getTransitionLabelledWith(Character.toLowerCase(word[i]));
			if (currentTransition==null) break;
			currentState=currentTransition.getTargetState();
			++i;
				if (currentState.getTransitionLabelledWith(boundaryMarker)!=null) {
					maxLen=i;
				}
		}
		return maxLen;
	}
	
	@Override
public AbstractDisjunctionOfGazetteerItems lookUpLongestPrefix(final char[] word) {
		DictionaryLetterFSA.State currentState = null;
		int wordLength = word.length;
		char[] temp = new char[wordLength];
		int lenPrefix=0;
		System.arraycopy(word, 0, temp, 0, wordLength);
		// The lower-cased walk is tried only when the exact one finds nothing, so a shorter exact
		// prefix wins over a longer lower-cased one.
		lenPrefix=longestPrefixAccepted(gazetteerAutomaton,temp);
		if (lenPrefix==0) lenPrefix=longestPrefixDowncasedAccepted(gazetteerAutomaton,temp);
		if (lenPrefix==0) return null;
		// Re-walks just the found prefix plus the marker to reach the label subtree; the returned
		// items describe that prefix, not the whole input.
		wordLength = lenPrefix + 1;
		temp = new char[wordLength];
		System.arraycopy(word, 0, temp, 0, lenPrefix);
		temp[lenPrefix] = boundaryMarker;
		currentState=DictionaryLetterFSATraversing.delta(gazetteerAutomaton, temp);
		if (currentState==null){
			currentState=DictionaryLetterFSATraversing.deltaDowncased(gazetteerAutomaton, temp);
		}
		StringArrayList labels = currentState!=null ? DictionaryLetterFSATraversing.getPathLabels(currentState) : null;
		if (labels==null) return null;
		char[] finalWord = new char[lenPrefix];
		System.arraycopy(word, 0, finalWord, 0, lenPrefix);
		return getGazetteerInterpretations(0, lenPrefix-1, finalWord, labels );
	}
	
	/**
	 * valueIndex is a closed-class value id that indexes the attribute's stored values; an unknown
	 * attribute gives null.
	 */
	private String getAttributeValue(int attributeIndex, int valueIndex){
		Attribute attr = myAttributes.getAttribute(attributeIndex);
		return attr!=null ? attr.getValue(valueIndex) : null;
	}
	
	private AbstractDisjunctionOfGazetteerItems getGazetteerInterpretations(int start, int end, char[] word, StringArrayList labels) {
		ArrayList<ExtendedGazetteerItem> gazetteerTemporaryResults = new ArrayList<ExtendedGazetteerItem>();
		addGazetteerInterpretations(start, end,word,labels,gazetteerTemporaryResults);
		return new DisjunctionOfExtendedGazetteerItems(gazetteerTemporaryResults);
	}
	
	
	/**
	 * Decodes labels into one item per reading. Each label starts with its reading number; rounds
	 * handle reading 0, 1, 2 and so on, moving labels that belong to later readings into the other
	 * list. The loop ends when a round starts with no labels left, and a reading number without
	 * labels yields an item of size zero.
	 */
	private void addGazetteerInterpretations(int start, int end,
			char word[], StringArrayList labels, ArrayList<ExtendedGazetteerItem> gazetteerTemporaryResults) {
		IntArrayList[] labelsToProcess = new IntArrayList[2];
		labelsToProcess[0] = new IntArrayList();
		labelsToProcess[1] = new IntArrayList();
		IntArrayList foundForCurrentReading = new IntArrayList();
		for (int i = 0; i < labels.size(); i++) {
			labelsToProcess[0].add(i);
		}

		int currentList = 0;
		int currentReading = 0;
		int next, tempNext;
		int currentVal;

		//buffers for the attribute IDs and values of the current reading
		int[] tempAttrID = new int [numberOfAttributes];
		String[] tempAttrValues = new String[numberOfAttributes];


		//processing loop, collects the labels of each reading
		//and creates one item per reading
		while (labelsToProcess[currentList].size() > 0) {
			foundForCurrentReading.clear();
			//looking for labels whose first character equals currentReading
			for (int i = 0; i < labelsToProcess[currentList].size(); i++) {
				next = labelsToProcess[currentList].get(i);
				if (((String) labels.get(next)).charAt(0) == currentReading) {
					foundForCurrentReading.add(next);
				} else {
					// put labels to process in another round
					labelsToProcess[1 - currentList].add(next);
				}
			}

			//processing for closed-class and open-class attributes
			int currentAttributeListLength = 0;
			int len = foundForCurrentReading.size();
			for (int i = 0; i < len; i++) {
				// The second character is an attribute code: the first packed attribute for a
				// closed-class label, the only attribute for an open-class one.
				currentVal = ((String) labels.get(foundForCurrentReading.get(i))).charAt(1);
				if (!myAttributes.isOpenClassAttribute(currentVal)) {
					// Closed-class label: characters from index 1 come in attribute-id, value-id
					// pairs, so reading 0 followed by 2,5 and 4,1 yields two pairs.
					int howMany = labels.get(foundForCurrentReading.get(i)).length();
					tempNext=1;
					while (tempNext < howMany) {
						tempAttrID[currentAttributeListLength] = ( labels.get(foundForCurrentReading.get(i)) ).charAt(tempNext++);
						tempAttrValues[currentAttributeListLength] = 
							getAttributeValue(tempAttrID[currentAttributeListLength], 
									( labels.get(foundForCurrentReading.get(i)) ).charAt(tempNext++));
						currentAttributeListLength++;
					}
				} else {
					tempAttrID[currentAttributeListLength] = currentVal;
					// A '+' right after the attribute code marks a formation pattern, rebuilt
					// against the matched word; otherwise the rest of the label is the literal
					// value.
					if (((String) labels.get(foundForCurrentReading.get(i))).charAt(2) == '+') {
						tempAttrValues[currentAttributeListLength] = StringFunctions.reconstructWord(((String) labels.get(foundForCurrentReading
								.get(i))).substring(2), new String( word ));
					} else {
						tempAttrValues[currentAttributeListLength] = ( ((String) labels.get(foundForCurrentReading.get(i))) ).substring(2);
					}
					currentAttributeListLength++;
				}
			}
			ExtendedGazetteerItem newItem = new ExtendedGazetteerItem(start, end, tempAttrID,
					tempAttrValues, currentAttributeListLength);
			gazetteerTemporaryResults.add(newItem);
			labelsToProcess[currentList].clear();
			// Swap lists so the deferred labels become the next round's input.
			currentList = 1 - currentList;
			currentReading++;
		}
	}
	
	/**
	 * Leaves the gazetteer empty; hasBeenInitialized stays false until the attributes and the
	 * automaton are set.
	 */
	protected ExtendedGazetteer() {
		super();
	}
	
	//=======================find matches ====================
	private final class Counter {
		int counter;
		private void initCounter() {
			this.counter=0;
		} // initCounter
		void setCounter(int val) {
			this.counter=val;
		} // setCounter
		int getVal() {
			return counter;
		} // getVal
	} // Counter

	
	
	/**
	 * Scans tokens left to right. With longest match, a hit over tokens 3 to 5 resumes the scan at
	 * 6, so matches do not overlap, and a miss moves one token on. With any other strategy each
	 * start position is tried, so matches may overlap and one result holds every length found at
	 * that start.
	 */
	@Override
	public ArrayList<AbstractDisjunctionOfGazetteerItems> findMatch(ArrayList<AbstractTokenItem> tokens, char[] inputText) {
	   
	    ArrayList<AbstractDisjunctionOfGazetteerItems> result = new ArrayList<AbstractDisjunctionOfGazetteerItems>(tokens.size()/20); // estimate
	    int numTokens = tokens.size();
	    int startPos = 0;
	    boolean longestMatch = getSearchStrategy().equals(SearchStrategy.LONGEST_MATCH);
	    Counter lastToken = new Counter();
	    while (startPos < numTokens) {
	      lastToken.setCounter(startPos);
	      if (longestMatch) {
	        AbstractDisjunctionOfGazetteerItems singleResult = 
	        	findLongestMatchAtGivenPosition(inputText, tokens, lastToken, startPos, false);
	        if (singleResult==null) {
	          startPos++;
	          continue;
	        }
	        result.add(singleResult);
	        startPos = lastToken.getVal() + 1;
	        continue;
	      }
	      AbstractDisjunctionOfGazetteerItems singleResult = 
	    	  findAllMatchesAtGivenPosition (inputText, tokens, startPos, false);
	      if (singleResult != null) {
	        result.add(singleResult);
	      }
	      startPos++;
	    }
	    return result;
	  } // findMatch
	
	/**
	 * Feeds tokens from startPos into the automaton one at a time; whenever the state reached has
	 * a marker transition, the readings of that match join one shared list. A gap between tokens
	 * is fed as a single space, adjacent tokens with nothing between them. Returns null if nothing
	 * matched.
	 */
	private AbstractDisjunctionOfGazetteerItems
		findAllMatchesAtGivenPosition 
			(char[] myText, ArrayList<AbstractTokenItem> tokens, int startPos, boolean enforceWhitespaceAfter) {
	  
	    if (myText.length==0){
	      return null;
	    }
	    DictionaryLetterFSA.State currentState = gazetteerAutomaton.getInitialState();
	    int maxToken=tokens.size();
	    ArrayList<ExtendedGazetteerItem> gazetteerTemporaryResults = new ArrayList<ExtendedGazetteerItem>();

	    DictionaryLetterFSA.Transition currentTransition = null;
	    for (int currentToken=startPos;currentToken<maxToken;currentToken++) {

	      DictionaryLetterFSA.State nextState = consumeToken(myText, tokens, currentState, currentToken);
	      if(nextState==null) break; //currentState not modified!
	      
	      if (nextState.getTransitionLabelledWith(boundaryMarker)!=null) {
	        boolean toBeMarked=true;
	        // With enforceWhitespaceAfter, a match directly followed by an adjacent token is not
	        // reported, but the walk continues toward longer matches.
	        if (enforceWhitespaceAfter && 
	            currentToken<maxToken-1 &&
	            (tokens.get(currentToken).getEnd()+1) == tokens.get(currentToken+1).getStart()) {
	          toBeMarked = false;
	        }
	        if (toBeMarked) {
	          DictionaryLetterFSA.Transition tempTransition=nextState.getTransitionLabelledWith(boundaryMarker);
	          DictionaryLetterFSA.State tempState=tempTransition.getTargetState();
	          StringArrayList labels = DictionaryLetterFSATraversing.getPathLabels(tempState);
	          if (labels != null) {
	            char[] word=getMatchAsCharArray(myText, tokens, startPos, currentToken);
	            // Item positions are either token indices or the character offsets of the first
	            // token's start and last token's end, as configured.
	            if (producesTokenPositions()) {
	              addGazetteerInterpretations(startPos,currentToken,word, labels, gazetteerTemporaryResults);
	            }else {
	              addGazetteerInterpretations(tokens.get(startPos).getStart(),tokens.get(currentToken).getEnd(),word,labels, gazetteerTemporaryResults);
	            } // producing char offsets instead of token positions
	          } // labels != null
	        } // toBeMarked
	      }
	      
	      // advance by empty token
	      if ((currentToken<maxToken-1) && 
	          ((tokens.get(currentToken).getEnd()+1) != tokens.get(currentToken+1).getStart())) { // empty token
	        // Any gap, however wide, counts as one space, matching how getMatchAsCharArray
	        // rebuilds the text.
	        currentTransition = nextState.getTransitionLabelledWith(' ');
	        if (currentTransition==null) {
	          // no transition for white space
	          break;
	        }
	        nextState=currentTransition.getTargetState();
	      } // empty token
	      // currentState advances only after a whole token and its following gap have been
	      // consumed.
	      currentState = nextState;
	    } // for
	    return  gazetteerTemporaryResults.size() == 0 ? null : new DisjunctionOfExtendedGazetteerItems(gazetteerTemporaryResults);
	} // findAllMatchesAtGivenPosition
	
	/**
	 * Rebuilds the matched surface text from token spans with one space per gap; New at 0..2 and
	 * York at 6..9 give "New York". Token ends are inclusive.
	 */
	private char[] getMatchAsCharArray (char[] myText, ArrayList<AbstractTokenItem> tokens, int startPos, int endPos) {
	  StringBuffer tempWord=new StringBuffer();
      char[] next = StringFunctions.getCharArray(tokens.get(startPos).getStart(), tokens.get(startPos).getEnd(), myText);
      tempWord.append(next);
      for (int currentToken=startPos+1;currentToken <= endPos;++currentToken) {
        if (tokens.get(currentToken-1).getEnd()+1 != tokens.get(currentToken).getStart()) { // empty token
          tempWord.append(' ');
        } // inserting empty token
        next = StringFunctions.getCharArray(tokens.get(currentToken).getStart(), tokens.get(currentToken).getEnd(), myText);
        tempWord.append(next);
      } // for
      return StringFunctions.stringBufferToArray(tempWord);
	} // getMatchAsCharArray
	
	/**
	 * Feeds one token's characters, end inclusive, from startState and returns the state reached,
	 * or null when a character has no transition. In case-insensitive mode each input character is
	 * lower-cased first.
	 */
	private DictionaryLetterFSA.State 
	consumeToken (char[] myText, ArrayList<AbstractTokenItem> tokens, 
			DictionaryLetterFSA.State startState, int tokenIndex) {
	    DictionaryLetterFSA.State currentState = startState;
	    DictionaryLetterFSA.Transition currentTransition = null;
	    int i=tokens.get(tokenIndex).getStart(),len = tokens.get(tokenIndex).getEnd();
	    for (;i<=len;i++) {
	      // A token containing the marker character is rejected, since the marker would otherwise
	      // step from the keyword into the label part of the automaton.
	      if (myText[i] == boundaryMarker) {
	    	  return null;
	      }
	      char nextSymbol = isCaseSensitive() ? myText[i] : Character.toLowerCase(myText[i]);
	      currentTransition=currentState.getTransitionLabelledWith(nextSymbol);
	      if (currentTransition==null) {
	        //no transition for next symbol
	    	  return null;
	      }
	      currentState=currentTransition.getTargetState();
	    } // for
	    // i is len+1 after a full pass; a span whose start is exactly end+1 returns startState
	    // unchanged.
	    return i==len+1 ? currentState : null;
	}
	
	
	/**
	 * Walks tokens like findAllMatchesAtGivenPosition but only remembers the last state with a
	 * marker transition and its token index in lastToken, then decodes labels for that longest
	 * match alone. lastToken is reset to startPos first, so it still reads startPos when nothing
	 * matched.
	 */
	private AbstractDisjunctionOfGazetteerItems findLongestMatchAtGivenPosition 
	(char[] myText, ArrayList<AbstractTokenItem> tokens, Counter lastToken, int startPos, boolean enforceWhitespaceAfter) {
	  
	  DictionaryLetterFSA.Transition currentTransition=null;
	  DictionaryLetterFSA.State currentState = gazetteerAutomaton.getInitialState();
	  DictionaryLetterFSA.State LastFinalState=null;
	  
	  if (myText.length==0) {
	    return null;
	  }
	  int currentToken = startPos;
	  int maxToken = tokens.size();
	  lastToken.setCounter(startPos); 
	  while (currentToken < maxToken) { // consume tokens, mark end state
		  DictionaryLetterFSA.State nextState = consumeToken(myText, tokens, currentState, currentToken);
	      if (nextState==null)  // token could not be consumed
	    	  break; 
	        
	        if (nextState.getTransitionLabelledWith(boundaryMarker)!=null) {
	          boolean toBeMarked=true;
	          if (enforceWhitespaceAfter && 
	              currentToken<maxToken-1 &&
	              (tokens.get(currentToken).getEnd()+1) == tokens.get(currentToken+1).getStart()) {
	            toBeMarked=false;
	          }
	          if (toBeMarked) {
	            LastFinalState=nextState;
	            lastToken.setCounter(currentToken);
	          }
	        }
	        
	      // advance by empty token
	      if ((currentToken<maxToken-1) && 
	          ((tokens.get(currentToken).getEnd()+1) != tokens.get(currentToken+1).getStart())) { // empty token
	    	  	currentTransition = nextState.getTransitionLabelledWith(' ');
	    	  	if (currentTransition==null) {
	    	  		// no transition for white space
	    	  		break;
	    	  	}
	      		nextState = currentTransition.getTargetState();
	      }
	      currentState = nextState;
	      // advance counter
	      ++currentToken;
	      
	  } // while, token traversal
	  if (LastFinalState==null) {
		  return null;
	  }
	  // LastFinalState is recorded only when it has a marker transition, so this lookup finds one.
	  currentTransition=LastFinalState.getTransitionLabelledWith(boundaryMarker);
	  currentState=currentTransition.getTargetState();
	  StringArrayList labels = DictionaryLetterFSATraversing.getPathLabels(currentState);
	  if (labels != null) {
		 char[] word=getMatchAsCharArray(myText, tokens, startPos, lastToken.getVal());
		 if (producesTokenPositions()){
  	    	  return getGazetteerInterpretations(startPos, lastToken.getVal(), word, labels);
	      } // token positions
	      else return getGazetteerInterpretations(tokens.get(startPos).getStart(),tokens.get(lastToken.getVal()).getEnd(),word, labels);
	  }
	  return null;
	
	}

	/**
	 * Matches at one start token under the configured strategy; the Counter is local, so the end
	 * token found by the longest search is not passed back.
	 */
	@Override
	public AbstractDisjunctionOfGazetteerItems findMatchAtGivenPosition(ArrayList<AbstractTokenItem> tokens, char[] inputText, int startPosition, boolean enforceWhitespaceAfter) {
		Counter lastToken = new Counter(); 
		if (getSearchStrategy().equals(SearchStrategy.LONGEST_MATCH)) {
			return findLongestMatchAtGivenPosition(inputText, tokens, lastToken, startPosition, enforceWhitespaceAfter);
		}
		return findAllMatchesAtGivenPosition(inputText, tokens, startPosition, enforceWhitespaceAfter);
    }
	
	
	
	
}
