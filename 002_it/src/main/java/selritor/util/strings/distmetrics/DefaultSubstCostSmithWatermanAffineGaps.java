/*
 * Scores a pair of characters for alignment: 5 for an exact match, 3 when both belong to the same
 * group in approxChars, and -3 otherwise, including when a position lies outside its string.
 * Characters are compared by exact char value, so 'D' against 't' scores -3.
 */
package selritor.util.strings.distmetrics;

public class DefaultSubstCostSmithWatermanAffineGaps extends AbstractSubstitutionCost {

    private static final int EXACT_MATCH_SCORE          = 5;
    private static final int APPROX_MATCH_SCORE         = 3;
    private static final int MISMATCH_SCORE             = -3;

    /**
     * Each row is one group of characters treated as near-equal; the constructor builds the table
     * once per instance.
     */
    private char approxChars[][] = null;

    private void constructApproxCharsTables(){
	int len = 7;
	approxChars = new char[len][];
	approxChars[0] = new char[2];
	approxChars[0][0] = 'd';
	approxChars[0][1] = 't';
	approxChars[1] = new char[2];
	approxChars[1][0] = 'g';
	approxChars[1][1] = 'j';
	approxChars[2] = new char[2];
	approxChars[2][0] = 'l';
	approxChars[2][1] = 'r';
	approxChars[3] = new char[2];
	approxChars[3][0] = 'm';
	approxChars[3][1] = 'n';
	approxChars[4] = new char[3];
	approxChars[4][0] = 'b';
	approxChars[4][1] = 'p';
	approxChars[4][2] = 'v';
	approxChars[5] = new char[5];
	approxChars[5][0] = 'a';
	approxChars[5][1] = 'e';
	approxChars[5][2] = 'i';
	approxChars[5][3] = 'o';
	approxChars[5][4] = 'u';
	approxChars[6] = new char[2];
	approxChars[6][0] = ',';
	approxChars[6][1] = '.';
    }

    public DefaultSubstCostSmithWatermanAffineGaps(){
	constructApproxCharsTables();
    }

    public float getCost(String A, int positionInA, String B, int positionInB){
	int A_Len = A.length();
	int B_Len = B.length();
	if(A_Len <= positionInA || positionInA < 0)
	    return(MISMATCH_SCORE);
	if(B_Len <= positionInB || positionInB < 0)
	    return(MISMATCH_SCORE);
	char A_c = A.charAt(positionInA);
	char B_c = B.charAt(positionInB);
	if(A_c == B_c)
	    return(EXACT_MATCH_SCORE);
	int len = approxChars.length;
	// The flags are reset for each row, so both characters must sit in the same row. 'd' against
	// 't' meet in row 0 and score 3, while 'b' against 'd' fall in different rows and score -3.
	for(int k = 0; k < len; k++){
	    boolean A_cFound = false;
	    boolean B_cFound = false;
	    int numOfChars = approxChars[k].length;
	    for(int l = 0; l < numOfChars; l++){
		if(approxChars[k][l] == A_c)
		    A_cFound =  true;
		if(approxChars[k][l] == B_c)
		    B_cFound = true;
		if(A_cFound && B_cFound)
		    return(APPROX_MATCH_SCORE);
	    }
	}
	return(MISMATCH_SCORE);
    }

    public float getMaxCost(){
	return(EXACT_MATCH_SCORE);
    }

    public float getMinCost(){
	return(MISMATCH_SCORE);
    }

    public String getName(){
	return("DefaultSubstCostSmithWatermanAffineGaps");
    }
}
