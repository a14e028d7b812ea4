package selritor.util.strings.distmetrics;

/**
 * Base for character substitution costs. Subclasses are created by simple class name in this
 * package and need a public no-argument constructor.
 */
abstract public class AbstractSubstitutionCost {
    public abstract String getName();

    /** This static factory method creates an instance of the AbstractSubstitutionCost
     *  subclass indicated as an argument.
     */
    public static AbstractSubstitutionCost getInstance(String type){
	try{
	    Class c = Thread.currentThread().getContextClassLoader().loadClass("selritor.util.strings.distmetrics." + type);
	    AbstractSubstitutionCost subCostFunc = (AbstractSubstitutionCost) c.newInstance();
	    return(subCostFunc);
	}catch(Exception e){
	    // Any failure to load, instantiate or cast the class yields null.
	    return null;
	}
    }

    /** Returns the cost of substituting the character at position start1 in input1
     *  with the character at position start2 in input2.
     */
    public abstract float getCost(String input1, int start1, String input2, int start2);

    /** Returns a maximum allowed cost of a substitution according to this substitution
     *  cost function.
     */
    public abstract float getMaxCost();

    /** Returns a minimum allowed cost of a substitution according to this substitution
     *  cost function.
     */
    public abstract float getMinCost();

}
