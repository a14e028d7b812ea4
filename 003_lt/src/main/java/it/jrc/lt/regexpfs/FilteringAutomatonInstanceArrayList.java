/*
 * Keeps FilteringAutomatonInstance objects in a growable array whose first size slots are live.
 * add stores the caller's reference, while set stores a copy made with the copy constructor.
 * remove fills the gap with the last element, so element order is not kept. clear and the removals
 * only move size, leaving old references in the array.
 */
package it.jrc.lt.regexpfs;

// A simple array-backed version of ArrayList
public final class FilteringAutomatonInstanceArrayList
{
	private transient FilteringAutomatonInstance[] elementData; // element storage
	private int size; // number of elements contained in this AL, also next available index
	/**
	 * Written by add when it must grow, as size + 1; ensureCapacity works from its own parameter
	 * of the same name instead.
	 */
	private int minCapacity;
	
	public FilteringAutomatonInstanceArrayList(int initialCapacity)
	{
		super();
		if (initialCapacity < 0)
			throw new IllegalArgumentException("Illegal Capacity: "+
					initialCapacity);
		this.elementData = new FilteringAutomatonInstance[initialCapacity];
	}
	
	public FilteringAutomatonInstanceArrayList()
	{
		this(10);
	}
	
	public void ensureCapacity(int minCapacity)
	{
		int oldCapacity = elementData.length;
		if (minCapacity > oldCapacity)
		{
			FilteringAutomatonInstance oldData[] = elementData;
			// Grows by half plus one unless the caller asks for more; for example 10 slots become
			// 16, and 0 slots become 1.
			int newCapacity = (oldCapacity * 3)/2 + 1;
			if (newCapacity < minCapacity) newCapacity = minCapacity;
			elementData = new FilteringAutomatonInstance[newCapacity];
			System.arraycopy(oldData, 0, elementData, 0, size);
		}
	}
	
	public int size() { return size; }
	
	public boolean isEmpty()
	{ if (size == 0) return true; else return false; }
	
	public FilteringAutomatonInstance get(int index)
	{
		return elementData[index];
	}
	
	public void set(int index, FilteringAutomatonInstance value)
	{
		// stores a copy of the given instance
		elementData[index] = new FilteringAutomatonInstance(value); 
	}
	
	public boolean add(FilteringAutomatonInstance o)
	{
		// Same growth rule as ensureCapacity, applied only when the array is already full.
		if (size + 1 > elementData.length)
		{
			minCapacity = size + 1;
			int oldCapacity = elementData.length;
			FilteringAutomatonInstance oldData[] = elementData;
			int newCapacity = (oldCapacity * 3)/2 + 1;
			if (newCapacity < minCapacity) newCapacity = minCapacity;
			elementData = new FilteringAutomatonInstance[newCapacity];
			System.arraycopy(oldData, 0, elementData, 0, size);
		}
		
		elementData[size++] = o;
		return true;
	}
	
	public boolean empty()
	{
		if (size == 0) return true; else return false;
	}
	
	public FilteringAutomatonInstance removeLast()
	{
		if (size > 0) size--;
		return elementData[size];
	}
	
	// NOTE: wrong index may cause unanticipated behaviour; the last element is moved into the gap
	public FilteringAutomatonInstance remove(int index)
	{
		// Example: with size 5, remove(1) copies the element at index 4 into slot 1, drops size to
		// 4 and returns the old element from slot 1.
		if (index==size-1) return removeLast();
		
		FilteringAutomatonInstance temp = elementData[index];
		elementData[index] = elementData[--size];
		return temp;
	}
	
	public void clear() { size = 0; }
}
