/* Stand-in for the platform's ChgRecordMsgUtils: keeps, per bill, the latest status and message of each step in one stored "hpfs_chgrecord" row (billid, status_<step>, msg_<step>). */
package kd.sdk.hr.hpfs.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;
import kd.sdk.hr.hpfs.common.enums.PerChgStatusEnum;

public class ChgRecordMsgUtils {

    static final String ENTITY = "hpfs_chgrecord";

    public static List<String> getStatus(DynamicObject bill) {
        DynamicObject row = record(bill.getLong("id"));
        return row == null ? new ArrayList<>() : statuses(row);
    }

    /** A new status of a step replaces that step's earlier one; the message is the info's errMsg. */
    public static synchronized void setStatusAndMsgByEnum(DynamicObject bill, PerChgStatusEnum statusEnum,
            boolean success, PerChgBizInfoNew info) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);
        long billId = bill.getLong("id");
        DynamicObject row = record(billId);
        if (row == null) {
            row = helper.generateEmptyDynamicObject();
            row.set("billid", billId);
        }
        row.set("status_" + statusEnum.getStep(), statusEnum.getCode());
        row.set("msg_" + statusEnum.getStep(), info == null ? null : info.getErrMsg());
        helper.saveOne(row);
    }

    public static boolean notExistSuccessStep(List<String> statuses, String successCode) {
        return !statuses.contains(successCode);
    }

    public static boolean isSmallestSuccess(DynamicObject bill) {
        return getStatus(bill).contains(PerChgStatusEnum.SYNC_PERSON_S.getCode());
    }

    static DynamicObject record(long billId) {
        return new HRBaseServiceHelper(ENTITY).queryOne("", new QFilter[]{new QFilter("billid", "=", billId)});
    }

    static List<String> statuses(DynamicObject row) {
        List<String> result = new ArrayList<>();
        for (PerChgStatusEnum status : PerChgStatusEnum.values()) {
            String code = row.getString("status_" + status.getStep());
            if (code != null && !result.contains(code)) {
                result.add(code);
            }
        }
        return result;
    }
}
