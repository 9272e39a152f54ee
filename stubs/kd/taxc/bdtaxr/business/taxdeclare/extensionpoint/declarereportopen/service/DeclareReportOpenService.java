// Stand-in for the base module's DeclareReportOpenService: only what the project calls, written from its callers.
// Extension point: extra parameters a template type adds when a declaration is opened.
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportopen.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface DeclareReportOpenService {
    /** Parameter name -> value for declaration declare of type; may be null or empty. */
    Map<String, Object> getExtendParams(String type, DynamicObject declare, boolean isNew);
}
