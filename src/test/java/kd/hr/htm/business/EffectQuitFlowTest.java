/*
 * Tests how approved, pending quit bills take effect through several entry points: the scheduled
 * run and single-bill effectQuit of IEffectQuitService, the change result callbacks, and
 * PerChgSuccessHelper.handleSuccess. Each test saves bills with the bill helper and drives one
 * entry point. It then reloads the bill by id and checks stored fields, the change queue,
 * published events, sent messages and the recorded remote calls. setUp empties the store, the
 * remote service registrations, the published events, the sent messages and the change queue, so
 * rows from one test cannot change another test's counts. Success handling is checked in a single
 * pass and also step by step, where status codes kept on the bill decide which steps a rerun
 * repeats.
 */
package kd.hr.htm.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static kd.hr.htm.business.TestRows.row;
import static kd.hr.htm.business.TestRows.save;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mq.MQFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.htm.business.domain.service.resignation.IEffectQuitService;
import kd.hr.htm.business.mq.PerChgResultCallBack;
import kd.hr.htm.business.mq.consumer.PerModifyResultCallBack;
import kd.hr.htm.business.servicehelper.PerChgSuccessHelper;
import kd.hr.htm.common.enums.ResultStatusEnum;
import kd.sdk.hr.hpfs.common.enums.PerChgStatusEnum;
import kd.sdk.hr.hpfs.utils.ChgRecordMsgUtils;

/** Taking effect (scheduled run, old and new template), the change result callback and the success handling. */
public class EffectQuitFlowTest {

    /**
     * Truncated to midnight, so the assertEquals checks against quiteffectdate and eventdate pass
     * only if those are stored as day starts too.
     */
    private static final Date TODAY = HRDateTimeUtils.dateFormatDate(new Date());

    /**
     * Bills whose contract ended YESTERDAY are due; a bill ending TODAY, like employee 504's, is
     * left alone by the scheduled run.
     */
    private static final Date YESTERDAY = HRDateTimeUtils.addDay(TODAY, -1L);

    /**
     * The key getCalls records for a remote call is app, service and method joined by dots,
     * matching the register arguments used below.
     */
    private static final String STAFF_EFFECT = "haos.IHAOSStaffUseService.quitEffect";

    /**
     * Fetched once and only cleared afterwards, so the tests depend on this being the live list
     * that publishing to the queue appends to.
     */
    private static final List<Object> PERCHG_QUEUE = MQFactory.getPublished("hpfs_perchg_queue");

    @Before
    public void setUp() {
        // Each reset matters: the newTemplate test counts every hrpi_empjobrel row, and other
        // tests count every message published.
        HRBaseServiceHelper.resetStore();
        HRMServiceHelper.reset();
        HRProducerServiceHelper.getPublished().clear();
        MessageCenterServiceHelper.getSentMessages().clear();
        PERCHG_QUEUE.clear();
    }

    private static DynamicObject load(DynamicObject bill) {
        // Reading by id gives what the code under test saved, not the in-test object, which a
        // handler may have changed without storing.
        return new HRBaseServiceHelper("htm_quitapplybasebill").loadDynamicObject(bill.getLong("id"));
    }

    /** A stored, approved, pending formal-quit bill of employee e (person e + 100), contract ending on end. */
    private static DynamicObject bill(long employee, String confirmed, Date end, boolean newAction) {
        // isnewchgaction selects the new or old template path. The category id 77 comes back as
        // chgcategoryId in the published quit event.
        DynamicObject action = row("hpfs_chgaction", "id", 1090L, "name", "Formal quit", "isnewchgaction",
                newAction, "chgcategory", row("hpfs_chgcategory", "id", 77L));
        // The org, admin org and group references are filled because effectQuit rejects a bill
        // missing a required field, as the ahrbu test shows. The person id is the employee id +
        // 100, e.g. 501 gives 601.
        return save("htm_quitapply", "billno", "QA-" + employee, "name", "Li Lei", "applytype", "1",
                "billstatus", "D", "quitstatus", "0", "isconfirmed", confirmed, "contractenddate", end,
                "affaction", action, "person", row("hrpi_person", "id", employee + 100),
                "employee", row("hrpi_employee", "id", employee), "ahrbu", row("bos_org", "id", 11L),
                "aaffiliateadminorg", row("haos_adminorghr", "id", 12L), "aempgroup", row("hbss_empgroup", "id", 13L));
    }

