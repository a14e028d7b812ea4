/*
 * Builds a compact byte-array encoding of a finite-state automaton copied from a
 * LetterFSAInterface source and answers traversal queries directly on those bytes. initializeFrom
 * computes a per-transition bit layout, lays states out depth-first into a temporary array,
 * replaces target state numbers by absolute or one-byte relative addresses, and compacts the
 * result into transitions. The inner State and Transition classes then decode entries by reading
 * the offset and flag fields that layout set. All readers and writers share those layout fields,
 * so initializeFrom or one of the read methods must fill them before any State or Transition is
 * used.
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
* Implements a DictionaryFSA representing the labels in a minimal number of
* bits, adapting the size of the representation and having special
* fields indicating whether the next transition is next in memory and
* whether it is the last.
*/
public class DictionaryLetterFSAImpl_2 extends DictionaryLetterFSA{

  /**
   * Copied from the source; sizes the temporary array in initializeFrom and is serialized, but is
   * not used to decode entries.
   */
  private int numTransitions;

  /**
   * Copied from the source; used as the initial capacity hint for the layout stack and serialized.
   */
  private int numStates;

  /** Alphabet of the FSA. */
  private char[] alphabet;

  /** Array containing the transitions (bytes). Transitions are represented 
   * as "packs" of bytes. The information stored is arranged in the following order:
   * - label: in (maximum) 2 bytes, in minimum number of bits
   * - next: in one bit
   * - isLast: in one bit 
   * - isFinal: in one bit 
   * - pointsToSentinel: in one bit, set when the target state has no outgoing transitions
   * - usesRelativePointer: in one bit
   * - isNegative: in one bit
   * - pointer to the target state (absent if next or pointsToSentinel is set):
   *   either an absolute address or a relative one stored in 1 byte.
   */
  protected byte[] transitions;

  //The following fields contain information about the precise
  //position of the bytes used for storing 
  /** Overall size in bytes of a transition. */
  private int transitionSize;
  /**
   * Each ...Offset field is the byte index of a flag inside a transition entry, and the matching
   * ...FLAG field is its one-bit mask within that byte. initializeFrom assigns the six flags to
   * consecutive bits right after the label bits, moving to the next byte after bit 8.
   */
  private int nextTransitionInfoOffset;
  private short nextTransitionInfoFLAG;
  private int lastTransitionInfoOffset;
  private short lastTransitionInfoFLAG;
  private int isFinalTransitionOffset;
  private short isFinalTransitionFLAG;
  private int pointsToSentinelOffset;
  private short pointsToSentinelFLAG;

  //info whether the pointer is relative
  private int usesRelativePointerOffset;
  private short usesRelativePointerFLAG;

  //Negative bit used to check whether a relative pointer is positive or negative
  private int isNegativeOffset;
  private short isNegativeFLAG;

  
  /**
   * 1 when the label code fits in 8 bits, else 2; with 2 the low 8 bits of the code sit in the
   * first byte and the rest in the second.
   */
  private int labelBytes;
  /**
   * Mask for the label bits in the last label byte; for example, 5 label bits give
   * ~(0xFFFFFFFF<<5) = 0x1F, leaving the upper three bits of that byte for flags.
   */
  private int labelFLAG;
  /**
   * Length of the fixed header (label plus flags) and byte index where a pointer begins. Entries
   * flagged next or pointsToSentinel end here, relative-pointer entries are one byte longer, and
   * absolute-pointer entries are transitionSize long.
   */
  private int jumpTransitionOffset;
  /**
   * Width of an absolute pointer, enough bytes for any index into the estimated temporary array.
   */
  private int jumpTransitionNumBytes;
  
  /**
   * Maps every char value to its index in alphabet, with -1 for chars outside it; 65536 entries
   * cover the whole char range, so any char indexes it directly. Only the encoding of labels reads
   * it.
   */
  private int[] charEncoding;

  /**
     Internal class, implementing the Transition interface.
  */
  private final class Transition implements DictionaryLetterFSA.Transition {
   
    /**
     * Byte index of this transition's first byte in transitions.
     */
    private int offset;

