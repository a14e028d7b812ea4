package selritor.util.queues;

/**
 * Kolejka o ograniczonym rozmiarze
 */
public class BoundedIntQueue {
  protected int []array;
  protected int start;
  protected int end;
  /** Flaga oznaczająca stan, że kolejka jest pełna-trzeba zaznaczyć,
      ponieważ początek jest za końcem */
  protected boolean full;
  
  public BoundedIntQueue(int maxsize) {
    array=new int[maxsize];
    end=0;
    start=0;
    full=false;
  }
  
  
  public boolean isEmpty() {
    // równe wskaźniki oznaczają pustą kolejkę tylko wtedy, gdy nie jest pełna
    if (start ==end && !full) return true;
    return false;
  }

  /**
   *  Wkłada liczbę do kolejki; jeśli kolejka jest pełna 
   * to nie dodaje liczby
   */
  public void insert(int i) {
    // start is advanced before the store, so it always indexes the newest element; with maxsize 3,
    // inserts land at 1, 2, 0, and meeting end sets full.
    if (!full) array[start=++start%array.length]=i;
    if (start==end) full=true;
  }
  
  /**
   * Pobiera liczbę z kolejki, jeśli kolejka jest pusta to zwraca -1
   * @return pobrana liczba lub -1
   */
  public int remove() {
    if (full) full=false; else if (isEmpty()) return -1;
    // end indexes the last removed slot, so it is advanced before reading.
    return array[end=++end%array.length];
  }
}
