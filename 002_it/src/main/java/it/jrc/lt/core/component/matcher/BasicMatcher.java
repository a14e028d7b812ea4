package it.jrc.lt.core.component.matcher;

import it.jrc.lt.core.component.Component;
import it.jrc.lt.core.component.Configuration;
import it.jrc.lt.core.component.ConfigurationFeature;
import it.jrc.matcher.MatchResult;
import it.jrc.matcher.MatchWords;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * This class implements a generic Matcher able to handle dictionaries composed of "words" and possibly
 * containing also symbols like '+', '-', ...<br>
 * <br>
 * A dictionary is a file containing lines where each line corresponds to a pattern (<em>i.e.</em> one
 * or more words, separated by space and/or symbols), followed by the attribute-value pairs 
 * (<em>e.g.</em> the id of the corresponding concept).<br>
 * This class works loading a dictionary composed by a list of (pattern,attributes) pairs defining the matches
 * and allowing to search matches inside texts.<br>
 * <br>
 * Note that a same "pattern" can be contained more than one time, in case each time with different attribute/value pairs.<br>
 * <br>
 * The implementation internally shrinks the attributes combinations (observed during the dictionary loading)
 * to a small set of values.<br>
 * Each pattern is stored into MatchWords together with the list of its facets, terminated by
 * the 0x0003 character (look at "mark" method).<br>
 *   <br>
 *   Note: "facet" here means an index which refers to the attributes of a set of patterns.<br>
 *   So the same pattern may have one or more facets and each of them contains the same set of attributes.
 */
public final class BasicMatcher extends AbstractMatcher
{
  private MatchWords _mw = null;
  private Map<Integer, List<String> > _mattributes = new HashMap<Integer, List<String> >();
  private Map<Integer, Object[] > _mstrict = new HashMap<Integer, Object[] >();
  
  
  /**
	 * Instantiates a new matcher.
	 */
	protected BasicMatcher()
	{}

  /* (non-Javadoc)
   * @see it.jrc.lt.core.component.Component#hasBeenInitialized()
   */
  public boolean hasBeenInitialized()
  {
  	if (getName() == null)
  		return false;
  	return true;
  }
  
  /* (non-Javadoc)
   * @see it.jrc.lt.core.component.Component#writeToStream(java.io.DataOutputStream)
   */
  public void writeToStream(DataOutputStream d)
  {
    Component.loggerMessageAndReturn("NullComponent: Operation can not be performed.");
  }

  /* (non-Javadoc)
   * @see it.jrc.lt.core.component.Component#readFromStream(java.io.DataInputStream)
   */
  public void readFromStream(DataInputStream d)
  {
    Component.loggerMessageAndReturn("NullComponent: Operation can not be performed.");
  }
  
  
  // ************************************  COMPILATION FEATURES ***************************************
  
  private static final class CompilationFeatures
  {
		static final ConfigurationFeature[] FEATURES=new ConfigurationFeature[]{};
	}
  
	/* (non-Javadoc)
	 * @see it.jrc.lt.core.component.Component#getCompilationFeatures()
	 */
	protected List<ConfigurationFeature> getCompilationFeatures()
	{
		return Collections.unmodifiableList(Arrays.asList(CompilationFeatures.FEATURES));
	}
	
	
	// ************************************  DEPLOYMENT FEATURES **************************************
	
	private static final class DeploymentFeatures
	{
		static final ConfigurationFeature PATTERNFILE			= ConfigurationFeature.createFeature("PatternFile", true, "");
		static final ConfigurationFeature FIELDSEPARATOR		= ConfigurationFeature.createFeature("FieldSeparator", false, "|");
		static final ConfigurationFeature KEYVALUESEPARATOR	= ConfigurationFeature.createFeature("KeyValueSeparator", false, ">");
		static final ConfigurationFeature[] FEATURES=new ConfigurationFeature[]{PATTERNFILE,FIELDSEPARATOR,KEYVALUESEPARATOR};
	}
	
