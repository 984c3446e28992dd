/*
 * Runs quit application bills through submit, unsubmit, reject, termination and revocation, and
 * handles the follow-up work once a personnel change result arrives. Each entry point loads or
 * receives bill objects, sets their status fields and persists them through QuitApplyHelper. It
 * then hands off to person-change records, the activity generators, workflow abandonment and user
 * messages. Batch termination, revocation and submit messages run on a shared thread pool after
 * the data update, so the returned tuple only confirms that the work was queued, not how it ended.
 * After a change result, executeBySyncChgResult builds the quit file, sends messages, adds the
 * blacklist entry and releases staff, recording each step in the change-record status.
 */
package kd.hr.htm.business.domain.service.impl.apply;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.htm.business.domain.repository.CommonRepository;
import kd.hr.htm.business.domain.repository.QuitApplyHelper;
import kd.hr.htm.business.domain.repository.QuitFileInfoHelper;
import kd.hr.htm.business.domain.service.apply.IPersonInfoService;
import kd.hr.htm.business.domain.service.apply.IQuitApplyService;
import kd.hr.htm.business.domain.service.blacklist.IBlackListService;
import kd.hr.htm.business.domain.service.config.guide.IQuitGuideService;
import kd.hr.htm.business.domain.service.quit.IQuitActivityGenerateExtService;
import kd.hr.htm.business.domain.service.quit.IQuitActivityGenerateService;
import kd.hr.htm.business.domain.service.quit.IQuitStaffService;
import kd.hr.htm.business.domain.service.resignation.IEffectQuitService;
import kd.hr.htm.business.mq.sender.PerChgSend;
import kd.hr.htm.business.servicehelper.HPFSTemplatePropertyHandler;
import kd.hr.htm.business.servicehelper.MessageServiceHelper;
import kd.hr.htm.business.util.SendMessageUtil;
import kd.hr.htm.common.enums.IsConfirmedEnum;
import kd.hr.htm.common.enums.PerChgEnum;
import kd.hr.htm.common.enums.QuitApplyTypeEnum;
import kd.hr.htm.common.enums.QuitCertificationStatusEnum;
import kd.hr.htm.common.enums.QuitStatusEnum;
import kd.hr.htm.common.enums.YesNo;
import kd.hr.htm.common.utils.ObjectUtils;
import kd.sdk.hr.hpfs.common.enums.PerChgStatusEnum;
import kd.sdk.hr.hpfs.utils.ChgRecordMsgUtils;
import kd.sdk.hr.htm.business.handle.IShareTaskService;

public class QuitApplyServiceImpl implements IQuitApplyService {

    private static final Log LOGGER = LogFactory.getLog(QuitApplyServiceImpl.class);

    /**
     * Shared by every call of this class and sized from the processor count. Tasks submitted here
     * run after the submitting method has returned, so their exceptions and results never reach
     * that method's caller; they are only visible in the log.
     */
    private static final ExecutorService EXECUTOR = ThreadPools.newCachedExecutorService("QuitApplyServiceImplPool",
        Runtime.getRuntime().availableProcessors(), Runtime.getRuntime().availableProcessors() * 2);

    /**
     * Projection used whenever this class loads bills itself. Methods that read fields not listed
     * here, such as submitdate, istoblacklist, cmphis or ermanfile, depend on objects the caller
     * loaded with those fields.
     */
    public static final String SELECT_FIELD = "id,applytype,auditstatus,billstatus,quitstatus,terminator,"
                                              + "terminationtime,terminationreason,terminationdetail,activitystatus,"
                                              + "interviewstatus,person,personnumber,name,headsculpture,certissuestatus,"
                                              + "isviewflow,billno,employee,managescope.id,depemp.id,contractenddate,"
                                              + "cmpemp,isconfirmed,affaction,filetranstatus,admintrostatus,synresult";

    public static final String SYN_RESULT = "synresult";

    public static final String QUIT_STATUS = "quitstatus";

    @Override
    public Tuple<Boolean, String> handleTerminationWithDataModel(Long id, IDataModel dataModel) {
        DynamicObject quitapplyDy = QuitApplyHelper.getInstance().queryOne(SELECT_FIELD, id);
        // 终止离职申请单,生成终止活动
        this.handleApplyTermination(quitapplyDy);
        // 执行离职申请单终止事务
        quitapplyDy.set("terminationreason", dataModel.getValue("terminationreason"));
        quitapplyDy.set("terminationdetail", dataModel.getValue("terminationdetail"));
        QuitApplyHelper.getInstance().update(quitapplyDy);
        // The workflow lookup is keyed by the bill id as a string, the same key terminateWorkFlow
        // uses to find the process instance.
        if (WorkflowServiceHelper.inProcess(String.valueOf(id))) {
            Tuple<Boolean, String> terminateResult = this.terminateWorkFlow(quitapplyDy);
            if (Boolean.FALSE.equals(terminateResult.item1)) {
                return terminateResult;
            }
        }
        return Tuple.create(Boolean.TRUE, "");
    }

