/*
 * Holds ints in a backing array that add grows on demand; size counts the appended values, and
 * removeLast and clear shrink that count without erasing the stored data.
 */
package selritor.util.arraylist;

/**
 * Growable array of ints; only indexes below size are live.
 */
public class IntArrayList {
  private transient int[] elementData;
  private int size;

  public IntArrayList(int initialCapacity) {
    super();
    if (initialCapacity < 0)
      throw new IllegalArgumentException("Illegal Capacity: " + initialCapacity);
    this.elementData = new int[initialCapacity];
  }

  public IntArrayList() {
    this(10);
  }

  public void ensureCapacity(int minCapacity) {
    int oldCapacity = elementData.length;
    if (minCapacity > oldCapacity) {
      int[] oldData = elementData;
      // Capacity 10 grows to 16 and 16 grows to 25; a larger minCapacity wins when this step falls
      // short.
      int newCapacity = (oldCapacity * 3) / 2 + 1;
      if (newCapacity < minCapacity)
        newCapacity = minCapacity;
      elementData = new int[newCapacity];
      System.arraycopy(oldData, 0, elementData, 0, size);
    }
  }

  public int size() {
    return size;
  }

  public boolean isEmpty() {
    return size == 0;
  }

  public boolean empty() {
    return size == 0;
  }

  public int get(int index) {
    return elementData[index];
  }

  public void set(int index, int value) {
    elementData[index] = value;
  }

  public void add(int value) {
    ensureCapacity(size + 1);
    elementData[size++] = value;
  }

  /**
   * Removes and returns the last element.
   */
  public int removeLast() {
    // Size drops first, so the value read is the one just removed; with size already 0 the count
    // stays 0 and slot 0 is read.
    if (size > 0) size--;
    return elementData[size];
  }

  public void clear() {
    // Only the count is reset; old values stay in the backing array until add overwrites them.
    size = 0;
  }
}
