package selritor.util.set;

/**
 * Klasa do przechowywania tablic inetów w formie mało zużywającej pamieć oraz raczej szybkiej
 */
public final class SimpleIntSet {
  private  int data[];
  /**
   * Cached hashCode; 0 means not yet computed, so a set whose hash really is 0 recomputes it on
   * every call.
   */
  private int hash=0;
  
  /**
   * Tworzy pusty zbiór liczb typu integer
   */
  
  public SimpleIntSet() {
    data=null;
  }
  
  /**
   * Usuwa zawartosc
   */
  public void clear() {
    data=null;
    hash=0;
  }
  
  public SimpleIntSet(int _data[]) {
    // Keeps the caller's array itself, not a copy.
    data=_data;
  }
  
  public void set(int _data[]) {
    data=_data;
    hash=0;
  }
  
  /**
   * Zwraca dane przechowywane w obiekcie
   * @return tablica inteów
   */
  
  public int[] getData() {
    return data;
  }
  
  /**
   * Sprawdza czy jest pusty
   * @return true, jeśli brak danych
   */
  public boolean isEmpty() {
    if (data ==null) return true;
    return false;
  }
  
  public boolean equals(Object obj) {
    if (obj instanceof SimpleIntSet) {
      int [] objData=((SimpleIntSet) obj).getData();
      if (data==null || objData==null) return data==objData;
      int thisLength=data.length;
      if (thisLength!=objData.length) return false;
      // Compares position by position, so the same values in a different order are not equal.
      for(int i=0;i<thisLength;i++) if (data[i]!=objData[i]) return false;
      return true;
    }
    return false;
  }
  
  public int hashCode() {
    if (hash!=0) return hash;
    int h= 0;
    // Starting from 0, {1, 2} gives 31*1+2 = 33.
    for(int i=0;data!=null && i<data.length;i++) h= 31 * h + data[i];
    hash=h;
    return h;
  }
}
