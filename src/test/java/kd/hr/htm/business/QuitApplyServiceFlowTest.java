/*
 * Tests the bill lifecycle operations of IQuitApplyService: submit, unsubmit, reject to submitter,
 * termination (by id, with a data model, or for a list) and revocation. Bills are saved as drafts,
 * optionally pushed through commitQuitApply by submitted, and reloaded by id after each call. Part
 * of the submit and termination work runs on the thread pool, so tests call ThreadPools.awaitIdle
 * before reading results. The results are read from stored status fields, activity records linked
 * by quitapply, change records on the queue, and message-center messages filtered by tag.
 */
package kd.hr.htm.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mq.MQFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.htm.business.domain.service.apply.IQuitApplyService;

/** Submit, unsubmit, reject, termination and revocation of quit bills stored in the stand-in. */
public class QuitApplyServiceFlowTest {

    private static final IQuitApplyService SERVICE = IQuitApplyService.getInstance();

    private static final long USER = 7L;

    private static final long DAY = 24L * 3600L * 1000L;

    private static final String PERCHG_QUEUE = "hpfs_perchg_queue";

    private static final HRBaseServiceHelper BILLS = new HRBaseServiceHelper("htm_quitapplybasebill");

    /**
     * Answers reason-t and detail-t for the two termination keys and null for anything else, so
     * the tests can check that those values reach the bill.
     */
    private static final IDataModel TERMINATION_MODEL =
        key -> "terminationreason".equals(key) ? "reason-t" : "terminationdetail".equals(key) ? "detail-t" : null;

    @Before
    public void setUp() {
        // Waits first, so tasks left by the previous test finish before the store is reset and
        // cannot write into the next test's data.
        ThreadPools.awaitIdle();
        HRBaseServiceHelper.resetStore();
        MQFactory.getPublished(PERCHG_QUEUE).clear();
        MessageCenterServiceHelper.getSentMessages().clear();
        HRMServiceHelper.getCalls().clear();
        // User 7 is the id the code must record as submiter and terminator.
        RequestContext.get().setCurrUserId(USER);
    }

    private static DynamicObject ref(String entity, long id) {
        // A reference carrying only the id, which is all the tests read back, e.g. person.id.
        DynamicObject dy = new DynamicObject(entity);
        dy.set("id", id);
        return dy;
    }

    /** Stores a draft bill of the person and answers the stored copy, as a caller loads it. */
    private static DynamicObject bill(String applyType, long personId, boolean viewFlow, Date contractEnd) {
        DynamicObject bill = new DynamicObject("htm_quitapply");
        bill.set("applytype", applyType);
        bill.set("billno", "QA-" + personId);
        bill.set("billstatus", "A");
        bill.set("auditstatus", "A");
        bill.set("quitstatus", "0");
        bill.set("isconfirmed", "0");
        bill.set("isviewflow", viewFlow);
        bill.set("person", ref("hrpi_person", personId));
        // Here the employee id is the person id + 100.
        bill.set("employee", ref("hrpi_employee", personId + 100L));
        bill.set("affaction", ref("hpfs_chgaction", 1090L));
        bill.set("contractenddate", contractEnd);
        // Saved as htm_quitapply but read back through htm_quitapplybasebill by stored, the same
        // way the code loads it.
        new HRBaseServiceHelper("htm_quitapply").saveOne(bill);
        return stored(bill);
    }

    private static DynamicObject empBill(long personId, boolean viewFlow) {
        // The contract ends ten days ahead, so these bills never take the contract-already-ended
        // submit2 branch.
        return bill("1", personId, viewFlow, new Date(System.currentTimeMillis() + 10 * DAY));
    }

    private static DynamicObject stored(DynamicObject bill) {
        return BILLS.queryOne("", bill.getLong("id"));
    }

