/*
 * Scores two strings by their common prefix: 1 minus the square of its length over the product of
 * both lengths. "kota" and "kot" give 1 - 9/12 = 0.25, and equal strings give 0.
 */
package selritor.util.strings.distmetrics;

import java.util.Properties;

public class CommonPrefixSq extends AbstractDistanceMetric{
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
	return(1.0F - ((float)i*(float)i/(len1*len2)));
    }

    public String getName(){
	return("CommonPrefixSq");
    }
    public void setProperties(Properties props){
	return;
    }
}
