// Stand-in for the base module's DimensionMasterDataConstant: only what the project calls, written from its callers.
// The id of the corporate income tax category (bd_taxcategory) is store data, not in the project: it
// is read once, when this class is first used, as the id of the bd_taxcategory record named 企业所得税
// (the name the project itself matches on, TaxTypeZeroDeclareEnum / DeclareEntryService). It is null
// when the store holds no such record at that moment, so the store must be loaded before first use.
package kd.taxc.bdtaxr.common.constant.tpo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class DimensionMasterDataConstant {
    public static final Long TAXCATEGORY_QYSDS_ID = readTaxCategoryId("企业所得税");

    private DimensionMasterDataConstant() {
    }

    private static Long readTaxCategoryId(String name) {
        DynamicObject category = QueryServiceHelper.queryOne("bd_taxcategory", "id",
                new QFilter[]{new QFilter("name", "=", name)});
        return category == null ? null : category.getLong("id");
    }
}
