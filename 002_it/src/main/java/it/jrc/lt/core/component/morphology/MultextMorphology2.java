package it.jrc.lt.core.component.morphology;

import it.jrc.lt.core.component.Component;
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
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

import selritor.fs.letterfs.fsa.DictionaryLetterFSA;
import selritor.fs.letterfs.fsa.DictionaryLetterFSATraversing;
import selritor.fs.letterfs.fsa.DynamicLetterMarkedTravFSAInterface;
import selritor.fs.letterfs.fsa.FiniteStateAlgorithms;
import selritor.util.arraylist.StringArrayList;
import selritor.util.functions.DataStream;
import selritor.util.functions.Files;
import selritor.util.strings.StringFunctions;

/**
 * Class <CODE>MultextMorphology2</CODE> is an implementation of the class <code>AbstractMorphology</code>
 * that is based on MULTEXT compatible morphological resources.
 */

final class MultextMorphology2 extends AbstractMorphology {
	
	/**
	 * Inner class <CODE>MultextMorphologyItem</CODE> is an implementation of the class <CODE>AbstractMorphologyItem</CODE>.
	 * Every object of this class stores a single morphologically analyzed a word or other entity (set of words).
	 */
	final class MultextMorphologyItem extends AbstractMorphologyItem
	{
		/**
		 * Index into the outer attributeList; stored as a char because each entry's attribute-list
		 * code is written as a single char after the second BOUNDARY_MARKER, which caps the number
		 * of distinct attribute lists at 65536.
		 */
		private char attrValIndex;
		/**
		 * Index into the outer stems array, or -1 for items built for unknown words, which then
		 * report EMPTY_STRING as their lemma.
		 */
		private int lemma;
		
		@Override
		public char[] getLemma()
		{
			return (lemma!=-1)? stems[lemma].toCharArray() : EMPTY_STRING;
		}

		/**
		 * Method <CODE>setLemma</CODE> sets the value of the lemma/stem.
		 *
		 * @param lemmaID is an <CODE>int</CODE> value that is the numeric code of the lemma/stem.
		 */
		protected void setLemma(int lemmaID)
		{
			lemma = lemmaID;
		}

		@Override
		public char getTag(int index)
		{
			// Positions outside the attribute string give '-', so callers may ask for any index
			// without a range check.
			return (index>=0 && index < getNumberTags())? attributeList[attrValIndex].charAt(index) : '-';
		}

		@Override
		public String getTagName(int index)
		{
			return MultextPartOfSpeech.getTagName(getPos(), index);
		}

		@Override
		public char getTag(String tagName)
		{
			int index;
			
			// getPartOfSpeech returns null for a POS code that has no enum constant, and the next
			// line then throws; the value from getPos() must be one of the MultextPartOfSpeech
			// codes.
			MultextPartOfSpeech p = MultextPartOfSpeech.getPartOfSpeech(getPos());
			index = p.getTagIndex(tagName);

			// The tag name resolves to an index in the POS's tag-name list, but the character
			// comes from this entry's attribute string, which may be shorter; indices past
			// getNumberTags() give '-'.
			return (index != -1 && index < getNumberTags())? attributeList[attrValIndex].charAt(index) : '-'; 
		}

		@Override
		public char[] getTags()
		{
			return (attrValIndex < attributeList.length)? attributeList[attrValIndex].toCharArray() : new char[0];
		}

		@Override
		public int getNumberTags()
		{
			// The lower bound always holds for a char; the upper bound is what keeps the
			// Character.MAX_VALUE code used for unknown words from indexing past attributeList,
			// giving zero tags instead.
			return (attrValIndex>= Character.MIN_VALUE && attrValIndex < attributeList.length)? attributeList[attrValIndex].length() : 0; 
		}

		/**
		 * Method <CODE>setAttributeValueList</CODE> sets the value of the list of the morphological attributes (and their values).
		 *
		 * @param attrValListID is a <CODE>char</CODE> value that is the numeric code of the list of the morphological tags.
		 */
		protected void setAttributeValueList(char attrValListID)
		{
			attrValIndex = attrValListID;
		}
		