    private static void config(String key, String value) {
        // The code reads switches such as htm_quit_hpfs_new and htm_isfinishworkflow from these
        // rows, as the string "true".
        save("hpfs_devparamconfig", "businesskey", key, "businessvalue", value);
    }

    @Test
    public void scheduledRunTakesEffectOnDueConfirmedAndRuleApprovedBillsOldTemplate() {
        // Confirmed and due, so this bill takes effect without the rule being consulted on it.
        DynamicObject confirmed = bill(501L, "1", YESTERDAY, false);
        // ruleYes and ruleNo are unconfirmed, so the rule below decides for them.
        DynamicObject ruleYes = bill(502L, "0", YESTERDAY, false);
        DynamicObject ruleNo = bill(503L, "0", YESTERDAY, false);
        // Confirmed but not due yet, because its contract ends today.
        DynamicObject endsToday = bill(504L, "1", TODAY, false);
        long yesId = ruleYes.getLong("id");
        // The rule answers iseffect "true" only for ruleYes's bill id and "false" for any other
        // bill, which is what separates ruleYes from ruleNo.
        HRMServiceHelper.registerRule("SCENE202110090001", in -> Collections.singletonMap("iseffect",
                (Object) String.valueOf(((DynamicObject) in.get("quitapplybasebill")).getLong("id") == yesId)));
        save("hbpm_positionhr", "id", 801L, "enable", "1");
        save("hbpm_positionhr", "id", 802L, "enable", "1");
        // Employee 501 holds position 801 in its current relation and 802 in a non-current one;
        // only 801 is to be disabled.
        save("hrpi_empposorgrel", "employee", 501L, "position", 801L, "datastatus", "1", "businessstatus", "1",
                "iscurrentversion", true);
        save("hrpi_empposorgrel", "employee", 501L, "position", 802L, "datastatus", "1", "businessstatus", "1",
                "iscurrentversion", false);

        // One call processes every stored bill, so each of the four cases is decided in the same
        // run.
        IEffectQuitService.getInstance().excuteEffectQuit();

        for (DynamicObject bill : new DynamicObject[] {confirmed, ruleYes}) {
            DynamicObject stored = load(bill);
            assertEquals(TODAY, stored.getDate("quiteffectdate"));
            // P is the result right after the run; the callback tests show the result later
            // turning into Y or N.
            assertEquals("P", stored.getString("synresult"));
            // The to-do event is found through its quitapply link to the bill and must carry the
            // bill's person and today's date.
            DynamicObject event = new HRBaseServiceHelper("htm_todocalendar").queryOne("",
                    new QFilter("quitapply", "=", bill.getLong("id")).toArray());
            assertEquals(bill.getLong("person.id"), event.getLong("person"));
            assertEquals(TODAY, event.getDate("eventdate"));
        }
        for (DynamicObject bill : new DynamicObject[] {ruleNo, endsToday}) {
            assertNull(load(bill).get("quiteffectdate"));
        }
        HRBaseServiceHelper positions = new HRBaseServiceHelper("hbpm_positionhr");
        assertEquals("0", positions.loadDynamicObject(801L).getString("enable"));
        assertEquals("1", positions.loadDynamicObject(802L).getString("enable"));
        // One change message for each effective bill, each with operatetype 1020. The bill ids are
        // compared as a set, so publishing order does not matter.
        assertEquals(2, PERCHG_QUEUE.size());
        HashSet<Long> sentBills = new HashSet<>();
        for (Object message : PERCHG_QUEUE) {
            JSONObject params = JSON.parseObject((String) message);
            assertEquals(1020, params.getIntValue("operatetype"));
            sentBills.add(params.getJSONObject("billdata").getJSONArray("bizInfoList").getJSONObject(0).getLong("billId"));
        }
        assertEquals(new HashSet<>(Arrays.asList(confirmed.getLong("id"), yesId)), sentBills);
    }

