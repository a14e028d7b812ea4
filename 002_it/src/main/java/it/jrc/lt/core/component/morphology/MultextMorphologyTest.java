/*
 * Loads a compiled English MULTEXT morphology, turns on case-sensitive look-ups and checks that
 * each word form in the resource file is found while a few digit and symbol strings are not; setUp
 * runs before every test, so the resources are reread each time.
 */
package it.jrc.lt.core.component.morphology;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import selritor.util.functions.Files;

public class MultextMorphologyTest
{
	private AbstractMorphology myInstance;
	private String[] myEntries;
		
	@BeforeClass 
	public static void setUpBeforeClass() throws Exception
	{
	}

	@Before
	public void setUp() throws Exception
	{
		myInstance = AbstractMorphology.createInstance("multextMorphology");
		myInstance.readFromFile("data/morphology/EN/Multext_Morphology_EN.mor");		
		myInstance.switchOnCaseSensitiveMode();
		myEntries = Files.FileToStringArray("data/morphology/EN/Multext_Resources_Enhanced_EN.txt","UTF-8");
		int where;
		
		if(myEntries!=null)
		{
			for(int i = 0;i<myEntries.length;i++)
			{
				where = myEntries[i].indexOf("\t");
				// Keeps only the word form before the first tab; a line with no tab makes indexOf
				// return -1 and substring throw.
				myEntries[i] = myEntries[i].substring(0,where).trim();
			}
		}
	}
	
	@Test
	public void testSearchString()
	{
		Assert.assertTrue("Could not instantiate the morphology.",!myInstance.isNullComponent());		
		Assert.assertTrue("Could not read morphology resources from file.",myInstance.hasBeenInitialized());
		Assert.assertTrue("Could not read entries. ",myEntries!=null);
		
		for(int i = 0;i<myEntries.length;i++)
		{
			// Each listed form must yield a non-null result.
			Assert.assertTrue("Look-up for: "+myEntries[i]+" has failed.",myInstance.search(myEntries[i])!=null);
		}
		
		Assert.assertTrue("Found: 1234567890 in morphological lexicon.",myInstance.search("1234567890")==null);
		Assert.assertTrue("Found: ---1234567890 in morphological lexicon.",myInstance.search("---1234567890")==null);
		Assert.assertTrue("Found: **** in morphological lexicon.",myInstance.search("****")==null);
	}

}
