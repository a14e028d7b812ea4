package selritor.fs.letterfs.fsa;

/**
 * General abstract base class for letter finite state automata
 * implementations.</br> The factory method getInstance()
 * creates a particular subclass implementation of this
 * abstract class.</br>
 * @see LetterFSAInterface
**/
public abstract class AbstractLetterFSA
	implements LetterFSAInterface {

	public static final int UNDEFINED = -1;

	///////////////////////////////////////////////////////////////////////////
	// PUBLIC:
	///////////////////////////////////////////////////////////////////////////

/**
 * Returns the total number of transitions of this finite state
 * automaton. This method is one of the basic operations on
 * letter finite state automata implementations, defined by the
 * {@link LetterFSAInterface}.
 * @return the total number of transitions
**/
	@Override
	public int getNumberOfTransitions() {
		return numTransitions;
	}

/**
 * Returns the total number of states of this finite state
 * automaton. This method is one of the basic operations on
 * letter finite state automata implementations, defined by the
 * {@link LetterFSAInterface}.
 *@return the total number of states
**/
	@Override
	public int getNumberOfStates() {
		return numStates;
	}

	///////////////////////////////////////////////////////////////////////////
	// DATA MEMBERS:
	///////////////////////////////////////////////////////////////////////////

/** Variable for the number of states within the automaton. All
 * subclasses have direct or indirect access to this variable.
**/
	protected int numStates = 0;
	/**
	 * Total number of transitions, read by getNumberOfTransitions. Like numStates, it starts at 0
	 * and is visible to all subclasses.
	 */
	protected int numTransitions = 0;

/**
 * Static factory method to create specific finite state automaton
 * implementation objects based on the string as named argument passed over
 * to this method.
 * @param type currently supported values of this argument are:
 * "DYN_MARKED", "DYN_MARKED_TRAV"
 * @return the new automaton, or null for an unsupported type
**/
	public static AbstractLetterFSA getInstance(String type) {

		// Matching is exact and case-sensitive. A null type throws NullPointerException here. Any
		// other unknown name falls through to null, so callers must check the result.
		if (type.compareTo("DYN_MARKED") == 0) {
			return new DynamicLetterMarkedFSA_Impl();
		}
		else if (type.compareTo("DYN_MARKED_TRAV") == 0) {
			return new DynamicLetterMarkedTravFSA_Impl();
		}
		else
		return null;
	}

}
