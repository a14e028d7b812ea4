/*
 * A letter automaton whose states and labelled edges can be added, removed, relabelled and
 * redirected at any time, with per-state final and mark flags. Each state slot stores the index of
 * its first outgoing edge. Each edge index stores a target, a symbol and the next edge of the same
 * state, so a state's edges form a singly linked chain that ends at -1. Removed state slots and
 * edge indices go onto free lists, and later additions reuse them before any list grows. Because
 * of that reuse, state numbers can have gaps, and isState decides which slots are live.
 */
package selritor.fs.letterfs.fsa;

import java.util.Arrays;

import selritor.util.arraylist.BooleanArrayList;
import selritor.util.arraylist.CharacterArrayList;
import selritor.util.arraylist.IntArrayList;

/**
 * Note: 
 * - FSA with 0 as initial state
 * - numStates is only incremented if state is truly added
 */
public class DynamicLetterMarkedFSA_Impl extends AbstractLetterFSA implements DynamicLetterMarkedFSAInterface{

    // states holds the index of the first outgoing edge of each state (-1 if none);
    // edges of a state are chained through next
    private IntArrayList states;
    /**
     * Final flag for each state slot, indexed like states; addState resets it to false when a slot
     * is created or reused.
     */
    private BooleanArrayList finalStates;
    /**
     * Mark flag for each state slot; removeState clears it and addState resets it on reuse.
     */
    private BooleanArrayList markedStates;
    /**
     * Target state for each edge index; targets, symbols and next always grow together, so their
     * sizes match.
     */
    private IntArrayList targets;
    private CharacterArrayList symbols;
    /**
     * Next edge index in the same source state's chain, or -1 at the chain's end.
     */
    private IntArrayList next;
    /**
     * State slots released by removeState; addState takes them back last-in first-out.
     */
    private IntArrayList freeStates;
    /**
     * Edge indices released by the remove methods; addTransition reuses them last-in first-out
     * before appending new ones.
     */
    private IntArrayList freeTransitions;
    /**
     * True for live state slots; every public query and mutator checks this first and treats a
     * non-live slot as absent.
     */
    private BooleanArrayList isState;

    private boolean stateMarkingActive;

    private int[] firstStatTransitions;

    @Override
    public int getInitialState() {
        // Both constructors call addState on empty lists with no free slots, so the first slot
        // created is 0.
        return 0;
    }

    @Override
    public void unmarkState(int state) {
        // Marking or unmarking a slot that is not live does nothing.
        if (isState.get(state)) {
            markedStates.set(state, false);
        }
    }

    @Override
    public void markState(int state) {
        if (isState.get(state)) {
            markedStates.set(state, true);
        }
    }

    @Override
    public boolean isMarkedState(int state) {
        if (isState.get(state)) {
            return markedStates.get(state);
        }

        return false;
    }

    @Override
    public boolean isFinalState(int state) {
        if (isState.get(state)) {
            return finalStates.get(state);
        }

        return false;
    }

    @Override
    public TransitionArrayList getTransitions(int source) {
        // Returns null for a slot that is not live, but an empty list for a live state without
        // edges.
        if (!isState.get(source)) {
            return null;
        }

        TransitionArrayList T = new TransitionArrayList();

        // Edges come out head-first, and addTransition prepends, so the most recently added edge
        // is listed first.
        for (int nextEdgeIndex = states.get(source); nextEdgeIndex != -1; nextEdgeIndex = next.get(nextEdgeIndex)) {
            T.add(targets.get(nextEdgeIndex), symbols.get(nextEdgeIndex));
        }

        return T;
    }

    @Override
    public boolean hasTransitions(int source) {
        // getFirstEdge already yields -1 for non-live slots, so those report no transitions.
        return (getFirstEdge(source)!=-1);
    }

    private int getFirstEdge(int state) {
        if (!isState.get(state)) {
            return -1;
        }

        return states.get(state);
    }

    private int getTargetState(int edgeIndex) {
        if (edgeIndex < 0) {
            return -1;
        }

        return targets.get(edgeIndex);
    }

    @Override
    public int getFirstTargetState(int source, char symbol) {
        if (!isState.get(source)) {
            return -1;
        }

        for (int nextEdgeIndex = states.get(source); nextEdgeIndex != -1; nextEdgeIndex = next.get(nextEdgeIndex)) {
            if (symbols.get(nextEdgeIndex) == symbol) {
                return targets.get(nextEdgeIndex);
            }
        }

        return -1;
    }

