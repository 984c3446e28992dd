/*
 * Tests the QuitApplyHelper lookups for an open quit bill. These run either by person id
 * (getExistBill, getEmpBill) or by employment file id (the New variants), and each takes a bill id
 * to exclude, with 0L excluding none. setUp stores three employment files: two of employee 501 and
 * one of 502. This lets a lookup by one file be shown to reach the bills under the employee's
 * other file. Bills are created with the helper's own generate and save, and results are compared
 * by id.
 */
package kd.hr.htm.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.htm.business.domain.repository.QuitApplyHelper;

/** Quit bill reads and writes of QuitApplyHelper on bills stored in the stand-in. */
public class QuitApplyHelperTest {

    private static final QuitApplyHelper HELPER = QuitApplyHelper.getInstance();

    /**
     * fileA1 and fileA2 both belong to employee 501; fileB belongs to 502.
     */
    private long fileA1;
    private long fileA2;
    private long fileB;

    @Before
    public void setUp() {
        HRBaseServiceHelper.resetStore();
        fileA1 = file(501L);
        fileA2 = file(501L);
        fileB = file(502L);
    }

    private static long file(long employeeId) {
        // Only the employee is set, which is what links files of the same employee.
        DynamicObject file = new DynamicObject("hspm_ermanfile");
        file.set("employee", employeeId);
        return new HRBaseServiceHelper("hspm_ermanfile").saveOne(file).getLong("id");
    }

    /** A bill of employee e (person e + 100) under employment file. */
    private static long bill(long employee, long file, String billStatus, String quitStatus, String applyType) {
        DynamicObject bill = HELPER.generate();
        bill.set("employee", employee);
        bill.set("person", employee + 100);
        bill.set("ermanfile", file);
        bill.set("billstatus", billStatus);
        bill.set("quitstatus", quitStatus);
        bill.set("applytype", applyType);
        HELPER.save(bill);
        return bill.getLong("id");
    }

    /**
     * Null-safe, so a lookup that found nothing compares cleanly with assertNull or assertEquals.
     */
    private static Long id(DynamicObject dy) {
        return dy == null ? null : dy.getLong("id");
    }

    private static Set<Long> ids(DynamicObject[] dys) {
        return Arrays.stream(dys).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
    }

    @Test
    public void existBillChecks() {
        long submitted = bill(501L, fileA2, "B", "0", "1");
        bill(501L, fileA1, "C", "1", "1");
        // B bill under another file of the same employee is found; C not pending is not
        assertEquals(Long.valueOf(submitted), id(HELPER.getExistBillNew(fileA1, 0L)));
        // With submitted excluded, only the C bill with quitstatus 1 is left, and it is not
        // counted.
        assertNull(HELPER.getExistBillNew(fileA1, submitted));
        // Person 601 is employee 501 + 100, so the person-based check finds the same bill.
        assertEquals(Long.valueOf(submitted), id(HELPER.getExistBill(601L, 0L)));
        long approving = bill(501L, fileA1, "C", "0", "1");
        // A C bill with quitstatus 0 does count. Looking up from fileA2 with submitted excluded
        // reaches it under fileA1.
        assertEquals(Long.valueOf(approving), id(HELPER.getExistBillNew(fileA2, submitted)));
        bill(502L, fileB, "D", "0", "2");
        Set<Long> expected = new HashSet<>(Arrays.asList(submitted, approving));
        assertEquals(expected, ids(HELPER.getExistBillsNew(Collections.singletonList(fileA1))));
        assertEquals(expected, ids(HELPER.getExistBills(Collections.singletonList(601L))));
        // Three bills: submitted and approving of employee 501, plus employee 502's D bill with
        // applytype 2.
        assertEquals(3, HELPER.getExistBillsNew(Arrays.asList(fileA1, fileB)).length);
        // an unknown employment file finds nothing
        assertNull(HELPER.getExistBillNew(999L, 0L));
        assertEquals(0, HELPER.getExistBillsNew(Collections.singletonList(999L)).length);
    }

    @Test
    public void empBillChecks() {
        // Employee 502's applytype-2 bill and its F bill are both ignored by the Emp checks.
        bill(502L, fileB, "B", "0", "2");
        bill(502L, fileB, "F", "0", "1");
        long resigned = bill(502L, fileB, "C", "1", "1");
        // only EMP bills outside E/F; the new check also wants a pending quit status
        assertEquals(Long.valueOf(resigned), id(HELPER.getEmpBill(602L, 0L)));
        assertNull(HELPER.getEmpBill(602L, resigned));
        assertNull(HELPER.getEmpBillNew(fileB, 0L));
        long draft = bill(502L, fileB, "A", "0", "1");
        // A draft with quitstatus 0 satisfies the new check, and excluding its own id leaves
        // nothing.
        assertEquals(Long.valueOf(draft), id(HELPER.getEmpBillNew(fileB, 0L)));
        assertNull(HELPER.getEmpBillNew(fileB, draft));
        assertNull(HELPER.getEmpBillNew(999L, 0L));
    }
}
