/*
 * When a personnel change succeeds, this applies the result to a quit application. The
 * application's affaction flag chooses the new or old change-action execution path, and then the
 * quit-effect RPC is called. For the new action only, synresult can be forced to NO based on the
 * change record's statuses. The application is marked resigned only if synresult is YES
 * afterwards, and it is always saved at the end.
 */
package kd.hr.htm.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.htm.business.domain.repository.QuitApplyHelper;
import kd.hr.htm.business.domain.service.apply.IQuitApplyService;
import kd.hr.htm.business.domain.service.quit.IQuitEffectCallBizRpcService;
import kd.hr.htm.common.enums.QuitStatusEnum;
import kd.hr.htm.common.enums.YesNo;
import kd.sdk.hr.hpfs.common.enums.PerChgStatusEnum;
import kd.sdk.hr.hpfs.utils.ChgRecordMsgUtils;

public class PerChgSuccessHelper {

    public static void handleSuccess(DynamicObject quitApply) {

        boolean newChgAction = quitApply.getBoolean("affaction.isnewchgaction");

        if (newChgAction) {
            IQuitApplyService.getInstance()
                    .executeBySyncChgResult(quitApply);
        } else {
            IQuitApplyService.getInstance()
                    .executeBySyncChgResultOld(quitApply);
        }

        IQuitEffectCallBizRpcService.getInstance().callRpcService(quitApply);

        // This runs after the RPC call, so a failing change-record status overrides whatever
        // synresult the object carries at that point.
        setSyncResultByCallBack(quitApply,newChgAction);

        // Only YES changes quitstatus; NO or any other value leaves it as it was, but the
        // application is still updated.
        if (YesNo.YES.getValue().equals(quitApply.getString("synresult"))) {
            quitApply.set("quitstatus", QuitStatusEnum.RESIGNED.getStatus());
        }
        QuitApplyHelper.getInstance().update(quitApply);
    }
    private static void setSyncResultByCallBack(DynamicObject quitApply,boolean newChgAction){
        // The old change action never looks at change-record statuses, so its synresult stays
        // untouched here.
        if (newChgAction) {
            List<String> existStatus = ChgRecordMsgUtils.getStatus(quitApply);
            // 异动记录状态为 165 或 185 时，同步结果置为失败
            if (existStatus.contains(PerChgStatusEnum.SYNC_MAN_BILL_F.getCode())
                    || existStatus.contains(PerChgStatusEnum.SYNC_SIGN_F.getCode())) {
                quitApply.set("synresult", YesNo.NO.getValue());
                ChgRecordMsgUtils.setStatusAndMsgByEnum(quitApply, PerChgStatusEnum.SYNC_STATUS_CHG_F, false, null);
            }
        }
    }
}