    @Test
    public void newTemplateSavesPersonDataAndRunsSuccessHandling() {
        // With this switch on and a new-style action, the run saves person data itself instead of
        // publishing a change message.
        config("htm_quit_hpfs_new", "true");
        DynamicObject bill = bill(501L, "1", YESTERDAY, true);
        DynamicObject jobRel = save("hrpi_empjobrel", "employee", 501L, "datastatus", "1", "businessstatus", "1",
                "iscurrentversion", true);

        IEffectQuitService.getInstance().excuteEffectQuit();

        assertTrue(PERCHG_QUEUE.isEmpty());
        DynamicObject[] jobRels = new HRBaseServiceHelper("hrpi_empjobrel").query("", null);
        // The current row stays, and a second row is added whose boid points at it. It ends
        // yesterday and is not current. Index 1 assumes query answers rows in save order.
        assertEquals(2, jobRels.length);
        assertEquals(jobRel.getLong("id"), jobRels[1].getLong("boid"));
        assertEquals(YESTERDAY, jobRels[1].getDate("enddate"));
        assertFalse(jobRels[1].getBoolean("iscurrentversion"));
        // containsAll lets other codes be present too, as long as these four are all recorded on
        // the bill.
        assertTrue(ChgRecordMsgUtils.getStatus(bill).containsAll(Arrays.asList("200", "150", "210", "220")));
        DynamicObject stored = load(bill);
        assertEquals("1", stored.getString("quitstatus"));
        assertEquals("Y", stored.getString("synresult"));
        // One quit file is created for the bill.
        assertEquals(1, new HRBaseServiceHelper("htm_quitfileinfo").query("", null).length);
    }

    @Test
    public void billMissingRequiredFieldAnswersErrorAndStaysUntouched() {
        DynamicObject bill = bill(501L, "1", YESTERDAY, false);
        // Clearing ahrbu on the in-test object only: effectQuit checks the object passed in, and
        // the stored copy still has ahrbu.
        bill.set("ahrbu", null);
        Tuple<ResultStatusEnum, String> result = IEffectQuitService.getInstance().effectQuit(bill);
        assertEquals(ResultStatusEnum.ERROR, result.item1);
        // The message goes in as the assert text, so a failure shows which field was named.
        assertTrue(result.item2, result.item2.contains("ahrbu"));
        // The check happens before any write: synresult stays unset and nothing is queued.
        assertNull(load(bill).get("synresult"));
        assertTrue(PERCHG_QUEUE.isEmpty());
    }

    @Test
    public void finishWorkFlowSwitchAbandonsTheRunningInstance() {
        config("htm_isfinishworkflow", "true");
        DynamicObject bill = bill(501L, "0", YESTERDAY, false);
        String businessKey = String.valueOf(bill.getLong("id"));
        // Starts a process keyed by the bill id, which is the key that effectQuit has to abandon.
        WorkflowServiceHelper.startProcess(businessKey);

        assertEquals(ResultStatusEnum.SUCCESS, IEffectQuitService.getInstance().effectQuit(bill).item1);

        // The switch makes effecting an unconfirmed bill abandon its process, mark it confirmed,
        // and set billstatus C with auditstatus H.
        assertFalse(WorkflowServiceHelper.inProcess(businessKey));
        DynamicObject stored = load(bill);
        assertEquals("1", stored.getString("isconfirmed"));
        assertEquals("C", stored.getString("billstatus"));
        assertEquals("H", stored.getString("auditstatus"));
    }

