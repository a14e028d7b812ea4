/*
 * Keeps VariableBinding objects in a growable array whose first size slots are live; removal and
 * clear only lower the size counter, leaving old references above it. add grows the array by half
 * plus one when the next element would not fit, and ensureCapacity does the same ahead of time.
 * remove fills the gap with the last element, so the positions of other elements can change.
 */
package it.jrc.lt.regexpfs;

public final class VariableBindingArrayList
{
  private transient VariableBinding[] elementData;
  private int size;
  private int minCapacity;

  public VariableBindingArrayList(int initialCapacity)
  {
    super();
    if (initialCapacity < 0) throw new IllegalArgumentException("Illegal Capacity: "+ initialCapacity);
    this.elementData = new VariableBinding[initialCapacity];
  }

  public VariableBindingArrayList()
  {
    this(10);
  }

  public void ensureCapacity(int minCapacity)
  {
    int oldCapacity = elementData.length;
    if (minCapacity > oldCapacity)
    {
      VariableBinding[] oldData = elementData;

      // Example: capacity 10 grows to 16 and capacity 1 grows to 2; if the request is above that,
      // the request itself becomes the new capacity.
      int newCapacity = (oldCapacity * 3/2) + 1;
      if (newCapacity < minCapacity)
        newCapacity = minCapacity;
      elementData = new VariableBinding[newCapacity];
      System.arraycopy(oldData, 0, elementData, 0, size);
    }
  }

  /** Returns the number of elements in this list. */
  public int size()
  {
    return size;
  }

  /** Tests if this list has no elements. */
  public boolean isEmpty()
  {
    if (size == 0) return true;
    return false;
  }

  public VariableBinding get(int index)
  {
    return elementData[index];
  }

  public void set(int index, VariableBinding value)
  {
    // Unlike add, set stores a new VariableBinding copied from the argument, so a later setValue
    // or setVariableID on the argument does not reach the list.
    elementData[index] = new VariableBinding(value);
  }

  public boolean add(VariableBinding o)
  {
    if (size + 1 > elementData.length)
    {
      minCapacity = size + 1;

      int oldCapacity = elementData.length;
      VariableBinding[] oldData = elementData;
      int newCapacity = (oldCapacity * 3/2) + 1;
      if (newCapacity < minCapacity)
        newCapacity = minCapacity;
      elementData = new VariableBinding[newCapacity];
      System.arraycopy(oldData, 0, elementData, 0, size);
    }

    elementData[size++] = o;
    return true;
  }

  public boolean empty()
  {
    if (size == 0) return true;
    return false;
  }

  public VariableBinding removeLast()
  {
    if (size > 0) size--;
    return elementData[size];
  }

  /** Removes the element at the index by moving the last element into its place. */
  public VariableBinding remove(int index)
  {
    if (index == size - 1) return removeLast();

    VariableBinding temp = elementData[index];
    elementData[index] = elementData[--size];
    return temp;
  }

  public void clear()
  {
    size = 0;
  }
}
