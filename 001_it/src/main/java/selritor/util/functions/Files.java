package selritor.util.functions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import selritor.util.arraylist.StringArrayList;

/**
 * This class consists exclusively of static methods that read and write
 * files, strings, string arrays and collections.
 */

public final class Files {
	/** Logger for this class */
	protected static Logger logger = Logger.getLogger(Files.class);
	
	/** This method logs the message and throws it as an IOException */
	private static void exceptionMessage(String Message) throws IOException {
  	// Logged at info level only; the thrown IOException carries the same message.
  	logger.info(Message);
  	throw new IOException(Message);
	}

	/**
	 * This method will return a list of all files in the directory specified by
	 * directory
	 * 
	 * @param directory
	 *          The directory that will be searched for files that can be read
	 * @param files
	 *          ArrayList of files that will be populated with the files from
	 *          within the specified directory
	 * @return true if the directory could be read, false otherwise
	 */
	public static boolean readFileNamesFromDirectory(String directory, ArrayList<File> files) {
		File dir = new File(directory);
		try {
			// exceptionMessage throws, so both checks end in the catch below, which logs and
			// returns false.
			if (!dir.isDirectory()) {
				exceptionMessage("InputDirectory: " + directory + " is not a directory.");
				return false;
			}
			else if (!dir.canRead()) {
				exceptionMessage("InputDirectory: " + directory + " can not be read.");
				return false;
			}
		}
		catch (Exception e) {
			logger.error("Problems while accessing: " + directory);
			return false;
		}
		// Only readable regular files are appended, as absolute paths; subdirectories are skipped,
		// and entries already in 'files' are kept.
		File[] filesInDirectory = dir.listFiles();
		int numFiles = filesInDirectory.length;
		for (int i = 0; i < numFiles; ++i) {
			if (filesInDirectory[i].isFile() && filesInDirectory[i].canRead()) {
				files.add(new File(filesInDirectory[i].getAbsolutePath()));
			}
		}
		return true;
	}

	/**
	 * This method will return a list of all files in the directory specified by
	 * 'directory' and all of its subdirectories.
	 * 
	 * @param directory
	 *          The directory that will be searched for files that can be read
	 * @param files
	 *          ArrayList of files that will be populated with the files from
	 *          within the specified directory
	 * @return true if the directory could be read, false otherwise
	 */
	public static boolean readAllFileNamesFromDirectory(String directory, ArrayList<File> files) {
		File dir = new File(directory);
		try {
			// exceptionMessage throws, so both checks end in the catch below, which logs and
			// returns false.
			if (!dir.isDirectory()) {
				exceptionMessage("InputDirectory: " + directory + " is not a directory.");
				return false;
			}
			else if (!dir.canRead()) {
				exceptionMessage("InputDirectory: " + directory + " can not be read.");
				return false;
			}
		}
		catch (Exception e) {
			logger.error("Problems while accessing: " + directory);
			return false;
		}
		File[] filesInDirectory = dir.listFiles();
		int numFiles = filesInDirectory.length;
		for (int i = 0; i < numFiles; ++i) {
			if (filesInDirectory[i].isFile() && filesInDirectory[i].canRead()) {
				files.add(new File(filesInDirectory[i].getAbsolutePath()));
			}
			// A nested directory that cannot be read is logged and skipped; its false result does
			// not change this call's true.
			if (filesInDirectory[i].isDirectory()) {
				readAllFileNamesFromDirectory(filesInDirectory[i].getAbsolutePath(), files);
			}
		}
		return true;
	}
	
