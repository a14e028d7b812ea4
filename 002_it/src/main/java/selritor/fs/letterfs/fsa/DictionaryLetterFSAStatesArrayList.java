/*
 * Growable array of automaton states, used like a stack at the end and with unordered removal
 * elsewhere. Both add and ensureCapacity grow the backing array to half again plus one, and clear
 * only resets the count.
 */
package selritor.fs.letterfs.fsa;

final public class DictionaryLetterFSAStatesArrayList {
	private transient DictionaryLetterFSA.State[] elementData;
	private int size;
	/**
	 * Written only by add, where it holds size + 1 while growing; ensureCapacity uses its own
	 * parameter of the same name.
	 */
	private int minCapacity;
	public DictionaryLetterFSAStatesArrayList( int initialCapacity) {
		super();
		if (initialCapacity < 0)
		    throw new IllegalArgumentException( "Illegal Capacity: "+ initialCapacity);
		this.elementData = new DictionaryLetterFSA.State[initialCapacity];
		}
	public DictionaryLetterFSAStatesArrayList() {
		this( 10);
		}
	public void ensureCapacity(int minCapacity) {
		int oldCapacity = elementData.length;
		if(minCapacity > oldCapacity){
		    DictionaryLetterFSA.State oldData[] = elementData;
		    // Half again plus one, so a capacity of 10 becomes 16 and 0 becomes 1; a larger
		    // requested minimum wins over that.
		    int newCapacity = (oldCapacity * 3)/2 + 1;
		    if(newCapacity < minCapacity){
			newCapacity = minCapacity;
			}
		    elementData = new DictionaryLetterFSA.State[newCapacity];
		    System.arraycopy(oldData, 0, elementData, 0, size);
		    }
		}
	public int size() {
		return size;
		}
	public boolean isEmpty() {
		return size == 0;
		}
	public DictionaryLetterFSA.State get(int index) {
	    return elementData[index];
	}
    	public void set(int index, DictionaryLetterFSA.State value) {
	    elementData[index] = value;
	    return;
	}
	public boolean add(DictionaryLetterFSA.State o) {
	    // Same growth as ensureCapacity: an 11th add to a full 10-slot array reallocates to 16
	    // slots before storing.
	    if (size + 1 > elementData.length) {
		    minCapacity = size + 1;
		    int oldCapacity = elementData.length;
		    DictionaryLetterFSA.State[] oldData = elementData;
		    int newCapacity = (oldCapacity * 3)/2 + 1;
		    if (newCapacity < minCapacity) {
			    newCapacity = minCapacity;
			    }
		    elementData = new DictionaryLetterFSA.State[newCapacity];
		    System.arraycopy(oldData, 0, elementData, 0, size);
		    }
		elementData[size++] = o;
	    	return true;
		}
  	public boolean empty() {
  	    return size == 0;
  	    }
  	public DictionaryLetterFSA.State removeLast() {
  	    // The count is lowered before the read, so the returned slot is the old last element; the
  	    // slot is not cleared.
  	    if (size > 0) size--;
  	    return elementData[size];
	    }
	// Removes the element at index by moving the last element into its place.
	public DictionaryLetterFSA.State remove( int index) {
	    // The last index goes to removeLast, which lowers the count once and returns that element
	    // directly.
	    if ( index == size - 1) {
		return removeLast();
		}
	    DictionaryLetterFSA.State temp = elementData[index];
	    elementData[index] = elementData[--size];
	    return temp;
	    }
	public void clear() {
	    // References stay in the array until later adds overwrite them.
	    size = 0;
	    }

	}
