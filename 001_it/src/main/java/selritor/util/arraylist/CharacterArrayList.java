/*
 * Keeps chars in a backing array that add extends on demand; size marks how many slots hold
 * appended values, while get and set reach any slot of the backing array.
 */
package selritor.util.arraylist;

/**
 * Growable array of chars; only indexes below size are live.
 */
public class CharacterArrayList {
  private transient char[] elementData;
  private int size;

  public CharacterArrayList(int initialCapacity) {
    super();
    if (initialCapacity < 0)
      throw new IllegalArgumentException("Illegal Capacity: " + initialCapacity);
    this.elementData = new char[initialCapacity];
  }

  public CharacterArrayList() {
    this(10);
  }

  public void ensureCapacity(int minCapacity) {
    int oldCapacity = elementData.length;
    if (minCapacity > oldCapacity) {
      char[] oldData = elementData;
      int newCapacity = (oldCapacity * 3) / 2 + 1;
      if (newCapacity < minCapacity)
        newCapacity = minCapacity;
      elementData = new char[newCapacity];
      // Only the first size entries are carried over; the new slots beyond them start as the char
      // zero value.
      System.arraycopy(oldData, 0, elementData, 0, size);
    }
  }

  public int size() {
    return size;
  }

  public char get(int index) {
    return elementData[index];
  }

  public void set(int index, char value) {
    elementData[index] = value;
  }

  public void add(char value) {
    ensureCapacity(size + 1);
    elementData[size++] = value;
  }
}
