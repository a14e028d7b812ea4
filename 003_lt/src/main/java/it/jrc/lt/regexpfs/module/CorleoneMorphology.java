/*
 * Turns the output of a morphology engine into typed feature structures, working on tokens
 * produced earlier by another module. The static tables give, for each type ID, a type name, a POS
 * letter, the attribute names and the tag position that fills each attribute; the static block
 * derives the lookup structures from them. initialize reads the TokenizerName and ResourceFile
 * properties, loads the resource and applies settings. performTask then takes that tokenizer's
 * native results from the ResultPool for the same text and runs findMatch. convertResult maps each
 * interpretation to one InputFeatureStructure, so the tokenizer module must have run before this
 * one on that pool.
 */
package it.jrc.lt.regexpfs.module;

import it.jrc.lt.core.component.Configuration;
import it.jrc.lt.core.component.morphology.AbstractDisjunctionOfMorphologyItems;
import it.jrc.lt.core.component.morphology.AbstractMorphology;
import it.jrc.lt.core.component.morphology.AbstractMorphologyItem;
import it.jrc.lt.core.component.tokenizer.AbstractTokenItem;
import it.jrc.lt.regexpfs.InputFSArrayList;
import it.jrc.lt.regexpfs.InputFeatureStructure;
import it.jrc.lt.regexpfs.results.ResultPool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

public class CorleoneMorphology extends Module {
	/**
	 * initialize loads this engine's resource file and applies its settings; performTask calls
	 * findMatch on it afterwards.
	 */
	private AbstractMorphology morphology =
		AbstractMorphology.createInstance("multextMorphology");
	/**
	 * Component name of the module whose native results performTask reads from the ResultPool;
	 * taken from the TokenizerName property.
	 */
	private String TokenizerName=null; //datas from the tokenizers must be used
				//by the morphology
	
	//information about morphological categories etc.
	private static String[] morphologyTypes=
		{"noun",
		"verb",
		"adjective",
		"pronoun",
		"determiner",
		"article",
		"adverb",
		"adposition",
		"conjunction",
		"numeral",
		"interjection",
		"residual",
		"abbreviation",
		"particle",
		"unknown"};
	/**
	 * Parallel to morphologyTypes: the letter at index i is the POS tag for type i, and i is the
	 * type ID written into each feature structure.
	 */
	private static char[] morphologyTypesAbbrev={
		'N', //noun
		'V',         // verb
		'A', // adjective
		'P',      // pronoun
		'D',    // determiner
		'T', // article
		'R',         // adverb
		'S', // adposition
		'C', // conjunction
		'M', // numeral
		'I',    // interjection
		'X', // residual
		'Y',     // abbreviation
		'Q',    //particle
		'U', //unknown
		};
	/**
	 * Built in the static block with 256 entries, -1 for any letter not in morphologyTypesAbbrev,
	 * so only char codes 0 to 255 can be looked up.
	 */
	private static short[] abbrevToID; //conversion from a character tag for the POS to an integer ID

