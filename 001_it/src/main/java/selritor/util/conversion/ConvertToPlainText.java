/*
 * Downloads a list of web pages and turns each one into a plain-text record. main reads
 * tab-separated language and URL lines, then wipes and recreates the html and converted subfolders
 * of the output directory. For each URL it fetches the page and extracts the title and text with
 * the HTMLDocumentBuilder and TextFilter parser, falling back to Tika's HTML parser if that
 * throws. When the text is non-empty, it saves the raw page, pulls a date from its meta tags and
 * writes the TextDocument record. One counter numbers the saved files and advances only on
 * success.
 */
package selritor.util.conversion;

import it.jrc.htmlparser.HTMLDocument;
import it.jrc.htmlparser.HTMLDocumentBuilder;
import it.jrc.htmlparser.TextFilter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.StringTokenizer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.HttpClients;
import org.apache.tika.exception.TikaException;
import org.apache.tika.language.LanguageIdentifier;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.html.HtmlParser;
import org.apache.tika.sax.BodyContentHandler;
import org.xml.sax.SAXException;

import selritor.util.functions.Files;

public class ConvertToPlainText {

	/**
	 * Subfolder names are appended to the output directory path with a backslash separator, and
	 * main builds its file names the same way.
	 */
	private static String HTML_DIR 			 = "\\html"; 
	private static String CONVERTED_DIR  = "\\converted";
	
	
	/**
	 * Decodes the body with the charset from the response Content-Type, or UTF-8 when none is
	 * given; each line is rejoined with the platform line separator, so the original line endings
	 * are not kept.
	 */
	private static StringBuffer readWebPageUsingHTTPClient(String myURL) throws Exception { 
		HttpClient client = HttpClients.createDefault();
		HttpGet request = new HttpGet(myURL);
		HttpResponse response = client.execute(request);
		HttpEntity entity = response.getEntity();
		ContentType contentType  = ContentType.getOrDefault(entity);
	  Charset charset = contentType.getCharset();
	  if (charset == null)
	  	charset = Charset.forName("UTF-8");
	  BufferedReader rd = new BufferedReader(new InputStreamReader(entity.getContent(), charset));
		String line;
		StringBuffer content = new StringBuffer();
    while ((line = rd.readLine()) != null) {
    	content.append(line);
    	content.append(System.lineSeparator());
    }
    rd.close();
		return content;
	}
	
	
	/**
	 * Re-parses the saved HTML file with Tika only for its metadata; the first non-null of
	 * DC.date, article:published_time, pubdate, article:modified_time and og.updated_time becomes
	 * the document date, and if none is found the date is left unchanged.
	 */
	private static void getMetadata(String fileName, TextDocument tDoc) throws IOException, SAXException, TikaException {
		BodyContentHandler handler = new BodyContentHandler();
		Metadata metadata = new Metadata();
		FileInputStream inputstream = new FileInputStream(new File(fileName));
		ParseContext pcontext = new ParseContext();
		HtmlParser htmlparser = new HtmlParser();
		htmlparser.parse(inputstream, handler, metadata, pcontext);
		String date = null;
		// Search attributes for date in this order:
		if (date == null) {
			date = metadata.get("DC.date");
		}
		if (date == null) {
			date = metadata.get("article:published_time");
		}
		if (date == null) {
			date = metadata.get("pubdate");
		}
		if (date == null) {
			date = metadata.get("article:modified_time");
		}
		if (date == null) {
			date = metadata.get("og.updated_time");
		}
		if (date != null) {
      tDoc.setDate(date);    // We have some sort of a date in the data
		}
	}

	/**
	 * Sets the title even when text extraction fails; returns true only when the filter parsed and
	 * produced text, which is then stored in tDoc.
	 */
	private static boolean extractText(String inputFileName, TextDocument tDoc) throws Exception {
		HTMLDocumentBuilder docBuilder = new HTMLDocumentBuilder();
		InputStream in = new FileInputStream(new File(inputFileName));
		HTMLDocument theDoc = docBuilder.parse(in, "UTF-8");
    tDoc.setTitle(theDoc.getTitle());
		TextFilter textFilter = new TextFilter();
    boolean parsingSuccess = false;
    parsingSuccess = textFilter.parse(theDoc, null);
    String text = null; 
    if (parsingSuccess) {
        text = textFilter.getPlainText();
    }
    if (text != null) tDoc.setText(text); 
    if (text != null) return true;
    return false;
	}
	