		/**
		 * Constructor <CODE>MultextMorphologyItem</CODE> creates a new object of this class given the parameters.
		 *
		 * @param start is an <CODE>int</CODE> value that stores the start position of the word.
		 * @param end is an <CODE>int</CODE> value that stores the end position of the word.
		 * @param pos is a <CODE>char</CODE> value that stores the value of the part of speech tag.
		 * @param lemmaID is an <CODE>int</CODE> value that stores the numeric code of the lemma/stem.
		 * @param attrValListID is a <CODE>char</CODE> value that stores the numeric code of the list of the morphological tags
		 */
		MultextMorphologyItem(int start,int end,char pos,int lemmaID, char attrValListID)
		{
			setStart(start);
			setEnd(end);
			setPos(pos);
			setLemma(lemmaID);
			setAttributeValueList(attrValListID);
		}
	}

	/**
	 * Variable <CODE>BOUNDARY_MARKER</CODE> stores the character that is meant as word form-data separator.
	 */
	private static final char BOUNDARY_MARKER =  ':';

	/**
	 * Variable <CODE>numberOfEntries</CODE> stores the number of stored entries.
	 */
	private int numberOfEntries;

	/**
	 * Variable <CODE>automaton</CODE> stores the automaton encoding the entries.
	 */
	private DictionaryLetterFSA automaton = null;
		
	/**
	 * Variable <CODE>language</CODE> stores the language.
	 */
	private Language language;

	/**
	 * Variable <CODE>specialComponent</CODE> is responsible for the language-specific processing.
	 */
	private transient LanguageSpecificTreatment specialComponent;
	
	/**
	 * Variable <CODE>attributeList</CODE> stores the lists of morphological attribute values, indexed by their numeric codes.
	 */
	String[] attributeList;
	
	/**
	 * Variable <CODE>stems</CODE> stores the list of stems. 
	 */
	String[] stems;
	
	/**
	 * Constant <CODE>EMPTY_STRING</CODE> stores a single blank character.
	 */
	final static char[] EMPTY_STRING = new char[] {' '};

	
	/* (non-Javadoc)
	 * @see it.jrc.lt.core.component.morphology.AbstractMorphology#hasBeenInitialized()
	 */
	@Override
	public boolean hasBeenInitialized()
	{
		if (language == null)
		{
			return false;
		}		
		
		if (automaton == null)
		{
			return false;
		}		
		
		if (attributeList == null)
		{
			return false;
		}
		
		if(stems==null)
		{
			return false;
		}
		
		return true;
	}

	/* (non-Javadoc)
	 * @see it.jrc.lt.core.component.morphology.AbstractMorphology#getLanguage()
	 */
	@Override
	public Language getLanguage()
	{
		return language;
	}

	/* (non-Javadoc)
	 * @see it.jrc.lt.core.component.morphology.AbstractMorphology#getNumberEntries()
	 */
	@Override
	public int getNumberEntries()
	{
		return numberOfEntries;
	}

