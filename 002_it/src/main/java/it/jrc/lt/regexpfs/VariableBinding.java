package it.jrc.lt.regexpfs;

/**
 * Pairs a byte variable id with a String value.
 */
public class VariableBinding{

  public static final int UNBOUND = -1;

  private byte   variable;
  private String value;

  public void setVariableID(byte i){ variable = i; }
  public void setValue(String val){ value = val; }
  
  public byte   getVariableID(){ return variable; }
  public String getValue(){ return value; }
  
  public VariableBinding(){
    variable = 0;
    value    = null;
  }
  
  public VariableBinding(VariableBinding l){
    variable = l.variable;
    value    = l.value;
  }

  /** A factory method binding the given variable to the given value.
   * @param variable id of the variable.
   * @param value value bound to the variable.
   * @return new instance of a variable binding.
   */
  public static VariableBinding createInstance(byte variable, String value){
    VariableBinding vB = new VariableBinding();
    vB.variable = variable;
    vB.value    = value;
    return vB;
  }
  
  public boolean isEqualTo(VariableBinding vB){
    if (variable != vB.variable) return false;
    // 0 = both values null, 1 = exactly one null, 2 = both non-null, so compareTo is only reached
    // when it cannot throw.
    int equal = value==null ? vB.value == null ? 0 : 1 : vB.value==null ? 1 : 2;
    if (equal == 0) return true;
    if (equal == 1) return false;
    return value.compareTo(vB.value) == 0;
  }

  public String toString(){
    return "Variable Index:"+variable+":"+value;
  }
}
