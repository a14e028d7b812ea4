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
 * Dictionary automaton packed into one byte array. A state is the run of transition records that
 * starts at its offset. Each record holds the label's alphabet index, four flag bits (next, last,
 * final, sentinel) and, unless next or sentinel is set, the byte offset of the target state.
 */
public class DictionaryLetterFSAImpl_1 extends DictionaryLetterFSA
{

    private int numTransitions;
    private int numStates;

    private char alphabet[];
    protected byte transitions[];

    /**
     * Length of a record that carries an address.
     */
    private int transitionSize; 

    private int nextTransitionInfoOffset;
    private short nextTransitionInfoFLAG;

    private int lastTransitionInfoOffset;
    private short lastTransitionInfoFLAG;

    private int isFinalTransitionOffset;
    private short isFinalTransitionFLAG;

    private int pointsToSentinelOffset;
    private short pointsToSentinelFLAG;

    private int labelBytes; // how many bytes need?

    private int labelFLAG;

    /**
     * Start of the address field within a record, and also the full length of a short record (next
     * or sentinel).
     */
    private int jumpTransitionOffset;
    private int jumpTransitionNumBytes; 

    /**
     * Maps a char to its alphabet index; -1 for chars outside the alphabet.
     */
    private int charEncoding[];

    /**
     * Index is the label char; filled by constructTransTableForInitialState after every build or
     * read.
     */
    protected transient DictionaryLetterFSA.Transition[] targetTransitionForInitialState;

    private transient DictionaryLetterFSA.State initialState = new State(0); // offset for initial state is 0

    private final class Transition implements DictionaryLetterFSA.Transition {
        private int offset;

        /**
         * Returns the target state or null if this transition does not point to
         * any state
         * 
         * @return the target state, or null if not applicable
         */
        public DictionaryLetterFSA.State getTargetState() {
            // A target with no outgoing transitions gets neither an address nor a state. Whether
            // it is final is kept in this transition's own flag.
            if ((transitions[offset + pointsToSentinelOffset]
                    & pointsToSentinelFLAG) != 0) {
                return null;
            } else if ((transitions[offset + nextTransitionInfoOffset]
                    & nextTransitionInfoFLAG) != 0) {
                // An implicit transition stores no address. The target state's records begin right
                // after this record, which is jumpTransitionOffset bytes long.
                return new State(offset + jumpTransitionOffset);
            } else {
                return new State(Memory.convertByteArrayToInt(transitions,
                        offset + jumpTransitionOffset, jumpTransitionNumBytes));
            }
        }

        /**
         * Returns true if this transition target state is marked as FinalState
         * 
         * @return true if this transition targetstate is marked as final
         */
        public boolean pointsToFinalState() {
            return (transitions[offset + isFinalTransitionOffset]
                    & isFinalTransitionFLAG) != 0;
        }

        /**
         * 
         * @return true if this transition is last in list
         */
        protected boolean isLast() {
            return (transitions[offset + lastTransitionInfoOffset]
                    & lastTransitionInfoFLAG) != 0;
        }

        protected boolean pointsToSentinel() {
            return (transitions[offset + pointsToSentinelOffset]
                    & pointsToSentinelFLAG) != 0;
        }

        public char getLabel() {
            if (labelBytes == 1) {
                // The stored value is an alphabet index; alphabet maps it back to the character.
                return alphabet[transitions[offset] & labelFLAG];
            } else {
                return alphabet[(transitions[offset] & 255)
                        | ((transitions[offset + 1] & labelFLAG) << 8)];
            }
        }

        protected boolean next() {
            return (transitions[offset + nextTransitionInfoOffset]
                    & nextTransitionInfoFLAG) != 0;

        }

        public Transition(int offset) {
            this.offset = offset;
        }
    }

    private final class State implements DictionaryLetterFSA.State {

        private int offset;

        public DictionaryLetterFSA.Transition getFirstTransition() {
            return new Transition(offset);
        }

        public DictionaryLetterFSA.Transition getNextTransition(
                DictionaryLetterFSA.Transition transition) {
            Transition myTransition = (Transition) transition;
            // The last flag closes this state's run of records; the bytes after it belong to
            // another state.
            if (myTransition.isLast()) {
                return null;
            }

            // determines if the transition to the next state is implicitely
            // expressed in the arc-representation
            if (myTransition.next() || myTransition.pointsToSentinel()) {
                // Short records (next or sentinel) end at jumpTransitionOffset; only records that
                // carry an address take the full transitionSize.
                return new Transition(myTransition.offset + jumpTransitionOffset);
            } else {
                return new Transition(myTransition.offset + transitionSize);
            }
        }

