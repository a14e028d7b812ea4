/*
 * Abstract base for term extraction services that holds the shared filtering parameters and the
 * stop-word and text processors. initialize checks a Properties configuration first against the
 * generic feature list and then against the subclass's own list. If both pass, it sets the generic
 * fields and then calls setSpecificFeatures. Any problem is logged and thrown as
 * TermExtractionServiceException. Setters can adjust parameters afterwards. Subclasses implement
 * extractTerms and use isValidTerm to filter candidate token spans by token count, character
 * length, stop words at either end, symbol-only end tokens and letterless content.
 */
package it.jrc.lt.core.termextraction;

import it.jrc.lt.core.component.Configuration;
import it.jrc.lt.core.component.ConfigurationFeature;
import it.jrc.lt.core.document.TextDocument;
import it.jrc.lt.core.stopwords.BasicStopWordProcessor;
import it.jrc.lt.core.stopwords.StopWordProcessor;
import it.jrc.lt.core.strings.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Abstract class that defines basic features of Term Extraction Services
 *
 */
public abstract class TermExtractionService {
	
	// Default values of term extraction services parameters
	public static final int DEFAULT_MIN_NUM_TOKENS = 1;
	/**
	 * Each default also supplies, in string form, the default value of the matching configuration
	 * feature declared below.
	 */
	public static final int DEFAULT_MAX_NUM_TOKENS = 3;
	public static final int DEFAULT_MIN_LENGTH_TERM = 2;
	public static final int DEFAULT_MAX_LENGTH_TERM = 80;
	public static final int DEFAULT_FREQUENCY_TRESHOLD = 2;
	public static final int DEFAULT_CUT_OFF_VAL = 400;
	public static final boolean DEFAULT_LEADING_STOPWORD_REMOVAL = true;
	public static final boolean DEFAULT_TRAILING_STOPWORD_REMOVAL = true;
	public static final boolean DEFAULT_NONALPHA_TOKEN_REMOVAL = true;
	public static final boolean DEFAULT_LEADING_NONALPHANUM_SYMBOL_REMOVAL = true;
	public static final boolean DEFAULT_TRAILING_NONALPHANUM_SYMBOL_REMOVAL = true;
	public static final boolean DEFAULT_CUT_OFF_TEXT = false;
	
	// Effectively used values for these parameters
	protected int MIN_NUM_TOKENS = DEFAULT_MIN_NUM_TOKENS;
	/**
	 * The working values start at the defaults and are overwritten by initialize or by the
	 * setters. isValidTerm reads them through the getters.
	 */
	protected int MAX_NUM_TOKENS = DEFAULT_MAX_NUM_TOKENS;
	protected int MIN_LENGTH_TERM = DEFAULT_MIN_LENGTH_TERM;
	protected int MAX_LENGTH_TERM = DEFAULT_MAX_LENGTH_TERM;
	protected int FREQUENCY_TRESHOLD = DEFAULT_FREQUENCY_TRESHOLD;
	protected int CUT_OFF_VAL = DEFAULT_CUT_OFF_VAL;
	protected boolean LEADING_STOPWORD_REMOVAL=DEFAULT_LEADING_STOPWORD_REMOVAL;
	protected boolean TRAILING_STOPWORD_REMOVAL=DEFAULT_TRAILING_STOPWORD_REMOVAL;
	protected boolean  NON_ALPHA_REMOVAL =DEFAULT_NONALPHA_TOKEN_REMOVAL;
	protected boolean  LEADING_NONALPHANUM_SYMBOL_REMOVAL =DEFAULT_LEADING_NONALPHANUM_SYMBOL_REMOVAL;
	protected boolean  TRAILING_NONALPHANUM_SYMBOL_REMOVAL =DEFAULT_TRAILING_NONALPHANUM_SYMBOL_REMOVAL;
	protected boolean CUT_OFF_TEXT = DEFAULT_CUT_OFF_TEXT;
	
