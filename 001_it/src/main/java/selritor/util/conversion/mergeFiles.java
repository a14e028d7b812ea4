/*
 * Concatenates the text of each entry listed in the input folder into one UTF-8 output file,
 * putting a dashed separator line surrounded by blank lines after each one; the order is whatever
 * listFiles returns, which the platform does not fix.
 */
package selritor.util.conversion;

import java.io.File;

import selritor.util.functions.Files;

public class mergeFiles {

	public static void main(String[] args) throws Exception {
		
		String inputDirectory      = args[0];
		String outputFile          = args[1]; 
		
		File myDir = new File(inputDirectory);
		File[] myFiles = myDir.listFiles();
		
		StringBuffer myUrls = new StringBuffer();
		
		for (File f : myFiles) {
			String content = Files.FileToString(f.getAbsolutePath(), "UTF-8");
			myUrls.append(content);
			myUrls.append(System.lineSeparator());
			myUrls.append(System.lineSeparator());
			myUrls.append("-------------------");
			myUrls.append(System.lineSeparator());
			myUrls.append(System.lineSeparator());
		}
		
		Files.StringBufferToFile(outputFile,myUrls,"UTF-8");
		
	}
}
