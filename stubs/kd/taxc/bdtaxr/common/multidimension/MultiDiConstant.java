// Stand-in for the base module's MultiDiConstant: only what the project calls, written from its callers.
// Constants of the multi-dimension declaration model.
// - The formula-type maps repeat the project's own FormulaTypeEnum (type -> rule bill, and type ->
//   template rule bill).
// - TPO_ROW_MEMBER_QUERY_FIELDS is what the project reads from a member loaded with it
//   (MultiDataService.getFieldsTypeToShowByVersion: number, datatype, defaultvalue, format, maxlength
//   and the version entry's dates, entryformat, entrymaxlength).
// - DEFAULT_MODEL is the id of a tpo_model record, which is store data: it is read once, when this
//   class is first used, as the id of the model of MultiTableEnum.TSCOO1 (the model the project
//   builds standard declarations on, MultiTemplateBusiness). It is null when the store holds no such
//   model at that moment, so the store must be loaded before this class is first used.
package kd.taxc.bdtaxr.common.multidimension;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.enums.MultiTableEnum;

public final class MultiDiConstant {
    public static final String TPO_ROW_MEMBER_QUERY_FIELDS = "id,number,name,fullname,datatype,defaultvalue,format,"
            + "minlength,maxlength,model,entryentity.startdate,entryentity.enddate,entryentity.entryformat,"
            + "entryentity.entrymaxlength";

    /** Formula type -> the entity holding that type's rules bound to template cells. */
    public static final Map<String, String> TEMPLATE_FORMULA_MAP;

    /** Formula type -> the entity holding that type's rule bills. */
    public static final Map<String, String> FORMULA_BILL_TYPE_MAP;

    public static final Long DEFAULT_MODEL = MultiTableEnum.TSCOO1.getModelId();

    static {
        Map<String, String> template = new LinkedHashMap<String, String>();
        template.put("fetch", "tpo_template_rule_fetch");
        template.put("check", "tpo_template_rule_check");
        template.put("style", "tpo_template_rule_style");
        TEMPLATE_FORMULA_MAP = Collections.unmodifiableMap(template);
        Map<String, String> bill = new LinkedHashMap<String, String>();
        bill.put("fetch", "tpo_rule_fetch");
        bill.put("check", "tpo_rule_check");
        bill.put("style", "tpo_rule_style");
        FORMULA_BILL_TYPE_MAP = Collections.unmodifiableMap(bill);
    }

    private MultiDiConstant() {
    }
}
