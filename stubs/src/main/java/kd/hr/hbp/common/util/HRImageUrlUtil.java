/* Stand-in for the platform's HRImageUrlUtil: turns a stored image path into a full URL on a local placeholder host. */
package kd.hr.hbp.common.util;

public final class HRImageUrlUtil {

    private static final String BASE = "http://localhost/image/";

    public static String getImageFullUrl(String path) {
        if (path == null || path.isEmpty() || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return BASE + (path.startsWith("/") ? path.substring(1) : path);
    }
}