	private static boolean extractText(StringBuffer webpageContent, TextDocument tDoc) throws Exception {
		HTMLDocumentBuilder docBuilder = new HTMLDocumentBuilder();
		// The limit is set through a static call, so it applies to the builder class as a whole
		// and not just to this parse.
		HTMLDocumentBuilder.setMaxHTMLDocLen(500000);
		// The buffer is encoded to UTF-8 and parsed as UTF-8, so the charset used while
		// downloading does not matter here.
		InputStream in = new ByteArrayInputStream(webpageContent.toString().getBytes("UTF-8"));
		HTMLDocument theDoc = docBuilder.parse(in, "UTF-8");
		tDoc.setTitle(theDoc.getTitle()); // Set the title attribute!
		TextFilter textFilter = new TextFilter();
		boolean parsingSuccess = false;
	  parsingSuccess = textFilter.parse(theDoc, null);
	  String text = null; 
	  if (parsingSuccess) {
	    text = textFilter.getPlainText();
	  }
	  if (text != null) tDoc.setText(text); 
	  if (text != null) return true;
	  return false;
	}
	
	

	/**
	 * Stores only Tika's body text and sets no title, so a page handled here keeps whatever title
	 * the first parser set before it threw, if any.
	 */
	private static boolean extractTextUsingTika(StringBuffer webpageContent, TextDocument tDoc) throws Exception {
		BodyContentHandler handler = new BodyContentHandler();
		Metadata metadata = new Metadata();
		InputStream in = new ByteArrayInputStream(webpageContent.toString().getBytes("UTF-8"));
		ParseContext pcontext = new ParseContext();
		HtmlParser htmlparser = new HtmlParser();
		htmlparser.parse(in, handler, metadata, pcontext);
		String text = handler.toString();
      if (text != null) tDoc.setText(text); 
      if (text != null) return true;
      return false;
	}
	
	
	/**
	 * Ends the program with exit status 0, including on errors.
	 */
	private static void exitWithMessage(String message) { 
		System.out.println(message);
		System.exit(0);
	}

