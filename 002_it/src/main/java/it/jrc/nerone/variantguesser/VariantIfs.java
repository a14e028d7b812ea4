/*
 * Runs a cascaded grammar interpreter over an RSS item's title and text and turns every feature
 * structure it returns into a NerResult. The constructor does all setup: it needs exactly one .grm
 * file and a modules subdirectory under the grammar path, launches the interpreter with properties
 * built from them, and loads a type file whose attribute-name lists become _lt. match then uses
 * each feature structure's type number as an index into _lt and pairs each attribute name with the
 * value at the same position. process and init do nothing and reInit only logs, so all work
 * happens in the constructor and match.
 */
package it.jrc.nerone.variantguesser;

import it.jrc.lt.regexpfs.GrammarInterpreter;
import it.jrc.lt.regexpfs.InputFSArrayList;
import it.jrc.lt.regexpfs.InputFSDArrayList;
import it.jrc.lt.regexpfs.InputFeatureStructure;
import it.jrc.lt.regexpfs.module.CorleoneExternal;
import it.jrc.nerone.NerResult;
import it.jrc.nerone.Processor;
import it.jrc.rss.RSSItem;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class VariantIfs implements Processor
{
    /**
     * Launched once in the constructor and reused by every match call.
     */
    private GrammarInterpreter _gi;
    /**
     * One attribute-name list per type, in the type file's order, since the LinkedHashMap keeps
     * insertion order; the list index is the type number the interpreter reports.
     */
    private List<List<String>> _lt;
    /**
     * Chooses between the interpreter's debug and plain text methods in match; set only after
     * launching and type loading both succeed.
     */
    private boolean            _verbose;
    
    public VariantIfs(final String grammarpath, final String typefile, final boolean verbose) throws VariantException
    {
        LOGGER.info("VariantIfs({},{},{})", grammarpath, typefile, verbose);
        final boolean            verboseFlag = verbose;
        final Properties         confProperties = new Properties();
        
        // listFiles returns null when the path is not a readable directory, which the check below
        // counts as zero grammar files.
        final File[] grammarFiles = new File(grammarpath).listFiles(new FileFilter()
        {
            @Override
			public boolean accept(File file)
            {
                return file.getName().endsWith(".grm");
            }
        });
        // With zero or several .grm files there is no single cascade to load, so construction
        // fails rather than picking one.
        if(grammarFiles != null && grammarFiles.length == 1)
        {
            final File modulesDir = new File(grammarpath,"modules/");            
            
            if(modulesDir.exists() && modulesDir.isDirectory())
            {
                LOGGER.info("VariantIfs({}) using grammar file [{}]",grammarpath,grammarFiles[0].getName());
                
                confProperties.put("CascadedGrammarFile",grammarFiles[0].getAbsolutePath());
                confProperties.put("ModuleConfigDirectory",modulesDir.getAbsolutePath());
                confProperties.put("CharacterSet","UTF-8");
                // The one verbose flag turns on debug output both for the cascade and for every
                // grammar in it.
                confProperties.put("DebugModusOn",String.valueOf(verboseFlag));
                confProperties.put("DebugAllGrammarsOn",String.valueOf(verboseFlag));
                confProperties.put("SplitingFilesIntoLine","false");
                
                // now we are ready to launch the GrammarInterpreter
                _gi         = new GrammarInterpreter();
                
                // A false return becomes a VariantException, so no instance exists without a
                // launched interpreter.
                if(!_gi.launch(confProperties))
                {
                    throw new VariantException(new StringBuilder().append("cannot launch the GrammarInterpreter in [").append(grammarpath).append("] because _gi.launch() got [false]").toString());
                }
                
                final Map<String, ArrayList<String>> typeMap = new LinkedHashMap<String, ArrayList<String>>();
                // Fills typeMap from the type file; its keys are not used afterwards, only the
                // value lists and their order.
                final boolean loaded = CorleoneExternal.loadTypesFromFile("VariantIfs", typefile, typeMap);
                
                if(!loaded)
                {
                    throw new VariantException(new StringBuilder().append("cannot launch the GrammarInterpreter in [").append(grammarpath).append("] because _gi.launch() got [false]").toString());
                }
                
                _lt = new ArrayList<List<String>>();
                
                for(final Map.Entry<String, ArrayList<String>> e: typeMap.entrySet())
                {
                    final List<String> attributeNames = e.getValue();
                    _lt.add(attributeNames);
                }
                
                _verbose = verboseFlag;
            }
            else
            {
                throw new VariantException(new StringBuilder().append("cannot launch the GrammarInterpreter in [").append(grammarpath).append("] because directory [/modules] was not found or not a directory").toString());
            }
        }
        else
        {            
            // Example: a directory holding two .grm files gives a message containing "#[2] grammar
            // file(s)".
            throw new VariantException(new StringBuilder().append("cannot launch the GrammarInterpreter in [").append(grammarpath).append("] because #[").append(grammarFiles == null ? 0 : grammarFiles.length).append("] grammar file(s) where found instead of [1]").toString());
        }
    }
    
    @Override
    public void match(final RSSItem rssi, final ArrayList<NerResult> results)
    {
        LOGGER.debug("receives process on item [{}]",rssi.getGuid());
        
        String stream = null;
        
        // A non-empty title is joined to the text with ". " in between, so offsets from the
        // interpreter count from the start of the title.
        if(rssi.getTitle() != null && !"".equals(rssi.getTitle()))
        {
            stream = new StringBuilder().append(rssi.getTitle()).append(". ").append(rssi.getText()).toString();
        }
        else
        {
            stream = rssi.getText();
        }
        
        // Null or empty input produces no results and leaves the results list untouched.
        if(stream != null && !"".equals(stream))
        {
            InputFSDArrayList ifsdal = null;
            
            if(_verbose)
            {
                ifsdal = _gi.applyToTextDebug(stream.toCharArray());
            }
            else
            {
                ifsdal = _gi.applyOnText(stream.toCharArray());
            }
            
            // The returned structure is flattened so each feature structure can be visited by
            // index.
            final InputFSArrayList ifsal = ifsdal.convertToFlatList();
            
            LOGGER.debug("process item [{}] text (length [{}]) got #[{}] ifs",rssi.getGuid(),stream.length(),ifsal.size());
            
            for(int i=0; i<ifsal.size(); i++)
            {
                final InputFeatureStructure                                       ifs = ifsal.get(i);
                // getType is used as a position in _lt, so the type numbering must follow the
                // order of entries in the type file.
                final List<String> attributeNames = _lt.get(ifs.getType());
                final NerResult                                                 result = new NerResult();
                
                result.entitySource = NerResult.EntitySource.IFS;
                // Start and end positions are char offsets into stream, the same string passed to
                // the interpreter; the end position is the last matched char, so the substring up
                // to it inclusive is the matched surface text.
                result.name         = stream.substring(ifs.getStart(), ifs.getEndPosition() + 1);
                result.match        = result.name;
                // pos holds the start offset as text: title "Rome" and text "x" give stream "Rome.
                // x", and a match on "Rome" gets pos "0".
                result.pos          = String.valueOf(ifs.getStart());
                
                for(int j=0; j<attributeNames.size(); j++)
                {
                    // Names are lowercased and "type" becomes "subtype": names ["TYPE","Gender"]
                    // give attributes "subtype" and "gender" holding values 0 and 1 of the feature
                    // structure.
                    String attributeName = attributeNames.get(j).toLowerCase();
                    
                    if(attributeName.equals("type"))
                    {
                        attributeName = "subtype";
                    }
                    
                    result.addAttribute(attributeName,ifs.getValue(j));
                }
                
                // Results are appended to the caller's list, so entries already in it are kept.
                results.add(result);
            }
        }
    }
    
    private static final Logger LOGGER = LogManager.getLogger(VariantIfs.class);

    @Override
    public void process(RSSItem item, ArrayList<NerResult> res) {
        // Detection by this class goes through match; this method adds nothing to res.
        LOGGER.debug("Nothing to be done here");
    }

    @Override
    public void init() {
        
    }

    @Override
    public void reInit() {
        // Grammar and types are read only in the constructor, so changed files take effect only in
        // a new instance.
        LOGGER.info("reInit not suported!!");
    }
}
