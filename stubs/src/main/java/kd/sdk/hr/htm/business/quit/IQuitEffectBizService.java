/* Stand-in for the platform's IQuitEffectBizService: SDK extension point called after a quit takes effect; no extension by default. */
package kd.sdk.hr.htm.business.quit;

import java.util.Map;

public interface IQuitEffectBizService {

    void callbizInterface(Long billId, Map<String, Object> params);
}
