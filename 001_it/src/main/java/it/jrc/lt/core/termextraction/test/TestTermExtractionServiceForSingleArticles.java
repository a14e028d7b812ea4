/*
 * Command-line driver that runs a named term extraction service on each document of a folder
 * separately and writes one line per document: its metadata ID followed by up to ten of its
 * extracted terms. Each document is wrapped in a one-element list so the service sees it alone,
 * and the resulting lines build up in memory and are written in UTF-8 only at the end. Arguments
 * are read in order: service name, config file, documents folder, output file.
 */
package it.jrc.lt.core.termextraction.test;

import it.jrc.lt.core.document.BasicDocumentInterpreter;
import it.jrc.lt.core.document.FileSystemDocumentLoader;
import it.jrc.lt.core.document.TextDocument;
import it.jrc.lt.core.termextraction.Term;
import it.jrc.lt.core.termextraction.TermExtractionService;
import it.jrc.lt.core.termextraction.TermExtractionServiceFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import selritor.util.arraylist.StringArrayList;
import selritor.util.functions.Files;
import selritor.util.functions.PropertiesFunctions;

public class TestTermExtractionServiceForSingleArticles {

	public static void main(String[] args) throws Exception {
		
		String extractionServiceName = args[0];
		
		String configFile = args[1];
			
		String pathToDocumentsFolder = args[2];
		
		String pathToTheOutputFile = args[3];
		
		
		List <Term> terms = new ArrayList<Term>();
		
		StringArrayList termOutput = new StringArrayList();
		
		int count = 0;
		
		try {
			
			/* 
			 * bulding extraction service
			 */
		
			Properties serviceProperties = PropertiesFunctions.readProperties(configFile,"UTF-8");
			
			TermExtractionService tes = TermExtractionServiceFactory.getService(extractionServiceName,serviceProperties);
			
			FileSystemDocumentLoader fsDocLoader = new FileSystemDocumentLoader(BasicDocumentInterpreter.getInstance());
						
			Properties parameters = new Properties();
			
			Iterator <TextDocument> dIter = fsDocLoader.getDocumentIterator(pathToDocumentsFolder);
						
			ArrayList <TextDocument> currentDocs = new ArrayList <TextDocument> ();
			
			while (dIter.hasNext()) {
				
				// Progress is printed before each document whose count is a multiple of 1000,
				// starting with 0 before the first one.
				if (count % 1000 == 0) {
					
					System.out.println("Processed: " + count);
					
				}
				
				currentDocs.clear();
				
				TextDocument t = (TextDocument) dIter.next();
				
				// The loader gives null for a file it could not read or interpret: skip it.
				if (t == null) continue;
				
				currentDocs.add(t);
				
				terms.clear();
				
				// The returned list replaces terms, so the clear above acts only on the list from
				// the previous document.
				terms = tes.extractTerms(currentDocs.iterator(),parameters);
								
				StringBuffer outTerms = new StringBuffer();
				
				outTerms.append(t.getMetadata().getID());
				
				outTerms.append(" ");
				
				// Takes at most the first ten terms in the order the service returned them; with
				// three terms the line is the ID and those three, each followed by a space.
				for (int i=0;i < 10;i++) {
					
					if (i < terms.size()) {
						
						outTerms.append(terms.get(i));
						
						outTerms.append(" ");
						
					}
					else break;
					
				}
				
				termOutput.add(outTerms.toString());
				
				count = count + 1;
								
			}
						
		} catch (Exception e) {
			
			System.out.println("Error while extracting terms: " + e.getMessage());
			
		}
		
		
		// Runs even after an exception, so the file holds the lines of every document finished
		// before the failure.
		Files.StringArrayListToFile(pathToTheOutputFile, termOutput, "UTF-8");
		
		
	} // main
	
}
