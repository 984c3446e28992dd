/*
 * Service contract for telling the downstream HR apps that a quit took effect.
 */
package kd.hr.htm.business.domain.service.quit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.htm.business.domain.service.ServiceFactory;

public interface IQuitEffectCallBizRpcService {

    static IQuitEffectCallBizRpcService getInstance() {
        return ServiceFactory.getService(IQuitEffectCallBizRpcService.class);
    }

    void callRpcService(DynamicObject quitapplyDy);
}
