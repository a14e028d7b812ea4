/*
 * Stores booleans in a backing array that add grows on demand; size counts the appended values,
 * while get and set index the backing array directly without looking at size.
 */
package selritor.util.arraylist;

/**
 * Growable array of booleans; only indexes below size are live.
 */
public class BooleanArrayList {
  private transient boolean[] elementData;
  private int size;

  public BooleanArrayList(int initialCapacity) {
    super();
    if (initialCapacity < 0)
      throw new IllegalArgumentException("Illegal Capacity: " + initialCapacity);
    this.elementData = new boolean[initialCapacity];
  }

  public BooleanArrayList() {
    this(10);
  }

  public void ensureCapacity(int minCapacity) {
    int oldCapacity = elementData.length;
    if (minCapacity > oldCapacity) {
      boolean[] oldData = elementData;
      // Grows to one and a half times the old capacity plus one, or to minCapacity if that is
      // larger: capacity 10 becomes 16, and capacity 0 becomes 1.
      int newCapacity = (oldCapacity * 3) / 2 + 1;
      if (newCapacity < minCapacity)
        newCapacity = minCapacity;
      elementData = new boolean[newCapacity];
      System.arraycopy(oldData, 0, elementData, 0, size);
    }
  }

  public boolean get(int index) {
    return elementData[index];
  }

  public void set(int index, boolean value) {
    elementData[index] = value;
  }

  public void add(boolean value) {
    ensureCapacity(size + 1);
    elementData[size++] = value;
  }
}
