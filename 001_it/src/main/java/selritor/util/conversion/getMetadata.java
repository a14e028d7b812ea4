package selritor.util.conversion;

import java.io.File;

import selritor.util.functions.Files;

/**
 * Rebuilds a tab-separated language/URL list, like the link file ConvertToPlainText reads, from
 * its converted output files. It takes lines 1 and 3, the language and url lines of
 * convertToString.
 */
public class getMetadata {

	public static void main(String[] args) throws Exception {
		
		String inputDirectory      = args[0];
		String outputFile          = args[1]; 
		
		File myDir = new File(inputDirectory);
		// listFiles returns null when args[0] is not a directory, and the loop then throws.
		File[] myFiles = myDir.listFiles();
		
		StringBuffer myUrls = new StringBuffer();
		
		for (File f : myFiles) {
			String content[] = Files.FileToStringArrayWithEmptyLines(f.getAbsolutePath(), "UTF-8");
			String lang = content[1];
			String url = content[3];
			myUrls.append(lang);
			myUrls.append("\t");
			myUrls.append(url);
			myUrls.append(System.lineSeparator());
		}
		
		Files.StringBufferToFile(outputFile,myUrls,"UTF-8");
		
	}
}
