/*
 * Data-access helpers that read multi-template records ("tpo_multi_template") and the sheet rows
 * in their "sheetentry" collection. Each method runs its own query and returns either whole
 * template objects, their sheet entry rows, or the sheet ids those rows reference. Methods differ
 * in how they look templates up: by an id list, by one id (with or without the cache), or by
 * template number. No state is shared between calls.
 */
package kd.taxc.tpo.business.multidideclare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.utils.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.utils.metadata.MetadataUtil;

public class MultiTemplateDao {
	/**
	 * 查询模板
	 *
	 * @param ids id集合
	 * @return
	 */
	public static DynamicObject[] queryTemplateByIds(List<Long> ids) {
		// Starts as a filter that matches every row, so a null or empty id list loads all
		// templates rather than none.
		QFilter filter = new QFilter("1", "=", 1);
		if (EmptyCheckUtils.isNotEmpty(ids)) {
			filter = new QFilter("id", "in", ids);
		}
		// Every sub-field of the template entity is selected, so the returned objects carry their
		// entry collections as well as header fields.
		String selectProperties = MetadataUtil.getAllSubFieldString("tpo_multi_template");
		return BusinessDataServiceHelper.load("tpo_multi_template", selectProperties, new QFilter[]{filter});
	}

	/**
	 * 查询模板下表单ID对象
	 *
	 * @param id 模板ID
	 * @return
	 */
	public static List<Long> queryTemplateSheetIdsById(Long id) {
		List<Long> sheetIds = new ArrayList<>(10);
		DynamicObject template = BusinessDataServiceHelper.loadSingle(id, "tpo_multi_template");
		DynamicObjectCollection sheetEntry = template.getDynamicObjectCollection("sheetentry");
		// Keeps one id per entry row in row order; a sheet listed twice gives its id twice.
		sheetEntry.stream().forEach(entry -> {
			sheetIds.add(entry.getLong("entrysheet.id"));
		});
		return sheetIds;
	}

	/**
	 * 查询模板下表单对象
	 *
	 * @param id 模板ID
	 * @return
	 */
	public static List<DynamicObject> queryTemplateSheetsById(Long id) {
		// Reads through the cache, unlike queryTemplateSheetIdsById, so the rows may not reflect a
		// change that has not yet reached the cache.
		DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache(id, "tpo_multi_template");
		return template.getDynamicObjectCollection("sheetentry");
	}

	/**
	 * 查询模板下表单对象
	 *
	 * @param number 模板编码
	 * @return
	 */
	public static List<DynamicObject> queryTemplateSheetsByNumber(String number) {
		DynamicObject template = BusinessDataServiceHelper.loadSingle("tpo_multi_template", new QFilter[]{new QFilter("number", "=", number)});
		return template.getDynamicObjectCollection("sheetentry");
	}

	/**
	 * 根据模版ids，查询sheetId
	 *
	 * @param ids
	 * @return
	 */
	public static List<Long> queryTemplateSheetIdsByIds(List<Long> ids) {
		List<Long> sheetIds = new ArrayList<>(10);
		// Loads by primary keys using the entity's full type, so each template arrives with its
		// sheet entries; ids from all templates go into one list and duplicates across templates
		// are kept.
		DynamicObject[] templates = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("tpo_multi_template"));
		Arrays.stream(templates).forEach(template -> {
			DynamicObjectCollection sheetEntry = template.getDynamicObjectCollection("sheetentry");
			sheetEntry.stream().forEach(entry -> {
				sheetIds.add(entry.getLong("entrysheet.id"));
			});
		});
		return sheetIds;
	}

	/**
	 * 查询单据模板
	 *
	 * @param number 模板编码
	 * @return
	 */
	public static DynamicObject queryTemplateByNumber(String number) {
		// A null or empty number skips the query and yields a new untyped DynamicObject instead of
		// a loaded template.
		if (StringUtil.isEmpty(number)) {
			return new DynamicObject();
		}
		QFilter filter = new QFilter("number", "=", number);
		return BusinessDataServiceHelper.loadSingle("tpo_multi_template", new QFilter[]{filter});
	}
}
