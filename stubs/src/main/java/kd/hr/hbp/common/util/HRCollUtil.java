/* Stand-in for the platform's HRCollUtil: null-safe collection checks. */
package kd.hr.hbp.common.util;

import java.util.Collection;

public final class HRCollUtil {

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }
}
