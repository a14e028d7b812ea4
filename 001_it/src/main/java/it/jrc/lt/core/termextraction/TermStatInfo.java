/*
 * Holds the two counts kept for each term: how many times it occurs in total and how many
 * documents contain it, with setters and increments for the code that builds those counts.
 */
package it.jrc.lt.core.termextraction;

public class TermStatInfo {

   private int totFreq;
   private int docFreq;
  
   public TermStatInfo(int freq, int docFreq) {
	   totFreq = freq; this.docFreq = docFreq;
   }
   
   public TermStatInfo() {
	   totFreq = docFreq = 0;
   }
   
   public int getTotalFrequency() {
	   return totFreq;
   }
   
   public void setTotalFreq(int freq) {
	   totFreq = freq;
   }
   
   /**
    * Returned as a double so callers that divide by it get floating-point results.
    */
   public double getDocFreq() {
	   return docFreq;
   }
   
   public void setDocFreq(int df) {
	   docFreq = df;
   }
   
   public void incrementTotalFreq() {
	  totFreq++;
   }
   
   public void decreaseTotalFreqBy(int n) {
	  totFreq -= n;
   }
   
   public void incrementDocFreq() {
	   docFreq++;
   }
   
   public String toString() {
	   final StringBuilder sb = new StringBuilder();
	   sb.append("tf:").append(totFreq).append(" df:").append(docFreq);
	   return sb.toString();
   }
   
}
