/*
 * Packs a letter automaton into one byte array and walks it through State and Transition views
 * that hold only a byte offset into that array. Each stored transition holds a label index into
 * the alphabet, four flag bits and, unless it is flagged next or sentinel, a fixed-width pointer
 * to the target state's first transition. The initialize methods lay states out depth first from a
 * stack, so one unvisited successor follows its parent's last transition and needs no pointer; a
 * second pass then turns the stored state numbers into byte addresses. An initialize or read
 * method must set the layout fields and the array before any traversal, and each one ends by
 * rebuilding the initial state's label table.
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
 * The initial state is always the first state laid out, so its transitions start at byte 0 in
 * every layout the initialize methods build. States and Transitions copy nothing; they read the
 * current transitions array and layout fields on each call.
 */
public class DictionaryLetterFSAImpl_1x extends DictionaryLetterFSA{
   
    private int numTransitions; // number of transitions
    private int numStates; //number of states
    /**
     * The position of a symbol in this array is the label index written into each transition;
     * charEnc holds the same mapping in the other direction.
     */
    private char[] alphabet;  // the different used labels

    /**
     * Transitions of one state are stored back to back, and the last one carries the last flag. A
     * transition takes transitionSize bytes when it stores a pointer and jumpTransitionOffset
     * bytes when it is flagged next or sentinel.
     */
    protected byte[] transitions; // the transitions
    /**
     * Header bytes plus jumpTransitionNumBytes pointer bytes, which is the length of a transition
     * that stores a pointer.
     */
    private int transitionSize;
    
    // offsets and flags of the single fields within a transition
    private int nextTransitionInfoOffset;
    /**
     * Each flag is a one-bit mask tested against the byte at its matching offset from the
     * transition start. The initialize methods assign the flag bits right after the label bits, so
     * a flag may share a byte with the label or move on into the next byte.
     */
    private short nextTransitionInfoFLAG;
    
    private int lastTransitionInfoOffset;
    private short lastTransitionInfoFLAG;
  
    private int isFinalTransitionOffset;
    private short isFinalTransitionFLAG;
       
    private int pointsToSentinelOffset;
    private short pointsToSentinelFLAG;
    
    /**
     * Either 1 or 2. With 2, the low 8 bits of the label index fill the first byte, and labelFLAG
     * selects the remaining high bits in the second byte.
     */
    private int labelBytes;
    /**
     * Mask for the label bits in the last label byte, for example 0x1F when five label bits are
     * used; the four flag bits sit directly above it.
     */
    private int labelFLAG;
    
    /**
     * Length of the label-and-flags header. The pointer starts at this offset, and a transition
     * without a pointer is exactly this many bytes long.
     */
    private int jumpTransitionOffset;
    /**
     * Width of every pointer: the smallest whole number of bytes that covers the bit count of the
     * estimated array size.
     */
    private int jumpTransitionNumBytes;
    
    /**
     * Maps a symbol to its label index. It is rebuilt by every initialize and read method and is
     * used to encode labels during layout.
     */
    private HashMap<Character, Integer> charEnc;
    /**
     * Maps a label to its transition, for the initial state only, so lookups there skip the linear
     * scan. It must be rebuilt whenever the transitions array changes.
     */
    private HashMap<Character, DictionaryLetterFSA.Transition> targetTransForInitState; 
    /**
     * Transient and never reassigned. It stays valid because every layout puts the initial state
     * at address 0.
     */
    private transient DictionaryLetterFSA.State initialState = new State(0);

    /* for each transition the following information is stored:
     * 
     * Label (==> labelBytes bytes, index into the alphabet array)
     * flags, stored in the bits following the label:
     *    - next (<=> the next transition is stored at next position) 
     *    - last (<=> last transition to be stored for a state)
     *    - pointsToSentinel (<=> transition points sentinel)
     *    - isFinal (<=> transition points to final state)  
     * transition pointer (==> jumpTransitionNumBytes bytes)
     *     - if pointsToSentinal or it has a NextField => then it is not here 
     * */
    
    private final class Transition implements DictionaryLetterFSA.Transition{
        /**
         * Start byte of this transition in the shared array; every getter reads at fixed offsets
         * from it.
         */
        private int offset;
         
        public Transition(int offset){
            this.offset = offset;
        }
             
        /* Transition Interface */        
        public char getLabel() {
            // With two label bytes, the first byte is taken whole (the & 255 undoes sign
            // extension), and only the labelFLAG bits of the second byte are kept, which drops any
            // flag bits in that byte. For example, with labelFLAG 0x03, the bytes 0x2C and 0x15
            // give index 0x12C, while the 0x14 part of the second byte is the next and final
            // flags.
            if (labelBytes==1)
              return alphabet[transitions[offset] & labelFLAG];
            else
                return alphabet[(transitions[offset] & 255) | ((transitions[offset +1] & labelFLAG) << 8)];
        }
        
        public boolean pointsToFinalState() {
            // The final flag describes the target state, so a word ends after this label when the
            // flag is set, even if the target is a sentinel with no transitions.
            return ((transitions[offset + isFinalTransitionOffset] & isFinalTransitionFLAG) != 0) ? true : false;
        }
        
        public DictionaryLetterFSA.State getTargetState(){
            // There are three cases. A sentinel target has no outgoing transitions and gives null.
            // A next target's first transition begins right after this header. Otherwise the
            // pointer bytes hold the target's byte address, which the second pass of the
            // initialize methods writes in.
            if ((transitions[offset + pointsToSentinelOffset] & pointsToSentinelFLAG) != 0)
                return null;
            else
               if ((transitions[offset + nextTransitionInfoOffset] & nextTransitionInfoFLAG)!=0)
                   return new State(offset + jumpTransitionOffset);
               else
                   return (new State(Memory.convertByteArrayToInt(transitions, offset + jumpTransitionOffset,jumpTransitionNumBytes) ));
        }
        
        /**
         * The last flag ends a state's transition list; getNextTransition returns null once it
         * sees this flag.
         */
        protected boolean isLast(){
            return  ((transitions[offset + lastTransitionInfoOffset] & lastTransitionInfoFLAG) != 0) ? true : false;
        }
        
        /**
         * getNextTransition uses this test and next() together to decide whether this transition
         * has pointer bytes to step over.
         */
        protected boolean pointsToSentinel(){
            return ((transitions[offset + pointsToSentinelOffset] & pointsToSentinelFLAG) != 0) ? true : false;
        }
        
        protected boolean next(){
            return ((transitions[offset + nextTransitionInfoOffset] & nextTransitionInfoFLAG)!=0);    
        }      
    }
    
    
    private final class State implements DictionaryLetterFSA.State {
       /**
        * Byte address of the state's first transition. A state is identified by this address alone
        * and has no separate record.
        */
       private int offset;
       
       public DictionaryLetterFSA.Transition getFirstTransition(){
           return new Transition(offset);
       }
       
       public State(int offset){
            this.offset = offset;
       }
       
