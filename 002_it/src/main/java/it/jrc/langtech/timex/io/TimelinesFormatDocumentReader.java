/*
 * Reads one document from a line-based UTF-8 file: an id, a language, a dd-MM-yyyy date, a URL,
 * entity matches and a title, one per line, then the rest of the file as body text. The document
 * is returned in a one-document cluster. The reader is closed and set to null after the first
 * call, so later calls return null.
 */
package it.jrc.langtech.timex.io;

import it.jrc.langtech.DocumentCluster;
import it.jrc.langtech.DocumentClusterReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimelinesFormatDocumentReader extends DocumentClusterReader {

	BufferedReader myReader;
	
	/**
	 * One date format, shared by all instances, for the third header line.
	 */
	static SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
	
	public TimelinesFormatDocumentReader( File fn) throws FileNotFoundException, UnsupportedEncodingException  {
		myReader = new BufferedReader( new InputStreamReader(new FileInputStream(fn), "UTF-8") );
	}
	
	@Override
	public DocumentCluster readNextCluster() throws Exception {
		if (myReader == null)
			return null;
		
		DocumentCluster dc = new DocumentCluster(1);
		String inputID = ""; //line 1 - instance

				
		String inputLanguage = ""; // line 2 - language 
	
		// If the file is empty, the current time stays as the creation date.
		Date inputCreationDate = new Date(System.currentTimeMillis()); // line 3 - date
		
		String inputUrl = ""; // line 4 - url
		
		String inputEntityMatches = ""; // line 5 - entity matches
	
		String inputTitle = "";  //line 6 - title
	
		StringBuffer inputText = new StringBuffer(); // remaining lines - text
		
		try {
			
			String line = myReader.readLine();
			if (line != null) {				
			
				inputID = line;
				
				inputLanguage = myReader.readLine();
				
				line = myReader.readLine();
				
				// A date that does not match dd-MM-yyyy throws ParseException, which is not an
				// IOException and so propagates out of readNextCluster.
				if ( df.parse(line) != null)
					inputCreationDate = df.parse(line);
				
				inputUrl = myReader.readLine();
				
				inputEntityMatches = myReader.readLine();
				
				inputTitle = myReader.readLine();
	
	
				
				// The body is read in 1024-character chunks to the end of the stream, so its line
				// breaks are kept.
				char buf[] = new char[1024];
				int numRead=0;
				while((numRead=myReader.read(buf)) != -1){
					String readData = String.valueOf(buf, 0, numRead);
					inputText.append(readData);
				}
			}
			
			myReader.close();
			
		}
		catch (IOException exc) {
			// On an I/O error the method returns null without closing or clearing the reader.
			System.err.println("Failed to interpret the document due to incorrect format.");
			return null;
		}
		// An empty file still yields a document with empty id, title and text.
		PlainTextDocument d = new PlainTextDocument(inputID, inputCreationDate, inputTitle,inputText.toString(), df);
		dc.addDoc(d);

		// Clearing the reader makes the next call return null, ending the cluster sequence.
		myReader = null;
		
		return dc;
	}
}