	// A log4j logger used for messages.
	protected static Logger logger = Logger.getLogger(TermExtractionService.class);
	
	/**
	 * Both processors start as the instances returned by getInstance. changeStopWordProcessor and
	 * changeTextProcessor replace them for this service only.
	 */
	protected StopWordProcessor myStopwordProcessor = BasicStopWordProcessor.getInstance();
	protected TextProcessor myTextProcessor = BasicTextProcessor.getInstance();
	
	// Features for describing a generic term extraction service
	private final static class TermExtractionServiceConfigFeatures{		
		/**
		 * Each feature's name is the key that setGenericFeatures later passes to getFeature to
		 * read the configured value.
		 */
		final static ConfigurationFeature MIN_NUM_TOKENS = ConfigurationFeature.createFeature("MIN_NUM_TOKENS", false, String.valueOf(DEFAULT_MIN_NUM_TOKENS));
		final static ConfigurationFeature MAX_NUM_TOKENS = ConfigurationFeature.createFeature("MAX_NUM_TOKENS", false, String.valueOf(DEFAULT_MAX_NUM_TOKENS));
		final static ConfigurationFeature MIN_LENGTH_TERM = ConfigurationFeature.createFeature("MIN_LENGTH_TERM", false, String.valueOf(DEFAULT_MIN_LENGTH_TERM));
		final static ConfigurationFeature MAX_LENGTH_TERM = ConfigurationFeature.createFeature("MAX_LENGTH_TERM", false, String.valueOf(DEFAULT_MAX_LENGTH_TERM));
		final static ConfigurationFeature FREQUENCY_TRESHOLD = ConfigurationFeature.createFeature("FREQUENCY_TRESHOLD", false, String.valueOf(DEFAULT_FREQUENCY_TRESHOLD));
		final static ConfigurationFeature CUT_OFF_VAL = ConfigurationFeature.createFeature("CUT_OFF_VAL", false, String.valueOf(DEFAULT_CUT_OFF_VAL));
		final static ConfigurationFeature LEADING_STOPWORD_REMOVAL = ConfigurationFeature.createFeature("LEADING_STOPWORD_REMOVAL", false, String.valueOf(DEFAULT_LEADING_STOPWORD_REMOVAL));
		final static ConfigurationFeature TRAILING_STOPWORD_REMOVAL = ConfigurationFeature.createFeature("TRAILING_STOPWORD_REMOVAL", false, String.valueOf(DEFAULT_TRAILING_STOPWORD_REMOVAL));
		final static ConfigurationFeature NON_ALPHA_REMOVAL = ConfigurationFeature.createFeature("NON_ALPHA_REMOVAL", false, String.valueOf(DEFAULT_NONALPHA_TOKEN_REMOVAL));
		final static ConfigurationFeature LEADING_NONALPHANUM_SYMBOL_REMOVAL = ConfigurationFeature.createFeature("LEADING_NONALPHANUM_SYMBOL_REMOVAL", false, String.valueOf(DEFAULT_LEADING_NONALPHANUM_SYMBOL_REMOVAL));
		final static ConfigurationFeature TRAILING_NONALPHANUM_SYMBOL_REMOVAL = ConfigurationFeature.createFeature("TRAILING_NONALPHANUM_SYMBOL_REMOVAL", false, String.valueOf(DEFAULT_TRAILING_NONALPHANUM_SYMBOL_REMOVAL));
		final static ConfigurationFeature CUT_OFF_TEXT = ConfigurationFeature.createFeature("CUT_OFF_TEXT", false, String.valueOf(DEFAULT_CUT_OFF_TEXT));		