    /**
     * Rebuilds the alphabet index from the label bits and returns that character; with two label
     * bytes the first is taken unsigned (&0xFF) so its sign bit does not spread into the high
     * part.
     */
    public char getLabel(){
      if(labelBytes==1){
	return alphabet[transitions[offset]&labelFLAG];
      }
      else{
	return alphabet[((transitions[offset]&0xFF)|((transitions[offset+1]&labelFLAG)<<8))];
      }

    }
    /**
     * Tests the flags in a fixed order. Sentinel targets have no outgoing transitions and give
     * null. A next transition's target starts right after its header. A relative pointer holds a
     * one-byte distance measured from this transition's own start, with isNegative giving the
     * direction. Otherwise the pointer is an absolute index into transitions.
     */
    public DictionaryLetterFSA.State getTargetState(){
      if ((transitions[offset+pointsToSentinelOffset]&pointsToSentinelFLAG)!=0)
	return null;
      if ((transitions[offset+nextTransitionInfoOffset]&nextTransitionInfoFLAG)!=0)
	return new State(offset+jumpTransitionOffset); 
      if ((transitions[offset+usesRelativePointerOffset]&usesRelativePointerFLAG)!=0){
	if( (transitions[offset+isNegativeOffset]&isNegativeFLAG)!=0 ){
	  return new State(offset-Memory.convertByteArrayToInt(transitions,offset+jumpTransitionOffset,1));
	}
	else{
	  return new State(offset+Memory.convertByteArrayToInt(transitions,offset+jumpTransitionOffset,1));
	}
      }
      else
	return new State(Memory.convertByteArrayToInt(transitions,offset+jumpTransitionOffset,jumpTransitionNumBytes));
    }
    /**
     * Finality is stored on each transition, copied from whether its target was final in the
     * source, so a word ends on a transition rather than on a state.
     */
    public boolean pointsToFinalState(){
      return ((transitions[offset+isFinalTransitionOffset] & isFinalTransitionFLAG)!=0);
    }
    /**
     * The single-flag readers below let getNextTransition tell how many bytes the current entry
     * occupies.
     */
    protected boolean isLast(){
      return ((transitions[offset+lastTransitionInfoOffset] & lastTransitionInfoFLAG)!=0);
    }

    protected boolean pointsToSentinel(){
      return ((transitions[offset+pointsToSentinelOffset]&pointsToSentinelFLAG)!=0);
    }

    protected boolean next(){
      return ((transitions[offset+nextTransitionInfoOffset]&nextTransitionInfoFLAG)!=0);
    }
    protected boolean usesRelativePointer(){
      return ((transitions[offset+usesRelativePointerOffset]&usesRelativePointerFLAG)!=0);
    }
    protected boolean isNegative(){
      return ((transitions[offset+isNegativeOffset]&isNegativeFLAG)!=0);
    }
    public Transition(int offset){
      this.offset=offset;
    }
  }

  /**  Internal class, implementing the State interface. */
  private final class State implements DictionaryLetterFSA.State {
  	
    /** Offset of the state in <CODE>transitions</CODE> array. */
    private int offset;

    /**
     * A state's address is that of its first transition, because initializeFrom writes all of a
     * state's transitions contiguously from the recorded address.
     */
    public  DictionaryLetterFSA.Transition getFirstTransition(){
      return new Transition(offset);
    }
    public State(int offset){
      this.offset=offset;
    }
    /**
     * Returns null after a transition flagged last; otherwise steps over the current entry by its
     * encoded length. initializeFrom sets next only together with last, so the middle branch is
     * reached in practice by non-last sentinel entries. The argument must be this class's
     * Transition, as the cast requires.
     */
    public DictionaryLetterFSA.Transition getNextTransition(DictionaryLetterFSA.Transition transition){
      Transition myTransition=(Transition)transition;
      if (myTransition.isLast()){
	return null;
      }
      else if (myTransition.next()||myTransition.pointsToSentinel()){
	return new Transition(myTransition.offset+jumpTransitionOffset);
      }
      else {
	if (myTransition.usesRelativePointer()){
	  return (new Transition(myTransition.offset+jumpTransitionOffset+1));
	}
	else{
	  return new Transition(myTransition.offset+transitionSize);
	}
      }
    }
    /**
     * Linear scan in stored order, returning the first match or null. Stored order can differ from
     * source order, because initializeFrom moves one transition of a state to its end.
     */
    public DictionaryLetterFSA.Transition getTransitionLabelledWith(char label){
      for (DictionaryLetterFSA.Transition currentTransition= getFirstTransition();currentTransition !=null;currentTransition=getNextTransition(currentTransition)){
	if (currentTransition.getLabel()==label)
	  return currentTransition;
      }
      return null;
    }

    /**
     * States are equal when they start at the same byte offset; an argument of another type throws
     * ClassCastException.
     */
    public boolean equals(Object s){
      return offset==((State)s).offset;
    }
  }

  public int getNumberOfTransitions(){
    return numTransitions;
  }

  public int getNumberOfStates(){
    return numStates;
  }

  /**
   * Builds a new list on each call, in the index order used for label codes.
   */
  public CharacterArrayList getAlphabet(){
    CharacterArrayList result=new CharacterArrayList();
    for (int i=0;i<alphabet.length;i++){
      result.add(alphabet[i]);
    }
    return result;
  }

  /**
   * Offset 0, because initializeFrom pushes the source's initial state first and places it at the
   * start of the array.
   */
  public DictionaryLetterFSA.State getInitialState(){
    return new State(0);
  }

