/*
 * Keeps InputFeatureStructure objects in a growable array whose first size slots are live. add
 * stores the given reference, while set stores a copy. remove fills the gap with the last element,
 * so the order changes, and sort orders only the live slots. clear only resets size.
 */
package it.jrc.lt.regexpfs;

import java.util.Arrays;
import java.util.Comparator;

// A simple array-backed version of ArrayList
public class InputFSArrayList
{
	private transient InputFeatureStructure[] elementData; // element storage
	private int size; // number of elements contained in this AL, also next available index
	private int minCapacity;

	public InputFSArrayList(int initialCapacity)
	{
		super();
		if (initialCapacity < 0)
			throw new IllegalArgumentException("Illegal Capacity: "+
					initialCapacity);
		this.elementData = new InputFeatureStructure[initialCapacity];
	}
	
	public InputFSArrayList()
	{
		this(10);
	}
	
	public void ensureCapacity(int minCapacity)
	{
		int oldCapacity = elementData.length;
		if (minCapacity > oldCapacity)
		{
			InputFeatureStructure oldData[] = elementData;
			// Example: a full 10-slot array grows to 16, and a 0-slot array grows to 1, unless
			// minCapacity is larger.
			int newCapacity = (oldCapacity * 3)/2 + 1;
			if (newCapacity < minCapacity) newCapacity = minCapacity;
			elementData = new InputFeatureStructure[newCapacity];
			System.arraycopy(oldData, 0, elementData, 0, size);
		}
	}
	
	public int size() { return size; }
	
	public boolean isEmpty()
	{ if (size == 0) return true; else return false; }
	
	public InputFeatureStructure get(int index)
	{
		return elementData[index];
	}
	
	public void set(int index, InputFeatureStructure value)
	{
		// stores a copy of the given feature structure
		elementData[index] = new InputFeatureStructure(value); 
	}
	
	public boolean add(InputFeatureStructure o)
	{
		if (size + 1 > elementData.length)
		{
			minCapacity = size + 1;
			int oldCapacity = elementData.length;
			InputFeatureStructure oldData[] = elementData;
			int newCapacity = (oldCapacity * 3)/2 + 1;
			if (newCapacity < minCapacity) newCapacity = minCapacity;
			elementData = new InputFeatureStructure[newCapacity];
			System.arraycopy(oldData, 0, elementData, 0, size);
		}
		
		elementData[size++] = o;
		return true;
	}
	
	public boolean empty()
	{
		if (size == 0) return true; else return false;
	}
	
	public InputFeatureStructure removeLast()
	{
		if (size > 0) size--;
		// Returns the element now just past the end; its slot keeps the reference until it is
		// overwritten.
		return elementData[size];
	}
	
	public InputFeatureStructure remove(int index)
	{
		// the last element is moved into the gap
		if (index==size-1) return removeLast();
		
		InputFeatureStructure temp = elementData[index];
		elementData[index] = elementData[--size];
		return temp;
	}
	
	public void clear() { size = 0; }

	/**
	 * Sorts only indices 0 to size-1, so stale slots beyond size are left alone; Arrays.sort on
	 * objects is stable, so equal elements keep their current relative order.
	 */
	public void sort(Comparator<InputFeatureStructure> myComparator)
	{
		if (size<2) return;
		Arrays.sort(elementData, 0, size, myComparator);
	}
	
	/**
	 * Prints a header line, then the toString of each element on its own line.
	 */
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		
		out.append("InputFeatureStructures:");
  		out.append('\n');
		int len = this.size();
		for (int i=0; i<len; i++)
		{
			out.append(this.get(i).toString());
			out.append('\n');
		}
					
		return out.toString();
	}
}
