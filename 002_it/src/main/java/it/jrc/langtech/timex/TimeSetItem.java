/*
 * Represents a recurring time expression (TimeML type SET) taken from one grammar match. Either
 * constructor records the match's offsets and text, copies its attributes into fields, and fixes
 * type, subtype and timeMLtype. setTimeSetItem then derives three value strings (the Timex2 value,
 * the Timex3 value and emmValue) from the granularity, the year and val. It uses the shared
 * mappings list to turn val into numbers, and for each granularity the three setters build the
 * same string.
 */
package it.jrc.langtech.timex;

import it.jrc.lt.regexpfs.GrammarInterpreter;
import it.jrc.lt.regexpfs.InputFeatureStructure;

import java.util.ArrayList;
import java.util.HashMap;

public class TimeSetItem extends GenericTimexItem {

    
    String frequency;
    String set="yes";
    String quant;
    String year;
    /**
     * Lookup tables shared with the caller: index 1 turns val into a zero-based number that is
     * shifted by one, and index 2 gives a number used as is.
     */
    ArrayList<HashMap<String, Integer>> mappings;
    String val;
    
    
    public TimeSetItem(InputFeatureStructure fs, GrammarInterpreter myGInt, int intType, String text, ArrayList<HashMap<String, Integer>> mappings) {
       
        int start=fs.getStart();
        int end=fs.getEnd();
        setPosFrom(start);
        setPosTo(end);
        // The end offset is inclusive, hence end+1; a match at 4..9 yields the six characters of
        // text.substring(4,10).
        setMatch(text.substring(start,end+1));
        int numAttrValPairs = fs.getLen();
        String attributeName, value;
        
        // Attribute names come from the grammar by position and are compared ignoring case; names
        // not listed are skipped. The value attribute goes into val, not into the inherited value
        // field.
        for(int l=0;l<numAttrValPairs;++l){
            attributeName=myGInt.getAttributeName(intType,l);
            value=fs.getValue(l);
            
            if(attributeName.equalsIgnoreCase("mod"))
                mod=value;
            else if(attributeName.equalsIgnoreCase("quant"))
                quant=value;
            else if(attributeName.equalsIgnoreCase("gran"))
                gran=value;
            else if(attributeName.equalsIgnoreCase("value"))
               val=value;
            else if(attributeName.equalsIgnoreCase("freq"))
                frequency=value;
            else if(attributeName.equalsIgnoreCase("rule"))
                rule=value;
            else if(attributeName.equalsIgnoreCase("year"))
                year=value;
        
        }

        
        type="time_set";
        subtype="time_set";
         
        
        timeMLtype="SET";
        
        this.mappings=mappings;
       
        
    }
    
    /**
     * Reads attributes through attrIndexMap with upper-case keys instead of by position. Unlike
     * the other constructor it puts VALUE into the inherited value field and sets neither val nor
     * year, so the setters below produce only placeholder forms (e.g. XXXX-XX for month), and for
     * a listed granularity setTimex2Value overwrites value.
     */
    public TimeSetItem(InputFeatureStructure currentFs,GrammarInterpreter myGInt, int intType,String text, ArrayList<HashMap<String, Integer>> mappings , HashMap<String,Integer> attrIndexMap) {
    int start=currentFs.getStart();
        int end=currentFs.getEnd();
        setPosFrom(start);
        setPosTo(end);
        setMatch(text.substring(start,end+1));
         mod=currentFs.getValue(attrIndexMap.get("MOD"));
         quant=currentFs.getValue(attrIndexMap.get("QUANT"));
         gran=currentFs.getValue(attrIndexMap.get("GRAN"));
         value=currentFs.getValue(attrIndexMap.get("VALUE"));
         frequency=currentFs.getValue(attrIndexMap.get("FREQ"));
         rule=currentFs.getValue(attrIndexMap.get("RULE"));
         
        type="time_set";
        subtype="time_set";
        
        timeMLtype="SET";
        
        this.mappings=mappings;
    
    }
    
    
    /**
     * gran must be non-null before this is called, since each setter starts by calling
     * equalsIgnoreCase on it. A granularity outside the listed ones leaves all three values
     * unchanged.
     */
    public void setTimeSetItem(){
      
            setTimex2Value();
            setTimex3Value();
              setemmValue();
          
            
               
  }

