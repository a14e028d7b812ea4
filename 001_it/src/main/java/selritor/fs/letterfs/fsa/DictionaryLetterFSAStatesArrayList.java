/*
 * Growable array of automaton states used as a list or a stack: add appends, removeLast pops, and
 * remove fills the gap with the last element, so order is not kept. Indexes passed to get and set
 * are checked only against the array length, not against size.
 */
package selritor.fs.letterfs.fsa;

public final class DictionaryLetterFSAStatesArrayList {

private transient DictionaryLetterFSA.State elementData[];
private int size;
private int minCapacity;

public DictionaryLetterFSAStatesArrayList(int initialCapacity) {
       super();	
       if (initialCapacity < 0) {
		   throw new IllegalArgumentException("Illegal Capacity: "+
                                              initialCapacity);
	              
       }
        
	      this.elementData = new DictionaryLetterFSA.State[initialCapacity];        
} // constructor


public DictionaryLetterFSAStatesArrayList () {      
        this (10);     
} // constructor


public void ensureCapacity(int minCapacity) {			
		int oldCapacity = elementData.length;
		if (minCapacity > oldCapacity) {
			DictionaryLetterFSA.State oldData[] = elementData;
			
		    // Grows by half plus one, so a capacity of 10 becomes 16, or minCapacity if that is
		    // larger; only the first size entries are copied.
		    int newCapacity = (oldCapacity * 3)/2 + 1;
	        if (newCapacity < minCapacity) {
	        	newCapacity = minCapacity;
	        }
	        elementData = new DictionaryLetterFSA.State[newCapacity];
	        System.arraycopy(oldData, 0, elementData, 0, size); 
		}
}

public int size() {
    return size;
}

public boolean isEmpty () {

    if (this.size == 0) {
		return true;
	}
	else {
		return false;
	}
}

/**
 * An index at or past size but inside the array returns an old or null entry instead of throwing.
 */
public DictionaryLetterFSA.State get(int index) {	
	    return (DictionaryLetterFSA.State) elementData[index];
}


public void set(int index, DictionaryLetterFSA.State value) {
		elementData[index] = value;
}	
	

public boolean add(DictionaryLetterFSA.State o) {
		
		// inlined ensureCapacity
		  
	if (size + 1  > elementData.length) {
	  
		// The field is only scratch for this growth step, mirroring ensureCapacity with the same
		// half-plus-one rule.
		minCapacity = size + 1;
		int oldCapacity = elementData.length;
		DictionaryLetterFSA.State[] oldData = elementData;
      
        int newCapacity = (oldCapacity * 3) / 2 + 1;
        if (newCapacity < minCapacity) {
        	newCapacity = minCapacity;
        }
        elementData = new DictionaryLetterFSA.State[newCapacity];
        System.arraycopy(oldData, 0, elementData, 0, size);
	     
	  }
      	
		elementData[size++] = o;
		
        return true;
}


public boolean empty () {
	
	if (size == 0) {
		return true;
	}
	else {
		return false;
	}		
} // end empty	

/**
 * On an empty list size stays 0 and array slot 0 is returned, which may hold a former state or
 * null.
 */
public DictionaryLetterFSA.State removeLast() {
		
		
	if (size > 0) size--;	
	
	    return elementData[size];
}


/**
 * The last index goes through removeLast; any other index gets the last element moved into it, so
 * removing index 1 from [A, B, C] leaves [A, C].
 */
public DictionaryLetterFSA.State remove(int index) {
			
		if (index == size - 1) {
		    return removeLast();
		}
		
		DictionaryLetterFSA.State temp = elementData[index];	
		
		// copy the last element to the position of the removed element 			
		elementData[index] = elementData[--size];
	
        return temp;
}


/**
 * Only size is reset; the array keeps its references to the old states until they are overwritten.
 */
public void  clear() {

	 size = 0;
	
} // end clear			
	
}
