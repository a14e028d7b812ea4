package it.jrc.lt.core.document;

import it.jrc.lt.core.language.ISO639_Language;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Reads a six-line header followed by the body text. The instance holds no state, so one shared
 * instance serves all callers.
 */
public class BasicDocumentInterpreter implements DocumentInterpreter{
	
	private static BasicDocumentInterpreter instance = new BasicDocumentInterpreter();
	private BasicDocumentInterpreter(){};
	
	public static BasicDocumentInterpreter getInstance(){
		return instance;
	}
	

	@Override
	public TextDocument interpretDocument(String document) 
			throws DocumentProcessingException {
		
		/*
		 * File should be structured as follows:
		 * line #1     - containing Document Id (integer)
		 * line #2     - containing Language of the Document (in ISO 639 format)
		 * line #3     - containing Creation Date, in the $DD/$MM/$YYYY format  
		 * line #4     - containing url link
		 * line #5     - containing other (key, value) pairs
		 * line #6     - containing Document Title
		 * line 7... end of text - containing Document content
		 */
		StringBuffer inputText = new StringBuffer();
		String inputID;
		String inputLanguage;
		String inputCreationDate;
		String inputUrl;
		String inputOtherMetadata;
		String inputTitle;
		try (BufferedReader reader = 
				new BufferedReader(new StringReader(document))) {
			// At least five lines are needed. With fewer, line 5 is null and the tokenizer below
			// throws NullPointerException, not DocumentProcessingException.
			inputID					= reader.readLine();
			inputLanguage 			= reader.readLine();
			inputCreationDate 		= reader.readLine();
			inputUrl 				= reader.readLine();
			inputOtherMetadata 		= reader.readLine();
			inputTitle				= reader.readLine();
			// Everything after the title line is copied verbatim, line breaks included.
			int numRead = 0;
	        char[] buf = new char[1024];
	        while( (numRead=reader.read(buf)) != -1) {
	            String readData = String.valueOf(buf, 0, numRead);
	            inputText.append(readData);
	        }
		} catch (IOException exc) {
			throw new DocumentProcessingException("Failed to interpret the document due to incorrect format.");
		}
		// A non-numeric or missing id line throws NumberFormatException. FileSystemDocumentLoader
		// catches any Exception, so such files are logged and skipped.
		Integer myID = Integer.valueOf(inputID);
		ISO639_Language myLanguage = ISO639_Language.getLanguage(inputLanguage);
		// unknown languages default to English
		if (myLanguage == null){
			myLanguage = ISO639_Language.ENGLISH;
		}
		// "05/03/2012" gives day 5, month 3, year 2012. Characters 2 and 5 are skipped whatever
		// they are.
		Date myDate = Date.createDateFromDDMMYYYY(inputCreationDate);
		if (myID == null || myLanguage==null || myDate==null)
			throw new DocumentProcessingException("Language/Date/ID format in metadata description invalid.");
		// A badly formed date comes back as the shared undefined date, not null, so it is rejected
		// here.
		if ( myDate!=null && ! myDate.isDefined()){
			throw new DocumentProcessingException("Date provided in metadata description is invalid. "+inputCreationDate);
		}
		HashMap<String,String> oMetadata = new HashMap<String,String>();
		// Space, tab, colon and pipe all split tokens. "source:web|type news" gives the pairs
		// (source, web) and (type, news). A repeated attribute keeps its last value.
		StringTokenizer sT = new StringTokenizer(inputOtherMetadata," \t:|",false);
		int numTokens= sT.countTokens();
		// metadata must consist of attribute/value pairs
		if (numTokens % 2 != 0)
			throw new DocumentProcessingException("Problem with parsing metadata.");
		String attribute;
		String value;
		while (sT.hasMoreElements()) {
			attribute = sT.nextToken();
			value = sT.nextToken();
			oMetadata.put(attribute, value);
		}
		// An empty map is passed as null, so hasOtherMetaData() is false for it.
		TextDocumentMetadata myMetadata = new TextDocumentMetadata(myID, myLanguage, myDate,
				inputUrl, (oMetadata.isEmpty()?null:oMetadata));
		TextDocument myDocument = new TextDocument(inputTitle,
				inputText.toString(),myMetadata);
		return myDocument;
	}

}
