/*
 * Finds and normalizes temporal expressions in feed items, with separate resources per language.
 * init walks each subdirectory of the resource directory, uses its name as the language code,
 * loads that directory's grammar, tokenizer and sentence splitter, and stores a
 * Timex2Normalization under that name. process picks the normalizer for the item's language,
 * falling back to "en", and turns each normalized item into a TimexResult added to the caller's
 * list. init must have filled the map before process is called.
 */
package it.jrc.nerone.timexmatcher;

import it.jrc.langtech.timex.GenericTimexItem;
import it.jrc.langtech.timex.PeriodItem;
import it.jrc.langtech.timex.Timex2Normalization;
import it.jrc.lt.core.component.sentencesplitter.AbstractSentenceSplitter;
import it.jrc.lt.core.component.tokenizer.AbstractTokenizer;
import it.jrc.lt.regexpfs.GrammarInterpreter;
import it.jrc.nerone.GenericProcessor;
import it.jrc.nerone.NerResult;
import it.jrc.rss.RSSItem;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * TimexMatcher<br>
 * 
 * wraps matcher of it.jrc.langtech.timex.Timex2Normalization
 *
 */
public class TimexMatcher extends GenericProcessor {
	private static Logger log = LogManager.getLogger(TimexMatcher.class);
	/**
	 * Keyed by language directory name, for example "de" for a "de" subdirectory; process looks
	 * entries up by the item's language string.
	 */
	private HashMap<String, Timex2Normalization> mapTimexNorm;
	/**
	 * Formats period boundaries as year-month-day, for example 2021-03-05.
	 */
	private DateFormat dateFormat;

	public TimexMatcher() {
		super();
		mapTimexNorm = new HashMap<String, Timex2Normalization>();
		dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	}

	/**
	 * Only sets the resource directory; init still has to be called to load the languages.
	 */
	public TimexMatcher(String absolutePath) {
		this();
		log.info("TimexMatcher({},{})", absolutePath);
		this.setResourceDir(new File(absolutePath));
	}

	/**
	 * Does nothing; all matching happens in process.
	 */
	@Override
	public void match(RSSItem item, ArrayList<NerResult> res) {
	}

