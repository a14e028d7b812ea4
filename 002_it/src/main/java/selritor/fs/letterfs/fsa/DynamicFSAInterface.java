package selritor.fs.letterfs.fsa;

import selritor.util.arraylist.IntArrayList;

/**
 * Interface for FSAs that can be modified dynamically,
 * disregarding any implementation details...
 */
public interface DynamicFSAInterface {
    /* Add a state, returning the ID */
    public int addState();

    /* Removes a specific state, returning the
       state object of the new state that occupies its
       place */
    public int removeState(int state);

    /* Makes a state a final state */
    public boolean setFinalState(int state);

    /* Makes a state a non-final (normal) state */
    public boolean setNonFinalState(int state);

    /* Adds a transition between two states, given
       a label. Return the status of the addition */
    public boolean addTransition(int sourceState, int targetState, char label);

    /* Remove all labels from transitions from state */
    public void removeAllTransitionsFromState(int state);

    /* Remove all outgoing transitions with specified label, returning a boolean
       indicating whether anything was there to be removed */
    public boolean removeTransition(int state, char label);

    /* Remove only the FIRST outgoing transitions with specified label, returning a boolean
       indicating whether anything was there to be removed */
    public boolean removeFirstTransition(int state, char label);

    /* Remove all outgoing transitions to a specific state,
       returning a boolean indicating whether anything was there to be removed */
    public boolean removeTransition(int state, int targetState);

    /* Remove only the first outgoing transition to a specific state,
       returning a boolean indicating whether anything was there to be removed */
    public boolean removeFirstTransition(int state, int targetState);

    /* Adds a "branch" labelled with a word, returning the status of the addition */
    public boolean addBranch(int state, String word);

    /* Adds a given word (path) in the automaton,
       where it is known where to stop in the automaton - the last
       state of the word must be marked as final. It is returned
       which states were added from "state" */
    public IntArrayList addWordReturnNewStates(int state, String word);

    /* Adds a given word (path) in the automaton,
       where it is known where to stop in the automaton.
       The state is marked as final. If a transition
       labelled with the entire word already exists, that's
       perfectly fine */
    public boolean addWord(int state, String word, int finalState);

    /* Adds a given word (path) in the automaton,
       where it is known where to stop in the automaton.
       The state is marked as final. If a transition
       labelled with the entire word already exists, that's
       perfectly fine. It is returned
       which states were added from "state" */
    public IntArrayList addWordReturnNewStates(int state, String word, int finalState);

    /* Given a state, a target and label, replace the
       existing transitions from state labelled with label
       and reaching target with the transition going
       to a new target labelled with a new label; returning whether the
       transition was faithfully modified */
    public boolean replaceTransition(int state, int targetState, char label, int newTargetState, char newLabel);

    /* Given a state, a target and label, replace the
       first transition from state labelled with label
       and reaching target with the transition going
       to a new target labelled with a new label; returning whether the
       transition was faithfully modified */
    public boolean replaceFirstTransition(int state, int targetState, char label, int newTargetState, char newLabel);

    /* Given a state, target, and new state, modify all
       transitions with target: this ensures replacing
       existing transitions in the state, possibly
       reducing the number of transitions, returning
       whether a modification was actually done */
    public boolean modifyTargetInTransitions(int state, int targetState, int newTargetState);

    /* Given a state, target, and new state, modify the first
       outgoing transition with target: this ensures replacing
       an existing transition in the state, returning
       whether a modification was actually done */
    public boolean modifyTargetInFirstTransition(int state, int targetState, int newTargetState);

    /* Given a state, label, and new label, modify all
       transitions with the label: this ensures replacing
       existing labels in the state, returning
       whether a modification was actually done */
    public boolean modifyLabelInTransitions(int state, char label, char newLabel);

    /* Given a state, label, and new label, modify the first
       outgoing transition with label: this ensures replacing
       an existing label in the state, returning
       whether a modification was actually done */
    public boolean modifyLabelInFirstTransition(int state, char label, char newLabel);

    /* Given a state, target, label, and new label, modify the
       transition: this ensures replacing
       an existing transition in the state, returning
       whether a modification was actually done */
    public boolean modifyLabelInTransition(int state, int targetState, char label, char newLabel);

    /* Given a state, target, label, and new target, modify the
       transition: this ensures replacing
       an existing transition in the state, returning
       whether a modification was actually done */
    public boolean modifyTargetInTransition(int state, int targetState, char label, int newTargetState);

}
