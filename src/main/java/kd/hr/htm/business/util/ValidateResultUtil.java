/*
 * This shows an operation's validation outcome on its form. When there are no error infos, or
 * their messages differ, the full operation result is shown. When all messages agree, a single
 * notification is shown instead.
 */
package kd.hr.htm.business.util;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 校验结果工具类
 *
 */
public class ValidateResultUtil {

    public static void showValidateErrorMessage(OperationResult operationResult, FormOperate operate) {
        IFormView formView = operate.getView();
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();

        if (CollectionUtils.isEmpty(allErrorOrValidateInfo)) {
            formView.showOperationResult(operationResult, operate.getOperateName().getLocaleValue());
            return;
        }
        // For example, "Row1 Name is empty" compares as "Name". A message with no space compares
        // whole, and a null or empty message stays as it is.
        String firstMessage = allErrorOrValidateInfo.get(0).getMessage();
        String firstErrorMsg = HRStringUtils.isNotEmpty(firstMessage) && firstMessage.contains(" ") ?
                firstMessage.split(" ")[1] : firstMessage;
        // This is true when any extracted message differs from the first one, including a null
        // compared with a non-null.
        boolean isExistsDifferentError = allErrorOrValidateInfo.stream().map(
                errorInfo -> HRStringUtils.isNotEmpty(errorInfo.getMessage()) && errorInfo.getMessage().contains(" ") ? errorInfo.getMessage().split(" ")[1] : errorInfo.getMessage())
                .anyMatch(errorMsg -> !Objects.equals(errorMsg, firstErrorMsg));
        if (isExistsDifferentError) {
            formView.showOperationResult(operationResult, operate.getOperateName().getLocaleValue());
        } else {
            // An empty shared message while workflow assignees are required is shown as a fixed,
            // localized "specify participants first" prompt.
            if (HRStringUtils.isEmpty(firstErrorMsg) && operationResult.isNeedWfAssignPersons()) {
                formView.showErrorNotification(ResManager.loadKDString("请先指定参与人。", "ValidateResultUtil_0",
                        "hr-htm-business", new Object[0]));
            } else if (ErrorLevel.Error.equals(((OperateErrorInfo) allErrorOrValidateInfo.get(0)).getLevel())){
                formView.showErrorNotification(firstErrorMsg);
            } else {
                formView.showTipNotification(firstErrorMsg);
            }
        }
    }
}
