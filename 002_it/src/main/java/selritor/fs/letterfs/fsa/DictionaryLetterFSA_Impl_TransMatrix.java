package selritor.fs.letterfs.fsa;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

import selritor.util.arraylist.CharacterArrayList;
import selritor.util.arraylist.IntArrayList;
import selritor.util.functions.Files;

/**
 * Version of the DictionaryLetterFSA where the transition
 * function is implemented as a two-dimensional
 * matrix - note: NOT sparse!
 */
public class DictionaryLetterFSA_Impl_TransMatrix extends DictionaryLetterFSA {

    /* Number of transitions */
    private int numTransitions;
    /* Number of states */
    private int numStates;
    /* Transition alphabet */
    private char[] alphabet;
    /* Binary array of final states */
    private boolean[] isFinal;
    /* The 2-d matrix corresponding to the transition function */
    private int[][] transMatrix;
    /* The initial state of the automaton */
    private int initialState;
    /* Array mapping a symbol (char) to its column index, where
       -1 means the symbol is not in the alphabet */
    private int[] symbolIndex;
    /* Value in "symbolIndex" for undefined symbol */
    private static final int UNDEFINED_SYMBOL = -1;


    /* #### Methods implementing abstract methods in superclass #### */

    /* Returns the number of transitions in the FSA */
    public int getNumberOfTransitions() {
        return numTransitions;
    }

    /* Returns the number of states in the FSA */
    public int getNumberOfStates() {
        return numStates;
    }

    /* Returns the alphabet for the FSA */
    public CharacterArrayList getAlphabet() {
        // Builds a fresh list on each call, so callers may change the result without touching the
        // internal alphabet array.
        CharacterArrayList result;

        result = new CharacterArrayList();

        for (int i = 0; i < alphabet.length; i++) {
            result.add(alphabet[i]);
        }

        return result;
    }


    /* Returns the initial state of the FSA */
    public DictionaryLetterFSA.State getInitialState() {
        // Each call wraps the row index in a new State object; compare states with equals, not ==.
        return new State(initialState);
    }


    /* ########## Private classes implementing State and Transition ########## */

    private final class State implements DictionaryLetterFSA.State {
        /* State index in "transMatrix" */
        private int state;
        /* Value used for undefined state */
        private static final int UNDEFINED = -1;

        /* Return first transition out of state (null if no transitions) */
        public DictionaryLetterFSA.Transition getFirstTransition() {
            int len;

            len = alphabet.length;

            for (int i = 0; i < len; i++) {
                // A cell holding -1 means no transition for that column; any other value is the
                // target's row index.
                if (transMatrix[state][i] != UNDEFINED) {
                    /* The transition exists */
                    return new Transition(state, i);
                }
            }

            return null;
        }

        /* State constructor */
	    public State(int state) {
            this.state = state;
        }

        /* Return next transition out of state (null if no transitions) */
        public DictionaryLetterFSA.Transition getNextTransition(DictionaryLetterFSA.Transition t) {
            Transition myTransition;
            int count;
            int len;

            // The cast only succeeds for transitions created by this automaton; a Transition from
            // another implementation throws ClassCastException.
            myTransition = (Transition) t;

            count = myTransition.index;

            // Resumes scanning one column past the previous transition, so transitions come out in
            // alphabet order with no repeats.
            count++;

            len = alphabet.length;

            for (; count < len; count++) {
                if (transMatrix[state][count] != UNDEFINED) {
                    /* The transition exists */
                    return new Transition(state, count);
                }
                /* Otherwise, nothing... carry on until we reach
                   the largest cell */
            }

            /* There were no more transitions */
            return null;
        }

        /* Return the transition with specified label */
        public DictionaryLetterFSA.Transition getTransitionLabelledWith(char label) {
            /* Does the transition exist? */

            /* If not, return null */

            if (symbolIndex[label] == UNDEFINED_SYMBOL) {
                /* Symbol not in alphabet! */
                return null;
            }

            // The label maps to a column through symbolIndex, so lookup costs one array read per
            // step whatever the alphabet size.
            if (transMatrix[state][symbolIndex[label]] != UNDEFINED) {
                /* The transition exists */
                return new Transition(state, symbolIndex[label]);
            }

            return null;
        }

        /* Return true if this state is applied to a state with the same index */
        public boolean equals(Object s) {
            // Assumes the argument is a State of this class; null or any other type throws instead
            // of returning false.
            return (state == ((State) s).state);
        }
    }