  /**
   * Works in three passes over a temporary array: layout with state numbers as pointers, pointer
   * resolution, then compaction into transitions.
   */
  public void initializeFrom(LetterFSAInterface source){
    int currentByte=0;
    int currentBit=0;
   
    //store number of states and transitions
    numStates=source.getNumberOfStates();
    numTransitions=source.getNumberOfTransitions();
    CharacterArrayList Alphabet=source.getAlphabet();

    //copy alphabet
    int alphabetSize=Alphabet.size();
    alphabet=new char[alphabetSize];
    charEncoding=new int[65536];
    Arrays.fill(charEncoding,-1);
    
    for (int i=0;i<alphabetSize;i++){
      char symbol=Alphabet.get(i);
      charEncoding[symbol]=i;
      alphabet[i]=symbol;
    }
    // The number of label bits decides whether labels take one or two bytes and where the flags
    // start.
    int howManyBits=Memory.howManyBits(alphabetSize);
   
    //fill fields with information about label
    if (howManyBits > 8){
      // Example: 10 label bits give labelBytes 2, mask 0x3 for the second byte, and flags starting
      // at mask 4 of byte 1.
      labelBytes=2;
      labelFLAG=~(0xFFFFFFFF<<(howManyBits-8));
      currentBit=howManyBits-8;
      currentByte = 1;
    }
    else{
      labelBytes=1;
      labelFLAG=~(0xFFFFFFFF<<howManyBits);
      currentBit=howManyBits;
    }
    //now set the offsets and flags for the other fields
    if((++currentBit)>8){
      currentBit=1;
      currentByte++;
    }
    nextTransitionInfoOffset=currentByte;
    nextTransitionInfoFLAG=(short)(1<<(currentBit-1));

    if((++currentBit)>8){
      currentBit=1;
      currentByte++;
    }
    lastTransitionInfoOffset=currentByte;
    lastTransitionInfoFLAG=(short)(1<<(currentBit-1));
    
    if((++currentBit)>8){
      currentBit=1;
      currentByte++;
    }
    isFinalTransitionOffset=currentByte;
    isFinalTransitionFLAG=(short)(1<<(currentBit-1));
    
    if((++currentBit)>8){
      currentBit=1;
      currentByte++;
    }
    pointsToSentinelOffset=currentByte;
    pointsToSentinelFLAG=(short)(1<<(currentBit-1));

    if((++currentBit)>8){
      currentBit=1;
      currentByte++;
    }
    usesRelativePointerOffset=currentByte;
    usesRelativePointerFLAG=(short)(1<<(currentBit-1));

    if((++currentBit)>8){
      currentBit=1;
      currentByte++;
    }
    isNegativeOffset=currentByte;
    isNegativeFLAG=(short)(1<<(currentBit-1));


    //determine the size of the per-state arrays
    IntArrayList states=source.getStates();
    int maxIndex=0;
    // Arrays indexed by state number need the largest number plus one. Reading states.get(0)
    // requires the source to list at least one state.
    int max=states.get(0);
    for (int i=1;i<states.size();i++)
      if (states.get(i)>max)
	max=states.get(i);
    maxIndex=max+1;
    int[] adressInTransitionArray=new int[maxIndex];
    boolean[] sequentialState=new boolean[maxIndex];
    Arrays.fill(adressInTransitionArray,0);
    Arrays.fill(sequentialState,false);
    InOutDegree[] InOut=FSAAuxilliaryFunctions.inOutDegree(source);
    //Gather information about sequential states
    int numberSequentialStates=0;
    // A sequential state has one incoming and one outgoing transition that is not a self-loop. Its
    // only transition can often sit directly before its target and carry no pointer.
    for (int i=0;i<states.size();i++){
      int nextState=states.get(i);
      if ((InOut[nextState].getInDegree()==1)&&(InOut[nextState].getOutDegree()==1)&&(source.getTransitions(nextState).getTarget(0)!=nextState)){
	sequentialState[nextState]=true;
	numberSequentialStates++;
      }
    }
    // Estimates the temporary size from the header length (currentByte+1) and the sequential
    // count, then sizes pointers to index it. For example, if Memory.howManyBits reports 17, 17/8
    // is 2 plus 1 for the remainder, giving 3 bytes.
    int howManyBytesForTransitions=computNumberOfBytesForTransitionArray(numTransitions,currentByte+1,numberSequentialStates);
  
    int howmanyBitsforTransitionIndex=Memory.howManyBits(howManyBytesForTransitions); 
   
    jumpTransitionNumBytes=howmanyBitsforTransitionIndex/8;
    
    if (howmanyBitsforTransitionIndex % 8 != 0)
       jumpTransitionNumBytes++;

    // currentByte still holds the last flag byte's index, so adding 1 gives the header length.
    currentByte++;
    //Compute offset for jumpTransition
    transitionSize=currentByte+jumpTransitionNumBytes;
    jumpTransitionOffset=currentByte;
    
    //Transitions are first written to a temporary array, storing the
    //numbers of the target states. Later they are converted to absolute
    //or relative addresses and copied to the final, compacted array.

    byte[] tempTransitions=new byte[howManyBytesForTransitions+1];
    // The zero start matters: insertTransition never touches the usesRelativePointer and
    // isNegative bits, and the second pass only sets them.
    Arrays.fill(tempTransitions,(byte)0);
    boolean[] visited=new boolean[maxIndex];
    Arrays.fill(visited,false);
    IntArrayList statesToBeProcessed=new IntArrayList(numStates/2);
    statesToBeProcessed.add(source.getInitialState()); 
    currentByte=0;
    // Depth-first layout with an explicit stack. removeLast takes the most recently pushed state,
    // and visited skips duplicates left in the stack. A state's address is the write position at
    // the moment it is popped.
    while(!statesToBeProcessed.empty()){
      int nextState=statesToBeProcessed.removeLast();
      if (visited[nextState])
	continue;
      visited[nextState]=true;
      adressInTransitionArray[nextState]=currentByte;
      // An unvisited target is pushed last, so the very next pop places it right after this entry,
      // as next=true requires. A visited target gets a pointer holding its state number, resolved
      // later. A target without outgoing transitions becomes a sentinel with no pointer.
      if (sequentialState[nextState]){
	TransitionArrayList newTransitions=source.getTransitions(nextState);
	int targetState=newTransitions.getTarget(0);
	boolean isFinal=source.isFinalState(targetState);
	boolean next=true;
	boolean pointsToSentinel=false;
	if (InOut[targetState].getOutDegree()==0){
	  next=false;
	  pointsToSentinel=true;
	}
	else if (visited[targetState])
	  next=false;
	else
	  statesToBeProcessed.add(targetState);
	int consumedBytes=insertTransition(tempTransitions,currentByte,charEncoding[newTransitions.getSymbol(0)],true,next,isFinal,pointsToSentinel,targetState);
	currentByte+=consumedBytes;
      }
      else{
	TransitionArrayList newTransitions=source.getTransitions(nextState);
	// The first unvisited target that has outgoing transitions is held back and written as the
	// state's final entry with next set. It is pushed after all others, so it is placed directly
	// after this state's transitions.
	boolean foundOneNotVisited=false;
	int whichIsNotVisited=0;
	for (int j=0;j<newTransitions.size();j++){
	  int targetState=newTransitions.getTarget(j);
	  boolean pointsToSentinel=(InOut[targetState].getOutDegree()==0);
	  // Visited and sentinel targets are not pushed. Other unvisited targets are pushed now and
	  // written with a pointer holding their state number.
	  if (visited[targetState])
	    
	    ;
	  else{
	    if (!foundOneNotVisited && !pointsToSentinel){
	      foundOneNotVisited=true;
	      whichIsNotVisited=j;
	      continue;
	    }
	    else{
	      if(!pointsToSentinel)
		statesToBeProcessed.add(targetState);
	    }}
	  char label=newTransitions.getSymbol(j);
	  boolean isFinal=source.isFinalState(targetState);
	  int consumedBytes;
	  // last goes on the final loop entry only when nothing was held back; otherwise the held-back
	  // entry written below ends the state.
	  if (j==(newTransitions.size()-1) && !foundOneNotVisited){
	    consumedBytes=insertTransition(tempTransitions,currentByte,charEncoding[label],true,false,isFinal,pointsToSentinel,targetState);
	  }
	  else
	    consumedBytes=insertTransition(tempTransitions,currentByte,charEncoding[label],false,false,isFinal,pointsToSentinel,targetState);	      
	  currentByte+=consumedBytes;
	}
	if (foundOneNotVisited){
	  int targetState=newTransitions.getTarget(whichIsNotVisited); 
	  boolean isFinal=source.isFinalState(targetState);
	  // Target 0 is passed but never written, because next entries carry no pointer.
	  int consumedBytes=insertTransition(tempTransitions,currentByte,charEncoding[newTransitions.getSymbol(whichIsNotVisited)],true,true,isFinal,false,0);
	  currentByte+=consumedBytes;
	  statesToBeProcessed.add(targetState);
	}
      }}
   
   
  
    // Length of the used part of the temporary array; relativeAddress gets one extra slot.
    int tempTransitionsLen=currentByte;
    int[] relativeAddress=new int[currentByte+1]; 
    System.out.println("tempTransitionsLen: " + tempTransitionsLen);
    System.out.println("relativeAddress: " + relativeAddress.length);
    System.out.println("addressInTransitionArray: " + adressInTransitionArray.length);

    //replace target state numbers by addresses; near targets get a 1-byte relative pointer
    currentByte=0;
    int how_many_next=0;
    // Second pass: walks entries by encoded length and replaces each stored state number with that
    // state's temporary address. Entries keep their full size here, and each relative entry
    // records the jumpTransitionNumBytes-1 bytes it will save at one position past its start.
    while (currentByte<tempTransitionsLen){
  
      boolean isNext=(tempTransitions[currentByte+nextTransitionInfoOffset]&nextTransitionInfoFLAG)!=0;
      boolean pointsToSentinel=(tempTransitions[currentByte+pointsToSentinelOffset]&pointsToSentinelFLAG)!=0;
      if (isNext || pointsToSentinel){
	currentByte+=jumpTransitionOffset;
        how_many_next++;
      }
      else{
	int address=(Memory.convertByteArrayToInt(tempTransitions,currentByte+jumpTransitionOffset,jumpTransitionNumBytes));
	// Example: an entry at 1000 pointing to a state at 900 stores 100 with isNegative set; with
	// 3-byte pointers it records 2 saved bytes at index 1001.
	if (Math.abs(adressInTransitionArray[address]-currentByte)<256){
	  int e=(adressInTransitionArray[address]-currentByte);
	  tempTransitions[currentByte+usesRelativePointerOffset]=(byte)(tempTransitions[currentByte+usesRelativePointerOffset]|usesRelativePointerFLAG);
	  int old_e=e;
	  if (e<0){
	    e*=-1;
	    tempTransitions[currentByte+isNegativeOffset]=(byte)(tempTransitions[currentByte+isNegativeOffset]|isNegativeFLAG);
	  }
	  Memory.convertIntToByteArray(e,tempTransitions,currentByte+jumpTransitionOffset,1);
	  // Reads the stored byte back and prints both values when the round trip gives a different
	  // distance.
	  int new_e=Memory.convertByteArrayToInt(tempTransitions,currentByte+jumpTransitionOffset,1);
	  if(old_e<0) new_e*=-1;
	  if (old_e!=new_e) System.out.println(old_e+" * "+new_e);
	  relativeAddress[currentByte+1]=jumpTransitionNumBytes-1;
	  currentByte+=transitionSize;
	}
	else{
	  // Far targets keep their absolute temporary address, which compaction later shifts.
	  Memory.convertIntToByteArray(adressInTransitionArray[address],tempTransitions,currentByte+jumpTransitionOffset,jumpTransitionNumBytes);
	  currentByte+=transitionSize;
	}}}
       

    //accumulate the number of bytes saved before each position
    int counter=0;
    // Prefix sum: afterwards relativeAddress[p] is the number of bytes removed before temporary
    // position p, so p moves to p - relativeAddress[p]. Each saving was recorded at start+1, so an
    // entry's own saving is not counted at its own start.
    for (int i=0;i<tempTransitionsLen;i++){
      if (relativeAddress[i]>0) counter+=relativeAddress[i];
      relativeAddress[i]=counter;
    }
    
    // Final size is the temporary length minus all saved bytes.
    transitions=new byte[tempTransitionsLen-counter];

    //copy to the final array, shifting all addresses by the saved bytes
    currentByte=0;
    int currentPos=0;
    // Third pass copies each entry to its compacted position. Next and sentinel entries copy only
    // the header, relative ones copy the header plus one byte, and absolute ones copy the full
    // size.
    while (currentByte<tempTransitionsLen){
      boolean isNext=(tempTransitions[currentByte+nextTransitionInfoOffset]&nextTransitionInfoFLAG)!=0;
      boolean pointsToSentinel=(tempTransitions[currentByte+pointsToSentinelOffset]&pointsToSentinelFLAG)!=0;
      if (isNext || pointsToSentinel){
	System.arraycopy(tempTransitions,currentByte,transitions,currentPos,jumpTransitionOffset);
      currentByte+=jumpTransitionOffset;
      currentPos+=jumpTransitionOffset;
      }
      else{
	boolean usesRel=(tempTransitions[currentByte+usesRelativePointerOffset]&usesRelativePointerFLAG)!=0;
	if (usesRel){
	  System.arraycopy(tempTransitions,currentByte,transitions,currentPos,jumpTransitionOffset+1);
	  int address=(Memory.convertByteArrayToInt(tempTransitions,currentByte+jumpTransitionOffset,1));
	  boolean negativeJump=(tempTransitions[currentByte+isNegativeOffset]&isNegativeFLAG)!=0;
	  int newAddress;
	  if (negativeJump){
	    // A relative distance shrinks by the bytes saved between its two ends. Example: forward
	    // distance 100 with 4 bytes saved between source and target becomes 96; a backward
	    // distance uses the savings between target and source.
	    newAddress=address-(relativeAddress[currentByte]-relativeAddress[currentByte-address]);
	  }
	  else
	    newAddress=address-(relativeAddress[currentByte+address]-relativeAddress[currentByte]);
	  Memory.convertIntToByteArray(newAddress,transitions,currentPos+jumpTransitionOffset,1);
	  currentByte+=transitionSize;
	  currentPos=currentPos+jumpTransitionOffset+1;
	}
	else{
	  System.arraycopy(tempTransitions,currentByte,transitions,currentPos,transitionSize);
	  int address=(Memory.convertByteArrayToInt(tempTransitions,currentByte+jumpTransitionOffset,jumpTransitionNumBytes));
	  // An absolute address drops the bytes saved before the target.
	  int newAddress=address-relativeAddress[address];
	  Memory.convertIntToByteArray(newAddress,transitions,currentPos+jumpTransitionOffset,jumpTransitionNumBytes);
	  currentByte+=transitionSize;
	  currentPos+=transitionSize;
	}
      }
    }
    internalPrint();
  }
  
