/*
 * Builds gazetteer entries from a list of names: each name is cut from the start of its line, a
 * variant with characters swapped through a tab-separated table is added, and every distinct form
 * is written with fixed person_position and plural attributes. One HashSet holds all forms, so
 * duplicates collapse and output order is the set's, not the input's.
 */
package selritor.util.fileoperations;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

import selritor.util.functions.Files;

/*
 * 
 * Adds attributes to entries in file which will be used in the Gazetteer.
 * Example: input entry: Schroeder
 * Output entry:
 * Schroeder | GTYPE:person_position | GNUMBER:pl | SURFACE:Schroeder
 * 
 */

public class AddAttributes {
	
	public static void main(String[] param) throws IOException {
		if (param.length!=4) {
			System.out.println("Usage: AddAttributes InputFile OutputFile SpecialTable Encoding");
			System.exit(0);
		}
		String inputFileName            = param[0];
		String outputFileName           = param[1];
		String specialTable             = param[2];
		String encoding                 = param[3];

		HashMap<Character, Character> charMapping=new HashMap<Character, Character>(); 
		String[] lines=Files.FileToStringArray(specialTable, encoding);
		int len=lines.length;
		// Each table line maps the first character of its first tab-separated token to the first
		// character of its second.
		for (int i=0; i<len; i++) {
			StringTokenizer sT=new StringTokenizer(lines[i], "\t");
			String f=sT.nextToken();
			String l=sT.nextToken();
			charMapping.put(new Character(f.charAt(0)), new Character(l.charAt(0)));
		}
		lines=Files.FileToStringArray(inputFileName, encoding);
		len=lines.length;
		String endOfLine=System.getProperty("line.separator");
		HashSet<String> entries=new HashSet<String>();
		StringBuffer output=new StringBuffer(); int k=0;
		for (int i=0; i<len; i++) {
                        k=0; String nextEntry= lines[i]; int length=nextEntry.length();
                        // Scans to the first '|' or tab, or to line end; for 'Schroeder\t...' k
                        // stops at 9, giving 'Schroeder'.
                        while ( (nextEntry.charAt(k)!='|') &&
				(nextEntry.charAt(k)!='\t') && (++k != length) );
			String entry=nextEntry.substring(0,k).trim(); int lenEntry=entry.length();
			if (!entries.contains(entry)) {
				entries.add(entry);
				StringBuffer converted=new StringBuffer();
				for (k=0; k<lenEntry; k++) {
					char nChar=entry.charAt(k);
					Character c=new Character(nChar);
					if (charMapping.containsKey(c))
						converted.append((charMapping.get(c)).charValue());
					else converted.append(nChar);
				}
				// The variant is added and reported only if no earlier form equals it; a name
				// without mapped characters converts to itself and is not printed.
				if (!entries.contains(converted.toString())) {
					entries.add(converted.toString());
					System.out.println("NEW: "+converted.toString()+" vs. "+entry);
				}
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
                // Output is always UTF-8, whatever encoding the inputs used.
                Files.StringBufferToFile(outputFileName, output, "UTF-8");
	}
}
