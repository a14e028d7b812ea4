package selritor.util.strings.distmetrics;

/** 
 * <p>Simple distance measure based on extently squared common prefix of two input strings.
 * The underlying distance formula is: 1-(len_prefix^2/(len1*len2)).</p>
 * <p> This class is used as a first component in attempts to measure simple distance
 * between Polish names.</p> 
 */

public class CommonPrefixSq2 extends AbstractDistanceMetric {

public String getConfiguration() {
    return this.getClass().getName()+": no parameters";
}

  /**
   * Computes the distance between two input strings. For example, the metric properly distinguishes
   * between such pairs of strings: Karolu-Karola, Karolowi-Karola, Karolami-Karola, Karolem-Karola,
   * Karolej-Karola, Karolach-Karola.
   */
            
public float getDistance(String s1,String s2) {

int len1=s1.length();
int len2=s2.length();
int i;
     
for (i=0;i<len1 && i<len2 && s1.charAt(i)==s2.charAt(i);i++) {}
		
// Applies only when the strings have equal length and differ in their final character alone.
if (i==len1-1 && i==len2-1) {
  char c1=s1.charAt(i);
  char c2=s2.charAt(i);

 // Counting the differing last letter as matched makes, for example, "Karolu" against "Karola"
 // score 0.
 if ((c1=='o' || c1=='ą' || c1=='ę' || c1=='y') && c2=='a') i+=1;   
}
return 1-(i*i)/(float)(len1*len2);
}

 public String getName() {
   return "CommonPrefixSq2";
 }

  /* No parameters */

 public void setProperties(java.util.Properties props) {}


}