    /** Submits the bills, waits for the pool, then forgets what the submit published and sent. */
    private static DynamicObject[] submitted(DynamicObject... bills) {
        SERVICE.commitQuitApply(bills);
        ThreadPools.awaitIdle();
        MQFactory.getPublished(PERCHG_QUEUE).clear();
        MessageCenterServiceHelper.getSentMessages().clear();
        // Reloaded, so callers hold the stored state after submit, e.g. billstatus B.
        return Arrays.stream(bills).map(QuitApplyServiceFlowTest::stored).toArray(DynamicObject[]::new);
    }

    private static DynamicObject[] records(String entity, DynamicObject bill) {
        return new HRBaseServiceHelper(entity).query("", new QFilter[] {new QFilter("quitapply", "=", bill.getLong("id"))});
    }

    /** The one activity record of the bill in the entity, with its status. */
    private static String activityStatus(String entity, String statusField, DynamicObject bill) {
        DynamicObject[] records = records(entity, bill);
        assertEquals(1, records.length);
        // Each record's activity business object number must equal the entity it was found in.
        assertEquals(entity, records[0].getString("activity.bizobj.number"));
        assertEquals(bill.getLong("person.id"), records[0].getLong("person.id"));
        return records[0].getString(statusField);
    }

    /** bill id -> operate type of every change record published. */
    private static Map<Long, Integer> changeRecords() {
        // A map keyed by bill id keeps only the last operatetype published for each bill.
        Map<Long, Integer> records = new HashMap<>();
        for (Object message : MQFactory.getPublished(PERCHG_QUEUE)) {
            JSONObject json = JSONObject.parseObject((String) message);
            JSONObject billData = json.getJSONObject("billdata");
            // Every message must come from htm and name the result queue.
            assertEquals("htm", billData.getString("appId"));
            assertEquals("htm_permodify_result_queue", billData.getString("resultCallBackQueue"));
            billData.getJSONArray("bizInfoList").forEach(info -> records.put(((JSONObject) info).getLong("billId"),
                json.getInteger("operatetype")));
        }
        return records;
    }

    /** Receivers of the messages sent with the key. */
    private static List<List<Long>> sent(String key) {
        // peek asserts the entity of each matching message while the receiver lists are collected.
        return MessageCenterServiceHelper.getSentMessages().stream().filter(m -> key.equals(m.getTag()))
            .peek(m -> assertEquals("htm_quitapply", m.getEntityNumber()))
            .map(MessageInfo::getUserIds).collect(Collectors.toList());
    }

    /** A terminated bill: status fields, terminator, open activities ended. */
    private static void assertTerminated(DynamicObject bill, String billStatus) {
        DynamicObject dy = stored(bill);
        assertEquals(billStatus, dy.getString("billstatus"));
        assertEquals("F", dy.getString("auditstatus"));
        assertEquals("2", dy.getString("quitstatus"));
        assertEquals(USER, dy.getLong("terminator"));
        assertNotNull(dy.getDate("terminationtime"));
        assertEquals("2", dy.getString("interviewstatus"));
        assertEquals("2", dy.getString("activitystatus"));
        // The interview and coop records must be ended too, not just the bill's own status fields.
        assertEquals("2", activityStatus("htm_interviewhandle", "interviewstatus", bill));
        assertEquals("2", activityStatus("htm_coopcommon", "coopstatus", bill));
    }

