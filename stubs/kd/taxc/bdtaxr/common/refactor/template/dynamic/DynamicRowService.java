// Stand-in for the base module's DynamicRowService: only what the project calls, written from its callers.
// matchDyn finds the dynamic-row model a cell key belongs to, by the rule of the project's
// DeclareCellKeyService.matchDynamicRow: the key's row member (column member for a dynamic column) must
// equal the model's dynRowNo before its first '#', and the key's row index must be 0 (unsaved) or at
// least the model's start row; the first model that fits wins.
// getInitedDynDataByNewTemplate builds the dynamic rows of an entity-table declaration as
// DeclareServiceV3Enum GET_DYNROWLISTDATA does, over the second-version values (MapToTableUtils.tableToMapNew)
// re-keyed to third-version keys through the mapping (ReportItemsMappingService.changeMapKeyByMappingAndVersion).
// getDynRowRuleFetchData gives the cell values that the models' rows hold (key → value), so a refresh
// calculates over them; getDynRowData gives no parameters (an empty map).
package kd.taxc.bdtaxr.common.refactor.template.dynamic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.business.multidideclare.service.ReportItemsMappingService;
import kd.taxc.bdtaxr.common.db.MapToTableUtils;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.DeclareServiceV3Enum;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

public class DynamicRowService {

    private DynamicRowService() {
    }

    public static DynamicRowModel matchDyn(List<DynamicRowModel> dynRowList, String cellKey) {
        if (dynRowList == null || dynRowList.isEmpty() || cellKey == null || cellKey.trim().isEmpty()) {
            return null;
        }
        String[] parts = cellKey.split("#");
        String rowMember = parts.length >= 2 ? parts[0] : null;
        String colMember = parts.length >= 2 ? parts[parts.length - 1] : null;
        int index = 0;
        if (parts.length == 3) {
            try {
                index = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                index = 0;
            }
        }
        for (DynamicRowModel model : dynRowList) {
            String dynRowNo = model.getDynRowNo();
            String matchKey = dynRowNo == null || dynRowNo.indexOf('#') < 0 ? dynRowNo : dynRowNo.substring(0, dynRowNo.indexOf('#'));
            String member = model.isDynamicCol() ? colMember : rowMember;
            Integer startRow = model.getStartRow();
            if (member != null && member.equals(matchKey) && (index == 0 || startRow == null || index >= startRow)) {
                return model;
            }
        }
        return null;
    }

    /** The same match over models kept by dynRowNo. */
    public static DynamicRowModel matchDyn(Map<String, DynamicRowModel> dynRowMap, String cellKey) {
        return dynRowMap == null ? null : matchDyn(new ArrayList<>(dynRowMap.values()), cellKey);
    }

    public static Map<String, Object> getDynRowData(List<DynamicRowModel> dynRowList) {
        return new HashMap<>();
    }

    public static Map<String, String> getDynRowRuleFetchData(List<DynamicRowModel> dynRowList) {
        Map<String, String> values = new HashMap<>();
        for (DynamicRowModel model : dynRowList) {
            if (model.getRowList() != null) {
                model.getRowList().forEach(values::putAll);
            }
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    public static List<DynamicRowModel> getInitedDynDataByNewTemplate(Map<String, DynamicObjectCollection> secondVersionRows,
                                                                      DeclareRequestModel requestModel, Map<String, String> secondToThirdMapping) {
        Map<String, String> values = ReportItemsMappingService.changeMapKeyByMappingAndVersion(
                MapToTableUtils.tableToMapNew(secondVersionRows, null), secondToThirdMapping, null, "secondVersion");
        return (List<DynamicRowModel>) DeclareServiceV3Enum.getMethod(DeclareServiceV3Enum.GET_DYNROWLISTDATA, requestModel, values);
    }
}
