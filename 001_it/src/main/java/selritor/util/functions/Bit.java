package selritor.util.functions;

public class Bit {

  /**
   * True if bit number 'bit' (0 is the lowest) is set in value.
   */
  public static boolean isSet(int value, int bit) {
    // bit should be 0 to 31, since Java uses only the low five bits of an int shift count.
    return (value & (1 << bit)) != 0;
  }

  /**
   * value with bit number 'bit' cleared.
   */
  public static int unsetBit(int value, int bit) {
    return value & ~(1 << bit);
  }
}
