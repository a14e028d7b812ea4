/*
 * Collects strings in a backing array that add grows on demand; size counts the appended entries,
 * toArray hands out exactly those in order, and clear just resets the count.
 */
package selritor.util.arraylist;

/**
 * Growable array of strings; only indexes below size are live.
 */
public class StringArrayList {
  private transient String[] elementData;
  private int size;

  public StringArrayList(int initialCapacity) {
    super();
    if (initialCapacity < 0)
      throw new IllegalArgumentException("Illegal Capacity: " + initialCapacity);
    this.elementData = new String[initialCapacity];
  }

  public StringArrayList() {
    this(10);
  }

  public void ensureCapacity(int minCapacity) {
    int oldCapacity = elementData.length;
    if (minCapacity > oldCapacity) {
      String[] oldData = elementData;
      int newCapacity = (oldCapacity * 3) / 2 + 1;
      if (newCapacity < minCapacity)
        newCapacity = minCapacity;
      elementData = new String[newCapacity];
      // References to the first size strings are copied; the new slots beyond them stay null.
      System.arraycopy(oldData, 0, elementData, 0, size);
    }
  }

  public int size() {
    return size;
  }

  public String get(int index) {
    return elementData[index];
  }

  public void add(String value) {
    ensureCapacity(size + 1);
    elementData[size++] = value;
  }

  public void clear() {
    // Old references remain in the backing array until add overwrites them.
    size = 0;
  }

  /**
   * The live elements, in order, in a new array.
   */
  public String[] toArray() {
    // The result is sized exactly to size, so an empty list yields a zero-length array.
    String[] result = new String[size];
    System.arraycopy(elementData, 0, result, 0, size);
    return result;
  }
}
