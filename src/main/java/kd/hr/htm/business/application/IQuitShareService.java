/*
 * Service contract shared with other pages: activity form buttons and issuing the quit
 * certificate.
 */
package kd.hr.htm.business.application;

import java.util.List;
import java.util.Map;

import kd.hr.htm.business.domain.service.ServiceFactory;

public interface IQuitShareService {

    static IQuitShareService getInstance() {
        return ServiceFactory.getService(IQuitShareService.class);
    }

    // 流程活动表单的按钮（activityId, activityNumber）
    Map<String, Object> getButtonViewByActivityId(Map<String, Object> params);

    // 开具离职证明前校验
    Map<String, Object> preValidateCertify(List<Long> billIds);

    // 开具离职证明的表单参数
    Map<String, Object> getShowParameterForCertify(String entityNumber, String opKey, Long billId,
        Map<String, Object> params);
}
