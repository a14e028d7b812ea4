/*
 * Packs a letter automaton into one byte array and walks it in place, with no per-state objects.
 * Each placed state becomes a contiguous run of transition records. A record holds a label index,
 * four flag bits (next, last, final, sentinel) and, unless the next or sentinel flag is set, a
 * fixed-width address of the target state's run. A builder lays states out by depth-first
 * traversal so that one target per state can follow its source run directly and need no address. A
 * second pass then rewrites the state numbers stored during traversal as byte offsets. The inner
 * State and Transition classes are bare offsets that decode bits through the shared layout fields,
 * and the layout can be written to and read back from a buffer or data stream in one fixed field
 * order.
 */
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

/**
 * Every accessor decodes through layout fields set by one of the initializeFrom methods or the
 * read methods, so one of them must run before the automaton is walked; until then alphabet and
 * transitions are null.
 */
public class DictionaryLetterFSAImpl_1x extends DictionaryLetterFSA {

	/**
	 * Counts copied from the source automaton or read back from storage; they describe that
	 * automaton, not the number of packed records.
	 */
	private int numTransitions;
	private int numStates;
	/**
	 * Maps a stored label index back to its character; position i holds the character that charEnc
	 * maps to i.
	 */
	private char[] alphabet;
	
	/**
	 * Packed records, one state's run after another; the initial state is placed first, so its run
	 * starts at offset 0.
	 */
	protected byte[] transitions;

	/**
	 * Byte length of a full record: the label and flag bytes plus jumpTransitionNumBytes address
	 * bytes.
	 */
	private int transitionSize;
	
	/**
	 * Each flag is a byte offset within a record plus a one-bit mask; this one is set when the
	 * target's run begins right after this record, which then carries no address.
	 */
	private int nextTransitionInfoOffset;
	private short nextTransitionInfoFLAG;
	
	/**
	 * Set on the final record of a state's run; getNextTransition returns null after it.
	 */
	private int lastTransitionInfoOffset;
	private short lastTransitionInfoFLAG;
	
	/**
	 * Set when the target is an accepting state, so acceptance is read from the incoming
	 * transition rather than stored per state.
	 */
	private int isFinalTransitionOffset;
	private short isFinalTransitionFLAG;

	/**
	 * Set when the target has no outgoing transitions; such targets are never placed, and the
	 * record carries no address.
	 */
	private int pointsToSentinelOffset;
	private short pointsToSentinelFLAG;

	/**
	 * Either 1 or 2; with 2, the first byte holds the label's low eight bits in full and labelFLAG
	 * selects the remaining bits in the second byte.
	 */
	private int labelBytes;
	/**
	 * Mask of the label bits within the last label byte, for example 0x1F for five bits; the flag
	 * bits are allocated just above it.
	 */
	private int labelFLAG;
	/**
	 * Byte where the address starts, which is also the whole length of a short record (next or
	 * sentinel), because the address is a record's tail.
	 */
	private int jumpTransitionOffset;
	/**
	 * Address width in bytes: the bits Memory.howManyBits reports for the estimated array size,
	 * divided by eight and rounded up.
	 */
	private int jumpTransitionNumBytes;
	/**
	 * Character to label index, used while building; the readers rebuild it from alphabet because
	 * it is not stored.
	 */
	private HashMap<Character, Integer> charEnc;

	/**
	 * Label-to-record cache for the initial state, so a lookup there needs no linear scan of its
	 * run.
	 */
	private HashMap<Character, DictionaryLetterFSA.Transition> targetTransForInitState;

	/**
	 * A record handle holding only the offset of the record's first byte; decoding reads the
	 * enclosing object's transitions and layout fields at call time.
	 */
	private final class Transition implements DictionaryLetterFSA.Transition {

		private int offset;
		
		public Transition(int offset) {
			this.offset = offset;
		}
		
		/**
		 * With nine label bits, a first byte 0x2C and a masked second byte 0x01 combine as 0x2C |
		 * (0x01 << 8) = 300, which indexes alphabet.
		 */
		public char getLabel() {
			if(labelBytes == 1) {
				return alphabet[ transitions[offset] & labelFLAG ];
			} else {
				return alphabet[ (transitions[offset] & 0x000000ff) | ((transitions[offset+1] & labelFLAG) << 8) ];
			}
		}

		/**
		 * printAtState treats a set flag as the end of an entry.
		 */
		public boolean pointsToFinalState() {
			if((transitions[offset+isFinalTransitionOffset] & isFinalTransitionFLAG) != 0) return true;
			else return false;
		}
		
		protected boolean pointsToSentinel() {
			if((transitions[offset+pointsToSentinelOffset] & pointsToSentinelFLAG) != 0) return true;
			else return false;
		}
		
		/**
		 * True when the target run follows directly, in which case the record ends at
		 * jumpTransitionOffset.
		 */
		protected boolean next() {
			if((transitions[offset+nextTransitionInfoOffset] & nextTransitionInfoFLAG) != 0) return true;
			else return false;
		}
		
		/**
		 * A sentinel target has no run, so null is returned; a next record's target run begins
		 * right after its short record; otherwise the address bytes hold the target run's offset,
		 * valid only once the builder's second pass has replaced the state number written during
		 * traversal.
		 */
		public DictionaryLetterFSA.State getTargetState() {
			if((transitions[offset+pointsToSentinelOffset] & pointsToSentinelFLAG) != 0) return null;
			else if((transitions[offset+nextTransitionInfoOffset] & nextTransitionInfoFLAG) != 0) {
				return new State(offset + jumpTransitionOffset);
			} else return new State(Memory.convertByteArrayToInt(transitions,offset+jumpTransitionOffset,jumpTransitionNumBytes));
		}
		
		protected boolean isLast() { 
			if((transitions[offset+lastTransitionInfoOffset] & lastTransitionInfoFLAG) != 0 ) return true;
			else return false;
		}
		
	}
	
	/**
	 * A state handle is the byte offset where its run begins; equality and hashing use only that
	 * offset.
	 */
	private final class State implements DictionaryLetterFSA.State {

		private int offset;
		
		public State(int offset) {
			this.offset = offset;
		}
		
		public DictionaryLetterFSA.Transition getFirstTransition() {
			return new Transition(offset);
		}

