package selritor.util.strings.distmetrics;

/** 
 * <p>Simple distance measure based on extently squared
 * common prefix of two input strings. The underlying
 * distance formula is: 1-(len_prefix^2/(len1*len2)).</p>
 */

 public class CommonPrefixSq extends AbstractDistanceMetric  {

     public String getConfiguration() {
     return this.getClass().getName()+": no parameters";
     }

	/**
         * Computes the distance between two input strings.
         * @param s1,s2 Two input strings.
	 */
            
     public float getDistance(String s1,String s2) {

        int len1=s1.length();
        int len2=s2.length();
        int i;
        
         /* Check matching prefix */

        for (i=0;i<len1 && i<len2 && s1.charAt(i)==s2.charAt(i);i++) {}
    
        // For "abcd" and "abxy" the prefix is 2, so 1-4/16 = 0.75; identical strings give 0, and
        // an empty string gives NaN or Infinity.
        return 1-(i*i)/(float)(len1*len2);
     }

         /** Returns the name
	  */
        
         public String getName() {
           return "CommonPrefixSq";
         }

        /* No parameters */

         public void setProperties(java.util.Properties props) {}
 }
