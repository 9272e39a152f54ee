/*
 * Looks up the template field mapping for a multi-dimension import by passing all arguments
 * unchanged to ImportService.queryTemplateField.
 */
package kd.taxc.tpo.business.multidideclare;

import java.util.Date;
import java.util.Map;

import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.vo.DimensionCollectionVo;

/**
 * 多维度模板导入
 */
public class MultiDiTemplateImportBusiness {

	/**
	 * 查询模板字段对照关系
	 */
	public static Map<String, EntityField> queryTemplateField(Long templateId, DimensionCollectionVo dimensions, Date startDate, Date endDate) {
		return ImportService.queryTemplateField(templateId, dimensions, startDate, endDate);
	}

}
