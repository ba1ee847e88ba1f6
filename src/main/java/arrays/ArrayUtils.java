/*
 * Converts between int arrays and boxed lists. Null input gives an empty result instead of an
 * exception.
 */
package arrays;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversions between int arrays and the lists the Realtime Database stores them as.
 */
public final class ArrayUtils {
    private ArrayUtils() {
    }

    public static List<Integer> toList(int[] values) {
        List<Integer> list = new ArrayList<>();
        if (values != null) {
            for (int value : values) {
                list.add(value);
            }
        }
        return list;
    }

    /**
     * Each Long is narrowed with intValue, and null elements become 0; for example, [3, null]
     * gives {3, 0}.
     */
    public static int[] toIntArray(List<Long> values) {
        int[] result = new int[values == null ? 0 : values.size()];
        for (int i = 0; i < result.length; i++) {
            Long value = values.get(i);
            result[i] = value == null ? 0 : value.intValue();
        }
        return result;
    }
}
