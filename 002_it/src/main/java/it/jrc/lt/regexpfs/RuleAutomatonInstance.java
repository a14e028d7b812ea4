/*
 * Holds one in-progress match of a rule automaton: the automaton state reached, the ids of the
 * next disjunction and of the previous instance, and optional label and variable bindings. The
 * copy constructor, createInstance and the binding setters store copies of the bindings they are
 * given, so later changes to the caller's objects do not reach this instance, while the state
 * reference is shared. Equality compares every field but the hash uses only the state, so equal
 * instances always hash alike, and instances that differ only in ids or bindings share a hash
 * value.
 */
package it.jrc.lt.regexpfs;

import selritor.fs.letterfs.fsa.DictionaryLetterFSA;

public class RuleAutomatonInstance{

  public static int UNDEFINED = -1;
  
  private DictionaryLetterFSA.State state;
  private int   nextDisjunctionID;
  private int   previousInstanceID;
  private LabelBinding lBinding;
  private VariableBindings vBindings;

  /**
   * Uses only the state, which stays consistent with equals because two equal instances must have
   * equal states.
   */
  public int hashCode(){
    return state.hashCode();
  }
  
  public boolean equals(Object o){
    RuleAutomatonInstance rI = (RuleAutomatonInstance)o;
    if (!state.equals(rI.state)) return false;
    if (nextDisjunctionID != rI.nextDisjunctionID) return false;
    if (previousInstanceID != rI.previousInstanceID) return false;
    // The XOR is true when exactly one side is null, so a null binding equals only another null
    // binding; both non-null are then compared with equals.
    if (lBinding == null ^ rI.lBinding == null) return false;
    if (lBinding!=null && rI.lBinding!=null && !lBinding.equals(rI.lBinding)) return false;
    if (vBindings == null ^ rI.vBindings == null) return false;
    if (vBindings!=null && rI.vBindings!=null && !vBindings.equals(rI.vBindings)) return false;
    return true;
  }
  
  public DictionaryLetterFSA.State getState()  { return state; }
  public int          getNextDisjunctionID()   { return nextDisjunctionID; }
  public int          getPreviousInstanceID()  { return previousInstanceID; }
  public LabelBinding getLabelBinding()        { return lBinding; }
  public VariableBindings getVariableBindings()      { return vBindings; }
  public int          getNumOfVariableBindings(){ return 0; }

  public void setState(DictionaryLetterFSA.State state){ this.state = state;}
  public void setNextDisjunctionID(int id){ nextDisjunctionID = id; }
  public void setPreviousInstanceID(int id){ previousInstanceID = id; }
  public void setLabelBinding(LabelBinding lB){ lBinding = new LabelBinding(lB); }
  public void setVariableBindings(VariableBindings vB){ vBindings = new VariableBindings(vB); }

  /**
   * Both ids start at FilteringAutomatonInstance.UNDEFINED rather than this class's own UNDEFINED
   * constant.
   */
  public RuleAutomatonInstance(){
    state               = null;
    lBinding            = null;
    vBindings           = null;
    previousInstanceID  = FilteringAutomatonInstance.UNDEFINED;
    nextDisjunctionID   = FilteringAutomatonInstance.UNDEFINED;
  }
  
  /**
   * Shares the state reference but copies each non-null binding, so ids or bindings set on the
   * copy later leave the source unchanged.
   */
  public RuleAutomatonInstance(RuleAutomatonInstance fai){
    state              = fai.state;
    nextDisjunctionID  = fai.nextDisjunctionID;
    previousInstanceID = fai.previousInstanceID;
    lBinding           = fai.lBinding == null ? null : new LabelBinding(fai.lBinding);
    vBindings          = fai.vBindings == null ? null : new VariableBindings(fai.vBindings);
  }

  /**
   * Sets every field in one step; a null binding stays null and any other is copied, as in the
   * copy constructor.
   */
  static public RuleAutomatonInstance createInstance(DictionaryLetterFSA.State state, 
                                                     int            nextDisjnID,
                                                     int            previousInstanceID,
                                                     LabelBinding   lBinding,
                                                     VariableBindings variableBindings){
    RuleAutomatonInstance instance = new RuleAutomatonInstance();
    instance.state              = state;
    instance.nextDisjunctionID  = nextDisjnID;
    instance.previousInstanceID = previousInstanceID;
    instance.lBinding           = lBinding     == null ? null : new LabelBinding(lBinding);
    instance.vBindings          = variableBindings == null ? null : new VariableBindings(variableBindings);
    return instance;
  }
  
  public String toString(){
    return null;
  }
}
