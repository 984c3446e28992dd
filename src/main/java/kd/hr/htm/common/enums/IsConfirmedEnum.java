/*
 * Whether a quit bill has been confirmed (isconfirmed).
 */
package kd.hr.htm.common.enums;

public enum IsConfirmedEnum {

    NOTCONFIRMED("0"),
    CONFIRMED("1"),
    CONFIRMING("2");

    private final String status;

    IsConfirmedEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
