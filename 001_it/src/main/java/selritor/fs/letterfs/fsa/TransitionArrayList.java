/*
 * Keeps a growable list of transitions as two parallel arrays, an int target and a char symbol per
 * slot, indexed by the same position and resized together. Items are appended with add, read or
 * overwritten by index, and removed either from the end or by moving the last item into the freed
 * slot, so order is not kept. Clearing or removing only lowers size; the arrays keep their length.
 */
package selritor.fs.letterfs.fsa;

public class TransitionArrayList {
  /**
   * Only indexes below size are live; slots from size up to the array length hold stale or default
   * values.
   */
  private transient int[] targets;
  private transient char[] symbols;
  private int size;
  private int minCapacity;
	
  // CONSTRUCTORS
  public TransitionArrayList(int initialCapacity) {
    super();
    if (initialCapacity < 0) 
		  throw new IllegalArgumentException("Illegal Capacity: "+ initialCapacity);
    this.targets = new int[initialCapacity];
    this.symbols = new char[initialCapacity];
  }
	
  public TransitionArrayList() {
    this(10);
  }

  /**
   * Grows both arrays to half again plus one, or to minCapacity if that is larger; for example, a
   * length of 10 asked for 11 becomes 16, while asked for 30 becomes 30.
   */
  public void ensureCapacity(int minCapacity) {
    int oldCapacity = this.targets.length;
    if (minCapacity > oldCapacity) {
      int[] oldData = this.targets;
      char[] oldData2 = this.symbols;
      int newCapacity = (oldCapacity * 3)/2 + 1;
      if (newCapacity < minCapacity)
        newCapacity = minCapacity;
      this.targets = new int[newCapacity];
      this.symbols = new char[newCapacity];
      System.arraycopy(oldData, 0, this.targets, 0, size);
      System.arraycopy(oldData2, 0, this.symbols, 0, size);
    }
  }

  public int size() {
    return size;
  }
	
  public boolean isEmpty() {
    if (size == 0) {
  	   return true;
    }
    return false;
  }
	
  public int getTarget(int index) {
    return targets[index];
  }	

  public char getSymbol(int index) {
    return symbols[index];
  }	

	public void set(int index, int target, char symbol) {
    this.targets[index] = target;
    this.symbols[index] = symbol;
  }	

  /**
   * Uses the same growth rule as ensureCapacity, so appending to a full list of 10 reallocates
   * both arrays to 16 and copies the 10 live items.
   */
  public void add(int target, char symbol) {
    if (size+1 > this.targets.length) {
      this.minCapacity = size+1;
      int oldCapacity = this.targets.length;
      int[] oldData = this.targets;
      char[] oldData2 = this.symbols;
      int newCapacity = (oldCapacity * 3)/2 + 1;
      if (newCapacity < minCapacity)
        newCapacity = minCapacity;
      this.targets = new int[newCapacity];
      this.symbols = new char[newCapacity];
      System.arraycopy(oldData, 0, this.targets, 0, size);
      System.arraycopy(oldData2, 0, this.symbols, 0, size);
    }
    this.targets[size] = target;
    this.symbols[size++] = symbol;
  }

  public boolean empty() {
    if (size == 0) {
      return true;
    }
    return false;
  }

  public void removeLast() {
    if (size > 0) size--;
  }

  /**
   * For an index before the end, the last item is copied into that slot and size shrinks, so
   * removing index 0 from (a,b,c) leaves (c,b).
   */
  public void remove(int index) {
    if (index == size-1) {
      removeLast();
    }
    else {
      size--;
      this.targets[index] = this.targets[size];
      this.symbols[index] = this.symbols[size];
    }
  }

  public void clear() {
    this.size = 0;
  }

  @Override
  public String toString() {
    StringBuffer Result = new StringBuffer();
    Result.append("* ");
    for (int i=0; i < this.size; i++) {
      Result.append("("); Result.append(this.symbols[i]); Result.append(","); 
      Result.append(this.targets[i]); Result.append(") ");
    }
    return Result.toString();
  }

}
