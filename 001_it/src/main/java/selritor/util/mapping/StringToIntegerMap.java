package selritor.util.mapping;

import java.util.HashMap;

/**
 * Counts per string.
 */
public class StringToIntegerMap {
  private final HashMap<String, Integer> map = new HashMap<String, Integer>();

  public StringToIntegerMap() {
  }

  /**
   * The value of key, 0 when it is absent.
   */
  public int get(String key) {
    Integer value = map.get(key);
    return value == null ? 0 : value.intValue();
  }

  /**
   * Adds one to the value of key; false (and nothing changed) when the key is absent.
   */
  public boolean increment(String key) {
    // A key with an explicit value 0 is present, unlike an absent key, although get returns 0 for
    // both.
    Integer value = map.get(key);
    if (value == null) return false;
    map.put(key, value.intValue() + 1);
    return true;
  }

  /**
   * put is the only way to add a key; increment never creates one.
   */
  public void put(String key, int value) {
    map.put(key, value);
  }

  public int size() {
    return map.size();
  }

  public int sumValues() {
    int sum = 0;
    // The int sum wraps around with no check when the values add up past Integer.MAX_VALUE.
    for (Integer value : map.values()) sum += value.intValue();
    return sum;
  }
}
