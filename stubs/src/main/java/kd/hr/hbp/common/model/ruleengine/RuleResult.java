/* Stand-in for the platform's RuleResult: the match results of one rule. */
package kd.hr.hbp.common.model.ruleengine;

import java.util.Map;

public class RuleResult {

    private final Map<String, Object> matchResults;

    public RuleResult(Map<String, Object> matchResults) {
        this.matchResults = matchResults;
    }

    public Map<String, Object> getMatchResults() {
        return matchResults;
    }
}
