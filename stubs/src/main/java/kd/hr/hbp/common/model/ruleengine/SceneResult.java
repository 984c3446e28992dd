/* Stand-in for the platform's SceneResult: the rule engine's answer to one scene request. */
package kd.hr.hbp.common.model.ruleengine;

import java.util.List;

public class SceneResult {

    private final String responseCode;

    private final String serialNumber;

    private final List<PolicyResult> policyResults;

    public SceneResult(String responseCode, String serialNumber, List<PolicyResult> policyResults) {
        this.responseCode = responseCode;
        this.serialNumber = serialNumber;
        this.policyResults = policyResults;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public List<PolicyResult> getPolicyResults() {
        return policyResults;
    }
}
