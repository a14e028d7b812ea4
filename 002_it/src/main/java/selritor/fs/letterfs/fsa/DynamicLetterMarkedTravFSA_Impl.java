/*
 * Reads words through the marked automaton one character at a time. Every step calls
 * getFirstTargetState, so when several edges share a symbol only the first in the state's chain is
 * followed. acccepts reports whether reading ends in a final state, delta returns the state
 * reached or -1, and longestPrefix counts how many characters can be read. addWordToFSA extends
 * the automaton along the part of a word that cannot yet be read.
 */
package selritor.fs.letterfs.fsa;

public final class DynamicLetterMarkedTravFSA_Impl extends DynamicLetterMarkedFSA_Impl implements DynamicLetterMarkedTravFSAInterface{

	@Override
	public boolean acccepts(String word)
	{
		// An empty word skips the loop, so the result is whether state 0 is final.
		int nextState = 0;
		int len = word.length();

		if(len > 0) 
		{
			nextState = getFirstTargetState(0, word.charAt(0));
			if(nextState == -1)
			{
				return false;
			}
			
			for(int i=1; i<len; i++)
			{
				if((nextState = getFirstTargetState(nextState, word.charAt(i))) == -1)
				{
					return false;
				}			
			}
		}

		return isFinalState(nextState);
	}
	
	public boolean acccepts(char[] word)
	{
		// Same reading as the String version, over a char array.
		int nextState = 0;
		int len = word.length;

		if(len > 0) 
		{
			nextState = getFirstTargetState(0, word[0]);
			if(nextState == -1)
			{
				return false;
			}
			
			for(int i=1; i<len; i++)
			{
				if((nextState = getFirstTargetState(nextState, word[i])) == -1)
				{
					return false;
				}			
			}
		}

		return isFinalState(nextState);
	}

	@Override
	public boolean acccepts(String word, int state)
	{
		// An empty word tests whether the given state itself is final.
		int nextState = state;
		int len = word.length();

		if(len > 0) 
		{
			for(int i=0; i<len; i++)
			{
				if((nextState = getFirstTargetState(nextState, word.charAt(i))) == -1)
				{
					return false;
				}			
			}
		}

		return isFinalState(nextState);
	}

	
	// Returns the length of the longest prefix that can be read from the initial state
	@Override
	public int 	longestPrefix(String word)
	{
		// The count equals the number of characters consumed before the first missing edge; for
		// example, 1 for "ax" when only 'a' leaves state 0.
		int state = 0;
		int len = word.length();
		int count = 0;
		
		for(int i=0; i<len; i++)
		{
			int nextState;
			
			if( (nextState = getFirstTargetState(state, word.charAt(i))) == -1)
			{
				return count;
			}
			else
			{
				state = nextState;
				count++;
			}
		}
		
		return count;
	}

	// Adds the part of the word after the longest readable prefix
	public void 	addWordToFSA(String word)
	{
		// For "abc" where only "ab" is readable, reading stops at i = 2 and addWord adds one new
		// state for 'c' and makes it final. count stays 2, so the check below is skipped.
		int state = 0;
		int len = word.length();
		int count = 0;
		
		for(int i=0; i<len; i++)
		{
			int nextState;
			
			if( (nextState = getFirstTargetState(state, word.charAt(i))) == -1)
			{
				addWord(state, word, i);
				break;
			}
			else
			{
				state = nextState;
				count++;
			}
		}
		// A word that can be read completely is added by making its last state final.
		if(count == len)
		{
			setFinalState(state);
		}
		
		return;
	}

	// Returns the length of the longest prefix that can be read starting at the specified state
	@Override
	public int 	longestPrefix(String word, int state)
	{
		// The given state is the start; a missing edge at the first character gives 0.
		int len = word.length();
		int count = 0;
		
		for(int i=0; i<len; i++)
		{
			int nextState;
			
			if( (nextState = getFirstTargetState(state, word.charAt(i))) == -1)
			{
				return count;
			}
			else
			{
				state = nextState;
				count++;
			}
		}
		
		return count;
	}

	@Override
	public int delta(String word)
	{
		// Returns -1 as soon as a character has no edge; an empty word returns state 0.
		int nextState = 0;
		int len = word.length();

		if(len > 0) 
		{
			for(int i=0; i<len; i++)
			{
				if((nextState = getFirstTargetState(nextState, word.charAt(i))) == -1)
				{
					return -1;
				}			
			}
		}

		return nextState;
	}

	@Override
	public int delta(String word, int state)
	{
		// An empty word returns the given state unchanged, even if it is not live.
		int nextState = state;
		int len = word.length();

		if(len > 0) 
		{
			for(int i=0; i<len; i++)
			{
				if((nextState = getFirstTargetState(nextState, word.charAt(i))) == -1)
				{
					return -1;
				}			
			}
		}

		return nextState;
	}

	
	
	
	@Override
	public int delta(String word, int len, int state)
	{
		// Only the first len characters are read, so len must not exceed word.length(), or charAt
		// throws; a len of zero or less returns state.
		int nextState = state;

		if(len > 0) 
		{
			for(int i=0; i<len; i++)
			{
				if((nextState = getFirstTargetState(nextState, word.charAt(i))) == -1)
				{
					return -1;
				}			
			}
		}

		return nextState;
	}
	
	
	public DynamicLetterMarkedTravFSA_Impl()
	{
		super();
	}
	
	public DynamicLetterMarkedTravFSA_Impl(int numStates, int numTransitions)
	{
		super(numStates, numTransitions);
	}
	
}