        public DictionaryLetterFSA.Transition getTransitionLabelledWith(
                char label) {
            // The initial state is matched by its offset 0 and answered from the prebuilt table in
            // constant time; other states are scanned linearly.
            if (equals(getInitialState())) {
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
        
        @Override
        public int hashCode (){
            return offset;
        }
        @Override
        public boolean equals(Object o){
            // States are equal when they start at the same byte offset, which matches hashCode.
            return (offset == ((State)o).offset);
        }

        public State(int offset) {
            this.offset = offset;
        }
    }

    private void constructTransTableForInitialState() {
        // One slot for every char value, so any label can index the table directly without a
        // bounds check.
        targetTransitionForInitialState = new DictionaryLetterFSA.Transition[1 << 16]; // 2 ^^ 16
        Arrays.fill(targetTransitionForInitialState, null);
        DictionaryLetterFSA.State initState = getInitialState();
        DictionaryLetterFSA.Transition transition = initState
                .getFirstTransition();
        while (transition != null) {
            // With duplicate labels on the initial state, the later transition overwrites the
            // earlier one.
            targetTransitionForInitialState[transition.getLabel()] = transition;
            transition = initState.getNextTransition(transition);
        }
    }

    public int getNumberOfTransitions() {
        return numTransitions;
    }

    public int getNumberOfStates() {
        return numStates;
    }

    public CharacterArrayList getAlphabet() {
        CharacterArrayList result = new CharacterArrayList();
        for (int i = 0; i < alphabet.length; i++) {
            result.add(alphabet[i]);
        }
        return result;
    }

    public DictionaryLetterFSA.State getInitialState() {
        return initialState;
    }

    /**
     * Same layout and walk as initializeFrom, but without the in-degree check on a sequential
     * state's target. A state is kept from being queued twice by alreadyInToBeProcessed.
     */
    public void initializeFromX(LetterFSAInterface source)
            throws FiniteStateProcessingException {
        /*
         * Next Transition INFO Last Transition INFO isFinal ! Points to
         * sentinel ! Symbol (>>>254) ! Address (>> one int!)!
         */
        int currentByte = 0;
        int currentBit = 0;

        numStates = source.getNumberOfStates();
        numTransitions = source.getNumberOfTransitions();

        // getting alphabet-Size
        CharacterArrayList alphabetChars = source.getAlphabet();
        int alphabetSize = alphabetChars.size();

        // creating in memory representation of alphabet
        alphabet = new char[alphabetSize];
        charEncoding = new int[65536]; // is only needed for create

        Arrays.fill(charEncoding, -1);
        // 16 bit are enough to represent up to 65536 characters!
        // heaviest representation of a character is 1 int(32 bits)
        char temp;
        for (int i = 0; i < alphabetSize; i++) {
            temp = alphabetChars.get(i);
            charEncoding[temp] = i;
            alphabet[i] = temp;
        }

        // compute how many bits are needed to describe the labelling
        // information
        int howManyBits = Memory.howManyBits(alphabetSize);

        if (howManyBits > 8) {
            labelBytes = 2;
            labelFLAG = ~(-1 << (howManyBits - 8)); // flag used to mask out the
            // byte that is not needed,
            // 16 bits in total needed
            // flag to check the second byte, which contains at most
            // howManyBits-8 bits
            // currentBit holds reference to the next bit
            currentBit = howManyBits - 8;
            currentByte = 1;
        } else {
            labelBytes = 1;
            labelFLAG = ~(-1 << howManyBits); // flag for extracting the
            // needed label
            currentBit = howManyBits; // the current bit pointer
        }

        if ((++currentBit) > 8) {
            currentBit = 1;
            currentByte++;
        }
        nextTransitionInfoOffset = currentByte; // all information about next
        // TRANS
        // is encoded in the array nextTransitionInfo[pos] and can be acessed by
        // nextTransitionInfo[pos]&nextTransitionInfor_FLAG
        nextTransitionInfoFLAG = (short) (1 << (currentBit - 1)); // this flag
        // is for
        // masking out the
        // bit of
        // interest

        if ((++currentBit) > 8) {
            currentBit = 1;
            currentByte++;
        }

        lastTransitionInfoOffset = currentByte;
        lastTransitionInfoFLAG = (short) (1 << (currentBit - 1));

        if ((++currentBit) > 8) {
            currentBit = 1;
            currentByte++;
        }
        isFinalTransitionOffset = currentByte;
        isFinalTransitionFLAG = (short) (1 << (currentBit - 1));

        if ((++currentBit) > 8) {
            currentBit = 1;
            currentByte++;
        }
        pointsToSentinelOffset = currentByte;
        pointsToSentinelFLAG = (short) (1 << (currentBit - 1));

        /*
         * the following arrays are needed for creating, we can delete the first
         * after creating, the second after re-iterating
         */
        IntArrayList states = source.getStates();

        // finding the maximum StateID in order to initialize our arrays
        int maxIndex = 0;
        int max = states.get(0);

        for (int i = 1; i < states.size(); i++) {
            if (states.get(i) > max) {
                max = states.get(i);
            }
        }
        // one entry per state number up to the largest

        maxIndex = max + 1;
        int[] adressInTransitionArray = new int[maxIndex];
        boolean[] sequentialState = new boolean[maxIndex];

        Arrays.fill(adressInTransitionArray, 0);
        Arrays.fill(sequentialState, false);

        // now we have to determine the in and out degrees for each of the
        // states, in order to construct an sequential state-array describing if
        // a state has only one outgoing transition and one ingoing transition
        // (which have to originate from different states)

        InOutDegree[] inOutDegrees = FSAAuxilliaryFunctions.inOutDegree(source);

        int nextState;
        // the following list is used as a state stack, it grows dynamically

        TransitionArrayList newTransitions;
        IntArrayList statesToBeProcessed;
        boolean[] visited;
        boolean pointsToSentinel, isNext, isFinal;
        int targetState, consumedBytes, j, countT;
        char label;
        int numberSequentialStates = 0;

        // creating of sequential state array and counting of necessary
        // sequential suites (!= self loop)
        for (int i = 0; i < states.size(); i++) {
            nextState = states.get(i);

            if (inOutDegrees[nextState].getInDegree() == 1
                    && inOutDegrees[nextState].getOutDegree() == 1) {
                if (source.getTransitions(nextState).getTarget(0) != nextState) {
                    sequentialState[nextState] = true;
                    numberSequentialStates++;
                }
            }
        }

        // now we have to insert all transitions from all states

        int howManyBytesForTransitions = computNumberOfBytesForTransitionArray(
                numTransitions, (currentByte + 1), numberSequentialStates);

        int howmanyBitsforTransitionIndex = Memory
                .howManyBits(howManyBytesForTransitions);
        jumpTransitionNumBytes = howmanyBitsforTransitionIndex / 8;
        if (howmanyBitsforTransitionIndex % 8 != 0) {
            jumpTransitionNumBytes++;
        }

        currentByte++;
        transitionSize = currentByte + jumpTransitionNumBytes;
        jumpTransitionOffset = currentByte;

        // placeholder for
        // transitions
        byte[] tempTransitions = new byte[howManyBytesForTransitions + 1];
        Arrays.fill(tempTransitions, (byte) 0);

        /*
         * additional datastructures needed for processing
         */
        visited = new boolean[maxIndex];
        Arrays.fill(visited, false);

        boolean[] alreadyInToBeProcessed = new boolean[maxIndex];
        Arrays.fill(alreadyInToBeProcessed, false);

        // here we can use arrays as well, since we know how many entries can
        // be
        // inserted at most, however this is some optimization that can be done
        // later
        statesToBeProcessed = new IntArrayList(numStates / 2);
        statesToBeProcessed.add(source.getInitialState());
        currentByte = 0;

        countT = 0;

        while (!statesToBeProcessed.empty()) {
            nextState = statesToBeProcessed.removeLast();
            visited[nextState] = true;
            adressInTransitionArray[nextState] = currentByte;

            // first we have to look for suites of states, since these transtions
            // can be represented implicitely
            if (sequentialState[nextState]) {
                newTransitions = source.getTransitions(nextState);
                targetState = newTransitions.getTarget(0);
                isFinal = source.isFinalState(targetState);
                isNext = true; // determines if the next state is represented
                // implicitely
                pointsToSentinel = false;

                // A sentinel target takes a short record; a queued or placed target is not pushed
                // again.
                if (inOutDegrees[targetState].getOutDegree() == 0) {
                    isNext = false;
                    pointsToSentinel = true;
                } else if (visited[targetState] || alreadyInToBeProcessed[targetState]) {
                    isNext = false;
                    pointsToSentinel = false;
                } else if (!alreadyInToBeProcessed[targetState]) {
                    statesToBeProcessed.add(targetState);
                    alreadyInToBeProcessed[targetState] = true;
                }

                consumedBytes = insertTransition(tempTransitions, currentByte,
                        charEncoding[newTransitions.getSymbol(0)], true,
                        isNext, isFinal, pointsToSentinel, targetState);
                countT++;
                currentByte += consumedBytes;
            } else {
                newTransitions = source.getTransitions(nextState);

                // we have to check if we need to put a arc explicit, if a state
                // is
                // already visited or marked as isFinalTransitionOffset and
                // pointsToSentinel we don't touch it (can be handled in an
                // extra
                // iteration)
                // otherwise the first not already marked or visited state has to
                // be
                // handled as next transition if existing
                boolean foundOneNotVisited = false;
                int whichIsNotVisited = 0;

                // first iteration is needed to insert explictly all transition,
                // and to mark the first not already iterated transition if it
                // exists
                for (j = 0; j < newTransitions.size(); j++) {
                    targetState = newTransitions.getTarget(j);

                    if (inOutDegrees[targetState].getOutDegree() == 0) {
                        pointsToSentinel = true;
                    } else {
                        pointsToSentinel = false;
                    }

                    if (!visited[targetState] && !alreadyInToBeProcessed[targetState]) {
                        if (!foundOneNotVisited && !pointsToSentinel) {
                            foundOneNotVisited = true;
                            whichIsNotVisited = j;
                            // inserted last, as the implicit transition
                            continue;
                        } else if (!pointsToSentinel
                                && targetState != newTransitions.getTarget(whichIsNotVisited)) {
                            statesToBeProcessed.add(targetState);
                            alreadyInToBeProcessed[targetState] = true;
                        }
                    }
                    label = newTransitions.getSymbol(j);
                    isFinal = source.isFinalState(targetState);

                    /*
                     * insertTransition(temp byterarray, position, label, last,
                     * next, isFinal, pointsToSentinel, int targetstate);
                     */
                    if ((j == (newTransitions.size() - 1)) && !foundOneNotVisited) {
                        consumedBytes = insertTransition(tempTransitions,
                                currentByte, charEncoding[label], true, false,
                                isFinal, pointsToSentinel, targetState);
                    } else {
                        consumedBytes = insertTransition(tempTransitions,
                                currentByte, charEncoding[label], false, false,
                                isFinal, pointsToSentinel, targetState);
                    }
                    countT++;
                    currentByte += consumedBytes;
                }

                // insert the not visited transition as the implicit one

                if (foundOneNotVisited) {
                    // insert implicit transition
                    targetState = newTransitions.getTarget(whichIsNotVisited);
                    isFinal = source.isFinalState(targetState);

                    consumedBytes = insertTransition(tempTransitions,
                            currentByte, charEncoding[newTransitions
                                    .getSymbol(whichIsNotVisited)], true, true,
                            isFinal, false, 0);
                    countT++;
                    currentByte += consumedBytes;

                    // The implicit target has to be popped next so its records follow this one. If
                    // another state has already queued it, building stops with an exception
                    // instead of queuing it twice.
                    if (!alreadyInToBeProcessed[targetState]) {
                        statesToBeProcessed.add(targetState);
                        alreadyInToBeProcessed[targetState] = true;
                    } else {
                        throw new FiniteStateProcessingException(
                                "some problem while processing fsa");
                    }
                }
            }
        }// end of while (!statesToBeProcessed.empty())

        transitions = new byte[currentByte];
        System.arraycopy(tempTransitions, 0, transitions, 0, transitions.length);
        currentByte = 0;

        // reiteration stage two
        int[] pointerCounts = new int[4];
        pointerCounts[0] = 0;
        pointerCounts[1] = 0;
        pointerCounts[2] = 0;
        pointerCounts[3] = 0;
        int nextCount = 0;
        boolean next;
        int address;
        while (currentByte < transitions.length) {

            next = ((transitions[currentByte + nextTransitionInfoOffset] & nextTransitionInfoFLAG) != 0);
            pointsToSentinel = ((transitions[currentByte
                    + pointsToSentinelOffset] & pointsToSentinelFLAG) != 0);

            if (next || pointsToSentinel) {
                currentByte += jumpTransitionOffset;
                nextCount++;
            } else {
                address = Memory.convertByteArrayToInt(transitions, currentByte
                        + jumpTransitionOffset, jumpTransitionNumBytes);

                if (Math.abs(adressInTransitionArray[address] - currentByte) < 256) {
                    pointerCounts[0]++;
                } else if (Math.abs(adressInTransitionArray[address]
                        - currentByte) < 65536) {
                    pointerCounts[1]++;
                } else if (Math.abs(adressInTransitionArray[address]
                        - currentByte) < 16777216) {
                    pointerCounts[2]++;
                } else {
                    pointerCounts[3]++;

                }

                Memory.convertIntToByteArray(adressInTransitionArray[address],
                        transitions, currentByte + jumpTransitionOffset,
                        jumpTransitionNumBytes);
                currentByte += transitionSize;
            }

        }
        // the arrays used for creating are deleted here
        adressInTransitionArray = null;
        sequentialState = null;
        tempTransitions = null;
        visited = null;
        statesToBeProcessed = null;

        // the following array is needed by getTransition to speed up the
        // process
        constructTransTableForInitialState();
    }

    /**
     * Builds the packed array from source with a depth-first stack walk. Each state's records are
     * written in one run; its first unvisited target is chosen as the implicit next state and
     * written last.
     */
    public void initializeFrom(LetterFSAInterface source) {
        /*
         * Next Transition INFO Last Transition INFO isFinal ! Points to
         * sentinel ! Symbol (>>>254) ! Address (>> one int!)!
         */
        int currentByte = 0;
        int currentBit = 0;

        numStates = source.getNumberOfStates();
        numTransitions = source.getNumberOfTransitions();

        // getting alphabet-Size
        CharacterArrayList alphabetChars = source.getAlphabet();
        int alphabetSize = alphabetChars.size();

        // creating in memory representation of alphabet
        alphabet = new char[alphabetSize];
        charEncoding = new int[65536]; // is only needed for create

        Arrays.fill(charEncoding, -1);
        // 16 bit are enough to represent up to 65536 characters!
        // heaviest representation of a character is 1 int(32 bits)
        char temp;
        for (int i = 0; i < alphabetSize; i++) {
            temp = alphabetChars.get(i);
            // Labels are stored as alphabet indexes, not characters. charEncoding maps each char
            // to its index and holds -1 for chars outside the alphabet; the 65536 entries cover
            // every char value.
            charEncoding[temp] = i;
            alphabet[i] = temp;
        }

        // compute how many bits are needed to describe the labelling
        // information
        int howManyBits = Memory.howManyBits(alphabetSize);

        // With more than 8 label bits, the low 8 bits fill byte 0 and the rest go to the low bits
        // of byte 1, which labelFLAG masks. Example: 10 bits give labelFLAG 3, and the flags start
        // at mask 4 in byte 1.
        if (howManyBits > 8) {
            labelBytes = 2;
            labelFLAG = ~(-1 << (howManyBits - 8)); // flag used to mask out the
            // byte that is not needed,
            // 16 bits in total needed
            // flag to check the second byte, which contains at most
            // howManyBits-8 bits
            // also used to extract the interesting
            currentBit = howManyBits - 8; // currentBit holds reference to
            // the
            // next bit
            currentByte = 1;
        } else {
            labelBytes = 1;
            // A mask of the low howManyBits bits; 5 bits give 31.
            labelFLAG = ~(-1 << howManyBits); // flag for extracting the
            // needed label
            currentBit = howManyBits; // the current bit pointer
        }
        // Each flag takes the next free bit and moves to bit 1 of the following byte once a byte
        // is full. With 4 label bits all four flags fit in byte 0 (masks 16, 32, 64, 128).
        if ((++currentBit) > 8) { // incrementing currentBit
            currentBit = 1;
            currentByte++; // incrementing Currentbyte
        }

        nextTransitionInfoOffset = currentByte; // all information about next
        // TRANS
        // is encoded in the array nextTransitionInfo[pos] and can be acessed by
        // nextTransitionInfo[pos]&nextTransitionInfor_FLAG
        nextTransitionInfoFLAG = (short) (1 << (currentBit - 1)); // this flag
        // is for
        // masking out the
        // bit of
        // interest

        if ((++currentBit) > 8) {
            currentBit = 1;
            currentByte++;
        }

        lastTransitionInfoOffset = currentByte;
        lastTransitionInfoFLAG = (short) (1 << (currentBit - 1));

        if ((++currentBit) > 8) {
            currentBit = 1;
            currentByte++;
        }
        isFinalTransitionOffset = currentByte;
        isFinalTransitionFLAG = (short) (1 << (currentBit - 1));

        if ((++currentBit) > 8) {
            currentBit = 1;
            currentByte++;
        }
        pointsToSentinelOffset = currentByte;
        pointsToSentinelFLAG = (short) (1 << (currentBit - 1));

        /*
         * the following arrays are needed for creating, we can delete the first
         * after creating, the second after re-iterating
         */

        IntArrayList states = source.getStates();

        // finding the maximum StateID in order to initialize our arrays
        int maxIndex = 0;
        // The arrays below are indexed by state number, so maxIndex has to exceed every state
        // number returned by getStates.
        int max = states.get(0);

        for (int i = 1; i < states.size(); i++) {
            if (states.get(i) > max) {
                max = states.get(i);
            }
        }
        // one entry per state number up to the largest
        maxIndex = max + 1;

        int[] adressInTransitionArray = new int[maxIndex];
        boolean[] sequentialState = new boolean[maxIndex];

        Arrays.fill(adressInTransitionArray, 0);
        Arrays.fill(sequentialState, false);

        // now we have to determine the in and out degrees for each of the
        // states, in order to construct an sequential state-array describing if
        // a state has only one outgoing transition and one ingoing transition
        // (which have to originate from different states)

        InOutDegree[] inOutDegrees = FSAAuxilliaryFunctions.inOutDegree(source);

        int nextState;
        // the following list is used as a state stack, it grows dynamically

        TransitionArrayList newTransitions;
        IntArrayList statesToBeProcessed;
        boolean[] visited;
        // this one is to avoid multiple states all originating from different
        // sequential states
        boolean[] inForProcessing;
        boolean pointsToSentinel, isNext, isFinal;
        int targetState, consumedBytes, j, countT;
        char label;
        int numberSequentialStates = 0;

        // creating of sequential state array and counting of necessary
        // sequential suites (!= self loop)
        for (int i = 0; i < states.size(); i++) {
            // Sequential state: exactly one incoming and one outgoing transition, no self loop,
            // and a target that is reached from nowhere else. The last condition is what makes the
            // unconditional push in the main loop safe.
            int nextS = states.get(i);
            if ((inOutDegrees[nextS].getInDegree() == 1)
                    && (inOutDegrees[nextS].getOutDegree() == 1)) {
                targetState = source.getTransitions(nextS).getTarget(0);
                if ((targetState != nextS)
                        && (inOutDegrees[targetState].getInDegree() == 1)) {
                    sequentialState[nextS] = true;
                    numberSequentialStates++;
                }
            }
        }

        // now we have to insert all transitions from all states

        int howManyBytesForTransitions = computNumberOfBytesForTransitionArray(
                numTransitions, (currentByte + 1), numberSequentialStates);

        int howmanyBitsforTransitionIndex = Memory
                .howManyBits(howManyBytesForTransitions);
        // The address width is rounded up to whole bytes; 17 bits take 3 bytes.
        jumpTransitionNumBytes = howmanyBitsforTransitionIndex / 8;
        if (howmanyBitsforTransitionIndex % 8 != 0) {
            jumpTransitionNumBytes++;
        }
        // currentByte now counts the header bytes, and the address field starts right after them.
        currentByte++;

        // Example: 5 label bits put the next, last and final flags in byte 0 (masks 32, 64, 128)
        // and the sentinel flag in byte 1 (mask 1). That gives jumpTransitionOffset 2 and, with a
        // 2-byte address, transitionSize 4.
        transitionSize = currentByte + jumpTransitionNumBytes;
        jumpTransitionOffset = currentByte;

        // placeholder for
        // transitions

        byte[] tempTransitions = new byte[howManyBytesForTransitions + 1];

        // TODO would be good to get around Arrays.fill
        Arrays.fill(tempTransitions, (byte) 0);

        /*
         * additional datastructures needed for processing
         */
        // TODO what is the point of visited? Instead of setting here to
        // false, initialise to false by default.
        visited = new boolean[maxIndex];
        Arrays.fill(visited, false);

        inForProcessing = new boolean[maxIndex];
        Arrays.fill(inForProcessing, false);

        // here we can use arrays as well, since we know how many entries can
        // be
        // inserted at most, however this is some optimization that can be done
        // later
        statesToBeProcessed = new IntArrayList(numStates / 2);
        // Only the initial state is seeded, so states that cannot be reached from it get no
        // records.
        statesToBeProcessed.add(source.getInitialState());
        currentByte = 0;

        countT = 0;

        while (!statesToBeProcessed.empty()) {
            nextState = statesToBeProcessed.removeLast();
            visited[nextState] = true;

            // Records where this state's transitions begin. The initial state is the first one
            // popped, so it is placed at offset 0, the offset initialState uses.
            adressInTransitionArray[nextState] = currentByte;

            // first we have to look for suites of states, since these transtions
            // can be represented implicitely
            if (sequentialState[nextState]) {
                newTransitions = source.getTransitions(nextState);
                targetState = newTransitions.getTarget(0);

                isFinal = source.isFinalState(targetState);
                isNext = true; // determines if the next state is represented
                // implicitely
                pointsToSentinel = false;

                // Flags for the single outgoing transition of a sequential state. Its target has
                // in-degree 1, so no other state can have queued it. Pushing it here puts it on
                // top of the stack, and it is placed right after this record.
                if (inOutDegrees[targetState].getOutDegree() == 0) {
                    isNext = false;
                    pointsToSentinel = true;
                } else if (visited[targetState]) {
                    // dont need to add the target state,
                    // cause its been processed
                    isNext = false;
                } else {
                    // needed to avoid multiple statuses of the same state
                    statesToBeProcessed.add(targetState);
                    inForProcessing[targetState] = true;
                }

                consumedBytes = insertTransition(tempTransitions, currentByte,
                        charEncoding[newTransitions.getSymbol(0)], true,
                        isNext, isFinal, pointsToSentinel, targetState);

                countT++;
                currentByte += consumedBytes;
            } else {

                newTransitions = source.getTransitions(nextState);

                // we have to check if we need to put a arc explicit, if a state
                // is
                // already visited or marked as isFinalTransitionOffset and
                // pointsToSentinel we don't touch it (can be handled in an
                // extra
                // iteration)
                // otherwise the first not already marked or visited state has to
                // be
                // handled as next transition if existing
                boolean foundOneNotVisited = false;
                int whichIsNotVisited = 0;

                // first iteration is needed to insert explictly all transition,
                // and to mark the first not already iterated transition if it
                // exists
                for (j = 0; j < newTransitions.size(); j++) {
                    targetState = newTransitions.getTarget(j);

                    // Targets with no outgoing transitions are never pushed; they have no records
                    // of their own and are represented only by the sentinel flag.
                    if (inOutDegrees[targetState].getOutDegree() == 0) {
                        pointsToSentinel = true;
                    } else {
                        pointsToSentinel = false;
                    }

                    // inForProcessing marks states already pushed or already chosen as this
                    // state's implicit target. A target is pushed at most once, and later
                    // transitions of the same state to the chosen implicit target get an explicit
                    // record instead.
                    if (!visited[targetState] && !inForProcessing[targetState]) {
                        if (!foundOneNotVisited && !pointsToSentinel) {
                            foundOneNotVisited = true;
                            whichIsNotVisited = j;
                            // marked so that the same target state is not
                            // handled again by another outgoing transition
                            inForProcessing[targetState] = true;
                            // inserted last, as the implicit transition
                            continue;
                        } else if (!pointsToSentinel) {
                            statesToBeProcessed.add(targetState);
                            inForProcessing[targetState] = true;
                        }
                    }
                    label = newTransitions.getSymbol(j);
                    isFinal = source.isFinalState(targetState);

                    /*
                     * insertTransition(temp byterarray, position, label, last,
                     * next, isFinal, pointsToSentinel, int targetstate);
                     */
                    if ((j == (newTransitions.size() - 1)) && !foundOneNotVisited) {
                        consumedBytes = insertTransition(tempTransitions,
                                currentByte, charEncoding[label], true, false,
                                isFinal, pointsToSentinel, targetState);
                    } else {
                        consumedBytes = insertTransition(tempTransitions,
                                currentByte, charEncoding[label], false, false,
                                isFinal, pointsToSentinel, targetState);
                    }

                    countT++;
                    currentByte += consumedBytes;

                }

                // insert the not visited transition as the implicit one

                if (foundOneNotVisited) {
                    // insert implicit transition
                    targetState = newTransitions.getTarget(whichIsNotVisited);
                    isFinal = source.isFinalState(targetState);

                    countT++;
                    // The implicit record is flagged both last and next; its address argument is
                    // never written because next is set.
                    currentByte += insertTransition(tempTransitions,
                            currentByte, charEncoding[newTransitions
                                    .getSymbol(whichIsNotVisited)], true, true,
                            isFinal, false, 0);

                    // The implicit target is pushed after every other target of this state, so it
                    // is the next state popped. Its records therefore start directly after this
                    // short record, which is where getTargetState looks for them.
                    statesToBeProcessed.add(targetState);
                }
            }
        } // end of while (!statesToBeProcessed.empty())
        // Trims to exactly the bytes written, so the later walks end at the last record.
        transitions = new byte[currentByte];
        System.arraycopy(tempTransitions, 0, transitions, 0, transitions.length);
        currentByte = 0;

        // reiteration stage two
        int[] pointerCounts = new int[4];
        pointerCounts[0] = 0;
        pointerCounts[1] = 0;
        pointerCounts[2] = 0;
        pointerCounts[3] = 0;
        int nextCount = 0;
        boolean next;
        int address;
        // Stage two. During the first pass every explicit address field holds the target's state
        // number, because the target may not have been placed yet. Now that every state's start
        // offset is known, each placeholder is replaced by that byte offset. Both the state number
        // and the offset must fit in jumpTransitionNumBytes.
        while (currentByte < transitions.length) {

            next = ((transitions[currentByte + nextTransitionInfoOffset] & nextTransitionInfoFLAG) != 0);
            pointsToSentinel = ((transitions[currentByte
                    + pointsToSentinelOffset] & pointsToSentinelFLAG) != 0);

            // Short records hold no address to rewrite.
            if (next || pointsToSentinel) {
                currentByte += jumpTransitionOffset;
                nextCount++;
            } else {
                address = Memory.convertByteArrayToInt(transitions, currentByte
                        + jumpTransitionOffset, jumpTransitionNumBytes);

                // Buckets each explicit pointer by the distance between the target offset and this
                // record: under 2^8, 2^16, 2^24, or more.
                if (Math.abs(adressInTransitionArray[address] - currentByte) < 256) {
                    pointerCounts[0]++;
                } else if (Math.abs(adressInTransitionArray[address]
                        - currentByte) < 65536) {
                    pointerCounts[1]++;
                } else if (Math.abs(adressInTransitionArray[address]
                        - currentByte) < 16777216) {
                    pointerCounts[2]++;
                } else {
                    pointerCounts[3]++;

                }

                Memory.convertIntToByteArray(adressInTransitionArray[address],
                        transitions, currentByte + jumpTransitionOffset,
                        jumpTransitionNumBytes);
                currentByte += transitionSize;
            }

        }
        // the arrays used for creating are deleted here
        adressInTransitionArray = null;
        sequentialState = null;
        tempTransitions = null;
        visited = null;
        statesToBeProcessed = null;

        // the following array is needed by getTransition to speed up the
        // process
        constructTransTableForInitialState();
    }

    /**
     * Same layout and walk as initializeFrom, without any record of which states are already
     * queued.
     */
    public void initializeFromOld(LetterFSAInterface source) {
        /*
         * Next Transition INFO Last Transition INFO isFinal ! Points to
         * sentinel ! Symbol (>>>254) ! Address (>> one int!)!
         */
        int currentByte = 0;
        int currentBit = 0;

        numStates = source.getNumberOfStates();
        numTransitions = source.getNumberOfTransitions();

        // getting alphabet-Size
        CharacterArrayList alphabetChars = source.getAlphabet();
        int alphabetSize = alphabetChars.size();

        // creating in memory representation of alphabet
        alphabet = new char[alphabetSize];
        charEncoding = new int[65536]; // is only needed for create

        Arrays.fill(charEncoding, -1);
        // 16 bit are enough to represent up to 65536 characters!
        // heaviest representation of a character is 1 int(32 bits)
        char temp;
        for (int i = 0; i < alphabetSize; i++) {
            temp = alphabetChars.get(i);
            charEncoding[temp] = i;
            alphabet[i] = temp;
        }

        // compute how many bits are needed to describe the labelling
        // information
        int howManyBits = Memory.howManyBits(alphabetSize);

        if (howManyBits > 8) {
            labelBytes = 2;
            labelFLAG = ~(-1 << (howManyBits - 8)); // flag used to mask out the
            // byte that is not needed,
            // 16 bits in total needed
            // flag to check the second byte, which contains at most
            // howManyBits-8 bits
            currentBit = howManyBits - 8; // currentBit holds reference to
            // the
            // next bit
            currentByte = 1;
        } else {
            labelBytes = 1;
            labelFLAG = ~(-1 << howManyBits); // flag for extracting the
            // needed label
            currentBit = howManyBits; // the current bit pointer
        }
        if ((++currentBit) > 8) { // incrementing currentBit
            currentBit = 1;
            currentByte++; // incrementing Currentbyte
        }

        nextTransitionInfoOffset = currentByte; // all information about next
        // TRANS
        // is encoded in the array nextTransitionInfo[pos] and can be acessed by
        // nextTransitionInfo[pos]&nextTransitionInfor_FLAG

        nextTransitionInfoFLAG = (short) (1 << (currentBit - 1)); // this flag
        // is for
        // masking out the
        // bit of
        // interest

        if ((++currentBit) > 8) {
            currentBit = 1;
            currentByte++;
        }

        lastTransitionInfoOffset = currentByte;
        lastTransitionInfoFLAG = (short) (1 << (currentBit - 1));

        if ((++currentBit) > 8) {
            currentBit = 1;
            currentByte++;
        }
        isFinalTransitionOffset = currentByte;
        isFinalTransitionFLAG = (short) (1 << (currentBit - 1));

        if ((++currentBit) > 8) {
            currentBit = 1;
            currentByte++;
        }
        pointsToSentinelOffset = currentByte;
        pointsToSentinelFLAG = (short) (1 << (currentBit - 1));

        /*
         * the following arrays are needed for creating, we can delete the first
         * after creating, the second after re-iterating
         */
        IntArrayList states = source.getStates();
        int[] adressInTransitionArray;
        boolean[] sequentialState;
        byte[] tempTransitions;

        // finding the maximum StateID in order to initialize our arrays
        int maxIndex = 0;
        int max = states.get(0);

        for (int i = 1; i < states.size(); i++) {
            if (states.get(i) > max) {
                max = states.get(i);
            }

        }
        maxIndex = max + 1; // one entry per state number up to the largest

        adressInTransitionArray = new int[maxIndex];
        sequentialState = new boolean[maxIndex];

        Arrays.fill(adressInTransitionArray, 0);
        Arrays.fill(sequentialState, false);

        // now we have to determine the in and out degrees for each of the
        // states, in order to construct an sequential state-array describing if
        // a state has only one outgoing transition and one ingoing transition
        // (which have to originate from different states)

        InOutDegree[] inOutDegrees = FSAAuxilliaryFunctions.inOutDegree(source);

        int nextState;
        // the following list is used as a state stack, it grows dynamically

        TransitionArrayList newTransitions;
        IntArrayList statesToBeProcessed;
        boolean[] visited;
        boolean pointsToSentinel, isNext, isFinal;
        int targetState, consumedBytes, j;
        char label;

        int numberSequentialStates = 0;

        // creating of sequential state array and counting of necessary
        // sequential suites (!= self loop)
        for (int i = 0; i < states.size(); i++) {
            nextState = states.get(i);
            if ((inOutDegrees[nextState].getInDegree() == 1)
                    && (inOutDegrees[nextState].getOutDegree() == 1)) {
                if (source.getTransitions(nextState).getTarget(0) != nextState) {
                    sequentialState[nextState] = true;
                    numberSequentialStates++;
                }
            }

        }

        // now we have to insert all transitions from all states

        int howManyBytesForTransitions = computNumberOfBytesForTransitionArray(
                numTransitions, (currentByte + 1), numberSequentialStates);

        int howmanyBitsforTransitionIndex = Memory
                .howManyBits(howManyBytesForTransitions);
        jumpTransitionNumBytes = howmanyBitsforTransitionIndex / 8;
        if (howmanyBitsforTransitionIndex % 8 != 0) {
            jumpTransitionNumBytes++;
        }
        currentByte++;

        transitionSize = currentByte + jumpTransitionNumBytes;
        jumpTransitionOffset = currentByte;

        // placeholder for
        // transitions
        tempTransitions = new byte[howManyBytesForTransitions + 1];
        Arrays.fill(tempTransitions, (byte) 0);

        /*
         * additional datastructures needed for processing
         */

        visited = new boolean[maxIndex];
        Arrays.fill(visited, false);

        // here we can use arrays as well, since we know how many entries can
        // be
        // inserted at most, however this is some optimization that can be done
        // later
        statesToBeProcessed = new IntArrayList(numStates / 2);
        statesToBeProcessed.add(source.getInitialState());
        currentByte = 0;

        while (!statesToBeProcessed.empty()) {
            nextState = statesToBeProcessed.removeLast();
            // A state pushed by several states is placed only at its first pop.
            if (visited[nextState]) {
                continue;
            }
            visited[nextState] = true;
            adressInTransitionArray[nextState] = currentByte;

            // first we have to look for suites of states, since these transtions
            // can be represented implicitely
            if (sequentialState[nextState]) {
                newTransitions = source.getTransitions(nextState);
                targetState = newTransitions.getTarget(0);

                isFinal = source.isFinalState(targetState);
                isNext = true; // determines if the next state is represented
                // implicitely
                pointsToSentinel = false;

                // Same choice of flags as in initializeFrom, but the target is pushed without
                // checking whether it is already queued.
                if (inOutDegrees[targetState].getOutDegree() == 0) {

                    isNext = false;
                    pointsToSentinel = true;
                } else if (visited[targetState]) {
                    // dont need to add the target state,
                    // cause its been processed
                    isNext = false;
                } else {
                    statesToBeProcessed.add(targetState);
                }
                consumedBytes = insertTransition(tempTransitions, currentByte,
                        charEncoding[newTransitions.getSymbol(0)], true,
                        isNext, isFinal, pointsToSentinel, targetState);
                currentByte += consumedBytes;
            } else {

                newTransitions = source.getTransitions(nextState);

                // we have to check if we need to put a arc explicit, if a state
                // is
                // already visited or marked as isFinalTransitionOffset and
                // pointsToSentinel we don't touch it (can be handled in an
                // extra
                // iteration)
                // otherwise the first not already marked or visited state has to
                // be
                // handled as next transition if existing
                boolean foundOneNotVisited = false;
                int whichIsNotVisited = 0;

                // first iteration is needed to insert explictly all transition,
                // and to mark the first not already iterated transition if it
                // exists
                for (j = 0; j < newTransitions.size(); j++) {
                    targetState = newTransitions.getTarget(j);

                    if (inOutDegrees[targetState].getOutDegree() == 0) {
                        pointsToSentinel = true;
                    } else {
                        pointsToSentinel = false;
                    }

                    if (!visited[targetState]) {
                        if (!foundOneNotVisited && !pointsToSentinel) {
                            foundOneNotVisited = true;
                            whichIsNotVisited = j;
                            // inserted last, as the implicit transition
                            continue;
                        } else if (!pointsToSentinel) {
                            statesToBeProcessed.add(targetState);
                        }
                    }
                    label = newTransitions.getSymbol(j);
                    isFinal = source.isFinalState(targetState);

                    /*
                     * insertTransition(temp byterarray, position, label, last,
                     * next, isFinal, pointsToSentinel, int targetstate);
                     */
                    if ((j == (newTransitions.size() - 1)) && !foundOneNotVisited) {
                        consumedBytes = insertTransition(tempTransitions,
                                currentByte, charEncoding[label], true, false,
                                isFinal, pointsToSentinel, targetState);
                    } else {
                        consumedBytes = insertTransition(tempTransitions,
                                currentByte, charEncoding[label], false, false,
                                isFinal, pointsToSentinel, targetState);
                    }
                    currentByte += consumedBytes;
                }

                // insert the not visited transition as the implicit one

                if (foundOneNotVisited) {
                    // insert implicit transition
                    targetState = newTransitions.getTarget(whichIsNotVisited);
                    isFinal = source.isFinalState(targetState);

                    consumedBytes = insertTransition(tempTransitions,
                            currentByte, charEncoding[newTransitions
                                    .getSymbol(whichIsNotVisited)], true, true,
                            isFinal, false, 0);
                    currentByte += consumedBytes;

                    // Pushed last so it is popped next and its records follow this implicit record
                    // directly.
                    statesToBeProcessed.add(targetState);
                }
            }
        } // end of while (!statesToBeProcessed.empty())

        transitions = new byte[currentByte];
        System.arraycopy(tempTransitions, 0, transitions, 0, transitions.length);
        currentByte = 0;

        // reiteration stage two
        int[] pointerCounts = new int[4];
        pointerCounts[0] = 0;
        pointerCounts[1] = 0;
        pointerCounts[2] = 0;
        pointerCounts[3] = 0;
        int nextCount = 0;
        boolean next;
        int address;
        while (currentByte < transitions.length) {

            next = ((transitions[currentByte + nextTransitionInfoOffset] & nextTransitionInfoFLAG) != 0);
            pointsToSentinel = ((transitions[currentByte
                    + pointsToSentinelOffset] & pointsToSentinelFLAG) != 0);

            if (next || pointsToSentinel) {
                currentByte += jumpTransitionOffset;
                nextCount++;
            } else {
                address = Memory.convertByteArrayToInt(transitions, currentByte
                        + jumpTransitionOffset, jumpTransitionNumBytes);


                if (Math.abs(adressInTransitionArray[address] - currentByte) < 256) {
                    pointerCounts[0] = pointerCounts[0] + 1;
                } else if (Math.abs(adressInTransitionArray[address]
                        - currentByte) < 65536) {
                    pointerCounts[1] = pointerCounts[1] + 1;
                } else if (Math.abs(adressInTransitionArray[address]
                        - currentByte) < 16777216) {
                    pointerCounts[2] = pointerCounts[2] + 1;
                } else {
                    pointerCounts[3] = pointerCounts[3] + 1;

                }

                Memory.convertIntToByteArray(adressInTransitionArray[address],
                        transitions, currentByte + jumpTransitionOffset,
                        jumpTransitionNumBytes);
                currentByte += transitionSize;
            }

        }
        // the arrays used for creating are deleted here
        adressInTransitionArray = null;
        sequentialState = null;
        tempTransitions = null;
        visited = null;
        statesToBeProcessed = null;

        // the following array is needed by getTransition to speed up the
        // process
        constructTransTableForInitialState();

    }

    /**
     * Prints every word reachable from state, prefixed by currentEntry. It recurses once per
     * letter, so it ends only when no cycle is reachable from state.
     */
    public void printAtState(String currentEntry,
            DictionaryLetterFSA.State state) {
        DictionaryLetterFSA.Transition nextTransition = state
                .getFirstTransition();
        String nextLabel;
        DictionaryLetterFSA.State nextState;
        while (nextTransition != null) {
            nextLabel = (new Character(nextTransition.getLabel())).toString();

            if (nextTransition.pointsToFinalState()) {
                System.out.println("ENTRY: " + currentEntry + nextLabel);
            }
            nextState = nextTransition.getTargetState();
            if (nextState != null) {
                printAtState(currentEntry + nextLabel, nextState);
            }
            nextTransition = state.getNextTransition(nextTransition);
        }
    }

    /**
     * 
     * 
     * 
     * @param trans
     *            the byte[]-array
     * @param position
     *            current byte position in array
     * @param label
     *            the label - lower bits are used to determine how many bits are
     *            actually used
     * @param last
     *            if this transition is last in list - for state (in .fsa object)
     * @param next
     *            if this transition is implicit - points to next state
     * @param isFinal
     *            if this transition points to a final state
     * @param pointsToSentinel
     *            if this transition points to the state which has outdegree 0
     *            (used to handle final states)
     * @param targetAddress
     *            represents the address to read when iterating (tells to jump
     *            to position X)
     * @return number of bytes used by the transition
     */
    private int insertTransition(byte trans[], int position, int label,
            boolean last, boolean next, boolean isFinal,
            boolean pointsToSentinel, int targetAddress) {

        // The label is written with plain assignment, which replaces the whole byte. Any flag bits
        // that share that byte are cleared here and set again below, so the flag writes must stay
        // after the label writes or the label would wipe them.
        if (labelBytes == 1) {
            trans[position] = (byte) ((label) & labelFLAG); // store byte in label
            // numBytes
        } else {
            trans[position] = (byte) (label & 255);
            // Only the bits under labelFLAG go into byte 1, leaving its upper bits for the flags.
            trans[position + 1] = (byte) ((label >>> 8) & labelFLAG);
        }

        // Every flag is explicitly set or cleared, so the record does not depend on what the
        // target bytes held before.
        if (last) {
            trans[position + lastTransitionInfoOffset] = (byte) (trans[position
                    + lastTransitionInfoOffset] | lastTransitionInfoFLAG);
        } else {
            trans[position + lastTransitionInfoOffset] = (byte) (trans[position
                    + lastTransitionInfoOffset] & (~lastTransitionInfoFLAG));
        }

        if (next) {
            trans[position + nextTransitionInfoOffset] = (byte) (trans[position
                    + nextTransitionInfoOffset] | nextTransitionInfoFLAG);
        } else {
            trans[position + nextTransitionInfoOffset] = (byte) (trans[position
                    + nextTransitionInfoOffset] & (~nextTransitionInfoFLAG));
        }

        if (isFinal) {
            trans[position + isFinalTransitionOffset] = (byte) (trans[position
                    + isFinalTransitionOffset] | isFinalTransitionFLAG);
        } else {
            trans[position + isFinalTransitionOffset] = (byte) (trans[position
                    + isFinalTransitionOffset] & (~isFinalTransitionFLAG));
        }

        if (pointsToSentinel) {
            trans[position + pointsToSentinelOffset] = (byte) (trans[position
                    + pointsToSentinelOffset] | pointsToSentinelFLAG);
        } else {
            trans[position + pointsToSentinelOffset] = (byte) (trans[position
                    + pointsToSentinelOffset] & (~pointsToSentinelFLAG));
        }

        // During building, targetAddress is the target's state number, not yet a byte offset;
        // stage two in the initialize methods rewrites it.
        if (!(next || pointsToSentinel)) {
            Memory.convertIntToByteArray(targetAddress, trans, position
                    + jumpTransitionOffset, jumpTransitionNumBytes);
        }

        // Records with next or pointsToSentinel set carry no address and are jumpTransitionOffset
        // bytes long; all others are transitionSize bytes. getNextTransition, stage two and
        // printTransToText all step through the array by this same rule.
        if (!(next || pointsToSentinel)) {
            return transitionSize;
        }
        return jumpTransitionOffset;
    }

    /**
     * Writes one line per record: offset, label index, last, next, sentinel and final flags, and
     * the address for records that carry one. The label is the alphabet index, not the character.
     */
    public void printTransToText(String Filename)
            throws FiniteStateProcessingException {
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
        boolean next;
        boolean pointsToS;
        int label;

        while (start < max) {

            next = ((transitions[start + nextTransitionInfoOffset] & nextTransitionInfoFLAG) != 0);
            pointsToS = ((transitions[start + pointsToSentinelOffset] & pointsToSentinelFLAG) != 0);

            if (labelBytes == 1) {
                label = transitions[start] & labelFLAG;
            } else {
                label = (transitions[start] & 255)
                        | ((transitions[start + 1] & labelFLAG) << 8);
            }
            int lastE = (transitions[start + lastTransitionInfoOffset] & lastTransitionInfoFLAG) != 0 ? 1
                    : 0;
            int nextE = (transitions[start + nextTransitionInfoOffset] & nextTransitionInfoFLAG) != 0 ? 1
                    : 0;
            int finalE = (transitions[start + isFinalTransitionOffset] & isFinalTransitionFLAG) != 0 ? 1
                    : 0;
            int pointToSE = (transitions[start + pointsToSentinelOffset] & pointsToSentinelFLAG) != 0 ? 1
                    : 0;

            if (!next && !pointsToS) {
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
                Result.append(Memory.convertByteArrayToInt(transitions, start
                        + jumpTransitionOffset, jumpTransitionNumBytes));
                Result.append("\n");
                start += transitionSize;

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
                Result.append("\n");

                // A short record has no address, so the walk advances by the header length only.
                start += jumpTransitionOffset;
            }
        }
        try {
            Files.StringBufferToFile(Filename, Result, "UTF-8");
        } catch (Exception e) {
            throw new FiniteStateProcessingException("Could not write to file: "
                    + Filename);
        }
    }

    /**
     * Estimates the byte size of the packed array by fixed-point iteration. Every transition needs
     * minSizeForTrans header bytes, and each transition not known to be implicit is charged about
     * log2(size) address bits. Only the sequential transitions are subtracted, which keeps the
     * estimate on the high side.
     */
    private int computNumberOfBytesForTransitionArray(int numTrans,
            int minSizeForTrans, int numTransWithNext) {
        long xVal = 0;
        long currentVal = 0;
        long transCount = numTrans;
        long minSize = minSizeForTrans;
        xVal = transCount * minSize;
        long numWithNext = numTransWithNext;
        do {
            xVal += transCount;
            // Example: 10 transitions, header 2, none sequential. xVal goes from 20 to 30, and
            // currentVal is 20 + round((10 * log2(30) + 1) / 8) = 26. The loop stops there and the
            // method returns 40.
            currentVal = transCount * minSize
                    + Math.round(((transCount - numWithNext) * Arithmetic
                            .log2(xVal) + 1) / 8);
        } while (xVal < currentVal);
        // One more transitionCount of bytes is added as slack on top of the converged value.
        return (int) (xVal + transCount);
    }

    @SuppressWarnings("unused")
    private void internalPrint() {
        System.out.println("numTransitions: " + numTransitions);
        System.out.println("alphabetSize " + alphabet.length);
        System.out.println("numStates " + numStates);
        System.out.println("transitionSize " + transitionSize);
        System.out.println("nextTransitionInfoOffset "
                + nextTransitionInfoOffset);
        System.out.println("nextTransitionInfoFLAG " + nextTransitionInfoFLAG);
        System.out.println("lastTransitionInfoOffset "
                + lastTransitionInfoOffset);
        System.out.println("lastTransitionInfoFLAG " + lastTransitionInfoFLAG);
        System.out.println("pointsToSentinelOffset "
                + pointsToSentinelOffset);
        System.out.println("pointsToSentinelFLAG "
                + pointsToSentinelFLAG);
        System.out.println("isFinalTransitionOffset "
                + isFinalTransitionOffset);
        System.out.println("isFinalTransitionFLAG "
                + isFinalTransitionFLAG);
        System.out.println("labelBytes " + labelBytes);
        System.out.println("labelFLAG " + labelFLAG);
        System.out.println("jumpTransitionOffset " + jumpTransitionOffset);
        System.out.println("jumpTransitionNumBytes " + jumpTransitionNumBytes);
    }

    public boolean saveToFile(String File1) {
        // Room for the transitions, an alphabet of up to 65536 two-byte chars (2^17 bytes) and the
        // fixed header fields.
        ByteBuffer buffer = ByteBuffer.allocate(transitions.length + (1 << 17)
                + 1000);
        writeToByteBuffer(buffer);
        byte[] fill = buffer.array();
        File FileName = new File(File1);
        try {
            FileOutputStream out = new FileOutputStream(FileName);
            DataOutputStream dataOut = new DataOutputStream(out);
            // The whole buffer capacity is written, including unused trailing zeros.
            // readFromByteBuffer reads only as far as the stored lengths say, so the tail is
            // ignored.
            dataOut.write(fill, 0, fill.length);

            dataOut.flush();

            dataOut.close();
            out.close();

        } catch (IOException e) {

            return false;
        }
        fill = null;
        return true;
    }

    public boolean readFromFile(String File1) {
        File FileName = new File(File1);
        int MaxLen = (int) FileName.length(); // TODO truncation warning?
        byte[] randomAccess = new byte[MaxLen];
        try {

            FileInputStream fileIn = new FileInputStream(FileName);
            DataInputStream dataIn = new DataInputStream(fileIn);
            dataIn.readFully(randomAccess, 0, MaxLen);
            dataIn.close();
            fileIn.close();

        } catch (IOException e) {
            System.out.println("Exception while reading File: " + File1);
            return false;
        }

        ByteBuffer buffer = ByteBuffer.allocate(MaxLen);
        buffer.put(randomAccess);
        buffer.rewind();
        readFromByteBuffer(buffer);
        randomAccess = null;

        return true;
    }

    /**
     * The field order here must match readFromByteBuffer, writeToDataOutputStream and
     * readFromDataInputStream. ByteBuffer and DataOutputStream both default to big-endian, so the
     * two formats are byte for byte the same.
     */
    public boolean writeToByteBuffer(ByteBuffer buffer) {
        // put ints of DicFSAInfo
        buffer.putInt(numTransitions);
        buffer.putInt(numStates);
        buffer.putInt(transitionSize);
        buffer.putInt(nextTransitionInfoOffset);
        buffer.putShort(nextTransitionInfoFLAG);
        buffer.putInt(lastTransitionInfoOffset);
        buffer.putShort(lastTransitionInfoFLAG);
        buffer.putInt(isFinalTransitionOffset);
        buffer.putShort(isFinalTransitionFLAG);
        buffer.putInt(pointsToSentinelOffset);
        buffer.putShort(pointsToSentinelFLAG);
        buffer.putInt(labelBytes);
        buffer.putInt(labelFLAG);
        buffer.putInt(jumpTransitionOffset);
        buffer.putInt(jumpTransitionNumBytes);

        // put info on alphabet
        // put size of alphabet
        buffer.putInt(alphabet.length);
        // put alphabet
        for (int i = 0; i < alphabet.length; i++) {
            buffer.putChar(alphabet[i]);
        }
        buffer.putInt(transitions.length);
        buffer.put(transitions);

        return true;

    }

    public boolean writeToDataOutputStream(DataOutputStream dataOut)
            throws IOException {
        // put ints of DicFSAInfo
        dataOut.writeInt(numTransitions);
        dataOut.writeInt(numStates);
        dataOut.writeInt(transitionSize);
        dataOut.writeInt(nextTransitionInfoOffset);
        dataOut.writeShort(nextTransitionInfoFLAG);
        dataOut.writeInt(lastTransitionInfoOffset);
        dataOut.writeShort(lastTransitionInfoFLAG);
        dataOut.writeInt(isFinalTransitionOffset);
        dataOut.writeShort(isFinalTransitionFLAG);
        dataOut.writeInt(pointsToSentinelOffset);
        dataOut.writeShort(pointsToSentinelFLAG);
        dataOut.writeInt(labelBytes);
        dataOut.writeInt(labelFLAG);
        dataOut.writeInt(jumpTransitionOffset);
        dataOut.writeInt(jumpTransitionNumBytes);

        // put info on alphabet
        // put size of alphabet
        dataOut.writeInt(alphabet.length);
        // put alphabet
        for (int i = 0; i < alphabet.length; i++) {
            dataOut.writeChar(alphabet[i]);
        }

        // writing the transitionInfos array
        dataOut.writeInt(transitions.length);
        dataOut.write(transitions, 0, transitions.length);

        return true;
    }
    
    public boolean readFromDataInputStream(DataInputStream dataIn)
            throws IOException {
        // read ints of DicFSAInfo
        numTransitions = dataIn.readInt();
        numStates = dataIn.readInt();
        transitionSize = dataIn.readInt();
        nextTransitionInfoOffset = dataIn.readInt();
        nextTransitionInfoFLAG = dataIn.readShort();
        lastTransitionInfoOffset = dataIn.readInt();
        lastTransitionInfoFLAG = dataIn.readShort();
        isFinalTransitionOffset = dataIn.readInt();
        isFinalTransitionFLAG = dataIn.readShort();
        pointsToSentinelOffset = dataIn.readInt();
        pointsToSentinelFLAG = dataIn.readShort();
        labelBytes = dataIn.readInt();
        labelFLAG = dataIn.readInt();
        jumpTransitionOffset = dataIn.readInt();
        jumpTransitionNumBytes = dataIn.readInt();

        // read alphabet
        // read size of alphabet
        int size = dataIn.readInt();
        alphabet = new char[size];
        int i;
        for (i = 0; i < size; i++) {
            alphabet[i] = dataIn.readChar();
        }

        // charEncoding is not stored, so it is rebuilt from the alphabet after reading.
        charEncoding = new int[65536];
        Arrays.fill(charEncoding, -1);
        for (i = 0; i < size; i++) {
            charEncoding[alphabet[i]] = i;
        }

        // read Transitions
        size = dataIn.readInt();
        transitions = new byte[size];
        dataIn.readFully(transitions, 0, size);

        // The initial-state lookup table is not stored either; it is rebuilt after the transitions
        // are loaded because it reads them.
        constructTransTableForInitialState();

        return true;
    }
    public boolean readFromByteBuffer(ByteBuffer buffer) {
        // read ints of DicFSAInfo
        numTransitions = buffer.getInt();
        numStates = buffer.getInt();
        transitionSize = buffer.getInt();
        nextTransitionInfoOffset = buffer.getInt();
        nextTransitionInfoFLAG = buffer.getShort();
        lastTransitionInfoOffset = buffer.getInt();
        lastTransitionInfoFLAG = buffer.getShort();
        isFinalTransitionOffset = buffer.getInt();
        isFinalTransitionFLAG = buffer.getShort();
        pointsToSentinelOffset = buffer.getInt();
        pointsToSentinelFLAG = buffer.getShort();
        labelBytes = buffer.getInt();
        labelFLAG = buffer.getInt();
        jumpTransitionOffset = buffer.getInt();
        jumpTransitionNumBytes = buffer.getInt();

        // read alphabet
        // read size of alphabet
        int size = buffer.getInt();
        alphabet = new char[size];
        int i;
        for (i = 0; i < size; i++) {
            alphabet[i] = buffer.getChar();
        }

        charEncoding = new int[65536];
        Arrays.fill(charEncoding, -1);
        for (i = 0; i < size; i++) {
            charEncoding[alphabet[i]] = i;
        }

        // read Transitions
        size = buffer.getInt();
        transitions = new byte[size];
        buffer.get(transitions);

        // Rebuilt here for the same reason as in readFromDataInputStream.
        constructTransTableForInitialState();

        return true;
    }
}
