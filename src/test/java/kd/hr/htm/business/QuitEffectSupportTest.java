/*
 * Tests the quit effect services against in-memory entity stores and a recording service stub,
 * checking which downstream calls run and what they are passed, how steps are recorded in the
 * bill's change status, and what data is saved. Each test seeds rows through the shared save, row
 * and current helpers, calls one service or upgrade task, and then reads back stored rows,
 * recorded calls or the status list. The setUp method clears the store, the call log and the
 * scheduler's disabled lists, so every test starts empty and no test depends on another's order.
 */
package kd.hr.htm.business;

import static kd.hr.hbp.business.servicehelper.HRMServiceHelper.getCalls;
import static kd.hr.hbp.business.servicehelper.HRMServiceHelper.getLastArgs;
import static kd.hr.hbp.business.servicehelper.HRMServiceHelper.register;
import static kd.hr.hbp.business.servicehelper.HRMServiceHelper.reset;
import static kd.hr.htm.business.servicehelper.HPFSTemplatePropertyHandler.saveHPFSEffectMessage;
import static kd.hr.htm.business.servicehelper.HPFSTemplatePropertyHandler.setPerChgInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static kd.hr.htm.business.TestRows.row;
import static kd.hr.htm.business.TestRows.save;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.init.InitOutMessage;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParam;
import kd.hr.htm.business.domain.service.apply.IQuitApplyService;
import kd.hr.htm.business.domain.service.quit.IQuitEffectCallBizRpcService;
import kd.hr.htm.business.domain.service.quit.IQuitStaffService;
import kd.hr.htm.business.domain.service.resignation.IEffectQuitService;
import kd.hr.htm.business.init.QuitFileInitDataService;
import kd.hr.htm.business.task.QuitApplySyncResultUpgradeTask;
import kd.hr.htm.business.task.SyncPersonPermUpgradeTask;
import kd.sdk.hr.hpfs.utils.ChgRecordMsgUtils;

/** Effect-side services: downstream and staff calls, upgrade tasks, change data, quit file import, person card. */
public class QuitEffectSupportTest {

    /**
     * Contract end date that effect bills carry and that the job relation's history row is
     * expected to end on.
     */
    private static final Date END = day(0, 31);

    /**
     * Day after END, which the contract call is expected to receive as its effect time.
     */
    private static final Date EFFECT = day(1, 1);

    /**
     * Shared scheduler whose disabled job and schedule lists the sync upgrade task fills and setUp
     * empties.
     */
    private static final ScheduleManager SCHEDULER = ServiceFactory.getService(ScheduleManager.class);

    /**
     * Full keys of recorded calls, in the form app.Service.method, as getCalls and getLastArgs
     * return them.
     */
    private static final String CONTRACT = "hlcm.IHLCMService.quitInvalidContract";

    private static final String ABANDON = "hlcm.IHLCMService.abandonSignProcess";

    /**
     * Prefix for the staff service's keys; the method name is appended, as in STAFF +
     * "quitEffect".
     */
    private static final String STAFF = "haos.IHAOSStaffUseService.";

    private static final IQuitStaffService STAFF_SERVICE = IQuitStaffService.getInstance();

    @Before
    public void setUp() {
        // Both stores are cleared so rows, call logs and handlers registered by one test never
        // leak into the next.
        HRBaseServiceHelper.resetStore();
        reset();
        SCHEDULER.getDisabledJobs().clear();
        SCHEDULER.getDisabledSchedules().clear();
    }

    /**
     * GregorianCalendar months start at zero, so day(0, 31) is the last day of the first month and
     * day(1, 1) the day after it.
     */
    private static Date day(int month, int day) {
        return new GregorianCalendar(2024, month, day).getTime();
    }

    private static long bill(Object... keyValues) {
        return save("htm_quitapply", keyValues).getLong("id");
    }

    private static List<String> status(DynamicObject bill) {
        return ChgRecordMsgUtils.getStatus(bill);
    }

