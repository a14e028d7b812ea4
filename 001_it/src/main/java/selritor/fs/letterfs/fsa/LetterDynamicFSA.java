package selritor.fs.letterfs.fsa;

import java.util.HashMap;
import java.util.TreeSet;

import selritor.util.arraylist.IntArrayList;
import selritor.util.set.SimpleIntSet;

/**
 * Dynamic letter automaton used by FiniteStateAlgorithms.MinDetAutomatonFromListOfWords: the
 * dynamic marked automaton with the word-wise operations that builder calls. State 0 is the
 * initial state.
 */
public class LetterDynamicFSA extends DynamicLetterMarkedFSA_Impl {

    /**
     * @param numStates initial capacity for states
     * @param numTransitions initial capacity for transitions
     * @param stateMarking whether states can be marked (the builder always asks for it)
     */
    public LetterDynamicFSA(int numStates, int numTransitions, boolean stateMarking) {
        super(numStates, numTransitions);
    }

    /** Length of the longest prefix of word readable from the initial state. */
    public int longestPrefix(String word) {
        int state = 0;
        int len = word.length();
        for (int i = 0; i < len; i++) {
            state = getFirstTargetState(state, word.charAt(i));
            // -1 means no transition for this symbol. i is the count of symbols already read: if
            // the automaton holds "cat", "car" gives 2.
            if (state == -1) {
                return i;
            }
        }
        return len;
    }

    /** State reached by reading the first len symbols of word from the initial state, -1 if none. */
    public int delta(String word, int len) {
        int state = 0;
        // The loop stops once the state is -1, so no lookup is made from a missing state.
        for (int i = 0; i < len && state != -1; i++) {
            state = getFirstTargetState(state, word.charAt(i));
        }
        return state;
    }

    /** Whether the state has outgoing transitions. */
    public boolean hasChildren(int state) {
        return hasTransitions(state);
    }

    /** Redirects every transition from source to target onto newTarget. */
    public boolean replaceTarget(int source, int target, int newTarget) {
        return modifyTargetInTransitions(source, target, newTarget);
    }

    /**
     * Adds the symbols of word from position start on as a new path from state, whose last state
     * becomes final; returns the new states in path order.
     */
    public IntArrayList addSufixReturnNewStates(int state, String word, int start) {
        return addWordReturnNewStates(state, word, start);
    }

    public void printOverview() {
        FSAAuxilliaryFunctions.printOverview(this);
    }

    /**
     * Collects the simple paths of the automaton: chains of at least two transitions whose inner
     * states are non-final and have exactly one incoming and one outgoing transition. Each path is
     * returned once, as marker followed by its labels (reversed if reversePaths), sorted. The
     * caller inserts them as words. The builder has registered every state by now, so the
     * last-child map is emptied: the paths start a new open path from the initial state.
     */
    public String[] compressSimplePaths(HashMap<Integer, Integer> lastStateMap,
                                        HashMap<SimpleIntSet, Integer> register,
                                        String marker,
                                        boolean reversePaths) {
        IntArrayList states = getStates();
        // State numbers need not be contiguous, so the in-degree array is sized by the largest
        // state rather than by the count.
        int max = 0;
        for (int i = 0; i < states.size(); i++) {
            if (states.get(i) > max) max = states.get(i);
        }
        int[] inDegree = new int[max + 1];
        for (int i = 0; i < states.size(); i++) {
            TransitionArrayList t = getTransitions(states.get(i));
            for (int j = 0; j < t.size(); j++) {
                inDegree[t.getTarget(j)]++;
            }
        }
        TreeSet<String> paths = new TreeSet<String>();
        StringBuffer path = new StringBuffer();
        for (int i = 0; i < states.size(); i++) {
            TransitionArrayList t = getTransitions(states.get(i));
            // inner states of a simple path are covered by the path through them
            if (states.get(i) != 0 && inDegree[states.get(i)] == 1 && !isFinalState(states.get(i)) && t.size() == 1) continue;
            for (int j = 0; j < t.size(); j++) {
                int target = t.getTarget(j);
                path.setLength(0);
                path.append(t.getSymbol(j));
                // follow the chain while the state is an inner state of a simple path
                while (target != 0 && inDegree[target] == 1 && !isFinalState(target)) {
                    TransitionArrayList next = getTransitions(target);
                    // A branching state ends the chain even when its in-degree is 1.
                    if (next.size() != 1) break;
                    path.append(next.getSymbol(0));
                    target = next.getTarget(0);
                }
                // A single transition is not a simple path. Example: 0 -a-> 1 -b-> 2 (final) gives
                // marker + "ab", or marker + "ba" when reversed.
                if (path.length() >= 2) {
                    // Reversal comes before the marker is added, so the marker always stays in
                    // front.
                    if (reversePaths) path.reverse();
                    // The TreeSet drops duplicate paths and keeps them sorted.
                    paths.add(marker + path.toString());
                }
            }
        }
        lastStateMap.clear();
        return paths.toArray(new String[paths.size()]);
    }
}