    @Override
    public Tuple<Boolean, String> handleTerminationWithDataModel(List<Long> ids, IDataModel dataModel) {
        // 终止离职申请单批量修改事务
        DynamicObject[] quitapplyDys = QuitApplyHelper.getInstance().query(SELECT_FIELD, ids);
        Arrays.stream(quitapplyDys).forEach(quitapplyDy -> {
            quitapplyDy.set("terminationreason", dataModel.getValue("terminationreason"));
            quitapplyDy.set("terminationdetail", dataModel.getValue("terminationdetail"));
        });
        QuitApplyHelper.getInstance().update(quitapplyDys);
        // 异步执行工作流 & 生成终止活动
        Arrays.stream(quitapplyDys).forEach(quitapplyDy -> {
            String id = quitapplyDy.getString("id");
            EXECUTOR.execute(() -> {
                if (WorkflowServiceHelper.inProcess(id)) {
                    this.terminateWorkFlow(quitapplyDy);
                } else {
                    this.handleApplyTermination(quitapplyDy);
                }
            });
        });
        return Tuple.create(Boolean.TRUE, "");
    }

    @Override
    @Deprecated
    public Tuple<Boolean, String> handleRevokeWithDataModel(List<Long> ids, IDataModel dataModel) {
        DynamicObject[] quitapplyDys = QuitApplyHelper.getInstance().query(SELECT_FIELD, ids);
        Arrays.stream(quitapplyDys).forEach(quitapplyDy -> {
            quitapplyDy.set("terminationreason", dataModel.getValue("reason"));
            quitapplyDy.set("terminationdetail", dataModel.getValue("detail"));
        });
        return this.handleRevoke(quitapplyDys);
    }

    @Override
    public Tuple<Boolean, String> handleRevokeWithDataModel(DynamicObject[] quitApplyDys, Map<String, Object> data) {
        Arrays.stream(quitApplyDys).forEach(quitapplyDy -> {
            quitapplyDy.set("terminationreason", data.get("reason"));
            quitapplyDy.set("terminationdetail", data.get("detail"));
            // Setting synresult to WAIT before the shared update marks every revoked bill as
            // pending synchronisation.
            quitapplyDy.set("synresult", YesNo.WAIT.getValue());
        });
        return this.handleRevoke(quitApplyDys);
    }

    /**
     * Persists the caller's objects in one update, then schedules one task per bill. Bills with a
     * running workflow only get it abandoned; the rest go through handleApplyRevoke.
     */
    private Tuple<Boolean, String> handleRevoke(DynamicObject[] quitApplyDys) {
        QuitApplyHelper.getInstance().update(quitApplyDys);
        // The trace id is read on the calling thread so that each pool task can log it next to its
        // own context's id, letting task logs be matched to the request that queued them.
        String traceId = RequestContext.get().getTraceId();
        Arrays.stream(quitApplyDys).forEach(quitapplyDy -> {
            String id = quitapplyDy.getString("id");
            // 异步执行工作流 & 终止活动
            EXECUTOR.execute(() -> {
                LOGGER.info("handleRevoke.traceId={}, current traceId = {}", traceId,
                    RequestContext.get().getTraceId());
                if (WorkflowServiceHelper.inProcess(id)) {
                    LOGGER.info("handleRevoke.has inProcess Workflow");
                    this.terminateWorkFlow(quitapplyDy);
                } else {
                    LOGGER.info("handleRevoke.no inProcess Workflow");
                    this.handleApplyRevoke(quitapplyDy);
                }
            });
        });
        return Tuple.create(Boolean.TRUE, "");
    }

    @Override
    public void handleTermination(Long id) {
        DynamicObject quitApplyDy = QuitApplyHelper.getInstance().queryOne(SELECT_FIELD, id);
        LOGGER.info("QuitApplyServiceImpl.handleTermination.isconfirmed={}, billId={}",
            quitApplyDy.getString("isconfirmed"), id);
        // A bill still in CONFIRMING is only switched to CONFIRMED and saved. For example, a bill
        // with isconfirmed=CONFIRMING stays active after this call, and only a later call, seeing
        // CONFIRMED, terminates it.
        if (IsConfirmedEnum.CONFIRMING.getStatus().equals(quitApplyDy.getString("isconfirmed"))) {
            quitApplyDy.set("isconfirmed", IsConfirmedEnum.CONFIRMED.getStatus());
            QuitApplyHelper.getInstance().update(quitApplyDy);
            return;
        }
        this.handleApplyTermination(quitApplyDy);
    }

