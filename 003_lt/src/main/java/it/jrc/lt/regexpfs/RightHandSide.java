package it.jrc.lt.regexpfs;

import java.util.ArrayList;

/**
 * Class RightHandSide
 * 
 * Implements the RHS of a rule
 */
public class RightHandSide   
{

private Action actions[];


/**
 * Sets the Actions values of an ArrayList to these of this object 
 * @param newActions the actions to added to this object
 */
public void setActions(ArrayList<Action> newActions){
	int len = newActions.size();
	actions = new Action[len];
	for (int i=0;i < len;i++) {
		actions[i] = new Action(newActions.get(i));
	}
}

/**
 * Sets the Actions in an Action[] to these of this object 
 * @param newActions the actions to added to this object
 */
public void setActions(Action newActions[]){
	int len = newActions.length;
	actions = new Action[len];
	for (int i=0;i < len;i++) {
		actions[i] = newActions[i] != null ? new Action(newActions[i]) : null;
	}
}

/**
 * @return the action
 */
public Action[] getActions(){
	return actions;
}

public Action getAction(int i){
	return (i >=0 && i < actions.length) ? actions[i] : null;
}

/**
 * Creates 'empty' RHS for this object
 */
public RightHandSide(){
	actions = null;
}


/**
 * Copy constructor
 * @param r the RHS of a rule which is to be copied
 */
public RightHandSide(RightHandSide r){
	// Copies the source's actions, if any, through the array overload.
	if (r.actions != null) this.setActions(r.actions);
}

/**
 * @return the number of actions as an int
 */
public int getNumberActions(){
	// Throws on an RHS whose actions were never set.
	return actions.length;
}


}