	/**
	 * Method <CODE>convertMultextResources</CODE> performs preprocessing of an array of morphological entries in the MULTEXT
	 * format. As a result the labels stored in the input arrays are replaced by numeric codes.
	 *
	 * @param multextEntries is an array of <CODE>String</CODE> objects that store morphological entries in the MULTEXT format.
	 * @param attributes is a <CODE>HashMap</CODE> object that is used to store lists of morphological attributes and their values.
	 * @param stems is a <CODE>HashMap</CODE> object that stores stems/lemmas and their numeric codes.
	 * @return is a modified version of the array <CODE>multextEntries</CODE>
	 * @throws IOException 
	 */
	private String[] convertMultextResources(String[] multextEntries, HashMap<String,Integer> attributes, HashMap<String,Integer> stems) throws IOException
	{
		StringTokenizer ST;
		
		Integer myLemmaID,myAttrID;

		String attrList,lemma,form;
		
		int size = multextEntries.length;

		//Field saving sets of valid POS tags
		boolean[] validPOS = new boolean[65536];

		Arrays.fill(validPOS, false);
		
		char[] partOfSpeechCodes = MultextPartOfSpeech.getPosCodes();
		
		for(char c : partOfSpeechCodes)
			validPOS[c] = true;
		
		// Each non-empty line "form<TAB>lemma<TAB>attributes" is rewritten in place as
		// "form:lemmaID:attrChar". For example, "walks<TAB>walk<TAB>Vmip3s", with walk the 5th new
		// lemma and Vmip3s the 2nd new attribute list, becomes "walks:4:" followed by (char)1.
		// Empty lines stay empty.
		for(int i = 0;i < size;i++)
		{
			if (multextEntries[i].length() > 0)
			{
				ST = new StringTokenizer(multextEntries[i],"\t",false);
				
				// The result of loggerMessageAndReturn is ignored here, so processing goes on; a
				// line with fewer than three tokens then throws from nextToken() and that
				// exception leaves this method.
				if(ST.countTokens()!=3)
				{
					Component.loggerMessageAndReturn("The line: "+multextEntries[i]+" is not in MULTEXT format");
				}
			
				form = ST.nextToken();
				lemma = ST.nextToken();
				
				// "=" in the lemma column means the lemma equals the form.
				if(lemma.compareTo("=")==0)
				{
					lemma = form;
				}
				
				myLemmaID=((Integer)stems.get(lemma));
				
				// IDs are assigned densely in first-seen order as 0, 1, 2, …, so that they can
				// later serve as array indices in stems.
				if(myLemmaID==null)
				{
					myLemmaID=new Integer(stems.size());
					stems.put(lemma,myLemmaID);
				}

				attrList = ST.nextToken();
				myAttrID = ((Integer)attributes.get(attrList));

				if(myAttrID == null)
				{
					// Attribute-list IDs are dense from 0 in the same way; the ID is later cast to
					// char, so more than 65536 distinct lists would wrap and collide.
					myAttrID = new Integer(attributes.size());
					attributes.put(attrList,myAttrID);
				}
			
				// The first character of the attribute string is the POS code. An invalid code is
				// logged, but the entry is still encoded.
				if(!validPOS[attrList.charAt(0)])
				{
					Component.loggerMessageAndReturn("The input file: "+multextEntries[i]+" is not in MULTEXT format (POS code invalid)");
				}

				// The lemma ID is written in decimal and the attribute ID as a single raw char.
				// Readers split on the first BOUNDARY_MARKER after the form and read the char
				// right after the second one.
				multextEntries[i] = form+BOUNDARY_MARKER+new Integer(myLemmaID.intValue()).toString()+BOUNDARY_MARKER+(char)(myAttrID.intValue());
			}
		}
		
		return multextEntries;
	}
	
	/**
	 * Method <CODE>prepeareInputForSearch</CODE> prepares an input that contains a character subarray given by the positions
	 * <CODE>start</CODE> and <CODE>end</CODE> for searching in the dictionary.
	 *
	 * @param word is an array of <CODE>char</CODE> values that is the input.
	 * @param start is an <CODE>int</CODE> value that stores the start position of the subarray of <CODE>word</CODE> to be prepeared for searching.
	 * @param end is an <CODE>int</CODE> value that stores the end position of the subarray of <CODE>word</CODE> to be prepeared for searching.
	 * @return is a <CODE>char[]</CODE> that is the result of the preparing encoding step.
	 */
	private char[] prepareInputForSearch(char[] word,int start,int end)
	{
		// end is inclusive, so start=2, end=4 gives wordLength 3.
		int wordLength = end-start+1;
		
		char[] temp = new char[wordLength+1];
		
		// The copy always begins at index 0 of word, not at start, so only the length comes from
		// start and end; every caller in this class passes start 0.
		System.arraycopy(word,0,temp,0,wordLength);
		
		// The trailing marker makes the look-up stop exactly after the whole form, so a form that
		// is only a prefix of a longer stored form does not match it. The state reached is the one
		// whose outgoing paths are the encoded data.
		temp[wordLength++] = BOUNDARY_MARKER; // data entry marker
		
		return temp;
	}
	
