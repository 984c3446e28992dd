/* Stand-in for the platform's PerChgStatusEnum: step status codes of a person change; the tens are the step, success ends in 0, failure in 5. */
package kd.sdk.hr.hpfs.common.enums;

public enum PerChgStatusEnum {
    PROGRESS("100"),
    SYNC_STAFF_S("150"),
    SYNC_STAFF_F("155"),
    SYNC_MAN_BILL_S("160"),
    SYNC_MAN_BILL_F("165"),
    SYNC_BLACKLIST_S("170"),
    SYNC_BLACKLIST_F("175"),
    SYNC_SIGN_S("180"),
    SYNC_SIGN_F("185"),
    SYNC_PERSON_S("200"),
    SYNC_PERSON_F("205"),
    SYNC_STATUS_CHG_S("210"),
    SYNC_STATUS_CHG_F("215"),
    SYNC_ORG_VER_CHG_S("220");

    private final String code;

    PerChgStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The step a code belongs to: all but its last digit. */
    public String getStep() {
        return code.substring(0, code.length() - 1);
    }
}
