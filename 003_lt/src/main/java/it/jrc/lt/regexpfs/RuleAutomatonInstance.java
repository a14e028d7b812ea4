package it.jrc.lt.regexpfs;

import selritor.fs.letterfs.fsa.DictionaryLetterFSA.State;

/**
 * Holds one step of a rule automaton run: a state, the next disjunction to try, the instance that
 * created it, and copies of its label and variable bindings.
 */
public class RuleAutomatonInstance
{
  /** A constant indicating that this field is undefined. */
  public static int UNDEFINED = -1;

  /** The state of this instance. */
  private State state;
  /**
   * The index in the {@link FilterAutomatonRules} object identifying the next disjunction associated to this
   * filtering instance.
   */
  private int nextDisjunctionID;
  /**
   * The index in the {@link FilterAutomatonInstance} array identifying the previous filtering automaton instance
   * associated to this filtering instance, which is responsible for the creation of this instance.
   */
  private int previousInstanceID;
  /** A {@link LabelBinding} object that keeps the associated label bindings for this filtering instance. */
  private LabelBinding lBinding;
  /**
   * A {@link VariableBindings} object that keeps the associated variable bindings to certain argument-points with the
   * lexical entry under consideration.
   */
  private VariableBindings vBindings;

  /**
   * It overrides the {@link Object#hashCode()} method to generate the hash code of this object.
   *
   * @return The computed hash code.
   * @see Object#hashCode()
   */
  public int hashCode()
  {
    // Hashes on the state alone, so instances that are equal by equals always share a hash code;
    // instances differing only in bindings or ids collide.
    return state.hashCode();
  }

  /**
   * It overrides the {@link Object#equals(Object)} method to compare "this" with the specified object.
   *
   * @param o The specified object to which "this" should be compared.
   * @return true if the they have the same content, otherwise false.
   * @see Object#equals(Object)
   */
  public boolean equals(Object o)
  {
    // The cast assumes the argument is a RuleAutomatonInstance; any other type throws
    // ClassCastException, and null throws NullPointerException on the next line.
    RuleAutomatonInstance rI = (RuleAutomatonInstance) o;

    // The state is compared first; this throws NullPointerException when this instance has no
    // state set.
    if (!state.equals(rI.state)) return false;
    if (nextDisjunctionID != rI.nextDisjunctionID) return false;
    if (previousInstanceID != rI.previousInstanceID) return false;

    // Binding fields are equal only when both are null or both are set and equal.
    if (((lBinding == null) ^ (rI.lBinding == null))) return false;
    if (lBinding != null && rI.lBinding != null && !lBinding.equals(rI.lBinding)) return false;

    if (((vBindings == null) ^ (rI.vBindings == null))) return false;
    if (vBindings != null && rI.vBindings != null && !vBindings.equals(rI.vBindings)) return false;

    return true;
  }
  
  /** It returns the state associated to this instance. */
  public State getState()
  {
    return state;
  }
  
  /**
   * It returns the index in the {@link FilterAutomatonRules} object identifying the next filtering disjunction
   * associated to this filtering instance.
   */
  public int getNextDisjunctionID()
  {
    return nextDisjunctionID;
  }
  
  /**
   * It returns the index in the {@link FilterAutomatonInstance} array identifying the previous filtering automaton
   * instance associated to this filtering instance, which is responsible for the creation of this instance.
   */
  public int getPreviousInstanceID()
  {
    return previousInstanceID;
  }
  
  /** It returns the {@link LabelBinding} object associated with this instance. */
  public LabelBinding getLabelBinding()
  {
    return lBinding;
  }

  /** It returns the {@link VariableBindings} object associated with this instance. */
  public VariableBindings getVariableBindings()
  {
    return vBindings;
  }
  
  /**
   * Always returns 0, whatever the variable bindings hold; use
   * getVariableBindings().getNumBindings() for the real count.
   */
  public int getNumOfVariableBindings()
  {
    return 0;
  }

  /**
   * It sets the state of this instance to that of the specified argument.
   *
   * @param state The state to set for this instance.
   */
  public void setState(State state)
  {
    this.state = state;
  }
  
  /**
   * It sets the index in the {@link FilterAutomatonRules} object identifying the next filtering disjunction associated
   * to this filtering instance.
   *
   * @param id The id of the next filtering disjunction for this instance.
   */
  public void setNextDisjunctionID(int id)
  {
    nextDisjunctionID = id;
  }
  
  /**
   * It sets the index in the {@link FilterAutomatonInstance} array identifying the previous filtering automaton
   * instance associated to this filtering instance, which is responsible for the creation of this instance.
   *
   * @param id The instance id of the previous filtering automaton instance for this instance.
   */
  public void setPreviousInstanceID(int id)
  {
    previousInstanceID = id;
  }
  
  /**
   * It sets the {@link LabelBinding} object of this instance to the specified argument.
   *
   * @param lB The {@link LabelBinding} object to set for this instance.
   */
  public void setLabelBinding(LabelBinding lB)
  {
    // Stores a copy, so later changes to the caller's object do not reach this instance.
    this.lBinding = new LabelBinding(lB);
  }

  /**
   * It sets the {@link VariableBindings} object of this instance to the specified argument.
   *
   * @param vB The {@link VariableBindings} object to set for this instance.
   */
  public void setVariableBindings(VariableBindings vB)
  {
    // Stores a copy of the argument rather than sharing it.
    this.vBindings = new VariableBindings(vB);
  }

  /** The constructor of the {@link RuleAutomatonInstance} class. */
  public RuleAutomatonInstance()
  {
    this.state = null;
    this.lBinding = null;
    this.vBindings = null;
    // Both ids start as FilteringAutomatonInstance.UNDEFINED to mark "not yet assigned".
    this.previousInstanceID = FilteringAutomatonInstance.UNDEFINED;
    this.nextDisjunctionID = FilteringAutomatonInstance.UNDEFINED;
  }

  /**
   * A "copy" constructor of the {@link RuleAutomatonInstance} class.
   * <p>
   * All relevant fields are initialised to be identical to those of the specified object.
   *
   * @param fai The object which its fields should serve for the initialisation.
   */
  public RuleAutomatonInstance(RuleAutomatonInstance fai)
  {
    // The state is shared, but the bindings are copied, so changing a copy's bindings leaves the
    // source untouched.
    this.state = fai.state;
    this.nextDisjunctionID = fai.nextDisjunctionID;
    this.previousInstanceID = fai.previousInstanceID;
    this.lBinding = fai.lBinding != null ? new LabelBinding(fai.lBinding) : null;
    this.vBindings = fai.vBindings != null ? new VariableBindings(fai.vBindings) : null;
  }
  
  /**
   * Builds a fully set instance in one call; null bindings stay null, non-null ones are copied.
   */
  public static RuleAutomatonInstance createInstance(State state, int nextDisjnID, int previousInstanceID,
                                                 LabelBinding lBinding, VariableBindings vBindings)
  {
    RuleAutomatonInstance instance = new RuleAutomatonInstance();
    instance.state = state;
    instance.nextDisjunctionID = nextDisjnID;
    instance.previousInstanceID = previousInstanceID;
    instance.lBinding = lBinding != null ? new LabelBinding(lBinding) : null;
    instance.vBindings = vBindings != null ? new VariableBindings(vBindings) : null;
    return instance;
  }
  
  /**
   * It overrides the {@link Object#toString()} method; no representation is built, so it always returns null.
   *
   * @return Always null.
   * @see Object#toString()
   */
  public String toString()
  {
    return null;
  }
}
