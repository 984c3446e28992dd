/*
 * Service contract for the quit guide message.
 */
package kd.hr.htm.business.domain.service.config.guide;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.htm.business.domain.service.ServiceFactory;

/**
 * Implementation comes from ServiceFactory, which maps this interface to QuitGuideServiceImpl, so
 * all callers share one instance.
 */
public interface IQuitGuideService {

    static IQuitGuideService getInstance() {
        return ServiceFactory.getService(IQuitGuideService.class);
    }

    // 向各单据的人员发送离职指引消息
    void sendGuideMsg(DynamicObject[] quitApplyDys);
}
