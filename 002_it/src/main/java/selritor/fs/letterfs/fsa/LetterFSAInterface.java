package selritor.fs.letterfs.fsa;

import selritor.util.arraylist.CharacterArrayList;
import selritor.util.arraylist.IntArrayList;

/**
 * Read access to a finite state automaton whose transitions
 * carry a character as label; states are ints.
 */
public interface LetterFSAInterface {

    /* The start state */
    public int getInitialState();

    /* Whether the state is final */
    public boolean isFinalState(int state);

    /* The outgoing transitions of a state (null if there is no such state) */
    public TransitionArrayList getTransitions(int state);

    /* Whether the state has outgoing transitions */
    public boolean hasTransitions(int state);

    /* Target of the first transition labelled with symbol, -1 if none */
    public int getFirstTargetState(int state, char symbol);

    /* Targets of all transitions labelled with symbol */
    public IntArrayList getAllTargetStates(int state, char symbol);

    /* The live states */
    public IntArrayList getStates();

    /* The symbols used on transitions */
    public CharacterArrayList getAlphabet();

    /**
     * The total number of transitions in the automaton.
     */
    public int getNumberOfTransitions();

    /**
     * The total number of states in the automaton.
     */
    public int getNumberOfStates();
}
