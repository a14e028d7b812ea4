/*
 * Abstract letter automaton for a dictionary, exposing its counts, alphabet and initial state,
 * copying from another automaton, and saving and loading through files, byte buffers and data
 * streams. Navigation goes through the nested State and Transition interfaces, and getInstance
 * picks one of four concrete implementations from a flag string.
 */
package selritor.fs.letterfs.fsa;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import selritor.util.arraylist.CharacterArrayList;

public abstract class DictionaryLetterFSA {

 
public DictionaryLetterFSA() {}
    
public abstract int getNumberOfTransitions();
public abstract int getNumberOfStates();

public abstract CharacterArrayList getAlphabet();

public abstract State getInitialState();

public abstract void initializeFrom(LetterFSAInterface fsa);

public abstract boolean saveToFile(String fileName);
public abstract boolean readFromFile(String fileName);

public abstract boolean writeToByteBuffer(ByteBuffer buffer); 
public abstract boolean writeToDataOutputStream(DataOutputStream out) throws IOException;

public abstract boolean readFromDataInputStream(DataInputStream in) throws IOException;
public abstract boolean readFromByteBuffer(ByteBuffer buffer); 


/**
 * Flags are matched exactly and case-sensitively; any other flag returns null, so callers must
 * check the result.
 */
public static DictionaryLetterFSA getInstance(String flag) {
          
     if (flag.compareTo("BASIC") == 0) {
    	 
    	     return new DictionaryLetterFSAImpl_1xx();    	   
     }
     else if (flag.compareTo("BASIC_RA") == 0) {
    	 
    	        return new DictionaryLetterFSAImpl_2();
     }
     else if (flag.compareTo("TRANS_MATRIX") == 0) {
    	 
             return new DictionaryLetterFSA_Impl_TransMatrix();
     }
     else if (flag.compareTo("TRANS_MATRIX_COMPRESSED") == 0) {
    	 
             return new DictionaryLetterFSA_Impl_TransMatrixCompressed();
     }
     else {
    	 
    	 return null;
     }    	   
}
  

/**
 * The transitions of a state are enumerated by calling getFirstTransition and then passing each
 * transition to getNextTransition; the walkers in this package stop when null comes back.
 */
public interface State {
		
   public Transition getFirstTransition();
   public Transition getNextTransition(Transition currentTransition);
   public Transition getTransitionLabelledWith(char label);
   							
}


public interface Transition {
	
    public State getTargetState();
    public char getLabel();
    /**
     * Finality is kept on the transition, not the state: a word is accepted when the transition
     * for its last letter points to a final state.
     */
    public boolean pointsToFinalState();
    
 }

}
