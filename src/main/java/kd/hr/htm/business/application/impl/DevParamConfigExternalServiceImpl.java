/*
 * Reads a development parameter: the businessvalue of the config row with the given business key.
 */
package kd.hr.htm.business.application.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.htm.business.application.IDevParamConfigExternalService;
import kd.sdk.hr.hpfs.business.config.repository.DevParamConfigRepository;

public class DevParamConfigExternalServiceImpl implements IDevParamConfigExternalService {

    @Override
    public String getValueByKey(String key) {
        DynamicObject config = DevParamConfigRepository.queryConfigByBusinessKey(key);
        // 无配置时返回 null
        return config == null ? null : config.getString("businessvalue");
    }
}
