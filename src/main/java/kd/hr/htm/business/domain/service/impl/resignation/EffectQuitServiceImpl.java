/*
 * Turns pending resignation applications into effective quits, and keeps the certification status
 * of those applications up to date. The scheduled entry loads every pending bill whose contract
 * end date is before today and splits the bills into confirmed and unconfirmed sets. Confirmed
 * bills take effect directly. Unconfirmed bills take effect only when the rule engine scene
 * returns iseffect true for them. Each bill that takes effect goes through effectQuit, which
 * validates the bill, confirms or closes its workflow, saves the effect date and disables
 * positions. It then either saves the personnel change through the new template under a
 * distributed lock or publishes a change message to a queue.
 */
package kd.hr.htm.business.domain.service.impl.resignation;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.ruleengine.PolicyResult;
import kd.hr.hbp.common.model.ruleengine.RuleEngineResponseUtils;
import kd.hr.hbp.common.model.ruleengine.RuleResult;
import kd.hr.hbp.common.model.ruleengine.SceneResult;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hpfs.business.perchg.executor.util.PerChgUtils;
import kd.hr.htm.business.application.IDevParamConfigExternalService;
import kd.hr.htm.business.application.IQueryVidService;
import kd.hr.htm.business.domain.repository.CertifyLogRepository;
import kd.hr.htm.business.domain.repository.CertifyRepository;
import kd.hr.htm.business.domain.repository.CommonRepository;
import kd.hr.htm.business.domain.repository.QuitApplyHelper;
import kd.hr.htm.business.domain.service.handle.IQuitHandleValidateService;
import kd.hr.htm.business.domain.service.resignation.IEffectQuitService;
import kd.hr.htm.business.domain.service.worktable.ITodoTaskCalendarService;
import kd.hr.htm.business.servicehelper.HPFSTemplatePropertyHandler;
import kd.hr.htm.business.servicehelper.PerChgSuccessHelper;
import kd.hr.htm.common.enums.ActivityStatusEnum;
import kd.hr.htm.common.enums.IsConfirmedEnum;
import kd.hr.htm.common.enums.QuitApplyTypeEnum;
import kd.hr.htm.common.enums.QuitCertificationStatusEnum;
import kd.hr.htm.common.enums.QuitStatusEnum;
import kd.hr.htm.common.enums.ResultStatusEnum;
import kd.hr.htm.common.enums.YesNo;
import kd.hr.htm.common.utils.DynamicObjectUtil;
import kd.hr.htm.common.utils.ObjectUtils;
import kd.hr.htm.common.utils.QuitDateUtils;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgParam;
import kd.sdk.hr.hpfs.common.enums.PerChgStatusEnum;
import kd.sdk.hr.hpfs.utils.ChgRecordMsgUtils;
import kd.sdk.hr.hpfs.utils.PerChgNewBillUtils;

/**
 * @description 生效离职
 */
public class EffectQuitServiceImpl implements IEffectQuitService {

    private static final Log LOGGER = LogFactory.getLog(EffectQuitServiceImpl.class);

    /**
     * 场景号
     */
    private static final String SCENECODE_EFFECTQUIT = "SCENE202110090001";
    /**
     * Input key under which the rule engine receives the contract end date, and output key whose
     * value decides whether a bill takes effect.
     */
    private static final String LASTSERVICEDAY = "lastserviceday";
    private static final String ISEFFECT = "iseffect";
    /**
     * MQ
     */
    private static final String HTM_PERCHG_RESULT_QUEUE = "htm_perchg_result_queue";
    private static final String HPFS_PERCHG_QUEUE = "hpfs_perchg_queue";
    /**
     * Keys read from the disable-position response to build a detailed error log.
     */
    private static final String ERRMSG = "ErrMsg";
    private static final String DATA = "data";

