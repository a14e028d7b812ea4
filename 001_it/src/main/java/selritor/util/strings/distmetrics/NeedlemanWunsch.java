package selritor.util.strings.distmetrics;

import java.util.Properties;

/**
 * Needleman-Wunsch algorithm
 * This variant uses a configurable gap cost and a configurable substitution cost function,
 * so it can be used to compute distances with an arbitrary value for substitution costs.
 * It provides a global alignment.
 */
public class NeedlemanWunsch extends AbstractDistanceMetric {

    private float gapCost ;
    private AbstractSubstitutionCost subCostFunc ;

    public NeedlemanWunsch() {
        gapCost = 2.0f ;
        subCostFunc = new DefaultBasicCost() ;
    }

    public String getConfiguration() {
        return getClass().getName() + ": GAPCOST:" + gapCost + " SUBSTCOSTFUNCTION:" + subCostFunc.getName() ;
    }

    /**
     * Raw alignment cost; an empty side returns the other length times gapCost.
     */
    private float getNeedlemanWunschScore(String s, String t) {
        int n = s.length ();
        int m = t.length ();

        if( n == 0 ) {
            return m * gapCost;
        }
        if( m == 0 ) {
            return n * gapCost;
        }

        float[][] d = new float[n + 1][m + 1];

        int i=0;
        // The borders hold multiples of gapCost, so each leading gap costs gapCost.
        for( i = 0; i <= n; i++ ) {
            d[i][0] = i * gapCost ;
        }

        int j=0;
        for( j=0;j <= m; j++ ) {
            d[0][j] = j * gapCost ;
        }

        for( i = 1; i <= n; i++ ) {
            for( j = 1; j <= m; j++ ) {
                float cost = subCostFunc.getCost(s,i-1,t,j-1);
                d[i][j] = Math.min( Math.min(d[i-1][j] +  gapCost, d[i][j-1] + gapCost), d[i-1][j-1] + cost ) ;
            }
        }
        return d[n][m];
    }

	/**
	 * Normalization divides by the longer length times the larger of gapCost and the maximum
	 * substitution cost, e.g. lengths 4 and 5 with gapCost 2 and maxCost 1 give 5*2 = 10.
	 */
	public float getDistance(String s1, String s2) {
        float needlemanWunschScore = getNeedlemanWunschScore(s1, s2);
        float maxValue = Math.max(s1.length(),s2.length());
        float minValue = maxValue;
        if(subCostFunc.getMaxCost() > gapCost) {
            maxValue *= subCostFunc.getMaxCost();
        } else {
            maxValue *= gapCost;
        }
        if(subCostFunc.getMinCost() < gapCost) {
            minValue *= subCostFunc.getMinCost();
        } else {
            minValue *= gapCost;
        }

        // A negative lower bound shifts both score and maximum up by its magnitude so the ratio
        // starts at zero.
        if(minValue < 0) {
            maxValue-=minValue;
            needlemanWunschScore-=minValue;
        }
        // A zero maximum, such as two empty strings, is defined as distance 0.
        return (maxValue==0)? 0 : needlemanWunschScore / maxValue ;
	}

    public String getName() {
    	return "NeedlemanWunsh" ;
    }

	public void setProperties(Properties props) {
		String gapCost = props.getProperty("GAPCOST");
		String substCostFunction = props.getProperty("SUBSTCOSTFUNCTION");

        if(gapCost != null) {
            try {
                // Any float, including zero or negative, is accepted as the gap cost.
                this.gapCost = Float.parseFloat(gapCost) ;
            } catch (Exception e) {
            }
        }
        if(substCostFunction != null) {
            try {
                AbstractSubstitutionCost newSubstCost = AbstractSubstitutionCost.getInstance(substCostFunction);
                if (newSubstCost != null) {
                    this.subCostFunc = newSubstCost;
                }
            } catch (Exception e) {
            }
        }
    }
}
