/*
 * Holds a fixed array of VariableBinding entries, each copied on the way in from either an array
 * or a VariableBindingArrayList. Lookups by position return null, or -1 for the variable index,
 * when the array is absent or the index is out of range. equals delegates to IsEqualTo, which
 * first settles the cases where one or both arrays are missing and then compares lengths before
 * matching entries by variable ID and value.
 */
package it.jrc.lt.regexpfs;

public final class VariableBindings
{
  private VariableBinding[] bindings;

  public boolean equals(Object o)
  {
    return IsEqualTo((VariableBindings) o);
  }

  public int getNumBindings()
  {
    return bindings != null ? bindings.length : 0;
  }

  public void setBindings(VariableBinding[] bindings)
  {
	// A null argument leaves the current bindings unchanged rather than clearing them.
	if (bindings == null) return;
	  
	int len = bindings.length;
	this.bindings = new VariableBinding[len];
	for(int i = 0; i < len; i++) this.bindings[i] = new VariableBinding(bindings[i]);
  }

  public void setBindings(VariableBindingArrayList bindingsList)
  {
	if (bindingsList == null) return;
	  
	int len = bindingsList.size();
	this.bindings = new VariableBinding[len];
	for (int i = 0; i < len; i++) this.bindings[i] = new VariableBinding(bindingsList.get(i));
  }

  public VariableBinding getBinding(int index)
  {
	if (bindings == null) return null;
    return index >= 0 && index < bindings.length ? bindings[index] : null;
  }

  public byte getVariableIndex(int index)
  {
	if (bindings == null) return -1;
	return index >= 0 && index < bindings.length ? bindings[index].getVariableID() : -1;
  }

  public String getValue(int index)
  {
    if (bindings == null) return null;
	return index >= 0 && index < bindings.length ? bindings[index].getValue() : null;
  }

  public VariableBindings()
  {
	this.bindings = null;
  }

  public VariableBindings(VariableBindings b)
  {
  	int len = b.bindings.length;
  	bindings = new VariableBinding[len];
  	for (int i = 0; i < len; i++) bindings[i] = new VariableBinding(b.getBinding(i));
  }

  /** Order-independent comparison: every binding here must have an equal binding in the other object. */
  public boolean IsEqualTo(VariableBindings b)
  {
		// The code is 0 when both arrays are null, 1 when only one is, and 2 when both exist and
		// need a content check.
		int equal = bindings == null ? b.bindings == null ? 0 : 1 : b.bindings == null ? 1 : 2;
		if (equal == 0) return true;
		if (equal == 1) return false;
		
		int len0 = bindings.length;
		int len1 = b.bindings.length;
		// Equal lengths let the inner loop below use len0 as its bound when scanning the other
		// array.
		if (len0 != len1) return false;
		
		
  		for (int i = 0; i < len0; i++)
  		{
  			VariableBinding currentBinding = bindings[i];
  			boolean matchFound = false;
  			for (int j = 0; j < len0; j++)
  			{
  				VariableBinding currentBinding2 = b.bindings[j];
  				if (currentBinding.isEqualTo(currentBinding2))
  				{
  					matchFound = true;
  					break;
  				}
  			}
  			if (matchFound == false) return false;
  		}
		
		return true;
  }

  public String toString()
  {
    StringBuffer output = new StringBuffer();
    if (bindings == null) return null;
      
    output.append("Variable Bindings: ");
    int len = bindings.length;
    for (int i = 0; i < len; i++)
    {
      output.append(bindings[i].getVariableID());
      output.append(":");
      output.append(bindings[i].getValue());
    }
    return output.toString();
  }
}