	/**
	 * This method will open a resource set in some jar file and read it into an
	 * ArrayList of strings.
	 * 
	 * @return the resource contents in an ArrayList or <code>null</code>
	 *         if a problem is encountered.
	 */
	public static ArrayList<String> getStringsFromResource(String from) {
		ArrayList<String> entries = new ArrayList<String>();
		
		try {
		  Thread.currentThread().getContextClassLoader();
		  // The name is resolved by the system class loader. Lines are decoded as UTF-8 and kept
		  // untrimmed, including empty ones.
		  URL pURL = ClassLoader.getSystemResource(from);
		  if (pURL==null) return null;
		  BufferedReader in = new BufferedReader(new InputStreamReader(pURL.openStream(),"UTF-8"));
		  String line; 
		  while ((line=in.readLine())!=null) {
			  entries.add(line);
		  }
		  in.close();
		}
		catch(IOException err) {
			return null;
		}
		
		return entries;
	}
	
	/**
	 * This method will open file 'fileName' and read it into an array of strings.
	 * The lines are trimmed and there will be no empty lines in the String Array
	 * 
	 * @param fileName
	 *          The Name of the text file to be read
	 * @return a String Array with all the file's lines that were not empty
	 */
	public static String[] FileToStringArray(String fileName, String inputCharacterSet) throws IOException {
		String[] Result;
		String line; 
		ArrayList<String> data = new ArrayList<String>();
		
    try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName),
        inputCharacterSet));
			// Skip a leading byte order mark (U+FEFF).
			in.mark(1);
			int FirstSymbol=in.read();
			if (FirstSymbol!=0xFEFF) in.reset();
			while ((line = in.readLine()) != null) {
		    line=line.trim();
				if (line.length() > 0) {
					data.add(line);
				}
			}
			in.close();
		}
		catch (FileNotFoundException e1) {
			// exceptionMessage rethrows, so the caller gets an IOException rather than a partial
			// array.
			exceptionMessage("File Not Found:" + fileName);
		}
		catch (IOException e2) {
			exceptionMessage("IO Exception while processing file: " + fileName);
		}

		Result = new String[data.size()];
		for (int i = 0; i < data.size(); ++i) {
			Result[i] = (String) data.get(i);
		}
		return Result;
	}

	
