package selritor.fs.letterfs.fsa;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import selritor.util.arraylist.CharacterArrayList;
import selritor.util.arraylist.IntArrayList;
import selritor.util.functions.Arithmetic;
import selritor.util.functions.Files;
import selritor.util.functions.Memory;

/**
 * Compact implementation of DictionaryLetterFSA in which the whole automaton
 * is stored in one array of bytes.
 *
 * A {@link State} object points to a position in the array, where the
 * outgoing transitions of the state are stored one after the other, and a
 * {@link Transition} object stores the absolute position of the transition in
 * the array.
 *
 * Each transition consists of the following fields:
 *
 * [label: as few bits as needed for the alphabet][next: 1 BIT][last: 1 BIT]
 * [final: 1 BIT][points-to-sentinel: 1 BIT][address: jumpTransitionNumBytes]
 *
 * The label is stored in one byte, or in two bytes for larger alphabets; the
 * flags follow in the remaining bits. The "next" flag is set iff the target
 * state is stored directly after the transition, the "last" flag marks the
 * last outgoing transition of a state, the "final" flag tells whether the
 * target state is final and the "points-to-sentinel" flag is set iff the
 * target state has no outgoing transitions. The address of the target state
 * is only stored if neither "next" nor "points-to-sentinel" is set.
 *
 * States with in-degree 1 and out-degree 1 are stored sequentially, so that
 * their single transition usually needs no address.
 *
 * For the initial state a table with 65536 entries is kept, which maps each
 * label directly to its outgoing transition; all other states are searched
 * linearly.
 */
public class DictionaryLetterFSAImpl_1 extends DictionaryLetterFSA {

    /*
     * ##########################################################################
     * ##### Fields ###
     * ##########################################################################
     * #####
     */
    private int numTransitions;
    private int numStates;
    /**
     * In this array the ordering is the encoding of the char!
     */
    private char[] alphabet;

    /**
     * All transitions of all states, encoded as described in the class
     * comment.
     */
    protected byte[] transitions;
    private int transitionSize;
    private int nextTransitionInfoOffset;
    private short nextTransitionInfoFLAG;
    private int lastTransitionInfoOffset;
    private short lastTransitionInfoFLAG;
    private int isFinalTransitionOffset;
    private short isFinalTransitionFLAG;
    private int pointsToSentinelOffset;
    private short pointsToSentinelFLAG;
    private int labelBytes;
    private int labelFLAG;
    private int jumpTransitionOffset;
    private int jumpTransitionNumBytes;
    private int[] charEncoding;
    protected transient DictionaryLetterFSA.Transition[] targetTransitionForInitialState;
    private transient DictionaryLetterFSA.State initialState = new State(0);

    /**
     * Handle to one encoded transition; offset is the absolute index of its first byte in
     * transitions, so two handles are cheap to create and compare.
     */
    private final class Transition implements DictionaryLetterFSA.Transition {

        private int offset;

        /**
         * Which state the transition leads to depends on its flags: the sentinel flag wins and
         * yields null, then the next flag, then the stored address.
         */
        @Override
        public DictionaryLetterFSA.State getTargetState() {

            // the destination of this transition is the sentinel state: return null
            if ((transitions[offset + pointsToSentinelOffset] & pointsToSentinelFLAG) != 0) {
                return null;
            }

            // if this transition points to the next following state: 
            if ((transitions[offset + nextTransitionInfoOffset] & nextTransitionInfoFLAG) != 0) {
                return new State(offset + jumpTransitionOffset);

            } else {

                // otherwise the address of the destination state is stored in the transition
                return new State(Memory.convertByteArrayToInt(transitions, offset + jumpTransitionOffset, jumpTransitionNumBytes));
            }
        }

        /**
         * The last flag is the only end marker of a state's transition list; readers stop there
         * rather than at any stored count.
         */
        protected boolean isLast() {
            // is this the last outgoing transition of its state?
            if ((transitions[offset + lastTransitionInfoOffset] & lastTransitionInfoFLAG) != 0) {
                return true;
            } else {
                return false;
            }
        }

        // constructor 
        public Transition(int offset) {
            this.offset = offset;
        }

        /**
         * The stored label is the index of the symbol in alphabet, not the char itself, so
         * alphabet must be in the same order as charEncoding used when building.
         */
        @Override
        public char getLabel() {
            if (labelBytes == 1) {
                return alphabet[transitions[offset] & labelFLAG];
            } else {
                // With two label bytes the first byte holds the low 8 bits whole and the second
                // holds the remaining high bits under labelFLAG; e.g. 10 label bits give labelFLAG
                // 0x3 and flags from bit 2 of the second byte.
                return alphabet[(transitions[offset] & 0xFF) | ((transitions[offset + 1] & labelFLAG) << 8)];
            }
        }

        @Override
        public boolean pointsToFinalState() {
            if ((transitions[offset + isFinalTransitionOffset] & isFinalTransitionFLAG) != 0) {
                return true;
            } else {
                return false;
            }
        }

        // does this transition point to the sentinel state?
        protected boolean pointsToSentinel() {
            if ((transitions[offset + pointsToSentinelOffset] & pointsToSentinelFLAG) != 0) {
                return true;
            } else {
                return false;
            }
        }

