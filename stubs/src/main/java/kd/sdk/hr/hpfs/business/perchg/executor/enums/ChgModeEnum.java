/* Stand-in for the platform's ChgModeEnum: how a change treats a record. */
package kd.sdk.hr.hpfs.business.perchg.executor.enums;

public enum ChgModeEnum {
    UNCHANGED("0"),
    MODIFY("1"),
    INVALID("2");

    private final String chgMode;

    ChgModeEnum(String chgMode) {
        this.chgMode = chgMode;
    }

    public String getChgMode() {
        return chgMode;
    }
}
