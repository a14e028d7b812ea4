/*
 * Scores how different two strings are. It repeatedly takes the longest common substring of at
 * least MINLEN characters and cuts its first occurrence out of both strings. Each such substring
 * adds its non-space length, reduced when non-space text comes before it. The distance is one
 * minus that total divided by the longer length.
 */
package selritor.util.strings.distmetrics;

import java.util.Properties;

import selritor.util.strings.StringFunctions;

public class WeightedLongestCommonSubstrings extends AbstractDistanceMetric
{
    private int minLenOfLCS = 3;
    @Override
	public String getConfiguration()
    {
	return(this.getClass().getName()+": MINLEN:"+this.minLenOfLCS);
    }
    private float computeLongestCommonSubstrings(String s1,String s2)
    {	
	int lenS1=s1.length();
	int lenS2=s2.length();
	
	// Strings shorter than the minimum end the recursion with zero.
	if((lenS1<this.minLenOfLCS)||(lenS2<this.minLenOfLCS))	return(0);
	
	String lcs=StringFunctions.LongestCommonSubstring(s1,s2);
	int lenLcs=lcs.length();
	
	if(lenLcs<this.minLenOfLCS) return(0);
	
	
	int start1=s1.indexOf(lcs);
	String newS1=s1.substring(0,start1)+s1.substring(start1+lenLcs);
	int start2=s2.indexOf(lcs);
	String newS2=s2.substring(0,start2)+s2.substring(start2+lenLcs);
		
	//calculates the weight of the LCS
	//the weight decreases for LCS that are preceeded by text 
	float weight=1;
	int count1=0,count2=0;	
	// Preceding text is counted only when the substring does not start on a space. Spaces before
	// it are never counted.
	if((s1.charAt(start1)!=' ')&&(start1>0))
	    while(start1>0)
	    {
		start1--;
		if(s1.charAt(start1)!=' ') count1++;
	    }
	if((s2.charAt(start2)!=' ')&&(start2>0)){
	    while(start2>0)
	    {
		start2--;
		if(s2.charAt(start2)!=' ') count2++;
	    }
	}
	if((count1>0)||(count2>0))
	{
	    int window=lenLcs+Math.max(count1,count2);
	    // Example: a 6-character substring with at most 2 non-space characters before it gives a
	    // window of 8 and a weight of (8-4)/8 = 0.5.
	    weight=(window-Math.max(4,Math.max(count1,count2)))/((float)window);
	}
	
	int whitespaces=0;
	for(int i=0;i<lenLcs;i++) if(lcs.charAt(i)==' ') whitespaces++;
	
	// Each call removes at least minLenOfLCS characters from each string, so the recursion ends.
	return((lenLcs-whitespaces)*weight+this.computeLongestCommonSubstrings(newS1,newS2));
    }    
    @Override
	public float getDistance(String s1,String s2)
    {
	float lcs=this.computeLongestCommonSubstrings(s1,s2);
	int lenS1=s1.length();
	int lenS2=s2.length();
	
	int maxLen;
	
	if(lenS1>lenS2) maxLen=lenS1;
	else maxLen=lenS2;
	return(1-(lcs/maxLen));
    }
    @Override
	public String getName()
    {
	return("WightedLongestCommonSubstrings");
    }
    @Override
	public void setProperties(Properties props)
    {
	String minLen=props.getProperty("MINLEN");
	if (minLen!=null) try
                          {
			      int minLenVal=Integer.parseInt(minLen);
			      // Non-positive or unparsable values keep the current minimum.
			      if(minLenVal>0)	this.minLenOfLCS=minLenVal;
                          }
                          catch (Exception ex) {}
    }
    
}