    @Override
    public void handleApplyTermination(DynamicObject quitApplyDy) {
        LOGGER.info("QuitApplyServiceImpl.handleApplyTermination start,billid:{}", quitApplyDy.get("id"));
        // 草稿状态不发变动记录
        if (!"A".equals(quitApplyDy.getString("billstatus"))) {
            PerChgSend.perChanged(new DynamicObject[] {quitApplyDy}, PerChgEnum.TERMINATION.getValue(),
                "htm_quitapplybasebill");
        }
        this.quitApplyTerminateUpdate(quitApplyDy);
        // QUICK bills have no activities, so both generators are skipped for them.
        if (!QuitApplyTypeEnum.QUICK.getName().equals(quitApplyDy.getString("applytype"))) {
            // 各人事活动的修改生成器
            IQuitActivityGenerateService.getInstance().terminateActivity(quitApplyDy);
            // 适配新人事活动的生成器
            IQuitActivityGenerateExtService.getInstance().terminateActivity(quitApplyDy);
        }
        // 发送终止离职手动消息
        if (quitApplyDy.getBoolean("isviewflow")) {
            // The termination message goes only to the bill's own person, and only when isviewflow
            // is set.
            List<Long> personIdList = new ArrayList<>();
            personIdList.add(quitApplyDy.getLong("person.id"));
            SendMessageUtil.sendMsg(new DynamicObject[] {quitApplyDy}, personIdList, "htm_quitapply_term");
        }

    }

    @Override
    public void handleApplyRevoke(DynamicObject quitApplyDy) {
        // 1.离职申请单更新为已撤销
        this.quitApplyTerminateUpdate(quitApplyDy);
        // 2.快速离职不存在各人事活动，其余的需要终止各人事活动
        if (!QuitApplyTypeEnum.QUICK.getName().equals(quitApplyDy.getString("applytype"))) {
            // 各人事活动的修改生成器
            IQuitActivityGenerateService.getInstance().terminateActivity(quitApplyDy);
        }
        // 发送终止离职手动消息
        if (quitApplyDy.getBoolean("isviewflow")) {
            List<Long> personIdList = new ArrayList<>();
            personIdList.add(quitApplyDy.getLong("person.id"));
            SendMessageUtil.sendMsg(new DynamicObject[] {quitApplyDy}, personIdList, "htm_quitapply_term");
        }
    }

    @Override
    public Tuple<Boolean, String> terminateWorkFlow(DynamicObject dy) {
        String billId = dy.getString("id");
        LOGGER.info("QuitApplyServiceImpl.terminateWorkFlow start,billid:{}", billId);
        Long instanceId = WorkflowServiceHelper.getProcessInstanceIdByBusinessKey(billId);
        if (!Objects.isNull(instanceId) && !instanceId.equals(0L)) {
            try {
                WorkflowServiceHelper.abandon(instanceId);
            } catch (Exception exception) {
                LOGGER.error("terminateWorkFlow occur error:", exception);
                return Tuple.create(Boolean.FALSE, ResManager.loadKDString("终止工作流失败，请稍后再次尝试。",
                    "QuitApplyServiceImpl_4", "hr-htm-business", new Object[0]));
            }
        }
        return Tuple.create(Boolean.TRUE, "");
    }

    @Override
    public void commitQuitApply(DynamicObject[] quitApplyDys) {
        List<DynamicObject> sendPerchgDyList = new ArrayList<>(quitApplyDys.length);
        List<DynamicObject> sendModifyPerchgDyList = new ArrayList<>(quitApplyDys.length);
        List<Long> quitApplyIds = Lists.newArrayListWithExpectedSize(quitApplyDys.length);
        for (DynamicObject quitApplyDy : quitApplyDys) {
            quitApplyIds.add(quitApplyDy.getLong("id"));
            // The split must happen before submitdate is overwritten below. A bill with no
            // submitdate is a first submission and gets a SUBMIT record; one that already has a
            // date, for example after an earlier submit, gets MODIFYEFFECT instead.
            if (quitApplyDy.getDate("submitdate") == null) {
                sendPerchgDyList.add(quitApplyDy);
            } else {
                sendModifyPerchgDyList.add(quitApplyDy);
            }
            quitApplyDy.set("submitdate", new Date());
            quitApplyDy.set("billstatus", "B");
            quitApplyDy.set("auditstatus", "B");
            // 提交人
            quitApplyDy.set("submiter", RequestContext.get().getCurrUserId());
            // 申请日期(单据提交时赋值)
            if (QuitApplyTypeEnum.EMP.getName().equals(quitApplyDy.getString("applytype"))) {
                quitApplyDy.set("quitapplydate", new Date());
            }
            quitApplyDy.set("billstatus", "B");
            // Every submitted bill restarts certification at PENDING.
            quitApplyDy.set("certificationstatus", QuitCertificationStatusEnum.PENDING.getStatus());
        }
        QuitApplyHelper.getInstance().update(quitApplyDys);
        // Both calls always run, so one of them receives an empty array whenever all bills fall
        // into the same group.
        PerChgSend.perChanged(sendPerchgDyList.toArray(new DynamicObject[sendPerchgDyList.size()]),
            PerChgEnum.SUBMIT.getValue(), "htm_quitapplybasebill");
        PerChgSend.perChanged(sendModifyPerchgDyList.toArray(new DynamicObject[sendModifyPerchgDyList.size()]),
            PerChgEnum.MODIFYEFFECT.getValue(), "htm_quitapplybasebill");

        // 业务员工离职申请单生成各人事活动
        IQuitActivityGenerateService.getInstance().initAllActivities(quitApplyDys);

        // 离职申请时，初始化活动生成（业务员工/非业务员工）
        IQuitActivityGenerateExtService.getInstance().initAllActivities(quitApplyDys);

        // Messages are built on the pool from the same in-memory objects, after the activities
        // were initialised on the calling thread.
        EXECUTOR.execute(() -> {
            for (DynamicObject quitApplyDy : quitApplyDys) {
                // 离职申请单提交-发送消息
                if (quitApplyDy.getBoolean("isviewflow")) {
                    List<Long> personIdList = new ArrayList<>();
                    personIdList.add(quitApplyDy.getLong("person.id"));
                    // The template depends on HRDateTimeUtils.dayBefore comparing contractenddate
                    // with the current time: submit2 when it returns true, the plain submit
                    // template otherwise.
                    if (HRDateTimeUtils.dayBefore(quitApplyDy.getDate("contractenddate"), new Date())) {
                        SendMessageUtil.sendMsg(new DynamicObject[] {quitApplyDy}, personIdList,
                            "htm_quitapply_submit2");
                    } else {
                        SendMessageUtil.sendMsg(new DynamicObject[] {quitApplyDy}, personIdList,
                            "htm_quitapply_submit");
                    }
                }
            }
        });
        // Guide messages run as a separate task that reloads the bills by id, so they use the
        // stored data from the update above.
        EXECUTOR.execute(() -> this.sendGuideMsg(quitApplyIds));
    }

