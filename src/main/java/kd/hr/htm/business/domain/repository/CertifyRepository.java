/*
 * Reads of the quit certificate (htm_certifymange).
 */
package kd.hr.htm.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Holds one HRBaseServiceHelper bound to htm_certifymange behind a single shared instance, and
 * both reads pass straight through to it.
 */
public class CertifyRepository {

    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("htm_certifymange");

    private static final CertifyRepository INSTANCE = new CertifyRepository();

    public static CertifyRepository getInstance() {
        return INSTANCE;
    }

    /**
     * Loads only the listed fields of the certificate with this primary key, in one helper call.
     */
    public DynamicObject queryOne(String fields, Object id) {
        return SERVICE_HELPER.queryOne(fields, id);
    }

    public DynamicObject[] query(String fields, QFilter[] qFilters) {
        return SERVICE_HELPER.query(fields, qFilters);
    }
}
