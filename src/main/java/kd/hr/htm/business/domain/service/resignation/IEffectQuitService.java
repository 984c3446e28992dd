/*
 * Service contract for making quit bills take effect, scheduled or by hand.
 */
package kd.hr.htm.business.domain.service.resignation;

import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.htm.business.domain.service.ServiceFactory;
import kd.hr.htm.common.enums.ResultStatusEnum;

public interface IEffectQuitService {

    /**
     * Resolves the implementation through ServiceFactory, so callers don't construct it
     * themselves.
     */
    static IEffectQuitService getInstance() {
        return ServiceFactory.getService(IEffectQuitService.class);
    }

    // 定时生效离职
    void excuteEffectQuit();

    // 未确认单据，按规则引擎结果生效
    void autoEffectQuit(DynamicObject[] unConfirmedQuitDys);

    // 已确认单据生效，返回未成功的单据
    Map<Long, Tuple<ResultStatusEnum, String>> manualEffectQuit(DynamicObject[] confirmedQuitDys);

    /**
     * Returns a ResultStatusEnum with a message for one bill, the same pair manualEffectQuit keys
     * by bill id.
     */
    Tuple<ResultStatusEnum, String> effectQuit(DynamicObject quitApplyDy);

    /**
     * Takes one bill at a time, the same input as effectQuit.
     */
    void finishWorkFlow(DynamicObject quitApplyDy);

    // 组织、岗位、职位 boid 转生效日的版本id
    void changeBoidToVid(DynamicObject quitApplyDy);

    void executeCertificationStatusUpdate();
}
