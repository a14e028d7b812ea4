package it.jrc.lt.regexpfs;

import java.util.ArrayList;

/**
 * Class ReefsGrammarCompilationStatus
 * 
 * Implements compilation status of a grammar
 */
public class ReefsGrammarCompilationStatus  
{
private final ArrayList<String> errors;
private final ArrayList<String> warnings = new ArrayList<String>();


/**
 * static method used to create instance
 * @return default instance of Object of this class
 */
public static ReefsGrammarCompilationStatus createInstance(){
	// The only way to obtain an instance, since the constructor is private; each call gives fresh,
	// empty lists.
	return new ReefsGrammarCompilationStatus(); 
}

/** creates object with:
 * errors as an empty ArrayList of Strings, and warnings
 * as an empty ArrayList of Strings.
 */
private ReefsGrammarCompilationStatus(){
	errors = new ArrayList<String>();
}

/**
 * @return the errors as an ArrayList of strings
 */
public ArrayList<String> getErrors(){
	// Returns the live list, so callers adding to it change this status directly.
	return errors;
}

/**
 * @return the warnings as an ArrayList of strings
 */
public ArrayList<String> getWarnings(){
	return warnings;
}

/**
 * adds an error string to this compilation status
 * @param error - a string discribing an error
 */
public void addError(String error){
	errors.add(error);
}

/**
 * 
 * adds a waring string to this compilation status
 * @param warning a string describing a warning
 */
public void addWarning(String warning){
	warnings.add(warning);
}

/**
 * clears the status - contents of warnings and errors are removed
 */
public void clear(){
	warnings.clear();
	errors.clear();
}


/**
 * @return the number of errors as an integer
 */
public int getNumberOfErrors(){
	return errors.size();
}

/**
 * @return the number of warnings as an integer
 */
public int getNumberOfWarnings(){
	return warnings.size();
}


/**
 * @return true is errors are present, false otherwise
 */
public boolean errorsPresent(){
	// Compilation is treated as successful only when this list is empty; warnings never block it.
	if (errors.size() > 0)
		return true;
	else
		return false;
}

/**
 * @return true is no errors are present, false otherwise
 */
public boolean noErrorsPresent(){
	if (errors.size() == 0)
		return true;
	else
		return false;
}


/**
 * @return true is warnings are present, false otherwise
 */
public boolean warningsPresent(){
	if (warnings.size() > 0)
		return true;
	else
		return false;
}

/**
 * @return true is no warnings are present, false otherwise
 */
public boolean noWarningsPresent(){
	if (warnings.size() == 0)
		return true;
	else
		return false;
}


/**
 * Add new Compilation Status to this Compilation Status
 * @param newCompilationStatus the compilation status of a grammar which should be added to this
 * Compilation Status
 * 
 */
public void addToCompilationsStatus(ReefsGrammarCompilationStatus newCompilationStatus){
	// Appends rather than replaces, so merging the same status twice duplicates its messages.
	errors.addAll(newCompilationStatus.getErrors());
	warnings.addAll(newCompilationStatus.getWarnings());
}

/**
 * prints all warnings in compilation status to standard output
 */
public void printWarnings(){
		int numWarnings = getNumberOfWarnings();
		System.out.println("There are "+numWarnings+" warnings:");
		for(String warning :  warnings){
			System.out.println(warning);
		}	
}


/**
 * prints all errors in compilation status to standard output
 */
public void printErrors(){
	int numErrors = getNumberOfErrors();
	System.out.println("There are "+numErrors+" errors:");
	for(String error :  errors){
		System.out.println(error);
	}
}


}
