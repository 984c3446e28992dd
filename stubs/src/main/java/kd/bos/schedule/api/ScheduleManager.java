/* Stand-in for the platform's ScheduleManager: remembers the jobs and schedules disabled,
   for a host to read back. */
package kd.bos.schedule.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScheduleManager {

    private final List<String> disabledJobs = new CopyOnWriteArrayList<>();

    private final List<String> disabledSchedules = new CopyOnWriteArrayList<>();

    public void disableJob(String id) {
        disabledJobs.add(id);
    }

    public void disableSchedule(String id) {
        disabledSchedules.add(id);
    }

    /** Host side: live list of disabled job ids. */
    public List<String> getDisabledJobs() {
        return disabledJobs;
    }

    /** Host side: live list of disabled schedule ids. */
    public List<String> getDisabledSchedules() {
        return disabledSchedules;
    }
}
