/*
 * Tells the headcount (staff) service about quit bills: an activity created, the employment ended
 * (bill rejected or terminated), the quit taking effect, bills submitted or modified. Each call
 * sends the bill's staff parameters (bill, employee, admin org, position, contract end date) to
 * haos IHAOSStaffUseService, which answers a map with "success" and, for the staff use query, the
 * StaffQueryOutParam list under "data" whose ids are the bill ids. The new effect message is a
 * tracked step: it runs while step 150 has no success and records SYNC_STAFF_S / SYNC_STAFF_F.
 */
package kd.hr.htm.business.domain.service.impl.quit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.kdtx.common.exception.TCCTryException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParam;
import kd.hr.htm.business.domain.repository.QuitApplyHelper;
import kd.hr.htm.business.domain.service.quit.IQuitStaffService;
import kd.sdk.hr.hpfs.common.enums.PerChgStatusEnum;
import kd.sdk.hr.hpfs.utils.ChgRecordMsgUtils;

/**
 * Stateless apart from static constants, so one instance can serve every caller. Each public
 * method builds per-bill parameter maps and funnels them through invokeStaffService to the same
 * remote staff service, picking the remote method by name.
 */
public class QuitStaffServiceImpl implements IQuitStaffService {

    private static final Log LOGGER = LogFactory.getLog(QuitStaffServiceImpl.class);

    /**
     * 编制服务
     */
    private static final String STAFF_APP = "haos";
    /**
     * Remote service name, resolved together with STAFF_APP by invokeStaffService for every call.
     */
    private static final String STAFF_SERVICE = "IHAOSStaffUseService";

    /**
     * 编制行政组织属性：任职部门优先，其次所属行政组织
     */
    private static final String DEPT_KEY = "dephis";
    /**
     * Fallback admin org property, used only when the bill's entity has no DEPT_KEY property.
     */
    private static final String AFFILIATE_ADMINORG_KEY = "aaffiliateadminorg";

    @Override
    public void sendQuitActivityMsg(Long quitbillId, String activityType) {
        // Loads the bill by id, then puts activitytype on top of the six common keys, so the
        // service receives seven entries.
        DynamicObject quitBill = QuitApplyHelper.getInstance().queryOne("", quitbillId);
        Map<String, Object> params = buildStaffParams(quitBill);
        params.put("activitytype", activityType);
        callStaffService("quitActivity", params);
    }

    @Override
    public void sendQuitTermMsg(DynamicObject quitBill) {
        // A failed answer is only logged by callStaffService; the method returns normally, unlike
        // the batch sends.
        callStaffService("quitTerminate", buildStaffParams(quitBill));
    }

    @Override
    public void sendQuitEffectMsg(DynamicObject quitBill) {
        // Same remote method as sendQuitEffectMsgNew, but without the change-record check and
        // status write.
        callStaffService("quitEffect", buildStaffParams(quitBill));
    }

    @Override
    public void sendQuitSubmitMsg(DynamicObject[] quitDyns) throws TCCTryException {
        // Sends all bills in one remote call; a failed answer becomes a TCCTryException so the
        // surrounding TCC try phase fails.
        sendBillsMsg("quitSubmit", quitDyns);
    }

    @Override
    public void sendQuitBillModifyMsg(DynamicObject[] quitDyns) throws TCCTryException {
        sendBillsMsg("quitModify", quitDyns);
    }

    @Override
    public Map<Long, StaffQueryOutParam> queryStaffUseInfos(DynamicObject[] quitDyns, String itemKey) {
        Map<String, Object> params = new HashMap<>(4);
        params.put("itemkey", itemKey);
        params.put("bills", buildStaffParamList(quitDyns));
        Map<String, Object> result = invokeStaffService("queryStaffUse", params);
        Map<Long, StaffQueryOutParam> staffUseInfos = new HashMap<>(quitDyns.length);
        Object data = result == null ? null : result.get("data");
        if (data != null) {
            // 按单据id索引
            for (StaffQueryOutParam outParam : (List<StaffQueryOutParam>) data) {
                staffUseInfos.put(outParam.getId(), outParam);
            }
        }
        return staffUseInfos;
    }