    @Override
    public void uncommitQuitApply(DynamicObject[] quitApplyDys) {
        for (DynamicObject quitApplyDy : quitApplyDys) {
            quitApplyDy.set("billstatus", "A");
            quitApplyDy.set("auditstatus", "A");
            // Clearing submitdate means a later commitQuitApply on these objects treats them as
            // first submissions and sends SUBMIT rather than MODIFYEFFECT.
            quitApplyDy.set("submitdate", null);

            IQuitActivityGenerateService.getInstance().unSubmitActivity(quitApplyDy);
        }

        // 批量终止分享的离职交接任务
        IQuitActivityGenerateService.getInstance().batchRevocation(quitApplyDys);

        // 离职申请单状态变更
        long[] queryIds = Arrays.stream(quitApplyDys).mapToLong(dy -> dy.getLong("id")).toArray();
        // The array is replaced by a fresh SELECT_FIELD query of the same ids. The TERMINATION
        // person-change record and the update that follow both work on these reloaded objects.
        quitApplyDys = QuitApplyHelper.getInstance().query(SELECT_FIELD,
            new QFilter[] {new QFilter("id", "in", queryIds)});
        PerChgSend.perChanged(quitApplyDys, PerChgEnum.TERMINATION.getValue(), "htm_quitapplybasebill");
        QuitApplyHelper.getInstance().update(quitApplyDys);
    }

    /**
     * 离职申请单驳回动作
     * 
     * @param quitApplyDy 离职申请单Dy
     */
    @Override
    public void rejectToSubmit(DynamicObject quitApplyDy) {
        // Rejection sends the bill back for editing: billstatus G with auditstatus A. The failure
        // message and the activity handling both run before the bill is saved.
        quitApplyDy.set("billstatus", "G");
        quitApplyDy.set("auditstatus", "A");
        // 发送审批不通过消息
        IQuitStaffService.getInstance().sendQuitTermMsg(quitApplyDy);
        // 处理相关的活动
        IQuitActivityGenerateService.getInstance().rejectActivity(quitApplyDy);
        // 更新相关的单据
        QuitApplyHelper.getInstance().save(quitApplyDy);
    }

    @Override
    public Map<String, Object> buildPersonCardParams(DynamicObject quitApplyDy) {
        Map<String, Object> params = new HashMap<>(16);
        params.put("name", quitApplyDy.getString("name"));
        params.put("employeeno", quitApplyDy.getString("personnumber"));
        params.put("avatar", HRImageUrlUtil.getImageFullUrl(quitApplyDy.getString("person.headsculpture")));
        params.put("company", quitApplyDy.getString("cmphis.name"));
        params.put("department", quitApplyDy.getString("dephis.name"));
        params.put("supervisor", quitApplyDy.getString("supervisor.name"));
        params.put("avatar_supervisor", HRImageUrlUtil.getImageFullUrl(quitApplyDy.getString("supervisor.headsculpture")));

        params.put("gender", quitApplyDy.getString("gender.name"));
        params.put("genderid", quitApplyDy.getString("gender.id"));
        params.put("laborrelstatus", quitApplyDy.getString("laborrelstatus.name"));
        params.put("laborreltype", quitApplyDy.getString("laborreltype.name"));
        // 设置上级、负责人相关信息
        this.setSuperiorAndOrgLeader(quitApplyDy, params);
        return params;
    }

