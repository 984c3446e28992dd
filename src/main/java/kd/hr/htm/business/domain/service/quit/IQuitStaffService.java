/*
 * Declares the service contract for quit bills: sending messages when an activity is created,
 * employment ends, the quit takes effect, or a bill is submitted or modified, plus staff-use
 * lookups and resolving the admin-org property key. Callers get the implementation through the
 * static getInstance lookup.
 */
package kd.hr.htm.business.domain.service.quit;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.kdtx.common.exception.TCCTryException;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParam;
import kd.hr.htm.business.domain.service.ServiceFactory;

public interface IQuitStaffService {

    /**
     * Resolves the implementation from ServiceFactory, keyed by this interface's class, so callers
     * never construct it directly.
     */
    static IQuitStaffService getInstance() {
        return ServiceFactory.getService(IQuitStaffService.class);
    }

    // 创建活动消息
    void sendQuitActivityMsg(Long quitbillId, String activityType);

    // 用工终止消息
    void sendQuitTermMsg(DynamicObject quitBill);

    // 离职生效消息
    void sendQuitEffectMsg(DynamicObject quitBill);

    // 离职单提交消息
    void sendQuitSubmitMsg(DynamicObject[] quitDyns) throws TCCTryException;

    // 离职单变更消息
    void sendQuitBillModifyMsg(DynamicObject[] quitDyns) throws TCCTryException;

    /**
     * Takes the same bill batch plus an item key that selects which staff item is queried, and
     * returns the staff results keyed by Long id.
     */
    Map<Long, StaffQueryOutParam> queryStaffUseInfos(DynamicObject[] quitDyns, String itemKey);

    String getStaffAdminorgKey(DataEntityPropertyCollection properties);

    // 离职生效消息（新）
    void sendQuitEffectMsgNew(DynamicObject quitBill);

}
