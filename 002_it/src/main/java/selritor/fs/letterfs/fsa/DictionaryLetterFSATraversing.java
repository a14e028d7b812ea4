/*
 * Walks dictionary automata through the State and Transition interfaces only, so it works on any
 * DictionaryLetterFSA subclass. The delta and deltaDowncased variants start at the initial state
 * or at a given state, follow getTransitionLabelledWith for each character, and return the reached
 * state or null; longestPrefix instead returns how many characters were consumed. getPathLabels
 * collects accepted label strings by depth-first recursion, and toString dumps states
 * breadth-first, numbering each on first sight. No state is kept between calls.
 */
package selritor.fs.letterfs.fsa;

import java.util.HashMap;
import java.util.LinkedList;

import selritor.util.arraylist.StringArrayList;

/**
 * Static traversal operations on dictionary letter finite state automata.
**/
public class DictionaryLetterFSATraversing {

/**
 * Returns the state reached from the initial state by traversing the
 * characters of the word, or null if the word cannot be traversed.
**/
	public static DictionaryLetterFSA.State delta( DictionaryLetterFSA automaton,
						       char[] word) {

	    // The loop stops early on a missing transition or once a target is null; i then records
	    // how far the walk got.
	    DictionaryLetterFSA.State currentState = automaton.getInitialState();
	    DictionaryLetterFSA.Transition currentTransition = null;
	    int i = 0, len = word.length;
	    for( ; i < len && currentState != null; i++) {
		currentTransition = currentState.getTransitionLabelledWith( word[ i]);
		if( currentTransition == null ) {
			break;
			}
		currentState = currentTransition.getTargetState();
		}
	    // Succeeds only if every character was matched, and returns the target of the last
	    // transition, or the initial state for an empty word. If that last transition has a null
	    // target, the result is null, the same as a failed match.
	    if( i == len && currentState != null ) {
		return currentState;
		}
	    else {
		return null;
		}
	    }

	// Returns the length of the longest prefix of the word that can be traversed.
	public static int longestPrefix( DictionaryLetterFSA automaton,
			   char[] word) {
	    // Counts consumed characters even when the walk fails; a transition whose target is null
	    // still counts its character. Example: for "ab" where 'a' leads to a null target, i
	    // becomes 1, the loop ends on the null state, and 1 is returned. An empty word gives 0.
	    DictionaryLetterFSA.State currentState = automaton.getInitialState();
	    DictionaryLetterFSA.Transition currentTransition = null;
	    int i = 0, len = word.length;
	    for( ; i < len && currentState != null; i++) {
		currentTransition = currentState.getTransitionLabelledWith( word[ i]);
		if( currentTransition == null ) {
			break;
			}
		currentState = currentTransition.getTargetState();
		}
	    return i;
		}

	// Same as longestPrefix, with the word's characters lowercased.
	public static int longestPrefixDowncased( DictionaryLetterFSA automaton,
			   char[] word) {
	    DictionaryLetterFSA.State currentState = automaton.getInitialState();
	    DictionaryLetterFSA.Transition currentTransition = null;
	    int i = 0, len = word.length;
	    for( ; i < len && currentState != null; i++) {
		// Only the word is lowercased; stored labels are compared as they are, so an uppercase
		// label never matches here.
		currentTransition = currentState.getTransitionLabelledWith( Character.toLowerCase( word[ i]));
		if( currentTransition == null ) {
			break;
			}
		currentState = currentTransition.getTargetState();
		}
	    return i;
	    }

	// Traverses the word starting from the given state instead of the initial one.
	public static DictionaryLetterFSA.State delta(
			   DictionaryLetterFSA automaton,
			   DictionaryLetterFSA.State state,
			   char[] word
			   ) {
	    
	    // Begins at the caller's state, so a walk can continue from a state an earlier delta call
	    // returned.
	    DictionaryLetterFSA.State currentState = state;
	    DictionaryLetterFSA.Transition currentTransition = null;
	    int i = 0, len=word.length;
	    for( ; i < len && currentState != null; i++) {
		currentTransition = currentState.getTransitionLabelledWith( word[ i]);
		if( currentTransition == null ) {
			break;
			}
		currentState = currentTransition.getTargetState();
		}
	    if( i == len && currentState != null ) {
		return currentState;
		}
	    else {
		return null;
		}
	    }

