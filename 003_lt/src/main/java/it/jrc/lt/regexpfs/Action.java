/*
 * Holds one action as a label, a feature structure and two assignment lists, any of which may be
 * null. Setters store copies: label and structure go through their copy constructors, and lists go
 * into new ArrayLists holding the same element objects. Counts and indexed getters treat a null
 * list as empty and return null for an index out of range. The list getters return the stored list
 * itself.
 */
package it.jrc.lt.regexpfs;

import java.util.ArrayList;

public class Action {
	private Label label;
	private FeatureStructure fs;
	private ArrayList<FunctionalOperatorAssignment> foA;
	private ArrayList<BooleanPredicateAssignment>     boP;
	
	
	public int getNumFuncOperatorAssignments() {
		return (foA == null) ? 0 : foA.size();
	}

	public int getNumBooleanPredicates() {
		return ( boP == null) ? 0 :  boP.size();
	}

	
	public void setLabel(Label label) {
		this.label = (label != null) ? new Label(label) : null; 
	}
	
	public void setFS(FeatureStructure featureStructure) {
		this.fs = (featureStructure != null) ? new FeatureStructure(featureStructure) : null;
	}
	
	public void setFunctionalOperatorAssignment(ArrayList<FunctionalOperatorAssignment> foA) {
		// A null argument leaves the field null rather than empty, so the count reports 0 and the
		// list getter returns null.
		this.foA = (foA != null) ? new ArrayList<FunctionalOperatorAssignment>() : null;
		if (this.foA != null) {
			this.foA.addAll(foA);
		}
	}
	
	public void setBooleanPredicate(ArrayList<BooleanPredicateAssignment> boP) {
		this.boP = (boP != null) ? new ArrayList<BooleanPredicateAssignment>() : null;
		if (this.boP != null) {
			this.boP.addAll(boP);
		}
	}
	
	
	

	public FeatureStructure getFS() {
		return this.fs;
	}

	public Label getLabel() {
		return this.label;
	}

	public ArrayList<FunctionalOperatorAssignment> getFunctionalOperatorAssignment() {
		return this.foA;
	}
	
	public ArrayList<BooleanPredicateAssignment> getBooleanPredicates() {
		return this.boP;
	}

	
	public FunctionalOperatorAssignment getFunctionalOperatorAssignment(int i) {
		int num = (foA != null) ? foA.size() : 0;
		if (i >= 0 && i < num) {
			return foA.get(i);
		}
		return null;
	}
	
	public BooleanPredicateAssignment getBooleanPredicate(int i) {
		int num = (boP != null) ? boP.size() : 0;
		if (i >= 0 && i < num) {
			return boP.get(i);
		}
		return null;
	}
	

	public Action() {
		label = null;
		fs = null;
		foA = null;
		boP = null;
	}
	
	/**
	 * Copies through the setters, so the label, structure and lists are not shared with other,
	 * though the assignment elements themselves are.
	 */
	public Action(Action other) {
		setFS(other.fs);
		setLabel(other.label);
		setFunctionalOperatorAssignment(other.foA);
		setBooleanPredicate(other.boP);
	}
	
} // End class
