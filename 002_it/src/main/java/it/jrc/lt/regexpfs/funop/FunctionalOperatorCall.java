/*
 * Dispatches operator calls by name through one shared registry. callOperator uses a cached
 * instance if there is one; otherwise it loads one with FunctionalOperator.getInstance, caches it
 * under the name the operator reports, and then runs computeValue on the arguments. The map lives
 * in a lazily created singleton, and isRegistered always checks that singleton rather than the
 * current object.
 */
package it.jrc.lt.regexpfs.funop;

import java.util.HashMap;

public class FunctionalOperatorCall {
	private static FunctionalOperatorCall instance = null;
	private HashMap<String,FunctionalOperator> operators;
	
	private FunctionalOperatorCall()
	{
		setOperators(new HashMap<String,FunctionalOperator>());
	}
	public HashMap<String,FunctionalOperator> getOperators()
	{
		return operators;
	}
	private void setOperators(HashMap<String,FunctionalOperator> aHashMap)
	{
		operators=aHashMap;
	}

	/**
	 * Built on first request, so every later caller shares the same object and operator cache.
	 */
	public static FunctionalOperatorCall getInstance()
	{
		if(null == instance)
		{
			instance = new FunctionalOperatorCall();
		}
		return instance;
	}

	private static boolean isRegistered(String operatorName)
	{
		return FunctionalOperatorCall.getInstance().operators.containsKey(operatorName);
	}

	private boolean registerOperator(FunctionalOperator m)
	{
		// The key is getName(), not the requested name; if the key already exists, the existing
		// entry is kept and the new object is dropped.
		if(operators.containsKey(m.getName()))
		{
			return false;
		}
		operators.put(m.getName(),m);
		
		return true;
	}
	
	private FunctionalOperator getOperatorViaName(String operatorName) throws NoSuchOperatorException
	{
		Object fO=operators.get(operatorName);
	    if(null==fO)
	    {
	    	throw new NoSuchOperatorException("Operator " + operatorName+ " not available");
	    }
	    return (FunctionalOperator) fO;
	}
	
	public String callOperator(String operatorName, String[] arguments) throws Exception
	{
		if(operatorName==null) {
			return null;
		}
		FunctionalOperator fOp=null;
		// The lookup uses the requested name and registration uses getName(); the two agree for
		// the shown operators, whose getName returns their simple class name.
		if(!isRegistered(operatorName)) {
			fOp=FunctionalOperator.getInstance(operatorName);
			if(fOp!=null) {
				registerOperator(fOp);
			}
		} else {
			fOp=getOperatorViaName(operatorName);
		}
		
		// Reached when the class could not be loaded or created, so an unknown name raises
		// NoSuchOperatorException instead of returning null.
		if(fOp==null) {
			throw new NoSuchOperatorException("Operator " + operatorName+ " not available");
		}
		
		return fOp.computeValue(arguments);
	}
}
