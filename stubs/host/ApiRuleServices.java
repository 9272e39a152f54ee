// The stand-in host's replacement for the tax apps' ApiRuleService.saveRule (no host API name),
// registered in host.BizServices for every app a rule type names (RuleTypeStrategyEnum: tcvat,
// tccit, tcct). saveRule(rule, flag) saves the rule object into its own entity (the object's type)
// and answers success with the saved object, its id given by the store; the flag is not read.
package host;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.dto.TaxResult;

final class ApiRuleServices {
    private ApiRuleServices() {
    }

    static void register() {
        for (String app : new String[]{"tcvat", "tccit", "tcct"}) {
            BizServices.register(app, "ApiRuleService", "saveRule", args -> {
                DynamicObject rule = (DynamicObject) args[0];
                Store.save(new DynamicObject[]{rule});
                return TaxResult.success(rule);
            });
        }
    }
}
