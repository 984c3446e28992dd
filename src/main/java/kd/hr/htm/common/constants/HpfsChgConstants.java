/*
 * Ids of the preset person-change actions of a quit.
 */
package kd.hr.htm.common.constants;

public class HpfsChgConstants {

    // 正式员工离职
    public static final Long CHANGE_ACTION_ID_FORMAL = 1090L;

    // 实习生离职
    public static final Long CHANGE_ACTION_ID_INTERN = 1100L;
}
