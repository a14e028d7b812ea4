/*
 * JUnit test that builds the gazetteer through the "basicGazetteer" factory key and loads a sample
 * gazetteer file. It then checks that every entry listed in a matching text file is found by
 * lookUp, and that three strings missing from the sample are not found.
 */
package it.jrc.lt.core.component.gazetteer;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import selritor.util.functions.Files;

public class BasicGazetteerTest {

	private AbstractGazetteer myInstance;
	private String[] myEntries;

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
	}

	@Before
	public void setUp() throws Exception {

		myInstance = AbstractGazetteer.createInstance("basicGazetteer");
		myInstance.readFromFile("data/gazetteer/LT-World/lt_world_sample.gaz");
		myInstance.caseSensitiveModeActive();
		
		// Any null result leaves myEntries null, and the test then fails on its third assertion
		// instead of throwing in setUp.
		myEntries = Files.FileToStringArray("data/gazetteer/LT-World/lt_world_sample.txt", '#', "UTF-8");
		
		if (myEntries != null) {
			for (int i=0; i< myEntries.length; ++i)
			{
				// cut the part with entity types:
				int where = myEntries[i].indexOf ("|");
				// Each line must contain '|': the text before it, trimmed, is the entry name that
				// is looked up, and the entity types after it are dropped.
				myEntries[i] = myEntries[i].substring(0, where).trim();
			}
		}
	}

	@Test
	public void testLookUpString() {

		// The component-state checks come first, so a failed load is reported as such and not as
		// many failed look-ups.
		Assert.assertTrue("Could not instantiate the  gazetteer.",
				!myInstance.isNullComponent());

		Assert.assertTrue("Could not read gazetteer resources from file.",
				myInstance.hasBeenInitialized());

		Assert.assertTrue("Could not read entries. ", myEntries != null);
		
		for (int i=0; i < myEntries.length; ++i){
			
			Assert.assertTrue ("Look-up for: " + myEntries[i]  + " has failed.", 
					myInstance.lookUp(myEntries[i]) != null);
		}
		
		Assert.assertTrue ("Found: 1234567890 in gazetteer.", 
				myInstance.lookUp("1234567890") == null);
		
		Assert.assertTrue ("Found: ---1234567890 in gazetteer.", 
				myInstance.lookUp("---1234567890") == null);
		

		Assert.assertTrue ("Found: **** in gazetteer.", 
				myInstance.lookUp("****") == null);
	}

}
