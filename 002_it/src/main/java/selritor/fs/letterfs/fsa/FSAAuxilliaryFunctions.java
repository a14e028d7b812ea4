/*
 * Static helpers that derive degree counts, an alphabet lookup table and a printed summary from
 * any LetterFSAInterface, using only its public queries.
 */
package selritor.fs.letterfs.fsa;

import java.util.Arrays;

import selritor.util.arraylist.CharacterArrayList;
import selritor.util.arraylist.IntArrayList;

public final class FSAAuxilliaryFunctions	{

		public static int outDegree(LetterFSAInterface A, int state)
		{
			int numTrans = 0;
			TransitionArrayList T = A.getTransitions(state);
			
			if(T != null)
			{
				return T.size();
			}
			
			// -1 means getTransitions returned null, which the dynamic implementation does for a
			// slot that is not live.
			return -1;
		}
		
		public static InOutDegree[] inOutDegree(LetterFSAInterface A)
		{
			IntArrayList States = A.getStates();
			int len = States.size();
			
			if(len == 0)
			{
				return null;
			}
			
			// get max
			int maxIndex = 0;
			// The largest state number sizes the result array, so it can be indexed directly by
			// state; gaps from freed slots stay at (-1, -1).
			int max = States.get(0);
			
			for(int i=1; i < len; i++)
			{
				if(States.get(i) > max)
				{
					max = States.get(i);
					maxIndex = i;
				}
			}
			
			// create array
			maxIndex = max;
			InOutDegree[] iOMap = new InOutDegree[maxIndex+1];
			
			for(int i=0; i<=maxIndex; i++)
			{
				iOMap[i] = new InOutDegree(-1,-1);
			}

			for(int state=0; state < len; state++)
			{
				TransitionArrayList T = A.getTransitions(States.get(state));

				for(int j=0; j < T.size(); j++)
				{
					int targetState = T.getTarget(j);
					
					// -1 means no edge has been counted yet, so the first edge sets the value
					// through set instead of incrementing.
					if(iOMap[States.get(state)].getOutDegree() != -1)
					{
						iOMap[States.get(state)].incrementOutDegree();
					}
					else
					{
						iOMap[States.get(state)].set(0,1);
					}
					
					if(iOMap[targetState].getInDegree() != -1)
					{
						iOMap[targetState].incrementInDegree();
					}
					else
					{
						iOMap[targetState].set(1,0);
					}
				}
			}
			
			return iOMap;
		}

		public static boolean[] computeCharInAlphabetArray(LetterFSAInterface A)
		{
			// One entry per possible char value, so callers can test membership by indexing with
			// the character.
			boolean[] isInAlphabet = new boolean[Character.MAX_VALUE+1];
			Arrays.fill(isInAlphabet,false);
					
			CharacterArrayList charList = A.getAlphabet();
			
			for(int i=0; i<charList.size(); i++)
			{
				isInAlphabet[charList.get(i)] = true;
			}
			
			return isInAlphabet;
		}

		public static void printOverview(LetterFSAInterface A)
		{
			IntArrayList States = A.getStates();
			// Final states are counted by scanning the live states, since the interface offers no
			// count for them.
			int numFinal = 0;
			
			for(int i=0; i<States.size(); i++)
			{
				if(A.isFinalState(States.get(i)))
				{
					numFinal++;
				}
			}
			
			System.out.println("Number of States: " + A.getNumberOfStates());
			System.out.println("Number of Final States: " + numFinal);
			System.out.println("Number of Transitions: " + A.getNumberOfTransitions());
			System.out.println("Number of Symbols in the Alphabet: " + A.getAlphabet().size());
		}
}
