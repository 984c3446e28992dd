/*
 * Passes a quit application on to downstream HR services (hlcm, ham, hdm) once the quit takes
 * effect. callRpcService builds one shared parameter map from the bill and a separate
 * contract-termination map, then picks a path from the quit action's isnewchgaction flag. The new
 * path runs two tracked steps. Each step skips itself once it is recorded as successful and writes
 * a success or failure status back onto the bill. The legacy path calls every service in turn
 * without looking at the results. Both paths end by handing the bill id and the shared map to a
 * plugin extension.
 */
package kd.hr.htm.business.domain.service.impl.quit;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.htm.business.domain.service.quit.IQuitEffectCallBizRpcService;
import kd.hr.htm.business.servicehelper.EnhanceHRMServiceHelper;
import kd.hr.htm.business.servicehelper.HPFSTemplatePropertyHandler;
import kd.sdk.hr.hpfs.common.enums.PerChgStatusEnum;
import kd.sdk.hr.hpfs.utils.ChgRecordMsgUtils;
import kd.sdk.hr.htm.business.quit.IQuitEffectBizService;

/**
 * 离职生效调用下层业务的服务实现
 */
public class QuitEffectCallBizServiceImpl implements IQuitEffectCallBizRpcService {

    /**
     * Used to log the request maps and the exception caught in the contract step.
     */
    private static final Log LOGGER = LogFactory.getLog(QuitEffectCallBizServiceImpl.class);

    /**
     * The same params map is passed to every downstream call and to the plugin, so anything one of
     * them adds to it is seen by the calls that follow.
     */
    @Override
    public void callRpcService(DynamicObject quitapplyDy) {
        Map<String, Object> params = new HashMap<>(16);
        // Ids are read through reference paths such as person.id. depemp_id is the only key read
        // as a flat property name.
        params.put("person_id", quitapplyDy.getLong("person.id"));
        params.put("employee_id",  quitapplyDy.getLong("employee.id"));
        params.put("depemp_id",  quitapplyDy.getLong("depemp_id"));
        params.put("cmpemp_id",  quitapplyDy.getLong("cmpemp.id"));
        params.put("alaborrelstatus_id",  quitapplyDy.getLong("alaborrelstatus.id"));
        params.put("contractenddate",quitapplyDy.getDate("contractenddate"));
        // effecttime is always one day after the contract end date: a contract ending on day D
        // takes effect on D+1.
        params.put("effecttime", HRDateTimeUtils.addDay(quitapplyDy.getDate("contractenddate"), 1L));
        LOGGER.info(MessageFormat.format("call rpc request param:{0}", params.toString()));

        //终止合同传参
        Map<String, Object> paramsMap = Maps.newHashMapWithExpectedSize(3);
        // Terminates contracts for a single person only, as a one-element list.
        paramsMap.put("personIds", ImmutableList.of(quitapplyDy.getLong("person.id")));
        paramsMap.put("protocolTypes", ImmutableList.of("1","2"));
        paramsMap.put("terminateCauseId", 1020L);
        LOGGER.info(MessageFormat.format("call rpc request paramsMap:{0}", paramsMap.toString()));

        // Decides between step-tracked calls with status write-back and the legacy calls whose
        // results are ignored.
        boolean newChgAction = quitapplyDy.getBoolean("affaction.isnewchgaction");
        if (newChgAction) {
            //call hlcm
            this.callContractNew(quitapplyDy, params, paramsMap);
            // call other hr bill
            this.callBusinessBillNew(quitapplyDy, params);
        } else {
            //call hlcm
            EnhanceHRMServiceHelper.callBizInterface("hlcm", "IHLCMService", "quitInvalidContract", params);
            //call ham
            EnhanceHRMServiceHelper.callBizInterface("ham", "IHAMQuitService", "quitEffectHam", params);
            // In the legacy path the ham and hdm calls run before abandonSignProcess, which comes
            // last. The new path calls the contract services first.
            EnhanceHRMServiceHelper.callBizInterface("hdm", "IPartBillService", "quitNotice", params);
            //call hdm
            EnhanceHRMServiceHelper.callBizInterface("hdm", "ITransferService", "dealPersonQuit", params);
            EnhanceHRMServiceHelper.callBizInterface("hdm", "IRegBillService", "executePersonQuitEffect", params);
            //HLCM
            EnhanceHRMServiceHelper.callBizInterface("hlcm", "IHLCMService", "abandonSignProcess",paramsMap);
        }
        // Runs after either path has finished.
        HRPluginProxy<IQuitEffectBizService> hrPluginProxy = HRPlugInProxyFactory.create(null, IQuitEffectBizService.class, "kd.sdk.hr.htm.business.quit.IQuitEffectBizService", null);

        hrPluginProxy.callReplace(hrPlugin -> {
            // The plugin gets the bill's own id and the params map already passed to the
            // downstream services.
            hrPlugin.callbizInterface(quitapplyDy.getLong("id"), params);
            return null;
        });
    }

