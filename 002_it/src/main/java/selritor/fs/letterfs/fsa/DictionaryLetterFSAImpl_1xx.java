package selritor.fs.letterfs.fsa;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

import selritor.util.arraylist.CharacterArrayList;
import selritor.util.arraylist.IntArrayList;
import selritor.util.functions.Arithmetic;
import selritor.util.functions.Files;
import selritor.util.functions.Memory;
import selritor.util.mapping.StaticCharToIntMap;

/**
 * Queries need one initialize or read method to have run first, since the record layout fields and
 * the transitions array are only set there.
 */
public class DictionaryLetterFSAImpl_1xx extends DictionaryLetterFSA {
    /**
     * Counts come from the source automaton or the stream; the getters return them as stored and
     * do not count records in the array.
     */
    private int numTransitions;

    private int numStates;

    /**
     * Label table: a record stores an index into this array, and getLabel turns the index back
     * into a character.
     */
    private char[] alphabet;

    /**
     * Records of all placed states back to back from byte 0, with the initial state first; the
     * builders trim it to exactly the bytes written.
     */
    protected byte[] transitions;

    /**
     * Length of a full record, that is jumpTransitionOffset plus jumpTransitionNumBytes; records
     * with the next or sentinel bit are only jumpTransitionOffset long.
     */
    private int transitionSize;

    /**
     * Byte within a record and bit mask of the flag saying that the target state's records begin
     * right after this short record.
     */
    private int nextTransitionInfoOffset;
    private short nextTransitionInfoFLAG;

    /**
     * Flag on the final record of a state; getNextTransition returns null after it.
     */
    private int lastTransitionInfoOffset;
    private short lastTransitionInfoFLAG;

    /**
     * Flag set when the target state is final, so finality is read from the incoming transition
     * rather than from the target's records.
     */
    private int isFinalTransitionOffset;
    private short isFinalTransitionFLAG;

    /**
     * Flag set when the target has no outgoing transitions; such targets get no records, and
     * getTargetState returns null for them.
     */
    private int pointsToSentinelOffset;
    private short pointsToSentinelFLAG;

    /**
     * One or two bytes hold the label index; labelFLAG masks the label bits kept in the last of
     * them, and the remaining bits of that byte hold flags.
     */
    private int labelBytes;
    private int labelFLAG;

    /**
     * Start of the jump field, equal to the number of label and flag bytes, and also the whole
     * length of a short record.
     */
    private int jumpTransitionOffset;
    /**
     * Width of the jump field in bytes, wide enough for a byte offset into an array of the
     * estimated size.
     */
    private int jumpTransitionNumBytes;

    /**
     * Maps a character to the label index written into records; since getLabel reads that index
     * back through alphabet, the round trip needs each character mapped to its position in
     * alphabet.
     */
    private StaticCharToIntMap cEncoding;

    /**
     * Label-to-transition map for the initial state only, so lookups there skip the linear scan;
     * if a label repeats among its records, the later record overwrites the earlier.
     */
    private HashMap<Character,DictionaryLetterFSA.Transition> targetTransForInitState;

    /**
     * The initial state is fixed at offset 0 because every builder pops it first, while the write
     * position is still 0.
     */
    private transient DictionaryLetterFSA.State initialState = new State(0);

    /**
     * View of one record, identified only by its byte offset into transitions; objects are made on
     * demand and carry no other state.
     */
    private final class Transition implements DictionaryLetterFSA.Transition {
        private int offset;

        /**
         * Returns null for a sentinel target. With the next bit set, the target's first record
         * starts where this short record ends; otherwise the jump field holds that offset. E.g.
         * with jumpTransitionOffset 2, a record at 10 with next set gives State(12), and without
         * it the state at the offset read from the jump bytes starting at 12.
         */
        @Override
        public DictionaryLetterFSA.State getTargetState() {
            if ((transitions[offset + pointsToSentinelOffset] & pointsToSentinelFLAG) != 0) {
                return null;
            } else {
                if ((transitions[offset + nextTransitionInfoOffset] &
                     nextTransitionInfoFLAG) != 0) {
                    return (new State(offset + jumpTransitionOffset));
                }
                else {
                    return (new State(Memory.
                                     convertByteArrayToInt(transitions,
                                                           offset +
                                                           jumpTransitionOffset,
                                                           jumpTransitionNumBytes)
                                     )
                           );
                }
            }
        }

        protected boolean isLast() {
            return ((transitions[offset + lastTransitionInfoOffset] &
                     lastTransitionInfoFLAG) != 0);
        }


        public Transition(int offset) {
            this.offset = offset;

        }

        /**
         * Two-byte labels keep the low 8 bits in the first byte and the remaining bits in the
         * second, masked by labelFLAG so flag bits sharing that byte stay out of the index. E.g.
         * with 10 label bits labelFLAG is 0x3, and index 0x2A5 is stored as 0xA5 then 0x2.
         */
        @Override
        public char getLabel() {
            if (labelBytes == 1) {
                return alphabet[transitions[offset] & labelFLAG];
            } else {
                return alphabet[(transitions[offset] & 0xFF) |
                                (transitions[offset + 1] & labelFLAG) << 8];
            }
        }

        /**
         * The builders set this bit from source.isFinalState of the target, so it reports the
         * target's finality, not this record's state.
         */
        @Override
        public boolean pointsToFinalState() {
            return ((transitions[offset + isFinalTransitionOffset] &
                     isFinalTransitionFLAG) != 0);

        }

        protected boolean pointsToSentinel() {
            return ((transitions[offset + pointsToSentinelOffset] &
                     pointsToSentinelFLAG) != 0);
        }

        protected boolean next() {
            return ((transitions[offset + nextTransitionInfoOffset] &
                     nextTransitionInfoFLAG) != 0);
        }

    }

    /**
     * A state is the byte offset of its first record; two State objects are equal when their
     * offsets match, which the initial-state test in getTransitionLabelledWith relies on.
     */
    private final class State
        implements DictionaryLetterFSA.State {
        private int offset;

        /**
         * Targets without outgoing transitions come back from getTargetState as null, so a State
         * obtained there has a record at its offset.
         */
        @Override
        public DictionaryLetterFSA.Transition getFirstTransition() {
            return (new Transition(offset));
        }

        public State(int offset) {
            this.offset = offset;
        }

        /**
         * Steps over the record just returned for this state: short records with the next or
         * sentinel bit are jumpTransitionOffset bytes, full ones transitionSize. The argument is
         * cast to this class's Transition, so it must come from this automaton.
         */
        @Override
        public DictionaryLetterFSA.Transition getNextTransition(DictionaryLetterFSA.Transition
                                                       previousTransition) {
            Transition myTransition = (Transition) previousTransition;
            if (myTransition.isLast()) {
                return null;
            } else {
                if ((myTransition.next()) || (myTransition.pointsToSentinel())) {
                    return (new Transition(myTransition.offset + jumpTransitionOffset));

                } else {
                    return (new Transition(myTransition.offset + transitionSize));
                }
            }
        }

        /**
         * Only the initial state uses the prebuilt map; any other state scans its records in
         * stored order and returns the first with a matching label, or null if none matches.
         */
        @Override
        public DictionaryLetterFSA.Transition getTransitionLabelledWith(char labelPassed) {
            DictionaryLetterFSA.Transition currentTransition;

            if (equals(getInitialState())) return (targetTransForInitState.get(labelPassed));


            for (currentTransition = getFirstTransition();
                           currentTransition != null;
                           currentTransition = getNextTransition(currentTransition)) {

                if (currentTransition.getLabel() == labelPassed) {
                    return (currentTransition);
                }
            }
            return (null);
        }

        @Override
        public int hashCode() {
            return (offset);
        }

        /**
         * Compares offsets only; the argument is cast to State without a type check, so it must be
         * a State of this class.
         */
        @Override
        public boolean equals(Object o) {
            if (offset == ((State) o).offset) {
                return true;
            } else {
                return false;
            }

        }

    }

