// Stand-in for the base module's CellSummaryVo: only what the project calls, written from its callers.
// The summary (roll-up) setting of one cell, as a map value keyed by cell key
// (MultiTemplateService.queryCellSummaryMap). The project reads none of its members.
package kd.taxc.bdtaxr.common.vo;

public class CellSummaryVo {
}
