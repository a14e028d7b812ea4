package selritor.util.strings.distmetrics;

/** <p>Computes a bag distance between two input strings. The
 * underlying notion of distance is the larger of the numbers of
 * characters in either input string that have no matching
 * counterpart in the other one.
 * </p>
 */

 public class BagDistance extends AbstractDistanceMetric {

  /**
   * Returns the larger count of characters unmatched in either string, each character matched at
   * most once, so for "aab" and "abb" the result is 1.
   */
  private float bagDistanceInCharacters(String s1,String s2) {

    int lenS1=s1.length();
    int lenS2=s2.length();

    int inS1andNotInS2=lenS1;
    int inS2andNotInS1=lenS2;

    char currentInS1;
    char currentInS2;

    boolean [] hits= new boolean [lenS1];

    java.util.Arrays.fill(hits,false);

    // Some traversal direction does not matter... :)

    for (int i=0;i<lenS2;i++) {

       currentInS2=s2.charAt(i);

       for (int j=0;j<lenS1;j++) {
            // Without the mark, one character in s1 could absorb several equal characters of s2.
            if (!hits[j]) {  // To be sure each element is counted only once
            currentInS1=s1.charAt(j);
	    if (currentInS1==currentInS2) {
	    inS1andNotInS2--;
            hits[j]=true;
            // Stopping at the first match consumes only one counterpart per character.
            break;  // Important row
   	        }
           }
     }
   }

   hits = new boolean [lenS2];
   java.util.Arrays.fill(hits,false);

   for (int i=0;i<lenS1;i++) {

       currentInS1=s1.charAt(i);

       for (int j=0;j<lenS2;j++) {
	    if (!hits[j]) { // Same reasons as above
	    currentInS2=s2.charAt(j);
	    if (currentInS1==currentInS2)
	    {
        inS2andNotInS1--;
        hits[j]=true;
	    break; // Important row
       	    }
   	 }
    }
   }

    // The counters start at the length and drop by at most one per character, so they never go
    // below zero.
    if (inS1andNotInS2<0)  inS1andNotInS2*=-1;  // Absolute value
    if (inS2andNotInS1<0)  inS2andNotInS1*=-1;

    return (inS1andNotInS2>inS2andNotInS1) ? inS1andNotInS2 : inS2andNotInS1;
  }

 /** 
  * Computes bag distance in a range of <0;1>.
  * @param s1,s2 Two input strings.
  */

   public float getDistance(String s1,String s2) {

   float value=bagDistanceInCharacters(s1,s2);

   int lenS1=s1.length();
   int lenS2=s2.length();

   int maxLen=(lenS1>lenS2)?lenS1:lenS2;

   // Two empty strings give 0/0, which is NaN in float arithmetic.
   return value/maxLen;
}

         /** Returns the name
	  * @return Name of the metric.
	  */

   public String getName() {
     return "BagDistance";
   }

   public void setProperties(java.util.Properties props){ }

   public String getConfiguration() {
   return this.getClass().getName()+": no parameters";
  }

}
