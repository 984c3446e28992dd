/* Stand-in for the platform's PersonParamsBuilder: checks each info's key data and prepares its person parameters. */
package kd.sdk.hr.hpfs.utils;

import java.util.ArrayList;
import java.util.List;

import kd.sdk.hr.common.bean.PerChgBizInfoNew;

public class PersonParamsBuilder {

    /** Fails an info with no bill id, action or effective date; gives the others {"data": []}. */
    public void validParamsAndBuildParams(List<PerChgBizInfoNew> infos) {
        for (PerChgBizInfoNew info : infos) {
            String missing = isEmpty(info.getBillId()) ? "billId"
                    : isEmpty(info.getChgActionId()) ? "chgActionId"
                    : info.getEffectivedate() == null ? "effectivedate" : null;
            info.setSuccess(missing == null);
            if (missing == null) {
                info.getPersonParams().put("data", new ArrayList<>());
            } else {
                info.setErrMsg(missing + " is empty");
            }
        }
    }

    private static boolean isEmpty(Long id) {
        return id == null || id == 0L;
    }
}