    /** Delivers a change result; the answer is the ids of the messages the consumer acknowledged. */
    private static List<String> callBack(DynamicObject bill, boolean success) {
        List<String> acked = new ArrayList<>();
        // A one-element JSON array carrying billId, the success flag, recordId 9001 and
        // msgSynActionId 1090, which matches the action id. m1 is the message id, and acked::add
        // collects whatever the consumer acknowledges.
        new PerChgResultCallBack().onMessage("[{\"billId\":" + bill.getLong("id") + ",\"success\":" + success
                + ",\"recordId\":9001,\"msgSynActionId\":1090}]", "m1", false, acked::add);
        return acked;
    }

    @Test
    public void changeResultFailureMarksBillUnsynced() {
        DynamicObject bill = bill(501L, "1", YESTERDAY, false);
        // The message is acknowledged even on failure.
        assertEquals(Collections.singletonList("m1"), callBack(bill, false));
        // A failure marks synresult N, leaves quitstatus at 0, and publishes no quit event.
        assertEquals("N", load(bill).getString("synresult"));
        assertEquals("0", load(bill).getString("quitstatus"));
        assertTrue(HRProducerServiceHelper.getPublished().isEmpty());
    }

    @Test
    public void changeResultSuccessRunsSuccessHandlingAndPublishesQuitEvent() {
        DynamicObject bill = bill(501L, "1", YESTERDAY, false);
        assertEquals(Collections.singletonList("m1"), callBack(bill, true));

        DynamicObject stored = load(bill);
        assertEquals("1", stored.getString("quitstatus"));
        assertEquals("Y", stored.getString("synresult"));
        assertEquals(1, HRProducerServiceHelper.getPublished().size());
        Map<String, Object> event = HRProducerServiceHelper.getPublished().get(0);
        assertEquals(String.valueOf(bill.getLong("id")), event.get("msgNumber"));
        // The title joins the person name and the action name with no separator: "Li Lei" +
        // "Formal quit".
        assertEquals("Li LeiFormal quit", event.get("msgTitle"));
        assertEquals(1090L, event.get("actionId"));
        // params is a Base64-serialized map holding the action id, its category 77, and the
        // recordId from the callback. recordId is compared as an Integer, unlike the Long ids.
        Map<String, Object> content = (Map<String, Object>) SerializationUtils.deserializeFromBase64((String) event.get("params"));
        assertEquals(1090L, content.get("affactionId"));
        assertEquals(77L, content.get("chgcategoryId"));
        assertEquals(9001, content.get("recordId"));

        // an exception while handling (here: the action has no category) marks the bill NO
        DynamicObject broken = bill(502L, "1", YESTERDAY, false);
        broken.getDynamicObject("affaction").set("chgcategory", null);
        // Stored again because the callback gets only the billId and so has to look the bill up.
        new HRBaseServiceHelper("htm_quitapply").saveOne(broken);
        assertEquals(Collections.singletonList("m1"), callBack(broken, true));
        assertEquals("N", load(broken).getString("synresult"));
        // The count stays at one: the failing bill published nothing, although its message was
        // acked.
        assertEquals(1, HRProducerServiceHelper.getPublished().size());
    }

    @Test
    public void modifyResultCallBackOnlyLogsTheMessage() {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.err is redirected to a buffer so the test can read what the consumer logs; the
        // finally block restores it for later tests.
        System.setErr(new PrintStream(out, true));
        try {
            // The acknowledger passed is null, so the test would fail if this consumer tried to
            // acknowledge the message.
            new PerModifyResultCallBack().onMessage("modify-42", "m2", false, null);
        } finally {
            System.setErr(err);
        }
        assertTrue(out.toString().contains("modify-42"));
    }

