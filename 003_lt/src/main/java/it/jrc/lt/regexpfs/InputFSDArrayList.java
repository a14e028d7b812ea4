/*
 * Keeps InputFeatureStructureDisjunction objects in a growable array and converts between them and
 * flat lists of feature structures. createFromSortedInputFSArrayList groups a start-ordered list
 * into one disjunction per start position, and convertToFlatList spreads the disjunctions back out
 * in order. add appends references, including when it appends another list, while set stores a
 * copy. remove moves the last element into the gap.
 */
package it.jrc.lt.regexpfs;

// A simple array-backed version of ArrayList
public class InputFSDArrayList
{
	private transient InputFeatureStructureDisjunction[] elementData; // element storage
	private int size; // number of elements contained in this AL, also next available index
	private int minCapacity;
	
	public InputFSDArrayList(int initialCapacity)
	{
		super();
		if (initialCapacity < 0)
			throw new IllegalArgumentException("Illegal Capacity: "+
					initialCapacity);
		this.elementData = new InputFeatureStructureDisjunction[initialCapacity];
	}
	
	public InputFSDArrayList()
	{
		this(10);
	}
	
	public void ensureCapacity(int minCapacity)
	{
		int oldCapacity = elementData.length;
		if (minCapacity > oldCapacity)
		{
			InputFeatureStructureDisjunction oldData[] = elementData;
			int newCapacity = (oldCapacity * 3)/2 + 1;
			if (newCapacity < minCapacity) newCapacity = minCapacity;
			elementData = new InputFeatureStructureDisjunction[newCapacity];
			System.arraycopy(oldData, 0, elementData, 0, size);
		}
	}
	
	public int size() { return size; }
	
	public boolean isEmpty()
	{ if (size == 0) return true; else return false; }
	
	public InputFeatureStructureDisjunction get(int index)
	{
		return elementData[index];
	}
	
	public void set(int index, InputFeatureStructureDisjunction value)
	{
		// stores a copy of the given disjunction
		elementData[index] = new InputFeatureStructureDisjunction(value); 
	}
	
	public boolean add(InputFeatureStructureDisjunction o)
	{
		if (size + 1 > elementData.length)
		{
			minCapacity = size + 1;
			int oldCapacity = elementData.length;
			InputFeatureStructureDisjunction oldData[] = elementData;
			int newCapacity = (oldCapacity * 3)/2 + 1;
			if (newCapacity < minCapacity) newCapacity = minCapacity;
			elementData = new InputFeatureStructureDisjunction[newCapacity];
			System.arraycopy(oldData, 0, elementData, 0, size);
		}
		
		elementData[size++] = o;
		return true;
	}

	/**
	 * Appends the elements of the other list in order as the same objects; its size is read once,
	 * before the loop.
	 */
	public boolean add(InputFSDArrayList o)
	{
		final int numElements = o.size();
		for (int i=0; i<numElements; i++)
		{
			add(o.get(i));
		}
		return true;
	}

	public boolean empty()
	{
		if (size == 0) return true; else return false;
	}
	
	public InputFeatureStructureDisjunction removeLast()
	{
		if (size > 0) size--;
		return elementData[size];
	}
	
	public InputFeatureStructureDisjunction remove(int index)
	{
		// the last element is moved into the gap
		if (index==size-1) return removeLast();
		
		InputFeatureStructureDisjunction temp = elementData[index];
		elementData[index] = elementData[--size];
		return temp;
	}
	
	public void clear() { size = 0; }

	/**
	 * Capacity starts at the number of disjunctions and grows through add when they hold more;
	 * each structure is added as getFeatureStructure returns it, without copying.
	 */
	public InputFSArrayList convertToFlatList()
	{
		final int len = this.size();
		
		InputFSArrayList newInputList = new InputFSArrayList(len);
		
  		for (int i=0; i<len; i++)
  		{
  			InputFeatureStructureDisjunction currentDisj = this.get(i);
  			int numFs = currentDisj.getLen();
  			for (int j=0; j<numFs; j++)
  			{
  				InputFeatureStructure next = currentDisj.getFeatureStructure(j);
  				newInputList.add(next);
  			}
  		}
  		
  		return newInputList;
	}
	
	// groups consecutive feature structures with the same start into one disjunction
	public static InputFSDArrayList createFromSortedInputFSArrayList(final InputFSArrayList inputList)
	{
		// A null input gives null, and an empty input gives an empty list.
		if(inputList == null)
		{
			return null;
		}
		
		InputFSDArrayList myList = new InputFSDArrayList();
		
		final int size = inputList.size();
		if (size>0)
		{
			InputFSArrayList tempFSList = new InputFSArrayList();

			// firstStart is the start of the group being built. A new group begins only when a
			// larger start appears, so a smaller start, which only unsorted input can have, joins
			// the current group.
			int firstStart = inputList.get(0).getStart();
			tempFSList.add(inputList.get(0));

			for(int currentID=1; currentID<size; currentID++)
			{
				InputFeatureStructure currentFS = inputList.get(currentID);
				int currentStart = currentFS.getStart();
				
				// Example: starts 0,0,3,5,5 give the groups [0,0], [3] and [5,5]; the third item
				// closes the first group.
				if(currentStart>firstStart)
				{
					myList.add(InputFeatureStructureDisjunction.createNewInputFSD(tempFSList));
					// tempFSList is reused for the next group, so this relies on createNewInputFSD
					// not keeping the list object itself.
					tempFSList.clear();
					firstStart = currentStart;
				}
				
				tempFSList.add(currentFS);
			}
			
			// add the remainder in tempFSList
			if(tempFSList.size()>0)
			{
				myList.add(InputFeatureStructureDisjunction.createNewInputFSD(tempFSList));
			}
		}
		
		return myList;
	}
	
	/**
	 * Elements are appended with no separator between them, after a header line and before one
	 * final newline.
	 */
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		
		out.append("InputFeatureStructureDisjunctions:");
  		out.append('\n');
		int len = this.size();
		for (int i=0; i<len; i++)
		{
			out.append(this.get(i).toString());
		}
  		out.append('\n');
  		
		return out.toString();
		
	}
}
