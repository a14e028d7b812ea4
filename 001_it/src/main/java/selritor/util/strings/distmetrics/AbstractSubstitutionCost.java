package selritor.util.strings.distmetrics;

/** Defines interface for substitution cost calculation
 * for a pair of symbols. 
 */

 public abstract class AbstractSubstitutionCost {

         /**
     	   * Determines the substitution cost for an pair of symbols.
     	   * @param sym1 First input symbol.
     	   * @param pos1 Position of the symbol in the first input string.
     	   * @param sym2 Second input symbol.
     	   * @param pos2 Position of the symbol in the second input string.
    	   */

    	  public abstract float getCost(String sym1,int pos1,String sym2,int pos2);

        /** 
         * <p>Creates an instance of the class which implements a given substitution
         * cost function.</p>
         * @return Instance of the function or null if class was not found or there were
         * problems during instantiation.
        */

        public static AbstractSubstitutionCost getInstance(String type) {
        try {
            // Same loading rule as the other factories: the name must be a class in this package
            // with a no-argument constructor.
            Class c = Thread.currentThread().getContextClassLoader().loadClass("selritor.util.strings.distmetrics." +type);
            AbstractSubstitutionCost subCostFunc = (AbstractSubstitutionCost) c.newInstance();
            return subCostFunc;
        } catch (Exception e) {
            // All failures collapse to null.
            return null;
        }
    }

         /**
	      * Returns the name of the substitution cost type.
          * @return Name of the affine substitution cost function, e.g. simpleSubstitution.
	      */

         public abstract String getName();

    	  /**
    	   * Determines the maximum substitution cost.
    	   */

	      public abstract float getMaxCost();

        /**
	    * Determines the minimum substitution cost.
	    */

	    public abstract float getMinCost();

 }