	/**
	 * Every row of morphologyAttrributes starts with BASE, SURFACE, so these two positions hold
	 * for every type.
	 */
	private static int 	ATTR_BASE=0,
					ATTR_SURFACE=1;
	/**
	 * Row i belongs to type ID i; its length is the attribute count given to each feature
	 * structure, which Module.checkOutput compares with the copied getAttributeNames list.
	 */
	private static String[][] morphologyAttrributes=
					 {{"BASE","SURFACE","TYPE","GENDER","NUMBER","SEM_1","SEM_2","CASE"}, //nouns
					{"BASE","SURFACE","TYPE","VFORM","TENSE","PERSON","NUMBER","GENDER","SEM_1","SEM_2","ASPECT"}, //verb
					{"BASE","SURFACE","TYPE","DEGREE","GENDER","NUMBER","CASE"}, //adjectives
					{"BASE","SURFACE","TYPE", "PERSON","GENDER","NUMBER","CASE"},   //pronouns
					{"BASE","SURFACE","TYPE","PERSON","NUMBER","GENDER","CASE"}, //determiners
					{"BASE","SURFACE","TYPE","GENDER","NUMBER","CASE"}, //articles
					{"BASE","SURFACE","TYPE", "DEGREE"}, //adverbs
					{"BASE","SURFACE","TYPE", "CASE","GENDER","NUMBER"}, //adposition
					{"BASE","SURFACE","TYPE", "COORD_TYPE"},         // conjunctions
					{"BASE","SURFACE","TYPE","GENDER","NUMBER","CASE"}, //numerals
					{"BASE","SURFACE","TYPE"},    // interjections
					{"BASE","SURFACE","TYPE"}, // residual
					{"BASE","SURFACE","SYNTACTIC_TYPE"}, //abbreviation
					{"BASE","SURFACE","TYPE"}, //particle
					{"BASE","SURFACE"},//others
					};
	//tag index of each attribute in the morphology items; -1 for BASE and SURFACE, which are not tags
	private static int[][] morphologyAttrributesID;
	/**
	 * Built from morphologyTypes in the same order, so list position equals type ID; returned by
	 * getTypes and copied by Module.createTypeAttributeArrays.
	 */
	private static ArrayList<String> morphologyTypesList;
	private static HashMap<String, ArrayList<String>> morphologyAttributeLists;
	static {
		// One row per type; row i must be as long as morphologyAttrributes[i], because
		// convertResult reads it at k+2 for every attribute after SURFACE.
		morphologyAttrributesID=new int[15][]; 
		
		morphologyAttrributesID[0]=
			new int[] {-1,-1,0,1,2,10,11,3}; //nouns
		
		// Tag positions need not follow column order: SEM_1 and SEM_2 read tags 15 and 16, ASPECT
		// reads tag 13.
		morphologyAttrributesID[1]=
			new int[] {-1,-1,0,1,2,3,4,5,15,16,13}; //verbs
		
		morphologyAttrributesID[2]=
			new int[] {-1,-1,0,1,2,3,4}; //adjectives
		
		morphologyAttrributesID[3]=
			new int[] {-1,-1,0,1,2,3,4}; //pronouns
		
		// For determiners NUMBER (column 4) reads tag 3 and GENDER (column 5) reads tag 2.
		morphologyAttrributesID[4]=
			new int[] {-1,-1,0,1,3,2,4}; //noun determiners
		
		morphologyAttrributesID[5]=
			new int[] {-1,-1,0,1,2,3}; //articles
		
		morphologyAttrributesID[6]=
			new int[] {-1,-1,0,1};//adverbs
		
		// Adpositions skip tags 1 and 3: CASE reads tag 2, GENDER tag 4, NUMBER tag 5.
		morphologyAttrributesID[7]=
			new int[] {-1,-1,0,2,4,5};//adpositions
		
		morphologyAttrributesID[8]=
			new int[] {-1,-1,0,2}; //conjunctions
		
		morphologyAttrributesID[9]=
			new int[] {-1,-1,0,1,2,3}; //numerals
		
		morphologyAttrributesID[10]=
			new int[] {-1,-1,0}; //interjections
		
		morphologyAttrributesID[11]=
			new int[] {-1,-1,0}; //residual
		
		morphologyAttrributesID[12]=
			new int[] {-1,-1,0}; //ABBREV
		morphologyAttrributesID[13]=
			new int[] {-1,-1,0}; //particle
		// Unknown has only BASE and SURFACE, so no tag is read for it.
		morphologyAttrributesID[14]=
			new int[] {-1,-1}; //unknown
		
		
		morphologyTypesList=new ArrayList<String>(); 
		morphologyAttributeLists=new HashMap<String, ArrayList<String>>(); 
		for(int i=0,numTypes=morphologyTypes.length;i<numTypes;i++) {
			morphologyTypesList.add(morphologyTypes[i]);
			ArrayList<String> attributesForType=new ArrayList<String>();
			for(int j=0,numAttributes=morphologyAttrributes[i].length;j<numAttributes;j++)
				attributesForType.add(morphologyAttrributes[i][j]);
			morphologyAttributeLists.put(morphologyTypes[i],
					attributesForType);
		}
		// Each POS char is cast to int and used directly as the index.
		abbrevToID=new short[256];
		Arrays.fill(abbrevToID,(short)-1);
		for(int i=0,numPOS=morphologyTypesAbbrev.length; i<numPOS;i++)
			abbrevToID[(int)morphologyTypesAbbrev[i]]=(short)i;
	}
	
	/**
	 * Module.initialize creates instances with Class.newInstance, which needs this public
	 * no-argument constructor.
	 */
	public CorleoneMorphology() {}
	
