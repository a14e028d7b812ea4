/*
 * Builds an alias dictionary, loads it into a MatchWords matcher and turns matches in RSS items
 * into NerResult entries. The dictionary is filled first from a user-defined file and then from a
 * gzipped UTF-8 entity list read from a URL or a local file. Each alias key maps to a count char
 * followed by 4-char Entity records. Language names become numeric codes through the shared
 * code2lan list, and the first alias seen for an id becomes its display name. match runs one text
 * through the matcher with an EntityMatchResult and groups repeated aliases into one result each.
 */
package it.jrc.nerone.entitymatcher;

import it.jrc.emmutils.HTTPStream;
import it.jrc.matcher.MatchWords;
import it.jrc.nerone.NerResult;
import it.jrc.nerone.Processor;
import it.jrc.rss.RSSItem;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EntityMatcher  implements Processor{
	private static Logger log = LogManager.getLogger(EntityMatcher.class);
	/**
	 * Replaced by a whole new map at the end of each load, so readers never see a half-filled one.
	 */
	private static volatile HashMap<Integer, String> names;
	private MatchWords matchWords=MatchWords.getInstance("entityMatcher");
	/**
	 * The index in this list is the language code stored in records; the constructor resets it
	 * with "u" at index 0, the code that records valid for any language carry.
	 */
	private static ArrayList<String> code2lan;
	private String userDefFile;
	private String entityURL;
	private String entityFile;
	
	public EntityMatcher(String userDefFile, String entityURL, String entityFile){
		this.userDefFile=userDefFile;
		this.entityURL=entityURL;
		this.entityFile=entityFile;
		code2lan=new ArrayList<String>();
		code2lan.add("u");
	}
	
	@Override
	public void init() {
		initMatchWords(matchWords);
		log.info("EntityMatcher Inited!");
	}

	@Override
	public void reInit() {
		// The reload goes into a separate MatchWords from getObject and is swapped in only if it
		// reports initialized, so a failed reload keeps the current matcher.
		MatchWords newOne=MatchWords.getObject();
		initMatchWords(newOne);
		if(newOne.isInitialized())matchWords=newOne;
		log.info("Reinit done!!");
	}
	
	void initMatchWords(MatchWords mw){
		// Key is an alias pattern; value is one count char followed by count 4-char records.
		Hashtable<String,StringBuilder> entityTable=new Hashtable<String,StringBuilder>();
		HashMap<Integer, String> newNames = new HashMap<Integer, String> ();
		HashMap<String, Entity> userDefined=initUserDefined(userDefFile, entityTable,newNames);
		BufferedReader br=null;
		try{
			// A URL takes precedence over a local file, and both sources must be gzipped UTF-8.
			if(entityURL!=null&&!entityURL.equals("")){
				log.info("reading entities from "+entityURL);
				GZIPInputStream zis=new GZIPInputStream(new HTTPStream(entityURL));
				br=new BufferedReader(new InputStreamReader(zis,"utf-8"));
			} else if(entityFile!=null&&!entityFile.equals("")){
				log.info("reading entities from "+entityFile);
				GZIPInputStream zis=new GZIPInputStream(new FileInputStream(entityFile));
				br=new BufferedReader(new InputStreamReader(zis,"utf-8"));
			}
			if(br!=null)initKnownEntities(br, entityTable, userDefined, newNames);
			else log.warn("No entity file specified");
		} catch(Exception e){
			log.error("could not init from entity file",e);
			// A failure during a reload leaves both the new matcher and names untouched; on the
			// first load whatever was read is still used.
			if(mw!=matchWords)return;
		}finally{
			try{
				if(br!=null)br.close();
			}catch(IOException e){};
		}
		log.info("found "+entityTable.size()+" aliases");
		if(!mw.isInitialized())mw.init(entityTable);
		names=newNames;
	}
	
	/**
	 * Each line is parsed by Entity.init, gets a language code and is appended to the entry for
	 * its toPattern form, raising the count char. On an exception the entries added so far are
	 * kept and returned.
	 */
	public HashMap<String, Entity> initUserDefined(String userDefFile, Hashtable<String, StringBuilder> entities, HashMap<Integer, String> names){
		HashMap<String, Entity> userDefined=new HashMap<String,Entity>();
		if(userDefFile!=null&&!userDefFile.equals("")){
			try{
				Reader r=new InputStreamReader(new FileInputStream(userDefFile),"utf-8");
				BufferedReader br=new BufferedReader(r);
				for(String line=br.readLine();line!=null; line=br.readLine()){
					Entity e=new Entity();
					e.init(line);
					e.languageCode=code2lan.indexOf(e.lan);
					if(e.languageCode==-1){
						e.languageCode=code2lan.size();
						code2lan.add(e.lan);
					}
					String alias=toPattern(e.alias);
					StringBuilder sid=entities.get(alias);
					if(sid==null){
						sid=new StringBuilder();
						sid.append((char)1);
					}else{
						int nCount=(int)sid.charAt(0);
						sid.setCharAt(0, (char)(nCount+1));
					}
					e.appendTo(sid);
					entities.put(alias,sid);
					userDefined.put(alias, e);
					if(names.get(e.id)==null){
						// The first alias seen for an id names it, with '+' joins turned back into
						// spaces.
						names.put(e.id, e.alias.replaceAll("\\+", " "));
					}
				}
				return userDefined;
			} catch(Exception e){
				log.error("could not init user defined from "+userDefFile,e);
			}
		}
		return userDefined;
	}
	
	public void initKnownEntities(BufferedReader br, Hashtable<String,StringBuilder> entities, HashMap<String,Entity> userDefined, HashMap<Integer, String> names) throws Exception{
		// internal format:
		// <number of entries> 
		//	n*4 each entity defined by 4 unicode chars: id[0] id[1] type lanCode
		// when matching, the entries are analyzed until the target languagecode is found.
		// if not the 0 one is picked, if any, if none then the match is ignored.
		int nDuplicates=0; // just for statistics
		// Reading stops at the end of input or at the first empty line.
		for(String line=br.readLine(); line!=null && !line.equals(""); line=br.readLine()){
			if(line.startsWith("#"))continue;
			Entity e=new Entity();
			e.init(line);
			if(e.alias==null||e.alias.equals("")){ 
				log.error("line "+line+" does not contain alias");
				continue;
			}
			// An alias equal to a key of the user-defined map is skipped, as are lines with id 0
			// and language "u".
			Entity userDef=userDefined.get(e.alias);
			if(userDef!=null){
				log.warn(e.alias+" already defined by user with id "+userDef.id);
				continue;
			}else if(e.id==0&&e.lan.equalsIgnoreCase("u"))continue;
			if(e.alias.length()>0){
				String language=e.lan;
				e.languageCode=code2lan.indexOf(language);
				if(e.languageCode==-1){
					e.languageCode=code2lan.size();
					code2lan.add(language);
				}
				char[] code=e.charCode();  // only 4 chars
				StringBuilder sid=entities.get(e.alias);
				boolean match=false;
				if(sid==null){
					sid=new StringBuilder();
					sid.append((char)1);
				}else{
					int nCount=(int)sid.charAt(0);
					// A record counts as a duplicate when its id and language code equal those of
					// a stored record; only new records raise the count char.
					for(int i=0;i<nCount&&!match;i++){
						int base=i*4+1;
						if(code[0]==sid.charAt(base)&&code[1]==sid.charAt(base+1))
							match=code[3]==sid.charAt(base+3);
					}
					if(!match){ sid.setCharAt(0, (char)(nCount+1)); }
				}
				if(!match){
					sid.append(code); // id, type & lanCode
					entities.put(e.alias,sid);
					if(names.get(e.id)==null){
						names.put(e.id, e.alias.replaceAll("\\+", " "));
					}		
				} else {
					log.info("found duplicate entry for"+
							e.alias+": id= "+
							e.id+" language code ="+e.languageCode+" type="+e.type);
					nDuplicates++;
				}
			} else{
				log.error("id found, but alias is blank "+line);
			}
		}
		if(nDuplicates>0){
			log.warn("found "+nDuplicates+" duplicate alias/languagecode/type combinations!!!!");
		}		
	}
	
	/**
	 * Normalizes an alias. Runs of whitespace become one '+' and dots are dropped. A '-' joins its
	 * neighbours, and a lone '-' between blanks becomes "+-+". So "J. R. Smith" gives "J+R+Smith",
	 * "Jean -Paul" gives "Jean-Paul" and "A - B" gives "A+-+B".
	 */
	private String toPattern(String e){
		StringBuilder entityBuilder=new StringBuilder();
		int index=0;
		int state=0;//status
		
		for(int i=0;i<e.length();i++){
			char c=e.charAt(i);
			switch(state){
			case 0: // start
				if(!Character.isWhitespace(c)){entityBuilder.append(c); state=1;}
				break;
			case 1: // reading
				if(Character.isWhitespace(c))state=2;
				else if(c=='-'){ state=0; entityBuilder.append(c);}
				else if(c=='.'); // skip
				else entityBuilder.append(c);
				break;
			case 2: // found blank
				if(c=='-'){ state=5; } // interpret as -<space> or suffix
				else if(!Character.isWhitespace(c)){
					entityBuilder.append("+").append(c); // add the + join marker
					state=1;
				}
				break;
			case 5: // found -
				if(Character.isWhitespace(c)){
					entityBuilder.append("+").append('-').append("+");
					state=0;
				}else{
					entityBuilder.append('-').append(c); 
					state=1; // start over and scan to next blank
				}
				break;
			}
		}
		
		return entityBuilder.toString();
	}

	@Override
	public void match(RSSItem item, ArrayList<NerResult> arrayList) {
		log.debug(item.getTitle()+"  "+item.getLanguage());
		// An unknown item language falls back to code 0, the "u" entry.
		int lanCode=code2lan.indexOf(item.getLanguage());
		if(lanCode<0) lanCode=0;
		
		EntityMatchResult result=new EntityMatchResult(lanCode);
		String stream = null;
		// The title, when present, is prefixed with ". " between it and the text, so character
		// positions count from the title's start.
		if(item.getTitle()!=null && !"".equals(item.getTitle())){
			stream = item.getTitle() + ". " + item.getText();
		}
		else{
			stream = item.getText(); 
		}
		matchWords.match(stream + "", result);
		item.setWordCount(result.getWordCount());
		for(Integer id : result.getEntities()){
			ArrayList<String> aliases=result.getAliases(id);
			ArrayList<Integer> positions=result.getCharIndexes(id);
			String name = names.get(id);
			String type = result.getType(id).toString();
			
			// Groups repeats of an alias into one result. Aliases [A, B, A] at positions [3, 10,
			// 20] give A with count 2 and pos "3,20", then B with count 1 and pos "10". Later
			// repeats are set to null so they are not reported again.
			for(int j=0; j<aliases.size();j++){
				String alias=aliases.get(j);
				if(alias!=null){
					StringBuilder pos=new StringBuilder();
					pos.append(positions.get(j));
					int count=1;
					for(int k=j+1; k<aliases.size();k++){
						String next=aliases.get(k);
						if(next!=null && next.equals(alias)){
							count++;
							pos.append(",").append(positions.get(k));
							aliases.set(k, null);
						}
					}
					NerResult r = new NerResult(); 
					r.entitySource = NerResult.EntitySource.MATCHED;
					r.entId = id;
					r.charType = type;
					r.count = count;
					r.pos = pos.toString();
					r.name = name;
					r.match = alias;
					arrayList.add(r);
					log.debug("found entity id = " +id +" type "+type+" as "+alias
							+ " ("+pos.toString()+")");
				}
			}
		}
		log.debug("process item ["+item.getGuid()+"] got #["+arrayList.size()+"] entities");
	}

	@Override
	public void process(RSSItem item, ArrayList<NerResult> arrayList) {
		
	}

}