       public DictionaryLetterFSA.Transition getNextTransition(DictionaryLetterFSA.Transition transition){
           Transition myTransition = (Transition) transition;
           // The step to the sibling depends on the current transition's own length: short forms
           // (next or sentinel) take jumpTransitionOffset bytes, the others take transitionSize.
           // Every next transition is written with the last flag too, so this method returns null
           // before the target state's bytes could be read as a sibling.
           if (myTransition.isLast())
              return null;
           else 
               if (myTransition.next() || myTransition.pointsToSentinel())
                   return new Transition(myTransition.offset + jumpTransitionOffset);
               else
                   return new Transition(myTransition.offset + transitionSize);             
       }
       
       public DictionaryLetterFSA.Transition getTransitionLabelledWith(char label){
            // The initial state uses the prebuilt map. Equality compares offsets only, so any
            // State at offset 0 takes this path.
            if (this.equals(getInitialState())){ // we are dealing with the initial state              
                return targetTransForInitState.get(new Character(label));
            }else{
                // Other states scan in stored order, which is the source automaton's order except
                // that a held-back next transition is moved to the end. A missing label scans the
                // whole list and then returns null.
                Transition currentTransition = (Transition) getFirstTransition();
                while ((currentTransition!=null)) {
                   if (currentTransition.getLabel() == label)
                       return currentTransition;
                   else
                       currentTransition = (Transition) getNextTransition(currentTransition);
                }          
            }
            return null;
       }

        /**
         * Hashing and equality rest on the offset alone. equals casts without checking the type,
         * so comparing with an object of another type throws ClassCastException.
         */
        public int hashCode(){
            return offset;
        }
        
        public boolean equals(Object o){
            return (offset==(((State)o).offset));
        }     
    }
    
  
    private void constructTransTableForInitialState(){
        // Walks the initial state's transition list once. It needs the transitions array and every
        // layout field to be set, which is why each initialize and read method calls it last. If a
        // label repeats, the later transition replaces the earlier one in the map.
        targetTransForInitState = new HashMap<Character, DictionaryLetterFSA.Transition>();
        DictionaryLetterFSA.State initState = getInitialState();
        DictionaryLetterFSA.Transition transition = initState.getFirstTransition();
        while (transition!=null){
             targetTransForInitState.put(transition.getLabel(),transition);
             transition =  initState.getNextTransition(transition);
        }  
    } 
        
    /* FSA */  
    public DictionaryLetterFSA.State getInitialState(){
        // Always the state at offset 0, whatever number the initial state had in the source
        // automaton.
        return initialState;
    }
    
    public int getNumberOfTransitions() {
        // The counts are copied from the source automaton or read from a stream; they are never
        // recounted from the byte array.
        return numTransitions;
    }
    
    public int getNumberOfStates(){
        return numStates;
    }
    
