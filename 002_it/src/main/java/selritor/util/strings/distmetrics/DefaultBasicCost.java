/*
 * Gives a unit substitution cost: 0 when the two characters are equal and 1 otherwise. A position
 * outside either string makes charAt throw StringIndexOutOfBoundsException.
 */
package selritor.util.strings.distmetrics;

public class DefaultBasicCost extends AbstractSubstitutionCost {
    public float getCost(String input1, int token1, String input2, int token2){
	return((input1.charAt(token1) == input2.charAt(token2)) ? 0.0F : 1.0F);
    }

    public float getMaxCost(){ // cost of substitution of different characters
	return(1.0F);
    }

    public float getMinCost(){
	return(0.0F);
    }

    public String getName(){
	return("DefaultBasicCost");
    }

}