	private static void message(String message) { 
		System.out.println(message);
	}
	
	
	/**
	 * Deletes only direct children and stops at the first one that cannot be removed, such as a
	 * non-empty subfolder, returning false; a path that is not a directory also gives false.
	 */
	private static boolean deleteFiles(File directory) { 
		// delete all files in the directory
		if (!directory.isDirectory()) {
			return false;
		}
		for (File f : directory.listFiles()) {
			message("Delete: "+f.getAbsolutePath());
			if(!f.delete()) {
				return false;
			}
		}
		return true;
	}
	
	
	private static boolean deleteDirectory(File directory) { 
		// delete all files and the directory itself
		if (directory.isDirectory()) {
			if (!deleteFiles(directory)) {
				return false;
			}
			if(!directory.delete()) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}	
	
	
	/**
	 * Returns the language code Tika guesses from the text, or an empty string when it gives none.
	 */
	private static String getLanguage(String text) { 
    LanguageIdentifier identifier = new LanguageIdentifier(text);
    String lang = identifier.getLanguage();
    if (lang != null) {
    	return lang;
    } else {
    	return "";
    }
  }
	
	
	////////////////////////////////////////////////////////////////////////////
	//
	//
	//   M A I N
	//
	//
	////////////////////////////////////////////////////////////////////////////

	public static void main(String[] args) {

		 String linkFile            = args[0];
		 String outputDirectory     = args[1];
		 int fileCounter            = 1;
		 int urlCounter             = 0;

		 String[] myUrls = null;
		 try {
				 // Each line is expected to hold a language and a URL separated by a tab.
				 myUrls = Files.FileToStringArray(linkFile, '%', "UTF-8");
		 } catch (Exception e) {
				 exitWithMessage("Could not read the file with the links: "+linkFile);
		 }
		 File outputDir = new File(outputDirectory);
		 if (!outputDir.isDirectory()) {
				 exitWithMessage(outputDirectory+" is not a directory.");
		 }
		 
		 File htmlDir      = new File(outputDirectory + HTML_DIR);
		 File convertedDir = new File(outputDirectory + CONVERTED_DIR);
		
		 // Output from earlier runs is removed first, so the folder starts empty and file numbers
		 // restart at 1.
		 if (htmlDir.exists()) {
				 message("Deleting directory: "+htmlDir.getAbsolutePath());
				 if (!deleteDirectory(htmlDir)) {
						 exitWithMessage("The directory already exists, but could not be deleted: "+htmlDir.getAbsolutePath());
				 }
		 }
		 if (htmlDir.mkdir()) {
				 message("Directory created: "+htmlDir.getAbsolutePath());
		 } else {
				 exitWithMessage("Failed to create directory: "+htmlDir.getAbsolutePath());
		 }
		 
		 if (convertedDir.exists()) {
				 message("Deleting directory: "+convertedDir.getAbsolutePath());
				 if (!deleteDirectory(convertedDir)) {
						 exitWithMessage("The directory already exists, but could not be deleted: "+convertedDir.getAbsolutePath());
				 }
		 }
		 if (convertedDir.mkdir()) {
				 message("Directory created: "+convertedDir.getAbsolutePath());
		 } else {
				 exitWithMessage("Failed to create directory: "+convertedDir.getAbsolutePath());
		 }
	
		 if (myUrls != null) {
		     for (String urlCand : myUrls) {
				 // A line with fewer than two tab-separated tokens makes nextToken throw outside
				 // the try below, which ends the program.
				 StringTokenizer st = new StringTokenizer(urlCand, "\t");
				 String language = st.nextToken();
				 String url = st.nextToken();
				 try {
						 message("Convert content from: "+url);
						 if (url != null) {
								TextDocument tDocument = new TextDocument();
								tDocument.setID(fileCounter);
								tDocument.setUrl(url);
								tDocument.setLanguage(language);
								//
								StringBuffer webpageContent = new StringBuffer();
								webpageContent = readWebPageUsingHTTPClient(url);
								
								String outputFileName          = outputDirectory + HTML_DIR + "\\file_"  + Integer.toString(fileCounter);
								String htmlOutputFile          = outputFileName + ".html";
								String outputFileNameConverted = outputDirectory + CONVERTED_DIR + "\\file_"  + Integer.toString(fileCounter) + "_" + language;
								String convertedOutputFile     = outputFileNameConverted + ".txt";
				
								try {
										// Send the parser the StringBuffer holding the HTML Web Page.
										// It returns true or false, as for information whether it is successful or not.
										extractText(webpageContent, tDocument);
								}
								// In case of an exception occurring, we will try to use Tika: 
								catch (Exception e) {
										message("UNABLE to extract TEXT from the web page: "+ url);
										message("Trying now with TIKA");
										// If Tika also throws, the outer catch reports the URL and
										// the page is skipped.
										extractTextUsingTika(webpageContent, tDocument);
								}
							
								if (tDocument.getText() != null) {
										if (tDocument.getText().length() > 0) {
												message("Write to file : "+htmlOutputFile);
												// The HTML is written before getMetadata because the
												// date is read back from this saved file.
												Files.StringBufferToFile(htmlOutputFile, webpageContent, "UTF-8");
												getMetadata(htmlOutputFile, tDocument);
												Files.StringBufferToFile(convertedOutputFile, tDocument.convertToString(), "UTF-8");
												// Only saved pages advance the counter, so with 5
												// URLs of which 2 fail, the files are numbered 1 to
												// 3 and the summary reports 3 downloaded.
												fileCounter++;
										}
										else { 
												message("Unable to extract text from: "+url);
										}
								}
								else { 
										message("Unable to extract text from: "+url);
								}
						 } else {
								message("Not an url: "+url); 
						 }
				 } catch (Exception e) {
						 System.out.println("MESSAGE: "+e.getMessage());
						 System.out.println("TRACE: "+Arrays.toString(e.getStackTrace()));
						 message("ERROR: Could not download the page for URL: "+url);
				 }
				 // Counts every line tried, whether it succeeded, was skipped or threw.
				 urlCounter++;
			}
		 }
		 message("Processed: "+urlCounter+" urls");
		 message("Downloaded: "+(fileCounter-1)+" web pages");
	}
}
