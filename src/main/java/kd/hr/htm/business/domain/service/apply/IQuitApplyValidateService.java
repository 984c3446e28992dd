/*
 * Service contract for quit bill state checks.
 */
package kd.hr.htm.business.domain.service.apply;

import kd.hr.htm.business.domain.service.ServiceFactory;

public interface IQuitApplyValidateService {

    static IQuitApplyValidateService getInstance() {
        return ServiceFactory.getService(IQuitApplyValidateService.class);
    }

    // 单据状态为已提交、审批中或审批通过（待生效）
    boolean isProcessing(String billStatus);
}
