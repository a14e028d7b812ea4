package it.jrc.nerone.evaluation;

import it.jrc.nerone.NEROne;
import it.jrc.rss.RSS;
import it.jrc.rss.RSSItem;
import it.jrc.rss.RSSParser;
import it.jrc.rss.SimpleElement;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public final class IntegrationTest {

	/**
	 * Static initializers run in textual order, so this property is set before LOGGER below calls
	 * LogManager, which is what lets log4j pick up this configuration file.
	 */
	static
	{
		//this is how we "hardcode" the correct log4j2.xml to be used
		System.setProperty("log4j.configurationFile","file:/"+new File(System.getProperty("user.dir"), "config/log4j2.xml").getAbsolutePath());
	}
	
	private static String TESTUID;	//used to output reference and system files with the same name, inside out folder
	
	private static final Logger LOGGER = LogManager.getLogger(IntegrationTest.class);
	
	public
	@Before
	void setup()
	{
		//if we find it missing, we create the outpath
		new File(System.getProperty("user.dir"),"target/evaluation-output/").mkdirs();
	}
   
	/**
	 *  basic test, using METU dataset
	 */
	public
	@Test
	void testBasic()
	{
		// System properties persist for the whole JVM, so values set here stay visible to any test
		// that runs after this one.
		System.setProperty("sit.pars.modules.1", "nerone");
		System.setProperty("sit.pars.modules.2", "evaluation");
		System.setProperty("sit.pars.resourcespath", "");
		System.setProperty("sit.pars.in", "test/evaluation/resources/corpora/tr/METU/train/TR-NER_evalFormat.xml");
		System.setProperty("sit.pars.lg","tr-");
		System.setProperty("sit.pars.outpath", "target/evaluation-output/");
		System.setProperty("sit.pars.outdir","target/evaluation-output/");
		System.setProperty("sit.pars.evatags", ""); //blank is ok (=>it will become "LOCATION,PERSON,ORGANIZATION")
		test();//now use generic test method
	}

	/**
	 * generic test; at this point, all variables have been set up (whether it was through system properties, or through direct assignments inside testXXX()
	 */
	public
	@Test
	void test()
	{
		String modules="";
		// Module names are read from indices 0 to 99. Gaps are allowed, and the order of the
		// indices sets the module order. The trailing comma is dropped later by split(",").
		for(int mi=0;mi<100;mi++)
		{
			if(System.getProperty("sit.pars.modules."+mi)!=null)
			{
				modules+=System.getProperty("sit.pars.modules."+mi)+",";
			}
		}
		String resourcespath=System.getProperty("sit.pars.resourcespath");
		String in=System.getProperty("sit.pars.in");
		String outpath=System.getProperty("sit.pars.outpath");
		String evatags=System.getProperty("sit.pars.evatags");
		String neroneModules=System.getProperty("sit.pars.neronemodules");
		if(resourcespath==null) resourcespath="";
		// An empty or missing property falls back to a default resolved against user.dir, so these
		// paths depend on the working directory.
		if("".equals(resourcespath)) resourcespath=new File(System.getProperty("user.dir"),"apache-tomcat-8.5.4/webapps/resources").getAbsolutePath();
		if(in==null) in="";
		if("".equals(in)) in=new File(System.getProperty("user.dir"),"test/evaluation/resources/little_test.xml").getAbsolutePath();
		if(outpath==null) outpath="";
		if("".equals(outpath)) outpath=new File(System.getProperty("user.dir"),"target/evaluation-output/").getAbsolutePath();
		if(evatags==null) evatags="";
		if("".equals(evatags)) evatags="LOCATION,PERSON,ORGANIZATION";
		// Only an empty value gets the default list. A property that is not set stays null and is
		// passed as null to NEROne.
		if("".equals(neroneModules)) neroneModules="EntityMatcher EntityGuesser VariantIfs GeoMatcher";
		testGeneric(modules,neroneModules,resourcespath,in,outpath,evatags);
	}
	
	/**
	 * 
	 * @param modules comma separated, example: "nerone,evaluation"; 
	 * @param resourcespath the absolute path to the webapps/resources folder; 
	 * @param in the absolute path to a file or directory of files in RSS format
	 * @param evatags comma separated, example: "LOCATION,PERSON,ORGANIZATION"
	 */
	private void testGeneric(String modules, String neroneModules, String resourcespath,String in,String outpath,String evatags)
	{
		//modules must not be empty
		if("".equals(modules))
		{
			// Assert.fail throws, so the checks below never run with an empty module list.
			Assert.fail("choose at least one module");
		}
		List<String> lmodules=new ArrayList<>(Arrays.asList(modules.split(",")));
		LOGGER.info("using modules (in this order) ["+lmodules+"]");
		//modules should exist
		final List<String> lemodules=new ArrayList<String>()
		{{
			add("nerone");
			add("evaluation");
		}};
		for(String m:lmodules)
		{
			if(!lemodules.contains(m))
			{
				Assert.fail("the module ["+m+"] doesn't exist");
			}
		}
		LOGGER.info("using resourcespath ["+resourcespath+"]");
		if(!new File(resourcespath).exists())
		{
			Assert.fail("the resourcespath ["+resourcespath+"] doesn't exist");
		}
		LOGGER.info("using in ["+in+"]");
		if(!new File(in).exists())
		{
			Assert.fail("the in ["+in+"] doesn't exist");
		}
		List<File> lin=null;
		if(new File(in).isFile())
		{
			LOGGER.info("in ["+in+"] is a file");
			lin=new ArrayList<>();
			lin.add(new File(in));
		}
		else
		if(new File(in).isDirectory())
		{
			LOGGER.info("in ["+in+"] is a directory");
			// Only files ending in ".xml" are taken, in the order listFiles returns them, which is
			// not guaranteed. The returned list has a fixed size.
			lin=Arrays.asList(new File(in).listFiles(new FilenameFilter() //each file of this list will be processed individually
			{
			    public boolean accept(File dir, String name) 
			    {
			    	return name.endsWith(".xml"); //any xml will do
			    }
			}));
			if(lin.size()==0)
			{
				LOGGER.warn("in ["+in+"] directory contains ["+lin.size()+"] xml files; it's likely nothing will be done");
			}
			else
			{
				LOGGER.info("in ["+in+"] directory contains ["+lin.size()+"] xml files");
			}
		}
		//if the "evaluation" module was selected, we need to also set "removeannotations", the one that has to delete the reference annotations from the rss items
		if(lmodules.contains("evaluation"))
		{
			// Inserted at index 0 so that it runs before "nerone". Because initModules keeps
			// insertion order, the reference tags are copied and stripped from each item before
			// the system annotates it. "evaluation" later reads the list saved in that step.
			lmodules.add(0,"removeannotations");
		}
		LOGGER.info("using outpath ["+outpath+"]");
		if(!new File(outpath).exists())
		{
			Assert.fail("the outpath ["+outpath+"] doesn't exist");
		}
		// The comma is a quoted literal, giving a "date,time" stamp with dots in the time. It is
		// computed once per run and shared by every output file name of that run.
		TESTUID=new SimpleDateFormat("yyyy-MM-dd','HH.mm.ss").format(System.currentTimeMillis()); 
		LOGGER.info("now init modules...");
		Map<String,Object> mm=initModules(lmodules,neroneModules,resourcespath,outpath,evatags);
		for(File infile:lin)
		{
			LOGGER.info("now process file ["+infile+"]");
			RSS rss=readRSS(infile);
			for(RSSItem rssi:rss.getItems())
			{
				process(rssi,mm,outpath);
			}
			// Each input file gets its own output file. The "_system_ofn=" name is prefixed with
			// the run stamp.
			File outfile=new File(outpath,TESTUID+"_system_ofn="+infile.getName()); //output file name
			writeRSS(rss,outfile);
		}
		termModules(mm);
	}

	/**
	 * small helper routine
	 * @param file
	 */
	private static RSS readRSS(File file)
	{
		LOGGER.info("readrss ["+file+"]");
		RSS result=null;
		try
		{
			InputStreamReader isr=null;
			try
			{
				isr=new InputStreamReader(new FileInputStream(file),"UTF-8");
				result=new RSSParser().parse(isr);
			}
			finally
			{
				// The reader is closed even when parsing fails. Any exception then fails the test
				// instead of being propagated.
				if(isr!=null) isr.close();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			Assert.fail(ex.getMessage());
		}
		return result;
	}
	
	/**
	 * small helper routine
	 * @param rss
	 * @param file
	 */
	private static void writeRSS(RSS rss,File file)
	{
		LOGGER.info("writerss ["+file+"]");
		BufferedWriter bw=null;
		try
		{
			try
			{
				// A 24 KiB buffer under UTF-8 encoding. Closing the writer flushes and closes
				// every wrapped stream.
				bw=new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(file), 24*1024),"UTF-8"));
				rss.toXML(bw);
			}
			finally
			{
				if(bw!=null) bw.close();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			Assert.fail(ex.getMessage());
		}
	}
	
	/**
	 * 
	 * @param lmodules
	 * @param neroneModules
	 * @param resourcespath
	 * @param outpath
	 * @param tagslist
	 */
	private static Map<String,Object> initModules(List<String> lmodules,String neroneModules,String resourcespath, String outpath,String tagslist)
	{
		// process() runs the modules in this map's iteration order, so the map must be ordered.
		// Module order is the pipeline order.
		Map<String,Object> result=new LinkedHashMap<>(); //preserve insertion order
		for(String m:lmodules)
		{
			LOGGER.info("init module ["+m+"]");
			try
			{
				if("removeannotations".equals(m))
				{
					// A null placeholder only reserves this module's position in the execution
					// order; it needs no object.
					result.put(m,null);
				}
				else
				if("nerone".equals(m))
				{
					NEROne nerone=new NEROne();
					nerone.initOutsideTheServlet(neroneModules, resourcespath, null);
					result.put(m,nerone);
				}
				else
				if("evaluation".equals(m))
				{
					result.put(m,new Evaluation(outpath, new ArrayList<String>(Arrays.asList(tagslist.split(",")))));
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				Assert.fail(ex.getMessage());
			}
		}
		return result;
	}
	
	/**
	 * 
	 * @param mm
	 */
	private static void termModules(Map<String,Object> mm)
	{
		for(Map.Entry<String,Object> m:mm.entrySet())
		{
			LOGGER.info("term module ["+m.getKey()+"]");
			try
			{
				// Only Evaluation has anything to finish. The other modules are skipped.
				if("evaluation".equals(m.getKey()))
				{
					((Evaluation)m.getValue()).term();
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				Assert.fail(ex.getMessage());
			}
		}
	}
	
	/**
	 * 
	 * @param rssi
	 * @param mm
	 * @param outpath
	 */
	private static void process(RSSItem rssi,Map<String,Object> mm,String outpath)
	{
		// This stays null unless "removeannotations" ran earlier in this same call. "evaluation"
		// writes this list as the reference, so it depends on that step coming first.
		List<SimpleElement> lannotations=null;
		for(Map.Entry<String,Object> m:mm.entrySet())
		{
			LOGGER.info("process rssitem ["+rssi.getGuid()+"] with module ["+m.getKey()+"]");
			try
			{
				if("removeannotations".equals(m.getKey()))
				{
					//IMPLICIT: we add the iterator tags one after the other, so that the order of the list is LOCATION, PERSON, ORGANIZATION => it's useful for checking the reference solution
					//this will be used LATER to create the reference annotation file
					lannotations=new ArrayList<>();
					if(rssi.getElements("LOCATION")!=null) lannotations.addAll(rssi.getElements("LOCATION"));
					if(rssi.getElements("PERSON")!=null) lannotations.addAll(rssi.getElements("PERSON"));
					if(rssi.getElements("ORGANIZATION")!=null) lannotations.addAll(rssi.getElements("ORGANIZATION"));
					if(lannotations.size()==0)
					{
						LOGGER.warn("rssitem ["+rssi.getGuid()+"] doesn't have reference annotation tags; it's likely evaluation will fail");
					}
					for(SimpleElement se:lannotations)
					{
						rssi.removeElement(se);
					}
				}
				else
				if("nerone".equals(m.getKey()))
				{
					NEROne nerone=(NEROne)m.getValue();
					nerone.process(rssi);
				}
				else
				if("evaluation".equals(m.getKey()))
				{
					//1. reference
					File referenceFileName=new File(outpath,TESTUID+"_reference_guid="+rssi.getLanguage()+".txt"); //this is the file it will be used for the reference solution
					TextFileHelper.write(lannotations,referenceFileName);
					//2. system
					File systemFileName=new File(outpath,TESTUID+"_system_guid="+rssi.getLanguage()+".txt"); //we output the system in text format
					List<SimpleElement> systemElements = GuessConvertHelper.process(rssi);
					TextFileHelper.write(systemElements,systemFileName);
					//3. evaluation
					Evaluation evaluation=(Evaluation)m.getValue();
					// The output for this language and run is set up before evaluate() compares
					// the two files written just above.
					evaluation.createFileOutput(rssi.getLanguage(),TESTUID);
					evaluation.evaluate(referenceFileName.getAbsolutePath(),systemFileName.getAbsolutePath(),rssi.getLanguage());
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				Assert.fail(ex.getMessage());
			}
		}
	}
	
	/**
	 * internal conversion between emm:* tags and the "tagslist", which are simple name-content pairs (without attributes)
	 */
	private static final class GuessConvertHelper
	{

		/**
		 * converts the emm:georss, emm:address, emm:fullgeo, emm:guess, emm:ifs and emm:entity elements of the item
		 * into LOCATION, PERSON and ORGANIZATION elements whose value is "[start] text [end]"
		 */
		private static List<SimpleElement> process(RSSItem rssi)
		{
			List<SimpleElement> result=new ArrayList<>();
			int filteredCount=0;
			if(rssi.getElements()!=null)
			{
				for(SimpleElement se:rssi.getElements())
				{
					if("emm:georss".equals(se.getName()) || "emm:address".equals(se.getName()) || "emm:fullgeo".equals(se.getName()))
					{
						// Elements marked adjective="true" produce no LOCATION. Any other value,
						// or a missing attribute, is kept.
						if(se.getAttribute("adjective")==null || !se.getAttributeValue("adjective").equals("true")) //if there is no attribute, or if the attribute is not equal 'true'
						{
							// The set removes duplicates, so a position listed in both pos and
							// wordpos yields only one LOCATION. Its iteration order is
							// unspecified, but the result is sorted at the end.
							HashSet<String> hsp=new HashSet<>(); //set of positions from the pos= attribute, normally 1, but may be more
							if(se.getAttributeValue("pos")!=null) hsp.addAll(Arrays.asList(se.getAttributeValue("pos").split(",")));
							if(se.getAttributeValue("wordpos")!=null) hsp.addAll(Arrays.asList(se.getAttributeValue("wordpos").split(","))); //IMPLICIT: we don't know if they speak of different things; we presume they're the same
							for(String p:hsp)
							{
								SimpleElement nse=new SimpleElement("LOCATION");
								// Worked example: pos "12" with value "Roma" (length 4) gives
								// "[12] Roma [16]", so the end is the start plus the text length.
								// A non-numeric position throws NumberFormatException.
								nse.setValue("["+p+"] "+se.getValue()+" ["+(Integer.parseInt(p)+se.getValue().length())+"]");
								result.add(nse);
							}
						}
					}
					//emm:guess with id=0 is thrown away; the others get a tag for each of their positions
					if("emm:guess".equals(se.getName()))
					{
						//1. filter out emm:guess if id==0
						if("0".equals(se.getAttributeValue("id")))
						{
							filteredCount++;
						}
						//2. just like above
						else
						{
							for(String p:se.getAttributeValue("pos").split(","))
							{
								SimpleElement nse=null;
								// Only the first character of type decides the tag: 'p', 'o' or
								// 'l'. Any other first character skips that position. An empty or
								// missing type throws an exception here.
								if('p'==se.getAttributeValue("type").charAt(0))
								{
									nse=new SimpleElement("PERSON");
								}
								else
								if('o'==se.getAttributeValue("type").charAt(0))
								{
									nse=new SimpleElement("ORGANIZATION");
								}
								else
								if('l'==se.getAttributeValue("type").charAt(0))
								{
									nse=new SimpleElement("LOCATION"); //IMPLICIT: does this actually happen?
								}
								else
								{
									continue;
								}
								nse.setValue("["+p+"] "+se.getValue()+" ["+(Integer.parseInt(p)+se.getValue().length())+"]");
								result.add(nse);
							}
						}
					}
					//emm:ifs: all its info is contained in its attributes; we make a tag for each of its positions
					if("emm:ifs".equals(se.getName()))
					{
						for(String p:se.getAttributeValue("pos").split(","))
						{
							SimpleElement nse=null;
							// Only the first three characters of subtype decide the tag. A subtype
							// shorter than three characters, or a missing one, throws an
							// exception.
							if("PER".equals(se.getAttributeValue("subtype").substring(0,3)))
							{
								nse=new SimpleElement("PERSON");
							}
							else
							if("ORG".equals(se.getAttributeValue("subtype").substring(0,3)))
							{
								nse=new SimpleElement("ORGANIZATION");
							}
							else
							if("LOC".equals(se.getAttributeValue("subtype").substring(0,3)))
							{
								nse=new SimpleElement("LOCATION"); //IMPLICIT: does this actually happen?
							}
							else
							{
								continue;
							}
							nse.setValue("["+p+"] "+se.getValue()+" ["+(Integer.parseInt(p)+se.getValue().length())+"]");
							result.add(nse);
						}
					}
					//emm:entity: same handling as emm:guess
					if("emm:entity".equals(se.getName()))
					{
						//1. filter out emm:entity if id==0
						if("0".equals(se.getAttributeValue("id")))
						{
							filteredCount++;
						}
						//2. just like above
						else
						{
							for(String p:se.getAttributeValue("pos").split(","))
							{
								SimpleElement nse=null;
								if('p'==se.getAttributeValue("type").charAt(0))
								{
									nse=new SimpleElement("PERSON");
								}
								else
								if('o'==se.getAttributeValue("type").charAt(0))
								{
									nse=new SimpleElement("ORGANIZATION");
								}
								else
								if('l'==se.getAttributeValue("type").charAt(0))
								{
									nse=new SimpleElement("LOCATION");
								}
								else
								{
									continue;
								}
								nse.setValue("["+p+"] "+se.getValue()+" ["+(Integer.parseInt(p)+se.getValue().length())+"]");
								result.add(nse);
							}
						}
					}
				}
			}
			if(filteredCount>0)
			{
				LOGGER.info("conversion has filtered out #["+filteredCount+"] emm:guess (because id was 0)");
			}
			//sort by:
			//1. name, in reverse alphabetical order (PERSON, ORGANIZATION, LOCATION)
			//2. start position
			Collections.sort(result,new Comparator<SimpleElement>()
			{
				public int compare(SimpleElement se0,SimpleElement se1)
				{
					// Names are compared in reverse, so PERSON comes before ORGANIZATION, which
					// comes before LOCATION. Elements with the same name are then ordered by start
					// position.
					int c=se0.getName().compareTo(se1.getName())*-1;
					if(c==0)
					{
						// This reads the start from the text before the first space: "[12] Roma
						// [16]" gives "[12]", and after stripping the brackets, 12. It relies on
						// the value format built above.
						int se0pos=Integer.parseInt(se0.getValue().substring(0,se0.getValue().indexOf(' ')).replaceAll("\\[|\\]",""));
						int se1pos=Integer.parseInt(se1.getValue().substring(0,se1.getValue().indexOf(' ')).replaceAll("\\[|\\]",""));
						c=se0pos-se1pos;
					}
					return c;
				}
			});
			return result;
		}
	}
	
	/**
	 * small helper methods
	 */
	private static final class TextFileHelper
	{
		
		/**
		 * it writes each simpleelement in its own line
		 * @param elements
		 * @param file
		 * @throws IOException
		 */
		private static void write(List<SimpleElement> elements,File file) throws IOException
		{
			BufferedWriter bw=null;
			try
			{
				bw=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file),"UTF-8"));
				for(SimpleElement se:elements)
				{
					// Tag names are upper-cased and each element takes one line: "<LOCATION>[12]
					// Roma [16]</LOCATION>".
					bw.write("<"+se.getName().toUpperCase()+">");
					bw.write(se.getValue());
					bw.write("</"+se.getName().toUpperCase()+">");
					bw.newLine();
				}
			}
			finally
			{
				if(bw!=null) bw.close();
			}
		}
	}
}
