/*
 * Computes the same prefix score as CommonPrefixSq, but lets one mismatch in the last character
 * count as a match.
 */
package selritor.util.strings.distmetrics;

import java.util.Properties;

public class CommonPrefixSq2 extends AbstractDistanceMetric{
    public String getConfiguration(){
	return(getClass().getName() + ": no parameters");
    }

    public float getDistance(String Input1, String Input2){
	int len1 = Input1.length();
	int len2 = Input2.length();
	int i = 0;
	for(; i < len1 && i < len2; i++)
	    if(Input1.charAt(i) == Input2.charAt(i))
		continue;
	    else
		break;
	// Applies only when both strings have the same length and differ only in their final
	// character, and only when Input2 ends in 'a'. "kotę" and "kota" thus score 0 instead of 1 -
	// 9/16.
	if(i == len1 - 1 && i == len2 - 1){
	    char c1 = Input1.charAt(i);
	    char c2 = Input2.charAt(i);
	    if((c1 == 'o' || c1 == 'ą' || c1 == 'ę' || c1 == 'y')
	       && c2 == 'a')
		i++;
	}
	return(1.0F - ((float)i*(float)i/(len1*len2)));
    }

    public String getName(){
	return("CommonPrefixSq2");
    }
    public void setProperties(Properties props){
	return;
    }
}