	/**
	 * Method <CODE>prepearInputForSearch</CODE> prepares an input that is a character array given by the parameter
	 * <CODE>word</CODE> for searching in the dictionary.
	 *
	 * @param word is an array of <CODE>char</CODE> values that is the input.
	 * @return is a <CODE>char[]</CODE> that is the result of the preparing encoding step.
	 */
	private char[] prepareInputForSearch(char[] word)
	{
		return prepareInputForSearch(word,0,word.length-1);
	}
	
	/* (non-Javadoc)
	 * @see it.jrc.lt.core.component.morphology.AbstractMorphology#contains(char[])
	 */
	@Override
	public boolean contains(char[] word)
	{	
		return applyAutomaton(prepareInputForSearch(word))!= null;
	}
	
	/**
	 * Methos <CODE>applyAutomaton</CODE> applies the automaton to recognize all formally correct parts of a word.
	 *
	 * @param temp is an array of <CODE>char</CODE> values that is the input word.
	 * @return is a <CODE>State</CODE> object.
	 */
	private DictionaryLetterFSA.State applyAutomaton(char[] temp)
	{
		DictionaryLetterFSA.State currentState;
		
		currentState = DictionaryLetterFSATraversing.delta(automaton,temp);
		
		// the following lines are to handle the case-insensitive look-ups for the resources that were generated so that they are all encoded using the lowercased equivalents
		if((currentState==null) && !isCaseSensitive())
		{
			currentState = DictionaryLetterFSATraversing.deltaDowncased(automaton,temp);
		}
		
		return currentState;
	}
	
	/**
	 * Method <CODE>getLabels</CODE> returns the morphological tags of the word that is the character subarray given
	 * by the positions <CODE>start</CODE> and <CODE>end</CODE>.
	 *
	 * @param word is an array of <CODE>char</CODE> values that is the input.
	 * @param start is an <CODE>int</CODE> value that stores the start position of the subarray of <CODE>word</CODE> which interpretations are returned.
	 * @param end is an <CODE>int</CODE> value that stores the end position of the subarray of <CODE>word</CODE> which interpretations are returned.
	 * @return is the object reference of the <CODE>StringArrayList</CODE> storing the morphological tags.
	 */
	private StringArrayList getLabels(char[] word,int start,int end)
	{
		DictionaryLetterFSA.State currentState;
		
		currentState = applyAutomaton(prepareInputForSearch(word,start,end));
		
		// The path labels are the remainders after "form:", that is "lemmaID:attrChar" for each
		// reading of the form.
		return (currentState!=null)? DictionaryLetterFSATraversing.getPathLabels(currentState) : null;
	}
	
	/**
	 * Method <CODE>getLabels</CODE> returns the morphological tags of the word given by the parameter <CODE>word</CODE>.
	 *
	 * @param word is an array of <CODE>char</CODE> values that is the input.
	 * @return is the object reference of the <CODE>StringArrayList</CODE> storing the morphological tags.
	 */
	private StringArrayList getLabels(char[] word)
	{
		return getLabels(word,0,word.length-1);
	}

	/* (non-Javadoc)
	 * @see it.jrc.lt.core.component.morphology.AbstractMorphology#search(char[])
	 */
	@Override
	public AbstractDisjunctionOfMorphologyItems search(char[] word)
	{
		StringArrayList labels;
		
		labels = getLabels(word);

		return (labels != null)? getMultextInterpretations(labels,0,word.length-1,word) : null;
	}

	/* (non-Javadoc)
	 * @see it.jrc.lt.core.component.morphology.AbstractMorphology#getLemma(char[])
	 */
	@Override
	public String[] getLemma(char[] word)
	{
		StringArrayList labels;

		labels = getLabels(word);

		if(labels==null)
		{
			return null;
		}
		
		int size = labels.size();
		HashSet<String> mySet = new HashSet<String>();
		
		int myLemmaID;
		
		String label,lemma;
		
		int startFeatureList;
		
		for(int i = 0;i<size;i++)
		{
			label = (String)labels.get(i);
			
			// to find the separator BOUNDARY_MARKER
			for(startFeatureList = 0;(label.charAt(startFeatureList) != BOUNDARY_MARKER);startFeatureList++);

			lemma = label.substring(0,startFeatureList);
			myLemmaID = Integer.parseInt(lemma);
			
			// Lemma -1 maps to "" here, whereas getLemma on an item gives EMPTY_STRING.
			lemma = (myLemmaID!=-1)? stems[myLemmaID] : "";
			
			if(!mySet.contains(lemma))
			{
				mySet.add(lemma);
			}
		}
		
		// Duplicate lemmas from several readings collapse, and the order of the result follows
		// HashSet iteration, not dictionary order.
		String[] result = new String[size=mySet.size()];
		
		int count = 0;
		
		for(String s : mySet)
		{
			result[count++] = s;
		}
		
		return result;
	}

