/*
 * Exercises the shared quit service in two areas: the buttons an activity form shows, and the
 * checks and form parameter for issuing a quit certificate. Rows go into the store, which is
 * cleared before every test, through save, which picks the store by the object's entity name.
 * interview nests an activity whose business object number must come back as the showform. The
 * certificate tests either save a certificate under a quit bill directly or, in submittedCertify,
 * submit a quit bill and read back the certificate the submission is expected to create. Log rows
 * on a certificate decide whether preValidateCertify asks for confirmation before issuing again.
 */
package kd.hr.htm.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.htm.business.application.IQuitShareService;
import kd.hr.htm.business.domain.repository.QuitApplyHelper;
import kd.hr.htm.business.domain.service.apply.IQuitApplyService;
import kd.hr.htm.common.bean.dto.ButtonDto;

/** Activity form buttons and the quit certificate flow, on data stored in the stand-in. */
public class QuitShareServiceTest {

    private static final IQuitShareService SERVICE = IQuitShareService.getInstance();

    @Before
    public void setUp() {
        HRBaseServiceHelper.resetStore();
    }

    private static DynamicObject save(DynamicObject dy) {
        // The store is chosen by dy.getDataEntityType().getName(), which is the name the object
        // was constructed with, so each row lands in its own entity's store.
        return new HRBaseServiceHelper(dy.getDataEntityType().getName()).saveOne(dy);
    }

    /** An interview activity (form htm_interviewhandle, parent htm_interviewbase). */
    private static long interview(String status) {
        // The business object number "htm_interviewform" is what assertButtons expects as
        // data.showform; the saved interview's id becomes the activityId.
        DynamicObject bizObj = new DynamicObject("bos_entityobject");
        bizObj.set("number", "htm_interviewform");
        DynamicObject activity = new DynamicObject("hpfs_activity");
        activity.set("bizobj", bizObj);
        DynamicObject interview = new DynamicObject("htm_interviewhandle");
        interview.set("interviewstatus", status);
        interview.set("activity", activity);
        return save(interview).getLong("id");
    }

    private static Map<String, Object> buttons(long activityId, String activityNumber) {
        Map<String, Object> params = new HashMap<>();
        params.put("activityId", activityId);
        params.put("activityNumber", activityNumber);
        // Both keys are required; formOutsideInterviewAndCoopIsRejected shows the failure when
        // activityId is missing.
        return SERVICE.getButtonViewByActivityId(params);
    }

    @SuppressWarnings("unchecked")
    private static void assertButtons(Map<String, Object> response, long activityId, String... keys) {
        // Expected response shape: success true, and data holding the same activityId, the
        // showform and the button list.
        assertEquals(true, response.get("success"));
        Map<String, Object> data = (Map<String, Object>) response.get("data");
        assertEquals(activityId, data.get("activityId"));
        assertEquals("htm_interviewform", data.get("showform"));
        List<ButtonDto> buttons = (List<ButtonDto>) data.get("buttons");
        // Keys are compared as an ordered list, so both the order and the number of buttons must
        // match.
        assertEquals(Arrays.asList(keys), buttons.stream().map(ButtonDto::getKey).collect(Collectors.toList()));
        // In every case tested here the last button closes the form.
        assertEquals("close", buttons.get(buttons.size() - 1).getOperationKey());
    }

    @Test
    public void buttonsFollowTheInterviewStatus() {
        // Interview status "0" gives submit then close; status "2" gives close alone.
        long pending = interview("0");
        assertButtons(buttons(pending, "htm_interviewhandle"), pending, "bar_submit", "bar_close");
        long terminated = interview("2");
        assertButtons(buttons(terminated, "htm_interviewhandle"), terminated, "bar_close");
    }

    @Test
    public void formOutsideInterviewAndCoopIsRejected() {
        // A valid interview id still fails when the activityNumber names a form outside the
        // allowed ones.
        Map<String, Object> response = buttons(interview("0"), "htm_quitapply");
        assertEquals(false, response.get("success"));
        assertEquals("activityNumber is error", response.get("message"));
        Map<String, Object> params = new HashMap<>();
        // No activityId at all gives the null-parameter message instead.
        params.put("activityNumber", "htm_interviewhandle");
        response = SERVICE.getButtonViewByActivityId(params);
        assertEquals(false, response.get("success"));
        assertEquals("activityId || activityNumber is null", response.get("message"));
    }

    /**
     * The certificate points at a nested quit bill that carries only its certification status,
     * which is enough for the pre-validation tests.
     */
    private static DynamicObject certify(String certificationStatus) {
        DynamicObject quitApply = new DynamicObject("htm_quitapply");
        quitApply.set("certificationstatus", certificationStatus);
        DynamicObject certify = new DynamicObject("htm_certifymange");
        certify.set("quitapply", quitApply);
        return save(certify);
    }

