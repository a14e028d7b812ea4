/*
 * Static helpers that walk a DictionaryLetterFSA through its State and Transition interfaces. The
 * delta family follows a whole word or an inclusive slice of it, from the initial state or a given
 * one, optionally lowercasing each character, and returns the state reached or null. The
 * longestPrefix family returns how many leading characters can be followed, or the length of the
 * longest accepted prefix. getPathLabels lists every word accepted below a state, and toString
 * prints the automaton breadth-first.
 */
package selritor.fs.letterfs.fsa;

import java.util.HashMap;
import java.util.LinkedList;

import selritor.fs.letterfs.fsa.DictionaryLetterFSA.State;
import selritor.fs.letterfs.fsa.DictionaryLetterFSA.Transition;
import selritor.util.arraylist.StringArrayList;

public class DictionaryLetterFSATraversing {
	

	/**
	 * Follows the whole word from the initial state and returns the state reached after its last
	 * character, or null if some character has no transition. An empty word yields the initial
	 * state.
	 */
	public static State delta(DictionaryLetterFSA automaton,char[] word) {
		  
		  State currentState = automaton.getInitialState();      
		  Transition currentTransition = null;	      
		  
		 int i = 0;	
		 int len = word.length;
		     	     
		 // A missing transition breaks before i is incremented, so i < len marks the failure; a
		 // null target state also ends the loop, and then currentState is null.
		 for (; i < len && currentState != null; i++) {   
			        currentTransition = currentState.getTransitionLabelledWith(word[i]);
			        if (currentTransition == null) break;	
			        currentState = currentTransition.getTargetState();   				     				        
		 }
		// i == len means match has been reached !
		 if ((i == len) && (currentState != null)) return currentState;
		   	else return null;
		 }		 


	
	/**
	 * Returns how many leading characters have a path from the initial state, accepted or not; for
	 * the word abc where only a then b can be followed it returns 2.
	 */
	public static int longestPrefix(DictionaryLetterFSA automaton,char[] word) {
		  
		  State currentState = automaton.getInitialState();      
		  Transition currentTransition = null;	      
		  
		 int i = 0;	
		 int len = word.length;
		     	     
		 for (; i < len && currentState != null; i++) {   
			        currentTransition = currentState.getTransitionLabelledWith(word[i]);
			        if (currentTransition == null) break;	
			        currentState = currentTransition.getTargetState();   				     				        
		 }		
		
		   	return i;
	}
	
	
	/**
	 * Returns the length of the longest prefix whose last transition points to a final state, or 0
	 * if none; with a dictionary holding a and abc and the word abd, the walk fails at d and
	 * returns 1.
	 */
	public static int longestPrefixAccepted(DictionaryLetterFSA automaton,char[] word) {
		  
		  State currentState = automaton.getInitialState();      
		  Transition currentTransition = null;	      
		  
		 int maxLen = 0;
		 int i = 0;	
		 int len = word.length;
		     	     
		 while (i < len && currentState != null) {   
			  
			 
			        currentTransition = currentState.getTransitionLabelledWith(word[i]);
			        if (currentTransition == null) break;	
			        currentState = currentTransition.getTargetState();   				     				        
		        // i is incremented before the finality check, so maxLen counts characters consumed
		        // rather than holding the index of the last one.
		        i++;

		        if (currentTransition.pointsToFinalState()) {
		        	                  maxLen = i;
		        
		        }
		 }		
		
		   	return maxLen;
	}	
	
	
	/**
	 * Same as longestPrefixAccepted, but each character goes through Character.toLowerCase before
	 * lookup, so input ABC follows the labels a, b, c.
	 */
	public static int longestPrefixDowncasedAccepted(DictionaryLetterFSA automaton,char[] word) {
		  
		  State currentState = automaton.getInitialState();      
		  Transition currentTransition = null;	      
		  
		 int maxLen = 0;
		 int i = 0;	
		 int len = word.length;
		     	     
		 while (i < len && currentState != null) {   
			  
			 
			        currentTransition = currentState.getTransitionLabelledWith(Character.toLowerCase(word[i]));
			        if (currentTransition == null) break;	
			        currentState = currentTransition.getTargetState();   				     				        
		        i++;

		        if (currentTransition.pointsToFinalState()) {
		        	                  maxLen = i;
		        
		        }
		 }		
		
		   	return maxLen;
	}		
	

/**
 * Lowercasing form of longestPrefix: counts the characters followed, whether or not they end on a
 * final transition.
 */
public static int longestPrefixDowncased(DictionaryLetterFSA automaton,char[] word) {
	  
	  State currentState = automaton.getInitialState();      
	  Transition currentTransition = null;	      
	  
	 int i = 0;	
	 int len = word.length;
	     	     
	 for (; i < len && currentState != null; i++) {   
		        currentTransition = currentState.getTransitionLabelledWith(Character.toLowerCase(word[i]));
		        if (currentTransition == null) break;	
		        currentState = currentTransition.getTargetState();   				     				        
	 }		
	
	   	return i;
}	
	

