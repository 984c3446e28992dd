/*
 * Stand-in for the platform's PersonParamsBuilder: checks each info's key data, prepares its person
 * parameters and records the current rows of the employee that the change framework modifies.
 */
package kd.sdk.hr.hpfs.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;
import kd.sdk.hr.hpfs.business.mservice.helper.ChgRecordHelper;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgModeEnum;

public class PersonParamsBuilder {

    private static final String[] RECORDED_ENTITIES = {"hrpi_emporgrelall", "hrpi_empposorgrel", "hrpi_empentrel", "hrpi_ermanfile"};

    /**
     * Fails an info with no bill id, action or effective date; gives the others {"data": []} and
     * records the current rows of RECORDED_ENTITIES of their bill's employee as modified.
     */
    public void validParamsAndBuildParams(List<PerChgBizInfoNew> infos) {
        for (PerChgBizInfoNew info : infos) {
            String missing = isEmpty(info.getBillId()) ? "billId"
                    : isEmpty(info.getChgActionId()) ? "chgActionId"
                    : info.getEffectivedate() == null ? "effectivedate" : null;
            info.setSuccess(missing == null);
            if (missing == null) {
                info.getPersonParams().put("data", new ArrayList<>());
                recordCurrentRows(info);
            } else {
                info.setErrMsg(missing + " is empty");
            }
        }
    }

    private static void recordCurrentRows(PerChgBizInfoNew info) {
        DynamicObject bill = new HRBaseServiceHelper(info.getBillSource()).loadDynamicObject(info.getBillId());
        if (bill == null) {
            return;
        }
        QFilter[] current = new QFilter("employee", "=", bill.getLong("employee.id"))
                .and(new QFilter("datastatus", "=", "1")).and(new QFilter("businessstatus", "=", "1"))
                .and(new QFilter("iscurrentversion", "=", "1")).toArray();
        for (String entity : RECORDED_ENTITIES) {
            for (DynamicObject row : new HRBaseServiceHelper(entity).query("", current)) {
                ChgRecordHelper.updIdsRecord(entity, row, ChgRecordHelper.getHisDyById(info, row, entity), info,
                        ChgModeEnum.MODIFY.getChgMode());
            }
        }
    }

    private static boolean isEmpty(Long id) {
        return id == null || id == 0L;
    }
}
