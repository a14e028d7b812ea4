package it.jrc.nerone;

public class NeroRunner {
 

  /**
   * Prints a start banner, then passes all arguments unchanged to NEROne.main.
   */
  public static void main(String[] args) {
    System.out.println("============== START  NeroRunner");
    // args: RSS file, resources dir, output dir (result.xml is written there)
    NEROne.main(args);
  }
}