    @Override
    public void excuteEffectQuit() {
        LOGGER.info(MessageFormat.format("excuteEffectQuit======{0}=====userId:{1}", new Date(), RequestContext.get().getCurrUserId()));
        // Accepts bills whose billstatus is B, C or D; a bill with any other status is never
        // picked up by the scheduled run.
        QFilter billFilter = new QFilter("billstatus", "=", "D")
                .or(new QFilter("billstatus", "=", "C")
                        .or(new QFilter("billstatus", "=", "B")));
        QFilter quitStatusFilter = new QFilter("quitstatus", "=", QuitStatusEnum.PENDING.getStatus());
        // The comparison is strictly less than today's date, so a bill whose contract ends today
        // waits for a later run.
        QFilter contractenddateFilter = new QFilter("contractenddate", "<",
                HRDateTimeUtils.dateFormatDate(new Date()));
        //已确认
        DynamicObject[] confirmedQuitDys = CommonRepository.queryDynamicObjects("htm_quitapplybasebill", "",
                new QFilter("isconfirmed", "=", IsConfirmedEnum.CONFIRMED.getStatus()),
                billFilter, quitStatusFilter, contractenddateFilter);
        DynamicObject[] unConfirmedQuitDys = CommonRepository.queryDynamicObjects("htm_quitapplybasebill", "",
                new QFilter("isconfirmed", "=", IsConfirmedEnum.NOTCONFIRMED.getStatus()),
                billFilter, quitStatusFilter, contractenddateFilter);
        LOGGER.info("EffectQuitServiceImpl===============excuteEffectQuit"
                        + "====confirmDy:{} ============unconfirmDy:{} ",
                JSONObject.toJSONString(DynamicObjectUtil.getIdByDynamicObject(confirmedQuitDys)),
                JSONObject.toJSONString(DynamicObjectUtil.getIdByDynamicObject(unConfirmedQuitDys)));
        // Confirmed bills are processed before unconfirmed ones; the returned failure map is
        // ignored here, since failures are only logged.
        IEffectQuitService.getInstance().manualEffectQuit(confirmedQuitDys);
        IEffectQuitService.getInstance().autoEffectQuit(unConfirmedQuitDys);
        // Saves both arrays after processing, so fields changed in memory on bills that were
        // skipped or that returned early are persisted as well.
        QuitApplyHelper.getInstance().update(confirmedQuitDys);
        QuitApplyHelper.getInstance().update(unConfirmedQuitDys);
    }

    @Override
    public void autoEffectQuit(DynamicObject[] unConfirmedQuitDys) {
        if (unConfirmedQuitDys == null || unConfirmedQuitDys.length == 0) {
            return;
        }
        // Splits the bills into chunks of at most 500 so each rule engine call stays bounded; for
        // example, 1203 bills become chunks of 500, 500 and 203.
        final List<List<DynamicObject>> dyList = Lists.partition(Arrays.asList(unConfirmedQuitDys), 500);
        for (List<DynamicObject> list : dyList) {
            handleEffect(list);
        }
    }

    /**
     * Builds one rule engine request per bill, sends the whole chunk in one batch call, and then
     * matches each response back to its bill by serial number.
     */
    private void handleEffect(List<DynamicObject> dyList) {
        List<Map<String, Object>> requestList = Lists.newArrayListWithExpectedSize(dyList.size());
        for (DynamicObject dy : dyList) {
            Map<String, Object> baseRequestMap = Maps.newHashMap();
            baseRequestMap.put("bizApp", "htm");
            baseRequestMap.put("sceneNumber", SCENECODE_EFFECTQUIT);
            baseRequestMap.put("buNumber", dy.getString("org.number"));
            // The serial number is the bill id, which lets the responses be matched through
            // billMap whatever order they come back in.
            baseRequestMap.put("serialNumber", dy.getString("id"));
            Map<String, Object> inputParams = new HashMap<>(16);
            inputParams.put(LASTSERVICEDAY, dy.getDate("contractenddate"));
            // The whole bill object is passed as an input as well, so rules can read any of its
            // fields.
            inputParams.put("quitapplybasebill", dy);
            baseRequestMap.put("inputParams", inputParams);
            requestList.add(baseRequestMap);
        }

        List<Map<String, Object>> responseMapList = (List<Map<String, Object>>) HRMServiceHelper
                .invokeHRMPService("brm", "IBRMRuleService", "batchCallRuleEngineDif",
                        new Object[]{requestList});
        LOGGER.info("responseMapList===={}", responseMapList);

        // Ids within a chunk must be distinct, because Collectors.toMap throws
        // IllegalStateException on a duplicate key.
        Map<String, DynamicObject> billMap = dyList.stream()
                .collect(Collectors.toMap(item -> item.getString("id"), item -> item));

        for (Map<String, Object> responseMap : responseMapList) {
            SceneResult sceneResult = RuleEngineResponseUtils.transferToSceneResult(responseMap);
            // A failed response only logs and skips the bill, which is left untouched in this run.
            if (!"200".equals(sceneResult.getResponseCode())) {
                LOGGER.error("ruleengine fail");
                continue;
            }
            DynamicObject dy = billMap.get(sceneResult.getSerialNumber());
            LOGGER.info("inputParams:{}-------response:{}", dy.getLong("id"),
                    JSONObject.toJSONString(sceneResult));
            List<PolicyResult> policyResults = sceneResult.getPolicyResults();
            if (ObjectUtils.isEmpty(policyResults)) {
                continue;
            }
            // Only the first policy result and its first rule result are consulted; any further
            // results are ignored.
            List<RuleResult> ruleResults = policyResults.get(0).getRuleResults();
            if (ObjectUtils.isEmpty(ruleResults)) {
                continue;
            }
            Map<String, Object> matchResults = ruleResults.get(0).getMatchResults();
            // The value must be the string "true", matched case-insensitively by parseBoolean; a
            // missing key, "false" or any other text skips the bill.
            if (matchResults == null || !Boolean.parseBoolean((String) matchResults.get(ISEFFECT))) {
                continue;
            }
            effectQuit(dy);
        }

    }

