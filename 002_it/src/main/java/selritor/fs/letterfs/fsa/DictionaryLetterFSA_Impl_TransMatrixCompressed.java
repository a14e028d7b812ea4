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
import selritor.util.functions.Memory;

/**
 * Version of the DictionaryLetterFSA where the transition
 * function is implemented as a two-dimensional
 * matrix - variant: NOT sparse, but compressed!
 */
public class DictionaryLetterFSA_Impl_TransMatrixCompressed extends DictionaryLetterFSA {

    /* Number of transitions */
    private int numTransitions;
    /* Number of states */
    private int numStates;
    /* Transition alphabet */
    private char[] alphabet;
    /* Binary array of final states */
    private boolean[] isFinal;
    /* Array mapping state to the byte offset of its row in the transition function */
    private int[] row;
    /* The transition targets */
    private byte[] transitions;
    /* The owner of a transition target in "transitions" */
    private byte[] owner;
    /* Number of bytes for each transition in "transitions" and "owner" */
    private int numBytesForTransition;
    /* Undefined state ID */
    private int undefinedState;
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
        CharacterArrayList result;

        result = new CharacterArrayList();

        for (int i = 0; i < alphabet.length; i++) {
            result.add(alphabet[i]);
        }

        return result;
    }


    /* Returns the initial state of the FSA */
    public DictionaryLetterFSA.State getInitialState() {
        return new State(initialState);
    }


    /* ########## Private classes implementing State and Transition ########## */

    private final class State implements DictionaryLetterFSA.State {
        /* State index */
        private int state;

        /* Return first transition out of state (null if no transitions) */
        public DictionaryLetterFSA.Transition getFirstTransition() {
            int len;

            len = alphabet.length;

            /* Next potential transition */
            int nextPotTrans;

            // row holds a byte offset, not a cell number, so stepping one cell adds
            // numBytesForTransition.
            nextPotTrans = row[state];

            for (int i = 0; i < len; i++) {
                int ownedBy;

                /* Who owns the potential transition? */
                ownedBy = Memory.convertByteArrayToInt(owner, nextPotTrans, numBytesForTransition);

                /* Am I the owner? */
                if (ownedBy == state) {
                    /* The transition exists */
                    return new Transition(state, i);
                }

                /* Advance to next potential transition */
                nextPotTrans += numBytesForTransition;
            }

            /* No more transitions */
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

            myTransition = (Transition) t;

            count = myTransition.index;

            count++;

            len = alphabet.length;

            /* Next potential transition */
            int nextPotTrans;

            // Recomputes the byte offset of column count, e.g. row 12, count 3, 2 bytes per entry
            // gives offset 18.
            nextPotTrans = row[state] + count * numBytesForTransition;

            for (; count < len; count++) {
                int ownedBy;

                /* Who owns the potential transition? */
                ownedBy = Memory.convertByteArrayToInt(owner, nextPotTrans, numBytesForTransition);

                /* Am I the owner? */
                if (ownedBy == state) {
                    /* The transition exists */
                    return new Transition(state, count);
                }

                /* Advance to next potential transition */
                nextPotTrans += numBytesForTransition;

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

            /* Where is the potential transition? */
            int where;

            where = row[state] + symbolIndex[label] * numBytesForTransition;

            // An owner other than this state means the cell is empty or holds another state's
            // transition, so there is no edge.
            if (Memory.convertByteArrayToInt(owner, where, numBytesForTransition) == state) {
                /* The transition exists */
                return new Transition(state, symbolIndex[label]);
            }

            return null;
        }

        /* Return true if this state is applied to a state with the same index */
        public boolean equals(Object s) {
            return (state == ((State) s).state);
        }
    }

    private final class Transition implements DictionaryLetterFSA.Transition {
        /* State index */
        private int state;
        /* Index of transition in alphabet */
        private int index;

        /* Return target state of transition */
        public DictionaryLetterFSA.State getTargetState() {
            // Decodes the target from numBytesForTransition bytes at the same offset used for the
            // owner check.
            return new State(Memory.convertByteArrayToInt(transitions, row[state] + index * numBytesForTransition, numBytesForTransition));
        }


        /* Constructor */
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
            return isFinal[Memory.convertByteArrayToInt(transitions, row[state] + index * numBytesForTransition,
                    numBytesForTransition)];
        }
    }

    /* ############### Methods for initialization   */

    /* Initialize the FSA to be the same as a compatible FSA */
    public void initializeFrom(LetterFSAInterface A) {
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

        /* Mapping from state to ID */
        HashMap<Integer, Integer> stateID;

        stateID = new HashMap<Integer, Integer>();

        IntArrayList states;

        states = A.getStates();

        len = states.size();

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

        Arrays.fill(symbolIndex, UNDEFINED_SYMBOL);

        len = this.alphabet.length;

        for (int i = 0; i < len; i++) {
            symbolIndex[this.alphabet[i]] = i;
        }

        /* The undefined state */
        undefinedState = numStates+1;

        /* The row indexes */
        row = new int[numStates];

        /* How many bytes needed to represent any state ID,
           including the undefined state */
        numBytesForTransition = Memory.howManyBytes(numStates+1);

        /* The transitions and their owners, dynamic data structure
           to begin with */
        IntArrayList trans;

        // The initial capacity guesses a half-filled matrix; the lists grow as needed.
        trans = new IntArrayList(numStates * this.alphabet.length / 2);

        IntArrayList own;

        own = new IntArrayList(numStates * this.alphabet.length / 2);

        /* A temporary representation of
           a labeled transition */
        int[] tempTransIDs;

        tempTransIDs = new int[this.alphabet.length];

        int currentStart;

        currentStart = 0;

        /* Now go through the states in order */
        for (int i = 0; i < numStates; i++) {
            int nextState;

            /* The undefined transitions */
            Arrays.fill(tempTransIDs, undefinedState);

            nextState = states.get(i);

            int nextStateID;

            nextStateID = stateID.get(new Integer(nextState));

            /* The transitions from nextState */
            TransitionArrayList transitions;

            transitions = A.getTransitions(nextState);

            int numTransitions;

            numTransitions = transitions.size();

            for (int j = 0; j < numTransitions; j++) {
                /* The next target state... */
                int nextTarget;

                nextTarget = transitions.getTarget(j);

                /* ...and its ID */
                int nextTargetID;

                nextTargetID = stateID.get(new Integer(nextTarget));
                
                /* The next label transition */
                char nextLabel;

                nextLabel = transitions.getSymbol(j);

                /* Its ID */
                int nextLabelID;

                nextLabelID = symbolIndex[nextLabel];

                /* Now make the transition! */
                tempTransIDs[nextLabelID] = nextTargetID;
            }

            /* Advance the start position while the temporary
               transitions clash with cells already in use */
             
            while ((currentStart < trans.size()) && match(trans, tempTransIDs, currentStart)) {
                currentStart++;
            }

            /* currentStart is the new row for nextStateID, stored as a byte offset */
            row[nextStateID] = currentStart * numBytesForTransition;

            /* Since the length of tempTransIDs might be bigger
               than the current chunk, possibly extend */

            int howManyNewCells;

            // len still holds the alphabet length here; this pads trans so the placed row fits
            // entirely, e.g. size 10, start 8, alphabet 5 adds 3 cells.
            howManyNewCells = len - (trans.size() - currentStart);

            for (int k = 0; k < howManyNewCells; k++) {
                trans.add(undefinedState);
                own.add(undefinedState);
            }

            // Reassigned to the same alphabet length so the next state's padding calculation stays
            // correct.
            len = tempTransIDs.length;

            int wouldBeCell;

            /* Now, perform the changes to "trans" and "own" */
            for (int k = 0; k < len; k++) {
                if (tempTransIDs[k] != undefinedState) {
                    wouldBeCell = currentStart + k;
                    trans.set(wouldBeCell, tempTransIDs[k]);
                    // Owner marks which state placed each cell, since cells left undefined may be
                    // filled later by other states.
                    own.set(wouldBeCell, nextStateID);
                }
            }
        }

        /* All data has been encoded into trans and own.
           Copy to byte arrays: we need to know how many bytes
           the "undefined" state takes, as else the value might
           be smaller than undefinedState meaning that it does
           not fit completely into "transitions" or "owner" */

        len = trans.size();

        // Each logical cell takes numBytesForTransition bytes in both arrays, so their lengths are
        // equal.
        transitions = new byte[numBytesForTransition * len];

        owner = new byte[numBytesForTransition * len];

        int nextIndex;

        nextIndex = 0;

        for (int i = 0; i < len; i++) {
            Memory.convertIntToByteArray(trans.get(i), transitions, nextIndex, numBytesForTransition);

            Memory.convertIntToByteArray(own.get(i), owner, nextIndex, numBytesForTransition);

            /* Advance the next index by the size of one transition */
            nextIndex += numBytesForTransition;
        }

    }

    /* Checks whether the temporary transitions clash with the
       cells already in use when placed at some index.
       Returns true if a defined transition would fall on a used cell
     */
    private boolean match(IntArrayList trans, int[] tempTrans, int index) {
        int len;

        len = tempTrans.length;

        for (int i = 0; i < len; i++) {
            if (tempTrans[i] != undefinedState) {
                /* There is a defined transition,
                   check if it clashes */

                /* Check first if "index" points
                   beyond the size of "trans" */
                if (index + i >= trans.size()) {
                    // A defined cell past the end cannot clash, and later ones are further out, so
                    // the placement fits.
                    return false;
                }

                /* Is the original cell already used? */
                if (trans.get(index+i) != undefinedState) {
                    /* Placing the transitions here is not possible */
                    return true;
                }
            }
        }

        /* No clash was found */
        return false;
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

        // A missing file gives length 0 and reading then fails; files above 2 GB do not fit an
        // int.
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

        d.writeInt(len);

        for (int i = 0; i < len; i++) {
            d.writeInt(symbolIndex[i]);
        }

        len = numStates;

        for (int i = 0; i < len; i++) {
            d.writeBoolean(isFinal[i]);
        }

        // Entry width and the undefined marker are stored because lookups depend on both after
        // reading back.
        d.writeInt(numBytesForTransition);

        d.writeInt(undefinedState);

        for (int i = 0; i < numStates; i++) {
            d.writeInt(row[i]);
        }

        /* Transitions and owner */
        d.writeInt(transitions.length);

        d.write(transitions);

        // owner follows transitions directly with no length of its own; the reader reuses the
        // transitions length.
        d.write(owner);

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

        numBytesForTransition = d.readInt();

        undefinedState = d.readInt();

        row = new int[numStates];

        for (int i = 0; i < numStates; i++) {
            row[i] = d.readInt();
        }

        /* Transitions and owner */
        len = d.readInt();

        int arrayLen;

        arrayLen = len;

        transitions = new byte[arrayLen];
        owner = new byte[arrayLen];

        for (int i = 0; i < len; i++) {
            transitions[i] = d.readByte();
        }

        for (int i = 0; i < len; i++) {
            owner[i] = d.readByte();
        }

        return true;
    }

    /* ########### Methods for saving/reading from ByteBuffer #################### */

    /* Saving to a ByteBuffer is not implemented; always returns true
     */
    public boolean writeToByteBuffer(ByteBuffer b) {
        return true;
    }

    /* Reading from a ByteBuffer is not implemented; always returns true
     */
    public boolean readFromByteBuffer(ByteBuffer b) {
        return true;
    }

}
