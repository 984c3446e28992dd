/* Stand-in for the platform's OperationStatus: the status a form opens in. */
package kd.bos.bill;

public enum OperationStatus {
    EDIT
}