		final static ConfigurationFeature[] FEATURES = {MIN_NUM_TOKENS, MAX_NUM_TOKENS, MIN_LENGTH_TERM, MAX_LENGTH_TERM, FREQUENCY_TRESHOLD, CUT_OFF_VAL, LEADING_STOPWORD_REMOVAL, TRAILING_STOPWORD_REMOVAL, NON_ALPHA_REMOVAL, LEADING_NONALPHANUM_SYMBOL_REMOVAL, TRAILING_NONALPHANUM_SYMBOL_REMOVAL, CUT_OFF_TEXT};
		/**
		 * Copies the array in declaration order into the list that initialize passes to
		 * checkConfiguration for the generic check.
		 */
		final static List<ConfigurationFeature> myFeatures = new ArrayList<ConfigurationFeature>();
		static {
			for(ConfigurationFeature f :FEATURES){
				myFeatures.add(f);
			}
		}		
	}
	
	
	/*
	 * Abstract Methods
	 * 
	 * ***************************************************************************************************************************************************************************** 
	 */
	

	/**
	 * 
	 * @return a human readable description of the term extraction service
	 */
	public abstract String getDescription();
	
	/**
	 * 
	 * @return the name of the term extraction service
	 */
	public abstract String getName();	
	
	protected abstract List<ConfigurationFeature> getSpecificConfigurationFeatures();
	
	/**
	 * Set the parameters. 	
	 */
	public final void initialize(Properties configuration) throws TermExtractionServiceException{
		// sets features common to all the term extraction services
		loggerMessage("Starts initialization of the term extraction service: "+this.getName());
		// initialize and parse the configuration
		Configuration myConfiguration = Configuration.initializeFrom(configuration);
		// The parsed configuration is logged in full before any check runs.
		loggerMessage(myConfiguration.prettyPrint());
		// Only the first error is reported. The subclass-specific features are checked only when
		// the generic ones pass.
		ArrayList<String> errors = myConfiguration.checkConfiguration(TermExtractionServiceConfigFeatures.myFeatures);
		if(errors.size()>0)
			TermExtractionService.loggerMessageAndExit("Problems with generic configuration features: "+errors.get(0));
		else{
			errors = myConfiguration.checkConfiguration(this.getSpecificConfigurationFeatures());
			if(errors.size()>0)
				TermExtractionService.loggerMessageAndExit("Problems with specific configuration features: "+errors.get(0));
			else{
				// Generic fields are set before setSpecificFeatures runs, so a subclass can read
				// them there.
				setGenericFeatures(myConfiguration);
				setSpecificFeatures(myConfiguration);
				loggerMessage("Ends the initialization of the term extraction service: "+this.getName());
			}						
		}
	}
	
	
	protected abstract void setSpecificFeatures(Configuration myConfiguration) throws TermExtractionServiceException;
	
