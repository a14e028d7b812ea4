/*
 * Produces plural gazetteer entries: each name taken from the start of its input line has its
 * longest matching suffix, up to four characters, replaced by the form given in a tab-separated
 * pattern file. Only these generated forms go into the output set and file, in the same 'form |
 * GTYPE:person_position | GNUMBER:pl | SURFACE:form' format; names that are skipped or match no
 * pattern are printed to standard output instead.
 */
package selritor.util.fileoperations;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

import selritor.util.arraylist.StringArrayList;
import selritor.util.functions.Files;

/* 
 * 
 * Generates plural forms of entries by replacing their suffixes
 * according to the given plural patterns.
 * 
 */

public class generatePlurals {

	public static void main(String[] param) throws IOException {
		if (param.length!=4) {
			System.out.println("Usage: AddAttributes InputFile OutputFile PluralPatterns Encoding");
			System.exit(0);
		}
		String inputFileName            = param[0];
		String outputFileName           = param[1];
		String pluralPatternsFileName   = param[2];
		String encoding                 = param[3];
		HashMap<String, String> suffixMapping=new HashMap<String, String>(); 
		String[] lines=Files.FileToStringArray(pluralPatternsFileName, encoding);
		int len=lines.length;
		for (int i=0; i<len; i++) {
			StringTokenizer sT=new StringTokenizer(lines[i], "\t");
			String f=sT.nextToken();
			String l=sT.nextToken();
			suffixMapping.put(f, l);
		}
		lines=Files.FileToStringArray(inputFileName, encoding);
		len=lines.length;
		String endOfLine=System.getProperty("line.separator");
		HashSet<String> entries=new HashSet<String>();
		StringArrayList suffixes = new StringArrayList();
		StringBuffer output=new StringBuffer(); int k=0;
		for (int i=0; i<len; i++) {
			k=0; String nextEntry= lines[i]; int length=nextEntry.length();
			while ( (nextEntry.charAt(k)!='|') &&
				(nextEntry.charAt(k)!='\t') && (++k != length) );
			String entry=nextEntry.substring(0,k).trim();
			int lenEntry=entry.length();
			boolean contPunct=false;
			for (k=0; k<lenEntry; k++) {
				if (entry.charAt(k)=='.') {
					contPunct=true; break;
				}
			}
			// Names with a dot or fewer than four characters are not inflected; the length check
			// also keeps the four-character suffix below in range.
			if (contPunct || lenEntry<4) {
				System.out.println(entry);
			}
			else {
				suffixes.clear();
				// Index j of suffixes holds the last j+1 characters, so looping j downward tries
				// the longest suffix first.
				for (k=1; k<5; k++) {
					suffixes.add(entry.substring(lenEntry-k));
				}
				boolean found=false;
				for (int j=suffixes.size()-1; j>=0; j--) {
					if (suffixMapping.get(suffixes.get(j))!=null) {
						// Example: for 'abcde' with only 'de' mapped to 'XY', j is 1 and the
						// result is substring(0, 3) 'abc' plus 'XY', giving 'abcXY'.
						entries.add(entry.substring(0, lenEntry-j-1)+suffixMapping.get(suffixes.get(j)));
						found=true;
						break;
					}
				}
				if (!found) System.out.println(entry);
			}
		}
		Iterator<String> it=entries.iterator();
                while (it.hasNext()) {
                        String next=(String) (it.next());
                        output.append(next);
			output.append(" | ");
			output.append("GTYPE:person_position");
			output.append(" | ");
			output.append("GNUMBER:pl");
			output.append(" | ");
			output.append("SURFACE:");
                        output.append(next);
                        output.append(endOfLine);
                }
                Files.StringBufferToFile(outputFileName, output, "UTF-8");
	}

}
