/*
 * Holds one alias entry of a named entity: numeric id, one-character type, language name and code,
 * alias text and the alias's character position in a text. It is filled either from a text line
 * ("id type language alias") or from a packed 4-char record. It can also write itself back into
 * that record, whose layout is high 16 bits of id, low 16 bits of id, type, language code.
 */
package it.jrc.nerone.entitymatcher;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Entity {
	
	private static Logger logger = LogManager.getLogger("it.jrc.entitymatcher.Entity");
	public int id;
	public char type;
	public String lan;
	public String alias;
	public int languageCode;
	public int charIndex;
	
	public Entity(){}
	

	/**
	 * Splits the 32-bit id into two chars; id 70000 (0x11170) gives 0x0001 and 0x1170.
	 */
	private static char[] charID(int id){
		char[] cid=new char[2];
		cid[0]=(char)((id&0xffff0000)>>16);
		cid[1]=(char)(id&0x0000ffff);
		return cid;
	}
	
	/**
	 * Rebuilds the id from the two chars at index and index+1, the inverse of charID.
	 */
	private int setID(char[] charID, int index){
		int id=(((int)charID[index])<<16)|(int)charID[index+1];
		return id;
	}
	
	/**
	 * Reads the 4-char record starting at index; lan is left unset here.
	 */
	public Entity(char[] data, int index, String word, int cIndex){
		alias=word;
		id=setID(data, index);
		index+=2;
		type=data[index++];
		languageCode=data[index++];
		charIndex=cIndex;
	}
	
	/**
	 * Parses "42 P en John Smith" into id 42, type 'p', lan "en", alias "John Smith"; a leading
	 * '-' allows a negative id. On a parse error the fields read so far stay and the error is only
	 * logged.
	 */
	public void init(String line){
		try{
			int i=0;
			if(line.charAt(0)=='-')i++;
			while(Character.isDigit(line.charAt(i++)));
			id=Integer.parseInt(line.substring(0,i-1));
			
			while(i<line.length()&&Character.isWhitespace(line.charAt(i++)));
			type=Character.toLowerCase(line.charAt(i-1));
			
			while(i<line.length()&&Character.isWhitespace(line.charAt(i++)));
			int start=i-1;
			while(i<line.length()&&Character.isLetter(line.charAt(i++)));
			lan=line.substring(start,i-1).toLowerCase();
			
			while(i<line.length()&&Character.isWhitespace(line.charAt(i++)));
			if(i<line.length()){
				alias=line.substring(i-1).trim();
			}
		} catch(Exception e){
			logger.error("could not parse entity from "+line,e);
		}
	}
	
	/**
	 * Produces the same 4-char layout the record constructor reads.
	 */
	public char[] charCode(){
		char[] code=new char[4];
		code[0]=charID(id)[0];
		code[1]=charID(id)[1];
		code[2]=type;
		code[3]=(char)languageCode;
		return code;
	}
	
	
	public void appendTo(StringBuilder sb){
		sb.append(charID(id));
		sb.append(type);
		sb.append((char)languageCode);
	}
}