    @Test
    public void commitQuitApplySubmitsBillsAndCreatesActivities() {
        // Contract ended two days ago, with view flow on.
        DynamicObject first = bill("1", 1L, true, new Date(System.currentTimeMillis() - 2 * DAY));
        DynamicObject second = empBill(2L, false);
        Date earlier = new Date(System.currentTimeMillis() - 5 * DAY);
        // A stored earlier submitdate lets the test show that commit overwrites it with the
        // current time.
        second.set("submitdate", earlier);
        BILLS.updateOne(second);

        SERVICE.commitQuitApply(new DynamicObject[] {first, second});
        ThreadPools.awaitIdle();

        for (DynamicObject bill : new DynamicObject[] {first, second}) {
            DynamicObject dy = stored(bill);
            assertEquals("B", dy.getString("billstatus"));
            assertEquals("B", dy.getString("auditstatus"));
            assertEquals(USER, dy.getLong("submiter"));
            assertTrue(dy.getDate("submitdate").after(earlier));
            assertNotNull(dy.getDate("quitapplydate"));
            assertEquals("0", dy.getString("certificationstatus"));
            assertEquals("0", dy.getString("interviewstatus"));
            assertEquals("0", dy.getString("activitystatus"));
            assertEquals("0", dy.getString("certissuestatus"));
            assertEquals("0", activityStatus("htm_interviewhandle", "interviewstatus", bill));
            assertEquals("0", activityStatus("htm_coopcommon", "coopstatus", bill));
            assertEquals(1, records("htm_certifymange", bill).length);
        }
        Map<Long, Integer> changes = changeRecords();
        assertEquals(2, changes.size());
        // first gets 1010. second already carries a submitdate and gets 1030, the same type that a
        // resubmission gets in the next test.
        assertEquals(Integer.valueOf(1010), changes.get(first.getLong("id")));
        assertEquals(Integer.valueOf(1030), changes.get(second.getLong("id")));
        // contract already ended: submit2, and only to the isviewflow bill's person
        assertEquals(Collections.singletonList(Collections.singletonList(1L)), sent("htm_quitapply_submit2"));
        assertTrue(sent("htm_quitapply_submit").isEmpty());
        // Each person gets a quit guide message, whether or not isviewflow is set.
        List<List<Long>> guides = sent("htm_quitguide");
        assertEquals(2, guides.size());
        assertTrue(guides.contains(Collections.singletonList(1L)) && guides.contains(Collections.singletonList(2L)));
    }

    @Test
    public void commitQuitApplyOfQuickBillAndResubmit() {
        // An applytype-2 bill gets no quitapplydate, no interview record and no certificate
        // record. With view flow on and an unended contract, it still sends htm_quitapply_submit
        // to person 3.
        DynamicObject quick = bill("2", 3L, true, new Date(System.currentTimeMillis() + DAY));
        DynamicObject emp = empBill(4L, false);
        SERVICE.commitQuitApply(new DynamicObject[] {quick});
        ThreadPools.awaitIdle();
        assertNull(stored(quick).getDate("quitapplydate"));
        assertEquals(0, records("htm_interviewhandle", quick).length);
        assertEquals(0, records("htm_certifymange", quick).length);
        assertEquals(Collections.singletonList(Collections.singletonList(3L)), sent("htm_quitapply_submit"));

        // a modify submit keeps the open activities and the certificate
        DynamicObject[] again = submitted(emp);
        SERVICE.commitQuitApply(again);
        ThreadPools.awaitIdle();
        assertEquals(Integer.valueOf(1030), changeRecords().get(emp.getLong("id")));
        assertEquals("0", activityStatus("htm_interviewhandle", "interviewstatus", emp));
        assertEquals("0", activityStatus("htm_coopcommon", "coopstatus", emp));
        assertEquals(1, records("htm_certifymange", emp).length);
    }

    @Test
    public void uncommitQuitApplyUndoesTheSubmit() {
        DynamicObject bill = submitted(empBill(1L, true))[0];

        SERVICE.uncommitQuitApply(new DynamicObject[] {bill});

        DynamicObject dy = stored(bill);
        assertEquals("A", dy.getString("billstatus"));
        assertEquals("A", dy.getString("auditstatus"));
        assertNull(dy.getDate("submitdate"));
        // Unsubmit clears these to null rather than 0. It deletes the interview record but keeps
        // the coop record, set to 2.
        assertNull(dy.getString("interviewstatus"));
        assertNull(dy.getString("activitystatus"));
        assertNull(dy.getString("certissuestatus"));
        assertEquals(0, records("htm_interviewhandle", bill).length);
        assertEquals("2", activityStatus("htm_coopcommon", "coopstatus", bill));
        // The single change record for the bill has operate type 1040.
        assertEquals(Collections.singletonMap(bill.getLong("id"), 1040), changeRecords());
    }