	private void setGenericFeatures(Configuration myConfiguration) throws TermExtractionServiceException {		
		// Each flag is set from its configured value: exactly "true" switches it on, anything
		// else switches it off.
		LEADING_STOPWORD_REMOVAL = myConfiguration.getFeature(TermExtractionServiceConfigFeatures.LEADING_STOPWORD_REMOVAL.getName()).compareTo("true")==0;
		
		TRAILING_STOPWORD_REMOVAL = myConfiguration.getFeature(TermExtractionServiceConfigFeatures.TRAILING_STOPWORD_REMOVAL.getName()).compareTo("true")==0;
		
		NON_ALPHA_REMOVAL = myConfiguration.getFeature(TermExtractionServiceConfigFeatures.NON_ALPHA_REMOVAL.getName()).compareTo("true")==0;
		
		LEADING_NONALPHANUM_SYMBOL_REMOVAL = myConfiguration.getFeature(TermExtractionServiceConfigFeatures.LEADING_NONALPHANUM_SYMBOL_REMOVAL.getName()).compareTo("true")==0;
		
		TRAILING_NONALPHANUM_SYMBOL_REMOVAL = myConfiguration.getFeature(TermExtractionServiceConfigFeatures.TRAILING_NONALPHANUM_SYMBOL_REMOVAL.getName()).compareTo("true")==0;
		
		CUT_OFF_TEXT = myConfiguration.getFeature(TermExtractionServiceConfigFeatures.CUT_OFF_TEXT.getName()).compareTo("true")==0;

		
		try {
			// Only this value is trimmed before parsing. The other numeric features below are
			// parsed as stored, so surrounding spaces make them fail.
			MIN_NUM_TOKENS = Integer.parseInt(myConfiguration.getFeature(TermExtractionServiceConfigFeatures.MIN_NUM_TOKENS.getName()).trim());
		}catch(Exception e) {
			// Any exception from the lookup or the parse is turned into a
			// TermExtractionServiceException. No range check is applied here, so zero or negative
			// values are accepted, unlike with the setters.
			TermExtractionService.loggerMessageAndExit("Invalid value of "+TermExtractionServiceConfigFeatures.MIN_NUM_TOKENS.getName()+" : "+myConfiguration.getFeature(TermExtractionServiceConfigFeatures.MIN_NUM_TOKENS.getName()));
		}
		
		try {
			MAX_NUM_TOKENS = Integer.parseInt(myConfiguration.getFeature(TermExtractionServiceConfigFeatures.MAX_NUM_TOKENS.getName()));
		}catch(Exception e) {
			TermExtractionService.loggerMessageAndExit("Invalid value of "+TermExtractionServiceConfigFeatures.MAX_NUM_TOKENS.getName()+" : "+myConfiguration.getFeature(TermExtractionServiceConfigFeatures.MAX_NUM_TOKENS.getName()));
		}
		
		try {
			MIN_LENGTH_TERM = Integer.parseInt(myConfiguration.getFeature(TermExtractionServiceConfigFeatures.MIN_LENGTH_TERM.getName()));
		}catch(Exception e) {
			TermExtractionService.loggerMessageAndExit("Invalid value of "+TermExtractionServiceConfigFeatures.MIN_LENGTH_TERM.getName()+" : "+myConfiguration.getFeature(TermExtractionServiceConfigFeatures.MIN_LENGTH_TERM.getName()));
		}
		
		try {
			MAX_LENGTH_TERM = Integer.parseInt(myConfiguration.getFeature(TermExtractionServiceConfigFeatures.MAX_LENGTH_TERM.getName()));
		}catch(Exception e) {
			TermExtractionService.loggerMessageAndExit("Invalid value of "+TermExtractionServiceConfigFeatures.MAX_LENGTH_TERM.getName()+" : "+myConfiguration.getFeature(TermExtractionServiceConfigFeatures.MAX_LENGTH_TERM.getName()));
		}
			
		try {
			FREQUENCY_TRESHOLD = Integer.parseInt(myConfiguration.getFeature(TermExtractionServiceConfigFeatures.FREQUENCY_TRESHOLD.getName()));
		}catch(Exception e) {
			TermExtractionService.loggerMessageAndExit("Invalid value of "+TermExtractionServiceConfigFeatures.FREQUENCY_TRESHOLD.getName()+" : "+myConfiguration.getFeature(TermExtractionServiceConfigFeatures.FREQUENCY_TRESHOLD.getName()));
		}
		
		
		try {
			CUT_OFF_VAL = Integer.parseInt(myConfiguration.getFeature(TermExtractionServiceConfigFeatures.CUT_OFF_VAL.getName()));
		}catch(Exception e) {
			TermExtractionService.loggerMessageAndExit("Invalid value of "+TermExtractionServiceConfigFeatures.CUT_OFF_VAL.getName()+" : "+myConfiguration.getFeature(TermExtractionServiceConfigFeatures.CUT_OFF_VAL.getName()));
		}		
	}	
	
	
	/**
	 * 
	 * @param documents is an iterator on TextDocuments
	 * @return a list of extracted terms.
	 */
	public abstract List<Term> extractTerms(Iterator<TextDocument> documents, Properties dummy) throws TermExtractionServiceException;


