/*
 * Helpers for multi-dimension declaration. The template-type check delegates to
 * TemplateTypeBusiness. getTemplateSheetIds turns a request's period dates into sheet ids through
 * MultiTemplateBusiness.
 */
package kd.taxc.tpo.business.multidideclare;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.taxc.bdtaxr.business.tpo.TemplateTypeBusiness;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 多维度申报工具类
 */
public class MultiDiServiceUtils {

	/**
     * 是否新的模板
     */
    public static boolean isNewTempalte(String templateType) {
        return TemplateTypeBusiness.isNewTemplate(templateType);
    }

    /**
     * 根据维度信息、时间区间，查询报表sheet id
     */
    public static List<Long> getTemplateSheetIds(DeclareRequestModel requestModel) {
    	// skssqq and skssqz are parsed with DateUtils as the start and end of the query range.
    	Date startDate = DateUtils.stringToDate(requestModel.getSkssqq());
    	Date endDate = DateUtils.stringToDate(requestModel.getSkssqz());
		List<Long> sheetIds = MultiTemplateBusiness.queryTemplateSheetIdsById(requestModel.getTemplateId(), requestModel.getDimensions(), startDate, endDate);
		// An empty result from the query becomes Collections.emptyList(), an immutable list.
		if (EmptyCheckUtils.isEmpty(sheetIds)) {
			return Collections.emptyList();
		}
		return sheetIds;
	}

}
