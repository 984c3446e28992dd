/*
 * Generates and ends the quit activities every employee quit bill carries: the exit interview
 * (htm_interviewhandle records, interviewstatus) and the work handover (htm_coopcommon records,
 * coopstatus). Each record points back at its bill through quitapply; the bill mirrors their state
 * in interviewstatus (interview) and activitystatus (handover). Quick quit bills have none. The
 * quit certificate activity belongs to QuitActivityGenerateExtServiceImpl.
 */
package kd.hr.htm.business.domain.service.impl.quit;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.htm.business.domain.repository.QuitApplyHelper;
import kd.hr.htm.business.domain.service.quit.IQuitActivityGenerateService;
import kd.hr.htm.common.enums.ActivityStatusEnum;
import kd.hr.htm.common.enums.QuitApplyTypeEnum;

/**
 * 各人事活动（离职面谈、工作交接）生成器
 */
public class QuitActivityGenerateServiceImpl implements IQuitActivityGenerateService {

    private static final Log LOGGER = LogFactory.getLog(QuitActivityGenerateServiceImpl.class);

    private static final String INTERVIEW_FORM = "htm_interviewhandle";

    private static final String COOP_FORM = "htm_coopcommon";

    private static final String INTERVIEW_STATUS = "interviewstatus";

    private static final String COOP_STATUS = "coopstatus";

    /**
     * 单据上的工作交接状态
     */
    private static final String ACTIVITY_STATUS = "activitystatus";

    private static final String QUIT_APPLY = "quitapply";

    private static final String PENDING = ActivityStatusEnum.PENDING.getStatus();

    private static final String TERMINATED = ActivityStatusEnum.TERMINATED.getStatus();

    private static final HRBaseServiceHelper INTERVIEW_HELPER = new HRBaseServiceHelper(INTERVIEW_FORM);

    private static final HRBaseServiceHelper COOP_HELPER = new HRBaseServiceHelper(COOP_FORM);

    @Override
    public void initAllActivities(DynamicObject[] quitApplyDys) {
        List<DynamicObject> empBills = employeeBills(quitApplyDys);
        if (empBills.isEmpty()) {
            return;
        }
        for (DynamicObject quitApplyDy : empBills) {
            this.createActivity(INTERVIEW_HELPER, INTERVIEW_STATUS, quitApplyDy);
            this.createActivity(COOP_HELPER, COOP_STATUS, quitApplyDy);
            quitApplyDy.set(INTERVIEW_STATUS, PENDING);
            quitApplyDy.set(ACTIVITY_STATUS, PENDING);
        }
        // The submitting caller saved the bills before the activities were generated.
        QuitApplyHelper.getInstance().update(empBills.toArray(new DynamicObject[0]));
    }

    @Override
    public void unSubmitActivity(DynamicObject quitApplyDy) {
        // 撤回提交：删除提交时生成的待办面谈，清空单据上的活动状态
        INTERVIEW_HELPER.deleteByFilter(new QFilter[] {
            new QFilter(QUIT_APPLY, "=", quitApplyDy.getLong("id")), new QFilter(INTERVIEW_STATUS, "=", PENDING)});
        quitApplyDy.set(INTERVIEW_STATUS, null);
        quitApplyDy.set(ACTIVITY_STATUS, null);
        // Unsubmit never reaches the ext generator, so the certificate status is cleared here.
        quitApplyDy.set("certissuestatus", null);
        // The caller goes on with freshly queried bills, so this object is stored here.
        QuitApplyHelper.getInstance().update(quitApplyDy);
    }

    @Override
    public void batchRevocation(DynamicObject[] quitApplyDys) {
        // 批量终止分享的离职交接任务
        List<Long> billIds = Arrays.stream(quitApplyDys).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        this.endOpenActivities(COOP_HELPER, COOP_STATUS, billIds);
    }

    @Override
    public void rejectActivity(DynamicObject quitApplyDy) {
        // 驳回：结束待办活动，单据由调用方保存
        this.terminateOpen(quitApplyDy);
    }

    @Override
    public void terminateActivity(DynamicObject quitApplyDy) {
        this.terminateOpen(quitApplyDy);
        // Termination and revocation save the bill before the generators run.
        QuitApplyHelper.getInstance().update(quitApplyDy);
    }

    private void terminateOpen(DynamicObject quitApplyDy) {
        List<Long> billIds = Collections.singletonList(quitApplyDy.getLong("id"));
        this.endOpenActivities(INTERVIEW_HELPER, INTERVIEW_STATUS, billIds);
        this.endOpenActivities(COOP_HELPER, COOP_STATUS, billIds);
        for (String statusField : new String[] {INTERVIEW_STATUS, ACTIVITY_STATUS}) {
            if (PENDING.equals(quitApplyDy.getString(statusField))) {
                quitApplyDy.set(statusField, TERMINATED);
            }
        }
    }

    /**
     * The bills that carry activities: quick quit bills have none.
     */
    static List<DynamicObject> employeeBills(DynamicObject[] quitApplyDys) {
        return Arrays.stream(quitApplyDys)
            .filter(dy -> !QuitApplyTypeEnum.QUICK.getName().equals(dy.getString("applytype")))
            .collect(Collectors.toList());
    }

    private void createActivity(HRBaseServiceHelper helper, String statusField, DynamicObject quitApplyDy) {
        long billId = quitApplyDy.getLong("id");
        // 已有待办活动（如变更后再次提交）时不重复生成
        if (helper.count(helper.getEntityName(), new QFilter[] {new QFilter(QUIT_APPLY, "=", billId),
            new QFilter(statusField, "=", PENDING)}) > 0) {
            return;
        }
        DynamicObject bizObj = new DynamicObject("bos_formmeta");
        bizObj.set("number", helper.getEntityName());
        DynamicObject activity = new DynamicObject("hrcs_activity");
        activity.set("bizobj", bizObj);
        DynamicObject activityDy = helper.generateEmptyDynamicObject();
        activityDy.set(QUIT_APPLY, billId);
        activityDy.set("person", quitApplyDy.get("person"));
        activityDy.set("activity", activity);
        activityDy.set(statusField, PENDING);
        helper.saveOne(activityDy);
        LOGGER.info("QuitActivityGenerateServiceImpl.createActivity {} of bill {}", helper.getEntityName(), billId);
    }

    private void endOpenActivities(HRBaseServiceHelper helper, String statusField, Collection<Long> billIds) {
        DynamicObject[] openDys = helper.query("id," + statusField, new QFilter[] {
            new QFilter(QUIT_APPLY, "in", billIds), new QFilter(statusField, "=", PENDING)});
        Arrays.stream(openDys).forEach(dy -> dy.set(statusField, TERMINATED));
        helper.updateDatas(openDys);
    }
}