	/**
	 * Reads characters with charAt from a String. A null start state always gives null: for an
	 * empty word the final check fails, and otherwise the loop never runs and i stays below len.
	 */
	public static DictionaryLetterFSA.State delta(
			   DictionaryLetterFSA.State state,
			   String word
			   ) {
	    
	    DictionaryLetterFSA.State currentState = state;
	    DictionaryLetterFSA.Transition currentTransition = null;
	    int i = 0, len=word.length();
	    for( ; i < len && currentState != null; i++) {
		currentTransition = currentState.getTransitionLabelledWith( word.charAt( i));
		if( currentTransition == null ) {
			break;
			}
		currentState = currentTransition.getTargetState();
		}
	    if( i == len && currentState != null ) {
		return currentState;
		}
	    else {
		return null;
		}
	    }

/**
 * Returns the state reached from the initial state by traversing the
 * characters of the word between the start and end indices (both
 * inclusive), or null if they cannot be traversed.
**/
	public static DictionaryLetterFSA.State delta( DictionaryLetterFSA automaton,
						       char[] word,
						       int start, int end) {
	    DictionaryLetterFSA.State currentState = automaton.getInitialState();
	    DictionaryLetterFSA.Transition currentTransition = null;
	    // end is inclusive, so start 2 and end 4 read word[2], word[3] and word[4].
	    int i = start, len = end;
	    for( ; i <= len && currentState != null; i++) {
		currentTransition = currentState.getTransitionLabelledWith( word[ i]);
		if( currentTransition == null ) {
			break;
			}
		currentState = currentTransition.getTargetState();
		}
	    // Success needs i to pass end by exactly one. If start is end + 1, for example start 3 and
	    // end 2, the loop never runs and the initial state is returned.
	    if( i == len + 1 && currentState != null ) {
		return currentState;
		}
	    else {
		return null;
		}
	    }

	public static DictionaryLetterFSA.State delta( 
			   DictionaryLetterFSA automaton,
			   DictionaryLetterFSA.State state,
			   char[] word,
			   int start,
			   int end
			   ) {
	    // Same inclusive bounds and empty-range rule as the range variant above, starting from the
	    // given state.
	    DictionaryLetterFSA.State currentState = state;
	    DictionaryLetterFSA.Transition currentTransition = null;
	    int i = start, len=end;
	    for( ; i <= len && currentState != null; i++) {
		currentTransition = currentState.getTransitionLabelledWith( word[ i]);
		if( currentTransition == null ) {
		    break;
			}
		currentState = currentTransition.getTargetState();
		}
	    if( i == len + 1 && currentState != null ) {
		return currentState;
		}
	    else {
		return null;
		}
	    }

	// Downcased variants: the word's characters are lowercased before lookup.
 	public static DictionaryLetterFSA.State deltaDowncased( 
 			   DictionaryLetterFSA automaton,
 			   char[] word) {
 	    
 	    // Character.toLowerCase maps each char on its own, without locale.
 	    DictionaryLetterFSA.State currentState = automaton.getInitialState();
 	    DictionaryLetterFSA.Transition currentTransition = null;
 	    int i = 0, len=word.length;
 	    for( ; i < len && currentState != null; i++) {
 		currentTransition = currentState.getTransitionLabelledWith( 
 			 Character.toLowerCase( word[ i]));
 		if( currentTransition == null ) {
 			break;
 			}
 		currentState = currentTransition.getTargetState();
 		}
 	    if( i == len && currentState != null ) {
 		return currentState;
 		}
 	    else {
 		return null;
 		}
 	    }

 	   public static DictionaryLetterFSA.State deltaDowncased( 
			   DictionaryLetterFSA automaton,
			   DictionaryLetterFSA.State state,
			   char[] word) {
	    
	    // Continues a lowercased walk from the given state, for example from a state a previous
	    // lookup returned.
	    DictionaryLetterFSA.State currentState = state;
	    DictionaryLetterFSA.Transition currentTransition = null;
	    int i = 0, len=word.length;
	    for( ; i < len && currentState != null; i++) {
		currentTransition = currentState.getTransitionLabelledWith( Character.toLowerCase( word[ i]));
		if( currentTransition == null ) {
			break;
			}
		currentState = currentTransition.getTargetState();
		}
	    if( i == len && currentState != null ) {
		return currentState;
		}
	    else {
		return null;
		}
	    }

 	public static DictionaryLetterFSA.State deltaDowncased( DictionaryLetterFSA automaton,
 						       char[] word,
 						       int start, int end) {
 	    // Lowercased range walk from the initial state; the bounds rules match the plain range
 	    // variant.
 	    DictionaryLetterFSA.State currentState = automaton.getInitialState();
 	    DictionaryLetterFSA.Transition currentTransition = null;
 	    int i = start, len = end;
 	    for( ; i <= len && currentState != null; i++) {
 		currentTransition = currentState.getTransitionLabelledWith( 
 						Character.toLowerCase( word[ i]));
 		if( currentTransition == null ) {
 			break;
 			}
 		currentState = currentTransition.getTargetState();
 		}
 	    if( i == len + 1 && currentState != null ) {
 		return currentState;
 		}
 	    else {
 		return null;
 		}
 	    } 

