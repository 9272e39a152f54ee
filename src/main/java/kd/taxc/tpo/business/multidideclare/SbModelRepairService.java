/*
 * Re-links template cells to existing fetch, style and check rule records when a cell has a report
 * item but no formula of that kind. Sheet configuration is loaded for the requested sheet ids and
 * for a second fixed set of sheet ids. Every cell is then walked once, and only cells on sheets in
 * a fixed repair list are changed. For each of the three kinds, a link is made only when exactly
 * one rule record refers to the cell's report item. An existing template link is reused if there
 * is one, otherwise a new one is created. All links are collected first and saved in three batches
 * at the end.
 */
package kd.taxc.tpo.business.multidideclare;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.SheetCheckFixOptions;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;
import kd.taxc.tpo.common.vo.SheetConfigVo;

public class SbModelRepairService {
    private static Log logger = LogFactory.getLog(SbModelRepairService.class);

    /**
     * Returns at once when the options carry no sheet ids, so nothing is loaded or saved.
     */
    public static void repair(SheetCheckFixOptions options) {
        List<Long> sheetIds = options.getSheetIds();
        if (EmptyCheckUtils.isEmpty(sheetIds)) {
            return;
        }
        // 现有模板 数据读取
        SheetConfigVo configVo = SbModelCheckFixDao.fetchSheetConfigData(sheetIds);
        // Each formula map is keyed by cell key, and a key being present means the cell already
        // has a formula of that kind. A cell missing from a map is a candidate for relinking of
        // that kind.
        Map<String, Cell> cellMap = configVo.getCellMap();
        Map<String, FormulaVo> calFormulas = configVo.getCalFormulas();
        Map<String, FormulaVo> styleFormulas = configVo.getStyleFormulas();
        Map<String, List<FormulaVo>> checkFormulas = configVo.getCheckFormulas();


        // Links are only gathered while the cells are walked, and each list is written in a single
        // save after the loop.
        List<DynamicObject> ruleFetchs = new ArrayList<>(16);
        List<DynamicObject> styleFetchs = new ArrayList<>(16);
        List<DynamicObject> checkFetchs = new ArrayList<>(16);
        // Only cells whose sheet database id is in this list are relinked; cells on any other
        // sheet passed in through the options are read but left unchanged.
        List<Long> repairSheetIds = Lists.newArrayList(2159572859616390145L,2159584693576690696L,2159584693576690699L,2159584693576690706L,2159584693576691712L,2159584693576691722L,2159584693576690703L);
        List<Long> oldsheetIds = Lists.newArrayList(2123326601079968786L,2123326601079967754L,2123326601079968783L,2123326601079968776L,2123326601079967744L,2123326601079968779L,2123326601079967745L);
        // Second configuration loaded from a fixed set of sheet ids, used below to compare
        // calculation formulas by cell key.
        SheetConfigVo configVoOld = SbModelCheckFixDao.fetchSheetConfigData(oldsheetIds);
        StringBuilder stringBuilder = new StringBuilder();

        // For a cell key with a calculation formula in both configurations, the sheet number and
        // cell key are appended when the two formula texts differ, ignoring case.
        for (Map.Entry<String, Cell> entry : cellMap.entrySet()) {
            Cell cell = entry.getValue();
            long sheetid = ObjectUtils.toLong(cell.getSheetDbId());
            DynamicObject sheetDyn = configVo.getSheetDynMap().get(sheetid);
            if(calFormulas.containsKey(cell.getCellKey())  && configVoOld.getCalFormulas().containsKey(cell.getCellKey())){
                FormulaVo formulaVo = calFormulas.get(cell.getCellKey());
                FormulaVo formulaVoOld = configVoOld.getCalFormulas().get(cell.getCellKey());
                if(!formulaVo.getFormula().equalsIgnoreCase(formulaVoOld.getFormula())) {
                    stringBuilder.append("sheet:").append(sheetDyn.getString("number")).append("，cellkey:").append(cell.getCellKey()).append("\n");
                }
            }
        }
        // Each cell goes through three independent checks (fetch, style, check), so a cell missing
        // two kinds of formula can get two links in the same pass.
        for (Map.Entry<String, Cell> entry : cellMap.entrySet()) {
            Cell cell = entry.getValue();
            long sheetid = ObjectUtils.toLong(cell.getSheetDbId());
            // The sheet's model is taken here and stamped onto every link built for this cell.
            DynamicObject model = configVo.getSheetDynMap().get(sheetid).getDynamicObject("model");
            if(!calFormulas.containsKey(cell.getCellKey()) ) {
                DynamicObject reportItem = configVo.getReportItemDynMap().get(cell.getCellKey());
                // Cells without a report item are skipped for this kind, since the rule lookup
                // below is keyed on the report item id.
                if(reportItem != null) {
                    //取数关系
                    if(!repairSheetIds.contains(sheetid)) {
                        continue;
                    }
                    QFilter qFilter = new QFilter("entryentity.reportitem.id", "=", reportItem.getLong("id"));
                    // The filter matches rule records through their entry rows, so one rule with
                    // several matching entries comes back as several rows with the same id.
                    DynamicObjectCollection query = QueryServiceHelper.query("tpo_rule_fetch", "id", new QFilter[]{qFilter});
                    List<Long> ids = query.stream().map(v -> v.getLong("id")).distinct().collect(Collectors.toList());
                    // A link is made only when exactly one rule matches. For example, rows with
                    // ids 5, 5 and 7 reduce to [5, 7], which has size 2, so nothing is linked;
                    // rows with ids 5 and 5 reduce to [5], which is linked. No match at all is
                    // also skipped.
                    if(EmptyCheckUtils.isNotEmpty(query) && ids.size() == 1) {
                        // Looks up an existing link for the same template, report item and rule,
                        // and reuses the first one found so that a rerun updates that link instead
                        // of adding a duplicate.
                        QFilter existFilter = new QFilter("template.id", "=", sheetid);
                        existFilter.and(new QFilter("reportitem.id", "=", reportItem.getLong("id")));
                        Long l = ids.get(0);
                        existFilter.and(new QFilter("formula.id", "=", l));
                        DynamicObject[] tpoTemplateRuleFetches = BusinessDataServiceHelper.load("tpo_template_rule_fetch", MetadataUtil.getAllFieldToQuery("tpo_template_rule_fetch"), existFilter.toArray());
                        DynamicObject ruleFetch = new DynamicObject(EntityMetadataCache.getDataEntityType("tpo_template_rule_fetch"));
                        if (EmptyCheckUtils.isNotEmpty(tpoTemplateRuleFetches)) {
                            ruleFetch = tpoTemplateRuleFetches[0];
                        }
                        // These fields are overwritten on a reused link as well as on a new one,
                        // so the saved link always points at the current sheet, report item, rule
                        // and model.
                        ruleFetch.set("template", sheetid);
                        ruleFetch.set("reportitem", reportItem);
                        ruleFetch.set("formula", ids.get(0));
                        ruleFetch.set("model", model);
                        ruleFetchs.add(ruleFetch);
                    }

                }
            }
            // Same pattern as the fetch branch, using the style maps, the style rule records and
            // the template style link entity.
            if(!styleFormulas.containsKey(cell.getCellKey()) ) {
                DynamicObject reportItem = configVo.getReportItemDynMap().get(cell.getCellKey());
                if(reportItem != null) {
                    //样式关系
                    if(!repairSheetIds.contains(sheetid)) {
                        continue;
                    }
                    QFilter qFilter = new QFilter("entryentity.reportitem.id", "=", reportItem.getLong("id"));
                    DynamicObjectCollection query = QueryServiceHelper.query("tpo_rule_style", "id", new QFilter[]{qFilter});
                    List<Long> ids = query.stream().map(v -> v.getLong("id")).distinct().collect(Collectors.toList());
                    if(EmptyCheckUtils.isNotEmpty(query) && ids.size() == 1) {
                        QFilter existFilter = new QFilter("template.id", "=", sheetid);
                        existFilter.and(new QFilter("reportitem.id", "=", reportItem.getLong("id")));
                        Long l = ids.get(0);
                        existFilter.and(new QFilter("formula.id", "=", l));
                        DynamicObject[] tpoTemplateRuleFetches = BusinessDataServiceHelper.load("tpo_template_rule_style", MetadataUtil.getAllFieldToQuery("tpo_template_rule_style"), existFilter.toArray());
                        DynamicObject ruleFetch = new DynamicObject(EntityMetadataCache.getDataEntityType("tpo_template_rule_style"));
                        if (EmptyCheckUtils.isNotEmpty(tpoTemplateRuleFetches)) {
                            ruleFetch = tpoTemplateRuleFetches[0];
                        }
                        ruleFetch.set("template", sheetid);
                        ruleFetch.set("reportitem", reportItem);
                        ruleFetch.set("formula", ids.get(0));
                        ruleFetch.set("model", model);
                        styleFetchs.add(ruleFetch);
                    }


                }
            }
           // Same pattern again for check formulas. The map holds a list per cell key, but only
           // the key's presence is tested.
           if(!checkFormulas.containsKey(cell.getCellKey()) ) {
               DynamicObject reportItem = configVo.getReportItemDynMap().get(cell.getCellKey());
               if(reportItem != null) {
                   //校验关系
                   if(!repairSheetIds.contains(sheetid)) {
                       continue;
                   }
                   QFilter qFilter = new QFilter("entryentity.reportitem.id", "=", reportItem.getLong("id"));
                   DynamicObjectCollection query = QueryServiceHelper.query("tpo_rule_check", "id", new QFilter[]{qFilter});
                   List<Long> ids = query.stream().map(v -> v.getLong("id")).distinct().collect(Collectors.toList());
                   if(EmptyCheckUtils.isNotEmpty(query)&& ids.size() == 1) {
                       QFilter existFilter = new QFilter("template.id", "=", sheetid);
                       existFilter.and(new QFilter("reportitem.id", "=", reportItem.getLong("id")));
                       Long l = ids.get(0);
                       existFilter.and(new QFilter("formula.id", "=", l));
                       DynamicObject[] tpoTemplateRuleFetches = BusinessDataServiceHelper.load("tpo_template_rule_check", MetadataUtil.getAllFieldToQuery("tpo_template_rule_check"), existFilter.toArray());
                       DynamicObject ruleFetch = new DynamicObject(EntityMetadataCache.getDataEntityType("tpo_template_rule_check"));
                       if (EmptyCheckUtils.isNotEmpty(tpoTemplateRuleFetches)) {
                           ruleFetch = tpoTemplateRuleFetches[0];
                       }
                       ruleFetch.set("template", sheetid);
                       ruleFetch.set("reportitem", reportItem);
                       ruleFetch.set("formula", ids.get(0));
                       ruleFetch.set("model", model);
                       checkFetchs.add(ruleFetch);
                   }

               }
           }
        }


        // Fetch, style and check links are saved in separate calls, in that order, and an empty
        // list skips its call.
        if (EmptyCheckUtils.isNotEmpty(ruleFetchs)) {
            SaveServiceHelper.save(ruleFetchs.toArray(new DynamicObject[0]));
        }
        if (EmptyCheckUtils.isNotEmpty(styleFetchs)) {
            SaveServiceHelper.save(styleFetchs.toArray(new DynamicObject[0]));
        }
        if (EmptyCheckUtils.isNotEmpty(checkFetchs)) {
            SaveServiceHelper.save(checkFetchs.toArray(new DynamicObject[0]));
        }
    }
}
