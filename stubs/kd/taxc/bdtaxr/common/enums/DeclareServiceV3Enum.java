// Stand-in for the base module's DeclareServiceV3Enum: only what the project calls, written from its callers.
// Names the declaration services a caller dispatches to with getMethod. GET_DYNROWLISTDATA (arguments:
// request model, cell values) builds the dynamic-row models of a declaration: one per dynamic-row
// setting (bdtaxr_template_dynrow {dynrow_no, start_row (1 when unset), group_no, disablefrontop}) of
// the request's sheets (template_id = the request's template or a sheet of its tpo_multi_template),
// whose rows are the row indexes (>= 1) of the cell values "row#index#col" that DynamicRowService.matchDyn
// gives to it, in index order, each row a map of its cells' values. Smallest honest: every setting is
// a dynamic row (no dynamic columns, no expand direction).
package kd.taxc.bdtaxr.common.enums;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.DynamicRowService;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

public enum DeclareServiceV3Enum {

    GET_DYNROWLISTDATA;

    /** Runs the named service on the arguments and gives its answer. */
    @SuppressWarnings("unchecked")
    public static Object getMethod(DeclareServiceV3Enum service, Object... args) {
        if (service == GET_DYNROWLISTDATA) {
            return dynRowList((DeclareRequestModel) args[0], (Map<String, String>) args[1]);
        }
        throw new UnsupportedOperationException("DeclareServiceV3Enum.getMethod " + service);
    }

    private static List<DynamicRowModel> dynRowList(DeclareRequestModel requestModel, Map<String, String> values) {
        List<DynamicRowModel> result = new ArrayList<>();
        if (requestModel == null || requestModel.getTemplateId() == null) {
            return result;
        }
        List<Object> sheetIds = new ArrayList<>();
        sheetIds.add(requestModel.getTemplateId());
        for (DynamicObject row : QueryServiceHelper.query("tpo_multi_template", "id,sheetentry.entrysheet.id",
                new QFilter[]{new QFilter("id", QCP.equals, requestModel.getTemplateId())})) {
            sheetIds.add(row.getLong("sheetentry.entrysheet.id"));
        }
        for (DynamicObject setting : QueryServiceHelper.query("bdtaxr_template_dynrow", "id,dynrow_no,start_row,group_no,disablefrontop",
                new QFilter[]{new QFilter("template_id", QCP.in, sheetIds)}, "id")) {
            DynamicRowModel model = new DynamicRowModel();
            model.setDynRowNo(setting.getString("dynrow_no"));
            model.setStartRow(setting.getInt("start_row") > 0 ? setting.getInt("start_row") : 1);
            model.setGroupNo(setting.getString("group_no"));
            model.setDisablefrontop(setting.getBoolean("disablefrontop"));
            Map<Integer, Map<String, String>> rows = new TreeMap<>();
            if (values != null) {
                for (Map.Entry<String, String> cell : values.entrySet()) {
                    String[] parts = cell.getKey().split("#");
                    if (parts.length == 3 && parts[1].matches("\\d+") && Integer.parseInt(parts[1]) > 0
                            && DynamicRowService.matchDyn(Collections.singletonList(model), cell.getKey()) != null) {
                        rows.computeIfAbsent(Integer.parseInt(parts[1]), k -> new LinkedHashMap<>()).put(cell.getKey(), cell.getValue());
                    }
                }
            }
            model.setRowList(new ArrayList<>(rows.values()));
            result.add(model);
        }
        return result;
    }
}
