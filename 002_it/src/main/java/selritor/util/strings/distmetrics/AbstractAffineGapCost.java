package selritor.util.strings.distmetrics;

/**
 * Base for gap cost functions. getInstance creates subclasses by simple class name, so each
 * subclass needs a public no-argument constructor.
 */
abstract public class AbstractAffineGapCost {
    public abstract String getName();

    /** This static factory method creates an instance of the AbstractAffineGapCost
     *  subclass indicated as an argument.
     */
    public static AbstractAffineGapCost getInstance(String type){
	try{
	    // type is a simple class name looked up in this package, e.g.
	    // "DefaultAffineGapCostSmithWaterman".
	    Class c = Thread.currentThread().getContextClassLoader().loadClass("selritor.util.strings.distmetrics." + type);
	    AbstractAffineGapCost gapCostFunc = (AbstractAffineGapCost) c.newInstance();
	    return(gapCostFunc);
	}catch(Exception e){
	    // Any failure, including an unknown class or one that is not a subclass, is returned as
	    // null.
	    return null;
	}
    }

    /** A method computing an <I>actually used</I> affine gap cost for partial versions
     *  of the input strings; the partial versions are defined by start (including)
     *  and end (excluding). Please note that, as a convention start == end stands
     *  for a gap in the input string; thus start is greater than end indicates an error
     *  state.
     */
    public abstract float getCost(String input, int start, int end);

    /** Returns a maximum allowed cost of a gap for this affine gap cost function.
     */
    public abstract float getMaxCost();

    /** Returns a minimum allowed cost of a gap for this affine gap cost function.
     */
    public abstract float getMinCost();

}
