package it.jrc.lt.regexpfs;

/**
 * Class Rule
 * 
 * Implements a rule with a LHS and a RHS
 */
public class Rule   
{

static final int DEFAULT_PRIORITY = 0;

private String name;
private int priority;

private int beginLine;
private int beginColumn;

private RightHandSide rhs;
private LeftHandSide lhs;

/**
 * Sets the RHS of this Rule
 * @param rhs the right hand side of this Rule
 */
public void setRHS(RightHandSide rhs){
	this.rhs = rhs != null ? new RightHandSide(rhs) : null;
}

/**
 * @return the RHS for this Rule
 */
public RightHandSide getRHS(){
	return rhs;
}

/**
 * Sets the LHS of this Rule
 * @param lhs the left hand side of this Rule
 */
public void setLHS(LeftHandSide lhs){
	this.lhs = lhs != null ? new LeftHandSide(lhs) : null;
}

/**
 * @return the LHS for this Rule
 */
public LeftHandSide getLHS(){
	return lhs;
}

/**
 * sets the beginning line where the rule was created 
 *@param line -- the line where rule was created
 */
public void setBeginLine(int line){
	beginLine = line;
}


public int getBeginLine(){
	return beginLine;
}


/**
 * sets the beginning column where the rule was created
 *@param line -- the columns where rule was created
 */
public void setBeginColumn(int line){
	beginColumn = line;
}

public int getBeginColumn(){
	return beginColumn;
}
/**
 * sets the priority of this rule
 * @param priority the priority to be set
 */
void setPriority(int priority){
	this.priority = priority;
}

/**
 * sets the name of this rule
 * @param name the name of the rule to be set
 */
void setName(String name){
	this.name = name != null ? new String(name) : null;
}

/**
 * @return the name of the rule
 */
String getName(){
	return name;
}


/**
 * @return the priority of the rule
 */
int getPriority(){
	return priority;
}


/** creates with rhs and lhs set to null
 * @param priority the priority of this Rule
 */
public Rule(int priority){
	// Name and both sides remain null, as the no-argument constructor sets them explicitly.
	this.priority = priority;
}



/** creates with rhs and lhs set to null and priority 
 * to default priority
*/
public Rule(){
	priority = DEFAULT_PRIORITY;
	name = null;
	lhs = null;
	rhs = null;
}

/**
 * Copy constructor creates a copy of the rule
 * @param r the rule to copied to this rule
 */
public Rule(Rule r){
	setBeginColumn(r.beginColumn);
	setBeginLine(r.beginLine);
	setName(r.getName());
	setPriority(r.getPriority());
	// Both sides are copied, not shared, so editing the copy leaves the original rule unchanged.
	setRHS(r.rhs);
	setLHS(r.lhs);
}

public void printRule(){
	// Assumes an LHS is set with a root; a rule built without one throws here.
	LeftHandSide lhs = this.getLHS();
	ParseNode root = lhs.getRoot();
	root.print("");
}




}