    private final class Transition implements DictionaryLetterFSA.Transition {
        /* State index in "transMatrix" */
        private int state;
        /* Index of transition in row specified by state above */
        private int index;

        /* Return target state of transition */
        public DictionaryLetterFSA.State getTargetState() {
            // Only valid for cells that are not -1, which holds for every Transition built by
            // State's methods.
            return new State(transMatrix[state][index]);
        }


        /* Constructor. Receive the row and column
           in the transition matrix
         */
        public Transition(int state, int index) {
            this.state = state;
            this.index = index;
        }

        /* Get label of transition */
        public char getLabel() {
            return alphabet[index];
        }

        /* Return true if transition points to a final state */
        public boolean pointsToFinalState() {
            // The target index is used directly as the isFinal index, which works because rows are
            // numbered 0..numStates-1.
            return isFinal[transMatrix[state][index]];
        }
    }

    /* ############### Methods for initialization   */

    /* Initialize the FSA to be the same as a compatible FSA */
    public void initializeFrom(LetterFSAInterface A) {
        // Rows are allocated from this count, so it must equal the size of A.getStates() or the
        // later loops overrun the arrays.
        numStates = A.getNumberOfStates();

        numTransitions = A.getNumberOfTransitions();

        /* The alphabet */
        CharacterArrayList alphabet;

        alphabet = A.getAlphabet();

        int len;

        len = alphabet.size();

        this.alphabet = new char[len];

        for (int i = 0; i < len; i++) {
            this.alphabet[i] = alphabet.get(i);
        }

        /* The final information */
        isFinal = new boolean[numStates];

        Arrays.fill(isFinal, false);

        /* The matrix */
        transMatrix = new int[numStates][];

        // Every cell starts at -1 so that only transitions copied from A are defined; memory is
        // numStates times the alphabet size ints, however few transitions exist.
        for (int i = 0; i < numStates; i++) {
            transMatrix[i] = new int[this.alphabet.length];
            Arrays.fill(transMatrix[i], -1);
        }

        /* Mapping from state to ID */
        HashMap<Integer, Integer> stateID;

        stateID = new HashMap<Integer, Integer>();

        IntArrayList states;

        states = A.getStates();

        len = states.size();

        // The source FSA's state IDs may be arbitrary ints; stateID renumbers them densely by
        // their position in getStates().
        for (int i = 0; i < len; i++) {
            int nextState;

            nextState = states.get(i);

            stateID.put(new Integer(nextState), new Integer(i));

            if (A.isFinalState(nextState)) {
                isFinal[i] = true;
            }
        }

        /* The initial state */
        initialState = stateID.get(new Integer(A.getInitialState()));

        /* Initialize the symbol index array */
        symbolIndex = new int[65536];

        // The table covers all 65536 char values so any label can index it without a bounds check.
        Arrays.fill(symbolIndex, UNDEFINED_SYMBOL);

        len = this.alphabet.length;

        for (int i = 0; i < len; i++) {
            // If the alphabet repeats a character, the later position wins and the earlier column
            // is never filled.
            symbolIndex[this.alphabet[i]] = i;
        }

        /* Now go through the states in order */
        numStates = states.size();

        for (int i = 0; i < numStates; i++) {
            int nextState;

            nextState = states.get(i);

            int nextStateID;

            nextStateID = stateID.get(new Integer(nextState));

            /* The transitions from nextState */
            TransitionArrayList transitions;

            transitions = A.getTransitions(nextState);

            int numTransitions;

            numTransitions = transitions.size();

            for (int j = 0; j < numTransitions; j++) {
                int nextTarget;
                int nextTargetID;

                /* The next target state... */
                nextTarget = transitions.getTarget(j);
                /* ...and its ID */
                nextTargetID = stateID.get(new Integer(nextTarget));
                /* The next label transition */
                char nextLabel;

                nextLabel = transitions.getSymbol(j);
                /* Its ID */
                int nextLabelID;

                // Every label used by a transition must be in A's alphabet; otherwise this yields
                // -1 and the array write below throws.
                nextLabelID = symbolIndex[nextLabel];
                /* Now make the transition! */
                transMatrix[nextStateID][nextLabelID] = nextTargetID;
            }
        }
    }

    /* ########### Methods for saving/reading from disk #################### */