	@Override
	public void process(RSSItem item, ArrayList<NerResult> res){
		log.debug("receives process on item [{}]", item.getGuid());
		// When no normalizer exists for the item's language, the "en" entry is used instead.
		Timex2Normalization tmxNorm = (mapTimexNorm.get(item.getLanguage()) != null ? mapTimexNorm.get(item.getLanguage()) : mapTimexNorm.get("en") );
		ArrayList<GenericTimexItem> results = new ArrayList<>(0);
		TimexResult r ;
		GenericTimexItem gti ;
		// If normalization throws, results stays the empty list, so the item adds nothing to res
		// and processing goes on.
		try {
			results = tmxNorm.normalizeTimexes(item.getDate(), item.getTitle(), item.getText(), item);
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (Iterator<GenericTimexItem> iterator = results.iterator(); iterator.hasNext();)
		{
			// Each normalized item becomes one result with count fixed at 1 and pos set to its
			// start offset as text.
			r= new TimexResult();
			gti = iterator.next();
			r.match = gti.getMatch();
			r.entitySource = NerResult.EntitySource.OTHER;
			r.type = gti.gettype();
			r.count = 1;
			r.pos = String.valueOf(gti.getPosFrom());
			r.addAttribute("value", gti.getemmValue());
			// Only "period" items are cast to PeriodItem; each boundary is added only when
			// present, so a period may carry bound1, bound2, both or neither.
			if(gti.gettype().equalsIgnoreCase("period")){
				if(((PeriodItem)gti).getBoundary1()!=null && ((PeriodItem)gti).getBoundary2()!=null){
					r.addAttribute("bound1", dateFormat.format(((PeriodItem)gti).getBoundary1().getTime()));	
					r.addAttribute("bound2", dateFormat.format(((PeriodItem)gti).getBoundary2().getTime()));					
				}else if(((PeriodItem)gti).getBoundary1()!=null){
					r.addAttribute("bound1", dateFormat.format(((PeriodItem)gti).getBoundary1().getTime()));					
				}else if(((PeriodItem)gti).getBoundary2()!=null){
					r.addAttribute("bound2", dateFormat.format(((PeriodItem)gti).getBoundary2().getTime()));					
				}
			}
			res.add(r);
		}
		log.debug("process item ["+item.getGuid()+"] got #["+results.size()+"] timex");
	}

	@Override
	public void init() throws Exception {

		// Every entry in the resource directory is treated as a language directory.
		File[] lang_dirs = getResourceDir().listFiles();
		Properties timex_grammar_properties = null;
		GrammarInterpreter myTimexGrammar; 
		AbstractSentenceSplitter mySP;
		AbstractTokenizer myTok;		
		File dmodules;
		File[] grammarFiles; 
		
		for(int i =0; i < lang_dirs.length; i++)
		{
			
			// A new Properties object is made for each language, so no settings carry over from
			// the previous directory.
			timex_grammar_properties = new Properties();
			/*
			 * Grammar file searched in data dir
			 */
			grammarFiles = new File(lang_dirs[i].getPath().concat(File.separator).concat("data")).listFiles(new FileFilter() {
								@Override
								public boolean accept(File file) {
									return file.getName().endsWith(".grm");
								}
							});
			// Exactly one .grm file must be in data; finding two reports "#[2]", and a missing
			// data directory gives a null listing, reported as 0.
			if(grammarFiles==null || grammarFiles.length!=1)
			{ 
				throw new TimexException("cannot launch the GrammarInterpreter in ["+lang_dirs[i].getPath()
						+"] because #["+(grammarFiles==null?0:grammarFiles.length)+"] grammar file(s) where found instead of [1]");
			}
			
			
			// A modules subdirectory is also required; it is passed to the interpreter as
			// ModuleConfigDirectory.
			dmodules = new File(lang_dirs[i].getPath(),"modules/");
			
			if (!dmodules.exists() || !dmodules.isDirectory())
			{
				throw new TimexException("cannot launch the GrammarInterpreter in ["+lang_dirs[i].getPath()
						+"] because directory [/modules] was not found or not a directory");
			}
			
			log.info("TimexMatcher({}) using grammar file [{}]", lang_dirs[i].getPath(), grammarFiles[0].getName());

			// create map for the grammar interpreter
			timex_grammar_properties.put("CascadedGrammarFile", grammarFiles[0].getAbsolutePath());
			timex_grammar_properties.put("ModuleConfigDirectory", dmodules.getAbsolutePath());
			timex_grammar_properties.put("CharacterSet", "UTF-8");
			timex_grammar_properties.put("DebugModusOn", "true");
			timex_grammar_properties.put("DebugAllGrammarsOn", "false");
			timex_grammar_properties.put("SplitingFilesIntoLine", "false");
			myTimexGrammar = new GrammarInterpreter();	
			
			//loading tokenizer and the sentence splitter for timexes
			myTok = AbstractTokenizer.createInstance("basicTokenizer"); 
			myTok.readFromFile(lang_dirs[i].getPath()+File.separator+"data"+File.separator+"basic_tokenizer.tok"); 
			myTok.ignoreWhitespaceTokens();
			mySP = AbstractSentenceSplitter.createInstance("sentenceSplitter");
			mySP.readFromFile(lang_dirs[i].getPath()+File.separator+"data"+File.separator+"sentence_splitter.ssb");
			mySP.switchOffReturningTokenPositions();
			
			// Both readers are checked only after their files have been read, so a failed read
			// stops init here.
			if (!myTok.hasBeenInitialized())
			{
				throw new TimexException("Failed to initialize tokenizer for language "+lang_dirs[i].getName());
			}
			if (!mySP.hasBeenInitialized())
			{
				throw new TimexException("Failed to initialize Sentence Splitter for language "+lang_dirs[i].getName());
			}
			// If launch returns false, init stops with an exception, and languages already loaded
			// stay in the map. On success, the directory name also becomes the Locale, for example
			// Locale("it") for "it".
			if(!myTimexGrammar.launch(timex_grammar_properties)){
				throw new TimexException("Failed to initialize timex grammar for language "+lang_dirs[i].getName());				
			}
			else{
				mapTimexNorm.put(lang_dirs[i].getName(),
						new Timex2Normalization(new Locale(lang_dirs[i].getName()), myTimexGrammar, myTok, mySP));
			}
			

		}
		
		log.info("TimexMatcher Initialized!");
	}

	/**
	 * Does nothing, so resources are loaded only by init.
	 */
	@Override
	public void reInit() {
	}

	
	/**
	 * Loads key-value pairs from the named file with Properties.load and returns them.
	 */
	private static Properties readProperties(String fileName) throws IOException
	{
		Properties confProperties = new Properties();
		FileInputStream FIS = new FileInputStream(fileName);
		confProperties.load(FIS);
		FIS.close();
		return confProperties;
	}

}
