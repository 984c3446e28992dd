/*
 * Stand-in for the platform's RuleEngineResponseUtils: reads a rule engine response map
 * ("responseCode", "serialNumber", "policyResults" -> [{"ruleResults" -> [{"matchResults"}]}]).
 */
package kd.hr.hbp.common.model.ruleengine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class RuleEngineResponseUtils {

    @SuppressWarnings("unchecked")
    public static SceneResult transferToSceneResult(Map<String, Object> response) {
        List<PolicyResult> policies = new ArrayList<>();
        List<Map<String, Object>> policyMaps = (List<Map<String, Object>>) response.get("policyResults");
        if (policyMaps != null) {
            for (Map<String, Object> policy : policyMaps) {
                List<RuleResult> rules = new ArrayList<>();
                for (Map<String, Object> rule : (List<Map<String, Object>>) policy.get("ruleResults")) {
                    rules.add(new RuleResult((Map<String, Object>) rule.get("matchResults")));
                }
                policies.add(new PolicyResult(rules));
            }
        }
        return new SceneResult(Objects.toString(response.get("responseCode"), null),
                Objects.toString(response.get("serialNumber"), null), policies);
    }
}