    /** The certificate made by submitting an employee quit bill, whose certification status is then set. */
    private static DynamicObject submittedCertify(String certificationStatus) {
        DynamicObject bill = new DynamicObject("htm_quitapply");
        // An employee quit bill in status "A", pending quit, with the contract ending today, ready
        // to be submitted.
        bill.set("applytype", "1");
        bill.set("billstatus", "A");
        bill.set("quitstatus", "0");
        bill.set("contractenddate", new Date());
        save(bill);
        IQuitApplyService.getInstance().commitQuitApply(new DynamicObject[] {bill});
        // Waits until the thread pools are idle, so any work commitQuitApply hands to them has
        // finished before the bill and its certificate are read back.
        ThreadPools.awaitIdle();
        // The bill is reloaded so that the certification status is written onto the row as
        // commitQuitApply left it, not onto the object that was submitted.
        bill = QuitApplyHelper.getInstance().queryOne("", bill.getLong("id"));
        bill.set("certificationstatus", certificationStatus);
        save(bill);
        // Finds the certificate whose quitapply reference has the bill's id.
        return new HRBaseServiceHelper("htm_certifymange").queryOne("", new QFilter("quitapply", "=", bill.getLong("id")).toArray());
    }

    /**
     * A log row links a certificate, a creator by name, a time parsed to the second and an
     * issuance type.
     */
    private static void log(DynamicObject certify, String person, String time, String type) throws Exception {
        DynamicObject creator = new DynamicObject("bos_user");
        creator.set("name", person);
        DynamicObject log = new DynamicObject("htm_certifylog");
        log.set("certifyhandle", certify);
        log.set("creator", creator);
        log.set("createtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time));
        log.set("issuancetype", type);
        save(log);
    }

    private static void assertResult(Map<String, Object> result, boolean success, String showType, String msg) {
        assertEquals(success, result.get("success"));
        assertEquals(showType, result.get("showtype"));
        assertEquals(msg, result.get("msg"));
    }

    @Test
    public void preValidateRejectsNoneTwoOrMissingCertificates() {
        // Every rejection here uses showtype "15"; the checks run in order: an empty list, more
        // than one id, then an id with no stored certificate.
        assertResult(SERVICE.preValidateCertify(Collections.emptyList()), false, "15", "请选择要执行的数据");
        long id = certify("0").getLong("id");
        assertResult(SERVICE.preValidateCertify(Arrays.asList(id, id + 1)), false, "15", "一次只能操作一条数据");
        // Only one certificate row exists in the cleared store, so id + 1 matches none.
        assertResult(SERVICE.preValidateCertify(Collections.singletonList(id + 1)), false, "15", "离职证明不存在");
    }

    @Test
    public void finishedCertificateWithLogAsksToConfirm() throws Exception {
        DynamicObject certify = submittedCertify("1");
        log(certify, "Han Meimei", "2024-05-01 09:00:00", "0");
        log(certify, "Han Meimei", "2024-05-02 10:30:00", "1");
        // This log belongs to another certificate and must not affect the result below.
        log(certify("1"), "Other", "2024-06-01 08:00:00", "0");
        Map<String, Object> result = SERVICE.preValidateCertify(Collections.singletonList(certify.getLong("id")));
        // The message quotes the creator and time of the later of the two logs, 2024-05-02
        // 10:30:00, not the first one.
        assertResult(result, false, "13", "“Han Meimei”已于“2024-05-02 10:30:00”操作“发送离职证明”，确定要再次开具离职证明吗？");
        // assertNull also passes when the key is absent, so this checks only that no form
        // parameter comes with the confirmation.
        assertNull(result.get("formshowparameter"));
    }

    @Test
    public void certificateWithoutLogOrUnfinishedPasses() throws Exception {
        long withoutLog = certify("1").getLong("id");
        // A finished certificate with no log passes.
        assertResult(SERVICE.preValidateCertify(Collections.singletonList(withoutLog)), true, "14", "validate pass");
        DynamicObject unfinished = certify("0");
        log(unfinished, "Han Meimei", "2024-05-01 09:00:00", "0");
        Map<String, Object> result = SERVICE.preValidateCertify(Collections.singletonList(unfinished.getLong("id")));
        // An unfinished certificate passes even though it has a log, so a log alone does not ask
        // for confirmation.
        assertResult(result, true, "14", "validate pass");
        // Unlike the confirmation case, the pass result must not contain the key at all.
        assertFalse(result.containsKey("formshowparameter"));
    }

    @Test
    public void certificateFormOpensModalInEdit() {
        // 42 is expected back as the parameter's pkId; the result has showtype "20" and an empty
        // message.
        Map<String, Object> result = SERVICE.getShowParameterForCertify("htm_quitapply", "issue", 42L, null);
        assertResult(result, true, "20", "");
        BaseShowParameter parameter = (BaseShowParameter) result.get("formshowparameter");
        assertEquals("htm_certifymange", parameter.getFormId());
        assertEquals(42L, parameter.getPkId());
        assertEquals(ShowType.Modal, parameter.getOpenStyle().getShowType());
        assertEquals(OperationStatus.EDIT, parameter.getStatus());
        assertEquals("1", parameter.getCustomParams().get("isEditPage"));
        assertEquals("开具离职证明", parameter.getCaption());
    }
}