    @Override
    public Boolean isEmpApply(DynamicObject quitapplyDy) {
        // Always returns a non-null Boolean, false for any applytype other than EMP, including
        // null.
        return QuitApplyTypeEnum.EMP.getName().equals(quitapplyDy.getString("applytype"));
    }

    /**
     * 1-处理离职申请终止/撤销执行逻辑保存
     * 
     * @param quitapplyDy
     */
    private void quitApplyTerminateUpdate(DynamicObject quitapplyDy) {
        this.quitApplyRevokeUpdate(quitapplyDy);
        QuitApplyHelper.getInstance().update(quitapplyDy);
        // 取消员工离职任务的分享
        HRPluginProxy<IShareTaskService> hrPluginProxy = HRPlugInProxyFactory.create(null, IShareTaskService.class,
            "kd.sdk.hr.htm.business.handle.IShareTaskService", null);
        // The lambda returns null because callReplace's result is not used here.
        hrPluginProxy.callReplace(hrPlugin -> {
            hrPlugin.dealShareTask("breakup", "", Collections.singletonList(quitapplyDy.getLong("id")));
            return null;
        });
    }

    /**
     * 2-处理离职申请撤销逻辑
     * 
     * @param quitapplyDy
     */
    private void quitApplyRevokeUpdate(DynamicObject quitapplyDy) {
        // Records the current user and time as terminator. billstatus E is kept; any other value
        // becomes F, so B becomes F while E stays E. auditstatus and quitstatus are always
        // overwritten.
        quitapplyDy.set("terminator", RequestContext.get().getCurrUserId());
        quitapplyDy.set("terminationtime", new Date());
        if (!"E".equals(quitapplyDy.getString("billstatus"))) {
            quitapplyDy.set("billstatus", "F");
        }
        quitapplyDy.set("auditstatus", "F");
        quitapplyDy.set("quitstatus", QuitStatusEnum.TERMINATED.getStatus());
    }

    @Override
    public Long getOrgByAdminOrg(Long adminOrg) {
        // 1、组装参数
        Map<Long, Set<Long>> orgId2BusinessType = new HashMap<>();
        Set<Long> typeSet = new HashSet<>();
        typeSet.add(103010L);
        orgId2BusinessType.put(adminOrg, typeSet);
        List<Map<String, Long>> result = (List<Map<String, Long>>)HRMServiceHelper.invokeHRMPService("hrcs",
            "IHRCSStrategyService", "getHrBuByBusinessType",
            new Object[] {orgId2BusinessType, 1010L});
        Long orgId = null;
        if (!ObjectUtils.isCollectionEmpty(result)) {
            // 2、取第一条结果中的 hrBuId
            orgId = result.get(0).get("hrBuId");
        }
        return orgId;
    }

    @Override
    public void executeBySyncChgResult(DynamicObject quitApplyDy) {
        List<String> existStatus = ChgRecordMsgUtils.getStatus(quitApplyDy);
        boolean isSmallestSuccess = existStatus.contains(PerChgStatusEnum.SYNC_PERSON_S.getCode());
        try {
            if (isSmallestSuccess) {
                // 执行生效后续处理
                this.executeBySyncChgResultOld(quitApplyDy);
                existStatus = ChgRecordMsgUtils.getStatus(quitApplyDy);
                // The effect steps have already run and set synresult to YES at this point. Codes
                // 175 or 155 still override that to NO and record a sync failure.
                if (existStatus.contains(PerChgStatusEnum.SYNC_BLACKLIST_F.getCode())
                    || existStatus.contains(PerChgStatusEnum.SYNC_STAFF_F.getCode())) {
                    // 存在状态 175 或 155 时，同步结果置为失败
                    quitApplyDy.set("synresult", YesNo.NO.getValue());
                    ChgRecordMsgUtils.setStatusAndMsgByEnum(quitApplyDy, PerChgStatusEnum.SYNC_STATUS_CHG_F, false,
                        null);
                    return;
                }
                // 测试
                boolean isFail = HPFSTemplatePropertyHandler.queryConfigByBusinessKeyTest("test_fail_htm_hpfs_sync_status_chg");
                if (isFail) {
                    throw new KDBizException("test_fail_htm_hpfs_sync_status_chg");
                }
                // 完善记录同步信息
                ChgRecordMsgUtils.setStatusAndMsgByEnum(quitApplyDy, PerChgStatusEnum.SYNC_STATUS_CHG_S, true, null);
            } else {
                ChgRecordMsgUtils.setStatusAndMsgByEnum(quitApplyDy, PerChgStatusEnum.SYNC_STATUS_CHG_F, false, null);
                quitApplyDy.set("synresult", YesNo.NO.getValue());
            }
        } catch (Exception e) {
            LOGGER.error("executeBySyncChgResult error:", e);
            if (quitApplyDy.getBoolean("affaction.isnewchgaction")) {
                ChgRecordMsgUtils.setStatusAndMsgByEnum(quitApplyDy, PerChgStatusEnum.SYNC_STATUS_CHG_F, false, null);
            }
            quitApplyDy.set("synresult", YesNo.NO.getValue());
        }
    }

