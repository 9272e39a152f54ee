// Stand-in for the base module's DeclareOperationEnum: only what the project calls, written from its callers.
// The operation done on a declaration head, passed with a change event.
package kd.taxc.bdtaxr.common.enums.tpo;

public enum DeclareOperationEnum {
    SAVE
}