    @Test
    public void rejectToSubmitEndsActivitiesAndSavesBill() {
        DynamicObject bill = submitted(empBill(1L, true))[0];

        SERVICE.rejectToSubmit(bill);

        DynamicObject dy = stored(bill);
        // Rejecting sets billstatus G while auditstatus returns to A.
        assertEquals("G", dy.getString("billstatus"));
        assertEquals("A", dy.getString("auditstatus"));
        assertEquals("2", dy.getString("interviewstatus"));
        assertEquals("2", dy.getString("activitystatus"));
        assertEquals("2", activityStatus("htm_interviewhandle", "interviewstatus", bill));
        assertEquals("2", activityStatus("htm_coopcommon", "coopstatus", bill));
        // Rejecting also releases staffing through the staff service's quitTerminate.
        assertTrue(HRMServiceHelper.getCalls().contains("haos.IHAOSStaffUseService.quitTerminate"));
    }

    @Test
    public void handleTerminationWithDataModelOfOneBill() {
        DynamicObject bill = submitted(empBill(1L, true))[0];
        // A process keyed by the bill id, which termination has to abandon.
        WorkflowServiceHelper.startProcess(bill.getString("id"));

        Tuple<Boolean, String> result = SERVICE.handleTerminationWithDataModel(bill.getLong("id"), TERMINATION_MODEL);
        ThreadPools.awaitIdle();

        assertTrue(result.item1);
        assertTerminated(bill, "F");
        DynamicObject dy = stored(bill);
        assertEquals("reason-t", dy.getString("terminationreason"));
        assertEquals("detail-t", dy.getString("terminationdetail"));
        // Termination also sets the certificate issue status to 2.
        assertEquals("2", dy.getString("certissuestatus"));
        assertFalse(WorkflowServiceHelper.inProcess(bill.getString("id")));
        assertEquals(Collections.singletonMap(bill.getLong("id"), 1040), changeRecords());
        assertEquals(Collections.singletonList(Collections.singletonList(1L)), sent("htm_quitapply_term"));
    }

    @Test
    public void handleTerminationWithDataModelOfEffectiveAndDraftBills() {
        DynamicObject effective = submitted(empBill(1L, false))[0];
        // An effective bill keeps billstatus E when terminated.
        effective.set("billstatus", "E");
        BILLS.updateOne(effective);
        // A draft that was never submitted becomes F but publishes no change record. Neither bill
        // has isviewflow, so no term message is sent.
        DynamicObject draft = empBill(2L, false);

        SERVICE.handleTerminationWithDataModel(effective.getLong("id"), TERMINATION_MODEL);
        SERVICE.handleTerminationWithDataModel(draft.getLong("id"), TERMINATION_MODEL);

        assertTerminated(effective, "E");
        DynamicObject dy = stored(draft);
        assertEquals("F", dy.getString("billstatus"));
        assertEquals("2", dy.getString("quitstatus"));
        assertEquals("reason-t", dy.getString("terminationreason"));
        assertEquals(Collections.singletonMap(effective.getLong("id"), 1040), changeRecords());
        assertTrue(sent("htm_quitapply_term").isEmpty());
    }

    @Test
    public void handleTerminationWithDataModelOfList() {
        DynamicObject[] bills = submitted(empBill(1L, true), empBill(2L, true));
        // Only the second bill has a running process; for it, list termination just abandons the
        // workflow, yet both bills get the reason and detail.
        WorkflowServiceHelper.startProcess(bills[1].getString("id"));

        Tuple<Boolean, String> result = SERVICE.handleTerminationWithDataModel(
            Arrays.asList(bills[0].getLong("id"), bills[1].getLong("id")), TERMINATION_MODEL);
        ThreadPools.awaitIdle();

        assertTrue(result.item1);
        assertTerminated(bills[0], "F");
        // the bill in workflow only has its workflow abandoned
        DynamicObject inFlow = stored(bills[1]);
        assertEquals("B", inFlow.getString("billstatus"));
        assertEquals("0", inFlow.getString("interviewstatus"));
        assertFalse(WorkflowServiceHelper.inProcess(bills[1].getString("id")));
        for (DynamicObject bill : bills) {
            assertEquals("reason-t", stored(bill).getString("terminationreason"));
            assertEquals("detail-t", stored(bill).getString("terminationdetail"));
        }
        assertEquals(Collections.singletonList(Collections.singletonList(1L)), sent("htm_quitapply_term"));
    }

