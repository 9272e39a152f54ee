// Stand-in for the base module's DeclareReportCalculateService: only what the project calls, written from its callers.
// Extension point: work a template type does before and after a declaration's formulas are calculated.
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.service;

import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.CalTypeEnum;
import kd.taxc.bdtaxr.common.refactor.formula.context.CalFormulaContext;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaCollectionVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.CalFormulaParamVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.FormulaCalVo;

public interface DeclareReportCalculateService {
    /** Before calculating; sets paramVo's changeFormula when it changed the formulas. */
    void beforeCalFormula(CalFormulaParamVo paramVo);

    /** After calculating. */
    void afterCalFormula(DeclareRequestModel requestModel, CalFormulaContext context, Map<String, String> dataMap,
            FormulaCalVo formulaCalVo, FormulaCollectionVo formulas, Map<String, String> variableKeys, CalTypeEnum calType);
}