public static String[] FileToStringArrayWithEmptyLines(String fileName, String inputCharacterSet) throws IOException {
		
		String[] Result;
    String line; ArrayList<String> data = new ArrayList<String>();
    try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName),
        inputCharacterSet));
			// Skip a leading byte order mark (U+FEFF).
			in.mark(1);
			int FirstSymbol=in.read();
			if (FirstSymbol!=0xFEFF) in.reset();
			// Lines are trimmed and never dropped.
			while ((line = in.readLine()) != null) {
        line=line.trim();
				data.add(line);
			}
			in.close();
		}
		catch (FileNotFoundException e1) {
			exceptionMessage("File Not Found:" + fileName);
		}
		catch (IOException e2) {
			exceptionMessage("IO Exception while processing file: " + fileName);
		}

		Result = new String[data.size()];
		for (int i = 0; i < data.size(); ++i) {
			Result[i] = (String) data.get(i);
		}
		return Result;
	}	
	
	
	
	
	/**
	 * This method will open file 'fileName' and read it into a hash set of strings.
	 * There will be no empty lines in the set
	 * 
	 * @param fileName
	 *          The Name of the text file to be read
	 * @return a HashSet with all the file's lines that are not empty
	 */
	public static HashSet<String> FileToHashSet(String fileName, String inputCharacterSet) throws IOException {
		String line; HashSet<String> data = new HashSet<String>();
    	try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName),
        		inputCharacterSet));
			// Skip a leading byte order mark (U+FEFF).
			in.mark(1);
			int FirstSymbol=in.read();
			if (FirstSymbol!=0xFEFF) in.reset();
			// Duplicate lines collapse into one set element.
			while ((line = in.readLine()) != null) {
        	line=line.trim();
				if (line.length() > 0) {
					data.add(line);
				}
			}
			in.close();
		}
		catch (FileNotFoundException e1) {
			exceptionMessage("File Not Found:" + fileName);
		}
		catch (IOException e2) {
			exceptionMessage("IO Exception while processing file: " + fileName);
		}
		return data;
	}
	
	/**
	 * This method reads a file 'fileName' of the following form: each line
	 * contains two tokens seperated with a tab (\t). This method returns:
	 * HashMap whose keys are equal to the first tokens and their values are
	 * equal to the second ones.
	 * 
	 * @param fileName
	 *          The Name of the text file to be read
	 * @return a HashMAp data structure that is described above
	 */
	public static HashMap<String, String> FileToHashMap(String fileName, String inputCharacterSet) throws IOException {
		String line; HashMap<String, String> data = new HashMap<String, String>();
    	try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName),
        		inputCharacterSet));
			// Skip a leading byte order mark (U+FEFF).
			in.mark(1);
			int FirstSymbol=in.read();
			if (FirstSymbol!=0xFEFF) in.reset();
			while ((line = in.readLine()) != null) {
        	line=line.trim();
				if (line.length() > 0) {
					// StringTokenizer treats consecutive tabs as one separator, and trimming
					// removes leading and trailing tabs. A line without exactly two tokens is
					// printed and skipped; a repeated key keeps the last value.
					StringTokenizer st=new StringTokenizer(line, "\t");
					if (st.countTokens()==2) data.put(st.nextToken(), st.nextToken());
					else System.out.println("WRONG LINE: "+line);
				}
			}
			in.close();
		}
		catch (FileNotFoundException e1) {
			exceptionMessage("File Not Found:" + fileName);
		}
		catch (IOException e2) {
			exceptionMessage("IO Exception while processing file: " + fileName);
		}
		return data;
	}
	
	/**
	 * Like FileToStringArray, but lines starting with 'specialSymbol' are skipped.
	 */
	public static String[] FileToStringArray(String fileName, char specialSymbol, String inputCharacterSet) throws IOException {
		String[] Result;
		String line; 
		ArrayList<String> data = new ArrayList<String>();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName),
        		inputCharacterSet));
			// Skip a leading byte order mark (U+FEFF).
			in.mark(1);
			int FirstSymbol=in.read();
			if (FirstSymbol!=0xFEFF) in.reset();
			while ((line = in.readLine()) != null) {
        line=line.trim();
				if (line.length() > 0) {
					// The test runs after trimming, so indented lines that begin with
					// specialSymbol are skipped too.
					if (line.charAt(0)!=specialSymbol) data.add(line);
				}
			}
			in.close();
		}
		catch (FileNotFoundException e1) {
			exceptionMessage("File Not Found:" + fileName);
		}
		catch (IOException e2) {
			exceptionMessage("IO Exception while processing file: " + fileName);
		}

		Result = new String[data.size()];
		for (int i = 0; i < data.size(); ++i) {
			Result[i] = (String) data.get(i);
		}
		return Result;
	}
	
	public static String[] FileToStringArrayAndSort(String fileName, String inputCharacterSet) throws IOException {
		String[] data;
		data=FileToStringArray(fileName, inputCharacterSet);
		// Sorts in natural String order, which compares UTF-16 code units.
		if (data!=null) Arrays.sort(data);
		return data;
	}
 	/**
	 * This method will open file 'fileName' and write the contents of
	 * 'sB' to this output file, using character encoding 'encoding'.
	 * 
	 * @param fileName
	 *          The Name of the text file to be written
	 * 
	 * @param sB
	 *          Text that will be placed into 'fileName'.
	 * @return true if the contents of 'sB' are written out to a file,
	 *         false if an IO error occurred.
	 */
	public static boolean StringBufferToFile(String fileName, StringBuffer sB, String encoding) throws IOException {
		try {
			// Overwrites any existing file. IO errors give false instead of an exception.
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName),
					encoding));
			out.write(sB.toString());
			out.close();
			return true;
		}
		catch (IOException e) {
			return false;
		}
	}
	/**
	 * This method will open file 'fileName' and write all the records from
	 * 'inputList' to this output file, one per line, using character encoding 'encoding'.
	 * 
	 * @param fileName
	 *          The Name of the text file to be written
	 * 
	 * @param inputList
	 *          List of strings that will be placed into 'fileName'.
	 * @return true if all strings in 'inputList' are written out to a file,
	 *         false if an IO error occurred.
	 */
	public static boolean StringArrayListToFile(String fileName, StringArrayList inputList, String encoding) {
		try {
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName),
					encoding));
			int len=inputList.size();
			for (int i=0; i<len; i++) {
				// newLine writes the platform line separator.
				out.write(inputList.get(i)); out.newLine();
			}
			out.close();
			return true;
		}
		catch (IOException e) {
			return false;
		}
	}
	/**
	 * This method will open file 'fileName' and write all the records from the
	 * HashMap (inputMap) to this output file, using character encoding 'encoding'.
	 * The format will be as follows: After each key there should be \t
	 * followed by the value (that can be casted to integer).
	 * 
	 * @param fileName
	 *          The Name of the text file to be written
	 * 
	 * @param inputMap
	 *          Hash Map
	 * @return true if all mappings from inputMap are written out to a file
	 *         false if there is even one mapping that could not be written.
	 */
	public static boolean HashMapToFile(String fileName, HashMap<String, Integer> inputMap, String encoding) {
		try {
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName),
					encoding));
			Set<String> keys=inputMap.keySet();
			for (String s: keys) {
				out.write(s); out.write("\t");
				// Each line is key, tab, value; lines follow HashMap iteration order.
				String freq=Integer.toString(inputMap.get(s).intValue()); 
				out.write(freq);
				out.newLine();
			}
			out.close();
			return true;
		}
		catch (IOException e) {
			return false;
		}
	}
	/**
	 * This method will open file 'fileName' and write all the records from the
	 * HashSet (inputSet) to this output file, using character encoding 'encoding'.
	 * 
	 * @param fileName
	 *          The Name of the text file to be written
	 * 
	 * @param inputSet
	 *          Hash Set (of Strings)
	 * @return true if all entries from inputSet are written out to a file
	 *         false if there is even one element that could not be written.
	 */
	public static boolean HashSetToFile(String fileName, HashSet<String> inputSet, String encoding) {
		try {
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName),
				encoding));
			// One element per line, in HashSet iteration order.
			for (String s: inputSet) {
				out.write(s); 
				out.newLine();
			}
			out.close();
			return true;
		}
		catch (IOException e) {
			return false;
		}
	}
	
	/**
	* This method will read at most 'max' lines from BufferedReader 'reader' into
 	* StringArrayList 'list'. 
	*/

	public static void readLinesFromBuffer(StringArrayList list, BufferedReader reader, int max)
		throws IOException {
		int count=0;
		String line;
		try {
			// Appends to 'list' and stops early at end of stream; max of 0 or less reads nothing.
			while (count<max && ((line=reader.readLine())!=null) ) {
				list.add(line); count++;
			}
		}
		catch (Exception e) {
			// Any exception, not only IO errors, is rethrown as an IOException with this message.
			exceptionMessage("IO Exception while reading from BufferedReader");
		}
	}
	/**
	* This method will read at most 'max' strings from BufferedReader 'reader' into
 	* StringArrayList 'list'. Each string ends with the separator, which is
 	* kept in the string added to the list.
	*/
	public static void readMarkedStringsFromBuffer(StringArrayList list, BufferedReader reader, int max, char separator) 
		throws IOException {
		int nextChar, count; StringBuffer buffer=new StringBuffer(); count=0;
		try {
			// Each item keeps its separator; the last one may lack it. With ';' and "a;b;c", the
			// items are "a;", "b;", "c".
			todo: while (count<max) {
				buffer.setLength(0);
				while ((nextChar=reader.read())!=-1) {
					buffer.append((char)nextChar);
					if (nextChar==separator) break;
				}
				// An empty read means end of stream and ends the outer loop.
				if (buffer.length()>0) list.add(buffer.toString());
				else break todo;
				count++;
			}
		}
		catch (Exception e) {
			exceptionMessage("IO Exception while reading from BufferedReader");
		}
	}
	
	/**
	* This method will read at most 'max' strings from BufferedReader 'reader' into
 	* StringArrayList 'list'. Each string ends with the separator, which is
 	* not included in the string added to the list.
	*/
	public static void readMarkedStringsFromBufferWithoutSeparators(StringArrayList list, BufferedReader reader, int max, char separator) 
		throws IOException {
		int nextChar, count; StringBuffer buffer=new StringBuffer(); count=0;
		try {
			// The separator is dropped. An empty item, as between two adjacent separators, ends
			// the loop the same way as end of stream: "a;;b" gives only "a".
			todo: while (count<max) {
				buffer.setLength(0);
				while ((nextChar=reader.read())!=-1) {
					if (nextChar==separator) break;
					buffer.append((char)nextChar);
				}
				if (buffer.length()>0) list.add(buffer.toString());
				else break todo;
				count++;
			}
		}
		catch (Exception e) {
			exceptionMessage("IO Exception while reading from BufferedReader");
		}
	}
	
	/**
	* This method will read from the BufferedReader one marked string (i.e. marked with char 'separator').
	* The result will be added to the StringBtuffer.
	*/
	public static void readStringFromBuffer(BufferedReader reader, StringBuffer buffer, char separator) 
		throws IOException {
		int nextChar;
		try {
			// Appends to 'buffer' without clearing it, up to and including the separator, or to
			// end of stream.
			while ((nextChar=reader.read())!=-1) {
				buffer.append((char)nextChar);
				if (nextChar==separator) break;
			}
		}
		catch (Exception e) {
			exceptionMessage("IO Exception while reading from BufferedReader");
		}
	}

	/**
	* This method will write the elements of StringArrayList 'list' at most to 'max'
	* into the BufferedWriter 'writer'.
	*/
	public static void writeLinesToBuffer(StringArrayList list, BufferedWriter writer, int max)
		throws IOException {
		String line;
		try {
			// Stops at max or at the first null element; any exception from get or write becomes
			// an IOException.
			for (int i=0; i<max && ((line=list.get(i))!=null); i++) {
				writer.write(line); writer.newLine();
			}
		}
		catch (Exception e) {
			exceptionMessage("IO Exception while writing to BufferedWriter");
		}
	}
	
	/**
	* This method will write the elements of StringArrayList 'list' at most to 'max'
	* into the BufferedWriter 'writer'.
	*/
	public static void writeStringsToBuffer(StringArrayList list, BufferedWriter writer, int max)
		throws IOException {
		String line;
		try {
			// Nothing is written between elements, so each element must carry its own separator,
			// as readMarkedStringsFromBuffer keeps them.
			for (int i=0; i<max && ((line=list.get(i))!=null); i++) {
				writer.write(line);
			}
		}
		catch (Exception e) {
			exceptionMessage("IO Exception while writing to BufferedWriter");
		}
	}

    /**
     * This method will, if possible; delete the file specified by the input
     * parameter 'fileName'.
     * 
     * @param fileName
     *            The Relative or absolute path of the file being deleted.
     * @return true
	 *  
     * If the file has been successfully deleted or did not exist to begin with.
     * False
	 *  
     * if
	 *  
     * the given file exists but can not be deleted by this method call.
     */
	public static boolean deleteFile(String fileName) {
		// A file that does not exist counts as deleted. A null name, a write-protected file or a
		// failed delete gives false.
		if (fileName == null) return false;
    	boolean access = true;
    	try {
    		File file = new File(fileName);
    		if (file.exists()) {
    			if (!file.canWrite()) access = false;
    			else if (!file.delete()) access = false;
    		}
    	}
    	catch (Exception e) {
    		access = false;
    	}
    	// Is it O.K.?
    	if (!access) {
    		return false;
    	}
    	else {
    		return true;
    	}
    }

	/**
	 * This method will read into one String the contents of a file (the input
	 * parameter fileName).
	 * 
	 * @return
	 * The content of the file or
	 * the
	 *  
	 * null value.
	 */
	public static String FileToString(String fileName, String charSet) throws IOException {
		String result=null;
		byte[] byteBuffer=null;
	    try {
		    File inName=new File(fileName); long len=inName.length();
		    RandomAccessFile in = new RandomAccessFile(inName, "r");
			// The check is case-sensitive, so "utf-8" or "UTF8" skip no byte order mark. A file
			// under 3 bytes leaves zeros in eB, fails the check and is read from offset 0.
			if (charSet.compareTo("UTF-8")==0) {      
				byte[] eB=new byte[3]; in.read(eB); 
				int eB0=eB[0]&0xFF; int eB1=eB[1]&0xFF; int eB2=eB[2]&0xFF;
				// Skipping the 3-byte mark shortens the remaining length by 3.
				if (eB0 == 0xEF && eB1 == 0xBB && eB2 == 0xBF) len-=3;
			    else {
			      in.seek(0);
			    }
			  }
		    // The cast limits the file size to what an int can hold.
		    byteBuffer=new byte[(int) len];
		    in.read(byteBuffer, 0, (int) len);
		    in.close();
		}
		catch (FileNotFoundException e1) {
			// exceptionMessage throws, so a failed read never reaches the decoding step with a
			// null buffer.
			exceptionMessage("File Not Found: " + fileName);
		}
		catch (IOException e2) {
			exceptionMessage("IO Exception while processing: " + fileName);
		}
		try {
			result=new String(byteBuffer, charSet);
		}
		catch (Exception e3) {
			// An unknown charset name is reported as an IOException.
			exceptionMessage("Unsupported Character Encoding: "+charSet);
		}
		return result;
	}
	
	
