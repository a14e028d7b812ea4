/*
 * Collects error and warning messages from grammar compilation in two ordered lists and answers
 * whether either list is empty. Instances come only from createInstance, and results from several
 * compilations can be merged into one status with addToCompilationsStatus.
 */
package it.jrc.lt.regexpfs;

import java.util.ArrayList;

public class ReefsGrammarCompilationStatus {

    private final ArrayList<String> errors;
    private final ArrayList<String> warnings;
    
    public static ReefsGrammarCompilationStatus createInstance() {
    	return new ReefsGrammarCompilationStatus();
    }

    private ReefsGrammarCompilationStatus(){
    	this.warnings = new ArrayList<String>();
        this.errors = new ArrayList<String>();
    }

    /**
     * Returns the live list, so changes made by the caller change this status.
     */
    public ArrayList<String> getErrors() {
        return errors;
    }

    public ArrayList<String> getWarnings() {
        return warnings;
    }

    public void addError(String error){
		this.errors.add(error);
	}
	
	public void addWarning(String warning){
		this.warnings.add(warning);
	}
	
	/**
	 * Empties both lists so the same object can be reused for another compilation.
	 */
	public void clear(){
		this.warnings.clear();
		this.errors.clear();		
	}
    
    public int getNumberOfErrors() {
         return this.errors.size();
    }
    
    public int getNumberOfWarnings() {
         return this.warnings.size();
    }
    
    public boolean errorsPresent() {
        return this.errors.size() > 0; 
    }
    
    public boolean noErrorsPresent() {
        return this.errors.size() == 0; 
    }

    public boolean warningsPresent() {

         return this.warnings.size() > 0;
    }

    public boolean noWarningsPresent() {

         return this.warnings.size() == 0;
    }

    /**
     * This method allows to append warnings and errors to this ReefsGrammarCompilationStatus object
     * 
     * @param newCompilationStatus 
     */
    public void addToCompilationsStatus(ReefsGrammarCompilationStatus newCompilationStatus) {
    	// Appends in order after the existing entries; duplicate messages are kept.
    	this.errors.addAll(newCompilationStatus.getErrors());
    	this.warnings.addAll(newCompilationStatus.getWarnings());
    }
    
    
    /**
     * Prints a count line and then one message per line.
     */
    public void printWarnings(){
    	int numWarnings = getNumberOfWarnings();
    	System.out.println("There are " + numWarnings + " warnings:");
    	
    	for (String warning : this.warnings) {
            System.out.println(warning);
         }
    	
    }

     public void printErrors(){
    	int numErrors = getNumberOfErrors();
    	System.out.println("There are " + numErrors + " errors:");
    	
    	for (String error : this.errors) {
            System.out.println(error);
         }
    	
    }
}