    @Override
    public IntArrayList getAllTargetStates(int source, char symbol) {
        // A non-live source gives an empty list here, not null.
        IntArrayList Targets = new IntArrayList();

        if (isState.get(source)) {
            int nextEdgeIndex = states.get(source);
            while (nextEdgeIndex != -1) {
                if (symbols.get(nextEdgeIndex) == symbol) {
                    Targets.add(targets.get(nextEdgeIndex));
                }
                nextEdgeIndex = next.get(nextEdgeIndex);
            }
        }

        return Targets;
    }

    @Override
    public IntArrayList getStates() {
        // Scans every slot, including freed ones, so live states come out in ascending order; the
        // capacity is only a size hint.
        IntArrayList States = new IntArrayList(getNumberOfStates() + 1);

        int len = states.size();
        for(int i=0; i<len; i++)
        {
        	if(isState.get(i) == true) { States.add(i); }
        }

        return States;
    }

    @Override
    public CharacterArrayList getAlphabet() {
        IntArrayList States = getStates();
        // The flag table has one entry per possible char value, so each symbol is recorded once
        // and the output is sorted by char code; edges labelled 'b', 'a', 'b' give ['a', 'b'].
        CharacterArrayList CharList = new CharacterArrayList(65536);
        boolean[] charCheck = new boolean[65536];

        Arrays.fill(charCheck, false);

        for (int i = 0; i < States.size(); i++) {
            TransitionArrayList TransList = getTransitions(States.get(i));
            for(int j=0; j<TransList.size(); j++)
            {
                charCheck[TransList.getSymbol(j)] = true;
            }
        }
        
        for(int i=0; i<65536; i++)
        {
            if(charCheck[i]) 
            {
                CharList.add((char)i);
            }
        }
        
        return CharList;
    }

    // ***************************************************************************
    // Methods to add/delete/replace states and transitions
    // ***************************************************************************
    @Override
    public int addState() {
        // A freed slot is reused before the lists grow, and every per-state field is reset,
        // including the edge head to -1, so nothing from the removed state carries over.
        if ((freeStates.empty()) == false) {
            int which = freeStates.removeLast();
            isState.set(which, true);
            finalStates.set(which, false);
            states.set(which, -1);
            markedStates.set(which,false);
            numStates++;
            return which;
        } else {
            // The four per-state lists are appended together so they keep equal length, which
            // makes states.size() - 1 the new slot's number.
            isState.add(true);
            finalStates.add(false);
            states.add(-1);
            markedStates.add(false);
            numStates++;
            return states.size() - 1;
        }
    }

    @Override
    public int removeState(int state) {
        // Outgoing edges are released before the slot goes onto the free list. The current live
        // count is returned, unchanged when the slot was not live.
        if (isState.get(state)) {
            removeAllTransitionsFromState(state);
            freeStates.add(state);
            markedStates.set(state,false);
            isState.set(state, false);
            numStates--;
        }

        return numStates;
    }

    @Override
    public boolean setFinalState(int state) {
        if (isState.get(state)) {
            finalStates.set(state, true);
            return true;
        }

        return false;
    }

    @Override
    public boolean setNonFinalState(int state) {
        if (isState.get(state)) {
            finalStates.set(state, false);
            return true;
        }

        return false;
    }

    @Override
    public boolean addTransition(int source, int target, char symbol) {
        // Both ends must be live, otherwise nothing is added.
        if (!isState.get(source) || !isState.get(target)) {
            return false;
        }

        int nextEdgeIndex = states.get(source);
        int firstEdgeIndex = nextEdgeIndex;

        // An edge with the same target and symbol already present counts as success without adding
        // a copy, so numTransitions is unchanged.
        while (nextEdgeIndex != -1) {
            if (targets.get(nextEdgeIndex) == target && symbols.get(nextEdgeIndex)== symbol) {
                return true;
            }

            nextEdgeIndex = next.get(nextEdgeIndex);
        }

        // The new edge is prepended: for example, with head 3 and reused index 7, next[7] becomes
        // 3 and the state's head becomes 7.
        if (!freeTransitions.empty()) {
            nextEdgeIndex = freeTransitions.removeLast();
            targets.set(nextEdgeIndex, target);
            symbols.set(nextEdgeIndex, symbol);
            next.set(nextEdgeIndex, firstEdgeIndex);
            states.set(source, nextEdgeIndex);
        } else {
            // The three edge lists have equal size, so targets.size() is the index the appended
            // edge will get.
            nextEdgeIndex = targets.size();
            targets.add(target);
            symbols.add(symbol);
            next.add(firstEdgeIndex);
            states.set(source, nextEdgeIndex);
        }

        numTransitions++;
        return true;
    }