  /**
   * Recursively prints every word reachable from state, prefixed with currentEntry, with one line
   * for each transition whose target is final. Recursion stops at sentinel transitions, whose
   * target is null.
   */
  public void printAtState(String currentEntry, DictionaryLetterFSA.State state){
    for (DictionaryLetterFSA.Transition nextTransition=state.getFirstTransition();nextTransition!=null;nextTransition=state.getNextTransition(nextTransition)){
      String nextLabel=(new Character(nextTransition.getLabel())).toString();
      if (nextTransition.pointsToFinalState()){
	System.out.println("ENTRY: "+currentEntry+nextLabel);
      }
      DictionaryLetterFSA.State nextState=nextTransition.getTargetState();
      if (nextState != null)
	printAtState(currentEntry+nextLabel,nextState);
    }
  }

    
    
  /**
   * Writes one entry at position and returns its length. Label bytes are assigned whole, which
   * clears any flag bits sharing those bytes, so the flags must be set after the label. A pointer
   * is written only for entries that are neither next nor sentinel.
   */
  private int insertTransition(byte[] trans,int position,int label,boolean last,boolean next,boolean isFinal,boolean pointsToSentinel,int targetAddress){
    if (labelBytes==1)
      trans[position]=(byte)(label&labelFLAG);
    else{
      trans[position]=(byte)(label&0xFF);
      trans[position+1]=(byte)((label>>>8)&labelFLAG);
    }
    if (last)
      trans[position+lastTransitionInfoOffset]=(byte)(trans[position+lastTransitionInfoOffset]|lastTransitionInfoFLAG);
    else
      trans[position+lastTransitionInfoOffset]=(byte)(trans[position+lastTransitionInfoOffset]&(~lastTransitionInfoFLAG));
    if(next)
      trans[position+nextTransitionInfoOffset]=(byte)(trans[position+nextTransitionInfoOffset]|nextTransitionInfoFLAG);
    else
      trans[position+nextTransitionInfoOffset]=(byte)(trans[position+nextTransitionInfoOffset]&(~nextTransitionInfoFLAG));
    if(isFinal)
      trans[position+isFinalTransitionOffset]=(byte)(trans[position+isFinalTransitionOffset]|isFinalTransitionFLAG);
    else
      trans[position+isFinalTransitionOffset]=(byte)(trans[position+isFinalTransitionOffset]&(~isFinalTransitionFLAG));
    if(pointsToSentinel)
      trans[position+pointsToSentinelOffset]=(byte)(trans[position+pointsToSentinelOffset]|pointsToSentinelFLAG);
    else
      trans[position+pointsToSentinelOffset]=(byte)(trans[position+pointsToSentinelOffset]&(~pointsToSentinelFLAG));

    //write the jump target only when the target is neither next in memory
    //nor the sentinel

		
    if ((!next)&&(!pointsToSentinel))
      Memory.convertIntToByteArray(targetAddress,trans,position+jumpTransitionOffset,jumpTransitionNumBytes);

    if ((next)||(pointsToSentinel)) 
      return jumpTransitionOffset;
    else
      return transitionSize;
  }
  
