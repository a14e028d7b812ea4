package selritor.util.strings.distmetrics;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Base for string distance metrics. getInstance builds subclasses by simple class name, so each
 * subclass needs a public no-argument constructor.
 */
abstract public class AbstractDistanceMetric {
    protected String description = "";
    /**
     * Marks a distance that has not been computed; DistanceRecord starts with this value.
     */
    public static final double UNDEF_DIST = -1.0;

    public abstract String getName();

    public void setDescription(String d){
	description = d;
    }

    public String getDesription(){
	return(description);
    }

    /** This method computes a given distance metric for a String at hand
     *  and each String in a set of Strings passed as an array; an array of floats
     *  is returned where the distances are listed in the order of the Strings from the
     *  input array.
     */
    final public float[] computeDistanceSet(String comparator, String[] inputStrings){
        // An empty array yields an empty result, and results keep the input order.
        int size = inputStrings.length;
        float[] results = new float[size];
        for(int strNum = 0; strNum < size; strNum++)
            results[strNum] = getDistance(comparator, inputStrings[strNum]);
        return(results);
    }

    public abstract float getDistance(String Input1, String Input2);
    public abstract void setProperties(Properties prop);
    /** This static factory method creates an instance of the AbstractDistanceMetric
     *  subclass indicated as an argument.
     */
    public static AbstractDistanceMetric getInstance(String type){
	try{
	    Class c = Thread.currentThread().getContextClassLoader().loadClass("selritor.util.strings.distmetrics." + type);
	    AbstractDistanceMetric metric = (AbstractDistanceMetric) c.newInstance();
	    return(metric);
	}catch(Exception e){
	    return null;
	}
    }

    public static AbstractDistanceMetric getInstance(String type, String configuration){
	try{
	    Class c = Thread.currentThread().getContextClassLoader().loadClass("selritor.util.strings.distmetrics." + type);
	    AbstractDistanceMetric metric = (AbstractDistanceMetric) c.newInstance();
	    // The metric is returned only when its configuration string is accepted; otherwise the
	    // result is null.
	    if(metric.setProperties(configuration))
		return(metric);
	    return null;
	}catch(Exception e){
	    return null;
	}
    }

    public boolean setProperties(String configuration){
	if(configuration == null)
	    return(false);
	// Space, tab, colon and pipe all separate tokens, so "a:1|b 2" gives a=1 and b=2.
	StringTokenizer sT = new StringTokenizer(configuration, " \t:|", false);
	int numTokens = sT.countTokens();
	// Tokens pair up as attribute and value, so an odd count is rejected before anything is
	// applied.
	if(numTokens % 2 != 0) // format: attribute value
	    return(false);
	Properties newProps = new Properties();
	while(sT.hasMoreElements()){
	    String attribute = sT.nextToken();
	    String value = sT.nextToken();
	    // A repeated attribute keeps its last value.
	    newProps.setProperty(attribute, value);
	}
	// An empty string has zero tokens, so it passes an empty Properties and returns true.
	setProperties(newProps);
	return(true);
    }

    /** This method returns a string description of configuration for a given instance
     *  of the distance metric being used. This information may describe the name of
     *  the metric, the identification of the substitution cost function used,
     *  the identification of the gap cost function used, the identification of the
     *  tokenization function used, etc.
     */
    public abstract String getConfiguration();

}
