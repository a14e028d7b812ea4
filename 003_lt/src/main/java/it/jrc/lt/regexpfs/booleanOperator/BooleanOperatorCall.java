/*
 * Keeps one shared map from names to BooleanOperator instances. callOperator loads an operator on
 * its first use through BooleanOperator.getInstance, stores it, and then evaluates it on the given
 * arguments. Later calls with the same registered name reuse the stored instance.
 */
package it.jrc.lt.regexpfs.booleanOperator;

import it.jrc.lt.regexpfs.funop.NoSuchOperatorException;

public class BooleanOperatorCall {

	private static BooleanOperatorCall instance = null;
	
	
	private java.util.HashMap<String,BooleanOperator> operators;
	
	private BooleanOperatorCall(){
		setOperators (new java.util.HashMap<String,BooleanOperator>());
	}
	
	public java.util.HashMap<String,BooleanOperator> getOperators(
         ) {
		return operators;
	}

	/** Sets the operators map
	 @param aHashMap The set of operators
	 */
	private void setOperators (
						java.util.HashMap<String,BooleanOperator> aHashMap
						) {
		operators = aHashMap;


	}
	
	
	public static BooleanOperatorCall getInstance(){
		if(instance==null){instance = new BooleanOperatorCall();}
		return instance;
	}
	
	private static boolean isRegistered(String operatorName){
		return getInstance().operators.containsKey(operatorName);
	}
	
	/**
	 * The instance is stored under the name its getName returns, and a name that is already
	 * present is left unchanged.
	 */
	private boolean registerOperator(BooleanOperator m){
		
		if(operators.containsKey(m.getName())){
			return false;
		} else {
			operators.put(m.getName(), m);
			return true;
		}
		
	}
	
	
	
	/**
	 * Throws instead of returning null, so a caller never gets a null operator from this lookup.
	 */
	private BooleanOperator getOperatorViaName(String operatorName) throws NoSuchOperatorException{
		
		
		Object fO = operators.get(operatorName);	

		
		if(fO==null){throw new NoSuchOperatorException("Boolean operator "+operatorName+" not available");}
		return (BooleanOperator)fO;
		
		
	}

	public boolean callOperator(String operatorName, String[] arguments) throws Exception {
		
		// A null name returns false without loading anything.
		if(operatorName==null){return false;};
		
		
		BooleanOperator fOp=null;
		// This check goes through getInstance(), so the map must be reached through the shared
		// instance.
		if(!isRegistered(operatorName)){
		
			fOp = BooleanOperator.getInstance(operatorName);
			
			// The operator is not registered. Hence, we register it
			if(fOp!=null){registerOperator(fOp);}
	
		} else {
			
			fOp = getOperatorViaName(operatorName);
			
		}
		
		
		// Reached when the class could not be loaded or created, and the error is reported as a
		// NoSuchOperatorException.
		if(fOp==null){
			throw new NoSuchOperatorException("Boolean operator "+operatorName+" not available");
			
		}
		
		

		
		return fOp.computeValue(arguments);

	}
}