    @Test
    public void handleTerminationConfirmsConfirmingBillAndTerminatesOthers() {
        DynamicObject[] bills = submitted(empBill(1L, false), empBill(2L, false));
        // isconfirmed 2 makes handleTermination confirm the bill instead: isconfirmed becomes 1,
        // the status stays the same, and no change record is published.
        bills[0].set("isconfirmed", "2");
        BILLS.updateOne(bills[0]);

        SERVICE.handleTermination(bills[0].getLong("id"));
        SERVICE.handleTermination(bills[1].getLong("id"));

        DynamicObject confirmed = stored(bills[0]);
        assertEquals("1", confirmed.getString("isconfirmed"));
        assertEquals("B", confirmed.getString("billstatus"));
        assertEquals("0", confirmed.getString("quitstatus"));
        assertTerminated(bills[1], "F");
        assertEquals(Collections.singletonMap(bills[1].getLong("id"), 1040), changeRecords());
    }

    @Test
    public void terminateWorkFlowAbandonsRunningInstance() {
        DynamicObject bill = empBill(1L, false);
        WorkflowServiceHelper.startProcess(bill.getString("id"));

        assertTrue(SERVICE.terminateWorkFlow(bill).item1);
        assertFalse(WorkflowServiceHelper.inProcess(bill.getString("id")));
        // nothing running: nothing to abandon
        assertTrue(SERVICE.terminateWorkFlow(bill).item1);
    }

    @Test
    public void handleRevokeWithDataModelOfBills() {
        DynamicObject[] bills = submitted(empBill(1L, true), empBill(2L, false));
        WorkflowServiceHelper.startProcess(bills[1].getString("id"));
        Map<String, Object> data = new HashMap<>();
        // The map uses the keys reason and detail, not the termination model's keys.
        data.put("reason", "reason-r");
        data.put("detail", "detail-r");

        assertTrue(SERVICE.handleRevokeWithDataModel(bills, data).item1);
        ThreadPools.awaitIdle();

        for (DynamicObject bill : bills) {
            DynamicObject dy = stored(bill);
            // Revocation marks synresult W on both bills. The bill with a running process only has
            // its process abandoned and stays B.
            assertEquals("W", dy.getString("synresult"));
            assertEquals("reason-r", dy.getString("terminationreason"));
            assertEquals("detail-r", dy.getString("terminationdetail"));
        }
        assertTerminated(bills[0], "F");
        assertEquals("B", stored(bills[1]).getString("billstatus"));
        assertFalse(WorkflowServiceHelper.inProcess(bills[1].getString("id")));
        assertEquals(Collections.singletonList(Collections.singletonList(1L)), sent("htm_quitapply_term"));
    }

    @Test
    public void handleRevokeWithDataModelOfIds() {
        DynamicObject bill = submitted(empBill(1L, true))[0];
        // The model answers reason and detail. Revoking by id terminates the bill but publishes no
        // change record, whereas termination by id publishes 1040.
        IDataModel model = key -> "reason".equals(key) ? "reason-r" : "detail".equals(key) ? "detail-r" : null;

        assertTrue(SERVICE.handleRevokeWithDataModel(Collections.singletonList(bill.getLong("id")), model).item1);
        ThreadPools.awaitIdle();

        assertTerminated(bill, "F");
        assertEquals("reason-r", stored(bill).getString("terminationreason"));
        assertEquals("detail-r", stored(bill).getString("terminationdetail"));
        assertTrue(changeRecords().isEmpty());
        assertEquals(Collections.singletonList(Collections.singletonList(1L)), sent("htm_quitapply_term"));
    }
}