    /**
     * Runs only while no successful record exists for step "180", so calling it again after a
     * success does nothing. Any failure leaves the step open to be run again.
     */
    private void callContractNew(DynamicObject quitapplyDy, Map<String, Object> params, Map<String, Object> paramsMap) {
        // 获取已执行步骤的状态
        List<String> existStatus = ChgRecordMsgUtils.getStatus(quitapplyDy);
        // The status list is read from the bill each time, so results written by earlier runs
        // decide whether this step runs.
        if (ChgRecordMsgUtils.notExistSuccessStep(existStatus, PerChgStatusEnum.SYNC_SIGN_S.getCode())) { // 未执行过该步骤 || 执行失败
            try {
                // 测试用模拟失败
                boolean isFail = HPFSTemplatePropertyHandler.queryConfigByBusinessKeyTest("test_fail_htm_hpfs_sync_sign");
                // When the test flag is on, the thrown exception goes through the catch below, so
                // it is recorded exactly like a real failure.
                if (isFail) {
                    throw new KDBizException("test_fail_htm_hpfs_sync_sign");
                }

                //call hlcm
                Map<String, Object> hlcmResult =
                        EnhanceHRMServiceHelper.callBizInterface("hlcm", "IHLCMService", "quitInvalidContract", params);
                // The result of abandonSignProcess is not checked, so only the quitInvalidContract
                // result decides the recorded status.
                HRMServiceHelper.invokeHRService("hlcm", "IHLCMService", "abandonSignProcess",new Object[]{paramsMap});

                // If the result map has no "success" key, unboxing null throws. The catch below
                // then records SYNC_SIGN_F.
                if (!(Boolean) hlcmResult.get("success")) {    // Return false
                    ChgRecordMsgUtils.setStatusAndMsgByEnum(quitapplyDy, PerChgStatusEnum.SYNC_SIGN_F, false, null);
                } else {    // 正常
                    ChgRecordMsgUtils.setStatusAndMsgByEnum(quitapplyDy, PerChgStatusEnum.SYNC_SIGN_S, true, null);
                }
            } catch (Exception e) { // Exception
                // The exception is logged and not rethrown, so callRpcService goes on to the
                // business-bill step and the plugin.
                LOGGER.error("callContractNew error:", e);
                ChgRecordMsgUtils.setStatusAndMsgByEnum(quitapplyDy, PerChgStatusEnum.SYNC_SIGN_F, false, null);
            }
        }
    }

    /**
     * Runs only while step "160" has no successful record. Unlike the contract step there is no
     * try/catch, so an exception from any call here leaves callRpcService, skips the plugin call
     * and records no status.
     */
    private void callBusinessBillNew(DynamicObject quitapplyDy, Map<String, Object> params) {
        List<String> existStatus = ChgRecordMsgUtils.getStatus(quitapplyDy);
        // Reads the status list again, so the result just written by the contract step is
        // included.
        if (ChgRecordMsgUtils.notExistSuccessStep(existStatus, PerChgStatusEnum.SYNC_MAN_BILL_S.getCode())) { // 未执行过该步骤 || 执行失败
            // 测试用模拟失败
            boolean isFail = HPFSTemplatePropertyHandler.queryConfigByBusinessKeyTest("test_fail_htm_hpfs_sync_man_bill");
            // The test flag records failure and returns before any downstream call is made.
            if (isFail) {
                ChgRecordMsgUtils.setStatusAndMsgByEnum(quitapplyDy, PerChgStatusEnum.SYNC_MAN_BILL_F, false, null);
                return;
            }
            //call ham
            Map<String, Object> hamResult =
                    EnhanceHRMServiceHelper.callBizInterface("ham", "IHAMQuitService", "quitEffectHam", params);
            // All four calls are made even if an earlier one reported failure, because the results
            // are only checked afterwards.
            Map<String, Object> hdmPartResult =
                    EnhanceHRMServiceHelper.callBizInterface("hdm", "IPartBillService", "quitNotice", params);
            //call hdm
            Map<String, Object> hdmTransfResult =
                    EnhanceHRMServiceHelper.callBizInterface("hdm", "ITransferService", "dealPersonQuit", params);
            Map<String, Object> hdmRegResult =
                    EnhanceHRMServiceHelper.callBizInterface("hdm", "IRegBillService", "executePersonQuitEffect", params);

            // A single false result marks the whole step failed. Because the step is tracked as
            // one unit, a rerun calls all four services again.
            if (!(Boolean) hamResult.get("success") || !(Boolean) hdmPartResult.get("success")
                    || !(Boolean) hdmTransfResult.get("success") || !(Boolean) hdmRegResult.get("success")) {    // Return false
                ChgRecordMsgUtils.setStatusAndMsgByEnum(quitapplyDy, PerChgStatusEnum.SYNC_MAN_BILL_F, false, null);
            } else {    // 正常
                // Success is recorded only when all four services report success.
                ChgRecordMsgUtils.setStatusAndMsgByEnum(quitapplyDy, PerChgStatusEnum.SYNC_MAN_BILL_S, true, null);
            }
        }

    }
}
