package it.jrc.nerone;

public class NeroRunner {
 

  public static void main(String[] args) {
    System.out.println("============== START  NeroRunner");
  }
}