    @Override
    public void executeBySyncChgResultOld(DynamicObject quitApplyDy) {
        DynamicObject quitFileInfo = this.generateQuitFile(quitApplyDy);
        this.sendQuitEffectMessage(quitApplyDy);
        this.addToBlackList(quitApplyDy, quitFileInfo);
        this.staffRelease(quitApplyDy);
        this.changeBoidToVid(quitApplyDy);
        quitApplyDy.set("synresult", YesNo.YES.getValue());
    }

    private void changeBoidToVid(DynamicObject quitApplyDy) {
        IEffectQuitService.getInstance().changeBoidToVid(quitApplyDy);
        // Only bills on the new change action get the org-version sync success recorded.
        if (quitApplyDy.getBoolean("affaction.isnewchgaction")) {
            // 新入离单据完善记录同步信息
            ChgRecordMsgUtils.setStatusAndMsgByEnum(quitApplyDy, PerChgStatusEnum.SYNC_ORG_VER_CHG_S, true, null);
        }
    }

    private void staffRelease(DynamicObject quitApplyDy) {
        // 释放员工异动数据
        LOGGER.info("QuitStaffServiceImpl.sendQuitEffectMsg start,{}", quitApplyDy.get("id"));
        // The new change action uses the newer effect message; all other bills use the older one.
        if (quitApplyDy.getBoolean("affaction.isnewchgaction")) {
            IQuitStaffService.getInstance().sendQuitEffectMsgNew(quitApplyDy);
        } else {
            IQuitStaffService.getInstance().sendQuitEffectMsg(quitApplyDy);
        }
    }

    private void addToBlackList(DynamicObject quitApplyDy, DynamicObject quitFileInfo) {
        // Any exception while adding to the blacklist is logged and swallowed, so quit-effect
        // processing continues without the entry.
        if (Boolean.TRUE.equals(quitApplyDy.getBoolean("istoblacklist"))) {
            try {
                if (quitApplyDy.getBoolean("affaction.isnewchgaction")) {
                    this.addToBlackListNew(quitApplyDy, quitFileInfo);
                } else {
                    // 修改生效-添加黑名单
                    this.addToBlackListOld(quitApplyDy, quitFileInfo);
                }
            } catch (Exception exception) {
                // 添加黑名单失败，不影响其他步骤
                LOGGER.error("EffectQuitServiceImpl.effectQuit--handle--black--list error", exception);
            }
        }
    }

    private void addToBlackListOld(DynamicObject quitApplyDy, DynamicObject quitFileInfo) {
        IBlackListService blackListService = IBlackListService.getInstance();

        long employeeId = quitApplyDy.getLong("employee.id");
        // An employee who is already blacklisted is skipped, so repeated runs do not add a
        // duplicate entry.
        Boolean exist = blackListService.isExistBlackList(employeeId);
        if (Boolean.TRUE.equals(exist)) {
            LOGGER.info("###EffectQuitServiceImpl.addToBlackList isExistBlackList!");
            return;
        }

        // 构造入参
        Long quitFileInfoId = quitFileInfo.getLong("id");
        // The reason is the name of the referenced blacklist reason, and toblacklistid is
        // dereferenced directly. Any exception from it is caught by addToBlackList.
        String reason = quitApplyDy.getDynamicObject("toblacklistid").getString("name");
        String reasonDetail = quitApplyDy.getString("toblacklistreasondes");

        List<Map<String, Object>> blackListParamMapList =
            blackListService.buildBlackListParamMap(Collections.singletonList(quitFileInfoId), reason, reasonDetail);

        // 异常处理
        if (HRCollUtil.isEmpty(blackListParamMapList)) {
            LOGGER.warn("###EffectQuitServiceImpl.addToBlackList blackListParamMapList is isEmpty!");
            return;
        }

        // 补充操作人
        Map<String, Object> blackListParamMap = blackListParamMapList.get(0);
        // Only one quit file id was passed in, so the creator is set on the first parameter map
        // only.
        blackListParamMap.put("creator", quitApplyDy.getLong("toblacklistoperator.id"));

        Boolean addSuccess = blackListService.batchAddBlackList(blackListParamMapList);
        // A failed add is only logged and does not change synresult or the change record.
        if (Boolean.FALSE.equals(addSuccess)) {
            LOGGER.error("###EffectQuitServiceImpl.addToBlackList batchAddBlackList fail!");
        }
    }