    /**
     * Reloads the bill from the store, so the check sees the persisted value rather than the
     * in-memory object.
     */
    private static String stored(long billId, String field) {
        return new HRBaseServiceHelper("htm_quitapply").loadDynamicObject(billId).getString(field);
    }

    /**
     * An empty field list is passed, and a null filter turns into a null array, so every row of
     * the entity is returned.
     */
    private static DynamicObject[] all(String entity, QFilter filter) {
        return new HRBaseServiceHelper(entity).query("", filter == null ? null : filter.toArray());
    }

    /** A current row of employee 8. */
    private static void current(String entity, Object... keyValues) {
        // Saved first with the version flags, then overwritten with the caller's key values and
        // saved again, so a caller's value wins over a default of the same key.
        DynamicObject dy = save(entity, "employee", 8L, "datastatus", "1", "businessstatus", "1", "iscurrentversion", "1");
        row(entity, keyValues).getValues().forEach(dy::set);
        new HRBaseServiceHelper(entity).saveOne(dy);
    }

    /**
     * The change action id 1090 is fixed; only its isnewchgaction flag varies, which picks the new
     * or the legacy effect path.
     */
    private static DynamicObject effectBill(boolean newAction) {
        return save("htm_quitapply", "contractenddate", END,
                "affaction", row("hpfs_chgaction", "id", 1090L, "isnewchgaction", newAction));
    }

    private static void callBiz(DynamicObject bill) {
        IQuitEffectCallBizRpcService.getInstance().callRpcService(bill);
    }

    @Test
    public void newActionRecordsBothStepsAndSkipsThemOnceDone() {
        DynamicObject bill = effectBill(true);
        callBiz(bill);
        assertTrue(status(bill).containsAll(Arrays.asList("180", "160")));
        // The contract call's first argument is a map, and its effecttime is the day after the
        // bill's contract end date.
        assertEquals(EFFECT, ((Map<?, ?>) getLastArgs(CONTRACT)[0]).get("effecttime"));
        callBiz(bill);
        // Calls are not reset between the two runs, so the count covers both of them.
        assertEquals(6, getCalls().size());
    }

    @Test
    public void failingContractRecords185AndRunsAgain() {
        DynamicObject bill = effectBill(true);
        // The contract step now throws, which is recorded as 185 while the abandon step still
        // records 160.
        register("hlcm", "IHLCMService", "quitInvalidContract", a -> {
            throw new KDBizException("hlcm down");
        });
        callBiz(bill);
        assertTrue(status(bill).containsAll(Arrays.asList("185", "160")));
        // Clears the call log and the failing handler, so the second run's calls can be compared
        // exactly.
        reset();
        callBiz(bill);
        assertEquals(Arrays.asList(CONTRACT, ABANDON), getCalls());
        // The list holds exactly 160 then 180, so the failed 185 entry is replaced rather than
        // kept beside the success.
        assertEquals(Arrays.asList("160", "180"), status(bill));
    }

    @Test
    public void legacyActionCallsEveryService() {
        DynamicObject bill = effectBill(false);
        callBiz(bill);
        assertEquals(Arrays.asList(CONTRACT, "ham.IHAMQuitService.quitEffectHam", "hdm.IPartBillService.quitNotice",
                "hdm.ITransferService.dealPersonQuit", "hdm.IRegBillService.executePersonQuitEffect", ABANDON), getCalls());
    }

