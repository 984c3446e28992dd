/*
 * Operate types of the person-change records a quit bill sends.
 */
package kd.hr.htm.common.enums;

public enum PerChgEnum {

    SUBMIT(1010),
    MODIFYEFFECT(1030),
    TERMINATION(1040);

    private final Integer value;

    PerChgEnum(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
