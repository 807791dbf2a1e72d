/*
 * Parity helper for ints.
 */
package com.teltario.microfilm.util;

public class Util {
    public static boolean isOdd(int integer){
        // -3 % 2 is -1, not 0, so negative odd numbers count as odd.
        if(integer % 2 == 0)
            return false;
        else
            return true;
    }
}
