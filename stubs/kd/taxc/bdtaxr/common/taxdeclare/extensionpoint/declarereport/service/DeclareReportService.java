// Stand-in for the base module's DeclareReportService: only what the project calls, written from its callers.
// Extension point: formula parameters a declaration template type adds to every calculation.
package kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.service;

import java.util.Map;

public interface DeclareReportService {
    /** Parameter name -> value, added to the formula parameters (never null). */
    Map<String, Object> getFormmulaParams();
}
