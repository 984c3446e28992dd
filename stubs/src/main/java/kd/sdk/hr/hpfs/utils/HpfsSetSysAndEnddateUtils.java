/* Stand-in for the platform's HpfsSetSysAndEnddateUtils: closes recorded history rows at the change's effective date. */
package kd.sdk.hr.hpfs.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;
import kd.sdk.hr.hpfs.business.perchg.executor.model.ChgRecordEntryDto;

public class HpfsSetSysAndEnddateUtils {

    /** Sets sysenddate from the info's effective date on every recorded row that has the field unset. */
    public static void setSysDateAndEnddate(List<PerChgBizInfoNew> infos) {
        for (PerChgBizInfoNew info : infos) {
            for (List<ChgRecordEntryDto> records : info.getEntityRecord().values()) {
                for (ChgRecordEntryDto record : records) {
                    DynamicObject dy = record.getDataDy();
                    if (dy.containsProperty("sysenddate") && dy.get("sysenddate") == null) {
                        dy.set("sysenddate", info.getEffectivedate());
                    }
                }
            }
        }
    }
}