	/**
	 * Starts from a given state instead of the initial one, so a caller can continue a walk by
	 * passing in a state returned earlier; a null state always yields null.
	 */
	public static State delta(DictionaryLetterFSA automaton,State state, char[] word) {
		  
		  State currentState = state;      
		  Transition currentTransition = null;	      
		  
		 int i = 0;	
		 int len = word.length;	     
		 	     
		 for (; i < len && currentState != null; i++) {   
			         currentTransition = currentState.getTransitionLabelledWith(word[i]);
			         if (currentTransition == null) break;	
			         currentState = currentTransition.getTargetState();   				     				        
		 }
		// i == len means match has been reached !
		 if ((i == len) && (currentState != null))  return currentState;
		   	else return null;
		 }
	
	
	/**
	 * String form of the state-based delta, reading characters with charAt; it takes no automaton
	 * argument.
	 */
	public static State delta(State state, String word) {
		  
		  State currentState = state;      
		  Transition currentTransition = null;	      
		  
		 int i = 0;	
		 int len = word.length();	     
		 	     
		 for (; i < len && currentState != null; i++) {   
			         currentTransition = currentState.getTransitionLabelledWith(word.charAt(i));
			         if (currentTransition == null) break;	
			         currentState = currentTransition.getTargetState();   				     				        
		 }
		// i == len means match has been reached !
		 if ((i == len) && (currentState != null))  return currentState;
		   	else return null;
		 }	

	/**
	 * Follows only word[start..end] with end inclusive, so success means i == end + 1; for start 2
	 * and end 4 three characters are read. When start > end, the initial state is returned only if
	 * start == end + 1, otherwise null.
	 */
	public static State delta(DictionaryLetterFSA automaton,char[] word, int start, int end) {
		  
		  State currentState = automaton.getInitialState();      
		  Transition currentTransition = null;	      
		  
		 int i = start;	
		 int len = end;
		     	     
		 for (; i <= len && currentState != null; i++) {   
			  
			        currentTransition = currentState.getTransitionLabelledWith(word[i]);
			        if (currentTransition == null) break;	
			        currentState = currentTransition.getTargetState();   				     				        
		 }
		// i == len + 1 means match has been reached !
		 if ((i == (len + 1) ) && (currentState != null))  return currentState;
		   	else return null;
		 }
	
	
/**
 * Inclusive-slice walk from a given state, so a caller can match a word in pieces by feeding each
 * returned state into the next call.
 */
public static State delta(DictionaryLetterFSA automaton,State state, char[] word, int start, int end) {
	  
	  State currentState = state;      
	  Transition currentTransition = null;	      
	  
	 int i = start;	
	 int len = end;
	     	     
	 for (; i <= len && currentState != null; i++) {   
		  
		        currentTransition = currentState.getTransitionLabelledWith(word[i]);
		        if (currentTransition == null) break;	
		        currentState = currentTransition.getTargetState();   				     				        
	 }
	// i == len + 1 means match has been reached !
	 if ((i == (len + 1) ) && (currentState != null))  return currentState;
	   	else return null;
	 }


	 /**
	  * Lowercasing form of the whole-word delta from the initial state; it returns null as soon as
	  * a lowercased character has no transition.
	  */
	 public static State deltaDowncased(DictionaryLetterFSA automaton,char[] word) {
		  
		  State currentState = automaton.getInitialState();      
		  Transition currentTransition = null;	      
		  
		 int i = 0;	
		 int len = word.length;
		     	     
		 for (; i < len && currentState != null; i++) {   
			        currentTransition = currentState.getTransitionLabelledWith(Character.toLowerCase(word[i]));
			        if (currentTransition == null) break;	
			        currentState = currentTransition.getTargetState();   				     				        
		 }
		// i == len means match has been reached !
		 if ((i == len) && (currentState != null)) return currentState;
		   	else return null;
		 }		
	
	 
	 /**
	  * Lowercasing walk from a given state over the whole word; a null state yields null.
	  */
	 public static State deltaDowncased(DictionaryLetterFSA automaton,State state, char[] word) {
		  
		  State currentState = state;      
		  Transition currentTransition = null;	      
		  
		 int i = 0;	
		 int len = word.length;
		     	     
		 for (; i < len && currentState != null; i++) {   
			        currentTransition = currentState.getTransitionLabelledWith(Character.toLowerCase(word[i]));
			        if (currentTransition == null) break;	
			        currentState = currentTransition.getTargetState();   				     				        
		 }
		// i == len means match has been reached !
		 if ((i == len) && (currentState != null)) return currentState;
		   	else return null;
		 }			 
	
	 
	 /**
	  * Lowercasing walk over the inclusive slice word[start..end] from the initial state,
	  * succeeding only when i reaches end + 1.
	  */
	 public static State deltaDowncased(DictionaryLetterFSA automaton,char[] word, int start, int end) {
		  
		  State currentState = automaton.getInitialState();      
		  Transition currentTransition = null;	      
		  
		 int i = start;	
		 int len = end;
		     	     
		 for (; i <= len && currentState != null; i++) {   
			  
			        currentTransition = currentState.getTransitionLabelledWith(Character.toLowerCase(word[i]));
			        if (currentTransition == null) break;	
			        currentState = currentTransition.getTargetState();   				     				        
		 }
		// i == len + 1 means match has been reached !
		 if ((i == (len + 1) ) && (currentState != null)) return currentState;
		   	else return null;
		 }		 
	
	
	 /**
	  * Lowercasing walk over the inclusive slice word[start..end] from a given state.
	  */
	 public static State deltaDowncased(DictionaryLetterFSA automaton,State state, char[] word, int start, int end) {
		  
		  State currentState = state;      
		  Transition currentTransition = null;	      
		  
		 int i = start;	
		 int len = end;
		     	     
		 for (; i <= len && currentState != null; i++) {   
			  
			        currentTransition = currentState.getTransitionLabelledWith(Character.toLowerCase(word[i]));
			        if (currentTransition == null) break;	
			        currentState = currentTransition.getTargetState();   				     				        
		 }
		// i == len + 1 means match has been reached !
		 if ((i == (len + 1) ) && (currentState != null)) return currentState;
		   	else return null;
		 }		 
	

