/* Stand-in for the platform's IFormView: the form a plug-in talks to (page cache, visibility, messages). */
package kd.bos.form;

import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {
    IPageCache getPageCache();

    void setVisible(Boolean visible, String... keys);

    void showOperationResult(OperationResult result, String opName);

    void showErrorNotification(String message);

    void showTipNotification(String message);
}
