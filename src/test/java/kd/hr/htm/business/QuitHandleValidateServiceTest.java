/*
 * Checks that confirm-quit validation gives the same verdict and message whether it is handed a
 * stored bill's id or the bill object itself, and fixes the exact messages it returns. Each test
 * builds a complete bill, changes one or more fields, then passes it to check, which saves it into
 * the store that setUp clears before every test and runs both call forms. Together the
 * expectations fix the order of the checks: empty required fields are reported even when the quit
 * status would also fail. A confirmed bill's message quotes the day after its contract end date.
 */
package kd.hr.htm.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.htm.business.domain.service.handle.IQuitHandleValidateService;

/** Confirm-quit validation on bills stored in the stand-in, by id and by object. */
public class QuitHandleValidateServiceTest {

    private static final IQuitHandleValidateService SERVICE = IQuitHandleValidateService.getInstance();

    @Before
    public void setUp() {
        // Clears rows saved by earlier tests, so every lookup by id sees only the bill the current
        // test stored.
        HRBaseServiceHelper.resetStore();
    }

    /**
     * A bare reference holding only an id; the validation treats an id of 0 as an empty reference,
     * as the second half of missingRequiredFieldsFailNamingThem expects.
     */
    private static DynamicObject ref(String entity, long id) {
        DynamicObject dy = new DynamicObject(entity);
        dy.set("id", id);
        return dy;
    }

    /** A complete bill: pending, submitted, not confirmed, contract ending 2024-03-31. */
    private static DynamicObject bill() throws Exception {
        DynamicObject bill = new DynamicObject("htm_quitapply");
        bill.set("name", "Li Lei");
        // Quit status "0" is the one value these tests expect to pass; "1" is rejected in
        // billNotPendingOrNotProcessingFails.
        bill.set("quitstatus", "0");
        bill.set("billstatus", "B");
        bill.set("isconfirmed", "0");
        bill.set("contractenddate", new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-31"));
        bill.set("affaction", ref("hpfs_chgaction", 1090L));
        bill.set("ahrbu", ref("bos_org", 11L));
        bill.set("aaffiliateadminorg", ref("haos_adminorghr", 12L));
        bill.set("aempgroup", ref("hbss_empgroup", 13L));
        return bill;
    }

    /** Stores the bill, checks it by id and as the object; both must agree. */
    private static Tuple<Boolean, String> check(DynamicObject bill) {
        // The id lookup below reads bill.getLong("id") after this call and drops the return value,
        // so it relies on saveOne putting the new id on the passed bill itself.
        new HRBaseServiceHelper("htm_quitapply").saveOne(bill);
        Tuple<Boolean, String> byId = SERVICE.confirmQuitValidate(bill.getLong("id"));
        Tuple<Boolean, String> byObject = SERVICE.confirmQuitValidate(bill);
        // Comparing both parts of the pair means any difference between loading by id and using
        // the passed object fails every test that goes through check.
        assertEquals(byId.item1, byObject.item1);
        assertEquals(byId.item2, byObject.item2);
        return byId;
    }

    @Test
    public void completePendingSubmittedBillPasses() throws Exception {
        // These three bill statuses pass; the four statuses tried in
        // billNotPendingOrNotProcessingFails fail, with quit status left at "0".
        for (String billStatus : new String[] {"B", "C", "D"}) {
            DynamicObject bill = bill();
            bill.set("billstatus", billStatus);
            Tuple<Boolean, String> result = check(bill);
            assertTrue(billStatus, result.item1);
            // On success the message is the empty string, not null.
            assertEquals("", result.item2);
        }
    }

    @Test
    public void missingRequiredFieldsFailNamingThem() throws Exception {
        DynamicObject bill = bill();
        bill.set("contractenddate", null);
        Tuple<Boolean, String> result = check(bill);
        assertFalse(result.item1);
        // The message names each empty field by its property name and leaves out filled ones, such
        // as ahrbu here.
        assertTrue(result.item2, result.item2.contains("contractenddate"));
        assertFalse(result.item2, result.item2.contains("ahrbu"));

        // a reference with id 0 and a blank value count as empty too; checked before the statuses
        bill = bill();
        bill.set("aempgroup", ref("hbss_empgroup", 0L));
        bill.set("ahrbu", " ");
        bill.set("quitstatus", "1");
        result = check(bill);
        assertFalse(result.item1);
        assertTrue(result.item2, result.item2.contains("aempgroup") && result.item2.contains("ahrbu"));
        // contractenddate is filled in this fresh bill, so it must not be named even though other
        // fields are empty.
        assertFalse(result.item2, result.item2.contains("contractenddate"));
    }

    @Test
    public void billNotPendingOrNotProcessingFails() throws Exception {
        DynamicObject bill = bill();
        bill.set("quitstatus", "1");
        Tuple<Boolean, String> result = check(bill);
        assertFalse(result.item1);
        // A quit status other than "0" gives this exact message while all required fields are
        // filled.
        assertEquals("只可对离职状态为“待离职”的单据进行操作。", result.item2);

        // Only the bill status varies here, so each of these four fails on the bill-status check
        // with one shared message.
        for (String billStatus : new String[] {"A", "E", "F", "G"}) {
            bill = bill();
            bill.set("billstatus", billStatus);
            result = check(bill);
            assertFalse(billStatus, result.item1);
            assertEquals("只可对单据状态为”已提交/审批中/审批通过（待生效）”的单据进行操作。", result.item2);
        }
    }

    @Test
    public void confirmedBillFailsWithTheDayAfterContractEnd() throws Exception {
        DynamicObject bill = bill();
        bill.set("isconfirmed", "1");
        Tuple<Boolean, String> result = check(bill);
        assertFalse(result.item1);
        // Worked date: the contract ends 2024-03-31, so the message quotes 2024-04-01, one day
        // later in yyyy-MM-dd form, together with the bill's name.
        assertEquals("“Li Lei”已成功确认离职，离职将于“2024-04-01”正式生效，无需重复操作。", result.item2);
    }
}
