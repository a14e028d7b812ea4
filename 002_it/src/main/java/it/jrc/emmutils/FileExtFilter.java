package it.jrc.emmutils;

import java.io.File;
import java.io.FilenameFilter;

// --------------------------------------
// FileExtFilter  Class
// accepts the file names that end with the given suffix
public class FileExtFilter implements FilenameFilter {

  private String suffix;

  public FileExtFilter(String suffix) { this.suffix = suffix; }

  public boolean accept(File dir, String name) {
    // This is a case-sensitive suffix test on the name; dir is not looked at.
    return name.endsWith(suffix);
  }
}
