/*
 * Exposes a tokenizer created as "basicTokenizer" as a pipeline module that turns text into a flat
 * list of tokens. initialize reads the tokenizer's resource file named by the "ResourceFile"
 * property and then applies the module's settings. performTask returns the raw token list, and
 * convertResult maps each token to a feature structure of the single type "basic-token". That
 * structure carries the token's inclusive position and its surface text as the only attribute.
 */
package it.jrc.lt.regexpfs.module;

import it.jrc.lt.core.component.Configuration;
import it.jrc.lt.core.component.tokenizer.AbstractTokenItem;
import it.jrc.lt.core.component.tokenizer.AbstractTokenizer;
import it.jrc.lt.regexpfs.InputFSArrayList;
import it.jrc.lt.regexpfs.InputFeatureStructure;
import it.jrc.lt.regexpfs.results.ResultPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public final class CorleoneBasicTokenizer extends Module
{
    /**
     * TOKEN is the index of "basic-token" in tokenizerTypes, and TOKEN_SURFACE is the slot of
     * "SURFACE" in that type's attribute list; both are 0.
     */
    private static short TOKEN = 0;
    private static short TOKEN_SURFACE = 0;
    private static String tokenizerTypes[] = { "basic-token" };
    private static String tokenizerAttrributes[][] = { { "SURFACE"} };
    
    private static ArrayList<String> tokenizerTypesList = new ArrayList<String>();
    private static HashMap<String, ArrayList<String>> tokenizerAttributeLists = new HashMap<String, ArrayList<String>>(); 
    
    private AbstractTokenizer tokenizer = null;
    
    static {
        // Builds the one-entry type list and the matching attribute-name list that getTypes and
        // getAttributeNames hand out.
        int numTypes = tokenizerTypes.length;
        for (int i=0; i<numTypes; i++) {
            tokenizerTypesList.add(tokenizerTypes[i]);
            
            ArrayList<String> attributesForType = new ArrayList<String>();
            int numAttributes = tokenizerAttrributes[i].length;
            for (int j=0; j<numAttributes; j++) {
                attributesForType.add(tokenizerAttrributes[i][j]);
            }
            tokenizerAttributeLists.put(tokenizerTypes[i], attributesForType);
        }
    }

    protected CorleoneBasicTokenizer()
    {
        // The tokenizer starts empty and is only usable after initialize succeeds.
        this.tokenizer = AbstractTokenizer.createInstance("basicTokenizer");
    }

    @Override
    protected InputFSArrayList convertResult(Object o, char[] inputText)
    {
        if (o == null) {
            return null;
        }
        
        // o is expected to be the token list produced by performTask.
        ArrayList<AbstractTokenItem> tokens = (ArrayList<AbstractTokenItem>) o;
        int numTokens = tokens.size();
        
        InputFSArrayList result = new InputFSArrayList(numTokens);
        for (int i=0; i<numTokens; i++) {
            InputFeatureStructure fs = new InputFeatureStructure();
            
            AbstractTokenItem token = tokens.get(i);
            int start = token.getStart();
            int end = token.getEnd();
            fs.setPosition(start, end);
            
            fs.setType(TOKEN);
            
            fs.initializeAttributes((byte) 1);
            // End is inclusive: a token with start 4 and end 6 gives length 6-4+1 = 3, the
            // characters 4, 5 and 6.
            String surface = new String(inputText, start, end-start+1);
            fs.setAttribute(TOKEN_SURFACE, surface);
            
            result.add(fs);
        }
        
        return result;
    }

    @Override
    protected ArrayList<String> getAttributeNames(String type)
    {
        // Returns null for any name other than "basic-token".
        return tokenizerAttributeLists.get(type);
    }

    @Override
    protected ArrayList<String> getTypes()
    {
        return tokenizerTypesList;
    }

    @Override
    protected boolean initialize()
    {
        // The resource file must load before the settings are applied; any failure is logged and
        // returns false.
        Properties myProperties = this.getModulesConfiguration();
        
        String TokenizerFile = myProperties.getProperty("ResourceFile");
        if (TokenizerFile == null) {
            Module.loggerMessage("Missing property: \"" + "ResourceFile" + "\" in configuration file of the module: " + this.getComponentName());
            return false;
        }
        
        boolean status = this.tokenizer.readFromFile(TokenizerFile);
        if (!status) {
            Module.loggerMessage("Could not initialize the module: " + this.getComponentName() + " via reading the file: " + TokenizerFile);
            return false;
        }
        
        Configuration myConfig = Configuration.initializeFrom(myProperties);
        if (myConfig.isNull()) {
            Module.loggerMessage("Could not initialize the configuration for the module: " + this.getComponentName());
            return false;
        }
        
        return this.tokenizer.applySettings(myConfig);
    }

    @Override
    protected Object performTask(char[] inputText, ResultPool muResult) throws ProcessingException
    {
        // A null result from the tokenizer becomes a ProcessingException rather than an empty
        // list.
        ArrayList<AbstractTokenItem> results = this.tokenizer.tokenize(inputText);
        if (results == null) {
            throw new ProcessingException("Problem encountered while running the component: " + this.getComponentName());
        }

        return results;
    }
}
