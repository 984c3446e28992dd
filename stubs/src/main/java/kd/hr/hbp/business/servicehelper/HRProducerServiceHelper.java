/* Stand-in for the platform's HRProducerServiceHelper: keeps each published event in a live list. */
package kd.hr.hbp.business.servicehelper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HRProducerServiceHelper {

    private static final List<Map<String, Object>> PUBLISHED = new CopyOnWriteArrayList<>();

    public static void publishAction(Map<String, Object> event) {
        PUBLISHED.add(event);
    }

    /** Host: the events published so far (live; clear it to reset). */
    public static List<Map<String, Object>> getPublished() {
        return PUBLISHED;
    }
}
