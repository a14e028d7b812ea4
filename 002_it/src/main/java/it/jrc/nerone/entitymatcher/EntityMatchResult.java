/*
 * Collects the matches one text produces into per-entity maps, keeping only dictionary records
 * that fit the text's language code. A matcher calls addMatch for each hit. The caller then reads
 * entity ids, each entity's type, its matched aliases and their character positions. Alias and
 * position lists for an id are parallel: the nth alias was found at the nth position.
 */
package it.jrc.nerone.entitymatcher;

import it.jrc.matcher.MatchResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class EntityMatchResult implements MatchResult {
	
	private static final boolean DEBUG=false;
	
	private HashMap<Integer, ArrayList<String> > entities;
	private HashMap<Integer,Character> types;
	private HashMap<Integer,ArrayList<Integer> > positions;
	private char textLanguageCode;
	private int nWordCount;
	
	public EntityMatchResult(int languageCode){
		entities=new HashMap<Integer, ArrayList<String>>();
		types=new HashMap<Integer,Character>();
		positions=new HashMap<Integer, ArrayList<Integer> >();
		textLanguageCode=(char)languageCode;
		nWordCount=0;
	}
	
	/**
	 * The text language code survives a reset, so an instance is reused only for texts in the same
	 * language.
	 */
	public void reset(){
		entities.clear();
		types.clear();
		positions.clear();
		nWordCount=0;
	}
	
	private void addAlias(Entity e){
		// The first alias recorded for an id also fixes its type; later aliases only extend the
		// two lists.
		if(e.id==0)return; // missing id
		ArrayList<String> aliasList=entities.get(e.id);
		ArrayList<Integer> oPos=positions.get(e.id);
		if(aliasList==null){
			aliasList = new ArrayList<String>();
			entities.put(e.id, aliasList);
			types.put(e.id, e.type);
			oPos=new ArrayList<Integer>();
			positions.put(e.id, oPos);
		}
		oPos.add(e.charIndex);
		aliasList.add(e.alias);
	}
	
	@Override
	public void addMatch(char[] data, int index, String word, int wordIndex, int charIndex){
		// Expects data[index+2] to hold the pattern length and data[index+3] the record count,
		// followed by that many 4-char records.
		int infoIndex=index+2;
		int patternLen=data[infoIndex++];
		String matchAlias=String.valueOf(data,index-patternLen+1,patternLen);
		char count=data[infoIndex++];
		// A lone record is kept when its id is non-zero and its language code is 0 or the text's
		// code.
		if(count==1){
			Entity e=new Entity(data,infoIndex,word, charIndex);
			if(DEBUG)System.err.println("\t only one select "+e.id+"/"+e.type+" "+e.languageCode);
			if(e.id==0||(e.languageCode!=0&&e.languageCode!=textLanguageCode))return;
			addAlias(e);
		} else {
			Entity entity=null;
			boolean bFound=false;
			// A record in the text's language ends the scan, and if its id is 0 the alias is
			// dropped. Language-0 records are fallbacks, and the last one seen wins. With records
			// (5, lang 0) and (9, lang 2), text language 2 yields 9 and text language 3 yields 5.
			for(int i=0; !bFound&&i < count;i++){
				Entity e=new Entity(data,infoIndex, word, charIndex);
				if(DEBUG)System.err.println("\t index "+infoIndex+" has "+e.id+"/"+e.type+" "+e.languageCode);
				infoIndex+=4;
				if(e.id==0&&e.languageCode==textLanguageCode){
					// is explicitly stated that this is not an entity for this language. 
					// so ignore
					entity=null;
					bFound=true;
				}else if(e.languageCode==textLanguageCode){ 
					entity=e; bFound=true;
				} else if(e.languageCode==0){ 
					entity=e;
				}
			}
			if(entity!=null)addAlias(entity);
		}	
		
	}
	@Override
	public void setWordCount(int n) {
		nWordCount=n;
		
	}

	public int getWordCount() {
		return nWordCount;
	}

	
	/**
	 * Returns the live key set, so a later reset empties it.
	 */
	public Set<Integer> getEntities(){
		return entities.keySet();
	}
	
	public Character getType(int id){
		return types.get(id);
	}
	
	public ArrayList<String> getAliases(int id){
		return entities.get(id);
	}
	
	public ArrayList<Integer>getCharIndexes(int id){
		return positions.get(id);
	}
	
}