	/**
	 * Collects every word accepted below state, spelled from that state rather than from the
	 * initial state, in depth-first order following transition enumeration.
	 */
	public static StringArrayList getPathLabels(State state) {
		  
		 StringArrayList result = new StringArrayList();
		 getPathLabels(result,"",state);			 
		 return result;		 
		 }
	
	private static void getPathLabels(StringArrayList result, String currentEntry, State state) {
		  
		  for (Transition nextTransition = state.getFirstTransition();
		       nextTransition != null;
		       nextTransition = state.getNextTransition(nextTransition)) {		
		
			    String nextLabel = new Character(nextTransition.getLabel()).toString();
		   		
			       // A word is added when its transition is final, and the walk still goes deeper,
			       // so with paths a (final) and ab (final) the result is a, then ab.
			       if (nextTransition.pointsToFinalState()) {
			        	  
			    		   result.add(currentEntry + nextLabel);
			         }		
			       
			       State nextState = nextTransition.getTargetState();		        
			       // Recursion depth grows with the longest word; a transition with a null target
			       // ends that branch after its label has been checked for finality.
			       if (nextState != null) getPathLabels(result,currentEntry + nextLabel,nextState);		       		          
			       
		  }	
	}	 	 
	
/**
 * Builds a text dump: two header lines with the state and transition counts, then for each state a
 * line with its breadth-first number and hash code, followed by one line per transition as source
 * [label code] target.
 */
public static String toString(DictionaryLetterFSA automaton) {
		
		StringBuffer out = new StringBuffer();
		
		// key: State, value: ID (Integer)
		HashMap<State, Integer> states = new HashMap<State, Integer>(); 
		LinkedList<State> toVisit = new LinkedList<State>(); 

		int stateCounter = 0;
		
		out.append("#states: " + automaton.getNumberOfStates());
		out.append('\n');
		out.append("#transitions: " + automaton.getNumberOfTransitions());
		out.append('\n');
		
		State next = automaton.getInitialState(); 
        states.put(next, stateCounter++);
        toVisit.add(next);
        
        State current;
        
        // breadth-first traversal; transitions without target state are printed with "F"
        while (!toVisit.isEmpty()) {
        	
			current = (State) toVisit.removeFirst();
			Integer cID = states.get(current);
			int currentID;
			out.append("state: ");
			out.append(currentID = cID);
			out.append(" ");
			out.append(current.hashCode());
			out.append(" ");
			out.append("\n");
			
			  for (Transition t = current.getFirstTransition();
		       t != null;
		       t = current.getNextTransition(t)) {
		    		  
		         char symbol = t.getLabel();
		         State target = t.getTargetState();
		         
		         int targetID;
		         
		         if (target != null) {
		        	 
		        	 Integer tID = states.get(target);
			        
			         // A target seen for the first time takes the next number and is queued; one
			         // already seen keeps its number, so cycles do not cause endless visiting.
			         if (tID == null)
			          {
			           states.put(target, stateCounter);
				       targetID = stateCounter++;
				       toVisit.add(target);
				      }		     
			         else {
					     targetID = tID;	   
				     }   
			        
				     out.append(currentID);
				     out.append(" [");
				     // The label is printed as its integer char code, so 'a' appears as 97.
				     out.append((int) symbol);
				     out.append("] ");
				     out.append(targetID);
				     
		         }				     
				     else {
				       out.append(currentID);	   
				       out.append(" [");
					   out.append((int) symbol);
					   out.append("] ");
					   out.append("F");
				     }
		         
		         out.append('\n');
			  
			  }
		    
         }

    return out.toString();   
 }

}
