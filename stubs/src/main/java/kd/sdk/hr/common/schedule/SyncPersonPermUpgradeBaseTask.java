/* Stand-in for the platform's SyncPersonPermUpgradeBaseTask: runs the subclass's permission-item move tasks, storing one "hrcs_permitemmove" row per task. */
package kd.sdk.hr.common.schedule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public abstract class SyncPersonPermUpgradeBaseTask extends AbstractTask {

    protected List<SyncPersonPermUpgradeBaseTask> tasks = new ArrayList<>();
    protected String scheduleNum;
    protected boolean newChgAction;
    protected long newSyncPersonPermItemPkId;
    protected String newEntityType;
    protected String newPermItem;
    protected String appId;

    protected abstract void initTasks();

    protected abstract void initScheduleNum();

    @Override
    public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
        tasks.clear();
        initTasks();
        initScheduleNum();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_permitemmove");
        for (SyncPersonPermUpgradeBaseTask task : tasks) {
            DynamicObject row = helper.generateEmptyDynamicObject();
            row.set("schedulenum", scheduleNum);
            row.set("entitytype", task.newEntityType);
            row.set("permitem", task.newPermItem);
            row.set("appid", task.appId);
            row.set("permitempkid", task.newSyncPersonPermItemPkId);
            row.set("newchgaction", task.newChgAction);
            helper.saveOne(row);
        }
    }
}
