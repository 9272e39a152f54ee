// Stand-in for the base module's TaxcMainDataServiceHelper: only what the project calls, written from its callers.
// Reads the taxpayer master records (tctb_tax_main) from the host store. A record belongs to an org
// through its `orgid` reference and comes back whole (entries categoryentryentity, apitudeentryentity,
// yhsentity; reference taxoffice). The Zzs and Yhs lookups return every record of the orgs: the
// callers read the entries they need themselves; the Qysds lookup keeps records that have a
// categoryentryentity row of tax type TaxcMainConstant.TAXTYPE_QYSDS.
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class TaxcMainDataServiceHelper {

    private static final String ENTITY = "tctb_tax_main";
    private static final String ORG = "orgid";

    private TaxcMainDataServiceHelper() {
    }

    /** The org's first taxpayer record (whole, with taxoffice), or null data when it has none. */
    public static TaxResult<DynamicObject> queryTaxcMainByOrgId(Long orgId) {
        List<DynamicObject> rows = loadByFilters(new QFilter[]{new QFilter(ORG, QCP.equals, orgId)});
        return TaxResult.success(rows.isEmpty() ? null : rows.get(0));
    }

    public static TaxResult<List<DynamicObject>> queryTaxcMainQysdsByOrgIds(List<Long> orgIds) {
        if (isEmpty(orgIds)) {
            return TaxResult.success(new ArrayList<DynamicObject>());
        }
        return TaxResult.success(loadByFilters(new QFilter[]{new QFilter(ORG, QCP.in, orgIds),
                new QFilter("categoryentryentity.taxtype", QCP.equals, TaxcMainConstant.TAXTYPE_QYSDS)}));
    }

    public static TaxResult<List<DynamicObject>> queryTaxcMainZzsByOrgId(List<Long> orgIds) {
        return TaxResult.success(loadByOrgIds(orgIds));
    }

    public static TaxResult<List<DynamicObject>> queryTaxcMainYhsByOrgId(List<Long> orgIds) {
        return TaxResult.success(loadByOrgIds(orgIds));
    }

    /** Records of the orgs that have a categoryentryentity row of this tax type. */
    public static TaxResult<List<DynamicObject>> queryTaxcMainByOrgIdAndTaxtype(List<Long> orgIds, String taxType) {
        if (isEmpty(orgIds)) {
            return TaxResult.success(new ArrayList<DynamicObject>());
        }
        return TaxResult.success(loadByFilters(new QFilter[]{new QFilter(ORG, QCP.in, orgIds),
                new QFilter("categoryentryentity.taxtype", QCP.equals, taxType)}));
    }

    /**
     * True when the org's taxpayer record satisfies the filter condition JSON (the form the filter
     * dialog writes); a blank condition only asks that the record exists.
     */
    public static TaxResult<Boolean> queryTaxcMainByOrgIdAndWhereJson(Long orgId, String conditionJson) {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter(ORG, QCP.equals, orgId));
        if (StringUtil.isNotBlank(conditionJson)) {
            QFilter condition = FilterBuilderUtils.buildFilter(conditionJson, ENTITY);
            if (condition != null) {
                filters.add(condition);
            }
        }
        return TaxResult.success(QueryServiceHelper.exists(ENTITY, filters.toArray(new QFilter[0])));
    }

    /** Whether the org has a taxpayer record. */
    public static TaxResult<Boolean> isTaxcMainByOrgId(Long orgId) {
        return TaxResult.success(QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter(ORG, QCP.equals, orgId)}));
    }

    private static List<DynamicObject> loadByOrgIds(List<Long> orgIds) {
        if (isEmpty(orgIds)) {
            return new ArrayList<>();
        }
        return loadByFilters(new QFilter[]{new QFilter(ORG, QCP.in, orgIds)});
    }

    private static List<DynamicObject> loadByFilters(QFilter[] filters) {
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(ENTITY, "id", filters, "id")));
    }

    private static boolean isEmpty(List<Long> ids) {
        return ids == null || ids.isEmpty();
    }
}