    @Test
    public void certificationStatusFollowsIssueStatusAndLog() {
        // issue status, certification status before, after; only bill 3 has an issue log
        String[][] bills = {{"1", null, "1"}, {"0", null, "0"}, {null, null, "0"}, {"2", null, "1"}, {"2", null, "0"},
            {"0", "1", "1"}};
        // Only the issue and certification status columns are saved; the third column is the value
        // expected afterwards.
        long[] ids = new long[bills.length];
        for (int i = 0; i < bills.length; i++) {
            ids[i] = bill("certissuestatus", bills[i][0], "certificationstatus", bills[i][1]);
        }
        // Bill 3 gets a manage record with a log entry, and ends with status 1 although its issue
        // status is the same as bill 4's.
        save("htm_certifylog", "certifyhandle", save("htm_certifymange", "quitapply", ids[3]).getLong("id"));
        // Bill 4 gets a manage record but no log, and ends with status 0.
        save("htm_certifymange", "quitapply", ids[4]);
        IEffectQuitService.getInstance().executeCertificationStatusUpdate();
        for (int i = 0; i < bills.length; i++) {
            assertEquals(bills[i][2], stored(ids[i], "certificationstatus"));
        }
    }

    @Test
    public void syncResultUpgradeConvertsAndDisablesSchedule() {
        // Columns are quitstatus, synresult before, and synresult after; for example quitstatus 0
        // with synresult 1 becomes W.
        String[][] bills = {{"0", "0", "N"}, {"0", "1", "W"}, {"1", "0", "Y"}, {"2", "1", "W"}};
        long[] ids = new long[bills.length];
        for (int i = 0; i < bills.length; i++) {
            ids[i] = bill("quitstatus", bills[i][0], "synresult", bills[i][1]);
        }
        new QuitApplySyncResultUpgradeTask().execute(RequestContext.get(), new HashMap<>());
        for (int i = 0; i < bills.length; i++) {
            assertEquals(bills[i][2], stored(ids[i], "synresult"));
        }
        // One job id and one schedule id are expected to be disabled; the ids are compared as they
        // stand.
        assertEquals(Collections.singletonList("4O/+Y9NK1E7X"), SCHEDULER.getDisabledJobs());
        assertEquals(Collections.singletonList("4O////0RYC/J"), SCHEDULER.getDisabledSchedules());
    }

    @Test
    public void permUpgradeMovesQuitHandleItem() {
        // The task reads this dev parameter; with its value true it writes one move record for the
        // quit handle entity, flagged as a new change action.
        save("hpfs_devparamconfig", "businesskey", "htm_quit_hpfs_new", "businessvalue", "true");
        new SyncPersonPermUpgradeTask().execute(RequestContext.get(), new HashMap<>());
        DynamicObject[] moves = all("hrcs_permitemmove", null);
        assertEquals(1, moves.length);
        assertEquals("htm_quithandle", moves[0].getString("entitytype"));
        assertTrue(moves[0].getBoolean("newchgaction"));
    }

    private static DynamicObject hpfsBill(Object actionId) {
        // Seeds employee 8's current hrpi_cmpemp row, which the effect message turns into a
        // history row.
        current("hrpi_cmpemp", "boid", 71L);
        return save("htm_quitapply", "employee", 8L, "affaction", actionId, "quiteffectdate", EFFECT, "contractenddate", END);
    }

