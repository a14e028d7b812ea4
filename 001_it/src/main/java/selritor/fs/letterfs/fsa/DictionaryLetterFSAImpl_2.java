/*
 * Compiles a letter automaton into one compact byte array and walks it through small State and
 * Transition views that hold nothing but a byte offset into that array. initializeFrom fixes a
 * per-transition bit layout from the alphabet size. It then lays states out depth-first, so that
 * one transition per state can fall through to the next state's block without a pointer. Finally
 * it rewrites stored state numbers into absolute or one-byte relative offsets and squeezes out the
 * pointer bytes that are no longer needed. The layout fields and the alphabet are shared with the
 * inner classes, and either initializeFrom or one of the read methods must set them before any
 * state is asked for. The save, write and read methods store the layout fields, the alphabet and
 * the byte array in one fixed order, and the readers rebuild the character-to-index table, which
 * is not stored.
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

import selritor.util.arraylist.CharacterArrayList;
import selritor.util.arraylist.IntArrayList;
import selritor.util.functions.Arithmetic;
import selritor.util.functions.Files;
import selritor.util.functions.Memory;

/**
 * Each encoded transition is a header of label bits and six flag bits, followed by zero, one or
 * jumpTransitionNumBytes pointer bytes. A state is addressed by the offset of its first
 * transition, and its transitions run on contiguously until one carries the last flag.
 */
public class DictionaryLetterFSAImpl_2 extends DictionaryLetterFSA {


	/**
	 * Counts copied from the source automaton; they are only reported and never used for
	 * navigation.
	 */
	private int numTransitions;
	private int numStates;

	/**
	 * Maps a label index to its character; the label bits of a transition hold an index into this
	 * array, not the character itself.
	 */
	private char[] alphabet;


	/**
	 * The encoded automaton; the initial state's transitions start at offset 0.
	 */
	protected byte[] transitions;

	// -----------------Transition-Layout----------------------------
	private int transitionSize;

	/**
	 * Each flag is described by a pair: the byte index inside a transition header and a one-bit
	 * mask for that byte. The mask is at most 0x80, because bit positions wrap to the next byte
	 * after eight.
	 */
	private int nextTransitionInfoOffset;
	/**
	 * Set when the target state's block starts directly after this header, so no pointer bytes
	 * follow. initializeFrom only sets it on transitions that are also marked last.
	 */
	private short nextTransitionInfoFLAG;

	/**
	 * Ends a state's run of transitions, so getNextTransition returns null after it.
	 */
	private int lastTransitionInfoOffset;
	private short lastTransitionInfoFLAG;

	/**
	 * Set when the target state is final; finality is kept on the incoming transition, not on the
	 * state.
	 */
	private int isFinalTransitionOffset;
	private short isFinalTransitionFLAG;

	/**
	 * Set when the target has no outgoing transitions; such a target gets no block, no pointer is
	 * stored, and getTargetState returns null.
	 */
	private int pointsToSentinelOffset;
	private short pointsToSentinelFLAG;

	/**
	 * Set when the transition stores a single byte holding the distance from its own offset to the
	 * target's offset, instead of jumpTransitionNumBytes absolute bytes.
	 */
	private int usesRelativePointerOffset;
	private short usesRelativePointerFLAG;

	/**
	 * Direction of that one-byte distance; when set, the distance is subtracted.
	 */
	private int isNegativeOffset;
	private short isNegativeFLAG;

	private int labelBytes; // the number of bytes needed to store one label;
	/**
	 * With two label bytes this masks only the second byte; the first byte is used whole.
	 */
	private int labelFLAG; // the FLAG that decodes the label from the fst

	/**
	 * Header length in bytes: pointer bytes start here, and it is also the full size of a next or
	 * sentinel transition.
	 */
	private int jumpTransitionOffset;
	/**
	 * Width of an absolute pointer; relative pointers always use one byte.
	 */
	private int jumpTransitionNumBytes;

	// --------------------------------------------------------------

	private int[] charEncoding;

	// -------------------------------------------------------------------------------
	// Transition
	// -------------------------------------------------------------------------------

	private final class Transition implements DictionaryLetterFSA.Transition {

		/**
		 * Offset of this transition's first header byte in transitions.
		 */
		private int offset;

		/**
		 * Decodes in priority order: sentinel gives null; then next means the target block starts
		 * right after this header; then a relative distance is added to or subtracted from this
		 * transition's own offset; otherwise the pointer bytes hold the absolute offset. Example:
		 * a relative transition at 40 with the negative flag and a stored byte of 12 leads to the
		 * state at 28.
		 */
		@Override
		public DictionaryLetterFSA.State getTargetState() {

			if ((transitions[offset + pointsToSentinelOffset] & pointsToSentinelFLAG) != 0)
				return null;
			if ((transitions[offset + nextTransitionInfoOffset] & nextTransitionInfoFLAG) != 0) {
				return new State(offset + jumpTransitionOffset);
			}
			if ((transitions[offset + usesRelativePointerOffset] & usesRelativePointerFLAG) != 0) {
				// uses encoded Pointer
				if ((transitions[offset + isNegativeOffset] & isNegativeFLAG) != 0) {
					return new State(offset
							- Memory.convertByteArrayToInt(transitions, offset
									+ jumpTransitionOffset, 1));
				}
				return new State(offset
						+ Memory.convertByteArrayToInt(transitions, offset
								+ jumpTransitionOffset, 1));
			}
			return new State(Memory.convertByteArrayToInt(transitions, offset
					+ jumpTransitionOffset, jumpTransitionNumBytes));

		}

		protected boolean isLast() {
			if ((transitions[offset + lastTransitionInfoOffset] & lastTransitionInfoFLAG) != 0)
				return true;
			return false;
		}

