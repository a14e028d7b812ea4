/*
 * Checks a gazetteer loaded before each test by setUp: every name taken from the sample text file
 * must be found by lookUp, and three strings of digits and symbols must not be.
 */
package it.jrc.lt.core.component.gazetteer;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import selritor.util.functions.Files;

public class BasicGazetteerTest
{

	private AbstractGazetteer myInstance; 
	private String[] myEntries;
	
	
	@BeforeClass
	public static void setUpBeforeClass() throws Exception
	{
		
	}
	
	@Before
	public void setUp() throws Exception
	{
		myInstance = AbstractGazetteer.createInstance("basicGazetteer");
		myInstance.readFromFile("data/gazetteer/LT-World/lt_world_sample.gaz");
		myInstance.caseSensitiveModeActive();
		
		myEntries = Files.FileToStringArray("data/gazetteer/LT-World/lt_world_sample.txt", '#', "UTF-8");
		if (myEntries != null)
		{
			for (int i=0; i<myEntries.length; i++)
			{
				// Each line must contain a '|', since without one indexOf gives -1 and
				// substring(0, -1) throws, failing setUp; only the trimmed text before the first
				// '|' is kept, so "foo | bar" becomes "foo".
				int where = myEntries[i].indexOf("|");
				myEntries[i] = myEntries[i].substring(0, where).trim();
			}
		}
	}

	@Test
	public void testLookUpString()
	{
		Assert.assertTrue("Could not instantiate the  gazetteer.", !myInstance.isNullComponent());
		Assert.assertTrue("Could not read gazetteer resources from file.", myInstance.hasBeenInitialized());
		// Checked before the loop, which reads myEntries.length and would otherwise throw on null.
		Assert.assertTrue("Could not read entries. ", myEntries != null);
		
		for (int i=0; i<myEntries.length; i++)
		{
			Assert.assertTrue("Look-up for: " + myEntries[i]+ " has failed.", myInstance.lookUp(myEntries[i]) != null);	
		}
		
		Assert.assertTrue("Found: 1234567890 in gazetteer.", myInstance.lookUp("1234567890") == null);
		Assert.assertTrue("Found: ---1234567890 in gazetteer.", myInstance.lookUp("---1234567890") == null);
		Assert.assertTrue("Found: **** in gazetteer.", myInstance.lookUp("****") == null);
	}
}
