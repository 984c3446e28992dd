/*
 * Writes of quit bills seen as the quit handle entity (htm_quithandle).
 */
package kd.hr.htm.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Writes through one HRBaseServiceHelper bound to htm_quithandle, handed out as a single shared
 * instance.
 */
public class QuitHandleRepository {

    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("htm_quithandle");

    private static final QuitHandleRepository INSTANCE = new QuitHandleRepository();

    public static QuitHandleRepository getInstance() {
        return INSTANCE;
    }

    /**
     * Stores all the given bills in one save call of the helper.
     */
    public void batchSave(DynamicObject[] dys) {
        SERVICE_HELPER.save(dys);
    }
}
