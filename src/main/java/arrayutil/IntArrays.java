/*
 * Fills an int array with one value and returns it; a null array is returned unchanged.
 */
package arrayutil;

import java.util.Arrays;

public abstract class IntArrays {
  public static int[] fill(int[] array,int val) {
    if(array != null)Arrays.fill(array, val);
    return array;
  }
}
