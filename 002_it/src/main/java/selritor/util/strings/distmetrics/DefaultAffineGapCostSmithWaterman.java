/*
 * Charges 5 to open a gap plus 1 per extra character, so a one-character gap costs 5 and a
 * three-character gap costs 7; start >= end costs 0.
 */
package selritor.util.strings.distmetrics;

public class DefaultAffineGapCostSmithWaterman extends AbstractAffineGapCost {
    public float getCost(String input, int start, int end){
        return((start >= end) ? 0.0F : 5.0F + (float)(end - 1 - start));
    }

    public float getMaxCost(){
        return(5.0F);
    }

    public float getMinCost(){
        return(0.0F);
    }

    public String getName(){
	return("DefaultAffineGapCostSmithWaterman");
    }

}
