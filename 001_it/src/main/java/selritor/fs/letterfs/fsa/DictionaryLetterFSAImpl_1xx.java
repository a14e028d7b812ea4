/*
 * Packs a letter automaton into one byte array of bit-packed transition records and reads it back
 * through small State and Transition views that hold nothing but a byte offset. Each initialize
 * method copies the alphabet, decides where the label index, the NEXT, LAST, final and sentinel
 * flags and an optional jump address sit in a record, and lays states out depth-first from a
 * stack. A chain can therefore continue with a short NEXT record that has no address, because the
 * target's records follow it directly. A second pass then rewrites the state numbers left in the
 * address fields into byte offsets. The initial state's records start at offset 0, and
 * constructTransTableForInitialState must run once the array is complete. The byte-buffer and
 * stream methods save and restore the layout fields, the alphabet and the array in one fixed order
 * that readers must follow exactly.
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
import selritor.util.mapping.StaticCharToIntMap;

/**
 * Stores every transition as a variable-length record in transitions; a state has no record of its
 * own and is identified by the byte offset of its first transition.
 */
public class DictionaryLetterFSAImpl_1xx extends DictionaryLetterFSA {


   /**
    * Counts copied from the source automaton by the initialize methods or read back from a saved
    * image; they are reported as given and never recounted from transitions.
    */
   private int numTransitions;
   private int numStates;
   /**
    * Label characters in the source automaton's order; a record stores a position in this array
    * rather than the char itself.
    */
   private char[] alphabet;
   /**
    * Concatenated records; a state's transitions are contiguous and the last one carries the LAST
    * flag. A full record is transitionSize bytes long, while a NEXT or sentinel record stops at
    * jumpTransitionOffset because it has no address.
    */
   protected byte[] transitions;

   /**
    * Length of a full record: jumpTransitionOffset bytes of label and flags plus
    * jumpTransitionNumBytes of address.
    */
   private int   transitionSize;
   /** offset of transition, i.e. position in transition array is 
    * entry position+nextTransitionInfoOffset 
    */
   private int   nextTransitionInfoOffset;
   /** Byte in transition that encodes is "NEXT" is read like this:
    * (transitions[entry + infoByte] & nextTransitionInfoFLAG) != 0  <=> transition is "NEXT" transition 
    */
   private short nextTransitionInfoFLAG;
   /** offset of transition, i.e. position in transition array is 
    * entry position+lastTransitionInfoOffset 
    */
   private int   lastTransitionInfoOffset;
   /** Byte in transition that encodes is "LAST" is read like this:
    * (transitions[entry + infoByte] & lastTransitionInfoFLAG) != 0  <=> transition is "LAST" transition 
    */
   private short lastTransitionInfoFLAG;
   
   /** offset of transition, i.e. position in transition array is 
    * entry position+isFinalTransitionOffset 
    */
   private int   isFinalTransitionOffset;
   /** Byte in transition that encodes is "isFinal" is read like this:
    * (transitions[entry + infoByte] & isFinalTransitionFLAG) != 0  <=> transition is final according to 
    * the representation 
    */
   private short isFinalTransitionFLAG;
   
   /** offset of transition, i.e. position in transition array is 
    * entry position+pointsToSentinelOffset 
    */
   private int   pointsToSentinelOffset;
   /** Byte in transition that encodes is "pointsToSentinel" is read like this:
    * (transitions[entry + infoByte] & pointsToSentinelFLAG) != 0  <=> transition is sentinel transitions 
    */
   private short pointsToSentinelFLAG;
   
   
   
   /**
    * Number of bytes (1 or 2) the label index spans; the four flag bits start right after its last
    * bit.
    */
   private int   labelBytes;
   /**
    * Mask for the label bits in the label's last byte: the whole index when labelBytes is 1,
    * otherwise only the bits above the first eight.
    */
   private int   labelFLAG;
   
   /**
    * Byte position inside a record where the jump address starts; it is also the full length of a
    * NEXT or sentinel record.
    */
   private int jumpTransitionOffset;
   /**
    * Address width in whole bytes, derived from the bit count of the estimated array size.
    */
   private int jumpTransitionNumBytes;
   
   /**
    * Maps a label char to the index stored in records; it is rebuilt from alphabet whenever
    * alphabet is set.
    */
   private StaticCharToIntMap cEncoding;
   
   /**
    * Label-to-transition table for the initial state only, so that lookups from the start of the
    * automaton avoid a linear scan.
    */
   private HashMap<Character,DictionaryLetterFSA.Transition> targetTransForInitState;
   
   /**
    * The initial state is pushed first and placed at byte 0 by every initialize method, so a fixed
    * view at offset 0 stands for it.
    */
   private transient DictionaryLetterFSA.State initialState = new State(0);
   @Override
   public int getNumberOfTransitions() { return numTransitions;}
   @Override
   public int getNumberOfStates()      { return numStates;}
   @Override
   public CharacterArrayList getAlphabet() {
      // Builds a fresh list on each call, so callers can change the result without touching
      // alphabet.
      CharacterArrayList result = new CharacterArrayList();
      for (int i=0; i < this.alphabet.length; i++){
         result.add(alphabet[i]);
      }
      return result;
   }
   
   @Override
   public DictionaryLetterFSA.State getInitialState() { return initialState;}   
   
   
   
   /**
    * View on one record: it keeps only the record's offset and decodes each field from the shared
    * transitions array on every call, so it is cheap to create and reflects whatever array is
    * current.
    */
   private final class Transition implements DictionaryLetterFSA.Transition {
      
      
      private int offset; //the offset encodes the position in the transitions array belonging to this transition 
      
      public Transition (int offset) {
         this.offset = offset;
      }

