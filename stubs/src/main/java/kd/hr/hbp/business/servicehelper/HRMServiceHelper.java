/*
 * Stand-in for the platform's HRMServiceHelper: calls into other HR apps go through one registry
 * keyed "app.service.method"; every call is recorded, an unregistered one fails like an
 * undeployed service. The default answers below work on the stand-in store.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

@SuppressWarnings("unchecked")
public final class HRMServiceHelper {

    private static final Map<String, Function<Object[], Object>> DEFAULTS = new HashMap<>();

    private static final Map<String, Function<Object[], Object>> SERVICES = new ConcurrentHashMap<>();

    private static final Map<String, Function<Map<String, Object>, Map<String, Object>>> RULES = new ConcurrentHashMap<>();

    private static final List<String> CALLS = new CopyOnWriteArrayList<>();

    private static final Map<String, Object[]> LAST_ARGS = new ConcurrentHashMap<>();

    static {
        registerDefault("hrpi", "IHRPIPersonSyncService", "listFieldsFilterInfo",
                a -> new HRBaseServiceHelper((String) a[2]).query("", new QFilter[]{(QFilter) a[1]}));
        registerDefault("hrpi", "IHRPIEmployeeService", "getEmployeeStatus", a -> employeeStatus((List<Long>) a[0]));
        registerDefault("brm", "IBRMRuleService", "batchCallRuleEngineDif", a -> callRules((List<Map<String, Object>>) a[0]));
        registerDefault("hbpm", "IStandardPositionService", "disableDarkPosition", a -> disablePositions((List<Map<String, Object>>) a[0]));
        registerDefault("hrcs", "IHRCSStrategyService", "getHrBuByBusinessType", a -> hrBus((Map<Long, Set<Long>>) a[0]));
        registerPlain("hlcm", "IHLCMService", "quitInvalidContract");
        registerPlain("hlcm", "IHLCMService", "abandonSignProcess");
        registerPlain("ham", "IHAMQuitService", "quitEffectHam");
        registerPlain("hdm", "IPartBillService", "quitNotice");
        registerPlain("hdm", "ITransferService", "dealPersonQuit");
        registerPlain("hdm", "IRegBillService", "executePersonQuitEffect");
        registerPlain("haos", "IHAOSStaffUseService", "quitActivity");
        registerPlain("haos", "IHAOSStaffUseService", "quitTerminate");
        registerPlain("haos", "IHAOSStaffUseService", "quitEffect");
        registerPlain("haos", "IHAOSStaffUseService", "quitSubmit");
        registerPlain("haos", "IHAOSStaffUseService", "quitModify");
        registerPlain("haos", "IHAOSStaffUseService", "queryStaffUse");
    }

    public static Object invokeHRMPService(String app, String service, String method, Object[] args) {
        return invoke(app + "." + service + "." + method, args);
    }

    public static Object invokeHRService(String app, String service, String method, Object[] args) {
        return invoke(app + "." + service + "." + method, args);
    }

    private static Object invoke(String key, Object[] args) {
        CALLS.add(key);
        LAST_ARGS.put(key, args == null ? new Object[0] : args);
        Function<Object[], Object> answer = SERVICES.get(key);
        if (answer == null) {
            throw new KDBizException("Service not deployed: " + key);
        }
        return answer.apply(args);
    }

    /** Host: answers the call app.service.method with answer(args). */
    public static void register(String app, String service, String method, Function<Object[], Object> answer) {
        SERVICES.put(app + "." + service + "." + method, answer);
    }

    /** Host: the rule of a rule engine scene, mapping a request's inputParams to match results. */
    public static void registerRule(String sceneNumber, Function<Map<String, Object>, Map<String, Object>> rule) {
        RULES.put(sceneNumber, rule);
    }

    /** Host: back to the default answers, no rules, no recorded calls. */
    public static void reset() {
        SERVICES.clear();
        SERVICES.putAll(DEFAULTS);
        RULES.clear();
        CALLS.clear();
        LAST_ARGS.clear();
    }

    /** Host: the "app.service.method" of every call so far (live). */
    public static List<String> getCalls() {
        return CALLS;
    }

    /** Host: the arguments of the last call of "app.service.method", or null. */
    public static Object[] getLastArgs(String key) {
        return LAST_ARGS.get(key);
    }

    private static void registerDefault(String app, String service, String method, Function<Object[], Object> answer) {
        DEFAULTS.put(app + "." + service + "." + method, answer);
        SERVICES.put(app + "." + service + "." + method, answer);
    }

    /** A whole other app: keeps the call and answers {"success": true}. */
    private static void registerPlain(String app, String service, String method) {
        registerDefault(app, service, method, a -> {
            Map<String, Object> result = new HashMap<>();
            result.put("success", true);
            return result;
        });
    }

    private static Map<Long, DynamicObject> employeeStatus(List<Long> boids) {
        QFilter filter = new QFilter("boid", "in", boids).and(new QFilter("iscurrentversion", "=", true));
        Map<Long, DynamicObject> result = new HashMap<>();
        for (DynamicObject row : new HRBaseServiceHelper("hrpi_employee").query("", filter.toArray())) {
            result.put(row.getLong("boid"), row);
        }
        return result;
    }

    private static List<Map<String, Object>> callRules(List<Map<String, Object>> requests) {
        List<Map<String, Object>> responses = new ArrayList<>(requests.size());
        for (Map<String, Object> request : requests) {
            Map<String, Object> response = new HashMap<>();
            response.put("serialNumber", request.get("serialNumber"));
            Function<Map<String, Object>, Map<String, Object>> rule = RULES.get(String.valueOf(request.get("sceneNumber")));
            if (rule == null) {
                response.put("responseCode", "404");
            } else {
                Map<String, Object> match = rule.apply((Map<String, Object>) request.get("inputParams"));
                response.put("responseCode", "200");
                response.put("policyResults", Collections.singletonList(Collections.singletonMap("ruleResults",
                        Collections.singletonList(Collections.singletonMap("matchResults", match)))));
            }
            responses.add(response);
        }
        return responses;
    }

    private static Map<String, Object> disablePositions(List<Map<String, Object>> params) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_positionhr");
        for (Map<String, Object> param : params) {
            DynamicObject position = helper.loadDynamicObject(param.get("position"));
            if (position != null) {
                position.set("enable", "0");
                helper.updateOne(position);
            }
        }
        return Collections.singletonMap("code", "200");
    }

    private static List<Map<String, Long>> hrBus(Map<Long, Set<Long>> orgToTypes) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorghr");
        List<Map<String, Long>> result = new ArrayList<>();
        for (Long orgId : orgToTypes.keySet()) {
            DynamicObject org = helper.loadDynamicObject(orgId);
            if (org != null && org.getLong("hrbu") != 0L) {
                result.add(Collections.singletonMap("hrBuId", org.getLong("hrbu")));
            }
        }
        return result;
    }
}
