package it.jrc.lt.automaton.auxiliary;

import dk.brics.automaton.Automaton;
import dk.brics.automaton.State;
import dk.brics.automaton.Transition;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import selritor.fs.letterfs.fsa.AbstractLetterFSA;
import selritor.fs.letterfs.fsa.DynamicLetterMarkedFSAInterface;
import selritor.fs.letterfs.fsa.LetterFSAInterface;

public class AutomatonUtilities {
	/**
	 * Converts an automaton to a dynamic FSA.
	 * Accepting states become final states, all others non-final states.
	 * 
	 * <b>WARNING</b> Since the original automaton does not contain explicit
	 *                identifiers for states, what is preserved by this conversion procedure
	 *                is just isomorphism on state transition graph with coloring relation
	 *                used for identifying final states, i.e. non-final and final, whereas
	 *                state identifiers can be changed completely.
	 * 
	 * @param automaton  an input automaton
	 * @return           an automaton stored as a dynamic FSA
	 */
	public static LetterFSAInterface convertAutomatonToDynamiLetterFSA(Automaton automaton) {
		// The FSA implementation is looked up by the "DYN_MARKED" key and cast, so that key must
		// yield a DynamicLetterMarkedFSAInterface.
		DynamicLetterMarkedFSAInterface outFSA = (DynamicLetterMarkedFSAInterface)
		AbstractLetterFSA.getInstance("DYN_MARKED");
		
		// IDs are assigned here, not taken from the automaton: the initial state is always 0 and
		// the others get 1, 2, ... in the iteration order of getStates().
		HashMap<State, Integer> stateID = new HashMap<State, Integer>();
		
		// 1. Add identifiers to states and store it in a HashMap
		
		State initial = automaton.getInitialState();
		stateID.put(initial, new Integer(0));	// In this way we identify our states
		if (initial.isAccept()) {
			outFSA.setFinalState(0);
		}
						// but we do not know the correspondence between our states and theirs
						// so that we cannot retrieve it later
		Set<State> states = automaton.getStates();
		Iterator<State> stateIt = states.iterator();
		int counter = 1;
		while (stateIt.hasNext()) {
			State nextState = stateIt.next();
			Integer nID = stateID.get(nextState);
			// The initial state already holds 0, so it is skipped and no ID is handed out twice.
			if (nID == null) {
				stateID.put(nextState, new Integer(counter));
			
				// Add a new state to the new automaton
				outFSA.addState();	// Automatically it is assigned the value counter
				// Each new state is marked final or non-final according to isAccept().
				if (nextState.isAccept()) {
					outFSA.setFinalState(counter);
				} else {
					outFSA.setNonFinalState(counter);
				}
				counter++;
			}
		}
		// 2. Add transitions
		stateIt = states.iterator();
		while (stateIt.hasNext()) {
			State nextState = stateIt.next();
			int nextStateID = stateID.get(nextState).intValue();
			Set<Transition> transitions = nextState.getTransitions();
			Iterator<Transition> tIt = transitions.iterator();
			while (tIt.hasNext()) {
				Transition nextT = tIt.next();
				State targetState = nextT.getDest();
				int symbol = nextT.getMin();
				int targetStateID = stateID.get(targetState).intValue();
				// A transition covers the character range [min, max], so it is expanded into one
				// FSA transition per character; 'a'..'c' gives three transitions.
				for (; symbol <= nextT.getMax(); symbol++) {
					outFSA.addTransition(nextStateID, targetStateID, (char)symbol);
				}
			} // End of transitions
		} // End of all states
		
		return outFSA;
		
	} // End convertAutomatonToDynamiLetterFSA
	
	
	/**
	 * Prints a human readable variant of an automaton
	 * 
	 * @param automaton  an input automaton
	 * @return           a textual listing of states and transitions
	 */
	public static String printAutomaton(Automaton automaton) {
		// States are numbered the same way as in convertAutomatonToDynamiLetterFSA: initial 0, the
		// rest from 1 in getStates() order.
		HashMap<State, Integer> stateID = new HashMap<State, Integer>();
		
		StringBuffer out = new StringBuffer();
		
		// 1. Add identifiers to states and store it in a HashMap
		
		State initial = automaton.getInitialState();
		stateID.put(initial, new Integer(0));
		out.append("Initial state: 0\n");
		Set<State> states = automaton.getStates();
		Iterator<State> stateIt = states.iterator();
		int counter = 1;
		while (stateIt.hasNext()) {
			State nextState = stateIt.next();
			Integer nID = stateID.get(nextState);
			if (nID == null) {
				stateID.put(nextState, new Integer(counter++));
			}
		}
		// 2. Add transitions
		stateIt = states.iterator();
		while (stateIt.hasNext()) {
			State nextState = stateIt.next();
			int nextStateID = stateID.get(nextState).intValue();
			Set<Transition> transitions = nextState.getTransitions();
			
			
			// Each state block starts with "<id> accept" or "<id> reject" and is framed by dashed
			// lines.
			out.append(nextStateID);
			out.append(" ");
			if (nextState.isAccept()) {
				out.append("accept\n");
			} else {
				out.append("reject\n");
			}
			out.append("---------------\n");
			
			
			Iterator<Transition> tIt = transitions.iterator();
			while (tIt.hasNext()) {
				Transition nextT = tIt.next();
				State targetState = nextT.getDest();
				int symbol = nextT.getMin();
				int targetStateID = stateID.get(targetState).intValue();
				for (; symbol <= nextT.getMax(); symbol++) {
					out.append(nextStateID);
					out.append(" ");
					// Only '-', ':', '#' and '*' are printed as they are. Any other character is
					// printed as its decimal code in brackets, so 'a' appears as "0 [97] 1".
					if (symbol != '-' && symbol != ':' && symbol != '#' && symbol != '*') {
						out.append('[');
						out.append(symbol);
						out.append(']');
					} else {
						out.append((char)symbol);
					}
					out.append(" ");
					out.append(targetStateID);
					out.append('\n');
				}
			} // End of transitions
			out.append("---------------\n");
		} // End of all states
		
		return out.toString();
	}

} // End of AutomatonUtilities
