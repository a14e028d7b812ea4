/*
 * Exposes a character scanner created as "basicScanner" as a pipeline module. initialize loads the
 * scanner's resource file from the "ResourceFile" property and then applies the module's settings.
 * performTask scans the text into a list of character items, and convertResult turns each item
 * into a feature structure. Each structure's type is one of five coarse classes, looked up through
 * mapType, and it carries TYPE, SUBTYPE and SURFACE attributes. The static block builds the type
 * and attribute name lists that getTypes and getAttributeNames return, so a structure's type id is
 * also the index of its type name.
 */
package it.jrc.lt.regexpfs.module;

import it.jrc.lt.core.component.Configuration;
import it.jrc.lt.core.component.scanner.AbstractScanner;
import it.jrc.lt.core.component.scanner.AbstractScannerItem;
import it.jrc.lt.core.component.scanner.BasicScanner;
import it.jrc.lt.regexpfs.InputFSArrayList;
import it.jrc.lt.regexpfs.InputFeatureStructure;
import it.jrc.lt.regexpfs.results.ResultPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class CorleoneBasicScanner extends Module
{
    /**
     * These class values are positions in scannerTypes, so each type stored on a structure names
     * its class by index, e.g. DIGIT 1 is "digit".
     */
    private static final short LETTER         = 0;
    private static final short DIGIT          = 1;
    private static final short SYM            = 2;
    private static final short SEPARATOR      = 3;
    private static final short OTHER          = 4;
    /**
     * These are attribute slot indices and follow the order of the names in each
     * scannerAttrributes row, e.g. SURFACE is slot 2.
     */
    private static final short ATTR_TYPE      = 0;
    private static final short ATTR_SUBTYPE   = 1;
    private static final short ATTR_SURFACE   = 2;
    private static String scannerTypes[]      = { "letter", "digit", "sym", "separator", "other" };
    private static String scannerAttrributes[][]      = { { "TYPE", "SUBTYPE", "SURFACE" }, { "TYPE", "SUBTYPE", "SURFACE" }, { "TYPE", "SUBTYPE", "SURFACE" }, { "TYPE", "SUBTYPE", "SURFACE" }, { "TYPE", "SUBTYPE", "SURFACE" } };
    
    private static ArrayList<String> scannerTypesList = new ArrayList<String>();
    private static HashMap<String, ArrayList<String>> scannerAttributeLists = new HashMap<String, ArrayList<String>>(); 

    private AbstractScanner scanner = null;
    /**
     * Indexed by BasicScanner.CharType code and sized to the number of enum values, so every code
     * must be below that count; a code not assigned in the static block keeps the default 0, which
     * is LETTER.
     */
    private static short[] mapType;

    static {
        // For each type name, stores its attribute names in declared order; the same list objects
        // are returned to every caller.
        int numTypes = scannerTypes.length;
        for (int i=0; i<numTypes; i++) {
            scannerTypesList.add(scannerTypes[i]);
            
            ArrayList<String> attributesForType = new ArrayList<String>();
            int numAttributes = scannerAttrributes[i].length;
            for (int j=0; j<numAttributes; j++) {
                attributesForType.add(scannerAttrributes[i][j]);
            }
            scannerAttributeLists.put(scannerTypes[i], attributesForType);
        }
        
        BasicScanner.CharType[] bScannerTypes = BasicScanner.CharType.values();
        int numMappedTypes = bScannerTypes.length;
        mapType = new short[numMappedTypes];
        // Folds the fine character categories into five classes: letters of any case to LETTER,
        // digits to DIGIT, numbers, symbols and punctuation to SYM, separators to SEPARATOR.
        mapType[(BasicScanner.CharType.UPPERCASE_LETTER).getCode()] = LETTER;
        mapType[(BasicScanner.CharType.LOWERCASE_LETTER).getCode()] = LETTER;
        mapType[(BasicScanner.CharType.TITLECASE_LETTER).getCode()] = LETTER;
        mapType[(BasicScanner.CharType.OTHER_LETTER).getCode()] = LETTER;
        
        mapType[(BasicScanner.CharType.LATIN_DIGIT).getCode()] = DIGIT;
        mapType[(BasicScanner.CharType.OTHER_DIGIT).getCode()] = DIGIT;
        
        mapType[(BasicScanner.CharType.NUMBER).getCode()] = SYM;
        mapType[(BasicScanner.CharType.CURRENCY_SYMBOL).getCode()] = SYM;
        mapType[(BasicScanner.CharType.MATH_SYMBOL).getCode()] = SYM;
        mapType[(BasicScanner.CharType.MODIFIER_SYMBOL).getCode()] = SYM;
        mapType[(BasicScanner.CharType.OTHER_SYMBOL).getCode()] = SYM;
        mapType[(BasicScanner.CharType.CONNECTOR_PUNCTUATION).getCode()] = SYM;
        mapType[(BasicScanner.CharType.DASH_PUNCTUATION).getCode()] = SYM;
        mapType[(BasicScanner.CharType.CLOSE_PUNCTUATION).getCode()] = SYM;
        mapType[(BasicScanner.CharType.OPEN_PUNCTUATION).getCode()] = SYM;
        mapType[(BasicScanner.CharType.INITIAL_QUOTE_PUNCTUATION).getCode()] = SYM;
        mapType[(BasicScanner.CharType.FINAL_QUOTE_PUNCTUATION).getCode()] = SYM;
        mapType[(BasicScanner.CharType.OTHER_PUNCTUATION).getCode()] = SYM;
        
        mapType[(BasicScanner.CharType.SPACE_SEPARATOR).getCode()] = SEPARATOR;
        mapType[(BasicScanner.CharType.OTHER_SEPARATOR).getCode()] = SEPARATOR;
        
        mapType[(BasicScanner.CharType.OTHER).getCode()] = OTHER;
    }

    protected CorleoneBasicScanner()
    {
        // The scanner starts empty and only becomes usable after initialize has read its resource
        // file and applied the settings.
        this.scanner = AbstractScanner.createInstance("basicScanner");
    }

    @Override
    protected ArrayList<String> getTypes()
    {
        return CorleoneBasicScanner.scannerTypesList;
    }

    @Override
    protected ArrayList<String> getAttributeNames(final String type)
    {
        // Yields null for a name that is not in scannerTypes.
        return CorleoneBasicScanner.scannerAttributeLists.get(type);
    }

    @Override
    protected boolean initialize()
    {
        // Steps run in order: the resource file is read first, then the settings are applied. Any
        // failure is logged and returns false.
        Properties myProperties = this.getModulesConfiguration();
        
        String ScannerFile = myProperties.getProperty("ResourceFile");
        if (ScannerFile == null) {
            Module.loggerMessage("Missing property: \"" + "ResourceFile" + "\" in configuration file of the module: " + this.getComponentName());
            return false;
        }
        
        boolean status = this.scanner.readFromFile(ScannerFile);
        if (!status) {
            Module.loggerMessage("Could not initialize the module: " + this.getComponentName() + " via reading the file: " + ScannerFile);
            return false;
        }

        Configuration myConfig = Configuration.initializeFrom(myProperties);
        if (myConfig.isNull()) {
            Module.loggerMessage("Could not initialize the configuration for the module: " + this.getComponentName());
            return false;
        }
        
        this.getNumberTypes();
        return this.scanner.applySettings(myConfig);
    }

    @Override
    protected Object performTask(char[] text, ResultPool myResult) throws ProcessingException 
    {
        // A null result from the scanner becomes a ProcessingException; otherwise the raw item
        // list is passed on to convertResult.
        ArrayList<AbstractScannerItem> results = this.scanner.scan(text);
        
        if (results == null) {
            throw new ProcessingException("Problem encountered while running the component: " + this.getComponentName());
        }

        return results;
    }

    @Override
    protected InputFSArrayList convertResult(Object obj, char[] inputText)
    {
        if (obj == null) {
            return null;
        }
        
        ArrayList<AbstractScannerItem> chars = (ArrayList<AbstractScannerItem>) obj;
        int numChars = chars.size();
        
        InputFSArrayList result = new InputFSArrayList(numChars);
        for (int i=0; i<numChars; i++) {
            InputFeatureStructure fs = new InputFeatureStructure();
            
            AbstractScannerItem myChar = chars.get(i);
            int start = myChar.getStart();
            int end = myChar.getEnd();
            
            fs.setPosition(start, end);
            
            // The surface is always exactly one character, taken at start, whatever end holds.
            String surface = new String(inputText, start, 1);
            // For example, an item with the DASH_PUNCTUATION code gets structure type SYM (2).
            short myLocalType = mapType[myChar.getType()];
            fs.setType(myLocalType);
            
            // Allocates ATTR_SURFACE+1 = 3 slots, one per attribute name.
            fs.initializeAttributes((byte) (CorleoneBasicScanner.ATTR_SURFACE+1));
            fs.setAttribute(CorleoneBasicScanner.ATTR_SURFACE, surface);
            fs.setAttribute(CorleoneBasicScanner.ATTR_TYPE, myChar.getTypeAsString());
            fs.setAttribute(CorleoneBasicScanner.ATTR_SUBTYPE, myChar.getSubTypeAsString());
            
            result.add(fs);
        }
        
        return result;
    }
}
