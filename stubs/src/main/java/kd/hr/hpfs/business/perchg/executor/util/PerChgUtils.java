/* Stand-in for the person-change framework's PerChgUtils: the lock wait it prescribes. */
package kd.hr.hpfs.business.perchg.executor.util;

public final class PerChgUtils {

    private PerChgUtils() {
    }

    public static long getDLockTimeout() {
        return 5000L;
    }
}
