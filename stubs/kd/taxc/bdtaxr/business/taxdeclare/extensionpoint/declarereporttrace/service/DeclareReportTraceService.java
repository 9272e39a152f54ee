// Stand-in for the base module's DeclareReportTraceService: only what the project calls, written from its callers.
// Finds the source declaration a traced cell's value comes from.
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttrace.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.vo.DeclareTraceVo;

public interface DeclareReportTraceService {
    /** The source declaration head; null when there is none. */
    DynamicObject loadDecalre(DeclareRequestModel requestModel, DeclareTraceVo traceVo);
}
