/*
 * Tests two form helpers against a RecordingFormView that records visibility, page cache, the
 * shown operation result, tips and errors. RetryUtil sets the retry button's visibility from a
 * stored hpfs_devparamconfig row and caches the answer in the page cache under the key it is
 * given. ValidateResultUtil either shows the whole operation result or reduces its messages to one
 * error or tip, depending on how the messages compare. setUp clears the store, so no config row
 * exists until storeConfig saves one.
 */
package kd.hr.htm.business.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.RecordingFormView;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class FormResultUtilTest {

    /**
     * JUnit 4 creates a new test class instance for each test method, so every test starts with an
     * empty view.
     */
    private final RecordingFormView view = new RecordingFormView();

    @Before
    public void setUp() {
        HRBaseServiceHelper.resetStore();
    }

    private static void storeConfig(String value) {
        DynamicObject config = new DynamicObject("hpfs_devparamconfig");
        // The config row the retry helper reads: key htm_quit_hpfs_new with a string value.
        config.set("businesskey", "htm_quit_hpfs_new");
        config.set("businessvalue", value);
        new HRBaseServiceHelper("hpfs_devparamconfig").saveOne(config);
    }

    @Test
    public void retryButtonFollowsTemplateConfigAndThenTheCache() {
        // With no config row stored, the button is hidden and "false" is cached under the key.
        RetryUtil.setRetryButtonVisible(view, "newchg");
        assertEquals(Boolean.FALSE, view.visible.get("donothing_retry"));
        assertEquals("false", view.cache.get("newchg"));

        storeConfig("true");
        // The config now says "true", but the same key still hides the button, so the cached
        // answer wins over the stored row.
        RetryUtil.setRetryButtonVisible(view, "newchg");
        assertEquals(Boolean.FALSE, view.visible.get("donothing_retry"));

        // A new key has no cached answer, so it reads the config, shows the button and caches
        // "true".
        RetryUtil.setRetryButtonVisible(view, "other");
        assertEquals(Boolean.TRUE, view.visible.get("donothing_retry"));
        assertEquals("true", view.cache.get("other"));
    }

    private OperationResult validate(boolean needAssignees, OperateErrorInfo... infos) {
        OperationResult result = new OperationResult();
        result.setNeedWfAssignPersons(needAssignees);
        // The infos are added through the list that getAllErrorOrValidateInfo returns, so the
        // helper sees them as part of the result.
        Collections.addAll(result.getAllErrorOrValidateInfo(), infos);
        ValidateResultUtil.showValidateErrorMessage(result, new FormOperate(view, "submit"));
        return result;
    }

    @Test
    public void noInfosOrDifferingMessagesShowTheWholeResult() {
        // With no infos at all, the whole result is shown under the operation name "submit".
        OperationResult empty = validate(false);
        assertSame(empty, view.shownResult);
        assertEquals("submit", view.shownOpName);

        // After the row prefix the two messages differ ("Name" against "Date"), so the whole
        // result is shown and no single tip or error is raised.
        OperationResult differing = validate(false, new OperateErrorInfo("Row1 Name is empty", ErrorLevel.Error),
            new OperateErrorInfo("Row2 Date is empty", ErrorLevel.Error));
        assertSame(differing, view.shownResult);
        assertTrue(view.tips.isEmpty() && view.errors.isEmpty());
    }

    @Test
    public void oneSharedMessageIsShownAlone() {
        // Worked example: "Row1 Name is empty" and "Row2 Name is empty" share "Name", which
        // becomes the only error shown.
        validate(false, new OperateErrorInfo("Row1 Name is empty", ErrorLevel.Error),
            new OperateErrorInfo("Row2 Name is empty", ErrorLevel.Error));
        assertEquals(Collections.singletonList("Name"), view.errors);

        // A single warning is shown as a tip with its text unchanged, and the whole result is not
        // shown.
        validate(false, new OperateErrorInfo("locked", ErrorLevel.Warning));
        assertEquals(Collections.singletonList("locked"), view.tips);
        assertNull(view.shownResult);
    }

    @Test
    public void emptyMessageWithAssigneesNeededAsksForParticipants() {
        // An empty error message together with needWfAssignPersons true turns into the prompt to
        // assign participants, shown as an error.
        validate(true, new OperateErrorInfo("", ErrorLevel.Error));
        assertEquals(Collections.singletonList("请先指定参与人。"), view.errors);
        assertTrue(view.tips.isEmpty());
    }
}
