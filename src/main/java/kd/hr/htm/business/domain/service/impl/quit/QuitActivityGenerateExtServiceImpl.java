/*
 * Generates and ends the quit certificate activity of employee quit bills: one htm_certifymange
 * record per bill (pointing back through quitapply, reused when the bill is submitted again) and
 * the bill's certissuestatus. Quick quit bills get none. Interview and handover belong to
 * QuitActivityGenerateServiceImpl.
 */
package kd.hr.htm.business.domain.service.impl.quit;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.htm.business.domain.repository.QuitApplyHelper;
import kd.hr.htm.business.domain.service.quit.IQuitActivityGenerateExtService;
import kd.hr.htm.common.enums.ActivityStatusEnum;

/**
 * 离职证明活动生成器
 */
public class QuitActivityGenerateExtServiceImpl implements IQuitActivityGenerateExtService {

    private static final String CERT_ISSUE_STATUS = "certissuestatus";

    private static final HRBaseServiceHelper CERTIFY_HELPER = new HRBaseServiceHelper("htm_certifymange");

    @Override
    public void initAllActivities(DynamicObject[] quitApplyDys) {
        List<DynamicObject> empBills = QuitActivityGenerateServiceImpl.employeeBills(quitApplyDys);
        if (empBills.isEmpty()) {
            return;
        }
        List<Long> billIds = empBills.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        Set<Long> certified = Arrays.stream(CERTIFY_HELPER.query("id,quitapply",
                new QFilter[] {new QFilter("quitapply", "in", billIds)}))
            .map(dy -> dy.getLong("quitapply.id")).collect(Collectors.toSet());
        for (DynamicObject quitApplyDy : empBills) {
            if (!certified.contains(quitApplyDy.getLong("id"))) {
                DynamicObject certifyDy = CERTIFY_HELPER.generateEmptyDynamicObject();
                certifyDy.set("quitapply", quitApplyDy);
                certifyDy.set("person", quitApplyDy.get("person"));
                CERTIFY_HELPER.saveOne(certifyDy);
            }
            quitApplyDy.set(CERT_ISSUE_STATUS, ActivityStatusEnum.PENDING.getStatus());
        }
        // The submitting caller saved the bills before the activities were generated.
        QuitApplyHelper.getInstance().update(empBills.toArray(new DynamicObject[0]));
    }

    @Override
    public void terminateActivity(DynamicObject quitApplyDy) {
        if (ActivityStatusEnum.PENDING.getStatus().equals(quitApplyDy.getString(CERT_ISSUE_STATUS))) {
            quitApplyDy.set(CERT_ISSUE_STATUS, ActivityStatusEnum.TERMINATED.getStatus());
            QuitApplyHelper.getInstance().update(quitApplyDy);
        }
    }
}
