/* Stand-in for the platform's ChgRecordHelper: makes history copies of current rows and records them on the change info. */
package kd.sdk.hr.hpfs.business.mservice.helper;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;
import kd.sdk.hr.hpfs.business.perchg.executor.model.ChgRecordEntryDto;

public class ChgRecordHelper {

    /** A new, unsaved row of the entity with the current row's values, id 0, its boid, not the current version. */
    public static DynamicObject getHisDyById(PerChgBizInfoNew info, DynamicObject current, String entity) {
        DynamicObject his = new DynamicObject(entity);
        current.copy().getValues().forEach(his::set);
        long boid = current.getLong("boid");
        his.set("boid", boid != 0L ? boid : current.getLong("id"));
        his.set("id", 0L);
        his.set("iscurrentversion", false);
        return his;
    }

    public static void updIdsRecord(String entity, DynamicObject current, DynamicObject his,
            PerChgBizInfoNew info, String mode) {
        info.getEntityRecord().computeIfAbsent(entity, k -> new ArrayList<>())
                .add(new ChgRecordEntryDto(entity, his, mode));
    }
}
