/*
 * This gives the base permission-sync upgrade task one configured task for the htm_quithandle
 * entity, together with the schedule number it runs under.
 */
package kd.hr.htm.business.task;

import kd.hr.htm.business.servicehelper.HPFSTemplatePropertyHandler;
import kd.sdk.hr.common.schedule.SyncPersonPermUpgradeBaseTask;

public class SyncPersonPermUpgradeTask extends SyncPersonPermUpgradeBaseTask {

    @Override
    protected void initTasks() {
        // A separate instance carries the settings that the base class iterates over in tasks.
        final SyncPersonPermUpgradeTask syncPersonPermUpgradeTask = new SyncPersonPermUpgradeTask();
        // The template is read once, when initTasks runs, not each time the task is executed.
        syncPersonPermUpgradeTask.newChgAction = HPFSTemplatePropertyHandler.isNewTemplate();
        syncPersonPermUpgradeTask.newSyncPersonPermItemPkId = 2149413502769500160L;
        syncPersonPermUpgradeTask.newEntityType = "htm_quithandle";
        syncPersonPermUpgradeTask.newPermItem = "2GVDKK5YL6NC";
        syncPersonPermUpgradeTask.appId = "1WTT6K3V3TD/";
        tasks.add(syncPersonPermUpgradeTask);
    }

    @Override
    protected void initScheduleNum() {
        scheduleNum = "htm_SyncPersonPermUpgradeTask_SKDP_S";
    }
}
