package it.jrc.lt.regexpfs.booleanOperator;

import it.jrc.lt.regexpfs.funop.NoSuchOperatorException;

import java.util.HashMap;

/**
 * BooleanOperatorCall
 * Resolves the call to boolean operators
 * The class implements the singleton pattern.
 *
 */

public class BooleanOperatorCall {
	/**
	 * Created on the first getInstance call and shared afterwards.
	 */
	private static BooleanOperatorCall instance = null;
	/**
	 * Cache of loaded operators, keyed by the value each returns from getName.
	 */
	private HashMap<String,BooleanOperator> operators;

	// constructor
	private BooleanOperatorCall() {
		setOperators(new HashMap<String,BooleanOperator>());
	}
	
	// retrieves boolean operators
	public HashMap<String,BooleanOperator> getOperators() {
		return operators;
	}

	// @param operators
	private void setOperators(HashMap<String,BooleanOperator> operators) {
		this.operators = operators;
	}
	
	public static BooleanOperatorCall getInstance() {
		if (null == instance) {
			instance = new BooleanOperatorCall();
		}
			return instance;
		}

	// @param operatorName
	private static boolean isRegistered(String operatorName) {
		// Always consults the shared instance's map.
		return getInstance().operators.containsKey(operatorName);		
	}

	/**
	 * Register a boolean operator
	 * @param operator
	 * @return
	 */
	private boolean  registerOperator(BooleanOperator operator) {
		// A name already present is not replaced; the first registration wins.
		if (operators.containsKey(operator.getName())) {
			return false;
		}
		operators.put(operator.getName(), operator);
		return true;
	}

	/**
     * Return a boolean operator via name
	 * @param operatorName
	 * @return
	 * @throws NoSuchOperatorException
	 */
	private BooleanOperator getOperatorViaName(String operatorName) throws NoSuchOperatorException {
		Object operator = operators.get(operatorName);
		if (null == operator){
			throw new NoSuchOperatorException("Boolean operator " + operatorName + " not available");
				}
		return (BooleanOperator) operator;
	}

	/**
	 * Method callOperator delegates the call to the appropriate boolean operator
	 * @param operatorName
	 * @param arguments
	 * @return boolean
	 * @throws Exception
	 */
	public boolean callOperator(String operatorName, String[] arguments) throws Exception {
		
		if ( operatorName == null ) {
			return false;
		}
		
		BooleanOperator fOp = null;
		// Lookup uses operatorName, but registration keys by getName(). The cache only hits when
		// the two agree; otherwise a fresh instance is loaded on each call.
		if (!isRegistered(operatorName)){
			fOp = BooleanOperator.getInstance(operatorName);
				if (fOp != null) {
					registerOperator(fOp);
				}
		}
		
		else{
			fOp =  getOperatorViaName(operatorName);
		}
		
		// A null name returns false, while a name that cannot be loaded throws.
		if (fOp == null) throw new NoSuchOperatorException("Boolean operator " + operatorName + " not available");
		// Arguments are passed through unchanged; each operator does its own validation.
		return fOp.computeValue(arguments);
	}	

}
