/*
 * Joins elements into one string with a separator, from an Iterable, an Iterator, a whole array or
 * an index range of an array. A null element adds nothing between its separators, so [a, null, c]
 * joined with ',' gives "a,,c".
 */
package com.velritia.photolab.util;

import java.util.Iterator;
import java.util.Objects;

public class JoinUtils {
    public static String joinIterable(Iterable<?> iterable, char separator) {
        return iterable == null ? null : joinIterator(iterable.iterator(), separator);
    }

    /**
     * A null iterator gives null and an empty one gives "". A single element returns without a
     * buffer, and a lone null becomes "".
     */
    public static String joinIterator(Iterator<?> iterator, char separator) {
        if (iterator == null) {
            return null;
        }
        if (!iterator.hasNext()) {
            return "";
        }
        Object first = iterator.next();
        if (!iterator.hasNext()) {
            return Objects.toString(first, "");
        }
        StringBuilder buf = new StringBuilder(256);
        if (first != null) {
            buf.append(first);
        }
        while (iterator.hasNext()) {
            buf.append(separator);
            Object obj = iterator.next();
            if (obj != null) {
                buf.append(obj);
            }
        }
        return buf.toString();
    }

    public static String joinArray(Object[] array, String separator) {
        return array == null ? null : joinRange(array, separator, 0, array.length);
    }

    /**
     * endIndex is exclusive and neither bound is checked, so an index outside the array throws. A
     * null separator joins with nothing, and a range of zero or fewer items gives "".
     */
    public static String joinRange(Object[] array, String separator, int startIndex, int endIndex) {
        if (array == null) {
            return null;
        }
        if (separator == null) {
            separator = "";
        }
        int noOfItems = endIndex - startIndex;
        if (noOfItems <= 0) {
            return "";
        }
        // Guesses 16 chars per item; the builder grows past that if needed.
        StringBuilder buf = new StringBuilder(noOfItems * 16);
        if (array[startIndex] != null) {
            buf.append(array[startIndex]);
        }
        for (int i = startIndex + 1; i < endIndex; i++) {
            buf.append(separator);
            if (array[i] != null) {
                buf.append(array[i]);
            }
        }
        return buf.toString();
    }
}
