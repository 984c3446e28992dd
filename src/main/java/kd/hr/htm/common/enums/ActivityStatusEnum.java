/*
 * Status of a quit activity (interview, handover, certificate issue).
 */
package kd.hr.htm.common.enums;

public enum ActivityStatusEnum {

    PENDING("0"),
    FINISHED("1"),
    TERMINATED("2");

    private final String status;

    ActivityStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