    /* Saves the LetterFSA to a file with
       some specific name.
     */
    public boolean saveToFile(String file) {
        byte[] fill;
        ByteArrayOutputStream byteOS;
        DataOutputStream d;

        fill = null;

        boolean status;

        status = true;

        try {
            byteOS = new ByteArrayOutputStream();

            d = new DataOutputStream(byteOS);

            /* Stream contents to the array byteOS.toByteArray() */
            status = writeToDataOutputStream(d);

            d.close();

            byteOS.close();

            if (status) {
                fill = byteOS.toByteArray();
            }
        } catch (IOException e) {
            return false;
        }

        if (status) {
            // The whole automaton is serialized in memory first, so nothing is written to disk
            // when serialization fails.
            status = selritor.util.functions.Files.writeByteArrayToFile(fill, file);
        }

        fill = null;

        return status;
    }

    /* Reads the LetterFSA from a file with some specific name
     */
    public boolean readFromFile(String file) {
        /* Where the contents will be read */
        byte[] randomAccess;

        randomAccess = null;

        /* Need to know how many bytes */
        File FileName;

        FileName = new File(file);

        int size;

        // The buffer is sized from the file length; a missing file gives length 0, and files above
        // 2 GB do not fit an int.
        size = (int) FileName.length();

        randomAccess = new byte[size];

        boolean status;

        status = Files.readByteArrayFromFile(randomAccess, file);

        if (!status) {
            return false;
        }

        ByteArrayInputStream byteIS;
        DataInputStream d;

        try {
            byteIS = new ByteArrayInputStream(randomAccess);

            d = new DataInputStream(byteIS);

            // The returned status is ignored; only an IOException, such as a truncated file, makes
            // reading fail.
            readFromDataInputStream(d);

            d.close();

            byteIS.close();
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    /* Writes the LetterFSA to a data stream
    */
    public boolean writeToDataOutputStream(DataOutputStream d)
            throws IOException {

        // Field order here is the file format and must match readFromDataInputStream exactly.
        d.writeInt(numTransitions);

        d.writeInt(numStates);

        d.writeInt(initialState);

        int len;

        len = alphabet.length;

        d.writeInt(len);

        for (int i = 0; i < len; i++) {
            d.writeChar(alphabet[i]);
        }

        len = symbolIndex.length;

        // Writes all 65536 entries, about 256 KB, so symbolIndex can be restored without
        // rebuilding it from the alphabet.
        d.writeInt(len);

        for (int i = 0; i < len; i++) {
            d.writeInt(symbolIndex[i]);
        }

        len = numStates;

        for (int i = 0; i < len; i++) {
            d.writeBoolean(isFinal[i]);
        }

        int alphLen;

        len = numStates;

        alphLen = alphabet.length;

        // Written row by row; for 1000 states and 30 letters that is 30000 ints, 120000 bytes.
        for (int i = 0; i < len; i++) {
            for (int j = 0; j < alphLen; j++) {
                d.writeInt(transMatrix[i][j]);
            }
        }

        return true;
    }

    /* Reads the LetterFSA from a data stream
    */
    public boolean readFromDataInputStream(DataInputStream d)
            throws IOException {
        numTransitions = d.readInt();

        numStates = d.readInt();

        initialState = d.readInt();

        int len;

        len = d.readInt();

        alphabet = new char[len];

        for (int i = 0; i < len; i++) {
            alphabet[i] = d.readChar();
        }

        len = d.readInt();

        symbolIndex = new int[len];

        for (int i = 0; i < len; i++) {
            symbolIndex[i] = d.readInt();
        }

        isFinal = new boolean[numStates];

        for (int i = 0; i < isFinal.length; i++) {
            isFinal[i] = d.readBoolean();
        }

        transMatrix = new int[numStates][];

        len = numStates;

        int alphLen;

        alphLen = alphabet.length;

        for (int i = 0; i < len; i++) {
            transMatrix[i] = new int[alphLen];
            for (int j = 0; j < alphLen; j++) {
                transMatrix[i][j] = d.readInt();
            }
        }

        return true;
    }

    /* ########### Methods for saving/reading from ByteBuffer #################### */

    /* Saving to a ByteBuffer is not implemented; always returns false
     */
    public boolean writeToByteBuffer(ByteBuffer b) {
        return false;
    }

    /* Reading from a ByteBuffer is not implemented; always returns false
     */
    public boolean readFromByteBuffer(ByteBuffer b) {
        return false;
    }

}