    @Override
    public void removeAllTransitionsFromState(int state) {
        if (isState.get(state)) {
            int nextEdge = getFirstEdge(state);

            // The head is cleared first, but next is left untouched, so the walk below can still
            // follow the old chain and free each edge in chain order.
            states.set(state, -1);

            while (nextEdge != -1) {
                freeTransitions.add(nextEdge);
                nextEdge = next.get(nextEdge);
                numTransitions--;
            }
        }
    }

    @Override
    public boolean removeTransition(int source, char symbol) {
        if (!isState.get(source)) {
            return false;
        }

        // Removes every edge with this symbol. previousEdge advances only past kept edges. For
        // example, in chain 5→2→9 where 5 and 9 match, removing 5 makes 2 the head, and removing 9
        // sets next[2] to -1.
        boolean found = false;
        int nextEdgeIndex = states.get(source);
        int previousEdge = -1;
        int nextEdge;

        while (nextEdgeIndex != -1) {
            if (symbols.get(nextEdgeIndex) == symbol) {
                found = true;

                nextEdge = next.get(nextEdgeIndex);

                // With no previous kept edge the removed edge was the head, so the head moves to
                // its successor; both head branches store nextEdge or -1.
                if (previousEdge != -1) {
                    next.set(previousEdge, nextEdge);
                } else if (nextEdge != -1) {
                    states.set(source, nextEdge);
                } else {
                    states.set(source, -1);
                }

                freeTransitions.add(nextEdgeIndex);
                nextEdgeIndex = nextEdge;
                numTransitions--;
            } else {
                previousEdge = nextEdgeIndex;
                nextEdgeIndex = next.get(nextEdgeIndex);
            }
        }

        return found;
    }

    @Override
    public boolean removeFirstTransition(int source, char symbol) {
        if (isState.get(source) == false) {
            return false;
        }

        // Finds the first edge in chain order with the symbol, tracking its predecessor for
        // unlinking.
        int nextEdgeIndex = states.get(source);
        int previousEdge = -1;

        while (nextEdgeIndex != -1) {
            if (symbols.get(nextEdgeIndex) != symbol) {
                previousEdge = nextEdgeIndex;
                nextEdgeIndex = next.get(nextEdgeIndex);
            } else {
                break;
            }
        }

        // Reaching -1 means no edge has the symbol.
        if (nextEdgeIndex == -1) {
            return false;
        }

        int nextEdge = next.get(nextEdgeIndex);

        if (previousEdge != -1) {
            next.set(previousEdge, nextEdge);
        } else if (nextEdge != -1) {
            states.set(source, nextEdge);
        } else {
            states.set(source, -1);
        }

        freeTransitions.add(nextEdgeIndex);
        numTransitions--;

        return true;
    }

    @Override
    public boolean removeTransition(int source, int target) {
        if (!isState.get(source)) {
            return false;
        }

        boolean found = false;
        // Same unlinking as the symbol variant, but it removes every edge into the given target,
        // whatever its label.
        int nextEdgeIndex = states.get(source);
        int previousEdge = -1;
        int nextEdge;

        while (nextEdgeIndex != -1) {
            if (targets.get(nextEdgeIndex) == target) {
                found = true;

                nextEdge = next.get(nextEdgeIndex);

                if (previousEdge != -1) {
                    next.set(previousEdge, nextEdge);
                } else if (nextEdge != -1) {
                    states.set(source, nextEdge);
                } else {
                    states.set(source, -1);
                }

                freeTransitions.add(nextEdgeIndex);
                nextEdgeIndex = nextEdge;
                numTransitions--;
            } else {
                previousEdge = nextEdgeIndex;
                nextEdgeIndex = next.get(nextEdgeIndex);
            }
        }

        return found;
    }

    @Override
    public boolean removeFirstTransition(int source, int target) {
        if (isState.get(source) == false) {
            return false;
        }

        // Stops at the first edge in chain order that points to the target; later edges to the
        // same target stay.
        int nextEdgeIndex = states.get(source);
        int previousEdge = -1;

        while (nextEdgeIndex != -1) {
            if (targets.get(nextEdgeIndex) != target) {
                previousEdge = nextEdgeIndex;
                nextEdgeIndex = next.get(nextEdgeIndex);
            } else {
                break;
            }
        }

        if (nextEdgeIndex == -1) {
            return false;
        }

        int nextEdge = next.get(nextEdgeIndex);

        if (previousEdge != -1) {
            next.set(previousEdge, nextEdge);
        } else if (nextEdge != -1) {
            states.set(source, nextEdge);
        } else {
            states.set(source, -1);
        }

        freeTransitions.add(nextEdgeIndex);
        numTransitions--;

        return true;
    }