		public Transition(int offset) {
			this.offset = offset;
		}

		/**
		 * With two bytes the first byte is taken whole and the masked second byte is shifted up by
		 * eight, so bytes 0x05 and 0x01 give index 261. With one byte the mask strips the flag
		 * bits that share the byte.
		 */
		public char getLabel() {
			if (labelBytes == 1)
				return alphabet[transitions[offset] & labelFLAG];
			return alphabet[((transitions[offset] & 0xff) | ((transitions[offset + 1] & labelFLAG) << 8))];
		}

		public boolean pointsToFinalState() {
			if ((transitions[offset + isFinalTransitionOffset] & isFinalTransitionFLAG) != 0)
				return true;
			return false;

		}

		protected boolean pointsToSentinel() {
			if ((transitions[offset + pointsToSentinelOffset] & pointsToSentinelFLAG) != 0)
				return true;
			return false;

		}

		protected boolean next() {
			if ((transitions[offset + nextTransitionInfoOffset] & nextTransitionInfoFLAG) != 0)
				return true;
			return false;
		}

		protected boolean usesRelativePointer() {
			if ((transitions[offset + usesRelativePointerOffset] & usesRelativePointerFLAG) != 0)
				return true;
			return false;
		}

		protected boolean isNegative() {
			if ((transitions[offset + isNegativeOffset] & isNegativeFLAG) != 0)
				return true;
			return false;
		}

	}

	// -------------------------------------------------------------------------------
	// State
	// -------------------------------------------------------------------------------

	private final class State implements DictionaryLetterFSA.State {

		/**
		 * Offset of this state's first transition; two State objects with the same offset are
		 * equal.
		 */
		private int offset;

		@Override
		public DictionaryLetterFSA.Transition getFirstTransition() {

			return new Transition(offset);
		}

		public State(int offset) {
			this.offset = offset;
		}

		/**
		 * The step width depends on how the current transition was stored. With a header of 2 and
		 * 3 pointer bytes, a sentinel transition at 10 is followed by one at 12, a relative one at
		 * 10 by one at 13, and an absolute one at 10 by one at 15. The cast means only transitions
		 * from this class are accepted.
		 */
		@Override
		public DictionaryLetterFSA.Transition getNextTransition(
				DictionaryLetterFSA.Transition transition) {

			Transition myTransition = (Transition) transition;

			if (myTransition.isLast())
				return null;

			// initializeFrom marks every next transition as last, so the test above returns first
			// for them; for such arrays this branch in practice steps over sentinel transitions.
			if (myTransition.next()
					|| myTransition.pointsToSentinel()) {
				return new Transition(myTransition.offset
						+ jumpTransitionOffset);
			} else {
				// the transition carries a pointer: either a one-byte relative
				// pointer or an absolute pointer of jumpTransitionNumBytes
				if (myTransition.usesRelativePointer()) {
					return new Transition(myTransition.offset
							+ jumpTransitionOffset + 1);
				} else {
					return new Transition(myTransition.offset + transitionSize);
				}

			}

		}

		/**
		 * Linear scan in stored order, returning null when no label matches. Stored order can
		 * differ from the source order, because the fall-through transition is always written
		 * last.
		 */
		@Override
		public DictionaryLetterFSA.Transition getTransitionLabelledWith(
				char label) {

			for (DictionaryLetterFSA.Transition currentTransition = getFirstTransition(); currentTransition != null; currentTransition = getNextTransition(currentTransition)) {

				if (currentTransition.getLabel() == label)
					return currentTransition;
			}
			return null;
		}

		/**
		 * Equality is by offset alone, and the cast requires the argument to be a State.
		 */
		public boolean equals(Object s) {

			if (this.offset == ((State) s).offset)
				return true;
			else
				return false;
		}

	}

	// ---------------------------------------------------------------------------

	@Override
	public int getNumberOfTransitions() {
		return this.numTransitions;
	}

	@Override
	public int getNumberOfStates() {
		return this.numStates;
	}

	/**
	 * Builds a new list in label-index order on each call; changing it does not affect the
	 * encoding.
	 */
	@Override
	public CharacterArrayList getAlphabet() {

		CharacterArrayList result = new CharacterArrayList();
		for (int i = 0; i < this.alphabet.length; i++) {
			result.add(this.alphabet[i]);
		}
		return result;
	}

	/**
	 * initializeFrom encodes the initial state first, at temporary offset 0, and compaction never
	 * moves offset 0, because nothing is removed before it.
	 */
	@Override
	public DictionaryLetterFSA.State getInitialState() {
		// always at position ZERO
		return new State(0);
	}

	// -------------------------------------------------------------------------------

