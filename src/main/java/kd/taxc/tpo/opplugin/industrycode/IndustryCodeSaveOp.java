/*
 * During import saves, fills each row's taxationsysid from its country number, and other saves
 * pass through untouched. The country numbers of all rows are gathered first so that one business
 * call can resolve them into a map keyed by number, which is then read row by row.
 */
package kd.taxc.tpo.opplugin.industrycode;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.taxc.tpo.business.industrycode.IndustryCodeBusiness;

public class IndustryCodeSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        Map<String, String> vas = this.getOption().getVariables();
        // Only the importtype values override, new and overridenew count as an import; a missing
        // key or any other value leaves the rows alone.
        boolean isImport =
            vas.containsKey("importtype") && ("override".equals(vas.get("importtype")) || "new".equals(vas.get("importtype"))
                || "overridenew".equals(vas.get("importtype")));
        if(isImport) {
            List<String> countryNumberlist = Arrays.stream(e.getDataEntities()).map(o -> o.getString("country.number")).collect(Collectors.toList());
            Map<String, DynamicObject> map = IndustryCodeBusiness.findTaxationSysByCountryNumber(countryNumberlist);
            for (DynamicObject row : e.getDataEntities()) {
                // A country number absent from the map yields null, so that row's taxationsysid is
                // set to null.
                row.set("taxationsysid", map.get(row.getString("country.number")));
            }
        }
	}

}