    @Override
    public String getStaffAdminorgKey(DataEntityPropertyCollection properties) {
        // For an entity that has "dephis", the adminorg parameter is read from "dephis.id";
        // otherwise from "aaffiliateadminorg.id".
        return properties.containsKey(DEPT_KEY) ? DEPT_KEY : AFFILIATE_ADMINORG_KEY;
    }

    @Override
    public void sendQuitEffectMsgNew(DynamicObject quitBill) {
        // 根据变动记录判断是否已成功执行
        List<String> existStatus = ChgRecordMsgUtils.getStatus(quitBill);
        // Returns early when a success step is already recorded, so repeated runs do not resend to
        // the staff service.
        if (!ChgRecordMsgUtils.notExistSuccessStep(existStatus, PerChgStatusEnum.SYNC_STAFF_S.getCode())) {
            return;
        }
        boolean success;
        // Any exception is caught and treated as a failure, so a failed call still gets
        // SYNC_STAFF_F written instead of propagating.
        try {
            success = callStaffService("quitEffect", buildStaffParams(quitBill));
        } catch (Exception exception) {
            LOGGER.error("QuitStaffServiceImpl.sendQuitEffectMsgNew error", exception);
            success = false;
        }
        // Writes the outcome onto the bill's change record with no extra message text.
        ChgRecordMsgUtils.setStatusAndMsgByEnum(quitBill,
                success ? PerChgStatusEnum.SYNC_STAFF_S : PerChgStatusEnum.SYNC_STAFF_F, success, null);
    }

    /**
     * The remote method name is also filled into the {0} placeholder of the error text.
     */
    private void sendBillsMsg(String method, DynamicObject[] quitDyns) throws TCCTryException {
        if (!callStaffService(method, buildStaffParamList(quitDyns))) {
            throw new TCCTryException(ResManager.loadKDString("编制服务处理失败：{0}", "QuitStaffServiceImpl_0",
                    "hr-htm-business", method));
        }
    }

    private List<Map<String, Object>> buildStaffParamList(DynamicObject[] quitDyns) {
        // One map per bill in array order; an empty array gives an empty list, and the remote call
        // is still made.
        List<Map<String, Object>> paramList = new ArrayList<>(quitDyns.length);
        for (DynamicObject quitDy : quitDyns) {
            paramList.add(buildStaffParams(quitDy));
        }
        return paramList;
    }

    private Map<String, Object> buildStaffParams(DynamicObject quitBill) {
        // The admin org property is chosen from the entity's own properties, so each bill's admin
        // org is read from the key its entity has.
        String adminorgKey = getStaffAdminorgKey(quitBill.getDataEntityType().getProperties());
        Map<String, Object> params = new HashMap<>(8);
        params.put("billid", quitBill.getLong("id"));
        params.put("billno", quitBill.getString("billno"));
        params.put("employee", quitBill.getLong("employee.id"));
        params.put("adminorg", quitBill.getLong(adminorgKey + ".id"));
        params.put("position", quitBill.getLong("poshis.id"));
        params.put("contractenddate", quitBill.getDate("contractenddate"));
        return params;
    }

    /**
     * True only when the staff service answers success true; a failure is logged.
     */
    private boolean callStaffService(String method, Object params) {
        Map<String, Object> result = invokeStaffService(method, params);
        // Only a Boolean true under "success" counts; a missing key, a null answer or a string
        // "true" all mean failure.
        boolean success = result != null && Boolean.TRUE.equals(result.get("success"));
        if (!success) {
            LOGGER.error("QuitStaffServiceImpl.{} fail, result:{}", method, result);
        }
        return success;
    }

    private Map<String, Object> invokeStaffService(String method, Object params) {
        // The parameters are wrapped as the single argument of the remote method; the answer is
        // cast to a map without checking.
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService(STAFF_APP, STAFF_SERVICE, method,
                new Object[]{params});
    }
}