    /** A current version (id = boid, from today) and the version valid until yesterday (id boid + 1). */
    private static DynamicObject versions(String entity, long boid) {
        // The older row is saved first and runs from the epoch to yesterday. The bill is given the
        // current row, and handleSuccess has to swap it for this one, e.g. cmphis 900 becomes 901.
        save(entity, "id", boid + 1, "boid", boid, "bsed", new Date(0L), "bsled", YESTERDAY);
        return save(entity, "id", boid, "boid", boid, "bsed", TODAY, "bsled", HRDateTimeUtils.addDay(TODAY, 3650L));
    }

    @Test
    public void successHandlingMakesQuitFileMessageBlacklistStaffAndVersions() {
        DynamicObject bill = bill(501L, "1", YESTERDAY, false);
        // isviewflow together with aemail leads to a quit-effect message. istoblacklist, with a
        // reason, a description and an operator, leads to a blacklist entry.
        bill.set("isviewflow", true);
        bill.set("aemail", "li@example.com");
        bill.set("istoblacklist", true);
        bill.set("toblacklistid", row("htm_blacklistreason", "id", 31L, "name", "Fraud"));
        bill.set("toblacklistreasondes", "forged invoices");
        bill.set("toblacklistoperator", row("bos_user", "id", 41L));
        bill.set("cmphis", versions("haos_adminorghr", 900L));
        bill.set("dephis", versions("haos_adminorghr", 910L));
        bill.set("poshis", versions("hbpm_positionhr", 920L));
        bill.set("jobhis", versions("hbjm_jobhr", 930L));

        PerChgSuccessHelper.handleSuccess(bill);

        DynamicObject stored = load(bill);
        DynamicObject[] files = new HRBaseServiceHelper("htm_quitfileinfo").query("", null);
        assertEquals(1, files.length);
        assertEquals(501L, files[0].getLong("employee.id"));
        assertEquals(bill.getLong("id"), files[0].getLong("quitapply.id"));
        List<MessageInfo> sent = MessageCenterServiceHelper.getSentMessages();
        assertEquals(1, sent.size());
        assertEquals("htm_quiteffect", sent.get(0).getTag());
        // The address arrives in the message params as a one-element list under email.
        assertEquals(Collections.singletonList("li@example.com"), sent.get(0).getParams().get("email"));
        DynamicObject[] blacklist = new HRBaseServiceHelper("htm_blacklist").query("", null);
        assertEquals(1, blacklist.length);
        // reason stores the reason's name, not its id 31. creator is the operator id 41. person
        // 601 is employee 501 + 100.
        Map<String, Object> expected = new HashMap<>();
        expected.put("employee", 501L);
        expected.put("person", 601L);
        expected.put("reason", "Fraud");
        expected.put("detail", "forged invoices");
        expected.put("creator", 41L);
        expected.forEach((key, value) -> assertEquals(key, value, blacklist[0].get(key)));
        assertTrue(HRMServiceHelper.getCalls().contains(STAFF_EFFECT));
        // Each history reference moved from the current version to the one valid until yesterday:
        // 900 to 901, 910 to 911, and so on.
        assertEquals(901L, stored.getLong("cmphis.id"));
        assertEquals(911L, stored.getLong("dephis.id"));
        assertEquals(921L, stored.getLong("poshis.id"));
        assertEquals(931L, stored.getLong("jobhis.id"));
        assertEquals("1", stored.getString("quitstatus"));
        assertEquals("Y", stored.getString("synresult"));

        // again, without an address: the quit file is reused, no second entry or message
        stored.set("aemail", null);
        // Running again on the reloaded bill shows the steps do not duplicate. sent is the list
        // fetched before this call, so its size would grow if a second message went out.
        PerChgSuccessHelper.handleSuccess(stored);
        DynamicObject[] filesAgain = new HRBaseServiceHelper("htm_quitfileinfo").query("", null);
        assertEquals(1, filesAgain.length);
        assertEquals(files[0].getLong("id"), filesAgain[0].getLong("id"));
        assertEquals(1, new HRBaseServiceHelper("htm_blacklist").query("", null).length);
        assertEquals(1, sent.size());
    }

