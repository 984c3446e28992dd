/* Stand-in for the platform's ChgRecordEntryDto: one recorded change of an entity row (its history copy and the mode). */
package kd.sdk.hr.hpfs.business.perchg.executor.model;

import kd.bos.dataentity.entity.DynamicObject;

public class ChgRecordEntryDto {

    private final String entityNumber;
    private final DynamicObject dataDy;
    private final String chgMode;

    public ChgRecordEntryDto(String entityNumber, DynamicObject dataDy, String chgMode) {
        this.entityNumber = entityNumber;
        this.dataDy = dataDy;
        this.chgMode = chgMode;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /** The history copy that gets saved. */
    public DynamicObject getDataDy() {
        return dataDy;
    }

    public String getChgMode() {
        return chgMode;
    }
}