      @Override
      public DictionaryLetterFSA.State getTargetState() {         
         // A sentinel target has no outgoing transitions, so no State is returned and the record
         // has no address to read.
         if ((transitions[this.offset+pointsToSentinelOffset] & pointsToSentinelFLAG) != 0) {
            return null;
         }
         // A NEXT record's target was popped right after its source and written immediately behind
         // it, so the target's first record starts where this short record ends.
         if ((transitions[this.offset+nextTransitionInfoOffset] & nextTransitionInfoFLAG) != 0){
            //"NEXT" edge, thus the target state is the one following this transition
            return new State(this.offset + jumpTransitionOffset);
         } else {
            // Otherwise the address field holds the absolute byte offset of the target's first
            // record, as rewritten by the pointer pass of the initialize methods.
            int targetAddress = 
               Memory.convertByteArrayToInt(
                     transitions,offset+jumpTransitionOffset,jumpTransitionNumBytes);
             return new State(targetAddress);  
         }
      }      
      @Override
      public char getLabel(){
         // The (int) cast sign-extends a negative byte, but the mask keeps only the label bits and
         // drops the flag bits that share the byte. With two label bytes, byte 0 (masked with 255)
         // gives the low eight bits and the masked second byte gives the high ones: index 300 is
         // stored as 44 and 1 and read back as 44 | 1<<8 = 300.
         if (labelBytes == 1) {
            return alphabet[ (int)transitions[this.offset] &  labelFLAG];
         } else {
            //pretty messy here, look through casts and operator precedence
            return alphabet[ ((int)transitions[this.offset] & 255) | ((transitions[this.offset+1] &  labelFLAG) << 8)];
         }
      }
      @Override
      public boolean pointsToFinalState() {
         // Finality is kept on the incoming transition rather than on the state; it was set from
         // isFinalState of the target when the record was written.
         if ((transitions[this.offset+isFinalTransitionOffset] & isFinalTransitionFLAG) != 0){
            return true;
         } else {
            return false;
         }
      }
      protected boolean isLast() {
         // Set only on the final record of a state's run; getNextTransition stops there.
         if ((transitions[this.offset+lastTransitionInfoOffset] & lastTransitionInfoFLAG) != 0){
            return true;
         } else {
            return false;
         }
      }
      protected boolean pointsToSentinel() {
         if ((transitions[this.offset+pointsToSentinelOffset] & pointsToSentinelFLAG) != 0){
            return true;
         } else {
            return false;
         }         
      }
      protected boolean next() {
         if ((transitions[this.offset+nextTransitionInfoOffset] & nextTransitionInfoFLAG) != 0){
            return true;
         } else {
            return false;
         }         
      }      
   }
   
   
   /**
    * View on a state that holds only the offset of its first record; two views are equal exactly
    * when their offsets match.
    */
   private final class State implements DictionaryLetterFSA.State {
      private int offset;
      public State(int offset) {
         this.offset = offset;
      }
      @Override
      public DictionaryLetterFSA.Transition getFirstTransition() {
         // A state's first record begins at the state's own offset, so no lookup is needed.
         return new Transition(this.offset);
      }
      @Override
      public DictionaryLetterFSA.Transition getNextTransition(DictionaryLetterFSA.Transition transition) {
         // The argument must be a Transition made by this class, since it is cast directly to
         // reach its offset.
         Transition myTransition = (Transition) transition; 
         // LAST ends the run; without it the walk would run on into the records of the state laid
         // out next.
         if (myTransition.isLast()) {
            return null;
         } else {        
            // Short records (NEXT or sentinel) have no address bytes, so the next record begins
            // jumpTransitionOffset bytes on, and a full record is transitionSize long. For
            // example, with a 2-byte offset and a 3-byte address, a record at 10 is followed at 12
            // or at 15.
            if (myTransition.next() || myTransition.pointsToSentinel()) {
               return new Transition(myTransition.offset + jumpTransitionOffset);
            } else {
               return new Transition(myTransition.offset + transitionSize);
            }
         }        
      }
      
      @Override
      public DictionaryLetterFSA.Transition getTransitionLabelledWith(char label) {
         // The initial state uses the precomputed map, which returns null for a missing label just
         // as the scan below does.
         if (this.equals(getInitialState())) {
            return targetTransForInitState.get(label);
         }
         DictionaryLetterFSA.Transition currentTransition;
         // Other states are scanned in stored order, so the cost grows with the out-degree and the
         // first record with a matching label is returned.
         for( currentTransition = this.getFirstTransition();
              currentTransition != null;
              currentTransition = this.getNextTransition(currentTransition) 
            ){
            if (currentTransition.getLabel() == label) {
               return currentTransition;
            }
         }
         return null;
      } 
     
