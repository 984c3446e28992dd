/*
 * Service contract for the work calendar events of quit bills.
 */
package kd.hr.htm.business.domain.service.worktable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.htm.business.domain.service.ServiceFactory;

public interface ITodoTaskCalendarService {

    static ITodoTaskCalendarService getInstance() {
        return ServiceFactory.getService(ITodoTaskCalendarService.class);
    }

    // 记录离职生效事件
    void recordEffectQuitEvent(DynamicObject quitApplyDy);
}
