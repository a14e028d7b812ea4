/*
 * Keeps RuleAutomatonInstance objects in a growable array whose first size slots hold the live
 * elements. add, removeLast, remove and clear only move the size counter and the elements below
 * it, so slots at or above size may still hold old references. Capacity grows by half plus one
 * when full, either inside add or through an explicit ensureCapacity call. remove keeps the list
 * compact by moving the last element into the freed slot, so element order is not kept.
 */
package it.jrc.lt.regexpfs;

public class RuleAutomatonInstanceArrayList
{
  private transient RuleAutomatonInstance[] elementData;
  private int size;
  private int minCapacity;

  public RuleAutomatonInstanceArrayList(int initialCapacity)
  {
    super();
    if (initialCapacity < 0) throw new IllegalArgumentException("Illegal Capacity: "+ initialCapacity);
    this.elementData = new RuleAutomatonInstance[initialCapacity];
  }

  public RuleAutomatonInstanceArrayList()
  {
    this(10);
  }

  public void ensureCapacity(int minCapacity)
  {
    int oldCapacity = elementData.length;
    if (minCapacity > oldCapacity)
    {
      RuleAutomatonInstance[] oldData = elementData;

      // This is the same growth rule add uses: a capacity of 10 becomes 10*3/2+1 = 16, and 0
      // becomes 1; a larger request wins over the computed value.
      int newCapacity = (oldCapacity * 3/2) + 1;
      if (newCapacity < minCapacity)
        newCapacity = minCapacity;
      elementData = new RuleAutomatonInstance[newCapacity];
      System.arraycopy(oldData, 0, elementData, 0, size);
    }
  }

  /** Returns the number of elements in this list. */
  public int size()
  {
    return size;
  }

  /** Tests if this list has no elements. */
  public boolean isEmpty() {
    if (size == 0) return true;
    return false;
  }
  public RuleAutomatonInstance get(int index)
  {
    return elementData[index];
  }
  
  public void set(int index, RuleAutomatonInstance value)
  {
    // Stores a copy made by the copy constructor, whereas add stores the given reference itself.
    elementData[index] = new RuleAutomatonInstance(value);
  }

  public boolean add(RuleAutomatonInstance o)
  {
    if (size + 1 > elementData.length)
    {
      minCapacity = size + 1;
      int oldCapacity = elementData.length;
      RuleAutomatonInstance[] oldData = elementData;
      int newCapacity = (oldCapacity * 3/2) + 1;
      if (newCapacity < minCapacity)
        newCapacity = minCapacity;
      elementData = new RuleAutomatonInstance[newCapacity];
      System.arraycopy(oldData, 0, elementData, 0, size);
    }

    elementData[size++] = o;
    return true;
  }
  
  public boolean empty() {
    if (size == 0) return true;
    return false;
  }

  public RuleAutomatonInstance removeLast() {
    if (size > 0) size--;
    return elementData[size];
  }

  /** Removes the element at the index by moving the last element into its place. */
  public RuleAutomatonInstance remove(int index) {
    if (index == size - 1) return removeLast();

    RuleAutomatonInstance temp = elementData[index];
    elementData[index] = elementData[--size];
    return temp;
  }

  public void clear() {
    size = 0;
  }
}