		/**
		 * Steps past the given record by its length: a record with the next or sentinel flag takes
		 * jumpTransitionOffset bytes, any other transitionSize. For example, with 2 and 4, a full
		 * record at 10 leads to 14 and a sentinel record at 14 leads to 16. The argument must be a
		 * handle made by this class.
		 */
		public DictionaryLetterFSA.Transition getNextTransition(DictionaryLetterFSA.Transition transition) {
			Transition myTransition = (Transition)transition;
			if(myTransition.isLast()) return null;
			else { 
				if((myTransition.next() || myTransition.pointsToSentinel())) {
					return new Transition(myTransition.offset + jumpTransitionOffset);
				} else return new Transition(myTransition.offset + transitionSize);
			}
		}

		/**
		 * At the initial state the cached map answers directly; elsewhere the run is scanned in
		 * order and the first record with the label is returned, or null when none matches.
		 */
		public DictionaryLetterFSA.Transition getTransitionLabelledWith(char label) {
			if(this.equals(getInitialState()))
				return targetTransForInitState.get(label);
			for(DictionaryLetterFSA.Transition currentTransition=this.getFirstTransition(); currentTransition!=null; currentTransition=this.getNextTransition(currentTransition))
				if(currentTransition.getLabel() == label) return currentTransition;
			return null;
		}
		
		@Override
		public int hashCode() {
			return offset;
		}
		
		/**
		 * Offset equality lets a freshly made handle for offset 0 match getInitialState, which
		 * getTransitionLabelledWith relies on.
		 */
		@Override
		public boolean equals(Object o) {
			if(offset == ((State)o).offset) return true;
			else return false;
		}
		
	}

	/**
	 * Every builder places the initial state first, so its run is at offset 0 in every layout they
	 * produce, and the readers rely on the same.
	 */
	private transient DictionaryLetterFSA.State initialState = new State(0);
	
	/**
	 * Must run after transitions and the layout fields are set; each builder and reader calls it
	 * last. If a label repeats in the initial run, the later record wins.
	 */
	private void constructTransTableForInitialState() {
		targetTransForInitState = new HashMap<Character, DictionaryLetterFSA.Transition>();
		DictionaryLetterFSA.State initState = this.getInitialState();
		for(DictionaryLetterFSA.Transition transition=initState.getFirstTransition(); transition!=null; transition=initState.getNextTransition(transition))
			targetTransForInitState.put(transition.getLabel(), transition);
	}

	public int getNumberOfTransitions() {
		return numTransitions;
	}

	public int getNumberOfStates() {
		return numStates;
	}

	/**
	 * Builds a fresh list from alphabet on each call, so changing it does not alter the encoding.
	 */
	public CharacterArrayList getAlphabet() {
		CharacterArrayList result = new CharacterArrayList();
		for(int i=0;i<alphabet.length;i++)
			result.add(alphabet[i]);
		return result;
	}

	public DictionaryLetterFSA.State getInitialState() {
		return initialState;
	}

