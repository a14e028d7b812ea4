package it.jrc.lt.core.component.morphology;

import java.util.HashMap;

/**
 * Enumeration <CODE>MultextPartOfSpeech</CODE> lists the MULTEXT parts of speech together with their codes and tag names.
 *
 */
public enum MultextPartOfSpeech
{
	NOUN('N',MultextAttributes.nounTagNames),
	VERB('V',MultextAttributes.verbTagNames),
	ADJECTIVE('A',MultextAttributes.adjectiveTagNames),
	PRONOUN('P',MultextAttributes.pronounTagNames),
	DETERMINER('D',MultextAttributes.determinerTagNames),
	ARTICLE('T',MultextAttributes.articleTagNames),
	ADVERB('R',MultextAttributes.adverbTagNames),
	ADPOSITION('S',MultextAttributes.adpositionTagNames),
	CONJUNCTION('C',MultextAttributes.conjunctionTagNames),
	NUMERAL('M',MultextAttributes.numeralTagNames),
	INTERJECTION('I',MultextAttributes.interjectionTagNames),
	RESIDUAL('X',MultextAttributes.residualTagNames),
	ABBREVIATION('Y',MultextAttributes.abbreviationTagNames),
	PARTICLE('Q',MultextAttributes.particleTagNames),
	/**
	 * UNKNOWN's code is used for items built for words not in the dictionary, so it must stay
	 * distinct from the other codes.
	 */
	UNKNOWN('U',MultextAttributes.unknownTagNames);
	
	public final static int UNKNOWN_INDEX = -1;
	
	/**
	 * Variable <CODE>partOfSpeech</CODE> stores the code of the part of speech.
	 */
	private final char partOfSpeech;

	/**
	 * Variable <CODE>attribute</CODE> stores a list of the morphological attributes (and their values) for the [@link partOfSpeech]
	 */
	private final String[] attribute;

	/**
	 * Variable <CODE>mapTagNameToId</CODE> stores TAG names and their IDs.
	 */
	private final HashMap<String, Integer> mapTagNameToId;

	/**
	 * Constant <CODE>mapCodeToPartOfSpeech</CODE> stores the mapping between codes and objects representing parts of speech.
	 */
	private final static HashMap<Character, MultextPartOfSpeech> mapCodeToPartOfSpeech;
	
	/**
	 * Variable <CODE>static {...}</CODE> is a block initializing the look-up table <code>mapCodeToPartOfSpeech</code>.
	 */
	static
	{
		mapCodeToPartOfSpeech = new HashMap<Character, MultextPartOfSpeech>();
	
		for(MultextPartOfSpeech p : values())
		{
			// Codes must be unique; a repeated code would make the later constant replace the
			// earlier one in this map.
			mapCodeToPartOfSpeech.put(p.partOfSpeech,p);
		}
	}

	/**
	 * Constant <CODE>myPartOfSpeechCodes</CODE> stores all possible POS codes.
	 */
	private final static char[] myPartOfSpeechCodes;
	
	/**
	 * Both static blocks run after all constants are built, so values() is complete here.
	 */
	static
	{
		MultextPartOfSpeech[] myValues = MultextPartOfSpeech.values();
		myPartOfSpeechCodes = new char[myValues.length];

		int count = 0;
		for(MultextPartOfSpeech p : myValues)
		{
			myPartOfSpeechCodes[count++] = p.getCode();
		}
	}
	
	/**
	 * Constructor <CODE>MultextPartOfSpeech</CODE> creates a part of speech from its code and its tag names.
	 *
	 * @param pos is the code of the part of speech
	 * @param attribute is the list of the tag names
	 */
	private MultextPartOfSpeech(char pos,String[] attribute)
	{
		this.partOfSpeech = pos;
		this.attribute = attribute;
		
		mapTagNameToId = new HashMap<String, Integer>();
		
		int count = 0;
		
		// The position of a tag name in the array is its index in the attribute strings, counted
		// the same way as in getTag(int).
		for(String tagName: this.attribute)
		{
			mapTagNameToId.put(tagName,count++);
		}
	}
	
	/**
	 * Method <CODE>getTagIndex</CODE> returns the TAG index (its order) object of the TAG name given by the param <CODE>s</CODE>
	 * @param s is a <CODE>String</CODE> object that is the TAG name
	 * @return is -1 if the <CODE>String</CODE> given by <CODE>s</CODE> is not the name of any TAG
	 */
	public int getTagIndex(String s)
	{
		Integer index = mapTagNameToId.get(s);
		
		return (index != null)? index : -1; 
	}
	
	/**
	 * Method <CODE>getCode</CODE> returns the code of this part of speech.
	 *
	 * @return is an <CODE>char</CODE> value that is the code of the object this method is invoked on.
	 */
	public char getCode()
	{
		return partOfSpeech;
	}
	
	/**
	 * 
	 * 
	 * @return number of attributes for this part of speech
	 */
	public int getNumAttributes()
	{
		return attribute.length;
	}
	
	/**
	 * Method <CODE>getPartOfSpeech</CODE> returns the enumeration object representing the given code.
	 *
	 * @param code is an <CODE>char</CODE> value representing the code for which the object representing the code is returned.
	 * @return is either an object reference of an enumeration object or it is <B>null</B> if there was no object for the given code. 
	 */
	public static MultextPartOfSpeech getPartOfSpeech(char code)
	{
		return mapCodeToPartOfSpeech.get(code);
	}

	/**
	 * Method <CODE>getTagName</CODE> returns tag names associated to morphological attributes of words having parts of
	 * speech that correspond to <tt>partOfSpeech</tt>. The values of words having POS corresponding to <tt>partOfSpeech</tt>
	 * are returned at position <tt>index</tt> in the object values returned by this method. null is returned in the case
	 * of invalid parts of speech or invalid positions.
	 * 
	 * @param partOfSpeech is a <CODE>char</CODE> value that encodes a POS for which the tags are to be returned.
	 * @param index is an <CODE>int</CODE> value that stores the position of the values returned by this method.
	 * @return is the object reference of a <CODE>String</CODE> object that is the value of the tag or null
	 */
	public static String getTagName(char partOfSpeech,int index)
	{
		MultextPartOfSpeech pos = mapCodeToPartOfSpeech.get(partOfSpeech);
		String[] tagNames = (pos!=null) ? pos.attribute : null;
		
		// Returns null both for an unknown POS code and for an index outside that POS's tag names.
		return (tagNames!=null) ? (index>=0 && index < tagNames.length) ? tagNames[index] : null : null;
	}
	
	/**
	 * Method <CODE>getPosCodes</CODE> returns an array of POS codes.
	 *
	 * @return is an array of <CODE>char</CODE> values that are the POS codes.
	 */
	public static char[] getPosCodes()
	{
		// The shared internal array is returned, so a caller that writes to it changes the POS
		// codes every later caller sees.
		return myPartOfSpeechCodes;
	}
	
}
