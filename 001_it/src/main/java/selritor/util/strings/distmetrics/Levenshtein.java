package selritor.util.strings.distmetrics;

/**
 * <p>Levenshtein (edit) distance: the least number of single-character
 * insertions, deletions and substitutions turning one string into the other,
 * divided by the length of the longer string, so the result lies in <0;1>.</p>
 */

 public class Levenshtein extends AbstractDistanceMetric {

  /**
   * Number of edit operations, each costing 1.
   */
  private int editDistance(String s1,String s2) {

    int lenS1=s1.length();
    int lenS2=s2.length();

    // Only two rows of the table are kept, so memory grows with the length of s2 alone.
    int[] previous=new int[lenS2+1];
    int[] current=new int[lenS2+1];

    for (int j=0;j<=lenS2;j++) previous[j]=j;

    for (int i=1;i<=lenS1;i++) {
       current[0]=i;
       char c1=s1.charAt(i-1);
       for (int j=1;j<=lenS2;j++) {
          int cost=(c1==s2.charAt(j-1))?0:1;
          current[j]=Math.min(Math.min(previous[j]+1,current[j-1]+1),previous[j-1]+cost);
       }
       // After the swap, previous holds row i, so the result is read from previous once the loop
       // ends.
       int[] swap=previous; previous=current; current=swap;
    }
    return previous[lenS2];
  }

 /**
  * Computes Levenshtein distance in a range of <0;1>.
  * @param s1,s2 Two input strings.
  */

   public float getDistance(String s1,String s2) {

   int lenS1=s1.length();
   int lenS2=s2.length();

   int maxLen=(lenS1>lenS2)?lenS1:lenS2;

   // Two empty strings are identical: distance 0.
   if (maxLen==0) return 0;

   // Example: "kitten" and "sitting" need 3 edits; 3 / 7 gives about 0.43.
   return editDistance(s1,s2)/(float)maxLen;
  }

         /** Returns the name
	  * @return Name of the metric.
	  */

   public String getName() {
     return "Levenshtein";
   }

   public void setProperties(java.util.Properties props){ }

   public String getConfiguration() {
   return this.getClass().getName()+": no parameters";
  }

}
