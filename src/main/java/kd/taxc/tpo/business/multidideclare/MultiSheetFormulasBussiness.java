/*
 * Imports and exports the fetch-rule formulas of tax declaration worksheets through Excel
 * workbooks. Export loads one template row's content_tag together with its current fetch rules and
 * hands both to the export service, which returns a string. Import reads a workbook from a file
 * URL and converts its cell flags into system formulas using the grid coordinates of the given
 * sheets. It then compares those formulas with the rules already stored for the sheets and passes
 * only new or changed formulas to the import service.
 */
package kd.taxc.tpo.business.multidideclare;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.business.multidideclare.service.MultiDeclareTemplateFormulaExportService;
import kd.taxc.bdtaxr.business.multidideclare.service.MultiDeclareTemplateFormulaImportService;
import kd.taxc.bdtaxr.business.multidideclare.service.MultiTemplateFormulaDto;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.SpreadUtils;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;

import org.apache.poi.ss.usermodel.Workbook;

public class MultiSheetFormulasBussiness {
    private static final Log LOGGER = LogFactory.getLog(MultiSheetFormulasBussiness.class);

    /**
     * Returns an empty string when the tpo_template row has no content_tag. Otherwise the template
     * id is passed as the only sheet id when fetching rules, and also as the only key of the
     * content map given to the export service.
     */
    public static String buildFormulaExcel(Long templateId) {
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "tpo_template");
        String templateString = template.getString("content_tag");
        if (ObjectUtils.isEmpty(templateString)) {
            return "";
        }
        Map<String, FormulaVo> formulaVoMap = MultiDiBusinessRuleHelper.getFetchRuleBySheetIds(Collections.singletonList(templateId));
        Map<Long, String> templateStringMap = new HashMap<>(16);
        templateStringMap.put(templateId, templateString);
        return MultiDeclareTemplateFormulaExportService.buildFormulaExcel(templateId, templateStringMap, formulaVoMap);
    }
    public static void buildExeclFlagToFormula(String fileUrl, List<Long> sheetIdList){
        Workbook workbook = MultiDeclareTemplateFormulaImportService.getWorkbook(fileUrl);
        //excel单元格标识与公式的映射
        Map<String, String> execlDataToMap = MultiDeclareTemplateFormulaImportService.convertExeclDataToMap(workbook, true);
        // An empty or unreadable workbook mapping ends the import before any database read.
        if (ObjectUtils.isEmpty(execlDataToMap)){
            return;
        }
        //根据sheetId查询工作表的content_tag，用于将excel中的行列转换为模板的行列
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tpo_template",
                "content_tag",
                new QFilter[]{new QFilter("id", "in", sheetIdList)});
        // No sheet rows means there are no coordinates to translate against, so nothing is
        // imported.
        if (ObjectUtils.isEmpty(dynamicObjects)){
            return;
        }
        Map<Long, String> sheetContentTagMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : dynamicObjects){
            String contentTag = dynamicObject.getString("content_tag");
            sheetContentTagMap.put(dynamicObject.getLong("id"), contentTag);
        }
        //获取模板的工作表对象
        List<Sheet> sheetsBySheetContentTagWithDbId = SpreadUtils.getSheetsBySheetContentTagWithDbId(sheetContentTagMap);
        //单元格坐标与直报行列映射关系
        Map<String, String> sheetReportXY = MultiDeclareTemplateFormulaImportService.getSheetReportXY(sheetsBySheetContentTagWithDbId);
        Map<String, String> mapForCellToReport = MultiDeclareTemplateFormulaImportService.getUpdateFormulaMapForCellToReport(execlDataToMap, sheetReportXY);
        //转换结果为空，说明导入文件的页签名与系统中的不一致
        if (ObjectUtils.isEmpty(mapForCellToReport)){
            throw new KDBizException(ResManager.loadKDString("\u5bfc\u5165\u6587\u4ef6\u9875\u7b7e\u540d\u9700\u8981\u4e0e\u7cfb\u7edf\u5df2\u6709\u9875\u7b7e\u540d\u4e00\u81f4\u3002", "MultiSheetFormulasBussiness_0", "taxc-tpo"));
        }
        //将excel中的公式标识转换为系统中的公式形式
        Map<String, MultiTemplateFormulaDto> convertExeclFlagToFormula = MultiDeclareTemplateFormulaImportService.convertExeclFlagToFormula(mapForCellToReport, sheetReportXY);
        //当前底稿的取数规则
        Map<String, FormulaVo> formulaVoMap = MultiDiBusinessRuleHelper.getFetchRuleBySheetIds(sheetIdList);
        // The stored rules are flattened into a map from report key to formula string so they can
        // be compared with the formulas in the imported file.
        Map<String, String> mapForCellToReport1 = MultiDeclareTemplateFormulaImportService.getSheetReportFormulaMap(formulaVoMap);
        Map<String, MultiTemplateFormulaDto> needConvertExeclFlagToFormula = new HashMap<>(16);
        //把模板系统中的取数规则和需要更新的取数规则进行对比，若模板系统取数规则为空，则更新全部数据到模板中
        if (!ObjectUtils.isEmpty(mapForCellToReport1)){
            Set<Map.Entry<String, MultiTemplateFormulaDto>> entries = convertExeclFlagToFormula.entrySet();
            for (Map.Entry<String, MultiTemplateFormulaDto> entry : entries) {
                if (ObjectUtils.isEmpty(entry.getValue())) {
                    continue;
                }
                if (mapForCellToReport1.containsKey(entry.getKey())) {
                    if (ObjectUtils.isEmpty(mapForCellToReport1.get(entry.getKey()))){
                        needConvertExeclFlagToFormula.put(entry.getKey(), entry.getValue());
                    } else {
                            //获取公式是否相同
                        if (!mapForCellToReport1.get(entry.getKey()).equals(entry.getValue().getFormula())) {
                            needConvertExeclFlagToFormula.put(entry.getKey(), entry.getValue());
                            }
                    }
                } else {
                        needConvertExeclFlagToFormula.put(entry.getKey(), entry.getValue());
                    }
            }
        } else {
            convertExeclFlagToFormula.forEach((key, value) -> {
                if (ObjectUtils.isEmpty(value)){
                    return;
                }
                needConvertExeclFlagToFormula.put(key, value);
            });
        }
        //需要进行处理的数据为空，直接返回
        if (ObjectUtils.isEmpty(needConvertExeclFlagToFormula)){
            return;
        }
        // The report key to sheet id map lets the import service write each formula back to the
        // sheet that owns its cell.
        Map<String, Long> sheetReportXYAndSheetIdMap = MultiDeclareTemplateFormulaImportService.getSheetReportXYAndSheetIdMap(sheetsBySheetContentTagWithDbId);
        MultiDeclareTemplateFormulaImportService.imPortFormulasByExeclData(needConvertExeclFlagToFormula, sheetIdList, sheetReportXYAndSheetIdMap);
    }

}