    private void addToBlackListNew(DynamicObject quitApplyDy, DynamicObject quitFileInfo) {
        // 根据变动记录中单据的状态msg来判断是否执行
        List<String> existStatus = ChgRecordMsgUtils.getStatus(quitApplyDy);
        // Runs only while step 170 is not yet recorded as successful, so a retry after success
        // does not add the employee again. The outcome of each run is written back to the change
        // record.
        if (ChgRecordMsgUtils.notExistSuccessStep(existStatus, PerChgStatusEnum.SYNC_BLACKLIST_S.getCode())) {
            try {
                boolean isFail =
                    HPFSTemplatePropertyHandler.queryConfigByBusinessKeyTest("test_fail_htm_blacklist");
                if (isFail) {
                    throw new KDBizException("test_fail_htm_blacklist");
                }
                this.addToBlackListOld(quitApplyDy, quitFileInfo);
                ChgRecordMsgUtils.setStatusAndMsgByEnum(quitApplyDy, PerChgStatusEnum.SYNC_BLACKLIST_S, true, null);
            } catch (Exception e) {
                ChgRecordMsgUtils.setStatusAndMsgByEnum(quitApplyDy, PerChgStatusEnum.SYNC_BLACKLIST_F, false, null);
                LOGGER.error("EffectQuitServiceImpl.effectQuit--handle--black--list error", e);
            }
        }
    }

    private void sendQuitEffectMessage(DynamicObject quitApplyDy) {
        // Nothing is sent unless isviewflow is set and at least one of aemail or aphone is
        // non-blank.
        if (!quitApplyDy.getBoolean("isviewflow")) {
            return;
        }
        String aEmail = quitApplyDy.getString("aemail");
        String aPhone = quitApplyDy.getString("aphone");
        if (HRStringUtils.isBlank(aEmail) && HRStringUtils.isBlank(aPhone)) {
            return;
        }

        String formId = "htm_quitapply";
        Long pkId = quitApplyDy.getLong("id");
        String billNo = quitApplyDy.getString("billno");
        MessageInfo messageInfo =
            MessageServiceHelper.buildMessageInfo(pkId, "htm_quiteffect", null, billNo, null);
        Map<String, Object> params = new HashMap<>();
        // Both lists are set even when one address is blank, for example an email with an empty
        // phone.
        params.put("email", Collections.singletonList(aEmail));
        params.put("phone", Collections.singletonList(aPhone));
        messageInfo.setParams(params);
        messageInfo.setNestEntityNumber(formId);
        messageInfo.setNestBillId(pkId);
        MessageServiceHelper.sendMessage(messageInfo);
    }

    /**
     * Keeps one quit file per employee: the first existing file for the employee is reused, and a
     * new one is created only when the query returns none. Fields are copied from the bill, saved,
     * and the saved object is returned for the blacklist step.
     */
    private DynamicObject generateQuitFile(DynamicObject quitApplyDy) {
        long employeeId = quitApplyDy.getLong("employee.id");
        QFilter employeeIdQFilter = new QFilter("employee.id", "=", employeeId);
        DynamicObject[] existQuitFileDys =
            QuitFileInfoHelper.getInstance().query("quitapply.id,creator,createtime,employee.id,contractenddate,lastworkdate,quittype.id,"
                + "quitreason.id,quitreasondetail,whereabouts,aphone,aemail", new QFilter[] {employeeIdQFilter});
        DynamicObject dynamicObject;
        if (existQuitFileDys != null && existQuitFileDys.length > 0) {
            // When the employee has several files, only the first returned by the query is
            // overwritten.
            dynamicObject = existQuitFileDys[0];
        } else {
            dynamicObject = QuitFileInfoHelper.getInstance().generateEmptyDynamicObject();
        }
        dynamicObject.set("quitapply", quitApplyDy);
        dynamicObject.set("creator", quitApplyDy.get("creator"));
        dynamicObject.set("createtime", quitApplyDy.get("createtime"));
        dynamicObject.set("employee", quitApplyDy.get("employee"));
        dynamicObject.set("contractenddate", quitApplyDy.get("contractenddate"));
        dynamicObject.set("lastworkdate", quitApplyDy.get("lastworkdate"));
        dynamicObject.set("quittype", quitApplyDy.get("quittype"));
        dynamicObject.set("quitreason", quitApplyDy.get("quitreason"));
        dynamicObject.set("quitreasondetail", quitApplyDy.get("quitreasondetail"));
        dynamicObject.set("whereabouts", quitApplyDy.get("whereabouts"));
        dynamicObject.set("aphone", quitApplyDy.get("aphone"));
        dynamicObject.set("aemail", quitApplyDy.get("aemail"));
        QuitFileInfoHelper.getInstance().save(dynamicObject);
        return dynamicObject;
    }