	/**
	 * Builder that tracks pending states in alreadyInToBeProcessed, so each state is pushed at
	 * most once; a state counts as sequential with one incoming and one outgoing transition that
	 * is not a self-loop.
	 */
	public void initializeFromX(LetterFSAInterface fsa) throws FiniteStateProcessingException {
		
		int currentByte = 0, currentBit = 0;
		
		numStates = fsa.getNumberOfStates();
		numTransitions = fsa.getNumberOfTransitions();

		CharacterArrayList alphabetList = fsa.getAlphabet();
		int alphabetSize = alphabetList.size(); 
		alphabet = new char[alphabetSize];
		charEnc = new HashMap<Character, Integer>();
		for(int i=0; i<alphabetSize; i++) {
			char symbol = alphabetList.get(i);
			charEnc.put(symbol, i);
			alphabet[i] = symbol;
		}
		
		// Label bits fill the low end of the record. With more than eight bits, the first byte is
		// entirely label and only the remainder is masked in byte 1. For example, if howManyBits
		// returns 5, labelFLAG is 0x1F and currentBit is 5.
		int howManyBits = Memory.howManyBits(alphabetSize);
		if(howManyBits>8) {
			labelBytes = 2;
			labelFLAG = ~(0xFFFFFFFF << (howManyBits-8));
			currentBit = howManyBits-8;
			currentByte = 1;
		} else {
			labelBytes = 1;
			labelFLAG = ~(0xFFFFFFFF << howManyBits);
			currentBit = howManyBits;
		}
		
		// Each flag takes the next bit, moving to bit 1 of the next byte after bit 8. With five
		// label bits, next is 0x20, last 0x40 and final 0x80 in byte 0, and sentinel is 0x01 in
		// byte 1, leaving currentByte at 1.
		if(++currentBit > 8) {
			currentBit = 1;currentByte++;
		}
		nextTransitionInfoOffset = currentByte;
		nextTransitionInfoFLAG = (short)(1 << (currentBit-1));
		
		if(++currentBit > 8) {
			currentBit = 1;currentByte++;
		}
		lastTransitionInfoOffset = currentByte;
		lastTransitionInfoFLAG = (short)(1 << (currentBit-1));

		if(++currentBit > 8) {
			currentBit = 1;currentByte++;
		}
		isFinalTransitionOffset = currentByte;
		isFinalTransitionFLAG = (short)(1 << (currentBit-1));
		
		if(++currentBit > 8) {
			currentBit = 1;currentByte++;
		}
		pointsToSentinelOffset = currentByte;
		pointsToSentinelFLAG = (short)(1 << (currentBit-1));
		
		// State numbers are used as array indices, so the arrays are sized by the largest state
		// number plus one; states must hold at least one entry.
		IntArrayList states = fsa.getStates();
		int maxIndex = 0, max = states.get(0);
		for(int i=1; i< states.size();i++) 
			if(states.get(i) > max) max = states.get(i);
		maxIndex = max + 1;
		
		int adressInTransitionArray [] = new int [maxIndex];
		boolean [] sequentialState = new boolean[maxIndex];
		Arrays.fill(adressInTransitionArray, 0);
		Arrays.fill(sequentialState, false);
		
		InOutDegree [] inOut = FSAAuxilliaryFunctions.inOutDegree(fsa);
		int numberSequentialStates = 0, nextState;
		// A sequential state's run is always a single record carrying the last flag, written by
		// the branch in the traversal below.
		for(int i=0;i<states.size(); i++) {
			nextState = states.get(i);
			if(inOut[nextState].getInDegree() == 1 && inOut[nextState].getOutDegree() == 1 
					&& fsa.getTransitions(nextState).getTarget(0) != nextState) {
				sequentialState[nextState] = true;
				numberSequentialStates++;
			}
		}

		// currentByte+1 is the length of a short record; the count of sequential states is passed
		// as the number of records assumed to need no address.
		int howManyBytesForTransitions = computNumberOfBytesForTransitionArray(numTransitions, currentByte+1, numberSequentialStates);
		
		int howmanyBitsforTransitionIndex = Memory.howManyBits(howManyBytesForTransitions);
		jumpTransitionNumBytes = howmanyBitsforTransitionIndex / 8;
		if(howmanyBitsforTransitionIndex % 8 != 0) jumpTransitionNumBytes++;
		
		// currentByte becomes the short-record length, 2 in the five-bit example, and a full
		// record is that plus the address width.
		currentByte++;
		transitionSize = currentByte + jumpTransitionNumBytes; 
		
		jumpTransitionOffset = transitionSize - jumpTransitionNumBytes;
		
		byte [] tempTransitions = new byte[howManyBytesForTransitions+1];
		Arrays.fill(tempTransitions, (byte)0);
		
		// visited marks states whose run has been placed; alreadyInToBeProcessed marks states
		// waiting on the stack.
		boolean [] visited = new boolean[maxIndex];
		Arrays.fill(visited, false);
		boolean [] alreadyInToBeProcessed = new boolean[maxIndex];
		Arrays.fill(alreadyInToBeProcessed, false);
		
		// Used as a stack: removeLast takes the most recent push, so a target pushed last is
		// placed directly after the current run.
		IntArrayList statesToBeProcessed = new IntArrayList(numStates/2);
		statesToBeProcessed.add(fsa.getInitialState());

		currentByte = 0;
		int countT = 0;
		int targetState;
		TransitionArrayList newTransitions;
		char label;
		Integer charI;
		int charIndex;
		boolean pointsToSentinel, isNext, isFinal;
		int consumedBytes;
		// Each pop records the state's run offset at the current write position before writing its
		// records; addresses written into records are still state numbers at this stage.
		while(!statesToBeProcessed.empty()) {
			nextState = statesToBeProcessed.removeLast();
			visited[nextState] = true;
			adressInTransitionArray[nextState] = currentByte;

			// Sentinel targets get a short record; a target already placed or pending keeps a full
			// record; otherwise the target is pushed now, popped next, and becomes this record's
			// direct follower.
			if(sequentialState[nextState]) {
				newTransitions = fsa.getTransitions(nextState);
				targetState = newTransitions.getTarget(0);
				isFinal = fsa.isFinalState(targetState);
				isNext = true;
				pointsToSentinel = false;
				if(inOut[targetState].getOutDegree() == 0) {
					isNext = false;
					pointsToSentinel = true;
				} else if(visited[targetState] || alreadyInToBeProcessed[targetState]) isNext = false;
				else if(!alreadyInToBeProcessed[targetState]) {
					statesToBeProcessed.add(targetState);
					alreadyInToBeProcessed[targetState] = true;
				}
				charI = charEnc.get(newTransitions.getSymbol(0));
				if(charI == null) charIndex = -1;
				else charIndex = charI.intValue();
			
				consumedBytes = insertTransition(tempTransitions, currentByte, charIndex, true, isNext, isFinal, pointsToSentinel, targetState);
				countT++;
				currentByte += consumedBytes;
				continue;
			}
			
			// Non-sequential state: all transitions except the held-back one are written in source
			// order, and the last of them gets the last flag only when nothing was held back.
			newTransitions = fsa.getTransitions(nextState);
			boolean foundOneNotVisited = false;
			int whichIsNotVisited = 0;
			for(int j=0;j<newTransitions.size(); j++) {
				targetState = newTransitions.getTarget(j);
				pointsToSentinel = inOut[targetState].getOutDegree() == 0;
				if(!visited[targetState]) {
					// The first unvisited, non-sentinel target that is not already pending is held
					// back and written as this state's final "next" entry, so its block follows
					// immediately and needs no address.
					if(!foundOneNotVisited && !pointsToSentinel && !alreadyInToBeProcessed[targetState]) {
						foundOneNotVisited = true;
						whichIsNotVisited = j;
						continue;
					} else if(!pointsToSentinel && !alreadyInToBeProcessed[targetState]
							&& !(foundOneNotVisited && targetState == newTransitions.getTarget(whichIsNotVisited))) {
						statesToBeProcessed.add(targetState);
						alreadyInToBeProcessed[targetState] = true;
					}
				}
				// These records store the target's state number, or no address when the target is
				// a sentinel.
				label = newTransitions.getSymbol(j);
				isFinal = fsa.isFinalState(targetState);
				if(j == newTransitions.size()-1 && !foundOneNotVisited) {
					charI = charEnc.get(label);
					if(charI == null) charIndex = -1;
					else charIndex = charI.intValue();
				
					consumedBytes = insertTransition(tempTransitions, currentByte, charIndex, true, false, isFinal, pointsToSentinel, targetState);
				} else {
					charI = charEnc.get(label);
					if(charI == null) charIndex = -1;
					else charIndex = charI.intValue();
 
					consumedBytes = insertTransition(tempTransitions, currentByte, charIndex, false, false, isFinal, pointsToSentinel, targetState);
				}
				countT++;
				currentByte += consumedBytes;
			}
			// The held-back target is written last with both last and next set, and address 0 is
			// ignored; it is then pushed on top, so it is popped next and its run starts at
			// currentByte.
			if(foundOneNotVisited) {
				targetState = newTransitions.getTarget(whichIsNotVisited);
				isFinal = fsa.isFinalState(targetState);
				charI = charEnc.get(newTransitions.getSymbol(whichIsNotVisited));
				if(charI == null) charIndex = -1;
				else charIndex = charI.intValue();
				consumedBytes = insertTransition(tempTransitions, currentByte, charIndex, true, true, isFinal, false, 0);
				countT++;
				currentByte += consumedBytes;
				if(!alreadyInToBeProcessed[targetState]) {
					statesToBeProcessed.add(targetState);
					alreadyInToBeProcessed[targetState] = true;
				} else throw new FiniteStateProcessingException("some problem while processing fsa");
				
			}
		}

		// Trims the scratch array to the bytes actually written.
		transitions = new byte[currentByte];
		System.arraycopy(tempTransitions,0,transitions,0,transitions.length);
		
		currentByte = 0;
		int address=0;
		int[] how_many_pointers_local = new int[4];
		how_many_pointers_local[0]=how_many_pointers_local[1]=how_many_pointers_local[2]=how_many_pointers_local[3]=0;
		int how_many_next = 0;
		// Second pass: walks records by their lengths and, in each full record, replaces the
		// stored state number with that state's run offset from adressInTransitionArray.
		while(currentByte < transitions.length) {
			isNext = (transitions[currentByte+nextTransitionInfoOffset] & nextTransitionInfoFLAG) != 0;
			pointsToSentinel = (transitions[currentByte+pointsToSentinelOffset] & pointsToSentinelFLAG) != 0;
			if(!isNext && !pointsToSentinel) {
				address = Memory.convertByteArrayToInt(transitions, currentByte+jumpTransitionOffset, jumpTransitionNumBytes);
				if(Math.abs(adressInTransitionArray[address]-currentByte)<256) how_many_pointers_local[0]++;
				else if(Math.abs(adressInTransitionArray[address]-currentByte)<65536) how_many_pointers_local[1]++;
				else if(Math.abs(adressInTransitionArray[address]-currentByte)<16777216) how_many_pointers_local[2]++;
				else how_many_pointers_local[3]++;
				Memory.convertIntToByteArray(adressInTransitionArray[address], transitions, currentByte+jumpTransitionOffset, jumpTransitionNumBytes);
				currentByte += transitionSize;
			} else {
				currentByte += jumpTransitionOffset;
				how_many_next++;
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
	 * Builder with the same bit layout as initializeFromX; it differs in which states count as
	 * sequential and in how pending targets are marked.
	 */
	public void initializeFrom(LetterFSAInterface fsa) {
		
		int currentByte = 0, currentBit = 0;
		
		numStates = fsa.getNumberOfStates();
		numTransitions = fsa.getNumberOfTransitions();

		CharacterArrayList alphabetList = fsa.getAlphabet();
		int alphabetSize = alphabetList.size(); 
		alphabet = new char[alphabetSize];
		charEnc = new HashMap<Character, Integer>();
		for(int i=0; i<alphabetSize; i++) {
			char symbol = alphabetList.get(i);
			charEnc.put(symbol, i);
			alphabet[i] = symbol;
		}
		
		int howManyBits = Memory.howManyBits(alphabetSize);
		if(howManyBits>8) {
			labelBytes = 2;
			labelFLAG = ~(0xFFFFFFFF << (howManyBits-8));
			currentBit = howManyBits-8;
			currentByte = 1;
		} else {
			labelBytes = 1;
			labelFLAG = ~(0xFFFFFFFF << howManyBits);
			currentBit = howManyBits;
		}
		
		if(++currentBit > 8) {
			currentBit = 1;currentByte++;
		}
		nextTransitionInfoOffset = currentByte;
		nextTransitionInfoFLAG = (short)(1 << (currentBit-1));
		
		if(++currentBit > 8) {
			currentBit = 1;currentByte++;
		}
		lastTransitionInfoOffset = currentByte;
		lastTransitionInfoFLAG = (short)(1 << (currentBit-1));

		if(++currentBit > 8) {
			currentBit = 1;currentByte++;
		}
		isFinalTransitionOffset = currentByte;
		isFinalTransitionFLAG = (short)(1 << (currentBit-1));
		
		if(++currentBit > 8) {
			currentBit = 1;currentByte++;
		}
		pointsToSentinelOffset = currentByte;
		pointsToSentinelFLAG = (short)(1 << (currentBit-1));
		
		IntArrayList states = fsa.getStates();
		int maxIndex = 0, max = states.get(0);
		for(int i=1; i< states.size();i++) 
			if(states.get(i) > max) max = states.get(i);
		maxIndex = max + 1;
		
		int adressInTransitionArray [] = new int [maxIndex];
		boolean [] sequentialState = new boolean[maxIndex];
		Arrays.fill(adressInTransitionArray, 0);
		Arrays.fill(sequentialState, false);
		
		InOutDegree [] inOut = FSAAuxilliaryFunctions.inOutDegree(fsa);
		int numberSequentialStates = 0, nextState;
		int target;
		for(int i=0;i<states.size(); i++) {
			nextState = states.get(i);
			if(inOut[nextState].getInDegree() == 1 && inOut[nextState].getOutDegree() == 1) {
				target = fsa.getTransitions(nextState).getTarget(0);
				// Requiring the target to have a single incoming transition means it can be
				// reached only through this record, so it cannot already be pending and the
				// sequential branch checks visited alone.
				if(target != nextState && inOut[target].getInDegree() == 1) {
					sequentialState[nextState] = true;
					numberSequentialStates++;
				}
			}
		}

		int howManyBytesForTransitions = computNumberOfBytesForTransitionArray(numTransitions, currentByte+1, numberSequentialStates);
		
		int howmanyBitsforTransitionIndex = Memory.howManyBits(howManyBytesForTransitions);
		jumpTransitionNumBytes = howmanyBitsforTransitionIndex / 8;
		if(howmanyBitsforTransitionIndex % 8 != 0) jumpTransitionNumBytes++;
		
		currentByte++;
		transitionSize = currentByte + jumpTransitionNumBytes; 
		
		jumpTransitionOffset = transitionSize - jumpTransitionNumBytes;
		
		byte [] tempTransitions = new byte[howManyBytesForTransitions+1];
		Arrays.fill(tempTransitions, (byte)0);
		
		boolean [] visited = new boolean[maxIndex];
		Arrays.fill(visited, false);
		boolean [] inForProcessing = new boolean[maxIndex];
		Arrays.fill(inForProcessing, false);
		
		IntArrayList statesToBeProcessed = new IntArrayList(numStates/2);
		statesToBeProcessed.add(fsa.getInitialState());

		currentByte = 0;
		int countT = 0;
		int targetState;
		TransitionArrayList newTransitions;
		char label;
		Integer charI;
		int charIndex;
		boolean pointsToSentinel, isNext, isFinal;
		int consumedBytes;
		while(!statesToBeProcessed.empty()) {
			nextState = statesToBeProcessed.removeLast();
			visited[nextState] = true;
			adressInTransitionArray[nextState] = currentByte;

			if(sequentialState[nextState]) {
				newTransitions = fsa.getTransitions(nextState);
				targetState = newTransitions.getTarget(0);
				isFinal = fsa.isFinalState(targetState);
				isNext = true;
				pointsToSentinel = false;
				if(inOut[targetState].getOutDegree() == 0) {
					isNext = false;
					pointsToSentinel = true;
				} else if(visited[targetState]) isNext = false;
				else {
					statesToBeProcessed.add(targetState);
					inForProcessing[targetState] = true;
				}
				charI = charEnc.get(newTransitions.getSymbol(0));
				if(charI == null) charIndex = -1;
				else charIndex = charI.intValue();
			
				consumedBytes = insertTransition(tempTransitions, currentByte, charIndex, true, isNext, isFinal, pointsToSentinel, targetState);
				countT++;
				currentByte += consumedBytes;
				continue;
			}
			
			newTransitions = fsa.getTransitions(nextState);
			boolean foundOneNotVisited = false;
			int whichIsNotVisited = 0;
			for(int j=0;j<newTransitions.size(); j++) {
				targetState = newTransitions.getTarget(j);
				pointsToSentinel = inOut[targetState].getOutDegree() == 0;
				// inForProcessing covers both pushed targets and the held-back one, so a later
				// transition to the held-back target gets a full record and does not push it
				// again.
				if(!visited[targetState] && !inForProcessing[targetState]) {
					if(!foundOneNotVisited && !pointsToSentinel) {
						foundOneNotVisited = true;
						whichIsNotVisited = j;
						// Marked now, before its push after the loop, so later transitions in this
						// run see it as pending.
						inForProcessing[targetState] = true;
						continue;
					} else if(!pointsToSentinel) {
						statesToBeProcessed.add(targetState);
						inForProcessing[targetState] = true;
					}
				}
				label = newTransitions.getSymbol(j);
				isFinal = fsa.isFinalState(targetState);
				if(j == newTransitions.size()-1 && !foundOneNotVisited) {
					charI = charEnc.get(label);
					if(charI == null) charIndex = -1;
					else charIndex = charI.intValue();
				
					consumedBytes = insertTransition(tempTransitions, currentByte, charIndex, true, false, isFinal, pointsToSentinel, targetState);
				} else {
					charI = charEnc.get(label);
					if(charI == null) charIndex = -1;
					else charIndex = charI.intValue();
 
					consumedBytes = insertTransition(tempTransitions, currentByte, charIndex, false, false, isFinal, pointsToSentinel, targetState);
				}
				countT++;
				currentByte += consumedBytes;
			}
			// No pending check is needed before the push: the mark set when the target was held
			// back kept every other path from pushing it.
			if(foundOneNotVisited) {
				targetState = newTransitions.getTarget(whichIsNotVisited);
				isFinal = fsa.isFinalState(targetState);
				countT++;
				charI = charEnc.get(newTransitions.getSymbol(whichIsNotVisited));
				if(charI == null) charIndex = -1;
				else charIndex = charI.intValue();
				consumedBytes = insertTransition(tempTransitions, currentByte, charIndex, true, true, isFinal, false, 0);
				currentByte += consumedBytes;
				statesToBeProcessed.add(targetState);				
			}
		}
		
		transitions = new byte[currentByte];
		System.arraycopy(tempTransitions,0,transitions,0,transitions.length);
		
		currentByte = 0;
		int address=0;
		int[] how_many_pointers_local = new int[4];
		how_many_pointers_local[0]=how_many_pointers_local[1]=how_many_pointers_local[2]=how_many_pointers_local[3]=0;
		int how_many_next = 0;
		// Same second pass as in initializeFromX: state numbers in full records become byte
		// offsets.
		while(currentByte < transitions.length) {
			isNext = (transitions[currentByte+nextTransitionInfoOffset] & nextTransitionInfoFLAG) != 0;
			pointsToSentinel = (transitions[currentByte+pointsToSentinelOffset] & pointsToSentinelFLAG) != 0;
			if(!isNext && !pointsToSentinel) {
				address = Memory.convertByteArrayToInt(transitions, currentByte+jumpTransitionOffset, jumpTransitionNumBytes);
				if(Math.abs(adressInTransitionArray[address]-currentByte)<256) how_many_pointers_local[0]++;
				else if(Math.abs(adressInTransitionArray[address]-currentByte)<65536) how_many_pointers_local[1]++;
				else if(Math.abs(adressInTransitionArray[address]-currentByte)<16777216) how_many_pointers_local[2]++;
				else how_many_pointers_local[3]++;
				Memory.convertIntToByteArray(adressInTransitionArray[address], transitions, currentByte+jumpTransitionOffset, jumpTransitionNumBytes);
				currentByte += transitionSize;
			} else {
				currentByte += jumpTransitionOffset;
				how_many_next++;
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
	 * Builder without a pending set: a state may be pushed several times, and only its first pop
	 * places it.
	 */
	public void initializeFromOld(LetterFSAInterface fsa) {
			
		int currentByte = 0, currentBit = 0;
		
		numStates = fsa.getNumberOfStates();
		numTransitions = fsa.getNumberOfTransitions();

		CharacterArrayList alphabetList = fsa.getAlphabet();
		int alphabetSize = alphabetList.size(); 
		alphabet = new char[alphabetSize];
		charEnc = new HashMap<Character, Integer>();
		for(int i=0; i<alphabetSize; i++) {
			char symbol = alphabetList.get(i);
			charEnc.put(symbol, i);
			alphabet[i] = symbol;
		}
		
		int howManyBits = Memory.howManyBits(alphabetSize);
		if(howManyBits>8) {
			labelBytes = 2;
			labelFLAG = ~(0xFFFFFFFF << (howManyBits-8));
			currentBit = howManyBits-8;
			currentByte = 1;
		} else {
			labelBytes = 1;
			labelFLAG = ~(0xFFFFFFFF << howManyBits);
			currentBit = howManyBits;
		}
		
		if(++currentBit > 8) {
			currentBit = 1;currentByte++;
		}
		nextTransitionInfoOffset = currentByte;
		nextTransitionInfoFLAG = (short)(1 << (currentBit-1));
		
		if(++currentBit > 8) {
			currentBit = 1;currentByte++;
		}
		lastTransitionInfoOffset = currentByte;
		lastTransitionInfoFLAG = (short)(1 << (currentBit-1));

		if(++currentBit > 8) {
			currentBit = 1;currentByte++;
		}
		isFinalTransitionOffset = currentByte;
		isFinalTransitionFLAG = (short)(1 << (currentBit-1));
		
		if(++currentBit > 8) {
			currentBit = 1;currentByte++;
		}
		pointsToSentinelOffset = currentByte;
		pointsToSentinelFLAG = (short)(1 << (currentBit-1));
		
		IntArrayList states = fsa.getStates();
		int maxIndex = 0, max = states.get(0);
		for(int i=1; i< states.size();i++) 
			if(states.get(i) > max) max = states.get(i);
		maxIndex = max + 1;
		
		int adressInTransitionArray [] = new int [maxIndex];
		boolean [] sequentialState = new boolean[maxIndex];
		Arrays.fill(adressInTransitionArray, 0);
		Arrays.fill(sequentialState, false);
		
		InOutDegree [] inOut = FSAAuxilliaryFunctions.inOutDegree(fsa);
		int numberSequentialStates = 0, nextState;
		for(int i=0;i<states.size(); i++) {
			nextState = states.get(i);
			if(inOut[nextState].getInDegree() == 1 && inOut[nextState].getOutDegree() == 1 
					&& fsa.getTransitions(nextState).getTarget(0) != nextState) {
				sequentialState[nextState] = true;
				numberSequentialStates++;
			}
		}

		int howManyBytesForTransitions = computNumberOfBytesForTransitionArray(numTransitions, currentByte+1, numberSequentialStates);
		
		int howmanyBitsforTransitionIndex = Memory.howManyBits(howManyBytesForTransitions);
		jumpTransitionNumBytes = howmanyBitsforTransitionIndex / 8;
		if(howmanyBitsforTransitionIndex % 8 != 0) jumpTransitionNumBytes++;
		
		currentByte++;
		transitionSize = currentByte + jumpTransitionNumBytes; 
		
		jumpTransitionOffset = transitionSize - jumpTransitionNumBytes;
		
		byte [] tempTransitions = new byte[howManyBytesForTransitions+1];
		Arrays.fill(tempTransitions, (byte)0);
		
		boolean [] visited = new boolean[maxIndex];
		Arrays.fill(visited, false);
		
		IntArrayList statesToBeProcessed = new IntArrayList(numStates/2);
		statesToBeProcessed.add(fsa.getInitialState());

		currentByte = 0;
		int targetState;
		TransitionArrayList newTransitions;
		char label;
		Integer charI;
		int charIndex;
		boolean pointsToSentinel, isNext, isFinal;
		int consumedBytes;
		while(!statesToBeProcessed.empty()) {
			nextState = statesToBeProcessed.removeLast();
			// A state pushed by several states is placed only at its first pop.
			if(visited[nextState]) continue;
			visited[nextState] = true;
			adressInTransitionArray[nextState] = currentByte;

			if(sequentialState[nextState]) {
				newTransitions = fsa.getTransitions(nextState);
				targetState = newTransitions.getTarget(0);
				isFinal = fsa.isFinalState(targetState);
				isNext = true;
				pointsToSentinel = false;
				if(inOut[targetState].getOutDegree() == 0) {
					isNext = false;
					pointsToSentinel = true;
				} else if(visited[targetState]) isNext = false;
				else {
					statesToBeProcessed.add(targetState);
				}
				charI = charEnc.get(newTransitions.getSymbol(0));
				if(charI == null) charIndex = -1;
				else charIndex = charI.intValue();
			
				consumedBytes = insertTransition(tempTransitions, currentByte, charIndex, true, isNext, isFinal, pointsToSentinel, targetState);
				currentByte += consumedBytes;
				continue;
			}
			
			newTransitions = fsa.getTransitions(nextState);
			boolean foundOneNotVisited = false;
			int whichIsNotVisited = 0;
			for(int j=0;j<newTransitions.size(); j++) {
				targetState = newTransitions.getTarget(j);
				pointsToSentinel = inOut[targetState].getOutDegree() == 0;
				// A target on the stack but not yet placed still counts as unvisited, so it may be
				// held back or pushed again.
				if(!visited[targetState]) {
					if(!foundOneNotVisited && !pointsToSentinel) {
						foundOneNotVisited = true;
						whichIsNotVisited = j;
						continue;
					} else if(!pointsToSentinel) {
						statesToBeProcessed.add(targetState);
					}
				}
				label = newTransitions.getSymbol(j);
				isFinal = fsa.isFinalState(targetState);
				if(j == newTransitions.size()-1 && !foundOneNotVisited) {
					charI = charEnc.get(label);
					if(charI == null) charIndex = -1;
					else charIndex = charI.intValue();
				
					consumedBytes = insertTransition(tempTransitions, currentByte, charIndex, true, false, isFinal, pointsToSentinel, targetState);
				} else {
					charI = charEnc.get(label);
					if(charI == null) charIndex = -1;
					else charIndex = charI.intValue();
 
					consumedBytes = insertTransition(tempTransitions, currentByte, charIndex, false, false, isFinal, pointsToSentinel, targetState);
				}
				currentByte += consumedBytes;
			}
			if(foundOneNotVisited) {
				targetState = newTransitions.getTarget(whichIsNotVisited);
				isFinal = fsa.isFinalState(targetState);
				charI = charEnc.get(newTransitions.getSymbol(whichIsNotVisited));
				if(charI == null) charIndex = -1;
				else charIndex = charI.intValue();
				consumedBytes = insertTransition(tempTransitions, currentByte, charIndex, true, true, isFinal, false, 0);
				currentByte += consumedBytes;
				// Pushed on top even if an earlier entry exists; that entry is skipped when popped
				// because visited is then set.
				statesToBeProcessed.add(targetState);				
			}
		}
		
		transitions = new byte[currentByte];
		System.arraycopy(tempTransitions,0,transitions,0,transitions.length);
		
		currentByte = 0;
		int address=0;
		int[] how_many_pointers_local = new int[4];
		how_many_pointers_local[0]=how_many_pointers_local[1]=how_many_pointers_local[2]=how_many_pointers_local[3]=0;
		int how_many_next = 0;
		// Same second pass as in the other builders: state numbers in full records become byte
		// offsets.
		while(currentByte < transitions.length) {
			isNext = (transitions[currentByte+nextTransitionInfoOffset] & nextTransitionInfoFLAG) != 0;
			pointsToSentinel = (transitions[currentByte+pointsToSentinelOffset] & pointsToSentinelFLAG) != 0;
			if(!isNext && !pointsToSentinel) {
				address = Memory.convertByteArrayToInt(transitions, currentByte+jumpTransitionOffset, jumpTransitionNumBytes);
				if(Math.abs(adressInTransitionArray[address]-currentByte)<256) how_many_pointers_local[0]++;
				else if(Math.abs(adressInTransitionArray[address]-currentByte)<65536) how_many_pointers_local[1]++;
				else if(Math.abs(adressInTransitionArray[address]-currentByte)<16777216) how_many_pointers_local[2]++;
				else how_many_pointers_local[3]++;
				Memory.convertIntToByteArray(adressInTransitionArray[address], transitions, currentByte+jumpTransitionOffset, jumpTransitionNumBytes);
				currentByte += transitionSize;
			} else {
				currentByte += jumpTransitionOffset;
				how_many_next++;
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
	 * Prints to standard output every word spelled from state by a path whose last transition is
	 * marked final, each prefixed by currentEntry. It recurses depth-first through the run's
	 * records, and a sentinel target ends a branch because getTargetState returns null.
	 */
	public void printAtState(String currentEntry, DictionaryLetterFSA.State state) {
		String nextLabel;
		DictionaryLetterFSA.State nextState;
		for (DictionaryLetterFSA.Transition nextTransition = state.getFirstTransition();
			nextTransition != null;
			nextTransition = state.getNextTransition(nextTransition)) {
			nextLabel = new Character(nextTransition.getLabel()).toString();
			if(nextTransition.pointsToFinalState())
				System.out.println("ENTRY: " +currentEntry+nextLabel);
			nextState = nextTransition.getTargetState();
			if(nextState != null)
				printAtState(currentEntry+nextLabel, nextState);
		}
	}

	/**
	 * Writes one record at position and returns its length: jumpTransitionOffset for next or
	 * sentinel records, transitionSize otherwise, which the caller adds to its write position. The
	 * label is written first because it assigns whole bytes that share space with flag bits; each
	 * flag is then set or cleared on its own.
	 */
	private int insertTransition(byte[] trans, int position, int label, boolean last, boolean next, boolean isFinal, boolean pointsToSentinel, int targetAddress) {
		if(labelBytes == 1) {
			trans[position] = (byte) (label & labelFLAG);
		} else {
			trans[position] = (byte) (label & 0x000000ff);
			trans[position+1] = (byte)((label >>> 8) & labelFLAG);
		}
		if(last)
			trans[position+lastTransitionInfoOffset] |= lastTransitionInfoFLAG;
		else
			trans[position+lastTransitionInfoOffset] &= ~lastTransitionInfoFLAG;
		
		if(next)
			trans[position+nextTransitionInfoOffset] |= nextTransitionInfoFLAG; 
		else
			trans[position+nextTransitionInfoOffset] &= ~nextTransitionInfoFLAG;
		
		if(isFinal)
			trans[position+isFinalTransitionOffset] |= isFinalTransitionFLAG;
		else
			trans[position+isFinalTransitionOffset] &= ~isFinalTransitionFLAG;
		
		if(pointsToSentinel)
			trans[position+pointsToSentinelOffset] |= pointsToSentinelFLAG;
		else
			trans[position+pointsToSentinelOffset] &= ~pointsToSentinelFLAG;
		
		
		// The address goes only into full records, in jumpTransitionNumBytes bytes; the builders
		// pass a state number here that their second pass later replaces.
		if(!next && !pointsToSentinel) Memory.convertIntToByteArray(targetAddress, trans, position+jumpTransitionOffset, jumpTransitionNumBytes);

		if(!next && !pointsToSentinel) return transitionSize;
		else return jumpTransitionOffset;
	}

	/**
	 * Writes a text dump: header lines with counts and label widths, then one line per record with
	 * its offset, label index, and the last, next, sentinel and final flags as 0 or 1. Full
	 * records also show their stored address. Any failure writing the file becomes a
	 * FiniteStateProcessingException naming the file.
	 */
	public void printTransToText(String fileName) throws FiniteStateProcessingException {

		int start=0;
		int max = transitions.length;
		
		StringBuffer result = new StringBuffer();
		
		result.append(getNumberOfStates()+" states\n");
		
		result.append(getNumberOfTransitions()+" trans\n");
		
		result.append(transitions.length);
		result.append(" bytes needed for storing transitions\n");
		result.append(Memory.howManyBits(alphabet.length));
		result.append(" bits needed for representing labels\n");
		result.append(labelBytes);
		result.append(" bytes needed for representing labels\n");
		
		boolean next, pointsToS, lastE, nextE, finalE, pointToSE;
		int label;
		while(start<max) {
			next = (transitions[start + nextTransitionInfoOffset] & nextTransitionInfoFLAG) != 0;
			pointsToS = (transitions[start + pointsToSentinelOffset] & pointsToSentinelFLAG) != 0;
			
			if(labelBytes == 1) {
				label = (transitions[start] & labelFLAG);
			} else {
				label = (transitions[start] & 0x000000ff) | ((transitions[start+1] & labelFLAG) << 8); 
			}
			
			lastE = (transitions[start + lastTransitionInfoOffset] & lastTransitionInfoFLAG) != 0;
			nextE = (transitions[start + nextTransitionInfoOffset] & nextTransitionInfoFLAG) != 0;
			finalE = (transitions[start + isFinalTransitionOffset] & isFinalTransitionFLAG) != 0;
			pointToSE = (transitions[start + pointsToSentinelOffset] & pointsToSentinelFLAG) != 0;
			
			// Record length follows the same rule as getNextTransition, which keeps the walk on
			// record boundaries.
			if(!next && !pointsToS) {
				result.append(start);
				result.append(" ");result.append(label);
				result.append(" ");result.append(lastE?1:0);
				result.append(" ");result.append(nextE?1:0);
				result.append(" ");result.append(pointToSE?1:0);
				result.append(" ");result.append(finalE?1:0); 
				result.append(" ");
				result.append( Memory.convertByteArrayToInt(transitions, start+jumpTransitionOffset, jumpTransitionNumBytes) );
				result.append("\n");
				start += transitionSize;
			} else {
				result.append(start);
				result.append(" ");result.append(label);
				result.append(" ");result.append(lastE?1:0);
				result.append(" ");result.append(nextE?1:0);
				result.append(" ");result.append(pointToSE?1:0);
				result.append(" ");result.append(finalE?1:0); 
				result.append("\n");
				start += jumpTransitionOffset;
			}
		}
		try {
			Files.StringBufferToFile(fileName, result, "UTF-8");
		} catch(Exception e) {
			throw new FiniteStateProcessingException("Could not write to file: "+fileName);
		}
	}
	
	/**
	 * Estimates the byte size of the record array. It raises a candidate by numTrans each round
	 * until the candidate covers numTrans*minSizeForTrans fixed bytes plus log2(candidate) address
	 * bits for each transition not counted in numTransWithNext. It returns the accepted candidate
	 * plus another numTrans.
	 */
	private int computNumberOfBytesForTransitionArray(int numTrans, int minSizeForTrans, int numTransWithNext) {
		long transCount = numTrans;
		long minSize = minSizeForTrans;
		long xValue = transCount*minSize;
		long transWithNext = numTransWithNext;
		long currentVal = 0;
		// Taking log2 as base 2, with 1000 transitions, minimum 2 and 200 without address: 3000 is
		// below 2000+round((800*11.55+1)/8)=3155, 4000 passes 3197, so 5000 is returned.
		do {
			xValue += transCount;
			currentVal = transCount*minSize + Math.round(((transCount-transWithNext)*Arithmetic.log2(xValue)+1) / 8 );
		} while(xValue < currentVal);
		return (int)(xValue + transCount);
	}

	private void internalPrint() {

		System.out.println("numTransitions: "+numTransitions);
		System.out.println("alphabetSize "+alphabet.length);
		System.out.println("numStates "+numStates);
		System.out.println("transitionSize "+transitionSize);
		System.out.println("nextTransitionInfoOffset "+nextTransitionInfoOffset);
		System.out.println("nextTransitionInfoFLAG "+nextTransitionInfoFLAG);
		System.out.println("lastTransitionInfoOffset "+lastTransitionInfoOffset);
		System.out.println("lastTransitionInfoFLAG "+lastTransitionInfoFLAG);
		System.out.println("pointsToSentinelOffset "+pointsToSentinelOffset);
		System.out.println("pointsToSentinelFLAG "+pointsToSentinelFLAG);
		System.out.println("isFinalTransitionOffset "+isFinalTransitionOffset);
		System.out.println("isFinalTransitionFLAG "+isFinalTransitionFLAG);
		System.out.println("labelBytes "+labelBytes);
		System.out.println("labelFLAG "+labelFLAG);
		System.out.println("jumpTransitionOffset "+jumpTransitionOffset);
		System.out.println("jumpTransitionNumBytes "+jumpTransitionNumBytes);
		
	}

	/**
	 * Reserves 131072 bytes, two per char for up to 65536 alphabet chars, plus 1000 for the
	 * 60-byte header. The whole backing array is written, including unused zero bytes at its end,
	 * which readFromByteBuffer does not read because it consumes only declared lengths. Returns
	 * false on an I/O error.
	 */
	public boolean saveToFile(String fileName) {
		ByteBuffer b = java.nio.ByteBuffer.allocate(transitions.length + 131072 + 1000);
		writeToByteBuffer(b);
		byte[] fill = b.array();
		File file = new File(fileName);
        FileOutputStream out; // declare a file output object 
        DataOutputStream s;
		try {
			out = new FileOutputStream(file);
	        s = new DataOutputStream(out); 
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
	 * Reads the whole file into memory, then parses it with readFromByteBuffer; on an I/O error it
	 * prints a message and returns false.
	 */
	public boolean readFromFile(String fileName) {
		File file = new File(fileName);
        FileInputStream out;
        DataInputStream s;
        int maxLen = (int)file.length();
        byte[] contents = new byte[maxLen];
        try {
			out = new FileInputStream(file);
	        s = new DataInputStream(out); 			
	        s.readFully(contents, 0, maxLen);
	        s.close();
			out.close();
		} catch (IOException e) {
			System.out.println("Exception while reading File: "+fileName);
			return false;
		}
        ByteBuffer b = ByteBuffer.allocate(maxLen);
        b.put(contents);
        // put left the position after the last byte, so rewinding to 0 makes parsing start at the
        // header.
        b.rewind();
        this.readFromByteBuffer(b);
        contents = null;
		return true;
	}

	/**
	 * Field order must match readFromByteBuffer and both stream methods. charEnc and the
	 * initial-state cache are not stored, and the buffer needs 60 bytes plus two per alphabet char
	 * plus the transition bytes. In the default big-endian order the output equals
	 * writeToDataOutputStream's, so either reader can parse it.
	 */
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
		for(int i=0; i<alphabet.length; i++) {
			b.putChar(alphabet[i]);
		}
		
		b.putInt(transitions.length);
		b.put(transitions);

		return true;
	}

	/**
	 * Same layout as writeToByteBuffer in the big-endian form DataOutputStream writes; stream
	 * exceptions propagate to the caller.
	 */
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
		for(int i=0; i<alphabet.length; i++) {
			d.writeChar(alphabet[i]);
		}
		
		d.writeInt(transitions.length);
		d.write(transitions, 0, transitions.length);

		return true;
	}

	/**
	 * Reads fields in write order, then rebuilds charEnc and the initial-state cache; the initial
	 * state handle keeps offset 0, which matches every builder's layout.
	 */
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
		
		int i, size = d.readInt();
		alphabet = new char[size];
		for(i=0; i<size; i++) {
			alphabet[i] = d.readChar();
		}
		// rebuild the symbol-to-index map from the alphabet
		charEnc = new HashMap<Character, Integer>();
		for(i=0; i<size; i++) {
			charEnc.put(alphabet[i], i);
		}
		
		size = d.readInt();
		transitions = new byte[size];
		d.readFully(transitions, 0, size);

		constructTransTableForInitialState();
		
		return true;
	}

	/**
	 * Buffer counterpart of readFromDataInputStream: reads from the current position and leaves it
	 * just after the transition bytes, so any trailing padding stays unread.
	 */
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
		int i, size = b.getInt();
		alphabet = new char[size];
		for(i=0; i<size; i++) {
			alphabet[i] = b.getChar();
		}
		// rebuild the symbol-to-index map from the alphabet
		charEnc = new HashMap<Character, Integer>();
		for(i=0; i<size; i++) {
			charEnc.put(alphabet[i], i);
		}
		
		size = b.getInt();
		transitions = new byte[size];
		b.get(transitions);

		constructTransTableForInitialState();
		
		return true;
	}

}
