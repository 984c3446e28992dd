/*
 * Whether the quit certificate of a bill has been issued (certificationstatus).
 */
package kd.hr.htm.common.enums;

public enum QuitCertificationStatusEnum {

    PENDING("0"),
    FINISHED("1");

    private final String status;

    QuitCertificationStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
