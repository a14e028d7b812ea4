package selritor.util.sorting;

import java.util.Comparator;

/**
 * Default order of ExternSorting: the natural (char by char) order of strings.
 */
public class StringComparator implements Comparator<String> {

  /**
   * The order compares UTF-16 char values, so uppercase letters sort before lowercase; a null
   * string throws NullPointerException.
   */
  public int compare(String s1, String s2) {
    return s1.compareTo(s2);
  }
}
