/* Stand-in for the platform's PolicyResult: the rule results of one policy. */
package kd.hr.hbp.common.model.ruleengine;

import java.util.List;

public class PolicyResult {

    private final List<RuleResult> ruleResults;

    public PolicyResult(List<RuleResult> ruleResults) {
        this.ruleResults = ruleResults;
    }

    public List<RuleResult> getRuleResults() {
        return ruleResults;
    }
}
