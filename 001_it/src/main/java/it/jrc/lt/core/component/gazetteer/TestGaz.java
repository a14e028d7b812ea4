/*
 * Small manual driver that builds a gazetteer from a file. It splits a sample sentence on single
 * spaces and calls lookUpLongestPrefix on each token in turn, without printing any result.
 */
package it.jrc.lt.core.component.gazetteer;

import java.util.StringTokenizer;

public class TestGaz {

    
    
 public static void main (String[] args) {
     
     
     
     AbstractGazetteer myGaz = AbstractGazetteer.createInstance("basicGazetteer");

     myGaz.readFromFile("D:\\work\\my_soft\\EventLinking\\resources\\HypernymOverlap\\NEW_hypernyms.gz");
     
     
     
     String sampleText = "Microsoft Windows Extra Test one two three";
     
     StringTokenizer st = new StringTokenizer(sampleText, " ");
     
     while (st.hasMoreTokens()) {
	 
	 String next = st.nextToken();
	 
	 myGaz.lookUpLongestPrefix(next.toCharArray());
	 
     }
     
     
     
     
     
 }
    
    
}