    /**
     * Returns only the bills whose effectQuit result was not SUCCESS, keyed by bill id; an empty
     * map means every processed bill succeeded or was skipped by the date check.
     */
    @Override
    public Map<Long, Tuple<ResultStatusEnum, String>> manualEffectQuit(DynamicObject[] confirmedQuitDys) {
        Map<Long, Tuple<ResultStatusEnum, String>> result = new HashMap<>();
        for (DynamicObject confirmedQuitDy : confirmedQuitDys) {
            Date contractEndDate = confirmedQuitDy.getDate("contractenddate");
            // Both dates are truncated to midnight so only calendar days are compared; bills for
            // which dayAfter returns false are skipped and get no entry in the result.
            if (!HRDateTimeUtils.dayAfter(QuitDateUtils.setDateZero(new Date()),
                    QuitDateUtils.setDateZero(contractEndDate))) {
                continue;
            }
            Tuple<ResultStatusEnum, String> effectResult = effectQuit(confirmedQuitDy);
            if (ResultStatusEnum.SUCCESS != effectResult.item1) {
                result.put(confirmedQuitDy.getLong("id"), effectResult);
            }
        }
        return result;
    }

    @Override
    public Tuple<ResultStatusEnum, String> effectQuit(DynamicObject quitApplyDy) {
        LOGGER.info("effectQuit start {}", quitApplyDy.getLong("id"));
        Tuple<Boolean, String> validateRes = validateBeforeEffect(quitApplyDy);
        // A failed validation returns ERROR with the validator's message and leaves the bill
        // unchanged.
        if (Boolean.FALSE.equals(validateRes.item1)) {
            LOGGER.info(validateRes.item2);
            return Tuple.create(ResultStatusEnum.ERROR, validateRes.item2);
        }
        // 开关参数项，配置生效离职动作是否完结已提交的申请单
        String businessValue = IDevParamConfigExternalService.getInstance().getValueByKey("htm_isfinishworkflow");
        boolean isFinishWorkFlow = Boolean.parseBoolean(businessValue);
        // The workflow is closed only when the switch is true, the apply type is not QUICK and the
        // bill is not yet confirmed. For example, switch "true" on an unconfirmed normal bill
        // calls finishWorkFlow; switch "false" sets the three fields in memory only, and
        // updateQuitApply persists them.
        if (!(isFinishWorkFlow && !QuitApplyTypeEnum.QUICK.getName().equals(quitApplyDy.getString(
                "applytype")) && !IsConfirmedEnum.CONFIRMED.getStatus().equals(quitApplyDy.getString(
                "isconfirmed")))) {
            quitApplyDy.set("isconfirmed", IsConfirmedEnum.CONFIRMED.getStatus());
            quitApplyDy.set("billstatus", "C");
            quitApplyDy.set("auditstatus", "H");
        } else {
            finishWorkFlow(quitApplyDy);
        }
        // Saves the bill with synresult PROCESS before any downstream call, so the bill is marked
        // as in progress even if a later step fails.
        updateQuitApply(quitApplyDy);
        // 生效离职，在职位信息中停用当前的“暗岗”职位
        try {
            disableDarkPosition(quitApplyDy);
        } catch (Exception exception) {
            LOGGER.error("disableDarkPosition error", exception);
        }
        ITodoTaskCalendarService.getInstance().recordEffectQuitEvent(quitApplyDy);


        if (HPFSTemplatePropertyHandler.isNewTemplate()) {
            // The lock key joins the bill id and bill number; for example, id 1001 and billno
            // "QA-01" give "1001_QA-01". Concurrent runs on the same bill are therefore
            // serialized.
            String dlockKey = String.join("_",
                    String.valueOf(quitApplyDy.getLong("id")),
                    quitApplyDy.getString("billno"));
            try (DLock dLock = DLock.create(dlockKey)) {
                // On lock timeout nothing is saved and ERROR is returned.
                if (dLock.tryLock(PerChgUtils.getDLockTimeout())) {
                    // Looks for an existing success record for this bill and action, so a bill
                    // that already took effect is not saved twice.
                    DynamicObject effectRecord = PerChgNewBillUtils.querySuccessBill(quitApplyDy.getLong("id"),
                            quitApplyDy.getLong("affaction.id"));
                    if (effectRecord == null) {
                        List<Long> failIds = HPFSTemplatePropertyHandler.saveHPFSEffectMessage(
                                new DynamicObject[] {quitApplyDy});
                        // A non-empty list means the save failed for this bill; the bill is marked
                        // unsynced with a failed change status, saved, and reported as WARNING.
                        if (!failIds.isEmpty()) {
                            quitApplyDy.set("synresult", YesNo.NO.getValue());
                            ChgRecordMsgUtils.setStatusAndMsgByEnum(quitApplyDy,
                                    PerChgStatusEnum.SYNC_STATUS_CHG_F, false, null);
                            QuitApplyHelper.getInstance().update(quitApplyDy);
                            return Tuple.create(ResultStatusEnum.WARNING, null);
                        } else {
                            PerChgSuccessHelper.handleSuccess(quitApplyDy);
                        }
                    } else {
                        // Returns SUCCESS early, skipping the end-of-method log, because the
                        // change was already recorded.
                        LOGGER.info("The bill has effect, {}", quitApplyDy.getLong("id"));
                        return Tuple.create(ResultStatusEnum.SUCCESS, null);
                    }
                } else {
                    LOGGER.info("effectQuit get DLock timeout {}", quitApplyDy.getLong("id"));
                    return Tuple.create(ResultStatusEnum.ERROR, null);
                }
            }
        } else {
            // Without the new template, the change is requested asynchronously through the queue;
            // the result comes back on the callback queue.
            perchgQuit(quitApplyDy);
        }

        LOGGER.info("effectQuit end {}", quitApplyDy.getLong("id"));
        return Tuple.create(ResultStatusEnum.SUCCESS, null);
    }