/**
 * This method will read into one String the contents of a file (the input
 * parameter fileName). Instead of throwing exceptions it returns null.
 * 
 * @return
 * The content of the file or
 * the
 *  
 * null value.
 */
	public static String FileToStringWithoutExceptions(String fileName, String charSet) {
		String result=null;
		byte[] byteBuffer=null;
			try {
					File inName=new File(fileName); long len=inName.length();
					RandomAccessFile in = new RandomAccessFile(inName, "r");
				// Same byte order mark handling as FileToString; every failure returns null.
				if (charSet.compareTo("UTF-8")==0) {      
					byte[] eB=new byte[3]; in.read(eB); 
					int eB0=eB[0]&0xFF; int eB1=eB[1]&0xFF; int eB2=eB[2]&0xFF;
					if (eB0 == 0xEF && eB1 == 0xBB && eB2 == 0xBF) len-=3;
				    else in.seek(0);
				}
		    byteBuffer=new byte[(int) len];
		    in.read(byteBuffer, 0, (int) len);
		    in.close();
		 	}
			catch (FileNotFoundException e1) {
			return null;
			}
			catch (IOException e2) {
			return null;
			}
			try {
				result=new String(byteBuffer, charSet);
			}
			catch (Exception e3) {
			return null;
			}
		return result;
	}
	
	public static boolean writeByteArrayToFile(byte[]fill, String file) {
		if (file==null) return false;
		if (fill==null) return false;
		// A null path and a null or empty array give false without touching the file. An existing
		// file is overwritten.
		if (fill.length==0) return false;
		File target = new File(file);

		try {
			FileOutputStream out = new FileOutputStream(target);
			DataOutputStream s = new DataOutputStream(out);
			s.write(fill,0,fill.length);
			s.flush();s.close();out.close();
			return true;
		} catch(IOException e) {}
		return false;
	}


	public static boolean readByteArrayFromFile(byte[]randomAccess, String file) {
		File target = new File(file);
		// randomAccess must hold at least the file's length. A shorter array causes an unchecked
		// exception from readFully, not false.
		int maxLen = (int) target.length();
		try {
		  FileInputStream in = new FileInputStream(target);
		  DataInputStream s = new DataInputStream(in);
		  s.readFully(randomAccess,0,maxLen);
			s.close();in.close();
			return  true;
		} catch(IOException e){}
		return false;
	}
}