    @Test
    public void effectMessageFillsRosterSavesHistoryAndListsFailures() {
        DynamicObject bill = hpfsBill(1090L);
        // The bill's roster starts with a single entry for depemp 31; the message is expected to
        // add an entry for depemp 32.
        bill.getDynamicObjectCollection("entry_b_depemp").addNew().set("b_d_tid", 31L);
        current("hrpi_empposorgrel", "depemp", 31L, "position", 41L, "org", 51L);
        current("hrpi_empposorgrel", "depemp", 32L, "position", 42L, "org", 52L);
        // The roster's org is taken from these hspm_ermanfile rows: entry 2 gets 62 here rather
        // than 52 from the position relation.
        current("hspm_ermanfile", "depemp", 31L, "org", 61L);
        current("hspm_ermanfile", "depemp", 32L, "org", 62L);
        current("hrpi_empjobrel", "job", 81L);
        current("hrpi_emporgrelall");
        current("hrpi_empentrel");
        current("hrpi_ermanfile", "filetype", 1050L);
        current("hrpi_ermanfile", "filetype", 1020L);
        Date lastWorkDay = day(0, 30);
        // Copies last work day and the three dependency fields onto the bill; the message stamps
        // them onto the history rows it saves.
        row("htm_quitapply", "lastworkdate", lastWorkDay, "adependencytype", 3L, "adependency", 4L, "aempgroup", 5L)
                .getValues().forEach(bill::set);

        // An empty result means no bill failed.
        assertTrue(saveHPFSEffectMessage(new DynamicObject[] {bill}).isEmpty());

        List<DynamicObject> roster = bill.getDynamicObjectCollection("entry_b_depemp");
        assertEquals(2, roster.size());
        assertEquals(62L, roster.get(1).get("b_d_org"));
        assertEquals("2", roster.get(1).get("b_d_chgtype"));
        QFilter history = new QFilter("iscurrentversion", "=", false);
        // Each row saved with iscurrentversion false is a history version; hrpi_cmpemp's version
        // gets businessstatus 2.
        assertEquals("2", all("hrpi_cmpemp", history)[0].getString("businessstatus"));
        assertEquals(END, all("hrpi_empjobrel", history)[0].getDate("enddate"));
        for (String entity : new String[] {"hrpi_emporgrelall", "hrpi_empposorgrel", "hrpi_empentrel", "hrpi_ermanfile"}) {
            DynamicObject[] stamped = all(entity, history);
            // hrpi_empposorgrel and hrpi_ermanfile had two current rows each, so two history
            // versions each; the other entities had one.
            assertEquals(entity, "hrpi_empposorgrel".equals(entity) || "hrpi_ermanfile".equals(entity) ? 2 : 1, stamped.length);
            Arrays.stream(stamped).forEach(dy -> assertEquals(entity, lastWorkDay, dy.getDate("lastworkdate")));
        }
        DynamicObject[] files = all("hrpi_ermanfile", history);
        // Only the first file row, with filetype 1050, receives the bill's dependency type,
        // dependency and group (3, 4, 5); the 1020 row keeps null.
        assertEquals(Arrays.asList(3L, 4L, 5L), Arrays.asList(files[0].get("dependencytype"), files[0].get("dependency"), files[0].get("empgroup")));
        assertNull(files[1].get("dependencytype"));
        assertTrue(status(bill).contains("200"));
        // A bill without a change action fails and its id is returned, while the second hpfsBill
        // in the same call succeeds.
        DynamicObject noAction = save("htm_quitapply", "quiteffectdate", EFFECT);
        assertEquals(Collections.singletonList(noAction.getLong("id")),
                saveHPFSEffectMessage(new DynamicObject[] {noAction, hpfsBill(1090L)}));
    }

    @Test
    public void perChgInfoIsEncodedOnBill() {
        DynamicObject bill = hpfsBill(1090L);
        setPerChgInfo(new DynamicObject[] {bill});
        // perchginfo holds JSON whose entityRecord maps each entity name to a list of changes; the
        // hrpi_cmpemp change has chgMode 2.
        assertEquals("2", JSON.parseObject(bill.getString("perchginfo")).getJSONObject("entityRecord")
                .getJSONArray("hrpi_cmpemp").getJSONObject(0).getString("chgMode"));
    }

