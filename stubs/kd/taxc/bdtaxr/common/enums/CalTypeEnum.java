// Stand-in for the base module's CalTypeEnum: only what the project calls, written from its callers.
// Why a formula calculation runs: a full refresh, or a change of cell data.
package kd.taxc.bdtaxr.common.enums;

public enum CalTypeEnum {
    REFRESH,
    CHANGEDATA
}
