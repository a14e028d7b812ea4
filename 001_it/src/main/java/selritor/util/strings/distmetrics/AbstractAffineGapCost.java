package selritor.util.strings.distmetrics;

/** Defines interface for affine gap cost calculation. 
 */

 public abstract class AbstractAffineGapCost {

    /**
	 * Determines the gap cost for a substring.
	 * @param s The input string.
	 * @param startOffset Starting offset of the substring in the input string.
	 * @param length Length of the substring in the input string.
	 */

	public abstract float getCost(String s,int startOffset,int length);

    /**
	 * Determines the maximum (highest) gap cost.
	 */

	public abstract float getMaxCost();

	/**
	 * Determines the minimum (lowest) gap cost.
	 */

	public abstract float getMinCost();

    /**
	 * Returns the name of the gap cost type.
     * @return Name of the affine gap cost type, e.g. simpleAffine.
	 */

    public abstract String getName();

    /** 
     * Creates an instance of the class which implements a given affine
     * gap cost method.
     * @param type The type of the affine gap cost function, e.g. simpleAffine.
     * @return Instance of the function or null if class was not found or has problems being instantiated.
     */

    public static AbstractAffineGapCost getInstance(String type) {
        try {
            // The type name is appended to this package name, so only classes in this package with
            // a public no-argument constructor can be loaded.
            Class c = Thread.currentThread().getContextClassLoader().loadClass("selritor.util.strings.distmetrics." + type);
            AbstractAffineGapCost gapCostFunc = (AbstractAffineGapCost) c.newInstance();
            return gapCostFunc;
        } catch (Exception e) {
            // Any failure, including a class that is not an AbstractAffineGapCost, yields null, so
            // callers must check for null.
            return null;
        }
    }

 }
