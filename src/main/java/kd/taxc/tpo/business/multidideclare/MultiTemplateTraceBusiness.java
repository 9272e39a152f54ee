/*
 * Entry point that passes drill-down token parsing for template cells, with all of its arguments
 * unchanged, to MultiTemplateTraceService and returns that result as is.
 */
package kd.taxc.tpo.business.multidideclare;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.vo.DrillDownToken;
import kd.taxc.bdtaxr.common.vo.TemplateVo;
import kd.taxc.tpo.business.multidideclare.service.MultiTemplateTraceService;

public class MultiTemplateTraceBusiness {

	/**
	 * The result maps strings to DrillDownToken objects; this method adds no checks or changes of
	 * its own.
	 */
	public static Map<String, DrillDownToken> parseDrillDownTokens(DeclareRequestModel requestModel, DeclareResponseModel responseModel, List<String> cellKeys, Map<String, String> currentMap, Map<String, EntityField> typeMap, TemplateVo templateVo) {
		return MultiTemplateTraceService.parseDrillDownTokens(requestModel, responseModel, cellKeys, currentMap, typeMap, templateVo);
	}

}
