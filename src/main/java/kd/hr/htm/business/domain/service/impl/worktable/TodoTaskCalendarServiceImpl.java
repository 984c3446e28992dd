/*
 * Keeps the work calendar events of quit bills (htm_todocalendar): one quit-effect event per bill,
 * holding the person, the bill and the effect date. Recording again updates the bill's event.
 */
package kd.hr.htm.business.domain.service.impl.worktable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.htm.business.domain.service.worktable.ITodoTaskCalendarService;

public class TodoTaskCalendarServiceImpl implements ITodoTaskCalendarService {

    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("htm_todocalendar");

    @Override
    public void recordEffectQuitEvent(DynamicObject quitApplyDy) {
        long billId = quitApplyDy.getLong("id");
        DynamicObject event = SERVICE_HELPER.queryOne("id",
                new QFilter("quitapply", "=", billId).and(new QFilter("eventtype", "=", "effectquit")).toArray());
        if (event == null) {
            event = SERVICE_HELPER.generateEmptyDynamicObject();
            event.set("quitapply", billId);
            event.set("eventtype", "effectquit");
        }
        event.set("person", quitApplyDy.getLong("person.id"));
        // 离职生效日期
        event.set("eventdate", quitApplyDy.getDate("quiteffectdate"));
        SERVICE_HELPER.saveOne(event);
    }
}
