/*
 * Returns a similarity score rather than a penalty: 1 for equal characters, -2 for different ones,
 * and 0 when either position falls outside its string, so out-of-range positions raise no index
 * exception.
 */
package selritor.util.strings.distmetrics;

public class DefaultSubstCostSmithWaterman extends AbstractSubstitutionCost {

    public DefaultSubstCostSmithWaterman(){
    }

    public String getName(){
	return("DefaultSubstCostSmithWaterman");
    }

    public float getCost(String A, int positionInA, String B, int positionInB){
	int lengthA = A.length();
	int lengthB = B.length();
	if(lengthA <= positionInA || positionInA < 0)
	    return(0.0F);
	if(lengthB <= positionInB || positionInB < 0)
	    return(0.0F);
	return((A.charAt(positionInA) == B.charAt(positionInB)) ? 1.0F : -2.0F);
    }

    public float getMaxCost(){
	return(1.0F);
    }

    public float getMinCost(){
	return(-2.0F);
    }

}
