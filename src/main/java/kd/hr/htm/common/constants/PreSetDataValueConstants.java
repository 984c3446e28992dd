/*
 * Ids of preset base data the module checks against.
 */
package kd.hr.htm.common.constants;

public class PreSetDataValueConstants {

    // 用工关系阶段：用工终止后
    public static final Long LABREL_STATUS_PRD_1020 = 1020L;
}
