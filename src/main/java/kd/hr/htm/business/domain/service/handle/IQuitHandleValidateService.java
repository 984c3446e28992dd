/*
 * Service contract for the checks before a quit bill is confirmed.
 */
package kd.hr.htm.business.domain.service.handle;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.htm.business.domain.service.ServiceFactory;

public interface IQuitHandleValidateService {

    static IQuitHandleValidateService getInstance() {
        return ServiceFactory.getService(IQuitHandleValidateService.class);
    }

    /**
     * 确认离职校验：item1 是否通过，item2 错误信息（通过时为""）
     */
    @Deprecated
    Tuple<Boolean, String> confirmQuitValidate(Long quitApplyId);

    @Deprecated
    Tuple<Boolean, String> confirmQuitValidate(DynamicObject quitApply);

    // 必录项校验
    Tuple<Boolean, String> confirmQuitMustInputValidate(DynamicObject quitApplyDy);
}
