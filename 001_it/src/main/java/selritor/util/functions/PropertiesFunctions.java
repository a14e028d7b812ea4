/*
 * Loads a java.util.Properties file either from a byte stream, which Properties reads as ISO
 * 8859-1, or through a reader in the given charset; both return null on any IOException, including
 * an unknown charset name.
 */
package selritor.util.functions;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

public class PropertiesFunctions {

	public static Properties readProperties(String fileName) {
		Properties properties=new Properties();
		try {
			FileInputStream f=new FileInputStream(fileName);
			properties.load(f);
			f.close();
			return properties;
		}
		catch (IOException e) { return null; }
	}
	public static Properties readProperties(String fileName, String charCode) {
		Properties properties=new Properties();
		try {
			BufferedReader f=new BufferedReader(new InputStreamReader(new FileInputStream(fileName),charCode));
			properties.load(f);
			f.close();
			return properties;
		}
		catch (IOException e) { return null; }
	}
}
