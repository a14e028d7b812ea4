/*
 * Command-line driver that builds a term extraction service from a name and a UTF-8 properties
 * file, runs it once over all documents the loader finds in a folder, and writes the resulting
 * terms to an output file. Arguments are read in order: service name, config file, documents
 * folder, output file.
 */
package it.jrc.lt.core.termextraction.test;

import it.jrc.lt.core.document.BasicDocumentInterpreter;
import it.jrc.lt.core.document.FileSystemDocumentLoader;
import it.jrc.lt.core.termextraction.Term;
import it.jrc.lt.core.termextraction.TermExtractionService;
import it.jrc.lt.core.termextraction.TermExtractionServiceFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import selritor.util.functions.PropertiesFunctions;

public class TestTermExtractionService {

	public TestTermExtractionService() {}
	
	
	public static void main(String[] args) throws Exception {
		
		String extractionServiceName = args[0];
		
		String configFile = args[1];
			
		String pathToDocumentsFolder = args[2];
		
		String pathToTheOutputFile = args[3];
		
		
		List <Term> terms = new ArrayList<Term>();
		
		try {
			
			/* 
			 * bulding extraction service
			 */
		
			Properties serviceProperties = PropertiesFunctions.readProperties(configFile,"UTF-8");
			
			TermExtractionService tes = TermExtractionServiceFactory.getService(extractionServiceName,serviceProperties);
			
			FileSystemDocumentLoader fsDocLoader = new FileSystemDocumentLoader(BasicDocumentInterpreter.getInstance());
						
			Properties parameters = new Properties();
			
			// An empty parameter set is passed; any failure while building the service or
			// extracting is caught and printed, leaving terms as the empty list.
			terms = tes.extractTerms(fsDocLoader.getDocumentIterator(pathToDocumentsFolder),parameters);
			
			
		} catch (Exception e) {
			System.out.println("Error while extracting terms: " + e.getMessage());
		}
		
		System.out.println(terms.size() + " terms were extracted from the input document (collection)");
		
		// The output file is written only when at least one term was found, so an empty or failed
		// run never creates it.
		if (terms.size() > 0) {
			
			Term.ListToFile(pathToTheOutputFile, terms, "UTF-8");
			
			}
		
	} // main
	
}