    /**
     * 完成工作流
     *
     * @param quitApplyDy 离职申请
     */
    @Override
    public void finishWorkFlow(DynamicObject quitApplyDy) {
        // The bill is confirmed and saved before the workflow is touched, so its state is stored
        // even if abandoning the instance fails.
        quitApplyDy.set("isconfirmed", IsConfirmedEnum.CONFIRMED.getStatus());
        quitApplyDy.set("billstatus", "C");
        quitApplyDy.set("auditstatus", "H");
        QuitApplyHelper.getInstance().update(quitApplyDy);
        String billId = quitApplyDy.get("id").toString();
        // 查询业务单所绑定的流程实例
        Long instanceId = WorkflowServiceHelper.getProcessInstanceIdByBusinessKey(billId);
        // A null or zero instance id means no workflow is bound to the bill, so there is nothing
        // to abandon.
        if (!Objects.isNull(instanceId) && !instanceId.equals(0L)) {
            try {
                WorkflowServiceHelper.abandon(instanceId);
            } catch (Exception exception) {
                quitApplyDy.set("isconfirmed", IsConfirmedEnum.CONFIRMED.getStatus());
                QuitApplyHelper.getInstance().update(quitApplyDy);
                LOGGER.error("finishWorkFlow occur error:", exception);
            }
        }
    }

