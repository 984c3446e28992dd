/*
 * Service contract for quit bills: termination, revocation, submit, unsubmit and reject, the
 * person card, and the follow-up work once a person-change result arrives.
 */
package kd.hr.htm.business.domain.service.apply;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.hr.htm.business.domain.service.ServiceFactory;

/**
 * Implementation comes from ServiceFactory, which maps this interface to QuitApplyServiceImpl.
 */
public interface IQuitApplyService {

    /**
     * Returns the shared implementation from ServiceFactory; the first call anywhere creates it by
     * reflection.
     */
    static IQuitApplyService getInstance() {
        return ServiceFactory.getService(IQuitApplyService.class);
    }

    // 终止离职申请单（终止原因取自 dataModel）
    Tuple<Boolean, String> handleTerminationWithDataModel(Long id, IDataModel dataModel);

    /**
     * List overload of the termination above; both answer with a Tuple pairing a Boolean with a
     * String.
     */
    Tuple<Boolean, String> handleTerminationWithDataModel(List<Long> ids, IDataModel dataModel);

    // 撤销离职申请单
    @Deprecated
    Tuple<Boolean, String> handleRevokeWithDataModel(List<Long> ids, IDataModel dataModel);

    /**
     * Revoke form that takes already loaded bill objects and a plain data map in place of ids and
     * an IDataModel.
     */
    Tuple<Boolean, String> handleRevokeWithDataModel(DynamicObject[] quitApplyDys, Map<String, Object> data);

    void handleTermination(Long id);

    /**
     * Takes a loaded bill object, where handleTermination above takes only its id.
     */
    void handleApplyTermination(DynamicObject quitApplyDy);

    void handleApplyRevoke(DynamicObject quitApplyDy);

    Tuple<Boolean, String> terminateWorkFlow(DynamicObject dy);

    // 提交
    void commitQuitApply(DynamicObject[] quitApplyDys);

    // 撤销提交
    void uncommitQuitApply(DynamicObject[] quitApplyDys);

    // 驳回
    void rejectToSubmit(DynamicObject quitApplyDy);

    /**
     * Builds the person card parameters of one bill as a map.
     */
    Map<String, Object> buildPersonCardParams(DynamicObject quitApplyDy);

    Boolean isEmpApply(DynamicObject quitapplyDy);

    // 行政组织所属的人力资源业务单元
    Long getOrgByAdminOrg(Long adminOrg);

    // 异动成功后的处理（新异动）
    void executeBySyncChgResult(DynamicObject quitApplyDy);

    /**
     * Counterpart of executeBySyncChgResult for the old person-change flow; the comment there
     * marks that method as the one for the new flow.
     */
    void executeBySyncChgResultOld(DynamicObject quitApplyDy);

    void executeCertificationStatusUpdate();
}
