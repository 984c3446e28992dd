/*
 * This shows or hides a form's retry button, depending on whether the new change template is in
 * use.
 */
package kd.hr.htm.business.util;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.htm.business.servicehelper.HPFSTemplatePropertyHandler;

/**
 * 重试相关辅助
 *
 */
public class RetryUtil {

    /**
     * 设置重试按钮的可见性。旧异动适配
     */
    public static void setRetryButtonVisible(IFormView view, String businessKey) {
        IPageCache pageCache = view.getPageCache();
        boolean newChgAction;
        // A cached value wins, so the template is queried only on the first call for each page
        // cache and key. A cached string other than "true" parses as false.
        String cachedValue = pageCache.get(businessKey);
        if (!HRStringUtils.isEmpty(cachedValue)) {
            newChgAction = Boolean.parseBoolean(cachedValue);
        } else {
            newChgAction = HPFSTemplatePropertyHandler.isNewTemplate();
            pageCache.put(businessKey,String.valueOf(newChgAction));
        }
        view.setVisible(newChgAction, "donothing_retry");
    }
}
