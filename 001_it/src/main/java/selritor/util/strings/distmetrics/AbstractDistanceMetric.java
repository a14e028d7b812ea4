package selritor.util.strings.distmetrics;

import java.util.Properties;

/**
 * <p>The classes implementing distance metrics expose such methods.</P>
 */


 public abstract class AbstractDistanceMetric {

        /**
        * Undefined distance value
     */

    public final static double UNDEF_DIST= -1.0;

    /**
     * Returns the name of the metric.
     */

    public abstract String getName();

     /**
      * Description of the distance measure. Useful when we want to compare
     * measures that sharea the same name but have different configurations.
     */

    protected String description="";

    /**
     * Sets the description for the metric instance.
     */

    public void setDescription(String d) {
        description=d;
    }

    /**
     * Gets the description for the metric instance.
     */
    public String getDesription() {
        return description;
    }

    /** Creates an instance of the class which implements a given metric.
     * @param type The type of the metric, e.g. Levenshtein.
     * @return Instance of the metric or null if a class was not found or exception occurs.
     */

    public static AbstractDistanceMetric getInstance(String type) {
        try {
            // Only classes in this package are found; a missing class, a failed construction or a
            // wrong subtype all return null.
            Class c = Thread.currentThread().getContextClassLoader().loadClass("selritor.util.strings.distmetrics." + type);
            AbstractDistanceMetric metric = (AbstractDistanceMetric) c.newInstance();
            return metric;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * <p>Creates an instance of the class which implements a given metric and
     * sets the configuration that is passed as the method parameter</p>
     * @param type The type of the metric, e.g. Levenshtein.
     * @return Instance of the metric or null if a class was not found or exception occurs.
     */

    public static AbstractDistanceMetric getInstance(String type, String configuration) {
        try {
            Class c = Thread.currentThread().getContextClassLoader().loadClass("selritor.util.strings.distmetrics." +
            type);
            AbstractDistanceMetric metric = (AbstractDistanceMetric) c.newInstance();
			// The instance is discarded when the configuration string has an odd number of tokens
			// or is null.
			if (metric.setProperties(configuration)) return metric;
			else return null;
        } catch (Exception e) {
            return null;
        }
    }


  /** <p>Computes the distance between a first input string and all
   * strings from the input array.</p> */

  public final float[] computeDistanceSet(String comparator,String[] inputStrings) {
      // A null array throws here; an empty array gives an empty result.
      int size=inputStrings.length;
      float[] results=new float[size];

      for (int strNum=0;strNum<size;strNum++)
            results[strNum]=getDistance(comparator,inputStrings[strNum]);

    return results;
  }

  /** Computes the distance between two input strings.
   * @param s1 First input string.
   * @param s2 Second imput string.
   */

    public abstract float getDistance(String s1, String s2);


        /**
	 * Sets the parameters for the distance metric.
	 * @param props The new properties of the metric.
	 */

    public abstract void setProperties(Properties props);
	
    /**
	 * <p>Sets the parameters for the distance metric. The configuration
	 * has the form par1:value1|par2:value2. The separator can also be a
	 * space or a tabulation symbol.</p>
	 * @return True if parameters where set correctly, false otherwise.
	 */

    public boolean setProperties(String configuration) {
	if (configuration==null) return false;
	// Space, tab, colon and bar all separate tokens, so "a:1|b:2" and "a 1 b 2" parse the same,
	// and no value may contain these characters.
	java.util.StringTokenizer sT = new java.util.StringTokenizer(configuration," \t:|",false);
	int numTokens=sT.countTokens();
	// An odd count means some key has no value; the tokens then cannot be paired.
	if (numTokens%2 != 0) return false; // A parameter without a value

	Properties newProps = new Properties();
	while (sT.hasMoreElements()) {
	    String attribute=sT.nextToken();
	    String value=sT.nextToken();
	    newProps.setProperty(attribute,value);
	}
	// Delegates to the subclass; whether unknown keys or bad values are rejected is up to that
	// implementation, yet true is still returned.
	this.setProperties(newProps);
	return true;
  }

	/**
	 * <p> Returns the configuration parameters of the metric.</p>
	 */

	public abstract String getConfiguration();
}