	/* (non-Javadoc)
	 * @see it.jrc.lt.core.component.morphology.AbstractMorphology#getPartOfSpeech(char[])
	 */
	@Override
	public String getPartOfSpeech(char[] word)
	{
		StringArrayList labels;
				
		labels = getLabels(word);
		
		if(labels==null)
		{
			return null;
		}
		
		int size = labels.size();
		HashSet<Character> mySet = new HashSet<Character>();
		
		int attrListID;
		
		String label;

		char pos;
		
		int startFeatureList;
		
		for(int i = 0;i<size;i++)
		{
			label = (String)labels.get(i);
			
			// to find the separator BOUNDARY_MARKER
			for(startFeatureList = 0;(label.charAt(startFeatureList) != BOUNDARY_MARKER);startFeatureList++);

			// The char right after the marker is the attribute-list ID, and the first character of
			// that list is the POS code.
			attrListID = label.charAt(startFeatureList+1);
			pos = attributeList[attrListID].charAt(0);
			
			if(!mySet.contains(pos))
			{
				mySet.add(pos);
			}
		}

		char[] res = new char[size=mySet.size()];
		int count = 0;
		
		for(Character c : mySet)
		{
			res[count++] = c;
		}
		
		// One character per distinct POS. The order is that of HashSet iteration.
		return new String(res);
	}
	
	/**
	 * Inner class <CODE>CompilationFeatures</CODE> stores the features used to compile the resources of this component.
	 *	
	 */
	private static final class CompilationFeatures
	{
		static final ConfigurationFeature NAME = ConfigurationFeature.createFeature("Name",true,"");
		static final ConfigurationFeature ENTRY_FILE = ConfigurationFeature.createFeature("EntryFile",true,"");
		static final ConfigurationFeature CHARACTERSET = ConfigurationFeature.createFeature("CharacterSet",false,"UTF-8");
		static final ConfigurationFeature LANGUAGE_CODE =  ConfigurationFeature.createFeature("LanguageCode",false,new Integer(Language.ENGLISH.getCode()).toString());
		
		static final ConfigurationFeature[] FEATURES = new ConfigurationFeature[]{NAME,ENTRY_FILE,CHARACTERSET,LANGUAGE_CODE};
	}

	/* (non-Javadoc)
	 * @see it.jrc.lt.core.component.morphology.AbstractMorphology#getCompilationFeatures()
	 */
	@Override
	protected List<ConfigurationFeature> getCompilationFeatures()
	{
		return Collections.unmodifiableList(Arrays.asList(CompilationFeatures.FEATURES));
	}

	/**
	 * Inner class <CODE>DeploymentFeatures</CODE> stores the features that are used during deployment of this component.
	 *	
	 */
	private static final class DeploymentFeatures
	{
		static final ConfigurationFeature CHARACTER_SET = ConfigurationFeature.createFeature("CharacterSet",false,"UTF-8");
		static final ConfigurationFeature CASE_SENSITIVE = ConfigurationFeature.createFeature("CaseSensitive",false,"false");
		static final ConfigurationFeature OUTPUT_FOR_UNKNOWN_WORDS = ConfigurationFeature.createFeature("OutputForUnknownWords",false,"true");

		static final ConfigurationFeature[] FEATURES = new ConfigurationFeature[]{CHARACTER_SET,CASE_SENSITIVE,OUTPUT_FOR_UNKNOWN_WORDS};
	}

