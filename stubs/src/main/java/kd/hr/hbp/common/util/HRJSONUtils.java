/* Stand-in for the platform's HRJSONUtils: reads a custom parameter (number or numeric text) as Long. */
package kd.hr.hbp.common.util;

public final class HRJSONUtils {

    public static Long getLongValOfCustomParam(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        return Long.valueOf(o.toString().trim());
    }
}