    /**
     * 更新离职申请数据
     */
    private void updateQuitApply(DynamicObject quitApplyDy) {
        quitApplyDy.set("synresult", YesNo.PROCESS.getValue());
        // The effect date is the day after the contract end date; perchgQuit uses the same
        // derivation for the change start date.
        quitApplyDy.set("quiteffectdate",
                HRDateTimeUtils.addDay(quitApplyDy.getDate("contractenddate"), 1L));
        QuitApplyHelper.getInstance().update(quitApplyDy);
    }

    /**
     * 异动
     *
     * @param quitApply 离职申请
     */
    private void perchgQuit(DynamicObject quitApply) {
        Long quitApplyId = quitApply.getLong("id");
        PerChgParam perChgParam = new PerChgParam();
        perChgParam.setAppId("htm");
        perChgParam.setUserId(1L);
        List<PerChgBizInfo> bizInfoList = new ArrayList<>();
        PerChgBizInfo perChgBizInfo= new PerChgBizInfo();
        perChgBizInfo.setActionId(quitApply.getLong("affaction.id"));
        perChgBizInfo.setBillId(quitApplyId);
        perChgBizInfo.setBillNo(quitApply.getString("billno"));
        perChgBizInfo.setBillSource("htm_quitapplybasebill");
        perChgBizInfo.setOldPersonId(quitApply.getLong("person.id"));
        perChgBizInfo.setOldEmployeeId(quitApply.getLong("employee.id"));
        perChgBizInfo.setOldComempId(quitApply.getLong("cmpemp.id"));
        perChgBizInfo.setOldDepempId(quitApply.getLong("depemp.id"));
        // The change start date is contract end plus one day, matching quiteffectdate written by
        // updateQuitApply.
        perChgBizInfo.setBsed(HRDateTimeUtils.addDay(quitApply.getDate("contractenddate"), 1L));
        Map<String, List<Long>> dataRow = new HashMap<>(1);
        // The anonymous ArrayList subclass holds only this bill's id; it declares a
        // serialVersionUID because ArrayList is Serializable.
        dataRow.put("htm_quitapplybasebill", new ArrayList<Long>() {
            private static final long serialVersionUID = -4108565337644131894L;
            {
                add(quitApplyId);
            }
        });
        perChgBizInfo.setDataRow(dataRow);
        bizInfoList.add(perChgBizInfo);
        perChgParam.setBizInfoList(bizInfoList);
        perChgParam.setResultCallBackQueue(HTM_PERCHG_RESULT_QUEUE);
        Map<String, Object> params = new HashMap<>(2);
        params.put("operatetype", 1020);
        params.put("billdata", perChgParam);
        LOGGER.info(String.format("send to perchg:%s", JSONObject.toJSONString(params)));
        sendMQMessage(JSONObject.toJSONString(params));
    }

    /**
     * 发送MQ消息
     *
     * @param params 接口参数
     */
    private void sendMQMessage(String params) {
        // A new publisher is created for each message, and the finally block closes it even when
        // publish throws.
        MessagePublisher pub = MQFactory.get().createSimplePublisher("hr", HPFS_PERCHG_QUEUE);
        try {
            pub.publish(params);
        } finally {
            pub.close();
        }
    }