    /**
     * Worked case for month: year 2010 and a val that mappings.get(1) maps to 2 give 2010-03; a
     * map value of 11 gives 2010-12, with no padding needed. For day the same month number is
     * followed by val itself as the day part. For day_of_week, index 2 supplies the last part
     * unpadded, e.g. XXXX-WXX-5 for a map value of 5.
     */
    private void setTimex3Value() {
       
           if(gran.equalsIgnoreCase("decade")){
               timex3value="XXX";
            }else if(gran.equalsIgnoreCase("year")){
                timex3value="XXXX";
            }else if(gran.equalsIgnoreCase("month")){
                timex3value= ((year!=null)?year:"XXXX")+"-"
                    +((val!=null)?((mappings.get(1).get(val)+1)<=9?"0"+(mappings.get(1).get(val)+1):mappings.get(1).get(val)+1):"XX")+"";
                           
            }else if(gran.equalsIgnoreCase("week")){
                timex3value= ((year!=null)?year:"XXXX")+"-W"
                    +"XX";
                           
            }
            else if(gran.equalsIgnoreCase("day_of_week")){
                timex3value= ((year!=null)?year:"XXXX")+"-W"
                    +"XX"+"-"+((val!=null)?mappings.get(2).get(val):"X")+"";
                           
            }else if(gran.equalsIgnoreCase("day")){
                timex3value= ((year!=null)?year:"XXXX")+"-"
                    +((val!=null)?((mappings.get(1).get(val)+1)<=9?"0"+(mappings.get(1).get(val)+1):mappings.get(1).get(val)+1):"XX")+"-"+((val!=null)?val:"XX")+"";
                           
            }else if(gran.equalsIgnoreCase("hour")){
                timex3value="TXX";
            }
        
    }

     
       
        /**
         * Builds the same strings as setTimex3Value, but into emmValue.
         */
        private void setemmValue() {
     
            
           if(gran.equalsIgnoreCase("decade")){
                emmValue="XXX";
           }else if(gran.equalsIgnoreCase("year")){
               emmValue="XXXX";
           }else if(gran.equalsIgnoreCase("month")){
               emmValue= ((year!=null)?year:"XXXX")+"-"
                    +((val!=null)?((mappings.get(1).get(val)+1)<=9?"0"+(mappings.get(1).get(val)+1):mappings.get(1).get(val)+1):"XX")+"";
                           
            }else if(gran.equalsIgnoreCase("week")){
                emmValue=((year!=null)?year:"XXXX")+"-W"
                    +"XX";
                           
            }
            else if(gran.equalsIgnoreCase("day_of_week")){
                emmValue= ((year!=null)?year:"XXXX")+"-W"
                    +"XX"+"-"+((val!=null)?mappings.get(2).get(val):"X")+"";
                           
            }else if(gran.equalsIgnoreCase("day")){
                emmValue= ((year!=null)?year:"XXXX")+"-"
                    +((val!=null)?((mappings.get(1).get(val)+1)<=9?"0"+(mappings.get(1).get(val)+1):mappings.get(1).get(val)+1):"XX")+"-"+((val!=null)?val:"XX")+"";
                             
            }else if(gran.equalsIgnoreCase("hour")){
                emmValue="TXX";
            }
     
     
     }

         /**
          * Same rules again, written into the inherited value field.
          */
         @Override
    public void setTimex2Value() {
       
           if(gran.equalsIgnoreCase("decade")){
               value="XXX";
           }else if(gran.equalsIgnoreCase("year")){
                value="XXXX";
           }else if(gran.equalsIgnoreCase("month")){
                value= ((year!=null)?year:"XXXX")+"-"
                    +((val!=null)?((mappings.get(1).get(val)+1)<=9?"0"+(mappings.get(1).get(val)+1):mappings.get(1).get(val)+1):"XX")+"";
                           
            }else if(gran.equalsIgnoreCase("week")){
               value= ((year!=null)?year:"XXXX")+"-W"
                    +"XX";
                           
            }
            else if(gran.equalsIgnoreCase("day_of_week")){
               value= ((year!=null)?year:"XXXX")+"-W"
                    +"XX"+"-"+((val!=null)?mappings.get(2).get(val):"X")+"";
                           
            }else if(gran.equalsIgnoreCase("day")){
               value= ((year!=null)?year:"XXXX")+"-"
                    +((val!=null)?((mappings.get(1).get(val)+1)<=9?"0"+(mappings.get(1).get(val)+1):mappings.get(1).get(val)+1):"XX")+"-"+((val!=null)?val:"XX")+"";
                           
            }else if(gran.equalsIgnoreCase("hour")){
                value="TXX";
            }
        
    }



    public String getquant() {
        return quant;
    }

    public void setquant(String quant) {
        this.quant = quant;
    }

   

    public String getfrequency() {
        return frequency;
    }

    public void setfrequency(String freq) {
       this.frequency=freq;
    }

    
    
    public String getval() {
        return val;
    }

    public void setval(String val) {
        this.val = val;
    }
    
     @Override
    public void setFrontexSlots() {
        super.setFrontexSlots();
      
    }
     
    /**
     * Holds the string built by setemmValue once setTimeSetItem has run.
     */
    @Override
    public String getemmValue() {
         return emmValue;

    }

    
}