    @Test
    public void quitFileImportValidatesAndSavesPassedRows() {
        // employees E2-E5: E3 not yet ended, E4 with a quit file
        long[] labourStatus = {1020L, 1010L, 1020L, 1020L};
        // Employees E2 to E5 get boids 202 to 205 and a validity period covering the year; E3
        // alone has labour status 1010.
        for (int i = 0; i < labourStatus.length; i++) {
            save("hrpi_employee", "boid", 202L + i, "empnumber", "E" + (2 + i), "startdate", day(0, 1), "enddate",
                    day(11, 31), "iscurrentversion", true, "labrelstatusprd", row("p", "id", labourStatus[i]));
        }
        // The existing quit file for boid 204 is what makes E4's row a duplicate import; it also
        // counts toward the two rows stored after save.
        save("htm_quitfileinfo", "employee", 204L);
        // Row ids are 1 to 6, so E9 is row 1, both E2 rows are 2 and 3, and E5, the only one
        // expected to pass, is row 6.
        String[] numbers = {"E9", "E2", "E2", "E3", "E4", "E5"};
        List<Map<String, Object>> rows = new ArrayList<>();
        List<DynamicObject> files = new ArrayList<>();
        Map<Long, HashSet<Long>> idMapping = new HashMap<>();
        for (int i = 0; i < numbers.length; i++) {
            files.add(row("htm_quitfileinfo", "id", 901L + i, "number", numbers[i], "contractenddate", day(i + 1, 1)));
            rows.add(new HashMap<>(files.get(i).getValues()));
            rows.get(i).put("id", i + 1L);
            // Maps each file id (901 to 906) to its import row id, so that messages come back
            // keyed by row id.
            idMapping.put(901L + i, new HashSet<>(Collections.singleton(i + 1L)));
        }
        QuitFileInitDataService service = new QuitFileInitDataService();
        service.setInitData(rows, files, idMapping);
        service.validate();
        // Row 1 has no matching employee, rows 2 and 3 match the same period, row 4 fails the end
        // check and row 5 is a repeat import.
        Map<Long, InitOutMessage> messages = service.getInitOutParam().getData();
        assertEquals("该离职人员不存在。", messages.get(1L).getMessage());
        assertTrue(messages.get(2L).getMessage().contains("多行数据匹配同一段"));
        assertTrue(messages.get(3L).getMessage().contains("多行数据匹配同一段"));
        assertTrue(messages.get(4L).getMessage().contains("用工终止后"));
        assertTrue(messages.get(5L).getMessage().contains("不允许重复导入"));
        assertTrue(messages.get(6L).getSuccess());

        // The current user id is set before save, and the saved file's creator is expected to
        // equal it.
        RequestContext.get().setCurrUserId(77L);
        service.save();
        // Only row 6 is saved as file 906, linked to E5's boid 205; with the seeded file, two rows
        // are stored.
        assertEquals(2, all("htm_quitfileinfo", null).length);
        DynamicObject saved = new HRBaseServiceHelper("htm_quitfileinfo").loadDynamicObject(906L);
        assertEquals(205L, saved.getLong("employee"));
        assertEquals(77L, saved.getLong("creator"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void personCardApplyTypeAndHrBusinessUnit() {
        DynamicObject file = new DynamicObject("hspm_ermanfile");
        String[][] people = {{"superiorinfo", "Boss"}, {"chargeinfo", "Lead1"}, {"chargeinfo", "Lead2"}};
        // One superior entry and two charge entries; the card reads the superior and the first and
        // second charge entries.
        for (String[] person : people) {
            DynamicObject entry = file.getDynamicObjectCollection(person[0]).addNew();
            entry.set("name", person[1]);
            entry.set("headsculpture", person[1] + ".png");
        }
        new HRBaseServiceHelper("hspm_ermanfile").saveOne(file);
        DynamicObject bill = row("htm_quitapply", "applytype", "1", "ermanfile", file);
        IQuitApplyService service = IQuitApplyService.getInstance();
        Map<String, Object> card = service.buildPersonCardParams(bill);
        assertEquals("Boss", ((Map<String, Object>) card.get("superior")).get("name"));
        assertEquals("Lead1.png", ((Map<String, Object>) card.get("orgleader")).get("headsculpture"));
        assertEquals("Lead2", ((Map<String, Object>) card.get("orgleader2")).get("name"));
        // applytype 1 counts as an employee apply and 2 does not, whichever entity carries it.
        assertTrue(service.isEmpApply(bill));
        assertFalse(service.isEmpApply(row("htm_quickquit", "applytype", "2")));
        long org = save("haos_adminorghr", "hrbu", row("bos_org", "id", 99L)).getLong("id");
        // The admin org's hrbu id is returned, and null when the org has no hrbu.
        assertEquals(Long.valueOf(99L), service.getOrgByAdminOrg(org));
        assertNull(service.getOrgByAdminOrg(save("haos_adminorghr", "name", "no unit").getLong("id")));
    }

    private static DynamicObject staffBill() {
        // dephis (21) and aaffiliateadminorg (22) differ, so the tests can tell which one supplied
        // the admin org.
        return save("htm_quitapply", "employee", 8L, "dephis", 21L, "aaffiliateadminorg", 22L);
    }

    private static Map<?, ?> staffArgs(String method) {
        Object arg = getLastArgs(STAFF + method)[0];
        // Batch senders pass a list, and single senders pass a map; either way the first map is
        // returned.
        return (Map<?, ?>) (arg instanceof List ? ((List<?>) arg).get(0) : arg);
    }

    @Test
    public void everyNoticeTellsStaffService() throws Exception {
        DynamicObject bill = staffBill();
        STAFF_SERVICE.sendQuitActivityMsg(bill.getLong("id"), "interview");
        STAFF_SERVICE.sendQuitTermMsg(bill);
        STAFF_SERVICE.sendQuitEffectMsg(bill);
        STAFF_SERVICE.sendQuitSubmitMsg(new DynamicObject[] {bill});
        STAFF_SERVICE.sendQuitBillModifyMsg(new DynamicObject[] {bill});
        String[] methods = {"quitActivity", "quitTerminate", "quitEffect", "quitSubmit", "quitModify"};
        // Each of the five senders makes exactly one staff call, in the order the methods list
        // gives.
        assertEquals(methods.length, getCalls().size());
        for (int i = 0; i < methods.length; i++) {
            assertEquals(STAFF + methods[i], getCalls().get(i));
            assertEquals(bill.getLong("id"), staffArgs(methods[i]).get("billid"));
            // Every call carries the dephis value 21, not aaffiliateadminorg's 22.
            assertEquals(21L, staffArgs(methods[i]).get("adminorg"));
        }
        assertEquals("interview", staffArgs("quitActivity").get("activitytype"));
    }

    @Test
    public void staffUseByBillAndAdminOrgKey() {
        DynamicObject bill = staffBill();
        StaffQueryOutParam out = new StaffQueryOutParam();
        out.setId(bill.getLong("id"));
        // The stub returns a data list with one result whose id is the bill id; queryStaffUseInfos
        // is expected to key the result by that id.
        register("haos", "IHAOSStaffUseService", "queryStaffUse", a -> Collections.singletonMap("data", Collections.singletonList(out)));
        assertSame(out, STAFF_SERVICE.queryStaffUseInfos(new DynamicObject[] {bill}, "k").get(bill.getLong("id")));
        // dephis is picked when the property collection has it; otherwise aaffiliateadminorg is
        // the fallback.
        assertEquals("dephis", STAFF_SERVICE.getStaffAdminorgKey(new DataEntityPropertyCollection(Arrays.asList("x", "dephis"))));
        assertEquals("aaffiliateadminorg", STAFF_SERVICE.getStaffAdminorgKey(new DataEntityPropertyCollection(Arrays.asList("x"))));
    }

    @Test
    public void newEffectStaffStepRecordsItsFailure() {
        DynamicObject bill = staffBill();
        register("haos", "IHAOSStaffUseService", "quitEffect", a -> {
            throw new KDBizException("haos down");
        });
        STAFF_SERVICE.sendQuitEffectMsgNew(bill);
        // A failed staff step is recorded as 155, and it is the only status on the bill.
        assertEquals(Collections.singletonList("155"), status(bill));
    }
}
