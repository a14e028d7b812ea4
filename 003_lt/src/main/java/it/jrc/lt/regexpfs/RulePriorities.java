/*
 * Holds an array of RulePriority entries, each stored as a copy so the caller's objects are not
 * shared; lookups by index return null outside the array bounds.
 */
package it.jrc.lt.regexpfs;

import java.util.ArrayList;

public class RulePriorities
{
  private RulePriority[] priorities;

  public RulePriority getRulePriority(int i)
  {
    return i >= 0 && i < priorities.length ? priorities[i] : null;
  }

  public RulePriority[] getRulePriorities()
  {
    return priorities;
  }

  public void setRulePriorities(RulePriority[] newPriorities)
  {
	    int len = newPriorities.length;
		this.priorities = new RulePriority[len];
	
		// Null entries stay null in the copy; the others go through the RulePriority copy
		// constructor.
		for (int i = 0; i < len; i++) this.priorities[i] = newPriorities[i] != null ? new RulePriority(newPriorities[i]) : null;
  }
  
  public void setRulePriorities(ArrayList<RulePriority> newPriorities)
  {
    int len = newPriorities.size();
	this.priorities = new RulePriority[len];

	for (int i = 0; i < len; i++) this.priorities[i] = new RulePriority(newPriorities.get(i));
  }
  public RulePriorities()
  {
	this.priorities = null;
  }

  public RulePriorities(RulePriorities p)
  {
	setRulePriorities(p.priorities);
  }
}