  /**
   * Dumps the final array as text, one line per entry: offset, label code, then the last, next,
   * sentinel, final and relative bits, and for pointer entries the signed distance or the absolute
   * address. It walks entries by encoded length as getNextTransition does, and any failure to
   * write becomes a FiniteStateProcessingException.
   */
  public void printTransToText(String Filename) throws FiniteStateProcessingException{
    int start=0;
    int max=transitions.length;
    StringBuffer Result=new StringBuffer();
    Result.append(transitions.length);
    Result.append(" bytes needed for storing transitions\n");
    Result.append(Memory.howManyBits(alphabet.length));
    Result.append(" bits needed for representing labels\n");
    Result.append(labelBytes);
    Result.append(" bytes needed for representing labels\n");
   
    while (start<max){
      boolean next=(transitions[start+nextTransitionInfoOffset]&nextTransitionInfoFLAG)!=0;
      boolean pointsToS=(transitions[start+pointsToSentinelOffset]&pointsToSentinelFLAG)!=0;
      boolean relativePointer=(transitions[start+usesRelativePointerOffset]&usesRelativePointerFLAG)!=0;
      boolean negative=(transitions[start+isNegativeOffset]&isNegativeFLAG)!=0;
      int label;
      if(labelBytes==1){
	label=transitions[start]&labelFLAG;
      }
      else
	label=(((transitions[start]&0xFF)|((transitions[start+1]&labelFLAG))<<8));
      int lastE= ((transitions[start+lastTransitionInfoOffset] & lastTransitionInfoFLAG)!=0)?1:0;  
      int nextE=((transitions[start+nextTransitionInfoOffset]&nextTransitionInfoFLAG)!=0)?1:0;
      int finalE=((transitions[start+isFinalTransitionOffset] & isFinalTransitionFLAG)!=0)?1:0;
      int pointToSE=((transitions[start+pointsToSentinelOffset]&pointsToSentinelFLAG)!=0)?1:0;
      int relativeP=((transitions[start+usesRelativePointerOffset]&usesRelativePointerFLAG)!=0)?1:0;
      if((next)||(pointsToS)){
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
	Result.append(relativeP);
	Result.append("\n");
	start+=jumpTransitionOffset;
      }
      else if (relativePointer){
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
	Result.append(relativeP);
	Result.append(" ");
	int address=(Memory.convertByteArrayToInt(transitions,start+jumpTransitionOffset,1));
	if (negative)
	  address*=-1;
	Result.append(address);
	Result.append("\n");
	start=start+jumpTransitionOffset+1;
      }
      else{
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
	Result.append(relativeP);
	Result.append(" ");
	Result.append(Memory.convertByteArrayToInt(transitions,start+jumpTransitionOffset,jumpTransitionNumBytes));
	Result.append("\n");
	start+=transitionSize;
      }}
     
    try{
      Files.StringBufferToFile(Filename,Result,"UTF-8");
    }
    catch(Exception e){
      throw new FiniteStateProcessingException("Could not write to file: "+Filename);
    }
  }


