/*
 * Measures how far apart two strings are by counting the characters each holds that the other
 * lacks, with repeated characters counted separately. That count is scaled by the longer length,
 * so the result runs from 0 (the same characters in any order) to 1 (no character shared).
 */
package selritor.util.strings.distmetrics;

import java.util.Arrays;
import java.util.Properties;

public class BagDistance extends AbstractDistanceMetric{
  /**
   * Each pass walks one string and strikes off the first not-yet-matched equal character in the
   * other, and hits keeps any character from being matched twice. For example, "aab" against "ab"
   * leaves one unmatched 'a' in the first string and none in the second, so the result is 1.
   */
  private float bagDistanceInCharacters(String input1, String input2){
    int lengthInput1 = input1.length();
    int lengthInput2 = input2.length();
    int inputOneOutOfTwo = lengthInput1; // number of characters contained in Input1, which are *NOT contained in Input2 (bag)
    int inputTwoOutOfOne = lengthInput2;
    boolean hits[] = new boolean[lengthInput1];
    Arrays.fill(hits, false); // note that arrays are initialized in Java.
    for(int i = 0; i < lengthInput2; i++){
      char currentInInput2 = input2.charAt(i);
      for(int j = 0; j < lengthInput1; j++){
        if(hits[j] == false){
          char currentInInput1 = input1.charAt(j);
          if(currentInInput1 == currentInInput2){
            inputOneOutOfTwo--;
            hits[j] = true;
            break; // from incremental loop
          }
        }
      }
    }
    hits = new boolean[lengthInput2];
    Arrays.fill(hits, false);
    for(int i = 0; i < lengthInput1; i++){
      char currentInInput1 = input1.charAt(i);
      for(int j = 0; j < lengthInput2; j++){
        if(hits[j] == false){
          char currentInInput2 = input2.charAt(j);
          if(currentInInput1 == currentInInput2){
            inputTwoOutOfOne--;
            hits[j] = true;
            break; // from incremental loop
          }
        }
      }
    }
    if(inputOneOutOfTwo < 0)
      inputOneOutOfTwo *= -1;
    if(inputTwoOutOfOne < 0)
      inputTwoOutOfOne *= -1;
    return((inputOneOutOfTwo > inputTwoOutOfOne) ? inputOneOutOfTwo : inputTwoOutOfOne);
  }

  public float getDistance(String Input1, String Input2){
    float value = bagDistanceInCharacters(Input1, Input2);
    int lengthInput1 = Input1.length();
    int lengthInput2 = Input2.length();
    int maxLen = (lengthInput1 > lengthInput2) ? lengthInput1 : lengthInput2;
    // Divides by the longer length, so the count 1 for "aab" and "ab" becomes 1/3.
    return(value/maxLen);
  }

  public String getName(){
	return("BagDistance");
  }

  public void setProperties(Properties props){
    return;
  }

  public String getConfiguration(){
      return(getClass().getName() + ": no parameters");
  }
}
