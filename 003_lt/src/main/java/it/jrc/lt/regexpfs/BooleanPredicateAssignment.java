/*
 * Holds a boolean predicate's name and argument list and renders them as a " where
 * name(arg1,arg2)" clause. The name is copied on set, the arguments are copied into a new
 * ArrayList of the same elements, and indexed access returns null outside the list.
 */
package it.jrc.lt.regexpfs;

import java.util.ArrayList;

public class BooleanPredicateAssignment {
	private BooleanPredicateName operatorName;
	private ArrayList<Object> arguments;
	
	
	public BooleanPredicateName getName() {
		return this.operatorName;
	}
	
	public int getNumArguments() {
		return (arguments != null) ? arguments.size() : 0;
	}
	
	public ArrayList<Object> getArguments() {
		return this.arguments;
	}
	
	public Object getArgument(int i) {
		int numArguments = getNumArguments();
		if (i >= 0 && i < numArguments) {
			return arguments.get(i);
		}
		return null;
	}
	
	
	public void setName(BooleanPredicateName name) {
		this.operatorName = (name != null) ? new BooleanPredicateName(name) : null;
	}
	
	public void setArguments(ArrayList<Object> newArguments) {
		// A null list is ignored, leaving any earlier arguments in place rather than clearing
		// them.
		if (newArguments == null) { return; }
		this.arguments = new ArrayList<Object>();
		arguments.addAll(newArguments);
	}
	
	
	public BooleanPredicateAssignment() {
		this.operatorName = null;
		this.arguments    = null;
	}
	
	public BooleanPredicateAssignment(BooleanPredicateAssignment other) {
		setName(other.getName());
		setArguments(other.getArguments());
	}

	
	
	
	public String toString() {
		StringBuffer out = new StringBuffer();
		out.append(" where ");
		int len = this.getNumArguments();
		out.append(this.getName().toString());
		out.append("(");
			// Commas go only between arguments, so arguments a and b give " where p(a,b)" and no
			// arguments give " where p()".
			for (int i = 0; i < len; i++) {
				out.append(this.getArgument(i).toString());
				if (i < len - 1) {
					out.append(",");
				}
			}
		out.append(")");
		return out.toString();
	}
	 
	public String specialToString() {
		StringBuffer out = new StringBuffer();
		out.append(" where ");
		int len = this.getNumArguments();
		// Only the name uses specialToString here; the arguments still use toString.
		out.append(this.getName().specialToString());
		out.append("(");
			for (int i = 0; i < len; i++) {
				out.append(this.getArgument(i).toString());
				if (i < len - 1) {
					out.append(",");
				}
			}
		out.append(")");
		return out.toString();
	}
} // End BooleanPredicateAssignment
