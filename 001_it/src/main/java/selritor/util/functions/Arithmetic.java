package selritor.util.functions;

public class Arithmetic {

  /**
   * Base 2 logarithm of x rounded up, i.e. the bits needed to address x items; 0 for x <= 1.
   */
  public static long log2(long x) {
    if (x <= 1) return 0;
    // Subtracting 1 keeps exact powers of two exact: 8 gives 3, while 9 gives 4.
    return 64 - Long.numberOfLeadingZeros(x - 1);
  }
}
