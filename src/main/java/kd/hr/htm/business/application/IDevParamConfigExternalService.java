/*
 * Service contract for reading a development parameter by its business key.
 */
package kd.hr.htm.business.application;

import kd.hr.htm.business.domain.service.ServiceFactory;

public interface IDevParamConfigExternalService {

    static IDevParamConfigExternalService getInstance() {
        return ServiceFactory.getService(IDevParamConfigExternalService.class);
    }

    // 参数值，无配置时为 null
    String getValueByKey(String key);
}
