// Stand-in for the host's OperationStatus: only what the project calls, written from its callers.
// The status a bill or list form opens in: adding a new object, or editing one.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW,
    EDIT
}
