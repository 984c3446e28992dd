/*
 * Reads of any entity by primary key, number, key list or filters.
 */
package kd.hr.htm.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Stateless helpers that build a new HRBaseServiceHelper for the named entity on every call, so
 * any entity can be read without keeping a helper for each one.
 */
public class CommonRepository {

    public static DynamicObject queryDynamicObjectByPk(String entityName, String fields, Object pk) {
        return new HRBaseServiceHelper(entityName).queryOne(fields, pk);
    }

    /**
     * Matches the number field exactly and asks the helper for a single row.
     */
    public static DynamicObject queryDynamicObjectByNumber(String entityName, String fields, String number) {
        return new HRBaseServiceHelper(entityName).queryOne(fields, new QFilter("number", "=", number).toArray());
    }

    /**
     * All keys go into one id "in" filter, so this is one query; PersonInfoServiceImpl passes its
     * ermanfile ids here through toArray().
     */
    public static DynamicObject[] queryDynamicObjectByPks(String entityName, String fields, Object... pks) {
        return new HRBaseServiceHelper(entityName).query(fields, new QFilter("id", "in", pks).toArray());
    }

    /**
     * QueryVidServiceImpl passes its boid, bsed and bsled filters here together to find the
     * version valid on a date.
     */
    public static DynamicObject[] queryDynamicObjects(String entityName, String fields, QFilter... filters) {
        return new HRBaseServiceHelper(entityName).query(fields, filters);
    }
}
