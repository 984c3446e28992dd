/* Stand-in for the platform's WorkflowServiceHelper: an in-memory map business key -> running
   process instance id; the host starts instances (startProcess). */
package kd.bos.servicehelper.workflow;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.exception.KDBizException;

public final class WorkflowServiceHelper {

    private static final Map<String, Long> RUNNING = new ConcurrentHashMap<>();

    private static final AtomicLong NEXT_ID = new AtomicLong();

    private WorkflowServiceHelper() {
    }

    /** Host side: starts a process for the business key (or answers the one already running). */
    public static Long startProcess(String businessKey) {
        return RUNNING.computeIfAbsent(businessKey, k -> NEXT_ID.incrementAndGet());
    }

    public static boolean inProcess(String businessKey) {
        return RUNNING.containsKey(businessKey);
    }

    public static Long getProcessInstanceIdByBusinessKey(String businessKey) {
        return RUNNING.get(businessKey);
    }

    public static void abandon(Long instanceId) {
        if (!RUNNING.values().remove(instanceId)) {
            throw new KDBizException("No running process instance " + instanceId);
        }
    }
}