	/**
	 * o must be the list returned by performTask. Each reading of each token becomes its own
	 * structure, so a token with three readings gives three entries with the same position. A null
	 * input gives null, which Module.convert turns into an empty list.
	 */
	protected InputFSArrayList convertResult(Object o,char[] inputText) {
		if(o==null) return null;
		ArrayList<AbstractDisjunctionOfMorphologyItems> morphItems=
			(ArrayList<AbstractDisjunctionOfMorphologyItems>) o;
		int numMorphItems=morphItems.size();
		// Only an initial capacity; the list grows past it as needed.
		InputFSArrayList results=new InputFSArrayList(
				morphItems.size()*2);
		// One-character buffer reused for every tag; new String(char[]) copies it, so earlier
		// values are unaffected.
		char[] val=new char[1];
		for ( int i = 0; i < numMorphItems; i++ ) {
			AbstractDisjunctionOfMorphologyItems interpretations = morphItems.get(i);
			int singleResultSize=interpretations.getNumberOfItems();
			for(int j=0; j<singleResultSize;j++) {
				AbstractMorphologyItem singleResult=interpretations.getItem(j);
				InputFeatureStructure fs= new InputFeatureStructure();
				int start=singleResult.getStart(), end=singleResult.getEnd();
		        fs.setPosition(start,end); //form begins at start in
					//inputText and ends at end (end included)
				short pos=abbrevToID[(int)singleResult.getPos()];
				// A letter missing from the table yields -1; the form is printed and the item is
				// typed as unknown, which has only BASE and SURFACE.
				if(pos<0) {
					System.out.println("DD "+new String(inputText,start,end-start+1));
					pos=abbrevToID['U'];
				}
				fs.setType((short)pos);
				// This count must match getAttributeNames for the type, or Module.checkOutput
				// rejects the whole list.
				int numAttr=morphologyAttrributes[pos].length; //number of attributes
								//of the type
				fs.initializeAttributes((byte)numAttr);
				// end is inclusive: start 4 and end 7 give a four-character surface form.
				fs.setAttribute(ATTR_SURFACE,new String(inputText,start,end-start+1));
				char[] lemma=singleResult.getLemma();
				// Without a lemma the BASE slot is left unset.
				if(lemma!=null) {
					fs.setAttribute(ATTR_BASE, new String( lemma ));
				}
				// Fills attributes after SURFACE from tags. For a verb (V gives ID 1, 11
				// attributes) k runs 0 to 8: k=0 reads tag 0 into TYPE, k=8 reads tag 13 into
				// ASPECT.
				for(int k=0,numOtherAttributes=numAttr-2;k<numOtherAttributes;k++) {
					val[0]=singleResult.getTag(morphologyAttrributesID[pos][k+2]);
					fs.setAttribute(2+k,new String(val));
				}
				results.add(fs);
			}
				
		}
		return results;
	}
	
	protected ArrayList<String> getAttributeNames(String type) {
		return morphologyAttributeLists.get(type);
	}
	
	protected ArrayList<String> getTypes() {
		return morphologyTypesList;
	}
	
	/**
	 * Needs TokenizerName and ResourceFile; loads the resource, then builds a Configuration from
	 * the same properties and applies it. Any failure logs and returns false, so Module.initialize
	 * returns null and the module is not registered.
	 */
	protected boolean initialize() {
		Properties myProperties=getModulesConfiguration();
		String TokenizerName=myProperties.getProperty("TokenizerName");
		this.TokenizerName=TokenizerName;
		if(this.TokenizerName==null) {
			loggerMessage("Missing property: \"TokenizerName\" in configuration file of the module: "
					+this.getComponentName());
			return false;
		}
		String MorphologyFile=myProperties.getProperty("ResourceFile");
		if(MorphologyFile==null) {
			loggerMessage("Missing property: \"ResourceFile\" in configuration file of the module: "
					+this.getComponentName());
			return false;
		}
		boolean status;
		status=morphology.readFromFile(MorphologyFile);
		if(!status) {
			loggerMessage("Could not initialize the module: "+this.getComponentName()
					+" via reading the file: "+MorphologyFile);
			return false;
		}
		Configuration myConfig=Configuration.initializeFrom(myProperties);
		if ( myConfig.isNull() ) {
			loggerMessage("Could not initialize the configuration for the module: "+this.getComponentName());
			return false;
		}
		status=morphology.applySettings(myConfig);
		return status;
	}
	
	/**
	 * The tokenizer's results for the current text must already be in resultPool. If they are
	 * missing or the lookup fails, a ProcessingException is thrown, which Module.process turns
	 * into null.
	 */
	protected Object performTask(char[] inputText, ResultPool resultPool)
						throws ProcessingException {
		ArrayList<AbstractTokenItem> tokens=null;
		try {
			// Unchecked cast; a ClassCastException from a result of another shape is caught below
			// and rethrown as ProcessingException.
			tokens=(ArrayList<AbstractTokenItem>)resultPool.getCurrentNativeResultsForModule(TokenizerName);
			if(tokens==null) {
				loggerWarning("Module: "+this.getComponentName()+" requires results of the module: "+TokenizerName+", which are not available");
			}
		} catch(Exception e) {
			loggerMessage(e.getMessage());
			throw new ProcessingException("Processing exception while accessing results of the tokenizer by the component: "+this.getComponentName());
		}
		ArrayList<AbstractDisjunctionOfMorphologyItems> result=null;
		if(tokens!=null) {
			// This list is the object convertResult later expects.
			result=morphology.findMatch(tokens,inputText);
			return result; 
		} else {
			loggerMessage("Morphology named: "+this.getComponentName()+" requires tokenizer results returned by: "+TokenizerName+". They are not available.");
			throw new ProcessingException("Processing exception while running tokenizer as a submodule by: "+this.getComponentName());
		}
	}
	
	
}
