package unnamed;

import java.lang.reflect.Array;

/**
 * Utilities for handling native arrays.
 */
public abstract class ArrayUtils {

  public static int[] append(int[] array, int currentSize, int element) {
    if (currentSize + 1 > array.length) {
      final int[] newArray = new int[growSize(currentSize)];
      System.arraycopy(array, 0, newArray, 0, currentSize);
      array = newArray;
    }
    array[currentSize] = element;
    return array;
  }

  public static <T> T[] append(T[] array, int currentSize, T element) {
    if (currentSize + 1 > array.length) {
      @SuppressWarnings("unchecked") T[] newArray = (T[]) Array
          .newInstance(array.getClass().getComponentType(), growSize(currentSize));
      System.arraycopy(array, 0, newArray, 0, currentSize);
      array = newArray;
    }
    array[currentSize] = element;
    return array;
  }

  /**
   * Given the current size of an array, returns the size to which the array should grow:
   * 8 for small arrays, otherwise double the given size.
   */
  public static int growSize(int currentSize) {
    return currentSize <= 4 ? 8 : currentSize * 2;
  }
}