	/* (non-Javadoc)
	 * @see it.jrc.lt.core.component.morphology.AbstractMorphology#getDeploymentFeatures()
	 */
	@Override
	protected List<ConfigurationFeature> getDeploymentFeatures()
	{
		return Collections.unmodifiableList(Arrays.asList(DeploymentFeatures.FEATURES));
	}
	

	/* (non-Javadoc)
	 * @see it.jrc.lt.core.component.morphology.AbstractMorphology#applySpecificSettings(it.jrc.lt.core.component.Configuration)
	 */
	@Override
	protected void applySpecificSettings(Configuration configuration)
	{
		// Only the exact string "true" switches case sensitivity on, and only exact "false" turns
		// off output for unknown words; any other value keeps the default behaviour.
		if(configuration.getFeature(DeploymentFeatures.CASE_SENSITIVE.getName()).compareTo("true")==0)
		{
			switchOnCaseSensitiveMode();
		}		
	
		if(configuration.getFeature(DeploymentFeatures.OUTPUT_FOR_UNKNOWN_WORDS.getName()).compareTo("false")==0)
		{
			doNotReturnOutputForUnknownWords();
		}	
	}

	/**
	 * Method <CODE>getMultextInterpretations</CODE> returns the resulting interpretations of a substring
	 * of a given input.
	 *
	 * @param labels is a <CODE>StringArrayList</CODE> that stores the morphological tags.
	 * @param start is an <CODE>int</CODE> value that stores the start position of the word for which the morphological interpretations are computed.
	 * @param end is an <CODE>int</CODE> value that stores the end position of the word for which the morphological interpretations are computed.
	 * @param word is a char array that was the input.
	 * @return is the object reference of an <CODE>AbstractDisjunctionOfMorphologyItems</CODE> that are the resulting interpretations.
	 */
	private AbstractDisjunctionOfMorphologyItems getMultextInterpretations(StringArrayList labels,int start,int end,char[] word)
	{
		ArrayList<AbstractMorphologyItem> readings = new ArrayList<AbstractMorphologyItem> ();

		int size = labels.size();
		
		String label;

		int myLemmaID,attrListID;
		String lemma,attrValList;
		char pos;
		
		int startAttrValList;
		
		for(int i = 0;i<size;i++)
		{
			label = (String)labels.get(i);
			
			// to find the separator BOUNDARY_MARKER
			for(startAttrValList = 0;(label.charAt(startAttrValList) != BOUNDARY_MARKER);startAttrValList++);
			
			lemma = label.substring(0,startAttrValList);
			myLemmaID = Integer.parseInt(lemma);

			attrListID = label.charAt(startAttrValList+1);
			attrValList = attributeList[attrListID];
			pos = attrValList.charAt(0);
			
			readings.add(new MultextMorphologyItem(start,end,pos,myLemmaID,(char)attrListID));
		}		
		
		// Returns null instead of an empty disjunction when there are no readings.
		return (readings.size()>0)? new AbstractDisjunctionOfMorphologyItems(readings) : null;
	}

	/* (non-Javadoc)
	 * @see java.io.DataStreamable#readFromStream(java.io.DataInputStream)
	 */
	@Override
	public void readFromStream(DataInputStream in) throws IOException
	{
		numberOfEntries = in.readInt();
		
		automaton = DictionaryLetterFSA.getInstance("BASIC");

		automaton.readFromDataInputStream(in);

		language = Language.getLanguage(in.readInt());
		
		attributeList = DataStream.readStringArray(in);

		stems = DataStream.readStringArray(in);

		specialComponent =  LanguageSpecificTreatment.createInstance(language.getName(),this);
	}
	

	/* (non-Javadoc)
	 * @see java.io.DataStreamable#writeToStream(java.io.DataOutputStream)
	 */
	@Override
	public void writeToStream(DataOutputStream out) throws IOException
	{
		// The layout must match readFromStream field by field.
		out.writeInt(numberOfEntries);
		automaton.writeToDataOutputStream(out);
		
		out.writeInt(language.getCode());
		
		DataStream.writeStringArray(out,attributeList);
		
		DataStream.writeStringArray(out,stems);
	}
	
