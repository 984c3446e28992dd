/*
 * Status checks of quit application bills: which bill statuses count as a running application.
 */
package kd.hr.htm.business.domain.service.impl.apply;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import kd.hr.htm.business.domain.service.apply.IQuitApplyValidateService;

public class QuitApplyValidateServiceImpl implements IQuitApplyValidateService {

    /**
     * 已提交、审批中、审批通过（待生效）
     */
    private static final Set<String> PROCESSING_STATUS = ImmutableSet.of("B", "C", "D");

    @Override
    public boolean isProcessing(String billStatus) {
        return billStatus != null && PROCESSING_STATUS.contains(billStatus);
    }
}
