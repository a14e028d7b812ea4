package it.jrc.lt.regexpfs;

/**
 * The left-hand side of a rule: the parse tree of its pattern.
 */
public class LeftHandSide
{
	private ParseNode root;

	public void setRoot(ParseNode root)
	{
		this.root = root;
	}

	public ParseNode getRoot()
	{
		return root;
	}

	public LeftHandSide()
	{
		root = null;
	}

	/**
	 * The root node is copied; its kids are shared with other (see ParseNode's copy constructor).
	 */
	public LeftHandSide(LeftHandSide other)
	{
		// A null root stays null in the copy.
		this.root = other.root != null ? new ParseNode(other.root) : null;
	}
}
