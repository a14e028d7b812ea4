package selritor.fs.letterfs.fsa;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import selritor.util.arraylist.CharacterArrayList;

/**
 * DictionaryLetterFSA is the base class for dictionary finite state
 * automata implementations.
 *
 * @see State
 * @see Transition
**/
public abstract class DictionaryLetterFSA {

	// *********************************************************************
	// *** COMPOSITE OPERATIONS
	// *********************************************************************

/**
 *  Returns the number of transitions of the automaton.
 *  @see #getNumberOfStates
**/
	public abstract int getNumberOfTransitions();
/**
 *  Returns the number of states of the automaton.
 *  @see #getNumberOfTransitions
**/
	public abstract int getNumberOfStates();

/**
 * Returns the letters occurring in the automaton.
**/
	public abstract CharacterArrayList getAlphabet();

	// *********************************************************************
	// *** BASIC OPERATIONS delta and delta-hat on states and transitions
	// *********************************************************************

/**
 * Returns the initial state of the automaton.
**/
	public abstract State getInitialState();

	// *********************************************************************
	// *** INPUT/OUTPUT OPERATIONS and MISCELLANEOUS
	// *********************************************************************

/**
 *  Initializes this automaton from the given letter automaton.
**/
	public abstract void initializeFrom( LetterFSAInterface letterFSA);

/**
 *  Saves the automaton to the given file.
**/
	public abstract boolean saveToFile( String dictFilename);

/**
 *  Reads the automaton from the given file.
**/
	public abstract boolean readFromFile( String dictFilename);

	// *********************************************************************
	// *** INPUT/OUTPUT OPERATIONS and MISCELLANEOUS from/to other
	// *** formats/resources, eg. Java Stream
	// *********************************************************************

	public abstract boolean writeToByteBuffer( ByteBuffer buffer);

	/**
	 * Besides the boolean result, the stream variants can also report failure by throwing
	 * IOException.
	 */
	public abstract boolean writeToDataOutputStream( DataOutputStream out)
		throws IOException;

	public abstract boolean readFromDataInputStream( DataInputStream in)
		throws IOException;

	public abstract boolean readFromByteBuffer( ByteBuffer buffer);

	///////////////////////////////////////////////////////////
	// The interfaces State and Transition.
	///////////////////////////////////////////////////////////

/**
 * A Transition provides a label and the state it leads to.
**/

    public interface Transition {
	/**
	 * May return null. The traversal methods treat a null target as a transition with no further
	 * state, and toString prints F for it.
	 */
	public State getTargetState();
	public char getLabel();
		// Whether this transition leads to a final state.
	public boolean pointsToFinalState();
	}

    /**
     * A state's transitions are enumerated by calling getFirstTransition, then getNextTransition
     * until it returns null.
     */
    public interface State {

	////////////////////////////////////////////////////////
	// BASIC:
	////////////////////////////////////////////////////////
		public Transition getFirstTransition();
		/**
		 * Returns the transition following t, or null after the last one. getPathLabels and
		 * toString both visit transitions in this order.
		 */
		public Transition getNextTransition( Transition t);

		/**
		 * Returns null when no outgoing transition carries the label; the traversal methods treat
		 * that as a failed match.
		 */
		public Transition getTransitionLabelledWith( char label);
	}



   	// *********************************************************************
   	// *** Factory methods for DictionaryFSAImpl implementations:
	// ***  - constructor(s)
   	// *********************************************************************

/**
 * Static factory method to create specific finite state automaton
 * implementation objects based on the string as named argument passed over
 * to this method.
 * @param type currently supported values of this argument are:
 * "BASIC", "BASIC_RA", "TRANS_MATRIX", "TRANS_MATRIX_COMPRESSED"
 * @return the new automaton, or null for an unsupported type
**/
	public static DictionaryLetterFSA getInstance( String type) {

		// Matching is exact and case-sensitive. A null type throws NullPointerException, and an
		// unknown name yields null.
		if( type.compareTo( "BASIC") == 0){
		    return new DictionaryLetterFSAImpl_1xx();
		}
		else if( type.compareTo( "BASIC_RA") == 0){
		    return new DictionaryLetterFSAImpl_2();
		}

		else if( type.compareTo( "TRANS_MATRIX") == 0){
		    return new DictionaryLetterFSA_Impl_TransMatrix();
		}
		else if( type.compareTo( "TRANS_MATRIX_COMPRESSED") == 0){
		    return new DictionaryLetterFSA_Impl_TransMatrixCompressed();
		}

		else {
		    return null;
		}
	}
  }