      @Override
      public int hashCode(){
         // The offset alone identifies a state, so it serves as the hash and agrees with equals.
         return offset;        
      }
      @Override
      public boolean equals(Object o){
         // Expects o to be a State of this class; only the offsets are compared.
         if (this.offset == ((State)o).offset)
            { return true;}
          else
            {return false;}         
      }
      
   }
   
   
   /**
    * Must run after transitions and all layout fields are set, because it walks the initial
    * state's records. If two records share a label, the later one replaces the earlier in the map.
    */
   private void constructTransTableForInitialState(){
      this.targetTransForInitState = new HashMap<Character,DictionaryLetterFSA.Transition>();
      DictionaryLetterFSA.State initState = getInitialState(); 
      for (   DictionaryLetterFSA.Transition transition = initState.getFirstTransition();
              transition != null;
              transition = initState.getNextTransition(transition)
         ){
         this.targetTransForInitState.put(transition.getLabel(), transition);         
      }      
   }
   
   
   
   
   /**
    * Same encoding as initializeFrom, with a weaker sequential test (the target's in-degree is not
    * checked). It tracks queued states in alreadyInToBeProcessed and treats them like visited
    * ones, so a NEXT target is never already queued.
    */
   public void initializeFromX(LetterFSAInterface fsa) 
      throws FiniteStateProcessingException { 
      
      // currentByte and currentBit first track where each field of a record goes; currentByte is
      // later reused as the write position and then as the scan position.
      int currentByte = 0;
      int currentBit  = 0;
      
         numStates = fsa.getNumberOfStates();      
         numTransitions = fsa.getNumberOfTransitions();
                        
         CharacterArrayList alphabetChars = fsa.getAlphabet();
         
         int alphabetSize = alphabetChars.size();
         alphabet = new char[alphabetSize];
         for (int i=0; i < alphabetSize; i++){
            alphabet[i] = alphabetChars.get(i);
         }
         
         cEncoding = StaticCharToIntMap.createInstance(alphabet);
         
         // The label field is as wide as the bit count of the alphabet size, and the four flag
         // bits come right after it.
         int howManyBits = Memory.howManyBits(alphabetSize);
         
         if (howManyBits > 8) {
            // more than one byte needed for encoding a label
            this.labelBytes = 2;
            // For 10 label bits, byte 0 holds eight and the second byte gets mask ~(~0 << 2) = 3;
            // for 5 bits in one byte the mask is ~(~0 << 5) = 31.
            this.labelFLAG  = ~(~0 << (howManyBits-8));    
            currentBit      = howManyBits-8;
            currentByte     = 1;
         } else {
            //only one byte needed
            this.labelBytes = 1;
            this.labelFLAG  = ~(~0 << howManyBits);
            currentBit      = howManyBits;
         }
         
         // Each flag takes the next bit after the previous field and moves to bit 1 of the next
         // byte once the count passes 8. With 5 label bits, NEXT gets value 32, LAST 64 and final
         // 128, and the sentinel flag wraps to value 1 of byte 1.
         currentBit++;
         if (currentBit > 8) {
            currentBit = 1;
            currentByte++;
         }
         
         this.nextTransitionInfoOffset = currentByte;
         this.nextTransitionInfoFLAG   = (short)(1 << (currentBit-1));
         
         currentBit++;
         if (currentBit > 8) {
            currentBit = 1;
            currentByte++;
         }
         
         this.lastTransitionInfoOffset = currentByte;
         this.lastTransitionInfoFLAG   = (short)(1 << (currentBit-1));
                  
         currentBit++;
         if (currentBit > 8) {
            currentBit = 1;
            currentByte++;
         }
         
         this.isFinalTransitionOffset = currentByte;
         this.isFinalTransitionFLAG   = (short)(1 << (currentBit-1));
            
         currentBit++;
         if (currentBit > 8) {
            currentBit = 1;
            currentByte++;
         }
         
         this.pointsToSentinelOffset = currentByte;
         this.pointsToSentinelFLAG   = (short)(1 << (currentBit-1));
         
         IntArrayList states = fsa.getStates();
         // Finds the largest state number to size the per-state arrays; these arrays are indexed
         // directly by state number.
         int maxIndex = 0;int max = states.get(0);
         for (int i=1;i<states.size();i++) {
            if ((states.get(i)) > max) {
               max = states.get(i);
            }
         }
         // One past the largest state number, because the per-state arrays are indexed directly by
         // number; state numbers must be non-negative and getStates() non-empty, since get(0) is
         // read unconditionally.
         maxIndex = max + 1;
         
         int[] adressInTransitionArray     = new int[maxIndex];
         boolean[] sequentialState = new boolean[maxIndex];
         
         Arrays.fill(adressInTransitionArray, 0);
         Arrays.fill(sequentialState, false);
               
         InOutDegree[] inOut = FSAAuxilliaryFunctions.inOutDegree(fsa);
         
         int numberSequentialStates = 0;
         // A sequential state has exactly one incoming and one outgoing transition and no self
         // loop; it is written as a single record, so its successor can usually follow it directly
         // as a NEXT target.
         for (int i=0;i<states.size();i++){
            int nextState = states.get(i);
            if ( (inOut[nextState].getInDegree()==1) && 
                 (inOut[nextState].getOutDegree()==1) &&
                 (fsa.getTransitions(nextState).getTarget(0) !=nextState)   //no self loops      
                ) {
               sequentialState[nextState] = true;
               numberSequentialStates++;
            }
         }            
               
         // Upper bound on the bytes of all records, computed from the transition count, the fixed
         // part of a record (currentByte + 1, the future jumpTransitionOffset) and the number of
         // sequential states, whose records may need no address.
         int howManyBytesForTransitions = 
            computNumberOfBytesForTransitionArray(numTransitions,currentByte + 1,numberSequentialStates);      
         
         int howmanyBitsforTransitionIndex = Memory.howManyBits(howManyBytesForTransitions);
         
         // The address width is the bit count of that bound rounded up to whole bytes; 17 bits,
         // for example, gives 17/8 = 2 plus one for the remainder, so 3 bytes.
         this.jumpTransitionNumBytes = howmanyBitsforTransitionIndex / 8;
         if ((howmanyBitsforTransitionIndex % 8) != 0) {
            this.jumpTransitionNumBytes++;
         }         
         // currentByte is the last byte used by label and flags; the address begins one byte
         // later.
         currentByte++;
         this.transitionSize          = currentByte+this.jumpTransitionNumBytes;
         this.jumpTransitionOffset    = currentByte;
         
      
         // Scratch array of the estimated size; after the loop the real array is cut to the bytes
         // actually written.
         byte[] tempTransitions = new byte[howManyBytesForTransitions + 1];
         Arrays.fill(tempTransitions, (byte)0);
         boolean[] visited = new boolean[maxIndex];
         Arrays.fill(visited, false);
         boolean[] alreadyInToBeProcessed = new boolean[maxIndex];
         Arrays.fill(alreadyInToBeProcessed, false);         
         
         // Used as a stack through removeLast, so states are placed depth-first; the initial state
         // is pushed first and therefore lands at byte 0.
         IntArrayList statesToBeProcessed = new IntArrayList(numStates/2);
         statesToBeProcessed.add(fsa.getInitialState());
         currentByte = 0;
         int transitionCount = 0;
         while(!statesToBeProcessed.empty()){
            int nextState = statesToBeProcessed.removeLast();
            visited[nextState] = true;
            // Records where this state's records begin; the pointer pass later turns stored state
            // numbers into these offsets.
            adressInTransitionArray[nextState] = currentByte;
            // A sequential state emits exactly one record, always marked LAST.
            if (sequentialState[nextState]) { 
               TransitionArrayList newTransitions = fsa.getTransitions(nextState);               
                  int targetState =  newTransitions.getTarget(0);
                  boolean isFinal = fsa.isFinalState(targetState);
                  boolean isNext  = true;
                  boolean pointsToSentinel = false;
                  // A target without outgoing transitions becomes a sentinel record with no
                  // address and is never queued.
                  if (inOut[targetState].getOutDegree()==0) {
                     isNext = false;
                     pointsToSentinel = true;                 
                  } else {
                     // A target that is already placed, or already waiting on the stack, cannot be
                     // laid out right behind this record, so it gets a full record with an
                     // address.
                     if (visited[targetState] || alreadyInToBeProcessed[targetState]){
                        isNext = false;
                     } else if ( ! alreadyInToBeProcessed[targetState]) {
                        // Pushing the target last makes it the next pop, so its records start
                        // right after this short NEXT record.
                        statesToBeProcessed.add(targetState);
                        alreadyInToBeProcessed[targetState] = true;                        
                     }
                  } 
                  int charIndex = (int)cEncoding.getInt(newTransitions.getSymbol(0));
                  int consumedBytes = 
                     insertTransition(tempTransitions,currentByte,
                                   charIndex,true,isNext,isFinal,pointsToSentinel,targetState);
                  transitionCount++;
                  currentByte += consumedBytes;       
            } else {
               // The other records are written first, and the first non-sentinel target that is
               // neither placed nor queued is held back, so that it can be written as the closing
               // NEXT record and placed immediately after it.
               TransitionArrayList newTransitions = fsa.getTransitions(nextState);
               boolean foundOneNotVisited = false;
               int whichIsNotVisited = 0;
               for (int j=0;j<newTransitions.size();j++) {
                  int targetState = newTransitions.getTarget(j);
                  boolean pointsToSentinel = false;
                  boolean isFinal = false;
                  if (inOut[targetState].getOutDegree()==0) {
                     pointsToSentinel = true;                 
                  } 
                  // A placed or queued target needs no queueing, but it still falls through and is
                  // written below as a full record with an address.
                  if ( visited[targetState] || alreadyInToBeProcessed[targetState] ) {
                     //visited or already queued state...
                  } else if ( foundOneNotVisited || pointsToSentinel) {     
                     // not the first unvisited target: queue it unless it is the sentinel
                     if ( (!pointsToSentinel) && targetState != newTransitions.getTarget(whichIsNotVisited)) {
                        // The held-back target is marked only after the loop, so comparing against
                        // it keeps a second transition of this state to the same target from
                        // pushing it here as well; that transition is still written as a full
                        // record.
                        statesToBeProcessed.add(targetState);
                        alreadyInToBeProcessed[targetState] = true;
                     }
                  } else {
                     //not visited state, first one this
                     foundOneNotVisited = true;
                     whichIsNotVisited = j;
                     // Skips writing this record now; it is written after the loop.
                     continue;                  
                  }                  
                  char label = newTransitions.getSymbol(j);
                  isFinal = fsa.isFinalState(targetState);                  
                  int consumedBytes = 0;
                  // A record is marked LAST here only when it is the state's final transition and
                  // no NEXT record will follow it.
                  if ((j == newTransitions.size()-1) && (!foundOneNotVisited)){
                     int charIndex = (int)cEncoding.getInt(label);
                     consumedBytes = 
                        insertTransition(tempTransitions,currentByte,
                                         charIndex,true,false,isFinal,pointsToSentinel,targetState);                     
                  } else {
                     int charIndex = (int)cEncoding.getInt(label);
                     consumedBytes = 
                        insertTransition(tempTransitions,currentByte,
                                      charIndex,false,false,isFinal,pointsToSentinel,targetState);
                  }
                  transitionCount++;                  
                  currentByte += consumedBytes;                           
               }
               // The NEXT record comes last, with LAST and NEXT set; the 0 passed as the address
               // is never stored, because insertTransition writes no address for NEXT records.
               if (foundOneNotVisited) {
                  int j = whichIsNotVisited;
                  int targetState = newTransitions.getTarget(j);
                  // the first unvisited target becomes the NEXT transition, stored last
                  boolean isFinal = fsa.isFinalState(targetState);
                  char label = newTransitions.getSymbol(j);
                  int charIndex = (int)cEncoding.getInt(label);
                  int consumedBytes = 
                     insertTransition(tempTransitions,currentByte,
                                      charIndex,true,true,isFinal,false,0);
                   transitionCount++;                  
                   currentByte += consumedBytes;
                   // Pushing the target last makes it the next pop. If it is already marked as
                   // queued, it would be placed twice, so construction stops with
                   // FiniteStateProcessingException.
                   if (!alreadyInToBeProcessed[targetState]){
                     statesToBeProcessed.add(targetState);
                     alreadyInToBeProcessed[targetState] = true;
                   } else {
                      throw new FiniteStateProcessingException("some problem while processing fsa");
                   }
               }
            }
         }
         
         // Cuts the scratch array down to exactly the bytes written.
         this.transitions = new byte[currentByte];
         System.arraycopy(tempTransitions,0,this.transitions,0,transitions.length);
         
         //set pointers right
         currentByte = 0;
         int[] pointerCounts = new int[4];
         pointerCounts[0] = 0;pointerCounts[1] = 0;pointerCounts[2] = 0;pointerCounts[3] = 0;
         int nextCount = 0;
         // Records are parsed back to back, each one's length taken from its own NEXT and sentinel
         // flags, and every full record's placeholder state number is replaced by that state's
         // byte offset. For example, a record holding state 7, with state 7 placed at byte 120, is
         // rewritten to hold 120.
         while (currentByte < transitions.length) { 
            boolean isNext              =  (transitions[currentByte + nextTransitionInfoOffset] & nextTransitionInfoFLAG) !=0;
            boolean pointsToSentinel =    (transitions[currentByte + pointsToSentinelOffset]    & pointsToSentinelFLAG) !=0; 
            if (isNext || pointsToSentinel) {
               currentByte += jumpTransitionOffset;
               nextCount++;
            } else {
               int address = Memory.convertByteArrayToInt(transitions,currentByte+jumpTransitionOffset, jumpTransitionNumBytes);                  
               if ( Math.abs(adressInTransitionArray[address] - currentByte) < 256) {
                  pointerCounts[0]++;
               } else if ( Math.abs(adressInTransitionArray[address] - currentByte) < 65536) {
                  pointerCounts[1]++;
               } else if ( Math.abs(adressInTransitionArray[address] - currentByte) < 16777216) {
                  pointerCounts[2]++;
               } else {
                  pointerCounts[3]++;
               }                  
               Memory.convertIntToByteArray((int)adressInTransitionArray[address],transitions,currentByte+jumpTransitionOffset,jumpTransitionNumBytes);                  
               currentByte += transitionSize;
            }                  
         }
                                    
          
         // don't need arrays anymore, delete them
         adressInTransitionArray = null;
         sequentialState = null;
         tempTransitions = null;
         visited = null;
         statesToBeProcessed = null;
         
      // Built last, because it walks the finished transitions array starting at offset 0.
      constructTransTableForInitialState();
      
   }
   
   
   /**
    * Lays out records like initializeFromX, but the sequential test also requires the successor to
    * have in-degree 1, and one inForProcessing mark covers both queued states and the held-back
    * NEXT target.
    */
   @Override
   public void initializeFrom(LetterFSAInterface fsa) { 
      
      int currentByte = 0;
      int currentBit  = 0;
      
         numStates = fsa.getNumberOfStates();      
         numTransitions = fsa.getNumberOfTransitions();
                        
         CharacterArrayList alphabetChars = fsa.getAlphabet();
         
         int alphabetSize = alphabetChars.size();
         alphabet = new char[alphabetSize];
         for (int i=0; i < alphabetSize; i++){
            alphabet[i] = alphabetChars.get(i);
         }
         
         cEncoding = StaticCharToIntMap.createInstance(alphabet);
         
         int howManyBits = Memory.howManyBits(alphabetSize);
         
         if (howManyBits > 8) {
            // more than one byte needed for encoding a label
            this.labelBytes = 2;
            this.labelFLAG  = ~(~0 << (howManyBits-8));    
            currentBit      = howManyBits-8;
            currentByte     = 1;
         } else {
            //only one byte needed
            this.labelBytes = 1;
            this.labelFLAG  = ~(~0 << howManyBits);
            currentBit      = howManyBits;
         }
         
         currentBit++;
         if (currentBit > 8) {
            currentBit = 1;
            currentByte++;
         }
         
         this.nextTransitionInfoOffset = currentByte;
         this.nextTransitionInfoFLAG   = (short)(1 << (currentBit-1));
         
         currentBit++;
         if (currentBit > 8) {
            currentBit = 1;
            currentByte++;
         }
         
         this.lastTransitionInfoOffset = currentByte;
         this.lastTransitionInfoFLAG   = (short)(1 << (currentBit-1));
                  
         currentBit++;
         if (currentBit > 8) {
            currentBit = 1;
            currentByte++;
         }
         
         this.isFinalTransitionOffset = currentByte;
         this.isFinalTransitionFLAG   = (short)(1 << (currentBit-1));
            
         currentBit++;
         if (currentBit > 8) {
            currentBit = 1;
            currentByte++;
         }
         
         this.pointsToSentinelOffset = currentByte;
         this.pointsToSentinelFLAG   = (short)(1 << (currentBit-1));
         
         IntArrayList states = fsa.getStates();
         int maxIndex = 0;int max = states.get(0);
         for (int i=1;i<states.size();i++) {
            if ((states.get(i)) > max) {
               max = states.get(i);
            }
         }
         maxIndex = max + 1;
         
         int[] adressInTransitionArray     = new int[maxIndex];
         boolean[] sequentialState = new boolean[maxIndex];
         
         Arrays.fill(adressInTransitionArray, 0);
         Arrays.fill(sequentialState, false);
               
         // In- and out-degrees indexed by state number; out-degree 0 marks a target as a sentinel
         // throughout the layout.
         InOutDegree[] inOut = FSAAuxilliaryFunctions.inOutDegree(fsa);
         
         int numberSequentialStates = 0;
         for (int i=0;i<states.size();i++){
            int nextState = states.get(i);// only states with numOfTrans = 1 and where this transition is the only transition leading to 
            //next node get sequential
            if ( (inOut[nextState].getInDegree()==1) && 
                 (inOut[nextState].getOutDegree()==1) &&  // only 1 transition
                 (inOut[fsa.getTransitions(nextState).getTarget(0)].getInDegree()==1)&&  // this transition only one going to that state
                 (fsa.getTransitions(nextState).getTarget(0) !=nextState)                // no loops formed by this
                ) {
               sequentialState[nextState] = true;
               numberSequentialStates++;
            }
         }            
               
         int howManyBytesForTransitions = 
            computNumberOfBytesForTransitionArray(numTransitions,currentByte + 1,numberSequentialStates);
         
         int howmanyBitsforTransitionIndex = Memory.howManyBits(howManyBytesForTransitions);
         
         this.jumpTransitionNumBytes = howmanyBitsforTransitionIndex / 8;
         if ((howmanyBitsforTransitionIndex % 8) != 0) {
            this.jumpTransitionNumBytes++;
         }
         currentByte++;
         this.transitionSize          = currentByte+this.jumpTransitionNumBytes;
         this.jumpTransitionOffset    = currentByte;
         
      
         byte[] tempTransitions = new byte[howManyBytesForTransitions + 1];
         Arrays.fill(tempTransitions, (byte)0);
         boolean[] visited = new boolean[maxIndex];
         Arrays.fill(visited, false);
         //marks states that are already queued or chosen as a NEXT target
         boolean[] inForProcessing = new boolean[maxIndex];
         Arrays.fill(inForProcessing, false);               
         
         IntArrayList statesToBeProcessed = new IntArrayList(numStates/2);
         statesToBeProcessed.add(fsa.getInitialState());
         currentByte = 0;
         int transitionCount = 0;
         while(!statesToBeProcessed.empty()){
            int nextState = statesToBeProcessed.removeLast();
            visited[nextState] = true;
            adressInTransitionArray[nextState] = currentByte;
            if (sequentialState[nextState]) { //nextState must have outDegree = 1
               TransitionArrayList newTransitions = fsa.getTransitions(nextState);               
                  int targetState =  newTransitions.getTarget(0); 
                  boolean isFinal = fsa.isFinalState(targetState);
                  boolean isNext  = true;
                  boolean pointsToSentinel = false;
                  if (inOut[targetState].getOutDegree()==0) {
                     isNext = false;
                     pointsToSentinel = true;                 
                  } else {
                     // With the successor's in-degree of 1 checked above, this state is its only
                     // predecessor, so no other state can have queued it; visited covers a target
                     // that is already placed, such as the initial state.
                     if (visited[targetState]){
                        isNext = false;
                     } else {
                        statesToBeProcessed.add(targetState);
                        inForProcessing[targetState] = true;
                     }
                  } 
                  int charIndex = (int)cEncoding.getInt(newTransitions.getSymbol(0));
                  int consumedBytes = 
                     insertTransition(tempTransitions,currentByte,
                                   charIndex,true,isNext,isFinal,pointsToSentinel,targetState);
                  transitionCount++;
                  currentByte += consumedBytes;       
            } else {
               TransitionArrayList newTransitions = fsa.getTransitions(nextState);
               boolean foundOneNotVisited = false;
               int whichIsNotVisited = 0;
               for (int j=0;j<newTransitions.size();j++) {
                  int targetState = newTransitions.getTarget(j);
                  boolean pointsToSentinel = false;
                  boolean isFinal = false;
                  if (inOut[targetState].getOutDegree()==0) {
                     pointsToSentinel = true;                 
                  } 
                  if ( visited[targetState] || inForProcessing[targetState]) { 
                    //already visited or queued: nothing to queue
                  } else if (foundOneNotVisited || pointsToSentinel) { 
                     //It is not the first one not visited => put in todo, 
                     //but only if it is not the sentinel
                     if (!pointsToSentinel){                     
                        statesToBeProcessed.add(targetState);
                        inForProcessing[targetState] = true;
                     }
                  } else {
                     //not visited state so far, first one this
                     foundOneNotVisited = true;
                     whichIsNotVisited = j;
                     // Marking it now sends later transitions of this state to the same target
                     // into the first branch, so they get full records and the target is pushed
                     // only once, after the loop.
                     inForProcessing[targetState] = true; 
                     continue;                  
                  }                  
                  char label = newTransitions.getSymbol(j);
                  isFinal = fsa.isFinalState(targetState);                  
                  int consumedBytes = 0;
                  if ((j == newTransitions.size()-1) && (!foundOneNotVisited)){
                     int charIndex = (int)cEncoding.getInt(label);
                     consumedBytes = 
                        insertTransition(tempTransitions,currentByte,
                                         charIndex,true,false,isFinal,pointsToSentinel, targetState);                     
                  } else {
                     int charIndex = (int)cEncoding.getInt(label);
                     consumedBytes = 
                        insertTransition(tempTransitions,currentByte,
                                      charIndex,false,false,isFinal,pointsToSentinel,targetState);
                  }
                  transitionCount++;                  
                  currentByte += consumedBytes;                           
               }
               if (foundOneNotVisited) {
                  int j = whichIsNotVisited;
                  int targetState = newTransitions.getTarget(j);
                  // the first unvisited target becomes the NEXT transition, stored last
                  boolean isFinal = fsa.isFinalState(targetState);
                  char label = newTransitions.getSymbol(j);
                  int charIndex = (int)cEncoding.getInt(label);
                  int consumedBytes = 
                     insertTransition(tempTransitions,currentByte,
                                      charIndex,true,true,isFinal,false, 0);
                   transitionCount++;                  
                   currentByte += consumedBytes;
                   // Pushed last so that it is the next pop and its records begin right behind
                   // this NEXT record.
                   statesToBeProcessed.add(targetState);
               }
            }
         }
         
         this.transitions = new byte[currentByte];
         System.arraycopy(tempTransitions,0,this.transitions,0,transitions.length);
         
         //set pointers right
         currentByte = 0;
         int[] pointerCounts = new int[4];
         pointerCounts[0] = 0;pointerCounts[1] = 0;pointerCounts[2] = 0;pointerCounts[3] = 0;
         int nextCount = 0;
         while (currentByte < transitions.length) { 
            boolean isNext              =  (transitions[currentByte + nextTransitionInfoOffset] & nextTransitionInfoFLAG) !=0;
            boolean pointsToSentinel =    (transitions[currentByte + pointsToSentinelOffset]    & pointsToSentinelFLAG) !=0; 
            if (isNext || pointsToSentinel) {
               currentByte += jumpTransitionOffset;
               nextCount++;
            } else {
               int address = Memory.convertByteArrayToInt(transitions,currentByte+jumpTransitionOffset, jumpTransitionNumBytes);                  
               if ( Math.abs(adressInTransitionArray[address] - currentByte) < 256) {
                  pointerCounts[0]++;
               } else if ( Math.abs(adressInTransitionArray[address] - currentByte) < 65536) {
                  pointerCounts[1]++;
               } else if ( Math.abs(adressInTransitionArray[address] - currentByte) < 16777216) {
                  pointerCounts[2]++;
               } else {
                  pointerCounts[3]++;
               }                  
               Memory.convertIntToByteArray((int)adressInTransitionArray[address],transitions,currentByte+jumpTransitionOffset,jumpTransitionNumBytes);                  
               currentByte += transitionSize;
            }                  
         }
                                    
          
         // don't need arrays anymore, delete them
         adressInTransitionArray = null;
         sequentialState = null;
         tempTransitions = null;
         visited = null;
         statesToBeProcessed = null;
         
      constructTransTableForInitialState();
      
   }
   
   
   /**
    * Variant with no queued marker: a state may be pushed several times and is placed at its first
    * pop, and later pops of it are skipped.
    */
   public void initializeFromOld(LetterFSAInterface fsa) {
      
      int currentByte = 0;
      int currentBit  = 0;
      
         numStates = fsa.getNumberOfStates();      
         numTransitions = fsa.getNumberOfTransitions();
                        
         CharacterArrayList alphabetChars = fsa.getAlphabet();
         
         int alphabetSize = alphabetChars.size();
         alphabet = new char[alphabetSize];
         for (int i=0; i < alphabetSize; i++){
            alphabet[i] = alphabetChars.get(i);
         }
         
         cEncoding = StaticCharToIntMap.createInstance(alphabet);
         
         int howManyBits = Memory.howManyBits(alphabetSize);
         
         if (howManyBits > 8) {
            // more than one byte needed for encoding a label
            this.labelBytes = 2;
            this.labelFLAG  = ~(~0 << (howManyBits-8));    
            currentBit      = howManyBits-8;
            currentByte     = 1;
         } else {
            //only one byte needed
            this.labelBytes = 1;
            this.labelFLAG  = ~(~0 << howManyBits);
            currentBit      = howManyBits;
         }
         
         currentBit++;
         if (currentBit > 8) {
            currentBit = 1;
            currentByte++;
         }
         
         this.nextTransitionInfoOffset = currentByte;
         this.nextTransitionInfoFLAG   = (short)(1 << (currentBit-1));
         
         currentBit++;
         if (currentBit > 8) {
            currentBit = 1;
            currentByte++;
         }
         
         this.lastTransitionInfoOffset = currentByte;
         this.lastTransitionInfoFLAG   = (short)(1 << (currentBit-1));
                  
         currentBit++;
         if (currentBit > 8) {
            currentBit = 1;
            currentByte++;
         }
         
         this.isFinalTransitionOffset = currentByte;
         this.isFinalTransitionFLAG   = (short)(1 << (currentBit-1));
            
         currentBit++;
         if (currentBit > 8) {
            currentBit = 1;
            currentByte++;
         }
         
         this.pointsToSentinelOffset = currentByte;
         this.pointsToSentinelFLAG   = (short)(1 << (currentBit-1));
         
         IntArrayList states = fsa.getStates();
         int maxIndex = 0;int max = states.get(0);
         for (int i=1;i<states.size();i++) {
            if ((states.get(i)) > max) {
               max = states.get(i);
            }
         }
         maxIndex = max + 1;
         
         int[] adressInTransitionArray     = new int[maxIndex];
         boolean[] sequentialState = new boolean[maxIndex];
         
         Arrays.fill(adressInTransitionArray, 0);
         Arrays.fill(sequentialState, false);
               
         InOutDegree[] inOut = FSAAuxilliaryFunctions.inOutDegree(fsa);
         
         int numberSequentialStates = 0;
         for (int i=0;i<states.size();i++){
            int nextState = states.get(i);
            if ( (inOut[nextState].getInDegree()==1) && 
                 (inOut[nextState].getOutDegree()==1) &&
                 (fsa.getTransitions(nextState).getTarget(0) !=nextState)   //no self loops      
                ) {
               sequentialState[nextState] = true;
               numberSequentialStates++;
            }
         }            
               
         int howManyBytesForTransitions = 
            computNumberOfBytesForTransitionArray(numTransitions,currentByte + 1,numberSequentialStates);      
         
         int howmanyBitsforTransitionIndex = Memory.howManyBits(howManyBytesForTransitions);
         
         this.jumpTransitionNumBytes = howmanyBitsforTransitionIndex / 8;
         if ((howmanyBitsforTransitionIndex % 8) != 0) {
            this.jumpTransitionNumBytes++;
         }         
         currentByte++;
         this.transitionSize          = currentByte+this.jumpTransitionNumBytes;
         this.jumpTransitionOffset    = currentByte;
         
      
         byte[] tempTransitions = new byte[howManyBytesForTransitions + 1];
         Arrays.fill(tempTransitions, (byte)0);
         boolean[] visited = new boolean[maxIndex];
         Arrays.fill(visited, false);
         
         IntArrayList statesToBeProcessed = new IntArrayList(numStates/2);
         statesToBeProcessed.add(fsa.getInitialState());
         currentByte = 0;
         while(!statesToBeProcessed.empty()){
            int nextState = statesToBeProcessed.removeLast();
            // A state pushed by several states is placed only at its first pop.
            if (visited[nextState]) {
               continue;
            }
            visited[nextState] = true;
            adressInTransitionArray[nextState] = currentByte;
            if (sequentialState[nextState]) { 
               TransitionArrayList newTransitions = fsa.getTransitions(nextState);               
                  int targetState =  newTransitions.getTarget(0);
                  boolean isFinal = fsa.isFinalState(targetState);
                  boolean isNext  = true;
                  boolean pointsToSentinel = false;
                  if (inOut[targetState].getOutDegree()==0) {
                     isNext = false;
                     pointsToSentinel = true;                 
                  } else {
                     // Only placed states count as visited here, so a target still waiting deeper
                     // on the stack is pushed again and becomes a NEXT target; its older stack
                     // entry is skipped when it is popped.
                     if (visited[targetState]){
                        isNext = false;
                     } else {
                        statesToBeProcessed.add(targetState);
                     }
                  } 
                  int charIndex = (int)cEncoding.getInt(newTransitions.getSymbol(0));
                  int consumedBytes = 
                     insertTransition(tempTransitions,currentByte,
                                   charIndex,true,isNext,isFinal,pointsToSentinel,targetState);
                  currentByte += consumedBytes;       
            } else {
               TransitionArrayList newTransitions = fsa.getTransitions(nextState);
               boolean foundOneNotVisited = false;
               int whichIsNotVisited = 0;
               for (int j=0;j<newTransitions.size();j++) {
                  int targetState = newTransitions.getTarget(j);
                  boolean pointsToSentinel = false;
                  boolean isFinal = false;
                  if (inOut[targetState].getOutDegree()==0) {
                     pointsToSentinel = true;                 
                  } 
                  // With no queued marker, an unplaced target may be pushed once for each
                  // transition that reaches it.
                  if ( visited[targetState] ) {
                     //visited state... 
                  } else if ( foundOneNotVisited || pointsToSentinel ) {
                     if ( !pointsToSentinel) {
                        statesToBeProcessed.add(targetState);
                     }
                  } else {
                     //not visited state, first one this
                     foundOneNotVisited = true;
                     whichIsNotVisited = j;
                     continue;                  
                  }                  
                  char label = newTransitions.getSymbol(j);
                  isFinal = fsa.isFinalState(targetState);                  
                  int consumedBytes = 0;
                  if ((j == newTransitions.size()-1) && (!foundOneNotVisited)){
                     int charIndex = (int)cEncoding.getInt(label);
                     consumedBytes = 
                        insertTransition(tempTransitions,currentByte,
                                         charIndex,true,false,isFinal,pointsToSentinel, targetState);                     
                  } else {
                     int charIndex = (int)cEncoding.getInt(label);
                     consumedBytes = 
                        insertTransition(tempTransitions,currentByte,
                                      charIndex,false,false,isFinal,pointsToSentinel,targetState);
                  }
                  currentByte += consumedBytes;                           
               }
               if (foundOneNotVisited) {
                  int j = whichIsNotVisited;
                  int targetState = newTransitions.getTarget(j);
                  // the first unvisited target becomes the NEXT transition, stored last
                  boolean isFinal = fsa.isFinalState(targetState);
                  char label = newTransitions.getSymbol(j);
                  int charIndex = (int)cEncoding.getInt(label);
                  int consumedBytes = 
                     insertTransition(tempTransitions,currentByte,
                                      charIndex,true,true,isFinal,false, 0);
                   currentByte += consumedBytes;
                   // Pushed last so that it is the next pop; the visited check at the top then
                   // skips any copy left lower on the stack.
                   statesToBeProcessed.add(targetState);
               }
            }
         }
         
         this.transitions = new byte[currentByte];
         System.arraycopy(tempTransitions,0,this.transitions,0,transitions.length);
         
         //set pointers right
         currentByte = 0;
         int[] pointerCounts = new int[4];
         pointerCounts[0] = 0;pointerCounts[1] = 0;pointerCounts[2] = 0;pointerCounts[3] = 0;
         int nextCount = 0;
         while (currentByte < transitions.length) { 
            boolean isNext           = (transitions[currentByte + nextTransitionInfoOffset] & nextTransitionInfoFLAG) !=0;
            boolean pointsToSentinel = (transitions[currentByte + pointsToSentinelOffset]   & pointsToSentinelFLAG  ) !=0; 
            if (isNext || pointsToSentinel) {
               currentByte += jumpTransitionOffset;
               nextCount++;
            } else {
               int address = Memory.convertByteArrayToInt(transitions,currentByte+jumpTransitionOffset, jumpTransitionNumBytes);                  
               if ( Math.abs(adressInTransitionArray[address] - currentByte) < 256) {
                  pointerCounts[0]++;
               } else if ( Math.abs(adressInTransitionArray[address] - currentByte) < 65536) {
                  pointerCounts[1]++;
               } else if ( Math.abs(adressInTransitionArray[address] - currentByte) < 16777216) {
                  pointerCounts[2]++;
               } else {
                  pointerCounts[3]++;
               }                  
               Memory.convertIntToByteArray((int)adressInTransitionArray[address],transitions,currentByte+jumpTransitionOffset,jumpTransitionNumBytes);                  
               currentByte += transitionSize;
            }                  
         }
                                    
          
         // don't need arrays anymore, delete them
         adressInTransitionArray = null;
         sequentialState = null;
         tempTransitions = null;
         visited = null;
         statesToBeProcessed = null;
         
      constructTransTableForInitialState();
      
   }
   
   
   /**
    * Recurses depth-first through every path from state, printing the prefix plus the label
    * whenever a transition reaches a final state. Recursion stops at sentinel transitions, whose
    * getTargetState is null, and a word reachable along several paths is printed once per path.
    */
   public void printAtState (String currentEntry, DictionaryLetterFSA.State state) {
      DictionaryLetterFSA.Transition nextTransition;
      for (   nextTransition = state.getFirstTransition();
              nextTransition != null ;
              nextTransition = state.getNextTransition(nextTransition)
          ){
         String nextLabel = new Character(nextTransition.getLabel()).toString();
         if (nextTransition.pointsToFinalState()){
            System.out.println("ENTRY: "+currentEntry+nextLabel);
         }
         DictionaryLetterFSA.State nextState = nextTransition.getTargetState();
         if (nextState != null) {
            printAtState(currentEntry+nextLabel,nextState);
         }
      }
   }
   

   
   private int insertTransition(byte[] trans, int position, int label, boolean last, 
                                boolean next, boolean isFinal, boolean pointsToSentinel, int targetAddress) {      
      // The label is written first because the plain assignment overwrites whole bytes that the
      // flag bits share; each flag is then set with OR or cleared with AND, which leaves the other
      // bits of its byte intact.
      if (labelBytes == 1) {
         trans[position] = (byte)(label & labelFLAG);
      } else {
         trans[position]   = (byte)(label & 255);
         trans[position+1] = (byte)((label >>> 8) &  labelFLAG);
      }
      
      if (last) {
          trans[position+lastTransitionInfoOffset] = (byte)
              (trans[position+lastTransitionInfoOffset] | lastTransitionInfoFLAG);            
      } else {
          trans[position+lastTransitionInfoOffset] = (byte)
              (trans[position+lastTransitionInfoOffset] & (~lastTransitionInfoFLAG));
      }
      if (next) {
            trans[position+nextTransitionInfoOffset] = (byte)
                (trans[position+nextTransitionInfoOffset] | nextTransitionInfoFLAG);         
      } else {
            trans[position+nextTransitionInfoOffset] = (byte)
                (trans[position+nextTransitionInfoOffset] & (~nextTransitionInfoFLAG));
      }
      if (isFinal) {
            trans[position+isFinalTransitionOffset] = (byte)
                (trans[position+isFinalTransitionOffset] | isFinalTransitionFLAG);      
      } else {
            trans[position+isFinalTransitionOffset] = (byte)
                (trans[position+isFinalTransitionOffset] & (~isFinalTransitionFLAG));
      }
      if (pointsToSentinel) {
            trans[position+pointsToSentinelOffset]  = (byte)
               (trans[position+pointsToSentinelOffset]  | pointsToSentinelFLAG );      
      } else {
            trans[position+pointsToSentinelOffset]  = (byte)
               (trans[position+pointsToSentinelOffset]  & ~pointsToSentinelFLAG );      
      }      
      
      // NEXT and sentinel records carry no address, so the bytes past jumpTransitionOffset are
      // left free for the following record.
      if ( (!next)  &&  (!pointsToSentinel)       ) {
         Memory.convertIntToByteArray((int)targetAddress,trans,position+jumpTransitionOffset,jumpTransitionNumBytes); 
      }
      // The returned length is what the caller adds to its write position, and it matches the
      // length rule used by getNextTransition and the pointer pass.
      if ( (!next)  &&  (!pointsToSentinel)       ) {         
         return transitionSize;
      }
      return jumpTransitionOffset;
   }   
   
