/*
 * Encodes strings and arrays of strings or booleans as an int count followed by the items, and
 * decodes them in the same order, so each reader must meet a value its matching writer produced.
 */
package selritor.util.functions;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Writes and reads strings and arrays over data streams; each reader reads exactly what its
 * writer wrote. A length of -1 stands for null.
 */
public class DataStream {

  public static void writeString(DataOutput out, String s) throws IOException {
    if (s == null) {
      out.writeInt(-1);
      return;
    }
    out.writeInt(s.length());
    // writeChars emits two bytes per char, so "ab" becomes the int 2 followed by four bytes;
    // readString reads back that many chars with readChar.
    out.writeChars(s);
  }

  public static String readString(DataInput in) throws IOException {
    int len = in.readInt();
    // Any negative count, not only -1, reads back as null.
    if (len < 0) return null;
    char[] chars = new char[len];
    for (int i = 0; i < len; i++) chars[i] = in.readChar();
    return new String(chars);
  }

  public static void writeStringArray(DataOutput out, String[] array) throws IOException {
    if (array == null) {
      out.writeInt(-1);
      return;
    }
    out.writeInt(array.length);
    // Each element goes through writeString, so a null element is stored as -1 and comes back as
    // null.
    for (String s : array) writeString(out, s);
  }

  public static String[] readStringArray(DataInput in) throws IOException {
    int len = in.readInt();
    if (len < 0) return null;
    String[] result = new String[len];
    for (int i = 0; i < len; i++) result[i] = readString(in);
    return result;
  }

  public static void writeBooleanArray(DataOutput out, boolean[] array) throws IOException {
    if (array == null) {
      out.writeInt(-1);
      return;
    }
    out.writeInt(array.length);
    for (boolean b : array) out.writeBoolean(b);
  }

  public static boolean[] readBooleanArray(DataInput in) throws IOException {
    int len = in.readInt();
    if (len < 0) return null;
    boolean[] result = new boolean[len];
    for (int i = 0; i < len; i++) result[i] = in.readBoolean();
    return result;
  }
}
