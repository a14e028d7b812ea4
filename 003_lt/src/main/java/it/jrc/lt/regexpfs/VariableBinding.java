package it.jrc.lt.regexpfs;

/**
 * Binds a variable, identified by a byte id, to a string value.
 */
public class VariableBinding
{
  /** A constant indicating that the variable binding is left unbound. */
  public static final int UNBOUND = -1;

  /** The variable of this binding. */
  private byte variable;
  /** The value associated with the variable of this binding. */
  private String value;

  public void setVariableID(byte i)
  {
    variable = i;
  }

  public void setValue(String val)
  {
    value = val;
  }

  public byte getVariableID()
  {
    return variable;
  }

  public String getValue()
  {
    return value;
  }

  public VariableBinding()
  {
    variable = 0;
    value = null;
  }

  public VariableBinding(VariableBinding l)
  {
    variable = l.variable;
    value = l.value;
  }

  /**
   * Stores the given value directly rather than copying it.
   */
  public static VariableBinding createInstance(byte variable, String value)
  {
    VariableBinding vB = new VariableBinding();
    vB.variable = variable;
    vB.value = value;
    return vB;
  }

  /**
   * Bindings match when their ids are equal and their values are both null or have the same text.
   */
  public boolean isEqualTo(VariableBinding vB)
  {
    if (variable != vB.variable) return false;

    // 0: both values null, 1: exactly one null, 2: both set
    int equal = value == null ? vB.value == null ? 0 : 1 : vB.value == null ? 1 : 2;
    if (equal == 0) return true;
    if (equal == 1) return false;

    if (value.compareTo(vB.value) == 0) return true;

    return false;
  }

  /**
   * It overrides the {@link Object#toString()} method to serve a human readable representation of this object.
   *
   * @return The computed string representation of this object.
   * @see Object#toString()
   */
  public String toString()
  {
    return new StringBuilder("Variable Index:")
            .append(variable)
            .append(":")
            .append(value)
            .toString();
  }
}
