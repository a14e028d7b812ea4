/*
 * Orders File objects by name or by modification time, chosen by a property string that the
 * one-argument constructor lowercases.
 */
package it.jrc.emmutils;

import java.io.File;
import java.util.Comparator;

// --------------------------------------
// FileComparator  Class
// implements simple file Comparator
public class FileComparator implements Comparator {

  private String property = "name";

  // Constructor

  public FileComparator(String p) { property = p.toLowerCase(); }

  public FileComparator() { property="name"; }

  private int nameCompare(File f1,File f2) {
    return f1.getName().compareTo(f2.getName());
  }

  private int dateCompare(File f1,File f2) {
    // Returns only the sign of the long difference, since casting it to int could overflow.
    long diff = f1.lastModified() - f2.lastModified();
    if(diff < 0) return -1;
    else if(diff > 0) return 1;
    else return 0;
  }

  @Override
  public int compare(Object o1, Object o2) {
    File f1 = (File)o1;
    File f2 = (File)o2;
    if(property.equals("name")) {
      return nameCompare(f1,f2);
    } else if(property.equals("date")) {
      return dateCompare(f1,f2);
    } else if(property.equals("datereverse")) {
      // Swapping the arguments sorts newest first.
      return dateCompare(f2,f1);
    }
    // Any other property makes all files compare equal, so a stable sort keeps their order.
    return 0;
  }

}