    /**
     * Loads the employee's position-organization relations with datastatus 1, keeps the ones with
     * businessstatus "1" that are the current version, and asks the position service to disable
     * those positions. Errors are only logged, and the method always returns TRUE.
     */
    private Boolean disableDarkPosition(DynamicObject quitApply) {
        Long employeeId = quitApply.getLong("employee.id");
        DynamicObject[] empposgrelArray = (DynamicObject[]) HRMServiceHelper.invokeHRMPService(
                "hrpi", "IHRPIPersonSyncService", "listFieldsFilterInfo",
                new Object[]{"position_id,businessstatus,iscurrentversion",
                        new QFilter("employee.id", "=", employeeId)
                                .and(new QFilter("datastatus", "=", "1")),
                        "hrpi_empposorgrel"});
        // The list is sized to the number of relations, which is the upper bound on positions
        // sent.
        List<Map<String, Object>> params = new ArrayList<>(empposgrelArray.length);
        Arrays.stream(empposgrelArray).forEach(empposgrel -> {
            if ("1".equals(empposgrel.get("businessstatus")) && (Boolean) empposgrel.get("iscurrentversion")) {
                Long positionId = (Long) empposgrel.get("position_id");
                Map<String, Object> positionMap = Maps.newHashMapWithExpectedSize(2);
                positionMap.put("position", positionId);
                params.add(positionMap);
            }
        });
        LOGGER.info(MessageFormat.format("disableDarkPosition---params:{0}", JSONObject.toJSONString(params)));
        Map<String, Object> resultMap = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hbpm",
                "IStandardPositionService", "disableDarkPosition", new Object[]{params});
        // A null response or any code other than "200" is treated as failure, but it is only
        // logged and never raised.
        if (resultMap == null || !"200".equals(resultMap.get("code"))) {
            // When the response carries both an ErrMsg and a first data entry, the log joins the
            // top-level message with that entry's ErrMsg.
            if (resultMap != null && resultMap.get(ERRMSG) != null && resultMap.get(DATA) != null
                    && ((ArrayList) resultMap.get(DATA)).get(0) != null) {
                LOGGER.error("disableDarkPosition error:" + resultMap.get(ERRMSG)
                        + ((Map) ((ArrayList) resultMap.get(DATA)).get(0)).get(ERRMSG));
            } else {
                LOGGER.error("disableDarkPosition error");
            }
        }
        return Boolean.TRUE;
    }

    private Tuple<Boolean, String> validateBeforeEffect(DynamicObject quitapplyDy) {
        //离职申请单生效离职的时，校验是否填写了必填项
        return IQuitHandleValidateService.getInstance().confirmQuitMustInputValidate(quitapplyDy);
    }

    @Override
    public void changeBoidToVid(DynamicObject quitApplyDy) {
        String billno = quitApplyDy.getString("billno");
        Long cmphis = quitApplyDy.getLong("cmphis.id");
        Long dephis = quitApplyDy.getLong("dephis.id");
        Long poshis = quitApplyDy.getLong("poshis.id");
        Long jobhis = quitApplyDy.getLong("jobhis.id");
        Date effectDate = quitApplyDy.getDate("contractenddate");
        LOGGER.info("###EffectQuitServiceImpl before changeBoidToVid, billno:{},cmphis:{},"
                        + "dephis:{},poshis:{},jobhis:{},lastworkdate:{}", billno, cmphis,
                dephis, poshis, jobhis, effectDate);

        // Each history reference is first reduced to its boid, so the lookup works from whichever
        // version the bill currently points at.
        Long cmpBoid = DynamicObjectUtil.getBoid(quitApplyDy.getDynamicObject("cmphis"));
        Long deptBoid = DynamicObjectUtil.getBoid(quitApplyDy.getDynamicObject("dephis"));
        Long aPositionBoid = DynamicObjectUtil.getBoid(quitApplyDy.getDynamicObject("poshis"));
        Long aJobBoid = DynamicObjectUtil.getBoid(quitApplyDy.getDynamicObject("jobhis"));

        IQueryVidService queryVidService = IQueryVidService.getInstance();
        Long aCmpHisId = queryVidService.queryOrgVid(cmpBoid, effectDate);
        Long aDeptHisId = queryVidService.queryOrgVid(deptBoid, effectDate);
        Long aJobHisId = queryVidService.queryJobVid(aJobBoid, effectDate);
        Long aPosHisId = queryVidService.queryPositionVid(aPositionBoid, effectDate);

        // A null or zero lookup result keeps the existing reference, so a missing version never
        // blanks a field.
        if (aCmpHisId != null && aCmpHisId != 0) {
            quitApplyDy.set("cmphis", aCmpHisId);
        }
        if (aDeptHisId != null && aDeptHisId != 0) {
            quitApplyDy.set("dephis", aDeptHisId);
        }
        if (aPosHisId != null && aPosHisId != 0) {
            quitApplyDy.set("poshis", aPosHisId);
        }
        if (aJobHisId != null && aJobHisId != 0) {
            quitApplyDy.set("jobhis", aJobHisId);
        }

        LOGGER.info("###EffectQuitServiceImpl after changeBoidToVid, cmphis:{},"
                        + "dephis:{},poshis:{},jobhis:{}", aCmpHisId, aDeptHisId,
                aPosHisId, aJobHisId);
    }

    @Override
    public void executeCertificationStatusUpdate() {
        // Only bills whose certificationstatus equals the empty string are selected, so bills
        // processed in an earlier run are not touched again.
        DynamicObject[] quitApplyBills = QuitApplyHelper.getInstance().query(
                "id, certissuestatus,certificationstatus",
                new QFilter("certificationstatus", "=", "").toArray());

        // 直接修改结果(不分支)的单据
        List<DynamicObject> quitApplyBillsToUpdate = new ArrayList<>();

        // id, 需要从证明记录验证是生效还是没生效的部分
        Map<Long, DynamicObject> map = new HashMap<>();

        // A certissuestatus that matches none of the branches leaves the bill out of the update,
        // so it is selected again in later runs.
        Arrays.stream(quitApplyBills).forEach(quitApplyBill -> {
            String certissuestatus = quitApplyBill.getString("certissuestatus");

            // 已完结
            if (ActivityStatusEnum.FINISHED.getStatus().equals(certissuestatus)) {
                quitApplyBill.set("certificationstatus", QuitCertificationStatusEnum.FINISHED.getStatus());
                quitApplyBillsToUpdate.add(quitApplyBill);

            // 待办中
            } else if (ActivityStatusEnum.PENDING.getStatus().equals(certissuestatus)) {
                quitApplyBill.set("certificationstatus", QuitCertificationStatusEnum.PENDING.getStatus());
                quitApplyBillsToUpdate.add(quitApplyBill);

            // 结束
            } else if (ActivityStatusEnum.TERMINATED.getStatus().equals(certissuestatus)) {
                // PENDING is a provisional value here; the bill may still be changed to FINISHED
                // by the certify log check below.
                quitApplyBill.set("certificationstatus", QuitCertificationStatusEnum.PENDING.getStatus());
                map.put(quitApplyBill.getLong("id"), quitApplyBill);

            // 未设置发放状态
            } else if (StringUtils.isEmpty(certissuestatus)) {
                quitApplyBill.set("certificationstatus", QuitCertificationStatusEnum.PENDING.getStatus());
                quitApplyBillsToUpdate.add(quitApplyBill);
            }
        });

        // 查询证明申请的id, 然后去证明变更记录里面查询是生效还是没生效
        DynamicObject[] certifys = CertifyRepository.getInstance().query(
                "id, quitapply.id",
                new QFilter("quitapply", "in", map.keySet()).toArray());
        // Maps each certify id to the quit application it belongs to, so a log's certifyhandle can
        // be traced back to a bill.
        Map<Long, Long> certifyMap = Arrays.stream(certifys).collect(Collectors.toMap(certify ->
                certify.getLong("id"), certify -> certify.getLong("quitapply.id")));

        // 根据证明id查询证明变更记录
        DynamicObject[] certifyLogs = CertifyLogRepository.getInstance().query(
                "id, certifyhandle",
                new QFilter("certifyhandle", "in", certifyMap.keySet()).toArray(), null);
        // Tracks log ids so that a log returned more than once is handled only once.
        Set<Long> certifyLogIds = new HashSet<>();
        for (DynamicObject certifyLog : certifyLogs) {
            if (certifyLogIds.contains(certifyLog.getLong("id"))) {
                continue;
            }

            certifyLogIds.add(certifyLog.getLong("id"));
            long certifyhandle = certifyLog.getLong("certifyhandle");
            long quitApplyId = certifyMap.get(certifyhandle);
            // The bill is removed from the map on its first matching log, so a bill with several
            // logs is added to the update list only once.
            if (quitApplyId > 0 && map.containsKey(quitApplyId)) {
                DynamicObject quitApply = map.remove(quitApplyId);
                quitApply.set("certificationstatus", QuitCertificationStatusEnum.FINISHED.getStatus());
                quitApplyBillsToUpdate.add(quitApply);
            }
        }

        // 剩余最终没有获取到的数据
        quitApplyBillsToUpdate.addAll(map.values());

        // Skips the save call when no bill changed.
        if (quitApplyBillsToUpdate.isEmpty()) {
            return;
        }

        QuitApplyHelper.getInstance().update(quitApplyBillsToUpdate.toArray(new DynamicObject[0]));
    }
}