	/**
	 * Constructor <CODE>MultextMorphology2</CODE> initializes a new instance of this class.
	 */
	public MultextMorphology2()
	{
		language = null;
		name = null;
		numberOfEntries = 0;
		specialComponent = null;
		attributeList = null;
		stems = null;
	}
	
	/* (non-Javadoc)
	 * @see it.jrc.lt.core.component.morphology.AbstractMorphology#initialize(it.jrc.lt.core.component.Configuration)
	 */
	@Override
	protected boolean initialize(Configuration configuration)
	{
		Component.loggerMessage("Read Multext resources from file");
		
		try
		{	
			Component.loggerMessage("Reading entries from: "+configuration.getFeature(CompilationFeatures.ENTRY_FILE.getName()));
		
			String[] entries = Files.FileToStringArray(configuration.getFeature(CompilationFeatures.ENTRY_FILE.getName()),configuration.getFeature(CompilationFeatures.CHARACTERSET.getName()));

			Component.loggerMessage("Compressing entries");
			
			HashMap<String,Integer> attrID = new HashMap<String, Integer>();
			HashMap<String,Integer> stems = new HashMap<String, Integer>();
			
			// The entries array is modified in place; the two maps collect the ID assignments that
			// become attributeList and stems below.
			entries = convertMultextResources(entries,attrID,stems);
			
			if(entries==null)
			{
				return Component.loggerMessageAndReturn("Not valid Multext format");
			}

			// This relies on createStringArrayFromHashMap putting each key at the index given by
			// its Integer value, because the encoded entries refer to lemmas and attribute lists
			// by those IDs.
			attributeList = StringFunctions.createStringArrayFromHashMap(attrID);
			this.stems = StringFunctions.createStringArrayFromHashMap(stems);

			numberOfEntries = entries.length;
	
			Component.loggerMessage("Number of Entries: "+entries.length);

			Component.loggerMessage("Creating an automaton for encoding the data");

			automaton = createAutomaton(entries);

			// The language must be set before setSpecificComponent, which reads
			// language.getName().
			language = setLanguage(configuration);

			Component.loggerMessage("Reading language specic component resources");
			
			specialComponent =  setSpecificComponent(configuration);

			entries = null;				
			
			return true;
		}
		catch(Exception e)
		{
			// Any failure, including an invalid language code or a format error thrown during
			// conversion, leaves the instance only partly set and reports false.
			Component.loggerMessage("className"+e.toString() + e.getMessage());
			return false;
		}
	}

	private LanguageSpecificTreatment setSpecificComponent(Configuration configuration) throws MorphologyException
	{
		return LanguageSpecificTreatment.createInstance(language.getName(),this);
	}

	/**
	 * Method <CODE>setLanguage</CODE> sets the language of the system.
	 *
	 * @param configuration is the object reference of the <CODE>Configuration</CODE> object.
	 * @return is the value of the <CODE>Language</CODE> object.
	 * @throws MorphologyException is throws in the case of problems.
	 */
	private Language setLanguage(Configuration configuration) throws MorphologyException
	{
		try
		{
			String languageCode = configuration.getFeature(CompilationFeatures.LANGUAGE_CODE.getName());
			
			return Language.getLanguage(Integer.valueOf(languageCode));
		}
		catch(Exception e)
		{
			throw new MorphologyException("Invalid language code: "+CompilationFeatures.LANGUAGE_CODE.getName());
		}
	}


	/**
	 * Method <CODE>createAutomaton</CODE> creates the automaton.
	 *
	 * @param entries is an array of <CODE>String</CODE> objects storing morphological entries.
	 * @return is the automaton encoding the entries.
	 */
	private DictionaryLetterFSA createAutomaton(String[] entries)
	{
		DynamicLetterMarkedTravFSAInterface tempAutomaton;
		tempAutomaton = FiniteStateAlgorithms.MinDetAutomatonFromListOfWordsX(entries,false,10,3,false);
		
		Component.loggerMessage("Automaton compression");
		
		DictionaryLetterFSA finalAutomaton = DictionaryLetterFSA.getInstance("BASIC");
		finalAutomaton.initializeFrom(tempAutomaton);
		
		return finalAutomaton;
	}

