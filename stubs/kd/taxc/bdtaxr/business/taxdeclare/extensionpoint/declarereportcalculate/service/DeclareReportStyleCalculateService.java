// Stand-in for the base module's DeclareReportStyleCalculateService: only what the project calls, written from its callers.
// Extension point: styles a template type works out itself after the style formulas.
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.service;

import java.util.Map;

import kd.taxc.bdtaxr.common.vo.SytleCalculateVo;

public interface DeclareReportStyleCalculateService {
    /** Cell key -> style, replacing the computed style of the same cell; may be null or empty. */
    Map<String, String> calculate(SytleCalculateVo vo);
}
