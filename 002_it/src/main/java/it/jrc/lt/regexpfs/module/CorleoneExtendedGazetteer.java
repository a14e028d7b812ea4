/*
 * Turns gazetteer matches over tokenizer output into typed feature structures for the grammar.
 * initialize reads three settings from the module properties: the tokenizer module name, the
 * gazetteer resource and an optional types file. It then builds the type and attribute numbering
 * that getTypes, getAttributeNames and convertResult share. performTask fetches the current tokens
 * of the named tokenizer module from the ResultPool and runs the gazetteer over them.
 * convertResult then flattens each disjunction of matches into one feature structure per item.
 * initialize must succeed first, because the lookup tables are filled only there.
 */
package it.jrc.lt.regexpfs.module;

import it.jrc.lt.core.component.Configuration;
import it.jrc.lt.core.component.gazetteer.AbstractDisjunctionOfGazetteerItems;
import it.jrc.lt.core.component.gazetteer.AbstractGazetteer;
import it.jrc.lt.core.component.gazetteer.AbstractGazetteerItem;
import it.jrc.lt.core.component.gazetteer.Attributes;
import it.jrc.lt.core.component.gazetteer.Type;
import it.jrc.lt.core.component.gazetteer.Types;
import it.jrc.lt.core.component.tokenizer.AbstractTokenItem;
import it.jrc.lt.regexpfs.InputFSArrayList;
import it.jrc.lt.regexpfs.InputFeatureStructure;
import it.jrc.lt.regexpfs.results.ResultPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class CorleoneExtendedGazetteer extends Module {

    /**
     * Created once per module instance; initialize loads its entries and settings, and performTask
     * queries it.
     */
    private AbstractGazetteer gazetteer = AbstractGazetteer.createInstance("basicGazetteer");
    
    /**
     * Name of the module whose native results supply the tokens; initialize fails when the
     * property is absent.
     */
    private String TokenizerName = null;

    /**
     * Type id used when no types file is configured; it is 0 because the single fallback type
     * built in createTypesAttributes is the first and only entry.
     */
    private static short GAZETTEER = 0;
    
    private static String GAZETTEER_TYPE_AS_STRING = "gazetteer";
    
    private static short UNDEFINED_TYPE = -1;
    
    private ArrayList<String> gazetteerTypesList = null;    
    
    private HashMap<String,ArrayList<String>> gazetteerAttributeLists = null;
    
    /**
     * Indexed by type id; each map gives an attribute name's position within that type, which is
     * the slot convertResult writes the value into.
     */
    private HashMap<String,Integer> attributeToNumber[] = null;
    
    /**
     * Type name to id, the id being the type's position in the Types object.
     */
    private HashMap<String,Short> typeToNumber = null;
    
    /**
     * True when no TypesFile is configured; convertResult then gives every match the fallback type
     * instead of reading the type from an attribute.
     */
    private boolean usingOnlyGazetteerType;
    
    /**
     * Name of the gazetteer attribute whose value names a match's type; initialize checks that the
     * gazetteer has it when a types file is used.
     */
    private String attributeEncodingType = null;
    
    private void createTypesAttributes(Types types) {
        // A null Types means no types file: one type named gazetteer is built carrying all
        // gazetteer attributes, so its id 0 matches GAZETTEER.
        if (types == null) {
            Type[] tempTypes = new Type[1];
            tempTypes[0] = Type.createInstance(GAZETTEER_TYPE_AS_STRING, gazetteer.getAttributes());           
            types = Types.createInstance(tempTypes, null);
        }
        int numTypes = types.getNumberTypes();        
        attributeEncodingType = types.getAttributeEncodingType();
        this.gazetteerTypesList = new ArrayList<String>();
        this.gazetteerAttributeLists = new HashMap<String,ArrayList<String>>();
        this.attributeToNumber = new HashMap[numTypes];
        this.typeToNumber = new HashMap<String,Short>();
        // Ids follow the Types order, e.g. types [Person, Place] give Person 0 and Place 1; the
        // short id is what fs.setType receives.
        for (short currentTypeID = 0; currentTypeID < numTypes; currentTypeID++) {
            Type currentType = types.getType(currentTypeID);
            String currentTypeName = currentType.getName();
            gazetteerTypesList.add(currentTypeName);
            this.typeToNumber.put(currentType.getName(), (currentTypeID));
            this.attributeToNumber[currentTypeID] = new HashMap<String,Integer>();
            String[] attributes = currentType.getAttributes();
            int numAttributes = attributes.length;
            ArrayList<String> attributeNames = new ArrayList<String>();            
            // Attribute index k is the position in the type's attribute array, e.g. [name, gender]
            // maps gender to 1.
            for (int k = 0;  k < numAttributes; k++) {                
                attributeNames.add(attributes[k]);
                attributeToNumber[currentTypeID].put(attributes[k], k);
            }
            gazetteerAttributeLists.put(currentTypeName, attributeNames);
        }
    }    
    
    @SuppressWarnings("unchecked")
    @Override
    protected InputFSArrayList convertResult(Object o, char[] inputText) {

        if (o == null) {
            return null;
        }
        
        // The object is the list returned by performTask; each entry holds alternative matches,
        // and every alternative becomes its own structure.
        ArrayList<AbstractDisjunctionOfGazetteerItems> gazetteerObjects = (ArrayList<AbstractDisjunctionOfGazetteerItems>) o;

        int numGazetteerObjects = gazetteerObjects.size();
        // Capacity is the number of disjunctions only; the list ends up with one structure per
        // item kept.
        InputFSArrayList results = new InputFSArrayList(gazetteerObjects.size());
        for (int i = 0; i < numGazetteerObjects; i++) { 
            AbstractDisjunctionOfGazetteerItems singleResult = gazetteerObjects.get(i);
            int singleResultSize = singleResult.getNumberOfItems();
            for (int j = 0; j < singleResultSize; j++) {
                AbstractGazetteerItem res = singleResult.getItem(j);
                InputFeatureStructure fs = new InputFeatureStructure();
                fs.setPosition(res.getStart(), res.getEnd());
                short currentType = UNDEFINED_TYPE;
                if (!usingOnlyGazetteerType) {
                    int numAttr = res.getSize();
                    // Only the first attribute whose name equals the encoding attribute is read;
                    // if none is present or its value names no known type, the type stays
                    // undefined.
                    for (int k = 0; k < numAttr; k++) {
                        String attrName = res.getAttributeName(k);
                        if (attrName.compareTo(attributeEncodingType) == 0) {
                            String val = res.getValue(k);
                            currentType = this.typeToNumber.containsKey(val) ? this.typeToNumber.get(val) : UNDEFINED_TYPE;
                            break;
                        }  
                    }
                } else {
                    currentType = GAZETTEER;
                }
                // Matches whose type cannot be resolved are logged and dropped, and conversion
                // continues with the next item.
                if (currentType == UNDEFINED_TYPE) {
                    Module.loggerWarning("Some feature structure for position : <" + res.getStart() + "," + res.getEnd() + "> returned by: " 
                             + getComponentName() + " is incompatible with the grammar type hierarchy.");
                    continue;
                }
                fs.setType(currentType);
                int numAttr = res.getSize();
                // Slot count comes from the type's attribute list held by Module; gazetteer
                // attributes the type does not declare have no index and are skipped below.
                fs.initializeAttributes((byte) this.attributes[currentType].length);                
                for (int k = 0; k < numAttr; k++) {
                    Integer attributeIndex = this.attributeToNumber[currentType].get(res.getAttributeName(k));
                    if (attributeIndex != null) {
                        fs.setAttribute(attributeIndex, res.getValue(k));
                    }
                }
                results.add(fs);
            }
        }
        return results;
    }    
    
    @Override
    protected ArrayList<String> getAttributeNames(String type) {
        return this.gazetteerAttributeLists.get(type);
    }

    @Override
    protected ArrayList<String> getTypes() {
        return this.gazetteerTypesList;
    }
    
    @Override
    protected boolean initialize() {
        
        Properties myProperties = this.getModulesConfiguration();

        // Checks run in this order and each failure logs and returns false, leaving the lookup
        // tables unbuilt.
        String TokenizerName = myProperties.getProperty("TokenizerName");
        this.TokenizerName = TokenizerName;
        if (this.TokenizerName == null) {
            Module.loggerMessage("Missing property: \" TokenizerName + \" in configuration file of the module: " + this.getComponentName());
            return false;
        }

        String GazetteerFile = myProperties.getProperty("ResourceFile");
        if (GazetteerFile == null) {
            Module.loggerMessage("Missing property: \"ResourceFile\" in configuration file of the module: " + this.getComponentName());
            return false;
        }
        
        boolean status = this.gazetteer.readFromFile(GazetteerFile);
        if (!status) {
            Module.loggerMessage("Could not initialize the module: " + this.getComponentName() + " via reading the file: " + GazetteerFile);
            return false;
        }
        
        Configuration myConfig = Configuration.initializeFrom(myProperties);
        if (myConfig.isNull()) {
            Module.loggerMessage("Could not initialize the configuration for the module: " + this.getComponentName());
            return false;
        }
        
        gazetteer.returnCharacterPositions();
        
        String TypesFile = myProperties.getProperty("TypesFile");
        // Without TypesFile every match gets the single fallback type; with it the file must load
        // as UTF-8 and its encoding attribute must exist in the gazetteer.
        this.usingOnlyGazetteerType = TypesFile == null;
        Types types = null;
        if (TypesFile == null) {
            Module.loggerMessage("Property \" TypesFile \"  not defined in configuration file of the module: " + this.getComponentName());
            Module.loggerMessage(this.getComponentName() + " will return structures of one type only, namely: " + GAZETTEER_TYPE_AS_STRING);
        }
        else {       
            Module.loggerMessage(this.getComponentName() + " will be used output types as specified in the file: " + TypesFile);
            StringBuffer errorLog = new StringBuffer();
            types = Types.createFromFile(TypesFile, "UTF-8", errorLog);
            if (types == null) {
                Module.loggerMessage(errorLog.toString());
                return false;
            }
            Attributes gazAttributes = gazetteer.getAttributes();
            if (gazAttributes.containsAttribute(types.getAttributeEncodingType()) == false) {
                Module.loggerMessage("Attribute for encoding type: " + types.getAttributeEncodingType() + " is not present in the gazetteer");
                return false;
            }
        }
        
        status = gazetteer.applySettings(myConfig);
        
        // Tables are built only after the settings apply; when applySettings fails they stay null.
        if (status == true) {
           createTypesAttributes(types);
        }
        return status;
    }
    
    @Override
    protected Object performTask(char[] inputText, ResultPool resultPool) throws ProcessingException {
        @SuppressWarnings("unchecked")
        ArrayList<AbstractTokenItem> tokens = null;
        try {
            // Tokens are the tokenizer module's current native results; any exception here is
            // logged and rethrown as ProcessingException.
            tokens = (ArrayList<AbstractTokenItem>) resultPool.getCurrentNativeResultsForModule(this.TokenizerName);
        }
        catch (Exception e) {
            Module.loggerMessage(e.getMessage());
            throw new ProcessingException("Processing exception while running tokenizer as a submodule by: " + this.getComponentName()) ;            
        }
        ArrayList<AbstractDisjunctionOfGazetteerItems> resList = null;
        // With no tokens the method returns null, which convertResult passes on as null.
        if (tokens!=null) {
            resList = gazetteer.findMatch(tokens, inputText);
        }
        
        return resList;
        
    }
    
}
