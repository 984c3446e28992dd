/*
 * Reads of the issue log of quit certificates (htm_certifylog): each row is one print ("0") or
 * send ("1") of the certificate in certifyhandle, with its creator and create time.
 */
package kd.hr.htm.business.domain.repository;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class CertifyLogRepository {

    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("htm_certifylog");

    private static final CertifyLogRepository INSTANCE = new CertifyLogRepository();

    public static CertifyLogRepository getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] query(String fields, QFilter[] qFilters, String orderBy) {
        return SERVICE_HELPER.query(fields, qFilters, orderBy);
    }

    /**
     * 证明的最后一次开具记录：personname 操作人、logcreatetime 操作时间、issuancetype 开具方式；无记录时为 null
     */
    public HashMap<String, String> getLastPrintDateAndPerson(Long certifyId) {
        DynamicObject[] logs = this.query("creator.name,createtime,issuancetype",
                new QFilter("certifyhandle", "=", certifyId).toArray(), "createtime desc");
        if (logs.length == 0) {
            return null;
        }
        DynamicObject lastLog = logs[0];
        HashMap<String, String> result = new HashMap<>(4);
        result.put("personname", lastLog.getString("creator.name"));
        result.put("logcreatetime", HRDateTimeUtils.format(lastLog.getDate("createtime"), "yyyy-MM-dd HH:mm:ss"));
        result.put("issuancetype", lastLog.getString("issuancetype"));
        return result;
    }
}
