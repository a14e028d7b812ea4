package selritor.util.math;

import java.math.BigInteger;

/**
 * Gives all permutations of 0..n-1, one after the other in lexicographic order, starting with
 * the identity.
 */
public class PermutationGenerator {
  private final int[] a;
  private final BigInteger total;
  private BigInteger numLeft;

  public PermutationGenerator(int n) {
    // With n = 1 the only permutation is [0], and the first getNext call returns it before the
    // search loops run.
    if (n < 1) {
      throw new IllegalArgumentException("Min 1");
    }
    a = new int[n];
    total = factorial(n);
    for (int i = 0; i < n; i++) {
      a[i] = i;
    }
    numLeft = total;
  }

  /**
   * Number of permutations, n!.
   */
  public BigInteger getTotal() {
    return total;
  }

  public boolean hasMore() {
    return numLeft.signum() > 0;
  }

  /**
   * The next permutation; the returned array is reused by the following call.
   */
  public int[] getNext() {
    // numLeft equals total only before the first call, so the identity is returned as it is.
    if (numLeft.equals(total)) {
      numLeft = numLeft.subtract(BigInteger.ONE);
      return a;
    }
    // largest j with a[j] < a[j+1]
    int j = a.length - 2;
    // Precondition: hasMore() is true. The last permutation is fully descending, so on a further
    // call j would run below 0 and throw.
    while (a[j] > a[j + 1]) {
      j--;
    }
    // smallest a[k] right of j that is larger than a[j]
    int k = a.length - 1;
    while (a[j] > a[k]) {
      k--;
    }
    int temp = a[k];
    a[k] = a[j];
    a[j] = temp;
    // put the tail after j in increasing order
    int r = a.length - 1;
    int s = j + 1;
    while (r > s) {
      temp = a[s];
      a[s] = a[r];
      a[r] = temp;
      r--;
      s++;
    }
    numLeft = numLeft.subtract(BigInteger.ONE);
    return a;
  }

  private static BigInteger factorial(int n) {
    BigInteger fact = BigInteger.ONE;
    for (int i = n; i > 1; i--) {
      fact = fact.multiply(BigInteger.valueOf(i));
    }
    return fact;
  }
}
