// Stand-in for the base module's DeclareReportSaveHisService: only what the project calls, written from its callers.
// Extension point: business data a template type saves along with a declaration's history copy.
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsavehis.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface DeclareReportSaveHisService {
    void saveBusinessData(DynamicObject declare, DynamicObject history, Map<String, Object> params);
}