	public void initializeFrom(LetterFSAInterface fsa) {

		
		// Layout cursor: the header byte being filled, and the 1-based position of the last bit
		// used in it.
		int currentByte = 0;
		int currentBit = 0;

		this.numStates = fsa.getNumberOfStates();
		this.numTransitions = fsa.getNumberOfTransitions();


		// ----------------generate alphabet--------------------
		CharacterArrayList alphabetList = fsa.getAlphabet();
		int alphabetSize = alphabetList.size();
		alphabet = new char[alphabetSize];

		// One slot per possible char value, so a label lookup is a single array access.
		charEncoding = new int[Character.MAX_VALUE
				- Character.MIN_VALUE + 1];
		Arrays.fill(charEncoding, -1);

		// A character's position in the source alphabet becomes its label code; if a character
		// appears twice, the later index wins in charEncoding.
		for (int i = 0; i < alphabetSize; i++) {
			char symbol = alphabetList.get(i);	
			charEncoding[symbol] = i;
			alphabet[i] = symbol;
		}

		
		
		
		
		// TODO: export method to create FLAGS depending on an arbitrary
		// offset
		// ------------------Transition-Layout----------------------------
		int howManyBits = Memory.howManyBits(alphabetSize);

		// --------------------------------------------------------------

		if (howManyBits > Byte.SIZE) {
			// we need two bytes for labels
			labelBytes = 2;
			// Two-byte labels: the first byte holds the low eight bits and the second the rest.
			// With 10 bits the mask is 0x03, and the flags start at bit 3 of byte 1.
			labelFLAG = ~((-1) << (howManyBits - Byte.SIZE));
			currentBit = howManyBits - Byte.SIZE;
			currentByte = 1;

		} else {
			labelBytes = 1;
			// One-byte labels: with 5 bits the mask is 0x1F, and the flags start at bit 6 of byte
			// 0.
			labelFLAG = ~(-1 << howManyBits);
			currentBit = howManyBits;
		}

		// Each flag takes the next bit, wrapping to bit 1 of the following byte after bit 8. With
		// 5 label bits, next, last and final become 0x20, 0x40 and 0x80 in byte 0, and sentinel,
		// relative and negative become 0x01, 0x02 and 0x04 in byte 1, giving a 2-byte header.
		currentBit++;

		if (currentBit > Byte.SIZE) {
			currentBit = 1;
			currentByte++;
		}
		nextTransitionInfoOffset = currentByte;
		nextTransitionInfoFLAG = (short) (1 << (currentBit - 1));

		currentBit++;
		if (currentBit > Byte.SIZE) {
			currentBit = 1;
			currentByte++;
		}
		lastTransitionInfoOffset = currentByte;
		lastTransitionInfoFLAG = (short) (1 << (currentBit - 1));

		currentBit++;
		if (currentBit > Byte.SIZE) {
			currentBit = 1;
			currentByte++;
		}
		isFinalTransitionOffset = currentByte;
		isFinalTransitionFLAG = (short) (1 << (currentBit - 1));

		currentBit++;
		if (currentBit > Byte.SIZE) {
			currentBit = 1;
			currentByte++;
		}
		pointsToSentinelOffset = currentByte;
		pointsToSentinelFLAG = (short) (1 << (currentBit - 1));

		currentBit++;
		if (currentBit > Byte.SIZE) {
			currentBit = 1;
			currentByte++;
		}
		usesRelativePointerOffset = currentByte;
		usesRelativePointerFLAG = (short) (1 << (currentBit - 1));

		currentBit++;
		if (currentBit > Byte.SIZE) {
			currentBit = 1;
			currentByte++;
		}
		isNegativeOffset = currentByte;
		isNegativeFLAG = (short) (1 << (currentBit - 1));

		
		IntArrayList states = fsa.getStates();
		
		int maxIndex = 0;
		
		// The state list must hold at least one entry, since get(0) is read first. Arrays below
		// are indexed by state number and sized max+1, so numbers need not be contiguous.
		int max = states.get(0);
		for (int i=1; i < states.size();i++) {
			
			if (states.get(i) > max) {
				max = states.get(i);
				
			}
		}
		maxIndex = max+1;
		
		// Maps a state number to the offset of its block in the temporary array; filled in the
		// first pass and used to resolve pointers in the second.
		int[] adressInTransitionArray = new int[maxIndex];
		boolean[] sequentialState = new boolean[maxIndex];

		Arrays.fill(adressInTransitionArray, 0);
		Arrays.fill(sequentialState, false);

		
		InOutDegree[] inOutDegrees = FSAAuxilliaryFunctions.inOutDegree(fsa);

		int numberSequentialStates = 0;

		// a state is sequential if it has exactly one incoming and one
		// outgoing transition and the outgoing transition is no self-loop
		
		for (int i = 0; i < states.size(); i++) {
			int nextState = states.get(i);

			// A sequential state gets exactly one transition, marked last, and never needs the
			// deferred fall-through logic of the general branch.
			if (inOutDegrees[nextState].getInDegree() == 1
					&& inOutDegrees[nextState].getOutDegree() == 1
					&& fsa.getTransitions(nextState).getTarget(0) != nextState) {

				sequentialState[nextState] = true;
				numberSequentialStates++;
			}
		}

		// determine size for transitions byteArray
		
		int howManyBytesForTransitions = computNumberOfBytesForTransitionArray(
				this.numTransitions, currentByte + 1, numberSequentialStates);
		// now we have to represent a pointer which points into this array
		int howmanyBitsforTransitionIndex = Memory
				.howManyBits(howManyBytesForTransitions);

		
		// The array-size estimate just computed decides how many bits an absolute pointer needs;
		// this rounds up to whole bytes, so 17 bits give 3 bytes and 16 bits give 2.
		this.jumpTransitionNumBytes = ((int) (howmanyBitsforTransitionIndex / Byte.SIZE)) ;
		if ((howmanyBitsforTransitionIndex % Byte.SIZE) != 0)
			this.jumpTransitionNumBytes++;
		
		// Turns the index of the last header byte into the header length.
		currentByte++;

		this.transitionSize = currentByte + this.jumpTransitionNumBytes;

		this.jumpTransitionOffset = currentByte;

		// ------------------------------------------------------------------------

		byte[] tempTransitions = new byte[(howManyBytesForTransitions + 1)];
		// Zero fill matters because insertTransition never touches the relative and negative
		// flags; the second pass sets them only where needed.
		Arrays.fill(tempTransitions, (byte) 0);

		boolean[] visited = new boolean[maxIndex];
		Arrays.fill(visited, false);

		
		// Used as a stack via removeLast, so the state pushed last is encoded next; this is what
		// lets a next-flagged transition fall through into the following block.
		IntArrayList statesToBeProcessed = new IntArrayList(this.numStates / 2);

		statesToBeProcessed.add(fsa.getInitialState());

		currentByte = 0;
		
		while (!statesToBeProcessed.empty()) {

			// A state can be pushed more than once; the visited check skips the later copies.
			int nextState= statesToBeProcessed.removeLast();
			if (visited[nextState])
				continue;
			visited[nextState] = true;

			// Pointers written during this pass hold state numbers, not offsets; the second pass
			// translates them through this table.
			adressInTransitionArray[nextState] = currentByte;

			if (sequentialState[nextState]) {

				TransitionArrayList newTransitions = fsa.getTransitions(nextState);
				int targetState = newTransitions.getTarget(0);
				boolean isFinal = fsa.isFinalState(targetState);
				boolean isNext = true;
				boolean pointsToSentinel = false;

				// A target without outgoing transitions is never encoded, so the transition is
				// marked as pointing to the sentinel.
				if (inOutDegrees[targetState].getOutDegree() == 0) {

					isNext = false;
					pointsToSentinel = true;

				} else {
				
						// An unvisited target is pushed now, so it is popped next and its block
						// starts right after this header. A visited target already has a block
						// elsewhere and needs a pointer.
						if (visited[targetState])
						isNext = false;
					else 
						statesToBeProcessed.add(targetState);
						
				}
				// The pointer field receives the target's state number, which the second pass
				// replaces.
				int consumedBytes = insertTransition(tempTransitions,
						currentByte, charEncoding[newTransitions.getSymbol(0)], true,
						isNext, isFinal, pointsToSentinel, targetState );
				currentByte += consumedBytes;

			} else {

				// The first unvisited, non-sentinel target is held back so it can be written last
				// as the fall-through; the other unvisited, non-sentinel targets are pushed for
				// later.
				TransitionArrayList newTransitions = fsa.getTransitions(nextState);
				boolean foundOneNotVisited = false;
				int whichIsNotVisited = 0;
				for (int j = 0; j < newTransitions.size(); j++) {

					int targetState = newTransitions.getTarget(j);
					boolean pointsToSentinel = inOutDegrees[targetState].getOutDegree() == 0;

					if (!visited[targetState]) {
						if (!foundOneNotVisited && (!pointsToSentinel)) {
							foundOneNotVisited = true;
							whichIsNotVisited = j;
							continue;
						}
						else if (!pointsToSentinel)
							statesToBeProcessed.add(targetState);
					}

					char label = newTransitions.getSymbol(j);
					boolean isFinal = fsa.isFinalState(targetState);
					int consumedBytes=0;
					// The last flag goes on the final source transition only when no held-back
					// transition will follow it.
					if (j == newTransitions.size() - 1 && !foundOneNotVisited)
						consumedBytes = insertTransition(tempTransitions, currentByte,
								charEncoding[label], true, false,
								isFinal, pointsToSentinel,
								targetState);
					else
						consumedBytes = insertTransition(tempTransitions, currentByte,
								charEncoding[label], false, false,
								isFinal, pointsToSentinel,
								targetState);
					currentByte += consumedBytes;
				}

				// Written after all the others with both last and next set, and pushed last so its
				// block is laid out directly after this one; the 0 passed as address is not
				// stored, because next suppresses the pointer bytes.
				if (foundOneNotVisited) {
					int targetState = newTransitions.getTarget(whichIsNotVisited);
					boolean isFinal = fsa.isFinalState(targetState);
					// we do not have to set the offset any more as we use the next pointer
					int consumedBytes = insertTransition(tempTransitions, currentByte,
							charEncoding[newTransitions.getSymbol(whichIsNotVisited)], true, true,
							isFinal, false, 0);

					currentByte += consumedBytes;
					statesToBeProcessed.add(targetState);
				}
			}

		}

		// second pass: rewrite addresses

		// get length of transitionsArray
		int tempTransitionsLen = currentByte;

		
		// First holds, at each pointer-carrying transition's start plus one, the bytes that a
		// relative pointer will save; it is later turned into running totals.
		int[] relativeAddress = new int[currentByte+1];
		
		// Diagnostic output to standard out.
		System.out.println("tempTransitionsLen: "+tempTransitionsLen);
		System.out.println("relativeAddress: "+relativeAddress.length);
		System.out.println("addressInTransitionArray: "+adressInTransitionArray.length);
		
		currentByte = 0;

		int how_many_next = 0;
		
		// Walks the temporary array, using the flags to find each transition's length; pointer
		// fields still hold state numbers here.
		while (currentByte < tempTransitionsLen) {

			boolean isNext = (tempTransitions[currentByte
					+ nextTransitionInfoOffset] & nextTransitionInfoFLAG) != 0;

			boolean pointsToSentinel = (tempTransitions[currentByte
					+ pointsToSentinelOffset] & pointsToSentinelFLAG) != 0;
			
			if (!isNext && !pointsToSentinel) {

				int address = Memory.convertByteArrayToInt(tempTransitions,
						currentByte + jumpTransitionOffset,
						jumpTransitionNumBytes);

				// Chooses a relative pointer when the distance in temporary offsets has magnitude
				// below 256. Compaction can only shrink distances, so the value still fits after
				// the third pass. Example: a transition at 100 whose target block is at 20 gives
				// -80, stored as 80 with the negative flag.
				if (Math.abs(adressInTransitionArray[address] - currentByte) < 256) {
					// use relative addressing

					// add encoding FLAGS and OFFSETS;
					

					int e = adressInTransitionArray[address] - currentByte;

					tempTransitions[currentByte + usesRelativePointerOffset] = (byte) (tempTransitions[currentByte
							+ usesRelativePointerOffset] | usesRelativePointerFLAG);
					
					int old_e = e;
					
					if (e < 0) {
						e = e * (-1);
						tempTransitions[currentByte + isNegativeOffset] = (byte) (tempTransitions[currentByte
								+ isNegativeOffset] | isNegativeFLAG);
					}

					
							
					
					Memory.convertIntToByteArray(e, tempTransitions, currentByte
							+ jumpTransitionOffset, 1);
					
					// Reads the byte back, restores the sign, and prints both values if they
					// differ; this has no effect on the encoding.
					int new_e = Memory.convertByteArrayToInt(tempTransitions, 
							currentByte + jumpTransitionOffset, 1);
					
					if (old_e < 0)
						new_e *= -1;
					
					if (old_e != new_e)
					{
						System.out.println(""+old_e +" * "+new_e);
						
					}
							
					// Savings are recorded one position past the transition's start, so the
					// running total at the start itself excludes them. With 3 pointer bytes, a
					// relative pointer saves 2.
					relativeAddress[currentByte+1] = jumpTransitionNumBytes-1;
							
				} else {
					// use absolute addressing;
					Memory.convertIntToByteArray(adressInTransitionArray[address],
							tempTransitions, currentByte + jumpTransitionOffset,
							jumpTransitionNumBytes);


					
				}

				// In the temporary array relative transitions still occupy the full
				// transitionSize; only the third pass shrinks them.
				currentByte += transitionSize;
			} else {

				currentByte += jumpTransitionOffset;
				how_many_next++;

			}

		}

		
		// array has size currentByte
		
		int counter = 0;
		// Running sum: afterwards relativeAddress[p] is the number of bytes removed before
		// temporary position p, so that byte moves to p - relativeAddress[p]. Savings of 2
		// recorded at 11 and 31 give 2 at position 30 and 4 at position 40.
		for (int i = 0; i < tempTransitionsLen; i++)
		{
			if (relativeAddress[i] > 0)
				counter += relativeAddress[i];
			
			relativeAddress[i] = counter;
		}
			
		
		// Exact final size: the temporary length minus all bytes saved.
		transitions = new byte[tempTransitionsLen-counter];

		currentByte = 0;
		int currentPos = 0;
		while (currentByte < tempTransitionsLen) {

			boolean isNext = (tempTransitions[currentByte
					+ nextTransitionInfoOffset] & nextTransitionInfoFLAG) != 0;

			boolean pointsToSentinel = (tempTransitions[currentByte
					+ pointsToSentinelOffset] & pointsToSentinelFLAG) != 0;
			

			if (!isNext && !pointsToSentinel) {
				
				boolean usesRel = (tempTransitions[currentByte
						+ usesRelativePointerOffset] & usesRelativePointerFLAG) != 0;
				
				if (usesRel) {
					
					// Copies the header plus the single pointer byte and drops the unused pointer
					// bytes.
					System.arraycopy(tempTransitions, currentByte, transitions, currentPos,
							jumpTransitionOffset+1);
					
					int address = Memory.convertByteArrayToInt(tempTransitions, currentByte+jumpTransitionOffset, 1);
					
					boolean negativeJump = (tempTransitions[currentByte+isNegativeOffset]&isNegativeFLAG) != 0;
					
					int newAddress;
					// The distance shrinks by the bytes removed between the transition and its
					// target, including the transition's own savings when jumping forward. A
					// forward jump from 10 to 40 with running totals 0 and 4 becomes 26.
					if (negativeJump)
							newAddress = address-(relativeAddress[currentByte]-relativeAddress[currentByte-address]);
					else
							newAddress = address-(relativeAddress[currentByte+address]-relativeAddress[currentByte]);
					
					Memory.convertIntToByteArray(newAddress, transitions, 
							currentPos+jumpTransitionOffset, 1);
					
					currentByte += transitionSize;
					currentPos+=jumpTransitionOffset+1;
					
					continue;
				}
				
				
				
				System.arraycopy(tempTransitions, currentByte, transitions, currentPos,
						transitionSize);
			

				
				int address = Memory.convertByteArrayToInt(tempTransitions,
						currentByte + jumpTransitionOffset,
						jumpTransitionNumBytes);
			
				// An absolute target moves back by the bytes removed before it.
				int newAddress = address-relativeAddress[address];
				
				Memory.convertIntToByteArray(newAddress, 
						transitions,
						currentPos + jumpTransitionOffset,
						jumpTransitionNumBytes);
				
				currentByte += transitionSize;
				currentPos+=transitionSize;
			} else {
			
				// Next and sentinel transitions carry no pointer and are copied as their header
				// alone.
				System.arraycopy(tempTransitions,currentByte, transitions, currentPos,
						jumpTransitionOffset);

				
				currentByte += jumpTransitionOffset;
				currentPos+=jumpTransitionOffset;
			}

			
		}

		// Prints the chosen layout to standard out.
		internalPrint();
	}

