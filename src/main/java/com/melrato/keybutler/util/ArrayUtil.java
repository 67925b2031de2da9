/*
 * Concatenates two arrays into a new array whose runtime component type matches the first array,
 * copying the first array's elements before the second's.
 */
package com.melrato.keybutler.util;

import java.lang.reflect.Array;

public class ArrayUtil {
    public static <T> T[] combine(T[] array1, T[] array2){
        int array1Length = array1.length;
        int array2Length = array2.length;
        T[] all = (T[]) Array.newInstance(
                array1.getClass().getComponentType(), array1Length + array2Length);

        System.arraycopy(array1, 0, all, 0, array1Length);
        System.arraycopy(array2, 0, all, array1Length, array2Length);

        return all;
    }
}
