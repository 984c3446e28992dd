/*
 * Outcome of processing one bill.
 */
package kd.hr.htm.common.enums;

public enum ResultStatusEnum {
    SUCCESS,
    ERROR,
    WARNING
}