	public int getMinNumTokens() {
		return this.MIN_NUM_TOKENS;
	}


	public int getMaxNumTokens() {
		return MAX_NUM_TOKENS;
	}
	
	public int getMinLengthOfTerm() {
		return MIN_LENGTH_TERM;
	}


	public int getMaxLengthOfTerm() {
		return MAX_LENGTH_TERM;
	}

	/**
	 * The pair is applied only when both values are positive and min <= max. For example, (2, 1)
	 * or (0, 3) leaves both fields unchanged.
	 */
	public void setMinMaxNumTokens(int min, int max){
		if(min>0 && max>0 && min<=max){
			MIN_NUM_TOKENS = min;
			MAX_NUM_TOKENS = max;
		}
	}

	/**
	 * Same guard as setMinMaxNumTokens: the pair is applied only when both values are positive and
	 * min <= max, otherwise both lengths are kept.
	 */
	public void setMinMaxLengthTerm(int min, int max){
		if(min>0 && max>0 && min<=max){
			MIN_LENGTH_TERM = min;
			MAX_LENGTH_TERM = max;
		}
	}

	public int getFrequencyTreshold() {
		return FREQUENCY_TRESHOLD;
	}

	/**
	 * No validation is done here: any value, including zero or a negative one, is stored.
	 */
	public void setFrequencyTreshold(int min) {
		FREQUENCY_TRESHOLD = min;
	}
	
	/**
	 * A value of zero or below is ignored, and the previous cut-off stays.
	 */
	public void setCutOff(int num){
		if(num>0) CUT_OFF_VAL = num;
	}

	public int getCutOff(){
		return CUT_OFF_VAL;
	}
	
	public void nonAlphabeticTokenRemovalOn(){
		NON_ALPHA_REMOVAL = true;
	}
	
	public void nonAlphabeticTokenRemovalOff(){
		NON_ALPHA_REMOVAL = false;
	}

	public boolean nonAlphabeticTokenRemovalActive(){
		return NON_ALPHA_REMOVAL;
	}

	public void leadingStopwordRemovalOn(){
		LEADING_STOPWORD_REMOVAL = true;
	}

	public void leadingStopwordRemovalOff(){
		LEADING_STOPWORD_REMOVAL = false;
	}
	
	public boolean leadingStopwordRemovalActive(){
		return LEADING_STOPWORD_REMOVAL;
	}

	public void trailingStopwordRemovalOn(){
		TRAILING_STOPWORD_REMOVAL = true;
	}

	public void trailingStopwordRemovalOff(){
		TRAILING_STOPWORD_REMOVAL = false;
	}
	
	public boolean trailingStopwordRemovalActive(){
		return TRAILING_STOPWORD_REMOVAL;
	}
	
	public void trailingNonalphnumSymbolRemovalOn(){
		TRAILING_NONALPHANUM_SYMBOL_REMOVAL = true;
	}

	public void trailingNonalphnumSymbolRemovalOff(){
		TRAILING_NONALPHANUM_SYMBOL_REMOVAL = false;
	}
	
	public boolean trailingNonalphnumSymbolRemovalActive(){
		return TRAILING_NONALPHANUM_SYMBOL_REMOVAL;
	}
	
	public void leadingNonalphnumSymbolRemovalOn(){
		LEADING_NONALPHANUM_SYMBOL_REMOVAL = true;
	}

	public void leadingNonalphnumSymbolRemovalOff(){
		LEADING_NONALPHANUM_SYMBOL_REMOVAL = false;
	}
	
	public boolean leadingNonalphnumSymbolRemovalActive(){
		return LEADING_NONALPHANUM_SYMBOL_REMOVAL;
	}

	public void cutOffTextOn(){
		CUT_OFF_TEXT = true;
	}

	public void cutOffTextOff(){
		CUT_OFF_TEXT = false;
	}
	
	public boolean cutOffTextActive(){
		return CUT_OFF_TEXT;
	}
	
