/*
 * Quit status of a quit bill (quitstatus).
 */
package kd.hr.htm.common.enums;

public enum QuitStatusEnum {

    PENDING("0"),
    RESIGNED("1"),
    TERMINATED("2");

    private final String status;

    QuitStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
