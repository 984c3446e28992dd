/*
 * Service contract for the activities of the newer activity model of a bill.
 */
package kd.hr.htm.business.domain.service.quit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.htm.business.domain.service.ServiceFactory;

public interface IQuitActivityGenerateExtService {

    static IQuitActivityGenerateExtService getInstance() {
        return ServiceFactory.getService(IQuitActivityGenerateExtService.class);
    }

    void initAllActivities(DynamicObject[] quitApplyDys);

    void terminateActivity(DynamicObject quitApplyDy);
}