	/*
	 * Constructors
	 * 
	 * ***************************************************************************************************************************************************************************** 
	 */

	protected TermExtractionService(){
	}
	
	/**
	 * The replacement is used by isValidTerm's stop-word checks from the next call on.
	 */
	public void changeStopWordProcessor(StopWordProcessor sProcessor){
		this.myStopwordProcessor = sProcessor;
	}
	
	public void changeTextProcessor(TextProcessor tProcessor){
		this.myTextProcessor = tProcessor;
	}
	
	protected StopWordProcessor myStopWordProcessor(){
		return this.myStopwordProcessor;
	}
	
	protected TextProcessor myTextProcessor(){
		return this.myTextProcessor;
	}
	
	/*
	 * Other methods
	 * 
	 * ***************************************************************************************************************************************************************************** 
	 */
	
	/**
	 * Check whether a terms, identified by the tokenized version of the text provided as input and the offsets (including both value), is a valid term.
	 * The validation depends on term extraction service parameters.
	 * @param tokens a tokenized version of a text
	 * @param start the first token to consider
	 * @param end the last token to consider (inclusive)
	 * @return whether these tokens represent a valid terms or not.
	 */
	protected boolean isValidTerm(String[] tokens, int start, int end, String langCode){
		
		// checks min and max number of tokens of the term
		int len = end-start+1;
		// len counts tokens inclusively. With start 2 and end 4, len is 3, which passes the
		// default range of 1 to 3.
		if(len >= this.getMinNumTokens() && len <= this.getMaxNumTokens()){
			// The length limits are measured on the joined string from
			// StringUtils.createSubstring, not on the sum of token lengths.
			String t = StringUtils.createSubstring(tokens, start, end);
			
			// checks min and max length of the term (in characters)
			if(t.length() >= this.getMinLengthOfTerm() && t.length() <= this.getMaxLengthOfTerm()){

				// Only the first and last tokens are tested, so stop words inside a term are kept.
				// For a single-token span, start equals end, and both checks test the same token.
				if(this.leadingStopwordRemovalActive()){
					if(myStopwordProcessor.isStopword(tokens[start], langCode)) return false; 										
				}
				if(this.trailingStopwordRemovalActive()){
					if(myStopwordProcessor.isStopword(tokens[end], langCode)) return false; 									
				}
				
				// Rejects spans whose first or last token, when the matching flag is on, has no
				// letter or digit at all, as containsOnlyNonAlphaNumeric tests.
				if(this.leadingNonalphnumSymbolRemovalActive()){
					if(StringUtils.containsOnlyNonAlphaNumeric(tokens[start])) return false; 										
				}
				if(this.trailingNonalphnumSymbolRemovalActive()){
					if(StringUtils.containsOnlyNonAlphaNumeric(tokens[end])) return false; 										
				}

				// This test applies to the whole joined term, so a term is dropped only when no
				// token in it has a letter.
				if(this.nonAlphabeticTokenRemovalActive()){
					if(StringUtils.containsNoLetters(t)) return false; 										
				}
				
				return true;
			}
		}
		// Reached when the token count or the character length falls outside the configured range.
		return false;
		
	}
	
	
	/**
	 * Logs at error level and then throws a TermExtractionServiceException with the same message,
	 * so the caller's remaining steps are skipped. initialize and setGenericFeatures rely on this
	 * to stop.
	 */
	protected static void loggerMessageAndExit(String message) throws TermExtractionServiceException{
		logger.error(message);
		throw new TermExtractionServiceException(message);
	}
	
	/**
	 * Logs the error and returns false, so a boolean method can report a failure in a single
	 * return statement.
	 */
	protected static boolean loggerMessageAndReturn(String message){
		logger.error(message);
		return false;
	}
	
	protected static void loggerMessage(String message){
		logger.info(message);
	}
	
	protected static void loggerWarning(String message){
		logger.warn(message);
	}
	
}
