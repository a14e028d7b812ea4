package selritor.util.functions;

/**
 * Helpers for packing non-negative ints into byte arrays.
 */
public class Memory {

  /**
   * Number of bits needed to write the value n (at least 1).
   */
  public static int howManyBits(int n) {
    // Example: 255 needs 8 bits (1 byte) and 256 needs 9 bits (2 bytes). 0 has no set bits, so it
    // is raised to 1.
    int bits = 32 - Integer.numberOfLeadingZeros(n);
    return bits == 0 ? 1 : bits;
  }

  /**
   * Number of whole bytes needed to write the value n (at least 1).
   */
  public static int howManyBytes(int n) {
    return (howManyBits(n) + 7) / 8;
  }

  /**
   * Reads len bytes from position off as an unsigned int, lowest byte first (the order
   * convertIntToByteArray writes).
   */
  public static int convertByteArrayToInt(byte[] array, int off, int len) {
    int result = 0;
    for (int i = len - 1; i >= 0; i--) {
      // Walks from the highest byte down: {0x34, 0x12} with len 2 gives 0x1234. With len 4, a top
      // byte of 0x80 or more sets the sign bit.
      result = (result << 8) | (array[off + i] & 0xFF);
    }
    return result;
  }

  /**
   * Writes the lowest len bytes of value into array from position off, lowest byte first.
   */
  public static void convertIntToByteArray(int value, byte[] array, int off, int len) {
    for (int i = 0; i < len; i++) {
      array[off + i] = (byte) (value & 0xFF);
      // The unsigned shift fills with zeros, so any byte beyond the fourth is written as 0.
      value >>>= 8;
    }
  }
}