	/**
	 * Recursively prints every entry reachable from the state, in stored order, extending the
	 * prefix with each label; a final-marked transition prints prefix plus label, and a null
	 * target, meaning a sentinel, ends that branch.
	 */
	public void printAtState(String currentEntry,
			DictionaryLetterFSA.State state) {

		for (DictionaryLetterFSA.Transition nextTransition = state
				.getFirstTransition(); nextTransition != null; nextTransition = state
				.getNextTransition(nextTransition)) {
			String nextLabel = new Character(nextTransition.getLabel())
					.toString();

			if (nextTransition.pointsToFinalState())
				System.out.println("ENTRY: " + currentEntry + nextLabel);

			DictionaryLetterFSA.State nextState = nextTransition
					.getTargetState();

			if (nextState != null)
				printAtState(currentEntry + nextLabel, nextState);

		}
	}

	/**
	 * Encodes one transition at position and returns the bytes it occupies. The label is written
	 * first because its plain assignment overwrites whole bytes that also hold flag bits. The
	 * relative and negative flags are left as they are. The pointer field takes targetAddress as
	 * given, which initializeFrom fills with a state number.
	 */
	private int insertTransition(byte[] trans, int position, int label,
			boolean last, boolean next, boolean isFinal,
			boolean pointsToSentinel, int targetAddress) {

		// label
		if (labelBytes == 1) {
			// Label 3 with mask 0x1F stores 0x03; the flag bits are then ORed into the same byte.
			trans[position] = (byte) (label & labelFLAG);
		} else {
			trans[position] = (byte) (label & 0xff);
			trans[position + 1] = (byte) ((label >>> 8) & labelFLAG);
		}

		// last
		if (last)
			trans[position + lastTransitionInfoOffset] = (byte) (trans[position
					+ lastTransitionInfoOffset] | lastTransitionInfoFLAG);
		else
			trans[position + lastTransitionInfoOffset] = (byte) (trans[position
					+ lastTransitionInfoOffset] & (~lastTransitionInfoFLAG));

		// next transition information
		// next
		if (next)
			trans[position + nextTransitionInfoOffset] = (byte) (trans[position
					+ nextTransitionInfoOffset] | nextTransitionInfoFLAG);
		else
			trans[position + nextTransitionInfoOffset] = (byte) (trans[position
					+ nextTransitionInfoOffset] & (~nextTransitionInfoFLAG));

		// isFinal
		if (isFinal)
			trans[position + isFinalTransitionOffset] = (byte) (trans[position
					+ isFinalTransitionOffset] | isFinalTransitionFLAG);
		else
			trans[position + isFinalTransitionOffset] = (byte) (trans[position
					+ isFinalTransitionOffset] & (~isFinalTransitionFLAG));

		// pointsToSentinel
		if (pointsToSentinel)
			trans[position + pointsToSentinelOffset] = (byte) (trans[position
					+ pointsToSentinelOffset] | pointsToSentinelFLAG);
		else
			trans[position + pointsToSentinelOffset] = (byte) (trans[position
					+ pointsToSentinelOffset] & (~pointsToSentinelFLAG));

		// go to next transition address
		if (!next && !pointsToSentinel) {

			Memory.convertIntToByteArray(targetAddress, trans, position
					+ jumpTransitionOffset, jumpTransitionNumBytes);

		}

		// Next and sentinel transitions take only the header; all others take the header plus the
		// full absolute pointer width.
		if (next || pointsToSentinel)
			return jumpTransitionOffset;

		return transitionSize;

	}

	
	/**
	 * Writes one text line per transition: offset, label index, then the last, next, sentinel,
	 * final and relative flags, and for pointer-carrying transitions the signed distance or
	 * absolute offset. It steps through the array with the same widths as getNextTransition, and
	 * any write failure is rethrown as FiniteStateProcessingException.
	 */
	public void printTransToText(String fileName) throws FiniteStateProcessingException{
		
		int start = 0;
		int max = transitions.length;

		StringBuffer result = new StringBuffer();
		
		result.append(transitions.length);
		result.append(" bytes needed for storing transitions\n");

		result.append(Memory.howManyBits(alphabet.length));
		result.append(" bits needed for representing labels\n");

		result.append(labelBytes);
		result.append(" bytes needed for representing labels\n");
		
		
		while (start < max) {

			boolean next = (transitions[start + nextTransitionInfoOffset] & nextTransitionInfoFLAG) != 0;
			boolean pointsToS = (transitions[start + pointsToSentinelOffset] & pointsToSentinelFLAG) != 0;
			boolean relativePointer = (transitions[start + usesRelativePointerOffset] & usesRelativePointerFLAG ) !=0;
			boolean negative = (transitions[start + isNegativeOffset] & isNegativeFLAG)!=0;
			
					
			
			int label;
			
			if (labelBytes == 1) {
				label = (transitions[start] & labelFLAG);
			} else {
				label = ((transitions[start] & 0xff) | ((transitions[start + 1] & labelFLAG) << 8));
			}

			
			
			int lastE = 0;
			
			if ((transitions[start+lastTransitionInfoOffset] & lastTransitionInfoFLAG) != 0)
				lastE=1;
			
			int nextE = 0;
			if ((transitions[start + nextTransitionInfoOffset] & nextTransitionInfoFLAG) != 0)
				nextE=1;
			
			
			int finalE = 0;
			if ((transitions[start + isFinalTransitionOffset] & isFinalTransitionFLAG) != 0)
				finalE=1;
			
			
			int pointToSE = 0;
			if ((transitions[start + pointsToSentinelOffset] & pointsToSentinelFLAG) != 0)
				pointToSE=1;
			
			int relativeP = 0;
			if ((transitions[start + usesRelativePointerOffset] & usesRelativePointerFLAG) != 0)
				relativeP=1;
			
			
			if (!next &&  !pointsToS) {

				if (relativePointer) {
	
					result.append(start);
					result.append(" ");
					result.append(label);
					result.append(" ");
					result.append(lastE);
					result.append(" ");
					result.append(nextE);
					result.append(" ");
					result.append(pointToSE);
					result.append(" ");
					result.append(finalE);
					result.append(" ");
					result.append(relativeP);
					result.append(" ");
					
					int address = 	Memory.convertByteArrayToInt(transitions, start
							+ jumpTransitionOffset, 1);
					
					// Negative distances are printed with a minus sign, matching how
					// getTargetState applies them.
					if (negative)
						address = address*(-1);
						
					result.append(address);
					
					
					result.append("\n");
					
					start = start + jumpTransitionOffset + 1;
					
				} else {
					
					result.append(start);
					result.append(" ");
					result.append(label);
					result.append(" ");
					result.append(lastE);
					result.append(" ");
					result.append(nextE);
					result.append(" ");
					result.append(pointToSE);
					result.append(" ");
					result.append(finalE);
					result.append(" ");
					result.append(relativeP);
					result.append(" ");
					
					
					result.append(Memory.convertByteArrayToInt(transitions, start
							+ jumpTransitionOffset,
							jumpTransitionNumBytes));
					
					
					result.append("\n");
					
					
					start += transitionSize;
				}

			} else {
				
				result.append(start);
				result.append(" ");
				result.append(label);
				result.append(" ");
				result.append(lastE);
				result.append(" ");
				result.append(nextE);
				result.append(" ");
				result.append(pointToSE);
				result.append(" ");
				result.append(finalE);
				result.append(" ");
				result.append(relativeP);
				result.append("\n");
				
				
				
				
				start += jumpTransitionOffset;

			}

		}
	
		try {
			Files.StringBufferToFile(fileName, result, "UTF-8");	
		} catch (Exception e) {
			throw new FiniteStateProcessingException("Could not write to file: "+fileName);
		}
		
		
	}
	
		
		

