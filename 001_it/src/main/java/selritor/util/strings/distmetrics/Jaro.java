package selritor.util.strings.distmetrics;

/**
 * <p>The distance measure is proposed to compare names
 * from record linkage and census military domains. The
 * underlying notion of distance is based on counting
 * transpositions of common characters among the input strings.</p>
 */

public class Jaro extends AbstractDistanceMetric {

/* The Jaro distance is considered to work better for
 * medium sized strings, around 7 symbols.
 * Moreover, the percentage of renderings of
 * the same word with the diacriticts changed is lower
 * (e.g. the question is wheter J.Paweł should be treated as
 * a rendering of Jan Paweł).
 */

 private static StringBuffer[] getCommonCharacters(String s1,String s2,int dist) {

int lenS1=s1.length();
int lenS2=s2.length();

StringBuffer[] commonChars=new StringBuffer[2];
commonChars[0]=new StringBuffer();
commonChars[1]=new StringBuffer();

boolean[] marked = new boolean[lenS2];

java.util.Arrays.fill(marked,false);

for (int i=0; i< lenS1; i++) {

  boolean chFound=false;

  char ch=s1.charAt(i);

    // Matches are searched only within dist positions of i in s2, clamped to the string bounds.
    int j=Math.max(0,i-dist);
    int upperb=Math.min(i+dist+1,lenS2);

  while (j<upperb)
    {
    if (!marked[j] && s2.charAt(j)==ch)
       {
       // Marking stops one s2 character being matched to several s1 characters.
       marked[j]=true;
       chFound=true;
       break;
       }
   j++;
   }  // inner while
  if (chFound) commonChars[0].append(ch);
 } // outer for

/**
 * <p>Collects second array of common characters in intertwingled order.
 */

/* One pass through the character array 
 * of length lenS2 is enough here. */


for (int i=0; i<lenS2; i++)
{
  // Reads matched s2 characters in s2 order, so comparing position by position with the s1-ordered
  // list counts out-of-order pairs.
  if(marked[i]) commonChars[1].append(s2.charAt(i));
}

return commonChars;
}


    /** <p> Measures distances between two input strings. </p>
     *  @param s1,s2 Two input strings.
     */


   public float getDistance(String s1,String s2) {

    int lenS1=s1.length();
    int lenS2=s2.length();

    // Window is max length/2 minus 1, floored at 0: lengths 8 and 6 give 3.
    int dist=((Math.max(lenS1,lenS2)/2) > 1) ? (Math.max(lenS1,lenS2)/2)-1 : 0;

    StringBuffer[] commonChars= getCommonCharacters(s1,s2,dist);

    int lenCommon=commonChars[0].length();

    // No common characters also covers empty strings and avoids dividing by zero below.
    if (lenCommon == 0) return 1;

    int transpositions=0;
    char c1;
    char c2;

    for (int i=0; i<lenCommon; i++)
    {
    c1=commonChars[0].charAt(i);
    c2=commonChars[1].charAt(i);

    if (c1!=c2)
      transpositions++;
    }

    // Integer division: each transposition is two mismatched positions, and an odd count rounds
    // down.
    transpositions/=2;

    // One minus the mean of three ratios, so identical strings give 0.
    return 1-((float)lenCommon/(float)lenS1 + (float)lenCommon/(float)lenS2+
    ((float)(lenCommon-transpositions)/(float)lenCommon))/3;
   }

   public String getName() {
     return "Jaro";
   }

   public void setProperties(java.util.Properties props){ }

   public String getConfiguration() {
   return this.getClass().getName()+": no parameters";
  }

}
