package it.jrc.lt.regexpfs.application;

/**
 * Pairs a matched string with its frequency; toString gives "name frequency", the format written
 * to the statistics files.
 */
public class MatchStatistic {

	private String name;
	private int stat;
	
	 /** Gets the matched string */
    public String getName() {
        return name;
    }

    /** Gets the frequency */
    public int getStatistic() {
        return stat;
    }

    
    /** Sets the matched string 
     */ 
    public void setName(String name) {
        this.name = name != null ? name : null;
        
       
    }

    /** Sets the frequency 
     
     */
    
    public void setStatistic(int stat) {
        this.stat = stat;
    }
    
    
    public MatchStatistic(String name, int stat) {
        setName(name);
        setStatistic(stat);
    }

    public MatchStatistic() {
        name = null;
        stat = 0;
    }
    
    /** Returns a string representation of the object: the name followed by the frequency.
     * 
     */
    public String toString() {
        return  name + " " + stat;
    }
	
	
}
