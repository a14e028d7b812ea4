/*
 * Keeps VariableBinding entries in a growable array, where size counts the live slots at the front
 * of elementData. add appends and grows the array by about half when full. remove fills the gap
 * with the last entry, so element order is not kept after removal.
 */
package it.jrc.lt.regexpfs;

/**
 * A list without bound checks and without
 * synchronization (i.e. not threadsafe).
 * Only the fields/methods used in the reefs engine are supported.
 */
public final class VariableBindingArrayList {
    private transient VariableBinding[] elementData;

    private int size;
    private int minCapacity;

    public VariableBindingArrayList(int initialCapacity) {
        super();
	if (initialCapacity < 0) {
	  throw new IllegalArgumentException("Illegal Capacity: "+ initialCapacity);
	}
        this.elementData = new VariableBinding[initialCapacity];
     }
   
    public VariableBindingArrayList() {
        this(10);
    }

    /**
     * New capacity is old times 3/2 plus 1, or minCapacity if that is larger; from 10, a request
     * for 11 gives 16. Only the first size entries are copied over.
     */
    public void ensureCapacity(int minCapacity) {
          int oldCapacity = elementData.length;
          if (minCapacity > oldCapacity) {
              VariableBinding[] oldData = elementData;
              int newCapacity = (oldCapacity * 3)/2 + 1;
                  if (newCapacity < minCapacity)
                  newCapacity = minCapacity;
              elementData = new VariableBinding[newCapacity];
              System.arraycopy(oldData, 0, elementData, 0, size);
          }
    }

    public int size() {return size;}

    public boolean isEmpty() { return size == 0;}

    public VariableBinding get(int index) {
              return elementData[index];
    }

    public void set(int index, VariableBinding value) {
   	        // Stores a copy of value, while add stores the very reference it receives.
   	        elementData[index] = new VariableBinding(value);
    }

    public boolean add(VariableBinding o) {
        // Same growth rule as ensureCapacity: with a full array of 10, adding an eleventh entry
        // grows it to 16.
        if (size + 1 > elementData.length){
          minCapacity = size + 1;
	  int oldCapacity = elementData.length;
          VariableBinding[] oldData = elementData;
          int newCapacity = (oldCapacity * 3)/2 + 1;
          if (newCapacity < minCapacity)
            newCapacity = minCapacity;
          elementData = new VariableBinding[newCapacity];
          System.arraycopy(oldData, 0, elementData, 0, size);
        }  
        elementData[size++] = o;
        return true;
    }

    public boolean empty(){ return size == 0; }

    public VariableBinding removeLast(){
      // On an empty list size stays 0 and whatever slot 0 holds is returned; removed entries stay
      // in the array.
      if ( size > 0 ) size--;
      return elementData[size];
    }

    public VariableBinding remove(int index){
	  // For the last index this defers to removeLast; otherwise the last entry moves into the gap,
	  // so removing index 1 from [a,b,c] leaves [a,c].
	  if(index==size-1)	return removeLast();
          VariableBinding temp = elementData[index];
          elementData[index] = elementData[--size];   // Move the last element into the vacated spot
          return temp;
    }

    /**
     * Only resets the count; old references stay in the array until overwritten.
     */
    public void clear() { size = 0;}
}
