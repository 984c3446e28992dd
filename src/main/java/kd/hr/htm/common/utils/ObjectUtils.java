/*
 * Emptiness checks.
 */
package kd.hr.htm.common.utils;

import java.util.Collection;
import java.util.Map;

/**
 * Null-or-empty checks: isEmpty takes any object, while isCollectionEmpty takes only collections.
 */
public class ObjectUtils {

    /**
     * null, or an empty string, collection or map
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        // CharSequence covers String and StringBuilder alike; a single space has length 1, so it
        // counts as not empty.
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        // Any other type falls through to false, so an empty array or the Integer 0 counts as not
        // empty.
        return obj instanceof Map && ((Map<?, ?>) obj).isEmpty();
    }

    public static boolean isCollectionEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
