package it.jrc.lt.regexpfs;

import selritor.fs.letterfs.fsa.DictionaryLetterFSA;
import selritor.util.arraylist.IntArrayList;

/**
 * One branch of a filtering automaton run: the automaton state reached, the disjunction it started
 * from and the chain back to earlier instances. Every int field uses UNDEFINED (-1) for "not set".
 */
public final class FilteringAutomatonInstance
{
	public static int UNDEFINED=-1;
	
	// uninstantiated state of an automaton
	// null means not defined
	private DictionaryLetterFSA.State state;
	
	// unique ID of the starting disjunction
	// UNDEFINED means that it is not assigned
	int disjunctionID;
	
	// unique IDs of instantiated elements in the disjunction
	// null means the whole disjunction must match
	int[] disjunctionElementIDs;

	// a unique ID of the previous instance from which this branch has originated
	// or UNDEFINED
	int previousInstanceID;
	
	// a unique ID of the next disjunction IDs for which this branch of instances has not yet been visited 
	// or UNDEFINED
	int nextDisjunctionID;
	
	// the character position of last node in the chain of starting points
	int charEnd;
	
	// ***********
	// * GETTERS *
	// ***********
	
	public DictionaryLetterFSA.State getState()
	{
		return state;
	}
	
	public int getDisjunctionID()
	{
		return disjunctionID;
	}
	
	public int getNextDisjunctionID()
	{
		return nextDisjunctionID;
	}

	public int getDisjunctionElementLen()
	{
		return disjunctionElementIDs != null ? disjunctionElementIDs.length : 0;
	}

	public int getDisjunctionElementID(int index)
	{
		// Returns UNDEFINED both when no element IDs are set (whole disjunction) and when the
		// index is out of range, so callers cannot tell these cases apart by the result.
		return disjunctionElementIDs != null ? (index>=0 && index<disjunctionElementIDs.length ? disjunctionElementIDs[index] : UNDEFINED) : UNDEFINED;
	}

	public int getPreviousInstanceID()
	{
		return previousInstanceID;
	}
	
	public int getCharEnd()
	{
		return charEnd;
	}

	// ***********
	// * SETTERS *
	// ***********

	public void setState(final DictionaryLetterFSA.State state)
	{
		this.state = state;
	}
	
	public void setDisjunctionID(final int id)
	{
		this.disjunctionID = id;
	}
	
	public void setNextDisjunctionID(final int id)
	{
		this.nextDisjunctionID = id;
	}

	public void setPreviousInstanceID(final int id)
	{
		this.previousInstanceID = id;
	}

	/**
	 * Copies the first len entries so later changes to the caller's array do not affect this
	 * instance; ids must hold at least len values. A len of 0 leaves an empty array, not null.
	 */
	public void setDisjunctionElementIDs(int len, int[] ids)
	{
		disjunctionElementIDs = new int[len];
		for (int i=0; i<len ; i++)
		{
			disjunctionElementIDs[i] = ids[i];
		}
	}

	/**
	 * Same as the array overload, reading the first len values from the list.
	 */
	public void setDisjunctionElementIDs(int len, IntArrayList ids)
	{
		disjunctionElementIDs = new int[len];
		for (int i=0; i<len ; i++)
		{
			disjunctionElementIDs[i] = ids.get(i);
		}
	}

	public void setCharEnd(final int end)
	{
		this.charEnd = end;
	}
	
	public FilteringAutomatonInstance()
	{
		state = null;
		disjunctionID  = UNDEFINED;
		disjunctionElementIDs = null;
		previousInstanceID = UNDEFINED;
		nextDisjunctionID = UNDEFINED;
		charEnd = UNDEFINED;
	}
	
	/**
	 * Builds a fully populated instance in one call. When numDisjElem is 0 or negative the element
	 * IDs stay null, meaning the whole disjunction must match, and disjunctionElementIDs is not
	 * read, so it may be null then.
	 */
	public static FilteringAutomatonInstance createInstance(final DictionaryLetterFSA.State state, final int disjunctionID, final int numDisjElem, final IntArrayList disjunctionElementIDs, final int previousInstanceID, final int nextDisjunctionID, final int charEnd)
	{
		FilteringAutomatonInstance instance = new FilteringAutomatonInstance();
		instance.state = state;
		instance.disjunctionID = disjunctionID;
		instance.nextDisjunctionID = nextDisjunctionID;
		instance.previousInstanceID = previousInstanceID;
		instance.charEnd = charEnd;
		
		if (numDisjElem>0)
		{
			instance.disjunctionElementIDs = new int[numDisjElem];
			
			for (int i=0; i<numDisjElem ; i++)
			{
				instance.disjunctionElementIDs[i] = disjunctionElementIDs.get(i);
			}
		}
		return instance;
	}
	
	// Copy constructor
	public FilteringAutomatonInstance(final FilteringAutomatonInstance other)
	{
		this.state = other.state;
		this.disjunctionID = other.disjunctionID;
		this.nextDisjunctionID = other.nextDisjunctionID;
		this.previousInstanceID = other.previousInstanceID;
		
		// An empty source array is copied as null, so a copy never holds a zero-length element
		// array.
		final int len = other.disjunctionElementIDs != null ? other.disjunctionElementIDs.length : 0;
		if (len>0)
		{
			this.disjunctionElementIDs = new int[len];
			
			for(int i=0; i<len; i++)
			{
				this.disjunctionElementIDs[i] = other.disjunctionElementIDs[i];
			}
		}
		
		this.charEnd = other.charEnd;
	}
	
	public String toString()
	{
		return null;
	}
}