    @Test
    public void newActionStaffStepRunsUntilItSucceeds() {
        DynamicObject bill = bill(501L, "1", YESTERDAY, true);
        // Records the person-data step as done, so handling goes on to the later steps.
        ChgRecordMsgUtils.setStatusAndMsgByEnum(bill, PerChgStatusEnum.SYNC_PERSON_S, true, null);
        // The staff service answers success false, which fails that step: code 155 is recorded and
        // the quit is not completed.
        HRMServiceHelper.register("haos", "IHAOSStaffUseService", "quitEffect",
                a -> Collections.singletonMap("success", false));
        PerChgSuccessHelper.handleSuccess(bill);
        assertTrue(ChgRecordMsgUtils.getStatus(bill).contains("155"));
        assertEquals("N", load(bill).getString("synresult"));
        assertEquals("0", load(bill).getString("quitstatus"));

        // the retry succeeds and completes the quit; a later run skips the finished step
        HRMServiceHelper.reset();
        PerChgSuccessHelper.handleSuccess(load(bill));
        assertTrue(ChgRecordMsgUtils.getStatus(bill).contains("150"));
        assertFalse(ChgRecordMsgUtils.getStatus(bill).contains("155"));
        assertEquals("Y", load(bill).getString("synresult"));
        PerChgSuccessHelper.handleSuccess(load(bill));
        // Exactly one call, made by the second run: the third run finds 150 already recorded and
        // skips the staff step.
        assertEquals(1, Collections.frequency(HRMServiceHelper.getCalls(), STAFF_EFFECT));
        assertEquals("Y", load(bill).getString("synresult"));
        assertEquals("1", load(bill).getString("quitstatus"));
    }

    @Test
    public void newActionFailedStepsTurnSyncResultToNo() {
        // no person data saved ("200" missing)
        DynamicObject bill = bill(500L, "1", YESTERDAY, true);
        PerChgSuccessHelper.handleSuccess(bill);
        assertEquals("N", load(bill).getString("synresult"));
        assertEquals("0", load(bill).getString("quitstatus"));

        // an earlier blacklist failure that this run does not redo
        long employee = 510L;
        bill = bill(employee++, "1", YESTERDAY, true);
        ChgRecordMsgUtils.setStatusAndMsgByEnum(bill, PerChgStatusEnum.SYNC_PERSON_S, true, null);
        // istoblacklist is not set, so this run does not redo the blacklist step; the recorded
        // failure alone keeps synresult at N.
        ChgRecordMsgUtils.setStatusAndMsgByEnum(bill, PerChgStatusEnum.SYNC_BLACKLIST_F, false, null);
        PerChgSuccessHelper.handleSuccess(bill);
        assertEquals("N", load(bill).getString("synresult"));
        assertEquals("0", load(bill).getString("quitstatus"));

        // the business bills (165) or the contract (185) answering failure
        String[][] services = {{"ham", "IHAMQuitService", "quitEffectHam", "165"},
            {"hlcm", "IHLCMService", "quitInvalidContract", "185"}};
        for (String[] service : services) {
            // Resetting before each register makes only one service fail for each bill.
            HRMServiceHelper.reset();
            HRMServiceHelper.register(service[0], service[1], service[2], a -> Collections.singletonMap("success", false));
            bill = bill(employee++, "1", YESTERDAY, true);
            ChgRecordMsgUtils.setStatusAndMsgByEnum(bill, PerChgStatusEnum.SYNC_PERSON_S, true, null);
            PerChgSuccessHelper.handleSuccess(bill);
            // The failing service's code must be on the bill; the assert messages name the code,
            // so a failure shows which case broke.
            assertTrue(ChgRecordMsgUtils.getStatus(bill).contains(service[3]));
            assertEquals(service[3], "N", load(bill).getString("synresult"));
            assertEquals(service[3], "0", load(bill).getString("quitstatus"));
        }
    }
}
