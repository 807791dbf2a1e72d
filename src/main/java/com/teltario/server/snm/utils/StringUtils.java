/*
 * Returns a new array one longer than the input, with elem as the last element; a null array
 * counts as empty and gives a one-element array.
 */
package com.teltario.server.snm.utils;

public class StringUtils {
  public static String[] append(String[] array, String elem) {
      int length = (array == null) ? 0 : array.length;
      String[] result = new String[length+1];
      for (int i = 0; i < length; ++i) {
          result[i] = array[i];
      }
      result[result.length - 1] = elem;
      return result;
  }
}