    public CharacterArrayList getAlphabet(){
        // Builds a new list on each call, so callers can change it without touching the stored
        // alphabet.
        CharacterArrayList result = new CharacterArrayList();
        for (int i=0;i<alphabet.length;i++){
            result.add(alphabet[i]);
        }
        
        return result;
    }
   
    
    /* For initialization */
     public void initializeFromX(LetterFSAInterface A) throws FiniteStateProcessingException{
        // This variant treats a state with in-degree and out-degree 1 as a chain link. A queued
        // flag keeps any state from being pushed twice, which matters because pops here are never
        // checked against visited.
        int currentByte = 0;
        int currentBit= 0;
       
       
        numStates = A.getNumberOfStates();
        numTransitions = A.getNumberOfTransitions();
   
        // The alphabet order fixes the label indices: symbol i gets index i in both alphabet and
        // charEnc.
        CharacterArrayList Alphabet = A.getAlphabet();
        int alphabetSize = Alphabet.size();
        alphabet = new char[alphabetSize];
        charEnc = new HashMap<Character, Integer>();
        for (int i=0;i<alphabetSize;i++){
            char symbol = Alphabet.get(i);
            charEnc.put(symbol,i);
            alphabet[i] = symbol;
        }
  
        // Label width in bits, taken from the alphabet size. In the two-byte branch below,
        // currentBit counts only the label bits used in the second byte.
        int howManyBits = Memory.howManyBits(alphabetSize);       

        
        if (howManyBits > 8) {
           labelBytes = 2;
           // For example, with 10 label bits: two label bytes, labelFLAG = ~(0xffffffff << 2) =
           // 0x03, and the flags start at bit 3 of byte 1 (next 0x04, last 0x08, final 0x10,
           // sentinel 0x20).
           labelFLAG = ~ (0xffffffff << (howManyBits - 8));
           currentBit = howManyBits - 8;
           currentByte = 1;
        } else {
           labelBytes = 1;
           labelFLAG = ~ (0xffffffff << howManyBits);
           currentBit = howManyBits;
           currentByte = 0;
        }   
        
         // Each flag takes the next bit, and after bit 8 it wraps to bit 1 of the next byte. For
         // example, with 5 label bits: next is 0x20, last 0x40 and final 0x80 in byte 0, while the
         // sentinel flag wraps to 0x01 in byte 1, so currentByte ends at 1.
         if (++currentBit > 8){
            currentBit = 1;
            currentByte++;   
        }
        nextTransitionInfoOffset = currentByte;
        nextTransitionInfoFLAG = (short) (1 << (currentBit - 1));
       
        if (++currentBit > 8){
            currentBit = 1;
            currentByte++;  
        }
        lastTransitionInfoOffset = currentByte;
        lastTransitionInfoFLAG = (short) (1 << (currentBit - 1));
       
       if (++currentBit > 8){
            currentBit = 1;
            currentByte++;
       }
       isFinalTransitionOffset = currentByte;
       isFinalTransitionFLAG = (short) (1 << (currentBit - 1));
       
       if (++currentBit > 8){
            currentBit = 1;
            currentByte++;  
       }
       pointsToSentinelOffset = currentByte;
       pointsToSentinelFLAG = (short) (1 << (currentBit - 1));
      
       IntArrayList states = A.getStates();
       int maxIndex = 0;
       // The arrays below are indexed by state number, so they are sized from the largest one.
       int max = states.get(0);
  
       for (int i=1;i<states.size();i++){
           if (states.get(i) > max) {
               max = states.get(i);
           }
       }
       maxIndex = max + 1;
       int[] adressInTransitionArray = new int[maxIndex];
       boolean[] sequentialState = new boolean[maxIndex];
       Arrays.fill(adressInTransitionArray,0);
       Arrays.fill(sequentialState,false);
       
       // Degrees are indexed by state number. An out-degree of 0 marks a sentinel, and transitions
       // into a sentinel are stored without a pointer.
       InOutDegree[] InOut = FSAAuxilliaryFunctions.inOutDegree(A);
       
       int numberSequentialStates = 0;
       /* find out which states that are only pointed two by one other 
        * these states form sequences that can be handled more efficient */
       for (int i=0;i<states.size();i++){
           int nextState = states.get(i);
           // A chain link has exactly one incoming and one outgoing transition, so its single
           // transition can usually be written in the short next form. Self-loops are left out
           // because the target would be the state itself.
           if ((InOut[nextState].getInDegree() == 1 && InOut[nextState].getOutDegree() == 1) 
               && (A.getTransitions(nextState).getTarget(0)) != nextState ) { // if the out going state equals nextState we should not place it in a sequence!!!
               sequentialState[nextState] = true;
               numberSequentialStates++;
           }               
       }
       
       // Estimates the array size from the transition count, the header length (currentByte is
       // still the index of the last flag byte, hence the +1) and the chain-link count, which is
       // taken as the number of transitions that need no pointer.
       int howManyBytesForTransitions = computNumberOfBytesForTransitionArray(numTransitions,
                                                                              currentByte + 1, 
                                                                              numberSequentialStates);       
       // The pointer width is the estimate's bit count rounded up to whole bytes. For example, 17
       // bits become 3 bytes.
       int howmanyBitsforTransitionIndex = Memory.howManyBits(howManyBytesForTransitions);
       jumpTransitionNumBytes = howmanyBitsforTransitionIndex / 8;
       if (howmanyBitsforTransitionIndex % 8 != 0)
            jumpTransitionNumBytes++;
       
       // From here on, currentByte is the header length rather than the index of the last flag
       // byte; the pointer starts right after the header.
       currentByte++;
       transitionSize = currentByte + jumpTransitionNumBytes;
       jumpTransitionOffset = currentByte;
       
       // Scratch array of the estimated size plus one; it is trimmed to the bytes actually used
       // after layout.
       byte[] tempTransitions = new byte[howManyBytesForTransitions+1];
       Arrays.fill(tempTransitions,(byte) 0);

       boolean[] visited = new boolean[maxIndex];
       Arrays.fill(visited,false);
       
       boolean[] alreadyInToBeProcessed = new boolean[maxIndex];
       Arrays.fill(alreadyInToBeProcessed,false);
       
       // Used as a stack: removeLast pops the most recent push. A target pushed last therefore
       // lands right after the bytes just written, and that is what makes a next flag valid.
       IntArrayList statesToBeProcessed = new IntArrayList(numStates/2);
       statesToBeProcessed.add(A.getInitialState());
       
       currentByte = 0;
       int countT = 0;
       while (!statesToBeProcessed.empty()){
            int nextState = statesToBeProcessed.removeLast();

           
           // A state's address is where its first transition is about to be written. The second
           // pass resolves pointers through this table.
           visited[nextState] = true;
           adressInTransitionArray[nextState] = currentByte;
           if (sequentialState[nextState]) { // if nextState is in a sequence we place the next state in the same chunk of bytes
               // Chain link: one transition, always flagged last. It is also flagged next when its
               // target can still be placed right after it, and that target is then pushed last so
               // it is popped next.
               TransitionArrayList newTransitions = A.getTransitions(nextState);
               int targetState = newTransitions.getTarget(0);
               boolean isFinal = A.isFinalState(targetState);
               boolean isNext = true;
               boolean pointsToSentinel = false;
               
               if (InOut[targetState].getOutDegree() == 0 ) {  // targetState points to the sentinel
                  isNext = false;
                  pointsToSentinel = true;
               } else  if (visited[targetState] || alreadyInToBeProcessed[targetState]) // targetState was already visited or queued (this can only happen if is
                              isNext = false;                              // at the end of a sequence there a link to a state visited before
                   else if (!alreadyInToBeProcessed[targetState]) {
                         statesToBeProcessed.add(targetState); // case the state was neither visited nor is it in toBeProcessed 
                         
                         alreadyInToBeProcessed[targetState] = true;
                  }         
               Integer charI = charEnc.get(newTransitions.getSymbol(0));
               int charIndex;
               if (charI!=null)
                  charIndex = charI.intValue();
               else
                  charIndex = -1;
               // When the transition is neither next nor sentinel, the pointer field holds the
               // target's state number for now; the second pass replaces it with an address.
               int consumedBytes = insertTransition(tempTransitions,currentByte,charIndex,true,isNext,isFinal,pointsToSentinel,targetState);
               countT++;
               currentByte += consumedBytes;     
           }else{
            // Other states: every transition except one is written in source order, in either the
            // pointer form or the sentinel form.
            TransitionArrayList newTransitions = A.getTransitions(nextState);
            boolean foundOneNotVisited = false;  
            int whichIsNotVisited = 0;

            for (int j=0;j<newTransitions.size();j++){
                int targetState = newTransitions.getTarget(j);
                
                boolean pointsToSentinel = (InOut[targetState].getOutDegree() == 0);
                if (!visited[targetState]) {
                    // The first unvisited, non-sentinel target not yet queued is held back and written as the
                    // state's final transition with the next flag, so that target is laid out
                    // directly after it and needs no pointer.
                    if (foundOneNotVisited==false && !pointsToSentinel && !alreadyInToBeProcessed[targetState]){ // in this case we place the target the one bootom of the next most jump
                        foundOneNotVisited = true;
                        whichIsNotVisited = j;
                        continue;
                    }else{
                        // Later unvisited targets are pushed unless they are sentinels, are
                        // already queued, or are the held-back target appearing again under
                        // another label.
                        if (!pointsToSentinel && !alreadyInToBeProcessed[targetState]
                                && !(foundOneNotVisited && targetState == newTransitions.getTarget(whichIsNotVisited))){
                            statesToBeProcessed.add(targetState);
                            alreadyInToBeProcessed[targetState] = true;
                        }
                    }
                }  

                char label = newTransitions.getSymbol(j);
                boolean isFinal = A.isFinalState(targetState);
                int consumedBytes;
                // The last flag goes on the final source transition only if nothing was held back;
                // otherwise the held-back transition closes the list.
                if (j==(newTransitions.size()-1) && foundOneNotVisited==false){
                    Integer charI = charEnc.get(label);
                    int charIndex;
                    if (charI!=null)
                       charIndex = charI.intValue();
                    else
                       charIndex = -1;
                    // Pointers written during layout hold state numbers. This covers visited
                    // targets and queued targets whose address is not yet known.
                    consumedBytes = insertTransition(tempTransitions,currentByte,charIndex,true,false,isFinal,pointsToSentinel,targetState);
                    countT++;
                }else {
                    Integer charI = charEnc.get(label);
                    int charIndex;
                    if (charI!=null)
                       charIndex = charI.intValue();
                    else
                       charIndex = -1;
                     consumedBytes = insertTransition(tempTransitions,currentByte,charIndex,false,false,isFinal,pointsToSentinel,targetState);
                     countT++;
                }

                currentByte +=consumedBytes; 
            }
            
            if (foundOneNotVisited){ // we have to points to a non-visited because we could only reach a certain point else
                    int targetState = newTransitions.getTarget(whichIsNotVisited);
                    boolean isFinal = A.isFinalState(targetState);
                    Integer charI = charEnc.get(newTransitions.getSymbol(whichIsNotVisited));
                    int charIndex;
                    if (charI!=null)
                       charIndex = charI.intValue();
                    else
                       charIndex = -1;
                    
                    // Short form with last and next set and no pointer, so the targetAddress of 0
                    // is ignored. Pushing the target right after this makes it the next pop.
                    int consumedBytes = insertTransition(tempTransitions,currentByte,charIndex,true,true,isFinal,false,0);
                    countT++;
                    currentByte +=consumedBytes; 
                    
                    // This push has to be the only one for the held-back target, since pops skip
                    // no duplicates; if the flag is already set, the exception is thrown instead.
                    if (!alreadyInToBeProcessed[targetState]){
                        statesToBeProcessed.add(targetState);
                        alreadyInToBeProcessed[targetState] = true;
                    }else
                        throw new FiniteStateProcessingException("some problem while processing fsa");
            } 
           }
        }
      
         // Trims the array to the bytes actually written; the estimate is only an upper bound.
         transitions = new byte[currentByte];
         System.arraycopy(tempTransitions,0,transitions,0,transitions.length);
            
       // replace the stored state numbers by their byte addresses and count the pointer distances
       currentByte = 0;  
       int[] how_many_pointers_local = new int[4];
       how_many_pointers_local[0] = 0;
       how_many_pointers_local[1] = 0;
       how_many_pointers_local[2] = 0;
       how_many_pointers_local[3] = 0;
       int how_many_next = 0;
       // Transitions run back to back from byte 0, and each transition's flags give its length, so
       // this walk reaches every transition in order without any index.
       while (currentByte < transitions.length){
            boolean isNext = ((transitions[currentByte + nextTransitionInfoOffset] & nextTransitionInfoFLAG)!=0);
            boolean pointsToSentinel  = (transitions[currentByte + pointsToSentinelOffset] & pointsToSentinelFLAG) != 0;
            if (!isNext && !pointsToSentinel) {
                // The pointer still holds a state number from layout. It is replaced in place, at
                // the same width, by that state's first-transition address.
                int address = Memory.convertByteArrayToInt(transitions, currentByte + jumpTransitionOffset, jumpTransitionNumBytes);
                
                if ( Math.abs(adressInTransitionArray[address] - currentByte) < 256)
                    how_many_pointers_local[0]++;
                else
                    if ( Math.abs(adressInTransitionArray[address] - currentByte) < 256 * 256)
                        how_many_pointers_local[1]++;
                    else if ( Math.abs(adressInTransitionArray[address] - currentByte) < 256 * 256 * 256)
                        how_many_pointers_local[2]++;
                    else
                        how_many_pointers_local[3]++;    
              
                Memory.convertIntToByteArray(adressInTransitionArray[address], transitions, currentByte + jumpTransitionOffset, jumpTransitionNumBytes);
                currentByte += transitionSize;
            } else {
                currentByte += jumpTransitionOffset;
                how_many_next++;
            }                 
        }

       // Drops the layout scratch arrays before the initial state's table is built.
       adressInTransitionArray = null;
       sequentialState = null;
       tempTransitions = null;
       visited = null;
       statesToBeProcessed = null;
   
       // Runs after the rewrite, so lookups from the initial state follow resolved addresses.
       constructTransTableForInitialState(); 
    }
     
     
     public void initializeFrom(LetterFSAInterface A) {
        // Same layout scheme as initializeFromX, with two differences: a chain link also needs its
        // target to have in-degree 1, and a held-back target is marked as queued as soon as it is
        // chosen.
        int currentByte = 0;
        int currentBit= 0;
             
        numStates = A.getNumberOfStates();
        numTransitions = A.getNumberOfTransitions();
   
        CharacterArrayList Alphabet = A.getAlphabet();
        int alphabetSize = Alphabet.size();
        alphabet = new char[alphabetSize];
        charEnc = new HashMap<Character, Integer>();
        for (int i=0;i<alphabetSize;i++){
            char symbol = Alphabet.get(i);
            charEnc.put(symbol,i);
            alphabet[i] = symbol;
        }
  
        int howManyBits = Memory.howManyBits(alphabetSize);

        
        if (howManyBits > 8) {
           labelBytes = 2;
           labelFLAG = ~ (0xffffffff << (howManyBits - 8));
           currentBit = howManyBits - 8;
           currentByte = 1;
        } else {
           labelBytes = 1;
           labelFLAG = ~ (0xffffffff << howManyBits);
           currentBit = howManyBits;
           currentByte = 0;
        }   
        
         if (++currentBit > 8){
            currentBit = 1;
            currentByte++;   
        }
        nextTransitionInfoOffset = currentByte;
        nextTransitionInfoFLAG = (short) (1 << (currentBit - 1));
       
        if (++currentBit > 8){
            currentBit = 1;
            currentByte++;  
        }
        lastTransitionInfoOffset = currentByte;
        lastTransitionInfoFLAG = (short) (1 << (currentBit - 1));
       
       if (++currentBit > 8){
            currentBit = 1;
            currentByte++;
       }
       isFinalTransitionOffset = currentByte;
       isFinalTransitionFLAG = (short) (1 << (currentBit - 1));
       
       if (++currentBit > 8){
            currentBit = 1;
            currentByte++;  
       }
       pointsToSentinelOffset = currentByte;
       pointsToSentinelFLAG = (short) (1 << (currentBit - 1));
      
       // State numbers index the scratch arrays directly, so their length is the largest number
       // plus one. The states list must not be empty, or states.get(0) fails.
       IntArrayList states = A.getStates();
       int maxIndex = 0;
       int max = states.get(0);
  
       for (int i=1;i<states.size();i++){
           if (states.get(i) > max) {
               max = states.get(i);
           }
       }
       maxIndex = max + 1;
       int[] adressInTransitionArray = new int[maxIndex];
       boolean[] sequentialState = new boolean[maxIndex];
       Arrays.fill(adressInTransitionArray,0);
       Arrays.fill(sequentialState,false);
       
       InOutDegree[] InOut = FSAAuxilliaryFunctions.inOutDegree(A);
       
       int numberSequentialStates = 0;
       /* find out which states that are only pointed two by one other 
        * these states form sequences that can be handled more efficient */
       for (int i=0;i<states.size();i++){
           int nextState = states.get(i);
        
           if ((InOut[nextState].getInDegree() == 1 && InOut[nextState].getOutDegree() == 1)){
                int target = A.getTransitions(nextState).getTarget(0);
                 // Because the target's in-degree is 1, this state is the only one that leads to
                 // it, so no other state can push the target or point to it.
                 if ( target!= nextState && (InOut[target].getInDegree() == 1) ) {
                   sequentialState[nextState] = true;
                   numberSequentialStates++;
               }
           }                 
       }
       
       int howManyBytesForTransitions = computNumberOfBytesForTransitionArray(numTransitions,
                                                                              currentByte + 1, 
                                                                              numberSequentialStates);       
       int howmanyBitsforTransitionIndex = Memory.howManyBits(howManyBytesForTransitions);
       jumpTransitionNumBytes = howmanyBitsforTransitionIndex / 8;
       if (howmanyBitsforTransitionIndex % 8 != 0)
            jumpTransitionNumBytes++;
       
       currentByte++;
       transitionSize = currentByte + jumpTransitionNumBytes;
       jumpTransitionOffset = currentByte;
       
       byte[] tempTransitions = new byte[howManyBytesForTransitions+1];
       Arrays.fill(tempTransitions,(byte) 0);

       boolean[] visited = new boolean[maxIndex];
       Arrays.fill(visited,false);
       
       // Marks every state that has been pushed or held back. Pops are not checked against
       // visited, so this flag keeps a state from being laid out twice.
       boolean[] inForProcessing = new boolean[maxIndex];
       Arrays.fill(inForProcessing,false);
       
       IntArrayList statesToBeProcessed = new IntArrayList(numStates/2);
       statesToBeProcessed.add(A.getInitialState());
       
       currentByte = 0;
          
       int countT = 0;
       
       while ((!statesToBeProcessed.empty()) ){
            int nextState = statesToBeProcessed.removeLast(); // removes last element in list

           visited[nextState] = true;
           adressInTransitionArray[nextState] = currentByte;
          
           if (sequentialState[nextState]) { // if nextState is in a sequence and also its out coming state => place states in sequence one after the other
               TransitionArrayList newTransitions = A.getTransitions(nextState);
               int targetState = newTransitions.getTarget(0);
               boolean isFinal = A.isFinalState(targetState);
               boolean isNext = true;
               boolean pointsToSentinel = false;
               
               if (InOut[targetState].getOutDegree() == 0 ) {  // targetState points to the sentinel
                  isNext = false;
                  pointsToSentinel = true;
               } else  if (visited[targetState])                // targetState was already visited (this can only happen if is
                              isNext = false;                              // at the end of a sequence there a link to a state visited before
                   else {
                         // Pushed last, so it is popped next and written directly after this
                         // transition, as the next flag requires.
                         statesToBeProcessed.add(targetState); // case the state was neither visited nor is it in toBeProcessed 
                         inForProcessing[targetState] = true;
                  }         
               
               Integer charI = charEnc.get(newTransitions.getSymbol(0));
               int charIndex;
               if (charI!=null)
                  charIndex = charI.intValue();
               else
                  charIndex = -1;
               int consumedBytes = insertTransition(tempTransitions,currentByte,charIndex,true,isNext,isFinal,pointsToSentinel,targetState);
               countT++;
               currentByte += consumedBytes;     
           }else{
            TransitionArrayList newTransitions = A.getTransitions(nextState);
            boolean foundOneNotVisited = false;  
            int whichIsNotVisited = 0;

            for (int j=0;j<newTransitions.size();j++){
                int targetState = newTransitions.getTarget(j);
                boolean pointsToSentinel = (InOut[targetState].getOutDegree() == 0);
                // Only targets that are neither visited nor queued can be held back or pushed. The
                // held-back target is marked at once, so if it appears again under another label
                // that transition gets a pointer.
                if (!visited[targetState] && !inForProcessing[targetState]) {
                    if (!foundOneNotVisited && !pointsToSentinel){ // in this case we place the target the one bootom of the next most jump
                        foundOneNotVisited = true;
                        whichIsNotVisited = j;
                        inForProcessing[targetState] = true;
                        continue;
                    }else {
                        if (!pointsToSentinel) {
                            statesToBeProcessed.add(targetState);
                            inForProcessing[targetState] = true;
                           
                        }
                    }
                }  

                char label = newTransitions.getSymbol(j);
                boolean isFinal = A.isFinalState(targetState);
                int consumedBytes;
                // The last flag marks the end of the list only when no transition is being held
                // back for the end.
                if (j==(newTransitions.size()-1) && !foundOneNotVisited){
                    Integer charI = charEnc.get(label);
                    int charIndex;
                    if (charI!=null)
                       charIndex = charI.intValue();
                    else
                       charIndex = -1;
                    consumedBytes = insertTransition(tempTransitions,currentByte,charIndex,true,false,isFinal,pointsToSentinel,targetState);
                    countT++;
                }else {
                    Integer charI = charEnc.get(label);
                    int charIndex;
                    if (charI!=null)
                       charIndex = charI.intValue();
                    else
                       charIndex = -1;
              
                    consumedBytes = insertTransition(tempTransitions,currentByte,charIndex,false,false,isFinal,pointsToSentinel,targetState);
         
                     countT++;
                }

                currentByte +=consumedBytes; 
            }
            
            if (foundOneNotVisited){ // we have to points to a non-visited because we could only reach a certain point else
             
                int targetState = newTransitions.getTarget(whichIsNotVisited);
                boolean isFinal = A.isFinalState(targetState);
                countT++;
             
                Integer charI = charEnc.get(newTransitions.getSymbol(whichIsNotVisited));
                int charIndex;
                
                if (charI!=null)
                   charIndex = charI.intValue();
                else
                   charIndex = -1;
  
                // The held-back transition is written short with last and next set. Pushing its
                // target afterwards makes it the next pop, so the target's first transition begins
                // at the byte right after this header.
                currentByte += insertTransition(tempTransitions,currentByte,charIndex,true,true,isFinal,false,0);
                statesToBeProcessed.add(targetState);
           
            }
           }
        }
   
        // Trims the array to the bytes actually written.
        transitions = new byte[currentByte];
        System.arraycopy(tempTransitions,0,transitions,0,transitions.length);
            
        // replace the stored state numbers by their byte addresses and count the pointer distances
        currentByte = 0;  
        int[] how_many_pointers_local = new int[4];
        how_many_pointers_local[0] = 0;
        how_many_pointers_local[1] = 0;
        how_many_pointers_local[2] = 0;
        how_many_pointers_local[3] = 0;
        int how_many_next = 0;
        
        // Steps through the transitions by their flag-derived lengths; pointer transitions get
        // their state numbers replaced with addresses.
        while (currentByte < transitions.length){
            boolean isNext = ((transitions[currentByte + nextTransitionInfoOffset] & nextTransitionInfoFLAG)!=0);
            boolean pointsToSentinel  = (transitions[currentByte + pointsToSentinelOffset] & pointsToSentinelFLAG) != 0;
            if (!isNext && !pointsToSentinel) {
                int address = Memory.convertByteArrayToInt(transitions, currentByte + jumpTransitionOffset, jumpTransitionNumBytes);
                
                if ( Math.abs(adressInTransitionArray[address] - currentByte) < 256)
                    how_many_pointers_local[0]++;
                else
                    if ( Math.abs(adressInTransitionArray[address] - currentByte) < 256 * 256)
                        how_many_pointers_local[1]++;
                    else if ( Math.abs(adressInTransitionArray[address] - currentByte) < 256 * 256 * 256)
                        how_many_pointers_local[2]++;
                    else
                        how_many_pointers_local[3]++;    
              
                // Overwrites the state number with the target's address, using the same pointer
                // width.
                Memory.convertIntToByteArray(adressInTransitionArray[address], transitions, currentByte + jumpTransitionOffset, jumpTransitionNumBytes);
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
       // Rebuilt last, after all pointers are final.
       constructTransTableForInitialState();
    }
     
    public void initializeFromOld(LetterFSAInterface A){
        // This variant tracks only visited states. Targets are pushed without checking whether
        // they are already on the stack, so one state can sit on it several times.
        int currentByte = 0;
        int currentBit= 0;
       
       
        numStates = A.getNumberOfStates();
        numTransitions = A.getNumberOfTransitions();
   
        CharacterArrayList Alphabet = A.getAlphabet();
        int alphabetSize = Alphabet.size();
        alphabet = new char[alphabetSize];
        charEnc = new HashMap<Character, Integer>();
        for (int i=0;i<alphabetSize;i++){
            char symbol = Alphabet.get(i);
            charEnc.put(symbol,i);
            alphabet[i] = symbol;
        }
        
       
        int howManyBits = Memory.howManyBits(alphabetSize);       
        
        if (howManyBits > 8) {
           labelBytes = 2;
           labelFLAG = ~ (0xffffffff << (howManyBits - 8));
           currentBit = howManyBits - 8;
           currentByte = 1;
        } else {
           labelBytes = 1;
           labelFLAG = ~ (0xffffffff << howManyBits);
           currentBit = howManyBits;
           currentByte = 0;
        }   
      
        if (++currentBit > 8){
            currentBit = 1;
            currentByte++;   
        }
        nextTransitionInfoOffset = currentByte;
        nextTransitionInfoFLAG = (short) (1 << (currentBit - 1));
       
        if (++currentBit > 8){
            currentBit = 1;
            currentByte++;  
        }
        lastTransitionInfoOffset = currentByte;
        lastTransitionInfoFLAG = (short) (1 << (currentBit - 1));
       
       if (++currentBit > 8){
            currentBit = 1;
            currentByte++;
       }
       isFinalTransitionOffset = currentByte;
       isFinalTransitionFLAG = (short) (1 << (currentBit - 1));
       
       if (++currentBit > 8){
            currentBit = 1;
            currentByte++;  
       }
       pointsToSentinelOffset = currentByte;
       pointsToSentinelFLAG = (short) (1 << (currentBit - 1));
      
      
       // Scratch arrays are indexed by state number, so their length is the largest number plus
       // one.
       IntArrayList states = A.getStates();
       int maxIndex = 0;
       int max = states.get(0);
  
       for (int i=1;i<states.size();i++){
           if (states.get(i) > max) {
               max = states.get(i);
           }
       }
      
       maxIndex = max + 1;
       
       int[] adressInTransitionArray = new int[maxIndex];
       boolean[] sequentialState = new boolean[maxIndex];
       Arrays.fill(adressInTransitionArray,0);
       Arrays.fill(sequentialState,false);
       
       InOutDegree[] InOut = FSAAuxilliaryFunctions.inOutDegree(A);
       
       int numberSequentialStates = 0;
       /* find out which states that are only pointed two by one other 
        * these states form sequences that can be handled more efficient */
       for (int i=0;i<states.size();i++){
           int nextState = states.get(i);
         
           // Chain links follow the same rule as in initializeFromX: one transition in, one out,
           // and no self-loop.
           if ((InOut[nextState].getInDegree() == 1 && InOut[nextState].getOutDegree() == 1) 
               && (A.getTransitions(nextState).getTarget(0)) != nextState ) {// if the out going state equals nextState we should not place it in a sequence!!!
                                      
               sequentialState[nextState] = true;
               numberSequentialStates++;
           }               
       }
       int howManyBytesForTransitions = computNumberOfBytesForTransitionArray(numTransitions,
                                                                              currentByte + 1, 
                                                                              numberSequentialStates);       
       int howmanyBitsforTransitionIndex = Memory.howManyBits(howManyBytesForTransitions);
       jumpTransitionNumBytes = howmanyBitsforTransitionIndex / 8;
       if (howmanyBitsforTransitionIndex % 8 != 0)
            jumpTransitionNumBytes++;
       
       currentByte++;
       transitionSize = currentByte + jumpTransitionNumBytes;
       jumpTransitionOffset = currentByte;
       
       byte[] tempTransitions = new byte[howManyBytesForTransitions+1];
       Arrays.fill(tempTransitions,(byte) 0);

       boolean[] visited = new boolean[maxIndex];
       Arrays.fill(visited,false);
       
       // Stack order is what places each next target right after its parent; the visited check at
       // pop drops later copies.
       IntArrayList statesToBeProcessed = new IntArrayList(numStates/2); 
       statesToBeProcessed.add(A.getInitialState());
       
       currentByte = 0;
          
       
       while ((!statesToBeProcessed.empty()) ){
            int nextState = statesToBeProcessed.removeLast();
           // A state pushed by several states is placed only at its first pop.
           if (visited[nextState]) continue;
           visited[nextState] = true;
           adressInTransitionArray[nextState] = currentByte;
          
          
           if (sequentialState[nextState]) { // if nextState is in a sequence and also its out coming state => place states in sequence one after the other
               TransitionArrayList newTransitions = A.getTransitions(nextState);
               int targetState = newTransitions.getTarget(0);
               boolean isFinal = A.isFinalState(targetState);
               boolean isNext = true;
               boolean pointsToSentinel = false;
               
               if (InOut[targetState].getOutDegree() == 0 ) {  // targetState points to the sentinel
                  isNext = false;
                  pointsToSentinel = true;
               } else  if (visited[targetState])                // targetState was already visited (this can only happen if is
                              isNext = false;                              // at the end of a sequence there a link to a state visited before
                   else  
                         statesToBeProcessed.add(targetState); // case the state was neither visited nor is it in toBeProcessed 
                        
               
               Integer charI = charEnc.get(newTransitions.getSymbol(0));
               int charIndex;
               if (charI!=null)
                  charIndex = charI.intValue();
               else
                  charIndex = -1;
               // The pointer field, if written, holds a state number until the second pass.
               int consumedBytes = insertTransition(tempTransitions,currentByte,charIndex,true,isNext,isFinal,pointsToSentinel,targetState);
           
               currentByte += consumedBytes;     
           }else{
            TransitionArrayList newTransitions = A.getTransitions(nextState);
            boolean foundOneNotVisited = false;  
            int whichIsNotVisited = 0;

            for (int j=0;j<newTransitions.size();j++){
                int targetState = newTransitions.getTarget(j);
                boolean pointsToSentinel = (InOut[targetState].getOutDegree() == 0);
                // A held-back target only has to be unvisited here. If a copy of it also sits
                // deeper in the stack, this last push places it first, and the deeper copy is
                // skipped when it is popped.
                if (!visited[targetState]) {
                    if (foundOneNotVisited==false && !pointsToSentinel){ // in this case we place the target the one bootom of the next most jump
                        foundOneNotVisited = true;
                        whichIsNotVisited = j;
                        continue;
                    }else{
                        if (!pointsToSentinel){ 
                            statesToBeProcessed.add(targetState);
                        }
                    }
                }  

                char label = newTransitions.getSymbol(j);
                boolean isFinal = A.isFinalState(targetState);
                int consumedBytes;
                // The final source transition is flagged last only when no transition is held
                // back.
                if (j==(newTransitions.size()-1) && (foundOneNotVisited==false)){
                    Integer charI = charEnc.get(label);
                    int charIndex;
                    if (charI!=null)
                       charIndex = charI.intValue();
                    else
                       charIndex = -1;
                    consumedBytes = insertTransition(tempTransitions,currentByte,charIndex,true,false,isFinal,pointsToSentinel,targetState);
               
                }else {
                    Integer charI = charEnc.get(label);
                    int charIndex;
                    if (charI!=null)
                       charIndex = charI.intValue();
                    else
                       charIndex = -1;
              
                    consumedBytes = insertTransition(tempTransitions,currentByte,charIndex,false,false,isFinal,pointsToSentinel,targetState);
         
                }

                currentByte +=consumedBytes; 
            }
            
            if (foundOneNotVisited){ // we have to points to a non-visited because we could only reach a certain point else
             
                int targetState = newTransitions.getTarget(whichIsNotVisited);
                boolean isFinal = A.isFinalState(targetState);
                
                Integer charI = charEnc.get(newTransitions.getSymbol(whichIsNotVisited));
                int charIndex;
                
                if (charI!=null)
                   charIndex = charI.intValue();
                else
                   charIndex = -1;
  
                // The held-back transition is written short, with last and next set and no
                // pointer; its target is pushed last so the next pop places it directly after.
                int consumedBytes = insertTransition(tempTransitions,currentByte,charIndex,true,true,isFinal,false,0);
                currentByte +=consumedBytes; 
                  
                statesToBeProcessed.add(targetState);  
            } 
           }
        }
      
         // Trims the array to the bytes used during layout.
         transitions = new byte[currentByte];
         System.arraycopy(tempTransitions,0,transitions,0,transitions.length);
            
       // replace the stored state numbers by their byte addresses and count the pointer distances
       currentByte = 0;  
       int[] how_many_pointers_local = new int[4];
       how_many_pointers_local[0] = 0;
       how_many_pointers_local[1] = 0;
       how_many_pointers_local[2] = 0;
       how_many_pointers_local[3] = 0;
       int how_many_next = 0;
   
       // Second pass: walks every transition by its flag-derived length and resolves pointer
       // fields from state numbers to addresses.
       while (currentByte < transitions.length){
            boolean isNext = ((transitions[currentByte + nextTransitionInfoOffset] & nextTransitionInfoFLAG)!=0);
            boolean pointsToSentinel  = (transitions[currentByte + pointsToSentinelOffset] & pointsToSentinelFLAG) != 0;

            if (!isNext && !pointsToSentinel) {
                int address = Memory.convertByteArrayToInt(transitions, currentByte + jumpTransitionOffset, jumpTransitionNumBytes);
                
                if ( Math.abs(adressInTransitionArray[address] - currentByte) < 256)
                    how_many_pointers_local[0]++;
                else
                    if ( Math.abs(adressInTransitionArray[address] - currentByte) < 256 * 256)
                        how_many_pointers_local[1]++;
                    else if ( Math.abs(adressInTransitionArray[address] - currentByte) < 256 * 256 * 256)
                        how_many_pointers_local[2]++;
                    else
                        how_many_pointers_local[3]++;    
              
                // Replaces the state number with that state's address, at the same width.
                Memory.convertIntToByteArray(adressInTransitionArray[address], transitions, currentByte + jumpTransitionOffset, jumpTransitionNumBytes);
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
    
   
    /* Internal Methods */ 
       public void printAtState(String currentEntry, DictionaryLetterFSA.State state){
        // Depth-first walk over the stored transitions. For each transition into a final state it
        // prints the prefix plus the label, then recurses with the longer prefix into every
        // non-sentinel target. Output follows stored transition order, so for each state the
        // held-back next transition is handled last.
        DictionaryLetterFSA.Transition nextTransition = state.getFirstTransition();
        while (nextTransition!=null){
            String nextLabel = ((Character) nextTransition.getLabel()).toString();
            if (nextTransition.pointsToFinalState()){
                System.out.println("ENTRY: "+currentEntry+nextLabel);
            }
            DictionaryLetterFSA.State nextState = (DictionaryLetterFSA.State) nextTransition.getTargetState();
            if (nextState!=null){
                printAtState(currentEntry+nextLabel,nextState);
            }
            nextTransition = state.getNextTransition(nextTransition);
        }
    }
 
    /**
     * Writes the label first, because those assignments replace whole bytes and clear any flag
     * bits stored in them; the four flags are then set or cleared bit by bit. Returns the bytes
     * used: transitionSize when a pointer is stored, otherwise jumpTransitionOffset. For example,
     * with 5 label bits and 2 pointer bytes the header is 2 bytes long, so the result is 4 or 2.
     */
    private int insertTransition(byte[] trans, int position, int label, boolean last,boolean next,boolean isFinal, boolean pointsToSentinel,int targetAddress){
       // inserts a new Transition into a byte array 
       // returns the number of bytes that were used for storage of the transition
       
       // byte[] trans - byte where the transition is stored
       // position - position in byte
       // label - offset to alphabet array 
       // next - true if next transition is at position next position
       // last - true if transition to be stored is last for a state
       // pointsToSentinel - true if target of transition is a sentinel
       // isFinal - true if target of transition is final
       // targetAddress - target address (address of the new state)
                       
       // the information to be stored in transition is the label, 4 flags 
       // and reference to target if necessary
       
       /*  setting the label */
       
       if (labelBytes==1)  
           trans[position] = (byte) (label & labelFLAG);
       else {
           // For example, index 300 (0x12C) is stored as 0x2C in the first byte and 0x01 in the
           // label bits of the second.
           trans[position] = (byte) (label & 255);
           trans[position +1] = (byte) ((label >>> 8) & labelFLAG);    
       }
       

       // Flags are set with OR and cleared with AND of the inverted mask, so label bits and other
       // flags in the same byte stay as they are.
       if (last==true)
            trans[position + lastTransitionInfoOffset] = (byte) (trans[position + lastTransitionInfoOffset] | lastTransitionInfoFLAG);
       else
            trans[position + lastTransitionInfoOffset] = (byte) (trans[position + lastTransitionInfoOffset] & (~lastTransitionInfoFLAG)); 
          
       if (next==true)
            trans[position +  nextTransitionInfoOffset] = (byte) (trans[position + nextTransitionInfoOffset] | nextTransitionInfoFLAG);
       else
            trans[position + nextTransitionInfoOffset] = (byte) (trans[position + nextTransitionInfoOffset]  & (~nextTransitionInfoFLAG));
       
       if (isFinal==true)
            trans[position + isFinalTransitionOffset] = (byte) (trans[position + isFinalTransitionOffset]| isFinalTransitionFLAG);
       else
            trans[position + isFinalTransitionOffset] = (byte) (trans[position + isFinalTransitionOffset] & (~isFinalTransitionFLAG));
       
       if (pointsToSentinel==true)
            trans[position + pointsToSentinelOffset] = (byte) (trans[position + pointsToSentinelOffset] | pointsToSentinelFLAG);
       else
            trans[position + pointsToSentinelOffset] = (byte) (trans[position + pointsToSentinelOffset] & (~pointsToSentinelFLAG));
    
       // Only the long form gets pointer bytes. During layout the caller passes a state number
       // here, not an address.
       if ((!next) && (!pointsToSentinel)){
            Memory.convertIntToByteArray(targetAddress, trans, position + jumpTransitionOffset, jumpTransitionNumBytes);
       }
       if (( next==false) && (pointsToSentinel==false)) 
            return transitionSize;
        else 
            return jumpTransitionOffset;
    }
    
    /**
     * Writes a summary and then one text line per stored transition, walking the array from byte 0
     * by each transition's own length. The columns are start byte, label index, then the last,
     * next, sentinel and final flags as 0 or 1, and the raw pointer for long transitions. Any
     * write failure becomes a FiniteStateProcessingException that names the file.
     */
    public void printTransToText(String Filename) throws FiniteStateProcessingException{
        int start = 0;
        int max = transitions.length;
        StringBuffer Result = new StringBuffer();
       
            Result.append(getNumberOfStates()+" states\n");
            Result.append(getNumberOfTransitions()+" trans\n");
            Result.append(transitions.length);
            Result.append(" bytes needed for storing transitions\n");
            Result.append(Memory.howManyBits(alphabet.length));
            Result.append(" bits needed for representing labels\n");
            Result.append(labelBytes);
            Result.append(" bytes needed for representing labels\n");
        
            while (start < max){
                boolean pointsToS,next;
                int label;
                // The next and sentinel flags are decoded first because they decide whether this
                // transition has pointer bytes and how far the walk advances.
                next = ((transitions[start + nextTransitionInfoOffset] & nextTransitionInfoFLAG)!=0); 
       
                pointsToS = ((transitions[start + pointsToSentinelOffset] & pointsToSentinelFLAG)!=0); 
                
                if (labelBytes == 1){
                    // The label index is decoded as in Transition.getLabel but is not mapped to
                    // its symbol.
                    label = transitions[start] & labelFLAG;
                } else {
                    label = transitions[start] & 255 | ((transitions[start+1] & labelFLAG) << 8 ) ;
                }
                int lastE = ((transitions[start + lastTransitionInfoOffset] & lastTransitionInfoFLAG) != 0) ? 1 : 0;
                int nextE = ((transitions[start +  nextTransitionInfoOffset] & nextTransitionInfoFLAG)!=0) ? 1 : 0; 
                int finalE =((transitions[start + isFinalTransitionOffset] & isFinalTransitionFLAG)!=0) ? 1 : 0 ;
                int pointToSE =((transitions[start + pointsToSentinelOffset] & pointsToSentinelFLAG)!=0) ? 1 : 0 ;
                
                if ( (!next) && (!pointsToS)) {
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
                    start += jumpTransitionOffset;
                }
            } 
            try{
                Files.StringBufferToFile(Filename,Result,"UTF-8");
            }catch(Exception e){
                throw new FiniteStateProcessingException("Could not write to file: "+Filename);
            }
        }
     /* iteratively estimates the number of bytes needed for the transition array */
    private int computNumberOfBytesForTransitionArray(int numTrans, int minSizeForTrans, int numTransWithNext){
        long T = numTrans;
        long C = minSizeForTrans;
        long X = T*C;
        long E = numTransWithNext;
        long currentVal = 0;
        do {
            
            X = X + T;
            currentVal = (T *C) + Math.round(((T-E)*Arithmetic.log2(X) + 1)/8); 
            
        } while (X <  currentVal ); 
      
        return ((int) X + (int) T);
    }
   
    /**
     * Prints the layout fields to standard output, one per line.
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
    
    /**
     * Serializes into a heap buffer, then writes that buffer's whole backing array, so the file
     * ends with zero bytes past the encoded data. readFromByteBuffer stops after the transitions
     * and never reads those trailing bytes. Returns false on an IOException.
     */
    public boolean saveToFile(String File1){
        // The headroom is 128 KiB plus 1000 bytes. The fixed fields take 60 bytes and each
        // alphabet symbol takes two, so the headroom must cover both.
        ByteBuffer b = ByteBuffer.allocate(transitions.length + 128 * 1024 + 1000);
        writeToByteBuffer(b);

        byte[] fill = b.array();
        File FileName = new File(File1);
         
        // write to a file
        try {
            FileOutputStream out = new FileOutputStream(FileName);
            DataOutputStream s = new DataOutputStream(out);
   
            s.write(fill,0,fill.length);
            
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
     * Reads the whole file into memory, wraps it in a big-endian ByteBuffer and decodes it with
     * readFromByteBuffer. Returns false only when reading the file fails; malformed content shows
     * up as runtime exceptions from the buffer reads.
     */
    public boolean readFromFile(String File1){
        File FileName = new File(File1);
        int maxLen = (int) (FileName.length());
        byte[] randomAccess = new byte[maxLen];
        
        try {
            FileInputStream out = new FileInputStream(FileName);
            DataInputStream s = new DataInputStream(out);
   
            s.readFully(randomAccess,0, maxLen);
            
            s.close();
            out.close();
            
        } catch (IOException e) {
            System.out.println("Exception while reading File: "+File1);
            return false;
        }
              
        ByteBuffer b = ByteBuffer.allocate(maxLen);
        b.put(randomAccess);
        // put leaves the position at the end, so rewind moves it back to 0 before decoding.
        b.rewind();
     
        readFromByteBuffer(b);
    
        randomAccess = null;
        
        return true;
    }
   

   
    /**
     * The field order here is the serialized format and must match readFromByteBuffer and
     * writeToDataOutputStream exactly. charEnc and the initial state's table are not stored; the
     * read methods rebuild them. The buffer must have enough room, and the method returns true
     * whenever it completes.
     */
    public boolean writeToByteBuffer(ByteBuffer b){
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
        for (int i=0;i<alphabet.length;i++)
            b.putChar(alphabet[i]);
     
        b.putInt(transitions.length);
        b.put(transitions);
        
        return true;
    }
    
    /**
     * Same sequence and widths as writeToByteBuffer. DataOutputStream and a ByteBuffer in its
     * default order are both big-endian, so output from either writer can be read by either
     * reader.
     */
    public boolean writeToDataOutputStream(DataOutputStream d) throws IOException{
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
        for (int i=0;i<alphabet.length;i++)
            d.writeChar(alphabet[i]);
     
        d.writeInt(transitions.length);
        d.write(transitions,0,transitions.length);
        
        return true;
    }
   
    /**
     * Restores the fields in write order, rebuilds charEnc from the alphabet, then reads exactly
     * the stored number of transition bytes; readFully throws EOFException if the stream ends
     * first.
     */
    public boolean readFromDataInputStream(DataInputStream d) throws IOException{
        numTransitions = d.readInt();
        numStates = d.readInt();
        transitionSize = d.readInt();
        
        nextTransitionInfoOffset = d.readInt();
        nextTransitionInfoFLAG =  d.readShort();
        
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
        int i; 
      
        for (i=0;i<size;i++)
            alphabet[i] = d.readChar();
       
        // charEnc is not serialized; each symbol's index is its position in the alphabet, just as
        // during building.
        charEnc = new HashMap<Character, Integer>();
        for (i=0;i<size;i++)
            charEnc.put(alphabet[i],i);
    
        size = d.readInt();
        transitions = new byte[size];

        d.readFully(transitions,0, size);
        // Must come last, since building the table walks the initial state through every field
        // restored above.
        constructTransTableForInitialState();
        
        return true;
    }

    /**
     * Mirrors readFromDataInputStream over a ByteBuffer. It starts at the buffer's current
     * position and stops right after the transitions, leaving any further bytes unread.
     */
    public boolean readFromByteBuffer(ByteBuffer b){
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
        int i; 
      
        for (i=0;i<size;i++)
            alphabet[i] = b.getChar();
       
        charEnc = new HashMap<Character, Integer>();
        for (i=0;i<size;i++)
            charEnc.put(alphabet[i],i);
    
        size = b.getInt();
        transitions = new byte[size];

        // Fills the whole new array and throws BufferUnderflowException if fewer bytes remain.
        b.get(transitions);
        // Rebuilt after every field is restored, for the same reason as in the stream reader.
        constructTransTableForInitialState();
        
        return true;
    }
}