	// grows the size estimate until it covers the transitions together with
	// the pointers needed to address them
	private int computNumberOfBytesForTransitionArray(int numTrans,
			int minSizeForTrans, int numTransWithNext) {

		long t = (long) numTrans;
		long c = (long) minSizeForTrans;
		long x = t * c;
		long n = (long) numTransWithNext;
		long currentVal = 0;

		// Each pass adds t bytes to the guess x and recomputes the need as t*c plus round((t-n)/8
		// + 1) times log2(x), stopping once x covers the need. With t=10, c=2 and n=6, x starts at
		// 20, the rounded factor is round(1.5)=2, and the need is 20 + 2*log2(x).
		do {
			x = x + t;

			currentVal = t * c + Math.round(((t - n) / 8.0) + 1.0)
					* Arithmetic.log2(x);

		} while (x < currentVal);

		// Adds one more t as slack; the result sizes the temporary array and, through its bit
		// count, the absolute pointer width.
		return (int) (x + t);
	}

	
	/**
	 * Diagnostic dump of the layout fields to standard out.
	 */
	private void internalPrint() {

		System.out.println("numTransitions: "+this.numTransitions);
		System.out.println("alphabetSize "+this.alphabet.length);
		System.out.println("numStates "+this.numStates);
		System.out.println("transitionSize "+this.transitionSize);
		System.out.println("nextTransitionInfoOffset "+this.nextTransitionInfoOffset);
		System.out.println("nextTransitionInfoFLAG "+this.nextTransitionInfoFLAG);
		System.out.println("lastTransitionInfoOffset "+this.lastTransitionInfoOffset);
		System.out.println("lastTransitionInfoFLAG "+this.lastTransitionInfoFLAG);
		System.out.println("pointsToSentinelOffset "+this.pointsToSentinelOffset);
		System.out.println("pointsToSentinelFLAG "+this.pointsToSentinelFLAG);
		System.out.println("isFinalTransitionOffset "+this.isFinalTransitionOffset);
		System.out.println("isFinalTransitionFLAG "+this.isFinalTransitionFLAG);
		System.out.println("labelBytes "+this.labelBytes);
		System.out.println("labelFLAG "+this.labelFLAG);
		System.out.println("jumpTransitionOffset "+this.jumpTransitionOffset);
		System.out.println("jumpTransitionNumBytes "+this.jumpTransitionNumBytes);
		
		
		
	}
	
	
	@Override
	public boolean saveToFile(String fileName) {

		// Headroom for the fixed header, 2 bytes for each of up to 65536 alphabet characters, and
		// the transition bytes. The whole backing array is written, zero tail included; the
		// readers ignore the tail because they read only the stored lengths.
		ByteBuffer b = ByteBuffer.allocate(transitions.length + (65536 * 2)
				+ 1000);
		writeToByteBuffer(b);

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
			return false;
		}
		fill = null;
		return true;
	}

	/**
	 * Loads the whole file into memory, so its length must fit in an int, and parses it with
	 * readFromByteBuffer. On IOException it prints the file name and returns false.
	 */
	@Override
	public boolean readFromFile(String fileName) {

		File file = new File(fileName);
		int maxLen = (int) file.length();
		byte[] randomAccess = new byte[maxLen];

		try {
			FileInputStream out = new FileInputStream(file);
			DataInputStream s = new DataInputStream(out);

			s.readFully(randomAccess, 0, maxLen);

			s.close();
			out.close();

		} catch (IOException e) {
			System.out.println("Exception while reading File: "+fileName);
			return false;
		}

		ByteBuffer b = ByteBuffer.allocate(maxLen);
		b.put(randomAccess);
		b.rewind();

		this.readFromByteBuffer(b);
		randomAccess = null;
		return true;

	}

	/**
	 * The field order here must stay in step with both read methods; the buffer needs enough room,
	 * and charEncoding is not written, since the readers rebuild it.
	 */
	@Override
	public boolean writeToByteBuffer(ByteBuffer b) {

		b.putInt(this.numTransitions);
		b.putInt(this.numStates);

		b.putInt(this.transitionSize);

		b.putInt(this.nextTransitionInfoOffset);
		b.putShort(this.nextTransitionInfoFLAG);

		b.putInt(this.lastTransitionInfoOffset);
		b.putShort(this.lastTransitionInfoFLAG);

		b.putInt(this.isFinalTransitionOffset);
		b.putShort(this.isFinalTransitionFLAG);

		b.putInt(this.pointsToSentinelOffset);
		b.putShort(this.pointsToSentinelFLAG);

		b.putInt(this.usesRelativePointerOffset);
		b.putShort(this.usesRelativePointerFLAG);

		b.putInt(this.isNegativeOffset);
		b.putShort(this.isNegativeFLAG);

		b.putInt(this.labelBytes);
		b.putInt(this.labelFLAG);

		b.putInt(this.jumpTransitionOffset);
		b.putInt(this.jumpTransitionNumBytes);

		b.putInt(this.alphabet.length);
		for (int i = 0; i < this.alphabet.length; i++)
			b.putChar(this.alphabet[i]);

		b.putInt(this.transitions.length);
		b.put(this.transitions);

		return true;
	}

	/**
	 * Same field order as writeToByteBuffer; DataOutputStream and a default ByteBuffer are both
	 * big-endian, so the two produce the same bytes and either reader can load either output.
	 */
	@Override
	public boolean writeToDataOutputStream(DataOutputStream d)
			throws IOException {

		d.writeInt(this.numTransitions);
		d.writeInt(this.numStates);

		d.writeInt(this.transitionSize);

		d.writeInt(this.nextTransitionInfoOffset);
		d.writeShort(this.nextTransitionInfoFLAG);

		d.writeInt(this.lastTransitionInfoOffset);
		d.writeShort(this.lastTransitionInfoFLAG);

		d.writeInt(this.isFinalTransitionOffset);
		d.writeShort(this.isFinalTransitionFLAG);

		d.writeInt(this.pointsToSentinelOffset);
		d.writeShort(this.pointsToSentinelFLAG);

		d.writeInt(this.usesRelativePointerOffset);
		d.writeShort(this.usesRelativePointerFLAG);

		d.writeInt(this.isNegativeOffset);
		d.writeShort(this.isNegativeFLAG);

		d.writeInt(this.labelBytes);
		d.writeInt(this.labelFLAG);

		d.writeInt(this.jumpTransitionOffset);

		d.writeInt(this.jumpTransitionNumBytes);

		d.writeInt(this.alphabet.length);
		for (int i = 0; i < this.alphabet.length; i++)
			d.writeChar(this.alphabet[i]);

		d.writeInt(this.transitions.length);
		d.write(this.transitions, 0, this.transitions.length);
		return true;
	}

	/**
	 * Mirrors the write order, then rebuilds charEncoding from the alphabet before reading the
	 * transition bytes.
	 */
	@Override
	public boolean readFromDataInputStream(DataInputStream d)
			throws IOException {

		this.numTransitions = d.readInt();
		this.numStates = d.readInt();

		this.transitionSize = d.readInt();

		this.nextTransitionInfoOffset = d.readInt();
		this.nextTransitionInfoFLAG = d.readShort();

		this.lastTransitionInfoOffset = d.readInt();
		this.lastTransitionInfoFLAG = d.readShort();

		this.isFinalTransitionOffset = d.readInt();
		this.isFinalTransitionFLAG = d.readShort();

		this.pointsToSentinelOffset = d.readInt();
		this.pointsToSentinelFLAG = d.readShort();

		this.usesRelativePointerOffset = d.readInt();
		this.usesRelativePointerFLAG = d.readShort();

		this.isNegativeOffset = d.readInt();
		this.isNegativeFLAG = d.readShort();

		this.labelBytes = d.readInt();
		this.labelFLAG = d.readInt();

		this.jumpTransitionOffset = d.readInt();
		this.jumpTransitionNumBytes = d.readInt();

		int size = d.readInt();
		this.alphabet = new char[size];
		for (int i = 0; i < size; i++)
			this.alphabet[i] = d.readChar();

		// Not stored on disk; derived again so that label lookups work after loading.
		this.charEncoding = new int[Character.MAX_VALUE
				- Character.MIN_VALUE + 1];
		Arrays.fill(this.charEncoding, -1);
		for (int i = 0; i < size; i++)
			charEncoding[this.alphabet[i]] = i;

		size = d.readInt();

		this.transitions = new byte[size];
		d.readFully(this.transitions, 0, size);

		return true;
	}

	/**
	 * Reads the layout written by writeToByteBuffer from the buffer's current position and leaves
	 * any trailing bytes unread.
	 */
	@Override
	public boolean readFromByteBuffer(ByteBuffer b) {

		this.numTransitions = b.getInt();
		this.numStates = b.getInt();

		this.transitionSize = b.getInt();

		this.nextTransitionInfoOffset = b.getInt();
		this.nextTransitionInfoFLAG = b.getShort();

		this.lastTransitionInfoOffset = b.getInt();
		this.lastTransitionInfoFLAG = b.getShort();

		this.isFinalTransitionOffset = b.getInt();
		this.isFinalTransitionFLAG = b.getShort();

		this.pointsToSentinelOffset = b.getInt();
		this.pointsToSentinelFLAG = b.getShort();

		this.usesRelativePointerOffset = b.getInt();
		this.usesRelativePointerFLAG = b.getShort();

		this.isNegativeOffset = b.getInt();
		this.isNegativeFLAG = b.getShort();

		this.labelBytes = b.getInt();
		this.labelFLAG = b.getInt();

		this.jumpTransitionOffset = b.getInt();
		this.jumpTransitionNumBytes = b.getInt();

		int size = b.getInt();
		this.alphabet = new char[size];
		for (int i = 0; i < size; i++)
			this.alphabet[i] = b.getChar();

		// Rebuilt here as in readFromDataInputStream; characters absent from the alphabet map to
		// -1.
		this.charEncoding = new int[Character.MAX_VALUE
				- Character.MIN_VALUE + 1];
		Arrays.fill(this.charEncoding, -1);
		for (int i = 0; i < size; i++)
			charEncoding[this.alphabet[i]] = i;

		size = b.getInt();

		this.transitions = new byte[size];
		b.get(this.transitions);

		return true;
	}
	
}
