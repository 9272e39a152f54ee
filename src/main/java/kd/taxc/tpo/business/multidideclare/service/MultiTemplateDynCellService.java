/*
 * Fills a map supplied by the caller, keyed by dynamic row number, with one DynamicRowCellVo per
 * template dynamic row. Each value is built from the row's cells, with the placeholder marks
 * stripped, and from its start row. Nothing is returned, and an empty or null list leaves the map
 * untouched.
 */
package kd.taxc.tpo.business.multidideclare.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.domain.DynamicRowCellVo;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.tpo.common.vo.TemplateDynamicRowVo;

public class MultiTemplateDynCellService {

    /**
     * Sets dynamic row cell map.
     *
     * @param templateDynamicRowList the template dynamic row list
     * @param dynamicRowCellMap      the dynamic row cell map
     */
    public static void setDynamicRowCellMap(List<TemplateDynamicRowVo> templateDynamicRowList, Map<String, DynamicRowCellVo> dynamicRowCellMap) {
        if (CollectionUtils.isEmpty(templateDynamicRowList)) {
            return;
        }
        for (TemplateDynamicRowVo templateDynamicRowVo : templateDynamicRowList) {
            String dynamicRowNo = templateDynamicRowVo.getDynamicRowNo();
            List<Cell> cellList = templateDynamicRowVo.getCellList();
            //去掉单元格文本中的${}占位符
            cellList.forEach(cell -> {
                // Removes every "${" and every "}" from the cell text, so ${A1} becomes A1. The
                // Cell objects are edited in place, so the template list changes too.
                if (StringUtils.isNotEmpty(cell.getText())) {
                    cell.setText(cell.getText().replace("${", "").replace("}", ""));
                }
            });
            DynamicRowCellVo cellVo = new DynamicRowCellVo(cellList, templateDynamicRowVo.getStartRowNum());
            // A dynamic row size of 0 is stored as 1. A later template row with the same number
            // replaces the earlier entry in the map.
            cellVo.setSize(templateDynamicRowVo.getDynRowSize() == 0 ? 1 : templateDynamicRowVo.getDynRowSize());
            dynamicRowCellMap.put(dynamicRowNo, cellVo);
        }
    }


}
