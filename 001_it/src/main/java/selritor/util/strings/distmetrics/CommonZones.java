package selritor.util.strings.distmetrics;

import selritor.util.arraylist.IntArrayList;
import selritor.util.suffixarray.SuffixArray;

/** 
 * <p>The underlying notion of distance is based on counting
 * symbols that belong to zones occurring in both strings.</p>
 */

 public class CommonZones extends AbstractDistanceMetric {

/** This parameter defines the minimum length of the 
 * common zone (minimum length of the common substring).
 */

 private int minLenOfLCS=4;

 public String getName() {
   return "CommonZones";
 }

 /* A bit more sofisticated set up */

 /* It seems it makes sense to set len of LCS equal to 
  * the avg word len value for the given dataset.
  */

  public float getDistance(String s1,String s2) {

int lenFirst=s1.length();
int lenSecond=s2.length();

// An empty string shares nothing, so the maximum distance of 1 is returned.
if (lenFirst==0 || lenSecond==0) return 1;

/** Some more elaborated measure could be used.
 * For example, we can decide to get 1-abs(avgLen-len1)/avgLen 
 * and 1-abs(avgLen-len2)/avgLen, add them to one another and divide 
 * by the sum of the lengths of the input strings.
 */

String text=s1+"\0"+s2+"\1";

SuffixArray sa=SuffixArray.createInstance(text);

/** N is the size of input into the suffix array =
 * size of the s1+size of the s2+2 separators.
 */

int N=sa.getLength();

IntArrayList inFirst=new IntArrayList();
IntArrayList inSecond=new IntArrayList();

boolean[] markFirst=new boolean[lenFirst];
boolean[] markSecond=new boolean[lenSecond];

java.util.Arrays.fill(markFirst,false);
java.util.Arrays.fill(markSecond,false);

for (int i=0;i<N;i++) {
   int next= sa.getSA(i);
   // Suffixes starting at the separators \0 or \1 are skipped, so zones never span the two
   // strings.
   if (text.charAt(next)>1) {  // The character at next could be a \0 or \1 separator
   int lcp= sa.getLCP(i);
   int minLCP=lcp;  // Used for marking a part of an input sequence that 
                    // will be counted later on

   if (lcp >= minLenOfLCS)
   {
     // With a large LCP the previous suffix in sorted order shares the prefix, so it belongs to
     // the same zone; this requires the first entry to have an LCP below the minimum.
     int previous=sa.getSA(i-1);

     if (previous < lenFirst)
     inFirst.add(previous);
     else inSecond.add(previous-lenFirst-1);

   int k;
   for (k=i; k<N; k++) {
    lcp= sa.getLCP(k);
    if (lcp < minLenOfLCS) 
      break;
    else if (lcp < minLCP) minLCP=lcp;
    next= sa.getSA(k);
    if (next < lenFirst) inFirst.add(next);
    else if (next > lenFirst) {
    inSecond.add(next-lenFirst-1);
    }
  }
   // The loop increment then revisits k, whose LCP ended the run.
   i=k-1; // -1 crucial, since in the next loop iteration the current k needs to be checked

   // Only zones that occur in both strings are marked.
   if (!inFirst.isEmpty() && !inSecond.isEmpty()) {

   /* Mark all characters in an input string that belong to the current
      common prefix.
    */

    for (int l=0;l<inFirst.size();l++) {
        int start=inFirst.get(l);
        // Marks the shortest common length in the run, so every listed occurrence gets the same
        // span.
        for (int p=start;p<start+minLCP;p++)
           markFirst[p]=true;
    }

   for (int l=0;l<inSecond.size();l++) {
        int start=inSecond.get(l);
        for (int p=start;p<start+minLCP;p++ )
           markSecond[p]=true;
    }
   }

  inFirst.clear();
  inSecond.clear();
}  // Big if
 } // Crucial check since separator chars are in SA as well
 }  // Big for

 int countFirst=0;
 int countSecond=0;

  for (int i=0;i<lenFirst;i++)
    if (markFirst[i]) countFirst++;

  for (int i=0;i<lenSecond;i++)
    if (markSecond[i]) countSecond++;

 // For 8 and 6 characters with 4 and 4 marked, the distance is 1-8/14, about 0.43.
 return 1-((float)(countFirst+countSecond))/((float)(lenFirst+lenSecond));
  }

 public void setProperties(java.util.Properties props) {
   String minLen=props.getProperty("MINLEN");
   if (minLen != null) {
    try {
    int minLenVal=Integer.parseInt(minLen);
    // Non-numeric or non-positive MINLEN values are ignored and the previous length kept.
    if (minLenVal>0) minLenOfLCS=minLenVal;
    } catch (Exception e) {}
  }
 }

 public String getConfiguration() {
  return this.getClass().getName()+": MINLEN:"+minLenOfLCS;
  }

}
