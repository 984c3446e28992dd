/* Stand-in for the platform's ServiceFactory: answers the one ScheduleManager stand-in. */
package kd.bos.service;

import kd.bos.schedule.api.ScheduleManager;

public final class ServiceFactory {

    private static final ScheduleManager SCHEDULE_MANAGER = new ScheduleManager();

    private ServiceFactory() {
    }

    /**
     * Only ScheduleManager here; the platform serves many services.
     */
    public static <T> T getService(Class<T> type) {
        if (type != ScheduleManager.class) {
            throw new IllegalArgumentException("No service " + type.getName());
        }
        return type.cast(SCHEDULE_MANAGER);
    }
}