	/**
	 * Method <CODE>searchToken</CODE> computes all interpretations of a particular pre-computed token.
	 * If the token is unknown then <CODE>null</CODE> is returned.
	 *
	 * @param inputText is the array of <CODE>char</CODE> values that is the input.
	 * @param token is an object reference of the token ({@link it.jrc.lt.core.component.tokenizer.AbstractTokenItem AbstractTokenItem}).
	 * @return is either <CODE>null</CODE> or the resulting object reference of the {@link it.jrc.lt.core.component.morphology.AbstractDisjunctionOfMorphologyItems AbstractDisjunctionOfMorphologyItems}.
	 */
	private AbstractDisjunctionOfMorphologyItems searchToken(char[] inputText,AbstractTokenItem token)
	{
		// The form is taken from the token, but the readings keep the token's start and end in the
		// whole text.
		char[] form = token.toCharArray(inputText);
		StringArrayList labels = getLabels(form);
		
		return (labels!=null)? getMultextInterpretations(labels,token.getStart(),token.getEnd(),form) : null;
	}

	/* (non-Javadoc)
	 * @see it.jrc.lt.core.component.morphology.AbstractMorphology#findMatch(java.util.ArrayList, char[])
	 */
	@Override
	public ArrayList<AbstractDisjunctionOfMorphologyItems> findMatch(ArrayList<AbstractTokenItem> tokens,char[] text)
	{
		int numTokens = tokens.size();

		ArrayList<AbstractDisjunctionOfMorphologyItems> result = new ArrayList<AbstractDisjunctionOfMorphologyItems>(numTokens);

		AbstractDisjunctionOfMorphologyItems singleResult;
		
		ArrayList<AbstractDisjunctionOfMorphologyItems> readings = new ArrayList<AbstractDisjunctionOfMorphologyItems>();
		
		for(int currentPos = 0; currentPos < numTokens; currentPos++)
		{
			readings.clear();
			
			// A token with no dictionary entry goes to the language-specific component. That
			// component may consume several tokens, returns the last position it used, and may add
			// several readings; readings after the first are appended after it below.
			if((singleResult = this.searchToken(text,tokens.get(currentPos)))== null)
			{
				// The loop variable is replaced by the returned position, so the position is
				// assumed to stay within the token list.
				currentPos = specialComponent.process(readings,tokens,currentPos,text);
				singleResult = (readings.size()>0)? readings.get(0) : null;
			}
			
			if(singleResult==null && producesOutputForUnknownWords())
			{
				// The unknown output is built for the token at the possibly advanced currentPos.
				singleResult = createOutputForUnknown(tokens.get(currentPos).getStart(),tokens.get(currentPos).getEnd());
			}
			
			if(singleResult!=null)
			{
				result.add(singleResult);
			
				// copy additional items
				for(int i = 1;i<readings.size();i++)
				{
					result.add(readings.get(i));
				}
			}
		}

		return result;
	}
	
	/**
	 * Method <CODE>createOutputForUnknown</CODE> creates the output for unknown words.
	 *
	 * @param start is an <CODE>int</CODE> value that stores the start position of the word for which the morphological interpretations are computed.
	 * @param end is an <CODE>int</CODE> value that stores the end position of the word for which the morphological interpretations are computed.
	 * @return is the object reference of an <CODE>AbstractDisjunctionOfMorphologyItems</CODE> that is the resulting output.
	 */
	private AbstractDisjunctionOfMorphologyItems createOutputForUnknown(int start, int end)
	{
		AbstractMorphologyItem[] items = new MultextMorphologyItem[1];
		
		// Lemma -1 and attribute code Character.MAX_VALUE are the markers for an unknown word:
		// getLemma gives EMPTY_STRING and getNumberTags gives 0.
		items[0] = new MultextMorphologyItem(start,end,MultextPartOfSpeech.UNKNOWN.getCode(),-1,Character.MAX_VALUE);
		
		return new AbstractDisjunctionOfMorphologyItems(items);
	}
	
}
