/*
 * Service contract for the quit activities (interview, handover ...) of a bill over its life:
 * created on submit, removed on unsubmit, ended on reject, termination and revocation.
 */
package kd.hr.htm.business.domain.service.quit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.htm.business.domain.service.ServiceFactory;

public interface IQuitActivityGenerateService {

    static IQuitActivityGenerateService getInstance() {
        return ServiceFactory.getService(IQuitActivityGenerateService.class);
    }

    void initAllActivities(DynamicObject[] quitApplyDys);

    void unSubmitActivity(DynamicObject quitApplyDy);

    // 批量终止分享的离职交接任务
    void batchRevocation(DynamicObject[] quitApplyDys);

    void rejectActivity(DynamicObject quitApplyDy);

    void terminateActivity(DynamicObject quitApplyDy);
}
