package selritor.util.mapping;

import java.util.Arrays;

/**
 * Fixed map from the chars of an alphabet to their positions in it; a char not in the
 * alphabet maps to -1.
 */
public class StaticCharToIntMap {
  private final int[] codes;

  private StaticCharToIntMap(int[] codes) {
    this.codes = codes;
  }

  public static StaticCharToIntMap createInstance(char[] alphabet) {
    // One int slot per possible char value (65536 slots), so a lookup is a single array read with
    // no bounds or hash step.
    int[] codes = new int[Character.MAX_VALUE + 1];
    Arrays.fill(codes, -1);
    for (int i = 0; i < alphabet.length; i++) {
      // A char listed twice in the alphabet keeps its last position.
      codes[alphabet[i]] = i;
    }
    return new StaticCharToIntMap(codes);
  }

  public int getInt(char c) {
    return codes[c];
  }
}