        // is the target state stored directly after this transition?
        protected boolean next() {
            if ((transitions[offset + nextTransitionInfoOffset] & nextTransitionInfoFLAG) != 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * This class represents states
     *
     */
    private final class State implements DictionaryLetterFSA.State {

        private int offset;

        @Override
        public DictionaryLetterFSA.Transition getFirstTransition() {
            return new Transition(offset);
        }

        // constructor 
        public State(int offset) {
            this.offset = offset;
        }

        /**
         * Steps over the given transition using its own size: jumpTransitionOffset bytes when next
         * or sentinel is set, transitionSize when an address follows. The argument has to be a
         * transition of this class.
         */
        @Override
        public DictionaryLetterFSA.Transition getNextTransition(DictionaryLetterFSA.Transition transition) {

            Transition myTransition = (Transition) transition;
            if (myTransition.isLast()) {
                return null;
            } else {
                // Both short forms carry no address, so the following transition starts right
                // after the flag bytes.
                if (myTransition.next() || myTransition.pointsToSentinel()) {
                    return new Transition(myTransition.offset + jumpTransitionOffset);
                } else {
                    return new Transition(myTransition.offset + transitionSize);
                }
            }
        }

        /**
         * The initial state uses the 65536-entry table for constant-time lookup; every other state
         * is scanned linearly until the last flag, and a label not found gives null.
         */
        @Override
        public DictionaryLetterFSA.Transition getTransitionLabelledWith(char label) {

            // The initial state is always encoded at byte 0, so equality with it is an offset
            // comparison.
            if (this.equals(getInitialState())) {
                // pick correct Transition from table for this initial state
                return targetTransitionForInitialState[label];
            }
            DictionaryLetterFSA.Transition currentTransition = getFirstTransition();
            while (currentTransition != null) {
                if (currentTransition.getLabel() == label) {
                    return currentTransition;
                }
                currentTransition = getNextTransition(currentTransition);
            }
            return null;
        }

        /**
         * Offsets are unique per state, so they serve directly as hash and identity.
         */
        @Override
        public int hashCode() {
            return offset;
        }

        @Override
        public boolean equals(Object o) {
            // The cast assumes o is a State of this class; equality is the offset alone.
            if (offset == ((State) o).offset) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Rebuilt after every build or load, because the table holds transient handles that are not
     * serialized.
     */
    private void constructTransTableForInitialState() {
        // construct table of transitions for initialState, indexed by label
        targetTransitionForInitialState = new DictionaryLetterFSA.Transition[Character.MAX_VALUE + 1];
        Arrays.fill(targetTransitionForInitialState, null);
        DictionaryLetterFSA.State initState = getInitialState();
        DictionaryLetterFSA.Transition transition = initState.getFirstTransition();
        while (transition != null) {
            targetTransitionForInitialState[transition.getLabel()] = transition;
            transition = initState.getNextTransition(transition);
        }
    }

    @Override
    public int getNumberOfTransitions() {
        return numTransitions;
    }

    @Override
    public int getNumberOfStates() {
        return numStates;
    }

    @Override
    public CharacterArrayList getAlphabet() {
        CharacterArrayList result = new CharacterArrayList();
        for (int i = 0; i < alphabet.length; i++) {
            result.add(alphabet[i]);
        }
        return result;
    }

    /**
     * a path with length 0 has this entry
     */
    @Override
    public DictionaryLetterFSA.State getInitialState() {
        return initialState;
    }

    /**
     * Builds the byte representation from the given automaton.
     *
     * @param fsa
     * @throws FiniteStateProcessingException
     */
    public void initializeFromX(LetterFSAInterface fsa) throws FiniteStateProcessingException {
        int currentByte = 0;
        int currentBit = 0;

        // get number of states and transitions
        numStates = fsa.getNumberOfStates();
        numTransitions = fsa.getNumberOfTransitions();

        // The order of this list fixes each symbol's encoded index.
        CharacterArrayList Alphabet = fsa.getAlphabet();

        // set up alphabet
        int alphabetSize = Alphabet.size();
        alphabet = new char[alphabetSize];
        // Indexed by char; symbols outside the alphabet map to -1.
        charEncoding = new int[Character.MAX_VALUE + 1];
        Arrays.fill(charEncoding, -1);
        for (int i = 0; i < alphabetSize; i++) {

            char symbol = Alphabet.get(i);
            charEncoding[symbol] = i;
            alphabet[i] = symbol;
        }

        // setup bits for labels                
        int howManyBits = Memory.howManyBits(alphabetSize);
        if (howManyBits > 8) {
            labelBytes = 2;
            // Mask of the bits the label uses in the second byte.
            labelFLAG = ~(0xFFFFFFFF << (howManyBits - 8));

            currentBit = howManyBits - 8;
            currentByte = 1;

        } else {
            labelBytes = 1;
            // mask with the lowest howManyBits bits set
            labelFLAG = ~(0xFFFFFFFF << howManyBits);
            currentBit = howManyBits;
        }

        // one bit for the "next" flag
        if (++currentBit > 8) {
            currentBit = 1;
            currentByte++;
        }
        nextTransitionInfoOffset = currentByte;
        nextTransitionInfoFLAG = (short) (1 << (currentBit - 1));

        // one bit for distinguishing last and not last
        if (++currentBit > 8) {
            currentBit = 1;
            currentByte++;
        }
        lastTransitionInfoOffset = currentByte;
        lastTransitionInfoFLAG = (short) (1 << (currentBit - 1));

        // one bit for marking transitions that point to a final state
        if (++currentBit > 8) {
            currentBit = 1;
            currentByte++;
        }
        isFinalTransitionOffset = currentByte;
        isFinalTransitionFLAG = (short) (1 << (currentBit - 1));

        // one bit for marking transitions that point to the sentinel state (a state without outgoing transitions)
        if (++currentBit > 8) {
            currentBit = 1;
            currentByte++;
        }
        pointsToSentinelOffset = currentByte;
        pointsToSentinelFLAG = (short) (1 << (currentBit - 1));

        // State numbers are used directly as indices into the per-state arrays below.
        IntArrayList states = fsa.getStates();

        // Determine max number of largest state
        int maxIndex = 0;
        int max = states.get(0);
        for (int i = 1; i < states.size(); i++) {
            if (states.get(i) > max) {
                max = states.get(i);
            }
        }
        maxIndex = max + 1;     // this is maximum number of array entries that we will need
        int[] adressInTransitionArray = new int[maxIndex];
        boolean[] sequentialState = new boolean[maxIndex];
        Arrays.fill(adressInTransitionArray, 0);
        Arrays.fill(sequentialState, false);

        // build in-out degree info for all states (and then decide which ones to build sequential (inDegree = 1 and OutDegree = 1))
        InOutDegree[] InOut = FSAAuxilliaryFunctions.inOutDegree(fsa);
        int numberSequentialStates = 0;
        for (int i = 0; i < states.size(); i++) {
            int nextState = states.get(i);
            if ((InOut[nextState].getInDegree() == 1) && (InOut[nextState].getOutDegree() == 1)) {
                // now also check that the state is not pointing to itself
                if (fsa.getTransitions(nextState).getTarget(0) != nextState) {
                    sequentialState[nextState] = true;
                    numberSequentialStates++;
                }
            }
        }

        // Estimate the bytes needed for storing the transitions and for the addresses
        int howManyBytesForTransitions = computNumberOfBytesForTransitionArray(numTransitions, currentByte + 1, numberSequentialStates);
        int howmanyBitsforTransitionIndex = Memory.howManyBits(howManyBytesForTransitions);
        // Bits rounded up to whole bytes; e.g. 17 bits give 3 address bytes.
        jumpTransitionNumBytes = howmanyBitsforTransitionIndex / 8;
        if (howmanyBitsforTransitionIndex % 8 != 0) {
            jumpTransitionNumBytes++;
        }

        // Turns the index of the last flag byte into the count of flag bytes, which is also where
        // the address starts.
        currentByte++;
        transitionSize = currentByte + jumpTransitionNumBytes;
        jumpTransitionOffset = currentByte;

        // Sized by the estimate; the real length is only known after the traversal, when the array
        // is trimmed.
        byte[] tempTransitions = new byte[howManyBytesForTransitions + 1];

        Arrays.fill(tempTransitions, (byte) 0);
        boolean[] visited = new boolean[maxIndex];
        Arrays.fill(visited, false);

        boolean[] alreadyInToBeProcessed = new boolean[maxIndex];
        Arrays.fill(alreadyInToBeProcessed, false);

        // Used as a stack: removeLast pops the most recently added state, which is what lets a
        // "next" target be written directly after its predecessor.
        IntArrayList statesToBeProcessed = new IntArrayList(numStates / 2);
        statesToBeProcessed.add(fsa.getInitialState());

        currentByte = 0;

        int countT = 0;

        while (!statesToBeProcessed.empty()) {
            int nextState = statesToBeProcessed.removeLast();

            // The state's first transition is written at currentByte, which is recorded for the
            // address rewrite.
            visited[nextState] = true;
            adressInTransitionArray[nextState] = currentByte;

            if (sequentialState[nextState]) {
                TransitionArrayList newTransitions = fsa.getTransitions(nextState);

                int targetState = newTransitions.getTarget(0);
                boolean isFinal = fsa.isFinalState(targetState);
                boolean isNext = true;
                boolean pointsToSentinel = false;

                // A target without outgoing transitions is never written as a state; the sentinel
                // flag stands in for it and needs no address.
                if (InOut[targetState].getOutDegree() == 0) {
                    isNext = false;
                    pointsToSentinel = true;
                } else if (visited[targetState] || alreadyInToBeProcessed[targetState]) {
                    isNext = false;
                } else if (!alreadyInToBeProcessed[targetState]) {
                    statesToBeProcessed.add(targetState);
                    alreadyInToBeProcessed[targetState] = true;
                }

                // A sequential state has one transition, so it is always the last.
                int consumedBytes = insertTransition(tempTransitions, currentByte, charEncoding[newTransitions.getSymbol(0)], true, isNext, isFinal, pointsToSentinel, targetState);
                countT++;
                currentByte += consumedBytes;
            } else {
                // now get all nexttransition array
                TransitionArrayList newTransitions = fsa.getTransitions(nextState);

                // keep at most one unvisited target aside; it is written last so that its state can follow directly
                boolean foundOneNotVisited = false;
                int whichIsNotVisited = 0;
                for (int j = 0; j < newTransitions.size(); j++) {

                    int targetState = newTransitions.getTarget(j);
                    boolean pointsToSentinel = (InOut[targetState].getOutDegree() == 0);

                    if (!visited[targetState] && !alreadyInToBeProcessed[targetState]) {

                        if (!foundOneNotVisited && !pointsToSentinel) {
                            foundOneNotVisited = true;
                            whichIsNotVisited = j;
                            continue;
                        } else {
                            // include also the target state in the list, if it wasn't visited
                            if (!pointsToSentinel && targetState != newTransitions.getTarget(whichIsNotVisited)) {
                                statesToBeProcessed.add(targetState);
                                alreadyInToBeProcessed[targetState] = true;
                            }
                        }
                    }
                    {
                        char label = newTransitions.getSymbol(j);
                        boolean isFinal = fsa.isFinalState(targetState);

                        int consumedBytes;
                        // This transition is last only when no deferred transition will be
                        // appended after it.
                        if ((j == newTransitions.size() - 1) && !foundOneNotVisited) {
                            consumedBytes = insertTransition(tempTransitions, currentByte, charEncoding[label], true, false, isFinal, pointsToSentinel, targetState);
                        } else {
                            consumedBytes = insertTransition(tempTransitions, currentByte, charEncoding[label], false, false, isFinal, pointsToSentinel, targetState);
                        }
                        countT++;

                        currentByte += consumedBytes;
                    }
                }

                // in case we have one that is not visited, enter it now
                if (foundOneNotVisited) {
                    int targetState = newTransitions.getTarget(whichIsNotVisited);
                    boolean isFinal = fsa.isFinalState(targetState);

                    // The deferred transition is both last and next; it stores no address, so 0 is
                    // passed only as an unused argument.
                    int consumedBytes = insertTransition(tempTransitions, currentByte, charEncoding[newTransitions.getSymbol(whichIsNotVisited)], true, true, isFinal, false, 0);
                    countT++;
                    currentByte += consumedBytes;

                    // Pushing the target last makes it the next state popped, so its transitions
                    // begin right after this one.
                    if (!alreadyInToBeProcessed[targetState]) {
                        statesToBeProcessed.add(targetState);
                        alreadyInToBeProcessed[targetState] = true;

                    } else {
                        throw new FiniteStateProcessingException("some problem while processing fsa");
                    }
                }
            }
        }

        // Trims to the bytes actually written.
        transitions = new byte[currentByte];
        System.arraycopy(tempTransitions, 0, transitions, 0, transitions.length);

        // now replace the state numbers within the transitions by their addresses in the array
        currentByte = 0;

        int[] how_many_pointers_local = new int[4];
        how_many_pointers_local[0] = 0;
        how_many_pointers_local[1] = 0;
        how_many_pointers_local[2] = 0;
        how_many_pointers_local[3] = 0;
        int how_many_next = 0;

        // The array can only be walked transition by transition, as each transition's flags
        // determine its size.
        while (currentByte < transitions.length) {
            boolean isNext = ((transitions[currentByte + nextTransitionInfoOffset] & nextTransitionInfoFLAG) != 0);
            boolean pointsToSentinel = ((transitions[currentByte + pointsToSentinelOffset] & pointsToSentinelFLAG) != 0);

            if (isNext || pointsToSentinel) {
                currentByte += jumpTransitionOffset;
                how_many_next++;

            } else {

                int address = Memory.convertByteArrayToInt(transitions, currentByte + jumpTransitionOffset, jumpTransitionNumBytes);
                if (Math.abs(adressInTransitionArray[address] - currentByte) < (1 << 8)) {
                    how_many_pointers_local[0]++;

                } else if (Math.abs(adressInTransitionArray[address] - currentByte) < (1 << 16)) {
                    how_many_pointers_local[1]++;

                } else if (Math.abs(adressInTransitionArray[address] - currentByte) < (1 << 24)) {
                    how_many_pointers_local[2]++;
                } else {
                    how_many_pointers_local[3]++;
                }

                // Replaces the state number with that state's byte offset, using the same width as
                // the number, which the estimate sized for the whole array.
                Memory.convertIntToByteArray(adressInTransitionArray[address], transitions, currentByte + jumpTransitionOffset, jumpTransitionNumBytes);
                currentByte += transitionSize;
            }
        }

        // cleanups
        adressInTransitionArray = null;
        sequentialState = null;
        tempTransitions = null;
        visited = null;
        statesToBeProcessed = null;

        // Needs the final transitions array, so it must come after the address rewrite.
        constructTransTableForInitialState();
    }

    /**
     * Builds the byte representation from the given automaton.
     *
     * @param fsa
     */
    @Override
    public void initializeFrom(LetterFSAInterface fsa) {
        int currentByte = 0;
        int currentBit = 0;

        // get number of states and transitions
        numStates = fsa.getNumberOfStates();
        numTransitions = fsa.getNumberOfTransitions();

        CharacterArrayList Alphabet = fsa.getAlphabet();

        // set up alphabet
        int alphabetSize = Alphabet.size();
        alphabet = new char[alphabetSize];
        charEncoding = new int[Character.MAX_VALUE + 1];
        Arrays.fill(charEncoding, -1);
        for (int i = 0; i != alphabetSize; i++) {

            char symbol = Alphabet.get(i);
            charEncoding[symbol] = i;
            alphabet[i] = symbol;
        }

        // setup bits for labels                
        int howManyBits = Memory.howManyBits(alphabetSize);
        if (howManyBits > 8) {
            labelBytes = 2;
            labelFLAG = ~(0xFFFFFFFF << (howManyBits - 8));

            currentBit = howManyBits - 8;
            currentByte = 1;

        } else {
            labelBytes = 1;
            // mask with the lowest howManyBits bits set
            labelFLAG = ~(0xFFFFFFFF << howManyBits);
            currentBit = howManyBits;
        }

        // one bit for the "next" flag
        if (++currentBit > 8) {
            currentBit = 1;
            currentByte++;
        }
        nextTransitionInfoOffset = currentByte;
        nextTransitionInfoFLAG = (short) (1 << (currentBit - 1));

        // one bit for distinguishing last and not last
        if (++currentBit > 8) {
            currentBit = 1;
            currentByte++;
        }
        lastTransitionInfoOffset = currentByte;
        lastTransitionInfoFLAG = (short) (1 << (currentBit - 1));

        // one bit for marking transitions that point to a final state
        if (++currentBit > 8) {
            currentBit = 1;
            currentByte++;
        }
        isFinalTransitionOffset = currentByte;
        isFinalTransitionFLAG = (short) (1 << (currentBit - 1));

        // one bit for marking transitions that point to the sentinel state (a state without outgoing transitions)
        if (++currentBit > 8) {
            currentBit = 1;
            currentByte++;
        }
        pointsToSentinelOffset = currentByte;
        pointsToSentinelFLAG = (short) (1 << (currentBit - 1));

        IntArrayList states = fsa.getStates();

        // Determine max number of largest state
        int maxIndex = 0;
        int max = states.get(0);
        for (int i = 1; i < states.size(); i++) {
            if (states.get(i) > max) {
                max = states.get(i);
            }
        }
        maxIndex = max + 1;     // this is maximum number of array entries that we will need
        int[] adressInTransitionArray = new int[maxIndex];
        boolean[] sequentialState = new boolean[maxIndex];
        Arrays.fill(adressInTransitionArray, 0);
        Arrays.fill(sequentialState, false);

        // build in-out degree info for all states (and then decide which ones to build sequential (inDegree = 1 and OutDegree = 1))
        InOutDegree[] InOut = FSAAuxilliaryFunctions.inOutDegree(fsa);
        int numberSequentialStates = 0;
        for (int i = 0; i < states.size(); i++) {
            int nextState = states.get(i);

            if (InOut[nextState].getInDegree() == 1 && InOut[nextState].getOutDegree() == 1) {

                // now also check that the transition for this state is not pointing to itself and not towards a state with inDegree > 1
                int target = fsa.getTransitions(nextState).getTarget(0);
                // Restricting the target to in-degree 1 means only this transition reaches it, so
                // it cannot already be pushed by another path.
                if (target != nextState && InOut[target].getInDegree() == 1) {
                    sequentialState[nextState] = true;
                    numberSequentialStates++;
                }
            }
        }

        // Estimate the bytes needed for storing the transitions and for the addresses
        int howManyBytesForTransitions = computNumberOfBytesForTransitionArray(numTransitions, currentByte + 1, numberSequentialStates);
        int howmanyBitsforTransitionIndex = Memory.howManyBits(howManyBytesForTransitions);
        jumpTransitionNumBytes = howmanyBitsforTransitionIndex / 8;
        if (howmanyBitsforTransitionIndex % 8 != 0) {
            jumpTransitionNumBytes++;
        }

        currentByte++;
        transitionSize = currentByte + jumpTransitionNumBytes;
        jumpTransitionOffset = currentByte;

        byte[] tempTransitions = new byte[howManyBytesForTransitions + 1];

        Arrays.fill(tempTransitions, (byte) 0);
        boolean[] visited = new boolean[maxIndex];
        Arrays.fill(visited, false);

        boolean[] inForProcessing = new boolean[maxIndex];
        Arrays.fill(inForProcessing, false);

        IntArrayList statesToBeProcessed = new IntArrayList(numStates / 2);
        statesToBeProcessed.add(fsa.getInitialState());

        currentByte = 0;

        int countT = 0;

        while (!statesToBeProcessed.empty()) {
            int nextState = statesToBeProcessed.removeLast();

            visited[nextState] = true;
            adressInTransitionArray[nextState] = currentByte;

            if (sequentialState[nextState]) {
                TransitionArrayList newTransitions = fsa.getTransitions(nextState);

                int targetState = newTransitions.getTarget(0);
                boolean isFinal = fsa.isFinalState(targetState);
                boolean isNext = true;
                boolean pointsToSentinel = false;

                if (InOut[targetState].getOutDegree() == 0) {
                    isNext = false;
                    pointsToSentinel = true;
                } else if (visited[targetState]) {
                    isNext = false;
                } else {
                    // Pushed last so the target is popped next and its transitions follow this one
                    // directly.
                    statesToBeProcessed.add(targetState);
                    inForProcessing[targetState] = true;
                }

                int consumedBytes = insertTransition(tempTransitions, currentByte, charEncoding[newTransitions.getSymbol(0)], true, isNext, isFinal, pointsToSentinel, targetState);
                countT++;
                currentByte += consumedBytes;
            } else {
                // now get all nexttransition array
                TransitionArrayList newTransitions = fsa.getTransitions(nextState);

                // keep at most one unvisited target aside; it is written last so that its state can follow directly
                boolean foundOneNotVisited = false;
                int whichIsNotVisited = 0;
                for (int j = 0; j < newTransitions.size(); j++) {
                    int targetState = newTransitions.getTarget(j);

                    boolean pointsToSentinel = (InOut[targetState].getOutDegree() == 0);
                    // Targets already on the stack or deferred are treated like visited ones and
                    // get an address, so each state is written only once.
                    if (!visited[targetState] && !inForProcessing[targetState]) {
                        if (!foundOneNotVisited && !pointsToSentinel) {
                            foundOneNotVisited = true;
                            whichIsNotVisited = j;
                            // Marked now so later transitions of this state or of other states do
                            // not push it a second time.
                            inForProcessing[targetState] = true;
                            continue;
                        } else // include also the target state in the list, if it wasn't visited
                        {
                            if (!pointsToSentinel) {
                                statesToBeProcessed.add(targetState);
                                inForProcessing[targetState] = true;
                            }
                        }
                    }

                    char label = newTransitions.getSymbol(j);
                    boolean isFinal = fsa.isFinalState(targetState);

                    int consumedBytes;
                    if ((j == newTransitions.size() - 1) && !foundOneNotVisited) {
                        consumedBytes = insertTransition(tempTransitions, currentByte, charEncoding[label], true, false, isFinal, pointsToSentinel, targetState);
                    } else {
                        consumedBytes = insertTransition(tempTransitions, currentByte, charEncoding[label], false, false, isFinal, pointsToSentinel, targetState);
                    }

                    countT++;

                    currentByte += consumedBytes;

                }

                // in case we have one that is not visited, enter it now
                if (foundOneNotVisited) {
                    int targetState = newTransitions.getTarget(whichIsNotVisited);
                    boolean isFinal = fsa.isFinalState(targetState);

                    countT++;
                    int consumedBytes = insertTransition(tempTransitions, currentByte, charEncoding[newTransitions.getSymbol(whichIsNotVisited)], true, true, isFinal, false, 0);
                    currentByte += consumedBytes;

                    // Added last, after all other pushes of this state, so it is popped next and
                    // lands right after the "next" transition.
                    statesToBeProcessed.add(targetState);
                }

            }
        }

        transitions = new byte[currentByte];
        System.arraycopy(tempTransitions, 0, transitions, 0, transitions.length);

        // now replace the state numbers within the transitions by their addresses in the array
        currentByte = 0;

        int[] how_many_pointers_local = new int[4];
        how_many_pointers_local[0] = 0;
        how_many_pointers_local[1] = 0;
        how_many_pointers_local[2] = 0;
        how_many_pointers_local[3] = 0;

        int how_many_next = 0;

        while (currentByte < transitions.length) {
            boolean isNext = ((transitions[currentByte + nextTransitionInfoOffset] & nextTransitionInfoFLAG) != 0);
            boolean pointsToSentinel = ((transitions[currentByte + pointsToSentinelOffset] & pointsToSentinelFLAG) != 0);

            if (isNext || pointsToSentinel) {
                currentByte += jumpTransitionOffset;
                how_many_next++;

            } else {
                int address = Memory.convertByteArrayToInt(transitions, currentByte + jumpTransitionOffset, jumpTransitionNumBytes);
                if (Math.abs(adressInTransitionArray[address] - currentByte) < (1 << 8)) {
                    how_many_pointers_local[0]++;

                } else if (Math.abs(adressInTransitionArray[address] - currentByte) < (1 << 16)) {
                    how_many_pointers_local[1]++;

                } else if (Math.abs(adressInTransitionArray[address] - currentByte) < (1 << 24)) {
                    how_many_pointers_local[2]++;

                } else {
                    how_many_pointers_local[3]++;
                }
                Memory.convertIntToByteArray(adressInTransitionArray[address], transitions, currentByte + jumpTransitionOffset, jumpTransitionNumBytes);
                currentByte += transitionSize;
            }
        }

        // cleanups
        adressInTransitionArray = null;
        sequentialState = null;
        tempTransitions = null;
        visited = null;
        statesToBeProcessed = null;

        constructTransTableForInitialState();
    }

    /**
     * Builds the byte representation from the given automaton.
     *
     * @param fsa
     */
    public void initializeFromOld(LetterFSAInterface fsa) {
        int currentByte = 0;
        int currentBit = 0;

        // get number of states and transitions
        numStates = fsa.getNumberOfStates();
        numTransitions = fsa.getNumberOfTransitions();

        CharacterArrayList Alphabet = fsa.getAlphabet();

        // set up alphabet
        int alphabetSize = Alphabet.size();
        alphabet = new char[alphabetSize];
        charEncoding = new int[Character.MAX_VALUE + 1];
        Arrays.fill(charEncoding, -1);
        for (int i = 0; i != alphabetSize; i++) {

            char symbol = Alphabet.get(i);
            charEncoding[symbol] = i;
            alphabet[i] = symbol;
        }

        // setup bits for labels                
        int howManyBits = Memory.howManyBits(alphabetSize);
        if (howManyBits > 8) {
            labelBytes = 2;
            labelFLAG = ~(0xFFFFFFFF << (howManyBits - 8));

            currentBit = howManyBits - 8;
            currentByte = 1;

        } else {
            labelBytes = 1;
            // mask with the lowest howManyBits bits set
            labelFLAG = ~(0xFFFFFFFF << howManyBits);
            currentBit = howManyBits;
        }

        // one bit for the "next" flag
        if (++currentBit > 8) {
            currentBit = 1;
            currentByte++;
        }
        nextTransitionInfoOffset = currentByte;
        nextTransitionInfoFLAG = (short) (1 << (currentBit - 1));

        // one bit for distinguishing last and not last
        if (++currentBit > 8) {
            currentBit = 1;
            currentByte++;
        }
        lastTransitionInfoOffset = currentByte;
        lastTransitionInfoFLAG = (short) (1 << (currentBit - 1));

        // one bit for marking transitions that point to a final state
        if (++currentBit > 8) {
            currentBit = 1;
            currentByte++;
        }
        isFinalTransitionOffset = currentByte;
        isFinalTransitionFLAG = (short) (1 << (currentBit - 1));

        // one bit for marking transitions that point to the sentinel state (a state without outgoing transitions)
        if (++currentBit > 8) {
            currentBit = 1;
            currentByte++;
        }
        pointsToSentinelOffset = currentByte;
        pointsToSentinelFLAG = (short) (1 << (currentBit - 1));

        IntArrayList states = fsa.getStates();

        // Determine max number of largest state
        int maxIndex = 0;
        int max = states.get(0);
        for (int i = 1; i < states.size(); i++) {
            if (states.get(i) > max) {
                max = states.get(i);
            }
        }
        maxIndex = max + 1;     // this is maximum number of array entries that we will need
        int[] adressInTransitionArray = new int[maxIndex];
        boolean[] sequentialState = new boolean[maxIndex];
        Arrays.fill(adressInTransitionArray, 0);
        Arrays.fill(sequentialState, false);

        // build in-out degree info for all states (and then decide which ones to build sequential (inDegree = 1 and OutDegree = 1))
        InOutDegree[] InOut = FSAAuxilliaryFunctions.inOutDegree(fsa);
        int numberSequentialStates = 0;
        for (int i = 0; i < states.size(); i++) {
            int nextState = states.get(i);
            if ((InOut[nextState].getInDegree() == 1) && (InOut[nextState].getOutDegree() == 1)) {
                // now also check that the state is not pointing to itself
                if (fsa.getTransitions(nextState).getTarget(0) != nextState) {
                    sequentialState[nextState] = true;
                    numberSequentialStates++;
                }
            }
        }

        // Estimate the bytes needed for storing the transitions and for the addresses
        int howManyBytesForTransitions = computNumberOfBytesForTransitionArray(numTransitions, currentByte + 1, numberSequentialStates);
        int howmanyBitsforTransitionIndex = Memory.howManyBits(howManyBytesForTransitions);
        jumpTransitionNumBytes = howmanyBitsforTransitionIndex / 8;
        if (howmanyBitsforTransitionIndex % 8 != 0) {
            jumpTransitionNumBytes++;
        }

        currentByte++;
        transitionSize = currentByte + jumpTransitionNumBytes;
        jumpTransitionOffset = currentByte;

        byte[] tempTransitions = new byte[howManyBytesForTransitions + 1];

        Arrays.fill(tempTransitions, (byte) 0);
        boolean[] visited = new boolean[maxIndex];
        Arrays.fill(visited, false);

        IntArrayList statesToBeProcessed = new IntArrayList(numStates / 2);
        statesToBeProcessed.add(fsa.getInitialState());

        currentByte = 0;

        while (!statesToBeProcessed.empty()) {
            int nextState = statesToBeProcessed.removeLast();
            // A state pushed by several states is placed only at its first pop.
            if (visited[nextState]) {
                continue;
            }

            visited[nextState] = true;
            adressInTransitionArray[nextState] = currentByte;

            if (sequentialState[nextState]) {
                TransitionArrayList newTransitions = fsa.getTransitions(nextState);

                int targetState = newTransitions.getTarget(0);
                boolean isFinal = fsa.isFinalState(targetState);
                boolean isNext = true;
                boolean pointsToSentinel = false;

                if (InOut[targetState].getOutDegree() == 0) {
                    isNext = false;
                    pointsToSentinel = true;
                } else if (visited[targetState]) {
                    isNext = false;
                } else {
                    statesToBeProcessed.add(targetState);
                }

                int consumedBytes = insertTransition(tempTransitions, currentByte, charEncoding[newTransitions.getSymbol(0)], true, isNext, isFinal, pointsToSentinel, targetState);
                currentByte += consumedBytes;
            } else {
                // now get all nexttransition array
                TransitionArrayList newTransitions = fsa.getTransitions(nextState);

                // keep at most one unvisited target aside; it is written last so that its state can follow directly
                boolean foundOneNotVisited = false;
                int whichIsNotVisited = 0;
                for (int j = 0; j < newTransitions.size(); j++) {
                    int targetState = newTransitions.getTarget(j);

                    boolean pointsToSentinel = (InOut[targetState].getOutDegree() == 0);
                    if (!visited[targetState]) {
                        if (!foundOneNotVisited && !pointsToSentinel) {
                            foundOneNotVisited = true;
                            whichIsNotVisited = j;
                            continue;
                        } else // include also the target state in the list, if it wasn't visited
                        {
                            if (!pointsToSentinel) {
                                statesToBeProcessed.add(targetState);
                            }
                        }
                    }

                    char label = newTransitions.getSymbol(j);
                    boolean isFinal = fsa.isFinalState(targetState);

                    int consumedBytes;
                    if ((j == newTransitions.size() - 1) && !foundOneNotVisited) {
                        consumedBytes = insertTransition(tempTransitions, currentByte, charEncoding[label], true, false, isFinal, pointsToSentinel, targetState);
                    } else {
                        consumedBytes = insertTransition(tempTransitions, currentByte, charEncoding[label], false, false, isFinal, pointsToSentinel, targetState);
                    }

                    currentByte += consumedBytes;

                }

                // in case we have one that is not visited, enter it now
                if (foundOneNotVisited) {
                    int targetState = newTransitions.getTarget(whichIsNotVisited);
                    boolean isFinal = fsa.isFinalState(targetState);

                    int consumedBytes = insertTransition(tempTransitions, currentByte, charEncoding[newTransitions.getSymbol(whichIsNotVisited)], true, true, isFinal, false, 0);
                    currentByte += consumedBytes;
                    statesToBeProcessed.add(targetState);
                }
            }
        }

        transitions = new byte[currentByte];
        System.arraycopy(tempTransitions, 0, transitions, 0, transitions.length);

        // now replace the state numbers within the transitions by their addresses in the array
        currentByte = 0;

        int[] how_many_pointers_local = new int[4];
        how_many_pointers_local[0] = 0;
        how_many_pointers_local[1] = 0;
        how_many_pointers_local[2] = 0;
        how_many_pointers_local[3] = 0;

        int how_many_next = 0;

        while (currentByte < transitions.length) {
            boolean isNext = ((transitions[currentByte + nextTransitionInfoOffset] & nextTransitionInfoFLAG) != 0);
            boolean pointsToSentinel = ((transitions[currentByte + pointsToSentinelOffset] & pointsToSentinelFLAG) != 0);

            if (isNext || pointsToSentinel) {
                currentByte += jumpTransitionOffset;
                how_many_next++;

            } else {
                int address = Memory.convertByteArrayToInt(transitions, currentByte + jumpTransitionOffset, jumpTransitionNumBytes);
                if (Math.abs(adressInTransitionArray[address] - currentByte) < (1 << 8)) {
                    how_many_pointers_local[0]++;

                } else if (Math.abs(adressInTransitionArray[address] - currentByte) < (1 << 16)) {
                    how_many_pointers_local[1]++;

                } else if (Math.abs(adressInTransitionArray[address] - currentByte) < (1 << 24)) {
                    how_many_pointers_local[2]++;
                } else {
                    how_many_pointers_local[3]++;
                }

                Memory.convertIntToByteArray(adressInTransitionArray[address], transitions, currentByte + jumpTransitionOffset, jumpTransitionNumBytes);
                currentByte += transitionSize;
            }
        }

        // cleanups
        adressInTransitionArray = null;
        sequentialState = null;
        tempTransitions = null;
        visited = null;
        statesToBeProcessed = null;

        constructTransTableForInitialState();
    }

    /*
     * ##########################################################################
     * ##### Prints all entries to console
     * ##########################################################################
     * #####
     */
    public void printAtState(String currentEntry, DictionaryLetterFSA.State state) {

        DictionaryLetterFSA.Transition nextTransition = state.getFirstTransition();

        while (nextTransition != null) {
            String nextLabel = new Character(nextTransition.getLabel()).toString();
            if (nextTransition.pointsToFinalState()) {
                System.out.println("ENTRY: " + currentEntry + nextLabel);
            }
            DictionaryLetterFSA.State nextState = nextTransition.getTargetState();
            // Null means the sentinel, which has no outgoing transitions to follow.
            if (nextState != null) {
                printAtState(currentEntry + nextLabel, nextState);
            }
            nextTransition = state.getNextTransition(nextTransition);
        }
    }

    /*
     * ##########################################################################
     * ##### Private Functions
     * ########################################################################## #####
     */
    /**
     * Inserts an encoded transition into the passed trans-array at the given
     * position: the label, the four flags and, if neither next nor
     * pointsToSentinel is set, the target address.
     *
     * @return the number of bytes used by the transition
     */
    private int insertTransition(byte[] trans, int position, int label, boolean last, boolean next, boolean isFinal, boolean pointsToSentinel, int targetAddress) {

        // write label
        if (labelBytes == 1) {
            trans[position] = (byte) (label & labelFLAG);
        } else {
            trans[position] = (byte) (label & 0xFF);
            // Only the bits above the first 8 go to the second byte, masked so the flag bits above
            // them are untouched.
            trans[position + 1] = (byte) ((label >>> 8) & labelFLAG);
        }

        if (last) {
            trans[position + lastTransitionInfoOffset] = (byte) (trans[position + lastTransitionInfoOffset] | lastTransitionInfoFLAG);
        } else {
            trans[position + lastTransitionInfoOffset] = (byte) (trans[position + lastTransitionInfoOffset] & (~lastTransitionInfoFLAG));
        }

        if (next) {
            trans[position + nextTransitionInfoOffset] = (byte) (trans[position + nextTransitionInfoOffset] | nextTransitionInfoFLAG);
        } else {
            trans[position + nextTransitionInfoOffset] = (byte) (trans[position + nextTransitionInfoOffset] & (~nextTransitionInfoFLAG));

        }

        if (isFinal) {
            trans[position + isFinalTransitionOffset] = (byte) (trans[position + isFinalTransitionOffset] | isFinalTransitionFLAG);
        } else {
            trans[position + isFinalTransitionOffset] = (byte) (trans[position + isFinalTransitionOffset] & (~isFinalTransitionFLAG));
        }

        if (pointsToSentinel) {
            trans[position + pointsToSentinelOffset] = (byte) (trans[position + pointsToSentinelOffset] | pointsToSentinelFLAG);
        } else {
            trans[position + pointsToSentinelOffset] = (byte) (trans[position + pointsToSentinelOffset] & (~pointsToSentinelFLAG));
        }

        // if we have neither next nor pointsToSentinel, then we have an address
        if (!next && !pointsToSentinel) {
            Memory.convertIntToByteArray(targetAddress, trans, position + jumpTransitionOffset, jumpTransitionNumBytes);
        }

        // Must agree with the sizes used by getNextTransition and the rewrite pass.
        if (!next && !pointsToSentinel) {
            return transitionSize;
        } else {
            return jumpTransitionOffset;
        }
    }

    // Writes the transition array as text to the given file
    public void printTransToText(String Filename) throws FiniteStateProcessingException {

        int start = 0;
        int max = transitions.length;

        StringBuffer Result = new StringBuffer();

        Result.append(getNumberOfStates() + " states\n");
        Result.append(getNumberOfTransitions() + " trans\n");
        Result.append(transitions.length);
        Result.append(" bytes needed for storing transitions\n");
        Result.append(Memory.howManyBits(alphabet.length));
        Result.append(" bits needed for representing labels\n");
        Result.append(labelBytes);
        Result.append(" bytes needed for representing labels\n");

        // loop through transition-array and print each transition
        while (start < max) {
            boolean next = ((transitions[start + nextTransitionInfoOffset] & nextTransitionInfoFLAG) != 0);
            boolean pointsToS = ((transitions[start + pointsToSentinelOffset] & pointsToSentinelFLAG) != 0);
            int label;

            if (labelBytes == 1) {
                label = transitions[start] & labelFLAG;
            } else {
                label = (transitions[start] & 0xFF) | ((transitions[start + 1] & labelFLAG) << 8);
            }

            int lastE = ((transitions[start + lastTransitionInfoOffset] & lastTransitionInfoFLAG) != 0) ? (1) : (0);
            int nextE = ((transitions[start + nextTransitionInfoOffset] & nextTransitionInfoFLAG) != 0) ? (1) : (0);
            int finalE = ((transitions[start + isFinalTransitionOffset] & isFinalTransitionFLAG) != 0) ? (1) : (0);
            int pointToSE = ((transitions[start + pointsToSentinelOffset] & pointsToSentinelFLAG) != 0) ? (1) : (0);

            if (next || pointsToS) {
                Result.append(start);
                Result.append(" ");
                Result.append(label);
                Result.append(" ");
                Result.append(lastE);
                Result.append(" ");
                Result.append(nextE);
                Result.append(" ");
                Result.append(pointToSE);
                Result.append(" ");
                Result.append(finalE);
                Result.append("\n");
                start += jumpTransitionOffset;
            } else {
                Result.append(start);
                Result.append(" ");
                Result.append(label);
                Result.append(" ");
                Result.append(lastE);
                Result.append(" ");
                Result.append(nextE);
                Result.append(" ");
                Result.append(pointToSE);
                Result.append(" ");
                Result.append(finalE);
                Result.append(" ");
                Result.append(Memory.convertByteArrayToInt(transitions, start + jumpTransitionOffset, jumpTransitionNumBytes));
                Result.append("\n");
                start += transitionSize;
            }
        }
        try {
            Files.StringBufferToFile(Filename, Result, "UTF-8");

        } catch (Exception e) {
            throw new FiniteStateProcessingException("Could not write to file: " + Filename);
        }
    }

    /**
     * Estimates the number of bytes needed for the transition array, given the
     * number of transitions, the minimal size of a transition and the number
     * of transitions that need no address.
     *
     * @param numTrans
     * @param minSizeForTrans
     * @param numTransWithNext
     * @return
     */
    private int computNumberOfBytesForTransitionArray(int numTrans, int minSizeForTrans, int numTransWithNext) {

        // Products like T * C can exceed the int range for large automata.
        long T = (long) numTrans;   // needed for avoid overflow errors
        long C = (long) minSizeForTrans;
        long X = (long) (T * C);
        long E = (long) numTransWithNext;
        long currentVal = 0;

        do {
            X += T;
            currentVal = T * C + Math.round(((T - E) * Arithmetic.log2(X) + 1) / 8);

        } while (X < currentVal);

        // Adds T more bytes as headroom above the estimate.
        return (int) (X + T);
    }

    /**
     * For debugging purposes. Prints internal status of the object fields to
     * sysout.
     */
    private void internalPrint() {
        System.out.println("numTransitions: " + numTransitions);
        System.out.println("alphabetSize " + alphabet.length);
        System.out.println("numStates " + numStates);
        System.out.println("transitionSize " + transitionSize);
        System.out.println("nextTransitionInfoOffset " + nextTransitionInfoOffset);
        System.out.println("nextTransitionInfoFLAG " + nextTransitionInfoFLAG);
        System.out.println("lastTransitionInfoOffset " + lastTransitionInfoOffset);
        System.out.println("lastTransitionInfoFLAG " + lastTransitionInfoFLAG);
        System.out.println("pointsToSentinelOffset " + pointsToSentinelOffset);
        System.out.println("pointsToSentinelFLAG " + pointsToSentinelFLAG);
        System.out.println("isFinalTransitionOffset " + isFinalTransitionOffset);
        System.out.println("isFinalTransitionFLAG " + isFinalTransitionFLAG);
        System.out.println("labelBytes " + labelBytes);
        System.out.println("labelFLAG " + labelFLAG);
        System.out.println("jumpTransitionOffset " + jumpTransitionOffset);
        System.out.println("jumpTransitionNumBytes " + jumpTransitionNumBytes);
    }

    /**
     * Writes to a physical file
     */
    @Override
    public boolean saveToFile(String File1) {

        ByteBuffer b = ByteBuffer.allocate(transitions.length + (1 << 16) * 2 + 1000);
        writeToByteBuffer(b);
        byte[] fill = b.array();

        File FileName = new File(File1);
        try {
            FileOutputStream out = new FileOutputStream(FileName);
            DataOutputStream s = new DataOutputStream(out);
            s.write(fill, 0, fill.length);
            s.flush();
            s.close();
            out.close();
        } catch (IOException e) {
            return false;
        }
        fill = null;

        return true;
    }

    /**
     * Reads from a physical file
     */
    @Override
    public boolean readFromFile(String File1) {
        File FileName = new File(File1);

        // Assumes the file fits in an int-sized array; trailing bytes after the stored data are
        // ignored by the reader.
        int maxLen = (int) FileName.length();
        byte[] randomAccess = new byte[maxLen];
        try {
            FileInputStream out = new FileInputStream(FileName);
            DataInputStream s = new DataInputStream(out);
            s.readFully(randomAccess, 0, maxLen);
            s.close();
            out.close();
        } catch (IOException e) {
            System.out.println("Exception while reading File: " + File1);
            return false;
        }

        ByteBuffer b = ByteBuffer.allocate(maxLen);
        b.put(randomAccess);
        b.rewind();
        // Reads in the same field order as writeToByteBuffer.
        readFromByteBuffer(b);
        randomAccess = null;

        return true;
    }

    /**
     * Writes to a byte-buffer
     */
    @Override
    public boolean writeToByteBuffer(ByteBuffer b) {
        b.putInt(numTransitions);
        b.putInt(numStates);
        b.putInt(transitionSize);

        b.putInt(nextTransitionInfoOffset);
        b.putShort(nextTransitionInfoFLAG);

        b.putInt(lastTransitionInfoOffset);
        b.putShort(lastTransitionInfoFLAG);

        b.putInt(isFinalTransitionOffset);
        b.putShort(isFinalTransitionFLAG);

        b.putInt(pointsToSentinelOffset);
        b.putShort(pointsToSentinelFLAG);
        b.putInt(labelBytes);
        b.putInt(labelFLAG);
        b.putInt(jumpTransitionOffset);
        b.putInt(jumpTransitionNumBytes);

        b.putInt(alphabet.length);
        for (int i = 0; i < alphabet.length; i++) {
            b.putChar(alphabet[i]);
        }

        b.putInt(transitions.length);
        b.put(transitions);

        return true;
    }

    /**
     * Writes to a data output stream
     *
     * @param d
     * @return
     */
    @Override
    public boolean writeToDataOutputStream(DataOutputStream d) throws IOException {

        d.writeInt(numTransitions);
        d.writeInt(numStates);
        d.writeInt(transitionSize);

        d.writeInt(nextTransitionInfoOffset);
        d.writeShort(nextTransitionInfoFLAG);

        d.writeInt(lastTransitionInfoOffset);
        d.writeShort(lastTransitionInfoFLAG);

        d.writeInt(isFinalTransitionOffset);
        d.writeShort(isFinalTransitionFLAG);

        d.writeInt(pointsToSentinelOffset);
        d.writeShort(pointsToSentinelFLAG);
        d.writeInt(labelBytes);
        d.writeInt(labelFLAG);
        d.writeInt(jumpTransitionOffset);
        d.writeInt(jumpTransitionNumBytes);

        d.writeInt(alphabet.length);
        for (int i = 0; i < alphabet.length; i++) {
            d.writeChar(alphabet[i]);
        }

        d.writeInt(transitions.length);
        d.write(transitions, 0, transitions.length);

        return true;
    }

    @Override
    public boolean readFromDataInputStream(DataInputStream d) throws IOException {

        numTransitions = d.readInt();
        numStates = d.readInt();
        transitionSize = d.readInt();

        nextTransitionInfoOffset = d.readInt();
        nextTransitionInfoFLAG = d.readShort();

        lastTransitionInfoOffset = d.readInt();
        lastTransitionInfoFLAG = d.readShort();

        isFinalTransitionOffset = d.readInt();
        isFinalTransitionFLAG = d.readShort();

        pointsToSentinelOffset = d.readInt();
        pointsToSentinelFLAG = d.readShort();

        labelBytes = d.readInt();
        labelFLAG = d.readInt();
        jumpTransitionOffset = d.readInt();
        jumpTransitionNumBytes = d.readInt();

        int size = d.readInt();
        alphabet = new char[size];
        for (int i = 0; i != size; i++) {
            alphabet[i] = d.readChar();
        }

        // set up encoding for speedup of accesses
        charEncoding = new int[Character.MAX_VALUE + 1];
        Arrays.fill(charEncoding, -1);
        for (int i = 0; i != size; i++) {
            charEncoding[alphabet[i]] = i;
        }

        size = d.readInt();
        transitions = new byte[size];
        d.readFully(transitions, 0, size);
        // Rebuilds the transient lookup table for the initial state at offset 0.
        constructTransTableForInitialState();
        return true;
    }

    /**
     * Reads from a byte-buffer
     */
    @Override
    public boolean readFromByteBuffer(ByteBuffer b) {

        numTransitions = b.getInt();
        numStates = b.getInt();
        transitionSize = b.getInt();

        nextTransitionInfoOffset = b.getInt();
        nextTransitionInfoFLAG = b.getShort();

        lastTransitionInfoOffset = b.getInt();
        lastTransitionInfoFLAG = b.getShort();

        isFinalTransitionOffset = b.getInt();
        isFinalTransitionFLAG = b.getShort();

        pointsToSentinelOffset = b.getInt();
        pointsToSentinelFLAG = b.getShort();

        labelBytes = b.getInt();
        labelFLAG = b.getInt();
        jumpTransitionOffset = b.getInt();
        jumpTransitionNumBytes = b.getInt();

        int size = b.getInt();
        alphabet = new char[size];
        for (int i = 0; i != size; i++) {
            alphabet[i] = b.getChar();
        }
        // set up encoding for speedup of accesses
        charEncoding = new int[Character.MAX_VALUE + 1];
        Arrays.fill(charEncoding, -1);
        for (int i = 0; i != size; i++) {
            charEncoding[alphabet[i]] = i;
        }

        size = b.getInt();
        transitions = new byte[size];
        b.get(transitions);

        constructTransTableForInitialState();

        return true;
    }
}
