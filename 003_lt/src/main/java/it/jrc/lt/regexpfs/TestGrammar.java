/*
 * Loads the grammar file named by the first command-line argument into a ReefsCascade and prints
 * it.
 */
package it.jrc.lt.regexpfs;

public class TestGrammar
{
  public static void main(String[] args)
  {
    String grammarFile = args[0];
    
    ReefsCascade ref = new ReefsCascade();
    ref.readFromFile(grammarFile);
    ref.print();
  }
}