  /**
   * X starts at numTrans*minSizeForTrans, the header bytes of all transitions, and grows by
   * numTrans until it covers that plus round((T-E)/8+1) times Arithmetic.log2(X). That pointer
   * allowance depends on X itself, which is why the loop is needed. One more numTrans is added as
   * slack; for example, T=100 and C=2 start X at 200 and test 300, 400 and so on.
   */
  private int computNumberOfBytesForTransitionArray(int numTrans,int minSizeForTrans,int numTransWithNext){
    //grow the estimate until it covers the fixed part of the transitions
    //plus the bits needed for the pointers
    long T=numTrans;
    long C=minSizeForTrans;
    long X=T*C;
    long E=numTransWithNext;
    long currentVal=0;
    do{
      X+=T;
      currentVal=T*C+Math.round((T-E)/8.0+1)*Arithmetic.log2(X);
    }while(X<currentVal);
    return (int)(X+T);
  }
    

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
   * The buffer holds the transitions plus 128 KiB, enough for 65536 alphabet chars at 2 bytes
   * each, plus 1000 bytes for the fixed fields. The whole backing array is written, including the
   * zero tail that readFromByteBuffer never reaches. Returns false on an IOException.
   */
  public boolean saveToFile(String fileName){
    ByteBuffer b=ByteBuffer.allocate(transitions.length+128*1024+1000);
    writeToByteBuffer(b);
    byte[] fill=b.array();
    
    File file=new File(fileName);
    try{
      FileOutputStream out=new FileOutputStream(file);
      DataOutputStream s=new DataOutputStream(out);
      s.write(fill,0,fill.length);
      s.flush();
      s.close();
      out.close();
    }
    catch(IOException e){return false;}
    fill=null;
    return true;
  }
  
