/* Stand-in for the platform's HRArrayUtils: null-safe array check. */
package kd.hr.hbp.common.util;

public final class HRArrayUtils {

    public static boolean isEmpty(Object[] a) {
        return a == null || a.length == 0;
    }
}
