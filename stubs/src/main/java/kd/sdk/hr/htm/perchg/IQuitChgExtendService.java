/* Stand-in for the platform's IQuitChgExtendService: SDK extension point adjusting the person-change data of quit bills; no extension by default. */
package kd.sdk.hr.htm.perchg;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;

public interface IQuitChgExtendService {

    void setCustomPersonParamsExtend(DynamicObject[] bills, Map<Long, PerChgBizInfoNew> infos);
}