    /**
     * Always creates a fresh state for every character and never reuses existing paths. For an
     * empty word no state is created, and the given state itself is made final.
     */
    @Override
    public boolean addBranch(int state, String word) {
        if (!isState.get(state)) {
            return false;
        }

        int len = word.length();
        int lastState = state;

        for (int i = 0; i < len; i++) {
            int nextState;

            nextState = addState();
            addTransition(lastState, nextState, word.charAt(i));
            lastState = nextState;
        }

        if (lastState != -1) {
            setFinalState(lastState);
        }

        return true;
    }

    // Returns the new states in order, i.e. first transition to first state
    @Override
    public IntArrayList	addWordReturnNewStates(int state, String word)
    {
        // Returns null for a non-live start state. An empty word gives an empty list and makes the
        // start state final.
        if(isState.get(state) == false) { return null; }
        
        IntArrayList newStates = new IntArrayList();
        int len = word.length();
        int lastState = state;

        for (int i = 0; i < len; i++) {
            int nextState;

            addTransition(lastState, nextState = addState(), word.charAt(i));
            newStates.add(nextState);
            lastState = nextState;
        }

        if (lastState != -1) {
            setFinalState(lastState);
        }
        
        return newStates;    	
    }
    
    
    @Override
    public boolean addWord(int state, String word, int start) {
        if (!isState.get(state)) {
            return false;
        }

        int len = word.length();
        int lastState = state;

        for (int i = start; i < len;) {
            int nextState;

            addTransition(lastState, nextState = addState(), word.charAt(i++));
            lastState = nextState;
        }

        if (lastState != -1) {
            setFinalState(lastState);
        }

        return true;
    }


    
    @Override
    public IntArrayList	addWordReturnNewStates(int state, String word, int start)
    {
        if(isState.get(state) == false) { return null; }
        
        IntArrayList newStates = new IntArrayList();
        int len = word.length();
        int lastState = state;

        for (int i = start; i < len;) {
            int nextState;

            addTransition(lastState, nextState = addState(), word.charAt(i++));
            newStates.add(nextState);
            lastState = nextState;
        }

        if (lastState != -1) {
            setFinalState(lastState);
        }
        
        return newStates;    	
    }
    

    @Override
    public boolean replaceTransition(int source, int target, char symbol, int newTarget, char newSymbol) {
        // Only source and target are checked for liveness; newTarget and newSymbol are written as
        // given. Every edge matching both target and symbol is rewritten.
        if (!isState.get(source) || !isState.get(target)) {
            return false;
        }

        boolean replaced = false;
        int nextEdgeIndex = states.get(source);
        int firstEdgeIndex = nextEdgeIndex;

        while (nextEdgeIndex != -1) {
            if ((targets.get(nextEdgeIndex) == target) && (symbols.get(nextEdgeIndex)== symbol)) {
                targets.set(nextEdgeIndex, newTarget);
                symbols.set(nextEdgeIndex, newSymbol);
                replaced = true;
            }

            nextEdgeIndex = next.get(nextEdgeIndex);
        }

        return replaced;
    }

    @Override
    public boolean replaceFirstTransition(int source, int target, char symbol, int newTarget, char newSymbol) {
        if (!isState.get(source) || !isState.get(target)) {
            return false;
        }

        int nextEdgeIndex = states.get(source);
        int firstEdgeIndex = nextEdgeIndex;

        while (nextEdgeIndex != -1) {
            if ((targets.get(nextEdgeIndex) == target) && (symbols.get(nextEdgeIndex)== symbol)) {
                targets.set(nextEdgeIndex, newTarget);
                symbols.set(nextEdgeIndex, newSymbol);
                return true;
            }

            nextEdgeIndex = next.get(nextEdgeIndex);
        }

        return false;
    }

    // ***************************************************************************
    // Methods to modify a state or transition
    // ***************************************************************************
    @Override
    public boolean modifyTargetInTransitions(int source, int target, int newTarget) {
        // Redirects every edge from source to target toward newTarget, whatever its symbol.
        if (!isState.get(source) || !isState.get(target)) {
            return false;
        }

        int nextEdgeIndex = states.get(source);
        int firstEdgeIndex = nextEdgeIndex;

        boolean modified = false;

        while (nextEdgeIndex != -1) {
            if (targets.get(nextEdgeIndex) == target) {
                targets.set(nextEdgeIndex, newTarget);
                modified = true;
            }

            nextEdgeIndex = next.get(nextEdgeIndex);
        }

        return modified;
    }