	public static DictionaryLetterFSA.State deltaDowncased( 
			   DictionaryLetterFSA automaton,
			   DictionaryLetterFSA.State state,
			   char[] word,
			   int start,
			   int end
			   ) {
	    // Lowercased range walk from the given state; an empty range returns that state as it is.
	    DictionaryLetterFSA.State currentState = state;
	    DictionaryLetterFSA.Transition currentTransition = null;
	    int i = start, len=end;
	    for( ; i <= len && currentState != null; i++) {
		currentTransition = currentState.getTransitionLabelledWith( 
				 Character.toLowerCase( word[ i]));
		if( currentTransition == null ) {
		    break;
			}
		currentState = currentTransition.getTargetState();
		}
	    if( i == len + 1 && currentState != null ) {
		return currentState;
		}
	    else {
		return null;
		}
	    }
 
/**
 * Returns the labels of all paths from the given state that end
 * in a transition to a final state.
**/
	public static StringArrayList getPathLabels( DictionaryLetterFSA.State state) {

		StringArrayList result = new StringArrayList();

		// Starts with an empty prefix, so results are label paths relative to the given state, and
		// full words only when that state is the initial one.
		getPathLabels( result, "", state);

		return result;
	}

/**
 * Traverses recursively the automaton state, accumulating the path as a
 * string.
**/
	private static void getPathLabels( StringArrayList result,
					   String currentEntry,
					   DictionaryLetterFSA.State state) {

	    // Transitions are visited in the order of getFirstTransition and getNextTransition, which
	    // fixes the order of the results.
	    for( DictionaryLetterFSA.Transition nextTransition = state.getFirstTransition();
		 nextTransition != null;
		 nextTransition = state.getNextTransition( nextTransition)) {

		String nextLabel = (new Character( nextTransition.getLabel()).toString());

		// The word is recorded before descending, so if the transitions for "ab" and "abc" are
		// both marked, both strings are listed.
		if( nextTransition.pointsToFinalState()) {
		    result.add( currentEntry + nextLabel);
		}

		DictionaryLetterFSA.State nextState = nextTransition.getTargetState();

		// Recursion ends only at null targets or at states without transitions; if a cycle can be
		// reached from the start state, it does not end.
		if( nextState != null) {
		    getPathLabels( result, currentEntry + nextLabel, nextState);
		}

	    }
	}

/**
 * Returns a textual dump of the automaton's states and transitions,
 * visited breadth-first from the initial state.
**/
	public static String toString( DictionaryLetterFSA automaton ) {
		
		StringBuffer out = new StringBuffer();
		// Maps each discovered state to its number; a state is numbered and queued once, on first
		// sight, so shared targets and cycles are printed once.
		HashMap<DictionaryLetterFSA.State, Integer> states = new HashMap<DictionaryLetterFSA.State, Integer>();
		LinkedList<DictionaryLetterFSA.State> toVisit = new LinkedList<DictionaryLetterFSA.State>();
		int stateCounter = 0;

		out.append("#states: "+automaton.getNumberOfStates());
		out.append('\n');
		out.append("#transitions: "+automaton.getNumberOfTransitions());
		out.append('\n');
		
		DictionaryLetterFSA.State next = automaton.getInitialState();
		// The initial state gets number 0 before the loop, so every other state is numbered from 1
		// in discovery order.
		states.put(next, stateCounter++); // starting state will be visited any way
		toVisit.add(next);

		while (!toVisit.isEmpty()) {			
			DictionaryLetterFSA.State current = toVisit.removeFirst(); // remove first
			Integer cID = states.get(current);
			out.append("state: ");
			// The hash code is printed next to the number to tell states apart across dumps.
			int currentID = cID; out.append(currentID); out.append(" "); out.append(current.hashCode()); out.append(" ");
			out.append("\n");
			for(DictionaryLetterFSA.Transition t = current.getFirstTransition(); t != null; t = current.getNextTransition(t)) {
				char symbol = t.getLabel();
				DictionaryLetterFSA.State target = t.getTargetState();
				if (target != null) {
					Integer tID = states.get(target);
					int targetID;
					if (tID == null) {
						states.put(target, stateCounter);
						targetID = stateCounter++;
						toVisit.add(target);
					} else {
						targetID = tID;
					}
					out.append(currentID);
					out.append(" [");
					// The label is printed as its character code, so a transition on 'a' from
					// state 0 to state 1 prints "0 [97] 1".
					out.append((int)symbol);
					out.append("] ");
					out.append(targetID);
				} else {
					out.append(currentID);
					out.append(" [");
					out.append((int)symbol);
					out.append("] ");
					// A null target prints F in place of a state number, and nothing is queued.
					out.append("F");
				}
				out.append('\n');
			}
			
		}
		return out.toString();
	}

}