	/* (non-Javadoc)
	 * @see it.jrc.lt.core.component.Component#getDeploymentFeatures()
	 */
	protected List<ConfigurationFeature> getDeploymentFeatures()
	{
		return Collections.unmodifiableList(Arrays.asList(DeploymentFeatures.FEATURES));
	}
	
	/* (non-Javadoc)
	 * @see it.jrc.lt.core.component.Component#initialize(it.jrc.lt.core.component.Configuration)
	 */
	protected boolean initialize(Configuration configuration)
	{
		// do nothing
		
		return false;
	}
	
	
	/**
	 * Loads the patternfile and initializes the internal MatchWords instance.
	 */
	protected void applySpecificSettings(Configuration configuration)
	{
		String patternfile=configuration.getFeature(DeploymentFeatures.PATTERNFILE.getName());
		String fieldseparator=configuration.getFeature(DeploymentFeatures.FIELDSEPARATOR.getName());
		// Every character gets a backslash so the separator is split literally; "|" becomes "\\|".
		String fieldseparatorsplit=fieldseparator.replaceAll("(.)","\\\\$1"); // quote characters, especially "|" because it is a special character in regex
		String keyvalueseparator=configuration.getFeature(DeploymentFeatures.KEYVALUESEPARATOR.getName());
		
		// the name of the component is the patternfile path relative to its grandparent directory
		File f=new File(patternfile);
		// Without a grandparent directory the whole path is the name; e.g. "a/b/c.txt" gives the name
		// "b/c.txt".
		String grandparent=f.getParentFile()==null ? null : f.getParentFile().getParent();
		String name=grandparent==null ? f.toString() : f.toString().substring(grandparent.length()+1);
		
		setName(name);
		
		Component.loggerMessage("component ["+getName()+"] uses patternfile ["+patternfile+"] "
			+("expected in format [pattern "+fieldseparator+" key"+keyvalueseparator+"value]"));
		
		Map<String,Integer> lattributes=new HashMap<String,Integer>();
		// the following Hashtable will store all matchwords-way pattern representation
		Hashtable<String,StringBuilder> ht=new Hashtable<String,StringBuilder>();
		// pre-defined facets
		_mattributes.put(0, null);
		_mattributes.put(1, null);
		_mattributes.put(2, null);
		_mattributes.put(3, null);
		
    BufferedReader br=null;
		try
		{
		try
		{			
			br=new BufferedReader(new InputStreamReader(new FileInputStream(new File(patternfile)),"UTF-8"));
			int l=0;
			String line=null;
			l1: while((line=br.readLine())!=null)
			{
				l++;
				String stream=line.trim();
				// remove a leading BOM
				if (stream.startsWith("\uFEFF"))
					stream=stream.substring(1).trim();
				
				// skip empty lines and comment lines
				if (stream.equals("") || stream.startsWith("#"))
					continue;
				
				// remove trailing comment
				int i=stream.lastIndexOf('#');
				if (i!=-1)
					stream = stream.substring(0, i);
				
				// search for the field separator
				i=stream.indexOf(fieldseparator);
				// skip line if fieldseparator is missing
				if (i==-1)
				{
					// a line of the form "@...]" is registered as a matcher prefix without facets
					if(stream.startsWith("@") && stream.endsWith("]"))
					{
						String mpattern=stream;
						StringBuilder sba=ht.get(mpattern);
						if (sba==null)
						{
							// A prefix line gets an empty builder, so its entry carries no facets
							// and no terminator.
							sba=new StringBuilder(1);
							ht.put(mpattern,sba);
						}
						else
						{
							String message="component ["+getName()+"] ignore line #["+l+"] ["+line+"]"+(
								" because matcher prefix ["+mpattern+"] is duplicate");
							Component.loggerMessage(message);
						}
					}
					else
						logger.warn("component ["+getName()+"] ignore line #["+l+"] ["+line+"] because without attributes");
					
					continue;
				}
				
				// normalization for matchwords
				String upattern=stream.substring(0,i).trim();
				// Spaced "&" and runs of symbols or whitespace collapse to a single '+', with
				// leading and trailing '+' removed, e.g. "New-York  City" becomes "New+York+City".
				String mpattern=upattern.replaceAll(" & ","\\+").replaceAll("[\\s!\"#\\$'\\(\\)\\*\\+,\\./:;<=>\\?@\\\\^`{\\|}~’\\-]+","\\+")
					.replaceFirst("^\\++","").replaceFirst("\\++$","");
				
				if ("".equals(mpattern))
				{
					// the line is malformed or contains only symbols
					logger.warn("component ["+getName()+"] ignore line #["+l+"] ["+line+"] "
						+"because matcher pattern ["+mpattern+"] is not valid");
					continue;
				}
				
				// strict pattern
				String spattern=null;
				
				// filter attributes
				String[] attributes=stream.substring(i+fieldseparator.length()).split(fieldseparatorsplit);
				
				List<String[]> combinations=new ArrayList<String[]>();
				for(String attribute: attributes)
				{
					// The key/value separator is used as a regex, and anything other than exactly
					// one key and one value rejects the whole line.
					String[] att=attribute.split(keyvalueseparator);
					if (att.length!=2)
					{
						logger.warn("component ["+getName()+"] ignore line #["+l+"] ["+line+"] "
							+"because attribute ["+attribute+"] is not valid");
						continue l1;
					}
					// filter also the "STRICT" attribute
					if ("STRICT".equals(att[0].trim()))
						spattern=att[1].trim();
					else
						combinations.add(new String[]{att[0].trim(),att[1].trim()});
				}
				
				// sort combinations to guarantee an unique key independently on the order used in the dictionary
				Collections.sort(combinations,new Comparator<String[]>(){
					public int compare(String[] o1, String[] o2)
					{
						int result=o1[0].compareTo(o2[0]);
						if (result==0)
							result=o1[1].compareTo(o2[1]);
						return result;
					}
				});
				// build string representing attributes (sorted)
				StringBuilder sb=new StringBuilder();
				for(String[] c: combinations)
					sb.append(c[0]).append(keyvalueseparator).append(c[1]).append(fieldseparator);
				String ssortedattributes=sb.toString();
				
				Integer ifacet=lattributes.get(ssortedattributes);
				// if it is not a strict pattern, then reuse possible facet of a same attribute series
				if (ifacet==null || spattern!=null)
				{
					ifacet=_mattributes.size();
					// convert attributes to internal representation
					List<String> ls=new ArrayList<String>();
					for(String[] as: combinations)
					{
						ls.add(as[0]);
						ls.add(as[1]);
					}
					_mattributes.put(ifacet,ls);
					if (spattern!=null)
					{
						// check correctness
						// offset at the beginning
						int ileft=0;
						// offset at the end
						int iright=0;
						for(int j=0;j<upattern.length();j++)
							if (Character.isLetterOrDigit(upattern.charAt(j)))
								break;
							else
								ileft++;
						for(int j=upattern.length()-1;j>=0;j--)
							if (Character.isLetterOrDigit(upattern.charAt(j)))
								break;
							else
								iright++;
						// An all-symbol user pattern leaves no letter or digit to anchor the
						// regex, so the line is dropped, although its attribute facet was already
						// registered above.
						if (ileft==upattern.length())
						{
							logger.warn("component ["+getName()+"] ignore line #["+l+"] ["+line+"] "
								+"because strict pattern ["+spattern+"] is for a user pattern ["+upattern+"] "
								+"which contains only non-letter-or-digit");
							continue;
						}
						
						// check correctness of the pattern
						Pattern ps=null;
						try
						{
							ps=Pattern.compile(spattern);
						}
						catch(PatternSyntaxException psex)
						{
							logger.warn("component ["+getName()+"] ignore line #["+l+"] ["+line+"] "
								+"because strict pattern ["+spattern+"] is not valid ("+psex.getMessage()+")");
							continue;
						}
						
						_mstrict.put(ifacet,new Object[]{ileft,iright,ps});
					}
					else
						lattributes.put(ssortedattributes,ifacet);
				}
				
				
				// matchwords ***
				sb=ht.get(mpattern);
				if (sb==null)
				{
					sb=new StringBuilder(2);
					sb.append((char)0x0003);
					ht.put(mpattern,sb);
				}
				else
				{
					String message="component ["+getName()+"] matcher pattern ["+mpattern+"] "
						+"at line #["+l+"] ["+line+"] is duplicate";
					Component.loggerMessage(message);
				}
				// insert the facet before the terminating 0x0003
				sb.insert(sb.length()-1,(char)(int)ifacet);
			}
		}
		finally
		{
			if (br!=null)
				br.close();
		}
		}
		catch(IOException ioex)
		{
			throw new MatcherException(ioex);
		}

		Component.loggerMessage("component ["+getName()+"] patternfile ["+patternfile+"] loaded; "
			+("found #["+_mattributes.size()+"] attribute combinations"));
		// The limit is 0xFFFE because each facet index must fit in one char and differ from
		// 0xFFFF.
		if(_mattributes.size()>0xFFFE)
			throw new MatcherException("component ["+getName()+"] can support max ["+(0xFFFF-1)+"] "
				+"different attribute combinations (in current patternfile ["+patternfile+"] "
				+"there are ["+_mattributes.size()+"])");
		_mw=MatchWords.getObject();
		_mw.init(ht);
		Component.loggerMessage("component ["+getName()+"] matchwords loaded with #["+ht.size()+"] patterns");
		ht=null;
	}
	
	
  public ArrayList<BasicMatchItem> mark(String inputText)
  {
  	final ArrayList<BasicMatchItem> result=new ArrayList<BasicMatchItem>();

  	MatchResult mr=new MatchResult(){
  		public void setWordCount(int wcount) {}
  		public void addMatch(char[] subtext,int ilength,String originalsurface,int tword,int tpos)
  		{
  			// retrieve pattern length
  			int patternlength=subtext[ilength+2];
  			// retrieve pattern
  			String pattern=String.valueOf(subtext,ilength-patternlength+1,patternlength);
  			// retrieve facets
  			List<Integer> lfacet=new ArrayList<Integer>();
  			int i=ilength+3,ic=0;
  			// Reads the facet chars written at load time until the 0x0003 terminator; the layout
  			// of subtext around ilength is set by MatchWords.
  			while((ic=subtext[i++])!=0x0003)
  				lfacet.add(ic);
  			
  			// start index and end index of pattern
  			int posstart = tpos;
  			int posend = tpos + originalsurface.length();

  			
  			logger.debug("found text ["+originalsurface+"] (at tword ["+tword+"] tpos ["+tpos+"]) "
  				+"matching pattern ["+pattern+"] (length ["+patternlength+"]) with facets "+lfacet);
  			for(int facet: lfacet)
  			{
  				int poss = posstart;
  				int pose = posend;

  				Object[] ao=_mstrict.get(facet);
  				if (ao!=null)
  				{
  					int left=(Integer)ao[0];
  					int right=(Integer)ao[1];
  					Pattern p=(Pattern)ao[2];
  					
  					// check if there is really an exact match
  					if (poss-left>=0)
  						poss-=left;
  					if (pose+right<=inputText.length())
  						pose+=right;
  					String surface=inputText.substring(poss,pose);
  					Matcher m=p.matcher(surface);
  					if (!m.find())
  						continue;
  					else
  					{
  						// normalization
  						if (left!=0 && m.start()-left==0)
  							poss+=left;
  						if (right!=0 && m.end()+right==surface.length())
  							pose-=right;
  					}
  				}

  				List<String> attributes=_mattributes.get(facet);
  				// End is stored inclusive, e.g. a surface of length 5 at tpos 10 gives [10,14].
  				// The attribute list is copied so items do not share the facet's list.
  				result.add(new BasicMatchItem(poss,pose-1,new ArrayList<String>(attributes)));
  			}
  			
  		}
  	};
  	_mw.match(inputText,mr);
  	
  	return result;
  }
  
  
  /**
   * Return a Map containing the list of the attributes.
   * @return 	the list of all the attributes available indexed by facets 
   * (see comments of the class for a definition of "facet")
   */
  public Map<Integer,List<String> > getAttributes()
  {
  	// The live internal map is returned, so changes made by callers affect later matches.
  	return _mattributes;
  }
}