    /**
     * Walks the initial state's records once and keys each by its label. It needs the final
     * transitions array and layout fields, which is why every initialize and read method calls it
     * last.
     */
    private void constructTransTableForInitialState() {
        targetTransForInitState = new HashMap<Character, DictionaryLetterFSA.Transition>();
        DictionaryLetterFSA.State initState = getInitialState();
        for (DictionaryLetterFSA.Transition transition = initState.getFirstTransition(); transition != null;
             transition = initState.getNextTransition(transition)) {
            targetTransForInitState.put(transition.getLabel(), transition);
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

    /**
     * Returns a new list copied from alphabet in label-index order, so changes to it do not reach
     * the automaton.
     */
    @Override
    public CharacterArrayList getAlphabet() {
        CharacterArrayList result = new CharacterArrayList();
        for (int i = 0; i < alphabet.length; i++) {
            result.add(alphabet[i]);
        }
        return result;
    }

    @Override
    public DictionaryLetterFSA.State getInitialState() {
        return initialState;
    }

    /**
     * Builds the packed array like initializeFrom, but counts a state as sequential without asking
     * that its target have in-degree 1. Such a target may already be queued by another state, so
     * the sequential branch also checks alreadyInToBeProcessed and writes a full jump record in
     * that case. A deferred target is marked only when it is pushed after the loop.
     */
    public void initializeFromX(LetterFSAInterface source) throws FiniteStateProcessingException {
        int currentByte = 0;
        int currentBit = 0;
        numStates = source.getNumberOfStates();
        numTransitions = source.getNumberOfTransitions();

        CharacterArrayList alphabetList = source.getAlphabet();
        int alphabetSize = alphabetList.size();
        alphabet = new char[alphabetSize];
        for (int i = 0; i < alphabetSize; i++) {
            alphabet[i] = alphabetList.get(i);
        }

        // Built before any record is written, since every label index comes from it.
        cEncoding = StaticCharToIntMap.createInstance(alphabet);

        // The bit count of the label index fixes the record layout; the four flag bits follow
        // directly after the label bits.
        int howManyBits = Memory.howManyBits(alphabetSize);

        // More than 8 label bits: the low 8 fill byte 0 and the rest go to byte 1, where the flags
        // continue. E.g. 10 bits give labelFLAG 0x3, and the first flag lands at mask 0x04 of byte
        // 1.
        if (howManyBits > 8) {
            labelBytes = 2;
            labelFLAG = ~(0xFFFFffff << (howManyBits - 8));
            currentBit = howManyBits - 8;
            currentByte = 1;
        } else {
            // Up to 8 bits: label and as many flags as fit share byte 0. E.g. 5 bits give
            // labelFLAG 0x1F, flags at 0x20, 0x40 and 0x80 of byte 0, and the sentinel flag at
            // 0x01 of byte 1.
            labelBytes = 1;
            labelFLAG = ~(0xFFFFffff << (howManyBits));
            currentBit = howManyBits;
            currentByte = 0;
        }

        // Each flag takes the next bit; when a ninth bit would be needed it wraps to bit 1 of the
        // following byte. currentBit counts from 1, hence the shift by currentBit − 1.
        if (++currentBit > 8) {
            currentBit = 1;
            currentByte++;
        }
        nextTransitionInfoOffset = currentByte;
        nextTransitionInfoFLAG = (short) (1 << (currentBit - 1));

        if (++currentBit > 8) {
            currentBit = 1;
            currentByte++;
        }
        lastTransitionInfoOffset = currentByte;
        lastTransitionInfoFLAG = (short) (1 << (currentBit - 1));

        if (++currentBit > 8) {
            currentBit = 1;
            currentByte++;
        }
        isFinalTransitionOffset = currentByte;
        isFinalTransitionFLAG = (short) (1 << (currentBit - 1));

        if (++currentBit > 8) {
            currentBit = 1;
            currentByte++;
        }
        pointsToSentinelOffset = currentByte;
        pointsToSentinelFLAG = (short) (1 << (currentBit - 1));

        // here we finished to set all offsets for flags and char
        final IntArrayList states = source.getStates();
        int maxIndex = 0;
        // The arrays below are indexed by state number, so they are sized by the largest number
        // plus one rather than by the state count; reading states.get(0) assumes the source has at
        // least one state.
        int max = states.get(0);
        for (int i = 1; i < states.size(); i++) {
            if (states.get(i) > max) {
                max = states.get(i);
            }
        }

        maxIndex = max + 1; // to make the allocation to properly work

        // for quick access
        int[] adressInTransitionArray = new int[maxIndex];
        boolean[] sequentialState = new boolean[maxIndex];

        Arrays.fill(adressInTransitionArray, 0);
        Arrays.fill(sequentialState, false);

        // in and out degree of all states
        InOutDegree[] inOut = FSAAuxilliaryFunctions.inOutDegree(source);

        // here compute which states are sequential and which are not
        int numberSequentialStates = 0;
        // A sequential state has in-degree 1 and out-degree 1 and no self-loop; getTarget(0) is
        // its only transition. Its single record may be short, and the count of such states lowers
        // the size estimate.
        for (int i = 0; i < states.size(); i++) {
            int nextState = states.get(i);
            if ((inOut[nextState].getInDegree() == 1) &&
                (inOut[nextState].getOutDegree() == 1) &&
                (
                 source.getTransitions(nextState).getTarget(0) != nextState
            )) {
                sequentialState[nextState] = true;
                numberSequentialStates++;
            }
        }

        // Buffer size for the first pass, from the transition count, currentByte + 1 label and
        // flag bytes per record, and the sequential count; its bit width also sets the jump field
        // width.
        int howManyBytesForTransitions = computNumberOfBytesForTransitionArray(
                numTransitions, currentByte + 1, numberSequentialStates);

        int howmanyBitsforTransitionIndex = Memory.howManyBits(
                howManyBytesForTransitions);
        // Rounds the bit count up to whole bytes: 17 bits give 17 / 8 = 2, plus 1 for the
        // remainder, so 3 bytes.
        jumpTransitionNumBytes = howmanyBitsforTransitionIndex / 8;
        if ((howmanyBitsforTransitionIndex % 8) != 0) {
            jumpTransitionNumBytes++;
        }
        // currentByte changes from the index of the last flag byte into the count of label and
        // flag bytes, which is where the jump field starts. E.g. flags ending in byte 1 give
        // jumpTransitionOffset 2, and with 3 jump bytes transitionSize is 5.
        currentByte++;
        transitionSize = currentByte + jumpTransitionNumBytes;
        jumpTransitionOffset = currentByte;
        // Here we fetched all information on how to build :)
        byte[] tempTransitions = new byte[howManyBytesForTransitions + 1];
        // Every record of the first pass is written here, so the written bytes must stay within
        // this buffer; the stored array is a trimmed copy.
        Arrays.fill(tempTransitions,(byte) 0);
        //Now we store information about which nodes have been stored
        boolean[] visited = new boolean[maxIndex];
        // visited marks states whose records are already placed.
        Arrays.fill(visited, false);

        // Marks states pushed on the stack but maybe not yet placed, so that no state is pushed
        // twice.
        boolean [] alreadyInToBeProcessed = new boolean[maxIndex];
        Arrays.fill(alreadyInToBeProcessed, false);

        // Used as a stack through removeLast: the state pushed last is placed next, which the next
        // bit depends on.
        IntArrayList statesToBeProcessed = new IntArrayList(numStates / 2);

        // The initial state is popped first, so its records start at byte 0, matching
        // initialState.
        statesToBeProcessed.add(source.getInitialState());

        // From here currentByte is the write position in tempTransitions, and countT counts
        // records written.
        currentByte = 0;
        int countT = 0;

        while (!statesToBeProcessed.empty()) {
            // A popped state gets its address at once, and all its records are written before any
            // other state is placed.
            int nextState = statesToBeProcessed.removeLast();
            // Processing this node

            visited[nextState] = true;
            // Read by the second pass to turn stored state numbers into byte offsets; states never
            // placed, such as sentinels, keep 0.
            adressInTransitionArray[nextState] = currentByte;

            if (sequentialState[nextState]) {
                // remember that we inserted only one transition
                TransitionArrayList newTransitions = source.getTransitions(
                        nextState);
                int targetState = newTransitions.getTarget(0);
                boolean isFinal = source.isFinalState(targetState);
                boolean isNext = true;
                boolean pointsToSentinel = false;
                // No outgoing transitions: short record with the sentinel bit, and the target is
                // never placed. Placed or queued target: full record whose jump field holds the
                // target state number for now. Otherwise the target is pushed and, with nothing
                // else pushed in this branch, popped next, so it lands right after this short
                // record.
                if (inOut[targetState].getOutDegree() == 0) {
                    isNext = false;
                    pointsToSentinel = true;
                } else if (visited[targetState] || alreadyInToBeProcessed[targetState]) {
                    isNext = false;
                } else {
                    if (!alreadyInToBeProcessed[targetState]) {
                       statesToBeProcessed.add(targetState);
                       alreadyInToBeProcessed[targetState] = true;
                    }
                }

                // insertTransition returns the record length, which moves the write position on.
                int charIndex = cEncoding.getInt(newTransitions.getSymbol(0));
                int consumedBytes = insertTransition(tempTransitions, currentByte,
                    charIndex, true, isNext, isFinal, pointsToSentinel,
                    targetState);
                countT++;
                currentByte += consumedBytes;

            } else {
                TransitionArrayList newTransitions = source.getTransitions(
                    nextState);
                // At most one new, non-sentinel target per state is deferred: its record is
                // written last with the next bit, and its state is pushed last so that its records
                // follow directly.
                boolean foundOneNotVisited = false;
                int whichIsNotVisited = 0;
                for (int j = 0; j < newTransitions.size(); j++) {

                    int targetState = newTransitions.getTarget(j);
                    boolean pointsToSentinel = (inOut[targetState].
                                                getOutDegree() == 0);
                    // A target counts as new only when neither placed nor queued; queued targets
                    // keep full jump records.
                    if (visited[targetState] == false && !alreadyInToBeProcessed[targetState]) {
                        if ((!foundOneNotVisited) && (!pointsToSentinel)) {
                            foundOneNotVisited = true;
                            whichIsNotVisited = j;
                            // inserted after the others, as the last transition
                            continue;
                        } else if (!pointsToSentinel) {
                            // The deferred target is not marked yet, so a second transition to it
                            // in this state must not push it; that transition still gets a jump
                            // record.
                            if (targetState != newTransitions.getTarget(whichIsNotVisited)) {
                               statesToBeProcessed.add(targetState);
                               alreadyInToBeProcessed[targetState] = true;
                            }
                        }
                    }
                    // Insert this transition

                    char label = newTransitions.getSymbol(j);
                    boolean isFinal = source.isFinalState(targetState);
                     int consumedBytes;
                    // The last bit goes only on the final index and only if nothing was deferred;
                    // otherwise the deferred record comes after and ends the state.
                    if ((j == newTransitions.size() - 1) &&
                           (!foundOneNotVisited)) {
                      // it's the last one
                      int charIndex = cEncoding.getInt(label);
                      // next is false for these records; they carry the target state number in a
                      // jump field unless the target is a sentinel.
                      consumedBytes = insertTransition(tempTransitions,
                                                           currentByte, charIndex,
                                                           true, false,
                                                           isFinal,
                                                           pointsToSentinel,targetState);
                    } else {
                    int charIndex = cEncoding.getInt(label);
                    consumedBytes = insertTransition(tempTransitions,
                                                          currentByte, charIndex,
                                                          false, false, isFinal,
                                                          pointsToSentinel,targetState);
                    }

                    countT++;
                    currentByte += consumedBytes;

                }
                // The deferred record gets both the last and the next bit and no jump field, so
                // the 0 passed as target is never written.
                if (foundOneNotVisited) {
                    int targetState = newTransitions.getTarget(whichIsNotVisited);
                    boolean isFinal = source.isFinalState(targetState);
                    int charIndex = cEncoding.getInt(newTransitions.getSymbol(whichIsNotVisited));
                    int consumedBytes = insertTransition(tempTransitions, currentByte,
                        charIndex, true, true, isFinal, false,0);
                    countT++;
                    currentByte += consumedBytes;
                    // Queued targets are never deferred, so the deferred target is not queued yet
                    // and its records follow this state directly; the exception is only a guard.
                    if (!alreadyInToBeProcessed[targetState]) {
                       statesToBeProcessed.add(targetState);
                       alreadyInToBeProcessed[targetState] = true;
                    } else throw(new FiniteStateProcessingException("some problem while processing fsa"));
                }

            }
        }
        // everything has been processed: just copy things into the transition
        // chain
        transitions = new byte[currentByte];
        // currentByte now equals the total bytes written, so the copy holds every record and
        // nothing after them.
        System.arraycopy(tempTransitions, 0, transitions, 0, transitions.length);

        // replace the state numbers in the jump fields by their byte addresses
        currentByte = 0;
        // Tallies full records by byte distance to their target, below 256, 65536, 16777216 or
        // farther, and counts short records in how_many_next.
        int[] how_many_pointers_local = new int[4];
        how_many_pointers_local[0] = 0;
        how_many_pointers_local[1] = 0;
        how_many_pointers_local[2] = 0;
        how_many_pointers_local[3] = 0;
        int how_many_next = 0;
        // Records are walked from byte 0, each length known only from its own flags, so the walk
        // stays aligned only while every record was written contiguously with correct flags.
        while (currentByte < transitions.length) {
            boolean isNext = ((transitions[currentByte + nextTransitionInfoOffset] &
                                   nextTransitionInfoFLAG) != 0);
            boolean pointsToSentinel = ((transitions[currentByte +
                                        pointsToSentinelOffset] &
                                        pointsToSentinelFLAG) != 0);
            if (isNext || pointsToSentinel) {
                // Short record: no jump field to rewrite.
                currentByte += jumpTransitionOffset;
                how_many_next++;
            } else {
                // The jump field still holds a target state number, so state numbers must fit into
                // jumpTransitionNumBytes bytes; it is overwritten with that state's byte offset.
                int address = Memory.convertByteArrayToInt(transitions,
                    currentByte +
                    jumpTransitionOffset, jumpTransitionNumBytes);
                if (Math.abs(adressInTransitionArray[address] - currentByte) <
                    256) {
                    how_many_pointers_local[0] += 1;
                } else if (Math.abs( adressInTransitionArray[address] -
                                    currentByte) < 256 * 256) {
                    how_many_pointers_local[1] += 1;
                } else if (Math.abs( adressInTransitionArray[address] -
                                    currentByte) < 256 * 256 * 256) {
                    how_many_pointers_local[2] += 1;
                } else {
                    how_many_pointers_local[3] += 1;
                }

                Memory.convertIntToByteArray(adressInTransitionArray[address], transitions,
                                             currentByte + jumpTransitionOffset,
                                             jumpTransitionNumBytes);
                currentByte += transitionSize;

            }
        }

        // Releases the build arrays; only the layout fields, alphabet, cEncoding and transitions
        // remain.
        adressInTransitionArray = null;
        sequentialState = null;
        tempTransitions = null;
        visited = null;
        statesToBeProcessed = null;

        // Built last, from the finished array.
        constructTransTableForInitialState();
    }

    /**
     * Builds the packed array in two passes. Its sequential test also asks that the single target
     * have in-degree 1, so no other state can push that target and the sequential branch needs
     * only the visited check. A deferred target is marked as soon as it is picked, so later
     * transitions to it in the same state get jump records instead of pushing it again.
     */
    @Override
    public void initializeFrom(LetterFSAInterface source) {
        int currentByte = 0;
        int currentBit = 0;
        numStates = source.getNumberOfStates();
        numTransitions = source.getNumberOfTransitions();

        CharacterArrayList alphabetList = source.getAlphabet();
        int alphabetSize = alphabetList.size();
        alphabet = new char[alphabetSize];
        for (int i = 0; i < alphabetSize; i++) {
            alphabet[i] = alphabetList.get(i);
        }

        cEncoding = StaticCharToIntMap.createInstance(alphabet);

        // Same layout computation as in initializeFromX; the write methods store the resulting
        // fields and the read methods restore them, so readers never recompute the layout.
        int howManyBits = Memory.howManyBits(alphabetSize);

        if (howManyBits > 8) {
            labelBytes = 2;
            labelFLAG = ~(0xFFFFffff << (howManyBits - 8));
            currentBit = howManyBits - 8;
            currentByte = 1;
        } else {
            labelBytes = 1;
            labelFLAG = ~(0xFFFFffff << (howManyBits));
            currentBit = howManyBits;
            currentByte = 0;
        }

        if (++currentBit > 8) {
            currentBit = 1;
            currentByte++;
        }
        nextTransitionInfoOffset = currentByte;
        nextTransitionInfoFLAG = (short) (1 << (currentBit - 1));

        if (++currentBit > 8) {
            currentBit = 1;
            currentByte++;
        }
        lastTransitionInfoOffset = currentByte;
        lastTransitionInfoFLAG = (short) (1 << (currentBit - 1));

        if (++currentBit > 8) {
            currentBit = 1;
            currentByte++;
        }
        isFinalTransitionOffset = currentByte;
        isFinalTransitionFLAG = (short) (1 << (currentBit - 1));

        if (++currentBit > 8) {
            currentBit = 1;
            currentByte++;
        }
        pointsToSentinelOffset = currentByte;
        pointsToSentinelFLAG = (short) (1 << (currentBit - 1));

        // here we finished to set all offsets for flags and char
        final IntArrayList states = source.getStates();
        int maxIndex = 0;
        // Reading states.get(0) assumes at least one state.
        int max = states.get(0);
        for (int i = 1; i < states.size(); i++) {
            if (states.get(i) >max) {
                max = states.get(i);
            }
        }

        maxIndex = max + 1; // to make the allocation to properly work

        // for quick access
        int[] adressInTransitionArray = new int[maxIndex];
        boolean[] sequentialState = new boolean[maxIndex];

        Arrays.fill(adressInTransitionArray, 0);
        Arrays.fill(sequentialState, false);

        // in and out degree of all states
        InOutDegree[] inOut = FSAAuxilliaryFunctions.inOutDegree(source);

        // here compute which states are sequential and which are not
        int numberSequentialStates = 0;
        for (int i = 0; i < states.size(); i++) {
            int nextState = states.get(i);
            // Sequential here needs in-degree and out-degree 1 for the state, plus a target that
            // is not the state itself and has in-degree 1. E.g. if state 3's only transition goes
            // to 4, state 3 qualifies only if no other transition enters 4.
            if ((inOut[nextState].getInDegree() == 1) &&
                (inOut[nextState].getOutDegree() == 1)) {
                int target = source.getTransitions(nextState).getTarget(0);
                if ((target != nextState) &&
                    (inOut[target].getInDegree() == 1)) {
                    sequentialState[nextState] = true;
                    numberSequentialStates++;
                }
            }
        }

        int howManyBytesForTransitions = computNumberOfBytesForTransitionArray(
                numTransitions, currentByte + 1, numberSequentialStates);

        int howmanyBitsforTransitionIndex = Memory.howManyBits(
                howManyBytesForTransitions);
        jumpTransitionNumBytes = howmanyBitsforTransitionIndex / 8;
        if ((howmanyBitsforTransitionIndex % 8) != 0) {
            jumpTransitionNumBytes++;
        }
        currentByte++;
        transitionSize = currentByte + jumpTransitionNumBytes;
        jumpTransitionOffset = currentByte;
        // Here we fetched all information on how to build :)
        byte[] tempTransitions = new byte[howManyBytesForTransitions + 1];
        Arrays.fill(tempTransitions,(byte) 0);
        //Now we store information about which nodes have been stored
        boolean[] visited = new boolean[maxIndex];
        Arrays.fill(visited, false);

        // Marks states already pushed or picked for deferral, so each is pushed at most once.
        boolean [] inForProcessing = new boolean[maxIndex];
        Arrays.fill(inForProcessing, false);

        IntArrayList statesToBeProcessed = new IntArrayList(numStates / 2);

        statesToBeProcessed.add(source.getInitialState());

        currentByte = 0;
        int countT = 0;

        while (!statesToBeProcessed.empty()) {
            int nextState = statesToBeProcessed.removeLast();
            // Processing this node

            visited[nextState] = true;
            adressInTransitionArray[nextState] = currentByte;

            if (sequentialState[nextState]) {
                // remember that we inserted only one transition
                TransitionArrayList newTransitions = source.getTransitions(
                        nextState);
                int targetState = newTransitions.getTarget(0);
                boolean isFinal = source.isFinalState(targetState);
                boolean isNext = true;
                boolean pointsToSentinel = false;
                // The target has in-degree 1, so only this state can push it; visited alone tells
                // whether it is placed, in which case a full jump record is written.
                if (inOut[targetState].getOutDegree() == 0) {
                    isNext = false;
                    pointsToSentinel = true;
                } else if (visited[targetState]) {
                    isNext = false;
                } else {
                    // Pushed last with nothing else pushed in this branch, so it is popped next
                    // and its records start right after this short record.
                    statesToBeProcessed.add(targetState);
                    inForProcessing[targetState] = true;
                }

                int charIndex = cEncoding.getInt(newTransitions.getSymbol(0));
                currentByte += insertTransition(tempTransitions,
                                               currentByte, charIndex, true,
                                               isNext, isFinal, pointsToSentinel,targetState);
                countT++;

            } else {
                TransitionArrayList newTransitions = source.getTransitions(
                        nextState);
                boolean foundOneNotVisited = false;
                int whichIsNotVisited = 0;
                for (int j = 0; j < newTransitions.size(); j++) {

                    int targetState = newTransitions.getTarget(j);
                    boolean pointsToSentinel = (inOut[targetState].
                                                getOutDegree() == 0);
                    // New means neither placed nor marked for processing.
                    if ((visited[targetState] == false) && (!inForProcessing[targetState])) {
                        // The first new non-sentinel target is deferred and marked at once, so a
                        // second transition to it in this state falls through to a jump record.
                        if ((!foundOneNotVisited) && (!pointsToSentinel)) {
                            foundOneNotVisited = true;
                            whichIsNotVisited = j;
                            // inserted after the others, as the last transition
                            inForProcessing[targetState] = true;
                            continue;
                        } else if (!pointsToSentinel) {
                            // Other new targets go below the deferred one on the stack, so they
                            // are placed after it and after what it pushes.
                            statesToBeProcessed.add(targetState);
                            inForProcessing[targetState] = true;
                        }
                    }
                    // Insert this transition

                    char label = newTransitions.getSymbol(j);
                    boolean isFinal = source.isFinalState(targetState);
                    // The last bit goes only on the final index and only if nothing was deferred.
                    if ((j == newTransitions.size() - 1) &&
                           (!foundOneNotVisited)) {
                      // it's the last one
                      int charIndex = cEncoding.getInt(label);
                      currentByte += insertTransition(tempTransitions,
                                                      currentByte, charIndex,
                                                      true, false, isFinal,
                                                      pointsToSentinel,targetState);
                    } else {
                    int charIndex = cEncoding.getInt(label);
                    currentByte += insertTransition(tempTransitions,
                                                        currentByte, charIndex,
                                                        false, false, isFinal,
                                                       pointsToSentinel,targetState);
                    }
                    countT++;

                }
                // The deferred target was marked in the loop and pushed by no one, so it is pushed
                // here without a check; on top of the stack, it is placed right after this record,
                // as its next bit requires.
                if (foundOneNotVisited) {
                    int targetState = newTransitions.getTarget(whichIsNotVisited);
                    boolean isFinal = source.isFinalState(targetState);
                    countT++;
                    int charIndex = cEncoding.getInt(newTransitions.getSymbol(whichIsNotVisited));
                    currentByte += insertTransition(tempTransitions, currentByte,
                        charIndex, true, true, isFinal, false,0);
                    statesToBeProcessed.add(targetState);
                }

            }
        }
        // everything has been processed: just copy things into the transition
        // chain
        transitions = new byte[currentByte];
        System.arraycopy(tempTransitions, 0, transitions, 0, transitions.length);

        // replace the state numbers in the jump fields by their byte addresses
        currentByte = 0;
        int[] how_many_pointers_local = new int[4];
        how_many_pointers_local[0] = 0;
        how_many_pointers_local[1] = 0;
        how_many_pointers_local[2] = 0;
        how_many_pointers_local[3] = 0;
        int how_many_next = 0;
        // Same walk as in initializeFromX: short records are skipped, and full ones get their
        // stored state number replaced by that state's byte offset.
        while (currentByte < transitions.length) {
            boolean isNext = ((transitions[currentByte + nextTransitionInfoOffset] &
                                   nextTransitionInfoFLAG) != 0);
            boolean pointsToSentinel = ((transitions[currentByte +
                                        pointsToSentinelOffset] &
                                        pointsToSentinelFLAG) != 0);
            if (isNext || pointsToSentinel) {
                currentByte += jumpTransitionOffset;
                how_many_next++;
            } else {
                int address = Memory.convertByteArrayToInt(transitions,
                    currentByte +
                    jumpTransitionOffset, jumpTransitionNumBytes);
                if (Math.abs(adressInTransitionArray[address] - currentByte) <
                    256) {
                    how_many_pointers_local[0] += 1;
                } else if (Math.abs( adressInTransitionArray[address] -
                                    currentByte) < 256 * 256) {
                    how_many_pointers_local[1] += 1;
                } else if (Math.abs( adressInTransitionArray[address] -
                                    currentByte) < 256 * 256 * 256) {
                    how_many_pointers_local[2] += 1;
                } else {
                    how_many_pointers_local[3] += 1;
                }

                Memory.convertIntToByteArray(adressInTransitionArray[address], transitions,
                                             currentByte + jumpTransitionOffset,
                                             jumpTransitionNumBytes);
                currentByte += transitionSize;

            }
        }

        adressInTransitionArray = null;
        sequentialState = null;
        tempTransitions = null;
        visited = null;
        statesToBeProcessed = null;

       // Built last, from the finished array.
       constructTransTableForInitialState();
    }

   /**
    * Two-pass builder without a queued-state table: the same state may be pushed several times,
    * and only its first pop places it. The sequential test matches initializeFromX. Repeated
    * pushes keep the next bit right, because the target that bit needs is pushed last and, being
    * unplaced, is placed at the very next pop.
    */
   public void initializeFromOld(LetterFSAInterface source) {
        int currentByte = 0;
        int currentBit = 0;
        numStates = source.getNumberOfStates();
        numTransitions = source.getNumberOfTransitions();

        CharacterArrayList alphabetList = source.getAlphabet();
        int alphabetSize = alphabetList.size();
        alphabet = new char[alphabetSize];
        for (int i = 0; i < alphabetSize; i++) {
            alphabet[i] = alphabetList.get(i);
        }

        cEncoding = StaticCharToIntMap.createInstance(alphabet);

        // Same layout as in the other builders.
        int howManyBits = Memory.howManyBits(alphabetSize);

        if (howManyBits > 8) {
            labelBytes = 2;
            labelFLAG = ~(0xFFFFffff << (howManyBits - 8));
            currentBit = howManyBits - 8;
            currentByte = 1;
        } else {
            labelBytes = 1;
            labelFLAG = ~(0xFFFFffff << (howManyBits));
            currentBit = howManyBits;
            currentByte = 0;
        }

        if (++currentBit > 8) {
            currentBit = 1;
            currentByte++;
        }
        nextTransitionInfoOffset = currentByte;
        nextTransitionInfoFLAG = (short) (1 << (currentBit - 1));

        if (++currentBit > 8) {
            currentBit = 1;
            currentByte++;
        }
        lastTransitionInfoOffset = currentByte;
        lastTransitionInfoFLAG = (short) (1 << (currentBit - 1));

        if (++currentBit > 8) {
            currentBit = 1;
            currentByte++;
        }
        isFinalTransitionOffset = currentByte;
        isFinalTransitionFLAG = (short) (1 << (currentBit - 1));

        if (++currentBit > 8) {
            currentBit = 1;
            currentByte++;
        }
        pointsToSentinelOffset = currentByte;
        pointsToSentinelFLAG = (short) (1 << (currentBit - 1));

        // here we finished to set all offsets for flags and char
        final IntArrayList states = source.getStates();
        int maxIndex = 0;
        int max = states.get(0);
        for (int i = 1; i < states.size(); i++) {
            if (states.get(i) >max) {
                max = states.get(i);
            }
        }

        maxIndex = max + 1; // to make the allocation to properly work

        // for quick access
        int[] adressInTransitionArray = new int[maxIndex];
        boolean[] sequentialState = new boolean[maxIndex];

        Arrays.fill(adressInTransitionArray, 0);
        Arrays.fill(sequentialState, false);

        // in and out degree of all states
        InOutDegree[] inOut = FSAAuxilliaryFunctions.inOutDegree(source);

        // here compute which states are sequential and which are not
        int numberSequentialStates = 0;
        // Same sequential test as initializeFromX, without the in-degree check on the target.
        for (int i = 0; i < states.size(); i++) {
            int nextState = states.get(i);
            if ((inOut[nextState].getInDegree() == 1) &&
                (inOut[nextState].getOutDegree() == 1) &&
                (
                 source.getTransitions(nextState).getTarget(0) != nextState
            )) {
                sequentialState[nextState] = true;
                numberSequentialStates++;
            }
        }

        int howManyBytesForTransitions = computNumberOfBytesForTransitionArray(
                numTransitions, currentByte + 1, numberSequentialStates);

        int howmanyBitsforTransitionIndex = Memory.howManyBits(
                howManyBytesForTransitions);
        jumpTransitionNumBytes = howmanyBitsforTransitionIndex / 8;
        if ((howmanyBitsforTransitionIndex % 8) != 0) {
            jumpTransitionNumBytes++;
        }
        currentByte++;
        transitionSize = currentByte + jumpTransitionNumBytes;
        jumpTransitionOffset = currentByte;
        // Here we fetched all information on how to build :)
        byte[] tempTransitions = new byte[howManyBytesForTransitions + 1];
        Arrays.fill(tempTransitions,(byte) 0);
        //Now we store information about which nodes have been stored
        boolean[] visited = new boolean[maxIndex];
        // There are no queued-state marks here; visited alone decides what is new.
        Arrays.fill(visited, false);

        IntArrayList statesToBeProcessed = new IntArrayList(numStates / 2);

        statesToBeProcessed.add(source.getInitialState());

        currentByte = 0;
        while (!statesToBeProcessed.empty()) {
            int nextState = statesToBeProcessed.removeLast();
            // Processing this node; a state pushed by several states is placed only at its first pop
            if (visited[nextState]) {
                continue;
            }
            visited[nextState] = true;
            adressInTransitionArray[nextState] = currentByte;

            if (sequentialState[nextState]) {
                // remember that we inserted only one transition
                TransitionArrayList newTransitions = source.getTransitions(
                        nextState);
                int targetState = newTransitions.getTarget(0);
                boolean isFinal = source.isFinalState(targetState);
                boolean isNext = true;
                boolean pointsToSentinel = false;
                // A target that is only queued, not yet placed, counts as new and is pushed again;
                // the new copy on top is placed next and the older copy is skipped when popped.
                if (inOut[targetState].getOutDegree() == 0) {
                    isNext = false;
                    pointsToSentinel = true;
                } else if (visited[targetState]) {
                    isNext = false;
                } else {
                    statesToBeProcessed.add(targetState);
                }

                int charIndex = cEncoding.getInt(newTransitions.getSymbol(0));
                int consumedBytes = insertTransition(tempTransitions, currentByte,
                    charIndex, true, isNext, isFinal, pointsToSentinel,targetState);
                currentByte += consumedBytes;

            } else {
                TransitionArrayList newTransitions = source.getTransitions(
                        nextState);
                boolean foundOneNotVisited = false;
                int whichIsNotVisited = 0;
                for (int j = 0; j < newTransitions.size(); j++) {

                    int targetState = newTransitions.getTarget(j);
                    boolean pointsToSentinel = (inOut[targetState].
                                                getOutDegree() == 0);
                    // Any unplaced target is new here, queued or not, so a state may be pushed by
                    // several transitions.
                    if (visited[targetState] == false) {
                        if ((!foundOneNotVisited) && (!pointsToSentinel)) {
                            foundOneNotVisited = true;
                            whichIsNotVisited = j;
                            // inserted after the others, as the last transition
                            continue;
                        } else if (!pointsToSentinel) {
                            statesToBeProcessed.add(targetState);
                        }
                    }
                    // Insert this transition

                    char label = newTransitions.getSymbol(j);
                    boolean isFinal = source.isFinalState(targetState);
                    int consumedBytes;
                    if ((j == newTransitions.size() - 1) && (!foundOneNotVisited)) {
                        // it's the last one
                        int charIndex = cEncoding.getInt(label);
                        consumedBytes = insertTransition(tempTransitions,
                                                        currentByte, charIndex,
                                                        true, false, isFinal,
                                                        pointsToSentinel,targetState);
                    } else {
                        int charIndex = cEncoding.getInt(label);
                        consumedBytes = insertTransition(tempTransitions,
                                                        currentByte, charIndex,
                                                        false, false, isFinal,
                                                        pointsToSentinel,targetState);
                    }
                    currentByte += consumedBytes;

                }
                if (foundOneNotVisited) {
                    int targetState = newTransitions.getTarget(whichIsNotVisited);
                    boolean isFinal = source.isFinalState(targetState);
                    // need to find the label
                    int charIndex = cEncoding.getInt(newTransitions.getSymbol(whichIsNotVisited));
                    int consumedBytes = insertTransition(tempTransitions, currentByte,
                        charIndex, true, true, isFinal, false,0);
                    currentByte += consumedBytes;
                    // Pushed last, so it is popped next and placed right after the deferred
                    // record, even if an older copy is still on the stack.
                    statesToBeProcessed.add(targetState);
                }

            }
        }
        // everything has been processed: just copy things into the transition
        // chain
        transitions = new byte[currentByte];
        System.arraycopy(tempTransitions, 0, transitions, 0, transitions.length);

        // replace the state numbers in the jump fields by their byte addresses
        currentByte = 0;
        int[] how_many_pointers_local = new int[4];
        how_many_pointers_local[0] = 0;
        how_many_pointers_local[1] = 0;
        how_many_pointers_local[2] = 0;
        how_many_pointers_local[3] = 0;
        int how_many_next = 0;
        while (currentByte < transitions.length) {
            boolean isNext = ((transitions[currentByte + nextTransitionInfoOffset] &
                                   nextTransitionInfoFLAG) != 0);
            boolean pointsToSentinel = ((transitions[currentByte +
                                        pointsToSentinelOffset] &
                                        pointsToSentinelFLAG) != 0);
            if (isNext || pointsToSentinel) {
                currentByte += jumpTransitionOffset;
                how_many_next++;
            } else {
                int address = Memory.convertByteArrayToInt(transitions,
                    currentByte +
                    jumpTransitionOffset, jumpTransitionNumBytes);
                if (Math.abs(adressInTransitionArray[address] - currentByte) <
                    256) {
                    how_many_pointers_local[0] += 1;
                } else if (Math.abs( adressInTransitionArray[address] -
                                    currentByte) < 256 * 256) {
                    how_many_pointers_local[1] += 1;
                } else if (Math.abs( adressInTransitionArray[address] -
                                    currentByte) < 256 * 256 * 256) {
                    how_many_pointers_local[2] += 1;
                } else {
                    how_many_pointers_local[3] += 1;
                }

                Memory.convertIntToByteArray(adressInTransitionArray[address], transitions,
                                             currentByte + jumpTransitionOffset,
                                             jumpTransitionNumBytes);
                currentByte += transitionSize;

            }
        }

        adressInTransitionArray = null;
        sequentialState = null;
        tempTransitions = null;
        visited = null;
        statesToBeProcessed = null;

        constructTransTableForInitialState();
    }

    /**
     * Prints every word accepted from state, each prefixed by currentEntry, as "ENTRY: " and the
     * word. A word is printed when its last transition's target is final, and the recursion enters
     * every non-null target. It therefore ends only if no cycle is reachable, and its depth equals
     * the longest word.
     */
    public void printAtState(String currentEntry, DictionaryLetterFSA.State state) {
        for (DictionaryLetterFSA.Transition nextTransition = state.getFirstTransition();
                   nextTransition != null;
                   nextTransition = state.getNextTransition(
                        nextTransition)) {
            String nextLabel = (new Character(nextTransition.getLabel()).toString());

            if (nextTransition.pointsToFinalState()) {
                System.out.println("ENTRY: " + currentEntry + nextLabel);
            }
            // Null when the target has no outgoing transitions, so there is nothing to descend
            // into.
            DictionaryLetterFSA.State nextState = nextTransition.getTargetState();
            // it might be the final state
            if (nextState != null) {

            printAtState(currentEntry + nextLabel, nextState);
        }
    }

    }

    /**
     * Writes one record at position and returns its length: jumpTransitionOffset when next or
     * pointsToSentinel is set, otherwise transitionSize with targetAddress in the jump field. The
     * builders pass a state number as targetAddress, and the second pass replaces it with a byte
     * offset. E.g. with jumpTransitionOffset 2 and 3 jump bytes, a sentinel record takes 2 bytes
     * and a full one 5.
     */
    private int insertTransition(byte[] trans, int position, int label,
                                 boolean last, boolean next, boolean isFinal,
                                 boolean pointsToSentinel, int targetAddress) {

        // The label is written first because these assignments overwrite whole bytes that the
        // flags may share; masking by labelFLAG keeps the label out of the flag bits.
        if (labelBytes == 1) {
            trans[position] = (byte) (label & labelFLAG);
        } else {
            trans[position] = (byte) (label & 0xFF);
            trans[position + 1] = (byte) (((label >>> 8)) & (labelFLAG));
        }

        // Each flag is set or cleared explicitly, so the record comes out right whatever bits the
        // buffer held before.
        if (last) {
            trans[position + lastTransitionInfoOffset] = (byte) (trans[position +
                    lastTransitionInfoOffset] |
                    lastTransitionInfoFLAG & 0xFF);
        } else {
            trans[position + lastTransitionInfoOffset] = (byte) (trans[position +
                    lastTransitionInfoOffset] &
                    (~(lastTransitionInfoFLAG)));
        }

        if (next == true) {
            trans[position + nextTransitionInfoOffset] = (byte) (trans[position +
                    nextTransitionInfoOffset] |
                    nextTransitionInfoFLAG);
        } else {
            trans[position + nextTransitionInfoOffset] = (byte) (trans[position +
                    nextTransitionInfoOffset] &
                    (~(nextTransitionInfoFLAG)));
        }

        // Now setting isFinal information

        if (isFinal == true) {
            trans[position + isFinalTransitionOffset] = (byte) (trans[position +
                    isFinalTransitionOffset] |
                    isFinalTransitionFLAG);
        } else {
            trans[position + isFinalTransitionOffset] = (byte) (trans[position +
                    isFinalTransitionOffset] &
                    (~(isFinalTransitionFLAG)));
        }

        // NOW points to sentinel
        if (pointsToSentinel == true) {
            trans[position + pointsToSentinelOffset] = (byte) (trans[position +
                    pointsToSentinelOffset] |
                    pointsToSentinelFLAG);
        } else {
            trans[position + pointsToSentinelOffset] = (byte) (trans[position +
                    pointsToSentinelOffset] &
                    (~(pointsToSentinelFLAG)));
        }

        // Only full records have a jump field; the bytes after a short record belong to the next
        // record.
        if ((next == false) && (pointsToSentinel == false)) {
            Memory.convertIntToByteArray(targetAddress, trans, position +
                                         jumpTransitionOffset,
                                         jumpTransitionNumBytes);
        }

        if ((next == false) && (pointsToSentinel == false)) {
            return (transitionSize);
        } else {
            return (jumpTransitionOffset);
        }

    }

    /**
     * Writes a text dump of the layout, then one line per record, walking records as the second
     * build pass does. Each line holds offset, label index, then last, next, sentinel and final as
     * 0 or 1, and for full records the jump value. Any exception while writing is rethrown as
     * FiniteStateProcessingException naming the file.
     */
    public void printTransToText(String Filename) throws FiniteStateProcessingException {
        int start = 0;
        int max = transitions.length;

        StringBuffer Result = new StringBuffer();
        Result.append(getNumberOfStates() + " states\n");
        Result.append(getNumberOfTransitions() + " trans\n");

        Result.append(transitions.length);
        Result.append(" bytes needed for storing transitions\n");

        // The label bit count is not stored, so it is recomputed from the alphabet size.
        Result.append(Memory.howManyBits(alphabet.length));
        Result.append(" bits needed for representing labels\n");


        Result.append(labelBytes);
        Result.append(" bytes needed for representing labels\n");

        while (start < max) {
            boolean next = (transitions[start + nextTransitionInfoOffset] &
                                nextTransitionInfoFLAG) != 0;
            boolean pointsToS = (transitions[start + pointsToSentinelOffset] &
                    pointsToSentinelFLAG) != 0;
                int label;
            if (labelBytes == 1) {
                label = (transitions[start] &
                                           labelFLAG);
            } else {
                label = (transitions[start] & 0xFF) |
                        (transitions[start + 1] & labelFLAG) << 8;
            }
            int lastE = ((transitions[start + lastTransitionInfoOffset] &
                          lastTransitionInfoFLAG) != 0) ? 1 : 0;

            int nextE = ((transitions[start + nextTransitionInfoOffset] &
                          nextTransitionInfoFLAG) != 0) ? 1 : 0;
            int finalE = ((transitions[start + isFinalTransitionOffset] &
                           isFinalTransitionFLAG) != 0) ? 1 : 0;
            int pointToSE = ((transitions[start + pointsToSentinelOffset] &
                              pointsToSentinelFLAG) != 0) ? 1 : 0;

            // Short records have no jump field, so the line ends after the flags and the walk
            // moves on by jumpTransitionOffset.
            if ((next == true) || (pointsToS == true)) {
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
                Result.append(Memory.convertByteArrayToInt(transitions,
                                                           start +
                                                           jumpTransitionOffset,
                        jumpTransitionNumBytes));
                Result.append("\n");

                start += transitionSize;
            }
        }
        try {
        Files.StringBufferToFile(Filename, Result, "UTF-8");
        } catch (Exception e) {
        throw(new FiniteStateProcessingException("Could not write to file: " + Filename));
        }
    }

    /**
     * Returns the first-pass buffer size: T records of C bytes plus jump fields for T − E of them,
     * each taken as about log2(X) bits, summed and converted to bytes. X starts at T·C and grows
     * by T until it is no longer below that total; T more bytes are added as margin. E.g. T = 100,
     * C = 2, E = 0 stops at the first X in 300, 400, … not below 200 + round((100·log2(X) + 1) /
     * 8).
     */
    private int computNumberOfBytesForTransitionArray(int numTrans, int minSizeForTrans,
        int numTransWithNext) {

        // increase X until it covers the transitions plus the bytes
        // needed for the jump addresses of the non-sequential ones

        long T = numTrans;
        long C = minSizeForTrans;
        long X = T * C;
        long E = numTransWithNext;
        long currentVal = 0;

        do {
            X += T; // minimal increment
            currentVal = T * C + Math.round((((T - E) * Arithmetic.log2(X) + 1)) / 8);

        } while (X < currentVal);
        return ( (int) (X + T));


    }


    // for debugging
    private void internalPrint() {
        // Prints counts and layout fields to standard output, one per line.
        System.out.println("numTransitions: " + numTransitions);
        System.out.println("alphabetSize " + alphabet.length);
        System.out.println("numStates " + numStates);
        System.out.println("transitionSize " + transitionSize);
        System.out.println("nextTransitionInfoOffset " +
                           nextTransitionInfoOffset);
        System.out.println("nextTransitionInfoFLAG " + nextTransitionInfoFLAG);
        System.out.println("lastTransitionInfoOffset " +
                           lastTransitionInfoOffset);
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


    // Serialization methods
    @Override
    public boolean saveToFile(String fileName) {
        // The headroom beyond transitions covers the header, 13 ints and 4 shorts or 60 bytes,
        // plus 2 bytes per alphabet character, so up to 66006 characters fit in 128·1024 + 1000
        // bytes.
        ByteBuffer b = ByteBuffer.allocate(transitions.length + 128 * 1024 + 1000);
        writeToByteBuffer(b);
        // The whole backing array is written, padding included; readFromByteBuffer stops after the
        // transitions it is told to read, so the trailing bytes are ignored on load.
        byte[] fill = b.array();
        File file = new File(fileName);
        try {
            FileOutputStream out = new FileOutputStream(file);
            DataOutputStream s = new DataOutputStream(out);
            s.write(fill, 0, fill.length);
            s.flush();
            s.close();
            out.close();

        } catch (IOException e) {
            // Returns false on an IOException from opening, writing or closing the file.
            return false;
        }

        fill = null;

        return true;
    }



    /**
     * Reads the entire file into memory and parses it with readFromByteBuffer; if the file cannot
     * be read it prints a message and returns false. Bytes after the encoded data, such as
     * saveToFile's padding, stay unread.
     */
    @Override
    public boolean readFromFile(String fileName) {
        File file = new File(fileName);
        int maxLen = (int) file.length();

        byte randomAccess[] = new byte[maxLen];

        try {
             FileInputStream out = new FileInputStream(file);
             DataInputStream s = new DataInputStream(out);
             s.readFully(randomAccess, 0, maxLen);
             s.close();
             out.close();

        } catch (IOException e) {

            System.out.println("Exception while reading File: " + fileName);
            return false;
        }

        // ByteBuffer.allocate gives big-endian order, the same as writeToByteBuffer's buffer and
        // DataOutputStream, so files from either writer parse here.
        ByteBuffer b = ByteBuffer.allocate(maxLen);
        b.put(randomAccess);
        b.rewind();

        readFromByteBuffer(b);

        randomAccess = null;

        return true;
    }

    /**
     * Writes counts, layout fields, alphabet and transitions in a fixed order that both read
     * methods consume field by field; adding or reordering a field means changing all four
     * serializers together. ByteBuffer throws BufferOverflowException if too little space remains;
     * otherwise the method returns true.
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

        // The length prefix lets the reader allocate the array exactly.
        b.putInt(transitions.length);
        b.put(transitions);

        return true;

    }

    /**
     * Same fields, widths and order as writeToByteBuffer, written big-endian by DataOutputStream,
     * so either reader accepts the output.
     */
    @Override
    public boolean writeToDataOutputStream(DataOutputStream d)
                    throws IOException {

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

    /**
     * Reads the fields in writing order and takes the layout from the stream rather than
     * recomputing it. A stream that ends early raises EOFException, an IOException, from
     * DataInputStream.
     */
    @Override
    public boolean readFromDataInputStream(DataInputStream d)
                    throws IOException {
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

        // read alphabet
        int size = d.readInt();
        alphabet = new char[size];
        for (int i = 0; i < size; i++) {
            alphabet[i] = d.readChar();
        }

        // cEncoding is not stored, so it is rebuilt from the loaded alphabet.
        cEncoding = StaticCharToIntMap.createInstance(alphabet);

        //read transitions
        size = d.readInt();
        transitions = new byte[size];
        d.readFully(transitions, 0, size);

       // Needs transitions loaded first.
       constructTransTableForInitialState();
       return true;
    }

    /**
     * Mirrors readFromDataInputStream on a ByteBuffer, reading from its current position; a buffer
     * that ends early makes ByteBuffer throw BufferUnderflowException.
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

        // read alphabet
        int size = b.getInt();
        alphabet = new char[size];
        for (int i = 0; i < size; i++) {
            alphabet[i] = b.getChar();
        }

        cEncoding = StaticCharToIntMap.createInstance(alphabet);

        //read transitions
        size = b.getInt();
        transitions = new byte[size];
        b.get(transitions);

       constructTransTableForInitialState();
       return true;

    }

}
