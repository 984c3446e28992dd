/* Stand-in for the platform's DevParamConfigRepository: reads developer config rows ("hpfs_devparamconfig": businesskey, businessvalue) from the store. */
package kd.sdk.hr.hpfs.business.config.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class DevParamConfigRepository {

    /** The stored row with that businesskey, or null. */
    public static DynamicObject queryConfigByBusinessKey(String key) {
        return new HRBaseServiceHelper("hpfs_devparamconfig").queryOne("businesskey,businessvalue",
                new QFilter[]{new QFilter("businesskey", "=", key)});
    }
}