    @Override
    public boolean modifyTargetInFirstTransition(int source, int target, int newTarget) {
        if (!isState.get(source) || !isState.get(target)) {
            return false;
        }

        int nextEdgeIndex = states.get(source);
        int firstEdgeIndex = nextEdgeIndex;

        while (nextEdgeIndex != -1) {
            if (targets.get(nextEdgeIndex) == target) {
                targets.set(nextEdgeIndex, newTarget);
                return true;
            }

            nextEdgeIndex = next.get(nextEdgeIndex);
        }

        return false;
    }

    @Override
    public boolean modifyLabelInTransitions(int source, char symbol, char newSymbol) {
        if (!isState.get(source)) {
            return false;
        }

        int nextEdgeIndex = states.get(source);
        boolean modified = false;

        while (nextEdgeIndex != -1) {
            if (symbols.get(nextEdgeIndex) == symbol) {
                symbols.set(nextEdgeIndex, newSymbol);
                modified = true;
            }

            nextEdgeIndex = next.get(nextEdgeIndex);
        }

        return modified;
    }

    @Override
    public boolean modifyLabelInFirstTransition(int source, char symbol, char newSymbol) {
        if (!isState.get(source)) {
            return false;
        }

        int nextEdgeIndex = states.get(source);
        int firstEdgeIndex = nextEdgeIndex;

        while (nextEdgeIndex != -1) {
            if (symbols.get(nextEdgeIndex) == symbol) {
                symbols.set(nextEdgeIndex, newSymbol);
                return true;
            }

            nextEdgeIndex = next.get(nextEdgeIndex);
        }

        return false;
    }

    @Override
    public boolean modifyLabelInTransition(int source, int target, char symbol, char newSymbol) {
        if (!isState.get(source)) {
            return false;
        }

        int nextEdgeIndex = states.get(source);
        int firstEdgeIndex = nextEdgeIndex;

        while (nextEdgeIndex != -1) {
            if ((symbols.get(nextEdgeIndex) == symbol) && (targets.get(nextEdgeIndex) == target)) {
                symbols.set(nextEdgeIndex, newSymbol);
                return true;
            }

            nextEdgeIndex = next.get(nextEdgeIndex);
        }

        return false;
    }

    @Override
    public boolean modifyTargetInTransition(int source, int target, char symbol, int newTarget) {
        if (!isState.get(source)) {
            return false;
        }

        int nextEdgeIndex = states.get(source);
        int firstEdgeIndex = nextEdgeIndex;

        while (nextEdgeIndex != -1) {
            if ((symbols.get(nextEdgeIndex) == symbol) && (targets.get(nextEdgeIndex) == target)) {
                targets.set(nextEdgeIndex, newTarget);
                return true;
            }

            nextEdgeIndex = next.get(nextEdgeIndex);
        }

        return false;
    }

    // ***************************************************************************
    // Maintainance Functions
    // ***************************************************************************
    private void standardInit() {
        // All lists must exist and both counters must be zero before addState runs. That call then
        // appends slot 0 and raises numStates to 1.
        states = new IntArrayList();
        finalStates = new BooleanArrayList();
        targets = new IntArrayList();
        symbols = new CharacterArrayList();
        next = new IntArrayList();
        freeStates = new IntArrayList();
        freeTransitions = new IntArrayList();
        isState = new BooleanArrayList();

        numStates = 0;
        numTransitions = 0;

        markedStates = new BooleanArrayList();


        addState();
    }

    /**
     * Starts with only the initial state 0, which is non-final and has no edges.
     */
    public DynamicLetterMarkedFSA_Impl() {
        standardInit();
    }

    /**
     * The arguments are only capacity hints; the lists start empty, so state 0 is still the only
     * state and both counters start from zero.
     */
    public DynamicLetterMarkedFSA_Impl (int numStates, int numTransitions) {
        states = new IntArrayList(numStates);
        finalStates = new BooleanArrayList(numStates);
        isState = new BooleanArrayList(numStates);
        targets = new IntArrayList(numTransitions);
        symbols = new CharacterArrayList(numTransitions);
        next = new IntArrayList(numTransitions);
        freeStates = new IntArrayList();
        freeTransitions = new IntArrayList();

        this.numStates=0;
        this.numTransitions = 0;

        markedStates = new BooleanArrayList(numStates);

        addState();
    }
}
