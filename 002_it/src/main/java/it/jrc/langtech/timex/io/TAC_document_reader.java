package it.jrc.langtech.timex.io;

import it.jrc.langtech.AbstractDocument;
import it.jrc.langtech.BasicDocument;
import it.jrc.langtech.DocumentCluster;
import it.jrc.langtech.DocumentClusterReader;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a UTF-8 file with one document per line; each call returns a one-document cluster.
 */
public class TAC_document_reader extends DocumentClusterReader {
	
	BufferedReader myReader;
	Pattern p;

	public TAC_document_reader(String fn) throws FileNotFoundException, UnsupportedEncodingException {
		myReader = new BufferedReader( new InputStreamReader(new FileInputStream(fn), "UTF-8"));
		// Matches the leading digits of a line, which become the document ID.
		p = Pattern.compile("^[0-9]+");
	}
	
	/**
	 * Read next cluster.
	 * Each line is one document; the leading number is its ID and the rest of the line its content.
	 * @return a cluster holding the document of the next line, or null at the end of the input
	 * @throws Exception 
	 */
	@Override
	public DocumentCluster readNextCluster() throws Exception {
		DocumentCluster dc = new DocumentCluster(1);
		
		try {
			String line = myReader.readLine();

			if (line != null) {
				Matcher m = p.matcher(line);
				if (!m.find()) {
					return readNextCluster();
				}
				
				String sa = m.group().trim();

				// Every document gets this same fixed date, never one read from the line.
				SimpleDateFormat df = new SimpleDateFormat("dd/MM/yy");

				AbstractDocument d = new BasicDocument(sa,
						df.parse("04/07/07"), "", line.substring(m.end()).trim());
				dc.addDoc(d);
			}
			else {
				dc = null;
			}			
			
			return dc;
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		} catch (ParseException ex) {
			// Rewrapped as a plain Exception; only the message is kept.
			throw new Exception(ex.getMessage());
		}
		
	}

}