    private void setSuperiorAndOrgLeader(DynamicObject quitApplyDy, Map<String, Object> params) {
        // Without an ermanfile, params keeps only the fields set by buildPersonCardParams.
        DynamicObject ermanFileDy = quitApplyDy.getDynamicObject("ermanfile");
        if (ermanFileDy == null) {
            return;
        }
        List<Map<String, Object>> personCardFileds =
            IPersonInfoService.getInstance().getPersonCardFileds(Lists.newArrayList(ermanFileDy.getLong("id")));
        if (HRCollUtil.isNotEmpty(personCardFileds)) {
            Map<String, Object> personCardInfoMap = personCardFileds.get(0);
            List<Map<String, Object>> superiorinfo = (List<Map<String, Object>>)personCardInfoMap.get("superiorinfo");
            List<Map<String, Object>> chargeinfo = (List<Map<String, Object>>)personCardInfoMap.get("chargeinfo");
            params.put("apositiontype", personCardInfoMap.get("apositiontype"));
            params.put("position", personCardInfoMap.get("position"));
            params.put("stdposition", personCardInfoMap.get("stdposition"));
            params.put("job", personCardInfoMap.get("job"));
            // Only the first superior's name and headsculpture are kept.
            if (HRCollUtil.isNotEmpty(superiorinfo)) {
                String superiorName = (String)superiorinfo.get(0).get("name");
                String headsculpture = (String)superiorinfo.get(0).get("headsculpture");
                Map<String, Object> superiorMap = new HashMap<>(16);
                superiorMap.put("name", superiorName);
                superiorMap.put("headsculpture", headsculpture);
                params.put("superior", superiorMap);
            }
            if (HRCollUtil.isNotEmpty(chargeinfo)) {
                Map<String, Object> chargeinfMap1 = new HashMap<>(16);
                chargeinfMap1.put("name", chargeinfo.get(0).get("name"));
                chargeinfMap1.put("headsculpture", chargeinfo.get(0).get("headsculpture"));
                params.put("orgleader", chargeinfMap1);
            }
            // A second charge person, when present, is exposed as orgleader2 next to the first as
            // orgleader.
            if (chargeinfo != null && chargeinfo.size() > 1) {
                Map<String, Object> chargeinfMap2 = new HashMap<>(16);
                chargeinfMap2.put("name", chargeinfo.get(1).get("name"));
                chargeinfMap2.put("headsculpture", chargeinfo.get(1).get("headsculpture"));
                params.put("orgleader2", chargeinfMap2);
            }
        }
    }

    /**
     * Runs on the pool and reloads the bills by primary key, so the guide service sees the values
     * persisted by commitQuitApply.
     */
    private void sendGuideMsg(List<Long> ids) {
        // 按主键重新查询离职申请单
        DynamicObject[] query = CommonRepository.queryDynamicObjectByPks(
            "htm_quitapplybasebill", "", ids.toArray(new Object[0]));
        LOGGER.info("###QuitApplyServiceImpl.sendGuideMsg, ids:{}", ids);
        IQuitGuideService.getInstance().sendGuideMsg(query);
    }

    /**
     * 根据离职状态和同步结果批量更新离职申请单的同步结果
     */
    @Override
    public void executeCertificationStatusUpdate() {
        // synresult = 0 的单据
        String fields = "id, quitstatus,synresult";
        QFilter qFilter = new QFilter("synresult", "=", "0");
        QFilter[] qFilters = { qFilter };
        DynamicObject[] unsyncedBills = QuitApplyHelper.getInstance().query(fields, qFilters);
        // Every bill with synresult 0 is first moved to NO.
        Arrays.stream(unsyncedBills).forEachOrdered(dy -> dy.set("synresult", YesNo.NO.getValue()));
        QuitApplyHelper.getInstance().update(unsyncedBills);
        // quitstatus = 0 且 synresult = 1 的单据
        DynamicObject[] pendingSyncedBills = QuitApplyHelper.getInstance().query(fields,
                new QFilter[] { new QFilter("quitstatus", "=", QuitStatusEnum.PENDING.getStatus())
                        .and(new QFilter("synresult", "=", "1")) });
        // Bills with quitstatus 0 and synresult 1 become WAIT.
        Arrays.stream(pendingSyncedBills).forEachOrdered(dy -> dy.set("synresult", YesNo.WAIT.getValue()));
        QuitApplyHelper.getInstance().update(pendingSyncedBills);
        // quitstatus = 1 的单据
        DynamicObject[] resignedBills = QuitApplyHelper.getInstance().query(fields,
                new QFilter[] { new QFilter("quitstatus", "=", QuitStatusEnum.RESIGNED.getStatus()) });
        // Every bill with quitstatus 1 becomes YES, whatever its earlier synresult.
        Arrays.stream(resignedBills).forEachOrdered(dy -> dy.set("synresult", YesNo.YES.getValue()));
        QuitApplyHelper.getInstance().update(resignedBills);
        // quitstatus = 2 的单据
        DynamicObject[] terminatedBills = QuitApplyHelper.getInstance().query(fields,
                new QFilter[] { new QFilter("quitstatus", "=", QuitStatusEnum.TERMINATED.getStatus()) });
        // Every bill with quitstatus 2 becomes WAIT, overriding the earlier passes.
        Arrays.stream(terminatedBills).forEachOrdered(dy -> dy.set("synresult", YesNo.WAIT.getValue()));
        QuitApplyHelper.getInstance().update(terminatedBills);
    }
}
