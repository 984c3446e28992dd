/*
 * Checks that EnhanceHRMServiceHelper.callBizInterface passes its request map to the registered
 * app service and returns that service's answer. It also checks that calling a service that is not
 * registered yields an empty map instead of an exception. setUp resets the registrations and the
 * call log before each test.
 */
package kd.hr.htm.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.htm.business.servicehelper.EnhanceHRMServiceHelper;

/** Calls into other HR apps through EnhanceHRMServiceHelper. */
public class EnhanceHRMServiceHelperTest {

    @Before
    public void setUp() {
        HRMServiceHelper.reset();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void answersWhatTheServiceAnswers() {
        HRMServiceHelper.register("hdm", "ITestService", "echo", args -> {
            // The echo copies the request and adds success true, so person_id 7 coming back proves
            // the request reached the service.
            Map<String, Object> answer = new HashMap<>((Map<String, Object>) args[0]);
            answer.put("success", true);
            return answer;
        });
        Map<String, Object> request = new HashMap<>();
        request.put("person_id", 7L);
        Map<String, Object> answer = EnhanceHRMServiceHelper.callBizInterface("hdm", "ITestService", "echo", request);
        assertEquals(7L, answer.get("person_id"));
        assertEquals(true, answer.get("success"));
        // The log records the call as app, service and method joined by dots.
        assertEquals("hdm.ITestService.echo", HRMServiceHelper.getCalls().get(0));
    }

    @Test
    public void failureGivesAnEmptyMap() {
        // not deployed
        assertTrue(EnhanceHRMServiceHelper.callBizInterface("hdm", "INoService", "m", new HashMap<>()).isEmpty());
    }
}
