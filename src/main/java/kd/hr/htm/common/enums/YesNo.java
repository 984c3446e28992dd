/*
 * Yes/no flags, also used for the person-change sync result (synresult): in process, waiting.
 */
package kd.hr.htm.common.enums;

public enum YesNo {

    YES("Y"),
    NO("N"),
    PROCESS("P"),
    WAIT("W");

    private final String value;

    YesNo(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
