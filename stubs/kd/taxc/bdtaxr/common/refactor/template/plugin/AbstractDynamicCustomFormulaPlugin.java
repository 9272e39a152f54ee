// Stand-in for the base module's AbstractDynamicCustomFormulaPlugin: only what the project calls, written from its callers.
// Extension base for plug-ins named by a "{[DynRowCustomFormula]class}" formula: a plug-in gives the
// formulas of the dynamic rows (cell key → formula). The base gives none (an empty map).
package kd.taxc.bdtaxr.common.refactor.template.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

public abstract class AbstractDynamicCustomFormulaPlugin {

    public Map<String, FormulaVo> queryByDeclareRequestModel(DeclareRequestModel requestModel, List<DynamicRowModel> dynRowList) {
        return new HashMap<>();
    }
}
