/*
 * Treats the entire input string as the document body, with an empty title and null metadata, so
 * metaDataExists is false for its results. One shared instance is exposed through getInstance.
 */
package it.jrc.lt.core.document;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public class RawDocumentInterpreter implements DocumentInterpreter{
	
	private static RawDocumentInterpreter instance = new RawDocumentInterpreter();
	private RawDocumentInterpreter(){};
	
	public static RawDocumentInterpreter getInstance(){
		return instance;
	}
	

	@Override
	public TextDocument interpretDocument(String document) 
			throws DocumentProcessingException {
		
		StringBuffer inputText = new StringBuffer();
		try (BufferedReader reader = 
				new BufferedReader(new StringReader(document))) {
			int numRead = 0;
	        char[] buf = new char[1024];
	        // Copies the input in 1024-char chunks. An empty input yields an empty text.
	        while( (numRead=reader.read(buf)) != -1) {
	            String readData = String.valueOf(buf, 0, numRead);
	            inputText.append(readData);
	        }
		} catch (IOException exc) {
			throw new DocumentProcessingException("Failed to interpret the document due to incorrect format.");
		}
		TextDocument myDocument = new TextDocument("",inputText.toString(), null);
		
		return myDocument;
	}

}
