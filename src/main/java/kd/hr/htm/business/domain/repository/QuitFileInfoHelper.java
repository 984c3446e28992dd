/*
 * Reads and writes of the quit file info (htm_quitfileinfo), one per quit employee.
 */
package kd.hr.htm.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Keeps one HRBaseServiceHelper for htm_quitfileinfo behind a single shared instance; every method
 * passes straight through to it.
 */
public class QuitFileInfoHelper {

    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("htm_quitfileinfo");

    private static final QuitFileInfoHelper INSTANCE = new QuitFileInfoHelper();

    public static QuitFileInfoHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Saves one quit file object; the array overload below saves several in one helper call.
     */
    public void save(DynamicObject dy) {
        SERVICE_HELPER.saveOne(dy);
    }

    public void save(DynamicObject[] dys) {
        SERVICE_HELPER.save(dys);
    }

    /**
     * BlackListServiceImpl reads id, employee and quitapply through this with an id "in" filter.
     */
    public DynamicObject[] query(String fields, QFilter[] qFilters) {
        return SERVICE_HELPER.query(fields, qFilters);
    }

    public DynamicObject queryOne(String fields, Object pk) {
        return SERVICE_HELPER.queryOne(fields, pk);
    }

    /**
     * Gives a new, unsaved htm_quitfileinfo object for the caller to fill and then pass to save.
     */
    public DynamicObject generateEmptyDynamicObject() {
        return SERVICE_HELPER.generateEmptyDynamicObject();
    }
}