  /**
   * Loads the whole file into memory, then decodes it with readFromByteBuffer; on an IOException
   * it prints a message and returns false.
   */
  public boolean readFromFile(String fileName){
    File file=new File(fileName);
    int maxLen=(int)(file.length());
    byte[] randomAccess=new byte[maxLen];
    try{
      FileInputStream out=new FileInputStream(file);
      DataInputStream s=new DataInputStream(out);
      
      s.readFully(randomAccess,0,maxLen);
      s.close();
      out.close();
      
    }
    catch(IOException e){       
      System.out.println("Exception while reading File: "+fileName);
      return false;
    }
    ByteBuffer b=ByteBuffer.allocate(maxLen);
    b.put(randomAccess);
    b.rewind();
    readFromByteBuffer(b);
    randomAccess=null;
    return true;
  }

  /**
   * Field order must match both readers and writeToDataOutputStream: layout ints and shorts,
   * alphabet length and chars, transitions length and bytes. ByteBuffer.allocate buffers and
   * DataOutputStream are both big-endian, so the two writers produce the same bytes.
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
    b.putInt(usesRelativePointerOffset);
    b.putShort(usesRelativePointerFLAG);
    b.putInt(isNegativeOffset);
    b.putShort(isNegativeFLAG);
    b.putInt(labelBytes);
    b.putInt(labelFLAG);
    b.putInt(jumpTransitionOffset);
    b.putInt(jumpTransitionNumBytes);
    b.putInt(alphabet.length);
    for(int i=0;i<alphabet.length;i++){
      b.putChar(alphabet[i]);
    }
    b.putInt(transitions.length);
    b.put(transitions);
    return true;
  }

  /**
   * Same layout as writeToByteBuffer, written to a stream without the padding that saveToFile
   * adds.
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
    d.writeInt(usesRelativePointerOffset);
    d.writeShort(usesRelativePointerFLAG);
    d.writeInt(isNegativeOffset);
    d.writeShort(isNegativeFLAG);
    d.writeInt(labelBytes);
    d.writeInt(labelFLAG);
    d.writeInt(jumpTransitionOffset);
    d.writeInt(jumpTransitionNumBytes);
    d.writeInt(alphabet.length);
    for(int i=0;i<alphabet.length;i++){
      d.writeChar(alphabet[i]);
    }
    d.writeInt(transitions.length);
    d.write(transitions,0,transitions.length);
    return true;
  }

  /**
   * Reads fields in write order and rebuilds charEncoding, which is not stored.
   */
  public boolean readFromDataInputStream(DataInputStream d) throws IOException{
    numTransitions=d.readInt();
    numStates=d.readInt();
    transitionSize=d.readInt();
    nextTransitionInfoOffset=d.readInt();
    nextTransitionInfoFLAG=d.readShort();
    lastTransitionInfoOffset=d.readInt();
    lastTransitionInfoFLAG=d.readShort();
    isFinalTransitionOffset=d.readInt();
    isFinalTransitionFLAG=d.readShort();
    pointsToSentinelOffset=d.readInt();
    pointsToSentinelFLAG=d.readShort();
    usesRelativePointerOffset=d.readInt();
    usesRelativePointerFLAG=d.readShort();
    isNegativeOffset=d.readInt();
    isNegativeFLAG=d.readShort();
    
    labelBytes=d.readInt();
    labelFLAG=d.readInt();
    jumpTransitionOffset=d.readInt();
    jumpTransitionNumBytes=d.readInt();
    
    int size=d.readInt();
    alphabet=new char[size];
    int i;
    for(i=0;i<size;i++){
      alphabet[i]=d.readChar();
    }
    charEncoding=new int[65536];
    Arrays.fill(charEncoding,-1);
    for (i=0;i<size;i++){
      charEncoding[alphabet[i]]=i;
    }

    size=d.readInt();
    transitions=new byte[size];
    d.readFully(transitions,0,size);
    return true;
  }