   /**
    * Writes a text dump: a header with counts and label widths, then one line per record with its
    * byte offset, label index, and LAST, NEXT, sentinel and final bits as 0 or 1, plus the address
    * for full records. Records are walked with the same length rule as getNextTransition.
    */
   public void printTransToText(String filename) 
      throws FiniteStateProcessingException {
      int start = 0;
      int max   = this.transitions.length;      
      StringBuffer result = new StringBuffer();
      result.append(getNumberOfStates()+" states\n");
      result.append(getNumberOfTransitions()+" trans\n");
      
      result.append(transitions.length);result.append(" bytes needed for storing transitions\n");
      result.append(Memory.howManyBits(alphabet.length));result.append(" bits needed for representing labels\n");
      result.append(labelBytes);result.append(" bytes needed for representing labels\n");
      while (start < max) {
         boolean next =  (transitions[start + nextTransitionInfoOffset] & nextTransitionInfoFLAG) !=0;
         boolean pointsToS =  (transitions[start + pointsToSentinelOffset] & pointsToSentinelFLAG) !=0;
         int label = 0;
         if (labelBytes == 1) {
            label = (int)transitions[start] &  labelFLAG;
         } else {
            //pretty messy here, look through casts and operator precedence
            label = ((int)transitions[start] & 255) | ((transitions[start+1] &  labelFLAG) << 8)   ;
         }
         int lastE           = (transitions[start + lastTransitionInfoOffset] & lastTransitionInfoFLAG) != 0 ? 1 : 0;
         int nextE           =  (transitions[start + nextTransitionInfoOffset] & nextTransitionInfoFLAG) !=0 ? 1 : 0; 
         int finalE          =  (transitions[start + isFinalTransitionOffset]  & isFinalTransitionFLAG) !=0 ? 1 : 0; 
         int pointToSE       =  (transitions[start + pointsToSentinelOffset]   & pointsToSentinelFLAG) !=0 ? 1 : 0; 
         if (next || pointsToS) {
            result.append(start);result.append(" ");
            result.append(label);result.append(" ");
            result.append(lastE);result.append(" ");
            result.append(nextE);result.append(" ");
            result.append(pointToSE);result.append(" ");
            result.append(finalE);result.append("\n");
            start += jumpTransitionOffset;
         } else {
            result.append(start);result.append(" ");
            result.append(label);result.append(" ");
            result.append(lastE);result.append(" ");
            result.append(nextE);result.append(" ");
            result.append(pointToSE);result.append(" ");
            result.append(finalE);result.append(" ");
            result.append(Memory.convertByteArrayToInt(transitions,start+jumpTransitionOffset, jumpTransitionNumBytes));
            result.append("\n");
            start += transitionSize;
         }                  
      }      
      // Any failure while writing is reported as FiniteStateProcessingException naming the file.
      try {
         Files.StringBufferToFile(filename,result,"UTF-8");
      }
      catch(Exception e){
         throw new FiniteStateProcessingException("Could not write to file: "+filename);
      }      
   }
   
   
   /**
    * x is the candidate size, starting at numTrans times the fixed record part; y estimates the
    * bytes needed as that fixed part plus, for the numTrans - alpha transitions that may carry an
    * address, about log2(x) bits each converted to bytes. The loop stops once x covers y, and one
    * more numTrans step is added to the result. The products are taken in long so they cannot
    * overflow int, but the result must still fit an int.
    */
   private int computNumberOfBytesForTransitionArray(int numTrans, int minSizeForTrans, int numTransWithNext) {
      // grows the estimate in steps of numTrans until it covers the fixed part plus the jump addresses
      long numOfTrans = numTrans;
      long blowUpFactor = minSizeForTrans;
      long x = numOfTrans * blowUpFactor;         
      long y = 0;      
      long alpha = numTransWithNext;
      do {
         x = x + numOfTrans;
         y = numOfTrans * blowUpFactor 
             + Math.round(((numOfTrans - alpha) * Arithmetic.log2(x) + 1L) / 8L);         
      } while ( x < y );
      return (int)(x+numOfTrans);
   }
   
 
   /**
    * Prints every layout field to standard output, one per line.
    */
   private void internalPrint(){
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


@Override
public boolean saveToFile(String filename) {
   // Room for the array plus 131072 bytes, enough for an alphabet of all 65536 char values at 2
   // bytes each, plus 1000 bytes for the 60 bytes of fixed header fields (13 ints and 4 shorts).
   ByteBuffer buffer  = ByteBuffer.allocate(this.transitions.length + 131072 + 1000);
   this.writeToByteBuffer(buffer);
   // array() returns the whole backing array, so the file also holds the unused zero tail after
   // the written fields; readFromByteBuffer reads only the declared lengths and ignores that tail.
   byte[] bytes = buffer.array();   
   File file         = new File(filename);
   FileOutputStream fileOut;
   DataOutputStream stream;
   try {
      fileOut = new FileOutputStream(file);         
      stream  = new DataOutputStream(fileOut);
      stream.write(bytes,0,bytes.length);
      stream.flush();
      stream.close();
      fileOut.close();         
   } catch (IOException e1) {
      // Any I/O failure is reported only through the false return value.
      return false;
   } 
   bytes = null;
   return true;      
}

@Override
public boolean readFromFile(String filename) {
   File file         = new File(filename);
   // The whole file is loaded into memory at once and then decoded by readFromByteBuffer.
   int maxLen = (int)file.length();
   byte[] bytes = new byte[maxLen];
   FileInputStream fileIn;
   DataInputStream stream;
   try {
      fileIn = new FileInputStream(file);         
      stream  = new DataInputStream(fileIn);
      stream.readFully(bytes, 0, maxLen);
      stream.close();
      fileIn.close();         
   } catch (IOException e1) {
      System.out.println("Exception while reading File: "+filename);
      return false;
   }
   ByteBuffer buffer  = ByteBuffer.allocate(maxLen);
   // rewind puts the position back to 0 after put, so decoding starts at the first header field.
   buffer.put(bytes);buffer.rewind();
   this.readFromByteBuffer(buffer);
   bytes = null;
   return true;
}

@Override
public boolean writeToByteBuffer(ByteBuffer buffer) {
   // The field order is the contract that both read methods follow. In its default big-endian
   // order, a ByteBuffer receives the same bytes that writeToDataOutputStream produces, so either
   // reader accepts either writer's output. cEncoding and the initial-state map are not stored.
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
   buffer.putInt(this.alphabet.length);
   for (int i=0;i<this.alphabet.length;i++){
      buffer.putChar(this.alphabet[i]);
   }
   buffer.putInt(transitions.length);
   buffer.put(transitions);
   return true;
}

@Override
public boolean writeToDataOutputStream(DataOutputStream stream) throws IOException {
   // Writes the same field sequence, with the same widths, as writeToByteBuffer.
   stream.writeInt(numTransitions);
   stream.writeInt(numStates);
   stream.writeInt(transitionSize);   
   stream.writeInt(nextTransitionInfoOffset);
   stream.writeShort(nextTransitionInfoFLAG);
   stream.writeInt(lastTransitionInfoOffset);
   stream.writeShort(lastTransitionInfoFLAG);
   stream.writeInt(isFinalTransitionOffset);
   stream.writeShort(isFinalTransitionFLAG);
   stream.writeInt(pointsToSentinelOffset);
   stream.writeShort(pointsToSentinelFLAG);
   stream.writeInt(labelBytes);
   stream.writeInt(labelFLAG);
   stream.writeInt(jumpTransitionOffset);
   stream.writeInt(jumpTransitionNumBytes);
   stream.writeInt(this.alphabet.length);
   for (int i=0;i<this.alphabet.length;i++){
      stream.writeChar(this.alphabet[i]);
   }
   stream.writeInt(this.transitions.length);
   stream.write(this.transitions,0,this.transitions.length);
   return true;
   
}

@Override
public boolean readFromDataInputStream(DataInputStream stream) throws IOException {
   // Must read the fields in exactly the order they were written; a mismatch would shift every
   // later field.
   this.numTransitions = stream.readInt();
   this.numStates = stream.readInt();
   this.transitionSize = stream.readInt();
   this.nextTransitionInfoOffset = stream.readInt();
   this.nextTransitionInfoFLAG= stream.readShort();
   this.lastTransitionInfoOffset= stream.readInt();
   this.lastTransitionInfoFLAG= stream.readShort();
   this.isFinalTransitionOffset= stream.readInt();
   this.isFinalTransitionFLAG= stream.readShort();
   this.pointsToSentinelOffset= stream.readInt();
   this.pointsToSentinelFLAG= stream.readShort();
   this.labelBytes= stream.readInt();
   this.labelFLAG= stream.readInt();
   this.jumpTransitionOffset= stream.readInt();
   this.jumpTransitionNumBytes= stream.readInt();
   int size = stream.readInt();
   this.alphabet = new char[size];
   for (int i=0;i<size;i++){
      this.alphabet[i] = stream.readChar();
   }
   // Neither the char map nor the initial-state map is stored, so both are rebuilt here from the
   // restored alphabet and array.
   this.cEncoding = StaticCharToIntMap.createInstance(this.alphabet);
   size = stream.readInt();
   this.transitions = new byte[size];
   stream.readFully(this.transitions,0,size);
   
   constructTransTableForInitialState();
   return true;
}

@Override
public boolean readFromByteBuffer(ByteBuffer buffer) {
   // Reads the layout written by writeToByteBuffer from the buffer's current position and leaves
   // the position just past the array, so any trailing padding is never read.
   this.numTransitions = buffer.getInt();
   this.numStates = buffer.getInt();
   this.transitionSize = buffer.getInt();
   this.nextTransitionInfoOffset = buffer.getInt();
   this.nextTransitionInfoFLAG= buffer.getShort();
   this.lastTransitionInfoOffset= buffer.getInt();
   this.lastTransitionInfoFLAG= buffer.getShort();
   this.isFinalTransitionOffset= buffer.getInt();
   this.isFinalTransitionFLAG= buffer.getShort();
   this.pointsToSentinelOffset= buffer.getInt();
   this.pointsToSentinelFLAG= buffer.getShort();
   this.labelBytes= buffer.getInt();
   this.labelFLAG= buffer.getInt();
   this.jumpTransitionOffset= buffer.getInt();
   this.jumpTransitionNumBytes= buffer.getInt();
   int size = buffer.getInt();
   this.alphabet = new char[size];
   for (int i=0;i<size;i++){
      this.alphabet[i] = buffer.getChar();
   }
   this.cEncoding = StaticCharToIntMap.createInstance(this.alphabet);
   size = buffer.getInt();
   this.transitions = new byte[size];
   buffer.get(this.transitions);
   // The initial-state map depends on every field above, so it is rebuilt only after the array has
   // been restored.
   constructTransTableForInitialState();
   return true;
}

}
