/*
 * This upgrade task runs the certification-status update on quit applications, then disables one
 * scheduler job and one schedule by their fixed IDs. Any exception is only logged, so the task
 * itself never fails.
 */
package kd.hr.htm.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.hr.htm.business.domain.service.apply.IQuitApplyService;

/**
 * 升级版本使用：更新离职申请单的认证状态，并停用对应的调度作业与计划
 *
 */
public class QuitApplySyncResultUpgradeTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(QuitApplySyncResultUpgradeTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        try {
            // The update runs first, so if it throws, neither the job nor the schedule is
            // disabled.
            IQuitApplyService.getInstance().executeCertificationStatusUpdate();
            ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
            // The job is disabled before the schedule; a failure here leaves the schedule enabled.
            scheduleManager.disableJob("4O/+Y9NK1E7X");
            scheduleManager.disableSchedule("4O////0RYC/J");
        } catch (Exception e) {
            LOGGER.error(e);
        }
    }
}