  /**
   * Reads from the buffer's current position in write order and advances it past the data. It
   * rebuilds charEncoding the same way as the stream reader.
   */
  public boolean readFromByteBuffer(ByteBuffer b){
    numTransitions=b.getInt();
    numStates=b.getInt();
    transitionSize=b.getInt();
    nextTransitionInfoOffset=b.getInt();
    nextTransitionInfoFLAG=b.getShort();
    lastTransitionInfoOffset=b.getInt();
    lastTransitionInfoFLAG=b.getShort();
    isFinalTransitionOffset=b.getInt();
    isFinalTransitionFLAG=b.getShort();
    pointsToSentinelOffset=b.getInt();
    pointsToSentinelFLAG=b.getShort();
    usesRelativePointerOffset=b.getInt();
    usesRelativePointerFLAG=b.getShort();
    isNegativeOffset=b.getInt();
    isNegativeFLAG=b.getShort();

    labelBytes=b.getInt();
    labelFLAG=b.getInt();
    jumpTransitionOffset=b.getInt();
    jumpTransitionNumBytes=b.getInt();
    
    int size=b.getInt();
    alphabet=new char[size];
    int i;
    for(i=0;i<size;i++){
      alphabet[i]=b.getChar();
    }
    charEncoding=new int[65536];
    Arrays.fill(charEncoding,-1);
    for (i=0;i<size;i++){
      charEncoding[alphabet[i]]=i;
    }

    size=b.getInt();
    transitions=new byte[size];
    b.get(transitions);
    return true;
  }



}
